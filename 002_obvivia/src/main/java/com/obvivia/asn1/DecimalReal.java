/*
 * Holds an ASN.1 REAL as decimal text, with three shared sentinel instances for the infinities and
 * NaN. Comparison and equality with another DecimalReal settle null values and sentinels first, by
 * reference identity, and only then compare the parsed strings through NRxReal. MixedReal and Real
 * operands go to superclass helpers.
 */
package com.obvivia.asn1;

import com.obvivia.metadata.QName;
import com.obvivia.metadata.Tags;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.NRxReal;

public class DecimalReal extends AbstractReal {
	protected String mValue;

	public static final DecimalReal PLUS_INFINITY = new DecimalReal(Double.toString(Double.POSITIVE_INFINITY));
	public static final DecimalReal MINUS_INFINITY = new DecimalReal(Double.toString(Double.NEGATIVE_INFINITY));
	public static final DecimalReal NOT_A_NUMBER = new DecimalReal(Double.toString(Double.NaN));
	/**
	 * Tag 9 is the ASN.1 universal tag for REAL; all three type-info getters return this one
	 * shared object.
	 */
	private static final TypeInfo c_typeinfo = new TypeInfo(new Tags(new short[] { 9 }), new QName("com.obvivia.asn1", "DecimalReal"), new QName("builtin", "REAL"), 0, null);

	public DecimalReal() {}

	public DecimalReal(String argstring) {
		this.mValue = argstring;
	}

	public DecimalReal(float arg) {
		this.mValue = Float.toString(arg);
	}

	public DecimalReal(double arg) {
		this.mValue = Double.toString(arg);
	}

	public Object clone() {
		DecimalReal clone = (DecimalReal) super.clone();

		if (this.mValue != null) {
			clone.mValue = new String(this.mValue.toCharArray());
		}

		return clone;
	}

	public final int compareTo(DecimalReal arg) {
		if (arg == null) { throw new NullPointerException(); }

		// Both null counts as equal; the checks then run in order, so a null or NaN receiver sorts
		// lowest before the argument is examined.
		if ((this == arg) || ((this.mValue == null) && (arg.mValue == null))) { return 0; }

		if ((this.mValue == null) || (this == NOT_A_NUMBER)) { return -1; }
		if ((arg.mValue == null) || (arg == NOT_A_NUMBER)) { return 1; }
		if ((this == MINUS_INFINITY) || (arg == PLUS_INFINITY)) { return -1; }
		if ((this == PLUS_INFINITY) || (arg == MINUS_INFINITY)) { return 1; }

		int retval = (new NRxReal(this.mValue)).compareTo(new NRxReal(arg.mValue));

		return (retval == 0) ? 0 : (retval < 0) ? -1 : 1;
	}

	public final int compareTo(MixedReal arg) {
		return super.decimalCompareToMixed(this, arg);
	}

	public final int compareTo(Real arg) {
		int retval = super.binaryCompareToDecimal(arg, this);

		// The helper is called with the operands in reverse order, so its sign is inverted and
		// normalised: a helper result of -5 becomes 1, and 3 becomes -1.
		return (retval == 0) ? 0 : (retval > 0) ? -1 : 1;
	}

	public final String decimalValue() {
		return this.mValue;
	}

	public void delete() {
		this.mValue = null;
	}

	public final double doubleValue() {
		double retval;
		try {
			// Double.valueOf accepts the Infinity and NaN text that Double.toString writes, so
			// values set from float or double, sentinels included, parse here.
			retval = Double.valueOf(this.mValue).doubleValue();
		} catch (NumberFormatException nfe) {
			// Only text that Double.valueOf rejects lands here; it gives an infinity only if
			// equalTo matches a sentinel, otherwise NaN.
			if (equalTo(PLUS_INFINITY)) {
				retval = Double.POSITIVE_INFINITY;
			} else if (equalTo(MINUS_INFINITY)) {
				retval = Double.NEGATIVE_INFINITY;
			} else {
				retval = Double.NaN;
			}
		}

		return retval;
	}

	public final boolean equalTo(DecimalReal arg) {
		if ((this == arg) || (arg == null)) { return this == arg; }

		if ((this.mValue == null) || (arg.mValue == null)) { return this.mValue == arg.mValue; }

		if (this.mValue.equals(arg.mValue)) { return true; }

		// Once the texts differ, a sentinel on either side means unequal, which keeps infinity and
		// NaN text away from NRxReal.
		if ((arg == PLUS_INFINITY) || (arg == MINUS_INFINITY) || (arg == NOT_A_NUMBER) || (this == PLUS_INFINITY) || (this == MINUS_INFINITY)
				|| (this == NOT_A_NUMBER)) {
			return false;
		}

		// Reached only when the texts differ, so true here means NRxReal reads two differently
		// written strings as the same number.
		return (new NRxReal(this.mValue)).compareTo(new NRxReal(arg.mValue)) == 0;
	}

	public final boolean equalTo(MixedReal arg) {
		return super.decimalEqualToMixed(this, arg);
	}

	public final boolean equalTo(Real arg) {
		return super.binaryEqualToDecimal(arg, this);
	}

	public final float floatValue() {
		return (float) doubleValue();
	}

	public final TypeInfo getBuiltinTypeInfo() {
		return c_typeinfo;
	}

	public static TypeInfo getStaticTypeInfo() {
		return c_typeinfo;
	}

	public TypeInfo getTypeInfo() {
		return c_typeinfo;
	}

	public final Object selectPrimitive(AbstractDataVisitor avisitor) {
		return avisitor.getPrimitive(this);
	}

	public final void setValue(String argstring) {
		this.mValue = argstring;
	}

	public final void setValue(float arg) {
		this.mValue = Float.toString(arg);
	}

	public final void setValue(double arg) {
		this.mValue = Double.toString(arg);
	}
}
