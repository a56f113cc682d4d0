package com.obvivia.coders.ber;

import com.obvivia.coders.EncoderException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The EncoderOutputStream wraps a java.io.OutputStream and implements
 * primitive methods from {@link EncoderOutput}.
 */
public class EncoderOutputStream extends EncoderOutput {

    /**
     * Stays null when the no-arg constructor is used; OSSRevOutputStream takes that path and keeps
     * its sink in its own field of the same name.
     */
    protected OutputStream mSink;

    /**
     * Create a new EncoderOutputStream, using stream <CODE>sink</CODE> as
     * the destination for writing encoder output.
     *
     * @param sink stream used as a place for writing encoder output.
     */
    public EncoderOutputStream(OutputStream sink) {
        mSink = sink;
    }

    // To reduce number of calls to write() during encoding of the tag and
    // length we build their encoding from right to left in mOctetBuffer,
    // then write it into the sink in one chunk.
    static final int cOCTET_BUFFER_LENGTH = 16;

    /**
     * One scratch buffer per instance, reused by every call. 16 octets cover the worst case of two
     * tag/length pairs, each with up to 3 tag octets, 1 count octet and 4 length octets.
     */
    private byte[] mOctetBuffer = new byte[cOCTET_BUFFER_LENGTH];

    public EncoderOutputStream() {
        mSink = null;
    }

    // write(int) just delegates the operation to the sink
    public void write(int b) throws EncoderException {
        try {
            mSink.write(b);
        } catch (IOException e) {
            // I/O failures from the sink always surface as EncoderException.
            throw EncoderException.wrapException(e);
        }
    }

    // write(byte[], int, int) just delegates the operation to the sink
    public void write(byte[] b, int off, int len) throws EncoderException {
        try {
            mSink.write(b, off, len);
        } catch (IOException e) {
            throw EncoderException.wrapException(e);
        }
    }

    // flush() just delegates the operation to the sink 
    public void flush() throws EncoderException {
        try {
            mSink.flush();
        } catch (IOException e) {
            throw EncoderException.wrapException(e);
        }
    }

    /**
     * Writes the tag, then the length for contents of avelen octets, and returns avelen plus the
     * header size. The tag's first octet is the highest nonzero byte of tag, and at most 3 octets
     * are used. E.g. avelen 300 and tag 0x30 write 30 82 01 2C and return 304.
     */
    public int encodeLengthTag(int avelen, int tag)
            throws EncoderException {
        int i = cOCTET_BUFFER_LENGTH - 1;
        int len = avelen;
        byte[] buf = mOctetBuffer;

        // encode the length of contents (in reverse order)
        if (len < 0x80) { // only one octet is enough
            buf[i] = (byte) len;
        } else { // use long form
            for (; len != 0; len >>= 8) {
                buf[i--] = (byte) len;
            }
            // add the number of continuation octets
            buf[i] = (byte) (0x80 + (cOCTET_BUFFER_LENGTH - 1 - i));
        }

        buf[--i] = (byte) tag; // 1st octet of tag
        tag = tag >>> 8;
        if (tag != 0) { // 2nd octet of tag
            buf[--i] = (byte) tag;
            tag = tag >> 8;
            if (tag != 0) { // 3rd octet of tag
                buf[--i] = (byte) tag;
            }
        }

        // now write the accumulated bytes which form the tag and avelen
        // into the sink
        write(buf, i, len = cOCTET_BUFFER_LENGTH - i);

        return avelen + len;
    }

    
    // Encodes two nested tag/length pairs: the inner one (tag1) with the
    // length avelen and the outer one (tag2) enclosing the inner pair.
    public int encodeLengthTag2(int avelen, int tag1, int tag2)
            throws EncoderException {
        // E.g. avelen 5, tag1 0x04 and tag2 0xA0 write A0 07 04 05 and return 9.
        int i = cOCTET_BUFFER_LENGTH - 1;
        int len = avelen;
        byte[] buf = mOctetBuffer;

        // encode the length of contents (in reverse order)
        if (len < 0x80) { // only one octet is enough
            buf[i] = (byte) len;
        } else { // use long form
            for (; len != 0; len >>= 8) {
                buf[i--] = (byte) len;
            }
            // add the number of continuation octets
            buf[i] = (byte) (0x80 + (cOCTET_BUFFER_LENGTH - 1 - i));
        }

        buf[--i] = (byte) tag1; // 1st octet of tag
        tag1 = tag1 >>> 8;
        if (tag1 != 0) { // 2nd octet of tag
            buf[--i] = (byte) tag1;
            tag1 = tag1 >> 8;
            if (tag1 != 0) { // 3rd octet of tag
                buf[--i] = (byte) tag1;
            }
        }
        // The inner header takes 16 - oldi octets, so the outer length covers that plus avelen.
        int oldi = i; // start of the first tag/length pair
        // The outer length's last octet goes just before the inner tag.
        i--;

        // ----------------------------------------------------
        // generate second TLPair...
        // ----------------------------------------------------

        len = avelen + cOCTET_BUFFER_LENGTH - oldi;
        if (len < 0x80) { // only one octet is enough
            buf[i] = (byte) len;
        } else { // use long form
            int iend = i;
            for (; len != 0; len >>= 8) {
                buf[i--] = (byte) len;
            }
            // add the number of continuation octets
            buf[i] = (byte) (0x80 + iend - i);
        }

        buf[--i] = (byte) tag2; // 1st octet of tag
        tag2 = tag2 >>> 8;
        if (tag2 != 0) { // 2nd octet of tag
            buf[--i] = (byte) tag2;
            tag2 = tag2 >>> 8;
            if (tag2 != 0) { // 3rd octet of tag
                buf[--i] = (byte) tag2;
            }
        }

        // now write the accumulated bytes which form both tags and lengths
        // into the sink
        write(buf, i, len = cOCTET_BUFFER_LENGTH - i);
        return avelen + len;
    }

}
