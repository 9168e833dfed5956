// Generator of the placeholder data files, run by the build: java src/data/DataGen.java <outdir>
// Writes the pack files, the string pack, flat single-colour PNG images, the font, animation,
// level and score tables and silent MIDI sounds into <outdir>. Formats: see data-spec.md.
// All of it is generated placeholder data; strings are only chunk-number markers.

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Every table and image here is built in memory first, so a build run leaves either all files or
 * an exception.
 */
public class DataGen {

	// Level records /5 #262..#311 (level 0 is the tutorial). Thresholds {low, high}: a prompt player ends
	// levels 1..49 near 1000 and passes, a slow one ends near 450 and fails; the tutorial passes with 100.
	static final int LEVELS = 50, STAGE_TYPE = 3, MAX_HEALTH = 300, COLUMN_COUNT = 0;
	/**
	 * Thresholds are {low, high} and are written in that order at the start of each level record.
	 */
	static final int[] LEVEL0_THRESHOLDS = {100, 200}, LEVEL_THRESHOLDS = {600, 900};
	static final int TABLE_KIND = 0;
	static final int[] LEVEL0_TABLE_SLOTS = {3, 4, 5}, LEVEL_TABLE_SLOTS = {0, 1, 2, 3, 4, 5};
	static final int[][] LEVEL0_ITEMS = {}, LEVEL_ITEMS = {{0, 6000, 100}, {1, 9000, 100}}; // {type, timer ms, chance %}
	static final int ARRIVAL_MS = 1000, GUESTS = 3, GUEST_TYPE = 0, GUEST_FLAGS = 0x00000001, GUEST_BONUS = 0, GUEST_EXTRA = 0;
	// Score table /7 #522: one row per guest type {patience ms, state 256 ms, state 257 ms, state 258 ms}
	static final int[] SCORE_ROW = {30000, 4000, 4000, 4000};

	/**
	 * The string pack id is written into every language entry of /16 #503. SPLASH names both an
	 * image chunk and the one entry of the splash list.
	 */
	static final int STRING_PACK = 0x1F, SPLASH = 518;

	// Flat images: {pack, first chunk, last chunk, width, height[, colour]}
	static final int[][] IMAGES = {
		{4, 256, 257, 8, 8}, {4, 258, 258, 32, 12}, {4, 259, 259, 6, 14}, {4, 260, 260, 8, 14},
		{4, 261, 261, 8, 6}, {4, 508, 508, 32, 10}, {4, 515, 515, 8, 12}, {4, SPLASH, SPLASH, 160, 180},
		{4, 519, 519, 120, 60}, {2, 327, 327, 16, 16},
		{6, 345, 349, 176, 220, 0x203040}, {6, 350, 359, 16, 12},
		{7, 430, 433, 16, 8}, {7, 434, 441, 16, 24}, {7, 442, 444, 14, 14}, {7, 446, 446, 18, 18},
		{7, 447, 454, 10, 10}, {7, 455, 455, 15, 10}, {7, 456, 456, 10, 10}, {7, 457, 458, 6, 6},
		{7, 459, 468, 8, 8}, {7, 469, 478, 8, 10}, {7, 479, 481, 20, 24}, {7, 482, 484, 16, 4},
		{7, 485, 485, 4, 3}, {7, 486, 486, 10, 10}, {7, 487, 487, 4, 20}, {7, 488, 489, 10, 10},
		{7, 490, 490, 2, 8}, {7, 491, 491, 2, 6}, {7, 514, 514, 12, 12}, {7, 516, 516, 65, 8},
		{7, 523, 523, 6, 6},
		{8, 312, 312, 120, 40}, {8, 313, 313, 64, 24}, {8, 314, 314, 8, 16}, {8, 315, 315, 48, 48},
		{8, 316, 316, 16, 16}, {8, 317, 320, 14, 14}, {8, 321, 326, 24, 24}};

