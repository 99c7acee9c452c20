package com.jalrerix.foobar2000controller.common.http;

/**
 * Holder class for HTTP Response - text response and status.
 *
 */
public class HttpRequestResponse {
	/**
	 * HttpConnection.Request fills this holder. The text may be null, and the status is an HTTP
	 * code or -1 after an I/O error.
	 */
	private String mTextResponse;
	private int mStatusCode;

	/**
	* @return the mTextResponse
	*/
	public String getTextResponse() {
		return mTextResponse;
	}

	/**
	 * @param mTextResponse the mTextResponse to set
	 */
	public void setTextResponse(String mTextResponse) {
		this.mTextResponse = mTextResponse;
	}

	/**
	 * @return the mStatusCode
	 */
	public int getStatusCode() {
		return mStatusCode;
	}

	/**
	 * @param statusCode the mStatusCode to set
	 */
	public void setStatusCode(int statusCode) {
		this.mStatusCode = statusCode;
	}
}
