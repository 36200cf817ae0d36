/*
 * Records when files should expire. markFileUsage adds an age to the current time and passes the
 * result to setFileExpirationGmt. That method formats it as a date-time string and hands an entity
 * to a background task, which inserts or replaces the row for that path through OptionsDatabase's
 * DAO. The call returns before the row is written. OptionsDatabase.init must have run first, since
 * the task reads the singleton when constructed.
 */
package yo.lib.model.appdata;

import android.os.AsyncTask;

import app.core.DebugLog;

import rs.lib.mp.time.DateUtil;

import yo.lib.model.database.OptionsDatabase;

public class AppdataRepository {
    /**
     * Seven days: 7 × 86,400,000 = 604,800,000 ms.
     */
    public static long LANDSCAPE_EXPIRATION_AGE_MS = 7 * 24*60*60*1000;
    public static long TEXTURE_EXPIRATION_AGE_MS = 7 * 24*60*60*1000;

    public AppdataRepository() {
    }

    public void markFileUsage(String path, long expirationAgeMs) {
        long now = DateUtil.now();
        // For example, with now = 1,000 ms and an age of 604,800,000 ms, the file expires at
        // 604,801,000 ms.
        long gmt = now + expirationAgeMs;
        setFileExpirationGmt(path, gmt);
    }

    public void setFileExpirationGmt(String path, long gmt) {
        DebugLog.logInfo("AppdataRepository.setFileExpirationGmt(), filePath=" + path + ", gmt=" + DateUtil.formatDateTime(gmt));
        String gmtString = DateUtil.formatDateTime(gmt);
        // A failed format throws here, before any background write is started.
        if (gmtString == null) {
            throw new IllegalStateException("gmtString is null");
        }

        AppdataFileEntity entity = new AppdataFileEntity();
        entity.filePath = path;
        entity.expirationGmt = gmtString;

        new InsertAsyncTask().execute(entity);
    }

    private static class InsertAsyncTask extends AsyncTask<AppdataFileEntity, Void, Void> {

        private AppdataDao myDao;

        InsertAsyncTask() {
            myDao = OptionsDatabase.geti().appdataDao();
        }

        @Override
        protected Void doInBackground(AppdataFileEntity... entities) {
            // Only the first entity passed to execute is inserted.
            myDao.insert(entities[0]);
            return null;
        }
    }

}
