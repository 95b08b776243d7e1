/*
 * ViewPager whose swipe paging can be switched off: when disabled it never intercepts touches, so
 * they go to child views. Exceptions from the base interception are swallowed and treated as not
 * intercepting.
 */
package kr.co.cyroza.gallery.droid.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
	final String TAG = "CustomViewPager";
	private boolean enabled;

	public CustomViewPager(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    this.enabled = true;
	}
	
	public CustomViewPager(Context context) {
	    super(context);
	    this.enabled = true;
	}
	 
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		if(this.enabled){			
			try{
				return super.onInterceptTouchEvent(event);	
			}catch(Exception e) {}
		}
		return false;
	}

	public void setPagingEnabled(boolean enabled) {
	    this.enabled = enabled;
	}
}
