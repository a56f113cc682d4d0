/*
 * Holds one signed 64-bit value behind the AbstractData interface. Constructors and setters widen
 * short and int into one long field, and accessors narrow it back. Equality, ordering and hashing
 * all look only at that field.
 */
package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;

import java.io.PrintWriter;

public class INTEGER extends AbstractData implements Comparable
{
    protected long mValue;

    @Override
    public INTEGER clone()
    {
        return (INTEGER)super.clone();
    }

    public INTEGER()
    {
    }

    public INTEGER(short value)
    {
        mValue = value;
    }

    public INTEGER(int value)
    {
        mValue = value;
    }

    public INTEGER(long value)
    {
        mValue = value;
    }

    public final void setValue(short value)
    {
        mValue = value;
    }

    public final void setValue(int value)
    {
        mValue = value;
    }

    public final void setValue(long value)
    {
        mValue = value;
    }

    public final short shortValue()
    {
        // Narrowing keeps only the low bits, so a value of 65536 gives shortValue 0.
        return (short)mValue;
    }

    public final int intValue()
    {
        return (int)mValue;
    }

    public final long longValue()
    {
        return mValue;
    }

    public INTEGER[] getNamedNumbers()
    {
        return null;
    }

    /**
     * Binary search on mValue, so namedNumbers must be sorted ascending. Returns the index, or -1
     * when absent or empty. For example, searching 9 in [1,5,9]: m=1 gives 5, so l=2; then m=2
     * matches and 2 is returned.
     */
    public static int indexOfValue(long value, INTEGER[] namedNumbers)
    {
        int l = 0;
        int r = namedNumbers.length;
        while (l < r)
        {
            int m = (l+r)>>1;
            long mv = namedNumbers[m].mValue;
            if (mv == value)
                return m;
            else if (mv < value)
                l = m+1;
            else
                r = m;
        }
        return -1;
    }

    @Override
    public final boolean abstractEqualTo(AbstractData other)
    {
        // The cast throws ClassCastException when other is not an INTEGER.
        return equalTo((INTEGER)other);
    }

    public final boolean equalTo(INTEGER other)
    {
        return (this == other) || (other != null && this.mValue == other.mValue);
    }

    @Override
    public final int abstractCompareTo(AbstractData other)
    {
        if (this == other)
            return 0;
        if (other == null)
            throw new NullPointerException();
        return compareTo((INTEGER)other);
    }

    public final int compareTo(INTEGER other)
    {
        if (this == other)
            return 0;
        // Comparing with < and > keeps the result at -1, 0 or 1 with no long overflow. A null
        // other throws NullPointerException here.
        return this.mValue < other.mValue ? -1 : this.mValue > other.mValue ? 1 : 0;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        // XOR of the high and low 32-bit halves folds the long into an int, as Long.hashCode does.
        hash = 17*hash + (int)(this.mValue ^ (this.mValue >>> 32));
        return hash;
    }

    @Override
    public String getTypeName()
    {
        return "INTEGER";
    }

    @Override
    public void printValue(DataPrinter printer, PrintWriter out) throws Exception
    {
        printer.print(this, out);
    }

}
