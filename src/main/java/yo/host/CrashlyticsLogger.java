/*
 * Forwards log lines, keyed values and exceptions from the app's LogSink interface to Crashlytics.
 * Each entry point first calls ensureInitialized, so Fabric with Crashlytics is started lazily on
 * first use rather than at construction. It uses the application context held by SystemContext.
 */
package yo.host;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import app.core.SystemContext;

import rs.lib.mp.LogSink;

public final class CrashlyticsLogger implements LogSink {
   /**
    * Latched after the first Fabric check, so later calls go straight to Crashlytics.
    */
   private boolean initialized;
   
   @Override
   public void log(String s) {
      this.ensureInitialized();
      Crashlytics.log(s);
   }
   
   @Override
   public void logKeyValue(String key, double value) {
      this.ensureInitialized();
      Crashlytics.setDouble(key, value);
   }
   
   @Override
   public void logKeyValue(String key, float value) {
      this.ensureInitialized();
      Crashlytics.setFloat(key, value);
   }
   
   @Override
   public void logKeyValue(String key, int value) {
      this.ensureInitialized();
      Crashlytics.setInt(key, value);
   }
   
   @Override
   public void logKeyValue(String key, long value) {
      this.ensureInitialized();
      Crashlytics.setLong(key, value);
   }
   
   @Override
   public void logKeyValue(String key, String value) {
      this.ensureInitialized();
      Crashlytics.setString(key, value);
   }
   
   @Override
   public void logKeyValue(String key, boolean value) {
      this.ensureInitialized();
      Crashlytics.setBool(key, value);
   }
   
   @Override
   public void logException(Throwable e) {
      this.ensureInitialized();
      Crashlytics.logException(e);
   }
   
   /**
    * Starts Fabric only if no other code has already done so, then sets the flag either way, so
    * the check runs once per instance.
    */
   private final void ensureInitialized() {
      if (!this.initialized) {
         if (!Fabric.isInitialized()) {
            Fabric.with(SystemContext.getInstance().getContext(), new Crashlytics());
         }
         this.initialized = true;
      }
   }
}
