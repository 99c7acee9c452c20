/*
 * Shared base for a server: public connection settings and flags that callers read and write
 * directly, plus the abstract Request that subclasses implement.
 */
package com.jalrerix.foobar2000controller.common.comms;

import android.content.Context;

import com.jalrerix.foobar2000controller.common.comms.exceptions.ServerNotConnectedException;

abstract public class BaseServer implements IBaseServer
{

	public int id;
	public String ip;
	public int port;
	public String folder;
	public String name;
	public int timeout;
	public String user;
	public String pass;
	public String MAC;

	public int connection_status;
	public boolean authentication = false;
	public boolean connectable = false;

	abstract public IBaseResponse Request(IBaseRequest req) throws ServerNotConnectedException;

	/**
	 * Only the id is stored here; the context is not used by this constructor.
	 */
	public BaseServer(final int server_id, final Context context)
	{
		id = server_id;
	}

}
