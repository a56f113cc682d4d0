/*
 * Handles relay-safe ENUMERATED values written as XER empty elements. Decode maps the element name
 * to a member of the enumeration list. A name not in the list is handed to getUnknownEnumerator
 * along with this coder's ID. Encode writes a known value by its member name. It writes an unknown
 * one by its stored name, and only when the current coder's ID matches the recorded relay ID.
 */
package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.Enumerated;
import com.obvivia.asn1.XRelaySafeEnumerated;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.EnumeratedInfo;
import com.obvivia.metadata.MemberList;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

class XerRelaySafeEnumerated extends XerEnumerated
{
    static XerRelaySafeEnumerated c_primitive = new XerRelaySafeEnumerated();

    protected XerRelaySafeEnumerated () { }

    public AbstractData decode 
        (XerCoder coder, AbstractData refData, TypeInfo typeInfo, 
         XerReader in)
        throws DecoderException, IOException
    {
        String name = coder.decodeEmptyElementTag(in);
        XRelaySafeEnumerated enumerated = (XRelaySafeEnumerated) refData;
        EnumeratedInfo enumeratedInfo = (EnumeratedInfo) typeInfo;
        Enumerated retVal = null;

        MemberList memberList = enumeratedInfo.getEnumerationList();
        // An index of -1 means the name is not in the local enumeration list.
        int index = resolveName (memberList, name);
        if (index == -1)
        {
            retVal = enumerated.getUnknownEnumerator(name, coder.toString());
            // A null here means the value object refused the unknown name, which becomes
            // _not_enumerated.
            if (retVal == null) {
                throw new DecoderException (ExceptionDescriptor._not_enumerated, 
                                            null, name);
            }
        } 
        else
        {
            long value = memberList.getValue(index);
            // The result comes from lookupValue, so the returned object may differ from refData.
            retVal = enumerated.lookupValue(value);
        }

        if (coder.tracingEnabled())
            coder.trace(new XerTraceContents (name));

        return retVal;
    }

    public void encode 
        (XerCoder coder, AbstractData refData, TypeInfo typeInfo, 
         XerWriter out)
        throws EncoderException, IOException
    {
        XRelaySafeEnumerated enumerated = (XRelaySafeEnumerated) refData;
        EnumeratedInfo enumeratedInfo = (EnumeratedInfo) typeInfo;
        String name;
        MemberList memberList = enumeratedInfo.getEnumerationList();
        if (enumerated.isUnknownEnumerator()) {
            name = enumerated.getRelayID();
            // As with unknown CHOICE extensions, only a coder with the same toString() as the
            // recorded relay ID may write the stored name.
            if (!coder.toString().equals(name)) {
                throw new EncoderException(ExceptionDescriptor._relay_error, null, 
                                    "the extension was decoded by the " + name + 
                                    " but is relayed by the " + coder.toString());
            }
            name = enumerated.getXValue();
        } else {
            long value = enumerated.longValue();
            name = memberList.getMemberName(value);
        }

        if (coder.tracingEnabled())
            coder.trace(new XerTraceContents (name));

        out.emptyElement(name);
    }

    /**
     * Returning true marks enumerated values for XMLValueList encoding, matching the empty-element
     * form used above.
     */
    public boolean isXMLValueList() {
        return true;
    }

}
