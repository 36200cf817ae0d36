/*
 * Runs the location table's SQL for LocationDao on a RoomDatabase. Statements are built once in
 * the constructor and reused. Writes run inside a transaction that commits only if
 * setTransactionSuccessful is reached before endTransaction. Reads acquire a query, walk the
 * cursor, then close the cursor and release the query in finally. Each row's json column is
 * converted to and from LocationInfo by EntityTypeConverter.
 */
package yo.lib.model.location.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class LocationDao_Impl implements LocationDao {
	private final RoomDatabase __db;
	private final EntityInsertionAdapter<LocationEntity> __insertionAdapterOfLocationEntity;
	private final EntityDeletionOrUpdateAdapter<LocationEntity> __deletionAdapterOfLocationEntity;
	private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
	
	public LocationDao_Impl(final RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfLocationEntity = new EntityInsertionAdapter<LocationEntity>(__db) {
			@Override
			public void bind( SupportSQLiteStatement statement, LocationEntity value) {
				// Parameter 1 is the locationId and parameter 2 the JSON text; this order must
				// match the column list in createQuery.
				if (value.locationId == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, value.locationId);
				}

				String _tmp = EntityTypeConverter.stringFromLocationInfo(value.locationInfo);
				if (_tmp == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, _tmp);
				}

			}

			@Override
			public String createQuery() {
				// On a uniqueness conflict, OR REPLACE replaces the existing row instead of
				// failing; savePending is not stored.
				return "INSERT OR REPLACE INTO `location` (`locationId`,`json`) VALUES (?,?)";
			}
		};
		this.__deletionAdapterOfLocationEntity = new EntityDeletionOrUpdateAdapter<LocationEntity>(__db) {
			@Override
			public void bind( SupportSQLiteStatement statement, LocationEntity value) {
				// Rows are matched on locationId only.
				if (value.locationId == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, value.locationId);
				}

			}

			@Override
			public String createQuery() {
				return "DELETE FROM `location` WHERE `locationId` = ?";
			}
		};
		this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				return "DELETE FROM location";
			}
		};
	}

	
	@Override
	public void insertAll( LocationEntity... locationEntity) {
		// All entities are inserted in one transaction, so a failure midway commits none of them.
		this.__db.assertNotSuspendingTransaction();
		this.__db.beginTransaction();

		try {
			this.__insertionAdapterOfLocationEntity.insert(locationEntity);
			this.__db.setTransactionSuccessful();
		} finally {
			this.__db.endTransaction();
		}

	}

	
	@Override
	public void delete( LocationEntity... locationEntity) {
		this.__db.assertNotSuspendingTransaction();
		this.__db.beginTransaction();

		try {
			this.__deletionAdapterOfLocationEntity.handleMultiple(locationEntity);
			this.__db.setTransactionSuccessful();
		} finally {
			this.__db.endTransaction();
		}

	}

	
	@Override
	public int deleteAll() {
		this.__db.assertNotSuspendingTransaction();
		// The shared statement is acquired before the transaction and released in finally so later
		// calls can reuse it.
		SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
		this.__db.beginTransaction();

		int _result;
		try {
			_result = _stmt.executeUpdateDelete();
			this.__db.setTransactionSuccessful();
		} finally {
			this.__db.endTransaction();
			this.__preparedStmtOfDeleteAll.release(_stmt);
		}

		// The result is the number of rows deleted.
		return _result;
	}

	
	@Override
	public int getCount() {
		// COUNT(locationId) counts only rows with a non-null id; if no result row comes back the
		// method returns 0.
		RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(locationId) FROM location", 0);
		this.__db.assertNotSuspendingTransaction();
		Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

		int _result;
		try {
			if (_cursor.moveToFirst()) {
				_result = _cursor.getInt(0);
			} else {
				_result = 0;
			}
		} finally {
			_cursor.close();
			_statement.release();
		}

		return _result;
	}

	
	
	@Override
	public LocationEntity getEntity(String locationId) {
		// LIKE treats % and _ in the id as wildcards and ignores ASCII case, and LIMIT 1 keeps
		// only the first match. A null id matches no row, and the method returns null when nothing
		// matches.
		RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM location WHERE locationId LIKE ? LIMIT 1", 1);
		if (locationId == null) {
			_statement.bindNull(1);
		} else {
			_statement.bindString(1, locationId);
		}

		this.__db.assertNotSuspendingTransaction();
		LocationEntity _result = null;
		Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

		try {
			// Throws if the result lacks the locationId or json column.
			int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
			int _cursorIndexOfLocationInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
			if (_cursor.moveToFirst()) {
				_result = new LocationEntity();
				_result.locationId = _cursor.getString(_cursorIndexOfLocationId);
				// savePending is not read back and keeps its default of false.
				_result.locationInfo = EntityTypeConverter.locationInfoFromString(_cursor.getString(_cursorIndexOfLocationInfo));
			}
		} finally {
			_cursor.close();
			_statement.release();
		}

		return _result;
	}

	
	@Override
	public List<LocationEntity> getAll() {
		RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM location", 0);
		this.__db.assertNotSuspendingTransaction();
		Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);

		List<LocationEntity> list;
		try {
			int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
			int _cursorIndexOfLocationInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
			// The list is pre-sized to the row count, and rows are converted in cursor order.
			List<LocationEntity> _result = new ArrayList<>(_cursor.getCount());

			while(_cursor.moveToNext()) {
				LocationEntity _item = new LocationEntity();
				_item.locationId = _cursor.getString(_cursorIndexOfLocationId);
				_item.locationInfo = EntityTypeConverter.locationInfoFromString(_cursor.getString(_cursorIndexOfLocationInfo));
				_result.add(_item);
			}

			list = _result;
		} finally {
			_cursor.close();
			_statement.release();
		}

		return list;
	}
}
