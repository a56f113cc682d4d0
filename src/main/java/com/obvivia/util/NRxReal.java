package com.obvivia.util;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * The class <code>NRxReal</code> supports the Real NR1, NR2, and NR3
 * types. That is used to validate and transform these types into
 * equivalent BigInteger and BigDecimal representations.
 *
 */

public class NRxReal {

        /** A flag indicating an NR1 input parameter */
        public static final int cNR1 = 1;

        /** A flag indicating an NR2 input parameter */
        public static final int cNR2 = 2;

        /** A flag indicating an NR3 input parameter */
        public static final int cNR3 = 3;

        // contains flags
        protected static final int C_NEG = 1;
        protected static final int C_DIGIT = 2;
        protected static final int C_MARK = 4;
        protected static final int C_EXP = 8;
        protected static final int C_EXP_DIG = 16;
        protected static final int C_EXP_NEG = 32;

        protected static final char SPACE = ' ';
        protected static final char PLUS = '+';
        protected static final char COMMA = ',';
        protected static final int MINUS = '-';
        protected static final int DOT = '.';

        /**
         * The length of Long.MAX_VALUE in decimal, which is 19; getScaledExponent uses it to
         * choose between long and BigInteger.
         */
        protected static final int MAX_DIGITS = Long.toString(Long.MAX_VALUE)
                .length();

        private String mValue = null;
        private int mContains = 0;
        private int mDigits = 0;
        /**
         * Index of the first character after the sign and the skipped leading zeros. It may be the
         * decimal mark rather than a digit, and it stays -1 when the mantissa is all zeros, as in
         * "000".
         */
        private int mFirstDigit = -1;
        private int mDecimalPos = -1;
        private int mExpStart = -1;
        private int mExpDigits = 0;
        /**
         * The value equals the mantissa times ten to the power (exponent minus mScale);
         * normalize() can make it negative.
         */
        private int mScale = 0;
        private boolean mNonZero = false;
        private int mFormat = 0;

        /**
         * The constructor of the class <code>NRx</code> to convert an
         * Real string into an NR1, NR2, or NR3 format.
         *
         * @param value the string value to convert to Real
         * @throws NumberFormatException if an invalid string is specified.
         */
        public NRxReal(String value) throws NumberFormatException {
                // value must not be null, because parsing calls length() on it. A malformed string
                // throws from the constructor, so no instance is returned.
                mValue = value;
                mFormat = parseReal(mValue);
        }

        /**
         * The constructor of the class <code>NRx</code> to convert an
         * Real string into an NR1, NR2, or NR3 format.
         *
         * @param value the string value to convert to Real
         * @param canonical format flag
         * @throws NumberFormatException if an invalid string is specified.
         */
        public NRxReal(String value, boolean canonical)
                        throws NumberFormatException {
                mValue = value;
                mFormat = canonical ? parseRealCanonical(mValue) : parseReal(mValue);
        }

