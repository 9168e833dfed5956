/*
 * Runs four screens of a 50-level game from shared static state: a level picker (state 100), the
 * play loop (101), a results screen (102) and a loading screen (103). State 104 reloads the
 * current level and moves on to 101 on its next tick. The caller enters a state through
 * changeState, then calls updateFrame each tick with the elapsed time and render to paint;
 * updateFrame returns 0 or another state code. loadSprites must run before any screen, because all
 * of them read the sprites and positions it computes. initialize must run before the results
 * screen, because it allocates pageLabels, and it also sets the ready flag that pickNextState
 * checks. cursor (a level index 0-49) and page are shared by the picker, the results screen and
 * pickNextState, which loads the chosen level.
 */
import javax.microedition.lcdui.Graphics;

public final class FocusFlags
{
	/**
	 * Returned by pickNextState until initialize has set ready; on entry changeState starts
	 * GameMain thread 4, and updateFrame keeps polling ready.
	 */
	private static final int STATE_INIT = 103;
	private static final int STATE_GAMEPLAY = 101;

	/**
	 * firstSlot and secondSlot index pageLabels for the low and high thresholds. slotCount is both
	 * the length of pageLabels and the number of result rows drawn, so with the defaults rows 0, 1
	 * and 2 are score, low and high.
	 */
	public static int firstSlot = 1;
	public static int secondSlot = 2;
	public static int slotCount = 3;
	/**
	 * Every changeState clears this. The play tick runs only while it is false.
	 */
	public static boolean busy = false;
	private static char[] headerChars;
	private static char[] subtitleChars;
	/**
	 * Text in the form page-level shown on the results screen; for example, cursor 23 on page 2
	 * gives "3-4".
	 */
	private static char[] levelLabel;
	private static boolean ready = false;
	/**
	 * Level index 0 to 49. Every path in the picker keeps page equal to cursor / 10.
	 */
	private static int cursor;
	private static int page;
	/**
	 * Highest level index that fire may start from the picker. It is set from
	 * HighScores.entryCount, or clamped to demoLevels - 1 in demo mode.
	 */
	private static int unlockedLimit;
	public static Sprite2 titleSprite;
	private static Sprite2 gameOverSprite;
	private static Sprite2 arrowSprite;
	private static Sprite2 levelSprite;
	/**
	 * The five marker sprites draw the row of ten level markers in the picker. selectedDigit sits
	 * under the cursor's marker, and one of the other four is drawn per level.
	 */
	private static Sprite2 selectedDigit;
	private static Sprite2 normalDigit;
	private static Sprite2 blankDigit;
	private static Sprite2 currentDigit;
	private static Sprite2 clearedDigit;
	/**
	 * Five sprites loaded in sequence, indexed by page 0 to 4.
	 */
	private static Sprite2[] pageDigits;
	private static Sprite2 lockSprite;
	/**
	 * Played once on each page change. While it is unfinished, render shows it in place of the
	 * page digit or lock.
	 */
	private static Sprite pointer;
	private static Sprite upArrow;
	private static Sprite downArrow;
	private static int digitStartX;
	private static int arrowOffset;
	private static int rowY;
	/**
	 * Text rows for the results screen: slot 0 holds the score, firstSlot the low threshold and
	 * secondSlot the high threshold.
	 */
	private static char[][] pageLabels;
	private static char[] messageChars;
	private static Sprite retryButton;
	private static Sprite nextButton;
	private static Sprite prevButton;
	private static Sprite[] stars;
	/**
	 * Time since startRound, starting at -200. Star i begins animating once this exceeds i * 200.
	 */
	private static int phaseTimer;
	/**
	 * Number of star runs since the results screen was entered; runs are replayed while this is
	 * below 3.
	 */
	private static int attempts;

	/**
	 * Picks the state after a level is chosen. With demo mode on, a nonzero level count and cursor
	 * at or beyond it, cursor and unlockedLimit are clamped to the last demo level and 70 is
	 * returned. Before initialize it returns STATE_INIT. Otherwise it loads the page's resources
	 * and then the level at cursor, stops sound and returns STATE_GAMEPLAY. The load is a side
	 * effect of the call, even when the caller only stores the result for later.
	 */
	private static int pickNextState()
	{
		if (GameMain.demoMode && GameMain.levelCount > 0 && cursor >= GameMain.levelCount)
		{
			System.out.println("asdsad");
			// Clamp example: demoLevels 5 puts both cursor and unlockedLimit at 4.
			cursor = unlockedLimit = GameMain.demoLevels - 1;
			return 70;
		}
		if (!ready)
			return STATE_INIT;
		GameBoard.loadLevelResources(page);
		GameBoard.loadLevel(cursor);
		// Any music still playing from the menu or results screen is stopped before play begins.
		SoundPlayer.stopPlayer();
		return STATE_GAMEPLAY;
	}

	/**
	 * Allocates slotCount result rows so that state 102 can fill slots 0, firstSlot and
	 * secondSlot. It also clears GameBoard.loadedLevel to -1 after GameBoard's sprites are set up.
	 */
	public static void initialize()
	{
		pageLabels = new char[slotCount][];
		GameBoard.initSprites();
		GameBoard.loadedLevel = -1;
		// Lets state 103 and pickNextState move on to gameplay.
		ready = true;
	}

	public static void loadSprites()
	{
		titleSprite = new Sprite2(ResourceReader.readResource(570949944));
		selectedDigit = new Sprite2(ResourceReader.readResource(570949948));
		normalDigit = new Sprite2(ResourceReader.readResource(570949949));
		blankDigit = new Sprite2(ResourceReader.readResource(570949950));
		currentDigit = new Sprite2(ResourceReader.readResource(570949951));
		clearedDigit = new Sprite2(ResourceReader.readResource(570949952));
		// Centres ten markers spaced width + 1 apart, measured by their anchors. For example,
		// screen width 240 and marker width 15 give 120 - 80 + 7 = 47, so the markers sit at 47,
		// 63 ... 191, whose midpoint is 119.
		digitStartX = (GameMain.screenWidth >> 1) - (normalDigit.getWidth() + 1) * 5 + (normalDigit.getWidth() >> 1);
		// The shift binds looser than the minus, so this halves the height left after one marker
		// and two text bands of margin + lineSpacing + 2, then adds margin. For example, height
		// 320, marker 20, margin 10 and lineSpacing 12 give 320 - 20 - 48 = 252, then 126 + 10 =
		// 136.
		rowY = TextPanel.margin + (GameMain.screenHeight - selectedDigit.getHeight() - ((TextPanel.margin + BitmapFont.lineSpacing + 2) << 1) >> 1);
		gameOverSprite = new Sprite2(ResourceReader.readResource(570949945));
		arrowSprite = new Sprite2(ResourceReader.readResource(570949946), 207);
		levelSprite = new Sprite2(ResourceReader.readResource(570949947));
		pageDigits = GraphicsUtil.loadSprites(570949953, 5);
		lockSprite = new Sprite2(ResourceReader.readResource(570949958));
		pointer = new Sprite();
		pointer.animFile = 12;
		pointer.setAnimation(2, 0, false);
		upArrow = new Sprite();
		upArrow.animFile = 12;
		upArrow.setAnimation(6, 0, true);
		downArrow = new Sprite();
		downArrow.animFile = 12;
		downArrow.setAnimation(5, 0, true);
		// The same offset places the up and down arrows above and below rowY, and the four arrow
		// pieces left and right of centre in render.
		arrowOffset = (levelSprite.getWidth() >> 1) + 2;
		pointer.posX = GameMain.screenWidth >> 1;
		pointer.posY = rowY;
		upArrow.posX = GameMain.screenWidth >> 1;
		upArrow.posY = rowY - arrowOffset;
		downArrow.posX = GameMain.screenWidth >> 1;
		downArrow.posY = rowY + arrowOffset;
		// mirror the pointer's first frame
		Sprite flipped = pointer;
		// flipped is the same object as pointer, so these three lines edit pointer.frameData
		// directly: entries 5 and 6 of frame 0 swap and entry 3 changes sign.
		int swap = flipped.frameData[0][5];
		flipped.frameData[0][5] = flipped.frameData[0][6];
		flipped.frameData[0][6] = swap;
		flipped.frameData[0][3] = -flipped.frameData[0][3];
		retryButton = new Sprite();
		retryButton.animFile = 9;
		nextButton = new Sprite();
		nextButton.animFile = 11;
		nextButton.setAnimation(4, 0, true);
		// The shift applies to the whole sum, so with width 240 nextButton sits at 132 and
		// prevButton at 107, about a dozen pixels either side of centre.
		nextButton.posX = GameMain.screenWidth + 24 >> 1;
		prevButton = new Sprite();
		prevButton.animFile = 10;
		prevButton.setAnimation(4, 0, true);
		prevButton.posX = GameMain.screenWidth - 26 >> 1;
		retryButton.setAnimation(7, 0, false);
		stars = new Sprite[3];
		for (int i = 0; i < 3; i++)
		{
			stars[i] = new Sprite();
			stars[i].animFile = 14;
			stars[i].setAnimation(6, 0, false);
			// Stars sit at the quarter points of the screen; width 240 gives 60, 120 and 180.
			// Their y is set by startRound.
			stars[i].posX = GameMain.screenWidth * (i + 1) / 4;
		}
		// With width 240 the retry button's x is (240 - 35) >> 1 = 102.
		retryButton.posX = GameMain.screenWidth - 35 >> 1;
	}

