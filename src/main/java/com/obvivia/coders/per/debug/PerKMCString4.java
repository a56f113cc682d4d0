/*
 * Encodes and decodes arrays of int character codes with the PER coder, writing each character in
 * info.minBits bits through the inherited writeKMChars and reading them back through readKMChars.
 * Trace records are emitted whenever note is set. Each encode writes a length determinant, aligns
 * under its own rule, then loops over fragments. After each determinant, per.moreFragments()
 * decides whether per.fragmentLength() characters or the whole rest follow. The decode methods
 * mirror this, collecting characters into one array that is trimmed at the end; the overloads
 * taking min and max apply the size bounds, and the others accept any length.
 */
package com.obvivia.coders.per.debug;

import com.obvivia.asn1.DecodeFailedException;
import com.obvivia.asn1.EncodeFailedException;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.per.PerCoder;
import com.obvivia.metadata.EPAInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

public class PerKMCString4 extends com.obvivia.coders.per.PerKMCString4
{
    /**
     * Returns the bits it accounts for: determinant bits and alignment padding as reported by per,
     * plus length times minBits for the characters. Throws before writing anything when the length
     * lies outside minLength..maxLength.
     */
    public static int encode(PerCoder per, int[] characters, int minLength, int maxLength,
        EPAInfo info, OutputBitStream out, boolean note)
        throws EncodeFailedException, IOException
    {
        boolean aligned = per.isAligned();
        short minBits = info.minBits(aligned);
        boolean useIndices = info.useIndices(aligned);
        int position = 0;
        int result = 0;

        // Controls octet alignment before the characters. Example: a fixed size
        // of 8 with 2-bit characters is 16 bits and is not aligned; a fixed size of 3 with 8-bit
        // characters is 24 bits and is aligned; SIZE(1..4) with 4-bit characters is 16 bits and is
        // aligned. The maxLength test short-circuits, so the product is only formed below 65536.
        // decode uses the same expression, so the two must change together.
        boolean alignChars = (maxLength >= 65536) ||
            (((minLength != maxLength) || (maxLength * minBits > 16)) && (maxLength * minBits >= 16));

        int length = characters.length;
        if ((length < minLength) || (length > maxLength)) {
            throw new EncoderException(ExceptionDescriptor._sizeConstraint, null, "length = " + length);
        }

        result += per.encodeLengthDeterminant(length, minLength, maxLength, out);

        // A true result means the determinant announced only a fragment, of fragmentLength
        // characters; otherwise every remaining character follows. Without fragmentation remaining
        // equals length and the loop runs once.
        boolean moreFragments = per.moreFragments();
        int remaining = moreFragments ? per.fragmentLength() : length;

        // Alignment is skipped for an empty string or zero-bit characters, since no character bits
        // follow.
        if ((remaining > 0) && (minBits > 0) && alignChars) {
            result += per.align(out);
        }

        // Taken before the loop consumes length, so it covers every character: 5 characters of 4
        // bits add 20 bits to the result.
        int numIndices = length * minBits;
        int fragmentNum = 0;

        // fragmentNum becomes 1 when the first determinant announces a fragment and stays 0 for an
        // unfragmented string, so traced fragments are numbered from 1.
        if (note) {
            if (moreFragments) {
                fragmentNum++;
            }
            per.trace(new PerTracePrimitive(remaining * minBits, fragmentNum, minLength != maxLength || maxLength >= 65536));
        }

        while (remaining > 0) {
            if (minBits > 0) {
                writeKMChars(characters, position, remaining, info, minBits, useIndices, out);
            }

            if (note) {
                per.trace(new PerTraceContents(Debug.debugWideChars(characters, position, remaining, per.traceLimit())));
            }

            // length now holds the characters not yet written, which is the value the next
            // determinant carries.
            length -= remaining;

            // position advances only when another determinant follows; on the final pass the loop
            // breaks instead.
            if (moreFragments) {
                position += remaining;
                result += per.encodeLengthDeterminant(length, out);
                moreFragments = per.moreFragments();
                remaining = moreFragments ? per.fragmentLength() : length;

                if (note) {
                    fragmentNum++;
                    per.trace(new PerTracePrimitive(remaining * minBits, fragmentNum, true));
                }
            }
            else {
                break;
            }
        }

        // remaining is 0 here only for an empty string or when the last announced fragment ended
        // exactly at the end, so one empty contents record closes the trace.
        if (note && (remaining == 0)) {
            per.trace(new PerTraceContents(Debug.debugWideChars(characters, position, remaining, per.traceLimit())));
        }

        result += numIndices;

        return result;
    }

    /**
     * Unconstrained form: no size check, a plain determinant, and alignment before the characters
     * whenever at least one follows and minBits is nonzero. The fragment loop and the returned bit
     * count match the constrained encode.
     */
    public static int encode(PerCoder per, int[] characters,
        EPAInfo info, OutputBitStream out, boolean note)
        throws EncodeFailedException, IOException
    {
        boolean aligned = per.isAligned();
        short minBits = info.minBits(aligned);
        boolean useIndices = info.useIndices(aligned);
        int position = 0;
        int result = 0;

        int length = characters.length;
        int remaining;

        result += per.encodeLengthDeterminant(length, out);

        boolean moreFragments = per.moreFragments();
        remaining = moreFragments ? per.fragmentLength() : length;

        if ((remaining > 0) && (minBits > 0)) {
            result += per.align(out);
        }

        int numIndices = length * minBits;
        int fragmentNum = 0;

        if (note) {
            if (moreFragments) {
                fragmentNum++;
            }
            per.trace(new PerTracePrimitive(remaining * minBits, fragmentNum, true));
        }

        while (remaining > 0) {
            if (minBits > 0) {
                writeKMChars(characters, position, remaining, info, minBits, useIndices, out);
            }

            if (note) {
                per.trace(new PerTraceContents(Debug.debugWideChars(characters, position, remaining, per.traceLimit())));
            }

            length -= remaining;

            if (moreFragments) {
                position += remaining;
                result += per.encodeLengthDeterminant(length, out);
                moreFragments = per.moreFragments();
                remaining = moreFragments ? per.fragmentLength() : length;

                if (note) {
                    fragmentNum++;
                    per.trace(new PerTracePrimitive(remaining * minBits, fragmentNum, true));
                }
            }
            else {
                break;
            }
        }

        if (note && (remaining == 0)) {
            per.trace(new PerTraceContents(Debug.debugWideChars(characters, position, remaining, per.traceLimit())));
        }

        result += numIndices;

        return result;
    }

