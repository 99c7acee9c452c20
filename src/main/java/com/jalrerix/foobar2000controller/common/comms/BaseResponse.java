/*
 * Holds a server reply as its body text and status code, set either directly, through the setters
 * or by copying both from an HttpRequestResponse; subclasses add no state of their own.
 */
package com.jalrerix.foobar2000controller.common.comms;

import com.jalrerix.foobar2000controller.common.http.HttpRequestResponse;

abstract public class BaseResponse implements IBaseResponse
{

	// PROPERTIES
	protected String mTextResponse;
	protected int mStatusCode;

	// CONSTRUCTORS
	public BaseResponse()
	{

	}

	public BaseResponse(final String text_response, final int status_code)
	{
		mTextResponse = text_response;
		mStatusCode = status_code;
	}

	public BaseResponse(final HttpRequestResponse http_response)
	{
		// Copies both values once; a null http_response throws NullPointerException before any
		// field is set.
		this(http_response.getTextResponse(), http_response.getStatusCode());
	}

	// METHODS
	public String getTextResponse()
	{
		return mTextResponse;
	}

	public void setTextResponse(final String mTextResponse)
	{
		this.mTextResponse = mTextResponse;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	public void setStatusCode(final int mStatusCode)
	{
		this.mStatusCode = mStatusCode;
	}

}
