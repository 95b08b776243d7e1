/*
 * Wraps one ReverseGeocoder lookup in a Callable so it can run on an executor; call always returns
 * null.
 */
package kr.co.cyroza.gallery.droid.imageutil;

import java.util.concurrent.Callable;

import kr.co.cyroza.gallery.droid.app.GalleryApp;
import kr.co.cyroza.gallery.droid.util.ReverseGeocoder;

/**
 * Fills the reverse-geocoding cache for one position (latlng[0] latitude, latlng[1] longitude).
 */
public class GeoCodeCacheRequest implements Callable<Void> {

    private final GalleryApp mApp;
    private final double[] mLatLng;

    public GeoCodeCacheRequest(GalleryApp app, double[] latlng) {
        mApp = app;
        mLatLng = latlng;
    }

    @Override
    public Void call() {
        // A new ReverseGeocoder is made on each call from the app's Android context; latlng needs
        // at least two elements.
        new ReverseGeocoder(mApp.getAndroidContext()).lookupAddress(mLatLng[0], mLatLng[1], true);
        return null;
    }
}
