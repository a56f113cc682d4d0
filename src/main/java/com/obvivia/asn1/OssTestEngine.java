package com.obvivia.asn1;

import com.obvivia.util.ByteTool;
import com.obvivia.util.HexTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Test engine that encodes and decodes test values with the given coders and prints the results to the console.
 */
public class OssTestEngine implements Tester {
    /**
     * The number of failures observed.
     */
    protected int mFailureCount = 0;

    /**
     * Indicates whether the first messages are being generated.
     */
    protected boolean mFirstRun = true;
    
    /**
     * Indicates that encoding/decoding should be done using ByteBuffer
     */
    boolean isByteBuffer = false;

    /**
     * The common test message parts indexed by encoding rule.
     */
    private static final String[][] cTestMessages = {
        // BER DEFINITE
        {
        // Encoding
        "\n---------- Run {0} of the BER DEFINITE-Length Encoder ----------\n", // run information
        "\n\tTracing Information from the BER DEFINITE-Length Encoder...\n\n", // encoder trace information
        // Full Decoding
        "\n========== Run {0} of the BER Decoder for DEFINITE PDU ==========\n", // run information
        // Partial Decoding
        "\n========== Run {0} of the BER Partial Decoder for DEFINITE PDU ==========\n" },
        // BER INDEFINITE
        {
        // Encoding
                "\n---------- Run {0} of the BER INDEFINITE-Length Encoder ----------\n", // run information
                "\n\tTracing Information from the BER INDEFINITE-Length Encoder...\n\n", // encoder trace information
                // Full Decoding
                "\n========== Run {0} of the BER Decoder for INDEFINITE PDU ==========\n", // run information
                // Partial Decoding
                "\n========== Run {0} of the BER Partial Decoder for INDEFINITE PDU ==========\n" },
        // CER
        {
        // Encoding
                "\n---------- Run {0} of the CER Encoder ----------\n", // run information
                "\n\tTracing Information from the CER Encoder...\n\n", // encoder trace information
                // Full Decoding
                "\n========== Run {0} of the CER Decoder ==========\n", // run information
                // Partial Decoding
                "\n========== Run {0} of the CER Partial Decoder ==========\n" },
        // DER
        {
        // Encoding
                "\n---------- Run {0} of the DER Encoder ----------\n", // run information
                "\n\tTracing Information from the DER Encoder...\n\n", // encoder trace information
                // Full Decoding
                "\n========== Run {0} of the DER Decoder ==========\n", // run information
                // Partial Decoding
                "\n========== Run {0} of the DER Partial Decoder ==========\n" },
        // PER ALIGNED
        {
        // Encoding
                "\n---------- Run {0} of the PER ALIGNED Encoder ----------\n", // run information
                "\n\tTracing Information from the PER ALIGNED Encoder...\n\n", // encoder trace information
                // Full Decoding
                "\n========== Run {0} of the PER ALIGNED Decoder ==========\n", // run information
                // Partial Decoding
                "\n========== Run {0} of the PER ALIGNED Partial Decoder ==========\n" },
        // PER UNALIGNED
        {
        // Encoding
                "\n---------- Run {0} of the PER UNALIGNED Encoder ----------\n", // run information
                "\n\tTracing Information from the PER UNALIGNED Encoder...\n\n", // encoder trace information
                // Full Decoding
                "\n========== Run {0} of the PER UNALIGNED Decoder ==========\n", // run information
                // Partial Decoding
                "\n========== Run {0} of the PER UNALIGNED Partial Decoder ==========\n" },
        // CPER ALIGNED
        {
        // Encoding
                "\n---------- Run {0} of the Canonical PER ALIGNED Encoder ----------\n", // run information
                "\n\tTracing Information from the Canonical PER ALIGNED Encoder...\n\n", // encoder trace information
                // Full Decoding
                "\n========== Run {0} of the Canonical PER ALIGNED Decoder ==========\n", // run information
                // Partial Decoding
                "\n========== Run {0} of the Canonical PER ALIGNED Partial Decoder ==========\n" },
        // CPER UNALIGNED
        {
        // Encoding
                "\n---------- Run {0} of the Canonical PER UNALIGNED Encoder ----------\n", // run information
                "\n\tTracing Information from the Canonical PER UNALIGNED Encoder...\n\n", // encoder trace information
                // Full Decoding
                "\n========== Run {0} of the Canonical PER UNALIGNED Decoder ==========\n", // run information
                // Partial Decoding
                "\n========== Run {0} of the Canonical PER UNALIGNED Partial Decoder ==========\n" },
        // XER
        {
        // Encoding
                "\n---------- Run {0} of the XER Encoder ----------\n", // run information
                "\n\tTracing Information from the XER Encoder...\n\n", // encoder trace information
                // Full Decoding
                "\n========== Run {0} of the XER Decoder ==========\n", // run information
                // Partial Decoding
                "\n========== Run {0} of the XER Partial Decoder ==========\n" },
        // CXER
        {
        // Encoding
                "\n---------- Run {0} of the Canonical XER Encoder ----------\n", // run information
                "\n\tTracing Information from the Canonical XER Encoder...\n\n", // encoder trace information
                // Full Decoding
                "\n========== Run {0} of the Canonical XER Decoder ==========\n", // run information
                // Partial Decoding
                "\n========== Run {0} of the Canonical XER Partial Decoder ==========\n" },
        
        // EXER
        {
        // Encoding
                "\n---------- Run {0} of the EXER Encoder ----------\n", // run information
                    "\n\tTracing Information from the EXER Encoder...\n\n", // encoder trace information
                    // Full Decoding
                    "\n========== Run {0} of the EXER Decoder ==========\n", // run information
                    // Partial Decoding
                    "\n========== Run {0} of the EXER Partial Decoder ==========\n" },
        // OER
        {
        // Encoding
                "\n---------- Run {0} of the OER Encoder ----------\n", // run information
                "\n\tTracing Information from the OER Encoder...\n\n", // encoder trace information
                // Full Decoding
                "\n========== Run {0} of the OER Decoder ==========\n", // run information
                // Partial Decoding
                "\n========== Run {0} of the OER Partial Decoder ==========\n" },
        // COER
        {
        // Encoding
                "\n---------- Run {0} of the Canonical OER Encoder ----------\n", // run information
                "\n\tTracing Information from the Canonical OER Encoder...\n\n", // encoder trace information
                // Full Decoding
                "\n========== Run {0} of the Canonical OER Decoder ==========\n", // run information
                // Partial Decoding
                "\n========== Run {0} of the Canonical OER Partial Decoder ==========\n" },
        // JSON
        {
        // Encoding
                "\n---------- Run {0} of the JSON Encoder ----------\n", // run information
                "\n\tTracing Information from the JSON Encoder...\n\n", // encoder trace information
                // Full Decoding
                "\n========== Run {0} of the JSON Decoder ==========\n", // run information
                // Partial Decoding
                "\n========== Run {0} of the JSON Partial Decoder ==========\n" } };

