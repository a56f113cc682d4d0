/*
 * Defines small hand-written ASN.1 value classes: a SEQUENCE OF, a SET OF, a CHOICE and a SEQUENCE
 * with an optional component. It checks that GenericComparator.instance compares them component by
 * component. Equal values need the same elements in the same order, the same chosen alternative
 * with the same value, and an absent optional component on both sides. Pair lists its components
 * through numComponents and getComponent, and its equalTo hands the comparison back to the
 * comparator. The last checks show how the comparator treats null arguments and values of
 * different classes.
 */
package com.obvivia.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.Choice;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.Sequence;
import com.obvivia.asn1.SequenceOf;
import com.obvivia.asn1.SetOf;
import org.junit.jupiter.api.Test;

/** GenericComparator compares values component by component. */
class GenericComparatorTest {

    /** Numbers ::= SEQUENCE OF INTEGER */
    static class Numbers extends SequenceOf<INTEGER> {
        /**
         * Each int becomes an INTEGER element in argument order, so the order of the values
         * matters to the comparisons below.
         */
        Numbers(int... values) { for (int v : values) add(new INTEGER(v)); }
        public boolean equalTo(SequenceOf other) { return elements.equals(other.elements); }
        public boolean abstractEqualTo(AbstractData other) { return equalTo((Numbers) other); }
    }

    /** NumberSet ::= SET OF INTEGER */
    static class NumberSet extends SetOf<INTEGER> {
        NumberSet(int... values) { for (int v : values) add(new INTEGER(v)); }
        public boolean equalTo(SetOf other) { return elements.equals(other.elements); }
        public boolean abstractEqualTo(AbstractData other) { return equalTo((NumberSet) other); }
    }

    /** Pick ::= CHOICE { a INTEGER, b INTEGER } */
    static class Pick extends Choice {
        /**
         * The flag selects the alternative, so Pick(1, 5) and Pick(2, 5) differ although both hold
         * 5.
         */
        Pick(int flag, int value) { super(new INTEGER(value), flag); }
    }

    /** Pair ::= SEQUENCE { first INTEGER, rest Numbers OPTIONAL } */
    static class Pair extends Sequence {
        final INTEGER first;
        final Numbers rest;
        Pair(int first, Numbers rest) { this.first = new INTEGER(first); this.rest = rest; }
        public int numComponents() { return 2; }
        /**
         * Index 0 yields first and any other index yields rest, which is null when the optional
         * component is absent.
         */
        public AbstractData getComponent(int i) { return i == 0 ? first : rest; }
        /**
         * Equality goes through the comparator, which walks the two components and recurses into
         * rest.
         */
        public boolean equalTo(Sequence other) { return GenericComparator.instance.equals(this, (Pair) other); }
        public boolean abstractEqualTo(AbstractData other) { return equalTo((Pair) other); }
    }

    @Test
    void comparesComponentByComponent() {
        GenericComparator cmp = GenericComparator.instance;
        assertTrue(new Numbers(1, 2).equals(cmp, new Numbers(1, 2)));
        assertFalse(new Numbers(1, 2).equals(cmp, new Numbers(2, 1)));
        assertFalse(new Numbers(1, 2).equals(cmp, new Numbers(1, 2, 3)));
        // SET OF elements are compared in order
        assertFalse(new NumberSet(1, 2).equals(cmp, new NumberSet(2, 1)));
        assertTrue(new NumberSet(1, 2).equals(cmp, new NumberSet(1, 2)));

        assertTrue(new Pick(1, 5).equals(cmp, new Pick(1, 5)));
        assertFalse(new Pick(1, 5).equals(cmp, new Pick(2, 5)));
        assertFalse(new Pick(1, 5).equals(cmp, new Pick(1, 6)));

        // An absent rest equals another absent rest but not a present empty Numbers.
        assertTrue(new Pair(1, null).equals(cmp, new Pair(1, null)));
        assertFalse(new Pair(1, null).equals(cmp, new Pair(1, new Numbers())));
        assertTrue(new Pair(1, new Numbers(1, 2)).equals(cmp, new Pair(1, new Numbers(1, 2))));
        assertFalse(new Pair(1, new Numbers(1, 2)).equals(cmp, new Pair(1, new Numbers(1, 3))));

        // Two nulls compare equal. A value against null is unequal, and so is a CHOICE against a
        // SEQUENCE OF holding the same number.
        assertTrue(cmp.equals((AbstractData) null, null));
        assertFalse(new Numbers().equals(cmp, null));
        assertFalse(new Pick(1, 5).equals(cmp, new Numbers(5)));
    }
}