        /**
         * Parse a ASN1 Real and flag its format.
         */
        protected int parseReal(String str) throws NumberFormatException {
                // This is a single-pass state machine. Cases fall through, so a character that
                // ends one state is re-examined by the next. Spaces are allowed only before the
                // sign. An empty or all-space string is accepted with no digits, and hasDigits()
                // then reports false.
                int len = str.length();
                int mode = 0;
                for (int i = 0; i < len; i++) {
                        char ch = str.charAt(i);
                        switch (mode) {
                        case 0: // Initial state, before the first non-space, non-plus,
                                // non-minus
                                if (ch == SPACE) {
                                        break;
                                }
                                mode = 1;
                                if (ch == MINUS) {
                                        mContains |= C_NEG;
                                        break;
                                }
                                if (ch == PLUS) {
                                        break;
                                }
                                // Falls through
                        case 1: // The minus was encountered, scanned leading zeros
                                // Leading zeros are skipped without counting in mDigits but still
                                // flag the mantissa as having digits, so "000" reports hasDigits()
                                // true with mDigits 0.
                                if (Character.isDigit(ch)
                                                && Character.digit(ch, 10) == 0) {
                                        // Scan past zeros in the mantissa
                                        mContains |= C_DIGIT; // we have digits in the mantissa
                                        break;
                                }
                                mode = 2;
                                mFirstDigit = i;
                                // Falls through
                        case 2: // scan the mantissa
                                // Mode 2 starts at the first non-zero character, so every digit
                                // seen here follows a non-zero one and makes the mantissa
                                // non-zero.
                                if (Character.isDigit(ch)) {
                                        int dig = Character.digit(ch, 10);
                                        if ((dig >= 0) && (dig <= 9)) {
                                                mNonZero = true; // Mantissa is non-zero
                                                mDigits++; // mantissa digits
                                                break;
                                        }
                                }
                                // Both '.' and ',' act as decimal marks. Only the first one
                                // switches mode; a second mark reaches case 4 and throws.
                                if ((ch == DOT) || (ch == COMMA)) {
                                        mContains |= C_MARK;
                                        mDecimalPos = i; // decimal mark position
                                        mode = 3;
                                        break;
                                }
                                // Falls through
                        case 3: // scan the fraction
                                if (Character.isDigit(ch)) {
                                        int dig = Character.digit(ch, 10);
                                        if ((dig >= 0) && (dig <= 9)) {
                                                // Zeros after the mark are counted but do not make
                                                // the mantissa non-zero, so "0.000" is zero.
                                                if (dig != 0) {
                                                        mNonZero = true; // Mantissa is non-zero
                                                }
                                                mDigits++; // mantissa digits
                                                break;
                                        }
                                }
                                // Falls through
                        case 4: // scan the exponent marker
                                // Any other character in the mantissa or fraction ends up here and
                                // is rejected unless it is 'E' or 'e'.
                                if ((ch != 'E') && (ch != 'e')) {
                                        throw new NumberFormatException();
                                } else {
                                        mContains |= C_EXP; // exponent marker detected
                                        mode = 5;
                                        break;
                                }
                        case 5: // scan the exponent +/-
                                // At most one sign is taken after the exponent marker.
                                mode = 6;
                                if (ch == MINUS) {
                                        mContains |= C_EXP_NEG;
                                        break;
                                }
                                if (ch == PLUS) {
                                        break;
                                }
                                // Falls through
                        case 6: // scan the exponent
                                if (Character.isDigit(ch)) {
                                        int dig = Character.digit(ch, 10);
                                        if ((dig >= 0) && (dig <= 9)) {
                                                if (mExpDigits == 0) {
                                                        mExpStart = i;
                                                }
                                                mExpDigits++; // exponent digits
                                                break;
                                        }
                                }
                                // A non-digit inside the exponent is rejected. A marker with no
                                // digits, as in "1E", is accepted with hasExpDigits() false.
                                throw new NumberFormatException();
                        }
                }
                if (mDigits > 0) {
                        mContains |= C_DIGIT; // we have digits in the mantissa
                }
                if (mExpDigits > 0) {
                        mContains |= C_EXP_DIG; // we have digits in the exponent
                }

                // the scale only has a meaning for mixed representations
                if (hasDecimalMark() && mDigits > 0) {
                        // Scale counts the mantissa digits after the mark, because the span from
                        // mFirstDigit holds mDigits digits plus the mark. "12.345" gives 0 + 5 - 2
                        // = 3. In "0.05" the leading "0" is skipped, so mFirstDigit is the mark at
                        // 1, giving 1 + 2 - 1 = 2.
                        mScale = mFirstDigit + mDigits - mDecimalPos;
                }
                // The format is chosen by precedence: any exponent marker gives NR3, otherwise a
                // mark gives NR2, otherwise NR1. An exponent alone, as in "E5", still yields NR3
                // with hasDigits() false.
                if (hasExponent()) {
                        return cNR3;
                }
                if (hasDecimalMark()) {
                        return cNR2;
                }
                return cNR1;
        }

