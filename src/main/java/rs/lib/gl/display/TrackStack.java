/*
 * Holds named movie-clip players and shows at most one of them, the selected track, as a child.
 * Selecting a name disables the previous track's ticker, detaches its clip and attaches the new
 * one. A selected name may refer to a track not yet added, and addTrack attaches it when it
 * arrives. removeAll, also run before children are disposed, disposes every track and releases the
 * map.
 */
package rs.lib.gl.display;

import java.util.HashMap;

import app.core.DebugLog;
import app.render.AnimatedTexture;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.CoreUtils;

public class TrackStack extends DisplayObjectContainer {
	private String selectedName;
	private boolean locked;
	private HashMap<String, MovieClipPlayer> tracksByName;

	public TrackStack(AnimatedTexture[] definitions) {
		locked = false;

		tracksByName = new HashMap<String, MovieClipPlayer>();
		if(definitions != null)
			addTracks(definitions);
	}

	
	public void addTracks(AnimatedTexture[] definitions) {
		for(int i = 0; i < definitions.length; i++) {
			AnimatedTexture definition = definitions[i];
			MovieClipPlayer track = new MovieClipPlayer(definition);
			addTrack(track);
		}
	}
	
	/**
	 * Selection goes by name only, so the stored track with that name is the one shown.
	 */
	public void selectTrack(MovieClipPlayer track) {
		String name = track.getName();
		selectTrackByName(name);
	}
	
	@Override
	protected void doBeforeChildrenDispose() {
		removeAll();
	}
	
	public void removeAll() {
		if(tracksByName == null) {
			DebugLog.logSevere("TrackStack.removeAll(), myNameToTrack==null");
			return;
		}
		
		MovieClipPlayer t = getCurrentTrack();
		if(t != null) {
			removeChild(t.getMovieClip());
		}
		
		for(String name : tracksByName.keySet()) {
			MovieClipPlayer track = tracksByName.get(name);
			if(track != null) {
				// Disposal must happen on the clip's own thread; any other thread raises
				// IllegalThreadStateException.
				if(track.getMovieClip().getThreadController().isCurrentThread() == false)
					throw new IllegalThreadStateException("not an mc thread");
				track.dispose();
			}
		}
		
		tracksByName.clear();
		// With the map released, a second removeAll only logs.
		tracksByName = null;
	}
	
	public MovieClipPlayer selectTrackByName(String name) {
		// While locked, the selection stays unchanged and null is returned.
		if(locked) return null;

		if(CoreUtils.areEqual(selectedName, name)) {
			String n = selectedName;
			return tracksByName.get(n);
		}

		String current = selectedName;
		if(current != null) {
			MovieClipPlayer track = tracksByName.get(current);
			// An unknown current name leaves the selection as it was.
			if(track == null) {
				DebugLog.logSevere("TrackStack.selectTrackByName(), not found, name=" + selectedName);
				return null;
			}
			
			track.setTickerEnabled(false);
			removeChild(track.getMovieClip());
		}

		// The name is kept even if no track has it yet, so addTrack can attach that track later.
		selectedName = name;
		if(name == null) return null;


		MovieClipPlayer selection = tracksByName.get(name);
		if(selection == null)
			return null;

		addChild(selection.getMovieClip());
		return selection;
	}

	public void addTrack(MovieClipPlayer track) {
		if(track == null) {
			DebugLog.logSevere("TrackStack.add(), track missing");
			return;
		}
		
		String name = track.getName();
		if(name == null) {
			DebugLog.logSevere("TrackStack.add(), name missing, track.mc=" + track.getMovieClip());
			return;
		}

		// Duplicates are logged and ignored; the first track with a name keeps it.
		if(tracksByName.get(name) != null) {
			DebugLog.logSevere("TrackStack.add(), track is already added, name=" + name);
			return;
		}

		tracksByName.put(name, track);
		// Value comparison: the clip is attached when the name equals the selected name.
		if(CoreUtils.areEqual(selectedName, name))
			addChild(track.getMovieClip());
	}

	public MovieClipPlayer getCurrentTrack() {
		String name = selectedName;
		if(name == null)
			return null;
		
		return tracksByName.get(name);
	}
	
	public MovieClipPlayer getTrack(String name) {
		return tracksByName.get(name);
	}
}
