package com.obvivia.util;

import com.obvivia.asn1.ObjectIdentifier;
import com.obvivia.asn1.RelativeObjectIdentifier;
import com.obvivia.coders.DecoderException;

import java.math.BigInteger;
import java.util.Vector;

/**
 * The <code>ASN1ObjidFormat</code> class provides static methods to
 * format object identifiers ({@link ObjectIdentifier}) and relative
 * object identifiers ({@link RelativeObjectIdentifier}) into string
 * form, and to convert from string form to BER encoded form (byte arrays).
 * <p>
 * The default form shows node values separated by spaces and enclosed
 * by braces, e.g. { 2 1 2 }.  A second, dotted form shows the node values
 * separated by dots, e.g. 2.1.2.
 * <p>
 * {@link #toByteArray(String, boolean)} does not accept names.
 * {@link #toByteArray(String, boolean, boolean)} recognizes only the
 * standard names of the leading nodes, and only in lower case, e.g.
 * joint-iso-ccitt; other named nodes must give their number, e.g. three(3).
 * <p>
 * Object identifiers are required to have at least two nodes.  Relative
 * object identifiers are required to have at least one node.
 * <p>
 * This class is thread safe.
 */
public class ASN1ObjidFormat {
    // the maximum number of digits to be expected on a subidentifier
    // no allowance is made for nodes which represent registered names
    //
    private static final int MAX_DIGITS = Long.toString(Long.MAX_VALUE).length();
    /**
     * Top 8 bits of the accumulator. If any of them is set, the next shift left by 7 would push a
     * bit into the sign bit or out of the long, so decoding switches to BigInteger.
     */
    private static final long cOVERFLOW_MASK = 0xff00000000000000L;
    
    /**
     * Format an object identifier into braces form. 
     * 
     * @param a_oid The object identifier.
     * 
     * @return The formatted object identifier.
     *
     * @throws BadOidValueException The byte array representation of the
     *   object identifier was bad.
     */
    public static String formatOID(ObjectIdentifier a_oid) throws BadOidValueException {
	return formatOID (a_oid.byteArrayValue(), false);
    }

    /**
     * Format a relative object identifier into braces form. 
     * 
     * @param a_oid The relative object identifier.
     * 
     * @return The formatted relative object identifier.
     *
     * @throws BadOidValueException The byte array representation of the
     *   relative object identifier was bad.
     */
    public static String formatOID(RelativeObjectIdentifier a_oid) throws BadOidValueException {
	return formatOID (a_oid.byteArrayValue(), true);
    }

    /**
     * Format an object identifier or relative object identifier into braces form. 
     * 
     * @param a_bbuf Points to the byte array representing the object identifier.
     * @param relative If <code>true</code> the byte array represents
     *   a relative object identifier, otherwise it represents an object	
     *   identifier.
     * 
     * @return The formatted object identifier.
     *
     * @throws BadOidValueException The byte array representation of the
     *   object identifier was bad.
     */
    public static String formatOID(byte[] a_bbuf, boolean relative)
    	throws BadOidValueException 
    {
	return formatOID(a_bbuf, relative, false);
    }
    
    /**
     * Format an object identifier or relative object identifier into braces or
     * dotted form. 
     * 
     * @param a_bbuf Points to the byte array representing the object identifier.
     * @param relative If <code>true</code> the byte array represents
     *   a relative object identifier, otherwise it represents an object	
     *   identifier.
     * @param formatAsDocument If <code>true</code>, then the identifier
     *   will be returned in the dotted form, e.g. "1.2.3", otherwise it
     *   will be returned in the braces delimited form, e.g. "{ 1 2 3 }"     
     * 
     * @return The formatted object identifier.
     *
     * @throws BadOidValueException The byte array representation of the
     *   object identifier was bad.
     */
    public static String formatOID(
    	byte[] a_bbuf, 
    	boolean relative,
    	boolean formatAsDocument)
    	throws BadOidValueException 
    {
    	StringBuffer result = new StringBuffer();
    	
    	// A null or empty buffer is not an error. It formats as "{  }", or as an empty string in
    	// dotted form.
    	int nBufLen = (null == a_bbuf) ? 0 : a_bbuf.length;
    	
    	// index in bbuf of current node
    	int i = 0;
    	
    	final int charCodeForSeparator = formatAsDocument ? '.' : ' ';
    	
    	if (!formatAsDocument) result.append("{ ");
    	// Each pass consumes one whole node, and a truncated last node throws, so i never runs
    	// past nBufLen.
    	while (i < nBufLen) {
			// add the separator between this node and the previous node
			if (i > 0) result.append((char)charCodeForSeparator);
			
			// node_len is the length of the node starting at i
			int node_len = computeNodeLength(a_bbuf, i, nBufLen);
			
			// print this node
			printNode(result, a_bbuf, i, node_len,
				(0 == i) && !relative, (char)charCodeForSeparator);
			i += node_len;
		}
    	if (!formatAsDocument) result.append(" }");
		
		return result.toString();
    }

