package com.obvivia.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/**
 *Utility functions for reading UTF8 encoded multibyte sequences
 *from a InputStream, byte array, or String instance.
 */

public abstract class UTF8Reader extends InputStream {
    /**
    * Reads a multibyte UTF8 character from an InputStream.
    * @param is InputStream to read from.
    * @return -1 if eof. Otherwise a UTF8 character code-point.
    * @exception IOException Error reading from @param is.
    * @exception UTFDataFormatException invalid UTF8 character.
    */
    public static int readChar(InputStream is) throws IOException {
        //get the first octet.
        int octet;
        // An EOFException from the stream counts as end of input, the same as -1.
        try {
            if ((octet = is.read()) == -1)
                return -1;
        }
        catch (EOFException x) {
            return -1;
        }

        // Throws UTFDataFormatException for a continuation byte (10xxxxxx) or for more than six
        // leading ones.
        int width = charWidth(octet);
        if (width == 1)    //ASCII
           return octet;

        //first octet minus the most significant
        //width bits.
        int ret = octet & (0xFF >> width);

        //append the remaining 6 significant
        //bits of each remaining octet.
        for (int i=1; i<width; i++) {
            // Each continuation byte adds 6 bits. For example, C3 A9 gives 0x03<<6 | 0x29 = 0xE9.
            ret <<= 6;
            // End of input partway through a character throws EOFException instead of returning
            // -1.
            if ((octet = is.read()) == -1)
                throw new EOFException();
            if ((octet & 0xC0) != 0x80)
                throw new UTFDataFormatException("octet does not start with '10'B");
            ret |= (octet & 0x3F);
        }

        return ret;
    }

    /**
    * Reads a multibyte UTF8 character from this InputStream.
    * @return -1 if eof. Otherwise a UTF8 character code-point.
    * @exception IOException Error reading from this stream.
    * @exception UTFDataFormatException invalid UTF8 character.
    */
    public int readChar() throws IOException {
        return readChar(this);
    }


    /**
    * Returns the size in bytes of a UTF8 character encoding.
    * @param i octet (8 bit).
    */
    public static int charWidth(int i) throws UTFDataFormatException {
        // Counts the leading one bits. For example, 0xE2 gives 3, and 0 means a single ASCII byte.
        int w = 0;
        while ((i & 0x80) != 0) {
            w++;
            i <<= 1;
        }
        if ((w == 1) || (w > 6))
            throw new UTFDataFormatException("bad leading octet");
            
        return w > 0 ? w : 1;
    }

    /**
    @param s String buffer
    @param off Offset into @param s
    @param width multibyte UTF8 character width
    */
    public static int readChar(String s, int off, int width) {
        // Returns -1 when off is past the end. Each char is cast to a byte and treated as one
        // octet.
        if (off >= s.length())
            return -1;
        //first octet of the character
        byte octet = (byte)s.charAt(off);
        //optimization for ASCII
        if (width == 1)
            return octet;

        //first octet with width + 1 most 
        //significant bits discarded
        int ret = (byte)(octet & (0xFF >> (width + 1)));
        for (int i=1; i<width; i++) {
            ret <<= 6;
            octet = (byte)s.charAt(off + i);
            ret |= (octet & 0x3F);
        }

        return ret;
    }
    
