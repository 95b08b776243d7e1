/*
 * Shows where media were taken on a map, driven by a params bundle in the launching intent. In
 * detail mode it shows one red pin at the given coordinates on a full-height map. In location mode
 * it loads an item list through LocationSet, drops one blue pin per item, attaches a bottom
 * ImageGalleryView tied to the overlay, and centers on the first item. Image and video observers
 * are registered only while the activity is stopped; a change seen then makes onResume clear the
 * overlays and rebuild them. The map/satellite choice is saved in onPause and restored in
 * onRestart.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.ImageObject;
import kr.co.cyroza.gallery.droid.data.LocationSet;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.VideoObject;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public class MapViewActivity extends MapActivity {

    private MapView mapView;
    MapViewItemizedOverlay itemizedoverlay;
    /**
     * Holds INDEX_TOG_MAP or INDEX_TOG_SAT, written in onPause and read in onRestart.
     */
    private int STATUS_TOGGLE_BTN = 0;

    public static final String EXTRA_PARAMS = "extra_params";
    public static final String EXTRA_PARMS_TILTE = "extra_parms_title";
    public static final String EXTRA_PARMS_PARENT = "extra_parms_parent";
    public static final String EXTRA_PARMS_LATITUDE = "extra_parms_latitude";
    public static final String EXTRA_PARMS_LONGITUDE = "extra_parms_longitude";

    /**
     * Values of EXTRA_PARMS_PARENT that select detail or location mode in onResume.
     */
    public static final int INDEX_PARENT_DETAIL = 0;
    public static final int INDEX_PARENT_LOCATION = 1;
    /**
     * Passed to the bottom gallery as its parent key.
     */
    public static final int INDEX_LOCATION = R.string.tab_title_location;

    public static final int INDEX_TOG_MAP = 0;
    public static final int INDEX_TOG_SAT = 1;

    private ImageGalleryView mBottomGallery;

    private MediaObject[] mediaObjectSet;

    private boolean onCreate = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mapview);
        // mapView is looked up later, in onResume; init, setPin and onRestart all rely on that
        // lookup having happened.
        onCreate = true;
    }

    /**
     * Both modes start at zoom 16 in map (not satellite) mode with no built-in zoom controls;
     * detail mode stretches the map to fill its parent and hides the address text, while location
     * mode shrinks it to leave room for the bottom gallery.
     */
    private void init(boolean isDetail) {
        mapView.getController().setZoom(16);
        mapView.setBuiltInZoomControls(false);
        mapView.setSatellite(false);

        if (isDetail) {
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(mapView.getLayoutParams());
            p.height = RelativeLayout.LayoutParams.FILL_PARENT;
            mapView.setLayoutParams(p);

            setLayout();

            findViewById(R.id.tv_addr).setVisibility(View.GONE);
        } else {
            // Posting to the map view delays the resize until the view is attached and has layout
            // params to copy.
            mapView.post(new Runnable() {

                @Override
                public void run() {
                    // Height comes from the system configuration's orientation, so it differs
                    // between portrait and landscape.
                    final int HEIGHT = GalleryUtils.getMapViewHeight(MapViewActivity.this,
                            Resources.getSystem().getConfiguration().orientation);

                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(mapView.getLayoutParams());
                    p.height = HEIGHT;
                    mapView.setLayoutParams(p);

                    setLayout();
                }
            });
        }
    }

    private void setLayout() {
        RelativeLayout mMenuBar = (RelativeLayout) findViewById(R.id.map_menu_bar);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(mMenuBar.getLayoutParams());
        // The menu bar is fixed to the action bar height dimension.
        p.height = getResources().getDimensionPixelSize(R.dimen.actionbar_height);
        mMenuBar.setLayoutParams(p);

        RelativeLayout moveBack = (RelativeLayout) findViewById(R.id.map_icon_group);
        moveBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        moveBack.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The pressed color shows on touch-down and clears on touch-up; returning false
                // lets the click listener still fire.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(getResources().getColor(R.color.mapview_backbutton_actiondown));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }

                return false;
            }
        });

        ImageView toggleMap = (ImageView) findViewById(R.id.iv_tog_map);
        toggleMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The icon shows the mode a tap would switch to: the satellite button while in map
                // mode, and the map button while in satellite mode.
                if (mapView.isSatellite()) {
                    ((ImageView) v).setImageResource(R.drawable.btn_satellite);
                    mapView.setSatellite(false);
                } else {
                    ((ImageView) v).setImageResource(R.drawable.btn_map);
                    mapView.setSatellite(true);
                }
            }
        });
    }

    /**
     * MapActivity requires this; the map never displays a route.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        ImageView mTogMap = (ImageView) findViewById(R.id.iv_tog_map);
        // Brings the map and its toggle icon back to the mode saved in onPause.
        if (getSTATUS_TOGGLE_BTN() == INDEX_TOG_SAT) {
            mTogMap.setImageResource(R.drawable.btn_map);
            mapView.setSatellite(true);

        } else {
            mTogMap.setImageResource(R.drawable.btn_satellite);
            mapView.setSatellite(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // mapView is null if onResume never reached the lookup, in which case map mode is saved.
        if (mapView != null && mapView.isSatellite()) {
            setSTATUS_TOGGLE_BTN(INDEX_TOG_SAT);
        } else {
            setSTATUS_TOGGLE_BTN(INDEX_TOG_MAP);
        }
    }

    /**
     * Google map View oriented Pin set
     */
    private void setPin() {
        // Adds one pin per item in array order, so overlay index i matches gallery position i,
        // which onTap relies on. Degrees become integer microdegrees, for example 37.5665 * 1E6 =
        // 37566500, with the cast truncating any fraction.
        List<Overlay> mapOverlays = mapView.getOverlays();

        for (int i = 0; i < mediaObjectSet.length; i++) {
            GeoPoint point = new GeoPoint((int) (mediaObjectSet[i].mLatitude * 1E6),
                    (int) (mediaObjectSet[i].mLongitude * 1E6));

            OverlayItem overlayitem = new OverlayItem(point, "", "");
            itemizedoverlay.addOverlay(overlayitem);
        }

        // Populate runs once, after all pins are added, so the overlay reads the full list.
        itemizedoverlay.ItemOverlayPopulate();
        // The overlay is added again on each rebuild; onResume clears the overlay list first when
        // a change was seen.
        mapOverlays.add(itemizedoverlay);
    }

    private void setSinglePin(GeoPoint geoPoint) {
        List<Overlay> mapOverlays = mapView.getOverlays();

        OverlayItem overlayitem = new OverlayItem(geoPoint, "", "");
        itemizedoverlay.addOverlay(overlayitem);

        itemizedoverlay.ItemOverlayPopulate();
        mapOverlays.add(itemizedoverlay);
    }

    /**
     * mBottomGallery is created only in location mode.
     */
    public void setBottomData(int parentKey, String title, long key, MediaObject[] list) {
        mBottomGallery.setBottomData(parentKey, title, key, list);
    }

    private int getSTATUS_TOGGLE_BTN() {
        return STATUS_TOGGLE_BTN;
    }

    private void setSTATUS_TOGGLE_BTN(int sTATUS_TOGGLE_BTN) {
        STATUS_TOGGLE_BTN = sTATUS_TOGGLE_BTN;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Builds the map on a first resume, or rebuilds it when media changed while the activity
        // was stopped.
        if (onCreate || isChanged()) {
            if (isChanged()) {
                // Drops the previous overlay so pins are not stacked on top of the old ones.
                mapView.getOverlays().clear();
            }

            /**
             * get Intent Data
             */
            if (getIntent().getBundleExtra(EXTRA_PARAMS) == null) {
                // Without a params bundle there is nothing to show, so the activity closes.
                finish();
                return;
            }

            Bundle bundle = getIntent().getBundleExtra(EXTRA_PARAMS);
            String title = bundle.getString(EXTRA_PARMS_TILTE);

            // init field
            mapView = (MapView) findViewById(R.id.map_view);
            TextView _title = (TextView) findViewById(R.id.tv_title);
            _title.setText(title);

            // Detail mode: coordinates come straight from the bundle.
            if (bundle.getInt(EXTRA_PARMS_PARENT) == INDEX_PARENT_DETAIL) {
                init(true);
                GeoPoint point = new GeoPoint((int) (bundle.getDouble(EXTRA_PARMS_LATITUDE) * 1E6),
                        (int) (bundle.getDouble(EXTRA_PARMS_LONGITUDE) * 1E6));

                Drawable icon = getResources().getDrawable(R.drawable.icon_map_pin_red);
                // Length 1 means onTap does no pin or gallery switching for the single pin.
                itemizedoverlay = new MapViewItemizedOverlay(icon, this, 1);

                setSinglePin(point);
                // Centers the map on the pin.
                mapView.getController().animateTo(point);

            } else if (bundle.getInt(EXTRA_PARMS_PARENT) == INDEX_PARENT_LOCATION) {
                // Location mode: items are loaded from the database using the bundle's parameters.
                mediaObjectSet = LocationSet.loadLocationItemList(
                        (GalleryApp) super.getApplication(), bundle);

                // A null or empty list closes the activity.
                if (mediaObjectSet != null && mediaObjectSet.length != 0) {
                    long key = bundle.getLong("key");
                    init(false);

                    Drawable icon = getResources().getDrawable(R.drawable.icon_map_pin);
                    // Passing the item count enables tap-to-select in the overlay when there is
                    // more than one pin.
                    itemizedoverlay = new MapViewItemizedOverlay(icon, this, mediaObjectSet.length);

                    setPin();

                    // The gallery receives the overlay so both refer to the same pins.
                    mBottomGallery = new ImageGalleryView(this, findViewById(R.id.root),
                            itemizedoverlay);
                    mBottomGallery.setBottomData(INDEX_LOCATION, title, key, mediaObjectSet);

                    // The map opens centered on the first item of the list.
                    GeoPoint point = new GeoPoint((int) (mediaObjectSet[0].mLatitude * 1E6),
                            (int) (mediaObjectSet[0].mLongitude * 1E6));
                    mapView.getController().animateTo(point);

                } else {
                    finish();
                }
            }

            // Reached even after finish() in the empty-list case, so the flags are still reset.
            onCreate = false;
            setChanged(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getApplication().getContentResolver().unregisterContentObserver(imageObserver);
        getApplication().getContentResolver().unregisterContentObserver(videoObserver);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Observers are detached while the activity is visible.
        getApplication().getContentResolver().unregisterContentObserver(imageObserver);
        getApplication().getContentResolver().unregisterContentObserver(videoObserver);
    }

    @Override
    public void onStop() {
        super.onStop();

        // While stopped, changes under the image and video URIs set the flags that onResume
        // checks.
        getApplication().getContentResolver().registerContentObserver(
                ImageObject.URI, true, imageObserver);
        getApplication().getContentResolver().registerContentObserver(
                VideoObject.URI, true, videoObserver);
    }

    private final ExternalMediaObserver imageObserver = ExternalMediaObserver.newInstance();
    private final ExternalMediaObserver videoObserver = ExternalMediaObserver.newInstance();

    /**
     * True if either observer recorded a change since the last reset.
     */
    public boolean isChanged() {
        return imageObserver.isChanged() || videoObserver.isChanged();
    }

    public void setChanged(boolean bool) {
        imageObserver.setChanged(bool);
        videoObserver.setChanged(bool);
    }
}
