package com.obvivia.asn1;

public abstract class InfoObject extends Sequence
{
    /** This index defines which field in the OBJECT CLASS is marked UNIQUE
     *  on itself.
     */
    protected int mUniqueFieldIndex = -1;

    /**
     * Returns null here. InstanceOf overrides this to build a fresh component for the field.
     */
    public AbstractData createInstance(int fieldIndex)
    {
        return null;
    }

    public int getUniqueFieldIndex()
    {
        return mUniqueFieldIndex;
    }
}
