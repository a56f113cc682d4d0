package com.obvivia.asn1;

/**
 * A canonical coder, which provides a binary canonical decoding and encoding 
 * according to COER - Canonical Octet Encoding Rules.
 */
public final class COERCoder extends Coder implements BinaryCoder
{
    protected COERCoder()
    {
        super();
    }
    
    protected COERCoder(ASN1Project project)
    {
        super(project);
    }
    
    /**
     * A fully qualified name of this coder.
     */
    public final static String ID = "Canonical Octet Encoding Rules (COER) Coder";
    
    /**
     * Encoder and decoder are separate OerCoder instances given the same variant. Changing the
     * variant in one method without the other makes the two sides disagree.
     */
    protected com.obvivia.coders.Coder createEncoder(ASN1Project project)
    {
        com.obvivia.coders.oer.OerCoder coder = new com.obvivia.coders.oer.OerCoder(project);
        coder.setVariant(com.obvivia.coders.oer.OerCoder.CANONICAL_OER);
        return coder;
    }
    
    protected com.obvivia.coders.Coder createDecoder(ASN1Project project)
    {
        com.obvivia.coders.oer.OerCoder coder = new com.obvivia.coders.oer.OerCoder(project);
        coder.setVariant(com.obvivia.coders.oer.OerCoder.CANONICAL_OER);
        return coder;
    }
}
