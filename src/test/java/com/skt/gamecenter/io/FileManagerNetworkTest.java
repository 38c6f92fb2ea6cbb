/*
 * Runs FileManager's downloads and uploads against a JDK HttpServer on a free local port. The
 * server serves a small PNG and a text file from a path map and answers album uploads with a
 * scripted status and XML. Each test resets the shared cache and login state, points ConfigData at
 * the server, and waits through await. Together the tests check caching, file callbacks, the
 * multipart body and the ways an upload fails.
 */
package com.skt.gamecenter.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.skt.gamecenter.ConfigData;
import com.skt.gamecenter.GameCenter;
import com.skt.gamecenter.GameCenterInternal;
import com.skt.gamecenter.dataset.CurrentUser;
import com.skt.gamecenter.net.DownloadReceiver;
import com.skt.gamecenter.net.UploadAlbumImageReceiver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileManagerNetworkTest
{
	HttpServer server;
	String base;
	/**
	 * URL path to body; a path not in the map gets an empty 404.
	 */
	HashMap<String, byte[]> served = new HashMap<String, byte[]>();
	/**
	 * Counts only hits on the "/" context, so uploads never add to it.
	 */
	AtomicInteger requests = new AtomicInteger();
	volatile int uploadStatus = 200;
	/**
	 * Every test that uploads sets this first, because the handler calls getBytes on it.
	 */
	volatile String uploadAnswer;
	volatile String uploadHeader;
	/**
	 * Stays null when no upload reaches the server, which the no-sign-in case asserts.
	 */
	volatile String uploadBody;
	Activity activity;
	byte[] png;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back for base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] body = served.get(exchange.getRequestURI().getPath());
			answer(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
		});
		// HttpServer sends a request to the longest matching context, so uploads come here and not
		// to "/".
		server.createContext("/uploadAlbumImage", exchange -> {
			uploadHeader = exchange.getRequestHeaders().getFirst("GC-Info");
			uploadBody = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
			answer(exchange, uploadStatus, uploadAnswer.getBytes("utf-8"));
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The library builds its URLs from this static field, so each test points it at its own
		// server.
		ConfigData.serverUrl = base;

		// The cache and the login fields are static or singleton state; they are reset so one
		// test's values don't carry into the next.
		GameCenterInternal.downloadImageCache.clear();
		GameCenterInternal.getInstance().currentUser = null;
		GameCenterInternal.getInstance().loginToken = null;
		GameCenterInternal.getInstance().userKey = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		GameCenter.init(activity);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// A 3x2 PNG; its width 3 and height 2 are what the image assertions check.
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bos);
		png = bos.toByteArray();
		served.put("/a.png", png);
		// The same bytes under albumImg/ test that album images are shown but not cached.
		served.put("/albumImg/a.png", png);
		served.put("/save.txt", "level=3".getBytes("utf-8"));
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	static void answer(HttpExchange exchange, int status, byte[] body) throws java.io.IOException
	{
		// -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown length.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// waits for the worker threads while the main looper runs what they post
	static void await(BooleanSupplier done) throws InterruptedException
	{
		// At most 500 rounds of 10 ms, about five seconds; the final assert makes a timeout fail
		// the test.
		for ( int i = 0; i < 500 && !done.getAsBoolean(); i++ )
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void downloadedImageIsShownAndCachedButAlbumImagesAreNot() throws Exception
	{
		FileManager fileManager = new FileManager();
		final ImageView view = new ImageView(activity);

		fileManager.getDownLoadImage(base + "a.png", view);
		await(() -> view.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(3, shown.getWidth());
		// The first download is cached under its full URL, as the very bitmap that is shown.
		assertSame(shown, GameCenterInternal.downloadImageCache.get(base + "a.png"));

		final ImageView again = new ImageView(activity);
		fileManager.getDownLoadImage(base + "a.png", again);
		await(() -> again.getDrawable() != null);
		assertSame(shown, ((BitmapDrawable) again.getDrawable()).getBitmap());
		// The second view is served from the cache, so the server has still seen only one request.
		assertEquals(1, requests.get());

		final ImageView album = new ImageView(activity);
		fileManager.getDownLoadImage(base + "albumImg/a.png", album);
		await(() -> album.getDrawable() != null);
		assertFalse(GameCenterInternal.downloadImageCache.containsKey(base + "albumImg/a.png"));

		final ImageView failed = new ImageView(activity);
		failed.setImageBitmap(shown);
		fileManager.getDownLoadImage(base + "missing.png", failed);
		// The third request is missing.png, after a.png and albumImg/a.png. The sleep and idle let
		// any late update land before the check, and a failure must leave the old bitmap in place.
		await(() -> requests.get() == 3);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(shown, ((BitmapDrawable) failed.getDrawable()).getBitmap());
	}

	@Test
	public void imageWithoutViewLandsInTheCacheAndAFailureAsNull() throws Exception
	{
		FileManager fileManager = new FileManager();

		// The overload without a view still downloads into the cache.
		fileManager.getDownLoadImage(base + "a.png");
		await(() -> GameCenterInternal.downloadImageCache.containsKey(base + "a.png"));
		fileManager.getDownLoadImage(base + "missing.png");
		await(() -> GameCenterInternal.downloadImageCache.containsKey(base + "missing.png"));

		assertEquals(2, GameCenterInternal.downloadImageCache.get(base + "a.png").getHeight());
		// The failure is stored as a null bitmap, so containsKey is true while get gives null.
		assertNull(GameCenterInternal.downloadImageCache.get(base + "missing.png"));
	}

	@Test
	public void fileDownloadsReachTheReceiverAndTheHandler() throws Exception
	{
		final Object[] result = new Object[3];
		DownloadReceiver receiver = (data, errCode, errMsg) -> {
			result[1] = errMsg;
			result[2] = data;
			// errCode is written last, so once await sees it, errMsg and data are already set.
			result[0] = errCode;
		};
		FileManager fileManager = new FileManager();

		// a second download with its own receiver, started before the first one ends
		final byte[][] image = new byte[1][];
		fileManager.getDownLoadFile(receiver, base + "save.txt");
		fileManager.getDownLoadFile((data, errCode, errMsg) -> image[0] = data, base + "a.png");
		await(() -> result[0] != null && image[0] != null);
		// On success errMsg is also 0000.
		assertArrayEquals(new Object[] { "0000", "0000" }, new Object[] { result[0], result[1] });
		assertArrayEquals("level=3".getBytes("utf-8"), (byte[]) result[2]);
		assertArrayEquals(png, image[0]);

		// Cleared so the next await waits for the new answer and not the old one.
		result[0] = null;
		fileManager.getDownLoadFile(receiver, base + "missing.txt");
		await(() -> result[0] != null);
		// On failure both codes are 9999 and data is null.
		assertArrayEquals(new Object[] { "9999", "9999", null }, result);

		// a FileManager of its own, so no message of the downloads above can reach it
		final byte[][] handled = new byte[1][];
		FileManager handling = new FileManager()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// super runs first so FileManager's own handling still takes place.
				super.handleMessage(msg);
				// The one-argument getDownLoadFile has no receiver, so its bytes are seen only
				// here, in mFileByte of the complete message.
				if ( msg.what == FILE_DOWNLOAD_COMPLETE ) handled[0] = ((DownLoadImageStruct) msg.obj).mFileByte;
			}
		};
		handling.getDownLoadFile(base + "save.txt");
		await(() -> handled[0] != null);
		assertArrayEquals("level=3".getBytes("utf-8"), handled[0]);
	}

	// the login state, as the sign-in fills it
	static void signIn()
	{
		CurrentUser user = new CurrentUser();
		user.gamecenterId = "gc7";
		GameCenterInternal.getInstance().currentUser = user;
		GameCenterInternal.getInstance().loginToken = "tok";
		GameCenterInternal.getInstance().userKey = "key";
	}

	static String[] upload(Bitmap image) throws Exception
	{
		final String[] result = new String[3];
		UploadAlbumImageReceiver receiver = (errCode, errMsg, imageUrl) -> {
			result[0] = errCode;
			result[1] = errMsg;
			result[2] = imageUrl;
		};
		new FileManager().uploadAlbumImage(receiver, image);
		await(() -> result[0] != null);
		return result;
	}

	@Test
	public void uploadSendsTheMultipartAndReturnsTheServersAnswer() throws Exception
	{
		signIn();
		// imageUrl sits inside message beside resCode and resMsg, and the receiver gets it as its
		// third value.
		uploadAnswer = "<response><message><resCode>0000</resCode><resMsg>saved</resMsg>"
				+ "<imageUrl>" + base + "albumImg/gc7</imageUrl></message></response>";

		Bitmap image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		String[] result = upload(image);

		assertArrayEquals(new String[] { "0000", "saved", base + "albumImg/gc7" }, result);
		assertTrue(uploadHeader.startsWith(activity.getPackageName() + "; "));
		// Each part has a name, a Content-Type, a blank line and its data; the image part is named
		// by gamecenterId and starts with the PNG signature.
		assertTrue(uploadBody.contains("name=\"saveImage\";filename=\"gc7\"\r\nContent-Type: image/png"));
		assertTrue(uploadBody.contains("\r\n\r\n\u0089PNG"));
		assertTrue(uploadBody.contains("name=\"token\"\r\nContent-Type: text/plain\r\n\r\ntok\r\n"));
		assertTrue(uploadBody.contains("name=\"userKey\"\r\nContent-Type: text/plain\r\n\r\nkey\r\n"));
		// 160 is Robolectric's default screen density, read through Utility.getDPIInfo.
		assertTrue(uploadBody.contains("name=\"dpi\"\r\nContent-Type: text/plain\r\n\r\n160\r\n"));

		// two uploads through one FileManager, each answered to its own receiver
		final String[] codes = new String[2];
		FileManager fileManager = new FileManager();
		fileManager.uploadAlbumImage((errCode, errMsg, imageUrl) -> codes[0] = errCode, image);
		fileManager.uploadAlbumImage((errCode, errMsg, imageUrl) -> codes[1] = errCode, image);
		// Two uploads in flight through one FileManager; each answer must reach its own receiver.
		await(() -> codes[0] != null && codes[1] != null);
	}

	@Test
	public void uploadFailsWithoutSignInOnAnErrorStatusAndWithoutMessage() throws Exception
	{
		Bitmap image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		// The shape of every failed upload: 9999 for both code and message, and an empty imageUrl.
		String[] failed = { "9999", "9999", "" };
		uploadAnswer = "<response><message><resCode>0000</resCode><resMsg>saved</resMsg></message></response>";

		assertArrayEquals(failed, upload(image));
		// Without sign-in the upload fails before anything is sent.
		assertNull(uploadBody);

		signIn();
		uploadStatus = 500;
		assertArrayEquals(failed, upload(image));

		uploadStatus = 200;
		// A 200 answer with no message element also gives the failure triple.
		uploadAnswer = "<response><error>no</error></response>";
		assertArrayEquals(failed, upload(image));
	}
}
