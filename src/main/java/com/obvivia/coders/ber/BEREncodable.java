package com.obvivia.coders.ber;

import com.obvivia.coders.EncoderException;

/**
 * If a class implements this interface it will be able to 
 * encode itself. The {@code encode(BerCoder, EncoderOutput)} method of this 
 * interface will be called by the coder whenever a user 
 * object knows how to encode itself.
 * 
 * <p> <b>Person ---> PhoneNumber </b>
 * <p> The {@code Person.encode(BerCoder, EncoderOutput)} method 
 * (Person implements {@code BEREncodable} interface) will call the 
 * {@code PhoneNumber.encode(BerCoder, EncoderOutput)}.
 * The {@code PhoneNumber} object has a method which can encode this kind of object.
 * 
 * <p> The BER coder writes its output back to front, so the method writes the
 * contents octets first and the length and tag octets last.
 * 
 * @see BERDecodable
 * @see BerCoder
 */
public interface BEREncodable {

	/**
	 * Encodes the data of this object, with its tag and length octets, to the output.
	 * 
	 * @param coder the coder performing the encoding
	 * @param output data sink, filled back to front
	 * @return number of octets actually encoded.
	 * @throws EncoderException thrown if the encoding failed.
	 */
	int encode(BerCoder coder, EncoderOutput output)
		throws EncoderException;
}
