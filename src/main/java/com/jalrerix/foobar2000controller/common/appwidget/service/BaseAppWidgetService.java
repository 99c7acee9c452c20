/*
 * Keeps an app widget in step with a remote player: each start reads the widget preferences, picks
 * a handler from the intent's action, and runs the matching player command off the main thread
 * through FoobarBackground. Most commands end in a CheckSongInfo task, which fetches the current
 * Song and redraws the widget through the subclass's render methods when anything changed. While a
 * song is returned, that task also schedules a REFRESH alarm two seconds out, aimed at the widget
 * class and carrying the last song in its extras. Shared preferences hold state across starts:
 * widgetEnabled and stoped_updating gate dispatch, pause_enqueued records a pending ten-minute
 * stop alarm, and widgetRefreshing marks active polling. Subclasses supply the layout, the widget
 * class and how each state is drawn.
 */
package com.jalrerix.foobar2000controller.common.appwidget.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.Foovar;
import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.activity.Preferences;
import com.jalrerix.foobar2000controller.common.appwidget.BaseAppWidget;
import com.jalrerix.foobar2000controller.common.appwidget.BaseAppWidget.AppWidgetBroadcastAction;
import com.jalrerix.foobar2000controller.common.control.FoobarBackground;
import com.jalrerix.foobar2000controller.common.holder.Song;
import com.jalrerix.foobar2000controller.common.service.AlbumArtService;

import java.util.Calendar;

import static com.jalrerix.foobar2000controller.common.appwidget.BaseAppWidget.AppWidgetBroadcastAction.CHECK_INFO;
import static com.jalrerix.foobar2000controller.common.appwidget.BaseAppWidget.AppWidgetBroadcastAction.LAUNCH;
import static com.jalrerix.foobar2000controller.common.appwidget.BaseAppWidget.AppWidgetBroadcastAction.MUTE;
import static com.jalrerix.foobar2000controller.common.appwidget.BaseAppWidget.AppWidgetBroadcastAction.NEXT;
import static com.jalrerix.foobar2000controller.common.appwidget.BaseAppWidget.AppWidgetBroadcastAction.NEXT_RANDOM;
import static com.jalrerix.foobar2000controller.common.appwidget.BaseAppWidget.AppWidgetBroadcastAction.PLAY_PAUSE;
import static com.jalrerix.foobar2000controller.common.appwidget.BaseAppWidget.AppWidgetBroadcastAction.PREVIOUS;
import static com.jalrerix.foobar2000controller.common.appwidget.BaseAppWidget.AppWidgetBroadcastAction.REFRESH;
import static com.jalrerix.foobar2000controller.common.appwidget.BaseAppWidget.AppWidgetBroadcastAction.STOP;
import static com.jalrerix.foobar2000controller.common.appwidget.BaseAppWidget.AppWidgetBroadcastAction.STOP_UPDATING;

public abstract class BaseAppWidgetService extends Service {

    /**
     * Ten-minute pause window: enqueue_pause_alarm adds these to the current time, so a player
     * left paused gets a STOP_UPDATING broadcast ten minutes after the pause is first seen.
     */
    private static final int PAUSED_TIMEOUT = 10;
    private static final int PAUSED_TIMEOUT_UNIT = Calendar.MINUTE;

    /**
     * Polling interval: each CheckSongInfo that fetches a song schedules the next REFRESH at now
     * plus 2 seconds.
     */
    private static final int REFRESH_TIME = 2;
    private static final int REFRESH_UNIT = Calendar.SECOND;

    /**
     * Shared by every PendingIntent built here. PendingIntent matching ignores extras, so alarms
     * with the same action and target class replace or cancel each other, while REFRESH and
     * STOP_UPDATING alarms stay distinct through their actions.
     */
    private static final int REQUEST_CODE = 192837;

    public enum AppWidgetAction {
        PLAY_PAUSE, NEXT, PREVIOUS, STOP, NEXT_RANDOM, MUTE, PLAYBACK_ORDER_DEFAULT,
        PLAYBACK_ORDER_REPEAT_PL, PLAYBACK_ORDER_REPEAT_TRACK, PLAYBACK_ORDER_RANDOM,
        PLAYBACK_ORDER_SHUFFLE_TRACK, PLAYBACK_ORDER_SHUFFLE_ALBUM, PLAYBACK_ORDER_SHUFFLE_FOLDERS;
    }

