/*
 * Checked exception with a fixed message; FoobarServer throws it when the reply status is -1 or 0.
 */
package com.jalrerix.foobar2000controller.common.comms.exceptions;

public class ServerNotConnectedException extends Exception
{
	private static final long serialVersionUID = 7785223289739926135L;

	public ServerNotConnectedException()
	{
		super("Cannot connect to server.");
	}
}
