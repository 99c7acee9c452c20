/*
 * Fills a widget layout that has no album art: setViews writes the current song's title, artist
 * and mute icon, while setDisconnected, setStopped and setNotUpdating put a status message and a
 * 'touch to update' hint in the same two text views. prepare_click_listeners binds each touch area
 * to a broadcast aimed at AppWidget_4_1_no_albumart that carries the widget ids. getWidgetClass
 * and getWidgetLayout tell the base service which widget class and layout these views belong to.
 * Each method changes the RemoteViews it is given and returns that same object, so the caller can
 * chain the calls.
 */
package com.jalrerix.foobar2000controller.common.appwidget.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.appwidget.AppWidget_4_1_no_albumart;
import com.jalrerix.foobar2000controller.common.appwidget.BaseAppWidget;
import com.jalrerix.foobar2000controller.common.holder.Song;

/**
 * AppWidgetService_4_1_no_albumart: A service to wrap operations on the widget.
 * 
 * @see AppWidget_4_1_no_albumart
 */
public class AppWidgetService_4_1_no_albumart extends BaseAppWidgetService {
    /**
     * Target class for every click intent built in prepare_click_listeners; it hides any
     * base-class field of the same name, and getWidgetClass returns the class literal directly
     * rather than reading this field.
     */
    protected Class<? extends BaseAppWidget> mWidget_class = AppWidget_4_1_no_albumart.class;

    /**
     * Update a widget with the information of a song
     * 
     * @param song
     *              Song to trace the updates
     * @param rv 
     *              RemoteViews of the current widget
     * @return RemoteViews updated
     */
    @Override
    protected RemoteViews setViews(Song song, RemoteViews rv) {
        // A null song leaves every view as it was, so the previous title or status message stays
        // on screen.
        if (song != null) {
            rv.setTextViewText(R.id.song_info, song.title);
            rv.setTextViewText(R.id.artist_info, song.artist);
            // A volume of zero picks the muted icon; any other value, such as 35, picks the normal
            // volume icon, so the button mirrors the player's mute state.
            if (song.volume == 0)
                rv.setImageViewResource(R.id.mute_button, R.drawable.ic_audio_vol_mute);
            else
                rv.setImageViewResource(R.id.mute_button, R.drawable.ic_audio_vol);
        }
        return rv;
    }

    @Override
    protected RemoteViews prepare_click_listeners(int[] appWidgetIds, RemoteViews rv) {
        // Create an Intent that the 'launch' position will do
        Intent i = new Intent(this, mWidget_class);
        // Every pending intent below uses request code 0, but PendingIntent matching compares
        // actions, so each distinct action gets its own broadcast; FLAG_UPDATE_CURRENT replaces
        // the widget-id extra on an existing one instead of keeping stale ids.
        i.setAction(BaseAppWidget.AppWidgetBroadcastAction.LAUNCH.value());
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        PendingIntent pi = PendingIntent.getBroadcast(this.getApplicationContext(),
                0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.song_area, pi);

        // Create an Intent that the 'play' position will do
        i = new Intent(this, mWidget_class);
        i.setAction(BaseAppWidget.AppWidgetBroadcastAction.PLAY_PAUSE.value());
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        pi = PendingIntent.getBroadcast(this.getApplicationContext(),
                0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.play_button, pi);

        // Create an Intent that the 'next' button will do
        i = new Intent(this, mWidget_class);
        i.setAction(BaseAppWidget.AppWidgetBroadcastAction.NEXT.value());
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        pi = PendingIntent.getBroadcast(this.getApplicationContext(),
                0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.next_button, pi);

        // Create an Intent that the 'previous' button will do
        i = new Intent(this, mWidget_class);
        i.setAction(BaseAppWidget.AppWidgetBroadcastAction.PREVIOUS.value());
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        pi = PendingIntent.getBroadcast(this.getApplicationContext(),
                0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.previous_button, pi);

        // Create an Intent that the 'mute' button will do
        i = new Intent(this, mWidget_class);
        i.setAction(BaseAppWidget.AppWidgetBroadcastAction.MUTE.value());
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        pi = PendingIntent.getBroadcast(this.getApplicationContext(),
                0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.mute_button, pi);

        // Create an Intent that the 'stop' button will do
        i = new Intent(this, mWidget_class);
        i.setAction(BaseAppWidget.AppWidgetBroadcastAction.STOP.value());
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        pi = PendingIntent.getBroadcast(this.getApplicationContext(),
                0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.stop_button, pi);

        return rv;
    }
    
    @Override
    protected RemoteViews setDisconnected(RemoteViews rv) {
        // Unlike setStopped, this leaves the play button icon untouched and only resets the two
        // text views and the mute icon to its unmuted form.
        rv.setTextViewText(R.id.song_info, getApplicationContext().getString(R.string.disconnected));
        rv.setTextViewText(R.id.artist_info, getApplicationContext().getString(R.string.touch_to_update));
        rv.setImageViewResource(R.id.mute_button, R.drawable.ic_audio_vol);
        return rv;
    }

    @Override
    protected RemoteViews setStopped(RemoteViews rv) {
        rv.setTextViewText(R.id.song_info, getApplicationContext().getString(R.string.nothing_playing));
        rv.setTextViewText(R.id.artist_info, getApplicationContext().getString(R.string.touch_to_update));
        rv.setImageViewResource(R.id.mute_button, R.drawable.ic_audio_vol);
        // Stopped playback shows the play icon, so the button offers to start playing again.
        rv.setImageViewResource(R.id.play_button, R.drawable.ic_media_play);
        return rv;
    }

    @Override
    protected RemoteViews setNotUpdating(RemoteViews rv) {
        rv.setTextViewText(R.id.song_info, getApplicationContext().getString(R.string.not_updating));
        rv.setTextViewText(R.id.artist_info, getApplicationContext().getString(R.string.touch_to_update));
        rv.setImageViewResource(R.id.mute_button, R.drawable.ic_audio_vol);
        rv.setImageViewResource(R.id.play_button, R.drawable.ic_media_play);
        return rv;
    }

    @Override
    protected Class<? extends BaseAppWidget> getWidgetClass() {
        return AppWidget_4_1_no_albumart.class;
    }

    @Override
    protected int getWidgetLayout() {
        // The layout id is read from the widget class's static field, so the widget and the
        // service use the same layout.
        return AppWidget_4_1_no_albumart.mWidgetLayout;
    }

}
