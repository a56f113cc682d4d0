package com.obvivia.asn1printer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractISO8601Time;
import com.obvivia.asn1.AbstractObjectIdentifier;
import com.obvivia.asn1.AbstractOpenType;
import com.obvivia.asn1.AbstractReal;
import com.obvivia.asn1.AbstractString;
import com.obvivia.asn1.AbstractString16;
import com.obvivia.asn1.BOOLEAN;
import com.obvivia.asn1.BitString;
import com.obvivia.asn1.DecimalReal;
import com.obvivia.asn1.Enumerated;
import com.obvivia.asn1.GeneralizedTime;
import com.obvivia.asn1.INTEGER;
import com.obvivia.asn1.ISO8601String;
import com.obvivia.asn1.MixedReal;
import com.obvivia.asn1.Null;
import com.obvivia.asn1.OctetString;
import com.obvivia.asn1.OpenType;
import com.obvivia.asn1.Real;
import com.obvivia.asn1.RelativeObjectIdentifier;
import com.obvivia.asn1.UTCTime;
import com.obvivia.asn1.UTF8String;
import com.obvivia.asn1.UTF8String16;
import com.obvivia.metadata.MemberList;
import com.obvivia.util.ASN1ObjidFormat;
import com.obvivia.util.ASN1TimeFormat;
import com.obvivia.util.ASN1ValueFormat;
import com.obvivia.util.ExceptionDescriptor;
import com.obvivia.util.ISO8601TimeFormat;
import com.obvivia.util.NRxReal;
import com.obvivia.util.UTF8Reader;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * General-purpose printer of values of predefined ASN.1 types in ASN.1
 * value notation.
 */
public final class DataPrinter {
    //----------------------------------------------------------------------------
    // Constants defining boolean options that control printing
    //----------------------------------------------------------------------------
    /**
     * Detail option for debugging. When set, error reporting is enabled, which results in throwing
     * DataPrinterExceptions.
     */
    public static final int cENABLE_EXCEPTIONS = 0x01;
    /**
     * Option for linear output. When set, newlines are replaced by spaces and the
     * whole value is printed on a single line.
     */
    public static final int cLINEAR = 0x02;
    /**
     * Flag forcing printing of the ASN.1 value assignment prefix ("value", type name
     * and '::=') before the value. When that option is OFF only the value itself is printed.
     */
    public static final int cPRINT_VALUE_ASSIGNMENT = 0x04;
    /**
     * Option forcing automatic termination of each printout with the newline.
     */
    public static final int cPRINT_TERMINATING_NEWLINE = 0x08;
    /**
     * Option requesting that implied values appear in logical output.
     */
    public static final int cPRINT_IMPLIED_VALUES = 0x10;
    //----------------------------------------------------------------------------
    // Default values
    //----------------------------------------------------------------------------
    static final int cDEFAULT_OPTIONS = cPRINT_TERMINATING_NEWLINE | cPRINT_VALUE_ASSIGNMENT;
    /**
     * Default width of the indentation
     */
    static final int cDEFAULT_INDENT_WIDTH = 2;
    /**
     * Default truncation limit. Strings, bit strings and octet strings with more than this many
     * elements are cut.
     */
    static final int cDEFAULT_ASN1_CHOP = 35;
    //----------------------------------------------------------------------------
    // Internal (static) counterparts of the instance-based properties. Their
    // values are used as initial values for each instance of DataPrinter.
    //----------------------------------------------------------------------------
    static int cDefaultOptions = cDEFAULT_OPTIONS;
    /**
     * These static fields are shared by all printers and are read once when an instance is
     * created. Changing them later affects only printers constructed afterwards.
     */
    static int cDefaultIndentWidth = cDEFAULT_INDENT_WIDTH;
    static int cDefaultAsn1Chop = cDEFAULT_ASN1_CHOP;
    //----------------------------------------------------------------------------
    // Instance-based properties that control logical & annotated printing
    //----------------------------------------------------------------------------
    /**
     * Bitmask of boolean options controlling printing
     */
    protected int mOptions = cDefaultOptions;
    /**
     * Current indentation width
     */
    private int mIndentWidth = cDefaultIndentWidth;
    /**
     * Current truncation limit
     */
    private int mAsn1Chop = cDefaultAsn1Chop;

    //----------------------------------------------------------------------------
    // Internal
    //----------------------------------------------------------------------------
    protected IndentationWriter mWriter;

    //----------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------
    /**
     * Constructs data printer object
     */
    public DataPrinter() {
    }

    //----------------------------------------------------------------------------
    // Public methods
    //----------------------------------------------------------------------------

    /**
     * Prints value of any type that inherits from AbstractData.
     * @param val   Reference to data object or primitive type's wrapper
     * @return  Printed (formatted) value
     * @throws DataPrinterException
     */
    public String print(AbstractData val)
            throws DataPrinterException {
        // Output goes to a StringWriter, not to System.out, so the whole printout is returned as a
        // string.
        java.io.StringWriter sw = new java.io.StringWriter();
        print(val, sw);
        sw.flush();
        return sw.toString();
    }

