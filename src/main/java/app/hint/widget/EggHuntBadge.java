/*
 * Egg-hunt badge: an egg icon, a count of eggs still missing, a hint bulb, and tap actions. The
 * constructor builds the sprites, a tap detector and a timer, and listens for day and enabled
 * changes. doStageAdded and doStageRemoved attach and detach the egg-count and egg-found listeners
 * and the timer. Each change in the missing count restarts the timer, so the bulb lights after 30
 * seconds without progress, and a count of zero shows a completion dialog. Taps restart the hunt,
 * guide to the landscape holding the next egg, or show a hint, with dialogs posted to the main
 * thread.
 */
package app.hint.widget;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import java.util.HashMap;
import java.util.Map;

import app.core.DisplayInfo;
import app.core.SystemContext;
import app.render.RsMotionEvent;
import app.render.TextureSprite;
import app.text.layout.StyledTextField;

import app.landscape2.Engine;
import app.main.AppController;
import app.stage.screen.GuideController;

import rs.lib.gl.display.ScaleParams;
import rs.lib.gl.display.TapDetector;
import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.core.Analytics2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.s.host.Behavior;
import rs.lib.mp.time.Timer;
import rs.lib.util.CoreUtils;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;

public class EggHuntBadge extends BaseBadge {
	private AppController host;
	private TextureSprite eggSprite;
	private StyledTextField counterText;
	private BulbHint ticker;

	public EggHuntBadge(AppController host) {
		this.host = host;
		TextureAtlas atlas = Engine.current().uiAtlas;
		float s = DisplayInfo.densityScale;
		float targetSize = 48 * s;
		// The touch target is at least 48 density-scaled units on each side, so densityScale 2
		// gives 96.
		minTouchWidth = minTouchHeight = targetSize;
		TextureSprite eggSprite = new TextureSprite(atlas.getRegion("egg"));
		// Tablets draw the egg at 0.75 and phones at 0.5; the bulb copies this scale below.
		float scale = DisplayInfo.isTablet ? 0.5f * 1.5f : 0.5f;
		eggSprite.setScaleX(scale);
		eggSprite.setScaleY(scale);
		this.eggSprite = eggSprite;
		addChild(this.eggSprite);
		Behavior b = this.host.getStageHolder().sceneView.getStage().getUiManager().getBehavior();
		StyledTextField label = new StyledTextField(b.getTextFont());
		label.setText("?");
		label.alignment = 0;
		ScaleParams shadow = new ScaleParams(0x888888, 0.8f);
		shadow.scaleX = shadow.scaleY = 2f;
		label.setShadow(shadow);
		addChild(label);
		counterText = label;
		YoStage stage = this.host.getStageHolder().sceneView.getYostage();
		ticker = new BulbHint(stage.getModel().ticker);
		addChild(ticker.bulbSprite);
		float s0 = this.eggSprite.getScaleX();
		ticker.bulbSprite.setScaleX(s0);
		ticker.bulbSprite.setScaleY(s0);
		// The bulb stays hidden until the pulse timer fires.
		ticker.setEnabled(false);
		// startTimer replaces this delay with 30 seconds before every start.
		timer = new Timer(16L, 1);
		timer.getTickEvent().add(pulseListener);
		setInteractive(true);

		// Taps go to tapHandler; button.removeListener in doDispose undoes this.
		button.addListener(this, tapHandler);

		this.host.getModel().getMomentModel().day.onChange.add(stateListener);
		getEggHuntModel().onEnabledChange.add(enabledListener);
	}

	private TapDetector button = new TapDetector();

	private TapDetector.TapHandler tapHandler = new TapDetector.TapHandler() {
		public void handle(RsMotionEvent e) {
			// foundCount holds the missing-egg count, so zero means every egg is found and a tap
			// offers a restart instead.
			if (foundCount == 0) {
				SystemContext.getInstance().mainThreadDispatcher.post(() -> {
					showRestartDialog();
					return null;
				});
				return;
			}

			String currentLandscapeId = host.getStageHolder().sceneView.getYostage().getLandscape().info.getId();
			Egg missingEgg = getEggHuntModel().findNextMissingEgg(currentLandscapeId);
			// If the next egg lies in another landscape, the guide points there; if it is here or
			// none remains, the hint dialog shows.
			if (missingEgg != null && !CoreUtils.areEqual(missingEgg.landscapeId, currentLandscapeId)) {
				// moving on
				openNextLandscape();
			} else {
				// showing hint
				showIdeaDialog();
			}
		}
	};

	private Listener<Event> stateListener = (e) -> update();

	private Listener<Event> enabledListener = (e) -> update();

	private boolean huntEnabled = false;

