/*
 * Builds every coder facade from a test project whose getProjectInfo returns null, and checks two
 * things. The first test drives each option switch by reflection from tables of method pairs, and
 * compares the encoder and decoder engine words before the first call, after it, and after the
 * second call. The second test checks that the BER and DER facades refuse each encode and decode
 * with reason 100. It also checks which outer tags the engine passed to the tag-to-type mappings
 * before refusing. Later assertions select facades by their index in the array, so the order of
 * creation matters.
 */
package com.obvivia.asn1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.ber.BERDecodable;
import com.obvivia.coders.ber.BEREncodable;
import com.obvivia.coders.ber.BERPartialDecodable;
import com.obvivia.coders.ber.BerCoder;
import com.obvivia.coders.ber.BerTagToType;
import com.obvivia.coders.ber.DecoderInput;
import com.obvivia.coders.ber.EncoderOutput;
import com.obvivia.coders.der.DEREncodable;
import com.obvivia.coders.der.DerCoder;
import com.obvivia.metadata.ProjectInfo;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The coder facades made by a project, their options, and the licence refusal. */
class CoderFacadeTest {

    /** A project as generated, with no control table, so it is not activated. */
    static class Project extends ASN1Project {
        /**
         * Shared by every Pdus the project hands out, so the test can see afterwards which tags
         * reached the project's own PDU decoder.
         */
        final List<Integer> tags = new ArrayList<>();

        public ProjectInfo getProjectInfo() { return null; }

        /** The project's PDU decoder, which maps the outer tag to a PDU type. */
        public AbstractPDU getPDUdecoder() { return new Pdus(tags); }
    }

    /**
     * Records each tag it is asked about and always answers with a new Flag, so decoding can get
     * past the tag lookup.
     */
    static class Pdus extends AbstractPDU implements BerTagToType {
        final List<Integer> tags;
        Pdus(List<Integer> tags) { this.tags = tags; }
        public AbstractData createBerInstance(int tag) { tags.add(tag); return new Flag(); }
    }

    /** Flag ::= BOOLEAN, as generated: the one of the test engine's test. */
    static class Flag extends TestToolTest.Flag { }

    /**
     * Engine markers for the third table column. Any other string, such as "both", names both
     * engines, because check treats a row as encoder unless it equals D and as decoder unless it
     * equals E.
     */
    static final String E = "enc", D = "dec";
    /** Option methods every facade has: enabling method, disabling method, engine, bit. */
    static final Object[][] COMMON = {
        {"enableEncoderDebugging", "disableEncoderDebugging", E, 1},
        {"enableDecoderDebugging", "disableDecoderDebugging", D, 1},
        {"disableEncoderConstraints", "enableEncoderConstraints", E, 4},
        {"disableDecoderConstraints", "enableDecoderConstraints", D, 4},
        {"enableAutomaticEncoding", "disableAutomaticEncoding", E, 8},
        {"enableAutomaticDecoding", "disableAutomaticDecoding", D, 8},
        {"disableDeferredDecoding", "enableDeferredDecoding", D, 16},
        {"enableContainedValueEncoding", "disableContainedValueEncoding", E, 32},
        {"enableContainedValueDecoding", "disableContainedValueDecoding", D, 32},
        {"enableRelaxedDecoding", "disableRelaxedDecoding", D, 64},
        {"enableRichDecoderExceptions", "disableRichDecoderExceptions", D, 512},
    };
    /**
     * Checked only on all[8], the XER facade. Bit 128 appears here and again in the JSON table for
     * the same pair of methods.
     */
    static final Object[][] XER = {
        {"enableXERCoderInterface", "disableXERCoderInterface", E, 1024},
        {"enableCompact", "disableCompact", E, 128},
        {"excludeXMLDeclaration", "includeXMLDeclaration", E, 256},
    };
    /**
     * Checked only on all[10], the JSON facade.
     */
    static final Object[][] JSON = {
        {"enableCompact", "disableCompact", E, 128},
        {"enableEncodingOfAbsentComponents", "disableEncodingOfAbsentComponents", E, 4096},
        {"enableEncodingOfImpliedValues", "disableEncodinOfImpliedValues", E, 8192},
        {"encodeContainedValuesAsText", "encodeContainedValuesAsHex", E, 16384},
    };
    /** PER compatibility flags: the time ones go to the encoder, the others to both engines. */
    static final Object[][] PER = {
        {"enableTruncatedZeroSecondsInGeneralizedTime", "disableTruncatedZeroSecondsInGeneralizedTime", E, 2},
        {"enableTruncatedZeroSecondsInUTCTime", "disableTruncatedZeroSecondsInUTCTime", E, 4},
        {"enableOldPERExtendedRestrictedKMCString", "disableOldPERExtendedRestrictedKMCString", "both", 64},
        {"enablePERIntervalFraction_1_999", "disablePERIntervalFraction_1_999", "both", 128},
    };

