/*
 * Tracks connectivity broadcasts against the last network type name stored in default shared
 * preferences and tells PresenceManager about type changes and about connecting or disconnecting.
 * Nothing happens unless HKBUService is running. If a network is up but the service is logged out
 * and should be online, the saved account is logged in instead, and this broadcast returns without
 * touching the stored name or presence. Otherwise the new name is committed before the presence
 * callbacks run.
 */
package com.welsanor.hkbu.chat.xmpp.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import org.linphone.HKBUService;

import unnamed.AccountConfig;
import unnamed.ChatLogger;
import unnamed.PreferenceUtils;
import unnamed.PresenceManager;
import unnamed.SignOutSettings;

/**
 * Network connectivity change broadcast receiver. Handles presence for network
 * state changes.
 *
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {
	private static final ChatLogger logger = ChatLogger
			.forTag("NetworkConnectivityReceiver");

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug("onReceive; intent=" + intent.getAction());

        SharedPreferences prefs = PreferenceManager
               .getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		if (activeNetwork != null) {
			logger.debug("ActiveNetworkInfo follows:");
			logNetworkInfo(activeNetwork);

		}

        // Without a running service no preference is written and PresenceManager is not called.
        if(HKBUService.getInstance() == null) {
            logger.debug("Service not started, aborting");
            return;
        }

        // A network is available but the user is not logged in: log in again automatically
        if(activeNetwork != null && HKBUService.getInstance() != null &&
                !HKBUService.getInstance().isLoggedIn() && HKBUService.getInstance().shouldBeOnline()) {
            // Reached only with an active network and a running service that is logged out yet
            // should be online; sign-out settings and the account are reloaded from preferences
            // first.
            PreferenceUtils.loadPreferences(context, SignOutSettings.getInstance());

            Log.v("NetworkReceiver", "Need auto login");

            AccountConfig mAccConfig = AccountConfig.getInstance(context);
            // load the saved login details.
            PreferenceUtils.loadPreferences(context, mAccConfig);

            // Only null is rejected here; empty strings would still be passed to the login.
            if(mAccConfig.getSsoid() != null && mAccConfig.getSsoPassword() != null) {
                HKBUService.getInstance().startAndLogin(
                        mAccConfig.getSsoid(), mAccConfig.getSsoPassword(), null);
            } else {
                Log.e("NetworkReceiver", "Auto login with no SSOID or Password");
            }
            logger.debug("Service not started, aborting");
            return;
        }

		boolean networkTypeChanged = false;
		boolean connected = true;
		// The empty default makes the first broadcast with any network count as a type change,
		// e.g. stored "" and active "WIFI" gives a change and saves "WIFI".
		String networkName = prefs.getString(
				"com.welsanor.hkbu.pref.last.active.network", "");

		if (activeNetwork != null) {
			String currentNetworkName = activeNetwork.getTypeName();

			if (!currentNetworkName.equals(networkName)) {
				networkTypeChanged = true;

				logger.debug("networkTypeChanged current=" + currentNetworkName
						+ " last=" + networkName);

				networkName = currentNetworkName;

				editor.putString("com.welsanor.hkbu.pref.last.active.network",
						networkName);
			}
		} else {
			// Losing the network is a change only if a name was stored: stored "MOBILE" gives
			// true, stored "" gives false.
			networkTypeChanged = (networkName.length() != 0 ?  true : false);
			networkName = "";
			connected = false;
			
			editor.putString("com.welsanor.hkbu.pref.last.active.network",
					networkName);
		}
        
		// Written synchronously before presence is notified; when the name is unchanged nothing
		// was put, so no value changes.
		editor.commit();
		
        // A type change is reported before the connected or disconnected call.
        if (networkTypeChanged) {
            PresenceManager.getInstance(context).onNetworkTypeChanged();
        }

        // Connected here means only that an active network exists, not that NetworkInfo reports it
        // connected.
        if(connected) {
        	PresenceManager.getInstance(context).onNetworkConnected();
        } else {
        	PresenceManager.getInstance(context).onNetworkDisconnected();
        }
	}

	/**
	 * Builds the availability, connection, failover and roaming flags into one debug line.
	 */
	private static void logNetworkInfo(NetworkInfo networkInfo) {
		StringBuilder sb = new StringBuilder();

		sb.append("networkName=").append(networkInfo.getTypeName());
		sb.append(" available=").append(networkInfo.isAvailable())
				.append(", connected=").append(networkInfo.isConnected());
		sb.append(", connectedOrConnecting=").append(
				networkInfo.isConnectedOrConnecting());
		sb.append(", failover=").append(networkInfo.isFailover())
				.append(", roaming=").append(networkInfo.isRoaming());

		logger.debug(sb.toString());
	}
}
