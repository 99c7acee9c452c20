/*
 * Foobar2000 reply type; each constructor passes straight to BaseResponse, adding no fields or
 * behavior.
 */
package com.jalrerix.foobar2000controller.common.comms.foobar2000;

import com.jalrerix.foobar2000controller.common.comms.BaseResponse;
import com.jalrerix.foobar2000controller.common.comms.IBaseResponse;
import com.jalrerix.foobar2000controller.common.http.HttpRequestResponse;

public class FoobarResponse extends BaseResponse implements IBaseResponse
{

	// CONSTRUCTORS
	public FoobarResponse()
	{
	}

	public FoobarResponse(final String text_response, final int status_code)
	{
		super(text_response, status_code);
	}

	public FoobarResponse(final HttpRequestResponse response)
	{
		super(response);
	}

}
