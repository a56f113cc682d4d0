package com.obvivia.coders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.coders.per.PERPartialDecodable;
import com.obvivia.coders.per.PerCoder;
import com.obvivia.coders.per.PerSequenceTest.RecHandler;
import com.obvivia.metadata.ProjectInfo;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * Partial PER decoding reports to a ContentHandler. Placed in the package of Coder, whose
 * protected content_handler PerCoder.doDecodePartial sets after its licence check before it calls
 * the type's decodePartial; this test does the same behind the check.
 */
class PerPartialDecodeTest {

    @Test
    void partialDecodingReportsEachFieldAndSkipsWhatTheHandlerSkips() throws Exception {
        ASN1Project project = new ASN1Project() {
            public ProjectInfo getProjectInfo() { return null; }
        };
        // Rec { id 5, ok TRUE, name "Hi", count 300 } in PER aligned and unaligned
        byte[][] encodings = {
            {(byte) 0x80, 0x00, 0x05, (byte) 0x88, 0x48, 0x69, 0x02, 0x01, 0x2C},
            {(byte) 0x80, (byte) 0xB1, (byte) 0x91, (byte) 0xA4, 0x08, 0x04, (byte) 0xB0}};
        int[] variants = {PerCoder.PER_ALIGNED, PerCoder.PER_UNALIGNED};
        for (int v = 0; v < 2; v++) {
            for (String skip : new String[] {null, "name"}) {
                RecHandler handler = new RecHandler(skip);
                PerCoder coder = new PerCoder(project);
                coder.setVariant(variants[v]);
                coder.content_handler = handler;
                try (InputBitStream in = new InputBitStream().open(new ByteArrayInputStream(encodings[v]))) {
                    ((PERPartialDecodable) handler.getContentType()).decodePartial(coder, in);
                    coder.completeOuterLevelEncoding(in);
                }
                assertEquals(skip == null ? Arrays.asList("id=5", "ok=true", "name=Hi", "count=300")
                    : Arrays.asList("id=5", "ok=true", "count=300"), handler.seen);
            }
        }
    }
}
