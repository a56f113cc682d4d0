/*
 * Turns a character stream from an EXerReader into XML events using a hand-written lexical state
 * machine: start, end and empty element tags, character data, comments, processing instructions,
 * the XML declaration and other markup. Each nextToken call resumes in the state kept in mState
 * and collects characters in mBuffer. It leaves its result in mToken, together with mTStringValue,
 * mTCharValue or the reused Tag mTTag, whose name and attribute slices point into that same
 * buffer. The nested Namespaces stack records prefix declarations between element scope markers,
 * so completeTag can resolve prefixes and check that end tags match. Callers may push back one
 * token and the tokenizer itself one character, while selectAttribute and startDecodeUnionValue
 * make getChar serve an attribute value or element content from memory until doneAttribute or
 * endDecodeUnionValue restores the previous state.
 */
package com.obvivia.coders.exer;

import com.obvivia.coders.DecoderException;
import com.obvivia.metadata.XNamespace;

import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * The <code>ETokenizer</code> is the event reader. Other modules should be requesting
 * the event objects from it using the <code>nextToken</code> method.
 */
public class ETokenizer
{
    /**
     * Token kinds reported by nextToken and getTokenKind; there is no kind 5, mToken holds -1
     * before the first token, and the main loop of nextToken stops when getChar yields EOF.
     */
    public final static int EOF = -1;
    public final static int XML_DECLARATION = 1;
    public final static int PI = 2;
    public final static int COMMENT = 3;
    public final static int START_ELEMENT = 4;
    public final static int CHAR = 6;
    public final static int CHARS = 7;
    public final static int END_ELEMENT = 8;
    public final static int EMPTY_ELEMENT = 9;
    public final static int OTHER_MARKUP = 10;

    /**
     * Bit flags for the flags argument of nextToken, combined with bitwise OR and tested by the
     * static helpers; the REPORT bits switch reporting on, so leaving one clear makes that
     * construct skipped.
     */
    public final static int cREPORT_WHITESPACE = 1;
    public final static int cREPORT_COMMENT = 2;
    public final static int cREPORT_PI = 4;
    public final static int cREPORT_MARKUP = 8;
    public final static int cCONSOLIDATE_CHARS = 16;
    public final static int cREPLACE_WHITESPACE = 32;
    public final static int cCOLLAPSE_WHITESPACE = 64;
    public final static int cWS_SEPARATED_LIST = 128;

    protected int mLine = -1;
    protected int mColumn = -1;

    /**
     * Both buffers start at 2048 chars and grow by 128 chars whenever a save would run out of
     * room, copying the old contents.
     */
    protected final static int cDEFAULT_BUFFER_SIZE = 2048;
    protected final static int cDEFAULT_INCREMENT = 128;

    /**
     * Collects the characters of the token in progress and is reused from position 0 for later
     * tokens; the text of CHARS, COMMENT, PI and markup tokens, the tag name and the attribute
     * names and values are all slices of this array, so they hold only until later tokens
     * overwrite those positions.
     */
    protected char[] mBuffer;
    /**
     * Separate collector for consolidated characters read from an attribute or union value, so
     * writing them does not overwrite the attribute values in mBuffer that are still being read.
     */
    protected char[] mBufferedInputBuffer;

    /**
     * Set by pushbackToken so the next nextToken call replays mToken instead of reading;
     * mPushbackedEmpty carries mEmpty across the replay because pushbackToken clears mEmpty
     * meanwhile.
     */
    protected boolean mPushback = false;
    protected boolean mPushbackedEmpty = false;

    /**
     * Result of the last nextToken call; which of mTStringValue, mTCharValue or mTTag is
     * meaningful depends on this kind, as getStringToken, getCharToken and getTagToken enforce.
     */
    protected int mToken = -1;
    /**
     * True after an empty element tag, after a start tag whose lookahead saw "</", or on an end
     * tag that directly follows its start tag.
     */
    protected boolean mEmpty = false;
    /**
     * Set when a CHARS token in list mode was ended by whitespace or when an attribute or union
     * value runs out; nextToken clears it unless it replays a pushed-back token as is.
     */
    protected boolean mTerminatedByWhitespace = false;
    protected Chars mTStringValue = new Chars();
    protected int mTCharValue = -1;
    protected Tag mTTag = new Tag();

    /**
     * Count of open elements: raised on each START_ELEMENT and lowered on each END_ELEMENT, while
     * empty element tags leave it unchanged.
     */
    protected int mNestingLevel = 0;
    /**
     * Stack of namespace declarations and element scope markers; completeTag pushes and pops
     * scopes, and nextToken drops an empty element's declarations on the call after it.
     */
    Namespaces mNSTable = new Namespaces();

    /**
     * Write positions into mBuffer and mBufferedInputBuffer; each goes back to 0 when its contents
     * are handed out as a token.
     */
    protected int mBufPos;
    protected int mBufferedInputPos;
    /**
     * True between selectAttribute and doneAttribute.
     */
    boolean mDecodingFromAttributeValue = false;
    /**
     * Backing arrays of the attribute value or union content being served by getChar; the slices
     * are used in place, not copied.
     */
    char[] mAttrData;
    char[] mUnionData;

    /**
     * Read position, end and start of those slices; getChar returns EOF once the position reaches
     * the end, and pushbackToken and rewindUnionValue move the position back to the start.
     */
    int mAttrPos;
    int mUnionPos;
    int mAttrEnd;
    int mUnionEnd;
    int mAttrStart;
    int mUnionStart;

    /**
     * Private lexical states kept in mState: the low values cover character content and non-tag
     * markup, cCHAR_ESCAPE is inside an escape sequence, the next group steps through start, empty
     * and end tags, and the last two serve in-memory values.
     */
    private final static int cCOMMENT = 1;
    private final static int cPI = 2;
    private final static int cXML_DECL = 3;
    private final static int cCDATA = 4;

    private final static int cMARKUP = 5;
    private final static int cCHARACTERS = 6;
    private final static int cWHITESPACE = 7;
    /**
     * Holds one character given back by ungetChar, which getChar returns before reading the reader
     * again; -1 means the slot is empty.
     */
    private int mUngetc = -1;

    private final static int cCHAR_ESCAPE = 8;

    private final static int cSTART_TAG = 9;
    private final static int cSTART_TAG_E_NAME = 10;
    private final static int cSTART_TAG_E_NAME_READ = 11;
    private final static int cSTART_TAG_A_NAME = 12;
    private final static int cSTART_TAG_A_NAME_READ = 13;
    private final static int cSTART_TAG_A_EQUAL_READ = 14;
    private final static int cSTART_TAG_A_READ_VALUE = 15;

    private final static int cEMPTY_TAG = 16;
    private final static int cEMPTY_TAG_E_NAME = 17;
    private final static int cEMPTY_TAG_E_NAME_READ = 18;
    private final static int cEMPTY_TAG_A_NAME = 19;
    private final static int cEMPTY_TAG_A_NAME_READ = 20;
    private final static int cEMPTY_TAG_A_EQUAL_READ = 21;
    private final static int cEMPTY_TAG_A_READ_VALUE = 22;

    private final static int cEND_TAG = 23;
    private final static int cEND_TAG_E_NAME = 24;
    private final static int cEND_TAG_E_NAME_READ = 25;

    private final static int cATTRIBUTE_CHARACTERS = 26;
    private final static int cUSE_UNION_CHARACTERS = 27;

    /**
     * mState persists between nextToken calls, so each call ends in the state the next one should
     * start in; mSavedState and mUnionSavedState hold the state to return to when doneAttribute or
     * endDecodeUnionValue ends in-memory reading.
     */
    protected int mState;
    protected int mSavedState;
    protected int mUnionSavedState;

    /**
     * mLastWasEscaped marks that the CHAR just returned was decoded from an escape, so a
     * consolidated replay stores it as data instead of reading it as '&' or '<' again.
     * mAddSpaceBeforeChar is a pending space from collapsed whitespace, written before the next
     * stored character only when something is already collected, so leading and trailing
     * whitespace are dropped.
     */
    protected boolean mLastWasEscaped = false;
    protected boolean mAddSpaceBeforeChar = false;

    // Control chars
    static final String[] ctlEscapes =
    {
        "nul", "soh", "stx", "etx", "eot", "enq", "ack", "bel", // 0..7
        "bs", null, null, "vt", "ff", null, "so", "si", // 8..15
        "dle", "dc1", "dc2", "dc3", "dc4", "nak", "syn", "etb", // 16..23
        "can", "em", "sub", "esc", "is4", "is3", "is2", "is1", // 24..31
    };

    /**
     * Sentinel compared by reference: an attribute whose prefix is not declared when its value
     * closes gets this namespace, and resolveAttributeNames looks the prefix up again once the
     * whole tag has been read, so a declaration later in the same tag still applies.
     */
    protected static XNamespace UNRESOLVED_NS = new XNamespace(null, null);

    /**
     * Code points used by the CR/LF normalisation and whitespace handling.
     */
    private static final int CR = (int) '\r';
    private static final int LF = (int) '\n';
    private static final int TAB = (int) '\t';
    private static final int SPACE = (int) ' ';

    /**
     * Upper bound on characters stored between '&' and ';'; the check runs before each save, so up
     * to mMaxEscape + 1 characters are accepted, e.g. 12 for "#x" plus ten hex digits, and a value
     * of 0 or less turns the check off.
     */
    private int mMaxEscape = 11;


    /**
     * Both buffers are allocated once and reused for every token; resetState sets position, state
     * and namespace stack to their starting values.
     */
    public ETokenizer()
    {
        mBuffer = new char[cDEFAULT_BUFFER_SIZE];
        mBufferedInputBuffer = new char[cDEFAULT_BUFFER_SIZE];
        resetState();
    }

