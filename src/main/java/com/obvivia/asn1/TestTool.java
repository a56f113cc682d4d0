package com.obvivia.asn1;

/**
 * Driver for running test values through a Tester implementation.
 * <p>
 * By default the OssTestEngine is used. A different Tester implementation
 * can be selected at run time with the <code>-testEngine</code> argument
 * followed by the class name; the remaining arguments are passed to that
 * engine's <code>init()</code> method.
 *
 * @see Tester
 * @see TestValue
 */
public class TestTool
{
    /** Exit code for a successful test run. */
    public static final int EXIT_SUCCESS  = 0;
    /** Exit code for a failed test run. */
    public static final int EXIT_FAILURE  = 1;

    /**
     * This stays null while the argument constructor scans. If it is still null afterwards, the
     * default engine is selected.
     */
    private Tester mTestEngine = null;

    /**
     * Constructs a new TestTool object with a default test engine
     * and no arguments.
     */
    public TestTool() {
	mTestEngine = new OssTestEngine();
    }

    /**
     * Constructs a new TestTool object with the given argument values.
     * If a -testEngine option is found with a Java class name as its
     * argument, the class will be instantiated and used as the test
     * engine; otherwise the default test engine is instantiated with
     * the arguments.
     *
     * @param args  array of Strings supplied by the user, <code>null</code>
     *			if there are no arguments
     */
    public TestTool(String[] args) throws Exception {
	// A null array is treated as having no arguments.
	int argCount = (args == null) ? 0 : args.length;
	for( int i=0; i < argCount; ++i)
	{
	    // The option name is matched in any letter case.
	    if (args[i].equalsIgnoreCase("-testEngine"))
	    {
		// A trailing -testEngine with no class name after it is ignored, which leaves the default
		// engine in use.
		if( ++i < argCount) {
		    String engineName = args[i];
		    Class engineClass = Class.forName(engineName);
		    // The named class must implement Tester and have a public no-argument constructor.
		    // Otherwise the reflection or cast exception propagates out of this constructor.
		    Tester engine = (Tester) engineClass.newInstance();
		    ++i;
		    // Everything after the class name goes to the engine, and arguments before -testEngine
		    // are not passed. For example, {"-v", "-testEngine", "X", "a", "b"} gives engine X the
		    // arguments {"a", "b"}. With nothing left over, the engine gets an empty array, not
		    // null.
		    int remaining = argCount - i;
		    String[] engineArgs = new String[remaining];
		    if (remaining > 0) {
			engineArgs = new String[remaining];
			System.arraycopy(args, i, engineArgs, 0, remaining);
		    }
		    engine.init(engineArgs);
		    mTestEngine = engine;
		}
	    }
	}

	if( mTestEngine == null) {
	    // Reached only when no engine was created. The default engine then receives the full
	    // argument list, which may be null.
	    mTestEngine = new OssTestEngine(args);
	}
    }

    /**
     * Runs the given test values through the test engine with the given
     * coders.
     *
     * @param coders  array of Coder to be used in encoding and decoding
     *			the TestValues in the list
     * @param values  array of TestValues to be tested
     * @param verboseMode  verbose flag passed to the test engine
     *
     * @see Tester
     */
    public void testValues( Coder[] coders, TestValue[] values, boolean verboseMode )
    {
	mTestEngine.testValues( coders, values, verboseMode );
    }

    /**
     * Runs the given test values through the test engine with the given
     * coders and content handler.
     *
     * @param coders  array of Coder to be used in encoding and decoding
     *			the TestValues in the list
     * @param values  array of TestValues to be tested
     * @param handler  content handler passed to the test engine
     * @param verboseMode  verbose flag passed to the test engine
     *
     * @see Tester
     */
    public void testValues( Coder[] coders, TestValue[] values, ContentHandler handler,
	    boolean verboseMode )
    {
	mTestEngine.testValues(coders, values, handler, verboseMode);
    }

    /**
     * Returns the test results reported by the test engine.
     *
     * @return the test engine's result value
     */
    public int getTestResults()
    {
	return mTestEngine.getTestResults();
    }

    static class TestToolException extends Exception {
	public TestToolException(String msg) {
	    super(msg);
	}
    }
}
