/*
 * Lockscreen widget provider that binds the appwidget_lockcreen layout to
 * AppWidgetService_lockscreen; AppWidget_4_4 extends it to share that layout.
 */
package com.jalrerix.foobar2000controller.common.appwidget;

import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.appwidget.service.AppWidgetService_lockscreen;
import com.jalrerix.foobar2000controller.common.appwidget.service.BaseAppWidgetService;

public class AppWidget_lockscreen extends BaseAppWidget {

	/**
	 * AppWidget_4_4 also gets this value, because it does not override getWidgetLayout.
	 */
	public static int mWidgetLayout = R.layout.appwidget_lockcreen;	
	
	@Override
	protected int getWidgetLayout() {
		return mWidgetLayout;
	}

	@Override
	protected Class<? extends BaseAppWidgetService> getUpdaterService() {
		return AppWidgetService_lockscreen.class;
	}

	@Override
	protected Class<? extends BaseAppWidget> getWidgetType() {
		return getClass();
	}


}
