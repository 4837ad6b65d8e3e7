/*
 * Collects the shared crypto helpers: two RSA key factories that differ only in padding, a random
 * source, and AES decryption for server replies in the GCM and legacy CBC layouts.
 */
package com.belnovia.client;

import com.belnovia.crypto.wJceEncKeysFactory;
import com.belnovia.jw.Constant;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ciphers of the server exchange: RSA key factories for the current and the legacy padding,
 * and the AES replies keyed by the request's seed.
 */
public class wCrypt
{
	public static final wJceEncKeysFactory wkeyfactory = new wJceEncKeysFactory("RSA", Constant.RSA_OAEP);
	public static final wJceEncKeysFactory wkeyfactoryLegacy = new wJceEncKeysFactory("RSA", Constant.RSA_PKCS1);
	/** The padded block mode of the legacy replies; its IV stands ahead of the ciphertext. */
	public static final String AES_LEGACY = "AES/CBC/PKCS5Padding";
	/**
	 * One generator shared by all callers; getAESData supplies the salt and nonce bytes for
	 * WiKIDToken.
	 */
	private static final SecureRandom random = new SecureRandom();

	public static byte[] getAESData()
	{
		byte[] seed = new byte[16];
		random.nextBytes(seed);
		return seed;
	}

	/**
	 * Decrypts AES-GCM data whose 12-byte nonce stands ahead of the ciphertext.
	 */
	public static byte[] AESDecrypt(byte[] data, byte[] key) throws WikidException
	{
		try {
			Cipher cipher = Cipher.getInstance(Constant.AES_GCM);
			// The nonce is read straight from the first 12 bytes of data; with a 128-bit tag, any
			// change to the reply fails doFinal.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
			return cipher.doFinal(data, 12, data.length - 12);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new WikidException("Invalid Server Response");
		}
	}

	/**
	 * Decrypts legacy AES-CBC data whose 16-byte IV stands ahead of the ciphertext.
	 */
	public static byte[] AESDecryptLegacy(byte[] data, byte[] key) throws WikidException
	{
		try {
			Cipher cipher = Cipher.getInstance(AES_LEGACY);
			// Data under 16 bytes is zero-padded into the IV by copyOf and then fails on the
			// negative length, reported the same way.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
			return cipher.doFinal(data, 16, data.length - 16);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new WikidException("Invalid Server Response");
		}
	}
}
