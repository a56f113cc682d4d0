package com.obvivia.validator;

import com.obvivia.asn1.AbstractData;
import com.obvivia.coders.Coder;

/**
 * Validator API object; this implementation accepts every value.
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
     * Validates the data value. This implementation performs no checks
     * and always returns true.
     * @param data The AbstractData to be validated.
     * @return boolean Whether the data is valid (true) or not.
     */
    public boolean isValid(AbstractData data) throws ConstraintCheckerException {
        // No constraint is checked, so the declared ConstraintCheckerException is never thrown
        // here.
        return true;
    }
}
