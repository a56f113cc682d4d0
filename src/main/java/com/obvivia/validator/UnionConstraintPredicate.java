/*
 * Checks a two-operand union constraint: the value passes if either operand's predicate accepts
 * it. The first operand is tried first, and the second is checked only when the first fails,
 * either by returning false or by throwing.
 */
package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.metadata.Constraints;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.Union;

/**
 * The class for verifying a Union constraint
 **/
public class UnionConstraintPredicate extends ConstraintPredicate {
	static ConstraintPredicate c_predicate = new UnionConstraintPredicate();

	public boolean checkPredicate(ConstraintChecker checker, AbstractData value, TypeInfo types_metadata, Constraints constraint)
		throws ConstraintCheckerException {
		boolean ok;
		ok = false;

		Union union = (Union)constraint;

		Constraints operand1 = union.getOperand1();
		Constraints operand2 = union.getOperand2();

		// If either operand is missing, the union passes without checking anything.
		if (operand1 == null || operand2 == null) {  // Missing operand
			return true;
		}

		// Verify first constraint in union
		try {
			// A ConstraintCheckerException from the first operand is ignored, so ok stays false
			// and the second operand decides the result.
			ok = checker.predicate(operand1).checkPredicate(checker, value, types_metadata, operand1);
		} catch (ConstraintCheckerException ex) {
		   ;
		} catch (Exception ex) {
			throw ConstraintCheckerException.wrapException(ex);
		}
		if (ok) {
			return true;
		}

		// Verify second constraint in union
		try {
			// The second operand's result is returned as is, including false, and its constraint
			// exception reaches the caller unchanged.
			return checker.predicate(operand2).checkPredicate(checker, value, types_metadata, operand2);
		} catch (ConstraintCheckerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw ConstraintCheckerException.wrapException(ex);
		}
	}
}
