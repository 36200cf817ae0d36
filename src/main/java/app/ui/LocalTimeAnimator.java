/*
 * Moves the main moment's local time with a 350 ms fast-out-slow-in tween on its "localTimeMs"
 * property, or by setting it directly when the jump is small. snapPending marks that the end of
 * the current movement should leave the moment live. When the tween ends, tickListener makes the
 * moment go live if a snap is pending or the time has fallen behind now, then dispatches
 * finishSignal. Any direct time set that lands earlier than now also makes the moment go live, so
 * these paths never leave the moment in the past.
 */
package app.ui;

import app.events.Signal;
import app.util.DeviceUtils;

import app.main.AppController;
import p.b.location.LocationModelHolder;

import rs.lib.animator.AnimationEvent;
import rs.lib.animator.AnimationListener;
import rs.lib.animator.Animator2;
import rs.lib.mp.time.DateUtil;
import rs.lib.time.Moment;

import yo.lib.model.location.moment.MomentModel;

/**
 * Special animator for moment local time  
 */
public class LocalTimeAnimator {
	private AppController controller;

	private Animator2 localTimeTween;
	/**
	 * When snapPending == true, the moment snaps to live time once the animation listener fires.
	 */
	private boolean snapPending = false;

	/**
	 * Set only by stop(); after that, end events from the tween are ignored.
	 */
	private boolean cancelled;

	/**
	 * Dispatched from the animation listener and before seeking to live time.
	 */
	public Signal finishSignal = new Signal();

	public LocalTimeAnimator(AppController controller) {
		this.controller = controller;
		LocationModelHolder model = controller.getModel();
		Moment moment = model.getMomentModel().moment;
		this.localTimeTween = Animator2.create(moment, "localTimeMs");
		Animator2 animator = this.localTimeTween;
		animator.setInterpolator(DeviceUtils.getFastOutSlowInInterpolator(controller.getContext()));
		animator.addListener(this.tickListener);
	}

	private AnimationListener tickListener = new AnimationListener(){
		
		@Override
		public void onAnimationEnd(AnimationEvent event) {
			if (cancelled) {
				return;
			}
			LocationModelHolder model = controller.getModel();
			MomentModel momentModel = model.getMomentModel();
			Moment moment = momentModel.moment;
			long liveTimeMs = DateUtil.nowAtGmtOffset(moment.getTimeZone());
			// Going live here also covers a tween that ends at a target already passed by the real
			// clock during the 350 ms.
			if (snapPending || moment.getLocalTimeMs() < liveTimeMs) {
				moment.goLive();
			}
			snapPending = false;
			finishSignal.dispatch(null);
		}
	};

	public void animateToLive() {
		LocationModelHolder appModel = controller.getModel();
		MomentModel momentModel = appModel.getMomentModel();
		Moment moment = momentModel.moment;

		if (moment.isLive()) {
			return;
		}
		// snapPending is set before animateTo() so that a short jump goes live at once and a long
		// one goes live when the tween ends.
		finishSignal.dispatch(null);
		snapPending = true;
		animateTo(DateUtil.nowAtGmtOffset(moment.getTimeZone()));
	}

	public boolean isSnapPending() {
		return snapPending;
	}

	/**
	 * This is permanent for this instance, because the listener is removed and the cancelled flag
	 * is never reset.
	 */
	public void stop() {
		this.cancelled = true;
		this.localTimeTween.cancel();
		this.localTimeTween.removeListener(this.tickListener);
	}

	public void setMoment(Moment moment) {
		if (moment.isLive()) {
			this.controller.getModel().getMomentModel().moment.goLive();
		} else {
			this.setLocalTime(moment.getLocalTimeMs());
		}
	}

	/**
	 * A running tween is cancelled first, so the new movement starts from the moment's current
	 * time.
	 */
	public void animateTo(long time) {
		if (this.localTimeTween.isRunning()) {
			this.localTimeTween.cancel();
		}

		LocationModelHolder model = this.controller.getModel();
		MomentModel momentModel = model.getMomentModel();
		Moment moment = momentModel.moment;

		long dt = time - moment.getLocalTimeMs();
		// Integer division truncates toward zero. For example, a 59-minute gap gives 0 hours and
		// is set directly, while 61 minutes gives 1 hour and animates.
		long hours = dt / 3600000;

		if (Math.abs(hours) < 1) {
			if (!this.snapPending) {
				this.setLocalTime(time);
			}
			else {
				moment.goLive();
				this.snapPending = false;
			}
		}
		else {
			long directionSign = 0;
			long maxDeltaHours = 12;
			// Very long jumps first snap to 12 hours short of the target and animate only that
			// part. For example, dt = +30 h sets the time to time - 43,200,000 ms and tweens the
			// rest.
			if (Math.abs(hours) > maxDeltaHours) {
				if (hours < 0) directionSign = -1; else directionSign = 1;
				this.setLocalTime(time - directionSign * maxDeltaHours * 3600000);
			}

			this.localTimeTween.setLongValues(new long[] {time});
			this.localTimeTween.setDuration(350);
			this.localTimeTween.play();
		}
	}

	/**
	 * Any running tween is cancelled so it cannot overwrite the new value.
	 */
	public void setLocalTime(long localTime) {
		this.localTimeTween.cancel();
		LocationModelHolder model = this.controller.getModel();
		MomentModel momentModel = model.getMomentModel();
		Moment moment = momentModel.moment;
		if (localTime < DateUtil.nowAtGmtOffset(moment.getTimeZone())) {
			moment.goLive();
		} else {
			moment.setLocalTimeMs(localTime);
		}
	}

	/**
	 * Stops a running time animation where it is, for example when the user touches the stage;
	 * later animations still work.
	 */
	public void release() {
		if (this.localTimeTween.isRunning()) {
			this.localTimeTween.cancel();
		}
		this.snapPending = false;
	}

	/**
	 * The screen's way back to live time (the LIVE button): the moment animates to now and goes live.
	 */
	public void wakeUp() {
		animateToLive();
	}

	public boolean isSleeping() {
		return isSnapPending();
	}

	public rs.lib.gl.control.Button2 getButton() {
		return controller.getStageHolder().sceneView.getLiveButtonController().getButton();
	}
}
