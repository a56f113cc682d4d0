package com.obvivia.asn1;

import com.obvivia.util.ByteTool;

import java.util.Arrays;

/**
 * This is the base class for types holding a byte array value.
 *
 */
public abstract class AbstractBinary extends AbstractData {

    /**
     * Byte array value
     */
    protected byte[] mValue = null;

    /**
     * Creates an instance with an empty value.
     */
    protected AbstractBinary()
    {
        // The default is an empty array, so byteArrayValue is non-null until delete or
        // setValue(null).
        mValue = new byte[0];
    }

    /**
     * Creates an instance with the given value.
     *
     * @param value a byte array.
     */
    protected AbstractBinary(byte[] value)
    {
        // The caller's array is stored as is. Later changes to it change this value.
        mValue = value;
    }

    public void setValue(byte[] value)
    {
        mValue = value;
    }

    public final byte[] byteArrayValue()
    {
        return mValue;
    }

    protected final boolean doEqualTo(AbstractBinary obj)
    {
        return obj != null && compareByteArrays(this, mValue, obj, obj.mValue);
    }

    /**
     * Compares the byte arrays of two objects.
     */
    protected static boolean compareByteArrays(AbstractData obj1, byte[] a1, Object obj2, byte[] a2)
    {
        // A null or identical obj2 is equal only when it is this very object.
        if (obj2 == null || obj1 == obj2)
        {
            return obj1 == obj2;
        }
        // The ternary binds looser than ||. An identical array, or either one null, is decided by
        // reference; otherwise the contents are compared.
        return (a1 == a2)
                || (a1 == null || a2 == null) ? a1 == a2 : ByteTool.compare(a1, a2);
    }

    @Override
    public Object clone()
    {
        AbstractBinary result = (AbstractBinary) super.clone();

        // The clone gets its own array, so changing one value leaves the other unchanged.
        if (mValue != null)
            result.mValue = ByteTool.copy(mValue);

        return result;
    }

    /**
     * Deletes this instance of the class, freeing any internal memory used, if needed.
     */
    @Override
    public void delete()
    {
        mValue = null;
    }

    /**
     * Creates hash code of this object to be used by a hash table class.
     */
    @Override
    public int hashCode()
    {
        int hash = 5;
        // Built from the array contents, so values with equal bytes hash alike.
        hash = 67 * hash + (this.mValue != null ? Arrays.hashCode(this.mValue) : 0);
        return hash;
    }
}
