package com.jalrerix.foobar2000controller.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalrerix.foobar2000controller.R;
import net.iharder.Base64;
import com.jalrerix.foobar2000controller.common.utils.PatchInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only some methods are synchronized; the sendRequest family, DownloadText and Cancel are not, so
 * cancelled, connected and responseObject can be touched by several threads at once.
 */
public class Foovar {
	/**
	 * Playback-state codes for callers; the state field below is filled with HTTP status codes or
	 * -1, not with these values.
	 */
	public static final int STOPED = 0;
	public static final int PAUSED = 1;
	public static final int PLAYING = 2;
	public static final int UNKNOWN = 3;
	public static final int DISCONNECTED = 4;
	/**
	 * Command names sent as the cmd query value. cmd is appended without URL encoding, so these
	 * must stay URL-safe as written.
	 */
	public static final String STOP = "Stop";
	public static final String PLAY_PAUSE = "PlayOrPause";
	public static final String NEXT_SONG = "StartNext";
	public static final String PREVIOUS_SONG = "StartPrevious";
	public static final String START_SONG = "Start";
	public static final String VOLUME = "Volume";
	public static final String VOLUME_DELTA = "VolumeDelta";
	public static final String VOLUME_DB = "VolumeDB";
	public static final String VOLUME_DB_DELTA = "VolumeDBDelta";
	public static final String SEEK = "Seek";
	public static final String SEEK_DELTA = "SeekDelta";
	public static final String PLAYBACK_ORDER = "PlaybackOrder";
	public static final String NEXT_RANDOM_SONG = "StartRandom";
	public static final String STOP_AFTER_CURRENT = "SAC";
	public static final String SEARCH = "Search";
	public static final String LIBRARY_STEP_BACK = "QueryRetrace";
	public static final String LIBRARY_STEP = "QueryAdvance";
	public static final String BROWSE = "Browse";
	public static final String MUTE = "VolumeMuteToggle";
	public static final String PLAYLIST_SWITCH = "SwitchPlaylist";
	public static final String SWITCH_PAGE = "SwitchPlaylistPage";
	/**
	 * Same text as SWITCH_PAGE, so either constant sends the same command.
	 */
	public static final String PLAYLIST_SWITCH_PAGE = "SwitchPlaylistPage";
	public static final String PLAYLIST_CREATE = "CreatePlaylist";
	public static final String PLAYLIST_REMOVE = "RemovePlaylist";
	public static final String PLAYLIST_RENAME = "RenamePlaylist";
	public static final String PLAYLIST_SORT = "Sort";
	public static final String PLAYLIST_SORT_DESC = "SortDescending";
	public static final String PLAYLIST_EMPTY = "EmptyPlaylist";
	public static final String PLAYLIST_DEL_ELEMENT = "Del";
	public static final String PLAYLIST_UNDO = "Undo";
	public static final String PLAYLIST_MOVE = "Move";
	public static final String PLAYLIST_ITEMS_PER_PAGE = "PlaylistItemsPerPage";
	public static final String PLAYLIST_SET_SELECTION = "SetSelection";
	public static final String PLAYLIST_FOCUS_ON_PLAYING = "FocusOnPlaying";
	public static final String PLAYLIST_SET_FOCUS = "SetFocus";
	public static final String PLAYLIST_PLAYING_COMMAND = "PlayingCommand";
	public static final String PLAYLIST_SELECTION_COMMAND = "SelectionCommand";
	public static final String QUEUE_ITEMS = "QueueItems";
	public static final String QUEUE_ALBUM = "QueueAlbum";
	public static final String QUEUE_RANDOM = "QueueRandomItems";
	public static final String QUEUE_DEQUEUE_ITEMS = "DequeueItems";
	public static final String QUEUE_FLUSH = "FlushQueue";
	public static final String FORMAT_TITLES = "FormatTitles";
	public static final String ENQUEUE_DIR = "EnqueueDir";
	public static final String ENQUEUE_DIR_SUBDIRS = "EnqueueDirSubdirs";
	public static final String CMD_LINE = "CmdLine";
	/**
	 * Contains slashes and a space and, when used as cmd, goes into the URL unencoded.
	 */
	public static final String RATING = "Playback Statistics/Rating/";
	public static final String QUEUE_REMOVE_ITEMS = "RemoveQueueItems";
	public static final String QUEUE_GET_QUEUE = "GetQueue";
	public static final String HTTPCONTROL_VERSION = "Version";
	public static final String POWER_REBOOT = "Reboot";
	public static final String POWER_SHUTDOWN = "Shutdown";
	public static final String POWER_SUSPEND = "Suspend";
	public static final String POWER_HIBERNATE = "Hibernate";
	/**
	 * Same text as PLAYLIST_MOVE.
	 */
	public static final String PLAYLIST_MOVE_COMMAND = "Move";

