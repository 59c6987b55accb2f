// Stand-in for the emojicon library's EmojiconTextView (com.rockerhieu.emojicon, not served by Maven Central): a plain TextView.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Shows text with emoji; the platform's font draws them. */
public class EmojiconTextView extends TextView {

    public EmojiconTextView(Context context) {
        super(context);
    }

    /**
     * Ignores the library's own attributes, such as emojicon size.
     */
    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
