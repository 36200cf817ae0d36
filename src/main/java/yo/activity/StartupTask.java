/*
 * Completes at once when started; the constructor ignores its context argument.
 */
package yo.activity;

import android.content.Context;

import rs.lib.mp.task.Task2;

public class StartupTask extends Task2 {
	public StartupTask(Context applicationContext) {
	}

	@Override
	protected void doStart() {
		done();
	}
}