	/**
	 * Integer request codes. Only PLAY_PAUSE_CMD, STOP_CMD, NEXT_SONG_CMD and PREVIOUS_SONG_CMD
	 * are translated to a command name by sendRequest(int, ...); every other code sends an empty
	 * cmd.
	 */
	public final static int STOP_CMD = 1;
	public final static int PLAY_PAUSE_CMD = 0;
	public final static int START_SONG_CMD = 2;
	public final static int NEXT_SONG_CMD = 4;
	public final static int PREVIOUS_SONG_CMD = 3;
	public final static int VOLUME_CMD = 5;
	public final static int VOLUME_DELTA_CMD = 6;
	public final static int VOLUME_DB_CMD = 7;
	public final static int VOLUME_DB_DELTA_CMD = 8;
	public final static int SEEK_CMD = 9;
	public final static int PLAYBACK_ORDER_CMD = 12;
	public final static int SEEK_DELTA_CMD = 11;
	public final static int NEXT_RANDOM_SONG_CMD = 14;
	public final static int STOP_AFTER_CURRENT_CMD = 13;
	public final static int SEARCH_CMD = 15;
	public final static int BROWSE_CMD = 18;
	public final static int LIBRARY_STEP_CMD = 17;
	public final static int LIBRARY_STEP_BACK_CMD = 16;
	public final static int MUTE_CMD = 19;
	public final static int PLAYLIST_SWITCH_CMD = 20;
	public final static int PLAYLIST_SWITCH_PAGE_CMD = 21;
	public final static int PLAYLIST_CREATE_CMD = 22;
	public final static int PLAYLIST_REMOVE_CMD = 23;
	public final static int PLAYLIST_RENAME_CMD = 24;
	public final static int PLAYLIST_SORT_CMD = 25;
	/**
	 * Out of the otherwise sequential range, so it cannot collide with codes 0 to 53.
	 */
	public final static int PLAYLIST_SORT_DESC_CMD = 250;
	public final static int PLAYLIST_EMPTY_CMD = 26;
	public final static int PLAYLIST_DEL_ELEMENT_CMD = 27;
	public final static int PLAYLIST_UNDO_CMD = 28;
	public final static int PLAYLIST_MOVE_CMD = 29; // Same as Playlist move command
	public final static int PLAYLIST_SET_SELECTION_CMD = 30;
	public final static int PLAYLIST_ITEMS_PER_PAGE_CMD = 31;
	public final static int PLAYLIST_SET_FOCUS_CMD = 32;
	public final static int PLAYLIST_FOCUS_ON_PLAYING_CMD = 33;
	public final static int PLAYLIST_PLAYING_COMMAND_CMD = 34;
	public final static int PLAYLIST_SELECTION_COMMAND_CMD = 35;
	public final static int QUEUE_ITEMS_CMD = 36;
	public final static int QUEUE_ALBUM_CMD = 37;
	public final static int QUEUE_RANDOM_CMD = 38;
	public final static int QUEUE_DEQUEUE_ITEMS_CMD = 39;
	public final static int QUEUE_FLUSH_CMD = 40;
	public final static int FORMAT_TITLES_CMD = 41;
	public final static int CMD_LINE_CMD = 42;
	public final static int RATING_CMD = 43;
	public final static int ALBUM_ART = 44;
	public final static int QUEUE_GET_QUEUE_CMD = 45;
	public final static int QUEUE_REMOVE_ITEMS_CMD = 46;
	public final static int HTTPCONTROL_VERSION_CMD = 47;
	public final static int FOOBAR_VERSION_CMD = 48;
	public final static int POWER_REBOOT_CMD = 49;
	public final static int POWER_SHUTDOWN_CMD = 50;
	public final static int POWER_SUSPEND_CMD = 51;
	public final static int POWER_HIBERNATE_CMD = 52;
	public final static int PLAYLIST_MOVE_COMMAND_CMD = 53;

	public final static String FOOBAR_VERSION = "FoobarVersion";
	/**
	 * Values for the public SAC field; this class neither reads nor writes that field after
	 * initialising it.
	 */
	public final static int SAC_DISABLED = 0;
	public final static int SAC_ENABLED = 1;

	// The order is same as in Foobar : Default, Repeat (playlist), Repeat  (track), Random, Shuffle (tracks), Shuffle (albums), Shuffle (folders)

	public static final int ORDER_DEFAULT = 0;

	/**
	 * The ORDER_ values are indexes into the ORDER array loaded from resources, e.g.
	 * getOrder(ORDER_RANDOM) returns its fourth entry.
	 */
	public static final int ORDER_REPEAT_PLAYLIST = 1;

	public static final int ORDER_REPEAT_TRACK = 2;

	public static final int ORDER_RANDOM = 3;

	public static final int ORDER_SHUFFLE_TRACKS = 4;

	public static final int ORDER_SHUFFLE_ALBUMS = 5;

	public static final int ORDER_SHUFFLE_FOLDERS = 6;

	/**
	 * Chooses which status file isConnected probes: info.json when true, state.json when false.
	 * DetectLastInstallerVersion sets it.
	 */
	private boolean lastVersion = true;



	Context context;

	/**
	 * The last JSON reply parsed by the request methods, read by getField. It is replaced only
	 * after a successful parse, so a failed request leaves the previous reply in place.
	 */
	public JSONObject responseObject = null;
	public static final String FOOBAR2000_VERSION = "%_foobar2000_version%";


	/**
	 * Joined into every URL by getServerUrl; a null part appears as the text "null".
	 */
	String ip = null;
	String port = null;
	String folder = null;
	/**
	 * Unboxed by setConnectTimeout on every connection, so it must be non-null before any request
	 * is made.
	 */
	Integer timeout = null;
	/**
	 * Joined as "user:pass" for the Basic Authorization header. returnBitmapStream calls
	 * pass.toCharArray, so pass must be non-null there.
	 */
	String user = null;
	String pass = null;
	/**
	 * OpenHttpConnection sets this on every attempt (true only for HTTP 200), and the request
	 * methods also set it from their outcome.
	 */
	private boolean connected;
	/**
	 * The last HTTP response code from OpenHttpConnection, or -1 after an exception in a request.
	 */
	private int state;
	private boolean stopped;
	String errorMsg;



	/**
	 * Counts recursive re-entries after exceptions in the sendRequest family and is shared across
	 * calls. Local variables with the same name inside those methods shadow it and only count
	 * download attempts.
	 */
	Integer retries = Integer.valueOf(0);



	public int SAC = SAC_DISABLED;
	public static final String NO_RESPONSE = "NoResponse";
	public static final String OLD_INFO_FILE = "state.json";
	public static final String INFO_FILE = "info.json";
	public static final String PLAYLISTS_FILE = "playlists.json";
	public static final String PLAYLIST_FILE = "playlist.json";
	public static final String PLAYLIST = "playlist.json";
	public static final String LIBRARY_FILE = "library.json";
	public static final String BROWSER_FILE = "browser.json";
	public static final String VERSION_FILE = "version.json";

	/**
	 * volatile so that a Cancel call from another thread is seen by a running read loop.
	 */
	private volatile boolean cancelled = false;

	private String[] ORDER = null;

	/**
	 * Reads the playback-order names from resources right away, so context must be non-null here.
	 */
	public Foovar(String serverurl, String port, String folder, Integer timeout, String user, String pass, Context context) {
		this.context = context;
		this.ip = serverurl;
		this.port = port;
		this.folder = folder;
		this.user = user;
		this.pass = pass;
		this.timeout = timeout;
		this.ORDER = context.getResources().getStringArray(R.array.playbackOrders);
	}

	public String getServerUrl() {
		return "http://" + ip + ":" + port + "/" + folder + "/";
	}

	/**
	 * Numeric overloads turn their arguments into text with String.valueOf (e.g. 0.5f becomes
	 * "0.5") and pass them to the four-string version.
	 */
	public void sendRequest(String cmd, int value1, String value2, String value3) {
		sendRequest(cmd, String.valueOf(value1), value2, value3);
	}

