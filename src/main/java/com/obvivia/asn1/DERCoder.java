/*
 * Coder for the Distinguished Encoding Rules that builds two separate DerCoder instances, one for
 * encoding and one for decoding, each given the same project. It reports definite-length encoding
 * as always in use and adds decode methods that map tags to types through a BerTagToType function.
 */
package com.obvivia.asn1;

import com.obvivia.coders.ber.BerCoder;
import com.obvivia.coders.ber.BerTagToType;

public final class DERCoder extends Coder implements BinaryCoder
{
    public static final String ID = "Distinguished Encoding Rules (DER) Coder";
    /**
     * The constructors are protected and the class is final, so only code in this package can
     * create one.
     */
    protected DERCoder() { }
    protected DERCoder(ASN1Project aProj)
    {
        super(aProj);
    }
    protected com.obvivia.coders.Coder createEncoder(ASN1Project aProj)
    {
        return new com.obvivia.coders.der.DerCoder(aProj);
    }
    protected com.obvivia.coders.Coder createDecoder(ASN1Project aProj)
    {
        return new com.obvivia.coders.der.DerCoder(aProj);
    }
    /**
     * Overrides the base method, which throws, because DER permits only definite lengths.
     */
    public boolean usingDefiniteLengthEncoding()
    {
        return true;
    }
    /**
     * Relies on the decoder built by createDecoder being a BerCoder; with any other decoder type
     * the cast throws ClassCastException.
     */
    public AbstractData decode(java.io.InputStream is, BerTagToType aDecodeFunc)
            throws DecodeFailedException
    {
        return((BerCoder)mDecoder).decode(is, aDecodeFunc);
    }
    public AbstractData decode(java.nio.ByteBuffer bb, BerTagToType aDecodeFunc)
            throws DecodeFailedException
    {
        return((BerCoder)mDecoder).decode(bb, aDecodeFunc);
    }
}
