/*
 * A settings row that shows and edits a folder path for the default-folder-location key.
 * initPreference picks the default path, title and summary from the key. onCreateView builds the
 * title, summary and value TextViews once and fills the value from storage. A tap opens a folder
 * picker seeded with the stored path. When the picker reports success, the path is saved through
 * the DBAdapter and shown in the row.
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
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

class CustomPreferenceScreenSetFolder extends Preference {
	private static final String TAG = "CustomPreferenceScreenSetFolder";

	private DBAdapter mDBAdapter;
	private Resources res;

	private TextView tvTitle;
	private TextView tvSummary;
	private TextView tvSettingValue;
	private String title = "";
	private String summary = "";

	private RelativeLayout layout = null;

	private String defaultValue = "";

	private Context mContext;

	public CustomPreferenceScreenSetFolder(Context context) {
		super(context);
		mContext = context;

		initPreference(context);
	}

	public CustomPreferenceScreenSetFolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		initPreference(context);
	}

	/**
	 * For any other key, title, summary and default stay empty. The context must be a
	 * SettingActivity for the DBAdapter cast.
	 */
	private void initPreference(Context context) {
		mDBAdapter = ((SettingActivity)context).mDBAdapter;
		res = mContext.getResources();

		if (getKey() != null && getKey().equals(
				getContext().getResources().getString(
						R.string.setting_default_folder_location_key))) {
			defaultValue = GalleryUtils.DEFAULT_PATH;
			title = mContext.getResources().getString(
					R.string.setting_default_folder_location);
			summary = mContext.getResources().getString(
					R.string.setting_default_folder_location_summary);
		}
	}

	/**
	 * tvSettingValue exists only after this first call, and setValue writes into it. So the stored
	 * value is shown here, after the TextView is created and before it is added to the container.
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {
		try {
			if (layout == null) {
				layout = (RelativeLayout) ((LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.preference, parent, false);

				ViewGroup container = (ViewGroup) layout
						.findViewById(R.id.textViewPrefContainer);

				tvTitle = new TextView(mContext);
				tvTitle.setText(title.toString());
				tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						res.getDimension(R.dimen.setting_title));
				tvTitle.setTextColor(mContext.getResources().getColor(
						R.color.setting_title));

				tvSummary = new TextView(mContext);
				tvSummary.setText(summary.toString());
				tvSummary.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						res.getDimension(R.dimen.setting_summary));
				tvSummary.setTextColor(mContext.getResources().getColor(
						R.color.gray_text_color));

				tvSettingValue = new TextView(mContext);
				tvSettingValue.setTextColor(getContext().getResources()
						.getColor(R.color.setting_value));

				setValue(getValue());

				container.addView(tvTitle,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				container.addView(tvSummary,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				container.addView(tvSettingValue,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		return layout;
	}

	/**
	 * Updates only the label, not storage; callers must persist separately.
	 */
	private void setValue(String value) {
		tvSettingValue.setText(value);
	}

	public String getValue() {
		return SettingValue.getStringValue(mContext, getKey(), defaultValue, mDBAdapter);
	}

	/**
	 * Every tap opens the folder dialog, whatever the key.
	 */
	@Override
	protected void onClick() {
		super.onClick();
		
		callSetDefaultFolderLocationDialog();
	}

	/**
	 * The picker starts at the stored path or, if none, the current default. On a successful
	 * dismiss the chosen path also replaces defaultValue, so later getValue calls fall back to it.
	 */
	private void callSetDefaultFolderLocationDialog() {
		final PopupNewFolder popup = new PopupNewFolder(mContext, R.id.action_select_folder, R.string.setting_default_folder_location);
		popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (popup.success) {
					defaultValue = popup.getPath();
					updateValue(defaultValue);
				}
			}
		});
		popup.show(SettingValue.getStringValue(mContext, R.string.setting_default_folder_location_key, defaultValue));
	}

	/**
	 * Stores first, then refreshes the label, which needs onCreateView to have run.
	 */
	private void updateValue(String value) {
		SettingValue.setValue(mContext, getKey(), value, mDBAdapter);
		setValue(value);
	}
}
