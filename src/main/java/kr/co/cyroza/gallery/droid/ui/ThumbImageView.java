/*
 * Draws a gallery thumbnail with a border, plus a play overlay and duration text for video items.
 * init builds the border and text paints and decodes the overlay bitmap once into a static field
 * shared by all instances. onMeasure centers the overlay and the text from the measured size, and
 * onDraw uses those offsets together with the checked flag, the media type and the duration string
 * set by callers.
 */
package kr.co.cyroza.gallery.droid.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public class ThumbImageView extends RecycleImageView {
    private static final String TAG = "ThumbImageView";
    /**
     * Only a media type equal to 4 gets the video overlay; the default type 1 draws just the
     * border.
     */
    protected static final int MEDIA_TYPE_VIDEO = 4;

    private static final int TEXT_SIZE_IN_DP = 13;

    /**
     * Static so that the overlay is decoded once and shared by every thumbnail, since init decodes
     * it only while it is still null.
     */
    protected static Bitmap mVideoIcon = null;
    private Paint timeTextPaint;
    private Rect timeBounds;

    protected int mMediaType = 1;
    protected boolean mIsChecked = false;

    protected int mWidth, mHeight;
    protected int mStrokeWidth = 0;
    protected Paint mSelectedPaint;
    protected Paint mNormalPaint;
    /**
     * Holds a color resource id, not a color value, so setLineColor resolves it through
     * getResources.
     */
    protected int mLineId = R.color.actionbar_background_color;
    protected String mDuration = "";
    
    protected int mBitmapLeft;
    protected int mBitmapTop;
    protected int mTextLeft;
    protected int mTextTop;
    
    public ThumbImageView(Context context) {
        this(context, null);
    }

    public ThumbImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setLineColor(int id) {
        mLineId = id;
        // The new color is seen at the next onDraw, because this method does not invalidate the
        // view.
        mNormalPaint.setColor(getResources().getColor(mLineId));
    }

    private void init() {
        // The selected border is 5 dp wide while the normal border is a fixed 2 pixels.
        mStrokeWidth = GalleryUtils.dpToPixel(5);
        mSelectedPaint = new Paint();
        mSelectedPaint.setColor(getResources().getColor(R.color.item_selected_color));
        mSelectedPaint.setStrokeWidth(mStrokeWidth);
        mSelectedPaint.setStyle(Style.STROKE);
        mNormalPaint = new Paint();
        mNormalPaint.setColor(getResources().getColor(mLineId));
        mNormalPaint.setStrokeWidth(2);
        mNormalPaint.setStyle(Style.STROKE);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // For example, at density 2.0 the text size is 13 × 2 = 26 pixels.
        float textSizeInPx = TEXT_SIZE_IN_DP * metrics.density;
        timeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // An alpha of 0x7f makes the duration text about half transparent.
        timeTextPaint.setColor(Color.argb(0x7f, 0xe2, 0xe2, 0xe2));
        timeTextPaint.setTextSize(textSizeInPx);
        timeBounds = new Rect();
        // The text bounds are measured once on "00:00", so centering assumes a five character
        // string and longer durations extend further to the right.
        timeTextPaint.getTextBounds("00:00", 0, 5, timeBounds);

        if (mVideoIcon == null) {
            Options opts = new Options();
            opts.inPreferredConfig = Config.ARGB_8888;
            mVideoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.video_overlay,
                                                      opts);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        // A 200 pixel wide view with a 64 pixel icon gives mBitmapLeft = 100 - 32 = 68.
        mBitmapLeft = mWidth / 2 - mVideoIcon.getWidth() / 2;
        mBitmapTop = mHeight / 2 - mVideoIcon.getHeight() / 2;
        mTextLeft = mWidth / 2 - timeBounds.width() / 2;
        // drawText uses this as the baseline, so the text sits with its bottom near the bottom
        // edge of the view.
        mTextTop = mHeight - timeBounds.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Any RuntimeException during drawing is logged instead of propagating out of onDraw.
            super.onDraw(canvas);
            canvas.save();

            if (mIsChecked) {
                canvas.drawRect(0, 0, mWidth, mHeight, mSelectedPaint);
            } else {
                canvas.drawRect(0, 0, mWidth, mHeight, mNormalPaint);
            }

            if (mMediaType == MEDIA_TYPE_VIDEO) {
                canvas.drawBitmap(mVideoIcon, mBitmapLeft, mBitmapTop, null);
                
                if (SettingValue.DISPLAY_VIDEO_DURATION) {
                    canvas.drawText(mDuration, mTextLeft, mTextTop, timeTextPaint);
                }
            }
            canvas.restore();
        } catch (RuntimeException ex) {
            Log.w(TAG, ex);
        }
    }

    /**
     * Only stores the flag, and the border changes at the next draw.
     */
    public void setChecked(boolean isChecked) {
        mIsChecked = isChecked;
    }

    public void setMediaType(int type) {
        mMediaType = type;
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    /**
     * Shown only when SettingValue.DISPLAY_VIDEO_DURATION is true and the media type is video.
     */
    public void setDuration(String duration) {
        mDuration = duration;
    }
}