	/**
	 * Decodes one base-128 node from bbuf[i..i+node_len) and appends it. For the root node of an
	 * object identifier, it appends both leading nodes joined by separator.
	 */
	private static void printNode(StringBuffer result, byte[] bbuf, int i, int node_len, boolean root_node, char separator) {
		long nodeValue = 0;
	    for (int node_i=0; node_i<node_len; ++node_i) {
			// we want to shift left by 7 bits
			// checking if the top bits are zero to begin with
			// will tell us if there will be an overflow
			if ((nodeValue & cOVERFLOW_MASK) != 0) {
				// *** OVERFLOW!!!
				BigInteger bigIntVal = BigInteger.valueOf(nodeValue);
				// shift by the 7 bits of each remaining byte
				int count = (7 * (node_len-node_i)); 
				// Shifting by 7 bits for each byte still to read leaves count zero bits at the low
				// end, which the loop below fills in 7-bit groups. For example, 3 remaining bytes
				// give count 21: two whole zero bytes plus 5 free low bits in the byte before
				// them.
				bigIntVal = bigIntVal.shiftLeft(count);
				byte [] bytes = bigIntVal.toByteArray();
				
				// rem is the number of free low bits in bytes[pos]. When count is a multiple of 8,
				// pos is the first all-zero byte and all 8 of its bits are free.
				int rem = count % 8;
				// assert: the most significant bit of buf[0] is zero
				int pos = bytes.length - (count / 8);
				if (rem > 0) --pos; else rem = 8;
				// now append the rest
				for (int j=node_i; j<node_len; ++j) {
				    // With fewer than 7 free bits, the top rem bits of the group finish this byte.
				    // The remaining 7-rem bits go to the top of the next byte, which then has
				    // rem+1 bits free.
				    if (rem < 7) {
				        // need to steal bits from following
					    bytes[pos] |= (bbuf[i+j] & 0x0ff & 0x7f) >> (7 - rem);
				        ++pos;
					    ++rem;
				        bytes[pos] = (byte)((bbuf[i+j] << rem)&0xff);
				    }
				    else if (rem == 7) {
				        // this is the only steal in this byte
					    bytes[pos] |= (bbuf[i+j] & 0x7f);
				        ++pos;
				        rem = 8;
				    }
				    else {
				        // *** then rem == 8
                        bytes[pos] |= ((bbuf[i+j] << 1)&0xff);
					    rem = 1;
				    }
				}
				// The free bits lie below the shifted value, whose top byte from toByteArray has
				// its sign bit clear, so the rebuilt value stays positive.
				bigIntVal = new BigInteger(bytes);
				if (root_node) {
					// This path is reached only once the value has reached 2^56, far above 80, so
					// the root can only be 2.
					byte root = 2;	// note: nodes larger than 2 are not allowed at root
					// a value this large can only be below root 2,
					// so a simple subtraction is enough
					bigIntVal = bigIntVal.subtract(BigInteger.valueOf(80));
				    result.append(root).append(separator).append(bigIntVal.toString());
				}
				else {
				    result.append(bigIntVal.toString());
				}
				return;
			}
			else {
			    nodeValue = (nodeValue << 7) | (bbuf[i+node_i]&0x7f);
			}
		}

	    // The first subidentifier packs two nodes as 40*X+Y. For example, 0x2B (43) prints as 1 3,
	    // and 0x81 0x34 (180) prints as 2 100.
	    if (root_node) {
		byte root;
		// then we're done already
		// and it's time to print the node
		if (nodeValue < 40) {
		    root = 0;
		}
		else if (nodeValue < 80) {
		    root = 1;
		    nodeValue -= 40;
		}
		else {
		    root = 2;
		    nodeValue -= 80;
		}
		result.append(root)
		    .append(separator)
		    .append(nodeValue);
		}
	    else {
		result.append(nodeValue);
	    }
	}

	/**
	 * Returns the length of the node at i, including its final byte with bit 7 clear; for example,
	 * 0x81 0x34 gives 2. Throws if the buffer ends while bit 7 is still set.
	 */
	private static int computeNodeLength(byte[] b, int i, int len)
		throws BadOidValueException
	{
		int node_len;
		
		for (node_len=0; (i+node_len) < len; ++node_len) {
		    if (0 == (b[i+node_len]&0x80))
				break;
		}
		if ((i+node_len) < len) ++node_len;
		else throw new BadOidValueException();
		
		return node_len;
	}

