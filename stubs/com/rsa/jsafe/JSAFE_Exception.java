/* Stand-in for the com.rsa.jsafe toolkit, which no registry serves: the toolkit's checked exception. */
package com.rsa.jsafe;

public class JSAFE_Exception
        extends Exception
{
    public JSAFE_Exception (String message)
    {
        super (message);
    }

    public JSAFE_Exception (Throwable cause)
    {
        super (cause);
    }
}
