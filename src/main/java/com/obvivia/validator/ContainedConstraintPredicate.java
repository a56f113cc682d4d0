package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.Enumerated;
import com.obvivia.metadata.Constraints;
import com.obvivia.metadata.ContainedConstraint;
import com.obvivia.metadata.TypeInfo;

/**
 * <P>
 * This class contains methods needed for checking Contained constraint.
 * 
 */
class ContainedConstraintPredicate extends ConstraintPredicate
{
	static ConstraintPredicate c_predicate = new ContainedConstraintPredicate();
	
	/**
	 * Checks data against the constraints of the contained type rather than the constrained type.
	 */
	@Override
	boolean checkPredicate(ConstraintChecker checker, AbstractData data, TypeInfo info, Constraints cnstr) throws ConstraintCheckerException
	{
		try
		{
			ContainedConstraint cc = (ContainedConstraint)cnstr;
			TypeInfo ti = cc.getTypeInfo();
			if(data instanceof Enumerated)
			{
				//need to create a new enumerated value, because the value attribute (primitive type) in the predefined value is incorrect
				Enumerated testValue = (Enumerated)ti.createInstance();
				// The value is matched by number in the contained type. A number it does not
				// define yields false rather than an exception.
				testValue = testValue.lookupValue(((Enumerated)data).longValue());
				if(testValue == null) //no such value for the enumerated
					return false;
				return checker.primitive(testValue).checkConstraints(checker, testValue, ti, ti.getConstraints());
			}
			//data is not an enumerated, hence the contained constraint is for other than enumerated type, for example integer.
			//call checkConstraints for the found type info
			return checker.primitive(data).checkConstraints(checker, data, ti, ti.getConstraints());
		}
		catch(Exception exxx) //java.lang.NullPointerException, perhaps others
		{
          throw ConstraintCheckerException.wrapException(exxx);
		}
	}
}
