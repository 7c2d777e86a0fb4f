/*
 * A reusable open/closed latch. await blocks until open() is called, awaitTimeout waits at most
 * once and reports whether the gate ended up open, and close lets it block again.
 */
package net.evsavo.env.license;

public class Gate {
	public Gate(boolean open) {
		opened = open;
	}

	public void await() throws InterruptedException {
		synchronized (lock) {
			while (!opened) {
				lock.wait();
			}
		}
	}

	public boolean awaitTimeout(long timeoutMillis) throws InterruptedException {
		synchronized (lock) {
			if (!opened) {
				// Waits a single time, so a timeout or a spurious wakeup returns false; a timeout
				// of 0 waits with no limit.
				lock.wait(timeoutMillis);
			}
			else {
				return true;
			}
			return opened;
		}
	}

	public void open() {
		synchronized (lock) {
			opened = true;
			lock.notifyAll();
		}
	}

	public void close() {
		opened = false;
	}

	private final Object lock = new Object();
	private volatile boolean opened = false;
}
