/*
 * Converts ASN.1 open type values to and from XER. When option 8 is on and the metadata is an
 * OpenTypeInfo, decode asks the coder's resolver for the concrete type and decodes a typed value
 * into the OpenType. Otherwise decode skips the element through an OpenTypeDecoderStream and
 * stores the captured bytes unparsed. Encode writes the stored bytes verbatim. If only a decoded
 * value is present and automatic handling is enabled, encode writes it as a nested, indented
 * element instead.
 */
package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.OpenType;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.OpenTypeInfo;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

class XerOpenType extends XerPrimitive
{
    /**
     * The class declares no fields, so this one shared instance serves every open type.
     */
    static XerOpenType c_primitive = new XerOpenType();

    protected XerOpenType () { }

    /**
     * With false, encode honours option 8 alone; a subclass returning true makes a decoded-only
     * value encodable even when option 8 is off.
     */
    public boolean ignoreAutoEncDecOption() {
        return false;
    }

    public AbstractData decode 
        (XerCoder coder, AbstractData refData, TypeInfo typeInfo, 
         XerReader in)
        throws DecoderException, IOException
    {

        // The caller's OpenType is filled in and returned, not replaced by a new object.
        OpenType openType = (OpenType) refData;

        // option 8: automatic encoding and decoding of open types
        if (coder.getOption(8) && 
            (typeInfo instanceof OpenTypeInfo)) {
            try {
                OpenTypeInfo oInfo = (OpenTypeInfo)typeInfo;
                // A null result skips the typed path and falls through to capturing raw bytes
                // below.
                TypeInfo tInfo = coder.getResolver().resolve(openType, oInfo);
                if (tInfo != null) {
                    AbstractData  data = tInfo.createInstance();
                    String tName;
                    // Types from the module named builtin (compared case-insensitively) are named
                    // by their XML form through asn1TypeNameToXml. All other types use their ASN.1
                    // type name as the element name.
                    if (!tInfo.getASN1ModuleName().equalsIgnoreCase("builtin")) {
                        tName = tInfo.getASN1TypeName();
                    } else {
                        tName = coder.asn1TypeNameToXml
                            (data.getBuiltinTypeInfo().getASN1TypeName());
                    }
                    if (coder.tracingEnabled())
                        coder.trace(new XerTraceField(""));
                    data = coder.decodeValue
                        (data, tInfo, in, null, -1, tName, false);
                    openType.setDecodedValue(data);
                    // Clearing the bytes leaves only the decoded form, so a later encode sees
                    // bytes null and a value present and takes the re-encoding branch.
                    openType.setEncodedValue(null);
                    return openType;
                }
            } catch (Exception ex) {
                // Every exception from the typed path, DecoderException included, goes through
                // wrapException.
                throw DecoderException.wrapException(ex);
            }
        }

        OpenTypeDecoderStream inStream;
        boolean reusedStream;
		
		// An open type nested inside another one arrives on an existing capturing stream, which is
		// reset and reused rather than wrapped again.
		if (in instanceof OpenTypeDecoderStream) {
            inStream = (OpenTypeDecoderStream) in;
            inStream.reset();
            reusedStream = true;
		}
        else {
			inStream = new OpenTypeDecoderStream(in);
            // On a fresh wrapper the start tag is read through it before the contents are skipped.
            coder.decodeStartTag(inStream);
            reusedStream = false;
        }

        coder.skipContents(inStream);
        if (reusedStream)
            coder.pushBack();

        // These are the bytes recorded while skipping; no parsing of them happens here.
        byte[] ba = inStream.getSavedBytes();

        if (coder.tracingEnabled()) {
            coder.getTraceLimit();
            coder.trace(new XerTraceOpenType (ba));
        }
        openType.setEncodedValue(ba);
        return openType;
    }

    public void encode 
        (XerCoder coder, AbstractData refData, TypeInfo typeInfo, 
         XerWriter out)
        throws EncoderException, IOException
    {
        OpenType ot = (OpenType) refData;
        byte[] ba = ot.getEncodedValue();
        AbstractData x = ot.getDecodedValue();
        boolean encode = false;

        // Re-encoding is considered only when there are no stored bytes but a decoded value
        // exists; without automatic handling that case fails at once.
        if (ba == null && x != null) {
            if (coder.getOption(8) || 
                ignoreAutoEncDecOption())
            	encode = true;
			else { 
                throw new EncoderException(ExceptionDescriptor._zero_length_OpenType, 
                                           null);
            }
        }

        if (!encode) {
            // A null array and an empty array both count as size 0, so an OpenType with neither
            // form fails with _zero_length_OpenType.
            int size = ba == null ? 0 : ba.length;

            if (size == 0) {
                throw new EncoderException(ExceptionDescriptor._zero_length_OpenType, 
                                           null);
            }
            else
            {
            	if (coder.tracingEnabled() && ba != null)
            	{
                	int traceLimit = coder.getTraceLimit();
            		coder.trace(new XerTraceContents (Debug.debugOctets(ba, 0, size, 
               	                                                    traceLimit)));
            	}
            	coder.writeBytes(ba, size, out);
        		coder.newline(out);
            }
        }
        else {
            // encode
            TypeInfo t;
            try {
                t = x.getTypeInfo();
            } catch (Exception ex) {
                throw EncoderException.wrapException(ex);
            }
            String tName;
            if (coder.tracingEnabled()) {
                coder.trace(new XerTraceField (""));
            }
            if (!t.getASN1ModuleName().equalsIgnoreCase("builtin")) {
                tName = t.getASN1TypeName();
            } else {
                tName = coder.asn1TypeNameToXml
                    (x.getBuiltinTypeInfo().getASN1TypeName());
            }
            // The nested value goes on its own indented lines: indent and newline before it,
            // undent and newline after.
            coder.indent();
            coder.newline(out);
            coder.encodeValue(x, t, out, null, -1, tName);
            coder.undent();
            coder.newline(out);
        }
    }

}
