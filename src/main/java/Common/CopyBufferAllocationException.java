package Common;

/**
 * Thrown when the copy buffer pool cannot hand out a buffer.
 */
public class CopyBufferAllocationException extends Exception {

	/**
	 * Raised on an unconfigured pool and after waiting on a full one.
	 */
	public CopyBufferAllocationException(String message) {
		super(message);
	}
}
