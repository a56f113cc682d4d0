/*
 * Holds an unsigned 64-bit integer in a signed long, so values of 2^63 and above sit in mValue as
 * negatives, and ordering, division and decimal output go through the unsigned helpers
 * unsigned_cmp, unsigned_div and toString(long). Narrower setters zero-extend negative input, and
 * the String constructor parses decimal digits with an overflow test. Each arithmetic method
 * returns a new object and leaves this one unchanged.
 */
package com.obvivia.asn1;

public class UNSIGNED extends AbstractData implements Comparable {
	
	protected long mValue;
	
	public UNSIGNED() {
	}
	public UNSIGNED(short newValue) {
		setValue(newValue);	
	}
	public UNSIGNED(int newValue) {
		setValue(newValue);
	}
	public UNSIGNED(long newValue) {
		setValue(newValue);	
	}
	
	public UNSIGNED(String decimalString) {
        // An empty string leaves 0; a sign or any other non-digit raises NumberFormatException.
        long bigint = 0;
        for (int i = 0 ; i < decimalString.length() ; i++) {
            char c = decimalString.charAt(i);
            int d = Character.digit(c, 10);

            if (d == -1) 
                throw new NumberFormatException();
            // 1844674407370955161 * 10 + 5 is the largest unsigned 64-bit value.
            if (unsigned_cmp(bigint, 1844674407370955161L) > 0
                    || (bigint == 1844674407370955161L && d > 5))
                throw new ArithmeticException("numeric overflow");
            // After "18446744073709551615" bigint is -1 as a signed long; a further digit is
            // refused only because the unsigned test above ranks -1 above the limit.
            bigint = bigint * 10 + d;
        }
        this.mValue = bigint;
	}
	
    public final void setValue(short newValue) { 
    	mValue = newValue; 
    	// Adding 2^16 to a negative short zero-extends it, so -1 becomes 65535; the int setter
    	// below does the same with 2^32.
    	if (mValue < 0) 
    		mValue += 0x10000L; 
    }
    public final void setValue(int newValue) { 
    	mValue = newValue; 
    	if (mValue < 0) 
    		mValue += 0x100000000L; 
    }
    public final void setValue(long newValue) { 
    	mValue = newValue;
    }

    public final short shortValue() { 
    	return (short)this.mValue; 
    }
    public final int intValue() { 
    	return (int)this.mValue; 
    }
    public final long longValue() { 
    	return this.mValue; 
    }
    
    /**
     * Hook for returning this item's named numbers
     */
    public INTEGER[] getNamedNumbers() {
    	return null;
    }
    
    /**
     * Get the index of the given value from the array of named numbers
     */
    public static int indexOfValue(long value, INTEGER[] values) {
        // Binary search that needs values sorted ascending by signed mValue; returns the index
        // found or -1, also for an empty array.
        int low = 0;
        int high = values.length;
        
        while (low < high) {
	        final int mid = (low + high) >> 1;
	        final long midVal = values[mid].mValue;
	        
	        if (midVal == value)
	            return mid;
	
	        if (midVal < value)
	            low = mid + 1;
	        else
	            high = mid;
        }
        return -1;  // value not found.
    }
	
	public UNSIGNED add(UNSIGNED param)	{
		return new UNSIGNED(param.mValue + this.mValue);
	}
	
	public UNSIGNED subtract(UNSIGNED param) {
		long value = 0;
		// Takes the smaller from the larger under unsigned order, so both 5 - 3 and 3 - 5 give 2.
		if (this.compareTo(param) < 0)
			value = param.mValue - this.mValue;
		else
			value = this.mValue - param.mValue;
		return new UNSIGNED(value);
	}
	
	public UNSIGNED multiply(UNSIGNED param) {
		return new UNSIGNED(this.mValue * param.mValue);
	}
	
