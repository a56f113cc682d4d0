package com.obvivia.coders.json;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.XRelaySafeEnumerated;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.EnumeratedInfo;
import com.obvivia.metadata.MemberList;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/**
	Codes/decodes enumerated data specific to the JSON format.
*/
class JsonRelaySafeEnumerated extends JsonEnumerated {
	/**
	 * Shared instance used for every relay-safe enumerated value.
	 */
	static JsonRelaySafeEnumerated   c_primitive   = new JsonRelaySafeEnumerated();

	protected JsonRelaySafeEnumerated()
	{
		super();
	}

	/**
		{@inheritDoc}
		@param dest The {@link com.obvivia.asn1.AbstractData} to encode.
		@param info Defines the associated {@link com.obvivia.metadata.TypeInfo}
		for the data.
	*/
	@Override
	public void encode(JsonCoder coder,
		AbstractData dest, 
		TypeInfo info, 
		JsonWriter writer
	) throws EncoderException, IOException
	{
		// An enumerator unknown to this schema, kept from decoding, is written back under its
		// saved name, but only by the same coder that decoded it.
		XRelaySafeEnumerated value = (XRelaySafeEnumerated)dest;
		EnumeratedInfo einfo = (EnumeratedInfo)info;
		String name;
		MemberList memberList;
		memberList = einfo.getEnumerationList();
		boolean isUnknown = value.isUnknownEnumerator();
		if (isUnknown) {
			/*
			 * Do the sanity check for incorrect decoder/encoder settings in
			 * extreme cases that a missing "interop" setting may lead to.
			 */
			String decoderID = value.getRelayID();
			// The coder's toString() serves as the relay identity and must match the ID recorded
			// when decoding.
			String encoderID = coder.toString();
			if (decoderID != encoderID)
				throw new EncoderException (ExceptionDescriptor._relay_error,
					null,
					"the extension was decoded by the " + decoderID +
					" but is relayed by the " + encoderID);
			name = value.getXValue();
			if (coder.tracingEnabled()) {
				coder.trace(new JsonTraceContentInfo("unknown extension"));
			}
		}
		else
			name = memberList.getMemberName(value.longValue());
		if (coder.tracingEnabled()) {
			coder.trace(new JsonTraceContents(name));
		}
		writer.writeString(name);
	}

	/**
		{@inheritDoc}
		@param info Defines the associated {@link com.obvivia.metadata.TypeInfo}
		for the data.
	*/
	@Override
	public AbstractData decode(JsonCoder coder,
		AbstractData dest, 
		TypeInfo info, 
		JsonReader reader
	) throws DecoderException, IOException
	{
		// A name missing from the enumeration list goes to getUnknownEnumerator with this coder's
		// ID; a null result rejects it with _not_enumerated.
		String name = coder.decodeString(reader);
		XRelaySafeEnumerated value;
		EnumeratedInfo einfo;
		Long longVal;
		Object lookupVal = null;

		value = (XRelaySafeEnumerated)dest;
		einfo = (EnumeratedInfo)info;
		longVal = (einfo.getEnumerationList()).getMemberValue(name);
		if (longVal == null) {
			lookupVal = value.getUnknownEnumerator(name, coder.toString());
			if (lookupVal == null)
				throw new DecoderException (ExceptionDescriptor._not_enumerated, null,
					name);
			if (coder.tracingEnabled()) {
				coder.trace(new JsonTraceContentInfo("unknown extension"));
			}
		}
		else
			lookupVal = value.lookupValue(longVal);
		if (coder.tracingEnabled()) {
			coder.trace(new JsonTraceContents(name));
		}
		// Returns the looked-up instance, which need not be dest.
		return (AbstractData)lookupVal;
	}
}
