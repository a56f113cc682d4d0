package com.obvivia.coders.xer;

import com.obvivia.coders.DecoderException;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/**
 * The Tokenizer class splits XER input into tag and character data tokens.
 */
public class Tokenizer {
	/**
	 *  identifier value for start tag <tag-name>
	 */
	public final static int START_TAG = 0x1;
	
	/**
	 *  identifier value for end tag </tag-name>
	 */
	public final static int END_TAG = 0x2;
	
	/**
	 *  identifier value for empty element tag <tag-name/>
	 */
	public final static int EMPTY_ELEMENT_TAG = 0x4;
	
	/**
	 *  identifier value for character data
	 */
	public final static int CHAR = 0x8;
	
	/**
	 * identifier value for the end of character data
	 */
	public final static int DATA_END = 0x10;
	
	/**
	 * flag set if white space is ignored
	 */
	protected boolean mIgnoreWhiteSpace;
	
	/**
	 * flag set if escapes are enabled
	 */
	protected boolean mEscapesEnabled;
	
	/**
	 * current state of the tokenizer state machine
	 */
	protected int mState;
	
	/**
	 * state indicating initial state
	 */
	protected static final int INITIAL_STATE = 0;
	
	/**
	 * state indicating token was read state
	 */
	protected static final int TAG_WAS_READ = 1;

	/**
	 * state indicating start of character data
	 */
	protected static final int CHAR_DATA = 2;
	
	/**
	 * state indicating end of character data
	 */
	protected static final int CHAR_DATA_END = 3;
	
	/**
	 * current token identifier
	 */
	protected int mTokenID;
	
	/**
	 * character value for one character token
	 */
	protected int mCharValue;
	
	/**
	 * string value
	 */
	protected String mName;
	
	/**
	 * flag set if white space was found in the tag
	 */
	protected boolean mWhiteSpaceInTag;
	
	/**
	 * string buffer used to accumulate element names
	 */
	protected StringBuffer mAccumulator;
	
	/**
	 * if this flag is set the current token is returned again
	 * by the next call (as though there was an unget)
	 */
	protected boolean mUngetToken;
	
	/**
	 * tag that ended the character data, returned after DATA_END
	 */
	private int mEndTagID;
	
	/**
	 * skipProlog accepts only this exact declaration, so other spacing, quoting or encoding names
	 * are rejected.
	 */
	static final String cXML_DECLARATION =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"; 

	/**
	 * Mnemonics for control characters, indexed by character value. Null slots have no name and
	 * can never be produced from a tag.
	 */
	static final String [] ctlEscapes = {
		"nul", "soh", "stx", "etx", "eot", "enq", "ack", "bel", "bs", null,
		null, "vt", "ff", null, "so", "si", "dle", "dc1", "dc2", "dc3", "dc4",
		"nak", "syn", "etb", "can", "em", "sub", "esc", "is4", "is3", "is2",
		"is1" };

	/**
	 * By default white space between tokens is skipped and escapes are off.
	 */
	Tokenizer() 
	{
		mIgnoreWhiteSpace = true;
		mEscapesEnabled = false;
		
		mState = INITIAL_STATE;

		mTokenID = -1;
		mCharValue = -1;
		mName = null;
		mWhiteSpaceInTag = false;

		mAccumulator = new StringBuffer();

		mUngetToken = false;		
    	
	}
	
	/**
	 * formatToken()
	 * 
	 * Description: This method is used to format the token and it's parameters 
	 * (if any) for printing.
	 * 
	 * 	 @return The method returns the formatted string that represents the
	 *	         token.
	 *
	 */
	String formatToken() { 
    	String s = null;

		// Returns null for any other id, including the initial -1.
		switch(mTokenID) {
		case START_TAG: 
			s = new StringBuffer("start-tag <").append(mName).append(">").toString(); 
		break;
		case END_TAG: 
			s = new StringBuffer("end-tag </").append(mName).append(">").toString(); 
		break;
		case EMPTY_ELEMENT_TAG: 
            s = new StringBuffer("empty-element-tag <").append(mName).append("/>").toString(); 
        break;
		case CHAR: 
            s = new StringBuffer("character-data '").append(String.valueOf((char)mCharValue)).append("'").toString(); 
        break;
		case DATA_END: 
			s = "character-data-end"; 
        break;
		default: 
			break;
		}
    
		return s;
	}
	
