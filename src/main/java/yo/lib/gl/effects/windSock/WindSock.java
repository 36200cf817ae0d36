/*
 * Animates a sock display object from a fluctuating wind value. A DynamicWindSpeedGenerator,
 * configured from the set wind speed, fires change events that tilt the sock. A looping
 * MovieClipPlayer plays the sock's frames at a rate derived from the absolute set speed. The
 * constructor swaps the given clip in for any child named "sock_mc", stops the clip's own playback
 * and hands it to the player. setWindSpeed reconfigures the generator before reapplying rotation
 * and frame rate, and setPlay toggles the generator and the player's ticker together.
 */
package yo.lib.gl.effects.windSock;

import app.core.DebugLog;
import app.render.AnimatedTexture;

import rs.lib.gl.display.MovieClipPlayer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.MathUtils;

import yo.lib.gl.stage.util.DynamicWindSpeedGenerator;

public class WindSock {

	/**
	 * Held in a field so dispose can remove the same listener instance it added.
	 */
	private Listener<Event> onWindGeneratorChange = (event)-> {
			reflectWind();
		};
	private AnimatedTexture mySockMc;
	private DynamicWindSpeedGenerator myWindGenerator;
	private float myWindSpeed = 0;
	private MovieClipPlayer myPlayer;

	public WindSock(DisplayObjectContainer parent, AnimatedTexture sockMc)
    {
        mySockMc = sockMc;

		myWindGenerator = new DynamicWindSpeedGenerator();
		myWindGenerator.setFps(25);
        myWindGenerator.onChange.add(onWindGeneratorChange);
		
		// Puts the new clip at the old child's index, so its depth among the siblings is kept.
		DisplayObject oldSockMc = parent.getChildByName("sock_mc");
		if (oldSockMc != null) {
			int i = parent.getChildren().indexOf(oldSockMc);
			parent.removeChild(oldSockMc);
			parent.addChildAt(sockMc, i);
			sockMc.name = "sock_mc";
		}
		// The clip is stopped here because the MovieClipPlayer created next drives its frames
		// instead.
		if (mySockMc != null) mySockMc.stop();

		myPlayer = new MovieClipPlayer(sockMc);
		myPlayer.setLoop(true);
		// The frame rate is divided by the UI scale here and again in reflectWind.
		myPlayer.setFrameRate((int)(20 / DebugLog.uiScale));
		// The generator is configured first, so reflectWind reads a value based on the current
		// speed.
		updateWindGenerator();
		reflectWind();
		validateSockPlay();
    }

	private void reflectWind()
	{
		float windSpeedFactor = myWindGenerator.getValue();
		// The tilt grows with the square of the generator value and is capped at 90 degrees,
		// keeping the original sign; e.g. a value of 5 gives 42.5 degrees, so the rotation is 47.5
		// degrees (about 0.83 rad), and a value of 0 leaves the sock at 90 degrees.
		float degree = windSpeedFactor * windSpeedFactor * 1.7f;
		degree = Math.min(90, degree);
		if (windSpeedFactor < 0) degree = -degree;
		double radians = (90 - degree) * Math.PI / 180;
		mySockMc.setRotation((float)radians);

		// The frame rate uses the set speed, not the fluctuating generator value.
		float windSpeed = Math.abs(myWindSpeed);
		int frameRate = (int)MathUtils.map(windSpeed, 2, 12, 0, 100);
		// A mapped rate of 0 keeps the previous frame rate rather than setting zero.
		if (frameRate != 0) myPlayer.setFrameRate((int)(frameRate / DebugLog.uiScale));
		validateSockPlay();
	}

	private void updateWindGenerator()
	{
		DynamicWindSpeedGenerator g = myWindGenerator;

		float windSpeed = Math.abs(myWindSpeed);
        
		g.setBaseValue(myWindSpeed);
		// The spread and interpolation grow with speed; e.g. speed 10 gives radius 2 and d = 1.5,
		// so the functor gets 0.375 and 1.5.
		g.setRadius(windSpeed / 5);
		float d = (windSpeed + 5) / 10;
		d = Math.abs(d);
		g.setInterpolationFunctor(new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(d / 4, d));
	}
	
	private void validateSockPlay()
	{
		boolean play = myWindGenerator.isPlay();
		// The player ticks only while the generator is playing.
		myPlayer.setTickerEnabled(play);
	}
	
	public void dispose()
	{
		myWindGenerator.onChange.remove(onWindGeneratorChange);
		myWindGenerator.dispose();
		myPlayer.dispose();
	}

	public void setPlay(boolean value)
	{
		myWindGenerator.setPlay(value);
		validateSockPlay();
	}

	public void setWindSpeed(float windSpeed)
	{
		// A NaN speed is logged and ignored, so the generator never receives it.
		if (Float.isNaN(windSpeed)) {
			DebugLog.severe("Smoke.setWindSpeed(), windSpeed is Float.NaN");
			return;
		}

		// An unchanged speed skips reconfiguring the generator.
		if (myWindSpeed == windSpeed) return;
		myWindSpeed = windSpeed;
		updateWindGenerator();
		reflectWind();
	}
}
