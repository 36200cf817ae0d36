/*
 * Shows a volume slider: touching it starts a rain sound preview whose stream volume follows the
 * slider, and a one-shot timer created at bind time clears the play request after five seconds.
 * The audio session and the sound effect are created lazily on the first touch and released
 * together in stopSound. savedProgress holds the value while no slider view is bound, and each
 * rebind copies the previous slider's value into it before attaching the new view.
 */
package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.audio.AudioSession;
import app.audio.PooledSound;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

import yo.app.R;

public class SoundPreference extends Preference {
	private SeekBar seekBar;
	private AudioSession soundStream;
	private PooledSound soundEffect;
	private TextView soundNameView;
	/**
	 * The timer is created in onBindViewHolder; startSound calls timer.start(), so it depends on a
	 * prior bind.
	 */
	private Timer timer;

	public SoundPreference(Context context) {
		super(context);
		setLayoutResource(R.layout.sound_preference);
	}

	public SoundPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.sound_preference);
	}

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			startSound();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// This also fires for setProgress calls made from code, but it changes the live volume
			// only once a stream exists.
			updateVolume();
		}
	};

	private void updateVolume() {
		// Sets the volume on soundStream, so it only needs the stream to exist, not the effect.
		if (soundStream == null) {
			return;
		}

		int progress = seekBar.getProgress();
		// For example, progress 40 sets the stream to 0.4f; the effect keeps its own fixed 0.6f
		// volume.
		float volume = progress / 100f; 
		soundStream.setVolume(volume);
	}

	private void startSound() {
		// The stream is created first because the effect is built on it, and updateVolume runs at
		// once so the first playback uses the slider's level.
		if (soundStream == null) {
			soundStream = new AudioSession(getContext(), "sound");
			updateVolume();
		}

		if (soundEffect == null) {
			soundEffect = new PooledSound(soundStream, "yolib/rain_universal1.ogg");
			soundEffect.setVolume(0.6f);
		}

		soundEffect.setPlayRequested(true);
		// This restarts the timer on each touch. When the timer fires it only clears the play
		// request; the stream and effect stay allocated until stopSound.
		timer.start();
	}

	@Override
	public void onDetached() {
		super.onDetached();
		stopSound();
		// The listener is removed and the timer stopped, so no timer event reaches this preference
		// after it is detached.
		if (timer != null) {
			timer.getEvent().removeListener(timerListener);
			timer.stop();
			timer = null;
		}
	}

	public void stopSound() {
		if (soundEffect != null) {
			soundEffect.setPlayRequested(false);
			soundEffect.release();
			soundEffect = null;
		}
		if (soundStream != null) {
			soundStream.release();
			soundStream = null;
		}
	}

	private Listener<Event> timerListener = new Listener<Event>() {

		@Override
		public void onEvent(Event e) {
			if (soundEffect != null) {
				soundEffect.setPlayRequested(false);
			}
		}
	};

	public int getProgress() {
		if (seekBar == null) {
			// Before the first bind, or after the view is gone, the stored value is reported.
			return savedProgress;
		}
		return seekBar.getProgress();
	}
	
	/**
	 * The value is always stored. The slider moves and a preview plays only when a slider is bound
	 * and its progress differs, so setting the same value plays nothing.
	 */
	public void setProgressAndPlay(int progress) {
		setSavedProgress(progress);
		if (seekBar == null) {
			return;
		}
		if (seekBar.getProgress() == progress) {
			return;
		}
		seekBar.setProgress(progress);
		startSound();
	}

	public void setSavedProgress(int progress) {
		if (savedProgress == progress) {
			return;
		}
		savedProgress = progress;
	}

	private int savedProgress = 0;

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		View view = holder.itemView;
		// On rebind, the old slider's current value is captured and its listener is cleared, so
		// the old view can no longer change this preference's volume.
		if (seekBar != null) {
			savedProgress = seekBar.getProgress();
			seekBar.setOnSeekBarChangeListener(null);
		}
		seekBar = view.findViewById(R.id.seekBar);
		// Progress is set before the listener is attached, so restoring the value does not call
		// updateVolume.
		seekBar.setProgress(savedProgress);
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		seekBar.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});
		soundNameView  = view.findViewById(R.id.soundName);
		soundNameView.setText(getSummary());

		// stops the playing sound 5 seconds after it was started
		timer = new Timer(5000L, 1);
		timer.getEvent().addListener(timerListener);
	}

	public int getVolume() {
		return getProgress();
	}

	public void setVolume(int volume) {
		setSavedProgress(volume);
	}

	public boolean isChecked() {
		// Any nonzero progress counts as checked.
		return getProgress() > 0;
	}
}
