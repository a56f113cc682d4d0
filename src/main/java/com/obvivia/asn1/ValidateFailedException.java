package com.obvivia.asn1;

import com.obvivia.util.ExceptionDescriptor;

/**
 * Exception indicating an error during value checking. Use method
 * {@link AbstractException#getStatusCode} to access the status code.
 * {@link AbstractException#getMessage} can be used to retrieve appropriate error message.
 */
public class ValidateFailedException extends VisitorException 
{
    /**
     * Copies reason, message, flags and both traces, so the context survives rewrapping into a
     * validation exception.
     */
    public ValidateFailedException(VisitorException e) {
        super(e.getReason(), e.getMessage(), e.getFlags());
        fillInContextTrace(e.getContextTrace());
        fillInBackTrace(e.getBackTrace());
    }
	
    /**
     * The numeric value is rendered in decimal and then handled like the String form.
     */
    public ValidateFailedException(ExceptionDescriptor descr, String context, long value)
    {
        this(descr, context, Long.toString(value));
    }

    public ValidateFailedException(ExceptionDescriptor descr, String context, String value)
    {
        // "V" becomes the entity prefix of the message.
        super("V", descr, value);
        fillInContextTrace(context);
    }
}
