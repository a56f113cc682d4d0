/*
 * Writes and reads strings at one octet per character under a plain length determinant, fragment
 * by fragment, with optional tracing. Each encode loop writes a determinant for what is left, then
 * takes either per.fragmentLength() or the whole rest depending on per.moreFragments(). It writes
 * those units and repeats until no further fragment is announced. decode reads the same chunks
 * into a char buffer, while decodeUTF8 reads the octets through PerOctets and checks them as UTF-8
 * only under strict coding.
 */
package com.obvivia.coders.per.debug;

import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.per.PerCoder;
import com.obvivia.util.UTF8Reader;

import java.io.IOException;

public class PerNKMCString extends com.obvivia.coders.per.PerNKMCString
{
    /**
     * Returns the bits counted for all determinants plus eight per octet; no alignment is
     * requested before the octets. Three octets unfragmented give the determinant bits plus 24.
     */
    public static int encode(PerCoder per, byte[] octets, OutputBitStream out, boolean note)
        throws EncoderException, IOException
    {
        int resultLength = 0;
        int position, remaining, length;
        boolean hasMore = true;
        position = 0;
        int fragmentNum = 0;

        remaining = octets.length;

        while (hasMore) {
            resultLength += per.encodeLengthDeterminant(remaining, out);

            hasMore = per.moreFragments();
            length = hasMore ? per.fragmentLength() : remaining;

            if (note) {
                // Numbering starts at 1 when the first determinant already announces a fragment
                // and keeps counting once started; an unfragmented value stays at fragment 0.
                if (hasMore || (fragmentNum > 0)) {
                    fragmentNum++;
                }
                per.trace(new PerTracePrimitive(8 * length, fragmentNum,
                    false, false, true));
            }

            for (int i = 0; i < length; i++) {
                out.write(octets[position + i]);
            }

            if (note) {
                per.trace(new PerTraceContents(Debug.debugOctets(octets, position, length, per.traceLimit())));
            }

            position += length;
            remaining -= length;
            resultLength += 8 * length;
        }

        return resultLength;
    }

    /**
     * Same as the octet encode, with each char of printable as one unit and 8 bits counted per
     * char.
     */
    public static int encode(PerCoder per, String printable, OutputBitStream out, boolean note)
        throws EncoderException, IOException
    {
        int resultLength = 0;
        int position, remaining, length;
        boolean hasMore = true;
        position = 0;
        int fragmentNum = 0;

        remaining = printable.length();

        while (hasMore) {
            resultLength += per.encodeLengthDeterminant(remaining, out);

            hasMore = per.moreFragments();
            length = hasMore ? per.fragmentLength() : remaining;

            if (note) {
                if (hasMore || (fragmentNum > 0)) {
                    fragmentNum++;
                }
                per.trace(new PerTracePrimitive(8 * length, fragmentNum,
                    false, false, true));
            }

            for (int i = 0; i < length; i++) {
                out.write(printable.charAt(position + i));
            }

            if (note) {
                per.trace(new PerTraceContents(Debug.debugChars(printable, position, length, per.traceLimit())));
            }

            position += length;
            remaining -= length;
            resultLength += 8 * length;
        }

        return resultLength;
    }

    public static String decode(PerCoder per, InputBitStream in, boolean note)
        throws DecoderException, IOException
    {
        boolean hasMore = true;
        // length starts at -1 because it is handed to each determinant read as the previous
        // fragment's length, and none exists yet.
        int position = 0, fragmentNum = 0, length = -1;
        char[] buffer = null;

        while (hasMore) {
            length = per.decodeLengthDeterminant(in, length);

            hasMore = per.moreFragments();

            if (note) {
                if (hasMore || (fragmentNum > 0)) {
                    fragmentNum++;
                }
                per.trace(new PerTracePrimitive(8 * length, fragmentNum, false, false, true));
            }

            // The returned array is used from here on, since buffer starts as null.
            buffer = per.ensureCharsCapacity(buffer, position, length);

            for (int i = 0; i < length; i++) {
                buffer[position + i] = (char)(in.read());
            }

            if (note) {
                if (buffer != null) {
                    per.trace(new PerTraceContents(Debug.debugChars(buffer, position, length, per.traceLimit())));
                }
                else {
                    per.trace(new PerTraceContents(Debug.debugChars("", position, length, per.traceLimit())));
                }
            }

            position += length;
        }

        // An input that leaves buffer null yields the empty string.
        if (buffer == null) {
            buffer = new char[0];
        }

        return new String(buffer);
    }

    public static byte[] decodeUTF8(PerCoder per, InputBitStream in, boolean note)
        throws DecoderException, IOException
    {
        byte[] utf8Chars = PerOctets.decode(per, in, -1);

        // Without strict coding the octets are returned unchecked.
        if (per.isStrictCodingEnabled()) {
            UTF8Reader.validateUTF8(utf8Chars);
        }

        return utf8Chars;
    }
}
