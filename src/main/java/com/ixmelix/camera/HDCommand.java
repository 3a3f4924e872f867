/*
 * Builds an HD camera command packet tagged with FLAG: init writes the command, opFlag and a zero
 * data length, then an optional stream byte. setDataLength and encode later patch the real length
 * at offset 8.
 */
package com.ixmelix.camera;

public class HDCommand extends SDCommand {
	private static final char FLAG[] = { 'F', 'O', 'S', 'C' };

	private int headLength = 12;
	private boolean isLogin;
	private boolean avSocket;
	/**
	 * Appended as one byte by init only when non-negative; the default -1 means none.
	 */
	private int extraParam = -1;
	public boolean avCommand = false;

	public HDCommand(int iCommand) {
		super(FLAG);
		init(iCommand);
	}

	public HDCommand(int iCommand, int iStream) {
		super(FLAG);
		this.extraParam = iStream;
		init(iCommand);
	}

	public HDCommand(int iCommand, int iStream, boolean isLogin, boolean avSocket) {
		super(FLAG);
		this.extraParam = iStream;
		this.isLogin = isLogin;
		this.avSocket = avSocket;
		init(iCommand);
	}

	@Override
	protected int getHeadLength() {
		return headLength;
	}

	public boolean init(int iCommand) {
		this.command = iCommand;

		boolean result = super.initBuffer(iCommand, opFlag);
		if (result == true) {
			put(iCommand);
			put(opFlag);
			put(0); // data len
		}
		resetPosition();
		if (extraParam > -1) {
			put((byte) extraParam);
		}
		return result;
	}

	@Override
	protected void setDataLength() {
		this.mLength = mByteBuffer.position();
		int len = this.mLength - getHeadLength();
		// The length is the bytes past the head, clamped at zero; e.g. position 20 gives 8.
		if (len < 0) {
			len = 0;
		}
		this.replaceInt(len, 8); // replace data len
	}

	@Override
	public boolean encode() {
		this.mLength = mByteBuffer.position();
		this.replaceInt(this.mLength - getHeadLength(), 8); // replace data len
		return true;
	}
}
