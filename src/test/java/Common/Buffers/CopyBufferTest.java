/*
 * Checks a single CopyBuffer without the pool: its two storages, a buffer that only carries a
 * result, argument checks, filling and reading back, counting of shared allocations, the sector
 * block it covers, and the type flag that chooses which storage Get reads.
 */
package Common.Buffers;

import Common.BlockOfSectors;
import Common.SCSIResultWithData;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CopyBufferTest {

	@Test
	void StorageBufferHoldsArrayAndDirectBufferOfItsSize() {
		CopyBuffer buffer = new CopyBuffer(1024);
		// Storage buffers hold both a heap array and a direct ByteBuffer of the requested size.
		assertEquals(1024, buffer.ByteData().length);
		assertTrue(buffer.ByteBuffer().isDirect());
		assertEquals(1024, buffer.ByteBuffer().capacity());
		assertTrue(buffer.IsFree());
	}

	@Test
	void ResultBackedBufferCarriesResultWithoutStorage() {
		SCSIResultWithData result = new SCSIResultWithData();
		CopyBuffer buffer = new CopyBuffer(result);
		assertSame(result, buffer.Result());
		// A result-only buffer has an empty array and no ByteBuffer.
		assertEquals(0, buffer.ByteData().length);
		assertNull(buffer.ByteBuffer());
	}

	@Test
	void RefusesBadArguments() {
		assertThrows(IllegalArgumentException.class, () -> new CopyBuffer(0));
		assertThrows(IllegalArgumentException.class, () -> new CopyBuffer((SCSIResultWithData) null));
		CopyBuffer buffer = new CopyBuffer(16);
		assertThrows(IllegalArgumentException.class, () -> buffer.Allocate(0, "owner"));
		assertThrows(IllegalArgumentException.class, () -> buffer.Allocate(1, null));
		assertThrows(IllegalArgumentException.class, () -> buffer.FillByteArray(null, new byte[1], 1));
		assertThrows(IllegalArgumentException.class, () -> buffer.FillStaticByteBuffer(null, 1));
	}

	@Test
	void ByteArrayTransferReadsBackWithinDataSize() {
		SCSIResultWithData result = new SCSIResultWithData();
		CopyBuffer buffer = new CopyBuffer(16);
		buffer.FillByteArray(result, new byte[] { 1, 2, 3, 4, 5, 6 }, 6);
		assertSame(result, buffer.Result());
		assertEquals(6, buffer.DataSize());

		byte[] target = new byte[4];
		buffer.Get(target, 2);
		assertArrayEquals(new byte[] { 3, 4, 5, 6 }, target);
		// Offset 3 plus 4 bytes ends at 7, past the data size of 6, so the read is refused.
		assertThrows(IllegalArgumentException.class, () -> buffer.Get(new byte[4], 3));

		SCSIResultWithData next = new SCSIResultWithData();
		// Refilling without bytes changes only the result and size; the earlier first three bytes
		// are read back.
		buffer.FillByteArray(next, 3);
		assertSame(next, buffer.Result());
		assertEquals(3, buffer.DataSize());
		byte[] kept = new byte[3];
		buffer.Get(kept, 0);
		assertArrayEquals(new byte[] { 1, 2, 3 }, kept);
	}

	@Test
	void DirectBufferTransferReadsFromByteBuffer() {
		SCSIResultWithData result = new SCSIResultWithData();
		CopyBuffer buffer = new CopyBuffer(16);
		buffer.FillByteBuffer(new byte[] { 1, 2, 3, 4 });
		// Writes two 9s at indexes 4 and 5 of the direct buffer, after the four copied bytes.
		buffer.Fill(4, 2, (byte) 9);
		buffer.FillStaticByteBuffer(result, 6);
		assertSame(result, buffer.Result());

		byte[] target = new byte[6];
		buffer.Get(target, 0);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 9, 9 }, target);
		// The heap array stays zero because every write went to the direct buffer.
		assertEquals(0, buffer.ByteData()[0]);
	}

	@Test
	void SharedAllocationIsFreeAfterEveryConsumerFreed() {
		CopyBuffer buffer = new CopyBuffer(16);
		buffer.Allocate(2, "reader");
		assertEquals(CopyBufferState.Allocated, buffer.State());
		assertEquals("reader", buffer.Owner());
		// toString ends with the consumer count, the allocating thread's name, the owner and the
		// last owner, separated by " - ".
		assertTrue(buffer.toString().endsWith(": 2 - " + Thread.currentThread().getName() + " - reader - reader"));

		buffer.Free();
		assertFalse(buffer.IsFree());
		buffer.Free();
		assertTrue(buffer.IsFree());
		assertNull(buffer.Owner());
		// After the last Free the owner is cleared, while the last owner is kept.
		assertEquals("reader", buffer.LastOwner());
		assertTrue(buffer.toString().endsWith(" - null - reader"));
	}

	@Test
	void BlockOfSectorsCoversStorageIn512ByteSectors() {
		BlockOfSectors block = new CopyBuffer(2048).CreateBlockOfSectors();
		assertEquals(0L, block.FirstSector());
		// 2048 bytes make four 512-byte sectors, starting at sector 0.
		assertEquals(4, block.SectorsCount());
	}

	@Test
	void TypeFlagPicksStorageThatGetReads() {
		CopyBuffer buffer = new CopyBuffer(16);
		buffer.FillByteArray(new SCSIResultWithData(), new byte[] { 7 }, 1);
		byte[] target = new byte[1];

		buffer.SetStaticByteBufferType();
		assertTrue(buffer.IsStaticByteBuffer());
		buffer.Get(target, 0);
		// Get now reads the untouched ByteBuffer and returns 0, even though the array holds 7.
		assertEquals(0, target[0]);

		buffer.SetByteArrayType();
		buffer.Get(target, 0);
		assertEquals(7, target[0]);

		// The compressed flag is set separately from the storage type.
		buffer.SetByteBufferCompressed(true);
		assertTrue(buffer.IsByteBufferCompressed());
	}
}
