package com.obvivia.asn1;

import com.obvivia.asn1printer.DataPrinter;

import java.io.PrintWriter;

/**
 * Implementation of BER REAL type, which uses Java <code>float</code>/
 * <code>double</code> to hold basic-encoded real numbers. This class is
 * provided for convenience; using an float/double primitive variable or a
 * <code>java.lang.Float</code>/<code>java.lang.Double</code> object will
 * often be simpler and require less space.
 * <p>
 * This is a mutable object, with get and set methods (setValue, floatValue,
 * doubleValue) for changing its value.
 * <p>
 * This class also provides BER-equivalence operations on itself and on
 * <code>DecimalReal</code> and <code>MixedReal</code> objects, as well as
 * methods for testing IEEE 754 binary floating-point characteristics of the
 * encoded <code>Real</code> value.
 * 
 * @see AbstractReal
 * @see AbstractData
 */
public class Real extends AbstractReal
{
    /**
     * Holds the value as a double even when it is set from a float. The no-argument constructor
     * leaves it at positive 0.0, so isZero() is true and isNegativeZero() is false on a fresh
     * object.
     */
    protected double mValue;

    @Override
    public Real clone()
    {
        // The covariant return type gives callers a Real without a cast. The only field here is a
        // primitive double, so a field-by-field copy shares nothing mutable with the original.
        return (Real) super.clone();
    }

    /** IEEE 754 double-precision +INFINITY object */
    public static final Real PLUS_INFINITY = new Real(Double.POSITIVE_INFINITY);

    /** IEEE 754 double-precision -INFINITY object */
    public static final Real MINUS_INFINITY = new Real(Double.NEGATIVE_INFINITY);

    /** IEEE 754 double-precision NaN (not a number) object */
    public static final Real NOT_A_NUMBER = new Real(Double.NaN);

    /**
     * Constructs a REAL object. The real value is set to 0; use the
     * setValue() methods to set the REAL field to some other value.
     *
     * @see #setValue(float)
     * @see #setValue(double)
     * @see #setValue(String)
     */
    public Real() { }

    /**
     * Constructs a Real object, initialized to the given float value.
     *
     * @param floatValue  single-precision floating-point value to be stored
     *			by this Real object
     *
     * @see #setValue(float)
     * @see #setValue(double)
     * @see #setValue(String)
     */
    public Real(float floatValue)
    {
	// Widening a float to a double is exact but keeps the float's rounding. For example, 0.1f is
	// stored as 0.10000000149011612, not 0.1, so equalTo(new Real(0.1)) is false.
	mValue = floatValue;
    }

    /**
     * Constructs a Real object, initialized to the given double value.
     *
     * @param doubleValue  double-precision floating-point value to be stored
     *			by this Real object
     *
     * @see #setValue(float)
     * @see #setValue(double)
     * @see #setValue(String)
     */
    public Real(double doubleValue)
    {
	mValue = doubleValue;
    }

    /**
     * Sets the REAL value of this object to the given float value.
     *
     * @param floatValue  float value to be stored in this Real object
     *
     * @see #setValue(double)
     * @see #floatValue
     * @see #doubleValue
     */
    public final void setValue(float floatValue)
    {
	// This widens the float exactly as the float constructor does. The float's binary value is
	// kept, not the decimal it was written from.
	this.mValue = floatValue;
    }

    /**
     * Sets the REAL value of this object to the given double value.
     *
     * @param doubleValue  double value to be stored in this Real object
     *
     * @see #setValue(float)
     * @see #floatValue
     * @see #doubleValue
     */
    public final void setValue(double doubleValue)
    {
	this.mValue = doubleValue;
    }

    /**
     * Sets the REAL value of this object to the value represented by the
     * decimal <code>String</code>.
     *
     * @param valueString  String describing the real number to be stored
     *			in this Real object
     * @throws <code>NumberFormatException</code> if the input string parameter
     * 		does not parse into a value.
     *
     * @see #setValue(float)
     * @see #setValue(double)
     */
    public final void setValue(String valueString)
    {
	// Double.parseDouble accepts surrounding whitespace, "NaN", "Infinity", "-0" and hexadecimal
	// floating literals. It throws NumberFormatException for other text and NullPointerException
	// for null, and the old value is kept when it throws.
	this.mValue = Double.parseDouble(valueString);
    }

