/*
 * Drives the game's front-end flow as an integer state machine: boot and resource loading, an
 * optional list of resource entries, a sound prompt, a splash animation, a loading wait, a
 * sequence of full-screen images, then the main, options, help, pause and demo screens.
 * updateState runs once per tick. It picks a target state from keys or timers, runs exit actions
 * for the current state, remaps special targets (1 pops the return stack, 6 becomes a prompt),
 * then runs entry actions that configure TextPanel and the soft-key labels. paintState draws
 * whatever the current state needs. States of 100 or more are handed to FocusFlags for both update
 * and paint. pushState and the pop path share stateStack, so every screen opened by a selection
 * can be backed out of with its list position restored.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * All members are static, so the class is one shared flow; every screen is identified only by an
 * int code stored in currentState.
 */
final public class GameFlow {
	/**
	 * Starts at 2, which paintState draws as a black screen with "..." and updateState moves to 3
	 * on the first tick.
	 */
	public static int currentState = 2;
	private static boolean yesChosen;
	public static int nextState;
	/**
	 * Starts at 1, the pop code, so a "no" answer returns to whichever screen pushed itself before
	 * opening the prompt.
	 */
	public static int defaultState = 1;
	public static String promptText;
	/**
	 * Set to 1 by one branch of the main-menu handler; a back press in state 35 jumps to it when
	 * nonzero.
	 */
	private static int lastChoice;
	private static Vector menuItems;
	// each entry packs a state in the low 16 bits and the list selection in the high bits
	private static int[] stateStack = new int[10];
	/**
	 * At most ten entries fit. Entering 22, 30, 36, 38, 39 or 44, or any state of 100 or more,
	 * resets the depth to 0.
	 */
	private static int stackDepth = 0;
	private static String[] menuLabels;
	private static String[] promptChoices;
	private static String[] pauseLabels;
	private static String[] helpLabels;
	/**
	 * Milliseconds accumulated in state 101 toward the next one-step shrink of the bottom bar.
	 */
	private static int tickCounter;
	/**
	 * Position used to draw displayedSprite; reset to baseX/baseY at the start of every update, so
	 * only state 9 moves it.
	 */
	private static int drawX;
	private static int drawY;
	private static int centerOffset;
	private static int bounceHeight;
	/**
	 * Holds different things per state: clamped milliseconds in 9, frame index in 10, and
	 * milliseconds driving the band wipe in 13.
	 */
	private static int animIndex;
	private static int baseX;
	private static int baseY;
	private static Sprite2 backgroundImage;
	private static Sprite2 displayedSprite;
	private static Sprite2[] animFrames;
	/**
	 * Counts the sprites loadLevelData has built so far.
	 */
	private static int loadedCount;
	/**
	 * Index of the next animFrames sprite that state 14 will show.
	 */
	public static int sequenceIndex;
	public static boolean preselectYes = false;
	public static int selectedIndex = 0;
	private static String menuLabelA;
	private static String menuLabelB;
	private static String menuLabelC;
	private static String menuLabelD;
	private static String menuLabelE;
	private static String menuLabelF;
	public static String upSellLabel;

	/**
	 * Reads six labels and, in demo mode, the demo strings stored into GameMain. It then rebuilds
	 * menuLabels with upSellLabel placed according to the mode. The two parameters are not read.
	 */
	public static boolean prepareMenu(int initState, int menuFlags) {
		menuLabelA = ResourceCache.getString(570360180);
		menuLabelB = ResourceCache.getString(570360169);
		menuLabelC = ResourceCache.getString(570360181);
		menuLabelD = ResourceCache.getString(570360182);
		menuLabelE = ResourceCache.getString(570360183);
		if (GameMain.demoMode) {
			GameMain.demoMenuLabel = ResourceCache.getString(570360315);

			// The URL-based demo text is chosen only when demoModeValue equals priority and a demo
			// URL exists.
			if (GameMain.demoModeValue == GameMain.priority && GameMain.demoUrl != null)
				GameMain.extraUrl = ResourceCache.getString(570360339);
			else
				GameMain.extraUrl = ResourceCache.getString(570360337);

			if (GameMain.demoModeValue == GameMain.priority && GameMain.demoUrl != null)
				GameMain.menuText = ResourceCache.getString(570360328);
			else
				GameMain.menuText = ResourceCache.getString(570360337);

			// Bit 0x2 wins over bit 0x1. With neither bit set, demoMenuText keeps its previous
			// value.
			if ((GameMain.demoFlags & 0x2) != 0) {
				GameMain.demoMenuText = StringUtil.formatArgs(ResourceCache.getString(570360335),
						new String[] { String.valueOf(GameMain.demoDuration) });
			} else if ((GameMain.demoFlags & 0x1) != 0) {
				GameMain.demoMenuText = StringUtil.formatArgs(ResourceCache.getString(570360325),
						new String[] { String.valueOf(GameMain.demoLevels) });
			}
			GameMain.demoTitle = ResourceCache.getString(570360332);
			GameMain.demoSubtitle = ResourceCache.getString(570360338);
			ResourceCache.getString(570360328);
		}
		menuLabelF = ResourceCache.getString(570360184);
		Vector labels = new Vector(10);
		// Demo mode puts the demo label and upSellLabel first; otherwise upSellLabel goes after
		// the five fixed labels. Example: non-demo with an upsell gives A,B,C,D,E,upsell,F, so
		// selectedIndex becomes 5.
		if (GameMain.demoMode) {
			labels.addElement(GameMain.demoMenuLabel);
			if (upSellLabel != null)
				labels.addElement(upSellLabel);
		}
		labels.addElement(menuLabelA);
		labels.addElement(menuLabelB);
		labels.addElement(menuLabelC);
		labels.addElement(menuLabelD);
		labels.addElement(menuLabelE);
		if (!GameMain.demoMode && upSellLabel != null)
			labels.addElement(upSellLabel);

		labels.addElement(menuLabelF);
		menuLabels = StringUtil.toArray(labels);
		// Selects the upSellLabel entry so the list opens on it. The return value is false on every
		// path.
		if (upSellLabel != null) {
			for (int n = 0; n < labels.size(); n++) {
				if (((String) labels.elementAt(n)).equals(upSellLabel)) {
					selectedIndex = n;
					return false;
				}
			}
		}

		return false;

	}

