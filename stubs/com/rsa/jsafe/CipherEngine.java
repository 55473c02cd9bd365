/* Stand-in for the com.rsa.jsafe toolkit, which no registry serves: the javax.crypto.Cipher that
   JSAFE_SymmetricCipher and JSAFE_AsymmetricCipher run on; ReInit starts again from the same key and IV. */
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.Cipher;

abstract class CipherEngine
{
    CipherEngine (String transformation)
            throws JSAFE_Exception
    {
        try { cipher = Cipher.getInstance (transformation); }
        catch (GeneralSecurityException e) { throw new JSAFE_Exception (e); }
    }

    void init (int mode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
            throws JSAFE_Exception
    {
        _mode = mode;
        _key = key;
        _spec = spec;
        _random = random;
        reInit();
    }

    public void encryptReInit()
            throws JSAFE_Exception
    {
        reInit();
    }

    public void decryptReInit()
            throws JSAFE_Exception
    {
        reInit();
    }

    private void reInit()
            throws JSAFE_Exception
    {
        try { cipher.init (_mode, _key, _spec, _random); }
        catch (GeneralSecurityException e) { throw new JSAFE_Exception (e); }
    }

    byte [] doFinal()
            throws JSAFE_Exception
    {
        try { return cipher.doFinal(); }
        catch (GeneralSecurityException e) { throw new JSAFE_Exception (e); }
    }

    public int decryptUpdate (byte [] input, int offset, int length, byte [] output, int outOffset)
    {
        return copy (cipher.update (input, offset, length), output, outOffset);
    }

    public int decryptFinal (byte [] output, int offset)
            throws JSAFE_Exception
    {
        return copy (doFinal(), output, offset);
    }

    static int copy (byte [] bytes, byte [] output, int offset)
    {
        if (bytes == null)
            return 0;

        System.arraycopy (bytes, 0, output, offset, bytes.length);
        return bytes.length;
    }

    public void clearSensitiveData()
    {
        _key = null;
    }

    Cipher cipher;
    private int _mode;
    private Key _key;
    private AlgorithmParameterSpec _spec;
    private SecureRandom _random;
}
