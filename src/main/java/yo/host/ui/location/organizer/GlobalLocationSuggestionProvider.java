package yo.host.ui.location.organizer;

import android.database.Cursor;
import android.net.Uri;

import app.core.DebugLog;
import shared.core.DeviceProfile;

public class GlobalLocationSuggestionProvider extends LocationSuggestionProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DebugLog.log("GlobalLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DeviceProfile.isTv);
        // On TV this returns a null cursor, so no global search suggestions are offered there.
        return DeviceProfile.isTv ? null : super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
