/*
 * Classifies code points for XML name scanning: letters, name characters, NCName characters and
 * XML whitespace. isLetter and isLetterOrDigit start from Java's Unicode category of the char,
 * then drop the code points isLegacyChar marks. isNameChar adds '.', '-', '_', ':' and the
 * extender set on top. Every method takes an int, so the -1 end-of-input marker can be passed, and
 * each returns false for it.
 */
package com.obvivia.coders.exer;

public final class EXerChars
{
    private EXerChars() {
    }

    private static boolean isDigit(int c) {
        // Rejects zero, negatives and the fullwidth digits U+FF10 to U+FF19, even though
        // Character.isDigit accepts them.
        return c > 0 && Character.isDigit((char) c)
                && !(c >= 0xff10 && c <= 0xff19);
    }

    private static boolean isExtender(int c) {
        return c == 0x00B7 || c == 0x2d0 || c == 0x2d1 || c == 0x387
                || c == 0x640 || c == 0xe46 || c == 0xec6 || c == 0x3005
                || (c >= 0x3031 && c <= 0x3035) || (c >= 0x309D && c <= 0x309E)
                || (c >= 0x30FC && c <= 0x30FE);
    }

    private static boolean isLegacyChar(int c) {
        if (c < 0)
            return false;
        // Switches on bits 8 to 15, then tests exact values within that block. Every code point
        // from U+F900 to U+FFFF is marked. Higher bits are masked off for the switch, so U+1F900
        // lands in case 0xf9 and is marked too.
        switch ((c >> 8) & 0xff) {
        case 0x00:
            return (c == 0x00AA || c == 0x00B5 || c == 0x00BA);
        case 0x01:
            return ((c >= 0x0132 && c <= 0x0133) || (c >= 0x013f && c <= 0x0140)
                    || c == 0x149 || c == 0x17f
                    || (c >= 0x01c4 && c <= 0x01cc) || (c >= 0x01f1 && c <= 0x01f3));
        case 0x02:
            return ((c >= 0x02b0 && c <= 0x02b8) || (c >= 0x02e0 && c <= 0x02e4));
        case 0x03:
            return (c == 0x037a);
        case 0x05:
            return (c == 0x0587);
        case 0x0e:
            return (c >= 0x0edc && c <= 0x0edd);
        case 0x11:
            return (c == 0x1101 || c == 0x1104 || c == 0x1108 || c == 0x110a
                    || c == 0x110d || (c >= 0x1113 && c <= 0x113b)
                    || c == 0x113d || c == 0x113f || (c >= 0x1141 && c <= 0x114b)
                    || c == 0x114d || c == 0x114f
                    || (c >= 0x1151 && c <= 0x1153) || (c >= 0x1156 && c <= 0x1158)
                    || c == 0x1162 || c == 0x1164 || c == 0x1166 || c == 0x1168
                    || (c >= 0x116a && c <= 0x116c) || (c >= 0x116f && c <= 0x1171)
                    || c == 0x1174 || (c >= 0x1176 && c <= 0x119d)
                    || (c >= 0x119f && c <= 0x11a2) || (c >= 0x11a9 && c <= 0x11aa)
                    || (c >= 0x11ac && c <= 0x11ad) || (c >= 0x11b0 && c <= 0x11b6)
                    || c == 0x11b9 || c == 0x11bb
                    || (c >= 0x11c3 && c <= 0x11ea) || (c >= 0x11ec && c <= 0x11ef)
                    || (c >= 0x11f1 && c <= 0x11f8));
        case 0x20:
            return (c == 0x207f);
        case 0x21:
            return (c == 0x2102 || c == 0x2107
                    || (c >= 0x210a && c <= 0x2113) || c == 0x2115
                    || (c >= 0x2118 && c <= 0x211d) || c == 0x2124
                    || c == 0x2128 || (c >= 0x212c && c <= 0x212d)
                    || (c >= 0x212f && c <= 0x2138) || (c >= 0x2160 && c <= 0x217f));
        case 0x30:
            return (c >= 0x309b && c <= 0x309c);
        case 0x31:
            return (c >= 0x3131 && c <= 0x318e);
        case 0xf9:
        case 0xfa:
        case 0xfb:
        case 0xfc:
        case 0xfd:
        case 0xfe:
        case 0xff:
            return true;
        default:
            return false;
        }
    }

    public static boolean isLetter(int c) {
        if (c >= 'a' && c <= 'z')
            return true;
        // The '/' check here and the '>' checks below exit early with the same false that the
        // category switch would give.
        if (c == '/')
            return false;
        if (c >= 'A' && c <= 'Z')
            return true;
        if (c < 0)
            return false;
        // Casting to char keeps only the low 16 bits; for example U+00B5 is a lowercase letter but
        // isLegacyChar rejects it, while U+00E9 is accepted.
        switch (Character.getType((char) c)) {
        case Character.LOWERCASE_LETTER:
        case Character.UPPERCASE_LETTER:
        case Character.TITLECASE_LETTER:
        case Character.OTHER_LETTER:
        case Character.LETTER_NUMBER:
            return !isLegacyChar(c)
                    && (c < '\u20DD' || c > '\u20E0');
        default:
            // Outside the letter categories, only U+02BB to U+02C1, U+0559, U+06E5 and U+06E6
            // count as letters.
            return ((c >= '\u02BB' && c <= '\u02c1')
                    || c == '\u0559' // letters not previously handled
                    || c == '\u06e5' || c == '\u06e6');
        }
    }

    private static boolean isLetterOrDigit(int c) {
        if (c >= 'a' && c <= 'z')
            return true;
        if (c == '>')
            return false;
        if (c >= 'A' && c <= 'Z')
            return true;
        if (c < 0)
            return false;
        // Adds modifier letters, decimal digits and combining marks to isLetter's categories,
        // under the same isLegacyChar and U+20DD to U+20E0 exclusions.
        switch (Character.getType((char) c)) {
        case Character.LOWERCASE_LETTER:
        case Character.UPPERCASE_LETTER:
        case Character.TITLECASE_LETTER:
        case Character.OTHER_LETTER:

        case Character.MODIFIER_LETTER:
            return !isLegacyChar(c)
                    && (c < '\u20DD' || c > '\u20E0');
        case Character.DECIMAL_DIGIT_NUMBER:
        case Character.LETTER_NUMBER:
        case Character.COMBINING_SPACING_MARK:
        case Character.NON_SPACING_MARK:
        case Character.ENCLOSING_MARK:
            return !isLegacyChar(c)
                    && (c < '\u20DD' || c > '\u20E0');
        default:
            // U+0387 is the only code point accepted outside these categories.
            return (c == '\u0387');
        }
    }

    public static boolean isNCNameChar(int c) {
        // NCName characters are name characters without ':', the XML namespace prefix separator.
        return c != ':' && isNameChar(c);
    }

    public static boolean isNameChar(int c) {
        if (isLetterOrDigit(c))
            return true;
        if (c == '>')
            return false;
        // Punctuation allowed inside XML names, plus the extender code points.
        if (c == '.' || c == '-' || c == '_' || c == ':' || isExtender(c))
            return true;
        return false;
    }

    public static boolean isWhitespace(int c) {
        // Only the four XML whitespace characters count; -1 is not whitespace, so loops that skip
        // whitespace stop at end of input.
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

}
