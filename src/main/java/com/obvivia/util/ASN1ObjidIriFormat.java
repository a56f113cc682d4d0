package com.obvivia.util;

/**
 * 
 * The class implements checking of syntax of Object Identifier Internationalized Resource Identifiers.
 *
 */

public class ASN1ObjidIriFormat
{

	private static final char MIN_HIGH_SURROGATE = '\uD800';
	private static final char MAX_HIGH_SURROGATE = '\uDBFF';
	private static final char MIN_LOW_SURROGATE = '\uDC00';
	private static final char MAX_LOW_SURROGATE = '\uDFFF';
	private static final int MIN_SUPPLEMENTARY_CODE_POINT = 0x10000;

	/**
	 * Maps "ITU-T" to 0 and "ISO" to 1. Any other text between begin and end, including an empty
	 * range, yields 2 rather than an error. The length is tested first so that substring is only
	 * compared when the lengths match.
	 */
	public static int rootNode(String iri, int begin, int end) throws BadOidIriFormatException 
	{
		if ((end - begin) == 5 && iri.substring(begin, end).equals("ITU-T") == true)
			return 0;
		else if ((end - begin) == 3 && iri.substring(begin, end).equals("ISO") == true)
			return 1;
		else
			return 2;
		
	}

	/**
	 * Under roots 0 and 1 the label must be one of the listed names, otherwise
	 * BadOidIriFormatException is thrown. For example, root 1 with "Member-Body" gives 2. For any
	 * other root it returns 0 without checking.
	 */
	public static int secondNode(String iri, int root, int begin, int end) throws BadOidIriFormatException 
	{
		int secondNode = 0;
		if (root == 0)
		{
			if ((end - begin) == 14 && iri.substring(begin, end).equals("Recommendation") == true)
				secondNode = 0;
			else if ((end - begin) == 14 && iri.substring(begin, end).equals("Administration") == true)
				secondNode = 2;
			else if ((end - begin) == 16 && iri.substring(begin, end).equals("Network-Operator") == true)
				secondNode = 3;
			else if ((end - begin) == 23 && iri.substring(begin, end).equals("Identified-Organization") == true)
				secondNode = 4;
			else if ((end - begin) == 16 && iri.substring(begin, end).equals("R-Recommendation") == true)
				secondNode = 5;
			else
				throw new BadOidIriFormatException("must be one of the standard node identifiers");
		}
		else if (root == 1)
		{
			if ((end - begin) == 8 && iri.substring(begin, end).equals("Standard") == true)
				secondNode = 0;
			else if ((end - begin) == 22 && iri.substring(begin, end).equals("Registration-Authority") == true)
				secondNode = 1;
			else if ((end - begin) == 11 && iri.substring(begin, end).equals("Member-Body") == true)
				secondNode = 2;
			else if ((end - begin) == 23 && iri.substring(begin, end).equals("Identified-Organization") == true)
				secondNode = 3;
			else
				throw new BadOidIriFormatException("must be one of the standard node identifiers");
		}
		return secondNode;
				
	}

