package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractCollection;
import com.obvivia.asn1.AbstractData;
import com.obvivia.coders.DecoderException;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.Fields;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.SequenceInfo;
import com.obvivia.metadata.TagDecoder;
import com.obvivia.metadata.TagDecoders;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/**
 * Instances of this <code>TypeCoder</code> handle the XML-specific behavior
 * for an <code>ASN1Sequence</code>.
 */
public class XerSequence extends XerCollection
{
	// ---------------------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------------------

	/**
	 * This constructor is <code>protected</code> to enforce its use of the singleton
	 * design pattern wherein the value is available statically.
	 */
	protected XerSequence()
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
		// Decodes SEQUENCE fields in metadata order. index is the next position that may still
		// match, and absent fields may be passed over. After the end tag, every passed-over root
		// field must be OPTIONAL or have a DEFAULT.
		int index;

		try
		{
			SequenceInfo sequenceMetadata = (SequenceInfo)p_typeInfo;
			Fields fields = sequenceMetadata.getFields();

			int n = fields.count();

	        // Paired with closeScope after all fields have been checked.
	        if (p_typeInfo.isScope())
	            p_coder.openScope(p_typeInfo);

			// Get the per-position tag decoders.

			TagDecoders decoders = sequenceMetadata.getTagDecoders();
			boolean isExtensible = sequenceMetadata.isExtensible();

			AbstractCollection collectionInstance = (AbstractCollection)p_instance;
			index = 0;
			int prevField = 0;

	    	OpenTypeDecoderStream stream = new OpenTypeDecoderStream(p_reader);

			// Example: with 5 fields and insertion point 0, an unknown element after the fifth
			// field is skipped as an extension.
			int insertionPoint  = sequenceMetadata.insertionPoint();
			if(insertionPoint == 0) // mean no insertion point for extension
				insertionPoint = n; // so it is considered as end of struct.

			// An empty element reads no fields and goes straight to the checks below, so it fails
			// if any root field is mandatory.
			if(! p_coder.isEmptyElement()) // not an empty subelement
			{
				while(true) // get component fields within this sequence
				{
					// Reset so the saved bytes hold only the current element if it ends up
					// skipped.
					stream.reset();

					String currentTag = p_coder.decodeTag(stream);

					if(p_coder.isEndTag())
					{
						// The end tag is pushed back for the caller to consume.
						p_coder.pushBack();
						break; // reached end of sequence
					}

					// All fields consumed: only an extension at the insertion point may follow.

					if(index >= n)
					{
						// Past the last field, an element is accepted only when the insertion
						// point is at the end; it is then skipped as an extension.
						if(isExtensible && index == insertionPoint)
						{
							skipContents(p_coder, p_reader, stream, collectionInstance);
							continue;
						}
						throw new DecoderException(ExceptionDescriptor._xml_unknown_field,
							null, currentTag);
					}

					TagDecoder decoder = decoders.getTagDecoder(index);
					int fieldID;

					// With no decoder for this position, the element is taken as the field at that
					// position, whatever its tag.
					if(decoder == null || decoder.count() == 0)
							fieldID = index;
					else if((fieldID = decoder.getFieldIndex(currentTag, fields)) < 0)
					{
						if(! isExtensible)
							throw new DecoderException(ExceptionDescriptor._xml_unknown_field,
								null, currentTag);

						// else process the insertion point if necessary and then
						// skip the extension if the extensions for this sequence
						// were not to be used

						if(index < insertionPoint)
						{
							// Each field passed over on the way to the insertion point must be
							// OPTIONAL or have a DEFAULT. A required one makes the unknown element
							// an error.
							for( ; index < (insertionPoint-1); index++)
							{
								FieldInfo mFieldInfo = fields.getFieldInfo(index);

								if(!mFieldInfo.isOptional() &&
									!mFieldInfo.hasDefault())

										throw new DecoderException(
											ExceptionDescriptor._xml_unknown_field,
											null, currentTag);
							}
						}
						else if(index > insertionPoint)
							throw new DecoderException(ExceptionDescriptor._xml_unknown_field,
								null, currentTag);

						skipContents(p_coder, p_reader, stream, collectionInstance);
						continue;
					}

		            // A match may lie beyond index when OPTIONAL fields were absent, so lookup
		            // resumes after the matched field.
		            index = fieldID + 1;

					FieldInfo fieldMetadata = fields.getFieldInfo(fieldID);

					// A removed field may not appear in the input; its name is added to the
					// context trace.
					if (fieldMetadata.isRemoved())
				    {
				        String fieldName = fieldMetadata.getFieldName();
			            String tmp = "field '"+fieldName+"'";

				        DecoderException exception = new DecoderException(ExceptionDescriptor._ber_field_removed, null);
				        exception.appendToContextTrace(tmp);
				        throw exception;
				    }

					int componentID = fieldMetadata.getFieldId(); // Index in collection
					AbstractData component = collectionInstance.createInstance(componentID);

					if(p_coder.tracingEnabled())
						p_coder.trace(new XerTraceField(fieldMetadata.getFieldName()));

					collectionInstance.setComponent(
						p_coder.decodeValue(component, fieldMetadata.getTypeInfo(), p_reader,
							fieldMetadata, -1, currentTag, true), componentID);
				}
			}

			// Extension groups are all-or-nothing: if decoding stopped inside a group, each
			// remaining member of that group must be OPTIONAL or have a DEFAULT.
			if(isExtensible && index > 0 && index < n) // we stopped before n in the extensions
			{
		    	FieldInfo fieldMetadata = fields.getFieldInfo(index);
		    	boolean curGroup = fieldMetadata.isGroup();

		    	if(fieldMetadata.isGrouped()) // skip rest of group if missing extension
					do
					{ // group extension : if one is there all are required
				    	if(!fieldMetadata.isOptional() && !fieldMetadata.hasDefault())
				    	{
				        	String fieldName = fieldMetadata.getFieldName();
				        	String tmp = "field '"+fieldName+"'";

				        	throw new DecoderException(
				        		ExceptionDescriptor._ber_mandatory_field_in_group, tmp);
				    	}

				    	if(++index < n)
				    		fieldMetadata = fields.getFieldInfo(index);
					}
					while((index < n) && fieldMetadata.isGroup(curGroup));
			}

		    // Remaining root fields must be OPTIONAL or have a DEFAULT; extensions may be absent.
		    for (; index < n; index++)
		    {
		    	FieldInfo fieldMetadata = fields.getFieldInfo(index);

		    	if(!fieldMetadata.isOptional() && !fieldMetadata.hasDefault() &&
		    							! fieldMetadata.isExtension())
		    	{
		        	String fieldName = fieldMetadata.getFieldName();
		        	String tmp = "field '"+fieldName+"'";

		        	throw new DecoderException(ExceptionDescriptor._field_omit, tmp);
		    	}
		    }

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
	 * The singleton instance.
	 */
	public static XerSequence c_primitive = new XerSequence();

}
