package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.DeferredComponent;
import com.obvivia.asn1.HugeBinaryString;
import com.obvivia.asn1.HugeContainer;
import com.obvivia.asn1.HugeContainingBitString;
import com.obvivia.asn1.HugeContainingOctetString;
import com.obvivia.asn1.HugeOpenType;
import com.obvivia.asn1.HugeRelaySafeChoice;
import com.obvivia.asn1.HugeRelaySafeSequence;
import com.obvivia.asn1.HugeRelaySafeSet;
import com.obvivia.asn1.HugeRestrictedString;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ExceptionDescriptor;

/**
 * An Unimplemented object just throws an exception when its encode or
 * decode methods are called.  It is used to trap features that are
 * not implemented for XER, such as huge contents and deferred decoding.
 */
class Unimplemented extends XerPrimitive
{

    /**
     * The constant instance.
     */
    static Unimplemented c_primitive = new Unimplemented();

    /**
     * This no-arg constructor is protected to discourage appilcations
     * from creating instances directly.  Users should use the constant
     * instance instead.
     */
    protected Unimplemented()
    {
    }

    /**
     * Throw an DecoderException.
     */
    public AbstractData decode(XerCoder coder, AbstractData data,
                               TypeInfo info, XerReader reader)
        throws DecoderException, java.io.IOException
    {
        // Always throws, whatever the data or reader. Nothing is read from the input before
        // failing.
        throw new DecoderException(ExceptionDescriptor._xml_not_implemented, null);
    }

    /**
     * Throw an EncoderException.
     */
    public void encode(XerCoder coder, AbstractData data, TypeInfo info, 
                       XerWriter writer)
        throws EncoderException, java.io.IOException
    {
        // Stays null for any value not matched below, so the exception then carries no category
        // text.
        String category = null;

        // DeferredComponent is tested first, so a value that also matches a Huge type is reported
        // as the DeferDecoding case. Every Huge type maps to the same ValueInFile text.
        if (data instanceof DeferredComponent)
            category = "a type with DeferDecoding directive";
        else if (data instanceof HugeBinaryString)
            category = "a type with ValueInFile directive";
        else if (data instanceof HugeContainer)
            category = "a type with ValueInFile directive";
        else if (data instanceof HugeOpenType)
            category = "a type with ValueInFile directive";
        else if (data instanceof HugeRelaySafeChoice)
            category = "a type with ValueInFile directive";
        else if (data instanceof HugeRelaySafeSequence)
            category = "a type with ValueInFile directive";
        else if (data instanceof HugeRelaySafeSet)
            category = "a type with ValueInFile directive";
        else if (data instanceof HugeRestrictedString)
            category = "a type with ValueInFile directive";
        else if (data instanceof HugeContainingBitString)
            category = "a type with ValueInFile directive";
        else if (data instanceof HugeContainingOctetString)
            category = "a type with ValueInFile directive";

        // Always throws, and nothing is written to the writer first.
        throw new EncoderException(ExceptionDescriptor._xml_not_implemented, null, category);
    }
}
