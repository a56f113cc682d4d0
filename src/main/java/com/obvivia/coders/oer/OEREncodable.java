package com.obvivia.coders.oer;

import com.obvivia.coders.EncoderException;
import com.obvivia.coders.OutputBitStream;

/**
 * If a class implements this interface it will be able to 
 * encode itself. The {@code encode(OerCoder, OutputBitStream)} method of this 
 * interface will be called the coder whenever a user 
 * object knows howto encode itself.
 * 
 * <p> <b>Person ---> PhoneNumber </b>
 * <p> The {@code Person.encode(OerCoder, OutputBitStream)} method 
 * (Person implements {@code OEREncodable} interface) will call the 
 * {@code PhoneNumber.encode(OerCoder, OutputBitStream)}.
 * The {@code PhoneNumber} object has a method which can encode this kind of object.
 * 
 * 
 * @see Coder
 */

public interface OEREncodable {
	
	/**
     * Encodes the data of this object to the output bit stream.
     * 
	 * @param coder the coder performing the encoding
	 * @param os data sink
	 * @return number of bits actually encoded.
	 * @throws EncoderException
	 * */
	int encode(OerCoder coder, OutputBitStream os) 
		throws EncoderException;
}
