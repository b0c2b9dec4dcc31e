package com.eg;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the values that the ini files store encrypted, such as sql.password in eg_db.ini:
 * AES/ECB/PKCS5Padding under the key below, over Base64 text.
 */
public class EgCrypt {

	/**
	 * Sixteen ASCII bytes, so the cipher runs as AES-128.
	 */
	private static final byte[] KEY = "UpgradeUtilKey16".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Returns the plain UTF-8 text, or an empty string when the value cannot be decrypted.
	 */
	public static String decrypt(String encrypted) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
			// so a value wrapped over lines still decodes.
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), "UTF-8");
		} catch (Exception e) {
			System.out.println("Unable to decrypt the value : " + e);
			// A caller cannot tell this failure from a value that decrypts to empty text. The
			// cause is only printed.
			return "";
		}
	}
}
