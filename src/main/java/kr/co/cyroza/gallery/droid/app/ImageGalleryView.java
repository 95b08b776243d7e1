/*
 * Shows a horizontal strip of media thumbnails in an android Gallery widget and opens detail or
 * grid screens from it. The inner ImageAdapter reads the shared mItems array and two id lists to
 * build each cell and decide whether its corner marker shows. setData and reload refresh those
 * lists. The three-argument constructor also ties the strip to a map: clicking or selecting an
 * item moves the overlay's red pin and recenters the MapView, and selecting also looks up the
 * item's address in the background. setBottomData calls setLayout before setData, so the thumbnail
 * layout params exist before the adapter builds views.
 */
package kr.co.cyroza.gallery.droid.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.ui.ThumbImageView;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.ReverseGeocoder;

public class ImageGalleryView {

	private static final String TAG = "ImageGalleryView";


	private Context mContext;
	/**
	 * Ids returned by GalleryUtils.selectMemoList for the image type. An image whose mId is in
	 * this list shows its corner marker. It stays null until setData or reload runs.
	 */
	private List<Long> imageMemoList = null;
	private List<Long> videoMemoList = null;
	private GalleryApp mApplication;
	private GalleryThumbnailCache mThumbCache;
	private Gallery mGallery;
	/**
	 * Items shown by the strip, indexed by Gallery position. It may be null, which gives the
	 * adapter a count of 0.
	 */
	private MediaObject[] mItems;
	private ImageAdapter mAdapter;
	private String mGroupTitle;
	private long mGroupId;
	/**
	 * Square thumbnail params built by setLayout and handed to every GalleryViewHolder in getView.
	 */
	private FrameLayout.LayoutParams mItemLayoutParams;
	private Gallery.LayoutParams mItemLayoutParamsP;
	private MapViewItemizedOverlay itemizedoverlay;
	private int mFragmentId;


