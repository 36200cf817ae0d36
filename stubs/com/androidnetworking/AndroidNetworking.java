// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), which no Maven
// registry serves: only the members the app calls. Downloads go through OkHttp.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public final class AndroidNetworking {
    private AndroidNetworking() {
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }
}
