/*
 * Caches the child views of one thumbnail grid or list item so an adapter can reuse recycled
 * views. The holder is stored as a tag on its root, keyed by the layout resource id of its view
 * type. A recycled view inflated for the other type has no tag under that key, so it gets a new
 * holder. Checked state, media type and duration are forwarded to the ThumbImageView, which is
 * held through a SoftReference.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.SoftReference;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.ui.ThumbImageView;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public class GridViewHolder {
	private static final String TAG = "GridViewHolder";
	
	/**
	 * A view type is used as an index into GRID_ITEM_LAYOUT: 0 selects thumbgrid_item and 1
	 * selects thumblist_item.
	 */
	public static final int VIEW_TYPE_SIMPLE = 0;
	public static final int VIEW_TYPE_DETAIL = 1;
	
	public static final int GRID_ITEM_LAYOUT[] = new int[] {
		R.layout.thumbgrid_item,
		R.layout.thumblist_item,
	};
	
	public final View root;
	public final SoftReference<ThumbImageView> imageViewReference;
	
	public final ImageView corner;
	public final TextView textName;
	public final TextView textDate;
	public final TextView textPath;
	public final TextView textExif;

	/**
	 * When a holder is reused, its root is the convertView; otherwise the caller must put
	 * holder.root into the list. The thumbnail size is applied only when a new holder is built.
	 */
	public static GridViewHolder get(View convertView, ViewGroup parent, int viewType, FrameLayout.LayoutParams mImageThumbSize) {
		if ((convertView == null) || (convertView.getTag(GRID_ITEM_LAYOUT[viewType]) == null)) {
			return new GridViewHolder(parent, viewType, mImageThumbSize);
		} else {
			return (GridViewHolder) convertView.getTag(GRID_ITEM_LAYOUT[viewType]);
		}
	}
	
	private GridViewHolder(ViewGroup parent, int viewType, FrameLayout.LayoutParams mImageThumbSize) {
		final int layoutId = GRID_ITEM_LAYOUT[viewType];
		root = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
		// The layout id serves as the tag key, and it is what get() looks up to tell the two item
		// types apart.
		root.setTag(layoutId, this);
		
		imageViewReference = new SoftReference<ThumbImageView>((ThumbImageView)root.findViewById(R.id.image));

		if (viewType == VIEW_TYPE_SIMPLE) {
			// The simple type binds no text views, so these stay null and callers must check the
			// view type before using them.
			textName = null;
			textDate = null;
			textPath = null;
			textExif = null;
			corner = (ImageView) root.findViewById(R.id.corner);
		} else {
			textName = (TextView) root.findViewById(R.id.display_name);
			textDate = (TextView) root.findViewById(R.id.datetaken);
			textPath = (TextView) root.findViewById(R.id.mediapath);
			textExif = (TextView) root.findViewById(R.id.detailinfo);
			corner = (ImageView) root.findViewById(R.id.corner);
		}
		
		imageViewReference.get().setLayoutParams(mImageThumbSize);
	}

	/**
	 * Calls the image view only when the requested state differs from the current one.
	 */
	public void setChecked(boolean checked) {
		if (imageViewReference.get().isChecked() != checked) {
			imageViewReference.get().setChecked(checked);
		}
	}
	
	public boolean isChecked() {
		return imageViewReference.get().isChecked();
	}

	public void setMediaType(int type) {
		imageViewReference.get().setMediaType(type);
	}

	public void setDuration(Context context, int duration) {
			// The duration is formatted into text by GalleryUtils before it reaches the image
			// view.
			imageViewReference.get().setDuration(GalleryUtils.formatDuration(context, duration));
	}
	
}
