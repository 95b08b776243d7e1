/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * Only what the app calls; it draws no map and keeps what the app sets.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** A pin of an ItemizedOverlay. */
public class OverlayItem {

    private final GeoPoint mPoint;
    private final String mTitle;
    private final String mSnippet;
    private Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /** Sets the pin's own marker; null means the overlay's default. */
    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    public Drawable getMarker(int stateBitset) {
        return mMarker;
    }
}
