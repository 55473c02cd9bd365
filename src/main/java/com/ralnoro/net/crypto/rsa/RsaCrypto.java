/*
 * Makes RsaCipher sessions for one algorithm name and holds the public tuning fields and the
 * single SecureRandom they share. getCipher builds a cipher bound to this object and keeps it in a
 * list until close(cipher) removes it. The package-private helpers generate RSA key pairs and
 * random bytes from the shared generator.
 */
package com.ralnoro.net.crypto.rsa;

import com.rsa.jsafe.FIPS140Context;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_KeyPair;
import com.ralnoro.net.crypto.CipherInterface;
import com.ralnoro.net.crypto.CryptoException;

import java.security.SecureRandom;
import java.util.Vector;

public class RsaCrypto
{
    public RsaCrypto (String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    public synchronized CipherInterface getCipher()
            throws CryptoException
    {
        // getCipher and close both lock this object, so registering and forgetting ciphers never
        // interleave.
        RsaCipher cipher = new RsaCipher (this);
        ciphers.add (cipher);
        return cipher;
    }

    synchronized void close (RsaCipher cipher)
    {
        ciphers.remove (cipher);
    }

    JSAFE_KeyPair getKeyPair (int keyLength, FIPS140Context fips)
            throws JSAFE_Exception
    {
        // A FIPS context selects the three-argument overload; either way the key pair comes from
        // the cryptoDevice field as it stands at call time.
        JSAFE_KeyPair keyPair =
            fips != null
            ? JSAFE_KeyPair.getInstance ("RSA", cryptoDevice, fips)
            : JSAFE_KeyPair.getInstance ("RSA", cryptoDevice);

        // The parameters are { modulus bits, public exponent }, so the defaults give { 1024, 65537
        // }.
        int [] keyGenParms = { keyLength, pkcsExponent };
        keyPair.generateInit (keyGenParms, _random);
        keyPair.generate();
        return keyPair;
    }

    SecureRandom getPseudoRandomNumberGenerator()
    {
        return _random;
    }

    /**
     * Draws into a temporary array and copies it to buffer[offset, offset + length), so buffer
     * must have that room or arraycopy throws IndexOutOfBoundsException.
     */
    void generateRandomBytes (byte [] buffer, int offset, int length)
    {
        byte [] bytes = new byte [length];
        _random.nextBytes (bytes);
        System.arraycopy (bytes, 0, buffer, offset, length);
    }

    /**
     * With these defaults the test expects the cipher to describe itself as RSA/PKCS1Padding/1024.
     */
    public int rsaKeyLength = 1024;
    public int pkcsExponent = 65537;
    public String pkcsPadding = "PKCS1Padding";
    public int rc4KeyLength = 128;
    public int rc4KeyDataLen = 128;
    public String feedbackMode = "CBC";
    public String skcsPadding = "PKCS5Padding";
    public String hashAlgorithm = "SHA1";
    public String cryptoDevice = "Java";

    /**
     * Every cipher from getCipher stays here until close(cipher); the test checks that
     * CipherInterface.close removes it.
     */
    final Vector<RsaCipher> ciphers = new Vector<RsaCipher>();

    private String _name;
    /**
     * One generator per RsaCrypto, used for key pair generation and generateRandomBytes, and
     * handed out by getPseudoRandomNumberGenerator.
     */
    private SecureRandom _random = new SecureRandom();
}
