/*
 * Configures the singleton pool with four 4096-byte buffers, writes five bytes into one buffer for
 * a single consumer, reads part of them back, and prints the pool state before and after freeing
 * that owner's buffers.
 */
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.SCSIResultWithData;

import java.util.Arrays;

/**
 * Configures a small pool, moves a few bytes through one buffer and frees it again.
 */
public class CopyBufferExample {

	public static void main(String[] args) throws Exception {
		CopyBufferManager manager = CopyBufferManager.Instance();
		manager.Configure(4, 4096);

		String owner = "example";
		CopyBuffer buffer = manager.Allocate(1, owner);
		buffer.FillByteArray(new SCSIResultWithData(), new byte[] { 10, 20, 30, 40, 50 }, 5);

		byte[] read = new byte[3];
		// Reads the three bytes from offset 2, so this prints [30, 40, 50].
		buffer.Get(read, 2);
		System.out.println("read back: " + Arrays.toString(read));
		System.out.println("state: " + manager.GetBuffersState());

		manager.FreeAll(owner);
		System.out.println("state: " + manager.GetBuffersState());
	}
}
