/**
 * Runs a scripted tutorial from LevelData.tutorialSteps, whose row columns hold action bits (0), a
 * wait flag (2), invulnerability bits (3), phase (4), action mask (5), the expected trigger (6)
 * and the row's type (7). initLevel lays out the message box once; advance moves to the next row
 * on a matching trigger, after which applyStep performs the row's actions and applyFlags sets tile
 * invulnerability and waiting. showMessage places the current message inside the box through
 * TextPanel.
 */
public final class LevelState {

	public static byte stepIndex;
	public static byte textIndex;
	public static byte actorIndex;
	public static byte actionMask;
	public static byte phase;
	public static byte stepType;
	public static byte stepCount;
	public static boolean waiting;
	public static byte active;
	public static String currentMessage;
	public static String[] messages;
	public static int messageCursor;
	public static int frameTimer;
	public static Sprite2 icon;
	public static int boxX;
	public static int boxY;
	public static int boxWidth;
	public static int boxHeight;

	public static void initLevel() {
		active = 1;

		// boxX stays 0 until the first call, so the icon load and box layout happen once and later
		// calls only set active.
		if (boxX == 0) {
			icon = new Sprite2(ResourceReader.readResource(0x22020147));
			boxX = 2;

			boxY = GameBoard.slotPositions[19][1] + 6 + 2;
			boxWidth = GameMain.screenWidth - 4;

			boxPadY = GameBoard.titleText.getHeight() + 2;

			// boxHeight is the height left under the bar, font line and top box, but never less
			// than one line plus top and bottom padding.
			boxHeight = GameMain.screenHeight - GameBoard.countdownHeight - Monster.fonts[0].getHeight() - boxY;
			// Example: screenHeight 320, countdownHeight 20, font height 16 and boxY 280 leave 4,
			// so with lineSpacing 12 and boxPadY 10 the height becomes 12 + 20 = 32.
			boxHeight = Math.max(boxHeight, BitmapFont.lineSpacing + (boxPadY << 1));

			boxPadX = GameBoard.titleText.getWidth() + 2;
		}
	}

	public static void advance(int trigger) {
		// A step advances only on the trigger its step row expects, at column 6.
		if (trigger == LevelData.tutorialSteps[stepIndex][6]) {
			// A trigger is counted when the previous row expected trigger 3, or when a type-1 step
			// expects trigger 6 or 2; the second counted trigger clears actionMask.
			if (stepIndex > 0 && LevelData.tutorialSteps[stepIndex - 1][6] == 3
					|| stepType == 1 && LevelData.tutorialSteps[stepIndex][6] == 6
					|| stepType == 1 && LevelData.tutorialSteps[stepIndex][6] == 2) {
				stepCount++;

				if (stepCount == 2)
					actionMask = 0;
			}

			// Type-0 steps move on at the first matching trigger, type-1 steps only once
			// actionMask is 0.
			if (stepType == 0 || stepType == 1 && actionMask == 0) {
				stepIndex++;

				// stepIndex is incremented before the read, so the table must end with a row that
				// never matches a trigger or it overruns.
				stepType = LevelData.tutorialSteps[stepIndex][7];
				stepCount = 0;

				applyStep();
				applyFlags();
			}
		}
	}

	static void applyFlags() {
		// Bit i of column 3 protects tile i for the first three tiles, each cleared first; 5
		// (binary 101) protects tiles 0 and 2.
		byte j = LevelData.tutorialSteps[stepIndex][3];
		for (int i = 0; i < 3; i++) {
			GameBoard.tiles[i].invulnerable = false;

			if ((j >> i & 1) == 1)
				GameBoard.tiles[i].invulnerable = true;
		}

		waiting = LevelData.tutorialSteps[stepIndex][2] == 1;
	}

	public static void applyStep() {
		byte j = LevelData.tutorialSteps[stepIndex][0];

		// Column 0 bits: 8 starts the game and schedules a bonus, 4 sets the next actor tile to
		// state 2, 16 sets tile 0's state, 1 shows the next message, 2 clears TextPanel.ready, 32
		// resets every item timer.
		if ((j >> 3 & 1) == 1) {
			GameBoard.startGame();
			GameBoard.scheduleBonus(0xb0001ee);
		}

		if ((j >> 2 & 1) == 1) {
			GameBoard.tiles[actorIndex].setState(2);
			actorIndex++;
		}

		if ((j >> 4 & 1) == 1)
			GameBoard.tiles[0].setState(0x10003);
		TextPanel.confirmExit = false;

		if ((j & 1) == 1) {
			// textIndex is incremented before use, so each text step shows the message after the
			// previous one.
			textIndex++;
			currentMessage = messages[textIndex];
			messageCursor = 0;

			showMessage();

			if (GameBoard.turnIndicator.animId == 0)
				GameBoard.turnIndicator.setAnimation(8, 0, false);
		}

		if ((j >> 1 & 1) == 1)
			TextPanel.ready = false;
		if ((j >> 5 & 1) == 1)
			for (int i = 0; i < 18; i++)
				if (GameBoard.slotItems[i] != null)
					GameBoard.slotItems[i].resetTimer();
		phase = LevelData.tutorialSteps[stepIndex][4];
		actionMask = LevelData.tutorialSteps[stepIndex][5];

		// For type-1 steps the mask is rebuilt from occupied item slots, slot i setting bit i-3
		// (slot 4 sets bit 1), and phase becomes 1 only when the mask is positive.
		if (stepType == 1) {
			actionMask = 0;
			phase = 0;

			for (int i = 0; i < GameBoard.slotItems.length; i++)
				if (GameBoard.slotItems[i] != null)
					actionMask |= 1 << i - 3;

			if (actionMask > 0)
				phase = 1;
		}
		frameTimer = 0;
	}

	public static void showMessage() {
		TextPanel.ready = true;
		TextPanel.drawBackground = false;
		TextPanel.showMessage(currentMessage, null);
		// The text area is the box inset by the padding on every side, with the scroll-arrow width
		// also taken off the right.
		TextPanel.setBounds(boxX + boxPadX, boxY + boxPadY, boxWidth - (boxPadX << 1) - TextPanel.scrollArrows.getWidth(), boxHeight - (boxPadY << 1), 5);
		// Starts the panel at messageCursor, which applyStep sets to 0 for each new message.
		TextPanel.scrollOffset = messageCursor;
	}

	private static int boxPadX;
	private static int boxPadY;
}
