/*
 * Maps OCTET STRING values to and from hexadecimal text in XER. Decode reads characters until
 * getNextChar returns -1 and packs each pair of hex digits into one byte; an empty element gives a
 * zero-length array. Encode writes two uppercase digits per byte. In compact mode there are no
 * separators. Otherwise a space goes between groups of four bytes, a line holds 32 bytes, and any
 * value longer than 32 bytes is placed on its own indented lines.
 */
package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.OctetString;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * <b> Do not instantiate this class.<b>
 * This class provides generic encode/decode methods for all OCTET STRING
 * values. <p>
 * Each instance provides identical encoding/decoding
 * methods, so a single static instance is all that is needed.
 */
class XerOctetString extends XerPrimitive
{
    static XerOctetString c_primitive = new XerOctetString();

    protected XerOctetString () { }

    public AbstractData decode 
        (XerCoder coder, AbstractData refData, TypeInfo typeInfo, 
         XerReader in)
        throws DecoderException, IOException
    {
        int value = 0;
        int n = 0;
        int nextChar;
        OctetString os = (OctetString) refData;

        /* if the element is empty, return an empty byte array. */
        if (coder.isEmptyElement())
        {
            os.setValue(new byte[0]);
            if (coder.tracingEnabled()) {
                coder.trace(new XerTraceContents("empty"));
            }
            return refData;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        while ((nextChar = coder.getNextChar(in, "OCTET STRING")) != -1)
        {
            ++n;
            // Character.digit accepts upper and lower case; any character it maps to -1 aborts
            // with _xml_invalid_hex_digit.
            int v = Character.digit((char)nextChar, 16);
            if (v == -1)
                throw new DecoderException(
                     ExceptionDescriptor._xml_invalid_hex_digit, 
                     null, String.valueOf((char)nextChar));
            /* shift the lower order bits */
            value = (value << 4) + v;
            // Example: "4f" gives value 4 after the first digit, then (4 << 4) + 15 = 79 = 0x4F,
            // which is written and the accumulator reset.
            if (n == 2)
            {
                /* if we have two valid hex characters, save the octet */
                bytes.write(value);
                value = 0;
                n = 0;
            }
        }

        // An odd trailing digit becomes the high half of a final byte: "ABC" decodes to 0xAB,
        // 0xC0.
        if (n == 1)
        {
            /* if we have one leftover hex character, make it the 
             * higher order bits of an octet and save it 
             */
            bytes.write(value << 4);
        }

        byte[] byteArray = bytes.toByteArray();

        os.setValue(byteArray);

        if (coder.tracingEnabled())
        {
            int traceLimit = coder.getTraceLimit();
            coder.trace(new XerTraceContents (Debug.debugOctets(byteArray, 0, byteArray.length, 
                                                                traceLimit)));
        }

        return refData;
    }

    /**
     * Serves both as the line length in bytes and as the size above which the value is moved onto
     * separate lines.
     */
    static final int BYTES_PER_LINE = 32;

    public void encode 
        (XerCoder coder, AbstractData refData, TypeInfo typeInfo, 
         XerWriter out)
        throws EncoderException, IOException
    {
        OctetString value = (OctetString) refData;

        int size = value.getSize();

        byte[] byteArray = value.byteArrayValue();
        if (coder.tracingEnabled())
        {
            int traceLimit = coder.getTraceLimit();
            coder.trace(new XerTraceContents (Debug.debugOctets(byteArray, 0, size, 
                                                                traceLimit)));
        }

        int column = 0;
        // Exactly 32 bytes stay inline with the tags; 33 or more are indented onto their own
        // lines.
        boolean doNewlines = size > BYTES_PER_LINE;
        int index = 0;

        if (doNewlines) {
            coder.indent();
            coder.newline(out);
        }
        
        if (coder.isCompact()) {
            while (index < size) {
                // The byte is sign-extended to int, and masking each nibble with 0xf removes the
                // extra bits, so byte -1 still prints as "FF".
                int b = byteArray[index++];
                out.write(Character.toUpperCase
                          (Character.forDigit(((b>>4) & 0xf), 16)));
                out.write(Character.toUpperCase
                          (Character.forDigit((b & 0xf), 16)));
            }
        } else {
        
        while (index < size)
        {
            // column counts bytes on the current line. A new line starts after 32 bytes and gets
            // no leading space. Otherwise a space precedes every fourth byte, so ten bytes 00..09
            // print as "00010203 04050607 0809".
            if (column == BYTES_PER_LINE) {
                    coder.newline(out);
                    column = 0;
                
            }
            else if (column > 0 && (column & 3) == 0)
                out.write(' ');

            ++column;

            int b = byteArray[index++];
            out.write(Character.toUpperCase
                      (Character.forDigit(((b>>4) & 0xf), 16)));
            out.write(Character.toUpperCase
                      (Character.forDigit((b & 0xf), 16)));

        }

        }
        if (doNewlines) {
            coder.undent();
            coder.newline(out);
        }
    }

}
