package com.obvivia.util;

/**
 * Specifies ASN.1 data formatting options.
 * 
 */
public class ASN1ValueFormat
{
	/**
	 * Defaults: debugging and multiline on, value assignment and implied values off, indent width
	 * 2.
	 */
	protected boolean mDebugging = true;
	protected boolean mMultiline = true;
	protected boolean mPrintingAsValueAssignment = false;
	protected boolean mPrintingImpliedValues = false;
	protected int mIndentWidth = 2;
	/**
	 * This field is private, unlike the other settings, so subclasses reach it only through the
	 * accessors.
	 */
	private int mTruncationLimit = 0;

	/**
	 * Gets the maximum number of encoding octets or bits to be printed.
	 * 
	 * @return the maximum number of encoding octets or bits to be printed.
	 */
	public int getTruncationLimit()
	{
		return mTruncationLimit;
	}

	/**
	 * Sets the maximum number of encoding octets or bits to be printed.
	 * 
	 * @param limit
	 *            maximum value of the total of encoding octets or bits to be
	 *            printed.
	 * 
	 * @return this instance
	 */
	public ASN1ValueFormat setTruncationLimit(int limit)
	{
		// Stored as given with no range check. Returning this lets settings be chained.
		mTruncationLimit = limit;
		return this;
	}

	/**
	 * Gets the number of spaces for indentation.
	 * 
	 * @return the number of spaces for indentation.
	 */
	public int getIndentWidth()
	{
		return mIndentWidth;
	}

	/**
	 * Sets the indentation width used for multiline format.
	 * 
	 * @param width
	 *            Specifies the number of extra spaces for indentation for every
	 *            inner level of ASN.1 data. If a negative value is passed, its
	 *            absolute value is used. This setting is only applied while
	 *            multiline is enabled.
	 * @return this instance
	 */
	public ASN1ValueFormat enableMultiline(int width)
	{
		// A negative width is made positive, so -4 stores 4.
		if (width < 0)
		{
			width = -width;
		}

		// Turns multiline on and stores the width.
		mMultiline = true;
		mIndentWidth = width;
		return this;
	}

	/**
	 * Specifies to print the whole ASN.1 data in multiline format.
	 * 
	 * @return this instance
	 */
	public ASN1ValueFormat enableMultiline()
	{
		mMultiline = true;
		return this;
	}

	/**
	 * Specifies to print the whole ASN.1 data in single line format.
	 * 
	 * @return this instance
	 */
	public ASN1ValueFormat disableMultiline()
	{
		mMultiline = false;
		return this;
	}

	/**
	 * Tells whether ASN.1 data is printed in multiline format.
	 * 
	 * @return true if whole ASN.1 data is printed in multiline format
	 */
	public boolean isMultilineEnabled()
	{
		return mMultiline;
	}

	/**
	 * Includes inside the ASN.1 information the value name associated to the
	 * printed data.
	 * 
	 * @return this instance
	 */
	public ASN1ValueFormat includeValueAssignment()
	{
		mPrintingAsValueAssignment = true;
		return this;
	}

	/**
	 * Excludes from the ASN.1 information the value name associated to the
	 * printed data.
	 * 
	 * @return this instance
	 */
	public ASN1ValueFormat excludeValueAssignment()
	{
		mPrintingAsValueAssignment = false;
		return this;
	}

	/**
	 * Tells whether the printed ASN.1 data include the name of the associated
	 * value.
	 * 
	 * @return true if value is associated to a name
	 */
	public boolean isValueAssignmentIncluded()
	{
		return mPrintingAsValueAssignment;
	}

	/**
	 * Specifies to print implied values of the ASN.1 data.
	 * 
	 * @return this instance
	 */
	public ASN1ValueFormat enablePrintingOfImpliedValues()
	{
		mPrintingImpliedValues = true;
		return this;
	}

	/**
	 * Disables printing of the ASN.1 data implied values.
	 * 
	 * @return this instance
	 */
	public ASN1ValueFormat disablePrintingOfImpliedValues()
	{
		mPrintingImpliedValues = false;
		return this;
	}

	/**
	 * Tells whether printing of implied values is enabled.
	 * 
	 * @return true if implied values are to be printed
	 */
	public boolean isPrintingOfImpliedValuesEnabled()
	{
		return mPrintingImpliedValues;
	}

	/**
	 * Specifies to print debugging information for each ASN.1 value.
	 * 
	 * <p>
	 * The enabled mode is the default mode.
	 * </p>
	 * 
	 * @return this instance
	 */
	public ASN1ValueFormat enableDebugging()
	{
		mDebugging = true;
		return this;
	}

	/**
	 * Disables printing of debugging information for each ASN.1 value.
	 * 
	 * @return this instance
	 */
	public ASN1ValueFormat disableDebugging()
	{
		mDebugging = false;
		return this;
	}

	/**
	 * Tells whether ASN.1 debugging information must be printed.
	 * 
	 * @return true if debugging information must be printed
	 */
	public boolean isDebuggingEnabled()
	{
		return mDebugging;
	}
};
