/*
 * Checks that a value lies within a range constraint's bounds by comparing it with each bound
 * through com.obvivia.asn1.Comparable. Either bound may be missing or open. A violation throws;
 * the method never returns false.
 */
package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.metadata.AbstractBounds;
import com.obvivia.metadata.Constraints;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.ValueRangeConstraint;
import com.obvivia.util.ExceptionDescriptor;

/**
 * This class verifies a ValueRangeConstraint.
 **/
class ValueRangeConstraintPredicate extends ConstraintPredicate
{
  static ConstraintPredicate c_predicate = new ValueRangeConstraintPredicate();

  boolean checkPredicate(ConstraintChecker checker,
                   AbstractData value,
                   TypeInfo types_metadata,
                   Constraints constraint)
                   throws ConstraintCheckerException
  {
    ValueRangeConstraint con = (ValueRangeConstraint)constraint; // constraint object
    AbstractBounds bounds = con.getBounds();                     // bounds
    // ok stays true when only an upper bound, or neither bound, exists.
    boolean ok = true;

    //Verify bounds exists for value
    if (bounds == null) {
      return true;
    }

    //Verify lower and upper bounds
    try {
      if (bounds.hasLowerBound()) {
        int r = compare(value, bounds.getLowerBound());
        // For example, with a closed lower bound of 5, a value of 5 gives r = 0 and passes; with
        // an open bound, the same value fails.
        ok = (1 == r) || (!bounds.isLowerOpen() && (0 == r) );
      }

      // The upper bound is compared only when the lower check passed.
      if (ok && bounds.hasUpperBound()) {
        int r = compare(value, bounds.getUpperBound());
        ok = (-1 == r) || (!bounds.isUpperOpen() && (0 == r) );
      }

      if (!ok)  {
           throw new ConstraintCheckerException(ExceptionDescriptor._valueRange,
                                                null, value.toString());
      }
      return true;
    } catch (Exception ex) {
      throw ConstraintCheckerException.wrapException(ex);
    }
  }

  private int compare(AbstractData value, AbstractData bound)
  {
    // The value must implement com.obvivia.asn1.Comparable; otherwise the cast fails and the caller
    // wraps the exception.
    return ((com.obvivia.asn1.Comparable)value).abstractCompareTo(bound);
  }

}
