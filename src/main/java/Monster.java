/*
 * Models one monster slot as a timed state machine. setup picks the first state, and setState
 * enters a state by setting its images, the item track it needs, its follow-up state and a
 * countdown held in health. applyDamage runs that countdown down and switches to the follow-up
 * when it expires. applyHit and countDownHits judge player hits against the target packed in flags
 * and store success as hitsLeft -1 before entering state 65536. attemptAction uses SlotPanel items
 * to step through the 65537, 256, 65538, 257, 65539, 258, 0 chain, and rollAlternate may divert a
 * step into state 4 or 5. loadAssets must run before any drawing or setState(5).
 */
import javax.microedition.lcdui.Graphics;

public final class Monster {
	/**
	 * Indexed by type and by the target kind in flags, so both must be 0-9; -1 entries would mean
	 * no body animation.
	 */
	private static int[] slotKinds = { 3, 3, 3, 7, 2, 6, 8, 4, 5, 1 };
	public int state;
	private int nextState;
	public int type;
	/**
	 * Item id that attemptAction must remove from SlotPanel for the current state; -1 when none is
	 * required.
	 */
	public int track;
	private int index;
	private int flags;
	/**
	 * 0 before judging, -1 once a hit has succeeded (state 65536 then scores), or a positive count
	 * of shots still awaited in state 3.
	 */
	private int hitsLeft;
	/**
	 * Used as the countdown of the current state, not as hit points; applyDamage subtracts from it
	 * only while it is above 0.
	 */
	private int health;
	/**
	 * Percent chances for rollAlternate; each is zeroed once used, so each alternate state can
	 * occur at most once per setup.
	 */
	private int lowThreshold;
	private int highThreshold;
	private Sprite sprite;
	public static Sprite2 fonts[];
	private static Sprite2 sizeFrames[];
	public static Sprite emptySprite;
	private static Sprite2 hurtImage;
	private static Sprite2 guardImage;
	private static Sprite2 fleeImage;
	private static Sprite2 stunImage;
	public static Sprite2 shieldImage;
	private static Sprite iconSprites[];
	private static Sprite attackSprites[];
	public static int yOffset;
	private Sprite2 actionImage;
	private Sprite2 overlayImage;
	/**
	 * 0 normal, 1 below a quarter of the full delay, 2 expired; it also indexes the three-entry
	 * sizeFrames and fonts arrays.
	 */
	private int phase;
	public boolean dimmed;
	public boolean invulnerable;

	public static void loadAssets() {
		yOffset = 17;
		fonts = GraphicsUtil.loadSprites(570884578, 3);
		sizeFrames = GraphicsUtil.loadSprites(570884538, 3);
		Monster.emptySprite = new Sprite();
		Monster.emptySprite.animFile = 12;
		Monster.emptySprite.setAnimation(7, 0, true);
		// One attack sprite per column index, so index must stay below 18 whenever state 5 is
		// used.
		attackSprites = new Sprite[18];
		for (int n = 0; n < 18; ++n) {
			(Monster.attackSprites[n] = new Sprite()).animFile = 15;
			Monster.attackSprites[n].setAnimation(4, 0, true);
		}
		Monster.hurtImage = new Sprite2(
				ResourceReader.readResource(570884544));
		Monster.guardImage = new Sprite2(
				ResourceReader.readResource(570884545));
		Monster.fleeImage = new Sprite2(
				ResourceReader.readResource(570884546));
		Monster.stunImage = new Sprite2(
				ResourceReader.readResource(570884547));
		Monster.shieldImage = new Sprite2(
				ResourceReader.readResource(570884552));
		Monster.iconSprites = new Sprite[10];
		for (int n = 0; n < 10; ++n) {
			Monster.iconSprites[n] = new Sprite();
			if (Monster.slotKinds[n] != -1) {
				Monster.iconSprites[n].animFile = Monster.slotKinds[n];
				Monster.iconSprites[n].setAnimation(4, 0, false);
			}
		}
	}

	/**
	 * setState(1) leaves health unchanged, so the given health becomes the countdown of state 1; 0
	 * skips straight to state 2, which sets its own delay.
	 */
	public final void setup(final int type, final int flags, final int health,
			final int lowThreshold, final int highThreshold) {
		this.type = type;
		this.flags = flags;
		this.health = health;
		this.lowThreshold = lowThreshold;
		this.highThreshold = highThreshold;
		if (sprite == null) {
			sprite = new Sprite();
		}
		if (Monster.slotKinds[type] != -1) {
			sprite.animFile = Monster.slotKinds[type];
		}
		if (this.health == 0) {
			setState(2);
		} else {
			setState(1);
		}
		// Runs after setState, so on the first level the countdown is cleared and applyDamage has
		// nothing to count until resetTimer or another setState sets it again.
		if (GameBoard.isFirstLevel) {
			this.health = 0;
		}
		dimmed = false;
	}

