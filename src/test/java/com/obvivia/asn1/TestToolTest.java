/*
 * Checks how TestTool drives a set of coders over test values, and how it picks its test engine.
 * The first test runs all eleven coders of a project whose control table is null over one BOOLEAN
 * PDU that is written like generated code. It captures what TestTool prints to System.out and
 * checks the banner for each coder, the refusal of every encoder and the final tally. The second
 * test names an engine with the -testEngine option, which TestTool builds by reflection. Recorder
 * keeps its last instance in a static field, so the test can inspect the arguments that instance
 * got and the counts it returns.
 */
package com.obvivia.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.Tracer;
import com.obvivia.coders.ber.BERDecodable;
import com.obvivia.coders.ber.BERPartialDecodable;
import com.obvivia.coders.ber.BEREncodable;
import com.obvivia.coders.ber.BerCoder;
import com.obvivia.coders.ber.DecoderInput;
import com.obvivia.coders.ber.EncoderOutput;
import com.obvivia.coders.der.DEREncodable;
import com.obvivia.coders.der.DerCoder;
import com.obvivia.coders.json.JSONEncodable;
import com.obvivia.coders.json.JsonCoder;
import com.obvivia.coders.json.JsonWriter;
import com.obvivia.coders.xer.XERDecodable;
import com.obvivia.coders.xer.XEREncodable;
import com.obvivia.coders.xer.XerCoder;
import com.obvivia.coders.xer.XerReader;
import com.obvivia.coders.xer.XerWriter;
import com.obvivia.metadata.ProjectInfo;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

/** TestTool runs the coders over the values through OssTestEngine (or a named engine). */
class TestToolTest {

    /** A project with no control table, so it stays unactivated. */
    static class Project extends ASN1Project {
        /**
         * The null control table is what leaves the project unactivated, so every coder made from
         * it refuses to encode with return code 100.
         */
        public ProjectInfo getProjectInfo() {
            return new ProjectInfo() {
                public byte[] controlTable() { return null; }
                public PDUInfo pduInfo() { return null; }
            };
        }
        /**
         * Builds one coder for each of the eleven encoding rules; the first test expects a run
         * banner for each of them, with BER first in the report.
         */
        Coder[] all() {
            return new Coder[] {createBERCoder(this), createDERCoder(this), createPERAlignedCoder(this),
                createPERUnalignedCoder(this), createCPERAlignedCoder(this), createCPERUnalignedCoder(this),
                createXERCoder(this), createCXERCoder(this), createOERCoder(this), createCOERCoder(this),
                createJSONCoder(this)};
        }
    }

    /**
     * Flag ::= BOOLEAN, written the way the compiler generates it (PER and OER check the licence
     * before they look at the value, so their interfaces are left out).
     */
    public static class Flag extends BOOLEAN implements BEREncodable, BERDecodable, BERPartialDecodable, DEREncodable,
            XEREncodable, XERDecodable, JSONEncodable {
        public Flag() {}
        public boolean isPDU() { return true; }
        /**
         * The count returned by encodeBoolean is passed to encodeLengthTag together with 0x01, the
         * universal tag of BOOLEAN.
         */
        public int encode(BerCoder c, EncoderOutput out) throws EncoderException {
            return out.encodeLengthTag(c.encodeBoolean(this, out), 0x01);
        }
        public int encode(DerCoder c, EncoderOutput out) throws EncoderException {
            return out.encodeLengthTag(c.encodeBoolean(this, out), 0x01);
        }
        public AbstractData decode(BerCoder c, DecoderInput in, int tag) throws DecoderException {
            setValue(in.decodeBoolean());
            return this;
        }
        /**
         * Partial decoding reads the boolean to move past it, but leaves this object's value
         * untouched.
         */
        public void decodePartial(BerCoder c, DecoderInput in, int tag) throws DecoderException {
            in.decodeBoolean();
        }
        public void encode(XerCoder c, XerWriter w) throws EncoderException {
            // The writer's IOException is wrapped, because this method may only throw
            // EncoderException.
            try { w.emptyElement(booleanValue() ? "true" : "false"); } catch (IOException e) { throw EncoderException.wrapException(e); }
        }
        public AbstractData decode(XerCoder c, XerReader r, String tag) throws DecoderException {
            setValue(c.decodeBoolean(r));
            return this;
        }
        public void encode(JsonCoder c, JsonWriter w) throws IOException {
            w.writeBoolean(booleanValue());
        }
    }

    /**
     * Lets capture run test code that throws checked exceptions, which Runnable would not allow.
     */
    interface Body { void run() throws Exception; }

