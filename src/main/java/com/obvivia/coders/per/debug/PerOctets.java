/*
 * Encodes, decodes and skips octet strings under PER length determinants, splitting them into
 * fragments when the coder announces them, with trace records when note is set. Every routine
 * follows the same cycle: write or read a determinant and ask per.moreFragments() whether it
 * introduced a fragment. It then moves that many octets, per.fragmentLength() on encode or the
 * determinant value on decode, until a determinant ends the sequence. Size-constrained overloads
 * align only for variable sizes or fixed sizes above two octets, while unconstrained ones align
 * whenever octets follow. Decoders gather fragments into a buffer trimmed before it is returned.
 */
package com.obvivia.coders.per.debug;

import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.per.PerCoder;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

public class PerOctets extends com.obvivia.coders.per.PerOctets
{
    /**
     * Returns the bits counted: determinants, alignment padding and eight per octet. A null array
     * is encoded as zero octets.
     */
    public static int encode(PerCoder per, byte[] octets, int minLength, int maxLength, OutputBitStream out, boolean note)
        throws EncoderException, IOException
    {
        int resultLength = 0;
        int position, remaining, length;
        boolean hasMore;
        position = 0;

        length = (octets == null ? 0 : octets.length);

        resultLength += per.encodeLengthDeterminant(length, minLength, maxLength, out);
        hasMore = per.moreFragments();
        remaining = hasMore ? per.fragmentLength() : length;

        int fragmentNum = 0;

        if (note) {
            if (hasMore) {
                fragmentNum++;
            }
            per.trace(new PerTracePrimitive(8 * remaining, fragmentNum, minLength != maxLength || maxLength >= 65536));
        }

        // Fixed sizes of one or two octets stay unaligned: SIZE(2) writes at the current bit
        // position, while SIZE(3) and SIZE(0..2) align first. The constrained decode tests the
        // same condition with the decoded length.
        if ((remaining > 0) && ((maxLength != minLength) || (minLength > 2))) {
            resultLength += per.align(out);
        }

        while (remaining > 0) {
            out.write(octets, position, remaining);

            if (note) {
                per.trace(new PerTraceContents(Debug.debugOctets(octets, position, remaining, per.traceLimit())));
            }

            // length now holds the octets not yet written, which is what the next determinant
            // encodes.
            length -= remaining;

            if (hasMore) {
                position += remaining;
                resultLength += per.encodeLengthDeterminant(length, out);
                hasMore = per.moreFragments();
                remaining = hasMore ? per.fragmentLength() : length;

                if (note) {
                    fragmentNum++;
                    per.trace(new PerTracePrimitive(8 * remaining, fragmentNum, true));
                }
            }
            else {
                break;
            }
        }

        if (note && (remaining == 0)) {
            per.trace(new PerTraceContents(Debug.debugOctets(octets, position, remaining, per.traceLimit())));
        }

        // position + remaining is the total written: unfragmented, position stays 0 and remaining
        // is the full length; fragmented, the final pass breaks without advancing position. For
        // 70000 octets with a first fragment of 65536, position is 65536 and remaining 4464,
        // adding 560000 bits.
        resultLength += 8 * (position + remaining);

        return resultLength;
    }

    public static int encode(PerCoder per, byte[] octets, OutputBitStream out, boolean note)
        throws EncoderException, IOException
    {
        int length = (octets == null ? 0 : octets.length);
        return encode(per, octets, length, out, note);
    }

    /**
     * Writes length octets from the start of the array under an unconstrained determinant, so
     * octets past length are not written. Alignment precedes the octets whenever at least one
     * follows.
     */
    public static int encode(PerCoder per, byte[] octets, int length, OutputBitStream out, boolean note)
        throws EncoderException, IOException
    {
        int resultLength = 0;
        int position = 0;
        boolean hasMore;
        int remaining;

        resultLength += per.encodeLengthDeterminant(length, out);
        hasMore = per.moreFragments();
        remaining = hasMore ? per.fragmentLength() : length;

        int fragmentNum = 0;

        if (note) {
            if (hasMore) {
                fragmentNum++;
            }
            per.trace(new PerTracePrimitive(8 * remaining, fragmentNum, true));
        }

        if (remaining > 0) {
            resultLength += per.align(out);
        }

        while (remaining > 0) {
            out.write(octets, position, remaining);

            if (note) {
                per.trace(new PerTraceContents(Debug.debugOctets(octets, position, remaining, per.traceLimit())));
            }

            length -= remaining;

            if (hasMore) {
                position += remaining;
                resultLength += per.encodeLengthDeterminant(length, out);
                hasMore = per.moreFragments();
                remaining = hasMore ? per.fragmentLength() : length;

                if (note) {
                    fragmentNum++;
                    per.trace(new PerTracePrimitive(8 * remaining, fragmentNum, true));
                }
            }
            else {
                break;
            }
        }

        if (note && (remaining == 0)) {
            per.trace(new PerTraceContents(Debug.debugOctets(octets, position, remaining, per.traceLimit())));
        }

        resultLength += 8 * (position + remaining);

        return resultLength;
    }

