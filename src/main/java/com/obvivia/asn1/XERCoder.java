/*
 * Exposes the basic XER variant through the Coder base class. createEncoder and createDecoder each
 * build a new XerCoder fixed to cBASIC_XER. The remaining methods cast the inherited mEncoder and
 * mDecoder back to XerCoder to reach its options and its decode overloads. Option methods act on
 * the encoder only, so compact mode, the XML declaration and the indent width shape encoded
 * output.
 */
package com.obvivia.asn1;

/**
 * A class encapsulating standard ASN.1 XML Encoding Rules (XER) coder.
 * It provides additional methods for XML coding control,
 * over common encode and decode methods. 
 */
public final class XERCoder extends Coder implements XMLCoder
{
    final public static String ID = "XML Encoding Rules (XER) Coder";

    protected XERCoder()
    {
    }

    protected XERCoder(ASN1Project project)
    {
        super(project);
    }

	protected com.obvivia.coders.Coder createEncoder(ASN1Project project)
	{
        // Each call builds its own XerCoder, so options set later on the encoder do not reach the
        // decoder object.
        com.obvivia.coders.xer.XerCoder coder = new com.obvivia.coders.xer.XerCoder(project);
        coder.setVariant(com.obvivia.coders.xer.XerCoder.cBASIC_XER);
        return coder;
    }

    protected com.obvivia.coders.Coder createDecoder(ASN1Project project)
	{
        com.obvivia.coders.xer.XerCoder coder = new com.obvivia.coders.xer.XerCoder(project);
        coder.setVariant(com.obvivia.coders.xer.XerCoder.cBASIC_XER);
        return coder;
    }
        
    com.obvivia.coders.xer.XerCoder getEncoder()
    {
        return (com.obvivia.coders.xer.XerCoder)mEncoder;
    }
    
    public void enableXERCoderInterface()
    {
        // Only the encoder's option changes here; the decoder keeps its own options.
        mEncoder.setOption(com.obvivia.coders.Coder.cXER_CODER_INTERFACE);
    }

    public void disableXERCoderInterface()
    {
        mEncoder.clearOption(com.obvivia.coders.Coder.cXER_CODER_INTERFACE);
    }

    public void enableCompact()
    {
        mEncoder.setOption(com.obvivia.coders.xer.XerCoder.cCOMPACT);
    }

    public void disableCompact()
    {
        mEncoder.clearOption(com.obvivia.coders.xer.XerCoder.cCOMPACT);
    }

    public void includeXMLDeclaration()
    {
        // The flag is inverted: the declaration is included by clearing cNO_XML_DECLARATION and
        // excluded by setting it.
        mEncoder.clearOption(com.obvivia.coders.xer.XerCoder.cNO_XML_DECLARATION);
    }

    public void excludeXMLDeclaration()
    {
        mEncoder.setOption(com.obvivia.coders.xer.XerCoder.cNO_XML_DECLARATION);
    }

	/**
	 * The cast throws ClassCastException if mEncoder is not a XerCoder.
	 */
	public void setIndentWidth(int spaces)
	{
		((com.obvivia.coders.xer.XerCoder)mEncoder).setIndentWidth(spaces);
	}

	public int getIndentWidth()
	{
		return ((com.obvivia.coders.xer.XerCoder)mEncoder).getIndentWidth();
	}
    
    /**
     * Passes the stream and the tagToType mapping to the decoder's own overload; failures surface
     * as DecodeFailedException.
     */
    public AbstractData decode(java.io.InputStream in, com.obvivia.coders.xer.XerTagToType tagToType) 
	throws DecodeFailedException {
		return ((com.obvivia.coders.xer.XerCoder)mDecoder).decode(in, tagToType);
	}
	
	public AbstractData decode(java.nio.ByteBuffer buf, com.obvivia.coders.xer.XerTagToType tagToType) 
	throws DecodeFailedException {
		return ((com.obvivia.coders.xer.XerCoder)mDecoder).decode(buf, tagToType);
	}
}