	// String chunks (ranges, inclusive) and the ones that are format templates
	static final int[] STRINGS = {328, 344, 361, 361, 363, 401, 405, 429, 505, 507, 509, 512, 517, 517, 520, 520,
		524, 527, 529, 531};
	/**
	 * Each chunk listed here gets two placeholders appended, e.g. 393 becomes "#393 %0s %1s".
	 */
	static final int[] TEMPLATES = {392, 393, 394, 517, 527};

	// Animation files /15 #533+f: animations per file; UI files use rectangle cell 389, the others 388
	static final int[] SEQUENCES = {5, 8, 8, 8, 8, 8, 8, 8, 8, 9, 5, 5, 10, 3, 7, 10};
	/**
	 * Bit f set means animation file f uses cell 389, e.g. file 12 tests 1 << 12. Files 9 and
	 * 12..15 are set.
	 */
	static final int UI_FILES = 1 << 9 | 1 << 12 | 1 << 13 | 1 << 14 | 1 << 15;

	static final byte[] MIDI = {0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
		0x4D, 0x54, 0x72, 0x6B, 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};

	/**
	 * Maps pack id to chunk id to bytes. The sorted chunk ids are what pack() relies on for the
	 * base id, the contiguity test and ascending offsets.
	 */
	static final Map<Integer, TreeMap<Integer, byte[]>> packs = new TreeMap<>();

	/**
	 * Writes big-endian into memory; bytes() copies what has been written so far.
	 */
	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	/**
	 * A second put for the same pack and chunk replaces the earlier data.
	 */
	static void put(int pack, int chunk, byte[] data) {
		packs.computeIfAbsent(pack, k -> new TreeMap<>()).put(chunk, data);
	}

	public static void main(String[] args) throws IOException {
		Path dir = Files.createDirectories(Path.of(args[0]));
		// Every chunk in an image range gets its own PNG. Without a sixth value, the colour comes
		// from the pack and chunk number.
		for (int[] r : IMAGES)
			for (int c = r[1]; c <= r[2]; c++)
				put(r[0], c, png(r[3], r[4], r.length > 5 ? r[5] : colour(r[0] << 16 | c)));

		// /16 (pack 0x16): preload lists, splash list, index
		put(0x16, 500, new byte[2]);
		Out o = new Out();
		o.writeShort(1);
		// The splash chunk number 518 sits in the low 16 bits of the one list entry.
		o.writeInt(0x22040000 | SPLASH);
		put(0x16, 501, o.bytes());
		put(0x16, 502, new byte[2]);
		o = new Out();
		o.writeInt(0);
		o.writeByte(2);
		// Two language entries, each a name, a label ("#L0", "#L1") and the string pack to use.
		// The language list shows the labels.
		for (int l = 0; l < 2; l++) {
			o.writeUTF("l" + l);
			o.writeUTF("#L" + l);
			o.writeInt(STRING_PACK);
		}
		put(0x16, 503, o.bytes());

		// strings
		for (int i = 0; i < STRINGS.length; i += 2)
			for (int c = STRINGS[i]; c <= STRINGS[i + 1]; c++) {
				// Strings are only their chunk number, e.g. chunk 372 holds "#372"; the tests
				// match on these markers.
				String s = "#" + c;
				for (int t : TEMPLATES)
					if (t == c)
						s += " %0s %1s";
				put(STRING_PACK, c, s.getBytes(StandardCharsets.UTF_8));
			}

		put(4, 528, font());
		put(0x15, 532, animationHeader());
		// Animation files are chunks 533..548, one after the header chunk 532.
		for (int f = 0; f < SEQUENCES.length; f++)
			put(0x15, 533 + f, animation(f));
		for (int l = 0; l < LEVELS; l++)
			put(5, 262 + l, level(l));
		o = new Out();
		// Ten identical rows, one per guest type.
		for (int t = 0; t < 10; t++)
			for (int v : SCORE_ROW)
				o.writeInt(v);
		put(7, 522, o.bytes());

		// File names are the lowercase hex pack id, e.g. pack 0x1F is written as "1f" and pack 4
		// as "4".
		for (Map.Entry<Integer, TreeMap<Integer, byte[]>> p : packs.entrySet())
			Files.write(dir.resolve(Integer.toHexString(p.getKey())), pack(p.getValue()));
		// Seven sound files, "1ec" to "1f2", all with the same bytes.
		for (int s = 0x1EC; s <= 0x1F2; s++)
			Files.write(dir.resolve(Integer.toHexString(s)), MIDI);
	}

