package com.obvivia.coders.json;

import com.obvivia.coders.DecoderException;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/**
 * Reads JSON tokens and primitive values from character input.
 *
 */
public abstract class JsonReader {
    /*
     * Length of scratch buffer allocated for fetching tokens.
     */
    protected final int _text_capacity = 256;

    /*
     * Scratch buffer reused for fetching tokens.
     */
    protected char [] _text = new char [_text_capacity];

    /*
     * Flag set when backup character is saved.
     */
    protected boolean _hasUnreadChar;

    /*
     * The character from backup.
     */
    protected int _unreadChar;

    /*
     * Last character read.
     */
    protected int _lastChar;

    /*
     * One token pushback.
     */
    protected Token _pushedBack = Token.NONE;

    /*
     * Set when the top level object turned out not to be a wrapped PDU
     * after its BEGIN_OBJECT was already consumed. The next nextToken()
     * call then returns the consumed BEGIN_OBJECT.
     */
    protected boolean _wrappedPduDetectionFailed = false;
    /**
     * This is true only after isWrappedPdu has read a "Name": prefix. The PDU value follows that
     * colon.
     */
    protected boolean _wrappedPdu = false;

    /*
     * Type reference from wrapped PDU.
     */
    protected String _typereference = null;

    /*
     * Reader method.
     */
    protected abstract int readChar() throws IOException;

    /**
     * Begin capture of input.
     * @throws IOException if there is an I/O error (e.g. failed to allocate memory).
     */
    abstract void beginCapture() throws IOException;

    /**
     * End capture of input.
     * @return byte array cotaining captured input.
     * @throws IOException if there is an I/O error (e.g. failed to allocate memory).
     */
    abstract byte[] endCapture() throws IOException;

    /**
     * Cancel capture.
     */
    abstract void cancelCapture();

    /**
     * Initialize.
     */
    void open() {
        // Only the single-token and single-character pushback state is cleared. The wrapped-PDU
        // flags and the type reference are left untouched.
        _hasUnreadChar = false;
        _pushedBack = Token.NONE;
    }

    /**
     * Finalize.
     */
    void close() {
    }

    /**
     * Push token back to input.
     */
    void pushback(Token token) {
        // There is one slot, so a second pushback before a read overwrites the first.
        _pushedBack = token;
    }

    /**
     * Advance to the next token in the stream.
     * @param required Determines if END token is allowed as correct input or not. If set
     *        to true, then END token leads to a decoder exception in case.
     * @throws DecoderException If end-of-input is observed.
     * @throws IOException if there is an I/O error (e.g. end of file).
     */
    void advanceToNextToken(boolean required)
    throws DecoderException, IOException {
        // Calling nextToken here would return the fake BEGIN_OBJECT, and pushing it back would
        // overwrite the token already held in the single pushback slot.
        if (_wrappedPduDetectionFailed) {
            // We've already determined we have unmatched input. Leave
            // the nextToken() method handle the creation of the fake
            // BEGIN_OBJECT token.
            return;
        }

        pushback(nextToken(required));
    }