	public void sendRequest(String cmd, int value1, int value2, String value3) {
		sendRequest(cmd, String.valueOf(value1), String.valueOf(value2), value3);
	}

	public void sendRequest(String cmd, String value1, int value2, String value3) {
		sendRequest(cmd, value1, String.valueOf(value2), value3);
	}

	public void sendRequest(String cmd, float value1, String value2, String value3) {
		sendRequest(cmd, String.valueOf(value1), value2, value3);
	}

	/**
	 * Sends a command, and for playlist.json or the info files stores the JSON reply in
	 * responseObject; for any other value3 the reply text is discarded and only connected reflects
	 * the outcome.
	 */
	public void sendRequest(String cmd, String value1, String value2, String value3) {

		// Shadows the retries field; it counts DownloadText attempts within this call only.
		int retries = 0;

		if (getServerUrl().startsWith("http://")) {
			try {
				String urlStr = getServerUrl();
				if ((cmd != null) && (cmd.length() > 0)) {
					// param1 and param2 are joined with '&', so they rely on cmd to open the query
					// with '?'. Example: cmd "Seek", value1 "30" gives "...?cmd=Seek&param1=30".
					urlStr += "?cmd=" + cmd;
				}
				if ((value1 != null) && (value1.length() > 0)) {
					urlStr += "&param1=" + URLEncoder.encode(value1, "UTF-8");
				}
				if ((value2 != null) && (value2.length() > 0)) {
					urlStr += "&param2=" + URLEncoder.encode(value2, "UTF-8");
				}
				if ((value3 != null) && (value3.length() > 0)) {
					// param3 is appended unencoded. Without cmd it opens the query itself, as in
					// "?param3=info.json".
					if (cmd != null) {
						urlStr += "&param3=" + value3;
					} else {
						urlStr += "?param3=" + value3;
					}
				}

				// Reference comparison, so only the constants themselves (or equal literals, which
				// are interned) select this branch. In this branch urlStr is not downloaded; the
				// loop only fetches the info file.
				if ((value3 == OLD_INFO_FILE) || (value3 == INFO_FILE)) {
					Thread.sleep(100L);
					boolean finished = false;
					// Stops when codec is non-empty and isPlaying is "1", when isPlaying is "0",
					// or when no reply arrives (then marks disconnected). A playing reply with an
					// empty codec is fetched again until cancelled. A missing key throws
					// JSONException into the catch below.
					while ((!finished) && (!cancelled)) {
						JSONObject response = sendRequest(value3);
						if (response != null) {
							String cdc = response.getString("codec");
							String isp = response.getString("isPlaying");
							if (!cdc.equals("") && isp.equals("1")) {
								responseObject = response;
								finished = true;
								this.retries = Integer.valueOf(0);
								this.connected = true;
							} else if (isp.equals("0")) {
								responseObject = response;
								finished = true;
								this.retries = Integer.valueOf(0);
								this.connected = true;
							}
						} else {
							finished = true;
							this.retries = Integer.valueOf(0);
							this.connected = false;
						}
					}
				} else {
					String text = null;
					// Each DownloadText call makes up to three connection attempts, so this loop
					// allows up to nine connection attempts in all.
					if (value3 == PLAYLIST) {
						while ((text == null) && (retries < 3)) {
							text = DownloadText(urlStr);
							retries++;
						}
						if (text == null) {
							this.connected = false;
						} else {
							// When cancelled, the reply is dropped and the flag is cleared so that
							// the next request is not affected.
							if (!cancelled) {
								responseObject = new JSONObject(text);
							} else {
								cancelled = false;
							}
						}
					} else {
						// The reply text is not kept; only a failed download changes state,
						// through connected.
						while ((text == null) && (retries < 3)) {
							text = DownloadText(urlStr);
							retries++;
						}
						if (text == null) {
							this.connected = false;
						}
						if (cancelled) {
							cancelled = false;
							return;
						}
					}
				}
			} catch (Exception e) {
				// After an exception the field counter rises and the request is re-entered with
				// only value3, so the original cmd is not resent. On the fourth failure in a row
				// the counter resets, the object is marked disconnected with state -1, and the
				// message is kept.
				this.retries = Integer.valueOf(this.retries.intValue() + 1);
				if (this.retries.intValue() <= 3) {
					sendRequest(null, null, null, value3);
				}
				else {
					this.retries = Integer.valueOf(0);
					this.connected = false;
					this.state = -1;
					this.errorMsg = e.getMessage();
				}
			}
		}

		// Clears a cancellation that no branch above consumed, so it cannot cancel the next
		// request.
		if (cancelled)
			cancelled = false;
	}

	/**
	 * Like sendRequest, but it returns the raw reply text (null if every attempt failed). Only
	 * state.json triggers polling here; info.json is handled by the parsing branch.
	 */
	public String sendRequestAndGetText(String cmd, String value1, String value2, String value3)
	{
		String ret = null;

		if (getServerUrl().startsWith("http://")) {
			try {
				int retries = 0;
				String urlStr = getServerUrl();
				if ((cmd != null) && (cmd.length() > 0)) {
					urlStr = urlStr + "?cmd=" + cmd;
				}
				if ((value1 != null) && (value1.length() > 0)) {
					urlStr = urlStr + "&param1=" + URLEncoder.encode(value1, "UTF-8");
				}
				if ((value2 != null) && (value2.length() > 0)) {
					urlStr = urlStr + "&param2=" + URLEncoder.encode(value2, "UTF-8");
				}
				if ((value3 != null) && (value3.length() > 0)) {
					if (cmd != null)
						urlStr = urlStr + "&param3=" + value3;
					else {
						urlStr = urlStr + "?param3=" + value3;
					}
				}

				if (value3 == OLD_INFO_FILE)
				{
					Thread.sleep(100L);
					boolean finished = false;
					while ((!finished) && (!cancelled)) {
						JSONObject response = sendRequest(value3);
						if (response != null) {
							String cdc = response.getString("codec");
							String isp = response.getString("isPlaying");
							if (!cdc.equals("") && isp.equals("1")) {
								responseObject = response;
								finished = true;
								this.retries = Integer.valueOf(0);
								this.connected = true;
							} else if (isp.equals("0")) {
								responseObject = response;
								finished = true;
								this.retries = Integer.valueOf(0);
								this.connected = true;
							}
						} else {
							finished = true;
							this.retries = Integer.valueOf(0);
							this.connected = false;
						}
					}
				}
				else if ((value3 == null) || (value3.equals(PLAYLISTS_FILE) || (value3.equals(INFO_FILE)))) {
					String text = null;
					while ((text == null) && (retries < 3)) {
						text = DownloadText(urlStr);
						retries++;
						// ret follows each attempt, so it ends as the first non-null text or null
						// after three failures.
						ret = text;
					}
					if (text == null) {
						this.connected = false;
					} else if ((cmd == null) || (!cancelled && !cmd.equals(FORMAT_TITLES))) {
						// Non-JSON text throws into the catch below, but ret already holds the
						// text and is still returned.
						responseObject = new JSONObject(text);
					} else {
						cancelled = false;
					}
				} else {
					String text = null;
					while ((text == null) && (retries < 3)) {
						text = DownloadText(urlStr);
						retries++;
						ret = text;
					}
					if (text == null) {
						this.connected = false;
					}
					if (cancelled)
						cancelled = false;
				}
			}
			catch (Exception e)
			{
				this.retries = Integer.valueOf(this.retries.intValue() + 1);
				if (this.retries.intValue() <= 3) {
					// The re-entry calls the void sendRequest, so its result does not replace ret.
					sendRequest(null, null, null, value3);
				}
				else {
					this.retries = Integer.valueOf(0);
					this.connected = false;
					this.state = -1;
					this.errorMsg = e.getMessage();
				}
			}
		}
		return ret;
	}

