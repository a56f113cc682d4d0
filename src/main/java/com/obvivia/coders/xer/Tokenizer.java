package com.obvivia.coders.xer;

import com.obvivia.coders.DecoderException;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;

/**
    This class implements a tokenizing logic for the XML Encoding Rules
    decoder.  The purpose of the class is to provide higher level
    token-semantics for the lower-level XerReader.
    See {@link XerReader} for a basic XML reader.

    <p>
    This class assumes XER incoming XML data to be DTD-less, there should
    not be any DTD-relative stuff coming in.<br>

    <p>
    Incoming XML data is abstracted with a means of discarding white space
    characters altogether (<i>default behavior</i>) or leaving it 'as is'.
    Escape sequences in character data may optionally be replaced by the
    denoted characters.
*/
public class Tokenizer {

    /** Start tag.
        <b>&lt;</b>element<b>&gt;</b>
    */
    public static final int START_TAG = 1;

    /** End tag.
        <b>&lt;</b>/element<b>&gt;</b>
    */
    public static final int END_TAG = 2;

    /** Empty-element tag.
        <b>&lt;</b>element<b>/&gt;</b>.
    */
    public static final int EMPTY_ELEMENT_TAG = 4;

    /** Character data.
     */
    public static final int CHAR = 8;

    /** Character data END marker.
     */
    public static final int DATA_END = 16;

    /** flag indicating whether white-space is ignored */
    protected boolean mIgnoreWhiteSpace = true;

    /** flag indicating whether escapes are enabled */
    protected boolean mEscapesEnabled = false;

    /** internal state variable in states */
    protected int mState = INITIAL_STATE;

    /** initial state before anything is read off the reader */
    protected static final int INITIAL_STATE = 0;

    /** state after first token was returned */
    protected static final int TAG_WAS_READ = 1;

    /** state while character data is being read */
    protected static final int CHAR_DATA = 2;

    /** state after the end of character data was returned */
    protected static final int CHAR_DATA_END = 3;

    /** token */
    protected int mTokenID = -1;

    /** tag that ended the character data, returned after DATA_END */
    private int mEndTagID;

    /** character value */
    protected int mCharValue = -1;

    /** tag name */
    protected String mName = null;

    /** flag indicating whether white-space was encountered in the tag */
    protected boolean mWhiteSpaceInTag = false;

    /** an accumulator used to for intermediary character output */
    protected StringBuffer mAccumulator = new StringBuffer();

    /** flag showing whether last token was ungotten */
    protected boolean mUngetToken = false;

    /**
     This is the default constructor of Tokenizer.

   */
    Tokenizer ()
    {
    }

    /**
        Returns whether white space is ignored.
    */
    boolean isWhiteSpaceIgnored()
    {
        return mIgnoreWhiteSpace;
    }

    /**
        Sets white space processing to the supplied value.
    */
    void setWhiteSpaceIgnored (boolean ignore)
    {
        mIgnoreWhiteSpace = ignore;
    }

    /**
        Returns whether escapes are enabled.
    */
    boolean isEscapeEnabled()
    {
        return mEscapesEnabled;
    }

    /**
        Sets escape processing to the supplied value.
    */
    void setEscapeEnabled (boolean enabled)
    {
        mEscapesEnabled = enabled;
    }

    /**
        Push back the last token.
    */
    public void pushBack()
    {
        mUngetToken = true;
    }

    public boolean wasPushedBack()
    {
        return mUngetToken;
    }

    boolean isSpace(int ch)
    {
      return
        ch == 0x20 || ch == 0x0A || ch == 0x0D || ch == 0x09;
    }

    /* Tokenizer logic follows */

