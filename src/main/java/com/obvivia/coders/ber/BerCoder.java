/*
 * Implements the Basic Encoding Rules coder, which turns ASN.1 values into octets and back. The
 * public encode methods check that the value can be BER-encoded, attach the project through
 * initPDUInfo and optionally validate constraints. The value then writes itself into a reused
 * back-to-front sink, which is flushed to a stream or a ByteBuffer. The decode methods read the
 * first header, take the type from the given PDU or from the project's tag-to-type factory, and
 * let the value decode itself, calling back into the primitive helpers here. State shared across
 * calls: mPDU marks the top-level value and is cleared in finally blocks, mOctetBuffer is a
 * 16-octet scratch, mBuf collects the segments of constructed strings, and mUnused holds the last
 * bit string's unused-bit count.
 */
package com.obvivia.coders.ber;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractISO8601Time;
import com.obvivia.asn1.AbstractObjectIdentifier;
import com.obvivia.asn1.AbstractString;
import com.obvivia.asn1.AbstractString16;
import com.obvivia.asn1.AbstractString32;
import com.obvivia.asn1.AbstractTime;
import com.obvivia.asn1.BOOLEAN;
import com.obvivia.asn1.BitString;
import com.obvivia.asn1.ContentHandler;
import com.obvivia.asn1.Enumerated;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.RelaySafeEnumerated;
import com.obvivia.asn1.UTF8String;
import com.obvivia.coders.ByteBufferInputStream;
import com.obvivia.coders.Coder;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.PartialDecodeAbortException;
import com.obvivia.coders.TraceEvent;
import com.obvivia.coders.Tracer;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.ISO8601TimeFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Stack;

public class BerCoder extends Coder {
    /**
     * These texts double as relay IDs: encodeRelaySafeEnumerated compares a relay ID against the
     * BER and DER literals with !=, which matches an ID holding the same interned compile-time
     * constant.
     */
    public static final String BER_CODER = "Basic Encoding Rules (BER) Coder";
    public static final String CER_CODER = "Canonical Encoding Rules (CER) Coder";
    public static final String DER_CODER = "Distinguished Encoding Rules (DER) Coder";
    /**
     * Copied into cDefaultOptions by the static initializer, so options start at zero.
     */
    protected static final int DEFAULT_OPTIONS = 0;
    /**
     * Compared with mVariant in usingDefiniteLength; any other variant value counts as not
     * definite.
     */
    public static final int cDEFINITE = 0;
    public static final int cINDEFINITE = 1;
    /**
     * Created on first use by makeInput and reopened on later calls rather than replaced.
     */
    private DecoderInputByteBuffer mInputByteBuffer;
    private DecoderInputStream mInputStream;
    /**
     * Single back-to-front sink reused by every top-level encode through makeOutput.
     */
    private OSSRevOutputStream mSink;
    /**
     * Unused-bit count of the most recently decoded bit string, kept in the range 0 to 7 and read
     * through getUnused.
     */
    private int mUnused;
    /**
     * Accumulator for the segments of constructed strings; set just before accumulation and nulled
     * once its contents are taken.
     */
    private ByteArrayOutputStream mBuf;
    /**
     * Non-null only while an outer trace is open during encoding; trace then pushes events here
     * instead of emitting them.
     */
    private Stack<TraceEvent> mTraceStack;
    /**
     * Scratch size; encodeLengthTagToOctetBuffer fills it up to index 15 and the string encoders
     * write it in chunks of at most this many octets.
     */
    static final int cOCTET_BUFFER_LENGTH = 16;
    public byte[] mOctetBuffer;
    /**
     * Nesting depth of openTracer/closeTracer pairs; only the outermost pair opens and closes the
     * tracer.
     */
    public int mRecursiveCallCount;
    static int cDefaultOptions;
    /**
     * Top-level value of the encode or decode in progress, compared by identity in isPDU; null
     * between calls.
     */
    protected Object mPDU;
    /**
     * Indexed by the two class bits of a tag's first octet; the context-specific entry is empty,
     * so such tags print as just the number.
     */
    private static final String[] cTagClasses;

    /**
     * Starts with no PDU, no buffered bit-string state and a fresh scratch buffer; the input and
     * sink objects are created lazily on first use.
     */
    public BerCoder(ASN1Project path) {
        super(path);
        mInputByteBuffer = null;
        mUnused = 0;
        mBuf = null;
        mTraceStack = null;
        mOctetBuffer = new byte[cOCTET_BUFFER_LENGTH];
        mRecursiveCallCount = 0;
        mPDU = null;
    }

    /**
     * Builds a BER coder from another coder while resetting all BER-specific state, so no scratch
     * buffer, PDU or trace stack is carried over.
     */
    public BerCoder(Coder base) {
        super(base);
        mInputByteBuffer = null;
        mUnused = 0;
        mBuf = null;
        mTraceStack = null;
        mOctetBuffer = new byte[cOCTET_BUFFER_LENGTH];
        mRecursiveCallCount = 0;
        mPDU = null;
    }

    /**
     * Identity test: true only for the exact object being encoded or decoded right now, not for an
     * equal copy.
     */
    public boolean isPDU(Object o) {
        return o == mPDU;
    }

    /**
     * A null pdu is allowed here: doDecode then picks the type from the project's PDU decoder
     * using the first header. beginDecoding and endDecoding bracket the call even when decoding
     * throws.
     */
    public AbstractData decode(InputStream inStream, AbstractData pdu) throws DecoderException {
        if (inStream == null)
            throw new DecoderException(ExceptionDescriptor._bad_argument, (String) null);
        try {
            beginDecoding();
            return doDecode(inStream, pdu, null);
        } finally {
            endDecoding();
        }
    }

    /**
     * Decodes through the content handler instead of returning a value; the handler's content type
     * decides the top-level type.
     */
    public void decodePartial(InputStream inStream, ContentHandler ch) throws DecoderException {
        if (inStream == null)
            throw new DecoderException(ExceptionDescriptor._bad_argument, (String) null);
        try {
            beginDecoding();
            DecoderInputStream in = makeInput(inStream);
            doDecodePartial(in, ch);
        } finally {
            endDecoding();
        }
    }

