/*
 * Checked exception for the crypto key and payload operations, carrying an optional message and
 * cause.
 */
package com.belnovia.crypto;

public class wCryptoException extends Exception
{

    public wCryptoException()
    {
    }

    public wCryptoException(String s)
    {
        super(s);
    }

    public wCryptoException(Throwable cause)
    {
        super(cause);
    }

    public wCryptoException(String message, Throwable cause) {
        super(message, cause);
    }

}
