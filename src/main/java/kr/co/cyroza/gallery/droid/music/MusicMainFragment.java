/*
 * Builds the four-page music picker: a ViewPager with tracks, albums, artists and folder pages, a
 * row of tab views, and an action bar set up with an up button and a settings title. The inner
 * adapter both supplies the page fragments and listens to pager and tab events, so the selected
 * tab follows the current page and the current page follows a tapped tab.
 */
package kr.co.cyroza.gallery.droid.music;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;

import kr.co.cyroza.gallery.droid.R;

public class MusicMainFragment extends SherlockFragment {

	private static final String TAG = "MusicMainFragment";

	private ViewPager mPager;
	private PagerAdapter mAdapter;
	private View[] mTab;
	private String[] mTabTitles;

	private ActionBar mActionBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.music_main_fragment, container, false);

		// The titles array sets the page count and the size of mTab; four tab views are filled
		// below and getItem handles positions 0 to 3.
		mTabTitles = getResources().getStringArray(R.array.tab_music);

		mActionBar = getSherlockActivity().getSupportActionBar();
		mActionBar.setDisplayUseLogoEnabled(false);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(getString(R.string.action_album_music_setting));
		mActionBar.setIcon(R.drawable.icon_title_albumsetting);

		mTab = new View[mTabTitles.length];
		mTab[0] = view.findViewById(R.id.tabTracks);
		mTab[1] = view.findViewById(R.id.tabAlbums);
		mTab[2] = view.findViewById(R.id.tabArtists);
		mTab[3] = view.findViewById(R.id.tabFolder);

		// Uses the activity's fragment manager, so the pages get the "android:switcher" tags that
		// MusicMainActivity.refresh looks up.
		mAdapter = new PagerAdapter(getSherlockActivity().getSupportFragmentManager());
		mPager = (ViewPager) view.findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(mAdapter);

		for (View tab : mTab) {
			tab.setOnClickListener(mAdapter);
			tab.setOnTouchListener(mAdapter);
		}
		mTab[0].setSelected(true);

		return view;
	}

	public class PagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener,
			View.OnClickListener, View.OnTouchListener {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mTabTitles.length;
		}

		@Override
		public Fragment getItem(int position) {
			SherlockFragment fragment = null;
			switch (position) {
				case 0:
					// Album id 0 makes TracksFragment list every music and podcast track rather
					// than one album's tracks.
					fragment = TracksFragment.newInstance(0, "", "");
					break;
				case 1:
					fragment = new AlbumsFragment();
					break;
				case 2:
					fragment = new ArtistsFragment();
					break;
				case 3:
					fragment = new MusicFolderFragment();
					break;
			}
			return fragment;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int i) {
			for (int idx = 0; idx < mTab.length; idx++) {
				mTab[idx].setSelected(idx == i);
			}
		}

		@Override
		public void onClick(View v) {
			for (int idx = 0; idx < mTab.length; idx++) {
				if (mTab[idx].getId() == v.getId()) {
					mPager.setCurrentItem(idx, true);
					mTab[idx].setSelected(true);
				} else {
					mTab[idx].setSelected(false);
				}
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// On press, the other tabs are deselected at once. Returning false lets the click
			// still fire and run onClick.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				for (int idx = 0; idx < mTab.length; idx++) {
					if (mTab[idx].getId() != v.getId()) {
						mTab[idx].setSelected(false);
					}
				}
			}
			return false;
		}

	}

}
