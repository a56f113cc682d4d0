package com.obvivia.asn1;

/**
 * Thrown to indicate that an {@code ObjectIdentifier} cannot be constructed due to an invalid dotted decimal string.
 * @see ObjectIdentifier
 */
public final class BadObjectIdentifierException extends Exception
{
    /**
     * The class is final, so these protected constructors can only be used from within
     * com.obvivia.asn1.
     */
    protected BadObjectIdentifierException()
    {
    }

    protected BadObjectIdentifierException(String message)
    {
        super(message);
    }
}
