/*
 * Ends output lines with indentation and, when the class is first initialized, clears the
 * value-assignment and terminating-newline flags from DataPrinter's default options.
 */
package com.obvivia.util;

import com.obvivia.asn1printer.DataPrinter;

import java.io.PrintStream;

public class SampleUtil {
    public static int cINDENT_WIDTH = 2;
    public static int indentlevel = 0;

    static {
	// Runs once, on first use of SampleUtil, so DataPrinter defaults change only after this class
	// loads.
	int options = DataPrinter.getDefaultOptions();
	DataPrinter.setDefaultOptions(options & ~(DataPrinter.cPRINT_VALUE_ASSIGNMENT | DataPrinter.cPRINT_TERMINATING_NEWLINE));
    }

    public static void newline(PrintStream out, int indentlevel) {
	// Each level indents by cINDENT_WIDTH spaces; level 3 with width 2 gives 6.
	int i, amount = cINDENT_WIDTH * indentlevel;
	// The spaces come after the line break, so they indent the next line.
	out.println();
	for (i=0; i<amount; i++)
	    out.write(' ');
    }

}
