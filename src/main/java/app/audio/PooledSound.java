/*
 * Plays one asset file through a SoundPool of its own, keeping one stream id that is paused and
 * resumed rather than restarted. The first request to play starts an asynchronous load, and the
 * load callback records the status and re-evaluates playback. A stream starts only while play is
 * requested, the load succeeded, the sound is enabled and the session volume is above zero.
 * Session volume changes re-run playback and volume through a listener.
 */
package app.audio;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

import app.core.SystemContext;
import app.core.DebugLog;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.PathUtils;

public class PooledSound {

    private AudioSession session;
    private SoundPool pool;
    private String path;
    private int loadStatus;

    private Listener<Event> eventListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            // pool is null after release, so late session events are ignored.
            if(pool == null)
                return;

            updatePlaying();
            updateVolume();
        }
    };

    private SoundPool.OnLoadCompleteListener loadCompleteListener = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool myNative, int sampleId, int status) {
            if(status != 0)
                DebugLog.logSevere("sound load error, path=" + path);

            loadStatus = status;
            loaded = true;

            updatePlaying();
        }
    };

    public int loop = 0;
    private int playingStreamId = -1;
    private int soundId = -1;
    private boolean loaded = false;
    private boolean playRequested = false;
    private boolean enabled = true;

    private float volume = 1.0f;
    private float pan = 0f;
    private float rate = 1f;
    private float leftVolume = 0.5f;
    private float rightVolume = 0.5f;

    public PooledSound(AudioSession session, String path) {
        this.session = session;
        session.volumeEvent.add(eventListener);

        String extension = PathUtils.getFileExtension(path);
        if(extension == null)
            path = path += ".mp3";

        this.path = path;
        updateVolume();

        // This pool allows up to 4 simultaneous streams for its single sound.
        pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        pool.setOnLoadCompleteListener(loadCompleteListener);
    }

    private void updatePlaying() {
        boolean doPlay = playRequested && loaded && enabled && session.getVolume() > 0;
        applyPlaying(doPlay);
    }

    private void applyPlaying(boolean doPlay) {
        if(!doPlay) {
            // Only a started stream can be paused; before the first play there is nothing to stop.
            if(playingStreamId != -1) {
                pool.pause(playingStreamId);
            }
            return;
        }

        if(playingStreamId != -1) {
            // already playing in paused state, resume
            pool.resume(playingStreamId);
            return;
        }

        // A failed load leaves loaded true with a non-zero status, so no stream is started.
        if(loadStatus != 0)
            return;

        // The returned stream id is kept so that later updates pause, resume or set the volume of
        // this same stream instead of starting another.
        playingStreamId = pool.play(soundId, leftVolume, rightVolume, loop, -1, rate);
    }

    public void setEnabled(boolean value) {
        if(enabled == value)
            return;

        enabled = value;
        updatePlaying();
    }

    /**
     * The listener is removed first; setEnabled(false) then pauses any started stream before the
     * pool is released.
     */
    public void release() {
        session.volumeEvent.remove(eventListener);
        setEnabled(false);
        pool.setOnLoadCompleteListener(null);
        pool.release();
        pool = null;
        session = null;
    }

    public void load() {
        AssetManager am = SystemContext.getInstance().getAssets();
        AssetFileDescriptor afd = null;
        String apkPath = this.path;
        String assetFolder = session.getAssetFolder();
        if(assetFolder != null) {
            apkPath = assetFolder + "/" + apkPath;
        }

        try {
            afd = am.openFd(apkPath);
        }
        catch (IOException e) {
            // On failure soundId stays -1, so the next change of playRequested to true tries the
            // load again.
            e.printStackTrace();
            return;
        }

        // Loading is asynchronous; loaded becomes true only in the load callback, which then
        // starts playback if it was requested.
        soundId = pool.load(afd, 1);
    }

    public void setVolume(float value) {
        if(volume == value)
            return;

        volume = Math.min(1, Math.max(0, value));
        updateVolume();
    }

    public void setPlayRequested(boolean value) {
        if(playRequested == value)
            return;

        playRequested = value;

        // The first request to play only starts the load, and the load callback begins playback;
        // in every other case the state is re-evaluated at once.
        if(playRequested && soundId == -1) {
            load();
        }
        else {
            updatePlaying();
            updateVolume();
        }
    }

    private void updateVolume() {
        // Pan is clamped to -1..1 with 0 as centre; each side stays at full level up to the centre
        // and fades to 0 towards the opposite end, so pan 0 with volume 1 and session 1 gives 1 and 1.
        leftVolume = volume * Math.min(1, 1 - pan) * session.getVolume();
        rightVolume = volume * Math.min(1, 1 + pan) * session.getVolume();
        if(!loaded)
            return;

        // Without a started stream the computed levels are only stored, and play passes them on
        // later.
        if(playingStreamId != -1) {
            pool.setVolume(playingStreamId, leftVolume, rightVolume);
        }
    }

    public void setRate(float value) {
        if(rate == value)
            return;

        // The rate is clamped to 0.5..2, so 3 becomes 2, and it is sent to the current stream id,
        // which is -1 before the first play.
        rate = Math.min(2, Math.max(0.5f, value));
        pool.setRate(playingStreamId, rate);
    }

    public void setPan(float value) {
        if(pan == value)
            return;

        pan = Math.min(1, Math.max(-1, value));
        updateVolume();
    }
}
