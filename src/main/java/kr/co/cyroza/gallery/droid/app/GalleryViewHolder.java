/*
 * View holder for the items of a Gallery thumbnail strip. get either inflates a new item or
 * recovers the holder stored in the recycled view's tag. The constructor applies the layout params
 * and line color and finds the corner view. Checked state and media type are read and written
 * through the ThumbImageView held by a weak reference.
 */
package kr.co.cyroza.gallery.droid.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.ui.ThumbImageView;

class GalleryViewHolder {
    public final View root;
    final public ImageView corner;
    public static final int ITEM_LAYOUT = R.layout.thumbgallery_item;

    public final WeakReference<ThumbImageView> imageViewReference;

    public static GalleryViewHolder get(View convertView, ViewGroup parent, FrameLayout.LayoutParams params, Gallery.LayoutParams paramsP) {
        // A recycled convertView is expected to be a root inflated by this class, since its tag is
        // cast back to a holder.
        return (convertView == null) ? new GalleryViewHolder(parent, params, paramsP) :
                (GalleryViewHolder) convertView.getTag();
    }

    private GalleryViewHolder(ViewGroup parent, FrameLayout.LayoutParams params, Gallery.LayoutParams paramsP) {
        root = LayoutInflater.from(parent.getContext())
                .inflate(ITEM_LAYOUT, parent, false);
        // Storing the holder as the root's tag lets get recover it when the view is recycled.
        root.setTag(this);
        imageViewReference = new WeakReference<ThumbImageView>((ThumbImageView) root.findViewById(R.id.image));
        imageViewReference.get().setLayoutParams(params);
        root.setLayoutParams(paramsP);

        imageViewReference.get().setLineColor(R.color.month_line_color);
        corner = (ImageView) root.findViewById(R.id.corner);

    }

    public void setChecked(boolean isChecked) {
        // Calls setChecked only when the state actually changes.
        if (imageViewReference.get().isChecked() != isChecked) {
            imageViewReference.get().setChecked(isChecked);
        }

    }

    /**
     * Unlike setChecked, this always sets the state, and it invalidates the view on uncheck so
     * that it redraws.
     */
    public void setCheckedForMapView(boolean isChecked) {

        imageViewReference.get().setChecked(isChecked);

        if(!isChecked) imageViewReference.get().invalidate();

    }

    public boolean isChecked() {
        return imageViewReference.get().isChecked();
    }
    public void setMediaType(int type) {
        imageViewReference.get().setMediaType(type);
    }

}
