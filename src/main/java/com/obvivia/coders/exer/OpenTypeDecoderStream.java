/*
 * Reads from a wrapped EXerReader while keeping every byte that passes through, so getSavedBytes
 * can hand over an open-type value as raw bytes. When the wrapped reader's input supports mark,
 * the input is marked, only a count is kept, and the bytes are re-read after a reset. Otherwise
 * each byte read is copied into mBuf. Characters the wrapped reader had already saved before the
 * wrap are kept as a header and prepended in UTF-8. reset starts a new capture from the current
 * position.
 */
package com.obvivia.coders.exer;

import com.obvivia.coders.DecoderException;
import com.obvivia.util.UTF8Writer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OpenTypeDecoderStream extends EXerReader
{
    protected EXerReader mStream;
    protected ByteArrayOutputStream mBuf;
    boolean markNotSupported;
    int mCount;
    char[] mHeader;
    int mHeaderLength;

    /**
     * Passes null to the base constructor; all reading goes through the overridden read methods to
     * mStream.
     */
    public OpenTypeDecoderStream(final EXerReader reader) throws IOException {
        super(null);
        this.mHeader = null;
        this.mHeaderLength = 0;
        this.mStream = reader;
        // Mark mode needs an input that supports mark; a null input also falls back to copying.
        this.markNotSupported = (this.mStream.mIn == null || !this.mStream.mIn.markSupported());
        if (this.markNotSupported) {
            this.mBuf = new ByteArrayOutputStream();
        }
        else {
            this.mStream.mIn.mark(Integer.MAX_VALUE);
        }
        this.mCount = 0;
        this.copySavedCharacters(this.mStream);
    }

    /**
     * Takes the reader's saved characters as the header; in copy mode they are also written into
     * mBuf as UTF-8.
     */
    void copySavedCharacters(final EXerReader reader) throws IOException {
        this.mHeaderLength = reader.getSavedCharCount();
        if (this.mHeaderLength > 0) {
            this.mHeader = reader.getSavedChars();
            if (this.markNotSupported) {
                for (int i = 0; i < this.mHeaderLength; ++i) {
                    UTF8Writer.writeChar(this.mHeader[i], this.mBuf);
                }
            }
        }
    }

    /**
     * Keeps the wrapped reader's saved-character state in step with this one: the count is copied
     * down before the read, and the character is saved there after it.
     */
    int getAndSaveChar() throws DecoderException, IOException {
        this.mStream.mSavedCharCount = this.mSavedCharCount;
        final int ch = super.getAndSaveChar();
        this.mStream.saveChar(ch);
        return ch;
    }

    public byte[] getSavedBytes() throws IOException {
        if (this.markNotSupported) {
            return this.mBuf.toByteArray();
        }
        // In mark mode the header's UTF-8 width is the offset for the mCount bytes re-read from
        // the mark. For example, two one-byte header characters and 10 counted bytes give a
        // 12-byte array with the stream bytes starting at index 2.
        int start = 0;
        int len = this.mCount;
        int index = 0;
        if (this.mHeaderLength > 0) {
            for (int i = 0; i < this.mHeaderLength; ++i) {
                start += UTF8Writer.charWidth(this.mHeader[i]);
            }
            len += start;
        }
        final byte[] bytes = new byte[len];
        if (this.mHeaderLength > 0) {
            for (int j = 0; j < this.mHeaderLength; ++j) {
                index += UTF8Writer.writeChar(this.mHeader[j], index, bytes);
            }
        }
        this.mStream.mIn.reset();
        this.mStream.read(bytes, start, this.mCount);
        return bytes;
    }

    public InputStream getStream() {
        return this.mStream;
    }

    public int read() throws IOException {
        final int i = this.mStream.read();
        if (i < 0) {
            return i;
        }
        if (this.markNotSupported) {
            this.mBuf.write(i);
        }
        ++this.mCount;
        return i;
    }

    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        final int countRead = this.mStream.read(buffer, offset, length);
        if (countRead < 0) {
            return countRead;
        }
        if (this.markNotSupported) {
            this.mBuf.write(buffer, offset, countRead);
        }
        this.mCount += countRead;
        return countRead;
    }

    public void reset() throws IOException {
        this.reset(true);
    }

    public void reset(final boolean fromMark) throws IOException {
        if (this.markNotSupported) {
            this.mBuf.reset();
        }
        else {
            this.mStream.mIn.mark(Integer.MAX_VALUE);
            this.mCount = 0;
        }
        if (fromMark) {
            this.copySavedCharacters(this);
        }
        else {
            this.mHeaderLength = 0;
        }
    }

    public void setMark() {
    }

    /**
     * In copy mode skipped bytes are read and recorded, so they still appear in getSavedBytes.
     */
    public long skip(final long n) throws IOException {
        if (this.markNotSupported) {
            final byte[] tmpBuf = new byte[(int)n];
            final int countRead = this.mStream.read(tmpBuf);
            if (countRead > 0) {
                this.mBuf.write(tmpBuf, 0, countRead);
            }
            return countRead;
        }
        return this.mStream.skip(n);
    }
}
