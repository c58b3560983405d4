package com.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Singleton that makes the game's sound follow the activity: audio focus for the music stream is
 * taken on resume and given up on pause.
 */
public class AudioHelper {

    private static AudioHelper instance = null;

    private Context mContext = null;
    private boolean mHasAudioFocus = false;

    private final AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Another app took the focus for good; the next onResume asks again.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                mHasAudioFocus = false;
        }
    };

    public static AudioHelper getInstance() {
        if (instance == null)
            instance = new AudioHelper();
        return instance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    private AudioManager getAudioManager() {
        return mContext == null ? null : (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void onResume() {
        AudioManager am = getAudioManager();
        if (am == null || mHasAudioFocus)
            return;

        mHasAudioFocus = am.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void onPause() {
        AudioManager am = getAudioManager();
        if (am == null || !mHasAudioFocus)
            return;

        am.abandonAudioFocus(mFocusListener);
        mHasAudioFocus = false;
    }
}
