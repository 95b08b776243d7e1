/*
 * Holds the views of one month-grid cell so an adapter can recycle cells: get either inflates a
 * new cell, whose root carries the holder as its tag, or returns the holder already stored on a
 * recycled view.
 */
package kr.co.cyroza.gallery.droid.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.ui.FilterImageView;

class CalendarGridViewHolder {
    public static final int ITEM_LAYOUT = R.layout.monthgrid_item;

    public final View root;
    public final FilterImageView imageView;
    public final TextView textDay;

    /**
     * convertView must be a view this class inflated, because its tag is cast back to the holder.
     * params are applied only to freshly inflated cells, so recycled cells keep the params they
     * were built with.
     */
    public static CalendarGridViewHolder get(View convertView, ViewGroup parent, FrameLayout.LayoutParams params) {
        if (convertView == null) {
            return new CalendarGridViewHolder(parent, params);
        }
        return (CalendarGridViewHolder) convertView.getTag();
    }

    private CalendarGridViewHolder(ViewGroup parent, FrameLayout.LayoutParams params) {
        root = LayoutInflater.from(parent.getContext()).inflate(ITEM_LAYOUT, parent, false);
        root.setTag(this);
        this.imageView = (FilterImageView) root.findViewById(R.id.image);
        this.textDay = (TextView) root.findViewById(R.id.day);
        if (params != null) {
            imageView.setLayoutParams(params);
        }
        imageView.setLineColor(R.color.month_line_color);
    }
    
    public void setMediaType(int mediaType) {
        imageView.setMediaType(mediaType);
    }
}
