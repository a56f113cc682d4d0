/*
 * Signals that encoding failed, either built from its own arguments or by wrapping another
 * VisitorException.
 */
package com.obvivia.asn1;

import com.obvivia.util.ExceptionDescriptor;

/** An exception thrown by the encoder when encoding of ASN.1 data fails.
*/
public class EncodeFailedException extends VisitorException 
{
    /**
     * Copies reason, message and flags, then the context and back traces, so the wrapper reports
     * the same details as the wrapped exception.
     */
    public EncodeFailedException(VisitorException vise)
    {
        super(vise.getReason(), vise.getMessage(), vise.getFlags());
        this.fillInContextTrace(vise.getContextTrace());
        this.fillInBackTrace(vise.getBackTrace());
    }
    
    protected EncodeFailedException(int reason, String className, int ctxt)
    {
        super(reason, className, ctxt);
    }
    
    protected EncodeFailedException(String message, ExceptionDescriptor edc, String context)
    {
        super(message, edc, context);
    }
}
