/*
 * Checked exception of the crypto package, built from a message or wrapping a cause.
 */
package com.ralnoro.net.crypto;

public class CryptoException
        extends Exception
{
    public CryptoException (String message)
    {
        super (message);
    }

    public CryptoException (Throwable cause)
    {
        super (cause);
    }
}
