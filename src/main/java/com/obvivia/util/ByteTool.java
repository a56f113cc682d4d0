package com.obvivia.util;

/*!
 * <p>Class implementing useful byte manipulations.</p>
 * 
 */
public abstract class ByteTool
{
    private static final String cSymbolString = "0123456789";

    /*!
     * A utility to compare byte arrays.
     * 
     * \return {@code true} if all elements of both arrays are identical, {@code false} otherwise
     */
    public static boolean compare(byte[] aFirst, byte[] aSecond)
    {
        // The same reference, including both null, compares equal. Exactly one null compares
        // unequal.
        if (aFirst == aSecond) return true;
        if (aFirst == null || aSecond == null) return false;
        if (aFirst.length != aSecond.length) return false;

        for (int i = 0; i < aFirst.length; i++)
        {
            if (aFirst[i] != aSecond[i]) return false;
        }

        return true;
    }

    /*!
     * A utility to copy a byte array.
     * 
     * \return a copy of the given byte array
     */
    public static byte[] copy(byte[] byte_array)
    {
        // A null argument throws NullPointerException when its length is read.
        byte[] a = new byte[byte_array.length];
        System.arraycopy(byte_array, 0, a, 0, byte_array.length);
        return a;
    }
  
    /*!
     * <p>An utility allowing to transform a byte sequence into a numeric string.
     * If the last nibble contains a value above 9, it is cropped from the output. For example,
     * <br>{@code {(byte)0x24, (byte)0x65, (byte)0x6F}}
     * <br>results in "24656".</p>
     *
     * <p>See also {@link #parseBCD(String)}. </p>
     * 
     * @param bcd -- the byte array in BCD to convert to string.<br>
     * @return the converted string.
     * @throws NumberFormatException if the byte sequence includes invalid values.<br>
     */ 
    public static String toBCD(byte[] bcd) throws NumberFormatException
    {
        // Null or empty input yields an empty string.
        int count = (bcd == null ? 0 : bcd.length);
        StringBuilder sb = new StringBuilder(2 * count);
        for (int i = 0; i < count; i++)
        {
            byte b = bcd[i];
            // The mask removes sign extension, e.g. byte 0x9F yields 9, not -7.
            int n1 = (b >> 4) & 0xF;
            int n2 = b & 0xF;
            if (n1 > 9) throw new NumberFormatException("Illegal nibble: " + n1);
            sb.append(cSymbols[n1]);
            if (n2 > 9)
            {
                // A nibble above 9 is tolerated only as the low nibble of the final byte, and it
                // is dropped. A high nibble above 9 is always rejected.
                if (i != (count -1)) throw new NumberFormatException("Illegal nibble: " + n2);
            }
            else sb.append(cSymbols[n2]);
        }
        return sb.toString();
    }

    /*!
     * <p>An utility allowing to transform a numeric string into a byte sequence.
     * If the string length is odd, the last nibble is filled with 0xF. For example,
     * <br>"247"
     * <br>results in {@code {(byte)0x24, (byte)0x7F}} array.
     * <p>See also {@link #toBCD(byte[])}.</p>
     * 
     * @param bcd_string  numeric string to convert.<br>
     * 
     * @return the byte array in BCD format.
     * @throws NumberFormatException if the string includes non-numeric characters.<br>
     */ 
    public static byte[] parseBCD(String bcd_string) throws NumberFormatException
    {
        int count = (bcd_string == null ? 0 : bcd_string.length());
        // Rounds up, so "247" needs 2 bytes. Null counts as empty and returns a zero-length array.
        byte[] b = new byte[(count + 1)/2];
        int ix = 0;
        for (int p1 = 0, p2 = 1; ix < b.length; p1 += 2, p2 += 2, ix++)
        {
            // p1 is always within the string, because ix < (count + 1) / 2.
            char ch = bcd_string.charAt(p1);
            int n1 = Character.digit(ch, 10);
            // Character.digit also accepts non-ASCII Unicode decimal digits and maps them to their
            // values.
            if (n1 < 0 || n1 > 10) throw new NumberFormatException("Bad character '" + ch + "' at position " + p1);
            n1 = n1 << 4;
            
            // check the second nibble; special case needs to be made
            // if it is the end of string we are done.
            int n2;
            // Only an odd-length string reaches the end here, so its last byte gets the 0xF filler
            // that toBCD drops.
            if (p2 < count)
            {
              ch = bcd_string.charAt(p2);
              n2 = Character.digit(ch, 10);
              if (n2 < 0 || n2 > 10) throw new NumberFormatException("Bad character '" + ch + "' at position " + p2);
            }
            else n2 = 0xF;
            
            // n1 is already shifted, e.g. 0x20 + 0x4 gives 0x24.
            b[ix] = (byte)((n1 + n2) & 0xFF);
        }
        return b;
    }
    
    
    /*! 
     * <p>A utility to transform a byte sequence into an IP address string.</p>

     * @param b -- the byte array (must include at least 4 bytes).<br>
     * @return the converted string.<br>
     * @throws NumberFormatException if the array has less than 4 elements.<br>
     */ 
    public static String toIPAddress(byte[] b) throws NumberFormatException
    {
        // Null counts as empty and is rejected. Bytes after the fourth are ignored.
        int count = (b == null ? 0 : b.length);
        if (count < 4) throw new NumberFormatException("The array has less than 4 octets");
        StringBuilder sb = new StringBuilder(15);
        for (int i = 0; i < 4; i++)
        {
            // Masking makes 0xC0 print as 192 instead of -64.
            int nb = b[i]; nb = nb & 0xFF;
            if (i > 0) sb.append('.');
            sb.append(nb);
        }
        return sb.toString();
    }

