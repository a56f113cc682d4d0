package com.obvivia.coders.json;

import com.obvivia.coders.EncoderException;

import java.io.IOException;

/**
 * If a class implements this interface it will be able to 
 * encode itself. The {@code encode(JsonCoder, JsonWriter)} method of this 
 * interface will be called by the coder whenever a user 
 * object knows how to encode itself.
 * 
 * <p> <b>Person ---> PhoneNumber </b>
 * <p> The {@code Person.encode(JsonCoder, JsonWriter)} method 
 * (Person implements {@code JSONEncodable} interface) will call the 
 * {@code PhoneNumber.encode(JsonCoder, JsonWriter)}.
 * The {@code PhoneNumber} object has a method which can encode this kind of object.
 * 
 * @see JSONDecodable
 * @see JsonCoder
 */
public interface JSONEncodable {

	/**
	 * Encodes the value of this object as JSON text to the writer.
	 * 
	 * @param coder the coder performing the encoding.
	 * @param writer the JSON writer to write to.
	 * @throws EncoderException thrown if the encoding failed.
	 * @throws IOException thrown if writing to the output failed.
	 */
	void encode(JsonCoder coder, JsonWriter writer)
		throws EncoderException, IOException;
}
