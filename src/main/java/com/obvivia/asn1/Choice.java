package com.obvivia.asn1;

/**
 * Root class for the ASN.1 CHOICE type.
 */
public abstract class Choice extends AbstractData
{
    protected AbstractData mChosenValue;
    /**
     * This is 0 after default construction and again after delete.
     */
    protected int mChosenFlag = 0;

    /**
     * Default constructor.
     */
    public Choice()
    {
    }
    
    /**
     * Constructs and initializes the object to the specified object.
     * @param value the initial value
     */
    public Choice(AbstractData value)
    {
        // The flag stays 0 here, so flag and value can disagree until setChosenFlag is called.
        this.mChosenValue = value;
    }
    
    /**
     * Constructs and initializes the object to the specified object and flag.
     * @param value object to which the AbstractData is to be set
     * @param flag flag that identifies the alternative
     */
    public Choice(AbstractData value, int flag)
    {
        this.mChosenValue = value;
        mChosenFlag = flag;
    }

    /**
     * Creates an instance of a choice item associated with a corresponding flag.
     * @param flag tells which one of the items needs to be created
     * @return AbstractData created according to the definition of the alternative with the 
     *   specified flag number
     */
    public AbstractData createInstance(int flag)
    {
        // The base class always throws, so only an override can create alternatives.
        throw new UnsupportedOperationException("Not supported.");
    }
    
    /**
     * Gets the flag of a chosen value. Each chosen value in the CHOICE type is
     * associated with a unique flag.
     * @return flag that identifies value in this CHOICE
     * @see #setChosenFlag(int)
     */
    final public int getChosenFlag()
    {
        return mChosenFlag;
    }

    /**
     * Gets the value stored in this CHOICE type.
     * @return the value stored in CHOICE
     */
    public AbstractData getChosenValue()
    {
        return mChosenValue;
    }

    /**
     * Returns the stored value directly, bypassing any override of {@link #getChosenValue()}.
     */
    final public AbstractData getTrueChosenValue()
    {
        return mChosenValue;
    }

    /**
     * Sets the flag that identifies an alternative of the CHOICE type.
     * @param flag number that identifies the value 
     * @see #getChosenFlag()
     */
    public void setChosenFlag(int flag)
    {
        mChosenFlag = flag;
    }
    
    /**
     * Sets a value chosen in this CHOICE.
     * @param value a value to store 
     */
    public void setChosenValue(AbstractData value)
    {
        // The flag is not updated. Callers must set both to keep them consistent.
        this.mChosenValue = value;
    }
    
    final public boolean abstractEqualTo(AbstractData object)
    {
        return equalTo((Choice)object);
    }
        
    /**
     * Compares this object to the specified object.
     * @param object the object with which to compare
     * @return {@code true} if the objects are the same or have the same ASN.1 encoding,
     * otherwise {@code false}
     */
    final public boolean equalTo(Choice object)
    {
        if(this == object) return true;
        if(object == null) return false;
        // Different flags are never equal, even when the values would compare equal.
        if(mChosenFlag != object.mChosenFlag)
            return false;
        
        // Equal flags are relied on to mean both values have the same type, because
        // abstractEqualTo implementations such as BOOLEAN's cast their argument.
        if(mChosenValue != null && object.mChosenValue != null)
            return mChosenValue.abstractEqualTo(object.mChosenValue);
        
        // Both values null counts as equal, and exactly one null as unequal.
        return(mChosenValue == null && object.mChosenValue == null);
    }
    
    public Object clone()
    {
        Choice chc = (Choice)super.clone();
        // The clone gets its own copy of the chosen value instead of sharing the object with the
        // source.
        if(mChosenValue != null)
            chc.mChosenValue = (AbstractData)mChosenValue.clone();
        chc.mChosenFlag = mChosenFlag;
        return chc;
    }
    
    /**
     * Always returns {@code false}.
     */
    public boolean hasUnknownExtension()
    {
        return false;
    }

    public void delete()
    {
        // The value is deleted before it is dropped, and the flag returns to 0, matching the
        // default-constructed state.
        if(mChosenValue != null)
        {
            mChosenValue.delete();
            mChosenValue = null;
        }
        mChosenFlag = 0;
    }
    
    public String getTypeName()
    {
        return "CHOICE";
    }
    
    public int hashCode()
    {
        // Built from the same two parts that equalTo compares. A null value adds 0.
        int hashCode = mChosenFlag;
        hashCode += (mChosenValue != null) ? mChosenValue.hashCode() : 0;
        return hashCode;
    }
}
