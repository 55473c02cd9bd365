/* Stand-in for the com.rsa.jsafe toolkit, which no registry serves: an RSA private key. */
package com.rsa.jsafe;

import java.security.PrivateKey;

public class JSAFE_PrivateKey
{
    JSAFE_PrivateKey (PrivateKey key)
    {
        this.key = key;
    }

    public void clearSensitiveData()
    {
        key = null;
    }

    PrivateKey key;
}
