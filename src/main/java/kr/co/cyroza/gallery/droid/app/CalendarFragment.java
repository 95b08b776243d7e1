/*
 * Hosts the month calendar tab: it builds a CalendarGridView over the inflated layout, handles
 * that grid's clicks and long clicks, and receives its load progress through the ProgressListener
 * callbacks. Where a date is needed (long-click extras, bottom gallery data, getParams), the code
 * reads the sort type from GalleryUtils and takes either the taken or the added timestamp of a
 * cell's first item. A content observer registered from onStart to onStop reloads the grid when
 * FolderFragment.CONTENT_URI changes. The options menu switches the sort type and reloads, and
 * each successful load reattaches and refreshes the adapter.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.util.Date;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.ActionItem;
import kr.co.cyroza.gallery.droid.data.CalendarCell;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.ui.PopupMenuBar;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public class CalendarFragment extends MainFragment implements AdapterView.OnItemClickListener,
		CalendarGridView.ProgressListener {
	private static final int ID_VIEW_LIST = 1;
	private static final DateFormat dateFormat = DateFormat.getDateInstance();
	private ContentObserver folderActionObserver = null;
	private static final String TAG = "CalendarFragment";
	private View rootView;
	private CalendarGridView grid;

	public CalendarFragment() {
		mTitle = "Calendar";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.month_fragment, container, false);
		// The grid looks up its views inside rootView, so it can only be built after inflation; it
		// keeps the month state and reports loading back through setListener below.
		grid = new CalendarGridView(mApplication, getActivity(), rootView,
				mThumbCache);
		grid.setOnItemClickListener(this);
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView adapterView, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("tab_path", getFragmentIndex());
				// Day-label cells in the first row return null items, so long-clicking them opens
				// nothing, though the event is still consumed by returning true.
				if (grid.getItems(position) != null) {
					// Both extras use the first item's timestamp from the field that matches the
					// current calendar sort, so the opened grid receives the same date the
					// calendar is ordered by.
					if (GalleryUtils.getCalSortType() == CalendarCell.SORT_BY_DATE_TAKEN) {
						intent.putExtra("media_path",
								grid.getItems(position)[0].mDate_Taken);
						intent.putExtra(
								"key_title",
								dateFormat.format(new Date(grid.getItems(position)[0].mDate_Taken)));
					} else {
						intent.putExtra("media_path",
								grid.getItems(position)[0].mDate_Added);
						intent.putExtra(
								"key_title",
								dateFormat.format(new Date(grid.getItems(position)[0].mDate_Added)));
					}
					startGridActivity(intent);
				}
				return true;
			}

		});
		grid.setListener(this);
		// Applying the current system configuration sets the column count, grid height and the
		// item layout params that getView hands to each cell holder, before any data is shown.
		Configuration config = Resources.getSystem().getConfiguration();
		onConfigurationChanged(config);

		initPopupMenu();

		// The no-argument Handler binds to the thread running onCreateView, so onChange and the
		// reload it triggers run on that thread.
		folderActionObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				if (grid != null) {
					grid.reload();
				}
			}
		};
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (grid != null) {
			grid.notifyDataSetChanged();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		mApplication.getContentResolver().registerContentObserver(
				FolderFragment.CONTENT_URI, true, folderActionObserver);
	}

	@Override
	public void onStop() {
		super.onStop();
		mApplication.getContentResolver().unregisterContentObserver(
				folderActionObserver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (grid != null)
			grid.destroy();

		Field[] fields = getClass().getDeclaredFields();

		for (Field field : fields) {

			if (!Modifier.isStatic(field.getModifiers())) {
			}
		}

	}

	@Override
	public void onPopupItemClick(PopupMenuBar menuBar, int pos, int actionId) {

		ActionItem actionItem = menuBar.getActionItem(pos);

		switch (actionId) {
		case 1:
			Toast.makeText(getActivity(), "ID:" + actionItem.getActionId(),
					Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	public void reload() {
		if (grid != null) {
			grid.reload();
			// Besides rebuilding the month, a reload hides the bottom gallery, because the cell it
			// showed may no longer exist under the new data.
			setBottomVisibility(View.GONE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (grid != null) {
			grid.setLayout(newConfig.orientation);
		}
	}

	@Override
	public Bundle getParams(MediaObject item) {
		Bundle bundle = new Bundle();
		bundle.putLong(
				"key",
				GalleryUtils.getCalSortType() == CalendarCell.SORT_BY_DATE_TAKEN ? item.mDate_Taken
						: item.mDate_Added);
		return bundle;
	}

	@Override
	public int getFragmentIndex() {
		return R.string.tab_title_calendar;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		if (parent instanceof GridView) {
			showBottomGallery(position);
		}
	}

	@Override
	public void onPreExecute() {
		setProgressBarVisibility(true);
	}

	@Override
	public void onProgressUpdate(int index) {
	}

	@Override
	public void onProgressComplete(Message msg) {
		// Only a successful result reattaches and refreshes the adapter; the progress bar is
		// hidden in every case. When isChanged is set, the shared thumbnail cache is cleared
		// before the grid redraws, and the flag is reset.
		if (grid != null && msg.arg1 == CalendarGridView.EXECUTION_RESULT_SUCCESS) {
			if (isChanged()) {
				ThumbnailCache
						.clearCache();
				setChanged(false);
			}
			grid.setAdapter();
			grid.notifyDataSetChanged();
		}
		setProgressBarVisibility(false);
	}

	private int mCalSortType;

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Outside get-content mode this syncs the checked sort item with the stored sort type and
		// caches it in mCalSortType. onOptionsItemSelected compares against that cache so that
		// picking the current sort again does not reload.
		if (!((MainActivity) getActivity()).isGetContent()) {
			mCalSortType = GalleryUtils.getCalSortType();
			switch (mCalSortType) {
			case CalendarCell.SORT_BY_DATE_TAKEN:
				menu.findItem(R.id.action_sort_by_date_taken).setChecked(true);
				break;
			case CalendarCell.SORT_BY_DATE_UPLOADED:
				menu.findItem(R.id.action_sort_by_date_uploaded).setChecked(
						true);
				break;
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		onCreateOptionsMenu(menu, inflater, R.menu.actionbar_menu_calendar);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret_val = true;
		switch (item.getItemId()) {
		case R.id.action_sort_by_date_taken:
			if (mCalSortType != CalendarCell.SORT_BY_DATE_TAKEN) {
				// setCalSortType returns the value it stored, which becomes the cached type before
				// reload rebuilds the cells under the new sort.
				mCalSortType = GalleryUtils
						.setCalSortType(CalendarCell.SORT_BY_DATE_TAKEN);
				reload();
				item.setChecked(true);
			}
			break;
		case R.id.action_sort_by_date_uploaded:
			if (mCalSortType != CalendarCell.SORT_BY_DATE_UPLOADED) {
				mCalSortType = GalleryUtils
						.setCalSortType(CalendarCell.SORT_BY_DATE_UPLOADED);
				reload();
				item.setChecked(true);
			}
			break;

		default:
			ret_val = super.onOptionsItemSelected(item);
			break;
		}
		return ret_val;
	}

	@Override
	public void showBottomGallery(int position) {
		// A position of 99 asks for the first in-month cell with media. getFirstDateCell stays -1
		// (INVALID_POSITION) until the adapter has rendered such a cell, and in that case the
		// bottom bar is hidden.
		if (position == 99) {
			position = grid.getFirstDateCell();
			if (position == -1) {
				setBottomVisibility(false);
				return;
			}
		}
		if (grid.getItems(position) == null) {
			setBottomVisibility(false);
		} else {
			setBottomData(
					getFragmentIndex(),
					grid.getDate(position),
					GalleryUtils.getCalSortType() == CalendarCell.SORT_BY_DATE_TAKEN ? grid.getItems(position)[0].mDate_Taken
							: grid.getItems(position)[0].mDate_Added,
					grid.getItems(position));
		}
	}
}
