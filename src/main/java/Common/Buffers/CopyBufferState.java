package Common.Buffers;

/**
 * Allocation state of a pooled CopyBuffer.
 */
public enum CopyBufferState {
	/**
	 * Allocated lasts until every consumer counted at allocation has freed it.
	 */
	Free,
	Allocated
}
