/*
 * Decrypts text stored in the library's data files, turning Base64 DES ciphertext back into a
 * UTF-8 string.
 */
package com.skt.gamecenter.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringUtility
{
	/**
	 * The cipher of the library's data files: text is Base64 of DES/ECB/PKCS5Padding under the
	 * key's bytes. Input that isn't so encrypted throws.
	 */
	public static String decrypt(String key, String text) throws Exception
	{
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("utf-8"), "DES"));

		// Malformed Base64 makes decode throw IllegalArgumentException. doFinal checks and strips
		// the padding, so text not encrypted under this key nearly always throws rather than
		// giving garbage.
		return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "utf-8");
	}
}
