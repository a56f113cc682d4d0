package com.obvivia.asn1printer;

import com.obvivia.asn1.VisitorException;
import com.obvivia.util.ExceptionDescriptor;

/**
 * A DataPrinterException describes all exceptions thrown during printing.
 */
public class DataPrinterException extends VisitorException
{
/**
 * Constructor.
 *
 * @param descriptor The descriptor for this error.
 *
 * @param ctrace The contextTrace for this error.
 *
 * @param message The message for this error.
 */
protected DataPrinterException(ExceptionDescriptor descriptor, String ctrace, String message)
    {
    super("P", descriptor, message);
    fillInContextTrace(ctrace);
    }

/**
 * Wraps another exception: its message becomes this error's message, it is recorded as the back
 * trace, and no context trace is set.
 */
public DataPrinterException(Exception ex)
    {
    this(ExceptionDescriptor._other_error, null, ex.getMessage());
    fillInBackTrace(ex);
    }

}
