/*
 * Writes small pack files straight into ResourceCache.cache, keyed by file number, then reads
 * chunks back through ResourceCache.getString and loadBytes. Each id packs a kind in the top byte,
 * the file number and a chunk number. The tests cover chunks numbered from a base, listed chunk
 * ids, narrow and wide offsets, and a chunk that is absent.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Reading chunks of pack files; the packs are put in the cache under their file number. */
public class ResourceCacheTest {

	/** Builds a pack file: flags 0x8000 numbers the chunks from base, 0x4000 stores wide offsets. */
	private static void pack(int file, int flags, int base, int[] ids, String... chunks) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		boolean sequential = (flags & 0x8000) != 0, wide = (flags & 0x4000) != 0;
		// Offsets count from the start of the file: 4 bytes of flags and count, the base or one id
		// per chunk, one offset per chunk, and a closing 4-byte offset. For three sequential
		// narrow chunks that gives 4+2+6+4 = 16.
		int offset = 4 + (sequential ? 2 : 2 * chunks.length) + chunks.length * (wide ? 4 : 2) + 4;
		out.writeShort(flags);
		out.writeShort(chunks.length);
		if (sequential)
			out.writeShort(base);
		for (int i = 0; i < chunks.length; i++) {
			if (!sequential)
				out.writeShort(ids[i]);
			if (wide)
				out.writeInt(offset);
			else
				out.writeShort(offset);
			offset += chunks[i].length();
		}
		// The closing offset marks the end of the last chunk, so each chunk lies between its own
		// offset and the next one; the empty chunk gets two equal offsets.
		out.writeInt(offset);
		for (String chunk : chunks)
			out.writeBytes(chunk);
		ResourceCache.cache.put(Integer.valueOf(file), bytes.toByteArray());
	}

	private static int string(int file, int chunk) {
		// Kind 0x21 sits in the top byte, the file number in bits 16 to 23 and the chunk in the
		// low 16 bits, so string(0x7A, 302) is 0x217A012E.
		return 0x21000000 | file << 16 | chunk;
	}

	@Test
	public void sequentialChunksReadInAnyOrder() throws IOException {
		pack(0x7A, 0x8000, 300, null, "one", "", "three");
		assertEquals("three", ResourceCache.getString(string(0x7A, 302)));
		assertEquals("one", ResourceCache.getString(string(0x7A, 300)));
		assertEquals("", ResourceCache.getString(string(0x7A, 301)));
	}

	@Test
	public void listedChunksWithWideOffsets() throws IOException {
		// Wide offsets start at 4+4+8+4 = 20. The listed ids are not in sorted order, and each is
		// matched to its own position.
		pack(0x7B, 0x4000, 0, new int[] { 9, 4 }, "nine", "four");
		assertEquals("four", ResourceCache.getString(string(0x7B, 4)));
		assertEquals("nine", ResourceCache.getString(string(0x7B, 9)));
	}

	@Test
	public void missingChunk() throws IOException {
		pack(0x7C, 0, 0, new int[] { 5 }, "five");
		assertNull(ResourceCache.getString(string(0x7C, 6)));
		try {
			// The same missing chunk asked for with kind 0x23 through loadBytes throws instead of
			// returning null.
			ResourceCache.loadBytes(0x23000000 | 0x7C << 16 | 6);
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}
}
