/*
 * Checks that a value lies within optional lower and upper bounds using its abstractCompareTo,
 * returning true or throwing ValidateFailedException. A null bounds object accepts everything.
 */
package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.ValidateFailedException;
import com.obvivia.metadata.AbstractBounds;
import com.obvivia.util.ExceptionDescriptor;

/** This class checks the ValueRange constraint.
 */
public class ValueRangeConstraint {
    public static boolean checkPredicate(AbstractData value_,
                                        AbstractBounds bounds)
         throws ValidateFailedException
      {

         if (bounds == null)
             return true;

         boolean inBounds = true;

         //
         // Make sure that bounds are comparable.
         //
         try {
             if (bounds.hasLowerBound()) {
                 int comparison = compare(value_, bounds.getLowerBound());
                 // A result of 1 means greater than the lower bound, and equality passes only a
                 // closed bound. For example, 5 passes a closed lower bound of 5 but fails an open
                 // one.
                 inBounds = (1 == comparison) ||
                    (!bounds.isLowerOpen() && (0 == comparison));
                 }

             // Skipped once the lower check has failed.
             if (inBounds && bounds.hasUpperBound()) {
                 int comparison = compare(value_, bounds.getUpperBound());
                 inBounds = (-1 == comparison) ||
                    (!bounds.isUpperOpen() && (0 == comparison));
                 }
            }
         catch (Exception topLevelX) {
                // Any exception from comparing, including a ClassCastException from compare, is
                // rethrown under the value-range code with its message.
                throw new ValidateFailedException(
                                ExceptionDescriptor._valueRange,
                                null,
                                topLevelX.getMessage());
            }

          if (inBounds)
             return true;
          else
             throw new ValidateFailedException(
                           ExceptionDescriptor._valueRange,
                           null,
                           value_.toString());
    }

    /**
     * The value must implement com.obvivia.asn1.Comparable; the bound is passed through unchanged.
     */
    private static int compare(AbstractData a, AbstractData b)
         throws ConstraintCheckerException
      {
        return ((com.obvivia.asn1.Comparable)a).abstractCompareTo(b);
      }
}
