/*
 * Looks up an address for a latitude and longitude and keeps it in a local SQLite cache shared by
 * every instance through the static sCache, opened lazily by getCache. lookupAddress reads the
 * cache row for the rounded position and current locale; otherwise it asks Geocoder for one
 * result, stores its seven fields and returns them as an Address. getStrFullAddress joins those
 * fields into one line.
 */
package kr.co.cyroza.gallery.droid.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Locale;

import kr.co.cyroza.gallery.droid.app.GeoCodeService;

/**
 * Addresses for a position through android.location.Geocoder, kept in the "rev_geocoding" cache
 * (an SQLite file in the cache dir, one row per position and locale).
 */
public class ReverseGeocoder {

    private static final String TAG = "ReverseGeocoder";

    /**
     * The column order matches the fields array in lookupAddress and the loop that copies them by
     * index.
     */
    private static final String[] COLUMNS = {
        "country_name", "country_code", "admin_area", "sub_admin_area", "locality", "sub_locality", "thoroughfare"
    };

    private static SQLiteDatabase sCache;

    private final Context mContext;

    public ReverseGeocoder(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so that two threads do not both open the file. The table is created only if
     * absent.
     */
    private static synchronized SQLiteDatabase getCache(Context context) {
        if (sCache == null) {
            sCache = SQLiteDatabase.openOrCreateDatabase(new File(context.getCacheDir(), GeoCodeService.GEO_CACHE_FILE), null);
            sCache.execSQL("CREATE TABLE IF NOT EXISTS address (lat INTEGER, lng INTEGER, locale TEXT, "
                    + "country_name TEXT, country_code TEXT, admin_area TEXT, sub_admin_area TEXT, "
                    + "locality TEXT, sub_locality TEXT, thoroughfare TEXT, PRIMARY KEY (lat, lng, locale))");
        }
        return sCache;
    }

    /**
     * Address of a position in degrees, from the cache when useCache is set and it holds one. Null when none is known.
     */
    public Address lookupAddress(double lat, double lng, boolean useCache) {
        Locale locale = Locale.getDefault();
        // Positions are keyed in millionths of a degree, e.g. 37.5665 gives 37566500, so positions
        // that round alike share one row. The locale is part of the key, so another locale fetches
        // again.
        String[] key = {String.valueOf(Math.round(lat * 1E6)), String.valueOf(Math.round(lng * 1E6)), locale.toString()};
        ContentValues values = new ContentValues();
        try {
            SQLiteDatabase db = getCache(mContext);
            // With useCache false the cache is not read, but the fresh result still replaces the
            // row below.
            if (useCache) {
                Cursor c = db.query("address", COLUMNS, "lat = ? and lng = ? and locale = ?", key, null, null, null);
                try {
                    if (c.moveToFirst()) {
                        DatabaseUtils.cursorRowToContentValues(c, values);
                        return toAddress(values, locale);
                    }
                } finally {
                    c.close();
                }
            }

            // An IOException or other failure from the geocoder lands in the catch and yields
            // null, and nothing is cached.
            List<Address> list = new Geocoder(mContext, locale).getFromLocation(lat, lng, 1);
            if (list == null || list.isEmpty()) return null;
            Address a = list.get(0);
            String[] fields = {a.getCountryName(), a.getCountryCode(), a.getAdminArea(), a.getSubAdminArea(),
                    a.getLocality(), a.getSubLocality(), a.getThoroughfare()};
            for (int i = 0; i < COLUMNS.length; i++) {
                values.put(COLUMNS[i], fields[i]);
            }
            values.put("lat", key[0]);
            values.put("lng", key[1]);
            values.put("locale", key[2]);
            db.insertWithOnConflict("address", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            return toAddress(values, locale);
        } catch (Exception e) {
            Log.w(TAG, e);
            return null;
        }
    }

    private static Address toAddress(ContentValues v, Locale locale) {
        // Only the seven cached fields are set and other Address fields stay unset, so a fresh and
        // a cached lookup give the same shape.
        Address a = new Address(locale);
        a.setCountryName(v.getAsString("country_name"));
        a.setCountryCode(v.getAsString("country_code"));
        a.setAdminArea(v.getAsString("admin_area"));
        a.setSubAdminArea(v.getAsString("sub_admin_area"));
        a.setLocality(v.getAsString("locality"));
        a.setSubLocality(v.getAsString("sub_locality"));
        a.setThoroughfare(v.getAsString("thoroughfare"));
        return a;
    }

    /**
     * Full address of a position: thoroughfare, sub-locality, locality, admin area and country. Null when none is known.
     */
    public String getStrFullAddress(double lat, double lng) {
        Address a = lookupAddress(lat, lng, true);
        if (a == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String s : new String[]{a.getThoroughfare(), a.getSubLocality(), a.getLocality(), a.getAdminArea(), a.getCountryName()}) {
            // Skips null, blank and literal "null" parts and trims the rest. For example, no
            // thoroughfare, locality Seoul and country South Korea give "Seoul, South Korea". If
            // every part is skipped, the result is an empty string, not null.
            if (s != null && s.trim().length() > 0 && !s.equals("null")) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(s.trim());
            }
        }
        return sb.toString();
    }
}
