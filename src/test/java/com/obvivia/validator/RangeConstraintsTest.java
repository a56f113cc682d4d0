/*
 * Exercises the predicates for value range, duration range, time point range, recurrence range and
 * time single value. Each returns true when the value lies within its bounds or equals the single
 * value. Otherwise it throws ValidateFailedException whose message starts with Vnnn and the
 * constraint's name, followed by the value or by why the comparison could not be made. The range
 * predicates accept null bounds as no restriction. ISO8601String values are parsed and compared by
 * time rules, other values through com.obvivia.asn1.Comparable, and a value of the wrong type
 * shows up as a cast failure.
 */
package com.obvivia.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.IA5String;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.ISO8601Date;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.Real;
import com.obvivia.asn1.ValidateFailedException;
import com.obvivia.metadata.AbstractBounds;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** ValueRange, DurationRange, TimePointRange, RecurrenceRange and TimeSingleValue constraints. */
class RangeConstraintsTest {

    /**
     * The boolean after each bound marks that end open, so it is excluded; a null bound leaves
     * that side unlimited.
     */
    private static AbstractBounds b(AbstractData lo, boolean loOpen, AbstractData hi, boolean hiOpen) {
        return new AbstractBounds(lo, loOpen, hi, hiOpen);
    }
    private static INTEGER i(long v) { return new INTEGER(v); }
    private static ISO8601String t(String v) { return new ISO8601String(v); }

    /** Asserts the reason and the start of the message ("Vnnn: ..."). */
    private static void fails(int reason, String message, Executable check) {
        ValidateFailedException e = assertThrows(ValidateFailedException.class, check);
        assertEquals(reason, e.getReason());
        assertTrue(e.getMessage().startsWith(message), e.getMessage());
    }

    @Test
    void valueRangeBounds() throws Exception {
        // Closed 1..10 accepts both ends, and 11 fails.
        AbstractBounds closed = b(i(1), false, i(10), false);
        assertTrue(ValueRangeConstraint.checkPredicate(i(1), closed));
        assertTrue(ValueRangeConstraint.checkPredicate(i(10), closed));
        // A null lower bound reads as MIN, so -99 passes against MIN..0, and null bounds accept
        // any value.
        assertTrue(ValueRangeConstraint.checkPredicate(i(-99), b(null, false, i(0), false)));   // MIN..0
        assertTrue(ValueRangeConstraint.checkPredicate(i(-99), null));
        fails(40, "V040: value range constraint violated: value INTEGER ::= 11", () -> ValueRangeConstraint.checkPredicate(i(11), closed));
        // An open lower bound rejects 1 and an open upper bound rejects 10. 5<..<5 admits nothing,
        // so 5 fails.
        fails(40, "V040: value range constraint violated: value INTEGER ::= 1", () -> ValueRangeConstraint.checkPredicate(i(1), b(i(1), true, i(10), false)));
        fails(40, "V040: value range constraint violated: value INTEGER ::= 10", () -> ValueRangeConstraint.checkPredicate(i(10), b(i(1), false, i(10), true)));
        fails(40, "V040: value range constraint violated: value INTEGER ::= 5", () -> ValueRangeConstraint.checkPredicate(i(5), b(i(5), true, i(5), true)));
        // REAL values compare as well; the message for 2.5 above 2.0 begins "value REAL".
        fails(40, "V040: value range constraint violated: value REAL", () -> ValueRangeConstraint.checkPredicate(new Real(2.5), b(new Real(0.0), false, new Real(2.0), false)));
        // An IA5String against INTEGER bounds cannot be compared; the cast failure text still
        // comes under reason 40.
        fails(40, "V040: value range constraint violated: class com.obvivia.asn1.IA5String cannot be cast",
              () -> ValueRangeConstraint.checkPredicate(new IA5String("x"), closed));
    }

