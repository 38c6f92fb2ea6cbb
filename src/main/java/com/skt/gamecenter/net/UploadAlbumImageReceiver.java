/*
 * A one-method callback for an album image upload; on failure the tests see an empty imageUrl
 * alongside the 9999 codes.
 */
package com.skt.gamecenter.net;

/**
 * What a game hands to FileManager.uploadAlbumImage. errCode and errMsg are the server's resCode
 * and resMsg, or "9999" when the upload failed.
 */
public interface UploadAlbumImageReceiver
{
	public void onAlbumImageUploadFinish(String errCode, String errMsg, String imageUrl);
}
