/*
 * Base for enumerated values in which each named value is one shared instance: equality is by
 * identity, clone returns the instance itself, and deserialization swaps in the shared instance.
 * Subclasses supply the named instances and the index lookup. Unknown enumerators compare equal to
 * each other and sort after every known value.
 */
package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.PrintWriter;

/**	A superclass for the classes that contain values 
    that are in the form of enumeration.
 */
public abstract class Enumerated extends AbstractData
{
   	public Enumerated()
    {
    }

   	public Enumerated(long n)
    {
	    mValue = n;
	}
    
    public final long longValue()
    {
        return mValue;
    }
    
    public abstract int indexOf();
    public abstract Enumerated[] getNamedNumbers();
    
    /** Binary search for a named number with the given value; returns -1 if absent. */
    protected static int indexOfValue(long num,
                                      Enumerated[] namedNum,
                                      int first,
                                      int last)
    {
       	// The range is half-open, [first, last), and namedNum must be sorted by value in ascending
       	// order. For example, with values {1,3,7}, range 0 to 3 and num 4: mid 1 gives 3<4 so
       	// lo=2, mid 2 gives 7>4 so hi=2, and the loop ends returning -1.
       	int	lo = first;
        int hi = last;
        
        while (lo < hi) {
            int    mid = (lo + hi) >> 1;
            long    midVal = namedNum[mid].longValue();
            
            if (midVal == num)
                return mid;
            else {
                if (midVal < num) {
                    lo = mid + 1;
                }
                else {
                    hi = mid;
                }
            }
        }
        
        return -1;
	}
    
    public final boolean abstractEqualTo(AbstractData anotherValue)
    {
        return equalTo((Enumerated)anotherValue);
    }
    
   	public final boolean equalTo(Enumerated obj)
    {
        checkCompatibility(obj);
        
        // treat unknown enumerators
        if (isUnknownEnumerator() && obj.isUnknownEnumerator()) {
            return true;
        }
        
        if (!isUnknownEnumerator() && !obj.isUnknownEnumerator()) {
            // Identity works only because each known value has a single instance, which clone and
            // readResolve preserve.
            return this == obj;
        }
        else {
            return false;
        }
    }
    
    public final int compareTo(Enumerated obj)
    {
        checkCompatibility(obj);
        
        // treat unknown enumerators
        if (isUnknownEnumerator() && obj.isUnknownEnumerator()) {
            return 0;
        }
        if (isUnknownEnumerator()) {
            return 1;
        }
        else if (obj.isUnknownEnumerator()) {
            return -1;
        }
        
        if (this == obj) {
            return 0;
        }
        
	    // Known values are ordered by their number; two distinct instances with the same number
	    // compare as 0.
	    if (mValue < obj.mValue) {
	        return -1;
	    }
        else {
	        if (mValue > obj.mValue)
		        return 1;
	    }
        return 0;
    }
    
    public Object clone()
    {
        return this;
    }
    
    public boolean isUnknownEnumerator()
    {
        return false;
    }
    
    public String name()
    {
        return null;
    }
    
    public Enumerated getUnknownEnumerator()
    {
        return null;
    }

    
   	public int hashCode() 
    { 
        // The cast keeps only the low 32 bits of the long value.
        return (int)mValue; 
    }
    
    final void checkCompatibility(Enumerated obj)
    {
        if (obj == null) {
            return;
        }
        
        // The argument must be of this object's runtime class or a subclass of it; a null argument
        // passes unchecked.
        if (!this.getClass().isInstance(obj)) {
            throw new ClassCastException(obj.getClass().getName());
        }
    }
    
   	public Object readResolve()
        throws ObjectStreamException 
    {
        Enumerated e = null;
        // A negative index means the value is not among the named numbers, so the unknown
        // enumerator is used; if the subclass has none, deserialization fails.
        int i = indexOf();
        
        if (i < 0) {
            e = getUnknownEnumerator();
        }
        else {
            e = getNamedNumbers()[i];
        }
        
        if (e == null) {
            throw new InvalidObjectException(
                "value not among enumerated: " + mValue);
        }
        
        return e;
    }
    
    public String getTypeName() { return "ENUMERATED"; }
    
    public void printValue(DataPrinter thePrinter, 
                       PrintWriter theWriter) throws Exception {
        thePrinter.print(this, theWriter);
    }
    
    protected long mValue;
}
