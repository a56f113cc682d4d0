/*
 * Writes hand-built BER bytes to a temporary file, runs BERTool.main on it with various options
 * and asserts on the text it prints. The run helper passes the file path as the first argument,
 * followed by the options. It captures System.out as UTF-8 while main runs, so each test inspects
 * only that run's output. The tests cover a syntax dump, a plain hex dump, a truncated encoding,
 * and record selection by padding or by offset.
 */
package com.obvivia.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BERTool dumps a BER file given on its command line. */
class BERToolTest {

    @TempDir
    File dir;

    /**
     * System.out is swapped for a buffer and restored in finally, so a throwing main still leaves
     * later tests printing to the real console.
     */
    private String run(byte[] data, String... options) throws Exception {
        File in = new File(dir, "in.ber");
        Files.write(in.toPath(), data);
        String[] args = new String[options.length + 1];
        args[0] = in.getPath();
        System.arraycopy(options, 0, args, 1, options.length);
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            BERTool.main(args);
        } finally {
            System.setOut(saved);
        }
        return out.toString("UTF-8");
    }

    /** SEQUENCE { INTEGER 5, BOOLEAN TRUE, OCTET STRING 'ABCD'H, UTF8String "hi" } */
    private static final byte[] SAMPLE = {0x30, 0x0e, 0x02, 0x01, 0x05, 0x01, 0x01, (byte) 0xff,
        0x04, 0x02, (byte) 0xab, (byte) 0xcd, 0x0c, 0x02, 'h', 'i'};

    @Test
    void syntaxDumpShowsTypesAndValues() throws Exception {
        // With -syn each element prints its type name, content length and content in hex, nested
        // ones indented. The SEQUENCE length 14 is the 0x0e header byte.
        String dump = run(SAMPLE, "-syn", "-notitles");
        assertTrue(dump.matches("(?s)SEQUENCE +14 *\\R +INTEGER +1 +05\\R +BOOLEAN +1 +FF\\R"
            + " +OCTET STRING +2 +ABCD\\R +UTF8String +2 +6869\\R.*"), dump);
    }

    @Test
    void aFileNameAloneIsDumpedInHex() throws Exception {
        // With no options the header bytes come first, 30 0E for the SEQUENCE, and each primitive
        // element then shows its tag, length and content in hex.
        String dump = run(SAMPLE);
        assertTrue(dump.matches("30 0E \\R +02 01 05\\R(?s).*0C 02 6869\\R+"), dump);
    }

    @Test
    void truncatedEncodingIsReportedInTheDump() throws Exception {
        // Seven bytes keep the 2-byte SEQUENCE header and 5 content bytes while the length octet
        // at position 1 still claims 14, so the tool prints the header and then reports both
        // lengths.
        byte[] cut = java.util.Arrays.copyOf(SAMPLE, 7);
        String dump = run(cut, "-dec");
        assertTrue(dump.contains("cons: SEQUENCE"), dump);
        assertTrue(dump.contains("ERROR at position 1: Value misencoded, length, 14 (0xe),"
            + " longer than remaining data length, 5 (0x5)"), dump);
    }

    @Test
    void offsetAndPaddingSelectTheRecords() throws Exception {
        // Two 5-byte SEQUENCEs are separated by three zero bytes; -pad 0x00 skips them, the second
        // record starts at offset 8 and its INTEGER header sits at offset 10.
        byte[] two = {0x30, 0x03, 0x02, 0x01, 0x07, 0, 0, 0, 0x30, 0x03, 0x02, 0x01, 0x08};
        String dump = run(two, "-pad", "0x00", "-dec");
        assertTrue(dump.contains("Padding byte '0x00' detected, skipping 3 bytes"), dump);
        assertTrue(dump.contains("Concatenated record #2 detected"), dump);
        assertTrue(dump.contains(" 10:d= 2 hl=2 l=   1 prim: INTEGER           :08"), dump);
        // "+2,3" picks the three bytes from offset 2, exactly the INTEGER 5 encoding 02 01 05.
        String part = run(SAMPLE, "+2,3", "-hex");
        assertTrue(part.trim().equals("02 01 05"), part);
    }
}
