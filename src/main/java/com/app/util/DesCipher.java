/*
 * Encrypts a string to Triple DES ciphertext and decrypts it back, with both directions deriving
 * the key from a text passphrase in the same way. Each call stretches the passphrase, builds a
 * DESede key from its UTF-8 bytes and runs a fresh Cipher. Because of this, decrypt recovers only
 * text that was encrypted under the same passphrase.
 */
package com.app.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class DesCipher {
	public static byte[] encrypt(String plaintext, String encryptionKey) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// repeat the key until it is long enough for a DESede key
		while (encryptionKey.length() < 24) {
			// Doubling a 10-character key gives 20, then 40 characters; DESedeKeySpec uses only
			// the first 24 bytes.
			encryptionKey += encryptionKey;
		}
		DESedeKeySpec keyspec = new DESedeKeySpec(encryptionKey.getBytes("UTF8"));
		SecretKey key = SecretKeyFactory.getInstance("DESede").generateSecret(keyspec);

		Cipher cipher = Cipher.getInstance("DESede");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// The plaintext is encoded as UTF-8, matching the decoding in decrypt.
		return cipher.doFinal(plaintext.getBytes("UTF8"));
	}

	public static String decrypt(byte[] encrypted, String encryptionKey) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// repeat the key until it is long enough for a DESede key
		while (encryptionKey.length() < 24) {
			encryptionKey += encryptionKey;
		}

		// Built exactly as in encrypt, so the same passphrase yields the same key bytes.
		DESedeKeySpec keyspec = new DESedeKeySpec(encryptionKey.getBytes("UTF8"));
		SecretKey key = SecretKeyFactory.getInstance("DESede").generateSecret(keyspec);

		Cipher cipher = Cipher.getInstance("DESede");
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] plainTextBytes = cipher.doFinal(encrypted);
		// Decodes with UTF-8 to mirror the encoding in encrypt.
		return new String(plainTextBytes, "UTF8");
	}
}
