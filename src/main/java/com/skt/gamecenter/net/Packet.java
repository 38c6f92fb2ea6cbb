/*
 * Turns an interface index into a request URL by appending that interface's name to the configured
 * server address.
 */
package com.skt.gamecenter.net;

import com.skt.gamecenter.ConfigData;

public class Packet
{
	// the server's interfaces by index; only the album image upload is called from here
	public static final String[] IF_METHOD_NAME = { "", "", "", "", "", "", "uploadAlbumImage" };

	public static String sendParameterBuilder(int index)
	{
		// Index 6 gives serverUrl followed directly by uploadAlbumImage. No slash is added, so
		// serverUrl must end in one, and an index above 6 throws.
		return ConfigData.serverUrl + IF_METHOD_NAME[index];
	}
}
