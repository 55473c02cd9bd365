/* Stand-in for the com.rsa.jsafe toolkit, which no registry serves: a message digest on java.security.MessageDigest ("SHA1" is SHA-1). */
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public class JSAFE_MessageDigest
{
    public static JSAFE_MessageDigest getInstance (String digest, String device)
            throws JSAFE_Exception
    {
        try
        {
            String name = digest.startsWith ("SHA") && digest.indexOf ('-') < 0
                    ? "SHA-" + digest.substring (3) : digest;
            return new JSAFE_MessageDigest (MessageDigest.getInstance (name));
        }
        catch (GeneralSecurityException e) { throw new JSAFE_Exception (e); }
    }

    public static JSAFE_MessageDigest getInstance (String digest, String device, FIPS140Context fips)
            throws JSAFE_Exception
    {
        return getInstance (digest, device);
    }

    private JSAFE_MessageDigest (MessageDigest digest)
    {
        _digest = digest;
    }

    public int getDigestSize()
    {
        return _digest.getDigestLength();
    }

    public void digestInit()
    {
        _digest.reset();
    }

    public void digestUpdate (byte [] data, int offset, int length)
    {
        _digest.update (data, offset, length);
    }

    public void digestFinal (byte [] output, int offset)
            throws JSAFE_Exception
    {
        try { _digest.digest (output, offset, _digest.getDigestLength()); }
        catch (GeneralSecurityException e) { throw new JSAFE_Exception (e); }
    }

    public void clearSensitiveData()
    {
        _digest.reset();
    }

    private MessageDigest _digest;
}