	/**
	 * getCharValue()
	 * 
	 * This method returns char value of the string , or the 
	 * 	 corresponding char value from UCS-2 for a mnemonic (mName)
	 * 
	 * 	 @return This method returns the char value as an int.
	 * 
	 */
	public int getCharValue() { 
		return mCharValue;
	}
	
	/**
	 * getName()
	 * 
	 * Description:this method returns the String name of the mnemonic 
	 * 	 or character value of the string.  If both are present this is
	 * 	 the mnemonic name '(mName)'
	 * 
	 * 	 @return This method returns the string name.
	 * 
	 */
	public String getName() 
	{ 
		// For a CHAR token the name is the character itself, since token() clears mName.
		if (mName == null) 
		{
			if (mCharValue != -1)
			{
				return String.valueOf((char)mCharValue);
			}
			else
			{
				return null;
			}
		} 
		else 
		{
			return mName;
		}
	}
	
	/**
	 * getTokenID()
	 * 
	 * Description:this method returns the token type
	 * 
	 * 	 @return This method returns the token type as an int.
	 */
	public int getTokenID() { 
		return mTokenID;
	}
	
	/**
	 * isEscapeEnabled()
	 * 
	 * Description: This method checks if escapes are set to be enabled and returns a 
	 * 	 boolean flag to indicate the same.
	 * 
	 *  @return This method returns a boolean - "true" if escapes are enables
	 * 							and "false" if escapes are not enabled.
	 * 
	 */
	boolean isEscapeEnabled() {
		return mEscapesEnabled;
	}
	
	/**
	 * isSpace()
	 * 
	 * Description: This method is called to check if the char is white space.
	 * 
	 *   @param c This parameter passes the integer value of the character
	 * 			  to be checked.
	 * 
	 *   @return The booleans are true for space and false for non - white
	 *			 space.
	 * 
	 */
	boolean isSpace(int c) { 
		return ((c == ' ') || (c == '\n') || (c == '\r') || (c == '\t'));
	}
	
	/**
	 * isWhiteSpaceIgnored()
	 * 
	 * Description: This method returns the 'true' if ignoring white spaces.
	 * 
	 * 	 @return This method returns a boolean flag indicating if
	 *	         white space is ignored. The method returns "true" is 
	 * 			white space is being ignored and "false" if not being ignored.
	 *
	 */
	boolean isWhiteSpaceIgnored() { return mIgnoreWhiteSpace;}

