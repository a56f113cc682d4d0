package com.obvivia.coders.json;

import com.obvivia.util.UTF8Reader;
import com.obvivia.util.UTF8Writer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

/**
 * Byte-stream reader for JSON input. mark/reset use the stream's own mark when the stream supports
 * one. Otherwise the bytes read after mark are captured and replayed on reset.
 */
public class JsonStreamReader extends JsonReader {
    protected InputStream _stream;

    protected InputStream _original;

    protected byte[] _captureBuf;

    protected int _pos;

    protected int _capacity = 256;

    protected ByteArrayOutputStream _captureStorage;

    protected boolean _capturing;

    JsonStreamReader(InputStream s) {
        open(s);
    }

    /**
     * Reopening drops any capture or pending replay left from a previous stream.
     */
    JsonReader open(InputStream r) {
        open();
        _stream = r;
        _captureBuf = null;
        _captureStorage = null;
        _capturing = false;
        _original = null;
        return this;
    }

    void close() {
        super.close();
        _stream = null;
        _captureStorage = null;
        _original = null;
    }

    /**
     * Integer.MAX_VALUE as the read limit keeps the mark valid however far parsing goes before
     * reset.
     */
    public void mark() throws java.io.IOException {
        super.mark();
        if (_original == null && _stream.markSupported())
            _stream.mark(Integer.MAX_VALUE);
        else
            initCapture();
    }

    public void reset() throws java.io.IOException {
        super.reset();
        if (_original == null && _stream.markSupported())
            _stream.reset();
        else {
            // A reset during replay queues the bytes not yet replayed behind the new replay.
            InputStream rest = (_original == null) ? null : _stream;
            // Kept so readByte can switch back to the live stream once the replayed bytes run out.
            if (_original == null)
                _original = _stream;
            // Every byte read since mark() is replayed: the lookahead character restored by
            // super.reset() was read before mark(), so endCapture must not trim it.
            boolean unread = _hasUnreadChar;
            _hasUnreadChar = false;
            _stream = new ByteArrayInputStream(endCapture());
            if (rest != null)
                _stream = new SequenceInputStream(_stream, rest);
            _hasUnreadChar = unread;
        }
    }

    private int readByte() throws java.io.IOException {
        int result = _stream.read();

        // Replay exhausted: the next byte comes straight from the live stream, so the switch is
        // invisible to callers.
        if ((result == -1) && (_original != null)) {
            _stream = _original;
            _original = null;
            result = _stream.read();
        }

        // End of stream is never captured.
        if (_capturing && (result != -1)) {

            // A full buffer spills into _captureStorage and is refilled from the start. The
            // storage starts at twice the buffer size, 512 bytes by default.
            if (_pos == _capacity) {
                if (_captureStorage == null)
                    _captureStorage = new ByteArrayOutputStream(2 * _capacity);

                _captureStorage.write(_captureBuf, 0, _pos);
                _pos = 0;
            }

            _captureBuf[_pos++] = (byte) result;
        }
        return result;
    }

    private void initCapture() {
        // A capture already in progress keeps its earlier starting point.
        if (_capturing)
            return;

        _capturing = true;

        if (_captureBuf == null)
            _captureBuf = new byte[_capacity];

        _pos = 0; // Reset the buffer pointer.
        _captureStorage = null;
    }

    /**
     * Starts a capture and seeds it with input the tokenizer has consumed but not yet used. This
     * is a pushed-back literal or character, followed by the unread lookahead character in UTF-8.
     */
    void beginCapture() throws java.io.IOException {
        initCapture();

        if (_pushedBack != Token.NONE) {
            if (_pushedBack == Token.TRUE) {
                _captureBuf[_pos++] = 't';
                _captureBuf[_pos++] = 'r';
                _captureBuf[_pos++] = 'u';
                _captureBuf[_pos++] = 'e';
            } else if (_pushedBack == Token.FALSE) {
                _captureBuf[_pos++] = 'f';
                _captureBuf[_pos++] = 'a';
                _captureBuf[_pos++] = 'l';
                _captureBuf[_pos++] = 's';
                _captureBuf[_pos++] = 'e';
            } else if (_pushedBack == Token.NULL) {
                _captureBuf[_pos++] = 'n';
                _captureBuf[_pos++] = 'u';
                _captureBuf[_pos++] = 'l';
                _captureBuf[_pos++] = 'l';
            } else {
                _captureBuf[_pos++] = (byte) _lastChar;
            }
        }

        if (_hasUnreadChar && _unreadChar != -1) {
            try {
                _pos += UTF8Writer.writeChar(_unreadChar, _pos, _captureBuf);
            } catch (Exception e) {
                throw new java.io.UTFDataFormatException(
                        "bad UCS-4 character");
            }
        }
    }

