/*
 * A sample game that runs the whole round trip. Its Activity fills in the login state by hand,
 * uploads a bitmap it draws, and on success loads the returned URL both into an ImageView and as
 * raw bytes. The test builds the Activity, whose onCreate starts everything, then pumps the main
 * looper until both results are in or about ten seconds pass.
 */
package com.skt.gamecenter.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.skt.gamecenter.ConfigData;
import com.skt.gamecenter.GameCenter;
import com.skt.gamecenter.GameCenterInternal;
import com.skt.gamecenter.dataset.CurrentUser;
import com.skt.gamecenter.io.FileManager;
import com.skt.gamecenter.net.DownloadReceiver;
import com.skt.gamecenter.net.UploadAlbumImageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example game, run under Robolectric as its Android host, against the server at
 * -Dgamecenter.server (ConfigData's own default when not given):
 *
 *   mvn -B test -Dtest=ExampleGame
 *
 * It uploads a bitmap that it draws, shows the returned image and fetches it as a file.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame
{
	public static class GameActivity extends Activity implements UploadAlbumImageReceiver, DownloadReceiver
	{
		FileManager fileManager;
		ImageView albumView;
		volatile boolean finished;

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Set before the upload, because request URLs are built from serverUrl; without the
			// property the address stays as it was.
			ConfigData.serverUrl = System.getProperty("gamecenter.server", ConfigData.serverUrl);
			GameCenter.init(this);

			// the login state, filled here in place of the sign-in
			CurrentUser user = new CurrentUser();
			user.gamecenterId = "player1";
			// The upload needs these three values. FileManagerNetworkTest shows that with no one
			// signed in the upload fails with 9999 and sends nothing.
			GameCenterInternal.getInstance().currentUser = user;
			GameCenterInternal.getInstance().loginToken = "token1";
			GameCenterInternal.getInstance().userKey = "key1";

			albumView = new ImageView(this);
			setContentView(albumView);
			fileManager = new FileManager();

			Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			paint.setColor(Color.RED);
			new Canvas(image).drawCircle(32, 24, 20, paint);
			fileManager.uploadAlbumImage(this, image);
		}

		public void onAlbumImageUploadFinish(String errCode, String errMsg, String imageUrl)
		{
			System.out.println("upload " + errCode + " " + errMsg + " " + imageUrl);

			// Only 0000 counts as success. On any other code no download starts, so the view stays
			// empty and the final assertion fails.
			if ( errCode.equals("0000") )
			{
				fileManager.getDownLoadImage(imageUrl, albumView);
				// The same URL is fetched a second time, as bytes. Its finish sets finished, which
				// ends the wait once a drawable is also shown.
				fileManager.getDownLoadFile(this, imageUrl);
			} else {
				finished = true;
			}
		}

		public void onDownloadFinish(byte[] data, String errCode, String errMsg)
		{
			System.out.println("file " + errCode + " " + (data == null ? 0 : data.length) + " bytes");
			finished = true;
		}
	}

	@Test
	public void play() throws Exception
	{
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

		// the host's main loop, which runs what the library's workers post
		for ( int i = 0; i < 1000 && !(game.finished && game.albumView.getDrawable() != null); i++ )
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertTrue("no image from " + ConfigData.serverUrl, game.albumView.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) game.albumView.getDrawable()).getBitmap();
		System.out.println("view " + shown.getWidth() + "x" + shown.getHeight());
	}
}
