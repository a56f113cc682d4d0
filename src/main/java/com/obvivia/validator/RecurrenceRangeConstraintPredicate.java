/*
 * Checks that the recurrence part of an ISO 8601 recurring interval string lies within the
 * constraint's bounds. It parses the string, rejects a missing count, then compares the value from
 * getRecurrenceDigits against the lower and upper bounds. A violation throws; the method never
 * returns false.
 */
package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.GenericISO8601Value;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.metadata.AbstractBounds;
import com.obvivia.metadata.Constraints;
import com.obvivia.metadata.RecurrenceRangeConstraint;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.ExceptionDescriptor;

/**
 * This class verifies a RecurrenceRangeConstraint.
 **/
class RecurrenceRangeConstraintPredicate extends ConstraintPredicate
{
   static ConstraintPredicate c_predicate = new RecurrenceRangeConstraintPredicate();

   boolean checkPredicate(
      ConstraintChecker checker,
      AbstractData value,
      TypeInfo types_metadata,
      Constraints constraint)
      throws ConstraintCheckerException
   {
      RecurrenceRangeConstraint con = (RecurrenceRangeConstraint)constraint; // constraint object
      // No bounds means no restriction, so the value passes.
      AbstractBounds bounds = con.getBounds(); // bounds
     
      //Verify the upper and lower bounds of the range exist
      if (bounds == null)
         return true;

      GenericISO8601Value tmp = new GenericISO8601Value();
      int recurrenceCount;
         
      try {
         // Only BadTimeFormatException is caught here, so a value that is not an ISO8601String
         // fails with an unwrapped ClassCastException.
         tmp.setValue( ((ISO8601String)value).stringValue() );
         // Verifying recurrence count is not MIN_VALUE
         recurrenceCount = tmp.getRecurrenceCount();
         // MIN_VALUE is the parser's marker for a count it could not read.
         if (recurrenceCount == Integer.MIN_VALUE)
            throw new BadTimeFormatException("Malformed recurrent interval value: " + value.toString());
      } catch (BadTimeFormatException ex) {
         throw ConstraintCheckerException.wrapException(ex);
      }

      // A recurrence without a count is unconstrained unless there is an upper bound
      if (recurrenceCount == 0 && !bounds.hasUpperBound())
         return true;

      // The bounds are compared with the value from getRecurrenceDigits, not with the recurrence
      // count itself.
      INTEGER digits = new INTEGER(tmp.getRecurrenceDigits());  //Get the number of digits 

      boolean ok = true;
      // Verify digits are in the range
      if (bounds.hasLowerBound()) {
         int r = digits.abstractCompareTo(bounds.getLowerBound());
         // A result of 1 means above the bound; for a closed lower bound of 2, a value of 2 gives
         // 0 and passes, while an open bound rejects it.
         ok = (1 == r) || (!bounds.isLowerOpen() && (0 == r) );
      }

      if (ok && bounds.hasUpperBound()) {
         int r = digits.abstractCompareTo(bounds.getUpperBound());
         // A result of -1 means below the bound, and equality passes only when the upper bound is
         // closed.
         ok = (-1 == r) || (!bounds.isUpperOpen() && (0 == r) );
      }
      if (!ok)  {
         // A zero count reaches this point only when an upper bound exists, and it is reported
         // with its own error code.
         if (recurrenceCount == 0) {
            throw new ConstraintCheckerException(ExceptionDescriptor._recurrence_range_constraint_unlim,
                                                 null, 
                                                 value.toString());
         } else {
            throw new ConstraintCheckerException(ExceptionDescriptor._recurrence_range_constraint,
                                                 null, 
                                                 digits.intValue() + " in " + value.toString());
         }
      }
      return true;
   }   
}