	public final void applyHit(final int columnIndex, final int hitType,
			final int leftRow, final int rightRow) {
		index = columnIndex;
		hitsLeft = 0;
		// flags packs the target in the low byte and two mode bytes above it
		final boolean strict = (flags >> 16 & 0xFF) != 0;
		final int target = flags & 0xFF;
		// Without the second flag byte only hitType is judged: in strict mode success means
		// hitType equals the target, otherwise it means hitType differs from it.
		if ((flags >> 8 & 0xFF) == 0) {
			if (strict == (hitType == target)) {
				hitsLeft = -1;
			}
			setState(65536);
		} else {
			boolean matched;
			if (strict) {
				matched = (leftRow == target || rightRow == target);
			} else {
				// Non-strict success needs both rows known (not -1) and neither equal to the
				// target.
				matched = (leftRow != target && rightRow != target && leftRow != -1 && rightRow != -1);
			}
			if (matched) {
				hitsLeft = -1;
				setState(65536);
			} else {
				// Each unknown row (-1) is one shot still to wait for; for example strict, target
				// 4, rows 2 and -1 gives hitsLeft 1 and state 3.
				hitsLeft += ((leftRow == -1) ? 1 : 0);
				hitsLeft += ((rightRow == -1) ? 1 : 0);
				if (hitsLeft > 0) {
					setState(3);
				} else {
					setState(65536);
				}
			}
		}
		if (GameBoard.isFirstLevel) {
			LevelState.advance(0);
		}
	}

	public final void countDownHits(final int column) {
		if (state == 3 && hitsLeft > 0) {
			boolean killed = false;
			final boolean twoShots = (flags >> 16 & 0xFF) != 0;
			--hitsLeft;
			// A shot in the target column ends the wait at once and succeeds only in strict mode;
			// in non-strict mode using up every pending shot without hitting the target succeeds.
			// Example: non-strict, hitsLeft 2, two off-target shots give 1, then 0 and success.
			if ((flags & 0xFF) == column) {
				killed = twoShots;
				hitsLeft = 0;
			} else if (!twoShots && hitsLeft == 0) {
				killed = true;
			}
			if (hitsLeft == 0) {
				if (killed) {
					hitsLeft = -1;
				}
				setState(65536);
			}
		}
	}

	private void startAnimation(final int anim) {
		sprite.setAnimation(anim, 0, true);
	}

	public final void resetTimer() {
		health = 2000;
	}

	/**
	 * Clears images, track, phase and invulnerable first, so each state starts from a clean
	 * display; cases that set nextState rely on later states not overwriting it.
	 */
	public final void setState(int state) {
		overlayImage = null;
		actionImage = null;
		track = -1;
		phase = 0;
		this.state = state;
		invulnerable = false;
		int anim = 0;
		switch (this.state) {
		case 0:
			GameBoard.addScore(index, 2, this.state, 20);
			GameBoard.slotItems[index] = null;
			GameBoard.itemCount--;
			if (GameBoard.itemCount == 0) {
				GraphicsUtil.flags[1] = 3000;
				if (GameBoard.isFirstLevel) {
					GraphicsUtil.flags[1] = 6000;
				}
			}
			if (GameBoard.isFirstLevel
					&& LevelData.tutorialSteps[LevelState.stepIndex][6] == 2) {
				LevelState.advance(2);
			}
			break;
		case 1:
			nextState = 2;
			break;
		case 2:
			// State 2 is the resting state: it is listed in messageList and never times out,
			// because applyDamage restarts its countdown at 16000.
			GameBoard.messageList.addElement(this);
			if (!GameBoard.isFirstLevel) {
				GameBoard.remainingItems--;
			}
			if (GameBoard.remainingItems == 0) {
				GraphicsUtil.flags[7] = 5000;
			}
			if (GameBoard.listCursor == -1) {
				GameBoard.listCursor = 0;
				GameBoard.listOffset = 0;
			}
			health = computeDelay(0);
			GameBoard.scheduleBonus(184549873);
			anim = 4;
			break;
		case 3:
			nextState = 65536;
			health = 6000;
			break;
		case 4:
			actionImage = Monster.stunImage;
			track = 5;
			health = 15000;
			break;
		case 5:
			health = 15000;
			attackSprites[index].resetAnimation();
			GameBoard.updateTurnIndicator();
			GameBoard.scheduleBonus(184549870);
			anim = 7;
			break;
		case 6:
			dimmed = false;
			break;
		case 256:
			overlayImage = GameBoard.soundSprite;
			// States 256, 257 and 258 expire by countdown and hand over to the next item state;
			// 258 ends in state 0, which removes the slot item.
			nextState = 65538;
			health = computeDelay(1);
			anim = 1;
			break;
		case 257:
			overlayImage = GameBoard.musicSprite;
			nextState = 65539;
			health = computeDelay(2);
			anim = 1;
			break;
		case 258:
			overlayImage = GameBoard.vibrationSprite;
			nextState = 0;
			health = computeDelay(3);
			anim = 1;
			break;
		case 65536:
			overlayImage = GameBoard.pauseSprite;
			// hitsLeft -1 marks a successful hit and scores; any other value resets the press
			// streak.
			if (hitsLeft == -1) {
				GameBoard.addScore(index, 1, 1, 30);
			} else {
				GameBoard.pressStreak = 0;
			}
			health = computeDelay(0);
			break;
		case 65537:
			actionImage = Monster.hurtImage;
			track = 2;
			nextState = 256;
			health = computeDelay(0);
			break;
		case 65538:
			actionImage = Monster.guardImage;
			track = 3;
			nextState = 257;
			health = computeDelay(0);
			if (GameBoard.isFirstLevel
					&& LevelData.tutorialSteps[LevelState.stepIndex][6] == 6) {
				LevelState.advance(6);
			}
			break;
		case 65539:
			actionImage = Monster.fleeImage;
			track = 4;
			nextState = 258;
			health = computeDelay(0);
			if (GameBoard.isFirstLevel
					&& LevelData.tutorialSteps[LevelState.stepIndex][6] == 6) {
				LevelState.advance(6);
			}
			break;
		default:
			health = 0;
			break;
		}
		startAnimation(anim);
	}

