/*
 * A Runnable that resets the PresenceManager obtained for its stored context each time it runs.
 */
package unnamed;

import android.content.Context;

public class DisconnectTask implements Runnable {
    private Context context;

    public DisconnectTask(Context context) {
        this.context = context;
    }

    public void run()
    {
        PresenceManager.getInstance(context).reset();
    }
}
