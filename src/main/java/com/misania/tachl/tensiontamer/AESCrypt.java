/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding under a class-wide key and a fresh
 * random IV per call. Both the ciphertext and the IV are returned as Base64 text in a JSON object
 * under the keys AESdata and IV, so a receiver holding the same key can decrypt.
 */
package com.misania.tachl.tensiontamer;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class AESCrypt {
	/**
	 * Its default-charset bytes become the key, so it must encode to 16, 24 or 32 bytes, or
	 * cipher.init throws InvalidKeyException.
	 */
	private static String secretKey = "YOUR_AES_KEY_16B";

	public static JSONObject encrypt(String inData)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, InvalidAlgorithmParameterException, JSONException{
		
		SecureRandom rand = new SecureRandom();
		// AES has a 16-byte block, and CBC needs an IV of exactly that length.
		byte randomIV[] = new byte[16];
		rand.nextBytes(randomIV);
		
		SecretKeySpec skey = new SecretKeySpec(secretKey.getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec iv = new IvParameterSpec(randomIV);

		cipher.init(Cipher.ENCRYPT_MODE, skey, iv);
		byte[] encryptedResults = cipher.doFinal(inData.getBytes());
		
		String cipherText64 = Base64.encodeToString(encryptedResults, Base64.NO_WRAP);
		String iv64 = Base64.encodeToString(randomIV, Base64.NO_WRAP);
		
		JSONObject j = new JSONObject();
		j.put("AESdata", cipherText64);
		j.put("IV", iv64);

		return j;
	}

}
