package com.obvivia.asn1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivia.asn1printer.DataPrinter;
import com.obvivia.asn1printer.DataPrinterException;
import com.obvivia.util.ASN1PrintWriter;
import com.obvivia.util.ASN1ValueFormat;
import com.obvivia.util.ExceptionDescriptor;
import java.io.StringWriter;
import org.junit.jupiter.api.Test;

/** DataPrinter, ASN1PrintWriter and toString print values in ASN.1 value notation. */
class PrintValueTest {

    private static final String PERSON = "{\n  name \"Ann\",\n  age 30,\n  color green,\n"
            + "  kids {\n    \"Bo\",\n    \"Cy\"\n  },\n  shape radius : 2\n}";

    private static String nl(String s) {
        return s.replace(System.lineSeparator(), "\n");
    }

    private static String fmt(AbstractData v, int limit) {
        return v.toString(new ASN1ValueFormat().setTruncationLimit(limit));
    }

    @Test
    void nestedValuePrintsAlike() throws Exception {
        ValueTypesTest.Person p = ValueTypesTest.person();
        assertEquals("value Person ::= " + PERSON + "\n", nl(new DataPrinter().print(p)));
        assertEquals(nl(new DataPrinter().print(p)), nl(p.toString()));
        assertEquals(PERSON, nl(p.toString(new ASN1ValueFormat())));
        StringWriter sw = new StringWriter();
        ASN1PrintWriter w = new ASN1PrintWriter(sw);
        w.disablePrintingAsValueAssignment();
        w.print(p);
        w.flush();
        assertEquals(PERSON, nl(sw.toString()));
    }

    @Test
    void formatOptions() {
        ValueTypesTest.Person p = ValueTypesTest.person();
        assertEquals("value Person ::= { name \"Ann\", age 30, color green, kids { \"Bo\", \"Cy\" }, shape radius : 2 }",
                p.toString(new ASN1ValueFormat().disableMultiline().includeValueAssignment()));
        String four = PERSON.replace("\n  ", "\n    ").replace("\n      \"", "\n        \"");
        assertEquals(four, nl(p.toString(new ASN1ValueFormat().enableMultiline(4))));
        StringWriter sw = new StringWriter();
        ASN1PrintWriter w = new ASN1PrintWriter(sw);
        w.setIndentWidth(4);
        w.disablePrintingAsValueAssignment();
        w.println(p);
        w.disableMultilinePrinting();
        w.print(new INTEGER(-5));
        w.flush();
        assertEquals(four + "\n-5", nl(sw.toString()));
    }

    @Test
    void truncationAndCharacters() {
        assertEquals("\"abc\" -- truncated --", fmt(new UTF8String("abcdef"), 3));
        assertEquals("\"abcd\" -- truncated --", fmt(new UTF8String("abcd\u00e9"), 4));
        assertEquals("\"abc\"", fmt(new UTF8String("abc"), 3));
        assertEquals("{\"ab\", {0, 0, 0, 1}} -- truncated --", fmt(new UTF8String("ab\u0001cd"), 3));
        assertEquals("\"abc\" -- truncated --", fmt(new IA5String("abcdef"), 3));
        assertEquals("'111'B -- truncated --", fmt(new BitString(new byte[] {(byte) 0xFF}), 3));
        assertEquals("'0102'H -- truncated --", fmt(new OctetString(new byte[] {1, 2, 3}), 2));
        assertEquals("'10100101 11'B", fmt(new BitString(new byte[] {(byte) 0xA5, (byte) 0xC0}, 10), 0));
        // quotes are doubled; other characters go as quadruples { group, plane, row, cell }
        assertEquals("\"a\"\"b\"", fmt(new IA5String("a\"b"), 0));
        assertEquals("{\"a\", {0, 0, 0, 1}, \"b\"}", fmt(new UTF8String("a\u0001b"), 0));
        assertEquals("{0, 0, 0, 1}", fmt(new UTF8String("\u0001"), 0));
        assertEquals("{\"A\", {0, 1, 246, 0}}", fmt(new UniversalString(new int[] {'A', 0x1F600}), 0));
    }

    @Test
    void realsAndTimes() {
        assertEquals("{ mantissa 3, base 2, exponent -3 }", fmt(new Real(0.375), 0));
        assertEquals("{ mantissa -1, base 2, exponent 1 }", fmt(new MixedReal(-2.0), 0));
        assertEquals("{ mantissa 12345, base 10, exponent -3 }", fmt(new DecimalReal("12.345"), 0));
        assertEquals("{ mantissa 15, base 10, exponent 2 }", fmt(new MixedReal("1.5E3"), 0));
        assertEquals("PLUS-INFINITY MINUS-INFINITY -0 0 NOT-A-NUMBER", fmt(Real.PLUS_INFINITY, 0) + " "
                + fmt(DecimalReal.MINUS_INFINITY, 0) + " " + fmt(new Real(-0.0), 0) + " " + fmt(new DecimalReal("0.000"), 0)
                + " " + fmt(Real.NOT_A_NUMBER, 0));
        assertEquals("\"991231235959+0100\"", fmt(new UTCTime("991231235959+0100"), 0));
        assertEquals("\"20200101120000.25Z\"", fmt(new GeneralizedTime("20200101120000.25Z"), 0));
        assertEquals("\"P1Y2M\"", fmt(new ISO8601Duration("P1Y2M"), 0));
        assertEquals("\"2024-06-30T08:15:00.25+02:00\"", fmt(new ISO8601Time("2024-06-30T08:15:00.25+02:00"), 0));
        assertEquals("\"R/P1D\"", fmt(new ISO8601String("R/P1D"), 0));
    }

    @Test
    void printingErrors() throws Exception {
        ISO8601Date empty = new ISO8601Date();
        // with debugging on (the default) the error is written as a comment
        assertEquals("-- com.obvivia.util.BadTimeValueException: Year = -2147483648 --", empty.toString(new ASN1ValueFormat()));
        assertEquals("-- com.obvivia.asn1printer.DataPrinterException: P" + ExceptionDescriptor._inval_mixed_real.getMessage() + " --",
                new MixedReal().toString(new ASN1ValueFormat()));
        // an octet 0xFF is a bad UTF-8 leading octet, not the end of the string
        assertEquals("-- java.io.UTFDataFormatException: bad leading octet --",
                new UTF8String(new byte[] {'a', (byte) 0xFF, 'b'}).toString(new ASN1ValueFormat()));
        // with debugging off it is thrown
        assertNull(empty.toString(new ASN1ValueFormat().disableDebugging()));
        StringWriter sw = new StringWriter();
        ASN1PrintWriter w = new ASN1PrintWriter(sw);
        w.disableDebugging();
        w.print(empty);
        assertTrue(w.checkError());
        assertTrue(w.getLastError().contains("Year = -2147483648"));
        w.clearLastError();
        w.print(new INTEGER(1));
        assertTrue(!w.checkError());
        DataPrinter printer = new DataPrinter();
        printer.setOption(DataPrinter.cENABLE_EXCEPTIONS);
        assertEquals(ExceptionDescriptor._bad_pointer.getStatusCode(),
                assertThrows(DataPrinterException.class, () -> printer.print((AbstractData) null)).getReason());
    }
}
