/*
 * Encodes ASN.1 values with the Distinguished Encoding Rules on top of the BER coder. Each public
 * encode checks that the value is DEREncodable and holds it in the shared mPDU field only for that
 * call. It then optionally validates constraints, lets the value write itself into a reverse
 * output stream and flushes that stream, while finally blocks always reset mPDU and call
 * endEncoding. Writes go back to front, so helpers emit the last octet first. The class also
 * orders unknown extensions by tag and repacks their tags canonically.
 */
package com.obvivia.coders.der;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.BitString;
import com.obvivia.asn1.GeneralizedTime;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.RelaySafeSet;
import com.obvivia.asn1.UTCTime;
import com.obvivia.coders.Coder;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.ber.BerCoder;
import com.obvivia.coders.ber.BerDebug;
import com.obvivia.coders.ber.EncoderOutput;
import com.obvivia.coders.ber.EncoderOutputStream;
import com.obvivia.coders.ber.OSSRevOutputStream;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.ISO8601TimeFormat;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * DER Coder protocol.
 *
 **/
public class DerCoder extends BerCoder {

    public DerCoder(ASN1Project mProject) {
        super(mProject);
    }

    public DerCoder(Coder mCoder) {
        super(mCoder);
    }

    /**
     * Returns the same stream it was given. A value that is not DEREncodable gives a
     * rules-not-supported error when it is a PDU and a not-a-PDU error otherwise.
     */
    @Override
    public OutputStream encode(AbstractData mData, OutputStream mOutput)
            throws EncoderException {
        try {
            beginEncoding();
            // Null is tested first because a cast of null succeeds and would only fail later.
            if (mData == null) {
                throw new EncoderException(ExceptionDescriptor._bad_argument,
                        null);
            }
            DEREncodable mEncoded;
            try {
                mEncoded = (DEREncodable) mData;
            } catch (ClassCastException ex) {
                if (mData.isPDU()) {
                    throw new EncoderException(ExceptionDescriptor._rules_not_supp_err,
                            null, "DER");
                } else {
                    throw new EncoderException(ExceptionDescriptor._not_a_PDU,
                            null);
                }
            }
            try {
                mPDU = mData;
                ExceptionDescriptor mEd = initPDUInfo();
                if (mEd != null) {
                    throw new EncoderException(mEd, null);
                }
                // Validation runs only when both the project and the coder's option allow it, and
                // it happens before any octet is written.
                if (getProject().supportsConstraints() && constraintsEnabled()) {
                    encValidate(mData);
                }
                OSSRevOutputStream sink = makeOutput(new EncoderOutputStream(
                        mOutput));
                mEncoded.encode(this, sink);
                sink.flush();
            } finally {
                mPDU = null;
            }
        } finally {
            endEncoding();
        }
        return mOutput;
    }

    /**
     * Follows the same steps as the stream variant, but the reverse stream has no target. flushTo
     * moves its octets into a buffer based on mOutput, and the caller gets that returned buffer,
     * which may not be the one passed in.
     */
    @Override
    public ByteBuffer encode(AbstractData mData, ByteBuffer mOutput)
            throws EncoderException {
        try {
            beginEncoding();
            if (mData == null) {
                throw new EncoderException(ExceptionDescriptor._bad_argument,
                        null);
            }
            DEREncodable mEncoded;
            try {
                mEncoded = (DEREncodable) mData;
            } catch (ClassCastException ex) {
                if (mData.isPDU()) {
                    throw new EncoderException(ExceptionDescriptor._rules_not_supp_err,
                            null, "DER");
                } else {
                    throw new EncoderException(ExceptionDescriptor._not_a_PDU,
                            null);
                }
            }
            try {
                mPDU = mData;
                ExceptionDescriptor mEd = initPDUInfo();
                if (mEd != null) {
                    throw new EncoderException(mEd, null);
                }
                if (getProject().supportsConstraints() && constraintsEnabled()) {
                    encValidate(mData);
                }
                OSSRevOutputStream sink = makeOutput(null);
                mEncoded.encode(this, sink);
                mOutput = sink.flushTo(mOutput, false);
            } finally {
                mPDU = null;
            }
        } finally {
            endEncoding();
        }
        return mOutput;
    }

