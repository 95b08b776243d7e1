/*
 * A settings row with a title and summary but no shown value, used for the password entry. The
 * constructors pull the shared DBAdapter from the hosting SettingActivity and build the two
 * TextViews. onCreateView later inserts them into the inflated layout once. Tapping the row runs
 * the password flow: confirm the old password if one is stored, then open the dialog that sets a
 * new one. setEnabled recolours the same TextViews, so their state outlives view recreation.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.SettingValue;

class CustomPreferenceScreenNoValue extends Preference {
	private static final String TAG = "CustomPreferenceScreen";

	private RelativeLayout layout = null;

	private String defaultValue = "";

	private TextView tvTitle;
	private TextView tvSummary;
	private String title = "";
	private String summary = "";

	private Context mContext;

	private DBAdapter mDBAdapter;
	private Resources res;

	public CustomPreferenceScreenNoValue(Context context) {
		super(context);
		mContext = context;

		initPreference(context);
	}

	public CustomPreferenceScreenNoValue(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		initPreference(context);
	}

	/**
	 * The context must be a SettingActivity because of the cast. The key comes from the XML
	 * attributes, so with the one-argument constructor getKey() is null and title and summary stay
	 * empty.
	 */
	public void initPreference(Context context) {
		mDBAdapter = ((SettingActivity)context).mDBAdapter;
		res = mContext.getResources();

		tvTitle = new TextView(mContext);
		tvSummary = new TextView(mContext);

		if (getKey() != null && getKey().equals(
				getContext().getResources().getString(R.string.setting_password_key))) {
			title = mContext.getResources().getString(
					R.string.setting_password);
			summary = mContext.getResources().getString(
					R.string.setting_password_summary);
			defaultValue = "";
		}

		tvTitle.setText(title.toString());
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				res.getDimension(R.dimen.setting_title));
		tvTitle.setTextColor(getContext().getResources().getColor(
				R.color.setting_title));

		tvSummary.setText(summary.toString());
		tvSummary.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				res.getDimension(R.dimen.setting_summary));
		tvSummary.setTextColor(mContext.getResources().getColor(
				R.color.gray_text_color));
	}

	/**
	 * The layout and its added TextViews are built only on the first call and the same view is
	 * returned afterwards, so the TextViews are never added to a second parent.
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {
		try {
			if (layout == null) {
				layout = (RelativeLayout) ((LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.preference_no_value, parent, false);

				ViewGroup container = (ViewGroup) layout
						.findViewById(R.id.prefTitleSummaryContainer);

				container.addView(tvTitle, ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				container.addView(tvSummary,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		return layout;
	}

	/**
	 * Only the password key reacts. With an empty stored password the set dialog opens at once.
	 */
	@Override
	protected void onClick() {
		super.onClick();
		
		if (getKey().equals(
				getContext().getResources().getString(
						R.string.setting_password_key))) {
			// an existing password must be confirmed before it can be changed
			if (!SettingValue.getStringValue(mContext, R.string.setting_password_key, "").equals("")) {
				final PopupInputPassWord inputPassWord = new PopupInputPassWord(mContext);
				inputPassWord
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// isSuccess is read only after the confirm dialog closes; a
								// cancelled or wrong entry leaves it false and no set dialog
								// appears.
								if (inputPassWord.isSuccess) {
									new PopupSetPassWord(mContext).show();
								}
							}
						});
				inputPassWord.show();
			} else {
				new PopupSetPassWord(mContext).show();
			}
		}
	}

	/**
	 * Reads this row's own key, falling back to the empty default set in initPreference.
	 */
	public String getValue() {
		return SettingValue.getStringValue(mContext, getKey(), defaultValue, mDBAdapter);
	}

	/**
	 * Returns the stored apps-lock setting, "0" when nothing is stored.
	 */
	public String getLockMode() {
		return SettingValue.getStringValue(mContext, getContext().getResources().getString(R.string.setting_apps_lock_key), "0", mDBAdapter);
	}

	/**
	 * Text colours are changed before the base call so the greyed or normal look matches the new
	 * enabled state.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if (enabled) {
			tvTitle.setTextColor(getContext().getResources().getColor(
					R.color.setting_title));
			tvSummary.setTextColor(getContext().getResources().getColor(
					R.color.gray_text_color));
		} else {
			tvTitle.setTextColor(getContext().getResources().getColor(
					R.color.setting_diable));
			tvSummary.setTextColor(getContext().getResources().getColor(
					R.color.setting_diable));
		}

		super.setEnabled(enabled);
	}
}