    /**
     * Convert text representation of object identifier or relative object
     * identifier to the byte array representation.
     * 
     * @param a_str The text representation of the  
     *   object identifier or relative object identifier.
     * @param a_relative 
     *   <code>true</code> if the text representation is a relative OID, 
     *   <code>false</code>, otherwise.
     *   This needs to be passed to the method explicitly since the
     *   a_str argument does not always contain enough information to
     *   determine whether it represents an object identifier or a
     *   relative object identifier.
     * @return byte[] The byte array representation of the object identifier 
     *   or relative object identifier.
     *
     * @throws BadOidFormatException The string was not in the right format.
     */
    public static byte[] toByteArray(String a_str, boolean a_relative)
    	throws BadOidFormatException 
	{
		// first determine whether the oid was specified in the braces
		// form { n n n } or in the dotted form n.n.n
		int i_ptr = 0, i_end = -1;
		boolean numberform = false;

		int num_len = (a_str == null ? 0 : a_str.length());
		i_ptr = a_str.indexOf('{');
		if (i_ptr < 0) {
			// assume dotted format
			for (i_ptr = 0; i_ptr<num_len && a_str.charAt(i_ptr) == ' '; i_ptr++);
			// assert: if a_str.charAt(i_ptr) is not a
			// space then it must be the start of the oid
			if (!(i_ptr < num_len
				&& Character.digit(a_str.charAt(i_ptr),10) != -1))
			{
				// this throw will also happen if a_str is empty
				i_ptr = -1;
			}
			
			if (i_ptr != -1) {
				// make sure the oid also ends with a digit
				for (i_end = num_len-1; i_end >= i_ptr; --i_end) {
					if (a_str.charAt(i_end) != ' ')
						break;
				}
				if (Character.digit(a_str.charAt(i_end),10) == -1)
					i_ptr = -1;
			}
			
			if (i_ptr == -1) {
				throw new BadOidFormatException("{ n n n } or n.n.n expected");
			}
			// In dotted form each separator is exactly one '.'; in braces form it is one or more
			// spaces.
			numberform = true;	// assume it's a dotted format
		} else {
			i_end = a_str.indexOf('}',i_ptr);
			if (i_end < 0)
				throw new BadOidFormatException("} expected");

			// get the content of the braces
			i_ptr++;i_end--;

			// increment i_ptr/i_end to next non-space character
			while (i_ptr <= i_end && a_str.charAt(i_ptr) == ' ')
				i_ptr++;
			while (i_end >= i_ptr && a_str.charAt(i_end) == ' ')
				--i_end;
		}
	
		// we now have the index of the first non-space
		// and the index of the last non-space
		final int i_start = i_ptr;
	
		// The first pass counts the nodes and sizes the buffer. The second pass encodes from the
		// end of the string backwards.
		int nodes = 0;
		int tmp_len = 0;
		int root = 0;
		
		// process nodes, figure out how much space to allocate
		while (i_ptr <= i_end) {
			// assert that i_ptr is now sitting on the beginning of a node
			// skip the spaces or the period before the number
			
			if (!numberform) {
				while (i_ptr < num_len && a_str.charAt(i_ptr) == ' ') {
					i_ptr++;
				}
			}
			else {
				// assert: (a_str.charAt(i_ptr) == '.')
				if (a_str.charAt(i_ptr) == '.') i_ptr++;
			}
			if (i_ptr <= i_end) {
				if (Character.digit(a_str.charAt(i_ptr),10) == -1) {
					throw new BadOidFormatException(
						"unexpected character '"+a_str.charAt(i_ptr)+"'");
				}
				// we're now on the first digit.
				// First check for leading zeros
				while (i_ptr <= i_end && (Character.digit(a_str.charAt(i_ptr),10)==0)) {
					i_ptr++;
				}
				int digitBegin = i_ptr;
				// a_str.charAt(digitBegin) is either the first non-zero digit or the char after the zeros
				  
				// now find the end of the node
				while (i_ptr <= i_end && (Character.digit(a_str.charAt(i_ptr),10)!=-1)) {
					i_ptr++;
				}
				// a_str.charAt(i_ptr) is the char after the digits
			
				// the root node is a special case
				if (!a_relative && (0 == nodes)) {
					// then there is one or two digits
					if (digitBegin == i_ptr)
						// then there is no digit, assume 0
						root = 0;
					else { 
						root = Character.digit(a_str.charAt(digitBegin),10);
						// The root must be the single digit 0, 1 or 2. Leading zeros were skipped,
						// so "00" reads as 0.
						if ((root > 2)||((i_ptr-digitBegin)>1))
							throw new BadOidFormatException("first node must be 0, 1 or 2");
					}
				}
				else if (!a_relative && (1 == nodes) && (root < 2)) {
			        // assert: digitBegin has been set to the beginning of the second node
			        // assert: i_ptr points past the last digit
					if (((i_ptr - digitBegin) > 2)
						|| (((i_ptr - digitBegin == 2)
							&& ((10 * Character.digit(a_str.charAt(digitBegin),10)
							+ Character.digit(a_str.charAt(digitBegin+1),10)) > 39))))
							
					{
						throw new BadOidFormatException("second node must be less than 40");
					}
				}
				// processing of root node ends here
				// handle case of all zero
				if (digitBegin == i_ptr) {
					// a zero node takes a single byte
					++tmp_len;
				}
				else {
					// there is some usable content
					// we have from [digitBegin,i_ptr) 
					tmp_len += (((i_ptr - digitBegin) * 4)-1)/7+1;
				}
				++nodes;
			}
		}

		// did it end properly?
		if (!a_relative && (nodes < 2))
			throw new BadOidFormatException("object identifier must have at least two nodes");
		if (nodes < 1)
			throw new BadOidFormatException("object identifier must have at least one node");
	
		// Filled from its end backwards, so any unused bytes are at the front.
		final byte[] tmp_buf = new byte[tmp_len];

		i_ptr = tmp_len-1;
	
		// encode the nodes from the last one to the first one;
		// the root node of an object identifier is folded into the second node
	
		if (!a_relative) --nodes;
		while ((i_end >= i_start) && (nodes>0)) {
			if (!numberform) {
				// skip spaces looking for digit
				while (i_end >= i_start) {
					if (a_str.charAt(i_end) != ' ')
						break;
					i_end--;
				}
			}
			
			if (i_end >= i_start) {
				// assert: 
				// we're on a digit that is not a space
				
				// move back to the beginning of the node,
				// remembering the first non-zero digit
				int i1 = i_end, digitBegin = i_end;
				
				// Walks back to the separator before this node. digitBegin ends on the leftmost nonzero
				// digit so leading zeros are not parsed; for an all-zero node it stays on the last
				// '0'.
				for (; i1 >= i_start; --i1) {
					int ch = Character.digit(a_str.charAt(i1),10);
					if (ch == -1) {
						// skip the separator
						--i1;
						break;
					}
					if (ch > 0) digitBegin = i1;
					// and if ch==0 then still need to decide
					// if 0 is leading or intermediate
				}

				// MAX_DIGITS is 19, the length of Long.MAX_VALUE, so at most 18 digits go through
				// long, which leaves room to add up to 80. Longer nodes use BigInteger. Here nodes
				// == 1 means the second node, the one that takes the root.
				if ((i_end-digitBegin+1) < MAX_DIGITS) {
					// we have enough space
					long ID_int = Long.parseLong(a_str.substring(digitBegin, i_end+1));
					// remember: only works on digitBegin..i_end inclusive
					
					if (!a_relative && (nodes == 1))
						ID_int += 40 * root;
					i_ptr -= pushSubid(tmp_buf, i_ptr, ID_int);
				}
				else {
					BigInteger ID_big_int = new BigInteger(a_str.substring(digitBegin, i_end+1));
					// remember: only works on digitBegin..i_end inclusive.
					
					if (!a_relative && (nodes == 1))
						ID_big_int = ID_big_int.add(BigInteger.valueOf(40 * root));
					i_ptr -= pushSubid(tmp_buf, i_ptr, ID_big_int);
				}
				--nodes;
				
				// now i_ptr is pointing before the subid just added
				// set up i_end to point before the separator
				// or a point beyond the beginning of array
				i_end = i1;
			}
		}
	
		// i_ptr is the index just before the first written byte. When the estimate was too large,
		// only the written tail is copied; when i_ptr is -1 the estimate was exact.
		if (i_ptr >= 0) {
			byte[] tmp_buf2 = new byte[tmp_len - i_ptr - 1];
			int i;
			for (i=0; i<(tmp_len-i_ptr-1); ++i)
				tmp_buf2[i] = tmp_buf[i_ptr+1+i];
		
			return tmp_buf2;
		}
		else return tmp_buf;
	}
	