    /**
     * Works like the ByteBuffer variant, except that null is handed to flushTo, so the result
     * buffer comes from flushTo alone.
     */
    @Override
    public ByteBuffer encode(AbstractData mData) throws EncoderException {
        ByteBuffer mOutput = null;
        try {
            beginEncoding();
            if (mData == null) {
                throw new EncoderException(ExceptionDescriptor._bad_argument,
                        null);
            }
            DEREncodable mEncoded;
            try {
                mEncoded = (DEREncodable) mData;
            } catch (ClassCastException ex) {
                if (mData.isPDU()) {
                    throw new EncoderException(ExceptionDescriptor._rules_not_supp_err,
                            null, "DER");
                } else {
                    throw new EncoderException(ExceptionDescriptor._not_a_PDU,
                            null);
                }
            }
            try {
                mPDU = mData;
                ExceptionDescriptor mEd = initPDUInfo();
                if (mEd != null) {
                    throw new EncoderException(mEd, null);
                }
                if (getProject().supportsConstraints() && constraintsEnabled()) {
                    encValidate(mData);
                }
                OSSRevOutputStream sink = makeOutput(null);
                mEncoded.encode(this, sink);
                mOutput = sink.flushTo(mOutput, false);
            } finally {
                mPDU = null;
            }
        } finally {
            endEncoding();
        }
        return mOutput;
    }

    /**
     * BitString encoding implementation for DER coders
     */
    public int encodeBitString(BitString aValue, EncoderOutput output,
            int traceLength) throws EncoderException {
        // Writes the content octets for the first traceLength bits and returns their count. In
        // back-to-front order it writes any zero padding, then the value's last octet with its nu
        // unused low bits masked off, then its other octets, then the unused-bits count. E.g. size
        // 5 and traceLength 20 give nu 3, padBits 12, padLen 2, bLen 1 and count (8 - 12) & 7 = 4,
        // so 24 bits minus 4 unused leave 20, and 4 is returned.
        int len = aValue.getSize();
        if (traceLength > len && (len <= 0 || traceLength >> 3 != len >> 3)) {
            // the value is shorter than the length to encode: pad with zero octets
            int nu = (8 - len) & 7;
            int padBits = traceLength - len - nu;
            int padLen = (padBits + 7) >> 3;
            for (int i = 0; i < padLen; i++) {
                output.write(0);
            }
            int bLen = (len + 7) >> 3;
            if (bLen > 0) {
                output.write(aValue.byteArrayValue()[bLen - 1] & (255 << nu));
                output.write(aValue.byteArrayValue(), 0, bLen - 1);
            }
            nu = (8 - padBits) & 7;
            output.write(nu);

            return bLen + padLen + 1;
        }

        // Otherwise exactly traceLength bits are taken. E.g. 10 gives bLen 2 and nu 6, which keeps
        // the top 2 bits of the second octet and returns 3. A traceLength of 0 writes only a zero
        // count and returns 1.
        len = traceLength;

        int bLen = (len + 7) >> 3;
        int nu = (8 - len) & 7;
        if (bLen > 0) {
            output.write(aValue.byteArrayValue()[bLen - 1] & (255 << nu));
            output.write(aValue.byteArrayValue(), 0, bLen - 1);
        }
        output.write(nu);

        return bLen + 1;
    }