    /**
     * The caller supplies the width, e.g. from charWidth(ba[off] & 0xFF). Reading past the array
     * end throws ArrayIndexOutOfBoundsException.
     */
    public static int readChar(byte[] ba, int off, int width) throws UTFDataFormatException {
        //single octet: ASCII
        if (width == 1) {
            // Masked to 0..255 because Java bytes are signed.
            return 0xFF & ba[off];
        }

        //first width most significant bits removed
        int ret = ba[off] & (0xFF >> width);
        for (int i=1; i<width; i++) {
            ret <<= 6;
            int octet = 0xFF & ba[off + i];
            if ((octet & 0xC0) == 0x80)
                ret |= (octet & 0x3F);
            else
                throw new UTFDataFormatException("octet does not start with '10'B");
        }
        return ret;
    }

    
     /**
      * Checks each lead byte, the number of continuation bytes, and minimal length for 2- to
      * 6-byte forms. col counts characters from 1 for the error messages.
      */
     public static void validateUTF8(byte[] ba) throws UTFDataFormatException {
        int col = 0;  //utf8 characters
        int off = 0;
        while (off < ba.length) {
            col++;
            // A two-byte form with bits 0x1E of the lead all zero would fit in one byte, e.g. C0
            // 80.
            if ((ba[off] & 0xE0) == 0xC0) {
                if ((off + 1 == ba.length) || ((ba[off + 1] & 0xC0) != 0x80))
                    throw new UTFDataFormatException("invalid UTF8 character at position " + col);
                else if (0x0 == (ba[off] & 0x1E))
                    throw new UTFDataFormatException("character at position " + col + " is not encoded into the minimal number of octets");
                else
                    off += 2;
            }  
            else if ((ba[off] & 0xF0) == 0xE0) {
                if ((off + 2 < ba.length) && ((ba[off + 1] & 0xC0) == 0x80)
                    && ((ba[off + 2] & 0xC0) == 0x80)) {
                    // A three-byte form is overlong when the lead is E0 and the second byte is
                    // below A0.
                    if ((0x0 == (ba[off] & 0x0F)) && (0 == (ba[off + 1] & 0x20)))
                        throw new UTFDataFormatException("character at position " + col + " is not encoded into the minimal number of octets");
                    else
                        off += 3;
                }
                else
                    throw new UTFDataFormatException("invalid UTF8 character at position " + col);
            }
            else if ((ba[off] & 0xF8) == 0xF0) {
                if ((off + 3 < ba.length) && ((ba[off + 1] & 0xC0) == 0x80)
                    && ((ba[off + 2] & 0xC0) == 0x80) && ((ba[off + 3 ] & 0xC0) == 0x80)) {
                    if ((0x0 == (ba[off] & 0x07)) && (0 == (ba[off + 1] & 0x30)))
                        throw new UTFDataFormatException("character at position " + col + " is not encoded into the minimal number of octets");
                    else
                        off += 4;
                }
                else
                    throw new UTFDataFormatException("invalid UTF8 character at position " + col);
            }
            else if ((ba[off] & 0xFC) == 0xF8) {
                if ((off + 4 < ba.length) && ((ba[off + 1] & 0xC0) == 0x80)
                    && ((ba[off + 2] & 0xC0) == 0x80) && ((ba[off + 3 ] & 0xC0) == 0x80)
                    && ((ba[off + 4] & 0xC0) == 0x80)) {
                    if ((0x0 == (ba[off] & 0x03)) && (0 == (ba[off + 1] & 0x38)))
                        throw new UTFDataFormatException("character at position " + col + " is not encoded into the minimal number of octets");
                    else
                        off += 5;
                }
                else
                    throw new UTFDataFormatException("invalid UTF8 character at position " + col);
            }
            else if ((ba[off] & 0xFE) == 0xFC) {
                if ((off + 5 < ba.length) && ((ba[off + 1] & 0xC0) == 0x80)
                    && ((ba[off + 2] & 0xC0) == 0x80) && ((ba[off + 3 ] & 0xC0) == 0x80)
                    && ((ba[off + 4] & 0xC0) == 0x80) && ((ba[off + 5] & 0xC0) == 0x80) ) {
                    if ((0x0 == (ba[off] & 0x01)) && (0 == (ba[off + 1] & 0x3c)))
                        throw new UTFDataFormatException("character at position " + col + " is not encoded into the minimal number of octets");
                    else
                        off += 6;
                }
                else
                    throw new UTFDataFormatException("invalid UTF8 character at position " + col);
            }
            else if ((ba[off] & 0x80) != 0x00)
                throw new UTFDataFormatException("invalid UTF8 character at position " + col);
            else
                off++;  //ASCII
        }
    }
}
