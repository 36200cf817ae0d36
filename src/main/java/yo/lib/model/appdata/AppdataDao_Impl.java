/*
 * Reads and writes the appdata_files table through Room. insert writes a row keyed by file path
 * and replaces any row already there, delete removes the row with a matching path, and
 * getAllFileEntities reads every row into entity objects. Both writes reuse statement adapters
 * built once in the constructor, and each write runs in its own transaction. Every method first
 * asserts that it is not called from inside a suspending transaction.
 */
package yo.lib.model.appdata;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppdataDao_Impl implements AppdataDao {
  private final RoomDatabase __db;

  // Binds filePath and expirationGmt to the two placeholders of the insert statement below.
  private final EntityInsertionAdapter<AppdataFileEntity> __insertionAdapterOfAppdataFileEntity;

  // Binds only filePath, because rows are matched by path alone when deleting.
  private final EntityDeletionOrUpdateAdapter<AppdataFileEntity> __deletionAdapterOfAppdataFileEntity;

  public AppdataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppdataFileEntity = new EntityInsertionAdapter<AppdataFileEntity>(__db) {
      @Override
      public String createQuery() {
        // file_path is the primary key, so OR REPLACE overwrites the row for a path already
        // present; marking the same file twice keeps only the later expiration.
        return "INSERT OR REPLACE INTO `appdata_files` (`file_path`,`expiration_gmt`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppdataFileEntity value) {
        // Nulls are bound as SQL NULL, but the table declares both columns NOT NULL, so SQLite
        // rejects a row with a null field.
        if (value.filePath == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.filePath);
        }
        if (value.expirationGmt == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.expirationGmt);
        }
      }
    };
    this.__deletionAdapterOfAppdataFileEntity = new EntityDeletionOrUpdateAdapter<AppdataFileEntity>(__db) {
      @Override
      public String createQuery() {
        // The expiration value is ignored; a path with no row deletes nothing and raises no error.
        return "DELETE FROM `appdata_files` WHERE `file_path` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppdataFileEntity value) {
        if (value.filePath == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.filePath);
        }
      }
    };
  }

  @Override
  public void insert(AppdataFileEntity appdataFileEntity) {
    __db.assertNotSuspendingTransaction();
    // endTransaction in the finally block commits only if setTransactionSuccessful was reached, so
    // an exception from the adapter rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppdataFileEntity.insert(appdataFileEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(AppdataFileEntity appdataFileEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAppdataFileEntity.handle(appdataFileEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AppdataFileEntity> getAllFileEntities() {
    final String _sql = "SELECT * from appdata_files";
    // The query takes no arguments, hence zero bind slots; the pooled statement is released in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query directly on the database with no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop; a missing column throws
      // instead of returning -1.
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfExpirationGmt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_gmt");
      // An empty table yields an empty list, never null.
      final List<AppdataFileEntity> _result = new ArrayList<AppdataFileEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppdataFileEntity _item;
        _item = new AppdataFileEntity();
        _item.filePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.expirationGmt = _cursor.getString(_cursorIndexOfExpirationGmt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the statement are freed even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
