/*
 * Models one track and its playback state (titles, timing, volume, rating, playlist and queue
 * position) as a Parcelable value object, and offers static parsers that turn rating and time text
 * into integers. Length and elapsed are held as whole seconds, which formatTime turns into mm:ss
 * or hh:mm:ss text. Equality goes by track identity (title, artist, album, length), while
 * equalsState and equalsVolume compare a single playback field, so a changed state of the same
 * track can be told apart from a new track.
 */
package com.jalrerix.foobar2000controller.common.holder;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.FloatMath;

public class Song implements Parcelable{
	/**
	 * A convenience enum of song attribute keys.
	 *
	 */
	public enum SongAttribute{
		ARTIST("artist"),
		ALBUM("album"),
		TITLE("title"),
		ALBUM_ART("album_art"),
		CODEC("codec"),
		VOLUME("volume"),
		PLAYBACK_ORDER("playback_order"),
		PLAYING_STATUS("playing_status"); 
		
		private String name;
		SongAttribute(String string) {
			name = string;
		}
		
		/**
		 * This overload takes a String and does not replace Enum.equals, so it is chosen only when
		 * the argument's static type is String; a null argument gives false instead of throwing.
		 */
		public boolean equals(String other) {
			if(other == null) {
				return false;
			}else {
				return name.equals(other);
			}
		}
		
		public String toString() {
			return this.name;
		}
}
	
	public String title;
	public String artist;
	public String album;
	public String album_art;
	public String path;
	public String codec;
	public String queue;
	
	public int length;
	public int elapsed;
	public int volume;
	public int playlist;
	public int position_in_playlist;
	public int rating;
	public int play_count;
	public int playing_status;
	public int playback_order;
	public int position_in_queue;
	
	/**
	 * Numeric codes 0 to 15, one per song field, kept separate from the SongAttribute key texts.
	 */
	public static final int TITLE = 0;
	public static final int ARTIST = 1;
	public static final int ALBUM = 2;
	public static final int ALBUM_ART = 3;
	public static final int PATH = 4;
	public static final int CODEC = 5;
	public static final int LENGTH = 6;
	public static final int ELAPSED = 7;
	public static final int VOLUME = 8;
	public static final int PLAYLIST = 9;
	public static final int POSITION_IN_PLAYLIST = 10;
	public static final int RATING = 11;
	public static final int PLAY_COUNT = 12;
	public static final int PLAYING_STATUS = 13;
	public static final int PLAYBACK_ORDER = 14;
	public static final int QUEUED = 15;
	
	public static final Parcelable.Creator<Song> CREATOR
    = new Parcelable.Creator<Song> () {
		@Override
		public Song createFromParcel(Parcel source) {
			return new Song(source);
		}
		@Override
		public Song[] newArray(int size) {
			return new Song[size];
		}

 	};

	public Song(String track, String artist, String album) {
		this.title = track;
		this.artist = artist;
		this.album = album;
	}

	public Song(String track, String artist, String album, String codec) {
		this.title = track;
		this.artist = artist;
		this.album = album;
		this.codec = codec;
	}

	/**
	 * Fills the track and playback fields, while album_art, path, queue, playlist, play_count and
	 * position_in_queue keep their defaults.
	 */
	public Song(String track, String artist, String album, String codec, int elapsed, int length, int volume, int playing_status, int rating, int playback_order) {
		this.title = track;
		this.artist = artist;
		this.album = album;
		this.codec = codec;
		this.elapsed = elapsed;
		this.length = length;
		this.volume = volume;
		this.playing_status = playing_status;
		this.rating = rating;
		this.playback_order = playback_order;
	}

	/**
	 * this constructor takes a parcel and recreates the song
	 * from the parcel
	 */
	public Song(Parcel in) {
		// Reads the seven strings and then the ten ints in the same order writeToParcel writes
		// them, so the two lists must change together.
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		album_art = in.readString();
		path = in.readString();
		codec = in.readString();
		queue = in.readString();
		
		length = in.readInt();
		elapsed = in.readInt();
		volume = in.readInt();
		playlist = in.readInt();
		position_in_playlist = in.readInt();
		rating = in.readInt();
		play_count = in.readInt();
		playing_status = in.readInt();
		playback_order = in.readInt();
		position_in_queue = in.readInt();
	}

	/**
	 * Empty constructor.
	 */
	public Song() {
	}

