/*
 * Checks that a time point lies within a constraint's bounds. An ISO8601String value and its
 * bounds are parsed into time objects; the bounds must have the same settings as the value, then
 * they are compared. Other values are compared with the bounds directly. A violation throws.
 */
package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractISO8601Time;
import com.obvivia.asn1.GenericISO8601Value;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.metadata.AbstractBounds;
import com.obvivia.metadata.Constraints;
import com.obvivia.metadata.TimePointRangeConstraint;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.ExceptionDescriptor;

/**
 * This class verifies a TimePointRangeConstraint.
 **/
class TimePointRangeConstraintPredicate extends ConstraintPredicate {
	static ConstraintPredicate c_predicate = new TimePointRangeConstraintPredicate();

	/**
	 * ISO8601String values are parsed and compared as time points. Other values are compared
	 * through com.obvivia.asn1.Comparable. A violation throws; false is never returned.
	 */
	boolean checkPredicate(ConstraintChecker checker, AbstractData value, TypeInfo types_metadata, Constraints constraint)
			throws ConstraintCheckerException {
			boolean ok;
			TimePointRangeConstraint con = (TimePointRangeConstraint)constraint; // constraint object

			AbstractBounds bounds = con.getBounds();                      // bounds
			ok = true;

			if (bounds == null) {
				return true;
			}

			if (value instanceof ISO8601String) {
				GenericISO8601Value tmp = new GenericISO8601Value();
				AbstractISO8601Time time = null;
				try {
					tmp.setValue( ((ISO8601String)value).stringValue() );
					// A string that parses to no time point is rejected here instead of being
					// compared.
					time = (AbstractISO8601Time) tmp.getTime1();
					//Not valid if time is null
					if ( null == time)
                		throw new ConstraintCheckerException(ExceptionDescriptor._timepoint_range_constraint,
                    		                                  null, "Malformed TimePoint value" + value.toString());
				} catch (BadTimeFormatException ex) {
					throw ConstraintCheckerException.wrapException(ex);
				}

				if (bounds.hasLowerBound()) {
					AbstractData lower_value = bounds.getLowerBound();

					GenericISO8601Value tmp1 = new GenericISO8601Value();
					try {
						// The bound must also be an ISO8601String; any other type fails with an
						// unwrapped ClassCastException.
						tmp1.setValue( ((ISO8601String)lower_value).stringValue() );
					} catch (BadTimeFormatException ex) {
						throw ConstraintCheckerException.wrapException(ex);
					}
					AbstractISO8601Time lower_time = (AbstractISO8601Time) tmp1.getTime1();

					//Throw exception if lower_time and value (time) do not have the same settings
					if ( !time.compareTimeSetting(lower_time) )
                	throw new ConstraintCheckerException(ExceptionDescriptor._timepoint_range_constraint,
                        	                                  null, "TimePoints must have the same property settings: " + lower_value.toString() + " and " + value.toString());

					int r = time.abstractCompareTo(lower_time);
					// For example, a value equal to a closed lower bound gives r = 0 and passes;
					// if the bound is open, the same value fails.
					ok = (1 == r) || (!bounds.isLowerOpen() && (0 == r) );
				}

				if (ok && bounds.hasUpperBound()) {
					AbstractData upper_value = bounds.getUpperBound();

					GenericISO8601Value tmp2 = new GenericISO8601Value();
					try {
						tmp2.setValue( ((ISO8601String)upper_value).stringValue() );
					} catch (BadTimeFormatException ex) {
						throw ConstraintCheckerException.wrapException(ex);
					}
					AbstractISO8601Time upper_time = (AbstractISO8601Time) tmp2.getTime1();

					//Throw exception if upper_time and value (time) do not have the same settings
					if ( !time.compareTimeSetting(upper_time) )
                	throw new ConstraintCheckerException(ExceptionDescriptor._timepoint_range_constraint,
                        	                                  null, "TimePoints must have the same property settings: " + upper_value.toString() + " and " + value.toString());

					// This compares against a second getTime1 result from tmp2, which is the same
					// parsed upper bound checked for settings above.
					int r = time.abstractCompareTo( (AbstractISO8601Time) tmp2.getTime1());
					ok = (-1 == r) || (!bounds.isUpperOpen() && (0 == r) );
				}
			} else {
				try {
					if (bounds.hasLowerBound()) {
						// A value that does not implement com.obvivia.asn1.Comparable fails the cast,
						// and the failure is wrapped below.
						int r = compare(value, bounds.getLowerBound());
						ok = (1 == r) || (!bounds.isLowerOpen() && (0 == r) );
					}

					if (ok && bounds.hasUpperBound()) {
						int r = compare(value, bounds.getUpperBound());
						ok = (-1 == r) || (!bounds.isUpperOpen() && (0 == r) );
					}
				} catch (Exception ex) {
					throw ConstraintCheckerException.wrapException(ex);
				}
			}

			// A failed comparison on either path ends in this one exception, which carries the
			// value's text.
			if (!ok) {
				throw new ConstraintCheckerException(ExceptionDescriptor._timepoint_range_constraint, null, value.toString());
			}
			return true;
		}

		private int compare(AbstractData value, AbstractData bound) {
			return ((com.obvivia.asn1.Comparable)value).abstractCompareTo(bound);
		}
	}
