/*
 * Turns strings into the API's digest and cipher text, reading every string as UTF-8. getMD5 and
 * getSHA256 both go through digest. On any exception each method logs through CyroliaSDK.ftlog and
 * returns "" instead of throwing.
 */
package hk.com.cyrolia.funtownsdk;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The API's encodings: MD5 / SHA-256 as lower-case hex, and AES-128 (CBC, PKCS5 padding) as Base64.
 */
class ApiCrypt {
	static String getMD5(String message) {
		return digest("MD5", message);
	}

	static String getSHA256(String message) {
		return digest("SHA-256", message);
	}

	static String encryptDataByAES128(String data, String key, String iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The key's UTF-8 byte count sets the AES key size, 16 bytes for AES-128. A key that
			// is not 16, 24 or 32 bytes, or an IV that is not 16 bytes, makes init throw, and the
			// caller gets "".
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv.getBytes("UTF-8")));
			return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			CyroliaSDK.ftlog(e.toString());
			// Callers get "" on failure, so an empty result has to be checked before it is sent.
			return "";
		}
	}

	private static String digest(String algorithm, String message) {
		try {
			byte[] hash = MessageDigest.getInstance(algorithm).digest(message.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// Masking with 0xff makes the byte unsigned before formatting. For example, byte
				// -1 becomes 255, which prints as "ff". Each byte gives two digits, so MD5 yields
				// 32 characters and SHA-256 yields 64.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			CyroliaSDK.ftlog(e.toString());
			return "";
		}
	}
}
