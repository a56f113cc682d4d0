package com.obvivia.util;

/**
 * Exception to be thrown on OID internationalized resource identifier checking, if the text
 * does not match the expected syntax.
 */
@SuppressWarnings("serial")
public class BadOidIriFormatException extends RuntimeException
{
    public BadOidIriFormatException(String text)
    {
        super(text);
    }
}