    /**
     * Redirects System.out to a UTF-8 buffer while body runs and returns what was printed. The
     * finally block puts the old stream back even when body throws, so later tests still print to
     * the console.
     */
    static String capture(Body body) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            body.run();
        } finally {
            System.setOut(saved);
        }
        return out.toString("UTF-8");
    }

    /**
     * Counts the occurrences of part in text, restarting the search one character after each hit
     * so that overlapping hits count: count("aaa", "aa") is 2.
     */
    static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

    /**
     * Wraps a Flag PDU that holds value, under the reference Module.Flag_Value; the report prints
     * that value as Flag-Value.
     */
    static TestValue flag(boolean value) {
        return new TestValue(value, "Module.Flag_Value", Flag.class.getName(), 0);
    }

    @Test
    void unactivatedProjectReportsEachCodersRefusal() throws Exception {
        // With no arguments TestTool uses its default engine.
        TestTool tool = new TestTool(new String[0]);
        Coder[] coders = new Project().all();
        // A one-element array lets the lambda pass the result out, since the locals it captures
        // must be effectively final.
        int[] result = new int[1];
        String report = capture(() -> {
            tool.testValues(coders, new TestValue[] {flag(true)}, false);
            result[0] = tool.getTestResults();
        });
        assertTrue(report.startsWith("---------- Run 1 of the BER DEFINITE-Length Encoder ----------\n"), report);
        for (String rules : new String[] {"DER", "PER ALIGNED", "PER UNALIGNED", "Canonical PER ALIGNED",
                "Canonical PER UNALIGNED", "XER", "Canonical XER", "OER", "Canonical OER", "JSON"})
            assertTrue(report.contains("\n---------- Run 1 of the " + rules + " Encoder ----------\n"), rules);
        // Each of the eleven coders fails once with code 100, and because nothing was encoded no
        // decoder run appears.
        assertEquals(11, count(report, "Encoding failed with return code = 100\n"), report);
        assertEquals(11, count(report, "EncodeFailedException: E100: the project is not activated"), report);
        assertEquals(0, count(report, "Decoder"), report);
        // One value failed, so getTestResults returns 1.
        assertTrue(report.endsWith("\nTesting failed for the value \"Flag-Value\".\n1 values failed.\n"), report);
        assertEquals(1, result[0]);
    }

    /** An engine named with -testEngine; TestTool makes it by reflection. */
    public static class Recorder implements Tester {
        /**
         * Set by every constructor call, so the test can reach the instance that TestTool created
         * by reflection.
         */
        static Recorder last;
        String[] args;
        int runs;
        public Recorder() { last = this; }
        public void init(String[] a) { args = a; }
        /**
         * Adds 1 per value here and 10 per value in the overload that takes a ContentHandler, so
         * the total shows which overload TestTool forwarded to.
         */
        public void testValues(Coder[] c, TestValue[] v, boolean debug) { runs += v.length; }
        public void testValues(Coder[] c, TestValue[] v, ContentHandler h, boolean debug) { runs += 10 * v.length; }
        public int getTestResults() { return runs; }
    }

    @Test
    void testEngineOptionNamesTheEngineAndPassesItTheRest() throws Exception {
        // The option matches whatever its case, -bytebuffer before it does not reach the engine,
        // and the words after the class name become the engine's init arguments.
        TestTool tool = new TestTool(new String[] {"-bytebuffer", "-TestEngine", Recorder.class.getName(), "a", "b"});
        assertArrayEquals(new String[] {"a", "b"}, Recorder.last.args);
        tool.testValues(new Coder[0], new TestValue[2], false);
        tool.testValues(new Coder[0], new TestValue[1], null, false);
        // 2 values through the plain overload plus 10 × 1 through the handler overload gives 12.
        assertEquals(12, tool.getTestResults());

        new TestTool(new String[] {"-testEngine", Recorder.class.getName()});
        // With nothing after the class name, the engine gets an empty array rather than null.
        assertArrayEquals(new String[0], Recorder.last.args);
        // An unknown class name surfaces as ClassNotFoundException from the TestTool constructor.
        assertThrows(ClassNotFoundException.class, () -> new TestTool(new String[] {"-testEngine", "no.Such"}));

        // no class after the option: the default engine
        TestTool plain = new TestTool(new String[] {"-testEngine"});
        // The default engine reports an empty value list as success and returns 0.
        assertEquals("There are no PDU values to test.\nAll values encoded and decoded successfully.\n",
            capture(() -> {
                plain.testValues(new Coder[0], new TestValue[0], false);
                assertEquals(0, plain.getTestResults());
            }));
    }

}
