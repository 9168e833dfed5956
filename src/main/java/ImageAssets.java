/**
 * Menu, help and results texts, read from the string pack by GameFlow.loadLevelData and
 * GameFlow.loadResources.
 */
public final class ImageAssets {
	/**
	 * Static fields, so they stay null until GameFlow assigns them and keep their values across
	 * screens.
	 */
	public static String playLabel, optionsLabel, helpLabel, aboutLabel, exitLabel, exitPrompt;
	public static String helpTitleA, helpTitleB, helpTitleC, helpTextA, helpTextB, helpTextC;
	public static String soundLabel, onText, offText, resetLabel, resetDoneText, resetPrompt;
	public static String credits1, credits2, credits3, pauseTitle, resumeLabel, restartLabel;
	public static String restartPrompt, quitLabel, quitPrompt, yesLabel, loadingTitle;
	// the retry prompt, then the level select's title and best score templates
	public static String retryPrompt, levelTitleFormat, scoreFormat;
	// the last guest hint, then the results messages for a score at the high threshold, the low one
	// or below
	public static char[] lastGuestHint, highResultChars, middleResultChars, lowResultChars;
	// pressKeyChars is shown on the last splash frame
	public static char[] loadingChars, pressKeyChars;
	// the results row labels: score, low and high thresholds
	public static char[][] resultRowLabels;
}