    /**
     * Prints value of type that inherits from AbstractData.
     *
     * @param val Reference to data object or primitive type's wrapper.
     * @param w   Destination of the output. If set to a reference to an IndentationWriter it
     *            will be used without modification as physical output of the printer. Otherwise,
     *            a new IndentationWriter will be constructed (based on the original, or on
     *            System.out if w is null) and used internally until val is printed.
     * @throws DataPrinterException
     */
    public void print(AbstractData val, Writer w)
            throws DataPrinterException {
        /**
         * Flag indicating that value has been printed fully
         */
        boolean finished = false;
        /**
         * Internal PrintWriter object used for actual character-level I/O.
         */
        IndentationWriter writer;
        // setup writer
        if (w instanceof IndentationWriter) {
            // A caller-supplied IndentationWriter is used as-is. Its indent width, level and
            // newline mode are not reset from this printer's settings.
            writer = (IndentationWriter) w;
        }
        else {
            if (w == null) {
                writer = new IndentationWriter(System.out, true);
            }
            else {
                writer = new IndentationWriter(w, true);
            }
            // The indent level is reset to 0 because each top-level printout starts at the left
            // margin.
            writer.setIndentWidth(mIndentWidth);
            // In linear mode, newline() writes a space instead of a line break.
            writer.ignoreNewlines(getOption(cLINEAR));
            writer.setIndent(0, true);
        }
        // The writer must be stored before printValue runs, because nested values call indent()
        // and undent(), which act on mWriter.
        mWriter = writer;
        // print value
        try {
            // A null value goes to the outer catch. It is either thrown or written as a comment in
            // place of the value.
            if (val == null) {
                throw new DataPrinterException(
                        ExceptionDescriptor._bad_pointer, null, null);
            }
            else {
                if (getOption(cPRINT_VALUE_ASSIGNMENT)) {
                    writer.print("value ");
                    writer.print(val.getTypeName());
                    writer.print(" ::= ");
                }
                try {
                    val.printValue(this, writer);
                    writer.flush();
                }
                catch (Exception ex) {
                    String context = null;
                    if (getOption(cENABLE_EXCEPTIONS)) {
                        context = DataPrinterException.constructContext(val.getTypeName(), null, -1);
                    }
                    reportError(ex, context, writer);
                }
            }
                // The terminating newline is skipped in linear mode, where it would only turn into
                // a trailing space.
                if (!getOption(cLINEAR) && getOption(cPRINT_TERMINATING_NEWLINE)) {
                writer.newline();
            }
            writer.flush();
            finished = true;
        } catch (Exception ex) {
            reportError(ex, null, writer);
        } finally {
            // This runs only after an error escaped the try block. The newline and flush still
            // happen, and any failure while doing them is dropped so that it cannot replace the
            // original exception.
            if (!finished) {
                try {
                    // terminate the printout with a newline in case of error
                    if (!getOption(cLINEAR) && getOption(cPRINT_TERMINATING_NEWLINE)) {
                        writer.newline();
                    }
                    // flush output
                    writer.flush();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Process exceptions thrown during printout.
     *
     * @param ex      Exception to report
     * @param context ASN.1 context trace
     * @param out     Output stream, which (if exceptions are disabled) will get the
     *                exception appended as an ASN.1 comment '-- ... --' to already
     *                printed value.
     */
    public void reportError(Exception ex, String context, PrintWriter out)
            throws DataPrinterException {
        if (getOption(cENABLE_EXCEPTIONS)) {
            DataPrinterException dpe;
            if (ex instanceof DataPrinterException) {
                dpe = (DataPrinterException) ex;
                if (context != null) {
                    dpe.appendToContextTrace(context);
                }
            }
            else {
                dpe = new DataPrinterException(ex);
                dpe.fillInContextTrace(context);
                dpe.fillInBackTrace(ex);
            }
            // rethrow printer exception
            throw dpe;
        }
        else {
            // record error as formatted ASN.1 comment
            try {
                // When exceptions are disabled, the error is written as an ASN.1 comment after
                // whatever part of the value was already printed. It is thrown only if writing
                // that comment itself fails.
                out.print("-- " + ex.toString() + " --");
            } catch (Exception e) {
                throw new DataPrinterException(e);
            }
        }
    }

    /**
     * Ends the current line on the target writer.
     *
     * @param out Target writer
     * @throws IOException
     */
    public void newLine(PrintWriter out) throws IOException {
        // If out is an IndentationWriter, println() also writes the indentation for the next line.
        out.println();
    }

    /**
     * Increases indentation level
     */
    public void indent() {
        // This acts on the writer of the current or most recent print(AbstractData, Writer) call.
        // It fails if nothing has been printed yet, because mWriter is still null.
        mWriter.indent();
    }

    /**
     * Decreases indentation level
     */
    public void undent() {
        mWriter.undent();
    }

    /**
     * Hook which is used to form mask that restricts which options can be set/unset
     * on a particular DataPrinter.
     *
     * @return Bitmask of options that for the current DataPrinter. Value is
     *         used to restrict/unrestrict modification of the option bits
     */
    int validOptions() {
        return getValidOptions();
    }

    /**
     * Sets OR-ed options (overwritting existing ones) to specified values. Values
     * can be single numeric value for the option (cENABLE_EXCEPTIONS, etc.) or
     * compound numeric value obtained by OR-ing multiple options.
     *
     * @param mask New bitmask of options. Bitmask is *not* added to the options
     *             that are already set. Supercedes earlier bits. Bitfields
     *             that are set to 0 will result in those values being disabled.
     * @return The new bitfield itself.
     */
    public int setOptions(int mask) {
        // Bits outside getValidOptions() are dropped, and the whole mask is replaced rather than
        // merged.
        mOptions = mask & validOptions();
        return mOptions;
    }

    /**
     * Sets an option to true (that is, enables an option). Bitmask of flags
     * is updated - specified option is OR-ed to the current value.
     *
     * @param option Option to be set
     * @return true if option was properly set.
     */
    public boolean setOption(int option) {
        int eff = option & validOptions();
        mOptions |= eff;
        // Returns false when none of the requested bits are valid options.
        return (eff != 0);
    }

    /**
     * Gets bit-mask of current options. Options are set using mutator methods (setXXX).
     *
     * @return Current overall bitfiled of options.
     */
    public int getOptions() {
        return mOptions;
    }

    /**
     * Gets logical value of the option.
     *
     * @param option Option (bit) to be checked
     * @return true if option is set.
     */
    public boolean getOption(int option) {
        return (mOptions & option) != 0;
    }

    /**
     * Clears (sets to 0) specific option.
     *
     * @param option Mask of the option, which is to be cleared.
     * @return The option, which was cleared
     */
    public int clearOptions(int option) {
        int eff = option & validOptions();
        // Every bit of option is cleared, valid or not. The return value reports only the valid
        // bits.
        mOptions &= ~(option);
        return eff;
    }

    /**
     * Clears (sets to false) specific option.
     *
     * @param option Option to clear
     * @return true, if option was properly set to false
     */
    public boolean clearOption(int option) {
        int eff = option & validOptions();
        mOptions &= ~(option);
        return (eff != 0);
    }

    /**
     * Gets current indentation width associated with particular DataPrinter.
     *
     * @return Number of spaces used for adding indentation to the printout.
     */
    public int getIndentWidth() {
        return mIndentWidth;
    }

    /**
     * Sets current indentation width associated with particular DataPrinter.
     *
     * @param w Number of spaces used for adding indentation to the printout.
     *          Value is effective only when cLINEAR flag is not set.
     */
    public void setIndentWidth(int w) {
        // A negative width is taken as its absolute value, so -3 gives 3.
        if (w < 0) {
            w = -w;
        }
        mIndentWidth = w;
    }

    /**
     * Gets chopping limit of the particular DataPrinter.
     *
     * @return Number of elements that are printed prior to truncation
     * of strings and bit strings. If number of elements in an object
     * is not greater than the chopping value, entire object is printed. If number of
     * elements is greater than the limit, then object is truncated and
     * the comment " -- truncated --" is added. If limit is zero or negative,
     * no items are truncated.
     */
    public int getTruncationLimit() {
        return mAsn1Chop;
    }

    /**
     * Sets chopping limit of particular DataPrinter.
     *
     * @param n The truncation limit.
     * @see getTruncationLimit for more information about ASN.1 chopping.
     */
    public void setTruncationLimit(int n) {
        // The value is not checked. Zero or a negative value turns truncation off.
        mAsn1Chop = n;
    }

    //----------------------------------------------------------------------------
    // Static properties & methods
    //----------------------------------------------------------------------------

    /**
     * Gets valid options. This value is used to limit flags that are available
     * in particular DataPrinter.
     * Mutator method (setOption) ignore attempts to enable invalid option.
     *
     * @return Valid options for particular printer.
     */
    public static int getValidOptions() {
        return (cENABLE_EXCEPTIONS | cLINEAR | cPRINT_VALUE_ASSIGNMENT | cPRINT_TERMINATING_NEWLINE | cPRINT_IMPLIED_VALUES);
    }

    /**
     * Gets default bit-mask of the options used for initialization of DataPrinter
     * objects. When DataPrinter is constructed all its properties are initialized
     * by values of their static counterparts, returned
     * by following static property methods:<pre>
     *     getDefaultOptions
     *     getDefaultIndentWidth
     *     getDefaultTruncationLimit</pre>
     *
     * @return Current default set of options for printers.
     */
    public static int getDefaultOptions() {
        return cDefaultOptions;
    }

    /**
     * Sets default options. Those values will be used as initial values of all
     * instances of DataPrinter constructed later.
     *
     * @param val Bitmask of the options used for default set of options of all printers.
     * @return The actual default value being set.
     */
    public static int setDefaultOptions(int val) {
        // Invalid bits are dropped here, as in setOptions.
        cDefaultOptions = val & getValidOptions();
        return cDefaultOptions;
    }

    /**
     * Gets default indentation width used for initialization of DataPrinter objects.
     * When DataPrinter object is constructed its properties are initialized by
     * values of their static counterparts.
     * Value returned by this method in fact equals to cDEFAULT_INDENT_WIDTH, but
     * may be individually changed at runtime by calling method setDefaultIndentWidth.
     *
     * @return Default indentation width used by all printers.
     */
    public static int getDefaultIndentWidth() {
        return cDefaultIndentWidth;
    }

    /**
     * Sets default indentation width for instances of DataPrinter constructed later.
     *
     * @param w Number of spaces that will be used as default (initial) width
     *          of indentation for all instances of DataPrinter constructed later.
     */
    public static void setDefaultIndentWidth(int w) {
        if (w < 0) {
            // A negative default is stored as its absolute value.
            w = -w;
        }
        cDefaultIndentWidth = w;
    }

    /**
     * Gets default truncation limit for all printers
     *
     * @return Current default truncation limit (chopping threshold) used as
     * initial value for all objects of DataPrinter.
     */
    public static int getDefaultTruncationLimit() {
        return cDefaultAsn1Chop;
    }

    /**
     * Sets default truncation limit for all printers
     *
     * @param n New threshold for automatic truncation of string members.
     */
    public static void setDefaultTruncationLimit(int n) {
        // The value is not checked. Zero or a negative value turns truncation off for printers
        // created later.
        cDefaultAsn1Chop = n;
    }

    /**
     * Resets default values of all options of DataPrinter
     */
    public static void resetDefaults() {
        // restore table of internal default values
        cDefaultIndentWidth = cDEFAULT_INDENT_WIDTH;
        // This restores the defaults only for printers constructed afterwards. Existing instances
        // keep their settings.
        cDefaultOptions = cDEFAULT_OPTIONS;
        cDefaultAsn1Chop = cDEFAULT_ASN1_CHOP;
    }

    /**
     * Each setting is applied through setOption and clearOption, so bits outside the valid set
     * stay unchanged.
     */
    public void configure(ASN1ValueFormat aFormat) {
        setTruncationLimit(aFormat.getTruncationLimit());
        setIndentWidth(aFormat.getIndentWidth());
        if (aFormat.isMultilineEnabled()) {
            clearOption(cLINEAR);
        }
        else {
            setOption(cLINEAR);
        }
        if (aFormat.isValueAssignmentIncluded()) {
            setOption(cPRINT_VALUE_ASSIGNMENT);
        }
        else {
            clearOption(cPRINT_VALUE_ASSIGNMENT);
        }
        if (aFormat.isDebuggingEnabled()) {
            clearOption(cENABLE_EXCEPTIONS);
        }
        else {
            setOption(cENABLE_EXCEPTIONS);
        }
        
        if (aFormat.isPrintingOfImpliedValuesEnabled()) {
            setOption(cPRINT_IMPLIED_VALUES);
        }
        else {
            clearOption(cPRINT_IMPLIED_VALUES);
        }

        // The terminating newline is always turned off, whatever the format says.
        clearOption(cPRINT_TERMINATING_NEWLINE);
    }

    //----------------------------------------------------------------------------
    // ASN.1 built-in types
    //----------------------------------------------------------------------------

    /**
     * Default printing of boolean basic elements
     *
     * @param val Value to print
     * @param out Reference to Writer used as target of output
     * @throws DataPrinterException
     */
    public void print(BOOLEAN val, PrintWriter out)
            throws DataPrinterException {
        try {
            out.print((val.booleanValue() == true) ? "TRUE" : "FALSE");
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }

    /**
     * Default printing of 'NULL' value.
     *
     * @param val Value to print
     * @param out Reference to Writer used as target of output.
     * @throws DataPrinterException
     */
    public void print(Null val, PrintWriter out)
            throws DataPrinterException {
        try {
            out.print("NULL");
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }

    /**
     * Prints UTF-16 string
     *
     * @param val Value to print.
     * @param out Reference to Writer used as target of output.
     * @throws DataPrinterException
     */
    public void print(AbstractString16 val, PrintWriter out)
            throws DataPrinterException {
        try {
            int size = val.getSize();
            // truncate arrays if needed
            int cropped = size;
            boolean truncated = false;
            // UTF-16 strings are always printed as one quoted string. The only checks are the
            // truncation limit and doubling of quote characters.
            int limit = getTruncationLimit();
            if ((limit > 0) && size > limit) {
                cropped = limit;
                truncated = true;
            }
            printCstring(val, out, 0, cropped);
            if (truncated) {
                out.print(" -- truncated --");
            }
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }

    /**
     * Prints UTF-8 strings. Strings that contain only printable characters are
     * printed as a quoted string, other strings as a list of quoted printable parts
     * and code point groups.
     *
     * @param val Value to print.
     * @param out Reference to PrintWriter used as target of output.
     * @throws DataPrinterException
     */
    public void print(UTF8String val, PrintWriter out)
            throws DataPrinterException {
        try {
            StringUTF8Reader strReader = new StringUTF8Reader();
            byte[] bytes = val.byteArrayValue();
            int cLen = 0;
            boolean printable = true;
            // set initial state
            strReader.open(bytes);
            // check whether string contains only printable characters
            int ch;
            // The first pass counts characters only while they stay printable. Counting stops one
            // character after the first non-printable one. That is enough to tell a string made of
            // exactly one non-printable character (cLen == 1) from any longer one.
            do {
                ch = strReader.readChar();
                if (ch != -1) {
                    ++cLen;
                    if (printable) {
                        printable = isPrintable(ch);
                    }
                    else {
                        break;
                    }
                }
            } while (ch != -1);
            int limit = getTruncationLimit();
            boolean truncated = false;
            // print characters one by one
            strReader.open(bytes);
            if (printable) {
                cLen = 0;
                out.print('\"');
                try {
                    do {
                        ch = strReader.readChar();
                        if (ch != -1) {
                            // The limit is checked before counting, so a printable string is cut
                            // once limit characters have been printed.
                            if ((limit > 0) && cLen >= limit) {
                                truncated = true;
                                break;
                            }
                            ++cLen;
                            printChar(ch, out);
                        }
                    } while (ch != -1);
                } finally {
                    out.print('\"');
                }
            }
            else if (cLen == 1) {
                // print point code of single-character string
                printQuadriple(strReader.readChar(), out);
                return;
            }
            else {
                // firstETI controls the ", " separator between list items. inString records
                // whether a quoted part is open and must be closed before a code point group or at
                // the end.
                boolean firstETI = true, inString = false;
                // strings with non-printable characters are printed as a list of
                // quoted printable parts and code point groups
                cLen = 0;
                out.print('{');
                try {
                    do {
                        ch = strReader.readChar();
                        if (ch != -1) {
                            if ((limit > 0) && cLen >= limit) {
                                truncated = true;
                                break;
                            }
                            ++cLen;
                            if (isPrintable(ch)) {
                                if (!inString) {
                                    if (firstETI) {
                                        firstETI = false;
                                    }
                                    else {
                                        out.print(", ");
                                    }
                                    out.print('\"');
                                    inString = true;
                                }
                                printChar(ch, out);
                            }
                            else { // !isPrintable(ch)
                                if (inString) {
                                    inString = false;
                                    out.print('\"');
                                }
                                // separate from the previous item if needed
                                if (firstETI) {
                                    firstETI = false;
                                }
                                else {
                                    out.print(", ");
                                }
                                printQuadriple(ch, out);
                            }
                        }
                    } while (ch != -1);
                } finally {
                    if (inString) {
                        out.print('\"');
                    }
                    out.print('}');
                }
            }
            if (truncated) {
                out.print(" -- truncated --");
            }
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }

    /**
     * Common printing method for Integers; may be used for any abstract INTEGERs.
     *
     * @param val Value to print
     * @param out Reference to PrintWriter used as target of output.
     * @throws DataPrinterException
     */
    public void print(INTEGER val, PrintWriter out)
            throws DataPrinterException {
        try {
            out.print(val.longValue());
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }

    /**
     * Common printing method for Integers; may be used for any abstract INTEGERs.
     * Applies named numbers during printing.
     *
     * @param val   Value to print
     * @param out   Reference to PrintWriter used as target of output.
     * @param names Array of constants defined by ASN.1 named numbers associated
     *              with every enumerator.
     * @throws DataPrinterException
     */
    public void print(INTEGER val, PrintWriter out, String[] names)
            throws DataPrinterException {
        try {
            // names must follow the order of the named numbers. A value with no name is printed as
            // a plain number.
            int i = INTEGER.indexOfValue(val.longValue(), val.getNamedNumbers());
            out.print((i < 0) ? val.longValue() : names[i]);
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }

    /**
     * Common printing method for all ENUMERATED types
     *
     * @param val Value to print
     * @param out Reference to PrintWriter used as target of output.
     * @throws DataPrinterException
     */
    public void print(Enumerated val, PrintWriter out)
            throws DataPrinterException {
        // print value
        try {
            String v = val.name();
            out.print((v == null) ? "-- unknown enumerator --" : v);
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }

    /**
     * Common printing method for all ENUMERATED types
     *
     * @param val   Value to be printed
     * @param out   Reference to PrintWriter used as target of output.
     * @param names Array of enumerated labels used for mapping of numeric value
     * @throws DataPrinterException
     */
    public void print(Enumerated val, PrintWriter out, String[] names)
            throws DataPrinterException {
        try {
            int i = val.indexOf();
            // A negative index means the value matches no enumerator. It is printed as a comment
            // instead of a label.
            out.print((i < 0) ? "-- unknown enumerator --" : names[i]);
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }

    /**
     * Default printing of floating-point numbers.
     *
     * @param val Value to print.
     * @param out Reference to PrintWriter used as target of output.
     * @throws DataPrinterException
     */
    public void print(Real val, PrintWriter out)
            throws DataPrinterException {
        try {
            double dv = val.doubleValue();
            // Comparing bit patterns rather than values tells +0.0 from -0.0, which == would treat
            // as equal.
            if (Double.doubleToLongBits(dv) == Double.doubleToLongBits(0.0d)) {
                out.print("0");
            }
            else if (Double.doubleToLongBits(dv) == Double.doubleToLongBits(-0.0d)) {
                out.print("-0");
            }
            else if (Double.isNaN(dv)) {
                out.print("NOT-A-NUMBER");
            }
            else if (dv == Double.POSITIVE_INFINITY) {
                out.print("PLUS-INFINITY");
            }
            else if (dv == Double.NEGATIVE_INFINITY) {
                out.print("MINUS-INFINITY");
            }
            else {
                // extract mantissa & exponent
                long l = Double.doubleToLongBits(dv);
                // Splits the IEEE 754 bits into the 11-bit biased exponent and the 52-bit stored
                // fraction. The sign bit is left out of both and is taken from l itself further
                // down.
                long exp = (l & 0x7FF0000000000000L) >> 52;
                long mant = l & 0x000FFFFFFFFFFFFFL;
                // adjust exponent & mantissa value
                if (exp > 0) {
                    exp -= 1023;
                    exp -= 52;
                    mant |= 0x0010000000000000L;
                }
                else if (mant != 0) {
                    exp -= 1022;
                    exp -= 52;
                }
                else {
                    throw new DataPrinterException(ExceptionDescriptor._internal_error, null, null);
                }
                // scale mantissa by 256
                while ((mant & 0x00FFL) == 0) {
                    mant = mant >> 8;
                    exp += 8;
                }
                // scale mantissa by 2
                while ((mant & 0x01L) == 0) {
                    mant = mant >> 1;
                    ++exp;
                }
                // print the result
                out.print("{");
                try {
                    out.print(" mantissa ");
                    if (l < 0) {
                        out.print("-");
                    }
                    out.print(mant);
                    out.print(", base 2, exponent ");
                    out.print(exp);
                } finally {
                    out.print(" }");
                }
            }
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }

    /**
     * Default printing of decimal-based floating-point numbers.
     *
     * @param val Value to print.
     * @param out Reference to PrintWriter used as target of output.
     * @throws DataPrinterException
     */
    public void print(DecimalReal val, PrintWriter out)
            throws DataPrinterException {
        try {
            // Special values are handled first, because NRxReal below only deals with digit
            // strings.
            if (val.isPositiveInfinity()) {
                out.print("PLUS-INFINITY");
                return;
            }
            else if (val.isNegativeInfinity()) {
                out.print("MINUS-INFINITY");
                return;
            }
            else if (val.isNegativeZero()) {
                out.print("-0");
                return;
            }
            else if (val.isNaN()) {
                out.print("NOT-A-NUMBER");
                return;
            }
            NRxReal value = new NRxReal(val.decimalValue());
            if (value.hasDigits()) {
                // The value is accepted when it has no exponent part or an exponent that has
                // digits. An exponent marker with no digits is reported as an error.
                if (!value.hasExponent() || value.hasExpDigits()) {
                    if (value.isZero()) {
                        out.print("0");
                    }
                    else { // print as {s, b, e}
                        out.print("{");
                        try {
                            out.print(" mantissa ");
                            out.print(value.getMantissa());
                            out.print(", base 10, exponent ");
                            out.print(value.getScaledExponent());
                        } finally {
                            out.print(" }");
                        }
                    }
                }
                else { // exponent without digits
                    throw new DataPrinterException(ExceptionDescriptor._no_exp_dig, null, null);
                }
            }
            else { // no decimal digits
                throw new DataPrinterException(ExceptionDescriptor._no_dec_dig, null, null);
            }
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }

    /**
     * Default printing of mixed (binary & decimal) floating-point numbers.
     *
     * @param val Value to print.
     * @param out Reference to PrintWriter used as target of output.
     * @throws DataPrinterException
     */
    public void print(MixedReal val, PrintWriter out)
            throws DataPrinterException {
        try {
            AbstractReal mix = val.getValue();
            if (mix != null) {
                // Any value that is not a Real is treated as a DecimalReal. A different type fails
                // the cast and is reported as an error.
                if (mix instanceof Real) {
                    print((Real) mix, out);
                }
                else {
                    print((DecimalReal) mix, out);
                }
            }
            else { // mixed real not initialized
                throw new DataPrinterException(ExceptionDescriptor._inval_mixed_real, null, null);
            }
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }

    /**
     * Default printing for UTF-16 characters (UCS2/UCS-4)
     *
     * @param val Value to print.
     * @throws DataPrinterException
     */
    public void print(UTF8String16 val, PrintWriter out)
            throws DataPrinterException {
        // Printing goes through the general AbstractString path, so printability checks and
        // truncation apply.
        print((AbstractString) val, out);
    }

    /**
     * Default printing for any explicit abstract strings
     *
     * @param val Value to print.
     * @param out Reference to PrintWriter used as target of output.
     * @throws DataPrinterException
     */
    public void print(AbstractString val, PrintWriter out)
            throws DataPrinterException {
        try {
            int size = val.getSize();
            // determine whether all string characters are printable
            boolean printable = true;
            int ch;
            for (int i = 0; i < size; ++i) {
                ch = val.getChar(i);
                if (!isPrintable(ch)) {
                    printable = false;
                    break;
                }
            }
            // truncate if needed
            int cropped = 0;
            boolean truncated = false;
            int limit = getTruncationLimit();
            if ((limit > 0) && size > limit) {
                truncated = true;
                size = limit;
            }
            // print as a quoted string or as a list of quoted parts and code point groups
            if (printable) {
                // cropped stays 0 here, so it serves as the start index and size, already cut to
                // the limit, as the length.
                printCstring(val, out, cropped, size);
            }
            else {
                // string contains control characters
                // need to print (interleave) both '\"'ed string and code point groups
                boolean firstETI = true, inString = false;
                // s is the start index and l the length of the quoted run being collected. The run
                // is written in one piece by printCstring when a non-printable character or the
                // end closes it.
                int i, s = 0, l = 0;
                // The single-character case returns before the truncation note. With size 1 this
                // branch can only be reached when no truncation happened.
                if (size == 1) {
                    // print code of single-character string
                    printQuadriple(val.getChar(0), out);
                    return;
                }
                out.print('{');
                try {
                    for (i = 0; i < size; ++i) {
                        ch = val.getChar(i);
                        if (isPrintable(ch)) {
                            if (!inString) {
                                if (firstETI) {
                                    firstETI = false;
                                }
                                else {
                                    out.print(", ");
                                }
                                s = i;
                                l = 0;
                                inString = true;
                            }
                            ++l;
                        }
                        else { // !isPrintable(val[i])
                            // close the current quoted part
                            if (inString) {
                                inString = false;
                                printCstring(val, out, s, l);
                            }
                            // terminate previous item in comma-separated list
                            if (firstETI) {
                                firstETI = false;
                            }
                            else {
                                out.print(", ");
                            }
                            printQuadriple(ch, out);
                        }
                    }
                } finally {
                    // print the pending quoted part
                    if (inString) {
                        printCstring(val, out, s, l);
                    }
                    out.print('}');
                }
            }
            // we may have printed less than original string
            if (truncated) {
                out.print(" -- truncated --");
            }
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }

    /**
     * Default printing for UTCTime
     *
     * @param val Value to print.
     * @param out Reference to PrintWriter used as target of output.
     * @throws DataPrinterException
     */
    public void print(UTCTime val, PrintWriter out)
            throws DataPrinterException {
        try {
            // Time values are printed as quoted strings in the form the formatter produces.
            String uctstr = ASN1TimeFormat.formatUTCTime(val);
            out.print('\"');
            out.print(uctstr);
            out.print('\"');
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }

    /**
     * Used by the base printer for printing generalized time.
     *
     * @param val Reference to GeneralizedTime class.
     * @param out Reference to PrintWriter used as target of output.
     * @throws DataPrinterException
     */
    public void print(GeneralizedTime val, PrintWriter out)
            throws DataPrinterException {
        try {
            String astr = ASN1TimeFormat.formatGeneralizedTime(val);
            out.print('\"');
            out.print(astr);
            out.print('\"');
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }

    /**
     * Used by the base printer for printing ISO 8601 derived time.
     *
     * @param val Reference to ISO8601Time class.
     * @param out Reference to PrintWriter used as target of output.
     * @throws DataPrinterException
     */
    public void print(AbstractISO8601Time val, PrintWriter out)
            throws DataPrinterException {
        try {
            String formatted = val.toFormattedString(false);
            out.print('\"');
            out.print(formatted);
            out.print('\"');
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }
    
    /**
    * Used by the base printer for printing ISO 8601 strings.
    *
    * @param val Reference to ISO8601String class.
    * @param out Reference to PrintWriter used as target of output.
    * @throws DataPrinterException
    */
   public void print(ISO8601String val, PrintWriter out)
           throws DataPrinterException {
       try {
           String astr = ISO8601TimeFormat.formatISO8601String(val);
           out.print('\"');
           out.print(astr);
           out.print('\"');
       } catch (Exception ex) {
           reportError(ex, null, out);
       }
   }

    /**
     * Default printing for complete (no suffix/prefix) bit strings.
     *
     * @param val Value to print.
     * @param out Reference to PrintWriter used as target of output.
     * @throws DataPrinterException
     */
    public void print(BitString val, PrintWriter out)
            throws DataPrinterException {
        try {
            int size = val.getSize();
            // prints list of bit labels if all set bits are named, otherwise
            // binary digits in groups of 8
            boolean use;
            int i;
            // determine whether all bits are part of an enumerated type
            if (val.hasNamedBits()) {
                MemberList bitLabels = val.getNamedBits();
                use = true;
                // check bits
                for (i = 0; i < size; ++i) {
                    if (val.getBit(i) && bitLabels.getIndex(i) == -1) {
                        use = false;
                        break;
                    }
                }
                if (use) {
                    // print bit string as a list of its bit labels
                    boolean firstBL = true;
                    out.print("{");
                    try {
                        for (i = 0; i < size; ++i) {
                            if (val.getBit(i)) {
                                String n = bitLabels.getMemberName(i);
                                if (firstBL) {
                                    firstBL = false;
                                }
                                else {
                                    out.print(", ");
                                }
                                out.print(n);
                            }
                        }
                    } finally {
                        out.print('}');
                    }
                    return;
                }
            }
            int cropped = size;
            boolean truncated = false;
            int limit = getTruncationLimit();
            if ((limit > 0) && size > limit) {
                truncated = true;
                cropped = limit;
            }
            // no symbolic names or some bits are undefined
            out.print("\'");
            try {
                for (i = 0; i < cropped; ++i) {
                    // Binary digits are grouped by eight, so 10 bits print as '10110010 11'B. The
                    // limit counts bits, not groups.
                    if ((i > 0) && ((i % 8) == 0)) {
                        out.print(' ');
                    }
                    if (val.getBit(i)) {
                        out.print('1');
                    }
                    else {
                        out.print('0');
                    }
                }
            } finally {
                out.print("\'B");
            }
            if (truncated) {
                out.print(" -- truncated --");
            }
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }

    /**
     * Default printing for Octet Strings.
     *
     * @param val Value to print.
     * @param out Reference to PrintWriter used as target of output.
     * @throws DataPrinterException
     */
    public void print(OctetString val, PrintWriter out)
            throws DataPrinterException {
        try {
            byte[] bytes = val.byteArrayValue();
            int i;
            // The digit count comes from getSize(), not from the array length. size is expected
            // not to exceed bytes.length.
            int size = val.getSize();
            int cropped = size;
            boolean truncated = false;
            int limit = getTruncationLimit();
            if ((limit > 0) && size > limit) {
                cropped = limit;
                truncated = true;
            }
            // prints string of hexadecimal digits
            out.print("\'");
            try {
                for (i = 0; i < cropped; ++i) {
                    byte b = bytes[i];
                    // Masking after the shift removes the sign extension of negative bytes, so
                    // 0xAB prints as "AB" and not as a negative digit.
                    out.print(Character.toUpperCase(Character.forDigit((b >> 4) & 0x0F, 16)));
                    out.print(Character.toUpperCase(Character.forDigit(b & 0x0F, 16)));
                }
            } finally {
                out.print("\'H");
            }
            if (truncated) {
                out.print(" -- truncated --");
            }
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }

    /**
     * Default printing for native object identifiers (including relative OIDs).
     *
     * @param val Value to print
     * @param out Reference to PrintWriter used as target of output.
     * @throws DataPrinterException
     */
    public void print(AbstractObjectIdentifier val, PrintWriter out)
            throws DataPrinterException {
        try {
            String oidString = ASN1ObjidFormat.formatOID(val.byteArrayValue(), val instanceof RelativeObjectIdentifier);
            out.print(oidString);
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }

    /**
     * Default print method for ANY (and OPEN TYPE)
     *
     * @param val Value to print
     * @param out Reference to PrintWriter used as target of output.
     * @throws DataPrinterException
     */
    public void print(OpenType val, PrintWriter out)
            throws DataPrinterException {
        try {
            // try to print decoded value
            AbstractData cd = val.getDecodedValue();
            // check that decoded value is not null
            if (cd != null) {
                // format start of the printout
                String t = cd.getTypeName();
                // Open type values are printed as "TypeName : value", and the decoded value prints
                // itself through this same printer.
                out.print(t);
                out.print(" : ");
                // print value using concrete ETI
                cd.printValue(this, out);
            }
            else { // !cd
                printEncoded(val, out);
            }
        } catch (Exception ex) {
            reportError(ex, null, out);
        }
    }

    /**
     * Used to print a value which has been encoded into a open type but not
     * subsequently decoded
     *
     * @param val Value to print
     * @param out Reference to PrintWriter used as target of output.
     */
    private void printEncoded(AbstractOpenType val, PrintWriter out) {
        // get encoded value
        byte[] bytes = ((OpenType) val).getEncodedValue();
        int i;
        // A missing encoding prints as an empty hex string, "-- OCTET STRING : ''H --".
        int size = (bytes == null) ? 0 : bytes.length;
        int cropped = size;
        boolean truncated = false;
        int limit = getTruncationLimit();
        if ((limit > 0) && size > limit) {
            cropped = limit;
            truncated = true;
        }
        // prints string of hexadecimal digits inside an ASN.1 comment
        out.print("-- OCTET STRING : '");
        try {
            for (i = 0; i < cropped; ++i) {
                byte b = bytes[i];
                out.print(Character.toUpperCase(Character.forDigit((b >> 4) & 0x0F, 16)));
                out.print(Character.toUpperCase(Character.forDigit(b & 0x0F, 16)));
            }
        } finally {
            out.print("'H --");
        }
        if (truncated) {
            out.print(" -- truncated --");
        }
    }

    //----------------------------------------------------------------------------
    // private & protected methods
    //----------------------------------------------------------------------------
    /**
     * Checks whether character code is printable
     *
     * @param ch
     * @return true if character code is printable.
     */
    final boolean isPrintable(int ch) {
        // Code points above 0xFFFF and ISO control characters (U+0000 to U+001F and U+007F to
        // U+009F) count as non-printable. The range check comes before the cast to char, so larger
        // code points are not folded into the 16-bit range.
        return (ch >= 0 && ch <= 0xFFFF && !Character.isISOControl((char) ch));
    }

    /**
     * Prints character code as four comma-separated numbers.
     *
     * @param c
     * @param out
     * @throws IOException
     */
    final void printQuadriple(int c, PrintWriter out)
            throws IOException {
        // Writes the four bytes of the code point, most significant first. U+263A prints as {0, 0,
        // 38, 58}. The unsigned shifts keep every group in the range 0 to 255.
        out.print('{');
        out.print((c >>> 24) & 0xFF);
        out.print(", ");
        out.print((c >>> 16) & 0xFF);
        out.print(", ");
        out.print((c >>> 8) & 0xFF);
        out.print(", ");
        out.print((c & 0xFF));
        out.print('}');
    }

    /**
     * Prints part of a string as a quoted string.
     *
     * @param val
     * @param out
     * @param start
     * @param len
     * @throws IOException
     */
    final void printCstring(AbstractString val, PrintWriter out, int start, int len)
            throws IOException {
        // The closing quote is written even if a character access throws.
        out.print('\"');
        try {
            for (int i = 0; i < len; ++i) {
                printChar(val.getChar(start + i), out);
            }
        } finally {
            out.print('\"');
        }
    }

    /**
     * Prints character as a 16-bit char; quotation marks are doubled.
     *
     * @param c
     * @param out
     * @throws IOException
     */
    final void printChar(int c, PrintWriter out)
            throws IOException {
        // A quote character is doubled, so a"b prints as "a""b". Only the low 16 bits of c are
        // printed.
        if ((char) c == '\"') {
            out.print('\"');
        }
        out.print((char) c);
    }

    //----------------------------------------------------------------------------
    // Static subclasses (helpers)
    //----------------------------------------------------------------------------
    /**
     * UTF-8 reader that reads characters from a byte array.
     */
    static final class StringUTF8Reader
            extends UTF8Reader {
        private byte[] mString = null;
        private int mLength = 0;
        private int mPos = 0;

        /**
         * Load string into StringUTF8Reader. After that all I/O on the
         * reader is served from buffer.
         *
         * @param val New data.
         */
        void open(byte[] val) {
            // A null array acts as an empty string. Reopening always restarts at position 0.
            mString = val;
            mLength = (val == null) ? 0 : val.length;
            mPos = 0;
        }

        /**
         * @return Symbol read or -1 if end of buffer has been reached.
         * @throws IOException
         */
        @Override
        public int read()
                throws IOException {
            // Returns bytes as 0-255, and -1 once every byte has been read.
            return ((mPos >= mLength) ? -1 : mString[mPos++] & 0xFF);
        }

    }

    /**
     * PrintWriter with indentation capabilities
     */
    public static class IndentationWriter
            extends PrintWriter {

        /**
         * Number of white spaces added at each indentation level
         */
        protected int mIndentWidth = 0;
        /**
         * Height of the indentation
         */
        protected int mIndentLevel = 0;
        /**
         * State flag indicating that newlines should be suppressed
         */
        protected boolean mIgnoreNewlines = false;

        /**
         * The indent width and level start at 0, so no indentation is written until they are set.
         */
        public IndentationWriter(OutputStream out) {
            super(out);
        }

        public IndentationWriter(OutputStream out, boolean autoflush) {
            super(out, autoflush);
        }

        public IndentationWriter(Writer out) {
            super(out);
        }

        public IndentationWriter(Writer out, boolean autoflush) {
            super(out, autoflush);
        }

        public int getIndentWidth() {
            return mIndentWidth;
        }

        public void setIndentWidth(int newWidth) {
            mIndentWidth = newWidth;
        }

        public void ignoreNewlines(boolean ignore) {
            mIgnoreNewlines = ignore;
        }

        public void indent() {
            ++mIndentLevel;
        }

        public void undent() {
            // The level never drops below 0, so an extra undent() has no effect.
            if (mIndentLevel > 0) {
                --mIndentLevel;
            }
        }

        public void setIndent(int n, boolean absolute) {
            if (absolute) {
                mIndentLevel = n;
            }
            else {
                mIndentLevel += n;
            }
            // Both absolute and relative changes are clamped at 0.
            if (mIndentLevel < 0) {
                mIndentLevel = 0;
            }
        }

        /**
         * Ends the line and indents the next one by the current indentation.
         * When newlines are ignored, only a space is printed.
         */
        @Override
        public void println() {
            // Indentation is written right after the line break, so it comes before the next
            // line's text. In linear mode only the space from newline() is written, without
            // indentation.
            newline();
            if (!mIgnoreNewlines) {
                int tot = mIndentLevel * mIndentWidth;
                for (int i = 0; i < tot; ++i) {
                    print(' ');
                }
            }
        }

        /**
         * Unlike println(), this never writes indentation. print() uses it for the terminating
         * newline so that no trailing spaces follow the value.
         */
        public void newline() {
            if (mIgnoreNewlines) {
                print(' ');
            }
            else {
                super.println();
            }
        }
    }

}
