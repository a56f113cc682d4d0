package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractISO8601Time;
import com.obvivia.asn1.GenericISO8601Value;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.ValidateFailedException;
import com.obvivia.metadata.AbstractBounds;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.ExceptionDescriptor;

/**
 * This class checks the duration range constraint. ISO8601String values
 * are parsed as durations and compared with the bounds; other values
 * are compared through their Comparable implementation.
 *
 */
public class DurationRangeConstraint {
    /**
     * Checks the constraint for an ISO8601String value.
     *
     * @param value The ASN.1 type value.
     * @param bounds Defining the constraint to be checked.
     * @return The true value or throws an exception in case of check failure.
     * @throws ValidateFailedException If constraint is violated.
     */
    public static boolean checkPredicate(AbstractData value, AbstractBounds bounds) throws ValidateFailedException {
        // A side with no bound counts as satisfied; this default matters when only an upper bound
        // is present.
        boolean satisfiedConstraint = true;
        // Null bounds mean there is nothing to check.
        if (bounds == null) {
            return true;
        }

        if (value instanceof ISO8601String) {
            GenericISO8601Value parsed = new GenericISO8601Value();
            AbstractISO8601Time lowerBound, upperBound, time;
            try {
                parsed.setValue(((ISO8601String) value).stringValue());
                // A null result means the text did not parse as a duration. That case is reported
                // as a range failure, not as a format error.
                time = (AbstractISO8601Time) parsed.getDuration1();
                if (time == null) {
                    throw new ValidateFailedException(ExceptionDescriptor._duration_range_constraint, null,
                            "Malformed duration value" + value.toString());
                }
            } catch (BadTimeFormatException ee) {
                // Parse errors are reported under _property_settings_constraint, not
                // _duration_range_constraint.
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                        ee.getMessage());
            }


            // get time of the lower bound
            if (bounds.hasLowerBound()) {
                AbstractData bound = bounds.getLowerBound();
                GenericISO8601Value parsedBound = new GenericISO8601Value();
                try {
                    // The bound is cast to ISO8601String without a check. This holds for the upper
                    // bound as well.
                    parsedBound.setValue(((ISO8601String) bound).stringValue());
                } catch (BadTimeFormatException ee) {
                    throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                            ee.getMessage());
                }
                lowerBound = (AbstractISO8601Time) parsedBound.getDuration1();
                // comparing must make sense
                if (!time.compareTimeSetting(lowerBound)) {
                    throw new ValidateFailedException(ExceptionDescriptor._duration_range_constraint, null,
                            "Durations must have the same accuracy and differ only in the least significant time components: "
                            + bound.toString() + " and " + value.toString());
                }
                // now do the comparison
                int lowerCompareVal = time.abstractCompareTo(lowerBound);
                // Compare results are matched exactly against 1, 0 and -1. A value equal to the
                // bound passes only when the lower end is closed.
                satisfiedConstraint = ((1 == lowerCompareVal) ||
                        ((!bounds.isLowerOpen()) && (0 == lowerCompareVal)));
            }

            // get time of the upper bound
            if (satisfiedConstraint && bounds.hasUpperBound()) {
                AbstractData bound = bounds.getUpperBound();
                GenericISO8601Value parsedBound = new GenericISO8601Value();
                try {
                    parsedBound.setValue(((ISO8601String) bound).stringValue());
                } catch (BadTimeFormatException ee) {
                    throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                            ee.getMessage());
                }
                upperBound = (AbstractISO8601Time) parsedBound.getDuration1();


                // comparing must make sense
                if (!time.compareTimeSetting(upperBound)) {
                    throw new ValidateFailedException(ExceptionDescriptor._duration_range_constraint, null,
                            "Durations must have the same accuracy and differ only in the least significant time components: "
                            + bound.toString() + " and " + value.toString());
                }
                // now do the comparison
                int upperCompareVal = time.abstractCompareTo(upperBound);
                satisfiedConstraint = ((-1 == upperCompareVal) ||
                        ((!bounds.isUpperOpen()) && (0 == upperCompareVal)));
            }
        } else { // other types are compared through their Comparable implementation
            // Any exception from compare is reported as _property_settings_constraint. This
            // includes a ClassCastException when the value is not Comparable.
            try {
                if (bounds.hasLowerBound()) {
                    int lowerCompareVal = compare(value, bounds.getLowerBound());
                    satisfiedConstraint = ((1 == lowerCompareVal) ||
                            ((!bounds.isLowerOpen()) && (0 == lowerCompareVal)));
                }
                if (satisfiedConstraint && bounds.hasUpperBound()) {
                    int upperCompareVal = compare(value, bounds.getUpperBound());
                    satisfiedConstraint = ((-1 == upperCompareVal) ||
                            ((!bounds.isUpperOpen()) && (0 == upperCompareVal)));
                }
            } catch (Exception e) {
                throw new ValidateFailedException(ExceptionDescriptor._property_settings_constraint, null,
                        e.getMessage());
            }
        }
        // Reached for both ISO8601String and other values. The message carries the rejected
        // value's text.
        if (!satisfiedConstraint) {
            throw new ValidateFailedException(ExceptionDescriptor._duration_range_constraint, null,
                            value.toString());
        }
        return true;
    }

    /*
     * Compares the value with the bound through the value's
     * com.obvivia.asn1.Comparable implementation.
     */
    private static int compare(AbstractData value, AbstractData bound) throws ValidateFailedException {
        // A value that is not com.obvivia.asn1.Comparable throws ClassCastException here; the caller's
        // catch converts it.
        return ((com.obvivia.asn1.Comparable) value).abstractCompareTo(bound);
    }
}