	private void update() {
		host.getModel().getMomentModel();
		YoStage stage = this.host.getStageHolder().sceneView.getYostage();
		boolean visible = stage.getModel().eggHuntModel.isEnabled();
		// A BadgeEvent is dispatched only when the enabled flag actually flips, so listeners on
		// eggHuntModelHolder see each transition once.
		if (this.huntEnabled != visible) {
			this.huntEnabled = visible;
			BadgeEvent event = new BadgeEvent(this);
			eggHuntModelHolder.dispatch(event);
		}
		
		// With nothing missing the counter is hidden and the egg shows alone.
		boolean textVisible = foundCount != 0;
		counterText.setVisible(textVisible);
		if (textVisible) {
			counterText.setText("" + foundCount);
		}

		invalidate();
	}

	@Override
	protected void doDispose() {
		this.host.getModel().getMomentModel().day.onChange.remove(stateListener);
		this.getEggHuntModel().onEnabledChange.remove(enabledListener);
		button.removeListener();
		super.doDispose();
	}

	@Override
	protected void doLayout() {
		float x = 0;
		float s = getStage().getUiManager().getUiScale();
		// The egg is raised by 2.5 UI-scaled units, so scale 2 gives y = -5.
		float eggY = -2.5f * s;
		eggSprite.setX(x);
		eggSprite.setY(eggY);
		float gap = 0 * s;
		// The counter sits right of the egg on the egg's vertical centre line; the bulb overlays
		// the egg on the same line.
		counterText.setX(eggSprite.getWidth() + gap);
		counterText.setY(eggSprite.getY() + eggSprite.getHeight() / 2 - counterText.getHeight() / 2);
		TextureSprite bulbSprite = ticker.bulbSprite;
		bulbSprite.setX(eggSprite.getX());
		bulbSprite.setY(eggSprite.getY() + eggSprite.getHeight() / 2 - bulbSprite.getHeight() / 2);
		// The width covers the egg plus the counter; the height covers the egg only.
		setSize(eggSprite.getWidth() + gap + counterText.getWidth(), eggSprite.getHeight());
		super.doLayout();
	}

	@Override
	protected void doStageAdded() {
		EggHuntModel model = getEggHuntModel();
		model.onChange.add(eggCountListener);
		model.onEggFound.add(eggFoundListener);
		// The count is read on attach because changes made while off stage were not heard.
		foundCount = model.findMissingEggsCount();
		if (foundCount != 0) {
			startTimer();
		}
		update();
	}

	private Timer timer;

	private void startTimer() {
		// Reset before start, so the 30-second wait counts from now.
		timer.reset();
		timer.setDelay(30 * 1000);
		timer.start();
	}

	@Override
	protected void doStageRemoved() {
		// Detaches everything doStageAdded attached, switches the bulb off and stops the timer, so
		// nothing fires while off stage.
		getEggHuntModel().onChange.remove(eggCountListener);
		this.getEggHuntModel().onEggFound.remove(eggFoundListener);
		ticker.setEnabled(false);
		timer.stop();
	}

	private Listener<Event> eggCountListener = new Listener<Event>() {
		public void onEvent(Event event) {
			int eggsLeft = getEggHuntModel().findMissingEggsCount();
			// Change events that leave the count as it was are ignored, so the timer does not
			// restart without progress.
			if (foundCount == eggsLeft) {
				return;
			}
			foundCount = eggsLeft;
			// Any progress cancels the pending pulse and hides the bulb; the 30-second wait
			// restarts only while eggs remain.
			timer.stop();
			if (eggsLeft != 0) {
				startTimer();
			}
			ticker.setEnabled(false);
			if (eggsLeft == 0) {
				// The completion work is posted to the main thread because it shows a dialog; the
				// prefs are told first, then the dialog and the analytics event follow.
				SystemContext.getInstance().mainThreadDispatcher.post(() -> {
					YoHost.getInstance().getModel().getPrefs().onEggHuntComplete();

					showCompletionDialog();

					// analytics
					Map<String, String> params = new HashMap<String, String>();
					params.put("action", "complete");
					Analytics2.trackEvent("eggHunt", params);
					return null;
				});
			} else {
				// When the missing count reaches 14, an analytics event tagged firstEggFound is
				// sent.
				if (eggsLeft == 14) {
					SystemContext.getInstance().mainThreadDispatcher.post(() -> {
						// analytics
						Map<String, String> params = new HashMap<String, String>();
						params.put("action", "firstEggFound");
						Analytics2.trackEvent("eggHunt", params);
						return null;
					});
				}
			}

			update();
		}
	};

	private Listener<Event> eggFoundListener = new Listener<Event>() {
		public void onEvent(Event event) {
			String currentLandscapeId = EggHuntBadge.this.host.getStageHolder().sceneView.getYostage().getLandscape().info.getId();
			Egg missingEgg = getEggHuntModel().findNextMissingEgg(currentLandscapeId);

			// If nothing is left, or the next egg is in the current landscape, the badge stays
			// here without guidance.
			if (missingEgg == null) {
				return;
			}
			if (CoreUtils.areEqual(missingEgg.landscapeId, currentLandscapeId)) {
				return;
			}
			openNextLandscape();
		}
	};

