/*
 * Builds an Order PDU by hand in the shape generated code takes. Each field type's validate calls
 * a validator predicate or throws directly, and Order.validate checks the fields in declaration
 * order, adding the field name and type to any failure. The tests drive that same validate through
 * isValid, the BER facade's validate, ConstraintChecker, and the BER engine's encValidate and
 * decValidate. They compare the reason, message and context trace each entry point reports: 38
 * size, 39 permitted alphabet, 40 value range, 42 pattern and 43 time property settings.
 */
package com.obvivia.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.BERCoder;
import com.obvivia.asn1.IA5String;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.PDUInfo;
import com.obvivia.asn1.Sequence;
import com.obvivia.asn1.ValidateFailedException;
import com.obvivia.asn1.ValidateNotSupportedException;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.ber.BerCoder;
import com.obvivia.metadata.AbstractBounds;
import com.obvivia.metadata.ProjectInfo;
import com.obvivia.metadata.TimeSettings;
import com.obvivia.util.ExceptionDescriptor;
import org.junit.jupiter.api.Test;

/**
 * A generated-style PDU checks its constraints through validate/isValid, the facade's
 * validate (ConstraintChecker) and the engines' encValidate/decValidate.
 */
class ConstraintCheckingTest {

    /** Order ::= SEQUENCE { quantity Quantity, code Code, day Day }, written as a compiler would. */
    static class Order extends Sequence {
        /** Quantity ::= INTEGER (1..100) */
        static class Quantity extends INTEGER {
            /**
             * Both ends are closed (the false flags), so 1 and 100 are allowed, while 0 and 101
             * fail with reason 40.
             */
            static final AbstractBounds RANGE = new AbstractBounds(new INTEGER(1), false, new INTEGER(100), false);
            Quantity(long v) { super(v); }
            public boolean validate() throws ValidateFailedException {
                return ValueRangeConstraint.checkPredicate(this, RANGE);
            }
        }
        /** Code ::= IA5String (SIZE (2..6)) (FROM ("A".."Z" | "0".."9")) (PATTERN "[A-Z]+[0-9]*") */
        static class Code extends IA5String {
            /**
             * An NFA dump in the format described in REMatcherTest. Node 0 reads A..Z and goes to
             * node 1, which jumps back to node 0 or on to node 2. Node 2 reads 0..9 and then
             * either loops to itself or ends the pattern.
             */
            static final int[] PATTERN = {3, 2, 1, 'A', 'Z', 0, 7, 0, 7, 2, 0, 2, 2, '0', '9', 7, -1, 0};
            Code(String v) { super(v); }
            public boolean validate() throws ValidateFailedException {
                int size = getSize();
                // Size is checked before the alphabet, and the alphabet before the pattern. So "A"
                // reports 38, and "AB-1" reports 39 for its '-' before the pattern is tried.
                if (size < 2 || size > 6)
                    throw new ValidateFailedException(ExceptionDescriptor._sizeConstraint, null, size);
                for (int i = 0; i < size; i++) {
                    int c = getChar(i);
                    if (!(c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'))
                        throw new ValidateFailedException(ExceptionDescriptor._oPA_constraint, null, "char " + c);
                }
                // Reached only when size and alphabet pass. "12AB" has only permitted characters
                // but starts with digits, so the pattern reports 42.
                return PatternConstraint.checkPredicate(this, PATTERN);
            }
        }
        /** Day ::= TIME (SETTINGS "Basic=Date Date=YMD Year=Basic") */
        static class Day extends ISO8601String {
            /**
             * The same packed settings PropertySettingsConstraintTest uses for Basic=Date Date=YMD
             * Year=Basic. A value such as "2020-01" fails for its missing day.
             */
            static final TimeSettings SETTINGS = new TimeSettings(1377, 0, 0, 0);
            Day(String v) { super(v); }
            public boolean validate() throws ValidateFailedException {
                return PropertySettingsConstraint.checkPredicate(this, SETTINGS);
            }
        }

        final Quantity quantity;
        final Code code;
        final Day day;

        Order(long quantity, String code, String day) {
            this.quantity = new Quantity(quantity);
            this.code = new Code(code);
            this.day = new Day(day);
        }
        /**
         * Order reports itself as a PDU and names itself Order; the engine's context trace below
         * ends with "of PDU 'Order'".
         */
        public boolean isPDU() { return true; }
        public String getTypeName() { return "Order"; }
        /**
         * The first failing field ends the check, so Order(101, "AB", ...) reports the quantity
         * and never reaches the code.
         */
        public boolean validate() throws ValidateFailedException {
            check(quantity, "quantity", "INTEGER");
            check(code, "code", "IA5String");
            check(day, "day", "TIME");
            return true;
        }
        /**
         * The caught exception is annotated and rethrown as the same object. Its reason stays and
         * only the context grows, e.g. "field quantity (type: INTEGER)".
         */
        private static void check(AbstractData field, String name, String type) throws ValidateFailedException {
            try {
                field.validate();
            } catch (ValidateFailedException e) {
                e.appendFieldContext(name, type);
                throw e;
            }
        }
        /**
         * Equality is by identity in both methods.
         */
        public boolean equalTo(Sequence other) { return this == other; }
        public boolean abstractEqualTo(AbstractData other) { return this == other; }
    }

