// Stand-in for Google Maps' Marker: keeps its icon and current position; draws nothing.
package com.google.android.gms.maps.model;

public class Marker {
    public final BitmapDescriptor icon;
    private LatLng position;

    public Marker(MarkerOptions options) {
        icon = options.icon;
        position = options.position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
