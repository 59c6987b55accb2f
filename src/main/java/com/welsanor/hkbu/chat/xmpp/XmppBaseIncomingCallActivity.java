/*
 * Plays the incoming-call ringtone and vibration for an incoming call screen. onCreate reads the
 * ringtone, sound and vibrate preferences and sets up the ringing layout. It plays the chosen tone
 * in a loop on the ring stream, falling back to the system default tone when the chosen one fails.
 * When vibration is on, a handler loop vibrates for one second every two seconds. stopRinging
 * tears both down and is called by the answer and decline handlers and by onDestroy.
 */
package com.welsanor.hkbu.chat.xmpp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import com.welsanor.hkbu.R;

public class XmppBaseIncomingCallActivity extends Activity{

    private MediaPlayer mRing;
    /**
     * An empty value or the value "default" means the system default ringtone; any other value is
     * parsed as a URI.
     */
    private String ringtone = "";

    private Handler vibrationHandler = null;
    private Runnable vibrationRunnable = null;
    private Vibrator vibrator;

    private boolean sounds = true;
    private boolean vibrate = true;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.hkbu_incoming_call);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        ringtone = pref.getString(getString(R.string.settings_ringing_tone), "");
        sounds = pref.getBoolean(getString(R.string.settings_sounds), true);
        vibrate = pref.getBoolean(getString(R.string.settings_vibrate), true);

        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        Uri ringtoneUri;

        if (ringtone.equals("") || ringtone.equals("default")) {
            ringtoneUri = defaultRingtoneUri;
        } else {
            ringtoneUri = Uri.parse(ringtone);
        }

        try {
            mRing = new MediaPlayer();
            mRing.setDataSource(this, ringtoneUri);

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // When the ring volume is zero or sounds are off, the player gets its data source but
            // is never prepared or started, so the phone stays silent.
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0 && sounds) {
                mRing.setAudioStreamType(AudioManager.STREAM_RING);
                mRing.setLooping(true);
                mRing.prepare();
                mRing.start();
            }
        }
        catch (Exception e) {
            // A stored tone that cannot be opened or played (e.g. removed) falls back to the system
            // default ringtone, played the same way.
            try {
                // reset() returns the player to its idle state, which setDataSource requires after
                // a failed attempt.
                mRing.reset();
                mRing.setDataSource(this, defaultRingtoneUri);
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0 && sounds) {
                    mRing.setAudioStreamType(AudioManager.STREAM_RING);
                    mRing.setLooping(true);
                    mRing.prepare();
                    mRing.start();
                }
            } catch (Exception fallbackError) {
            }
        }

        if (vibrate) {
            vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            vibrationHandler = new Handler();
            // The runnable posts itself again 2000 ms after each one-second vibration, giving a
            // one-second-on, one-second-off pattern until stopRinging removes it.
            vibrationRunnable = new Runnable() {
                @Override
                public void run() {
                    vibrator.vibrate(1000);
                    vibrationHandler.postDelayed(vibrationRunnable, 2000);
                }
            };
            vibrationHandler.post(vibrationRunnable);
        }
    }

    public void onDeclineClicked(View v) {
        stopRinging();
    }

    public void onAnswerClicked(View v) {
        stopRinging();
    }

    protected void onDestroy() {
        stopRinging();
        super.onDestroy();
    }

    /**
     * Can be called more than once, for example on answer and again in onDestroy: mRing is set to
     * null after release(), so later calls skip the player.
     */
    public void stopRinging() {
        if (mRing != null){
            mRing.stop();
            mRing.reset();
            mRing.release();
            mRing = null;
        }
        if (vibrate && vibrationHandler != null) {
            // The pending runnable is removed before cancel(), so the loop cannot start a new
            // vibration after this point.
            vibrationHandler.removeCallbacks(vibrationRunnable);
            if (vibrator != null) {
                vibrator.cancel();
            }
        }
    }
}
