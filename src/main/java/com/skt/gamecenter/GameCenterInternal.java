/*
 * One lazily built shared instance keeps the game's Context and the login fields, while the image
 * cache is a static map held by the class itself. GameCenter.init fills the Context, and
 * getContext gives null before that. The login fields are public, and the tests set them directly
 * before uploading.
 */
package com.skt.gamecenter;

import android.content.Context;
import android.graphics.Bitmap;

import com.skt.gamecenter.dataset.CurrentUser;

import java.util.HashMap;

/**
 * The library's shared state: the game's Context, the downloaded images and the login state that
 * the sign-in fills.
 */
public class GameCenterInternal
{
	private static GameCenterInternal instance;

	// downloaded images by URL; a failed download is kept as a null bitmap
	public static HashMap<String, Bitmap> downloadImageCache = new HashMap<String, Bitmap>();

	Context context;

	public CurrentUser currentUser;
	public String loginToken;
	public String userKey;

	public static synchronized GameCenterInternal getInstance()
	{
		if ( instance == null )
		{
			instance = new GameCenterInternal();
		}

		return instance;
	}

	public Context getContext()
	{
		return context;
	}

	public String getLoginToken()
	{
		return loginToken;
	}

	public String getUserKey()
	{
		return userKey;
	}
}
