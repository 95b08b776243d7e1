/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * Only what the app calls; it draws no map and keeps what the app sets.
 */
package com.google.android.maps;

/** Moves a MapView: keeps its zoom level and centre. */
public class MapController {

    int mZoom = 1;
    GeoPoint mCenter;

    MapController() {
    }

    /** Returns the new zoom level. */
    public int setZoom(int zoomLevel) {
        // Not clamped here, unlike the real map.
        return mZoom = zoomLevel;
    }

    public void setCenter(GeoPoint point) {
        mCenter = point;
    }

    public void animateTo(GeoPoint point) {
        mCenter = point;
    }
}
