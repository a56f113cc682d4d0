/*
 * Encodes relay-safe SEQUENCE values, keeping unknown extensions captured during decoding. Each
 * present field is written on its own indented line. Removed fields, and optional or extension
 * fields that are absent, are skipped. Stored unknown extensions are emitted at the type's
 * insertion point. skipContents is where unknown elements are saved, together with this coder's ID
 * as the relay ID.
 */
package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractCollection;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.RelaySafe;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.FieldInfo;
import com.obvivia.metadata.Fields;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.SequenceInfo;
import com.obvivia.metadata.TypeInfo;

import java.io.IOException;

public class XerRelaySafeSequence extends XerSequence
{
    public static XerRelaySafeSequence c_primitive = new XerRelaySafeSequence();

    protected XerRelaySafeSequence () { }

    /**
     * Returns true when at least one unknown extension is stored.
     */
    protected boolean checkUnknownExtensions(AbstractCollection obj) {
        int numberOfUnknownExtensions = ( (RelaySafe) obj).numberOfUnknownExtensions();
        return (numberOfUnknownExtensions != 0);
    }

    public void encode
        (XerCoder coder, AbstractData refData, TypeInfo typeInfo,
         XerWriter out)
        throws EncoderException, IOException
    {
        AbstractCollection x = (AbstractCollection) refData;
        SequenceInfo i = (SequenceInfo) typeInfo;
        Fields fields = i.getFields();

        int count = 0;
        int insertionPoint = i.insertionPoint();

        try {
            int nFields = fields.count();

            // The extension check runs only for extensible types.
            if (i.isExtensible())
                checkExtensions(x, fields);

            coder.indent();


            for (int j = 0; j < nFields; ++j)
            {
                // j is zero-based and insertionPoint one-based: with insertionPoint 3 the unknown
                // extensions are written just before field index 2. An insertionPoint of 0 writes
                // them after all fields instead.
                if (j == (insertionPoint - 1)) {
                    encodeUnknownExtensions(coder, (AbstractData)x, out);
                }
                FieldInfo fi = fields.getFieldInfo(j);
                int index = fi.getFieldId();

                // skip if REMOVED or if OPTIONAL or extension and absent
                if (!fi.isRemoved() && (!fi.isOptional() || x.componentIsPresent(index)) &&
                    (!fi.isExtension() || x.componentIsPresent(index)))
                {
                    if (coder.tracingEnabled())
                        coder.trace(new XerTraceField (fi.getFieldName()));

                    coder.newline(out);
                    coder.encodeValue
                        (x.getComponent(index), fi.getTypeInfo(), out, fi, -1,
                         fi.getFieldName());
                    count += 1;
                }
            }

            if (insertionPoint == 0) {
                encodeUnknownExtensions(coder, (AbstractData)x, out);
            }

            coder.undent();


            // The closing newline is written only if some field was written; unknown extensions do
            // not count toward count.
            if (count > 0)
                coder.newline(out);

        } catch (MetadataException metadataX) {
            throw EncoderException.wrapException(metadataX);
        }
    }

    /**
     * Saves the skipped element's bytes as an unknown extension and records this coder's ID as the
     * relay ID.
     */
    protected void skipContents(XerCoder coder, XerReader inStream, 
                               OpenTypeDecoderStream bas, AbstractCollection collection)
            throws DecoderException, IOException
    {
        // skip contents
        coder.skipContents(bas, true);
        ((RelaySafe)collection).addUnknownExtension(bas.getSavedBytes());
        ((RelaySafe)collection).setRelayID(coder.toString());
    }
}
