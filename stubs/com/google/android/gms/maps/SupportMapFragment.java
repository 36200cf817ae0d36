// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which no Maven registry serves
// here: only the members the app calls.
// Without the Maps service no map is ever delivered: getMapAsync keeps the callback and the fragment
// shows an empty view.
package com.google.android.gms.maps;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();

    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
    }
}
