/*
 * Builds an outgoing frame in a growable little-endian byte array. Construction writes the header:
 * the flag, a short command and 17 zero bytes, which is 23 bytes for a 4-char flag. Each put()
 * then adds payload after the header, grows the array when needed and rewrites the payload length
 * at offset 19. encode() also writes that length at offset 15, the slot RecvBuffer.checkCommand
 * reads, and getBytes() with size() give the frame to send.
 */
package com.ixmelix.camera;

import java.nio.ByteBuffer;

public class SDCommand {
	protected ByteBuffer mByteBuffer = null;
	private byte[] mBuffer = null;
	private int mPos = 0;
	protected int mLength = 0;
	protected int mBufferLength = 0;
	/**
	 * Public, and reset by the constructors through getHeadLength(); the payload length is counted
	 * from this offset.
	 */
	public int HEAD_LENGTH = 23;
	public int command = 0;
	public char[] opFlag;

	protected SDCommand(char[] MoIP_OPR_FLAG) {
		// getHeadLength() can be overridden, and a subclass override called here runs before that
		// subclass's own field initializers.
		this.HEAD_LENGTH = getHeadLength();
		opFlag = MoIP_OPR_FLAG;
		this.mBuffer = null;
		this.mBufferLength = 0;
		this.mLength = 0;
		this.mPos = 0;
	}

	public SDCommand(short sCommand, char[] MoIP_FlAG) {
		this.HEAD_LENGTH = getHeadLength();
		this.mBuffer = null;
		this.mBufferLength = 0;
		this.mLength = 0;
		this.mPos = 0;
		init(sCommand, MoIP_FlAG);
	}

	protected int getHeadLength() {
		return this.HEAD_LENGTH;
	}

	protected boolean initBuffer(int sCommand, char[] MoIP_FLAG) {
		boolean isok = false;
		if (mBuffer != null) {
			mBuffer = null;
		}

		this.command = sCommand;
		mBufferLength = 0;
		mLength = 0;
		mPos = 0;
		this.opFlag = MoIP_FLAG;
		// Starts at 100 bytes and hasAvailable grows it. The write cursor starts at 0 so init()
		// can write the header, while mPos and mLength are set to HEAD_LENGTH beforehand.
		mBuffer = new byte[100];
		this.mBufferLength = this.mBuffer.length;
		mByteBuffer = ByteBuffer.wrap(mBuffer);
		if (mBuffer != null) {
			this.mPos = HEAD_LENGTH;
			this.mLength = HEAD_LENGTH;
			isok = true;
		}

		return isok;
	}

	public boolean init(short sCommand, char[] MoIP_FLAG) {
		boolean issuccess = this.initBuffer(sCommand, MoIP_FLAG);
		if (issuccess) {
			this.put(MoIP_FLAG);
			this.put(sCommand);
			// 4-byte flag + 2-byte command + 17 zeros = 23 bytes, which fills the default header,
			// including the length slots at 15 and 19.
			this.putEmpty(17);
		}
		// Resets mPos and mLength but leaves the write cursor where the header ended.
		mLength = mPos = HEAD_LENGTH;
		return issuccess;
	}

	protected void resetPosition() {
		mLength = mPos = this.HEAD_LENGTH;
	}

	public boolean putEmpty(int length) {
		boolean isok = false;
		if (hasAvailable(length)) {
			for (int i = 0; i < length; i++) {
				mByteBuffer.put((byte) 0);
			}
			isok = true;
			setDataLength();
		}
		return isok;
	}

	public boolean put(int data) {
		boolean isok = false;
		if (!hasAvailable(4))
			return false;
		mByteBuffer.putInt(Integer.reverseBytes(data));
		isok = true;
		setDataLength();
		return isok;
	}

	public boolean put(short data) {
		boolean isok = false;
		if (!hasAvailable(2))
			return false;
		mByteBuffer.putShort(Short.reverseBytes(data));
		isok = true;
		setDataLength();
		return isok;
	}

	public boolean put(char data) {
		char[] buffer = { data };
		return put(buffer);
	}