    /**
     * The buffer is kept for reuse; only spilled bytes are discarded.
     */
    void cancelCapture() {
        if (_capturing) {
            _capturing = false;
            _captureStorage = null;
        }
    }

    /**
     * Returns the captured bytes, or null when not capturing. The trailing bytes of the pending
     * unread character are dropped. For example, 5 captured bytes ending in a 2-byte lookahead
     * character yield 3 bytes.
     */
    byte[] endCapture() throws java.io.IOException {
        if (_capturing == false)
            return null;
        _capturing = false;
        byte[] result;

        // We are going to track the size in terms of byte widths.

        int[] unreadCharWidth = new int[1]; // The width of the pushed back
        // character.

        boolean hasUnread = (_hasUnreadChar && _unreadChar != -1);

        if (hasUnread) {
            unreadCharWidth[0] = UTF8Writer.charWidth(_unreadChar);
            if (unreadCharWidth[0] == -1) {
                throw new java.io.UTFDataFormatException(
                        "bad UCS-4 character");
            }
        }

        if (_captureStorage != null) {
            // Take the captured buffer as a byte array and copy it to the
            // result byte array without the width of the unread char.

            if (hasUnread && unreadCharWidth[0] > _pos) {
                // Part of the unread char is in the storage, the rest in the buffer.
                byte[] temp = _captureStorage.toByteArray();
                // The lookahead straddles the spill. With _pos 1 and width 3, the last 2 bytes of
                // storage belong to it and the buffer part is ignored.
                result = new byte[temp.length - (unreadCharWidth[0] - _pos)];
                System.arraycopy(temp, 0, result, 0, result.length);
            } else {
                if (hasUnread)
                    _pos -= unreadCharWidth[0];

                // Storage holds the earlier bytes, so the buffer remainder is appended after them.
                _captureStorage.write(_captureBuf, 0, _pos);
                result = _captureStorage.toByteArray();
            }

            _captureStorage = null;
        } else {
            if (hasUnread)
                _pos -= unreadCharWidth[0];

            result = new byte[_pos];
            System.arraycopy(_captureBuf, 0, result, 0, _pos);
        }

        return result;
    }

    /**
     * Read a single character.
     */
    protected int readChar() throws java.io.IOException {

        // Decodes one UTF-8 sequence whose length comes from the lead byte. For example, 0xC3 0xA9
        // gives (0xC3 & 0x3f) << 6 | (0xA9 & 0x3f) = 0xE9.
        int result, leadChar;

        try {

            leadChar = readByte();

            if (leadChar == -1)
                return -1;
        }
        // break when end of stream reached
        catch (java.io.EOFException eof) {
            // An EOFException from the stream is treated the same as -1.
            return -1;
        }

        // discover character length
        int len = UTF8Reader.charWidth(leadChar);

        // take care of 1-byte value
        if (len == 1)
            return leadChar;

        // keep the payload bits of the lead byte
        result = leadChar & (0xff >> len);

        byte i = 1;
        while (i < len) {

            // make room for the next 6 bits
            result <<= 6;

            i++;

            // get the value
            int next = readByte();

            // End of stream inside a sequence is an error, unlike at a lead byte, where -1 is
            // returned.
            if (next == -1)
                throw new java.io.EOFException();

            // validate continuation byte
            if ((next & 0xc0) != 0x80) {
                throw new java.io.UTFDataFormatException(
                        "octet does not start with '10'B");

            }
            result |= next & 0x3f;

        }

        return result;
    }

}
