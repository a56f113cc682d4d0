package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.coders.DecoderException;

/**
 * The interface that all XER-decodable applications objects should implement.
 */
public interface XERDecodable {
    /**
     * Decodes the type from the specified XER-reader and returns the
     * instance of the same type.
     *
     * @param coder the XER coder instance to decode with.
     * @param r a XER reader to decode from.
     * @param tagName the name of the enclosing tag.
     * @return	a new instance of the decoded type.
     * @throws DecoderException if an error occurred during decoding.
     */
    public AbstractData decode(XerCoder coder, XerReader r, String tagName)
        throws DecoderException;
}
