package com.obvivia.util;

/*!
 * <p>Utilities to convert byte arrays to hex strings and back.</p>
 * 
 */
public abstract class HexTool
{
    private static final String cSymbolString = "0123456789ABCDEF";

    /*!
     * <p>An utility allowing to print a byte array to the standard output as a hex string.</p>
     * 
     * @param b -- the byte array to convert to string.
     */
    public static void printHex(byte[] b)
    {
        printHex(b, cDefaultBytesPerLine);
    }
    
    /*!
     * <p>An utility allowing to print a byte array to the standard output as a hex string.</p>
     * 
     * @param b -- the byte array to convert to string.
     * @param bytesPerLine -- number of bytes per single line.<br>
     */
    public static void printHex(byte[] b, int bytesPerLine)
    {
        System.out.println(getHex(b, bytesPerLine));
    }
    
    
    /*!
     * <p>An utility allowing to represent a byte array as a hex string.</p>
     * 
     * @param b -- the byte array to convert to string.
     */
    public static String getHex(byte[] b)
    {
        return getHex(b, cDefaultBytesPerLine);
    }
    
    /*!
     * <p>An utility allowing to represent a byte array as a hex string.</p>
     * 
     * @param b -- the byte array to convert to string.
     * @param bytesPerLine -- number of bytes per single line.
     */
    public static String getHex(byte[] b, int bytesPerLine)
    {
        // Null is rendered as the literal text instead of throwing.
        if (b == null) return "{null}";
        // Zero or a negative count means no line breaks.
        if (bytesPerLine <= 0) bytesPerLine = Integer.MAX_VALUE;
        StringBuilder s = new StringBuilder(b.length * 2);
        int column = 0;
        for (int i = 0; i < b.length; i++)
        {
            // A line break comes first, so a line never ends with a space. Within a line, a space
            // follows every 4 bytes, e.g. 6 bytes give "00112233 4455".
            if (column == bytesPerLine)
            {
                s.append('\n');
                column = 0;
            }
            else if (column > 0 && (column & 3) == 0)
            {
                s.append(' ');
            }
            
            // The shift binds tighter than the mask, so sign extension is discarded and only the
            // high nibble remains.
            s.append(cSymbols[b[i] >> 4 & 0xF]);
            s.append(cSymbols[b[i] & 0xF]);
            column++;
        }
        return s.toString();
    }
    
    /*!
     * <p>An utility allowing to transform a hex string into a byte array.
     * The following formats are recognized as hex strings:</p>
     * <ul>
     * <li>continuous hex digits: "0A1B2C";</li>
     * <li>white space delimited hex digits: "0A 1B 2C";</li>
     * </ul>
     * <p>The last format is useful when hex strings are formatted for printing and need to be converted back.</p>
     * 
     * @param hex -- the string to convert.
     * @param relaxed -- {@code true} if an odd sequence is padded with a trailing zero nibble;
     *                   otherwise a leading zero nibble is assumed.
     * @return The byte array equivalent of the specified string.
     * @throws NumberFormatException if hex includes non-hex digits.
     */
    public static byte[] parseHex(String hex, boolean relaxed) throws NumberFormatException
    {
        // The first pass validates input and counts digits so the array is sized exactly. Null
        // yields an empty array.
        int count = (hex == null ? 0 : hex.length());
        // first count the valid (non-whitespace) hex digits
        int dc = 0;
        for (int i = 0; i < count; i++)
        {
            char ch = hex.charAt(i);
            if (!isWhitespace(ch))
            {
                int n = Character.digit(ch, 16);
                if (n == -1) throw new NumberFormatException("Invalid hex digit '" + ch + "' at position " + i);
                dc++;
            }
        }
        
        // Rounds up, e.g. 3 digits need 2 bytes. The starting toggle decides padding: "ABC" gives
        // {0x0A, 0xBC} when strict and {0xAB, 0xC0} when relaxed.
        byte[] b = new byte[(dc + 1)/2];
        // we set the initial state of the toggle depending 
        // on the number of hex digits and the relaxation flag
        boolean toggle = ((dc % 2) != 0 && !relaxed)? true : false;
        for (int ix = 0, i = 0; i < count; i++)
        {
            char ch = hex.charAt(i);
            if (!isWhitespace(ch))
            {
                int n = Character.digit(ch, 16);
                if (n == -1) throw new NumberFormatException("Invalid hex digit '" + ch + "' at position " + i);
                // Adding works because the high nibble was just assigned, or the byte is still
                // zero. For example, -80 (0xB0) + 12 gives 0xBC.
                if (toggle) { b[ix] += (byte)n; ix++; }
                else b[ix] = (byte)(n << 4);
                toggle = !toggle;
            }
        }
        return b;
    }

    /*!
     * <p>An utility allowing to transform a hex string presented in ASN.1 value notation 
     * (like {@code '01BC1E'H}) into a byte array.</p>
     * 
     * @param s -- the value notation string to convert.
     * @return The byte array equivalent of the string.
     * @throws NumberFormatException if the syntax is wrong.
     */
    static public byte[] parseHstring(String s) throws NumberFormatException
    {
        // Uses the first quote and the first "'H". Text between them is parsed relaxed, so '0AB'H
        // gives {0x0A, 0xB0}. A null argument throws NullPointerException.
        int p1 = s.indexOf('\'');
        int p2 = s.indexOf("'H");
        if (p1 == -1 || p2 == -1 || p1 >= p2) throw
            new NumberFormatException("Bad value notation: expected 'hex string'H, e.g. '01BC1E'H");
        return parseHex(s.substring(p1 + 1, p2), true);
    }
    
    /*!
     * Static method that returns the character representing a hex digit of
     * the specified value.
     * 
     * @param n -- the digit to convert; between 0 and 15.
     * @return corresponding hex character if {@code n} >= 0 && {@code n} < 16; \c \0 otherwise.
     */
    static public char hexDigit(int n)
    {
        // Out-of-range values return the NUL character instead of throwing.
        if (n >= 16 || n < 0) return '\0';
        return cSymbols[n];
    }
    
    /*!
     * Default number of bytes per line.
     */
    private static final int cDefaultBytesPerLine = 32;
    
    /*!
     * A Java version of 'isspace()' function.
     * 
     * @param ch -- the character to evaluate;
     * @return true if the character is a space or whitespace character; false otherwise.
     */
    static boolean isWhitespace(char ch)
    {
        // Combines Unicode space characters, such as the no-break space, with Java whitespace such
        // as tabs and line breaks.
        return Character.isSpaceChar(ch) || Character.isWhitespace(ch);
    }
    
    /*!
     * Array of characters used in encoding bytes as a hex string.
     */
    private static char[] cSymbols = cSymbolString.toCharArray();
}/* END CLASS DEFN: HexTool */
