package com.obvivia.asn1;

/**
 * The constructors are protected and the class is final, so only code in com.obvivia.asn1 can create
 * one.
 */
public final class ControlTableNotFoundException extends AbstractException
{
    protected ControlTableNotFoundException() 
    {
    }
    protected ControlTableNotFoundException(int aCode) 
    {
        super(aCode);
    }
    protected ControlTableNotFoundException(String message) 
    {
        super(message);
    }
}
