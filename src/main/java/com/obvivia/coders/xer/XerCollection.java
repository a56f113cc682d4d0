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
import com.obvivia.util.ExceptionDescriptor;

/**
 * XerCollection is the base class for XerSequence and XerSet.
 */
abstract class XerCollection extends XerPrimitive 
{

  /**
   * Because this class has subclasses in this package, the no-arg
   * constructor is protected.  Users should only use constant instances
   * of the subclasses.
   */
  protected XerCollection()
  {
  }

  /**
   * Verify that the value conforms to the type metadata, especially
   * optionality of extensions. 
   * Throw an EncoderException if the value is bad.
   * @param sequence is the structured type to check
   * @param fields is the fields object, cached
   */
  protected void checkExtensions(AbstractCollection sequence, 
    Fields fields)
      throws EncoderException, MetadataException
  {
    // Records the first mandatory extension found absent. That absence is an error only if some
    // later extension, or an unknown extension, is present.
    FieldInfo problem = null;
    int nFields = fields.count();
    
    for (int i = 0; i < nFields; i++) {
      FieldInfo fInfo = fields.getFieldInfo(i);
      int nfield = fInfo.getFieldId();

      // Skip removed fields
      
      if (fInfo.isRemoved())
        continue;
      
      if (fInfo.isExtension()) {
        // For example, mandatory extensions e1 absent and e2 present throws naming e1, while e1
        // and e2 both absent is accepted.
        if (!sequence.componentIsPresent(nfield)) {
          if (!fInfo.isOptional() && problem == null)
            problem = fInfo;
        } else if (problem != null)
          throw new EncoderException(ExceptionDescriptor._mandatory_field, null, problem.getFieldName());
      } 
    }
    
    // If there is an unknown extension twig, check its presence
    
    if (checkUnknownExtensions(sequence))
      if (problem != null)
        throw new EncoderException(ExceptionDescriptor._mandatory_field, null, problem.getFieldName());
  }


  /**
   * Overridden method dealing with unknown extension checking.
   */
  protected boolean checkUnknownExtensions(AbstractCollection sequence)
  {
    // The default reports no unknown extensions, so the final check in checkExtensions never fires
    // for this class.
    return (false);
  }

  /**
   * Encode a SEQUENCE/SET type.  If tracing is enabled, the encoded value will be traced.
   */
  public void encode(XerCoder coder, AbstractData encodee, TypeInfo info,
                     XerWriter writer)
  throws EncoderException, java.io.IOException
  {
    // Cast the encodee as a collection object and info as a CollectionInfo object
    AbstractCollection sequence = (AbstractCollection) encodee;
    CollectionInfo sInfo = (CollectionInfo) info;

    // Cache field data from the CollectionInfo object for operations
    Fields fields = sInfo.getFields();

    int nCompsEncoded = 0; 
        AbstractData initValue = null;

    try {
      int nFields = fields.count();
 
      // Only extensible types run the extension presence check.
      if (sInfo.isExtensible())
        checkExtensions(sequence, fields);
    
      coder.indent();
      
      for (int i=0; i < nFields; i++) {
        FieldInfo fInfo = fields.getFieldInfo(i);

        int nfield = fInfo.getFieldId();

        // Verify whether the field is removed
        if (fInfo.isRemoved())
          continue;

        // If field is optional and absent, use the DEFAULT value if one is specified
        if (fInfo.isOptional() && 
            !sequence.componentIsPresent(fInfo.getFieldId())) {

          // If basic, skip over the component
          
          if (!fInfo.hasDefault() || coder.isBasic())
            continue;
          
          // Outside BASIC mode, an absent field with a DEFAULT is written with its default value;
          // in BASIC mode it is omitted.
          initValue = fInfo.getDefaultValue();        

        // Else not optional or (optional and present)
        } else {
          initValue = sequence.getComponent(nfield);
        }

        // Absent extensions are always skipped, even when a default value was picked above. A
        // mandatory one is allowed here because checkExtensions already accepted it.
        if (fInfo.isExtension() && !sequence.componentIsPresent(nfield))
          continue;

        if (coder.tracingEnabled()) {
          coder.trace(new XerTraceField(fInfo.getFieldName()));
        }
       
        // Print a newline before each field.
        coder.newline(writer);

        // Encode the value at the field

        coder.encodeValue(initValue, fInfo.getTypeInfo(), 
                          writer, fInfo, -1, fInfo.getFieldName());
        nCompsEncoded++;
      }
      coder.undent();
      // The undent comes before the final newline so the closing tag lines up with the opening
      // one. With no fields written, no newline is added and the element stays on one line.
      if (nCompsEncoded > 0)
        coder.newline(writer);

    } catch(MetadataException me) {
      throw EncoderException.wrapException(me);
    }
  }


  /**
   * Encode the unknown extensions.
   */
  protected void encodeUnknownExtensions(XerCoder coder, 
    AbstractData encodee, XerWriter writer)
      throws EncoderException, java.io.IOException
  {
    // Cast the encoded abstract data as a RelaySafe object
    RelaySafe rs = (RelaySafe) encodee;
    int nExt = rs.numberOfUnknownExtensions();
    
    
    // The coder's string form is the relay identity, compared with the ID recorded on the value
    // when its extensions were decoded.
    String currRelay = coder.toString();
        
    for (int i = 0; i < nExt; i++) {
      // Each unknown extension is written back as its stored bytes, without re-encoding.
      byte[] data = rs.getUnknownExtension(i);
       
      // If tracing is enabled, trace the data
      if (coder.tracingEnabled())
        traceUnknownExtension(coder, data);
        
      // Throw an exception if the relay that decoded the extension
      // differs from the one encoding it.
      String id = rs.getRelayID();
      if (!currRelay.equals(id))
        throw new EncoderException(ExceptionDescriptor._relay_error, null,
          "the extension was decoded by the " + id +
          " but is relayed by the " + currRelay);
      
      // Write the bytes of the unknown extension to the buffer
      coder.writeBytes(data, data.length, writer);
    }
  }


    protected void skipContents(XerCoder coder, XerReader reader,
                                OpenTypeDecoderStream is,
                                AbstractCollection collection)
            throws DecoderException, java.io.IOException
    {
        // The default discards the element, and the stream and collection arguments are unused
        // here.
        coder.skipContents(reader, true);
    }

  /**
   * Trace an unknown extension.
   * @param data is the byte array
   */

  protected void traceUnknownExtension(XerCoder coder, byte[] data)
  {
    coder.traceUnknownExtension(data);
  }
}