    /**
     * Called at an attribute's closing quote with positions in mBuffer. An xmlns or xmlns:prefix
     * name is a declaration: it is mapped in mNSTable, with a null prefix for the default
     * namespace, and mBufPos moves back to the name start, so its characters are overwritten and
     * no attribute is recorded. Any other name is added to mTTag with its namespace resolved now,
     * null when unprefixed, or UNRESOLVED_NS for later.
     */
    protected void addAttribute(int tagNameStart, int tagNameLength,
        int colonPos, int attValuePos, int attValueLen, int quote)
        throws IOException
    {
        String prefix = null;
        int nameLen;
        boolean hasColon = (colonPos == -1 ? false : true);

        // The first five characters must spell xmlns and be either the whole name or the part
        // before the colon; "xmlnsx" has length 6 and no colon, so it stays an ordinary attribute.
        if (((!hasColon && tagNameLength == 5)
            || (hasColon && (colonPos - tagNameStart) == 5))
            && mBuffer[tagNameStart] == 'x' && mBuffer[tagNameStart + 1] == 'm'
            && mBuffer[tagNameStart + 2] == 'l' && mBuffer[tagNameStart + 3] == 'n'
            && mBuffer[tagNameStart + 4] == 's')
        {
            if (hasColon)
            {
                // Length after the colon: for "xmlns:ab" starting at 10 with the colon at 15 and
                // length 8, nameLen is 8 - (15 - 10 + 1) = 2, giving prefix "ab".
                nameLen = tagNameLength - (colonPos - tagNameStart + 1);
                prefix = new String(mBuffer, colonPos + 1, nameLen);
            }

            mNSTable.map(prefix, new String(mBuffer, attValuePos, attValueLen));

            // get rid of the namespace attribute
            mBufPos = tagNameStart;
        }
        else
        {
            XNamespace ns = null;
            if (hasColon)
            {
                // The lookup sees declarations made earlier in this tag and those of enclosing
                // open elements.
                prefix = new String(mBuffer, tagNameStart, colonPos - tagNameStart);
                ns = mNSTable.getNamespace(prefix);
                if (ns == null)
                {
                    ns = UNRESOLVED_NS;
                }
            }
            // The name and value stay slices of mBuffer; the tag keeps no copies.
            mTTag.addAttribute(mBuffer, tagNameStart, tagNameLength, colonPos,
                attValuePos, attValueLen, ns, quote);
        }
    }


    /**
     * Flag helpers test single bits of the nextToken flags; the ignore helpers further down return
     * true when the matching REPORT bit is clear.
     */
    static final boolean collapseWhitespace(int flags)
    {
        return (flags & cCOLLAPSE_WHITESPACE) != 0;
    }


    /**
     * Finishes a tag whose name and attributes are in mTTag. An unprefixed name takes the current
     * default namespace, possibly null, an undeclared prefix is an error, and unresolved attribute
     * prefixes are resolved. A start tag then pushes a scope marker above its own declarations, an
     * end tag pops the innermost scope and must name the same element, and an empty tag pushes
     * nothing, leaving its declarations for nextToken to drop on the next call.
     */
    protected void completeTag(int tagType) throws IOException
    {
        String prefix = mTTag.getPrefix();

        XNamespace ns = mNSTable.getNamespace(prefix);
        if (prefix != null && ns == null)
        {
            readerError("Namespace '" + prefix + "' is undefined.");
        }

        mTTag.setNamespace(ns);

        resolveAttributeNames();

        switch (tagType)
        {
            case cEMPTY_TAG:
                mTTag.setKind(EMPTY_ELEMENT);
                break;
            case cSTART_TAG:
                mNSTable.beginScope(mTTag.getName());
                mTTag.setKind(START_ELEMENT);
                break;
            case cEND_TAG:
                // endScope returns null when no element is open, so a stray end tag fails this
                // test; names are compared as written, so <p:a> closed by </q:a> fails even when
                // both prefixes map to one URI.
                String tagName = mNSTable.endScope();
                if (!mTTag.getName().equals(tagName))
                {
                    readerError("Expecting end tag for '" + tagName + "'.");
                }
                mTTag.setKind(END_ELEMENT);

                break;
            default:
                throw new IllegalArgumentException("Unexpected kind: " + tagType);
        }
    }


    static final boolean consolidateChars(int flags)
    {
        return (flags & cCONSOLIDATE_CHARS) != 0;
    }


    /**
     * Stops serving the value chosen by selectAttribute and returns to the state saved there.
     */
    void doneAttribute()
    {
        mDecodingFromAttributeValue = false;
        mState = mSavedState;
    }


    /**
     * Restores the state saved by startDecodeUnionValue, after which getChar reads from its
     * previous source again.
     */
    void endDecodeUnionValue()
    {
        mState = mUnionSavedState;
    }


    /**
     * Text of the current token for messages: the collected string, the single character, or the
     * tag as rendered by Tag.toString without attributes; EOF and the initial -1 fall to the
     * default text.
     */
    String formatToken()
    {
        switch (mToken)
        {
            case CHARS:
            case COMMENT:
            case PI:
            case OTHER_MARKUP:
            case XML_DECLARATION:
                return mTStringValue.toString();
            case CHAR:
                return String.valueOf((char) mTCharValue);
            case START_ELEMENT:
            case END_ELEMENT:
            case EMPTY_ELEMENT:
                return mTTag.toString();
            default:
                return "\"Unknown token\"";
        }
    }


    /**
     * The source depends on mState: in attribute or union state the in-memory slice is read and
     * EOF is returned at its end without touching the reader; otherwise a character given back by
     * ungetChar comes before mReader.
     */
    protected int getChar(EXerReader mReader) throws IOException, DecoderException
    {
        int c;

        if (mState == cATTRIBUTE_CHARACTERS)
        {
            if (mAttrPos == mAttrEnd)
            {
                return EOF;
            }
            return mAttrData[mAttrPos++];
        }
        else if (mState == cUSE_UNION_CHARACTERS)
        {
            if (mUnionPos == mUnionEnd)
            {
                return EOF;
            }
            return mUnionData[mUnionPos++];
        }
        else
        {
            if (mUngetc!=-1)
            {
                c = mUngetc;
                mUngetc = -1;
            }
            else
            {
                c = mReader.getChar();
            }
            return c;
        }
    }


    /**
     * Returns -1 unless the current token is CHAR.
     */
    public int getCharToken()
    {
        if (mToken != CHAR)
        {
            return -1;
        }
        return mTCharValue;
    }


    public XNamespace getNamespace(String prefix)
    {
        return mNSTable.getNamespace(prefix);
    }


    public Enumeration getNamespaces()
    {
        return mNSTable.enumerateNamespaces();
    }


    /*
     * Get the nesting level for the currently parsed tag (either start or end).
     * This value is set by nextToken().
     */
    int getNestingLevel()
    {
        return mNestingLevel;
    }


    public String getPrefix(XNamespace ns)
    {
        return mNSTable.getPrefix(ns);
    }


    /**
     * Returns null for CHAR and tag tokens; any other kind returns whatever text was last stored
     * in mTStringValue.
     */
    public String getStringToken()
    {
        if (mToken == CHAR || mToken == START_ELEMENT || mToken == END_ELEMENT
            || mToken == EMPTY_ELEMENT)
        {
            return null;
        }
        return mTStringValue.toString();
    }


    /**
     * Returns the shared Tag, which the next tag overwrites and whose slices point into mBuffer,
     * so callers must copy what they keep past the next nextToken call; null for non-tag tokens.
     */
    public Tag getTagToken()
    {
        if (mToken != START_ELEMENT && mToken != END_ELEMENT
            && mToken != EMPTY_ELEMENT)
        {
            return null;
        }
        return mTTag;
    }


    public int getTokenKind()
    {
        return mToken;
    }


    static final boolean ignoreComment(int flags)
    {
        return (flags & cREPORT_COMMENT) == 0;
    }


    static final boolean ignorePI(int flags)
    {
        return (flags & cREPORT_PI) == 0;
    }


    static final boolean ignoreUnknownMarkup(int flags)
    {
        return (flags & cREPORT_MARKUP) == 0;
    }


    static final boolean ignoreWhitespace(int flags)
    {
        return (flags & cREPORT_WHITESPACE) == 0;
    }


    boolean isDecodingFromAttributeValue()
    {
        return mDecodingFromAttributeValue;
    }


    boolean isEmpty()
    {
        return mEmpty;
    }


    boolean isEndTag()
    {
        return mToken == END_ELEMENT;
    }
    
    
    /**
     * Lets list readers tell whether the last CHARS item ended at whitespace or at the end of an
     * in-memory value.
     */
    boolean isTerminatedByWhitespace()
    {
        return mTerminatedByWhitespace;
    }


