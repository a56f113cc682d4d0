/*
 * Checks the value semantics of the runtime ASN.1 types: strings, bit and octet strings, integers,
 * ENUMERATED, open and containing types, deferred components and information object sets. The
 * nested classes mimic generated code, and each container supplies its own equalTo, hashCode, deep
 * clone and printValue. The tests then check three things: equal values hash alike, a clone can be
 * changed without touching the original, and values print in ASN.1 value notation through
 * ASN1ValueFormat. person() builds a fresh Person for each comparison, so equality is checked by
 * value, never by identity.
 */
package com.obvivia.asn1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivia.asn1printer.DataPrinter;
import com.obvivia.metadata.MemberList;
import com.obvivia.util.ASN1ValueFormat;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import org.junit.jupiter.api.Test;

/** Strings, bit and octet strings, integers, ENUMERATED, containers, open types, deferred components, object sets. */
class ValueTypesTest {

    // ---- classes written as an ASN.1 compiler would generate them ----

    /** Color ::= ENUMERATED { red, green } */
    static final class Color extends Enumerated {
        /**
         * Each enumerator is one shared instance; clone returns that same object, which is why
         * Person.clone can share its color.
         */
        static final Color red = new Color(0), green = new Color(1);
        private static final Color[] cNamedNumbers = {red, green};
        private static final String[] cNames = {"red", "green"};
        private Color(long v) { super(v); }
        public Enumerated[] getNamedNumbers() { return cNamedNumbers; }
        /**
         * Looks up mValue among the named numbers and returns its position, or a negative number
         * when nothing matches.
         */
        public int indexOf() { return indexOfValue(mValue, cNamedNumbers, 0, cNamedNumbers.length); }
        /**
         * Maps the position to its name; a value outside the list, such as 7, has no name and
         * gives null.
         */
        public String name() { int i = indexOf(); return i < 0 ? null : cNames[i]; }
    }

    /** Access ::= BIT STRING { read(0), write(1), exec(3) } */
    static final class Access extends BitString {
        /**
         * Bit positions 0, 1 and 3 are named and position 2 is not, so setting bit 2 forces the
         * value to print as a bit string.
         */
        private static final MemberList cNamedBits = new MemberList(new String[] {"read", "write", "exec"}, new long[] {0, 1, 3});
        Access(byte[] v, int bits) { super(v, bits); }
        public boolean hasNamedBits() { return true; }
        public MemberList getNamedBits() { return cNamedBits; }
    }

    /** Names ::= SEQUENCE OF IA5String */
    static final class Names extends SequenceOf<IA5String> {
        /**
         * Compares the element lists in order; the argument must be a Names, since it is cast.
         */
        public boolean equalTo(SequenceOf o) { return elements.equals(((Names) o).elements); }
        public boolean abstractEqualTo(AbstractData o) { return equalTo((Names) o); }
        public int hashCode() { return elements.hashCode(); }
        /**
         * Deep copy: the clone gets a new list holding a clone of each string, so adding to it or
         * changing an element leaves the original alone.
         */
        public Names clone() {
            Names c = (Names) super.clone();
            c.elements = new ArrayList<IA5String>();
            for (IA5String s : this)
                c.add((IA5String) s.clone());
            return c;
        }
        /**
         * Prints the elements in braces, one per line at one deeper indent, with commas between
         * them. indent and undent must pair up so that later output keeps its level.
         */
        public void printValue(DataPrinter p, PrintWriter w) throws Exception {
            w.print("{");
            p.indent();
            for (int i = 0; i < getSize(); i++) {
                w.print(i > 0 ? "," : "");
                p.newLine(w);
                get(i).printValue(p, w);
            }
            p.undent();
            p.newLine(w);
            w.print("}");
        }
    }

    /** Shape ::= CHOICE { radius INTEGER, label UTF8String } */
    static final class Shape extends Choice {
        /**
         * The flag tells which alternative mChosenValue holds, and equality uses it, so equal
         * values under different alternatives are not equal.
         */
        static final int radius_chosen = 1, label_chosen = 2;
        Shape(AbstractData v, int flag) { super(v, flag); }
        public void printValue(DataPrinter p, PrintWriter w) throws Exception {
            // Any flag other than radius_chosen prints as label.
            w.print(mChosenFlag == radius_chosen ? "radius : " : "label : ");
            mChosenValue.printValue(p, w);
        }
    }

