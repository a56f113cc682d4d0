package com.obvivia.coders.xer;

import com.obvivia.asn1.AbstractData;
import com.obvivia.asn1.AbstractString32;
import com.obvivia.coders.Debug;
import com.obvivia.coders.DecoderException;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.TypeInfo;

import java.io.IOException;

/**
 * Instances of this <code>TypeCoder</code> handle the XER-specific behavior of
 * <code>ASN1String32's</code>.
 */
class XerString32 extends XerPrimitive
{
	// ---------------------------------------------------------------------------------------
    // Constructors
	// ---------------------------------------------------------------------------------------

	/**
	 * This constructor is <code>protected</code> to enforce its use of the singleton
	 * design pattern wherein the one instance is available statically.
	 */
	protected XerString32()
	{
		super();
	}

	// ---------------------------------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------------------------------

	public AbstractData decode(XerCoder p_coder, AbstractData p_instance,
		TypeInfo p_typeInfo, XerReader p_reader)

		throws DecoderException, IOException
	{
		// The decoded int array is stored with setValue, one character code per element.
		AbstractString32 stringInstance = (AbstractString32)p_instance;

		int[] value = p_coder.decodeString32(p_reader);
		stringInstance.setValue(value);

		return(stringInstance);
	} // decode

	// ---------------------------------------------------------------------------------------

	public void encode(XerCoder p_coder, AbstractData p_instance,
		TypeInfo p_typeInfo, XerWriter p_writer)
		throws EncoderException, IOException
	{
		AbstractString32 stringInstance = (AbstractString32)p_instance;

		// We just need to copy the characters.

		int n = stringInstance.getSize();

		// The trace is bounded by the coder's trace limit.
		if (p_coder.tracingEnabled())
		{
			int limit = p_coder.getTraceLimit();
			p_coder.trace(new XerTraceContents(Debug.debugWideChars(stringInstance.intArrayValue(), 0, n, limit)));
		}

		// Each character is handed to writeChar as a full int, so values above 0xFFFF reach it
		// whole.
		for (int i = 0; i < n; i++)
		{
			int c = stringInstance.getChar(i);
			p_coder.writeChar(c, p_writer);
		}
	} // encode

	// ---------------------------------------------------------------------------------------

	/**
	 * The singleton instance.
	 */
	public static XerString32 c_primitive = new XerString32();

} // XerString32
