/**
 * Menu, help and results texts, read from the string pack by GameFlow.loadLevelData and
 * GameFlow.loadResources.
 */
public final class ImageAssets {
	public static String startLabel, playLabel, backLabel, exitLabel, optionsLabel, rootMenu;
	public static String helpTitleA, helpTitleB, helpTitleC, helpTextA, helpTextB, helpTextC;
	public static String soundLabel, onText, offText, musicLabel, aboutTitle, aboutText;
	public static String credits1, credits2, credits3, scoreHeader, scoreTitle, scoreColumnA;
	public static String nameLabel, quitLabel, confirmLabel, defaultLabel, titleText;
	// extraLabelB is the retry prompt, extraLabelF the level title and extraLabelE the best score
	// template of the level select.
	public static String extraLabelB, extraLabelF, extraLabelE;
	// labelCharsA is the last guest hint; B, C and D are the high, middle and low results messages.
	public static char[] labelCharsA, labelCharsB, labelCharsC, labelCharsD;
	// menuChars is the loading text and titleChars the press-a-key text of the last splash frame.
	public static char[] menuChars, titleChars;
	// the results row labels: score, low and high thresholds
	public static char[][] labelCharGroups;
}