	// Pack: flags, count, [base id], {[id], offset}, end offset, chunks; offsets absolute
	static byte[] pack(TreeMap<Integer, byte[]> chunks) throws IOException {
		// Every pack has at least one chunk, since put() creates a pack only together with a
		// chunk; firstKey() would throw on an empty map.
		int n = chunks.size(), first = chunks.firstKey(), size = 0;
		// Keys are unique, so this holds only for contiguous ids, e.g. 345..359 gives n = 15 and
		// 359 - 345 = 14. Then one base id replaces the per-chunk ids.
		boolean seq = chunks.lastKey() - first == n - 1;
		for (byte[] c : chunks.values())
			size += c.length;
		// 4 bytes flags and count, 4 bytes end offset, the base id or n ids, then n 2-byte
		// offsets. For 3 contiguous chunks that is 8 + 2 + 6 = 16.
		int head = 8 + (seq ? 2 : 2 * n) + 2 * n;
		// Offsets past 65535 need 4 bytes each, which adds 2 bytes per chunk to the header.
		boolean wide = head + size > 65535;
		if (wide)
			head += 2 * n;
		Out o = new Out();
		o.writeShort((seq ? 0x8000 : 0) | (wide ? 0x4000 : 0));
		o.writeShort(n);
		if (seq)
			o.writeShort(first);
		// Offsets count from the start of the file, so the first chunk starts right after the
		// header.
		int off = head;
		for (Map.Entry<Integer, byte[]> e : chunks.entrySet()) {
			if (!seq)
				o.writeShort(e.getKey());
			if (wide)
				o.writeInt(off);
			else
				o.writeShort(off);
			off += e.getValue().length;
		}
		// The end offset always takes 4 bytes and equals the file length.
		o.writeInt(off);
		for (byte[] c : chunks.values())
			o.write(c);
		return o.bytes();
	}

	// A mid-range colour that differs from image to image
	static int colour(int key) {
		// The multiply spreads nearby keys apart. The mask keeps each channel in 0..127, and the
		// addition moves it to 64..191.
		return ((key * 0x9E3779B1) >>> 8 & 0x7F7F7F) + 0x404040;
	}

	// Flat 8-bit RGB PNG with one IDAT
	static byte[] png(int w, int h, int rgb) throws IOException {
		// Each row is one filter byte plus 3 bytes per pixel, e.g. 25 bytes for width 8.
		byte[] raw = new byte[(1 + 3 * w) * h];
		for (int i = 0; i < raw.length; i++) {
			int x = i % (1 + 3 * w);
			// Filter type 0 starts each row. Then (x - 1) % 3 picks red, green or blue via shifts
			// 16, 8 and 0.
			raw[i] = x == 0 ? 0 : (byte) (rgb >> 8 * (2 - (x - 1) % 3));
		}
		Deflater d = new Deflater(9);
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Loops because the compressed data can exceed one buffer.
		while (!d.finished())
			z.write(buf, 0, d.deflate(buf));
		d.end();
		Out ihdr = new Out();
		ihdr.writeInt(w);
		ihdr.writeInt(h);
		// Bit depth 8, colour type 2 (RGB), then compression, filter and interlace 0.
		ihdr.write(new byte[] {8, 2, 0, 0, 0});
		Out o = new Out();
		o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		pngChunk(o, "IHDR", ihdr.bytes());
		pngChunk(o, "IDAT", z.toByteArray());
		pngChunk(o, "IEND", new byte[0]);
		return o.bytes();
	}

