/*
 * Cuts animation clips for one walking animal out of a shared TextureAtlas and counts how many
 * clip sets are out.
 */
package rs.lib.gl.display;

import java.util.ArrayList;

import app.render.AnimatedTexture;
import app.render.TextureRegion;

import rs.lib.gl.sprite.TextureAtlas;

/**
 * The animations of one kind of walking animal, cut from its atlas: every track is a run of atlas
 * regions named "track/frame". Each animal gets its own clips (getClipSets) and gives them back
 * with release().
 */
public class HorseSource {
	public interface Callback {
		void onReady(HorseSource source);
	}

	public interface ReadyListener extends Callback {
	}

	private TextureAtlas myAtlas;
	private final String[] myTrackNames;
	private int myClipSetCount = 0;

	public HorseSource(TextureAtlas atlas, String[] trackNames) {
		myAtlas = atlas;
		myTrackNames = trackNames;
	}

	/**
	 * New clips, one for every track found in the atlas, each named after its track; null once
	 * disposed.
	 */
	public AnimatedTexture[] getClipSets() {
		// Once disposed there is no atlas to cut from, and the count is left as it is.
		if (myAtlas == null) return null;
		ArrayList<AnimatedTexture> clips = new ArrayList<AnimatedTexture>();
		for (String name : myTrackNames) {
			// Every region under the prefix "name/" becomes a frame, so a track "walk" takes the
			// "walk/..." regions; a track with none is skipped rather than given an empty clip.
			TextureRegion[] frames = myAtlas.getRegions(name + "/");
			if (frames == null || frames.length == 0) continue;
			AnimatedTexture clip = new AnimatedTexture(frames);
			clip.name = name;
			clips.add(clip);
		}
		// Counted even when no track matched and the array is empty, so every call needs its own
		// release.
		myClipSetCount++;
		return clips.toArray(new AnimatedTexture[0]);
	}

	public void release() {
		// The count never drops below 0, so a surplus release is ignored.
		if (myClipSetCount > 0) myClipSetCount--;
	}

	/**
	 * The number of clip sets handed out and not yet released.
	 */
	public int getClipSetCount() {
		return myClipSetCount;
	}

	public TextureAtlas getAtlas() {
		return myAtlas;
	}

	/**
	 * The atlas belongs to the loader, so it is only let go here.
	 */
	public void dispose() {
		myAtlas = null;
	}
}
