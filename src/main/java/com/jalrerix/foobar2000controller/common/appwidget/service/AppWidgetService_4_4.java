/*
 * Reuses the album-art lockscreen service unchanged and switches only the widget class and layout
 * to AppWidget_4_4.
 */
package com.jalrerix.foobar2000controller.common.appwidget.service;

import com.jalrerix.foobar2000controller.common.appwidget.AppWidget_4_4;
import com.jalrerix.foobar2000controller.common.appwidget.BaseAppWidget;

/**
 * AppWidgetService_4_4: A service to wrap operations on the widget.
 * 
 * @see AppWidget_4_4
 */
public class AppWidgetService_4_4 extends AppWidgetService_lockscreen {
    protected Class<? extends BaseAppWidget> mWidget_class = AppWidget_4_4.class;

    @Override
    protected Class<? extends BaseAppWidget> getWidgetClass() {
        return mWidget_class;
    }

    @Override
    protected int getWidgetLayout() {
        return AppWidget_4_4.mWidgetLayout;
    }

    @Override
    protected Class<? extends BaseAppWidget> setWidgetClass() {
        mWidget_class = AppWidget_4_4.class;
        return mWidget_class;
    }
    
    @Override
    public void onCreate() {
        // Runs before super.onCreate(), whose own setWidgetClass() call also dispatches here, so
        // the parent's click-intent field targets AppWidget_4_4 too.
        setWidgetClass();
        super.onCreate();
    }
}
