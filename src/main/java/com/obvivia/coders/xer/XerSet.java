/*
 * Decodes an XER SET whose child elements may arrive in any order. The root tag decoder maps each
 * element's tag to a field index, and a BitSet records which fields have been decoded. Unknown
 * elements are skipped through skipContents when the set is extensible. After the closing tag,
 * verifyFieldsPresence checks the recorded bits against each field's optional, default, extension
 * and group flags.
 */
package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractCollection;
import com.obvivia.asn1.AbstractData;
import com.obvivia.coders.DecoderException;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.Fields;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.SetInfo;
import com.obvivia.metadata.TagDecoder;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;
import java.util.BitSet;

/**
 * Instances of this <code>TypeCoder</code> handle the XML-specific behavior
 * for an <code>ASN1Set</code>.
 */
public class XerSet extends XerCollection
{
	// ---------------------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------------------

	/**
	 * This constructor is <code>protected</code> to enforce its use of the singleton
	 * design pattern wherein the value is available statically.
	 */
	protected XerSet()
	{
		super();
	}

	// ---------------------------------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------------------------------

	public AbstractData decode(XerCoder p_coder, AbstractData p_instance,
		TypeInfo p_typeInfo, XerReader p_reader)
		throws DecoderException, IOException
	{
		try
		{
			SetInfo setMetadata = (SetInfo)p_typeInfo;
			Fields fields = setMetadata.getFields();
			int numberOfFields = fields.count();
			// One bit per field position, set as each element is decoded; it drives both the
			// repeat check and the final presence check.
			BitSet bits = new BitSet(numberOfFields);

	        if (p_typeInfo.isScope())
	            p_coder.openScope(p_typeInfo);

			// Get the root tag decoder.

			TagDecoder rootDecoder = setMetadata.getTagDecoder();
			boolean isExtensible = setMetadata.isExtensible();
			// Becomes true once an unknown element is skipped, so verifyFieldsPresence treats that
			// as an extension being present.
			boolean foundExtension = false;

			AbstractCollection collectionInstance = (AbstractCollection)p_instance;
	    	OpenTypeDecoderStream stream = new OpenTypeDecoderStream(p_reader);

			// An empty element has no children, yet the presence check below still runs, so any
			// mandatory root field makes it fail.
			if(! p_coder.isEmptyElement()) // not an empty subelement
			{
				while(true) // get all component fields within this set
				{
					// Resetting before each tag limits the stream's saved bytes to the current
					// element, which skipContents takes if the tag turns out to be unknown.
					stream.reset();
					String currentTag = p_coder.decodeTag(stream);

					if(p_coder.isEndTag())
					{
						// The end tag is pushed back rather than consumed, leaving it for the
						// caller to read.
						p_coder.pushBack();
						break; // reached end of set
					}

					int fieldID;

					// Without a usable root decoder every child maps to field 0, so a second child
					// element fails the repeat check.
					if(rootDecoder != null && rootDecoder.count() != 0)
					{
						if((fieldID = rootDecoder.getFieldIndex(currentTag, fields)) < 0)
						{
							if(!isExtensible)
								throw new DecoderException(ExceptionDescriptor._unknown_field, null);

							foundExtension = true;
							skipContents(p_coder, p_reader, stream, collectionInstance);
							continue;
						}
					}
					else
						fieldID = 0;

					FieldInfo fieldMetadata = fields.getFieldInfo(fieldID);

					if (fieldMetadata.isRemoved())
				    {
				        String fieldName = fieldMetadata.getFieldName();
			            String tmp = "field '"+fieldName+"'";

				        throw new DecoderException(ExceptionDescriptor._ber_field_removed, tmp);
				    }

					// A SET may hold each field only once; a second element for the same field is
					// rejected.
					if(bits.get(fieldID))
					{
						String fieldName = fieldMetadata.getFieldName();
						String tmp = "field '"+fieldName+"'";
						throw new DecoderException(ExceptionDescriptor._field_repeat, tmp);
					}
					bits.set(fieldID);

					// The collection is indexed by the metadata's field id, while the bit set is
					// indexed by the field's position in the metadata.
					int componentID = fieldMetadata.getFieldId(); // Index in collection
					AbstractData component = collectionInstance.createInstance(componentID);

					if(p_coder.tracingEnabled())
						p_coder.trace(new XerTraceField(fieldMetadata.getFieldName()));

					collectionInstance.setComponent(
						p_coder.decodeValue(component, fieldMetadata.getTypeInfo(), p_reader,
							fieldMetadata, -1, currentTag, true), componentID);
				}
			}

			verifyFieldsPresence(fields, bits, foundExtension);

		    if (p_typeInfo.isScope())
			    p_coder.closeScope(p_typeInfo);
		}
		catch(MetadataException e)
		{
			throw DecoderException.wrapException(e);
		}

		return(p_instance);
	} // decode

