/*
 * Holds the server address, which the tests and the example game overwrite before any request, and
 * two HTTP timeouts fixed at ten seconds.
 */
package com.skt.gamecenter;

public class ConfigData
{
	// the library's server; a game points it elsewhere before its first request
	public static String serverUrl = "http://localhost:8080/";

	// milliseconds
	public static int getHttpConnectionTimeout()
	{
		return 10000;
	}

	// milliseconds
	public static int getHttpReadTimeout()
	{
		return 10000;
	}
}
