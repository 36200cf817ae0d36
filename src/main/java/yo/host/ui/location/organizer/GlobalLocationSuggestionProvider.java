/*
 * Serves location search suggestions like its parent provider, except on television displays,
 * where query returns null and nothing is offered. Each query logs the TV flag.
 */
package yo.host.ui.location.organizer;

import android.database.Cursor;
import android.net.Uri;

import app.core.DebugLog;
import app.core.DisplayInfo;

public class GlobalLocationSuggestionProvider extends LocationSuggestionProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DebugLog.log("GlobalLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DisplayInfo.isTelevision);
        return DisplayInfo.isTelevision ? null : super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
