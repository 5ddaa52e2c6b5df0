package in.ellaria;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The host's part of Fresco 0.9's native memory (robolectric.properties names it): a device loads
 * the memchunk library, which Fresco's AAR ships for Android's ABIs only, and holds each chunk of an
 * image's bytes in native memory. Here a chunk is a Java array and its address a number that the
 * chunk's offsets are added to, as to the library's pointers.
 */
@Implements(NativeMemoryChunk.class)
public class DeviceMemoryChunk
{
	private static final ConcurrentSkipListMap<Long, byte[]> CHUNKS = new ConcurrentSkipListMap<>();
	private static final AtomicLong NEXT = new AtomicLong(1);

	/** Loads no library: the memory is this class's. */
	@Implementation
	protected static void __staticInitializer__()
	{
	}

	@Implementation
	protected static long nativeAllocate(int size)
	{
		long address = NEXT.getAndAdd(size + 1);
		CHUNKS.put(address, new byte[size]);
		return address;
	}

	@Implementation
	protected static void nativeFree(long address)
	{
		CHUNKS.remove(address);
	}

	@Implementation
	protected static void nativeCopyToByteArray(long address, byte[] array, int offset, int count)
	{
		Map.Entry<Long, byte[]> chunk = CHUNKS.floorEntry(address);
		System.arraycopy(chunk.getValue(), (int) (address - chunk.getKey()), array, offset, count);
	}

	@Implementation
	protected static void nativeCopyFromByteArray(long address, byte[] array, int offset, int count)
	{
		Map.Entry<Long, byte[]> chunk = CHUNKS.floorEntry(address);
		System.arraycopy(array, offset, chunk.getValue(), (int) (address - chunk.getKey()), count);
	}

	@Implementation
	protected static void nativeMemcpy(long to, long from, int count)
	{
		Map.Entry<Long, byte[]> source = CHUNKS.floorEntry(from);
		nativeCopyFromByteArray(to, source.getValue(), (int) (from - source.getKey()), count);
	}

	@Implementation
	protected static byte nativeReadByte(long address)
	{
		Map.Entry<Long, byte[]> chunk = CHUNKS.floorEntry(address);
		return chunk.getValue()[(int) (address - chunk.getKey())];
	}
}
