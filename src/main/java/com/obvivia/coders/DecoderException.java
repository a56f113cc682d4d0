package com.obvivia.coders;

import com.obvivia.asn1.DecodeFailedException;
import com.obvivia.asn1.VisitorException;
import com.obvivia.util.ExceptionDescriptor;

/**
 * DecoderException class is the base class for all decoder-specific exceptions
 *in the Java runtime.
 */
public class DecoderException extends DecodeFailedException {
    /**
     * Creates a new instance of {@code DecoderException} with empty error message.
     *@param reason reason code.
     *@param contextTrace string holding field-level context trace in a user readable form.
     */

    public DecoderException(ExceptionDescriptor reason, String contextTrace) {
	// The cast picks the String overload explicitly; a null argument means the message carries no
	// format argument.
	this (reason, contextTrace ,(String) null);
    }
    /**
     * Creates a new instance of {@code DecoderException} with non-empty error message.
     @param reason reason code.
     *@param contextTrace string holding field-level context trace in a user readable form.
     @param arg argument for error message format.
     */
    public DecoderException(ExceptionDescriptor reason, String contextTrace, long arg) {
	// The long is turned into decimal text so every constructor goes through the String overload.
	this (reason, contextTrace, Long.toString(arg));
    }

    /**
     * Creates a new instance of {@code DecoderException} with non-empty error message.
     *@param reason reason code.
     *@param contextTrace string holding field-level context trace in a user readable form.
     *@param arg argument for error message format.
     */
    public DecoderException(ExceptionDescriptor reason, String contextTrace, String arg) {
	// This class passes "D" here and EncoderException passes "E"; everything else is shared with
	// the superclass.
	super("D", reason, arg);
	// The context trace may be null; wrapException and wrapError always pass null.
	fillInContextTrace (contextTrace);
    }

    /**
     * Converting VisitorException to DecoderException.
     *@param e visitor exception
     */
    public DecoderException (VisitorException e) {
        // Reason, message and flags are taken over unchanged, so getReason below still maps the
        // reason range.
        super (e.getReason(), e.getMessage(), e.getFlags());
        fillInContextTrace (e.getContextTrace());
        fillInBackTrace (e.getBackTrace());
    }

    /**
     * Wrap virtually any exception in DecoderException instance.
     *
     *@param e exception to be wrapped.
     *@return DecoderException wrapper.
     */
    public static DecoderException wrapException (Exception e) {
	// An existing DecoderException is returned as it is, so wrapping twice does not nest or lose
	// its reason and back trace.
	if (e instanceof DecoderException)
	    return (DecoderException)e;

	DecoderException decoderException =
	    new DecoderException (ExceptionDescriptor._other_error,
				  null, e.toString());

	return wrapException (decoderException, e);
    }

  /**
   * Wrap virtually any exception in DecoderException instance.
   *
   *@param de exception to be loaded with the back trace.
   *@param e exception to be wrapped.
   */
    public static DecoderException wrapException (DecoderException de, Exception e) {

        // de itself is changed and returned; no new instance is made.
        de.fillInBackTrace(e);
        return de;
    }
    
    /** 
      * Special handling of special exceptions (Error or it's subclass).
      *@param error to be wrapped.
      */
    public static DecoderException wrapError (Error error) {
	// Both OutOfMemoryError and StackOverflowError map to _out_stor; only the stack overflow case
	// uses fixed text instead of error.toString().
	if (error instanceof OutOfMemoryError) {
	    DecoderException decoderException
		= new DecoderException(ExceptionDescriptor._out_stor, null, error.toString());
	    decoderException.fillInBackTrace(error);
	    return decoderException;

	} else if (error instanceof StackOverflowError) {
	    DecoderException decoderException
		= new DecoderException(ExceptionDescriptor._out_stor, null, "Stack overflow");
	    decoderException.fillInBackTrace(error);
	    return decoderException;
	} else {
	    DecoderException decoderException =
		new DecoderException (ExceptionDescriptor._other_error,
				      null, error.toString());
	    decoderException.fillInBackTrace(error);
	    return decoderException;
	}

    }

    /**
     * get reason code
     *@return error code
     */
    @Override
    public int getReason() {
	// Reason codes 66 through 83 inclusive are reported as 17. For example, 70 gives 17, while 65
	// and 84 pass through unchanged.
	int res = super.getReason();

	//unify all subclasses of DecError
	if (res >= 66
	    && res <= 83)
	    res = 17;

	return res;
    }

}