    /**
        Returns next token read off a XER encoded stream.

        @param r input XER reader, must be supplied (non-<i>null</i>).
        @return a token just read
    */
    int nextToken(XerReader r) throws DecoderException, IOException {

       // A pushed-back token is returned again without reading input, with its fields still as
       // last set.
       if (mUngetToken) {
            mUngetToken = false;
            return mTokenID;
        }

        // The states run INITIAL_STATE, then TAG_WAS_READ. Character data goes CHAR_DATA,
        // CHAR_DATA_END, TAG_WAS_READ. DATA_END is returned before the tag that ended the data,
        // and that tag is handed out on the following call.
        switch (mState)
        {
            case INITIAL_STATE:
                int ch = r.getChar();
                boolean ignoreWhiteSpace = isWhiteSpaceIgnored();
                for (; ignoreWhiteSpace && isSpace(ch);
                        ch = r.getChar());

                if (ch != 0x3C) // <
                    throw new DecoderException(
                        ExceptionDescriptor._xml_start_tag_expected, null);

                ch = r.getChar();

                // The only accepted prolog must match cXML_DECLARATION exactly. After it, optional
                // white space must be followed by the root start tag.
                if (ch == 0x3F) {
                    // <?, should be an XML declaration
                    skipProlog(r);
                    for (ch = r.getChar(); ignoreWhiteSpace && isSpace(ch);
                            ch = r.getChar());
                    if (ch != 0x3C) // <
                    throw new DecoderException(
                        ExceptionDescriptor._xml_start_tag_expected, null);

                    ch = r.getChar();
                }

                // should be a start tag
                parseTag(r, ch);

                // The first token must be a start tag or an empty-element tag.
                if (mTokenID == END_TAG)
                    throw new DecoderException(
                        ExceptionDescriptor._xml_start_tag_or_empty_tag_expected,
                        null, "got " + formatToken());

                mState = TAG_WAS_READ;
                return mTokenID;

            case TAG_WAS_READ:
                ch = r.getChar();

                boolean trim = isWhiteSpaceIgnored();
                boolean enableEscape = isEscapeEnabled();

                while (trim && isSpace(ch)) ch = r.getChar();

                if (ch != 0x3C) { // <
                    mState = CHAR_DATA;

                    // '&' starts an escape only when escapes are enabled. Otherwise it is returned
                    // as a literal character.
                    if (enableEscape && ch == 0x26) // &
                        return token (CHAR, parseEscapedChar(r));

                    return token (CHAR, ch);
                }
                // start a new tag

                parseTag(r);
                // With escapes enabled, a tag naming a control character starts character data, as
                // in <bel/>. Any other tag first yields DATA_END and is returned on the next call.
                // With escapes disabled the tag is returned directly.
                if (enableEscape) {
                    int c;

                    // White space inside the tag, as in <bel />, stops it from counting as a
                    // control character.
                    if (mTokenID == EMPTY_ELEMENT_TAG
                            && !mWhiteSpaceInTag
                            && (c = specialCharValue(mName)) != -1)
                    {
                        mState = CHAR_DATA;
                        return token(CHAR, c);
                    }

                    mEndTagID = mTokenID;
                    mTokenID = DATA_END;
                    mState = CHAR_DATA_END;
                    return DATA_END;
                }

                return mTokenID;

            case CHAR_DATA:

                ch = r.getChar();

                trim = isWhiteSpaceIgnored();

                enableEscape = isEscapeEnabled();

                while (trim && isSpace (ch))
                    ch = r.getChar();

                if (enableEscape) {
                    if (ch == 0x26) // &
                        return token(CHAR,parseEscapedChar(r));

                    if (ch != 0x3C)
                        return token (CHAR, ch);

                    parseTag (r);

                    int c;

                    if (mTokenID == EMPTY_ELEMENT_TAG
                                && !mWhiteSpaceInTag
                                && (c = specialCharValue (mName)) != -1)
                        return token(CHAR, c);
                }
                else {
                    if (ch != 0x3C)
                        return token(CHAR, ch);

                    parseTag(r);
                }

                // Character data may only be closed by an end tag. A start tag met inside the data
                // is an error.
                if (mTokenID != END_TAG)
                    throw new DecoderException(
                        ExceptionDescriptor._xml_end_tag_expected,
                        null, "got " + formatToken());

                // end tag was read, report the end of character data first

                mEndTagID = mTokenID;
                mState = CHAR_DATA_END;
                mTokenID = DATA_END;
                return DATA_END;

            case CHAR_DATA_END:
                mState = TAG_WAS_READ;
                mTokenID = mEndTagID;
                return mTokenID;

        }

        // Reached only if mState holds none of the four states.
        return 0;
    }

