package kr.co.cyroza.gallery.droid.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import kr.co.cyroza.gallery.droid.R;

/**
 * The app's dialog: a title, a message or a content view, and up to three buttons.
 * Content is inflated when it is set, so views can be looked up before show().
 * Buttons only call their listener: they do not dismiss the dialog by themselves.
 */
public class MonteDialog extends Dialog {

	private final View mPanel;
	private final TextView mTitle;
	private final TextView mMessage;
	private final LinearLayout mContent;
	private final View mButtonBar;
	/** Indexed by -1 - which: BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL. */
	private final Button[] mButtons = new Button[3];
	private final OnClickListener[] mListeners = new OnClickListener[3];
	private View mView;

	private final View.OnClickListener mButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < mButtons.length; i++) {
				if (v == mButtons[i] && mListeners[i] != null) {
					mListeners[i].onClick(MonteDialog.this, -1 - i);
				}
			}
		}
	};

	public MonteDialog(Context context) {
		this(context, true, true);
	}

	public MonteDialog(Context context, boolean canceledOnTouchOutside) {
		this(context, true, canceledOnTouchOutside);
	}

	public MonteDialog(Context context, boolean cancelable, boolean canceledOnTouchOutside) {
		super(context, android.R.style.Theme_Dialog);
		// This must come before setContentView, since window features cannot be requested once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.monte_dialog);
		// The transparent window background leaves only the layout's panel drawn.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPanel = findViewById(R.id.monte_dialog_panel);
		mTitle = (TextView) findViewById(R.id.monte_dialog_title);
		mMessage = (TextView) findViewById(R.id.monte_dialog_message);
		mContent = (LinearLayout) findViewById(R.id.monte_dialog_content);
		mButtonBar = findViewById(R.id.monte_dialog_buttons);
		mButtons[0] = (Button) findViewById(R.id.monte_dialog_positive);
		mButtons[1] = (Button) findViewById(R.id.monte_dialog_negative);
		mButtons[2] = (Button) findViewById(R.id.monte_dialog_neutral);
		// The layout must hold all three buttons; a missing one makes this loop throw.
		for (Button b : mButtons) {
			b.setOnClickListener(mButtonClick);
		}
		setCancelable(cancelable);
		setCanceledOnTouchOutside(canceledOnTouchOutside);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle.setText(title);
		// A null or empty title hides the title view, so no blank row is left.
		mTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
	}

	public CharSequence getTitle() {
		return mTitle.getText();
	}

	public void setMessage(CharSequence message) {
		mMessage.setText(message);
		// Once set, the message stays visible, even if it is later set to empty text.
		mMessage.setVisibility(View.VISIBLE);
	}

	public void setMessage(int messageId) {
		setMessage(getContext().getText(messageId));
	}

	/** Inflates the layout into the content area; a titleId of 0 leaves the title out. */
	public void setView(int layoutResId, int titleId) {
		// Replaces any earlier content, whether it was inflated or added.
		mContent.removeAllViews();
		getLayoutInflater().inflate(layoutResId, mContent);
		// inflate with a parent returns the parent, so the new view is looked up as its first
		// child.
		mView = mContent.getChildAt(0);
		if (titleId != 0) {
			setTitle(titleId);
		}
	}

	/** Same, with padding (dp) around the content. */
	public void setView(int layoutResId, int titleId, int left, int top, int right, int bottom) {
		setView(layoutResId, titleId);
		float d = getContext().getResources().getDisplayMetrics().density;
		// E.g. 16 dp at density 2.0 becomes 32 px; fractions are truncated.
		mContent.setPadding((int) (left * d), (int) (top * d), (int) (right * d), (int) (bottom * d));
	}

	public void setView(View view) {
		mContent.removeAllViews();
		mContent.addView(view);
		mView = view;
	}

	/** The content view, already laid in the dialog (its LayoutParams can be changed before show()). */
	public View getView() {
		return mView;
	}

	/** A radio list as content; a tap checks the item and calls listener with its index. */
	public void setSingleChoiceItems(String[] items, int checkedItem, final OnClickListener listener) {
		ListView list = new ListView(getContext());
		list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, items));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setItemChecked(checkedItem, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener gets the item's index as which, not a BUTTON_* value, and the
				// dialog stays open.
				listener.onClick(MonteDialog.this, position);
			}
		});
		setView(list);
	}

	public void setPositiveButton(int textId, OnClickListener listener) {
		setButton(BUTTON_POSITIVE, textId, listener);
	}

	public void setNegativeButton(int textId, OnClickListener listener) {
		setButton(BUTTON_NEGATIVE, textId, listener);
	}

	public void setNeutralButton(int textId, OnClickListener listener) {
		setButton(BUTTON_NEUTRAL, textId, listener);
	}

	/** Relabels a button (which: DialogInterface.BUTTON_*). */
	public void setButtonText(int which, int textId) {
		// which must be one of the BUTTON_* values (-1 to -3); anything else indexes outside the
		// array.
		mButtons[-1 - which].setText(textId);
	}

	/** Sets the panel colour from a colour resource. */
	public void setBackgroundColor(int colorId) {
		// colorId is a colour resource id, not a colour value.
		mPanel.setBackgroundColor(getContext().getResources().getColor(colorId));
	}

	private void setButton(int which, int textId, OnClickListener listener) {
		Button b = mButtons[-1 - which];
		b.setText(textId);
		b.setVisibility(View.VISIBLE);
		mListeners[-1 - which] = listener;
		// Once any button is set, the bar stays visible; buttons never set keep the layout's
		// visibility.
		mButtonBar.setVisibility(View.VISIBLE);
	}
}
