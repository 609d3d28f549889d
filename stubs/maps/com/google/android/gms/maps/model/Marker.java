// Stand-in for Google's map renderer (play-services-maps): a marker that stays on its map until
// removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final List<Marker> map;

    public Marker(LatLng position, List<Marker> map) {
        this.position = position;
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        map.remove(this);
    }
}
