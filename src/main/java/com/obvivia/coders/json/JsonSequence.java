/*
 * Encodes ASN.1 SEQUENCE values as JSON objects and decodes them back, driven by the field
 * metadata in CollectionInfo. Encoding walks the fields in declaration order and writes one
 * property per present field, adding defaults and nulls only when the coder options allow it.
 * Decoding accepts properties in any order, records each field id in a BitSet to reject
 * duplicates, and then checks that every omitted field may legally be absent. For extensible
 * types, protected hooks let subclasses capture, encode or skip unknown extensions; by default,
 * unknown properties are skipped and none are written.
 */
package com.obvivia.coders.json;

import com.obvivia.asn1.AbstractCollection;
import com.obvivia.asn1.AbstractData;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.CollectionInfo;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.Fields;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.BitSet;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/**
	This class encodes and decodes SEQUENCE values as JSON objects.
*/
public class JsonSequence extends JsonPrimitive {
	protected JsonSequence()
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
	protected void encode(
		JsonCoder	coder,
		AbstractData dest, 
		TypeInfo info, 
		JsonWriter writer
	) throws EncoderException, IOException
	{
		int count, i, numFields;
	    Fields flds;
		AbstractCollection value = (AbstractCollection)dest;
	    CollectionInfo collInfo = (CollectionInfo)info;
	    FieldInfo fInfo = null;
	    AbstractData item;
	    boolean isExt, hasUnknownExtensions;

		// MetadataException from the field metadata is rewrapped as an EncoderException at the end
		// of the method.
		try {
		    flds = collInfo.getFields();
	    	numFields = flds.count();
			isExt = collInfo.isExtensible();
			if (isExt) {
				// Runs before beginObject, so an extension-ordering error is thrown before any
				// output is written.
				checkExtensions(value, flds);
			}
			writer.beginObject();
			for (i = 0, count = 0; i < numFields; i++) {
				fInfo = flds.getFieldInfo(i);
				int id = fInfo.getFieldId();
				if (fInfo.isRemoved())
					continue;
				if (value.componentIsPresent(id))
					item = value.getComponent(id);
				else if (fInfo.hasDefault()) {
					if (!coder.isEncodingOfImpliedValuesEnabled())
						continue;
					item = fInfo.getDefaultValue();
				}
				else if (!fInfo.isOptional()) {
					if (!fInfo.isExtension())
						throw new EncoderException(
							ExceptionDescriptor._bad_pointer, null);
					continue;
				}
				else if (!coder.isEncodingOfAbsentComponentsEnabled() ||
						 !fInfo.getTypeInfo().isNullable())
					continue;
				else
					item = null;
				// count holds the number of properties already written, so the first property
				// (count 0) gets no separator in front of it.
				if (count++ > 0)
					writer.writeSeparator();
				writer.encodeKey(fInfo.getFieldName());
				if (item == null) {
					if (coder.tracingEnabled()) {
						coder.trace(new JsonTraceField(fInfo.getFieldName(),
								 fInfo.getTypeInfo().getASN1TypeName(), null));
						coder.trace(new JsonTraceContentInfo("null"));
						coder.trace(new JsonTraceEndItem());
					}
					writer.writeNull();
				}
				else
					coder.encodeValue (item, writer, fInfo.getTypeInfo(), fInfo, -1);
			}
			// Unknown extensions follow the known fields and need a separator only if something
			// was written before them.
			hasUnknownExtensions = isExt && hasUnknownExtensions (value);
			if (hasUnknownExtensions) {
				if (count++ > 0)
					writer.writeSeparator();
				handleUnknownExtensions (coder, value, writer);
			}
			writer.endObject();
		}
		catch (MetadataException e) {
			throw EncoderException.wrapException (e);
		}
	}

