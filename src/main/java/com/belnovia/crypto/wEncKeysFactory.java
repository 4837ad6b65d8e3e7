/*
 * Abstract factory producing wEncKeys objects, either as a freshly generated pair or rebuilt from
 * stored public and private key bytes.
 */
package com.belnovia.crypto;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class wEncKeysFactory
{
	public abstract wEncKeys generatePair() throws wCryptoException;
	
	public abstract wEncKeys create(byte[] pubKey, byte[] privKey) throws wCryptoException;

	public abstract byte[] readPubKeyBytes(DataInputStream dis) throws IOException;
	
	public abstract byte[] readPrivKeyBytes(DataInputStream dis) throws IOException;
	
}
