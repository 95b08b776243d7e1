/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * Only what the app calls; it draws no map and keeps what the app sets.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** The map view: inflated from XML, keeps its controller, overlays and display flags. */
public class MapView extends ViewGroup {

    private final MapController mController = new MapController();
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private boolean mSatellite;
    private boolean mBuiltInZoomControls;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return mController;
    }

    /** The overlays drawn over the map, in order; the list is the map's own. */
    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public void setBuiltInZoomControls(boolean on) {
        mBuiltInZoomControls = on;
    }

    public void setSatellite(boolean on) {
        mSatellite = on;
    }

    public boolean isSatellite() {
        return mSatellite;
    }

    /**
     * Null until a centre is set; the real map always has one.
     */
    public GeoPoint getMapCenter() {
        return mController.mCenter;
    }

    /**
     * Lays out no children, unlike the real MapView.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