        /**
         * Parse a ASN1 Real and flag its format to validate canonical XML encoding.
         */
        protected int parseRealCanonical(String str) throws NumberFormatException {
                // This grammar is stricter. It allows no leading space or '+', no comma, no
                // leading zero, only uppercase 'E' and no digits after the dot. A positive
                // exponent carries no sign, except in the literal "E+0". A lone "0" is rejected by
                // the leading-zero rule.
                int len = str.length();
                // Holds the last mantissa digit read, so the dot check can see a zero just before
                // it; it is -1 until a digit is read.
                int dig = -1;
                int mode = 0;
                boolean plus = false;
                for (int i = 0; i < len; i++) {
                        char ch = str.charAt(i);
                        switch (mode) {
                        case 0: // Initial state, before the first non-space, non-plus,
                                // non-minus
                                if (ch != SPACE) {
                                        if (ch == MINUS) {
                                                mContains |= C_NEG;
                                                mode = 1;
                                                break;
                                        }
                                        if (ch == PLUS) {
                                                throw new NumberFormatException(
                                                                "Wrong canonical encoding: leading '+' sign is not permitted");
                                        }
                                        // Falls through to scan past zeros in the mantissa
                                } else {
                                        throw new NumberFormatException(
                                                        "Wrong canonical encoding: leading spaces are not permitted");
                                }
                        case 1: // The minus was encountered, scanning mantissa for leading
                                // zeros
                                if (Character.isDigit(ch)
                                                && Character.digit(ch, 10) == 0) {
                                        throw new NumberFormatException(
                                                        "Wrong canonical encoding: leading zeroes are not permitted");
                                }
                                mode = 2;
                                mFirstDigit = i;
                                // Falls through
                        case 2: // scan the mantissa
                                if (Character.isDigit(ch)) {
                                        dig = Character.digit(ch, 10);
                                        if ((dig >= 0) && (dig <= 9)) {
                                                mNonZero = true; // Mantissa is non-zero
                                                mDigits++; // number of mantissa digits
                                                break;
                                        }
                                }

                                if (ch != DOT) {
                                        if (ch == COMMA) {
                                                throw new NumberFormatException(
                                                                "Wrong canonical encoding: comma is not permitted");
                                        }
                                } else {
                                        // A mantissa ending in 0 just before the dot, as in
                                        // "10.E+0", is rejected.
                                        if (dig == 0) {
                                                throw new NumberFormatException(
                                                                "Wrong canonical encoding: zero before dot is not permitted");
                                        }
                                        mContains |= C_MARK;
                                        mDecimalPos = i; // decimal mark position
                                        mode = 3;
                                        break;
                                }
                                // Falls through
                        case 3: // scan the fraction
                                // The canonical form allows no fraction digits, so only the
                                // exponent marker may follow the dot.
                                if (Character.isDigit(ch)) {
                                        throw new NumberFormatException(
                                                        "Wrong canonical encoding: digit after dot is not permitted");
                                }
                                // falls through
                        case 4: // scan the exponent marker
                                if (ch != 'E') {
                                        throw new NumberFormatException();
                                } else {
                                        mContains |= C_EXP; // exponent marker detected
                                        mode = 5;
                                        break;
                                }
                        case 5: // scan the exponent +/-
                                mode = 6;
                                if (ch == MINUS) {
                                        mContains |= C_EXP_NEG;
                                        break;
                                }
                                if (ch == PLUS) {
                                        plus = true;
                                        break;
                                }
                                // Falls through
                        case 6: // scan the exponent
                                if (Character.isDigit(ch)) {
                                        if (Character.digit(ch, 10) == 0) {
                                                // Without '+', a leading 0 in the exponent is
                                                // rejected. With '+', the only accepted exponent is
                                                // a single 0 as the last character, so "E+0" passes
                                                // while "E+00" and "E+5" throw.
                                                if (!plus) {
                                                        throw new NumberFormatException(
                                                                        "Wrong canonical encoding: leading zeroes in exponent are not permitted");
                                                } else {
                                                        if (i < len - 1) {
                                                                throw new NumberFormatException(
                                                                                "Wrong canonical encoding: only E+0 is allowed");
                                                        }
                                                }
                                        } else {
                                                if (plus) {
                                                        throw new NumberFormatException(
                                                                        "Wrong canonical encoding: only E+0 is allowed");
                                                }
                                        }
                                        // Mode 7 takes the remaining exponent digits; mExpStart is
                                        // set only once, at the first digit.
                                        mode = 7;
                                        mExpStart = i;
                                        mExpDigits++; // number of exponent digits
                                        break;
                                }
                                throw new NumberFormatException();
                        case 7:
                                if (Character.isDigit(ch)) {
                                        dig = Character.digit(ch, 10);
                                        if ((dig >= 0) && (dig <= 9)) {
                                                mExpDigits++; // number of exponent digits
                                                break;
                                        }
                                }
                                throw new NumberFormatException();
                        }
                }
                if (mDigits > 0) {
                        mContains |= C_DIGIT; // we have digits in the mantissa
                }
                if (mExpDigits > 0) {
                        mContains |= C_EXP_DIG; // we have digits in the exponent
                }

                // the scale only has a meaning for mixed representations
                if (hasDecimalMark() && mDigits > 0) {
                        mScale = mFirstDigit + mDigits - mDecimalPos;
                }
                if (hasExponent()) {
                        return cNR3;
                }
                if (hasDecimalMark()) {
                        return cNR2;
                }
                return cNR1;
        }

