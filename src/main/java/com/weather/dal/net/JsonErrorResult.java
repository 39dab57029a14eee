/*
 * Numeric type and text of a server error body, read through GsonWrapper.deserialize.
 */
package com.weather.dal.net;

@SuppressWarnings("unused")
public class JsonErrorResult
{
	private String text;
	private int type;

	private JsonErrorResult()
	{
		super();
	}

	public String getText()
	{
		return text;
	}

	public int getType()
	{
		return type;
	}

}