	/**
	 * Advances the flow by one tick of elapsed milliseconds. It computes target from input or
	 * timers, and if target is nonzero it applies exit actions, target remapping and entry actions
	 * before storing the new state. TextPanel.handleKey runs on every tick.
	 */
	public static void updateState(int elapsed) {
		// True when any key bit is set this tick; the splash states use it to let any key skip
		// ahead.
		boolean keyActive = KeyHandler.keyBits != 0;
		int panelMode = TextPanel.mode;
		boolean backPressed = KeyHandler.isKeyPressed(0x800000);
		boolean selectPressed = KeyHandler.isKeyPressed(0x1000000);
		// Captured before any transition; only the state-68 select handling reads it.
		int prevState = currentState;
		int target = 0;
		drawX = baseX;
		drawY = baseY;
		// FocusFlags owns these states and its updateFrame result becomes the transition target.
		if (currentState >= 100) {
			if (currentState == 101) {
				if (KeyHandler.bottomBarHeight > 0) {
					tickCounter += elapsed;
					// Subtracting 500 instead of zeroing keeps the remainder. For example, 520
					// accumulated ms gives one step and carries 20.
					if (tickCounter > 500) {
						tickCounter -= 500;
						KeyHandler.bottomBarHeight--;
					}
				}
			}
			target = FocusFlags.updateFrame(elapsed);
		} else {
			// With stack entries, back pops (target 1), except from 70, which goes to 22, and from
			// 40, which ignores the stack. From the root main menu it opens the exit prompt
			// instead.
			if (backPressed) {
				if (stackDepth > 0 && currentState != 40)
					target = currentState != 70 ? 1 : 22;
				else if (currentState == 35 && lastChoice != 0) {
					target = lastChoice;
				} else if (currentState == 22) {
					promptText = ImageAssets.exitPrompt;
					nextState = 39;
					// The menu is pushed so that a "no" on the prompt, whose default target 1
					// pops, lands back on it.
					pushState();
					target = 33;
				} else if (currentState == 70)
					target = 22;
			}
			// Select is ignored when back arrives in the same tick. The highlighted line is
			// matched against label strings, so labels on one list must differ.
			if (selectPressed && !backPressed) {
				String str = TextPanel.getCurrentLine();
				switch (prevState) {
				case 68:
					if (GameMain.demoModeValue == GameMain.priority
							&& GameMain.demoUrl != null) {
						GameCanvas.launchUrl(GameMain.midlet,
								GameMain.demoUrl);
					}
					break;
				}

				switch (currentState) {
				case 22:

					// Tested in order; any line that matches none of these falls through to the
					// exit prompt.
					if (str.equals(ImageAssets.playLabel)) {
						target = 30;
					} else if (str.equals(ImageAssets.optionsLabel)) {
						target = 27;
					} else if (str.equals(ImageAssets.helpLabel)) {
						target = 28;
					} else if (str.equals(ImageAssets.aboutLabel)) {
						target = 29;
					} else if (GameMain.demoMode
							&& str.equals(GameMain.demoMenuLabel)) {
						if (GameMain.demoModeValue == GameMain.priority
								&& GameMain.demoUrl != null) {
							target = 65;
						} else {
							target = 66;
						}
					} else if (GameMain.demoMode
							&& str.equals(GameMain.demoSubtitle)) {
						target = 34;
					} else if (upSellLabel != null
							&& str.equals(upSellLabel)) {
						// With a priority flag and a URL the upsell link is launched directly and
						// target stays 0; otherwise the upsell message screen 67 opens.
						if (GameMain.upSellFlag == GameMain.priority
								&& GameMain.upSellUrl != null) {
							GameCanvas.launchUrl(GameMain.midlet,
									GameMain.upSellUrl);
						} else {
							TextPanel.drawBackground = true;
							target = 67;
						}
					} else if (GameMain.demoMode && str.equals(null)) {
						lastChoice = 1;
						target = 35;
					} else {
						promptText = ImageAssets.exitPrompt;
						nextState = 39;
						target = 33;
					}
					break;
				case 27:

					// Toggles sound and stops the player; a sound is played only when sound has
					// just been switched on.
					if (str.startsWith(ImageAssets.soundLabel)) {
						if (SoundPlayer.soundEnabled) {
							SoundPlayer.soundEnabled = !SoundPlayer.soundEnabled;
							SoundPlayer.stopPlayer();
						} else {
							SoundPlayer.soundEnabled = !SoundPlayer.soundEnabled;
							SoundPlayer.stopPlayer();
							SoundPlayer.playSound(184549872, false);
						}
					} else if (str.startsWith(ImageAssets.resetLabel)) {
						nextState = 40;
						promptText = ImageAssets.resetPrompt;
						target = 33;
					}
					// Rebuilds the options list with the highlight kept, so the sound line shows
					// the new on/off text.
					drawMenuOverlay(true);
					break;

				case 28:

					if (str.equals(ImageAssets.helpTitleA)) {
						target = 41;
					} else if (str.equals(ImageAssets.helpTitleB)) {
						target = 42;
					} else if (str.equals(ImageAssets.helpTitleC)) {
						target = 43;
					}

					break;
				case 32:

					// Pause menu: restart is confirmed through the prompt and then handed to
					// FocusFlags state 104. Quit goes to demo screen 70 when demoModeValue is
					// nonzero, else through the prompt to 22. Any other line resumes with 101.
					if (str.equals(ImageAssets.restartLabel)) {
						nextState = 104;
						promptText = ImageAssets.restartPrompt;
						target = 33;
					} else if (str.equals(ImageAssets.helpLabel)) {
						target = 28;
					} else if (str.equals(ImageAssets.optionsLabel)) {
						target = 27;
					} else if (str.equals(ImageAssets.quitLabel)) {
						promptText = ImageAssets.quitPrompt;
						if (GameMain.demoModeValue != 0) {
							target = 70;
						} else {
							nextState = 22;
							target = 33;
						}
					} else {
						target = 101;
					}

					KeyHandler.clearHeld();
					break;
				case 70:
					if (GameMain.demoModeValue == GameMain.priority)
						target = 65;
					break;
				}
				// Only targets chosen by the label switch above push the current state and
				// selection. Targets set by the switch below are not pushed.
				if (target != 0)
					pushState();
				switch (currentState) {
				case 4:
					// State 4 is the entry list shown on first boot; the chosen name is selected
					// and loading continues in 5.
					ResourceCache.selectEntry(ResourceCache.entryNames[TextPanel.selectedIndex]);
					target = 5;
					break;
				case 33:
					yesChosen = ImageAssets.yesLabel.equals(TextPanel.getCurrentLine());
					// State 33 is a yes/no prompt. When the chosen line equals yesLabel, the
					// flow goes to nextState; otherwise it goes to defaultState. Callers set both
					// fields before entering 33, and leaving 33 resets them to 0 and 1.
					target = yesChosen ? nextState : defaultState;
					break;
				case 34:
					target = 100;
					break;
				case 36:
					target = 0;
					break;
				case 40:
					target = 1;
					break;
				case 44:
					target = 30;
					break;
				}
			}
			// Automatic transitions that run whether or not a key was pressed.
			switch (currentState) {
			case 2:
				currentState = 3;
				break;
			case 3:
				ResourceCache.readIndex();
				GameMain.readAppProperties();
				GameMain.setScreenSize(GameMain.canvas.getWidth(), GameMain.canvas.getHeight());
				GameMain.loadSettings();
				TextPanel.setMode(0);
				Font font = Font.getDefaultFont();
				BitmapFont.font = font;
				BitmapFont.fontColor = 0xFFFFFF;
				BitmapFont.lineSpacing = font.getHeight();
				// An index of -1 means no entry was chosen yet. The base resources are then loaded
				// so the entry list can be drawn in 4; otherwise the flow skips to 5.
				if (ResourceCache.selectedIndex == -1) {
					ResourceCache.selectedIndex = 0;
					loadResources();
					target = 4;
				} else {
					target = 5;
				}
				break;
			case 5:
				loadResources();
				target = 6;
				break;
			case 7:
			case 8:
				// States 7 and 8 are the yes and no destinations of the sound prompt built when
				// target 6 is remapped. Both store the answer into soundEnabled.
				SoundPlayer.soundEnabled = yesChosen;
				target = 9;
				break;
			case 9:
				// Elapsed time is clamped to 200 ms so one long frame cannot skip most of the 1500
				// ms slide.
				animIndex += Math.min(elapsed, 200);
				if (keyActive) {
					target = 12;
				} else {
					if (animIndex > 1500) {
						target = 10;
					} else {
						// phase cycles from -250 to 249 every 500 ms. Since 250 squared is 62500,
						// drawY is bounceHeight at the cycle edges and 0 in the middle, giving
						// three bounces. drawX slides from screenWidth toward screenWidth -
						// centerOffset. Example: width 240 and image width 100 give centerOffset
						// 170, so x goes from 240 to 70, which equals baseX.
						int phase = animIndex % 500 - 250;
						drawY = bounceHeight * (phase * phase) / 62500;
						drawX = GameMain.screenWidth - centerOffset + centerOffset * (1500 - animIndex) / 1500;
						displayedSprite = animFrames[0];
					}
				}
				break;
			case 10:
				if (keyActive) {
					target = 12;
				} else {
					// Advances one frame every 250 ms; after the last frame the flow moves to 11.
					if (GraphicsUtil.decrementCounter(GraphicsUtil.flags, 1, elapsed)) {
						animIndex++;
						GraphicsUtil.setFlag(1, 250);
					}
					if (animIndex < animFrames.length)
						displayedSprite = animFrames[animIndex];
					else
						target = 11;
				}
				break;
			case 11:
				// The full image stays for the 800 ms set on entry to 11, or until a key.
				if (keyActive || GraphicsUtil.decrementCounter(GraphicsUtil.flags, 1, elapsed)) {
					target = 12;
				}
				break;
			case 12:
				// Waits until loading thread slot 0, started on entry to 12, has been cleared.
				if (GameMain.threads[0] == null)
					target = 13;
				break;
			case 13:
				// The wipe lasts the 1000 ms set on entry to 13; animIndex feeds the band height
				// in paintState, and the image is released when it ends.
				if (keyActive || GraphicsUtil.decrementCounter(GraphicsUtil.flags, 1, elapsed)) {
					backgroundImage = null;
					target = 14;
				} else {
					animIndex += elapsed;
				}
				break;
			case 14:
				if (panelMode == 6)
					target = 14;
				break;
			case 21:
				target = 22;
				break;
			case 30:
				target = 100;
				break;
			case 38:
				target = 39;
			}
		}
		if (target != 0) {
			int savedState = target;
			// Exit actions for the state being left: options saves settings, and the prompt clears
			// its text and restores the default destinations.
			switch (currentState) {
			case 27:
				GameMain.saveSettings();
				break;
			case 33:
				promptText = null;
				nextState = 0;
				defaultState = 1;
				break;
			}
			int labelFlags = 0;
			int restoredSelection = -1;
			switch (savedState) {
			case 1:
				// Example: an entry of 131094 is 22 | 2 << 16, so the flow returns to state 22
				// with row 2 highlighted.
				int entry = stateStack[--stackDepth];
				savedState = entry & 0xFFFF;
				restoredSelection = entry >>> 16;
				break;
			case 6:
				nextState = 7;
				defaultState = 8;
				promptText = ResourceCache.getString(570360320);
				savedState = 33;
				break;
			case 14:
				// Each entry to 14 shows the next sprite of the sequence built by loadLevelData.
				// When they are used up, the array is dropped and the flow goes to 21.
				if (sequenceIndex < animFrames.length) {
					displayedSprite = animFrames[sequenceIndex];
					sequenceIndex++;
				} else {
					animFrames = null;
					sequenceIndex = 0;
					displayedSprite = null;
					savedState = 21;
				}
				break;
			// In demo mode, play first shows the demo info screen 34, unless the move comes from
			// 44.
			case 30:
				if (GameMain.demoMode && currentState != 44)
					savedState = 34;
				break;
			case 68:
				// Label flags 3 are used when a demo URL can be launched, 2 otherwise.
				TextPanel.showMessage("\n" + GameMain.menuText, GameMain.demoTitle);
				TextPanel.setBounds(GameMain.screenWidth / 2, GameMain.screenHeight / 2, (GameMain.screenWidth << 1) / 3, 0, 176);
				if (GameMain.demoModeValue == GameMain.priority && GameMain.demoUrl != null) {
					labelFlags = 3;
				} else {
					labelFlags = 2;
				}
				break;
			case 69:
				TextPanel.showMessage("\n" + GameMain.menuText, GameMain.demoTitle);
				TextPanel.setBounds(GameMain.screenWidth / 2, GameMain.screenHeight / 2, (GameMain.screenWidth << 1) / 3, 0, 176);
				labelFlags = 2;
				break;
			case 70:
				TextPanel.showMessage("\n" + GameMain.menuText, GameMain.demoTitle);
				TextPanel.setBounds(GameMain.screenWidth / 2, GameMain.screenHeight / 2, (GameMain.screenWidth << 1) / 3, 0, 176);
				if (GameMain.demoModeValue == GameMain.priority && GameMain.demoUrl != null) {
					labelFlags = 3;
				} else {
					labelFlags = 2;
				}
				break;
			}
			// FocusFlags takes over: the stack is cleared and no TextPanel setup or soft-key
			// labels are applied here.
			if (savedState >= 100) {
				stackDepth = 0;
				currentState = savedState;
				FocusFlags.changeState(savedState);
			} else {
				switch (savedState) {
				case 4:
					TextPanel.showList(ResourceCache.entryFiles, null);
					TextPanel.setBounds(GameMain.screenWidth / 2, GameMain.screenHeight / 2, 0, 0, 240);
					labelFlags = 1;
					break;
				case 9:
					// Builds three frames from the background image, the last being the image
					// itself. baseX centers it horizontally and baseY equals bounceHeight, which
					// centers it vertically.
					TextPanel.ready = false;
					TextPanel.drawBackground = false;
					int frameHeight = backgroundImage.getHeight();
					animFrames = new Sprite2[3];
					animFrames[0] = new Sprite2(backgroundImage, 60, frameHeight);
					animFrames[1] = new Sprite2(backgroundImage, 79, frameHeight);
					animFrames[2] = backgroundImage;
					animIndex = 0;
					centerOffset = (GameMain.screenWidth + backgroundImage.getWidth()) >> 1;
					bounceHeight = (GameMain.screenHeight - frameHeight) / 2;
					baseX = (GameMain.screenWidth - backgroundImage.getWidth()) / 2;
					baseY = bounceHeight;
					SoundPlayer.stopPlayer();
					SoundPlayer.playSound(184549868, false);
					break;
				case 10:
					animIndex = 0;
					drawX = baseX;
					drawY = baseY;
					GraphicsUtil.setFlag(1, 250);
					break;
				case 11:
					displayedSprite = backgroundImage;
					GraphicsUtil.setFlag(1, 800);
					break;
				case 12:
					// Stores loadingTitle, which loadLevelData needs, places the title below the
					// image, and starts loading thread 0.
					TextPanel.showTitle(ImageAssets.loadingTitle = ResourceCache.getString(570360178));
					TextPanel.setBounds(GameMain.screenWidth / 2, baseY + backgroundImage.getHeight()
							+ BitmapFont.lineSpacing + 10,
							backgroundImage.getWidth(), 10, 16);
					GameMain.startThread(0);
					break;
				case 13:
					animIndex = 0;
					TextPanel.ready = false;
					GraphicsUtil.setFlag(1, 1000);
					break;
				case 14:
					if (displayedSprite != null) {
						// The last sprite of the sequence is shown with -1 and a sound; earlier
						// ones get 3000.
						if (sequenceIndex == animFrames.length) {

							TextPanel.showContent(displayedSprite, -1);
							SoundPlayer.stopPlayer();
							SoundPlayer.playSound(184549869, false);
						} else {
							TextPanel.showContent(displayedSprite, 3000);
						}
						TextPanel.setBounds(GameMain.screenWidth / 2, GameMain.screenHeight / 2, 0, 0, 240);
					}
					break;
				case 21:
					TextPanel.drawBackground = true;
					// Builds menuLabels, pauseLabels and helpLabels. Demo mode has no play entry
					// and puts the demo label and subtitle first, so an upsell sits at index 2;
					// otherwise an upsell is first, at index 0.
					menuItems = new Vector(20);
					if (GameMain.demoMode) {
						menuItems.addElement(GameMain.demoMenuLabel);
						menuItems.addElement(GameMain.demoSubtitle);
						if (GameMain.upSellFlag != 0) {

							upSellLabel = ResourceCache.getString(570360314);
							menuItems.addElement(upSellLabel);

							if (upSellLabel != null) {
								for (int idx = 0; idx < menuItems.size(); idx++) {
									if (((String) menuItems.elementAt(idx)).equals(upSellLabel)) {
										selectedIndex = idx;
										break;
									}
								}
							}
						}
						menuItems.addElement(ImageAssets.optionsLabel);
						menuItems.addElement(ImageAssets.helpLabel);
						menuItems.addElement(ImageAssets.aboutLabel);
						menuItems.addElement(ImageAssets.exitLabel);
						menuLabels = StringUtil.toArray(menuItems);
						// The last vector assigned to menuItems stays in the field, and
						// drawMenuOverlay reuses it, so state 21 must run before the options
						// screen.
						menuItems = new Vector(5);
						menuItems.addElement(ImageAssets.resumeLabel);
						menuItems.addElement(ImageAssets.restartLabel);
						menuItems.addElement(ImageAssets.optionsLabel);
						menuItems.addElement(ImageAssets.helpLabel);
						menuItems.addElement(ImageAssets.quitLabel);
						pauseLabels = StringUtil.toArray(menuItems);
						menuItems.removeAllElements();
						menuItems.addElement(ImageAssets.helpTitleA);
						menuItems.addElement(ImageAssets.helpTitleB);
						menuItems.addElement(ImageAssets.helpTitleC);
						helpLabels = StringUtil.toArray(menuItems);
					} else {
						if (GameMain.upSellFlag != 0) {
							upSellLabel = ResourceCache.getString(570360314);
							menuItems.addElement(upSellLabel);
							if (upSellLabel != null) {
								for (int idx = 0; idx < menuItems.size(); idx++) {
									if (((String) menuItems.elementAt(idx)).equals(upSellLabel)) {
										selectedIndex = idx;
										break;
									}
								}
							}
						}
						// The upsell URL is read from the application property "ms-upSellUrl".
						GameMain.upSellUrl = GameMain.midlet.readAppProperty("ms-upSellUrl", null);
						menuItems.addElement(ImageAssets.playLabel);
						menuItems.addElement(ImageAssets.optionsLabel);
						menuItems.addElement(ImageAssets.helpLabel);
						menuItems.addElement(ImageAssets.aboutLabel);
						menuItems.addElement(ImageAssets.exitLabel);
						menuLabels = StringUtil.toArray(menuItems);
						menuItems = new Vector(5);

						menuItems.addElement(ImageAssets.resumeLabel);
						menuItems.addElement(ImageAssets.restartLabel);

						menuItems.addElement(ImageAssets.optionsLabel);
						menuItems.addElement(ImageAssets.helpLabel);
						menuItems.addElement(ImageAssets.quitLabel);
						pauseLabels = StringUtil.toArray(menuItems);
						menuItems.removeAllElements();
						menuItems.addElement(ImageAssets.helpTitleA);
						menuItems.addElement(ImageAssets.helpTitleB);
						menuItems.addElement(ImageAssets.helpTitleC);
						helpLabels = StringUtil.toArray(menuItems);
					}
					break;
				case 22:
					// The main menu is laid out below the title sprite. It is the root, so the
					// stack is emptied, and flag 8 suppresses the back label added below.
					TextPanel.scrollOffset = 0;
					TextPanel.showList(menuLabels, null);
					TextPanel.setBounds(GameMain.screenWidth >> 1, TextPanel.margin + FocusFlags.titleSprite.getHeight()
							+ (TextPanel.itemFont.getHeight() >> 1),
							0, GameMain.screenHeight - (TextPanel.margin << 1)
									- FocusFlags.titleSprite.getHeight(),
							276);
					labelFlags = 9;
					stackDepth = 0;
					break;
				case 27:
					drawMenuOverlay(false);
					labelFlags = 6;
					break;
				case 28:
					TextPanel.showList(helpLabels, ImageAssets.helpLabel);
					TextPanel.setBounds(GameMain.screenWidth / 2, GameMain.screenHeight / 2, 0, 0, 432);
					labelFlags = 1;
					break;
				case 29:
					// The about screen shows the version followed by the three credit strings.
					GraphicsUtil.showTextScreen("Wedding Dash\nv" + GameMain.gameVersion
							+ "\nNorthwind Studio\n\n" + ImageAssets.credits1 + ImageAssets.credits2 + ImageAssets.credits3, null);
					TextPanel.fitToScreen();
					break;
				case 30:
					// Entering play clears the stack and pending key-down bits; on the next tick
					// state 30 moves to 100.
					stackDepth = 0;
					KeyHandler.keyDownBits = 0;
					break;
				case 32:
					TextPanel.showList(pauseLabels, ImageAssets.pauseTitle);
					TextPanel.setBounds(GameMain.screenWidth / 2, GameMain.screenHeight
							- BitmapFont.lineSpacing - 2, 0, 0, 408);
					TextPanel.setBounds(GameMain.screenWidth >> 1, GameMain.screenHeight >> 1,
									0, 0, 432);
					labelFlags = 1;
					break;
				case 33:
					// the message may hold up to three lines separated by '|'
					String s1 = promptText;
					String s2 = null;
					String s3 = null;
					int lineCount = 1;
					int split;
					// Splits on at most two '|' characters. Anything after the second one stays in
					// s3. A null promptText gives a single null line.
					if (promptText != null && (split = promptText.indexOf('|')) != -1) {
						s1 = promptText.substring(0, split);
						s2 = promptText.substring(split + 1);
						lineCount = 2;
						split = s2.indexOf('|');
						if (split != -1) {
							s3 = s2.substring(split + 1);
							s2 = s2.substring(0, split);
							lineCount = 3;
						}
					}
					TextPanel.showText(promptChoices, s1, s2, s3);
					// Each extra line moves the box down by one line spacing. For example, three
					// lines center at screenHeight/2 + 2 * lineSpacing.
					TextPanel.setBounds(GameMain.screenWidth / 2, (GameMain.screenHeight >> 1) + (lineCount - 1)
							* BitmapFont.lineSpacing, GameMain.screenWidth / 3, 0, 176);
					// For the prompt, the selection is forced to 0, or to 1 when preselectYes
					// was set, and preselectYes is then cleared.
					restoredSelection = preselectYes ? 1 : 0;
					preselectYes = false;
					labelFlags = 1;
					break;
				case 34:
					String[] infoArgs = new String[2];
					infoArgs[0] = String.valueOf(GameMain.levelCount);
					// Integer division by 60000, so 300000 gives 5.
					infoArgs[1] = String.valueOf(GameMain.demoDuration / 60000);
					String demoDetails = StringUtil.formatArgs(StringUtil.replaceAll(GameMain.demoMenuText, "|", "\n"), infoArgs);
					TextPanel.showMessage("\n" + demoDetails, GameMain.demoSubtitle);
					TextPanel.setBounds(GameMain.screenWidth / 2, GameMain.screenHeight / 2, GameMain.screenWidth
							- (TextPanel.margin << 1), 0, 176);
					labelFlags = 1;
					break;
				case 36:
					String text = StringUtil.replaceAll(null, "|", "\n");
					TextPanel.showMessage(text, null);
					TextPanel.setBounds(GameMain.screenWidth / 2, GameMain.screenHeight / 2, GameMain.screenWidth - (TextPanel.margin << 1),
									0, 176);
					stackDepth = 0;
					labelFlags = 0;
					break;
				case 38:
				case 39:
					TextPanel.ready = false;
					stackDepth = 0;
					break;
				case 40:
					// Clears high scores and saves settings before showing the confirmation text.
					HighScores.reset();
					GameMain.saveSettings();
					GraphicsUtil.showTextScreen(ImageAssets.resetDoneText, null);
					labelFlags = 1;
					break;
				case 41:
					GraphicsUtil.showTextScreen(ImageAssets.helpTextA, ImageAssets.helpTitleA);
					break;
				case 42:
					GraphicsUtil.showTextScreen(ImageAssets.helpTextB, ImageAssets.helpTitleB);
					break;
				case 43:
					GraphicsUtil.showTextScreen(ImageAssets.helpTextC, ImageAssets.helpTitleC);
					break;
				case 44:
					TextPanel.showMessage(null, null);
					TextPanel.setBounds(GameMain.screenWidth / 2, GameMain.screenHeight / 2, GameMain.screenWidth
									- (TextPanel.margin << 1), 0, 176);
					stackDepth = 0;
					labelFlags = 1;
					TextPanel.drawBackground = true;
					break;
				case 65:
					// Launches the demo URL and drops the entry pushed by the select, returning to
					// 70 or 22 instead of opening a screen.
					if (GameMain.demoModeValue == GameMain.priority && GameMain.demoUrl != null) {
						GameCanvas.launchUrl(GameMain.midlet, GameMain.demoUrl);
						stackDepth--;
						if (currentState == 70) {
							savedState = 70;
						} else {
							savedState = 22;
						}
						labelFlags = 3;
					}
					break;
				case 66:
					TextPanel.showMessage("\n" + GameMain.extraUrl, GameMain.demoMenuLabel);
					TextPanel.setBounds(GameMain.screenWidth / 2, GameMain.screenHeight / 2,
									GameMain.screenWidth * 2 / 3, 0, 176);
					break;
				case 67:
					// The message is shown only when upSellFlag equals stepSize, or equals
					// priority with no upsell URL.
					if (GameMain.upSellFlag != GameMain.stepSize
							&& (GameMain.upSellFlag != GameMain.priority || GameMain.upSellUrl != null)) {
						break;
					}
					TextPanel.showMessage("\n" + GameMain.headerText, upSellLabel);
					TextPanel.setBounds(GameMain.screenWidth / 2, GameMain.screenHeight / 2,
									GameMain.screenWidth * 2 / 3, 0, 176);
					labelFlags = 2;
					break;
				}
				// Set either by a pop or by the prompt's forced selection; -1 leaves the list
				// selection as it was.
				if (restoredSelection != -1) {
					TextPanel.moveSelection(restoredSelection);
				}
				// Adds the back label (bit 2) when there is somewhere to return to, except on 40
				// and when bit 8 is set. Example: help entered from the menu has flags 1 and depth
				// 1, so it ends with 3.
				if (stackDepth > 0 || savedState == 22) {
					if (savedState != 40) {
						if ((labelFlags & 8) == 0) {
							labelFlags |= 2;
						}
					}
				}
				KeyHandler.setLabels(labelFlags);
				TextPanel.paintEnabled = true;
				GameMain.needsInit = true;
			}
			// Stored only after the entry actions, so entry code sees the previous state in
			// currentState, as the 65 and 30 cases rely on.
			currentState = savedState;
			// Clears key state so the press that caused the transition does not act on the new
			// screen.
			KeyHandler.clearKeyQueue();
			KeyHandler.keyBits = 0;
			KeyHandler.rawKeyBits = 0;
		}

		TextPanel.handleKey(elapsed);

	}

