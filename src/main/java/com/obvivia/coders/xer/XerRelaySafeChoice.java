/*
 * Encodes relay-safe CHOICE values whose chosen alternative may be unknown to the local metadata.
 * Known alternatives are delegated to XerChoice. An unknown one is written back as the raw bytes
 * saved when it was decoded. skipContents is where those bytes are captured, tagged with
 * coder.toString() as a relay ID. Encode compares that ID with the current coder before writing.
 */
package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.Choice;
import com.obvivia.asn1.RelaySafeChoice;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.ChoiceInfo;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

class XerRelaySafeChoice extends XerChoice
{
    public static XerRelaySafeChoice c_primitive = new XerRelaySafeChoice();

    protected XerRelaySafeChoice () { }

    public void encode 
        (XerCoder coder, AbstractData refData, TypeInfo typeInfo, 
         XerWriter out)
        throws EncoderException, IOException
    {
        try {
            RelaySafeChoice x = (RelaySafeChoice) refData;
            ChoiceInfo i = (ChoiceInfo) typeInfo;
            int nAlternatives = i.getFields().count();
            int c = x.getChosenFlag();

            // A flag below 1 means no alternative is selected and is rejected with the flag value.
            if (c < 1)
                throw new EncoderException (ExceptionDescriptor._bad_choice, null, c);
            // Flags 1 to nAlternatives are known alternatives; any larger flag refers to a stored
            // unknown extension.
            if (c <= nAlternatives)
            {
                super.encode(coder, refData, typeInfo, out);
            }
            else 
            {
                byte[] ba = x.getUnknownExtension();
                if (coder.tracingEnabled()) {
                    coder.traceUnknownExtension(ba);
                }

                String relid = coder.toString();
                String unknownExtRelid = x.getRelayID();

                // Raw bytes are written only by a coder whose toString() equals the recorded relay
                // ID; otherwise _relay_error names both IDs.
                if (!relid.equals(unknownExtRelid)) {
                    throw new EncoderException(ExceptionDescriptor._relay_error, 
                                               null, "the extension was decoded by the " + unknownExtRelid + 
                                               " but is relayed by the " + relid);
                }
                coder.writeBytes(ba, ba.length, out);
                coder.newline(out);
            }
        } catch (MetadataException ex) {
                throw EncoderException.wrapException(ex);
        }
    }

    /**
     * The stream records the skipped element, and its saved bytes are stored with this coder's ID
     * so that encode can check the ID later.
     */
    protected void skipContents(XerCoder coder, XerReader inStream, 
                               OpenTypeDecoderStream bas, Choice collection)
            throws DecoderException, IOException
    {
        // skip contents
        coder.skipContents(bas, true);
        ((RelaySafeChoice)collection).addUnknownExtension(bas.getSavedBytes(), coder.toString());
    }
}
