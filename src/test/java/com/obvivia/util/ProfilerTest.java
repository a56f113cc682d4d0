/*
 * Runs Profiler on simple operations and checks that its samples accumulate iteration counts and
 * elapsed times. It checks that exceptions thrown by the operation reach the caller and that the
 * setters reject bad settings. Profiler.Result's means are then checked on two hand-made
 * cumulative samples. Finally, a BER-encodable BOOLEAN is run through Benchmark with a coder from
 * a project that is not activated, to show the encoder's refusal is kept and no timing is
 * reported.
 */
package com.obvivia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvivia.asn1.ASN1Project;
import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.BOOLEAN;
import com.obvivia.asn1.Coder;
import com.obvivia.asn1.ContentHandler;
import com.obvivia.asn1.EncodeFailedException;
import com.obvivia.asn1.PDUInfo;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.Tracer;
import com.obvivia.coders.ber.BEREncodable;
import com.obvivia.coders.ber.BerCoder;
import com.obvivia.coders.ber.EncoderOutput;
import com.obvivia.metadata.ProjectInfo;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.junit.jupiter.api.Test;

/** Profiler samples an operation; Benchmark times a coder's encoding and decoding with it. */
class ProfilerTest {

    @Test
    void profileAddsUpTheSamples() throws Exception {
        // A one-element array lets the lambda count the runs.
        int[] runs = {0};
        Profiler.Result result = new Profiler(10, 3, 0, Profiler.Accuracy.standard).profile(() -> runs[0]++);
        Profiler.Sample[] samples = result.samples();
        assertEquals(3, samples.length);
        // Samples are cumulative: the last one's iteration count equals all runs so far, and
        // counts and total times grow from sample to sample.
        assertEquals(runs[0], samples[2].iterations);
        assertTrue(samples[0].iterations <= samples[1].iterations && samples[1].iterations <= samples[2].iterations);
        assertTrue(samples[0].elapsed.total < samples[1].elapsed.total && samples[1].elapsed.total < samples[2].elapsed.total);
        assertTrue(samples[2].elapsed.total >= 20_000_000L, "three 10 ms samples: " + samples[2].elapsed.total);
        // At standard accuracy the CPU time is recorded as -1, and a mean over it comes out NaN.
        assertEquals(-1, samples[2].elapsed.cpu_time);
        assertTrue(Double.isNaN(result.arithmeticMean1().cpu));

        // The operation's exception leaves profile as the same instance, not wrapped.
        IOException boom = new IOException("boom");
        assertSame(boom, assertThrows(IOException.class,
            () -> new Profiler(10, 1, 5, Profiler.Accuracy.standard).profile(() -> { throw boom; })));
        // Zero sampling time, zero samples and negative warmup are refused, and each message shows
        // the value.
        assertEquals("bad sampling time: 0", assertThrows(IllegalArgumentException.class,
            () -> new Profiler().setSamplingTime(0)).getMessage());
        assertEquals("bad number of samples: 0", assertThrows(IllegalArgumentException.class,
            () -> new Profiler().setNumberOfSamples(0)).getMessage());
        assertEquals("bad warmup time: -1", assertThrows(IllegalArgumentException.class,
            () -> new Profiler().setWarmupTime(-1)).getMessage());
    }

    /**
     * Each sample's CPU time is half its total and its user time is -1, which sets up the expected
     * cpu and user means below.
     */
    private static Profiler.Sample sample(int iterations, long nanos) {
        Profiler.Sample s = new Profiler.Sample();
        s.iterations = iterations;
        s.elapsed = new Profiler.StopWatch.ElapsedTime(nanos, nanos / 2, -1);
        return s;
    }

    @Test
    void meansOfCumulativeSamples() {
        // 100 iterations in 1000 ns, then 200 more in another 1000 ns
        Profiler.Result result = new Profiler.Result(new Profiler.Sample[] {sample(100, 1000), sample(300, 2000)});
        // (1000/100 + 2000/300) / 2 in whole nanoseconds: (10 + 6) / 2
        assertEquals(8e-6, result.arithmeticMean1().total, 1e-12);
        // (1000/100 + 1000/200) / 2
        assertEquals(7.5e-6, result.arithmeticMean2().total, 1e-12);
        // Means are in milliseconds, so 3.75 ns appears as 3.75e-6; the cpu mean is half the total
        // because each sample's CPU time is half.
        assertEquals(3.75e-6, result.arithmeticMean2().cpu, 1e-12);
        // The -1 user time gives a NaN mean.
        assertTrue(Double.isNaN(result.arithmeticMean2().user));
        // the line through (100, 1000) and (300, 2000): 5 ns an iteration plus 500 ns
        Profiler.Result.MeanWithBias line = (Profiler.Result.MeanWithBias) result.quadraticMean();
        // The slope is (2000 - 1000) / (300 - 100) = 5 ns, and the intercept is 1000 - 5 * 100 =
        // 500 ns, that is 5e-4 ms.
        assertEquals(5e-6, line.total, 1e-12);
        assertEquals(5e-4, line.bias_total, 1e-12);
        assertEquals(2.5e-6, line.cpu, 1e-12);
        // A single sample cannot define a line, so the quadratic mean is a plain mean without
        // bias.
        assertFalse(new Profiler.Result(new Profiler.Sample[] {sample(100, 1000)}).quadraticMean()
            instanceof Profiler.Result.MeanWithBias);
    }

    /** A project with no control table, and Flag ::= BOOLEAN as generated for BER. */
    static class Project extends ASN1Project {
        /**
         * The project info has no control table and no PDU info.
         */
        public ProjectInfo getProjectInfo() {
            return new ProjectInfo() {
                public byte[] controlTable() { return null; }
                public PDUInfo pduInfo() { return null; }
            };
        }
        /**
         * ber gives tests access to the BER coder that ASN1Project creates for this project.
         */
        Coder ber() { return createBERCoder(this); }
    }

    static class Flag extends BOOLEAN implements BEREncodable {
        Flag() { super(true); }
        public boolean isPDU() { return true; }
        /**
         * The content length from encodeBoolean goes to encodeLengthTag with 0x01, the universal
         * BOOLEAN tag, which writes the length and tag around it.
         */
        public int encode(BerCoder c, EncoderOutput out) throws EncoderException {
            return out.encodeLengthTag(c.encodeBoolean(this, out), 0x01);
        }
    }

    @Test
    void benchmarkKeepsTheLicenceRefusal() {
        // An unactivated project: the encoder refuses, there is nothing to decode and no timing.
        Benchmark refused = new Benchmark(new Flag(), new Project().ber()).samplingTime(10).warmupTime(0);
        refused.run();
        // The encode exit status is the EncodeFailedException itself, carrying reason 100 and the
        // E100 message.
        assertEquals(100, ((EncodeFailedException) refused.encodeExitStatus()).getReason());
        assertEquals("E100: the project is not activated", refused.encodeExitStatus().getMessage());
        assertNull(refused.decodeExitStatus());
        assertTrue(Double.isNaN(refused.averageEncodeTiming()));
        assertTrue(Double.isNaN(refused.averageDecodeTiming()));
    }
}