	/**
	 * Same flow as sendRequest, but it returns the raw text and never parses the playlist into
	 * responseObject; a playlist download that is not cancelled sets connected to true.
	 */
	public String sendRequestAndGetTextNew(String cmd, String value1, String value2, String value3)
	{
		int retries = 0;

		String ret = null;

		if (getServerUrl().startsWith("http://")) {
			try {
				String urlStr = getServerUrl();
				if ((cmd != null) && (cmd.length() > 0)) {
					urlStr += "?cmd=" + cmd;
				}
				if ((value1 != null) && (value1.length() > 0)) {
					urlStr += "&param1=" + URLEncoder.encode(value1, "UTF-8");
				}
				if ((value2 != null) && (value2.length() > 0)) {
					urlStr += "&param2=" + URLEncoder.encode(value2, "UTF-8");
				}
				if ((value3 != null) && (value3.length() > 0)) {
					if (cmd != null) {
						urlStr += "&param3=" + value3;
					} else {
						urlStr += "?param3=" + value3;
					}
				}

				if ((value3 == OLD_INFO_FILE) || (value3 == INFO_FILE)) {
					Thread.sleep(100L);
					boolean finished = false;
					while ((!finished) && (!cancelled)) {
						JSONObject response = sendRequest(value3);
						if (response != null) {
							String cdc = response.getString("codec");
							String isp = response.getString("isPlaying");
							if (!cdc.equals("") && isp.equals("1")) {
								responseObject = response;
								finished = true;
								this.retries = Integer.valueOf(0);
								this.connected = true;
							} else if (isp.equals("0")) {
								responseObject = response;
								finished = true;
								this.retries = Integer.valueOf(0);
								this.connected = true;
							}
						} else {
							finished = true;
							this.retries = Integer.valueOf(0);
							this.connected = false;
						}
					}
				} else {
					String text = null;
					if (value3 == PLAYLIST) {
						while ((text == null) && (retries < 3)) {
							text = DownloadText(urlStr);
							retries++;
							ret = text;
						}
						if (text == null) {
							this.connected = false;
						} else {
							if (!cancelled) {
								this.connected = true;
							} else {
								cancelled = false;
							}
						}
					} else {
						while ((text == null) && (retries < 3)) {
							text = DownloadText(urlStr);
							retries++;
							ret = text;
						}
						if (text == null) {
							this.connected = false;
						}
						if (cancelled)
							cancelled = false;
					}
				}

			} catch (Exception e) {
				this.retries = Integer.valueOf(this.retries.intValue() + 1);
				if (this.retries.intValue() <= 3) {
					sendRequest(null, null, null, value3);
				}
				else {
					this.retries = Integer.valueOf(0);
					this.connected = false;
					this.state = -1;
					this.errorMsg = e.getMessage();
				}
			}
		}
		return ret;
	}

	/**
	 * Fetches "?param3=value3" and parses it, with up to three DownloadText calls 200 ms apart. It
	 * returns null on failure or cancellation, and it marks disconnected when an exception occurs.
	 */
	private JSONObject sendRequest(String value3) {
		int retries = 0;

		JSONObject ret = null;
		boolean startsWith = getServerUrl().startsWith("http://");

		try {
			if (startsWith) {
				String urlStr = getServerUrl();
				urlStr += "?param3=" + value3;
				String text = null;
				while ((text == null) && (retries < 3)) {
					text = DownloadText(urlStr);
					retries++;
					if (text != null)
						continue;
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (text == null) {
					ret = null;
				}
				else if (!cancelled) {
					ret = returnJSONObject(text);
					// If parsing fails, it escapes the quotes inside the "search" value and tries
					// once more.
					if (ret == null) {
						// Escape unescaped quotes inside the search value and parse again
						String string_to_find = "\"search\":\"";
						int start = text.indexOf(string_to_find);
						if (start != -1) {
							start += string_to_find.length();
							String string_end = "\",\r\n\"sac";
							// The end of the value is found by a marker that includes CRLF. If
							// neither marker exists, end is -1, substring throws, and the outer
							// catch returns null.
							int end = text.indexOf(string_end);
							if (end == -1) {
								string_end = "\",\r\n\"nowPlayingRating";
								end = text.indexOf(string_end);
							}
							String substring = text.substring(start, end);
							String original_substring = substring;
							// In the regex replacement "\\\\\"" is the text \\" so each " becomes
							// \". Example: a "b" becomes a \"b\". text.replace then changes every
							// copy of the original substring in the reply.
							substring = substring.replaceAll("\"", "\\\\\"");
							text = text.replace(original_substring, substring);
						}
						ret = returnJSONObject(text);
					}
				}
				else {
					// Consumes the cancellation and leaves ret null.
					cancelled = false;
				}
			}
		} catch (Exception error) {
			connected = false;
			state = -1;
			errorMsg = error.getMessage();
			error.printStackTrace();
			return null;
		}
		return ret;
	}

	/**
	 * Returns null instead of throwing, so the caller can repair the text and try again.
	 */
	private JSONObject returnJSONObject(String text) {
		JSONObject ret = null;
		try {
			ret = new JSONObject(text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Falls back to "0" when nothing has been parsed yet, when the key is missing (the exception
	 * is swallowed) or when the value is "?". Example: {"volume":"?"} gives "0".
	 */
	public synchronized String getField(String field) {
		String result = "0";
		if (responseObject != null) {
			try {
				if (responseObject.getString(field).equals("?")) {
					result = "0";
				}
				else {
					result = responseObject.getString(field);
				}
			}
			catch (Exception e)
			{
			}
		}
		return String.valueOf(result);
	}

	/**
	 * Returns outWidth / 512 of a freshly created Options object; pis is not read, so its position
	 * is left unchanged.
	 */
	public synchronized int checkStream(PatchInputStream pis)
	{

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		int scale = opts.outWidth / 512;
		return scale;
	}

	/**
	 * Decodes the whole stream; scale is not passed to the decoder, so the bitmap is returned at
	 * its full size. decodeStream returns null for data it cannot decode.
	 */
	public synchronized Bitmap renderStream(PatchInputStream pis, int scale)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;

		Bitmap bmImg1 = BitmapFactory.decodeStream(pis, null, opts);

		return bmImg1;
	}

	/**
	 * Sets the process-wide default Authenticator, so later URL connections anywhere in the
	 * process may use these credentials. It works only while connected, and albumArtUrl is
	 * appended straight after the port, so it must begin with "/".
	 */
	public synchronized Bitmap returnBitmapStream(String albumArtUrl) {
		Bitmap bmImg = null;

		Authenticator.setDefault (new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user,pass.toCharArray());
			}
		});

		if (connected) {
			URL url = null;
			try {
				url = new URL("http://" + ip + ":" + port + albumArtUrl);
			} catch (MalformedURLException e1) {
			}
			try {
				InputStream is = url.openStream();
				PatchInputStream pis = new PatchInputStream(is);
				int scale = checkStream(pis);
				is = url.openStream();
				pis = new PatchInputStream(is);
				bmImg = renderStream(pis, scale);
				return bmImg;

			} catch (IOException e) {

			}
		}
		return bmImg;
	}

