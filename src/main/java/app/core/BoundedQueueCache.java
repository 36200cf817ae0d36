/*
 * Caps an insertion-ordered map: each put evicts the oldest entries while size is at least
 * maxSize, so a full map of 3 drops one first.
 */
package app.core;

import rs.lib.mp.collection.InsertionOrderMap;

public class BoundedQueueCache extends InsertionOrderMap {

	private int maxSize = 1;
	
	public BoundedQueueCache(int n) {
		if(n > 0) {
			setMaxSize(n);
		}
	}

	@Override
	public void put(Object key, Object value) {
		// Bounds eviction to 100 rounds in case removeOldest stops shrinking the map.
		int i = 100;
		while(size() >= maxSize) {
			if(i-- <= 0) {
				DebugLog.logSevere("infinite loop in QueueCache");
				break;
			}
			removeOldest();
		}
		super.put(key, value);
	}
	
	public void setMaxSize(int n) {
		if(n < 1) {
			DebugLog.logSevere("Unexpected n value, n=" + n);
			return;
		}
		this.maxSize = n;
	}

}
