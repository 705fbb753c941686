/*
 * Mutes the ring, media and alarm streams on request and later restores them, keeping each
 * stream's pre-mute volume in SharedPreferences so a restore still works after the process
 * restarts. applyMuteMode takes one flag per stream. A true flag saves the current volume and sets
 * the stream to 0, but only if nothing is saved yet and the volume is above 0. A false flag runs
 * that stream's undo step. A saved key (load not returning -1) marks a stream as muted by this
 * class, and each undo removes it.
 */
package org.solveto.lib.spam.manager.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

public class SoundManager {
    /**
     * Preferences file holding the three saved-volume keys below.
     */
    static final String PREF_NAME = "rule_manager";
    static final String PREF_KEY_PREV_VOLUME_RING = "prev_volume_ring";
    static final String PREF_KEY_PREV_VOLUME_MEDIA = "prev_volume_media";
    static final String PREF_KEY_PREV_VOLUME_ALARM = "prev_volume_alarm";
    
    /**
     * Application context rather than the caller's, so the long-lived singleton keeps no
     * shorter-lived context alive.
     */
    Context mAppContext;
    
    private static SoundManager sInstance;

    /**
     * Lazily creates one shared instance; later calls ignore their context argument.
     */
    public static SoundManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new SoundManager(context);

        return sInstance;
    }

    public SoundManager(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * Example: ring volume 5, no saved ring key, ring=true saves 5 and sets ring to 0; a second
     * call with ring=true finds 5 saved and changes nothing; a later call with ring=false restores
     * 5.
     */
    public void applyMuteMode(boolean ring, boolean media, boolean alarm) {
        AudioManager audioMgr = (AudioManager)mAppContext.getSystemService(Context.AUDIO_SERVICE);
        
        if (ring) {
            // Checking for a saved value first stops a repeated call from overwriting the real
            // volume with the 0 it set itself.
            if (loadVolumeRing() == -1) {
                int prevVolumeRing = audioMgr.getStreamVolume(AudioManager.STREAM_RING);
                // A stream already at 0 is not saved, so a later undo has nothing to restore and
                // leaves it silent.
                if (prevVolumeRing > 0) {
                    persistVolumeRing(prevVolumeRing);
                    // FLAG_REMOVE_SOUND_AND_VIBRATE asks the system to drop any pending sound or
                    // vibration tied to this change.
                    audioMgr.setStreamVolume(AudioManager.STREAM_RING, 0,
                            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
            }
        } else {
            // Turning a flag off restores that stream, so the same call both mutes and unmutes.
            undoRing();
        }
        
        if (media) {
            if (loadVolumeMedia() == -1) {
                int prevVolumeMedia = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (prevVolumeMedia > 0) {
                    persistVolumeMedia(prevVolumeMedia);
                    audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, 0,
                            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
            }
        } else {
            undoMedia();
        }

        if (alarm) {
            if (loadVolumeAlarm() == -1) {
                int prevVolumeAlarm = audioMgr.getStreamVolume(AudioManager.STREAM_ALARM);
                if (prevVolumeAlarm > 0) {
                    persistVolumeAlarm(prevVolumeAlarm);
                    audioMgr.setStreamVolume(AudioManager.STREAM_ALARM, 0,
                            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
            }
        } else {
            undoAlarm();
        }
    }

    /**
     * Restores every stream that has a saved volume; streams with none are untouched.
     */
    public void undoMuteMode() {
        undoRing();
        undoMedia();
        undoAlarm();
    }
    
    private void undoRing() {
        AudioManager audioMgr = (AudioManager)mAppContext.getSystemService(Context.AUDIO_SERVICE);

        int prevVolumeRing = loadVolumeRing();
        if (prevVolumeRing != -1) {
            int currentVolumeRing = audioMgr.getStreamVolume(AudioManager.STREAM_RING);
            // Restores only if the stream is still silent, so a level the user chose while muted
            // is kept.
            if (currentVolumeRing == 0)
                audioMgr.setStreamVolume(AudioManager.STREAM_RING, prevVolumeRing, 0);
            // The key is removed whether or not the volume was restored, so the next mute saves a
            // fresh value.
            removeVolumeRing();
        }
    }
    
    private void undoMedia() {
        AudioManager audioMgr = (AudioManager)mAppContext.getSystemService(Context.AUDIO_SERVICE);

        int prevVolumeMedia = loadVolumeMedia();
        if (prevVolumeMedia != -1) {
            int currentVolumeMedia = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (currentVolumeMedia == 0)
                audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolumeMedia, 0);
            removeVolumeMedia();
        }
    }
    
    private void undoAlarm() {
        AudioManager audioMgr = (AudioManager)mAppContext.getSystemService(Context.AUDIO_SERVICE);

        int prevVolumeAlarm = loadVolumeAlarm();
        if (prevVolumeAlarm != -1) {
            int currentVolumeAlarm = audioMgr.getStreamVolume(AudioManager.STREAM_ALARM);
            if (currentVolumeAlarm == 0)
                audioMgr.setStreamVolume(AudioManager.STREAM_ALARM, prevVolumeAlarm, 0);
            removeVolumeAlarm();
        }
    }

    private void persistVolumeRing(int volume) {
        persist(PREF_KEY_PREV_VOLUME_RING, volume);
    }

    private void persistVolumeMedia(int volume) {
        persist(PREF_KEY_PREV_VOLUME_MEDIA, volume);
    }
    
    private void persistVolumeAlarm(int volume) {
        persist(PREF_KEY_PREV_VOLUME_ALARM, volume);
    }
    
    /**
     * apply() writes to disk asynchronously, but the new value is readable through load straight
     * away.
     */
    private void persist(String key, int data) {
        SharedPreferences pref = getPref();
        pref.edit().putInt(key, data).apply();
    }
    
    private int loadVolumeRing() {
        return load(PREF_KEY_PREV_VOLUME_RING, -1);
    }
    
    private int loadVolumeMedia() {
        return load(PREF_KEY_PREV_VOLUME_MEDIA, -1);
    }
    
    private int loadVolumeAlarm() {
        return load(PREF_KEY_PREV_VOLUME_ALARM, -1);
    }
    
    /**
     * The -1 default means nothing is saved; saved values are always above 0 because of the check
     * before persisting.
     */
    private int load(String key, int defVal) {
        SharedPreferences pref = getPref();
        return pref.getInt(key, defVal);
    }
    
    private void removeVolumeRing() {
        remove(PREF_KEY_PREV_VOLUME_RING);
    }
    
    private void removeVolumeMedia() {
        remove(PREF_KEY_PREV_VOLUME_MEDIA);
    }
    
    private void removeVolumeAlarm() {
        remove(PREF_KEY_PREV_VOLUME_ALARM);
    }
    
    private void remove(String key) {
        SharedPreferences pref = getPref();
        pref.edit().remove(key).apply();
    }
    
    private SharedPreferences getPref() {
        return mAppContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
