/*
 * Downloads images and files on worker threads and hands each result back through this Handler,
 * whose handleMessage runs on the thread whose looper the handler was created on. Decoded bitmaps
 * are shared through the static GameCenterInternal.downloadImageCache map, keyed by URL. Every
 * worker packs its result into a DownLoadImageStruct and posts it with obtainMessage and
 * sendMessage, so views are only changed in handleMessage. Static helpers create, remove, delete
 * and move paths after turning backslashes into slashes, and read streams as UTF-8 text, some of
 * it decrypted through StringUtility. Album images go up as a multipart POST from an AsyncTask,
 * whose result reaches an UploadAlbumImageReceiver.
 */
package com.skt.gamecenter.io;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.Formatter;
import android.widget.ImageView;

import com.skt.gamecenter.ConfigData;
import com.skt.gamecenter.GameCenter;
import com.skt.gamecenter.GameCenterInternal;
import com.skt.gamecenter.I;
import com.skt.gamecenter.dataset.CurrentUser;
import com.skt.gamecenter.dataset.DataSet;
import com.skt.gamecenter.dataset.ResponseValueData;
import com.skt.gamecenter.dataset.XMLParser;
import com.skt.gamecenter.exception.GeneralException;
import com.skt.gamecenter.log.Log;
import com.skt.gamecenter.net.DownloadReceiver;
import com.skt.gamecenter.net.Packet;
import com.skt.gamecenter.net.UploadAlbumImageReceiver;
import com.skt.gamecenter.util.StringUtility;
import com.skt.gamecenter.util.Utility;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.xmlpull.v1.XmlPullParserException;

public class FileManager extends Handler
{ 
	/**
	 * Fetched from the GameCenterInternal singleton at construction; initFile and formatSize both
	 * depend on it.
	 */
	Context context;

	/**
	 * Set by initFile. storageSize returns whole megabytes, so 512 KB free gives 0 and this
	 * becomes false.
	 */
	public static boolean cacheSpace = true;
	/**
	 * storageSize and deleteCacheDir read this directory, so initFile must assign it before
	 * calling either.
	 */
	public static File pathCacheDir;
	public static String IMG_DIR_LOGIN = "login";
	public static String IMG_DIR_MYTAB = "myTab";

	/**
	 * Message codes: 1 puts the bitmap into the attached view, 3 only caches, and 2 has no case in
	 * handleMessage.
	 */
	public static final int IMG_DOWNLOAD_COMPLETE 		= 1;
	public static final int FILE_DOWNLOAD_COMPLETE 		= 2;
	public static final int IMG_DOWNLOAD_COMPLETE_NOVIEW 		= 3;
	
	
	/**
	 * Replaced on every call; each worker keeps using the receiver passed to its own call.
	 */
	DownloadReceiver		downloadReceiver;
	UploadAlbumImageReceiver uploadReceiver;
	
	public FileManager()
	{
		context = GameCenterInternal.getInstance().getContext();
	}
	
	/**
	 * True only when the cache exists and is non-empty, the URL is non-null and at least 5
	 * characters long, and it maps to a non-null bitmap. A 4-character key such as "abcd" returns
	 * false without any lookup.
	 */
	public static boolean compareCacheImage(String imageUrl)
	{
		boolean isHave = false;
		
		if ( GameCenterInternal.downloadImageCache != null )
		{
			if ( GameCenterInternal.downloadImageCache.size() > 0 )
			{
				if ( imageUrl != null )
				{
					if ( imageUrl.length() >= 5 )
					{
						if ( GameCenterInternal.downloadImageCache.get(imageUrl) != null )
						{
							isHave = true;
						}
					}
				}
			}
		}
		
		return isHave;
	}

	/**
	 * Applies the same guards as compareCacheImage and returns null as soon as any of them fails.
	 */
	public static Bitmap getCacheImage(String imageUrl)
	{
		Bitmap image = null;
		
		if ( GameCenterInternal.downloadImageCache != null )
		{
			if ( GameCenterInternal.downloadImageCache.size() > 0 )
			{
				if ( imageUrl != null )
				{
					if ( imageUrl.length() >= 5 )
					{
						image = GameCenterInternal.downloadImageCache.get(imageUrl);
					}
				}
			}
		}
		
		return image;
	}
	