	public boolean put(char[] data) {
		return this.put(data, data.length);
	}

	/**
	 * length is a field width: put("ab", 4) writes 'a', 'b', 0, 0, and each char keeps only its
	 * low byte.
	 */
	public boolean put(char[] data, int length) {
		boolean isok = false;
		if (hasAvailable(length)) {
			for (char c : data) {
				mByteBuffer.put((byte) c);
			}
			for (int i = 0; i < (length - data.length); i++) {
				mByteBuffer.put((byte) 0);
			}
			isok = true;
			setDataLength();
		}
		return isok;
	}

	public boolean put(String data, int length) {
		return this.put(data.toCharArray(), length);
	}

	public boolean put(String data) {
		return this.put(data.toCharArray());
	}

	public boolean put(byte data) {
		byte data1[] = { data };
		return put(data1);
	}

	public boolean put(byte[] data) {
		return this.put(data, data.length);
	}

	public boolean put(byte[] data, int length) {
		boolean isok = false;
		if (hasAvailable(length)) {
			for (byte c : data) {
				mByteBuffer.put(c);
			}
			for (int i = 0; i < (length - data.length); i++) {
				mByteBuffer.put((byte) 0);
			}
			setDataLength();
			isok = true;
		}
		return isok;
	}

	protected void setDataLength() {
		// Example: after the 23-byte header and put(int), the position is 27, so 4 is written
		// little-endian to bytes 19..22; a position inside the header clamps to 0.
		mLength = mByteBuffer.position();
		int len = mLength - HEAD_LENGTH;
		if (len < 0) {
			len = 0;
		}
		// replace data length
		this.replaceInt(len, 19);
	}

	public boolean encode() {
		// real set data length
		mLength = mByteBuffer.position();
		// Unlike setDataLength, this value is not clamped, and it goes to offset 15, which
		// RecvBuffer reads as the payload length.
		int len = mLength - this.HEAD_LENGTH;
		// replace data length
		this.replaceInt(len, 15);
		return true;
	}

	/**
	 * get buffer data
	 */
	public byte[] getBytes() {
		// The array is at least 100 bytes and can be longer than the frame, so only the first
		// size() bytes count; growth and replaceInt swap in a new array, so fetch it after the
		// last put or encode.
		return mBuffer;
	}

	/**
	 * get total buffer size
	 */
	public int size() {
		return mLength;
	}

	private boolean hasAvailable(int length) {
		return hasAvailable(length, true);
	}

	protected boolean hasAvailable(int length, boolean isappend) {
		boolean isok = true;
		// Grows by exactly length bytes when the write would reach the end and keeps the position;
		// example: a 100-byte array at position 98 with put(int) gives 102 >= 100, so the array
		// becomes 104 bytes. With isappend false it only returns false.
		if (mByteBuffer.position() + length >= mBufferLength) {
			if (!isappend) {
				isok = false;
			} else {
				int position = mByteBuffer.position();
				byte[] new_buffer = new byte[mBufferLength + length];
				mBufferLength += length;
				ByteBuffer.wrap(new_buffer).put(mBuffer);
				mBuffer = new_buffer;
				mByteBuffer = ByteBuffer.wrap(mBuffer);
				mByteBuffer.position(position);
			}
		}
		return isok;
	}

	protected void replaceInt(int data, int postion) {
		int old_position = mByteBuffer.position();
		// Makes a same-size copy with 4 little-endian bytes at postion and every other byte
		// copied, then restores the write cursor; postion + 4 must not exceed mBufferLength.
		byte[] temp_buffer = new byte[mBufferLength];
		ByteBuffer wapper = ByteBuffer.wrap(temp_buffer);
		wapper.put(mBuffer, 0, postion);
		wapper.position(postion);
		wapper.putInt(Integer.reverseBytes(data));
		wapper.put(mBuffer, wapper.position(), mBufferLength
				- wapper.position());
		mBuffer = temp_buffer;
		mByteBuffer = ByteBuffer.wrap(mBuffer);
		mByteBuffer.position(old_position);
	}
}
