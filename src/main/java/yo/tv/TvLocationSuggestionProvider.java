/*
 * Location suggestion provider that logs every query and returns null instead of delegating unless
 * DisplayInfo.isDesktop is true, a flag set by TvActivity's constructor and TvFragment.onCreate.
 */
package yo.tv;

import android.database.Cursor;
import android.net.Uri;

import app.core.DebugLog;
import app.core.DisplayInfo;

import yo.host.ui.location.organizer.LocationSuggestionProvider;

public class TvLocationSuggestionProvider extends LocationSuggestionProvider
{

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder)
	{
		DebugLog.logInfo("TvLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DisplayInfo.isDesktop);
		if (!DisplayInfo.isDesktop) return null;
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}

}
