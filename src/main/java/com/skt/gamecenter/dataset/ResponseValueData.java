/*
 * Reads named values out of one parsed answer's DataSet, keeping that map itself rather than a
 * copy; a name the answer lacks comes back null.
 */
package com.skt.gamecenter.dataset;

public class ResponseValueData
{
	DataSet dataSet;

	public ResponseValueData(DataSet dataSet)
	{
		this.dataSet = dataSet;
	}

	public String getResCode()
	{
		return getResponseValue("resCode");
	}

	public String getResMsg()
	{
		return getResponseValue("resMsg");
	}

	public String getResponseValue(String name)
	{
		return dataSet.get(name);
	}
}
