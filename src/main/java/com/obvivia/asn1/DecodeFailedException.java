package com.obvivia.asn1;

import com.obvivia.util.ExceptionDescriptor;

/** An exception thrown by the Decoder when decoding ASN.1 data fails.
*/
public class DecodeFailedException extends VisitorException 
{
    public DecodeFailedException(VisitorException vise)
    {
        // Copies the reason, message and flags, then the context and back traces, so the wrapped
        // failure keeps its diagnostic detail.
        super(vise.getReason(), vise.getMessage(), vise.getFlags());
        this.fillInContextTrace(vise.getContextTrace());
        this.fillInBackTrace(vise.getBackTrace());
    }
    
    protected DecodeFailedException(int reason, String className, int ctxt)
    {
        super(reason, className, ctxt);
    }
    
    protected DecodeFailedException(String message, ExceptionDescriptor edc, String context)
    {
        super(message, edc, context);
    }
    
    /** Returns the partially decoded data.
      * @return the decoded data
      */
    public AbstractData getDecodedData()
    {
        // This class always returns null.
        return null;
    }
    
    public void cleanup()
    {
    }
}
