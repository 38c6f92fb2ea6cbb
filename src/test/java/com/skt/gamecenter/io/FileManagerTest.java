/*
 * Checks FileManager's offline parts on a Robolectric Activity. These are the image cache rules,
 * free-space measurement with emptying of the cache folder, folder and file moves, and reading
 * DES-encrypted text from a stream, a file or a raw resource. encrypt builds that ciphertext the
 * way StringUtility.decrypt undoes it.
 */
package com.skt.gamecenter.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Base64;

import com.skt.gamecenter.GameCenter;
import com.skt.gamecenter.GameCenterInternal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest
{
	Activity activity;

	@Before
	public void setUp()
	{
		// The cache is static, so it is emptied before each test.
		GameCenterInternal.downloadImageCache.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		GameCenter.init(activity);
	}

	// what the library's data files hold: Base64 of DES under the library's key
	static String encrypt(String text) throws Exception
	{
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// The reading methods take no key, so this must be the same key the library decrypts with.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("tsgc2011".getBytes("utf-8"), "DES"));
		return Base64.encodeToString(cipher.doFinal(text.getBytes("utf-8")), Base64.DEFAULT);
	}

	@Test
	public void imageCacheHitsOnlyAStoredBitmapUnderALongEnoughUrl()
	{
		String url = "http://localhost/a.png";
		Bitmap image = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);

		assertFalse(FileManager.compareCacheImage(url));
		assertNull(FileManager.getCacheImage(url));

		FileManager.setCacheImage(url, image);
		// "a.pn" is four characters long; it is stored but neither found nor returned, unlike the
		// full URL.
		FileManager.setCacheImage("a.pn", image);
		FileManager.setCacheImage("http://localhost/failed.png", null);

		assertTrue(FileManager.compareCacheImage(url));
		assertSame(image, FileManager.getCacheImage(url));
		assertFalse(FileManager.compareCacheImage("http://localhost/b.png"));
		// A URL whose stored bitmap is null, as after a failed download, is not a hit.
		assertFalse(FileManager.compareCacheImage("http://localhost/failed.png"));
		assertFalse(FileManager.compareCacheImage(null));
		assertNull(FileManager.getCacheImage(null));
		assertFalse(FileManager.compareCacheImage("a.pn"));
		assertNull(FileManager.getCacheImage("a.pn"));
	}

	@Test
	public void initFileMeasuresTheFreeSpaceAndEmptiesTheCacheFolder() throws Exception
	{
		File cache = activity.getCacheDir();
		File image = new File(cache, "images/a.png");
		assertTrue(image.getParentFile().mkdirs() && image.createNewFile());
		// ShadowStatFs blocks are 4096 bytes, so 262144 free blocks are 1024 MiB, the 1024
		// storageSize reports. Later, 255 blocks are under 1 MiB and give 0.
		ShadowStatFs.registerStats(cache, 300000, 262144, 262144);

		FileManager fileManager = new FileManager();
		fileManager.initFile();

		assertEquals(1024, fileManager.storageSize());
		assertTrue(FileManager.cacheSpace);
		// initFile also removes files nested inside the cache folder, such as images/a.png.
		assertFalse(image.exists());

		ShadowStatFs.registerStats(cache, 300000, 255, 255);
		fileManager.initFile();

		assertEquals(0, fileManager.storageSize());
		assertFalse(FileManager.cacheSpace);
	}

	@Test
	public void foldersAndFiles() throws Exception
	{
		String root = activity.getFilesDir().getPath();

		// Without true, mkdir does not create missing parents and fails; with true it creates the
		// whole chain.
		assertFalse(FileManager.mkdir(root + "/a/b"));
		assertTrue(FileManager.mkdir(root + "/a/b/c", true));
		assertTrue(new File(root + "/a/b/c").isDirectory());
		assertTrue(FileManager.mkdir(root + "/d"));
		FileManager.writeTextFile(root + "/a/b/f.txt", "x");

		// A folder that still holds files is refused by rmdir, and delete refuses a folder.
		assertFalse(FileManager.rmdir(root + "/a"));
		assertFalse(FileManager.delete(root + "/a"));
		assertTrue(FileManager.move(root + "/a/b/f.txt", root + "/d/f.txt"));
		// A move into a folder that doesn't exist fails unless true asks for it to be created.
		assertFalse(FileManager.move(root + "/d/f.txt", root + "/e/f/f.txt"));
		assertTrue(FileManager.move(root + "/d/f.txt", root + "/e/f/f.txt", true));
		assertTrue(FileManager.delete(root + "/e/f/f.txt"));
		assertFalse(new File(root + "/e/f/f.txt").exists());

		assertTrue(FileManager.rmdir(root + "/d"));
		// rmdir with true removes the tree; a later rmdir on the gone folder gives false.
		assertTrue(FileManager.rmdir(root + "/a", true));
		assertFalse(new File(root + "/a").exists());
		assertFalse(FileManager.rmdir(root + "/a"));
	}

	@Test
	public void encryptedTextIsReadPlainAndPlainTextFails() throws Exception
	{
		final String secret = encrypt("level=3");

		// The stream holds ciphertext, and the string comes back decrypted.
		assertEquals("level=3", FileManager.convertStreamToString(new ByteArrayInputStream(secret.getBytes("utf-8"))));

		FileManager.writeTextFile(new File(activity.getFilesDir(), "save.txt").getPath(), secret);
		// readTextFile takes a name relative to the files folder, where the line above wrote it.
		assertEquals("level=3", FileManager.readTextFile("save.txt"));

		// the raw resource is the game's own
		final Resources resources = activity.getResources();
		// The game's Resources answer every raw id with the ciphertext, so any id, here 1, reads
		// the secret.
		Activity game = new Activity()
		{
			@Override
			public Resources getResources()
			{
				return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration())
				{
					@Override
					public InputStream openRawResource(int id)
					{
						return new ByteArrayInputStream(secret.getBytes());
					}
				};
			}
		};
		assertEquals("level=3", FileManager.getStringFromRawFile(game, 1));

		try
		{
			// Plain text must make decryption throw rather than pass through unchanged.
			FileManager.convertStreamToString(new ByteArrayInputStream("level=3".getBytes("utf-8")));
			fail("plain text was taken as encrypted");
		}
		catch ( Exception expected )
		{
		}
	}
}