    /**
     * Has no guard, so the cache map must already exist when this is called.
     */
    public static void setCacheImage(String imageUrl, Bitmap image)
    {
    	GameCenterInternal.downloadImageCache.put(imageUrl, image);
	}
	
    /**
     * A cache hit is still delivered from a new thread through a handler message, so the view is
     * always set in handleMessage. On a miss whose download fails, no message is sent and the view
     * keeps its current image.
     */
    public void getDownLoadImage(final String imgSrc, final ImageView  imageView){
		if(GameCenterInternal.downloadImageCache.get(imgSrc) == null){
			new Thread(new Runnable() {
				@Override 
				public void run(){
					DownLoadImageStruct obj = new DownLoadImageStruct();
					obj.mBitmap = getRemoteImages(imgSrc);
					if(obj.mBitmap != null){
						obj.mImageUrl = imgSrc;
						obj.mImageView = imageView;
						// Album URLs are skipped, so they are downloaded again on every request.
						if ( isAddToCache(imgSrc) )
						{
							GameCenterInternal.downloadImageCache.put(imgSrc, obj.mBitmap);							
						}
						// The view is not touched here because Android views may only be changed
						// from the thread that created them.
						Message msg = obtainMessage(IMG_DOWNLOAD_COMPLETE, obj);
						sendMessage(msg);
					} 
				} 
			}).start(); 
		}else{
			new Thread(new Runnable() {
				@Override 
				public void run(){
					DownLoadImageStruct obj = new DownLoadImageStruct();
					obj.mBitmap = getCacheImage(imgSrc);
					obj.mImageUrl = imgSrc;
					obj.mImageView = imageView;
					Message msg = obtainMessage(IMG_DOWNLOAD_COMPLETE, obj);
					sendMessage(msg);
				} 
			}).start(); 
		}
	}


    /**
     * Unlike the view variant, this sends its message even when the download failed, with mBitmap
     * left null.
     */
    public void getDownLoadImage(final String imgSrc){
		if(GameCenterInternal.downloadImageCache.get(imgSrc) == null){
			new Thread(new Runnable() {
				@Override 
				public void run(){
					DownLoadImageStruct obj = new DownLoadImageStruct();
					obj.mBitmap = getRemoteImages(imgSrc);
					obj.mImageUrl = imgSrc;

					if ( isAddToCache(imgSrc) )
					{
						GameCenterInternal.downloadImageCache.put(imgSrc, obj.mBitmap);							
					}
					Message msg = obtainMessage(IMG_DOWNLOAD_COMPLETE_NOVIEW, obj);
					sendMessage(msg);						
				} 
			}).start(); 
		}else{
			new Thread(new Runnable() {
				@Override 
				public void run(){
					DownLoadImageStruct obj = new DownLoadImageStruct();
					obj.mBitmap = getCacheImage(imgSrc);
					obj.mImageUrl = imgSrc;

					Message msg = obtainMessage(IMG_DOWNLOAD_COMPLETE_NOVIEW, obj);
					sendMessage(msg);
				} 
			}).start(); 
		}
	}

    /**
     * Each worker calls the receiver it was started with, on the worker thread, before the message
     * is posted.
     */
    public void getDownLoadFile(final DownloadReceiver dReceiver, final String fileUrl){
		// The worker below calls dReceiver directly, so a later call replacing this field does not
		// redirect an earlier download.
		downloadReceiver = dReceiver;		
		new Thread(new Runnable() {
			@Override 
			public void run(){
				DownLoadImageStruct obj = new DownLoadImageStruct();
				try {
					obj.mFileByte = getRemoteFile(fileUrl);
					// Success reports the "0000" codes. Any exception, including the one
					// getRemoteFile throws on a non-200 response, reports null bytes with "9999".
					dReceiver.onDownloadFinish(obj.mFileByte, "0000","0000");
				} catch (Exception e) {
					e.printStackTrace();
					dReceiver.onDownloadFinish(null, "9999","9999");
				}
				// Posted on success and on failure alike. handleMessage skips the cache step
				// because mBitmap is null, and it has no case for this code.
				Message msg = obtainMessage(FILE_DOWNLOAD_COMPLETE, obj);
				sendMessage(msg);						
			}
		}).start(); 
	}
    
