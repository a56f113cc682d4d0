package com.obvivia.asn1;

/** Thrown when the decoder does not support decoding. */
public final class DecodeNotSupportedException extends Exception
{
    /**
     * The class is final and its constructors protected, so only code in com.obvivia.asn1 can create
     * it.
     */
    protected DecodeNotSupportedException() {
    }
    
    protected DecodeNotSupportedException(String msg) {
        super(msg);
    }
}
