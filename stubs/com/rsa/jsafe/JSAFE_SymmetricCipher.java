/* Stand-in for the com.rsa.jsafe toolkit, which no registry serves: a symmetric cipher on javax.crypto,
   named as "AES256/CBC/PKCS5Padding", "DES/...", "3DES_EDE/...", "RC2-<effective key bits>/..." or "RC4". */
package com.rsa.jsafe;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JSAFE_SymmetricCipher
        extends CipherEngine
{
    public static JSAFE_SymmetricCipher getInstance (String transform, String device)
            throws JSAFE_Exception
    {
        String alg = transform.split ("/")[0];
        String javaAlg = alg.startsWith ("AES") ? "AES" : alg.equals ("3DES_EDE") ? "DESede"
                : alg.startsWith ("RC2") ? "RC2" : alg.equals ("RC4") ? "ARCFOUR" : alg;
        int effectiveBits = javaAlg.equals ("RC2") ? Integer.parseInt (alg.substring (4)) : 0;
        return new JSAFE_SymmetricCipher (javaAlg, transform.substring (alg.length()), effectiveBits);
    }

    public static JSAFE_SymmetricCipher getInstance (String transform, String device, FIPS140Context fips)
            throws JSAFE_Exception
    {
        return getInstance (transform, device);
    }

    private JSAFE_SymmetricCipher (String javaAlg, String modeAndPadding, int effectiveBits)
            throws JSAFE_Exception
    {
        super (javaAlg + modeAndPadding);
        _javaAlg = javaAlg;
        _effectiveBits = effectiveBits;
    }

    public void setIV (byte [] iv, int offset, int length)
    {
        _iv = new byte [length];
        System.arraycopy (iv, offset, _iv, 0, length);
    }

    /** A block cipher pads to the next whole block, always adding at least one byte. */
    public int getOutputBufferSize (int length)
    {
        int blockSize = cipher.getBlockSize();
        return blockSize == 0 ? length : (length / blockSize + 1) * blockSize;
    }

    public void encryptInit (JSAFE_SecretKey key)
            throws JSAFE_Exception
    {
        init (Cipher.ENCRYPT_MODE, key);
    }

    public void decryptInit (JSAFE_SecretKey key)
            throws JSAFE_Exception
    {
        init (Cipher.DECRYPT_MODE, key);
    }

    private void init (int mode, JSAFE_SecretKey key)
            throws JSAFE_Exception
    {
        init (mode, new SecretKeySpec (key.getSecretKeyData(), _javaAlg),
              _effectiveBits > 0 ? new RC2ParameterSpec (_effectiveBits, _iv)
              : _iv != null ? new IvParameterSpec (_iv) : null, null);
    }

    public int encryptUpdate (byte [] input, int offset, int length, byte [] output, int outOffset)
    {
        return copy (cipher.update (input, offset, length), output, outOffset);
    }

    public int encryptFinal (byte [] output, int offset)
            throws JSAFE_Exception
    {
        return copy (doFinal(), output, offset);
    }

    public void clearSensitiveData()
    {
        super.clearSensitiveData();
        _iv = null;
    }

    private String _javaAlg;
    private int _effectiveBits;
    private byte [] _iv;
}
