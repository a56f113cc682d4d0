package com.obvivia.coders.ber;

import com.obvivia.coders.EncoderException;

/**
 * The EncoderOutput class performs low level character output for the BER
 * encoder.
 */
public abstract class EncoderOutput {

    /**
     * Write a single byte to the output destination
     * 
     * @param value
     *            the byte value to be output (only the rightmost eight bits are
     *            used)
     * @throws EncoderException
     */
    public abstract void write(int value) throws EncoderException;

    /**
     * Write a range of bytes from an array to the output destination.
     * 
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
    public abstract void write(byte[] bytes, int offset, int length)
            throws EncoderException;

    /**
     * Write an entire byte array to the output destination. This is provided as
     * as a convenience method. It is implemented by simply calling
     * write(bytes, 0, bytes.length)
     * 
     * @param bytes
     *            specifies the buffer containing the octet to encode
     * @throws EncoderException
     */
    public int write(byte[] bytes) throws EncoderException {

        // Delegates to the range overload, so subclasses implement only that one. A null array
        // fails here on bytes.length.
        write(bytes, 0, bytes.length);
        // Returns the whole array length; no partial count is reported.
        return bytes.length;

    }

    /**
     * Cause any buffered output to be actually physically output (or sent)
     * 
     * @throws EncoderException
     *             if an exception occurs.
     */
    public void flush() throws EncoderException {

       // Unbuffered outputs need nothing here, so the default does nothing and subclasses that
       // buffer override it.
       return;

    }

    
    /**
     * This method is not supported by default.
     * 
     * @return the remaining buffered output as a byte array
     */
    public byte[] saveAsByteArray() {
        
        // Only outputs that keep their encoded bytes can return them; others keep this default,
        // which always throws.
        throw new UnsupportedOperationException();
        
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
    public abstract int encodeLengthTag(final int length, final int tag)
            throws EncoderException;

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
    public abstract int encodeLengthTag2(final int length, final int tag2,
            final int tag) throws EncoderException;

}