    /**
     * Shares the type-selection steps of doDecode, but drives decodePartial and records the
     * handler in content_handler so nested fields can report to it.
     */
    protected void doDecodePartial(DecoderInput in, ContentHandler ch) throws DecoderException {
        if (in == null)
            throw new DecoderException(ExceptionDescriptor._bad_argument, (String) null);
        AbstractData pdu = ch.getContentType();
        // factory is always null at this point, so the project's PDU decoder is fetched whenever
        // the handler supplies no content type.
        BerTagToType factory = null;
        int tagAndLength;
        try {
            // The first header must be read before the type can be chosen, because the factory
            // selects the type from it.
            tagAndLength = in.decodeTagLength();
        } catch (Exception ex) {
            throw DecoderException.wrapException(ex);
        }
        if (pdu == null && factory == null) {
            try {
                factory = (BerTagToType) getProject().getPDUdecoder();
            } catch (ClassCastException ex) {
                throw new DecoderException(ExceptionDescriptor._rules_not_supp_err, (String) null, "BER");
            }
        }
        if (pdu == null && factory != null) {
            try {
                pdu = factory.createBerInstance(tagAndLength);
            } catch (Exception ex) {
                throw DecoderException.wrapException(ex);
            }
        }
        // Set before decoding starts so the field decoders reached from decodePartial can call
        // back into the handler.
        content_handler = ch;
        BERPartialDecodable dec = null;
        try {
            // Casting decides the error: a PDU lacking BER partial-decode support reports
            // rules-not-supported, any other value reports not-a-PDU.
            dec = (BERPartialDecodable) pdu;
        } catch (ClassCastException ex) {
            if (pdu.isPDU())
                throw new DecoderException(ExceptionDescriptor._rules_not_supp_err, (String) null, "BER");
            else
                throw new DecoderException(ExceptionDescriptor._not_a_PDU, (String) null);
        }
        mPDU = pdu;
        try {
            ExceptionDescriptor ed = initPDUInfo();
            if (ed != null)
                throw new DecoderException(ed, (String) null);
            try {
                // A PartialDecodeAbortException ends decoding without an error, so the handler can
                // stop early and keep what it has received.
                dec.decodePartial(this, in, tagAndLength);
            } catch (PartialDecodeAbortException ex) {
            } catch (StackOverflowError | OutOfMemoryError error) {
                // Stack or heap exhaustion from deep or huge input is turned into a
                // DecoderException tagged with the top-level type name.
                DecoderException cderr = DecoderException.wrapError(error);
                cderr.appendFieldContext(null, pdu.getTypeName());
                throw cderr;
            }
        } finally {
            // Always clears the PDU marker and closes the input; a failure while closing is
            // dropped so it cannot hide the decode result.
            mPDU = null;
            try {
                in.close();
            } catch (Exception ex) {}
        }
    }

    /**
     * Unlike the stream variant, a null pdu is rejected here, so the type is never guessed from a
     * ByteBuffer.
     */
    public AbstractData decode(ByteBuffer inByteBuffer, AbstractData pdu) throws DecoderException {
        if (inByteBuffer == null || pdu == null)
            throw new DecoderException(ExceptionDescriptor._bad_argument, (String) null);
        try {
            beginDecoding();
            return doDecode(inByteBuffer, pdu);
        } finally {
            endDecoding();
        }
    }

    /**
     * Encodes into the given stream and returns that same stream. The order matters: the PDU is
     * marked and attached before constraints are checked, and only then is the value written.
     */
    public OutputStream encode(AbstractData pdu, OutputStream outputStream) throws EncoderException {
        try {
            beginEncoding();
            BEREncodable bd;
            if (pdu == null)
                throw new EncoderException(ExceptionDescriptor._bad_argument, (String) null);
            try {
                // A value that cannot be BER-encoded reports rules-not-supported when it is a PDU
                // and not-a-PDU otherwise.
                bd = (BEREncodable) pdu;
            } catch (ClassCastException ex) {
                if (pdu.isPDU())
                    throw new EncoderException(ExceptionDescriptor._rules_not_supp_err, (String) null, "BER");
                else
                    throw new EncoderException(ExceptionDescriptor._not_a_PDU, (String) null);
            }
            try {
                mPDU = pdu;
                ExceptionDescriptor ed = initPDUInfo();
                if (ed != null)
                    throw new EncoderException(ed, (String) null);
                // Constraints are checked only when the project supports them and the coder has
                // them enabled; on failure nothing is written.
                if ((getProject()).supportsConstraints() && constraintsEnabled())
                    encValidate(pdu);
                // The reverse sink collects the whole encoding and flush pushes it to the wrapped
                // stream once bd.encode has finished.
                OSSRevOutputStream sink = makeOutput(new EncoderOutputStream(outputStream));
                bd.encode(this, sink);
                sink.flush();
            } finally {
                mPDU = null;
            }
        } finally {
            endEncoding();
        }
        return outputStream;
    }

    /**
     * Same checks as the stream variant, but the sink has no target stream and flushTo places the
     * octets in a buffer. The method returns the buffer flushTo hands back rather than the
     * argument.
     */
    public ByteBuffer encode(AbstractData data, ByteBuffer bytebuffer) throws EncoderException {
        try {
            beginEncoding();
            BEREncodable bd;
            if (data == null)
                throw new EncoderException(ExceptionDescriptor._bad_argument, (String) null);
            try {
                bd = (BEREncodable) data;
            } catch (ClassCastException ex) {
                if (data.isPDU())
                    throw new EncoderException(ExceptionDescriptor._rules_not_supp_err, (String) null, "BER");
                else
                    throw new EncoderException(ExceptionDescriptor._not_a_PDU, (String) null);
            }
            try {
                mPDU = data;
                ExceptionDescriptor ed = initPDUInfo();
                if (ed != null)
                    throw new EncoderException(ed, (String) null);
                if ((getProject()).supportsConstraints() && constraintsEnabled())
                    encValidate(data);
                OSSRevOutputStream sink = makeOutput((EncoderOutputStream) null);
                bd.encode(this, sink);
                bytebuffer = sink.flushTo(bytebuffer, false);
            } finally {
                mPDU = null;
            }
        } finally {
            endEncoding();
        }
        return bytebuffer;
    }

    /**
     * Passes a null buffer to flushTo, so the returned ByteBuffer is the one flushTo supplies.
     */
    public ByteBuffer encode(AbstractData data) throws EncoderException {
        ByteBuffer bytebuffer = null;
        try {
            beginEncoding();
            BEREncodable bd;
            if (data == null)
                throw new EncoderException(ExceptionDescriptor._bad_argument, (String) null);
            try {
                bd = (BEREncodable) data;
            } catch (ClassCastException ex) {
                if (data.isPDU())
                    throw new EncoderException(ExceptionDescriptor._rules_not_supp_err, (String) null, "BER");
                else
                    throw new EncoderException(ExceptionDescriptor._not_a_PDU, (String) null);
            }
            try {
                mPDU = data;
                ExceptionDescriptor ed = initPDUInfo();
                if (ed != null)
                    throw new EncoderException(ed, (String) null);
                if ((getProject()).supportsConstraints() && constraintsEnabled())
                    encValidate(data);
                OSSRevOutputStream sink = makeOutput((EncoderOutputStream) null);
                bd.encode(this, sink);
                bytebuffer = sink.flushTo(bytebuffer, false);
            } finally {
                mPDU = null;
            }
        } finally {
            endEncoding();
        }
        return bytebuffer;
    }

