/*
 * Checks a value against a single allowed value, returning true or throwing
 * ValidateFailedException. When the allowed value is an ISO8601String, both sides are parsed into
 * GenericISO8601Value and compared with equalTo; otherwise abstractEqualTo decides.
 */
package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.GenericISO8601Value;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.ValidateFailedException;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.ExceptionDescriptor;

/** This class checks the TimeSingleValue constraint.
 */
public class TimeSingleValueConstraint {
    public static boolean checkPredicate(AbstractData value_,
                                        AbstractData bounds)
         throws ValidateFailedException
      {
          // Only the type of bounds is tested. value_ is cast as well, so a value of another type
          // throws ClassCastException.
          if (bounds instanceof ISO8601String) {
            GenericISO8601Value value = new GenericISO8601Value();
            GenericISO8601Value other = new GenericISO8601Value();

            try
                 {
                   value.setValue(((ISO8601String) value_).stringValue());
                   other.setValue(((ISO8601String) bounds).stringValue());
                 }
            catch (BadTimeFormatException btfException)
                 {
                   // A parse failure on either side is reported under the single-value error code.
                   throw new ValidateFailedException(
                             ExceptionDescriptor._singleValue,
                             null,
                             btfException.getMessage());
                 }

            if (!value.equalTo(other))
                throw new ValidateFailedException(
                             ExceptionDescriptor._singleValue,
                             null,
                             value_.toString());
            }
          else {
               if (!(value_.abstractEqualTo(bounds)))
                  throw new ValidateFailedException(
                               ExceptionDescriptor._singleValue,
                               null,
                               value_.toString());
               }

          return true;
     }
}