    @Test
    void durationRange() throws Exception {
        // PT1H..<PT5H has a closed lower end and an open upper end, so PT5H and PT0H fail while
        // PT1H passes. With an open lower bound, PT1H fails too.
        AbstractBounds hours = b(t("PT1H"), false, t("PT5H"), true);
        assertTrue(DurationRangeConstraint.checkPredicate(t("PT1H"), hours));
        assertTrue(DurationRangeConstraint.checkPredicate(t("PT2H"), hours));
        assertTrue(DurationRangeConstraint.checkPredicate(t("PT9H"), b(t("PT1H"), false, null, false)));
        assertTrue(DurationRangeConstraint.checkPredicate(t("PT9H"), null));
        fails(44, "V044: duration range constraint violated: value TIME ::= \"PT5H\"", () -> DurationRangeConstraint.checkPredicate(t("PT5H"), hours));
        fails(44, "V044: duration range constraint violated: value TIME ::= \"PT0H\"", () -> DurationRangeConstraint.checkPredicate(t("PT0H"), hours));
        fails(44, "V044: duration range constraint violated: value TIME ::= \"PT1H\"", () -> DurationRangeConstraint.checkPredicate(t("PT1H"), b(t("PT1H"), true, null, false)));
        // P1D counts days while the bounds count hours, so the comparison is refused rather than
        // converted.
        fails(44, "V044: duration range constraint violated: Durations must have the same accuracy",
              () -> DurationRangeConstraint.checkPredicate(t("P1D"), hours));
        // A date is not a duration and fails under 44, while an unparsable duration fails under 43
        // with the property settings prefix.
        fails(44, "V044: duration range constraint violated: Malformed duration value", () -> DurationRangeConstraint.checkPredicate(t("2020-01-01"), hours));
        fails(43, "V043: property settings constraint violated: ", () -> DurationRangeConstraint.checkPredicate(t("Pxx"), hours));
        // values other than ISO8601String are compared through com.obvivia.asn1.Comparable
        AbstractBounds ints = b(i(1), false, i(3), false);
        // INTEGER 3 is inside the closed 1..3 and 4 is above it; an IA5String cannot be cast and
        // fails under 43, not 44.
        assertTrue(DurationRangeConstraint.checkPredicate(i(3), ints));
        fails(44, "V044: duration range constraint violated: value INTEGER ::= 4", () -> DurationRangeConstraint.checkPredicate(i(4), ints));
        fails(43, "V043: property settings constraint violated: class com.obvivia.asn1.IA5String cannot be cast",
              () -> DurationRangeConstraint.checkPredicate(new IA5String("3"), ints));
    }

    @Test
    void timePointRange() throws Exception {
        // The range is 2020-01-01..<2020-12-31 with an open upper end, so the last day and the day
        // before the range both fail.
        AbstractBounds year = b(t("2020-01-01"), false, t("2020-12-31"), true);
        assertTrue(TimePointRangeConstraint.checkPredicate(t("2020-01-01"), year));
        assertTrue(TimePointRangeConstraint.checkPredicate(t("2020-06-15"), year));
        // An open lower bound: 10:00:00 lies after 09:00:00 and before the closed upper 17:00:00.
        assertTrue(TimePointRangeConstraint.checkPredicate(t("10:00:00"), b(t("09:00:00"), true, t("17:00:00"), false)));
        assertTrue(TimePointRangeConstraint.checkPredicate(t("2020-06-15"), null));
        fails(45, "V045: time point range constraint violated: value TIME ::= \"2020-12-31\"", () -> TimePointRangeConstraint.checkPredicate(t("2020-12-31"), year));
        fails(45, "V045: time point range constraint violated: value TIME ::= \"2019-12-31\"", () -> TimePointRangeConstraint.checkPredicate(t("2019-12-31"), year));
        // "2020-06" has no day while the bounds do, so the points are not compared. A duration is
        // no time point, and an unparsable value fails under 43.
        fails(45, "V045: time point range constraint violated: TimePoints must have the same property settings",
              () -> TimePointRangeConstraint.checkPredicate(t("2020-06"), year));
        fails(45, "V045: time point range constraint violated: Malformed TimePoint value", () -> TimePointRangeConstraint.checkPredicate(t("PT1H"), year));
        fails(43, "V043: property settings constraint violated: ", () -> TimePointRangeConstraint.checkPredicate(t("2020-1x"), year));
        // DATE values are compared through com.obvivia.asn1.Comparable
        AbstractBounds from2020 = b(new ISO8601Date("2020-01-01"), false, null, false);
        assertTrue(TimePointRangeConstraint.checkPredicate(new ISO8601Date("2020-06-15"), from2020));
        fails(45, "V045: time point range constraint violated: value DATE ::= \"2019-06-15\"",
              () -> TimePointRangeConstraint.checkPredicate(new ISO8601Date("2019-06-15"), from2020));
        fails(43, "V043: property settings constraint violated: class com.obvivia.asn1.IA5String cannot be cast",
              () -> TimePointRangeConstraint.checkPredicate(new IA5String("x"), from2020));
    }

