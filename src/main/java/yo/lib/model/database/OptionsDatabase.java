/*
 * Holds the app's single Room database, stored as options.db, and exposes DAOs for locations,
 * landscape showcases, landscapes and appdata file records. init builds the instance once from the
 * shared application context, and geti returns it. init must therefore run before any geti call,
 * which otherwise returns null, and a second init throws an Error. The builder registers seven
 * migrations that take an existing file from schema version 1 up to 8 step by step, each creating
 * tables or adding columns.
 */
package yo.lib.model.database;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

import app.core.DebugLog;
import app.core.SystemContext;

import yo.lib.model.appdata.AppdataDao;
import yo.lib.model.landscape.cache.LandscapeDao;
import yo.lib.model.landscape.cache.ShowcaseDao;
import yo.lib.model.location.database.LocationDao;

public abstract class OptionsDatabase extends RoomDatabase {

    /**
     * Set only by initializeDatabase and never cleared.
     */
    private static OptionsDatabase ourInstance;

    public abstract LocationDao locationDao();
    public abstract ShowcaseDao showcaseDao();
    public abstract LandscapeDao landscapeDao();
    public abstract AppdataDao appdataDao();
    private static final String LOG_TAG = "OptionsDatabase";

    public static OptionsDatabase geti() {
        return ourInstance;
    }

    public static void init() {
        // Guards against a second builder opening the same file.
        if (ourInstance != null) throw new Error("Already initialized");
        initializeDatabase();
    }

    private static void initializeDatabase() {
        long millis = System.currentTimeMillis();
        String dbPath = "options.db";
        DebugLog.logDebugFormat(LOG_TAG, "initializeDatabase: %s ...", dbPath);
        Context c = SystemContext.getInstance().getContext();
        // Room applies the registered migrations in sequence when it opens an older file; for
        // example, a file at version 4 runs 4→5, 5→6, 6→7 and 7→8 in that order.
        RoomDatabase.Builder b = Room.databaseBuilder(c, OptionsDatabase.class, dbPath);
        b.addMigrations(MIGRATION_1_2);
        b.addMigrations(MIGRATION_2_3);
        b.addMigrations(MIGRATION_3_4);
        b.addMigrations(MIGRATION_4_5);
        b.addMigrations(MIGRATION_5_6);
        b.addMigrations(MIGRATION_6_7);
        b.addMigrations(MIGRATION_7_8);
        // DAO calls made from the UI thread are not rejected, so callers may run queries
        // synchronously there.
        b.allowMainThreadQueries();
        ourInstance = (OptionsDatabase) b.build();
        DebugLog.logDebugFormat(LOG_TAG, "initializeDatabase: finished in time %d ms", (System.currentTimeMillis() - millis));
    }

    /**
     * Adds the showcase table and its groups.
     */
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE landscape_showcase (id INTEGER NOT NULL, timestamp TEXT NOT NULL, group_count INTEGER NOT NULL, is_first_load INTEGER NOT NULL, version_check_timestamp INTEGER NOT NULL, PRIMARY KEY(`id`))");
            // Each group row points to a showcase row and is declared to be deleted along with it.
            database.execSQL("CREATE TABLE landscape_group (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, group_id INTEGER NOT NULL, showcase_id INTEGER NOT NULL, server_json TEXT NOT NULL, local_json TEXT NOT NULL, FOREIGN KEY (showcase_id) REFERENCES landscape_showcase (id)  ON DELETE CASCADE)");
            database.execSQL("CREATE INDEX idx_showcase_id ON landscape_group (showcase_id)");
            // At most one row per group_id, so inserting a second row with the same group_id
            // fails.
            database.execSQL("CREATE UNIQUE INDEX idx_group_id ON landscape_group (group_id)");
        }
    };

    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS landscape (landscape_id TEXT NOT NULL, is_new INTEGER NOT NULL, is_notified INTEGER NOT NULL, is_reload_pending INTEGER NOT NULL, timestamp INTEGER NOT NULL, portrait_info TEXT, landscape_info TEXT, files_expiration_gmt INTEGER NOT NULL, PRIMARY KEY(landscape_id))");
        }
    };

    private static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // file_path is the primary key, which is what lets the DAO's INSERT OR REPLACE
            // overwrite a path's earlier expiration.
            database.execSQL("CREATE TABLE IF NOT EXISTS appdata_files (file_path TEXT NOT NULL, expiration_gmt TEXT NOT NULL, PRIMARY KEY(file_path))");
            database.execSQL("CREATE UNIQUE INDEX index_appdata_files_file_path ON appdata_files (file_path)");
        }
    };

    private static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // The added column is nullable, so existing showcase rows get NULL.
            database.execSQL("ALTER TABLE landscape_showcase " + " ADD COLUMN server_json TEXT");
        }
    };

    private static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // SQLite requires a default when adding a NOT NULL column; existing landscape rows get
            // 3 and 0.
            database.execSQL("ALTER TABLE landscape ADD COLUMN trial_days_counter INTEGER NOT NULL DEFAULT 3");
            database.execSQL("ALTER TABLE landscape ADD COLUMN is_trial_day_notification_pending INTEGER NOT NULL DEFAULT 0");
        }
    };

    private static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Existing landscape rows start with a trial timestamp of 0.
            database.execSQL("ALTER TABLE landscape ADD COLUMN trial_timestamp INTEGER NOT NULL DEFAULT 0");
        }
    };
    private static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE landscape ADD COLUMN like_status INTEGER NOT NULL DEFAULT 0");
            // Nullable, so existing landscape rows get NULL.
            database.execSQL("ALTER TABLE landscape ADD COLUMN server_json TEXT");
        }
    };
}
