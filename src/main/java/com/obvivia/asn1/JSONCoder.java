package com.obvivia.asn1;

import com.obvivia.coders.json.JsonCoder;

/**
 * The same JsonCoder class serves as encoder and decoder. All options below are set on the encoder
 * only.
 */
public final class JSONCoder extends Coder implements XMLCoder
{
	public static final String ID = "JSON Encoding Rules (JSON) Coder";
	
	protected JSONCoder() {
		super();
	}

	protected JSONCoder(ASN1Project proj) {
		super(proj);
	}

	@Override
	protected com.obvivia.coders.Coder createEncoder(ASN1Project proj) {
		return new JsonCoder(proj);
	}
	
	@Override
	protected com.obvivia.coders.Coder createDecoder(ASN1Project proj) {
		return new JsonCoder(proj);
	}
	
	/**
     * Enables compact format of JSON encoding
     */
	@Override
	public void enableCompact() {
		// Option bit 128 is toggled by this pair of methods only, so the two must keep the same
		// constant.
		mEncoder.setOption(com.obvivia.coders.Coder.cCOMPACT);
	}

	/**
     * Disables compact format of JSON encoding
     */
	@Override
	public void disableCompact() {
		mEncoder.clearOption(com.obvivia.coders.Coder.cCOMPACT);	
	}
	
	/**
     * Disables encoding of absent components into JSON text.
     */
	@Override
	public void disableEncodingOfAbsentComponents() {
		// Bit 4096 is toggled by the absent-components pair.
		mEncoder.clearOption(com.obvivia.coders.Coder.cJSON_ENCODE_ABSENT_COMPONENTS);
	}

	/**
     * Enables encoding of absent components into JSON text.
     */
	@Override
	public void enableEncodingOfAbsentComponents() {
		mEncoder.setOption(com.obvivia.coders.Coder.cJSON_ENCODE_ABSENT_COMPONENTS);
	}
	
	/**
     * Disables encoding of implied values into JSON text.
     */
	@Override
	public void disableEncodinOfImpliedValues() {
		// Bit 8192 is toggled by the implied-values pair. The method name has to match the one it
		// overrides.
		mEncoder.clearOption(com.obvivia.coders.Coder.cJSON_ENCODE_IMPLIED_VALUES);
	}

	/**
     * Enables encoding of implied values into JSON text.
     */
	@Override
	public void enableEncodingOfImpliedValues() {
		mEncoder.setOption(com.obvivia.coders.Coder.cJSON_ENCODE_IMPLIED_VALUES);	
	}

     /**
     * Enables encoding of contained ASN.1 data into JSON text
     * as text.
     */
    public void encodeContainedValuesAsText() {
    	// Bit 16384 set means text and cleared means hex, so these two methods undo each other.
    	mEncoder.setOption(com.obvivia.coders.Coder.cJSON_ENCODE_CONTAINED_VALUES_AS_TEXT);
    }

    /**
     * Enables encoding of contained ASN.1 data into JSON text
     * using hex string.
     */
    public void encodeContainedValuesAsHex() {
		mEncoder.clearOption(com.obvivia.coders.Coder.cJSON_ENCODE_CONTAINED_VALUES_AS_TEXT);
    }

    /**
     * Disable pdu wrapping.
     *
     */
    @Deprecated
    public void disablePduWrapping() {
    }

    /**
     * Enable pdu wrapping.
     *
     */
    @Deprecated
    public void enablePduWrapping()
    {
         // Wrapping cannot be turned on. Only the disable call is accepted, as a no-op, and the
         // query always returns false.
         throw new UnsupportedOperationException( "Not supported." );
    }

    /**
     * Returns true if pdu wrapping is enable
     *
     * @return true if pdu wrapping is enabled and false otherwise.
     */
    @Deprecated
    public boolean isPduWrappingEnabled()
    {
    	return false;
    }

     /**
     * Disable contained values wrapping.
     *
     */
    @Deprecated
    public void disableContainedValuesWrapping()
    {
    }

    /**
     * Enable contained values wrapping.
     *
     */
    @Deprecated
    public void enableContainedValuesWrapping()
    {
         // Same rule as PDU wrapping: the disable call does nothing and the query is always false.
         throw new UnsupportedOperationException( "Not supported." );
    }

    /**
     * Returns true if contained values wrapping is enable
     *
     * @return true if contained values wrapping is enabled and false otherwise.
     */
    @Deprecated
    public boolean isContainedValuesWrappingEnabled()
    {
    	return false;
    }
    
    /**
     * Specifies the number of spaces / characters to use for indentation
     * for JSON encoding rules
     */
	@Override
	public void setIndentWidth(int indentWidth) {
		((JsonCoder)mEncoder).setIndentWidth(indentWidth);
		
	}

	/**
     * Return the number of spaces / characters to use for indentation
     * for JSON encoding rules
     */
	@Override
	public int getIndentWidth() {
		// Relies on mEncoder being the JsonCoder built in createEncoder.
		return ((JsonCoder)mEncoder).getIndentWidth();
	}
}
