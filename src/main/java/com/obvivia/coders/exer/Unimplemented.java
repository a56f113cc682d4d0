/*
 * Provides one shared EXerPrimitive whose encode and decode always throw the _xml_not_implemented
 * exception, so any type handled by it fails instead of producing a value.
 */
package com.obvivia.coders.exer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;

final class Unimplemented extends EXerPrimitive
{
    static EXerPrimitive c_primitive;
    
    protected AbstractData decode(final EXerCoder encoder, final AbstractData value, final TypeInfo info, final EXerReader in) throws DecoderException {
        throw new DecoderException(ExceptionDescriptor._xml_not_implemented, null);
    }
    
    protected void encode(final EXerCoder encoder, final AbstractData value, final TypeInfo info, final EXerWriter out) throws EncoderException {
        throw new EncoderException(ExceptionDescriptor._xml_not_implemented, null);
    }
    
    /**
     * Returns the single instance created in the static initializer.
     */
    static EXerPrimitive getInstance() {
        return Unimplemented.c_primitive;
    }
    
    static {
        Unimplemented.c_primitive = new Unimplemented();
    }
}