	/**
	 * Draws the state's own content first, then TextPanel on top in every state, then the title
	 * sprite on the main menu.
	 */
	public static void paintState(Graphics g) {
		if (currentState >= 100) {
			FocusFlags.render(g);
		} else {
			switch (currentState) {
			case 2:
			case 3:
			case 5:
				ScreenUtil.resetClip(g);
				ScreenUtil.fillScreen(g, 0);
				g.setColor(0xFFFFFF);
				// Anchor 0x11 is HCENTER | TOP.
				g.drawString("...", GameMain.screenWidth / 2, GameMain.screenHeight / 2, 0x11);
				break;
			case 9:
			case 10:
			case 11:
				GameMain.needsInit = true;
				if (displayedSprite != null)
					displayedSprite.draw(g, drawX, drawY);
				break;

			case 12:
				GameMain.needsInit = true;
				backgroundImage.draw(g, baseX, baseY);
				break;
			case 13:
				GameMain.needsInit = true;
				g.setColor(0);
				backgroundImage.draw(g, baseX, baseY);
				// ten horizontal bands that thicken as the animation advances
				int bandHeight = (backgroundImage.getHeight() * animIndex << 2) / 1000 / 10 / 3 + 1;
				for (int band = 0; band < 10; band++) {
					int width = backgroundImage.getWidth();
					int top = drawY + backgroundImage.getHeight() * band / 10;
					for (int n = 0; n < bandHeight; n++) {
						g.drawLine(drawX, top + n, drawX + width, top + n);
					}
				}
				break;
			}
		}
		TextPanel.paint(g);
		if (currentState == 22)
			FocusFlags.titleSprite.drawAt(g, GameMain.screenWidth >> 1, TextPanel.margin, 0x11);

	}