    /**
     * Parse the next top-level token.
     * @param required Determines if END token is allowed as correct input or not. If set
     *        to true, then END token leads to a decoder exception in case.
     * @throws DecoderException if there was invalid input.
     * @throws IOException if there is an I/O error (e.g. end of file).
     * @return Most recently read token.
     */
    Token nextToken(boolean required) throws DecoderException, IOException {
        int ch;

        // Sources are used in this order: the fake BEGIN_OBJECT, then the pushed-back token, then
        // the unread character. This replays "{" before the token that followed it.
        if (_wrappedPduDetectionFailed) {
            // We've already determined we have unmatched input.
            // This time around we return the begin object on behalf of
            // the unrecognized thing we earlier detected.
            _wrappedPduDetectionFailed = false;
            return Token.BEGIN_OBJECT;
        }

        if (_pushedBack != Token.NONE) {
            Token t = _pushedBack;
            _pushedBack = Token.NONE;
            return t;
        }

        // Get the next non-whitespace character
        if (_hasUnreadChar) {
            _hasUnreadChar = false;
            ch = _unreadChar;
        }
        else {
            ch = readChar();
        }

        while (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t') {
            ch = readChar();
        }

        // The token's first character is kept because readJsonNumber uses it as the first
        // character of the number, for example '-' in -12.
        _lastChar = ch;

        switch (ch) {
        case '{': return Token.BEGIN_OBJECT;
        case '}': return Token.END_OBJECT;
        case '[': return Token.BEGIN_ARRAY;
        case ']': return Token.END_ARRAY;
        case ',': return Token.COMMA;
        case ':': return Token.COLON;
        // Only the first character of a number has been consumed. The caller must finish it with
        // readJsonNumber or skipJsonNumber.
        case '-':
        case '0': case '1': case '2': case '3': case '4':
        case '5': case '6': case '7': case '8': case '9':
            return Token.NUMBER;

        // The opening quote is consumed. The body must be read with readJsonString,
        // readJsonString32 or skipJsonString.
        case '"':
            return Token.STRING;

        // Characters of a partial literal are consumed even on mismatch. Characters after a full
        // literal are not checked, so "truex" yields TRUE followed by an UNKNOWN token.
        case 't':
            if (readChar() == 'r' &&
                readChar() == 'u' &&
                readChar() == 'e') {
                return Token.TRUE;
            }
            break;

        case 'f':
            if (readChar() == 'a' &&
                readChar() == 'l' &&
                readChar() == 's' &&
                readChar() == 'e') {
                return Token.FALSE;
            }
            break;

        case 'n':
            if (readChar() == 'u' &&
                readChar() == 'l' &&
                readChar() == 'l') {
                return Token.NULL;
            }
            break;

        case -1:
            // End of input is acceptable only when the caller passes required as false.
            if (required) {
                throw new DecoderException(ExceptionDescriptor._more_input, null);
            }
            return Token.END;
        }

        // Any other character, including a failed literal, becomes UNKNOWN rather than an
        // exception.
        return Token.UNKNOWN;
    }

    /**
     * Advance to initial token and determine whether the top level is a
     * PDU wrapped in an object keyed by its type reference.
     * @param typeref Expected type reference.
     * @param readReference If true, the type reference of a wrapped PDU must
     *        match typeref.
     * @throws DecoderException if unexpected PDU type reference was observed. This
     *         is not thrown if argument readReference is false.
     * @throws IOException I/O error (e.g. disk full).
     * @return true if next PDU is wrpped.
     */
    public boolean isWrappedPdu(String typeref, boolean readReference)
    throws DecoderException, IOException {
        int tch;
        Token token;

        token = nextToken(true);

        // The top level is not an object, so only the first token is consumed and it is pushed
        // back.
        if (token != Token.BEGIN_OBJECT) {
            pushback(token);
            _wrappedPdu = false;
            _wrappedPduDetectionFailed = false;
        }

        //
        // BEGIN_OBJECT is observed. Check next token type.
        //
        else {
            token = nextToken(true);

            // This covers an object whose first member is not a string, for example {} or [. The
            // token is pushed back and the flag makes the next read replay BEGIN_OBJECT first.
            if (token != Token.STRING) {
                //
                // We have an object but not a typereference. Typereference
                // is expected as a first element.
                //
                pushback(token);
                _wrappedPdu = false;
                _wrappedPduDetectionFailed = true;
            }
            else {
                // So far only the opening quote has been consumed. One character is read ahead to
                // see whether it can start a type reference.
                tch = readChar();

                // A type reference must start with an uppercase letter or '_', so {"name": ...} is
                // treated as an ordinary object. End of input (-1) also fails this test.
                if (!Character.isUpperCase(tch) && tch != '_') {
                    //
                    // A string not matching type reference syntax.
                    //
                    pushback(token);
                    // This restores the state nextToken would have left for a STRING token, with
                    // the read-ahead character put back, so the ordinary object's first key reads
                    // intact.
                    _lastChar = '"';
                    _hasUnreadChar = true;
                    _unreadChar = tch;
                    _wrappedPdu = false;
                    _wrappedPduDetectionFailed = true;
                }

                //
                // Read type reference.
                //
                else {
                    // The read-ahead character is put back so that readJsonString returns the
                    // whole name.
                    _hasUnreadChar = true;
                    _unreadChar = tch;
                    _typereference = readJsonString();

                    // Once a type reference is read, a colon must follow. Anything else is an
                    // error, not an ordinary object.
                    token = nextToken(true);
                    if (token != Token.COLON) {
                        throw new DecoderException(ExceptionDescriptor._json_unexpected_token, null,
                                "expecting " + Token.COLON + ", read " + token);
                    }

                    //
                    // Type reference was properly read
                    //
                    _wrappedPdu = true;
                    _wrappedPduDetectionFailed = false;
                }
            }
        }

        //
        // Check type reference.
        //
        if (_wrappedPdu && readReference && !_typereference.equals(typeref)) {
            throw new DecoderException(ExceptionDescriptor._json_invalid_wrapper, null,
                    "expecting " + typeref + ", read " + _typereference);
        }

        return _wrappedPdu;
    }

