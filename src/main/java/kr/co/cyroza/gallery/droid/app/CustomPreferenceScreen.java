/*
 * Settings row that shows a title, a summary and the current value of one setting, and edits that
 * value through dialogs. The constructor picks the title, summary, choice labels and default from
 * the preference key and builds the three text views, which onCreateView later places in the
 * inflated row. For list keys the stored value is an index into the labels, and a click opens a
 * single-choice dialog, gated behind password popups for the apps lock key, while the password
 * backup key runs its own popup chain. The hosting context must be a SettingActivity, whose
 * DBAdapter backs reads and writes.
 */
package kr.co.cyroza.gallery.droid.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.DBAdapter;
import kr.co.cyroza.gallery.droid.data.SettingValue;
import kr.co.cyroza.gallery.droid.ui.MonteDialog;
import kr.co.cyroza.gallery.droid.util.GalleryUtils;

class CustomPreferenceScreen extends Preference {
    private static final String TAG = "CustomPreferenceScreen";

    private Context mContext;

    /**
     * Built in the constructor, before any row view exists, and added to the row's container in
     * onCreateView.
     */
    private TextView tvTitle, tvSummary, tvSettingValue;
    private Resources res;

    /**
     * items holds the choice labels; it stays null for keys without a list, such as the default
     * folder location, and for keys not matched in initPreference.
     */
    private String title = "", summary = "", items[];

    private RelativeLayout layout = null;
    private DBAdapter mDBAdapter;
    /**
     * Index selected in the open choice dialog; reset from storage each time callDialog runs.
     */
    private int mSelValue;
    /**
     * Returned by getValue when nothing is stored: an index string for list keys, a path for the
     * folder key, and empty for unmatched keys.
     */
    private String defaultValue = "";

    public CustomPreferenceScreen(Context context) {
        super(context);
        mContext = context;
        initPreference(context);
    }

