package yo.alarm.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import yo.alarm.lib.provider.AlarmsContract;

/**
 * Alarm instances are read from the alarm clock's provider; without the provider there are none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AlarmInstanceTest {
    /**
     * Holds the instances 3 and 7.
     */
    public static class TwoInstancesProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            for (long id : new long[]{3, 7}) {
                boolean one = uri.getPathSegments().size() > 1;
                if (!one || ContentUris.parseId(uri) == id) {
                    cursor.addRow(new Object[]{id});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void withoutTheAlarmClockThereAreNoInstances() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertTrue(AlarmInstance.query(resolver, null, null, null).isEmpty());
        assertNull(AlarmInstance.getInstance(resolver, 3));
    }

    @Test
    public void instancesAreReadFromTheProvider() {
        Robolectric.setupContentProvider(TwoInstancesProvider.class, AlarmsContract.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        List<AlarmInstance> all = AlarmInstance.query(resolver, null, null, null);
        assertEquals(2, all.size());
        assertEquals(7, AlarmInstance.getInstance(resolver, 7).id);
        assertNull(AlarmInstance.getInstance(resolver, 5));
        assertNull(AlarmInstance.getInstance(resolver, -1));
    }
}
