package com.ixmelix;

/**
 * A signal that releases one waiter and then resets itself.
 */
public class AutoResetEvent {
	private boolean signalled;

	public AutoResetEvent(boolean signalled) {
		this.signalled = signalled;
	}

	public synchronized void set() {
		signalled = true;
		notify();
	}

	/**
	 * Waits until set() is called or timeout milliseconds pass; -1 waits without limit. Returns
	 * true when the event was set, false on timeout.
	 */
	public synchronized boolean waitOne(long timeout) throws InterruptedException {
		// The deadline is fixed once, so wakeups without the signal never extend the total wait.
		long end = System.currentTimeMillis() + timeout;
		while (!signalled) {
			if (timeout < 0) {
				wait();
			} else {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return false;
				wait(left);
			}
		}
		// This is the auto reset: the next waiter blocks until set() is called again.
		signalled = false;
		return true;
	}
}