	/**
	 * The method checks syntax of Object Identifier Internationalized Resource Identifier
	 * 
	 * @param iri - Object Identifier Internationalized Resource Identifier
	 * 
	 * @param redirect - indication of redirect into checkRelativeOidIri method 
	 * 
	 * @return true if Object Identifier Internationalized Resource Identifier has correct syntax
	 * @throws  BadOidIriFormatException if Object Identifier Internationalized Resource Identifier
	 *     has incorrect syntax
	 * 
	 */
	public static boolean checkOidIri(String iri, boolean redirect) throws BadOidIriFormatException 
	{
		int len = 0;
		int posIri = 0;
		
		// first arc value; for a named root it is 0 (ITU-T) or 1 (ISO)
		int firstArc = 0;
		int secondArc = 0;
		int secondNode = 0;
		
		int endCharPos = 0;
		
		
		len = iri.length();
		
		// The absolute form needs at least two characters, a leading '/' and one more; the
		// relative form needs one. An empty string fails in both cases.
		if (len < 1 + (redirect ? 0 : 1))
			throw new BadOidIriFormatException("Invalid OID internationalized resource identifier value");
		
		// if iri contains '/' at the end
		if (iri.lastIndexOf('/') == len - 1)
            throw new BadOidIriFormatException("Invalid OID internationalized resource identifier contains '/' at the end");
		
		if (redirect == true)
		{
			// there shall be no '/' at the beginning
			if (iri.indexOf('/') == 0)
	            throw new BadOidIriFormatException("'/' unexpected");
			return checkRelativeOidIri(iri, posIri, len);
		}
		
		if (iri.indexOf('/') != 0)
            throw new BadOidIriFormatException("'/' expected");
        else posIri++;
		
		// The firstArcIdentifier shall be present
		if (iri.charAt(posIri) == '/')
            throw new BadOidIriFormatException("FirstArcIdentifier is absent");
			
		// A numeric first arc must be a single digit from 0 to 2. For example, "/12" is rejected.
		// If a non-digit follows the digits, the label is treated as a Unicode label and checked
		// from that character by checkRelativeOidIri.
		if (Character.isDigit (iri.charAt(posIri)))
		{
			// iri is a sequence of digits;
			// the first must be one of '0', '1', '2'
			firstArc = Character.digit (iri.charAt(posIri), 10);
			posIri++;
			// check that sequence of digits is finished; otherwise, it is an arc identifier
			endCharPos = posIri;
			while (endCharPos < len && iri.charAt(endCharPos) != '/')
			{
                if (!Character.isDigit(iri.charAt(endCharPos)))
					return (checkRelativeOidIri(iri, endCharPos, len));
				endCharPos++;
			}
		
			if (firstArc > 2 || endCharPos > posIri)
                throw new BadOidIriFormatException("integerUnicodeLabel of FirstArcIdentifier must be 0, 1 or 2");			
		}
		else
		{		
			// indexOf returns -1 when no '/' remains. It cannot return 0 because posIri is at
			// least 1, so <= 0 means the label runs to the end.
			endCharPos = iri.indexOf('/', posIri);
			if (endCharPos <= 0)
				endCharPos = len;

			// Only the exact labels "ITU-T" and "ISO" set the first arc. Any other label is
			// checked only for general arc syntax from posIri onward.
			if ((endCharPos - posIri == 5) && iri.charAt(posIri) == 'I' && iri.charAt(posIri + 1) == 'T' 
					  && iri.charAt(posIri + 2) == 'U' && iri.charAt(posIri + 3) == '-' && iri.charAt(posIri + 4) == 'T')
			{
				firstArc = 0;
				posIri = endCharPos;
			}
			else if ((endCharPos - posIri == 3) && iri.charAt(posIri) == 'I' && iri.charAt(posIri + 1) == 'S' && iri.charAt(posIri + 2) == 'O')
			{
				firstArc = 1;
				posIri = endCharPos;
			}
			else
			  return checkRelativeOidIri(iri, posIri, len);
		}
		
		// An IRI holding only the first arc, such as "/ISO", is complete and valid.
		if (posIri == len)
			// the end of Object Identifier Internationalized Resource Identifier
			return true;
		posIri++;
		
		if (posIri == len)
            throw new BadOidIriFormatException("expected second ArcIdentifier");
			
        if (iri.charAt(posIri) == '/')
            throw new BadOidIriFormatException("Second ArcIdentifier is absent");
			
		// Under arc 2 no second-arc rules apply; the remainder is checked only for general arc
		// syntax.
		if (firstArc == 2)
			return (checkRelativeOidIri(iri, posIri, len));
			
		// A numeric second arc is either one digit (0 to 9) or two digits whose first is 1 to 3
		// (10 to 39). For example, "/1/25" passes and "/1/45" is rejected.
		if (Character.isDigit (iri.charAt(posIri)))
		{
			// a secondArcIdentifier is a sequence of digits;
			// its value must be between 0 and 39
			
			if (posIri == len - 1)
				// the end of Object Identifier Internationalized Resource Identifier
				return true;
		
			secondArc = Character.digit (iri.charAt(posIri), 10);
			posIri++;
			// posIri is still below len here, because the previous check returned when the digit
			// was the last character.
			if (iri.charAt(posIri) == '/')
			{
				// Numeric "/0/0/" leads into the constrained third arc, the same as the named
				// ITU-T Recommendation path.
				if (firstArc == 0 && secondArc == 0)
					// parse ThirdArcIdentifier
					return checkThirdArc(iri, posIri + 1, len);
				else
					return (checkRelativeOidIri(iri, posIri + 1, len));
			}
			else if (secondArc < 1 || secondArc > 3 || !Character.isDigit (iri.charAt(posIri)))
                throw new BadOidIriFormatException("integerUnicodeLabel of second ArcIdentifier must be between 0 and 39");			
			else
			{
				posIri++;
				if (posIri == len )
					// the end of Object Identifier Internationalized Resource Identifier
					return true;
				else if (iri.charAt(posIri) == '/')
					return checkRelativeOidIri(iri, posIri + 1, len);
				else
                    throw new BadOidIriFormatException("integerUnicodeLabel of second ArcIdentifier must be between 0 and 39");			
			}		
		}
		else
		{
			endCharPos = iri.indexOf('/', posIri);
			if (endCharPos <= 0)
				endCharPos = len;
			// secondNode throws for an unknown name under ITU-T or ISO before the end-of-string
			// test is reached.
			secondNode = secondNode(iri, firstArc, posIri, endCharPos);
			if (endCharPos == len)
			  // the end of Object Identifier Internationalized Resource Identifier
			  return true;
			
			if (firstArc == 0 && secondNode == 0)
			  // parse ThirdArcIdentifier
			  return checkThirdArc(iri, endCharPos + 1, len); 
			else
			  return checkRelativeOidIri(iri, endCharPos + 1, len);
		}
	}

