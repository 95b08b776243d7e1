/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * Only what the app calls; it draws no map and keeps what the app sets.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** A pin of an ItemizedOverlay. */
public class OverlayItem {

    private final GeoPoint mPoint;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        // Title and snippet are dropped; the real item keeps them.
        mPoint = point;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    /** The pin's own marker is only drawn by the real map. */
    public void setMarker(Drawable marker) {
    }
}
