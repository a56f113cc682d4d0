package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.ValidateFailedException;
import com.obvivia.coders.Coder;

/**
 * Validator API object; it checks a value through the value's own validate method.
 */
public class ConstraintChecker {
    /**
     * Default constructor.
     */
    public ConstraintChecker() {
    }

    /**
     * Creates an instance.
     * @param encodingCoder The coder used for encoding; not used by this implementation.
     */
    public ConstraintChecker(Coder encodingCoder) {
    }

    /**
     * Validates the data value by calling its validate method.
     * @param data The AbstractData to be validated.
     * @return boolean Whether the data is valid (true) or not.
     * @throws ConstraintCheckerException carrying the reason of the violated constraint.
     */
    public boolean isValid(AbstractData data) throws ConstraintCheckerException {
        try {
            return data.validate();
        } catch (ValidateFailedException e) {
            throw new ConstraintCheckerException(e);
        }
    }
}
