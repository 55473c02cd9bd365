/* Stand-in for the com.rsa.jsafe toolkit, which no registry serves: an RSA key pair made by java.security.KeyPairGenerator. */
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

public class JSAFE_KeyPair
{
    public static JSAFE_KeyPair getInstance (String keyAlg, String device)
            throws JSAFE_Exception
    {
        try { return new JSAFE_KeyPair (KeyPairGenerator.getInstance (keyAlg)); }
        catch (GeneralSecurityException e) { throw new JSAFE_Exception (e); }
    }

    public static JSAFE_KeyPair getInstance (String keyAlg, String device, FIPS140Context fips)
            throws JSAFE_Exception
    {
        return getInstance (keyAlg, device);
    }

    private JSAFE_KeyPair (KeyPairGenerator generator)
    {
        _generator = generator;
    }

    /** keyGenParms: { modulus bits, public exponent }. */
    public void generateInit (int [] keyGenParms, SecureRandom random)
            throws JSAFE_Exception
    {
        try
        {
            _generator.initialize (new RSAKeyGenParameterSpec
                    (keyGenParms[0], BigInteger.valueOf (keyGenParms[1])), random);
        }
        catch (GeneralSecurityException e) { throw new JSAFE_Exception (e); }
    }

    public void generate()
    {
        KeyPair pair = _generator.generateKeyPair();
        _publicKey = new JSAFE_PublicKey ((RSAPublicKey) pair.getPublic());
        _privateKey = new JSAFE_PrivateKey (pair.getPrivate());
    }

    public JSAFE_PublicKey getPublicKey()
    {
        return _publicKey;
    }

    public JSAFE_PrivateKey getPrivateKey()
    {
        return _privateKey;
    }

    private KeyPairGenerator _generator;
    private JSAFE_PublicKey _publicKey;
    private JSAFE_PrivateKey _privateKey;
}
