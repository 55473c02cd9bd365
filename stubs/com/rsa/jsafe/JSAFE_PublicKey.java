/* Stand-in for the com.rsa.jsafe toolkit, which no registry serves: an RSA public key, whose key data is { modulus, exponent }, unsigned and big-endian. */
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

public class JSAFE_PublicKey
{
    public static JSAFE_PublicKey getInstance (String pkcsAlgorithm, String device)
    {
        return new JSAFE_PublicKey (null);
    }

    public static JSAFE_PublicKey getInstance (String pkcsAlgorithm, String device, FIPS140Context fips)
    {
        return new JSAFE_PublicKey (null);
    }

    JSAFE_PublicKey (RSAPublicKey key)
    {
        this.key = key;
    }

    public byte [][] getKeyData()
    {
        byte [][] keyData = { unsigned (key.getModulus()), unsigned (key.getPublicExponent()) };
        return keyData;
    }

    public void setKeyData (byte [][] keyData)
            throws JSAFE_Exception
    {
        RSAPublicKeySpec spec = new RSAPublicKeySpec
                (new BigInteger (1, keyData[0]), new BigInteger (1, keyData[1]));
        try { key = (RSAPublicKey) KeyFactory.getInstance ("RSA").generatePublic (spec); }
        catch (GeneralSecurityException e) { throw new JSAFE_Exception (e); }
    }

    public void clearSensitiveData()
    {
        key = null;
    }

    private static byte [] unsigned (BigInteger value)
    {
        byte [] bytes = value.toByteArray();
        return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange (bytes, 1, bytes.length) : bytes;
    }

    RSAPublicKey key;
}
