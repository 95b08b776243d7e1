package kr.co.cyroza.gallery.droid.data;

import android.graphics.drawable.Drawable;

/**
 * An item of the popup menu bar (ui/PopupMenuBar).
 */
public class ActionItem {

	private final int mActionId;
	private final String mTitle;
	private final Drawable mIcon;

	/**
	 * The fields are final, so an item's id, title and icon never change after it is built.
	 */
	public ActionItem(int actionId, String title, Drawable icon) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	/** No item keeps the bar open after a click. */
	public boolean isSticky() {
		return false;
	}
}
