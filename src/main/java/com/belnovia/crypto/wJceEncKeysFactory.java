/*
 * Builds wJceEncKeys bound to one key algorithm and one cipher, either from a fresh pair or from
 * stored bytes, and reads the length-prefixed key blocks that wJceEncKeys writes.
 */
package com.belnovia.crypto;

import com.belnovia.jw.Constant;

import java.io.DataInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Makes wJceEncKeys for one key algorithm and cipher; keys are X.509 (public) and PKCS#8
 * (private) bytes, written as a length word and the bytes.
 */
public class wJceEncKeysFactory extends wEncKeysFactory
{
	private final String keyAlg;
	private final String cipherAlg;

	public wJceEncKeysFactory(String keyAlg, String cipherAlg)
	{
		this.keyAlg = keyAlg;
		this.cipherAlg = cipherAlg;
	}

	@Override
	public wEncKeys generatePair() throws wCryptoException
	{
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(keyAlg);
			// Key size is Constant.TOKEN_RSA_KEY_SIZE, which in turn sets the block sizes used in
			// wJceEncKeys.
			generator.initialize(Constant.TOKEN_RSA_KEY_SIZE);
			KeyPair pair = generator.generateKeyPair();
			return new wJceEncKeys(cipherAlg, pair.getPublic(), pair.getPrivate());
		} catch (GeneralSecurityException e) {
			throw new wCryptoException(e);
		}
	}

	@Override
	public wEncKeys create(byte[] pubKey, byte[] privKey) throws wCryptoException
	{
		try {
			// A null private part gives public-only keys; malformed bytes or a null public part
			// surface as wCryptoException.
			KeyFactory factory = KeyFactory.getInstance(keyAlg);
			return new wJceEncKeys(cipherAlg, factory.generatePublic(new X509EncodedKeySpec(pubKey)),
					privKey == null ? null : factory.generatePrivate(new PKCS8EncodedKeySpec(privKey)));
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new wCryptoException(e);
		}
	}

	@Override
	public byte[] readPubKeyBytes(DataInputStream dis) throws IOException
	{
		return readBytes(dis);
	}

	@Override
	public byte[] readPrivKeyBytes(DataInputStream dis) throws IOException
	{
		return readBytes(dis);
	}

	private static byte[] readBytes(DataInputStream dis) throws IOException
	{
		int len = dis.readInt();
		// Rejects negative lengths and any length longer than available() reports, before
		// allocating; this holds for the in-memory stream of WiKIDToken.open, where available() is
		// the exact remainder.
		if (len < 0 || len > dis.available()) {
			throw new IOException("Invalid key length " + len);
		}
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		return bytes;
	}
}
