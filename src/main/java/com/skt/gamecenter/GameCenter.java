/*
 * Entry point for a game. init hands the Context to the shared GameCenterInternal and prepares
 * FileManager's storage. The getters then read that Context and the signed-in user back from the
 * same instance.
 */
package com.skt.gamecenter;

import android.content.Context;

import com.skt.gamecenter.dataset.CurrentUser;
import com.skt.gamecenter.io.FileManager;

/**
 * What a game calls. init must come first, from the game's Activity on the UI thread.
 */
public class GameCenter
{
	public static void init(Context context)
	{
		GameCenterInternal.getInstance().context = context;

		// FileManager is a Handler, so it binds to the UI thread's Looper here.
		new FileManager().initFile();
	}

	public static Context getContext()
	{
		return GameCenterInternal.getInstance().getContext();
	}

	public static CurrentUser getCurrentUser()
	{
		return GameCenterInternal.getInstance().currentUser;
	}
}