    @Test
    void recurrenceRange() throws Exception {
        // At least 2 recurrences with no upper bound: R12 passes, and an unlimited R passes
        // because no maximum exists for it to exceed.
        AbstractBounds atLeast2 = b(i(2), false, null, false);
        assertTrue(RecurrenceRangeConstraint.checkPredicate(t("R12/2020-01-01/P1D"), atLeast2));
        assertTrue(RecurrenceRangeConstraint.checkPredicate(t("R/2020-01-01/P1D"), atLeast2));  // unlimited, no upper bound
        assertTrue(RecurrenceRangeConstraint.checkPredicate(t("R1/2020-01-01/P1D"), null));
        // R1 is below 2, and the message gives the count before the value.
        fails(46, "V046: recurrence range constraint violated: 1 in value TIME ::= \"R1/2020-01-01/P1D\"",
              () -> RecurrenceRangeConstraint.checkPredicate(t("R1/2020-01-01/P1D"), atLeast2));
        // Once an upper bound exists, unlimited recurrence fails with its own reason, 47.
        fails(47, "V047: recurrence range constraint violated by an unlimited recurrence: value TIME ::= \"R/2020-01-01/P1D\"",
              () -> RecurrenceRangeConstraint.checkPredicate(t("R/2020-01-01/P1D"), b(i(1), false, i(20), false)));
        // A plain interval has no recurrence part and is reported as malformed under 43.
        fails(43, "V043: property settings constraint violated: Malformed recurrent interval value",
              () -> RecurrenceRangeConstraint.checkPredicate(t("2020-01-01/P1D"), atLeast2));
    }

    @Test
    void timeSingleValue() throws Exception {
        // Equal strings match, and INTEGER values are compared through Comparable.
        assertTrue(TimeSingleValueConstraint.checkPredicate(t("2020-01-01T10:00Z"), t("2020-01-01T10:00Z")));
        assertTrue(TimeSingleValueConstraint.checkPredicate(i(3), i(3)));
        fails(41, "V041: single value constraint violated: value TIME ::= \"2020-01-02\"",
              () -> TimeSingleValueConstraint.checkPredicate(t("2020-01-02"), t("2020-01-01")));
        // The values differ only in the Z, which is enough to fail.
        fails(41, "V041: single value constraint violated: value TIME ::= \"2020-01-01T10:00\"",
              () -> TimeSingleValueConstraint.checkPredicate(t("2020-01-01T10:00"), t("2020-01-01T10:00Z")));
        // A parse error is reported under 41, not under 43 as in the range predicates.
        fails(41, "V041: single value constraint violated: position 2: invalid character",
              () -> TimeSingleValueConstraint.checkPredicate(t("20x"), t("2020-01-01")));
        fails(41, "V041: single value constraint violated: value INTEGER ::= 4", () -> TimeSingleValueConstraint.checkPredicate(i(4), i(3)));
    }
}
