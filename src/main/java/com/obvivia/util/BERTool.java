package com.obvivia.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Objects;
import java.util.Scanner;

/**
 * The BER decoding helper module useful for analyzing BER data.
 * <ul>
 * <li>{@link BERTool.BERReader} reads BER-encoded data from a stream and
 * separate typed values for further processing.
 * <li>{@link BERTool.TLV} parses a TLV item in a buffer and return a
 * reference to the buffer's data.
 * <li>{@link BERTool.Tag} holds a decoded BER tag.
 * <li>There are a number of ways to print TLV bit and byte streams.
 * BERTool uses a builder pattern so that callers can use the same input to
 * produce different kinds of output depending on their needs.
 * <ul>
 * <li>{@link BERTool.HexBuilder} builds an indented hex dump.
 * <li>{@link BERTool.DecomposedBuilder} builds a decomposed dump.
 * <li>{@link BERTool.SyntaxBuilder} builds a syntax dump.
 * <li>{@link BERTool.ExtendedDumpBuilder} builds an extended dump.
 * </ul>
 * </ul>
 * <b>Note:</b> This class is able to analyze and display corrupted BER-encoded
 * data, but may abort on truly invalid data (i.e., items that are too deep).
 */
@SuppressWarnings({"checkstyle:AbbreviationAsWordInName", "squid:S100", "squid:S1192", "squid:MethodCyclomaticComplexity"})
public class BERTool {
    /**
     * The default indentation width for the builders that
     * build indented dumps.
     *
     * @see #setDefaultIndentWidth(int)
     * @see #getDefaultIndentWidth()
     */
    static final int DEFAULT_INDENT_WIDTH = 4;
    /**
     * The default ASN.1 truncation limit for content items.
     *
     * @see #setDefaultTruncationLimit(int)
     * @see #getDefaultTruncationLimit()
     */
    static final int DEFAULT_ASN1_CHOP = 35;

    /**
     * Thrown when BER data read from a stream or buffer is malformed.
     */
    public static class BERException extends RuntimeException {
        public BERException(String msg) {
            super(msg);
        }
    }

    /**
     * This class reads the items from a BER-encoded stream, separating the
     * components of the TLV and collating the length and value octets.
     */
    public static class BERReader {
        /**
         * The buffer used to store the output values. This buffer grows
         * if/when the output value is too long.
         */
        private final OutputBuffer buffer;

        /**
         * Constructs a new BER reader with a default output buffer size
         */
        public BERReader() {
            this.buffer = new OutputBuffer();
        }

        /**
         * Constructs a new BER reader with the specified output buffer size
         */
        public BERReader(int initialSize) {
            buffer = new OutputBuffer(initialSize);
        }

        /**
         * A byte array output stream that can also copy a run of bytes
         * directly from an input stream.
         */
        private static class OutputBuffer extends ByteArrayOutputStream {
            public OutputBuffer() {
                super(32);
            }

            public OutputBuffer(int initialSize) {
                super(initialSize);
            }

            /**
             * Copies {@code length} bytes to this buffer, blocking as necessary
             * until they are available.
             */
            public void put(InputStream in, int length) throws IOException {
                if (Integer.MAX_VALUE - this.count < length) {
                    throw new BERException("Out of memory");
                }

                final int goal = this.count + length;
                while (this.count < goal) {
                    if (this.count == this.buf.length) {
                        int newlen = this.buf.length << 1; // old length * 2
                        if (newlen < 0 || newlen > goal)
                            newlen = goal; // overflow
                        else if (newlen < 32)
                            newlen = Math.min(32, goal);
                        this.buf = Arrays.copyOf(this.buf, newlen);
                    }
                    int end = Math.min(goal, this.buf.length);
                    int limit = in.read(this.buf, this.count, end - this.count);
                    if (limit == -1) {
                        throw new EOFException();
                    }
                    this.count += limit;
                }
            }
        }

        /**
         * Read the next byte from the input stream, adding it to the output
         * buffer.
         * <p>
         * Throw an exception if we've reached the end of the stream (-1).
         */
        private int copyByte(InputStream in) throws IOException {
            int next = in.read();
            if (next == -1) throw new EOFException();
            buffer.write(next);
            return next;
        }

        /**
         * Read and return the bytes constituting the next BER element in the
         * stream. This is formulated as a {@code byte[]} since the number of
         * bytes may vary with the element's type.
         *
         * @param in The stream to read from.
         * @return A {@code byte[]} containing the element bytes.
         * @throws EOFException if there are insufficient bytes to construct an
         *                      element.
         * @throws IOException  on any other I/O error.
         */
        public byte[] readTLV(InputStream in) throws IOException {
            int bytesLeft = 0;
            buffer.reset();

            do {
                /*  A zero tag is only allowed as an EOC inside an
                 *  indefinite-length element.
                 */

                int tag;
                if ((tag = copyByte(in)) == 0 && bytesLeft == 0) {
                    throw new BERException("Unexpected EOC");
                } else if ((tag & 0x1f) == 0x1f) {    //  Long tag form
                    int i;
                    do  // we don't use the tag number, just check the length
                        i = copyByte(in);
                    while ((i & 0x80) != 0);
                }

                int lengthOctet;
                if (((lengthOctet = copyByte(in)) != 0x00) && (tag == 0x00)) {
                    throw new BERException("Non-standard EOC");
                }
                int len;
                if (lengthOctet < 0x80) {   // Short form.
                    len = lengthOctet;
                } else if (lengthOctet == 0x80) { // Indefinite form.
                    if ((tag & 0x20) == 0)
                        throw new BERException("Expecting constructed contents");
                    len = -1;
                } else { // Definite long form.
                    lengthOctet &= 0x7f;
                    len = 0;
                    for (int i = 0; i < lengthOctet; i++) {
                        if ((len & 0xff000000) == 0) {
                            len = (len << 8) + copyByte(in);
                        } else {
                            throw new BERException("Length is too long");
                        }
                    }
                }

                if (0 != tag)
                    if (-1 == len) //indefinite
                        bytesLeft++;
                    else buffer.put(in, len);
                else bytesLeft--;
            } while (bytesLeft > 0);

            return buffer.toByteArray();
        }
    }

    /**
     * The current default indentation width for the builders that
     * build indented dumps.
     *
     * @see #setDefaultIndentWidth(int)
     * @see #getDefaultIndentWidth()
     */
    static int cIndentWidth = DEFAULT_INDENT_WIDTH;

    /**
     * The current default ASN.1 truncation limit for content items.
     */
    static int cAsn1Chop = DEFAULT_ASN1_CHOP;

    /**
     * Returns the default indentation width for the builders that
     * build indented dumps.
     * <p>
     * Specifics on the effect of {@link HexBuilder#getIndentWidth()} and
     * {@link SyntaxBuilder#getIndentWidth()} are shown in those classes.
     *
     * @return default indentation with for dump builders
     * @see #setDefaultIndentWidth(int)
     * @see #DEFAULT_INDENT_WIDTH
     */
    public static int getDefaultIndentWidth() {
        return cIndentWidth;
    }

    /**
     * Sets the default indentation width for the builders that
     * build indented dumps.
     * <p>
     * Specifics on the effect of {@link HexBuilder#setIndentWidth(int)} and
     * {@link SyntaxBuilder#setIndentWidth(int)} are shown in those classes.
     *
     * @param indentWidth the indentWidth to set.  A negative value will be
     *                    inverted.
     * @see #getDefaultIndentWidth
     */
    public static void setDefaultIndentWidth(int indentWidth) {
        if (indentWidth < 0) indentWidth = -indentWidth;
        BERTool.cIndentWidth = indentWidth;
    }

    /**
     * Returns the default ASN.1 truncation limit for content items.
     * Any content longer than the truncation limit
     * is displayed as that many characters, followed by {@code ...}.
     * <p>
     * Specifics on the effect of {@link HexBuilder#getTruncationLimit()}
     * and {@link SyntaxBuilder#getTruncationLimit()} are shown in those classes.
     *
     * @return the truncation limit.
     * @see #setDefaultTruncationLimit(int)
     * @see #DEFAULT_ASN1_CHOP
     */
    public static int getDefaultTruncationLimit() {
        return cAsn1Chop;
    }

