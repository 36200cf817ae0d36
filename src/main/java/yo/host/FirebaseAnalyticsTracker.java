/*
 * Implements AnalyticsSink on top of FirebaseAnalytics, obtaining the Firebase instance lazily
 * through FirebaseAnalyticsFactory on the first call. Event parameters arrive as a string map and
 * are copied into a Bundle; screen names and user properties pass straight through.
 */
package yo.host;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;

import rs.lib.mp.AnalyticsSink;

public final class FirebaseAnalyticsTracker implements AnalyticsSink {
   /**
    * Kotlin Lazy, so FirebaseAnalytics is created on the first getValue and then reused.
    */
   private final Lazy analytics;
   
   private final FirebaseAnalytics getAnalytics() {
      return (FirebaseAnalytics)this.analytics.getValue();
   }
   
   @Override
   public void logEvent(String name, Map<String, String> params) {
      Bundle bundle;
      // A null map becomes a null Bundle, meaning an event with no parameters; an empty map gives
      // an empty Bundle.
      if (params != null) {
         bundle = new Bundle();
         for (Map.Entry<String, String> entry : params.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
         }
      } else {
         bundle = null;
      }

      this.getAnalytics().logEvent(name, bundle);
   }
   
   @Override
   public void setCurrentScreen(Activity activity, String screenName) {
      // The third argument, the screen class override, is passed as null.
      this.getAnalytics().setCurrentScreen(activity, screenName, (String)null);
   }
   
   @Override
   public void setUserProperty(String key, String value) {
      this.getAnalytics().setUserProperty(key, value);
   }
   
   public FirebaseAnalyticsTracker() {
      this.analytics = LazyKt.lazy(FirebaseAnalyticsFactory.INSTANCE);
   }
}
