/*
 * Reads and writes the cached landscape showcase through Room: rows of landscape_showcase and the
 * landscape_group rows tied to them by showcase_id. The constructor builds the insert, update and
 * delete statements once. Each public write then runs its statement inside its own transaction on
 * the shared database. Reading runs the showcase query and collects its ids into a map of empty
 * lists. One IN query over landscape_group fills those lists, split into batches when there are
 * many ids, and a Showcase is built from the first row and its list.
 */
package yo.lib.model.landscape.cache;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import yo.lib.model.landscape.LocalGroupInfo;

@SuppressWarnings("unchecked")
public final class ShowcaseDao_Impl implements ShowcaseDao {
  /**
   * Database shared by every adapter and statement below; each public method opens and ends its
   * own transaction on it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ShowcaseEntity> __insertionAdapterOfShowcaseEntity;

  private final EntityInsertionAdapter<GroupEntity> __insertionAdapterOfGroupEntity;

  private final EntityDeletionOrUpdateAdapter<ShowcaseEntity> __updateAdapterOfShowcaseEntity;

  private final EntityDeletionOrUpdateAdapter<GroupEntity> __updateAdapterOfGroupEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ShowcaseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfShowcaseEntity = new EntityInsertionAdapter<ShowcaseEntity>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE means a row whose id already exists is replaced rather than rejected,
        // so inserting a fresh copy of the showcase overwrites the cached one.
        return "INSERT OR REPLACE INTO `landscape_showcase` (`id`,`timestamp`,`group_count`,`is_first_load`,`version_check_timestamp`,`server_json`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShowcaseEntity value) {
        // Parameter indexes follow the column list in the query above; changing the order of one
        // without the other would write values into the wrong columns.
        stmt.bindLong(1, value.id);
        if (value.versionTimestamp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.versionTimestamp);
        }
        stmt.bindLong(3, value.groupCount);
        // SQLite has no boolean type, so the flag is stored as 1 or 0; the reader below turns any
        // nonzero value back into true.
        final int _tmp;
        _tmp = value.isFirstLoad ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, value.versionCheckTimestamp);
        if (value.serverJson == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.serverJson);
        }
      }
    };
    this.__insertionAdapterOfGroupEntity = new EntityInsertionAdapter<GroupEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so a group whose id is still 0 is inserted with
        // NULL in the id column rather than the value 0.
        return "INSERT OR REPLACE INTO `landscape_group` (`id`,`group_id`,`showcase_id`,`server_json`,`local_json`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.groupId);
        stmt.bindLong(3, value.showcaseId);
        if (value.serverJson == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.serverJson);
        }
        // localInfo is stored as text made by GroupEntityTypeConverter and read back with
        // localGroupInfoFromString in the relation loader; a null string is bound as SQL NULL.
        final String _tmp = GroupEntityTypeConverter.stringFromLocalGroupInfo(value.localInfo);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
      }
    };
    this.__updateAdapterOfShowcaseEntity = new EntityDeletionOrUpdateAdapter<ShowcaseEntity>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id in the WHERE clause, which parameter 7 fills with the same id as
        // parameter 1; if no row has that id, nothing changes and SQLite raises no error.
        return "UPDATE OR ABORT `landscape_showcase` SET `id` = ?,`timestamp` = ?,`group_count` = ?,`is_first_load` = ?,`version_check_timestamp` = ?,`server_json` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ShowcaseEntity value) {
        stmt.bindLong(1, value.id);
        if (value.versionTimestamp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.versionTimestamp);
        }
        stmt.bindLong(3, value.groupCount);
        final int _tmp;
        _tmp = value.isFirstLoad ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, value.versionCheckTimestamp);
        if (value.serverJson == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.serverJson);
        }
        stmt.bindLong(7, value.id);
      }
    };
    this.__updateAdapterOfGroupEntity = new EntityDeletionOrUpdateAdapter<GroupEntity>(__db) {
      @Override
      public String createQuery() {
        // Same layout as the showcase update: five SET values, then the id again for the WHERE
        // clause as parameter 6.
        return "UPDATE OR ABORT `landscape_group` SET `id` = ?,`group_id` = ?,`showcase_id` = ?,`server_json` = ?,`local_json` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupEntity value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.groupId);
        stmt.bindLong(3, value.showcaseId);
        if (value.serverJson == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.serverJson);
        }
        final String _tmp = GroupEntityTypeConverter.stringFromLocalGroupInfo(value.localInfo);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        stmt.bindLong(6, value.id);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes from landscape_showcase only; no landscape_group rows are named in this
        // statement.
        final String _query = "DELETE FROM landscape_showcase";
        return _query;
      }
    };
  }

  /**
   * Fills each list in _map, in place, with the landscape_group rows whose showcase_id equals that
   * list's key, so the caller reads results from the map it passed. Keys with no matching rows
   * keep an empty list, and rows whose showcase_id is not a key are ignored.
   */
  private void __fetchRelationshiplandscapeGroupAsyoLibModelLandscapeCacheGroupEntity(
      LongSparseArray<ArrayList<GroupEntity>> _map) {
    // No keys to look up, so no query is run, which also avoids building an IN () clause with no
    // placeholders.
    if (_map.isEmpty()) {
      return;
    }
    // Each key needs one bound parameter and SQLite caps their number, so large maps are split
    // into chunks of at most MAX_BIND_PARAMETER_CNT keys, each handled by a recursive call. The
    // chunks hold the same ArrayList objects as _map, so rows added there reach the caller. With a
    // cap of 999, 2500 keys run as 999, 999 and 502.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<GroupEntity>> _tmpInnerMap = new LongSparseArray<ArrayList<GroupEntity>>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshiplandscapeGroupAsyoLibModelLandscapeCacheGroupEntity(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<GroupEntity>>(androidx.room.RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Sends the last partial chunk; it is skipped when the key count is an exact multiple of the
      // cap, because that chunk was already sent inside the loop.
      if(_tmpIndex > 0) {
        __fetchRelationshiplandscapeGroupAsyoLibModelLandscapeCacheGroupEntity(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`group_id`,`showcase_id`,`server_json`,`local_json` FROM `landscape_group` WHERE `showcase_id` IN (");
    final int _inputSize = _map.size();
    // One placeholder per key, so three keys give IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "showcase_id");
      // Without a showcase_id column, rows cannot be matched to a list, so every list is left
      // empty.
      if (_itemKeyIndex == -1) {
        return;
      }
      // Columns are looked up without throwing; a missing column leaves the matching GroupEntity
      // field at its default.
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndex(_cursor, "group_id");
      final int _cursorIndexOfShowcaseId = CursorUtil.getColumnIndex(_cursor, "showcase_id");
      final int _cursorIndexOfServerJson = CursorUtil.getColumnIndex(_cursor, "server_json");
      final int _cursorIndexOfLocalInfo = CursorUtil.getColumnIndex(_cursor, "local_json");
      while (_cursor.moveToNext()) {
        // A row with a NULL showcase_id belongs to no showcase and is skipped.
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          ArrayList<GroupEntity> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final GroupEntity _item_1;
            _item_1 = new GroupEntity();
            if (_cursorIndexOfId != -1) {
              final int _tmp;
              _tmp = _cursor.getInt(_cursorIndexOfId);
              _item_1.id = _tmp;
            }
            if (_cursorIndexOfGroupId != -1) {
              final long _tmp_1;
              _tmp_1 = _cursor.getLong(_cursorIndexOfGroupId);
              _item_1.groupId = _tmp_1;
            }
            if (_cursorIndexOfShowcaseId != -1) {
              final long _tmp_2;
              _tmp_2 = _cursor.getLong(_cursorIndexOfShowcaseId);
              _item_1.showcaseId = _tmp_2;
            }
            if (_cursorIndexOfServerJson != -1) {
              final String _tmp_3;
              _tmp_3 = _cursor.getString(_cursorIndexOfServerJson);
              _item_1.serverJson = _tmp_3;
            }
            if (_cursorIndexOfLocalInfo != -1) {
              final LocalGroupInfo _tmp_4;
              final String _tmp_5;
              _tmp_5 = _cursor.getString(_cursorIndexOfLocalInfo);
              _tmp_4 = GroupEntityTypeConverter.localGroupInfoFromString(_tmp_5);
              _item_1.localInfo = _tmp_4;
            }
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // Closed in finally so the cursor is released even if converting a row throws.
      _cursor.close();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared delete statement is taken here and given back in finally, even when the delete
    // throws, so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // Without this mark, endTransaction rolls the delete back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Showcase getShowcaseWithGroups() {
    // LIMIT 1 means at most one showcase row is read, so the map built below holds at most one id.
    final String _sql = "SELECT * FROM landscape_showcase ORDER BY 'id' LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Reading the showcase and its groups in one transaction stops a write that lands between the
    // two queries from pairing the showcase with a different set of groups.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfVersionTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
        final int _cursorIndexOfGroupCount = CursorUtil.getColumnIndexOrThrow(_cursor, "group_count");
        final int _cursorIndexOfIsFirstLoad = CursorUtil.getColumnIndexOrThrow(_cursor, "is_first_load");
        final int _cursorIndexOfVersionCheckTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "version_check_timestamp");
        final int _cursorIndexOfServerJson = CursorUtil.getColumnIndexOrThrow(_cursor, "server_json");
        final LongSparseArray<ArrayList<GroupEntity>> _collectionGroups = new LongSparseArray<ArrayList<GroupEntity>>();
        // First pass over the rows: register an empty list for each non-null showcase id, so the
        // group query knows which keys to ask for.
        while(_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
            ArrayList<GroupEntity> _tmpGroupsCollection = _collectionGroups.get(_tmpKey);
            if (_tmpGroupsCollection == null) {
              _tmpGroupsCollection = new ArrayList<GroupEntity>();
              _collectionGroups.put(_tmpKey, _tmpGroupsCollection);
            }
          }
        }
        _cursor.moveToPosition(-1);
        // Groups are loaded into the registered lists before the showcase row is read again and
        // turned into an object.
        __fetchRelationshiplandscapeGroupAsyoLibModelLandscapeCacheGroupEntity(_collectionGroups);
        final Showcase _result;
        if (_cursor.moveToFirst()) {
          final ShowcaseEntity _tmpEntity;
          // The entity is null only when every column of the row is NULL; otherwise each field is
          // read from its column.
          final boolean _cursorIndexOfIdIsNull = _cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfVersionTimestamp) && _cursor.isNull(_cursorIndexOfGroupCount) && _cursor.isNull(_cursorIndexOfIsFirstLoad) && _cursor.isNull(_cursorIndexOfVersionCheckTimestamp) && _cursor.isNull(_cursorIndexOfServerJson);
          if (_cursorIndexOfIdIsNull) {
            _tmpEntity = null;
          } else {
            _tmpEntity = new ShowcaseEntity();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _tmpEntity.id = _tmpId;
            final String _tmpVersionTimestamp;
            _tmpVersionTimestamp = _cursor.getString(_cursorIndexOfVersionTimestamp);
            _tmpEntity.versionTimestamp = _tmpVersionTimestamp;
            final int _tmpGroupCount;
            _tmpGroupCount = _cursor.getInt(_cursorIndexOfGroupCount);
            _tmpEntity.groupCount = _tmpGroupCount;
            final boolean _tmpIsFirstLoad;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsFirstLoad);
            _tmpIsFirstLoad = _tmp != 0;
            _tmpEntity.isFirstLoad = _tmpIsFirstLoad;
            final long _tmpVersionCheckTimestamp;
            _tmpVersionCheckTimestamp = _cursor.getLong(_cursorIndexOfVersionCheckTimestamp);
            _tmpEntity.versionCheckTimestamp = _tmpVersionCheckTimestamp;
            final String _tmpServerJson;
            _tmpServerJson = _cursor.getString(_cursorIndexOfServerJson);
            _tmpEntity.serverJson = _tmpServerJson;
          }
          // A showcase that matches no group still gets an empty list, so a returned Showcase
          // always has non-null groups.
          ArrayList<GroupEntity> _tmpGroupsCollection_1 = null;
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            _tmpGroupsCollection_1 = _collectionGroups.get(_tmpKey_1);
          }
          if (_tmpGroupsCollection_1 == null) {
            _tmpGroupsCollection_1 = new ArrayList<GroupEntity>();
          }
          _result = new Showcase();
          _result.entity = _tmpEntity;
          _result.groups = _tmpGroupsCollection_1;
        } else {
          // An empty landscape_showcase table gives null rather than a Showcase with no entity.
          _result = null;
        }
        // Marked successful before returning, so endTransaction commits instead of rolling back.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        // Gives the query object back to RoomSQLiteQuery's pool once the cursor is closed.
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(ShowcaseEntity... showcaseEntities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All entities go in under one transaction, so if any insert throws, none of them are kept.
      __insertionAdapterOfShowcaseEntity.insert(showcaseEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(ShowcaseEntity showcaseEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity to the UPDATE above; the count of changed rows is discarded, so
      // updating an id that isn't stored passes silently.
      __updateAdapterOfShowcaseEntity.handle(showcaseEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(GroupEntity... groupEntities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Inserts every group in one transaction; a group with id 0 gets NULL in the id column
      // through the nullif in the insert query.
      __insertionAdapterOfGroupEntity.insert(groupEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(GroupEntity groupEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Groups are matched by id; unlike the insert, the SET clause binds the id as it is, without
      // nullif.
      __updateAdapterOfGroupEntity.handle(groupEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
