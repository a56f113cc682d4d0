/*
 * Encodes and decodes ASN.1 BIT STRING values for the XER coder in two forms: a run of '0'/'1'
 * characters, or a series of bit names. The names are written either as empty elements or, under
 * modified-encoding or text instructions, as list items. decode peeks one token or character to
 * pick the form. It then either packs binary digits most significant first into bytes or collects
 * named bits into a BitBuffer, and stores the result on the BitString. encode uses names only when
 * every set bit up to the last one has a named-bit entry, and writes digits otherwise.
 */
package com.obvivia.coders.exer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.BitString;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.BitStringInfo;
import com.obvivia.metadata.MemberList;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.metadata.XTags;
import com.obvivia.util.BitTool;
import com.obvivia.util.ExceptionDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class EXerBitString extends EXerPrimitive {

    /**
     * Shared instance returned by getInstance; the class keeps no instance fields, so one object
     * serves every call.
     */
    static EXerPrimitive c_primitive = new EXerBitString();

    /**
     * Traces the word empty when nbBits is zero, otherwise the bits; nbSignificant is a byte
     * count, scaled by 8 for Debug.debugBits, and output is capped by the coder's trace limit.
     */
    protected void debugBits(byte[] data, int nbBits, int nbSignificant,
            EXerCoder coder) {
        int traceLimit = coder.traceLimit();
        if (nbBits == 0)
            coder.trace(new EXerTraceContents("empty"));
        else
            coder.trace(new EXerTraceContents(Debug.debugBits(data, 0, nbBits,
                    8 * nbSignificant, traceLimit, false)));
    }

    protected AbstractData decode(EXerCoder coder, AbstractData data,
            TypeInfo info, EXerReader rd) throws DecoderException, IOException {
        BitString bs = (BitString) data;
        BitStringInfo bsi = (BitStringInfo) info;
        int tokenType = 0;
        int nextChar;
        int flg = 0;
        boolean namedBits = false;
        XTags tg = coder.getXERInstructions(info);

        boolean isEmpty = coder.isEmptyContent() && !coder.decodingAttribute();
        // asBinString holds outside a list when no XER instruction asks for modified encodings or
        // text; then named bits arrive as empty element tags, otherwise as text tokens.
        boolean asBinString = !coder.isInList()
                && (tg == null || (!tg.isModifiedEncodings() && !tg.isText()));
        if (!isEmpty) {
            if (asBinString) {
                // token 9: named bit elements follow, token 8: no content
                tokenType = coder.nextToken(rd, 8);
                if (tokenType == 9) {
                    namedBits = true;
                } else if (tokenType == 8) {
                    isEmpty = true;
                }
                // The peeked token is pushed back so that the digit loop or the tag reader below
                // sees it again.
                coder.pushbackToken();
            } else {
                nextChar = coder.getNextChar(rd, "BIT STRING", flg);
                // In text form the first character decides: anything but '0' or '1' starts a bit
                // name, and -1 means there is no content, which makes an empty value.
                if (nextChar != '0' && nextChar != '1')
                    namedBits = true;
                if (nextChar == -1)
                    isEmpty = true;
                else
                    coder.pushbackToken();
            }
        }
        // Empty values get a zero-length array and zero bits rather than null.
        if (isEmpty) {
            bs.setValue(new byte[0], 0);
            if (coder.tracingEnabled())
                coder.trace(new EXerTraceContents("empty"));
            return bs;
        }
        if (!namedBits) {
            byte[] buf;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int totalBits = 0;
            int b = 0;
            int nc0 = 0;
            // Inside a list, flag 1 is passed to getNextChar and whitespace may end the value.
            boolean inList = coder.isInList();
            if (inList)
                flg |= 1;
            while ((nextChar = coder.getNextChar(rd, "BIT STRING", flg)) != -1
                    && EXerChars.isWhitespace(nextChar))
                ;
            // Bits are packed most significant first, and after eight digits the byte is written
            // and the counter restarts; for example "10110" leaves nc0 = 5 and b = 0b10110 (22).
            while (nextChar != -1 && (nextChar == '0' || nextChar == '1')) {
                nc0++;
                totalBits++;
                int val = Character.digit((char) nextChar, 2);
                b = (b << 1) + (nextChar == '0' ? 0 : 1);
                if (nc0 == 8) {
                    baos.write(b);
                    b = nc0 = 0;
                }
                nextChar = coder.getNextChar(rd, "BIT STRING", flg);
            }
            // Only whitespace inside a list may stop the digits; any other non-digit raises an
            // invalid-binary-digit error, while -1 simply ends the value.
            if (inList && EXerChars.isWhitespace(nextChar))
                ;
            else if (nextChar != -1)
                throw new DecoderException(
                        ExceptionDescriptor._xml_invalid_bin_digit, null,
                        String.valueOf((char) nextChar));
            // A partial last byte is shifted left so its low bits are zero: the 22 above becomes
            // 0b10110000 (0xB0), and totalBits = 5 records that only five bits count.
            if (nc0 > 0) {
                for (; nc0 < 8; nc0++)
                    b = b << 1;
                baos.write(b);
            }
            buf = baos.toByteArray();
            bs.setValue(buf, totalBits);
            if (coder.tracingEnabled()) {
                debugBits(bs.byteArrayValue(), totalBits, buf.length, coder);
            }
            return bs;
        }
        // named bits
        String nv = null;
        MemberList ml = null;
        // Names come from the XER name list when one is given, else from the type's named bits;
        // with neither, nms is 0 and any name is rejected.
        if (tg != null && tg.hasNamelist())
            ml = tg.getProperties().getXMLNames();
        else
            ml = bsi.getNamedBits();
        int nms = ml == null ? 0 : ml.count();
        BitBuffer bb = new BitBuffer();
        // Reads one name per pass until no tag is found (or, in text form, an empty string is
        // returned), so a run of names forms the value.
        do {
            // read either START tag or END tag
            if (asBinString) {
                ETokenizer.Tag t = coder.decodeEmptyElementTagList(rd);
                if (t != null) {
                    // A tag carrying a namespace is not taken as a bit name and is rejected.
                    if (t.getNamespace() != null)
                        throw new DecoderException(
                                ExceptionDescriptor._xml_not_named_value, null,
                                null);
                    nv = t.getName();
                } else
                    nv = null;
            } else {
                nv = coder.getString(rd, 128);
                if (nv.equals(""))
                    nv = null;
            }
            if (nv != null) {
                // search named value
                int i;
                // Linear search by name; the member's value is the bit number, and a repeated name
                // just sets the same bit again.
                for (i = 0; i < nms; i++) {
                    if (nv.equals(ml.getMember(i).getName())) {
                        bb.setBit((int) ml.getValue(i));
                        break;
                    }
                }
                if (i == nms) // value not found
                    throw new DecoderException(
                            ExceptionDescriptor._xml_not_named_value, null,
                            null);
            }
        } while (nv != null);
        // Length and significant bit count follow the highest bit set, not the order in which the
        // names arrived.
        bs.setValue(bb.getBytes(), bb.nbSignificantBits());
        return bs;
    }

    protected void encode(EXerCoder coder, AbstractData data, TypeInfo info,
            EXerWriter wt) throws EncoderException {
        try {
            boolean namedBits = false;
            BitString bs = (BitString) data;
            BitStringInfo bsi = (BitStringInfo) info;
            XTags tg = null;
            MemberList nbl = null;
            long expectedBits = bs.getSize();
            tg = coder.getXERInstructions(info);
            // Names are only tried outside attributes and lists, and only if the type declares
            // named bits; trailing zero bits are dropped first, so expectedBits ends just after
            // the last set bit.
            if (tg == null || !tg.isAttribute()) {
                if (!coder.isInList() && bsi.hasNamedBits()) {
                    expectedBits = BitTool.truncateTrailingZeroes(bs);
                    namedBits = true;

                    nbl = bsi.getNamedBits();
                    // Any set bit without a named-bit entry forces the 0/1 form; expectedBits
                    // keeps its truncated length, so that form then also omits trailing zeros.
                    for (int i = 0; i < expectedBits; i++) {
                        if (bs.getBit(i) && nbl.getIndex(i) == -1) {
                            // need to revert back to binstring encoding -
                            // missing named bit
                            namedBits = false;
                            break;
                        }
                    }
                }
            }
            // (expectedBits + 7) >> 3 rounds up to whole bytes: 13 bits give 2.
            if (coder.tracingEnabled())
                debugBits(bs.byteArrayValue(), (int) expectedBits,
                        (int) ((expectedBits + 7) >> 3), coder);
            if (namedBits) {
                boolean asList = false;
                if (tg != null) {
                    // The check above used the type's named bits, but output names come from the
                    // XER name list when one is present.
                    if (tg.hasNamelist())
                        nbl = tg.getProperties().getXMLNames();
                    asList = tg.isModifiedEncodings()
                            || tg.isText();
                }
                boolean outList = false;
                int emptyOnes = 0;
                for (int i = 0; i < expectedBits; i++) {
                    if (bs.getBit(i)) {
                        // need to produce name
                        String s = nbl.getMemberName(i);
                        // Modified-encoding or text instructions write names as separated list
                        // items; otherwise each name becomes an empty element.
                        if (asList) {
                            if (outList)
                                wt.writeListSeparator();
                            else
                                outList = true;
                            wt.startListItem();
                            wt.characters(s);
                            wt.endListItem();
                        } else {
                            wt.emptyElement(s, null);
                        }
                        emptyOnes++;
                    }
                }
            } else {
                // save as bit string
                for (int i = 0; i < expectedBits; i++)
                    wt.characters(bs.getBit(i) ? '1' : '0');
            }
        } catch (Exception e) {
            // Any failure, including one from the writer, is rethrown as an EncoderException.
            throw EncoderException.wrapException(e);
        }
    }

    static EXerPrimitive getInstance() {
        return c_primitive;
    }

    /**
     * Growable bit array for named-bit decoding: bit 0 is the high bit of byte 0, mBufSize counts
     * bytes up to the highest one touched, and mSignificant is one past the highest bit set.
     */
    static class BitBuffer {

        byte[] mBuffer = new byte[4];
        int mBufSize = 0;
        int mSignificant = 0;
        private static final int cEXTRA_SIZE = 4;

        BitBuffer() {
        }

        /**
         * Returns a copy trimmed to mBufSize, so spare capacity in mBuffer is not passed on.
         */
        byte[] getBytes() {
            byte[] b = new byte[mBufSize];
            System.arraycopy(mBuffer, 0, b, 0, mBufSize);
            return b;
        }

        int nbBytes() {
            return mBufSize;
        }

        int nbSignificantBits() {
            return mSignificant;
        }

        void setBit(int nbit) {
            int bnb = nbit / 8; // byte number ... from 0
            int nob = 7 - (nbit % 8); // bit number ... 0 for the LSB
            // When the byte index passes the array end, a new array of nbit + 5 bytes replaces it
            // with the old bytes copied in; for nbit = 40, bnb = 5 exceeds length 4 and the new
            // length is 45.
            if (bnb >= mBuffer.length) {
                int newSize = nbit; // max buffer size
                byte[] b = new byte[1 + newSize + cEXTRA_SIZE];
                System.arraycopy(mBuffer, 0, b, 0, mBuffer.length);
                mBuffer = b;
            }
            if (nbit >= mSignificant)
                mSignificant = nbit + 1;
            if (bnb >= mBufSize)
                mBufSize = bnb + 1;
            // For nbit = 10: bnb = 1 and nob = 5, so mask 0x20 is set in byte 1, mBufSize becomes
            // at least 2 and mSignificant at least 11.
            mBuffer[bnb] |= (1 << nob);
        }
    }
}