    /** Person ::= SEQUENCE { name IA5String, age INTEGER, color Color, kids Names, shape Shape } */
    static final class Person extends Sequence {
        IA5String name = new IA5String("Ann");
        INTEGER age = new INTEGER(30);
        Color color = Color.green;
        Names kids = new Names();
        Shape shape = new Shape(new INTEGER(2), Shape.radius_chosen);
        public String getTypeName() { return "Person"; }
        /**
         * Compares all five components; the argument must be a Person.
         */
        public boolean equalTo(Sequence o) {
            Person x = (Person) o;
            return name.equals(x.name) && age.equals(x.age) && color.equals(x.color) && kids.equals(x.kids) && shape.equals(x.shape);
        }
        public boolean abstractEqualTo(AbstractData o) { return equalTo((Person) o); }
        /**
         * color is left out of the hash, and equal persons still hash alike because their other
         * four components match.
         */
        public int hashCode() { return name.hashCode() ^ age.hashCode() ^ kids.hashCode() ^ shape.hashCode(); }
        /**
         * Clones every component except color, an enumerator singleton that Color.clone would
         * return unchanged anyway.
         */
        public Person clone() {
            Person c = (Person) super.clone();
            c.name = (IA5String) name.clone();
            c.age = age.clone();
            c.kids = kids.clone();
            c.shape = (Shape) shape.clone();
            return c;
        }
        /**
         * Prints each component as its name followed by its value, in declared order, inside one
         * indented brace block.
         */
        public void printValue(DataPrinter p, PrintWriter w) throws Exception {
            w.print("{");
            p.indent();
            String[] names = {"name ", "age ", "color ", "kids ", "shape "};
            AbstractData[] parts = {name, age, color, kids, shape};
            for (int i = 0; i < parts.length; i++) {
                w.print(i > 0 ? "," : "");
                p.newLine(w);
                w.print(names[i]);
                parts[i].printValue(p, w);
            }
            p.undent();
            p.newLine(w);
            w.print("}");
        }
    }

    /**
     * Builds a new Person with two kids, so tests can compare separately built but equal values.
     */
    static Person person() {
        Person p = new Person();
        p.kids.add(new IA5String("Bo"));
        p.kids.add(new IA5String("Cy"));
        return p;
    }

    // ---- tests ----

    @Test
    void containersCompareAndClone() {
        Person a = person();
        assertEquals(a, person());
        assertEquals(a.hashCode(), person().hashCode());
        // The clone's kids grow and its chosen INTEGER changes, yet a must still equal a fresh
        // person, which shows the clone is deep.
        Person c = a.clone();
        c.kids.add(new IA5String("Dee"));
        ((INTEGER) c.shape.getChosenValue()).setValue(3);
        assertEquals(2, a.kids.getSize());
        assertEquals(a, person());
        assertNotEquals(a, c);
        // a CHOICE differs by its alternative even when the values are equal
        assertNotEquals(new Shape(new UTF8String("x"), Shape.label_chosen), new Shape(new UTF8String("x"), Shape.radius_chosen));
        assertEquals(new Shape(new UTF8String("x"), Shape.label_chosen), new Shape(new UTF8String("x"), Shape.label_chosen));
    }

    @Test
    void stringsCompareAcrossWidths() {
        // Values of different string types compare by their characters, in both directions, and
        // hash alike.
        assertEquals(new UTF8String("abc"), new IA5String("abc"));
        assertEquals(new IA5String("abc"), new UTF8String("abc"));
        assertEquals(new UniversalString("abc"), new BMPString("abc"));
        assertEquals(new UTF8String("abc").hashCode(), new IA5String("abc").hashCode());
        // The same text containing a surrogate pair is equal, and hashes alike, under both kinds.
        assertEquals(new UTF8String16("a\uD83D\uDE00"), new UTF8String32("a\uD83D\uDE00"));
        assertEquals(new UTF8String16("a\uD83D\uDE00").hashCode(), new UTF8String32("a\uD83D\uDE00").hashCode());
        assertEquals(-1, new IA5String("a").compareTo((AbstractString) new UTF8String("b")));
        assertEquals(1, new UTF8String("b").compareTo((AbstractString) new IA5String("a")));
        // abc against abd differs only at the last character, giving -1.
        assertEquals(-1, new IA5String("abc").compareTo(new UniversalString("abd")));
        IA5String s = new IA5String("x");
        // Setting the clone's value leaves the original's string as it was.
        IA5String copy = (IA5String) s.clone();
        copy.setValue("y");
        assertEquals("x", s.stringValue());
    }

