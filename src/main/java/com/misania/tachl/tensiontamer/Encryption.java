/*
 * Builds an AES key from a password's SHA-256 digest when constructed; any failure there,
 * including the NullPointerException of a null password, is rethrown as IllegalStateException.
 */
package com.misania.tachl.tensiontamer;

import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

/**
 * Holds an AES key derived from a password (the SHA-256 of its UTF-8 bytes).
 */
public class Encryption {
	private SecretKeySpec key;

	public Encryption(String password) {
		try {
			key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8")), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