	/**
	 * Returns the open reply stream of a Browse request; the caller owns it and must close it.
	 * param1 and param2 are not encoded, and param3 is always appended, so a null value3 becomes
	 * "param3=null". It returns null after an error and records state -1.
	 */
	public synchronized InputStream Browser(String value1, String value2, String value3) {
		String urlStr = null;
		InputStream ret = null;

		if (getServerUrl().startsWith("http://")) {
			try {
				urlStr = getServerUrl();
				urlStr += "?cmd=Browse";
				if ((value1 != null) && (value1.length() > 0)) {
					urlStr += "&param1=" + value1;
				}
				if ((value2 != null) && (value2.length() > 0)) {
					urlStr += "&param2=" + value2;
				}
				urlStr += "&param3=" + value3;

				URL url = new URL(urlStr);
				URLConnection conn = url.openConnection();

				conn.setConnectTimeout(timeout);

				String userpass = user + ":" + pass;
				String basicAuth = "Basic " + new String(Base64.encodeBytes(userpass.getBytes()));
				conn.setRequestProperty ("Authorization", basicAuth);

				ret = conn.getInputStream();
			} catch (Exception e) {
				e.printStackTrace();
				this.connected = false;
				this.state = -1;
				this.errorMsg = e.getMessage();
			}
		}
		return ret;
	}

	/**
	 * Same URL as Browser, but it downloads the text. It returns null when all attempts fail or
	 * the request was cancelled, and it clears the flag in both cases.
	 */
	public synchronized String Browse(String value1, String value2, String value3) {
		String urlStr = null;

		if (getServerUrl().startsWith("http://")) {
			int retries = 0;
			try {
				urlStr = getServerUrl();
				urlStr += "?cmd=Browse";
				if ((value1 != null) && (value1.length() > 0)) {
					urlStr += "&param1=" + value1;
				}
				if ((value2 != null) && (value2.length() > 0)) {
					urlStr += "&param2=" + value2;
				}
				urlStr += "&param3=" + value3;

				String text = null;
				while ((text == null) && (retries < 3)) {
					text = DownloadText(urlStr);
					retries++;
				}
				if (cancelled || (text == null)) {
					cancelled = false;
					return null;
				}
				return text;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				this.connected = false;
				this.state = -1;
				this.errorMsg = e.getMessage();
			}
		}
		return null;
	}

	/**
	 * General request that returns the raw text. A NullPointerException is swallowed without
	 * changing the connection status, unlike other exceptions.
	 */
	public synchronized String AdvancedQuery(String cmd, String value1, String value2, String value3) {
		int retries = 0;

		if (getServerUrl().startsWith("http://")) {
			try {
				String urlStr = getServerUrl();
				if ((cmd != null) && (cmd.length() > 0)) {
					urlStr += "?cmd=" + cmd;
				}
				if ((value1 != null) && (value1.length() > 0)) {
					urlStr += "&param1=" + URLEncoder.encode(value1, "UTF-8");
				}
				if ((value2 != null) && (value2.length() > 0)) {
					urlStr += "&param2=" + URLEncoder.encode(value2, "UTF-8");
				}
				if ((value3 != null) && (value3.length() > 0)) {
					if (cmd != null) {
						urlStr += "&param3=" + value3;
					} else
						urlStr += "?param3=" + value3;
				}
				String text = null;
				while ((text == null) && (retries < 3)) {
					text = DownloadText(urlStr);
					retries++;
				}
				if (cancelled || (text == null)) {
					cancelled = false;
					return null;
				}
				return text;
			} catch (NullPointerException e) {

			}
			catch (Exception e) {
				e.printStackTrace();
				this.connected = false;
				this.state = -1;
				this.errorMsg = e.getMessage();
			}
		}
		return null;
	}

	/**
	 * Sends one request per entry, in list order, and waits for each before sending the next.
	 */
	public synchronized void addSongs(ArrayList<String> songs) {
		for (int index = 0; index < songs.size(); index++)
			addSong(songs.get(index));
	}

