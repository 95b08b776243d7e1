/*
 * Shows a month calendar in a GridView: the adapter's first row holds weekday labels and the rest
 * holds 42 CalendarCell entries spanning six weeks around the month in mCalendar. Buttons,
 * vertical swipes, the title's date picker and a long press on the title change mCalendar and call
 * query. query rebuilds the cells on the calling thread and loads their media on the application
 * thread pool. Progress reaches the ProgressListener through mHandler, which is expected to call
 * setAdapter and notifyDataSetChanged after a success.
 */
package kr.co.cyroza.gallery.droid.app;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.CalendarCell;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.ui.ThumbImageView;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.ThreadPool;

public class CalendarGridView implements View.OnClickListener {
	public static final String TAG = "CalendarGridView";
	/**
	 * Result codes travel in arg1 of the completion message; query only ever sends
	 * EXECUTION_RESULT_SUCCESS.
	 */
	public static final int EXECUTION_RESULT_CANCEL = 0x3;
	public static final int EXECUTION_RESULT_FAIL = 0x2;
	public static final int EXECUTION_RESULT_SUCCESS = 0x1;
	private static final int MSG_TASK_COMPLETE = 0x1;
	private static final int MSG_TASK_START = 0x0;
	private static final int MSG_TASK_UPDATE = 0x2;
	/**
	 * These weekday values match java.util.Calendar's DAY_OF_WEEK numbering (Sunday = 1), and
	 * getCalendar compares against SUNDAY.
	 */
	public static int SUNDAY = 1;
	public static int MONDAY = 2;
	public static int TUESDAY = 3;
	public static int WEDNSESDAY = 4;
	public static int THURSDAY = 5;
	public static int FRIDAY = 6;
	public static int SATURDAY = 7;
	private GalleryApp mApplication;
	private static final DateFormat dateFormat = DateFormat.getDateInstance();
	private Context mContext;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private View mMonthTitleLayout;
	private TextView mMonthTitle;
	private FrameLayout.LayoutParams mItemLayoutParams;
	private String[] day_label = new String[7];

	private Calendar mCalendar;

	private CalendarCell[] mCells;
	private int mNumColumns = 0;
	private int mDayLabelHeight = 0;
	private GridView mGrid;
	private CalendarAdapter mAdapter;
	private ThumbnailCache mThumbCache;
	/**
	 * Adapter position (label row included) of the first rendered in-month cell that has media.
	 * getCalendar resets it, and getView sets it lazily.
	 */
	private int mFirstDateCell = GridView.INVALID_POSITION;
	/**
	 * Set after the first onDateSet, so each shown date picker applies a date at most once.
	 */
	private boolean mFlagOnDataSet = false;
	/**
	 * Layout animations picked by navigation direction: beforeAnim for earlier months, atferAnim
	 * for later ones.
	 */
	LayoutAnimationController beforeAnim = null; 
	LayoutAnimationController atferAnim = null; 