	public final boolean attemptAction() {
		int transition = -1;
		boolean accepted = false;
		switch (state) {
		case 4:
			if (SlotPanel.removeItem(track, false) != -1) {
				transition = nextState;
				accepted = true;
				GameBoard.addScore(index, 2, state, 200);
			}
			break;
		case 5:
			transition = 6;
			accepted = true;
			break;
		case 6:
			transition = nextState;
			accepted = true;
			GameBoard.addScore(index, 2, 0, 200);
			break;
		case 65536:
			if (PlayerState.mode != 3 && SlotPanel.addItem(1, 0)) {
				// Any result other than 65537 is an alternate state (4 or 5); nextState is set so
				// that finishing the alternate still leads to 65537.
				if ((transition = rollAlternate(65537)) != 65537) {
					nextState = 65537;
				}
				accepted = true;
			}
			break;
		case 65537:
		case 65538:
		case 65539:
			if (SlotPanel.removeItem(track, false) != -1) {
				transition = nextState;
				track = -1;
				accepted = true;
				GameBoard.addScore(index, 0, state, 20);
			}
			break;
		}
		if (transition != -1) {
			setState(transition);
		}
		if (accepted) {
			dimmed = false;
		}
		return accepted;
	}

	/**
	 * Phase 0 adds columnCount percent: a base of 5000 with 4 columns gives 5000 + 4*5000/100 =
	 * 5200.
	 */
	private int computeDelay(final int phase) {
		// ScoreTable.delays is indexed by type and phase, so type must be a valid row and phase
		// must be 0-3.
		int delay = ScoreTable.delays[type][phase];
		if (phase == 0) {
			delay += GameBoard.columnCount * delay / 100;
		}
		return delay;
	}

	/**
	 * True when the second flag byte is set; rollAlternate applies the same third-byte test to a
	 * state number, where it holds only for states 65536 and above.
	 */
	public static boolean hasSecondSlot(final int flags) {
		return (flags >> 8 & 0xFF) != 0;
	}

	private static boolean hasThirdSlot(final int flags) {
		return (flags >> 16 & 0xFF) != 0;
	}

	private int rollAlternate(final int candidate) {
		int state = candidate;
		if (hasThirdSlot(candidate)) {
			// In state 3 no alternate is rolled; in non-strict mode, timing out with shots still
			// pending counts as success.
			if (this.state != 3) {
				final int roll;
				if ((roll = RandomUtil.nextInt(100)) < lowThreshold) {
					state = 4;
					lowThreshold = 0;
				} else if (roll < highThreshold) {
					state = 5;
					highThreshold = 0;
				}
			} else if ((flags >> 16 & 0xFF) == 0 && hitsLeft > 0) {
				hitsLeft = -1;
			}
		}
		return state;
	}

