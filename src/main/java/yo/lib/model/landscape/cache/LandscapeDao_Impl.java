/*
 * Stores and reads landscape records through Room on the landscape table. Each write runs in its
 * own transaction using one of two statement adapters built in the constructor: insert binds all
 * thirteen columns, delete binds only landscape_id. getAll rebuilds each entity from the cursor,
 * turning integer flags back into booleans and JSON text back into objects via
 * LandscapeInfoEntityConverter, so bind and read must agree on columns and converters.
 */
package yo.lib.model.landscape.cache;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"all", "unchecked"})
public final class LandscapeDao_Impl implements LandscapeDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LandscapeInfoEntity> __insertionAdapterOfLandscapeInfoEntity;

  private final EntityDeletionOrUpdateAdapter<LandscapeInfoEntity> __deletionAdapterOfLandscapeInfoEntity;

  public LandscapeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Placeholders are bound by position, so the column list and bind indexes 1 to 13 must stay in
    // the same order.
    this.__insertionAdapterOfLandscapeInfoEntity = new EntityInsertionAdapter<LandscapeInfoEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE: a row that breaks a unique or primary key constraint replaces the existing
        // row instead of failing the insert.
        return "INSERT OR REPLACE INTO `landscape` (`landscape_id`,`is_new`,`is_notified`,`like_status`,`is_reload_pending`,`timestamp`,`portrait_info`,`landscape_info`,`files_expiration_gmt`,`trial_days_counter`,`is_trial_day_notification_pending`,`trial_timestamp`,`server_json`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LandscapeInfoEntity value) {
        if (value.landscapeId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.landscapeId);
        }
        final int _tmp;
        // Booleans go in as 1 or 0; getAll reads any nonzero value back as true.
        _tmp = value.isNew ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isNotified ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        stmt.bindLong(4, value.likeStatus);
        final int _tmp_2;
        _tmp_2 = value.isReloadPending ? 1 : 0;
        stmt.bindLong(5, _tmp_2);
        stmt.bindLong(6, value.timestamp);
        // A null converter result, as when the info has no transform, is stored as SQL NULL;
        // getAll turns that back into a new OrientationInfo.
        final String _tmp_3 = LandscapeInfoEntityConverter.stringFromOrientationInfo(value.portraitOrientationInfo);
        if (_tmp_3 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_3);
        }
        final String _tmp_4 = LandscapeInfoEntityConverter.stringFromOrientationInfo(value.landscapeOrientationInfo);
        if (_tmp_4 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_4);
        }
        stmt.bindLong(9, value.filesExpirationGmt);
        stmt.bindLong(10, value.trialDaysCounter);
        final int _tmp_5;
        _tmp_5 = value.isTrialDayNotificationPending ? 1 : 0;
        stmt.bindLong(11, _tmp_5);
        stmt.bindLong(12, value.trialTimestamp);
        final String _tmp_6 = LandscapeInfoEntityConverter.stringFromServerInfo(value.serverInfo);
        if (_tmp_6 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_6);
        }
      }
    };
    // Matches rows by landscape_id only; other fields of the passed entity play no part.
    this.__deletionAdapterOfLandscapeInfoEntity = new EntityDeletionOrUpdateAdapter<LandscapeInfoEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `landscape` WHERE `landscape_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LandscapeInfoEntity value) {
        if (value.landscapeId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.landscapeId);
        }
      }
    };
  }

  @Override
  public void insertAll(final LandscapeInfoEntity... landscapeInfo) {
    __db.assertNotSuspendingTransaction();
    // One transaction covers the whole array: if any insert throws, none of the rows are kept.
    __db.beginTransaction();
    try {
      // Entities are bound and inserted one by one; an empty array writes nothing and still
      // commits.
      __insertionAdapterOfLandscapeInfoEntity.insert(landscapeInfo);
      __db.setTransactionSuccessful();
    } finally {
      // Commits only if setTransactionSuccessful was reached, otherwise rolls back; the finally
      // block ensures it always runs.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final LandscapeInfoEntity landscapeInfo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A missing row deletes nothing and raises no error; the affected count is ignored.
      __deletionAdapterOfLandscapeInfoEntity.handle(landscapeInfo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<LandscapeInfoEntity> getAll() {
    final String _sql = "SELECT * FROM landscape";
    // Zero bind arguments; the statement comes from Room's pool and must be released, which the
    // finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up once by name before the loop; a missing column throws rather than
      // reading the wrong data.
      final int _cursorIndexOfLandscapeId = CursorUtil.getColumnIndexOrThrow(_cursor, "landscape_id");
      final int _cursorIndexOfIsNew = CursorUtil.getColumnIndexOrThrow(_cursor, "is_new");
      final int _cursorIndexOfIsNotified = CursorUtil.getColumnIndexOrThrow(_cursor, "is_notified");
      final int _cursorIndexOfLikeStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "like_status");
      final int _cursorIndexOfIsReloadPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_reload_pending");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfPortraitOrientationInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "portrait_info");
      final int _cursorIndexOfLandscapeOrientationInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "landscape_info");
      final int _cursorIndexOfFilesExpirationGmt = CursorUtil.getColumnIndexOrThrow(_cursor, "files_expiration_gmt");
      final int _cursorIndexOfTrialDaysCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "trial_days_counter");
      final int _cursorIndexOfIsTrialDayNotificationPending = CursorUtil.getColumnIndexOrThrow(_cursor, "is_trial_day_notification_pending");
      final int _cursorIndexOfTrialTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "trial_timestamp");
      final int _cursorIndexOfServerInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "server_json");
      // Presized to the row count; an empty table gives an empty list, never null.
      final List<LandscapeInfoEntity> _result = new ArrayList<LandscapeInfoEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LandscapeInfoEntity _item;
        _item = new LandscapeInfoEntity();
        _item.landscapeId = _cursor.getString(_cursorIndexOfLandscapeId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsNew);
        _item.isNew = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsNotified);
        _item.isNotified = _tmp_1 != 0;
        _item.likeStatus = _cursor.getInt(_cursorIndexOfLikeStatus);
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsReloadPending);
        _item.isReloadPending = _tmp_2 != 0;
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        // A NULL or empty column yields a new OrientationInfo, so these fields are never null
        // after getAll.
        _item.portraitOrientationInfo = LandscapeInfoEntityConverter.orientationInfoFromString(_cursor.getString(_cursorIndexOfPortraitOrientationInfo));
        _item.landscapeOrientationInfo = LandscapeInfoEntityConverter.orientationInfoFromString(_cursor.getString(_cursorIndexOfLandscapeOrientationInfo));
        _item.filesExpirationGmt = _cursor.getLong(_cursorIndexOfFilesExpirationGmt);
        _item.trialDaysCounter = _cursor.getInt(_cursorIndexOfTrialDaysCounter);
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsTrialDayNotificationPending);
        _item.isTrialDayNotificationPending = _tmp_3 != 0;
        _item.trialTimestamp = _cursor.getLong(_cursorIndexOfTrialTimestamp);
        // Stays null when server_json is NULL or empty, or when parsing throws.
        _item.serverInfo = LandscapeInfoEntityConverter.serverInfoFromString(_cursor.getString(_cursorIndexOfServerInfo));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and pooled statement are freed even when a lookup or conversion throws.
      _cursor.close();
      _statement.release();
    }
  }
}