    /**
     * Produces the same octets and return value as encodeBitString, plus a BerDebug.debugBits dump
     * that is made before any write and only when tracing is enabled.
     */
    public int encodeBitStringWithTracing(BitString aValue,
            EncoderOutput output, int traceLength) throws EncoderException {
        int len = aValue.getSize();
        if (traceLength > len && (len <= 0 || traceLength >> 3 != len >> 3)) {
            // the value is shorter than the length to encode: pad with zero octets
            int nu = (8 - len) & 7;
            int padBits = traceLength - len - nu;
            if (tracingEnabled()) {
                BerDebug.debugBits(aValue.byteArrayValue(), 0, traceLength,
                        (traceLength + 7) >> 3, this);
            }
            int padLen = (padBits + 7) >> 3;
            for (int i = 0; i < padLen; i++) {
                output.write(0);
            }
            int bLen = (len + 7) >> 3;
            if (bLen > 0) {
                output.write(aValue.byteArrayValue()[bLen - 1] & (255 << nu));
                output.write(aValue.byteArrayValue(), 0, bLen - 1);
            }
            nu = (8 - padBits) & 7;
            output.write(nu);
            return bLen + padLen + 1;
        }

        len = traceLength;

        int bLen = (len + 7) >> 3;
        int nu = (8 - len) & 7;
        if (tracingEnabled()) {
            BerDebug.debugBits(aValue.byteArrayValue(), 0, len, bLen, this);
        }
        if (bLen > 0) {
            output.write(aValue.byteArrayValue()[bLen - 1] & (255 << nu));
            output.write(aValue.byteArrayValue(), 0, bLen - 1);
        }
        output.write(nu);
        return bLen + 1;
    }

    /**
     * UTCTime encoding implementation for DER coders. Throws an exception if
     * the time is not in DER form.
     */
    public int encodeTime_Def(UTCTime aValue, EncoderOutput output)
            throws EncoderException {
        // check for GMT time - throws an exception if local time difference
        // exists
        if (aValue.getMinuteDifferential() != 0) {
            throw new EncoderException(ExceptionDescriptor._bad_der_time, null);
        }
        // format time
        try {
            // A BadTimeValueException from formatting becomes a bad-time EncoderException that
            // keeps its message.
            return encodeTime_Def(aValue.formatTime(), output);
        } catch (BadTimeValueException ex) {
            throw new EncoderException(ExceptionDescriptor._bad_time, null,
                    ex.getMessage());
        }
    }

    /**
     * GeneralizedTime encoding implementation for DER coders. Throws an
     * exception if the time is not in DER form.
     */
    public int encodeTime_Def(GeneralizedTime aValue, EncoderOutput output)
            throws EncoderException {
        // check for GMT time - throws an exception if local time difference
        // exists
        if (!aValue.getIsUTCTime()) {
            throw new EncoderException(ExceptionDescriptor._bad_der_time, null);
        }
        try {
            // Field checks run only with constraints enabled. With them off, formatting is the
            // only check, and both kinds of failure surface as the same bad-time error.
            if (constraintsEnabled()) {
                aValue.validateTime();
            }
            return encodeTime_Def(aValue.formatTime(), output);
        } catch (BadTimeValueException ex) {
            throw new EncoderException(ExceptionDescriptor._bad_time, null,
                    ex.getMessage());
        }
    }

    /**
     * ISO8601String encoding implementation for DER coders
     */
    @Override
    public int encodeISO8601String(ISO8601String aValue, EncoderOutput output)
            throws EncoderException {
        // The stored string is checked only with constraints on, but the octets always come from
        // the canonical form that ISO8601TimeFormat derives, not from the stored text.
        try {
            if (constraintsEnabled()) {
                ISO8601String.validateTime(aValue.stringValue());
            }
            return encodeTime_Def(ISO8601TimeFormat.formatCanonicalISO8601String(aValue), output);
        } catch (BadTimeValueException ex) {
            throw new EncoderException(ExceptionDescriptor._bad_time, null,
                    ex.getMessage());
        }
    }

    /**
     * Characters go last to first because the stream fills back to front, so they read in order in
     * the result. Each char is cast to byte, keeping its low 8 bits. Returns the char count; an
     * empty string writes nothing and returns 0.
     */
    @Override
    public int encodeTime_Def(String str, EncoderOutput output)
            throws EncoderException {
        int len = str.length();
        for (int i = len - 1; i >= 0; i--) {
            output.write((byte) str.charAt(i));
        }
        return len;
    }