    /**
     * Snapshots of the widgetEnabled and stoped_updating preferences, re-read at the start of each
     * onStartCommand.
     */
    protected boolean enabled, stoped;
    protected int layout;
    protected AppWidgetManager appWidgetManager;
    /**
     * extras, appWidgetIds and mIntent keep the values of the last non-null start intent, so a
     * start with a null intent reuses them.
     */
    protected Bundle extras;
    protected ComponentName thisWidget;
    protected int[] appWidgetIds;
    /**
     * Rebuilt by each command task before it runs; the abstract render methods return the instance
     * to keep, which callers assign back here.
     */
    protected RemoteViews remoteViews;
    protected Class<? extends BaseAppWidget> mWidget_class;
    /**
     * Last song returned by CheckSongInfo, or the song carried in the start intent's extras.
     */
    protected Song mSong;
    protected Intent mIntent;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        enabled = Preferences.getBooleanPreference("widgetEnabled", this);
        stoped = Preferences.getBooleanPreference("stoped_updating", this);
        layout = getWidgetLayout();
        mWidget_class = getWidgetClass();

        appWidgetManager = AppWidgetManager.getInstance(this);
        remoteViews = new RemoteViews(getPackageName(), layout);
        thisWidget = new ComponentName(this, mWidget_class);

        if (intent != null) {
            mIntent = intent;
            extras = mIntent.getExtras();
            appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        }

        // Commands run only while the widget is enabled and updating has not been stopped; an
        // enabled widget with updating stopped, or with no extras, falls through to the return
        // doing nothing.
        if (extras != null && enabled && !stoped) {
            String action = intent.getAction();

            // The class loader must be set before getParcelable so the Song can be unmarshalled
            // from the bundle.
            extras.setClassLoader(Song.class.getClassLoader());
            mSong = extras.getParcelable("song");

            // Picks the handler by comparing the intent's action with each broadcast action
            // constant in turn; an action matching none of them rebuilds the widget from scratch
            // through InitialiseWidget.
            if (PLAY_PAUSE.equals(action)) {
                onPlayPause();
            } else if (NEXT.equals(action)) {
                onNext();
            } else if (PREVIOUS.equals(action)) {
                onPrevious();
            } else if (NEXT_RANDOM.equals(action)) {
                onNextRandom();
            } else if (MUTE.equals(action)) {
                onMute();
            } else if (STOP.equals(action)) {
                onStop();
            } else if (CHECK_INFO.equals(action) || LAUNCH.equals(action)) {
                // nothing to do for these actions
            } else if (STOP_UPDATING.equals(action)) {
                onStopedUpdating();
            } else if (REFRESH.equals(action)) {
                // A REFRESH passes the song from the alarm's extras, so CheckSongInfo can skip the
                // redraw when the player state is unchanged.
                CheckSongInfo(mSong);
            } else {
                InitialiseWidget(mSong);
            }
        } else if (!enabled) {
            // A disabled widget shuts the service down. onStartCommand runs on the main thread, so
            // the 750 ms sleep blocks it, and the finally makes stopSelf run even if the sleep is
            // interrupted.
            System.out.println("Service killed");
            try {
                Thread.sleep(750);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                stopSelf();
            }
        }


