package com.obvivia.util;

/**
 * Specifies that a tag applies to more than one PDU.
 */
@SuppressWarnings("serial")
public class AmbiguousTagException extends RuntimeException
{
    /**
     * Creates an AmbiguousTagException instance for the specified BER tag and
     * the PDUs it applies to.
     * 
     * @param tag the BER tag.
     * @param belongsTo the PDUs the tag applies to.
     */
    public AmbiguousTagException(int tag, String belongsTo)
    {
        // tag holds the tag octets packed into an int, with the first octet in the highest nonzero
        // byte.
        super("The BER tag " + formatTag(tag) + " applies to PDUs " + belongsTo);
    }

    /**
     * Creates an AmbiguousTagException instance for the specified XML or JSON
     * tag name and the PDUs it applies to.
     * 
     * @param tag the XML/JSON tag name.
     * @param belongsTo the PDUs the tag applies to.
     */
    public AmbiguousTagException(String tag, String belongsTo)
    {
        super("The XML or JSON tag " + tag + " applies to PDUs " + belongsTo);
    }

    /**
     * Returns the bit offset of the highest nonzero octet of a tag, or 0 if
     * only the lowest octet is nonzero.
     * 
     * @param tag An integer holding a BER tag.
     * 
     * @return The bit offset (24, 16, 8 or 0) of the first octet of the tag.
     */
    private static int getTagFirstOctetBitOffset(int tag)
    {
        int bitOffset;

        // Scans from the top byte down; a one-octet tag, or 0, gives offset 0.
        for (bitOffset = 24; bitOffset > 0; bitOffset = bitOffset - 8)
        {
            if ((tag & (0xFF << bitOffset)) != 0)
            {
                // Found the first octet of the tag.
                break;
            }
        }

        return bitOffset;
    }

    /**
     * Tag class names.
     */
    private static final String cTagClasses[] = new String[] { "UNIVERSAL ", "APPLICATION ",
            "", "PRIVATE " };

    /**
     * Formats a BER tag in the standard "class number" format.
     * 
     * @param tag the BER tag to format.
     * 
     * @return A formatted string with the parsed BER tag class and value.
     */
    private static String formatTag(int tag)
    {
        // Addition binds tighter than >>>, so the shift is tagBit + 6, leaving the first octet's
        // two class bits, 0 to 3. The unsigned shift keeps a first octet in the top byte from
        // giving a negative index.
        int tagBit = getTagFirstOctetBitOffset(tag);
        // Mask out and shift the class number into a more suitable value, 0-3.
        int tagClass = tag >>> tagBit + 6;

        // Check for a single octet tag versus a multi-octet tag.
        int tagValue;
        // Low five bits of 31 mark a multi-octet tag. For example, 0x7F8101 gives (1 << 7) | 1,
        // which prints as "[APPLICATION 129]".
        if (((tag >> tagBit) & 31) == 31)
        {
            /*
             * Tag values > 30 require multiple octets to define the value, with the
             * continuation octets having the high order bit set.
             */
            tagValue = 0;
            tagBit -= 8;
            do
            {
                // Grab the next 7 bits in the tag.
                int nextTag = (tag >> tagBit) & 0x7F;
                // Build the number by shifting each group of 7 and adding.
                tagValue = (tagValue << 7) | nextTag;
                tagBit -= 8;
            }
            while (tagBit >= 0);
        }
        else
        {
            // Mask out all but the 5 value bits of the single octet tag value.
            tagValue = tag & 31;
        }

        // Class index 2 has no name, so 0x83 prints as "[3]".
        return "[" + cTagClasses[tagClass] + tagValue + ']';
    }
}
