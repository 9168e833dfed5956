import java.io.DataInputStream;

public final class LevelData {
	private static short[] packSizes;
	private static byte[][] blobs;
	private static short[] tileIds;
	private static Sprite2[] sprites;
	private static byte[] tileFlags;
	private static short[] cellIds;
	static byte[] cellFlags;
	private static byte[] cellKinds;
	static int[] rectColors;
	private static short[] rectWidths;
	private static short[] rectHeights;
	private static byte[] rectKinds;
	private static short[] groupCounts;
	static short[][] groupIds;
	static short[][] groupSwaps;
	private static boolean[] loaded;
	private static short[] frameCounts;
	static byte[][] partCounts;
	static short[][][] partCells;
	static int[][][] partOffsets;
	private static short[] animCounts;
	private static short[][] animLengths;
	static short[][][] animFrames;
	static int[][][] animDurations;
	private static byte[] maskCounts;
	private static boolean[][] maskDone;
	private static int[][][] maskBits;
	static byte[][] maskGroups;

	/**
	 * The tutorial of the first level, one step a row. [0] what the step does: bit 0 shows the next
	 * message, 1 closes the message, 2 brings the next guest, 3 starts an event, 4 sets the first
	 * guest's request, 5 restores the guests' timers. [2] 1 keeps the table selected, [3] guests kept
	 * patient (bits 0 to 2), [4] phase, [5] allowed seats, [6] the trigger that ends the step (0 a
	 * guest is seated, 1 an order reaches the kitchen or a dish is served, 2 a guest leaves, 3 a
	 * seated guest is served, 4 the event is handled, 6 a request, 7 the event key, 8 table key 1),
	 * [7] the step's type. The last row matches no trigger.
	 */
	public static byte[][] tutorialSteps = {
			{ 5, 0, 0, 0, 0, 0, 0, 0 },
			{ 1, 0, 0, 0, 0, 0, 3, 0 },
			{ 1, 0, 0, 0, 0, 0, 1, 0 },
			{ 1, 0, 0, 0, 0, 0, 1, 0 },
			{ 5, 0, 0, 0, 0, 0, 0, 0 },
			{ 5, 0, 0, 0, 0, 0, 0, 0 },
			{ 2, 0, 0, 0, 0, 0, -1, 0 } };