    /**
     * No receiver is involved; the bytes travel only in the message, and handleMessage takes no
     * action on them.
     */
    public void getDownLoadFile(final String fileUrl) { 
		new Thread(new Runnable() {
			@Override 
			public void run(){
				DownLoadImageStruct obj = new DownLoadImageStruct();
				try {
					obj.mFileByte = getRemoteFile(fileUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = obtainMessage(FILE_DOWNLOAD_COMPLETE, obj);
				sendMessage(msg);						
			}
		}).start(); 
	}
	
    @Override  
    public void dispatchMessage(Message msg){ 
    	super.dispatchMessage(msg); 
    } 
    
    @Override
	public void handleMessage(Message msg){ 
    	// Every message this handler sends carries a DownLoadImageStruct; a message with any other
    	// obj would fail this cast.
    	DownLoadImageStruct dObj = (DownLoadImageStruct)msg.obj; 

    	// Repeats the cache put the workers already made, now on the handler thread; file results
    	// carry no bitmap and are skipped.
    	if ( dObj.mBitmap != null )
    	{
    		if ( isAddToCache(dObj.mImageUrl) )
    		{
    			GameCenterInternal.downloadImageCache.put(dObj.mImageUrl, dObj.mBitmap);
    		}
    	}       	
    	
    	switch(msg.what){ 
    		case IMG_DOWNLOAD_COMPLETE:
                // Only the view variant of getDownLoadImage sends this code, and on a miss only
                // with a non-null bitmap.
                dObj.mImageView.setImageBitmap(dObj.mBitmap);
    			break;
    		case IMG_DOWNLOAD_COMPLETE_NOVIEW:
    			break;
    	} 
    } 
	
	/**
	 * Order matters: the cache dir is set, its free space measured, the dir wiped, then fetched
	 * again. The recursive rmdir removes the directory itself as well as its contents.
	 */
	public void initFile()
	{		
		pathCacheDir = context.getCacheDir();
		
		// Anything under one whole megabyte free counts as no cache space.
		if ( storageSize() > 0 )
		{
			cacheSpace = true;
		}else{
			cacheSpace = false;
		}
		
		// The wipe runs whatever the free-space result was.
		deleteCacheDir();
		
		pathCacheDir = context.getCacheDir();
	}
	
	public void deleteCacheDir()
	{		
		rmdir(pathCacheDir,true);
	}
	
	/**
	 * Free bytes are block size times available blocks: for example 4096 × 25600 = 104,857,600
	 * bytes, which divides to 100 MB. The integer division drops any remainder, so a partly free
	 * megabyte is not counted.
	 */
	public int storageSize()
	{
		long storageSizes = 0;
				
		StatFs stat = new StatFs(pathCacheDir.getPath());
		
	    long blockSize = stat.getBlockSize();
	    long availableBlocks = stat.getAvailableBlocks(); 
	    
	    storageSizes = blockSize * availableBlocks;
		
	    String diskSize = formatSize(blockSize * availableBlocks);
		
	    Log.i("GameCenter_Game_API" , "storageSize() disksize = " + diskSize);
	    Log.i("GameCenter_Game_API" , "storageSize() storageSizes = " + storageSizes);
	    
		if ( storageSizes > 0 )
		{
			// bytes to megabytes
			storageSizes = storageSizes / (1024 * 1024);			
		}
		
	    Log.i("GameCenter_Game_API" , "storageSize() storageSizes = " + storageSizes);
	    
		return (int) storageSizes;
	} 
	
	private String formatSize(long size)
	{
	    return Formatter.formatFileSize(context, size);
	}
	
	public boolean getIsFile(String fileName) {
		return true;
	}
	
	/**
	 * The raw resource goes through convertStreamToString, so its content is decrypted before it
	 * is returned.
	 */
	public static String getStringFromRawFile(Activity activity, int id_raw) throws Exception
	{ 
	  Resources r = activity.getResources();


	  InputStream is = r.openRawResource(id_raw);

	  String result = convertStreamToString(is);
	  try
	  {
	    is.close();
	  }
	  catch(Exception e)
	  {}
	  return result;
	}


	// Reads the whole stream and decrypts its content.
	public static String convertStreamToString(InputStream is) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		try
		{ 
			// Reads one byte at a time. A read error silently ends the loop and keeps the bytes
			// read so far.
			int i = is.read(); 
			while( i!= -1 ){ 
				baos.write(i); 
				i = is.read(); 
			} 
		} 
		catch(Exception e){} 
		finally
		{ 
			try
			{ 
				is.close(); 
			} 
			catch(Exception e){} 
		} 
		
		// The bytes are decoded as UTF-8 first, then StringUtility.decrypt is applied with the
		// fixed key string.
		return StringUtility.decrypt("tsgc2011", baos.toString("utf-8")); 
	} 


	/**
	 * Same read loop as convertStreamToString, but the UTF-8 text is returned without decryption.
	 */
	public static String convertStreamToStringForSaveData(InputStream is) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		try
		{ 
			int i = is.read(); 
			while( i!= -1 ){ 
				baos.write(i); 
				i = is.read(); 
			} 
		} 
		catch(Exception e){} 
		finally
		{ 
			try
			{ 
				is.close(); 
			} 
			catch(Exception e){} 
		} 
		
		return baos.toString("utf-8"); 
	} 


