/*
 * Runs a full-screen slideshow over a media list loaded in the background, alternating two stacked
 * image views so the next picture fades in while the previous one fades out. When loading finishes
 * it posts START to the handler. start() sets timing from the interval and options and posts
 * REFRESH. Each REFRESH advances the index, loads the next bitmap through the preview cache and,
 * once the bitmap is set, starts the entry animation and an optional metadata overlay query.
 * Subclasses supply the animations; in timed mode their listeners post the next REFRESH, while in
 * tap mode each touch advances the show instead.
 */
package kr.co.cyroza.gallery.droid.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.MediaObject;
import kr.co.cyroza.gallery.droid.data.MediaSetObject;
import kr.co.cyroza.gallery.droid.ui.IndexingAnimationSet;
import kr.co.cyroza.gallery.droid.ui.RecycleImageView;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;
import kr.co.cyroza.gallery.droid.util.ThreadAsyncTask;

public class SlideshowFragment extends Fragment implements View.OnTouchListener {
    @SuppressWarnings("unused")
    private static final String TAG = "SlideshowFragment";

    /**
     * Message codes for mHandler. Every slideshow step goes through this handler, so onDestroy can
     * drop all pending delayed steps together.
     */
    protected static final int START = 0;
    protected static final int REFRESH = 1;
    protected static final int STOP = 2;
    protected static final int TAP_INFO = 3;

    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            // START also asks the hosting SlideshowActivity to prepare music, so this fragment
            // must be hosted by that activity.
            case START :
                start();
                ((SlideshowActivity)getActivity()).musicPrepare();
                break;
            case REFRESH :
                refresh();
                break;
            case STOP :
                stop();
                break;
            // Posted two seconds into tap mode to show the tap hint as a toast.
            case TAP_INFO:
            	Toast.makeText(getActivity().getApplicationContext(), 
            			getActivity().getApplicationContext().getString(R.string.tapscreen), Toast.LENGTH_LONG).show();
            	break;
            }
        };
    };
    /**
     * Items to show, set once the background load finishes; null until then.
     */
    private MediaObject[] mItems;

    /**
     * Animation timings in milliseconds, overwritten by start() depending on whether the show is
     * timed or advanced by tapping.
     */
    protected int fadeInTime = 1000;
    protected int fadeOutTime = 1000;
    /**
     * Seconds each slide stays on screen; 0 selects tap mode.
     */
    protected int mInterval;
    protected int mStartOffSet = 1000;
    protected int mDuration = 2000;

    private View root = null;
    private Bundle mParams = null;
    private int mFragmentIndex = -1;

    /**
     * Bit flags: 1 memo, 2 location and 4 tag overlay rows; 8 loops back to the first item at the
     * end; 0x10 stops the show on a tap in timed mode.
     */
    private int mOptions;

    private int mPosition;
    /**
     * Index into mItems of the image being shown, and which of the two slide views holds it;
     * preIndex and preSlideIndex keep the previous pair for its fade-out.
     */
    private int mIndex;
    private int mSlideIndex;
    private int preIndex;
    private int preSlideIndex;

    private FrameLayout frame;
    /**
     * Two views alternate: one fades in the new image while the other fades out the old one.
     */
    private RecycleImageView[] slide = new RecycleImageView[2];

    private ProgressBar mProgress = null;

    /**
     * Display size, read in onResume and used by subclasses to place images.
     */
    protected int W;
    protected int H;
    protected int centerX;
    protected int centerY;

    private TextView memo, tag, location;
    private ImageView  iconMemo, iconLocation, iconTag;
    private View infoLayout;
    private PreviewCache mPreviewCache;

    /**
     * Tap behaviour chosen by start(): either stop the show or advance to the next image.
     */
    private boolean stopByTapping = false;
    private boolean slideByTapping = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Restored state holds the interval in seconds, while fresh arguments hold an index into
        // the slideshow_interval array, which is resolved below.
        if (savedInstanceState != null) {
            mFragmentIndex = savedInstanceState.getInt("extra_fragment_index", 0);
            mParams = savedInstanceState.getBundle("extra_params");
            mPosition = savedInstanceState.getInt("extra_start_position");
            mInterval = savedInstanceState.getInt("extra_interval");
            mOptions = savedInstanceState.getInt("extra_options");
        } else if (getArguments() != null) {
            mFragmentIndex = getArguments().getInt("extra_fragment_index", 0);
            mParams = getArguments().getBundle("extra_params");
            mPosition = getArguments().getInt("extra_start_position");
            mInterval = getResources().getIntArray(R.array.slideshow_interval)[getArguments().getInt("extra_interval")];
            mOptions = getArguments().getInt("extra_options");
        } else {
            mItems = null;
            mPosition = 0;
        }

        // Starts one before the first item because getImage increments before showing. For
        // example, a saved index 5 restores mPosition 5 and mIndex 4, so the first getImage shows
        // item 5 again. mSlideIndex 1 makes the first getImage use slide 0.
        mIndex = mPosition - 1;
        mSlideIndex = 1;
        
        centerX = GalleryUtils.getDisplayWidth() / 2;
        centerY = GalleryUtils.getDisplayHeight() / 2;

    	// Loads the item list in the background; its completion starts the show.
    	new refreshTask().execute();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	root = inflater.inflate(R.layout.slideshow, container, false);
        mProgress = (ProgressBar)root.findViewById(R.id.progressBar);
        frame = (FrameLayout)root.findViewById(R.id.frame);
        memo = (TextView)root.findViewById(R.id.textViewMemo);
        tag = (TextView)root.findViewById(R.id.textViewTag);
        location = (TextView)root.findViewById(R.id.textViewLocation);
        iconMemo = (ImageView)root.findViewById(R.id.iconMemo);
        iconLocation = (ImageView)root.findViewById(R.id.iconLocation);
        iconTag = (ImageView)root.findViewById(R.id.iconTag);
        infoLayout = root.findViewById(R.id.infolayout);
        // Both slides are added here in code; bringing slide 0 to the front last leaves it on top.
        slide[0] = new RecycleImageView(getActivity().getApplicationContext());
        slide[1] = new RecycleImageView(getActivity().getApplicationContext());
        frame.addView(slide[0]);
        frame.addView(slide[1]);
        slide[1].bringToFront();
        slide[0].bringToFront();

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current index as the start position, so the minus one in onCreate re-shows the
        // same image after recreation.
        outState.putInt("extra_start_position", mIndex);
        outState.putInt("extra_fragment_index", mFragmentIndex);
        outState.putBundle("extra_params", mParams);
        outState.putInt("extra_interval", mInterval);
        outState.putInt("extra_options", mOptions);
    }

    @Override
    public void onResume() {
        super.onResume();
        W = GalleryUtils.getDisplayWidth();
        H = GalleryUtils.getDisplayHeight();
        // random is created here and is used by getStartPoint and getFromDegrees.
        random = new Random();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending START, REFRESH, STOP and TAP_INFO messages so none of them touch the views
        // or the activity after destruction.
        mHandler.removeCallbacksAndMessages(null);
        if(mPreviewCache != null) mPreviewCache.clearCache();
    }

    private void start() {
    	// Interval 0 is tap mode: short fades, taps advance, and a hint toast after two seconds.
    	// Otherwise each slide lasts mInterval seconds (for example, 3 gives mDuration 3000), and
    	// bit 0x10 decides whether a tap ends the show.
    	if (mInterval == 0) {
    		mDuration = 2000;
    		stopByTapping = false;
    		slideByTapping = true;
    		fadeInTime = 600;
    		fadeOutTime = 400;
    		mStartOffSet = 100;
    		mHandler.sendEmptyMessageDelayed(TAP_INFO, 2000);
    	} else {
    		mDuration = mInterval * 1000;
        	stopByTapping = (0x10 & mOptions) != 0? true: false;    		
        	slideByTapping = false;
        	fadeInTime = 1000;
        	fadeOutTime = 1000;
        	mStartOffSet = 1000;
    	}
        // The first image is requested 800 ms after start. Touches are accepted only from here on,
        // once mItems and the cache exist.
        mHandler.sendEmptyMessageDelayed(REFRESH, 800);
        root.setOnTouchListener(this);
    }

    private void refresh() {
    	// Skips the step if the fragment is no longer attached, since getImage needs the activity.
    	if(getActivity() != null) getImage();
    }

    private void touch() {
    	// Fades the current image out at once (offset 0) before loading the next one; while mIndex
    	// is still -1, nothing is showing yet.
    	if(slide[mSlideIndex] != null) {
    		if( mIndex >= 0 ) slide[mSlideIndex].startAnimation(fadeOutAni(0, mIndex));
    	}
    	getImage();
    }

    private void stop() {
        getActivity().finish();
    }

    /**
     * position must lie within mItems; subclasses use this to reach the file behind an image
     * index.
     */
    protected MediaObject mediaObject(int position) {
        return mItems[position];
    }


    protected void getImage() {
        // Keeps the outgoing image and view for startFadeOutAni before advancing.
        preIndex = mIndex;
        preSlideIndex = mSlideIndex;
        mIndex = mIndex + 1;
        // Past the last item: without loop bit 8, the activity result becomes the last shown index
        // and the show stops; with bit 8, the index wraps to 0.
        if (mIndex >= mItems.length) {
            if((mOptions & 8) == 0) {
            	getActivity().setResult(preIndex);
            	mHandler.sendEmptyMessage(STOP);
            	return;
            } else {
                mIndex = 0;
            }
        } 

        // Flips to the other view, clears its old bitmap and animation, and raises it above the
        // outgoing view.
        mSlideIndex = (mSlideIndex == 0)? 1: 0;

        slide[mSlideIndex].setImageBitmap(null);
        slide[mSlideIndex].clearAnimation();
        slide[mSlideIndex].bringToFront();
        // Runs once the cache has set the bitmap, so the overlay query and the fade-in start only
        // when the image is ready.
        slide[mSlideIndex].setListener(new RecycleImageView.SetImageListener() {
			 @Override
			public void onSetImage() {
				setMediaObject(mIndex);
				startFadeInAni();
				return;
			}
        });
		mPreviewCache.loadImage(mediaObject(mIndex), slide[mSlideIndex]);

    }
    
    public void setMediaObject(int idx) {
    	// Queries overlay text only when at least one of the memo, tag or location bits is set;
    	// otherwise the overlay is left as it was.
    	if( ((mOptions & 1) != 0) ||
    			((mOptions & 4) != 0) ||
    			((mOptions & 2) != 0) ) {
    		new queryDBInfo().execute(mediaObject(idx), new Integer(mOptions));
    	}
    }

    private class queryDBInfo extends AsyncTask<Object, Void, String[]> {
    	/**
    	 * Options are captured per task, so setInfo uses the flags passed at query time.
    	 */
    	int options = 0;
    	@Override
		protected String[] doInBackground(Object... params) {
			MediaObject obj = (MediaObject)params[0];
			options = (Integer)params[1];
			// getDBinfo is asked for three strings, which setInfo reads as memo, tag and location
			// at indexes 0, 1 and 2.
			return (getActivity() == null || obj == null) 
				? null : obj.getDBinfo(getActivity().getApplicationContext(), 3);
		}

		@Override
		protected void onPostExecute(final String[] result) {
			super.onPostExecute(result);
            if(result != null) {
                // The tag records whether the overlay has been shown. The first result appears
                // directly; later ones fade the old overlay out over 400 ms and swap the text when
                // that fade ends.
                if (infoLayout.getTag() == null) {
                	setInfo(result);
                	infoLayout.setTag("on");
                } else {
                    AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
                    alpha.setDuration(400);
                    alpha.setFillAfter(true);
                    infoLayout.startAnimation(alpha);
                    alpha.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							setInfo(result);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
                    });
                }
            }        
		}
		
		private void setInfo(final String[] result) {
            // Fades the overlay in after a 400 ms delay and raises it above the slides, which
            // getImage keeps bringing to the front.
            AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
            alpha.setStartOffset(400);
            alpha.setDuration(fadeInTime);
            infoLayout.startAnimation(alpha);
            alpha.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {}
	
				@Override
				public void onAnimationRepeat(Animation animation) {}
	
				@Override
				public void onAnimationStart(Animation animation) {
					infoLayout.bringToFront();
				}
			});
            // Each row appears only when its option bit is set and its text is non-empty;
            // otherwise both its icon and its text are GONE.
            if(((options & 1) != 0) && (result[0] != null) && (result[0].length() > 0)) {
            	iconMemo.setVisibility(View.VISIBLE);
            	memo.setVisibility(View.VISIBLE);
            	memo.setText(result[0]);
            } else  { 
            	iconMemo.setVisibility(View.GONE);
            	memo.setVisibility(View.GONE);
            }
            if( ((options & 4) != 0)&& 
            		(result[1] != null) && (result[1].length() > 0) ) {
            	iconTag.setVisibility(View.VISIBLE);
            	tag.setVisibility(View.VISIBLE);
            	tag.setText(result[1]);
            } else  { 
            	iconTag.setVisibility(View.GONE);
            	tag.setVisibility(View.GONE);
            }
            if((((options & 2) != 0) && (result[2] != null) && (result[2].length() > 0))) {
            	iconLocation.setVisibility(View.VISIBLE);
            	location.setVisibility(View.VISIBLE);
            	location.setText(result[2]);
            } else {
            	iconLocation.setVisibility(View.GONE);
            	location.setVisibility(View.GONE);
            }
		}
    };

	private class refreshTask extends ThreadAsyncTask<Void, Void, MediaObject[]> {
        /**
         * Both this field and the constructor read the activity's application context, so the task
         * must be created while the fragment is attached.
         */
        private final GalleryApp mApp = (GalleryApp) getActivity().getApplicationContext();

        public refreshTask() {
            super(((GalleryApp) getActivity().getApplicationContext()).getThreadPool().getExecutor());
        }

		@Override
        protected MediaObject[] doInBackground(Void... params) {
            // Loads the item list from the params bundle and fragment index taken from the
            // arguments or saved state.
            return MediaSetObject.loadItemList(mApp, mParams, mFragmentIndex);
        }

        @Override
        protected void onPostExecute(MediaObject[] result) {
            super.onPostExecute(result);
            // Ignores the result if the fragment was detached while loading.
            if(getActivity() == null) return;

            // A null or empty list finishes the activity; STOP is also posted below, and START is
            // never sent.
            if(result == null || result.length == 0) {
                getActivity().finish();
            }
            mItems = result;
            if (mItems == null || mItems.length == 0) {
            	mHandler.sendEmptyMessage(STOP);
            	return;
            }
            // START is posted only after both the item list and the preview cache exist.
            mPreviewCache = new PreviewCache((GalleryApp)getActivity().getApplicationContext());
            mProgress.setVisibility(View.GONE);
	        mHandler.sendEmptyMessage(START);
	        return;
        }
	}

	/*
	 * Animation sets are built by subclasses
	 */

	protected IndexingAnimationSet fadeInAni(int slideIndex, int imageIndex) {
		// The base versions build no animation. Subclasses return the set for the incoming image
		// (fadeInAni) and for the outgoing one (fadeOutAni), and in timed mode their fade-in
		// attaches the listener that posts the next REFRESH.
		return null;
	};

	protected IndexingAnimationSet fadeOutAni(int startOffset, int imageIndex) {
		return null;
	};

	protected void startFadeInAni() {
		// Starts the fade-in only if the view has no animation or its current one has not begun,
		// so an animation already running is not restarted.
		if ((slide[mSlideIndex].getAnimation() == null) ||
			(!slide[mSlideIndex].getAnimation().hasStarted())){
			slide[mSlideIndex].startAnimation(fadeInAni(mSlideIndex, mIndex));
			return;
		}
	}

	protected void startFadeOutAni(int startOffset) {
		// Skipped for the first image (preIndex -1) and when the previous view never got an
		// animation.
		if((preSlideIndex >= 0) && (preIndex >= 0) && 
		  (slide[preSlideIndex].getAnimation() != null))
			slide[preSlideIndex].startAnimation(fadeOutAni(startOffset, preIndex));
	}
	
	protected void nextImage(long delayMillis) {
		// Posts the next step; subclasses call this when the fade-in ends, passing the remaining
		// display time.
		mHandler.sendEmptyMessageDelayed(REFRESH, delayMillis);		
	}
	
	/**
	 * Centres an image of size imgsize on dest and clamps it inside [0, max - imgsize]. For
	 * example, max 1000, dest 800 and size 400 give 600, while dest 0 gives 0.
	 */
	protected int getDestPoint(int max, int dest, int imgsize) {
        dest = dest - (imgsize / 2);
        if (dest < 0) {
        	dest = 0;
        } else if ((dest + imgsize) > max) {
        	dest = max - imgsize;
        }
        return dest;
	}
	
	/**
	 * Picks where an outgoing image travels, starting from a random value between -(max-1) and
	 * max-1. That value is always below max, so with xInScreen the side is set by dest: max when
	 * dest is in the lower half, 0 otherwise. Any value of 0 or less becomes -imgsize, just past
	 * the low edge. For example, max 1920, dest 1000 and xInScreen give 0, which then becomes
	 * -imgsize.
	 */
	protected int getStartPoint(int max, int dest, int imgsize, boolean xInScreen) { 
        int half = max / 2;
        // generate a random value
        int start = random.nextInt(max) * (random.nextBoolean() ? 1 : -1);
        // check side
        if(xInScreen && start < max) {
	        if(dest < half)
	        	start = max;
	        else
	        	start = 0;
        }
        if(start <= 0) {
        	start = -imgsize;
        }else if(start > max) {
        	start = max;
        }
        return start;
	}

    private Random random;

	protected int getFromDegrees() {
        // Random angle from -179 to 179 degrees.
        int fromDegrees = random.nextInt(180) * (random.nextBoolean() ? 1 : -1);
        return fromDegrees;
	}

    @Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP acts; returning true claims the gesture, so the up event is delivered.
		if (event.getAction() == MotionEvent.ACTION_UP) {
	    	if (stopByTapping) {
	    		// The result is the index of the image on screen when tapped.
	    		getActivity().setResult(getResult());
	    		stop();
	    	} else if (slideByTapping) {
	    		touch();
	    	}
		}
		return true;
	}

    public int getResult() {
    	return mIndex;
    };
}
