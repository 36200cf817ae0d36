/*
 * Mutable holder of a request code, a Uri and a Bundle of extras.
 */
package yo.host.ui.landscape.actionmode2;

import android.net.Uri;
import android.os.Bundle;

public final class LandscapeArgs {
    public Bundle extras;
    public int requestCode;
    public Uri uri;
}
