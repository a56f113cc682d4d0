package com.obvivia.coders.ber;

import com.obvivia.coders.EncoderException;
import com.obvivia.util.ExceptionDescriptor;

/**
 * Writes UTF-8 encoded characters right-aligned into a byte array.
 */
public abstract class BerUTF8Writer
{

	/**
	 * Encodes a character using UTF-8 BER rules and writes it to a byte array.
	 * The end index specifies the end pointer, which is position one past
	 * the last place in the array where the character should go.
	 * 
	 * @param chr
	 *            the character value
	 * @param end
	 *            one past the position in the output array where the last
	 *            byte of the UTF-8 encoding will be written
	 * @param buf
	 *            the byte array to write to
	 * @return the number of bytes the character took up in the byte array
	 * @throws EncoderException if the character cannot be converted
	 */
	public static int writeCharRightAligned(int chr, int end, byte[] buf)
	throws EncoderException
	{
		// For example, 0xE9 is written as C3 A9: 0xE9 >> 6 = 3 gives 0xC3, and 0xE9 & 0x3F = 0x29
		// gives 0xA9.
		if (chr <= 0x000007FF)
		{
			// 2 bytes: up to 11 bits

			// <110>00aaa bbbbbbbb (b 8 bits are stored first)
			//   byte 1     byte 2

			buf[end - 2] = (byte)(0xC0 | (chr >> 6));
			buf[end - 1] = (byte)(0x80 | (chr & 0x0000003F));
			return 2;
		}
		// This matches surrogates, 0xFFFE-0xFFFF and everything above 0xFFFF. Values from 0x800 to
		// 0xD7FF and from 0xE000 to 0xFFFD fall through to the 3-byte form.
		if ((chr >= 0x0000D800)
			&& ((chr <= 0x0000DFFF) || (chr >= 0x0000FFFE)))
		{
			// range 0x0000D800-0x0000DFFF is used for surrogate pairs outside BMP
			// range 0x0000FFFE-0x0000FFFF is invalid
			if (chr <= 0x0000FFFF)
				throw new EncoderException(ExceptionDescriptor._UTF8_bad_conversion, null);

			// For example, 0x1F600 gives F0 9F 98 80.
			if (chr <= 0x001FFFFF) // 4 bytes: 21 bits needed
			{
				// <11110>aaa bbbbbbbb cccccccc dddddddd
				//         byte 1   byte 2   byte 3   byte 4

				buf[end - 4] = (byte)(0xF0 | (chr >> 18));
				buf[end - 3] = (byte)(0x80 | ((chr >> 12) & 0x0000003F));
				buf[end - 2] = (byte)(0x80 | ((chr >> 6) & 0x0000003F));
				buf[end - 1] = (byte)(0x80 | (chr & 0x0000003F));
				return 4;
			}
			else if (chr <= 0x03FFFFFF) // 5 bytes: 26 bits needed
			{
				// <111110>aa bbbbbbbb cccccccc dddddddd eeeeeeee
				//         byte 1   byte 2   byte 3   byte 4   byte 5

				buf[end - 5] = (byte)(0xF8 | (chr >> 24));
				buf[end - 4] = (byte)(0x80 | ((chr >> 18) & 0x0000003F));
				buf[end - 3] = (byte)(0x80 | ((chr >> 12) & 0x0000003F));
				buf[end - 2] = (byte)(0x80 | ((chr >> 6) & 0x0000003F));
				buf[end - 1] = (byte)(0x80 | (chr & 0x0000003F));
				return 5;
			}
			else // 6 bytes: 31 bits needed
			{
				// <1111110>a bbbbbbbb cccccccc dddddddd eeeeeeee ffffffff
				//          byte 1   byte2   byte3   byte4   byte5   byte6

				buf[end - 6] = (byte)(0xFC | (chr >> 30));
				buf[end - 5] = (byte)(0x80 | ((chr >> 24) & 0x0000003F));
				buf[end - 4] = (byte)(0x80 | ((chr >> 18) & 0x0000003F));
				buf[end - 3] = (byte)(0x80 | ((chr >> 12) & 0x0000003F));
				buf[end - 2] = (byte)(0x80 | ((chr >> 6) & 0x0000003F));
				buf[end - 1] = (byte)(0x80 | (chr & 0x0000003F));
				return 6;
			}
		}
		// 3 bytes: range 0x00000800 - 0x0000FFFF
		// <1110>aaaa bbbbbbbb cccccccc
		//         byte 1   byte 2   byte 3
		buf[end - 3] = (byte)(0xE0 | (chr >> 12));
		// & binds tighter than |, so only the shifted value is masked to six bits.
		buf[end - 2] = (byte)(0x80 | (chr >> 6) & 0x0000003F);
		buf[end - 1] = (byte)(0x80 | (chr & 0x0000003F));
		return 3;
	}

}
