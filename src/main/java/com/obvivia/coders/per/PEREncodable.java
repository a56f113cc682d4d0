package com.obvivia.coders.per;

import com.obvivia.coders.EncoderException;
import com.obvivia.coders.OutputBitStream;

/**
 * If a class implements this interface it will be able to
 * encode itself. The {@code encode(PerCoder, OutputBitStream)} method of this
 * interface is called by the coder whenever a user
 * object knows how to encode itself, as a PDU or as the value of an open type.
 *
 * <p> <b>Person ---> PhoneNumber </b>
 * <p> The {@code Person.encode(PerCoder, OutputBitStream)} method
 * (Person implements {@code PEREncodable} interface) will call the
 * {@code PhoneNumber.encode(PerCoder, OutputBitStream)}.
 * The {@code PhoneNumber} object has a method which can encode this kind of object.
 *
 * @see PERDecodable
 * @see PerCoder
 */
public interface PEREncodable {

	/**
	 * Encodes the data of this object to the output bit stream.
	 *
	 * @param coder the coder performing the encoding
	 * @param os data sink
	 * @return number of bits actually encoded.
	 * @throws EncoderException if the value cannot be encoded
	 */
	int encode(PerCoder coder, OutputBitStream os)
		throws EncoderException;
}