    /**
     * Read the next token from the input string. The tokenizer's state is updated
     * according to the parsing instructions.
     *
     * <p>
     * Valid flags are:
     * <TABLE BORDER="1">
     * <TR ALIGN="CENTER" VALIGN="TOP"><TD><B>Flag</B></TD><TD><B>Description</B></TD></TR>
     * <TR ALIGN="LEFT" VALIGN="TOP"><TD>ETokenizer.cREPORT_WHITESPACE</TD><TD>Report whitespace characters in character content.</TD></TR>
     * <TR ALIGN="LEFT" VALIGN="TOP"><TD>ETokenizer.cREPORT_COMMENT</TD><TD>Report comments.</TD></TR>
     * <TR ALIGN="LEFT" VALIGN="TOP"><TD>ETokenizer.cREPORT_PI</TD><TD>Report processing instructions.</TD></TR>
     * <TR ALIGN="LEFT" VALIGN="TOP"><TD>ETokenizer.cREPORT_MARKUP</TD><TD>Report other markup constructs.</TD></TR>
     * <TR ALIGN="LEFT" VALIGN="TOP"><TD>ETokenizer.cCONSOLIDATE_CHARS</TD><TD>Consolidate character content.</TD></TR>
     * <TR ALIGN="LEFT" VALIGN="TOP"><TD>ETokenizer.cREPLACE_WHITESPACE</TD><TD>Translate whitespace characters to spaces (&#32; character).</TD></TR>
     * <TR ALIGN="LEFT" VALIGN="TOP"><TD>ETokenizer.cCOLLAPSE_WHITESPACE</TD>
     * <TD>When character content is consolidated, whitespace sequences between other
     * characters are replaced with a single space character.</TD></TR>
     * <TR ALIGN="LEFT" VALIGN="TOP"><TD>ETokenizer.cWS_SEPARATED_LIST</TD><TD>Stop on whitespace and return
     * the characters collected so far.</TD></TR>
     * </TABLE>
     *
     * @param mReader The reader supplying the input characters.
     * @param flags A set of flags defining the behavior of the reader.
     * @return Next token's type. One of:
     * <TABLE BORDER="1">
     * <TR ALIGN="CENTER" VALIGN="TOP"><TD><B>Token Value</B></TD><TD><B>Description</B></TD></TR>
     * <TR ALIGN="LEFT" VALIGN="TOP"><TD>ETokenizer.START_ELEMENT</TD><TD>Start XML tag</TD></TR>
     * <TR ALIGN="LEFT" VALIGN="TOP"><TD>ETokenizer.END_ELEMENT</TD><TD>End XML tag</TD></TR>
     * <TR ALIGN="LEFT" VALIGN="TOP"><TD>ETokenizer.EMPTY_ELEMENT</TD><TD>Empty XML tag</TD></TR>
     * <TR ALIGN="LEFT" VALIGN="TOP"><TD>ETokenizer.CHARS</TD><TD>One or more XML character data sections</TD></TR>
     * <TR ALIGN="LEFT" VALIGN="TOP"><TD>ETokenizer.CHAR</TD><TD>One character of XML character data</TD></TR>
     * <TR ALIGN="LEFT" VALIGN="TOP"><TD>ETokenizer.XML_DECLARATION</TD><TD>&lt;?xml ...&gt;</TD></TR>
     * <TR ALIGN="LEFT" VALIGN="TOP"><TD>ETokenizer.COMMENT</TD><TD>&lt;!-- ... --&gt;</TD></TR>
     * <TR ALIGN="LEFT" VALIGN="TOP"><TD>ETokenizer.PI</TD><TD>&lt;?processingInstruction ... ?&gt;</TD></TR>
     * <TR ALIGN="LEFT" VALIGN="TOP"><TD>ETokenizer.OTHER_MARKUP</TD><TD>&lt;! ... &gt;</TD></TR>
     * <TR ALIGN="LEFT" VALIGN="TOP"><TD>ETokenizer.EOF</TD><TD>End of input</TD></TR>
     * </TABLE>
     *
     * @exception java.io.IOException Thrown if an I/O error has occurred or the input is ill-formed.
     */
    public int nextToken(EXerReader mReader, int flags) throws DecoderException, IOException
    {
        // Tag-scanning positions and escape bookkeeping are locals reset on each call; this holds
        // because once a tag or an escape begins, no state returns until it is complete.
        int ch;
        int state;
        int oldState = -1;
        int tokenStart = -1;
        int nameStart = -1;
        int colonPos = -1;
        int attrValueStart = -1;
        int attrNameLen = -1;
        int attrValueStartQuote = -1;
        boolean crSeen = false;

        // markup char count
        int mcc = 0;
        // la aliases mBuffer for the look-back checks in markup, and mcc counts the consecutive
        // '-', '?' or ']' seen just before the current character, which is how "-->", "?>" and
        // "]]>" are spotted.
        char[] la;

        // if there's a token in the push back buffer then return that token
        // instead of reading from the input buffer
        if (!mPushback || mState == cUSE_UNION_CHARACTERS || mState == cATTRIBUTE_CHARACTERS)
        {
            // A pending pushback is not replayed while an in-memory value is read, because
            // pushbackToken moves the read position there instead; mEmpty still describes the
            // element whose attribute is being read, so only attribute state keeps it.
            if (!(mState == cATTRIBUTE_CHARACTERS))
            {
                mEmpty = false;
            }
            ch = getChar(mReader);
        }
        else
        {
            // remember the top push back buffer token
            int oToken;

            // restore the empty property
            mPushback = false;
            oToken = mToken;
            mEmpty = mPushbackedEmpty;

            // A replayed CHAR under consolidation starts a new consolidated run instead of being
            // returned alone: a decoded escape is stored directly, while a literal character goes
            // through the loop again, so a '<' still opens markup.
            if (oToken == CHAR && consolidateChars(flags))
            {
                ch = mTCharValue;
                if (mLastWasEscaped)
                {
                    saveChar(ch, flags);
                    ch = getChar(mReader);
                }
            }
            else
            {
                // Any other pushed-back token, or a CHAR without consolidation, is returned with
                // its values still in place.
                return oToken;
            }
        }

        mLastWasEscaped = false;
        mTerminatedByWhitespace = false;

        // Skipped in attribute state, so an empty element's declarations stay visible while its
        // attribute values are read.
        if (mToken == EMPTY_ELEMENT && mState != cATTRIBUTE_CHARACTERS)
        {
            // drop the namespaces declared by the preceding empty element
            mNSTable.clearNamespaceInScope();
        }

        // Every complete token returns from inside the loop; ignored constructs switch back to
        // cCHARACTERS and keep reading, so the loop ends only at EOF.
        for (; ch != EOF; ch = getChar(mReader))
        {
            // We don't do CR normalization for attribute and union values.
            if (mState != cATTRIBUTE_CHARACTERS && mState != cUSE_UNION_CHARACTERS)
            {
                if (ch == CR)
                {
                    // CR and CR LF are both turned into a single LF
                    crSeen = true;
                    ch = LF;
                }
                else
                {
                    // An LF directly after a CR is dropped, so "a\r\nb" and "a\rb" both yield a,
                    // LF, b.
                    if (crSeen)
                    {
                        crSeen = false;
                        if (ch == LF)
                        {
                            continue;
                        }
                    }

                    // Control characters below space other than tab and LF are rejected; CR never
                    // reaches this test because it was turned into LF above.
                    if (ch < SPACE && ch != TAB && ch != LF)
                    {
                        readerError("Invalid XML character: \\u" + ch);
                    }
                }

                // mColumn returns to 0 on each LF and then counts the characters read since.
                if (ch == LF)
                {
                    mLine++;
                    mColumn = 0;
                }
                else
                {
                    mColumn++;
                }

                // '&' opens an escape in character content and in every tag state, attribute
                // values included; tokenStart marks where the escape's own characters begin in
                // mBuffer so they can be dropped once decoded.
                if ((ch == '&') && mState != cCOMMENT && mState != cPI && mState != cCDATA && mState != cCHAR_ESCAPE)
                {
                    // No escape sequences inside comments, PIs and CDATA.
                    // The state in which we had recognized the character
                    oldState = mState;

                    // Remember the buffer position
                    tokenStart = mBufPos;

                    state = cCHAR_ESCAPE;
                    mState = state;
                    continue;
                }

            } // if

            // act on lexical state
            state = mState;

            switch (state)
            {
                case cCHAR_ESCAPE:
                    // The buffer holds what followed '&': an entity name such as
                    // "lt" or a character reference such as "#60" or "#x3C".
                    if (ch != ';')
                    {
                        int bufferCount = mBufPos - tokenStart;
                        if (mMaxEscape > 0 && bufferCount > mMaxEscape)
                        {
                            readerError("escape or entity reference is too long.");
                            break;
                        }

                        saveChar(ch);
                    }
                    else
                    {
                        int entityLength;
                        int er = -1;
                        int radix;
                        int index;
                        // entityLength counts the characters between '&' and ';'; the five
                        // predefined entity names are matched by length and letters.
                        entityLength = mBufPos - tokenStart;
                        if (entityLength == 2 && mBuffer[mBufPos - 2] == 'l' && mBuffer[mBufPos - 1] == 't')
                        {
                            er = '<';
                        }
                        else if (entityLength == 2 && mBuffer[mBufPos - 2] == 'g' && mBuffer[mBufPos - 1] == 't')
                        {
                            er = '>';
                        }
                        else if (entityLength == 3 && mBuffer[mBufPos - 3] == 'a' && mBuffer[mBufPos - 2] == 'm'
                            && mBuffer[mBufPos - 1] == 'p')
                        {
                            er = '&';
                        }
                        else if (entityLength == 4 && mBuffer[mBufPos - 4] == 'a' && mBuffer[mBufPos - 3] == 'p'
                            && mBuffer[mBufPos - 2] == 'o' && mBuffer[mBufPos - 1] == 's')
                        {
                            er = '\'';
                        }
                        else if (entityLength == 4 && mBuffer[mBufPos - 4] == 'q' && mBuffer[mBufPos - 3] == 'u'
                            && mBuffer[mBufPos - 2] == 'o' && mBuffer[mBufPos - 1] == 't')
                        {
                            er = '"';
                        }
                        else if (entityLength > 0 && mBuffer[tokenStart] == '#')
                        {
                            index = tokenStart + 1;
                            radix = 10;
                            entityLength--;
                            if (entityLength > 0 && mBuffer[tokenStart + 1] == 'x')
                            {
                                index++;
                                entityLength--;
                                radix = 16;
                            }

                            if (entityLength > 0)
                            {
                                try
                                {
                                    er = Integer.parseInt(new String(mBuffer, index, entityLength), radix);
                                }
                                catch (NumberFormatException nfe)
                                {
                                    readerError("Ill-formed character reference");
                                }
                            }
                            else
                            {
                                readerError("Ill-formed character reference");
                            }
                        }
                        else
                        {
                            // Any other name is rejected, so only the five predefined entities are
                            // known.
                            readerError("Ill-formed character reference");
                        }

                        // Rewinding to tokenStart discards the escape text and the state before
                        // '&' is restored, so the decoded character lands where the '&' was.
                        mBufPos = tokenStart;
                        mState = oldState;
                        // In character content the decoded character gets the same whitespace
                        // treatment as a literal one; e.g. "&#32;" ends an item in list mode and
                        // is dropped when whitespace is not reported.
                        if (oldState == cCHARACTERS)
                        {
                            if (EXerChars.isWhitespace(er))
                            {
                                if (wsSeparatedList(flags))
                                {
                                    int oldBPos = mBufPos;
                                    mBufPos = 0;
                                    if (oldBPos > 0)
                                    {
                                        mToken = CHARS;
                                        mTStringValue.setValue(mBuffer, 0, oldBPos);
                                        mTerminatedByWhitespace = true;
                                        return mToken;
                                    }
                                    break;
                                }
                                else if (ignoreWhitespace(flags))
                                {
                                    break;
                                }
                                else if (replaceWhitespace(flags))
                                {
                                    er = SPACE;
                                }
                                else if (collapseWhitespace(flags))
                                {
                                    mAddSpaceBeforeChar = true;
                                    break;
                                }
                            }

                            if (!consolidateChars(flags))
                            {
                                // single character returned representing the char
                                // specified in escape sequence;
                                mTCharValue = er;
                                mToken = CHAR;
                                mLastWasEscaped = true;
                                return mToken;
                            }
                        }

                        // Character content uses the flag-aware saveChar so a pending collapsed
                        // space is written first; inside tags the plain saveChar is used, so
                        // a="x&lt;y" stores the value x<y.
                        if (oldState == cCHARACTERS)
                        {
                            saveChar(er, flags);
                        }
                        else
                        {
                            saveChar(er);
                        }
                    }
                    break;
                // Comment characters are stored only when comments are reported, so the COMMENT
                // text runs from "<!--" through "-->"; otherwise the buffer stays empty and the
                // comment is skipped.
                case cCOMMENT:
                    if (!ignoreComment(flags))
                    {
                        saveChar(ch);
                    }
                    // mcc still holds the dashes before this '>': exactly two, as in "<!--a-->",
                    // ends the comment, three or more is an error, and fewer makes the '>'
                    // ordinary comment text.
                    if (ch == '>')
                    {
                        if (mcc == 2)
                        {
                            int oldIndex = mBufPos;
                            mState = cCHARACTERS;
                            mBufPos = 0;

                            // Check if the comment handling is required
                            if (!ignoreComment(flags))
                            {
                                mToken = COMMENT;
                                mTStringValue.setValue(mBuffer, 0, oldIndex);
                                return mToken;
                            }
                        }
                        else if (mcc > 2)
                        {
                            readerError("ending of comment '--->' is not allowed.");
                        }
                    }

                    if (ch == '-')
                    {
                        mcc++;
                    }
                    else
                    {
                        mcc = 0;
                    }

                    continue;

                case cPI:
                case cXML_DECL:

                    // While PIs are reported the whole text from "<?" is kept; otherwise only the
                    // first six characters are, enough for the declaration test, and a declaration
                    // keeps everything.
                    if (!ignorePI(flags) || mBufPos < 6 || state == cXML_DECL)
                    {
                        saveChar(ch);
                    }

                    // "<?xml" in positions 0 to 4 with whitespace as the sixth character makes the
                    // XML declaration; "<?xml-stylesheet" stays a PI because '-' is not
                    // whitespace.
                    if (mBufPos == 6 && EXerChars.isWhitespace(ch) && mBuffer[mBufPos - 4] == 'x'
                        && mBuffer[mBufPos - 3] == 'm' && mBuffer[mBufPos - 2] == 'l')
                    {
                        mState = cXML_DECL;
                    }

                    // A '>' after one or more '?' closes the construct, and the stored text then
                    // ends in "?>".
                    if (ch == '>' && mcc > 0)
                    {
                        int oldIndex = mBufPos;
                        boolean isXmlDecl = mState == cXML_DECL ? true : false;
                        mBufPos = 0;
                        mState = cCHARACTERS;

                        // The XML declaration is always returned; other
                        // processing instructions only when they are reported.
                        if (isXmlDecl || !ignorePI(flags))
                        {
                            mTStringValue.setValue(mBuffer, 0, oldIndex);
                            mToken = isXmlDecl ? XML_DECLARATION : PI;
                            return mToken;
                        }
                    }

                    if (ch == '?')
                    {
                        mcc++;
                    }
                    else
                    {
                        mcc = 0;
                    }

                    continue;

                case cCDATA:
                    // All characters are processed only CDATA closer is checked
                    saveChar(ch);
                    // At '>' with two or more ']' before it the section ends and the three closing
                    // characters are trimmed: "<![CDATA[a]]>" leaves "a]]>" and returns "a". The
                    // content comes back as CHARS even without consolidation, with no whitespace
                    // flags or escapes applied.
                    if (ch == '>' && mcc > 1)
                    {
                        int oldBP;
                        oldBP = mBufPos - 3;
                        mTStringValue.setValue(mBuffer, 0, oldBP);
                        mBufPos = 0;
                        mState = cCHARACTERS;
                        mToken = CHARS;

                        return mToken;
                    }

                    if (ch == ']')
                    {
                        mcc++;
                    }
                    else
                    {
                        mcc = 0;
                    }

                    continue;

                // In character content whitespace is examined first, and the first matching flag
                // wins in the order list mode, ignore, replace, collapse; ignore applies whenever
                // cREPORT_WHITESPACE is clear, so replace and collapse take effect only when
                // whitespace is reported and list mode is off.
                case cCHARACTERS:
                case cWHITESPACE:

                    if (EXerChars.isWhitespace(ch))
                    {
                        // In list mode whitespace ends the current item; with nothing collected,
                        // leading or repeated whitespace is simply skipped.
                        if (wsSeparatedList(flags))
                        {
                            int oBPos;

                            // Reset the buffer position
                            oBPos = mBufPos;
                            mBufPos = 0;
                            if (oBPos > 0)
                            {
                                mToken = CHARS;
                                mTStringValue.setValue(mBuffer, 0, oBPos);
                                mTerminatedByWhitespace = true;
                                return mToken;
                            }
                            break;
                        }
                        else if (ignoreWhitespace(flags))
                        {
                            break;
                        }
                        else if (replaceWhitespace(flags))
                        {
                            // Switch the character to space
                            ch = SPACE;
                            // Allow to continue with the new character
                        }
                        else if (collapseWhitespace(flags))
                        {
                            mAddSpaceBeforeChar = true;
                            // Ignore the current character
                            break;
                        }
                    }

                    // '<' ends the text: with consolidation and collected characters it is given
                    // back through ungetChar and CHARS is returned, so the next call reads it
                    // again with an empty buffer; otherwise it starts markup with '<' stored at
                    // position 0.
                    if (ch == '<')
                    {
                        if (consolidateChars(flags))
                        {
                            int bufferInnerPos = mBufPos;
                            mBufPos = 0;
                            if (bufferInnerPos > 0)
                            {
                                // return the collected chars now and read the '<'
                                // again on the next call
                                ungetChar(ch);
                                mToken = CHARS;
                                mTStringValue.setValue(mBuffer, 0, bufferInnerPos);

                                return mToken;
                            } // if

                        } // if

                        mState = cMARKUP;
                        saveChar(ch, flags);
                    }
                    else if (consolidateChars(flags))
                    {
                        saveChar(ch, flags);
                    }
                    else
                    {
                        // single character returned while CONSOLIDATE_CHARS is off
                        mTCharValue = (int) ch;
                        mToken = CHAR;
                        return mToken;
                    }

                    break;

                // The inner switch keys on mBufPos, the count of characters stored since '<', to
                // test fixed prefixes such as "<!-", "<![CDATA" and "<!DOCTYPE" the moment they
                // are complete; every branch continues the loop, so control never reaches the tag
                // states below.
                case cMARKUP:
                // We might be inside a markup tag, an XML declaration, PI
                // or processing instruction
                la = mBuffer;

                switch (mBufPos)
                {
                    // After a start tag's lookahead mBufPos is 0 and only the character after '<'
                    // is pending, so the '<' is stored here first.
                    case 0:
                        // The '<' was consumed while looking ahead after a start tag
                        saveChar('<');
                        // fall through
                    case 1:
                        // This is the first character of the markup.
                        if (EXerChars.isLetter((char) ch) || ch == '_' || ch == ':')
                        {

                            // A name start opens a start tag: the buffer restarts so the element
                            // name sits at position 0 without the '<'; a leading ':' is stored but
                            // not recorded as colonPos.
                            mState = cSTART_TAG_E_NAME;
                            mBufPos = 0;
                            nameStart = mBufPos;
                            colonPos = -1;

                            // prefix states
                            saveChar(ch);
                        }
                        else if (ch == '/')
                        {

                            // '/' opens an end tag whose name is collected from position 0.
                            mState = cEND_TAG_E_NAME;
                            mBufPos = 0;
                            nameStart = mBufPos;
                            colonPos = -1;
                        }
                        else if (ch == '?')
                        {
                            // '?' opens a PI with "<?" stored, which the XML declaration test
                            // relies on.
                            mcc = 0;
                            mState = cPI;
                            saveChar(ch);
                        }
                        else if (ch != '!')
                        {
                            // Only a name start, '/', '?' or '!' may follow '<'; '!' is stored and
                            // classified by the length checks below.
                            readerError("Invalid character '" + (char) ch + "'");
                        }
                        else
                        {
                            saveChar(ch);
                        }
                        continue;

                    case 3:
                        // We might have <!- or inside the comment.
                        if (ch == '-' && la[mBufPos - 2] == '!' && la[mBufPos - 1] == '-')
                        {
                            // When comments are ignored the buffer is emptied and nothing more is
                            // stored for this comment.
                            mState = cCOMMENT;
                            mcc = 0;
                            if (!ignoreComment(flags))
                            {
                                saveChar(ch);
                            }
                            else
                            {
                                mBufPos = 0;
                            }
                        }
                        else
                        {
                            saveChar(ch);
                        }

                        continue;

                    case 8:
                        // Eight chars are in the buffer. Check them -
                        // they might be CDATA
                        if (ch == '[' && la[mBufPos - 7] == '!' && la[mBufPos - 6] == '[' && la[mBufPos - 5] == 'C'
                            && la[mBufPos - 4] == 'D' && la[mBufPos - 3] == 'A' && la[mBufPos - 2] == 'T'
                            && la[mBufPos - 1] == 'A')
                        {
                            // The buffer restarts so it holds only the section's content.
                            mState = cCDATA;
                            mcc = 0;
                            mBufPos = 0;
                        }
                        else
                        {
                            saveChar(ch);
                        }

                        continue;

                    case 9:
                        // Nine characters are in the buffer.
                        // Check them - they might be a DOCTYPE declaration
                        if (EXerChars.isWhitespace(ch) && la[mBufPos - 8] == '!'
                        && la[mBufPos - 7] == 'D'
                        && la[mBufPos - 6] == 'O'
                        && la[mBufPos - 5] == 'C'
                        && la[mBufPos - 4] == 'T'
                        && la[mBufPos - 3] == 'Y'
                        && la[mBufPos - 2] == 'P'
                        && la[mBufPos - 1] == 'E')
                        {
                            readerError("DTDs are not supported at this time.");
                        }
                        else
                        {
                            saveChar(ch);
                        }
                        continue;

                    // Any other markup runs to '>'. When reported it becomes OTHER_MARKUP with '<'
                    // and '>' included; when ignored only the first ten characters are kept, all
                    // the length checks above need, and the construct is skipped. A '<' before the
                    // closing '>' is an error.
                    default:
                        if (ch == '>')
                        {
                            int oldBPos;

                            if (!ignoreUnknownMarkup(flags))
                            {
                                saveChar(ch);
                            }

                            oldBPos = mBufPos;
                            mState = cCHARACTERS;
                            mBufPos = 0;

                            // If there is no need to ignore unrecognized markup
                            if (!ignoreUnknownMarkup(flags))
                            {
                                mToken = OTHER_MARKUP;
                                mTStringValue.setValue(mBuffer, 0, oldBPos);
                                return mToken;
                            }
                            // Because data was ignored no return occurred;
                        }
                        else if (ch == '<')
                        {
                            readerError("unexpected '<' in the markup.");
                        }
                        else
                        {
                            /*
                             * Unfortunately we do not know what this markup is.
                             * It may be something else than CDATA or a comment.
                             */
                            if (mBufPos < 10 || !ignoreUnknownMarkup(flags))
                            {
                                saveChar(ch);
                            }
                        }
                        continue;

                } // switch( bufPos )

            case cSTART_TAG_E_NAME:
                // mBufPos doubles as the name length here because the element name starts at 0;
                // the first ':' was recorded in colonPos for the prefix split in Tag.setName.
                if (ch == '>')
                {
                    // end of the start tag, happens when '<', letter, '>'
                    mTTag.setName(mBuffer, nameStart, mBufPos, colonPos);
                    mTTag.clearAttributes();

                    completeTag(cSTART_TAG);
                    mBufPos = 0;

                    // Look ahead to detect an element without content
                    int next = mReader.getAndSaveChar();
                    // mReader.getAndSaveChar reads the character after '>'; if it is '<' one more
                    // is read, and a '/' there sets mEmpty. The '<' is not given back: mState
                    // becomes cMARKUP with mBufPos 0, where case 0 restores it, and only the last
                    // character read goes to ungetChar.
                    if (next == '<')
                    {
                        // start character PI, markup or end character
                        mState = cMARKUP;
                        // Read the next character to determine the state
                        next = mReader.getAndSaveChar();
                        if (next == '/')
                        {
                            mEmpty = true;
                        }
                    }
                    else
                    {
                        mState = cCHARACTERS;
                    }
                    ungetChar(next);

                    mToken = START_ELEMENT;

                    // Increment the nesting level
                    mNestingLevel++;

                    return mToken;
                }
                else if (ch == '/')
                {
                    // The name is complete; cEMPTY_TAG then accepts only whitespace and '>'.
                    mTTag.setName(mBuffer, nameStart, mBufPos, colonPos);
                    mTTag.clearAttributes();

                    // This can either be markup terminator of syntax error.
                    mState = cEMPTY_TAG;
                }
                else if (ch == ':' && colonPos == -1)
                {
                    // Only the first colon is recorded; a later one goes to the isNameChar test.
                    colonPos = mBufPos;
                    saveChar(ch);
                }
                else if (EXerChars.isWhitespace(ch))
                {
                    mTTag.setName(mBuffer, nameStart, mBufPos, colonPos);
                    mTTag.clearAttributes();

                    // Done with the element name. Wait for the whitespace to end
                    mState = cSTART_TAG_E_NAME_READ;
                }
                else if (EXerChars.isNameChar(ch))
                {
                    saveChar(ch);
                }
                else
                {
                    readerError("Unexpected character '" + (char) ch + "' in XML name.");
                }
                break;

            case cSTART_TAG_E_NAME_READ:
                // Between the element name and '>', whitespace is skipped, '>' finishes the start
                // tag as above, '/' heads for the empty-tag end, and a letter or '_' starts an
                // attribute name at the current mBufPos, after the element name already in the
                // buffer.
                if (ch == '>')
                {
                    // End of start tag
                    completeTag(cSTART_TAG);
                    mBufPos = 0;

                    // Look ahead to detect an element without content
                    int next = mReader.getAndSaveChar();
                    if (next == '<')
                    {
                        mState = cMARKUP;
                        // Read the next character to determine the state
                        next = mReader.getAndSaveChar();
                        if (next == '/')
                        {
                            mEmpty = true;
                        }
                    }
                    else
                    {
                        mState = cCHARACTERS;
                    }
                    ungetChar(next);

                    mToken = START_ELEMENT;

                    // Increment the nesting level
                    mNestingLevel++;

                    return mToken;

                }
                else if (ch == '/')
                {
                    // This can either be markup terminator or syntax error.
                    mState = cEMPTY_TAG;
                }
                else if (!EXerChars.isWhitespace(ch))
                {
                    if (!EXerChars.isLetter(ch) && ch != '_')
                    {
                        readerError("Unexpected character '" + (char) ch + "'. Expecting >, / or attribute name.");
                    }
                    nameStart = mBufPos;
                    colonPos = -1;
                    saveChar(ch);
                    mState = cSTART_TAG_A_NAME;
                }
                break;

            case cSTART_TAG_A_NAME:
                // Whitespace or '=' ends the attribute name, and attrNameLen is measured from
                // nameStart; the value follows it in the same buffer.
                if (EXerChars.isWhitespace(ch))
                {
                    attrNameLen = mBufPos - nameStart;
                    mState = cSTART_TAG_A_NAME_READ;
                }
                else if (ch == '=')
                {
                    attrNameLen = mBufPos - nameStart;
                    mState = cSTART_TAG_A_EQUAL_READ;
                }
                else if (ch == ':' && colonPos == -1)
                {
                    colonPos = mBufPos;
                    saveChar(ch);
                }
                else
                {
                    if (!EXerChars.isNameChar(ch))
                    {
                        readerError("Unexpected character '" + (char) ch + "' in XML name.");
                    }
                    saveChar(ch);
                }

                break;

            case cSTART_TAG_A_NAME_READ:
                if (ch == '=')
                {
                    mState = cSTART_TAG_A_EQUAL_READ;
                }
                else if (!EXerChars.isWhitespace(ch))
                {
                    // Only whitespace may separate the attribute name from '='.
                    readerError("'=' expected.");
                }
                break;

            case cSTART_TAG_A_EQUAL_READ:

                // The opening quote is remembered so only the same kind closes the value and the
                // other kind may appear inside; the quote itself is not stored, so the value
                // starts at the current mBufPos.
                if (ch == '\'' || ch == '\"')
                {
                    attrValueStart = mBufPos;
                    attrValueStartQuote = ch;
                    mState = cSTART_TAG_A_READ_VALUE;
                }
                else
                {
                    if (!EXerChars.isWhitespace(ch))
                    {
                        readerError("' or \" is expected.");
                    }
                }

                break;

            case cSTART_TAG_A_READ_VALUE:

                // Value characters, '<' and '>' included, are stored as they come; escapes were
                // decoded through cCHAR_ESCAPE and CR was already turned into LF.
                if (ch == attrValueStartQuote)
                {
                    int valueLength = mBufPos - attrValueStart;

                    // Add the attribute to the table
                    addAttribute(nameStart, attrNameLen, colonPos, attrValueStart, valueLength, ch);

                    mState = cSTART_TAG_E_NAME_READ;
                }
                else
                {
                    saveChar(ch);
                }
                break;

            case cEMPTY_TAG:
                // No scope is pushed and the nesting level is unchanged; the tag's declarations
                // stay on the namespace stack until the next nextToken call.
                if (ch == '>')
                {
                    // End of an empty element
                    completeTag(cEMPTY_TAG);

                    mBufPos = 0;
                    // Wait for the next tag
                    mState = cCHARACTERS;

                    // Set the token
                    mToken = EMPTY_ELEMENT;

                    // Mark the element as empty
                    mEmpty = true;

                    // Return empty element tag token
                    return mToken;
                }
                else
                {
                    if (!EXerChars.isWhitespace(ch))
                    {
                        readerError("'>' expected.");
                    }

                    // Expect white space or '>'
                }

                break;

            case cEND_TAG_E_NAME:

                // End tag names are collected from position 0 like start tag names, and
                // completeTag checks them against the innermost open element.
                if (ch == '>')
                {
                    mTTag.setName(mBuffer, nameStart, mBufPos, colonPos);
                    mTTag.clearAttributes();

                    completeTag(cEND_TAG);

                    mBufPos = 0;
                    // Wait for the next tag
                    mState = cCHARACTERS;
                    mNestingLevel--;

                    // mToken still holds the last returned token, so an end tag following its
                    // start tag with nothing reported between marks the element empty, e.g. "<a>
                    // </a>" when whitespace is not reported.
                    if (mToken == START_ELEMENT)
                    {
                        mEmpty = true;
                    }

                    mToken = END_ELEMENT;

                    // Return end element tag token
                    return mToken;
                }
                else if (ch == ':' && colonPos == -1)
                {
                    colonPos = mBufPos;
                    saveChar(ch);
                }
                else if (EXerChars.isWhitespace(ch))
                {
                    mTTag.setName(mBuffer, nameStart, mBufPos, colonPos);
                    mTTag.clearAttributes();

                    // Done with the element name. Wait for the whitespaces to end
                    mState = cEND_TAG_E_NAME_READ;
                }
                else if (EXerChars.isNameChar(ch))
                {
                    saveChar(ch);
                }
                else
                {
                    readerError("Unexpected character '" + (char) ch + "' in XML name.");
                }
                break;

            case cEND_TAG_E_NAME_READ:
                if (ch == '>')
                {
                    completeTag(cEND_TAG);

                    mBufPos = 0;
                    // Wait for the next tag
                    mState = cCHARACTERS;
                    mNestingLevel--;

                    if (mToken == START_ELEMENT)
                    {
                        mEmpty = true;
                    }

                    mToken = END_ELEMENT;

                    // Return end element tag token
                    return mToken;
                }
                else if (!EXerChars.isWhitespace(ch))
                {
                    readerError("'>' expected.");
                }
                break;

            case cUSE_UNION_CHARACTERS  :
            case cATTRIBUTE_CHARACTERS  : 
                // In-memory value reading skips the CR, control-character, line-count and '&'
                // handling above, since escapes were decoded when the tag was scanned; only the
                // whitespace flags apply, and in list mode each whitespace-separated item comes
                // back as its own CHARS token from mBufferedInputBuffer.
                if( EXerChars.isWhitespace(ch)) 
                {
                    if( wsSeparatedList(flags))
                    {
                        int oBPos;

                        // Reset the buffer position
                        oBPos = mBufferedInputPos;
                        mBufferedInputPos = 0;
                        if( oBPos > 0 )
                        {
                            mToken = CHARS;
                            mTStringValue.setValue( mBufferedInputBuffer, 0, oBPos);
                            mTerminatedByWhitespace = true;
                            return mToken;
                        }
                        break;
                    }
                    else if( ignoreWhitespace(flags) )
                    {
                        break;
                    }
                    else if( replaceWhitespace(flags))
                    {
                        // Switch the character to space
                        ch = SPACE;
                        // Allow to continue with the new character
                    }
                    else if( collapseWhitespace(flags) )
                    {
                        mAddSpaceBeforeChar = true;
                        // Ignore the current character
                        break;
                    }
                }
                
                // Without consolidation every character of the value, even '<', returns as a
                // single CHAR.
                if( consolidateChars(flags))
                {
                    saveAttributeChar(ch,flags);
                }
                else
                {
                    mTCharValue = (int)ch;
                    mToken = CHAR;
                    return mToken;                            
                }                        
        
            break;

            default:
                break;
            } // switch(state)
        } // for (ch != EOF)

        // EOF
        if (ch == EOF)
        {
            // Return trailing characters if the needed
            if (mNSTable.isEmpty() && mState == cCHARACTERS)
            {
                // At end of input with no open element and no pending declarations, leftover text
                // is returned as CHARS; a later call that finds nothing collected returns EOF.
                int bufPos;

                bufPos = mBufPos;
                if (bufPos > 0)
                {
                    mToken = CHARS;
                    mTStringValue.setValue(mBuffer, 0, mBufPos);
                    mBufPos = 0;
                }
                else
                {
                    mToken = EOF;
                }
                return mToken;
            }

            if (mState == cUSE_UNION_CHARACTERS || mState == cATTRIBUTE_CHARACTERS)
            {            
                // At the end of an attribute or union value the collected characters come back as
                // one CHARS token flagged as terminated; an empty remainder gives EOF, and further
                // calls keep giving EOF because the read position stays at the end.
                int bufPos;
            
                bufPos = mBufferedInputPos;
                if (bufPos > 0)
                {
                    mToken = CHARS;
                    mTStringValue.setValue(mBufferedInputBuffer, 0, mBufferedInputPos);
                    mTerminatedByWhitespace = true;                   
                    mBufferedInputPos = 0;
                }
                else
                {
                    mToken = EOF;
                }      
                return mToken;
            }
            // If we were not in the CHARACTERS state we have the EOF in the
            // markup
            throw new EOFException();
        }
        else
        {
            return mToken;
        }
    }


