/*
 * Updater service for the 4x1 widget. It fills the shared RemoteViews with song text, mute state
 * and album art, and binds each button to a broadcast back to AppWidget_4_1. BaseAppWidgetService
 * calls its overrides to draw the playing, disconnected, stopped and not-updating states. A
 * receiver registered for the service's lifetime listens for AlbumArtService broadcasts. It swaps
 * in the cover bitmap or a placeholder, re-binds the click listeners and pushes the views through
 * the base service's widget manager and component fields.
 */
package com.jalrerix.foobar2000controller.common.appwidget.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.AlbumArt;
import com.jalrerix.foobar2000controller.common.appwidget.AppWidget_4_1;
import com.jalrerix.foobar2000controller.common.appwidget.BaseAppWidget;
import com.jalrerix.foobar2000controller.common.appwidget.BaseAppWidget.AppWidgetBroadcastAction;
import com.jalrerix.foobar2000controller.common.holder.Song;
import com.jalrerix.foobar2000controller.common.service.AlbumArtService;

public class AppWidgetService_4_1 extends BaseAppWidgetService {

	/**
	 * Target of every click broadcast built below; it matches what getWidgetClass returns.
	 */
	protected Class<? extends BaseAppWidget> mWidget_class = AppWidget_4_1.class;

	@Override
	public void onCreate() {

		final IntentFilter filter = new IntentFilter();
		filter.addAction(AlbumArtService.BROADCAST_ACTION);

		// Registered here and unregistered in onDestroy. The pair must stay matched, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(receiver, filter);
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected RemoteViews setViews(Song song, RemoteViews remoteViews) {

		// A null song leaves the views as they were, including text and icons.
		if (song != null) {
			remoteViews.setTextViewText(R.id.song_info, song.title);
			remoteViews.setTextViewText(R.id.artist_info, song.artist);

			// Volume is compared only with zero: for example volume 0 shows the muted icon, and
			// any other value, including negative, shows the normal one.
			if (song.volume == 0) {
				remoteViews.setImageViewResource(R.id.mute_button,
						R.drawable.ic_audio_vol_mute);
			} else {
				remoteViews.setImageViewResource(R.id.mute_button,
						R.drawable.ic_audio_vol);
			}
		}

		return remoteViews;
	}

	@Override
	protected RemoteViews prepare_click_listeners(int[] appWidgetIds,
			RemoteViews remoteViews) {

		// All five PendingIntents use request code 0 but different actions, so Android keeps them
		// distinct. FLAG_UPDATE_CURRENT refreshes their appWidgetIds extra with the current ids.
		Intent clickIntent = new Intent(this, mWidget_class);

		clickIntent.setAction(AppWidgetBroadcastAction.LAUNCH.value());
		clickIntent.putExtra("appWidgetIds", appWidgetIds);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.song_area, pendingIntent);
		// The song text area and the album art both launch the app through the same LAUNCH
		// broadcast.
		remoteViews.setOnClickPendingIntent(R.id.album_art, pendingIntent);

		Intent playIntent = new Intent(this, mWidget_class);
		playIntent.setAction(AppWidgetBroadcastAction.PLAY_PAUSE.value());
		playIntent.putExtra("appWidgetIds", appWidgetIds);
		PendingIntent PlayPendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.play_button,
				PlayPendingIntent);