	// ---------------------------------------------------------------------------------------

	/**
	 * Verifies field presence.
	 */
	protected void verifyFieldsPresence(Fields p_fields, BitSet p_bits, boolean p_foundExt)
		throws MetadataException, DecoderException
	{
		FieldInfo field;
		int numberOfFields = p_fields.count();
		// A value of numberOfFields means no missing mandatory extension is pending.
		int firstMissingField = numberOfFields;
		int i = 0;

		for( ; i < numberOfFields; )
		{
		    field = p_fields.getFieldInfo(i);
		    
		    if(field.isExtension())
		    {
		    	boolean missedMandatoryInGroup = false;
		    	boolean found;
		    	
		    	if(field.isGrouped())
		    	{
					// A grouped extension is read as a run of consecutive fields that share the
					// same group flag; if any field of the run is present, every mandatory field
					// in it is required.
					boolean curGroup = field.isGroup();
					found = false;

					// if one extension is in message we have to have all in that section
			    	do
			    	{
			    		boolean ptmp = p_bits.get(i);
						found = found || ptmp;

						if(!ptmp && !field.isOptional() && !field.hasDefault())
						{
							if(!missedMandatoryInGroup)
							{
								missedMandatoryInGroup = true;
								firstMissingField = i;
							}
						}

						if(++i < numberOfFields)
			    			field = p_fields.getFieldInfo(i);
			    	}
			    	while(i < numberOfFields && field.isGroup(curGroup));
		    	}
		    	else
		    	{
		    		// A single extension that is missing and mandatory only records its position;
		    		// it becomes an error if a later extension is present.
		    		found = p_bits.get(i);
		    		if(!found && !field.isOptional() && !field.hasDefault() &&
		    								i < firstMissingField)
		    											firstMissingField = i;

		    		i++;
		    	}

			    // if we found at least one extension
			    // and a different non-optional extension is missing then an exception

				if((found || p_foundExt) && i > firstMissingField)
				{
					// Example: field 1 is a mandatory extension that is absent and field 2 is a
					// present extension. At i=1, firstMissingField becomes 1 but found is false,
					// so nothing is thrown. At i=2, found is true and i=3 > 1, so this scan
					// reaches field 1 and throws _mandatory_field.
					int tmp = firstMissingField;
					for( ; tmp < i; tmp++)
					{
					    field = p_fields.getFieldInfo(tmp);
					    if(!p_bits.get(tmp) && !field.isOptional() && !field.hasDefault())
					    {
					        String fieldName = field.getFieldName();
				            String message = "field '"+fieldName+"'";

				            if(missedMandatoryInGroup)
				        	    throw new DecoderException(ExceptionDescriptor._ber_mandatory_field_in_group,
					        	    	message);

				            throw new DecoderException(ExceptionDescriptor._mandatory_field, message);
					    }
					}

					// The pending position is cleared after the check so a missing field is never
					// reported twice.
					firstMissingField = numberOfFields;
				}
		    	continue;
		    }

		    // Root (non-extension) fields must be present unless they are optional or have a
		    // default.
		    if(!p_bits.get(i) && !field.isOptional() && !field.hasDefault())
		    {
		        String fieldName = field.getFieldName();
	            String message = "field '"+fieldName+"'";
		    	throw new DecoderException(ExceptionDescriptor._field_omit, message);
		    }

		    ++i;
		}
	} // verifyFieldsPresence

	// ---------------------------------------------------------------------------------------

	/**
	 * The singleton instance.
	 */
	public static XerSet c_primitive = new XerSet();

}
