package unnamed;

import android.util.Log;

import com.welsanor.hkbu.chat.xmpp.model.BuApplication;

/**
 * Provides log messages at various levels.
 */
public class ChatLogger
{
    private static LogFilter filter;

    /**
     * Filter for disabling debug log messages.
     */
    public interface LogFilter
    {
        boolean isEnabled();
    }

    /**
     * Returns logger tagged with given string.
     */
    public static ChatLogger forTag(String tag)
    {
        return new ChatLogger(tag);
    }

    /**
     * Creates logger tagged with given string.
     */
    private ChatLogger(String tag)
    {
        this.tag = "UChat/" + tag;
    }

    /** Tag for log messages. */
    private final String tag;

    /**
     * Logs message at <b>INFO</b> level.
     *
     * @param message message to be logged
     */
    public void info(String message)
    {
        // Every level sends the message, with its level prefix, to the status callback before it
        // is written to the Android log.
        BuApplication.onStatusChanged("/ i / " + message);
        Log.i(tag, message);
    }

    /**
     * Logs message at <b>WARN</b> level.
     *
     * @param message message to be logged
     */
    public void warn(String message)
    {
        BuApplication.onStatusChanged("/ w / " + message);
        Log.w(tag, message);
    }

    /**
     * Logs message at <b>WARN</b> level with given exception.
     *
     * @param message message to be logged
     */
    public void warn(String message, Throwable ex)
    {
        BuApplication.onStatusChanged("/ w / " + message);
        Log.w(tag, message, ex);
    }

    /**
     * Logs message at <b>ERROR</b> level with given exception.
     *
     * @param message message to be logged
     */
    public void error(String message, Throwable ex)
    {
        BuApplication.onStatusChanged("/ e / " + message);
        Log.e(tag, message, ex);
    }

    /**
     * Logs message at <b>DEBUG</b> level.
     *
     * @param message message to be logged
     */
    public void debug(CharSequence message)
    {
        // Debug output is on when no filter is set; with a filter set, each call asks it again.
        if (filter == null ||  filter.isEnabled()) {
            BuApplication.onStatusChanged("/ d / " + message);
            // Log.d takes a String, so the CharSequence is converted here.
            Log.d(tag, message.toString());
        }
    }
}
