/*
 * Hosts a single list fragment chosen by a string resource id passed in the intent, and sets the
 * action bar title and icon to match. openFragment stores that resource's text in the static
 * mFragmentTag. reload, refreshAlbumOrTag and onDestroy later use that tag to find the fragment.
 * The album, tag and location fragments are also published through static DataChangeListener
 * fields. On resume, when isChanged reports true, the database table is reloaded and then the
 * fragment is reloaded.
 */
package kr.co.cyroza.gallery.droid.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.DBAdapter;

public class ImageGridActivity extends GalleryActivity {

	private static final String TAG ="ImageGridFragment";

	public static final String KEY_MEDIA_PATH = "media_path";
	public static final String KEY_TITLE = "key_title";
	public static final String KEY_FRAGMENT_INDEX = "tab_path";
	public static final String KEY_EXTERNAL = "key_external";
	/**
	 * Static, so it is shared by every instance, and the most recent openFragment call sets it.
	 */
	private static String mFragmentTag = "";
	protected ActionBar mActionBar;

	/**
	 * These are assigned only when openFragment adds a new fragment, not when a fragment with the
	 * tag already exists.
	 */
	public static DataChangeListener AlbumListener = null;
	public static DataChangeListener TagListener = null;
	public static DataChangeListener LocationListener = null;


	public static interface DataChangeListener {
		public void onChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so it is in place when the window is set up.
        setTheme(R.style.Theme_Basic_Group);
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		mActionBar.setTitle(getIntent().getStringExtra(KEY_TITLE));
		// The extra is required. With the default of -1, getString at the start of openFragment
		// throws Resources.NotFoundException.
		openFragment(getIntent().getIntExtra(KEY_FRAGMENT_INDEX, -1));
	}

	/**
	 * fragment_path is a string resource id, used both as the switch key and, through its text, as
	 * the fragment tag. An id matching no case sets the tag but adds nothing and leaves the icon
	 * unchanged.
	 */
	public void openFragment(int fragment_path) {
		mFragmentTag = getResources().getString(fragment_path);

		switch (fragment_path) {
		case R.string.tab_title_folder:
			// The tag lookup avoids adding a second copy when the fragment manager already holds
			// one, for example after the activity is recreated.
			if (getSupportFragmentManager().findFragmentByTag(mFragmentTag) == null ) {

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(android.R.id.content, new FolderItemFragment(), mFragmentTag);
				ft.commit();
			}
			mActionBar.setIcon(R.drawable.icon_title_folder);
			break;
		case R.string.tab_title_album:
			AlbumItemFragment fragment;
			if (getSupportFragmentManager().findFragmentByTag(mFragmentTag) == null ) {
				fragment = new AlbumItemFragment();
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(android.R.id.content, fragment, mFragmentTag);
				ft.commit();
				AlbumListener = fragment;
			}
			mActionBar.setIcon(R.drawable.icon_title_album);
			break;
		case R.string.tab_title_tag:
			TagItemFragment tagfragment;
			if (getSupportFragmentManager().findFragmentByTag(mFragmentTag) ==
			null) {

				tagfragment = new TagItemFragment();

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(android.R.id.content, tagfragment, mFragmentTag);
				ft.commit();
				TagListener = tagfragment;
			}
			mActionBar.setIcon(R.drawable.icon_title_tag);
			break;
		case R.string.tab_title_calendar:
			if (getSupportFragmentManager().findFragmentByTag(mFragmentTag) == null ) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(android.R.id.content, new CalendarItemFragment(), mFragmentTag);
				ft.commit();
			}
			mActionBar.setIcon(R.drawable.icon_title_calendar);
			break;
		case R.string.tab_title_location:

			if (getSupportFragmentManager().findFragmentByTag(mFragmentTag) == null ) {
				LocationItemFragment locationfragment = new LocationItemFragment();
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(android.R.id.content, locationfragment, mFragmentTag);
				ft.commit();
				LocationListener = locationfragment;
			}
			mActionBar.setIcon(R.drawable.icon_title_location);
			break;
		case R.string.tab_title_lock_folder:

			if (getSupportFragmentManager().findFragmentByTag(mFragmentTag) == null ) {

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(android.R.id.content, new LockFolderItemFragment(), mFragmentTag);
				ft.commit();
			}
			mActionBar.setIcon(R.drawable.icon_title_lock);
			break;
		}
	}


	/**
	 * Only a fragment that is an ImageGridFragment is reloaded. Any other fragment, or no fragment
	 * at all, is ignored.
	 */
	private void reload() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(mFragmentTag);

		if(fragment instanceof ImageGridFragment){
			ImageGridFragment ifragment = (ImageGridFragment)fragment;
			if( ifragment != null )
				ifragment.reload();
		}


	}

	@Override
	protected void onResume() {
		super.onResume();

		// The table reload runs before the fragment reload, so the fragment reads the refreshed
		// data.
		if (isChanged()) {
			DBAdapter db = new DBAdapter(getApplicationContext());
			db.reloadDBTable();
			reload();
		}
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.detach(getSupportFragmentManager().findFragmentByTag(mFragmentTag));
		// Reflection nulls every non-static field declared by the runtime class, which here is
		// mActionBar. Any IllegalAccessException is ignored.
		Class clazz = getClass();
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields ) {   

			if (Modifier.isStatic(field.getModifiers()) ) {
				continue;
			}
			try {
				field.setAccessible(true);
				field.set(this, null);
			} catch (IllegalAccessException e) {
			}
		}
	}

	/**
	 * Reloads only when the current tag text equals the album or tag tab title.
	 */
	public void refreshAlbumOrTag() {

		if (mFragmentTag.equals(getResources().getString(R.string.tab_title_album))
				|| mFragmentTag.equals(getResources().getString(R.string.tab_title_tag)))
		reload();

	}


}