    /** A project as generated code makes it; it is not activated, which validation does not need. */
    static class Project extends ASN1Project {
        /**
         * Both members return null and the project is never activated, yet every check below
         * completes.
         */
        public ProjectInfo getProjectInfo() {
            return new ProjectInfo() {
                public byte[] controlTable() { return null; }
                public PDUInfo pduInfo() { return null; }
            };
        }
        /**
         * createBERCoder is reached through this subclass, giving the facade the tests call
         * validate on.
         */
        BERCoder ber() { return createBERCoder(this); }
    }

    /**
     * Returns the reason of the ValidateFailedException that isValid throws; the assertion fails
     * if isValid returns instead.
     */
    private static int reason(Order value) {
        return assertThrows(ValidateFailedException.class, value::isValid).getReason();
    }

    @Test
    void validValueIsReportedValidAndEachViolationWithItsReason() throws Exception {
        Order good = new Order(5, "AB12", "2020-01-31");
        assertTrue(good.isValid());
        assertEquals(40, reason(new Order(0, "AB12", "2020-01-31")));  // value range
        assertEquals(38, reason(new Order(5, "A", "2020-01-31")));     // size
        assertEquals(39, reason(new Order(5, "AB-1", "2020-01-31")));  // permitted alphabet
        assertEquals(42, reason(new Order(5, "12AB", "2020-01-31")));  // pattern
        assertEquals(43, reason(new Order(5, "AB12", "2020-01")));     // time property settings
        // 101 breaks the upper bound while the other fields are valid. The trace names only the
        // field, with no PDU part.
        ValidateFailedException e = assertThrows(ValidateFailedException.class, new Order(101, "AB", "2020-01-31")::isValid);
        assertTrue(e.getMessage().startsWith("V040: value range constraint violated: "), e.getMessage());
        assertEquals("field quantity (type: INTEGER)", e.getContextTrace());
        // Quantity does not override isPDU, and isValid on it throws ValidateNotSupportedException
        // instead of reporting the range failure of 0.
        assertThrows(ValidateNotSupportedException.class, new Order.Quantity(0)::isValid);

        // The facade's validate goes through the ConstraintChecker: 0, or the constraint's reason.
        BERCoder facade = new Project().ber();
        // The facade returns 0 for a valid value and the reason number instead of throwing, here
        // 42 for the pattern.
        assertEquals(0, facade.validate(good));
        assertEquals(42, facade.validate(new Order(5, "12AB", "2020-01-31")));
        // ConstraintChecker.isValid throws its own exception type. It carries reason 43 from the
        // time field and a message with the V043 prefix and the settings text, and a constraint
        // violation is marked not fatal.
        ConstraintCheckerException cce = assertThrows(ConstraintCheckerException.class,
                () -> new ConstraintChecker().isValid(new Order(5, "AB12", "2020-01-31T10:00")));
        assertEquals(43, cce.getReason());
        assertEquals("V043: property settings constraint violated: The value shall not have Date-Time property settings", cce.getMessage());
        assertFalse(cce.isFatal());

        // The engine (made as the facade makes it) checks the PDU before coding.
        BerCoder engine = new BerCoder(new Project());
        assertTrue(engine.encValidate(good));
        // encValidate adds the PDU part to the field trace. decValidate reports through
        // DecoderException with the field's reason, here 39.
        EncoderException ee = assertThrows(EncoderException.class, () -> engine.encValidate(new Order(5, "A", "2020-01-31")));
        assertEquals(38, ee.getReason());
        assertEquals("field code (type: IA5String) of PDU 'Order'", ee.getContextTrace());
        DecoderException de = assertThrows(DecoderException.class, () -> engine.decValidate(new Order(5, "AB-1", "2020-01-31")));
        assertEquals(39, de.getReason());
    }

    @Test
    void checkerExceptionKeepsFatalAndWarningFlags() {
        // An internal error is fatal even without a value behind it.
        assertTrue(new ConstraintCheckerException(ExceptionDescriptor._internal_error, null).isFatal());
        // The anonymous subclass throws _cannot_happen from validate. ConstraintChecker keeps its
        // reason 8 and its fatal flag, and does not mark it as a warning.
        Order fatal = new Order(1, "AB", "2020-01-31") {
            public boolean validate() throws ValidateFailedException {
                throw new ValidateFailedException(ExceptionDescriptor._cannot_happen, null, (String) null);
            }
        };
        ConstraintCheckerException e = assertThrows(ConstraintCheckerException.class, () -> new ConstraintChecker().isValid(fatal));
        assertEquals(8, e.getReason());
        assertTrue(e.isFatal());
        assertFalse(e.isWarning());
    }
}
