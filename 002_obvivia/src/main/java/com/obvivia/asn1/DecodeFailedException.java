/*
 * Failure type declared by decode operations. The public constructor copies reason, message, flags
 * and both traces from another VisitorException; getDecodedData returns null and cleanup does
 * nothing here.
 */
package com.obvivia.asn1;

import com.obvivia.util.ExceptionDescriptor;

public class DecodeFailedException extends VisitorException {
	protected DecodeFailedException(String amessage, ExceptionDescriptor adescriptor, String afilename) {
		super(amessage, adescriptor, afilename);
	}

	protected DecodeFailedException(int areason, String amessage, int aflags) {
		super(areason, amessage, aflags);
	}

	public DecodeFailedException(VisitorException e) {
		super(e.getReason(), e.getMessage(), e.getFlags());
		fillInContextTrace(e.getContextTrace());
		fillInBackTrace(e.getBackTrace());
	}

	public void cleanup() {}

	public AbstractData getDecodedData() {
		return null;
	}
}