	/**
		{@inheritDoc}
		@param info Defines the associated {@link com.obvivia.metadata.TypeInfo}
		for the data.
	*/
	@Override
    protected AbstractData decode(
		JsonCoder	coder,
		AbstractData dest, 
		TypeInfo info, 
		JsonReader reader
	)
    	throws DecoderException, IOException
    {
	    String name;
	    int i, numFields, count;
	    Fields flds;
   	    FieldInfo fInfo;
		AbstractCollection value;
		CollectionInfo collInfo;
		boolean isExt;

		try {
		    value = (AbstractCollection)dest;
		    collInfo = (CollectionInfo)info;
			isExt = collInfo.isExtensible();
		    flds = collInfo.getFields();
			// The field count comes from the coder's project, and the same count bounds the BitSet
			// and the final mandatory-field loop.
			count = flds.count(coder.getProject());
			BitSet found = new BitSet(count);
			coder.decodeObject(reader);
			// The scope is opened after the object starts and closed only after the final field
			// check succeeds.
			if (info.isScope())
				coder.openScope (info);
			// An empty object skips the loop and goes straight to the check for missing mandatory
			// fields.
			if (coder.hasMoreProperties(reader, true)) {
				do {
					// The hook is armed before each property name is read and cancelled once the
					// name matches a known field.
					if (isExt)
						initUknownExtensionHandler (reader);
					name = coder.nextProperty(reader);
					fInfo = flds.getFieldInfo(name);
					if (fInfo == null) {
						// An unknown name is fatal for a non-extensible type; for an extensible
						// one it goes to handleUnknownExtension.
						if (!isExt)
							throw new DecoderException(ExceptionDescriptor._unknown_field,
								null, name);
						handleUnknownExtension (coder, value, name, reader);
					}
					else {
						if (isExt)
							cancelUknownExtensionHandler(reader);
						if (fInfo.isRemoved()) {
							String context = "field '" + fInfo.getFieldName() + "'";
							DecoderException e = 
								new DecoderException(ExceptionDescriptor._ber_field_removed, null);
							e.appendToContextTrace(context);
							throw e;
						}
						// An optional, nullable field without a default that holds JSON null is
						// traced and skipped without being marked found, so it stays absent; for
						// example, "f": null.
						if (fInfo.isOptional()) {
							if (fInfo.hasDefault() ||
								!fInfo.getTypeInfo().isNullable() ||
								!coder.isNullValue(reader))
								;	// normal processing
							else {
								if (coder.tracingEnabled()) {
									coder.trace(new JsonTraceField(fInfo.getFieldName(),
											 fInfo.getTypeInfo().getASN1TypeName(), null));
									coder.trace(new JsonTraceContentInfo("null"));
									coder.trace(new JsonTraceEndItem());
								}
								continue;
							}
						}
						int id = fInfo.getFieldId();
						// The same property name appearing twice gives _json_dubl_val.
						if (found.get(id))
							throw new DecoderException(ExceptionDescriptor._json_dubl_val,
								null, name);
						found.set(id);
						// Each field is decoded into a fresh instance from createInstance(id) and
						// then stored under its id.
						value.setComponent(coder.decodeValue (reader, value.createInstance(id),
							fInfo.getTypeInfo(coder.getProject()), fInfo, -1), id);
					}				
				} while (coder.hasMoreProperties(reader, false));
			}
	    	for (i = 0; i < count; i++) {
				fInfo = flds.getFieldInfo(i);
				if (fInfo.isRemoved())
					continue;
				// A field that was never seen is accepted only if it is optional, has a default,
				// or is an extension; otherwise _field_omit names it.
				if (!found.get(fInfo.getFieldId())) {
					if ((fInfo.isOptional()) ||
						 fInfo.hasDefault() ||
						fInfo.isExtension())
						continue;
					throw new DecoderException(
						ExceptionDescriptor._field_omit, null, fInfo.getFieldName());
				}
			}
			if (info.isScope())
				coder.closeScope (info);
			return dest;	
		}
		catch (MetadataException e) {
			throw DecoderException.wrapException (e);
		}
    }
	/**
	 * Walks the extension fields in order and remembers the first absent mandatory one. It throws
	 * _mandatory_field if any later extension, or any unknown extension, is present. For example,
	 * if e1 is mandatory and absent and e2 is present, the error names e1. Absent optional
	 * extensions neither set the marker nor cause an error.
	 */
	protected void checkExtensions (AbstractCollection data, Fields flds)
										throws EncoderException, MetadataException
	{
		int numFields, i;
		FieldInfo fInfo, lastFInfo = null;
		numFields = flds.count();
		for (i = 0; i < numFields; i++) {
			fInfo = flds.getFieldInfo(i);
			int id = fInfo.getFieldId();
			if (fInfo.isRemoved() || !fInfo.isExtension())
				continue;
			if (!data.componentIsPresent(id)) {
				if (!fInfo.isOptional()) {
					if (lastFInfo == null)
						lastFInfo = fInfo;
					continue;
				}
			}
			else {
				if (lastFInfo != null)
					throw new EncoderException(
						ExceptionDescriptor._mandatory_field,
						null, lastFInfo.getFieldName());
			}
		}
		if (hasUnknownExtensions(data) && lastFInfo != null)
			throw new EncoderException(
				ExceptionDescriptor._mandatory_field,
					null, lastFInfo.getFieldName());
	}

	/**
	 * Returns false by default, so the base class never writes unknown extensions.
	 */
	protected boolean hasUnknownExtensions (AbstractCollection value)
	{
		// Override for an extensible SEQUENCE/SET to encode unknown extensions.
		return false;
	}
	protected void handleUnknownExtensions(
		JsonCoder coder,
		AbstractCollection value, 
		JsonWriter writer
	) throws EncoderException, IOException
	{
		// Override for an extensible SEQUENCE/SET to encode unknown extensions.
	}

	protected void initUknownExtensionHandler (JsonReader reader)
		throws DecoderException, IOException
	{
		// Override for an extensible SEQUENCE/SET to handle unknown extensions.
	}

	protected void cancelUknownExtensionHandler (JsonReader reader)
	{
		// Override for an extensible SEQUENCE/SET to handle unknown extensions.
	}

	/**
	 * By default, skips the value of an unknown property, tracing it as "*SKIPPED*".
	 */
	protected void handleUnknownExtension (
		JsonCoder coder,
		AbstractCollection value, 
		String name,
		JsonReader reader
	) throws DecoderException, IOException
	{
		if (coder.tracingEnabled()) {
			coder.trace(new JsonTraceField(name));
			coder.trace(new JsonTraceContentInfo("unknown extension"));
		}
		coder.skipValue(reader);
		if (coder.tracingEnabled()) {
			coder.trace(new JsonTraceContents("*SKIPPED*"));
			coder.trace(new JsonTraceEndItem());
		}
	}

	/**
	 * A single shared instance, with no per-call state held in fields.
	 */
	static JsonSequence c_primitive = new JsonSequence();	
}