    /**
     * Creates a <code>OssTestEngine</code> object.
     */
    public OssTestEngine() {
    }

    /**
     * Creates and initializes a <code>OssTestEngine</code> object based on the given command line options.
     * 
     * @param args
     *            The command line options.
     * @exception Exception
     *                If an error occurs.
     */
    public OssTestEngine(String[] args) throws Exception {
        init(args);
    }

    /**
     * Initializes the <code>OssTestEngine</code> object based on the given command line options.
     * 
     * @param args
     *            The command line options.
     * @exception Exception
     *                If an error occurs.
     */
    public void init(String[] args) throws Exception {
        // A null array keeps the defaults. Matching is case-insensitive; only -bytebuffer changes
        // behaviour, -truncate is accepted together with its argument so that argument is not
        // scanned as an option, and every other option is ignored.
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-bytebuffer")) {
                    // In this mode every encode and decode goes through ByteBuffer instead of
                    // streams, and binary encodings are also re-encoded into a preallocated buffer
                    // and compared.
                    isByteBuffer = true;
                } else if (args[i].equalsIgnoreCase("-truncate")) {
                    // Skip the option's argument
                    i++;
                }
            }
        }
    }

    /**
     * Tests the given values using the given coders. It is assumed that the coders have been properly configured prior to calling this
     * method, preferably during initialization.
     * 
     * @param coders
     *            The coders to use for testing.
     * @param values
     *            The values to test.
     * @param enableDebugging
     *            If true, debugging is enabled in the encoders and decoders.
     * @see Tester#testValues(Coder[], TestValue[], boolean)
     */
    public void testValues(Coder[] coders, TestValue[] values, boolean enableDebugging) {
        // An empty array is reported but adds no failure, so getTestResults still returns 0.
        if (values.length == 0) {
            System.out.println("There are no PDU values to test.");
        } else {
            for (int i = 0; i < values.length; i++) {
                boolean failed = false;
                // A null entry counts as one failure but does not stop the remaining values; run
                // numbers are one-based positions in the array.
                if (values[i] == null) {
                    System.out.println("\n---------- Run " + (i + 1) + " skipped: value is null\n");
                    mFailureCount++;
                } else {
                    // Every coder runs even after an earlier one fails, so the output covers all
                    // encoding rules for the value, yet the value adds at most one to
                    // mFailureCount.
                    for (int j = 0; j < coders.length; j++) {
                        // These flags are switched on and never switched off here, so they stay in
                        // effect on the coders after this method returns.
                        if (enableDebugging) {
                            coders[j].enableEncoderDebugging();
                            coders[j].enableDecoderDebugging();
                            coders[j].enableAutomaticEncoding();
                            coders[j].enableAutomaticDecoding();
                            coders[j].enableContainedValueEncoding();
                            coders[j].enableContainedValueDecoding();
                        }
                        // The run number is the value's position, so all coders for one value
                        // print the same run number.
                        if (!encodeDecodeAndPrint(coders[j], values[i].getValue(), (i + 1))) {
                            failed = true;
                        }
                    }
                    if (failed) {
                        System.out.println("\nTesting failed for the value \"" + getASN1Name(values[i]) + "\".");
                        mFailureCount++;
                    }
                }
            }
        }
    }

    /**
     * Tests the given values using the given coders. For each coder, encodes the value and then performs several iterations of partial
     * decodes using the given content handler. It is assumed that the coders have been properly configured prior to calling this method,
     * preferably during initialization.
     * 
     * @param coders
     *            The coders to use for testing.
     * @param values
     *            The values to test.
     * @param handler
     *            The content handler to use when performing partial decodes.
     * @param enableDebugging
     *            If true, debugging is enabled in the encoders and decoders.
     * @see Tester#testValues(Coder[], TestValue[], ContentHandler, boolean)
     */
    public void testValues(Coder[] coders, TestValue[] values, ContentHandler handler, boolean enableDebugging) {
        // Same bookkeeping as the full-decode variant: empty input adds no failure, a null entry
        // adds one, and each value adds at most one however many coders fail.
        if (values.length == 0) {
            System.out.println("There are no PDU values to test.");
        } else {
            for (int i = 0; i < values.length; i++) {
                boolean failed = false;
                if (values[i] == null) {
                    System.out.println("\n---------- Run " + (i + 1) + " skipped: value is null\n");
                    mFailureCount++;
                } else {
                    for (int j = 0; j < coders.length; j++) {
                        if (enableDebugging) {
                            coders[j].enableEncoderDebugging();
                            coders[j].enableDecoderDebugging();
                            coders[j].enableAutomaticEncoding();
                            coders[j].enableAutomaticDecoding();
                            coders[j].enableContainedValueEncoding();
                            coders[j].enableContainedValueDecoding();
                        }
                        // The same handler instance is shared by every coder and value;
                        // encodeAndPartiallyDecode sets its responses again before each pass.
                        if (!encodeAndPartiallyDecode(coders[j], handler, values[i].getValue(), (i + 1))) {
                            failed = true;
                        }
                    }
                    if (failed) {
                        System.out.println("\nTesting failed for the value \"" + getASN1Name(values[i]) + "\".");
                        mFailureCount++;
                    }
                }
            }
        }
    }

    /**
     * Runs an encode/decode test on the given value using the given coder and prints results to the console.
     * 
     * @param coder
     *            The coder to use for encoding and decoding.
     * @param value
     *            The value to test.
     * @param runNumber
     *            The run number for this test.
     * @return A boolean indicating whether the encode/decode test was successful.
     */
    protected boolean encodeDecodeAndPrint(Coder coder, AbstractData value, int runNumber) {
        // Exceptions other than EncodeFailedException and DecodeFailedException, such as
        // EncodeNotSupportedException or a failure inside a coder, skip the inner handlers and end
        // in the outer catch with a stack trace and a false result.
        try {
            boolean success = true;
            byte[] encodedValue = null;

            /*
             * Display the initial messages.
             */
            String[] messages = getMessages(coder, runNumber);
            // Every header begins with a newline; the first header this engine prints has it
            // stripped so output does not open with a blank line. The flag is shared with
            // encodeAndPartiallyDecode.
            if (mFirstRun) {
                System.out.print(messages[0].substring(1));
                mFirstRun = false;
            } else {
                System.out.print(messages[0]);
            }

            /*
             * Display the unencoded value.
             */
            System.out.print("\n\tUnencoded PDU...\n\n");
            System.out.print(value);

            /*
             * Encode the value.
             */
            try {
                System.out.print(messages[1]);
                encodedValue = encodeDecodedValue(value, coder);
                System.out.print("\nPDU successfully encoded, in " + encodedValue.length + " bytes:\n");
                // Text-based encodings are echoed byte by byte as characters instead of a hex
                // dump, and they skip the preallocated-buffer check.
                if (coder instanceof XERCoder || coder instanceof CXERCoder || coder instanceof JSONCoder) {
                    for (int k = 0; k < encodedValue.length; k++) {
                        System.out.print(((char) encodedValue[k]));
                    }
                } else {
                    HexTool.printHex(encodedValue);
                    if (isByteBuffer) {
                        // encode to preallocated byte buffer and check it
                        // matches
                        byte[] encodedPreallocated = encodeDecodedValueToPreallocated(value, coder, encodedValue.length);
                        success = ByteTool.compare(encodedValue, encodedPreallocated);
                        if (!success) {
                            System.out.println("Data encoded to preallocated buffer differ from original encoding.");
                            HexTool.printHex(encodedPreallocated);
                        }
                    }
                }
            } catch (EncodeFailedException e) {
                System.out.println("Encoding failed with return code = " + e.getReason());
                System.out.print(e);
                success = false;
            }
            // Without a successful encoding there is nothing to decode, so the remaining steps are
            // skipped.
            if (!success) {
                return false;
            }

            /*
             * Decode the value.
             */
            AbstractData result = null;
            try {
                System.out.print(messages[2]);
                System.out.print("\n\tTracing Information from Decoder...\n\n");
                // See decodeEncodedValue for when the coder gets null and when it gets a clone of
                // the original value.
                result = decodeEncodedValue(value, encodedValue, coder);
                System.out.print("\nPDU successfully decoded.\n");
            } catch (DecodeFailedException e) {
                System.out.println("Decoding failed with return code = " + e.getReason());
                System.out.print(e);
                success = false;
            }
            if (!success) {
                return false;
            }

            /*
             * Display the decoded value.
             */
            System.out.print("\n\tDecoded PDU...\n\n");
            System.out.print(result);

            /*
             * Reencode the decoded value.
             */
            coder.disableEncoderDebugging();
            try {
                byte[] reEncodedValue = encodeDecodedValue(result, coder);
                // A mismatch marks the run failed but does not stop it; from here on success only
                // ever goes from true to false.
                success = ByteTool.compare(encodedValue, reEncodedValue);
                if (!success) {
                    System.out.println("Reencoded value does not match original encoding.");
                }
            } catch (EncodeFailedException e) {
                System.out.println("Reencoding failed with return code = " + e.getReason());
                System.out.print(e);
                success = false;
            }
            coder.enableEncoderDebugging();

            /*
             * Copy the decoded value.
             */
            AbstractData copiedResult = null;
            try {
                System.out.print("\nCopying the Decoded PDU...\n");
                copiedResult = (AbstractData) result.clone();
            } catch (Exception e) {
                System.out.println("Copy failed due to: " + e);
                success = false;
            }
            // With no copy there is nothing to compare, so the result reflects only the earlier
            // steps.
            if (copiedResult == null) {
                return success;
            }

            /*
             * Compare the decoded value with the original value.
             */
            result.delete();
            // The decoded value has been deleted at this point, so the comparison exercises the
            // copy on its own against the original value.
            System.out.print("Comparing the Original and Copied PDUs...\n");
            if (copiedResult.abstractEqualTo(value)) {
                System.out.print("Value comparison succeeded\n");
            } else {
                // The message text is fixed; abstractEqualTo yields only a boolean, so -1 does not
                // come from it.
                System.out.print("OssCmpValue failed with return code = -1\n");
                success = false;
            }

            /*
             * Free the copied value.
             */
            copiedResult.delete();
            return success;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs an encode/partial-decode test on the given value using the given coder and prints the results to the console.
     * 
     * @param coder
     *            The coder to use for encoding and decoding.
     * @param handler
     *            The content handler to use when performing partial decodes.
     * @param value
     *            The value to test.
     * @param runNumber
     *            The run number for this test.
     * @return A boolean indicating whether the encode/partial-decode test was successful.
     */
    protected boolean encodeAndPartiallyDecode(Coder coder, ContentHandler handler, AbstractData value, int runNumber) {
        // Headers, encoding and the preallocated-buffer check match encodeDecodeAndPrint; only the
        // decoding differs.
        try {
            boolean success = true;
            byte[] encodedValue = null;

            /*
             * Display the initial messages.
             */
            String[] messages = getMessages(coder, runNumber);
            if (mFirstRun) {
                System.out.print(messages[0].substring(1));
                mFirstRun = false;
            } else {
                System.out.print(messages[0]);
            }

            /*
             * Display the unencoded value.
             */
            System.out.print("\n\tUnencoded PDU...\n\n");
            System.out.print(value);

            /*
             * Encode the value.
             */
            try {
                System.out.print(messages[1]);
                encodedValue = encodeDecodedValue(value, coder);
                System.out.print("\nPDU successfully encoded, in " + encodedValue.length + " bytes:\n");
                if (coder instanceof XERCoder || coder instanceof CXERCoder || coder instanceof JSONCoder) {
                    for (int k = 0; k < encodedValue.length; k++) {
                        System.out.print(((char) encodedValue[k]));
                    }
                } else {
                    HexTool.printHex(encodedValue);
                    if (isByteBuffer) {
                        // encode to preallocated byte buffer and check it
                        // matches
                        byte[] encodedPreallocated = encodeDecodedValueToPreallocated(value, coder, encodedValue.length);
                        success = ByteTool.compare(encodedValue, encodedPreallocated);
                        if (!success) {
                            System.out.println("Data encoded to preallocated buffer differ from original encoding.");
                            HexTool.printHex(encodedPreallocated);
                        }
                    }
                }
            } catch (EncodeFailedException e) {
                System.out.println("Encoding failed with return code = " + e.getReason());
                System.out.print(e);
                success = false;
            }
            // Without a successful encoding the partial decode passes cannot run.
            if (!success) {
                return false;
            }

            /*
             * Partially decode the value. Callbacks return CONTINUE.
             */
            handler.setBeginDataResponse(ContentHandler.Response.CONTINUE);
            // The handler is shared across passes, coders and values, so all four responses are
            // set before each pass, not only the ones that change.
            handler.setBeginInfoResponse(ContentHandler.Response.CONTINUE);
            handler.setEndDataResponse(ContentHandler.Response.CONTINUE);
            handler.setEndInfoResponse(ContentHandler.Response.CONTINUE);
            try {
                // Each pass reuses the partial-decode header and appends the callback setting in
                // effect. A failed pass marks the run failed, but the later passes still run on
                // the same encoding.
                System.out.print(messages[3] + "========== (all callbacks return CONTINUE)\n");
                System.out.print("\n\tTracing Information from Decoder...\n\n");
                decodeEncodedValue(value, encodedValue, coder, handler);
                System.out.print("\nPDU successfully decoded.\n");
            } catch (DecodeFailedException e) {
                System.out.println("Decoding failed with return code = " + e.getReason());
                System.out.print(e);
                success = false;
            }

            /*
             * Partially decode the value. Begin callbacks return SKIP.
             */
            handler.setBeginDataResponse(ContentHandler.Response.SKIP);
            handler.setBeginInfoResponse(ContentHandler.Response.SKIP);
            handler.setEndDataResponse(ContentHandler.Response.CONTINUE);
            handler.setEndInfoResponse(ContentHandler.Response.CONTINUE);
            try {
                System.out.print(messages[3] + "========== (begin callbacks return SKIP)\n");
                System.out.print("\n\tTracing Information from Decoder...\n\n");
                decodeEncodedValue(value, encodedValue, coder, handler);
                System.out.print("\nPDU successfully decoded.\n");
            } catch (DecodeFailedException e) {
                System.out.println("Decoding failed with return code = " + e.getReason());
                System.out.print(e);
                success = false;
            }

            /*
             * Partially decode the value. End callbacks return SKIP.
             */
            handler.setBeginDataResponse(ContentHandler.Response.CONTINUE);
            handler.setBeginInfoResponse(ContentHandler.Response.CONTINUE);
            handler.setEndDataResponse(ContentHandler.Response.SKIP);
            handler.setEndInfoResponse(ContentHandler.Response.SKIP);
            try {
                System.out.print(messages[3] + "========== (end callbacks return SKIP)\n");
                System.out.print("\n\tTracing Information from Decoder...\n\n");
                decodeEncodedValue(value, encodedValue, coder, handler);
                System.out.print("\nPDU successfully decoded.\n");
            } catch (DecodeFailedException e) {
                System.out.println("Decoding failed with return code = " + e.getReason());
                System.out.print(e);
                success = false;
            }
            // True only if the encoding and all three passes succeeded.
            return (success);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Encodes and returns the value using the given coder.
     * 
     * @param decodedValue
     *            The value to encode.
     * @param coder
     *            The coder to use for encoding.
     * @return The encoded value.
     * @exception EncodeNotSupportedException
     *                If encoding is not supported with the given value.
     * @exception EncodeFailedException
     *                If the entire value could not be encoded.
     */

    protected byte[] encodeDecodedValue(AbstractData decodedValue, Coder coder) throws EncodeNotSupportedException, EncodeFailedException {
        // Both branches return a new array holding only the encoded bytes.
        if (isByteBuffer) {
            ByteBuffer bb = coder.encode(decodedValue);
            // Sizing by limit() assumes the returned buffer is at position 0 with limit at the end
            // of the encoding; otherwise get() cannot fill the array and throws
            // BufferUnderflowException.
            byte[] resultArray = new byte[bb.limit()];
            bb.get(resultArray);
            return resultArray;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            coder.encode(decodedValue, baos);
            return baos.toByteArray();
        }
    }

    /**
     * Encodes the value into a heap ByteBuffer of exactly length bytes and returns a copy of the
     * bytes written, so the result can be compared with the stream or returned-buffer encoding.
     */
    protected byte[] encodeDecodedValueToPreallocated(AbstractData decodedValue, Coder coder, int length)
            throws EncodeNotSupportedException, EncodeFailedException {
        ByteBuffer buf = ByteBuffer.allocate(length);
        // bit 0 of the encoder options is the debugging (tracing) flag
        boolean debug = (coder.getEncoderOptions() & com.obvivia.coders.Coder.cDEBUG) != 0;
        // The finally block restores tracing even when encoding throws. Tracing is off for this
        // encode because the first encoding of the same value was already traced.
        try {
            if (debug) {
                // debugging disabled temporarily while encoding into the
                // preallocated buffer
                coder.disableEncoderDebugging();
            }
            // Whatever buffer the coder returns replaces buf, and its position is then read as the
            // number of bytes written.
            buf = coder.encode(decodedValue, buf);
        } finally {
            if (debug) {
                coder.enableEncoderDebugging();
            }
        }
        // position() is read before flip(), which resets it to 0. For a 12-byte encoding the
        // position is 12, flip sets limit 12 and position 0, and get copies all 12 bytes.
        byte[] resultArray = new byte[buf.position()];
        buf.flip();
        buf.get(resultArray);
        return resultArray;
    }

    /**
     * Decodes the given byte array into a new instance of the value type using the given coder.
     * 
     * @param value
     *            The value from which to start the decoding.
     * @param encodedValue
     *            The byte array where the encoded value is stored.
     * @param coder
     *            The coder to use for decoding.
     * @return The decoded value.
     * @exception DecodeNotSupportedException
     *                If decoding is not supported with the given value.
     * @exception DecodeFailedException
     *                If an error occurs that prevents the decode from starting or continuing.
     */
    protected AbstractData decodeEncodedValue(AbstractData value, byte[] encodedValue, Coder coder) throws DecodeNotSupportedException,
            DecodeFailedException {
        // When the coder can detect the PDU type and the value is a PDU, null lets the coder
        // choose the type; otherwise a clone gives the type to decode into. A clone is used so the
        // original value, which is later compared with the decoded copy, is never handed to the
        // decoder.
        AbstractData buffer = (coder.isPDUDetectionAvailable() && value.isPDU()) ? null : (AbstractData) value.clone();
        if (isByteBuffer) {
            ByteBuffer buf = ByteBuffer.wrap(encodedValue);
            return coder.decode(buf, buffer);
        } else {
            ByteArrayInputStream bais = new ByteArrayInputStream(encodedValue);
            return coder.decode(bais, buffer);
        }
    }

    /**
     * Partially decodes the given byte array into a new instance of the value type using the given coder and content handler.
     * 
     * @param value
     *            The value from which to start the decoding.
     * @param encodedValue
     *            The byte array where the encoded value is stored.
     * @param coder
     *            The coder to use for decoding.
     * @param handler
     *            The content handler to use for decoding.
     * @exception DecodeNotSupportedException
     *                If decoding is not supported with the given value.
     * @exception DecodeFailedException
     *                If an error occurs that prevents the decode from starting or continuing.
     */
    protected void decodeEncodedValue(AbstractData value, byte[] encodedValue, Coder coder, ContentHandler handler)
            throws DecodeNotSupportedException, DecodeFailedException {
        // A clone is set as the content type, so the handler never holds the caller's value.
        handler.setContentType((AbstractData) value.clone());
        if (isByteBuffer) {
            ByteBuffer buf = ByteBuffer.wrap(encodedValue);
            coder.decodePartial(buf, handler);
        } else {
            ByteArrayInputStream bais = new ByteArrayInputStream(encodedValue);
            coder.decodePartial(bais, handler);
            // The leftover-byte check is made only in stream mode; in ByteBuffer mode unread bytes
            // are not reported.
            if (bais.available() > 0) {
                // Partial decode failed to consume all encoded data
                throw new DecodeFailedException(16,
                        "Partial decode failed to consume all encoded data. Bytes left: " + bais.available(),
                        16);
            }
        }
    }

    /**
     * Returns the result of running these tests.
     * 
     * @return <code>0</code> if all values succeeded, or <code>1</code> if any values failed.
     */
    public int getTestResults() {
        // mFailureCount is never reset, so this covers every testValues call on this engine. Any
        // number of failures, null entries included, gives 1; only zero failures gives 0.
        if (mFailureCount > 0) {
            System.out.println(mFailureCount + " values failed.");
        } else {
            System.out.println("All values encoded and decoded successfully.");
        }
        return (mFailureCount > 0) ? 1 : 0;
    }

    /**
     * Returns the simple name of the ASN.1 type represented by the given value.
     * 
     * @param testValue
     *            The value for which to return the type name.
     * @return The type name.
     */
    protected String getASN1Name(TestValue testValue) {
        String className = testValue.getValueName();
        // Keeps the text after the last dot and turns underscores into hyphens, so
        // "pkg.Module.My_Type" gives "My-Type". A name with no dot is kept whole, since
        // lastIndexOf returns -1.
        className = className.substring(className.lastIndexOf('.') + 1);
        return className.replace('_', '-');
    }

    /**
     * Returns the messages to use.
     * 
     * @param coder
     *            The coder to use to determine which message(s) to return.
     * @param runNumber
     *            The number of the current run.
     * @return The messages to use for the given coder, with the run number filled in.
     */
    String[] getMessages(Coder coder, int runNumber) {
        // Each cTestMessages row holds, in order, the encoder header, the encoder trace header,
        // the full decoder header and the partial decoder header. The indexes below must follow
        // the row order of that table.
        String[] messages = null;
        if (coder instanceof BERCoder) {
            // The two BER rows differ only by length form, so the coder's current setting picks
            // row 0 or 1.
            if (coder.usingDefiniteLengthEncoding()) {
                messages = cTestMessages[0];
            } else {
                messages = cTestMessages[1];
            }
        } else if (coder instanceof DERCoder) {
            messages = cTestMessages[3];
        } else if (coder instanceof PERAlignedCoder) {
            messages = cTestMessages[4];
        } else if (coder instanceof PERUnalignedCoder) {
            messages = cTestMessages[5];
        } else if (coder instanceof CPERAlignedCoder) {
            messages = cTestMessages[6];
        } else if (coder instanceof CPERUnalignedCoder) {
            messages = cTestMessages[7];
        } else if (coder instanceof XERCoder) {
            messages = cTestMessages[8];
        } else if (coder instanceof CXERCoder) {
            messages = cTestMessages[9];
        } else if (coder instanceof OERCoder) {
            messages = cTestMessages[11];
        } else if (coder instanceof COERCoder) {
            messages = cTestMessages[12];
        } else if (coder instanceof JSONCoder) {
            messages = cTestMessages[13];
        }
        // Only entries 0, 2 and 3 carry a {0} placeholder; entry 1 is passed through unchanged.
        // With run 3, "Run {0} of the DER Encoder" becomes "Run 3 of the DER Encoder". A new array
        // is returned each time, so the shared table is never modified.
        Object[] args = new Object[] { (long) runNumber };
        return new String[] { format(messages[0], args), messages[1], format(messages[2], args), format(messages[3], args) };
    }

    /**
     * Replaces the first "{0}" placeholder in the given string with the first argument.
     */

    private String format(String aStr, Object[] args) {
        // Only the first "{0}" is replaced, and a string without one is returned unchanged. The 3
        // skips the placeholder's three characters, so "ab{0}cd" with 7 becomes "ab7cd".
        int i = aStr.indexOf("{0}");
        if (i < 0) {
            return aStr;
        }
        StringBuffer sb = new StringBuffer(aStr.length());
        sb.append(aStr, 0, i);
        sb.append(args[0]);
        sb.append(aStr.substring(i + 3));
        return new String(sb);
    }
}
