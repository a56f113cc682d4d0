package com.obvivia.coders;

import com.obvivia.asn1.EncodeFailedException;
import com.obvivia.asn1.VisitorException;
import com.obvivia.util.ExceptionDescriptor;

/**
 * EncoderExcepton is base class for all encoding-related
 * exceptions in the Java runtime.
 */
public class EncoderException extends EncodeFailedException {
    /**
     * Creates a new instance of {@code EncoderException} with empty error message.
     *@param reason reason code.
     *@param contextTrace string holding field-level context trace in a user readable form.
     */
    public EncoderException(ExceptionDescriptor reason, String contextTrace) {
	// The cast picks the String overload; a null argument means no message argument.
	this (reason, contextTrace, (String)null);
    }

    /**
     * Creates a new instance of {@code EncoderException} with non empty error message.
     *@param reason reason code.
     *@param contextTrace string holding field-level context trace in a user readable form.
     *@param arg argument for error message format.
     */
    public EncoderException(ExceptionDescriptor reason, String contextTrace, long arg) {
	// The long becomes decimal text so all constructors share the String path.
	this (reason, contextTrace,  Long.toString(arg));
    }

    /**
     * Creates a new instance of {@code EncoderException} with non empty error message.
     *@param reason reason code.
     *@param contextTrace string holding field-level context trace in a user readable form.
     *@param arg argument for error message format.
     */
    public EncoderException(ExceptionDescriptor reason, String contextTrace, String arg) {
	// This passes "E" where DecoderException passes "D".
	super("E", reason , arg);
	fillInContextTrace (contextTrace);
    }

    /**
     * Converting VisitorException to EncoderException.
     *@param e visitor exception
     */
    public EncoderException (VisitorException e){
        // Reason, message and flags come from the visitor exception unchanged; getReason still
        // applies its range mapping.
        super (e.getReason(), e.getMessage(), e.getFlags());
        fillInContextTrace(e.getContextTrace());
        fillInBackTrace(e.getBackTrace());
    }

   /**
    * Converts a general Exception to EncoderException.
    * In the simplest case returns same object without changes, if EncoderException passed.
    * If not, creates new exception and loads it with backTrace
    *@param e Exception to convert
    */
    public static EncoderException wrapException (Exception e) {
        // An EncoderException passes through untouched, so repeated wrapping keeps the first
        // reason and back trace.
        if (e instanceof EncoderException) return (EncoderException) e;

        // Any other exception becomes _other_error with no context trace and e.toString() as the
        // message argument.
        EncoderException encoderException = new EncoderException (
                                 ExceptionDescriptor._other_error,
                                 null, e.toString());
        return wrapException(encoderException, e);
    }

   /**
    * Converts a general Exception to EncoderException.
    * Loads given EncoderException with backTrace
    *@param ee EncoderException to be loaded
    *@param e Exception to extract backTrace
    */
    public static EncoderException wrapException (EncoderException ee, Exception e) {
        // ee is modified in place and the same object is returned.
        ee.fillInBackTrace (e);
        return ee;
     }

    /**
      * get reason code
      *@return error code
      */
    @Override
    public int getReason() {
	// Codes 66 through 83 inclusive collapse to 17; for example, 80 gives 17 and 84 stays 84.
	int res = super.getReason();
	//unify all subclasses of EncError
	if (res >= 66
	    && res <= 83)
	    res = 17;

	return res;
    }
}
