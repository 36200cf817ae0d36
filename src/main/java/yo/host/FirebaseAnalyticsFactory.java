/*
 * Zero-argument Kotlin function object that builds FirebaseAnalytics from the SystemContext
 * application context; its single shared INSTANCE is what FirebaseAnalyticsTracker hands to
 * lazy().
 */
package yo.host;

import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.core.SystemContext;

final class FirebaseAnalyticsFactory extends Lambda<FirebaseAnalytics> implements Function0<FirebaseAnalytics> {
   public static final FirebaseAnalyticsFactory INSTANCE = new FirebaseAnalyticsFactory();
   
   @Override
   public final FirebaseAnalytics invoke() {
      SystemContext systemContext = SystemContext.getInstance();
      return FirebaseAnalytics.getInstance(systemContext.getContext());
   }

   FirebaseAnalyticsFactory() {
      // Arity 0 matches the Function0 interface this lambda implements.
      super(0);
   }
}
