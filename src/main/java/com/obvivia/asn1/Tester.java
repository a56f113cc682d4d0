package com.obvivia.asn1;

/**
 * A test engine: runs test values through coders and counts the failures.
 * {@link TestTool} uses {@link OssTestEngine} by default; another
 * implementation can be named with its <code>-testEngine</code> option, and
 * must then have a public no-argument constructor.
 *
 * @see TestTool
 * @see TestValue
 */
public interface Tester
{
    /**
     * Initializes the engine from command line options.
     *
     * @param args the options; may be null.
     * @throws Exception if an option cannot be applied.
     */
    void init(String[] args) throws Exception;

    /**
     * Encodes and decodes each value with each of the given coders.
     *
     * @param coders the coders to use.
     * @param values the values to test.
     * @param enableDebugging if true, debugging is enabled in the coders.
     */
    void testValues(Coder[] coders, TestValue[] values, boolean enableDebugging);

    /**
     * Encodes each value with each of the given coders and decodes it partially
     * with the given content handler.
     *
     * @param coders the coders to use.
     * @param values the values to test.
     * @param handler the content handler for the partial decodes.
     * @param enableDebugging if true, debugging is enabled in the coders.
     */
    void testValues(Coder[] coders, TestValue[] values, ContentHandler handler, boolean enableDebugging);

    /**
     * Returns the result of the tests run so far.
     *
     * @return 0 if all values succeeded, otherwise a non-zero value.
     */
    int getTestResults();
}
