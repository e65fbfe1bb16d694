package Common;

import java.nio.ByteBuffer;

/**
 * Zero-run compression of transfer data, in Java.
 *
 * The encoded data is a sequence of records:
 *   int   zero count     - zero bytes that come first (the whole zero run at the record's start)
 *   int   literal count  - bytes copied as they are
 *   byte  literal bytes  - literal count of them
 * Ints are big-endian (ByteBuffer's default order). Inside the literal part a run of fewer than
 * MIN_ZERO_RUN zeros stays literal; a longer run ends the record and starts the next one.
 */
public final class Native {

	 ///////////////////////////////
	// Private data and methods //
	///////////////////////////////

	private static final int MIN_ZERO_RUN = 8;
	private static final int RECORD_HEADER_SIZE = 8;

	private Native() {

	}

	private static int ZeroRunLength(ByteBuffer buffer, int start, int end) {
		int index = start;
		while (index < end && buffer.get(index) == 0)
			index++;
		return index - start;
	}

	 //////////////////
	// Public methods //
	//////////////////

	// Encodes the first sourceSize bytes of source into target from index 0 and returns the encoded
	// size, or -1 when it would exceed compressionPercent of sourceSize or the target's capacity.
	public static int CompressZerosInBuffer(ByteBuffer source, int sourceSize, ByteBuffer target, int compressionPercent) {
		// Long math keeps sourceSize * percent from overflowing; 4096 bytes at 75 percent gives a
		// 3072-byte limit.
		long limit = Math.min((long) sourceSize * compressionPercent / 100, target.capacity());
		int written = 0;
		int position = 0;

		while (position < sourceSize) {
			int zeros = ZeroRunLength(source, position, sourceSize);
			int literalStart = position + zeros;
			int literalEnd = literalStart;
			while (literalEnd < sourceSize) {
				int run = ZeroRunLength(source, literalEnd, sourceSize);
				if (run >= MIN_ZERO_RUN)
					break;
				// A nonzero byte advances one; a zero run shorter than MIN_ZERO_RUN is taken whole
				// as literal.
				literalEnd += Math.max(run, 1);
			}
			int literals = literalEnd - literalStart;

			// Checked before writing, so a -1 result can still leave earlier records in target.
			if (written + RECORD_HEADER_SIZE + literals > limit)
				return -1;

			target.putInt(written, zeros);
			target.putInt(written + 4, literals);
			// Absolute puts leave the positions of target and source unchanged.
			target.put(written + RECORD_HEADER_SIZE, source, literalStart, literals);
			written += RECORD_HEADER_SIZE + literals;
			position = literalEnd;
		}
		// Example: 2 zeros, then 1 0 0 0 2, then 4089 zeros gives 8+5+8 = 21 bytes; a trailing
		// zero run ends with a zero-literal record, and an empty source gives 0.
		return written;
	}
}