	/**
	 * FileOutputStream replaces any existing file. The text is written as plain UTF-8 with no
	 * encryption.
	 */
	public static void writeTextFile(String filepath, String text) throws Exception{
		
		BufferedOutputStream bos = null;		
		try { 
			bos = new BufferedOutputStream(new FileOutputStream(filepath));
			
			bos.write(text.getBytes("utf-8")); 
		} finally { 
			if(bos!=null)bos.close(); 
		} 
		
	}
	
	public static String readTextFile(String filepath) throws Exception{
		// openFileInput takes a file name inside the app's private files directory, and Android
		// rejects a name that contains a path separator.
		FileInputStream fis = GameCenter.getContext().openFileInput(filepath);
		return convertStreamToString(fis);
	} 
	
	public static boolean mkdir(String path)
	{
		return mkdir(path, false);
	}
	
	/**
	 * A null or blank path becomes a null File, which mkdir(File, boolean) reports as false.
	 */
	public static boolean mkdir(String path, boolean isRecursive)
	{		
		File f = null;
		
		if(path != null)
		{
			String s = path.trim();
			
			if(!s.equals("")) f = new File(s.replace('\\', '/'));
		}
		
		return mkdir(f, isRecursive);
	}
	
	/**
	 * An existing path of any kind counts as success. The non-recursive path uses File.mkdir,
	 * which fails when the parent is missing.
	 */
	public static boolean mkdir(File f, boolean isRecursive)
	{
		boolean isSuccess = false;
		
		if ( f != null ) 
		{		
			if(f.exists()) 
			{
				isSuccess = true;
			} else {
				if ( isRecursive )
				{
					String absolutePath = f.getPath();

					// create each parent directory in turn, starting after the first separator
					int fromIndex = absolutePath.indexOf("/");
					// Worked example for "/a/b/c": the leading slash is skipped, the loop makes
					// "/a" and then "/a/b", and the final call below makes "/a/b/c".
					if ( fromIndex != -1 ) fromIndex = absolutePath.indexOf("/", fromIndex + 1);

					for ( ; fromIndex != -1; fromIndex = absolutePath.indexOf("/", fromIndex + 1) )
					{
						isSuccess = mkdir(absolutePath.substring(0, fromIndex), false);
															
						// Stops at the first prefix that fails; parents created before it are left
						// in place.
						if ( !isSuccess ) return isSuccess;				
						
						if ( absolutePath.length() == fromIndex + 1 )
						{							
							return true;
						}
					}
					
					isSuccess = mkdir(absolutePath, false);
					
				} else { 
					
					isSuccess = f.mkdir();
					
				}
			}
		}
		
		return isSuccess;		
	}
	
	public static boolean rmdir(String path)
	{		
		return rmdir(path, false);
	}
	
	public static boolean rmdir(String path, boolean isRecursive)
	{
		File f = null;

		if(path != null)
		{
			String s = path.trim();
			
			if(!s.equals(""))
			{
				f = new File(s.replace('\\', '/'));
			}
		}

		return rmdir(f, isRecursive);
	}
	
