package com.obvivia.util;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1printer.DataPrinter;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * PrintWriter with ASN.1 data printing specializations.
 * 
 * This provides calls to control and change ASN.1 data printing options.
 * <p>Each instance has its own ASN.1 data printer.</p>
 * <p><i>This class is not thread safe. When needed, external synchronization
 * must be used.</i></p>
 *
 * @see PrintWriter
 * 
 */
public class ASN1PrintWriter extends PrintWriter
{
    /**
     * Creates a ASN1PrintWriter which output is System.out, with automatic
     * line flushing.
     */
    public ASN1PrintWriter()
    {
	// Autoflush is on here. The one-argument stream and writer constructors keep PrintWriter's
	// default of no autoflush.
	super(System.out, true);
	mPrinter = new DataPrinter();
	// Each constructor makes its own printer and clears the same option, so every
	// constructor starts with the same printer options.
	mPrinter.clearOption(DataPrinter.cPRINT_TERMINATING_NEWLINE);
    }

    /**
     * Creates a ASN1PrintWriter wrapping an OutputStream.
     * 
     * @param out
     *            the OutputStream to be wrapped.
     */
    public ASN1PrintWriter(OutputStream out)
    {
	super(out);
	mPrinter = new DataPrinter();
	mPrinter.clearOption(DataPrinter.cPRINT_TERMINATING_NEWLINE);
    }

    /**
     * Creates a ASN1PrintWriter wrapping an OutputStream.
     * 
     * @param out
     *            the OutputStream to be wrapped.
     * @param autoFlush
     *            A boolean value. When set, does an automatic flush (using the
     *            underlying PrintWriter 'flush' method) for any 'println', or
     *            any method that takes a buffer as argument.
     */
    public ASN1PrintWriter(OutputStream out, boolean autoFlush)
    {
	super(out, autoFlush);
	mPrinter = new DataPrinter();
	mPrinter.clearOption(DataPrinter.cPRINT_TERMINATING_NEWLINE);
    }

    /**
     * Creates a ASN1PrintWriter wrapping a Writer.
     * 
     * @param writer
     *            the Writer to be wrapped.
     */
    public ASN1PrintWriter(Writer writer)
    {
	super(writer);
	mPrinter = new DataPrinter();
	mPrinter.clearOption(DataPrinter.cPRINT_TERMINATING_NEWLINE);
    }

    /**
     * Creates a ASN1PrintWriter wrapping a Writer.
     * 
     * @param writer
     *            the writer to be wrapped.
     * @param autoFlush
     *            A boolean value. When set, does an automatic flush (using the
     *            underlying PrintWriter 'flush' method) for any 'println', or
     *            any method that takes a buffer as an argument.
     */
    public ASN1PrintWriter(Writer writer, boolean autoFlush)
    {
	super(writer, autoFlush);
	mPrinter = new DataPrinter();
	mPrinter.clearOption(DataPrinter.cPRINT_TERMINATING_NEWLINE);
    }

    /**
     * Sets the maximum number of encoding octets or bits to be printed.
     * 
     * @param limit
     *            maximum value of the total of encoding octets or bits to be
     *            printed.
     */
    public void setTruncationLimit(int limit)
    {
	mPrinter.setTruncationLimit(limit);
    }

    /**
     * Gets the maximum number of encoding octets or bits to be printed.
     * 
     * @return the maximum number of encoding octets or bits to be printed.
     */
    public int getTruncationLimit()
    {
	return mPrinter.getTruncationLimit();
    }

    /**
     * Sets the number of extra spaces for indentation.
     * 
     * @param width
     *            The number of spaces to indent for each inner level.
     */
    public void setIndentWidth(int width)
    {
	mPrinter.setIndentWidth(width);
    }

    /**
     * Gets the number of spaces for indentation.
     * 
     * @return the number of spaces for indentation.
     */
    public int getIndentWidth()
    {
	return mPrinter.getIndentWidth();
    }

    /**
     * Enables printing of ASN.1 values using multiple lines.
     */
    public void enableMultilinePrinting()
    {
	// cLINEAR works in reverse: setting it turns multiline off. So enabling clears it, and the
	// getter negates it.
	mPrinter.clearOption(DataPrinter.cLINEAR);
    }

    /**
     * Disables printing of ASN.1 values using multiple lines, which allows for
     * printing them on a single line.
     */
    public void disableMultilinePrinting()
    {
	mPrinter.setOption(DataPrinter.cLINEAR);
    }

    /**
     * Tells whether printing of ASN.1 values use multiple lines.
     * 
     * @return <code>true</code> when printing of ASN.1 values using multiple
     *         lines is enabled, <code>false</code> otherwise for printing on a
     *         single line.
     */
    public boolean isMultilinePrintingEnabled()
    {
	return mPrinter.getOption(DataPrinter.cLINEAR) ? false : true;
    }

