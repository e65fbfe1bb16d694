/*
 * Exercises the copy buffer pool through its public calls: configuring, allocating, freeing by
 * buffer or by owner, reporting state, and replacing a source buffer with a zero-compressed copy.
 * Before each test the singleton is cleared by reflection, because Instance would otherwise return
 * the pool an earlier test left behind. Standard error is captured for the test's length so
 * assertions can look for the pool's log lines.
 */
package Common.Buffers;

import Common.CopyBufferAllocationException;
import Common.SCSIResultWithData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class CopyBufferManagerTest {

	private CopyBufferManager __Manager;
	/**
	 * Collects the standard error output in which tests look for log text.
	 */
	private final ByteArrayOutputStream __Log = new ByteArrayOutputStream();
	private PrintStream __StandardError;

	@BeforeEach
	void NewPool() throws Exception {
		// The pool is a process-wide singleton: each test starts from a new, unconfigured one.
		Field instance = CopyBufferManager.class.getDeclaredField("__Instance");
		// The field is private, so access must be opened before it can be cleared.
		instance.setAccessible(true);
		instance.set(null, null);
		__Manager = CopyBufferManager.Instance();
		__StandardError = System.err;
		// Autoflush sends each println to the buffer at once, so the log text is there as soon as
		// the call returns.
		System.setErr(new PrintStream(__Log, true));
	}

	@AfterEach
	void RestoreStandardError() {
		// Puts the real stream back so later tests and the runner print normally.
		System.setErr(__StandardError);
	}

	@Test
	void ConfigureSetsUpTheSingletonPool() {
		assertSame(__Manager, CopyBufferManager.Instance());
		__Manager.Configure(3, 512);
		assertEquals(3, __Manager.BuffersCount());
		// A pool of zero buffers or of zero-byte buffers is rejected.
		assertThrows(IllegalArgumentException.class, () -> __Manager.Configure(0, 512));
		assertThrows(IllegalArgumentException.class, () -> __Manager.Configure(1, 0));
	}

	@Test
	void AllocateHandsOutFreeBuffersOnceConfigured() throws Exception {
		// Before Configure the pool has no buffers, so allocation fails.
		assertThrows(CopyBufferAllocationException.class, () -> __Manager.Allocate(1, "a"));
		__Manager.Configure(2, 512);
		CopyBuffer first = __Manager.Allocate(1, "a");
		CopyBuffer second = __Manager.Allocate(1, "b");
		assertNotSame(first, second);
		assertEquals("b", second.Owner());
		// Zero consumers and a null owner are argument errors.
		assertThrows(IllegalArgumentException.class, () -> __Manager.Allocate(0, "a"));
		assertThrows(IllegalArgumentException.class, () -> __Manager.Allocate(1, null));
	}

	@Test
	void AllocateOnFullPoolTimesOutAndLogsHeldBuffers() throws Exception {
		__Manager.Configure(1, 512);
		CopyBuffer held = __Manager.Allocate(1, "a");
		long start = System.nanoTime();
		// With the only buffer held, the second request fails, and the next line requires at least
		// 0.9 seconds to pass before it does.
		assertThrows(CopyBufferAllocationException.class, () -> __Manager.Allocate(1, "b"));
		assertTrue(System.nanoTime() - start >= 900_000_000L);
		// The failure log lists each held buffer by its hash code followed by a comma and a space,
		// after a BUFFERS: prefix.
		assertTrue(__Log.toString().contains("BUFFERS: " + held.hashCode() + ", "));
	}

	@Test
	void FreeDropsOneAllocationOfPoolBuffersOnly() throws Exception {
		__Manager.Configure(1, 512);
		CopyBuffer shared = __Manager.Allocate(2, "a");
		// Allocated for two consumers, the buffer stays allocated after the first Free and becomes
		// free after the second.
		__Manager.Free(shared);
		assertFalse(shared.IsFree());
		__Manager.Free(shared);
		assertTrue(shared.IsFree());

		CopyBuffer outsider = new CopyBuffer(512);
		outsider.Allocate(1, "a");
		// A buffer created outside the pool is not released by the manager's Free.
		__Manager.Free(outsider);
		assertFalse(outsider.IsFree());
	}

	@Test
	void FreeAllFreesOnlyThatOwnersBuffers() throws Exception {
		__Manager.Configure(3, 512);
		CopyBuffer shared = __Manager.Allocate(2, "a");
		CopyBuffer single = __Manager.Allocate(1, "a");
		CopyBuffer other = __Manager.Allocate(1, "b");
		// One call frees every buffer owned by "a", even the one allocated for two consumers.
		__Manager.FreeAll("a");
		assertTrue(shared.IsFree());
		assertTrue(single.IsFree());
		assertFalse(other.IsFree());
	}

	@Test
	void FreeAllIgnoringOwnersFreesEverythingAndLogs() throws Exception {
		__Manager.Configure(2, 512);
		__Manager.Allocate(3, "a");
		__Manager.Allocate(1, "b");
		// Frees both buffers in one call, whatever their consumer counts or owners.
		__Manager.FreeAllIgnoringOwners();
		assertFalse(__Manager.IsAnyBufferAllocated());
		assertTrue(__Log.toString().contains("INFO: All copy buffers made FREE ignoring owner"));
	}

	@Test
	void StateTellsWhichBuffersAreAllocated() throws Exception {
		__Manager.Configure(2, 512);
		assertFalse(__Manager.IsAnyBufferAllocated());
		__Manager.Allocate(1, "a");
		// Each buffer's state is followed by two spaces, in pool order.
		assertEquals("Allocated  Free  ", __Manager.GetBuffersState());
		assertTrue(__Manager.IsAnyBufferAllocated());
	}

	@Test
	void SetByteArrayTypeToAllResetsEveryBuffer() throws Exception {
		__Manager.Configure(1, 512);
		CopyBuffer buffer = __Manager.Allocate(1, "a");
		buffer.SetStaticByteBufferType();
		__Manager.SetByteArrayTypeToAll();
		assertFalse(buffer.IsStaticByteBuffer());
	}

	@Test
	void CompressedBufferReplacesZeroHeavySource() throws Exception {
		__Manager.Configure(3, 4096);
		SCSIResultWithData result = new SCSIResultWithData();
		CopyBuffer source = __Manager.Allocate(1, "a");
		// The bytes go to the direct ByteBuffer, and the buffer is then marked as holding 4096
		// bytes there; everything after the seventh byte is zero.
		source.FillByteBuffer(new byte[] { 0, 0, 1, 0, 0, 0, 2 });
		source.FillStaticByteBuffer(result, 4096);

		CopyBuffer compressed = __Manager.AllocateCompressedBuffer(source, "a");
		assertNotSame(source, compressed);
		assertTrue(compressed.IsByteBufferCompressed());
		assertSame(result, compressed.Result());
		// The result moves to the compressed copy and the source goes back to the pool.
		assertTrue(source.IsFree());

		// Source 0,0,1,0,0,0,2 and then 4089 zeros: the first record has 2 leading zeros and 5
		// literals, because the run of three zeros is shorter than the eight-zero minimum; the
		// trailing zeros form a record with no literals, giving 8 + 5 + 8 = 21 bytes.
		byte[] expected = ByteBuffer.allocate(21).putInt(2).putInt(5).put(new byte[] { 1, 0, 0, 0, 2 })
				.putInt(4089).putInt(0).array();
		assertEquals(expected.length, compressed.DataSize());
		byte[] encoded = new byte[expected.length];
		compressed.Get(encoded, 0);
		assertArrayEquals(expected, encoded);

		// The freed source is handed out again with those bytes still in its ByteBuffer; filled as a
		// byte array with zeros, it must compress to a single zero record.
		CopyBuffer arraySource = __Manager.Allocate(1, "a");
		// Here the pool hands back the buffer that was just freed.
		assertSame(source, arraySource);
		arraySource.FillByteArray(result, new byte[4096], 4096);
		// 4096 zeros encode as a single 8-byte header with no literals, so compression read the
		// zeroed byte array and not the stale bytes still in the ByteBuffer.
		assertEquals(8, __Manager.AllocateCompressedBuffer(arraySource, "a").DataSize());
	}

	@Test
	void SourceIsKeptWhenCompressionDoesNotReach75Percent() throws Exception {
		__Manager.Configure(2, 4096);
		CopyBuffer source = __Manager.Allocate(1, "a");
		byte[] data = new byte[3200];
		Arrays.fill(data, (byte) 1);
		// 3200 literal bytes plus an 8-byte header are 3208 bytes, more than 75 percent of 4096
		// (3072), so compression gives up.
		source.FillByteBuffer(data);
		source.FillStaticByteBuffer(new SCSIResultWithData(), 4096);

		assertSame(source, __Manager.AllocateCompressedBuffer(source, "a"));
		assertFalse(source.IsByteBufferCompressed());
		// When the source is kept, the second buffer is not left allocated.
		assertEquals("Allocated  Free  ", __Manager.GetBuffersState());
	}
}
