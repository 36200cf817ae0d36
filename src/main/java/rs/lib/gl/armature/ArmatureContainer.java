/*
 * Keeps named skeletal armatures, shows one of them at a time inside a display container, and
 * drives its animation. Armatures are cached by name; requestArmature builds missing ones through
 * a factory that subclasses supply, and selectArmature swaps the visible one. The running flag
 * starts or stops the current armature's animation, while the play flag decides whether
 * advanceTime moves it forward. Time scale and animation name are remembered so that armatures
 * added or selected later pick them up.
 */
package rs.lib.gl.armature;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;

import java.util.HashMap;
import java.util.Map;

import app.events.Signal;
import app.core.DebugLog;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.CoreUtils;

public class ArmatureContainer {
	public DisplayObjectContainer display;
	public Signal onArmatureChange = new Signal();
	protected ArmatureFactory armatureFactory;
	protected HashMap<String, Armature> myArmatureMap = new HashMap<String, Armature>();

	/**
	 * NaN means no time scale was set, so addArmature leaves new armatures at their own default.
	 */
	private float myTimeScale = Float.NaN;
	private String myAnimationName = null;
	private boolean myIsPlay = false;
	private boolean myIsRunning = false;
	
	protected Armature myArmature;
	
	private boolean myIsDisposed = false;
	
	public ArmatureContainer(DisplayObjectContainer displayObjectContainer) {
		display = displayObjectContainer;
	}
	
	public void addArmature(Armature armature)
	{
		myArmatureMap.put(armature.name, armature);
		
		if (!Float.isNaN(myTimeScale))
		{
			armature.getAnimation().setTimeScale(myTimeScale);
		}
	}
	
	/**
	 * Only the current armature is advanced, and only while the play flag is set; the play flag
	 * set with no selected armature is reported with a stack trace.
	 */
	public void advanceTime(float deltaTime)
	{
		if (!myIsPlay)
		{
			return;
		}
		
		if (myArmature == null)
		{
			DebugLog.failWithStack("myArmature is null");
			return;
		}
		
		myArmature.advanceTime(deltaTime);
	}
	
	public Armature buildArmature(String explorationId) {
		return armatureFactory.buildArmature(explorationId);
	}

	public void dispose()
	{
		// Deselecting first detaches the current display; then every cached armature, the current
		// one included, is disposed.
		selectArmature(null);
		
		for(Map.Entry<String, Armature> entry : myArmatureMap.entrySet()) entry.getValue().dispose();
		
		myArmatureMap = null;
		
		myIsDisposed = true;
	}

	public Armature getCurrentArmature() {
		return myArmature;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}
	
	public boolean isPlay()
	{
		return myIsPlay;
	}
	
	/**
	 * Only drops the map entry; the armature is not disposed and stays current if it was selected.
	 */
	public void removeArmature(String explorationId) {
		myArmatureMap.remove(explorationId);
	}
	
	public Armature requestArmature(String explorationId)
	{
		Armature armature = myArmatureMap.get(explorationId);
		
		if(armature == null)
		{
			if(armatureFactory == null) {
				DebugLog.logSevere("ArmatureContainer.requestArmature(), Armature missing, no ArmatureFactory, name=" + explorationId);
				return null;
			}

			armature = buildArmature(explorationId);

			addArmature(armature);
		}
		
		return armature;
	}
	
	/**
	 * Selecting the name already shown returns it without re-adding or signalling. Otherwise the
	 * old display is detached and its animation stopped if running; a null name ends there without
	 * firing onArmatureChange.
	 */
	public Armature selectArmature(String armatureName) {
		if(myArmature != null && CoreUtils.areEqual(myArmature.name, armatureName))
			return myArmature;

		if(myArmature != null)
		{
			DisplayObject disp = myArmature.getDisplay();
			if(disp.parent != null)
				display.removeChild(disp);
			
			if(myIsRunning) {
				myArmature.getAnimation().stop();
			}
			myArmature = null;


		}

		if(armatureName == null) return null;

		Armature armature = requestArmature(armatureName);
		DisplayObjectContainer disp = armature.getDisplay();
		display.addChild(disp);
		myArmature = armature;
		if(myIsRunning)
			armature.getAnimation().gotoAndPlay(myAnimationName);

		doAfterArmatureChange();
		onArmatureChange.dispatchNull();
		return armature;
	}	
	
	public void setAnimationName(String value)
	{
		// Compared by reference; a new name takes effect at the next startAnimation or
		// selectArmature.
		if(myAnimationName == value)
			return;
		
		myAnimationName = value;
	}
	
	public void setPlay(boolean value)
	{
		if (myIsPlay == value)
		{
			return;
		}
		
		myIsPlay = value;
	}
	
	public void setTimeScale(float value) {
		if(myTimeScale == value) return;
		
		myTimeScale = value;
		
		for(Map.Entry<String, Armature> entry : myArmatureMap.entrySet())
			entry.getValue().getAnimation().setTimeScale(value);
		
	}
	
	public void startAnimation() {
		if(myIsRunning) return;
		
		// The running flag is set even when nothing can play yet, so a later selectArmature starts
		// the remembered animation.
		myIsRunning = true;
		
		if(myArmature != null && myAnimationName != null)
		{
			if(!myArmature.getAnimation().isPlaying())
				myArmature.getAnimation().gotoAndPlay(myAnimationName);
			
			myArmature.getAnimation().getState().play();
			
		}
		else
		{
			DebugLog.logSevere("no armature selected or track name is not set, skipped");
		}

	}
	
	public void stopAnimation() {
		if(!myIsRunning) return;
		
		myIsRunning = false;
		
		if(myArmature != null && myArmature.getAnimation().isPlaying())
			myArmature.getAnimation().stop();
	}

	protected void doAfterArmatureChange() {

	}


}
