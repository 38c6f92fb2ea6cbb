/*
 * A bare holder whose gamecenterId, in the upload test, becomes the uploaded image's filename.
 */
package com.skt.gamecenter.dataset;

/**
 * The signed-in user.
 */
public class CurrentUser
{
	public String gamecenterId;
}
