/*
 * IcsSpinner subclass that defaults to the actionDropDownStyle attribute when built from XML
 * without a style; the three-argument constructor passes a given style through.
 */
package com.jalrerix.foobar2000controller.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.jalrerix.foobar2000controller.R;

public class CustomIcsSpinner extends IcsSpinner {

	public CustomIcsSpinner(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.actionDropDownStyle);
	}

	public CustomIcsSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
