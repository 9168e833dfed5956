import java.io.DataInputStream;

public final class LevelData {
	private static short[] rowWidths;
	private static byte[][] blobs;
	private static short[] tileIds;
	private static Sprite2[] sprites;
	private static byte[] tileFlags;
	private static short[] cellIds;
	static byte[] cellFlags;
	private static byte[] cellKinds;
	static int[] anchors;
	private static short[] anchorX;
	private static short[] anchorY;
	private static byte[] anchorKinds;
	private static short[] groupCounts;
	static short[][] groupXs;
	static short[][] groupYs;
	private static boolean[] loaded;
	private static short[] levelCounts;
	static byte[][] layerKinds;
	static short[][][] layerIdx;
	static int[][][] layerRects;
	private static short[] triggerCounts;
	private static short[][] triggerKinds;
	static short[][][] triggerIds;
	static int[][][] triggerCoords;
	private static byte[] maskCounts;
	private static boolean[][] maskDone;
	private static int[][][] maskBits;
	static byte[][] maskKinds;

	/**
	 * Runs once: the per-level tables are allocated at the end, so a non-null loaded array means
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

			LevelData.rowWidths = new short[7];

			for (int i = 0; i < LevelData.rowWidths.length; i++) {
				LevelData.rowWidths[i] = stream.readShort();
			}

			// The stream order is fixed: blobs, row widths, tile records (short id, byte flag),
			// cell records (short id, byte flag, byte kind), anchors, then groups. Changing any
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

			// Anchors act as extra cells numbered from 388 upward, so cell 388 is anchor 0 and
			// cell 389 is anchor 1.
			LevelData.anchors = new int[2];
			LevelData.anchorX = new short[LevelData.anchors.length];
			LevelData.anchorY = new short[LevelData.anchors.length];
			LevelData.anchorKinds = new byte[LevelData.anchors.length];

			for (int i = 0; i < LevelData.anchors.length; ++i) {
				LevelData.anchors[i] = stream.readInt();
				LevelData.anchorX[i] = stream.readShort();
				LevelData.anchorY[i] = stream.readShort();
				LevelData.anchorKinds[i] = stream.readByte();
			}

			LevelData.groupCounts = new short[4];
			LevelData.groupXs = new short[LevelData.groupCounts.length][];
			LevelData.groupYs = new short[LevelData.groupCounts.length][];

			for (short x = 0; x < LevelData.groupXs.length; x++) {
				short length = stream.readShort();
				LevelData.groupCounts[x] = length;
				LevelData.groupXs[x] = new short[length];
				LevelData.groupYs[x] = new short[LevelData.groupXs[x].length];

				for (int y = 0; y < LevelData.groupXs[x].length; y++) {
					LevelData.groupXs[x][y] = stream.readShort();
					LevelData.groupYs[x][y] = stream.readShort();
				}
			}

			// Every level table has 16 slots. A level index of 16 or more throws in loadLevel.
			LevelData.loaded = new boolean[16];
			LevelData.levelCounts = new short[16];
			LevelData.layerKinds = new byte[16][];
			LevelData.layerIdx = new short[16][][];
			LevelData.layerRects = new int[16][][];
			LevelData.triggerCounts = new short[16];
			LevelData.triggerKinds = new short[16][];
			LevelData.triggerIds = new short[16][][];
			LevelData.triggerCoords = new int[16][][];
			LevelData.maskCounts = new byte[16];
			LevelData.maskDone = new boolean[16][];
			LevelData.maskBits = new int[16][][];
			LevelData.maskKinds = new byte[16][];
			stream.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Reads a level's layers, triggers and masks once, then builds its sprites from mask 0. Read
	 * errors are swallowed, so a truncated stream leaves partly filled tables, and the level is
	 * still marked loaded.
	 */
	public static void loadLevel(int level, int ignored) {
		int x;
		int levelIndex = level;
		try {
			if (!LevelData.loaded[levelIndex]) {
				LevelData.loaded[levelIndex] = true;
				short length;
				int x1;
				DataInputStream stream = new DataInputStream(ResourceCache.openStream(levelIndex + 588579349));
				levelCounts[levelIndex] = length = stream.readShort();
				layerKinds[levelIndex] = new byte[length];
				layerIdx[levelIndex] = new short[length][];
				layerRects[levelIndex] = new int[length][];
				x1 = 0;

				while (x1 < length) {
					byte length2 = stream.readByte();
					layerKinds[levelIndex][x1] = length2;
					layerIdx[levelIndex][x1] = new short[length2];
					layerRects[levelIndex][x1] = new int[length2];

					for (x = 0; x < length2; ++x) {
						layerIdx[levelIndex][x1][x] = stream.readShort();
						// Two signed shorts are packed into one int, with the first in the high
						// half. The second is masked to 16 bits so that its sign bit does not
						// overwrite the first.
						layerRects[levelIndex][x1][x] = (stream.readShort() << 16) | (65535 & stream.readShort());
					}

					++x1;
				}

				short length2 = stream.readShort();
				LevelData.triggerCounts[level] = length2;
				triggerKinds[levelIndex] = new short[length2];
				triggerIds[levelIndex] = new short[length2][];
				triggerCoords[levelIndex] = new int[length2][];
				x1 = 0;

				while (x1 < length2) {
					byte length3 = stream.readByte();
					triggerKinds[levelIndex][x1] = length3;
					triggerIds[levelIndex][x1] = new short[length3];
					triggerCoords[levelIndex][x1] = new int[length3];

					for (x = 0; x < length3; ++x) {
						triggerIds[levelIndex][x1][x] = stream.readShort();
						// Trigger coordinates are stored scaled by 10, so a stored 12 becomes 120.
						triggerCoords[levelIndex][x1][x] = 10 * stream.readShort();
					}

					++x1;
				}

				byte length3 = stream.readByte();
				maskCounts[level] = length3;
				maskDone[levelIndex] = new boolean[length3];
				maskBits[levelIndex] = new int[length3][];
				maskKinds[levelIndex] = new byte[length3];
				x1 = 0;

				while (x1 < length3) {
					// Each mask is 13 ints, which is 416 bits, enough to cover all 388 cells.
					int[] bits = BitSetUtil.newBits(388);
					for (x = 0; x < 13; ++x) {
						bits[x] = stream.readInt();
					}

					maskBits[levelIndex][x1] = bits;
					maskKinds[levelIndex][x1] = stream.readByte();
					++x1;
				}

				stream.close();
			}
		} catch (Exception e) {
		}

		// This runs even when the level was already loaded or reading failed. In the failed case
		// maskDone may be null and the call throws.
		LevelData.computeReachable(level, 0);
	}

