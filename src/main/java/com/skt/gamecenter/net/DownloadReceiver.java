/*
 * A one-method callback through which a finished file download delivers its bytes and its status.
 */
package com.skt.gamecenter.net;

/**
 * What a game hands to FileManager.getDownLoadFile. errCode is "0000" on success and "9999" on
 * failure, with data null.
 */
public interface DownloadReceiver
{
	public void onDownloadFinish(byte[] data, String errCode, String errMsg);
}
