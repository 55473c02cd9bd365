/* Stand-in for the com.rsa.jsafe toolkit, which no registry serves: a FIPS-capable toolkit's entry point. */
package com.rsa.jsafe;

public final class CryptoJ
{
    public static FIPS140Context getFIPS140Context()
            throws JSAFE_InvalidUseException
    {
        return new FIPS140Context();
    }
}