	/**
	 * Map-linked variant. Its listeners cast mContext to Activity to find the map and address
	 * views, so the context must be the Activity hosting R.id.map_view and R.id.tv_addr.
	 */
	public ImageGalleryView(Context context,View rootView , MapViewItemizedOverlay itemizedoverlay_){
		this.mContext = context;


		mApplication = (GalleryApp)mContext.getApplicationContext();
		mThumbCache = new GalleryThumbnailCache(mApplication);

		mGallery = (Gallery)rootView.findViewById(R.id.bottomgallery);

		itemizedoverlay = itemizedoverlay_;

		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				MapView mapView = (MapView)((Activity)mContext).findViewById(R.id.map_view);

				itemizedoverlay.setRedPin(position);



				// GeoPoint takes integer microdegrees. For example, a latitude of 37.5665 becomes
				// 37.5665 × 1E6 = 37566500.
				mapView.getController().setCenter(new GeoPoint((int)(mItems[position].mLatitude * 1E6), (int)(mItems[position].mLongitude * 1E6)));
			}

		});

		mGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView adapterview, View view,
					int position, long l) {
				// 상세보기

				startDetailActivity(position);
				// Returning true consumes the long press, so a plain click is not also delivered
				// for the same touch.
				return true;
			}


		});

		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Remembers the previously highlighted cell so that only one cell carries the map
			// highlight at a time.
			private GalleryViewHolder lastHolder;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				MapView mapView = (MapView)((Activity)mContext).findViewById(R.id.map_view);

				itemizedoverlay.setRedPin(position);

				mapView.getController().setCenter(new GeoPoint((int)(mItems[position].mLatitude * 1E6), (int)(mItems[position].mLongitude * 1E6)));
				if(lastHolder != null){
					lastHolder.setCheckedForMapView(false);
				}

				// The cell's tag is expected to be its GalleryViewHolder, which the adapter
				// returns as holder.root.
				GalleryViewHolder holder = (GalleryViewHolder) view.getTag();		
				holder.setCheckedForMapView(true);

				final TextView tvAddr = (TextView)((Activity)mContext).findViewById(R.id.tv_addr);
				// The item is captured now, so the background lookup uses this selection's
				// coordinates even if the selection changes before it finishes.
				final MediaObject item = mItems[position];

				// the address may come from the network: looked up off the UI thread
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						ReverseGeocoder reveresGeacoder = new ReverseGeocoder(mContext);
						return reveresGeacoder.getStrFullAddress(item.mLatitude, item.mLongitude);
					}

					@Override
					protected void onPostExecute(String reverseGeocode_) {
						// onPostExecute runs on the UI thread, so the TextView may be updated
						// here.
						tvAddr.setText(reverseGeocode_);
						tvAddr.invalidate();
					}
				}.execute();

				holder.imageViewReference.get().invalidate();

				lastHolder = holder;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		mAdapter = new ImageAdapter();
		mGallery.setAdapter(mAdapter);
	}

	/**
	 * Variant without a map: a click opens the detail screen directly, and no selection listener
	 * or overlay is set.
	 */
	public ImageGalleryView(Context context,View rootView ){
		this.mContext = context;


		mApplication = (GalleryApp)mContext.getApplicationContext();
		mThumbCache = new GalleryThumbnailCache(mApplication);

		mGallery = (Gallery)rootView.findViewById(R.id.bottomgallery);
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				startDetailActivity(position);
			}

		}); 
		mAdapter = new ImageAdapter();
		mGallery.setAdapter(mAdapter);
	}

	/**
	 * After this call the object cannot be reused, because its gallery, adapter and other object
	 * fields are null and later calls such as setData would dereference them.
	 */
	public void destroy() {

		if( mGallery != null){

			mGallery.removeAllViewsInLayout();	
			mGallery=null;
		}


		// Reflection nulls every non-static, non-primitive field declared by the runtime class;
		// inherited fields are not included. Primitives are skipped because Field.set with null on
		// a primitive field throws IllegalArgumentException. Any IllegalAccessException is
		// ignored.
		Class clazz = getClass();
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields ) {    
			if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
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
	 * The id lists are re-read on every call, so corner markers match current data.
	 * setSelection(0, false) jumps to the first item without animation.
	 */
	public void setData(MediaObject[] items) {
		imageMemoList = GalleryUtils.selectMemoList(mApplication.getAndroidContext(),MediaObject.MEDIA_TYPE_IMAGE);
		videoMemoList = GalleryUtils.selectMemoList(mApplication.getAndroidContext(),MediaObject.MEDIA_TYPE_VIDEO);
		mItems = items;
		mAdapter.notifyDataSetChanged();
		if (mItems != null) {
			mGallery.setSelection(0, false); 
		}

	}

	/** Shows the items of a set. */
	public void setBottomData(int fragmentId, String title, long key, MediaObject[] list) {
		setFragmentId(fragmentId);
		setGroupTitle(title);
		setGroupId(key);
		// The strip height depends on the current orientation and is also used as the thumbnail
		// size.
		setLayout(GalleryUtils.getBottomGalleryHeight(mContext, mContext.getResources().getConfiguration().orientation));
		setData(list);
	}

	/**
	 * Cells are square (thumbnailSize by thumbnailSize), and the strip height is set to the same
	 * value so it holds one row. The cast requires the gallery's parent to be a RelativeLayout.
	 * notifyDataSetChanged rebuilds the cells with the new params.
	 */
	public void setLayout(int thumbnailSize ) {
		mItemLayoutParams = new FrameLayout.LayoutParams(thumbnailSize,thumbnailSize);
		mItemLayoutParamsP = new Gallery.LayoutParams(thumbnailSize,thumbnailSize);

		RelativeLayout.LayoutParams galleryLayoutParams = (RelativeLayout.LayoutParams)mGallery.getLayoutParams();
		galleryLayoutParams.height = (thumbnailSize);
		mGallery.requestLayout();

		mAdapter.notifyDataSetChanged();

	}

	public void loadImage(MediaObject object, ThumbImageView iv)
	{
		mThumbCache.loadImage(object, iv);
	}
	/**
	 * Refreshes only the id lists and the markers, keeping the same items. The adapter check
	 * covers calls made after destroy has nulled the fields.
	 */
	public void reload() {

		imageMemoList = GalleryUtils.selectMemoList(mApplication.getAndroidContext(),MediaObject.MEDIA_TYPE_IMAGE);
		videoMemoList = GalleryUtils.selectMemoList(mApplication.getAndroidContext(),MediaObject.MEDIA_TYPE_VIDEO);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}	
	}

	/**
	 * Replaces whichever long-click listener the constructor installed.
	 */
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		mGallery.setOnItemLongClickListener(listener);

	}


	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mGallery.setOnItemClickListener(listener);

	}


	public MediaObject[] getItems() {
		return mItems;
	}


	public String getGroupTitle() {
		return mGroupTitle;
	}


	public void setGroupTitle(String groupTitle) {
		this.mGroupTitle = groupTitle;
	}


	public long getGroupId() {
		return mGroupId;
	}


	public void setGroupId(long groupId) {
		this.mGroupId = groupId;
	}

	public int getFragmentId() {
		return mFragmentId;
	}

	public void setFragmentId(int fragmentId) {
		this.mFragmentId = fragmentId;
	}


	public FrameLayout.LayoutParams getMItemLayoutParams() {
		return mItemLayoutParams;
	}	

	/**
	 * getItem does not check for null. It is only reached for positions below getCount, which is 0
	 * when mItems is null.
	 */
	private class ImageAdapter extends BaseAdapter {
		public ImageAdapter() {
		}

		public int getCount() {
			return (mItems != null) ? mItems.length : 0;
		}

		public Object getItem(int position) {
			return mItems[position];
		}

		public long getItemId(int position) {
			return (mItems != null) ? mItems[position].mId : 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder may reuse convertView and is given both the FrameLayout params and the
			// Gallery params from setLayout.
			GalleryViewHolder holder =  GalleryViewHolder.get(
					convertView, parent, 
					mItemLayoutParams, mItemLayoutParamsP);		

			MediaObject object = mItems[position];

			loadImage(object, holder.imageViewReference.get());
			holder.setMediaType(object.mType);

			// The marker is visible only when the item's own type list contains its mId. Types
			// other than image or video always hide it.
			if (object.mType == MediaObject.MEDIA_TYPE_IMAGE) {

				if(imageMemoList != null && imageMemoList.contains(object.mId)){
					holder.corner.setVisibility(View.VISIBLE);

				}else{
					holder.corner.setVisibility(View.GONE);

				}
			} else if (object.mType == MediaObject.MEDIA_TYPE_VIDEO) {

				if(videoMemoList != null && videoMemoList.contains(object.mId)){
					holder.corner.setVisibility(View.VISIBLE);

				}else{
					holder.corner.setVisibility(View.GONE);

				}				
			} else {
				holder.corner.setVisibility(View.GONE);
			}			
			return holder.root;
		}
	}	

	/**
	 * The group key is nested inside a Bundle under "extra_params", while position, fragment id
	 * and title are top-level extras.
	 */
	private void startDetailActivity(int position) {

		Bundle bundle = new Bundle();

		bundle.putLong("key",getGroupId());

		Intent intent = new Intent(mContext, ImageDetailActivity.class);
		intent.putExtra("extra_image",position);
		intent.putExtra("extra_fragment_index",getFragmentId());
		intent.putExtra("extra_params", bundle);
		intent.putExtra("extra_group_title",getGroupTitle());

		mContext.startActivity(intent);
	}

	/**
	 * Does nothing when there are no items. The group id travels under KEY_MEDIA_PATH.
	 */
	public void startGridActivity() {

		if (mItems != null && mItems.length != 0) {

			Intent intent = new Intent(mContext, ImageGridActivity.class);
			intent.putExtra(ImageGridActivity.KEY_MEDIA_PATH, getGroupId());
			intent.putExtra(ImageGridActivity.KEY_FRAGMENT_INDEX, getFragmentId());
			intent.putExtra(ImageGridActivity.KEY_TITLE, getGroupTitle());

			mContext.startActivity(intent);
		}

	}


}