		Intent nextIntent = new Intent(this, mWidget_class);
		nextIntent.setAction(AppWidgetBroadcastAction.NEXT.value());
		nextIntent.putExtra("appWidgetIds", appWidgetIds);
		PendingIntent nextIntentPendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.next_button,
				nextIntentPendingIntent);

		Intent prevIntent = new Intent(this, mWidget_class);
		prevIntent.setAction(AppWidgetBroadcastAction.PREVIOUS.value());
		prevIntent.putExtra("appWidgetIds", appWidgetIds);
		PendingIntent prevIntentPendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.previous_button,
				prevIntentPendingIntent);

		Intent muteIntent = new Intent(this, mWidget_class);
		muteIntent.setAction(AppWidgetBroadcastAction.MUTE.value());		
		muteIntent.putExtra("appWidgetIds", appWidgetIds);
		PendingIntent muteIntentPendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, muteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.mute_button,
				muteIntentPendingIntent);

		return remoteViews;
	}

	@Override
	protected RemoteViews setDisconnected(RemoteViews remoteViews) {

		remoteViews.setTextViewText(
				R.id.song_info,
				getApplicationContext()
						.getString(R.string.disconnected));

		remoteViews.setTextViewText(
				R.id.artist_info,
				getApplicationContext().getString(
						R.string.touch_to_update));

		remoteViews.setImageViewResource(R.id.mute_button,
				R.drawable.ic_audio_vol);
		remoteViews.setImageViewResource(R.id.album_art,
				R.drawable.nocover_notification);
		return remoteViews;
	}

	@Override
	protected RemoteViews setStopped(RemoteViews remoteViews) {

		remoteViews.setTextViewText(
				R.id.song_info,
				getApplicationContext().getString(
						R.string.nothing_playing));
		remoteViews.setTextViewText(
				R.id.artist_info,
				getApplicationContext().getString(
						R.string.touch_to_update));
		remoteViews.setImageViewResource(R.id.mute_button,
				R.drawable.ic_audio_vol);
		// Resets the play button to the play icon, since nothing is playing.
		remoteViews.setImageViewResource(R.id.play_button,
				R.drawable.ic_media_play);

		remoteViews.setImageViewResource(R.id.album_art,
				R.drawable.nocover_notification);
		return remoteViews;
	}

	@Override
	protected RemoteViews setNotUpdating(RemoteViews remoteViews) {
		remoteViews.setTextViewText(
				R.id.song_info,
				getApplicationContext().getString(
						R.string.not_updating));
		remoteViews.setTextViewText(
				R.id.artist_info,
				getApplicationContext().getString(
						R.string.touch_to_update));
		remoteViews.setImageViewResource(R.id.mute_button,
				R.drawable.ic_audio_vol);
		// Shows the play icon while updates are paused, and falls back to the placeholder cover.
		remoteViews.setImageViewResource(R.id.play_button,
				R.drawable.ic_media_play);

		remoteViews.setImageViewResource(R.id.album_art,
				R.drawable.nocover_notification);
		return remoteViews;
	}

	@Override
	protected Class<? extends BaseAppWidget> getWidgetClass() {
		return AppWidget_4_1.class;
	}

	/**
	 * Uses remoteViews, appWidgetIds, appWidgetManager and thisWidget, which are not declared in
	 * this class, so album art lands on the views the base service last built.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			System.out.println("received " + action );
			Bundle extras = intent.getExtras();

			if (extras != null) {
				String url = extras.getString("album_art_path");
				// A missing "nocover" key reads as false, so decoding is attempted.
				boolean nocover = extras.getBoolean("nocover");
				Bitmap bitmap = null;

				if (!nocover) {
					// Decodes the file at album_art_path with the arguments 100 and 100. A null
					// result, or a nocover flag, falls back to the placeholder drawable.
					bitmap = AlbumArt.readBitmapImage(url, 100, 100);
				}

				try {
					if (bitmap != null) {
						remoteViews.setImageViewBitmap(
								R.id.album_art, bitmap);
					} else {
						remoteViews.setImageViewResource(
								R.id.album_art,
								R.drawable.nocover_notification);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Click listeners are attached again before the push so the updated views keep
				// working buttons.
				remoteViews = prepare_click_listeners(appWidgetIds,
						remoteViews);
				appWidgetManager.updateAppWidget(thisWidget, remoteViews);

			}
		}

	};

	@Override
	protected int getWidgetLayout() {
		// Reads the provider's static field, so both classes always use the same layout id.
		return AppWidget_4_1.mWidgetLayout;
	}
}
