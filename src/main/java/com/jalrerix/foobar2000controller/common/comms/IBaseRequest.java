/*
 * Contract for a request: one command plus a string-keyed map of parameters.
 */
package com.jalrerix.foobar2000controller.common.comms;

import java.util.Map;

public interface IBaseRequest
{
	class ServerRequest
	{
		String command;
		Object param1;
		Object param2;
		Object param3 = "NoResponse";

		@Override
		public String toString()
		{
			// Joins the parts with no separators and writes null as "null": command "Volume",
			// param1 50, param2 null gives "Volume50nullNoResponse".
			return new StringBuilder(String.valueOf(command)).append(param1).append(param2).append(param3).toString();
		}
	}

	void setParameter(String key, Object object);

	void setParameters(Map<String, Object> parameters);

	Object getParameter(String paramString);

	Map<String, Object> getParameters();

	void setCommand(BaseCommand command);

	BaseCommand getCommand();

	@Override
	String toString();
}
