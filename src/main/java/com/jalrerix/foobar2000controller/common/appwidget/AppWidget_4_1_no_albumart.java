/*
 * Widget provider variant without album art, pairing the appwidget_4_1_no_albumart layout with its
 * own updater service while BaseAppWidget handles the broadcasts.
 */
package com.jalrerix.foobar2000controller.common.appwidget;

import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.appwidget.service.AppWidgetService_4_1_no_albumart;
import com.jalrerix.foobar2000controller.common.appwidget.service.BaseAppWidgetService;

public class AppWidget_4_1_no_albumart extends BaseAppWidget {

	public static int mWidgetLayout = R.layout.appwidget_4_1_no_albumart;

	@Override
	protected int getWidgetLayout() {
		return mWidgetLayout;
	}


	@Override
	protected Class<? extends BaseAppWidgetService> getUpdaterService() {
		return AppWidgetService_4_1_no_albumart.class;
	}	
	
	@Override
	protected Class<? extends BaseAppWidget> getWidgetType() {
		// getClass() yields this subclass, so BaseAppWidget looks up widget ids and tags intents
		// for this provider only.
		return getClass();
	}
}
