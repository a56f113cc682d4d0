package com.obvivia.validator;

import com.obvivia.asn1.VisitorException;
import com.obvivia.util.ExceptionDescriptor;

/**
 * Wraps validation failures. Bit 0x8 of mFlags marks a warning and bit 0x10 marks a fatal error.
 */
public class ConstraintCheckerException extends VisitorException {
    /**
     * Flags for warning and fatal error.
     */
    protected int mFlags;

    /**
     * Constructor that makes a ConstraintCheckerException instance with the given parameters.
     * @param descriptor The exception descriptor.
     * @param context The context trace or null.
     */
    public ConstraintCheckerException(ExceptionDescriptor descriptor, String context) {
        // No additional message is given.
        this(descriptor, context, (String) null);
    }

    /**
     * Constructor that makes a ConstraintCheckerException instance with the given parameters.
     * @param descriptor The exception descriptor.
     * @param context The context trace or null.
     * @param value The long value that appears in the exception messages.
     */
    public ConstraintCheckerException(ExceptionDescriptor descriptor, String context,
                                      long value) {
        // The long appears in the message as its decimal text.
        this(descriptor, context, Long.toString(value));
    }

    /**
     * Constructor that makes a ConstraintCheckerException instance with the given parameters.
     * @param descriptor The exception descriptor.
     * @param context The context trace or null.
     * @param msg The additional message that appears in the exception messages.
     */
    public ConstraintCheckerException(ExceptionDescriptor descriptor, String context,
                                      String msg) {
        super("V", descriptor, msg);
        mFlags = descriptor.getFlags();
        fillInContextTrace(context);
    }

    /**
     * Copies reason, message, flags, context trace and back trace from another VisitorException,
     * so the failure keeps its details when it is rethrown as this type.
     */
    public ConstraintCheckerException(VisitorException ee) {
        super(ee.getReason(), ee.getMessage(), ee.getFlags());
        mFlags = ee.getFlags();
        fillInContextTrace(ee.getContextTrace());
        fillInBackTrace(ee.getBackTrace());
    }

    /**
     * Returns true if the exception indicates a warning condition and false otherwise.
     *
     * @return true if the exception indicates a warning condition and false otherwise.
     */
    @Override
    public boolean isWarning()  /* override */ {
        // Bit 0x8 only; other bits do not affect this answer.
        return (mFlags & 0x8) != 0;
    }

    /**
     * Returns true if the exception indicates a fatal error condition and false otherwise.
     *
     * @return true if the exception indicates a fatal error condition and false otherwise.
     */
    @Override
    public boolean isFatal()  /* override */ {
        // Bit 0x10 only; it is independent of the warning bit.
        return (mFlags & 0x10) != 0;
    }

    /**
     * Returns either the exception itself, if it happens to be a ConstraintCheckerException, or
     * wraps the given exception in a new ConstraintCheckerException.
     */
    public static ConstraintCheckerException wrapException(Exception ee) {
        // The same instance is returned rather than wrapped again, so its descriptor and traces
        // stay unchanged.
        if (ee instanceof ConstraintCheckerException) {
            return (ConstraintCheckerException) ee;
        }
        // Any other exception becomes _other_error, with its toString() as the message and the
        // exception itself recorded in the back trace.
        return wrapException(new ConstraintCheckerException(
                        ExceptionDescriptor._other_error, null, ee.toString()), ee);
    }

    /**
     * Wraps the specified code-specific exception in the given ConstraintCheckerException.
     *
     * @param ee  the ConstraintCheckerException which will serve as a wrapper.
     * @param ce  the original exception to be wrapped.
     *
     * @return the wrapper exception.
     */
    public static ConstraintCheckerException wrapException(ConstraintCheckerException ee, Exception ce) {
        // The wrapper is returned as it is, so callers can write "throw wrapException(...)".
        ee.fillInBackTrace(ce);
        return ee;
    }
}
