/*
 * Map overlay that holds pins in a list and reports them to the map through size and createItem
 * once populate has run. Callers add items with addOverlay, then call ItemOverlayPopulate. When
 * there is more than one item, tapping a pin turns the previous red pin blue, turns the tapped pin
 * red and focuses it, and moves the host activity's bottom gallery to the same index. That tap
 * path requires the context to be an Activity whose layout contains R.id.bottomgallery.
 */
package kr.co.cyroza.gallery.droid.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Gallery;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

import kr.co.cyroza.gallery.droid.R;

public class MapViewItemizedOverlay extends ItemizedOverlay<OverlayItem> {

    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    private Context mContext;
    /**
     * Index of the pin currently drawn red; it starts at 0, so item 0 is reset to blue on the
     * first tap elsewhere.
     */
    private int lastPinPosition = 0;

    /**
     * Item count given by the caller, not the list size; tap handling is enabled only when it
     * exceeds 1.
     */
    private int itemLength;

    private Drawable redPin;
    private Drawable bluePin;

    public int size() {
        return mOverlays.size();
    }

    public MapViewItemizedOverlay(Drawable defaultMarker) {
        // boundCenterBottom anchors each marker's bottom center on its geographic point.
        super(boundCenterBottom(defaultMarker));
    }

    public MapViewItemizedOverlay(Drawable defaultMarker, Context _context, int length) {
        super(boundCenterBottom(defaultMarker));
        mContext = _context;
        if (bluePin == null) {
            bluePin = mContext.getResources().getDrawable(R.drawable.icon_map_pin);
        }

        if (redPin == null) {
            redPin = mContext.getResources().getDrawable(R.drawable.icon_map_pin_red);
        }
        itemLength = length;

    }

    @Override
    protected OverlayItem createItem(int i) {
        return mOverlays.get(i);
    }

    @Override
    protected boolean onTap(int index) {
        // With one item or fewer, a tap is consumed without changing pins or the gallery.
        if (itemLength > 1) {
            Gallery mBottomGallery = ((Gallery) ((Activity) mContext).findViewById(R.id.bottomgallery));
            setRedPin(index);
            mBottomGallery.setSelection(index, true);
            // Repopulates so the map picks up the changed markers.
            populate();
        }

        return true;
    }

    /**
     * For example, with lastPinPosition 0 and position 3, item 0 turns blue, item 3 turns red and
     * gains focus, and lastPinPosition becomes 3; tapping the same index again only re-marks it
     * red.
     */
    public void setRedPin(int position) {
        // display Blue pin within last pin
        if (lastPinPosition != position) {
            OverlayItem mLastItem = mOverlays.get(lastPinPosition);
            mLastItem.setMarker(boundCenterBottom(bluePin));
        }

        // display Red pin
        OverlayItem mItem = mOverlays.get(position);
        mItem.setMarker(boundCenterBottom(redPin));
        super.setFocus(mItem);

        lastPinPosition = position;
    }

    public void addOverlay(OverlayItem overlay) {
        mOverlays.add(overlay);
    }

    public Drawable getRedPin() {
        if (redPin == null) {
            redPin = mContext.getResources().getDrawable(R.drawable.icon_map_pin_red);
        }

        return redPin;
    }

    public Drawable getBluePin() {
        if (bluePin == null) {
            bluePin = mContext.getResources().getDrawable(R.drawable.icon_map_pin);
        }

        return bluePin;
    }

    /**
     * Public entry point to the protected populate, which must run after items are added.
     */
    public void ItemOverlayPopulate() {
        super.populate();
    }

}
