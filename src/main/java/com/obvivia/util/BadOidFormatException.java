package com.obvivia.util;

/**
 * Exception to be thrown on OBJECT IDENTIFIER data parsing, if the text
 * specification of the object does not match the expected format.
 */
@SuppressWarnings("serial")
public class BadOidFormatException extends RuntimeException
{
    /**
     * Unchecked, so callers need not declare it. This form carries no message.
     */
    public BadOidFormatException()
    {
        super();
    }

    public BadOidFormatException(String text)
    {
        super(text);
    }
}
