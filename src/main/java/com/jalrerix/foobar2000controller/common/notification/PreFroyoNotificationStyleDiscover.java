package com.jalrerix.foobar2000controller.common.notification;

import android.content.Context;
import android.widget.TextView;

/**
 * Finds the platform's status bar title and text colours and sizes (in sp),
 * so that a custom notification layout matches them on old devices
 */
public class PreFroyoNotificationStyleDiscover {

	private int titleColor;
	private int textColor;
	private float titleSize;
	private float textSize;

	@SuppressWarnings("deprecation")
	public PreFroyoNotificationStyleDiscover(Context context) {
		TextView view = new TextView(context);
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		view.setTextAppearance(context, android.R.style.TextAppearance_StatusBar_EventContent_Title);
		titleColor = view.getTextColors().getDefaultColor();
		titleSize = view.getTextSize() / scaledDensity;
		view.setTextAppearance(context, android.R.style.TextAppearance_StatusBar_EventContent);
		textColor = view.getTextColors().getDefaultColor();
		textSize = view.getTextSize() / scaledDensity;
	}

	public int getTitleColor() {
		return titleColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public float getTitleSize() {
		return titleSize;
	}

	public float getTextSize() {
		return textSize;
	}
}