	/**
	 * Returns false for null, a missing path or a regular file. Non-recursive removal relies on
	 * File.delete, which fails on a non-empty directory.
	 */
	public static boolean rmdir(File f, boolean isRecursive)
	{
		boolean isSuccess = false;

		if ( f == null || 
			 !f.exists() || 
			 f.isFile() 
		   ) return isSuccess;		
		
		if ( isRecursive )
		{
			File[] fl = f.listFiles();
			
			for(int i = 0, cnt = fl.length; i<cnt; i++)
			{
				// Files are deleted and subdirectories removed recursively. The first failure
				// stops the walk and leaves the remaining entries and the directory in place.
				isSuccess = (fl[i].isFile() ? fl[i].delete() : rmdir(fl[i], true));
	
				if ( !isSuccess ) return isSuccess;
			}
							
			isSuccess = f.delete();			
		
		} else {
		
			isSuccess = f.delete();
			
		}
		
		return isSuccess;		
	}
	
	public static boolean delete(String path)
	{
		File f = null;
	
		if(path != null)
		{
			String s = path.trim();
			
			if(!s.equals("")) f = new File(s.replace('\\', '/'));
		}
	
		return delete(f);
	}
	
	/**
	 * Removes only an existing path that is not a directory; anything else returns false.
	 */
	public static boolean delete(File f)
	{		
		boolean isSuccess = false;
		
		if ( f != null && f.exists() && !f.isDirectory() ) 
		{
			isSuccess = f.delete();
		}
		
		return isSuccess;		
	}
	
	public static boolean move(String pathFrom, String pathTo)
	{
		return move(pathFrom, pathTo, false);
	}
	
	public static boolean move(String pathFrom, String pathTo, boolean isMkdir)
	{
		boolean isSuccess = false;
		
		if ( pathFrom != null )
		{
			String s = pathFrom.trim();
			
			if ( !s.equals("") && pathTo != null )
			{		
				String s1 = pathTo.trim();
				
				if ( !s1.equals("") )
				{
					isSuccess = move(new File(s.replace('\\', '/')), s1.replace('\\', '/'), isMkdir);				
				}				
			}
		}
		
		return isSuccess;
	}
	
	/**
	 * With isMkdir, the parent of pathTo is created recursively first: "/d/x/y/f.txt" makes
	 * "/d/x/y". A trailing slash is trimmed first, so "/d/x/" gives the parent "/d". The move
	 * itself is File.renameTo.
	 */
	public static boolean move(File f, String pathTo, boolean isMkdir)
	{
		boolean isSuccess = false;
		
		if ( f != null && f.exists() ) 
		{
			if ( isMkdir )
			{			
				if ( pathTo.endsWith("/") )
				{
					pathTo = pathTo.substring(0, pathTo.length() - 1);
				}
				
				isSuccess = mkdir(pathTo.substring(0, pathTo.lastIndexOf("/")), true);

				if ( !isSuccess ) return isSuccess;
			}
			
			File f1 = new File(pathTo);
			
			isSuccess = f.renameTo(f1);
		}
		
		return isSuccess;
	}	
	
    /**
     * Returns null on a non-200 response, an IOException, or a body BitmapFactory cannot decode.
     * It blocks on the network, so callers run it on worker threads.
     */
    public static Bitmap getRemoteImages(String params)
	{ 
		Log.i("GameCenter_Game_API" , "getRemoteImages params = " + params);
		
    	Bitmap bitmap = null;
    	try
    	{
    		URL url = new URL(params);
    		HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
    		httpConnection.setConnectTimeout(ConfigData.getHttpConnectionTimeout());
    		httpConnection.setReadTimeout(ConfigData.getHttpReadTimeout());
    		
    		// Any status other than exactly 200 leaves the bitmap null.
    		if(httpConnection.getResponseCode() == 200)
    		{
    			InputStream stream = httpConnection.getInputStream();
    			bitmap = BitmapFactory.decodeStream(stream);
    			stream.close();
    		}
    	}
    	catch(NullPointerException ne)
    	{	
    		ne.printStackTrace();
    	}
    	catch(IOException e)
    	{
    		e.printStackTrace();
    	}
    	return bitmap;
    }
    
