/*
 * Shows one named window of a house room, either its lit night parts or its day part depending on
 * whether the room light is on, and lets a tap on the window toggle that light. attach finds the
 * parts by the window's name under the house graphic's "windows_night" and "windows_day" children,
 * places an optional WindowBox over the night back part, and subscribes to the room light switch.
 * reflectRoomLight sets which parts are visible and then calls doUpdateLight, which applies colour
 * transforms and enables tapping while the house luminance is low. detach and dispose unsubscribe
 * again, and setBox must be called before attach for the box to be placed.
 */
package yo.lib.gl.town.house.window;

import app.core.DebugLog;
import app.audio.SoundManager;
import app.render.RsMotionEvent;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.display.TapDetector;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomChild;

public class Window extends RoomChild {
	/**
	 * Optional overlay that attach sizes and positions to match the night back part; it is visible
	 * only while the room light is on.
	 */
	private WindowBox myBox;
	/**
	 * night window, front part. Optional, may be null
	 */
	private DisplayObjectContainer myNightFrontMc;
	/**
	 * night window back part.
	 */
	private DisplayObjectContainer myNightBackMc;
	/**
	 * day window
	 */
	private DisplayObjectContainer myDayMc;
	/**
	 * Parent of the night back part and of the box: the "back" child of "windows_night", or
	 * "windows_night" itself when it has no such child.
	 */
	private DisplayObjectContainer myNightHostBackMc;
	/**
	 * Key used to find this window's parts under "front", the night host and "windows_day".
	 */
	private String myName;

	public Window(Room house, String name) {
		super(house);
		this.myName = name;
	}

	public void attach() {
		DisplayObjectContainer windowsNight = (DisplayObjectContainer)this.getHouse().getMc().getChildByName("windows_night");
		// Without "windows_night" the failure is only logged, so no parts are found and no light
		// listener is added.
		if(windowsNight == null) {
			DebugLog.failWithStack("windowsNight is null");
		} else {
			DisplayObjectContainer front = (DisplayObjectContainer)windowsNight.getChildByName("front");
			if(front != null) {
				this.myNightFrontMc = (DisplayObjectContainer)front.getChildByName(this.myName);
			}

			this.myNightHostBackMc = (DisplayObjectContainer)windowsNight.getChildByName("back");
			if(this.myNightHostBackMc == null) {
				this.myNightHostBackMc = windowsNight;
			}

			// This part is used later without a null check, so a child with this window's name
			// must exist under the night host.
			this.myNightBackMc = (DisplayObjectContainer)this.myNightHostBackMc.getChildByName(this.myName);
			DisplayObjectContainer windowsDay = (DisplayObjectContainer)this.getHouse().getMc().getChildByName("windows_day");
			if(windowsDay != null) {
				this.myDayMc = (DisplayObjectContainer)windowsDay.getChildByName(this.myName);
			}
			// The box copies the night back part's bounds, e.g. a back part at (40, 60) measuring
			// 30x50 gives a box at (40, 60) sized 30x50.
			if(this.myBox != null) {
				this.myNightHostBackMc.addChild(this.myBox);
				this.myBox.setX(this.myNightBackMc.getX());
				this.myBox.setY(this.myNightBackMc.getY());
				this.myBox.setSize(DisplayUtil.instance.getObjectWidth(this.myNightBackMc), DisplayUtil.instance.getObjectHeight(this.myNightBackMc));
				this.myBox.setVisible(this.myRoom.light.on);
				this.myBox.setPlay(this.myIsPlay);
				this.myBox.attach();
			}
			this.myRoom.light.onSwitch.add(this.onRoomLightSwitch);
			// Applies the current light state at once instead of waiting for the first switch
			// event.
			this.reflectRoomLight();
		}
	}

	/**
	 * Reverses attach but keeps the box undisposed, so the window can be attached again.
	 */
	public void detach() {
		this.myRoom.light.onSwitch.remove(this.onRoomLightSwitch);
		if(this.myBox != null) {
			this.myNightHostBackMc.removeChild(this.myBox);
			this.myBox.detach();
		}
		this.setTouchListener(false);
	}

	public void dispose() {
		// Clearing the box reference means a later attach places no box.
		this.myRoom.light.onSwitch.remove(this.onRoomLightSwitch);
		if(this.myBox != null) {
			this.myBox.dispose();
			this.myBox = null;
		}
	}

	protected void doPlay(boolean play) {
		if(this.myBox != null) {
			this.myBox.setPlay(play);
		}
	}

