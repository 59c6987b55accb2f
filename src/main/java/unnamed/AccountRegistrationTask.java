package unnamed;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Borrows a SIP account from the backend for the user's jid and registers it with the engine,
 * telling the caller each step: credentials acquired (or failed), then registered (or not).
 * The callbacks arrive on the main thread.
 */
public class AccountRegistrationTask extends AsyncTask<Void, Void, Void> {

    public interface AccountCallback {
        void onCredentialsAcquired(String extension, String sipPassword);

        void onRegistered();

        void onRegistrationFailed();

        void onFailed(String reason);
    }

    private final Context context;
    private final String jid;
    private final AccountCallback callback;

    public AccountRegistrationTask(Context context, String jid, AccountCallback callback) {
        this.context = context;
        this.jid = jid;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        FileLog.debug("AccountRegistrationTask", "Acquiring a SIP account for " + jid);
        AcquireAccountTask.acquireAndRegister(jid, new AcquireAccountTask.RegistrationCallback() {
            @Override
            public void onCredentialsAcquired(String extension, String password) {
                callback.onCredentialsAcquired(extension, password);
            }

            @Override
            public void onRegistered() {
                callback.onRegistered();
            }

            @Override
            public void onRegistrationFailed() {
                callback.onRegistrationFailed();
            }

            @Override
            public void onFailed(String reason) {
                callback.onFailed(reason);
            }
        });
        return null;
    }
}
