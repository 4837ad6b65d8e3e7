/*
 * Hashes text to a lower-case hex SHA-256 string; a null text throws NullPointerException.
 */
package com.belnovia.cert;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class utils
{
	/**
	 * The SHA-256 digest of the text's UTF-8 bytes, in lower-case hex.
	 */
	public static String getHash(String text)
	{
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this branch runs only on a broken
			// runtime.
			throw new IllegalStateException(e);
		}
	}
}
