/*
 * A command holding a free-form string, returned as is by toString, unlike FoobarCommand's fixed
 * table.
 */
package com.jalrerix.foobar2000controller.common.comms.foobar2000;

import com.jalrerix.foobar2000controller.common.comms.BaseCommand;

public class FoobarStringCommand extends BaseCommand
{
	private String mCommand;

	public FoobarStringCommand(final String command)
	{
		mCommand = command;
	}

	@Override
	public String toString()
	{
		return mCommand;
	}

}