	/**
	 * Queues one browser entry with a Browse request whose reply text is discarded. song goes into
	 * the URL unencoded, so it must already be URL-safe.
	 */
	public synchronized void addSong(String song)
	{
		if (getServerUrl().startsWith("http://")) {
			int retries = 0;

			String urlStr = null;
			try {
				urlStr = getServerUrl();
				urlStr += "?cmd=Browse&param1=" + song + "&param3=" + "browser.json";

				URL url = new URL(urlStr);
				// openConnection by itself sends nothing; the request goes out through
				// DownloadText below.
				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(timeout);
				String text = null;
				while ((text == null) && (retries < 3)) {
					text = DownloadText(urlStr);
					retries++;
				}
				if (cancelled)
					cancelled = false;
			} catch (Exception e) {
				e.printStackTrace();
				this.connected = false;
				this.state = -1;
				this.errorMsg = e.getMessage();
			}
		}
	}

	/**
	 * Decodes album art in a single pass. A caller can pass options such as a sample size, and
	 * null means default decoding. An OutOfMemoryError during decoding is caught and gives null.
	 */
	public synchronized Bitmap downloadAlbumArt(String albumArtUrl, BitmapFactory.Options opts) {
		Bitmap bmImg = null;

		if (connected) {

			String URL = "http://" + ip + ":" + port + albumArtUrl;
			InputStream is = OpenHttpConnection(URL);
			PatchInputStream pis = new PatchInputStream(is);

			try {
				if(opts == null)
					opts = new BitmapFactory.Options();

				bmImg = BitmapFactory.decodeStream(pis, null, opts);
			} catch (OutOfMemoryError e) {

			}
		}
		return bmImg;

	}

