package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractString;
import com.obvivia.asn1.UTF8String;
import com.obvivia.asn1.UTF8String32;
import com.obvivia.asn1.ValidateFailedException;
import com.obvivia.util.ExceptionDescriptor;

/**
 * This class checks the pattern constraint on string
 * ASN.1 restricted types.
 *
 */
public class PatternConstraint {
    /**
     * Checks the constraint for a string value.
     * @param value The ASN.1 type value.
     * @param constraint The constraint to be checked.
     * @return The true value or throws an exception in case of check failure.
     * @throws ValidateFailedException If constraint is violated.
     */
    public static boolean checkPredicate(AbstractData value, int[] constraint) throws ValidateFailedException {
        // the value is expected to be an AbstractString
        AbstractString val;
        // A UTF8String is converted to UTF8String32 built from its int array, so the matcher gets
        // int values rather than UTF8 bytes.
        if (value instanceof UTF8String) {
            // UTF8String values are matched as UTF8String32
            val = new UTF8String32(((UTF8String) value).intArrayValue());
        } else {
            // Any other value must be an AbstractString; otherwise a ClassCastException escapes.
            val = (AbstractString) value;
        }
        REMatcher matcher = new REMatcher(constraint);
        if (!matcher.matches(val)) {
            // The message uses the original value, not the converted copy.
            throw new ValidateFailedException(ExceptionDescriptor._pattern_constraint, (String) null, value.toString());
        }
        return true;
    }
}
