package com.obvivia.coders.xer;

import com.obvivia.coders.EncoderException;

/**
 * Interface that all types that wish to be XER-encodable must implement.
 */
public interface XEREncodable {

    /**
     * Perform encoding of the type using the argument XER coder and XER writer.
     * @param coder the coder to use.
     * @param writer the encoder's writer to use
     * @throws  com.obvivia.coders.EncoderException if an error occurs
     * during the encoding.
     */
    public void encode(XerCoder coder, XerWriter writer)
    throws EncoderException;

    public String getTypeName();
}