        /**
         * Normalize the value removing trailing zeroes from the mantissa.
         */
        public void normalize() {
                // An all-zero mantissa returns early, since the loop would otherwise strip every
                // digit. Once the last digit is non-zero, repeated calls change nothing.
                if (isZero() || (mDigits <= 0)) {
                        return;
                }
                // When a mark lies inside the span, mFirstDigit + mDigits already points at the
                // last digit; without a mark it is one past it. For "12.30", 0 + 4 = 4, the final
                // '0'.
                int i = mFirstDigit + mDigits; // starting from end-of-mantissa
                if (!hasDecimalMark()) {
                        i--;
                }
                // Reduce (number of mantissa digits) and decrease (scale) while the last
                // mantissa digit is zero
                while (mDigits > 0) {
                        char ch = mValue.charAt(i);
                        if ((ch == DOT) || (ch == COMMA)) {
                                i--;
                                continue;
                        }
                        int dig = Character.digit(ch, 10);
                        if (dig != 0) {
                                break;
                        }
                        i--;
                        mDigits--;
                        mScale--;
                }
        }

        /**
         * Check if the Real string contains digits.
         *
         * @return true if the Real contains at least one digit.
         */
        public final boolean hasDigits() {
                return (mContains & C_DIGIT) != 0;
        }

        /**
         * Check if the Real string contains exponent digits.
         *
         * @return true if the Real contains at least one exponent digit.
         */
        public final boolean hasExpDigits() {
                return (mContains & C_EXP_DIG) != 0;
        }

        /**
         * Check if the Real string contains an exponent.
         *
         * @return true if the Real contains an exponent.
         */
        public final boolean hasExponent() {
                return (mContains & C_EXP) != 0;
        }

        /**
         * Check if the Real contains a decimal mark.
         *
         * @return true if the Real contains a decimal mark.
         */
        public final boolean hasDecimalMark() {
                return (mContains & C_MARK) != 0;
        }

        /**
         * Check if the mantissa of the Real is zero.
         *
         * @return true if the mantissa is zero.
         */
        public final boolean isZero() {
                return !mNonZero;
        }

        /**
         * Get the mantissa of the Real number. The mantissa represented in this
         * string form is written as digits without leading zeros and without a
         * decimal mark, preceded by a minus sign if the number is negative.
         *
         * @return the mantissa digits of the Real number.
         */
        public final String getMantissa() {
                return getMantissa(false);
        }

