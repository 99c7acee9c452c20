/*
 * Checked exception with a fixed message for song info that cannot be read from a string.
 */
package com.jalrerix.foobar2000controller.common.comms.exceptions;

public class PlayingInfoNotProperlyFormatted extends Exception
{

	private static final long serialVersionUID = 6504351024340319249L;

	public PlayingInfoNotProperlyFormatted()
	{
		super("Cannot retrieve the song info with the string provided");
	}

}
