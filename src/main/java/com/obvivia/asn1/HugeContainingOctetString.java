/*
 * Octet string that holds either raw bytes or an already decoded AbstractData value.
 * setDecodedValue drops the raw bytes, while the ByteStorage constructor sets them and leaves the
 * decoded value null. clone copies the decoded value through its own clone. equalTo compares like
 * with like: raw against raw through the superclass, and decoded against decoded through
 * abstractEqualTo.
 */
package com.obvivia.asn1;

import com.obvivia.metadata.ContainingOctetStringInfo;
import com.obvivia.metadata.QName;
import com.obvivia.metadata.Tags;
import com.obvivia.metadata.TypeInfo;

public class HugeContainingOctetString extends HugeOctetString implements Sizeable, PDUContainer
{
    protected AbstractData mDecodedValue = null;

    public HugeContainingOctetString()
    {
    }

    public HugeContainingOctetString(AbstractData decodedValue)
    {
        setDecodedValue(decodedValue);
    }

    public HugeContainingOctetString(ByteStorage byt)
    {
        super(byt);
    }

    public final boolean abstractEqualTo(AbstractData cc)
    {
        // Throws ClassCastException when cc is not a HugeContainingOctetString.
        return equalTo((HugeContainingOctetString)cc);
    }

    public Object clone()
    {
        HugeContainingOctetString co = (HugeContainingOctetString)super.clone();
        if (mDecodedValue != null)
            co.mDecodedValue = (AbstractData)mDecodedValue.clone();
        return co;
    }

    public final boolean equalTo(HugeContainingOctetString hugeContainingOctetString)
    {
        if (this == hugeContainingOctetString)
            return true;
        // A raw operand never equals a decoded one. Two operands with neither form are unequal
        // unless they are the same object.
        if (hugeContainingOctetString == null)
            return false;
        else if ((mValue != null) && (hugeContainingOctetString.mValue != null))
            return super.equalTo(hugeContainingOctetString);
        else if ((mValue == null) && (hugeContainingOctetString.mValue == null))
            if ((mDecodedValue != null) && (hugeContainingOctetString.mDecodedValue != null))
                return mDecodedValue.abstractEqualTo(hugeContainingOctetString.mDecodedValue);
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
        // Clearing mValue makes the decoded value the only content, which steers equalTo to its
        // decoded branch.
        mValue = null;
        mDecodedValue = decodedValue;
    }

    /**
     * Type metadata with the builtin name OCTET STRING; both type-info getters return it.
     */
    private static final ContainingOctetStringInfo c_typeinfo = new ContainingOctetStringInfo(new Tags(new short[] {
        4
    }), new QName("com.obvivia.asn1", "HugeContainingOctetString"), new QName("builtin", "OCTET STRING"), 0, null, null, null, null);

}
