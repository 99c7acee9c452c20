/*
 * Drives an album-art widget: setViews shows the title, artist, album and mute state, the three
 * status methods reset the text and swap in a placeholder cover, and prepare_click_listeners ties
 * each button to a broadcast for the widget class chosen by setWidgetClass. Cover images arrive
 * separately: onCreate registers a receiver for AlbumArtService broadcasts, which loads the bitmap
 * into the shared remoteViews, rebinds the clicks and pushes the result through the service's
 * appWidgetManager. onDestroy unregisters that receiver, so the two calls must stay paired.
 * Subclasses override setWidgetClass, getWidgetClass and getWidgetLayout to reuse all of this with
 * another widget.
 */
package com.jalrerix.foobar2000controller.common.appwidget.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.AlbumArt;
import com.jalrerix.foobar2000controller.common.appwidget.AppWidget_lockscreen;
import com.jalrerix.foobar2000controller.common.appwidget.BaseAppWidget;
import com.jalrerix.foobar2000controller.common.holder.Song;
import com.jalrerix.foobar2000controller.common.service.AlbumArtService;

/**
 * AppWidgetService_lockscreen: A service to wrap operations on the widget.
 * 
 * @see AppWidget_lockscreen
 * @see AlbumArtService
 */
public class AppWidgetService_lockscreen extends BaseAppWidgetService {
    /**
     * Set only in onCreate through setWidgetClass(); until then it is null, and every click intent
     * is addressed to whatever class it holds.
     */
    protected Class<? extends BaseAppWidget> mWidget_class;

    @Override
    public void onCreate() {
        // Because setWidgetClass can be overridden, a subclass's version runs here and the class
        // it returns lands in this field, which is the one prepare_click_listeners reads.
        mWidget_class = setWidgetClass();

        IntentFilter filter = new IntentFilter();
        filter.addAction(AlbumArtService.BROADCAST_ACTION);
        // The receiver is registered before super.onCreate(), so cover broadcasts are heard from
        // the start; the matching unregisterReceiver in onDestroy keeps it from leaking.
        registerReceiver(receiver, filter);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
    
    protected Class<? extends BaseAppWidget> setWidgetClass() {
        mWidget_class = AppWidget_lockscreen.class;
        return mWidget_class;
    }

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
        if (song != null) {
            rv.setTextViewText(R.id.track, song.title);
            rv.setTextViewText(R.id.artist, song.artist);
            // The album line is shown here but not in the no-album-art variant; this method does
            // not set the cover, which arrives through the receiver below.
            rv.setTextViewText(R.id.album, song.album);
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
        i.setAction(BaseAppWidget.AppWidgetBroadcastAction.LAUNCH.value());
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        PendingIntent pi = PendingIntent.getBroadcast(this.getApplicationContext(),
                0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // The same launch intent is bound to both the text block and the cover, so touching either
        // one sends LAUNCH.
        rv.setOnClickPendingIntent(R.id.songinfo, pi);
        rv.setOnClickPendingIntent(R.id.albumart, pi);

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
        rv.setTextViewText(R.id.track, getApplicationContext().getString(R.string.disconnected));
        rv.setTextViewText(R.id.artist, getApplicationContext().getString(R.string.touch_to_update));
        // The album line is cleared and the cover reset to the placeholder, so nothing from the
        // last song lingers while disconnected.
        rv.setTextViewText(R.id.album, "");
        rv.setImageViewResource(R.id.mute_button, R.drawable.ic_audio_vol);
        rv.setImageViewResource(R.id.albumart, R.drawable.nocover);
        return rv;
    }

    @Override
    protected RemoteViews setStopped(RemoteViews rv) {
        rv.setTextViewText(R.id.track, getApplicationContext().getString(R.string.nothing_playing));
        rv.setTextViewText(R.id.artist, getApplicationContext().getString(R.string.touch_to_update));
        rv.setTextViewText(R.id.album, "");
        rv.setImageViewResource(R.id.mute_button, R.drawable.ic_audio_vol);
        rv.setImageViewResource(R.id.play_button, R.drawable.ic_media_play);
        rv.setImageViewResource(R.id.albumart, R.drawable.nocover);
        return rv;
    }

    @Override
    protected RemoteViews setNotUpdating(RemoteViews rv) {
        rv.setTextViewText(R.id.track, getApplicationContext().getString(R.string.not_updating));
        rv.setTextViewText(R.id.artist, getApplicationContext().getString(R.string.touch_to_update));
        rv.setTextViewText(R.id.album, "");
        rv.setImageViewResource(R.id.mute_button, R.drawable.ic_audio_vol);
        rv.setImageViewResource(R.id.play_button, R.drawable.ic_media_play);
        rv.setImageViewResource(R.id.albumart, R.drawable.nocover);
        return rv;
    }

    /**
     * Broadcast receiver to obtain the cover
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast that has extras leads to a widget push; one without extras is only
            // logged and otherwise ignored.
            String action = intent.getAction();
            System.out.println("received " + action);
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String url = extras.getString("album_art_path");
                // A missing nocover flag reads as false, so a bitmap load is tried with the given
                // path, capped at AlbumArt.getMaxSize for this context.
                boolean nocover = extras.getBoolean("nocover");
                Bitmap bitmap = null;
                if (!nocover)
                    bitmap = AlbumArt.readBitmapImage(url, AlbumArt.getMaxSize(context));
                // Any failure while setting the image is printed and swallowed, so the click
                // rebinding and widget update below still run.
                try {
                    if (bitmap != null) {
                        remoteViews.setImageViewBitmap(R.id.albumart, bitmap);
                    }
                    else {
                        remoteViews.setImageViewResource(R.id.albumart, R.drawable.nocover);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The click bindings are added again before updateAppWidget, so the views pushed
                // to the widget carry working buttons along with the new cover.
                remoteViews = prepare_click_listeners(appWidgetIds, remoteViews);
                appWidgetManager.updateAppWidget(thisWidget, remoteViews);
            }
        }
    };

    @Override
    protected Class<? extends BaseAppWidget> getWidgetClass() {
        // Returns the field rather than a literal, so the class a subclass chooses in
        // setWidgetClass is the one the base service sees.
        return mWidget_class;
    }

    @Override
    protected int getWidgetLayout() {
        return AppWidget_lockscreen.mWidgetLayout;
    }

}
