// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which no Maven registry serves
// here: only the members the app calls.
// The fragment's view is an empty one: no map is drawn. Once it exists, getMapAsync's callbacks get
// the map (its camera, overlays and projection over the view's size), posted as the real map does.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private GoogleMap map;

    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        deliver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        map = new GoogleMap(view);
        deliver();
    }

    private void deliver() {
        if (map == null) return;
        getView().post(() -> {
            while (!callbacks.isEmpty()) {
                callbacks.remove(0).onMapReady(map);
            }
        });
    }
}