    /**
     * Retrieves the nearest float equivalent of this REAL value. This will
     * actually be the double value cast to a float.
     *
     * @return the nearest single-precision value to this REAL field's value.
     *
     * @see #doubleValue
     * @see #decimalValue
     */
    public final float floatValue()
    {
	// Narrowing rounds to the nearest float. Magnitudes above Float.MAX_VALUE, such as 1e39,
	// become infinity, and very small ones, such as 1e-50, become a signed zero. NaN stays NaN.
	return (float) this.mValue;
    }

    /**
     * Retrieves the nearest double equivalent of this REAL value. This will
     * actually be the double primitive stored by this object.
     *
     * @return the nearest double-precision value to this REAL field's value.
     *
     * @see #floatValue
     * @see #decimalValue
     */
    public final double doubleValue()
    {
	return this.mValue;
    }

    /**
     * Returns the decimal representation of the REAL field in this
     * object, in a format that can be converted to a float or double
     * using Java methods such as Float.parseFloat and Double.parseDouble.
     *
     * @return a string containing a decimal representation of the REAL field
     *
     * @see #setValue(String)
     */
    public final String decimalValue()
    {
	// Double.toString gives forms such as "1.0E10", "-0.0", "NaN" and "Infinity".
	// Double.parseDouble reads each of these back to the same value, so setValue(decimalValue())
	// round-trips.
	return Double.toString(this.mValue);
    }

    /**
     * Determines whether this Real contains positive zero.
     *
     * @return <code>true</code> if the REAL field of this object contains
     * 		0 (but not -0), <code>false</code> otherwise
     *
     * @see #isNegativeZero
     * @see #setValue(float)
     * @see #setValue(double)
     */
    public boolean isZero()
    {
	// Bit patterns are compared because 0.0 == -0.0 is true in Java, and only the sign bit tells
	// the two apart.
	long bits = Double.doubleToLongBits(this.mValue);
	long checkBits = Double.doubleToLongBits(0d);
	return (bits == checkBits);
    }

    /**
     * Determines whether this Real contains -zero.
     *
     * @return <code>true</code> if the REAL field of this object contains -0,
     * 		<code>false</code> if it doesn't
     *
     * @see #isZero
     * @see #setValue(float)
     * @see #setValue(double)
     */
    public boolean isNegativeZero()
    {
	// -0d differs from 0d only in the sign bit, so this returns false for positive zero.
	long bits = Double.doubleToLongBits(this.mValue);
	long checkBits = Double.doubleToLongBits( -0d );
	return (bits == checkBits);
    }

    /**
     * Determines whether this Real contains positive infinity.
     *
     * @return <code>true</code> if the REAL field of this object contains
     * 		+INF, <code>false</code> if not positive infinity
     *
     * @see #setValue(float)
     * @see #setValue(double)
     */
    public boolean isPositiveInfinity() { return (this.mValue == Double.POSITIVE_INFINITY); }

   /**
     * Determines whether this Real contains negative infinity.
     *
     * @return <code>true</code> if the REAL field of this object contains
     * 		-INF, <code>false</code> if not negative infinity
     *
     * @see #setValue(float)
     * @see #setValue(double)
     */
    public boolean isNegativeInfinity() { return (this.mValue == Double.NEGATIVE_INFINITY); }

   /**
     * Determines whether this Real contains an IEEE 754 not-a-number value.
     *
     * @return <code>true</code> if the REAL field of this object contains NaN,
     *		<code>false</code> if it does not
     *
     * @see #setValue(float)
     * @see #setValue(double)
     */
    public boolean isNaN()
    { return Double.isNaN(this.mValue); }

    /**
     * Determines whether this Real has the same binary real value as
     * another <code>Real</code> object.
     *
     * @param obj  <code>Real</code> object to be compared with this Real object
     *
     * @return <code>true</code> if this Real object's binary real value
     *		is the same as that in obj, <code>false</code> if not
     *
     * @see #equalTo(DecimalReal)
     * @see #equalTo(MixedReal)
     * @see #compareTo(Real)
     */
    public final boolean equalTo(Real obj)
    {
	// The same reference is equal without inspecting the value, which also makes a NaN Real equal
	// to itself.
	if (this == obj ) return true;
	if (obj == null){ return false; }

	// doubleToLongBits maps every NaN to one canonical pattern, so any two NaNs are equal here,
	// while 0.0 and -0.0 are not. The == operator gives the opposite answer in both cases.
	long thisBits = Double.doubleToLongBits(this.mValue);
	long objBits = Double.doubleToLongBits(obj.mValue);
	if (thisBits == objBits) return true;
	else return false;
    }

