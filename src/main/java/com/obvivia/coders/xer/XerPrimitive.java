package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.TypeInfo;

import java.io.IOException;

/**
 * <b> Do not use directly.<b>
 * <code>XerPrimitive</code> is the base class for all of the encoding/decoding
 * methods.  Only the components of the generated <code>ASN.1</code> classes
 * access these methods.  Applications should not reference them directly.
 */
public abstract class XerPrimitive
{
    /**
     * Each subclass keeps one static instance, c_primitive, and reuses it for every value.
     */
    protected XerPrimitive () { }

    /* Called to decode the internal contents of the object directly. 
     */
    protected abstract AbstractData decode 
        (XerCoder coder, AbstractData refData, TypeInfo typeInfo, XerReader in)
        throws DecoderException, IOException;


    /* Called to encode the internal contents of the object directly.
     */
    protected abstract void encode 
        (XerCoder coder, AbstractData refData, TypeInfo typeInfo, XerWriter out)
        throws EncoderException, IOException;


    /* Derived classes that do encoding by newlines and indenting should
     * override this and return true.
     */
    boolean doesNewline()
    {
        // Default for subclasses that write no line breaks or indentation of their own.
        return false;
    }



    /**
     * Indicates if the produced XER encoding of the data may be the empty string
     *
     * This decision is based on the type of the data object and its constraints (in case of a restricted string)
     * 
     * @return boolean <code>true</code> if the string could be empty (per XER specification),
     *         in this case the encoder could produce no header when SUPPRESSED tag is used,
     *         while the decoder would accept if the header is not found.
     *         <code>false</code> otherwise.
     */
    public boolean encodingIsEmpty() {
        // Default false: the encoding is never empty unless a subclass overrides this.
        return false;
    }


    /**
     * Indicates if a <code>XMLValueList</code> should be used to encode this object.
     *
     * @return boolean <code>true</code> if it should be used to encode this object.
     *         <code>false</code> otherwise.
     */
    public boolean isXMLValueList () 
    {
        // Default false. XerRelaySafeEnumerated overrides this to return true.
        return false;
    }



}
