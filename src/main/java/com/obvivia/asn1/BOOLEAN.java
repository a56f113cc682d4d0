package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;

import java.io.PrintWriter;

/**
 * Wrapper class for a primitive boolean type.
 */
public class BOOLEAN extends AbstractData
{
    /** Representation of a BOOLEAN value {@code true}. */
    public static final BOOLEAN TRUE = new BOOLEAN(true);
    
    /** Representation of a BOOLEAN value {@code false}. */
    public static final BOOLEAN FALSE = new BOOLEAN(false);
    
    /** The value of a boolean data type. */
    protected boolean mValue;
    
    public BOOLEAN clone()
    {
        return (BOOLEAN)super.clone();
    }
        
    /**
     * Default constructor.
     */
    public BOOLEAN()
    {
    }
    
    /**
     * Constructs and initializes the object to the specified boolean value.
     * @param value the initial value
     */
    public BOOLEAN(boolean value)
    {
        mValue = value;
    }
    
    /**
     * Sets the value of this object to the specified boolean value.
     * @param value the new value
     */
    public final void setValue(boolean value)
    {
        mValue = value;
    }
    
    /**
     * Returns a boolean representation of the value.
     * @return the value of this ASN.1 object
     * @see #setValue(boolean)
     */
    public final boolean booleanValue()
    {
        return mValue;
    }
    
    final public boolean abstractEqualTo(AbstractData object)
    {
        // Any non-BOOLEAN argument makes this cast throw ClassCastException. A null argument
        // passes the cast and equalTo returns false for it.
        return equalTo((BOOLEAN)object);
    }
    
    /**
     * Compares this object to the specified object.
     * @param object the object with which to compare
     * @return {@code true} if the objects have the same ASN.1 encoding,
     * otherwise {@code false}
     */
    final public boolean equalTo(BOOLEAN object)
    {
        // A null argument gives false rather than an exception.
        return object != null && mValue == object.mValue;
    }
    
    public int hashCode()
    {
        // Follows equalTo: equal values always hash alike, and there are only two possible hashes.
        return mValue ? 1 : 0;
    }

    public String getTypeName()
    {
        return "BOOLEAN";
    }
    
    public void printValue(DataPrinter printer, PrintWriter writer) throws Exception
    {
        // Passing this with its static type lets overload resolution pick the printer method for
        // BOOLEAN.
        printer.print(this, writer);
    }
}
