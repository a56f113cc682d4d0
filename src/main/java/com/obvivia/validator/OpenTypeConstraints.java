/*
 * Validates an open-type value by running the inherited primitive checks first and, only if they
 * pass, validating the decoded inner value, if any, through the checker's isValid.
 */
package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.OpenType;
import com.obvivia.metadata.Constraints;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.TypeInfo;

/**
 * The ConstraintChecker class for verifying open type values; a decoded
 * value, if present, is validated as well.
 */
public class OpenTypeConstraints extends PrimitiveConstraints
{
   static ConstraintCheckerPrimitive c_primitive = new OpenTypeConstraints();

   public boolean checkConstraints(ConstraintChecker checker, AbstractData data,
         TypeInfo metadata, Constraints constraints) throws ConstraintCheckerException, MetadataException
   {
      boolean ok = super.checkConstraints(checker, data, metadata, constraints);
      if (ok)
      {
         // The data is assumed to be an OpenType; any other type throws ClassCastException.
         OpenType open_type_data = (OpenType) data;
         AbstractData value = open_type_data.getDecodedValue();
         // A value with no decoded form passes on the primitive checks alone.
         if (value != null)
            ok = checker.isValid(value);
      }
      return ok;
   }
}