    /**
     * Writes the length and then the tag right-aligned into the octet buffer,
     * back to front, and returns the index of the first used octet.
     * A length of -1 is written as the indefinite length marker.
     */
    public final int encodeLengthTagToOctetBuffer(int len, int tag) {
        // Example: len 300 (0x012C) with tag 0x30 stores 2C at 15 and 01 at 14, then
        // (byte)(-113-13) = 0x82 at 13 and 30 at 12, and returns 12.
        int i = 15;
        byte buffer[] = mOctetBuffer;
        if (len < 128) {
            // The -1 case becomes (byte)-128, the indefinite-length octet 0x80; other values below
            // 128 use the one-octet short form.
            buffer[i] = (byte) (len != -1 ? len : -128);
        } else {
            do {
                if (len == 0)
                    break;
                buffer[i--] = (byte) len;
                len >>= 8;
            } while (true);
            // long form: 0x80 | number of length octets
            buffer[i] = (byte) (-113 - i);
        }
        // The tag goes immediately in front of the length; the tag int holds its last octet in the
        // low byte, so that byte is written first.
        i--;
        buffer[i] = (byte) tag;
        tag >>>= 8;
        // Up to three tag octets are stored; each shift drops a written byte and the remaining
        // value decides whether another octet is needed.
        if (tag != 0) {
            i--;
            buffer[i] = (byte) tag;
            tag >>= 8;
            if (tag != 0) {
                i--;
                buffer[i] = (byte) tag;
            }
        }
        return i;
    }

    /**
     * Valid only after decodeBitString; it is reset to zero at the start of each bit-string
     * decode.
     */
    public final int getUnused() {
        return mUnused;
    }

    /**
     * Rebuilds a high-number tag in minimal form. The low byte of tag is the first subsequent
     * octet and the byte above it is the identifier octet. Example in relaxed mode: 0xBF80
     * followed by 0x21 gives number 33 and returns 0xBF21, with the empty leading group dropped.
     */
    protected final int decodeNonCanonicalTag(DecoderInput in, int tag) throws DecoderException {
        int b = tag & 0xff;
        // A first subsequent octet of 0x80 carries no value bits, so the encoding is not minimal
        // and is rejected unless relaxed decoding is on.
        if (b == 128 && !relaxedDecodingEnabled())
            throw new DecoderException(ExceptionDescriptor._tag_long_nec, (String) null);
        int number = b & 127;
        do {
            // An octet with the top bit clear ends the number, which is then repacked with a 0x80
            // continuation bit on every octet but the last.
            if (b <= 127) {
                if (number < 31) {
                    if (!relaxedDecodingEnabled())
                        throw new DecoderException(ExceptionDescriptor._tag_long_nec, (String) null);
                    // Numbers below 31 fit the single identifier octet, so the class and
                    // constructed bits are kept and the number goes in the low five bits.
                    tag = tag >> 8 & 0xe0 | number;
                } else if (number < 128) {
                    tag = tag & 0xff00 | number;
                } else if (number < 16384) {
                    // Example: 0xBF81 followed by 0x05 gives number 133, which is repacked as
                    // 0xBF0000 | 0x8000 | 0x100 | 0x05 = 0xBF8105.
                    tag = (tag & 0xff00) << 8 | 0x8000 | (number & 0x3f80) << 1 | number & 0x7f;
                } else {
                    tag = (tag & 0xff00) << 16 | 0x808000 | (number & 0x1fc000) << 2 | (number & 0x3f80) << 1 | number & 0x7f;
                }
                return tag;
            }
            b = in.read();
            number = number << 7 | b & 0x7f;
        } while (number <= 2097151);
        throw new DecoderException(ExceptionDescriptor._tag_too_long, (String) null);
    }

    /**
     * Reads n end-of-contents pairs; the first octet must be zero (tag) and the second zero
     * (length). The do-while reads at least one pair even when n is zero or negative.
     */
    public final void consumeEOCs(DecoderInput in, int n) throws DecoderException {
        do {
            in.read(mOctetBuffer, 0, 2);
            if (mOctetBuffer[0] != 0)
                throw new DecoderException(ExceptionDescriptor._expec_eoc, (String) null);
            if (mOctetBuffer[1] != 0)
                throw new DecoderException(ExceptionDescriptor._non_std_eoc, (String) null);
            if (--n <= 0)
                break;
        } while (true);
    }

    /**
     * Skips the value whose header was just read. Starting tagAndLength at 1 treats that header as
     * a normal value. Each indefinite length raises nSkip, each EOC lowers it, and definite
     * contents are skipped whole. Example: an indefinite value that holds one definite child takes
     * nSkip 1, 1, 0.
     */
    public static void skipContents(DecoderInput in) throws DecoderException {
        int nSkip = 0;
        for (int tagAndLength = 1;;) {
            if (tagAndLength != 0)
                if (in.mLength < 0)
                    nSkip++;
                else
                    in.skip(in.mLength);
            else
            if (in.mLength != 0)
                throw new DecoderException(ExceptionDescriptor._non_std_eoc, (String) null);
            else
                nSkip--;
            if (nSkip == 0)
                break;
            tagAndLength = in.decodeTagLength();
        }
    }

    /**
     * Left empty in this coder; it does nothing for BER.
     */
    public void startDecoding() {
    }

    public void valueDecoded(int tagAndLength) {
    }

    protected boolean usingDefiniteLength() {
        // mVariant is inherited; only cDEFINITE counts as definite, and cINDEFINITE or any other
        // value does not.
        return mVariant == cDEFINITE;
    }

    /**
     * Writes the len low-order octets of value, least significant first, so the back-to-front sink
     * ends up holding them big-endian. The do-while writes at least one octet.
     */
    public int writeInt(EncoderOutput sink, byte len, long value) throws EncoderException {
        byte n = len;
        do {
            sink.write((int) (255L & value));
            value >>= 8;
            n--;
        } while (n > 0);
        return len;
    }

    /**
     * Sizes the minimal two's-complement form: shifting off the top 7 bits of l (or ~l when
     * negative) leaves the sign bit in the first octet. Examples: 127 gives 7F, 128 gives 00 80,
     * -128 gives 80, and -129 gives FF 7F.
     */
    public int encodeInteger(INTEGER value, EncoderOutput sink) throws EncoderException {
        long l = value.longValue();
        int length = 0;
        long ll = (l < 0L ? ~l : l) >> 7;
        byte len = 1;
        while (ll != 0L) {
            ll >>= 8;
            len++;
        }
        length += writeInt(sink, len, l);
        return length;
    }

    /**
     * Same sizing and output as the INTEGER overload, for a plain long.
     */
    public int encodeInteger(long l, EncoderOutput sink) throws EncoderException {
        int length = 0;
        long ll = (l < 0L ? ~l : l) >> 7;
        byte len = 1;
        while (ll != 0L) {
            ll >>= 8;
            len++;
        }
        length += writeInt(sink, len, l);
        return length;
    }

