// Stand-in for the SIP engine's UI widget org.linphone.ui.AddressText (the dial field).
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The field holding the number to dial, with the name to show for it. */
public class AddressText extends EditText {

    private String displayedName;

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayedName(String displayedName) {
        this.displayedName = displayedName;
    }

    public String getDisplayedName() {
        return displayedName;
    }
}