	/**
	 * Two passes over the cells in mask 0. Pass 0 counts the tile ids that have no image and
	 * preloads them as one batch. Pass 1 decodes each sprite whose flag bit is not yet set, then
	 * evicts the batch. A level with no masks throws on index 0.
	 */
	private static void computeReachable(int level, int ignored) {
		if (!LevelData.maskDone[level][0]) {
			LevelData.maskDone[level][0] = true;
			int[] uncached;
			int tileCount = 249;
			uncached = BitSetUtil.newBits(tileCount);

			int missingCount = 0;
			int[] resourceIds = null;

			for (int pass = 0; pass < 2; ++pass) {
				for (int x = 0; x < 388; ++x) {
					if (BitSetUtil.getBit(LevelData.maskBits[level][0], x)) {
						short id = LevelData.tileIds[LevelData.cellIds[x]];
						Sprite2 sprite = LevelData.getOrCreateSprite(x, true);
						byte flag = LevelData.cellFlags[x];
						byte flagBit = flag;
						byte[] data = null;
						// The flag is stored at bit flag+24 in packedInfo, so a set bit means this
						// orientation is already done and the cell is skipped.
						if ((sprite.packedInfo & (1 << (flagBit + 24))) == 0) {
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
								data = ResourceCache.loadBytes(LevelData.toCellId(id));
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
							resourceIds[count++] = LevelData.toCellId(x);
						}
					}

					ResourceCache.loadAll(resourceIds);
				}
			}
		}
	}

	/**
	 * Finds the row y of tile i by subtracting row widths until the remainder fits. Row y goes
	 * into the high 16 bits and the full index i, not the remainder, into the low bits. An i past
	 * the total of the widths reads past rowWidths.
	 */
	private static int toCellId(int i) {
		int y = 0;

		int x;
		for (x = i; x >= LevelData.rowWidths[y]; ++y) {
			x -= LevelData.rowWidths[y];
		}

		return 571343397 + ((y << 16) + i);
	}

	/**
	 * Returns the width in the high 16 bits and the height in the low bits. Cell flag bit 4 swaps
	 * the two for rotated cells. Cells below 388 need their sprite to exist already, otherwise
	 * this throws.
	 */
	static int getCellPos(int cell) {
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
			width = LevelData.anchorX[index];
			height = LevelData.anchorY[index];
		}

		return (width << 16) | height;
	}

	static int getCellKind(int cell) {
		return (cell < 388) ? LevelData.cellKinds[cell] : LevelData.anchorKinds[cell - 388];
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