    /**
     * Sets the default ASN.1 truncation limit for content items.
     * Any content longer than the truncation limit
     * is displayed as that many characters, followed by {@code ...}.
     * <p>
     * Specifics on the effect of {@link HexBuilder#setTruncationLimit(int)}
     * and {@link SyntaxBuilder#setTruncationLimit(int)} are shown in those classes.
     *
     * @param asn1Chop the truncation limit to set.  If the truncation limit
     *                 is 0, content items are never truncated.
     * @see #getDefaultTruncationLimit
     */
    public static void setDefaultTruncationLimit(int asn1Chop) {
        BERTool.cAsn1Chop = asn1Chop;
    }

    /**
     * Resets the defaults to their initial values.
     */
    public static void resetDefaults() {
        BERTool.cIndentWidth = DEFAULT_INDENT_WIDTH;
        BERTool.cAsn1Chop = DEFAULT_ASN1_CHOP;
    }

    /**
     * The tag class, as defined by the ASN.1 standard.
     */
    public enum TagClass {
        UNIVERSAL, APPLICATION, CONTEXT_SPECIFIC, PRIVATE
    }

    private static final TagClass[] TAG_CLASS_VALUES = TagClass.values();


    /**
     * Names for the BER types implemented here. Sorting order is the standard
     * numeric order (to make it easier to write them down from the standard).
     */
    public enum ValueType {
        /*
         * Note: This must appear in the same order as the UNIVERSAL tag
         * numbers, since the ordinal is used to look up the type name.
         */
        UNKNOWN,
        BOOLEAN,
        INTEGER,
        BIT_STRING("BIT STRING"),
        OCTET_STRING("OCTET STRING"),
        NULL,
        OBJECT_IDENTIFIER("OBJECT IDENTIFIER"),
        OBJECT_DESCRIPTOR("ObjectDescriptor"),
        EXTERNAL,
        REAL,
        ENUMERATED,
        EMBEDDED_PDV("EMBEDDED-PDV"),
        UTF8STRING("UTF8String"),
        RELATIVE_OID("RELATIVE-OID"),
        TIME,
        RESERVED15("RESERVED"),
        SEQUENCE,
        SET,
        NUMERIC_STRING("NumericString"),
        PRINTABLE_STRING("PrintableString"),
        TELETEX_STRING("TeletexString"),
        VIDEOTEX_STRING("VidiotexString"),
        IA5STRING("IA5String"),
        UTC_TIME("UTCTime"),
        GENERALIZED_TIME("GeneralizedTime"),
        GRAPHIC_STRING("GraphicString"),
        VISIBLE_STRING("VisibleString"),
        GENERAL_STRING("GeneralString"),
        UNIVERSALSTRING("UniversalString"),
        CHARACTER_STRING("CHARACTER STRING"),
        BMPSTRING("BMPString"),
        DATE,
        TIME_OF_DAY("TIME-OF-DAY"),
        DATE_TIME("DATE-TIME"),
        DURATION,
        OID_IRI("OID-IRI"),
        RELATIVE_OID_IRI("RELATIVE-OID-IRI"),
        ;

        private String name = null;

        ValueType() {
        }

