/*
 * Validates the recurrence count of an ISO 8601 recurring interval against optional bounds. The
 * value is parsed into a GenericISO8601Value, and its recurrence digits are compared as an INTEGER
 * with the lower bound, then the upper. The method either returns true or throws
 * ValidateFailedException; it never returns false.
 */
package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.GenericISO8601Value;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.ValidateFailedException;
import com.obvivia.metadata.AbstractBounds;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.ExceptionDescriptor;

/** This class checks the RecurrenceRange constraint of a recurring
 * interval value.
 */

 public class RecurrenceRangeConstraint
   {
     public static boolean checkPredicate(AbstractData value_,
                                          AbstractBounds bounds)
          throws ValidateFailedException
       {

            if (bounds == null)
                return true;

            boolean inBounds = true;

            //
            // We must translate the value into a generic ISO8601 value
            // because "value_" is an ISO8601String.
            //
            GenericISO8601Value value = new GenericISO8601Value();
            int recurrenceCount;

            try
               {
                 value.setValue(((ISO8601String) value_).stringValue());
                 recurrenceCount = value.getRecurrenceCount();
                 // Integer.MIN_VALUE signals that no recurrence count was found. It is raised as a
                 // format error and, through the catch, rethrown as a property-settings failure.
                 if (recurrenceCount == Integer.MIN_VALUE)
                     throw new BadTimeFormatException(
                              "Malformed recurrent interval value: "
                              + value_.toString());
               }
            catch (BadTimeFormatException btfException)
               {
                 throw new ValidateFailedException(
                              ExceptionDescriptor._property_settings_constraint,
                              null,
                              btfException.getMessage());
               }

            // A zero count passes any lower bound as long as there is no upper bound.
            if (recurrenceCount == 0 && !bounds.hasUpperBound())
                return true;

            INTEGER valueInteger =
                 new INTEGER(value.getRecurrenceDigits());

            if (bounds.hasLowerBound()) {
              int comparison = valueInteger.abstractCompareTo(bounds.getLowerBound());
               // A result of 1 means greater. Equality counts only for a closed bound, so 3 passes
               // a closed lower bound of 3 but fails an open one.
               inBounds = (1 == comparison) ||
                  (!bounds.isLowerOpen() && (0 == comparison));
             }

            // Skipped once the lower check has already failed.
            if (inBounds && bounds.hasUpperBound()) {
              int comparison = valueInteger.abstractCompareTo(bounds.getUpperBound());
               inBounds = (-1 == comparison) ||
                  (!bounds.isUpperOpen() && (0 == comparison));
             }

         if (inBounds)
            return true;
         else
           if (recurrenceCount == 0)
               throw new ValidateFailedException(
                            ExceptionDescriptor._recurrence_range_constraint_unlim, 
                            null, 
                            value_.toString());
           else
               throw new ValidateFailedException(
                         ExceptionDescriptor._recurrence_range_constraint,
                         null,
                         valueInteger.intValue() + " in " + value_.toString() );

        }
}