    /**
     * Decodes a size-constrained string. The array is first sized by the first determinant and
     * passed to readKMChars with the start offset; the returned array replaces the local one, so
     * later fragments may land in a different array.
     */
    public static int[] decode(PerCoder per, InputBitStream in,
        int minLength, int maxLength, EPAInfo info, boolean note)
        throws DecodeFailedException, IOException
    {
        boolean aligned = per.isAligned();
        short minBits = info.minBits(aligned);
        boolean useIndices = info.useIndices(aligned);
        int start = 0;

        // Must stay identical to the test in the constrained encode, or the characters are read
        // from a different bit position than they were written at.
        boolean alignChars = (maxLength >= 65536) ||
            (((minLength != maxLength) || (maxLength * minBits > 16)) && (maxLength * minBits >= 16));

        int length = per.decodeLengthDeterminant(in, minLength, maxLength);

        boolean moreFragments = per.moreFragments();
        int fragmentNum = 0;

        if (note) {
            if (moreFragments) {
                fragmentNum++;
            }
            per.trace(new PerTracePrimitive(length * minBits, fragmentNum, minLength != maxLength || maxLength >= 65536));
        }

        if ((length > 0) && (minBits > 0) && alignChars) {
            per.align(in);
        }

        int[] characters = new int[length];

        while (length > 0) {
            // Checked before each fragment is read, so an oversized total fails as soon as its
            // determinant is seen: with maxLength 10, a fragment of 8 followed by a determinant of
            // 5 gives 13 and throws.
            if (start + length <= maxLength) {
                characters = readKMChars(per, in, length, info, minBits, useIndices, characters, start);
            }
            else {
                throw new DecoderException(ExceptionDescriptor._sizeConstraint, null, "length = " + (start + length));
            }

            if (note) {
                per.trace(new PerTraceContents(Debug.debugWideChars(characters, start, length, per.traceLimit())));
            }

            start += length;

            if (moreFragments) {
                // The previous fragment length goes with the call; the returned value is the size
                // of the next piece, and moreFragments is refreshed for it.
                length = per.decodeLengthDeterminant(in, length);
                moreFragments = per.moreFragments();

                if (note) {
                    fragmentNum++;
                    per.trace(new PerTracePrimitive(length * minBits, fragmentNum, true));
                }
            }
            else {
                break;
            }
        }

        // The lower bound can only be checked here, once every fragment is in and the total is
        // known.
        if (start < minLength) {
            throw new DecoderException(ExceptionDescriptor._sizeConstraint, null, "length = " + start);
        }
        // Trims the array to the characters actually read when it was left larger.
        if (characters.length != start) {
            int[] newCharacters = new int[start];
            System.arraycopy(characters, 0, newCharacters, 0, start);
            characters = newCharacters;
        }

        if (note && (length == 0)) {
            per.trace(new PerTraceContents(Debug.debugWideChars(characters, start, length, per.traceLimit())));
        }

        return characters;
    }

    /**
     * Unconstrained decode: -1 is passed for the first determinant, alignment happens whenever
     * characters follow, and only minLength is enforced.
     */
    public static int[] decode(PerCoder per, InputBitStream in, int minLength,
        EPAInfo info, boolean note)
        throws DecodeFailedException, IOException
    {
        boolean aligned = per.isAligned();
        short minBits = info.minBits(aligned);
        boolean useIndices = info.useIndices(aligned);
        int start = 0;

        int length = per.decodeLengthDeterminant(in, -1);

        boolean moreFragments = per.moreFragments();
        int fragmentNum = 0;

        if (note) {
            if (moreFragments) {
                fragmentNum++;
            }
            per.trace(new PerTracePrimitive(length * minBits, fragmentNum, true));
        }

        if ((length > 0) && (minBits > 0)) {
            per.align(in);
        }

        int[] characters = new int[length];

        while (length > 0) {
            characters = readKMChars(per, in, length, info, minBits, useIndices, characters, start);

            if (note) {
                per.trace(new PerTraceContents(Debug.debugWideChars(characters, start, length, per.traceLimit())));
            }

            start += length;

            if (moreFragments) {
                length = per.decodeLengthDeterminant(in, length);
                moreFragments = per.moreFragments();

                if (note) {
                    fragmentNum++;
                    per.trace(new PerTracePrimitive(length * minBits, fragmentNum, true));
                }
            }
            else {
                break;
            }
        }

        if (start < minLength) {
            throw new DecoderException(ExceptionDescriptor._sizeConstraint, null, "length = " + start);
        }
        if (characters.length != start) {
            int[] newCharacters = new int[start];
            System.arraycopy(characters, 0, newCharacters, 0, start);
            characters = newCharacters;
        }

        if (note && (length == 0)) {
            per.trace(new PerTraceContents(Debug.debugWideChars(characters, start, length, per.traceLimit())));
        }

        return characters;
    }
}
