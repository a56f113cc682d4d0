package com.obvivia.coders.oer;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.BitString;
import com.obvivia.asn1.ContentHandler;
import com.obvivia.asn1.EncodeFailedException;
import com.obvivia.asn1.GenericISO8601Value;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.ISO8601TimeInterface;
import com.obvivia.coders.BitsetInputBitStream;
import com.obvivia.coders.ByteArrayInputBitStream;
import com.obvivia.coders.ByteArrayOutputBitStream;
import com.obvivia.coders.Coder;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.coders.PartialDecodeAbortException;
import com.obvivia.coders.Tracer;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.UTF8Reader;
import com.obvivia.util.UTF8Writer;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class OerCoder extends Coder {

    /**
     * Basic Octet Encoding Rules (OER).
     */
    public static final int BASIC_OER = 0x0000000C;

    /**
     * Canonical Octet Encoding Rules (COER).
     */
    public static final int CANONICAL_OER = 0x0000000D;

    // Default variant
    protected static final int DEFAULT_VARIANT = BASIC_OER;

    // Default options
    protected static final int DEFAULT_OPTIONS = 0;
    //
    static int cDefaultVariant = DEFAULT_VARIANT;
    static int cDefaultOptions = DEFAULT_OPTIONS;

    InputBitStream mInputBitStream = null;
    OerByteBufferInputBitStream mByteBufferInputBitStream = null;
    OutputBitStream mOutputBitStream = null;
    OerByteBufferOutputBitStream mByteBufferOutputBitStream = null;

    public static final byte[] unknownExtensionPlaceholder = new byte[0];

    protected OerCoder() {
        super();
    }


    /**
     * Creates a new OER Coder.
     *
     * @param pri_info ASN1Project object
     */
    public OerCoder(ASN1Project pri_info) {
        super(pri_info);
    }

    /**
     * Creates a new OER Coder with a specific variant, option flags and coder
     * flags.
     *
     * @param pri_info ASN1Project object
     * @param variant  variant
     * @param options  option flags
     * @param flags    coder flags (see {@link Coder} for possible values)
     */
    public OerCoder(ASN1Project pri_info, int variant, int options, int flags) {
        super(pri_info, variant, options, flags);
    }


    /**
     * Creates a new OerCoder which is a copy of the OER Coder passed as a
     * parameter.
     */
    public OerCoder(Coder ob) {
        super(ob);
    }


    @Override
    protected boolean validVariant(int variant) {
        return isValidVariant(variant);
    }

    @Override
    protected int defaultVariant() {
        return getDefaultVariant();
    }

    @Override
    protected int defaultOptions() {
        return getDefaultOptions();
    }

    @Override
    protected int validOptions() {
        return getValidOptions();
    }


    /**
     * Returns the default option flags which are currently in effect.
     * By default, all option flags are turned off.
     *
     * @return the default option flags
     */
    public static int getDefaultOptions() {
        return cDefaultOptions;
    }

    /**
     * Returns true if <code>variant</code> is a vald coder variant.
     *
     * @param variant one of the encoding rules defined by this type, i.e.
     *                {@link OerCoder#BASIC_OER BASIC_OER},
     *                {@link OerCoder#CANONICAL_OER CANONICAL_OER}.
     * @return true if <code>variant</code> is a vald coder variant,
     * false otherwise
     */
    public static boolean isValidVariant(int variant) {
        return ((variant == BASIC_OER) || (variant == CANONICAL_OER));
    }

    /**
     * Returns the default coder variant which is currently in effect.
     * The result can be
     * {@link #BASIC_OER BASIC_OER} or
     * {@link #CANONICAL_OER CANONICAL_OER}.
     * Modifying the default has
     * no effect on the coders (of this type) which were instantiated prior to
     * changing the default.
     *
     * @return the default coder variant.
     */
    public static int getDefaultVariant() {
        return cDefaultVariant;
    }


    /**
     * Sets the default variant (for all newly created instances of this coder).
     * When <code>variant</code> is a valid value the default is
     * set to <code>variant</code>, otherwise the library default is restored.
     *
     * @param variant the new default coder variant, one of
     *               {@link #BASIC_OER BASIC_OER} or
     *               {@link #CANONICAL_OER CANONICAL_OER}. Specifying an
     *                invalid value sets the default to
     *                {@link #BASIC_OER BASIC_OER}
     * @return the default coder variant which is in effect after the call.
     */
    public static int setDefaultVariant(int variant) {
        // Any value other than the two variants resets the default to BASIC_OER.
        if (isValidVariant(variant)) {
            cDefaultVariant = variant;
        } else {
            cDefaultVariant = BASIC_OER;
        }
        return cDefaultVariant;
    }

    /**
     * Returns true if the configured encoding rules are canonical,
     * false if they are basic.
     *
     * @return true if the configured coder variant is
     * {@link #CANONICAL_OER CANONICAL_OER},
     * false if the variant is
     * {@link #BASIC_OER BASIC_OER}.
     */
    public final boolean isCanonical() {
        return this.mVariant == CANONICAL_OER;
    }

    /**
     * Sets the encoding rules variant to use for encoding/decoding.
     * If <code>canonical</code> is true, {@link #CANONICAL_OER CANONICAL_OER}
     * is used, otherwise {@link #BASIC_OER BASIC_OER} is used.
     *
     * @param canonical true if canonical encoding rules should be used,
     *       false if basic encoding rules should be used.
     */
    public final void setCanonical(boolean canonical) {
        this.mVariant = (canonical ? CANONICAL_OER : BASIC_OER);
    }


    public static final String OER_CODER = "Octet Encoding Rules (OER) Coder";
    public static final String COER_CODER = "Canonical Octet Encoding Rules (COER) Coder";


    /**
     * Returns the name of the coder.
     *
     * @return the name of the coder
     */
    public String toString() {
        return ((this.mVariant == CANONICAL_OER) ? COER_CODER : OER_CODER);
    }


    private byte[] mETag = new byte[3];
    private boolean mCaptureTag = false;
    private int mTagCloneCount = 0;
    private int mSavedTagCloneCount = 0;

    /**
     * Writes an identifier octet holding the class in its top two bits and the tag number in the
     * low six. Numbers from 63 upward take the escape value 0x3F plus one or two base-128 octets,
     * so at most 14 bits of tag number fit. For example, number 200 becomes the escape octet, then
     * 0x81, then 0x48. Returns the bits written to strm only. Anything sent to the parent stream
     * while capturing is not counted.
     */
    public final int encodeTag(int tag, OutputStream strm) throws EncodeFailedException, IOException {
        int mod;
        byte[] tmpb = mETag;
        byte b = 0;
        int i = 0;
        // While capturing, strm must be an empty NestedOutputBitStream. The tag goes to the parent
        // first, carrying only the clone requests made before beginUntaggedExtension. Requests
        // made after it are then restored and applied to the nested stream.
        if (mCaptureTag) {
            mod = mTagCloneCount - mSavedTagCloneCount;
            NestedOutputBitStream nested = (NestedOutputBitStream)strm;
            if (!nested.isEmpty())
                throw new IllegalStateException("The target stream is not in the initial state.");
            mTagCloneCount = mSavedTagCloneCount;
            mCaptureTag = false;
            // Capturing is switched off before this call, so the recursion writes a single plain
            // tag and cannot loop.
            encodeTag(tag, nested.getParent());
            mTagCloneCount = mod;
        }
        // The class sits in bits 14 and 15 of the tag argument. Shifting right by 8 and masking
        // with 0xC0 moves it into the top of the first octet.
        b = (byte) ((tag >> 8) & 0xC0);     // tagClass
        tag &= 0x3FFF;                      // tagNumber
        // 63 is reserved as the long-form escape, so only 0 to 62 fit in the first octet.
        if (tag < 63) {
            b |= tag;
            strm.write(b);
        } else {
            i++;
            b |= 0x3F;
            // A number above 0x7F needs two base-128 octets. The first has the continuation bit
            // 0x80 set and the last has it clear.
            if (tag > 0x7F) {
                tmpb[2] = (byte) (tag & 0x7F);
                tmpb[1] = (byte) ((tag >> 7) | 0x80);
                i++;
            } else
                tmpb[1] = (byte) (tag & 0x7F);
            tmpb[0] = b;
            strm.write(tmpb, 0, i + 1);
        }
        // Each pending clone repeats the whole tag encoding just written, and the counter drops to
        // zero. For example, a short-form tag with two clones writes 3 octets and returns 24.
        if (mTagCloneCount > 0) {
            mod = mTagCloneCount;
            if (i > 0) {
                while (mTagCloneCount > 0) {
                    strm.write(tmpb, 0, i + 1);
                    mTagCloneCount--;
                }
            } else {
                while (mTagCloneCount > 0) {
                    strm.write(b);
                    mTagCloneCount--;
                }
            }
            mod = (i + 1) * (mod + 1);
        } else
            mod = i + 1;
        return mod * 8;
    }


    /**
     * Checks that a tag has been written since the last call to
     * {@link OerCoder#beginUntaggedExtension()}.
     *
     * @exception IllegalStateException thrown when no tags have been written
     * since the corresponding call to
     * {@link OerCoder#beginUntaggedExtension()}.
     */
    public void endUntaggedExtension() {
        if (mCaptureTag)
            throw new IllegalStateException("No tags have been written since last call to beginUntaggedExtension().");
    }

    /**
     * Starts capturing the outermost tag: the next tag written is
     * also written to the parent of the nested stream, and any tags
     * requested through {@link OerCoder#cloneNestedTag()} are repeated.
     * The method {@link OerCoder#endUntaggedExtension()} needs to be
     * called after the outermost tag has been written.
     *
     * @exception IllegalStateException thrown when
     * <code>beginUntaggedExtension</code> has been previously called but
     * no tag has been written since.
     */
    public void beginUntaggedExtension() {
        // Saves the clone count so that encodeTag can tell clones requested before capture (sent
        // to the parent) from those requested after it.
        if (this.mCaptureTag)
            throw new IllegalStateException("Nested calls to beginUntaggedExtension() are not supported.");
        this.mCaptureTag = true;
        this.mSavedTagCloneCount = this.mTagCloneCount;
    }

    /**
     * Requests cloning of the (next) nested encoded tag.
     */
    public void cloneNestedTag() {
        // Each call adds one more copy of the next tag written.
        this.mTagCloneCount++;
    }

    /**
     * Reports that an untagged open type was met in a context that requires
     * extraction of the outermost tag.
     *
     * @exception EncoderException thrown due to lack of implementation for
     * untagged open types.
     */
    public void raiseUntaggedOpentypeError()
            throws EncodeFailedException {
        throw new EncoderException(ExceptionDescriptor._oer_not_implemented, null, "untagged open type in the context that requires extraction of the outermost tag");
    }

    /**
     * Returns the class in the top two bits and the number in the low 14 bits. The cast to short
     * gives a negative value when the class bit 0x80 is set.
     */
    public final short decodeTag(InputStream strm) throws DecoderException, IOException {
        int b = strm.read();
        int tagClass = b & 0xC0;
        int tagNumber = b & 0x3F;
        if (tagNumber == 63) {
            // tag number longer than 63
            b = strm.read();
            if ((b & 0x7F) == 0) {
                // leading zero bits in the tag number
                if (!relaxedDecodingEnabled())
                    throw new DecoderException(ExceptionDescriptor._tag_long_nec, null);
            }
            tagNumber = b & 0x7F;       // tagnum first 7 bits
            // Before each shift the number must still fit in 7 bits. That caps the long form at
            // two subsequent octets, which matches the 14 bits encodeTag can produce.
            while ((b & 0x80) != 0) {
                b = strm.read();
                // Signal an error if more than 7 significant bits
                // in next byte (additional tagnum bits)
                if ((tagNumber & ~0x7F) != 0) {
                    throw new DecoderException(ExceptionDescriptor._tag_too_long, null);
                }
                tagNumber <<= 7;
                tagNumber += (b & 0x7F);
            }
            // a tag number below 63 must not use the long form
            if (tagNumber < 63) {
                if (!relaxedDecodingEnabled()) {
                    throw new DecoderException(ExceptionDescriptor._tag_long_nec, null);
                }
            }
        }
        tagNumber |= (tagClass << 8);
        return (short) tagNumber;
    }

    /**
     * A length up to 127 is one octet. Otherwise it is 0x80 | n followed by the n big-endian
     * octets of len. For example, 300 becomes 0x82 0x01 0x2C. Returns the number of octets
     * written, not bits.
     */
    public final int encodeLength(long len, OutputStream strm) throws IOException {

        int lenlen = 0;

        if (len <= 127) {           // if (len <= 127) { short length form single byte }
            strm.write((int) len);
            lenlen = 1;
        } else {                    // must write length of length
            byte lengthLen = 0;   // Tracks length of length octets
            long tempLen = len;
            // Counts the minimal number of octets in len, so the long form never carries a leading
            // zero octet.
            while (tempLen != 0) {
                tempLen >>= 8;
                lengthLen++;
            }
            lenlen = 1 + lengthLen; // one (1) length-of-length byte + length octets

            // Write length-of-length
            strm.write(((byte) ((lengthLen & 0xff) | 0x80)));

            // Write length
            writeInt(strm, (byte) (lengthLen & 0xff), len);
            return lenlen;
        }
        return lenlen;
    }

    /**
     * Reads the short form (0 to 127 in one octet) or the long form (0x80 | n, then n big-endian
     * octets). In canonical mode, unless relaxed decoding is on, it rejects a leading zero length
     * octet and a long form for values below 128. That includes 0x80 with no octets.
     */
    public final int decodeLength(InputStream strm) throws DecoderException, IOException {
        int i = 0;
        int lenlen = 0;
        int len = 0;
        end_read:
        {
            i = strm.read();
            if ((i & 0x80) == 0) {
                len = i; // short definite form
                break end_read;     // skip decoding long length form
            }
            // clear high bit; 'i' is now the number of length octets
            i &= 0x7F;
            lenlen = 1;

            // Values of 0x800000 and above would overflow int once shifted by 8, so a length never
            // exceeds 2^31 - 1. For example, 0x82 0x01 0x2C decodes to 300.
            while (i > 0) {
                // guard the following left-shift against int overflow
                if (len >= 0x800000) {
                    throw new DecoderException(ExceptionDescriptor._length_too_long, null);
                }
                int next = strm.read();
                if (lenlen == 1 && next == 0) {
                    // a leading zero length octet is not canonical
                    if (this.isCanonical()) {
                        if (!relaxedDecodingEnabled()) {
                            throw new DecoderException(ExceptionDescriptor._inval_enc, null, "non canonical length");
                        }
                    }
                }
                lenlen++;
                len = (len << 8) + next;
                --i;
            } // end of while (i > 0)

            // a length below 128 must be encoded in the short form
            if ((len < 128 && this.isCanonical()))
                if (!relaxedDecodingEnabled()) {
                    throw new DecoderException(ExceptionDescriptor._inval_enc, null, "non canonical length");
                }
        }
        return (len);
    }


    /**
     * Encode a boolean value 'b'.
     */
    public final int encodeBoolean(boolean bln, OutputStream strm) throws IOException {
        if (bln) {
            strm.write(0xFF);
        } else {
            strm.write(0x00);
        }
        return 8;
    }

    /**
     * 0x00 is false and 0xFF is true. Any other value is read as true in basic mode, but rejected
     * in canonical mode whether or not relaxed decoding is on.
     */
    public final boolean decodeBoolean(InputStream strm) throws IOException, DecoderException {
        int i = strm.read();
        if (i == 0x00) return false;
        if (i != 0xFF) { // non-standard
            if (isCanonical()) // strict decoding?
                throw new DecoderException(ExceptionDescriptor._inval_enc, null, "non canonical BOOLEAN");
        }
        return true;
    }

    public final void skipBoolean(InputBitStream strm) throws IOException, DecoderException {
        final int i = strm.read();
        if (i != 0x00 && i != 0xFF) { // non-standard
            if (isCanonical()) // strict decoding?
                throw new DecoderException(ExceptionDescriptor._inval_enc, null, "non canonical BOOLEAN");
        }
    }

    /* used internaly */
    public int writeInt(OutputStream strm, int numOctets, long val) throws IOException {
        int i = numOctets;
        do {
            strm.write((int) (0xFF & (val >> (--i*8))));
        } while (i > 0);
        return numOctets * 8;
    }

    /* used internally */
    public final int encodeEnumerated(long val, OutputStream strm) throws IOException {
        int numOctets = 1;

        // Figure out how many octets it takes to encode value
        long complement = 0;
        if (val < 0) {
            complement = ~val;
        } else {
            complement = val;
        }
        // The first value octet holds 7 value bits plus the sign bit, so only the remaining bits
        // need extra octets.
        complement >>= 7;
        while (complement != 0) {
            complement >>= 8;
            ++numOctets;
        }

        // Write length, if required
        if(numOctets > 1 || val < 0) {
            strm.write(0x80 + numOctets);
        }

        // Write val
        writeInt(strm, numOctets, val);
        return numOctets*8;
    }

    /* used internally */
    public final long decodeEnumerated(InputStream strm) throws IOException, DecoderException {
        int tmp = strm.read();
        if(tmp < 0x80) return tmp;              // single byte positive integer

        // get length of two complement

        if(tmp == 0x80) throw new DecoderException(ExceptionDescriptor._inval_enc, null); // Illegal encoding for Enumerated

        int tnum = tmp - 0x80;
        long tres = decode2sComplementBinaryInteger(strm, tnum, true);
        if(tres>=0 && tres<128 && isCanonical()) throw new DecoderException(ExceptionDescriptor._inval_enc, null, "non canonical ENUMERATED");
        return tres;
    }

    /* used internally */
    public final void skipEnumerated(InputBitStream strm) throws IOException, DecoderException {
        int tmp = strm.read();
        if(tmp < 0x80) return;              // single byte positive integer

        // get length of two complement

        if(tmp == 0x80) throw new DecoderException(ExceptionDescriptor._inval_enc, null); // Illegal encoding for Enumerated

        int tnum = tmp - 0x80;
        skip2sComplementBinaryInteger(strm, tnum);
    }

    /**
     * Returns the minimal unsigned octet count. Zero gives 0 and any negative value gives 8,
     * because of the unsigned shift.
     */
    public final int numOctets(long val) {
        int res = 0;
        while (val != 0) {
            ++res;
            val >>>= 8;
        }
        return res;
    }

    /* used internally */
    public final int encodeUnrestrictedUnsignedInteger(long val, OutputStream strm) throws IOException {
        int bytes = numOctets(val);
        if (bytes == 0) bytes = 1;

        int lenLen_CPT = encodeLength(bytes, strm); // write length form of ECP
        // write value
        int intLen_CPT = writeInt(strm, bytes, val);

        return lenLen_CPT + intLen_CPT;
    }

    public long decodeUnrestrictedUnsignedInteger(InputBitStream strm) throws DecoderException, IOException {
        int bytes = decodeLength(strm);
        return decodeNonNegativeBinaryInteger(strm, bytes, true);
    }

    public void skipUnrestrictedUnsignedInteger(InputBitStream strm) throws DecoderException, IOException {
        int bytes = decodeLength(strm);
        skipNonNegativeBinaryInteger(strm, bytes);
    }


    /* used internally */
    public final int encodeUnrestrictedSignedInteger(long val, OutputStream strm) throws IOException {
        int bytes = 1;
        long complement = 0;
        if (val < 0)
            complement = ~val;
        else
            complement = val;

        // the first octet holds 7 value bits and the sign bit
        complement >>= 7;
        while (complement != 0) {
            complement >>= 8;
            ++bytes;
        }

        int lenLen_CPT = encodeLength(bytes, strm); // write length form of ECP
        // write value
        int intLen_CPT = writeInt(strm, bytes, val);

        return lenLen_CPT + intLen_CPT;
    }

    public long decodeUnrestrictedSignedInteger(InputBitStream strm) throws DecoderException, IOException {
        int bytes = decodeLength(strm);
        return decode2sComplementBinaryInteger(strm, bytes, true);
    }

    public void skipUnrestrictedSignedInteger(InputBitStream strm) throws DecoderException, IOException {
        int bytes = decodeLength(strm);
        skip2sComplementBinaryInteger(strm, bytes);
    }

    private static final int READ_CHUNK_SIZE = 65536;

    /* Reads the given number of octets, growing the buffer only as data arrives. */
    private byte[] readOctets(InputStream strm, int len) throws IOException {
        if (len <= READ_CHUNK_SIZE) {
            byte[] res = new byte[len];
            for (int off = 0; off < len; ) {
                int n = strm.read(res, off, len - off);
                if (n <= 0) {
                    throw new EOFException();
                }
                off += n;
            }
            return res;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(READ_CHUNK_SIZE);
        byte[] chunk = new byte[READ_CHUNK_SIZE];
        int remaining = len;
        while (remaining > 0) {
            int n = strm.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n <= 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Before each 8-bit left shift these masks test the bits that would be pushed out. For signed
     * values the top 9 bits must all match the sign; for unsigned values the top 8 bits must be
     * clear.
     */
    protected static final long cSIGNED_OVERFLOW_MASK = (-1L << 55);
    protected static final long cUNSIGNED_OVERFLOW_MASK = (-1L << 56);

    /* Decodes the passed bit stream as a non-negative binary integer with specified number of octets. */
    public final long decodeNonNegativeBinaryInteger(InputBitStream strm, int bytes, boolean decodeChk) throws DecoderException, IOException {
        long res = 0;
        if (bytes > 0) {
            res = strm.read();
            // If first byte was 0 and number of following bytes > 1 and we are in canonical mode and decodeCheck,
            // we have a non-canonical length.
            if ((decodeChk) && (res == 0) && (bytes > 1) && (isCanonical()) && (!relaxedDecodingEnabled())) {
                throw new DecoderException(ExceptionDescriptor._int_long_nec, null);
            }
            for (int k = 1; k < bytes; k++) {
                if (((res & cUNSIGNED_OVERFLOW_MASK) != 0)) { // if any of the 8 high bits are set
                    throw new DecoderException(ExceptionDescriptor._int_too_long,null,"numeric overflow"); // value will not fit in a long
                } else {
                    // Shift res 8 bits to the left and add the byte just read...
                    res = ((res << 8) | strm.read());
                }
            }
        }
        return res;
    }

    /* Skips data size of passed type, integer long  */
    public final void skipNonNegativeBinaryInteger(InputBitStream strm, int bytes) throws DecoderException, IOException {
        strm.skip(bytes);
    }

    /* Decodes the passed bit stream as a two's complement integer
     * (i.e. the first bit represents the high sign information).*/

    public final long decode2sComplementBinaryInteger(InputStream strm, int bytes, boolean decodeChk) throws DecoderException, IOException {
        long res = 0;
        if (bytes > 0) {
            int i = strm.read();
            // If first bit was a 1, then we have a negative number. Pad res with FF for every bit on the left
            if ((i & 0x80) != 0) {
                if ((i == 255) && (bytes > 1)) {
                    i = strm.read();
                    if ((decodeChk) && ((i & 0x80) != 0) && (isCanonical()) && (!relaxedDecodingEnabled())) {
                        throw new DecoderException(ExceptionDescriptor._int_long_nec, null);
                    }
                    bytes -= 1;
                }
                // Sign-extends the first significant octet so that later shifts keep the value
                // negative.
                res = (0xFFFFFFFFFFFFFF00L | i);
                for (int k = 1; k < bytes; k++) {
                    // check for (long) underflow: the 9 high bits have to be set
                    if (((res & ~0x007FFFFFFFFFFFFFL) ^ 0xFF80000000000000L) != 0) {
                        throw new DecoderException(ExceptionDescriptor._int_too_long,null,"numeric overflow"); // value will not fit in a long
                    } else {
                        // Shift res 8 bits to the left (filling with the sign bit) and add the byte just read...
                        res = ((res << 8) | strm.read());
                    }
                }
            } else // must be a positive number
            {
                if ((i == 0) && (bytes > 1)) {
                    i = strm.read();
                    if ((decodeChk) && ((i & 0x80) == 0) && (isCanonical()) && (!relaxedDecodingEnabled())) {
                        throw new DecoderException(ExceptionDescriptor._int_long_nec, null);
                    }
                    bytes -= 1;
                }
                res = i;
                for (int k = 1; k < bytes; k++) {
                    // check for (long) overflow: the 9 high bits have to be clear
                    if ((res & ~0x007FFFFFFFFFFFFFL) != 0) {
                        throw new DecoderException(ExceptionDescriptor._int_too_long,null,"numeric overflow"); // value will not fit in a long
                    } else {
                        res = ((res << 8) | strm.read());
                    }
                }
            }
        }
        return res;
    }

    /* Skips data size of passed type, integer long  */
    public final void skip2sComplementBinaryInteger(InputBitStream strm, int bytes) throws IOException {
        strm.skip(bytes);
    }

    public final int numOctets(BigInteger val) {
        return (val.bitLength() + 7) / 8;
    }

    /* Encodes the specified number of octets to the specified data sink using the bytes in the passed Integer
     * value. This routine fills the holes with 0/ff if necessary so that the passed # of bytes is used.  */

    public final int encode2sComplementBinaryInteger(BigInteger val, int numBytes, OutputBitStream strm) throws IOException {
        int res = 0;
        byte bitArray[] = val.toByteArray();

        int bytesUsed = bitArray.length;

        int i = bytesUsed - numBytes;
        int paddingByte = 0;

        if (i < 0) {
            // Need some padding bytes.  Need to determine if negative or positive.
            if (val.signum() == -1) {
                paddingByte = 0xFF;
            }
            // Also, need to change # bytes to use so we will iterate over all bytes
            numBytes += (bytesUsed - numBytes);

            // For all missing padding bytes just write the value itself.
            do {
                strm.write(paddingByte);
                i++;
            } while (i < 0);
        }
            // For the rest, just use the bytes, offsetting if necessary
        strm.write(bitArray, i, numBytes);
        res = numBytes * 8;

        return res;
    }

    /*  Encodes the value into the specified number of octets, padding with leading zero octets
     *  or skipping leading octets of the array returned by BigInteger.toByteArray(). */

    public final int encodeNonNegativeBinaryInteger(BigInteger val, int numBytes, OutputBitStream strm) throws IOException {
        int res = 0;
        byte bitArray[] = val.toByteArray();
        int bytesUsed = bitArray.length;

        int i = bytesUsed - numBytes;
        // For all missing padding bytes just write the value itself.
        while (i < 0) {
            strm.write(0);
            i++;
            // After padding, numBytes equals the array length and i is zero, so the final write
            // covers the whole array.
            numBytes -= 1;
        }
        // For the rest, just use the bytes, offsetting if necessary
        strm.write(bitArray, i, numBytes);
        res = numBytes * 8;
        return res;
    }


    /* Decodes the passed bit stream as a two's complement integer
      * (i.e. the first bit represents the high sign information).*/

    public final BigInteger decode2sComplementHugeBinaryInteger(InputBitStream strm, int numBytes) throws DecoderException, IOException {
        byte bitArray[];
        BigInteger retVal = BigInteger.ZERO;
        if (numBytes > 0) {
            bitArray = readOctets(strm, numBytes);
            retVal = new BigInteger(bitArray);
        }
        return retVal;
    }


    /* Decodes the passed bit stream as a non-negative BigInteger of a fixed number of octets. */

    public final BigInteger decodeNonNegativeHugeBinaryInteger(InputBitStream strm, int numBytes) throws DecoderException, IOException {
        byte bitArray[];
        BigInteger retVal = BigInteger.ZERO;
        if (numBytes > 0) {
            // The extra leading zero octet keeps the value non-negative.
            byte[] data = readOctets(strm, numBytes);
            bitArray = new byte[numBytes + 1];
            System.arraycopy(data, 0, bitArray, 1, numBytes);
            retVal = new BigInteger(bitArray);
        }
        return retVal;
    }

    /* Skips data size of passed type, integer (non-negative big)  */
    public final void skipNonNegativeHugeBinaryInteger(InputBitStream strm, int bytes) throws DecoderException, IOException {
        strm.skip(bytes);
    }

    /* Skips data size of passed type, integer (two's complement)  */
    public final void skip2sComplementHugeBinaryInteger(InputBitStream strm, int bytes) throws IOException {
        strm.skip(bytes);
    }

    public final int encodeUnconstrainedHugeWholeNumber(BigInteger val,
                                                        boolean trimLeadingZero,
                                                        OutputBitStream strm) throws EncodeFailedException, IOException {
        //  encodes the raw result array (returned by BigInteger.toByteArray())
        byte[] bytes = val.toByteArray();
        // encode the unbounded length form...
        int lenLen_CPT = 0, bytesLen = 0;
        // For unsigned use this drops the sign octet that toByteArray() adds when the top bit is
        // set. For example, 255 encodes as 01 FF instead of 02 00 FF. Zero stays as 01 00 because
        // a single octet is never trimmed.
        if (trimLeadingZero && (bytes.length > 1) && (bytes[0] == 0)) {
            lenLen_CPT = encodeLength((bytesLen = bytes.length - 1), strm);
            strm.write(bytes, 1, bytesLen);
        } else {
            lenLen_CPT = encodeLength((bytesLen = bytes.length), strm);
            strm.write(bytes, 0, bytesLen);
        }
        return lenLen_CPT + bytesLen * 8;
    }

    /* Decodes octets from the specified bit stream as BigInteger */

    public final BigInteger decodeUnconstrainedHugeWholeNumber(InputBitStream strm, boolean unsigned) throws DecoderException, IOException {
        byte bitArray[];
        BigInteger res = BigInteger.ZERO;
        // get the unbounded length form first
        int bytes = decodeLength(strm);

        if (bytes > 0) {
            if (unsigned) {
                byte[] data = readOctets(strm, bytes);
                // The extra leading zero makes BigInteger read the data as a magnitude, so
                // bitArray[1] is the first data octet.
                bitArray = new byte[bytes + 1];
                System.arraycopy(data, 0, bitArray, 1, bytes);
                res = new BigInteger(bitArray);
                // this array is passed as a magnitude to BigInteger (positive number), thus there cannot be any negative indicators in the data
                if ((bitArray[1] == 0) && (bytes > 1)) {
                    if (isCanonical() && !relaxedDecodingEnabled()) {
                        throw new DecoderException(ExceptionDescriptor._int_long_nec, null);
                    }
                }
            } else {
                // for signed case, the first bit will account for the sign
                // sign extension will be done by BigInteger
                bitArray = readOctets(strm, bytes);

                if (isCanonical() && (bytes > 1)) {
                    if ((bitArray[0] == (byte) 0xFF) && ((bitArray[1] & 0x80) != 0)) {
                        /* 9 or more leading 1s */
                        if (!relaxedDecodingEnabled()) {
                            throw new DecoderException(ExceptionDescriptor._int_long_nec, null);
                        }
                    }
                    if ((bitArray[0] == 0) && ((bitArray[1] & 0x80) == 0)) {
                        /* 9 or more leading 0s */
                        if (!relaxedDecodingEnabled()) {
                            throw new DecoderException(ExceptionDescriptor._int_long_nec, null);
                        }
                    }
                }
                res = new BigInteger(bitArray);
            }
        }
        return res;
    }


    /* Skips data size of passed type, integer (two's complement)  */
    public final void skipUnconstrainedHugeWholeNumber(InputBitStream strm, boolean unsigned) throws DecoderException, IOException {
        // get the unbounded length form first
        int bytes = decodeLength(strm);
        if (bytes > 0) {
            strm.skip(bytes);
        }
    }


    /**
     * Encodes a character string as length-prefixed UTF-8 octets.
     *
     * @param string the string to encode
     * @return the result of encoding the octets.
     */
    public int encodeUTF8Chars2(String string, OutputBitStream strm) throws EncodeFailedException, IOException {
        // create byte array holding the UTF-8 form of the string
        byte bytes[] = string.getBytes(StandardCharsets.UTF_8);
        int bytesLen = 0;
        for (int i = 0; i < string.length();) {
            int codePoint = string.codePointAt(i);
            bytesLen += UTF8Writer.writeChar(codePoint, bytesLen, bytes);
            i += Character.charCount(codePoint);
        }
        return encodeOctets(bytes, -1, strm);
    }

    /**
     * Encodes UCS-4 characters as length-prefixed UTF-8 octets.
     *
     * @param ucs4chars the characters to encode
     * @return the result of encoding the octets.
     */
    public int encodeUTF8Chars4(int ucs4chars[], OutputBitStream strm) throws EncodeFailedException, IOException {
        int byteLen = 0;
        int size = ucs4chars.length;

        // check for errors and calculate size of destination byte array
        for (int i = 0; i < size; i++) {
            int charWidth = UTF8Writer.charWidth(ucs4chars[i]);
            if (charWidth < 0) {
                throw new UTFDataFormatException("bad UCS-4 character");
            }
            byteLen += charWidth;
        }
        // prepare destination array and fill it with UTF-8 bytes
        byte[] b = new byte[byteLen];
        int byteOffset = 0;
        for (int i = 0; i < size; i++) {
            byteOffset += UTF8Writer.writeChar(ucs4chars[i], byteOffset, b);
        }
        return encodeOctets(b, -1, strm);
    }

    /* Decodes length-prefixed UTF-8 octets into a string. */
    public String decodeUTF8Chars2(InputBitStream strm) throws DecoderException, IOException {
        byte b[] = decodeOctets(strm,-1);
        int off = 0, size = b.length;
        int utf8CharsLen = 0;
        while (off < size) {
            int mbLen = UTF8Reader.charWidth(b[off]);
            off += mbLen;
            utf8CharsLen++;
        }
        if (off != size) {
            throw new UTFDataFormatException("incomplete UTF-8 character");
        }
        int[] result = new int[utf8CharsLen];
        int charOff = 0;
        for (off = 0; off < utf8CharsLen; off++) {
            int mbLen = UTF8Reader.charWidth(b[charOff]);
            int value = UTF8Reader.readChar(b, charOff, mbLen);
            if (value < 0 || value > 0x10ffff) {
                throw new UTFDataFormatException("character is too big for UCS-2");
            }
            result[off] = value;
            charOff += mbLen;
        }
        return new String(result, 0, result.length);
    }

    public void skipUTF8Chars2(InputBitStream stream) throws DecoderException, IOException {
        skipOctets(stream, -1);
    }

    /* Decodes length-prefixed UTF-8 octets into UCS-4 characters. */
    public int[] decodeUTF8Chars4(InputBitStream strm) throws DecoderException, IOException {
        byte b[] = decodeOctets(strm,-1);
        int off = 0, size = b.length;
        int utf8CharsLen = 0;
        while (off < size) {
            int mbLen = UTF8Reader.charWidth(b[off]);
            off += mbLen;
            utf8CharsLen++;
        }
        if (off != size) {
            throw new UTFDataFormatException("incomplete UTF-8 character");
        }
        int[] result = new int[utf8CharsLen];
        int charOff = 0;
        for (off = 0; off < utf8CharsLen; off++) {
            int mbLen = UTF8Reader.charWidth(b[charOff]);
            result[off] =  UTF8Reader.readChar(b, charOff, mbLen);
            charOff += mbLen;
        }
        return result;
    }

    public void skipUTF8Chars4(InputBitStream stream) throws DecoderException, IOException {
        skipOctets(stream, -1);
    }

    /* Encodes the byte array. If numBytes is < 0 the whole array is written,
     * preceded by its encoded length; otherwise numBytes octets are written without a length. */
    public int encodeOctets(byte[] data, int numBytes, OutputBitStream strm) throws IOException {
        int bitsSent = 0;
        int len = numBytes;
        // if byte array length is unknown (i.e. numBytes < 0) then
        // determine length by using data.length
        if (len < 0) {
            len = data.length;
            // Encode length
            bitsSent = encodeLength(len, strm);
        } else { // if buffer has known length then set bitsSent to data.length * 8
            bitsSent = 8 * data.length;
        }

        strm.write(data, 0, len);
        return bitsSent;
    }

    /* Decodes the specified number of octets. If bytesLen is < 0
     * the number of octets is decoded from the length prefix. */
    public byte[] decodeOctets(InputBitStream strm, int bytesLen) throws IOException, DecoderException {
        int len;
        if (bytesLen < 0) { // if the buffer size to decode is unknown
            // Determine length
            len = decodeLength(strm);
        } else // if the length of the buffer to decode is known
        {
            len = bytesLen;
        }
        return readOctets(strm, len);
    }

    /* Skips the specified number of octets. If numBytes is < 0
     * the number of octets is decoded from the length prefix. */
    public void skipOctets(InputBitStream strm, int numBytes) throws IOException, DecoderException {
        int len;
        if (numBytes < 0) { // if the buffer size to skip is unknown
            // Determine length
            len = decodeLength(strm);
        } else // if the length of the buffer to skip is known
        {
            len = numBytes;
        }
        strm.skip(len);
    }


    /* Routine to skip a length-prefixed encoding */
    public void skip(InputBitStream strm) throws DecoderException, IOException {
        // Determine length
        int len = decodeLength(strm);
        strm.skip(len);
    }


    /* numChars - if numChars < 0 it means that the number of characters is the 1st octet of encoded data
     * else the value of number of characters is passed as parameter numChars */
    public final int encodeChars(String str, int numChars, OutputStream strm) throws IOException {
        int res = 0;
        int len = numChars;
        if (len < 0) {
            // Encode length
            len = str.length();
            res += encodeLength(len, strm);
        }
        for (int i = 0; i < len; i++) {
            int chr = str.charAt(i);
            strm.write(chr);
        }
        res += (len * 8);
        return res;
    }

    /**
     * Each octet becomes a char in the range 0 to 255.
     */
    public final String decodeChars(InputStream strm, int numChars) throws IOException, DecoderException {
        int len = numChars;
        if (len < 0) {
            // Determine length
            len = decodeLength(strm);
        }
        byte[] data = readOctets(strm, len);
        char res[] = new char[len];
        for (int i = 0; i < len; i++) {
            res[i] = (char) (data[i] & 0xFF);
        }
        return new String(res);
    }

    public final void skipChars(InputBitStream strm, int numChars) throws IOException, DecoderException {
        int len = numChars;
        if (len < 0) {
            // Determine length
            len = decodeLength(strm);
        }
        strm.skip(len);
    }


    /**
     * Each char is written as two big-endian octets, and the length prefix counts octets. For
     * example, "Ab" becomes 04 00 41 00 62.
     */
    public final int encodeChars2(String str, int numChars, OutputStream strm) throws IOException {
        int res = 0;
        int len = numChars;
        if (len < 0) {
            // Encode length
            len = str.length();
            res += encodeLength(len * 2, strm);
        }
        for (int i = 0; i < len; i++) {
            char chr2 = str.charAt(i);

            byte b0 = (byte) (chr2 >> 8);
            byte b1 = (byte) chr2;

            strm.write(b0);
            strm.write(b1);
        }
        res += (len * 16);

        return res;
    }

    /**
     * Reads two octets per character, high octet first. With no fixed count, the count is half the
     * decoded octet length.
     */
    public final String decodeChars2(InputStream strm, int numChars) throws IOException, DecoderException {
        int len = numChars;
        if (len < 0) {
            // Determine length
            len = decodeLength(strm) / 2;
        }
        byte[] data = readOctets(strm, len * 2);
        char res[] = new char[len];
        for (int i = 0; i < len; i++) {
            int high = data[2 * i] & 0xFF;
            int low = data[2 * i + 1];
            high <<= 8;
            high |= (low & 0xFF);
            res[i] = (char) high;
        }

        return new String(res);
    }

    public final void skipChars2(InputBitStream strm, int numChars) throws IOException, DecoderException {
        int len = numChars;
        if (len < 0) {
            // Determine length
            len = decodeLength(strm) / 2;
        }
        strm.skip(len * 2);
    }

    /**
     * Each character takes four big-endian octets, and the length prefix counts octets, that is
     * four times the character count.
     */
    public final int encodeChars4(int[] chr, int numChars, OutputStream strm) throws IOException {
        int res = 0;
        int len = numChars;
        if (len < 0) {
            // Encode length
            len = chr.length;
            res += encodeLength(len * 4, strm);
        }
        for (int i = 0; i < len; i++) {
            int chr2 = chr[i];
            byte b0 = (byte) (chr2 >> 24);
            byte b1 = (byte) (chr2 >> 16);
            byte b2 = (byte) (chr2 >> 8);
            byte b3 = (byte) chr2;
            strm.write(b0);
            strm.write(b1);
            strm.write(b2);
            strm.write(b3);
        }
        res += (len * 32);

        return res;
    }

    public final int[] decodeChars4(InputStream strm, int numChars) throws IOException, DecoderException {
        int len = numChars;
        if (len < 0) {
            // Determine length
            len = decodeLength(strm) / 4; // get the number of UCS4 characters
        }
        byte[] data = readOctets(strm, len * 4);
        int res[] = new int[len];
        for (int i = 0; i < len; i++) {
            int b0 = data[4 * i] & 0xFF;
            int b1 = data[4 * i + 1];
            int b2 = data[4 * i + 2];
            int b3 = data[4 * i + 3];
            b0 <<= 8;
            b0 |= (b1 & 0xFF);
            b0 <<= 8;
            b0 |= (b2 & 0xFF);
            b0 <<= 8;
            b0 |= (b3 & 0xFF);
            res[i] = b0;
        }

        return res;
    }

    public final void skipChars4(InputBitStream strm, int numChars) throws IOException, DecoderException {
        int len = numChars;
        if (len < 0) {
            // Determine length
            len = decodeLength(strm) / 4;   // get the number of UCS4 characters
        }
        strm.skip(len * 4);
    }


    /* len - number of bits to encode.
     * len2 - fixed size in bits; if < 0, the length and the number of unused bits are written first.
     */
    public int encodeBits(byte[] data, int len, int len2, OutputBitStream strm) throws IOException {
        int len_CPT = 0;

        // Compute number of octets to encode
        int bytes = (len + 7) >> 3;

        // Compute number of padding bits, can potentially be 7 bits zero padding
        int bits = ((8 - (len & 7)) & 7);

        // Encode length, if necessary
        if (len2 < 0) {
            // Encode number of octets
            len_CPT += encodeLength(bytes + 1, strm);

            // Encode number of padding bits
            strm.write(bits);

            // Increment overall length
            len_CPT += 8;
        }

        if (bytes > 0) {
            strm.write(data, 0, bytes - 1);
            // Clears the unused trailing bits of the last octet. When bits is 0 the whole octet is
            // kept.
            strm.write(data[bytes - 1] & (0xFF << bits));
        }

        len_CPT += bytes * 8;

        if (len2 > len_CPT) {
            // Encode Padding Bits
            int paddingOctets = (len2 - len_CPT + 7) >>> 3;
            for (int i = 0; i < paddingOctets; i++) {
                strm.write(0);
                len_CPT += 8;
            }
        }
        return len_CPT;
    }

    /**
     * With lenBits below zero, the decoded length includes the unused-bits octet. For example,
     * length 3 with 6 unused bits reads 2 octets holding 10 bits. Otherwise ceil(lenBits / 8)
     * octets are read.
     */
    public void decodeBits(InputBitStream strm, int lenBits, BitString res) throws IOException, DecoderException {
        int numOctetsToRead = (lenBits + 7) >>> 3;
        byte[] octets = null;
        int resLen = 0;
        int numFreeBits = 0;
        if (lenBits < 0) {
            // the number of bits has not been specified by the caller;
            // it is taken from the length and the unused-bits octet.
            numOctetsToRead = decodeLength(strm);
            numFreeBits = strm.read();
            numOctetsToRead -= 1;
            // create result buffer and read the data if we have some...
            octets = (numOctetsToRead > 0) ? readOctets(strm, numOctetsToRead) : new byte[numOctetsToRead];
            resLen = numOctetsToRead * 8 - numFreeBits;
        } else {
            // in this case the number of bits to decode/encode has been passed in
            resLen = lenBits;
            // create result buffer and read the data if we have some...
            octets = (numOctetsToRead > 0) ? readOctets(strm, numOctetsToRead) : new byte[numOctetsToRead];
        }
        res.setValue(octets, resLen);
    }

    /* lenBits - fixed size in bits; if < 0, the number of octets to skip is taken from the length.
    */

    public void skipBits(InputBitStream strm, int lenBits) throws IOException, DecoderException {
        int numOctetsToRead = (lenBits + 7) >>> 3;
        if (lenBits < 0) {
            // Determine length
            numOctetsToRead = decodeLength(strm);
        }
        strm.skip(numOctetsToRead);
    }


    // create a OutputbitStream
    public OutputBitStream createBitOutput(OutputStream strm) {
        OutputBitStream obs = new OutputBitStream();
        obs.open(strm);
        return obs;
    }

    // create an InputBitStream
    public InputBitStream createBitInput(InputStream strm) throws IOException {
        InputBitStream ibs = new InputBitStream();
        ibs.open(strm);
        return ibs;
    }

    protected void doEncode(AbstractData obj, OutputBitStream strm) throws EncoderException {

        ExceptionDescriptor res = initPDUInfo(obj);

        if (res != null) {
            throw new EncoderException(res, null);
        }

        // reset the tag capturing state
        mCaptureTag = false;
        mTagCloneCount = 0;
        mSavedTagCloneCount = 0;

        if (obj instanceof OEREncodable) {
            ((OEREncodable) obj).encode(this, strm);
        } else {
            if (obj.isPDU()) {
                throw new EncoderException(ExceptionDescriptor._rules_not_supp_err, null, "OER");
            } else {
                // report error: expected a PDU
                throw new EncoderException(ExceptionDescriptor._not_a_PDU, null);
            }
        }
    }


    protected AbstractData doDecode(InputBitStream strm, AbstractData obj) throws DecoderException {
        ExceptionDescriptor res = initPDUInfo(obj);
        if (res != null) {
            throw new DecoderException(res, null);
        }

        if (obj instanceof OERDecodable) {
            obj = ((OERDecodable) obj).decode(this, strm);
        } else {
            if (obj.isPDU()) {
                throw new DecoderException(ExceptionDescriptor._rules_not_supp_err, null, "OER");
            } else {
                // report error: expected a PDU
                throw new DecoderException(ExceptionDescriptor._not_a_PDU, null);
            }
        }
        return obj;
    }


    protected void doDecodePartial(InputBitStream strm, ContentHandler consumer) throws DecoderException {

        AbstractData obj = consumer.getContentType();
        ExceptionDescriptor res = initPDUInfo(obj);
        if (res != null) {
            throw new DecoderException(res, null);
        }

        // A PartialDecodeAbortException from the handler ends decoding quietly, and the caller
        // still completes the stream.
        this.content_handler = consumer;
        if (obj instanceof OERPartialDecodable) {
            try {
                ((OERPartialDecodable) obj).decodePartial(this, strm);
            } catch (PartialDecodeAbortException e) {
                // the handler has requested to abort further decoding
            }
        } else {
            if (obj.isPDU()) {
                throw new DecoderException(ExceptionDescriptor._rules_not_supp_err, null, "OER");
            } else {
                // report error: expected a PDU
                throw new DecoderException(ExceptionDescriptor._not_a_PDU, null);
            }
        }
    }


    /**
     * One stream object per coder is reopened on every call, so two encodings running at once on
     * one coder would share it.
     */
    OutputBitStream makeOutput(OutputStream outputStream) throws IOException {
        if (mOutputBitStream == null) {
            mOutputBitStream = new OutputBitStream();
        }
        return mOutputBitStream.open(outputStream);
    }

    OutputBitStream makeOutput(ByteBuffer buffer) throws IOException {
        if (mByteBufferOutputBitStream == null) {
            mByteBufferOutputBitStream = new OerByteBufferOutputBitStream();
        }
        return mByteBufferOutputBitStream.open(buffer);
    }

    InputBitStream makeInput(InputStream inputStream) throws IOException {
        if (mInputBitStream == null) {
            mInputBitStream = new InputBitStream();
        }
        return mInputBitStream.open(inputStream);
    }

    InputBitStream makeInput(ByteBuffer buffer) throws IOException {
        if (mByteBufferInputBitStream == null) {
            mByteBufferInputBitStream = new OerByteBufferInputBitStream();
        }
        return mByteBufferInputBitStream.open(buffer);
    }

    /**
     * Should be called to complete the process of encoding this "last-level" OER
     * object.
     *
     * @param strm the BitStream to which the object is being encoded
     * @throws java.io.IOException
     */
    public void completeOuterLevelEncoding(OutputBitStream strm) throws IOException {
        // nothing needs to be done to complete an OER encoding
    }

    /**
     * Should be called to complete the process of decoding this "last-level" OER.
     *
     * @param strm the BitStream from which the object is being decoded
     * @throws java.io.IOException
     */
    public void completeOuterLevelEncoding(InputBitStream strm) throws IOException {
        // nothing needs to be done to complete an OER decoding
    }

    @Override
    public OutputStream encode(AbstractData obj, OutputStream streamArg) throws EncoderException {
        if (obj == null) {
            throw new EncoderException(ExceptionDescriptor._bad_argument, null);
        }
        try {
            beginEncoding();
            if (getProject().supportsConstraints() && constraintsEnabled()) encValidate(obj);
            // A null stream is replaced by a ByteArrayOutputStream, which is returned to the
            // caller. Constraints are checked before any output is written.
            if (streamArg == null) streamArg = new ByteArrayOutputStream();
            try (OutputBitStream ioData = makeOutput(streamArg)) {
                doEncode(obj, ioData);
                completeOuterLevelEncoding(ioData);
            }
        } catch (Exception e) {
            throw EncoderException.wrapException(e);
        } finally {
            endEncoding();
        }
        return streamArg;
    }

    @Override
    public ByteBuffer encode(AbstractData obj, ByteBuffer streamArg) throws EncoderException {
        if (obj == null || streamArg == null) {
            throw new EncoderException(ExceptionDescriptor._bad_argument, null);
        }
        try {
            beginEncoding();
            if (getProject().supportsConstraints() && constraintsEnabled()) encValidate(obj);
            try (OutputBitStream ioData = makeOutput(streamArg)) {
                doEncode(obj, ioData);
                completeOuterLevelEncoding(ioData);
            }
        } catch (Exception e) {
            throw EncoderException.wrapException(e);
        } finally {
            endEncoding();
        }
        return streamArg;
    }

    @Override
    public AbstractData decode(InputStream streamArg, AbstractData obj) throws DecoderException {
        if (streamArg == null || obj == null) {
            throw new DecoderException(ExceptionDescriptor._bad_argument, null);
        }
        try {
            beginDecoding();
            try (InputBitStream ioData = makeInput(streamArg)) {
                obj = doDecode(ioData, obj);
                completeOuterLevelEncoding(ioData);
            }
            // Constraints are checked only after the whole value has been decoded.
            if (getProject().supportsConstraints() && constraintsEnabled()) decValidate(obj);
        } catch (Exception e) {
            throw DecoderException.wrapException(e);
        } catch (OutOfMemoryError er) {
            throw toDecoderException(ExceptionDescriptor._out_stor, null, null, obj);
        } catch (StackOverflowError er) {
            String msg = "Stack overflow";
            msg += (mNestingLevel < cMAX_NESTING_LEVEL ? "" :
                    " (the context trace information that follows is truncated)");
            throw toDecoderException(ExceptionDescriptor._out_stor, null, msg, obj);
        } finally {
            endDecoding();
        }
        return obj;
    }

    @Override
    public AbstractData decode(ByteBuffer streamArg, AbstractData obj) throws DecoderException {
        if (streamArg == null || obj == null) {
            throw new DecoderException(ExceptionDescriptor._bad_argument, null);
        }
        try {
            beginDecoding();
            try (InputBitStream ioData = makeInput(streamArg)) {
                obj = doDecode(ioData, obj);
                completeOuterLevelEncoding(ioData);
            }
            if (getProject().supportsConstraints() && constraintsEnabled()) decValidate(obj);
        } catch (Exception e) {
            throw DecoderException.wrapException(e);
        } catch (OutOfMemoryError er) {
            throw toDecoderException(ExceptionDescriptor._out_stor, null, null, obj);
        } catch (StackOverflowError er) {
            String msg = "Stack overflow";
            msg += (mNestingLevel < cMAX_NESTING_LEVEL ? "" :
                    " (the context trace information that follows is truncated)");
            throw toDecoderException(ExceptionDescriptor._out_stor, null, msg, obj);
        } finally {
            endDecoding();
        }
        return obj;
    }

    /**
     * attach returning the project means success. Returning this coder gives _expired, null (or no
     * project) gives _uae, and any other object gives _uae1.
     */
    private ExceptionDescriptor initPDUInfo(AbstractData obj) {
        // update the main project reference as necessary
        Object parent = null;
        if (mProject != null) parent = mProject.attach(this);
        return (parent == null) ? ExceptionDescriptor._uae :
                ((parent == mProject) ? null : ((parent == this) ?
                        ExceptionDescriptor._expired : ExceptionDescriptor._uae1));
    }


    /**
     * Completes a wrapped encoding and returns the result of completing
     * the stream.
     */
    public int completeWrappedEncoding(OutputBitStream strm) throws IOException {
        completeOuterLevelEncoding(strm);
        return strm.complete();
    }


    /**
     * After the padding bits are skipped, more than 7 bits left over means at least one whole
     * extra octet. This is rejected only if some data was read and relaxed decoding is off. For
     * example, an excess of 16 reports 2 extra padding octets. EOF is tolerated only when relaxed.
     */
    public void completeWrappedEncoding(InputBitStream strm) throws DecoderException, IOException {
        try {
            strm.skipPaddingBits();
            int bitsRead = strm.bitsRead(); // may be 0 i.e. no data has been read
            int excess = strm.complete(); // byte alignment variable
            if (!relaxedDecodingEnabled()) {
                if (bitsRead > 0)
                    if (excess > 7)
                        throw new DecoderException(ExceptionDescriptor._inval_enc, null, (excess >> 3) + " extra padding octets");
            }
        } catch (EOFException x) {
            if (!relaxedDecodingEnabled()) throw x;
        }
    }

    public OutputBitStream createNestedStream(OutputBitStream parent) {
        return new NestedOutputBitStream(this, parent);
    }


    public InputBitStream createNestedStream(InputBitStream parent) {
        return new NestedInputBitStream(this, parent);
    }

    /**
     * Creates and initializes an auxillary input stream
     * containing the specified data byte array.
     *
     * @param buffer array containing the data.
     * @param bits length of the buffer (bits).
     * @return created input stream
     */
    public InputBitStream createAsideInput(byte[] buffer, int bits) throws DecoderException {
        return (new BitsetInputBitStream()).open(buffer, bits);
    }

    /**
     * Creates and initializes an auxillary input stream
     * containing the specified data byte array.
     *
     * @param buffer array containing the data.
     * @return created input stream
     */
    public InputBitStream createAsideInput(byte[] buffer) throws DecoderException {
        return (new ByteArrayInputBitStream()).open(buffer);
    }

    /**
     * Creates and returns an auxillary output stream.
     *
     * @return created output stream.
     */
    public OutputBitStream createAsideOutput() {
        return (new ByteArrayOutputBitStream()).open();
    }

    @Override
    protected Tracer getDefaultTracer() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    //Used to parse OER time values
    private String setupString;
    private GenericISO8601Value parsedTime = new GenericISO8601Value();

    /**
     * Parses a generalized time.
     *
     * @param gtime pointer to the time to parse
     * @throws com.obvivia.coders.EncoderException
     */
    void parseTime(ISO8601String gtime) throws EncoderException {
        try {
            if (gtime.stringValue() != setupString) {
                setupString = gtime.stringValue();
                parsedTime.setValue(setupString);
            }
        } catch (BadTimeFormatException ex) {
            throw new EncoderException(ExceptionDescriptor._bad_time, null, ex.getMessage());
        }
    }

    /**
     * Returns the time previously parsed by
     * {@link OerCoder#parseTime(com.obvivia.asn1.ISO8601String) parseTime()}.
     *
     * @return the parsed time
     */
    ISO8601TimeInterface getParsedTime() throws EncoderException {
        // Null means the parsed value has no time part. The error carries the parsed string.
        ISO8601TimeInterface res = parsedTime.getTime1();
        if (res == null) throw new EncoderException(ExceptionDescriptor._bad_time, null, setupString);
        return res;
    }

    /**
     * Returns the duration previously parsed by
     * {@link OerCoder#parseTime(com.obvivia.asn1.ISO8601String) parseTime()}.
     *
     * @return the parsed duration
     */
    ISO8601TimeInterface getParsedDuration() throws EncoderException {
        ISO8601TimeInterface res = parsedTime.getDuration1();
        if (res == null) throw new EncoderException(ExceptionDescriptor._bad_time, null, setupString);
        return res;
    }

    /**
     * Clears the shared parsed value before a new time is filled in.
     */
    ISO8601TimeInterface setTime() {
        parsedTime.clear();
        setupString = null;
        return parsedTime.setTime1();
    }

    ISO8601TimeInterface setDuration() {
        parsedTime.clear();
        setupString = null;
        return parsedTime.setDuration1();
    }

    @Override
    public void decodePartial(InputStream streamArg, ContentHandler consumer)
            throws DecoderException {
        if (streamArg == null || consumer == null) {
            throw new DecoderException(ExceptionDescriptor._bad_argument, null);
        }
        try {
            beginDecoding();
            try (InputBitStream ioData = makeInput(streamArg)) {
                doDecodePartial(ioData, consumer);
                completeOuterLevelEncoding(ioData);
            }
        } catch (Exception e) {
            throw DecoderException.wrapException(e);
        } catch (OutOfMemoryError er) {
            throw toDecoderException(ExceptionDescriptor._out_stor, null, null, null);
        } catch (StackOverflowError er) {
            String msg = "Stack overflow";
            msg += (mNestingLevel < cMAX_NESTING_LEVEL ? "" :
                    " (the context trace information that follows is truncated)");
            throw toDecoderException(ExceptionDescriptor._out_stor, null, msg, null);
        } finally {
            endDecoding();
        }
    }

}
