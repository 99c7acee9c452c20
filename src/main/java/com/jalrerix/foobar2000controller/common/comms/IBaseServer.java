/*
 * Single server operation: send a request and get a response, or fail with
 * ServerNotConnectedException.
 */
package com.jalrerix.foobar2000controller.common.comms;

import com.jalrerix.foobar2000controller.common.comms.exceptions.ServerNotConnectedException;

public interface IBaseServer
{
	IBaseResponse Request(IBaseRequest req) throws ServerNotConnectedException;
}
