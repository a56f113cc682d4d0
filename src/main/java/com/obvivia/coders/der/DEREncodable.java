package com.obvivia.coders.der;

import com.obvivia.coders.EncoderException;
import com.obvivia.coders.ber.EncoderOutput;

/**
 * If a class implements this interface it will be able to 
 * encode itself using the Distinguished Encoding Rules. The 
 * {@code encode(DerCoder, EncoderOutput)} method of this 
 * interface will be called by the coder whenever a user 
 * object knows how to encode itself.
 * 
 * <p> <b>Person ---> PhoneNumber </b>
 * <p> The {@code Person.encode(DerCoder, EncoderOutput)} method 
 * (Person implements {@code DEREncodable} interface) will call the 
 * {@code PhoneNumber.encode(DerCoder, EncoderOutput)}.
 * 
 * <p> DER is decoded by the BER decoder, so a DER-decodable class implements 
 * {@link com.obvivia.coders.ber.BERDecodable}.
 * 
 * @see DerCoder
 */
public interface DEREncodable {

	/**
	 * Encodes the data of this object, with its tag and length octets, to the 
	 * output in the distinguished form (definite lengths, SET OF components 
	 * sorted).
	 * 
	 * @param coder the coder performing the encoding
	 * @param output data sink, filled back to front
	 * @return number of octets actually encoded.
	 * @throws EncoderException thrown if the encoding failed.
	 */
	int encode(DerCoder coder, EncoderOutput output)
		throws EncoderException;
}
