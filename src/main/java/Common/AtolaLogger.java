package Common;

/**
 * Process log: each message is one line on standard error.
 */
public final class AtolaLogger {

	private AtolaLogger() {

	}

	/**
	 * Each call reads System.err anew, so tests can capture these lines.
	 */
	public static void Write(String message) {
		System.err.println(message);
	}

	public static void WriteInfo(String message) {
		System.err.println("INFO: " + message);
	}
}
