package com.obvivia.util;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.Coder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.ByteBuffer;

/*!
 * The Benchmark class provides methods for measuring times
 * required with the encoding and decoding operations of an object.
 * Thread timing methods are used when possible as timing methods.
 * Thread timing is OS specific and is not always available
 * than methods based on the current time are used.
 */
public class Benchmark
{
    /*!
     * Create a benchmark instance classify time taken by the encoder.
     *
     * @param to_be_encoded  object to be encoded.<br>
     * @param coder          coder to use for encoding.<br>
     */
    public Benchmark(AbstractData to_be_encoded, Coder coder)
    {
        // The value is encoded once here. On success mEncoding is set, so run() times both
        // encoding and decoding of this value.
        mValue = to_be_encoded;
        mCoder = coder;
        try (ByteArrayOutputStream output_stream = new ByteArrayOutputStream())
        {
            // If this throws, mEncoding stays null and run() performs only the encode test. The
            // exception is kept as the encode exit status.
            coder.encode(to_be_encoded, output_stream);
            mEncoding = output_stream.toByteArray();
        }
        catch (Exception e)
        {
            mEncodeExitStatus = e;
        }
    }/* END of Benchmark::Benchmark */

    /*!
     * Create a benchmark instance classify time taken by the decoder.
     *
     * @param encoding                  encoding of an object.<br>
     * @param preallocated_decode_value value object.<br>
     * @param coder                     coder to use for decoding.<br>
     */
    public Benchmark(byte[] encoding, AbstractData preallocated_decode_value, Coder coder)
    {
        // If decoding fails, mValue stays null and run() skips the encode test. On success the
        // decoded value is timed for encoding as well.
        mEncoding = encoding;
        mCoder = coder;
        try (ByteArrayInputStream in_stream = new ByteArrayInputStream(encoding))
        {
            mValue = coder.decode(in_stream, preallocated_decode_value);
        }
        catch (Exception e)
        {
            // The failure is reported through decodeExitStatus until run() replaces it.
            mDecodeExitStatus = e;
        }
    }
    /* END of Benchmark::Benchmark */

    /*!
     * Calculate the time taken by both encoder and decoder.
     *<br>
     * The stopwatch is stopped when:
     *<br>
     * 1- the coder succeeds in encoding or decoding.
     *<br>
     * 2 - a exception is thrown.
     *<br>
     * To retrieve the exit status use the
     * Benchmark::encodeExitStatus and Benchmark::decodeExitStatus methods.
     *<br>
     * To retrieving the encode and/or decode
     * timing results once run returns, use the corresponding methods:
     *<br>
     * \arg \c Benchmark::averageEncodeTiming
     * \arg \c Benchmark::averageEncodeCPUTiming
     * \arg \c Benchmark::averageEncodeUserTiming
     *<br>
     * \arg \c Benchmark::averageDecodeTiming
     * \arg \c Benchmark::averageDecodeCPUTiming
     * \arg \c Benchmark::averageDecodeUserTiming
     *<br>
     */
    public void run()
    {
        // Each test runs only when its input exists. A constructor failure leaves one of mValue or
        // mEncoding null.
        if (mValue != null)
            runEncodeTest();
        if (mEncoding != null)
            runDecodeTest();
    }/* END of Benchmark::run */

    //////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE methods
    //////////////////////////////////////////////////////////////////////////////////////

