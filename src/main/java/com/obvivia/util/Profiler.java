/*
 * Measures how long a caller-supplied Operation takes by running it repeatedly in timed windows
 * and turning the counts into per-iteration means. profile first runs the operation for an
 * optional warmup, then for a fixed number of samples; a java.util.Timer thread ends each window
 * by setting the volatile interrupted flag that the run loop polls. A StopWatch chosen by the
 * Accuracy setting records wall-clock time and, for enhanced, thread CPU and user time. normalize
 * makes the samples cumulative before they are wrapped in a Result, whose three mean methods all
 * read that cumulative form.
 */
package com.obvivia.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class Profiler {
    
    /**
     * Meant for profiling operations of long to medium duration.
     */
    
    public enum Accuracy { standard, enhanced }
    /**
     * Sampling time and warmup are in milliseconds; the setters reject a non-positive sampling
     * time or sample count and a negative warmup, so a warmup of zero skips the warmup phase.
     */
    private int     mSamplingTime,     mNumSamples,       mWarmup;
    private boolean mDebugging = false;
    private Accuracy mAccuracy;
    /**
     * Written by the Timer thread and polled by the run loops in profile; volatile so the loop
     * sees that write and stops.
     */
    private volatile boolean interrupted;

    public Profiler() {
        // Defaults are 5000 ms per sample, 5 samples, 5000 ms warmup and enhanced accuracy, so a
        // default run lasts about 30 seconds.
        this(5_000, 5, 5_000, Accuracy.enhanced);
    }

    /**
     * Goes through the setters so the same range checks apply to constructor arguments.
     */
    public Profiler(int samplingTime, int numSamples, int warmup, Accuracy accuracy) {
        setSamplingTime(samplingTime);
        setNumberOfSamples(numSamples);
        setWarmupTime(warmup);
        setAccuracy(accuracy);
    }

    public final int samplingTime() { 
        return mSamplingTime; 
    }

    public final Profiler setSamplingTime(int millis) {
        if (millis <= 0)
            throw new IllegalArgumentException("bad sampling time: " + millis);

        mSamplingTime = millis;
        return this;
    }


    public final int numberOfSamples() { 
        return mNumSamples; 
    }

    public final Profiler setNumberOfSamples(int num) {
        if (num <= 0)
            throw new IllegalArgumentException("bad number of samples: " + num);

        mNumSamples = num;
        return this;
    }


    public final int warmupTime() { 
        return mWarmup;
    }

    public final Profiler setWarmupTime(int millis) {
        if (millis < 0)
            throw new IllegalArgumentException("bad warmup time: " + millis);

        mWarmup = millis;
        return this;
    } 

    public final Profiler enableDebugging() { 
        mDebugging = true; 
        return this;
    }

    public final Profiler disableDebugging() { 
        mDebugging = false; 
        return this;
    }

    public final Accuracy accuracy() { 
        return mAccuracy; 
    }

    public final Profiler setAccuracy(Accuracy accuracy) { 
        mAccuracy = accuracy; 
        return this;
    }


    public Result profile(Operation operation) 
            throws Exception {

        Timer timer = new Timer();
        // Created before the warmup, so an enhanced watch that cannot read thread CPU time fails
        // with UnsupportedOperationException before any work runs; the same watch serves every
        // window.
        StopWatch watch = StopWatch.Create(mAccuracy);

        if (mWarmup > 0) {
            if (mDebugging)
                System.out.print("//Warming up ... ");

            interrupted = false; 
            int iterations = 0;
            // One-shot task: the warmup loop ends at the first run() call that returns after
            // mWarmup ms.
            timer.schedule(interrupt(), mWarmup);

            try {
                watch.start();
                while (!interrupted) {
                    operation.run();
                    iterations++;
                }

                StopWatch.ElapsedTime time = watch.stop();
             
                if (mDebugging)
                    System.out.printf("done, %d iterations, %.02f ms\n", 
                                      iterations, time.total * Result.NANOtoMS);
            }
            catch (Exception x) {
                if (mDebugging)
                    System.out.println("failed");
                // Only the warmup path cancels here; the sampling phase cancels in its finally, so
                // the Timer thread is stopped on every exit.
                timer.cancel();
                throw x;
            }
        }

        if (mDebugging)
            System.out.print("//Collecting samples ...");
        
        // Repeating task on the same Timer: the first tick comes mSamplingTime ms from now and
        // later ones follow every mSamplingTime ms, each closing the current window. Ticks are not
        // realigned per sample, so bookkeeping between windows shortens the next one.
        timer.schedule(interrupt(), mSamplingTime, mSamplingTime);
        
        try {
            Sample[] samples = new Sample[mNumSamples];
            for (int i = 0; i < mNumSamples; i++) {
                // Reset before each window, because the tick that ended the previous sample left
                // it true.
                interrupted = false; 
                int iterations = 0;
                samples[i] = new Sample();
                watch.start();
                while (!interrupted) {
                    operation.run();
                    iterations++;
                }
                // Stopped after the last full run() call, so a window can overrun its tick by up
                // to one call.
                samples[i].elapsed = watch.stop();
                samples[i].iterations = iterations;

                if (mDebugging)
                    System.out.printf(" %d", i + 1);
            }
            // After this, each sample's counts and times include all earlier samples.
            normalize(samples);

            if (mDebugging) {
                // Because of normalize, the last sample carries the totals of the whole sampling
                // phase.
                Sample last = samples[mNumSamples - 1];
                System.out.printf(" done, %d iterations, %.02f",
                                  last.iterations, last.elapsed.total * Result.NANOtoMS);
            }

            return new Result(samples);
        }
        catch (Exception x) {
            if (mDebugging)
                System.out.print(" failed");
            
            throw x;
        }
        finally {
            // Runs whether sampling succeeds or throws; without it the Timer's non-daemon thread
            // would keep the JVM alive.
            timer.cancel();
            if (mDebugging)
                System.out.println();
        }
    }


    /**
     *  Returns a task that sets the interrupted field
     */
    private TimerTask interrupt() {
        // A fresh task per phase is needed because a TimerTask can be scheduled only once.
        return new TimerTask() {
            public void run() {
                interrupted = true;
            }
        };
    }


    /**
     * Drops cpu and user times from all samples unless every sample has them,
     * then makes iteration counts and times cumulative over the samples.
     */
    private void normalize(Sample[] samples) {
        // -1 marks a time the stopwatch did not record.
        int missing_cpu_time = 0, missing_user_time = 0;
        for (Sample s : samples) {
            if (s.elapsed.cpu_time == -1)
                missing_cpu_time++;
            if (s.elapsed.user_time == -1)
                missing_user_time++;
        }

        // A field is dropped only when some but not all samples lack it; if every sample lacks it,
        // it is already -1 everywhere. Example: with 5 samples of which 2 lack cpu_time, the other
        // 3 are set to -1 too.
        boolean missing_user = missing_user_time > 0 && missing_user_time < samples.length;
        boolean missing_cpu = missing_cpu_time > 0 && missing_cpu_time < samples.length;
        if (missing_cpu || missing_user) {
            for (Sample s : samples) {
                if (missing_cpu && s.elapsed.cpu_time != -1)
                    s.elapsed.cpu_time = -1;
                if (missing_user && s.elapsed.user_time != -1)
                    s.elapsed.user_time = -1;
            }
        }

        // After the step above the first sample stands for all. Running sums example: iterations
        // 10, 12, 11 become 10, 22, 33, and times add up the same way.
        boolean has_cpu_time =  (samples[0].elapsed.cpu_time  != -1);
        boolean has_user_time = (samples[0].elapsed.user_time != -1);
        for (int i = 1; i < samples.length; i++) {
            samples[i].iterations += samples[i - 1].iterations;
            samples[i].elapsed.total += samples[i - 1].elapsed.total;
            if (has_cpu_time)
                samples[i].elapsed.cpu_time += samples[i - 1].elapsed.cpu_time;
            if (has_user_time)
                samples[i].elapsed.user_time += samples[i - 1].elapsed.user_time;
        }
    }


    /**
     * Class that constructs and presents the final result of our measurements.
     */
    public static class Result {
        /**
         * Multiplying a nanosecond count by this gives milliseconds.
         */
        static final double NANOtoMS = 1.0E-06;
        private Sample[] mSamples;

        public static class Mean {
            public double total, cpu, user;
            /**
             * Operations per second is 1000 divided by milliseconds per operation, taken from user
             * time if present, else cpu, else total; for example 0.5 ms gives 2000.00.
             */
            public @Override String toString() {
                String ret = String.format("%f ms", total);
                if (!Double.isNaN(cpu))
                    ret += String.format(", %f ms (cpu)", cpu);
                if (!Double.isNaN(user))
                    ret += String.format(", %f ms (user)", user);
                
                double consumed = !Double.isNaN(user) ? user : !Double.isNaN(cpu) ? cpu : total;
                ret += String.format(", %.02f operations per second", 1 / consumed * 1000);
                return ret;
            }
        }

        /**
         * Filled only by quadraticMean with more than one sample; the bias fields are the fitted
         * intercepts in milliseconds, and the inherited toString does not print them.
         */
        public static class MeanWithBias extends Mean {
            public double bias_total, bias_cpu,  bias_user;
        }


        /**
         * Averages, over samples, cumulative time divided by cumulative iterations, so each term
         * is the running mean up to that sample, then converts to milliseconds; a time missing in
         * the first sample becomes NaN.
         */
        public Mean arithmeticMean1() {

            Mean mean = new Mean();

            boolean has_cpu_time  = (mSamples[0].elapsed.cpu_time  != -1);
            boolean has_user_time = (mSamples[0].elapsed.user_time != -1);

            for (Sample s : mSamples) {
                mean.total += s.elapsed.total / s.iterations;
                if (has_cpu_time)
                    mean.cpu += s.elapsed.cpu_time / s.iterations;
                if (has_user_time)
                    mean.user += s.elapsed.user_time / s.iterations;
            }

            double num = mSamples.length;            
            mean.total = (mean.total / num) * NANOtoMS;
            mean.cpu   = has_cpu_time  ? (mean.cpu  / num) * NANOtoMS : Double.NaN;
            mean.user  = has_user_time ? (mean.user / num) * NANOtoMS : Double.NaN;

            return mean;
        }

        /**
         * Undoes the cumulative form by differencing each sample from the one before, so each term
         * is the time per iteration of one window. Example: cumulative iterations 10, 22 with
         * totals 1000, 2000 ns give terms 100 and 1000/12 ns.
         */
        public Mean arithmeticMean2() {

            Mean mean = new Mean();

            boolean has_cpu_time  = (mSamples[0].elapsed.cpu_time  != -1);
            boolean has_user_time = (mSamples[0].elapsed.user_time != -1);

            Sample previous = new Sample();
            // Zero times make the first difference equal the first sample itself.
            previous.elapsed = new StopWatch.ElapsedTime(0, 0, 0);

            for (Sample next : mSamples) {
                double iterations = next.iterations - previous.iterations;
                mean.total += (next.elapsed.total - previous.elapsed.total) / iterations;
                if (has_cpu_time)
                    mean.cpu += (next.elapsed.cpu_time - previous.elapsed.cpu_time) / iterations;
                if (has_user_time)
                    mean.user += (next.elapsed.user_time - previous.elapsed.user_time) / iterations;
                previous = next;
            }

            double num = mSamples.length;            
            mean.total = (mean.total / num) * NANOtoMS;
            mean.cpu   = has_cpu_time  ? (mean.cpu  / num) * NANOtoMS : Double.NaN;
            mean.user  = has_user_time ? (mean.user / num) * NANOtoMS : Double.NaN;

            return mean;
        }

        /**
         * Returns a MeanWithBias from a least-squares line fitted through the
         * cumulative samples: the slope is the time per iteration, the
         * intercept the bias. Returns arithmeticMean1 instead if only a
         * single sample is present in mSamples.
         */
        public Mean quadraticMean() {
            
            if (mSamples.length > 1) {

                MeanWithBias ret = new MeanWithBias();

                // x, x2, xy and y are sums of iterations, iterations squared, iterations times
                // total, and total. cy/xcy and uy/xuy are the same sums for cpu and user time. The
                // locals iterations, total and cpu hold the current sample.
                double  x,  x2, xy,  y, xcy, xuy;
                double iterations, total, cpu, sy, cy, uy;

                x = x2 = xy = y = xcy = xuy = 
                    total = cpu = sy = 
                    cy = uy = 0;

                boolean has_cpu_time  = (mSamples[0].elapsed.cpu_time  != -1);
                boolean has_user_time = (mSamples[0].elapsed.user_time != -1);

                for (Sample s : mSamples) {
                    iterations = s.iterations;
                    total = s.elapsed.total;

                    x += iterations;
                    x2 += iterations * iterations;
                    xy += iterations * total;
                    y += total;

                    if (has_cpu_time) {
                        cpu = s.elapsed.cpu_time;
                        cy += cpu;
                        xcy += iterations * cpu;
                    }
                    if (has_user_time) {
                        uy  += s.elapsed.user_time;
                        xuy += iterations * s.elapsed.user_time;
                    }
                }
                double num = mSamples.length;
                // Least-squares denominator n·Σx² − (Σx)²; it is zero only when all cumulative
                // iteration counts are equal.
                double d = (num * x2) - x * x;

                // Slope example with points (10 iterations, 1000 ns) and (20, 2000 ns): n=2,
                // Σx=30, Σx²=500, Σxy=50000, Σy=3000, d=100, slope=(100000−90000)/100=100 ns, or
                // 0.0001 ms per iteration.
                ret.total = ((num * xy  - x * y)  / d) * NANOtoMS;
                ret.cpu   = has_cpu_time  ? ((num * xcy - x * cy ) / d) * NANOtoMS : Double.NaN;
                ret.user  = has_user_time ? ((num * xuy - x * uy ) / d) * NANOtoMS : Double.NaN;

                // Intercept for the same points is (3000·500 − 30·50000)/100 = 0, so the fit finds
                // no fixed overhead per window.
                ret.bias_total = ((y * x2 - x * xy)  / d) * NANOtoMS;
                ret.bias_cpu   = has_cpu_time  ? ((cy * x2 - x * xcy) / d) * NANOtoMS : Double.NaN;
                ret.bias_user  = has_user_time ? ((uy * x2 - x * xuy) / d) * NANOtoMS : Double.NaN;

                return ret;
            }
            // With one sample d would be 0, so the plain mean is returned as a Mean without bias
            // fields.
            return arithmeticMean1();

        }

        public Result(Sample[] samples) {
            mSamples = samples;
        }

        public Sample[] samples() {
            // Copies the array only; the Sample objects inside are shared with this Result.
            return Arrays.copyOf(mSamples, mSamples.length);
        }
    }

    public static class ElapsedTime {
        public long total, 
                    cpu_time, 
                    user_time;
        public ElapsedTime(long total) {
            this.total = total; 
            cpu_time = user_time = -1;
        }
        public ElapsedTime(long total, long cpu_time, long user_time) {
            this.total     = total;
            this.cpu_time  = cpu_time;
            this.user_time = user_time;
        }
    }

    /**
     * Both fields become cumulative over earlier samples once profile has called normalize.
     */
    public static class Sample {
        public int  iterations;
        public StopWatch.ElapsedTime elapsed;
    }

    public static abstract class StopWatch {
        public static class ElapsedTime {
            public long total, cpu_time, user_time;
            /**
             * Constructor for wall-clock-only readings; -1 marks cpu and user time as not
             * measured, which normalize and the means test for.
             */
            public ElapsedTime(long total){
                this.total = total;
                cpu_time = user_time = -1;
            }
            public ElapsedTime(long total, long cpu_time, long user_time) {
                this.total = total;
                this.cpu_time  = cpu_time;
                this.user_time = user_time;
            }
        }

        /**
         * enhanced gives the ThreadMXBean watch; every other value gives the System.nanoTime
         * watch, which records only total time.
         */
        public static StopWatch Create(Accuracy accuracy) {
            switch (accuracy) {
                case enhanced: return new MxbeanStopWatch ();
                default:       return new SystemStopWatch();
            }
        }

        public abstract void start();
        public abstract ElapsedTime stop();

        private static class SystemStopWatch extends StopWatch {
            private long clock;

            public @Override 
                void start() { clock = System.nanoTime(); }

            public @Override
                ElapsedTime stop() { return
                    new ElapsedTime(System.nanoTime() - clock); }
        }

        private static class MxbeanStopWatch extends StopWatch {
            private long clock, cpu, user;
            private ThreadMXBean mxBean;

            public MxbeanStopWatch() {
                mxBean = ManagementFactory.getThreadMXBean();
                // Fails at construction when the JVM cannot or does not measure per-thread CPU
                // time.
                if (!mxBean.isThreadCpuTimeSupported() ||
                     !mxBean.isThreadCpuTimeEnabled()) {
                    throw new UnsupportedOperationException();
                }
            }

            public @Override void start() {
                clock = System.nanoTime();
                cpu   = mxBean.getCurrentThreadCpuTime();
                user  = mxBean.getCurrentThreadUserTime();
            }

            public @Override ElapsedTime stop() {
                // Reads in the reverse order of start, so the wall-clock span encloses the CPU
                // span, which encloses the user span. The fields are overwritten with the
                // differences, so start must be called again before the next stop.
                user  = mxBean.getCurrentThreadUserTime() - user;
                cpu   = mxBean.getCurrentThreadCpuTime()  - cpu;
                clock = System.nanoTime() - clock;
                return new ElapsedTime(clock, cpu, user);
            }
        }
    }

    /**
     * profile calls run on its own thread in a tight loop; any exception ends profiling and is
     * rethrown after the Timer is cancelled.
     */
    public interface Operation {
        void run() throws Exception;
    }

}
