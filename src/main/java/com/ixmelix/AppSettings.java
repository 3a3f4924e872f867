package com.ixmelix;

/**
 * Settings kept in the plain preferences; the switches are bits of flags, which is what TheApp
 * saves and loads.
 */
public class AppSettings {
	/**
	 * Each switch is one bit of flags; other bits are kept as loaded.
	 */
	private static final int EULA_ACCEPTED = 0x01;
	private static final int SOUND_ENABLED = 0x02;

	public String lastLogin = "";
	public int flags;

	public boolean isEulaAccepted() {
		return (flags & EULA_ACCEPTED) != 0;
	}

	public void setEulaAccepted(boolean accepted) {
		// Only this bit changes, so with flags 0x03 clearing the EULA leaves 0x02.
		flags = accepted ? (flags | EULA_ACCEPTED) : (flags & ~EULA_ACCEPTED);
	}

	public boolean isSoundEnabled() {
		return (flags & SOUND_ENABLED) != 0;
	}

	public void setSoundEnabled(boolean enabled) {
		flags = enabled ? (flags | SOUND_ENABLED) : (flags & ~SOUND_ENABLED);
	}
}
