package com.obvivia.coders.oer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.Choice;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.ChoiceInfo;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.Fields;
import com.obvivia.metadata.TagDecoder;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class OerChoice extends OerPrimitive
{
  final static OerChoice c_primitive = new OerChoice();

  @Override
  int encode(OerCoder coder, AbstractData data, TypeInfo typeInfo, OutputStream os) throws EncoderException
  {
    int result = 0;

    try
    {
      // verify
      ChoiceInfo ci = (ChoiceInfo)typeInfo;
      Choice choice = (Choice)data;

      // get the fields from the type information
      Fields fields = ci.getFields();

      // #of known fields
      int fieldCount = fields.count();

      // get the flag associated with the populated selection
      int flag = choice.getChosenFlag();
      AbstractData value = choice.getChosenValue();

      // get extensibility context
      boolean isExtensible = ci.isExtensible();
      boolean isWrappedExtension = false;
      int selField = 0;

      // verify flag (1's based)
      if (flag < 1 || (!isExtensible && flag > fieldCount))
      {
        throw new EncoderException(ExceptionDescriptor._bad_choice, null, flag);
      }

      // check extension
      if (isExtensible)
      {
        isWrappedExtension = (flag > (fieldCount - ci.numberOfKnownExtensions()));
      }

      if (flag > fieldCount)
      {
        result += encodeUnknownSelection(coder, choice, flag, fieldCount, os);

      }
      else
      {
        // get information about the selection
        FieldInfo fi = fields.getFieldInfo(flag - 1);

        // removed field
        if (fi.isRemoved())
        {
          throw new EncoderException(ExceptionDescriptor._bad_choice, null, flag);
        }

        // get type information
        TypeInfo ti = fi.getTypeInfo();
        int count = ti.getTags().count();
        int tagBits = 0;

        // encode the selection tag 
        if (count > 0)
        {
          // tag is defined (e.g. IMPLICIT or EXPLICIT)
          tagBits = coder.encodeTag(ti.getTags().getTag(0), os);
          result += tagBits;

        }
        else if (isWrappedExtension)
        {
          coder.beginUntaggedExtension();
        }
        else
        {
          // tag the contents
          coder.cloneNestedTag();
        }

        // print encoder trace
        if (coder.tracingEnabled())
        {
          coder.trace(new OerTraceChoice((flag - 1), isExtensible, isWrappedExtension, (tagBits > 0)));
        }

        // encode a wrapped extension into a nested stream
        OutputStream cos = os;
        if (isWrappedExtension)
        {
          cos = coder.createNestedStream(os);
        }

        // encode the selected value
        result += coder.encodeValue(value, ti, cos, fi, flag);

        // complete the nested stream
        if (isWrappedExtension)
        {
          // if there were no tag bits, then the endUntaggedExtension has not been performed yet.
          if (count <= 0)
            coder.endUntaggedExtension();

          // complete the nested encoding
          result += coder.completeWrappedEncoding((NestedOutputStream)cos, ti, fi, flag);
        }
      }

    }
    catch (Exception e)
    {
      throw EncoderException.wrapException(e);
    }

    // return the number bits encoded
    return result;
  }

  /**
   * Encodes an unidentified extension.
   *
   * @param coder
   *          the OER coder
   *
   * @param choice
   *          the choice from which to extract the unknown extension field
   *
   * @param flag
   *          the 1's based index of the unknown extension.
   *
   * @param fieldCount
   *          the number of known fields.
   *
   * @param os
   *          the output stream.
   *
   * @return bits encoded
   *
   * @throws EncoderException
   *
   * @throws IOException
   */
  int encodeUnknownSelection(OerCoder coder, Choice choice, int flag, int fieldCount, OutputStream os)
    throws EncoderException, IOException
  {
    // relay-safe encoding is not enabled by default
    throw new EncoderException(ExceptionDescriptor._relay_error, null, "relay-safe encoding has not been enabled");
  }

  @Override
  AbstractData decode(OerCoder coder, InputStream in, AbstractData data, TypeInfo typeInfo) throws DecoderException
  {
    try
    {
      // initialize
      Choice choice = (Choice)data;
      ChoiceInfo ci = (ChoiceInfo)typeInfo;
      Fields fields = ci.getFields();
      int fieldCount = fields.count(coder.getProject());
      TagDecoder tagDecoder = ci.getTagDecoder();
      AbstractData value = null;
      FieldInfo fi = null;
      boolean isUnnamedExtension = false;
      boolean isExtensible = ci.isExtensible();
      int decodedTagBits = 0;
      int fieldNum = 0;  // 1's based

      // open local scope
      if (typeInfo.isScope())
      {
        coder.openScope(typeInfo);
      }
      // decode the selection tag
      short tag = coder.decodeTag(in);

      // get the index of the field within fields for this tag
      int index = (tagDecoder == null ? 0 : tagDecoder.getFieldIndex(tag));

      // this is an unknown extension. simply bypass.
      if (index < 0)
      {
        // unknown if extensible?
        if (!isExtensible)
        {
          throw new DecoderException(ExceptionDescriptor._unknown_field, null, OerCoder.formatTag(tag));
        }

        // assign the new field number (computed based on the number of known fields).
        fieldNum = fieldCount + (tag & 0xFFFF);

        // trace selected alternative
        if (coder.tracingEnabled())
        {
          coder.trace(new OerTraceChoice(fieldNum, isExtensible, true, true));
          coder.trace(new OerTraceField("unknown-selection", null, "UNKNOWN EXTENSION"));
        }

        // skip the unknown contents (as a byte array)
        decodeUnknownSelection(coder, in, choice);

        // done
        choice.setChosenFlag(fieldNum);

      }
      else
      {
        // get the field information
        fi = fields.getFieldInfo(index);
        isUnnamedExtension = fi.isExtension();
        fieldNum = index + 1;

        // removed?
        if (fi.isRemoved())
        {
          String msg = "field '" + fi.getFieldName() + "'";
          throw new DecoderException(ExceptionDescriptor._ber_field_removed, msg);
        }

        // create the field value
        value = choice.createInstance(fieldNum);

        if (coder.tracingEnabled())
        {
          coder.trace(new OerTraceChoice((fieldNum - 1), isExtensible, isUnnamedExtension, true));
        }

        // get the type information
        TypeInfo ti = fi.getTypeInfo(coder.getProject());

        // extensions are wrapped in a nested stream
        if (isUnnamedExtension)
        {
          in = coder.createNestedStream(in);
        }
        value = coder.decodeValue(in, value, ti, fi, fieldNum);

        // complete the nested stream
        if (isUnnamedExtension)
        {
          coder.completeWrappedEncoding((NestedInputStream)in);
        }

        // update
        choice.setChosenValue(value);
        choice.setChosenFlag(fieldNum);
      }
      // release scoping stack?
      if (typeInfo.isScope())
      {
        coder.closeScope(typeInfo);
      }
    }
    catch (Exception e)
    {
      throw DecoderException.wrapException(e);
    }
    return data;
  }

  /**
   * Decodes the contents of a choice alternative that is not identified by the code.
   *
   * @param coder
   *          the OER coder
   *
   * @param in
   *          the input stream
   *
   * @param choice
   *          the containing choice
   *
   * @throws DecoderException
   */
  void decodeUnknownSelection(OerCoder coder, InputStream in, Choice choice) throws DecoderException
  {
    // skip the unknown contents (as a byte array)
    OerByteArray.skipByteArray(in, coder, true);
  }
}
