/*
 * Rejects OER encoding and decoding of values whose type uses the DeferDecoding or ValueInFile
 * directive by throwing the not-implemented exception in both directions, so no bytes are ever
 * written or read.
 */
package com.obvivia.coders.oer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.DeferredComponent;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unimplemented is the coder for the builtin types that OER
 * doesn't support: DeferDecoding and ValueInFile.
 * 
 *
 */

class Unimplemented extends OerPrimitive
{
    
    int encode(OerCoder coder, AbstractData value, TypeInfo typeInfo,
               OutputStream outStream) throws EncoderException
    {
        Object arg = null;
        String  typeDesc;

        // Any value that is not a DeferredComponent is reported as ValueInFile; the chosen text
        // only feeds the exception message.
        if (value instanceof DeferredComponent)
            typeDesc = "a type with DeferDecoding directive";
        else
            typeDesc = "a type with ValueInFile directive";
        
        throw new EncoderException(ExceptionDescriptor._oer_not_implemented, 
                                   null, 
                                   typeDesc);
    }
    
    AbstractData decode(OerCoder coder, InputStream inStream,
                        AbstractData existingValue, TypeInfo typeInfo)
                        throws DecoderException
    {
        // Decoding throws the same error without a type description, whatever the input.
        throw new DecoderException(ExceptionDescriptor._oer_not_implemented,
                                   null);
    }
    
    
    /**
     * Single shared instance; the class keeps no fields.
     */
    static Unimplemented c_primitive = new Unimplemented();
}
