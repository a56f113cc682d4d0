/*
 * Bit string that holds either raw bytes with a significant-bit count or an already decoded
 * AbstractData value. setDecodedValue clears the raw bytes and resets the bit count to 0, which
 * leaves the decoded value as the only content. The ByteStorage constructors set the raw form and
 * leave the decoded value null. equalTo compares like with like: raw against raw through the
 * superclass, and decoded against decoded through abstractEqualTo.
 */
package com.obvivia.asn1;

import com.obvivia.metadata.ContainingBitStringInfo;
import com.obvivia.metadata.QName;
import com.obvivia.metadata.Tags;
import com.obvivia.metadata.TypeInfo;

public class HugeContainingBitString extends HugeBitString implements Sizeable, PDUContainer
{
    protected AbstractData mDecodedValue = null;

    public HugeContainingBitString()
    {
    }

    public HugeContainingBitString(AbstractData decodedValue)
    {
        setDecodedValue(decodedValue);
    }

    public HugeContainingBitString(ByteStorage byt)
    {
        super(byt);
        // Every byte counts as significant; for example, 3 bytes of storage give 24 bits.
        mSignificantBits = (int)byt.getSize() * 8;
    }

    public HugeContainingBitString(ByteStorage byt, int significantBits)
    {
        super(byt);
        mSignificantBits = significantBits;
    }

    /**
     * Throws ClassCastException when cc is not a HugeContainingBitString.
     */
    public final boolean abstractEqualTo(AbstractData cc)
    {
        return equalTo((HugeContainingBitString)cc);
    }

    public Object clone()
    {
        HugeContainingBitString cb = (HugeContainingBitString)super.clone();
        cb.mSignificantBits = mSignificantBits;
        // The copy gets its own clone of the decoded value instead of the reference that
        // super.clone left in place.
        if (mDecodedValue != null)
            cb.mDecodedValue = (AbstractData)mDecodedValue.clone();
        return cb;
    }

    public final boolean equalTo(HugeContainingBitString hugeContainingBitString)
    {
        if (this == hugeContainingBitString)
            return true;
        // A raw operand never equals a decoded one. Two operands with neither form are unequal
        // unless they are the same object.
        if (hugeContainingBitString == null)
            return false;
        else if ((mValue != null) && (hugeContainingBitString.mValue != null))
            return super.equalTo(hugeContainingBitString);
        else if ((mValue == null) && (hugeContainingBitString.mValue == null))
            if ((mDecodedValue != null) && (hugeContainingBitString.mDecodedValue != null))
                return mDecodedValue.abstractEqualTo(hugeContainingBitString.mDecodedValue);
            else
                return false;
        else
            return false;
    }

    public final AbstractData getDecodedValue()
    {
        return mDecodedValue;
    }

    public static TypeInfo getStaticTypeInfo()
    {
        return c_typeinfo;
    }

    public TypeInfo getTypeInfo()
    {
        return c_typeinfo;
    }

    public final Object selectPrimitive(AbstractDataVisitor visitor)
    {
        return visitor.getPrimitive(this);
    }

    public final void setDecodedValue(AbstractData decodedValue)
    {
        mValue = null;
        mSignificantBits = 0;
        mDecodedValue = decodedValue;
    }

    /**
     * Type metadata with the builtin name BIT STRING; both type-info getters return it.
     */
    private static final ContainingBitStringInfo c_typeinfo = new ContainingBitStringInfo(new Tags(new short[] {
        3
    }), new QName("com.obvivia.asn1", "HugeContainingBitString"), new QName("builtin", "BIT STRING"), 0, null, null, null, null, null);

}
