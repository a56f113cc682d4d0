/*
 * Encodes and decodes open-type values with PER. A value with a ready-made encoding is written as
 * an unconstrained octet string through PerOctets. Without one, and with automatic encoding on,
 * its decoded value is encoded into a nested stream that per then completes. Decoding always runs
 * the supplied decodable against a nested stream over the input and completes it the same way.
 * When note is set, begin and end records are traced around the value.
 */
package com.obvivia.coders.per.debug;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.OpenType;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.per.PERDecodable;
import com.obvivia.coders.per.PEREncodable;
import com.obvivia.coders.per.PerCoder;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/* Implemented for all types that contain an open type.  */
public class PerOpenType extends com.obvivia.coders.per.PerOpenType
{
    /* PER encode method: ABSTRACT-SYNTAX.&Type */
    public static int encode(PerCoder per, OpenType e, OutputBitStream out,
        boolean note)
        throws EncoderException, IOException
    {
        int result = 0;
        byte[] b = e.getEncodedValue();
        PEREncodable encodable = null;
        AbstractData fullySpecifiedValue = e.getDecodedValue();
        boolean canEncodeAutomatically = per.getOption(PerCoder.cAUTOMATIC_ENCDEC);

        // Pre-encoded bytes win whenever present. Without them, a decoded value is used only if
        // the automatic option is set, and it must implement PEREncodable or an exception names
        // its type, or "open type" when it has none.
        if (b == null && fullySpecifiedValue != null && canEncodeAutomatically) {
            encodable = (fullySpecifiedValue instanceof PEREncodable) ? (PEREncodable)fullySpecifiedValue : null;

            if (encodable == null) {
                String tn = fullySpecifiedValue.getTypeName();

                if (tn == null) {
                    tn = "open type";
                }

                throw new EncoderException(ExceptionDescriptor._coder_error, null, "automatic encoding of " +
                    tn + " using PER is not possible");
            }
        }

        // With b null and no encodable, control falls to the else branch and ends in the
        // zero-length error.
        if ((b == null) && (encodable != null)) {
            // try-with-resources closes the nested stream only after completeWrappedEncoding has
            // produced the result, which is the bit count returned.
            try (OutputBitStream wrappedStream = per.createNestedStream(out)) {
                if (note) {
                    String tn = fullySpecifiedValue.getTypeName();
                    per.trace(new PerTraceBeginPDV(tn, null));
                }

                encodable.encode(per, wrappedStream);

                if (note) {
                    per.trace(new PerTraceEndPDV(wrappedStream.bitsWritten()));
                }
                result = per.completeWrappedEncoding(wrappedStream);
            }
        }
        else {
            int len = 0;

            if (b != null) {
                len = b.length;
            }

            if (len != 0) {
                if (note) {
                    per.trace(new PerTracePrimitive(false, false));
                }
                // Through the unconstrained octet encode the bytes get a length determinant and
                // alignment; an empty array is refused below instead.
                result = PerOctets.encode(per, b, out, note);
            }
            else {
                throw new EncoderException(ExceptionDescriptor._zero_length_OpenType, null);
            }
        }
        return result;
    }


    public static AbstractData decode(PerCoder per, InputBitStream in, PERDecodable decodable,
        boolean note)
        throws DecoderException, IOException
    {
        AbstractData result = null;

        // The nested stream is completed before try-with-resources closes it, and any exception
        // from decoding or completion propagates instead of a result.
        try (InputBitStream wrappedStream = per.createNestedStream(in)) {
            if (note) {
                // With note set, decodable must also be an AbstractData, or this cast throws
                // ClassCastException.
                String tn = ((AbstractData)decodable).getTypeName();
                per.trace(new PerTraceBeginPDV(tn, null));
            }

            result = decodable.decode(per, wrappedStream);

            if (note) {
                per.trace(new PerTraceEndPDV(wrappedStream.bitsRead()));
            }

            per.completeWrappedEncoding(wrappedStream);
        }

        return result;
    }
}