    /**
     * Pushback the token that was just returned. Only one token can be pushed
     * back. While an attribute or union value is being read, the read position
     * within that value is moved back instead.
     *
     * @exception java.io.IOException Thrown if more than one token is pushed
     * back.
     */
    public void pushbackToken() throws IOException
    {
        // Only one replay can be pending; a second call before nextToken fails.
        if (mPushback)
        {
            throw new IOException("token pushback buffer overflow.");
        }
        
        // While an in-memory value is read nothing is queued: a CHAR steps the read position back
        // one character, and CHARS rewinds it to the start of the whole value, so in list mode the
        // items are read again from the first. Other tokens, such as EOF, leave the position
        // alone.
        if ( mState == cATTRIBUTE_CHARACTERS )
        {
            if( mToken == CHAR )
            {
                mAttrPos--;     
            }
            else if( mToken == CHARS )
            {
                mAttrPos = mAttrStart;
            }
        }
        else if ( mState == cUSE_UNION_CHARACTERS )
        {
            if( mToken == CHAR )
            {
                mUnionPos--;
            }
            else if( mToken == CHARS )
            {
                mUnionPos = mUnionStart;
            }
        }
        else
        {
            // For reader input the token stays in mToken and its fields; mEmpty is parked in
            // mPushbackedEmpty and cleared until nextToken restores it.
            mPushback = true;
            mPushbackedEmpty = mEmpty;
            mEmpty = false;
        }
    }


