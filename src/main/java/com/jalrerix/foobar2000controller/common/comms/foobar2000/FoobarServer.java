/*
 * Sends requests to one foobar2000 server whose settings are loaded by id through DataHelper while
 * the object is built. Request opens a new HttpConnection from those settings on every call, turns
 * a status of -1 or 0 into ServerNotConnectedException, and otherwise wraps the reply in a
 * FoobarResponse.
 */
package com.jalrerix.foobar2000controller.common.comms.foobar2000;

import android.content.Context;

import com.jalrerix.foobar2000controller.common.DataHelper;
import com.jalrerix.foobar2000controller.common.comms.BaseServer;
import com.jalrerix.foobar2000controller.common.comms.IBaseRequest;
import com.jalrerix.foobar2000controller.common.comms.IBaseResponse;
import com.jalrerix.foobar2000controller.common.comms.exceptions.ServerNotConnectedException;
import com.jalrerix.foobar2000controller.common.http.HttpConnection;
import com.jalrerix.foobar2000controller.common.http.HttpRequestResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class FoobarServer extends BaseServer
{

	private int id;
	private String ip;
	private String port;
	private String folder;
	private String timeout;
	private String user;
	private String pass;

	public FoobarServer(final int server_id, final Context context)
	{
		super(server_id, context);
		id = server_id;

		DataHelper dh = new DataHelper(context);
		HashMap<String, String> data = dh.getServerById(id);
		// The helper is closed right after the single lookup; the fields below are read from the
		// returned map.
		dh.close();

		ip = data.get("ip");
		port = data.get("port");
		folder = data.get("folder");
		// name and MAC go to the inherited BaseServer fields; the other values go to this class's
		// private fields of the same names, which hide the public ones and are what Request reads.
		name = data.get("name");
		timeout = data.get("timeout");
		user = data.get("user");
		pass = data.get("pass");
		MAC = data.get("MAC");
	}

	@Override
	public FoobarResponse Request(final IBaseRequest req) throws ServerNotConnectedException
	{
		HttpConnection conn = new HttpConnection(ip, port, folder, user, pass, timeout);
		FoobarResponse response = null;

		try
		{
			final HttpRequestResponse http_response = conn.Request(req);
			if (http_response.getStatusCode() == -1 || http_response.getStatusCode() == 0)
				throw new ServerNotConnectedException();
			response = new FoobarResponse(http_response);
		}
		catch (final UnsupportedEncodingException e)
		{
			// On an encoding error the stack trace is printed and null is returned.
			e.printStackTrace();
		}
		return response;
	}

}
