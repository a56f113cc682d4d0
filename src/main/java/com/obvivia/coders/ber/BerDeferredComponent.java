/*
 * Writes only the contents octets of a value that is already fully BER-encoded, stripping its tag
 * and length header. encode parses the header with decodeTag and decodeLength, which read from a
 * stream over the same bytes and report how many octets each part used, the sign telling whether
 * the encoding is constructed or of indefinite length. The header is then skipped and, for an
 * indefinite length, the final two end-of-contents octets are left off.
 */
package com.obvivia.coders.ber;

import com.obvivia.coders.EncoderException;
import com.obvivia.util.ExceptionDescriptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BerDeferredComponent extends BerOpenType
{

    public static int encode(EncoderOutput output, byte[] encValue) throws EncoderException, IOException
    {
        int length = encValue.length;
        // An empty array has no header to parse and is rejected.
        if (length == 0)
        {
            throw new EncoderException(ExceptionDescriptor._zero_length_OpenType, null);
        }
        ByteArrayInputStream in = new ByteArrayInputStream(encValue);
        int tagOctets = decodeTag(in);
        boolean cons = tagOctets < 0;
        int lengthOctets = decodeLength(in, cons);
        boolean indef = lengthOctets < 0;
        if (tagOctets < 0)
        {
            tagOctets = -tagOctets;
        }
        if (lengthOctets < 0)
        {
            lengthOctets = -lengthOctets;
        }
        // For 30 80 02 01 05 00 00 there is one tag octet and one length octet, so hdrLength is 2
        // and length becomes 7 - 2 - 2 = 3, writing 02 01 05.
        int hdrLength = tagOctets + lengthOctets;
        length -= hdrLength;
        if (indef)
        {
            // Skip the end-of-contents octets.
            length -= 2;
        }
        output.write(encValue, hdrLength, length);
        // The count returned is the contents length written, not the full encoding length.
        return length;
    }
    
    // Returns the number of tag octets, negative for a constructed encoding.
    static int decodeTag(InputStream in) throws EncoderException, IOException
    {
        int b;
        boolean cons = false;
        int len = 0;

        b = in.read();
        len++;
        
        // Bit 0x20 of the first identifier octet marks a constructed encoding.
        if ((b & 0x20) != 0)
        {
            cons = true;
        }
        int tag = b & 0x1F;			// Get the tag value.
        // Five low bits all set means the tag number follows in base-128 octets, each with bit
        // 0x80 set except the last; the number is built only to check its size, since the octet
        // count is what is returned.
        if (tag == 0x1F)
        {
            tag = 0;
            do
            {
                b = in.read();
                len++;
                // If any of the top 8 bits are set, shifting by 7 would overflow the int, so the
                // tag is rejected.
                if ((tag & 0xFF000000) != 0)
                {
                    throw new EncoderException(ExceptionDescriptor._tag_too_long, null);
                }
                tag = (tag << 7) + (b & 0x7F);
            }
            while ((b & 0x80) != 0);
        }
        
        int v = len;
        if (cons)
        {
            v = -len;
        }
        return v;
    }
    
    // Returns the number of length octets, negative for an indefinite length.
    static int decodeLength(InputStream in, boolean cons) throws EncoderException, IOException
    {
        int n = 0;
        int len = 0;
        int b = in.read();
        len++;
        // Short form: a first octet below 0x80 is itself the length and takes one octet.
        if ((b & 0x80) == 0)
        {
            n = b;
        }
        else if (b == 0x80)
        {
            // Indefinite length.
            n = -1;
        }
        else
        {
            // Get length of value.
            b &= 0x7F;
            // Long form: the low seven bits give how many length octets follow, read big-endian;
            // 82 01 00 yields n = 256 and a return of 3.
            while (b > 0)
            {
                // Before each shift the top nine bits must be clear, so n stays a non-negative int
                // after the next octet is added.
                if ((n & 0xFF800000) != 0)
                {
                    throw new EncoderException(ExceptionDescriptor._length_too_long, null);
                }
                n = (n << 8) + in.read();
                len++;
                b--;
            }
        }
        int v = len;
        // n is -1 for the indefinite form, so the octet count comes back negated.
        if (n < 0)
        {
            v = -len;
        }
        return v;
    }

}