	/**
	 * The state must fit in 16 bits; the selection is restored with an unsigned shift.
	 */
	public static void pushState() {
		stateStack[stackDepth++] = currentState | TextPanel.selectedIndex << 16;
	}

	/**
	 * Rebuilds the options list from the sound line plus, unless options was reached from the
	 * pause menu, the reset line. When flag is true, the current highlight is kept.
	 */
	private static void drawMenuOverlay(boolean flag) {
		int i = 0;
		if (flag)
			i = TextPanel.selectedIndex;

		menuItems.removeAllElements();
		menuItems.addElement(ImageAssets.soundLabel + " " + (SoundPlayer.soundEnabled ? ImageAssets.onText : ImageAssets.offText));
		// Reads the top stack entry, so when not in state 32 at least one entry must have been
		// pushed.
		if (currentState != 32 && (stateStack[stackDepth - 1] & 0xFFFF) != 32)
			menuItems.addElement(ImageAssets.resetLabel);
		TextPanel.showList(StringUtil.toArray(menuItems), ImageAssets.optionsLabel);
		TextPanel.setBounds(0, GameMain.screenHeight / 2, 0, 0, 416);
		// Applied after showList so a toggle keeps the highlight on the same row.
		TextPanel.selectedIndex = i;
	}

	/**
	 * Loads the base resource set, prompt choices, soft-key label text, the background image and
	 * the panel skin sprites. It runs in states 3 or 5, before the entry list or the splash.
	 */
	private static void loadResources() {
		ResourceCache.loadAll(ResourceCache.getIntArray(622199284));
		promptChoices = new String[] {
				ResourceCache.getString(570360318),
				ResourceCache.getString(570360319) };
		// The yes label is the second prompt choice, which is why preselectYes maps to selection
		// 1.
		ImageAssets.yesLabel = ResourceCache.getString(570360319);
		KeyHandler.lblSelect = ResourceCache.getString(570360313).toCharArray();
		KeyHandler.lblChange = ResourceCache.getString(570360333).toCharArray();
		KeyHandler.lblBack = ResourceCache.getString(570360317).toCharArray();
		KeyHandler.lblExit = ResourceCache.getString(570360184).toCharArray();
		backgroundImage = new Sprite2(ResourceReader.readResource(570688007));

		// Evicts the image's cached data once the sprite is built.
		ResourceCache.evict(570688007);

		BitmapFont.load(570688003, 587465232);
		TextPanel.background = new Sprite2(ResourceReader.readResource(570687745), 105);
		TextPanel.border = new Sprite2(ResourceReader.readResource(570687744), 77);
		TextPanel.titleIcon = new Sprite2(ResourceReader.readResource(570687746), 5);
		TextPanel.selectionIcon = new Sprite2(ResourceReader.readResource(570687747), 5);
		TextPanel.itemFont = new Sprite2(ResourceReader.readResource(570687748), 1);
		TextPanel.scrollArrows = new Sprite2(ResourceReader.readResource(570687749), 9);
		// The border width is used as the panel margin in the layouts of updateState.
		TextPanel.margin = TextPanel.border.getWidth();

	}

