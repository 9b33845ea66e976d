// Stand-in for Google Maps' BitmapDescriptor (the real map needs Google Play services on a device):
// it holds the drawable resource that a marker shows.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
