/*
 * Animated sprite whose frames are assembled from part tables in LevelData. setAnimation picks an
 * animation of animFile, stores its per-frame durations and their total in the frameData cursor
 * and hands it to CursorState; nextFrame moves the time position and steps the frame index across
 * duration boundaries, wrapping or stopping at the end. paintSprite draws each part of the current
 * frame after optional group swaps, flip and transpose bits and the slot-panel visibility rules,
 * as either an image cell or a solid rectangle.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {

	private static Graphics graphics;

	int animFile;
	int flipFlags;
	int animId;
	int renderFlags;
	int posX;
	int posY;
	int[][] frameData;

	public Sprite() {
		tempParts = new short[1][3];
		// -1 means no animation, and paintSprite and nextFrame then do nothing.
		animId = -1;
		frameData = new int[2][];

		// Cursor slots as used here: 0 rate, 1 loop flag, 3 direction, 4 time, 5 and 6 the
		// previous and next frame boundary, 7 frame count, 8 frame index, 11 total duration;
		// frameData[1] holds the durations.
		frameData[0] = new int[12];
	}

	public final Sprite setAnimation(int slot, int flip, boolean looping) {
		animId = slot;
		flipFlags = flip;
		if (slot != -1) {
			int[] durations = LevelData.animDurations[animFile][animId];
			int[] cursor = frameData[0];
			frameData[1] = durations;
			// Example: durations {3, 2, 5} give frame count 3 and total 10.
			cursor[7] = durations.length;
			cursor[11] = 0;
			for (int i = 0; i < cursor[7]; i++)
				cursor[11] += durations[i];
			cursor[1] = looping ? 1 : 0;
			cursor[0] = 1;
			cursor[2] = 0;
			CursorState.advance(frameData, 1);
		}
		return this;
	}

	public final void paintSprite(Graphics g) {
		graphics = g;
		if (animId != -1) {
			// single pass over the parts of the current frame
			for (short slot = LevelData.animFrames[animFile][animId][frameData[0][8]], k = 0; k >= 0; k--) {
				// Parts are drawn from the last index down, so part 0 is painted last and ends up
				// on top.
				for (int part = LevelData.partCounts[animFile][slot] - 1; part >= 0; part--) {
					short partId = LevelData.partCells[animFile][slot][part];
					short[][] parts;
					byte group;

					// With a mask group set for this file, a part id found in the group's sorted
					// ids is swapped for the entry at the same index in groupSwaps; other ids draw
					// unchanged.
					if ((group = LevelData.maskGroups[animFile][0]) != -1) {
						short[] groupParts = LevelData.groupIds[group];
						int found = -1;
						// binary search of the part among the group's sorted ids
						for (int low = 0, high = groupParts.length - 1; low <= high;) {
							int mid = low + high >> 1;
							short midVal;
							if ((midVal = groupParts[mid]) == partId) {
								found = mid;
								break;
							}
							if (partId < midVal)
								high = mid - 1;
							else
								low = mid + 1;
						}
						if (found == -1)
							fillPart(tempParts[0], partId);
						else
							fillPart(tempParts[0], LevelData.groupSwaps[group][found]);
						parts = tempParts;
					} else {
						fillPart(tempParts[0], partId);
						parts = tempParts;
					}
					for (int j = 0; j < parts.length; j++) {
						partId = parts[j][0];
						int packedPos = LevelData.partOffsets[animFile][slot][part];
						// packedPos holds signed x in the high half and signed y in the low half;
						// 0x0003FFFE gives x 3 and y -2.
						int drawX = 0 + (packedPos >> 16) + parts[j][1];
						int drawY = 0 + (short) packedPos + parts[j][2];
						int packedSize = LevelData.getCellSize(partId);
						// The cell size packs width in the high half and height in the low half,
						// both unsigned.
						int cellW = packedSize >>> 16;
						int cellH = packedSize & 0xffff;
						// Flip bit 2 mirrors x and bit 1 mirrors y, each using the cell size so
						// the cell lands on the other side: x 4 with width 10 becomes -14. Bit 4
						// then swaps the axes and the dimensions.
						if ((flipFlags & 2) != 0)
							drawX = -(drawX + cellW);
						if ((flipFlags & 1) != 0)
							drawY = -(drawY + cellH);
						if ((flipFlags & 4) != 0) {
							int swap = drawX;
							drawX = drawY;
							drawY = swap;
							swap = cellW;
							cellW = cellH;
							cellH = swap;
						}
						// The sprite position is added after flipping, so flips pivot on the
						// sprite's own origin.
						drawX += posX;
						drawY += posY;
						// With render flag 16, cell kinds 1 to 6 on animation file 0 are shown or hidden by
						// the slot panel counts; kinds 5 and 6 draw the panel sprite in place of
						// the cell.
						if ((renderFlags & 16) != 0) {
							boolean hidden = false;
							if (animFile == 0) {
								switch (LevelData.getCellKind(partId)) {
									case 1:
										hidden = SlotPanel.slotItems[1] == 0;
										break;
									case 2:
										hidden = SlotPanel.slotItems[0] == 0;
										break;
									case 3:
										hidden = SlotPanel.slotItems[1] != 0;
										if (animId == 1 && SlotPanel.findSlot(0) != -1)
											hidden = false;
										break;
									case 4:
										hidden = SlotPanel.slotItems[0] != 0;
										if (animId == 1 && SlotPanel.findSlot(0) != -1)
											hidden = false;
										break;
									case 5:
										if (SlotPanel.slotImages[1] != null)
											SlotPanel.slotImages[1].drawAt(graphics, drawX, drawY, 32 + 1);
										hidden = true;
										break;
									case 6:
										if (SlotPanel.slotImages[0] != null)
											SlotPanel.slotImages[0].drawAt(graphics, drawX, drawY, 32 + 1);
										hidden = true;
										break;
								}
							}
							if (hidden)
								continue;
						}
						// Ids below 388 are image cells. Their transform XORs the cell's stored
						// flags with the sprite's flips; when cellFlags >> 2 is 1, the sprite's
						// bits 1 and 2 trade places first, while bit 4 passes straight through.
						if (partId < 388) {
							byte cellFlags = LevelData.cellFlags[partId];
							int transform = cellFlags ^ (flipFlags & 4 | flipFlags << (cellFlags >> 2) & 2 | flipFlags >> (cellFlags >> 2) & 1);
							Sprite2 sprite = LevelData.findSprite(partId);
							sprite.drawAnchored(graphics, drawX, drawY, transform);
						} else {
							// plain colored rectangle
							int color;
							// Ids from 388 index rectColors, and -1 draws nothing.
							if ((color = LevelData.rectColors[partId - 388]) != -1) {
								graphics.setColor(color);
								graphics.fillRect(drawX, drawY, cellW, cellH);
							}
						}
					}
				}
			}
		}

		// Drops the Graphics reference so it is not kept between paints.
		graphics = null;
	}

	/**
	 * Time moves by amount times direction and rate, and each boundary passed advances cursor[8].
	 * Example: next boundary 3, durations {3, 2}, time reaching 4 moves to frame 1 with next
	 * boundary 5.
	 */
	public final void nextFrame(int amount) {
		if (animId != -1) {
			int[][] sequence = frameData;
			if (!CursorState.isFinished(sequence)) {
				int[] cursor;
				int direction = (cursor = sequence[0])[3];
				int step;
				if ((step = amount * (direction * cursor[0])) != 0) {
					cursor[4] += step;
					while (direction > 0 && cursor[4] >= cursor[6] || direction < 0 && cursor[4] <= cursor[6]) {
						if (cursor[8] == (direction > 0 ? cursor[7] - 1 : 0)) {
							if (cursor[1] == 1) {
								// A looping animation wraps time back by the total duration before
								// resetting the cursor.
								cursor[4] -= direction * cursor[11];
								CursorState.resetState(sequence, direction);
							} else {
								// A one-shot animation pins time at the total (forward) or 0
								// (backward) and stops.
								cursor[4] = direction > 0 ? cursor[11] : 0;
								break;
							}
							continue;
						}
						cursor[8] += direction;
						cursor[5] = cursor[6];
						cursor[6] += direction * sequence[1][cursor[8]];
					}
					CursorState.updateIndices(sequence);
				}
			}
		}
	}

	public final Sprite resetAnimation() {
		// Restarts the cursor keeping its current direction.
		CursorState.advance(frameData, frameData[0][3]);
		return this;
	}

	private static void fillPart(short[] array, short partId) {
		array[0] = partId;
		array[1] = 0;
		array[2] = 0;
	}

	/**
	 * Shared scratch holding one part id and its x and y adjustments, refilled by fillPart before
	 * every part is drawn.
	 */
	private static short[][] tempParts;
}