    /**
        Parses a tag.
        @param r a reader to read data off of
    */
    void parseTag(XerReader r) throws DecoderException, IOException {
        parseTag(r, r.getChar());
    }

    /**
        Parses a tag.
        @param r a reader to read data off of
    */
    void parseTag(XerReader r, int ch) throws DecoderException, IOException {
        mAccumulator.setLength(0); // Reset the accumulator before
        int tid ;

        //Read off the first element name character,
        //make sure it was valid.
        if (ch == '/') {
            tid = END_TAG;
        } else if (ch == '>') {
            throw new DecoderException(ExceptionDescriptor._xml_bad_tag, null);
        } else {
            tid = START_TAG;
            mAccumulator.append((char) ch);
        }

        // Now process the ID -- Note that we also transparently handle
        // a tag ID of length 0, which is illegal.

        for (ch = r.getChar();
             ch != '/' && ch != '>' && ! isSpace(ch);
             ch = r.getChar()) {

            mAccumulator.append((char) ch);
        }

        mName = mAccumulator.toString();

        if (isSpace(ch)) {
            // Skip over the rest of the white space.
            mWhiteSpaceInTag = true;
            for (ch = r.getChar(); isSpace(ch) ; ch = r.getChar());
        } else {
            mWhiteSpaceInTag = false;
        }

        // A '/' after the name makes an empty-element tag. "</a/>" is rejected.
        if (ch == '/') {
            if (tid == END_TAG) {
                throw new DecoderException(
                    ExceptionDescriptor._xml_bad_tag, null);
            }
            tid = EMPTY_ELEMENT_TAG;
            ch = r.getChar();
        }

        // Attributes are not accepted. For example, <a b="1"> throws, because 'b' is neither '/'
        // nor '>'.
        if (ch != '>') {
            throw new DecoderException(ExceptionDescriptor._xml_bad_tag, null);
        }
        mTokenID = tid;
    }

    /**
        Processes the XER prolog; the only valid prolog is:

        <?xml version="1.0" encoding="UTF-8"?>
    */
    final static String cXML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * Starts at index 2 because nextToken has already consumed "<?". Every character must match,
     * including case and single spaces.
     */
    void skipProlog(XerReader r) throws DecoderException, IOException {
        for (int i = 2; i < cXML_DECLARATION.length(); i++) {
            if (r.getChar() != cXML_DECLARATION.charAt(i)) {
                throw new DecoderException(
                    ExceptionDescriptor._xml_start_tag_expected,
                    null, "got invalid XER preamble");
            }
        }
    }

    /**
        Sets the token fields.
        @param tid the token ID
        @param ch character argument to initialize the new token with
        @return a token id returned
    */
    protected int token(int tid, int ch) {
        mTokenID = tid;
        mCharValue = ch;
        mName = null;
        return mTokenID;
    }

    /**
        Sets the token fields.
        @param tid the token ID
        @param value the 'value' argument to initialize the new token with
        @return a token id returned
    */
    protected int token(int tid, String value) {
        mTokenID = tid;
        mCharValue = -1;
        mName = value;
        return mTokenID;
    }

    /**
        Returns current token ID.
        @return a token id of the last token returned by
        {@link #nextToken}
    */
    public int getTokenID()
    {
        return mTokenID;
    }

    /**
        Returns current character.
        @return an int representing the character value returned,
        or -1 if there is none
    */
    public int getCharValue()
    {
        return mCharValue;
    }

    /**
        Returns current name.
        @return a String representing the most recent tag name or
        character, or <i>null</i> if there is none
    */
    public String getName()
    {
        if (mName == null) {
            // For a CHAR token the name is that character as a one-character string.
            return mCharValue != -1? String.valueOf((char)mCharValue) : null;
        }
        return mName;
    }


    /**
        XER plain escape sequences.
    */
    static final String ctlEscapes [] = {
        "nul",
        "soh", "stx", "etx", "eot", "enq", "ack", "bel", "bs",
        null, null,
        "vt", "ff", null,
        "so", "si", "dle", "dc1", "dc2", "dc3", "dc4",
        "nak", "syn", "etb",
        "can", "em", "sub", "esc",
        "is4", "is3", "is2", "is1"            };

