/*
 * Holds the state shared by the ambient controllers and switches all their sounds together.
 * readStageModel() copies sun elevation, temperature, wind speed and precipitation from the stage
 * model into public fields and then signals onChange. setPlay() enables or disables the pool,
 * every added looped sound and the timer queue in one step. Sounds registered with add() take the
 * current play state at once and are released in dispose().
 */
package yo.lib.sound;

import java.util.ArrayList;

import app.audio.AudioSession;
import app.audio.MediaPlayerSound;
import app.audio.PooledSound;
import app.audio.SoundManager;
import app.events.Signal;

import rs.lib.mp.event.Event;
import rs.lib.time.TimerQueue;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

/**
 * What the ambient sound controllers of one landscape share: the audio session, a pool for
 * one-shot sounds, the looped sounds added to it, an optional timer queue for scheduled sounds,
 * and the stage model values the sounds depend on, read by readStageModel(). Play state and
 * dispose cover all of them.
 */
public class UniversalSoundContext {
    public final AudioSession session;
    public final YoStageModel stageModel;
    public final SoundManager pool;
    /**
     * Set by the owner when some controller schedules sounds; runs only while playing.
     */
    public TimerQueue timerQueue;
    /**
     * Dispatched at the end of readStageModel().
     */
    public final Signal<Event> onChange = new Signal<Event>();

    public double sunElevation = Double.NaN;
    /**
     * Degrees Celsius, NaN when unknown.
     */
    public float temperature = Float.NaN;
    /**
     * Metres per second, not signed.
     */
    public float windSpeed = 0;
    public boolean isRain = false;
    public boolean isSnow = false;
    public boolean isHail = false;
    /**
     * The precipitation intensity of the model ("light", "regular", "heavy"), or null.
     */
    public String precipitationIntensity;

    private boolean myIsPlay = false;
    private final ArrayList<PooledSound> myPooledSounds = new ArrayList<PooledSound>();
    private final ArrayList<MediaPlayerSound> myMediaSounds = new ArrayList<MediaPlayerSound>();

    public UniversalSoundContext(AudioSession session, YoStageModel stageModel) {
        this.session = session;
        this.stageModel = stageModel;
        pool = new SoundManager(session);
        // The pool stays disabled until setPlay(true), since myIsPlay starts false.
        pool.setEnabled(false);
    }

    public void readStageModel() {
        sunElevation = stageModel.momentModel.astro.sunMoonState.sunPosition.elevation;
        MomentWeather weather = stageModel.getWeather();
        temperature = weather.temperature.getValue();
        // Only the magnitude of the 2D wind speed is kept, so -4 and 4 both give 4.
        windSpeed = Math.abs(stageModel.getWindSpeed2d());
        Precipitation precipitation = weather.sky.precipitation;
        isRain = precipitation.isRain();
        isSnow = precipitation.isSnow();
        isHail = precipitation.isHail();
        // Intensity is kept only while it is actually precipitating; otherwise it is null even if
        // the model holds a value.
        precipitationIntensity = precipitation.isPrecipitation() ? precipitation.intensity : null;
        // Listeners run after every field is updated, so they see one consistent set of values.
        onChange.dispatch(null);
    }

    public boolean isPrecipitation() {
        return isRain || isSnow || isHail;
    }

    public boolean isDay() {
        // A NaN elevation, the value before the first readStageModel(), compares false and counts
        // as night.
        return sunElevation > 0;
    }

    /**
     * The sound plays, when requested, only while the context plays; it is released on dispose.
     */
    public void add(PooledSound sound) {
        myPooledSounds.add(sound);
        // A sound added while the context plays is enabled immediately; one added while stopped
        // waits for setPlay(true).
        sound.setEnabled(myIsPlay);
    }

    public void add(MediaPlayerSound sound) {
        myMediaSounds.add(sound);
        sound.setEnabled(myIsPlay);
    }

    public void remove(PooledSound sound) {
        // Removal only stops setPlay() and dispose() from touching the sound; it is neither
        // disabled nor released here.
        myPooledSounds.remove(sound);
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setPlay(boolean value) {
        // Repeated calls with the same value change nothing.
        if (myIsPlay == value) return;
        myIsPlay = value;
        pool.setEnabled(value);
        for (PooledSound sound : myPooledSounds) {
            sound.setEnabled(value);
        }
        for (MediaPlayerSound sound : myMediaSounds) {
            sound.setEnabled(value);
        }
        // The timer queue pauses with the sounds, so scheduled one-shots don't fire while stopped.
        if (timerQueue != null) timerQueue.setRunning(value);
    }

    public void dispose() {
        if (timerQueue != null) {
            // The timer queue goes first, so queued events are dropped before the pool they would
            // use is released.
            timerQueue.dispose();
            timerQueue = null;
        }
        for (PooledSound sound : myPooledSounds) {
            sound.release();
        }
        myPooledSounds.clear();
        for (MediaPlayerSound sound : myMediaSounds) {
            sound.release();
        }
        myMediaSounds.clear();
        pool.release();
        // Drops all onChange listeners, ending the context's hold on them.
        onChange.removeAll();
    }
}