	/**
	 * 
	 * nextToken()
	 * 
	 * Description: This method is called to return the next token for the XER 
	 * 	 style instance of the type.  It updates the member fields of this 
	 *   class, so what needs to be retrieved can be accessed.
	 * 
	 *   @param in The input is the XER reader stream.
	 * 
	 *   @exception DecoderException Decoding exceptions may be thrown.
	 * 
	 *	 @exception IOException Input-Output exceptions may be thrown if something 
	 * 						    goes wrong reading data from the input stream.
	 * 
	 * 	 @return This method returns the token type.
	 */
	int nextToken(XerReader in) throws DecoderException, IOException {
		// A pushed-back token is returned as is: nothing is read and the state does not change.
		if (mUngetToken) {
			mUngetToken = false;
			return mTokenID;
		}
		// INITIAL_STATE reads the first tag, and TAG_WAS_READ follows a tag. CHAR_DATA reads
		// characters up to an end tag, and CHAR_DATA_END hands out the tag that ended the data.
		switch(mState) {
		case INITIAL_STATE:
		{
			int c = in.getChar();
			boolean trim = isWhiteSpaceIgnored();
			if (trim) 
			{
				//trim the white spaces
				while (isSpace(c)) 
				{
					c = in.getChar();
				}
			}
			if (c != '<') 
			{
				throw new DecoderException(ExceptionDescriptor._xml_start_tag_expected, null);
			}
			c = in.getChar();
			//Ignore XML declaration
			if (c == '?') 
			{
				// "<?" is already consumed here; after the declaration a start tag must still
				// follow.
				skipProlog(in);
				c = in.getChar();
				if (trim) 
				{
					while (isSpace(c)) 
					{
						c = in.getChar();
					}
				}
				if (c != '<') 
				{
					throw new DecoderException(ExceptionDescriptor._xml_start_tag_expected, null);
				}
				c = in.getChar();
			}
			
			parseTag(in,c);
			// The document must open with a start tag or an empty-element tag.
			if (mTokenID == END_TAG) 
			{
				throw new DecoderException(ExceptionDescriptor._xml_start_tag_or_empty_tag_expected, null,"got " + formatToken());
			}
			mState = TAG_WAS_READ;
			return mTokenID;
		}
		case TAG_WAS_READ:
		{
			// Process character data here.			
			int c = in.getChar();
			boolean trim = isWhiteSpaceIgnored();
			
			boolean escapes = isEscapeEnabled();
			if (trim) 
			{ 
				while (isSpace(c)) 
				{ 
					c = in.getChar(); 
				} 
			}
			if (c != '<') 
			{
				
				mState = CHAR_DATA;
				// Entity references are decoded only when escapes are enabled; otherwise '&' is an
				// ordinary character.
				if (escapes && (c == '&')) {
					return token(CHAR,parseEscapedChar(in));
				}
				
				return token(CHAR,c);
			}
			parseTag(in);
			if (escapes) 
			{
				// With escapes on, an empty-element tag naming a control character, such as
				// <bel/>, is data and yields CHAR with value 7. White space inside the tag makes
				// it an ordinary tag.
				if (mTokenID == EMPTY_ELEMENT_TAG && (mWhiteSpaceInTag == false)) 
				{
					// Check for a special char.  If it is one return the value as a char field.
					int v = specialCharValue(mName);
					if (v != -1) 
					{
						mState = CHAR_DATA;
						return token(CHAR,v);
					}
				}
				// Any other tag ends the data. DATA_END is returned first, and the tag, kept
				// in mEndTagID and mName, comes on the next call.
				mEndTagID = mTokenID;
				mTokenID = DATA_END;
				mState = CHAR_DATA_END;
				return DATA_END;
			} 
			else 
			{
				// Without escapes the tag is returned directly and the state stays TAG_WAS_READ.
				return mTokenID;
			}
		}
		case CHAR_DATA:
			/* Process further character data up to the end tag */
			{
			int c = in.getChar();
			boolean trim = isWhiteSpaceIgnored();
			boolean escapes = isEscapeEnabled();
			
			// When white space is ignored, spaces between data characters are dropped too, not
			// only leading ones.
			if (trim) 
			{
				while (isSpace(c)) 
				{ 
					c = in.getChar(); 
				}
			}
			if (escapes) 
			{
				if (c == '&') 
				{
					return token(CHAR,parseEscapedChar(in));
				}
				if (c != '<') 
				{
					return token(CHAR,c);
				}
				parseTag(in);
				if (mTokenID == EMPTY_ELEMENT_TAG && (mWhiteSpaceInTag == false)) 
				{
					// Check for a special char.  If it is one return the value as a char field.
					int v = specialCharValue(mName);
					if (v != -1) 
					{
						return token(CHAR,v);
					}
				}
			} 
			else 
			{ 
				if (c != '<') 
				{
					return token(CHAR,c);
				}
				
				parseTag(in);
			}
			// Character data may only be closed by an end tag; a start tag here is an error.
			if (mTokenID != END_TAG) 
			{
				throw new DecoderException(ExceptionDescriptor._xml_end_tag_expected, null,"got " + formatToken());
			}
			mEndTagID = mTokenID;
			mTokenID = DATA_END;
			mState = CHAR_DATA_END;
			return DATA_END;
		}
		case CHAR_DATA_END:
			// Return the tag that ended the character data
			mState = TAG_WAS_READ;
			mTokenID = mEndTagID;
			return mTokenID;		
    	}
		// Reached only if mState holds none of the four states.
		return 0;
	}
	
