package com.obvivia.asn1;

/**
 * Encoding stream convertor object.
 * The EncodingRuleConvertor class provides an approach to ASN.1 data encoded in one set of rules
 * to be transformed to another encoding. The source and target encoding
 * rules can be changed anytime.
 * <P><B>Usage example:</B><BR>
 * <I>See example for {@link EncodingRuleConvertor#convert}.</I>
 *
 * @see XMLCoder
 * @see BinaryCoder
 */
public class XML2BinaryConvertor extends EncodingRuleConvertor
{
    protected XML2BinaryConvertor()
    {
    }

    /**
     * Create a new XML-Binary convertor object.
     * @param decr XMLCoder object to be used for the decode operation.
     * @param encr BinaryCoder object to be used for the encode operation.
     */
    public XML2BinaryConvertor(XMLCoder decr, BinaryCoder encr)
    {
        // Both arguments are cast to Coder; an implementation that is not a Coder fails here with
        // ClassCastException.
        super((Coder)decr, (Coder)encr);
    }

	/**
	 * @see EncodingRuleConvertor#setDecoder(Coder)
	 */
	public void setDecoder(XMLCoder coder)
	{
		super.setDecoder((Coder)coder);
	}

	/**
	 * This method throws an IllegalArgumentException.
	 * @see EncodingRuleConvertor#setDecoder(Coder)
	 */
	public void setDecoder(BinaryCoder coder)
	{
		throw new IllegalArgumentException("Illegal decoder for XML2BinaryConvertor");
	}

	/**
	 * Binary coder version of the method.
	 * @see EncodingRuleConvertor#setEncoder(Coder)
	 */
	public void setEncoder(BinaryCoder coder)
	{
		super.setEncoder((Coder)coder);
	}

	/**
	 * This method throws an IllegalArgumentException.
	 * @see EncodingRuleConvertor#setEncoder(Coder)
	 */
	public void setEncoder(XMLCoder coder)
	{
		throw new IllegalArgumentException("Illegal encoder for XML2BinaryConvertor");
	}
}
