/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * Only what the app calls; it draws no map and keeps what the app sets.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/** An overlay of pins, built by populate() from the subclass's createItem(i) for i < size(). */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final ArrayList<Item> mItems = new ArrayList<Item>();
    private Item mFocus;

    /** The default marker is only drawn by the real map. */
    public ItemizedOverlay(Drawable defaultMarker) {
    }

    /** Sets the drawable's bounds so that its bottom centre is the pin's point. */
    protected static Drawable boundCenterBottom(Drawable d) {
        int w = d.getIntrinsicWidth();
        d.setBounds(-w / 2, -d.getIntrinsicHeight(), w - w / 2, 0);
        return d;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        mItems.clear();
        for (int i = 0; i < size(); i++) {
            mItems.add(createItem(i));
        }
    }

    public final Item getItem(int position) {
        return mItems.get(position);
    }

    public void setFocus(Item item) {
        mFocus = item;
    }

    public Item getFocus() {
        return mFocus;
    }

    /** Called when the pin at index is tapped. */
    protected boolean onTap(int index) {
        return false;
    }

    /** A tap on the map at p: taps the pin standing on that point, if any. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        // Only an exact coordinate match counts here; the real map hit-tests each marker's bounds
        // on screen.
        for (int i = 0; i < mItems.size(); i++) {
            GeoPoint q = mItems.get(i).getPoint();
            if (q.getLatitudeE6() == p.getLatitudeE6() && q.getLongitudeE6() == p.getLongitudeE6()) {
                return onTap(i);
            }
        }
        return false;
    }
}
