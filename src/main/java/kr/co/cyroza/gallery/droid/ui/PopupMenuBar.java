/*
 * Shows a row of tappable action items in a PopupWindow anchored to a view. It places the row just
 * below the anchor, or above it when there is no room below. The constructor inflates a layout
 * through setRootViewId, which must contain the view with id menubar_track, and addActionItem
 * fills that track and records each ActionItem in a list in the same order. show measures the
 * content, picks a position, a background and an animation style through setBackground and
 * setAnimationStyle, and then opens the window. A click reports the item's position and action id
 * to the listener and dismisses the popup unless the item is sticky. mMediaPos is held only for
 * the caller to store and read back.
 */
package kr.co.cyroza.gallery.droid.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.ActionItem;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

public class PopupMenuBar {

    private static final String TAG = "PopupMenuBar";

    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;

    private Context context;
    private PopupWindow mWindow;
    private LayoutInflater inflater;
    private Vibrator vibe;
    private ViewGroup mTrack;
    private Animation mTrackAnim;
    private OnActionItemClickListener mItemClickListener;

    /**
     * mChildPos is the index the next item gets in mTrack, and mMediaPos is a value the caller
     * stores and reads back.
     */
    private int mChildPos, mMediaPos;
    private View mRootView;
    private List<ActionItem> mActionItemList = new ArrayList<ActionItem>();

    /**
     * Interface for item click
     */
    public interface OnActionItemClickListener {
        public abstract void onItemClick(PopupMenuBar source, int pos, int actionId);
    }

    public PopupMenuBar(Context c, int layoutId) {
        context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        setRootViewId(layoutId);
    }

    public void setRootViewId(int id) {
        // A fresh PopupWindow and root view replace the old ones, and mChildPos restarts at 0, but
        // mActionItemList is not cleared.
        mWindow = new PopupWindow(context);
        mRootView = inflater.inflate(id, null);
        mTrack = (ViewGroup) mRootView.findViewById(R.id.menubar_track);
        mRootView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mTrackAnim = AnimationUtils.loadAnimation(context, R.anim.rail);
        mTrackAnim.setInterpolator(new Interpolator() {
            public float getInterpolation(float t) {
                // Pushes past the target area, then snaps back into place.
                // Equation for graphing: 1.2-((x*1.55)-1.1)^2
                final float inner = (t * 1.55f) - 1.1f;
                return 1.2f - inner * inner;
            }
        });
        mChildPos = 0;
    }

    protected void preShow(int width) {
        if (mRootView == null)
            throw new IllegalStateException("setContentView was not called with a view to display.");
        // A background drawable is set so that touches outside the window, which
        // setOutsideTouchable allows, can dismiss it.
        mWindow.setBackgroundDrawable(new BitmapDrawable());
        mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        mWindow.setContentView(mRootView);
    }

    /**
     * Show quickaction popup. Popup is automatically positioned, on top or
     * bottom of anchor view.
     */
    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // The anchor's bounds are taken in screen coordinates because showAtLocation below
        // positions the window in those coordinates.
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        // we need to know the width and height of our popup menu
        preShow(anchorRect.right - anchorRect.left);

        // try to pose the menu on the bottom of our anchor
        mRootView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int rootWidth = mRootView.getMeasuredWidth();
        int rootHeight = mRootView.getMeasuredHeight();

        int screenWidth = GalleryUtils.getDisplayWidth();
        int screenHeight = GalleryUtils.getDisplayHeight();
        int xPos = anchorRect.left;
        // The popup overlaps the bottom ninth of the anchor; for an anchor spanning y 300 to 480,
        // the height is 180, so yPos = 480 - 20 = 460.
        int yPos = anchorRect.bottom - ((anchorRect.bottom - anchorRect.top) / 9);
        boolean onTop = false;
        // With the same anchor, a 300 pixel popup and a 700 pixel screen, 460 + 300 > 700, so yPos
        // becomes 300 - 300 + 20 = 20 and the popup sits above the anchor.
        if (yPos + rootHeight > screenHeight) {
            yPos = anchorRect.top - rootHeight;
            yPos += ((anchorRect.bottom - anchorRect.top) / 9);
            onTop = true;
        }