    /**
     * Grows the buffer through per.ensureBytesCapacity for each fragment and returns an array
     * holding exactly the octets read.
     */
    public static byte[] decode(PerCoder per, InputBitStream in,
        int minLength, int maxLength, boolean note)
        throws DecoderException, IOException
    {
        boolean hasMore;
        byte[] buffer = null;
        byte[] tempBuffer;
        int length = 0, position = 0;

        length = per.decodeLengthDeterminant(in, minLength, maxLength);

        int fragmentNum = 0;
        hasMore = per.moreFragments();

        if (length > 0) {
            if ((minLength != maxLength) || (minLength > 2)) {
                per.align(in);
            }
        }

        if (note) {
            if (hasMore) {
                fragmentNum++;
            }

            per.trace(new PerTracePrimitive(8 * length, fragmentNum, minLength != maxLength || maxLength >= 65536));
        }

        // A first length of 65536 starts from the coder's own input buffer; tempBuffer remembers
        // it so the result is copied out rather than returned as is.
        if (length == 65536) {
            buffer = per.getInputBuffer();
            tempBuffer = buffer;
        }
        else {
            tempBuffer = null;
        }

        while (length > 0) {
            // Checked before reading, so an oversized fragment fails without being consumed: with
            // maxLength 100, 80 octets read and 30 more announced, it throws with length 110.
            if (position + length <= maxLength) {
                buffer = per.ensureBytesCapacity(buffer, position, length);
                in.read(buffer, position, length);

                if (note) {
                    per.trace(new PerTraceContents(Debug.debugOctets(buffer, position, length, per.traceLimit())));
                }

                position += length;
            }
            else {
                throw new DecoderException(ExceptionDescriptor._sizeConstraint, null, "length = " + (position + length));
            }

            if (hasMore) {
                length = per.decodeLengthDeterminant(in, length);
                hasMore = per.moreFragments();

                if (note) {
                    fragmentNum++;
                    per.trace(new PerTracePrimitive(8 * length, fragmentNum, true));
                }
            }
            else {
                break;
            }
        }

        // The lower bound applies to the total only, once the last fragment is in.
        if (position < minLength) {
            throw new DecoderException(ExceptionDescriptor._sizeConstraint, null, "length = " + position);
        }

        if (note && (length == 0)) {
            per.trace(new PerTraceContents(Debug.debugOctets(buffer, position, length, per.traceLimit())));
        }

        if (buffer == null) {
            buffer = new byte[0];
        }

        // Copies when the array is the coder's input buffer or larger than the octets read, so a
        // 128-octet capacity holding 100 octets becomes a new 100-octet array. With nothing read,
        // the empty array is returned.
        if ((buffer == tempBuffer) || (position > 0) && (buffer.length > position)) {
            byte[] newBuffer = new byte[position];
            System.arraycopy(buffer, 0, newBuffer, 0, position);
            buffer = newBuffer;
        }

        return buffer;
    }

    /**
     * Unconstrained form: -1 is passed for the first determinant, alignment happens whenever
     * octets follow, and only minLength is enforced.
     */
    public static byte[] decode(PerCoder per, InputBitStream in, int minLength,
        boolean note)
        throws DecoderException, IOException
    {
        boolean hasMore;
        byte[] buffer = null;
        byte[] tempBuffer;
        int length = 0, position = 0;

        length = per.decodeLengthDeterminant(in, -1);

        int fragmentNum = 0;
        hasMore = per.moreFragments();

        if (length > 0) {
            per.align(in);
        }

        if (note) {
            if (hasMore) {
                fragmentNum++;
            }

            per.trace(new PerTracePrimitive(8 * length, fragmentNum, true));
        }

        if (length == 65536) {
            buffer = per.getInputBuffer();
            tempBuffer = buffer;
        }
        else {
            tempBuffer = null;
        }

        while (length > 0) {
            buffer = per.ensureBytesCapacity(buffer, position, length);
            in.read(buffer, position, length);

            if (note) {
                per.trace(new PerTraceContents(Debug.debugOctets(buffer, position, length, per.traceLimit())));
            }

            position += length;

            if (hasMore) {
                length = per.decodeLengthDeterminant(in, length);
                hasMore = per.moreFragments();

                if (note) {
                    fragmentNum++;
                    per.trace(new PerTracePrimitive(8 * length, fragmentNum, true));
                }
            }
            else {
                break;
            }
        }

        if (position < minLength) {
            throw new DecoderException(ExceptionDescriptor._sizeConstraint, null, "length = " + position);
        }

        if (note && (length == 0)) {
            per.trace(new PerTraceContents(Debug.debugOctets(buffer, position, length, per.traceLimit())));
        }

        if (buffer == null) {
            buffer = new byte[0];
        }

        if ((buffer == tempBuffer) || (position > 0) && (buffer.length > position)) {
            byte[] newBuffer = new byte[position];
            System.arraycopy(buffer, 0, newBuffer, 0, position);
            buffer = newBuffer;
        }

        return buffer;
    }

    /**
     * Consumes an unconstrained octet string without keeping it and returns the octets skipped,
     * summed over all fragments. Any exception, including I/O failures, is rethrown wrapped as a
     * DecoderException.
     */
    public static int skip(PerCoder per, InputBitStream in, boolean note)
        throws DecoderException
    {
        int length = -1, position = 0, fragmentNum = 0;
        boolean hasMore;

        try {
            do {
                length = per.decodeLengthDeterminant(in, length);

                hasMore = per.moreFragments();

                if (note) {
                    if (hasMore || (fragmentNum > 0)) {
                        fragmentNum++;
                    }
                    per.trace(new PerTracePrimitive(8 * length, fragmentNum, false, false, true));
                }

                in.skip(length);

                if (note) {
                    // A placeholder stands in for the contents, since nothing is read into memory.
                    per.trace(new PerTraceContents("*SKIPPED*"));
                }

                position += length;
            } while (hasMore);
        }
        catch (Exception e) {
            throw DecoderException.wrapException(e);
        }

        return position;
    }
}
