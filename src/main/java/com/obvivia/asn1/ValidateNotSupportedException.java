package com.obvivia.asn1;

/**
 * Indicates that validation is not supported.
 */
public final class ValidateNotSupportedException extends Exception 
{
	/**
	 * Constructors are protected and the class is final, so only code in this package can create
	 * it.
	 */
	protected ValidateNotSupportedException()
	{
	}

    protected ValidateNotSupportedException(String message)
    {
        super (message);
    }
}
