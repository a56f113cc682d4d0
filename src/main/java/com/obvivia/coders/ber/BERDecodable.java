package com.obvivia.coders.ber;

import com.obvivia.asn1.AbstractData;
import com.obvivia.coders.DecoderException;

/**
 * If a class implements this interface it will be able to 
 * decode itself. The {@code decode(BerCoder, DecoderInput, int)} method of this 
 * interface will be called by the coder whenever a user 
 * object knows how to decode itself.
 * 
 * <p> <b>Person ---> PhoneNumber </b>
 * <p> The {@code Person.decode(BerCoder, DecoderInput, int)} method 
 * (Person implements {@code BERDecodable} interface) will call the 
 * {@code PhoneNumber.decode(BerCoder, DecoderInput, int)}.
 * The {@code PhoneNumber} object has a method which can decode this kind of object.
 * 
 * @see BERPartialDecodable
 * @see BEREncodable
 * @see BerCoder
 */
public interface BERDecodable {

	/**
	 * Performs complete decoding. The tag and length octets of the outermost 
	 * element have already been read by the caller: the tag is passed as the 
	 * argument and the length is held in {@code in.mLength} (-1 for the 
	 * indefinite form), so the contents octets come next in the input.
	 * 
	 * @param coder the coder performing the decoding.
	 * @param in backend input, positioned at the contents octets.
	 * @param tag the identifier octets already read, as returned by 
	 * {@link DecoderInput#decodeTagLength()}.
	 * @return the data decoded.
	 * @throws DecoderException thrown if the decoding failed.
	 */
	AbstractData decode(BerCoder coder, DecoderInput in, int tag)
		throws DecoderException;
}
