package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractData;

/**
 * Maps the name of the root element of an XER encoding to an instance of the 
 * PDU type that has this name. The coder uses it to decode an encoding whose 
 * type is not known in advance: it reads the root start tag first and asks 
 * this mapping for the object to decode into.
 * 
 * <p> The project's PDU decoder ({@code ASN1Project.getPDUdecoder()}) is used 
 * as the mapping when it implements this interface and no other mapping or 
 * PDU object is given.
 * 
 * @see XerCoder#decode(java.io.InputStream, XerTagToType)
 */
public interface XerTagToType {

	/**
	 * Returns an {@link com.obvivia.asn1.AbstractData}-derived instance of the 
	 * type whose XML element has the given name. The instance should implement 
	 * {@link XERDecodable}.
	 * 
	 * @param tag the name of the root element of the encoding.
	 * @return a new instance of the type, or null if no type has this name.
	 */
	public AbstractData createXerInstance(String tag);
}
