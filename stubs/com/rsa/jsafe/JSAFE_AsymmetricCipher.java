/* Stand-in for the com.rsa.jsafe toolkit, which no registry serves: an RSA cipher on javax.crypto, named as "RSA/PKCS1Padding". */
package com.rsa.jsafe;

import java.security.SecureRandom;
import javax.crypto.Cipher;

public class JSAFE_AsymmetricCipher
        extends CipherEngine
{
    public static JSAFE_AsymmetricCipher getInstance (String asymmetricCipher, String device)
            throws JSAFE_Exception
    {
        return new JSAFE_AsymmetricCipher (asymmetricCipher.replaceFirst ("/", "/ECB/"));
    }

    public static JSAFE_AsymmetricCipher getInstance (String asymmetricCipher, String device, FIPS140Context fips)
            throws JSAFE_Exception
    {
        return getInstance (asymmetricCipher, device);
    }

    private JSAFE_AsymmetricCipher (String transformation)
            throws JSAFE_Exception
    {
        super (transformation);
    }

    public void encryptInit (JSAFE_PublicKey key, SecureRandom random)
            throws JSAFE_Exception
    {
        init (Cipher.ENCRYPT_MODE, key.key, null, random);
    }

    public byte [] encryptUpdate (byte [] input, int offset, int length)
    {
        byte [] output = cipher.update (input, offset, length);
        return output != null ? output : new byte [0];
    }

    public byte [] encryptFinal()
            throws JSAFE_Exception
    {
        return doFinal();
    }

    public void decryptInit (JSAFE_PrivateKey key)
            throws JSAFE_Exception
    {
        init (Cipher.DECRYPT_MODE, key.key, null, null);
    }
}
