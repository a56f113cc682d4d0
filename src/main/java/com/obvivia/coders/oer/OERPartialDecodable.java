package com.obvivia.coders.oer;

import com.obvivia.coders.DecoderException;
import com.obvivia.coders.InputBitStream;

/**
 * If a class implements this interface it will be able to 
 * decode itself taking into consideration extensibility features 
 * of the OER format
 * 
 * The {@code decodePartial(OerCoder, InputBitStream)} method of this 
 * interface will be called by the coder whenever a user 
 * object knows how to decodes itself.
 * In other words - OER decoding method has to decode only the stuff that 
 * is currently known. Possible extension data must be prefixed with length 
 * byte. 
 * 
 * <p> <b>Person --> PhoneNumber --> UnknownStuff </b>
 * 
 * <p> The {@code Person.decode(OerCoder, InputBitStream)} method 
 * (Person implements {@code OERDecodable} interface) will call the 
 * {@code PhoneNumber.decodePartial(OerCoder, InputBitStream)}.
 * The {@code PhoneNumber} object has a method which can decod this kind of object.
 * 
 * 
 * @see OERDecodable
 * @see Coder
 */
public interface OERPartialDecodable {
	/**
	 * Performs partial decoding, i.e. decodes into this object
	 * only the data that is currently known.
	 * 
	 * @param coder - any object implementing the {@code Coder} is acceptable.  
	 * @param in backend stream 
	 * @throws DecoderException thrown if decoding
	 * of the type and length octets failed.
	 * 
	 */
	 public void decodePartial(OerCoder coder, InputBitStream in)
	 		throws DecoderException;

}