    private boolean threadTimingAvailable()
    {
        // Any exception from the management API counts as "not available", so the profiler falls
        // back to standard accuracy.
        try
        {
            ThreadMXBean tmxb = ManagementFactory.getThreadMXBean();
            return tmxb.isCurrentThreadCpuTimeSupported() && tmxb.isThreadCpuTimeEnabled();
        }
        catch (Exception ignore)
        {
            return false;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Encode test methods
    private ByteBuffer preallocateBuffer()
    {
        // first, determine how large the buffer should be
        //
        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        // This untimed encode only measures the output size. An exception here is dropped and
        // leaves a zero-length buffer, so failures are reported only from the timed run.
        try
        {
            mCoder.encode(mValue, oStream);
        }
        catch (Exception ignore) {}

        return ByteBuffer.allocate(oStream.toByteArray().length);
    }

    private void runEncodeTest()
    {
        // The buffer is allocated once, outside the timed operation, so allocation cost is not
        // measured.
        final ByteBuffer buffer = preallocateBuffer();
        // Enhanced accuracy is chosen only when per-thread CPU time is both supported and enabled.
        Profiler profiler =
            new Profiler(mSamplingTime, mSamples, mWarmup,
                threadTimingAvailable() ?
                    Profiler.Accuracy.enhanced :
                    Profiler.Accuracy.standard);
        if (mVerbose)
        {
            System.out.println("Running the encoder ...");
            profiler.enableDebugging();
        }

        try
        {
            Profiler.Result result = profiler.profile(new Profiler.Operation()
            {
                public void run() throws Exception
                {
                    // Resets position to 0 and limit to capacity. Without it, the second encode
                    // would start where the first one ended, with no room left.
                    buffer.clear();
                    mCoder.encode(mValue, buffer);
                }
            });
            // On success a stale exit status is cleared, so calling run() again after a failure
            // reports only the latest outcome.
            mEncodeTiming = result.arithmeticMean1();
            mEncodeExitStatus = null;
            if (mVerbose) System.out.printf("Encoder: %s\n", mEncodeTiming);
        }
        catch (Exception e)
        {
            // A null timing makes the average accessors return NaN.
            mEncodeTiming = null;
            mEncodeExitStatus = e;
            if (mVerbose) System.out.printf("Encoder: failed (%s)\n", mEncodeExitStatus);
        }
    }/* END of Benchmark::runEncodeTest */

    //////////////////////////////////////////////////////////////////////////////////////
    // Decode test methods

    private void runDecodeTest()
    {
        // The buffer wraps mEncoding directly, and is created once outside the timed operation.
        final ByteBuffer buffer = ByteBuffer.wrap(mEncoding);
        Profiler profiler =
            new Profiler(mSamplingTime, mSamples, mWarmup,
                threadTimingAvailable() ?
                    Profiler.Accuracy.enhanced :
                    Profiler.Accuracy.standard);
        if (mVerbose)
        {
            profiler.enableDebugging();
            System.out.println("Running the decoder ...");
        }

        try
        {
            Profiler.Result result = profiler.profile(new Profiler.Operation()
            {
                public void run() throws Exception
                {
                    // Moves back to position 0 without touching the limit, so every iteration
                    // decodes the whole encoding.
                    buffer.rewind();
                    // mValue is passed as the preallocated value. The decoded result is not
                    // stored.
                    mCoder.decode(buffer, mValue);
                }
            });
            mDecodeTiming = result.arithmeticMean1();
            mDecodeExitStatus = null;
            if (mVerbose) System.out.printf("Decoder: %s\n", mDecodeTiming);
        }
        catch (Exception e)
        {
            mDecodeTiming = null;
            mDecodeExitStatus = e;
            if (mVerbose) System.out.printf("Decoder: failed (%s)\n", mDecodeExitStatus);
        }
    }/* END of Benchmark::runDecodeTest */

    //////////////////////////////////////////////////////////////////////////
    // ACCESSOR methods

    /*! Get the sampling time.
     *
     * @return -- the sampling time.
     */
    public int samplingTime()
    {
        return mSamplingTime;
    }

    /*! Sets the sampling time. The default value is 5000 ms.
     *
     * @param pQuanta -- the sampling time.
     * @deprecated {@link #samplingTime(int)} instead
     */
    @Deprecated
    public void setSamplingTime (int pQuanta)
    {
        // Delegates to the validating setter, so a non-positive value also throws
        // IllegalArgumentException here.
        samplingTime(pQuanta);
    }

    /*! Sets the sampling time. The default value is 5000 ms.
     *
     * @param time -- the sampling time.
     * @return the receiver
     */
    public Benchmark samplingTime (int time)
    {
        // The sampling time must be at least 1 ms. Zero and negative values are rejected.
        if (time <= 0) throw new IllegalArgumentException("bad sampling time: " + time);
        mSamplingTime = time;
        return this;
    }

    /*! Retrieves a value of the warming time status.
     * The warm up time is specified as a time that must
     * lapse before timing starts.
     *
     * @return -- the warm up time.
     */
    public int warmupTime()
    {
        return mWarmup;
    }

    /*! Sets the warm up time. The default is 5000 ms.
     * The warm up time is specified as a time that must
     * lapse before timing starts.
     *
     * @param pTime -- the warm up time.
     * @deprecated {@link #warmupTime(int)} instead
     */
    @Deprecated
    public void setWarmupTime (int pTime)
    {
        // Delegates to the validating setter, so a negative value also throws here.
        warmupTime(pTime);
    }

    /*! Sets the warm up time. The default is 5000 ms.
     * The warm up time is specified as a time that must
     * lapse before timing starts.
     *
     * @param time -- the warm up time.
     * @return the receiver.
     */
    public Benchmark warmupTime (int time)
    {
        // Zero is accepted and means no warm up. Only negative values are rejected.
        if (time < 0) throw new IllegalArgumentException("bad warmup time: " + time);
        mWarmup = time;
        return this;
    }

    /*!
     * Retrieves the maximum number of samples.
     *
     * @return -- the maximum number of samples.
     */
    public int numberOfSamples()
    {
        return mSamples;
    }

    /*! Sets the maximum number of samples to be collected. Each timings
     * is 5s so the user should take care when forcing
     * a large number of samples.
     *
     * @param samples -- the number of samples.
     * @deprecated {@link #numberOfSamples(int)} instead
     */
    @Deprecated
    public void setNumberOfSamples (int samples)
    {
        // Delegates to the validating setter, so values below 1 also throw here.
        numberOfSamples(samples);
    }

    /*! Sets the samples number. The default is 1. Each timings
     * is by default 5s so the user should take care when forcing
     * a large number of samples.
     *
     * @param samples -- the number of samples.
     * @return the receiver
     */
    public Benchmark numberOfSamples (int samples)
    {
        // At least one sample is required.
        if (samples <= 0) throw new IllegalArgumentException("bad number of samples: " + samples);
        mSamples = samples;
        return this;
    }

    /*!
     * Whether the object is in verbose mode (false by default).
     *
     * @return {@code true} if in verbose mode, {@code false} otherwise
     */
    public boolean verbose()
    {
        return mVerbose;
    }

    /*! Set the verbose mode (false by default).
     *
     * @param verbose  -- whether to set or reset the verbose mode.
     * @return receiver
     */
    public Benchmark verbose(boolean verbose)
    {
        mVerbose = verbose;
        return this;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Accessors for gathered time and exit status

    public Exception encodeExitStatus()
    {
        // Returns the constructor's exception until run() performs the encode test. It is null
        // after a successful run.
        return mEncodeExitStatus;
    }

    public Exception decodeExitStatus()
    {
        return mDecodeExitStatus;
    }

    /**
     * NaN before run() has timed encoding, and after a failed encode test.
     */
    public double averageEncodeTiming()
    {
        return (mEncodeTiming != null ? mEncodeTiming.total : Double.NaN);
    }

    public double averageEncodeCPUTiming()
    {
        return (mEncodeTiming != null ? mEncodeTiming.cpu : Double.NaN);
    }

    public double averageEncodeUserTiming()
    {
        return (mEncodeTiming != null ? mEncodeTiming.user : Double.NaN);
    }

    /**
     * NaN before run() has timed decoding, and after a failed decode test.
     */
    public double averageDecodeTiming()
    {
        return (mDecodeTiming != null ? mDecodeTiming.total : Double.NaN);
    }

    public double averageDecodeCPUTiming()
    {
        return (mDecodeTiming != null ? mDecodeTiming.cpu : Double.NaN);
    }

    public double averageDecodeUserTiming()
    {
        return (mDecodeTiming != null ? mDecodeTiming.user : Double.NaN);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Settings
    //////////////////////////////////////////////////////////////////////////////////////

    /*! Warm up time (in milliseconds). @hide */
    protected int mWarmup = 5000;

    /*! Sampling period (in milliseconds). @hide */
    protected int mSamplingTime = 5000;

    /*! Number of samples to collect. @hide */
    protected int mSamples = 1;

    /*! Value for logging verbosity. @hide */
    protected boolean mVerbose = false;

    //////////////////////////////////////////////////////////////////////////////////////

    /*! Data for encode test. @hide */
    protected AbstractData mValue;

    /*! Coder to be used. @hide */
    protected Coder mCoder;

    /*! Will run the decode test. @hide */
    protected byte[] mEncoding;

    /*! Exit status for the encode test. @hide */
    protected Exception mEncodeExitStatus;

    /*! Exit status for the decode test. @hide */
    protected Exception mDecodeExitStatus;

    /*! Time for the encode test. @hide */
    private Profiler.Result.Mean mEncodeTiming;

    /*! Time for the decode test. @hide */
    private Profiler.Result.Mean mDecodeTiming;
}/* END CLASS DEFINITION: Benchmark */