    // shell sort with Fibonacci gaps, moving both arrays, descending by tells
    void sortComponents(int[] ascRefs, int[] tells, int len) {
        // Only the first len entries are sorted. The loop grows consecutive Fibonacci numbers inc
        // and next until next exceeds len, and each outer pass steps two back. So len 5 ends at 8
        // and 13 and sorts with gaps 3 then 1. For len 0 or 1, inc drops to 0 at once and nothing
        // moves.
        int inc = 1;
        int next;
        for (next = 2; next <= len; next += inc) {
            inc += next;
        }
        while (true) {
            next -= inc;
            inc -= next;
            if (inc == 0) {
                break;
            }
            for (int i = inc; i < len; i++) {
                int asc = i;
                int asc_ref = ascRefs[i];
                int tell = tells[i];
                // Shifting stops at an equal or larger tell, so larger tells end up first, and
                // each ascRefs entry travels with its tell.
                while (asc >= inc && tells[asc - inc] < tell) {
                    ascRefs[asc] = ascRefs[asc - inc];
                    tells[asc] = tells[asc - inc];
                    asc -= inc;
                }
                if (asc != i) {
                    ascRefs[asc] = asc_ref;
                    tells[asc] = tell;
                }
            }
        }
    }

    @Override
    protected int defaultOptions() {
        return getDefaultOptions();
    }

    /**
     * This literal doubles as the relay ID checked in mergeUnknownExtensions, so changing it
     * changes which decoded extensions this coder will relay.
     */
    @Override
    public String toString() {
        return "Distinguished Encoding Rules (DER) Coder";
    }

    // merge and bring into canonical order the unknown extensions

    public int[] mergeUnknownExtensions(RelaySafeSet mObject, int[] astpElems)
            throws EncoderException {
        // Sorts the caller's array in place, so that array is reordered even when it is returned
        // as is for a value with no unknown extensions.
        Arrays.sort(astpElems);
        int uCt = mObject.numberOfUnknownExtensions();
        if (uCt <= 0) {
            return astpElems;
        }

        // This is a reference comparison. It passes only when getRelayID returns the same String
        // object as toString, which identical literals are because Java interns them.
        if (mObject.getRelayID() != toString()) {
            throw new EncoderException(
                    ExceptionDescriptor._relay_error,
                    null,
                    "extensions were decoded by the "
                            + mObject.getRelayID()
                            + " but are relayed by the "
                            + toString());
        }

        // construct an array that is sorted to construct the extension unknowns
        //      in canon order  (sort into tag value + array index elements)

        int oCt = astpElems.length;
        // Each appended entry packs the extension index from bit 16 up and its tag in the bits
        // below. Only the low 16 bits are compared when ordering.
        int[] sorted = new int[oCt + uCt];
        System.arraycopy(astpElems, 0, sorted, 0, oCt);

        for (int i = 0; i < uCt; ++i) {
            sorted[oCt + i] = (i << 16) | decodeTag(mObject.getUnknownExtension(i));
        }

        // insertion sort of the appended entries by their tag value

        for (int i = 0; i < uCt; ++i) {
            // Each appended entry moves left past larger tags and stops at an equal or smaller
            // one. E.g. known [0x81, 0x83] plus unknown tags 0x82 then 0x80 end as [0x10080, 0x81,
            // 0x82, 0x83].
            for (int j = oCt + i; j > 0 && (sorted[j - 1] & 65535) > (sorted[j] & 65535);) {

                int t = sorted[j];
                sorted[j] = sorted[j - 1];
                sorted[--j] = t;
            }
        }

        return sorted;
    }

    // decode and return the tag of an encoded unknown extension

