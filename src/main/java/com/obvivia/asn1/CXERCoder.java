/*
 * Plugs the canonical XER variant into the Coder framework. createEncoder and createDecoder each
 * return a fresh XerCoder set to cCANONICAL_XER, and the two decode overloads hand a stream or
 * buffer, together with an XerTagToType, directly to that decoder.
 */
package com.obvivia.asn1;

import com.obvivia.coders.xer.XerTagToType;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An XML canonical coder. 
 * The class allows for XML canonical encoding (CXER) and canonical decoding of data.
 */
public final class CXERCoder extends Coder implements XMLCoder
{
    protected CXERCoder()
    {
        super();
    }
    
    protected CXERCoder(ASN1Project project)
    {
        super(project);
    }
    
    /**
     * A fully qualified name of this coder.
     */
    public final static String ID = "Canonical XML Encoding Rules (CXER) Coder";
    
    protected com.obvivia.coders.Coder createEncoder(ASN1Project project)
    {
        // A separate XerCoder is built per call, so encoder and decoder are distinct instances.
        com.obvivia.coders.xer.XerCoder coder = new com.obvivia.coders.xer.XerCoder(project);
        coder.setVariant(com.obvivia.coders.xer.XerCoder.cCANONICAL_XER);
        return coder;
    }
    
    protected com.obvivia.coders.Coder createDecoder(ASN1Project project)
    {
        com.obvivia.coders.xer.XerCoder coder = new com.obvivia.coders.xer.XerCoder(project);
        coder.setVariant(com.obvivia.coders.xer.XerCoder.cCANONICAL_XER);
        return coder;
    }
        
    /**
     * {@inheritDoc}
     */
    public com.obvivia.asn1.AbstractData decode(InputStream stream, XerTagToType xerTagToType) throws DecodeFailedException
    {
        // The cast relies on mDecoder holding an XerCoder; any other coder type would make this
        // line throw ClassCastException before decoding starts.
        return ((com.obvivia.coders.xer.XerCoder)mDecoder).decode(stream, xerTagToType);
    }
    
    /**
     * {@inheritDoc}
     */
    public com.obvivia.asn1.AbstractData decode(ByteBuffer buffer, XerTagToType xerTagToType) throws DecodeFailedException
    {
        return ((com.obvivia.coders.xer.XerCoder)mDecoder).decode(buffer, xerTagToType);
    }
}
