package com.obvivia.coders.json;

import com.obvivia.asn1.AbstractData;
import com.obvivia.coders.DecoderException;

/**
 * If a class implements this interface it will be able to 
 * decode itself. The {@code decode(JsonCoder, JsonReader)} method of this 
 * interface will be called by the coder whenever a user 
 * object knows how to decode itself.
 * 
 * <p> <b>Person ---> PhoneNumber </b>
 * <p> The {@code Person.decode(JsonCoder, JsonReader)} method 
 * (Person implements {@code JSONDecodable} interface) will call the 
 * {@code PhoneNumber.decode(JsonCoder, JsonReader)}.
 * The {@code PhoneNumber} object has a method which can decode this kind of object.
 * 
 * @see JSONEncodable
 * @see JsonCoder
 */
public interface JSONDecodable {

	/**
	 * Decodes the JSON value that comes next in the reader into this object.
	 * Input errors are reported as a {@code DecoderException}
	 * (see {@link DecoderException#wrapException(Exception)}).
	 * 
	 * @param coder the coder performing the decoding.
	 * @param reader the JSON reader to read from.
	 * @return the data decoded: this object or a new instance of its type.
	 * @throws DecoderException thrown if the decoding failed.
	 */
	AbstractData decode(JsonCoder coder, JsonReader reader)
		throws DecoderException;
}