	private void showCompletionDialog() {
		String title = LocaleManager.translate("You have found all the eggs!");
		String m = LocaleManager.translate("Good job.") + "\n";
		boolean angry = YoHost.getInstance().getModel().getPrefs().isNightMode();
		// Night mode adds a second paragraph with the reward line, formatted with 7 as its
		// argument.
		if (angry) {
			m += "\n" + LocaleManager.translate("Your reward") + " - " + LocaleManager.format("No advertising for {0} days", new String[]{"7"});
		}
		String message = m;
		AlertDialog.Builder builder = new AlertDialog.Builder(this.host.getActivity());
		View view = LayoutInflater.from(this.host.getActivity()).inflate(R.layout.top_image_dialog_layout, null);
		((TextView) view.findViewById(R.id.title)).setText(title);
		((TextView) view.findViewById(R.id.description)).setText(message);
		// Back can cancel the dialog, but touches outside it cannot (set below).
		builder.setView(view).setCancelable(true);
		Dialog dialog = builder.create();
		((Button) view.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		Drawable drawable = ResourcesCompat.getDrawable(this.host.getContext().getResources(), R.drawable.egg_hunt_512, null);
		imageView.setImageDrawable(drawable);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		boolean isLandscape = this.host.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
		// The image is hidden only when the orientation is not portrait and DPI scaling is on.
		int i = isLandscape && DisplayInfo.dpiScalingEnabled ? View.GONE : View.VISIBLE;
		imageView.setVisibility(i);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private String currentHint() {
		String currentLandscapeId = host.getStageHolder().sceneView.getYostage().getLandscape().info.getId();
		return getHintFor(currentLandscapeId);
	}

	private EggHuntModel getEggHuntModel() {
		return this.host.getStageHolder().sceneView.getYostage().getModel().eggHuntModel;
	}

	private void openNextLandscape() {
		String hint = currentHint();
		// The guide attaches to the header's weather controller and shows the hint naming the next
		// landscape.
		GuideController controller = new GuideController(this.host.getStageHolder().sceneView.getHeaderController().getWeatherController(), null);
		controller.setText(hint);
		controller.show();
	}

	private void showIdeaDialog() {
		// The hint is computed on the calling thread before the post; only the dialog is built on
		// the main thread.
		String hint = currentHint();
		SystemContext.getInstance().mainThreadDispatcher.post(() -> {
			String title = LocaleManager.translate("Idea");
			String message = hint;
			// A null hint, meaning no missing egg or no landscape id, shows ":(" instead.
			if (message == null) message = ":(";
			AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());

			AlertDialog dialog = builder.setTitle(title).setMessage(message).setCancelable(true).create();

			dialog.show();

			return null;
		});
	}

	private Listener<Event> pulseListener = new Listener<Event>() {
		public void onEvent(Event e) {
			// Runs when the 30-second timer elapses without progress, lighting the bulb.
			EggHuntBadge.this.ticker.setEnabled(true);
		}
	};

	private void showRestartDialog() {
		String title = LocaleManager.translate("Easter egg hunt");
		String message = LocaleManager.translate("Play again?");

		AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());

		AlertDialog dialog = builder.setTitle(title).setMessage(message).setCancelable(true)
				.setPositiveButton(LocaleManager.translate("Yes"), (d, w) -> {
					// analytics
					Map<String, String> params = new HashMap<String, String>();
					params.put("action", "restart");
					Analytics2.trackEvent("eggHunt", params);
					// The restart goes through the host's thread controller and is skipped if the
					// badge was disposed while the dialog was open.
					host.getThreadController().post(() -> {
						if (EggHuntBadge.this.isDisposed()) return null;
						getEggHuntModel().restart();
						return null;
					});
				}).create();

		dialog.show();
	}

	/**
	 * Holds the number of missing eggs; it is set on stage attach and on each count change.
	 */
	private int foundCount;

	@Override
	public void start() {
		update();
	}

	@Override
	public boolean isActive() {
		return huntEnabled;
	}

	public String getHintFor(String currentLandscapeId) {
		// Returns null when no egg remains or the next egg has no landscape id; otherwise it
		// returns the translated landscape name inside the localized template.
		Egg missingEgg = getEggHuntModel().findNextMissingEgg(currentLandscapeId);
		if (missingEgg == null) {
			return null;
		}

		String nextLandscapeId = missingEgg.landscapeId;
		if (nextLandscapeId == null)
			return null;
		LandscapeInfo info = LandscapeInfoCollection.geti().get(nextLandscapeId);
		return LocaleManager.format("Look for eggs in {0} landscape", new String[]{LocaleManager.translate(info.getManifest().getName())});
	}
}
