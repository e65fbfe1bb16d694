package Common.Buffers;

import Common.AtolaLogger;
import Common.CopyBufferAllocationException;
import Common.Helper;
import Common.Native;

import java.nio.ByteBuffer;

/**
 * Process-wide pool of equally sized CopyBuffers; allocation and freeing take __BuffersLock, while
 * the state queries read without it.
 */
public final class CopyBufferManager {
	
	 ///////////////////////////////
	// Private data and methods //
	///////////////////////////////	
	
	// Allocation attempts before giving up; with a 2 ms sleep
	// between attempts this is roughly one second.
	private static final int MAX_ALLOCATION_ATTEMPTS = 500;
	
	private CopyBuffer[] __Buffers;
	private int __BuffersCount;

	private final boolean __IsConfigured = false;
	private final Object __BuffersLock = new Object();
	private static CopyBufferManager __Instance;
	private static final Object __InstanceLock = new Object();
	
	private CopyBufferManager() {
		
	}
	
	private void LogAllocatedBuffers() {
		
		String s = "";
		
		for (CopyBuffer buffer : __Buffers) {
			
			if (!buffer.IsFree()) {
			
				s += buffer.hashCode() + ", ";
			}
		}
		
		AtolaLogger.Write("BUFFERS: " + s);
	}
	
	private CopyBuffer AllocateInternal(int allocationCount, Object owner) throws CopyBufferAllocationException {
		
		if (__Buffers == null) {
			 
			throw new CopyBufferAllocationException("CopyBufferManager is not configured");
		}
		
		CopyBuffer buffer = null;
		
		int attemptsCounter = 0;
		
		while (buffer == null) {

			// The limit is checked before searching, so the first attempt always runs even with a
			// zero limit.
			if (attemptsCounter > MAX_ALLOCATION_ATTEMPTS) {

				LogAllocatedBuffers();
				throw new CopyBufferAllocationException("CopyBuffer allocation timeout: " + Thread.currentThread().getName());
			}

			// lock only around the search and allocation
			synchronized (__BuffersLock) {

				// find next free buffer
				// start search from the first one
				buffer = SearchBuffer(CopyBufferState.Free);
				
				if (buffer != null) {

					// The flag is reset on every reuse, since a buffer returned from compression
					// keeps it set.
					buffer.SetByteBufferCompressed(false);

					buffer.Allocate(allocationCount, owner);
				}
			}

			// and wait only if no buffer allocated
			if (buffer == null) {

				// Sleeping outside the lock lets other threads free buffers in the meantime.
				Helper.ThreadSleep(2L);
			}

			attemptsCounter++;
		}

		return buffer;
	}
	
	// must be synchronized
	private CopyBuffer SearchBuffer(CopyBufferState state) {
		
		// find the first buffer with 'state' from the __Buffers[0]
		for (CopyBuffer buffer : __Buffers) {
			
			if (buffer.State().equals(state)) {
				
				return buffer;
			}
		}
		return null;
	}
	
	 ///////////////////////
	// Singleton method //
	///////////////////////
	public static CopyBufferManager Instance() {
		
		// __Instance is not volatile, so this double-checked lookup depends on the JVM publishing
		// the constructed object.
		if (__Instance == null) {
			
			synchronized (__InstanceLock) {
				
				if (__Instance == null) {
					
					__Instance = new CopyBufferManager();
				}
			}
		}
		return __Instance;
	}
	
	 //////////////////
	// Public data //
	//////////////////
	public void Configure(int count, int bufferSize) {
		
		if (bufferSize <= 0) {
			
			throw new IllegalArgumentException("bufferSize <= 0");
		}
		if (count <= 0) {
			
			throw new IllegalArgumentException("count <= 0");
		}
		
		__BuffersCount = count;
		// Replaces the array without the lock; buffers still held by callers are no longer found
		// by Free.
		__Buffers = new CopyBuffer[__BuffersCount];
		for (int i = 0; i < __Buffers.length;i++) {
			__Buffers[i] =  new CopyBuffer(bufferSize);
		}
	}
	
	public int BuffersCount() {
		return __BuffersCount;
	}	
	
	 //////////////////
	// Public methods //
	//////////////////		
	public CopyBuffer Allocate(int allocationCount, Object owner) throws CopyBufferAllocationException {
		if (allocationCount < 1)
			throw new IllegalArgumentException("allocationCount < 1");
		if (owner == null)
			throw new IllegalArgumentException("owner");
		return AllocateInternal(allocationCount, owner);
	}

