/*
 * Reads and writes a BOOLEAN value in XML under the coder's instructions. The value is either an
 * empty element named after it or, inside a list or with modified-encodings, text or attribute
 * instructions, character content. nameForValue supplies the name for each value, and decode
 * accepts only those two names. One shared instance comes from getInstance.
 */
package com.obvivia.coders.exer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.BOOLEAN;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.XTags;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

final class EXerBOOLEAN extends EXerPrimitive
{

    static EXerPrimitive c_primitive = new EXerBOOLEAN();

    protected AbstractData decode(
        EXerCoder mCoder, 
        AbstractData final_instance,
        TypeInfo mInfo, 
        EXerReader mEnv)
        throws DecoderException, IOException
    {       
        BOOLEAN b = (BOOLEAN)final_instance;

        String content = null;

        XTags tags = mCoder.getXERInstructions(mInfo);
        if (mCoder.isInList() || 
            (tags != null 
                && (tags.isModifiedEncodings() 
                || tags.isText() 
                || tags.isAttribute())))
        {
            // Flags for getString are 128 inside a list. Otherwise they are 1, plus 0x20 for text
            // that replaces but does not collapse whitespace, plus 0x40 when the value is not text
            // or collapses whitespace.
            int aFlags;
            if (mCoder.isInList())
            {
                aFlags = 128;
            }
            else
            {
                aFlags = 1;
                if (tags.isText() && !tags.isWhitespaceCollapse())
                {
                    if (tags.isWhitespaceReplace())
                    {
                        aFlags |= 0x20;
                    }
                }
                else
                {
                    aFlags |= 0x40;
                }
            }
            content = mCoder.getString(mEnv,aFlags);
        }
        else
            content = mCoder.decodeEmptyElementTag(mEnv).getLocalName();

        boolean value;
        // The name for true is tested first. Any content matching neither name raises
        // DecoderException carrying the text received.
        if( content.equals(nameForValue(true, tags) ) )
            value = true;
        else if(content.equals(nameForValue(false, tags) ) )
            value = false;
        else
        {
            throw new DecoderException(
                ExceptionDescriptor._xml_invalid_bool,
                null,
                new StringBuffer()
                    .append("got ").append(content)
                    .toString());
        }
        b.setValue(value);

        if (mCoder.tracingEnabled())
            mCoder.trace(new EXerTraceContents(
                    b.booleanValue()?"TRUE":"FALSE"));
        return b;
    }

    protected void encode(
        EXerCoder mCoder, 
        AbstractData instance2Encode, 
        TypeInfo mInfo, 
        EXerWriter mEnv)
        throws EncoderException
    {
        try 
        {
            BOOLEAN b = (BOOLEAN)instance2Encode;
            if (mCoder.tracingEnabled())
                mCoder.trace(new EXerTraceContents(
                        b.booleanValue()?"TRUE":"FALSE"));

            XTags tags = mCoder.getXERInstructions(mInfo);
            // Outside a list and without modified encodings, text or attribute instructions, the
            // value is written as an empty element named after it.
            if (!mCoder.isInList() && (tags==null
                || (!tags.isModifiedEncodings()&&!tags.isText()&&!tags.isAttribute())))
            {
                mEnv.emptyElement(nameForValue(b.booleanValue(), tags),null);
            }
            else
                mEnv.characters(nameForValue(b.booleanValue(), tags));
        }catch(Exception e)
        {
            // Any failure, a failed cast included, reaches the caller as an EncoderException.
            throw EncoderException.wrapException(e);
        }
    }

    static EXerPrimitive getInstance()
    {
        return c_primitive;
    }

    public boolean isXMLValueList()
    {
        return true;
    }

    String nameForValue(boolean v,XTags mTags)
    {
        if (mTags!=null && mTags.hasNamelist())
        {
            // Member index 1 holds the name for true and 0 the name for false. A null entry falls
            // back to the default name.
            String n = mTags.getProperties().getXMLNames().getMemberName(v?1:0);
            if (n!=null)
                return n;
        }
        return v?"true":"false";
    }

}
