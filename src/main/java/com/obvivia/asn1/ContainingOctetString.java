/*
 * OCTET STRING that can hold either its raw bytes or a contained value of type T in mDecodedValue.
 * setDecodedValue with a non-null value, and setContainedValue with any value, drop the raw bytes,
 * while pokeDecodedValue leaves them. Equality, cloning and printing each work from whichever form
 * is present.
 */
package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;

public class ContainingOctetString<T extends com.obvivia.asn1.AbstractData>
        extends com.obvivia.asn1.OctetString implements com.obvivia.asn1.PDUContainer<T>
{
    protected T mDecodedValue = null;
    public ContainingOctetString()
    {
    }
    public ContainingOctetString(byte[] bytes)
    {
        super(bytes);
    }
    public ContainingOctetString(T aValue)
    {
        setDecodedValue(aValue);
    }
    @Override
    public final T getDecodedValue()
    {
        return mDecodedValue;
    }
    /**
     * A null argument keeps any raw bytes, so clearing the contained value here does not lose
     * them.
     */
    @Override
    public final void setDecodedValue(T aValue)
    {
        if(aValue != null)
            mValue = null;
        mDecodedValue = aValue;
    }
    public T getContainedValue()
    {
        return mDecodedValue;
    }
    public void setContainedValue(T aValue)
    {
        mValue = null;
        mDecodedValue = aValue;
    }
    /**
     * Sets the contained value without clearing mValue, so both forms may then be present.
     */
    public final void pokeDecodedValue(T decodedValue)
    {
        mDecodedValue = decodedValue;
    }
    @Override
    public final boolean abstractEqualTo(AbstractData aObj)
    {
        return equalTo((ContainingOctetString)aObj);
    }
    /**
     * Tries raw bytes first, then contained values, and otherwise requires both fields to be the
     * same references, such as both null; bytes on one side against only a contained value on the
     * other is unequal.
     */
    public final boolean equalTo(ContainingOctetString aObj)
    {
        if(aObj == null)
            return false;
        if(mValue != null && aObj.mValue != null)
            return super.equalTo(aObj);
        if(mDecodedValue != null && aObj.mDecodedValue != null)
            return mDecodedValue.abstractEqualTo(aObj.mDecodedValue);
        return mValue == aObj.mValue && mDecodedValue == aObj.mDecodedValue;
    }
    /**
     * The contained value is cloned as well, so changing the copy's value leaves the original
     * untouched.
     */
    public ContainingOctetString clone()
    {
        ContainingOctetString copy = (ContainingOctetString)super.clone();
        if(mDecodedValue != null)
            copy.mDecodedValue = (T)mDecodedValue.clone();
        return copy;
    }
    /**
     * Prefixes the contained value with "CONTAINING "; with no contained value it falls back to
     * the octet string's own printing.
     */
    public void printValue(DataPrinter aPrinter, java.io.PrintWriter aWriter)
            throws Exception
    {
        if(mDecodedValue != null)
        {
            aWriter.print("CONTAINING ");
            mDecodedValue.printValue(aPrinter, aWriter);
        }
        else
        {
            super.printValue(aPrinter, aWriter);
        }
    }
}