    @Test
    void bitAndOctetStrings() {
        // with named bits, trailing zero bits do not count
        assertEquals(new Access(new byte[] {(byte) 0x80}, 1), new Access(new byte[] {(byte) 0x80, 0}, 16));
        // Equal values must hash alike, so the hash also ignores trailing zero bits.
        assertEquals(new Access(new byte[] {(byte) 0x80}, 1).hashCode(), new Access(new byte[] {(byte) 0x80, 0}, 16).hashCode());
        // Without named bits the length counts, so 1 bit and 16 bits are different values.
        assertNotEquals(new BitString(new byte[] {(byte) 0x80}, 1), new BitString(new byte[] {(byte) 0x80, 0}, 16));
        Access acc = new Access(new byte[0], 0);
        // The string starts empty, and setBit grows it as needed.
        acc.setBit(0);
        acc.setBit(3);
        // Bits 0 and 3 are both named, so the value prints as a list of names.
        assertEquals("{read, exec}", acc.toString(new ASN1ValueFormat()));
        acc.setBit(2);
        // Bit 2 has no name, so the whole value falls back to bit string notation, bit 0 first.
        assertEquals("'1011'B", acc.toString(new ASN1ValueFormat()));
        BitString b = new BitString(new byte[] {1}, 8);
        BitString bc = b.clone();
        // The clone owns its bytes: setting bit 0 in it leaves b at 00000001.
        bc.setBit(0);
        assertEquals("'00000001'B", b.toString(new ASN1ValueFormat()));

        OctetString o = new OctetString(new byte[] {1, (byte) 0xAB});
        assertEquals("'01AB'H", o.toString(new ASN1ValueFormat()));
        OctetString oc = o.clone();
        // Writing into the clone's array leaves o equal to a fresh copy.
        oc.byteArrayValue()[0] = 7;
        assertEquals(o, new OctetString(new byte[] {1, (byte) 0xAB}));
        assertEquals(o.hashCode(), new OctetString(new byte[] {1, (byte) 0xAB}).hashCode());
    }

    @Test
    void integersAndEnumerated() {
        // A signed compare: 3 is above -3.
        assertEquals(1, new INTEGER(3).abstractCompareTo(new INTEGER(-3)));
        assertEquals(new INTEGER(5).hashCode(), new INTEGER(5).clone().hashCode());
        HugeInteger huge = new HugeInteger(new BigInteger("123456789012345678901234567890"));
        assertEquals(1, huge.abstractCompareTo(new HugeInteger(BigInteger.ONE)));
        assertEquals(huge, huge.clone());
        assertEquals("123456789012345678901234567890", huge.toString(new ASN1ValueFormat()));
        UNSIGNED max = new UNSIGNED("18446744073709551615");
        // unsigned order: 2^64-1 is above 1
        assertEquals(1, max.compareTo(new UNSIGNED(1)));
        // -1L has all 64 bits set, so as an unsigned value it is 2^64 - 1.
        assertEquals(max, new UNSIGNED(-1L));
        // 2^64 needs 65 bits and is rejected.
        assertThrows(ArithmeticException.class, () -> new UNSIGNED("18446744073709551616"));
        // The int -1 is taken as 32 bits, giving 2^32 - 1 = 4294967295.
        assertEquals("4294967295", new UNSIGNED(-1).toString());
        assertEquals(max.toString(), max.toString(new ASN1ValueFormat()));

        assertSame(Color.red, Color.red.clone());
        // Enumerators order by value, so red (0) comes before green (1).
        assertEquals(-1, Color.red.compareTo(Color.green));
        assertEquals("green", Color.green.toString(new ASN1ValueFormat()));
        assertEquals("-- unknown enumerator --", new Color(7).toString(new ASN1ValueFormat()));
    }

    @Test
    void openAndContainingTypes() {
        OpenType decoded = new OpenType(new INTEGER(5));
        // The bytes are tag 2, length 1, content 5, which is the BER form of INTEGER 5.
        OpenType encoded = new OpenType(new byte[] {2, 1, 5});
        assertEquals(decoded, new OpenType(new INTEGER(5)));
        assertEquals(decoded.hashCode(), new OpenType(new INTEGER(5)).hashCode());
        // bytes and a decoded value are not compared with each other
        assertNotEquals(decoded, encoded);
        assertEquals(encoded, new OpenType(new byte[] {2, 1, 5}));
        // The clone holds its own copy of the decoded value, not the same object.
        OpenType copy = decoded.clone();
        assertNotSame(decoded.getDecodedValue(), copy.getDecodedValue());
        assertEquals("INTEGER : 5", decoded.toString(new ASN1ValueFormat()));
        // Undecoded bytes print as hex inside a comment.
        assertEquals("-- OCTET STRING : '020105'H --", encoded.toString(new ASN1ValueFormat()));

        ContainingOctetString<INTEGER> cos = new ContainingOctetString<INTEGER>(new INTEGER(7));
        // Built from a value, the containing octet string has no encoding yet, so byteArrayValue
        // is null and equality uses the contained value.
        assertNull(cos.byteArrayValue());
        assertEquals(cos, cos.clone());
        assertNotEquals(cos, new ContainingOctetString<INTEGER>(new INTEGER(8)));
        assertEquals("CONTAINING 7", cos.toString(new ASN1ValueFormat()));
        assertEquals("CONTAINING TRUE", new ContainingBitString<BOOLEAN>(BOOLEAN.TRUE).toString(new ASN1ValueFormat()));
    }