	public static void changeState(int state)
	{
		// Each state entry clears these two flags before any case-specific setup.
		busy = false;
		TextPanel.ready = false;
		switch (state)
		{
		case 100:
			// The picker opens at HighScores.entryCount whatever level was last played, and the
			// same value becomes the highest level fire can start.
			unlockedLimit = HighScores.entryCount;
			cursor = HighScores.entryCount;
			// Ten levels per page, e.g. level 23 is on page 2. Entering state 100 always rebuilds
			// cursor from HighScores.entryCount.
			page = HighScores.entryCount / 10;
			// Must follow the cursor and page assignments, because updateLabels formats both of
			// them and the score at cursor.
			updateLabels();
			KeyHandler.setLabels(3);
			break;
		case 103:
			// Music stops and thread 4 is started. State 103 then waits for ready before leaving.
			SoundPlayer.stopPlayer();
			KeyHandler.setLabels(0);
			GameMain.startThread(4);
			break;
		case 101:
		{
			// A pending level message is shown on entering play, with confirmExit set first.
			if (LevelState.currentMessage != null)
			{
				TextPanel.confirmExit = true;
				LevelState.showMessage();
			}
			KeyHandler.setLabels(2);
			break;
		}
		case 104:
		{
			// Reloads the level at cursor without touching resources or labels. updateFrame then
			// returns 101 on the next tick.
			LevelState.messageCursor = 0;
			GameBoard.loadLevel(cursor);
			break;
		}
		case 102:
		{
			LevelState.messageCursor = 0;
			TextPanel.drawBackground = true;
			if (GameBoard.isFirstLevel)
				GameBoard.isFirstLevel = false;
			// HighScores.submit gets the score, both thresholds and the level index; settings are
			// saved only when it returns true.
			if (HighScores.submit(GameBoard.score, GameBoard.bonusThresholdLow, GameBoard.bonusThresholdHigh, cursor))
				GameMain.saveSettings();
			// Uses page as it stands rather than recomputing it from cursor; every route into 102
			// keeps the two in step.
			levelLabel = new StringBuffer().append(String.valueOf(page + 1)).append("-").append(String.valueOf(cursor % 10 + 1)).toString().toCharArray();
			// Message tiers: score at or above the high threshold, else at or above the low one,
			// else neither. With low 1000 and high 2000, a score of 1500 gets the middle text.
			if (GameBoard.score >= GameBoard.bonusThresholdHigh)
				messageChars = ImageAssets.highResultChars;
			else if (GameBoard.score >= GameBoard.bonusThresholdLow)
				messageChars = ImageAssets.middleResultChars;
			else
				messageChars = ImageAssets.lowResultChars;
			retryButton.resetAnimation();
			attempts = 0;
			startRound();
			// These three rows match what render draws for the default slot indices 1 and 2 with
			// slotCount 3.
			pageLabels[0] = String.valueOf(GameBoard.score).toCharArray();
			pageLabels[firstSlot] = String.valueOf(GameBoard.bonusThresholdLow).toCharArray();
			pageLabels[secondSlot] = String.valueOf(GameBoard.bonusThresholdHigh).toCharArray();
			// The sound plays only when the level is passed. Any exception from the player is
			// printed and swallowed, so the key labels below are still set.
			if (GameBoard.score >= GameBoard.bonusThresholdLow)
				try
				{
					SoundPlayer.stopPlayer();
					SoundPlayer.playSound(184549869, false);
				}
				catch (Exception e)
				{
					Exception error = e;
					e.printStackTrace();
					error.getMessage();
				}
			KeyHandler.setLabels(1);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Advances the current screen by delta and returns 0 to stay, or the code of the next state.
	 * States without a case return 0.
	 */
	public static int updateFrame(int delta)
	{
		// Both keys are read once before the switch, so every branch sees the same snapshot. The
		// play state polls again later for its own keys.
		boolean backPressed = KeyHandler.isKeyPressed(2097152);
		boolean firePressed = KeyHandler.isKeyPressed(16777216);
		int result = 0;
		switch (GameFlow.currentState)
		{
		case 100:
		{
			int oldCursor = cursor;
			int oldPage = page;
			// Mask 256 moves to the next page, capped at 4. On a real change cursor goes to the
			// page's first level, or forward to entryCount if it lies on that page; for example,
			// entryCount 23 and a move to page 2 give max(23, 20) = 23.
			if (KeyHandler.isKeyPressed(256))
			{
				page = Math.min(4, page + 1);
				if (oldPage != page)
				{
					cursor = page * 10;
					if (HighScores.entryCount / 10 == page)
						cursor = Math.max(HighScores.entryCount, cursor);
				}
				if (oldPage != page)
					upArrow.setAnimation(3, 0, false);
			}
			else if (KeyHandler.isKeyPressed(128))
			{
				// Mask 128 moves back a page and puts cursor on that page's last level, or down to
				// entryCount if it lies there. For example, moving from page 2 to 1 gives 19, and
				// with entryCount 15 it gives 15.
				page = Math.max(0, page - 1);
				if (oldPage != page)
				{
					cursor = (page + 1) * 10 - 1;
					if (HighScores.entryCount / 10 == page)
						cursor = Math.min(HighScores.entryCount, cursor);
				}
				if (oldPage != page)
					downArrow.setAnimation(4, 0, false);
			}
			else if (KeyHandler.isKeyPressed(64))
			{
				// Stepping left across a page boundary into the page holding entryCount lands on
				// entryCount. For example, cursor 20 with entryCount 15 becomes 19 and then 15.
				cursor = Math.max(0, cursor - 1);
				page = cursor / 10;
				if (oldPage != page && HighScores.entryCount / 10 == page)
					cursor = Math.min(HighScores.entryCount, cursor);
			}
			else if (KeyHandler.isKeyPressed(32))
			{
				// Stepping right is capped at 49 with no clamp to entryCount. Whether the level
				// can start is left to the unlockedLimit check on fire.
				cursor = Math.min(49, cursor + 1);
				page = cursor / 10;
			}
			else if (firePressed)
			{
				// In demo mode fire acts only when bit 0 of demoFlags is set. A cursor at or past
				// demoLevels clamps to the last demo level and returns 70; otherwise only unlocked
				// levels start.
				if (GameMain.demoMode)
				{
					if ((GameMain.demoFlags & 0x1) != 0)
					{
						if (cursor >= GameMain.demoLevels)
						{
							unlockedLimit = GameMain.demoLevels - 1;
							cursor = GameMain.demoLevels - 1;
							result = 70;
						}
						else if (cursor <= unlockedLimit)
							result = pickNextState();
					}
				}
				else if (cursor <= unlockedLimit)
					result = pickNextState();
			}
			else if (backPressed)
				result = 22;
			// Restarting the pointer hides the page digit or lock until its animation ends.
			if (oldPage != page)
				pointer.resetAnimation();
			if (upArrow.animId == 3 && CursorState.isFinished(upArrow.frameData))
				upArrow.setAnimation(6, 0, true);
			if (downArrow.animId == 4 && CursorState.isFinished(downArrow.frameData))
				downArrow.setAnimation(5, 0, true);
			upArrow.nextFrame(delta);
			downArrow.nextFrame(delta);
			pointer.nextFrame(delta);
			// Labels are rebuilt only when the level changed, not on every tick.
			if (oldCursor != cursor)
				updateLabels();
			break;
		}
		case 101:
		{
			if (KeyHandler.cheatActive)
			{
				GameBoard.score = 20000;
				GameBoard.itemCount = -1;
				KeyHandler.cheatActive = false;
				KeyHandler.cheatCode = "";
			}
			// The play tick runs only when back is not pressed and nothing is busy; otherwise the
			// else branch at the end pauses.
			if (!backPressed && !busy)
			{
				GameBoard.nextEventTick = 0;
				if (GameBoard.itemCount == 0 && GraphicsUtil.decrementCounter(GraphicsUtil.flags, 1, delta))
					GameBoard.itemCount = -1;
				// -1 in each of these means nothing was chosen this tick.
				int column = -1;
				int row = -1;
				int target = -1;
				KeyHandler.pollKey();
				// The masks form one else-if chain, so at most one key acts per tick: three masks
				// choose a row 0-2, six choose a column 0-5, and the rest trigger single actions.
				if (KeyHandler.isKeyPressed(524288))
					row = 0;
				else if (KeyHandler.isKeyPressed(262144))
					row = 1;
				else if (KeyHandler.isKeyPressed(131072))
					row = 2;
				else if (KeyHandler.isKeyPressed(65536))
					column = 0;
				else if (KeyHandler.isKeyPressed(32768))
					column = 1;
				else if (KeyHandler.isKeyPressed(16384))
					column = 2;
				else if (KeyHandler.isKeyPressed(8192))
					column = 3;
				else if (KeyHandler.isKeyPressed(4096))
					column = 4;
				else if (KeyHandler.isKeyPressed(2048))
					column = 5;
				else if (KeyHandler.isKeyPressed(512))
				{
					// Acts only in input-lock stage 1: it queues effect 9 and moves to stage 2, so
					// a second press does nothing.
					if (GameBoard.inputLocked == 1)
					{
						IntQueue.offer(GameBoard.effectIds, 9);
						GameBoard.inputLocked = 2;
						GameBoard.menuBar.resetAnimation();
					}
				}
				else if (KeyHandler.isKeyPressed(1024))
				{
					// Acts only in game phase 1: it queues effect 30 and moves to phase 2,
					// advancing the tutorial in the first level.
					if (GameBoard.gamePhase == 1)
					{
						IntQueue.offer(GameBoard.effectIds, 30);
						GameBoard.gamePhase = 2;
						if (GameBoard.isFirstLevel)
							LevelState.advance(7);
						GameBoard.resultPanel.resetAnimation();
					}
				}
				else if (KeyHandler.isKeyPressed(64))
				{
					GameBoard.moveSelection(-1);
					GameBoard.leftButton.resetAnimation();
				}
				else if (KeyHandler.isKeyPressed(32))
				{
					GameBoard.moveSelection(1);
					GameBoard.rightButton.resetAnimation();
				}
				else if (KeyHandler.isKeyPressed(1048576))
				{
					if (PlayerState.health == 1)
					{
						IntQueue.offer(GameBoard.effectIds, 4);
						PlayerState.health = 2;
					}
					else if (GameBoard.stageType > 0 && GameBoard.phaseTimer == 0)
					{
						GameBoard.phaseTimer = 1;
						GameBoard.scoreFrame.resetAnimation();
						GameBoard.scheduleBonus(184549874);
					}
				}
				// Column choices are dropped while LevelState.active is 1.
				if (LevelState.active == 1)
					column = -1;
				// In the first level, choosing column 1 advances the tutorial; while the tutorial
				// waits with column 1 already chosen, any choice is forced back to 1. A new choice
				// clears the row and restarts the 4000 selection timer.
				if (column != -1 && GameBoard.selectedIndex != column)
				{
					if (GameBoard.isFirstLevel)
					{
						if (column == 1)
							LevelState.advance(8);
						if (LevelState.waiting && GameBoard.selectedIndex == 1)
							column = 1;
					}
					GameBoard.selectedIndex = column;
					GameBoard.highlightRow = -1;
					GraphicsUtil.flags[0] = 4000;
				}
				// With a column chosen, a row selects slotBits[column * 3 + row]; for example,
				// column 2 row 1 reads slotBits[7]. Its 65280/8 field is a link, where 255 means
				// none, and the target is the low-byte field of the linked entry.
				if (GameBoard.selectedIndex != -1)
					if (row != -1)
					{
						GameBoard.highlightRow = row;
						int link;
						if ((link = GraphicsUtil.extractBits(GameBoard.slotBits[GameBoard.selectedIndex * 3 + GameBoard.highlightRow], 65280, 8)) != 255)
							target = GraphicsUtil.extractBits(GameBoard.slotBits[link], 255, 0);
						GraphicsUtil.flags[0] = 4000;
					}
					else if (GraphicsUtil.decrementCounter(GraphicsUtil.flags, 0, delta))
					{
						if (GameBoard.isFirstLevel && LevelState.waiting)
							GraphicsUtil.flags[0] = 4000;
						else
						{
							GameBoard.selectedIndex = -1;
							GameBoard.highlightRow = -1;
						}
					}
				// In the first level only targets 13 to 15 can pass, each mapped to bit 0-2. For
				// example, target 14 is bit 1 and passes in phase 1 when actionMask has bit 1 set.
				// The checks on the previous and next steps below can still refuse it.
				if (target != -1 && GameBoard.isFirstLevel)
				{
					int tutorialTarget = target;
					boolean allowed = false;
					int bit;
					if ((bit = tutorialTarget - 13) >= 0 && bit < 3)
					{
						allowed = (LevelState.phase == 0 || (LevelState.phase == 1 && ((LevelState.actionMask >> bit & 0x1) == 1)));
						if (LevelState.stepIndex + 1 < LevelData.tutorialSteps.length - 1 && LevelData.tutorialSteps[LevelState.stepIndex + 1][6] == 3 && SlotPanel.findSlot(1) != -1)
							allowed = false;
					}
					if (LevelState.stepIndex > 0 && LevelData.tutorialSteps[LevelState.stepIndex - 1][6] == 3)
						allowed = false;
					if (allowed && LevelState.stepType == 1)
					{
						// The shift binds tighter than ^, so this clears only the used bit; for
						// example, mask 0b011 after bit 1 becomes 0b001. When the mask reaches 0
						// the phase goes back to 0 unless the next step has type 3.
						LevelState.actionMask &= 255 ^ 1 << bit;
						if (LevelState.actionMask == 0 && LevelData.tutorialSteps[LevelState.stepIndex + 1][6] != 3)
							LevelState.phase = 0;
					}
					if (!allowed)
						target = -1;
				}
				if (target != -1)
				{
					int slot;
					// A free slot of a known kind receives the list's selected item. Both
					// neighbours are looked up before the item is placed so that the item does not
					// find itself.
					if ((slot = GameBoard.toSlotIndex(target)) != -1 && GameBoard.slotKinds[slot] != -1 && GameBoard.slotItems[slot] == null)
					{
						int listCursor = GameBoard.listCursor;
						int slotIndex = slot;
						int listIndex = listCursor;
						if (listCursor >= 0)
						{
							Monster monster = (Monster) GameBoard.messageList.elementAt(listIndex);
							int before = GameBoard.findNeighborSlot(slotIndex, monster, true);
							int after = GameBoard.findNeighborSlot(slotIndex, monster, false);
							GameBoard.slotItems[slotIndex] = monster;
							GameBoard.messageList.removeElementAt(listIndex);
							monster.applyHit(slotIndex, GameBoard.slotKinds[slotIndex], before, after);
							// After removal, an empty list clears both cursor and offset. If the
							// cursor fell off the end it steps back one, and the offset also drops
							// one, but not below 0; for example, size 3 with cursor 2 becomes
							// cursor 1.
							if (GameBoard.messageList.size() == 0)
							{
								GameBoard.listCursor = -1;
								GameBoard.listOffset = -1;
							}
							else if (GameBoard.listCursor == GameBoard.messageList.size())
							{
								GameBoard.listCursor--;
								GameBoard.listOffset = Math.max(0, GameBoard.listOffset - 1);
							}
						}
					}
					else if (GameBoard.getSlotKind(target) == 5)
					{
						IntQueue.offer(GameBoard.effectIds, target);
						GameBoard.slotItems[slot].dimmed = true;
					}
					else
					{
						// Other targets queue the target slot's low-byte field as a task for the
						// walking cursor and dim the occupant. An empty slot gives -1, and nothing
						// is queued for it.
						int otherTarget = target;
						int effect = -2;
						int found;
						if ((found = GameBoard.toSlotIndex(otherTarget)) != -1)
						{
							int foundSlot = found;
							if (GameBoard.slotItems[foundSlot] != null)
								GameBoard.slotItems[foundSlot].dimmed = true;
							effect = GameBoard.slotItems[foundSlot] != null ? GraphicsUtil.extractBits(GameBoard.slotBits[foundSlot], 255, 0) : -1;
						}
						if (effect != -1)
						{
							IntQueue.offer(SlotPanel.tasks, effect);
							if (GameBoard.isFirstLevel)
								LevelState.advance(3);
						}
					}
				}
				int elapsed;
				// elapsed is the same delta and is used by all the timers below.
				PlayerState.bodySprite.nextFrame(elapsed = delta);
				PlayerState.tailSprite.nextFrame(elapsed);
				int step;
				// Mode 3: while health is nonzero and slot 4 is not active, the head animates and
				// counter runs down only while positive. Each time it crosses zero, addScore is
				// called and the counter restarts at 8000.
				if (PlayerState.mode == 3)
				{
					if (PlayerState.health != 0 && GameBoard.activeSlot != 4)
					{
						PlayerState.headSprite.nextFrame(elapsed);
						if (PlayerState.counter > 0 && (PlayerState.counter -= elapsed) <= 0)
						{
							PlayerState.counter = 8000;
							GameBoard.addScore(18, 2, 0, -50);
						}
					}
					if (PlayerState.bodySprite.animId == 5 && CursorState.isFinished(PlayerState.bodySprite.frameData))
						PlayerState.bodySprite.setAnimation(6, 0, true);
				}
				else
				{
					if (PlayerState.dirty)
						PlayerState.footSprite.nextFrame(elapsed);
					// Every 750 accumulated, up to 25 of the pending offset moves into limit,
					// capped at maxHealth. For example, offset 60 drains as 25, 25 and 10, and -40
					// drains as -25 and -15. The leftover time carries over, so 740 + 20 becomes
					// 10.
					if ((PlayerState.lastValue += elapsed) > 750)
					{
						step = 25;
						PlayerState.lastValue -= 750;
						step = Math.abs(PlayerState.offset) > step ? (PlayerState.offset < 0 ? -step : step) : PlayerState.offset;
						PlayerState.offset -= step;
						if ((PlayerState.limit += step) > PlayerState.maxHealth)
							PlayerState.limit = PlayerState.maxHealth;
					}
					int oldMode = PlayerState.mode;
					int percent;
					// Integer percent of limit picks the mode: above 66 gives mode 0, above 33
					// mode 1, above 0 mode 2, else mode 3. For example, limit 50 of 150 gives 33,
					// which is mode 2. At 0, mode 3 is held off while SlotPanel.findSlot(1) finds
					// a slot.
					if ((percent = PlayerState.limit * 100 / PlayerState.maxHealth) > 66)
						PlayerState.mode = 0;
					else if (percent > 33)
						PlayerState.mode = 1;
					else if (percent > 0)
						PlayerState.mode = 2;
					else
						PlayerState.mode = SlotPanel.findSlot(1) != -1 ? PlayerState.mode : 3;
					// On a mode change, counter and dirty reset and the body and tail animations
					// switch. Entering mode 3 also changes the body's animation file, sets health
					// to 1 and starts the 8000 counter.
					if (oldMode != PlayerState.mode)
					{
						PlayerState.counter = 0;
						PlayerState.dirty = false;
						switch (PlayerState.mode)
						{
						case 0:
							PlayerState.bodySprite.setAnimation(0, 0, false);
							PlayerState.tailSprite.setAnimation(0, 0, false);
							break;
						case 1:
							PlayerState.bodySprite.setAnimation(0, 0, true);
							PlayerState.tailSprite.setAnimation(0, 0, true);
							break;
						case 2:
							PlayerState.bodySprite.setAnimation(1, 0, true);
							PlayerState.tailSprite.setAnimation(1, 0, true);
							break;
						case 3:
							PlayerState.bodySprite.animFile = 15;
							PlayerState.bodySprite.setAnimation(5, 0, false);
							PlayerState.health = 1;
							PlayerState.counter = 8000;
							GameBoard.updateTurnIndicator();
							GameBoard.scheduleBonus(184549870);
						}
					}
					else if (PlayerState.mode == 0)
					{
						if (PlayerState.dirty)
						{
							if (CursorState.isFinished(PlayerState.footSprite.frameData))
							{
								PlayerState.dirty = false;
								PlayerState.bodySprite.setAnimation(0, 0, false);
								PlayerState.tailSprite.setAnimation(0, 0, false);
							}
						}
						else if (CursorState.isFinished(PlayerState.bodySprite.frameData))
							if (PlayerState.bodySprite.animId == 0)
							{
								PlayerState.bodySprite.setAnimation(2, 0, false);
								PlayerState.tailSprite.setAnimation(2, 0, false);
							}
							else if (PlayerState.bodySprite.animId == 2)
							{
								PlayerState.footSprite.resetAnimation();
								PlayerState.dirty = true;
							}
					}
				}
				// Nine slot timers: while one runs, its counter is scaled by timer/1000 on each
				// tick, so it shrinks compounding. For example, counter 20 at timer 900 becomes
				// 18. When the timer is done the counter is zeroed.
				for (int i = 0; i < 9; i++)
				{
					GraphicsUtil.decrementCounter(GameBoard.slotFlags, i, elapsed);
					if (GraphicsUtil.decrementCounter(GameBoard.slotTimers, i, elapsed))
						GameBoard.slotCounters[i] = 0;
					else if (GameBoard.slotTimers[i] > 0)
						GameBoard.slotCounters[i] = GameBoard.slotTimers[i] * GameBoard.slotCounters[i] / 1000;
				}
				// When slot 4 of the flags expires, prevListOffset catches up. render uses
				// flags[4] times the offset difference to slide the list.
				if (GraphicsUtil.decrementCounter(GraphicsUtil.flags, 4, elapsed))
					GameBoard.prevListOffset = GameBoard.listOffset;
				// comboTimer -1 is idle. At 0 the combo button plays until finished and the timer
				// then becomes 50; above 0 it counts down back to -1.
				if (GameBoard.comboTimer != -1)
				{
					if (GameBoard.comboTimer > 0)
					{
						if ((GameBoard.comboTimer -= elapsed) <= 0)
							GameBoard.comboTimer = -1;
					}
					else if (CursorState.isFinished(GameBoard.comboButton.frameData))
						GameBoard.comboTimer = 50;
					else
						GameBoard.comboButton.nextFrame(elapsed);
				}
				int oldDirection = SlotPanel.direction;
				if (SlotPanel.waypoints[1] > 0)
				{
					// walk the cursor along the queued waypoints
					int distance = SlotPanel.hudWidth * elapsed / 100;
					do
					{
						int waypoint;
						// Marker -2 stops the cursor, drops the marker and refreshes the panel.
						// The loop goes on while distance and waypoints remain.
						if ((waypoint = IntQueue.peek(SlotPanel.waypoints)) == -2)
						{
							SlotPanel.travelled = SlotPanel.direction = 0;
							IntQueue.poll(SlotPanel.waypoints);
							SlotPanel.needsRedraw = true;
							if (GameBoard.gamePhase == 1 && SlotPanel.tasks[1] == 0)
								SlotPanel.checkReset();
							SlotPanel.update(true);
						}
						else if (waypoint == -1)
						{
							SlotPanel.travelled = SlotPanel.direction = 0;
							boolean arrived = false;
							IntQueue.clear(SlotPanel.waypoints);
							if (!GameBoard.handleKey(SlotPanel.lastSlot, SlotPanel.anchorSlot))
							{
								distance = 0;
								SlotPanel.direction = 5;
								SlotPanel.needsRedraw = true;
								IntQueue.clear(SlotPanel.tasks);
								for (int j = 0; j < 18; j++)
									if (GameBoard.slotItems[j] != null && GameBoard.slotItems[j].state != 5)
										GameBoard.slotItems[j].dimmed = false;
							}
							else
							{
								if (SlotPanel.lastSlot == SlotPanel.anchorSlot)
									arrived = true;
								else
								{
									IntQueue.poll(SlotPanel.waypoints);
									if (SlotPanel.anchorSlot == 4 && GameBoard.getSlotKind(IntQueue.peek(SlotPanel.tasks)) == 65536 && SlotPanel.findSlot(0) != -1)
										SlotPanel.update(true);
									else
										SlotPanel.moveTo(SlotPanel.anchorSlot);
								}
								if (SlotPanel.lastSlot == 9 && SlotPanel.tasks[1] > 0 && SlotPanel.anchorSlot != IntQueue.peek(SlotPanel.tasks) && GameBoard.getSlotItem(IntQueue.peek(SlotPanel.tasks)) != null)
								{
									if (GameBoard.handleKey(SlotPanel.lastSlot, IntQueue.peek(SlotPanel.tasks)))
										SlotPanel.anchorSlot = IntQueue.poll(SlotPanel.tasks);
								}
							}
							// Arrival ends the walk for this tick even if distance is left.
							if (arrived)
							{
								IntQueue.poll(SlotPanel.waypoints);
								SlotPanel.update(true);
								break;
							}
						}
						else
						{
							int dx;
							int dy;
							// Waypoints past the position table use the column waypoint % 10 and
							// move only along x.
							if (waypoint >= GameBoard.slotPositions.length)
							{
								dy = 0;
								dx = GameBoard.slotPositions[waypoint % 10][0] - SlotPanel.originX;
							}
							else
							{
								dx = GameBoard.slotPositions[waypoint][0] - SlotPanel.originX;
								dy = GameBoard.slotPositions[waypoint][1] - SlotPanel.originY;
								// For a diagonal target only y moves first; x is handled once y
								// matches.
								if (dx != 0 && dy != 0)
									dx = 0;
							}
							if (dx > 0)
							{
								SlotPanel.direction = 2;
								SlotPanel.travelled += distance;
							}
							else if (dx < 0)
							{
								SlotPanel.direction = 1;
								SlotPanel.travelled += distance;
							}
							else if (dy > 0)
							{
								SlotPanel.direction = 4;
								SlotPanel.travelled += distance;
							}
							else if (dy < 0)
							{
								SlotPanel.direction = 3;
								SlotPanel.travelled += distance;
							}
							int absX;
							int absY;
							// If this tick's distance covers the Manhattan gap, the cursor snaps
							// there and spends it. For example, from (10,10) to (50,30) with 25: y
							// snaps, 5 is left, x still differs, so the waypoint stays and the
							// next pass moves x by 5.
							if (distance >= (absX = Math.abs(dx)) + (absY = Math.abs(dy)))
							{
								SlotPanel.originX += dx;
								SlotPanel.originY += dy;
								if ((SlotPanel.lastSlot = IntQueue.peek(SlotPanel.waypoints)) == IntQueue.peek(SlotPanel.tasks) && SlotPanel.pendingSlot == SlotPanel.anchorSlot && SlotPanel.anchorSlot == 4)
									if (GameBoard.handleKey(SlotPanel.lastSlot, SlotPanel.anchorSlot))
										SlotPanel.update(false);
								distance -= absX + absY;
								if (waypoint < GameBoard.slotPositions.length && GameBoard.slotPositions[waypoint][0] - SlotPanel.originX != 0)
									continue;
								IntQueue.poll(SlotPanel.waypoints);
							}
							else
							{
								// Otherwise the cursor moves the whole distance along the one
								// nonzero axis and the tick's movement ends.
								if (dx < 0)
									SlotPanel.originX -= distance;
								else if (dx > 0)
									SlotPanel.originX += distance;
								if (dy < 0)
									SlotPanel.originY -= distance;
								else if (dy > 0)
									SlotPanel.originY += distance;
								distance = 0;
							}
						}
					}
					while (distance > 0 && SlotPanel.waypoints[1] > 0);
				}
				else
					SlotPanel.update(true);
				// With nothing to redraw and no travel, the cursor falls back to direction 0.
				if (!SlotPanel.needsRedraw && SlotPanel.travelled == 0)
					SlotPanel.direction = 0;
				// Animation 4, the one-shot set for direction 5, returns the cursor to direction 0
				// when it ends.
				if (SlotPanel.cursorSprite.animId == 4 && CursorState.isFinished(SlotPanel.cursorSprite.frameData))
				{
					SlotPanel.direction = 0;
					SlotPanel.needsRedraw = false;
				}
				// Animations are changed only on a direction change. Direction 0, or any code
				// without a case, gets looping animation 3, and direction 5 plays animation 4
				// once.
				boolean changed = oldDirection != SlotPanel.direction;
				step = elapsed;
				if (changed)
				{
					int anim = 3;
					int transform = 0;
					boolean loop = true;
					switch (SlotPanel.direction)
					{
					case 1:
						anim = 1;
						transform = 0;
						break;
					case 2:
						anim = 1;
						transform = 2;
						break;
					case 3:
						anim = 2;
						transform = 0;
						break;
					case 5:
						anim = 4;
						transform = 0;
						loop = false;
						GameBoard.updateTurnIndicator();
						break;
					case 4:
						anim = 0;
						transform = 0;
					}
					SlotPanel.cursorSprite.setAnimation(anim, transform, loop);
					SlotPanel.refreshImages();
				}
				SlotPanel.cursorSprite.posX = SlotPanel.originX;
				SlotPanel.cursorSprite.posY = SlotPanel.originY + 6;
				SlotPanel.cursorSprite.nextFrame(step);
				Monster.emptySprite.nextFrame(elapsed);
				boolean bonusUsed = false;
				// Once the bonus animation finishes, one stage bonus is used up and every tile
				// recovers in the same tick.
				if (GameBoard.phaseTimer == 1)
				{
					GameBoard.scoreFrame.nextFrame(elapsed);
					if (CursorState.isFinished(GameBoard.scoreFrame.frameData))
					{
						GameBoard.stageType--;
						GameBoard.phaseTimer = 0;
						bonusUsed = true;
					}
				}
				for (int i = 0; i < GameBoard.initialItems; i++)
					if (GameBoard.tiles[i] != null)
					{
						GameBoard.tiles[i].applyDamage(elapsed);
						if (bonusUsed)
							GameBoard.tiles[i].recover();
					}
				// Each of the 23 floating labels is dropped when its delay runs out; render starts
				// drawing a label once its delay is at or below 1000.
				for (int i = 0; i < 23; i++)
					if (GameBoard.labelChars[i] != null && GraphicsUtil.decrementCounter(GameBoard.slotDelays, i, elapsed))
						GameBoard.labelChars[i] = null;
				for (int i = 0; i < 19; i++)
					if (GameBoard.buttonFlags[i] == 1)
						if (CursorState.isFinished(GameBoard.buttons[i].frameData))
							GameBoard.buttonFlags[i] = 0;
						else
							GameBoard.buttons[i].nextFrame(elapsed);
				GameBoard.leftButton.nextFrame(elapsed);
				GameBoard.rightButton.nextFrame(elapsed);
				// One roll from 0 to 99 is shared by all four item timers this tick. When a timer
				// expires and the roll is below that item's level, the item fires and its level
				// becomes Integer.MIN_VALUE, so it never fires again. For example, level 30 gives
				// a 30 in 100 chance.
				int roll = RandomUtil.nextInt(100);
				if (LevelState.active != 1)
					for (int i = 0; i < 4; i++)
						if (GraphicsUtil.decrementCounter(GameBoard.itemKeys, i, elapsed))
							if (roll < GameBoard.itemLevels[i])
							{
								GameBoard.itemLevels[i] = Integer.MIN_VALUE;
								// Type 0 locks input at stage 1 with an 8000 timer, but only if
								// input is not already locked. Type 1 starts the game if it is in
								// phase 0. Either way a sound is scheduled.
								if (GameBoard.itemTypes[i] == 0 && GameBoard.inputLocked == 0)
								{
									GameBoard.titleFrame.resetAnimation();
									GameBoard.inputLocked = 1;
									GraphicsUtil.flags[2] = 8000;
									GameBoard.updateTurnIndicator();
								}
								else if (GameBoard.itemTypes[i] == 1 && GameBoard.gamePhase == 0)
									GameBoard.startGame();
								GameBoard.scheduleBonus(184549870);
							}
				// While input is locked and slot 9 is not active, addScore is called every 8000.
				if (GameBoard.inputLocked != 0)
				{
					GameBoard.titleFrame.nextFrame(elapsed);
					if (GameBoard.activeSlot != 9)
					{
						GameBoard.menuBar.nextFrame(elapsed);
						if (GraphicsUtil.decrementCounter(GraphicsUtil.flags, 2, elapsed))
						{
							GraphicsUtil.flags[2] = 8000;
							GameBoard.addScore(20, 2, 0, -50);
						}
					}
				}
				if (GameBoard.gamePhase != 0)
				{
					GameBoard.nextButton.nextFrame(elapsed);
					GameBoard.prevButton.nextFrame(elapsed);
					// Slides the button panel by the fraction flags[6]/2000 of the gap to the
					// screen edge. For example, width 240, slot 30 at x 200 and flags[6] 1000 give
					// 20.
					GameBoard.offsetX = (GameMain.screenWidth - GameBoard.slotPositions[30][0]) * GraphicsUtil.flags[6] / 2000;
					// When the slide timer expires, phase 3 returns to 0. Any other phase switches
					// the next button to animation 9.
					if (GraphicsUtil.decrementCounter(GraphicsUtil.flags, 6, elapsed))
						if (GameBoard.gamePhase == 3)
							GameBoard.gamePhase = 0;
						else
							GameBoard.nextButton.setAnimation(9, 0, true);
					if (GameBoard.activeSlot != 30)
					{
						GameBoard.resultPanel.nextFrame(elapsed);
						if (GraphicsUtil.decrementCounter(GraphicsUtil.flags, 3, elapsed))
						{
							GraphicsUtil.flags[3] = 8000;
							GameBoard.addScore(21, 2, 0, -50);
						}
					}
				}
				GameBoard.turnIndicator.nextFrame(elapsed);
				// With an active slot, the indicator steps through its animations. When 2 ends it
				// moves to the slot and plays 3; when 3 ends it calls handleKey if the slot is
				// valid and plays 4; 4 then plays 5; when 5 ends it calls handleKey and starts the
				// next queued effect.
				if (GameBoard.activeSlot != -1)
				{
					if (CursorState.isFinished(GameBoard.turnIndicator.frameData))
						if (GameBoard.turnIndicator.animId == 5)
						{
							GameBoard.handleKey(GameBoard.activeSlot, Integer.MIN_VALUE);
							GameBoard.selectSlot(IntQueue.poll(GameBoard.effectIds));
						}
						else if (GameBoard.turnIndicator.animId == 4)
							GameBoard.turnIndicator.setAnimation(5, 0, false);
						else if (GameBoard.turnIndicator.animId == 3)
						{
							if (GameBoard.toSlotIndex(GameBoard.activeSlot) != -1)
								GameBoard.handleKey(GameBoard.activeSlot, Integer.MIN_VALUE);
							GameBoard.turnIndicator.setAnimation(4, 0, false);
						}
						else if (GameBoard.turnIndicator.animId == 2)
						{
							GameBoard.turnIndicator.posX = GameBoard.slotPositions[GameBoard.activeSlot][0];
							GameBoard.turnIndicator.posY = GameBoard.slotPositions[GameBoard.activeSlot][1] + 6;
							GameBoard.turnIndicator.setAnimation(3, 0, false);
						}
				}
				else if (GameBoard.effectIds[1] > 0)
					GameBoard.selectSlot(IntQueue.poll(GameBoard.effectIds));
				else if (CursorState.isFinished(GameBoard.turnIndicator.frameData))
					if (GameBoard.isFirstLevel && GameBoard.turnIndicator.animId == 8)
						GameBoard.turnIndicator.setAnimation(0, 0, true);
					else if (GameBoard.turnIndicator.animId == 7)
						GameBoard.turnIndicator.setAnimation(0, 0, true);
					else if (GameBoard.turnIndicator.animId == 6)
						GameBoard.turnIndicator.setAnimation(1, 0, false);
					else if (GameBoard.turnIndicator.animId == 1)
						GameBoard.turnIndicator.setAnimation(0, 0, true);
				if (GameBoard.overlaySprites[1] == null)
					GameBoard.promptFrame.nextFrame(elapsed);
				GraphicsUtil.decrementCounter(GraphicsUtil.flags, 7, elapsed);
				if (GameBoard.nextEventTick != 0)
				{
					SoundPlayer.stopPlayer();
					SoundPlayer.playSound(GameBoard.nextEventTick, false);
				}
				// Wraps each 1000 so that the hint arrow in render hops on a 500 cycle.
				if (GameBoard.isFirstLevel && (LevelState.frameTimer += elapsed) >= 1000)
				{
					LevelState.frameTimer = 0;
				}
			}
			else
			{
				// Pausing saves the flow state and the message scroll position, then returns 32.
				GameFlow.pushState();
				TextPanel.drawBackground = true;
				LevelState.messageCursor = TextPanel.scrollOffset;
				result = 32;
			}
			// Runs after both branches, so an ended level goes to 102 even when back was pressed
			// this tick.
			if (GameBoard.itemCount == -1)
				result = 102;
			break;
		}
		case 102:
		{
			retryButton.nextFrame(delta);
			phaseTimer += delta;
			nextButton.nextFrame(delta);
			prevButton.nextFrame(delta);
			int finished = 0;
			// Stars start staggered: because phaseTimer starts at -200, star 0 waits 200, star 1
			// waits 400 and star 2 waits 600. Only started stars are counted as finished.
			for (int i = 0; i < 3; i++)
				if (phaseTimer > i * 200)
				{
					stars[i].nextFrame(delta);
					if (CursorState.isFinished(stars[i].frameData))
						finished++;
				}
			// Replays the stars while fewer than three runs have played.
			if (finished == 3 && attempts < 3)
				startRound();
			// On a pass, level 49 returns 22. Otherwise cursor moves to the next level: on the
			// same page the level loads at once, and on a new page the picker opens. Entering 100
			// resets cursor to entryCount, so moving from 19 to 20 opens the picker at entryCount.
			if (firePressed)
				if (GameBoard.score >= GameBoard.bonusThresholdLow)
				{
					if (cursor == 49)
						result = 22;
					else
					{
						cursor++;
						int oldPage = page;
						page = cursor / 10;
						result = oldPage == page ? pickNextState() : 100;
					}
				}
				else
				{
					// The retry level is loaded here before the prompt is shown. The prompt's yes
					// path goes to that state, and the default goes to 22.
					GameFlow.nextState = pickNextState();
					GameFlow.defaultState = 22;
					GameFlow.promptText = ImageAssets.retryPrompt;
					GameFlow.preselectYes = true;
					result = 33;
				}
			break;
		}
		case 103:
			if (ready)
				result = pickNextState();
			break;
		case 104:
			result = 101;
		}
		return result;
	}

	/**
	 * Paints the current state. The play screen layers items from the top rows downward, so lower
	 * rows overlap upper ones.
	 */
	public static void render(Graphics graphics)
	{
		switch (GameFlow.currentState)
		{
		case 100:
		{
			TextPanel.paintBackground(graphics);
			int centerX = GameMain.screenWidth >> 1;
			int centerY = rowY;
			levelSprite.drawAt(graphics, centerX, centerY, 3);
			arrowSprite.drawAt(graphics, centerX - arrowOffset, centerY, 24);
			arrowSprite.drawTransformed(graphics, centerX - arrowOffset, centerY, 40, 1);
			arrowSprite.drawTransformed(graphics, centerX + arrowOffset, centerY, 20, 2);
			arrowSprite.drawTransformed(graphics, centerX + arrowOffset, centerY, 36, 3);
			// The up arrow is hidden on the last page, 4, and the down arrow on page 0.
			if (page != 4)
				upArrow.paintSprite(graphics);
			if (page != 0)
				downArrow.paintSprite(graphics);
			if (!CursorState.isFinished(pointer.frameData))
				pointer.paintSprite(graphics);
			else if (page <= unlockedLimit / 10)
				pageDigits[page].drawAt(graphics, centerX, centerY, 3);
			else
				lockSprite.drawAt(graphics, centerX, centerY, 3);
			int digitX = digitStartX;
			int digitY = GameMain.screenHeight - TextPanel.margin - (selectedDigit.getHeight() >> 1);
			for (int i = 0; i < 10; i++)
			{
				// The selection frame is drawn first, so the level marker sits on top of it.
				if (i == cursor % 10)
					selectedDigit.drawAt(graphics, digitX, digitY, 3);
				Sprite2 digit = blankDigit;
				int level = page * 10 + i;
				// Marker kind is checked in order: entryCount, unless it is 49, first; then a zero
				// score; then reached; then blank.
				if (level == HighScores.entryCount && HighScores.entryCount != 49)
					digit = currentDigit;
				else if (HighScores.scores[level] == 0)
					digit = clearedDigit;
				else if (HighScores.reached[level])
					digit = normalDigit;
				digit.drawAt(graphics, digitX, digitY, 3);
				digitX += normalDigit.getWidth() + 1;
			}
			// Header and subtitle stack just above the marker row, with the subtitle one line
			// higher.
			int textY = digitY - ((selectedDigit.getHeight() >> 1) + 2 + BitmapFont.lineSpacing);
			BitmapFont.drawChars(graphics, headerChars, GameMain.screenWidth >> 1, textY, 17);
			BitmapFont.drawChars(graphics, subtitleChars, GameMain.screenWidth >> 1, textY - BitmapFont.lineSpacing, 17);
			break;
		}
		case 101:
		{
			// The prebuilt board image comes first, with anchor 0 at the top-left corner. Each
			// slot with an overlay index whose overlay sprite is unset gets a prompt frame at its
			// position.
			graphics.drawImage(GameBoard.offscreenImage, 0, 0, 0);
			for (int i = 0; i < 18; i++)
			{
				int position = GraphicsUtil.extractBits(GameBoard.slotBits[i], 255, 0);
				if (GameBoard.slotOverlays[i] != -1 && GameBoard.overlaySprites[GameBoard.slotOverlays[i]] == null)
				{
					GameBoard.promptFrame.posX = GameBoard.slotPositions[position][0];
					GameBoard.promptFrame.posY = GameBoard.slotPositions[position][1];
					GameBoard.promptFrame.paintSprite(graphics);
				}
			}
			int scoreX = GameBoard.rowSpan + GameBoard.titleWidth - (GameBoard.heartWidth >> 1) + 2;
			int scoreY = (GameBoard.heartHeight >> 1) + 2;
			if (GameBoard.comboTimer > 0)
				scoreY--;
			// Digits are drawn right to left, heartWidth apart; for example, 405 is drawn as 5, 0
			// and 4. The do-while still draws one digit for a score of 0. While comboTimer is 0,
			// the combo button replaces every digit.
			int remaining = GameBoard.score;
			do
			{
				int digit = remaining % 10;
				remaining /= 10;
				if (GameBoard.comboTimer == 0)
				{
					GameBoard.comboButton.posX = scoreX;
					GameBoard.comboButton.posY = scoreY;
					GameBoard.comboButton.paintSprite(graphics);
				}
				else
					GameBoard.tileSprites[digit].drawAt(graphics, scoreX, scoreY, 3);
				scoreX -= GameBoard.heartWidth;
			}
			while (remaining > 0);
			// The bar fills in proportion to the high threshold and is capped at full, with a flag
			// marking the low one. For example, rowSpan 100, low 1000, high 2000 and score 1500
			// give fill 75 and the flag 50 along.
			int fill = Math.min(GameBoard.score * GameBoard.rowSpan / GameBoard.bonusThresholdHigh, GameBoard.rowSpan);
			int barY = GameBoard.heartHeight + (GameBoard.bombHeight - GameBoard.flagHeight >> 1) + 2;
			GraphicsUtil.drawStrip(graphics, GameBoard.coinSprite, fill, GameBoard.titleWidth + 2, barY, false, 0);
			GameBoard.flagSprite.drawAt(graphics, GameBoard.titleWidth + GameBoard.bonusThresholdLow * GameBoard.rowSpan / GameBoard.bonusThresholdHigh + 2, GameBoard.heartHeight + (GameBoard.bombHeight >> 1) + 2, 3);
			Graphics playerGraphics = graphics;
			PlayerState.bodySprite.paintSprite(playerGraphics);
			PlayerState.tailSprite.paintSprite(playerGraphics);
			if (PlayerState.dirty)
				PlayerState.footSprite.paintSprite(playerGraphics);
			if (PlayerState.mode == 3 && GameBoard.activeSlot != 4)
				GameBoard.drawButton(playerGraphics, PlayerState.headSprite, PlayerState.health);
			// A 3 by 3 block of icons, row by row upward: for row i, the three columns read flags
			// and counters i, i + 3 and i + 6. Each icon is lifted by its counter and drawn only
			// while its flag is 0.
			int iconY = GameBoard.slotPositions[9][1] - (GameBoard.rowHeight >> 1);
			for (int i = 0; i < 3; i++)
			{
				int iconX = GameBoard.gridLeft + GameBoard.iconSprite.getWidth() + 1 + (GameBoard.colWidth >> 1);
				if (GameBoard.slotFlags[i] == 0)
					GameBoard.soundSprite.drawAt(graphics, iconX, iconY - GameBoard.slotCounters[i], 33);
				iconX += GameBoard.colWidth;
				if (GameBoard.slotFlags[i + 3] == 0)
					GameBoard.musicSprite.drawAt(graphics, iconX, iconY - GameBoard.slotCounters[i + 3], 33);
				iconX += GameBoard.colWidth;
				if (GameBoard.slotFlags[i + 6] == 0)
					GameBoard.vibrationSprite.drawAt(graphics, iconX, iconY - GameBoard.slotCounters[i + 6], 33);
				iconY -= GameBoard.maxSpriteHeight;
			}
			if (GameBoard.inputLocked != 0)
			{
				GameBoard.titleFrame.paintSprite(graphics);
				if (GameBoard.activeSlot != 9 && GameBoard.turnIndicator.animId != 2)
					GameBoard.drawButton(graphics, GameBoard.menuBar, GameBoard.inputLocked);
			}
			// The turn indicator and walking cursor are drawn between the two column passes,
			// chosen by row type and by originY against rows 9 and 19, so they layer with the
			// board rows.
			if (GameBoard.activeSlot != -1 && GameBoard.getRowType(GameBoard.activeSlot) == 0)
				GameBoard.turnIndicator.paintSprite(graphics);
			if (SlotPanel.originY <= GameBoard.slotPositions[9][1])
				SlotPanel.cursorSprite.paintSprite(graphics);
			if (GameBoard.gamePhase != 0)
			{
				// The next button slides in from the right edge, unless it is flipped or in
				// animation 9, when it moves from slot 30's x.
				GameBoard.nextButton.posX = GameBoard.nextButton.flipFlags != 2 && GameBoard.nextButton.animId != 9 ? GameMain.screenWidth - GameBoard.offsetX : GameBoard.slotPositions[30][0] + GameBoard.offsetX;
				GameBoard.nextButton.paintSprite(graphics);
				if (GameBoard.nextButton.animId != 9)
				{
					GameBoard.prevButton.posX = GameBoard.nextButton.posX + 13;
					GameBoard.prevButton.paintSprite(graphics);
				}
				if (GameBoard.activeSlot != 30 && GameBoard.gamePhase != 3)
					GameBoard.drawButton(graphics, GameBoard.resultPanel, GameBoard.gamePhase);
			}
			GameBoard.drawColumns(graphics, 0, 9);
			if (GameBoard.getRowType(GameBoard.activeSlot) == 1)
				GameBoard.turnIndicator.paintSprite(graphics);
			if (SlotPanel.originY > GameBoard.slotPositions[9][1] && SlotPanel.originY <= GameBoard.slotPositions[19][1])
				SlotPanel.cursorSprite.paintSprite(graphics);
			GameBoard.drawColumns(graphics, 9, 18);
			if (GameBoard.getRowType(GameBoard.activeSlot) == 2)
				GameBoard.turnIndicator.paintSprite(graphics);
			if (SlotPanel.originY > GameBoard.slotPositions[19][1])
				SlotPanel.cursorSprite.paintSprite(graphics);
			Graphics listGraphics = graphics;
			int count = GameBoard.messageList.size();
			int listX = GameMain.screenWidth - GameBoard.buttonWidth * 6;
			int listY = GameMain.screenHeight - (GameBoard.countdownHeight - GameBoard.hintHeight >> 1) - GameBoard.hintHeight;
			if (GameBoard.listCursor != -1)
			{
				// The scroll thumb is sized against a five-button track. For example, button width
				// 20 with 10 items gives thumb 50, and offset 3 starts it 1 + 30 pixels in. Lists
				// of five or fewer fill the track.
				int thumbWidth = count > 5 ? 25 * GameBoard.buttonWidth / count : 5 * GameBoard.buttonWidth;
				GraphicsUtil.drawStrip(listGraphics, GameBoard.hintSprite, thumbWidth - 2, listX + 1 + GameBoard.listOffset * (GameBoard.buttonWidth * 5) / count, GameMain.screenHeight - GameBoard.hintHeight, false, 0);
				int visible = Math.min(GameBoard.messageList.size(), 5);
				int scroll;
				// Slide offset while the list animates: flags[4] 250, one step and button width 20
				// give 10. Positive values also draw the item entering from the left, and negative
				// values draw one extra at the right.
				if ((scroll = GraphicsUtil.flags[4] * (GameBoard.listOffset - GameBoard.prevListOffset) * GameBoard.buttonWidth / 500) > 0)
				{
					if (GameBoard.listOffset > 0)
						((Monster) GameBoard.messageList.elementAt(GameBoard.listOffset - 1)).drawStatus(listGraphics, listX - GameBoard.buttonWidth + (GameBoard.buttonWidth >> 1) + scroll, listY, false);
				}
				else if (scroll < 0)
					visible++;
				for (int i = 0; i < visible; i++)
				{
					if (i + GameBoard.listOffset == GameBoard.listCursor)
						GameBoard.bannerSprite.draw(listGraphics, listX + scroll, GameMain.screenHeight - GameBoard.countdownHeight);
					if (GameBoard.listOffset + i < GameBoard.messageList.size())
						((Monster) GameBoard.messageList.elementAt(GameBoard.listOffset + i)).drawStatus(listGraphics, listX + (GameBoard.buttonWidth >> 1) + scroll, listY, i + GameBoard.listOffset == GameBoard.listCursor);
					listX += GameBoard.buttonWidth;
				}
			}
			// Three countdown cells are drawn at one, seven and eight button widths from the
			// right, with separator lines. The two arrow buttons appear only while the list has
			// items.
			int rightX = GameMain.screenWidth - GameBoard.buttonWidth;
			int barTop = GameMain.screenHeight - GameBoard.countdownHeight;
			GameBoard.countdownFont.draw(listGraphics, rightX, barTop);
			if (GameBoard.messageList.size() > 0)
				GameBoard.rightButton.paintSprite(listGraphics);
			listGraphics.setColor(4740987);
			listGraphics.drawLine(rightX, GameMain.screenHeight - GameBoard.countdownHeight, rightX, GameMain.screenHeight);
			int leftX = GameMain.screenWidth - GameBoard.buttonWidth * 7;
			GameBoard.countdownFont.draw(listGraphics, leftX, barTop);
			listGraphics.drawLine(leftX + GameBoard.buttonWidth - 1, GameMain.screenHeight - GameBoard.countdownHeight, leftX + GameBoard.buttonWidth - 1, GameMain.screenHeight);
			if (GameBoard.messageList.size() > 0)
				GameBoard.leftButton.paintSprite(listGraphics);
			leftX -= GameBoard.buttonWidth;
			GameBoard.countdownFont.draw(listGraphics, leftX, barTop);
			int bonusX = 33;
			int bonusY = GameMain.screenHeight - 1;
			// One star per remaining stage bonus, each half a star width apart from x 33. The last
			// one shows the running bonus animation instead while it plays.
			for (int i = 0; i < GameBoard.stageType; i++)
			{
				if (i == GameBoard.stageType - 1 && GameBoard.phaseTimer == 1)
				{
					GameBoard.scoreFrame.posX = bonusX;
					GameBoard.scoreFrame.paintSprite(listGraphics);
				}
				else
					GameBoard.starSprite.drawAt(listGraphics, bonusX, bonusY, 36);
				bonusX += GameBoard.starSprite.getWidth() >> 1;
			}
			if (GameBoard.activeSlot == -1)
				GameBoard.turnIndicator.paintSprite(graphics);
			for (int i = 0; i < 19; i++)
				if (GameBoard.buttonFlags[i] == 1)
					GameBoard.buttons[i].paintSprite(graphics);
			for (int i = 0; i < 23; i++)
				if (GameBoard.labelChars[i] != null && GameBoard.slotDelays[i] <= 1000)
				{
					int labelX;
					int labelY;
					// Labels 18 to 22 use fixed anchors; labels 0 to 17 float above their slot's
					// position.
					switch (i - 18)
					{
					case 0:
						labelX = GameBoard.slotPositions[4][0] - (GameBoard.colWidth >> 1);
						labelY = GameBoard.slotPositions[4][1];
						break;
					case 1:
						labelX = GameBoard.slotPositions[4][0] + (GameBoard.colWidth >> 1);
						labelY = GameBoard.slotPositions[4][1];
						break;
					case 2:
						labelX = GameBoard.slotPositions[9][0];
						labelY = GameBoard.slotPositions[9][1];
						break;
					case 3:
						labelX = GameBoard.slotPositions[30][0];
						labelY = GameBoard.slotPositions[30][1];
						break;
					case 4:
						labelX = GameMain.screenWidth - GameBoard.digitWidth * 3;
						labelY = GameMain.screenHeight - GameBoard.countdownHeight;
						break;
					default:
						labelX = GameBoard.slotPositions[GraphicsUtil.extractBits(GameBoard.slotBits[i], 255, 0)][0];
						labelY = GameBoard.slotPositions[GraphicsUtil.extractBits(GameBoard.slotBits[i], 255, 0)][1] - (Monster.yOffset + BitmapFont.lineSpacing);
					}
					// The shift binds looser than the minus, so labels rise 16 pixels over their
					// last 1000; for example, delay 500 lifts them 8 above rowHeight.
					labelY -= GameBoard.rowHeight + (1000 - GameBoard.slotDelays[i] << 4) / 1000;
					GraphicsUtil.drawText(graphics, GameBoard.labelChars[i], GameBoard.digitFont, GameBoard.digitWidth, labelX, labelY, true, false);
					if (GameBoard.subLabelChars[i] != null)
						GraphicsUtil.drawText(graphics, GameBoard.subLabelChars[i], GameBoard.digitFont, GameBoard.digitWidth, labelX, labelY - GameBoard.digitHeight, true, false);
				}
			Graphics overlayGraphics = graphics;
			if (GameBoard.isFirstLevel && LevelState.active == 2)
			{
				int hint = -1;
				// In the tutorial a bouncing arrow points at slot 14 when actionMask is 2, or at
				// slot 13 when it is 1, only while that slot is empty.
				if (LevelState.actionMask == 2 && GameBoard.getSlotItem(14) == null)
					hint = 1;
				else if (LevelState.actionMask == 1 && GameBoard.getSlotItem(13) == null)
					hint = 0;
				if (hint != -1)
				{
					// frameTimer / 500 is 0 or 1, so the arrow hops by a quarter of its height.
					// With height 16 the hop is 4.
					int bounce = LevelState.frameTimer / 500 * TextPanel.scrollArrows.getHeight() >> 2;
					TextPanel.scrollArrows.drawAt(overlayGraphics, GameBoard.slotPositions[hint + 13][0], GameBoard.slotPositions[hint + 13][1] - GameBoard.rowHeight - (Monster.yOffset >> 1) + bounce, 33);
				}
			}
			if (TextPanel.ready)
			{
				GraphicsUtil.drawFrame(overlayGraphics, GameBoard.titleText, GameBoard.subtitleText, LevelState.boxX, LevelState.boxY, LevelState.boxWidth, LevelState.boxHeight, 16777157);
				LevelState.icon.draw(overlayGraphics, 32, LevelState.boxY + LevelState.boxHeight - GameBoard.titleText.getHeight());
				if (TextPanel.hasMoreInDirection(true))
					TextPanel.scrollArrows.drawTransformed(overlayGraphics, LevelState.boxX + LevelState.boxWidth - GameBoard.titleText.getWidth() - 2, LevelState.boxY + GameBoard.titleText.getHeight() + 2, 24, 3);
				if (TextPanel.hasMoreInDirection(false))
					TextPanel.scrollArrows.drawAt(overlayGraphics, LevelState.boxX + LevelState.boxWidth - GameBoard.titleText.getWidth() - 2, LevelState.boxY + LevelState.boxHeight - GameBoard.titleText.getHeight() - 2, 40);
			}
			// Blinks in 500 spans while flags[7] runs: 1200 gives span 2, which is drawn, and 700
			// gives span 1, which is hidden.
			if (GameBoard.hintMode == 0 && GraphicsUtil.flags[7] > 0 && (GraphicsUtil.flags[7] / 500) % 2 == 0)
			{
				GraphicsUtil.drawFrame(graphics, GameBoard.titleText, GameBoard.subtitleText, GameMain.screenWidth - GameBoard.panelWidth >> 1, (GameMain.screenHeight >> 1) - GameBoard.titleText.getHeight() - 2, GameBoard.panelWidth, GameBoard.panelHeight, 16777157);
				BitmapFont.drawChars(graphics, ImageAssets.lastGuestHint, GameMain.screenWidth >> 1, (GameMain.screenHeight >> 1) + 2, 17);
			}
			break;
		}
		case 102:
		{
			TextPanel.paintBackground(graphics);
			int y = TextPanel.margin << 1;
			y -= 5;
			gameOverSprite.drawAt(graphics, GameMain.screenWidth >> 1, y - 5, 24);
			gameOverSprite.drawAnchored(graphics, GameMain.screenWidth >> 1, y - 5, 2);
			BitmapFont.drawChars(graphics, messageChars, GameMain.screenWidth >> 1, y - 5 + (24 - BitmapFont.lineSpacing >> 1), 17);
			y += gameOverSprite.getHeight();
			// Draws slotCount rows of label and value. Each pageLabels entry used must have been
			// filled by changeState(102).
			for (int i = 0; i < slotCount; i++)
			{
				BitmapFont.drawChars(graphics, ImageAssets.resultRowLabels[i], GameMain.screenWidth >> 1, y - 7, 24);
				BitmapFont.drawChars(graphics, pageLabels[i], (GameMain.screenWidth >> 1) + 2, y - 7, 20);
				y += BitmapFont.lineSpacing;
			}
			y = GameMain.screenHeight - TextPanel.margin;
			arrowSprite.drawTransformed(graphics, GameMain.screenWidth >> 1, y, 36, 6);
			arrowSprite.drawTransformed(graphics, GameMain.screenWidth >> 1, y, 40, 7);
			// A pass shows the prev and next buttons, plus the stars at the high threshold, each
			// hidden once its animation ends. A fail shows only retry.
			if (GameBoard.score >= GameBoard.bonusThresholdLow)
			{
				prevButton.posY = y - arrowSprite.getWidth();
				nextButton.posY = y - arrowSprite.getWidth();
				prevButton.paintSprite(graphics);
				nextButton.paintSprite(graphics);
				if (GameBoard.score >= GameBoard.bonusThresholdHigh)
					for (int i = 0; i < 3; i++)
						if (phaseTimer > i * 200)
							if (!CursorState.isFinished(stars[i].frameData))
								stars[i].paintSprite(graphics);
			}
			else
			{
				retryButton.posY = y - arrowSprite.getWidth();
				retryButton.paintSprite(graphics);
			}
			BitmapFont.drawChars(graphics, levelLabel, GameMain.screenWidth - TextPanel.margin, GameMain.screenHeight - TextPanel.margin - BitmapFont.lineSpacing, 24);
			break;
		}
		case 103:
			TextPanel.paintBackground(graphics);
			BitmapFont.drawChars(graphics, ImageAssets.loadingChars, GameMain.screenWidth >> 1, GameMain.screenHeight >> 1, 17);
		}
	}

	/**
	 * Rebuilds both picker texts from page + 1, cursor % 10 + 1 and the stored score at cursor;
	 * for example, cursor 23 gives page 3, level 4.
	 */
	private static void updateLabels()
	{
		subtitleChars = StringUtil.formatArgs(ImageAssets.levelTitleFormat, new String[] { String.valueOf(page + 1), String.valueOf(cursor % 10 + 1) }).toCharArray();
		headerChars = StringUtil.formatArgs(ImageAssets.scoreFormat, new String[] { String.valueOf(HighScores.scores[cursor]) }).toCharArray();
	}

	/**
	 * Starts one star run: it counts the attempt, sets the -200 start delay, resets the two
	 * buttons and stars, and gives each star a random lift from mid-screen.
	 */
	private static void startRound()
	{
		attempts++;
		phaseTimer = -200;
		nextButton.resetAnimation();
		prevButton.resetAnimation();
		for (int i = 0; i < 3; i++)
		{
			stars[i].resetAnimation();
			stars[i].posY = (GameMain.screenHeight >> 1) - RandomUtil.nextInt(36);
		}
	}
}