	/**
	 * parseEscapedChar()
	 * 
	 * Description: This method parses characters for escape sequences.
	 * 
	 *   @param in The input is the XER reader stream.
	 * 
	 *   @exception DecoderException Decoding exceptions may be thrown.
	 * 
	 *	 @exception IOException Input-Output exceptions may be thrown if something 
	 * 						    goes wrong reading data from the input stream.
 	 * 
	 * 	 @return This method returns the escaped character.
	 */
	int parseEscapedChar(XerReader in) throws DecoderException, IOException {
		int c = in.getChar();
		int r = -1;
	    int v = 0;

		// Accepts &#x hex;, &# decimal;, &amp;, &gt; and &lt;. Any other reference, or one not
		// ended by ';', throws.
		switch(c) {
		case '#': 
		{
			c = in.getChar(); 
				// For example, &#x41; gives 0x41 = 65. Digits stop at the first non-hex character,
				// which must be ';'.
				if (c == 'x') {
					do {
						c = in.getChar();
						if (v > 0x07FFFFFF && ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) {
							v = -1;
							break;
						}
						if (c >= '0' && c <= '9') {
							v <<= 4;
							v = (v + c) - '0';
						} else if (c >= 'A' && c <= 'F') {
							v <<= 4;
							v = (v + c + 10) - 'A';
						} else if (c >= 'a' && c <= 'f') {
							v <<= 4;
							v = (v + c + 10) - 'a';
						} else break;
					} while (v >= 0);
					// The loop exits when the value turns negative past the int range, e.g. eight
					// hex digits starting with 8.
					if (v < 0) 
					{
						throw new DecoderException(ExceptionDescriptor._xml_inv_ch_seq, null,"numeric overflow");
					} 
					else 
					{
						r = v;
					}
				} 
				else if (c >= '0' && c <= '9') {
					// For example, &#65; gives 65. The first digit cannot overflow, so only later
					// ones are checked.
					v = (v * 10) + c - '0';
					for (c = in.getChar(); c >= '0' && c <= '9'; c = in.getChar()) {
						if (v > (Integer.MAX_VALUE - (c - '0')) / 10) 
						{
							throw new DecoderException(ExceptionDescriptor._xml_inv_ch_seq, null,"numeric overflow");
						} 
						v = (v * 10) + c - '0';
					}
					r = v;
				}
				break;
		}
			// Input such as "&am;" leaves r at -1 and is rejected below.
			case 'a': 
			{
				c = in.getChar();
				if (c == 'm') 
				{
					c = in.getChar();
					if (c == 'p') 
					{
						r = '&';
						c = in.getChar(); 
					} 
				}
				break;
			}
			case 'g': 
			{
				c = in.getChar();
				if (c == 't') 
				{
					r = '>';
					c = in.getChar(); 
				} 
				break;
			}
			case 'l': 
			{
				c = in.getChar();
				if (c == 't') 
				{
					r = '<';
					c = in.getChar(); 
				} 
				break;
				}
			}
		
		if (r == -1 || c != ';') 
		{
			throw new DecoderException(ExceptionDescriptor._xml_inv_ch_seq, null);
		} 
		
		return r;
	}
	
	/**
	 * parseTag()
	 * 
	 * Description: This method parses the the XER reader stream for tags
	 * 	 
	 * 
	 * 	 @see parseTag(XerReader in, int c)
	 * 
	 * 	 @param in The input is the XER reader stream.
	 * 	 
	 *   @exception DecoderException Decoding exceptions may be thrown.
	 * 
	 *	 @exception IOException Input-Output exceptions may be thrown if something 
	 * 						    goes wrong reading data from the input stream.
	 *
	 */
	void parseTag(XerReader in)  throws DecoderException, IOException {
		parseTag(in,in.getChar());
	}
	
	/** 
	 * parseTag()
	 * 
	 * Description: This method parses the the XER reader stream for tags.
	 * 
	 *   @param in The input is the XER reader stream.
	 *   @param c The input is the current char to be parsed.
	 * 
	 *   @exception DecoderException Decoding exceptions may be thrown.
	 * 
	 *	 @exception IOException Input-Output exceptions may be thrown if something 
	 * 						    goes wrong reading data from the input stream.
	 *
	 */
	void parseTag(XerReader in, int c) throws DecoderException, IOException {
		// mAccumulator is shared across calls and is cleared here.
		int x = START_TAG;

		mAccumulator.setLength(0);
		if (c == '/') 
		{
			x = END_TAG;
			c = in.getChar();
		} 
		else if (c == '>') 
		{
			throw new DecoderException(ExceptionDescriptor._xml_bad_tag, null);
		} 
		else 
		{
			mAccumulator.append((char)c);
			c = in.getChar();
		}
		// The name ends at '/', '>' or white space; any other character becomes part of it.
		while (true) 
		{
			if (c == '/') 
			{
				break;
			}
			if (c == '>') 
			{
				break;
			}
			if (isSpace(c)) 
			{
				break;
			}
			mAccumulator.append((char)c);
			c = in.getChar();
		}
		mName = mAccumulator.toString();
		// White space after the name is skipped, and then only '/' or '>' may follow, so
		// attributes are rejected.
		if (isSpace(c)) 
		{
			mWhiteSpaceInTag = true;
			while (isSpace(c)) 
			{
				c = in.getChar();
			}
		} 
		else 
		{
			mWhiteSpaceInTag = false;
		}
		// Only a start tag can become an empty-element tag, so "</a/>" throws.
		if (c == '/') 
		{
			if (x != START_TAG) 
			{
				throw new DecoderException(ExceptionDescriptor._xml_bad_tag, null);
			}
			x = EMPTY_ELEMENT_TAG;
			c = in.getChar();
		}
		if (c != '>') 
		{
		    throw new DecoderException(ExceptionDescriptor._xml_bad_tag, null);
		}
		mTokenID = x;
	}
	
