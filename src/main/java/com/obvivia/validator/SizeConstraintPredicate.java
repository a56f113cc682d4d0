/*
 * Checks a size constraint by turning the value's size into an INTEGER and running the
 * constraint's nested constraints on it through the INTEGER primitive checker. The string types
 * listed in isaNKMCString skip the check, and BIT STRINGs with named bits have their size adjusted
 * by BitTool first.
 */
package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.BitString;
import com.obvivia.asn1.GeneralString;
import com.obvivia.asn1.GraphicString;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.ObjectDescriptor;
import com.obvivia.asn1.Sizeable;
import com.obvivia.asn1.TeletexString;
import com.obvivia.asn1.UTF8String;
import com.obvivia.asn1.VideotexString;
import com.obvivia.metadata.BitStringInfo;
import com.obvivia.metadata.Constraints;
import com.obvivia.metadata.SizeConstraint;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.BitTool;
import com.obvivia.util.ExceptionDescriptor;

/**
 * Class verifies a SizeConstraint.
 **/
class SizeConstraintPredicate extends ConstraintPredicate {

   static ConstraintPredicate c_predicate = new SizeConstraintPredicate();

   boolean checkPredicate(ConstraintChecker checker, AbstractData value, TypeInfo types_metadata, Constraints constraint)
      throws ConstraintCheckerException {
      // These string types always pass, whatever size limit is set.
      boolean nK = isaNKMCString(value);

      if (nK) {
         return true;
      }

      SizeConstraint con = (SizeConstraint)constraint; // constraint object
      // The value must implement Sizeable. This cast and the BitStringInfo cast below are outside
      // the try block, so their failures are not wrapped.
      int number = ((Sizeable)value).getSize(); // size value
      if( value instanceof BitString ){
        BitStringInfo bitStringInfo = (BitStringInfo)types_metadata;
        // only a BIT STRING with named bits has its size adjusted
        if( bitStringInfo.hasNamedBits() ) {
            // With named bits, the size becomes the result of BitTool.padOrTruncate instead of
            // getSize.
            number = BitTool.padOrTruncate( (BitString)value, bitStringInfo );
        }
      }
      INTEGER len = new INTEGER(number);
      try {
         // The nested constraints are checked with the same type metadata as the sized value.
         if (!( checker.primitive(len).checkConstraints(checker, len, types_metadata, con.getConstraints())))
            throw new ConstraintCheckerException(ExceptionDescriptor._sizeConstraint, null, "Size of " + number + " is out of range");
         return true;
      } catch (ConstraintCheckerException ex) {
         // Any nested constraint failure is replaced by a generic size error, so the nested
         // error's detail is not kept.
         throw new ConstraintCheckerException(ExceptionDescriptor._sizeConstraint, null, "Size of " + number + " is out of range");
      } catch (Exception ex) {
         throw ConstraintCheckerException.wrapException(ex);
      }
   }

   /**
     * Non-Kanji Multibyte Char String (NkMcString)
     */
   boolean isaNKMCString(AbstractData obj) {
      // True for the six string types whose size is not checked.
      return (
         obj instanceof VideotexString
            || obj instanceof TeletexString
            || obj instanceof GeneralString
            || obj instanceof GraphicString
            || obj instanceof ObjectDescriptor
            || obj instanceof UTF8String
      );
   }
}
