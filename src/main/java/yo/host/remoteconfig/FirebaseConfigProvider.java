/*
 * Adapts Firebase Remote Config to the AssetSource interface, reusing that interface's method
 * names for config operations. loadBitmap sets defaults from an XML resource, and getLength,
 * readText and exists read long, string and boolean values. getBitmapById fetches with a cache
 * expiration in seconds, setEnabled toggles developer mode, and clearCache activates fetched
 * values. The Firebase instance is obtained lazily on first access through FirebaseConfigFactory.
 */
package yo.host.remoteconfig;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import app.core.AssetSource;
import rs.lib.mp.task.Task2;

public final class FirebaseConfigProvider implements AssetSource {
	private final Lazy remoteConfig$delegate;

	public FirebaseConfigProvider() {
		// The lazy delegate defers Firebase initialization until a config value or setting is
		// first touched.
		this.remoteConfig$delegate = LazyKt.lazy(FirebaseConfigFactory.instance);
	}

	@Override
	public Task2 loadBitmap(Context context, int resId) {
		Intrinsics.checkNotNullParameter(context, "context");
		// The context is only checked for null; the returned task loads the defaults resource
		// itself.
		return new SetRemoteDefaultsTask(resId);
	}

	@Override
	public long getLength(String key) {
		Intrinsics.checkNotNullParameter(key, "key");
		return this.getFirebaseConfig().getLong(key);
	}

	@Override
	public String readText(String key) {
		Intrinsics.checkNotNullParameter(key, "key");
		String string = this.getFirebaseConfig().getString(key);
		Intrinsics.checkNotNullExpressionValue(string, "native.getString(key)");
		return string;
	}

	@Override
	public Task2 getBitmapById(long delaySec) {
		return new RemoteConfigFetchTask(delaySec);
	}

	@Override
	public void setEnabled(boolean b) {
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.setDeveloperModeEnabled(b)
				.build();
		Intrinsics.checkNotNullExpressionValue(configSettings, "FirebaseRemoteConfigSett\u2026d(b)\n            .build()");
		this.getFirebaseConfig().setConfigSettings(configSettings);
	}

	@Override
	public boolean exists(String key) {
		Intrinsics.checkNotNullParameter(key, "key");
		return this.getFirebaseConfig().getBoolean(key);
	}

	@Override
	public void clearCache() {
		// Makes the last fetched values the active ones; the controller calls this after a
		// successful download.
		this.getFirebaseConfig().activateFetched();
	}

	private final FirebaseRemoteConfig getFirebaseConfig() {
		return (FirebaseRemoteConfig)this.remoteConfig$delegate.getValue();
	}

}
