/*
 * Encodes and decodes UTCTime values under PER by converting them to text with ASN1TimeFormat and
 * passing that text through the PerTime string routines. Separate coder flags choose canonical
 * formatting on encode and the canonical parser on decode. When constraints are enabled,
 * validateTime runs before encoding and after decoding. Time-specific exceptions are turned into
 * coder exceptions with matching descriptors.
 */
package com.obvivia.coders.per;

import com.obvivia.asn1.UTCTime;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.coders.InputBitStream;
import com.obvivia.coders.OutputBitStream;
import com.obvivia.util.ASN1TimeFormat;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;
import com.obvivia.util.ExceptionDescriptor;

public class PerUTCTime extends PerTime
{

    public static int encode(PerCoder perCoder, UTCTime utcTime, OutputBitStream outputStream)
        throws EncoderException
    {
        try
        {
            String timeStr;

            // Validation runs on the object before formatting, so a field out of range never
            // reaches the stream.
            if (perCoder.constraintsEnabled())
            {
                validateTime(utcTime);
            }

            if (perCoder.isCanonical())
            {
                timeStr = ASN1TimeFormat.formatCanonicalUTCTime(utcTime);
            }
            else
            {
                timeStr = ASN1TimeFormat.formatUTCTime(utcTime);
            }

            return encodeTime(perCoder, timeStr, outputStream);
        }
        catch (BadTimeValueException btve)
        {
            throw EncoderException.wrapException(new EncoderException(ExceptionDescriptor._bad_time,
                null, btve.getMessage()), btve);
        }
        catch (Exception e)
        {
            throw EncoderException.wrapException(e);
        }
    }

    public static UTCTime decode(PerCoder perCoder, InputBitStream inputStream, UTCTime utcTime)
        throws DecoderException
    {
        try
        {
            if (perCoder.isStrictCodingEnabled())
            {
                // Strict coding makes the parser require the canonical text form; the value the
                // parser returns replaces utcTime.
                utcTime = ASN1TimeFormat.parseCanonicalUTCTime(decodeTime(perCoder, inputStream), utcTime);
            }
            else
            {
                utcTime = ASN1TimeFormat.parseUTCTime(decodeTime(perCoder, inputStream), utcTime);
            }

            if (perCoder.constraintsEnabled())
            {
                validateTime(utcTime);
            }
            return utcTime;
        }
        catch (BadTimeValueException btve)
        {
            // Bad field values map to _bad_time and bad text maps to _inval_enc. These catches
            // must come before the general Exception catch, which wraps everything else.
            throw DecoderException.wrapException(new DecoderException(ExceptionDescriptor._bad_time,
                null, btve.getMessage()), btve);
        }
        catch (BadTimeFormatException btfe)
        {
            throw DecoderException.wrapException(new DecoderException(ExceptionDescriptor._inval_enc,
                null, btfe.getMessage()), btfe);
        }
        catch (Exception e)
        {
            throw DecoderException.wrapException(e);
        }
    }

    public static void skip(PerCoder perCoder, InputBitStream inputStream)
        throws DecoderException
    {
        try
        {
            // Skipping needs no parsing, so the text is passed over as a plain time string.
            PerTime.skipTime(perCoder, inputStream);
        }
        catch (Exception e)
        {
            throw DecoderException.wrapException(e);
        }
    }
}