	public CalendarGridView(GalleryApp application, Context context, View view,
			ThumbnailCache thumbcache) {
		this.mApplication = application;
		this.mContext = context;
		this.mThumbCache = thumbcache;
		mDayLabelHeight = mContext.getResources().getDimensionPixelSize(
				R.dimen.month_label_height);
		mBtnPrev = (ImageButton) view.findViewById(R.id.btn_prev);
		mBtnNext = (ImageButton) view.findViewById(R.id.btn_next);
		mMonthTitleLayout = view.findViewById(R.id.month_title_layout);
		mMonthTitle = (TextView) view.findViewById(R.id.month_title);
		mGrid = (GridView) view.findViewById(R.id.monthgrid);

		day_label = mContext.getResources().getStringArray(R.array.day_label);

		mMonthTitle.setOnClickListener(this);

		mMonthTitle.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				mCalendar = Calendar.getInstance();
				reload();
				return true;
			}
		});
		mBtnPrev.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
		mAdapter = new CalendarAdapter();
		
		// Vertical swipe over the grid switches to the previous or next month
		mGrid.setOnTouchListener(new View.OnTouchListener() {
			private float firstY = 0;
			private float LastY = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					firstY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					LastY = event.getY();
					float distance = firstY - LastY;
					// A vertical move of more than 100 pixels between down and up counts as a
					// swipe. Dragging down (LastY > firstY) goes to the previous month, and
					// dragging up goes to the next. Returning false leaves the event to the
					// GridView as well.
					if (Math.abs(distance) > 100) {
						if (LastY > firstY) {
							setMonth(-1);
						} else {
							setMonth(1);
						}
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
		beforeAnim = AnimationUtils.loadLayoutAnimation(mContext, R.anim.layout_wave_before_scale); 
		atferAnim = AnimationUtils.loadLayoutAnimation(mContext, R.anim.layout_wave_after_scale); 
	}
	
	public void startBeforeAnimation(){
		if (mGrid != null) {
			mGrid.setLayoutAnimation(beforeAnim);
		}
	}
	public void startAtferAnimation(){
		if (mGrid != null) {
			mGrid.setLayoutAnimation(atferAnim);
		}
	}

	public void loadImage(MediaObject obj, ThumbImageView iv) {
		mThumbCache.loadImage(obj, iv);
	}

	public void setLayout(int orientation) {
		mDayLabelHeight = mContext.getResources().getDimensionPixelSize(
				R.dimen.month_label_height);
		RelativeLayout.LayoutParams gridLayoutParam = (RelativeLayout.LayoutParams) mGrid
				.getLayoutParams();
		// In landscape each row spans two weeks: the 14 labels repeat via position % 7, and the 42
		// cells fill three rows.
		mNumColumns = orientation == Configuration.ORIENTATION_LANDSCAPE ? 14
				: 7;
		mGrid.setNumColumns(mNumColumns);
		int h = GalleryUtils.getColumnWidth(mNumColumns);
		mItemLayoutParams = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, h);
		gridLayoutParam.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
		gridLayoutParam.height = GalleryUtils.getCalendarGridHeight(mContext,
				orientation);
		RelativeLayout.LayoutParams tlp = (RelativeLayout.LayoutParams) mMonthTitleLayout
				.getLayoutParams();
		tlp.height = mContext.getResources().getDimensionPixelSize(
				R.dimen.month_title_height);
		mMonthTitleLayout.requestLayout();
		mMonthTitle.invalidate();
		mGrid.requestLayout();
	}

	/**
	 * Overwrites cal's day and time-of-day, so the caller's calendar ends up on that day at
	 * midnight in the default time zone; each cell's mDate is that start-of-day instant.
	 */
	private long getTimeInMillis(Calendar cal, int day) {
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), day, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	// Builds a 6-week grid: trailing days of the previous month, this month, leading days of the next month
	private void getCalendar() {

		Calendar tmpcal = Calendar.getInstance();
		tmpcal.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
				1);

		ArrayList<CalendarCell> list = new ArrayList<CalendarCell>();

		// mCalendar is always on the 1st here (reload and both setMonth methods set day 1), so
		// this is the weekday the month starts on. Sunday becomes 8 so that a full week of the
		// previous month precedes it.
		int dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK);
		if (dayOfWeek == SUNDAY)
			dayOfWeek += 7;
		int thisMonthLastDay = mCalendar
				.getActualMaximum(Calendar.DAY_OF_MONTH);
		tmpcal.add(Calendar.MONTH, -1);
		int lastMonthStartDay = tmpcal.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Leading cells = prevMax - start + 1 = dayOfWeek - 1. Example: the 1st falls on Wednesday
		// (4) and the previous month has 30 days, so start = 30 - 4 + 2 = 28 and cells 28, 29 and
		// 30 fill Sunday to Tuesday.
		lastMonthStartDay = (lastMonthStartDay - dayOfWeek) + 2;
		for (int i = lastMonthStartDay; i <= tmpcal
				.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
			list.add(CalendarCell.newInstance(i, false,
					getTimeInMillis(tmpcal, i)));
		}

		// tmpcal's day was left at the previous month's last day; adding a month clamps the day if
		// needed but still lands in the displayed month.
		tmpcal.add(Calendar.MONTH, 1);
		for (int i = 1; i <= thisMonthLastDay; i++) {
			list.add(CalendarCell.newInstance(i, true,
					getTimeInMillis(tmpcal, i)));
		}

		// Pads to six weeks. With 3 leading cells and 31 days, 34 cells exist and 8 days of the
		// next month are added. At most 7 + 31 = 38 cells precede this step, so there is always at
		// least one trailing cell.
		int tsize = (7 * 6) - list.size();
		tmpcal.add(Calendar.MONTH, 1);

		for (int i = 1; i <= tsize; i++) {
			list.add(CalendarCell.newInstance(i, false,
					getTimeInMillis(tmpcal, i)));
		}
		mCells = new CalendarCell[list.size()];
		list.toArray(mCells);
		// The cell array has changed, so any position found for the previous month is discarded.
		mFirstDateCell = GridView.INVALID_POSITION;
		mMonthTitle.setText(new StringBuilder().append(mCalendar.get(Calendar.YEAR))
					.append(".").append((mCalendar.get(Calendar.MONTH) + 1)).toString());
	}

	public void reload() {
		if (mCalendar == null) {
			mCalendar = Calendar.getInstance();
		}
		// getCalendar reads the weekday from mCalendar, so the day must be the 1st.
		mCalendar.set(Calendar.DAY_OF_MONTH, 1);
		query(0);
	}

	private boolean setMonth(int amt) {
		// Moving to the 1st before adding months keeps getCalendar's weekday correct and stops a
		// day such as the 31st from spilling into another month.
		mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), 1);
		mCalendar.add(Calendar.MONTH, amt);
		query(amt);
		// True when the displayed month is the current month of the device clock.
		return isThisMonth();
	}

	public boolean setMonth(int year, int monthOfYear, int dayOfMonth) {
		mCalendar.set(year, monthOfYear, 1);
		query(0);
		return isThisMonth();
	}

	public boolean isThisMonth() {
		Calendar tmpDay = Calendar.getInstance();
		return mCalendar.get(Calendar.YEAR) == tmpDay.get(Calendar.YEAR)
				&& mCalendar.get(Calendar.MONTH) == tmpDay.get(Calendar.MONTH);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_prev:
			setMonth(-1);
			break;
		case R.id.btn_next:
			setMonth(1);
			break;
		case R.id.month_title:
			mFlagOnDataSet = false;
			new DatePickerDialog(mContext,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							if(!mFlagOnDataSet){
								setMonth(year, monthOfYear, 1);
								mFlagOnDataSet = true;
							}
						}
					}, mCalendar.get(Calendar.YEAR),
					mCalendar.get(Calendar.MONTH),
					mCalendar.get(Calendar.DAY_OF_MONTH)).show();
			break;

		default:
			break;
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mGrid.setOnItemClickListener(listener);
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		mGrid.setOnItemLongClickListener(listener);
	}

	public MediaObject[] getItems(int position) {
		// Adapter positions include one label row of mNumColumns entries, so a position below that
		// gives null and any other position maps to mCells[position - mNumColumns].
		return (position < mNumColumns) ? null : mCells[position
				- mNumColumns].mItems;
	}

	public long getLongDate(int position) {
		return (position < mNumColumns) ? 0 : mCells[position
				- mNumColumns].mDate;
	}

	public int getPosition(int position) {
		return (position < mNumColumns) ? 0 : position
				- mNumColumns;
	}

	public String getDate(int position) {
		return (position < mNumColumns) ? ""
				: dateFormat.format(new Date(mCells[position - mNumColumns].mDate));
	}

	/**
	 * The handler is created with the object, so its messages, including those sent from the pool
	 * thread, are handled on the creating thread's looper.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TASK_START:
				if (mListener != null) {
					mListener.onPreExecute();
				}
				break;
			case MSG_TASK_COMPLETE:
				if (mListener != null) {
					// arg2 carries query's month offset: a positive value picks the forward
					// animation, a negative one the backward animation, and zero keeps the current
					// one.
					int amt = msg.arg2;
					if(amt > 0){
						startAtferAnimation();
					}else if(amt < 0){
						startBeforeAnimation();
					}
					mListener.onProgressComplete(msg);
				}
				break;
			case MSG_TASK_UPDATE:
				if (mListener != null) {
					mListener.onProgressUpdate(msg.arg1);
				}
				break;
			}
		}
	};

	public interface ProgressListener {
		public void onPreExecute();

		public void onProgressComplete(Message msg);

		public void onProgressUpdate(int index);
	}

	private ProgressListener mListener = null;

	public void setListener(ProgressListener listener) {
		mListener = listener;
	}

	private void query(final int amt) {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_START));
		getCalendar();
		// The background task keeps this array, so a later query that replaces mCells does not
		// change which cells this load fills.
		final CalendarCell[] cells = mCells;
		mApplication.getThreadPool().submit(new Callable<Void>() {

			@Override
			public Void call() throws Exception {

				CalendarCell.loadSetList(mApplication, cells);
				return null;
			}
		}, new ThreadPool.FutureListener<Void>() {
			@Override
			public void onFutureDone(Future<Void> future) {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETE,
						EXECUTION_RESULT_SUCCESS, amt));
			}
		});
	}

	public void setAdapter() {
		if (mGrid != null) {
			mGrid.setAdapter(mAdapter);
		}
	}

	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	private class CalendarAdapter extends BaseAdapter {

		public CalendarAdapter() {
		}

		@Override
		public int getCount() {

			// Label row plus cells: 7 + 42 = 49 in portrait and 14 + 42 = 56 in landscape. It is
			// zero until the first query builds mCells.
			return (mCells == null) ? 0 : (mCells.length + mNumColumns);
		}

		@Override
		public Object getItem(int position) {
			return (position < mNumColumns) ? null : mCells[position
					- mNumColumns];
		}

		@Override
		public long getItemId(int position) {
			return (position < mNumColumns) ? 0 : mCells[position
					- mNumColumns].mDay;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is the label TextView and type 0 the cell holder, so recycled views are only
			// handed back to positions of the same kind.
			return (position < mNumColumns) ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Label cells reuse convertView only if it is a TextView. Otherwise a label layout is
			// inflated, and its height is forced to the label dimension.
			if (position < mNumColumns) {
				if (convertView == null
						|| !(convertView instanceof TextView)) {
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.monthgrid_label, parent, false);
				}
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						mDayLabelHeight));
				((TextView) convertView).setText(new StringBuilder().append(day_label[position % 7]).toString());
				view = convertView;
			} else {
				CalendarGridViewHolder holder = CalendarGridViewHolder.get(convertView,
						parent,mItemLayoutParams);
				try {
					holder.textDay.setText(new StringBuilder().append(mCells[position - mNumColumns].mDay).toString());
								
					final MediaObject[] mSetItems = mCells[position
							- mNumColumns].mItems;
	
					if (mSetItems != null) {
						loadImage(mSetItems[0],
								holder.imageView);
						holder.textDay.setTextAppearance(
								mContext,
								(mCells[position - mNumColumns].mInThisMonth) ? R.style.month_cell2
										: R.style.month_cell3);
						holder.textDay.setShadowLayer(2, 5, 5, 0x00000000);
						holder.imageView.setFilterFlag(mCells[position - mNumColumns].mInThisMonth ? false : true);
						holder.setMediaType(mSetItems[0].mType);
						// Only in-month cells with media set mFirstDateCell, and only the first
						// such position rendered after a rebuild. This is usually the earliest
						// one, but it depends on the order in which the GridView requests views.
						if (mFirstDateCell == GridView.INVALID_POSITION
								&& mCells[position - mNumColumns].mInThisMonth) {
							mFirstDateCell = position;
						}
					} else {
						// Cells without media get their bitmap, shadow, filter and media type
						// reset, because the holder may be recycled from a cell that had an image.
						holder.imageView.setImageBitmap(null);
						holder.textDay.setTextAppearance(
								mContext,
								(mCells[position - mNumColumns].mInThisMonth) ? R.style.month_cell2
										: R.style.month_cell3);
						holder.textDay.setShadowLayer(0, 0, 0, 0x00000000);
						holder.imageView.setFilterFlag(false);
						holder.setMediaType(MediaObject.MEDIA_TYPE_UNKNOWN);
					}
					view = holder.root;
				} catch (Exception e) {
					Log.w(TAG, e);
				}
			}
			return view;
		}

	}

	/**
	 * After this, setAdapter and the animation methods do nothing, because they check mGrid for
	 * null.
	 */
	public void destroy() {
		if (mGrid != null) {
			mGrid.removeAllViewsInLayout();
			mGrid = null;
		}
	}

	public int getFirstDateCell() {
		return mFirstDateCell;
	}
}