	public void Free(CopyBuffer buffer) {
		if (buffer == null)
			throw new IllegalArgumentException("buffer");

		// lock buffers (prevent two threads from taking or freeing the same buffer at the same time)
		synchronized (__BuffersLock) {
			// if buffer is in internal list (done for consistency)
			for (CopyBuffer b : __Buffers) {
				// CopyBuffer does not override equals, so this matches by identity; a buffer from
				// another pool or an earlier Configure is ignored.
				if (b.equals(buffer)) {
					buffer.Free(); // free it
					break;
				}
			}
		}
	}
	
	public void FreeAll(Object owner) {
		if (owner == null)
			throw new IllegalArgumentException("owner");
		if (__Buffers == null)
			return;
		// lock buffers (prevent two threads from taking or freeing the same buffer at the same time)
		synchronized (__BuffersLock) {
			// Free all buffers, passed to us by the 'owner'
			for (CopyBuffer b : __Buffers) {
				 // Loops until the count reaches zero, so every outstanding allocation by this
				 // owner is released at once.
				 while (b.State() != CopyBufferState.Free && owner.equals(b.Owner())) {
 					b.Free(); 
				}
			}
		}
	}
	
	// Freeing of buffers when it should not be freed is dangerous.
	public void FreeAllIgnoringOwners() {

		// lock buffers (prevent two threads from taking or freeing the same buffer at the same time)
		synchronized (__BuffersLock) {
			
			// Free all buffers regardless of their owner
			for (CopyBuffer b : __Buffers) {
				
				while (b.State() != CopyBufferState.Free) {
					
					b.Free(); 
				}

			}
		}
		
		AtolaLogger.WriteInfo("All copy buffers made FREE ignoring owner");
	}
	
	public String GetBuffersState() {

		String text = "";
		
		// Throws NullPointerException before Configure, unlike FreeAll which returns.
		for (CopyBuffer buffer : __Buffers) {
			
			text += buffer.State().name() + "  ";
		}
		
		return text;
	}
	
	public boolean IsAnyBufferAllocated() {

		boolean allocated = false;
		
		for (CopyBuffer buffer : __Buffers) {
			
			if (buffer.State().equals(CopyBufferState.Allocated)) {
				
				allocated = true;
				break;
			}
		}
		
		return allocated;
	}

	public void SetByteArrayTypeToAll() {
		synchronized(__BuffersLock) {
			for (CopyBuffer buffer : __Buffers) {
				buffer.SetByteArrayType();
			}
		}
	}
	
	public CopyBuffer AllocateCompressedBuffer(CopyBuffer bufferToCompress, Object owner) throws CopyBufferAllocationException {

		if (owner == null)
			throw new IllegalArgumentException("owner");
		if (bufferToCompress == null)
			throw new IllegalArgumentException("bufferToCompress");
		if (bufferToCompress.ByteBuffer() == null)
			throw new IllegalArgumentException("bufferToCompress.ByteBuffer()");

		CopyBuffer compressedBuffer = Allocate(1, owner);

		// The compressed output is written into the direct ByteBuffer, so the type must point
		// there before Fill.
		compressedBuffer.SetStaticByteBufferType();

		// Passed to the native routine unchanged; its meaning is defined there.
		int compressionPercent = 75;

		// The source's data lives where its type points: the direct ByteBuffer or the heap array.
		ByteBuffer source = bufferToCompress.IsStaticByteBuffer() ? bufferToCompress.ByteBuffer()
				: ByteBuffer.wrap(bufferToCompress.ByteData());

		int newBufferSize = Native.CompressZerosInBuffer(source, bufferToCompress.DataSize(),
				compressedBuffer.ByteBuffer(), compressionPercent);

		// Keeps the original buffer when compression fails or does not shrink the data, so the
		// caller owns exactly one buffer either way.
		if (newBufferSize == -1 || newBufferSize >= bufferToCompress.DataSize()) {
			
			Free(compressedBuffer);
			bufferToCompress.SetByteBufferCompressed(false);
			return bufferToCompress;
		}
		
		compressedBuffer.SetByteBufferCompressed(true);

		// Shares the source's result object, so the compressed buffer reports the same SCSI
		// result.
		compressedBuffer.Fill(bufferToCompress.Result(), newBufferSize);

		// Drops only one allocation of the source; if it was allocated with a count above 1 it
		// stays allocated.
		Free(bufferToCompress); // free the buffer, we no longer need it

		return compressedBuffer;
	}
}
