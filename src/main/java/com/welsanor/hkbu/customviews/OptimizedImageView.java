package com.welsanor.hkbu.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A custom implementation of a basic ImageView. 
 * Some unnecessary calls are removed to increase application performance.
 *
 */
public class OptimizedImageView extends ImageView {
	/**
	 * Indicates if a setImageResource/URI/Drawable method is currently calling
	 * super.setImage* It's used to throw away any layout request that happens
	 * while setting the Image URI.
	 */
	private boolean settingImage;
	
	public OptimizedImageView(Context context) {
		super(context);
	}
	
	public OptimizedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OptimizedImageView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OptimizedImageView(Context context, AttributeSet attrs, int defStyleAttr, 
    		int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Only requests made while a setImage* call is in progress are dropped. All other layout
	 * requests pass through.
	 */
	@Override
	public void requestLayout() {
		// Don't do anything if we are trying to set the image.
		if(!settingImage)
			super.requestLayout();
	}
	
	@Override
	public void setImageResource(int resId) {
		// Any layout request raised inside the super call is discarded. Swapping in an image of a
		// different size therefore does not re-measure the view through this path.
		settingImage = true;
		super.setImageResource(resId);
		settingImage = false;
	}
	
	@Override
	public void setImageURI(Uri uri) {
		settingImage = true;
		super.setImageURI(uri);
		settingImage = false;
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		settingImage = true;
		super.setImageDrawable(drawable);
		settingImage = false;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Empty the image view background and image.
		setImageResource(0);
		// Clearing both image and background on detach drops the references to their drawables.
		setImageDrawable(null);		
		setBackgroundDrawable(null);
		setBackgroundResource(0);
		super.onDetachedFromWindow();
	}
}
