package com.obvivia.coders.ber;

import com.obvivia.coders.EncoderException;

import java.nio.ByteBuffer;

/**
 * The EncoderOutputByteBuffer is an EncoderOutput implementation that simply
 * uses the java ByteBuffer class
 */
public class EncoderOutputByteBuffer extends EncoderOutput {

    /**
     * Constructor
     */
    public EncoderOutputByteBuffer() {

        // mByteBuffer stays null here, so every write fails until it is assigned.
        super();

    }

    /**
     * Constructor
     */
    public  EncoderOutputByteBuffer(ByteBuffer bb) {

        super();
        mByteBuffer = bb;

    }

    /**
     * Write a single byte to the output destination
     * 
     * @param b
     *            the byte to be output
     * @throws EncoderException
     */
    public void write(int b) throws EncoderException {

        // A full buffer makes put throw BufferOverflowException, which is unchecked and not
        // wrapped in EncoderException.
        mByteBuffer.put((byte) b);

    }

    /**
     * Write a range of bytes from an array to the output destination.
     * 
     * @param bytes
     *            the array of bytes to be written to the output destination
     * @param offset
     *            the starting index in the output array from which bytes will
     *            be read and written to the output
     * @param length
     *            the number of bytes to be read and written to the output
     * @throws EncoderException
     */
    public void write(byte[] bytes, int offset, int length)
            throws EncoderException {

        mByteBuffer.put(bytes, offset, length);

    }

    /**
     * Encode the length and tag octets of a complex object starting with the
     * sentinel content octet in the shared octet buffer.
     * 
     * @param length
     *            the length of the message in octets
     * @param tag
     *            the tag for the message
     * @return the number of octets in the complete encoded message
     * @throws EncoderException
     */
    public int encodeLengthTag(int length, int tag) throws EncoderException {

        // The header is built backwards from the end of the scratch buffer so its octets end up
        // contiguous and go out in one write.
        int position = cOCTET_BUFFER_LENGTH - 1;
        int tempLength = length;
        byte octetBuffer[] = mOctetBuffer;

        if (tempLength < 0x80) {

            octetBuffer[position] = (byte) tempLength;

        } else {

            // Long form writes the length octets least significant first, then the count octet;
            // e.g. 300 gives 82 01 2C.
            while (tempLength != 0) {

                octetBuffer[position--] = (byte) tempLength;
                tempLength >>= 8;

            }

            octetBuffer[position] = (byte)(0x80 + cOCTET_BUFFER_LENGTH - 1 - position);

        }

        // Tag octets are also stored backwards. Zero high octets are not emitted, and at most
        // three are; e.g. 0x9F20 gives 9F 20.
        octetBuffer[--position] = (byte) tag;
        tag >>>= 8;

        if (tag != 0) {

            octetBuffer[--position] = (byte) tag;
            tag >>= 8;

            if (tag != 0) {

                octetBuffer[--position] = (byte) tag;
            }
        }

        int nLengthTagOctets = cOCTET_BUFFER_LENGTH - position;

        write(octetBuffer, position, nLengthTagOctets);
        // E.g. length 300 with tag 0x30 writes 30 82 01 2C and returns 304.
        return length + nLengthTagOctets;

    }

    /**
     * Encode the length and tag octets of a complex constructor object starting
     * with the sentinel content octet in the shared octet buffer.
     * 
     * @param length
     *            the length of the message in octets
     * @param tag2
     *            the tag for the complex object contained within the
     *            constructor
     * @param tag
     *            the tag for the constructor
     * @return the number of octets in the complete encoded message
     * @throws EncoderException
     */
    public int encodeLengthTag2(int length, int tag2, int tag)
            throws EncoderException {

        int position = cOCTET_BUFFER_LENGTH - 1;
        int tempLength = length;
        byte octetBuffer[] = mOctetBuffer;

        if (tempLength < 0x80) {
            octetBuffer[position] = (byte) tempLength;
        } else {
            while (tempLength != 0) {
                octetBuffer[position--] = (byte) tempLength;
                tempLength >>= 8;
            }
            octetBuffer[position] = (byte) (0x80 + cOCTET_BUFFER_LENGTH - 1 - position);
        }

        octetBuffer[--position] = (byte)tag2;
        tag2 >>>= 8;
        if (tag2 != 0) {
            octetBuffer[--position] = (byte)tag2;
            tag2 >>= 8;
            if (tag2 != 0) {
                octetBuffer[--position] = (byte)tag2;
            }
        }

        int nLengthTagOctets = cOCTET_BUFFER_LENGTH - position;
        // The outer length covers the inner header plus the contents; e.g. length 5, tag2 0x02 and
        // tag 0xA0 write A0 07 02 05 and return 9.
        tempLength = length + nLengthTagOctets;
        if (tempLength < 0x80) {
            octetBuffer[--position] = (byte)tempLength;
        } else {
            int posAfterContent = position;
            while (tempLength != 0) {
                octetBuffer[--position] = (byte)tempLength;
                tempLength >>= 8;
            }
            // The index --position is evaluated before the right side, so posAfterContent -
            // position - 1 equals the number of length octets.
            octetBuffer[--position] = (byte) (0x80 + posAfterContent - position - 1);
        }

        octetBuffer[--position] = (byte)tag;
        tag >>>= 8;

        if (tag != 0) {
            octetBuffer[--position] = (byte)tag;
            tag >>= 8;
            if (tag != 0) {
                octetBuffer[--position] = (byte)tag;
            }
        }

        nLengthTagOctets = cOCTET_BUFFER_LENGTH - position;

        write(octetBuffer, position, nLengthTagOctets);
        return length + nLengthTagOctets;

    }

    protected ByteBuffer mByteBuffer;  
    final static int cOCTET_BUFFER_LENGTH = 16;
    /**
     * Sixteen octets fit two headers of at most eight each (three tag, one count, four length).
     * Each call overwrites it.
     */
    private byte[] mOctetBuffer = new byte[cOCTET_BUFFER_LENGTH];

}
