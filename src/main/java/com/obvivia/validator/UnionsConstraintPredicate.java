package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.metadata.Constraints;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.Unions;

/**
 * Class verifies a Unions constraint.
 **/
public class UnionsConstraintPredicate extends ConstraintPredicate {
	static ConstraintPredicate c_predicate = new UnionsConstraintPredicate();

	/**
	 * The first operand that passes ends the check. A null operand met before that also makes the
	 * whole constraint pass.
	 */
	public boolean checkPredicate(ConstraintChecker checker, AbstractData value, TypeInfo types_metadata, Constraints constraint)
		throws ConstraintCheckerException {
		boolean ok = false;
		ConstraintCheckerException exception = null;

		Unions unions = (Unions)constraint;
		Constraints[] operands = unions.getOperands();
		int nOperands = operands.length;      //Number of operands

		//Evaluate the number of operands in unions
		for (int i = 0; i < nOperands; i++) {
			if (operands[i] == null) {
				//Missing operand
				return true;
			} else {
				// Verify each operand in unions
				try {
					ok = checker.predicate(operands[i]).checkPredicate(checker, value, types_metadata, operands[i]);
				} catch (ConstraintCheckerException ex) {
						// Only the most recent failure is kept. It is the one thrown when no
						// operand passes.
						exception = ex;
				} catch (Exception ex) {
					throw ConstraintCheckerException.wrapException(ex);
				}

				if (ok) {
					return true;
				}
			}
		}

		//None of operands were true
		throw exception;
	}
}
