package Common;

/**
 * Small thread helpers.
 */
public final class Helper {

	private Helper() {

	}

	// Sleeps the given milliseconds; an interrupt ends the sleep early and keeps the thread's
	// interrupt flag set.
	public static void ThreadSleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			// Catching the exception cleared the flag, so it is set again.
			Thread.currentThread().interrupt();
		}
	}
}
