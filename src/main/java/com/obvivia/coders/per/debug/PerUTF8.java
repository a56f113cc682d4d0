package com.obvivia.coders.per.debug;

import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.per.PerCoder;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.UTF8Reader;
import com.obvivia.util.UTF8Writer;

import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.charset.StandardCharsets;

/**
 * The {@code PerUTF8} class contains static methods to encode and
 * decode non-primitive types based on the UTF8[2..4] wrappers, with
 * tracing of the encoded and decoded values.
 *
 */

public class PerUTF8 extends com.obvivia.coders.per.PerUTF8 {

    /**
     * Encodes a UTF8[2] string.  The string is first converted to a
     * sequence of bytes in UTF-8 format, and then the resulting octets
     * are encoded according to the PER rules for octet strings.
     *
     * @param   coder        the PER coder that is being used
     * @param   value        the string to be encoded
     * @param   stream       the output bit stream
     * @param   trace        a flag to indicate whether tracing is enabled
     *
     * @return  the total number of bits written
     *
     * @exception  EncoderException at a variety of possible encoding problems
     * @exception  IOException a low-level I/O error occurred
     */
    public static int encode2(PerCoder coder, String value, OutputBitStream stream, 
                              boolean trace)
        throws EncoderException, IOException {
        // Convert the string to bytes in UTF-8.
        int length = value.length();
        // The buffer length comes from the JDK's UTF-8 encoding; the loop below then fills it
        // again code point by code point.
        byte[] tmpbuf = value.getBytes(StandardCharsets.UTF_8);
        int index  = 0;
        for (int pos = 0; pos < length; ) {
            int codePoint = value.codePointAt(pos);
            index += UTF8Writer.writeChar(codePoint, index, tmpbuf);
            // Steps by charCount so a surrogate pair is consumed as one code point, e.g. "a" plus
            // U+1F600 is 3 chars but 2 code points and 5 bytes.
            pos += java.lang.Character.charCount(codePoint);
        }
        int numBits = com.obvivia.coders.per.PerOctets.encode(coder, tmpbuf, stream);
        // Trace events follow the encoding; the traced length is in bits, 8 per octet.
        if (trace) {
            coder.trace(new PerTracePrimitive
                        (8 * tmpbuf.length, 0, false, false, true));
            coder.trace(new PerTraceContents
                        (Debug.debugWideChars(value, 0, value.length(), 
                                              coder.traceLimit())));
        }
        return numBits;
    }

    /**
     * Encodes a UTF8[4] string.  The {@code int[]} parameter value
     * is first converted to a sequence of bytes in UTF-8 format, and then
     * the resulting octets are encoded according to the PER rules for octet
     * strings.
     *
     * @param   coder        the PER coder that is being used
     * @param   value        the string to be encoded
     * @param   stream       the output bit stream
     * @param   trace        a flag to indicate whether tracing is enabled
     *
     * @return  the total number of bits written
     *
     * @exception  EncoderException at a variety of possible encoding problems
     * @exception  IOException a low-level I/O error occurred
     */
    public static int encode4(PerCoder coder, int[] value, 
                              OutputBitStream stream, boolean trace)
        throws EncoderException, IOException {
        // Convert the characters to bytes in UTF-8.
        int length = value.length;
        int size = 0;
        // First pass sizes the buffer exactly and rejects an unconvertible character before
        // anything is written; e.g. widths 1 and 3 give a 4-byte buffer.
        for (int i = 0; i < length; i++) {
            int width = UTF8Writer.charWidth(value[i]);
            if (width < 0) {
                throw new EncoderException
                    (ExceptionDescriptor._UTF8_bad_conversion, 
                     (String) null, "at position "+i);
            }
            size += width;
        }
        byte[] tmpbuf = new byte[size];
        int index = 0;
        // Second pass cannot overflow, since each write uses the width already summed.
        for (int i = 0; i < length; i++) {
            index += UTF8Writer.writeChar(value[i], index, tmpbuf);
        }
        int numBits = com.obvivia.coders.per.PerOctets.encode(coder, tmpbuf, stream);
        if (trace) {
            coder.trace(new PerTracePrimitive
                        (8 * tmpbuf.length, 0, false, false, true));
            coder.trace(new PerTraceContents
                        (Debug.debugWideChars(value, 0, length, coder.traceLimit())));
        }
        return numBits;
    }

