/*
 * Shares one array of animated-texture handles among users. acquire() increments a counter and
 * returns the held array on the first acquisition, otherwise copies made by HandleArrays.
 * release() decrements without going below zero. dispose() disposes each handle not yet disposed
 * and drops the array, after which acquire() throws.
 */
package rs.lib.gl.display;

import app.core.DebugLog;
import app.render.AnimatedTexture;

public class RefCountedHandles {
    private int count = 0;
    private AnimatedTexture[] handles;

    public interface ReadyListener {
		void onReady(RefCountedHandles handles);
	}

    public RefCountedHandles(AnimatedTexture[] original){
        handles = original;
        if (handles == null) {
            throw new RuntimeException("myOriginal is null");
        }
    }

    public void dispose() {
		count = 0;
        if (handles == null) return;
        for (int i = 0; i < handles.length; i++) {
			AnimatedTexture handle = handles[i];
			if (!handle.isDisposed()) {
				handle.dispose();
			}
		}
        handles = null;
	}

    public void release(){
        // Once the count is back to zero, the next acquire() hands out the held array again.
        if(count == 0){
            DebugLog.logSevere("MovieClipVectorSource.release(), myCounter = 0");
            return;
        }
        count--;
    }

    public AnimatedTexture[] acquire(){
        count++;

        if(handles == null) {
            throw new RuntimeException("myOriginal is null");
        }

        // the first acquirer gets the original handles, every later one gets copies
        if(count == 1) return handles;

        return HandleArrays.copyHandles(handles);
    }
}
