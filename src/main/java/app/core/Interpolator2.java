/*
 * Interpolates between keyframes: setInput copies times into myXVector and values into myYVector,
 * and get finds the bracketing pair and hands the fraction to doInterpolate, which subclasses
 * override because the base version throws NullPointerException.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;

import rs.lib.util.CoreUtils;

public class Interpolator2 {
	
	protected ArrayList<Float> myXVector;
	protected ArrayList<Object> myYVector;
	protected int myIndex;
	
	public static void sort(ArrayList<Float> vector) {
		Collections.sort(vector, (o1, o2) -> CoreUtils.compareFloats(o1, o2));
	}
	
	public Interpolator2(KeyFrame[] keyFrames) {
		if(keyFrames != null) {
			setInput(keyFrames);
		}
	}
	
	/**
	 * Times must be ascending; the search walks from the last bracket index, and x outside the
	 * range returns the first or last value. Times 0, 1, 2 with values 0, 10, 20 give get(1.5) =
	 * 15 in IntInterpolator.
	 */
	public final Object get(float x) {
		int i = myIndex;
		float min = myXVector.get(i);
	  	while(x < min) {
			if(i == 0) {
				return myYVector.get(i);
			}
			i--;
			myIndex = i;
			min = myXVector.get(i);
		}
		int n = myXVector.size();
		float max = min;
		while(x >= max) {
			i++;
			if(i == n) {
				return myYVector.get(n-1);
			}
			max = myXVector.get(i);
			myIndex = i-1;
		}
		min = myXVector.get(i-1);
		myIndex = i-1;
		return doInterpolate((x - min)/(max - min), myYVector.get(i-1), myYVector.get(i));
	}

	protected Object doInterpolate(float t, Object y0, Object y1) {
		throw null;
	}
	
	public final ArrayList<Float> getXVector() {
		return myXVector;
	}
	
	public final ArrayList<Object> getYVector() {
		return myYVector;
	}
	
	public final void setInput(KeyFrame[] keyFrames) {
		myXVector = new ArrayList<Float>();
		myYVector = new ArrayList<Object>();
		for(int i = 0; i < keyFrames.length; i++) {
			KeyFrame k = keyFrames[i];
			myXVector.add(k.time);
			myYVector.add(k.value);
		}
		myIndex = myXVector.size()/2;
	}
	
}