	static void pngChunk(Out o, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		// The PNG CRC covers the type and the data but not the length.
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		o.writeInt(data.length);
		o.writeBytes(type);
		o.write(data);
		o.writeInt((int) crc.getValue());
	}

	// Font /4 #528: glyphs U+0021..U+007E as 6x10 blocks, plus a space of width 4
	static byte[] font() throws IOException {
		Out o = new Out();
		o.write(new byte[5]);
		o.writeByte(12); // lineSpacing
		o.writeByte(1); // charSpacing
		o.writeByte(0);
		o.writeShort(94);
		o.writeShort(1);
		StringBuilder chars = new StringBuilder();
		for (char c = 0x21; c <= 0x7E; c++)
			chars.append(c);
		o.writeUTF(chars.toString());
		for (int i = 0; i < 94; i++) {
			o.writeShort(0);
			o.writeShort(0);
			o.write(new byte[] {6, 10, 0, 1, 6, 0});
		}
		o.writeUTF(" ");
		o.write(new byte[] {0, 4});
		return o.bytes();
	}

	// Animation header /15 #532: no blobs, no tile images, two coloured rectangle cells, empty groups
	static byte[] animationHeader() throws IOException {
		Out o = new Out();
		o.write(new byte[8]); // 4 empty blobs
		o.writeShort(249); // packSizes
		o.write(new byte[12]);
		for (int i = 0; i < 271; i++) {
			o.writeShort(0);
			o.writeByte(-1);
		}
		o.write(new byte[388 * 4]);
		o.writeInt(0x002040C0);
		o.writeShort(12);
		o.writeShort(20);
		o.writeByte(0);
		o.writeInt(0x00E0A000);
		o.writeShort(8);
		o.writeShort(8);
		o.writeByte(0);
		o.write(new byte[8]); // 4 empty groups
		return o.bytes();
	}

	// Animation file f: one frame with one rectangle part, one-frame animations of 200 ms, empty mask 0
	static byte[] animation(int f) throws IOException {
		boolean ui = (UI_FILES >> f & 1) != 0;
		Out o = new Out();
		o.writeShort(1);
		o.writeByte(1);
		o.writeShort(ui ? 389 : 388);
		o.writeShort(ui ? -4 : -6);
		o.writeShort(ui ? -4 : -20);
		o.writeShort(SEQUENCES[f]);
		for (int a = 0; a < SEQUENCES[f]; a++) {
			o.writeByte(1);
			o.writeShort(0);
			o.writeShort(20);
		}
		o.writeByte(1);
		o.write(new byte[13 * 4]);
		o.writeByte(-1);
		return o.bytes();
	}

	// Level record /5 #262+l
	static byte[] level(int l) throws IOException {
		Out o = new Out();
		int[] thresholds = l == 0 ? LEVEL0_THRESHOLDS : LEVEL_THRESHOLDS;
		o.writeShort(thresholds[0]);
		o.writeShort(thresholds[1]);
		o.writeByte(STAGE_TYPE);
		o.writeShort(MAX_HEALTH);
		o.writeByte(COLUMN_COUNT);
		byte[] slots = new byte[18];
		Arrays.fill(slots, (byte) -1);
		for (int s : l == 0 ? LEVEL0_TABLE_SLOTS : LEVEL_TABLE_SLOTS)
			slots[s] = TABLE_KIND;
		o.write(slots);
		int[][] items = l == 0 ? LEVEL0_ITEMS : LEVEL_ITEMS;
		o.writeByte(items.length);
		for (int[] it : items) {
			o.writeByte(it[0]);
			o.writeInt(it[1]);
			o.writeByte(it[2]);
		}
		o.writeByte(1); // one group
		o.writeInt(ARRIVAL_MS);
		o.writeByte(GUESTS);
		for (int g = 0; g < GUESTS; g++) {
			o.writeByte(GUEST_TYPE);
			o.writeInt(GUEST_FLAGS);
			o.writeByte(GUEST_BONUS);
			o.writeByte(GUEST_EXTRA);
		}
		return o.bytes();
	}
}
