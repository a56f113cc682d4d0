package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;
import com.obvivia.util.NRxReal;

import java.io.PrintWriter;

/** A subtype of {@code Real} that stores real number as a string value.
Methods of this class do not perform arithmetic operations with numbers. They just
parse and compare string representations of real numbers.
 
@see Real */
public class DecimalReal extends AbstractReal
{   
    
    /** Constructs real number without a value.
     */
    public DecimalReal() {
        
    }
    
    /** Constructs real number based on string that represents the number.
     * @param d  is a string that represents the value of the real number
     */
    public DecimalReal(String d) {
        // The string is stored as given and not checked here. A malformed value only surfaces when
        // it is parsed, for example by doubleValue, compareTo or hashCode.
        mValue = d;
    }
    
    /** Constructs real number based on double.
     * @param d  is a {@code double} value.
     */
    public DecimalReal(double d) {
        // Double.toString may give exponent form: 1e10 is stored as "1.0E10". Special values
        // become "Infinity", "-Infinity", "NaN" or "-0.0", which match the constants of this
        // class.
        mValue = Double.toString(d);
    }
    
    /** Constructs real number based on float.
     * @param f  is a {@code float} value
     */
    public DecimalReal(float f) {
        // The float's own short decimal form is stored. For example 0.1f is stored as "0.1", so
        // doubleValue later returns 0.1 rather than 0.10000000149011612.
        mValue = Float.toString(f);
    }
    
    /** Sets the value of real number to a given float.
     * @param f is a {@code float} value
     */
    public final void setValue(float f)
    {
        mValue = Float.toString(f);
    }
    
    /** Sets the value of real number to a given double.
     * @param d is a {@code double} value
     */
    public final void setValue(double d)
    {
        mValue = Double.toString(d);
    }
    
    /** Sets the value of real number to a given string based number.
     * @param d is a string that represents the value of the real number
     */
    public final void setValue(String d)
    {
        mValue = d;
    }
    
    /** Returns the value of this real number as a {@code float}.
     * @return a {@code float} value of a real number
     */
    public final float floatValue()
    {
        // The value is parsed as a double and then narrowed, so a value beyond float range becomes
        // infinite.
        return (float)this.doubleValue();
    }
    
    /** Returns the value of this real number as a {@code double}.
     * @return a {@code double} value of a real number
     */
    public final double doubleValue()
    {
        // Throws NumberFormatException for a string Double.parseDouble cannot read, and
        // NullPointerException when no value is set.
        return Double.parseDouble(mValue);
    }
    
    /** Returns values of the real number as a string.
     * @return a string represents value of the real number
     */
    public final String decimalValue()
    {
        return mValue;
    }

    /** Indicates whether this real number is zero.
     * @return {@code true} if this real number is zero and
               {@code false} otherwise (i.e. the value is not set, cannot be
               parsed or is not zero)
     * @see Real#isZero() 
     */
    public boolean isZero() {
        // An unset value counts as not zero. An unparsable one is reported as false instead of
        // throwing.
        if (mValue == null) {
            return false;
        }
        
        boolean rc = false;
        try {
            NRxReal nrx = new NRxReal(mValue);
            rc = nrx.isZero();
        }
        catch (NumberFormatException e) {
            rc = false;
        }
        
        return rc;
    }
    
    /** Indicates whether this real number is a negative zero. 
      * @return {@code true} if this real number is a negative zero and
                {@code false} otherwise (i.e the number is not zero, positive
                zero, or not a number
      * @see Real#isNegativeZero() 
      */ 
    public boolean isNegativeZero() {
        // This is an exact string match, so "-0.0" is recognised but "-0" or "-0.00" are not.
        return _NEGATIVE_ZERO.equals(mValue); 
    }
    
    /** Indicates whether this real number contains positive infinity. 
      * @return {@code true} if this real number contains positive infinity and
                {@code false} otherwise.
      * @see Real#isPositiveInfinity()
      */ 
    public boolean isPositiveInfinity() {
        // This and the checks below are exact matches against the Double.toString forms, so
        // "Infinity" is recognised but "+Infinity" or "inf" are not.
        return _PLUS_INFINITY.equals(mValue);
    }
    
