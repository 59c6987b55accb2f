/*
 * Holds the credentials and version strings that request code copies into each form, plus a
 * phonebook version that can change after construction. addRequest hands a request to a single
 * background thread, so queued requests run one at a time in the order they were submitted. Each
 * request gets a Handler on the main looper to deliver its reply through.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The signed-in user's backend session: the SSO credentials every request carries, and the queue
 * that runs the requests one after another off the main thread. Replies are handed to the
 * listeners on the main thread.
 */
public class ApiSession {

    private final String username;
    private final String password;
    private final String version;
    /**
     * Not set by the constructor, so it stays null until setPhonebookVersion is called.
     */
    private String phonebookVersion;
    /**
     * Only one worker thread, so a slow request delays every request queued after it.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper explicitly, so the session can be built on any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ApiSession(String username, String password, String version) {
        this.username = username;
        this.password = password;
        this.version = version;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getVersion() {
        return version;
    }

    public String getPhonebookVersion() {
        return phonebookVersion;
    }

    public void setPhonebookVersion(String phonebookVersion) {
        this.phonebookVersion = phonebookVersion;
    }

    public void addRequest(final UChatApiRequest request) {
        queue.execute(new Runnable() {
            @Override
            public void run() {
                // The request posts to its listeners through this handler. addRequest returns
                // before the request runs.
                request.execute(mainHandler);
            }
        });
    }

    /**
     * Makes sure the queue runs before a screen sends requests; this session's queue runs from
     * its creation, so there is nothing to start.
     */
    public void start() {
    }

    /** The key under which the user's stored data (the phonebook) is kept: the SSO id. */
    public String getAccountId() {
        return username;
    }

    /** The picture type avatars are sent and fetched in. */
    public String getAvatarType() {
        return "image/jpeg";
    }
}
