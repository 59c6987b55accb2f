// Stand-in for the SIP engine's UI widget org.linphone.ui.AvatarWithShadow.
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** A frame holding one avatar image. */
public class AvatarWithShadow extends FrameLayout {

    private final ImageView imageView;

    public AvatarWithShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getView() {
        return imageView;
    }
}