	/**
	 * Light on tints the night parts and the box with myAirCt, light off tints the day part with
	 * myCt. Tapping is enabled at luminance 0.7 or lower, e.g. 0.5 enables it and 0.8 disables it.
	 */
	protected void doUpdateLight() {
		if(this.myRoom.light.on) {
			if(this.myNightFrontMc != null) {
				this.myNightFrontMc.setColorTransform(this.myAirCt);
			}

			this.myNightBackMc.setColorTransform(this.myAirCt);
			if(this.myBox != null) {
				this.myBox.setColorTransform(this.myAirCt);
			}
		} else if(this.myDayMc != null) {
			this.myDayMc.setColorTransform(this.myCt);
		}
		this.setTouchListener(this.myRoom.getHouse().getLuminance() <= 0.7F);
	}

	private static String lightSwitchSoundName = "light_switch_1";

	/**
	 * Returns silently when the stage has no sound pool; otherwise pans the switch sound by where
	 * the window sits in the landscape view.
	 */
	private void makeTapSound(boolean value) {
		LandscapeView lv = this.myRoom.getHouse().getLandscapeView();
		SoundManager pool = lv.getYostage().getSoundPool();
		if(pool == null) {
			return;
		}
		SoundManager.SoundEntry e = pool.load("yolib/" + lightSwitchSoundName);

		// Reuses one point to avoid allocating on every tap; only x is reset, and only x of the
		// result is read.
		Point2 tempPoint = this.myTempPoint;
		tempPoint.setX(0);

		Point2 p = this.myNightBackMc.localToGlobal(tempPoint);
		p = lv.dob.globalToLocal(p);
		// Maps the window's x across the view to a pan of -1..1, e.g. with width 800, x 600 gives
		// 600/800*2-1 = 0.5; x 0 gives -1, and values past the edges are clamped.
		e.pan = Math.min(1, Math.max(-1, p.getX()/lv.getWidth()*2 - 1));
		e.volume = Math.min(1, Math.max(0, 0.2f));
		e.play();
	}

	/**
	 * Kept as a field so the same instance can be removed in detach and dispose.
	 */
	private Listener<Event> onRoomLightSwitch = (e) -> reflectRoomLight();

	/**
	 * Light switch on tap.
	 */
	private TapDetector.TapHandler onContentTap = new TapDetector.TapHandler() {
		@Override
		public void handle(RsMotionEvent e) {
			boolean v = !myRoom.light.on;
			// The box gets the first chance at the tap; when it returns true, no sound plays and
			// the light stays unchanged.
			if(myBox != null && myBox.handleWindowTap(v)) return;
			makeTapSound(v);
			myRoom.light.setSelected(v);
		}
	};

	private boolean myIsTouchListened = false;
	private Point2 myTempPoint = new Point2();

	private void setTouchListener(boolean value) {
		// The flag stops repeated calls with the same value from adding the tap handler twice.
		if(this.myIsTouchListened == value) return;
		this.myIsTouchListened = value;
		if(this.myNightFrontMc != null) this.myNightFrontMc.setInteractive(value);
		this.myNightBackMc.setInteractive(value);
		if(this.myDayMc != null) this.myDayMc.setInteractive(value);
		if(value) {
			if(this.myNightFrontMc != null) {
				this.myNightFrontTapListener.addListener(this.myNightFrontMc, onContentTap);
			}
			this.myNightBackTapListener.addListener(this.myNightBackMc, onContentTap);
			if(this.myDayMc != null) {
				this.myDayTapListener.addListener(this.myDayMc, onContentTap);
			}
		} else {
			if(this.myNightFrontMc != null) this.myNightFrontTapListener.removeListener();
			this.myNightBackTapListener.removeListener();
			this.myDayTapListener.removeListener();
		}
	}

	/**
	 * One detector per part, because each addListener call binds a single display object.
	 */
	private TapDetector myDayTapListener = new TapDetector();
	private TapDetector myNightFrontTapListener = new TapDetector();
	private TapDetector myNightBackTapListener = new TapDetector();

	/**
	 * Night parts and box show while the light is on, the day part while it is off. Requires
	 * attach to have found the night back part.
	 */
	public void reflectRoomLight() {
		if(this.myNightFrontMc != null) {
			this.myNightFrontMc.setVisible(this.myRoom.light.on);
		}
		this.myNightBackMc.setVisible(this.myRoom.light.on);
		if(this.myBox != null) {
			this.myBox.setVisible(this.myRoom.light.on);
		}
		if(this.myDayMc != null) {
			this.myDayMc.setVisible(!this.myRoom.light.on);
		}
		this.doUpdateLight();
	}

	/**
	 * The old box stops playing and leaves the night host; the new one is placed only by the next
	 * attach.
	 */
	public void setBox(WindowBox value) {
		if(this.myBox != null) {
			this.myBox.setPlay(false);
			this.myNightHostBackMc.removeChild(this.myBox);
		}
		this.myBox = value;
	}
}
