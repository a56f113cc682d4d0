package com.obvivia.asn1;

import com.obvivia.coders.ber.BerCoder;
import com.obvivia.coders.ber.BerTagToType;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * See {@link com.obvivia.coders.ber.BerCoder} for more details.
 * @see com.obvivia.coders.ber.BerCoder
 */

public final class BERCoder extends Coder implements BinaryCoder {

	public static final String ID = "Basic Encoding Rules (BER) Coder";

	/**
	 * Default constructor.
	 */
	protected BERCoder() {}

	protected BERCoder(ASN1Project project) {
		super(project);
	}

	// The same coder class is used for both encoding and decoding
	@Override
	protected com.obvivia.coders.Coder createEncoder(ASN1Project project) {
		// A new BerCoder is made each time, so the encoder and decoder are separate instances with
		// their own settings.
		return new BerCoder(project);
	}

	// The same coder class is used for both encoding and decoding
	@Override
	protected com.obvivia.coders.Coder createDecoder(ASN1Project project) {
		return new BerCoder(project);
	}

	@Override
	public void useDefiniteLengthEncoding() {
		// Variant 0 is the one usingDefiniteLengthEncoding checks for. Only the encoder is
		// changed.
		mEncoder.setVariant(BerCoder.cDEFINITE);
	}

	@Override
	public void useIndefiniteLengthEncoding() {
		throw new UnsupportedOperationException("Not implemented yet");
	}

	@Override
	public boolean usingDefiniteLengthEncoding() {
		return (mEncoder.getVariant() == BerCoder.cDEFINITE);
	}
	
	public AbstractData decode(InputStream in, BerTagToType root)
		throws DecodeFailedException
	{
		// The cast relies on createDecoder having returned a BerCoder.
		return ((BerCoder) mDecoder).decode(in,root);
	}	
	
	public AbstractData decode(ByteBuffer buffer, BerTagToType root)
		throws DecodeFailedException 
	{		
		return ((BerCoder) mDecoder).decode(buffer,root);
	}

}