	/**
	 * Checks syntax of RelativeOidIriValue in an object identifier
	 * internationalized  resource identifier string.
	 * 
	 * @param iri the RelativeOidIriValue to be checked.
	 * @param startCharPos the index of the first character of value of relative OID IRI
	 * @param endCharPos the index of the character following the last character of value of relative OID IRI
	 * 
	 * @return true  If  object  identifier  internationalized  resource
	 * identifier string is valid.
	 * @throws  BadOidIriFormatException Details of bad
	 * object  identifier  internationalized  resource identifier.
	 */
	public static boolean checkRelativeOidIri(String iri,
			                                  int startCharPos,
			                                  int endCharPos) throws BadOidIriFormatException
	{
		 
		int ch = 0;  
		String msg = "Invalid arc value (contains illegal character)";
		int lowSurrogate = 0;
		
		// this is set when the previous character is a '/' or at the beginning of the value
		boolean atArcStart = true;
		
		boolean encounteredZero = false; // a '0' was found at the beginning of the current arc
		boolean encounteredOtherDigit = false; // another digit was found in the current arc

		while (startCharPos < endCharPos) 
		{   			
			ch = iri.charAt(startCharPos);
			
			// Control characters below 0x20 are rejected. Only this message includes the position.
			if (ch < 0x20)  //the char is a control character
                throw new BadOidIriFormatException("Invalid arc value (contains illegal character)" + " at position " + startCharPos);

			if (ch > 0x007F)  //the char is not ASCII
			{
				// A high surrogate must be followed by a low surrogate within the range. The pair
				// is combined into one code point, and the index moves past both characters.
				if (isHighSurrogate((char)ch))
				{
					startCharPos++;
					if (startCharPos < endCharPos)
					{				
						lowSurrogate = iri.charAt(startCharPos);
						// Check argument is a low surrogate
						if (!isLowSurrogate((char)lowSurrogate))
							throw new BadOidIriFormatException(msg);					
						
						ch = toCodePoint((char)ch, (char)lowSurrogate);
					}
					else
						throw new BadOidIriFormatException(msg);
				}

				// check the ranges of allowed non-ASCII code points
				if (ch < 0x60000)
				{
					if (ch < 0x20000)
					{
						if (ch < 0xFDF0)
						{
							if (ch < 0xF900)
							{
								if (ch < 0xA0 || ch > 0xD7FF)
									throw new BadOidIriFormatException(msg);
							}
							else if (ch > 0xFDCF)
								throw new BadOidIriFormatException(msg);
						}
						else if (ch > 0xFFEF && (ch < 0x10000 || ch > 0x1FFFD))
							throw new BadOidIriFormatException(msg);
					}
					else if (ch > 0x2FFFD)
					{
						if (ch < 0x40000)
						{
							if (ch < 0x30000 || ch > 0x3FFFD)
								throw new BadOidIriFormatException(msg);
						}
						else if (ch > 0x4FFFD && (ch < 0x50000 || ch > 0x5FFFD))
							throw new BadOidIriFormatException(msg);
					}
				}
				else if (ch > 0x6FFFD)
				{
					if (ch < 0xB0000)
					{
						if (ch < 0x90000)
						{
							if (ch < 0x80000)
							{
								if (ch < 0x70000 || ch > 0x7FFFD)
									throw new BadOidIriFormatException(msg);
							}
							else if (ch > 0x8FFFD)
								throw new BadOidIriFormatException(msg);
						}
						else if (ch > 0x9FFFD && (ch < 0xA0000 || ch > 0xAFFFD))
							throw new BadOidIriFormatException(msg);
					}
					else if (ch > 0xBFFFD)
					{
						if (ch < 0xD0000)
						{
							if (ch < 0xC0000 || ch > 0xCFFFD)
								throw new BadOidIriFormatException(msg);
						}
						else if (ch > 0xDFFFD && (ch < 0xE1000 || ch > 0xEFFFD))
							throw new BadOidIriFormatException(msg);
					}
				}

				// Clears the leading-zero flag, so a '0' followed by a non-ASCII character is not
				// treated as a leading zero.
				atArcStart = false;
				encounteredZero = false;
			}
			else
			{
				if (ch >= '0' && ch <= '9')
				{
					// A '0' at the start of an arc is tracked so that a numeric arc such as "01"
					// is rejected while "0" alone passes. Any later digit, including another '0',
					// sets encounteredOtherDigit.
					if (atArcStart && ch == '0')
						encounteredZero = true; // checked later to make sure there is more than just a zero
					else
						encounteredOtherDigit = true;
				}
				else
				{
					switch(ch)
					{
						case '-':
						case '.':
						case '_':	
						case '~':       
							break;
						case '/':
							if ((encounteredZero) && encounteredOtherDigit)
							{
								throw new BadOidIriFormatException(msg);
							}
							// atArcStart is still true when this '/' directly follows another '/'
							// or is the first character, which means the arc is empty.
							if (atArcStart)
								throw new BadOidIriFormatException(msg);
							encounteredOtherDigit = false; // reset for next arc
							break;      		
						default:	       
							if (!((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')))	            
								throw new BadOidIriFormatException(msg);
					}
					// A letter or punctuation character clears the leading-zero flag, so "0a" is
					// not treated as a numeric arc.
					encounteredZero = false;
				}
				// Only a '/' marks the start of a new arc. Every other ASCII character clears the
				// flag.
				atArcStart = (ch == '/');
			}
			startCharPos++;
		} 
			
		// Checks the last arc. An empty range also ends with atArcStart still true, so it is
		// rejected.
		if ((encounteredZero) && encounteredOtherDigit)
		{
			throw new BadOidIriFormatException(msg);
		}
		// a slash cannot appear at the end of an OID IRI
		if (atArcStart)
	       throw new BadOidIriFormatException(msg);
			
		return true;
	}


		
	/**
	 * Under ITU-T Recommendation the third arc must be a number from 1 to 26 or a single letter
	 * from A to Z, followed by the end or '/'. checkOidIri rejects a trailing '/', so a character
	 * always exists at startCharPos.
	 */
	public static boolean checkThirdArc(String iri, int startCharPos, int endCharPos) throws BadOidIriFormatException
	{
	  int thirdArc = 0;
		 
	  if (Character.isDigit (iri.charAt(startCharPos)))
	  {
		 thirdArc = Character.digit (iri.charAt(startCharPos), 10);
		 startCharPos++;
		 if (startCharPos == endCharPos)
		     			
			// the third arc is the arc at the end of IRI
			if (thirdArc == 0)
	            throw new BadOidIriFormatException("third ArcIdentifier must be between 1 and 26 or 'A' and 'Z' ");
			else
				return true;
	    if (iri.charAt(startCharPos) == '/')
	    {
	       // A third arc of "0" followed by '/' skips this return and reaches the final throw.
	       if (thirdArc > 0)
	    	   return checkRelativeOidIri(iri, startCharPos + 1, endCharPos);
	    }
	    else if ((thirdArc != 1 && thirdArc != 2) || (!Character.isDigit (iri.charAt(startCharPos))))
                throw new BadOidIriFormatException("third ArcIdentifier must be between 1 and 26 or 'A' and 'Z' ");
		 else
	     {
			 thirdArc = thirdArc * 10;
			 thirdArc += Character.digit (iri.charAt(startCharPos), 10);
		     if (thirdArc > 26)
	            throw new BadOidIriFormatException("third ArcIdentifier must be between 1 and 26 or 'A' and 'Z' ");
		     startCharPos++;
		     if (startCharPos == endCharPos)
		     	return true;
	         if (iri.charAt(startCharPos) == '/')
					return checkRelativeOidIri(iri, startCharPos + 1, endCharPos);
		  }
		}
		else if ( iri.charAt(startCharPos) < 'A' || iri.charAt(startCharPos) > 'Z')
            throw new BadOidIriFormatException("third ArcIdentifier must be between 1 and 26 or 'A' and 'Z' ");
		else 
		{
			  // Only one letter is allowed. For example, "AB" falls through to the final throw.
			  startCharPos++;
			  if (startCharPos == endCharPos)
			    	// the third arc is the arc at the end of IRI
				  return true;
			  if (iri.charAt(startCharPos) == '/')
                       return checkRelativeOidIri(iri, startCharPos + 1, endCharPos);
		}       		
	    throw new BadOidIriFormatException("third ArcIdentifier must be between 1 and 26 or 'A' and 'Z' ");
	}
		 
	private static boolean isHighSurrogate(char ch) {
		return ch >= MIN_HIGH_SURROGATE && ch <= MAX_HIGH_SURROGATE;
	}
	
	private static boolean isLowSurrogate(char ch) {
		return ch >= MIN_LOW_SURROGATE && ch <= MAX_LOW_SURROGATE;
	}


	/**
	 * Standard UTF-16 pair decoding; the inputs are not range-checked here. For example, 0xD83D
	 * and 0xDE00 give (0x3D << 10) + 0x200 + 0x10000 = 0x1F600.
	 */
	public static int toCodePoint(char high, char low) {
		return ((high - MIN_HIGH_SURROGATE) << 10)
		+ (low - MIN_LOW_SURROGATE)
		+ MIN_SUPPLEMENTARY_CODE_POINT;
	}
}
