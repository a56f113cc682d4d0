package com.obvivia.coders.per;

import com.obvivia.coders.DecoderException;
import com.obvivia.coders.InputBitStream;

/**
 * If a class implements this interface it will be able to
 * decode itself partially: the {@code decodePartial(PerCoder, InputBitStream)} method
 * decodes into this object while reporting to the content handler that the coder holds
 * during partial decoding ({@code PerCoder.decodePartial}). It is called by the coder
 * for a PDU and for the value of an open type.
 *
 * @see PERDecodable
 * @see PerCoder
 */
public interface PERPartialDecodable {

	/**
	 * Performs partial decoding of this object from the input bit stream.
	 *
	 * @param coder the coder performing the decoding
	 * @param in data source
	 * @throws DecoderException if the encoding cannot be decoded
	 */
	void decodePartial(PerCoder coder, InputBitStream in)
		throws DecoderException;
}
