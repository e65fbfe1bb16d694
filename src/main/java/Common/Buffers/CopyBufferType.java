package Common.Buffers;

/**
 * Which storage of a CopyBuffer holds its data: the heap byte array or the direct ByteBuffer.
 */
public enum CopyBufferType {
	/**
	 * Get reads only the storage named here; the other may hold stale bytes.
	 */
	ByteArray,
	StaticByteBuffer
}
