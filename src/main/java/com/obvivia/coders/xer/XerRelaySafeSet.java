package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractCollection;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.RelaySafe;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.CollectionInfo;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.Fields;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.TypeInfo;

import java.io.IOException;

/**
 * Instances of this <code>TypeCoder</code> handle the XML-specific behavior
 * for a <code>com.obvivia.asn1.RelaySafe</code>.
 */
public class XerRelaySafeSet extends XerSet
{
	// ---------------------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------------------

	/**
	 * This constructor is <code>protected</code> to enforce its use of the singleton
	 * design pattern wherein the value is available statically.
	 */
	protected XerRelaySafeSet()
	{
		super();
	}

	// ---------------------------------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------------------------------

	/**
	 * Returns <code>true</code> if the specified object has unknown extensions; otherwise,
	 * returns <code>false</code>.
	 *
	 * @param p_collection The object to check.
	 *
	 * @return <code>true</code> if the specified object has unknown extensions.
	 */
	protected boolean checkUnknownExtensions(AbstractCollection p_collection)
	{
		// The collection must implement RelaySafe, or the cast throws ClassCastException.
		return(((RelaySafe)p_collection).numberOfUnknownExtensions() != 0);
	} // checkUnknownExtensions(AbstractCollection p_collection)

	// ---------------------------------------------------------------------------------------

	public void encode(XerCoder p_coder, AbstractData p_instance, TypeInfo p_typeInfo,
		XerWriter p_writer)  throws EncoderException, IOException
	{
	    // Writes each present, non-removed field in metadata order, then the stored unknown
	    // extensions through encodeUnknownExtensions. Both are nested one indent level inside the
	    // enclosing element.
	    AbstractCollection collectionInstance = (AbstractCollection)p_instance;
	    int n;

		CollectionInfo collectionMetadata = (CollectionInfo)p_typeInfo;
		Fields fields = collectionMetadata.getFields();

		try
		{
			n = fields.count();

            // We need to encode field extensions that are present.

            if (collectionMetadata.isExtensible())
				checkExtensions(collectionInstance, fields);

            int numberOfFields = 0;

            // Indent is raised before the first field and lowered only after the unknown
            // extensions, so fields and unknown extensions sit at the same depth.
            p_coder.indent();
            for (int i = 0; i < n; i++)
            {
                FieldInfo fieldMetadata = fields.getFieldInfo(i);
                int fieldID = fieldMetadata.getFieldId(); // Index in collection

                // These fields cannot be encoded.

                if (fieldMetadata.isRemoved())
                    continue;

				// Skip OPTIONAL fields that are not present.

				if (fieldMetadata.isOptional() &&
					!collectionInstance.componentIsPresent(fieldID))
						continue;

				// Skip extensions that are not present.

                if (fieldMetadata.isExtension() &&
					!collectionInstance.componentIsPresent(fieldID))
						continue;

                if (p_coder.tracingEnabled())
                    p_coder.trace(new XerTraceField(fieldMetadata.getFieldName()));

                // Each encoded field starts on its own line.
                p_coder.newline(p_writer);

				AbstractData componentToBeEncoded =
					collectionInstance.getComponent(fieldID);

	            p_coder.encodeValue(componentToBeEncoded,
					fieldMetadata.getTypeInfo(), p_writer, fieldMetadata, -1,
					fieldMetadata.getFieldName());

                // Only fields written here are counted. Unknown extensions are not counted, so a
                // value holding nothing else gets no closing newline.
                numberOfFields++;
            }

            encodeUnknownExtensions(p_coder, p_instance, p_writer);

            p_coder.undent();
            if (numberOfFields > 0) // value 0 is equivalent of tag-only
                p_coder.newline(p_writer); // so we do not want a newline there.
		}
		catch(MetadataException e)
		{
			throw EncoderException.wrapException(e);
		}
	} // encode

	// ---------------------------------------------------------------------------------------

	/**
	 * Overrides base-class routine to skip the specified content, add the skipped bytes to the
	 * unknown extensions in the relay-safe object instance, and to set the relay identifier.
	 *
	 * @param p_coder The coder to use.
	 * @param p_reader The reader to use.
	 * @param p_stream The open type stream positioned at the skipped content.
	 * @param p_colInstance The collection into which to put the unknown content.
	 *
	 * @throws DecoderException if the element is not bracketed correctly and the decoder cannot recover.
	 */
	protected void skipContents(XerCoder p_coder, XerReader p_reader,
	   	OpenTypeDecoderStream p_stream, AbstractCollection p_colInstance)
	   	throws DecoderException, IOException
	{

		// The element is consumed first so that the bytes saved by the stream cover all of it
		// before they are read back.
		p_coder.skipContents(p_stream, true);

		// The raw bytes are kept on the instance as an unknown extension. The relay ID is taken
		// from the coder's string form, so the decoded value carries both.
		byte[] skippedContents = p_stream.getSavedBytes();

        ((RelaySafe)p_colInstance).addUnknownExtension(skippedContents);
        ((RelaySafe)p_colInstance).setRelayID(p_coder.toString());
	} // skipContents

	// ---------------------------------------------------------------------------------------

	/**
	 * The singleton instance.
	 */
	public static XerRelaySafeSet c_primitive = new XerRelaySafeSet();

}