        ValueType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name != null ? name : name();
        }
    }

    private static final ValueType[] TYPES = ValueType.values();


    /**
     * A decoded BER tag: its class, number and constructed flag.
     */
    public static class Tag {
        private static final Tag ZERO = new Tag(TagClass.UNIVERSAL, 0, false);

        /**
         * The tag class for the tagged item.
         */
        private final TagClass tagClass;

        /**
         * Whether the tag is for a simple or constructed type. True = constructed
         */
        private final boolean constructed;

        /**
         * The tag number of the tagged item.
         * <p>
         * {@code -1} indicates a tag number that is too long to decode.
         */
        private final int tagNumber;

        /**
         * @param tagClass    the tag class to set
         * @param tagNumber   the tag number to set
         * @param constructed the constructed state
         */
        Tag(TagClass tagClass, int tagNumber, boolean constructed) {
            this.tagClass = tagClass;
            this.tagNumber = tagNumber;
            this.constructed = constructed;
        }

        /**
         * Returns the tag class of the tag.
         *
         * @return the tag class of the tag.
         * @see #tagClass
         */
        public TagClass getTagClass() {
            return this.tagClass;
        }

        /**
         * Returns the tag number of the tag.
         *
         * @return the tag number of the tag.
         * @see #tagNumber
         */
        public int getTagNumber() {
            return this.tagNumber;
        }

        /**
         * If the type of the tagged item is constructed, the content
         * will contain more items; if primitive, not.
         *
         * @return  {@code true} if the tagged item is <em>constructed</em>
         */
        public boolean isConstructed () {
            return this.constructed;
        }

        /**
         * Returns the {@link ValueType BER value type} of the tagged item.  For a
         * tag outside the UNIVERSAL class or an unknown tag number, returns {@link ValueType#UNKNOWN the UNKNOWN
         * BER value type}.
         *
         * @return the {@link ValueType} of the tagged item.
         */
        public ValueType getValueType() {
            return ((tagClass == TagClass.UNIVERSAL)
                    && (tagNumber > 0) && (tagNumber < TYPES.length))
                ? TYPES[tagNumber]
                : ValueType.UNKNOWN;
        }

        /**
         * Returns the name of the {@link  ValueType built-in BER value type} of
         * the tagged item.  This is a convenience function similar to
         * {@link #getValueType()}{@code .toString()}.
         * <p>
         * If the tag is not within the UNIVERSAL tag class, or the
         * tag number is not defined within the UNIVERSAL tag class,
         * a string representation of the tag is returned instead
         * as {@link #toString}.
         *
         * @return the name of the {@link ValueType} of the tagged item.
         * @see #getValueType()
         * @see ValueType#toString()
         */
        public String getValueTypeName() {
            return ((tagClass == TagClass.UNIVERSAL)
                && (tagNumber > 0) && (tagNumber < TYPES.length))
                ? TYPES[tagNumber].toString()
                : toString();
        }

        /**
         * Returns whether some other object is "equal to" this tag.
         * <p>
         * The comparison is based on the tag class, the tag number and
         * the constructed state.
         *
         * @param  o the reference object with which to compare.
         * @return  {@code true} if this tag is the same as the o tag.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Tag)) return false;
            Tag tag = (Tag) o;
            return
                tagNumber == tag.tagNumber &&
                    tagClass == tag.tagClass &&
                    constructed == tag.constructed;
        }

        /**
         * Returns a {@code hashCode} based on the {@code tagClass},
         * {@code tagNumber} and {@code constructed} values.
         *
         * @return a {@code hashCode} for this tag.
         * @see java.util.HashMap
         */
        @Override
        public int hashCode() {
            return Objects.hash(tagClass, tagNumber, constructed);
        }

        /**
         * Returns the tag in the form {@code [<tagClass> <tagNumber>]},
         * omitting the class for CONTEXT_SPECIFIC tags.
         */
        @Override
        public String toString() {
            return '[' +
                ((tagClass != TagClass.CONTEXT_SPECIFIC)
                    ? tagClass.name() + ' '
                    : "") +
                tagNumber +
                ']';
        }
    }

    /**
     * The class returned for each TLV encountered.
     */
    public static class TLV {
        /**
         * The decoded tag of this TLV.
         */
        public Tag tag;

        /**
         * The length of the contents, or {@code -1} for the indefinite form.
         */
        public int length;

        /**
         * Holds the value for this TLV
         */
        public ByteBuffer value;

        private static int decodeLength(ByteBuffer buffer, int tag) {
            int length = buffer.get() & 0xFF;
            if (0 == tag && 0 != length) {
                throw new BERException("Non-standard EOC");
            }
            if (length < 128)
                return length;

            if (length == 128) {
                if ((tag & 0x20) == 0) {
                    throw new BERException("Expecting constructed contents");
                }
                length = -1;
            } else {
                int octets = length & 0x7F;
                length = 0;
                for (int i = 0; i < octets; i++) {
                    if ((length & 0xff000000) == 0) {
                        length = (length << 8) + (0xFF & buffer.get());
                    } else {
                        throw new BERException("Length is too long");
                    }
                }
            }
            return length;
        }

        /**
         * Reads the next TLV from the buffer, advancing the buffer's position
         * past it.
         * <p>
         * The returned {@link #value} is a view of the buffer limited to the
         * contents of the item; for the indefinite form the trailing EOC
         * is excluded.
         *
         * @throws BERException if the encoding is malformed or a length
         *                      exceeds the remaining data.
         */
        public static TLV readFrom(ByteBuffer buffer) {
            TLV tlv = new TLV();

            int b1, tag;
            b1 = 0xFF & buffer.get();
            if (b1 == 0x00)
                throw new BERException("Unexpected EOC");

            tag = (b1 & 0x1F);
            TagClass tagClass = TAG_CLASS_VALUES[b1 >> 6];
            boolean constructed = (b1 & 0x20) != 0;

            if (tag == 0x1F) { //Long tag form
                tag = 0;
                byte b;
                do {
                    b = buffer.get();
                    if ((tag & 0xE0000000) == 0) {
                        tag = (tag << 7) | (b & 0x7F);
                    } else {
                        throw new BERException("Tag is too long");
                    }
                } while (b < 0);
            }

            int length = decodeLength(buffer, b1);

            tlv.tag = new Tag(tagClass, tag, constructed);
            tlv.length = length;
            int pos = buffer.position();
            int bytesLeft = (tlv.length == -1) ? 1 : 0;

            do {
                if (bytesLeft > 0) {
                    byte nested = buffer.get();
                    if ((nested & 0x1F) == 0x1F) { //Long tag form
                        while ((buffer.get() & 0x80) != 0) ;
                    }

                    length = decodeLength(buffer, nested);
                    if (0 != nested) {
                        if (-1 == length) { //indefinite
                            bytesLeft++;
                        } else {
                            if (length > buffer.remaining()) {
                                throw new BERException("Inconsistent length");
                            }
                            buffer.position(length + buffer.position());
                        }
                    } else {
                        bytesLeft--;
                    }
                } else {
                    if (length > buffer.remaining()) {
                        throw new BERException("Inconsistent length");
                    }
                    buffer.position(length + buffer.position());
                }
            } while (bytesLeft > 0);

            tlv.value = buffer.duplicate();
            tlv.value.position(pos);
            tlv.value.limit((tlv.length == -1) ? (buffer.position() - 2) : buffer.position());
            return tlv;
        }
    }

    /**
     * An exception that occurred while parsing the data for tags lengths or item
     */
    public static class TLVDumpException extends RuntimeException {
        public TLVDumpException(String msg) {
            super(msg);
        }
    }

    /*
     * Obtains the next byte from the buffer.
     * Throws a TLVDumpException if the buffer does not have an upcoming byte.
     */
    private static byte getByte(ByteBuffer buf) {
        if (buf.hasRemaining())
            return buf.get();

        throw new TLVDumpException("Unexpected end of data");
    }

    /*
     * Obtains the tag from the buffer returning a Tag object.
     * If the tag is overflow (longer than 31 bits), return a tag with the tag
     * number set to -1.
     */
    private static Tag decodeTag(ByteBuffer buf) {
        boolean longTag = false;
        int b1 = 0xFF & getByte(buf);
        if (0 == b1) return Tag.ZERO;
        int tagNumber = b1 & 0x1F;
        TagClass tagClass = TAG_CLASS_VALUES[b1 >> 6];
        boolean constructed = (b1 & 0x20) != 0;
        if (tagNumber == 0x1F) { //Long tag form
            tagNumber = 0;
            byte b;
            do {
                b = getByte(buf);
                if ((tagNumber & 0xE0000000) == 0) {
                    tagNumber = (tagNumber << 7) | (b & 0x7F);
                } else {
                    longTag = true;
                }
            } while (b < 0);
        }

        return longTag
            ? new Tag(tagClass, -1, constructed)
            : new Tag(tagClass, tagNumber, constructed);
    }

    /*
     * Obtains the length element from the buffer.
     * If the length is overflow (longer than an int), return -2.
     * If the tag length is indefinite (0x80, -128) return -1.
     * Otherwise returns the length byte or bytes as an int.
     */
    private static int decodeLength(ByteBuffer buf) {
        boolean overflow = false;
        int length = 0xFF & getByte(buf);
        if (length < 0x80) {  // Short form.
            return length;
        }
        if (length == 0x80)   // Indefinite form.
            return -1;

        // Definite long form.
        int octets = length & 0x7f;
        length = 0;
        for (int i = 0; i < octets; i++) {
            if((length & 0xff000000) != 0) overflow = true;
            length = (length << 8) + (0xff & getByte(buf));
        }
        return (overflow) ? -2 : length;
    }

    /**
     * Dumps the next BER item in {@code buffer} through {@code builder},
     * advancing the buffer's position past the item.
     * Malformed data is reported through {@link DumpBuilder#error} and
     * processing continues where possible.
     * <p>
     * This method invokes the builder's {@link DumpBuilder#begin_dump()}
     * before any BER items are processed, and invokes
     * {@link DumpBuilder#end_dump()} when the end of all processing
     * has been achieved.
     *
     * @param buffer   the byte buffer containing the BER to dump
     * @param builder  the implementation of the dump builder used to
     *                 print the contents of the {@code buffer}.
     * @see DumpBuilder the dump builder invocation sequences
     */
    @SuppressWarnings("checkstyle:CommentsIndentation")
    public static void dumpTLV(ByteBuffer buffer, DumpBuilder builder) {
        final ByteBuffer ro = buffer.asReadOnlyBuffer();
        try {
            builder.begin_dump();
            dumpTLV(buffer, ro, builder, false);
        } catch (BERTool.TLVDumpException ex) {
            /*
             * The data ended unexpectedly; report it at the current position.
             */
            builder.error(select(ro, buffer.position(), buffer.limit()), ex.getMessage());
        } finally {
            builder.end_dump();
        }
    }

    /**
     * Dumps one BER item at the position of {@code buffer},
     * recursing into the contents of constructed items.
     * <p>
     * When called within an indefinite length constructed element, an EOC
     * item is reported as such and ends that element.
     * <p>
     * If an item is misencoded with a recorded length that is longer than
     * the remaining contents, the item will be treated as if the length
     * is the remaining bytes.
     *
     * @param buffer     the byte buffer containing the BER to dump
     * @param ro         a read-only view of {@code buffer} passed to the builder
     * @param builder    the implementation of the dump builder used to
     *                   print the contents of the {@code buffer}.
     * @param indefinite whether the item lies within an indefinite length element
     * @return {@code true} if the item was an EOC
     * @see DumpBuilder the dump builder invocation sequences
     */
    private static boolean dumpTLV(ByteBuffer buffer, ByteBuffer ro,
                                   DumpBuilder builder, boolean indefinite) {
        int position = buffer.position();
        int startTag;
        Tag tag = decodeTag(buffer);
        if (tag.getTagNumber() == -1)
            builder.error(select(ro, position, buffer.limit()), "Tag is too long");

        startTag = buffer.position();
        if (tag == Tag.ZERO) {
            if (!indefinite) // null initial tag is valid for internal EOC
                builder.error(select(ro, buffer.position(), buffer.limit()), "Unexpected EOC");
            int b1 = getByte(buffer);
            if (b1 != 0) {
                builder.error(select(ro, buffer.position() - 1, buffer.limit()),
                    "Value misencoded, EOC with non-zero second octet encountered.");
            }

            if (indefinite)
                builder.eoc(select(ro, position, position + 2));
            else
                builder.skip(select(ro, position, position + 2));

            return true; //EOC item
        } else {
            builder.tag(select(ro, position, startTag), tag);
        }

        int length = decodeLength(buffer);
        if (length == -2) {
            length = buffer.remaining();
            builder.error(select(ro, startTag, buffer.limit()),
                    String.format("Length is too long, longer than remaining data length, " +
                        "%d (0x%x); continuing as if length were %d:", length, length, length));
        }

        int valueStart;
        builder.length(
            select(ro, startTag, valueStart = buffer.position()),
            length
        );

        if (tag.isConstructed() || (length < 0)) {
            if (!tag.isConstructed()) { // Report an error, continue to read data
                builder.error(select(ro, buffer.position(), buffer.limit()), "Expecting constructed contents");
            }

            int bufferLimit = buffer.limit();
            int remaining = bufferLimit - valueStart;
            int limit = (length < 0) ? bufferLimit : valueStart + length;

            if (limit <= buffer.limit()) {
                buffer.limit(limit); // set the last byte to be read 1 beyond this buffer's BER boundary

                try {
                    while (buffer.position() < limit) {
                        if (dumpTLV(buffer, ro, builder, length == -1) && (length == -1))
                            break;    // when with an internal EOC, we're done
                    }
                } catch (TLVDumpException tex) {
                    builder.error(select(ro, buffer.position(), buffer.limit()), "Unexpected end of constructed value");
                }
            } else { // report error and continue as if length is the remaining bytes
                builder.error(select(ro, valueStart - 1, buffer.limit()),
                    String.format("Value misencoded, length, " +
                            "%d (0x%x), longer than remaining data length, " +
                            "%d (0x%x); continuing as if length were %d:",
                        length, length, remaining, remaining, remaining));
                builder.skip(select(ro, valueStart, bufferLimit));
                buffer.position(limit = bufferLimit);
            }

            buffer.limit(bufferLimit);    //reset the limit to the octet stream length
            if (tag.isConstructed())
                builder.end_constructed();
        } else {
            if (valueStart + length <= buffer.limit()) {
                buffer.position(valueStart + length);
                builder.content(select(ro, valueStart, valueStart + length));
            } else {
                // Hard overflow
                int bufferLimit = buffer.limit();
                int remaining = bufferLimit - valueStart;
                buffer.position(bufferLimit);
                builder.error(select(ro, valueStart - 1, buffer.limit()),
                    String.format("Value misencoded, length, " +
                            "%d (0x%x), longer than remaining data length, " +
                            "%d (0x%x); continuing as if length were %d:",
                        length, length, remaining, remaining, remaining));
                builder.skip(select(ro, valueStart, bufferLimit));
            }
        }

        return false;
    }

    private static ByteBuffer select(ByteBuffer ro, int start, int end) {
        ro.limit(end);
        ro.position(start);
        return ro;
    }

    /**
     * A builder that prints the raw sequence of builder calls, for testing.
     */
    static class TestBuilder implements DumpBuilder {
        @Override
        public void tag(ByteBuffer pos, Tag lastTag) {
            System.out.println("start " + pos.position() + " end " + pos.limit() + " Tag " + lastTag);
        }

        @Override
        public void length(ByteBuffer pos, int lastLength) {
            System.out.println("start " + pos.position() + " end " + pos.limit() + " Len " + lastLength);
        }

        @Override
        public void eoc(ByteBuffer pos) {
            System.out.println("start " + pos.position() + " end " + pos.limit() + " EOC");
        }

        @Override
        public void content(ByteBuffer pos) {
            System.out.println("start " + pos.position() + " end " + pos.limit() + " Val");
        }

        @Override
        public void skip(ByteBuffer pos) {
            System.out.println("start " + pos.position() + " end " + pos.limit() + " Skip");
        }

        @Override
        public void error(ByteBuffer pos, String msg) {
            System.out.println();
            System.out.printf("ERROR at position %d: %s\n", pos.position(), msg);
        }

        @Override
        public void end_constructed() {
            System.out.println();
            System.out.println("End constructed");
        }

        @Override
        public void begin_dump() {
            System.out.println();
            System.out.println("Start new dump");
        }

        @Override
        public void end_dump() {
            System.out.println();
            System.out.println("End dump");
        }
    }

    public static class HexBuilder implements DumpBuilder {
        private int indent = 0;
        private int indentWidth = BERTool.getDefaultIndentWidth();
        private final PrintStream sink;

        //Set until the first tag is printed, so that no newline precedes it
        private boolean firstTag = true;

        public HexBuilder(PrintStream sink) {
            this.sink = sink;
        }

        /**
         * The ASN.1 truncation limit for content items.
         * Any content longer than the truncation limit
         * is displayed as that many characters, followed by {@code ...}.
         * For a value of 0, none of the content is truncated.
         * <p>
         * Note: Instances are initialized with the builder default value from
         * {@link BERTool#getDefaultTruncationLimit()}.
         *
         * @see #setTruncationLimit(int)
         */
        private int truncationLimit = cAsn1Chop;

        /**
         * The ASN.1 truncation limit for content items.
         * Any content longer than the truncation limit
         * is displayed as that many characters, followed by {@code ...}.
         * For a value of 0, none of the content is truncated.
         *
         * @return the value of {@code truncationLimit}
         * @see #truncationLimit
         */
        public int getTruncationLimit() {
            return this.truncationLimit;
        }

        /**
         * Sets current truncation limit for this instance. Any content longer than the truncation limit
         * is displayed as that many characters, followed by {@code ...}.
         * For a value of 0, none of the content is truncated.
         *
         * @param truncationLimit the truncation limit to set
         * @return this {@code HexBuilder}.  The method returns
         * this object as a convenience to support concise chaining
         * of operations.
         * @see #truncationLimit
         * @see #getTruncationLimit()
         */
        public HexBuilder setTruncationLimit(final int truncationLimit) {
            this.truncationLimit = truncationLimit;
            return this;
        }

        /**
         * Returns the indentation width for the {@link HexBuilder} builder for indented dumps.
         * The initial default {@link HexBuilder#indentWidth} value is
         * {@link BERTool#getDefaultIndentWidth()}.
         *
         * @return the indent width to use for the builder.
         * @see #indentWidth
         * @see BERTool
         */
        public int getIndentWidth() {
            return indentWidth;
        }

        /**
         * Sets {@link HexBuilder} builder indentation width for hex dumps.
         * The indentation width is used to indent the contents of constructed types.
         *
         * @param indentWidth the indent width to set for {@link HexBuilder}.
         * @return this {@code HexBuilder}.  The method returns
         * this object as a convenience to support concise chaining
         * of operations.
         */
        public HexBuilder setIndentWidth(int indentWidth) {
            this.indentWidth = indentWidth;
            return this;
        }

        @Override
        public void tag(ByteBuffer pos, Tag lastTag) {
            if (firstTag) {
                firstTag = false;
            } else {
                newline();
            }
            printHex(pos);
            sink.print(" ");

            if (lastTag.isConstructed())
                indent++;
        }

        @Override
        public void length(ByteBuffer pos, int lastLength) {
            printHex(pos);
            sink.print(" ");
        }

        @Override
        public void eoc(ByteBuffer pos) {
            newline();
            printHex(pos, pos.position(), pos.position() + 1);
            sink.print(" ");
            printHex(pos, pos.position() + 1, pos.limit());
        }

        @Override
        public void content(ByteBuffer pos) {
            printHex(pos);
        }

        @Override
        public void skip(ByteBuffer pos) {
            printHex(pos);
        }

        @Override
        public void error(ByteBuffer pos, String msg) {
            sink.println();
            sink.printf("ERROR at position %d: %s\n", pos.position(), msg);
        }

        private void printHex(ByteBuffer pos) {
            printHex(pos, pos.position(), pos.limit());
        }

        /**
         * Uses the value of {@link #getTruncationLimit()} as the truncation limit.
         * Any content longer than the truncation limit is displayed
         * as that many characters, followed by {@code ...}.
         * For a value of 0, none of the content is truncated.
         *
         * @param pos   the buffer holding the bytes
         * @param start the start offset of the bytes
         * @param end   the end offset of the bytes
         */
        private void printHex(ByteBuffer pos, int start, int end) {
            boolean truncated = false;
            int asn1Chop = getTruncationLimit();
            if (asn1Chop > 0 && (end - start) > asn1Chop) {
                end = start + asn1Chop;
                truncated = true;
            }

            for (int index = start; index < end; index++) {
                int val = 0xFF & pos.get(index);
                sink.append("0123456789ABCDEF".charAt((val >> 4) & 0x0F));
                sink.append("0123456789ABCDEF".charAt(val & 0x0F));
            }
            if (truncated)
                sink.print("...");

        }

        private void newline() {
            sink.println();
            for (int i = 0; i < indent * indentWidth; i++)
                sink.print(" ");
        }

        @Override
        public void end_constructed() {
            indent--;
        }

        @Override
        public void begin_dump() {
            indent = 0;
        }

        @Override
        public void end_dump() {
            sink.println();
        }
    }

    public static class DecomposedBuilder implements DumpBuilder {
        private static final int MAXTYPE = 18;
        private static final int LEVELWIDTH = 2;
        private static final int OFFSETWIDTH = 3;
        private static final int LENGTHWIDTH = 4;
        private static final int MINLINE = 35;
        private static final int LINESIZE = 80;

        private int level = 1;
        private final PrintStream sink;
        private Tag lastTag = null;
        private int lastTagPosition;
        private int curpos;

        public DecomposedBuilder(PrintStream sink) {
            this.sink = sink;
        }

        /**
         * The ASN.1 truncation limit for content items.
         * Any content longer than the truncation limit is displayed as that many characters, followed by {@code ...}.
         * For a value of 0, none of the content is truncated.
         * <p>
         * Note: Instances are initialized with the builder default value from
         * {@link BERTool#getDefaultTruncationLimit()}.
         *
         * @see #setTruncationLimit(int)
         */
        private int truncationLimit = cAsn1Chop;

        /**
         * The ASN.1 truncation limit for content items.
         * Any content longer than the truncation limit
         * is displayed as that many characters, followed by {@code ...}.
         * For a value of 0, none of the content is truncated.
         *
         * @return the value of {@code truncationLimit}
         * @see #truncationLimit
         */
        public int getTruncationLimit() {
            return truncationLimit;
        }

        /**
         * Sets current truncation limit for this instance. Any content longer than the truncation limit
         * is displayed as that many characters, followed by {@code ...}.
         * For a value of 0, none of the content is truncated.
         *
         * @param truncationLimit the truncation limit to set
         * @return this {@code DecomposedBuilder}.  The method returns
         * this object as a convenience to support concise chaining
         * of operations.
         * @see #truncationLimit
         * @see #getTruncationLimit()
         */
        public DecomposedBuilder setTruncationLimit(final int truncationLimit) {
            this.truncationLimit = truncationLimit;
            return this;
        }

        @Override
        public void tag(ByteBuffer pos, Tag lastTag) {
            this.lastTag = lastTag;
            this.lastTagPosition = pos.position();
        }

        @Override
        public void length(ByteBuffer pos, int lastLength) {
            curpos = rightAlignNumber(lastTagPosition, OFFSETWIDTH);
            sink.print(":d=");
            curpos += 3; //":d="
            curpos += rightAlignNumber(level, LEVELWIDTH);
            sink.printf(" hl=%d l=", pos.limit() - lastTagPosition);
            curpos += 8;  // " hl=%d l="
            if (lastLength == -1) {
                sink.print("-128"); //occupies 4 spaces
                curpos += 4;
            } else {
                curpos += rightAlignNumber(lastLength, LENGTHWIDTH);
            }

            boolean constructed = lastTag.isConstructed();
            sink.print(constructed ? " cons: " : " prim: ");
            curpos += 6;    //" cons:" or " prim:"

            String typeName = lastTag.getValueTypeName();
            sink.print(typeName);
            curpos += typeName.length();
            if (constructed) {
                sink.println();
                level++;
            } else {
                int len = typeName.length();
                for (int i = 0; i < (MAXTYPE - len); i++)
                    sink.print(' ');
                sink.print(':');
            }
        }

        @Override
        public void eoc(ByteBuffer pos) {
            rightAlignNumber(pos.position(), OFFSETWIDTH);
            sink.print(" d=");
            rightAlignNumber(level, LEVELWIDTH);
            sink.println(" hl=2 l=   0 prim: END-OF-CONTENTS");
        }

        @Override
        public void content(ByteBuffer pos) {
            printHex(pos);
            sink.println();
        }

        private void printHex(ByteBuffer pos) {
            boolean truncated = false;
            int asn1Chop = getTruncationLimit();
            int start = pos.position();
            int end = pos.limit();
            if (asn1Chop > 0 && (end - start) > asn1Chop) {
                end = start + asn1Chop;
                truncated = true;
            }

            for (int index = start; index < end; index++) {
                int val = 0xFF & pos.get(index);
                sink.append("0123456789ABCDEF".charAt((val >> 4) & 0x0F));
                sink.append("0123456789ABCDEF".charAt(val & 0x0F));
            }
            if (truncated)
                sink.print("...");
        }

        @Override
        public void skip(ByteBuffer pos) {
            printHex(pos);
            sink.println();
        }

        @Override
        public void error(ByteBuffer pos, String msg) {
            sink.println();
            sink.printf("ERROR at position %d: %s\n", pos.position(), msg);
        }

        @Override
        public void end_constructed() {
            level--;
        }

        /*
         * Outputs a number in a right-aligned space.
         * Returns the total number of characters printed,
         * including the padding.
         */
        private int rightAlignNumber(int val, int width) {
            int pad = 0;
            String str = String.format("%d", val);
            int len = str.length();
            if (len < width) {
                for (int i = 0; i < (width - len); i++)
                    sink.print(" ");
                pad = width - len;
            }
            sink.print(str);
            return len + pad;
        }

        @Override
        public void begin_dump() {
            level = 1;
        }

        @Override
        public void end_dump() {

        }
    }

    public static class SyntaxBuilder implements DumpBuilder {
        private static final int MAXTYPELEN = 13;
        private static final int MAXLENFIELD = 8;

        /**
         * If true, the title line is printed on the next tag
         */
        private boolean needTitles = true;

        /**
         * Top-level for the output
         */
        private final PrintStream sink;

        /**
         * This is the indentation level used for printing the BER type.
         */
        private int indent = 0;

        /**
         * This is the indentation width for the contents of
         * constructed types.
         *
         * @see #setIndentWidth(int)
         */
        private int indentWidth = BERTool.getDefaultIndentWidth();

        /**
         * Constructs a SyntaxBuilder with the specified PrintStream.
         *
         * @param sink the output stream to print the dump to.
         */
        public SyntaxBuilder(PrintStream sink) {
            this.sink = sink;
        }

        /**
         * Returns the indentation width for syntax-TLV dumps.
         * This corresponds to the field {@link #indentWidth}.
         * <p>
         * The initial default {@link SyntaxBuilder#indentWidth} value is
         * {@link BERTool#getDefaultIndentWidth()}.
         *
         * @return the indent width to use for the builder.
         * @see #indentWidth
         * @see BERTool
         */
        public int getIndentWidth() {
            return indentWidth;
        }

        /**
         * Sets {@link SyntaxBuilder} builder indentation width for syntax dumps.
         * The indentation width is used to indent the contents of constructed types.
         *
         * @param indentWidth the indent to set for syntax dumps.
         * @return this {@code SyntaxBuilder}.  The method returns
         * this object as a convenience to support concise chaining
         * of operations.
         */
        public SyntaxBuilder setIndentWidth(int indentWidth) {
            this.indentWidth = indentWidth;
            return this;
        }

        /**
         * This field indicates whether to print the column header
         * (Type, Length, Contents) at the top of the listing and
         * at the start of the contents of constructed types.
         */
        private boolean printTitles = true;

        /**
         * This field indicates whether to print the "Type, Length, Contents"
         * title lines.
         *
         * @return {@code true} if title lines are printed.
         */
        public boolean isPrintTitles() {
            return printTitles;
        }

        /**
         * Sets whether to print titles for syntax dumps.
         * <p>
         * The value has no effect on the other builders.
         *
         * @param printTitles {@code true} - print titles,
         *                    {@code false} - do not print titles
         * @return this {@code SyntaxBuilder}.  The method returns
         * this object as a convenience to support concise chaining
         * of operations.
         */
        public SyntaxBuilder setPrintTitles(boolean printTitles) {
            this.printTitles = printTitles;
            return this;
        }

        /**
         * The ASN.1 truncation limit for content items.
         * Any content longer than the truncation limit
         * is displayed as that many characters, followed by {@code ...}.
         * For a value of 0, none of the content is truncated.
         * <p>
         * Note: Instances are initialized with the builder default value from
         * {@link BERTool#getDefaultTruncationLimit()}.
         *
         * @see #setTruncationLimit(int)
         */
        private int truncationLimit = cAsn1Chop;

        /**
         * The ASN.1 truncation limit for content items.
         * Any content longer than the truncation limit
         * is displayed as that many characters, followed by {@code ...}.
         * For a value of 0, none of the content is truncated.
         *
         * @return the value of {@code truncationLimit}
         * @see #truncationLimit
         */
        public int getTruncationLimit() {
            return this.truncationLimit;
        }

        /**
         * Sets current truncation limit for this instance. Any content longer than the truncation limit
         * is displayed as that many characters, followed by {@code ...}.
         * For a value of 0, none of the content is truncated.
         *
         * @param truncationLimit the truncation limit to set
         * @return this {@code SyntaxBuilder}.  The method returns
         * this object as a convenience to support concise chaining
         * of operations.
         * @see #truncationLimit
         * @see #getTruncationLimit()
         */
        public SyntaxBuilder setTruncationLimit(final int truncationLimit) {
            this.truncationLimit = truncationLimit;
            return this;
        }

        @Override
        public void tag(ByteBuffer pos, Tag lastTag) {
            if (printTitles && needTitles) {
                if (indent > 0) newline();
                sink.print("Type         Length  Contents");
                newline();
                needTitles = false;
            } else if (indent > 0) newline();

            String prefix = lastTag.getValueTypeName();
            sink.print(prefix);
            align(prefix.length(), MAXTYPELEN);

            if (lastTag.isConstructed()) {
                indent++;
                needTitles = true;
            }
        }

        @Override
        public void length(ByteBuffer pos, int lastLength) {
            String len = (lastLength == -1) ? "indef" : ("" + lastLength);
            sink.print(len);
            align(len.length(), MAXLENFIELD);

            if (lastLength == 0) //null length
                needTitles = false;
        }

        @Override
        public void eoc(ByteBuffer pos) {
            newline();
            sink.print("END-OF-CONTENTS");
        }

        @Override
        public void content(ByteBuffer pos) {
            printHex(pos);
        }

        @Override
        public void skip(ByteBuffer pos) {
            printHex(pos);
        }

        @Override
        public void error(ByteBuffer pos, String msg) {
            sink.println();
            sink.printf("ERROR at position %d: %s\n", pos.position(), msg);
        }

        @Override
        public void end_constructed() {
            indent--;
        }

        private void newline() {
            sink.println();
            for (int i = 0; i < indent * indentWidth; i++)
                sink.print(' ');
        }

        private void align(int length, int width) {
            int pad = 1;
            if (length < width) {
                pad = width - length;
            }
            for (int i = 0; i < pad; i++)
                sink.print(' ');
        }

        /**
         * Uses the value of {@link #getTruncationLimit()} as the truncation limit.
         * Any content longer than the truncation limit is displayed
         * as that many characters, followed by {@code ...}.
         * For a value of 0, none of the content is truncated.
         *
         * @param pos   the buffer whose bytes from position to limit are printed
         */
        private void printHex(ByteBuffer pos) {
            boolean truncated = false;
            int asn1Chop = getTruncationLimit();
            int start = pos.position();
            int end = pos.limit();
            if (asn1Chop > 0 && (end - start) > asn1Chop) {
                end = start + asn1Chop;
                truncated = true;
            }

            for (int index = start; index < end; index++) {
                int val = 0xFF & pos.get(index);
                sink.append("0123456789ABCDEF".charAt((val >> 4) & 0x0F));
                sink.append("0123456789ABCDEF".charAt(val & 0x0F));
            }
            if (truncated)
                sink.print("...");
        }

        @Override
        public void begin_dump() {
            needTitles = true;
            indent = 0;
        }

        @Override
        public void end_dump() {
            sink.println();
        }
    }

    /**
     * A dump builder printing, for each item, its offset, the hex bytes and
     * either the tag and length or the printable characters of the contents.
     */
    public static class ExtendedDumpBuilder implements DumpBuilder {
        public static final int DEFAULT_BYTES_PER_LINE = 12;

        private final PrintStream sink;

        private int tagPosition;
        private Tag lastTag;
        private int lastLength;

        /**
         * Default constructor, defaults to a line length of 12 bytes per line.
         *
         * @param sink the output stream to print the dump to.
         */
        public ExtendedDumpBuilder(PrintStream sink) {
            this.sink = sink;
        }

        /**
         * The number of hex bytes to print per line.
         */
        private int bytesPerLine = DEFAULT_BYTES_PER_LINE;

        /**
         * Returns the number of hex bytes printed per line of dump output.
         *
         * @return bytesPerLine the number of bytes printed per line.
         * @see #setBytesPerLine(int)
         */
        public int getBytesPerLine() {
            return bytesPerLine;
        }

        /**
         * Sets the number of hex bytes to print per line.
         * <p>
         * The initial default value of {@link #bytesPerLine} is
         * {@link #DEFAULT_BYTES_PER_LINE} per line.
         *
         * @param bytesPerLine the number of bytes to print on each line of the dump.
         * @return this {@code ExtendedDumpBuilder}.  The method returns
         * this object as a convenience to support concise chaining
         * of operations.
         * @see #getBytesPerLine()
         */
        public ExtendedDumpBuilder setBytesPerLine(int bytesPerLine) {
            this.bytesPerLine = bytesPerLine;
            return this;
        }

        @Override
        public void tag(ByteBuffer pos, Tag lastTag) {
            tagPosition = pos.position();
            this.lastTag = lastTag;

            sink.printf("%04d : ", tagPosition);
        }

        @Override
        public void length(ByteBuffer pos, int lastLength) {
            this.lastLength = lastLength;
            printDump(pos, tagPosition, pos.limit(), false);
        }

        @Override
        public void eoc(ByteBuffer pos) {
            sink.printf("%04d : ", pos.position());

            lastTag = null; //END-OF-CONTENTS
            printDump(pos, false);
        }

        @Override
        public void content(ByteBuffer pos) {
            sink.printf("%04d : ", pos.position());
            printDump(pos, true);
        }

        @Override
        public void skip(ByteBuffer pos) {
            sink.printf("%04d : ", pos.position());
            printDump(pos, true);
        }

        @Override
        public void error(ByteBuffer pos, String msg) {
            sink.println();
            sink.printf("ERROR at position %d: %s\n", pos.position(), msg);
        }

        @Override
        public void end_constructed() {

        }

        /*
         * Dumps the bytes between the buffer's position and limit.
         */
        private void printDump(ByteBuffer pos, boolean isContent) {
            printDump(pos, pos.position(), pos.limit(), isContent);
        }

        /*
         * Implements the main body of the dump logic.
         */
        private void printDump(ByteBuffer pos, int start, int end, boolean isContent) {
            int lineStartPosition = start;
            int column = 0;

            boolean needTagAndLength = !isContent;

            for (int index = start; index < end; index++) {
                int val = 0xFF & pos.get(index);
                if (column == bytesPerLine) {    //New line
                    sink.print(": "); //Mark the line boundary
                    if (needTagAndLength) {
                        printTagAndLength();
                        needTagAndLength = false;
                    } else {
                        printAscii(pos, lineStartPosition, index);
                    }

                    lineStartPosition = index;
                    sink.println();
                    sink.printf("%04d : ", lineStartPosition);
                    column = 0;
                }
                sink.append("0123456789ABCDEF".charAt((val >> 4) & 0x0F));
                sink.append("0123456789ABCDEF".charAt(val & 0x0F));
                sink.append(' '); //Print fill after each byte
                column++;
            }
            //Fill out the line
            while ((column++) < bytesPerLine) {
                sink.print("   ");
            }

            sink.print(": ");
            if (needTagAndLength) {
                printTagAndLength();
            } else {
                printAscii(pos, lineStartPosition, end);
            }
            sink.println();
        }

        private void printTagAndLength() {
            if (null == lastTag) {
                sink.print("END-OF-CONTENTS");
            } else {
                sink.print(lastTag.isConstructed() ? 'C' : 'P');
                sink.print(' ');
                sink.print(lastTag);
                sink.print(' ');
                if (lastLength == -1) {
                    sink.print("indef");
                } else {
                    sink.print(lastLength);
                }
            }
        }

        private void printAscii(ByteBuffer pos, int start, int end) {
            int val;
            for (int i = start; i < end; i++) {
                val = 0xFF & pos.get(i);
                //Print values in the range of printable ascii characters ([20h-7Eh]).
                if (0x20 <= val && 0x7E >= val) {
                    sink.append((char) val);
                } else {
                    sink.append('.');
                }
            }
        }

        @Override
        public void begin_dump() {
            /* No operation */
        }

        @Override
        public void end_dump() {
            /* No operation */
        }
    }

    /**
     * Command line options of the BERTool program.
     */
    static class Options {
        private static final char PLUS = '+';
        private static final char MINUS = '-';
        private String inFName;
        private DumpFormat dumpFormat = DumpFormat.HEX;
        private boolean binary = true;
        private String outFname = null;
        private int inOffset = 0;
        private int inNumBytes = 0;
        private boolean noShort = false;
        private boolean noTitles = false;
        private boolean validOptions = true;

        /**
         * The pad byte plus one; 0 means no padding is skipped.
         */
        private int padByte = 0;
        static final String CmdLineHelp = "Usage:  BERTool [-b|-t] <input>  [+off[,num]] [-dec|-hex|-syn|-ext]\n                [-out <output>]  [-notitles]  [-noshort]\n                [-pad  <byte> ]\n                [-help ]\n";

        Options(String[] args) throws OptionsException {
            initOptions(args);
        }

        /*
         * Prints the error message, with the usage for command line errors,
         * and aborts option processing.
         */
        private void error(Error err, String arg) throws OptionsException {
            System.out.printf(err.getMessage() + "\n", arg);
            if (err.ordinal() < 5) {
                System.out.print("\n\n");
                printCommandLineHelp();
            }
            validOptions = false;
            throw new OptionsException();
        }

        private void printHelp() {
            System.out.print("Options: (.D. indicates default)\n\n  -binary <infile>     .D.   print BER encoding from binary file\n  -text   <infile>     ...   print BER encoding from text file\n  +offset,num          ...   print \"num\" bytes starting at \"offset\" in\n                             input file\n  -decomposed          ...   print BER encoding in decomposed-TLV format\n  -hexadecimal         .D.   print BER encoding in hexadecimal-TLV format\n  -syntax              ...   print BER encoding in syntax-TLV format\n  -extendeddump        ...   print BER encoding in extendeddump-TLV format\n  -output <outfile>    ...   write output into file\n  -noshort             ...   do not truncate contents of BER encoding\n  -notitles            ...   do not print titles for type, length, contents\n                             fields when printing in syntax-TLV format\n  -pad <byte>          ...   skip padding areas between concatenated records\n                             filled with <byte>s, <byte> represents a hex\n                             number (e.g., 0x00 for hex 00, 0xFF for hex FF)\n                             or a non-negative decimal number from 0 to 255\n                             (e.g. 10 or 128)\n  -help                ...   print help information\n");
        }

        private void printCommandLineHelp() {
            System.out.print(CmdLineHelp);
        }

        private boolean isValid() {
            return validOptions;
        }

        enum DumpFormat {
            HEX,
            DECOMPOSED,
            SYNTAX,
            EXTRA
        }

        /**
         * Option errors; the first five are command line errors that
         * also print the usage.
         */
        enum Error {
            ERR_OUT_PARM("Missing mandatory input file name."),
            ERR_INNAME("Input file name is missing."),
            ERR_OUTNAME("Output file name is missing."),
            ERR_PARM("Unidentified input parameter, %s."),
            ERR_EXTRAINNAME("Too many input file names."),
            ERR_STDINREAD("Error reading, stdin."),
            ERR_EXTRAOUTNAME("Too many output file names."),
            ERR_OUTFILE("Error opening output file, %s."),
            ERR_OFFSET("Invalid offset into input file, %s."),
            ERR_NUMBYT("Invalid number of bytes to be read from input file, %s."),
            ERR_MISSING_BYTE("The -pad option requires a mandatory parameter <byte>."),
            ERR_BAD_BYTE("Invalid pad byte, %s.");

            private final String message;

            Error(String message) {
                this.message = message;
            }

            public String getMessage() {
                return message;
            }
        }

        /**
         * Recognized options; an option may be abbreviated down to
         * {@code minlen} characters.
         */
        enum ParmRec {
            BAD_OPTION("", 0),
            FMT_HEX("-hexadecimal", 2),
            FMT_DECMPS("-decomposed", 2),
            FMT_SYNTAX("-syntax", 2),
            FMT_EXTRA("-extendeddump", 2),
            FILE_BIN("-binary", 2),
            FILE_TEXT("-text", 2),
            FILE_STDIN("-", 1),
            FILE_OUTPUT("-output", 2),
            FILE_OFFSET("+", 1),
            NO_SHORT("-noshort", 4),
            NO_TITLES("-notitles", 4),
            TLV_HELP("-help", 5),
            PAD_BYTES("-pad", 2);

            private final String name;
            private final int minlen;

            ParmRec(String name, int minlen) {
                this.name = name;
                this.minlen = minlen;
            }

            public String getName() {
                return name;
            }

            public int getMinlen() {
                return minlen;
            }
        }

        final void initOptions(String[] args) throws OptionsException {
            ParmRec rec = null;
            for (int i = 0; i < args.length; i++) {
                rec = null;
                String arg = args[i].toLowerCase();
                int length = arg.length();
                if (arg.charAt(0) != '+') {
                    if (arg.charAt(0) != '-') {
                        if (inFName != null) {
                            error(Error.ERR_EXTRAINNAME, null);
                        }
                        inFName = args[i];
                        continue;
                    }
                    for (ParmRec candidate : ParmRec.values()) {
                        if (length <= candidate.getName().length() && length >= candidate.getMinlen()) {
                            int matched;
                            for (matched = 0; matched < length && arg.charAt(matched) == candidate.getName().charAt(matched); matched++) {}
                            if (matched == length) {
                                rec = candidate;
                                break;
                            }
                        }
                    }
                    if (rec == null) {
                        rec = ParmRec.BAD_OPTION;
                    }
                } else {
                    rec = ParmRec.FILE_OFFSET;
                }
                switch (rec) {
                    case BAD_OPTION:
                        error(Error.ERR_PARM, arg);
                        break;
                    case FMT_HEX:
                        dumpFormat = DumpFormat.HEX;
                        break;
                    case FMT_DECMPS:
                        dumpFormat = DumpFormat.DECOMPOSED;
                        break;
                    case FMT_SYNTAX:
                        dumpFormat = DumpFormat.SYNTAX;
                        break;
                    case FMT_EXTRA:
                        dumpFormat = DumpFormat.EXTRA;
                        break;
                    case FILE_TEXT:
                        binary = false;
                        // fall through
                    case FILE_BIN:
                        if (inFName != null) {
                            error(Error.ERR_EXTRAINNAME, null);
                        }
                        i++;
                        if (i == args.length || args[i].charAt(0) == '-' && args[i].length() > 1) {
                            error(Error.ERR_INNAME, null);
                        }
                        if (args[i].charAt(0) != '-') {
                            inFName = args[i];
                            break;
                        }
                        // a lone "-" reads the file name from stdin
                        // fall through
                    case FILE_STDIN:
                        if (inFName != null) {
                            error(Error.ERR_EXTRAINNAME, null);
                        }
                        inFName = new Scanner(System.in).nextLine();
                        break;
                    case FILE_OUTPUT:
                        if (outFname != null) {
                            error(Error.ERR_EXTRAOUTNAME, null);
                        }
                        i++;
                        if (i != args.length && args[i].charAt(0) != '-') {
                            outFname = args[i];
                            break;
                        }
                        error(Error.ERR_OUTNAME, null);
                        break;
                    case FILE_OFFSET:
                        {
                            if (length < 2) {
                                error(Error.ERR_OFFSET, arg);
                            }
                            int comma = arg.indexOf(',', 1);
                            if (comma > 0 && comma + 1 == length) {
                                error(Error.ERR_NUMBYT, arg);
                            }
                            if (comma == 1) {
                                error(Error.ERR_OFFSET, arg);
                            }
                            try {
                                if (comma > 0) {
                                    inOffset = Integer.parseInt(arg.substring(1, comma));
                                } else {
                                    inOffset = Integer.parseInt(arg.substring(1));
                                }
                            } catch (NumberFormatException e) {
                                error(Error.ERR_OFFSET, arg);
                            }
                            if (comma > 0) {
                                try {
                                    inNumBytes = Integer.parseInt(arg.substring(comma + 1));
                                } catch (NumberFormatException e) {
                                    error(Error.ERR_NUMBYT, arg);
                                }
                            }
                            break;
                        }
                    case NO_SHORT:
                        noShort = true;
                        break;
                    case NO_TITLES:
                        noTitles = true;
                        break;
                    case TLV_HELP:
                        printHelp();
                        break;
                    case PAD_BYTES:
                        i++;
                        if (i != args.length && args[i].charAt(0) != '-') {
                            try {
                                if (args[i].startsWith("0x")) {
                                    padByte = Integer.parseInt(args[i].substring(2), 16);
                                } else {
                                    padByte = Integer.parseInt(args[i]);
                                }
                                if (padByte < 0 || padByte > 255) {
                                    error(Error.ERR_BAD_BYTE, args[i]);
                                }
                                padByte++;
                            } catch (NumberFormatException e) {
                                error(Error.ERR_BAD_BYTE, args[i]);
                            }
                            break;
                        }
                        error(Error.ERR_MISSING_BYTE, null);
                        break;
                    default:
                        break;
                }
                if (rec == ParmRec.TLV_HELP) {
                    validOptions = false;
                    return;
                }
            }
            if (args.length == 0) {
                printCommandLineHelp();
                validOptions = false;
                return;
            }
            if (inFName == null) {
                error(Error.ERR_OUT_PARM, null);
            }
        }
    }

    private static class OptionsException extends Exception {
        public OptionsException() {
        }
    }

    /*
     * Reads a text file holding hex digits; the offset and count are in characters.
     */
    private static ByteBuffer readTextInputFile(Options options) throws FileNotFoundException, IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(options.inFName))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append("\n");
            }
        }
        int length = text.length();
        int count = length - options.inOffset;
        if (options.inOffset > length) {
            throw new IOException("Invalid offset into input file");
        }
        if (options.inNumBytes > 0) {
            count = options.inNumBytes < count ? options.inNumBytes : count;
        }
        return ByteBuffer.wrap(HexTool.parseHex(text.substring(options.inOffset, options.inOffset + count), true));
    }

    private static ByteBuffer readBinaryInputFile(Options options) throws FileNotFoundException, IOException {
        try (RandomAccessFile file = new RandomAccessFile(options.inFName, "r")) {
            FileChannel channel = file.getChannel();
            long size = channel.size();
            long count = size - options.inOffset;
            if (options.inNumBytes > 0) {
                count = options.inNumBytes;
            }
            if (options.inOffset > size) {
                throw new IOException("Invalid offset into input file");
            }
            ByteBuffer buffer = ByteBuffer.allocate((int) count);
            if (channel.read(buffer, options.inOffset) != count) {
                throw new IOException("Error reading from input file");
            }
            buffer.flip();
            return buffer;
        }
    }

    private static ByteBuffer readInputFile(Options options) throws FileNotFoundException, IOException {
        return options.binary ? readBinaryInputFile(options) : readTextInputFile(options);
    }

    /*
     * Skips consecutive bytes equal to padByte and returns how many were skipped.
     */
    private static int skipPaddingBytes(ByteBuffer buffer, int padByte) {
        int skipped = 0;
        while (buffer.hasRemaining()) {
            if ((buffer.get() & 0xff) != padByte) {
                buffer.position(buffer.position() - 1);
                break;
            }
            skipped++;
        }
        return skipped;
    }

    public static void main(String[] args) throws IOException {
        byte[] indefiniteSample = {48, -128, 48, -128, 2, 1, 10, 1, 1, -1, 0, 0, 48, -128, 0, 0, 48, -128, 9, 9, -128, 53, 9, 84, 10,
                43, -27, 32, -33, 23, 17, 57, 50, 48, 52, 50, 51, 49, 55, 52, 51, 51, 52, 45, 48, 55, 48, 48, 0, 0, 0,
                0};
        byte[] definiteSample = {48, 42, 48, 6, 2, 1, 10, 1, 1, -1, 48, 0, 48, 30, 9, 9, -128, 53, 9, 84, 10, 43, -27, 32, -33, 23,
                17, 57, 50, 48, 52, 50, 51, 49, 55, 52, 51, 51, 52, 45, 48, 55, 48, 48};
        int recordCount = 0;
        Options options;
        try {
            options = new Options(args);
        } catch (OptionsException e) {
            return;
        }
        if (!options.isValid()) {
            return;
        }
        ByteBuffer buffer = readInputFile(options);
        PrintStream out = System.out;
        if (options.outFname != null) {
            out = new PrintStream(new FileOutputStream(new File(options.outFname)));
        }
        DumpBuilder builder = null;
        switch (options.dumpFormat) {
            case HEX:
                builder = new HexBuilder(out).setTruncationLimit(options.noShort ? 0 : cAsn1Chop);
                break;
            case DECOMPOSED:
                builder = new DecomposedBuilder(out).setTruncationLimit(options.noShort ? 0 : cAsn1Chop);
                break;
            case SYNTAX:
                builder = new SyntaxBuilder(out).setPrintTitles(!options.noTitles)
                        .setTruncationLimit(options.noShort ? 0 : cAsn1Chop);
                break;
            case EXTRA:
                builder = new ExtendedDumpBuilder(out);
                break;
            default:
                break;
        }
        do {
            if (++recordCount > 1) {
                out.printf("\n\nConcatenated record #%d detected, printing ...\n", recordCount);
            }
            try {
                dumpTLV(buffer, builder);
            } catch (StackOverflowError e) {
                out.println();
                out.println(e);
            }
            if (options.padByte > 0) {
                int padByte = options.padByte - 1;
                int skipped = skipPaddingBytes(buffer, padByte);
                if (skipped > 0) {
                    out.printf("\n\nPadding byte '0x%02X' detected, skipping %d bytes ...\n", padByte, skipped);
                }
            }
            out.println();
        } while (buffer.hasRemaining());
    }

    /**
     * This interface provides the entry points used by the
     * {@link BERTool} static class, allowing construction of
     * flexible BER dump formats.
     * <p>
     * For each item, {@link DumpBuilder#tag tag} and {@link DumpBuilder#length length}
     * are invoked, followed by {@link DumpBuilder#content content} for primitive items,
     * or by the nested items and {@link DumpBuilder#end_constructed end_constructed}
     * for constructed items. An EOC is reported by {@link DumpBuilder#eoc eoc}.
     *
     * @see SyntaxBuilder
     * @see HexBuilder
     * @see DecomposedBuilder
     * @see ExtendedDumpBuilder
     */
    public interface DumpBuilder {
        /**
         * This method is called immediately before a new dump is started.
         * <p>
         * Implementations may insert code to initialize state if necessary at the start of a
         * dump.
         */
        @SuppressWarnings("checkstyle:NoWhitespaceBefore")
        void begin_dump();

        /**
         * This method is called immediately after the dump is complete. Implementations are
         * free to provide any ending behavior such as adding empty lines and/or
         * resource cleanup.
         */
        @SuppressWarnings("checkstyle:NoWhitespaceBefore")
        void end_dump();

        /**
         * This is the primitive operation to perform when a Tag is decomposed for the
         * BER type and construction state.
         *
         * @param pos    holds a read-only view of the buffer
         *               set to the bounds representing the Tag encoding.
         * @param lastTag the tag decomposed from the source buffer.
         */
        void tag(ByteBuffer pos, Tag lastTag);

        /**
         * This is the primitive operation to perform when a Length is decomposed.
         *
         * @param pos    holds a read-only view of the buffer
         *               set to the bounds representing the Length encoding.
         * @param lastLength the decoded length, or {@code -1} for the
         *                   indefinite form
         */
        void length(ByteBuffer pos, int lastLength);

        /**
         * This is the primitive operation to perform when an End-of-Contents was parsed.
         *
         * @param pos holds a read-only view of the buffer
         *            set to the bounds representing the EOC item.
         */
        void eoc(ByteBuffer pos);

        /**
         * This is the primitive operation to perform when a primitive value is to be printed.
         *
         * @param pos    holds a read-only view of the buffer
         *               set to the bounds representing the primitive value.
         */
        void content(ByteBuffer pos);

        /**
         * This is the primitive operation to perform when bytes cannot be
         * decoded, but must be <i>skipped</i>.
         *
         * @param pos    holds a read-only view of the buffer
         *               set to the bounds of the skipped bytes.
         */
        void skip(ByteBuffer pos);

        /**
         * This is the primitive operation to perform when an error occurred while parsing
         * the bytes of the encoding.  An implementation <b>should</b>
         * print the message and the position of the buffer,
         * then continue processing.
         *
         * @param pos holds a read-only view of the buffer,
         *            positioned at the error
         * @param msg an error description
         *            such as <i>Expecting constructed contents</i>.
         */
        void error(ByteBuffer pos, String msg);

        /**
         * Called when the contents of a constructed item have been processed.
         */
        void end_constructed();
    }
}