	/**
	 * pushBack()
	 * 
	 * Description: This method pushes back the current token, so the
	 *  	 next call to nextToken() returns it again.
	 * 
	 */
	public void pushBack() { 
		mUngetToken = true;
	}
	
	/**
	 * setEscapeEnabled()
	 * 
	 * Description:This method enables character escapes in the stream.
	 * 
	 * 	@param enabled The input is a boolean value-"true" (enabled) and "false" (disabled).
	 */
	void setEscapeEnabled(boolean enabled) {
		mEscapesEnabled = enabled;
	}

	/**
	 * setWhiteSpaceIgnored()
	 * 
	 * setWhiteSpaceIgnored - white space defined by xer grammar in the stream.
	 * 
	 * 	@param ignored  The input is a boolean value - "true" (ignored) and "false" (un-ignored).
	 * 
	 */
	void setWhiteSpaceIgnored(boolean ignored) {
		mIgnoreWhiteSpace = ignored; 
	}
	
	/**
	 * skipProlog()
	 * 
	 * Description: Reads the rest of the XML declaration after "<?" and
	 * 	 checks that it matches cXML_DECLARATION exactly.
	 * 
	 * 	 @param in This parameter contains the Char Input Stream.
	 * 
	 * 	 @exception DecoderException Decoding exceptions may be thrown.
	 * 
	 *	 @exception IOException Input-Output exceptions may be thrown if something 
	 * 						    goes wrong reading data from the input stream.
	 *
	 */
	void skipProlog(XerReader in) throws DecoderException, IOException {
		
		// Starts at index 2 because the caller has already read "<?".
		for (int i = 2; i < cXML_DECLARATION.length(); i++) 
		{
			int c = in.getChar();
			if (cXML_DECLARATION.charAt(i) != c) 
			{				
				throw new DecoderException(ExceptionDescriptor._xml_start_tag_expected, null,"got invalid XER preamble");
			
			}
		}
	}
	
	/**
	 * specialCharValue()
	 * 
	 * Description: This method returns a control character's value for 
	 * 	 its mnemonic name, or -1 if the name is not found. The character
	 * 	 data is ASCII - it works with one byte only.
	 * 
	 *   @param name This parameter takes in the name of the character
	 * 
	 *   @return 
	 * This method returns an integer within 32 if name is equal to 
	 * 	 one of the uni-char mnemonics otherwise -1 is returned after the loop 
	 *   is run.
	 * 
	 */
	int specialCharValue(String name) {
		// Returns the table index, e.g. "esc" gives 27. Matching is case-sensitive.
		for (int i = 0; i < ctlEscapes.length; i++) 
		{
			if (ctlEscapes[i] != null && name.equals(ctlEscapes[i])) 
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * token(int type, int value)
	 * This method sets the token params.
	 * The type and the value params set mTokenID and mCharValue respectively
	 * 
	 * 
	 */
	protected int token(int type, int value) { 
		// Clears mName so getName reports the character instead of a stale tag name.
		mTokenID = type;
		mCharValue = value;
		mName = null;

		return mTokenID;
	}

	/**
	 * token(int type, String name)
	 * 
	 * This method sets the token params.
	 * The type and the name params set mTokenID and mName respectively 
	 * 
	 */
	protected int token(int type, String name) {
		mTokenID = type;
		mCharValue = -1;
		mName = name;
		
		return mTokenID;
	}
}

/* vim:set ts=4 sw=4: */
