/*
 * Turns device key events into bit masks for the game. Each press is mapped to a mask, ORed into
 * rawKeyBits and queued in a four-slot IntQueue. pollKey moves one queued mask per call into
 * keyBits, which isKeyPressed tests. Soft keys skip the mapping and send one of two masks through
 * handleCommand, chosen by side and by the labels setLabels assigned. init must run first, since
 * it builds the queue, the soft key sprite and the commands, and drawLabels paints the label
 * images in the bottom bar.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class KeyHandler {
	/**
	 * Mask taken by the last pollKey that found an entry; an empty queue leaves it unchanged.
	 */
	public static int keyBits;

	/**
	 * Every added mask ORed together; nothing in this class clears it.
	 */
	public static int rawKeyBits;

	/**
	 * Bits of keys currently held, excluding the menu key and two masks filtered in handleKey.
	 */
	public static int keyDownBits;
	public static int keyCodeSelect;

	public static int keyCodeBack;

	public static int keyCodeMenu;
	/**
	 * When true, the soft keys' sides are swapped: command priorities, which key fires which side,
	 * and which image goes on which edge.
	 */
	private static boolean rightSoftKeyLeft;
	private static Command cmdLeft;

	private static Command cmdRight;

	private static char[] lblLeft;

	private static char[] lblRight;

	public static char[] lblChange;
	
	public static char[] lblBack;
	
	public static char[] lblExit;

	public static char[] lblSelect;

	private static Sprite2 softKeySprite;

	private static int spriteIndexLeft;
	private static int spriteIndexRight;
	private static int cmdPriorityLeft;
	private static int cmdPriorityRight;
	/**
	 * Labels are compared by reference to this array, so a side set to it ignores its soft key.
	 */
	private static final char[] EMPTY_LABEL;
	static {
		EMPTY_LABEL = "".toCharArray();
	}


	/**
	 * Zero until setLabels runs, which keeps drawLabels from drawing anything.
	 */
	public static int bottomBarHeight;
	private static int[] keyQueue;

	public static boolean cheatActive = false;
	public static String cheatCode = "";


	public static void init(boolean swapped) {
		rightSoftKeyLeft = swapped;
		
		// Priorities are how handleCommand tells the commands apart, so they decide which mask
		// each soft key sends.
		if(!swapped) {
			cmdPriorityLeft = 1;
			cmdPriorityRight = 2;
		} else {
			cmdPriorityRight = 1;
			cmdPriorityLeft = 2;
		}
		
		softKeySprite = new Sprite2(ResourceCache.loadBytes(570687996));
		lblSelect = "OK".toCharArray();
		cmdLeft = new Command("+", Command.SCREEN, cmdPriorityLeft);
		cmdRight = new Command("-", Command.SCREEN, cmdPriorityRight);
		// Holds at most four masks; presses beyond that before polling are dropped.
		keyQueue = IntQueue.createBuffer(4);
	}

	public static void handleKey(int keyCode, boolean pressed) {
		int mask = KeyHandler.mapKeyToMask(keyCode);
		if(pressed) {
			// side 1 picks the left command and -1 the right; select fires side 1 unless swapped,
			// and back fires the other side. A key code and its negative are treated alike.
			int side = 1;
			int otherSide = -1;
			if(rightSoftKeyLeft) {
				side = -1;
				otherSide = 1;
			}
			boolean softKey = true;
			if(keyCode != keyCodeSelect && keyCode != -keyCodeSelect) {
				if(keyCode == keyCodeBack || keyCode == -keyCodeBack) {
					side = otherSide;
				} else {
					softKey = false;
				}
			}
			if(softKey) {
				Command command = KeyHandler.cmdLeft;
				char[] label = KeyHandler.lblLeft;
				if(side == -1) {
					command = cmdRight;
					label = lblRight;
				}

				if(label != KeyHandler.EMPTY_LABEL) {
					KeyHandler.handleCommand(command);
				}
			} else {
				// The menu key queues the same mask as the right-priority command but is never
				// marked held.
				if(keyCode == keyCodeMenu) {
					KeyHandler.addKeyMask(10485760);
					return;
				}

				int heldMask = mask;
				// These two masks are queued but not recorded as held. An unmapped key still
				// queues a mask of 0.
				if((heldMask != 0x400000) && (heldMask != 2097152)) {
					KeyHandler.keyDownBits |= heldMask;
				}

				KeyHandler.addKeyMask(mask);
			}

			return;
		}

		// Any release clears every held bit, so releasing one of two held keys drops both.
		KeyHandler.keyDownBits = 0;
	}

	private static int mapKeyToMask(int keyCode) {
		// In state 101, pressing 1, 9, 0, 8 in order sets cheatActive, which this class never
		// clears. Other keys reset the sequence; those four digits out of order leave it as it is,
		// except 1, which restarts it.
		if(GameFlow.currentState == 101) {
			if(keyCode == Canvas.KEY_NUM1) {
				KeyHandler.cheatCode = "1";
			} else if((keyCode == Canvas.KEY_NUM9) && (KeyHandler.cheatCode == "1")) {
				KeyHandler.cheatCode = "19";
			} else if((keyCode == Canvas.KEY_NUM0) && (KeyHandler.cheatCode.equals("19"))) {
				KeyHandler.cheatCode = "190";
			} else if(keyCode == Canvas.KEY_NUM8 && KeyHandler.cheatCode.equals("190")) {
				KeyHandler.cheatCode = "1908";
				cheatActive = true;
			}

			if((keyCode != Canvas.KEY_NUM1) && (keyCode != Canvas.KEY_NUM9) && (keyCode != Canvas.KEY_NUM0) && (keyCode != Canvas.KEY_NUM8)) {
				KeyHandler.cheatCode = "";
			}
			
			if ((cheatCode != "1") && 
				(cheatCode != "19") && 
				(cheatCode != "190") && 
				(cheatCode != "1908")) {
				cheatCode = "";
			}
		}

		// Keypad keys map first. Outside state 101, keys 2, 5 and 8 also carry a game-action bit:
		// 2 gives 262144 plus 256, the UP value below, and 5 gives 32768 plus the FIRE value. Keys
		// 4 and 6 always add the LEFT and RIGHT bits (65536 plus 64, 16384 plus 32).
		int mask = keyCode != Canvas.KEY_NUM0 ? keyCode != Canvas.KEY_POUND ? keyCode == Canvas.KEY_STAR ? 512 : keyCode == Canvas.KEY_NUM1 ? 524288
				: keyCode == Canvas.KEY_NUM2 ? GameFlow.currentState != 101 ? 262400 : 262144 : keyCode == Canvas.KEY_NUM3 ? 131072
				: keyCode == Canvas.KEY_NUM4 ? 65600 : keyCode == Canvas.KEY_NUM5 ? GameFlow.currentState != 101 ? 16810000 : 32768
				: keyCode == Canvas.KEY_NUM6 ? 16416 : keyCode == Canvas.KEY_NUM7 ? 8192 : keyCode == Canvas.KEY_NUM8 ? GameFlow.currentState != 101 ? 4224 : 4096
				: keyCode == Canvas.KEY_NUM9 ? 2048 : 0 : 1024 : 1048576;
		if(mask != 0) {
			return mask;
		}

		// Other keys fall back to the canvas game action; an exception leaves action 0, so the key
		// maps to 0.
		int action = 0;
		try {
			action = GameMain.canvas.getGameAction(keyCode);
		}
		catch (Exception e) {}

		switch(action) {
		case Canvas.UP:
			return 256;
		case Canvas.LEFT:
			return 64;
		case Canvas.RIGHT:
			return 32;
		case Canvas.DOWN:
			return 128;
		case Canvas.FIRE:
			return 16777232;
		case Canvas.GAME_A:
			return 8;
		case Canvas.GAME_B:
			return 4;
		case Canvas.GAME_C:
			return 2;
		case Canvas.GAME_D:
			return 1;
		}

		return 0;
	}

	/**
	 * True only when every bit of mask is set in keyBits; a mask of 0 is always true.
	 */
	public static boolean isKeyPressed(int mask) {
		return (KeyHandler.keyBits & mask) == mask;
	}

	private static void addKeyMask(int mask) {
		KeyHandler.rawKeyBits |= mask;
		// Before init, presses update only rawKeyBits.
		if(KeyHandler.keyQueue != null) {
			IntQueue.offer(keyQueue, mask);
		}

	}

	public static void clearHeld() {
		KeyHandler.keyDownBits = 0;
	}

	/**
	 * Matches by priority rather than by object, so any command with the left or right priority
	 * acts as that soft key.
	 */
	public static void handleCommand(Command command) {
		if(command != null) {
			int priority = command.getPriority();
			if(priority == cmdPriorityLeft) {
				addKeyMask(20971520);
			} else if(priority == cmdPriorityRight) {
				KeyHandler.addKeyMask(10485760);
			}

		}

	}

	public static void setLabels(int labels) {
		// Bits 0 and 2 pick the left label and bits 1 and 3 the right; both bits of a pair set, or
		// neither, leaves that side empty. Example: labels 3 gives OK on the left and back on the
		// right, while labels 5 leaves the left empty.
		switch(labels & 0x5) {
			case 1: {
					lblLeft = lblSelect;
					spriteIndexLeft = 0;
					break;
			}
			case 4: {
					KeyHandler.lblLeft = KeyHandler.lblChange;
					KeyHandler.spriteIndexLeft = 0;
					break;
			}
			default: {
					KeyHandler.lblLeft = EMPTY_LABEL;
					spriteIndexLeft = -1;
					break;
			}
		}

		switch(labels & 0xa) {
			case 2: {
					KeyHandler.lblRight = KeyHandler.lblBack;
					KeyHandler.spriteIndexRight = 1;
			
					break;
			}
			case 8: {
					KeyHandler.lblRight = KeyHandler.lblExit;
					KeyHandler.spriteIndexRight = 1;
			
					break;
			}

			default: {
					KeyHandler.lblRight = KeyHandler.EMPTY_LABEL;
					KeyHandler.spriteIndexRight = -1;
					break;
			}
		}

		// Set on every call, even when both sides end up empty.
		KeyHandler.bottomBarHeight = KeyHandler.softKeySprite.getHeight();
	}

	public static void drawLabels(Graphics graphics) {
		int index;
		if(bottomBarHeight > 0) {
			ScreenUtil.resetClip(graphics);
			// The sprite holds two label images side by side, index 0 the left half and 1 the
			// right. For an 80-wide sprite, index 1 draws source x 40 to 79 at screenWidth minus
			// 40.
			int halfWidth = KeyHandler.softKeySprite.getWidth() / 2;
			// When swapped, the right label's image goes on the left edge.
			index = !KeyHandler.rightSoftKeyLeft ? spriteIndexLeft : spriteIndexRight;
			if(index != -1) {
				KeyHandler.softKeySprite.drawFrame(graphics, halfWidth * index, halfWidth, KeyHandler.bottomBarHeight, 0,GameMain.screenHeight - bottomBarHeight);
			}

			index = !KeyHandler.rightSoftKeyLeft ? spriteIndexRight : spriteIndexLeft;
			if(index != -1) {
				KeyHandler.softKeySprite.drawFrame(graphics, halfWidth * index, halfWidth, KeyHandler.bottomBarHeight, GameMain.screenWidth - halfWidth, GameMain.screenHeight - bottomBarHeight);
			}
		}

	}

	public static void pollKey() {
		int next;
		// One mask per call, so presses queued together reach keyBits over successive calls.
		if((next = IntQueue.poll(keyQueue)) != -1) {
			KeyHandler.keyBits = next;
		}

	}

	public static void clearKeyQueue() {
		IntQueue.clear(KeyHandler.keyQueue);
	}
}
