/*
 * Plays short asset sounds by path through one shared SoundPool of up to 8 streams. load opens an
 * asset, starts an asynchronous pool load and caches the entry by path and by the id the pool
 * returns. The load callback finds the entry by that id, records the status, and plays the sound
 * if play was asked for while it loaded. Session volume changes and setEnabled pause or resume all
 * pool streams together, and load, play, setEnabled, release and the load callback lock the
 * manager.
 */
package app.audio;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseArray;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.core.SystemContext;
import app.core.DebugLog;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.PathUtils;

public class SoundManager {

    private int streamType = AudioManager.STREAM_MUSIC;
    private SoundPool pool;
    private Map<String, SoundEntry> soundsByPath = new HashMap<>();
    private SparseArray<SoundEntry> soundsById = new SparseArray<>();
    private boolean enabled = true;
    private AudioSession session;

    /**
     * Counts live managers: the constructor increments it and release decrements it.
     */
    static private long instanceCount = 0;

    private Listener<Event> eventListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            if(pool == null)
                return;

            updatePlayback();
        }
    };

    private SoundPool.OnLoadCompleteListener loadListener = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool myNative, int sampleId, int status) {
            synchronized (SoundManager.this) {
                // The pool passes the id its load call returned, which is the key used in
                // soundsById.
                SoundEntry entry = soundsById.get(sampleId);
                if (entry == null) {
                    DebugLog.logSevere("sound not found in map, skipped, myNative=" + String.valueOf(pool));
                    return;
                }

                if (status != 0)
                    DebugLog.logSevere("sound load error, path=" + (entry != null ? entry.path : "?"));

                entry.loadStatus = status;
                entry.loading = false;
                // A play asked for during loading is carried out here once, and it is dropped if
                // loading failed.
                if (entry.pendingPlay) {
                    if(status == 0)
                        entry.play();
                    entry.pendingPlay = false;
                }
            }
        }
    };

    public class SoundEntry {

        public String path;
        public float pan = 0;
        public float volume = 1;
        public int loop = 0;
        public int priority = 0;
        public float rate = 1;
        public boolean loading = false;
        public int loadStatus = -1;
        public boolean pendingPlay = false;
        private int streamId = -1;

        /**
         * The id is the value returned by the pool's load, or -1 for an asset that could not be
         * opened.
         */
        public SoundEntry(int streamId) {
            this.streamId = streamId;
        }

        public synchronized void play() {
            if(pool == null)
                return;

            // The session volume scales only the music stream type; other stream types play at the
            // entry's own levels.
            float sessionVolume = streamType == AudioManager.STREAM_MUSIC ? session.getVolume() : 1;
            if(sessionVolume == 0)
                return;

            // A play while the sample is still loading is left to the load callback.
            if(loading) {
                pendingPlay = true;
                return;
            }

            // Each side is volume times max(0, 1 - pan) or max(0, 1 + pan), times the session
            // level; pan 0 gives 1 and 1, and pan 0.5 gives 0.5 and 1.5.
            float leftVolume = volume * Math.max(0, (1 - pan) / 2) * 2 * sessionVolume;
            float rightVolume = volume * Math.max(0, (1 + pan) / 2) * 2 * sessionVolume;
            pool.play(streamId, leftVolume, rightVolume, priority, loop, rate);
        }
    }

    public SoundManager(AudioSession session) {
        this(session, AudioManager.STREAM_MUSIC);
    }

    public SoundManager(AudioSession session, int streamType) {
        this.session = session;
        this.streamType = streamType;
        session.volumeEvent.add(eventListener);

        // From Lollipop on, the pool is built with audio attributes that carry the legacy stream
        // type; older versions use the deprecated constructor.
        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(8);
            AudioAttributes.Builder aaBuilder = new AudioAttributes.Builder();
            aaBuilder.setLegacyStreamType(streamType);
            AudioAttributes aa = aaBuilder.build();
            builder.setAudioAttributes(aa);
            pool = builder.build();
        }
        else {
            pool = new SoundPool(8, streamType, 0);
        }

        pool.setOnLoadCompleteListener(loadListener);
        instanceCount++;
    }

    private void updatePlayback() {
        // autoPause and autoResume act on all streams of the pool at once.
        boolean doPlay = enabled && session.getVolume() > 0;
        if(doPlay)
            pool.autoResume();
        else
            pool.autoPause();
    }

    public synchronized void release() {
        instanceCount--;
        // Disabling first pauses all streams, before the listener is detached and the pool
        // released.
        setEnabled(false);
        pool.setOnLoadCompleteListener(null);
        pool.release();
        pool = null;
        soundsById.clear();
        soundsByPath.clear();
        session.volumeEvent.remove(eventListener);
        session = null;
    }

    public synchronized void play(String path) {
        if(!enabled)
            return;

        SoundEntry sound = soundsByPath.get(path);
        if(sound == null) {
            sound = load(path);
        }

        // An entry that is still loading is played by the load callback; an entry whose load
        // failed keeps a non-zero loadStatus and is not played.
        if(sound.loading) {
            sound.pendingPlay = true;
            return;
        }

        if(sound.loadStatus == 0)
            sound.play();
    }

    public synchronized void setEnabled(boolean value) {
        if(enabled == value)
            return;

        enabled = value;
        updatePlayback();
    }

    public synchronized SoundEntry load(String path) {
        if(path == null)
            return null;

        String extension = PathUtils.getFileExtension(path);
        // "click" becomes "click.mp3", and the cache is searched under that name.
        if(extension == null)
            path = path += ".mp3";

        SoundEntry sound = soundsByPath.get(path);
        if(sound != null)
            return sound;

        AssetManager am = SystemContext.getInstance().getAssets();
        AssetFileDescriptor afd = null;
        String apkPath = path;
        String assetFolder = session.getAssetFolder();
        if(assetFolder != null) {
            apkPath = assetFolder + "/" + apkPath;
        }

        try {
            afd = am.openFd(apkPath);
        }
        catch (IOException e) {
            e.printStackTrace();
            DebugLog.logSevere("sound asset open error, path=" + apkPath);
            // The failed entry is not cached, so each later call with this path opens the asset
            // again; its loading flag is false and its loadStatus -1, so play skips it.
            SoundEntry failed = new SoundEntry(-1);
            failed.path = apkPath;
            return failed;
        }

        int streamId = pool.load(afd, 1);
        sound = new SoundEntry(streamId);
        sound.path = apkPath;
        sound.loading = true;
        // cached under the unprefixed path so the lookup above finds it again
        soundsByPath.put(path, sound);
        soundsById.put(streamId, sound);

        return sound;
    }

    /**
     * The entry of the path, loaded on first use, like load().
     */
    public SoundEntry get(String path) {
        return load(path);
    }
}