    /**
     * Always writes nine octets: the eight octets of value, then a 0x00 that becomes the leading
     * octet so the value reads as non-negative. Example: 1 encodes as eight 00 octets followed by
     * 01.
     */
    public int encodeUnsignedLong(long value, EncoderOutput sink) throws EncoderException {
        for (int i = 0; i < 8; i++) {
            sink.write((int) (value & 255L));
            value >>= 8;
        }
        sink.write(0);
        return 9;
    }

    /**
     * An enumerator unknown to this type can only be written through the relay-safe path, so here
     * it is an error; known values encode as INTEGER.
     */
    public int encodeEnumerated(Enumerated value, EncoderOutput sink) throws EncoderException {
        if (value.isUnknownEnumerator())
            throw new EncoderException(ExceptionDescriptor._relay_error, (String) null, "relay-safe encoding has not been enabled");
        else
            return encodeInteger(value.longValue(), sink);
    }

    /**
     * An unknown enumerator may be relayed only if it was decoded by the BER or DER coder; the
     * error message names the decoding and relaying coders, the latter taken from toString.
     */
    public int encodeRelaySafeEnumerated(RelaySafeEnumerated value, EncoderOutput sink) throws EncoderException {
        if (value.isUnknownEnumerator()) {
            String id = value.getRelayID();
            if (id != "Basic Encoding Rules (BER) Coder" && id != "Distinguished Encoding Rules (DER) Coder")
                throw new EncoderException(ExceptionDescriptor._relay_error, (String) null, "the extension was decoded by the " + id + " but is relayed by the " + toString());
        }
        return encodeInteger(value.longValue(), sink);
    }

    /**
     * Strings longer than the scratch buffer are written octet by octet from the last one to suit
     * the back-to-front sink; shorter ones are copied into mOctetBuffer and written as one block.
     * Returns the octet count.
     */
    public int encodeString1(UTF8String str, EncoderOutput sink) throws EncoderException {
        byte octets[] = str.byteArrayValue();
        int length = octets.length;
        byte buffer[] = mOctetBuffer;
        if (length > cOCTET_BUFFER_LENGTH) {
            int i = length;
            while (--i >= 0)
                sink.write(octets[i]);
        } else {
            int j = length;
            do {
                if (--j < 0)
                    break;
                buffer[j] = octets[j];
            } while (true);
            sink.write(buffer, 0, length);
        }
        return length;
    }

    /**
     * Each character keeps only its low eight bits, so one octet is written per character.
     */
    public int encodeString1(AbstractString16 str, EncoderOutput sink) throws EncoderException {
        int length = str.getSize();
        byte buffer[] = mOctetBuffer;
        if (length > cOCTET_BUFFER_LENGTH) {
            int i = length;
            while (--i >= 0)
                sink.write((byte) str.getChar(i));
        } else {
            int j = length;
            do {
                if (--j < 0)
                    break;
                buffer[j] = (byte) str.getChar(j);
            } while (true);
            sink.write(buffer, 0, length);
        }
        return length;
    }

    /**
     * Writes two big-endian octets per character. Each chunk holds up to eight characters taken
     * from the end and laid out in order. Example: "AB" gives k = 4 and buffer 00 41 00 42.
     * Returns twice the character count.
     */
    public int encodeString2(AbstractString16 str, EncoderOutput sink) throws EncoderException {
        int length = str.getSize();
        byte buffer[] = mOctetBuffer;
        int i = length;
        // chars are taken from the end and written in chunks of at most 16 octets
        while (i > 0) {
            int k = Math.min(i << 1, cOCTET_BUFFER_LENGTH);
            int l = k;
            // --l steps past the octet pair just written, so the loop fills pairs (k-1, k-2) down
            // to (1, 0) and stops when l passes zero.
            while (--l > 0) {
                i--;
                int j = str.getChar(i);
                buffer[l--] = (byte) j;
                buffer[l] = (byte) (j >> 8);
            }
            sink.write(buffer, 0, k);
        }
        return length << 1;
    }

    /**
     * Primitive contents are read directly; constructed contents are first gathered from all
     * segments into mBuf. Either way the converter is sized to half the octet count.
     */
    public final String decode2ByteChars(DecoderInput in) throws DecoderException {
        int length = in.mLength;
        if ((in.mTagFirstOctet & 32) == 0) {
            byte contents[] = new byte[length];
            in.read(contents);
            String16Converter dest = new String16Converter(length / 2);
            try {
                dest.write(contents);
            } catch (IOException ex) {
                throw DecoderException.wrapException(ex);
            }
            return dest.toString();
        }
        // mBuf is set before accumulateOctetString, which appends into it, and nulled after its
        // bytes are handed to the converter.
        mBuf = new ByteArrayOutputStream();
        accumulateOctetString(in);
        String16Converter dest = new String16Converter(mBuf.size() / 2);
        try {
            mBuf.writeTo(dest);
        } catch (IOException ex) {
            throw DecoderException.wrapException(ex);
        }
        mBuf = null;
        return dest.toString();
    }

    /**
     * Writes four big-endian octets per character and processes up to four characters per 16-octet
     * chunk, from the end backwards. Returns four times the character count.
     */
    public int encodeString4(AbstractString32 str, EncoderOutput sink) throws EncoderException {
        int i = str.getSize();
        byte buffer[] = mOctetBuffer;
        int j = i;
        // chars are taken from the end and written in chunks of at most 16 octets
        while (j > 0) {
            int l = Math.min(j << 2, cOCTET_BUFFER_LENGTH);
            int pos = l;
            // Each pass writes pos down to pos-3; the next --pos moves to the octet below the
            // character just written.
            while (--pos > 0) {
                j--;
                int ch = str.getChar(j);
                buffer[pos--] = (byte) ch;
                buffer[pos--] = (byte) (ch >> 8);
                buffer[pos--] = (byte) (ch >> 16);
                buffer[pos] = (byte) (ch >> 24);
            }
            sink.write(buffer, 0, l);
        }
        return i << 2;
    }

    /**
     * Primitive contents are read directly; constructed ones go through decodeOctetString. The
     * octets are then grouped four per character.
     */
    public int[] decode4ByteChars(DecoderInput in) throws DecoderException {
        int i = in.mLength;
        if ((in.mTagFirstOctet & 32) == 0) {
            byte contents[] = new byte[i];
            in.read(contents);
            String32Converter con = new String32Converter(i / 4);
            try {
                con.write(contents);
            } catch (IOException ex) {
                throw DecoderException.wrapException(ex);
            }
            return con.toIntArray();
        }
        byte contents[] = decodeOctetString(in);
        String32Converter con = new String32Converter(contents.length / 4);
        try {
            con.write(contents);
        } catch (IOException ex) {
            throw DecoderException.wrapException(ex);
        }
        return con.toIntArray();
    }

