package com.obvivia.coders.per;

import com.obvivia.asn1.AbstractData;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.InputBitStream;

/**
 * If a class implements this interface it will be able to
 * decode itself. The {@code decode(PerCoder, InputBitStream)} method of this
 * interface is called by the coder whenever a user
 * object knows how to decode itself, as a PDU or as the value of an open type.
 *
 * <p> <b>Person ---> PhoneNumber </b>
 * <p> The {@code Person.decode(PerCoder, InputBitStream)} method
 * (Person implements {@code PERDecodable} interface) will call the
 * {@code PhoneNumber.decode(PerCoder, InputBitStream)}.
 * The {@code PhoneNumber} object has a method which can decode this kind of object.
 *
 * @see PERPartialDecodable
 * @see PerCoder
 */
public interface PERDecodable {

	/**
	 * Performs complete decoding of this object from the input bit stream.
	 *
	 * @param coder the coder performing the decoding
	 * @param in data source
	 * @return the data decoded.
	 * @throws DecoderException if the encoding cannot be decoded
	 */
	AbstractData decode(PerCoder coder, InputBitStream in)
		throws DecoderException;
}
