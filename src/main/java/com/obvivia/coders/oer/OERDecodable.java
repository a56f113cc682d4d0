package com.obvivia.coders.oer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.InputBitStream;

/**
 * If a class implements this interface it will be able to 
 * decode itself. The {@code decode(OerCoder, InputBitStream)} method of this 
 * interface will be called the coder whenever a user 
 * object knows howto decodes itself.
 * 
 * <p> <b>Person ---> PhoneNumber </b>
 * <p> The {@code Person.decode(OerCoder, InputBitStream)} method 
 * (Person implements {@code OERDecodable} interface) will call the 
 * {@code PhoneNumber.decode(OerCoder, InputBitStream)}.
 * The {@code PhoneNumber} object has a method which can decod this kind of object.
 * 
 * 
 * @see OERPartialDecodable
 * @see Coder
 */
public interface OERDecodable {

	/**
	 * Performs complete decoding, i.e. the decoder is ready to 
     * interpret a sequence of type-length-value fields in the encoding immediately.
	 * 
	 * @param coder - any object implementing the {@code Coder} is acceptable.  
	 * @param in backend stream 
	 * @return the data decoded.
	 * @throws DecoderException thrown if decoding
	 * of the type and length octets failed.
	 * 
	 */
    AbstractData decode(OerCoder coder, InputBitStream in)
		throws DecoderException;

}
