package com.obvivia.coders.xer;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.AbstractBinary;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractISO8601Time;
import com.obvivia.asn1.AbstractObjectIdentifier;
import com.obvivia.asn1.AbstractString;
import com.obvivia.asn1.AbstractTime;
import com.obvivia.asn1.BitString;
import com.obvivia.asn1.ContentHandler;
import com.obvivia.asn1.GeneralizedTime;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.UTCTime;
import com.obvivia.coders.ByteBufferInputStream;
import com.obvivia.coders.Coder;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.TraceEvent;
import com.obvivia.coders.Tracer;
import com.obvivia.util.ASN1ObjidFormat;
import com.obvivia.util.ASN1TimeFormat;
import com.obvivia.util.BadOidFormatException;
import com.obvivia.util.BadOidValueException;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.BitTool;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.HexTool;
import com.obvivia.util.ISO8601TimeFormat;
import com.obvivia.util.UTF8Writer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The superclass for XER coders. Two variants are supported: basic XER
 * ({@link #cBASIC_XER}) and canonical XER ({@link #cCANONICAL_XER}).
 */
public class XerCoder extends Coder {

    /**
     * The coder name for object representation and tracing (basic XER variant)
     */
    public static final String XER_CODER = "XML Encoding Rules (XER) Coder";

    /**
     * The coder name for object representation and tracing (canonical XER variant)
     */
    public static final String CXER_CODER = "Canonical XML Encoding Rules (CXER) Coder";

    /**
     * The default option for XER coders (none)
     */
    protected static final int DEFAULT_OPTIONS = 0x0000;

    /**
     * The variant for basic XER.
     */
    public static final int cBASIC_XER = 20;

    /**
     * The variant for canonical XER.
     */
    public static final int cCANONICAL_XER = 21;

    /**
     * The option to make the produced XML output smaller by omitting redundant
     * characters.
     */
    public static final int cCOMPACT = 0x0080;

    /**
     * An option which tells the encoder to not emit optional XML declarations.
     */
    public static final int cNO_XML_DECLARATION = 0x0100;

    /**
     * The current indentation level of the produced output.
     */
    protected int mIndentLevel = 0;

    /**
     * The number of spaces per indentation level.
     */
    protected int mIndentWidth = 2; // default setting is two spaces per level

    /**
     * Bit count above which a bit string is written on its own indented lines.
     */
    static final int cMAX_LINE_LENGTH = 40;
    static final int BITS_PER_LINE = 64;
    /**
     * 32 bytes per line, which is 64 hex digits, the same width as a line of bits.
     */
    static final int BYTES_PER_LINE = BITS_PER_LINE / 2;

    /**
     * Name of the most recent tag read. skipContents and doDecode rely on it being current.
     */
    private String mTag = null;
    private int mTokenID;

    private XerReader mSource;
    private Tokenizer mTokenizer = new Tokenizer();
    /**
     * These buffers are reused between calls, so one coder instance decodes one input at a time.
     */
    private StringBuffer mAccumulator = new StringBuffer();
    private XerString32Accumulator mIntAccumulator = new XerString32Accumulator();

    public XerCoder() {
    }

    /**
     * @param project the project to associate with the coder.
     */
    public XerCoder(ASN1Project project) {
        super(project);
    }

    /**
     * Constructor for subclasses
     *
     * @param project The project to associate with the coder.
     * @param variant The coder variant to use.
     * @param options The options to use.
     * @param encodingFlags An individual field defining binary encoding and decoding options.
     */
    protected XerCoder(ASN1Project project, int variant, int options, int encodingFlags) {
        super(project, variant, options, encodingFlags);
    }

    /**
     * @param coder the coder to clone.
     */
    public XerCoder(Coder coder) {
        super(coder);
    }

    @Override
    protected boolean validVariant(int variant) {
        return (variant == cBASIC_XER || variant == cCANONICAL_XER);
    }

    @Override
    public int defaultVariant() {
        return cBASIC_XER;
    }

    /**
     * @return The valid options for the coder.
     */
    @Override
    protected int validOptions() {
        // Adds the two XER-specific option bits to the options that every coder accepts.
        return getValidOptions() | cCOMPACT | cNO_XML_DECLARATION;
    }

    /**
     * @return This method returns <b>true</b> if the coder is a Basic XER coder; otherwise <b>false</b>.
     */
    final boolean isBasic() {
        return mVariant == cBASIC_XER;
    }

    /**
     * @return This method returns <b>true</b> if the coder is a Canonical XER coder; otherwise <b>false</b>.
     */
    public final boolean isCanonical() {
        return mVariant == cCANONICAL_XER;
    }

    /**
     * Canonical XER is always compact, whatever options are set.
     */
    final boolean isCompact() {
        return (mOptions & cCOMPACT) != 0 ||
                isCanonical();
    }

    /* package */ final boolean needXMLDeclaration() {
        // Only basic XER writes the declaration, and only when cNO_XML_DECLARATION is clear.
        return (mOptions & cNO_XML_DECLARATION) == 0 && isBasic();
    }

    /**
     * @return The number of spaces added at each indent level for XER output.
     */
    public int getIndentWidth() {
        return mIndentWidth;
    }

    /**
     * Sets the number of spaces added at each indent level for XER output.
     *
     * @param width number of spaces per indent level.
     */
    public void setIndentWidth(int width) {
        mIndentWidth = width;
    }

    /**
     * @return The retrieved token ID.
     */
    public int getTokenID() {
        return mTokenID;
    }

    /**
     * Decodes an input stream into an <tt>AbstractData</tt> instance.
     *
     * @param in The incoming stream to decode.
     * @param out An instance for the decoder to update; otherwise <b>null</b>.
     * @return The decoded data.
     * @throws DecoderException An error occurred during decoding.
     */
    @Override
    public AbstractData decode(InputStream in, AbstractData out) throws DecoderException {
        try {
            beginDecoding();
            // The tokenizer is reset so that pushback or state from an earlier decode does not
            // carry over. endDecoding runs even when decoding throws.
            mTokenizer.reset();
            return doDecode(in, out, null);
        } finally {
            endDecoding();
        }
    }

    /**
     * Encodes data from an <tt>AbstractData</tt> to an <tt>OutputStream</tt>.
     *
     * @param data The decoded data to be encoded.
     * @param out The output stream to receive the encoded data.
     * @return The encoded data.
     * @throws EncoderException An error occurred during encoding.
     */
    @Override
    public OutputStream encode(AbstractData data, OutputStream out) throws EncoderException {
        try {
            beginEncoding();
            if (data == null)
                throw new EncoderException(ExceptionDescriptor._bad_argument, null);

            XEREncodable pdu;

            try {
                pdu = (XEREncodable) data;
            } catch (ClassCastException e) {
                if (data.isPDU())
                    throw new EncoderException(ExceptionDescriptor._rules_not_supp_err, null, "XER");
                else
                    throw new EncoderException(ExceptionDescriptor._not_a_PDU, null);
            }

            // Order matters: the XML declaration comes first, then the project attach check, then
            // constraint validation, and only then the root element.
            try {
                XerWriter output = new XerWriter(out);
                // Indentation starts from zero on every call so that an earlier failed encode
                // cannot shift the output.
                mIndentLevel = 0;

                if (needXMLDeclaration()) {
                    output.write(getXMLDeclaration());
                    newline(output);
                }

                ExceptionDescriptor errDesc = initPDUInfo();
                if (errDesc != null)
                    throw new EncoderException(errDesc, null);

                if (getProject().supportsConstraints() && constraintsEnabled()) {
                    encValidate(data);
                }

                String tag = pdu.getTypeName();
                output.startTag(tag);
                // The root element counts as one nesting level before its content is encoded.
                mNestingLevel++;
                pdu.encode(this, output);
                output.endTag(tag);
                output.flush();
            } catch (Exception e) {
                throw EncoderException.wrapException(e);
            }
            return out;
        } finally {
            endEncoding();
        }
    }

    /**
     * @param reader an input reader positioned wherever.
     * @return the tag we are positioned on.
     * @throws DecoderException a decoding error occurred.
     * @throws IOException an error occurred while reading the input.
     */
    public String decodeTag(XerReader reader) throws DecoderException, IOException {
        // Unlike decodeStartTag, this also accepts an end tag, so callers must check getTokenID to
        // see which kind was read.
        mTokenID = mTokenizer.nextToken(reader);
        if (mTokenID == Tokenizer.START_TAG ||
                mTokenID == Tokenizer.EMPTY_ELEMENT_TAG ||
                mTokenID == Tokenizer.END_TAG) {
            mTag = mTokenizer.getName();
        } else
            throw new DecoderException(ExceptionDescriptor._xml_start_tag_or_empty_tag_expected, null, "got " + mTokenizer.formatToken());

        return mTag;
    }

    /**
     * advances from current position to the start of next tag.
     *
     * @param reader is decoding buffer, not to be modified.
     * @return the tag we advanced to.
     * @throws DecoderException error parsing input buffer.
     * @throws IOException exception while getting next token.
     */
    public String decodeStartTag(XerReader reader) throws DecoderException, IOException {
        mTokenID = mTokenizer.nextToken(reader);
        if (mTokenID == Tokenizer.START_TAG ||
                mTokenID == Tokenizer.EMPTY_ELEMENT_TAG) {
            mTag = mTokenizer.getName();
        } else
            throw new DecoderException(ExceptionDescriptor._xml_start_tag_or_empty_tag_expected, null, "got " + mTokenizer.formatToken());
        return mTag;
    }

    /**
     * advances from current position to next tag.
     *
     * @param reader is decoding buffer, not to be modified.
     * @return the tag we advanced to.
     * @throws DecoderException error parsing input buffer.
     * @throws IOException exception while getting next token.
     */
    public String decodeStartTag2(XerReader reader) throws DecoderException, IOException {
        mTokenID = mTokenizer.nextToken(reader);
        if (mTokenID == Tokenizer.START_TAG ||
                mTokenID == Tokenizer.EMPTY_ELEMENT_TAG) {
            mTag = mTokenizer.getName();
        } else
            throw new DecoderException(ExceptionDescriptor._xml_start_tag_or_empty_tag_expected, null, "got " + mTokenizer.formatToken());

        return mTag;
    }

    /**
     * assume current position is on start tag.
     * advance to next token, verify it is <tt>tag</tt>
     * for <person>, look for the end tag </person>
     *
     * @param reader is decoding buffer, not to be modified.
     * @param tag the expected tag name.
     * @throws DecoderException error parsing input buffer.
     * @throws IOException exception while getting next token.
     */
    public void decodeEndTag(XerReader reader, String tag) throws DecoderException, IOException {
        mTokenID = mTokenizer.nextToken(reader);
        if (mTokenID != Tokenizer.END_TAG)
            throw new DecoderException(ExceptionDescriptor._xml_end_tag_expected, null, "got " + mTokenizer.formatToken());
        mTag = mTokenizer.getName();
        // The error reports the name that was found, not the one that was expected.
        if (!mTag.equals(tag))
            throw new DecoderException(ExceptionDescriptor._xml_tags_mismatch, null, mTag);
    }

    /**
     * Advances to the next token, expecting it to be an empty element tag.
     *
     * @param reader is decoding buffer, not to be modified.
     * @return name of tag just read.
     * @throws DecoderException error parsing input buffer.
     * @throws IOException Unexpected IO condition.
     */
    public String decodeEmptyElementTag(XerReader reader) throws DecoderException, IOException {
        mTokenID = mTokenizer.nextToken(reader);
        if (mTokenID == Tokenizer.EMPTY_ELEMENT_TAG)
            mTag = mTokenizer.getName();
        else
            throw new DecoderException(ExceptionDescriptor._xml_empty_tag_expected, null, "got " + mTokenizer.formatToken());

        return mTag;
    }

    public final boolean decodeBoolean(XerReader reader) throws DecoderException {
        try {
            // A BOOLEAN is encoded as an empty element named true or false, so element content is
            // rejected.
            String empty = decodeEmptyElementTag(reader);
            boolean val;
            if (empty.equals("true"))
                val = true;
            else if (empty.equals("false"))
                val = false;
            else
                throw new DecoderException(ExceptionDescriptor._xml_invalid_bool, null, "got " + formatToken());

            return val;
        } catch (IOException io) {
            throw DecoderException.wrapException(io);
        }
    }

    /**
     * @param data The incoming data to encode within the <tt>BitString</tt>.
     * @param out An instance of XerWriter used to encode the data.
     * @throws EncoderException An error occurred during encoding.
     */
    public void encodeBitString(BitString data, XerWriter out) throws EncoderException {
        long size = data.getSize();
        // With named bits, trailing zero bits are dropped before writing, so the written length
        // can be shorter than getSize().
        long truncSize = (data.hasNamedBits() ?
                BitTool.truncateTrailingZeroes(data) : size);

        // Values longer than cMAX_LINE_LENGTH bits are put on their own indented lines. In compact
        // mode newline writes nothing, so only the indent level changes.
        boolean indent = truncSize > cMAX_LINE_LENGTH;

        try {
            if (indent) {
                indent();
                newline(out);
            }

            int y = 0;
            if (isCompact()) {
                for (int z = 0; z < (int) truncSize; z++) {
                    if (data.getBit(z)) {
                        out.write('1');
                    } else {
                        out.write('0');
                    }
                }
            } else {
                // In readable output a space separates each group of 8 bits, and a new line starts
                // after BITS_PER_LINE bits. For example, 20 bits print as "11110000 10101010
                // 1100".
                for (int z = 0; z < (int) truncSize; z++) {
                    if (y == BITS_PER_LINE) {
                        newline(out);
                        y = 0;
                    } else if (y > 0 && (y & 7) == 0) {
                        out.write(' ');
                    }
                    ++y;
                    if (data.getBit(z)) {
                        out.write('1');
                    } else {
                        out.write('0');
                    }
                }
            }
            if (indent) {
                undent();
                newline(out);
            }
        } catch (IOException io) {
            throw EncoderException.wrapException(io);
        }
    }

    /**
     * @param data The object to be decoded.
     * @param in The stream to be decoded.
     * @return The decoded tagged bit string.
     * @throws DecoderException An error occurred during decoding.
     */
    public BitString decodeBitString(BitString data, XerReader in)
            throws DecoderException {
        if (isEmptyElement()) {
            data.setValue(new byte[0], 0);
            return data;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        int x = 0;
        int y = 0;
        int z = 0;

        try {
            // Only '0' and '1' character tokens are accepted. The loop ends on the end-of-content
            // token, and any other token throws from getNextChar.
            while ((c = getNextChar(in, "BIT STRING")) != -1) {
                ++y;
                ++z;
                if (c == '0' || c == '1') {
                    // Bits are packed most significant first: after eight digits x holds one full
                    // byte, so "10110010" becomes 0xB2.
                    x <<= 1;
                    x += (c == '0' ? 0 : 1);
                } else {
                    throw new DecoderException(ExceptionDescriptor._xml_invalid_bin_digit, null, String.valueOf((char) c));
                }
                if (y == 8) {
                    out.write(x);
                    x = 0;
                    y = 0;
                }
            }

            // A final partial byte is padded with zero bits on the right, while z keeps the true
            // bit count. For example, "10110" is stored as 0xB0 with a length of 5.
            if (y > 0) {
                while (y < 8) {
                    x <<= 1;
                    ++y;
                }
                out.write(x);
            }
        } catch (IOException io) {
            throw DecoderException.wrapException(io);
        }

        data.setValue(out.toByteArray(), z);
        return data;
    }

    /**
     * @param data The incoming octets to encode.
     * @param out The instance used to encode the octets within the data.
     * @throws EncoderException An error occurred during encoding.
     */
    public void encodeOctetString(byte[] data, XerWriter out)
            throws EncoderException {
        int len = data.length;
        // Values longer than BYTES_PER_LINE bytes are put on their own indented lines, the same
        // way as for bit strings.
        boolean indent = len > BYTES_PER_LINE;

        try {
            if (indent) {
                indent();
                newline(out);
            }

            int x;
            int y = 0;
            if (isCompact()) {
                for (x = 0; x < len; x++) {
                    // b is a sign-extended byte, so the high nibble must be masked. For byte 0xF3,
                    // b is -13, b >> 4 is -1, and & 0xF gives 0xF.
                    int b = data[x];
                    out.write(HexTool.hexDigit((b >> 4) & 0xF));
                    out.write(HexTool.hexDigit(b & 0xF));
                }
            } else {
                // In readable output a space separates each group of 4 bytes (8 hex digits), and a
                // new line starts after BYTES_PER_LINE bytes. For example, 6 bytes print as
                // "00112233 4455".
                for (x = 0; x < len; ++x) {
                    if (y == BYTES_PER_LINE) {
                        newline(out);
                        y = 0;
                    } else if (y > 0 && (y & 3) == 0) {
                        out.write(' ');
                    }
                    ++y;
                    int b = data[x];
                    out.write(HexTool.hexDigit((b >> 4) & 0xF));
                    out.write(HexTool.hexDigit(b & 0xF));
                }
            }
            if (indent) {
                undent();
                newline(out);
            }
        } catch (IOException io) {
            throw EncoderException.wrapException(io);
        }
    }

    /**
     * @param in The stream to decode.
     * @return The decoded octets from the incoming stream.
     * @throws DecoderException An error occurred during decoding.
     */
    public byte[] decodeOctetString(XerReader in) throws DecoderException {
        if (isEmptyElement()) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        int x = 0;
        int y = 0;
        try {
            while ((c = getNextChar(in, "OCTET STRING")) != -1) {
                ++y;
                // Character.digit accepts both upper and lower case, so "ff" and "FF" decode
                // alike.
                int val = Character.digit((char) c, 16);
                if (val == -1) {
                    throw new DecoderException(ExceptionDescriptor._xml_invalid_hex_digit, null, String.valueOf((char) c));
                }
                x <<= 4;
                x += val;
                if (y == 2) {
                    out.write(x);
                    x = 0;
                    y = 0;
                }
            }
            // An odd number of hex digits leaves the last nibble in the high half of a byte, so
            // "ABC" decodes to 0xAB, 0xC0.
            if (y == 1) {
                x <<= 4;
                out.write(x);
            }
        } catch (IOException io) {
            throw DecoderException.wrapException(io);
        }

        return out.toByteArray();
    }

    /**
     * @param value The time string to encode.
     * @param out An instance of XerWriter used to encode the data.
     * @throws EncoderException An error occurred during encoding.
     */
    public void encodeTime(AbstractTime value, XerWriter out) throws EncoderException {
        try {
            if (constraintsEnabled()) {
                value.validateTime();
            }
            encodeTime(value.formatTime(), out);
        } catch (IOException io) {
            throw EncoderException.wrapException(io);
        } catch (BadTimeValueException e) {
            throw new EncoderException(ExceptionDescriptor._bad_time, null, e.getMessage());
        }
    }

    /**
     * @param value The time string to encode.
     * @param out An instance of XerWriter used to encode the data.
     * @throws EncoderException An error occurred during encoding.
     * @throws IOException An error occurred during input/output processing.
     */
    /* package */ final void encodeTime(String value, XerWriter out)
            throws EncoderException, IOException {
        int size = value.length();

        for (int x = 0; x < size; ++x) {
            // Each char is narrowed to one byte, which keeps its value only for chars up to 0xFF.
            // Callers pass formatted time text in that range.
            out.write((byte) value.charAt(x));
        }
    }

    /**
     * @param value The data <tt>AbstractTime</tt> object to decode.
     * @param in The stream to be decoded.
     * @return The decoded time string.
     * @throws DecoderException An error occurred during decoding.
     */
    public AbstractData decodeGeneralizedTime(GeneralizedTime value, XerReader in)
            throws DecoderException {
        try {
            String str = decodeString8(in);
            value = ASN1TimeFormat.parseGeneralizedTime(str, value);
            if (constraintsEnabled()) {
                value.validateTime();
            }
        } catch (BadTimeValueException btve) {
            throw new DecoderException(ExceptionDescriptor._bad_time, null, btve.getMessage());
        } catch (IOException io) {
            throw DecoderException.wrapException(io);
        } catch (BadTimeFormatException btfe) {
            throw new DecoderException(ExceptionDescriptor._inval_enc, null, btfe.getMessage());
        }
        return value;
    }

    /**
     * @param value The data <tt>AbstractTime</tt> object to decode.
     * @param in The stream to be decoded.
     * @return The decoded time string.
     * @throws DecoderException An error occurred during decoding.
     */
    public AbstractData decodeUTCTime(UTCTime value, XerReader in) throws DecoderException {
        try {
            String str = decodeString8(in);
            value = ASN1TimeFormat.parseUTCTime(str, value);
            if (constraintsEnabled()) {
                value.validateTime();
            }
        } catch (BadTimeValueException btve) {
            throw new DecoderException(ExceptionDescriptor._bad_time, null, btve.getMessage());
        } catch (IOException io) {
            throw DecoderException.wrapException(io);
        } catch (BadTimeFormatException btfe) {
            throw new DecoderException(ExceptionDescriptor._inval_enc, null, btfe.getMessage());
        }
        return value;
    }

    /**
     * @param value The time string to encode.
     * @param out An instance of XerWriter used to encode the data.
     * @throws EncoderException An error occurred during encoding.
     */
    public void encodeISO8601String(ISO8601String value, XerWriter out)
            throws EncoderException, IOException {
        try {
            if (constraintsEnabled()) {
                ISO8601String.validateTime(value.stringValue());
            }
            // Canonical XER reformats the value, while basic XER writes the stored text as it is.
            // Validation always checks the stored text.
            if (isCanonical()) {
                String formatted = ISO8601TimeFormat.formatCanonicalISO8601String(value);
                encodeTime(formatted, out);
            } else
                encodeTime(value.stringValue(), out);
        } catch (BadTimeValueException e) {
            throw new EncoderException(ExceptionDescriptor._bad_time, null, e.getMessage());
        }
    }

    /**
     * @param in The stream to be decoded.
     * @return The decoded time string.
     * @throws DecoderException An error occurred during decoding.
     */
    public String decodeISO8601String(XerReader in)
            throws DecoderException, IOException {
        try {
            String value = decodeString16(in);
            if (constraintsEnabled()) {
                ISO8601String.validateTime(value);
            }
            return value;
        } catch (BadTimeValueException e) {
            throw new DecoderException(ExceptionDescriptor._bad_time, null, e.getMessage());
        }
    }

    /**
     * @param value The time string to encode.
     * @param out An instance of XerWriter used to encode the data.
     * @throws EncoderException An error occurred during encoding.
     */
    public void encodeISO8601Time(AbstractISO8601Time value, XerWriter out)
            throws EncoderException, IOException {
        try {
            String formatted = value.toFormattedString(false);
            encodeTime(formatted, out);
        } catch (BadTimeValueException e) {
            throw new EncoderException(ExceptionDescriptor._bad_time, null, e.getMessage());
        }
    }

    /**
     * @param value The data <tt>AbstractISO8601Time</tt> object to decode.
     * @param in The stream to be decoded.
     * @return The decoded time string.
     * @throws DecoderException An error occurred during decoding.
     */
    public AbstractData decodeISO8601Time(AbstractISO8601Time value, XerReader in)
            throws DecoderException, IOException {
        try {
            String str = decodeString8(in);
            value.parseTime(str, false);
            return value;
        } catch (BadTimeFormatException btfe) {
            throw new DecoderException(ExceptionDescriptor._inval_enc, null, btfe.getMessage());
        }
    }

    /**
     * @param oid The incoming <tt>AbstractObjectIdentifier</tt>
     *            object to encode.
     * @param out An instance of XerWriter used to encode the data.
     * @throws EncoderException An error occurred during encoding.
     */
    public void encodeObjectIdentifier(AbstractObjectIdentifier oid, XerWriter out)
            throws EncoderException {
        int len = oid.byteArrayValue().length;

        try {
            // An empty OID writes no content, which leaves an empty element.
            if (len > 0) {
                String str = oid.formatOID(true);
                out.write(str);
            }
        } catch (BadOidValueException |
                IOException e) {
            throw EncoderException.wrapException(e);
        }
    }

    /**
     * @param in The stream to decode.
     * @return The decoded byte array.
     * @throws DecoderException An error occurred during decoding.
     */
    public byte[] decodeObjectIdentifier(XerReader in) throws DecoderException {
        String str = null;

        try {
            str = decodeString8(in);
            // The second argument is false for an absolute OID and true for a relative one. The
            // canonical variant is passed so the parser can apply its rules.
            return ASN1ObjidFormat.toByteArray(str, false, isCanonical());
        } catch (IOException io) {
            throw DecoderException.wrapException(io);
        } catch (BadOidFormatException e) {
            throw new DecoderException(ExceptionDescriptor._xml_invalid_oid, null, str);
        }
    }

    /**
     * @param in The XerReader instance used to decode data.
     * @return The decoded byte array.
     * @throws DecoderException An error occurred during decoding.
     */
    public byte[] decodeRelativeObjectIdentifier(XerReader in) throws DecoderException {
        String str = null;

        try {
            str = decodeString8(in);
            return ASN1ObjidFormat.toByteArray(str, true, isCanonical());
        } catch (IOException io) {
            throw DecoderException.wrapException(io);
        } catch (BadOidFormatException e) {
            throw new DecoderException(ExceptionDescriptor._xml_invalid_oid, null, str);
        }
    }

    /**
     * An empty string gives 0. A non-digit throws NumberFormatException rather than
     * DecoderException.
     */
    public final long decodeUnsignedLong(String value)
            throws DecoderException {
        long rval = 0;
        for (int x = 0; x < value.length(); ++x) {
            char c = value.charAt(x);
            int y = Character.digit(c, 10);
            if (y == -1)
                throw new NumberFormatException();
            // Overflow is detected before the next digit would take the value past 64 bits; values
            // from 2^63 up come back as negative longs.
            if (Long.compareUnsigned(rval, Long.divideUnsigned(-1L - y, 10)) > 0)
                throw new ArithmeticException("numeric overflow");
            rval *= 10L;
            rval += y;
        }
        return rval;
    }

    /**
     * Opens the {@link com.obvivia.coders.Tracer tracer}, creating the default
     * tracer if none is set.
     */
    public void openTracer() {
        // getDefaultTracer always throws, so this works only when a tracer has already been set.
        if (mTracer == null)
            mTracer = getDefaultTracer();
        mTracer.open();
    }

    /**
     * Closes the {@link com.obvivia.coders.Tracer tracer}, if one is set.
     */
    public void closeTracer() {
        if (mTracer != null)
            mTracer.close();
    }

    /**
     * Not supported by this coder.
     *
     * @return never returns normally.
     * @throws UnsupportedOperationException always.
     */
    @Override
    public Tracer getDefaultTracer() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    protected ExceptionDescriptor initPDUInfo() {
        Object o = null;
        if (mProject != null) {
            o = mProject.attach(this);
        }

        // The attach result is mapped as follows: null gives _uae, the project itself means
        // success, this coder gives _expired, and any other object gives _uae1.
        if (o == null)
            return ExceptionDescriptor._uae;
        else if (o == mProject)
            return null;
        else if (o == this)
            return ExceptionDescriptor._expired;
        else
            return ExceptionDescriptor._uae1;
    }

    /**
     * A tracer must have been set, because mTracer is used without a null check.
     */
    protected void trace(TraceEvent e) {
        mTracer.trace(e);
    }

    /* package */ int getTraceLimit() {
        return mTracer.getTruncationLimit();
    }

    /**
     * @return The <tt>String</tt> representation of the XerCoder.
     */
    @Override
    public String toString() {
        if (!isCanonical())
            return XER_CODER;
        else
            return CXER_CODER;
    }

    /**
     * @param in An <tt>InputStream</tt> containing data to decode.
     * @return This method always throws a <tt>DecoderException</tt>.
     * @throws DecoderException Unsupported operation.
     */
    public AbstractData decode(InputStream in) throws DecoderException {
        throw new DecoderException(ExceptionDescriptor._unsupported_op, null);
    }

    /**
     * @param in The incoming <tt>InputStream</tt>.
     * @param typ An instance of <tt>XerTagToType</tt> used to decode data.
     * @return The decoded data.
     * @throws DecoderException An error occurred during decoding.
     */
    public AbstractData decode(InputStream in, XerTagToType typ)
            throws DecoderException {
        try {
            // The tokenizer is reset and endDecoding always runs, just as in decode(InputStream,
            // AbstractData).
            beginDecoding();
            mTokenizer.reset();
            return doDecode(in, null, typ);
        } finally {
            endDecoding();
        }
    }

    /**
     * @param buf The incoming <tt>ByteBuffer</tt>.
     * @param typ The instance of <tt>XerTagToType</tt> to use to decode data.
     * @return The decoded data.
     * @throws DecoderException An error occurred during decoding.
     */
    public AbstractData decode(ByteBuffer buf, XerTagToType typ)
            throws DecoderException {
        // The stream over the buffer is closed when decoding ends, whether it succeeds or fails.
        try (ByteBufferInputStream in = getInputStream(buf)) {
            return decode(in, typ);
        }
    }

    /**
     * Decodes an <tt>InputStream</tt> into an <tt>AbstractData</tt> object.
     *
     * @param in The stream to be decoded.
     * @param out An initialized object instance.
     * @param typ An instance of <tt>XerTagToType</tt> used to decode data.
     * @return The decoded <tt>AbstractData</tt> object.
     * @throws DecoderException An error occurred during decoding.
     */
    protected AbstractData doDecode(InputStream in, AbstractData out,
                                    XerTagToType typ)
            throws DecoderException {

        if (in == null)
            throw new DecoderException(ExceptionDescriptor._bad_argument, null);

        mSource = new XerReader(in);

        // Without a target object or a tag mapping, the project's PDU decoder is used to pick the
        // type from the root tag name. A project decoder that is not an XerTagToType cannot decode
        // XER.
        if (out == null && typ == null) {
            try {
                typ = (XerTagToType) getProject().getPDUdecoder();
            } catch (ClassCastException e) {
                throw new DecoderException(ExceptionDescriptor._rules_not_supp_err, null, "XER");
            }
        }
        try {
            // The root start tag must be read before an instance is created, because the tag name
            // selects the type.
            decodeStartTag(mSource);
        } catch (Exception e) {
            throw DecoderException.wrapException(e);
        }
        // When out is supplied, typ is not used and the root tag name is not checked here.
        if (out == null && typ != null) {
            try {
                out = typ.createXerInstance(mTag);
            } catch (Exception e) {
                throw DecoderException.wrapException(e);
            }
        }

        XERDecodable pdu;

        try {
            pdu = (XERDecodable) out;
        } catch (ClassCastException e) {
            if (out.isPDU())
                throw new DecoderException(ExceptionDescriptor._rules_not_supp_err, null, "XER");
            else
                throw new DecoderException(ExceptionDescriptor._not_a_PDU, null);
        }

        // This is reached when no instance was supplied or created for the root tag.
        if (pdu == null)
            throw new DecoderException(ExceptionDescriptor._unknown_type, null);

        // The project must be attached successfully before any PDU content is decoded.
        ExceptionDescriptor errDesc = initPDUInfo();
        if (errDesc != null)
            throw new DecoderException(errDesc, null);

        try {
            out = pdu.decode(this, mSource, mTag);
            if (getProject().supportsConstraints() &&
                    constraintsEnabled()) {
                decValidate(out);
            }
            return out;
        } catch (StackOverflowError | OutOfMemoryError e) {
            DecoderException decEx = DecoderException.wrapError(e);
            decEx.appendFieldContext(null, out.getTypeName());
            throw decEx;
        }
    }

    /**
     * Translates ASN.1 built-in type names into the names used for them in XML.
     * Names without a translation are returned unchanged.
     *
     * @param type the ASN.1 type name.
     * @return The XML name of the type.
     */
    public String asn1TypeNameToXml(String type) {
        String ret = type;

        // Checking the length first limits each name to at most a few string comparisons. Each
        // case value equals the length of the names it tests, for example "SET OF" has 6
        // characters.
        switch (type.length()) {
            case 6:
                if ("SET OF".equals(type))
                    ret = "SET_OF";
                break;

            case 8:
                if ("EXTERNAL".equals(type))
                    ret = "SEQUENCE";
                break;

            case 10:
                if ("BIT STRING".equals(type))
                    ret = "BIT_STRING";
                break;

            case 11:
                if ("SEQUENCE OF".equals(type))
                    ret = "SEQUENCE_OF";
                else if ("INSTANCE OF".equals(type))
                    ret = "SEQUENCE";
                break;

            case 12:
                switch (type) {
                    case "OCTET STRING":
                        ret = "OCTET_STRING";
                        break;

                    case "EMBEDDED PDV":
                        ret = "SEQUENCE";
                        break;

                    case "RELATIVE-OID":
                        ret = "RELATIVE_OID";
                        break;
                }
                break;

            case 16:
                if ("CHARACTER STRING".equals(type))
                    ret = "SEQUENCE";
                break;

            case 17:
                if ("OBJECT IDENTIFIER".equals(type))
                    ret = "OBJECT_IDENTIFIER";
                break;

            case 21:
                if ("TYPE-IDENTIFIER.&Type".equals(type))
                    ret = "OPEN_TYPE";
                break;
        }

        return ret;
    }

    /**
     * Writes a newline followed by the current indentation, unless a
     * compact encoding is being done.
     *
     * @param out An instance of <tt>XerWriter</tt> used to encode the data.
     * @exception IOException An error occurred while writing.
     */
    public void newline(XerWriter out) throws IOException {
        if (!isCompact()) {
            out.write('\n');
            // For example, indent level 3 with a width of 2 writes 6 spaces. Compact output writes
            // neither the line break nor the spaces.
            int spaces = mIndentLevel * mIndentWidth;
            for (int z = 0; z < spaces; ++z) {
                out.write(' ');
            }
        }
    }

    /**
     * Modifies the indent level so that output lines will be indented.
     * Only useful when not in compact mode.
     */
    public void indent() {
        ++mIndentLevel;
    }

    /**
     * Modifies the indent level so that output lines will be less indented.
     * Only useful when not in compact mode.
     */
    public void undent() {
        // The level never drops below zero, so an extra undent is harmless.
        if (mIndentLevel > 0)
            --mIndentLevel;
    }

    /**
     * @param c The character to write.
     * @param out An instance of <tt>XerWriter</tt> used to encode the data.
     * @exception IOException Thrown when the encoder can not write the character or escape sequence
     */
    /* package */
    void writeChar(int c, XerWriter out) throws IOException {
        // Control characters below 0x20 that have an entry in ctlEscapes are written as empty
        // elements. Those without an entry fall through and are written as they are.
        if (c >= 0 && c < 0x20 && Tokenizer.ctlEscapes[c] != null) {
            out.emptyElement(Tokenizer.ctlEscapes[c]);
        } else if (c == '<') {
            out.write("&lt;");
        } else if (c == '>') {
            out.write("&gt;");
        } else if (c == '&') {
            out.write("&amp;");
        } else
            out.writeChar(c);
    }

    /**
     * @param bytes The array of bytes to write.
     * @param size The number of bytes to write.
     * @param out A stream to be written.
     * @throws IOException An error occurred while writing the bytes.
     */
    public void writeBytes(byte bytes[], int size, OutputStream out) throws IOException {
        out.write(bytes, 0, size);
    }

    /**
     * Method returns the token ID found.
     *
     * @param in The reader to read from.
     * @return The parser-specific token ID.
     * @exception DecoderException The input could not be tokenized.
     * @exception IOException An error occurred while reading.
     */
    public int nextToken(XerReader in)
            throws DecoderException, IOException {
        return mTokenID = mTokenizer.nextToken(in);
    }

    /**
     * Pushes the last token back so that it is returned again by the next
     * call that retrieves a token.
     */
    public void pushBack() {
        mTokenizer.pushBack();
    }

    /**
     * @return This method returns <b>true</b> if the last token has
     *          been pushed back; otherwise, <b>false</b>.
     */
    public boolean wasPushedBack() {
        return mTokenizer.wasPushedBack();
    }

    /**
     * Returns true if the most recent token was an empty element tag.
     *
     * @return This method returns <b>true</b> if the item is an
     *          empty element; otherwise, <b>false</b>.
     */
    public boolean isEmptyElement() {
        return mTokenizer.getTokenID() == Tokenizer.EMPTY_ELEMENT_TAG;
    }

    /**
     * Returns true if the most recent token was an end tag.
     *
     * @return This method returns <b>true</b> if the item is an
     *          end tag; otherwise, <b>false</b>.
     */
    public boolean isEndTag() {
        return mTokenizer.getTokenID() == Tokenizer.END_TAG;
    }

    /**
     * Assuming that a token was returned having an ID for a start
     * tag, this method returns the name of that tag. It also works
     * on end tags.
     *
     * @return The tag name.
     */
    /* package */ String getName() {
        return mTokenizer.getName();
    }

    /**
     * Assuming that a character token was just returned
     * from a call to nextToken, this method will return
     * the character numeric value.
     *
     * @return The character value.
     */
    /* package */ int getCharValue() {
        return mTokenizer.getCharValue();
    }

    /**
     * Advances to the next token and if it is a character token, will
     * return its numeric value; returns -1 when the content ends.
     *
     * @param in The reader being parsed.
     * @return The next character value, or <b>-1</b>.
     * @exception DecoderException Neither a character nor the end of the content was found.
     * @exception IOException An error occurred while reading.
     */
    /* package */ int getNextChar(XerReader in)
            throws DecoderException, IOException {
        return getNextChar(in, null);
    }

    /**
     * Advances to the next token and if it is a character token, will
     * return its numeric value; returns -1 when the content ends. Any
     * other token causes an exception.
     *
     * @param in The reader being parsed.
     * @param what A string describing the data expected.
     * @return The next character read, or <b>-1</b>.
     * @exception DecoderException Neither a character nor the end of the content was found.
     * @exception IOException An error occurred while reading.
     */
    /* package */ int getNextChar(XerReader in, String what)
            throws DecoderException, IOException {
        mTokenID = mTokenizer.nextToken(in);
        // An end tag ends the content when escapes are off and is pushed back for the caller to
        // read next.
        if (mTokenID == Tokenizer.CHAR) {
            return mTokenizer.getCharValue();
        } else if (mTokenID == Tokenizer.DATA_END) {
            return -1;
        } else if (mTokenID == Tokenizer.END_TAG) {
            mTokenizer.pushBack();
            return -1;
        } else
            throw new DecoderException(ExceptionDescriptor._xml_item_mismatch, null, what + ": got " + formatToken());
    }

    /**
     * @param in The reader to be fetched.
     * @return String containing chars found leading up to next end tag.
     * @exception DecoderException The input could not be tokenized.
     * @exception IOException An error occurred while reading.
     */
    public String getString(XerReader in)
            throws DecoderException, IOException {
        // Unlike decodeString8, this leaves the escape and whitespace modes unchanged, and
        // characters above 0xFFFF are cast to char.
        if (isEmptyElement())
            return "";

        mAccumulator.setLength(0);

        while (mTokenizer.nextToken(in) == Tokenizer.CHAR) {
            mAccumulator.append((char) mTokenizer.getCharValue());
        }
        return mAccumulator.toString();
    }

    /**
     * @param in A reader which has been primed with the first
     *           character found inside an element's content.
     * @param ch A first character found inside the content.
     * @return String containing chars found leading up to next end tag.
     * @exception DecoderException The input could not be tokenized.
     * @exception IOException An error occurred while reading.
     */
    /* package */ String getString(XerReader in, int ch)
            throws DecoderException, IOException {
        // The character passed in is already consumed and is placed first. No empty element check
        // is made.
        mAccumulator.setLength(0);
        mAccumulator.append((char) ch);

        while (mTokenizer.nextToken(in) == Tokenizer.CHAR) {
            mAccumulator.append((char) mTokenizer.getCharValue());
        }
        return mAccumulator.toString();
    }

    /**
     * @param s The data to encode as a string.
     * @param out A writer which will be used to encode the data.
     * @exception EncoderException An error occurred during encoding.
     */
    public void encodeString(AbstractString s, XerWriter out)
            throws EncoderException {
        int len = s.getSize();
        try {
            for (int x = 0; x < len; ++x) {
                int c = s.getChar(x);
                writeChar(c, out);
            }
        } catch (Exception e) {
            throw EncoderException.wrapException(e);
        }
    }

    /**
     * @param in The reader to be decoded.
     * @return The decoded <tt>String</tt>.
     * @exception DecoderException A character is out of range or the input could not be tokenized.
     * @exception IOException An error occurred while reading.
     */
    public String decodeString8(XerReader in)
            throws DecoderException, IOException {
        if (isEmptyElement())
            return "";

        mAccumulator.setLength(0);
        // Escape handling is turned on and whitespace is kept only while element content is read.
        // Both settings are restored afterwards so tag parsing sees its usual mode.
        mTokenizer.setEscapeEnabled(true);
        mTokenizer.setWhiteSpaceIgnored(false);
        // The loop stops at the first token that is not a character. That token, usually the end
        // tag, has already been consumed.
        while (mTokenizer.nextToken(in) == Tokenizer.CHAR) {
            int c = mTokenizer.getCharValue();
            // Characters are stored as Java chars, so any value above 0xFFFF is rejected rather
            // than truncated.
            if (c < 0 || c > 0xFFFF)
                throw new DecoderException(ExceptionDescriptor._bad_UTF8_char, null, "character is too big for UCS-2");
            mAccumulator.append((char) c);
        }
        mTokenizer.setEscapeEnabled(false);
        mTokenizer.setWhiteSpaceIgnored(true);
        return mAccumulator.toString();
    }

    /**
     * @param in The reader to be decoded.
     * @return The decoded UCS-2 string.
     * @exception DecoderException A character is out of range or the input could not be tokenized.
     * @exception IOException An error occurred while reading.
     */
    public String decodeString16(XerReader in)
            throws DecoderException, IOException {
        if (isEmptyElement()) {
            return "";
        }

        mAccumulator.setLength(0);
        mTokenizer.setEscapeEnabled(true);
        mTokenizer.setWhiteSpaceIgnored(false);
        while (mTokenizer.nextToken(in) == Tokenizer.CHAR) {
            int c = mTokenizer.getCharValue();
            if (c < 0 || c > 0xFFFF)
                throw new DecoderException(ExceptionDescriptor._bad_UTF8_char, null, "character is too big for UCS-2");
            mAccumulator.append((char) c);
        }
        mTokenizer.setEscapeEnabled(false);
        mTokenizer.setWhiteSpaceIgnored(true);
        return mAccumulator.toString();
    }

    /**
     * @param in The reader to be decoded.
     * @return The decoded string.
     * @exception DecoderException The input could not be tokenized.
     * @exception IOException An error occurred while reading.
     */
    public String decodeUTF8String16(XerReader in)
            throws DecoderException, IOException {
        int[] array = decodeString32(in);
        // Code points above 0xFFFF become surrogate pairs in the returned String.
        return new String(array, 0, array.length);
    }

    /**
     * @param in The reader to be decoded.
     * @return The decoded characters as UCS-4 code points.
     * @exception DecoderException The input could not be tokenized.
     * @exception IOException An error occurred while reading.
     */
    public int[] decodeString32(XerReader in)
            throws DecoderException, IOException {
        if (isEmptyElement()) {
            return new int[0];
        }

        mIntAccumulator.reset();
        mTokenizer.setEscapeEnabled(true);
        mTokenizer.setWhiteSpaceIgnored(false);
        // Full code points are kept here, with no limit of 0xFFFF, unlike decodeString8 and
        // decodeString16.
        while (mTokenizer.nextToken(in) == Tokenizer.CHAR) {
            mIntAccumulator.append(mTokenizer.getCharValue());
        }
        mTokenizer.setEscapeEnabled(false);
        mTokenizer.setWhiteSpaceIgnored(true);
        return mIntAccumulator.toIntArray();
    }

    /**
     * @param in The reader to be decoded.
     * @return Decoded UTF8String.
     * @exception DecoderException The input could not be decoded.
     * @exception IOException An error occurred while reading.
     */
    public byte[] decodeUTF8String(XerReader in)
            throws DecoderException, IOException {
        int[] array = decodeString32(in);
        // Two passes are made: the first sizes the array exactly, and the second fills it.
        // charWidth must agree with the widths writeChar returns.
        int size = 0;
        for (int y = 0; y < array.length; ++y) {
            size += UTF8Writer.charWidth(array[y]);
        }
        byte[] data = new byte[size];
        int pos = 0;
        try {
            for (int y = 0; y < array.length; ++y) {
                pos += UTF8Writer.writeChar(array[y], pos, data);
            }
        } catch (Exception e) {
            throw DecoderException.wrapException(e);
        }

        return data;
    }

    /**
     * Reads input until the end tag matching the current tag is found,
     * skipping nested elements of the same name.
     *
     * @param in The reader object to be consumed.
     * @exception DecoderException The input could not be tokenized.
     * @exception IOException An error occurred while reading.
     */
    public void skipContents(XerReader in)
            throws DecoderException, IOException {
        String targetTag = mTag;
        // Depth starts at 1 because the start tag of the element to skip has already been read.
        // Only start and end tags with the same name change the depth, and empty element tags of
        // that name leave it unchanged.
        int depth = 1;
        // An empty element has no content and no end tag, so there is nothing to consume.
        if (isEmptyElement())
            return;

        mTokenizer.setEscapeEnabled(true);
        do {
            in.setMark();
            mTokenID = mTokenizer.nextToken(in);
            // The loop ends by consuming the end tag that matches the outer start tag.
            if (mTokenID == Tokenizer.END_TAG &&
                    targetTag.equals(mTokenizer.getName())) {
                --depth;
            } else if (mTokenID == Tokenizer.START_TAG &&
                    targetTag.equals(mTokenizer.getName())) {
                ++depth;
            }
        } while (depth > 0);
        mTokenizer.setEscapeEnabled(false);
    }

    /**
     * Same as {@link #skipContents(XerReader)}; the <code>reverseBytes</code>
     * argument is ignored.
     *
     * @param in The reader object to be consumed.
     * @param reverseBytes ignored.
     */
    public void skipContents(XerReader in, boolean reverseBytes)
            throws DecoderException, IOException {
        skipContents(in);
    }

    /**
     * Does nothing in this coder.
     *
     * @param unknown the bytes of the unknown extension.
     */
    public void traceUnknownExtension(byte[] unknown) {
    }

    /**
     * Does nothing in this coder.
     *
     * @param unknown the length of the unknown extension.
     */
    public void traceHugeUnknownExtension(int unknown) {
    }

    /**
     * @return Default XML declaration for the UTF8 character set.
     */
    public String getXMLDeclaration() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    }

    /**
     * @return Formatted output for the current token.
     */
    public String formatToken() {
        return mTokenizer.formatToken();
    }

    /**
     * Looks for the given name in the array specified and returns the element
     * number on success or -1 on failure.
     *
     * @param names The names to search.
     * @param name The name to look for.
     * @return The index of the name, or -1.
     */
    public int resolveName(String names[], String name) {
        int x;
        // Returns the first matching index, so a name that appears twice resolves to its earlier
        // position.
        for (x = 0; x < names.length; ++x) {
            if (name.equals(names[x]))
                return x;
        }
        return -1;
    }

    /**
     * Returns true if the given tokenID is for a start tag.
     *
     * @param tokenID The token ID to check.
     * @return <b>true</b> for a start tag; otherwise <b>false</b>.
     */
    public boolean isStartTag(int tokenID) {
        return tokenID == Tokenizer.START_TAG;
    }

    /**
     * Creates an output object which writes to a memory buffer.
     *
     * @return The new writer.
     */
    public XerWriter createAsideOutput() {
        return new XerWriter(new ByteArrayOutputStream());
    }

    /**
     * Creates an input object which reads from a memory buffer.
     *
     * @param data The data to be processed.
     * @return The new reader.
     */
    public XerReader createAsideInput(byte[] data) {
        return new XerReader(new ByteArrayInputStream(data));
    }

    /**
     * Skips over the XER value of an open type field and returns the bytes
     * that were consumed. If <code>in</code> is already an
     * <code>OpenTypeDecoderStream</code>, it is reset and reused and the last
     * token is pushed back afterwards; otherwise a new stream is created and
     * the start tag of the value is read first.
     *
     * @param in An instance of <tt>XerReader</tt> used to decode data.
     * @return The bytes of the skipped value.
     * @throws DecoderException An error occurred during the decoding process.
     * @throws IOException An error occurred while reading.
     */
    public byte[] decodeAnyOpenType(XerReader in)
            throws DecoderException, IOException {
        OpenTypeDecoderStream stream;
        boolean reused;
        // An OpenTypeDecoderStream passed in is reused: it is reset, its start tag is not read
        // again, and the final token is pushed back for the caller. A new stream reads the start
        // tag itself before skipping.
        if (in instanceof OpenTypeDecoderStream) {
            reused = true;
            stream = (OpenTypeDecoderStream) in;
            stream.reset();
        } else {
            reused = false;
            stream = new OpenTypeDecoderStream(in);
            decodeStartTag(stream);
        }
        skipContents(stream);
        if (reused)
            pushBack();
        return stream.getSavedBytes();
    }

    /**
     * Checks whether the next value is an XML element. If it is not, the
     * content is decoded as a bit string or an octet string into
     * <code>dest</code>. If it is, and option 32 is not set, the element is
     * skipped and its bytes are stored in <code>dest</code>.
     *
     * @param in An instance of <tt>XerReader</tt> used to decode data.
     * @param dest The destination object for the decoded data.
     * @param buildBits <b>true</b> to decode a bit string, <b>false</b> for an octet string.
     * @return <b>true</b> if the next value is an XML element.
     * @throws DecoderException An error occurred during the decoding process.
     * @throws IOException An error occurred while reading.
     */
    public boolean tryDecodeXmlTypedValue(XerReader in, AbstractBinary dest,
                                          boolean buildBits)
            throws DecoderException, IOException {
        boolean directInput = getOption(cENCDEC_CONTAINED_VALUE);
        XerReader original = in;

        // capture the consumed bytes unless the reader is to be used directly
        if (!directInput) {
            in = new OpenTypeDecoderStream(in);
        }
        // This peeks at the next token. The pushback is held by the shared tokenizer, so the
        // peeked token is delivered again even after the reader is switched back to the original.
        int tok = nextToken(in);
        pushBack();
        // A start tag or an empty element tag means an XML value follows. Anything else is read as
        // bit or hex digits.
        boolean hasXmlValue = (tok == Tokenizer.START_TAG) ||
                (tok == Tokenizer.EMPTY_ELEMENT_TAG);
        if (!hasXmlValue) {
            // The capturing wrapper is closed and the original reader is used again, so plain
            // content is decoded without saving bytes.
            if (!directInput) {
                in.close();
                in = original;
            }
            if (buildBits) {
                decodeBitString((BitString) dest, in);
            } else {
                dest.setValue(decodeOctetString(in));
            }
        } else if (!directInput) {
            decodeStartTag(in);
            skipContents(in);
            dest.setValue(((OpenTypeDecoderStream) in).getSavedBytes());
            in.close();
        }
        return hasXmlValue;
    }

    /**
     * Partial decoding is not supported by the XER coder.
     *
     * @param input Data to be decoded.
     * @param handler The content handler.
     * @throws DecoderException always.
     */
    @Override
    public void decodePartial(InputStream input, ContentHandler handler) throws DecoderException {
        throw DecoderException.wrapException(new UnsupportedOperationException("XER partial decoding not supported yet."));
    }

}
