/* Stand-in for the com.rsa.jsafe toolkit, which no registry serves: a secret key's bytes, made by java.security.SecureRandom. */
package com.rsa.jsafe;

import java.security.SecureRandom;
import java.util.Arrays;

public class JSAFE_SecretKey
{
    public static JSAFE_SecretKey getInstance (String keyAlg, String device)
    {
        return new JSAFE_SecretKey (keyAlg);
    }

    public static JSAFE_SecretKey getInstance (String keyAlg, String device, FIPS140Context fips)
    {
        return new JSAFE_SecretKey (keyAlg);
    }

    private JSAFE_SecretKey (String keyAlg)
    {
        _keyAlg = keyAlg;
    }

    public void generateInit (int [] keyGenParms, SecureRandom random)
    {
        _length = keyGenParms != null ? keyGenParms[0]/8 : _keyAlg.equals ("DES") ? 8 : 24;
        _random = random;
    }

    public void generate()
    {
        _data = new byte [_length];
        _random.nextBytes (_data);
    }

    public byte [] getSecretKeyData()
    {
        return _data.clone();
    }

    public void setSecretKeyData (byte [] data, int offset, int length)
    {
        _data = Arrays.copyOfRange (data, offset, offset + length);
    }

    public void clearSensitiveData()
    {
        if (_data != null)
            Arrays.fill (_data, (byte) 0);
    }

    private String _keyAlg;
    private int _length;
    private SecureRandom _random;
    private byte [] _data;
}