    /**
     * Decodes a UTF8[2] string.  The octets are decoded according to the
     * rules for octet strings.  Then they are converted to a sequence
     * of characters in Unicode.
     *
     * @param   coder        the PER coder that is being used
     * @param   stream       the input bit stream
     * @param   trace        a flag to indicate whether tracing is enabled
     *
     * @return  the UTF8[2] string that was just decoded
     *
     * @exception  DecoderException at a variety of possible decoding problems
     * @exception  IOException a low-level I/O error occurred
     */
    public static String decode2(PerCoder coder, InputBitStream stream, 
                                 boolean trace)
        throws DecoderException, IOException {
        // Get the octets first.
        byte[] tmpbuf = com.obvivia.coders.per.PerOctets.decode(coder, stream, -1);
        // Strict coding validates the whole octet sequence before any character is decoded.
        if (coder.isStrictCodingEnabled()) {
            UTF8Reader.validateUTF8(tmpbuf);
        }

        // Now count characters.  If the last character ends exactly at the
        // end of the octets, then no UTF-8 character is incomplete.
        int pos = 0;
        int length = 0;
        int size = tmpbuf.length;
        // Counts characters by lead-byte widths only; the last character may claim more bytes than
        // remain.
        while (pos < size) {
            pos += UTF8Reader.charWidth(tmpbuf[pos]);
            length++;
        }
        // An overshoot means a truncated final character, e.g. 3 octets whose last lead byte
        // claims 2 gives pos 4.
        if (pos != size) {
            throw new UTFDataFormatException
                ("incomplete UTF-8 character");
        }
        
        // Allocate a character array.  Then fill it.  Until they are put
        // into a string again, characters are just represented as integers.
        int[] result = new int[length];
        int index = 0;
        for (int i = 0; i < length; i++) {
            int len = UTF8Reader.charWidth(tmpbuf[index]);
            int ch = UTF8Reader.readChar(tmpbuf, index, len);
            // Values outside 0..0x10FFFF are rejected here, since the String constructor taking
            // code points would throw for them.
            if (ch < 0 || ch > 0x10FFFF) {
                throw new UTFDataFormatException
                    ("character is too big for UCS-2");
            } else {
                result[i] = ch;
            }
            index += len;
        }
        if (trace) {
            coder.trace(new PerTracePrimitive
                        (8 * tmpbuf.length, 0, false, false, true));
            coder.trace(new PerTraceContents
                        (Debug.debugWideChars(result, 0, length, 
                                              coder.traceLimit())));
        }

        // Build a string using the constructor with the int[] parameter.
        return new String(result, 0, result.length);
    }

    /**
     * Decodes a UTF8[4] string.  The octets are decoded according to the
     * rules for octet strings.  Then they are converted to a sequence
     * of characters in UCS-4, each Unicode character code being
     * represented and returned as an integer.
     *
     * @param   coder        the PER coder that is being used
     * @param   stream       the input bit stream
     * @param   trace        a flag to indicate whether tracing is enabled
     *
     * @return  the UTF8[4] string that was just decoded
     *
     * @exception  DecoderException at a variety of possible decoding problems
     * @exception  IOException a low-level I/O error occurred
     */
    public static int[] decode4(PerCoder coder, InputBitStream stream, 
                                boolean trace)
        throws DecoderException, IOException {
        // Get the octets first.
        byte[] tmpbuf = com.obvivia.coders.per.PerOctets.decode(coder, stream, -1);
        if (coder.isStrictCodingEnabled()) {
            UTF8Reader.validateUTF8(tmpbuf);
        }

        // Now count characters.
        int pos = 0;
        int length = 0;
        int size = tmpbuf.length;
        // Same truncation check as for UTF8[2]; no code point range check follows, values are
        // returned as read.
        while (pos < size) {
            pos += UTF8Reader.charWidth(tmpbuf[pos]);
            length++;
        }
        if (pos != size) {
            throw new UTFDataFormatException
                ("incomplete UTF-8 character");
        }
        int[] result = new int[length];

        // Fill the character array.
        int index = 0;
        for (int i = 0; i < length; i++) {
            int len = UTF8Reader.charWidth(tmpbuf[index]);
            result[i] = UTF8Reader.readChar(tmpbuf, index, len);
            index += len;
        }
        if (trace) {
            coder.trace(new PerTracePrimitive
                            (8 * tmpbuf.length, 0, false, false, true));
            coder.trace(new PerTraceContents
                        (Debug.debugWideChars(result, 0, length, 
                                              coder.traceLimit())));
        }
        return result;
    }
}