    protected void readerError(String message) throws IOException
    {
        String msg;
        if (mColumn == 0)
        {
            msg = message + " (near the end of line " + (mLine - 1) + ")";
        }
        else
        {
            msg = message + " (near position " + mColumn + ", line " + mLine + ")";
        }

        throw new IOException(msg);
    }


    static final boolean replaceWhitespace(int flags)
    {
        return (flags & cREPLACE_WHITESPACE) != 0;
    }


    /**
     * Prepares for a new document; the buffers keep their grown size, and mNSTable.reset clears
     * the scope stack but not the known-namespace table.
     */
    void resetState()
    {
        mLine = 1;
        mColumn = 0;

        mState = cCHARACTERS;
        mToken = -1;
        mBufPos = mBufferedInputPos = 0;
        mPushback = mPushbackedEmpty = false;
        mUngetc = -1;
        mNSTable.reset();
        mDecodingFromAttributeValue = false;
    }


    /**
     * Runs after the whole tag is read, so a prefix declared anywhere in it is found. Each
     * UNRESOLVED_NS attribute still holds its full prefixed name; after the lookup its name slice
     * moves past the colon, so "p:id" at start 20 with length 4 becomes start 22, length 2, i.e.
     * "id".
     */
    void resolveAttributeNames() throws IOException
    {
        XNamespace ns;

        int numAttributes = mTTag.numberOfAttributes();
        for (int index = 0; index < numAttributes; index++)
        {
            if (mTTag.getAttributeNamespace(index) == UNRESOLVED_NS)
            {
                String attName = mTTag.getAttributeName(index);
                int colonIndex = attName.indexOf(':');
                String prefix = attName.substring(0, colonIndex);

                ns = mNSTable.getNamespace(prefix);
                if (ns == null)
                {
                    readerError("Namespace '" + prefix + "' is undefined.");
                }

                // Set the resolved namespace
                mTTag.setAttributeNamespace(index, ns);

                // Strip the prefix from the attribute name
                Chars attNameChars = mTTag.getAttributeNameChars(index);
                int newStart = attNameChars.getStart() + colonIndex + 1;
                int newLen = attNameChars.getLength() - colonIndex - 1;

                attNameChars.setStart(newStart);
                attNameChars.setLength(newLen);
            }
        }
    }


