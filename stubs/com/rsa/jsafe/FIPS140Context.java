/* Stand-in for the com.rsa.jsafe toolkit, which no registry serves: the FIPS 140 context; its mode changes nothing in the JDK algorithms behind the stand-in. */
package com.rsa.jsafe;

public final class FIPS140Context
{
    public FIPS140Context setMode (int mode)
    {
        return this;
    }
}