	public final void applyDamage(int damage) {
		if (Monster.slotKinds[type] != -1) {
			// The body animation advances by the full amount even when the countdown below is
			// frozen.
			sprite.nextFrame(damage);
		}
		if (invulnerable || LevelState.active == 1) {
			damage = 0;
		}
		if (health > 0) {
			if (state == 5) {
				attackSprites[index].nextFrame(damage);
				if (health > 8000 && health - damage <= 8000) {
					GameBoard.addScore(index, 2, 0, -50);
				}
			}
			health -= damage;
			// Only state 2 and the 65536-range states change animation with the countdown: below a
			// quarter of the full delay they show phase 1, and at expiry phase 2.
			if (phase != 2 && (state == 2 || hasThirdSlot(state))) {
				if (health <= 0) {
					phase = 2;
					updateAnimation();
				} else if (health < computeDelay(0) / 4 && phase != 1) {
					phase = 1;
					updateAnimation();
				}
			}
			if (health <= 0) {
				health = 0;
				// These states never leave by countdown: state 2 restarts at 16000, and the
				// 65536-range states restart at 8000; both cost 50 points.
				if (state == 2) {
					health = 16000;
					GameBoard.addScore(22, 2, 0, -50);
				} else if (hasThirdSlot(state)) {
					health = 8000;
					GameBoard.addScore(index, 2, 0, -50);
				} else {
					// Other states move on to their follow-up, possibly diverted into state 4 or
					// 5.
					setState(rollAlternate(nextState));
				}
			}
		}
	}

	public final void recover() {
		if (state == 2 || hasThirdSlot(state)) {
			final int limit = computeDelay(0);
			switch (phase) {
			case 0:
			case 1:
				phase = 0;
				health = limit;
				break;
			case 2:
				// After expiry the countdown comes back only to three quarters and phase 1; for
				// example a limit of 4000 gives 3000.
				health = limit * 3 / 4;
				phase = 1;
				break;
			}
			updateAnimation();
		}
	}

	private void updateAnimation() {
		switch (phase) {
		case 0:
			if (state == 2) {
				startAnimation(4);
				break;
			}
			startAnimation(0);
			break;
		case 1:
			if (state == 2) {
				startAnimation(6);
				break;
			}
			startAnimation(3);
			break;
		case 2:
			if (state == 2) {
				startAnimation(5);
				break;
			}
			startAnimation(2);
			break;
		}
	}

	public final void drawBody(final Graphics graphics, final int x, final int y) {
		if (Monster.slotKinds[type] != -1) {
			sprite.posX = x;
			sprite.posY = y;
			sprite.paintSprite(graphics);
		}
		if (overlayImage != null) {
			overlayImage.drawAt(graphics, x, y, 17);
		}
		if (actionImage != null) {
			// The size frame is drawn above the body, and the action image is centred on the frame
			// using half its height; 33 and 3 match the Graphics BOTTOM|HCENTER and
			// HCENTER|VCENTER anchors.
			Monster.sizeFrames[phase].drawAt(graphics, x, y - Monster.yOffset,
					33);
			if (!dimmed) {
				actionImage.drawAt(graphics, x, y - Monster.yOffset
						- (Monster.sizeFrames[phase].getHeight() >> 1), 3);
			}
		}
		if (state == 5 && !dimmed) {
			Monster.attackSprites[index].posX = x;
			Monster.attackSprites[index].posY = y - Monster.yOffset - 7;
			Monster.attackSprites[index].paintSprite(graphics);
		}
		// When dimmed, the shield is drawn over the item prompt in place of the hidden action
		// image.
		if (dimmed && (actionImage != null || state == 65536)) {
			Monster.shieldImage.drawAt(graphics, x, y - Monster.yOffset
					- (Monster.sizeFrames[phase].getHeight() >> 1), 3);
		}
	}

	public final void drawStatus(final Graphics graphics, final int x,
			final int y, final boolean b) {
		if (Monster.slotKinds[type] != -1) {
			sprite.posX = x;
			sprite.posY = y;
			sprite.paintSprite(graphics);
		}
		if (b) {
			final int baseY = GameMain.screenHeight - GameBoard.countdownHeight;
			Monster.fonts[phase].drawAt(graphics, x, baseY + 2, 33);
			final int iconY = baseY - (Monster.fonts[phase].getHeight() >> 1);
			final int kind = flags & 0xFF;
			// Without the second flag byte the target is drawn from GameBoard.kindSprites;
			// otherwise it is drawn from iconSprites, which needs kind below 10.
			if ((flags >> 8 & 0xFF) == 0) {
				GameBoard.kindSprites[kind].drawAt(graphics, x, iconY, 3);
			} else if (Monster.slotKinds[kind] != -1) {
				Monster.iconSprites[kind].posX = x;
				Monster.iconSprites[kind].posY = iconY;
				Monster.iconSprites[kind].paintSprite(graphics);
			}
			// The empty-slot sprite is drawn over the icon when the third flag byte is clear,
			// which marks the non-strict mode.
			if ((flags >> 16 & 0xFF) == 0) {
				Monster.emptySprite.posX = x;
				Monster.emptySprite.posY = iconY;
				Monster.emptySprite.paintSprite(graphics);
			}
		}
	}
}