    /**
     * Lets the same union content be read again from its first character.
     */
    void rewindUnionValue()
    {
        mUnionPos = mUnionStart;
    }


    /**
     * Stores one character of an in-memory value, rejecting values outside 0 to 0xFFFF. The array
     * grows while fewer than two slots are free, because a pending collapsed space and the
     * character may both be written; that space is written only after the first character,
     * whatever the flags.
     */
    protected void saveAttributeChar(int ch, int flags) throws IOException
    {
        if (ch < Character.MIN_VALUE || ch > Character.MAX_VALUE)
        {
            readerError("character does not fit the UCS-2 range: " + ch);
        }

        if ((mBufferedInputPos + 1) >= mBufferedInputBuffer.length)
        {
            char[] oldBuf = mBufferedInputBuffer;

            mBufferedInputBuffer = new char[mBufferedInputBuffer.length + cDEFAULT_INCREMENT];
            System.arraycopy(oldBuf, 0, mBufferedInputBuffer, 0, oldBuf.length);
        }
        if( mAddSpaceBeforeChar && mBufferedInputPos != 0 )
        {
            mBufferedInputBuffer[mBufferedInputPos++] = ' ';
        }     
        mAddSpaceBeforeChar = false;
            
        mBufferedInputBuffer[mBufferedInputPos++] = (char) ch;
    }


    /**
     * Plain store for markup, tag data and decoded escapes: range check, growth by 128 only when
     * full since one character is written, no whitespace logic. Chars slices set before a growth
     * keep referring to the old array, which still holds what was written up to then.
     */
    protected void saveChar(int ch) throws IOException
    {
        if (ch < Character.MIN_VALUE || ch > Character.MAX_VALUE)
        {
            readerError("character does not fit the UCS-2 range: " + ch);
        }

        if (mBufPos == mBuffer.length)
        {
            char[] oldBuf = mBuffer;

            mBuffer = new char[mBuffer.length + cDEFAULT_INCREMENT];
            System.arraycopy(oldBuf, 0, mBuffer, 0, oldBuf.length);
        }
        mBuffer[mBufPos++] = (char) ch;
    }


    /**
     * Character content store: same range check, growing while fewer than two slots are free; with
     * cCOLLAPSE_WHITESPACE a pending space goes before the character unless nothing is collected,
     * so "a  b" becomes "a b" and " a" becomes "a".
     */
    protected void saveChar(int ch, int flags) throws IOException
    {
        if (ch < Character.MIN_VALUE || ch > Character.MAX_VALUE)
        {
            readerError("character does not fit the UCS-2 range: " + ch);
        }

        if ((mBufPos + 1) >= mBuffer.length)
        {
            char[] oldBuf = mBuffer;

            mBuffer = new char[mBuffer.length + cDEFAULT_INCREMENT];
            System.arraycopy(oldBuf, 0, mBuffer, 0, oldBuf.length);
        }
        
        if( collapseWhitespace(flags))
        {
            if( mAddSpaceBeforeChar && mBufPos != 0 )
            {
                mBuffer[mBufPos++] = ' ';
            }     
            mAddSpaceBeforeChar = false;
        }            
            
        mBuffer[mBufPos++] = (char) ch;
    }


    /**
     * Points getChar at the value of attribute index of the current tag: the value's backing array
     * is used in place, its bounds are copied, and the current state is saved for doneAttribute;
     * getAttributeValueChars rejects an index at or past the attribute count.
     */
    void selectAttribute(int index)
    {
        mSavedState = mState;
        mState = cATTRIBUTE_CHARACTERS;
        Chars cs = mTTag.getAttributeValueChars(index);
        mAttrData = cs.getData();
        mAttrStart = cs.getStart();
        mAttrEnd = mAttrStart + cs.getLength();
        mAttrPos = mAttrStart;
        mDecodingFromAttributeValue = true;
    }


