/*
 * Shows a four-digit PIN pad and finishes with RESULT_OK once the digits match the stored password
 * setting. Each EditText holds one digit, and keypad clicks write into whichever field has focus.
 * The text watchers move focus forward as each field fills, and the fourth one calls confirm().
 * The focus listener and the back key keep entry in order, so a later field cannot take focus
 * while an earlier one is empty.
 */
package kr.co.cyroza.gallery.droid.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import kr.co.cyroza.gallery.droid.R;
import kr.co.cyroza.gallery.droid.data.SettingValue;

public class SecurityActivity extends Activity{
	
	private Vibrator viber;
	private EditText pass_1, pass_2, pass_3, pass_4;
	private ImageButton key_num0, key_num1, key_num2, key_num3, key_num4,
			key_num5, key_num6, key_num7, key_num8, key_num9, key_numac,
			key_numback;

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// viber is only set in onCreate after display() has attached this listener, which
			// works because clicks arrive after onCreate returns.
			viber.vibrate(100);
			switch (v.getId()) {
			case R.id.key_num1:
				setValue("1");
				break;
			case R.id.key_num2:
				setValue("2");
				break;
			case R.id.key_num3:
				setValue("3");
				break;
			case R.id.key_num4:
				setValue("4");
				break;
			case R.id.key_num5:
				setValue("5");
				break;
			case R.id.key_num6:
				setValue("6");
				break;
			case R.id.key_num7:
				setValue("7");
				break;
			case R.id.key_num8:
				setValue("8");
				break;
			case R.id.key_num9:
				setValue("9");
				break;
			case R.id.key_numac:
				// Clearing to "" fires the watchers with length 0, so they move no focus; focus is
				// then put back on the first field explicitly.
				pass_1.setText("");
				pass_2.setText("");
				pass_3.setText("");
				pass_4.setText("");
				pass_1.requestFocus();
				break;
			case R.id.key_num0:
				setValue("0");
				break;
			case R.id.key_numback:
				// Clears the focused digit, or if the field is already empty, steps back one field
				// and clears that one; e.g. with pass_3 focused and empty, focus goes to pass_2
				// and its digit is erased.
				if (pass_1.isFocused()) {
					pass_1.setText("");
				} else if (pass_2.isFocused()) {
					if (pass_2.getText().length() == 0) {
						pass_1.requestFocus();
						pass_1.setText("");
					} else
						pass_2.setText("");
				} else if (pass_3.isFocused()) {
					if (pass_3.getText().length() == 0) {
						pass_2.requestFocus();
						pass_2.setText("");
					} else
						pass_3.setText("");
				} else if (pass_4.isFocused()) {
					if (pass_4.getText().length() == 0) {
						pass_3.requestFocus();
						pass_3.setText("");
					} else
						pass_4.setText("");
				}
				break;
			}
		}
	};

	View.OnFocusChangeListener changeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean isFocus) {
			EditText v = (EditText) view;
			switch (v.getId()) {
			// If pass_2 gains focus while pass_1 is empty, focus is pulled back to pass_1, and the
			// same rule applies down the chain.
			case R.id.pass_2:
				if (isFocus)
					if (pass_1.getText().length() == 0) {
						pass_1.requestFocus();
					}
				break;
			case R.id.pass_3:
				if (isFocus)
					if (pass_2.getText().length() == 0) {
						pass_2.requestFocus();
					}
				break;
			case R.id.pass_4:
				if (isFocus)
					if (pass_3.getText().length() == 0) {
						pass_3.requestFocus();
					}
				break;
			}
		}
	};

	TextWatcher textWatcherInput1 = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 1) {
				pass_2.requestFocus();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};

	TextWatcher textWatcherInput2 = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 1) {
				pass_3.requestFocus();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	TextWatcher textWatcherInput3 = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 1) {
				pass_4.requestFocus();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};

	TextWatcher textWatcherInput4 = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 1) {
				// Filling the last field submits at once; there is no separate confirm key.
				confirm();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_NoActionBar);
		super.onCreate(savedInstanceState);
		
		// display() is called again from onConfigurationChanged, so everything it does must be
		// safe to repeat.
		display();
		
		viber = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}
	
	private void display(){
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.init_security);
		
		pass_1 = (EditText) findViewById(R.id.pass_1);
		pass_2 = (EditText) findViewById(R.id.pass_2);
		pass_3 = (EditText) findViewById(R.id.pass_3);
		pass_4 = (EditText) findViewById(R.id.pass_4);

		pass_1.addTextChangedListener(textWatcherInput1);
		pass_2.addTextChangedListener(textWatcherInput2);
		pass_3.addTextChangedListener(textWatcherInput3);
		pass_4.addTextChangedListener(textWatcherInput4);
		
		pass_1.setOnFocusChangeListener(changeListener);
		pass_2.setOnFocusChangeListener(changeListener);
		pass_3.setOnFocusChangeListener(changeListener);
		pass_4.setOnFocusChangeListener(changeListener);

		pass_1.requestFocus();

		key_num0 = (ImageButton) findViewById(R.id.key_num0);
		key_num1 = (ImageButton) findViewById(R.id.key_num1);
		key_num2 = (ImageButton) findViewById(R.id.key_num2);
		key_num3 = (ImageButton) findViewById(R.id.key_num3);
		key_num4 = (ImageButton) findViewById(R.id.key_num4);
		key_num5 = (ImageButton) findViewById(R.id.key_num5);
		key_num6 = (ImageButton) findViewById(R.id.key_num6);
		key_num7 = (ImageButton) findViewById(R.id.key_num7);
		key_num8 = (ImageButton) findViewById(R.id.key_num8);
		key_num9 = (ImageButton) findViewById(R.id.key_num9);
		key_numac = (ImageButton) findViewById(R.id.key_numac);
		key_numback = (ImageButton) findViewById(R.id.key_numback);
		
		key_num0.setOnClickListener(onClickListener);
		key_num1.setOnClickListener(onClickListener);
		key_num2.setOnClickListener(onClickListener);
		key_num3.setOnClickListener(onClickListener);
		key_num4.setOnClickListener(onClickListener);
		key_num5.setOnClickListener(onClickListener);
		key_num6.setOnClickListener(onClickListener);
		key_num7.setOnClickListener(onClickListener);
		key_num8.setOnClickListener(onClickListener);
		key_num9.setOnClickListener(onClickListener);
		key_numac.setOnClickListener(onClickListener);
		key_numback.setOnClickListener(onClickListener);
	}

	/**
	 * setText replaces the text, so each field keeps at most one digit; e.g. pressing 1,2,3,4 from
	 * pass_1 fills each field in turn, and the watchers carry focus along until confirm() sees
	 * "1234".
	 */
	private void setValue(String number) {
		if (pass_1.isFocused()) {
			pass_1.setText(number);
		} else if (pass_2.isFocused()) {
			pass_2.setText(number);
		} else if (pass_3.isFocused()) {
			pass_3.setText(number);
		} else if (pass_4.isFocused()) {
			pass_4.setText(number);
		}
	}

	public void confirm() {
		StringBuilder sb = new StringBuilder();
		sb.append(pass_1.getText().toString()).append(
				pass_2.getText().toString());
		sb.append(pass_3.getText().toString()).append(
				pass_4.getText().toString());
		String input_password = sb.toString();

		// Compares the four digits joined together against the stored setting, with "" as the
		// fallback when none is stored.
		if (input_password.equals(SettingValue.getStringValue(this, R.string.setting_password_key,""))) {
			// The caller gets RESULT_OK with a boolean extra named "result" set to true.
			setResult(Activity.RESULT_OK, new Intent().putExtra("result", true));
			finish();
		} else {
			Toast.makeText(
					this,
					getResources().getString(R.string.password_different_message),
					Toast.LENGTH_SHORT).show();

			// Clearing pass_4 fires its watcher with length 0, so confirm() is not triggered
			// again.
			pass_1.setText("");
			pass_2.setText("");
			pass_3.setText("");
			pass_4.setText("");
			pass_1.requestFocus();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-inflates the layout and rebinds the listeners, so the new fields start empty and any
		// digits typed so far are lost.
		display();
	}
}