        /**
         * Get the mantissa of the Real number with or without a sign. The mantissa
         * represented in this string form is written as digits without leading
         * zeros and without a decimal mark.
         *
         * @param omitSign flag if the returned mantissa shall not include the sign
         * @return the mantissa digits of the Real number and optionally with a sign.
         */
        private String getMantissa(boolean omitSign) {
                if ((mDigits <= 0) || isZero()) {
                        // Zero keeps its sign so that compareTo and toString can tell "-0" from
                        // "0".
                        return ((mContains & C_NEG) != 0) ? "-0" : "0";
                }

                int beg = mFirstDigit; // position of the first mantissa character
                int len = mDigits; // the length of the integer part
                int fracStart = -1; // start of the fractional part
                int frac = 0; // the length of the fractional part
                if (hasDecimalMark()) {
                        // The mark comes before the first digit, as in "0.0520". Fraction zeros
                        // before the first non-zero digit are skipped (z = 1), giving "520" with
                        // scale 4.
                        if (mFirstDigit == mDecimalPos) {
                                fracStart = beg + 1;
                                int z = 0;
                                for (; (z < mDigits)
                                                && (Character.digit(mValue.charAt(fracStart), 10) == 0); z++, fracStart++) {
                                        // skip the leading zeroes.
                                }
                                frac = mDigits - z;
                                len = 0;
                        } else {
                                len = mDecimalPos - mFirstDigit;
                                // After normalize() the trailing integer zeros are no longer
                                // counted, so the mark can lie past the last kept digit.
                                // Normalizing "120." gives len 3, which is clamped to 2, so the
                                // mantissa is "12".
                                if (len > mDigits) {
                                        len = mDigits;
                                }
                                fracStart = mDecimalPos + 1;
                                frac = mDigits - len;
                        }

                }

                // determine the length of the buffer needed to contain the mantissa
                StringBuilder sb = new StringBuilder(len + frac + 1);
                // omitSign lets toString place the sign itself, ahead of "0." or of the padding
                // zeros.
                if (!omitSign && ((mContains & C_NEG) != 0)) {
                        sb.append('-');
                }
                if (len > 0) { // mantissa integer part
                        sb.append(mValue, beg, beg + len);
                }
                if (frac > 0) { // mantissa fractional part
                        sb.append(mValue, fracStart, fracStart + frac);
                }
                return sb.toString();
        }

        /**
         * Get the position of the decimal point. The function returns -1 if there is no
         * decimal mark in the Real number.
         *
         * @return the position of the decimal mark.
         */
        public final int getDecimalMarkPosition() {
                return mDecimalPos;
        }

        /**
         * Get the exponent of the Real number. The exponent part is written without
         * leading zeros and with a minus sign if negative. If no exponent then return
         * "0".
         *
         * @return the exponent of the Real number.
         */
        public final String getExponent() {
                if (!hasExponent() || (mExpDigits <= 0)) {
                        return "0";
                }

                int z = 0;
                // Leading exponent zeros are stripped, and an all-zero exponent, even "-00",
                // becomes "0" without a sign.
                for (; (z < mExpDigits)
                                && (Character.digit(mValue.charAt(mExpStart + z), 10) == 0); z++) {
                        // skip leading zeros in the exponent
                }
                if (z < mExpDigits) {
                        if ((mContains & C_EXP_NEG) != 0) {
                                return "-" + mValue.substring(mExpStart + z, mExpStart + mExpDigits);
                        }
                        return mValue.substring(mExpStart + z, mExpStart + mExpDigits);
                }
                return "0";
        }

        /**
         * Get the exponent of the Real number. The exponent part is written without
         * leading zeros and with a minus sign if negative. Takes into account the scale
         * of the fractional part. If no exponent then return the negated scale.
         *
         * @return the exponent of the Real number.
         */
        public final String getScaledExponent() {
                String exp = getExponent();
                int scale = getScale();
                // With no exponent, or an all-zero one, the result is just the negated scale;
                // "12.345" gives "-3".
                if (exp.equals("0")) {
                        return Integer.toString(-scale);
                }
                if (scale == 0) {
                        return exp;
                }
                int l = exp.length();
                // MAX_DIGITS is 19. An unsigned string that long, or a signed one longer, may not
                // fit in a long, so BigInteger does the subtraction. A 19-character string
                // starting with '-' has only 18 digits and fits.
                if ((l >= MAX_DIGITS) && ((exp.charAt(0) != MINUS) || (l > MAX_DIGITS))) {
                        BigInteger bigExp = new BigInteger(exp);
                        BigInteger bigScale = new BigInteger(Integer.toString(scale));
                        bigExp = bigExp.subtract(bigScale);
                        return bigExp.toString();
                }
                long lngExp = Long.parseLong(exp);
                return Long.toString(lngExp - scale);
        }

