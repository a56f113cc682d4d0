/*
 * Tokenizes JSON text pulled one character at a time from the abstract readChar() source, and
 * decodes the scalar value that follows each token. nextToken() skips whitespace and classifies
 * the next value by its first character. For numbers and strings it consumes only that first
 * character, so the caller must then call the matching read or skip method to consume the rest.
 * Two pieces of lookahead are shared by these methods: one pushed-back token, and one unread
 * character left behind when a number ends. The string, number and base64 readers fill the shared
 * _text buffer in chunks and spill into a StringBuilder or byte stream when a value is longer.
 */
package com.obvivia.coders.json;

import com.obvivia.coders.DecoderException;
import com.obvivia.util.ExceptionDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public abstract class JsonReader
{
    /**
     * Chunk size for the shared _text scratch buffer. Each string, number and base64 reader reuses
     * _text, so its contents are only meaningful until the next read call.
     */
    protected final int _text_capacity = 256;
    protected char[] _text = new char[_text_capacity];
    
    /**
     * One character of lookahead, set when a number reader reads one character past the number.
     * nextToken and the string readers consume it before calling readChar().
     */
    protected boolean _hasUnreadChar;
    protected int _unreadChar;
    /**
     * First non-whitespace character of the most recent token. readJsonNumber starts from it
     * because nextToken has already consumed that digit or minus sign.
     */
    protected int _lastChar;
    /**
     * A single token slot returned by the next nextToken() call; Token.NONE means empty.
     */
    protected Token _pushedBack = Token.NONE;
    /**
     * Snapshot of the four lookahead fields, taken by mark() and restored by reset().
     */
    protected boolean _marked;
    protected boolean _hasUnreadChar_saved;
    protected int _unreadChar_saved;
    protected int _lastChar_saved;
    protected Token _pushedBack_saved;
    
    /**
     * Saves the current lookahead state. Only one mark may be active at a time; a second mark()
     * before reset() throws.
     */
    public void mark() throws IOException {
        if (_marked) {
            throw new UnsupportedOperationException("nested mark() is not supported");
        }

        _marked = true;
        _hasUnreadChar_saved = this._hasUnreadChar;
        _unreadChar_saved = this._unreadChar;
        _lastChar_saved = this._lastChar;
        _pushedBack_saved = this._pushedBack;
    }
    
    
    /**
     * Restores the lookahead fields captured by mark() and clears the mark. A second reset()
     * therefore fails until mark() is called again.
     */
    public void reset() throws IOException {
        if (!_marked) {
            throw new IOException("no mark was set");
        }

        _marked = false;
        _hasUnreadChar = _hasUnreadChar_saved;
        _unreadChar = _unreadChar_saved;
        _lastChar = _lastChar_saved;
        _pushedBack = _pushedBack_saved;
    }
    
    
    /**
     * Returns the next character as an int, or -1 at end of input. The callers here treat -1 as
     * end of data, and readJsonUTF8String16 treats values needing two UTF-16 units as
     * supplementary code points.
     */
    protected abstract int readChar() throws IOException;

    abstract void beginCapture() throws IOException;
    abstract byte[] endCapture() throws IOException;
    abstract void cancelCapture() ;      

    
    /**
     * Clears the pushed-back token, the unread character and any mark before a new decode.
     * _lastChar is left as it was because nextToken sets it before it is read.
     */
    void open()
    {
        this._hasUnreadChar = false;
        this._pushedBack = Token.NONE;
        
        _marked = false;
    }
    
    void close()
    {
    }
    
    /**
     * The slot holds one token, so a second pushback before nextToken overwrites the first.
     */
    void pushback(Token token)
    {
        this._pushedBack = token;
    }
    
    /**
     * Peeks at the next token: it is read and then pushed back, so the following nextToken() call
     * returns the same token without consuming more input.
     */
    void advanceToNextToken(boolean inputRequired) throws DecoderException, IOException
    {
        pushback(nextToken(inputRequired));
    }
    
    /**
     * Returns the pushed-back token if there is one. Otherwise it reads up to the first
     * non-whitespace character and maps it to a token. With inputRequired, end of input raises a
     * "more input" error instead of returning END.
     */
    Token nextToken(boolean inputRequired) throws DecoderException, IOException
    {
        if (this._pushedBack != Token.NONE)
        {
            Token token = this._pushedBack;
            this._pushedBack = Token.NONE;
            return token;
        }
        
        int c;
        // A character left over from a number is the start of the next token, so it must be used
        // before reading further.
        if (this._hasUnreadChar)
        {
            this._hasUnreadChar = false;
            c = this._unreadChar;
        }
        else
        {
            c = readChar();
        }
        
        // Only space, LF, CR and TAB count as JSON whitespace here. End of input (-1) also stops
        // the loop and reaches the -1 case.
        while (c == ' ' ||
               c == '\n' ||
               c == '\r' ||
               c == '\t')
        {
            c = readChar();
        }

        // Saved so readJsonNumber can recover the first digit or sign consumed here.
        this._lastChar = c;
        switch (c)
        {
            case '{':
                return Token.BEGIN_OBJECT;
                
            case '}':
                return Token.END_OBJECT;
                
            case '[':
                return Token.BEGIN_ARRAY;
            case ']':
                return Token.END_ARRAY;
                
            // The literal's letters are read one by one. On the first mismatch the chars read so
            // far stay consumed and the method falls through to UNKNOWN; for example, "tru!"
            // yields UNKNOWN with four characters gone.
            case 't':
                if (readChar() == 'r' &&
                    readChar() == 'u' &&
                    readChar() == 'e')
                {
                    return Token.TRUE;
                }
                break;
            
            case 'f':
                if (readChar() == 'a' &&
                    readChar() == 'l' &&
                    readChar() == 's' &&
                    readChar() == 'e')
                {
                    return Token.FALSE;
                }
                break;
            
            case 'n':
                if (readChar() == 'u' &&
                    readChar() == 'l' &&
                    readChar() == 'l')
                {
                    return Token.NULL;
                }
                break;
                
            // Only the first character of the number has been consumed; readJsonNumber or
            // skipJsonNumber reads the rest.
            case '-':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return Token.NUMBER;
                
            case ',':
                return Token.COMMA;
            
            case ':':
                return Token.COLON;
            
            // The opening quote is consumed; the string readers start with the first content
            // character and stop at the closing quote.
            case '"':
                return Token.STRING;
            
            case -1:
                if (inputRequired) {
                  throw new DecoderException(ExceptionDescriptor._more_input, null);
                }
                else {
                  return Token.END;
                }
                
        }

        return Token.UNKNOWN;
    }
    
    
    /**
     * Maps a hex digit in either case to 0..15 and returns -1 for anything else. For example, 'b'
     * becomes 98-87=11, 'B' becomes 66-55=11 and '7' becomes 7. A character below '0' wraps around
     * as a char to a large value.
     */
    static int hexDigit(char c)
    {
        if (c >= 'a')
        {
            c -= 'a' - 10;
        }
        else if (c >= 'A')
        {
            c -= 'A' - 10;
        }
        else 
        {
             if (c <= '9')
             {
                 c -= '0';
             }
        }

        // Any result outside 0..15, such as 'g' giving 16 or ':' left unchanged, has a bit above
        // the low four set and is rejected.
        if ((c & ~15) != 0)
        {
            return -1;
        }
        
        return c;
    }
    
    
    private int readUCode() throws DecoderException, IOException
    {
        int ch1 = readChar();
        if (ch1 == -1) {
            throw new DecoderException(ExceptionDescriptor._more_input, null);
        }
        
        int c1 = hexDigit((char)ch1);
        
        int ch2 = readChar();
        if (ch2 == -1) {
            throw new DecoderException(ExceptionDescriptor._more_input, null);
        }
        
        int c2 = hexDigit((char)ch2);

        int ch3 = readChar();
        if (ch3 == -1) {
            throw new DecoderException(ExceptionDescriptor._more_input, null);
        }
        
        int c3 = hexDigit((char)ch3);

        int ch4 = readChar();
        if (ch4 == -1) {
            throw new DecoderException(ExceptionDescriptor._more_input, null);
        }
        
        int c4 = hexDigit((char)ch4);
        
        // Validation waits until all four characters are read so the error message can quote the
        // whole escape.
        if (c1 == -1 ||
            c2 == -1 ||
            c3 == -1 ||
            c4 == -1)
        {
           throw new DecoderException(ExceptionDescriptor._json_unrecognized_escape, null, "'\\u" +
                                            (char)ch1+
                                            (char)ch2+
                                            (char)ch3+
                                            (char)ch4+"'");
        }
        
        // Packs the digits big-endian, four bits each. For example, "00e9" gives
        // ((0*16+0)*16+14)*16+9 = 233.
        return ((((c1 << 4) | c2) << 4) | c3) << 4 | c4;
    }

    
    /**
     * Called after a backslash has been consumed; reads the escape letter and returns the
     * character it stands for. Any letter outside the JSON set is an unrecognized-escape error.
     */
    private char handleEscape() throws DecoderException, IOException
    {
        int c = readChar();
        if (c == -1) {
          throw new DecoderException(ExceptionDescriptor._more_input, null);
        }
        
        switch (c)
        {
        case '"':
            return '"';

        case '\\':
            return '\\';
        
        case '/':
            return '/';
            
        case 'b':
            return (char) 0x0008; // '\b'
              
        case 'f':
            return (char) 0x000C; // '\f'
                
        case 'n':
            return (char) 0x000A; // '\n'
                
        case 'r':
            return (char) 0x000D; // '\r'
                
        case 't':
            return (char) 0x0009; // '\t'

        case 'u':
            return (char) readUCode();
        }
        throw new DecoderException(ExceptionDescriptor._json_unrecognized_escape, null, "'\\" + (char)c+"'");
  }

    /**
     * Consumes string content up to and including the closing quote. Escapes are still decoded so
     * that an escaped quote does not end the string and bad escapes are still reported.
     */
    void skipJsonString() throws DecoderException, IOException
    {
        while (true)
        {
            int c;
            if (this._hasUnreadChar)
            {
                this._hasUnreadChar = false;
                c = this._unreadChar;
            }
            else
            {
                c = readChar();
            }
            if (c == -1) {
              throw new DecoderException(ExceptionDescriptor._more_input, null);
            }

            if (c == '"') return;
            
            if (c == '\\')
            {
                handleEscape();
            }
        }
    }

    
    /**
     * Consumes the rest of a number whose first character nextToken already took. It accepts any
     * run of digits, '.', 'e', 'E', '+' and '-' without checking their order.
     */
    void skipJsonNumber() throws IOException
    {
        int c;
        do 
        {
            c = readChar();
        } 
        while ((c >= '0' && c <= '9') || 
                c == '.' || 
                c == 'e' || c == 'E' || c == '+' || c == '-');
        
        // The first non-number character belongs to the next token, so it is kept for nextToken
        // instead of being lost.
        this._hasUnreadChar = true;
        this._unreadChar = c;
    }

    
    /**
     * Reads string content after the opening quote into 256-char chunks and returns it as a Java
     * String. readChar() values above 0xFFFF are split into a surrogate pair.
     */
    String readJsonUTF8String16() throws DecoderException, IOException
    {
        int n;
        StringBuilder sb = null;
        
        char lowsurr;
        
        while (true)
        {
            for (n = 0, lowsurr = 0; n < _text_capacity; n++)
            {
                int c;
                if (this._hasUnreadChar)
                {
                    this._hasUnreadChar = false;
                    c = this._unreadChar;
                }
                else
                {
                    c = readChar();
                }
                if (c == -1) {
                  throw new DecoderException(ExceptionDescriptor._more_input, null);
                }
    
                if (c == '"') break;
                if (c == '\\')
                {
                    c = handleEscape();
                }
    
                // A code point needing two UTF-16 units takes two buffer slots. If the high
                // surrogate lands in the last slot, the low one is held in lowsurr until the chunk
                // is flushed.
                if (Character.charCount(c) == 2)
                {
                    _text[n] = Character.highSurrogate(c);

                    n++;
                    if (n < _text_capacity)
                    {
                        _text[n] = Character.lowSurrogate(c);
                    }
                    else 
                    {
                        // the low surrogate does not fit into the buffer
                        lowsurr = Character.lowSurrogate(c);
                    }
                }
                else
                {
                    _text[n] = (char)c;
                }
            }
            
            // The loop stops early only at the closing quote, so n below capacity means the string
            // is complete.
            if (n < _text_capacity)
            {
                break;
            }
    
            if (sb == null)
            {
                sb = new StringBuilder(_text_capacity * 2);
            }
    
            // In the overflow case the inner n++ plus the loop increment leave n at capacity+1.
            // Appending n-1 chars therefore copies the whole buffer, ending with the high
            // surrogate, before the held low surrogate is added.
            if (lowsurr != 0)
            {
                sb.append(_text, 0, n - 1);
                sb.append(lowsurr);
            }
            else
            {
                 sb.append(_text, 0, n);
            }
        }
        
        if (sb == null)
        {
            return new String(_text, 0, n);
        }
        
        sb.append(_text, 0, n);

        return sb.toString();
    }
    
    /**
     * Same chunking as readJsonUTF8String16, but each value from readChar() or an escape is stored
     * as a single char with no surrogate splitting.
     */
    String readJsonString() throws DecoderException, IOException
    {
        int n;
        StringBuilder sb = null;
                
        while (true)
        {
            for (n = 0; n < _text_capacity; n++)
            {
                int c;
                if (this._hasUnreadChar)
                {
                    this._hasUnreadChar = false;
                    c = this._unreadChar;
                }
                else
                {
                    c = readChar();
                }
                if (c == -1) {
                  throw new DecoderException(ExceptionDescriptor._more_input, null);
                }
    
                if (c == '"') break;
                if (c == '\\')
                {
                    c = handleEscape();
                }
    
                _text[n] = (char)c;
            }


            // A chunk filled exactly to 256 chars is flushed, and reading continues. If the
            // closing quote comes next, the following pass ends with n = 0 and adds nothing.
            if (n < _text_capacity)
            {
                break;
            }
    
            if (sb == null)
            {
                sb = new StringBuilder(_text_capacity * 2);
            }
    
            sb.append(_text, 0, n);
        }
        
        
        if (sb == null)
        {
            return new String(_text, 0, n);
        }
        
        sb.append(_text, 0, n);
        
        return sb.toString();
    }
    
    
    /**
     * Reads string content as an array of int values, one per readChar() result or decoded escape.
     * The array grows instead of flushing chunks, and the result is trimmed to the exact length
     * when the closing quote is reached.
     */
    int[] readJsonString32() throws DecoderException, IOException
    {
        int capacity = _text_capacity;
        int n = 0;
        int[] chars = new int[capacity];
                
        while (true)
        {
           for (; n < capacity; n++) {
               int c;
               if (this._hasUnreadChar) {
                   this._hasUnreadChar = false;
                   c = this._unreadChar;

               }
               else {
                   c = readChar();
               }
               
               if (c == -1) {
                 throw new DecoderException(ExceptionDescriptor._more_input, null);
               }

               if (c == '"') 
                 return Arrays.copyOf(chars, n);

               if (c == '\\') {
                   c = handleEscape();
               }

               chars[n] = c;
           }

           // the buffer is full: double its size and keep reading
           capacity *= 2;
           // Growth doubles the capacity, for example 256 to 512 to 1024, and keeps n so reading
           // continues at the same index.
           int[] newArr = new int[capacity];
            
           System.arraycopy(chars, 0, newArr, 0, n);
           chars = newArr;
        }
    }
    
    
    /**
     * Returns the full text of a number token whose first character nextToken consumed and stored
     * in _lastChar. The text is not validated; callers parse it.
     */
    String readJsonNumber() throws IOException
    {
        int n = 1;
        StringBuilder sb = null;
        
        // The first chunk starts at n = 1 because slot 0 already holds the sign or leading digit.
        _text[0] = (char)this._lastChar;
        
        while (true)
        {
            D: for (; n < _text_capacity; n++)
            {
                int c = readChar();

                if ((c >= '0' && c <= '9') ||
                    c == '.' ||
                    c == 'e' || c == 'E' ||
                    c == '+' || c == '-')
                {
                    _text[n] = (char)c;
                    continue D;
                }
                
                // The terminating character belongs to the next token and is left for nextToken.
                this._hasUnreadChar = true;
                this._unreadChar = c;
                
                break;
            }
            
            if (n < _text_capacity)
            {
                if (sb == null)
                {
                    return new String(_text, 0, n);
                }

                sb.append(_text, 0, n);
                return sb.toString();
            }
            else
            {
                if (sb == null)
                {
                    sb = new StringBuilder(_text_capacity * 2);
                }
        
                sb.append(_text, 0, n);
                // Later chunks start at slot 0, since the leading character has already been
                // flushed to sb.
                n = 0;
            }
        }
    }
    
    
    /**
     * Decodes a JSON string of hex digit pairs into bytes. For example, "0aFF" becomes {0x0A,
     * 0xFF}, while an empty string gives an empty array. Odd length or a non-hex character is an
     * error.
     */
    byte[] readHstring() throws DecoderException, IOException
    {
        String text = this.readJsonString();
        
        int length = text.length();
        if (length % 2 != 0) {
            throw new DecoderException(ExceptionDescriptor._json_odd_hstring, null);
        }
        
        byte[] bytes = new byte[length >> 1];
        
        for (int i = 0, e = 0; i < bytes.length; i++, e+=2)
        {
           int c = hexDigit(text.charAt(e));
           if (c == -1) {
               throw new DecoderException(ExceptionDescriptor._json_bad_hstring, null, "'"+text.charAt(e) +"'");
           }
           
           int d = hexDigit(text.charAt(e+1));
           if (d == -1) {
               throw new DecoderException(ExceptionDescriptor._json_bad_hstring, null, "'"+text.charAt(e+1) +"'");
           }
        
           // The first digit of each pair is the high nibble.
           bytes[i] = (byte)((c << 4) | d);
        }
        
        return bytes;
    }
    
    /**
     * Indexed by a character minus '+'. convertFromBase64 rejects entries with bit 0x80 set and
     * treats bit 0x40 as the padding marker; other entries are 6-bit digit values.
     */
    private final static byte cB64CODE[] =
      {
        62,   (byte)0x80,(byte)0x80,(byte)0x80, 63,   52,   53,   54, 
        55,   56,   57,   58,   59,   60,   61,   (byte)0x80,
        (byte)0x80,(byte)0x80,64, (byte)0x80,(byte)0x80,(byte)0x80,0,    1, 
        2,    3,    4,    5,    6,    7,    8,    9, 
        10,   11,   12,   13,   14,   15,   16,   17, 
        18,   19,   20,   21,   22,   23,   24,   25, 
        (byte)0x80,(byte)0x80,(byte)0x80,(byte)0x80,
        (byte)0x80,(byte)0x80,26,   27,   28,   29, 
        30,   31,   32,   33,   34,   35,   36,   37,
        38,   39,   40,   41,   42,   43,   44,   45,
        46,   47,   48,   49,   50,   51
      };
    
    
    /**
     * Decodes a JSON base64 string into bytes. Whitespace is skipped, and up to 256 significant
     * digits at a time are collected in _text, each chunk being converted as it fills. Every chunk
     * must hold a multiple of four digits. Once '=' appears no further digit is accepted, and an
     * empty string yields an empty array.
     */
    byte[] readBase64string() throws DecoderException, IOException
    {
        byte[] bytes = null;
        int bytes_len = 0;
        
        ByteArrayOutputStream newBytes = null;
        
        int padding = 0;
        int n;
        while (true)
        {
            for (n = 0; n < _text_capacity; )
            {
                int c;
                if (this._hasUnreadChar)
                {
                    this._hasUnreadChar = false;
                    c = this._unreadChar;
                }
                else
                {
                    c = readChar();
                }
                if (c == -1) {
                  throw new DecoderException(ExceptionDescriptor._more_input, null);
                }

                if (c == '"') break;
                
                if (c == '\\')
                {
                    c = handleEscape();
                }

                // n advances only for kept characters, so whitespace, including an escaped one, is
                // dropped without using a buffer slot.
                if (!Character.isWhitespace(c))
                {
                    if (c == '=')
                    {
                        // Padding may only occupy the third or fourth position of a four-digit
                        // group; (n & 3) gives the position, 0 to 3.
                        if ((n & 3) < 2)
                        {
                            throw new IOException("Unexpected padding character");
                        }
                        
                        padding++;
                    }
                    else
                    {
                        if (padding > 0)
                        {
                            throw new IOException("Unexpected digit after a padding character: " +(char)c);
                        }
                    }
                    
                    _text[n] = (char)c;
                    n++;
                }
            }
        
            if (n > 0)
            {
                if ((n & 3) != 0) 
                {
                        throw new IOException("Invalid number of digits in the BASE64 encoding");
                }
                
                // m = n/4*3 is the decoded size of the chunk. For example, 8 digits give 6 bytes,
                // and with one '=' the first array gets 5.
                int m = n >> 2;
                m += m << 1;
                
                if (bytes == null)
                {
                    // The first chunk's array is reused for later chunks, which never hold more
                    // than 256 digits. Only padding shrinks it, and padding can appear only in the
                    // last group.
                    bytes = new byte[m - padding];
                }
                else
                {
                    if (newBytes == null)
                    {
                        newBytes = new ByteArrayOutputStream(2 * bytes_len);
                    }

                    // Before the shared array is overwritten, the bytes from the previous chunk
                    // are moved to the growing stream.
                    newBytes.write(bytes, 0, bytes_len);
                }
                
                // bytes_len is the number of bytes the current chunk produced inside bytes.
                bytes_len = this.convertFromBase64(_text, n, padding, bytes, 0);
            }
            
            if (n < _text_capacity)
            {
                break;
            }
          }
        
          // Null here means no digits were seen at all.
          if (bytes == null)
          {
              return new byte[0];
          }
          
          if (newBytes != null)
          {
              newBytes.write(bytes, 0, bytes_len);
              return newBytes.toByteArray();
          }
          else
          {
              return bytes;
          }
    }       
    
    /**
     * Converts text_length base64 digits into bytes starting at byte_offset and returns the offset
     * just past the last byte written. Each digit adds 6 bits to code, and every fourth digit
     * releases three bytes.
     */
    private int convertFromBase64(char[] text, int text_length, int padding, byte[] bytes, int byte_offset) throws IOException
    {
        int code = 0;
        
        int i;
        D: for (i = 0; i < text_length; ++i)
        {
            char c = text[i];
            
            // Characters outside '+'..'z' would index past the lookup table.
            if (c < '+' || c > 'z')
            {
                throw new IOException("Invalid BASE64 digit: " + c);
            }

            byte cd = cB64CODE[c - '+'];

            if ((cd & 0x80) != 0)
            {
                throw new IOException("Invalid BASE64 digit: " + c);
            }
            
            // At the first padding character the partial group is flushed. With one '=', three
            // digits hold 18 bits, of which the low 2 must be zero and 16 remain as two bytes;
            // with two '=', 12 bits leave 8, one byte.
            if ((cd & 0x40) != 0)
            {
                byte_offset += 3 - padding;

                byte padding_shift = (byte)(padding << 1);
                // Non-zero bits in the discarded low part mean the digits before the padding do
                // not form a canonical encoding.
                if ((code & ~(-1 << padding_shift)) != 0)
                {
                    throw new IOException("Misplaced padding character");
                }
                code >>= padding_shift;
                bytes[byte_offset - 1] = (byte)code;
                if (padding == 1)
                {
                    code >>= 8;
                    bytes[byte_offset - 2] = (byte)code;
                }
                break;
            }

            // i & 3 is the digit's position in its group. Position 0 starts a fresh 6-bit value,
            // and position 3 completes 24 bits.
            switch (i & 3)
            {
           case 0:
               code = cd;
               break;
                
            case 1:
            case 2:
                code <<= 6;
                code |= cd;
                break;
            
            case 3:
                code <<= 6;
                code |= cd;
                
                // Bytes are written from the last to the first so each shift by 8 exposes the next
                // higher byte.
                byte_offset += 3;
                bytes[byte_offset - 1] = (byte)code;
                code >>= 8;
                bytes[byte_offset - 2] = (byte)code;
                code >>= 8;
                bytes[byte_offset - 3] = (byte)code;
                break;
            }
        }

        return byte_offset;
    }
}