    int specialCharValue(String id)
    {
        for (int i = 0; i < ctlEscapes.length; i ++)
            if (ctlEscapes[i] != null
              && id.equals(ctlEscapes[i]))
                return i;

        return -1;
    }

    /**
     * Called just after '&'. It accepts only lt, gt, amp, decimal "&#NN;" and hex "&#xHH;". Other
     * names, such as quot, leave value at -1 and throw.
     */
    int parseEscapedChar(XerReader r) throws DecoderException, IOException {
        int ch = r.getChar();

        int value = -1, i = 0;

        switch(ch)
        {
           case 0x6C: //l
               if (r.getChar() == 0x74) {
                   value = 0x3C;
                   ch = r.getChar();
               }
               break;

            case 0x67: //g
               if (r.getChar() == 0x74) {
                   value = 0x3E;
                   ch = r.getChar();
               }
               break;

            case 0x61: //a
               if (r.getChar() == 0x6D && r.getChar() == 0x70) {
                   value = 0x26;
                   ch = r.getChar();
               }
               break;

            case 0x23: // # character reference
                ch = r.getChar();

                  // Only a lowercase 'x' selects hex. "&#X41;" is rejected as a broken numeric
                  // reference.
                  if (ch == 0x78) // x
                    {
                       for(;;)
                       {
                           ch = r.getChar();
                           int prev = i;

                           // Each hex digit shifts in four bits. For example, "&#x4A;" gives 0x4A,
                           // which is 74.
                           if (ch >= 0x30 && ch <= 0x39) //'0'-'9'
                                i = (i << 4) + ch - 0x30;
                           else if (ch >= 0x41 && ch <= 0x46) // 'A'-'F'
                                i = (i << 4) + ch + 10 - 0x41;
                           else if (ch >= 0x61 && ch <= 0x66) // 'a'-'f'
                                i = (i << 4) + ch + 10 - 0x61;
                           else
                               break;

                            if (i < 0 || (i >>> 4) != prev)
                                throw new DecoderException(
                                    ExceptionDescriptor._xml_inv_ch_seq,
                                        null, "numeric overflow");
                       }
                       value = i;
                    }
                  else if (ch >= 0x30 && ch <= 0x39) // 0-9
                    {
                        // For example, "&#65;" gives 65.
                        i = i * 10 + ch - 0x30;
                            for (;;)
                            {
                               ch = r.getChar();

                               if (ch < 0x30 || ch > 0x39) break;

                               if (i > (Integer.MAX_VALUE - (ch - 0x30)) / 10)
                                   i = -1;
                               else
                                   i = i * 10 + ch - 0x30;

                               if (i < 0)
                                 throw new DecoderException(
                                    ExceptionDescriptor._xml_inv_ch_seq,
                                        null, "numeric overflow");
                            }
                        value = i;
                    }
                    else // non-terminated escape sequence or broken numeric
                    {
                        throw new DecoderException(
                            ExceptionDescriptor._xml_inv_ch_seq, null);
                    }
                    break;
            }

      // Every escape must end in ';'. For example, "&lt" followed by any other character throws.
      if (value == -1 || ch != 0x3B) // ;
      throw new DecoderException(ExceptionDescriptor._xml_inv_ch_seq, null);

      return value;
    }

    String formatToken()
    {
        String s = null;

        switch(mTokenID)
        {
            case START_TAG:
                s = "start-tag <"+mName+">";
                break;

            case END_TAG:
                s = "end-tag </"+mName+">";
                break;

            case EMPTY_ELEMENT_TAG:
                s = "empty-element-tag <"+mName+"/>";
                break;

            case CHAR:
                // An unrecognised token ID leaves s null.
                s = "character-data '"+(char)mCharValue+"'";
                break;

            case DATA_END:
                s = "character-data-end";
                break;
        }

        return s;
    }

    /**
     * Restores every field to its initial value so the Tokenizer can start a new document from
     * INITIAL_STATE.
     */
    void reset() {
		mAccumulator = new StringBuffer();
		mCharValue = -1;
		mEscapesEnabled = false;
		mIgnoreWhiteSpace = true;
		mName = null;
		mState = INITIAL_STATE;
		mTokenID = -1;
		mUngetToken = false;
		mWhiteSpaceInTag = false;		
	}
}
