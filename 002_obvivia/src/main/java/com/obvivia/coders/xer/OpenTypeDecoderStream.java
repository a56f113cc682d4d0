/*
 * Wraps a XerReader and records the bytes consumed through read and skip, so that the consumed
 * span can be fetched again with getSavedBytes. If the wrapped reader's underlying stream supports
 * mark, that stream is marked and only a byte count is kept. Otherwise each byte is copied into an
 * in-memory buffer. Calling reset starts a new capture from the current position.
 */
package com.obvivia.coders.xer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OpenTypeDecoderStream extends XerReader {
    protected XerReader mStream;
    protected ByteArrayOutputStream mBuf;
    boolean  markNotSupported;
    int      mCount;

    public OpenTypeDecoderStream(XerReader stream) {
        super(null);

        mStream = stream;
        // A null underlying stream is handled the same way as one without mark support, so the
        // copying buffer is used.
        markNotSupported = (mStream.mIn == null || !mStream.mIn.markSupported());

        if (markNotSupported)
				mBuf = new ByteArrayOutputStream();
		else mStream.mIn.mark(Integer.MAX_VALUE);

        mCount = 0;
    }

    public byte[] getSavedBytes() throws IOException {
        if (markNotSupported)
				return mBuf.toByteArray();
		else {
            byte[] bytes = new byte[mCount];

            // Rewinds to the mark and rereads mCount bytes, which returns the stream to the end of
            // the captured span.
            mStream.mIn.reset();
            mStream.read(bytes);
            return bytes;
        }
    }

    public InputStream getStream() { return mStream; }
    public int read() throws IOException {
        int val = mStream.read();
        // End of stream (-1) is passed through without being counted or recorded.
        if (val < 0) return val;

        if (markNotSupported) mBuf.write(val);
        ++mCount;
        return val;
    }

    public int read(byte[] buf, int ofs, int len) throws IOException {
        int cnt = mStream.read(buf, ofs, len);
        if (cnt < 0) return cnt;

        if (markNotSupported) mBuf.write(buf, ofs, cnt);
        mCount += cnt;
        return cnt;
    }

    public void reset() {
        if (markNotSupported) mBuf.reset();
        else {
            // Moves the mark to the current position, so a later getSavedBytes returns only the
            // bytes read after this call.
            mStream.mIn.mark(Integer.MAX_VALUE);
            mCount = 0;
        }
    }

    public void setMark() {}
    public long skip(long len) throws IOException {
        if (markNotSupported) {
            byte[] buf = new byte[(int)len];
            int cnt = mStream.read(buf);

            mBuf.write(buf, 0, cnt);
            return (long)cnt;
        } else 
				{
					long n = mStream.skip(len);
					mCount += n;
					return n;
				}
    }
}

/* vim:set ts=4 sw=4: */