    public static byte[] getRemoteFile(String params) throws Exception
	{ 
		Log.i("GameCenter_Game_API" , "getRemoteFile params = " + params);
		
    	byte[] content = null;
    	try
    	{
    		URL url = new URL(params);
    		HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
    		httpConnection.setConnectTimeout(ConfigData.getHttpConnectionTimeout());
    		httpConnection.setReadTimeout(ConfigData.getHttpReadTimeout());
    		
    		if(httpConnection.getResponseCode() == 200)
    		{
    			InputStream stream = httpConnection.getInputStream();
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			// Reads the whole body into memory one byte at a time.
    			for ( int i = stream.read(); i != -1; i = stream.read() ) baos.write(i);
    			content = baos.toByteArray();
    			stream.close();
    		} 
    	}
    	catch(IOException e)
    	{
    		e.printStackTrace();
    	}
    	
		Log.i("GameCenter_Game_API" , "getRemoteFile return bytes = " + content);
		Log.i("GameCenter_Game_API" , "getRemoteFile return length = " + content.length);

    	// A non-200 response or an IOException leaves content null, so this call throws instead of
    	// returning. The bytes are returned as the response sent them.
    	return content;
    }	
	
    /**
     * Passed as Message.obj between the workers and handleMessage. Image workers fill mBitmap and
     * mImageUrl, the view variant also fills mImageView, and file workers fill mFileByte.
     */
    public class DownLoadImageStruct {
    	public Bitmap mBitmap;
    	public byte[] mFileByte;
    	public byte[] mFileString;
    	public String mImageUrl;
    	public ImageView  mImageView;
    	public Handler mHandler;
    }
	
    public class UplaodImageResultStruct{
    	public String mImageOrigUrl;
    	public String mErrCode;
    	public String mErrMessage;
    }
    

    // album images are never kept in the image cache
    private boolean isAddToCache( String imageUrl )
	{
		boolean isAdd = false;	
		
		if ( imageUrl.indexOf( "/albumImg/") == -1 ) isAdd = true;
		
		return isAdd;
	}
    
    
    /**
     * The receiver is stored before the task is created because the task's field initializer
     * copies it. AsyncTask.execute is meant to be called from the UI thread.
     */
    public void uploadAlbumImage(final UploadAlbumImageReceiver dReceiver, Bitmap image){
    	Log.d("GameCenter_Game_API" , "[FileManager.uploadAlbumImage]");
		uploadReceiver = dReceiver;		
		new uploadAlbumImageTask().execute(image);		
    }
    
    /**
     * Builds a multipart body with four parts: saveImage (the PNG, named after the user's
     * gamecenterId), token, userKey and dpi. Any exception or non-OK status yields null.
     */
    private ResponseValueData requestUploadAlbumImage(Bitmap image) {
		Log.i("GameCenter_Game_API" , "requestUploadAlbumImage");
		final String twoHyphens = "--";
		// The current time in the boundary gives each request a distinct delimiter.
		String boundary = "*****"+Long.toString(System.currentTimeMillis())+"*****";
		String lineEnd = "\r\n";
		DataOutputStream dos = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		ResponseValueData getValue = null;
		try{
			// nobody signed in fails here, like the rest of the request
			CurrentUser userData = GameCenter.getCurrentUser();
			String fileName = userData.gamecenterId;
			String urlString = Packet.sendParameterBuilder(6);
			URL connectUrl = new URL(urlString);
			if(connectUrl.getProtocol().toLowerCase().equals("https"))
			{
				conn = (HttpsURLConnection)connectUrl.openConnection();
			}
			else
			{
				conn = (HttpURLConnection)connectUrl.openConnection();
			}
			conn.setRequestProperty("GC-Info", Utility.makeGCInfoHeader(GameCenter.getContext()));
	        conn.setDoInput(true); 
	        conn.setDoOutput(true); 
	        conn.setUseCaches(false); 
	        conn.setRequestMethod("POST");
	        conn.setConnectTimeout(ConfigData.getHttpConnectionTimeout());
	        conn.setReadTimeout(ConfigData.getHttpReadTimeout());
	        conn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
			// This is a JVM-wide property, so it affects every later HttpURLConnection in the
			// process, not only this one.
			System.setProperty("http.keepAlive", "false");

			ByteArrayOutputStream bos = new ByteArrayOutputStream();  
			// PNG is lossless, so compress ignores the quality value of 100.
			image.compress( Bitmap.CompressFormat.PNG, 100, bos);  
			byte[] buffer = bos.toByteArray();
			dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"saveImage\";filename=\""+fileName+"\"" + lineEnd);
			dos.writeBytes("Content-Type: image/png" + lineEnd);
			dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
			dos.writeBytes(lineEnd);
            dos.write(buffer, 0, buffer.length);
            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + lineEnd);

