// Stand-in for Google Maps' GoogleMap (a renderer that needs Google Play services on a device). It keeps
// what it is given; each marker and line shows as a plain view in the map fragment's container, tagged
// with its Marker or Polyline, and a tap on a marker's view goes to the OnMarkerClickListener.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final ViewGroup container;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private CameraUpdate camera;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private int mapType = MAP_TYPE_NORMAL;

    GoogleMap(ViewGroup container) {
        this.container = container;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options.getPosition(), options.getSnippet());
        ImageView view = new ImageView(container.getContext());
        // With no icon the view stays blank, while the library draws its default marker.
        if (options.getIcon() != null) view.setImageResource(options.getIcon().getResourceId());
        view.setContentDescription(options.getTitle());
        view.setTag(marker);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener's result is ignored here. In the library, false moves the camera to
                // the marker and opens its info window.
                if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
            }
        });
        container.addView(view);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options.getPoints());
        View view = new View(container.getContext());
        view.setBackgroundColor(options.getColor());
        view.setMinimumHeight((int) options.getWidth());
        view.setTag(polyline);
        container.addView(view);
        return polyline;
    }

    public void clear() {
        container.removeAllViews();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * Nothing in this stub calls this listener, so no map tap reaches it, unlike the library.
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }
}