    /**
     * Reads the compatibility word when compat is true and the option word otherwise. It reads the
     * decoder for D and the encoder for any other side.
     */
    static int bits(Coder c, String side, boolean compat) {
        com.obvivia.coders.Coder e = side.equals(D) ? c.mDecoder : c.mEncoder;
        return compat ? e.getCompatibility() : e.getOptions();
    }

    /**
     * For each row, check records both engine words and then calls the first method. It expects
     * the bit ORed into exactly the engines the row names, with the other engine unchanged. It
     * then calls the second method and expects both words to equal their start minus the bit. For
     * example, the row {disableDecoderConstraints, enableDecoderConstraints, D, 4} starting from
     * d0 = 0 expects the decoder word to read 4 and then 0, with the encoder word staying at e0
     * throughout.
     */
    static void check(Coder c, Object[][] table, boolean compat) throws Exception {
        for (Object[] row : table) {
            String where = c.getClass().getSimpleName() + "." + row[0];
            int bit = (Integer) row[3];
            boolean enc = !row[2].equals(D), dec = !row[2].equals(E);
            int e0 = bits(c, E, compat), d0 = bits(c, D, compat);
            // getMethod finds only public methods with no arguments, by exact name. A row whose
            // name does not match a facade method fails with NoSuchMethodException, not with an
            // assertion.
            c.getClass().getMethod((String) row[0]).invoke(c);
            assertEquals(enc ? e0 | bit : e0, bits(c, E, compat), where);
            assertEquals(dec ? d0 | bit : d0, bits(c, D, compat), where);
            c.getClass().getMethod((String) row[1]).invoke(c);
            assertEquals(e0 & ~bit, bits(c, E, compat), where);
            assertEquals(d0 & ~bit, bits(c, D, compat), where);
        }
    }

    @Test
    void everyOptionReachesTheEngineBits() throws Exception {
        Project p = new Project();
        // Order matters: all[2] to all[7] are the PER, CPER, OER and COER facades, all[8] is XER,
        // all[9] is CXER and all[10] is JSON.
        Coder[] all = {
            ASN1Project.createBERCoder(p), ASN1Project.createDERCoder(p),
            ASN1Project.createPERAlignedCoder(p), ASN1Project.createPERUnalignedCoder(p),
            ASN1Project.createCPERAlignedCoder(p), ASN1Project.createCPERUnalignedCoder(p),
            ASN1Project.createOERCoder(p), ASN1Project.createCOERCoder(p),
            ASN1Project.createXERCoder(p), ASN1Project.createCXERCoder(p), ASN1Project.createJSONCoder(p)};
        for (Coder c : all) {
            check(c, COMMON, false);
            // The canonical PER decoders start strict; the others start with no option set.
            boolean strict = c instanceof CPERAlignedCoder || c instanceof CPERUnalignedCoder;
            // The COMMON rows never touch bit 128, so the decoder word is still its starting
            // value. That value is 128 for the two CPER facades and 0 for the rest.
            assertEquals(strict ? 128 : 0, c.getDecoderOptions(), c.toString());
            // Clearing the bit first gives every facade a word without 128, so the single-row
            // check below sees the bit go on and then off.
            c.disableStrictDecoding();
            check(c, new Object[][] {{"enableStrictDecoding", "disableStrictDecoding", D, 128}}, false);
            // The PER rows apply to the four PER facades, aligned and unaligned, plain and
            // canonical. The OER, XER and JSON facades are not checked against them.
            if (c instanceof PERAlignedCoder || c instanceof PERUnalignedCoder || strict) {
                check(c, PER, true);
                // Compatibility flags add up: a second one keeps the first.
                c.enableTruncatedZeroSecondsInGeneralizedTime();
                c.enableTruncatedZeroSecondsInUTCTime();
                c.enablePERIntervalFraction_1_999();
                // The PER check left bits 2, 4 and 128 cleared, so these three calls build the
                // words from there. The encoder gets 2 | 4 | 128 = 134. The decoder gets only 128,
                // because the two time flags go to the encoder alone.
                assertEquals(2 | 4 | 128, c.mEncoder.getCompatibility(), c.toString());
                assertEquals(128, c.mDecoder.getCompatibility(), c.toString());
            }
        }
        check(all[8], XER, false);
        check(all[10], JSON, false);
        // Expected variants, in list order: PER aligned 10, PER unaligned 11, CPER aligned 14,
        // CPER unaligned 15, OER 12, COER 13, XER 20 and CXER 21. Each is read from one engine
        // only.
        assertEquals(Arrays.asList(10, 11, 14, 15, 12, 13, 20, 21),
            Arrays.asList(all[2].mEncoder.getVariant(), all[3].mDecoder.getVariant(),
                all[4].mEncoder.getVariant(), all[5].mDecoder.getVariant(), all[6].mEncoder.getVariant(),
                all[7].mDecoder.getVariant(), all[8].mEncoder.getVariant(), all[9].mDecoder.getVariant()));

        // The debug writer and properties reach the engine's tracer.
        Coder ber = all[0];
        PrintWriter out = new PrintWriter(new StringWriter());
        ber.setEncoderDebugOut(out);
        assertSame(out, ber.mEncoder.getTracer().getOut());
        Properties props = new Properties();
        // The value is given as the string "7", and the decoder's tracer must expose it as the
        // integer truncation limit 7.
        props.setProperty("oss.tracer.TruncationLimit", "7");
        ber.setDecoderDebugProperties(props);
        assertEquals(7, ber.mDecoder.getTracer().getTruncationLimit());
        // 0x48 is 64 | 8, two bits that the tables toggle separately. The encoder option word must
        // then read back exactly that value.
        ber.setEncoderOptions(0x48);
        assertEquals(0x48, ber.mEncoder.getOptions());
    }

