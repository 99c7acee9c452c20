/*
 * A request built from a BaseCommand and a string-keyed parameter map; toString gives the
 * command's text.
 */
package com.jalrerix.foobar2000controller.common.comms.foobar2000;

import com.jalrerix.foobar2000controller.common.comms.BaseCommand;
import com.jalrerix.foobar2000controller.common.comms.IBaseRequest;

import java.util.HashMap;
import java.util.Map;

public class FoobarRequest implements IBaseRequest
{
	/**
	 * Key names callers can use for the parameter map.
	 */
	public static final String PARAM1 = "param1";
	public static final String PARAM2 = "param2";
	public static final String PARAM3 = "param3";

	private BaseCommand mCommand;
	/**
	 * Starts empty so setParameter works without setParameters being called first.
	 */
	private Map<String, Object> mParameters = new HashMap<String, Object>();

	public FoobarRequest()
	{
	}

	@Override
	public String toString()
	{
		// Requires setCommand first; with no command this throws NullPointerException.
		return mCommand.toString();
	}

	@Override
	public void setParameter(final String key, final Object value)
	{
		mParameters.put(key, value);
	}

	@Override
	public void setParameters(final Map<String, Object> parameters)
	{
		// Keeps the caller's map itself, so later setParameter calls also change that map.
		mParameters = parameters;
	}

	@Override
	public Object getParameter(final String key)
	{
		return mParameters.get(key);
	}

	@Override
	public Map<String, Object> getParameters()
	{
		return mParameters;
	}

	@Override
	public void setCommand(final BaseCommand command)
	{
		mCommand = command;
	}

	@Override
	public BaseCommand getCommand()
	{
		return mCommand;
	}

}