	/**
	 * Copies all seventeen fields, so the new song matches the original under equals, equalsState
	 * and equalsVolume.
	 */
	public Song(Song song) {
		title = song.title;
		artist = song.artist;
		album = song.album;
		album_art = song.album_art;
		path = song.path;
		codec = song.codec;
		length = song.length;
		elapsed = song.elapsed;
		volume = song.volume;
		playlist = song.playlist;
		position_in_playlist = song.position_in_playlist;
		rating = song.rating;
		play_count = song.play_count;
		playing_status = song.playing_status;
		playback_order = song.playback_order;
		queue = song.queue;
		position_in_queue = song.position_in_queue;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getTrack() {
		return title;
	}

	public String getCodec() {
		return codec;
	}

	public int getLength() {
		return length;
	}

	public String getFormattedLength() {
		return formatTime(length);
	}

	public int getElapsed() {
		return elapsed;
	}

	public String getFormattedElapsed() {
		return formatTime(elapsed);
	}

	public int getPlayingStatus() {
		return playing_status;
	}
	
	public int getVolumeLevel() {
		return volume;
	}
	
	public int getPlayBackOrder() {
		return playback_order;
	}
	
	public int getRating() {
		return rating;
	}
	public int getPositionInPlaylist() {
		return position_in_playlist;
	}

	/**
	 * two songs are equal if they have the same track, artist, album and length
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o != null){
			// Requires the exact Song class, so a subclass instance never equals a Song, and
			// TextUtils.equals treats two null strings as equal, so songs that both lack an album
			// still match.
			if (o.getClass() == Song.class){
				Song other_song = (Song) o;
				if (TextUtils.equals(other_song.album, this.album)
						&& TextUtils.equals(other_song.artist, this.artist)
						&& TextUtils.equals(other_song.title, this.title)
						&& other_song.length == this.length) {
					result = true;
				}
			}
		}

		return result;
	}
	
	/**
	 * Compares only playing_status, and other_song must not be null.
	 */
	public boolean equalsState(Song other_song) {
		if(other_song.playing_status == this.playing_status)
			return true;
		return false;
	}

	public boolean equalsVolume(Song other_song) {
		if(other_song.volume == this.volume)
			return true;
		return false;
	}

	/**
	 * Treats time as seconds: for 3725, min is 62 and hrs 1, then sec becomes 5 and min 2, giving
	 * 01:02:05; for 125, hrs is 0, so the hour part is dropped, giving 02:05.
	 */
	private String formatTime(int time){
		int sec, min, hrs;

		sec = time;

		min = sec/60;
		hrs = min/60;
		
		sec %= 60;
		min %= 60;

		String out;
		
		if(hrs >= 1) {
			out = String.format("%02d", hrs) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec);
		} else {
			out = String.format("%02d", min) + ":" + String.format("%02d", sec);
		}
		
		return out;
	}

	/**
	 * Empty text and ? mean unrated and give 0; otherwise a comma decimal separator is accepted
	 * and the value is floored, so 3,5 gives 3. A null argument becomes the text null, fails to
	 * parse, prints the stack trace and gives 0.
	 */
	public static int convertRatingToInt(String rating) {
		int iRating = 0;
		String stars = String.valueOf(rating);
		if(stars.equals(""))
			stars = "0";
		if(stars.equals("?"))
			stars = "0";
		
		if(stars != null && stars != "" && !stars.equals("0")) {
			Float fRating = 0F;
			try {
				fRating = Float.parseFloat(stars.replace(',', '.'));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			iRating = (int) FloatMath.floor(fRating);
		}
		return iRating;
	}

	/**
	 * Converts a time string (ss, mm:ss or hh:mm:ss) to seconds;
	 * returns 0 if it cannot be parsed.
	 */
	public static int convertTimeToInt(String time) throws NumberFormatException{
		int result = 0;
		// time must not be null, because split runs outside the try; for example 1:02:05 splits
		// into three parts, giving 1*3600 + 2*60 + 5 = 3725.
		String[] time_array = time.split(":");
		
		try{
			// The part count picks the format; four or more parts match no case, and a non-numeric
			// part throws before result is assigned, so both cases return 0.
			switch (time_array.length) {
			case 1: // format of ss
				result = Integer.parseInt(time_array[0]);
				break;
		
			case 2: // format of mm:ss
				result = Integer.parseInt(time_array[0]) * 60  // mm
						+ Integer.parseInt(time_array[1]); // ss
				break;
				
			case 3: // format of hh:mm:ss
				result = Integer.parseInt(time_array[0]) * 3600  // hh
						+ Integer.parseInt(time_array[1]) * 60  // mm
						+ Integer.parseInt(time_array[2]); // ss
			}			
		}catch (NumberFormatException e) {
		}

		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(album_art);
		dest.writeString(path);
		dest.writeString(codec);
		dest.writeString(queue);
		
		dest.writeInt(length);
		dest.writeInt(elapsed);
		dest.writeInt(volume);
		dest.writeInt(playlist);
		dest.writeInt(position_in_playlist);
		dest.writeInt(rating);
		dest.writeInt(play_count);
		dest.writeInt(playing_status);
		dest.writeInt(playback_order);
		dest.writeInt(position_in_queue);
	}

}