    /** Items ::= SEQUENCE OF INTEGER, decoded on demand */
    static final class Items extends SequenceOfDeferred<INTEGER> {
        /**
         * createDeferredInstance supplies an empty INTEGER as the instance for deferred elements.
         */
        Items(INTEGER... v) { super(v); }
        public AbstractData createDeferredInstance() { return new INTEGER(); }
        public boolean equalTo(SequenceOfDeferred<INTEGER> o) { return elements.equals(o.elements); }
    }

    @Test
    void deferredComponents() {
        Items items = new Items(new INTEGER(1), new INTEGER(2));
        // remove finds the element by equal value rather than identity, so a new INTEGER(1)
        // removes the first element.
        items.remove(new INTEGER(1));
        assertEquals(1, items.getSize());
        assertEquals(new INTEGER(2), items.get(0));
        assertEquals(items, new Items(new INTEGER(2)));
        assertNotEquals(items, new Items(new INTEGER(3)));
        DeferredComponent enc = new DeferredComponent(new byte[] {2, 1, 5});
        assertEquals(enc, new DeferredComponent(new byte[] {2, 1, 5}));
        // Encoded bytes and a value are not equal, even when the bytes encode that value.
        assertNotEquals(enc, new DeferredComponent(new INTEGER(5)));
    }

    /** An information object whose unique field is an OBJECT IDENTIFIER. */
    static final class Operation extends InfoObject implements UniqueKey<ObjectIdentifier> {
        final ObjectIdentifier id;
        final String name;
        /**
         * The ObjectIdentifier constructor can throw, so an oid that does not parse makes this
         * constructor throw too.
         */
        Operation(String oid, String name) throws Exception { this.id = new ObjectIdentifier(oid); this.name = name; }
        public ObjectIdentifier getUniqueKey() { return id; }
        public boolean equals(Object o) { return o instanceof Operation && ((Operation) o).id.equals(id) && ((Operation) o).name.equals(name); }
        /**
         * The hash uses only the key, which agrees with equals because equal objects have equal
         * ids.
         */
        public int hashCode() { return id.hashCode(); }
    }

    static final class Operations extends InfoObjectHashSet<ObjectIdentifier, Operation> {
        /**
         * Names the set Operations in module Mod, and getName joins the two as Mod.Operations.
         */
        Operations(Operation[] o, int flags) { super(o, flags, "Mod", "Operations"); }
    }

    static final class OperationList extends InfoObjectSet<Operation> {
        OperationList(Operation[] o, int flags) { super(o, flags); }
    }

    @Test
    void informationObjectSets() throws Exception {
        Operation get = new Operation("1.2.3", "get");
        Operation put = new Operation("1.2.4", "put");
        // an equal object under the same key is kept once
        Operations set = new Operations(new Operation[] {get, put, new Operation("1.2.3", "get")}, 1);
        assertEquals(2, set.getSize());
        // Lookup is by key value, so the brace form finds the object stored under 1.2.4.
        assertSame(put, set.getObject(new ObjectIdentifier("{ 1 2 4 }")));
        assertEquals("Mod.Operations", set.getName());
        Operation cn = new Operation("2.5.4.3", "cn");
        set.addObject(cn);
        assertSame(cn, set.getObject(new ObjectIdentifier("2.5.4.3")));
        // Two different objects under one key make the constructor throw.
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> new Operations(new Operation[] {get, new Operation("1.2.3", "other")}, 1)).getMessage().startsWith("Duplicate key"));
        // Flags 0 make the set closed, so addObject throws; the set built with flags 1 accepted
        // cn.
        assertEquals("The objectset is not extensible", assertThrows(UnsupportedOperationException.class,
                () -> new Operations(new Operation[] {get}, 0).addObject(put)).getMessage());
        OperationList list = new OperationList(new Operation[] {get}, 0);
        // A set built without names reports itself as anonymous.
        assertEquals("anonymous", list.getName());
        assertThrows(UnsupportedOperationException.class, () -> list.addObject(put));
        // removeObject still works on a set that refuses addObject, and here it leaves the set
        // empty.
        list.removeObject(get);
        assertEquals(0, list.getSize());
    }
}