    /**
     * Enables printing of ASN.1 values as value assignments.
     */
    public void enablePrintingAsValueAssignment()
    {
	// cPRINT_VALUE_ASSIGNMENT works directly: when set, values are printed as value assignments.
	mPrinter.setOption(DataPrinter.cPRINT_VALUE_ASSIGNMENT);
    }

    /**
     * Disables printing of ASN.1 values as value assignments.
     */
    public void disablePrintingAsValueAssignment()
    {
	mPrinter.clearOption(DataPrinter.cPRINT_VALUE_ASSIGNMENT);
    }

    /**
     * Tells whether printing of ASN.1 values is as value assignments.
     * 
     * @return <code>true</code> when printing of ASN.1 values is as value
     *         assignments, <code>false</code> otherwise.
     */
    public boolean isPrintingAsValueAssignmentEnabled()
    {
	return mPrinter.getOption(DataPrinter.cPRINT_VALUE_ASSIGNMENT);
    }

    /**
     * Enables printing of implied values.
     */
    public void enablePrintingOfImpliedValues()
    {
	mPrinter.setOption(DataPrinter.cPRINT_IMPLIED_VALUES);
    }

    /**
     * Disables printing of implied values.
     */
    public void disablePrintingOfImpliedValues()
    {
	mPrinter.clearOption(DataPrinter.cPRINT_IMPLIED_VALUES);
    }

    /**
     * Tells whether printing of implied values is enabled.
     * 
     * @return <code>true</code> if printing of implied values is enabled,
     *         <code>false</code> otherwise.
     */
    public boolean isPrintingOfImpliedValuesEnabled()
    {
	return mPrinter.getOption(DataPrinter.cPRINT_IMPLIED_VALUES);
    }

    /**
     * Enables ASN.1 debugging.
     */
    public void enableDebugging()
    {
	// cENABLE_EXCEPTIONS works in reverse like cLINEAR: clearing it enables debugging.
	mPrinter.clearOption(DataPrinter.cENABLE_EXCEPTIONS);
    }

    /**
     * Disables ASN.1 debugging.
     */
    public void disableDebugging()
    {
	mPrinter.setOption(DataPrinter.cENABLE_EXCEPTIONS);
    }

    /**
     * Tells whether debugging is enabled.
     * 
     * @return <code>true</code> if debugging is enabled, <code>false</code>
     *         otherwise.
     */
    public boolean isDebuggingEnabled()
    {
	return mPrinter.getOption(DataPrinter.cENABLE_EXCEPTIONS) ? false : true;
    }

    /**
     * Prints the ASN.1 contents of an AbstractData.
     * 
     * <p>
     * Any exception raised by the ASN.1 data printer is recorded and can be
     * retrieved with {@link #getLastError()}.
     * </p>
     * 
     * @param data
     *            Contains the ASN.1 data to be formatted and written to this
     *            writer.
     */
    public void print(AbstractData data)
    {
	// Printer exceptions never reach the caller. Only their toString text is kept, and it replaces
	// any earlier error. A later successful print does not clear it. Output written before the
	// failure stays in the writer.
	try
	{
	    // This writer is the printer's destination, so autoflush and checkError also cover ASN.1
	    // output.
	    mPrinter.print(data, this);
	}
	catch (Exception exception)
	{
	    mLastError = exception.toString();
	}
    }

    /**
     * Prints AbstractData through the ASN.1 printer, other objects as usual.
     */
    @Override
    public void print(Object obj)
    {
	// Only the Object overloads are redirected. Null is not an AbstractData, so it prints as
	// "null" through PrintWriter.
	if (obj instanceof AbstractData)
	{
	    print((AbstractData) obj);
	}
	else
	{
	    super.print(obj);
	}
    }

    /**
     * Prints AbstractData through the ASN.1 printer, other objects as usual,
     * and terminates the line.
     */
    @Override
    public void println(Object obj)
    {
	if (obj instanceof AbstractData)
	{
	    print((AbstractData) obj);
	    // The line terminator is written even when the ASN.1 print failed.
	    println();
	}
	else
	{
	    super.println(obj);
	}
    }

    /**
     * Returns the last error that occurred while printing ASN.1 data.
     * 
     * @return the last error contents that have occurred, or null if no error 
     * has occurred.
     */
    public String getLastError()
    {
	return mLastError;
    }

    /**
     * Clears the last error.
     * 
     * <p>
     * Resets the last error contents to null.
     * </p>
     */
    public void clearLastError()
    {
	mLastError = null;
    }

    /**
     * Tells whether an error occurred in the underlying writer or while
     * printing ASN.1 data.
     * 
     * @return <code>true</code> if an error has occurred, <code>false</code>
     *         otherwise.
     */
    @Override
    public boolean checkError()
    {
	// A recorded error is reported until clearLastError is called. PrintWriter.checkError also
	// flushes the stream first.
	return super.checkError() || mLastError != null;
    }

    /**
     * Every constructor replaces this null with a new printer.
     */
    protected DataPrinter mPrinter = null;
    protected String mLastError = null;
}