	/**
	 * Reads the image through a buffer marked at 1024*1024 = 1,048,576 bytes: a bounds-only pass,
	 * then reset, then a full decode. If the first pass reads beyond the mark, reset throws, and
	 * the second decode goes on from the current position.
	 */
	public synchronized Bitmap downloadAlbumArtMOD(String albumArtUrl) {
		Bitmap bmImg = null;

		if (connected) {

			String URL = "http://" + ip + ":" + port + albumArtUrl;
			InputStream is = OpenHttpConnection(URL);
			PatchInputStream pis = new PatchInputStream(is);
			BufferedInputStream bis = new BufferedInputStream(pis);
			bis.mark(1024 * 1024);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(bis, null, opts);

			try {
				bis.reset();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			bmImg = BitmapFactory.decodeStream(bis);

		}
		return bmImg;

	}

	public synchronized boolean isConnected2() {
		InputStream in = null;
		boolean result = false;

		int retries = 0;

		// The condition retries <= 0 lets the loop run once; the result is true only if the
		// FORMAT_TITLES request returns HTTP 200.
		while ((retries <= 0) && (in == null)) {

			in = OpenHttpConnection(getServerUrl() + "?cmd=" + FORMAT_TITLES);

			retries++;
		}

		if (in != null)
			result = true;

		return result;
	}

	/**
	 * Probes the status file chosen by lastVersion with up to three attempts 200 ms apart, and
	 * stores the outcome in connected.
	 */
	public synchronized boolean isConnected() {

		if (getServerUrl().startsWith("http://")) {

			int retries = 0;
			String param3;
			if (lastVersion)
			{
				param3 = INFO_FILE;
			} else {
				param3 = OLD_INFO_FILE;
			}
			String urlStr = getServerUrl() + "?param3=" + param3;
			InputStream in = null;

			while ((in == null) && (retries < 3)) {

				in = OpenHttpConnection(urlStr);

				retries++;
				if (in == null)
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
			if (in == null) {
				this.connected = false;
			}
			else {
				this.connected = true;
			}
		}
		return this.connected;
	}

	/**
	 * Returns the cached flag without any network access; getIsConnected gives the same value.
	 */
	public boolean connected() {
		return connected;
	}

	/**
	 * Returns the reply body as text, "" for an empty body, or null when no connection opens after
	 * three attempts 200 ms apart, when an I/O error occurs, or when a cancellation arrives during
	 * reading. It does not clear cancelled; the callers do.
	 */
	private String DownloadText(String URL)
	{
		int retries = 0;

		int BUFFER_SIZE = 2000;
		InputStream in = null;
		while ((in == null) && (retries < 3)) {
			in = OpenHttpConnection(URL);
			retries++;
			if (in != null)
				continue;
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (in == null) {
			return null;
		}
		// No charset is given, so the platform default decodes the body. Reading stops when read
		// returns 0 or -1.
		InputStreamReader isr = new InputStreamReader(in);
		int charRead;
		String str = "";
		char[] inputBuffer = new char[BUFFER_SIZE];
		try
		{
			while (((charRead = isr.read(inputBuffer)) > 0) && (!cancelled)) {
				String readString = String.copyValueOf(inputBuffer, 0, charRead);
				str = str + readString;
				inputBuffer = new char[BUFFER_SIZE];
			}
			in.close();
			if (cancelled)
				str = null;
			return str;
		} catch (IOException e) {
			this.state = -1;
			this.errorMsg = e.getMessage();
			try {
				in.close();
			} catch (IOException e1) {
			}
		}
		return null;
	}

	/**
	 * Returns the reply stream only for HTTP 200. Every other status sets connected to false, and
	 * an I/O error sets state to -1. A malformed URL gives null and leaves state unchanged.
	 */
	private InputStream OpenHttpConnection(String urlString) {
		InputStream in = null;

		try {
			URL url = new URL(urlString);
			try {
				URLConnection conn = url.openConnection();

				conn.setConnectTimeout(timeout);

				if (!(conn instanceof HttpURLConnection))
					try {
						throw new IOException("Not an HTTP connection");
					}
				catch (IOException e)
				{
				}
				HttpURLConnection httpConn = (HttpURLConnection)conn;
				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestMethod("GET");
				httpConn.setConnectTimeout(timeout);

				// Example: user "u", pass "p" gives "u:p", which becomes the header "Basic dTpw".
				String userpass = user + ":" + pass;
				String basicAuth = "Basic " + new String(Base64.encodeBytes(userpass.getBytes()));
				conn.setRequestProperty ("Authorization", basicAuth);

				httpConn.connect();
				// getResponseCode sends the request and waits for the status line, so state always
				// holds the code of the latest attempt.
				this.state = httpConn.getResponseCode();

				switch (this.state) {
				case HttpURLConnection.HTTP_OK:
					in = httpConn.getInputStream();
					connected = true;
					break;
				case HttpURLConnection.HTTP_NOT_FOUND:
					connected = false;
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					connected = false;
					break;
				default:
					connected = false;
				}

			}
			catch (IOException e)
			{
				this.state = -1;
				this.errorMsg = e.getMessage();
			}
		}
		catch (MalformedURLException e)
		{
		}
		return in;
	}

	/**
	 * Sends the command once and returns whether any text came back. For state.json it then polls
	 * with getInfo until the reply shows playing with a codec, shows not playing, fails to arrive,
	 * or lacks a key.
	 */
	public synchronized boolean doRequest(String cmd, String value1, String value2, String value3) {
		if (getServerUrl().startsWith("http://")) {
			String urlStr = getServerUrl();
			if ((cmd != null) && (cmd.length() > 0)) {
				urlStr += "?cmd=" + cmd;
			}
			if ((value1 != null) && (value1.length() > 0)) {
				try {
					urlStr += "&param1=" + URLEncoder.encode(value1, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if ((value2 != null) && (value2.length() > 0)) {
				try {
					urlStr += "&param2=" + URLEncoder.encode(value2, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if ((value3 != null) && (value3.length() > 0)) {
				if (cmd != null) {
					urlStr += "&param3=" + value3;
				} else {
					urlStr += "?param3=" + value3;
				}
			}
			this.connected = (DownloadText(urlStr) != null);

			if (value3 == OLD_INFO_FILE) {
				boolean finished = false;
				while ((!finished) && (!cancelled)) {
					JSONObject response = getInfo(value3);
					if (response != null) {
						try {
							String cdc = response.getString("codec");
							String isp = response.getString("isPlaying");
							if (!cdc.equals("") && isp.equals("1")) {
								responseObject = response;
								finished = true;
								// No local variable shadows the field here, so this resets the
								// shared retry counter.
								retries = 0;
							} else if (isp.equals("0")) {
								responseObject = response;
								finished = true;
								retries = 0;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							finished = true;
						}
					} else {
						finished = true;
					}
				}
			}
		}
		return this.connected;
	}

	/**
	 * Makes a single download and parse with no retry loop of its own beyond DownloadText; it
	 * gives null on failure.
	 */
	private JSONObject getInfo(String value3) {
		if (getServerUrl().startsWith("http://")) {
			String urlStr = getServerUrl();
			urlStr += "?param3=" + value3;
			try {
				String text = DownloadText(urlStr);
				if (text != null)
					return new JSONObject(text);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns the last HTTP status, -1 after an error, or 0 before any request.
	 */
	public synchronized int getState()
	{
		return this.state;
	}

	/**
	 * Sends a command without reading the reply body and without updating connected or state.
	 * Reading the response code makes the call return only after the server has answered.
	 */
	public synchronized void sendRequest2(String cmd, String value1, String value2, String value3) {
		if (getServerUrl().startsWith("http://")) {
			String urlStr = getServerUrl();
			if ((cmd != null) && (cmd.length() > 0)) {
				urlStr += "?cmd=" + cmd;
			}
			if ((value1 != null) && (value1.length() > 0)) {
				try {
					urlStr += "&param1=" + URLEncoder.encode(value1, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if ((value2 != null) && (value2.length() > 0)) {
				try {
					urlStr += "&param2=" + URLEncoder.encode(value2, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if ((value3 != null) && (value3.length() > 0)) {
				if (cmd != null) {
					urlStr += "&param3=" + value3;
				} else {
					urlStr += "?param3=" + value3;
				}
			}

			URL url;
			try {
				url = new URL(urlStr);
				try {
					URLConnection conn = url.openConnection();

					conn.setConnectTimeout(timeout);

					if (!(conn instanceof HttpURLConnection))
						try {
							throw new IOException("Not an HTTP connection");
						}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					HttpURLConnection httpConn = (HttpURLConnection)conn;
					httpConn.setAllowUserInteraction(false);
					httpConn.setInstanceFollowRedirects(true);
					httpConn.setRequestMethod("GET");
					conn.setRequestProperty("Authorization", "Basic " + new String(Base64.encodeBytes((user + ":" + pass).getBytes())));

					httpConn.connect();
					httpConn.getResponseCode();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (MalformedURLException e2) {
			}
		}
	}

	/**
	 * Runs FORMAT_TITLES with value1 as the encoded param1 and turns the reply array into one
	 * line. Example: ["Artist","Title"] gives "Artist | Title", after which entities are decoded.
	 * It returns "" when the connection or the encoding fails.
	 */
	public synchronized String getTag(String value1) {
		String text = "";
		if (getServerUrl().startsWith("http://")) {
			try {
				InputStream in = null;

				String urlStr = getServerUrl();
				String cmd = FORMAT_TITLES;
				String value2 = null;
				String value3 = null;
				if ((cmd != null) && (cmd.length() > 0)) {
					urlStr += "?cmd=" + cmd;
				}
				if ((value1 != null) && (value1.length() > 0)) {
					urlStr += "&param1=" + URLEncoder.encode(value1, "UTF-8");
				}
				if ((value2 != null) && (value2.length() > 0)) {
					urlStr += "&param2=" + URLEncoder.encode(value2, "UTF-8");
				}
				if ((value3 != null) && (value3.length() > 0)) {
					if (cmd != null) {
						urlStr += "&param3=" + value3;
					} else {
						urlStr += "?param3=" + value3;
					}
				}

				int BUFFER_SIZE = 2000;
				try {
					URL url = new URL(urlStr);
					try {
						URLConnection conn = url.openConnection();

						conn.setConnectTimeout(timeout);

						if (!(conn instanceof HttpURLConnection))
							try {
								throw new IOException("Not an HTTP connection");
							}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						HttpURLConnection httpConn = (HttpURLConnection)conn;
						httpConn.setAllowUserInteraction(false);
						httpConn.setInstanceFollowRedirects(true);
						httpConn.setRequestMethod("GET");
						httpConn.setConnectTimeout(timeout);

						String userpass = user + ":" + pass;
						String basicAuth = "Basic " + new String(Base64.encodeBytes(userpass.getBytes()));
						conn.setRequestProperty ("Authorization", basicAuth);

						httpConn.connect();
						int response = httpConn.getResponseCode();
						if (response == HttpURLConnection.HTTP_OK) {
							in = httpConn.getInputStream();
						}
					}
					catch (IOException e)
					{
					}
				}
				catch (MalformedURLException e)
				{
				}
				if (in == null)
					return text;

				InputStreamReader isr = new InputStreamReader(in);
				int charRead;
				text = "";
				char[] inputBuffer = new char[BUFFER_SIZE];
				try
				{
					// A cancellation stops the read early but is not cleared here.
					while (((charRead = isr.read(inputBuffer)) > 0) && (!cancelled)) {
						String readString = String.copyValueOf(inputBuffer, 0, charRead);
						text = text + readString;
						inputBuffer = new char[BUFFER_SIZE];
					}
					in.close();
				} catch (IOException e) {
				}
				text = text.replace("[\"", "");
				text = text.replace("\"]", "");
				text = text.replace("\",\"", " | ");
				text = removeXMLentities(text);
			} catch (UnsupportedEncodingException e1) {
			}
		}
		return text;
	}

	/**
	 * Fetches info.json directly: a reply that starts with "<html>" sets lastVersion to false, and
	 * any other reply sets it to true. A non-200 status leaves the stream null, the reader then
	 * throws a NullPointerException, and the method returns false without changing lastVersion.
	 */
	public boolean DetectLastInstallerVersion()
	{
		if (getServerUrl().startsWith("http://")) {

			String param3 = INFO_FILE;
			String urlStr = getServerUrl() + "?param3=" + param3;

			try
			{
				String text;
				int response;
				int charRead;
				int BUFFER_SIZE = 2000;
				InputStream in = null;
				try {
					URL url = new URL(urlStr);
					URLConnection conn = url.openConnection();

					conn.setConnectTimeout(timeout);

					if (!(conn instanceof HttpURLConnection))
						try {
							throw new IOException("Not an HTTP connection");
						}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					HttpURLConnection httpConn = (HttpURLConnection)conn;
					httpConn.setAllowUserInteraction(false);
					httpConn.setInstanceFollowRedirects(true);
					httpConn.setRequestMethod("GET");
					httpConn.setConnectTimeout(timeout);

					String userpass = user + ":" + pass;
					String basicAuth = "Basic " + new String(Base64.encodeBytes(userpass.getBytes()));
					conn.setRequestProperty ("Authorization", basicAuth);

					httpConn.connect();
					response = httpConn.getResponseCode();
					if (response == HttpURLConnection.HTTP_OK) {
						in = httpConn.getInputStream();
					}
					InputStreamReader isr = new InputStreamReader(in);
					text = "";
					char[] inputBuffer = new char[BUFFER_SIZE];

					while (((charRead = isr.read(inputBuffer)) > 0) && (!cancelled)) {
						String readString = String.copyValueOf(inputBuffer, 0, charRead);
						text = text + readString;
						inputBuffer = new char[BUFFER_SIZE];
					}
					in.close();

					if (text.startsWith("<html>"))
					{
						lastVersion = false;
						return false;
					} else {
						lastVersion = true;
						return true;
					}
				} catch (MalformedURLException e) {

				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (NullPointerException e)
			{
			}
		}
		return false;
	}

	/**
	 * Only sets the flag: a running read loop stops at its next chunk, and the request method that
	 * sees the flag clears it.
	 */
	public void Cancel()
	{
		cancelled = true;
	}

	public boolean getIsConnected()
	{
		return this.connected;
	}

	public void setIsConnected(boolean connected)
	{
		this.connected = connected;
	}

	/**
	 * &amp; is replaced last so that a double-escaped entity decodes only once. Example:
	 * "&amp;lt;" becomes "&lt;", not "<".
	 */
	public static String removeXMLentities(String in)
	{
		in = in.replace("&#39;", "'");
		in = in.replace("&#92;", "\\");
		in = in.replace("&quot;", "\"");
		in = in.replace("&gt;", ">");
		in = in.replace("&lt;", "<");
		in = in.replace("&amp;", "&");
		return in;
	}

	public void setOrder() {
	}

	/**
	 * The order must be between 0 and ORDER.length - 1, or the array access throws.
	 */
	public String getOrder(int order) {
		return ORDER[order];
	}


	/**
	 * Codes without a mapping leave cmd as "", which the URL builder skips, so only the parameter
	 * values are sent.
	 */
	public void sendRequest(int request, String value1, String value2,
			String value3) {
		String cmd = "";
		switch (request)
		{
		case PLAY_PAUSE_CMD :
			cmd = PLAY_PAUSE;
			break;
		case STOP_CMD:
			cmd = STOP;
			break;
		case NEXT_SONG_CMD:
			cmd = NEXT_SONG;
			break;
		case PREVIOUS_SONG_CMD:
			cmd = PREVIOUS_SONG;
			break;
		case START_SONG_CMD:
			break;
		case VOLUME_CMD:
			break;
		case VOLUME_DELTA_CMD:
			break;
		case VOLUME_DB_CMD:
			break;
		case VOLUME_DB_DELTA_CMD:
			break;
		case SEEK_CMD:
			break;
		case SEARCH_CMD:
			break;
		case BROWSE_CMD:
			break;
		case MUTE_CMD:
			break;
		case PLAYLIST_SWITCH_CMD:
			break;
		case PLAYLIST_SWITCH_PAGE_CMD:
			break;
		default:
			break;
		}
		sendRequest(cmd, value1, value2, value3);
	}

	/**
	 * Reads version.json through sendRequestAndGetText, where that file takes the branch that does
	 * no JSON parsing, and cuts out the versionName text. Example:
	 * {"versionName":"2.1","versionCode":"21"} gives "2.1". It falls back to "1.0" when the
	 * download is null or the substring bounds are invalid.
	 */
	public String getInstallerVersionName() {
		String version = sendRequestAndGetText(null, null, null, VERSION_FILE);
		try {
			String start_string = "\"versionName\":\"";
			int start = version.indexOf(start_string);
			start += start_string.length();
			int end = version.indexOf("\",", start);
			version = version.substring(start, end);
		} catch (StringIndexOutOfBoundsException | NullPointerException e) {
			version = "1.0";
		}
		return version;
	}

	/**
	 * Parses the digits between "versionCode":" and the closing "}. The same example gives 21, and
	 * any download, bounds or number failure keeps the default of 1.
	 */
	public int getInstallerVersionCode() {
		String version_str = sendRequestAndGetText(null, null, null, VERSION_FILE);
		int version = 1;
		try {
			String start_string = "\"versionCode\":\"";
			int start = version_str.indexOf(start_string);
			start += start_string.length();
			int end = version_str.indexOf("\"}", start);
			version = Integer.parseInt(version_str.substring(start, end));
		} catch (NumberFormatException | StringIndexOutOfBoundsException | NullPointerException e) {

		}
		return version;
	}

	/**
	 * getServerUrl reads ip on every call, so all later requests go to the new host.
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

}
