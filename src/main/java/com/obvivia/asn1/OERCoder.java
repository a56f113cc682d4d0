/*
 * Coder for Octet Encoding Rules. The encoder and the decoder are each a new OerCoder instance,
 * set to the basic variant before being returned.
 */
package com.obvivia.asn1;

import com.obvivia.coders.oer.OerCoder;

/**
 * OERCoder. 
 * An encoder/decoder for OER.
 * (Octet Encoding Rules)
 */
public final class OERCoder extends Coder implements BinaryCoder
{
	public static final String ID = "Octet Encoding Rules (OER) Coder";
	
	protected OERCoder() {
		super();
	}

	protected OERCoder(ASN1Project proj) {
		super(proj);
	}

	@Override
	protected com.obvivia.coders.Coder createEncoder(ASN1Project proj) {
		OerCoder oer = new OerCoder(proj);
		oer.setVariant(OerCoder.BASIC_OER);
		return oer;
	}
	
	@Override
	protected com.obvivia.coders.Coder createDecoder(ASN1Project proj) {
		OerCoder oer = new OerCoder(proj);
		oer.setVariant(OerCoder.BASIC_OER);
		return oer;
	}
	
}