    /**
     * Replaces the table map consults, so declarations of these URIs reuse the given XNamespace
     * objects instead of creating new ones.
     */
    public void setKnownNamespaces(XNamespace[] namespaces)
    {
        mNSTable.useNamespaces(namespaces);
    }


    /**
     * Maps an element's local name to a control character code through ctlEscapes, e.g. "bel"
     * gives 7 and "esc" 27, or -1 when nothing matches; tab, LF and CR have null entries and never
     * match. With checkASN1Namespace set, the namespace URI must first equal that of
     * XNamespace.cASN1.
     */
    static int specialCharValue(Tag tag, boolean checkASN1Namespace)
    {
        if (checkASN1Namespace)
        {
            XNamespace ns = tag.getNamespace();
            if (!ns.getURI().equals(XNamespace.cASN1.getURI()))
            {
                return -1;
            }
        }

        String name = tag.getLocalName();
        int num = -1;
        for (int i = 0; i < ctlEscapes.length; i++)
        {
            if (ctlEscapes[i] != null && name.equals(ctlEscapes[i]))
            {
                num = i;
                break;
            }
        }
        return num;
    }


    //------------------------------------------------------------------------
    // Union value support. The character content of the current element is
    // read once and then served from memory until endDecodeUnionValue().
    //------------------------------------------------------------------------
    void startDecodeUnionValue(EXerReader mReader, int flags) throws DecoderException, IOException
    {
        // Reads the content once: unless the element is known to be empty, or when an attribute
        // value is being read, one token is read; a CHARS result becomes the union slice,
        // referring into the buffer it was collected in, while anything else is pushed back and
        // the slice stays empty. The state is then saved and getChar serves the slice until
        // endDecodeUnionValue.
        if (!mEmpty ||  mState == cATTRIBUTE_CHARACTERS )
        {
            int t = nextToken(mReader, flags);
            if (t == CHARS )
            {
                mUnionData = mTStringValue.getData();
                mUnionStart = mTStringValue.getStart();
                mUnionEnd = mUnionStart + mTStringValue.getLength();
                mUnionPos = mUnionStart;
            }
            else
            {
                // Inside an attribute this rewinds the attribute position instead of queuing the
                // token.
                pushbackToken();
                mUnionStart = 0;
                mUnionPos = 0;
                mUnionEnd = 0;
            }
        }
        else
        {
            mUnionStart = 0;
            mUnionPos = 0;
            mUnionEnd = 0;
        }
        mUnionSavedState = mState;
        mState = cUSE_UNION_CHARACTERS;
    }


    /**
     * Returns false only when a start, empty or end tag token is waiting to be replayed.
     */
    protected boolean tryToReadEmbedValue()
    {
        if (!mPushback || (mToken != START_ELEMENT && mToken != EMPTY_ELEMENT && mToken != END_ELEMENT))
        {
            return true;
        }
        return false;
    }


    void ungetChar(int ch) throws IOException
    {
        // Only one unget.
        if (mUngetc == -1)
        {
            // Ungetting EOF (-1) leaves the slot empty, so the next getChar asks the reader again;
            // a second unget before the first is consumed throws.
            mUngetc = ch;
        }
        else
        {
            throw new IOException("Pushback buffer overflow.");
        }
    }


    static final boolean wsSeparatedList(int flags)
    {
        return (flags & cWS_SEPARATED_LIST) != 0;
    }


//******************************************************************************
//  Inner classes
//******************************************************************************

    /**
     * The class <code>Chars</code> represents a segment of the character array.
     */
    public static class Chars
    {
        /**
         * A view onto mData from mStart for mLength characters; setValue stores the array
         * reference without copying, so the text changes if that array is later overwritten.
         */
        protected char[] mData;
        protected int mStart;
        protected int mLength;

        public char[] getData()
        {
            return mData;
        }


        public int getLength()
        {
            return mLength;
        }


        public int getStart()
        {
            return mStart;
        }


        public void setLength(int length)
        {
            mLength = length;
        }


        public void setStart(int start)
        {
            mStart = start;
        }


        public void setValue(char[] data, int start, int length)
        {
            mData = data;
            mStart = start;
            mLength = length;
        }


        /**
         * Offsets are relative to the view: on a view of "p:id", substring(2) returns "id".
         */
        public String substring(int start)
        {
            return new String(mData, mStart + start, mLength - start);
        }


        /**
         * end is exclusive and relative to the view, so substring(0, 1) on "p:id" returns "p".
         */
        public String substring(int start, int end)
        {
            return new String(mData, mStart + start, end - start);
        }


        public String toString()
        {
            return new String(mData, mStart, mLength);
        }
    }

    /**
     * The class <code>Namespaces</code> is responsible for keeping namespace
     * information about events during parsing
     */
    public static class Namespaces
    {

        /**
         * Initial stack capacity and growth step, both counted in entries.
         */
        private static final int cINITIAL_SIZE = 8;
        private static final int cINCREMENT = 8;

        /**
         * mDefault is the current default namespace or null; mNumDefaultNS counts default
         * declarations on the stack, telling the scope-ending code whether an enclosing default
         * must be looked up again.
         */
        XNamespace mDefault = null;
        int mNumDefaultNS = 0;
        /**
         * URI to XNamespace table kept across documents: each URI gets one object, so namespaces
         * can be compared by reference, as the enumeration does.
         */
        Hashtable mKnownNamespaces = new Hashtable();
        /**
         * Parallel stack arrays filled up to mTop: a declaration is a prefix, null for the
         * default, with its namespace, and a scope marker is an element name with a null
         * namespace, pushed after that element's own declarations.
         */
        String[] mPrefix = new String[cINITIAL_SIZE];
        XNamespace[] mNS = new XNamespace[cINITIAL_SIZE];
        int mTop = 0;


        /**
         * Pushes one pair, growing both arrays by eight when full.
         */
        protected void addEntry(String prefix, XNamespace ns)
        {
            if (mTop == mNS.length)
            {
                int newSize = mTop + cINCREMENT;
                String[] newPrefix = new String[newSize];
                XNamespace[] newNs = new XNamespace[newSize];
                System.arraycopy(mPrefix, 0, newPrefix, 0, mTop);
                System.arraycopy(mNS, 0, newNs, 0, mTop);
                mPrefix = newPrefix;
                mNS = newNs;
            }

            mPrefix[mTop] = prefix;
            mNS[mTop++] = ns;
        }


        /**
         * The marker's null namespace makes getNamespace and getPrefix skip it.
         */
        public void beginScope(String name)
        {
            addEntry(name, null);
        }


        /**
         * Pops the declarations above the topmost scope marker, or every entry when there is none,
         * keeping the marker itself; this drops an empty element's declarations, which have no
         * marker of their own. If a popped entry was the default, the nearest remaining default
         * below is restored.
         */
        public void clearNamespaceInScope()
        {
            while (mTop > 0 && mNS[mTop - 1] != null)
            {
                // get rid of the element
                mTop--;
                if (mPrefix[mTop] == null)
                {
                    mDefault = null;
                    mNumDefaultNS--;
                }
            }

            // if the default namespace went out of scope, make the nearest
            // enclosing default namespace the default again
            if (mDefault == null && mNumDefaultNS > 0)
            {
                for (int i = mTop - 1; i >= 0; i--)
                {
                    if (mPrefix[i] == null)
                    {
                        mDefault = mNS[i];
                        break;
                    }
                }
            }
        }


        /**
         * Pops the top entry, expected to be a scope marker, and returns its element name, then
         * removes the declarations beneath it down to the previous marker, which stays: [p to u,
         * marker a, q to v, marker b] becomes [p to u, marker a]. Returns null on an empty stack.
         */
        public String endScope()
        {
            if (mTop == 0)
            {
                return null;
            }

            String name = mPrefix[--mTop];

            while (mTop > 0)
            {
                if (mPrefix[mTop] == null)
                {
                    mDefault = null;
                    mNumDefaultNS--;
                }

                mPrefix[mTop] = null;
                mNS[mTop] = null;

                if (mNS[mTop - 1] == null)
                {
                    break;
                }

                mTop--;
            }

            // if the default namespace went out of scope, make the nearest
            // enclosing default namespace the default again
            if (mDefault == null && mNumDefaultNS > 0)
            {
                for (int i = mTop - 1; i >= 0; i--)
                {
                    if (mPrefix[i] == null)
                    {
                        mDefault = mNS[i];
                        break;
                    }
                }
            }
            return name;
        }


        /**
         * Yields prefix and namespace alternately for each declaration in effect, bottom to top,
         * skipping scope markers, declarations hidden by a nearer one with the same prefix, and
         * default entries that are not the current default; [p to u1, marker a, p to u2] yields
         * "p" then u2. The height is fixed at creation, but the arrays are read live.
         */
        public Enumeration enumerateNamespaces()
        {
            return new Enumeration()
            {

                // mPos is the entry being reported, mT the stack height captured at creation, and
                // mFlip whether the prefix half comes next.
                private int mPos = 0;
                private int mT;
                private boolean mFlip = true;

                {
                    mT = mTop;
                    advance();
                }


                // Leaves mPos at the next visible declaration, or at mT when none remains.
                private void advance()
                {
                    // skip over namespace scope separators and hidden entries
                    while (mPos < mT)
                    {
                        if (mNS[mPos] != null)
                        {
                            String prefix = mPrefix[mPos];
                            if (prefix == null)
                            {
                                if (mNS[mPos] == mDefault)
                                {
                                    break;
                                }
                            }
                            else
                            {
                                if (getNamespace(prefix) == mNS[mPos])
                                {
                                    break;
                                }
                            }
                        }

                        mPos++;
                    }

                } // advance()


                public boolean hasMoreElements()
                {
                    return mPos < mT;
                }


                // The first call for an entry returns its prefix without moving; the second
                // returns the namespace and advances.
                public Object nextElement()
                {
                    if (!hasMoreElements())
                    {
                        throw new NoSuchElementException();
                    }

                    Object r = null;

                    if (mFlip)
                    {
                        r = mPrefix[mPos];
                    }
                    else
                    {
                        r = mNS[mPos++];

                        // skip over NS scope separators
                        advance();
                    }

                    mFlip = !mFlip;

                    return r;
                }
            };
        }


