/*
 * A pooled transfer buffer that keeps both a heap byte array and a direct ByteBuffer of the same
 * size, or only an SCSI result, and uses a type flag to choose which storage is read. Allocate
 * sets an owner and a reference count, and each Free call lowers that count until the buffer
 * returns to the Free state. The Fill methods record the SCSI result and the number of valid
 * bytes, and Get copies out a range checked against that number.
 */
package Common.Buffers;

import Common.BlockOfSectors;
import Common.SCSIResultWithData;

import java.nio.ByteBuffer;

public class CopyBuffer {

	 ///////////////////////////////
	// Private data and methods //
	///////////////////////////////

	private CopyBufferState __State;
	/**
	 * Has copyBufferSize bytes, or zero bytes when built from a result; final, so it is never
	 * resized.
	 */
	private final byte[] __ByteData;
	/**
	 * Null for a buffer built from a result.
	 */
	private ByteBuffer __StaticByteBuffer;

	private SCSIResultWithData __SCSIResultWithData;
	/**
	 * Count of valid bytes, set only through Fill; Get checks its bounds against this, not against
	 * capacity.
	 */
	private int __DataSize;
	/**
	 * Chooses which storage Get, IsStaticByteBuffer and CreateBlockOfSectors use.
	 */
	private CopyBufferType __Type;
	private boolean __IsByteBufferCompressed;
	private Thread __ThreadAllocator;
	private Object __Owner;
	/**
	 * Kept after Free clears the owner, so toString still shows who last held the buffer.
	 */
	private Object __LastOwner;

	// Number of outstanding allocations of this buffer.
	// The buffer becomes free when it drops to zero.
	private volatile int __AllocationCount;

	 ///////////////////////
	// Public constructors //
	///////////////////////
	public CopyBuffer(int copyBufferSize) {
		__State = CopyBufferState.Free;
		if (copyBufferSize <= 0)
			throw new IllegalArgumentException("copyBufferSize <= 0");
		__ByteData = new byte[copyBufferSize];
		// Both storages are created up front, so switching the type never needs a new allocation.
		__StaticByteBuffer = ByteBuffer.allocateDirect(copyBufferSize);
		__SCSIResultWithData = null;
		__Type = CopyBufferType.ByteArray;
		__IsByteBufferCompressed = false;
	}

	public CopyBuffer(SCSIResultWithData result) {
		__State = CopyBufferState.Free;
		if (result == null)
			throw new IllegalArgumentException("result");
		__ByteData = new byte[0];
		__StaticByteBuffer = null;
		__SCSIResultWithData = result;
		__Type = CopyBufferType.StaticByteBuffer;
		__IsByteBufferCompressed = false;
	}

	 //////////////////
	// Public data //
	//////////////////
	public byte[] ByteData() {
		return __ByteData;
	}

	public ByteBuffer ByteBuffer() {
		return __StaticByteBuffer;
	}
	
	public boolean IsStaticByteBuffer() {
		return __Type.equals(CopyBufferType.StaticByteBuffer);
	}
	
	public int DataSize() {
		return __DataSize;
	}
	
	public final CopyBufferState State() {
		return __State;
	}

	public final SCSIResultWithData Result() {
		return __SCSIResultWithData;
	}

	 //////////////////
	// Public methods //
	//////////////////
	public void Allocate(int allocationCount, Object owner) {
		if (owner == null)
			throw new IllegalArgumentException("owner");
		if (allocationCount <= 0)
			throw new IllegalArgumentException("allocationCount <= 0");
		// Replaces any earlier count rather than adding to it; with a count of 3, three Free calls
		// are needed.
		__AllocationCount = allocationCount;
		__State = CopyBufferState.Allocated;
		__ThreadAllocator = Thread.currentThread();
		__Owner = owner;
		__LastOwner = owner;
	}