    /**
     * Fills mOctetBuffer from the right with the UTF-8 of each character, working from the last
     * character to the first, and writes the buffer whenever it gets full. An empty string writes
     * nothing and returns 0. The return value is the total octet count.
     */
    public int encodeUTF8String(AbstractString str, EncoderOutput sink) throws EncoderException {
        int length = 0;
        int ltStart = cOCTET_BUFFER_LENGTH;
        int i = str.getSize();
        try {
            do {
                // The post-decrement leaves i as the index of the current character inside the
                // loop, so the catch can name its position.
                if (i-- <= 0)
                    break;
                // flush the buffer when a further character might not fit
                if (ltStart < 6) {
                    int filled = cOCTET_BUFFER_LENGTH - ltStart;
                    sink.write(mOctetBuffer, ltStart, filled);
                    length += filled;
                    ltStart = cOCTET_BUFFER_LENGTH;
                }
                int ch = str.getChar(i);
                if (ch <= 127) {
                    if (ch < 0)
                        throw new EncoderException(ExceptionDescriptor._UTF8_bad_conversion, (String) null, "character " + ch + " at position " + i);
                    ltStart--;
                    mOctetBuffer[ltStart] = (byte) ch;
                } else {
                    // writeCharRightAligned reports how many octets it placed to the left of
                    // ltStart, and ltStart moves left by that many.
                    ltStart -= BerUTF8Writer.writeCharRightAligned(ch, ltStart, mOctetBuffer);
                }
            } while (true);
        } catch (EncoderException ex) {
            // Any EncoderException from the loop, including one raised by the sink, is reported as
            // a bad UTF-8 conversion at index i.
            throw new EncoderException(ExceptionDescriptor._UTF8_bad_conversion, (String) null, "character " + str.getChar(i) + " at position " + i);
        }
        // Writes whatever is left in the buffer after the last character.
        if (ltStart < cOCTET_BUFFER_LENGTH) {
            int filled = cOCTET_BUFFER_LENGTH - ltStart;
            sink.write(mOctetBuffer, ltStart, filled);
            length += filled;
        }
        return length;
    }

    /**
     * Gathers all content octets, decodes them to code points, and builds a String. new
     * String(int[], int, int) turns code points above 0xFFFF into surrogate pairs.
     */
    public String decodeUTF8String16(DecoderInput in) throws DecoderException {
        byte contents[] = decodeOctetString(in);
        BerUTF8Reader source = new BerUTF8Reader(contents);
        try {
            int[] chars = readUTF8String16Chars(source);
            return new String(chars, 0, chars.length);
        } catch (IOException e) {
            // Malformed UTF-8 reported by the reader as an IOException becomes an invalid-encoding
            // error.
            throw new DecoderException(ExceptionDescriptor._inval_enc, (String) null, e.getMessage());
        }
    }

    /**
     * Same as decodeUTF8String16 but returns the code points with no range check.
     */
    public int[] decodeUTF8String32(DecoderInput in) throws DecoderException {
        byte contents[] = decodeOctetString(in);
        BerUTF8Reader source = new BerUTF8Reader(contents);
        try {
            return readUTF8String32Chars(source);
        } catch (IOException e) {
            throw new DecoderException(ExceptionDescriptor._inval_enc, (String) null, e.getMessage());
        }
    }

    public int encodeBoolean(BOOLEAN b, EncoderOutput sink) throws EncoderException {
        // True is written as 0xFF and false as 0x00, always one octet.
        sink.write(b.booleanValue() ? 255 : 0);
        return 1;
    }

    /**
     * Writes the object identifier's stored content octets unchanged; an empty array writes
     * nothing and returns 0.
     */
    public int encodeObjectIdentifier(AbstractObjectIdentifier oid, EncoderOutput sink) throws EncoderException {
        int length = 0;
        int i = oid.byteArrayValue().length;
        if (i > 0) {
            sink.write(oid.byteArrayValue(), 0, i);
            length += i;
        }
        return length;
    }

    public byte[] decodeObjectIdentifier(DecoderInput in) throws DecoderException {
        // An object identifier must be primitive with a definite length; both checks run before
        // any content is read.
        if (in.mLength < 0)
            throw new DecoderException(ExceptionDescriptor._indef_len_prim, (String) null);
        if ((in.mTagFirstOctet & 32) != 0)
            throw new DecoderException(ExceptionDescriptor._expec_prim_fnd_constr, (String) null);
        byte contents[] = new byte[in.mLength];
        in.read(contents);
        // Each subidentifier ends on an octet with the top bit clear, so a set top bit on the last
        // octet means the final subidentifier is cut off. Empty contents pass.
        if (contents.length > 0 && (contents[contents.length - 1] & 128) != 0)
            throw new DecoderException(ExceptionDescriptor._inval_enc, (String) null);
        else
            return contents;
    }

    /**
     * Writes the last octet with its unused bits cleared, then the preceding octets, then the
     * unused count, which ends up as the leading octet. Example: size 10 with octets AB FF gives i
     * = 2 and unused = 6, and encodes as 06 AB C0. Size 0 writes only 00.
     */
    public int encodeBitString(BitString value, EncoderOutput sink) throws EncoderException {
        int size = value.getSize();
        int i = size + 7 >> 3;
        // Evaluates as (8 - size) & 7 because subtraction binds tighter than &.
        int unused = 8 - size & 7;
        if (i > 0) {
            // Evaluates as octet & (255 << unused), since << binds tighter than &; only the top 8
            // - unused bits of the last octet survive the octet write.
            sink.write(value.byteArrayValue()[i - 1] & 255 << unused);
            sink.write(value.byteArrayValue(), 0, i - 1);
        }
        sink.write(unused);
        return i + 1;
    }

    /**
     * Checks the value only when constraints are enabled, then formats it; a bad time value
     * becomes a bad-time encoder error.
     */
    public int encodeTime_Def(AbstractTime value, EncoderOutput sink) throws EncoderException {
        String t;
        try {
            if (constraintsEnabled())
                value.validateTime();
            t = value.formatTime();
        } catch (BadTimeValueException ex) {
            throw new EncoderException(ExceptionDescriptor._bad_time, (String) null, ex.getMessage());
        }
        return encodeTime_Def(t, sink);
    }

    /**
     * Writes one octet per character from the last to the first, suiting the back-to-front sink;
     * characters above 0xFF keep only their low byte.
     */
    public int encodeTime_Def(String value, EncoderOutput sink) throws EncoderException {
        char chars[] = value.toCharArray();
        for (int i = value.length() - 1; i >= 0; i--)
            sink.write((byte) chars[i]);
        return value.length();
    }

