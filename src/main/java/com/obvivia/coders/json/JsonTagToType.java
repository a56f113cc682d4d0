package com.obvivia.coders.json;

import com.obvivia.asn1.AbstractData;

/**
	Maps the tag string of an ASN.1 CHOICE alternative in a JSON object
	to an instance of the ASN.1 type defined for the alternative.
*/
public interface JsonTagToType {

	/**
	 * 	Returns an {@link com.obvivia.asn1.AbstractData}-derived instance that represents
	 * the tag within the JSON class hierarchy.
	 *
	 *  @param tag The tag within the JSON class hierarchy.
	 */
	public AbstractData createJsonInstance(String tag);
}