        /**
         * A null prefix gives the current default; otherwise the search runs from the top and
         * skips scope markers by their null namespace, so the innermost declaration wins, and null
         * means undeclared.
         */
        public XNamespace getNamespace(String prefix)
        {
            XNamespace ns = null;
            // walk the stack from the top back to find the nearest occurrence of this prefix
            if (prefix == null)
            {
                ns = mDefault;
            }
            else
            {
                for (int i = mTop - 1; i >= 0; i--)
                {
                    if (mNS[i] != null && prefix.equals(mPrefix[i]))
                    {
                        ns = mNS[i];
                        break;
                    }
                }
            }

            return ns;
        }


        /**
         * Matches by URI rather than by object and returns the innermost declaration's prefix;
         * null means either the default namespace or no declaration.
         */
        public String getPrefix(XNamespace ns)
        {
            if (ns == null)
            {
                return null;
            }
            String uri = ns.getURI();
            // walk the stack from the top back to find the nearest occurrence of this namespace
            for (int i = mTop - 1; i >= 0; i--)
            {
                if (mNS[i] != null && uri.equals(mNS[i].getURI()))
                {
                    return mPrefix[i];
                }
            }
            return null;
        }


        /**
         * True only when neither declarations nor scope markers remain.
         */
        public boolean isEmpty()
        {
            return mTop == 0;
        }


        /**
         * Pushes a declaration, reusing the known XNamespace for the URI or creating and
         * remembering one with this declaration's prefix; a null prefix also becomes the current
         * default.
         */
        public void map(String prefix, String uri)
        {
            XNamespace ns = (XNamespace) mKnownNamespaces.get(uri);
            if (ns == null)
            {
                ns = new XNamespace(uri, prefix);
                mKnownNamespaces.put(uri, ns);
            }

            addEntry(prefix, ns);
            if (prefix == null)
            {
                mDefault = ns;
                mNumDefaultNS++;
            }
        }


        /**
         * Clears the live stack slots but keeps mKnownNamespaces.
         */
        public void reset()
        {
            // clear the array
            for (int i = mTop - 1; i >= 0; i--)
            {
                mPrefix[i] = null;
                mNS[i] = null;
            }

            mTop = 0;
            mDefault = null;
            mNumDefaultNS = 0;
        }


        /**
         * Replaces the known-URI table with the given namespaces; the scope stack is untouched.
         */
        public void useNamespaces(XNamespace[] ns)
        {
            // clean up the prior table
            mKnownNamespaces.clear();

            for (int i = 0; i < ns.length; i++)
            {
                mKnownNamespaces.put(ns[i].getURI(), ns[i]);
            }
        }


    } // End Namespaces class definition

    /**
     * The class <code>Tag</code> is responsible for keeping information about an
     * event during parsing
     */
    public static class Tag
    {
        private static final int cINITIAL_SIZE = 8;
        private static final int cINCREMENT = 8;

        /**
         * The element name as a slice of the tokenizer buffer; mColon is the colon's offset within
         * it, or -1.
         */
        Chars mName = new Chars();
        int mColon = -1;

        XNamespace mNamespace;
        int mNumAttributes;
        /**
         * Two Chars per attribute, the name at 2i and the value at 2i+1, reused across tags;
         * mAttrNS and mAttrQuotes hold the namespace and quote character at i, and all three grow
         * together by eight attributes.
         */
        Chars[] mAttrInfo = new Chars[cINITIAL_SIZE * 2];
        XNamespace[] mAttrNS = new XNamespace[cINITIAL_SIZE];
        char[] mAttrQuotes = new char[cINITIAL_SIZE];
        /**
         * START_ELEMENT, END_ELEMENT or EMPTY_ELEMENT, set by completeTag.
         */
        int mKind;

        /**
         * A prefix resolved at add time is stripped here: for "p:id" at 10 with length 4 and the
         * colon at 11, the stored name starts at 12 with length 4 - (11 - 10 + 1) = 2. An
         * UNRESOLVED_NS attribute keeps its full name for resolveAttributeNames to strip.
         */
        public void addAttribute(char[] data, int nameStart, int nameLength, int colonPos,
            int valueStart, int valueLength, XNamespace ns, int quote)
        {
            boolean hasPrefix = (colonPos != -1 && ns != ETokenizer.UNRESOLVED_NS);

            if (mNumAttributes == mAttrNS.length)
            {
                int newSize = mAttrNS.length + cINCREMENT;
                Chars[] newInfo = new Chars[newSize * 2];
                XNamespace[] newNS = new XNamespace[newSize];
                char[] newAttrQuotes = new char[newSize];
                System
                    .arraycopy(mAttrInfo, 0, newInfo, 0, mNumAttributes * 2);
                System.arraycopy(mAttrNS, 0, newNS, 0, mNumAttributes);
                System.arraycopy(mAttrQuotes, 0, newAttrQuotes, 0, mNumAttributes);

                mAttrInfo = newInfo;
                mAttrNS = newNS;
                mAttrQuotes = newAttrQuotes;
            }

            int t = mNumAttributes * 2;

            // Chars objects are created only the first time a slot is used and reset on later
            // tags.
            if (mAttrInfo[t] == null)
            {
                mAttrInfo[t] = new Chars();
            }

            int chStart = hasPrefix ? colonPos + 1 : nameStart;
            int chLen = hasPrefix ? nameLength - (colonPos - nameStart + 1)
            : nameLength;

            mAttrInfo[t++].setValue(data, chStart, chLen);

            if (mAttrInfo[t] == null)
            {
                mAttrInfo[t] = new Chars();
            }
            mAttrInfo[t++].setValue(data, valueStart, valueLength);

            mAttrNS[mNumAttributes] = ns;
            mAttrQuotes[mNumAttributes++] = (char) quote;
        }


        /**
         * Only the count is reset; the slot objects are reused by later addAttribute calls.
         */
        public void clearAttributes()
        {
            mNumAttributes = 0;
        }


        /**
         * Matches the namespace by reference and the name after any stripped prefix; unprefixed
         * attributes have a null namespace, so ns must be null to find them. Returns -1 when
         * absent.
         */
        public int getAttributeIndex(XNamespace ns, String name)
        {
            int index = -1;

            for (int i = 0; i < mNumAttributes; i++)
            {
                if (ns == mAttrNS[i] && name.equals(mAttrInfo[((i * 2))].toString()))
                {
                    index = i;
                    break;
                }
            }

            return index;
        }


        /**
         * The index accessors check only against the attribute count; a negative index fails in
         * the array access itself.
         */
        public String getAttributeName(int index)
        {
            if (index >= mNumAttributes)
            {
                throw new ArrayIndexOutOfBoundsException();
            }

            return mAttrInfo[2 * index].toString();
        }


        public Chars getAttributeNameChars(int index)
        {
            if (index >= mNumAttributes)
            {
                throw new ArrayIndexOutOfBoundsException();
            }

            return mAttrInfo[2 * index];
        }


        public XNamespace getAttributeNamespace(int index)
        {
            if (index >= mNumAttributes)
            {
                throw new ArrayIndexOutOfBoundsException();
            }
            return mAttrNS[index];
        }


        public char getAttributeQuote(int index)
        {
            if (index >= mNumAttributes)
            {
                throw new ArrayIndexOutOfBoundsException();
            }

            return mAttrQuotes[index];
        }


        public String getAttributeValue(int index)
        {
            if (index >= mNumAttributes)
            {
                throw new ArrayIndexOutOfBoundsException();
            }

            return mAttrInfo[2 * index + 1].toString();
        }


        public Chars getAttributeValueChars(int index)
        {
            if (index >= mNumAttributes)
            {
                throw new ArrayIndexOutOfBoundsException();
            }

            return mAttrInfo[2 * index + 1];
        }


        public int getKind()
        {
            return mKind;
        }


        /**
         * For "p:item" with mColon 1 this returns "item"; with no colon, the whole name.
         */
        public String getLocalName()
        {
            if (mColon == -1)
            {
                return mName.toString();
            }
            return mName.substring(mColon + 1);
        }


        public String getName()
        {
            return mName.toString();
        }


        public XNamespace getNamespace()
        {
            return mNamespace;
        }


        /**
         * Returns "p" for "p:item", or null when unprefixed, which completeTag treats as the
         * default namespace.
         */
        public String getPrefix()
        {
            if (mColon == -1)
            {
                return null;
            }
            return mName.substring(0, mColon);
        }


        public int numberOfAttributes()
        {
            return mNumAttributes;
        }


        public void setAttributeNamespace(int index, XNamespace ns)
        {
            if (index >= mNumAttributes)
            {
                throw new ArrayIndexOutOfBoundsException();
            }

            mAttrNS[index] = ns;
        }


        public void setKind(int kind)
        {
            mKind = kind;
        }


        /**
         * Sets the name slice without touching mColon.
         */
        public void setLocalName(char[] data, int start, int length)
        {
            mName.setValue(data, start, length);
        }


        /**
         * colon is a buffer position turned into an offset from start; a colon at start or -1
         * means no prefix, so "p:x" at 0 with the colon at 1 gives mColon 1.
         */
        public void setName(char[] data, int start, int length, int colon)
        {
            mName.setValue(data, start, length);
            if (colon > start)
            {
                mColon = colon - start;
            }
            else
            {
                mColon = -1;
            }
        }


        public void setNamespace(XNamespace ns)
        {
            mNamespace = ns;
        }


        /**
         * Renders only the name in the kind's brackets, e.g. "</p:x>" for an end tag, and "" for
         * any other kind; attributes are not shown.
         */
        public String toString()
        {
            String r = "";
            switch (mKind)
            {
                case START_ELEMENT:
                    r = "<" + getName() + ">";
                    break;
                case END_ELEMENT:
                    r = "</" + getName() + ">";
                    break;
                case EMPTY_ELEMENT:
                    r = "<" + getName() + "/>";
                    break;

                default:
                    break;
            }

            return r;
        }
    }

}