	/**
	 * ccitt or itu-t gives 0 and iso gives 1. The joint-iso- prefix adds 2 and asks for one more
	 * word, ccitt or itu-t, giving 2. Only lower case is matched.
	 */
	private static int rootNode(String s, int offset, int offset_end)
		throws BadOidFormatException
	{
		byte root = -1;
		boolean done = false;
		byte jointIsoRoot = 0;
		while (!done && offset < offset_end) {
			// Only a matched joint-iso- prefix, which clears done, keeps the loop going.
			done = true;
			// we're on a word
			switch (s.charAt(offset)) {
				// Each length check asks for at least as many characters as the word has, so every
				// charAt stays before offset_end.
				case 'c':
					// ccitt root must be c c i t t
					if ((offset_end-offset) > 4 
						&& s.charAt(offset+1) == 'c'
						&& s.charAt(offset+2) == 'i'
						&& s.charAt(offset+3) == 't'
						&& s.charAt(offset+4) == 't')
					{
						offset += 5;
						root = 0;
					} break;
				// i t u - t  (for itu-t)
				// i s o (for iso)
				// j o i n t - i s o - i t u - t (for joint-iso-itu-t)
				// j o i n t - i s o - c c i t t (for joint-iso-ccitt)
				case 'i':
					if ((offset_end-offset) > 4
						&& s.charAt(offset+1) == 't'
						&& s.charAt(offset+2) == 'u'
						&& s.charAt(offset+3) == '-'
						&& s.charAt(offset+4) == 't')
					{
						offset += 5;
						root = 0;
					}
					else if (0 == jointIsoRoot
						&& (offset_end-offset) > 2
						&& s.charAt(offset+1) == 's'
						&& s.charAt(offset+2) == 'o')
					{
						offset += 3;
						root = 1;
					} break;
				case 'j':
					// joint-iso- must be at the beginning
					if (0 == jointIsoRoot
						&& (offset_end-offset) > 9
					 	&& s.charAt(offset+1) == 'o'
						&& s.charAt(offset+2) == 'i'
						&& s.charAt(offset+3) == 'n'
						&& s.charAt(offset+4) == 't'
						&& s.charAt(offset+5) == '-'
						&& s.charAt(offset+6) == 'i'
						&& s.charAt(offset+7) == 's'
						&& s.charAt(offset+8) == 'o'
						&& s.charAt(offset+9) == '-')
					{
						offset += 10;
						done = false;
						jointIsoRoot = 2;
					} break;
				default:
					break;
			}
		}
		if (root < 0 || offset < offset_end) {
			throw new BadOidFormatException("'"+s.substring(offset, offset_end)+"' must be one of the standard node identifiers");
		}
		return (root+jointIsoRoot);
	}
	