        /**
         * Get the number of digits following a decimal separator in a mixed NRx
         * representation. The function returns <code>0</code> if there is no decimal
         * point in the Real number.
         *
         * @return the scale of the Real number
         */
        public final int getScale() {
                return mScale;
        }

        /**
         * Get the format of the input Real string can be NR1, NR2, or NR3.
         *
         * @return the Real string format.
         */
        public final int getFormat() {
                return mFormat;
        }

        /**
         * Compare this value with another (other) <code>NRxReal</code> instance.
         *
         * @param other is the <code>NRxReal</code> instance to compare.
         * @return -1, 0 or 1 as this <code>NRxReal</code> instance is numerically
         *         smaller than, equal to, or larger than the other <code>NRxReal</code>
         *         instance.
         */
        public int compareTo(NRxReal other) {
                // Two zeros differ only by sign: -0 ranks below 0, and zeros with the same sign
                // are equal.
                if (isZero() && other.isZero()) {
                        int rc = 0;
                        if ((mContains & C_NEG) != 0) {
                                rc--;
                        }
                        if ((other.mContains & C_NEG) != 0) {
                                rc++;
                        }
                        return rc;
                }

                BigInteger m1 = new BigInteger(getMantissa());
                BigInteger m2 = new BigInteger(other.getMantissa());

                // Integer.parseInt throws NumberFormatException when the scaled exponent is
                // outside the int range.
                int e1 = Integer.parseInt(getScaledExponent());
                int e2 = Integer.parseInt(other.getScaledExponent());

                // Each value becomes its mantissa times ten to its scaled exponent, so differing
                // scales and exponents compare numerically; "1.5E1" and "15" both become 15.
                BigDecimal bd1 = new BigDecimal(m1).scaleByPowerOfTen(e1);
                BigDecimal bd2 = new BigDecimal(m2).scaleByPowerOfTen(e2);
                return bd1.compareTo(bd2);
        }

        /**
         * Convert the string representing this Real number into string representing
         * standard (plain) form without an exponent-scale. Trailing zeroes are
         * preserved.
         *
         * @return a string representing the NRxReal in a plain form.
         */
        @Override
        public String toString() {
                if ((mDigits <= 0) || isZero()) {
                        return ((mContains & C_NEG) != 0) ? "-0" : "0";
                }

                // NR1 and NR2 input is returned exactly as given, including leading spaces, '+',
                // comma and zeros, and normalize() has no effect on it.
                if (mFormat != cNR3) {
                        return mValue;
                }

                // extract the Real string representing the mantissa
                String mantissa = getMantissa(true);
                // exp10 is the number of mantissa digits that belong after the point. For "1.5E3",
                // scale 1 minus 3 gives -2, so "15" gets two zeros and becomes "1500".
                // Integer.parseInt throws NumberFormatException for an exponent outside the int
                // range.
                int exp10 = mScale - Integer.parseInt(getExponent());
                if (exp10 == 0) {
                        return ((mContains & C_NEG) != 0) ? ("-" + mantissa) : mantissa;
                }
                // point is where the decimal point falls among the mantissa digits. For "12.5E-1",
                // exp10 is 2 and point is 3 - 2 = 1, giving "1.25". For "5E-3", point is 1 - 3 =
                // -2, giving "0." plus two zeros, "0.005".
                int point = mantissa.length() - exp10;
                if (point == 0) {
                        return (((mContains & C_NEG) != 0) ? "-0." : "0.") + mantissa;
                }

                StringBuffer sb;
                if (point > 0) {
                        sb = new StringBuffer(mantissa);
                        for (int i = 0; i < -exp10; i++) {
                                sb.append('0');
                        }
                        if (mantissa.length() > point) {
                                sb.insert(point, '.');
                        }
                        if ((mContains & C_NEG) != 0) {
                                sb.insert(0, '-');
                        }
                } else {
                        // The buffer has room for "-0.", the -point padding zeros and the
                        // mantissa.
                        sb = new StringBuffer(3 - point + mantissa.length());
                        sb.append(((mContains & C_NEG) != 0) ? "-0." : "0.");
                        for (int i = 0; i < -point; i++) {
                                sb.append('0');
                        }
                        sb.append(mantissa);
                }
                return sb.toString();
        }
}
