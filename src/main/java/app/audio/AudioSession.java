/*
 * Holds a shared volume level and asset folder for the sound classes; setVolume notifies listeners
 * on volumeEvent only when the level changes, and release mutes before dropping the context and
 * audio manager.
 */
package app.audio;

import android.content.Context;
import android.media.AudioManager;

import app.events.Signal;

public class AudioSession {

    public Signal volumeEvent = new Signal();

    private Context context;
    private String assetFolder;
    private AudioManager audioManager;
    private float volume = 1;

    public AudioSession(Context context, String assetFolder) {
        this.context = context;
        this.assetFolder = assetFolder;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Muting first dispatches the change, so listening sounds pause or go silent before the
     * references are cleared.
     */
    public void release() {
        setVolume(0);
        context = null;
        audioManager = null;
    }

    public String getAssetFolder() {
        return assetFolder;
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float value) {
        if(volume == value)
            return;

        volume = value;
        volumeEvent.dispatch(null);
    }
}