	public static long[] unsigned_div(long dividend, long divisor) {
        long quotient;
        long remainder;
        if (divisor == 0)
            throw new ArithmeticException("divide by 0");
        // Handled apart because the general path halves the divisor, which would leave d2 at 0.
        if (divisor == 1) {
            quotient = dividend;
            remainder = 0;
        } else if (dividend > 0 && divisor > 0) {
            quotient = dividend / divisor;
            remainder = dividend % divisor;
        } else {
            // Halving makes both operands non-negative for signed division, giving dividend =
            // quotient * 2*d2 + remainder, which is already the answer for an even divisor.
            long q1 = dividend >>> 1;
            long d2 = divisor >>> 1;
            quotient = q1 / d2;
            remainder = ((q1 % d2) << 1) + (dividend & 1);
            // An odd divisor is 2*d2 + 1, so remainder must drop by quotient; when that would go
            // negative, quotient falls by q and remainder grows by q * divisor.
            if ((divisor & 1) == 1) {
                if (unsigned_cmp(remainder, quotient) >= 0) {
                    remainder -= quotient;
                } else {
                    long q;
                    // A negative divisor is at least 2^63, so the true quotient is 0 or 1; for -2
                    // over -1, quotient 1 and remainder 0 become quotient 0 and remainder -2, that
                    // is 2^64-2.
                    if (divisor < 0) {
                        q = 1;
                    } else {
                    	q = (quotient - remainder - 1) / divisor + 1;
                    }
                    remainder = q * divisor + remainder - quotient;
                    quotient -= q;
                }
            }
        }
        long[] result = new long[2];
        result[0] = quotient;
        result[1] = remainder;
        return result;
	}
	
	public static int unsigned_cmp(long x, long y) {
        if (x == y)
            return 0;
        // the signed result is inverted when the signs differ
        final boolean outcome = (x < y) ^ ((x < 0) != (y < 0));
        // For x = -1 and y = 1 the outcome is false and 1 is returned, since -1 stands for 2^64-1.
        return (outcome) ? -1 : 1;
    }
	
	public UNSIGNED divide(UNSIGNED param) {
		// Throws ArithmeticException on a zero divisor; remainder repeats the same division and
		// keeps the other half.
		long result[] = unsigned_div(mValue, param.mValue);
		return new UNSIGNED(result[0]);
	}
	
	public UNSIGNED remainder(UNSIGNED param) {
		long result[] = unsigned_div(mValue, param.mValue);
		return new UNSIGNED(result[1]);
	}
	
	public UNSIGNED shiftLeft(int shift) {
		return new UNSIGNED(this.mValue << shift);
	}
	
	public UNSIGNED shiftRight(int shift) {
		return new UNSIGNED(this.mValue >>> shift);
	}
	
	public int compareToUnsigned(long val) {
		return unsigned_cmp(this.mValue, val);
	}
    
	public final boolean abstractEqualTo(AbstractData other) {
		return equalTo((UNSIGNED)other);
	}
	
    public final boolean equalTo(UNSIGNED other) { 
    	return (this == other) || (other != null) ? (this.mValue == other.mValue) : false; 
    }
    
	public final int abstractCompareTo(AbstractData other) {
		if (this == other)
			return 0;
		if (other == null)
			throw new NullPointerException();
		return compareTo((UNSIGNED)other);
	}
	
    public final int compareTo(UNSIGNED other) {
    	if (this == other)
    		return 0;
    	return(unsigned_cmp(mValue, other.mValue));
    }
    
    public int compareTo(INTEGER other) {
    	long oValue = other.mValue;
    	// A negative INTEGER lies below every unsigned value; otherwise both are compared as
    	// unsigned.
    	if (oValue < 0)  return 1;
    	if (this.mValue == oValue)  return 0;
    	return(unsigned_cmp(mValue, oValue));
    }
    
    public String toString() {
    	return(toString(mValue));
    }
	
    public static String toString(long value) {
        // Because value/10 = (value>>>1)/5 and value%10 = 2*((value>>>1)%5) plus the low bit, no
        // unsigned division is needed; for -1, qq is 1844674407370955161 and rr is 5.
        long v8 = value >>> 1;
        long qq = (v8 / 5);
        long rr = 2 * (v8 % 5);
        if ((value & 1) == 1) {     // add back the low bit
            rr++;
        }
        StringBuilder buf = new StringBuilder();
        buf.insert(0, rr);
        // Prepends the higher digits; for 0 the loop never runs and the result is "0".
        while (qq > 0) {
            rr = qq % 10;
            qq /= 10;
            buf.insert(0, rr);
        }
        return(buf.toString());
    }
	
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UNSIGNED other = (UNSIGNED) obj;
        if (this.mValue != other.mValue) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + (int) (this.mValue ^ (this.mValue >>> 32));
        return hash;
    }

    @Override
    public UNSIGNED clone()
    {
    	return (UNSIGNED)super.clone();
    }
    
	public String getTypeName() {
	    return "INTEGER";
	}

	@Override
	public void printValue(com.obvivia.asn1printer.DataPrinter printer, java.io.PrintWriter pw) {
	    pw.print(toString(mValue));
	}
}