    /** Indicates whether this real number contains negative infinity. 
      * @return {@code true} if this real number contains negative infinity and
      *         {@code false} otherwise.
      * @see Real#isNegativeInfinity()
      */ 
    public boolean isNegativeInfinity() {
        return _MINUS_INFINITY.equals(mValue);
    }
    
    /** Indicates whether this real number is not a number. 
      * @return {@code true} if this real number is not a number and
      *         {@code false} otherwise.
      * @see Real#isNaN() 
      */ 
    public boolean isNaN() {
        return _NOT_A_NUMBER.equals(mValue);
    }
    
    /** Compares this real number with {@code Real} variable.
      * <p>This method calls {@code binaryEqualToDecimal} method.
      * @param obj is a {@code Real} object to compare with
      * @return {@code true} if this real number equals the object passed to method.
      * @see com.obvivia.asn1.AbstractReal#binaryEqualToDecimal */ 
    public final boolean equalTo(Real obj)
    {
        return super.binaryEqualToDecimal(obj, this);
    }
    
    /** Compares this real number with {@code DecimalReal} variable.
      * @param obj is a {@code DecimalReal} object to compare with
      * @return {@code true} if this real number equals the object passed to method.
      */ 
    public final boolean equalTo(DecimalReal obj) 
    {
        if (this == obj || obj == null)
            return this == obj;
        if (mValue == null || obj.mValue == null)
            return mValue == obj.mValue;
        // Identical strings are equal without parsing. This also makes two "NaN" values, or two
        // equal infinities, equal.
        if (mValue.equals(obj.mValue))
            return true;

        // comparisons with -/+INF and NaN would throw an exception
        if (obj.isPositiveInfinity() 
            || obj.isNegativeInfinity()
            || obj.isNaN()
            || this.isPositiveInfinity() 
            || this.isNegativeInfinity()
            || this.isNaN()) {
             return false;
        }
            
        // Only set, finite, non-NaN values reach this point. They are compared by value through
        // NRxReal rather than by text.
        NRxReal nrx1 = new NRxReal(mValue);
        NRxReal nrx2 = new NRxReal(obj.mValue);
        int i = nrx1.compareTo(nrx2);
        
        if (i == 0)
            return true;
        
        return false;
    }
    
    /** Compares this real number with {@code MixedReal} number.
      * <p>This method calls {@code decimalEqualToMixed} method.
      * @param obj is a {@code MixedReal} object to compare with
      * @return {@code true} if this real number equals the object passed to method.
      * @see com.obvivia.asn1.AbstractReal#decimalEqualToMixed 
      */ 
    public final boolean equalTo(MixedReal obj) 
    {
        return super.decimalEqualToMixed(this, obj);
    }
 
    /** Compares this real number to a {@code Real} number taking into account the sign of value.
     * <p>This method calls {@code binaryCompareToDecimal} method.
     * @param obj is a {@code Real} object to compare with
     * @return 0, 1 and -1 if this real number is numerically equal to, greater than,
     and less than the argument respectively.
     * @see com.obvivia.asn1.AbstractReal#binaryCompareToDecimal
     */ 
    public final int compareTo(Real obj)
    {
        // The helper takes its arguments as (obj, this), so its sign is reported from obj's side.
        // It is flipped here to report this against obj.
        int i = super.binaryCompareToDecimal(obj, this);

        if (i == 0)
            return 0;
        else if (i > 0)
            return -1;
        else
            return 1;
    }
    