	/**
	 * Runs once: the per-file tables are allocated at the end, so a non-null loaded array means
	 * the header stream was already read. If reading fails partway, loaded stays null and the next
	 * call starts over.
	 */
	public static void loadAll() {
		if (loaded != null) {
			return;
		}
		try {
			DataInputStream stream = ResourceCache.openStream(588579348);
			LevelData.blobs = new byte[4][];

			// Each of the four blobs is a short length followed by that many bytes.
			for (int i = 0; i < LevelData.blobs.length; i++)
				LevelData.blobs[i] = StreamUtil.readBytes(stream, stream.readShort());

			LevelData.packSizes = new short[7];

			for (int i = 0; i < LevelData.packSizes.length; i++) {
				LevelData.packSizes[i] = stream.readShort();
			}

			// The stream order is fixed: blobs, pack sizes, tile records (short id, byte flag),
			// cell records (short id, byte flag, byte kind), rectangle cells, then groups. Changing any
			// count here shifts every later field.
			LevelData.tileIds = new short[271];
			LevelData.tileFlags = new byte[LevelData.tileIds.length];
			LevelData.sprites = new Sprite2[LevelData.tileIds.length];

			// A tileFlags value of -1 means no blob mask. Any other value indexes blobs, so it
			// must stay in the range 0 to 3.
			for (int i = 0; i < LevelData.tileIds.length; ++i) {
				LevelData.tileIds[i] = stream.readShort();
				LevelData.tileFlags[i] = stream.readByte();
			}

			LevelData.cellIds = new short[388];
			LevelData.cellFlags = new byte[LevelData.cellIds.length];
			LevelData.cellKinds = new byte[LevelData.cellIds.length];

			for (int i = 0; i < LevelData.cellIds.length; ++i) {
				LevelData.cellIds[i] = stream.readShort();
				LevelData.cellFlags[i] = stream.readByte();
				LevelData.cellKinds[i] = stream.readByte();
			}

			// Rectangle cells are numbered from 388 upward, so cell 388 is rectangle 0 and cell 389
			// is rectangle 1.
			LevelData.rectColors = new int[2];
			LevelData.rectWidths = new short[LevelData.rectColors.length];
			LevelData.rectHeights = new short[LevelData.rectColors.length];
			LevelData.rectKinds = new byte[LevelData.rectColors.length];

			for (int i = 0; i < LevelData.rectColors.length; ++i) {
				LevelData.rectColors[i] = stream.readInt();
				LevelData.rectWidths[i] = stream.readShort();
				LevelData.rectHeights[i] = stream.readShort();
				LevelData.rectKinds[i] = stream.readByte();
			}

			LevelData.groupCounts = new short[4];
			LevelData.groupIds = new short[LevelData.groupCounts.length][];
			LevelData.groupSwaps = new short[LevelData.groupCounts.length][];

			for (short x = 0; x < LevelData.groupIds.length; x++) {
				short length = stream.readShort();
				LevelData.groupCounts[x] = length;
				LevelData.groupIds[x] = new short[length];
				LevelData.groupSwaps[x] = new short[LevelData.groupIds[x].length];

				for (int y = 0; y < LevelData.groupIds[x].length; y++) {
					LevelData.groupIds[x][y] = stream.readShort();
					LevelData.groupSwaps[x][y] = stream.readShort();
				}
			}

			// There are 16 animation files. A file index of 16 or more throws in loadAnimations.
			LevelData.loaded = new boolean[16];
			LevelData.frameCounts = new short[16];
			LevelData.partCounts = new byte[16][];
			LevelData.partCells = new short[16][][];
			LevelData.partOffsets = new int[16][][];
			LevelData.animCounts = new short[16];
			LevelData.animLengths = new short[16][];
			LevelData.animFrames = new short[16][][];
			LevelData.animDurations = new int[16][][];
			LevelData.maskCounts = new byte[16];
			LevelData.maskDone = new boolean[16][];
			LevelData.maskBits = new int[16][][];
			LevelData.maskGroups = new byte[16][];
			stream.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Reads an animation file's frames, animations and masks once, then builds its sprites from
	 * mask 0. Read errors are swallowed, so a truncated stream leaves partly filled tables, and the
	 * file is still marked loaded.
	 */
	public static void loadAnimations(int file, int ignored) {
		int x;
		try {
			if (!LevelData.loaded[file]) {
				LevelData.loaded[file] = true;
				short length;
				int x1;
				DataInputStream stream = new DataInputStream(ResourceCache.openStream(file + 588579349));
				frameCounts[file] = length = stream.readShort();
				partCounts[file] = new byte[length];
				partCells[file] = new short[length][];
				partOffsets[file] = new int[length][];
				x1 = 0;

				while (x1 < length) {
					byte length2 = stream.readByte();
					partCounts[file][x1] = length2;
					partCells[file][x1] = new short[length2];
					partOffsets[file][x1] = new int[length2];

					for (x = 0; x < length2; ++x) {
						partCells[file][x1][x] = stream.readShort();
						// Two signed shorts are packed into one int, with the first in the high
						// half. The second is masked to 16 bits so that its sign bit does not
						// overwrite the first.
						partOffsets[file][x1][x] = (stream.readShort() << 16) | (65535 & stream.readShort());
					}

					++x1;
				}

				short length2 = stream.readShort();
				LevelData.animCounts[file] = length2;
				animLengths[file] = new short[length2];
				animFrames[file] = new short[length2][];
				animDurations[file] = new int[length2][];
				x1 = 0;

				while (x1 < length2) {
					byte length3 = stream.readByte();
					animLengths[file][x1] = length3;
					animFrames[file][x1] = new short[length3];
					animDurations[file][x1] = new int[length3];

					for (x = 0; x < length3; ++x) {
						animFrames[file][x1][x] = stream.readShort();
						// Frame durations are stored in tens of milliseconds, so a stored 12 becomes 120.
						animDurations[file][x1][x] = 10 * stream.readShort();
					}

					++x1;
				}

				byte length3 = stream.readByte();
				maskCounts[file] = length3;
				maskDone[file] = new boolean[length3];
				maskBits[file] = new int[length3][];
				maskGroups[file] = new byte[length3];
				x1 = 0;

				while (x1 < length3) {
					// Each mask is 13 ints, which is 416 bits, enough to cover all 388 cells.
					int[] bits = BitSetUtil.newBits(388);
					for (x = 0; x < 13; ++x) {
						bits[x] = stream.readInt();
					}

					maskBits[file][x1] = bits;
					maskGroups[file][x1] = stream.readByte();
					++x1;
				}

				stream.close();
			}
		} catch (Exception e) {
		}

		// This runs even when the file was already loaded or reading failed. In the failed case
		// maskDone may be null and the call throws.
		LevelData.loadMaskSprites(file, 0);
	}

	/**
	 * Two passes over the cells in mask 0. Pass 0 counts the tile ids that have no image and
	 * preloads them as one batch. Pass 1 decodes each sprite whose flag bit is not yet set, then
	 * evicts the batch. A file with no masks throws on index 0.
	 */
	private static void loadMaskSprites(int file, int ignored) {
		if (!LevelData.maskDone[file][0]) {
			LevelData.maskDone[file][0] = true;
			int[] uncached;
			int tileCount = 249;
			uncached = BitSetUtil.newBits(tileCount);

			int missingCount = 0;
			int[] resourceIds = null;

			for (int pass = 0; pass < 2; ++pass) {
				for (int x = 0; x < 388; ++x) {
					if (BitSetUtil.getBit(LevelData.maskBits[file][0], x)) {
						short id = LevelData.tileIds[LevelData.cellIds[x]];
						Sprite2 sprite = LevelData.getOrCreateSprite(x, true);
						byte flag = LevelData.cellFlags[x];
						byte[] data = null;
						// The flag is stored at bit flag+24 in packedInfo, so a set bit means this
						// orientation is already done and the cell is skipped.
						if ((sprite.packedInfo & (1 << (flag + 24))) == 0) {
							if (pass == 0) {
								if (sprite.image == null) {
									if (!BitSetUtil.getBit(uncached, id)) {
										missingCount++;
										uncached[id / 32] = uncached[id / 32] | 1 << id % 32;
									}
								} else {
									// The image already exists, so data is unused here and only
									// the flag bit is set.
									sprite.loadImage(null, flag);
								}
							} else {
								data = ResourceCache.loadBytes(LevelData.toImageId(id));
								if (LevelData.tileFlags[LevelData.cellIds[x]] != -1) {
									// The mask is applied before decoding and applied again
									// afterwards. The second call assumes applyMask undoes itself,
									// so the cached bytes are left as they were.
									ByteUtil.applyMask(data, LevelData.blobs[LevelData.tileFlags[LevelData.cellIds[x]]]);
								}

								sprite.loadImage(data, flag);
								if (LevelData.tileFlags[LevelData.cellIds[x]] != -1) {
									ByteUtil.applyMask(data, LevelData.blobs[LevelData.tileFlags[LevelData.cellIds[x]]]);
								}
							}
						}
					}
				}

				if (pass != 0) {
					ResourceCache.evictAll(resourceIds);
				} else {
					// missingCount equals the number of distinct set bits, because each id is
					// counted only on its first occurrence.
					resourceIds = new int[missingCount];
					int count = 0;

					for (int x = 0; x < 249; ++x) {
						if (BitSetUtil.getBit(uncached, x)) {
							resourceIds[count++] = LevelData.toImageId(x);
						}
					}

					ResourceCache.loadAll(resourceIds);
				}
			}
		}
	}

	/**
	 * Finds the pack y of image i by subtracting pack sizes until the remainder fits. Pack y goes
	 * into the high 16 bits and the full index i, not the remainder, into the low bits. An i past
	 * the total of the sizes reads past packSizes.
	 */
	private static int toImageId(int i) {
		int y = 0;

		int x;
		for (x = i; x >= LevelData.packSizes[y]; ++y) {
			x -= LevelData.packSizes[y];
		}

		return 571343397 + ((y << 16) + i);
	}

	/**
	 * Returns the width in the high 16 bits and the height in the low bits. Cell flag bit 4 swaps
	 * the two for rotated cells. Cells below 388 need their sprite to exist already, otherwise
	 * this throws.
	 */
	static int getCellSize(int cell) {
		int width;
		int height;
		if (cell < 388) {
			Sprite2 sprite = LevelData.getOrCreateSprite(cell, false);
			if ((LevelData.cellFlags[cell] & 4) == 0) {
				width = sprite.getWidth();
				height = sprite.getHeight();
			} else {
				width = sprite.getHeight();
				height = sprite.getWidth();
			}
		} else {
			int index = cell - 388;
			width = LevelData.rectWidths[index];
			height = LevelData.rectHeights[index];
		}

		return (width << 16) | height;
	}

	static int getCellKind(int cell) {
		return (cell < 388) ? LevelData.cellKinds[cell] : LevelData.rectKinds[cell - 388];
	}

	static Sprite2 findSprite(int cell) {
		return LevelData.getOrCreateSprite(cell, false);
	}

	/**
	 * Sprites are shared by tile id, so cells with the same cellIds entry get one instance.
	 */
	private static Sprite2 getOrCreateSprite(int cell, boolean create) {
		Sprite2 sprite = sprites[cellIds[cell]];
		if ((create) && (sprite == null)) {
			sprites[cellIds[cell]] = (sprite = new Sprite2());
		}

		return sprite;
	}
}
