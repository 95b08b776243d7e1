/*
 * Shows a single media item on one page of the detail pager. The fragment arguments carry the
 * MediaObject and its position. onCreateView uses a GIF view when the MIME type is image/gif and
 * decoding succeeds; otherwise it uses a zoomable TouchImageView with a play icon.
 * onActivityCreated wires up click handling and, when hosted by ImageDetailActivity, asks the
 * activity for a preview image. setImagePit later starts loadTask, which decodes the
 * full-resolution bitmap on the application thread pool, rotates it and swaps it in. cancelWork,
 * cancleLoadTask and onDetach cancel the task and free the bitmaps.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.util.concurrent.Executor;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.common.BitmapUtils;
import kr.co.cyroza.gallery.droid.data.DecodeUtils;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.imageutil.ImageWorker;
import kr.co.cyroza.gallery.droid.ui.CustomViewPager;
import kr.co.cyroza.gallery.droid.ui.GifImageView;
import kr.co.cyroza.gallery.droid.ui.RecycleImageView;
import kr.co.cyroza.gallery.droid.ui.TouchImageView;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.ThreadAsyncTask;

public class ImageDetailFragment extends SherlockFragment {
	private static final String TAG = "ImageDetailFragment";
	/**
	 * Only the most recent task is kept, so cancleLoadTask can reach only that one.
	 */
	private loadTask loadTask;
	/**
	 * Message codes that mHandler uses to show or hide the progress bar.
	 */
	private static final int MSG_TASK_START = 0;
	private static final int MSG_TASK_COMPLETE = 1;
		
	private static final String IMAGE_DATA_EXTRA = "media_object";
	private static final String IMAGE_POSITION = "media_position";	
	private static final String GIF_TYPE = "image/gif";
	
	private MediaObject mObject;
	private TouchImageView mImageView = null;
	private GifImageView mGifImageView = null;
	private ProgressBar mProgress = null;
	private RecycleImageView mImagePlay;
	private CustomViewPager mPager = null;
	private int mPosition = -1;
	
	/**
	 * The pager is not stored in the arguments, so callers set it separately with setPager before
	 * the view is created.
	 */
	public static ImageDetailFragment newInstance(MediaObject obj, int position) {
		final ImageDetailFragment f = new ImageDetailFragment();
		final Bundle args = new Bundle();
		args.putParcelable(IMAGE_DATA_EXTRA, obj);
		args.putInt(IMAGE_POSITION, position);
		f.setArguments(args);
		return f;
	}

	/**
	 * Empty constructor as per the Fragment documentation
	 */
	public ImageDetailFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, mObject stays null and the position stays -1. onCreateView
		// dereferences mObject, so the arguments are required.
		mObject = getArguments() != null ? (MediaObject)getArguments().getParcelable(IMAGE_DATA_EXTRA) : null;
		mPosition = getArguments() != null ? getArguments().getInt(IMAGE_POSITION) : -1;
	}
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putParcelable(IMAGE_DATA_EXTRA, mObject);
	    outState.putInt(IMAGE_POSITION, mPosition);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		// Only an exact "image/gif" MIME type takes the GIF path.
		if (mObject.mMime_Type != null && mObject.mMime_Type.equals(GIF_TYPE)) {
			v = inflater.inflate(R.layout.image_detail_fragment_gif, container, false);
			mGifImageView = (GifImageView)v.findViewById(R.id.image);
			mGifImageView.decode(mObject.mData);
			// fall back to the normal layout when the gif cannot be decoded
			if (!mGifImageView.success()) {
				mGifImageView = null;
				// The normal layout is inflated in place of the GIF one, so the progress bar below
				// is looked up in that layout.
				v = inflater.inflate(R.layout.image_detail_fragment, container, false);
				
				mImageView = (TouchImageView) v.findViewById(R.id.image);
				mImagePlay = (RecycleImageView) v.findViewById(R.id.video_play_icon);
				mImageView.setPager(mPager);
			}
			mProgress = (ProgressBar)v.findViewById(R.id.progressBar);
		} else {
			v = inflater.inflate(R.layout.image_detail_fragment, container, false);
			mImageView = (TouchImageView) v.findViewById(R.id.image);
			mImagePlay = (RecycleImageView) v.findViewById(R.id.video_play_icon);
			mProgress = (ProgressBar)v.findViewById(R.id.progressBar);
			mImageView.setPager(mPager);
		}
		
		return v;
	}

	public void loadImage(MediaObject obj){
				
		// Items of unknown type are decoded straight from their URI, bounded to 640 by 640, on the
		// calling thread. All other items are loaded by the host activity, so the host must be an
		// ImageDetailActivity.
		if (obj.mType == MediaObject.MEDIA_TYPE_UNKNOWN) {
			mImageView.setImageBitmap(BitmapUtils.decodeBitmap(getActivity().getApplicationContext(),
						Uri.parse(obj.mData), 640, 640));
		} else {
			((ImageDetailActivity)getActivity()).loadImage(obj, mImageView);
		}
	}
	
	public void loadOriginalImage(MediaObject obj){
		// Items of unknown type never get a full-resolution reload.
		if (obj.mType != MediaObject.MEDIA_TYPE_UNKNOWN)
			loadOriginalImage();
	}
	
	public void loadOriginalImage(){
		GalleryApp application = (GalleryApp) getActivity().getApplicationContext();
		loadTask = new loadTask(application.getThreadPool().getExecutor());
		loadTask.execute();
	}
	
	/**
	 * Frees the image view's memory even when no task was ever started.
	 */
	public void cancleLoadTask() {
		if(loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
		}
		if (mImageView != null) {
			mImageView.memoryFree();
		}
	}

	private class loadTask extends ThreadAsyncTask<Object, Void, Boolean> {
		private Bitmap oriImageBitmap = null;
		/**
		 * Set in onCancelled so that onPostExecute can recycle a bitmap that finished decoding
		 * after the task was cancelled.
		 */
		private boolean isCancle = false;
		
		public loadTask(Executor executor) {
			super(executor);
		}
		
		@Override
		protected void onCancelled() {
			isCancle = true;
			super.onCancelled();
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean result = true;

			try{
				// The 500 ms wait means a cancel that arrives within half a second skips the
				// costly decode entirely.
				SystemClock.sleep(500);
				if (isCancelled()) {
					result = false;
					return result;
				}
				
				// With no image view, for example a GIF page or after cancelWork, nothing is
				// decoded. The result stays true, but onPostExecute has no bitmap to apply.
				if(mImageView != null) {
					oriImageBitmap = DecodeUtils.requestDecodeByOriginal(mObject.mData);
				}
				
				if (isCancelled()) {
					if (oriImageBitmap != null && !oriImageBitmap.isRecycled()) {
						oriImageBitmap.recycle();
		 			}

					result = false;
					return result;
				}
				
				if (oriImageBitmap != null) {
					// An orientation of -1 leaves the bitmap unrotated.
					if (mObject.mOrientation != -1) {
						oriImageBitmap = BitmapUtils.rotateBitmap(oriImageBitmap, mObject.mOrientation, true);
					}
				}

			}catch (Exception e){
				// Any decode or rotate failure returns false, and the bitmap is then not applied.
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A cancelled task recycles its bitmap instead of displaying it.
			if (isCancle) {
				if (oriImageBitmap != null && !oriImageBitmap.isRecycled()) {
					oriImageBitmap.recycle();
	 			}
				return;
			}
			
			if (result && mImageView != null &&  oriImageBitmap != null) {
				mImageView.resetBitmap(oriImageBitmap);
			}
		}
	}
	
	@Override
	public void onDetach() {
		// Only a bitmap held in a BitmapDrawable is recycled. The view's memory is freed first,
		// and then the bitmap.
		if ( mImageView != null && mImageView.getDrawable() != null
				&& mImageView.getDrawable() instanceof BitmapDrawable 
				&& ((BitmapDrawable) mImageView.getDrawable()).getBitmap() != null) {
			mImageView.memoryFree();
			((BitmapDrawable) mImageView.getDrawable()).getBitmap().recycle();
		}
		super.onDetach();
	}
	
	/**
	 * Created on the thread that builds the fragment, and only toggles the progress bar's
	 * visibility.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TASK_START:
				mProgress.setVisibility(View.VISIBLE);
				break;
	            
			case MSG_TASK_COMPLETE:
				mProgress.setVisibility(View.GONE);
				break;

			default: break;
			}
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (mGifImageView != null) {
			// On the GIF path the host activity must implement View.OnClickListener, because the
			// cast would fail otherwise.
			mGifImageView.setOnClickListener((View.OnClickListener)getSherlockActivity());
		} else {
			// The preview is loaded only under ImageDetailActivity, and the play icon is shown
			// only for videos.
			if (ImageDetailActivity.class.isInstance(getActivity())) {
				loadImage(mObject);
				mImagePlay.setVisibility(mObject.mType == MediaObject.MEDIA_TYPE_VIDEO ? View.VISIBLE : View.GONE);
			}
			mImageView.setOnClickListener((View.OnClickListener)getActivity());
			mImagePlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the file in an external viewer, using a MIME type derived from the
					// media type.
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(mObject.mData)), GalleryUtils.getMimeType(mObject.mType));
					intent.putExtra(Intent.EXTRA_TITLE, mObject.mDisplay_Name);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Resets the view's scale and cancel flags, starts the full-resolution load, and then lets the
	 * view refit the image.
	 */
	public void setImagePit() {
		if (mImageView != null) {
			mImageView.onScale = false;
			mImageView.isCancelled = false;

			if (mObject != null) {
				loadOriginalImage(mObject);
			}
			mImageView.setImagePit();
		}
	}

	/**
	 * Nulls the image views afterwards, so later calls to setImagePit or cancelWork do nothing on
	 * the normal path. The GIF view is destroyed instead.
	 */
	public void cancelWork() {
		if (mImageView != null) {
			cancleLoadTask();
			ImageWorker.cancelWork(mImageView);
			mImageView.setImageDrawable(null);
			mImageView = null;
			mImagePlay.setImageDrawable(null);
			mImagePlay = null;
		}else if(mGifImageView != null){
			mGifImageView.destroy();
		}
	}

	public void setPager(CustomViewPager Pager) {
		// Must be set before onCreateView, which hands the pager to the TouchImageView.
		mPager = Pager;
	}

	public void setPosition(int pos) {
		mPosition = pos;
	}
	
}
