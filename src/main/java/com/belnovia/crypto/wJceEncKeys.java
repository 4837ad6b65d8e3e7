/*
 * Wraps a JCE RSA key pair for the wEncKeys interface. Payloads are split into key-sized pieces
 * before encrypting, and the blocks are joined again on decryption. cipherAlg decides the padding
 * and with it the plaintext room per block; the private key may be null, which leaves only
 * encryption and public-key export.
 */
package com.belnovia.crypto;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;

import javax.crypto.Cipher;

/**
 * wEncKeys over the JCE: encrypts with the public key and decrypts with the private key, one RSA
 * block at a time, so payloads longer than one block work.
 */
public class wJceEncKeys extends wEncKeys
{
	private final String cipherAlg;
	private final PublicKey pubKey;
	private final PrivateKey privKey;

	public wJceEncKeys(String cipherAlg, PublicKey pubKey, PrivateKey privKey)
	{
		this.cipherAlg = cipherAlg;
		this.pubKey = pubKey;
		this.privKey = privKey;
	}

	public PublicKey getPublicKey()
	{
		return pubKey;
	}

	@Override
	public byte[] exportPubKey()
	{
		return pubKey.getEncoded();
	}

	@Override
	public byte[] exportPrivKey()
	{
		return privKey == null ? null : privKey.getEncoded();
	}

	@Override
	public byte[] packagePayload(byte[] theData) throws wCryptoException
	{
		// A 2048-bit modulus gives 256-byte blocks, so OAEP leaves 190 plaintext bytes per block
		// and PKCS#1 leaves 245; a 400-byte payload becomes three OAEP blocks, 768 bytes.
		int blockSize = (((RSAKey) pubKey).getModulus().bitLength() + 7) / 8;
		// OAEP with SHA-256 takes 2 * 32 + 2 bytes of each block, PKCS#1 v1.5 takes 11.
		int chunk = blockSize - (cipherAlg.contains("OAEP") ? 66 : 11);
		return crypt(Cipher.ENCRYPT_MODE, pubKey, theData, chunk);
	}

	@Override
	public byte[] unpackagePayload(byte[] xData) throws wCryptoException
	{
		if (privKey == null) {
			throw new wCryptoException("No private key to decrypt with");
		}
		// Ciphertext is cut into whole modulus-sized blocks, so its length must be a multiple of
		// the block size.
		return crypt(Cipher.DECRYPT_MODE, privKey, xData, (((RSAKey) privKey).getModulus().bitLength() + 7) / 8);
	}

	private byte[] crypt(int mode, java.security.Key key, byte[] data, int chunk) throws wCryptoException
	{
		try {
			Cipher cipher = Cipher.getInstance(cipherAlg);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int off = 0;
			// The do-while runs once even for empty data, so an empty payload still yields one
			// encrypted block.
			do {
				int len = Math.min(chunk, data.length - off);
				cipher.init(mode, key);
				out.write(cipher.doFinal(data, off, len));
				off += len;
			} while (off < data.length);
			return out.toByteArray();
		} catch (GeneralSecurityException | IOException e) {
			throw new wCryptoException(e);
		}
	}

	@Override
	public void writePubKeyBytes(DataOutputStream dos) throws IOException
	{
		writeBytes(dos, exportPubKey());
	}

	@Override
	public void writePrivKeyBytes(DataOutputStream dos) throws IOException
	{
		// Needs a private key; with none, exportPrivKey is null and writeBytes throws
		// NullPointerException.
		writeBytes(dos, exportPrivKey());
	}

	private static void writeBytes(DataOutputStream dos, byte[] bytes) throws IOException
	{
		dos.writeInt(bytes.length);
		dos.write(bytes);
	}
}
