/*
 * Checks that a time point lies within optional lower and upper bounds, returning true or throwing
 * ValidateFailedException. An ISO8601String value is parsed to its first time. Each present bound
 * is parsed the same way and must share the value's property settings before it is compared. Any
 * other value is compared directly through its abstractCompareTo, with any exception wrapped as a
 * property-settings failure. A bound equal to the value passes only if that side is closed.
 */
package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractISO8601Time;
import com.obvivia.asn1.GenericISO8601Value;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.ValidateFailedException;
import com.obvivia.metadata.AbstractBounds;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.ExceptionDescriptor;

/** This class checks the TimePointRange constraint.
 */
public class TimePointRangeConstraint {
    /**
     * Returns true or throws, never false. ISO8601String values are parsed and compared as times.
     * Other values must implement com.obvivia.asn1.Comparable.
     */
    public static boolean checkPredicate(AbstractData value_,
                                        AbstractBounds bounds)
         throws ValidateFailedException
      {
         if (bounds == null)
             return true;

         boolean inBounds = true;

         if (value_ instanceof ISO8601String) {
               //
               // We must translate the value into a time value
               // because "value_" is an ISO8601String.
               //
              GenericISO8601Value value = new GenericISO8601Value();
              AbstractISO8601Time timeValue;

              // Parse failures become property-settings errors. A value with no first time is
              // rejected as a malformed time point; that exception passes the catch untouched,
              // since only BadTimeFormatException is caught.
              try
                 {
                   value.setValue(((ISO8601String) value_).stringValue());
                   timeValue = (AbstractISO8601Time) value.getTime1();
                   if (timeValue == null)
                       throw new ValidateFailedException(
                                ExceptionDescriptor._timepoint_range_constraint,
                                null,
                                "Malformed TimePoint value" + value_.toString());
                 }
              catch (BadTimeFormatException btfException)
                 {
                   throw new ValidateFailedException(
                                ExceptionDescriptor._property_settings_constraint,
                                null,
                                btfException.getMessage());
                 }


              if (bounds.hasLowerBound()) {
                 AbstractData lower = bounds.getLowerBound();
                 AbstractISO8601Time lowerTimeValue;

                 GenericISO8601Value lowerValue = new GenericISO8601Value();
                 try
                 {
                     // The bound is cast to ISO8601String, so a bound of another type throws
                     // ClassCastException here.
                     lowerValue.setValue(
                         ((ISO8601String) lower).stringValue());
                 }
                  catch (BadTimeFormatException btfException)
                 {
                      throw new ValidateFailedException(
                              ExceptionDescriptor._property_settings_constraint,
                              null,
                              btfException.getMessage());
                 }

                 lowerTimeValue = (AbstractISO8601Time) lowerValue.getTime1();
                 // Values with differing property settings are rejected before any ordering is
                 // attempted.
                 if (!timeValue.compareTimeSetting(lowerTimeValue))
                     throw new ValidateFailedException(
                         ExceptionDescriptor._timepoint_range_constraint,
                         null,
                         "TimePoints must have the same property"
                            + " settings: "
                            + lower.toString() + " and "
                            + value_.toString());

                 int comparison =
                    timeValue.abstractCompareTo(lowerTimeValue);

                 // A result of 1 means the value is later than the lower bound; 0 passes only a
                 // closed bound.
                 inBounds = (1 == comparison) ||
                    (!bounds.isLowerOpen() && (0 == comparison));
              }

              // The upper bound is parsed only when the lower check passed.
              if (inBounds && bounds.hasUpperBound()) {
                 AbstractData upper = bounds.getUpperBound();
                 AbstractISO8601Time upperTimeValue;

                 GenericISO8601Value upperValue = new GenericISO8601Value();
                 try
                 {
                     upperValue.setValue(
                         ((ISO8601String) upper).stringValue());
                 }
                 catch (BadTimeFormatException btfException)
                 {
                      throw new ValidateFailedException(
                              ExceptionDescriptor._property_settings_constraint,
                              null,
                              btfException.getMessage());
                 }

                 upperTimeValue = (AbstractISO8601Time) upperValue.getTime1();
                 if (!timeValue.compareTimeSetting(upperTimeValue))
                     throw new ValidateFailedException(
                         ExceptionDescriptor._timepoint_range_constraint,
                         null,
                         "TimePoints must have the same property"
                            + " settings: "
                            + upper.toString() + " and "
                            + value_.toString());
                 int comparison =
                    timeValue.abstractCompareTo((AbstractData)upperValue.getTime1());
                  // A result of -1 means the value is earlier than the upper bound; 0 passes only
                  // a closed bound.
                  inBounds = (-1 == comparison) ||
                    (!bounds.isUpperOpen() && (0 == comparison));
                }

        }
       else {
               //
               // Make sure that bounds are comparable.
               //
               try {
                // A ClassCastException from compare, or any error from abstractCompareTo, is
                // caught below and rethrown as a property-settings failure.
                if (bounds.hasLowerBound()) {
                    int comparison = compare(value_, bounds.getLowerBound());
                    inBounds = (1 == comparison) ||
                               (!bounds.isLowerOpen() && (0 == comparison));
                   }

                if (inBounds && bounds.hasUpperBound()) {
                    int comparison = compare(value_, bounds.getUpperBound());
                    inBounds = (-1 == comparison) ||
                               (!bounds.isUpperOpen() && (0 == comparison));
                   }
                }

                catch (Exception topLevelX) {
                    throw new ValidateFailedException(
                        ExceptionDescriptor._property_settings_constraint,
                        null,
                        topLevelX.getMessage());
                  }
               }

          // Reaching here with inBounds false means a bound check failed, and the value's text
          // becomes the message.
          if (inBounds)
             return true;
          else
             throw new ValidateFailedException(
                           ExceptionDescriptor._timepoint_range_constraint,
                           null,
                           value_.toString());
    }

    /**
     * Throws ClassCastException if a does not implement com.obvivia.asn1.Comparable.
     */
    private static int compare(AbstractData a, AbstractData b)
         throws ValidateFailedException
      {
        return ((com.obvivia.asn1.Comparable)a).abstractCompareTo(b);
      }
 }
