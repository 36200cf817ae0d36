/*
 * Holds a process-wide OkHttpClient that must be assigned to client before getClient is called,
 * since getClient throws UninitializedPropertyAccessException while client is null.
 */
package rs.lib.mp.net;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.OkHttpClient;

public final class HttpClientHolder {
    public static OkHttpClient client;

    private HttpClientHolder() {
    }

    public static final OkHttpClient getClient() {
        OkHttpClient current = client;
        if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("client");
            throw null;
        }
        return current;
    }

    static {
        new HttpClientHolder();
    }
}
