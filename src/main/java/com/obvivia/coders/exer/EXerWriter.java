/*
 * Writes XML for the EXER encoder as a stream of events: start and end tags, attributes, character
 * content, list items, comments and namespace declarations. After startElement the start tag is
 * left open (mCloseStartTag), so an element with no content can be closed with "/>". The content
 * methods write the pending '>' through closeStartTag first, and startAttribute and endAttribute
 * toggle the flag so attribute text goes inside the quotes. Prefixes come from a global table
 * declared on the root element and from a scoped stack of generated prefixes whose base is chosen
 * to differ from the global ones. Embed values from the coder's stack are written at each nesting
 * level before child start tags and before end tags, and output is flushed after each element.
 */
package com.obvivia.coders.exer;

import com.obvivia.asn1.AbstractContainer;
import com.obvivia.coders.EncoderException;
import com.obvivia.metadata.MetadataException;
import com.obvivia.metadata.XNamespace;
import com.obvivia.util.ExceptionDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class EXerWriter extends XmlOutputStream
{
    private static String cLIST_SEPARATOR = " ";
    private static char cDEFAULT_QUOTE_STYLE = '\"';
    /**
     * Namespaces declared inside start tags, each tagged with the nesting level it was declared at
     * and dropped when that element ends.
     */
    private LocalNamespaces mLocalNamespaces;
    /**
     * True while a start tag has been written up to its name or last attribute but its '>' is
     * still pending. It is false while an attribute value is open, so text written then lands
     * inside the quotes.
     */
    private boolean mCloseStartTag;
    private XNamespace[] mGlobalNamespaces;
    private EXerCoder.EmbedValueStack mEmbedValues;
    /**
     * Base prefix computed by initNamespaceTable; generated prefixes append
     * mUnspecifiedPrefixIndex to it, e.g. "b0", "b1".
     */
    private String mUnspecifiedPrefix;
    /**
     * Reset by LocalNamespaces.endScope to the number of bindings still on the stack.
     */
    private int mUnspecifiedPrefixIndex;
    /**
     * Flag bits read by the characters methods: HSTRING (0x2) routes output to writeHstring,
     * BASE64 (0x4) wraps output in base64 translation, and HSTRING or RAW (0x10000) turn UTF-8
     * conversion off.
     */
    public static final int UTF8 = 1;
    public static final int HSTRING = 2;
    public static final int BASE64 = 4;
    public static final int RAW = 65536;
    public static final int NONUNICODE = 131072;
    /**
     * Text written right after the next start tag is closed; set by pushPiOrCommentBeforeValue.
     */
    private String piOrCommentBeforeValue;
    /**
     * Quote character opened by the last startAttribute; endAttribute closes the value with the
     * same one.
     */
    private char mQuoteForEndAttribute;
    private boolean mAllowCollapse;
    /**
     * Byte count at the last startListItem, compared in endListItem to detect an item that wrote
     * nothing.
     */
    private long mListMark;
    /**
     * Counter that generateString turns into letters; findUnspecifiedPrefix resets it to 0 for
     * each search.
     */
    private int mSeed;
    private static char cFIRST_CHAR = 'a';
    private static char cLAST_CHAR = 'z';
    /**
     * Number of letters from cFIRST_CHAR to cLAST_CHAR, which is 26; set in the static
     * initializer.
     */
    private static int cTOTAL_CHARS;

    /**
     * Passes 512 as the base stream's size argument. The second constructor takes the size from
     * the caller and otherwise sets up the same state.
     */
    public EXerWriter(final OutputStream out, final EXerCoder coder) {
        super(out, 512);
        this.mLocalNamespaces = new LocalNamespaces();
        this.mCloseStartTag = false;
        this.mGlobalNamespaces = null;
        this.mUnspecifiedPrefix = null;
        this.mUnspecifiedPrefixIndex = 0;
        this.piOrCommentBeforeValue = null;
        this.mQuoteForEndAttribute = EXerWriter.cDEFAULT_QUOTE_STYLE;
        this.mAllowCollapse = false;
        this.mSeed = 0;
        // The embed-value stack is taken from the coder rather than created here.
        this.mEmbedValues = coder.getEmbedValues();
    }

    public EXerWriter(final OutputStream out, final EXerCoder coder, final int size) {
        super(out, size);
        this.mLocalNamespaces = new LocalNamespaces();
        this.mCloseStartTag = false;
        this.mGlobalNamespaces = null;
        this.mUnspecifiedPrefix = null;
        this.mUnspecifiedPrefixIndex = 0;
        this.piOrCommentBeforeValue = null;
        this.mQuoteForEndAttribute = EXerWriter.cDEFAULT_QUOTE_STYLE;
        this.mAllowCollapse = false;
        this.mSeed = 0;
        this.mEmbedValues = coder.getEmbedValues();
    }

    /**
     * Closes a pending start tag before turning on base64 translation, so the '>' is written ahead
     * of it. The translation is left on for later content.
     */
    public void addBase64TranslationForContent() throws IOException, MetadataException, EncoderException {
        if (this.mCloseStartTag) {
            this.closeStartTag();
        }
        this.addBase64Translation();
    }

    void allowCollapse(final boolean allow) {
    }

    public void characters(final char ch) throws IOException, MetadataException, EncoderException {
        if (this.mCloseStartTag) {
            this.closeStartTag();
        }
        this.writeChar(ch);
    }

    public void characters(final String str) throws IOException, MetadataException, EncoderException {
        // Null or empty text returns before the start tag is closed, so an element whose only
        // content is empty still collapses to "/>".
        if (str == null || str.equals("")) {
            return;
        }
        if (this.mCloseStartTag) {
            this.closeStartTag();
        }
        this.write(str);
    }

    public void characters(final String str, final int flags) throws IOException, MetadataException, EncoderException {
        if (str == null || str.equals("")) {
            return;
        }
        if (this.mCloseStartTag) {
            this.closeStartTag();
        }
        boolean saved = false;
        // initUTF8Conversion picks the mode from the flags and returns the value that
        // setUTF8Conversion restores at the end.
        saved = this.initUTF8Conversion(flags);
        // With HSTRING, the text is converted to its UTF-8 bytes and written through writeHstring,
        // with no base64 step.
        if ((flags & 0x2) != 0x0) {
            final byte[] bytes = str.getBytes("UTF-8");
            this.writeHstring(bytes, 0, bytes.length);
        }
        else {
            // BASE64 turns translation on only around this write, then turns it off again.
            if ((flags & 0x4) != 0x0) {
                this.addBase64Translation();
            }
            this.write(str);
            if ((flags & 0x4) != 0x0) {
                this.removeBase64Translation();
            }
        }
        this.setUTF8Conversion(saved);
    }

    public void characters(final byte[] buffer, final int offset, final int length, final int flags) throws IOException, MetadataException, EncoderException {
        // A zero length returns before the start tag is closed, as in the String version.
        if (length == 0) {
            return;
        }
        if (this.mCloseStartTag) {
            this.closeStartTag();
        }
        boolean saved = false;
        saved = this.initUTF8Conversion(flags);
        // Without HSTRING, each byte is written as a character, inside base64 translation when
        // BASE64 is set; with HSTRING, the whole range goes to writeHstring.
        if ((flags & 0x2) == 0x0) {
            if ((flags & 0x4) != 0x0) {
                this.addBase64Translation();
            }
            for (int i = 0; i < length; ++i) {
                this.writeChar(buffer[i + offset]);
            }
            if ((flags & 0x4) != 0x0) {
                this.removeBase64Translation();
            }
        }
        else {
            this.writeHstring(buffer, offset, length);
        }
        this.setUTF8Conversion(saved);
    }

    public void characters(final char[] buffer) throws IOException, MetadataException, EncoderException {
        if (buffer.length == 0) {
            return;
        }
        if (this.mCloseStartTag) {
            this.closeStartTag();
        }
    }

    /**
     * Writes each int of chars[offset..offset+length) through writeChar, with the same UTF-8 mode
     * and BASE64 handling as the byte version but no HSTRING branch.
     */
    public void characters(final int[] chars, final int offset, final int length, final int flags) throws IOException, MetadataException, EncoderException {
        if (length == 0) {
            return;
        }
        if (this.mCloseStartTag) {
            this.closeStartTag();
        }
        boolean saved = false;
        saved = this.initUTF8Conversion(flags);
        if ((flags & 0x4) != 0x0) {
            this.addBase64Translation();
        }
        for (int i = 0; i < length; ++i) {
            this.writeChar(chars[i + offset]);
        }
        if ((flags & 0x4) != 0x0) {
            this.removeBase64Translation();
        }
        this.setUTF8Conversion(saved);
    }

    /**
     * Package entry point for closing a pending start tag before a caller writes content by other
     * means.
     */
    void checkStartTag() throws IOException, EncoderException {
        if (this.mCloseStartTag) {
            this.closeStartTag();
        }
    }

    /**
     * Ends an element whose start tag is still open. With nothing to write, the tag becomes
     * "<name/>"; a pending comment or a waiting embed value closes it with '>' and forces a
     * separate "</name>".
     */
    private void closeAndEndStartTag(final String name, final XNamespace ns) throws IOException, MetadataException, EncoderException {
        boolean endTagExists = false;
        if (this.piOrCommentBeforeValue != null) {
            this.piOrComment(this.piOrCommentBeforeValue);
            this.piOrCommentBeforeValue = null;
            endTagExists = true;
        }
        else if (this.mEmbedValues.levelHasEmbedValues(this.mNestingLevel) && !this.mEmbedValues.nextEmpty()) {
            this.mCloseStartTag = false;
            this.write('>');
            this.mEmbedValues.writeEmbedValue(this);
        }
        // A start tag that is still open means no content was written, so the element is finished
        // as an empty-element tag.
        if (this.mCloseStartTag) {
            this.write('/');
            this.write('>');
            this.newline();
        }
        else {
            endTagExists = true;
        }
        this.mCloseStartTag = false;
        // The level drops before the end tag is written, mirroring startElement, which raises it
        // before writing '<'.
        --this.mNestingLevel;
        if (endTagExists) {
            this.newline();
            this.write('<');
            this.write('/');
            this.writeQName(ns, name);
            this.closeEndTag();
        }
    }

    /**
     * Writes the '>' of an end tag and sets filter 7, the same value closeStartTag leaves for
     * content.
     */
    private void closeEndTag() throws IOException, MetadataException, EncoderException {
        this.write('>');
        this.newline();
        this.setReplacementFilter(7);
    }

    /**
     * Writes the pending '>' and then any comment queued by pushPiOrCommentBeforeValue, so that
     * comment becomes the element's first content. Filter 7 is set for the text that follows.
     */
    private void closeStartTag() throws IOException, EncoderException {
        this.write('>');
        this.newline();
        this.mCloseStartTag = false;
        if (this.piOrCommentBeforeValue != null) {
            this.piOrComment(this.piOrCommentBeforeValue);
            this.piOrCommentBeforeValue = null;
        }
        this.setReplacementFilter(7);
    }

    /**
     * Writes an xmlns attribute binding ns's prefix to its URI in double quotes; the start tag
     * must still be open.
     */
    private void declareNamespace(final XNamespace ns) throws IOException, EncoderException {
        this.write(' ');
        this.write("xmlns");
        if (ns.getPrefix() != "") {
            this.write(':');
            this.write(ns.getPrefix());
        }
        this.write('=');
        this.write('\"');
        this.write(ns.getURI());
        this.write('\"');
    }

    /**
     * Returns the binding already in scope for uri, checking local bindings first. Otherwise it
     * makes a prefix from the base and counter, records it at the current level and writes its
     * xmlns attribute into the open start tag. A null uri gives null, which writeQName treats as
     * no prefix.
     */
    public XNamespace declareNamespace(final String uri) throws IOException, EncoderException {
        if (uri != null) {
            final XNamespace ns = this.getNamespace(uri);
            if (ns != null) {
                return ns;
            }
            // Example: base "b" with counter 0 gives "b0" and leaves the counter at 1.
            final XNamespace xNamespace = new XNamespace(uri, this.mUnspecifiedPrefix + this.mUnspecifiedPrefixIndex++);
            this.mLocalNamespaces.addNamespace(this.mNestingLevel, xNamespace);
            this.declareNamespace(xNamespace);
            return xNamespace;
        }
        return null;
    }

    /**
     * Writes "<qname/>" as a child without changing the nesting level or the namespace scope.
     * Filter 0 applies to the markup only, and the previous filter is restored afterwards.
     */
    public void emptyElement(final String name, final XNamespace ns) throws IOException, MetadataException, EncoderException {
        if (this.mCloseStartTag) {
            this.closeStartTag();
        }
        final int savedFilter = this.getReplacementFilter();
        this.setReplacementFilter(0);
        this.write('<');
        this.writeQName(ns, name);
        this.write('/');
        this.write('>');
        this.setReplacementFilter(savedFilter);
        this.flushBuffer();
    }

    /**
     * Like emptyElement, but prefers the prefix already bound to ns's URI, and declares ns on the
     * element itself when no binding is in scope.
     */
    public void emptyElementCheckNamespace(final String name, final XNamespace ns) throws IOException, MetadataException, EncoderException {
        if (this.mCloseStartTag) {
            this.closeStartTag();
        }
        XNamespace nsContext = null;
        if (ns != null) {
            nsContext = this.getNamespace(ns.getURI());
        }
        final int savedFilter = this.getReplacementFilter();
        this.setReplacementFilter(0);
        this.write('<');
        this.writeQName((nsContext != null) ? nsContext : ns, name);
        // This declaration is not added to the local table, so it covers only this element.
        if (nsContext == null && ns != null) {
            this.declareNamespace(ns);
        }
        this.write('/');
        this.write('>');
        this.setReplacementFilter(savedFilter);
        this.flushBuffer();
    }

    /**
     * Writes the closing quote, marks the start tag open again so content or another attribute can
     * follow, and sets filter 0.
     */
    public void endAttribute(final String name, final XNamespace ns) throws IOException {
        this.write(this.mQuoteForEndAttribute);
        this.mCloseStartTag = true;
        this.setReplacementFilter(0);
    }

    public void endDocument() throws IOException {
        this.flushBuffer();
    }

    /**
     * Ends the current element: drops its local namespaces, writes any embed value for its level,
     * then either collapses or closes the start tag, or writes a separate end tag, and flushes.
     */
    public void endElement(final String name, final XNamespace ns) throws IOException, MetadataException, EncoderException {
        // endScope uses the level before it is decremented, which is the level declareNamespace
        // recorded while this element's start tag was open.
        this.mLocalNamespaces.endScope(this.mNestingLevel);
        // With an open start tag and no embed values the element may collapse; otherwise the embed
        // values are written first.
        if (this.mCloseStartTag && !this.mEmbedValues.levelHasEmbedValues(this.mNestingLevel)) {
            this.closeAndEndStartTag(name, ns);
        }
        else {
            if (this.mEmbedValues.levelHasEmbedValues(this.mNestingLevel)) {
                this.mEmbedValues.writeEmbedValue(this);
            }
            if (this.mCloseStartTag) {
                this.closeAndEndStartTag(name, ns);
            }
            else {
                --this.mNestingLevel;
                this.newline();
                this.write('<');
                this.write('/');
                this.writeQName(ns, name);
                this.closeEndTag();
            }
        }
        // After the decrement, mNestingLevel + 1 is the ended element's level, and its embed-value
        // entry is popped once the element is closed.
        if (this.mEmbedValues.levelHasEmbedValues(this.mNestingLevel + 1)) {
            this.mEmbedValues.pop();
        }
        this.flushBuffer();
    }

    /**
     * Clears bit 0x20 set by startListItem and rejects an item that wrote no bytes: a mark of 100
     * that still equals 100 here throws _xml_empty_list_enc.
     */
    public void endListItem() throws EncoderException {
        this.setReplacementFilter(this.getReplacementFilter() & 0xFFFFFFDF);
        if (this.mListMark == this.getBytesWritten()) {
            throw new EncoderException(ExceptionDescriptor._xml_empty_list_enc, null);
        }
    }

    /**
     * Chooses the base for generated prefixes: the first generated letter string, other than "a"
     * and "xml", that no global prefix extends. If a longer global prefix starts with the
     * candidate, the search restarts with the candidate as base, so appending counters cannot
     * recreate a global prefix. Example: with a global prefix "bx", "b" is rejected and the result
     * becomes "ba".
     */
    private String findUnspecifiedPrefix(String base) {
        this.mSeed = 0;
        String candidate;
        do {
            candidate = base + this.generateString();
        } while (candidate.equals("a") || candidate.equals("xml"));
        for (int i = 0; i < this.mGlobalNamespaces.length; ++i) {
            if (this.mGlobalNamespaces[i].getPrefix().length() >= candidate.length() + 1
                    && candidate.equals(this.mGlobalNamespaces[i].getPrefix().substring(0, candidate.length()))) {
                return this.findUnspecifiedPrefix(candidate);
            }
        }
        return candidate;
    }

    // Builds a sequence of lowercase letters from mSeed and advances the seed.
    private String generateString() {
        boolean zero = true;
        final StringBuffer buf = new StringBuffer(33);
        if (this.mSeed < EXerWriter.cTOTAL_CHARS) {
            this.mSeed = EXerWriter.cTOTAL_CHARS;
        }
        int remainder;
        int tmp;
        // Seeds below 26 are raised to 26. Each remainder mod 26 becomes a letter and the last
        // quotient is dropped, so seeds 26 to 51 give "a" to "z".
        for (tmp = this.mSeed; tmp >= EXerWriter.cTOTAL_CHARS; tmp /= EXerWriter.cTOTAL_CHARS) {
            remainder = tmp % EXerWriter.cTOTAL_CHARS;
            if (remainder != EXerWriter.cTOTAL_CHARS - 1) {
                zero = false;
            }
            buf.append((char)(remainder + EXerWriter.cFIRST_CHAR));
        }
        ++this.mSeed;
        // When every remainder was 25 ("z", "zz"), the seed is rescaled to start the next length.
        // After "z" the seed 52 becomes 52 / 2 * 26 = 676, whose remainders 0 and 0 give "aa".
        if (zero) {
            this.mSeed /= 2;
            this.mSeed *= EXerWriter.cTOTAL_CHARS;
        }
        buf.reverse();
        return buf.toString();
    }

    /**
     * Looks up the prefix bound to uri, searching the local stack from innermost outward and then
     * the global table in order. Returns null when neither has it.
     */
    private XNamespace getNamespace(final String uri) {
        if (uri != null) {
            if (this.mLocalNamespaces != null) {
                final XNamespace xNamespace = this.mLocalNamespaces.getNamespaceForUri(uri);
                if (xNamespace != null) {
                    return xNamespace;
                }
            }
            if (this.mGlobalNamespaces != null) {
                for (int i = 0; i < this.mGlobalNamespaces.length; ++i) {
                    if (this.mGlobalNamespaces[i].getURI().equals(uri)) {
                        return this.mGlobalNamespaces[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Stores the global table and computes the base prefix; a null table leaves both unchanged.
     */
    public void initNamespaceTable(final XNamespace[] ns) {
        if (ns != null) {
            this.mGlobalNamespaces = ns;
            this.mUnspecifiedPrefix = this.findUnspecifiedPrefix("");
        }
    }

    /**
     * RAW or HSTRING output is written without UTF-8 conversion, and everything else with it.
     * Returns setUTF8Conversion's result, which callers pass back to restore the previous mode.
     */
    public boolean initUTF8Conversion(final int flags) {
        if ((flags & 0x10000) != 0x0 || (flags & 0x2) != 0x0) {
            return this.setUTF8Conversion(false);
        }
        return this.setUTF8Conversion(true);
    }

    /**
     * Redirects output to os for a new document. Pending bytes are flushed to the old sink first,
     * then the tag, queued-comment, global-namespace, prefix-counter and nesting state is reset.
     */
    public void open(final OutputStream os) throws IOException {
        this.flushBuffer();
        this.mSink = os;
        this.piOrCommentBeforeValue = null;
        this.mGlobalNamespaces = null;
        this.mUnspecifiedPrefixIndex = 0;
        this.mCloseStartTag = false;
        this.mAddNewline = false;
        this.mNestingLevel = 0;
    }

    /**
     * Writes txt verbatim with filter 0 as content, followed by a newline, closing any open start
     * tag first. A null txt writes nothing but still closes the tag.
     */
    public void piOrComment(final String txt) throws IOException, EncoderException {
        if (this.mCloseStartTag) {
            this.closeStartTag();
        }
        final int savedFilter = this.getReplacementFilter();
        this.setReplacementFilter(0);
        if (txt != null) {
            this.write(txt);
            this.newline();
        }
        this.setReplacementFilter(savedFilter);
    }

    void pushEmbedValues(final AbstractContainer pEmbedValues) {
        this.mEmbedValues.push(pEmbedValues, this.mNestingLevel);
    }

    /**
     * Queues text to be written once the next start tag is closed, or before the end tag if the
     * element ends while its start tag is open.
     */
    public void pushPiOrCommentBeforeValue(final String comment) {
        this.piOrCommentBeforeValue = comment;
    }

    /**
     * Writes the prolog text verbatim with filter 0; unlike piOrComment, it does not close a
     * pending start tag.
     */
    public void setXMLProlog(final String txt) throws IOException, EncoderException {
        final int savedFilter = this.getReplacementFilter();
        this.setReplacementFilter(0);
        if (txt != null) {
            this.write(txt);
            this.newline();
        }
        this.setReplacementFilter(savedFilter);
    }

    public void startAttribute(final String attId, final XNamespace ns) throws IOException, EncoderException {
        this.startAttribute(attId, ns, EXerWriter.cDEFAULT_QUOTE_STYLE);
    }

    /**
     * Writes ' name=' and the opening quote into the open start tag. mCloseStartTag is cleared so
     * that following characters() calls add to the value instead of closing the tag. The filter
     * depends on the quote: 23 for '"', 15 otherwise.
     */
    public void startAttribute(final String attId, final XNamespace ns, final char quoteSymbol) throws IOException, EncoderException {
        this.write(' ');
        this.writeQName(ns, attId);
        this.write('=');
        this.write(quoteSymbol);
        this.mCloseStartTag = false;
        this.mQuoteForEndAttribute = quoteSymbol;
        if (quoteSymbol == '\"') {
            this.setReplacementFilter(23);
        }
        else {
            this.setReplacementFilter(15);
        }
    }

    /**
     * Resolves or declares a prefix for uri first; a new prefix has its xmlns attribute written
     * ahead of this attribute.
     */
    void startAttribute(final String attId, final String uri, final char quoteSymbol) throws IOException, EncoderException {
        final XNamespace ns = this.declareNamespace(uri);
        this.startAttribute(attId, ns, quoteSymbol);
    }

    public void startDocument() {
    }

    /**
     * Closes the parent's open start tag and writes any embed value pending at the parent level.
     * It then opens "<qname" one level deeper and leaves the tag open for attributes.
     */
    public void startElement(final String name, final XNamespace ns) throws IOException, MetadataException, EncoderException {
        if (this.mCloseStartTag) {
            this.closeStartTag();
        }
        this.setReplacementFilter(0);
        if (this.mEmbedValues.levelHasEmbedValues(this.mNestingLevel)) {
            this.mEmbedValues.writeEmbedValue(this);
        }
        this.newline();
        ++this.mNestingLevel;
        this.write('<');
        this.writeQName(ns, name);
        // Level 1 is the root element, which carries xmlns declarations for every global
        // namespace.
        if (this.mNestingLevel == 1 && this.mGlobalNamespaces != null) {
            for (int i = 0; i < this.mGlobalNamespaces.length; ++i) {
                this.declareNamespace(this.mGlobalNamespaces[i]);
            }
        }
        this.mCloseStartTag = true;
    }

    /**
     * Records the current byte count and sets bit 0x20 of the filter for the item's content;
     * endListItem clears that bit.
     */
    public void startListItem() throws IOException, EncoderException {
        this.mListMark = this.getBytesWritten();
        this.setReplacementFilter(this.getReplacementFilter() | 0x20);
    }

    /**
     * Both predicates read the same test: a level with embed values reports whitespace as
     * significant.
     */
    boolean useEmbedValues() {
        return this.mEmbedValues.levelHasEmbedValues(this.mNestingLevel);
    }

    boolean whitespacesNotSignificant() {
        return !this.mEmbedValues.levelHasEmbedValues(this.mNestingLevel);
    }

    /**
     * Writes the wildcard text through characters(txt, flags) with filter 0, then restores the
     * previous filter.
     */
    public void wildcard(final String txt, final int flags) throws IOException, EncoderException, MetadataException {
        if (this.mCloseStartTag) {
            this.closeStartTag();
        }
        final int savedFilter = this.getReplacementFilter();
        this.setReplacementFilter(0);
        this.characters(txt, flags);
        this.setReplacementFilter(savedFilter);
    }

    public void wildcard(final int[] txt, final int flags) throws IOException, MetadataException, EncoderException {
        if (this.mCloseStartTag) {
            this.closeStartTag();
        }
    }

    /**
     * Separator between list items. Going through characters(String) also closes an open start
     * tag.
     */
    public void writeListSeparator() throws IOException, MetadataException, EncoderException {
        this.characters(EXerWriter.cLIST_SEPARATOR);
    }

    /**
     * A null ns writes the name without a prefix.
     */
    public void writeQName(final XNamespace ns, final String name) throws IOException, EncoderException {
        if (ns != null && ns.getPrefix() != "") {
            this.write(ns.getPrefix());
            this.write(':');
        }
        this.write(name);
    }

    /**
     * Requires uri to be bound: an unbound uri throws a plain Exception, and a null uri writes the
     * bare name.
     */
    public void writeQName(final String uri, final String name) throws IOException, Exception {
        if (uri != null) {
            final XNamespace ns = this.getNamespace(uri);
            if (ns == null) {
                throw new Exception("Internal Error");
            }
            if (ns.getPrefix() != "") {
                this.write(ns.getPrefix());
                this.write(':');
            }
        }
        this.write(name);
    }

    /**
     * Writes a qualified name as element content, closing any open start tag first.
     */
    public void writeQNameContent(final String uri, final String name) throws IOException, Exception {
        if (this.mCloseStartTag) {
            this.closeStartTag();
        }
        this.writeQName(uri, name);
    }

    static {
        // 'z' - 'a' + 1 = 26.
        EXerWriter.cTOTAL_CHARS = EXerWriter.cLAST_CHAR - EXerWriter.cFIRST_CHAR + 1;
    }

    /**
     * Stack of generated namespace bindings held in two parallel arrays: mScope[i] holds the
     * nesting level at which mNamespaces[i] was declared.
     */
    private class LocalNamespaces
    {
        private int mTop;
        private static final int cINITIAL_SIZE = 8;
        private static final int cINCREMENT = 8;
        private int[] mScope;
        private XNamespace[] mNamespaces;

        LocalNamespaces() {
            this.mTop = 0;
            this.mNamespaces = new XNamespace[8];
            this.mScope = new int[8];
        }

        /**
         * Grows both arrays by 8 when they are full; for example, the ninth entry enlarges them
         * from 8 to 16 slots.
         */
        void addNamespace(final int scope, final XNamespace ns) {
            if (this.mTop == this.mNamespaces.length) {
                final int newSize = this.mTop + 8;
                final int[] newScope = new int[newSize];
                final XNamespace[] newNamespaces = new XNamespace[newSize];
                System.arraycopy(this.mScope, 0, newScope, 0, this.mTop);
                System.arraycopy(this.mNamespaces, 0, newNamespaces, 0, this.mTop);
                this.mNamespaces = newNamespaces;
                this.mScope = newScope;
            }
            this.mScope[this.mTop] = scope;
            this.mNamespaces[this.mTop++] = ns;
        }

        /**
         * Pops the top entries declared at scope and clears their slots. It then sets the prefix
         * counter to the remaining count, so new prefixes continue after those still in scope.
         */
        void endScope(final int scope) {
            while (this.mTop > 0 && this.mScope[this.mTop - 1] == scope) {
                this.mNamespaces[--this.mTop] = null;
            }
            EXerWriter.this.mUnspecifiedPrefixIndex = this.mTop;
        }

        /**
         * Searches from the top so the innermost binding for a URI wins.
         */
        XNamespace getNamespaceForUri(final String uri) {
            for (int i = this.mTop - 1; i >= 0; --i) {
                if (uri.equals(this.mNamespaces[i].getURI())) {
                    return this.mNamespaces[i];
                }
            }
            return null;
        }
    }
}
