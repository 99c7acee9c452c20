/*
 * Shows the app name followed by the installed version name in the about screen's text view,
 * looking the version up through the package manager.
 */
package com.jalrerix.foobar2000controller.common.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.jalrerix.foobar2000controller.R;

public class About extends Activity
{
			
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle sis)
	{
		super.onCreate(sis);
	
		setContentView(R.layout.about);
		
		TextView title = (TextView) findViewById(R.id.aboutText);
		
		PackageManager pm = getPackageManager();

		PackageInfo pi;

		try {
			// The package name comes from a string resource, not from getPackageName(), so that
			// resource must match the installed package or the lookup fails.
			pi = pm.getPackageInfo(getResources().getString(R.string.app_package), 0);
			
			title.setText(getResources().getString(R.string.app_name) + " " + pi.versionName);
				
		} catch (PackageManager.NameNotFoundException e) {
			// If the package isn't found, the text view keeps whatever text the layout gave it.
			return;
		}
	}
}