    /**
     * A value error becomes a bad-time error and a syntax error becomes an invalid-encoding error;
     * validation runs only with constraints enabled.
     */
    public void decodeTime(AbstractTime value, DecoderInput in) throws DecoderException {
        try {
            value.parseTime(decodeChars(in));
            if (constraintsEnabled())
                value.validateTime();
        } catch (BadTimeValueException ex) {
            throw new DecoderException(ExceptionDescriptor._bad_time, (String) null, ex.getMessage());
        } catch (BadTimeFormatException ex) {
            throw new DecoderException(ExceptionDescriptor._inval_enc, (String) null, ex.getMessage());
        }
    }

    public int encodeISO8601String(ISO8601String value, EncoderOutput sink) throws EncoderException {
        String t = null;
        try {
            // The raw string is checked before formatting, and only when constraints are enabled.
            if (constraintsEnabled())
                ISO8601String.validateTime(value.stringValue());
            t = ISO8601TimeFormat.formatISO8601String(value);
        } catch (BadTimeValueException ex) {
            throw new EncoderException(ExceptionDescriptor._bad_time, (String) null, ex.getMessage());
        }
        return encodeTime_Def(t, sink);
    }

    /**
     * Returns the decoded text as it is; the only check is the optional validation, whose failure
     * is wrapped with the original exception as context.
     */
    public String decodeISO8601String(DecoderInput in) throws DecoderException {
        try {
            String s = decodeChars(in);
            if (constraintsEnabled())
                ISO8601String.validateTime(s);
            return s;
        } catch (BadTimeValueException ex) {
            throw DecoderException.wrapException(new DecoderException(ExceptionDescriptor._bad_time, (String) null, ex.getMessage()), ex);
        }
    }

    public int encodeISO8601Time(AbstractISO8601Time value, EncoderOutput sink) throws EncoderException {
        String t = null;
        try {
            t = value.toFormattedString(true);
            return encodeTime_Def(t, sink);
        } catch (BadTimeValueException ex) {
            throw new EncoderException(ExceptionDescriptor._bad_time, (String) null, ex.getMessage());
        }
    }

    public void decodeISO8601Time(AbstractISO8601Time value, DecoderInput in) throws DecoderException {
        try {
            // Parses without a validation step; only a format error is converted here.
            value.parseTime(decodeChars(in), true);
        } catch (BadTimeFormatException ex) {
            throw new DecoderException(ExceptionDescriptor._inval_enc, (String) null, ex.getMessage());
        }
    }

    /**
     * Primitive contents map one octet to one char; constructed contents are gathered through a
     * char-accumulating stream and converted in one step.
     */
    public final String decodeChars(DecoderInput in) throws DecoderException {
        int l = in.mLength;
        if ((in.mTagFirstOctet & 32) != 0) {
            // mBuf is switched to the char accumulator for the length of this call and nulled
            // afterwards.
            mBuf = getCharAccumulatorStream();
            accumulateOctetString(in);
            String s = mBuf.toString();
            mBuf = null;
            return s;
        }
        char chars[] = new char[l];
        for (int i = 0; i < l; i++) {
            chars[i] = (char) in.read();
        }
        return new String(chars);
    }

    /**
     * Appends the contents of the value just read to mBuf, which the caller must have set.
     * Constructed values recurse into each segment.
     */
    private void accumulateOctetString(DecoderInput in) throws DecoderException {
        int l = in.mLength;
        int tagAndLength;
        if (0 == (in.mTagFirstOctet & 32)) {
            byte contents[] = new byte[l];
            in.read(contents, 0, l);
            try {
                mBuf.write(contents);
            } catch (IOException ex) {
                throw DecoderException.wrapException(ex);
            }
        } else {
            if (l < 0) {
                // Indefinite length: every segment up to the EOC must have the header value 4, or
                // 36 when constructed, and the closing header must carry length 0.
                while ((tagAndLength = in.decodeTagLength()) != 0) {
                    if (4 != tagAndLength && 36 != tagAndLength)
                        in.raiseTagMismatchException(tagAndLength);
                    accumulateOctetString(in);
                }
                if (0 != in.mLength)
                    throw new DecoderException(ExceptionDescriptor._non_std_eoc, (String) null);
                else
                    return;
            }
            // In the definite form, each segment's header and contents are subtracted using the
            // change in input position. Example: l = 10 with two segments of 2 + 3 octets gives 5,
            // then 0.
            while (l > 0) {
                int firstOctet = in.position();
                if (4 != (tagAndLength = in.decodeTagLength()) && 36 != tagAndLength)
                    in.raiseTagMismatchException(tagAndLength);
                accumulateOctetString(in);
                l -= in.position() - firstOctet;
            }
            // A negative remainder means the last segment ran past the enclosing length.
            if (l < 0)
                throw new DecoderException(ExceptionDescriptor._inconsis_len, (String) null);
        }
    }

    /**
     * Primitive contents are returned as read; constructed contents are collected into a fresh
     * mBuf, copied out, and the stream is released.
     */
    public final byte[] decodeOctetString(DecoderInput in) throws DecoderException {
        if (0 == (in.mTagFirstOctet & 32)) {
            int l = in.mLength;
            byte contents[] = new byte[l];
            in.read(contents, 0, l);
            return contents;
        }
        mBuf = new ByteArrayOutputStream();
        accumulateOctetString(in);
        byte accumulated[] = mBuf.toByteArray();
        try {
            mBuf.close();
            mBuf = null;
            return accumulated;
        } catch (IOException ex) {
            throw DecoderException.wrapException(ex);
        }
    }

    /**
     * Bit-string form of accumulateOctetString. Each primitive segment begins with its unused-bit
     * count, which is stripped before the octets are appended. Segment headers must be 3, or 35
     * when constructed.
     */
    private void accumulateBitString(DecoderInput in) throws DecoderException {
        int l = in.mLength;
        int tagAndLength;
        if (0 == (in.mTagFirstOctet & 32)) {
            if (l > 0) {
                int unused = in.read();
                // Counts above 7 are rejected in strict mode; relaxed mode keeps only the low
                // three bits.
                if (!relaxedDecodingEnabled() && unused > 7)
                    throw new DecoderException(ExceptionDescriptor._extra_bits, (String) null, unused);
                // A segment holding only the count octet has no bits to leave unused, so a nonzero
                // count there is invalid.
                if (1 == l && unused > 0)
                    throw new DecoderException(ExceptionDescriptor._inval_enc, (String) null, unused);
                mUnused = unused & 7;
                l--;
            }
            byte contents[] = new byte[l];
            in.read(contents, 0, l);
            try {
                mBuf.write(contents);
            } catch (IOException ex) {
                throw DecoderException.wrapException(ex);
            }
        } else {
            if (l < 0) {
                while ((tagAndLength = in.decodeTagLength()) != 0) {
                    // only the last segment may have unused bits
                    if (0 != mUnused)
                        throw new DecoderException(ExceptionDescriptor._bit_str_comp, (String) null);
                    if (3 != tagAndLength && 35 != tagAndLength)
                        in.raiseTagMismatchException(tagAndLength);
                    accumulateBitString(in);
                }
                if (0 != in.mLength)
                    throw new DecoderException(ExceptionDescriptor._non_std_eoc, (String) null);
                else
                    return;
            }
            while (l > 0) {
                // A nonzero count left by an earlier segment means a segment with unused bits was
                // not the last one.
                if (0 != mUnused) {
                    throw new DecoderException(ExceptionDescriptor._bit_str_comp, (String) null);
                }
                int firstOctet = in.position();
                if (3 != (tagAndLength = in.decodeTagLength()) && 35 != tagAndLength)
                    in.raiseTagMismatchException(tagAndLength);
                accumulateBitString(in);
                l -= in.position() - firstOctet;
            }
            if (l < 0)
                throw new DecoderException(ExceptionDescriptor._inconsis_len, (String) null);
        }
    }

