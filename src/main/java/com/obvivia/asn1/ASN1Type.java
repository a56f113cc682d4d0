package com.obvivia.asn1;

import java.io.Serializable;

/**
 * Implemented by all ASN.1 type classes to provide methods for
 * determining and obtaining data for that type.
 */
public interface ASN1Type extends Serializable {
	
	/**
     * Create new instance of <code>AbstractData</code> object.
     * @return AbstractData An instance of the <code>AbstractData</code> class.
     */
    AbstractData newInstance();
   
}
