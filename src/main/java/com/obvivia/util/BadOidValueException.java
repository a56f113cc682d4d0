package com.obvivia.util;

/**
 * Exception to be thrown if the value of an object identifier is invalid.
 */
@SuppressWarnings("serial")
public class BadOidValueException extends RuntimeException
{
    /**
     * Unchecked, so callers need not declare it. This form carries no message.
     */
    public BadOidValueException()
    {
        super();
    }

    public BadOidValueException(String text)
    {
        super(text);
    }
}
