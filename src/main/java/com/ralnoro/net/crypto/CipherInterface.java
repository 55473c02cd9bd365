/*
 * Declares a cipher session over streams: keyExchange agrees keys over a pair of streams first,
 * then encrypt writes cipher text to a stream and decrypt reads a given number of cipher text
 * bytes into a buffer, with the two length methods sizing that cipher text and the buffer.
 */
package com.ralnoro.net.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface CipherInterface
{
    public void keyExchange (InputStream iStream, OutputStream oStream)
            throws IOException, CryptoException;

    public int getCipherTextLength (int plainTextLength);

    public int getMaxPlainTextLength (int cipherTextLength);

    public int encrypt (byte [] plainText, int offset, int length, OutputStream oStream)
            throws IOException, CryptoException;

    public int decrypt (InputStream iStream, int cipherTextLength, byte [] buffer, int offset)
            throws IOException, CryptoException;

    public void close()
            throws CryptoException;
}