    public int decodeTag(byte[] tCode) throws EncoderException {
        // Returns the identifier octets packed big-endian: [0xA1] gives 0xA1, [0x9F, 0x20] gives
        // 0x9F20 and [0x9F, 0x81, 0x00] gives 0x9F8100. tCode must hold every identifier octet.
        // This path accepts at most four octets, and a fourth with its high bit set is refused as
        // too long.
        byte pos = 0;
        int oC1, oC2, oC3;
        int tagVal = (oC1 = tCode[pos++] & 255);

        if ((oC1 & 0x1f) == 0x1f) {             // high tag number form
            tagVal = (tagVal << 8) | (oC2 = tCode[pos++] & 255);
            // Second octets from 0x1f to 0x7f are canonical single-octet numbers, and those above
            // 0x80 start longer ones. Numbers below 0x1f, which fit the short form, and the
            // leading-zero octet 0x80 go to decodeNonCanonicalTag.
            if (oC2 >= 0x1f && oC2 != 0x80) { //  second octet is conforming

                if (oC2 > 127) {
                    tagVal = (tagVal << 8) | (oC3 = tCode[pos++] & 255);
                    if (oC3 > 127) {
                        tagVal = (tagVal << 8) | (oC3 = tCode[pos++] & 255);
                        if (oC3 > 127) {
                            throw (new EncoderException(
                                    ExceptionDescriptor._tag_too_long,
                                    null));
                        }
                    }
                }
            } else {
                tagVal = decodeNonCanonicalTag(tCode, pos, tagVal);
            }
        }
        return tagVal;
    }

    // used by decodeTag to deal with non-conforming encodings of tag values

    protected final int decodeNonCanonicalTag(byte[] tCode, int pos, int tagVal)
            throws EncoderException {

        // tagVal holds the first two identifier octets, and pos points just past them. A
        // leading-zero group is refused unless relaxed decoding is on; in that mode the number is
        // read and repacked canonically.
        int oVal = tagVal & 255, ret;

        if (oVal == 128 // leading zero bits in the tag number
                && !relaxedDecodingEnabled()) {
            throw (new EncoderException(
                    ExceptionDescriptor._tag_long_nec, null));
        }

        int tNum = (oVal & 127);

        // Gathers 7 bits per octet while the high bit is set, and refuses the tag as soon as the
        // number passes 21 bits.
        while (oVal > 127) {
            oVal = tCode[pos++] & 255;
            tNum = ((tNum << 7) | (oVal & 127));
            if (tNum > 0x1fffff) { // limit the tag number to 21 bits
                throw (new EncoderException(
                        ExceptionDescriptor._tag_too_long,
                        null));
            }
        }

        // A number below 31 belongs in the short form, so relaxed mode folds it into the first
        // octet's class and constructed bits; e.g. [0xBF, 0x05] gives 0xA0 | 5 = 0xA5. A number
        // from 31 to 127, as in [0x9F, 0x80, 0x40], gives 0x9F40.
        if (tNum < 31) {
            if (!relaxedDecodingEnabled()) {
                throw (new EncoderException(
                        ExceptionDescriptor._tag_long_nec, null));
            }
            ret = ((tagVal >> 8) & 0xE0) | tNum;
        } else if (tNum < 128) {
            ret = (tagVal & 0xFF00) | tNum;
        } else if (tNum < 0x4000) {
            // Numbers of up to 14 bits take two number octets. E.g. 200 = 1 * 128 + 72 with first
            // octet 0x9F gives 0x9F8148.
            ret = ((tagVal & 0xFF00) << 8) | 0x8000 | ((tNum & 0x3f80) << 1) | (tNum & 127);
        } else {
            // Larger numbers take three number octets. The first identifier octet moves to the top
            // byte, and both leading number octets get the high bit.
            ret = ((tagVal & 0xFF00) << 16) | 0x808000 | ((tNum & 0x1fc000) << 2) | ((tNum & 0x3f80) << 1) | (tNum & 127);
        }
        return ret;
    }
}
