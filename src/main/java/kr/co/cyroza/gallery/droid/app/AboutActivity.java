/*
 * Shows a full-screen about screen with the installed version name, an info line built from the
 * app name, a mailto link to the contact address, and three license texts rendered from HTML with
 * clickable links. Every view is filled once in onCreate, and getVersionName supplies the version
 * text from the package manager.
 */
package kr.co.cyroza.gallery.droid.app;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.WindowManager;
import android.widget.TextView;

import kr.co.cyroza.gallery.droid.R;

public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that it is in force when the window and
		// content view are built.
		this.setTheme(R.style.Theme_Sherlock_NoActionBar);
		super.onCreate(savedInstanceState);
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.about);
		
		TextView textVersion  = (TextView)this.findViewById(R.id.textVersion); 
		TextView textInfo01   = (TextView)this.findViewById(R.id.textInfo01);
		TextView textInfo03   = (TextView)this.findViewById(R.id.textInfo03);
		TextView textLicence01 = (TextView)this.findViewById(R.id.textLicence01);
		TextView textLicence02 = (TextView)this.findViewById(R.id.textLicence02);
		TextView textLicence03 = (TextView)this.findViewById(R.id.textLicence03);
		
		textVersion.setText(getVersionName());
		textInfo01.setText(getString(R.string.about_info_01, getString(R.string.app_name)));
		// Wraps the address in an anchor so that Html.fromHtml turns it into a mailto link, which
		// LinkMovementMethod below makes tappable.
		String str03 = getString(R.string.about_info_03) + " <a href='mailto:" + getString(R.string.email) + "'>" + getString(R.string.email) + "</a>"; 
				
		textInfo03.setText(Html.fromHtml(str03));
		textInfo03.setMovementMethod(LinkMovementMethod.getInstance());
		
		// The license strings are treated as HTML, so each view needs its own LinkMovementMethod
		// for embedded links to respond to taps.
		textLicence01.setText(Html.fromHtml((getString(R.string.about_license_01, getString(R.string.app_name)))));
		textLicence01.setMovementMethod(LinkMovementMethod.getInstance());
								
		textLicence02.setText(Html.fromHtml(getString(R.string.about_license_02)));
		textLicence02.setMovementMethod(LinkMovementMethod.getInstance());

		textLicence03.setText(Html.fromHtml((getString(R.string.about_license_03))));
		textLicence03.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Falls back to an empty string when the package lookup throws NameNotFoundException, so the
	 * version view is left blank instead of failing.
	 */
	public String getVersionName() {
		String version = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		
		return version;
	}
}
