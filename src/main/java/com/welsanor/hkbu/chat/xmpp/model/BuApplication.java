/*
 * Application subclass that, when the process starts, sets the presence port, registers extension
 * providers, starts HKBUService and creates the shared ImageLoader. It also keeps the current
 * username with a set flag, plus a static active flag that callers toggle.
 */
package com.welsanor.hkbu.chat.xmpp.model;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import org.linphone.HKBUService;

import unnamed.ImExtensionProviders;
import unnamed.ImageLoader;
import unnamed.PresenceManager;

/**
 * Application class holding the image loader and the current username.
 *
 */
public class BuApplication extends Application {
	/**
	 * Image loader, accessible through getImageLoader().
	 */
	private ImageLoader imageLoader;
    private boolean usernameSet; //Check if the username is set or not
    private String username;

    /**
     * Static, so the flag lives for the whole process, independent of any instance.
     */
    private static boolean active = false;

    public static void setActive() {
        active = true;
    }

    public static void clearActive() {
        active = false;
    }

    public void setUsername(String username) {
        // An empty name clears the flag but is still stored; a null name throws
        // NullPointerException here.
        if (username.equals("")) {
            usernameSet = false;
        } else {
            usernameSet = true;
        }
        this.username = username;
    }

    public boolean isUsernameSet() {
        return usernameSet;
    }

    public String getUsername() {
        return username;
    }

    @Override
	public void onCreate() {
		super.onCreate();
        // 5222 is the standard XMPP client port.
        PresenceManager.setPort(5222);
        ImExtensionProviders.register();
        startService(new Intent(getBaseContext(), HKBUService.class));
		this.setImageLoader(new ImageLoader(this));
		Log.v("HKBUService", "onCreate of BuApplication");
	}

    // Status changes are ignored.
    public static void onStatusChanged(String status) {}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	private void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}
}
