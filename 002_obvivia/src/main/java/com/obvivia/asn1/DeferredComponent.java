/*
 * Open-type component that carries its value as encoded bytes or as a decoded object. decode runs
 * the given coder over the stored bytes and keeps the result as the decoded value. encode runs the
 * coder over the decoded value and keeps the bytes it produces.
 */
package com.obvivia.asn1;

import com.obvivia.metadata.DeferredComponentInfo;
import com.obvivia.metadata.QName;
import com.obvivia.metadata.TypeInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class DeferredComponent extends OpenType {
	private static final TypeInfo c_typeinfo = new DeferredComponentInfo(null, new QName("com.obvivia.asn1", "DeferredComponent"), new QName("builtin",
			"TYPE-IDENTIFIER.&Type"), 0, null, null);

	/**
	 * Starts with an empty encoding rather than null, so decode without prior data reads an empty
	 * stream.
	 */
	public DeferredComponent() {
		this.mEncodedValue = new byte[0];
		this.mDecodedValue = null;
	}

	public DeferredComponent(AbstractData adecodedvalue) {
		this.mEncodedValue = null;
		this.mDecodedValue = adecodedvalue;
	}

	public DeferredComponent(byte[] aencodedvalue) {
		this.mEncodedValue = aencodedvalue;
		this.mDecodedValue = null;
	}

	public final void decode(Coder acoder, AbstractData adefaultdecodedvalue) throws DecodeNotSupportedException, DecodeFailedException {
		InputStream stream = new ByteArrayInputStream(this.mEncodedValue);

		setDecodedValue(acoder.decode(stream, adefaultdecodedvalue));
	}

	public final void encode(Coder acoder) throws EncodeNotSupportedException, EncodeFailedException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		// Encodes whatever mDecodedValue holds, which is still null for an instance built from
		// bytes until a decoded value is set.
		acoder.encode(this.mDecodedValue, stream);
		setEncodedValue(stream.toByteArray());
	}

	public static TypeInfo getStaticTypeInfo() {
		return c_typeinfo;
	}

	public TypeInfo getTypeInfo() {
		return c_typeinfo;
	}

	public final Object selectPrimitive(AbstractDataVisitor avisitor) {
		return avisitor.getPrimitive(this);
	}
}
