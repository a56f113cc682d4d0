/*
 * Converts OBJECT IDENTIFIER and RELATIVE-OID values between their XER text and the byte array
 * held by the value object. ASN1ObjidFormat does both directions, and a RelativeObjectIdentifier
 * instance selects its relative form each time. Decode reads the whole text content, parses it and
 * stores the bytes. Encode formats the stored bytes back to text.
 */
package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractObjectIdentifier;
import com.obvivia.asn1.RelativeObjectIdentifier;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ASN1ObjidFormat;
import com.obvivia.util.BadOidFormatException;
import com.obvivia.util.BadOidValueException;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/**
 * <b> Do not instantiate this class.<b>
 * This class provides generic encode/decode methods for all OBJECT IDENTIFIER
 * and RELATIVE-OID values. <p>
 * Each instance provides identical encoding/decoding
 * methods, so a single public static instance is all that is needed.
 */
class XerObjectIdentifier extends XerPrimitive
{

    public static XerObjectIdentifier c_primitive = new XerObjectIdentifier();

    protected XerObjectIdentifier () { }

    public AbstractData decode 
        (XerCoder coder, AbstractData refData, TypeInfo typeInfo, 
         XerReader in)
        throws DecoderException, IOException
    {
        byte b[];
        AbstractObjectIdentifier value = (AbstractObjectIdentifier) refData;


        // The element's character content is read as one string before any parsing.
        String objIdString = coder.getString(in);
        try {
            b = ASN1ObjidFormat.toByteArray(objIdString, 
                                            value instanceof RelativeObjectIdentifier);
        } catch(BadOidFormatException bad) {
            throw new DecoderException(ExceptionDescriptor._xml_invalid_oid, 
                                       null, objIdString);
        }

        // The trace reads the value back through byteArrayValue after it is set, so it shows what
        // was stored.
        value.setValue(b);
        if (coder.tracingEnabled())
            coder.trace(new XerTraceContents (Debug.debugObjid(value.byteArrayValue(), 
                                                               value instanceof RelativeObjectIdentifier,
                                                               coder.getTraceLimit())));

        return value;
    }

    public void encode 
        (XerCoder coder, AbstractData refData, TypeInfo typeInfo, 
         XerWriter out)
        throws EncoderException, IOException
    {
        AbstractObjectIdentifier value = (AbstractObjectIdentifier) refData;

        // The size only gates writing: a zero-length value writes nothing, leaving the element
        // content empty.
        int size = value.byteArrayValue().length;

        if (coder.tracingEnabled())
            coder.trace(new XerTraceContents (Debug.debugObjid(value.byteArrayValue(), 
                                                               value instanceof RelativeObjectIdentifier,
                                                               coder.getTraceLimit())));

        try {
            if (size > 0) {
                out.write(ASN1ObjidFormat.formatOID
                          (value.byteArrayValue(), 
                           value instanceof RelativeObjectIdentifier, true));
            }
        } catch(BadOidValueException bad) {
            throw EncoderException.wrapException(bad);
        }
    }

}