			dos.writeBytes("Content-Disposition: form-data; name=\"token\"" + lineEnd);
			dos.writeBytes("Content-Type: text/plain" + lineEnd);
			dos.writeBytes(lineEnd);
			// writeBytes keeps only the low byte of each char, so only single-byte characters
			// arrive intact.
			dos.writeBytes(I.R().getLoginToken());
			dos.writeBytes(lineEnd);
			dos.writeBytes(twoHyphens + boundary + lineEnd);

			dos.writeBytes("Content-Disposition: form-data; name=\"userKey\"" + lineEnd);
			dos.writeBytes("Content-Type: text/plain" + lineEnd);
			dos.writeBytes(lineEnd);
			dos.writeBytes(I.R().getUserKey());
			dos.writeBytes(lineEnd);
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			
			dos.writeBytes("Content-Disposition: form-data; name=\"dpi\"" + lineEnd);
			dos.writeBytes("Content-Type: text/plain" + lineEnd);
			dos.writeBytes(lineEnd);
			dos.writeBytes(Utility.getDPIInfo());
			dos.writeBytes(lineEnd);
			// The trailing "--" marks the closing delimiter; every earlier part ends with a plain
			// boundary line that opens the next part.
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			dos.flush();

			// getResponseCode sends the request and waits for the reply, so the output stream is
			// closed only after it.
			int responseCode = conn.getResponseCode();
			
			dos.close();
			
			if(responseCode == HttpURLConnection.HTTP_OK)
			{	
				is = conn.getInputStream();
				if(is != null){
					getValue = parseData(is);
					is.close();
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(conn != null){
				conn.disconnect();
			}
		}
		return getValue;
	}
    
    /**
     * Uses message index 6, the same index Packet.sendParameterBuilder used to build the upload
     * URL. A parse error returns null, which the task treats as failure.
     */
    private ResponseValueData parseData(InputStream is) {
		XMLParser parserXML			= new XMLParser();
		ResponseValueData result 	= null;

		parserXML.setStartTagName("message");		
		
		try {
			DataSet dataSet = parserXML.parsingData(is, Packet.IF_METHOD_NAME[6], 6);
    		result  = new ResponseValueData(dataSet);
		} catch (GeneralException e) {
			e.printStackTrace();
		}catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
    
    private class uploadAlbumImageTask extends AsyncTask<Object, Object, Integer> { 
    	final int RESULT_OK = 0;
    	final int RESULT_FAIL = 1;
    	ResponseValueData getValue = null;
    	// the receiver of the call that started this task, as a later call replaces uploadReceiver
    	UploadAlbumImageReceiver receiver = uploadReceiver;

		@Override 
		protected Integer doInBackground(Object... params) {
			Log.d("GameCenter_Game_API" , "[FileManager.uploadAlbumImageTask.doInBackground]");
			Bitmap image = (Bitmap)params[0];
			
			getValue = requestUploadAlbumImage(image);

			// A null response from the upload request maps to RESULT_FAIL.
			return (getValue == null)?RESULT_FAIL:RESULT_OK;
		} 
		@Override 
		protected void onPostExecute(Integer result) {
			Log.d("GameCenter_Game_API" , "[FileManager.uploadAlbumImageTask.onPostExecute] result = " + result);
			if(result.intValue() == RESULT_OK){	
				// The server's own code and message are passed through, even when they report a
				// failure.
				String errCode	= getValue.getResCode();
				String errMsg	= getValue.getResMsg();
				String imgUrl 	= getValue.getResponseValue("imageUrl");
				receiver.onAlbumImageUploadFinish(errCode, errMsg, imgUrl);
			}else{
				// Failure reports "9999" codes and an empty URL, matching the codes
				// getDownLoadFile uses for failure.
				receiver.onAlbumImageUploadFinish("9999", "9999", "");
			}
		} 
    	} 
    
    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
    };
}