    /*!
     * <p>An utility allowing to transform an IP address into a byte array.</p>
     * 
     * @param ip -- string to convert to dot notation (e.g. "192.168.1.1").<br>
     * @return the byte array representation of an IP address.
     * @throws NumberFormatException if ip includes invalid values.<br>
     */ 
    public static byte[] parseIPAddress(String ip) throws NumberFormatException
    {
        byte[] b = new byte[4];
        if (ip != null) // null means 0.0.0.0; since b is already set, just return it
        {
            for (int ix = 0, p1 = 0, p2; ix < b.length; ix++, p1 = p2 + 1)
            {
              // special case: if it is the last octet and no dots are found,
              // we assume that it is the end of the line.
              p2 = ip.indexOf(".", p1);
              // A missing dot is accepted only before the fourth octet, so "1.2.3" is rejected.
              // Text after a fourth dot is ignored.
              if (p2 == -1)
              {
                if (ix <= 2) throw new NumberFormatException("Bad IP address: " + ip);
                p2 = ip.length();
              }

              try 
              {
                int n = Integer.parseInt(ip.substring(p1, p2));
                // Out-of-range values and empty octets, such as "1..2.3", both end in the catch
                // below, which reports the whole address.
                if (n < 0 || n > 255) throw new NumberFormatException();
                // Values 128 to 255 keep their bit pattern as negative bytes.
                b[ix] = (byte)n;
              }
              catch (NumberFormatException e)
              {
                throw new NumberFormatException("Bad IP address: " + ip);
              }
            }
        }
        return b;
    }
    
    /**
     * Returns true when every bit set in byteArrayBig is also set in byteArraySmall. Bytes of
     * byteArrayBig beyond byteArraySmall's length must be zero, while extra bytes of
     * byteArraySmall are ignored. Null arguments throw NullPointerException.
     */
    public static boolean include(byte[] byteArraySmall, byte[] byteArrayBig)
    {
       int smallIx, bigIx;
       int smallIxMax = byteArraySmall.length;
       int bigIxMax   = byteArrayBig.length;
       
       if (bigIxMax > smallIxMax)
       {
           for (bigIx = smallIxMax; bigIx < bigIxMax; bigIx++)
           {
               if (byteArrayBig[bigIx] != 0) return false;
           }
           bigIxMax = smallIxMax;
       }
       
       for (bigIx = 0; bigIx < bigIxMax; bigIx++)
       {
           // Both bytes are sign-extended the same way, so the comparison matches the 8-bit one.
           // Example: small 0xF0 with big 0x30 passes.
           if ((byteArraySmall[bigIx] & byteArrayBig[bigIx]) != byteArrayBig[bigIx]) 
               return false;
       }
       
       return true;
    }

    /**
     * Decimal digit lookup indexed by nibble value. toBCD checks that a nibble is at most 9 before
     * indexing.
     */
    private static char[] cSymbols = cSymbolString.toCharArray();
}/* END CLASS DEFN: ByteTool */
