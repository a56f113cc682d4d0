package com.obvivia.coders.ber;

import com.obvivia.coders.DecoderException;

/**
 * If a class implements this interface it will be able to 
 * decode itself partially: the {@code decodePartial(BerCoder, DecoderInput, int)} 
 * method of this interface is called by the coder whenever a user 
 * object knows how to decode itself, and the decoded fields are reported to the 
 * coder's {@link com.obvivia.asn1.ContentHandler} instead of being kept in the 
 * object. The handler may end the decoding at any time by throwing a 
 * {@link com.obvivia.coders.PartialDecodeAbortException}.
 * 
 * <p> <b>Person ---> PhoneNumber </b>
 * <p> The {@code Person.decodePartial(BerCoder, DecoderInput, int)} method 
 * (Person implements {@code BERPartialDecodable} interface) will call the 
 * {@code PhoneNumber.decodePartial(BerCoder, DecoderInput, int)}.
 * 
 * @see BERDecodable
 * @see BerCoder
 */
public interface BERPartialDecodable {

	/**
	 * Performs partial decoding into this object. The tag and length octets of 
	 * the outermost element have already been read by the caller: the tag is 
	 * passed as the argument and the length is held in {@code in.mLength} 
	 * (-1 for the indefinite form).
	 * 
	 * @param coder the coder performing the decoding.
	 * @param in backend input, positioned at the contents octets.
	 * @param tag the identifier octets already read, as returned by 
	 * {@link DecoderInput#decodeTagLength()}.
	 * @throws DecoderException thrown if the decoding failed.
	 */
	void decodePartial(BerCoder coder, DecoderInput in, int tag)
		throws DecoderException;
}
