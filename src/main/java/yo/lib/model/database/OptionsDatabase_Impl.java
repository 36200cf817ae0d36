/*
 * Sets up and manages an SQLite store of five tables (location, landscape_showcase,
 * landscape_group, landscape, appdata_files) through Room's open helper. createOpenHelper supplies
 * a callback that creates or drops those tables, turns on foreign keys when a connection opens,
 * and checks the live schema column by column against the layout the code expects.
 * createInvalidationTracker lists the same five tables so observers are told when they change, and
 * clearAllTables empties them in one transaction and then compacts the file. The four DAO
 * accessors each build their DAO once, on first use, and share it afterwards.
 */
package yo.lib.model.database;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import yo.lib.model.appdata.AppdataDao;
import yo.lib.model.appdata.AppdataDao_Impl;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.LandscapeDao_Impl;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.landscape.cache.ShowcaseDao_Impl;
import yo.lib.model.location.database.LocationDao;
import yo.lib.model.location.database.LocationDao_Impl;

public final class OptionsDatabase_Impl extends OptionsDatabase {
  /**
   * Each DAO field is volatile so that the unlocked first read in its accessor sees only a fully
   * constructed instance published by another thread.
   */
  private volatile LocationDao _locationDao;

  private volatile ShowcaseDao _showcaseDao;

  private volatile LandscapeDao _landscapeDao;

