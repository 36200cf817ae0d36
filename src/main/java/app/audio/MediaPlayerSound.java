/*
 * Plays one asset file through a MediaPlayer, which runs only while play is requested, the player
 * is prepared, the sound is enabled and the session volume is above zero. The first request to
 * play opens the asset and prepares it asynchronously; the prepared callback then applies the
 * volume and re-evaluates playback. Session volume changes reach the sound through a listener that
 * recomputes both.
 */
package app.audio;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import app.core.SystemContext;
import app.core.DebugLog;

import rs.lib.core.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.PathUtils;

public class MediaPlayerSound {

    private AudioSession session;
    private MediaPlayer player;

    private Listener<Event> eventListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            // The session is null after release, so an event arriving then is ignored.
            if(session == null)
                return;

            updatePlaying();
            updateVolume();
        }
    };

    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            // The volume is applied before starting, so the player begins at the computed left and
            // right levels; until this flag is set, updateVolume only stores them.
            prepared = true;
            updateVolume();
            updatePlaying();
        }
    };

    private MediaPlayer.OnErrorListener errorListener = (myNative, what, extra) -> {
        DebugLog.logSevere("MediaPlayer error, what=" + what + ", extra=" + extra);
        // Returning false lets MediaPlayer go on to its completion listener, if one is set.
        return false;
    };

    private String path = null;
    private boolean preparing = false;
    private boolean prepared = false;
    private boolean playRequested = false;
    private boolean enabled = true;
    private boolean playing = false;

    private float volume = 1.0f;
    private float pan = 0f;
    private float leftVolume = 0.5f;
    private float rightVolume = 0.5f;

    public MediaPlayerSound(AudioSession session, String path) {
        this.session = session;
        session.volumeEvent.add(eventListener);

        String extension = PathUtils.getFileExtension(path);
        // A path without an extension gets .mp3 appended, so "rain" becomes "rain.mp3".
        if(extension == null)
            path = path += ".mp3";

        this.path = path;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnErrorListener(errorListener);
        updateVolume();
    }

    private void updatePlaying() {
        // All four conditions must hold; a session volume of 0 pauses the player even while play
        // is requested.
        boolean doPlay = playRequested && prepared && enabled && session.getVolume() > 0;
        applyPlaying(doPlay);
    }

    public void prepare() {
        if(path == null)
            return;

        // preparing is never cleared, so the asset is opened and prepared at most once per sound,
        // even when opening fails.
        if(preparing)
            return;

        preparing = true;
        AssetManager am = SystemContext.getInstance().getAssets();
        AssetFileDescriptor afd = null;
        try {
            String apkPath = this.path;
            String assetFolder = session.getAssetFolder();
            if(assetFolder != null) {
                // With asset folder "sounds" and path "rain.mp3", the asset opened is
                // "sounds/rain.mp3".
                apkPath = assetFolder + "/" + apkPath;
            }
            afd = am.openFd(apkPath);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        catch (IllegalArgumentException e) {
            DebugLog.logThrowable(e);
            return;
        }
        catch (IllegalStateException e) {
            DebugLog.logThrowable(e);
            return;
        }
        catch (IOException e) {
            DebugLog.logThrowable(e);
            return;
        }

        player.setOnPreparedListener(preparedListener);
        try {
            // Preparation ends later in the prepared callback; until then prepared stays false and
            // updatePlaying keeps the player idle.
            player.prepareAsync();
        }
        catch (Exception e) {
            DebugLog.logSevereWithException("myNative.prepareAsync()", e);
            player.setOnPreparedListener(null);
        }
    }

    public void setEnabled(boolean value) {
        if(enabled == value)
            return;

        enabled = value;
        updatePlaying();
    }

    public void release() {
        // The callbacks are detached before the player is released, so neither fires on a released
        // player.
        player.setOnPreparedListener(null);
        player.setOnErrorListener(null);
        player.release();
        player = null;
        session.volumeEvent.remove(eventListener);
        session = null;
    }

    private void applyPlaying(boolean doPlay) {
        if(doPlay == playing)
            return;

        playing = doPlay;
        if(!playing) {
            // pause is called only on a prepared player; an IllegalStateException it may still
            // throw is logged.
            if(prepared) {
                try {
                    player.pause();
                } catch (IllegalStateException e) {
                    DebugLog.logSevereWithException("RsMediaPlayer.pause(), IllegalStateException", Log2.captureStackTrace());
                }
            }

            return;
        }

        if(!prepared)
            return;

        try {
            player.start();
        } catch (IllegalStateException e) {
            DebugLog.logSevereWithException("RsMediaPlayer.playSound(), IllegalStateException", Log2.captureStackTrace());
        }
    }

    private void updateVolume() {
        // Same pan mapping as the pooled sound: pan -1..1 with 0 as centre gives left and right 1
        // times the volume.
        leftVolume = volume * Math.min(1, 1 - pan) * session.getVolume();
        rightVolume = volume * Math.min(1, 1 + pan) * session.getVolume();
        // The levels are stored even before preparation, so the prepared callback can apply them.
        if(!prepared)
            return;

        try {
            player.setVolume(leftVolume, rightVolume);
        }
        catch(IllegalStateException e) {
            DebugLog.logThrowable(e);
        }
    }

    public void setPlayRequested(boolean value) {
        if(playRequested == value)
            return;

        if(!value) {
            playRequested = false;
            updatePlaying();
            return;
        }

        // The first request to play starts preparation, and playback then begins from the prepared
        // callback.
        if(path != null)
            prepare();

        playRequested = true;

        updatePlaying();
    }

    public void setPan(float value) {
        if(pan == value)
            return;

        // The stored pan is clamped to -1..1, so 1.5 becomes 1, while the check above compares the
        // unclamped argument.
        pan = Math.min(1, Math.max(-1, value));
        updateVolume();
    }

    public void setVolume(float value) {
        if(volume == value)
            return;

        // Volume is clamped to 0..1 before the levels are recomputed, so -0.2 becomes 0.
        volume = Math.min(1, Math.max(0, value));
        updateVolume();
    }

    public void setLooping(boolean value) {
        player.setLooping(value);
    }
}
