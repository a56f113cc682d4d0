/*
 * Checks a value against the bounds of a duration range constraint. ISO 8601 strings are parsed,
 * and each bound is parsed the same way and must share the value's time settings before comparing.
 * The lower bound is tested first, and the upper bound only if the lower one passed.
 */
package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractISO8601Time;
import com.obvivia.asn1.GenericISO8601Value;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.metadata.AbstractBounds;
import com.obvivia.metadata.Constraints;
import com.obvivia.metadata.DurationRangeConstraint;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.ExceptionDescriptor;

/**
 * <P>
 * This class contains methods needed for checking Duration Range constraint.
 * 
 */
class DurationRangeConstraintPredicate extends ConstraintPredicate
{
	/**
	 * One shared instance serves every check, since the class has no instance fields.
	 */
	static ConstraintPredicate c_predicate = new DurationRangeConstraintPredicate();
	
	/**
	 * Duration strings are parsed and compared as durations. Other data are compared through
	 * com.obvivia.asn1.Comparable. Failure is reported by throwing, never by returning false.
	 */
	@Override
	boolean checkPredicate(ConstraintChecker checker, AbstractData data, TypeInfo info, Constraints cc) throws ConstraintCheckerException
	{
		AbstractISO8601Time startSeconds = null, seconds = null;
		AbstractBounds b = ((DurationRangeConstraint)cc).getBounds();
		boolean value = true;
		// A constraint without bounds accepts every value.
		if(b == null) return true;
		if(data instanceof ISO8601String)
		{
			GenericISO8601Value gv = new GenericISO8601Value();
		    try
		    {
			  gv.setValue(((ISO8601String)data).stringValue());
			  // A parse that yields no duration is reported as a malformed value.
			  seconds = (AbstractISO8601Time)gv.getDuration1();
			  if(seconds == null)
				  throw(new ConstraintCheckerException(ExceptionDescriptor._duration_range_constraint, null, "Malformed duration value" + data.toString()));
		    }
		    catch (BadTimeFormatException e)
		    {
				throw ConstraintCheckerException.wrapException(e);
			}
			
//			checks only for DURATIONs
			if(b.hasLowerBound())
			{
				// The bound is cast to a duration string like the value, so a bound of any other
				// kind fails with a ClassCastException.
				AbstractData ld = b.getLowerBound();
					GenericISO8601Value gv1 = new GenericISO8601Value();
					try {
						gv1.setValue(((ISO8601String)ld).stringValue());
					} catch (BadTimeFormatException e) {
						throw ConstraintCheckerException.wrapException(e);
					}
					startSeconds = (AbstractISO8601Time)gv1.getDuration1();
					
			    // Durations with different accuracy cannot be compared, so this is an error rather
			    // than a plain failure.
			    if(!seconds.compareTimeSetting(startSeconds)) //check the time settings
					 throw new ConstraintCheckerException(ExceptionDescriptor._duration_range_constraint, null, 
						"Durations must have the same accuracy and differ only in the least significant time components: " 
					    + ld.toString() + " and " + data.toString());
				int res = seconds.abstractCompareTo(startSeconds);
				// Only a result of exactly 1 counts as greater. A result of 0 passes only for a
				// closed bound, so PT5M against a lower bound of PT5M passes when closed and fails
				// when open.
				value = ((1 == res) || (!b.isLowerOpen() && (0 == res)));
			}
			// The upper bound is tested only while the value is still in range.
			if(value && b.hasUpperBound())
			{
				AbstractData ld = b.getUpperBound();
					GenericISO8601Value gv1 = new GenericISO8601Value();
					try {
						gv1.setValue(((ISO8601String)ld).stringValue());
					} catch (BadTimeFormatException e) {
						throw ConstraintCheckerException.wrapException(e);
					}
					startSeconds = (AbstractISO8601Time)gv1.getDuration1();
					
			    if(!seconds.compareTimeSetting(startSeconds)) //check the time settings
					 throw new ConstraintCheckerException(ExceptionDescriptor._duration_range_constraint, null, 
							"Durations must have the same accuracy and differ only in the least significant time components: " 
							+ ld.toString() + " and " + data.toString());
				int res = seconds.abstractCompareTo(startSeconds);
				value = ((-1 ==res) || (!b.isUpperOpen() && 0 == res));
			}
		}
		else //must be integer or real data based set types
		{
			try
			{
				
				if(b.hasLowerBound())
				{
					// compare casts the value to Comparable. A value or bound of the wrong kind
					// throws, and that exception is wrapped below.
					int res = compare(data, b.getLowerBound());
					value = ((1 == res) || (!b.isLowerOpen() && (0 == res)));
				}	
				if(value && b.hasUpperBound())
				{
					int res = compare(data, b.getUpperBound());
					value = ((-1 ==res) || (!b.isUpperOpen() && 0 == res));
				}
			}
			catch(Exception e) //ClassCastException is possible when data or bound is invalid
			{
				throw ConstraintCheckerException.wrapException(e);
			}
		}
		if(value) return true;
		// The failure message carries only the offending value's text.
		throw(new ConstraintCheckerException(ExceptionDescriptor._duration_range_constraint, null, data.toString()));
	}
	
	private int compare(AbstractData theValue, AbstractData boundValue)
	{
		// Returns the value's ordering against the bound, with 1 meaning greater and -1 meaning
		// less, as the callers above test.
		return ((com.obvivia.asn1.Comparable)theValue).abstractCompareTo(boundValue);
	}
}