	public void FillByteArray(SCSIResultWithData resultWithData, byte[] byteData, int dataSize) {
		if (resultWithData == null)
			throw new IllegalArgumentException("resultWithData");
		if (byteData == null)
			throw new IllegalArgumentException("byteData");
		// Copies dataSize bytes into the internal array; System.arraycopy throws if either array
		// is shorter than that.
		System.arraycopy(byteData, 0, __ByteData, 0, dataSize);
		__Type = CopyBufferType.ByteArray;
		Fill(resultWithData, dataSize);
	}

	public void Get(byte[] byteData, int offset) {

		if (byteData == null)
			throw new IllegalArgumentException("byteData");
		// With a DataSize of 1024, an offset of 1000 and a 32-byte target, 1032 > 1024, so the
		// call throws.
		if (byteData.length + offset > DataSize())
			throw new IllegalArgumentException("byteData.length + offset > DataSize()");

		if (__Type == CopyBufferType.StaticByteBuffer) {

			// The relative get leaves the buffer position at offset plus byteData.length.
			__StaticByteBuffer.position(offset);
			__StaticByteBuffer.get(byteData);
		} else {

			System.arraycopy(__ByteData, offset, byteData, 0, byteData.length);
		}
	}

	/**
	 * Copies nothing and only tags the data already in the internal array.
	 */
	public void FillByteArray(SCSIResultWithData resultWithData, int dataSize) {
		__Type = CopyBufferType.ByteArray;
		Fill(resultWithData, dataSize);
	}

	public void FillStaticByteBuffer(SCSIResultWithData resultWithData, int dataSize) {
		if (resultWithData == null)
			throw new IllegalArgumentException("resultWithData");
		__Type = CopyBufferType.StaticByteBuffer;
		Fill(resultWithData, dataSize);
	}

	public void Fill(SCSIResultWithData resultWithData, int dataSize) {
		__SCSIResultWithData = resultWithData;
		__DataSize = dataSize;
	}

	public void Free() {
		// A count of 1 reaches 0 here and frees the buffer; extra calls push the count below zero
		// while the state stays Free.
		__AllocationCount--;

		if (__AllocationCount <= 0) {
			__State = CopyBufferState.Free;
			__Owner = null;
		}
	}

	public boolean IsFree() {
		return CopyBufferState.Free.equals(__State);
	}

	public void SetStaticByteBufferType() {
		__Type = CopyBufferType.StaticByteBuffer;
	}
	
	public void SetByteArrayType() {
		__Type = CopyBufferType.ByteArray;
	}

	public void FillByteBuffer(byte[] bytes) {
		if (bytes == null) 
			throw new IllegalArgumentException("bytes");
		
		SetStaticByteBufferType();
		// Writing starts at index 0; put throws if bytes is longer than the capacity.
		__StaticByteBuffer.position(0);
		__StaticByteBuffer.put(bytes);
	}
	
	public void Fill(int start, int count, byte val) {
		SetStaticByteBufferType();
		__StaticByteBuffer.position(start);
		for (int i = 0; i < count; i++) {
			// An absolute put does not move the position, so bytes from start to start+count-1 get
			// val.
			__StaticByteBuffer.put(start + i, val);
		}
	} 
	
	public ByteBuffer StaticByteBuffer() {
		return __StaticByteBuffer;
	}

	public BlockOfSectors CreateBlockOfSectors() {
		// Assumes 512-byte sectors starting at sector 0: a capacity of 65536 gives 128 sectors,
		// and integer division drops a partial sector.
		return IsStaticByteBuffer()
			? new BlockOfSectors(0L, __StaticByteBuffer.capacity() / 512)
			: new BlockOfSectors(0L, __ByteData.length / 512);
	}
	
	@Override
	public String toString() {
		return String.format("%d: %d - %s - %s - %s", 
			hashCode(), 
			__AllocationCount, 
			__ThreadAllocator == null ? "null" : __ThreadAllocator.getName(),
			__Owner == null ? "null" : __Owner,
			__LastOwner == null ? "null" : __LastOwner);
	}

	public void SetByteBufferCompressed(boolean value) { __IsByteBufferCompressed = value; }
	public boolean IsByteBufferCompressed() { return __IsByteBufferCompressed; }
	
	public Object Owner() { return __Owner; }
	public Object LastOwner() { return __LastOwner; }
}