	/**
	 * Loads the remaining strings into ImageAssets and replaces animFrames with the full-screen
	 * sequence that state 14 steps through. discardOnRead stays true while these reads run.
	 */
	public static void loadLevelData() {
		int[] iList = ResourceCache.getIntArray(622199286);
		int[] iList2 = ResourceCache.getIntArray(622199285);
		loadedCount = 0;
		ResourceCache.loadAll(iList);
		ResourceCache.discardOnRead = true;
		ImageAssets.credits1 = ResourceCache.getString(570360174);
		ImageAssets.helpTextA = ResourceCache.getString(570360175);
		ImageAssets.helpTextB = ResourceCache.getString(570360176);
		ImageAssets.helpTextC = ResourceCache.getString(570360177);
		ImageAssets.pressKeyChars = ResourceCache.getString(570360179).toCharArray();
		// Needs loadingTitle to be set already. It is assigned only on entry to state 12, so a null
		// loadingTitle here throws NullPointerException.
		ImageAssets.loadingChars = ImageAssets.loadingTitle.toCharArray();
		ImageAssets.playLabel = ResourceCache.getString(570360180);
		ImageAssets.optionsLabel = ResourceCache.getString(570360181);
		ImageAssets.helpLabel = ResourceCache.getString(570360182);
		ImageAssets.aboutLabel = ResourceCache.getString(570360183);
		ImageAssets.exitLabel = ResourceCache.getString(570360184);
		ImageAssets.exitPrompt = ResourceCache.getString(570360185);
		ImageAssets.helpTitleA = ResourceCache.getString(570360186);
		ImageAssets.helpTitleB = ResourceCache.getString(570360187);
		ImageAssets.helpTitleC = ResourceCache.getString(570360188);
		ImageAssets.soundLabel = ResourceCache.getString(570360189);
		ImageAssets.onText = ResourceCache.getString(570360190);
		ImageAssets.offText = ResourceCache.getString(570360191);
		ImageAssets.resetLabel = ResourceCache.getString(570360192);
		ImageAssets.resetDoneText = ResourceCache.getString(570360193);
		ImageAssets.resetPrompt = ResourceCache.getString(570360171);
		ImageAssets.credits2 = ResourceCache.getString(570360194);
		ImageAssets.credits3 = ResourceCache.getString(570360195);
		ImageAssets.pauseTitle = ResourceCache.getString(570360196);
		ImageAssets.resumeLabel = ResourceCache.getString(570360197);
		ImageAssets.restartLabel = ResourceCache.getString(570360198);
		ImageAssets.restartPrompt = ResourceCache.getString(570360172);
		ImageAssets.quitLabel = ResourceCache.getString(570360199);
		ImageAssets.retryPrompt = ResourceCache.getString(570360200);
		ImageAssets.quitPrompt = ResourceCache.getString(570360173);
		ImageAssets.levelTitleFormat = ResourceCache.getString(570360201);
		ImageAssets.scoreFormat = ResourceCache.getString(570360202);
		String fh = ResourceCache.getString(570360203);
		// The panel width on the board is measured from this string in the bitmap font.
		GameBoard.panelWidth = BitmapFont.stringWidth(fh);
		ImageAssets.lastGuestHint = fh.toCharArray();
		ImageAssets.highResultChars = ResourceCache.getString(570360204).toCharArray();
		ImageAssets.middleResultChars = ResourceCache.getString(570360205).toCharArray();
		ImageAssets.lowResultChars = ResourceCache.getString(570360206).toCharArray();
		// The array is sized by FocusFlags.slotCount, and only index 0 and the two named slots are
		// filled here.
		ImageAssets.resultRowLabels = new char[FocusFlags.slotCount][];
		ImageAssets.resultRowLabels[0] = ResourceCache.getString(570360207).toCharArray();
		ImageAssets.resultRowLabels[FocusFlags.firstSlot] = ResourceCache.getString(570360208).toCharArray();
		ImageAssets.resultRowLabels[FocusFlags.secondSlot] = ResourceCache.getString(570360209).toCharArray();
		animFrames = new Sprite2[iList2.length];
		for (int i2 = 0; i2 < iList2.length; i2++) {
			animFrames[i2] = new Sprite2(
					ResourceReader.readResource(iList2[i2]));
			loadedCount++;
		}
		ResourceCache.discardOnRead = false;

	}
}