	/**
	 * Under root 0, data gives 9 and identified-organization gives 4; under root 1,
	 * identified-organization gives 3. Any other parent returns 0 without reading the text.
	 */
	private static int secondNode(String s, int parentNode, int offset, int offset_end)
		throws BadOidFormatException
	{
		byte node = 0;
		if (0 == parentNode) {
			// recommendation
			if ((offset_end-offset) == 14
				&& s.charAt(offset) == 'r'
				&& s.charAt(offset+1) == 'e'
				&& s.charAt(offset+2) == 'c'
				&& s.charAt(offset+3) == 'o'
				&& s.charAt(offset+4) == 'm'
				&& s.charAt(offset+5) == 'm'
				&& s.charAt(offset+6) == 'e'
				&& s.charAt(offset+7) == 'n'
				&& s.charAt(offset+8) == 'd'
				&& s.charAt(offset+9) == 'a'
				&& s.charAt(offset+10) == 't'
				&& s.charAt(offset+11) == 'i'
				&& s.charAt(offset+12) == 'o'
				&& s.charAt(offset+13) == 'n')
		    {
                node = 0;
            }
		    // question
		    else if ((offset_end-offset) == 8
		    	&& s.charAt(offset) == 'q'
		    	&& s.charAt(offset+1) == 'u'
				&& s.charAt(offset+2) == 'e'
				&& s.charAt(offset+3) == 's'
				&& s.charAt(offset+4) == 't'
				&& s.charAt(offset+5) == 'i'
				&& s.charAt(offset+6) == 'o'
				&& s.charAt(offset+7) == 'n')
		    {
                node = 1;
            }
		    // administration
		    else if ((offset_end-offset) == 14
				&& s.charAt(offset) == 'a'
				&& s.charAt(offset+1) == 'd'
				&& s.charAt(offset+2) == 'm'
				&& s.charAt(offset+3) == 'i'
				&& s.charAt(offset+4) == 'n'
				&& s.charAt(offset+5) == 'i'
				&& s.charAt(offset+6) == 's'
				&& s.charAt(offset+7) == 't'
				&& s.charAt(offset+8) == 'r'
				&& s.charAt(offset+9) == 'a'
				&& s.charAt(offset+10) == 't'
				&& s.charAt(offset+11) == 'i'
				&& s.charAt(offset+12) == 'o'
				&& s.charAt(offset+13) == 'n')
		    {
                node = 2;
            }
		    // network-operator
		    else if ((offset_end-offset) == 16
				&& s.charAt(offset) == 'n'
				&& s.charAt(offset+1) == 'e'
				&& s.charAt(offset+2) == 't'
				&& s.charAt(offset+3) == 'w'
				&& s.charAt(offset+4) == 'o'
				&& s.charAt(offset+5) == 'r'
				&& s.charAt(offset+6) == 'k'
				&& s.charAt(offset+7) == '-'
				&& s.charAt(offset+8) == 'o'
				&& s.charAt(offset+9) == 'p'
				&& s.charAt(offset+10) == 'e'
				&& s.charAt(offset+11) == 'r'
				&& s.charAt(offset+12) == 'a'
				&& s.charAt(offset+13) == 't'
				&& s.charAt(offset+14) == 'o'
				&& s.charAt(offset+15) == 'r')
		    {
        		node = 3;
            }
			// identified-organization
			else if ((offset_end-offset) == 23
				&& s.charAt(offset) == 'i'
				&& s.charAt(offset+1) == 'd'
				&& s.charAt(offset+2) == 'e'
				&& s.charAt(offset+3) == 'n'
				&& s.charAt(offset+4) == 't'
				&& s.charAt(offset+5) == 'i'
				&& s.charAt(offset+6) == 'f'
				&& s.charAt(offset+7) == 'i'
				&& s.charAt(offset+8) == 'e'
				&& s.charAt(offset+9) == 'd'
				&& s.charAt(offset+10) == '-'
				&& s.charAt(offset+11) == 'o'
				&& s.charAt(offset+12) == 'r'
				&& s.charAt(offset+13) == 'g'
				&& s.charAt(offset+14) == 'a'
				&& s.charAt(offset+15) == 'n'
				&& s.charAt(offset+16) == 'i'
				&& s.charAt(offset+17) == 'z'
				&& s.charAt(offset+18) == 'a'
				&& s.charAt(offset+19) == 't'
				&& s.charAt(offset+20) == 'i'
				&& s.charAt(offset+21) == 'o'
				&& s.charAt(offset+22) == 'n')
			{
				node = 4;
			}
			// data
			else if ((offset_end-offset) == 4
				&& s.charAt(offset) == 'd'
				&& s.charAt(offset+1) == 'a'
				&& s.charAt(offset+2) == 't'
				&& s.charAt(offset+3) == 'a')
			{
				node = 9;
			}
			else {
				throw new BadOidFormatException("'"+s.substring(offset, offset_end)+"' must be one of the standard node identifiers");
			}
		}
		else if (1 == parentNode) {
			// standard
			if ((offset_end-offset) == 8
				&& s.charAt(offset) == 's'
				&& s.charAt(offset+1) == 't'
				&& s.charAt(offset+2) == 'a'
				&& s.charAt(offset+3) == 'n'
				&& s.charAt(offset+4) == 'd'
				&& s.charAt(offset+5) == 'a'
				&& s.charAt(offset+6) == 'r'
				&& s.charAt(offset+7) == 'd')
			{
				node = 0;
			}
			// registration-authority
			else if ((offset_end-offset) == 22
				&& s.charAt(offset) == 'r'
				&& s.charAt(offset+1) == 'e'
				&& s.charAt(offset+2) == 'g'
				&& s.charAt(offset+3) == 'i'
				&& s.charAt(offset+4) == 's'
				&& s.charAt(offset+5) == 't'
				&& s.charAt(offset+6) == 'r'
				&& s.charAt(offset+7) == 'a'
				&& s.charAt(offset+8) == 't'
				&& s.charAt(offset+9) == 'i'
				&& s.charAt(offset+10) == 'o'
				&& s.charAt(offset+11) == 'n'
				&& s.charAt(offset+12) == '-'
				&& s.charAt(offset+13) == 'a'
				&& s.charAt(offset+14) == 'u'
				&& s.charAt(offset+15) == 't'
				&& s.charAt(offset+16) == 'h'
				&& s.charAt(offset+17) == 'o'
				&& s.charAt(offset+18) == 'r'
				&& s.charAt(offset+19) == 'i'
				&& s.charAt(offset+20) == 't'
				&& s.charAt(offset+21) == 'y')
			{
				node = 1;
			}
			// member-body
			else if ((offset_end-offset) == 11
				&& s.charAt(offset) == 'm'
				&& s.charAt(offset+1) == 'e'
				&& s.charAt(offset+2) == 'm'
				&& s.charAt(offset+3) == 'b'
				&& s.charAt(offset+4) == 'e'
				&& s.charAt(offset+5) == 'r'
				&& s.charAt(offset+6) == '-'
				&& s.charAt(offset+7) == 'b'
				&& s.charAt(offset+8) == 'o'
				&& s.charAt(offset+9) == 'd'
				&& s.charAt(offset+10) == 'y')
			{
				node = 2;
			}
			// identified-organization
			else if ((offset_end-offset) == 23
				&& s.charAt(offset) == 'i'
				&& s.charAt(offset+1) == 'd'
				&& s.charAt(offset+2) == 'e'
				&& s.charAt(offset+3) == 'n'
				&& s.charAt(offset+4) == 't'
				&& s.charAt(offset+5) == 'i'
				&& s.charAt(offset+6) == 'f'
				&& s.charAt(offset+7) == 'i'
				&& s.charAt(offset+8) == 'e'
				&& s.charAt(offset+9) == 'd'
				&& s.charAt(offset+10) == '-'
				&& s.charAt(offset+11) == 'o'
				&& s.charAt(offset+12) == 'r'
				&& s.charAt(offset+13) == 'g'
				&& s.charAt(offset+14) == 'a'
				&& s.charAt(offset+15) == 'n'
				&& s.charAt(offset+16) == 'i'
				&& s.charAt(offset+17) == 'z'
				&& s.charAt(offset+18) == 'a'
				&& s.charAt(offset+19) == 't'
				&& s.charAt(offset+20) == 'i'
				&& s.charAt(offset+21) == 'o'
				&& s.charAt(offset+22) == 'n')
			{
				node = 3;
			}
			else {
				throw new BadOidFormatException("'"+s.substring(offset, offset_end)+"' must be one of the standard node identifiers");
			}
		}
		// any other parent node yields 0
		return node;
	}