    /**
     * Clears mUnused first so checks in accumulateBitString do not see the count left by an
     * earlier value. Returns the data octets without the count octet; callers read the count
     * through getUnused.
     */
    public final byte[] decodeBitString(DecoderInput in) throws DecoderException {
        mUnused = 0;
        if (0 == (in.mTagFirstOctet & 32)) {
            int l = in.mLength;
            if (l > 0) {
                int unused = in.read();
                if (!relaxedDecodingEnabled() && unused > 7)
                    throw new DecoderException(ExceptionDescriptor._extra_bits, (String) null, unused);
                if (1 == l && unused > 0)
                    throw new DecoderException(ExceptionDescriptor._inval_enc, (String) null, unused);
                mUnused = unused & 7;
                l--;
            }
            byte contents[] = new byte[l];
            in.read(contents, 0, l);
            return contents;
        }
        mBuf = new ByteArrayOutputStream();
        accumulateBitString(in);
        byte accumulated[] = mBuf.toByteArray();
        try {
            mBuf.close();
            mBuf = null;
            return accumulated;
        } catch (IOException ex) {
            throw DecoderException.wrapException(ex);
        }
    }

    private AbstractData doDecode(ByteBuffer inByteBuffer, AbstractData pdu) throws DecoderException {
        // The reusable byte-buffer input is also stored in mInputByteBuffer, the same object
        // makeInput returns.
        mInputByteBuffer = makeInput(inByteBuffer);
        return doDecode(mInputByteBuffer, pdu, null);
    }

    private AbstractData doDecode(InputStream inStream, AbstractData pdu, BerTagToType factory) throws DecoderException {
        DecoderInputStream in = makeInput(inStream);
        return doDecode(in, pdu, factory);
    }

    /**
     * With no pdu, the type comes from the factory applied to the first header, or from the
     * project's PDU decoder when the factory is null.
     */
    public AbstractData decode(InputStream inStream, BerTagToType factory) throws DecoderException {
        try {
            beginDecoding();
            return doDecode(inStream, null, factory);
        } finally {
            endDecoding();
        }
    }

    public AbstractData decode(ByteBuffer inByteBuffer, BerTagToType factory) throws DecoderException {
        // Wraps the buffer in a stream and delegates. If decoding failed, a close failure is
        // attached as suppressed so the decode error still propagates; after success a close
        // failure is thrown.
        ByteBufferInputStream inStream = getInputStream(inByteBuffer);
        Throwable failure = null;
        AbstractData result;
        try {
            result = decode(((InputStream) (inStream)), factory);
        } catch (Throwable ex) {
            failure = ex;
            throw ex;
        } finally {
            if (inStream != null)
                if (failure != null) {
                    try {
                        inStream.close();
                    } catch (Throwable closeFailure) {
                        failure.addSuppressed(closeFailure);
                    }
                } else {
                    inStream.close();
                }
        }
        return result;
    }

    /**
     * Core decode shared by the stream and buffer entry points. The first header is read, the type
     * is chosen, the PDU is marked, the project is attached, the value decodes itself, and
     * constraints are checked on the result.
     */
    private AbstractData doDecode(DecoderInput in, AbstractData pdu, BerTagToType factory) throws DecoderException {
        BERDecodable dec;
        if (in == null)
            throw new DecoderException(ExceptionDescriptor._bad_argument, (String) null);
        int tagAndLength;
        try {
            tagAndLength = in.decodeTagLength();
        } catch (Exception ex) {
            throw DecoderException.wrapException(ex);
        }
        if (pdu == null && factory == null) {
            try {
                factory = (BerTagToType) getProject().getPDUdecoder();
            } catch (ClassCastException ex) {
                throw new DecoderException(ExceptionDescriptor._rules_not_supp_err, (String) null, "BER");
            }
        }
        if (pdu == null && factory != null) {
            try {
                pdu = factory.createBerInstance(tagAndLength);
            } catch (Exception ex) {
                throw DecoderException.wrapException(ex);
            }
        }
        try {
            dec = (BERDecodable) pdu;
        } catch (ClassCastException ex) {
            if (pdu.isPDU())
                throw new DecoderException(ExceptionDescriptor._rules_not_supp_err, (String) null, "BER");
            else
                throw new DecoderException(ExceptionDescriptor._not_a_PDU, (String) null);
        }
        mPDU = pdu;
        try {
            ExceptionDescriptor ed = initPDUInfo();
            if (ed != null)
                throw new DecoderException(ed, (String) null);
            try {
                // pdu is replaced by the value decode returns, so validation and the caller both
                // see that object.
                pdu = dec.decode(this, in, tagAndLength);
                if ((getProject()).supportsConstraints() && constraintsEnabled())
                    decValidate(pdu);
            } catch (StackOverflowError | OutOfMemoryError error) {
                DecoderException cderr = DecoderException.wrapError(error);
                cderr.appendFieldContext(null, pdu.getTypeName());
                throw cderr;
            }
        } finally {
            // Always clears the PDU marker and closes the input, even after a failure, ignoring
            // close errors.
            mPDU = null;
            try {
                in.close();
            } catch (Exception ex) {
            }
        }
        return pdu;
    }

    /**
     * The coder keeps one stream input, created on first use and reopened on later calls.
     */
    final DecoderInputStream makeInput(InputStream inStream) {
        if (mInputStream == null)
            mInputStream = new DecoderInputStream(inStream, this);
        else
            mInputStream.open(inStream);
        return mInputStream;
    }

    final DecoderInputByteBuffer makeInput(ByteBuffer inByteBuffer) {
        if (mInputByteBuffer == null)
            mInputByteBuffer = new DecoderInputByteBuffer(inByteBuffer, this);
        else
            mInputByteBuffer.open(inByteBuffer);
        return mInputByteBuffer;
    }

    /**
     * The same sink is reopened for every top-level encode; a null aside means the caller collects
     * the octets with flushTo.
     */
    protected final OSSRevOutputStream makeOutput(EncoderOutputStream aside) {
        if (mSink == null)
            mSink = new OSSRevOutputStream();
        mSink.open(aside);
        return mSink;
    }

