/*
 * Kotlin zero-argument function that FirebaseConfigProvider passes to its lazy delegate. On
 * invoke, it initializes Firebase with the context from SystemContext and then returns the Remote
 * Config singleton, so the app is set up before the config is first used.
 */
package yo.host.remoteconfig;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.core.SystemContext;

final class FirebaseConfigFactory extends Lambda<FirebaseRemoteConfig> implements Function0<FirebaseRemoteConfig> {
	public static final FirebaseConfigFactory instance = new FirebaseConfigFactory();

	@Override
	public final FirebaseRemoteConfig invoke() {
		FirebaseApp.initializeApp(SystemContext.getInstance().getContext());
		return FirebaseRemoteConfig.getInstance();
	}

	FirebaseConfigFactory() {
		// The 0 passed to Lambda is the arity of this zero-argument function.
		super(0);
	}
}
