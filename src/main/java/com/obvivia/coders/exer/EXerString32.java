/*
 * Variant of EXerString for strings stored as int arrays of code points (AbstractString32). It
 * keeps the parent's encode loop and control-character escaping but overrides tracing, writing and
 * decoding to work on int arrays. Base64 content goes from UTF-8 bytes to code points through the
 * coder. Plain content comes from decodeString32 with the same whitespace options as the parent.
 */
package com.obvivia.coders.exer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractString;
import com.obvivia.asn1.AbstractString32;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.XTags;

/**
 * Has its own c_primitive and getInstance, which hide the parent's, so this class hands out a
 * single shared EXerString32.
 */
final class EXerString32
    extends EXerString
{
    static EXerPrimitive c_primitive = new EXerString32();

    static EXerPrimitive getInstance()
    {
        return c_primitive;
    }

    protected void traceContents(EXerCoder xer_coder, AbstractString as, int chars_to_write) {
        int trace_mode = xer_coder.traceLimit();
        xer_coder.trace(new EXerTraceContents(Debug.debugWideChars(((AbstractString32)as).intArrayValue(),
                                                                   0,
                                                                   chars_to_write,
                                                                   trace_mode)));

    }

    /**
     * Writes right - left code points of ia, starting at left, so left 2 and right 5 write three
     * code points from index 2. length is not used, and a wildcard always writes the whole array
     * whatever the range.
     */
    protected void writeContent(EXerWriter out,  AbstractString str,
                             int left, int right, int length, int options,
                             boolean isWildcard)
        throws java.io.IOException, MetadataException, EncoderException
    {
        int[] ia = ((AbstractString32)str).intArrayValue();
        if( isWildcard )
            out.wildcard(ia, options);
        else
            out.characters(ia, left, right - left, options);
    }

    protected AbstractData decode(EXerCoder xer_coder, AbstractData thisVal,
                                  TypeInfo typeInfo,
                                  EXerReader in)
        throws DecoderException
    {
        AbstractString32 str = (AbstractString32)thisVal;
        try {
            XTags xer = xer_coder.getXERInstructions(typeInfo);
            int[] val = null;
            int options;

            // Base64 reads one token. Types 6 and 7 give a string that is base64-decoded and then
            // converted from UTF-8 to code points; any other token is pushed back and yields an
            // empty array.
            if( xer != null && xer.isBase64() ) {
                int type = xer_coder.nextToken(in,16);
                if( type == 6 ||
                        type == 7 ) {
                    String s = xer_coder.getStringToken();
                    byte[] bytes = Base64Tools.decode(s.getBytes());
                    val = xer_coder.utf8ToUcs4(bytes,0,bytes.length);
                }
                else {
                    xer_coder.pushbackToken();
                    val = new int[0];
                }
            }
            else {

            boolean is_element = !xer_coder.decodingAttribute();
            // Same options as EXerString: 25, plus 0x20 for whitespace replace or else 0x40 for
            // collapse.
            options = 25;

            boolean namespaceAll = xer != null && xer.isNamespaceAll();
            if (xer != null) {
                if (xer.isWhitespaceReplace())
                    options |= 0x20;
                else if (xer.isWhitespaceCollapse())
                    options |= 0x40;
            }
                val = xer_coder.decodeString32(in, is_element,
                                                  options,
                                                  namespaceAll);

            }

            str.setValue(val);

            // The trace covers every decoded code point.
            traceContents(xer_coder, str, val.length);

            return str;
        }
        catch (Exception e) {
            // Every failure is rethrown as a DecoderException.
            throw com.obvivia.coders.DecoderException.wrapException(e);
        }
    }

}
