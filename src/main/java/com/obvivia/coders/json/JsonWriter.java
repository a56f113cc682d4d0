package com.obvivia.coders.json;

import java.io.OutputStream;

/**
 * Buffered UTF-8 JSON output with optional line breaks and indentation. The newline and deeper
 * indent after an opening bracket are deferred until the first content arrives, so empty
 * containers come out as {} or [].
 */
public class JsonWriter {

    protected java.io.OutputStream mSink = null; ///< the output stream
    protected JsonCoder mCoder = null; ///< the coder object
    protected byte[] mBuffer = null; ///< buffer for writing
    protected int mBufPos = 0; ///< current position in write buffer
    protected int mBufLen = 0; ///< length of the write buffer
    private static final int NONE = 0;
    private static final int OBJECT = 1;
    private static final int ARRAY = 2;
    /**
     * Records an object or array that has been opened but has received nothing yet.
     */
    protected int mEmptyObjectFlag = NONE;
    static final int cMAX_WIDTH = 6; ///< maximum width of any encoded character
    protected int mIndentLevel = 0; ///< specifies current indentation level
    protected int mIndentWidth = 2; ///< number of blanks to indent by
    /**
     * Taken from the line.separator system property.
     */
    protected byte[] mLineSeparator = initLineSeparator();
    /**
     * Indexed by 6-bit groups in encodeOctetStringBase64.
     */
    private static final byte cB64ARRAY[] = { // base64 lookup table
        (byte)'A', (byte)'B', (byte)'C', (byte)'D', (byte)'E', (byte)'F', (byte)'G', (byte)'H', (byte)'I', (byte)'J', (byte)'K', (byte)'L', (byte)'M',
        (byte)'N', (byte)'O', (byte)'P', (byte)'Q', (byte)'R', (byte)'S', (byte)'T', (byte)'U', (byte)'V', (byte)'W', (byte)'X', (byte)'Y', (byte)'Z',
        (byte)'a', (byte)'b', (byte)'c', (byte)'d', (byte)'e', (byte)'f', (byte)'g', (byte)'h', (byte)'i', (byte)'j', (byte)'k', (byte)'l', (byte)'m',
        (byte)'n', (byte)'o', (byte)'p', (byte)'q', (byte)'r', (byte)'s', (byte)'t', (byte)'u', (byte)'v', (byte)'w', (byte)'x', (byte)'y', (byte)'z',
        (byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4', (byte)'5', (byte)'6', (byte)'7', (byte)'8', (byte)'9', (byte)'+', (byte)'/' };

    public JsonWriter(JsonCoder c, java.io.OutputStream sink) {
        this(c, sink, 512);
    }

    /**
     * Sizes below cMAX_WIDTH are rejected so that one encoded character always fits after a flush.
     */
    public JsonWriter(JsonCoder c, java.io.OutputStream sink, int size) {
        if (size < cMAX_WIDTH) {
            throw new IllegalArgumentException(
                    "Buffer size must be > " + cMAX_WIDTH);
        }
        this.mCoder = c;
        mSink = sink;
        mBuffer = new byte[size];
        mBufPos = 0;
        mBufLen = size;
    }

    /**
     * The first content inside a fresh container goes one level deeper on a new line.
     */
    private void clearEmptyObjectFlag() throws java.io.IOException{
        if (mEmptyObjectFlag != NONE) {
            // The flag is reset before newline(), which calls back into this method.
            mEmptyObjectFlag = NONE;
            ++mIndentLevel;
            newline();
        }
    }
    /**
     * Writes the buffer to the stream and resets the buffer pointer.
     *
     * @exception java.io.IOException if the buffer cannot be written.
     */
    private void flushBuffer() throws java.io.IOException {
        mSink.write(mBuffer, 0, mBufPos);
        mBufPos = 0;
    }

    /**
     * Writes the contents of the internal buffer to the stream. The internal
     * buffer is cleared.
     *
     * @exception java.io.IOException if the data cannot be flushed.
     */
    public void flush() throws java.io.IOException {
        if (mBufPos > 0) {
            flushBuffer();
        }
        mSink.flush();
    }

    /**
     * Only the low 8 bits are stored and nothing is escaped. Callers pass ASCII structural
     * characters.
     */
    public void write(int val) throws java.io.IOException {
         if (mBufPos >= this.mBufLen) {
            flushBuffer();
        }
        mBuffer[mBufPos++] = (byte)val;
    }

    /**
     * Writes the buffer to the stream.
     *
     * @param bytes a buffer to write
     * @param offset offset of the first byte to write.
     * @param len the number of bytes to write.
     *
     * @exception java.io.IOException if the buffer cannot be written using this
     * writer.
     */
    public void write(byte[] bytes, int offset, int len)
            throws java.io.IOException {
        if (len == 0) {
            return;
        }

        // Data that does not fit forces a flush. Data at least as large as the whole buffer (e.g.
        // 600 bytes with a 512-byte buffer) goes straight to the sink.
        if ((mBufPos + len) > mBufLen) {
            flushBuffer();

            if (len >= mBufLen) {
                mSink.write(bytes, offset, len);
                return;
            }
        }
        System.arraycopy(bytes, offset, mBuffer, mBufPos, len);
        mBufPos += len;

    }

    /**
     * Writes the <code>String</code> to the stream.
     *
     * @param text a string to write
     *
     * @exception java.io.IOException if the string cannot be written using this
     * writer or if it contains an unpaired surrogate.
     */
    public void write(String text) throws java.io.IOException {
        // Surrogate pairs are joined into one code point before writeChar, which escapes quotes,
        // backslashes and control characters. A high surrogate at the end or followed by a non-low
        // surrogate is rejected.
        int length = text.length();

        if (length == 0) {
            return;
        }

        for (int i = 0; i < length; i++) {
            int cp = text.charAt(i);
            if (Character.isHighSurrogate((char) cp)) {
                if (i == (length - 1)) {
                    throw new java.io.UTFDataFormatException(
                        "bad UTF16");
                }
                ++i;
                char c = text.charAt(i);
                if (Character.isLowSurrogate(c)) {
                    cp = Character.toCodePoint((char) cp, c);
                } else {
                    throw new java.io.UTFDataFormatException(
                        "bad UTF16");
                }
            }
            writeChar(cp);
        }
    }

    /**
     * Writes the character to this stream.
     *
     * @param ch a character to be written
     *
     * @exception java.io.IOException if the character cannot be written using
     * this writer.
     */
    public void writeChar(int ch) throws java.io.IOException {
        // Flushing ahead of time lets every branch below store up to 6 bytes without further
        // bounds checks.
        if (mBufPos + cMAX_WIDTH > mBufLen) {
            // This flushes the write buffer (clears it).
            flushBuffer();
        }
        // If the value is 0 .. 31 we need to convert it to the corresponding
        // escape sequence. If it is > 127, we need to convert it to a
        // multi-byte UTF-8 character sequence.
        if (ch < 0) {
            throw new java.io.UTFDataFormatException(
                "bad UCS-4 character");
        }
        // Control characters use the escapeCodes table, indexed by their value.
        if (ch <= 31) {
            System.arraycopy(escapeCodes[ch], 0, mBuffer, mBufPos, escapeCodes[ch].length);
            mBufPos += escapeCodes[ch].length;
        } else if (ch <= 127) {
            switch (ch) {
                case '"':
                    mBuffer[mBufPos++] = '\\';
                    mBuffer[mBufPos++] = '"';
                    break;
                case '\\':
                    mBuffer[mBufPos++] = '\\';
                    mBuffer[mBufPos++] = '\\';
                    break;
                default:
                    mBuffer[mBufPos++] = (byte) ch;
            }
        } else if (ch <= 2047) {
            // One byte leader followed by 1 continuation byte
            // << 6 strips off bottom 6 bits leaving top 5 bits
            // >> 6 strips off the lower 6 bits to isolate the top 5 bits.
            // 0xC0 and 0x80 are the signatures for the leader and
            // continuation bytes.

            mBuffer[mBufPos++] = (byte) (0xC0 | (ch >> 6));
            // Example: 0xE9 gives 0xC3 0xA9.
            mBuffer[mBufPos++] = (byte) (0x80 | (ch & 0x3f));
        } else if (ch < 0xd800 || ch > 0xdfff && ch < 0xfffe) {
            // One byte leader followed by 2 continuation bytes
            // << 12 strips off bottom 12 bits leaving top 4 bits
            // >> 12 strips off the lower 12 bits to isolate the top 4
            // >> 6 isolates 6 bits, but masks is required to limit tot 4 bits
            // 0xE0 and 0x80 are the signatures for the leader and continuation
            // bytes.

            mBuffer[mBufPos++] = (byte) (0xE0 | (ch >> 12));
            // Example: 0x20AC gives 0xE2 0x82 0xAC.
            mBuffer[mBufPos++] = (byte) (0x80 | ((ch >> 6) & 0x3f));
            mBuffer[mBufPos++] = (byte) (0x80 | (ch & 0x3f));

        } else if (ch > 0xffff) {
            // Values above 0x1FFFFF still get 5- or 6-byte forms here. Only writeString(int[])
            // limits input to Character.MAX_CODE_POINT.
            if (ch <= 0x001fffff) {

                // One byte leader followed by 3 continuation bytes
                // << 18 strips off bottom 18 bits leaving top 3 bits
                // >> 18 strips off the lower 18 bits to isolate the top 3 bits
                // >> 12 isolates 6 bits, but masks is required to limit to the
                // top 3 bits
                // 0xF0 and 0x80 are the signatures for the leader and
                // continuation
                // bytes.

                mBuffer[mBufPos++] = (byte) (0xF0 | (ch >> 18));
                // Example: 0x1F600 gives 0xF0 0x9F 0x98 0x80.
                mBuffer[mBufPos++] = (byte) (0x80 | ((ch >> 12) & 0x3f));
                mBuffer[mBufPos++] = (byte) (0x80 | ((ch >> 6) & 0x3f));
                mBuffer[mBufPos++] = (byte) (0x80 | (ch & 0x3f));
            } else if (ch <= 0x03ffffff) {

                // One byte leader followed by 4 continuation bytes
                // << 24 strips off bottom 24 bits leaving top 2 bits
                // >> 24 strips off the lower 24 bits to isolate the top 2 bits
                // >> 18 isolates 6 bits, but masks is required to limit to the
                // top 2 bits
                // 0xF8 and 0x80 are the signatures for the leader and
                // continuation
                // bytes.

                mBuffer[mBufPos++] = (byte) (0xF8 | (ch >> 24));
                mBuffer[mBufPos++] = (byte) (0x80 | ((ch >> 18) & 0x3f));
                mBuffer[mBufPos++] = (byte) (0x80 | ((ch >> 12) & 0x3f));
                mBuffer[mBufPos++] = (byte) (0x80 | ((ch >> 6) & 0x3f));
                mBuffer[mBufPos++] = (byte) (0x80 | (ch & 0x3f));
            } else {

                // One byte leader followed by 5 continuation bytes
                // >> 30 isolates the top bit
                // 0xFC and 0x80 are the signatures for the leader and
                // continuation
                // bytes.

                mBuffer[mBufPos++] = (byte) (0xFC | (ch >> 30));
                mBuffer[mBufPos++] = (byte) (0x80 | ((ch >> 24) & 0x3f));
                mBuffer[mBufPos++] = (byte) (0x80 | ((ch >> 18) & 0x3f));
                mBuffer[mBufPos++] = (byte) (0x80 | ((ch >> 12) & 0x3f));
                mBuffer[mBufPos++] = (byte) (0x80 | ((ch >> 6) & 0x3f));
                mBuffer[mBufPos++] = (byte) (0x80 | (ch & 0x3f));
            }
        } else {
            // Reached by 0xD800 to 0xDFFF, including a lone low surrogate from write(String), and
            // by 0xFFFE and 0xFFFF.
            throw new java.io.UTFDataFormatException(
                "bad UCS-4 character");
        }
    }
    /**
     * Each char is narrowed to its low byte, so the separator is assumed to be ASCII such as \n or
     * \r\n.
     */
    private byte[] initLineSeparator(){
        String separator = System.getProperty("line.separator");
        char[] sepArray = separator.toCharArray();
        byte[] dest = new byte[sepArray.length];
            for (byte i = 0; i < sepArray.length; i++) {
                dest[i] = (byte)sepArray[i];
            }
        return dest;
    }
    /**
     * Depending on the indentation of the encoding options, this method writes
     * an operating-system dependent new line. Otherwise this method does
     * nothing.
     */
    public void newline() throws java.io.IOException {
        // Runs before the compact check so the indent level still rises in compact mode. This
        // keeps it balanced with the decrement in endObject and endArray.
        clearEmptyObjectFlag();
        if (mCoder.isCompact()) {
            return;
        }
        // The separator is made to fit once. Spaces are checked one by one because the indent can
        // exceed the buffer.
        if ((mBufPos + mLineSeparator.length) > mBufLen) {
            flushBuffer();
        }
        int i;
        for (i = 0; i < mLineSeparator.length; i++) {
            mBuffer[mBufPos++] = mLineSeparator[i];
        }
        // We don't indent compact output.
        if (mIndentWidth > 0) {
            // Writes mIndentWidth * mIndentLevel spaces; for example, width 2 at level 3 gives 6
            // spaces.
            for (i = 0; i < (mIndentWidth * mIndentLevel); i++){
                if (mBufPos >= mBufLen)
                    flushBuffer();
                mBuffer[mBufPos++] = ((byte)' ');
            }
        }
    }

    /**
     * Writes the separator <code>sep</code>, followed by an operating-system
     * dependent newline unless the encoding is compact.
     *
     * @param sep - a String, the separator to write.
     *
     * @exception java.io.IOException if the separator cannot be written.
     */
    public void writeSeparator(String sep) throws java.io.IOException {
        if (sep != null) {
            write(sep);
            newline();
        }
    }

    /**
     * Writes '<code>,</code>' followed by an operating-system dependent
     * newline unless the encoding is compact.
     *
     * @exception java.io.IOException if the separator cannot be written.
     */
    public void writeSeparator() throws java.io.IOException {
        write(',');
        newline();
    }

    /**
     * Writes the beginning of a JSON object, '{'.
     *
     * @exception java.io.IOException if the object separator cannot be written.
     */
    public void beginObject() throws java.io.IOException {
        clearEmptyObjectFlag();
        write('{');
        // Set after the '{' so the newline and indent wait for the first member.
        mEmptyObjectFlag = OBJECT;
    }

    /**
     * Writes the end of a JSON object, a '}' character, preceded by a newline
     * if the object is not empty.
     *
     * @exception java.io.IOException if the end of the object cannot be written.
     */
    public void endObject() throws java.io.IOException {
        // A non-empty object had its level raised by clearEmptyObjectFlag, so it steps back and
        // breaks the line before '}'. An empty object yields {}.
        if(mEmptyObjectFlag != OBJECT){
            mIndentLevel--;
            newline();
        } else {
            mEmptyObjectFlag = NONE;
        }
        write('}');
    }

    /**
     * Writes the beginning of a JSON array, '['.
     *
     * @exception java.io.IOException if the array separator cannot be written.
     */
    public void beginArray() throws java.io.IOException {
        clearEmptyObjectFlag();
        write('[');
        mEmptyObjectFlag = ARRAY;
    }

    /**
     * Writes the end of a JSON array, a ']' character, preceded by a newline
     * if the array is not empty.
     *
     * @exception java.io.IOException if the end of the array cannot be written.
     */
    public void endArray() throws java.io.IOException {
        // Same rule as endObject: a non-empty array steps back a level before ']', and an empty
        // one yields [].
        if(mEmptyObjectFlag != ARRAY){
                mIndentLevel--;
                newline();
        } else {
            mEmptyObjectFlag = NONE;
        }
        write(']');
    }

    /**
     * Writes the key in quotes followed by ':'.
     *
     * @param key <code>String</code> containing the JSON key.
     *
     * @exception java.io.IOException if the key cannot be written.
     */
    public void encodeKey(String key) throws java.io.IOException {
        // The key is escaped like a string value. No space follows the colon.
        clearEmptyObjectFlag();
        write('\"');
        write(key);
        write('\"');
        write(':');
    }

    /**
     * Writes a long value to this stream. The long value is converted to
     * a <code>String </code> using
     * <code>Long.toString(<i>l</i>)</code>, which is then written as if by the
     * {@link #write(String)} method.
     *
     * @param l a value to write
     *
     * @exception java.io.IOException if the long cannot be written using this
     * writer.
     */
    void writeNumber(long l) throws java.io.IOException {
        clearEmptyObjectFlag();
        write(Long.toString(l));
    }

    /**
     * The text is written without checking that it is a valid JSON number.
     */
    void writeNumber(String bigVal) throws java.io.IOException {
        clearEmptyObjectFlag();
        write(bigVal);
    }

    /**
     * Writes a String value as JSON <code>String</code>.
     *
     * @param value the value to write.
     *
     * @exception java.io.IOException if it cannot be written using this writer.
     */
    public void writeString(String value) throws java.io.IOException {
        clearEmptyObjectFlag();
        write('\"');
        write(value);
        write('\"');
    }

    public void writeString(int src[]) throws java.io.IOException {
        clearEmptyObjectFlag();
        write('\"');
        for (int i = 0; i < src.length; i++) {
            // Rejected here even though writeChar could encode larger values.
            if (src[i] > Character.MAX_CODE_POINT) {
                throw new java.io.UTFDataFormatException(
                        "Bad Unicode value: \\u" + Integer.toHexString(
                                src[i]));
            }
            writeChar(src[i]);

        }
        write('\"');
    }

    
    /**
     * Writes the literal JSON <code>null</code> to this writer.
     *
     * @exception java.io.IOException if the value cannot be written using this
     * writer.
     */
    public void writeNull() throws java.io.IOException {
        clearEmptyObjectFlag();
        write("null");
    }

    /**
     * Writes a boolean value to this stream.
     *
     * @param b a boolean to write
     *
     * @exception java.io.IOException if the boolean value cannot be written
     * using this writer.
     */
    public void writeBoolean(boolean b) throws java.io.IOException {
        clearEmptyObjectFlag();
        if (b) {
            write("true");
        } else {
            write("false");
        }
    }

    /**
     * Writes the bytes as a JSON string to this Json writer.
     *
     * @param bytes the bytes to be written.
     *
     * @exception java.io.IOException if the bytes cannot be written.
     */
    public void encodeOctetString(byte[] bytes) throws java.io.IOException {
        encodeOctetString(bytes, bytes.length);
    }


    /**
     * Writes the low bytes of the characters as a hexadecimal JSON string to
     * this Json writer.
     *
     * @param bytes the characters to be written.
     *
     * @exception java.io.IOException if the bytes cannot be written.
     */
    public void encodeOctetString(String bytes) throws java.io.IOException {
        // Uses the low 8 bits of each char; for example, 'A' (0x41) gives "41". Bits above 0xFF
        // are lost.
        clearEmptyObjectFlag();
        write('\"');
        for (int i = 0; i < bytes.length(); i++) {
            byte b = (byte)bytes.charAt(i);
            // Masking with 0xf drops sign extension. For example, (byte)0xAB >> 4 is -6, and & 0xf
            // gives 0xA.
            write(hexDigits[(b >> 4) & 0xf]);
            write(hexDigits[b & 0xf]);
        }
        write('\"');
    }
    /**
     * Writes the bytes as a hexadecimal JSON string to this Json writer,
     * padded with zero octets up to <code>length</code>.
     *
     * @param bytes the bytes to be written.
     * @param length the length of the encoded value.
     *
     * @exception java.io.IOException if the bytes cannot be written.
     */
    public void encodeOctetString(byte[] bytes, int length) throws java.io.IOException {
        // Input shorter than length is padded with "00" per missing octet, and longer input is
        // cut. For example, {0x1F} with length 3 gives "1F0000".
        int count = Math.min(bytes.length, length);
        clearEmptyObjectFlag();
        write('\"');
        int i;
        for (i = 0; i < count; i++) {
            byte b = bytes[i];
            write(hexDigits[(b >> 4) & 0xf]);
            write(hexDigits[b & 0xf]);
        }
        if (length > count ){
            for (i = count; i < length; i++) {
                write('0');
                write('0');
            }
        }
        write('\"');
    }

    public void encodeOctetStringBase64(byte bytes[]) throws java.io.IOException 
    {
        int val, len = bytes.length;
        int i = 0;
        
        clearEmptyObjectFlag();
        write('"');
        
        // Every 3 input bytes become 4 symbols. An empty array writes "".
        while ( len > 2 )
            {
            // & 0xff keeps negative bytes from spreading sign bits into the 24-bit group.
            val = (((bytes[i++])   & 0xff) << 16) +
                  (((bytes[i++])   & 0xff) << 8) +
                  (((bytes[i++]) ) & 0xff);
            write(cB64ARRAY[(val >> 18) & 0x3f]);
            write(cB64ARRAY[(val >> 12) & 0x3f]);
            write(cB64ARRAY[(val >> 6)  & 0x3f]);
            write(cB64ARRAY[(val)       & 0x3f]);
            len -= 3;
            }

        // One leftover byte gives 2 symbols and "==". Two leftover bytes give 3 symbols and "=".
        if( len > 0)
            {
            val = (((bytes[i++]) & 0xff) << 16);
            write(cB64ARRAY[(val >> 18) & 0x3f]);
            if( len > 1 )
                {
                val |= (((bytes[i]   ) & 0xff) << 8);
                write(cB64ARRAY[(val >> 12) & 0x3f]);
                write(cB64ARRAY[(val >>  6) & 0x3f]);
                }
            else
                {
                write(cB64ARRAY[(val >> 12) & 0x3f]);
                write('=');
                }
            write('=');
            }
        write('"');
    }
    
    //Writes a raw stream to the JSON output
    void writeRaw(byte[] bytes) throws java.io.IOException {
        // The bytes bypass escaping, so they must already be valid JSON.
        clearEmptyObjectFlag();
        write(bytes, 0, bytes.length);
    }

    private static final byte[] hexDigits =
            { '0', '1', '2', '3',
                '4', '5', '6', '7',
                '8', '9', 'A', 'B',
                'C', 'D', 'E', 'F'
            };
    static final byte[][] escapeCodes = {
        { '\\', 'u', '0', '0', '0', '0'}, { '\\', 'u', '0', '0', '0', '1'},
        { '\\', 'u', '0', '0', '0', '2'}, { '\\', 'u', '0', '0', '0', '3'},
        { '\\', 'u', '0', '0', '0', '4'}, { '\\', 'u', '0', '0', '0', '5'},
        { '\\', 'u', '0', '0', '0', '6'}, { '\\', 'u', '0', '0', '0', '7'},
        { '\\', 'b'}, { '\\', 't'},
        { '\\', 'n'}, { '\\', 'u', '0', '0', '0', 'B'},
        { '\\', 'f'}, { '\\', 'r'},
        { '\\', 'u', '0', '0', '0', 'E'}, { '\\', 'u', '0', '0', '0', 'F'},
        { '\\', 'u', '0', '0', '1', '0'}, { '\\', 'u', '0', '0', '1', '1'},
        { '\\', 'u', '0', '0', '1', '2'}, { '\\', 'u', '0', '0', '1', '3'},
        { '\\', 'u', '0', '0', '1', '4'}, { '\\', 'u', '0', '0', '1', '5'},
        { '\\', 'u', '0', '0', '1', '6'}, { '\\', 'u', '0', '0', '1', '7'},
        { '\\', 'u', '0', '0', '1', '8'}, { '\\', 'u', '0', '0', '1', '9'},
        { '\\', 'u', '0', '0', '1', 'A'}, { '\\', 'u', '0', '0', '1', 'B'},
        { '\\', 'u', '0', '0', '1', 'C'}, { '\\', 'u', '0', '0', '1', 'D'},
        { '\\', 'u', '0', '0', '1', 'E'}, { '\\', 'u', '0', '0', '1', 'F'},
    };
    
    /**
     * A width of 0 or less suppresses indent spaces; line breaks still appear unless output is
     * compact.
     */
    void setIndentWidth(int width){
        mIndentWidth = width;
    }
    /**
     * Bytes still held in mBuffer have not reached this stream until flush().
     */
    OutputStream getSink() { return mSink; }
}