    /**
     * Convert text representation of object identifier or relative object
     * identifier to the byte array representation.
     * 
     * @param a_str The text representation of the  
     *   object identifier or relative object identifier.
     * @param a_relative 
     *   <code>true</code> if the text representation is a relative OID, 
     *   <code>false</code>, otherwise.
     *   This needs to be passed to the method explicitly since the
     *   a_str argument does not always contain enough information to
     *   determine whether it represents an object identifier or a
     *   relative object identifier.
     * @param strict If <code>true</code> do not allow either names or 
     *    spaces (i.e. accept just the dotted form).  Also, if <code>true</code>,
     *    exceptions will be generated if possible ({@link com.obvivia.coders.DecoderException
     *    DecoderException} with error code
     *    {@link ExceptionDescriptor#_xml_cxer_restriction}).
     *    If <code>false</code>, the standard names of the leading nodes
     *    and the name(number) form are accepted.
     * @return byte[] The byte array representation of the object identifier.
     *
     * @throws BadOidFormatException The string was not in the right format.
	 * @throws DecoderException Generated only when <code>strict</code>
	 *   is <code>true</code>, and documents
	 *   the reason the text was invalid in strict mode.
     */
    public static byte[] toByteArray(String a_str, boolean a_relative, boolean strict)
    	throws BadOidFormatException, DecoderException
	{
		// ROOT_STATE takes the root and SECOND_STATE the node below it. THIRD_STATE is entered
		// only after 0.0 and takes one node from 1 to 26. NEXT_STATE accepts any number and no
		// bare names, and a relative identifier starts there.
		final int	ROOT_STATE = 0;
		final int	SECOND_STATE = 1;
		final int	THIRD_STATE = 2;
		final int	NEXT_STATE = 3;
    	boolean		name = false, parenthesis_form = false;
    	boolean		trailing_period = false;
    	int 		nameBegin = 0;
		int			node_state = (a_relative ? NEXT_STATE : ROOT_STATE);
		int root = -1;	// ccitt, iso, joint-iso-ccitt
		int str_len = a_str.length();
		Vector<Object> nodes = new Vector<Object>();
		int i = 0;
		int tmp_len = 0;

		// Only input starting with a non-digit is scanned for leading white space. In strict mode
		// any such input fails: with the whitespace message if a digit follows, otherwise because
		// a name was given.
		if (i < str_len && !Character.isDigit(a_str.charAt(i))) {
			// trim leading white space
			for (; i < str_len; i++) {
				char ch = a_str.charAt(i);
				if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r')
					break;
			}
			if (strict) {
				if (i < str_len && Character.isDigit(a_str.charAt(i))) {
					throw new DecoderException(
						ExceptionDescriptor._xml_cxer_restriction,
						(String)null,
						"whitespace not allowed");
				}
				throw new DecoderException(
					ExceptionDescriptor._xml_cxer_restriction,
					(String)null,
					"number form of OBJECT IDENTIFIER "+
					"should have been used");
			}
		}

		for (; i < str_len; i++) {
			trailing_period = false;
			// A name consists of letters, digits and '-'. If '(' follows it, the number inside the
			// parentheses is used and the name itself is not checked.
			if (!Character.isDigit(a_str.charAt(i))) {
				name = true;
				if (strict) {
					throw new DecoderException(
						ExceptionDescriptor._xml_cxer_restriction,
						(String)null,
						"number form of OBJECT IDENTIFIER "+
						"should have been used");
				}
				nameBegin = i;
				for (; i < str_len; i++) {
					final char ch = a_str.charAt(i);
					if ((ch < 'a' || ch > 'z')
						&& (ch < 'A' || ch > 'Z')
						&& ch != '-'
						&& !Character.isDigit(ch))
					{
						break;
					}
				}
				if (i < str_len && a_str.charAt(i) == '(') {
					i++;
					parenthesis_form = true;
				}
			}
			node_done: {
				if (name && !parenthesis_form) {
					// a bare name, so replace it with the standard value
					switch (node_state) {
						case ROOT_STATE:
							root = rootNode(a_str, nameBegin, i);
							node_state = SECOND_STATE;
							break;
						case SECOND_STATE:
							{
								int second = secondNode(a_str, root, nameBegin, i);
								nodes.addElement((long)(root * 40 + second));
								// Root and second node are stored as one value, root*40+second,
								// which is below 80 and so takes exactly one byte.
								node_state = (root == 0 && second == 0) ? THIRD_STATE : NEXT_STATE;
								tmp_len++;
								break;
							}
						case THIRD_STATE:
							{
								// a single letter a..z stands for 1..26
								if (i - nameBegin != 1) {
									throw new BadOidFormatException("third node should be between 1 and 26, inclusive");
								}
								char ch = a_str.charAt(nameBegin);
								if (ch >= 'a' && ch <= 'z') {
									// For example, 'c' gives 3.
									int third = ch - 'a' + 1;
									nodes.addElement((long)third);
									node_state = NEXT_STATE;
									tmp_len++;
									break;
								}
								throw new BadOidFormatException("third node should be between 1 and 26, inclusive");
							}
						default:
							throw new BadOidFormatException("'"+a_str.substring(nameBegin, i)
								+"' must be one of the standard node identifiers");
					}
				}
				else {
					// skip leading zeros
					for (; i < str_len && Character.digit(a_str.charAt(i),10) == 0; i++);
					int digitBegin = i;
					for (; i < str_len && Character.digit(a_str.charAt(i),10) != -1; i++);
					// No nonzero digit is left. If the previous character is '0', the node is all
					// zeros and digitBegin steps back to keep one zero; otherwise no digit was
					// given at all.
					if (i - digitBegin == 0) {
						if (a_str.charAt(i-1) != '0') {
							if (i >= str_len) {
								throw new BadOidFormatException("digit expected");
							}
							throw new BadOidFormatException("unexpected character '"+a_str.charAt(i)+"'");
						}
						// the node is all zeros, keep a single zero
						digitBegin--;
					}
					int digits = i - digitBegin;
					switch (node_state) {
						// Leading zeros are already skipped, so "00.01" reads as 0.1.
						case ROOT_STATE:
							root = Character.digit(a_str.charAt(digitBegin),10);
							if (root <= 2 && digits <= 1) {
								node_state = SECOND_STATE;
								break node_done;
							}
							throw new BadOidFormatException("first node must be 0, 1 or 2");
						case SECOND_STATE:
							if (root < 2) {
								int second = Character.digit(a_str.charAt(digitBegin),10);
								if (digits > 1) {
									second = second * 10 + Character.digit(a_str.charAt(digitBegin+1),10);
								}
								if (digits <= 2 && second <= 39) {
									node_state = (root == 0 && second == 0) ? THIRD_STATE : NEXT_STATE;
									nodes.addElement((long)(root * 40 + second));
									tmp_len++;
									break node_done;
								}
								throw new BadOidFormatException("second node must be less than 40");
							}
							// below root 2 the second node may be of any size
							node_state = NEXT_STATE;
							// Falls through to the general path, where nodes is still empty, so
							// 40*root (80) is added to the value.
							break;
						case THIRD_STATE:
							{
								int third = Character.digit(a_str.charAt(digitBegin),10);
								if (digits > 1) {
									third = third * 10 + Character.digit(a_str.charAt(digitBegin+1),10);
								}
								if (digits <= 2 && third >= 1 && third <= 26) {
									nodes.addElement((long)third);
									node_state = NEXT_STATE;
									tmp_len++;
									break node_done;
								}
								throw new BadOidFormatException("third node should be between 1 and 26, inclusive");
							}
						default:
							break;
					}
					// The same byte estimate as in the other toByteArray; for example, 5 digits
					// give 19/7+1 = 3 bytes.
					tmp_len += ((digits * 4) - 1) / 7 + 1;
					if (digits < MAX_DIGITS) {
						long ID_int = Long.parseLong(a_str.substring(digitBegin, i));
						if (!a_relative && nodes.size() == 0)
							ID_int += 40 * root;
						nodes.addElement(ID_int);
					}
					else {
						BigInteger ID_big_int = new BigInteger(a_str.substring(digitBegin, i));
						if (!a_relative && nodes.size() == 0)
							ID_big_int = ID_big_int.add(BigInteger.valueOf(40 * root));
						nodes.addElement(ID_big_int);
					}
				}
			}
			// Reset for each node so a name does not carry over into the next one.
			name = false;
			if (parenthesis_form) {
				if (i >= str_len || a_str.charAt(i) != ')') {
					throw new BadOidFormatException("')' expected");
				}
				i++;
				parenthesis_form = false;
			}
			// Only '.' continues the list; any other character ends it and is checked below as
			// trailing text.
			if (i >= str_len || a_str.charAt(i) != '.') {
				break;
			}
			// Stays true only when this '.' is the last character, since the next iteration clears
			// it.
			trailing_period = true;
		}

		if (i < str_len) {
			// only trailing white space is allowed
			for (; i < str_len; i++) {
				char ch = a_str.charAt(i);
				if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r')
					break;
			}
			if (i < str_len) {
				throw new BadOidFormatException("unexpected character '"+a_str.charAt(i)+"'");
			}
			// Reached only when the rest is pure white space, which strict mode rejects.
			if (strict) {
				throw new DecoderException(
					ExceptionDescriptor._xml_cxer_restriction,
					(String)null,
					"whitespace not allowed");
			}
		}
		if (trailing_period) {
			throw new BadOidFormatException("unexpected character '.'");
		}
		// A non-relative identifier with just a root adds nothing here, since the root is stored
		// only together with the second node.
		if (nodes.size() == 0) {
			if (a_relative)
				throw new BadOidFormatException("object identifier must have at least one node");
			throw new BadOidFormatException("object identifier must have at least two nodes");
		}

		final byte[] tmp_buf = new byte[tmp_len];
		int i_ptr = tmp_len - 1;
		// encode the nodes from the last one to the first one
		for (int n = nodes.size() - 1; n >= 0; n--) {
			Object subid = nodes.elementAt(n);
			if (subid instanceof Long)
				i_ptr -= pushSubid(tmp_buf, i_ptr, ((Long)subid).longValue());
			else
				i_ptr -= pushSubid(tmp_buf, i_ptr, (BigInteger)subid);
			// Removing from the tail keeps the remaining indices valid while n counts down.
			nodes.removeElementAt(n);
		}

		if (i_ptr >= 0) {
			byte[] tmp_buf2 = new byte[tmp_len - i_ptr - 1];
			for (int k = 0; k < (tmp_len - i_ptr - 1); ++k)
				tmp_buf2[k] = tmp_buf[i_ptr + 1 + k];

			return tmp_buf2;
		}
		else return tmp_buf;
	}
	
