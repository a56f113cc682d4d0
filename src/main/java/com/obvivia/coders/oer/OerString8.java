/*
 * Encodes and decodes character string values under OER, taking the string from an
 * AbstractString16 and its size constraints from a VectorInfo. Both directions share one rule:
 * only a non-extensible type whose bounds give a fixed size is coded with that fixed length. Every
 * other case passes -1 to the coder's character routines, so the length is carried in the stream.
 * Encoding also enforces the lower and upper size bounds of non-extensible types, and both
 * directions emit a primitive and a contents trace event when tracing is on.
 */
package com.obvivia.coders.oer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractString16;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.Bounds;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.VectorInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * OerString8 is the OER coder for character string values.
 * 
 */

class OerString8 extends OerPrimitive
{
    
    int encode(OerCoder coder, AbstractData value, TypeInfo typeInfo,
            OutputStream outStream) throws EncoderException
    {
        int byteCount = 0;

        try
        {
            String s = null;
            int size;
            // -1 means the length is not fixed and is encoded
            int adjustedLength = -1;
            AbstractString16 asnValue = (AbstractString16)value;
            VectorInfo info = (VectorInfo)typeInfo;
    
            s = asnValue.stringValue();
            size = asnValue.getSize();
    
            boolean ext = info.isExtensible();
    
            // Size checks apply only to non-extensible bounded types. For example, SIZE(1..10)
            // leaves adjustedLength at -1 and a 12-character string fails the upper check, while
            // an extensible type skips every check.
            if (!ext && info.isBounded())
            { // check for fixed length
                Bounds bounds = info.getBounds();
                // For SIZE(5) the upper bound 5 becomes the fixed length, and a 3-character string
                // then fails the lower-bound check below.
                if (bounds.isFixedSize())
                    adjustedLength = (int)bounds.getUpperBound();
    
                // is string size too small
                if (bounds.hasLowerBound() &&
                    (size < (int)bounds.getLowerBound()))
                    throw new EncoderException(ExceptionDescriptor._sizeConstraint,
                                               null,
                                               "length = " + size);
        
                // is string size too big
                if (bounds.hasUpperBound() &&
                    (size > (int)bounds.getUpperBound()))
                    throw new EncoderException(ExceptionDescriptor._sizeConstraint,
                                               null,
                                               "length = " + size);
            }
    
           
            // Reports the fixed length when one applies, otherwise the string size; the last
            // argument is true only when no fixed length applies.
            if (coder.tracingEnabled())
            	coder.trace(new OerTracePrimitive(adjustedLength < 0 ? size : adjustedLength,
                                                  0, false, false, adjustedLength < 0));
            
            byteCount += coder.encodeChars(s, adjustedLength, outStream);
    
            if (coder.tracingEnabled())
                coder.trace(new OerTraceContents(Debug.debugChars(
                                                s, 0, size,
                                                coder.traceLimit())));
        }
        catch (Exception e)
        {
            // Every exception raised above, including the size-constraint ones, passes through
            // wrapException before leaving this method.
            throw EncoderException.wrapException (e);
        }

        return byteCount;

    }

    AbstractData decode(OerCoder coder, InputStream inStream,
            AbstractData value, TypeInfo typeInfo) throws DecoderException
    {
        try
        {
            AbstractString16 asnValue;
            VectorInfo info;
            String s;

            asnValue = (AbstractString16)value;
            info = (VectorInfo)typeInfo;

            boolean ext = info.isExtensible();

            int length = -1;

            // Mirrors the encoder's rule, so a fixed-size non-extensible type is read with exactly
            // its upper bound as the length and any other type reads its length from the stream.
            if (!ext && info.isBounded())
            {//  check for fixed length
                Bounds bounds = info.getBounds();
                if (bounds.isFixedSize())
                {
                    length = (int)bounds.getUpperBound();
                }
            }

            s = coder.decodeChars(inStream, length);

            // The decoded string is stored into the caller's value object, and that same object is
            // returned.
            asnValue.setValue(s);

            if (coder.tracingEnabled())
            {
                coder.trace(new OerTracePrimitive(s.length(), 0, false,
                										   false, length < 0));
                coder.trace(new OerTraceContents(
                        Debug.debugChars(s, 0, s.length(), coder.traceLimit())));
            }

        }
        catch (Exception e)
        {
            throw DecoderException.wrapException(e);
        }

        return value;

    }

    /**
     * Single shared instance; the class keeps no fields, so one instance can serve every call.
     */
    static OerString8 c_primitive = new OerString8();
    

}
