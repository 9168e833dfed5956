/*
 * Holds the play board as static state and drives it. loadLevelResources lays out 31 board
 * positions and, on its first call, allocates the slot arrays. initSprites loads the shared
 * images, and loadLevel parses a level stream into 18 slots and up to 30 Monster tiles, then
 * pre-renders the static board into offscreenImage. Slot data lives in parallel arrays indexed
 * 0-17, while input, scoring and drawing use board positions 10-18 and 20-28, which toSlotIndex
 * converts. handleKey, addScore and selectSlot update score, combos, slot flags and the turn
 * indicator, and drawColumns paints slot contents over the pre-rendered board. Because of what
 * each step reads, the call order is initSprites, then loadLevelResources, then loadLevel.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
    static int selectedIndex;
    /**
     * Screen anchor for each of 31 board positions: 0-9 run along the top row, 10-19 sit at half
     * the screen height, 20-29 at four fifths of it, and 30 sits one row height above position 19.
     */
    public static int[][] slotPositions;
    /**
     * Nine entries forming three groups of three, one group for each track value 2, 3 and 4 in
     * handleKey; a nonzero first entry in a group blocks further adds to it.
     */
    static int[] slotFlags;
    static int[] slotTimers;
    static int[] slotCounters;
    static int stageType;
    private static boolean hasBonus;
    public static int itemCount;
    public static int initialItems;
    public static int remainingItems;
    static int[] slotKinds;
    static int[] slotOverlays;
    /**
     * Packed per-slot fields: bits 0-7 hold the board position; bits 8-15 hold the index of the
     * row's n-th kinded slot, stored on the row's n-th entry, or 255 when unset; bits 16-19 hold
     * the slot's 1-based column among the kinded slots of its row.
     */
    static int[] slotBits;
    /**
     * Monster in each of the 18 slots, or null when the slot is empty; loadLevel clears all of
     * them.
     */
    public static Monster[] slotItems;
    static Vector messageList;
    static int listCursor;
    static int listOffset;
    static int prevListOffset;
    /**
     * Up to 30 Monsters read from the level's groups; loadLevel keeps and re-runs setup on
     * existing objects, creating one only where an entry is still null.
     */
    public static Monster[] tiles;
    static int highlightRow;
    /**
     * Set to -1 by loadLevel and restarted at 0 by addScore whenever the score actually changes.
     */
    static int comboTimer;
    public static int score;
    public static int bonusThresholdLow;
    public static int bonusThresholdHigh;
    public static int columnCount;
    /**
     * lastKey and repeatCount track repeats of the same key code for comboType 0 in addScore;
     * pressStreak is the separate running streak for comboType 1.
     */
    private static int lastKey;
    private static int repeatCount;
    public static int pressStreak;
    /**
     * Indexed by the slotIndex passed to addScore; its 23 entries cover slots 0-17 and also extra
     * ids such as 20 and 21, which handleKey uses.
     */
    static int[] slotDelays;
    static char[][] labelChars;
    static char[][] subLabelChars;
    static Sprite[] buttons;
    static int[] buttonFlags;
    public static int activeSlot;
    static int[] itemKeys;
    static int[] itemTypes;
    static int[] itemLevels;
    static int[] effectIds;
    /**
     * While nonzero, type 9 events in handleKey ignore slot tracks and can only clear this lock.
     */
    static int inputLocked;
    public static int gamePhase;
    static int phaseTimer;
    private static Sprite2 backdrop;
    private static Sprite2 digitSprite;
    private static Sprite2 labelShadow;
    private static Sprite2 arrowSprite;
    private static Sprite2 emptySlotSprite;
    private static Sprite2[] markerSprites;
    private static Sprite boardFrame;
    static Sprite2 bannerSprite;
    static Sprite2 hintSprite;
    static Sprite2 countdownFont;
    static Sprite leftButton;
    static Sprite rightButton;
    private static Sprite2 tickSprite;
    static Sprite2 starSprite;
    static Sprite scoreFrame;
    private static Sprite2 titleSprite;
    private static Sprite2 heartSprite;
    private static Sprite2 bombSprite;
    static Sprite2 flagSprite;
    static Sprite2 coinSprite;
    static Sprite comboButton;
    public static Sprite2[] kindSprites;
    public static Sprite2 pauseSprite;
    public static Sprite2 soundSprite;
    public static Sprite2 musicSprite;
    public static Sprite2 vibrationSprite;
    public static Sprite2 iconSprite;
    public static Sprite2[] overlaySprites;
    public static Sprite promptFrame;
    static Sprite2 digitFont;
    static Sprite2[] tileSprites;
    static Sprite turnIndicator;
    static Sprite titleFrame;
    static Sprite nextButton;
    static Sprite prevButton;
    static Sprite menuBar;
    static Sprite resultPanel;
    private static Sprite2 cursorSprite;
    /**
     * Set by handleKey type 30 to the distance from position 30 to the right screen edge.
     */
    static int offsetX;
    public static Sprite2 titleText;
    public static Sprite2 subtitleText;
    public static int rowHeight;
    public static int colWidth;
    static int gridLeft;
    /**
     * Width of one glyph, since digitFont is a strip of 13 glyphs side by side.
     */
    static int digitWidth;
    static int digitHeight;
    public static int buttonWidth;
    public static int countdownHeight;
    static int hintHeight;
    static int heartWidth;
    static int heartHeight;
    static int titleWidth;
    static int bombHeight;
    static int flagHeight;
    static int maxSpriteHeight;
    /**
     * Width of the six hearts that paintBoard draws in a row.
     */
    static int rowSpan;
    public static int panelWidth;
    public static int panelHeight;
    /**
     * Level whose backdrop and label images are loaded; a value of -1 on entry to
     * loadLevelResources also triggers the one-time array allocation.
     */
    public static int loadedLevel;
    public static boolean isFirstLevel;
    public static Image offscreenImage;
    private static Graphics offscreenGraphics;
    /**
     * Zero means no event is pending; scheduleBonus keeps the earliest requested value.
     */
    static int nextEventTick;
    static int hintMode;
    
    /**
     * Resets per-level state, reads the level stream, then rebuilds buttons, the level message and
     * the pre-rendered board. It writes arrays and offscreenGraphics that only loadLevelResources
     * allocates, so that call must come first.
     */
    public static void loadLevel(int levelId) {
        KeyHandler.clearKeyQueue();
        stageType = 0;
        hasBonus = false;
        for (int i = 0; i < 9; i++) {
            slotFlags[i] = 0;
            slotCounters[i] = 0;
            slotTimers[i] = 0;
        }
        highlightRow = -1;
        comboTimer = -1;
        itemCount = 0;
        messageList.removeAllElements();
        listCursor = -1;
        // All three list indices start at -1, so no list entry is selected and no scroll is
        // recorded.
        prevListOffset = listOffset = listCursor = -1;
        selectedIndex = -1;
        for (int i = 0; i < 18; i++) {
            // Sets bits 8-15 of every slot to 255, so row entries past the last kinded slot keep
            // an unset marker; the loop after parsing overwrites only the used entries.
            slotBits[i] |= 65280;
        }
        for (int i = 0; i < labelChars.length; i++) {
            labelChars[i] = null;
        }
        GraphicsUtil.clearArray(itemKeys, 0);
        GraphicsUtil.clearArray(buttonFlags, 0);
        // Level 0 runs the tutorial script: handleKey and loadLevel check this flag before
        // advancing or loading LevelState.
        isFirstLevel = levelId == 0;

        DataInputStream in = new DataInputStream(
                ResourceCache.openStream(levelId + 587530502));
        
        // Stream order: two unsigned shorts for the bonus thresholds, a byte for stageType, a
        // short for maxHealth, a byte for columnCount, 18 slot bytes, the item list, then the tile
        // groups. A read failure jumps to the catch, keeping the values read so far, and the
        // resets after the try still run.
        try {
            bonusThresholdLow = in.readUnsignedShort();
            bonusThresholdHigh = in.readUnsignedShort();
            stageType = in.readUnsignedByte();
            PlayerState.maxHealth = in.readUnsignedShort();
            columnCount = in.readUnsignedByte();
            
            // Six rows of three slots: slots 0-8 map to board positions 10-18 and slots 9-17 to
            // positions 20-28.
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 3; j++) {
                    slotOverlays[i * 3 + j] = -1;
                    int kind;
                    // Byte values under 4 are slot kinds. Values of 4 or more leave the slot
                    // without a kind and give it overlay index kind - 4.
                    if ((kind = in.readByte()) < 4) {
                        slotKinds[i * 3 + j] = kind;
                    } else {
                        slotKinds[i * 3 + j] = -1;
                        slotOverlays[i * 3 + j] = kind - 4;
                    }
                }
            }
            
            // Compacts each row's kinded slots. For example, if row 1 (slots 3, 4, 5) has kinds
            // -1, 2, 2, then slot 4 gets column 1 and slotBits[3] records 4; slot 5 gets column 2
            // and slotBits[4] records 5; slot 3 gets nothing.
            int columnInRow = 0;
            for (int i = 0; i < 18; i++) {
                int rowSlot = i / 3 * 3 + columnInRow;
                if (slotKinds[i] != -1) {
                    slotBits[i] = GraphicsUtil.packBits(slotBits[i], 983040, 16, columnInRow + 1);
                    slotBits[rowSlot] = GraphicsUtil.packBits(slotBits[rowSlot], 65280, 8, i);
                    columnInRow++;
                }
                if (i % 3 == 2) {
                    columnInRow = 0;
                }
                slotItems[i] = null;
                // the low byte holds the board position of the slot
                slotBits[i] = GraphicsUtil.packBits(slotBits[i], 255, 0, (i < 9 ? i + 10 : i + 10 + 1));
            }
            
            // itemTypes, itemKeys and itemLevels each hold four entries.
            int numItems = in.readUnsignedByte();
            for (int i = 0; i < numItems; i++) {
                itemTypes[i] = in.readUnsignedByte();
                itemKeys[i] = in.readInt();
                itemLevels[i] = in.readUnsignedByte();
            }
            
            // Each group has a shared threshold followed by count entries, and each entry is a
            // kind byte, an int value, a bonus byte and an extra byte.
            int numGroups = in.readUnsignedByte();
            int slotIndex = 0;
            for (int g = 0; g < numGroups; g++) {
                int threshold = in.readInt();
                int count = in.readUnsignedByte();
                for (int j = 0; j < count; j++) {
                    int kind = in.readUnsignedByte();
                    int value = in.readInt();
                    int bonus = in.readUnsignedByte();
                    int extra = in.readUnsignedByte();
                    // Past 30 tiles the entry has still been read, so the stream stays in step,
                    // and its bonus byte still sets hasBonus, but no tile is kept.
                    if (slotIndex >= 30) {
                        slotIndex++;
                        if (bonus > 0) {
                            hasBonus = true;
                        }
                    } else {
                        if (tiles[slotIndex] == null) {
                            tiles[slotIndex] = new Monster();
                        }
                        tiles[slotIndex].setup(kind, value, threshold, bonus, extra);
                        itemCount++;
                        slotIndex++;
                        if (bonus > 0) {
                            hasBonus = true;
                        }
                    }
                }
            }
            
            // Both counters start at the number of tiles actually stored, at most 30.
            initialItems = itemCount;
            remainingItems = itemCount;
            in.close();
        } catch (Exception e) {
            // Ignored
        }
        
        SlotPanel.resetSlots();
        selectSlot(-1);
        PlayerState.reset();
        // Any key code other than -2 then starts a fresh repeat count on the first comboType 0
        // score.
        lastKey = -2;
        repeatCount = 0;
        pressStreak = 0;
        score = 0;
        GraphicsUtil.clearFlags();
        IntQueue.clear(effectIds);
        inputLocked = 0;
        gamePhase = 0;
        phaseTimer = 0;
        
        // Creates a fresh Sprite per slot each level, one row height above the slot's board
        // position; the extra entry 18 sits above position 4, where PlayerState.bodySprite is
        // placed too.
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new Sprite();
            buttons[i].animFile = 14;
            if (i == 18) {
                buttons[i].posX = slotPositions[4][0];
                buttons[i].posY = slotPositions[4][1] - rowHeight;
            } else {
                int position = GraphicsUtil.extractBits(slotBits[i], 255, 0);
                buttons[i].posX = slotPositions[position][0];
                buttons[i].posY = slotPositions[position][1] - rowHeight;
            }
        }
        
        LevelState.active = 0;
        LevelState.currentMessage = null;
        
        // Only levels below 25 look up an intro message, and an empty string is treated as having
        // none.
        if (levelId < 25) {
            LevelState.currentMessage = ResourceCache.getString(levelId + 570360213);
            if (LevelState.currentMessage.equals("")) {
                LevelState.currentMessage = null;
            }
        }
        
        // The 17 tutorial strings are loaded on the first visit and then kept, and the script
        // restarts from its first line.
        if (isFirstLevel) {
            LevelState.textIndex = 0;
            LevelState.actorIndex = 0;
            LevelState.actionMask = 0;
            LevelState.phase = 0;
            LevelState.stepType = 0;
            LevelState.stepCount = 0;
            LevelState.waiting = false;
            if (LevelState.messages == null) {
                LevelState.messages = GraphicsUtil.loadStrings(570360136, 17);
            }
            LevelState.currentMessage = LevelState.messages[LevelState.textIndex];
        }
        
        if (LevelState.currentMessage != null) {
            LevelState.initLevel();
        }
        
        // Pre-renders the static board once per level into offscreenImage, so the slot and overlay
        // layout must be final before this point.
        paintBoard(offscreenGraphics);
    }

    /**
     * Returns whether the event was accepted. Type 4 resets PlayerState in mode 3 or otherwise
     * removes an item; type 9 adds an item for the track of the Monster at position slotKind; type
     * 30 scores and moves to phase 3; any other type is read as a board position whose Monster
     * gets attemptAction.
     */
    public static boolean handleKey(int type, int slotKind) {
        boolean result = false;
        // Stays -1 unless type is a board position in 10-18 or 20-28, so the final branch does
        // nothing for other types.
        int slotIndex = toSlotIndex(type);
        if (type == 4) {
            if (PlayerState.mode == 3) {
                PlayerState.reset();
            } else {
                SlotPanel.removeItem(1, true);
                result = true;
                if (isFirstLevel) {
                    LevelState.advance(1);
                }
            }
        } else if (type == 9) {
            // When input is locked, slotItems is never indexed, which lets the unlock case pass
            // Integer.MIN_VALUE as slotKind.
            int slotType = inputLocked != 0 ? -1 : slotItems[toSlotIndex(slotKind)].track;
            if (slotType != -1) {
                if (slotType == 5) {
                    result = SlotPanel.addItem(slotType, 0);
                    if (result) {
                        slotItems[toSlotIndex(slotKind)].invulnerable = true;
                    }
                } else {
                    // Tracks 2, 3 and 4 map to the slotFlags groups starting at 0, 3 and 6.
                    int pos = (slotType - 2) * 3;
                    if (slotFlags[pos] != 0) {
                        result = false;
                    } else {
                        result = SlotPanel.addItem(slotType, 0);
                        if (result) {
                            // Shifts later entries one place toward the group start, for at most
                            // two steps and stopping at a -1 entry, then stamps 3000 on the last
                            // entry reached. For example, with track 3 and no -1 entries, flags[3]
                            // takes flags[4], flags[4] takes flags[5], and flags[5] becomes 3000.
                            for (int k = 0; k < 2 && slotFlags[pos + 1] != -1; k++) {
                                slotFlags[pos] = slotFlags[pos + 1];
                                slotCounters[pos] += maxSpriteHeight;
                                slotTimers[pos] = 1000;
                                pos++;
                            }
                            slotFlags[pos] = 3000;
                        }
                    }
                }
            } else if (slotKind == Integer.MIN_VALUE && inputLocked != 0) {
                inputLocked = 0;
                GraphicsUtil.flags[2] = 0;
                // comboType 2 gives streak 0, so this always adds exactly 200 and labels display
                // id 20.
                addScore(20, 2, 0, 200);
            } else {
                result = false;
            }
        } else if (type == 30) {
            GraphicsUtil.flags[3] = 0;
            addScore(21, 2, 0, 200);
            // Phase 3 shows the next and previous buttons on frame 0, whereas startGame uses frame
            // 2 and phase 1.
            gamePhase = 3;
            nextButton.setAnimation(8, 0, true);
            prevButton.setAnimation(7, 0, true);
            offsetX = GameMain.screenWidth - slotPositions[30][0];
            GraphicsUtil.flags[6] = 2000;
            if (isFirstLevel) {
                LevelState.advance(4);
            }
        } else {
            result = false;
            if (slotIndex != -1 && slotItems[slotIndex] != null) {
                if (slotItems[slotIndex].attemptAction()) {
                    result = true;
                    // The tutorial advances only when the acted-on Monster's state reports a
                    // second slot.
                    if (Monster.hasSecondSlot(slotItems[slotIndex].state) && isFirstLevel) {
                        LevelState.advance(1);
                    }
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Moves listCursor by direction through messageList with wrap-around, keeping it inside a
     * five-row window that starts at listOffset. With 8 entries, stepping back from 0 lands on 7
     * with offset 3, and stepping forward from 7 lands on 0 with offset 0.
     */
    static void moveSelection(int direction) {
        if (messageList.size() == 0) {
            return;
        }
        prevListOffset = listOffset;
        Monster.emptySprite.resetAnimation();
        if ((listCursor += direction) < 0) {
            listCursor = messageList.size() - 1;
            listOffset = Math.max(0, listCursor + 1 - 5);
            // Copying the new offset here stops a wrap-around from counting as a scroll below.
            prevListOffset = listOffset;
        } else if (listCursor >= messageList.size()) {
            listCursor = 0;
            listOffset = 0;
            prevListOffset = 0;
        } else if (listCursor < listOffset) {
            // Moving above the window makes the cursor the top row, since cursor exceeds cursor -
            // 4.
            listOffset = Math.max(listCursor, listCursor + 1 - 5);
        } else if (listCursor - listOffset + 1 >= Math.min(messageList.size(), 5)) {
            listOffset = Math.max(0, listCursor + 1 - 5);
        }
        // flags[4] is set to 500 only when the window actually scrolled.
        if (prevListOffset != listOffset) {
            GraphicsUtil.flags[4] = 500;
        }
    }

    /**
     * Looks at the slot before or after position and returns the neighbour's Monster type, -1 for
     * an empty neighbour of the same non-empty kind, or -2 otherwise. A found neighbour also gets
     * countDownHits with this monster's type.
     */
    static int findNeighborSlot(int position, Monster monster, boolean ignorePlacement) {
        int result = -2;
        int neighbor;
        // The neighbor / 9 test keeps the neighbour in the same half: from slot 8, the next slot 9
        // gives 1, not 0, and from slot 17, the next slot 18 is rejected before slotKinds is read.
        if ((neighbor = ignorePlacement ? position - 1 : position + 1) >= 0 && neighbor / 9 == position / 9 && slotKinds[position] == slotKinds[neighbor]) {
            if (slotItems[neighbor] != null) {
                result = slotItems[neighbor].type;
                slotItems[neighbor].countDownHits(monster.type);
            } else if (slotKinds[neighbor] != -1) {
                result = -1;
            }
        }
        return result;
    }

    /**
     * Enters phase 1, sets flags[6] to 2000 and flags[3] to 8000, shows the button animations on
     * frame 2, and refreshes the turn indicator.
     */
    public static void startGame() {
        GraphicsUtil.flags[6] = 2000;
        nextButton.setAnimation(8, 2, true);
        prevButton.setAnimation(7, 2, true);
        gamePhase = 1;
        GraphicsUtil.flags[3] = 8000;
        updateTurnIndicator();
        SlotPanel.checkReset();
    }

    /**
     * -1 hides the turn indicator below the screen. A board position whose Monster is not in state
     * 5 is skipped by recursing on the next id polled from effectIds; any other value becomes
     * activeSlot.
     */
    static void selectSlot(int slotIndex) {
        if (slotIndex == -1) {
            turnIndicator.setAnimation(6, 0, false);
            turnIndicator.posX = 1;
            turnIndicator.posY = GameMain.screenHeight;
            activeSlot = slotIndex;
        } else {
            int index;
            if ((index = toSlotIndex(slotIndex)) != -1 && (index == -1 || slotItems[index].state != 5)) {
                selectSlot(IntQueue.poll(effectIds));
            } else {
                // When nothing was active, only the animation changes and the indicator keeps its
                // last position; otherwise it moves to 6 pixels below the position's anchor.
                if (activeSlot == -1) {
                    turnIndicator.setAnimation(2, 0, false);
                } else {
                    turnIndicator.posX = slotPositions[slotIndex][0];
                    turnIndicator.posY = slotPositions[slotIndex][1] + 6;
                    turnIndicator.setAnimation(3, 0, false);
                }
                activeSlot = slotIndex;
            }
        }
    }

    /**
     * Switches to animation 7 only while no slot is active and only if it is not already playing.
     */
    public static void updateTurnIndicator() {
        if (activeSlot == -1 && turnIndicator.animId != 7) {
            turnIndicator.setAnimation(7, 0, false);
        }
    }

    /**
     * Adds baseScore times (1 + streak), clamps the total at zero, and records a floating label
     * for display id slotIndex. It also updates combo buttons, player health and bonus scheduling.
     * comboType 0 counts repeats of keyCode, comboType 1 uses pressStreak, and other values give
     * streak 0.
     */
    public static void addScore(int slotIndex, int comboType, int keyCode, int baseScore) {
        int streak = 0;
        int previousScore = score;
        if (comboType == 0) {
            if (lastKey == keyCode) {
                repeatCount++;
            } else {
                lastKey = keyCode;
                repeatCount = 0;
            }
            streak = repeatCount;
        } else if (comboType == 1) {
            streak = pressStreak;
            pressStreak++;
        }
        // For example, baseScore 200 with streak 2 gives 600 points, labelled "+600" with
        // sub-label "*3".
        int points = baseScore + baseScore * streak;
        int animation = -1;
        // Streak 1 plays animation 2, streaks 2-4 play animation 0, and 5 or more play animation
        // 1.
        if (streak == 1) {
            animation = 2;
        } else if (streak > 1 && streak < 5) {
            animation = 0;
        } else if (streak >= 5) {
            animation = 1;
        }
        if (animation != -1) {
            int buttonIndex = -1;
            // Ids 0-17 animate their own button and ids 18 and 19 share button 18; higher ids such
            // as 20 and 21 animate none.
            if (slotIndex < 18) {
                buttonIndex = slotIndex;
            } else if (slotIndex == 18 || slotIndex == 19) {
                buttonIndex = 18;
            }
            if (buttonIndex != -1) {
                buttons[buttonIndex].setAnimation(animation, 0, false);
                buttonFlags[buttonIndex] = 1;
            }
        }
        int scoreBefore = score;
        // The score never drops below zero, so a negative award can take away less than its
        // points.
        score = Math.max(0, score + points);
        slotDelays[slotIndex] = streak > 0 ? 1500 : 1000;
        StringBuffer label = new StringBuffer();
        if (points > 0) {
            label.append('+');
        }
        label.append(points);
        labelChars[slotIndex] = label.toString().toCharArray();
        if (streak > 0) {
            subLabelChars[slotIndex] = new StringBuffer().append(String.valueOf('*')).append(String.valueOf(streak + 1)).toString().toCharArray();
        } else {
            subLabelChars[slotIndex] = null;
        }
        // The combo button uses animation 8 once the score is at or above the high threshold.
        if (score != scoreBefore) {
            comboTimer = 0;
            if (score >= bonusThresholdHigh) {
                comboButton.setAnimation(8, 0, false);
            } else {
                comboButton.setAnimation(0, 0, false);
            }
        }
        // Any streak grants a flat 20 to PlayerState, whereas a streak-free loss passes its
        // negative points on.
        if (streak > 0) {
            PlayerState.applyDelta(20);
        } else if (points < 0) {
            PlayerState.applyDelta(points);
        }
        // Each threshold schedules its event only on the call that crosses it from below.
        if (previousScore < bonusThresholdLow && score >= bonusThresholdLow) {
            scheduleBonus(184549872);
        }
        if (previousScore < bonusThresholdHigh && score >= bonusThresholdHigh) {
            scheduleBonus(184549871);
        }
    }

    /**
     * Row 0 covers positions below 10, row 1 covers 10-19 plus position 30, and row 2 covers the
     * rest.
     */
    public static int getRowType(int slot) {
        int row;
        if (slot < 10) {
            row = 0;
        } else if (slot < 20) {
            row = 1;
        } else {
            row = 2;
        }
        if (slot == 30) {
            row = 1;
        }
        return row;
    }

    /**
     * Searches outward from startSlot, forward first and then backward at each distance, for a
     * position in rowType that is either no slot or a slot with neither kind nor overlay. It
     * returns startSlot unchanged if the search leaves the row on both sides. Positions 0-9, 19,
     * 29 and 30 map to no slot, so they count as free.
     */
    public static int findFreeSlot(int startSlot, int rowType) {
        int offset = 0;
        do {
            int forward;
            if (getRowType(startSlot + offset) == rowType && ((forward = toSlotIndex(startSlot + offset)) == -1 || slotKinds[forward] == -1 && slotOverlays[forward] == -1)) {
                startSlot += offset;
                return startSlot;
            }
            int backward;
            if (getRowType(startSlot - offset) == rowType && ((backward = toSlotIndex(startSlot - offset)) == -1 || slotKinds[backward] == -1 && slotOverlays[backward] == -1)) {
                startSlot -= offset;
                return startSlot;
            }
            offset++;
        } while (getRowType(startSlot + offset) == rowType || getRowType(startSlot - offset) == rowType);
        return startSlot;
    }

    // Maps board positions 10-18 and 20-28 to slot indices 0-17, anything else to -1.
    public static int toSlotIndex(int posIndex) {
        int index = -1;
        if (posIndex >= 10 && posIndex < 19) {
            index = posIndex - 10;
        } else if (posIndex >= 20 && posIndex < 29) {
            index = posIndex - 20 + 9;
        }
        return index;
    }

    public static int getSlotKind(int posIndex) {
        int index;
        int kind;
        if ((index = toSlotIndex(posIndex)) != -1 && slotItems[index] != null) {
            kind = slotItems[index].state;
        } else {
            kind = -1;
        }
        return kind;
    }

    public static Monster getSlotItem(int posIndex) {
        int index;
        Monster item;
        if ((index = toSlotIndex(posIndex)) != -1 && slotItems[index] != null) {
            item = slotItems[index];
        } else {
            item = null;
        }
        return item;
    }

    /**
     * For example, with 184549872 pending, a request for 184549871 replaces it, while a larger
     * value would be ignored.
     */
    public static void scheduleBonus(int tick) {
        if (nextEventTick == 0) {
            nextEventTick = tick;
        } else {
            nextEventTick = Math.min(tick, nextEventTick);
        }
    }

    /**
     * Loads every image and sprite the board uses and derives their sizes, raising
     * TextPanel.progressPercent through 55, 75, 95 and 100. It then clears ResourceCache.cache and
     * requests garbage collection.
     */
    public static void initSprites() {
        ScoreTable.loadDelays();
        arrowSprite = new Sprite2((ResourceReader.readResource(570884619)));
        emptySlotSprite = new Sprite2((ResourceReader.readResource(570884610)));
        boardFrame = new Sprite();
        boardFrame.animFile = 13;
        boardFrame.setAnimation(0, 0, false);
        markerSprites = GraphicsUtil.loadSprites(570884555, 10);
        TextPanel.progressPercent = 55;
        bannerSprite = new Sprite2((ResourceReader.readResource(570884575)));
        hintSprite = new Sprite2((ResourceReader.readResource(570884581)));
        countdownFont = new Sprite2((ResourceReader.readResource(570884576)));
        leftButton = new Sprite();
        leftButton.animFile = 12;
        leftButton.setAnimation(1, 0, false);
        rightButton = new Sprite();
        rightButton.animFile = 12;
        rightButton.setAnimation(1, 2, false);
        tickSprite = new Sprite2((ResourceReader.readResource(570884577)));
        starSprite = new Sprite2((ResourceReader.readResource(570884582)));
        scoreFrame = new Sprite();
        scoreFrame.animFile = 12;
        scoreFrame.setAnimation(9, 0, false);
        scoreFrame.posY = GameMain.screenHeight - 1;
        titleSprite = new Sprite2((ResourceReader.readResource(570884583)), 5);
        heartSprite = new Sprite2((ResourceReader.readResource(570884584)));
        bombSprite = new Sprite2((ResourceReader.readResource(570884585)));
        flagSprite = new Sprite2((ResourceReader.readResource(570884586)));
        coinSprite = new Sprite2((ResourceReader.readResource(570884587)));
        comboButton = new Sprite();
        comboButton.animFile = 12;
        TextPanel.progressPercent += 20;
        kindSprites = GraphicsUtil.loadSprites(570884526, 4);
        pauseSprite = new Sprite2((ResourceReader.readResource(570884543)));
        soundSprite = new Sprite2((ResourceReader.readResource(570884548)));
        musicSprite = new Sprite2((ResourceReader.readResource(570884549)));
        vibrationSprite = new Sprite2((ResourceReader.readResource(570884550)));
        iconSprite = new Sprite2((ResourceReader.readResource(570884551)));
        digitFont = new Sprite2((ResourceReader.readResource(570884612)));
        tileSprites = GraphicsUtil.loadSprites(570884565, 10);
        cursorSprite = new Sprite2((ResourceReader.readResource(570884542)));
        menuBar = new Sprite();
        menuBar.animFile = 15;
        menuBar.setAnimation(2, 0, true);
        resultPanel = new Sprite();
        resultPanel.animFile = 15;
        resultPanel.setAnimation(1, 0, true);
        PlayerState.headSprite = new Sprite();
        PlayerState.headSprite.animFile = 15;
        PlayerState.headSprite.setAnimation(3, 0, true);
        TextPanel.progressPercent += 20;
        digitWidth = digitFont.getWidth() / 13;
        digitHeight = digitFont.getHeight();
        buttonWidth = countdownFont.getWidth();
        countdownHeight = countdownFont.getHeight();
        hintHeight = hintSprite.getHeight();
        heartWidth = heartSprite.getWidth();
        heartHeight = heartSprite.getHeight();
        titleWidth = titleSprite.getWidth();
        bombHeight = bombSprite.getHeight();
        flagHeight = flagSprite.getHeight();
        // Tallest of the music, sound and vibration icons; handleKey adds it to slotCounters for
        // each shifted flag.
        maxSpriteHeight = Math.max(Math.max(musicSprite.getHeight(), soundSprite.getHeight()), vibrationSprite.getHeight());
        rowSpan = heartWidth * 6;
        // Places leftButton six and a half button widths from the right edge and rightButton half
        // a width from it, both vertically centred on the bottom countdown strip.
        leftButton.posX = GameMain.screenWidth - (buttonWidth * 6 + (buttonWidth >> 1));
        leftButton.posY = GameMain.screenHeight - (countdownHeight >> 1);
        rightButton.posX = GameMain.screenWidth - (buttonWidth >> 1);
        rightButton.posY = leftButton.posY;
        PlayerState.bodySprite = new Sprite();
        PlayerState.tailSprite = new Sprite();
        PlayerState.tailSprite.animFile = 11;
        PlayerState.footSprite = new Sprite();
        PlayerState.footSprite.animFile = 14;
        turnIndicator = new Sprite();
        turnIndicator.animFile = 9;
        titleFrame = new Sprite();
        titleFrame.animFile = 15;
        titleFrame.setAnimation(0, 0, true);
        nextButton = new Sprite();
        nextButton.animFile = 15;
        prevButton = new Sprite();
        prevButton.animFile = 15;
        promptFrame = new Sprite();
        promptFrame.animFile = 13;
        overlaySprites = new Sprite2[2];
        titleText = new Sprite2((ResourceReader.readResource(570884553)), 77);
        subtitleText = new Sprite2((ResourceReader.readResource(570884554)), 105);
        // Addition binds tighter than the shift, so a title width of 40 adds (40 + 2) * 2 = 84 to
        // panelWidth.
        panelWidth += titleText.getWidth() + 2 << 1;
        panelHeight = (titleText.getHeight() + 2 << 1) + BitmapFont.lineSpacing;
        TextPanel.progressPercent = 100;
        Monster.loadAssets();
        TextPanel.progressPercent = 100;
        ResourceCache.cache.clear();
        System.gc();
    }
    
    /**
     * Does nothing if levelIndex is already loaded. Otherwise it reloads the backdrop, label
     * images and overlays, recomputes the grid metrics, and on the first call allocates the board
     * arrays and lays out positions. It reads iconSprite, promptFrame and overlaySprites, so
     * initSprites must run first.
     */
    public static void loadLevelResources(int levelIndex) {
        if (loadedLevel != levelIndex) {
            backdrop = new Sprite2((ResourceReader.readResource(levelIndex + 570818905)));
            digitSprite = new Sprite2((ResourceReader.readResource(levelIndex + 570818910)));
            labelShadow = new Sprite2((ResourceReader.readResource(levelIndex + 570818915)));
            colWidth = digitSprite.getWidth();
            // rowHeight stacks the shadow over the digit image, matching the pair that drawLabel
            // draws.
            rowHeight = digitSprite.getHeight() + labelShadow.getHeight();
            gridLeft = GameMain.screenWidth - colWidth * 3 - (iconSprite.getWidth() + 1);
            // The low 24 bits of each keyPairs entry select an overlay resource.
            int firstOverlay = ScoreTable.keyPairs[levelIndex][0] & 16777215;
            overlaySprites[0] = new Sprite2((ResourceReader.readResource(firstOverlay + 570884530)));
            int secondOverlay = ScoreTable.keyPairs[levelIndex][1] & 16777215;
            // a high byte of 1 selects an animation of the prompt frame instead of an image
            if ((ScoreTable.keyPairs[levelIndex][1] & -16777216) == 16777216) {
                promptFrame.setAnimation(secondOverlay, 0, true);
                overlaySprites[1] = null;
            } else {
                overlaySprites[1] = new Sprite2((ResourceReader.readResource(secondOverlay + 570884530)));
            }
            // Array sizes fix the board at 18 slots, 31 positions, 19 buttons and 23 label ids for
            // every later level.
            if (loadedLevel == -1) {
                slotKinds = new int[18];
                slotOverlays = new int[18];
                slotBits = new int[18];
                slotDelays = new int[23];
                labelChars = new char[slotDelays.length][];
                subLabelChars = new char[slotDelays.length][];
                buttons = new Sprite[19];
                buttonFlags = new int[19];
                slotFlags = new int[9];
                slotTimers = new int[9];
                slotCounters = new int[9];
                slotPositions = new int[31][2];
                
                for (int i = 0; i < 10; i++) {
                    // With colWidth 20, position 3 gets x = 60 + 10 + 2 = 72; the top row sits at
                    // y = 19 + rowHeight + 2, and on a 320-pixel screen the other two rows sit at
                    // 160 and 256.
                    slotPositions[i][0] = colWidth * i + (colWidth >> 1) + 2;
                    slotPositions[i][1] = Math.max(19, 18) + rowHeight + 2;
                    slotPositions[i + 10][0] = slotPositions[i][0];
                    slotPositions[i + 10][1] = GameMain.screenHeight * 50 / 100;
                    slotPositions[i + 20][0] = slotPositions[i][0];
                    slotPositions[i + 20][1] = GameMain.screenHeight * 80 / 100;
                }
                
                slotPositions[30][0] = slotPositions[19][0];
                slotPositions[30][1] = slotPositions[19][1] - rowHeight;
                messageList = new Vector();
                slotItems = new Monster[18];
                tiles = new Monster[30];
                effectIds = IntQueue.createBuffer(6);
                itemKeys = new int[4];
                itemTypes = new int[4];
                itemLevels = new int[4];
                titleFrame.posX = slotPositions[9][0] - 24;
                titleFrame.posY = slotPositions[9][1] - (rowHeight >> 1);
                nextButton.posY = slotPositions[30][1];
                prevButton.posY = slotPositions[30][1];
                menuBar.posX = slotPositions[9][0];
                menuBar.posY = slotPositions[9][1] - rowHeight;
                resultPanel.posX = slotPositions[30][0];
                resultPanel.posY = slotPositions[30][1];
                PlayerState.bodySprite.posX = slotPositions[4][0];
                PlayerState.bodySprite.posY = slotPositions[4][1] - rowHeight;
                PlayerState.tailSprite.posX = PlayerState.bodySprite.posX;
                PlayerState.tailSprite.posY = PlayerState.bodySprite.posY;
                PlayerState.footSprite.posX = PlayerState.bodySprite.posX;
                PlayerState.footSprite.posY = PlayerState.bodySprite.posY;
                
                // When the room between the top row at position 4 and the top of the middle row is
                // below Monster.yOffset, the head is moved beside the body; otherwise it is placed
                // half a cell right of and half a row below the body.
                if (slotPositions[19][1] - rowHeight - slotPositions[4][1] < Monster.yOffset) {
                    PlayerState.headSprite.posX = PlayerState.tailSprite.posX + 20 + 11;
                    PlayerState.headSprite.posY = PlayerState.bodySprite.posY - 9;
                } else {
                    PlayerState.headSprite.posX = PlayerState.bodySprite.posX + (colWidth >> 1);
                    PlayerState.headSprite.posY = PlayerState.bodySprite.posY + (rowHeight >> 1);
                }
                
                boardFrame.posY = slotPositions[9][1];
                offscreenImage = Image.createImage(GameMain.screenWidth, GameMain.screenHeight);
                offscreenGraphics = offscreenImage.getGraphics();
            }
            
            loadedLevel = levelIndex;
        }
    }
    
    /**
     * Draws everything static for the level: tiled backdrop, labels, bonus icon, board frame, slot
     * bases and overlays, header hearts and bombs, and bottom ticks. loadLevel sends this to
     * offscreenGraphics.
     */
    private static void paintBoard(Graphics graphics) {
        GraphicsUtil.fillTiles(graphics, backdrop, 0, 0, GameMain.screenWidth, GameMain.screenHeight);
        // Anchors 33, 36 and 40 match the MIDP Graphics values BOTTOM|HCENTER, BOTTOM|LEFT and
        // BOTTOM|RIGHT, so position 4 gets a centred label flanked by two edge-aligned ones.
        drawLabel(graphics, slotPositions[4][0], slotPositions[4][1], 33);
        drawLabel(graphics, slotPositions[4][0] + (colWidth >> 1), slotPositions[4][1], 36);
        drawLabel(graphics, slotPositions[4][0] - (colWidth >> 1), slotPositions[4][1], 40);
        int x = gridLeft;
        // Four label columns start at gridLeft, which leaves room for the bonus icon at its left.
        for (int col = 0; col < 4; col++) {
            labelShadow.drawAt(graphics, x, slotPositions[9][1] - rowHeight, 36);
            drawLabel(graphics, x, slotPositions[9][1], 36);
            x += colWidth;
        }
        int iconX = GameMain.screenWidth - colWidth * 3 - (iconSprite.getWidth() + 1);
        if (hasBonus) {
            iconSprite.draw(graphics, iconX + 1, slotPositions[9][1] - rowHeight);
        }
        // Centres the frame between gridLeft and a point one and a half columns right of position
        // 4.
        x = (gridLeft + slotPositions[4][0] + colWidth + (colWidth >> 1)) >> 1;
        boardFrame.posX = x;
        boardFrame.paintSprite(graphics);
        int slot;
        // Only kinded slots get a label base, while overlays draw wherever slotOverlays is set,
        // skipping index 1 when keyPairs chose a promptFrame animation instead.
        for (slot = 0; slot < 18; slot++) {
            int position = GraphicsUtil.extractBits(slotBits[slot], 255, 0);
            if (slotKinds[slot] != -1) {
                drawLabel(graphics, slotPositions[position][0], slotPositions[position][1], 33);
            }
            if (slotOverlays[slot] != -1 && overlaySprites[slotOverlays[slot]] != null) {
                overlaySprites[slotOverlays[slot]].drawAt(graphics, slotPositions[position][0], slotPositions[position][1], 33);
            }
        }
        titleSprite.draw(graphics, 2, 2);
        int heartX = 2 + titleWidth;
        for (slot = 0; slot < 6; slot++) {
            heartSprite.draw(graphics, heartX, 2);
            bombSprite.draw(graphics, heartX, heartHeight + 2);
            heartX += heartWidth;
        }
        titleSprite.drawAnchored(graphics, heartX, 2, 2);
        int tickX = GameMain.screenWidth - buttonWidth;
        // Five ticks run leftward from the right edge, and the strip starts one button width past
        // the last one.
        for (int tick = 0; tick < 5; tick++) {
            tickSprite.drawAt(graphics, tickX, GameMain.screenHeight, 40);
            tickX -= buttonWidth;
        }
        GraphicsUtil.drawStrip(graphics, countdownFont, tickX - buttonWidth, 0, GameMain.screenHeight - countdownHeight, false, 0);
    }

    /**
     * Paints slots start to end - 1, expecting start to be a multiple of 3 so rows line up. Each
     * kinded slot shows its Monster or an empty base. A row's consecutive same-kind slots share
     * one kind sprite, centred over the run, with markers depending on highlightRow.
     */
    static void drawColumns(Graphics g, int start, int end) {
        int row = start / 3;
        int runLength = 0;
        for (int slot = start; slot < end; slot++) {
            int position = GraphicsUtil.extractBits(slotBits[slot], 255, 0);
            int slotRow = slot / 3;
            int column = slot % 3;
            int markerY = slotPositions[position][1] - (rowHeight >> 1);
            boolean showMarker = true;
            if (slotKinds[slot] != -1) {
                if (slotItems[slot] == null) {
                    emptySlotSprite.drawAt(g, slotPositions[position][0], slotPositions[position][1] - rowHeight, 33);
                } else {
                    slotItems[slot].drawBody(g, slotPositions[position][0], slotPositions[position][1] - rowHeight);
                    // A Monster whose state has a nonzero second byte hides the column marker.
                    showMarker = (slotItems[slot].state >> 8 & 255) == 0;
                }
                if (highlightRow == row && showMarker) {
                    // The marker index is the slot's 1-based column among kinded slots from bits
                    // 16-19.
                    markerSprites[GraphicsUtil.extractBits(slotBits[slot], 983040, 16)].drawAt(g, slotPositions[position][0], markerY, 33);
                }
            }
            int centerX;
            if (row == slotRow) {
                runLength++;
                // runLength counts consecutive same-kind slots; a kind change closes the previous
                // run, which is drawn from the slots before this one.
                if (column > 0 && slotKinds[slot] != slotKinds[slot - 1]) {
                    runLength--;
                    if (slotKinds[slot - 1] != -1) {
                        // Addition binds before the shift, so this averages the x of the run's
                        // first and last positions. For example, with slots 3 and 4 of kind 1 and
                        // slot 5 of kind 2, kind 1 centres between positions 13 and 14.
                        centerX = runLength == 1 ? slotPositions[position - 1][0] : slotPositions[position - 1][0] + slotPositions[position - runLength][0] >> 1;
                        kindSprites[slotKinds[slot - 1]].drawAt(g, centerX, slotPositions[position][1], 33);
                        if (highlightRow != row) {
                            markerSprites[row + 4].drawAt(g, centerX, markerY, 33);
                        }
                    }
                    runLength = 1;
                }
            }
            // Column 2 ends the row, so its open run is drawn here and the counters reset for the
            // next row.
            if (column == 2) {
                if (slotKinds[slot] != -1) {
                    centerX = runLength == 1 ? slotPositions[position][0] : slotPositions[position][0] + slotPositions[position - runLength + 1][0] >> 1;
                    kindSprites[slotKinds[slot]].drawAt(g, centerX, slotPositions[position][1], 33);
                    if (highlightRow != row) {
                        markerSprites[row + 4].drawAt(g, centerX, markerY, 33);
                    }
                    // Rows 2 and 5 end a half, so slot + 1 never crosses into the other half or
                    // past slot 17; elsewhere an arrow links to the next row when its first slot
                    // has a kind.
                    if (row % 3 != 2 && slotKinds[slot + 1] != -1) {
                        arrowSprite.drawAt(g, slotPositions[position][0] + (colWidth >> 1), slotPositions[position][1], 36);
                    }
                }
                row++;
                runLength = 0;
            }
        }
    }

    /**
     * Draws the cursor backdrop centred on the sprite, then the shield image for mode 2 or the
     * sprite itself otherwise.
     */
    public static void drawButton(Graphics g, Sprite spr, int mode) {
        cursorSprite.drawAt(g, spr.posX, spr.posY, 3);
        if (mode == 2) {
            Monster.shieldImage.drawAt(g, spr.posX, spr.posY, 3);
        } else {
            spr.paintSprite(g);
        }
    }

    /**
     * Stacks labelShadow directly above digitSprite at the same anchor, so the pair fills
     * rowHeight.
     */
    private static void drawLabel(Graphics g, int x, int y, int anchor) {
        labelShadow.drawAt(g, x, y - digitSprite.getHeight(), anchor);
        digitSprite.drawAt(g, x, y, anchor);
    }
}
