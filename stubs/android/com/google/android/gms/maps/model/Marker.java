// Stand-in for Google Maps' Marker (the real map needs Google Play services on a device).
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final String snippet;

    public Marker(LatLng position, String snippet) {
        this.position = position;
        this.snippet = snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getSnippet() {
        return snippet;
    }
}