    /**
     * Get PDU name.
     */
    public String getPduName() {
        // This is null until a wrapper has been read. isWrappedPdu assigns it only when a wrapper
        // is found.
        return _typereference;
    }

    // -----------------------------------------------------
    // Decoding of primitive values is implemented here.
    // These methods are called from primitive coders.
    // -----------------------------------------------------

    /**
     * Convert a character from the closed set [0-9A-Fa-f] into value 0..15.
     * @param ch Character to convert.
     * @return Converted numeric value, or -1 if the character is not a hex digit.
     */
    static int hexDigit(char ch) {
        //
        // Convert both [A-F] and [a-f] to 10..15. Matching digits are converted
        // to 0..9.
        //
        int digit = (ch >= 'a' ? 10 + ch - 'a' : ch >= 'A' ? 10 + ch - 'A' : ch <= '9' ? ch - '0' : -1);

        //
        // Unmatched digits receive values outside 0..15 and can be detected
        // by clearing the low-order 4-bits.
        //
        return (digit & ~0x0F) == 0 ? digit : -1;
    }

    /**
     * Read the next four hex digits from parse input and convert them to a character code.
     * @throws DecoderException if there were invalid characters in input
     *         (i.e. not hex digits).
     * @throws IOException if there is an I/O error (e.g. end of file).
     * @return unicode character made from four hex digits.
     */
    private int readUCode() throws DecoderException, IOException {
        int c0 = readChar();
        if (c0 == -1) {
            throw new DecoderException(ExceptionDescriptor._more_input, null);
        }
        int e0 = hexDigit((char)c0);

        int c1 = readChar();
        if (c1 == -1) {
            throw new DecoderException(ExceptionDescriptor._more_input, null);
        }
        int e1 = hexDigit((char)c1);

        int c2 = readChar();
        if (c2 == -1) {
            throw new DecoderException(ExceptionDescriptor._more_input, null);
        }
        int e2 = hexDigit((char)c2);

        int c3 = readChar();
        if (c3 == -1) {
            throw new DecoderException(ExceptionDescriptor._more_input, null);
        }
        int e3 = hexDigit((char)c3);

        if (e0 == -1 || e1 == -1 || e2 == -1 || e3 == -1) {
            throw new DecoderException(ExceptionDescriptor._json_unrecognized_escape,
                    ": '\\u" + (char)c0 + (char)c1 + (char)c2 + (char)c3 + "'");
        }

        // For example, digits 0,0,e,9 give 0xE9. The result is at most 0xFFFF, so a surrogate pair
        // comes back as two separate values and is never combined.
        return (((e0 << 4 | e1) << 4 | e2) << 4 | e3);
    }

