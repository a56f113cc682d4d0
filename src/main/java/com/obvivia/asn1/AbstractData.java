package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;
import com.obvivia.asn1printer.DataPrinterException;
import com.obvivia.util.ASN1ValueFormat;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 * The root class for all the generated types.
 */
public abstract class AbstractData extends ASN1Object implements Cloneable, Serializable {

    /**
     * Flag returned when one value is less than another in comparison methods.  The value is
     * -1.
     */
    public static final int LESS_THAN = -1;

    /**
     * Flag returned when one value is equal to  another in comparison methods.  The value is
     * 0.
     */
    public static final int EQUALS = 0;

    /**
     * Flag returned when one value is greater than another in comparison methods.  The value is
     * 1.
     */
    public static final int GREATER_THAN = 1;

    protected AbstractData()
    {
    }

    /**
     * Compares this value with another value for equality.
     *
     * @param other the value to compare with.
     * @return true if the values are equal.
     */
    public abstract boolean abstractEqualTo(AbstractData other);

    /**
     * Not supported.
     *
     * @return never returns.
     * @throws UnsupportedOperationException always.
     */
    public ASN1Type get_ASN1Type()
    {
        throw new UnsupportedOperationException( "get_ASN1Type() is not supported" );
    }

    /**
     * Compares this object with the specified object for equality. It
     * just invokes the <code>abstractEqualTo</code> method.
     *
     * <p>When the class of the object being compared is not the class of this
     * object or one extended from it, the other object's
     * <code>abstractEqualTo</code> is used. This keeps the comparison symmetric
     * when base and derived objects are compared in an arbitrary order.
     */
    @Override
    public boolean equals(Object obj)
    {
        // Any non-AbstractData argument ends in a ClassCastException and yields false.
        try
        {
            if (obj == null)
                return false;

            AbstractData other = (AbstractData) obj;
            // The comparison is delegated to the more derived of the two classes, so a.equals(b)
            // and b.equals(a) run the same abstractEqualTo.
            return getClass().isAssignableFrom(other.getClass()) ? abstractEqualTo(other) : other.abstractEqualTo(this);
        } catch (ClassCastException ex)
        {
            return false;
        }
    }

    /**
     * Invokes the <code>validate</code> method if this object is a PDU;
     * otherwise throws <code>ValidateNotSupportedException</code>.
     *
     * @return Returns <code>true</code> if valid.
     */
    public final boolean isValid() throws ValidateNotSupportedException, ValidateFailedException
    {
        // Only PDU types can be validated; all others throw before validate is called.
        if (!isPDU())
            throw new ValidateNotSupportedException();

        return validate();
    }

    /**
     * Validates the constraints of this object. The default returns <code>true</code>.
     *
     * @return If the object is valid, this method returns <code>true</code>.
     */
    public boolean validate() throws ValidateFailedException
    {
        return true;
    }

    /**
     * Returns <code>true</code> if this object is a PDU type and can be encoded as  a
     * valid ASN.1 type.
     */
    public boolean isEncodable()
    {
        // By default only PDUs are encodable.
        return isPDU();
    }

    /**
     * Returns <code>true</code> if this object is a PDU type. The default returns
     * <code>false</code>.
     */
    public boolean isPDU()
    {
        return false;
    }

    public void printValue(DataPrinter printer, PrintWriter pw) throws Exception
    {
        // Prints Object's identity form; it avoids this class's toString, which would go through
        // DataPrinter.
        pw.print(super.toString());
    }

    /**
     * Returns the type name of this object. The default returns null.
     *
     * @return the type name of this object.
     */
    public String getTypeName()
    {
        return null;
    }

    /**
     * Delete the value. No member fields in AbstractData are deleted.
     */
    public void delete()
    {
    }

    @Override
    public int hashCode()
    {
        // A constant hash stays consistent with any equals a subclass defines, at the cost of hash
        // spread. Subclasses holding values override it.
        return 0;
    }

    /**
     * Returns an object to be used in place of this one during XML persistence.
     * Returning null results in this object being used normally.
     * @return the object to introspect into during XML persistence.
     */
    public Object getXMLProperties()
    {
        return null;
    }

    /**
     * Prints this object to a string.
     *
     * @return a String representation of this object, or null if printing fails.
     */
    @Override
    public String toString()
    {
        DataPrinter printer = new DataPrinter();
        try
        {
            // Returns null rather than throwing when printing fails, so callers must handle null.
            return printer.print( this );
        } catch ( DataPrinterException ex )
        {
            return null;
        }
    }

    /**
     * Prints this object to a string. The type of string represention is
     * identified by a value contained in the <code>ASN1ValueFormat</code> object.
     *
     * @param format A value from ASN1ValueFormat defining the string formatter to use.
     * @return A string representation of this object, or null if printing fails.
     */
    public final String toString(ASN1ValueFormat format)
    {
        DataPrinter printer = new DataPrinter();
        // The format must be applied before printing.
        printer.configure( format );
        try
        {
            return printer.print( this );
        } catch ( DataPrinterException ex )
        {
            return null;
        }
    }

    public boolean hasType( ASN1Type type ) {
        return false;
    }
}
