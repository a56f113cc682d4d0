/*
 * BIT STRING that can hold either its raw bits or a contained value of type T in mDecodedValue.
 * setDecodedValue with a non-null value, and setContainedValue with any value, drop the raw bits
 * and set the bit count to zero. Equality, cloning and printing each work from whichever form is
 * present.
 */
package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;

public class ContainingBitString<T extends com.obvivia.asn1.AbstractData>
        extends com.obvivia.asn1.BitString implements com.obvivia.asn1.PDUContainer<T>
{
    protected T mDecodedValue = null;
    public ContainingBitString()
    {
    }
    public ContainingBitString(byte[] bytes)
    {
        super(bytes);
    }
    public ContainingBitString(byte[] bytes, int significantBits)
    {
        super(bytes, significantBits);
    }
    public ContainingBitString(T aValue)
    {
        setDecodedValue(aValue);
    }
    @Override
    public final T getDecodedValue()
    {
        return mDecodedValue;
    }
    /**
     * A null argument leaves the raw bits in place, so clearing the contained value this way keeps
     * an existing bit string; setContainedValue clears the bits in every case.
     */
    @Override
    public final void setDecodedValue(T aValue)
    {
        if(aValue != null)
        {
            mValue = null;
            mSignificantBits = 0;
        }
        mDecodedValue = aValue;
    }
    public T getContainedValue()
    {
        return mDecodedValue;
    }
    public void setContainedValue(T aValue)
    {
        mValue = null;
        mSignificantBits = 0;
        mDecodedValue = aValue;
    }
    /**
     * Sets the contained value without touching the raw bits, so both forms can be present
     * afterwards.
     */
    public final void pokeDecodedValue(T decodedValue)
    {
        mDecodedValue = decodedValue;
    }
    @Override
    public final boolean abstractEqualTo(AbstractData aObj)
    {
        return equalTo((ContainingBitString)aObj);
    }
    /**
     * Compares raw bits when both sides have them, then contained values when both have those;
     * otherwise the two are equal only if both fields are the same references, so raw bits on one
     * side and only a contained value on the other compare unequal.
     */
    public final boolean equalTo(ContainingBitString aObj)
    {
        if(aObj == null)
            return false;
        if(this.mValue != null && aObj.mValue != null)
            return super.equalTo(aObj);
        if(this.mDecodedValue != null && aObj.mDecodedValue != null)
            return this.mDecodedValue.abstractEqualTo(aObj.mDecodedValue);
        return this.mValue == aObj.mValue && this.mDecodedValue == aObj.mDecodedValue;
    }
    /**
     * Deep-copies the contained value after super.clone, so the copy and the original do not share
     * it.
     */
    public ContainingBitString clone()
    {
        ContainingBitString copy = (ContainingBitString)super.clone();
        if(this.mDecodedValue != null)
            copy.mDecodedValue = (T)mDecodedValue.clone();
        return copy;
    }
    /**
     * Prints "CONTAINING " and then the contained value when there is one; otherwise prints the
     * plain bit string.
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
