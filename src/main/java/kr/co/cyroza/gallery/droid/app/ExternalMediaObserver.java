/*
 * A content observer that only raises a flag when observed data changes, for callers to poll with
 * isChanged and reset with setChanged(false).
 */
package kr.co.cyroza.gallery.droid.app;

import android.database.ContentObserver;
import android.os.Handler;

public class ExternalMediaObserver extends ContentObserver {

	private static final String TAG = "ExternalMediaObserver";
	
	private boolean changed = false;

	/**
	 * The Handler binds to the constructing thread's Looper.
	 */
	public ExternalMediaObserver() {
		super(new Handler());
	}

	public static ExternalMediaObserver newInstance() {
		return new ExternalMediaObserver();
	}

	/**
	 * Self-change notifications leave the flag untouched.
	 */
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		if (!selfChange) {
			changed = true;
		}
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}
}
