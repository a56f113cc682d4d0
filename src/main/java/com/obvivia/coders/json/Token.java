package com.obvivia.coders.json;

/**
 * The kinds of JSON tokens returned by {@link JsonReader}. A reader returns one 
 * token per call and keeps at most one token pushed back; {@link #NONE} marks 
 * that no token is pushed back.
 * 
 * <p> For {@link #STRING} the reader has consumed only the opening quote, and 
 * for {@link #NUMBER} only the first character, so the value itself is read 
 * by the reader's string and number methods.
 */
public enum Token {
	/** No token: the reader holds no pushed back token. */
	NONE,
	/** The '{' that begins an object. */
	BEGIN_OBJECT,
	/** The '}' that ends an object. */
	END_OBJECT,
	/** The '[' that begins an array. */
	BEGIN_ARRAY,
	/** The ']' that ends an array. */
	END_ARRAY,
	/** A string value or property name, begun by '"'. */
	STRING,
	/** A number, begun by '-' or a digit. */
	NUMBER,
	/** The literal true. */
	TRUE,
	/** The literal false. */
	FALSE,
	/** The literal null. */
	NULL,
	/** The ',' that separates the members of an object or array. */
	COMMA,
	/** The ':' that separates a property name from its value. */
	COLON,
	/** The end of the input, where no more input is required. */
	END,
	/** A character that begins no JSON token, or a misspelled literal. */
	UNKNOWN
}
