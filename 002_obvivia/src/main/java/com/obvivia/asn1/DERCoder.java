/*
 * Coder for DER whose decoder and encoder factory methods each return a new DerCoder bound to the
 * given project; the class adds only its identification string.
 */
package com.obvivia.asn1;

import com.obvivia.coders.der.DerCoder;

public final class DERCoder extends Coder implements BinaryCoder {
	public static final String ID = "Distinguished Encoding Rules (DER) Coder";

	protected DERCoder() {}

	protected DERCoder(ASN1Project aProject) {
		super(aProject);
	}

	protected com.obvivia.coders.Coder createDecoder(ASN1Project aProject) {
		return new DerCoder(aProject);
	}

	protected com.obvivia.coders.Coder createEncoder(ASN1Project aProject) {
		return new DerCoder(aProject);
	}
}