        // Returns the default Service start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handler for the STOP_UPDATING alarm: draws the not-updating state and records that no pause
     * alarm is pending and polling has stopped; while stoped_updating stays true, later starts
     * skip dispatch.
     */
    private void onStopedUpdating() {
        remoteViews = setNotUpdating(remoteViews);
        remoteViews = prepare_click_listeners(appWidgetIds, remoteViews);
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);
        Preferences.putBooleanPreference("pause_enqueued", false, this);
        Preferences.putBooleanPreference("stoped_updating", true, this);
        Preferences.putBooleanPreference("widgetRefreshing", false, this);
    }

    /**
     * Started-only service: binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each handler launches a fresh AsyncTask, since an AsyncTask instance can run only once.
     */
    private void onPlayPause() {
        new PlayPause().execute();
    }

    private void onNext() {
        new Next().execute();
    }

    private void onPrevious() {
        new Previous().execute();
    }

    private void onNextRandom() {
        new NextRandom().execute();
    }

    private void onMute() {
        new Mute().execute();
    }

    private void onStop() {
        new Stop().execute();
    }

    /**
     * Renders a fetched song. A null song draws the disconnected state; a stopped player draws the
     * stopped state and returns early, skipping setViews. Both cases set stoped_updating true and
     * widgetRefreshing false, so later starts skip dispatch. Playing shows the pause icon and
     * clears stoped_updating; any other status, such as paused, shows the play icon. Click
     * listeners are reapplied on every redraw before updateAppWidget pushes the views.
     */
    private void UpdateViews(Song song) {
        if (song != null) {
            switch (song.playing_status) {
                case PlayControl.STOPED:
                    remoteViews = setStopped(remoteViews);
                    remoteViews = prepare_click_listeners(appWidgetIds, remoteViews);
                    appWidgetManager.updateAppWidget(thisWidget, remoteViews);
                    Preferences.putBooleanPreference("stoped_updating", true, this);
                    Preferences.putBooleanPreference("widgetRefreshing", false, this);
                    return;
                case PlayControl.PLAYING:
                    remoteViews.setImageViewResource(R.id.play_button, R.drawable.ic_media_pause);
                    Preferences.putBooleanPreference("stoped_updating", false, this);
                    break;
                default:
                    remoteViews.setImageViewResource(R.id.play_button, R.drawable.ic_media_play);
                    break;
            }
            remoteViews = setViews(song, remoteViews);
            remoteViews = prepare_click_listeners(appWidgetIds, remoteViews);
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
        } else {
            remoteViews = setDisconnected(remoteViews);
            remoteViews = prepare_click_listeners(appWidgetIds, remoteViews);
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
            Preferences.putBooleanPreference("stoped_updating", true, this);
            Preferences.putBooleanPreference("widgetRefreshing", false, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Hooks the concrete widget supplies; each render method takes the current RemoteViews and
     * returns the instance to keep.
     */
    protected abstract Class<? extends BaseAppWidget> getWidgetClass();

    protected abstract int getWidgetLayout();

    protected abstract RemoteViews setViews(Song mSong, RemoteViews remoteViews);

    protected abstract RemoteViews setNotUpdating(RemoteViews remoteViews);

    protected abstract RemoteViews setStopped(RemoteViews remoteViews);

    protected abstract RemoteViews setDisconnected(RemoteViews remoteViews);

    /**
     * Receives appWidgetIds, which hold the widget IDs from the last non-null start intent.
     */
    protected abstract RemoteViews prepare_click_listeners(int[] mAppWidgetId, RemoteViews rViews);

    /**
     * Starts from a fresh RemoteViews built on the stored layout, then fetches and draws the song.
     */
    private void InitialiseWidget(Song song) {
        remoteViews = new RemoteViews(getPackageName(), layout);
        CheckSongInfo(song);
    }

    /**
     * A method and a task share the name CheckSongInfo; this method starts a new instance of the
     * task with the given previous song.
     */
    private void CheckSongInfo(Song song) {
        new CheckSongInfo().execute(song);
    }

    private class PlayPause extends AsyncTask<Void, Void, Song> {

        /**
         * Runs on the main thread before the command, giving the redraw a fresh RemoteViews so it
         * carries no views from earlier passes.
         */
        @Override
        protected void onPreExecute() {
            remoteViews = new RemoteViews(getPackageName(), layout);
            super.onPreExecute();
        }

        @Override
        protected Song doInBackground(Void... params) {
            // A FoobarBackground is built per command with the base context.
            FoobarBackground foobar = new FoobarBackground(getBaseContext());
            Song song = foobar.PlayPause();
            return song;
        }

        @Override
        protected void onPostExecute(Song song) {
            // Redraws only when the command returned a song; passing null as the previous song
            // makes CheckSongInfo treat the fetched song as changed and redraw in full.
            if (song != null) {
                CheckSongInfo(null);
            }
            super.onPostExecute(song);
        }
    }

    private class Next extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            remoteViews = new RemoteViews(getPackageName(), layout);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            FoobarBackground foobar = new FoobarBackground(getBaseContext());
            foobar.Next();
            // The 150 ms pause delays the follow-up song query after the track command.
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Always redraws, with null as the previous song so the fetched one counts as changed.
            CheckSongInfo(null);
            super.onPostExecute(v);
        }
    }

    private class Previous extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            remoteViews = new RemoteViews(getPackageName(), layout);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            FoobarBackground foobar = new FoobarBackground(getBaseContext());
            foobar.Previous();
            // Same 150 ms delay as Next before the song is queried.
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            CheckSongInfo(null);
            super.onPostExecute(v);
        }
    }

    private class Stop extends AsyncTask<Void, Void, Song> {

        @Override
        protected void onPreExecute() {
            remoteViews = new RemoteViews(getPackageName(), layout);
            super.onPreExecute();
        }

        @Override
        protected Song doInBackground(Void... params) {
            FoobarBackground foobar = new FoobarBackground(getBaseContext());
            // This task always returns null, so onPostExecute always hands null to CheckSongInfo,
            // forcing a full redraw of whatever song is fetched next.
            foobar.Stop();
            return null;
        }

        @Override
        protected void onPostExecute(Song song) {
            CheckSongInfo(song);
            super.onPostExecute(song);
        }
    }

    private class NextRandom extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            remoteViews = new RemoteViews(getPackageName(), layout);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            FoobarBackground foobar = new FoobarBackground(getBaseContext());
            foobar.NextRandom();
            // Same 150 ms delay as Next before the song is queried.
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            CheckSongInfo(null);
            super.onPostExecute(v);
        }
    }

    private class Mute extends AsyncTask<Void, Void, Song> {

        @Override
        protected void onPreExecute() {
            remoteViews = new RemoteViews(getPackageName(), layout);
            super.onPreExecute();
        }

        @Override
        protected Song doInBackground(Void... params) {
            FoobarBackground foobar = new FoobarBackground(getBaseContext());
            Song song = foobar.ToggleMute();
            return song;
        }

        @Override
        protected void onPostExecute(Song song) {
            // As with PlayPause, a null toggle result skips the refresh.
            if (song != null) {
                CheckSongInfo(null);
            }
            super.onPostExecute(song);
        }
    }

    /**
     * Fetches the player's current song in the background and compares it with the song handed in;
     * on the main thread it redraws, reschedules polling and manages the pause alarm.
     */
    private class CheckSongInfo extends AsyncTask<Song, Void, Song> {

        Song current_song;

        @Override
        protected Song doInBackground(Song... params) {
            // With no argument, current_song stays null and the fetched song counts as changed.
            if (params.length > 0)
                current_song = params[0];

            FoobarBackground foobar = new FoobarBackground(getBaseContext());
            Song song = foobar.getPlayingSong();
            return song;
        }

        @Override
        protected void onPostExecute(Song song) {

            boolean different = true;

            // Example: a REFRESH carrying song A that fetches A again with equal state and volume
            // leaves different false, so there is no redraw and no album-art request, only the
            // next alarm; a null previous song or any mismatch redraws.
            if (song != null && current_song != null && song.equals(current_song)
                    && song.equalsState(current_song) && song.equalsVolume(current_song))
                different = false;

            if (song != null && different) {

                // A change re-enables the widget, clears stoped_updating, and stores artist, title
                // and status in preferences.
                Preferences.putBooleanPreference("widgetEnabled", true, getApplicationContext());
                Preferences.putBooleanPreference("stoped_updating", false, getApplicationContext());
                Preferences.putStringPreference("currentArtist", song.artist, getApplicationContext());
                Preferences.putStringPreference("currentTitle", song.title, getApplicationContext());
                Preferences.putIntPreference("currentPlayingStatus", song.playing_status, getApplicationContext());

                requestAlbumArt(song.album_art);
                // UpdateViews runs after these writes, so a stopped song ends with stoped_updating
                // true again.
                UpdateViews(song);
            }

            if (song != null) {
                // Every fetched song, changed or not, becomes mSong and rides the next REFRESH
                // alarm 2 seconds later; a null fetch schedules no alarm, ending the chain.
                mSong = song;
                enqueue_event(REFRESH_UNIT, REFRESH_TIME, REFRESH, song);

                // The pause_enqueued flag keeps the deadline from moving: paused at t, each
                // 2-second poll finds the flag set and schedules nothing, so STOP_UPDATING still
                // fires at t plus 10 minutes. Any non-paused status cancels a pending alarm.
                if (song.playing_status == PlayControl.PAUSED) {
                    boolean alarmExists = Preferences.getBooleanPreference("pause_enqueued", getApplicationContext());
                    if (!alarmExists) {
                        enqueue_pause_alarm(PAUSED_TIMEOUT_UNIT, PAUSED_TIMEOUT);
                    }
                } else {
                    boolean alarmExists = Preferences.getBooleanPreference("pause_enqueued", getApplicationContext());
                    if (alarmExists) {
                        cancel_pause_alarm();
                    }
                }
            } else {
                // A null fetch draws the disconnected state through UpdateViews.
                UpdateViews(song);
            }
            super.onPostExecute(song);
        }
    }

    /**
     * Hands the URL to AlbumArtService as a start intent with request ALBUM_ART and the URL as
     * param1.
     */
    private void requestAlbumArt(String albumArtUrl) {
        Intent albumArtintent = new Intent(getApplicationContext(), AlbumArtService.class);
        albumArtintent.putExtra("request", Foovar.ALBUM_ART);
        albumArtintent.putExtra("param1", albumArtUrl);
        startService(albumArtintent);
    }

    /**
     * Schedules a one-shot broadcast to the widget class at now plus addTime calendarType units;
     * REFRESH_UNIT SECOND and REFRESH_TIME 2 give a wake-up 2 seconds ahead. FLAG_UPDATE_CURRENT
     * swaps the new song into a matching PendingIntent, and setting an alarm with an equal
     * PendingIntent replaces the earlier one, so one REFRESH alarm is pending at a time.
     */
    private void enqueue_event(int calendarType, int addTime, AppWidgetBroadcastAction extra, Song song) {
        Calendar cal = Calendar.getInstance();
        cal.add(calendarType, addTime);

        Intent intent = new Intent(this, mWidget_class);
        intent.setAction(extra.value());
        intent.putExtra("song", song);
        PendingIntent sender = PendingIntent.getBroadcast(this, REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);

        // widgetRefreshing is raised only for a REFRESH carrying a playing song; UpdateViews and
        // onStopedUpdating lower it.
        if (extra.equals(AppWidgetBroadcastAction.REFRESH) && song != null && song.playing_status == PlayControl.PLAYING)
            Preferences.putBooleanPreference("widgetRefreshing", true, this);
    }

    /**
     * Shorthand that schedules a CHECK_INFO broadcast carrying mSong.
     */
    private void enqueue_event(int calendarType, int addTime) {
        enqueue_event(calendarType, addTime, CHECK_INFO, mSong);
    }

    private void enqueue_pause_alarm(int calendarType, int addTime) {

        // The flag is set before the alarm so the next poll, 2 seconds later, already sees it.
        Preferences.putBooleanPreference("pause_enqueued", true, this);

        Calendar cal = Calendar.getInstance();
        cal.add(calendarType, addTime);

        Intent intent = new Intent(this, mWidget_class);
        intent.setAction(STOP_UPDATING.value());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        PendingIntent sender = PendingIntent.getBroadcast(this, REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
    }

    /**
     * Cancels by rebuilding an intent with the same action, target class and request code; extras
     * take no part in PendingIntent matching, so this matches the alarm enqueue_pause_alarm set,
     * even without the widget IDs.
     */
    private void cancel_pause_alarm() {
        Preferences.putBooleanPreference("pause_enqueued", false, this);

        Intent intent = new Intent(this, mWidget_class);
        intent.setAction(STOP_UPDATING.value());
        PendingIntent sender = PendingIntent.getBroadcast(this, REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * Same steps as cancel_pause_alarm: clears pause_enqueued and cancels the STOP_UPDATING alarm.
     */
    private void cancel_alarm_manager() {
        Preferences.putBooleanPreference("pause_enqueued", false, this);

        Intent intent = new Intent(this, mWidget_class);
        intent.setAction(STOP_UPDATING.value());
        PendingIntent sender = PendingIntent.getBroadcast(this, REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }


    /**
     * Builds a service PendingIntent for the widget class with no action and cancels alarms set
     * with it; any exception thrown by cancel is ignored.
     */
    private void cancel_all_events() {
        Context context = getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        Intent updateServiceIntent = new Intent(context, mWidget_class);
        PendingIntent pendingUpdateIntent = PendingIntent.getService(context, REQUEST_CODE, updateServiceIntent, 0);
        // Cancel alarms
        try {
            alarmManager.cancel(pendingUpdateIntent);
        } catch (Exception ignored) {
        }
    }
}