  private volatile AppdataDao _appdataDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper receives schema version 8, an identity hash and a legacy hash. On open it
    // compares the stored hash with these to decide whether to create, migrate or just validate,
    // and it calls the delegate methods below for each step.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Rows are keyed by the text locationId and carry a JSON text payload. The unique index on
        // the same column must exist because onValidateSchema expects to find it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `location` (`locationId` TEXT NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`locationId`))");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_location_locationId` ON `location` (`locationId`)");
        // The id column is a plain INTEGER primary key without AUTOINCREMENT, so the caller
        // supplies it. server_json is the only nullable column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `landscape_showcase` (`id` INTEGER NOT NULL, `timestamp` TEXT NOT NULL, `group_count` INTEGER NOT NULL, `is_first_load` INTEGER NOT NULL, `version_check_timestamp` INTEGER NOT NULL, `server_json` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `landscape_group` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `group_id` INTEGER NOT NULL, `showcase_id` INTEGER NOT NULL, `server_json` TEXT NOT NULL, `local_json` TEXT NOT NULL, FOREIGN KEY(`showcase_id`) REFERENCES `landscape_showcase`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `idx_showcase_id` ON `landscape_group` (`showcase_id`)");
        // The unique index allows at most one row per group_id, even though id is the row's own
        // autoincrement key.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `idx_group_id` ON `landscape_group` (`group_id`)");
        // Flag and counter columns are NOT NULL INTEGERs. portrait_info, landscape_info and
        // server_json are the only columns that may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `landscape` (`landscape_id` TEXT NOT NULL, `is_new` INTEGER NOT NULL, `is_notified` INTEGER NOT NULL, `like_status` INTEGER NOT NULL, `is_reload_pending` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `portrait_info` TEXT, `landscape_info` TEXT, `files_expiration_gmt` INTEGER NOT NULL, `trial_days_counter` INTEGER NOT NULL, `is_trial_day_notification_pending` INTEGER NOT NULL, `trial_timestamp` INTEGER NOT NULL, `server_json` TEXT, PRIMARY KEY(`landscape_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `appdata_files` (`file_path` TEXT NOT NULL, `expiration_gmt` TEXT NOT NULL, PRIMARY KEY(`file_path`))");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_appdata_files_file_path` ON `appdata_files` (`file_path`)");
        // The row in room_master_table stores the identity hash that RoomOpenHelper compares on
        // later opens. It must equal the first hash string passed at the end of the delegate.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bd67724e3c1240fd807cb1d247c023f9')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Each table is dropped if it exists, so a partly built file does not make this fail.
        // Registered callbacks are then told that a destructive migration happened.
        _db.execSQL("DROP TABLE IF EXISTS `location`");
        _db.execSQL("DROP TABLE IF EXISTS `landscape_showcase`");
        _db.execSQL("DROP TABLE IF EXISTS `landscape_group`");
        _db.execSQL("DROP TABLE IF EXISTS `landscape`");
        _db.execSQL("DROP TABLE IF EXISTS `appdata_files`");
        // mCallbacks comes from the base database class and is null when no callbacks were
        // registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored in the base class first so that the tracker setup and the callbacks
        // below can already use the database.
        mDatabase = _db;
        // SQLite keeps foreign key enforcement off per connection by default. Without this line
        // the cascade from landscape_showcase to landscape_group would not happen.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares the invalidation tracker's bookkeeping on this connection before any callback
        // can write.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Before migrations run, DBUtil removes Room's FTS sync triggers from the file.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsLocation = new HashMap<String, TableInfo.Column>(2);
        _columnsLocation.put("locationId", new TableInfo.Column("locationId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocation.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocation = new HashSet<TableInfo.Index>(1);
        _indicesLocation.add(new TableInfo.Index("index_location_locationId", true, Arrays.asList("locationId")));
        final TableInfo _infoLocation = new TableInfo("location", _columnsLocation, _foreignKeysLocation, _indicesLocation);
        final TableInfo _existingLocation = TableInfo.read(_db, "location");
        if (!_infoLocation.equals(_existingLocation)) {
          // The failure message names the table and its entity class, then prints both layouts so
          // a schema drift can be located.
          return new RoomOpenHelper.ValidationResult(false, "location(yo.lib.model.location.database.LocationEntity).\n"
                  + " Expected:\n" + _infoLocation + "\n"
                  + " Found:\n" + _existingLocation);
        }
        final HashMap<String, TableInfo.Column> _columnsLandscapeShowcase = new HashMap<String, TableInfo.Column>(6);
        _columnsLandscapeShowcase.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscapeShowcase.put("timestamp", new TableInfo.Column("timestamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscapeShowcase.put("group_count", new TableInfo.Column("group_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscapeShowcase.put("is_first_load", new TableInfo.Column("is_first_load", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscapeShowcase.put("version_check_timestamp", new TableInfo.Column("version_check_timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscapeShowcase.put("server_json", new TableInfo.Column("server_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLandscapeShowcase = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLandscapeShowcase = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLandscapeShowcase = new TableInfo("landscape_showcase", _columnsLandscapeShowcase, _foreignKeysLandscapeShowcase, _indicesLandscapeShowcase);
        final TableInfo _existingLandscapeShowcase = TableInfo.read(_db, "landscape_showcase");
        if (!_infoLandscapeShowcase.equals(_existingLandscapeShowcase)) {
          return new RoomOpenHelper.ValidationResult(false, "landscape_showcase(yo.lib.model.landscape.cache.ShowcaseEntity).\n"
                  + " Expected:\n" + _infoLandscapeShowcase + "\n"
                  + " Found:\n" + _existingLandscapeShowcase);
        }
        final HashMap<String, TableInfo.Column> _columnsLandscapeGroup = new HashMap<String, TableInfo.Column>(5);
        _columnsLandscapeGroup.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscapeGroup.put("group_id", new TableInfo.Column("group_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscapeGroup.put("showcase_id", new TableInfo.Column("showcase_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscapeGroup.put("server_json", new TableInfo.Column("server_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscapeGroup.put("local_json", new TableInfo.Column("local_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLandscapeGroup = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, onDelete CASCADE, onUpdate NO ACTION, the local
        // columns and the referenced columns. They must match the FOREIGN KEY clause in
        // createAllTables or validation fails.
        _foreignKeysLandscapeGroup.add(new TableInfo.ForeignKey("landscape_showcase", "CASCADE", "NO ACTION", Arrays.asList("showcase_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesLandscapeGroup = new HashSet<TableInfo.Index>(2);
        _indicesLandscapeGroup.add(new TableInfo.Index("idx_showcase_id", false, Arrays.asList("showcase_id")));
        _indicesLandscapeGroup.add(new TableInfo.Index("idx_group_id", true, Arrays.asList("group_id")));
        final TableInfo _infoLandscapeGroup = new TableInfo("landscape_group", _columnsLandscapeGroup, _foreignKeysLandscapeGroup, _indicesLandscapeGroup);
        final TableInfo _existingLandscapeGroup = TableInfo.read(_db, "landscape_group");
        if (!_infoLandscapeGroup.equals(_existingLandscapeGroup)) {
          return new RoomOpenHelper.ValidationResult(false, "landscape_group(yo.lib.model.landscape.cache.GroupEntity).\n"
                  + " Expected:\n" + _infoLandscapeGroup + "\n"
                  + " Found:\n" + _existingLandscapeGroup);
        }
        // Thirteen columns are expected, and the notNull flags here must mirror the CREATE TABLE
        // statement: false only for portrait_info, landscape_info and server_json.
        final HashMap<String, TableInfo.Column> _columnsLandscape = new HashMap<String, TableInfo.Column>(13);
        _columnsLandscape.put("landscape_id", new TableInfo.Column("landscape_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscape.put("is_new", new TableInfo.Column("is_new", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscape.put("is_notified", new TableInfo.Column("is_notified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscape.put("like_status", new TableInfo.Column("like_status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscape.put("is_reload_pending", new TableInfo.Column("is_reload_pending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscape.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscape.put("portrait_info", new TableInfo.Column("portrait_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscape.put("landscape_info", new TableInfo.Column("landscape_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscape.put("files_expiration_gmt", new TableInfo.Column("files_expiration_gmt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscape.put("trial_days_counter", new TableInfo.Column("trial_days_counter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscape.put("is_trial_day_notification_pending", new TableInfo.Column("is_trial_day_notification_pending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscape.put("trial_timestamp", new TableInfo.Column("trial_timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLandscape.put("server_json", new TableInfo.Column("server_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLandscape = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLandscape = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLandscape = new TableInfo("landscape", _columnsLandscape, _foreignKeysLandscape, _indicesLandscape);
        final TableInfo _existingLandscape = TableInfo.read(_db, "landscape");
        if (!_infoLandscape.equals(_existingLandscape)) {
          return new RoomOpenHelper.ValidationResult(false, "landscape(yo.lib.model.landscape.cache.LandscapeInfoEntity).\n"
                  + " Expected:\n" + _infoLandscape + "\n"
                  + " Found:\n" + _existingLandscape);
        }
        final HashMap<String, TableInfo.Column> _columnsAppdataFiles = new HashMap<String, TableInfo.Column>(2);
        _columnsAppdataFiles.put("file_path", new TableInfo.Column("file_path", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppdataFiles.put("expiration_gmt", new TableInfo.Column("expiration_gmt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppdataFiles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppdataFiles = new HashSet<TableInfo.Index>(1);
        _indicesAppdataFiles.add(new TableInfo.Index("index_appdata_files_file_path", true, Arrays.asList("file_path")));
        final TableInfo _infoAppdataFiles = new TableInfo("appdata_files", _columnsAppdataFiles, _foreignKeysAppdataFiles, _indicesAppdataFiles);
        final TableInfo _existingAppdataFiles = TableInfo.read(_db, "appdata_files");
        if (!_infoAppdataFiles.equals(_existingAppdataFiles)) {
          return new RoomOpenHelper.ValidationResult(false, "appdata_files(yo.lib.model.appdata.AppdataFileEntity).\n"
                  + " Expected:\n" + _infoAppdataFiles + "\n"
                  + " Found:\n" + _existingAppdataFiles);
        }
        // This point is reached only when all five tables matched, so the schema is accepted with
        // no message.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "bd67724e3c1240fd807cb1d247c023f9", "7682300d2cbb954efc108d85b97c39e2");
    // The helper configuration carries the context, the database name from the Room configuration
    // and the callback built above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory in the configuration decides which SupportSQLiteOpenHelper implementation backs
    // the database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views are declared, so both maps are empty. A table left out of the
    // name list would never notify observers when it changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "location","landscape_showcase","landscape_group","landscape","appdata_files");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, unless the Room configuration allows main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Deferring the checks to commit lets the tables be emptied in any order. By commit time
        // no row references a missing showcase.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `location`");
      _db.execSQL("DELETE FROM `landscape_showcase`");
      _db.execSQL("DELETE FROM `landscape_group`");
      _db.execSQL("DELETE FROM `landscape`");
      _db.execSQL("DELETE FROM `appdata_files`");
      // Without this mark, endTransaction rolls the deletes back instead of committing them.
      super.setTransactionSuccessful();
    } finally {
      // Runs in finally so the transaction is always closed and foreign keys are restored, even
      // when a delete throws.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A FULL checkpoint copies the write-ahead log into the main file before vacuuming. The
      // returned cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when a caller's outer transaction is
      // still open around this call.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LocationDao locationDao() {
    // Double-checked locking: the common path returns the cached DAO without locking, and the
    // synchronized block ensures only one instance is built when threads race on the first call.
    if (_locationDao != null) {
      return _locationDao;
    } else {
      synchronized(this) {
        if(_locationDao == null) {
          _locationDao = new LocationDao_Impl(this);
        }
        return _locationDao;
      }
    }
  }

  @Override
  public ShowcaseDao showcaseDao() {
    // Same lazy, single-instance pattern as locationDao, guarded by the same monitor on this
    // database.
    if (_showcaseDao != null) {
      return _showcaseDao;
    } else {
      synchronized(this) {
        if(_showcaseDao == null) {
          _showcaseDao = new ShowcaseDao_Impl(this);
        }
        return _showcaseDao;
      }
    }
  }

  @Override
  public LandscapeDao landscapeDao() {
    // Same lazy, single-instance pattern, so every caller shares one LandscapeDao_Impl bound to
    // this database.
    if (_landscapeDao != null) {
      return _landscapeDao;
    } else {
      synchronized(this) {
        if(_landscapeDao == null) {
          _landscapeDao = new LandscapeDao_Impl(this);
        }
        return _landscapeDao;
      }
    }
  }

  @Override
  public AppdataDao appdataDao() {
    // Same lazy, single-instance pattern for the appdata DAO.
    if (_appdataDao != null) {
      return _appdataDao;
    } else {
      synchronized(this) {
        if(_appdataDao == null) {
          _appdataDao = new AppdataDao_Impl(this);
        }
        return _appdataDao;
      }
    }
  }
}