    /**
     * Accepts any exception type but casts it to AbstractException, so a refusal thrown as another
     * type fails with a ClassCastException. The expected message is the entity letter followed by
     * the reason-100 descriptor message.
     */
    static void refused(String prefix, Executable call) {
        AbstractException e = (AbstractException) assertThrows(Exception.class, call);
        assertEquals(100, e.getReason());
        assertEquals(prefix + "100: the project is not activated", e.getMessage());
    }

    @Test
    void berAndDerCodersRefuseWhileTheProjectIsNotActivated() {
        Project p = new Project();
        BERCoder ber = ASN1Project.createBERCoder(p);
        DERCoder der = ASN1Project.createDERCoder(p);
        Flag flag = new Flag();
        flag.setValue(true);
        // A BER BOOLEAN TRUE: tag 0x01, length 1, contents 0xFF.
        byte[] enc = {0x01, 0x01, (byte) 0xFF};
        ContentHandler ch = new ContentHandler(new Flag()) { };
        List<Integer> seen = new ArrayList<>();
        // Records every tag it is asked to map and always returns a new Flag.
        BerTagToType factory = tag -> { seen.add(tag); return new Flag(); };

        refused("E", () -> ber.encode(flag));
        refused("E", () -> ber.encode(flag, new ByteArrayOutputStream()));
        refused("E", () -> ber.encode(flag, ByteBuffer.allocate(8)));
        refused("D", () -> ber.decode(new ByteArrayInputStream(enc), new Flag()));
        refused("D", () -> ber.decode(ByteBuffer.wrap(enc), new Flag()));
        refused("D", () -> ber.decodePartial(new ByteArrayInputStream(enc), ch));
        refused("D", () -> ber.decodePartial(ByteBuffer.wrap(enc), ch));
        refused("D", () -> ber.decode(ByteBuffer.wrap(enc), factory));
        // A null target value still ends in the reason-100 refusal, not in an argument error.
        refused("D", () -> ber.decode(new ByteArrayInputStream(enc), (Flag) null));
        refused("E", () -> der.encode(flag, new ByteArrayOutputStream()));
        refused("D", () -> der.decode(new ByteArrayInputStream(enc), factory));
        // The engine read the outer tag and asked the mappings for the PDU before refusing.
        assertEquals(Arrays.asList(0x01, 0x01), seen);
        // Exactly one of the decode calls reached the project's own PDU decoder, which was asked
        // for tag 1.
        assertEquals(Arrays.asList(0x01), p.tags);
        // The definite-length setting still reads true after all the refused calls.
        assertTrue(ber.usingDefiniteLengthEncoding());
    }
}
