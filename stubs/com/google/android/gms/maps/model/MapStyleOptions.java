// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which no Maven registry serves
// here: only the members the app calls.
// Keeps the style JSON read from the raw resource.
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream stream = context.getResources().openRawResource(resourceId)) {
            byte[] bytes = new byte[stream.available()];
            int count = stream.read(bytes);
            return new MapStyleOptions(new String(bytes, 0, Math.max(count, 0), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("Style resource not readable: " + resourceId, e);
        }
    }
}
