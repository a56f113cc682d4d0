package com.obvivia.coders.ber;

import com.obvivia.asn1.AbstractData;

/**
 * Maps the outermost tag of a BER (or DER) encoding to an instance of the 
 * PDU type that has this tag. The coder uses it to decode an encoding whose 
 * type is not known in advance: it reads the tag and length octets first and 
 * asks this mapping for the object to decode into.
 * 
 * <p> The project's PDU decoder ({@code ASN1Project.getPDUdecoder()}) is used 
 * as the mapping when it implements this interface and no other mapping or 
 * PDU object is given.
 * 
 * @see BerCoder#decode(java.io.InputStream, BerTagToType)
 */
public interface BerTagToType {

	/**
	 * Returns an {@link com.obvivia.asn1.AbstractData}-derived instance of the 
	 * type that has the given tag. The instance should implement 
	 * {@link BERDecodable} (or {@link BERPartialDecodable} for partial decoding).
	 * 
	 * @param tag the identifier octets of the outermost tag packed in an int, as 
	 * returned by {@link DecoderInput#decodeTagLength()} (e.g. 0x30 for 
	 * [UNIVERSAL 16] constructed, 0x9F8100 for [CONTEXT 128] primitive).
	 * @return a new instance of the type. When no type has this tag the method 
	 * should throw an exception, which the coder reports as a 
	 * {@link com.obvivia.coders.DecoderException}.
	 */
	public AbstractData createBerInstance(int tag);
}
