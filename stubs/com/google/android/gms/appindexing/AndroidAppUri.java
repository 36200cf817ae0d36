// Stand-in for Google App Indexing (com.google.android.gms:play-services-appindexing), which no Maven
// registry serves: only the members the app calls. An android-app://package/scheme/host/path uri.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class AndroidAppUri {
    private final Uri uri;

    private AndroidAppUri(Uri uri) {
        this.uri = uri;
    }

    public static AndroidAppUri newAndroidAppUri(Uri uri) {
        if (!"android-app".equals(uri.getScheme()) || uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IllegalArgumentException("AndroidAppUri must use the android-app scheme with a package name: " + uri);
        }
        return new AndroidAppUri(uri);
    }

    public String getPackageName() {
        return uri.getHost();
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
