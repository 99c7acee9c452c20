/*
 * Wraps one entry of a fixed table of foobar2000 command strings as a BaseCommand, so the command
 * text comes from the enum constant chosen. Each Foobar2000Commands constant carries its own
 * string and toString returns it, for example new FoobarCommand(NEXT_SONG).toString() is
 * "StartNext". Foobar2000Parameters is a second table of fixed strings, holding JSON file names
 * and "NoResponse".
 */
package com.jalrerix.foobar2000controller.common.comms.foobar2000;

import com.jalrerix.foobar2000controller.common.comms.BaseCommand;

public class FoobarCommand extends BaseCommand
{

	/**
	 * Constants map to their text through value(), not name(): VOLUME_DB.name() is "VOLUME_DB"
	 * while value() is "VolumeDB", and toString uses only the value string.
	 */
	public enum Foobar2000Commands
	{
		PLAY_PAUSE("PlayOrPause"), STOP("Stop"), START_SONG("Start"), PREVIOUS_SONG("StartPrevious"), NEXT_SONG("StartNext"), VOLUME(
				"Volume"), VOLUME_DELTA("VolumeDelta"), VOLUME_DB("VolumeDB"), VOLUME_DB_DELTA("VolumeDBDelta"), SEEK(
						"Seek"), SEEK_DELTA("SeekDelta"), PLAYBACK_ORDER("PlaybackOrder"), STOP_AFTER_CURRENT(
								"SAC"), NEXT_RANDOM_SONG("StartRandom"), SEARCH("Search"), LIBRARY_STEP_BACK(
										"QueryRetrace"), LIBRARY_STEP("QueryAdvance"), BROWSE("Browse"), ENQUEUE_DIR(
												"EnqueueDir"), ENQUEUE_DIR_SUBDIRS("EnqueueDirSubdirs"), MUTE(
														"VolumeMuteToggle"), PLAYLIST_SWITCH("SwitchPlaylist"), PLAYLIST_SWITCH_PAGE(
																"SwitchPlaylistPage"), PLAYLIST_CREATE("CreatePlaylist"), PLAYLIST_REMOVE(
																		"RemovePlaylist"), PLAYLIST_RENAME(
																				"RenamePlaylist"), PLAYLIST_SORT("Sort"), PLAYLIST_SORT_DESC(
																						"SortDescending"), PLAYLIST_EMPTY(
																								"EmptyPlaylist"), PLAYLIST_DEL_ELEMENT(
																										"Del"), PLAYLIST_UNDO(
																												"Undo"), PLAYLIST_MOVE(
																														"Move"), PLAYLIST_SET_SELECTION(
																																"SetSelection"), PLAYLIST_ITEMS_PER_PAGE(
																																		"PlaylistItemsPerPage"), PLAYLIST_SET_FOCUS(
																																				"SetFocus"), PLAYLIST_FOCUS_ON_PLAYING(
																																						"FocusOnPlaying"), PLAYLIST_PLAYING_COMMAND(
																																								"PlayingCommand"), PLAYLIST_SELECTION_COMMAND(
																																										"SelectionCommand"), QUEUE_ITEMS(
																																												"QueueItems"), QUEUE_ALBUM(
																																														"QueueAlbum"), QUEUE_RANDOM(
																																																"QueueRandomItems"), QUEUE_DEQUEUE_ITEMS(
																																																		"DequeueItems"), QUEUE_FLUSH(
																																																				"FlushQueue"), FORMAT_TITLES(
																																																						"FormatTitles"), CMD_LINE(
																																																								"CmdLine"), RATING(
																																																										"Playback Statistics/Rating/"), QUEUE_GET_QUEUE(
																																																												"GetQueue"), QUEUE_REMOVE_ITEMS(
																																																														"RemoveQueueItems"), HTTPCONTROL_VERSION(
																																																																"Version"), FOOBAR_VERSION(
																																																																		"FoobarVersion"), POWER_REBOOT(
																																																																				"Reboot"), POWER_SHUTDOWN(
																																																																						"Shutdown"), POWER_SUSPEND(
																																																																								"Suspend"), POWER_HIBERNATE(
																																																																										"Hibernate");

		/**
		 * Set once by the constructor, with no setter, so each constant's string is fixed.
		 */
		private String value;

		private Foobar2000Commands(final String string)
		{
			value = string;
		}

		public String value()
		{
			return value;
		}

		/**
		 * Overloads rather than overrides Object.equals, so it compares the command string, not
		 * the constant: NEXT_SONG.equals("StartNext") is true, equals("NEXT_SONG") is false, and
		 * null gives false instead of throwing.
		 */
		public boolean equals(final String other)
		{
			return other == null ? false : value.equals(other);
		}

	}

	/**
	 * Same pattern as Foobar2000Commands: each constant holds a fixed string read through value().
	 */
	public enum Foobar2000Parameters
	{
		INFO_FILE("info.json"),
		OLD_INFO_FILE("state.json"),
		PLAYLIST_FILE("playlist.json"),
		PLAYLISTS_FILE("playlists.json"),
		LIBRARY_FILE("library.json"),
		BROWSER_FILE("browser.json"),
		VERSION_FILE("version.json"),
		PLAYLIST_OPTIONS_FILE("playlist_options.json"),
		/**
		 * Its string matches the default of param3 in IBaseRequest.ServerRequest.
		 */
		NO_RESPONSE("NoResponse");

		private String value;

		private Foobar2000Parameters(final String string)
		{
			value = string;
		}

		public String value()
		{
			return value;
		}

		/**
		 * Same string comparison as Foobar2000Commands.equals; null yields false.
		 */
		public boolean equals(final String other)
		{
			return other == null ? false : value.equals(other);
		}

	}

	/**
	 * Public and mutable, so the command can be swapped after construction; toString reads it
	 * again on each call.
	 */
	public Foobar2000Commands mCommand;

	public FoobarCommand(final Foobar2000Commands command)
	{
		mCommand = command;
	}

	/**
	 * Returns null rather than throwing when no command is set.
	 */
	@Override
	public String toString()
	{
		return mCommand != null ? mCommand.value() : null;
	}

}
