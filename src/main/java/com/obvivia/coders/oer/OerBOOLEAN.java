/*
 * Encodes and decodes an ASN.1 BOOLEAN for the OER coder by handing the value to the coder's
 * encodeBoolean and decodeBoolean. When tracing is on, each direction records a primitive trace
 * entry sized 1, then a TRUE or FALSE contents entry. Any failure is rethrown through the
 * EncoderException or DecoderException wrap helpers.
 */
package com.obvivia.coders.oer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.BOOLEAN;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.TypeInfo;

import java.io.InputStream;
import java.io.OutputStream;

class OerBOOLEAN extends OerPrimitive
{
  /**
   * One shared instance; the class has no fields, so a single object serves every call.
   */
  static OerBOOLEAN c_primitive = new OerBOOLEAN();

  @Override
  int encode(OerCoder coder, AbstractData data, TypeInfo ti, OutputStream os) throws EncoderException
  {
    int result = 0;

    // get the value
    boolean value = ((BOOLEAN)data).booleanValue();

    try
    {
      // trace the primitive tag
      if (coder.tracingEnabled())
      {
        coder.trace(new OerTracePrimitive(1, 0, false, false, false));
      }

      // primitive contents
      result += coder.encodeBoolean(value, os);

      // trace
      if (coder.tracingEnabled())
      {
        coder.trace(new OerTraceContents(value == true ? "TRUE" : "FALSE"));
      }

    }
    catch (Exception e)
    {
      throw EncoderException.wrapException(e);
    }

    // done
    return result;
  }

  @Override
  AbstractData decode(OerCoder coder, InputStream in, AbstractData data, TypeInfo ti)
    throws com.obvivia.coders.DecoderException
  {
    // Definitely assigned after the try because the catch always throws, so setValue below only
    // runs on a successful decode.
    boolean value;

    try
    {
      // trace tag
      if (coder.tracingEnabled())
      {
        coder.trace(new OerTracePrimitive(1, 0, false, false, false));
      }

      // simply devolve
      value = coder.decodeBoolean(in);

      // trace value
      if (coder.tracingEnabled())
      {
        coder.trace(new OerTraceContents(value ? "TRUE" : "FALSE"));
      }

    }
    catch (Exception e)
    {
      throw DecoderException.wrapException(e);
    }

    // update the value
    ((BOOLEAN)data).setValue(value);

    // done
    return data;
  }
}