    /**
     * Intepret escape sequence starting with backslash.
     * @throws DecoderException if there were invalid characters in input
     *         (i.e. not escapes).
     * @throws IOException if there is an I/O error.
     * @return The next character in the stream.
     */
    private char handleEscape() throws DecoderException, IOException {
        int ch = readChar();

        if (ch == -1) {
            throw new DecoderException(ExceptionDescriptor._more_input, null);
        }

        // After each case the value fits in a char, so the cast on return loses nothing.
        switch (ch) {
        case '"':    ch = '"';  break;
        case '\\':   ch = '\\';  break;
        case '/':    ch = '/';  break;
        case 'b':    ch = '\b';  break;
        case 'f':    ch = '\f';  break;
        case 'n':    ch = '\n';  break;
        case 'r':    ch = '\r';  break;
        case 't':    ch = '\t';  break;
        case 'u':    ch = readUCode();  break;

        default:
            throw new DecoderException(ExceptionDescriptor._json_unrecognized_escape,
                    ": '\\" + (char)ch + "'");
        }

        return (char)ch;
    }

    /**
     * Skip a string but not return the contents
     *
     */
    void skipJsonString() throws DecoderException, IOException {
        int ch;

        for (;;) {
            // The opening quote must already be consumed. A character put back by isWrappedPdu is
            // honoured first.
            if (_hasUnreadChar) {
                _hasUnreadChar = false;
                ch = _unreadChar;
            }
            else {
                ch = readChar();
            }
            if (ch == -1) {
                throw new DecoderException(ExceptionDescriptor._more_input, null);
            }
            if (ch == '"') {
                break;
            }
            else if (ch == '\\') {
                // Escapes are still validated even though their value is discarded, so a bad
                // escape fails here too.
                handleEscape();
            }
        }
    }

    /**
     * Skip over a JSON number
     * @throws IOException.
     */
    void skipJsonNumber() throws IOException {
        int ch;

        // Skip
        do {
            // The first character was consumed by nextToken. Any run of digits, '.', 'e', 'E', '+'
            // or '-' is skipped without checking number syntax.
            ch = readChar();
        } while ((ch >= '0' && ch <= '9') || (ch == '.') ||
                 (ch == 'e') || (ch == 'E') || (ch == '+') || (ch == '-'));

        // The terminating character, which may be -1 at end of input, is kept for the next
        // nextToken call.
        _hasUnreadChar = true;
        _unreadChar = ch;
    }

    /**
     * Read a string from parse input up to and including the closing quote.
     * (note that the leading quote mark must not be included).
     * @throws DecoderException if parse input is exhausted before closing quote.
     * @throws IOException if there is an I/O error (e.g. end of file).
     * @return String extracted from the parse input.
     */
    String readJsonString() throws DecoderException, IOException {
        int ch, i;
        StringBuilder builder = null;

        do {
            // The string is read in chunks of up to _text_capacity characters. A string that fits
            // in one chunk is returned without a StringBuilder.
            for (i = 0; i < _text_capacity; ) {
                if (_hasUnreadChar) {
                    _hasUnreadChar = false;
                    ch = _unreadChar;
                }
                else {
                    ch = readChar();
                }

                if (ch == -1) {
                    throw new DecoderException(ExceptionDescriptor._more_input, null);
                }

                // The closing quote is consumed but not stored. An escaped quote was already
                // turned into content by handleEscape and never reaches this test.
                if (ch == '"') {
                    break;
                }
                else if (ch == '\\') {
                    ch = handleEscape();
                }

                _text[i++] = (char)ch;
            }

            // A count below capacity means the closing quote was found. A string of exactly 256
            // characters fills the buffer, loops once more, and finds the quote with i = 0.
            if (i < _text_capacity) {
                if (builder == null) {
                    return new String(_text, 0, i);
                }

                builder.append(_text, 0, i);
                break;
            }

            if (builder == null) {
                builder = new StringBuilder(2*_text_capacity);
            }
            builder.append(_text, 0, i);
        } while (true);

        return builder.toString();
    }