    /** Compares two string numbers numerically. 
     * @param obj is a {@code DecimalReal} object to compare with
     * @return 0, 1 and -1 if this real number is numerically equal to, greater than,
     *         and less than the argument respectively.
     */ 
    public final int compareTo(DecimalReal obj) 
    {
        int i = 0;
        
        // A null argument is rejected here, whereas equalTo returns false for null.
        if (obj == null)
            throw new NullPointerException();
        if (this == obj) 
            return 0;
        if (mValue == null ? obj.mValue == null : mValue.equals(obj.mValue)) 
            return 0;
        // An unset or NaN value on this side sorts below everything else. These checks must run
        // before the infinity checks and the parsing below.
        if (mValue == null || this.isNaN())
            return -1;
        if (obj.mValue == null || obj.isNaN())
            return 1;
            
        // Infinities are settled here so that NRxReal is only given finite values. -Infinity sorts
        // below and +Infinity above every finite value.
        if (this.isNegativeInfinity()
            || obj.isPositiveInfinity()) {
            return -1;
        }
                
        if (this.isPositiveInfinity() 
            || obj.isNegativeInfinity()) {
            return 1;
        }
        
        NRxReal nrx1 = new NRxReal(mValue);
        NRxReal nrx2 = new NRxReal(obj.mValue);
        i = nrx1.compareTo(nrx2);
        
        if (i == 0) 
            return 0;
        else if (i < 0) 
            return -1;
        else 
            return 1;
    }
    
    /** Compares this real number to a {@code MixedReal} number.
     * <p>This method calls the {@code decimalCompareToMixed} method.
     * @param obj is a {@code MixedReal} object to compare with
     * @return 0, 1 and -1 if this real number is numerically equal to, greater than,
     and less than the argument respectively.
     * @see com.obvivia.asn1.AbstractReal#decimalCompareToMixed
     */ 
    public final int compareTo(MixedReal obj) 
    {
        return super.decimalCompareToMixed(this, obj); 
    }

    /** Creates and returns a copy of the object.
      * @return a clone of this instance.
      */
    public DecimalReal clone ()
    {
        // The clone gets its own String instance holding the same characters.
        DecimalReal clone = (DecimalReal)super.clone();
        if (mValue != null)
            clone.mValue = new String(mValue.toCharArray());
        
        return clone;
    }
    
    /** Sets string value of the real number to {@code null}.
     */
    public void delete() {
        mValue = null;
    }
    
    /** Returns the value of the field that determines the base.
      * @return 10.
      */
    public int getBase() {
        return 10;
    }
    
    /** Returns the hash code for the real number. */
    public int hashCode() {
        final int prime = 11; 
        int result = 7;
        // The re-printed double is hashed rather than the raw text, so strings with the same
        // double value, such as "1.5" and "1.50", hash alike. An unparsable value throws
        // NumberFormatException here.
        result = prime * result + ((mValue == null) ? 0 : Double.toString(doubleValue()).hashCode());
        return result;
    }
    
    /** Indicates whether this data class is decimal.
      * @return {@code true} if this real number is decimal.
      * @see Real#isDecimal
      */
    public boolean isDecimal() {
        return true;
    }
    
    public void printValue(DataPrinter thePrinter, 
                       PrintWriter theWriter) throws Exception {
        thePrinter.print(this, theWriter);
    }
    
    /** String constant used for plus infinity. */
    public final static String _PLUS_INFINITY = Double.toString(Double.POSITIVE_INFINITY);
    
    /** Decimal real number used for plus infinity. */
    public static final DecimalReal PLUS_INFINITY = new DecimalReal(_PLUS_INFINITY);
    
    /** String constant used for minus infinity. */
    public final static String _MINUS_INFINITY = Double.toString(Double.NEGATIVE_INFINITY);
    
    /** Decimal real number used for minus infinity. */
    public static final DecimalReal MINUS_INFINITY = new DecimalReal(_MINUS_INFINITY);
    
    /** String constant used for undetermined value. */
    public final static String _NOT_A_NUMBER = Double.toString(Double.NaN);
    
    /** Decimal real number used for undetermined value. */
    public static final DecimalReal NOT_A_NUMBER = new DecimalReal(_NOT_A_NUMBER);
    
    /** String constant used for negative zero. */
    public final static String _NEGATIVE_ZERO = "-0.0";

    /**
     * Null means no value is set. Otherwise it holds the decimal text, or one of "Infinity",
     * "-Infinity", "NaN" and "-0.0".
     */
    protected String mValue; 
} // DecimalReal class
