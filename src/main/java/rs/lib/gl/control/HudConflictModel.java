package rs.lib.gl.control;

import app.events.Signal;

public class HudConflictModel {
	public Signal changed = new Signal();
	private int index = -1;
	
	/**
	 * Setting the same index does nothing. The index starts at -1.
	 */
	public void setIndex(int v){
		if (this.index == v) return;
		this.index = v;
		this.changed.dispatch(null);
	}
	
	public int getIndex(){
		return this.index;
	}

	/**
	 * The screen y where the HUD starts: the index under the name its readers use, -1 for none.
	 */
	public Signal onChange = changed;

	public int getTop(){
		return this.index;
	}

	public int getLimitY(){
		return this.index;
	}

	public void setConflictY(int v){
		setIndex(v);
	}
}
