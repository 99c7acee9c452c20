/*
 * Shows the help text in the about screen's layout, filling its aboutText view instead of using a
 * layout of its own.
 */
package com.jalrerix.foobar2000controller.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.jalrerix.foobar2000controller.R;

public class Help extends Activity
{

	public void onCreate(Bundle sis)
	{
		super.onCreate(sis);

		setContentView(R.layout.about);

		TextView text = (TextView) findViewById(R.id.aboutText);
		text.setText(R.string.help_text);
	}
}