    /**
     * Determines whether this Real has the same real value as
     * a <code>DecimalReal</code> object.
     *
     * @param decReal  power-of-10 <code>DecimalReal</code> object
     *
     * @return <code>true</code> if this Real object's binary real value
     *		is the same as that decReal, <code>false</code> if not
     *
     * @see #equalTo(Real)
     * @see #equalTo(MixedReal)
     * @see #compareTo(DecimalReal)
     */
    public final boolean equalTo(DecimalReal decReal)
    {
	return binaryEqualToDecimal(this, decReal);
    }

    /**
     * Determines whether this Real has the same real value as
     * a <code>MixedReal</code> object.
     *
     * @param mixReal  mixed binary/decimal <code>MixedReal</code> object
     *
     * @return <code>true</code> if this Real object's binary real value
     *		is the same as that defined in mixReal, <code>false</code>
     *		if not
     *
     * @see #equalTo(Real)
     * @see #equalTo(DecimalReal)
     * @see #compareTo(MixedReal)
     */
    public final boolean equalTo(MixedReal mixReal)
    {
	return binaryEqualToMixed(this, mixReal);
    }

    /**
     * Compares this Real object to another Real object to determine
     * in which direction on the number scale this object lies from
     * comp.
     *
     * @param comp  Real object to be compared to this Real
     *
     * @return a negative value if this Real object is less than comp,
     *		0 if this Real object is equal to comp,
     *		OR a positive value if this Real object is greater than comp
     * @exception NullPointerException if the Real passed for the comp
     * 		argument is null
     *
     * @see #equalTo(Real)
     * @see #compareTo(DecimalReal)
     * @see #compareTo(MixedReal)
     */
    public final int compareTo(Real comp)
    {
	// A null comp is rejected with NullPointerException, as documented, whereas equalTo(Real)
	// returns false for null.
	if (comp == null) throw new NullPointerException();

	return compareDoubles(this.mValue, comp.mValue);
    }

    /**
     * Compares this Real object to a <code>DecimalReal</code> object to
     * determine in which direction on the number scale this object lies 
     * from decReal.
     *
     * @param decReal  power-of-10 <code>DecimalReal</code> object
     *
     * @return the comparison result of this Real object and decReal
     *
     * @see #equalTo(DecimalReal)
     * @see #compareTo(Real)
     * @see #compareTo(MixedReal)
     */
    public final int compareTo(DecimalReal decReal)
    {
	return binaryCompareToDecimal(this, decReal);
    }

    /**
     * Compares this Real object to a <code>MixedReal</code> object to
     * determine in which direction on the number scale this object lies 
     * from mixReal.
     *
     * @param mixReal  mixed binary/decimal <code>MixedReal</code> object
     *
     * @return the comparison result of this Real object and mixReal
     *
     * @see #equalTo(MixedReal)
     * @see #compareTo(Real)
     * @see #compareTo(DecimalReal)
     */
    public final int compareTo(MixedReal mixReal)
    {
	return binaryCompareToMixed(this, mixReal);
    }

    /**
     * Returns the exponent base used by REAL values encoded by this object,
     * which is always 2.
     *
     * @return the REAL base to be used with this object
     *
     * @see #decimalValue
     * @see #floatValue
     * @see #doubleValue
     */
    public int getBase() { return 2; }

    @Override
    public int hashCode()
    {
	// Hashing the Double.toString text keeps hashCode consistent with equalTo. All NaNs print as
	// "NaN" and hash alike, while 0.0 and -0.0 print differently. The result is 77 +
	// decimalValue().hashCode().
	int hash = 7;
	hash = 11 * hash + Double.toString(this.mValue).hashCode();
	return hash;
    }

    @Override
    public void printValue(DataPrinter printer, PrintWriter wr)
	    throws Exception
    {
	// Formatting is left entirely to the printer, which receives this object and the writer.
	printer.print(this, wr);
    }
}