    /**
     * Returns a new input, not the shared one, so an embedded buffer can be decoded without moving
     * the main input.
     */
    public DecoderInput createAsideInput(byte buffer[]) {
        return new DecoderInputByteBuffer(ByteBuffer.wrap(buffer), this);
    }

    /**
     * A fresh reverse sink with no target, separate from the shared mSink.
     */
    public EncoderOutput createAsideOutput() {
        return new OSSRevOutputStream((EncoderOutput) null);
    }

    public EncoderOutput createAsideOutput(OutputStream os) {
        return new OSSRevOutputStream(new EncoderOutputStream(os));
    }

    /**
     * Maps the result of attaching this coder: null gives _uae, the project itself means success
     * (null), this coder gives _expired, and anything else gives _uae1. Callers throw any non-null
     * result.
     */
    protected ExceptionDescriptor initPDUInfo() {
        Object coder = null;
        ASN1Project path = this.mProject;
        if(mProject != null)
            coder = path.attach(this);
        if (coder == null)
            return ExceptionDescriptor._uae;
        if (coder == mProject)
            return null;
        if (coder == this)
            return ExceptionDescriptor._expired;
        else
            return ExceptionDescriptor._uae1;
    }

    /**
     * Reuses mBuf only when it already is a CharAccumulatorStream, otherwise replaces it; either
     * way it starts empty.
     */
    private ByteArrayOutputStream getCharAccumulatorStream() {
        if (!(mBuf instanceof CharAccumulatorStream))
            mBuf = new CharAccumulatorStream();
        mBuf.reset();
        return mBuf;
    }

    /**
     * Two passes: one counts characters so the array has the exact size, then the reader is reset
     * and a second pass fills it. Values below zero or above 1114111 are rejected.
     */
    int[] readUTF8String16Chars(BerUTF8Reader source) throws DecoderException, IOException {
        int count = 0;
        do {
            int c = source.readChar();
            if (c == -1)
                break;
            count++;
        } while (true);
        int chars[] = new int[count];
        source.reset();
        count = 0;
        for (int c = source.readChar(); c != -1; c = source.readChar()) {
            if (c < 0 || c > 65535 && c < 65536 || c > 1114111)
                throw new DecoderException(ExceptionDescriptor._bad_UTF8_char, (String) null, "character is too big for UCS-2");
            chars[count++] = c;
        }

        return chars;
    }

    /**
     * Same two-pass count-then-fill as readUTF8String16Chars, with no range check.
     */
    int[] readUTF8String32Chars(BerUTF8Reader source) throws IOException {
        int count = 0;
        do {
            int c = source.readChar();
            if (c == -1)
                break;
            count++;
        } while (true);
        int chars[] = new int[count];
        source.reset();
        count = 0;
        for (int c = source.readChar(); c != -1; c = source.readChar())
            chars[count++] = c;

        return chars;
    }

    /**
     * Does nothing while tracing is disabled; otherwise only the outermost call opens the tracer,
     * creating the default one when none is set.
     */
    public void openTracer() {
        if (!tracingEnabled())
            return;
        if (mRecursiveCallCount++ == 0) {
            if (mTracer == null)
                mTracer = getDefaultTracer();
            mTracer.open();
            // encoding runs back to front, so events are stacked and replayed on close
            if (encoding())
                mTraceStack = new Stack<TraceEvent>();
            else
                mTraceStack = null;
        }
    }

    /**
     * Only the call that returns the depth to zero flushes the stack. Popping replays the last
     * pushed event first, then the end event is emitted and the tracer is closed.
     */
    public void closeTracer() {
        if (!tracingEnabled())
            return;
        if (--mRecursiveCallCount == 0 && mTracer != null) {
            if (mTraceStack != null)
                while (!mTraceStack.empty()) {
                    mTracer.trace(mTraceStack.pop());
                }
            mTraceStack = null;
            mTracer.trace(new BerTraceEnd());
            mTracer.close();
        }
    }

    protected Tracer getDefaultTracer() {
        return new BerTracer();
    }

    /**
     * Emits at once while decoding; while encoding, events are held until closeTracer.
     */
    public void trace(TraceEvent te) {
        if (mTraceStack == null)
            mTracer.trace(te);
        else
            mTraceStack.push(te);
    }

    /**
     * Requires a tracer to be set, as it delegates directly to mTracer.
     */
    public int getTraceLimit() {
        return mTracer.getTruncationLimit();
    }

    /**
     * Returns the bit offset of the highest nonzero byte among bytes 3 to 1, or 0 if all are zero.
     * Example: 0xBF8105 gives 16 and 0x30 gives 0.
     */
    public static int getTagFirstOctetBitOffset(int tagWithClass) {
        int offset;
        for (offset = 24; offset > 0 && (tagWithClass & 255 << offset) == 0; offset -= 8);
        return offset;
    }

    public static String formatTag(int tagWithClass) {
        int offset = getTagFirstOctetBitOffset(tagWithClass);
        // Parses as tagWithClass >>> (offset + 6), leaving the two class bits of the first octet
        // as a value from 0 to 3.
        int tagClass = tagWithClass >>> offset + 6;
        int tagNumber;
        // Low five bits all set mark the high-number form, whose 7-bit groups follow in the lower
        // bytes. Example: 0xBF8105 gives groups 1 and 5, so 133, printed as "[133]".
        if ((tagWithClass >> offset & 31) == 31) {
            tagNumber = 0;
            offset -= 8;
            do {
                int b = tagWithClass >> offset & 127;
                tagNumber = tagNumber << 7 | b;
                offset -= 8;
            } while (offset >= 0);
        } else {
            // Low-number form: 0x30 prints as "[UNIVERSAL 16]".
            tagNumber = tagWithClass & 31;
        }
        return "[" + cTagClasses[tagClass] + tagNumber + "]";
    }

    public static int getDefaultOptions() {
        return cDefaultOptions;
    }

    /**
     * Uses the static default, which starts at DEFAULT_OPTIONS.
     */
    protected int defaultOptions() {
        return getDefaultOptions();
    }

    public String toString() {
        // Same text as BER_CODER, so it names this coder in relay error messages.
        return "Basic Encoding Rules (BER) Coder";
    }

    /**
     * Partially decodes straight into the given field and returns that same object; the field must
     * also be an AbstractData for the cast to succeed.
     */
    public AbstractData decodePOT(DecoderInput in, BERPartialDecodable field, int tagAndLength) throws DecoderException {
        field.decodePartial(this, in, tagAndLength);
        return (AbstractData) field;
    }

    static {
        cDefaultOptions = DEFAULT_OPTIONS;
        // Order follows the two class bits: universal, application, context-specific (empty), then
        // private.
        cTagClasses = (new String[] {
                "UNIVERSAL ", "APPLICATION ", "", "PRIVATE "
        });
    }
}
