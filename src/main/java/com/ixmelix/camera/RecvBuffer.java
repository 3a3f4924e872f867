/*
 * Gathers received bytes, splits them into frames that start with a 4-char flag, and serves the
 * current frame's payload as little-endian fields. receive() appends raw bytes, and checkCommand()
 * finds the flag, checks that the whole header and payload are buffered, copies the payload out
 * and drops the frame. The getNext* methods then read that payload in order through the shared
 * mDataBuffer cursor.
 */
package com.ixmelix.camera;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class RecvBuffer {
	/**
	 * Payload of the last frame parsed by checkCommand, or null when that frame had none.
	 */
	public byte[] mData;
	/**
	 * Read cursor over mData; each getNext* call moves it forward, so fields must be read in the
	 * order they were written.
	 */
	protected ByteBuffer mDataBuffer;
	private static final int HEAD_LENGTH = 23;
	protected int mLength = 0;
	protected int mBufferLength = 0;
	/**
	 * Running total of payload bytes removed by checkCommand.
	 */
	protected int mPos = 0;
	protected int mDataLength = 0;
	/**
	 * Received bytes not yet taken by a frame; mBufferLength is its length and is 0 when this is
	 * null.
	 */
	protected byte[] mBuffer = null;

	public RecvBuffer() {
		this.mBufferLength = 0;
		this.mLength = 0;
	}

	public short checkCommand(char[] cmdflag) {
		return checkCommand(cmdflag, HEAD_LENGTH);
	}

	public short checkCommand(char[] cmdflag, int hlength) {
		if (mBuffer != null) {
			int i = 0;
			int pos = -1;
			char[] cmd_buf = new char[4];
			ByteBuffer bbuf = ByteBuffer.wrap(mBuffer);
			bbuf.position(0);
			while (bbuf.hasRemaining()) {
				cmd_buf[i] = (char) bbuf.get();
				// Slides a 4-char window one byte at a time; cmd_buf has 4 slots, so only a 4-char
				// cmdflag can match.
				if (i >= 3) {
					if (Arrays.equals(cmd_buf, cmdflag)) {
						pos = bbuf.position() - cmd_buf.length;
						break;
					} else {
						System.arraycopy(cmd_buf, 1, cmd_buf, 0, 3);
						i = 2;
					}
				}
				i += 1;
			}
			if (pos < 0) {
				return -1;
			} else {
				if (pos > -1) {
					int realbytelength = (this.mBufferLength - pos);
					byte[] newbuffer = new byte[realbytelength];
					System.arraycopy(mBuffer, pos, newbuffer, 0,
							realbytelength);
					mBuffer = null;
					mBuffer = newbuffer;
					this.mBufferLength = realbytelength;
					bbuf = ByteBuffer.wrap(mBuffer);
				}
				// When the frame is incomplete, this -1 leaves mBuffer starting at the flag, so
				// the next call after more receive() data starts there.
				if (mBufferLength < hlength) {
					return -1;
				}
				int datalen = 0;
				byte[] uuid = new byte[8];
				byte datatype = 0;
				short command = -1;
				if (pos > -1) {
					// header: flag, command, data type, 8-byte key, data length
					bbuf.position(cmdflag.length);
					// With the default 23-byte header, the command is a little-endian short at
					// offset 4, the type byte at 6, the 8-byte key at 7..14 and the length at
					// 15..18; bytes 19..22 are not read.
					command = bbuf.getShort();
					command = Short.reverseBytes(command);
					bbuf.position();
					datatype = bbuf.get();
					pos = bbuf.position();
					ByteBuffer.wrap(uuid).put(mBuffer, pos, 8);
					bbuf.position(bbuf.position() + 8);
					datalen = bbuf.getInt();
					datalen = Integer.reverseBytes(datalen);
					pos = bbuf.position();
				}
				// Example: with a 23-byte header and datalen 10, at least 33 buffered bytes are
				// needed, and fewer gives -1.
				if (datalen < 0 || mBufferLength - hlength < datalen) {
					return -1;
				}
				this.mDataLength = datalen;
				if (mDataLength > 0) {
					mData = null;
					this.mData = new byte[mDataLength];
					System.arraycopy(mBuffer, hlength, mData, 0, mDataLength);
				} else {
					mData = null;
				}
				mPos += mDataLength;
				mBufferLength = mBufferLength - hlength - mDataLength;
				if (mBufferLength > 0) {
					byte[] newbuffer = new byte[mBufferLength];
					System.arraycopy(mBuffer, hlength + mDataLength, newbuffer,
							0, mBufferLength);
					mBuffer = null;
					mBuffer = newbuffer;
				} else {
					mBuffer = null;
				}
				if (mData != null) {
					mDataBuffer = null;
					mDataBuffer = ByteBuffer.wrap(mData);
				} else {
					mDataBuffer = null;
				}

				return command;
			}

		}
		return -1;
	}

	public boolean receive(byte[] buffer, int limit) {
		boolean result = false;
		// Empty input or a limit below 1 leaves the buffer unchanged and returns false.
		if (buffer.length > 0 && limit > 0) {
			mBuffer = appendBytes(mBuffer, buffer, limit);
			mLength = mBuffer.length;
			mBufferLength = mBuffer.length;
			result = true;
		}

		return result;
	}

	public char[] getNextArray(int length) {
		char[] chars = new char[length];
		int p = mDataBuffer.position();
		int size = mDataBuffer.capacity();
		// Each byte is cast to char with sign extension, so bytes 0x80..0xFF become chars
		// 0xFF80..0xFFFF.
		for (int j = 0; (j < length) && (j < (size - p + j)); j++) {
			chars[j] = (char) mDataBuffer.get();
		}
		return chars;
	}

	public short getNextShort(boolean isReverseBytes) {
		short ret;
		if (isReverseBytes) {
			ret = Short.reverseBytes(mDataBuffer.getShort());
		} else {
			ret = mDataBuffer.getShort();
		}
		return ret;
	}

	public short getNextShort() {
		return getNextShort(true);
	}

	public char getNextChar() {
		return (char) mDataBuffer.get();
	}

	public int getNextInt() {
		return getNextInt(true);
	}

	public int getNextInt(boolean isReverseBytes) {
		int ret;
		if (isReverseBytes) {
			ret = Integer.reverseBytes(mDataBuffer.getInt());
		} else {
			ret = mDataBuffer.getInt();
		}
		return ret;
	}

	public byte[] getNextBytes(int length) {
		byte[] data = new byte[length];
		int begin = mDataBuffer.position();
		// Copies straight from mData at the cursor, since mDataBuffer wraps mData from offset 0.
		System.arraycopy(mData, begin, data, 0, length);
		mDataBuffer.position(begin + length);
		return data;
	}

	public int[] getNextIntArrayWithChars(int length) {
		int[] data = new int[length];
		int begin = mDataBuffer.position();
		for (int j = 0; (j < length)
				&& (j < (mDataBuffer.capacity() - begin + j)); j++) {
			// Bytes are stored signed, as -128..127.
			data[j] = mDataBuffer.get();
		}
		return data;
	}

	/**
	 * Returns a new array holding a followed by the first limit bytes of b; a may be null.
	 */
	public static byte[] appendBytes(byte[] a, byte[] b, int limit) {
		int aLen;
		if (a == null) {
			aLen = 0;
		} else {
			aLen = a.length;
		}
		byte[] buffer = new byte[aLen + limit];
		if (a != null) {
			System.arraycopy(a, 0, buffer, 0, aLen);
		}
		System.arraycopy(b, 0, buffer, aLen, limit);
		return buffer;
	}
}
