package com.obvivia.coders.per.debug;

import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.per.PerCoder;

/**
 * Debug variant of the time string coder: the encoding, decoding and range checks are those of
 * {@link com.obvivia.coders.per.PerTime}, plus trace records when tracing is on.
 */
public class PerTime extends com.obvivia.coders.per.PerTime
{
    /**
     * Encodes the time string s as {@link com.obvivia.coders.per.PerTime#encodeTime} does and,
     * when trace is set, traces its length and its characters. Returns the bits written.
     */
    public static int encodeTime(PerCoder coder, String s, OutputBitStream out, boolean trace)
        throws EncoderException
    {
        int bits = encodeTime(coder, s, out);

        if (trace) {
            traceTime(coder, s);
        }
        return bits;
    }

    /**
     * Decodes a time string as {@link com.obvivia.coders.per.PerTime#decodeTime} does and, when
     * trace is set, traces its length and its characters.
     */
    public static String decodeTime(PerCoder coder, InputBitStream in, boolean trace)
        throws DecoderException
    {
        String s = decodeTime(coder, in);

        if (trace) {
            traceTime(coder, s);
        }
        return s;
    }

    /**
     * Time strings are never fragmented, and each character takes 8 bits when aligned and 7 when
     * unaligned, so the traced length is that of the characters without the length determinant.
     */
    private static void traceTime(PerCoder coder, String s)
    {
        int numBits = coder.isAligned() ? 8 : 7;

        coder.trace(new PerTracePrimitive(s.length() * numBits, 0, true));
        coder.trace(new PerTraceContents(Debug.debugChars(s, 0, s.length(), coder.traceLimit())));
    }
}
