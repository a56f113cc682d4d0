package com.obvivia.asn1;

import com.obvivia.coders.exer.EXerCoder;

/**
 * The EXERCoder creates OSS coder objects that encode and decode ASN.1-specified data by
 * the Extended XML Encoding Rules (EXER).
 */
public final class EXERCoder extends Coder implements XMLCoder {

	/**
	 * An identification string.
	 */
	public static final String ID = "Extended XML Encoding Rules (EXER) Coder";

	protected EXERCoder() {}

	protected EXERCoder(ASN1Project aProject) {
		super(aProject);
	}

	/**
	 * Decoder and encoder use the same variant, 30; keep both methods in step.
	 */
	protected com.obvivia.coders.Coder createDecoder(ASN1Project aProject) {
		com.obvivia.coders.Coder coder = new EXerCoder(aProject);
		coder.setVariant(30);
		return coder;
	}

	protected com.obvivia.coders.Coder createEncoder(ASN1Project aProject) {
		com.obvivia.coders.Coder coder = new EXerCoder(aProject);
		coder.setVariant(30);
		return coder;
	}

	/**
	 * The cast assumes mEncoder was created by createEncoder.
	 */
	EXerCoder getEncoder() {
		return (EXerCoder) this.mEncoder;
	}

}
