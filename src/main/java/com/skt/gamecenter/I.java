/*
 * R is a short alias that returns the same GameCenterInternal singleton as getInstance.
 */
package com.skt.gamecenter;

public class I
{
	public static GameCenterInternal R()
	{
		return GameCenterInternal.getInstance();
	}
}
