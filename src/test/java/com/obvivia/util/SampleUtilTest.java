/*
 * Checks that SampleUtil.newline writes a line separator and two spaces per indentation level. It
 * also checks that, once newline has run, the printer's default options lack value assignment and
 * the terminating newline, so a BOOLEAN prints as bare TRUE.
 */
package com.obvivia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvivia.asn1.BOOLEAN;
import com.obvivia.asn1printer.DataPrinter;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

/** SampleUtil indents sample output and turns off the printer's assignment and newline. */
class SampleUtilTest {

    @Test
    void newlineIndentsAndPrinterPrintsBareValues() throws Exception {
        // The default options are static, so they are saved here and restored in the finally block
        // to keep later tests unaffected.
        int options = DataPrinter.getDefaultOptions();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream print = new PrintStream(out, true, "UTF-8");
            SampleUtil.newline(print, 3);
            // Level 3 gives 3 × 2 = 6 spaces after the separator.
            assertEquals(System.lineSeparator() + "      ", out.toString("UTF-8"));
            // Only the two bits are cleared; every other option bit must keep the value saved
            // before the call.
            assertEquals(options & ~(DataPrinter.cPRINT_VALUE_ASSIGNMENT | DataPrinter.cPRINT_TERMINATING_NEWLINE),
                DataPrinter.getDefaultOptions());
            assertEquals("TRUE", new BOOLEAN(true).toString());
        } finally {
            DataPrinter.setDefaultOptions(options);
        }
    }
}
