package com.obvivia.coders.json;

import com.obvivia.util.UTF8Reader;
import com.obvivia.util.UTF8Writer;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/**
 *  This class controls reading from a stream.
 */
public class JsonStreamReader
	extends JsonReader
{
	/**
	 * The input stream.
	 */
	protected InputStream _stream;
	/**
	 * 	The initial size for the capture buffer.
	 */
	protected int _capacity = 256;
	/**
	 * The capture buffere.
	 */
	protected byte []_captureBuf;
	/**
	 * The captured buffer position.
	 */
	protected int _pos;
	/**
	 * The output stream used for capturing the input data. 
	 */
	protected java.io.ByteArrayOutputStream _captureStorage;
	/**
	 * True while the input data is being captured.
	 */
	protected boolean _capturing;

	JsonStreamReader(
		InputStream stream)
	{
		super();
		open (stream);
	}
	
	/**
	 * Clears capture state so a reused reader starts with nothing captured.
	 */
	JsonReader open(InputStream stream)
	{
		super.open();
		_stream = stream;
		_captureBuf = null;
		_captureStorage = null;
		_capturing = false;
		return this;
	}

	@Override
	void close()
	{
		super.close();
		_stream = null;
		_captureStorage = null;
	}

	/**
	 	Reads one byte from the input stream.

		@return The read byte, or -1, if the
		end of file indication has been returned by the input stream. 
		@exception IOException 
	*/
	private int readByte () throws IOException
	{
		// While capturing, bytes fill the fixed buffer. A full buffer is flushed to
		// _captureStorage, first sized at twice its capacity, and refilled from 0. End of file
		// (-1) is never captured.
		int ch = _stream.read();
		if (_capturing && ch != -1) {	// capture the byte read
			if (_pos == _capacity) {
				if (_captureStorage == null)
					_captureStorage = new ByteArrayOutputStream(2 * _capacity);
				_captureStorage.write(_captureBuf, 0, _pos);
				_pos = 0;
			}
			_captureBuf[_pos++] = (byte)ch;
		}
		return ch;
	}

	/**
	 * Nested calls are ignored. A pushed-back token was already read, so its text is rebuilt in
	 * the buffer, followed by any read-ahead character as UTF-8.
	 */
	@Override
	void beginCapture() throws IOException
	{
		if (_capturing)
			return;
		_capturing = true;
		if (_captureBuf == null)
			_captureBuf = new byte[_capacity];
		_pos = 0;
		_captureStorage = null;
		if (_pushedBack != Token.NONE) {
			if (_pushedBack == Token.TRUE) {
				_captureBuf[_pos++] = 't';
				_captureBuf[_pos++] = 'r';
				_captureBuf[_pos++] = 'u';
				_captureBuf[_pos++] = 'e';
			}
			else if (_pushedBack == Token.FALSE) {
				_captureBuf[_pos++] = 'f';
				_captureBuf[_pos++] = 'a';
				_captureBuf[_pos++] = 'l';
				_captureBuf[_pos++] = 's';
				_captureBuf[_pos++] = 'e';
			}
			else if (_pushedBack == Token.NULL) {	// pushed "null"
				_captureBuf[_pos++] = 'n';
				_captureBuf[_pos++] = 'u';
				_captureBuf[_pos++] = 'l';
				_captureBuf[_pos++] = 'l';
			}
			else
				_captureBuf[_pos++] = (byte)_lastChar;
			if (_hasUnreadChar && _unreadChar != -1) {
				try {
					_pos += UTF8Writer.writeChar(_unreadChar, _pos, _captureBuf);
				}
				catch (Exception e) {
					throw new UTFDataFormatException("bad UCS-4 character");
				}
			}
		}
	}

	@Override
	void cancelCapture()
	{
		if (_capturing) {
			_capturing = false;
			_captureStorage = null;
		}
	}

	/**
	 * The read-ahead character belongs to the next token, so its UTF-8 bytes are dropped from the
	 * end. If fewer of them are in the buffer than its width, the rest is cut from storage: width
	 * 3 with _pos 1 drops 2 bytes from the storage copy.
	 */
	@Override
	byte [] endCapture() throws IOException
	{
		byte [] result;
		if (!_capturing)
			return null;
		else {
			boolean hasUnreadChar;
			int charLen = -1;

			_capturing = false;
			hasUnreadChar = _hasUnreadChar && _unreadChar != -1;
			if (hasUnreadChar) {
				charLen = UTF8Writer.charWidth(_unreadChar);
				if (charLen == -1)
					throw new UTFDataFormatException("bad UCS-4 character");
			}
			if (_captureStorage != null) {
				if (!hasUnreadChar || charLen <= _pos) {
					if (hasUnreadChar)
						_pos -= charLen;
					_captureStorage.write(_captureBuf, 0, _pos);
					result = _captureStorage.toByteArray();
				}
				else {
					byte [] b = _captureStorage.toByteArray();
					result = new byte[b.length - (charLen - _pos)];
					System.arraycopy(b, 0, result, 0, result.length);
				}
				_captureStorage = null;
			}
			else {
				if (hasUnreadChar)
					_pos -= charLen;
				result = new byte [_pos];
				System.arraycopy(_captureBuf, 0, result, 0, _pos);
			}
		}
		return result;
	}

	/**
	 * 	Reads a byte and converts it to a Unicode (4-byte) character.
	 * @exception IOException 
	 */
	@Override
	protected int readChar() throws IOException	{
		// Decodes one UTF-8 sequence into a code point. For example, E2 82 AC has width 3; 0xE2 &
		// (0xff >> 3) gives 0x02, and shifting in 0x02 and 0x2C gives 0x20AC.
		int ch = 0;				// character code
		int charSize = 0;		// byte counter
		try {
			ch = readByte();
			if (ch == -1)			// at the end of file
				return -1;
		}
		catch (EOFException e) {	// at the end of file
			return -1;
		}
		int numBytes = UTF8Reader.charWidth (ch);
		if (numBytes == 1)	// 1-byte ("7-bit") code
			return ch;
		ch = ch & (0xff >> numBytes);
		for (int i = 1; i < numBytes; i++) {
			ch = ch << 6;
			int b = readByte();
			if (b == -1)
				throw new EOFException();
			// Every continuation byte must start with the bits 10.
			if ((b & 0xc0) != 0x80)
				throw new UTFDataFormatException("octet does not start with '10'B");
			ch |= (b & 0x3f);
		}
		return ch;
	}
}
