/*
 * Converts between bytes and Base64 characters with streams. decode and encode push a whole array
 * through an output-stream coder into a ByteArrayOutputStream and return the collected bytes. The
 * decoders map characters through cB64CODE, skip whitespace, and unpack each group of four 6-bit
 * digits into three bytes, giving one byte fewer per pad. The encoder gathers three bytes, splits
 * them into four indexes into cB64ARRAY written straight into the BufferedOutputStream buffer,
 * breaks lines every 76 characters with an optional indent, and pads the last partial group on
 * close.
 */
package com.obvivia.coders.exer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class Base64Tools
{

    // Base64 decode table indexed by (character - '+'). Invalid characters
    // map to -128, the pad character '=' maps to 64.
    private final static byte cB64CODE[] = {
        62, -128, -128, -128, 63, 52, 53, 54, 55, 56,
        57, 58, 59, 60, 61, -128, -128, -128, 64, -128,
        -128, -128, 0, 1, 2, 3, 4, 5, 6, 7,
        8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
        18, 19, 20, 21, 22, 23, 24, 25, -128, -128,
        -128, -128, -128, -128, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37,
        38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51
    };

    /**
     * 64 entries indexed by a 6-bit group value; each is the character byte written for that
     * value.
     */
    private final static byte cB64ARRAY[] = {
        65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80,
        81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102,
        103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118,
        119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47
    };  
            
    /**
     * close() must run before toByteArray: it flushes the decoded bytes held in the buffer and
     * throws if a group of four digits is left incomplete.
     */
    static byte[] decode(byte[] aData)
        throws java.io.IOException
    {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        Base64DecoderOutputStream s2 = new Base64DecoderOutputStream(bs);
        s2.write(aData);
        s2.close();
        
        aData = bs.toByteArray();
        bs.close();
        return aData;
    }

    /**
     * close() encodes the last one or two pending bytes with padding and flushes; without it that
     * tail and all buffered output would be missing.
     */
    static byte[] encode(byte[] aData)
        throws java.io.IOException
    {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        Base64EncoderOutputStream s2 = new Base64EncoderOutputStream(bs);
        s2.write(aData);
        s2.close();
        
        aData = bs.toByteArray();
        bs.close();
        return aData;
    }

    /**
     * Pulls Base64 characters from mIn on demand and returns decoded bytes, refilling three at a
     * time.
     */
    public static class Base64DecoderInputStream extends java.io.InputStream {

        //=========================================================================
        // Private constants
        //=========================================================================

        /** Size of temporary buffer. */
        private final static int cBUF_SIZE = 3;

        //=========================================================================
        // Fields
        //=========================================================================

        /** Input stream for Base64 data. */
        java.io.InputStream mIn;

        /** Buffer for holding decoded bytes. */
        int[] mBuf = new int [cBUF_SIZE];

        /** Index of next decoded byte. */
        int cNext = cBUF_SIZE;

        /** Flag indicating end of input stream. */
        boolean mEndReached = false;

        /** Count of padding characters seen. */
        int nbPad = 0;

        //=========================================================================
        // Package methods
        //=========================================================================

        /**
         * Constructor.
         *
         * @param si data source stream
         */
        Base64DecoderInputStream(java.io.InputStream si) {
            mIn = si;
        }

        /**
         * Fill data buffer.  This handles the processing for Base64 decoding.
         *
         * @throws java.io.IOException on error reading the data source stream
         */
        void fillBuf()
            throws java.io.IOException {

            // fill decode buffer
            int[] iBuf = new int [4];
            int i = 0;
            while (i < 4) {
                int ni = mIn.read();
                if (ni == -1) {
                    // End of input inside a group is an error. At a group boundary it ends the
                    // stream: nbPad = 3 makes read() return -1 at once.
                    if (i != 0) {
                        throw new java.io.IOException
                            ("Unexpected eof in BASE64 stream");
                    } else {
                        // force end of decoded stream
                        nbPad = 3;
                        mEndReached = true;
                        return;
                    }
                } else {
                    // handle byte from underlying stream; other characters are skipped
                    if (!EXerChars.isWhitespace(ni) && ni >= '+' && ni <= 'z') {
                        byte bi = cB64CODE[ni - '+'];
                        // Negative entries mark characters within '+'..'z' that are not digits.
                        if ((bi & 0x80) != 0)
                            throw new java.io.IOException
                                ("Invalid BASE64 digit: " + (char) ni);

                        // test for pad character (code 64)
                        if ((bi & 64) != 0) {

                            // pad entry last few bytes, set end of data flag
                            iBuf[i++] = 0;
                            mEndReached = true;
                            nbPad++;
                        } else {
                            // store the digit value
                            iBuf[i++] = bi;
                        }
                    }
                }
            }

            // unpack BASE 64 bytes to buffer, expands 4 small to 3 large bytes
            mBuf[0] = (iBuf[0] << 2 & 255) | (iBuf[1] >> 4 & 3);
            // Each output byte joins bits of two neighbouring digits: digit values 1, 2, 3, 4 give
            // the bytes 4, 32 and 196.
            mBuf[1] = (iBuf[1] << 4 & 255) | (iBuf[2] >> 2 & 15);
            mBuf[2] = (iBuf[2] << 6 & 255) | (iBuf[3] & 63);
         }

        /**
         * Get input stream used as source for data.
         *
         * @return underlying input stream
         */
        java.io.InputStream getInputStream() {
            return mIn;
        }

        /**
         * Read a decoded byte.
         *
         * @return the next byte of data, or -1 if at the end of the stream
         * @exception java.io.IOException on error reading from the input stream
         */
        public int read()
            throws java.io.IOException {

            // fill buffer if needed
            if (cNext == cBUF_SIZE) {
                if (mEndReached) {
                    return -1;
                }
                fillBuf();
                cNext = 0;
            }

            // return next byte from buffer if still available
            if ((cNext + nbPad) >= (cBUF_SIZE)) {
                return -1;
            } else {
                return mBuf[cNext++];
            }
        }
    }

    /**
     * Takes Base64 characters through write and sends the decoded bytes to the buffered sink,
     * decoding each group of four digits as it completes.
     */
    static class Base64DecoderOutputStream
        extends BufferedOutputStream
    {

        private static final int cDECODE_BUF_SIZE = 4;

        int   []  base64Buf;
        int          bufSize;
        int          nbPad;

        public Base64DecoderOutputStream(OutputStream out)
        {
            super(out);
            base64Buf = new int[cDECODE_BUF_SIZE];
            bufSize = 0;
            nbPad = 0;
        }

        public void close ()
            throws IOException
        {
            flush();
            if ( bufSize != 0 )
                throw new IOException ("Invalid number of digits in the BASE64 encoding");
        }

        public void write(int b)
            throws IOException
        {

            if ( EXerChars.isWhitespace(b) )
                return;

            // Once a pad has been seen, only further pads may follow; any other non-whitespace
            // character is an error.
            if ( nbPad>0) {
                if ( b != '=' ) {
                    throw new IOException ("Unexpected digit after a padding character: "+(char)b);
                }
                nbPad++;
                if ( nbPad>2)
                    throw new IOException ("Too many padding characters");
            } 
            // Characters outside '+'..'z' are dropped without error. Bytes above 127 reach here as
            // negative ints from write(byte[],int,int) and are dropped the same way.
            if ( b>='+' && b <='z' )
            {
                byte   v = cB64CODE[b-'+'];
                if ( (v & 0x80 ) != 0 )
                    throw new IOException ("Invalid BASE64 digit: "+(char)b);
            
                // pad character '=' maps to 64
                if ( (v & 0x40 ) != 0 )
                {
                    base64Buf[bufSize++] = 0;
                    nbPad++;
                }
                else
                {
                    base64Buf[bufSize++] = v;
                }
            }
        
            // A partial group stays in base64Buf for close() to reject.
            if ( bufSize == cDECODE_BUF_SIZE )
                write4Bytes();
        }

        public void write(byte b[], int off, int len)
            throws IOException
        {
            for (int i=0;i<len;i++)
                write(b[off+i]);
        }

        private void write4Bytes ()
            throws IOException
        {

            // super.write is BufferedOutputStream's, so decoded bytes go to the buffer instead of
            // back through this class's write(int), which would read them as digits. Output is
            // three bytes with no pad, two when nbPad is 1, and one once nbPad reaches 2.
            super.write ( (base64Buf[0] << 2 & 0xff) | ((base64Buf[1] >>> 4) & 3) );
            if ( nbPad<2 )
                super.write ( (base64Buf[1] << 4 & 0xff) | ((base64Buf[2] >>> 2) & 0xf) );

            if ( nbPad<1 ) 
                super.write ( (base64Buf[2] << 6 & 0xff) | (base64Buf[3] & 0x3f) );

            // nbPad is not cleared, so after a padded group only more pads are accepted.
            bufSize = 0;
        }

    }


    /**
     * Encodes the bytes written to it, placing characters straight into the inherited buf and
     * count.
     */
    static class Base64EncoderOutputStream
        extends BufferedOutputStream
    {

        private final static byte cPAD = (byte)'=';
        private final static int cBASE64_LINE_LENGTH = 76;

        private byte remainingBytes[];
        /**
         * nbBytesWritten counts output characters, excluding line breaks and indent. mIndent is
         * the number of spaces after each line break, and mBufLen caches buf.length.
         */
        private int nbRemainingBytes, nbBytesWritten, mIndent, mBufLen;

        public Base64EncoderOutputStream(OutputStream out)
        {
            super(out);
            remainingBytes = new byte [3];
            nbRemainingBytes = 0;
            nbBytesWritten=0;
            mIndent = 0;
            mBufLen=buf.length;
        }

        public Base64EncoderOutputStream(OutputStream out, int indent)
        {
            super(out);
            remainingBytes = new byte [3];
            nbRemainingBytes = 0;
            nbBytesWritten=0;
            mBufLen=buf.length;
            mIndent=indent;
        }

        public void close() throws IOException
        {
            writeRemainingBytes();
            flush();
        }

        public OutputStream getSink()
        {
            return out;
        }

        private void newLineIndent()
            throws IOException
        {
            writeByte((byte)'\n');
            for (int i = 0; i<mIndent; i++)
            {
                writeByte((byte)' ');
            }
        }

        public void write(int b)
            throws IOException
        {
            remainingBytes[nbRemainingBytes++] = (byte)b;
            if ( nbRemainingBytes == 3 )
            {
                write3Bytes();
            }
        }

        public void write(byte b[], int off, int len)
            throws IOException
        {
            for (int i=0;i<len;i++)
                write(b[off+i]);
        }

        private void write3Bytes()
            throws IOException
        {
            // After 19 groups nbBytesWritten is 76, so group 20 starts on a new line after mIndent
            // spaces.
            if (nbBytesWritten!=0 && (nbBytesWritten%cBASE64_LINE_LENGTH)==0)
            {
                newLineIndent();
            }

            // Makes room for the whole group, since the four stores below go into buf without
            // their own checks.
            if ( count+4>mBufLen )
                flush();

            // Shifting left 24 and then unsigned right places each byte's 8 bits without sign
            // extension. Bytes 0x01, 0x02, 0x03 give 0x010203, whose 6-bit groups are 0, 16, 8 and
            // 3.
            int iBuf = (((remainingBytes[0] << 24) >>> 8) | ((remainingBytes[1] << 24) >>> 16)
                    | ((remainingBytes[2] << 24) >>> 24));
            
            // write out Base 64 characters
            buf[count++] = cB64ARRAY[iBuf >>> 18];
            buf[count++] = cB64ARRAY[(iBuf >>> 12) & 63];
            buf[count++] = cB64ARRAY[(iBuf >>> 6) & 63];
            buf[count++] = cB64ARRAY[iBuf & 63];

            nbRemainingBytes = 0;
            nbBytesWritten +=4;
        }

        private void writeByte(byte b)
                throws IOException
        {
            if (count==mBufLen)
                flush();
            buf[count++] = b;
        }

        private void writeRemainingBytes()
                throws IOException
        {
            // Nothing is added when the input ended on a whole group.
            if (nbRemainingBytes==0)
                return;

            if (nbBytesWritten!=0 && (nbBytesWritten%cBASE64_LINE_LENGTH)==0)
            {
                newLineIndent();
            }

            if ( count+4>mBufLen )
                flush();

            // The missing byte counts as zero bits.
            int iBuf = (((remainingBytes[0] << 24) >>> 8) | (nbRemainingBytes>1?((remainingBytes[1] << 24) >>> 16):0));

            // write out Base 64 characters
            buf[count++] = cB64ARRAY[iBuf >>> 18];
            buf[count++] = cB64ARRAY[(iBuf >>> 12) & 63];

            if ( nbRemainingBytes==2 )
                 buf[count++] = cB64ARRAY[(iBuf >>> 6) & 63];
            
            // One leftover byte yields two characters and two pads, and two leftover bytes yield
            // three characters and one pad, so the output length stays a multiple of four.
            for (int i=3-nbRemainingBytes; i>0; i--)
                buf[count++] = cPAD;
            nbRemainingBytes = 0; 
        }

    }

}