    public CustomPreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initPreference(context);

    }

    /**
     * Runs from the constructor, so the key must come from the XML attributes; each branch sets
     * title, summary, items and defaultValue for one key, e.g. the interval key defaults to "2".
     */
    private void initPreference(Context context) {
        mDBAdapter = ((SettingActivity) context).mDBAdapter;
        res = mContext.getResources();
        tvTitle = new TextView(mContext);
        tvSummary = new TextView(mContext);
        tvSettingValue = new TextView(mContext);

        if (getKey().equals(getContext().getResources().getString(R.string.setting_set_first_page_key))) {
            title = mContext.getResources().getString(R.string.setting_set_first_page);
            summary = mContext.getResources().getString(R.string.setting_set_first_page_summary);
            items = getContext().getResources().getStringArray(R.array.tab_titles);
            defaultValue = "0";
        } else if (getKey().equals(getContext().getResources().getString(R.string.setting_default_folder_location_key))) {
            title = mContext.getResources().getString(R.string.setting_default_folder_location);
            summary = mContext.getResources().getString(R.string.setting_default_folder_location_summary);
            defaultValue = GalleryUtils.DEFAULT_PATH;
        } else if (getKey().equals(getContext().getResources().getString(R.string.setting_default_view_type_key))) {
            title = mContext.getResources().getString(R.string.setting_default_view_type);
            summary = mContext.getResources().getString(R.string.setting_default_view_type_summary);
            items = getContext().getResources().getStringArray(R.array.dedault_view_type);
            defaultValue = "0";
        } else if (getKey().equals(getContext().getResources().getString(R.string.setting_apps_lock_key))) {
            title = mContext.getResources().getString(R.string.setting_apps_lock);
            summary = mContext.getResources().getString(R.string.setting_apps_lock_summary);
            items = getContext().getResources().getStringArray(R.array.apps_lock);
            defaultValue = "0";
        } else if (getKey().equals(context.getResources().getString(R.string.setting_how_to_open_a_lock_folder_key))) {
            title = mContext.getResources().getString(R.string.setting_how_to_open_a_lock_folder);
            summary = mContext.getResources().getString(R.string.setting_how_to_open_a_lock_folder_summary);
            items = getContext().getResources().getStringArray(R.array.how_to_open_a_lock_folder);
            defaultValue = "0";
        } else if (getKey().equals(getContext().getResources().getString(R.string.setting_interval_key))) {
            title = mContext.getResources().getString(R.string.interval);
            summary = mContext.getResources().getString(R.string.setting_interval_summary);
            items = getContext().getResources().getStringArray(R.array.slideshow_interval_setting);
            defaultValue = "2";
        } else if (getKey().equals(getContext().getResources().getString(R.string.setting_effect_key))) {
            title = mContext.getResources().getString(R.string.setting_effect);
            summary = mContext.getResources().getString(R.string.setting_effect_summary);
            items = getContext().getResources().getStringArray(R.array.slideshow_effects);
            defaultValue = "0";
        } else if (getKey().equals(getContext().getResources().getString(R.string.setting_password_backup_key))) {
            title = mContext.getResources().getString(R.string.setting_password_backup);
            summary = mContext.getResources().getString(R.string.setting_password_backup_summary);
            items = getContext().getResources().getStringArray(R.array.pasword_backup_type);
            defaultValue = "0";

        }

        tvTitle.setText(title.toString());
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.setting_title));
        tvTitle.setTextColor(getContext().getResources().getColor(R.color.setting_title));

        tvSummary.setText(summary.toString());
        tvSummary.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.setting_summary));
        tvSummary.setTextColor(mContext.getResources().getColor(R.color.gray_text_color));

        tvSettingValue.setTextColor(getContext().getResources().getColor(R.color.setting_value));
        // Without a list the stored string is shown as is; with a list it is parsed as an index,
        // e.g. a stored "2" for the interval shows the third label. A non-numeric or out-of-range
        // stored value throws here.
        if (items == null) {
            tvSettingValue.setText(getValue());
        } else {
            setValue(Integer.parseInt(getValue()));
        }

        // Runs after the text colors are set; if it ran earlier, the enabled colors set above
        // would overwrite the disabled ones.
        isLockMode();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        try {
            // Inflated once and cached; the three text views are added only on that first call,
            // since a view can have just one parent. An exception is logged and the current
            // layout, possibly null, is returned.
            if (layout == null) {
                layout = (RelativeLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.preference, parent, false);
                ViewGroup v = (ViewGroup) layout.findViewById(R.id.textViewPrefContainer);
                v.addView(tvTitle, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                v.addView(tvSummary, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                v.addView(tvSettingValue, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        } catch (Exception e) {
            android.util.Log.w(TAG, e);
        }

        return layout;
    }

    /**
     * sel must be a valid index into items; the label, not the number, is displayed.
     */
    private void setValue(int sel) {
        tvSettingValue.setText(items[sel]);
    }

    public String getValue() {
        return SettingValue.getStringValue(mContext, getKey(), defaultValue, mDBAdapter);
    }

    /**
     * Applies only to the how-to-open-a-lock-folder key: the row is disabled while the apps lock
     * value is "0" or "1" and enabled for any other value. It is evaluated only from the
     * constructor, so changing the apps lock through this class does not refresh it.
     */
    private void isLockMode() {
        if (getKey().equals(getContext().getResources().getString(R.string.setting_how_to_open_a_lock_folder_key))) {
            if (getLockMode().equals("0") || getLockMode().equals("1")) {
                setEnabled(false);
            } else {
                setEnabled(true);
            }
        }
    }

    /**
     * Reads the apps lock setting with "0" as default, so an unset lock disables the lock folder
     * row.
     */
    public String getLockMode() {
        return SettingValue.getStringValue(mContext, getContext().getResources().getString(R.string.setting_apps_lock_key), "0", mDBAdapter);
    }

    /**
     * Besides the enabled flag, greys the title and summary and hides the value when disabled, and
     * restores the normal colors and shows the value when enabled.
     */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            tvTitle.setTextColor(getContext().getResources().getColor(R.color.setting_title));
            tvSummary.setTextColor(getContext().getResources().getColor(R.color.gray_text_color));
            tvSettingValue.setVisibility(View.VISIBLE);
            tvSettingValue.setTextColor(getContext().getResources().getColor(R.color.setting_value));

        } else {
            tvTitle.setTextColor(getContext().getResources().getColor(R.color.setting_diable));
            tvSummary.setTextColor(getContext().getResources().getColor(R.color.setting_diable));
            tvSettingValue.setVisibility(View.GONE);
        }
        super.setEnabled(enabled);
    }

    @Override
    protected void onClick() {
        super.onClick();

        // An empty stored password means none is set: the user creates one first, and the choice
        // dialog opens only if that popup reports success; otherwise the existing password must be
        // entered.
        if (getKey().equals(getContext().getResources().getString(R.string.setting_apps_lock_key))) {
            if (SettingValue.getStringValue(mContext, R.string.setting_password_key, "").equals("")) {
                final PopupSetPassWord popupSetPassWord = new PopupSetPassWord(mContext);
                popupSetPassWord.setOnDismissListener(new OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (popupSetPassWord.isSuccess) {
                            callDialog(title, items);
                        }
                    }
                });
                popupSetPassWord.show();
            } else {
                final PopupInputPassWord pop = new PopupInputPassWord(mContext);
                pop.setOnDismissListener(new OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (pop.isSuccess) {
                            callDialog(title, items);
                        }
                    }
                });
                pop.show();

            }
        } else if (getKey().equals(getContext().getResources().getString(R.string.setting_password_backup_key))) {
            // With a password set, it must be entered first; the backup popup then runs, and when
            // it closes the shown label is reread from the stored int, defaulting to 0. The choice
            // dialog is not used for this key.
            if (!SettingValue.getStringValue(mContext, R.string.setting_password_key, "").equals("")) {
                final PopupInputPassWord inputPassWord = new PopupInputPassWord(mContext);
                inputPassWord.setOnDismissListener(new OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (inputPassWord.isSuccess) {
                            final PopupPasswordBackup backup = new PopupPasswordBackup(mContext);
                            backup.setOnDismissListener(new OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    setValue(SettingValue.getIntValue(mContext, R.string.setting_password_backup_key, 0));
                                }
                            });
                            backup.show();
                        }
                    }
                });
                inputPassWord.show();
            } else {
                // With no password set, a message dialog is shown instead, and OK dismisses it and
                // opens the set-password popup.
                final MonteDialog cDialog = new MonteDialog(mContext);
                cDialog.setTitle(R.string.setting_password_backup);
                cDialog.setMessage(R.string.password_null_message);
                cDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new PopupSetPassWord(mContext).show();
                    }
                });
                cDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                cDialog.show();
            }
        } else if (items != null) {
            callDialog(title, items);
        }
    }

    /**
     * The dialog starts on the stored index; taps only change mSelValue, OK saves it through
     * updateValue, and Cancel discards it.
     */
    private void callDialog(String title, String[] items) {

        mSelValue = Integer.parseInt(getValue());

        final MonteDialog dialog = new MonteDialog(mContext);
        dialog.setTitle(title);
        dialog.setSingleChoiceItems(items, mSelValue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mSelValue = which;
            }
        });
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                updateValue(mSelValue);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Stores the index first, then refreshes the label and notifies the change listener with the
     * boxed index; the listener's return value is not checked, so the value stays stored whatever
     * it returns.
     */
    private void updateValue(int sel) {
        SettingValue.setValue(mContext, getKey(), sel, mDBAdapter);
        setValue(sel);
        callChangeListener(sel);
    }

}
