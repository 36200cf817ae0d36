/*
 * Static entry point that takes a Context; its body performs no work.
 */
package yo.host.ui;

import android.content.Context;

public class ContextHelper {
	public static void initialize(Context context) {
	    // do nothing
	}
}
