package com.obvivia.asn1;

/**
 * A class to convert binary data to XML representation,
 * for instance to convert BER data to XER.
 */
public class Binary2XMLConvertor extends EncodingRuleConvertor
{
    protected Binary2XMLConvertor()
    {
        super();
    }
    
    /**
     * Constructs an instance of Binary2XMLConvertor with specified <i>decoder</i>
     * and <i>encoder</i> instances.
     * @param decoder specifies a decoder
     * @param encoder specifies an encoder
     */
    public Binary2XMLConvertor(BinaryCoder decoder, XMLCoder encoder)
    {
        // Each argument is cast to Coder, so an implementation that does not extend Coder throws
        // ClassCastException here.
        super((Coder)decoder, (Coder)encoder);
    }
    
    /**
     * Sets a decoder for a binary-to-XML conversion.
     * @param decoder a decoder to be set
     */
    public void setDecoder(BinaryCoder decoder)
    {
        super.setDecoder((Coder)decoder);
    }
    
    /**
     * Sets an encoder for a binary-to-XML conversion.
     * @param encoder an encoder to be set
     */
    public void setEncoder(XMLCoder encoder)
    {
        super.setEncoder((Coder)encoder);
    }
    
    /**
     * Always throws {@link IllegalArgumentException}.
     */
    public void setEncoder(BinaryCoder encoder)
    {
        // Rejects a binary coder as encoder, because this convertor's output side must be XML.
        throw new IllegalArgumentException("Illegal encoder for Binary2XMLConvertor");
    }
    
    /**
     * Always throws {@link IllegalArgumentException}.
     */
    public void setDecoder(XMLCoder decoder)
    {
        // Rejects an XML coder as decoder, because this convertor's input side must be binary.
        throw new IllegalArgumentException("Illegal decoder for Binary2XMLConvertor");
    }
}
