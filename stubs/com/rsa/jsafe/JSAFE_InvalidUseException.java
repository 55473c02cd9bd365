/* Stand-in for the com.rsa.jsafe toolkit, which no registry serves: thrown where the toolkit is used out of turn. */
package com.rsa.jsafe;

public class JSAFE_InvalidUseException
        extends JSAFE_Exception
{
    public JSAFE_InvalidUseException (String message)
    {
        super (message);
    }
}
