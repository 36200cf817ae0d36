package yo.alarm.lib.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import yo.alarm.lib.provider.AlarmsContract;

/**
 * One scheduled ringing of an alarm, as the alarm clock's content provider stores it.
 */
public final class AlarmInstance {
    public static final Uri CONTENT_URI = Uri.parse("content://" + AlarmsContract.AUTHORITY + "/instances");

    private static final String[] COLUMNS = {"_id"};

    public long id;

    private AlarmInstance(Cursor c) {
        id = c.getLong(0);
    }

    /**
     * Returns null when no instance has this id, or when the provider is not there.
     */
    public static AlarmInstance getInstance(ContentResolver resolver, long instanceId) {
        if (instanceId < 0) {
            return null;
        }
        Cursor cursor = resolver.query(ContentUris.withAppendedId(CONTENT_URI, instanceId), COLUMNS, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? new AlarmInstance(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public static List<AlarmInstance> query(ContentResolver resolver, String selection, String[] selectionArgs, String sortOrder) {
        List<AlarmInstance> result = new ArrayList<>();
        Cursor cursor = resolver.query(CONTENT_URI, COLUMNS, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                result.add(new AlarmInstance(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    public String toString() {
        return "AlarmInstance{id=" + id + "}";
    }
}