	/**
	 * Writes v in base 128 leftwards from buf[index], setting bit 7 on every byte but the last,
	 * and returns the byte count. For example, 180 writes 0x81 0x34 and returns 2; 0 writes a
	 * single 0x00 because of the do-while.
	 */
	private static int pushSubid(byte[] buf, int index, long v) {
		int count = 0;
		do {
			buf[index-count] = (byte)(count>0 ? (v&0x7fL)|0x80 : v&0x7fL);
			++count;
			v >>>= 7;
		} while (v > 0);

		return count;		
	}
	
	/**
	 * Regroups the big-endian bytes of v, least significant first, into 7-bit groups written
	 * leftwards from buf[index]. For example, 256 ([0x01 0x00]) writes 0x82 0x00 and returns 2.
	 */
	private static int pushSubid(byte[] buf, int index, BigInteger v) {
		byte[] arr = v.toByteArray();
		int arr_len = (null == arr) ? 0 : arr.length;
		int i;
		// Skips leading zero bytes, such as the sign byte toByteArray adds when the top bit is
		// set. A value of zero writes a single 0x00.
		for (i = 0;i<arr_len; ++i) {
			if (0 != arr[i]) break;
		}
		int arr_end = arr_len-1;
		
		buf[index] = 0;	// the last byte is built up by or-ing bits into it
		if (arr_end < i) {
			return 1;
		}
		
		int shift = 0;
		// octet >> nxt_byte is the part of each input byte carried into the next group up, and the
		// split moves by one bit per input byte. After 7 input bytes (56 bits, 8 groups) nxt_byte
		// is 0 and the carried group is full, so the next byte starts a fresh group.
		int nxt_byte = 7;
		while (arr_end >= i) {
			int octet = (arr[arr_end]&0x0ff);
			if (0 == nxt_byte) {
				++shift;
				buf[index-shift] = (byte)0x80;
				nxt_byte = 7;
			}
			buf[index-shift] |= ((octet << (7-nxt_byte))&0x7f);
			++shift;

			buf[index-shift] = (byte)(0x80 | (octet >> nxt_byte));
			--nxt_byte;
			--arr_end;
		}
		// drop a leading byte that carries no bits
		if (buf[index-shift] == (byte)0x80) {
			// The top group got only the continuation bit and no value bits. It is not counted, so
			// its slot is overwritten by the next subidentifier or trimmed off.
			--shift;
		}
		return ((shift+1));		
	}

}
