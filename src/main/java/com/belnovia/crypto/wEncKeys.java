package com.belnovia.crypto;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * wEncKeys is a generic abstract class for the
 * desired <code>Encryption Algorithm</code> to implement.
 * <p>
 * A concrete implementation of this class will implement
 * the Cipher functionality required to encrypt the payload
 * data and send it to the server.
 * <p>
 */
public abstract class wEncKeys
{
	/**
	 * Returns the user's public key bytes
	 */
	public abstract byte[] exportPubKey();
	
	/**
	 * Returns the user's private key bytes
	 */
	public abstract byte[] exportPrivKey();
	
	/**
	 * Returns the decrypted payload
	 * @return decrypted payload
	 */
	public abstract byte[] unpackagePayload(byte[] xData)
		throws wCryptoException;
	
	/**
	 * This is the main method responsible for protecting the
	 * payload data according to the configured encryption
	 * algorithm. Differences to encryption/decryption parameters
	 * are abstracted internally by the underlying implementation.
	 * <br><br>
	 * @return encrypted payload data
	 */
	public abstract byte[] packagePayload(byte[] theData) 
		throws wCryptoException;
		
    /**
     * Counterpart of wEncKeysFactory.readPubKeyBytes; whatever layout is written here must be what
     * that method reads back.
     */
    public abstract void writePubKeyBytes(DataOutputStream dos) 
		throws IOException;
		
    /**
     * Counterpart of wEncKeysFactory.readPrivKeyBytes; the written layout and that reader must
     * change together.
     */
    public abstract void writePrivKeyBytes(DataOutputStream dos)
    	throws IOException;
    	    	
}