        setBackground(anchorRect.left, anchorRect.right, anchorRect.right - anchorRect.left,
                      screenWidth, onTop);
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
        mWindow.getContentView().getLocationOnScreen(location);
        mTrack.startAnimation(mTrackAnim);
        vibe.vibrate(100);
    }

    /**
     * The anchor's own width serves as the edge zone: on a 720 pixel screen a 240 wide anchor at
     * left 0 picks the left style, one at left 480 has right 720 > 480 and picks the right style,
     * and one at left 240 picks the center style.
     */
    private void setBackground(int left, int right, int colWidth, int screenWidth, boolean onTop) {
        // A popup placed above the anchor uses the bottom background drawables and a popup placed
        // below uses the top ones.
        if (onTop) {
            if (left < colWidth) {
                mRootView.setBackgroundResource(R.drawable.pop_bg_bottom_left);
                setAnimationStyle(ANIM_GROW_FROM_LEFT, onTop);
            } else if (right > screenWidth - colWidth) {
                mRootView.setBackgroundResource(R.drawable.pop_bg_bottom_right);
                setAnimationStyle(ANIM_GROW_FROM_RIGHT, onTop);
            } else {
                mRootView.setBackgroundResource(R.drawable.pop_bg_bottom_center);
                setAnimationStyle(ANIM_GROW_FROM_CENTER, onTop);
            }
        } else {
            if (left < colWidth) {
                mRootView.setBackgroundResource(R.drawable.pop_bg_top_left);
                setAnimationStyle(ANIM_GROW_FROM_LEFT, onTop);
            } else if (right > screenWidth - colWidth) {
                mRootView.setBackgroundResource(R.drawable.pop_bg_top_right);
                setAnimationStyle(ANIM_GROW_FROM_RIGHT, onTop);
            } else {
                mRootView.setBackgroundResource(R.drawable.pop_bg_top_center);
                setAnimationStyle(ANIM_GROW_FROM_CENTER, onTop);
            }
        }
    }

    /**
     * Add action item
     * 
     * @param action  {@link ActionItem}
     */
    public void addActionItem(ActionItem action) {
        mActionItemList.add(action);
        String title = action.getTitle();
        Drawable icon = action.getIcon();
        final View container = inflater.inflate(R.layout.action_item, null);
        ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
        TextView text = (TextView) container.findViewById(R.id.tv_title);

        if (icon != null) {
            img.setImageDrawable(icon);
        } else {
            img.setVisibility(View.GONE);
        }
        if (title != null) {
            text.setText(title);
        } else {
            text.setVisibility(View.GONE);
        }

        // pos is both the child index in mTrack and the index in mActionItemList, because each
        // call adds one entry to both, starting from 0.
        final int pos = mChildPos;
        final int actionId = action.getActionId();
        container.setBackgroundResource(R.drawable.btn_background);
        container.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mItemClickListener != null)
                    mItemClickListener.onItemClick(PopupMenuBar.this, pos, actionId);
                if (getActionItem(pos).isSticky() == false) {
                    // Dismissal is posted so that it runs after the current click dispatch and the
                    // listener call have returned.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    });
                }
            }
        });
        container.setFocusable(true);
        container.setClickable(true);
        // Items are added in call order, so the first item added is leftmost in the track.
        mTrack.addView(container, mChildPos);
        mChildPos++;
    }

    /**
     * Get action item at an index
     * @param index  Index of item (position from callback)
     * @return  Action Item at the position
     */
    public ActionItem getActionItem(int index) {
        // Throws IndexOutOfBoundsException when index is outside 0 to getActionCount() - 1.
        return mActionItemList.get(index);
    }

    /**
     * Get Action item count
     * 
     * @return Action item count
     */
    public int getActionCount() {
        return mActionItemList.size();
    }

    /**
     * Set listener for action item clicked.
     * 
     * @param listener Listener
     */
    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Dismiss the popup window.
     */
    public void dismiss() {
        mWindow.dismiss();
    }

    /**
     * An unknown animStyle leaves the window's animation style unchanged.
     */
    private void setAnimationStyle(int animStyle, boolean top) {
        switch (animStyle) {
        case ANIM_GROW_FROM_LEFT:
            mWindow.setAnimationStyle(top ? R.style.Animations_PopUpMenu_Left
                    : R.style.Animations_PopDownMenu_Left);
            break;
        case ANIM_GROW_FROM_RIGHT:
            mWindow.setAnimationStyle(top ? R.style.Animations_PopUpMenu_Right
                    : R.style.Animations_PopDownMenu_Right);
            break;
        case ANIM_GROW_FROM_CENTER:
            mWindow.setAnimationStyle(top ? R.style.Animations_PopUpMenu_Center
                    : R.style.Animations_PopDownMenu_Center);
            break;
        default:
            break;
        }
    }

    /**
     * Set listener on window dismissed.
     * 
     * @param listener Listener
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mWindow.setOnDismissListener(listener);
    }

    /**
     * Get Media position of clicked on View;
     * @return - position
     */
    public int getMediaPos() {
        return mMediaPos;
    }

    /**
     * Set Media position by user;
     * @param mediaPos position
     */
    public void setMediaPos(int mediaPos) {
        mMediaPos = mediaPos;
    }

}
