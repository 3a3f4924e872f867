/*
 * Splits 12-byte-header frames out of bytes gathered by the inherited receive(): each header has
 * the FOSC marker at bytes 4..7, a little-endian command int at offset 0 and a little-endian
 * payload length at offset 8. checkCommand() moves the payload into mData and mDataBuffer for the
 * inherited getNext* readers and keeps any later bytes for the next call.
 */
package com.ixmelix.camera;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class HDRecvBuffer extends RecvBuffer {
	private static char[] MoIP_Flag = { 'F', 'O', 'S', 'C' };
	private static final int HEAD_LENGTH = 12;
	private static final int CMD_LENGTH = 8;

	public HDRecvBuffer() {
		super();
		this.mBuffer = null;
		this.mBufferLength = 0;
		this.mLength = 0;
	}

	public int checkCommand() {
		if (mBuffer != null) {
			int i = 0;
			int pos = -1;
			char[] cmd_buf = new char[CMD_LENGTH];
			ByteBuffer bbuf = ByteBuffer.wrap(mBuffer);
			bbuf.position(0);
			while (bbuf.hasRemaining()) {
				cmd_buf[i] = (char) bbuf.get();
				// Once 8 bytes are read, the last 4 must match the marker, so a match means the
				// header began 4 bytes earlier; on a mismatch the window shifts left one byte and
				// the next byte fills slot 7.
				if (i >= (CMD_LENGTH - 1)) {
					char[] flag_buf = Arrays.copyOfRange(cmd_buf, CMD_LENGTH
							- MoIP_Flag.length, CMD_LENGTH);
					if (Arrays.equals(flag_buf, MoIP_Flag)) {
						// Example: a header starting at offset 3 matches after offset 10 is read,
						// at position 11, so pos = 11 - 8 = 3.
						pos = bbuf.position() - cmd_buf.length;
						break;
					} else {
						System.arraycopy(cmd_buf, 1, cmd_buf, 0, CMD_LENGTH - 1);
						i = CMD_LENGTH - 2;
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
				// A -1 here or at the length check keeps the trimmed buffer, so a later call can
				// finish the same frame once more bytes arrive.
				if (mBufferLength < HEAD_LENGTH) {
					return -1;
				}
				int command = -1;
				int datalen = 0;
				if (pos > -1) {
					bbuf.position(0);
					command = bbuf.getInt();
					command = Integer.reverseBytes(command);
					bbuf.position(8);
					pos = bbuf.position();
					datalen = bbuf.getInt();
					datalen = Integer.reverseBytes(datalen);
					pos = bbuf.position();
				}
				if (datalen < 0 || mBufferLength - HEAD_LENGTH < datalen) {
					return -1;
				}
				this.mDataLength = datalen;
				if (mDataLength > 0) {
					mData = null;
					this.mData = new byte[mDataLength];
					System.arraycopy(mBuffer, HEAD_LENGTH, mData, 0,
							mDataLength);
				} else {
					mData = null;
				}
				mPos += mDataLength;
				// Removes header and payload; bytes of the next frame stay at the front.
				mBufferLength = mBufferLength - HEAD_LENGTH - mDataLength;
				if (mBufferLength > 0) {
					byte[] newbuffer = new byte[mBufferLength];
					System.arraycopy(mBuffer, HEAD_LENGTH + mDataLength,
							newbuffer, 0, mBufferLength);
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
}
