/*
 * Resolves the platform dimension by name through getIdentifier and converts it to whole pixels
 * with getDimensionPixelSize. The lookup runs on every call and nothing is cached.
 */
package unnamed;

import android.content.Context;

/**
 * The height of the system status bar.
 */
public class StatusBarHelper {

    /** The platform's status_bar_height in px; 0 when the platform has none. */
    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
