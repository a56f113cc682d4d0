/*
 * Supplies the UTCTime hooks for the shared XerTime encode path; encode itself only delegates.
 * formatTime and parseTime convert between UTCTime values and text through ASN1TimeFormat. Both
 * cast their argument to UTCTime, so another AbstractTime subtype throws ClassCastException.
 * c_primitive is one shared instance.
 */
package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractTime;
import com.obvivia.asn1.UTCTime;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.TypeInfo;
import com.obvivia.util.ASN1TimeFormat;
import com.obvivia.util.BadTimeFormatException;
import com.obvivia.util.BadTimeValueException;

import java.io.IOException;

public class XerUTCTime extends XerTime
{
	public void encode(XerCoder coder, AbstractData value, TypeInfo tinfo, XerWriter writer)
		throws EncoderException, IOException
	{
		super.encode(coder,value,tinfo,writer);
	}


	final String formatTime(AbstractTime t)
		throws BadTimeValueException
	{
		UTCTime ut	= (UTCTime)t;
		return ASN1TimeFormat.formatUTCTime(ut);
	}


	final AbstractTime parseTime(String buf, AbstractTime dest)
		throws BadTimeFormatException
	{
		return ASN1TimeFormat.parseUTCTime(buf, (UTCTime)dest);
	}


	public static XerUTCTime c_primitive = new XerUTCTime();
}
