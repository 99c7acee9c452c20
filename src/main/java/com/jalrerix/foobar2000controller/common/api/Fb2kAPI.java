/*
 * Provides stateless static helpers that turn player actions into named requests sent through a
 * Foovar handler, and that parse the text and JSON replies into Song objects, lists, maps and
 * JSONArrays. Every method that sends a request first checks its handler for null; with a null
 * handler, commands send nothing and queries return their defaults. Song-info getters read keys
 * from an info_string JSON document. When a key is missing or unparseable and a handler is
 * present, the length, rating, elapsed-time and title getters fall back to FormatTitles queries
 * through GetTag. The browser, library and playlist parsers cut the raw reply at fixed text
 * markers, some containing tabs, spaces or CRLF, before passing the slice to org.json, so they
 * depend on the exact server formatting.
 */
package com.jalrerix.foobar2000controller.common.api;

import android.text.Html;
import android.util.FloatMath;

import com.jalrerix.foobar2000controller.common.Foovar;
import com.jalrerix.foobar2000controller.common.comms.exceptions.PlayingInfoNotProperlyFormatted;
import com.jalrerix.foobar2000controller.common.comms.exceptions.ServerNotConnectedException;
import com.jalrerix.foobar2000controller.common.comms.foobar2000.FoobarCommand;
import com.jalrerix.foobar2000controller.common.comms.foobar2000.FoobarRequest;
import com.jalrerix.foobar2000controller.common.comms.foobar2000.FoobarResponse;
import com.jalrerix.foobar2000controller.common.comms.foobar2000.FoobarServer;
import com.jalrerix.foobar2000controller.common.holder.Song;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fb2kAPI
{
	public static final int LAST_HTTP_CONTROL_VERSION 	= 1;
	public static final int LAST_INSTALLER_VERSION 	= 5;
	public static final int VOLUME_DB_MIN_VERSION = 3;

	public static final int MAX_DB = 665; // Max In Foobar2000
	public static final int MAX_LINEAL = 100;
	
	/**
	 * Like the other transport commands, this sends one request named after the player action with
	 * no parameters, and does nothing at all when the handler is null.
	 */
	public static void PlayPause(Foovar foobar_req_handler)
	{	if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("PlayOrPause", null, null, "NoResponse");
	}
	
	public static void Stop(Foovar foobar_req_handler)
	{		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("Stop", null, null, "NoResponse");
	}
	
	public static void NextSong(Foovar foobar_req_handler)
	{	if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("StartNext", null, null, "NoResponse");
	}
	
	public static void PreviousSong(Foovar foobar_req_handler)
	{	if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("StartPrevious", null, null, "NoResponse");
	}
	
	public static void NextRandomSong(Foovar foobar_req_handler)
	{	if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("StartRandom", null, null, "NoResponse");
	}
	
	/**
	 * The value is sent unchanged; no clamping to MAX_LINEAL or any other range happens here.
	 */
	public static void SetVolume(Foovar foobar_req_handler, int volume)
	{	if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("Volume", volume, null, "NoResponse");
	}
	
	/**
	 * The delta is passed as given, so a negative argument lowers the volume here too; only
	 * VolumeDown forces the sign.
	 */
	public static void VolumeUp(Foovar foobar_req_handler, int volume)
	{	if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("VolumeDelta", volume, null, "NoResponse");
	}
	
	/**
	 * -Math.abs makes the delta negative whatever sign the caller used: both 5 and -5 send -5. For
	 * Integer.MIN_VALUE, Math.abs overflows and the negation still yields MIN_VALUE, which stays
	 * negative.
	 */
	public static void VolumeDown(Foovar foobar_req_handler, int volume)
	{	if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("VolumeDelta", -Math.abs(volume), null, "NoResponse");
	}
	
	/**
	 * Only the absolute dB setter takes a float; the two dB delta methods below send whole ints.
	 */
	public static void SetVolumeDB(Foovar foobar_req_handler, float volume)
	{	if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("VolumeDB", volume, null, "NoResponse" );
	}
	
	public static void VolumeUpDB(Foovar foobar_req_handler, int volume)
	{	if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("VolumeDBDelta", volume, null, "NoResponse");
	}
	
	public static void VolumeDownDB(Foovar foobar_req_handler, int volume)
	{	if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("VolumeDBDelta", -Math.abs(volume), null, "NoResponse");
	}
	
	public static void Mute(Foovar foobar_req_handler)
	{	if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("VolumeMuteToggle", null, null, "NoResponse");
	}
	
	/**
	 * Seek sends an absolute position, while FastForward and Rewind send a relative SeekDelta.
	 */
	public static void Seek(Foovar foobar_req_handler, int secs)
	{	if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("Seek", secs, null, "NoResponse");
	}
	
	public static void FastForward(Foovar foobar_req_handler, int secs)
	{	if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("SeekDelta", secs, null, "NoResponse");
	}
	
	/**
	 * The magnitude is negated, so 10 and -10 both send SeekDelta -10, in the same unit that
	 * FastForward uses.
	 */
	public static void Rewind(Foovar foobar_req_handler, int miliseconds)
	{	if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("SeekDelta",  Math.abs(miliseconds)*-1, null, "NoResponse");
	}
	
	public static void SetStopAfterCurrent(Foovar foobar_req_handler, int value)
	{	if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("SAC", value, null, "NoResponse");
	}
	
/*////////////////////////////////////////////
 * 
 * 		SONG INFO
 * 
 * ///////////////////////////////////////////
 */
	public static class MetaDataField
	{
		/**
		 * Used by getMetaData as the right-hand side of each pair, the title-formatting text the
		 * server evaluates.
		 */
		public String foobar_md_field_name;
		/**
		 * Used by getMetaData as the JSON key under which the evaluated field value appears.
		 */
		public String key;
		
	}
	
	/**
	 * Row -1 is the sentinel RateSong reads as "apply to the playing track".
	 */
	public static void RatePlayingSong(Foovar foobar_req_handler, int rating)
	{	
		RateSong(foobar_req_handler, rating, -1);
	}
	
	/**
	 * Row is a playlist index; it must not be -1, because -1 would be taken as the playing track.
	 */
	public static void RateSelectedSong(Foovar foobar_req_handler, int rating, int row)
	{	
		RateSong(foobar_req_handler, rating, row);
	}
	
	private static void RateSong(Foovar foobar_req_handler, int rating, int row)
	{
		if(foobar_req_handler != null)
		{
			String command = "";
			
			// Rating 0 clears the rating through the "<not set>" menu path; any other value is
			// appended as is, e.g. 4 gives "Playback Statistics/Rating/4".
			if(rating == 0) command = "Playback Statistics/Rating/<not set>";
			else command = "Playback Statistics/Rating/"+rating;
			
			if(row == -1)
				foobar_req_handler.sendRequest("PlayingCommand", command, null, "NoResponse");
			else
			{
				// The empty SetSelection clears the selection before the row is selected, so the
				// SelectionCommand that follows rates only that row. The three requests must stay
				// in this order.
				foobar_req_handler.sendRequest("SetSelection", "", null, "NoResponse");
				foobar_req_handler.sendRequest("SetSelection", row, null, "NoResponse");
				foobar_req_handler.sendRequest("SelectionCommand", command, null, "NoResponse");
			}
		}
	}
	
	// This function can be called in MainThread. It doesn't establish any new 
	// connection, so it doesn't matter
	public static String getAlbumArtURL(String info_string)
	{
		// Stays "" when info_string is not valid JSON or lacks "albumArt", so callers get an empty
		// URL rather than an exception.
		String album_art = "";
		
		try
		{
			album_art = (new JSONObject(info_string)).getString("albumArt");
		} catch (JSONException e) {e.printStackTrace();}
		
		return album_art;
	}

	/**
	 * Prefers the "helper2" key, shaped "artist - title - album". Only when that is missing, empty
	 * or does not split into exactly three parts does it query the server, or throw if there is no
	 * handler.
	 */
	public static Song getCurrentTitleArtistAlbum(String info_string, Foovar foobar_req_handler) throws PlayingInfoNotProperlyFormatted
	{
		String artist = "";
		String album = "";
		String title = "";
		
		// Starting from null lets a JSON failure and a missing key both fall into the same request
		// path below.
		String helper2 = null;
		boolean request = false;
		try 
		{
			helper2= (new JSONObject(info_string)).getString("helper2");
		} catch (JSONException e) {request = true; e.printStackTrace();}
		
		if(helper2 == null || helper2.equals(""))
			request = true;
		else // As it is not empty, we try to parse it
		{
			// split takes " - " as a regex, which here matches literally. "A - B - C" gives artist
			// A, title B, album C, while a title containing " - " gives four parts and forces the
			// fallback.
			String[] splitted_helper = helper2.split(" - ");
			if(splitted_helper.length == 3)
			{
				try 
				{
					artist = splitted_helper[0];
				}
				catch (Exception e1) 
				{
					e1.printStackTrace();
					artist = "";
				}
				
				try 
				{
					title = splitted_helper[1];
				}
				catch (Exception e1) 
				{
					e1.printStackTrace();
					title = "";
				}
				
				try 
				{
					album = splitted_helper[2];
				}
				catch (Exception e1) 
				{
					e1.printStackTrace();
					album = "";
				}
			}
			else
				request = true;
		}

		
		// ==============================
		//
		// We send to foobar a query for obtaining all this info :(
		//
		// ==============================
		Song song;
		// With a handler the server is asked directly. Without one the exception lets a caller
		// such as getSongInfo(String, FoobarServer) use its own channel instead.
		if(request && foobar_req_handler != null)
		{
			song = requestCurrentAlbumArtistTrack(foobar_req_handler);
		}
		else if(request && foobar_req_handler == null)
		{
			throw new PlayingInfoNotProperlyFormatted();
		}
		else
			song = new Song(title, artist, album);
		
		return song;
	}

	/**
	 * The pattern is sent through GetTag, which trims two characters from each end and decodes
	 * entities, so the parser is called on an already cleaned string.
	 */
	public static Song requestCurrentAlbumArtistTrack(
			Foovar foobar_req_handler) {
		String response = GetTag(foobar_req_handler, "%artist%|%title%|%album%");
		return ParseAlbumArtistTrackResponse(response);
	}
	
	/**
	 * Assumes the text has already been trimmed and decoded by GetTag or FormatTag.
	 */
	public static Song ParseAlbumArtistTrackResponse(String response)
	{
		return ParseAlbumArtistTrackResponse(response, true);
	}
	
	/**
	 * With already_cleaned false, FormatTag first drops two characters from each end and decodes
	 * HTML entities. Skipping that on a raw reply would leave wrapper characters on the artist and
	 * album.
	 */
	public static Song ParseAlbumArtistTrackResponse(String response, boolean already_cleaned)
	{
		String artist = "";
		String title = "";
		String album = "";
		
		if(already_cleaned == false)
		{
			response = FormatTag(response);
		}
		
		// Replies of four characters or fewer give three empty fields. Otherwise the text must
		// split on the quote-comma-quote separator into exactly three pieces, e.g.
		// Artist","Title","Album. Any other count also leaves all three empty.
		if(response.length()>4)
		{
			String[] splitted_response = response.split("\",\"");
			
			if(splitted_response.length == 3)
			{
				try 
				{
					artist = Html.fromHtml(splitted_response[0]).toString();
				}
				catch (Exception e1) 
				{
					e1.printStackTrace();
					artist = "";
				}
				try 
				{
					title = Html.fromHtml(splitted_response[1]).toString();
				}
				catch (Exception e1) 
				{
					e1.printStackTrace();
					title = "";
				}
				try 
				{
					album = Html.fromHtml(splitted_response[2]).toString();
				}
				catch (Exception e1) 
				{
					e1.printStackTrace();
					album ="";
				}
			}
		}
		else
		{
			artist = "";
			title = "";
			album = "";
		}
		
		return new Song(title, artist, album);
	}
	
	// This function can be called in MainThread. It doesn't establish any new 
	// connection, so it doesn't matter
	public static String getCodec(String info_string)
	{
		// Returns "" for unparseable JSON or a missing "codec" key, with no server fallback.
		String codec = "";
		
		try
		{
			codec = new JSONObject(info_string).getString("codec");
		} catch (JSONException e1){e1.printStackTrace();}
		
		return codec;
	}
	
	/**
	 * Two stages: "trackLength" is read, then parsed as an int. Any failure in the second stage,
	 * including the "" left by a missing key, triggers a %length_seconds% query. For example "245"
	 * gives 245, while "" with no handler or an empty tag reply gives 0.
	 */
	public static int getLength(String info_string, Foovar foobar_req_handler)
	{
		String trackLength = "";
		int track_length = 0;
		
		try
		{
			trackLength = new JSONObject(info_string).getString("trackLength");
		} catch (JSONException e1){e1.printStackTrace();}
		
		try 
		{
			track_length = Integer.valueOf(trackLength);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			
			if(foobar_req_handler != null)
			{
				String length = GetTag(foobar_req_handler, "%length_seconds%");
				if(length != null && !length.equals(""))
					track_length = Integer.valueOf(length);
			}
		}
		
		return track_length;
	}
	
	/**
	 * Any exception from ParseRating, such as a non-numeric string, triggers the %rating%
	 * fallback. A missing key leaves "", which ParseRating maps to 0 without falling back.
	 */
	public static int getRating(String info_string, Foovar foobar_req_handler)
	{
		String rating_string = "";
		
		try
		{
	    	rating_string = new JSONObject(info_string).getString("nowPlayingRating");
	    } catch (JSONException e) {e.printStackTrace();}
		
		int rating = 0;
		
		try
		{
			rating = ParseRating(rating_string);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if(foobar_req_handler != null)
				rating = ParseRating(GetTag(foobar_req_handler, "%rating%"));
		}
		
		return rating;
	}
	
	/**
	 * Same two-stage pattern as getLength, reading "elapsedTime" and falling back to the
	 * %_time_elapsed_seconds% tag; the result is 0 when both fail.
	 */
	public static int getElapsedTime(String info_string, Foovar foobar_req_handler)
	{	
		String elapsedTime = "";
		int elapsed_time = 0;
		
		try
		{
			elapsedTime = new JSONObject(info_string).getString("elapsedTime");
		} catch (JSONException e1){e1.printStackTrace();}
		
		try 
		{
			elapsed_time = Integer.valueOf(elapsedTime);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			
			if(foobar_req_handler != null)
			{
				String length = GetTag(foobar_req_handler, "%_time_elapsed_seconds%");
				if(length != null && !length.equals(""))
					elapsed_time = Integer.valueOf(length);
			}
		}
		
		return elapsed_time;
	}
	
	/**
	 * Returns -1 as a sentinel when the key is missing or not an integer; unlike the getters
	 * above, it never queries the server.
	 */
	public static int getVolume(String info_string)
	{
		String volume_string = "";
		int volume;
		
		try
		{
	    	volume_string = new JSONObject(info_string).getString("volume");
	    } catch (JSONException e) {e.printStackTrace(); }
		
		try 
		{
			volume = Integer.valueOf(volume_string);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			volume = -1;
		}
		
		return volume;
	}
	
	/**
	 * Integer.valueOf rejects fractional text, so a value such as "-3.5" yields the -1 sentinel
	 * just like a missing "volumeDB".
	 */
	public static int getVolumeDB(String info_string)
	{
		String volume_string = "";
		int volume;
		
		try
		{
	    	volume_string = new JSONObject(info_string).getString("volumeDB");
	    } catch (JSONException e) {e.printStackTrace(); }
		
		try 
		{
			volume = Integer.valueOf(volume_string);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			volume = -1;
		}
		
		return volume;
	}

	/**
	 * Decoded %path% of the playing track, or "" with a null handler or a short reply.
	 */
	public static String getPath(Foovar foobar_req_handler)
	{
		return GetTag(foobar_req_handler, "%path%");
	}
	
	// RETURNS:
	// 0: stopped
	// 1: paused
	// 2: playing
	public static int getPlayingStatus(String info_string)
	{
	    // Both flags default to "", so a parse failure leaves isPaused as "" and the result below
	    // becomes 1.
	    String isplaying = "";
	    String ispaused = "";
	    
	    int ret;
	    try {
		    JSONObject json = new JSONObject(info_string);
		    isplaying = json.getString("isPlaying");
		    ispaused = json.getString("isPaused");
	    } catch (JSONException e) {e.printStackTrace(); }
	    
	    
	    // isPaused wins: any value other than "0", including the "" from unparseable input, gives
	    // 1. Only with isPaused "0" does isPlaying choose between 0 (when it is "0") and 2 (any
	    // other value).
	    if(ispaused.equals("0"))
	    {
	    	if(isplaying.equals("0"))
	    		ret = 0;
	    	else 
	    		ret = 2;
	    }
	    else
	    {	
	    	ret = 1;
	    }
	    
	    return ret;
	}
	
	/**
	 * Fills a Song field by field from info_string. The title fields, length, rating and elapsed
	 * time can each trigger a blocking server query through the handler when their keys are
	 * missing.
	 */
	public static Song getSongInfo(String info_string, Foovar foobar_req_handler)
	{

		long a = System.currentTimeMillis();
		// A default Song exists so the catch below has an object whose text fields it can blank.
		Song song = new Song(); 
		
		try
		{
			song = getCurrentTitleArtistAlbum(info_string, foobar_req_handler);
		}
		catch (PlayingInfoNotProperlyFormatted e1)
		{
			e1.printStackTrace();
			song.artist = "";
			song.title = "";
			song.album = "";
		}
		long b = System.currentTimeMillis();
		
		
		song.codec = getCodec(info_string);
		long c = System.currentTimeMillis();
		
		
		song.length = getLength(info_string, foobar_req_handler);
		long d = System.currentTimeMillis();
		
		
		song.album_art = getAlbumArtURL(info_string);
		long e = System.currentTimeMillis();
		
		
		song.rating = getRating(info_string, foobar_req_handler);
		long f = System.currentTimeMillis();
		
		song.playing_status = getPlayingStatus(info_string);
		long g = System.currentTimeMillis();
		
		song.volume = getVolume(info_string);
		
		song.elapsed = getElapsedTime(info_string, foobar_req_handler);
		
		// debug is a local constant; when it is true the per-step timings a to g are printed, and
		// volume and elapsed are not timed.
		boolean debug = false;
		if(debug)
		{
			System.out.println("Get artist, title and album time: " + (b-a) + "ms");
			System.out.println("Get codec time: " + (c-b) + "ms");
			System.out.println("Get length time: " + (d-c) + "ms");
			System.out.println("Get album_art time: " + (e-d) + "ms");
			System.out.println("Get rating time: " + (f-e) + "ms");
			System.out.println("Get playing status time: " + (g-f) + "ms");
		}
		return song;
	}
	
	/**
	 * Never touches a Foovar. Passing null forces getCurrentTitleArtistAlbum to throw when helper2
	 * is unusable, and that throw is what sends the FORMAT_TITLES request through the given
	 * FoobarServer.
	 */
	public static Song getSongInfo(String info_string, FoobarServer server)
	{
		Song song = new Song();
		try
		{
			song = getCurrentTitleArtistAlbum(info_string, null);
		}
		catch (PlayingInfoNotProperlyFormatted e)
		{
			try 
			{

				FoobarRequest req = new FoobarRequest();

				// Same artist|title|album pattern as requestCurrentAlbumArtistTrack. The raw reply
				// is parsed with already_cleaned false so FormatTag trims and decodes it.
				req.setCommand(new FoobarCommand(FoobarCommand.Foobar2000Commands.FORMAT_TITLES));
				req.setParameter("param1","%artist%|%title%|%album%");
				
				FoobarResponse response = server.Request(req);
				
				// A null reply, or a ServerNotConnectedException, leaves the title fields as the
				// Song() constructor set them.
				if(response != null)
				{
					Song song_ = ParseAlbumArtistTrackResponse(response.getTextResponse(), false);
					song.artist = song_.artist;
					song.album = song_.album;
					song.title = song_.title;
				}
					
			} 
			catch (ServerNotConnectedException e1) 
			{
				e1.printStackTrace();
			}
		}
		
		
		
		// With a null handler these getters use info_string only: a missing trackLength gives 0, a
		// missing volume gives -1.
		song.codec = getCodec(info_string);
		song.length = getLength(info_string, null);
		song.album_art = getAlbumArtURL(info_string);
		song.rating = getRating(info_string, null);
		song.playing_status = getPlayingStatus(info_string);
		song.volume = getVolume(info_string);
		song.elapsed = getElapsedTime(info_string, null);
		
		return song;
	}

	/**
	 * Makes two separate tag requests and keeps %path% up to the first occurrence of
	 * %filename_ext%, e.g. "C:\Music\a.mp3" with "a.mp3" gives "C:\Music\". A null handler returns
	 * "".
	 */
	public static String getCurrentSongPath(Foovar foobar_req_handler)
	{
		String path = "";
		
		if(foobar_req_handler != null)
		{
			String filename = "";
			
			path = Fb2kAPI.GetTag(foobar_req_handler, "%path%", true);
			filename = Fb2kAPI.GetTag(foobar_req_handler, "%filename_ext%", true);

			path = path.substring(0, path.indexOf(filename));
		}
		
		return path;
	}
	
/*////////////////////////////////////////
 * 
 * 	QUEUE INTERFACE
 * 
 * //////////////////////////////////////// 
 */
	public static void QueueItems(Foovar foobar_req_handler, String items)
	{
		// The items string is passed through unchanged; its format is whatever the QueueItems
		// request accepts.
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("QueueItems", items, null, "NoResponse");
	}
	
	/**
	 * Converts the int to its decimal string and reuses the String overload.
	 */
	public static void QueueItems(Foovar foobar_req_handler, int items)
	{	
		if(foobar_req_handler != null)
			QueueItems(foobar_req_handler, String.valueOf(items));
	}
	
	public static void DequeueItems(Foovar foobar_req_handler, String items)
	{
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("DequeueItems", items , null, "NoResponse");
	}
	
	public static void QueueAlbum(Foovar foobar_req_handler, String album)
	{
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("QueueAlbum", album , null, "NoResponse");
	}
	
	public static void QueueRandomItems(Foovar foobar_req_handler, int num_of_items)
	{
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("QueueRandomItems", num_of_items , null, "NoResponse");
	}
	
	public static void FlushQueue(Foovar foobar_req_handler)
	{
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("FlushQueue", null, null, "NoResponse");
	}
	
	/**
	 * Each queue entry is read from the short keys al, a, t, l and r, plus the integer keys qi, pi
	 * and pl. A null or empty reply gives an empty list.
	 */
	public static ArrayList<Song> GetQueue(Foovar foobar_req_handler)
	{
		String response = null;
		ArrayList<Song> songs = new ArrayList<Song>();
		
		if(foobar_req_handler != null)
			response = foobar_req_handler.sendRequestAndGetTextNew("GetQueue", null, null, "NoResponse");
		
		if (response != null && !"".equals(response)) {
			try {
				// Html.fromHtml decodes the HTML entities in the
				// response before it is parsed as JSON
				JSONArray array = new JSONArray(Html.fromHtml(response).toString());

				for (int i = 0; i < array.length(); i++) {

					JSONObject json_song = array.getJSONObject(i);

					Song song = new Song();

					song.album = json_song.getString("al");
					song.artist = json_song.getString("a");
					song.title = json_song.getString("t");
					// The length and rating arrive as strings and are turned into ints by the Song
					// helpers.
					song.length = Song.convertTimeToInt(json_song.getString("l"));

					song.rating = Song.convertRatingToInt(json_song.getString("r"));

					// qi is the value RemoveSongFromQueue and RemoveSongsFromQueue later send back
					// to identify the entry.
					song.position_in_queue = json_song.getInt("qi");
					song.position_in_playlist = json_song.getInt("pi");
					song.playlist = json_song.getInt("pl");

					songs.add(song);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return songs;
	}
	
	/**
	 * Wraps the single queue position in a list so removal goes through one code path.
	 */
	public static void RemoveSongFromQueue(Foovar foobar_req_handler, Song song)
	{
		ArrayList<Integer> songs_indexes_in_queue = new ArrayList<Integer>();
		songs_indexes_in_queue.add(song.position_in_queue);
		RemoveQueueItems(foobar_req_handler, songs_indexes_in_queue);
	}

	/**
	 * Positions are collected in the order given; duplicates are sent as they are.
	 */
	public static void RemoveSongsFromQueue(Foovar foobar_req_handler, ArrayList<Song> songs)
	{
		ArrayList<Integer> songs_indexes_in_queue = new ArrayList<Integer>();
		
		for(Song song : songs)
			songs_indexes_in_queue.add(song.position_in_queue);
		
		RemoveQueueItems(foobar_req_handler, songs_indexes_in_queue);
	}
	
	/**
	 * ArrayList.toString gives "[3, 7]", which becomes "3, 7" once the brackets are removed; an
	 * empty list sends "". The string is built even when the handler is null.
	 */
	public static void RemoveQueueItems(Foovar foobar_req_handler, ArrayList<Integer> songs_indexes_in_queue)
	{
		String param1 = songs_indexes_in_queue.toString().replace("[", "").replace("]", "");
		
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("RemoveQueueItems", param1, null, "NoResponse");
	}
	
	public static void Search(Foovar foobar_req_handler, String search)
	{
		// A null search string is ignored, as is a null handler.
		if(foobar_req_handler != null && search != null)
			foobar_req_handler.sendRequest("Search", search, null, "NoResponse");
	}
	
/*////////////////////////////////////////////
 * 
 * 		PLAYLIST INTERFACE
 * 
 * ///////////////////////////////////////////
 */	
	public static void ChangePlaylist(Foovar foobar_req_handler, int playlist)
	{
		// playlist is an index, the same index space getCurrentPlaylist uses to pick a name.
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("SwitchPlaylist", playlist, null, "NoResponse");
	}
	
	public static void ChangePlaylistPage(Foovar foobar_req_handler, int page)
	{
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("SwitchPlaylistPage", page, null, "NoResponse");
	}
		
	/**
	 * The name goes as the first parameter and the index to replace as the second.
	 */
	public static void CreatePlaylist(Foovar foobar_req_handler, String playlist_name, int playlist_index_to_replace)
	{
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("CreatePlaylist", playlist_name, playlist_index_to_replace, "NoResponse");
	}
	
	/**
	 * Sends the index only; no confirmation or reply is read.
	 */
	public static void DeletePlaylist(Foovar foobar_req_handler, int playlist_index_to_delete)
	{
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("RemovePlaylist", playlist_index_to_delete, null, "NoResponse");
	}
	
	/**
	 * Parameter order mirrors CreatePlaylist: name first, then index.
	 */
	public static void RenamePlaylist(Foovar foobar_req_handler, String name, int playlist_index_to_rename)
	{
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("RenamePlaylist", name, playlist_index_to_rename, "NoResponse");
	}
	
	public static void EmptyPlaylist(Foovar foobar_req_handler)
	{
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("EmptyPlaylist", null, null, "NoResponse");
	}
	
	/**
	 * Sends the same PlayingCommand request that RateSong uses for the playing track.
	 */
	public static void PlayingCommand(Foovar foobar_req_handler, String command)
	{
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("PlayingCommand", command, null, "NoResponse");
	}
	
	/**
	 * Unlike SetSelection, the position here is passed as a string in the second slot.
	 */
	public static void SelectionCommand(Foovar foobar_req_handler, String command, String position_in_playlist)
	{
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("SelectionCommand", command, position_in_playlist, "NoResponse");
	}
	
	public static void Undo(Foovar foobar_req_handler)
	{
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("Undo", null, null, "NoResponse");
	}
	
	public static void Sort(Foovar foobar_req_handler, String pattern)
	{
		if(foobar_req_handler != null && pattern != null)
			foobar_req_handler.sendRequest("Sort", pattern, null, "NoResponse");
	}
	
	public static void SetFocus(Foovar foobar_req_handler, int item)
	{
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("SetFocus", item, null, "NoResponse");
	}
	
	/**
	 * RateSong sends SetSelection directly with an empty string to clear; this wrapper skips null
	 * item strings.
	 */
	public static void SetSelection(Foovar foobar_req_handler, String items, int type)
	{
		if(foobar_req_handler != null && items != null)
			foobar_req_handler.sendRequest("SetSelection", items, type, "NoResponse");
	}
	
	public static void SetItemsPerPage(Foovar foobar_req_handler, int items_per_page)
	{
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("PlaylistItemsPerPage", items_per_page, null, "NoResponse");
	}
	
	public static void ChangePlaybackOrder(Foovar foobar_req_handler,
			int playback_order) 
	{
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("PlaybackOrder", playback_order, null, "NoResponse");
		
	}
	
	/**
	 * No command is named; the fourth argument picks the JSON document to fetch. Returns null with
	 * a null handler.
	 */
	public static String GetPlaylist(Foovar foobar_req_handler)
	{
		String response = null;

		if (foobar_req_handler != null) {
			response = foobar_req_handler.sendRequestAndGetTextNew(null, null,
					null, "playlist.json");
		}
		
		return response;
	}
	
	public static String GetPlaylists(Foovar foobar_req_handler)
	{
		String response = null;

		if (foobar_req_handler != null)
			response = foobar_req_handler.sendRequestAndGetTextNew(null, null,
					null, "playlists.json");
		
		return response;
	}
	
	/**
	 * General form of GetPlaylist and GetPlaylists for any JSON document name.
	 */
	public static String GetJsonFile(Foovar foobar_req_handler, String json_file)
	{
		String response = null;

		if (foobar_req_handler != null)
			response = foobar_req_handler.sendRequestAndGetTextNew(
					null, null, null, json_file);
		
		return response;
	}
	
	/**
	 * The element index and the signed move delta go as the two parameters of a Move request.
	 */
	public static void MoveElement(Foovar foobar_req_handler, int song_index, int delta)
	{
		if(foobar_req_handler != null)
		{
			foobar_req_handler.sendRequest("Move", song_index, delta, "NoResponse");
		}
	}
	
	public static int getItemsPerPage(String info_string)
	{
		// 60 is the fallback when "itemsPage" is missing or not an integer.
		int ipp = 60;
		String ipp_string = "";
		
		try
		{
			ipp_string = new JSONObject(info_string).getString("itemsPage");
		} catch (JSONException e) {e.printStackTrace();}
		
		try 
		{
			ipp = Integer.valueOf(ipp_string);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return ipp;
	}
	
	/**
	 * The "playlist" value is itself a JSON string and is parsed a second time. Each option key is
	 * copied on its own, so a missing key is just left out of the map.
	 */
	public static Map<String, String> getPlaylistOptionsOld(String playlist_string)
	{
		Map<String, String> playlist_options = new HashMap<String, String>();
		
		try {
			String string = new JSONObject(playlist_string).getString("playlist");
			JSONObject playlists_object = new JSONObject(string);
			
			String[] playlist_options_parser = new String[]{"t", "pa", "pp", "page", "pages", "foc", "ip", "ipp", "ic"};
			
			for(Integer i = 0; i < playlist_options_parser.length; i++)
			{
				try 
				{
					playlist_options.put(playlist_options_parser[i], playlists_object.getString(playlist_options_parser[i]));
				} catch (Exception e1){e1.printStackTrace(); }
			}

		} catch (JSONException e) {e.printStackTrace();} 
		
		return playlist_options;
	}
	
	/**
	 * Instead of parsing the whole document, it cuts from the first "t":" to the next closing
	 * brace and prepends an opening brace. For example ,"t":"x","pa":"2"} becomes
	 * {"t":"x","pa":"2"}. A null string or no "t" marker returns an empty map.
	 */
	public static Map<String, String> getPlaylistOptions(String playlist_string)
	{
		Map<String, String> playlist_options = new HashMap<String, String>();
		if(playlist_string == null || playlist_string.indexOf("\"t\":\"") == -1)
			return playlist_options;
		
		int start = playlist_string.indexOf("\"t\":\"");
		int end = playlist_string.indexOf("}", start);
		
		String options_clean = "{"+playlist_string.substring(start, end+1);
		
		try {
			JSONObject playlists_object = new JSONObject(options_clean);
			
			String[] playlist_options_parser = new String[]{"t", "pa", "pp", "page", "pages", "foc", "ip", "ipp", "ic"};
			
			for(Integer i = 0; i < playlist_options_parser.length; i++)
			{
				try 
				{
					playlist_options.put(playlist_options_parser[i], playlists_object.getString(playlist_options_parser[i]));
				} catch (Exception e1){e1.printStackTrace(); }
			}

		} catch (JSONException e) {e.printStackTrace();} 
		
		return playlist_options;
	}
	
	public static String getPlaylistOptionsString(Foovar foobar_req_handler)
	{
		String response = null;

		if (foobar_req_handler != null)
			response = foobar_req_handler.sendRequestAndGetTextNew(
					null, null, null, "playlist_options.json");
		
		return response;
	}
	
	public static String getCurrentPlaylist(Foovar foobar_req_handler)
	{
		// This default is returned with a null handler and when the index parse or list lookup
		// fails; "" is returned when the options file comes back empty.
		String pl = "no_playlist_selected";
		
		if(foobar_req_handler != null)
		{
			try 
			{
				// A disconnected handler reports -1, which, like 1, takes the branch that reads
				// the full playlist document.
				int version_code = GetInstallerVersionCode(foobar_req_handler);
				int pa = 0;
				
				String playlist_string = "";
				
				if(version_code > 1)
				{
					playlist_string = Fb2kAPI.GetJsonFile(foobar_req_handler, "playlist_options.json");
					
					if(playlist_string == null || "".equals(playlist_string) )
						return "";
					
					// Integer.parseInt(null) throws NumberFormatException, so a missing "pa" lands
					// in the catch below instead of failing elsewhere.
					pa = Integer.parseInt(getPlaylistOptions(playlist_string).get("pa"));
				}
				else // Version uses old api to obtain new playlist options =/
				{
					playlist_string = Fb2kAPI.GetPlaylist(foobar_req_handler);
					pa = Integer.parseInt(getPlaylistOptions(playlist_string).get("pa"));
				}
				
				String playlists_string = Fb2kAPI.GetPlaylists(foobar_req_handler);
				ArrayList<String> playlists = getPlaylistsNamesWithoutCount(playlists_string);
				
				// pa indexes the names without counts, e.g. pa 1 with ["Main", "Rock"] gives
				// "Rock"; an out-of-range index is caught below.
				pl= playlists.get(pa);
			} catch (NumberFormatException | IndexOutOfBoundsException e) 
			{
				e.printStackTrace();
			}
		}
		
		return pl;
	}
	
	public static ArrayList<String> getPlaylistsNamesWithCount(String playlists_string)
	{
		return getPlaylistsNames(playlists_string, true);
	}
	
	public static ArrayList<String> getPlaylistsNamesWithoutCount(String playlists_string)
	{
		return getPlaylistsNames(playlists_string, false);
	}
	
	/**
	 * "playlists" holds a JSON string that is parsed again to reach the "js" array. Each name is
	 * passed through Foovar.removeXMLentities, and with count set it gets a suffix such as "Rock
	 * (42)". A bad entry is skipped on its own, and a null or empty input returns an empty list.
	 */
	private static ArrayList<String> getPlaylistsNames(String playlists_string, boolean count)
	{
		ArrayList<String> plArray = new ArrayList<String>();
		if (playlists_string == null || playlists_string.equals("")) 
			return plArray;
		
		try 
		{
			String playlistsString = new JSONObject(playlists_string).getString("playlists");
			JSONArray playlists = new JSONObject(playlistsString).getJSONArray("js");

			if (playlists != null) 
			{
				for (Integer i = 0; i < playlists.length(); i++) 
				{
					try 
					{
						String obj = Foovar.removeXMLentities(((JSONObject) playlists.get(i)).getString("name"));
						
						if(count)
						{
							obj += " ("+ ((JSONObject) playlists.get(i)).getString("count") +")";
						}
						
						plArray.add(obj);
					} catch (Exception e1) 
					{
						e1.printStackTrace();
					}
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		return plArray;
	}
	
	public static JSONArray getSongsJSONArray(String playlist_string)
	{
		JSONArray playlist = null;
		
		String start_string = "\"js\":";
		// Takes the text after "js": up to one character before the first "t":", dropping the
		// separating comma, so [..],"t":" yields [..]. A JSON failure returns null.
		int start = playlist_string.indexOf(start_string) + start_string.length();
		int end = playlist_string.indexOf("\"t\":\"");
		
		String playlist_string_clean = playlist_string.substring(start, end-1);

		try
		{
			playlist = new JSONArray(playlist_string_clean);
		} catch (JSONException e){e.printStackTrace();}
		
		return playlist;
	}
	
	public static String getMetaData(Foovar foobar_req_handler,	ArrayList<MetaDataField> metadata_list, int song_index) 
	{
		String request_string = "";
		
		// The euro sign marks quotes, "<" + euro the key/value separator
		// and "-" + euro the field separator of the JSON built below
		for(MetaDataField metadata : metadata_list)
		{
			request_string+="\u20ac"+metadata.key+"\u20ac"+"<"+"\u20ac"+"\u20ac"+metadata.foobar_md_field_name+"\u20ac"+"-"+"\u20ac";
		}
		
		String response = "";
		if(foobar_req_handler != null)
		{
			response = GetTag(foobar_req_handler, request_string, song_index);
		}
		
		// Braces and brackets inside tag values become '|', and backslashes and quotes are escaped
		// before the euro markers are turned into JSON punctuation. That way only the markers
		// produce structure. The "-"+euro and "<"+euro pairs are replaced before lone euros, or
		// they would be lost.
		response = response.replaceAll("\\{", "\\|");
		response = response.replaceAll("\\}","\\|");
		response = response.replaceAll("\\[","\\|");
		response = response.replaceAll("\\]","\\|");
		response = response.replaceAll("\\\\", "\\\\\\\\");
		response = response.replaceAll("\"", "\\\\\"");
		response = response.replaceAll("-"+"\u20ac", ",");
		response = response.replaceAll("<"+"\u20ac", ":");
		response = response.replaceAll("\u20ac", "\"");
		
		// Worked example: key a with value Bob becomes "a":"Bob", after replacement. Then the
		// opening brace is added, the trailing comma dropped and the closing brace appended,
		// giving {"a":"Bob"}. An empty list or empty reply gives just "}".
		response = "{"+response;
		response = response.substring(0,response.length()-1);
		response+="}";
		
		return response;
	}

	
/*////////////////////////////////////////
 * 
 * BROWSER
 * 
 * ////////////////////////////////////////
 */	
	public static String BrowserGet(Foovar foobar_req_handler)
	{
		// Raw browser.json text, which getCurrentPath, getParentFolder, getBrowserArray and
		// getCompletePath slice by markers.
		String response = null;
		
		if (foobar_req_handler != null) {
			response = foobar_req_handler.sendRequestAndGetTextNew(
					null, null, null, "browser.json");
		}

		return response;
	}
	
	/**
	 * Browsing a folder and adding a file send the identical Browse request with the path.
	 */
	public static void BrowseFolder(Foovar foobar_req_handler, String folder)
	{
		Browse(foobar_req_handler, folder);
	}
	
	public static void AddFileToPlaylist(Foovar foobar_req_handler, String file)
	{
		Browse(foobar_req_handler, file);
	}
	
	private static void Browse(Foovar foobar_req_handler, String path)
	{
		// Null paths are ignored along with a null handler.
		if(foobar_req_handler != null && path != null)
			foobar_req_handler.sendRequest("Browse", path, null, "NoResponse");
	}
	
	public static String getCurrentPath(String browser_string)
	{
		// The markers carry exact whitespace: a tab after "pathcurrent": and a space after
		// "parent":. The slice between them is then cut at the first quote-comma. For example
		// "pathcurrent":\t"C:\\Music",\n"parent": " yields C:\\Music.
		String pathcurrent_string = "\"pathcurrent\":\t\"";
		String parent_string = "\"parent\": \"";
		
		int start = browser_string.indexOf(pathcurrent_string);
		int end = browser_string.indexOf(parent_string, start);
		
		String current_path = browser_string.substring(start+pathcurrent_string.length(), end);
		
		end = current_path.indexOf("\",");
		return current_path.substring(0, end);
	}
	
	public static String getParentFolder(String browser_string)
	{
		// Same slicing as getCurrentPath, starting after "parent": plus a space and stopping at
		// the first quote-comma before "browser":.
		String parent_string = "\"parent\": \"";
		String parent_end_string = "\"browser\":";
		
		int start = browser_string.indexOf(parent_string, 0);
		int end = browser_string.indexOf(parent_end_string, start);
		
		String parent_folder = browser_string.substring(start+parent_string.length(), end);
		end = parent_folder.indexOf("\",");
		
		return parent_folder.substring(0, end);
	}
	
	public static JSONArray getBrowserArray(String browser_string)
	{
		JSONArray ret = null;
		String browser_start_string = "\"browser\": ";
		String browser_end_string = "} ]";

		// The end offset adds the marker length so the slice keeps the closing "} ]" and parses as
		// a full array; a JSON failure returns null.
		int start = browser_string.indexOf(browser_start_string)+browser_start_string.length();
		int end = browser_string.indexOf(browser_end_string,start)+browser_end_string.length();

		String browser_string_clean = browser_string.substring(start, end);
		
		try
		{
			ret = new JSONArray(browser_string_clean);
		} catch (JSONException e){e.printStackTrace();}
		
		return ret;
	}
	
	public static JSONArray getOnlyValidFilesAndFolders(JSONArray files_and_folders)
	{
		JSONArray ret = new JSONArray();
		
		for(int i = 0; i < files_and_folders.length(); i++)
		{
			try 
			{
				JSONObject file = files_and_folders.getJSONObject(i);
				
				// Keeps entries with a non-empty cm, or with both cm and fs empty, and drops those
				// with an empty cm but a non-empty fs. An entry missing a key it needs throws and
				// is skipped.
				if(!(file.getString("cm").equals("")))
					ret.put(file);
				else if(file.getString("cm").equals("") && file.getString("fs").equals(""))
					ret.put(file);
				
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	public static JSONArray getCompletePath(String browser_string)
	{
		JSONArray ret = null;
		String start_string = "\"path\":\t[";
		String end_string = "} ]";
		
		// The end marker is searched from the start of the whole string, not from the "path"
		// marker, so the first "} ]" anywhere closes the slice.
		int start = browser_string.indexOf(start_string)+start_string.length()-1; // ends with [, so the -1
	    int end = browser_string.indexOf(end_string)+end_string.length();
	    
	    String browser_string_clean = browser_string.substring(start, end);
	    
	    try
	    {
	    	ret = new JSONArray(browser_string_clean);
	    } catch (JSONException e){e.printStackTrace();}
		
		return ret;
	}
	
/*/////////////////////////////////////////////////////
/ 
/ Library config
/ 
/ //////////////////////////////////////////////////// */
	public static void LibraryStepBack(Foovar foobar_req_handler)
	{
		// The retrace request takes no parameter; LibraryStep advances with a named step.
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("QueryRetrace", null, null, "NoResponse");
	}
	
	public static void LibraryStep(Foovar foobar_req_handler, String step)
	{
		if(foobar_req_handler != null && step != null)
			foobar_req_handler.sendRequest("QueryAdvance", step, null, "NoResponse");
	}
	
	public static String LibraryGet(Foovar foobar_req_handler)
	{
		String response = null;
		
		if(foobar_req_handler != null)
		{
			// Uses sendRequestAndGetText, not the New variant used by BrowserGet and the playlist
			// getters.
			response = foobar_req_handler.sendRequestAndGetText(null, null, null, "library.json");
		}
		
		return response;
	}
	
	public static ArrayList<String> LibraryGetCurrentQueryInfo(Foovar foobar_req_handler)
	{
		ArrayList<String> query_info = new ArrayList<String>();
		
		if(foobar_req_handler != null)
		{
			String response = Fb2kAPI.LibraryGet(foobar_req_handler);
		    
		    try {
		    	String cQS = new JSONObject(response).getString("queryInfo");
				// queryInfo is a string such as ["Rock","Pop"]. Dropping the outer brackets and
				// splitting on quote-comma-quote leaves "Rock and Pop", so the first piece loses
				// its leading quote and the last its trailing one. A lone piece loses both. A null
				// reply throws NullPointerException, which is caught and gives an empty list.
				String[] cQsA = Foovar.removeXMLentities(cQS.substring(1, cQS.length()-1)).split("\",\"");
				
				String s = cQsA[0];
				
				for(int i = 0; i < cQsA.length; i++)
		    	{
		    		String str = cQsA[i];

		    		if(i== 0&&cQsA.length==1)
		    			query_info.add(str.substring(1, str.length()-1));
		    		else if(i == 0)
		    				query_info.add(str.substring(1, str.length()));
		    		else if(i == cQsA.length-1)
		    			query_info.add(str.substring(0, str.length()-1));
		    		else
		    			query_info.add(str.substring(0, str.length()));
		    	}
		    } catch (JSONException | NullPointerException e) {e.printStackTrace();}
			
		}
		
		return query_info;
	}
	
	public static String[] LibraryGetNextSteps(String library_string)
	{
		String start_string = "\"query\":\t[";
		String end_string = "]\r\n}";
		
		int start;
		int end ;
		
		// The end is set one character before the "]\r\n}" that closes the array. An empty []
		// makes start equal end, producing one "" step. Otherwise start moves past [" so
		// "query":\t["Rock","Pop"]\r\n} yields Rock and Pop.
		start = library_string.indexOf(start_string);
	    start = library_string.indexOf("[", start);
	    end = library_string.indexOf(end_string, start) -1 ;

	    if(!(start==end))
	    {
		    start = library_string.indexOf(start_string);
		    start = library_string.indexOf("[\"", start) + 2;
	    }

	    String[] steps = library_string.substring(start, end).split("\",\"");
		
		return steps;
	}
	
	public static String[] LibraryGetCurrentQuery(String library_string)
	{
		String start_string = "\"queryInfo\":\t[";
		String end_string = "\"],";
		
		// Skips the marker and the opening quote. When no closing "], follows, end equals start
		// and the result is a single "" element.
		int start = library_string.indexOf(start_string)+start_string.length()+1; // ends with ["
	    int end = library_string.indexOf(end_string, start);
	    
	    if(end == -1) end = start;
	    
	    String[] steps = library_string.substring(start, end).split("\",\"");
	    
		return steps;
	}
	
	
/*/////////////////////////////////////////////////////////
 * 
 * 			CONTROL PLUGIN FUNCTIONS
 * 
 * ///////////////////////////////////////////////////// */
	
	public static String GetInfo(Foovar foobar_req_handler)
	{
		// Returns the raw info.json text, or null with a null handler.
		String response = null;
		if(foobar_req_handler != null)
			response = foobar_req_handler.sendRequestAndGetText(null, null, null, "info.json");
		
		return response;
	}

	public static String GetTag(Foovar foobar_req_handler, String tag, boolean decode)
	{
		String ret = "";

		if(foobar_req_handler != null)
		{
			// FormatTitles takes the tag pattern as its parameter, and here the fourth argument is
			// "" rather than "NoResponse".
			String response = foobar_req_handler.sendRequestAndGetText("FormatTitles", tag, null, "");
			
			// Two characters are trimmed from each end, so a 7-character reply keeps only
			// characters 2 to 4. A null reply or one of two characters or fewer gives "", and
			// decoding keeps it "".
			if(response != null && response.length()>2)
				ret = response.substring(2, response.length()-2);
		}
		
		if(decode)
			ret = Html.fromHtml(ret).toString();
		
		return ret;
	}

	public static String GetTag(Foovar foobar_req_handler, String tag)
	{
		return GetTag(foobar_req_handler, tag, true);
	}
	
	/**
	 * The song index goes as the second parameter, and the result is always trimmed and decoded by
	 * FormatTag; a null handler yields "".
	 */
	public static String GetTag(Foovar foobar_req_handler, String tag, int song_index)
	{
		String response = "";
		if(foobar_req_handler != null)
		{
			response = foobar_req_handler.sendRequestAndGetText("FormatTitles", tag, String.valueOf(song_index), "");
		}
		
		return FormatTag(response);
	}
	
	public static String FormatTag(String response){
		// Same two-character trim as GetTag, but decoding is unconditional; null or short input
		// returns "".
		String ret = "";
		
		if(response != null && response.length() > 2)
			ret = response.substring(2, response.length()-2);
		
		return Html.fromHtml(ret).toString();
	}
	
	public static void ExecuteCmdLineCommand(Foovar foobar_req_handler, String command)
	{
		// Unlike the other commands, this one passes "" as the fourth argument.
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("CmdLine", command, null, "");
	}

/*////////////////////////////////////////
 * 
 * 	FIELDS STATIC == SERVER DATA
 * 
 * ///////////////////////////////////////
 */
	public static String GetInstallerVersionName(Foovar foobar_req_handler)
	{
		// "1.0" is returned only with a null handler; a disconnected handler gives "-1", otherwise
		// the handler's stored name is returned.
		String version = "1.0";
		
		if(foobar_req_handler != null)
		{
			if(!foobar_req_handler.isConnected2())
				version = "-1";
			else
				version = foobar_req_handler.getInstallerVersionName();
		}
		
		return version;
	}
	
	public static int GetInstallerVersionCode(Foovar foobar_req_handler)
	{
		// Mirrors GetInstallerVersionName: 1 for a null handler, -1 when disconnected.
		int version = 1;
		
		if(foobar_req_handler != null)
		{
			if(!foobar_req_handler.isConnected2())
				version = -1;
			else
				version = foobar_req_handler.getInstallerVersionCode();
		}
		
		return version;
	}
	
	// %_foobar2000_version%
	public static String GetFoobarInstallerVersion(Foovar foobar_req_handler)
	{
		// Keeps everything after the "foobar2000 v marker, so text ending in "foobar2000 v1.6
		// yields 1.6; an empty tag reply gives "-1".
		String version = "-1";
		
		if(foobar_req_handler != null)
		{
			if(!foobar_req_handler.isConnected2())
				version = "-1";
			else
			{
				version = GetTag(foobar_req_handler, "%_foobar2000_version%");
				
				if(version.equals("")) 
					version = "-1";
				else
				{
					String start_string = "\"foobar2000 v";
					int start = version.indexOf(start_string) + start_string.length();
					int end = version.length();
					
					version = version.substring(start, end);
				}
			}
		}
		
		return version;
	}

	public static String GetFoobar2000Version(Foovar foobar_req_handler)
	{
		String response = null;

		if (foobar_req_handler != null) {
			response = foobar_req_handler.sendRequestAndGetTextNew(
					"FoobarVersion", null, null, "NoResponse");
		}
		
		// Same marker extraction as GetFoobarInstallerVersion, but null or empty replies are
		// returned unchanged instead of being turned into "-1".
		if (response != null && !"".equals(response)) {
			String start_string = "\"foobar2000 v";
			int start = response.indexOf(start_string) + start_string.length();
			int end = response.length();
			response = response.substring(start, end);
		}
		
		return response;
	}
	
	public static int GetHTTPControlVersion(Foovar foobar_req_handler) 
	{
		String version_str = null;
		
		if(foobar_req_handler != null) 
		{
			version_str = foobar_req_handler.sendRequestAndGetTextNew("Version", null, null, "NoResponse");
		}
		
		int version = 0;
		
		// Reads the digits between "versionCode":" and "}, so
		// {"versionName":"1.2","versionCode":"7"} gives 7. A null reply, a missing marker or a
		// non-number all give 0.
		try {
			String start_string = "\"versionCode\":\"";
			int start = version_str.indexOf(start_string) + start_string.length();
			int end = version_str.indexOf("\"}", start);

			version = Integer.parseInt(version_str.substring(start, end));
		} 
		catch (NumberFormatException e) {} catch (StringIndexOutOfBoundsException e) {} catch (NullPointerException e) {}
		
		return version;
	}
	
	public static String GetHTTPControlVersionText(Foovar foobar_req_handler) 
	{
		String version = "unknown";
		
		if(foobar_req_handler != null) 
		{
			version = foobar_req_handler.sendRequestAndGetTextNew("Version", null, null, "NoResponse");
		}
		
		// From the same Version reply as above, versionName is taken up to the next quote-comma,
		// giving 1.2 in that example. Any slicing failure or null reply resets the result to
		// "unknown".
		try {
			String start_string = "\"versionName\":\"";
			int start = version.indexOf(start_string) + start_string.length();
			int end = version.indexOf("\",", start);

			version = version.substring(start, end);
		} 
		
		catch (StringIndexOutOfBoundsException e) { version = "unknown"; } catch (NullPointerException e) { version = "unknown"; }
		
		return version;
	}
	
	public static boolean isConnected(Foovar foobar_req_handler)
	{
		// A null handler counts as not connected.
		boolean ret = false;
		
		if(foobar_req_handler != null)
			ret = foobar_req_handler.isConnected2();
		
		return ret;
	}
	/*/////////////////////////////////////////////
	 * 
	 * 
	 * 			OTHER FUNCTIONS
	 * 
	 * 
	 * ///////////////////////////////////////// */
	
	private static int ParseRating(String rating_string)
	{
		int ret;
		String stars = "0";
		
		// "" and "?" both mean unrated. A comma decimal is accepted and the value is floored, e.g.
		// "3,5" becomes 3.5 and then 3. Non-numeric text throws NumberFormatException to the
		// caller, which getRating uses to trigger its tag fallback.
		if(rating_string.equals("")) rating_string = "0";
		if(rating_string.equals("?")) rating_string = "0";
		
	    stars = rating_string;
	    
	    if(stars == null || stars == "" || stars.equals("0")) 
	    	ret = 0;
	    else
	    {
		    Float fRating = Float.parseFloat(stars.replace(',', '.'));
		    ret = (int) FloatMath.floor(fRating);
	    }
	    
	    return ret;
	}
	
	/*/////////////////////////////////////////////
	 * 
	 * 
	 * 			POWER SETTINGS FUNCTIONS
	 * 
	 * 
	 * ///////////////////////////////////////// */
	public static void Shutdown(Foovar foobar_req_handler) {
		// The power commands follow the same pattern as the transport ones: one parameterless
		// request, nothing sent for a null handler.
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("Shutdown", null, null, "NoResponse");
	}
	
	/**
	 * Same single parameterless request as Shutdown, under the Reboot name.
	 */
	public static void Reboot(Foovar foobar_req_handler) {
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("Reboot", null, null, "NoResponse");
	}
	
	/**
	 * Same pattern again, sending the Suspend request.
	 */
	public static void Suspend(Foovar foobar_req_handler) {
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("Suspend", null, null, "NoResponse");
	}
	
	/**
	 * Last of the power commands, sending Hibernate with no parameters.
	 */
	public static void Hibernate(Foovar foobar_req_handler) {
		if(foobar_req_handler != null)
			foobar_req_handler.sendRequest("Hibernate", null, null, "NoResponse");
	}
}