    /**
     * Read a string from parse input up to and including the closing quote.
     * (note that the leading quote mark must not be included).
     * @throws DecoderException if parse input is exhausted before closing quote.
     * @throws IOException if there is an I/O error (e.g. end of file).
     * @return Character codes of the string extracted from the parse input.
     */
    int[] readJsonString32() throws DecoderException, IOException {
        int ch, m, n;
        int [] result, temp;

        // The buffer starts at 256 entries and doubles: 256, 512, 1024. Growth is checked before
        // each store, so the write below always has room.
        m = 256;
        result = new int [m];

        for (n = 0; ; ) {
            // Get more room if needed
            if (n >= m) {
                m <<= 1;
                temp = new int [m];
                System.arraycopy(result, 0, temp, 0, n);
                result = temp;
            }

            if (_hasUnreadChar) {
                _hasUnreadChar = false;
                ch = _unreadChar;
            }
            else {
                ch = readChar();
            }

            if (ch == -1) {
                throw new DecoderException(ExceptionDescriptor._more_input, null);
            }

            if (ch == '"') {
                break;
            }
            else if (ch == '\\') {
                ch = handleEscape();
            }

            result[n++] = ch;
        }

        // Truncate the vector
        if (n < m) {
            temp = new int [n];
            System.arraycopy(result, 0, temp, 0, n);
            result = temp;
        }

        return result;
    }

    /**
     * Read a number from parse input, starting with the last character read.
     * The first character following the number is saved as unread.
     * @throws IOException if there is an I/O error (e.g. end of file).
     * @return Number text extracted from the parse input.
     */
    String readJsonNumber() throws IOException {
        int ch = 0, i, k;
        StringBuilder builder = null;

        // Consume the leading character
        k = 0;
        // The first character comes from _lastChar as nextToken recorded it, since nextToken has
        // already consumed it.
        _text[k++] = (char)_lastChar;

        do {
            for (i = k; i < _text_capacity; ) {
                ch = readChar();

                // Accept digits, '.', 'e', 'E', '+' and '-'; stop at anything else.
                if (((ch >= '0') && (ch <= '9')) ||
                    (ch == '.') || (ch == 'e') || (ch == 'E') ||
                    (ch == '+') || (ch == '-')) {
                    _text[i++] = (char)ch;
                }
                else {
                    break;
                }
            }

            //
            // If we didn't fill out the buffer then we
            // did not read an end-of-buffer character.
            // So save it.
            //
            if (i < _text_capacity) {
                // The character that ended the number, such as ',' or '}' or -1, is saved so
                // nextToken sees it next.
                _hasUnreadChar = true;
                _unreadChar = ch;

                if (builder == null) {
                    return new String(_text, 0, i);
                }

                builder.append(_text, 0, i);
                break;
            }

            // A full buffer means the number continues. The next chunk refills from index 0
            // because the leading character is already in the builder.
            if (builder == null) {
                builder = new StringBuilder(2*_text_capacity);
            }
            builder.append(_text, 0, i);

            // Further chunks start at the beginning of the buffer
            k = 0;
        } while (true);

        return builder.toString();
    }

    /**
     * Reads a string from parse input, where it is expected to be
     *  an octet string encoded as an hexadecimal stream.
     * @return Octet string converted to byte array.
     * @throws DecoderException when opening an closing quotes are
     *         missing, or the octet content contains non-hexadecimal digits.
     * @throws IOException if there is an I/O error (e.g. end of file).
     *
     */
    byte [] readHstring() throws DecoderException, IOException {
        String content = readJsonString();
        int n = content.length();

        // Odd lengths are rejected before allocation, so "abc" fails while "" gives an empty
        // array.
        if ((n % 2) != 0) {
            throw new DecoderException(ExceptionDescriptor._json_odd_hstring, null);
        }

        byte [] temp = new byte[n>>1];

        // Process the digits pairwise
        for (int k = 0, i = 0; k < temp.length; k++) {
            int hi = hexDigit(content.charAt(i++));
            if (hi == -1) {
                // i has already moved past the digit, so i-1 reports the offending character.
                throw new DecoderException(ExceptionDescriptor._json_bad_hstring, "" + content.charAt(i-1));
            }

            int lo = hexDigit(content.charAt(i++));
            if (lo == -1) {
                throw new DecoderException(ExceptionDescriptor._json_bad_hstring, "" + content.charAt(i-1));
            }

            // For example, "7f" gives 0x7F, and "ff" gives the byte -1.
            temp[k] = (byte)((hi << 4) | lo);
        }

        return temp;
    }
}
