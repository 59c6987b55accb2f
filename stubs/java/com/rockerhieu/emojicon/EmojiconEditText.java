// Stand-in for the emojicon library's EmojiconEditText (com.rockerhieu.emojicon, not served by Maven Central): a plain EditText.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** A text field that takes emoji; the platform's font draws them. */
public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context) {
        super(context);
    }

    /**
     * Ignores the library's own attributes, such as emojicon size.
     */
    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
