/*
 * Widget provider that reuses the layout inherited from AppWidget_lockscreen but sends its intents
 * to AppWidgetService_4_4.
 */
package com.jalrerix.foobar2000controller.common.appwidget;

import com.jalrerix.foobar2000controller.common.appwidget.service.AppWidgetService_4_4;
import com.jalrerix.foobar2000controller.common.appwidget.service.BaseAppWidgetService;

public class AppWidget_4_4 extends AppWidget_lockscreen {



	@Override
	protected Class<? extends BaseAppWidgetService> getUpdaterService() {
		return AppWidgetService_4_4.class;
	}

	@Override
	protected Class<? extends BaseAppWidget> getWidgetType() {
		// Returns AppWidget_4_4, so ids are looked up for this provider and not for the lockscreen
		// one.
		return getClass();
	}
}
