/*
 * Keeps a seated cafe guest busy. On start it claims the chair, switches the man to the sitting
 * armature, takes a stay time from the cafe (45 s when there is no cafe) and listens for the cafe
 * closing. Each tick counts down the stay and a drink timer that switches between toasts and
 * rests. leave runs the chair's exit script and sends the man away once that script ends normally.
 * doFinish unhooks the listener and frees the chair when the script was cancelled.
 */
package yo.lib.gl.town.cafe;

import app.core.script.Script;

import dragonBones.Armature;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.ManScript;

/**
 * A man sits at a table of the cafe for the cafe's stay time, raising his glass now and then (and
 * when asked for a toast), and leaves when the time is up or the cafe closes.
 */
public class ManCafeScript extends ManScript {
	private final CafeChairLocation myChair;
	private long myStayTimer = 0;
	private long myDrinkTimer = 0;

	private final Listener<Event> onCafeOpenChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (myChair.cafe != null && !myChair.cafe.isOpen()) leave();
		}
	};

	public ManCafeScript(Man man, CafeChairLocation chair) {
		super(man);
		myChair = chair;
	}

	@Override
	protected void doStart() {
		myChair.man = myMan;
		myMan.vx = 0;
		myMan.vz = 0;
		ManBody body = myMan.getManBody();
		body.stopAnimation();
		body.selectArmature(ManBody.SIT_ARMATURE);
		pose("default");
		Cafe cafe = myChair.cafe;
		myStayTimer = cafe != null ? (long) cafe.stayRange.randomValue() : 45000;
		scheduleDrink();
		if (cafe != null) cafe.onOpenChange.add(onCafeOpenChange);
	}

	private void scheduleDrink() {
		// The next drink change comes in 4 to 14 seconds.
		myDrinkTimer = (long) (4000 + 10000 * Math.random());
	}

	private void pose(String name) {
		Armature armature = myMan.getManBody().getCurrentArmature();
		if (armature != null) armature.getAnimation().gotoAndStop(name);
	}

	/**
	 * The man raises his glass.
	 */
	public void requestToast() {
		pose("drinkUp");
		// The raised pose is held for 1.5 seconds before the next tick decides again.
		myDrinkTimer = 1500;
	}

	@Override
	protected void doTick(long deltaMs) {
		myStayTimer -= deltaMs;
		if (myStayTimer <= 0) {
			leave();
			return;
		}
		myDrinkTimer -= deltaMs;
		if (myDrinkTimer > 0) return;
		// At each drink deadline a coin flip either raises the glass again or lowers it and waits
		// another 4 to 14 seconds.
		if (Math.random() < 0.5) {
			requestToast();
		} else {
			pose("default");
			scheduleDrink();
		}
	}

	@Override
	protected void doTap() {
		myMan.requestToast();
	}

	private void leave() {
		if (!isRunning()) return;
		final Man man = myMan;
		Script exitScript = myChair.createExitScript(man, Float.NaN);
		exitScript.onFinishCallback = new Callback() {
			@Override
			public void onEvent(Script script) {
				// A cancelled exit or a disposed man must not be sent away.
				if (script.isCancelled() || man.isDisposed()) return;
				man.getStreetLife().getMenController().sendAway(man);
			}
		};
		man.runScript(exitScript);
	}

	@Override
	protected void doFinish() {
		if (myChair.cafe != null) myChair.cafe.onOpenChange.remove(onCafeOpenChange);
		if (myIsCancelled && myChair.man == myMan) {
			myChair.man = null;
			myChair.setBusy(false);
		}
	}
}
