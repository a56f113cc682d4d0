package com.obvivia.asn1;

/** Thrown when the encoder does not support encoding. */
public final class EncodeNotSupportedException extends Exception
{
    protected EncodeNotSupportedException()
    {
    }
    
    protected EncodeNotSupportedException(String msg)
    {
        super(msg);
    }
}
