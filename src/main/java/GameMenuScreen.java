/**
 * Runs the game's front end on top of GameCanvas: the splash and loading sequence, the main,
 * pause, settings, help, statistics and records menus, the hidden two-digit codes, and the saving
 * and loading of settings and progress. onCommand is the hub: each menu form names this object as
 * its listener, so choosing an item comes back here, where the item is compared by identity with
 * stored command items and a form is built or shown with setForm. Progress lives in static fields
 * shared with GameScreen (savedLevel, bestLevel, the found arrays, achievements); resetGameState
 * must allocate those arrays before readRecord fills them, and writeRecord writes exactly the
 * fields readRecord reads, in the same order. onReset hands control to the game screen, and
 * returnToMenu picks the next form from GameScreen.exitReason when play ends.
 */
public class GameMenuScreen extends GameCanvas
{
	/**
	 * Values matched by runCode against a two-digit code. The ones grouped in its first case are
	 * passed to ActorController.instance.runCode, and only while play is running.
	 */
	public static final int CODE_CLEAR_PROGRESS = 17;
	public static final int CODE_22 = 34;
	public static final int CODE_SHOW_DEBUG = 81;
	public static final int CODE_MAX_ENERGY = 82;
	public static final int CODE_MAX_HEALTH = 83;
	public static final int CODE_UNLOCK_ATTACKS = 84;
	public static final int CODE_55 = 85;
	public static final int CODE_SKIP_SCRIPT = 86;
	public static final int CODE_OPEN_LEVELS = 87;
	public static final int CODE_58 = 88;
	public static final int CODE_DEBUG = 89;
	public static final int CODE_ALL_ACHIEVEMENTS = 96;
	public static final int CODE_MUSIC = 97;
	public static final int CODE_WEAKEN_ENEMIES = 136;
	public static final int CODE_SWAP_PLAYER = 137;
	public static final int CODE_44 = 68;
	public static final int CODE_45 = 69;
	public static final int CODE_CHEAT_MENU = 119;
	public static final int CODE_NEXT_LANGUAGE = 51;
	public static final int CODE_REMOVE_ENEMIES = 102;
	public static final int CODE_UNLOCK_ALL = 103;
	static final int KEY_V = 0;
	static final int KEY_W = 1;
	static final int KEY_X = 2;
	static final int KEY_Y = 10;
	private Item playCommand;
	private Item newGameCommand;
	private Item chaptersCommand;
	private Item chapterCommand;
	private Item reserveCommand;
	private Item bonusLevelCommand;
	private Item restartCommand;
	private Item recordsCommand;
	private Item playMenuCommand;
	private Item statsMenuCommand;
	private Item exitCommand;
	private Item helpCommand;
	private Item infoCommand;
	private Item totalStatsCommand;
	private Item statsReturnCommand;
	static Item retryCommand;
	static Item mainBackCommand;
	static Item pauseBackCommand;
	private Item creaturesCommand;
	private Item itemsCommand;
	private Item controlsCommand;
	private Item helpBackCommand;
	private Item linkCommand;
	private Item aboutCommand;
	private Item confirmNewGameCommand;
	private Item quitLevelCommand;
	private Item resumeCommand;
	private Item confirmQuitCommand;
	public static Item confirmExitCommand;
	private Item settingsCommand;
	private Item settingsBackCommand;
	private Item musicOption;
	private Item soundOption;
	private Item spareOption;
	private Item languageOption;
	private Item tutorialOption;
	private Item lightOption;
	private Item resetProgressCommand;
	private Item confirmResetCommand;
	private Item resultContinueCommand;
	private Item achievementsLeftCommand;
	private Item achievementsCommand;
	private Item secretsCommand;
	private Item totalsCommand;
	private Item secretDetailCommand;
	/**
	 * Chooses the body text in buildNoticeMenu: 1, 2 and 4 each pick a message, and any other
	 * value leaves the notice empty. It is set back to 0 when resultContinueCommand is chosen.
	 */
	public static int noticeType = 0;
	private static Item firstLinkCommand;
	private static Item secondLinkCommand;
	public static Item demoLinkCommand;
	public static Item demoBackCommand;
	private static Item demoCommand;
	/**
	 * Set by every option change in the settings forms and cleared when settings open, so
	 * settingsBackCommand writes record 0 only when something changed.
	 */
	private boolean settingsChanged;
	/**
	 * Wrapped hint lines drawn on the loading screen and in splash state 5. Null means
	 * prepareLoadingText picks a new hint; the language switch, retry and returnToMenu clear it
	 * for that reason.
	 */
	public static String[] loadingHint;
	public static String[] pressKeyLines;
	public static int[][] levelHints;
	/**
	 * One of the MODE_ values, set by whichever onCommand path starts play. returnToMenu reads it
	 * to return to the chapter list, and confirmQuitCommand reads it to handle arena quits
	 * differently.
	 */
	static int gameMode;
	static int tickCount;
	/**
	 * Horizontal background offset in 16.16 fixed point. paintForm subtracts 32768 (half a pixel)
	 * per paint and paintBackground uses the integer part.
	 */
	static int backgroundScroll;
	/**
	 * Cloud position in pixels. paintForm moves it one pixel left per paint and respawns it at the
	 * right edge at a random height.
	 */
	static int cloudX;
	static int cloudY;
	static int[][] spareTable;
	static int blinkCounter;
	/**
	 * URL opened when the left command of urlForm is chosen. Every link path sets it just before
	 * building urlForm.
	 */
	private static String pendingUrl;
	/**
	 * Style of the entry picked in a list form. In the chapter list this is the chapter index used
	 * to find the first level; -1 is ignored.
	 */
	public static byte selectedChapter;
	public static byte selectedEntry;
	public static byte lastChoice = -1;
	/**
	 * Level to continue from, written to record 2; -1 means there is no saved game. Values of 100
	 * or more belong to the level series selected by volumes[4].
	 */
	static int savedLevel = -1;
	/**
	 * Furthest level recorded; -1 means none. buildPlayMenu shows the bonus entry from 99 on, and
	 * achievement 3 unlocks at exactly 99.
	 */
	static int bestLevel = -1;
	/**
	 * One row per achievement: {unlocked flag, message index, extra value}. Only columns 0 and 2
	 * go to record 2; column 1 is rebuilt by resetGameState.
	 */
	static int[][] achievements;
	/**
	 * Wrapped description of the focused entry. paintForm draws it in a box near the bottom of any
	 * form whose flags include 0x800000.
	 */
	static String[] descriptionLines = null;
	/**
	 * Single-line text that paintForm scrolls when the form has flag 0x2000000. tickerWidth is its
	 * width in pixels and tickerOffset is the scroll position, which grows by one per paint.
	 */
	static String tickerText = null;
	int tickerOffset = 0;
	static int tickerWidth = -1;
	/**
	 * Rows of {level marker, value}. Column 0 is 0 while the item is not found; getChapterText
	 * compares it with a 1-based level number. foundKeys and foundSecrets use the same layout.
	 */
	static int[][] foundItems;
	static int[][] foundKeys;
	static int[][] foundSecrets;
	public static boolean enabledFlag = true;
	public static boolean forcedFlag = false;
	/**
	 * Key names shown for keys 1 to 9. replaceKeyCodes and createControlsForm index it as
	 * keyLabels[n - 1].
	 */
	public static String[] keyLabels =
	{ "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	static final int CODE_A = 1;
	static final int CODE_B = 5;
	static final int CODE_C = 7;
	static final int CODE_D = 3;
	static final int CODE_E = 4;
	static final int CODE_F = 2;
	static final int CODE_G = 0;
	static final int CODE_H = 6;
	static final int CODE_I = 8;
	static Item spacer;
	/**
	 * Sprite set ids that showCreaturesHelp loads. They are the same ids it acquires and builds
	 * its Sprite views from.
	 */
	final int[] keyCodes =
	{ 6, 7, 8, 9 };
	/**
	 * Game modes. onCommand sets CAMPAIGN, CHAPTER and ARENA, returnToMenu tests CHAPTER, and
	 * confirmQuitCommand tests ARENA.
	 */
	public static final int MODE_CAMPAIGN = 0;
	public static final int MODE_CHAPTER = 1;
	public static final int MODE_ARENA = 2;
	public static final int MODE_3 = 3;
	public static final int MODE_4 = 4;
	public static final int MODE_5 = 5;
	/**
	 * Delays in milliseconds, compared in advanceLoad with the time since splashTimer: DELAY_1 for
	 * splash states 2 and 3, DELAY_2 for state 4 and DELAY_3 for state 5.
	 */
	private static final int SPLASH_TIMEOUT_A = 8000;
	private static final int SPLASH_DELAY_1 = 2000;
	private static final int SPLASH_DELAY_2 = 4000;
	private static final int SPLASH_DELAY_3 = 10000;
	/**
	 * Result of MidpUtil.getTimeMillis, cast to int and taken each time the splash state changes.
	 * advanceLoad measures elapsed time from it.
	 */
	private int splashTimer;
	/**
	 * Splash step: 0 to start, 2 and 3 for the two splash images, 4 for the logos with a progress
	 * bar, 5 for the demo text. paintSplash draws whichever step is current.
	 */
	public static int splashState;
	private ImageWrapper splashImageA;
	private ImageWrapper splashImageB;
	private ImageWrapper splashImageC;
	private static ImageWrapper splashLogo;
	private static ImageWrapper splashSubLogo;
	static TextPanel playMenuForm;
	static TextPanel chapterForm;
	static TextPanel bonusMenuForm;
	static TextPanel recordsForm;
	static TextPanel achievementsForm;
	static TextPanel statsMenuForm;
	static TextPanel secretsForm;
	static TextPanel detailForm;
	static TextPanel linkMenuForm;
	static TextPanel controlsForm;
	static TextPanel itemsHelpForm;
	static TextPanel creaturesForm;
	static TextPanel levelResultForm;
	static TextPanel urlForm;
	static TextPanel settingsForm;
	static TextPanel pauseSettingsForm;
	static TextPanel helpPageForm;
	static TextPanel extraForm;
	static String helpText;
	static int detailIndex;
	static int menuReturnMode;
	static boolean inGame;
	static StringBuffer stringBuffer;
	static boolean showDebug;
	static boolean musicOn;
	static boolean cheatMenuOpen;

	/**
	 * Colour tables with one RGB value per row of a bar. drawBar takes the length of the fill
	 * table as the bar's height in rows, so these have four rows each.
	 */
	static final int[] progressOuter =
	{ 12565441, 12565441, 12565441, 12565441 };
	static final int[] progressInner =
	{ 0, 0, 0, 0 };
	static final int[] loadingTrack =
	{ 16617293, 16703361, 12867608, 7153921 };
	static final int[] loadingFill =
	{ 16645361, 16645361, 16645361, 16645361 };
	static final int[] buttonTop =
	{ 93548, 2994094, 1741963, 93548 };
	static final int[] buttonMid =
	{ 11796226, 11796226, 16645361, 16645361 };
	static final int[] buttonBottom =
	{ 11227136, 16160514, 13006336, 11227136 };
	static final int[] buttonHover =
	{ 11480358, 15556941, 14757158, 11480358 };
	static final int[] buttonStripe =
	{ 93548, 2994094, 1741963, 93548, 93548, 2994094, 1741963, 93548 };
	static final int[] buttonStripeAlt =
	{ 11796226, 11796226, 16645361, 16645361, 11796226, 11796226, 16645361,
			16645361 };

	/**
	 * Sets up the menu scene when the game starts: cloud placement, settings, cleared progress,
	 * then saved progress, then caches.
	 */
	protected void onEnterGame()
	{
		cloudX = screenWidth;
		cloudY = screenHeight / 2;
		if (images != null && images[2] != null)
		{
			// Places the cloud between mid-screen and half its height above the bottom edge;
			// without images[2] it stays at mid-screen.
			cloudY = MathUtil.randomRange(screenHeight / 2, screenHeight
					- images[2].getHeight() / 2);
		}
		// Record 1 is loaded before the reset so the settings it holds are in place when
		// resetGameState reads volumes[4].
		loadRecord(1);
		resetGameState();
		// Record 2 is read only after resetGameState has allocated and zeroed the progress arrays,
		// because readRecord writes into them without allocating.
		loadRecord(2);
		TileMap.initCache();
		Sprite.unloadUnused();
	}

	protected void onEnterDemo()
	{
		// A countdown of 0 lets the back command exit at once.
		showMessage(demoLinkCommand, demoBackCommand, 0);
	}

	/**
	 * Runs the two-digit hidden codes and returns true; a code of another length returns false.
	 * Game codes go to the game screen only while it is running.
	 */
	protected boolean runCode(int code, int length)
	{
		if (length != 2)
		{
			return false;
		}
		switch (code)
		{
			case CODE_22:
			case CODE_44:
			case CODE_45:
			case CODE_MAX_ENERGY:
			case CODE_MAX_HEALTH:
			case CODE_UNLOCK_ATTACKS:
			case CODE_SKIP_SCRIPT:
			case CODE_REMOVE_ENEMIES:
			case CODE_UNLOCK_ALL:
			case CODE_CHEAT_MENU:
			case CODE_WEAKEN_ENEMIES:
			case CODE_SWAP_PLAYER:
				// These codes are still reported as handled (true) outside play; they just do
				// nothing there.
				if (phase == modePlay)
				{
					ActorController.instance.runCode(code);
				}
				break;
			case CODE_NEXT_LANGUAGE:
				// Cycles to the next language and wraps: with 3 languages, index 2 becomes 3,
				// which is reset to 0. The change then goes through onCommand, like a choice made
				// in settings.
				if (langCount > 1)
				{
					languageOption.index = (short)(langIndex + 1);
					if (languageOption.index >= langCount)
					{
						languageOption.index = 0;
					}
					onCommand(languageOption, gameForm);
				}
				break;
			case CODE_OPEN_LEVELS:
				// Opens every level by raising bestLevel to the level count, and saves record 2 at
				// once.
				bestLevel = GameScreen.levelCount;
				flushState();
				break;
			case CODE_ALL_ACHIEVEMENTS:
				// Marks every achievement as unlocked in memory only; the change reaches storage
				// with the next flushState.
				for (int i = 0; i < achievements.length; i++)
				{
					achievements[i][0] = 1;
				}
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Accepts every value and length without acting on them.
	 */
	protected boolean runInput(int value, int length)
	{
		return true;
	}

	protected TextPanel createLanguageForm()
	{
		return super.createLanguageForm();
	}

	public void pointerPressed(int x, int y)
	{
	}

	public void pointerReleased(int x, int y)
	{
	}

	public void pointerDragged(int x, int y)
	{
	}

	protected void onFormShown(TextPanel form)
	{
	}

	protected void onFormHidden(TextPanel form)
	{
	}

	/**
	 * Handles choices from every form this object listens to. The order of the tests matters:
	 * form-flag cases come first, then list forms turn a chosen entry into the form's left
	 * command, then the command is matched by identity. Some matches do not return (play,
	 * chapters, secrets, bonus, records, and play menu without progress), so the tests after them
	 * still run, but they compare against other objects and do nothing more.
	 */
	public void onCommand(Item com, TextPanel form)
	{
		if (com == null || form == null)
		{
			return;
		}
		// Flag 0x1000 marks the language-choice form. The chosen item's style is the language
		// index; it is written to record 0 before the language and font are reloaded, and the main
		// form is rebuilt so its labels use the new language.
		if ((form.flags & 0x1000) != 0)
		{
			langIndex = com.style;
			saveRecord(0);
			reloadLanguage();
			loadFont();
			setForm(createMainForm());
			return;
		}
		// Flag 0x2000 marks the on/off sound prompt. A style above 0 turns sound on at the last
		// saved level, or at level 2 if none was saved. Choosing off changes nothing here.
		if ((form.flags & 0x2000) != 0)
		{
			boolean isOn = com.style > 0;
			if (isOn)
			{
				if (savedSoundLevel > 0)
				{
					setSoundLevel(1, savedSoundLevel);
				}
				else
				{
					setSoundLevel(1, 2);
				}
			}
			return;
		}
		// list forms: a focused entry stands for the form's left command
		if ((form.flags & 4) != 0)
		{
			// The back command of a list form is ignored here.
			if (com == form.rightCommand)
			{
				return;
			}
			selectedChapter = com.style;
			if (selectedChapter == -1)
			{
				return;
			}
			com = form.leftCommand;
		}
		// Forms with flag 0x400000 (the secrets list sets it) treat every entry except the back
		// command as the left command. Picking a secret therefore runs secretDetailCommand.
		if ((form.flags & 0x400000) != 0 && com != form.rightCommand)
		{
			com = form.leftCommand;
		}

		if (com == statsMenuCommand)
		{
			// Rebuilt each time, so the secrets entry appears as soon as any secret has been
			// found.
			statsMenuForm = buildStatsMenu();
			setForm(statsMenuForm);
			return;
		}
		if (com == totalsCommand)
		{
			// The totals screen gets a back command made by newCommand from the form being left.
			showTotalStats(newCommand(66, currentForm));
			return;
		}
		if (com == resultContinueCommand)
		{
			// Continuing from the level result clears noticeType and shows the bonus records, with
			// the main form as their back target.
			noticeType = 0;
			recordsForm = buildBonusRecordsMenu(gameForm);
			setForm(recordsForm);
			return;
		}
		if (com == achievementsCommand)
		{
			// Both commands are assigned before reset, so reset sees the final left and right
			// commands.
			Item cmd2 = newCommand(66, currentForm);
			achievementsForm = buildAchievementsMenu();
			achievementsForm.leftCommand = achievementsLeftCommand;
			achievementsForm.rightCommand = cmd2;
			achievementsForm.reset();
			setForm(achievementsForm);
			return;
		}
		if (com == secretDetailCommand)
		{
			// The focused entry's style is the secret index 0..5 that buildSecretsMenu stored. It
			// picks title 175 + i and text 169 + i.
			detailIndex = currentForm.focused.style;
			detailForm = buildSecretDetailMenu(currentForm);
			setForm(detailForm);
			return;
		}
		if (com == firstLinkCommand)
		{
			// Each link branch stores its URL in pendingUrl and shows a warning form; choosing
			// that form's left command reaches the urlForm test below, which opens the URL. The
			// offsetY clamp keeps the form at least 10 pixels from the top.
			pendingUrl = portalUrl;
			String message = messages[154] + " " + messages[156];
			urlForm = createWarnForm(playCommand, gameForm, message, 5);
			if (urlForm.offsetY < 10)
			{
				urlForm.offsetY = 10;
			}
			setForm(urlForm);
			return;
		}
		if (com == demoCommand)
		{
			pendingUrl = buyUrl;
			// Falls back to the first language's demo text when the current language has none.
			String message = demoMessages[langIndex];
			if (message == null)
			{
				message = demoMessages[0];
			}
			urlForm = createWarnForm(playCommand, gameForm, message, 4);
			if (urlForm.offsetY < 10)
			{
				urlForm.offsetY = 10;
			}
			setForm(urlForm);
			return;
		}
		if (com == secondLinkCommand)
		{
			// Same flow as the first link, with message 155, its own URL and form type, and
			// without the offsetY clamp.
			pendingUrl = disneyUrl;
			String message = messages[155] + " " + messages[156];
			urlForm = createWarnForm(playCommand, gameForm, message, 6);
			setForm(urlForm);
			return;
		}
		if (com == linkCommand)
		{
			// This warning returns to the link menu rather than the main form, because that menu
			// is where the command lives.
			pendingUrl = rimUrl;
			String message = messages[27] + " " + messages[156];
			urlForm = createWarnForm(playCommand, linkMenuForm, message, 25);
			setForm(urlForm);
			return;
		}
		// Runs after the link branches, which always return, so only the warning's own left
		// command opens pendingUrl.
		if (form == urlForm && com == urlForm.leftCommand)
		{
			openLink(pendingUrl);
			return;
		}
		if (com == resumeCommand)
		{
			resumeGame();
			return;
		}
		if (com == infoCommand)
		{
			// Inside the pause menu (menuForm) the back target is pauseBackCommand, elsewhere
			// mainBackCommand. The link menu is offered only outside the pause menu and only when
			// its URL is set.
			Item backCommand = form != menuForm ? mainBackCommand
					: pauseBackCommand;
			if (rimUrl != null && form != menuForm)
			{
				setForm(buildLinkMenu(backCommand));
			}
			else
			{
				showAbout(backCommand);
			}
			return;
		}
		if (com == aboutCommand)
		{
			showAbout(newCommand(66, currentForm));
			return;
		}
		if (com == helpCommand || com == helpBackCommand)
		{
			showHelpMenu(form != menuForm ? mainBackCommand
					: pauseBackCommand);
			return;
		}
		if (com == exitCommand)
		{
			// Created here if createGameForm has not yet made it, so the dialog always has a
			// confirm command to match against below.
			if (confirmExitCommand == null)
			{
				confirmExitCommand = new Item(0, 67);
			}
			setForm(createDialogForm(confirmExitCommand, gameForm, messages[148], 10));
			return;
		}
		if (com == confirmExitCommand)
		{
			// In demo mode with a message 158 longer than one character, exiting shows the demo
			// confirm prompt instead of quitting.
			if (demoMode && messages[158].length() > 1)
			{
				showConfirm(demoLinkCommand, demoBackCommand);
				return;
			}
			MidpUtil.exit();
			return;
		}
		if (com == demoBackCommand)
		{
			// align is used as a countdown set by showMessage and lowered in onUpdate; the
			// back command only quits once it has reached zero.
			if (demoBackCommand.align <= 0)
			{
				MidpUtil.exit();
			}
			return;
		}
		if (com == quitLevelCommand)
		{
			// The quit confirmation sits over the pause menu, which is where declining leads back
			// to.
			setForm(createDialogForm(confirmQuitCommand, menuForm, messages[148], 36));
			return;
		}
		if (com == confirmQuitCommand)
		{
			// Converts frames to whole seconds at 71 ms per frame: 1400 frames give 1400 * 71 /
			// 1000 = 99 seconds. The time is stored before counters are merged and saved.
			GameScreen.levelStats[0] = frameCount * 71 / 1000;
			ActorController.accumulateCounters();
			flushState();
			updateAchievements();
			// In arena mode, quitting does not go to the menu: it sets game state 10, unpauses,
			// and returns to play. Other modes record exit reason 2 and leave through
			// returnToMenu, which then reaches its default branch.
			if (gameMode == MODE_ARENA)
			{
				GameScreen.gameState = 10;
				GameScreen.paused = false;
				phase = modePlay;
			}
			else
			{
				GameScreen.exitReason = 2;
				returnToMenu();
			}
			return;
		}
		if (com == settingsCommand)
		{
			// saveSelections first copies the stored values into the option items, so the form
			// opens showing the current settings. Game state 0 means no game is running, so the
			// full settings form opens, scrolled to the top; otherwise the pause version opens.
			saveSelections();
			settingsChanged = false;
			if (GameScreen.gameState == 0)
			{
				settingsForm.reset();
				settingsForm.topIndex = 0;
				setForm(settingsForm);
			}
			else
			{
				pauseSettingsForm.reset();
				setForm(pauseSettingsForm);
			}
			return;
		}
		if (com == soundOption)
		{
			settingsChanged = true;
			// Level slots: 1 is sound, 2 music, 3 the light option, 4 the tutorial option. Changes
			// take effect at once but reach record 0 only through settingsBackCommand.
			setSoundLevel(1, soundOption.getIndex());
			return;
		}
		if (com == musicOption)
		{
			settingsChanged = true;
			setSoundLevel(2, musicOption.getIndex());
			// The music preview plays only in the main settings, not in the pause version.
			if (currentForm != pauseSettingsForm)
			{
				SoundManager.play(3);
			}
			return;
		}
		if (com == tutorialOption)
		{
			settingsChanged = true;
			setSoundLevel(4, tutorialOption.getIndex());
			return;
		}
		if (com == languageOption)
		{
			settingsChanged = true;
			// The language option exists only when more than one language is loaded, as created in
			// createGameForm.
			MidpUtil.check(langCount > 1, "illegal numbersLang");
			langIndex = (byte)languageOption.getIndex();
			loadFont();
			reloadLanguage();
			// Every cached form and wrapped string that holds translated text is dropped, so each
			// one is rebuilt in the new language the next time it opens.
			pressKeyLines = null;
			loadingHint = null;
			helpText = null;
			playMenuForm = null;
			infoForm = null;
			linkMenuForm = null;
			helpMenuForm = null;
			itemsHelpForm = null;
			controlsForm = null;
			helpPageForm = null;
			extraForm = null;
			statsForm = null;
			urlForm = null;
			statsMenuForm = null;
			secretsForm = null;
			detailForm = null;
			achievementsForm = null;
			return;
		}
		if (com == lightOption)
		{
			settingsChanged = true;
			setSoundLevel(3, lightOption.getIndex());
			return;
		}
		if (com == resetProgressCommand)
		{
			// The warning returns to the settings form, and a second message is added under the
			// first.
			TextPanel warning = createDialogForm(confirmResetCommand, settingsForm,
					messages[151], 65);
			warning.appendText(messages[148]);
			setForm(warning);
			return;
		}
		if (com == playMenuCommand)
		{
			// Without any recorded progress there is nothing to continue, so the choice falls
			// through as newGameCommand.
			if (bestLevel >= 0)
			{
				playMenuForm = buildPlayMenu();
				setForm(playMenuForm);
			}
			else
			{
				com = newGameCommand;
			}
		}
		if (com == confirmNewGameCommand)
		{
			// volumes[4] picks the level series a new game starts in: 100 when set, 0 otherwise.
			GameScreen.levelNumber = volumes[4] != 0 ? 100 : 0;
			// savedLevel is updated and saved before play starts, so continuing later resumes from
			// the new game's first level.
			savedLevel = GameScreen.levelNumber;
			flushState();
			gameMode = MODE_CAMPAIGN;
			onReset();
			return;
		}
		if (com == confirmResetCommand)
		{
			// Wipes progress and writes the empty record 2 at once, then returns to settings.
			resetGameState();
			flushState();
			setForm(settingsForm);
			return;
		}
		if (com == settingsBackCommand)
		{
			// Record 0 is written only when an option changed during this visit.
			if (settingsChanged)
			{
				saveRecord(0);
			}
			if (GameScreen.gameState == 0)
			{
				SoundManager.play(0);
				setForm(gameForm);
			}
			else
			{
				setForm(menuForm);
			}
			return;
		}
		if (com == totalStatsCommand)
		{
			showTotalStats(statsReturnCommand);
			return;
		}
		if (com == statsReturnCommand)
		{
			setForm(playMenuForm);
			return;
		}
		if (com == retryCommand)
		{
			// Uses the same frames-to-seconds conversion as quitting, so the failed attempt's time
			// still counts toward totals.
			GameScreen.levelStats[0] = frameCount * 71 / 1000;
			ActorController.accumulateCounters();
			// Level 99 is retried as the last regular level, levelCounter - 1. In mode 5 the level
			// number is stepped back by one, never below 0.
			if (GameScreen.levelNumber == 99)
			{
				GameScreen.levelNumber = GameScreen.levelCounter - 1;
			}
			else if (GameScreen.gameState == 5)
			{
				GameScreen.levelNumber = Math.max(0, GameScreen.levelNumber - 1);
			}
			// Level stats are zeroed and loadingHint cleared, so the retried level starts fresh
			// and shows a new hint.
			MathUtil.fillArray(GameScreen.levelStats, 0);
			gameScreen.resetGame();
			loadingHint = null;
			onReset();
			return;
		}
		if (com == restartCommand)
		{
			onReset();
			return;
		}
		if (com == playCommand)
		{
			// Once demo play has ended (slot 6 set to 1 by returnToMenu on exit reason 3), play
			// shows the demo message instead, with a back countdown of 42 updates.
			if (demoMode && getSoundLevel(6) == 1)
			{
				showMessage(demoLinkCommand, demoBackCommand, 42);
				return;
			}
			if (currentForm != null && currentForm == chapterForm)
			{
				// first level of the selected chapter
				int idx = 0;
				// Adds up the lengths of the chapters before the selected one. With chapters of 3,
				// 4 and 5 levels and chapter 2 selected, levelNumber becomes 7. If the index is
				// past the last chapter, levelNumber keeps its old value.
				for (int n = 0; n < GameScreen.levelMap.length; n++)
				{
					if (selectedChapter == n)
					{
						GameScreen.levelNumber = idx;
						break;
					}
					for (int sub = 0; sub < GameScreen.levelMap[n].length; sub++)
					{
						idx++;
					}
				}
				MathUtil.fillArray(GameScreen.levelStats, 0);
				gameMode = MODE_CHAPTER;
				menuReturnMode = 0;
				onReset();
				return;
			}
			// Play from the notice form leads to the chapter list rather than straight into a
			// level.
			if (currentForm != null && currentForm == noticeForm)
			{
				setForm(chapterForm);
				setChapterText(selectedChapter);
				menuReturnMode = 0;
				return;
			}
			gameMode = MODE_CAMPAIGN;
			if (volumes[4] == 1)
			{
				// With the offset series on, the saved index is used as it is.
				GameScreen.levelNumber = savedLevel;
			}
			else
			{
				// Offsets of 100 mark a separate level series chosen by volumes[4]. When that
				// setting is off, the offset is removed so the index falls in the base series.
				GameScreen.levelNumber = savedLevel >= 100 ? savedLevel - 100 : savedLevel;
			}
			MathUtil.fillArray(GameScreen.levelStats, 0);
			onReset();
		}
		if (com == newGameCommand)
		{
			// With no saved game the new game starts at once. Otherwise a confirmation over the
			// play menu guards the existing progress.
			if (savedLevel < 0)
			{
				GameScreen.levelNumber = volumes[4] != 0 ? 100 : 0;
				gameMode = MODE_CAMPAIGN;
				MathUtil.fillArray(GameScreen.levelStats, 0);
				onReset();
				return;
			}
			setForm(createDialogForm(confirmNewGameCommand, playMenuForm, messages[150], 29));
			return;
		}
		if (com == chaptersCommand)
		{
			// Rebuilt each time, so only the chapters before the saved level are listed, and back
			// returns to the current form.
			chapterForm = buildChapterMenu(currentForm);
			setForm(chapterForm);
		}
		if (com == secretsCommand)
		{
			secretsForm = buildSecretsMenu(currentForm);
			setForm(secretsForm);
		}
		if (com == bonusLevelCommand)
		{
			// The bonus level uses arena mode and level number 200; its menu offers restart and
			// records.
			gameMode = MODE_ARENA;
			GameScreen.levelNumber = 200;
			MathUtil.fillArray(GameScreen.levelStats, 0);
			setForm(buildBonusMenu(currentForm));
		}
		if (com == recordsCommand)
		{
			setForm(buildBonusRecordsMenu(currentForm));
		}
		if (com == itemsCommand)
		{
			// 122 is the message index of the text placed first in the items help.
			showItemsHelp(currentForm, 122);
			return;
		}
		if (com == creaturesCommand)
		{
			showCreaturesHelp(currentForm);
			return;
		}
		if (com == controlsCommand)
		{
			showControls(currentForm);
			return;
		}
	}

	/**
	 * Paints one form item. On the language form the focused item blinks. On forms with flag 0x20,
	 * the focused item gets arrows from images[11] on both sides when that image is loaded.
	 */
	protected void onFormAction(TextPanel form, Item com, int y)
	{
		GraphicsWrapper g = MidpUtil.getGraphics();
		boolean selected = ((form.flags & 0x20) != 0) && form.focused == com;
		if ((form.flags & 0x1000) != 0)
		{
			// focused entry blinks
			if (selected && (tickCount & 4) == 0)
			{
				return;
			}
			com.paint(g, y);
			return;
		}
		if (selected && images[11] != null)
		{
			int h = imageHeight(11);
			int x;
			// Content type 6 items show one label from an index array, so the width measured is
			// that of the label now shown (font 1), not the item's own width.
			if (com.contentType == 6)
			{
				int[] arr = (int[])com.content;
				x = BitmapFont.measureString(1, messages[arr[com.index]]) / 2 + 5;
			}
			else
			{
				x = com.getWidth() / 2 + 5;
			}
			// The arrows are centred on the item; items whose selectedIndex is not -1 get them
			// half a line lower, less 2 pixels.
			int arrowY = com.getHeight() / 2 - h / 2 + 3;
			if (com.selectedIndex != -1)
			{
				arrowY += BitmapFont.getLineHeight(com.fontIndex) / 2 - 2;
			}
			g.drawImage(images[11], -x, arrowY, 24);
			g.drawImage(images[11], x, arrowY, 20);
		}
		com.paint(g, y);
	}

	protected void onFormLinked(TextPanel form, Item com1, Item com2)
	{
	}

	/**
	 * Draws the left or right half of images[6], switching every 6 calls: counter values 0 to 5
	 * mod 12 draw the left half, 6 to 11 the right half.
	 */
	public static void drawPulse(int x, int y, int frame)
	{
		if (images[6] == null)
		{
			return;
		}
		blinkCounter++;
		int w = imageWidth(6) / 2;
		int h = imageHeight(6);
		MathUtil.drawImageClipped(images[6], blinkCounter % 12 < 6 ? 0 : w, 0, w, h,
				x, y, frame);
	}

	/**
	 * Draws scroll arrows from images[5], whose top half is the previous arrow and bottom half the
	 * next arrow. They sit just left and right of x, ending at y.
	 */
	public void drawScrollArrows(TextPanel form, boolean hasNext, boolean hasPrevious,
			boolean hasPreviousPage, boolean hasNextPage, int x, int y)
	{
		if (!hasNext && !hasPrevious && !hasPreviousPage && !hasNextPage)
		{
			return;
		}
		if (hasPrevious || hasNext)
		{
			ImageWrapper arrows = images[5];
			int iw = arrows.getWidth();
			int ih = arrows.getHeight() / 2;
			int top = y - ih;
			if (hasPrevious)
			{
				MathUtil.drawImageClipped(arrows, 0, 0, iw, ih, x - 1, top, 24);
			}
			if (hasNext)
			{
				MathUtil.drawImageClipped(arrows, 0, ih, iw, ih, x + 1, top, 20);
			}
		}
	}

	/**
	 * Clears all progress to a new-game state, allocating each array only when missing. The array
	 * sizes set the layout of record 2: two shorts, 13 ints, a short, 9 byte/int pairs, a short, 8
	 * pairs, 6 pairs and 10 int pairs, which is 255 bytes with two-byte shorts and four-byte ints.
	 * Changing a size makes records written before it read wrongly.
	 */
	public static void resetGameState()
	{
		GameScreen.levelNumber = volumes[4] != 0 ? 100 : 0;
		savedLevel = -1;
		bestLevel = -1;
		ActorController.selectedSkill = 0;
		if (GameScreen.totalStats == null)
		{
			GameScreen.totalStats = new int[13];
		}
		MathUtil.fillArray(GameScreen.totalStats, 0);
		if (GameScreen.levelStats == null)
		{
			GameScreen.levelStats = new int[14];
		}
		MathUtil.fillArray(GameScreen.levelStats, 0);
		if (GameScreen.bonusStats != null)
		{
			MathUtil.fillArray(GameScreen.bonusStats, 0);
		}
		if (GameScreen.chapterStats != null)
		{
			for (int i = 0; i < GameScreen.chapterStats.length; i++)
			{
				MathUtil.fillArray(GameScreen.chapterStats[i], 0);
			}
		}
		// Column 1 holds each achievement's title message index, 192 + i, matching
		// buildAchievementsMenu.
		achievements = new int[][]
		{
		{ 0, 192, 0 },
		{ 0, 193, 0 },
		{ 0, 194, 0 },
		{ 0, 195, 0 },
		{ 0, 196, 0 },
		{ 0, 197, 0 },
		{ 0, 198, 0 },
		{ 0, 199, 0 },
		{ 0, 200, 0 },
		{ 0, 201, 0 } };
		GameScreen.maxEnergy = 100;
		if (foundItems == null)
		{
			foundItems = new int[9][2];
		}
		for (int i = 0; i < foundItems.length; i++)
		{
			MathUtil.fillArray(foundItems[i], 0);
		}
		GameScreen.maxHealth = 100;
		if (foundKeys == null)
		{
			foundKeys = new int[8][2];
		}
		for (int i = 0; i < foundKeys.length; i++)
		{
			MathUtil.fillArray(foundKeys[i], 0);
		}
		if (foundSecrets == null)
		{
			foundSecrets = new int[6][2];
		}
		for (int i = 0; i < foundSecrets.length; i++)
		{
			MathUtil.fillArray(foundSecrets[i], 0);
		}
	}

	/**
	 * Builds the main menu and most of the shared command items. createOverlayForm adds items
	 * created here, so this must run first. Each command is a separate object even when two share
	 * a label, because onCommand tells them apart by identity; confirmQuitCommand and
	 * confirmExitCommand, for example, share label 67.
	 */
	protected TextPanel createGameForm()
	{
		TextPanel form = createMenuForm(90);
		// Bit 1 is the flag paintBackground checks to draw the logo header over this form.
		form.flags |= 0x201;
		playMenuCommand = createMessageItem(2, messages);
		statsMenuCommand = createMessageItem(3, messages);
		settingsCommand = createMessageItem(7, messages);
		helpCommand = createMessageItem(8, messages);
		infoCommand = createMessageItem(9, messages);
		exitCommand = createMessageItem(10, messages);
		playCommand = createMessageItem(28, messages);
		newGameCommand = createMessageItem(29, messages);
		chapterCommand = createMessageItem(30, messages);
		bonusLevelCommand = createMessageItem(14, messages);
		form.rightCommand = null;
		form.addItem(playMenuCommand);
		form.addItem(statsMenuCommand);
		// Entries are added in menu order. The demo and link entries appear only when their URL is
		// set, so those command fields stay null otherwise.
		if (demoMode && buyUrl != null)
		{
			demoCommand = createMessageItem(4, messages);
			form.addItem(demoCommand);
		}
		form.addItem(settingsCommand);
		if (portalUrl != null)
		{
			firstLinkCommand = createMessageItem(5, messages);
			form.addItem(firstLinkCommand);
		}
		if (disneyUrl != null)
		{
			secondLinkCommand = createMessageItem(6, messages);
			form.addItem(secondLinkCommand);
		}
		form.addItem(helpCommand);
		form.addItem(infoCommand);
		form.addItem(exitCommand);
		// The sound option cycles through these four label messages.
		int[] soundLabels =
		{ 63, 56, 57, 58 };
		soundOption = new Item(0, soundLabels);
		soundOption.selectedIndex = 55;
		soundOption.flags2 = 0;
		soundOption.flags = 1;
		if (langCount > 1)
		{
			// One entry per loaded language.
			int[] arr = new int[langCount];
			for (int i = 0; i < langCount; i++)
			{
				arr[i] = 0;
			}
			languageOption = new Item(0, arr);
			languageOption.selectedIndex = 64;
			languageOption.flags2 = 0;
			languageOption.flags = 1;
		}
		tutorialOption = new Item(0, tutorialLabels);
		tutorialOption.selectedIndex = 32;
		tutorialOption.flags2 = 0;
		tutorialOption.flags = 1;
		resetProgressCommand = createMessageItem(65, messages);
		confirmResetCommand = createMessageItem(67, messages);
		resumeCommand = createMessageItem(33, messages);
		retryCommand = createMessageItem(34, messages);
		confirmNewGameCommand = createMessageItem(67, messages);
		quitLevelCommand = createMessageItem(36, messages);
		confirmQuitCommand = new Item(0, 67);
		confirmExitCommand = new Item(0, 67);
		mainBackCommand = newCommand(66, form);
		if (demoBackCommand == null)
		{
			demoBackCommand = new Item(0, 10);
		}
		// Both settings forms share the same option items, so a value set in one shows in the
		// other.
		settingsForm = createSettingsForm(false);
		pauseSettingsForm = createSettingsForm(true);
		form.reset();
		return form;
	}

	/**
	 * Builds the pause menu, centred horizontally. Its height leaves 80 pixels for header and
	 * footer: a 320-pixel screen gives 240.
	 */
	protected TextPanel createOverlayForm()
	{
		TextPanel form = createMenuForm(50);
		form.anchor = 17;
		form.offsetX = screenWidth / 2;
		form.height = screenHeight - 40 - 30 - 10 - 0;
		form.heightLimit = form.height;
		form.addItem(resumeCommand);
		form.addItem(retryCommand);
		form.addItem(settingsCommand);
		form.addItem(helpCommand);
		form.addItem(quitLevelCommand);
		form.reset();
		// The pause back command is made after the form exists so that it leads back to this form.
		pauseBackCommand = newCommand(66, form);
		return form;
	}

	/**
	 * Builds one of two settings forms. The pause version (fullscreen true) offers only sound. The
	 * main version adds language (when several exist), the tutorial option and, outside demo mode,
	 * progress reset. The same spacer item object is inserted between groups.
	 */
	private TextPanel createSettingsForm(boolean fullscreen)
	{
		TextPanel form = createMenuForm(50);
		form.flags |= 0x10000;
		form.titleIndex = 7;
		if (fullscreen)
		{
			form.anchor = 17;
			form.offsetX = screenWidth / 2;
		}
		Item item = new Item(10, BitmapFont.getLineHeight(1) / 2);
		form.addItem(soundOption);
		if (!fullscreen && langCount > 1)
		{
			if (form.items.size() > 0)
			{
				form.addItem(item);
			}
			form.addItem(languageOption);
			form.flags |= 0x40;
		}
		if (!fullscreen)
		{
			if (form.items.size() > 0)
			{
				form.addItem(item);
			}
			form.addItem(tutorialOption);
		}
		if (!fullscreen && !demoMode)
		{
			form.addItem(resetProgressCommand);
		}
		// A single back command serves both settings forms, so onCommand handles both with one
		// branch.
		if (settingsBackCommand == null)
		{
			settingsBackCommand = new Item(0, 66);
		}
		form.rightCommand = settingsBackCommand;
		form.listener = this;
		form.reset();
		return form;
	}

	/**
	 * Reuses one form but rebuilds its entries each call: continue is hidden when savedLevel is
	 * 99, chapters appear once savedLevel is above 0, and the bonus level from bestLevel 99 on.
	 */
	public TextPanel buildPlayMenu()
	{
		if (playMenuForm == null)
		{
			playMenuForm = createMenuForm(90);
		}
		playMenuForm.flags |= 0x200;
		playMenuForm.titleIndex = 2;
		playMenuForm.items.removeAllElements();
		if (savedLevel != 99)
		{
			playMenuForm.addItem(playCommand);
		}
		if (chaptersCommand == null)
		{
			chaptersCommand = createMessageItem(30, messages);
		}
		playMenuForm.addItem(newGameCommand);
		if (savedLevel > 0)
		{
			playMenuForm.addItem(chaptersCommand);
		}
		if (bestLevel >= 99)
		{
			playMenuForm.addItem(bonusLevelCommand);
		}
		playMenuForm.rightCommand = newCommand(66, gameForm);
		playMenuForm.listener = this;
		playMenuForm.reset();
		return playMenuForm;
	}

	/**
	 * Builds a new achievements list each call. Each row is a type 9 item holding a title and an
	 * icon, the icon showing whether achievements[i][0] is set. The row's style is its index,
	 * which handleFormKey uses to pick the description.
	 */
	public TextPanel buildAchievementsMenu()
	{
		achievementsForm = createHeaderForm(12 + BitmapFont.getLineHeight(1));
		achievementsForm.anchor = 20;
		achievementsForm.flags |= 4;
		achievementsForm.titleIndex = 11;
		// The unlocked icon is loaded on demand from "/i1".
		if (images[18] == null)
		{
			loadImage("/i1", 18);
		}
		ImageWrapper unlockedIcon = images[18];
		ImageWrapper lockedIcon = images[9];
		for (int i = 0; i < 10; i++)
		{
			Item[] item = new Item[2];
			Item row = new Item(9, i);
			item[0] = new Item(0, messages[192 + i]);
			item[0].flags2 = 4;
			item[0].flags = 3;
			// Centres the title against the icon: a 20-pixel icon and 12-pixel line give (20 - 12)
			// / 2 + 1 = 5.
			item[0].y = (short)((unlockedIcon.getHeight() - BitmapFont.getLineHeight(item[0].flags2)) / 2 + 1);
			item[1] = new Item(4, achievements[i][0] != 0 ? unlockedIcon
					: lockedIcon);
			item[1].align |= 1;
			row.style = (byte)i;
			row.content = item;
			achievementsForm.addItem(row);
		}
		// Starts with the first achievement's description, matching the first entry.
		setAchievementText(0);
		return achievementsForm;
	}

	/**
	 * Wraps the description to currentForm's width minus 4 in font 3, then sizes the form so the
	 * box below has room for at least 3 lines. With 10-pixel lines and 2 lines of text, the second
	 * argument is 30 + 3 * 10 + 4 = 64.
	 */
	public static void setAchievementText(int i)
	{
		descriptionLines = TextPanel.wrapText(getAchievementText(i), currentForm.width - 4, 3);
		int y = 12 + BitmapFont.getLineHeight(1);
		int lineHeight = BitmapFont.getLineHeight(3);
		int h = MathUtil.computeBottomOffset(10 + y, 30
				+ Math.max(descriptionLines != null ? descriptionLines.length : 1, 3)
				* lineHeight + 4);
		achievementsForm.height = h;
		achievementsForm.heightLimit = h;
		achievementsForm.computeVisibleCount();
	}

	/**
	 * Restart and records items are made afresh on each call, and onCommand matches these new
	 * objects.
	 */
	public TextPanel buildBonusMenu(TextPanel prevForm)
	{
		if (bonusMenuForm == null)
		{
			bonusMenuForm = createMenuForm(90);
		}
		bonusMenuForm.flags |= 0x200;
		bonusMenuForm.titleIndex = 16;
		bonusMenuForm.items.removeAllElements();
		restartCommand = createMessageItem(77, messages);
		bonusMenuForm.addItem(restartCommand);
		recordsCommand = createMessageItem(13, messages);
		bonusMenuForm.addItem(recordsCommand);
		bonusMenuForm.rightCommand = newCommand(66, prevForm);
		bonusMenuForm.listener = this;
		bonusMenuForm.reset();
		return bonusMenuForm;
	}

	/**
	 * Builds the bonus records list. Row 0 shows the best time from bonusStats[0] in seconds as mm
	 * : ss (754 gives 12 : 34), and hours are not shown. Then there is one row per task in
	 * bonusTasks, stored as triples {type, value, value}.
	 */
	public TextPanel buildBonusRecordsMenu(TextPanel prevForm)
	{
		int headerHeight = 12 + BitmapFont.getLineHeight(1);
		if (restartCommand == null)
		{
			restartCommand = createMessageItem(28, messages);
		}
		if (images[18] == null)
		{
			loadImage("/i1", 18);
		}
		recordsForm = createHeaderForm(headerHeight);
		recordsForm.anchor = 20;
		recordsForm.flags |= 0x4000000;
		recordsForm.titleIndex = 15;
		recordsForm.rightCommand = newCommand(66, prevForm);
		recordsForm.listener = this;
		Item[] item = new Item[2];
		Item row = new Item(9, 0);
		item[0] = new Item(0, messages[161]);
		item[0].flags2 = 4;
		item[0].flags = 3;
		int time = GameScreen.bonusStats[0];
		int minutes = time / 60 % 60;
		int seconds = time % 60;
		ImageWrapper icon = images[18];
		item[1] = new Item(1, (minutes < 10 ? "0" : "") + minutes + " : "
				+ (seconds < 10 ? "0" : "") + seconds);
		item[1].align |= 1;
		item[1].flags2 = 4;
		item[1].flags = 3;
		row.content = item;
		row.y = (short)((icon.getHeight() - BitmapFont.getLineHeight(item[0].flags2)) / 2 + 1);
		row.style = 0;
		recordsForm.addItem(row);
		int completed = GameScreen.bonusStats[1];
		int taskCount = GameScreen.bonusTasks.length / 3;
		for (int task = 0; task < taskCount; task++)
		{
			int type = GameScreen.bonusTasks[task * 3 + 0];
			Item taskRow = new Item(9, task + 1);
			Item[] taskItem = new Item[2];
			taskItem[0] = new Item(0, messages[182 + type]);
			taskItem[0].flags2 = 4;
			taskItem[0].flags = 3;
			// bonusStats[1] is a bit mask of completed task types: 0b101 marks types 0 and 2 as
			// done and shows them with the unlocked icon.
			int iconIndex = (completed & 1 << type) != 0 ? 18 : 9;
			ImageWrapper taskIcon = images[iconIndex];
			taskItem[0].y = (short)((taskIcon.getHeight() - BitmapFont.getLineHeight(taskItem[0].flags2)) / 2 + 1);
			taskItem[1] = new Item(4, taskIcon);
			taskItem[1].align |= 1;
			taskRow.content = taskItem;
			taskRow.style = (byte)(task + 1);
			recordsForm.addItem(taskRow);
		}
		recordsForm.reset();
		setBonusRecordText(0);
		return recordsForm;
	}

	/**
	 * Row 0 is the time row with message 162. Rows from 1 on are shifted down by one to get the
	 * task index. The box is sized as in setAchievementText.
	 */
	public static void setBonusRecordText(int i)
	{
		if (i == 0)
		{
			descriptionLines = TextPanel.wrapText(messages[162], currentForm.width - 4, 3);
		}
		else
		{
			i--;
			descriptionLines = TextPanel.wrapText(getBonusTaskText(i), currentForm.width - 4, 3);
		}
		int y = 12 + BitmapFont.getLineHeight(1);
		int lineHeight = BitmapFont.getLineHeight(3);
		int h = MathUtil.computeBottomOffset(10 + y, 30
				+ Math.max(descriptionLines != null ? descriptionLines.length : 1, 3)
				* lineHeight + 4);
		recordsForm.height = h;
		recordsForm.heightLimit = h;
		recordsForm.computeVisibleCount();
	}

	/**
	 * Reuses one chapter form and lists only the chapters that end before the saved level. With
	 * chapter lengths 3, 4, 5 and savedLevel 5 (or 105, through % 100), chapter 0 is added and the
	 * loop stops at chapter 1, whose levels reach index 6.
	 */
	public TextPanel buildChapterMenu(TextPanel form)
	{
		if (chapterForm == null)
		{
			chapterForm = createHeaderForm(12 + BitmapFont.getLineHeight(1));
			chapterForm.titleIndex = 30;
			chapterForm.offsetX = screenWidth / 2;
			chapterForm.anchor = 17;
			chapterForm.flags |= 0x204;
		}
		chapterForm.items.removeAllElements();
		int cnt = 0;
		for (int i = 0; i < GameScreen.levelMap.length; i++)
		{
			cnt += GameScreen.levelMap[i].length;
			if (cnt - 1 >= savedLevel % 100)
			{
				break;
			}
			Item entry = createTextItem(messages[18 + i]);
			// The style is the chapter index, which onCommand copies into selectedChapter.
			entry.style = (byte)i;
			entry.value = (byte)i;
			chapterForm.items.addElement(entry);
		}
		chapterForm.leftCommand = playCommand;
		chapterForm.rightCommand = newCommand(66, form);
		chapterForm.listener = this;
		chapterForm.reset();
		setChapterText(0);
		return chapterForm;
	}

	/**
	 * Same sizing as setAchievementText, but wraps against the chapter form's own width.
	 */
	public static void setChapterText(int i)
	{
		descriptionLines = TextPanel.wrapText(getChapterText(i), chapterForm.width - 4, 3);
		int y = 12 + BitmapFont.getLineHeight(1);
		int lineHeight = BitmapFont.getLineHeight(3);
		int h = MathUtil.computeBottomOffset(10 + y, 30
				+ Math.max(descriptionLines != null ? descriptionLines.length : 1, 3)
				* lineHeight + 4);
		chapterForm.height = h;
		chapterForm.heightLimit = h;
		chapterForm.computeVisibleCount();
	}

	/**
	 * Finds the first level of chapter i and walks one level per entry of levelExtraB[i], counting
	 * found items, keys and secrets whose marker equals that level + 1. The text returned is
	 * messages[23] when chapterStats[i][1] is 2, and otherwise an empty string.
	 */
	public static String getChapterText(int i)
	{
		String str = "";
		int total = 0;
		int lvl = 0;
		for (int j = 0; j < GameScreen.levelMap.length && i != j; j++)
		{
			lvl += GameScreen.levelMap[j].length;
		}
		for (int u = 0; u < GameScreen.levelExtraB[i].length; u++)
		{
			for (int j = 0; j < foundItems.length; j++)
			{
				if (foundItems[j][0] == lvl + 1)
				{
					total++;
				}
			}
			for (int j = 0; j < foundKeys.length; j++)
			{
				if (foundKeys[j][0] == lvl + 1)
				{
					total++;
				}
			}
			for (int j = 0; j < foundSecrets.length; j++)
			{
				if (foundSecrets[j][0] == lvl + 1)
				{
					total++;
				}
			}
			lvl++;
		}
		if (GameScreen.chapterStats[i][1] == 2)
		{
			str = str + messages[23];
		}
		return str;
	}

	/**
	 * Lists only the secrets found (column 0 above zero). Each entry's style is the secret index,
	 * so the detail screen shows the right text.
	 */
	public TextPanel buildSecretsMenu(TextPanel form)
	{
		if (secretsForm == null)
		{
			secretDetailCommand = createTextItem(messages[69]);
			secretsForm = createMenuForm(90);
			secretsForm.titleIndex = 12;
			secretsForm.flags |= 0x400200;
		}
		secretsForm.items.removeAllElements();
		for (int i = 0; i < 6; i++)
		{
			if (foundSecrets[i][0] > 0)
			{
				Item entry = createTextItem(messages[175 + i]);
				entry.style = (byte)i;
				secretsForm.items.addElement(entry);
			}
		}
		secretsForm.leftCommand = secretDetailCommand;
		secretsForm.rightCommand = newCommand(66, form);
		secretsForm.listener = this;
		secretsForm.reset();
		return secretsForm;
	}

	/**
	 * The detail form is rebuilt on every call, so its title and text follow detailIndex.
	 */
	public TextPanel buildSecretDetailMenu(TextPanel form)
	{
		detailForm = null;
		if (detailForm == null)
		{
			detailForm = createItemForm(42);
			detailForm.flags |= 0x200;
			detailForm.titleIndex = 175 + detailIndex;
			detailForm.rightCommand = newCommand(66, form);
			detailForm.listener = this;
			detailForm.items.removeAllElements();
			detailForm.appendText(messages[169 + detailIndex]);
		}
		detailForm.reset();
		return detailForm;
	}

	/**
	 * Creates its commands on first use and rebuilds the form each call. The secrets entry is
	 * added only when at least one secret has been found.
	 */
	public TextPanel buildStatsMenu()
	{
		if (achievementsCommand == null)
		{
			achievementsCommand = createMessageItem(11, messages);
		}
		if (totalsCommand == null)
		{
			totalsCommand = createMessageItem(13, messages);
		}
		boolean hasSecrets = false;
		for (int i = 0; i < 6; i++)
		{
			if (foundSecrets[i][0] > 0)
			{
				hasSecrets = true;
			}
		}
		if (secretsCommand == null && hasSecrets)
		{
			secretsCommand = createMessageItem(12, messages);
		}
		statsMenuForm = createMenuForm(90);
		statsMenuForm.flags |= 0x200;
		statsMenuForm.titleIndex = 3;
		statsMenuForm.rightCommand = newCommand(66, gameForm);
		statsMenuForm.listener = this;
		statsMenuForm.items.removeAllElements();
		statsMenuForm.addItem(achievementsCommand);
		statsMenuForm.addItem(totalsCommand);
		if (hasSecrets)
		{
			statsMenuForm.addItem(secretsCommand);
		}
		statsMenuForm.reset();
		return statsMenuForm;
	}

	/**
	 * The link menu is built once per language; only its back target changes between calls.
	 */
	public TextPanel buildLinkMenu(Item backCommand)
	{
		if (linkMenuForm == null)
		{
			linkCommand = createTextItem(messages[25]);
			aboutCommand = createTextItem(messages[26]);
			linkMenuForm = createMenuForm(40);
			linkMenuForm.addItem(linkCommand);
			linkMenuForm.addItem(aboutCommand);
		}
		linkMenuForm.rightCommand = backCommand;
		linkMenuForm.listener = this;
		linkMenuForm.reset();
		return linkMenuForm;
	}

	/**
	 * Adds a heading line in font 4 from the given message index.
	 */
	static final void addTextItem(int index, TextPanel list)
	{
		Item item = new Item(1, messages[index]);
		item.fontId = 4;
		list.addItem(item);
	}

	/**
	 * Builds the controls help: headings from messages with key descriptions made from keyLabels.
	 * The text block runs only while helpText is null. showControls calls this only when
	 * controlsForm is null, and the language switch clears both.
	 */
	protected TextPanel createControlsForm(TextPanel prevForm)
	{
		controlsForm = createItemForm(BitmapFont.getLineHeight(1)
				+ BitmapFont.getLineHeight(3));
		controlsForm.offsetX = screenWidth >> 1;
		controlsForm.anchor = 1;
		controlsForm.titleIndex = 38;
		addTextItem(94, controlsForm);
		if (helpText == null)
		{
			helpText = messages[83] + " (" + keyLabels[3] + "), "
					+ messages[84] + " (" + keyLabels[5] + "), "
					+ messages[85] + " (" + keyLabels[1] + "), "
					+ messages[86] + " (" + keyLabels[7] + "), "
					+ messages[88] + " (" + keyLabels[0] + "), "
					+ messages[87] + " (" + keyLabels[2] + "), "
					+ messages[90] + " (" + keyLabels[6] + "), "
					+ messages[89] + " (" + keyLabels[8] + ")." + " ||";
			controlsForm.appendText(helpText);
			addTextItem(96, controlsForm);
			helpText = messages[91] + " (" + keyLabels[4] + ")." + " ||" + "";
			controlsForm.appendText(helpText);
			addTextItem(98, controlsForm);
			helpText = messages[91] + " (" + keyLabels[4] + ") + " + messages[86]
					+ " (" + keyLabels[7] + ")." + " |" + messages[100] + " ||";
			controlsForm.appendText(helpText);
			addTextItem(101, controlsForm);
			helpText = messages[91] + " (" + keyLabels[4] + ") + " + messages[84]
					+ " (" + keyLabels[5] + ")." + " |" + messages[91] + " ("
					+ keyLabels[4] + ") + " + messages[83] + " (" + keyLabels[3]
					+ ")." + " |" + messages[103] + " ||";
			controlsForm.appendText(helpText);
			addTextItem(104, controlsForm);
			helpText = "(Q). ||";
			controlsForm.appendText(helpText);
			addTextItem(106, controlsForm);
			helpText = messages[91] + " (" + keyLabels[4] + ") + " + messages[85]
					+ " (" + keyLabels[1] + ")." + " ||";
			controlsForm.appendText(helpText);
			addTextItem(108, controlsForm);
			Item item = new Item(4, images[15], 4, 1, 0, 0);
			controlsForm.addItem(item);
			helpText = messages[109] + " ||";
			controlsForm.appendText(helpText);
			addTextItem(110, controlsForm);
			Item item2 = new Item(4, images[15], 4, 1, 1, 0);
			controlsForm.addItem(item2);
			helpText = messages[111] + " ||";
			controlsForm.appendText(helpText);
			addTextItem(112, controlsForm);
			Item item3 = new Item(4, images[15], 4, 1, 2, 0);
			controlsForm.addItem(item3);
			helpText = messages[113] + " ||";
			controlsForm.appendText(helpText);
			addTextItem(115, controlsForm);
			Item item4 = new Item(4, images[15], 4, 1, 3, 0);
			controlsForm.addItem(item4);
			helpText = messages[116] + " ||";
			controlsForm.appendText(helpText);
			addTextItem(117, controlsForm);
			helpText = messages[91] + " (" + keyLabels[4] + ")." + " ||";
			controlsForm.appendText(helpText);
			addTextItem(118, controlsForm);
			helpText = "(P).";
		}
		controlsForm.appendText(helpText);
		controlsForm.listener = this;
		return controlsForm;
	}

	/**
	 * Copies the stored language and levels into the option items before the settings form is
	 * shown.
	 */
	private void saveSelections()
	{
		if (languageOption != null)
		{
			languageOption.setIndex(langIndex);
		}
		soundOption.setIndex(getSoundLevel(1));
		tutorialOption.setIndex(getSoundLevel(4));
	}

	void refreshMenu()
	{
	}

	/**
	 * Builds a new totals screen each call. Time is totalStats[0] in seconds shown as h : mm : ss
	 * (3725 gives 1 : 02 : 05). Each later label is followed by its counter, and the screen order
	 * is not index order (4 comes before 2 and 3). The one shared spacer item is added between
	 * entries.
	 */
	void showTotalStats(Item backCommand)
	{
		int lineHeight = BitmapFont.getLineHeight(0);
		statsForm = null;
		statsForm = createCenteredForm(lineHeight);
		statsForm.titleIndex = 13;
		if (spacer == null)
		{
			spacer = new Item(10, BitmapFont.getLineHeight(3) / 2);
		}
		statsForm.addItem(spacer);
		statsForm.appendText(messages[39] + ":");
		int hours = GameScreen.totalStats[0] / 3600;
		int minutes = GameScreen.totalStats[0] / 60 % 60;
		int seconds = GameScreen.totalStats[0] % 60;
		statsForm.appendText(hours + " : " + (minutes < 10 ? "0" : "") + minutes
				+ " : " + (seconds < 10 ? "0" : "") + seconds);
		statsForm.addItem(spacer);
		statsForm.appendText(messages[41] + ":");
		statsForm.appendText("" + GameScreen.totalStats[1]);
		statsForm.addItem(spacer);
		statsForm.appendText(messages[44] + ":");
		statsForm.appendText("" + GameScreen.totalStats[4]);
		statsForm.addItem(spacer);
		statsForm.appendText(messages[43] + ":");
		statsForm.appendText("" + GameScreen.totalStats[2]);
		statsForm.addItem(spacer);
		statsForm.appendText(messages[42] + ":");
		statsForm.appendText("" + GameScreen.totalStats[3]);
		statsForm.addItem(spacer);
		statsForm.appendText(messages[40] + ":");
		statsForm.appendText("" + GameScreen.totalStats[5]);
		statsForm.addItem(spacer);
		statsForm.appendText(messages[46] + ":");
		statsForm.appendText("" + GameScreen.totalStats[6]);
		statsForm.addItem(spacer);
		statsForm.appendText(messages[47] + ":");
		statsForm.appendText("" + GameScreen.totalStats[7]);
		statsForm.addItem(spacer);
		statsForm.appendText(messages[48] + ":");
		statsForm.appendText("" + GameScreen.totalStats[8]);
		statsForm.addItem(spacer);
		statsForm.appendText(messages[49] + ":");
		statsForm.appendText("" + GameScreen.totalStats[9]);
		statsForm.addItem(spacer);
		statsForm.appendText(messages[50] + ":");
		statsForm.appendText("" + GameScreen.totalStats[10]);
		statsForm.addItem(spacer);
		statsForm.appendText(messages[51] + ":");
		statsForm.appendText("" + GameScreen.totalStats[11]);
		statsForm.addItem(spacer);
		statsForm.appendText(messages[52] + ":");
		statsForm.appendText("" + GameScreen.totalStats[12]);
		statsForm.addItem(spacer);
		statsForm.rightCommand = backCommand;
		statsForm.reset();
		setForm(statsForm);
	}

	/**
	 * Shows the finished level's results, with time from frameCount as in onCommand. Its only
	 * command continues to the bonus records through resultContinueCommand.
	 */
	void showLevelResult()
	{
		int lineHeight = BitmapFont.getLineHeight(0);
		if (resultContinueCommand == null)
		{
			resultContinueCommand = createMessageItem(28, messages);
		}
		levelResultForm = null;
		levelResultForm = createItemForm(lineHeight);
		levelResultForm.titleIndex = 17;
		levelResultForm.anchor = 17;
		levelResultForm.offsetX = screenWidth / 2;
		if (spacer == null)
		{
			spacer = new Item(10, BitmapFont.getLineHeight(3) / 2);
		}
		levelResultForm.addItem(spacer);
		int time = frameCount * 71 / 1000;
		levelResultForm.appendText(messages[39] + ":");
		int hours = time / 3600;
		int minutes = time / 60 % 60;
		int seconds = time % 60;
		levelResultForm.appendText(hours + " : " + (minutes < 10 ? "0" : "") + minutes
				+ " : " + (seconds < 10 ? "0" : "") + seconds);
		levelResultForm.addItem(spacer);
		levelResultForm.appendText(messages[41] + ":");
		levelResultForm.appendText("" + GameScreen.levelStats[1]);
		levelResultForm.addItem(spacer);
		levelResultForm.appendText(messages[42] + ":");
		levelResultForm.appendText("" + GameScreen.levelStats[3]);
		levelResultForm.addItem(spacer);
		levelResultForm.appendText(messages[45] + ":");
		levelResultForm.appendText("" + GameScreen.levelStats[2]);
		levelResultForm.leftCommand = resultContinueCommand;
		levelResultForm.listener = this;
		levelResultForm.reset();
		setForm(levelResultForm);
	}

	/**
	 * Rebuilt each call so the text follows the current noticeType. Its play command leads to the
	 * chapter list, as handled in onCommand.
	 */
	public TextPanel buildNoticeMenu(TextPanel form)
	{
		noticeForm = null;
		if (noticeForm == null)
		{
			noticeForm = createItemForm(10 + BitmapFont.getLineHeight(0));
			noticeForm.flags |= 0x200;
			noticeForm.anchor = 17;
			noticeForm.offsetX = screenWidth >> 1;
			noticeForm.titleIndex = 165;
			noticeForm.leftCommand = playCommand;
			noticeForm.rightCommand = newCommand(66, form);
			noticeForm.listener = this;
			noticeForm.items.removeAllElements();
			String text = "";
			switch (noticeType)
			{
				case 1:
					text = messages[168];
					break;
				case 2:
					text = messages[167];
					break;
				case 4:
					text = messages[166];
					break;
				default:
					break;
			}
			noticeForm.appendText(text);
		}
		noticeForm.reset();
		return noticeForm;
	}

	/**
	 * The help menu is built once. Later calls only refresh its back target.
	 */
	void showHelpMenu(Item backCommand)
	{
		if (helpMenuForm == null)
		{
			helpMenuForm = createHelpForm(backCommand);
			controlsCommand = createTextItem(messages[38]);
			itemsCommand = createTextItem(messages[37]);
			creaturesCommand = createTextItem(messages[163]);
			helpBackCommand = createTextItem(messages[66]);
			helpMenuForm.addItem(controlsCommand);
			helpMenuForm.addItem(itemsCommand);
			helpMenuForm.addItem(creaturesCommand);
			helpMenuForm.listener = this;
		}
		helpMenuForm.rightCommand = backCommand;
		helpMenuForm.reset();
		setForm(helpMenuForm);
	}

	/**
	 * The back target is refreshed on each call, even when the cached form is reused.
	 */
	void showControls(TextPanel prevForm)
	{
		if (controlsForm == null)
		{
			controlsForm = createControlsForm(prevForm);
		}
		controlsForm.rightCommand = newCommand(66, prevForm);
		controlsForm.reset();
		setForm(controlsForm);
	}

	/**
	 * Built once and cached. The title text and back target given on the first call stay until the
	 * language switch clears the form.
	 */
	void showItemsHelp(TextPanel prevForm, int titleText)
	{
		if (itemsHelpForm == null)
		{
			itemsHelpForm = createItemForm(BitmapFont.getLineHeight(1)
					+ BitmapFont.getLineHeight(3));
			itemsHelpForm.appendText(messages[titleText]);
			itemsHelpForm.listener = this;
			itemsHelpForm.rightCommand = newCommand(66, prevForm);
			itemsHelpForm.anchor = 17;
			itemsHelpForm.offsetX = screenWidth >> 1;
			itemsHelpForm.titleIndex = 37;
			Item gap = new Item(10, 4);
			Item space = new Item(10, BitmapFont.getLineHeight(0));
			itemsHelpForm.addItem(space);
			addTextItem(123, itemsHelpForm);
			itemsHelpForm.addItem(gap);
			itemsHelpForm.appendText(messages[124]);
			itemsHelpForm.addItem(space);
			Item firstIcon = new Item(4, images[8]);
			addTextItem(125, itemsHelpForm);
			itemsHelpForm.addItem(gap);
			if (firstIcon != null)
			{
				itemsHelpForm.addItem(firstIcon);
			}
			itemsHelpForm.addItem(gap);
			itemsHelpForm.appendText(messages[126]);
			itemsHelpForm.addItem(space);
			Item secondIcon = new Item(4, images[7]);
			addTextItem(127, itemsHelpForm);
			itemsHelpForm.addItem(gap);
			itemsHelpForm.addItem(secondIcon);
			itemsHelpForm.addItem(gap);
			itemsHelpForm.appendText(messages[128]);
			itemsHelpForm.addItem(space);
			Item thirdIcon = new Item(4, images[12]);
			addTextItem(143, itemsHelpForm);
			itemsHelpForm.addItem(gap);
			itemsHelpForm.addItem(thirdIcon);
			itemsHelpForm.addItem(gap);
			itemsHelpForm.appendText(messages[144]);
			itemsHelpForm.addItem(space);
			Item fourthIcon = new Item(4, images[14]);
			addTextItem(141, itemsHelpForm);
			itemsHelpForm.addItem(gap);
			itemsHelpForm.addItem(fourthIcon);
			itemsHelpForm.addItem(gap);
			itemsHelpForm.appendText(messages[142]);
		}
		itemsHelpForm.reset();
		setForm(itemsHelpForm);
	}

	/**
	 * Loads the sprite sets the creature pictures need, acquires them, and frees the others before
	 * building. The form is rebuilt each call. Three views use set 9 with frames 11, 12 and 13 and
	 * come first; sets 6, 7 and 8 follow.
	 */
	void showCreaturesHelp(TextPanel prevForm)
	{
		creaturesForm = null;
		loadSpritesFiltered(keyCodes);
		Sprite.acquire(6);
		Sprite.acquire(7);
		Sprite.acquire(8);
		Sprite.acquire(9);
		Sprite.unloadUnused();
		if (creaturesForm == null)
		{
			creaturesForm = createItemForm(BitmapFont.getLineHeight(1)
					+ BitmapFont.getLineHeight(3));
			creaturesForm.listener = this;
			creaturesForm.titleIndex = 163;
			creaturesForm.anchor = 17;
			creaturesForm.offsetX = screenWidth >> 1;
			creaturesForm.rightCommand = newCommand(66, prevForm);
			Sprite firstActor = new Sprite(6);
			Sprite secondActor = new Sprite(7);
			Sprite thirdActor = new Sprite(8);
			Sprite fourthActor = new Sprite(9);
			Sprite fifthActor = new Sprite(9);
			Sprite sixthActor = new Sprite(9);
			fourthActor.setFrame(11, 0);
			fifthActor.setFrame(12, 0);
			sixthActor.setFrame(13, 0);
			Item space = new Item(10, BitmapFont.getLineHeight(0));
			Item gap = new Item(10, 4);
			Item fourthView = new Item(6, fourthActor);
			addTextItem(129, creaturesForm);
			creaturesForm.addItem(gap);
			creaturesForm.addItem(fourthView);
			creaturesForm.addItem(gap);
			creaturesForm.appendText(messages[130]);
			creaturesForm.addItem(space);
			Item fifthView = new Item(6, fifthActor);
			addTextItem(131, creaturesForm);
			creaturesForm.addItem(gap);
			creaturesForm.addItem(fifthView);
			creaturesForm.addItem(gap);
			creaturesForm.appendText(messages[132]);
			creaturesForm.addItem(space);
			Item sixthView = new Item(6, sixthActor);
			addTextItem(133, creaturesForm);
			creaturesForm.addItem(gap);
			creaturesForm.addItem(sixthView);
			creaturesForm.addItem(gap);
			creaturesForm.appendText(messages[134]);
			creaturesForm.addItem(space);
			Item firstView = new Item(6, firstActor);
			addTextItem(135, creaturesForm);
			creaturesForm.addItem(gap);
			creaturesForm.addItem(firstView);
			creaturesForm.addItem(gap);
			creaturesForm.appendText(messages[136]);
			creaturesForm.addItem(space);
			Item secondView = new Item(6, secondActor);
			addTextItem(137, creaturesForm);
			creaturesForm.addItem(gap);
			creaturesForm.addItem(secondView);
			creaturesForm.addItem(gap);
			creaturesForm.appendText(messages[138]);
			creaturesForm.addItem(space);
			Item thirdView = new Item(6, thirdActor);
			addTextItem(139, creaturesForm);
			creaturesForm.addItem(gap);
			creaturesForm.addItem(thirdView);
			creaturesForm.addItem(gap);
			creaturesForm.appendText(messages[140]);
		}
		creaturesForm.reset();
		setForm(creaturesForm);
	}

	/**
	 * The about form is cached; its back command is set after reset on every call.
	 */
	void showAbout(Item backCommand)
	{
		if (infoForm == null)
		{
			infoForm = createAboutForm(backCommand);
		}
		infoForm.reset();
		infoForm.rightCommand = backCommand;
		setForm(infoForm);
	}

	/**
	 * Reads one stored record; with no stream, the current values stay. Record 0 is the volume
	 * bytes then the language index. Records 2 to 4 share one progress layout that fills the
	 * arrays resetGameState allocated. Record 5 is the two bonus values. Record 6 is three ints
	 * per level.
	 */
	@Override
	protected void readRecord(int record, DataBuffer stream)
	{
		if (stream == null)
		{
			return;
		}
		switch (record)
		{
			case 0:
				stream.readBytes(volumes, 0, volumes.length);
				langIndex = stream.readByte();
				break;
			case 2:
			case 3:
			case 4:
				savedLevel = stream.readShort();
				bestLevel = stream.readShort();
				for (int i = 0; i < GameScreen.totalStats.length; i++)
				{
					GameScreen.totalStats[i] = stream.readInt();
				}
				GameScreen.maxEnergy = stream.readShort();
				for (int i = 0; i < foundItems.length; i++)
				{
					foundItems[i][0] = stream.readByte();
					foundItems[i][1] = stream.readInt();
				}
				GameScreen.maxHealth = stream.readShort();
				for (int i = 0; i < foundKeys.length; i++)
				{
					foundKeys[i][0] = stream.readByte();
					foundKeys[i][1] = stream.readInt();
				}
				for (int i = 0; i < foundSecrets.length; i++)
				{
					foundSecrets[i][0] = stream.readByte();
					foundSecrets[i][1] = stream.readInt();
				}
				for (int i = 0; i < achievements.length; i++)
				{
					achievements[i][0] = stream.readInt();
					achievements[i][2] = stream.readInt();
				}
				break;
			case 5:
				GameScreen.bonusStats[0] = stream.readInt();
				GameScreen.bonusStats[1] = stream.readInt();
				break;
			case 6:
				for (int i = 0; i < GameScreen.levelCount; i++)
				{
					for (int j = 0; j < 3; j++)
					{
						GameScreen.chapterStats[i][j] = stream.readInt();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Mirrors readRecord field for field and type for type. Any change here must be matched there,
	 * or saved data is read at the wrong offsets.
	 */
	@Override
	protected void writeRecord(int record, DataBuffer stream)
	{
		switch (record)
		{
			case 0:
				stream.write(volumes, 0, volumes.length);
				stream.writeByte(langIndex);
				break;
			case 2:
			case 3:
			case 4:
				stream.writeShort(savedLevel);
				stream.writeShort(bestLevel);
				for (int i = 0; i < GameScreen.totalStats.length; i++)
				{
					stream.writeInt(GameScreen.totalStats[i]);
				}
				stream.writeShort(GameScreen.maxEnergy);
				for (int i = 0; i < foundItems.length; i++)
				{
					stream.writeByte(foundItems[i][0]);
					stream.writeInt(foundItems[i][1]);
				}
				stream.writeShort(GameScreen.maxHealth);
				for (int i = 0; i < foundKeys.length; i++)
				{
					stream.writeByte(foundKeys[i][0]);
					stream.writeInt(foundKeys[i][1]);
				}
				for (int i = 0; i < foundSecrets.length; i++)
				{
					stream.writeByte(foundSecrets[i][0]);
					stream.writeInt(foundSecrets[i][1]);
				}
				for (int i = 0; i < achievements.length; i++)
				{
					stream.writeInt(achievements[i][0]);
					stream.writeInt(achievements[i][2]);
				}
				break;
			case 5:
				stream.writeInt(GameScreen.bonusStats[0]);
				stream.writeInt(GameScreen.bonusStats[1]);
				break;
			case 6:
				for (int i = 0; i < GameScreen.levelCount; i++)
				{
					for (int j = 0; j < 3; j++)
					{
						stream.writeInt(GameScreen.chapterStats[i][j]);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Reads the message table, then expands key placeholders in every entry. urlForm is dropped
	 * because its text was built from the old messages.
	 */
	@Override
	protected void readGameData(DataReader stream)
	{
		messages = readMessages(messages, stream);
		for (int i = 0; i < messages.length; i++)
		{
			messages[i] = replaceKeyCodes(messages[i]);
		}
		urlForm = null;
	}

	// expands backslash placeholders into key names and key labels
	public String replaceKeyCodes(String text)
	{
		if (text == null)
		{
			return null;
		}
		// 92 is the backslash character; a string without one cannot hold a placeholder and is
		// returned as it is.
		if (text.indexOf(92) == -1)
		{
			return text;
		}
		// Placeholders are two characters, a backslash and a key, and each is replaced by a quoted
		// label. Label text comes from messages[81..93], so those entries must be loaded before
		// this runs; readGameData calls it only after readMessages.
		text = replaceAll(text, "\\1", "\"" + keyLabels[0] + "\"");
		text = replaceAll(text, "\\2", "\"" + messages[85] + " (" + keyLabels[1] + ")" + "\"");
		text = replaceAll(text, "\\3", "\"" + keyLabels[2] + "\"");
		text = replaceAll(text, "\\4", "\"" + messages[83] + " (" + keyLabels[3] + ")" + "\"");
		text = replaceAll(text, "\\5", "\"" + messages[91] + " (" + keyLabels[4] + ")" + "\"");
		text = replaceAll(text, "\\6", "\"" + messages[84] + " (" + keyLabels[5] + ")" + "\"");
		text = replaceAll(text, "\\7", "\"" + keyLabels[6] + "\"");
		text = replaceAll(text, "\\8", "\"" + messages[86] + " (" + keyLabels[7] + ")" + "\"");
		text = replaceAll(text, "\\9", "\"" + keyLabels[8] + "\"");
		text = replaceAll(text, "\\>", "\"P\"");
		text = replaceAll(text, "\\<", "\"Q\"");
		text = replaceAll(text, "\\*", "\"" + messages[82] + "\"");
		text = replaceAll(text, "\\S", "\"" + messages[81] + "\"");
		text = replaceAll(text, "\\U", "\"" + messages[85] + "\"");
		text = replaceAll(text, "\\D", "\"" + messages[86] + "\"");
		text = replaceAll(text, "\\L", "\"" + messages[83] + "\"");
		text = replaceAll(text, "\\R", "\"" + messages[84] + "\"");
		text = replaceAll(text, "\\C", "\"" + messages[91] + "\"");
		text = replaceAll(text, "\\T", "\"" + messages[92] + "\"");
		text = replaceAll(text, "\\P", "\"" + messages[93] + "\"");
		return text;
	}

	/**
	 * Replaces every occurrence of target, returning the text unchanged when any argument is null
	 * or target is empty. The search resumes after the inserted text, so a replacement that
	 * contains the target is not scanned again: "a\1b" with replacement "\"1\"" gives a"1"b, and
	 * the next search starts at index 1 + 3 = 4.
	 */
	public static String replaceAll(String text, String target, String replacement)
	{
		if (stringBuffer == null)
		{
			stringBuffer = new StringBuffer();
		}
		if (text != null && target != null && replacement != null)
		{
			if (target.length() == 0)
			{
				return text;
			}
			int targetLength = target.length();
			int replacementLength = replacement.length();
			for (int index = text.indexOf(target); index != -1; index = text.indexOf(target, index + replacementLength))
			{
				text = text.substring(0, index) + replacement
						+ text.substring(index + targetLength);
			}
			return text;
		}
		return text;
	}

	/**
	 * Level data is read by GameScreen, not here.
	 */
	@Override
	protected void readExtraData(DataReader stream)
	{
		GameScreen.loadLevelData(stream);
	}

	/**
	 * Clears to black, tiles the background at the current scroll, draws the cloud, then the logo
	 * header on forms with bit 1. The pause label (messages[75]) is drawn over the pause menu only
	 * while a game is running and the form has neither overlay bit 0x18.
	 */
	@Override
	protected void paintBackground(TextPanel form)
	{
		GraphicsWrapper g = MidpUtil.getGraphics();
		int flags = 0;
		if (form != null)
		{
			flags = form.flags;
		}
		boolean overlay = (flags & 0x18) != 0;
		g.setColor(0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (images[1] != null)
		{
			// The shift takes the whole-pixel part and rounds down: an offset of -3.5 pixels
			// (-229376) draws at -4. A third copy covers screens wider than one image.
			g.drawImage(images[1], backgroundScroll >> 16, 0, 20);
			g.drawImage(images[1], (backgroundScroll >> 16) + imageWidth(1), 0, 20);
			if (screenWidth > imageWidth(1))
			{
				g.drawImage(images[1], (backgroundScroll >> 16) + 2 * imageWidth(1), 0, 20);
			}
		}
		if (images[2] != null && cloudX > -images[2].getWidth())
		{
			g.drawImage(images[2], cloudX, cloudY, 20);
		}
		if ((flags & 1) != 0)
		{
			int y = 10;
			if (images[0] != null)
			{
				g.drawImage(images[0], screenWidth / 2, y, 17);
				y += imageHeight(0);
			}
			BitmapFont.drawString(3, messages[1], screenWidth / 2, y, 17);
		}
		if (GameScreen.gameState != 0 && !overlay && form == menuForm)
		{
			BitmapFont.drawString(3, messages[75], screenWidth / 2, 10, 17);
		}
	}

	/**
	 * Advances the animations once per paint, draws the form, then its title and, on flag 0x800000
	 * forms, the description box near the bottom.
	 */
	protected void paintForm(TextPanel form)
	{
		tickCount++;
		if (form == null)
		{
			return;
		}
		int minY = screenHeight / 2;
		if (images[1] != null)
		{
			// background scrolls in 16.16 fixed point
			backgroundScroll -= 32768;
			// Wraps the offset once it passes a full image width, so it never drifts past one
			// image to the left.
			if (backgroundScroll < -(imageWidth(1) << 16))
			{
				backgroundScroll += imageWidth(1) << 16;
			}
			// Clouds respawn no higher than mid-screen or the background image's bottom edge,
			// whichever is lower.
			minY = Math.max(minY, images[1].getHeight());
		}
		if (images[2] != null)
		{
			cloudX--;
			if (cloudX < -2 * images[2].getWidth())
			{
				cloudX = screenWidth;
				cloudY = MathUtil.randomRange(minY, screenHeight - images[2].getHeight() / 2);
			}
		}
		GraphicsWrapper g = MidpUtil.getGraphics();
		g.setClip(0, 0, screenWidth, screenHeight);
		super.paintForm(form);
		if (form != null && form.titleIndex > 0)
		{
			BitmapFont.drawString(0, messages[form.titleIndex], screenWidth >> 1, 10, 17);
		}
		// The box is drawn only when the first description line is non-empty.
		if (form != null && (form.flags & 0x800000) != 0 && descriptionLines != null
				&& descriptionLines.length > 0 && descriptionLines[0].length() > 0)
		{
			int lineHeight = BitmapFont.getLineHeight(3);
			boolean ticker = (form.flags & 0x2000000) != 0;
			int boxHeight = lineHeight * (ticker ? 1 : descriptionLines.length) + 4;
			int boxY = screenHeight - (30 + boxHeight);
			int textY = boxY + 2;
			if (ticker)
			{
				int visibleWidth = form.width - 4;
				int textWidth = tickerWidth + 10;
				// When the text is wider than the box, it scrolls left one pixel per paint and
				// repeats every textWidth pixels. With tickerWidth 190 and a 150-pixel box,
				// textWidth is 200 and the offset runs 0 to -199. The clip is saved and restored
				// so later drawing is not cut to the box.
				int offset = textWidth > visibleWidth ? -(tickerOffset++ % textWidth) : 0;
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				g.setClip(12, textY, form.width - 4, boxHeight);
				BitmapFont.drawString(3, tickerText, 12 + offset, textY + (lineHeight >> 1), 6);
				// A second copy follows the first, so the gap left as the text scrolls out is
				// filled.
				if (offset != 0)
				{
					BitmapFont.drawString(3, tickerText, textWidth + 10 + 2 + offset, textY
							+ (lineHeight >> 1), 6);
				}
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			else
			{
				for (int line = 0; line < descriptionLines.length; line++)
				{
					BitmapFont.drawString(3, descriptionLines[line], screenWidth >> 1, textY
							+ (lineHeight >> 1) + line * lineHeight, 3);
				}
			}
			g.setColor(4539717);
			g.drawRect(10, boxY, form.width, boxHeight);
		}
	}

	/**
	 * Shows the pause label centred over the background with the command icons.
	 */
	@Override
	protected void paintInterrupted(TextPanel form)
	{
		int x = screenWidth / 2;
		int y = screenHeight / 2;
		paintBackground(form);
		BitmapFont.drawString(3, messages[75], x, y, 17);
		MathUtil.drawCommandIcons(28, -1);
	}

	/**
	 * Checks each locked achievement against the stored progress and sets its flag once its
	 * condition holds. Rows already at 1 are skipped. 0 needs every item, key and secret; 1 every
	 * secret; 2 every item and key; 3 bestLevel 99; 4 a far enough arena run; 6 to 9 thresholds on
	 * totalStats 9, 10, 12 and 11.
	 */
	public static void updateAchievements()
	{
		for (int i = 0; i < 10; i++)
		{
			if (achievements[i][0] != 1)
			{
				switch (i)
				{
					case 0:
					{
						boolean complete = true;
						for (int j = 0; j < foundItems.length; j++)
						{
							if (foundItems[j][0] == 0)
							{
								complete = false;
								break;
							}
						}
						for (int j = 0; j < foundKeys.length; j++)
						{
							if (foundKeys[j][0] == 0)
							{
								complete = false;
								break;
							}
						}
						for (int j = 0; j < foundSecrets.length; j++)
						{
							if (foundSecrets[j][0] == 0)
							{
								complete = false;
								break;
							}
						}
						if (complete)
						{
							achievements[i][0] = 1;
						}
						break;
					}
					case 1:
					{
						boolean complete = true;
						for (int j = 0; j < foundSecrets.length; j++)
						{
							if (foundSecrets[j][0] == 0)
							{
								complete = false;
								break;
							}
						}
						if (complete)
						{
							achievements[i][0] = 1;
						}
						break;
					}
					case 2:
					{
						boolean complete = true;
						for (int j = 0; j < foundItems.length; j++)
						{
							if (foundItems[j][0] == 0)
							{
								complete = false;
								break;
							}
						}
						for (int j = 0; j < foundKeys.length; j++)
						{
							if (foundKeys[j][0] == 0)
							{
								complete = false;
								break;
							}
						}
						if (complete)
						{
							achievements[i][0] = 1;
						}
						break;
					}
					case 3:
						if (bestLevel == 99)
						{
							achievements[i][0] = 1;
						}
						break;
					case 4:
						// The bonus level counts when levelStats[13] is past the third script from
						// the end of the map's scripts.
						if (gameMode == MODE_ARENA
								&& GameScreen.levelStats[13] > GameScreen.mainLayer.scripts.length - 3)
						{
							achievements[i][0] = 1;
						}
						break;
					case 6:
						if (GameScreen.totalStats[9] >= 50)
						{
							achievements[i][0] = 1;
						}
						break;
					case 7:
						if (GameScreen.totalStats[10] >= 20)
						{
							achievements[i][0] = 1;
						}
						break;
					case 8:
						if (GameScreen.totalStats[12] >= 20)
						{
							achievements[i][0] = 1;
						}
						break;
					case 9:
						if (GameScreen.totalStats[11] >= 30)
						{
							achievements[i][0] = 1;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Returns the description for achievement i.
	 */
	public static String getAchievementText(int i)
	{
		String text = messages[202 + i];
		int marker = text.indexOf(60);
		String result;
		if (marker != -1)
		{
			// the three characters from '<' on are a placeholder for the goal count
			result = text.substring(0, marker);
			// The numbers spliced in here must match the thresholds used in updateAchievements: 50,
			// 20, 20 and 30 for indices 6 to 9. Other indices drop the placeholder and everything
			// after it.
			switch (i)
			{
				case 6:
					result = result + "50" + text.substring(marker + 3, text.length());
					break;
				case 7:
					result = result + "20" + text.substring(marker + 3, text.length());
					break;
				case 8:
					result = result + "20" + text.substring(marker + 3, text.length());
					break;
				case 9:
					result = result + "30" + text.substring(marker + 3, text.length());
					break;
				default:
					break;
			}
		}
		else
		{
			result = text;
		}
		return result;
	}

	/**
	 * Fills in a bonus task description from messages[187 + type], using the task's triple {type,
	 * value, value}. Types 0 and 3 insert the third value, types 1 and 4 the second. Type 2
	 * inserts the second at the first placeholder and the third at a later '<' if there is one.
	 * Any other type keeps only the text before the placeholder.
	 */
	public static String getBonusTaskText(int i)
	{
		int[] tasks = GameScreen.bonusTasks;
		int offset = i * 3;
		int type = tasks[offset + 0];
		String template = messages[187 + type];
		String text = template;
		int marker = text.indexOf(60);
		String result;
		if (marker != -1)
		{
			result = text.substring(0, marker);
			switch (type)
			{
				case 0:
					result = result + "" + tasks[offset + 2]
							+ text.substring(marker + 3, text.length());
					break;
				case 1:
					result = result + "" + tasks[offset + 1]
							+ text.substring(marker + 3, text.length());
					break;
				case 2:
				{
					String head = result + "" + tasks[offset + 1];
					int second = template.indexOf(60, marker + 3);
					if (second != -1)
					{
						result = head + template.substring(marker + 3, second) + ""
								+ tasks[offset + 2]
								+ template.substring(second + 3, template.length());
						break;
					}
					result = head + text.substring(marker + 3, text.length());
					break;
				}
				case 3:
					result = result + "" + tasks[offset + 2]
							+ text.substring(marker + 3, text.length());
					break;
				case 4:
					result = result + "" + tasks[offset + 1]
							+ text.substring(marker + 3, text.length());
					break;
				default:
					break;
			}
		}
		else
		{
			result = text;
		}
		return result;
	}

	/**
	 * Writes the settings record, record 1.
	 */
	public void saveSettings()
	{
		saveRecord(1);
	}

	/**
	 * Draws the loading screen: the hint lines centred, starting one line height down at least,
	 * and a progress bar above the 30-pixel bottom margin. loadProgress runs from 0 to 10: on a
	 * 240-pixel screen, 5 fills 5 * 224 / 10 = 112 pixels. A negative value hides the bar.
	 */
	@Override
	protected void paintLoadingScreen()
	{
		GraphicsWrapper g = MidpUtil.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (loadingHint != null)
		{
			int h = BitmapFont.getLineHeight(3);
			int y = Math.max(h, screenHeight / 2 - loadingHint.length * h);
			for (int i = 0; i < loadingHint.length; i++)
			{
				BitmapFont.drawString(3, loadingHint[i], screenWidth / 2, y, 17);
				y += h;
			}
		}
		int lineHeight = BitmapFont.getLineHeight(3);
		int barHeight = loadingTrack.length;
		int margin = 8;
		// The label and bar sit so the bar's rows, one per colour in loadingTrack, end just above
		// the bottom margin.
		int textY = screenHeight - 30 - 1 - lineHeight - barHeight;
		BitmapFont.drawString(3, messages[181], margin, textY, 20);
		int barY = textY + (lineHeight + 2);
		if (loadProgress >= 0)
		{
			int progress = loadProgress * (screenWidth - 2 * margin) / 10;
			g.setClip(0, 0, screenWidth, screenHeight);
			drawBar(screenWidth / 2, barY, loadingTrack, loadingFill, screenWidth - 2
					* margin, progress, 1);
		}
	}

	/**
	 * Waits in 200 ms steps while screenState is 5, then advances loadStep and repaints before
	 * returning.
	 */
	protected void waitForLoad()
	{
		while (screenState == 5)
		{
			MidpUtil.pause(200);
		}
		loadStep++;
		MidpUtil.repaintAndWait();
	}

	/**
	 * Picks a hint: a random entry from the current level's list in levelHints when that row
	 * exists and is non-empty, otherwise a random message from 212 to 221. The press-key lines are
	 * built once and kept until cleared.
	 */
	public static void prepareLoadingText()
	{
		if (loadingHint == null)
		{
			int hintIndex = MathUtil.randomRange(212, 221);
			if (levelHints != null && levelHints.length > GameScreen.levelNumber % 100
					&& levelHints[GameScreen.levelNumber % 100].length > 0)
			{
				int last = levelHints[GameScreen.levelNumber % 100].length - 1;
				hintIndex = levelHints[GameScreen.levelNumber % 100][MathUtil.randomRange(0, last)];
			}
			loadingHint = TextPanel.wrapText(messages[hintIndex], screenWidth - 4 - 14, 2);
		}
		if (pressKeyLines == null)
		{
			pressKeyLines = TextPanel.wrapText(messages[93] + "'5/OK'", screenWidth - 16, 3);
		}
	}

	/**
	 * Before the default key handling, predicts the new focus from the focused entry's style plus
	 * or minus one, clamped to the number of active items. With 10 achievements and style 9,
	 * pressing down gives 10, clamped to 9. This relies on each style equalling the entry's
	 * position.
	 */
	@Override
	protected void handleFormKey(TextPanel form, int key)
	{
		if (form != null && (key == MidpUtil.KEY_DOWN_ARROW || key == MidpUtil.KEY_NUM8 || key == MidpUtil.KEY_UP_ARROW || key == MidpUtil.KEY_NUM2))
		{
			// description follows the entry the focus moves to
			int next = form.focused.style + (key != MidpUtil.KEY_DOWN_ARROW && key != MidpUtil.KEY_NUM8 ? -1 : 1);
			int active = 0;
			for (int i = 0; i < form.items.size(); i++)
			{
				if (((Item)form.items.elementAt(i)).isActive())
				{
					active++;
				}
			}
			if (next > active - 1)
			{
				next = active - 1;
			}
			if (next < 0)
			{
				next = 0;
			}
			if (form == achievementsForm)
			{
				setAchievementText(next);
			}
			if (form == chapterForm)
			{
				setChapterText(next);
			}
			if (form == recordsForm)
			{
				setBonusRecordText(next);
			}
		}
		super.handleFormKey(form, key);
	}

	/**
	 * The game screen this canvas starts play with.
	 */
	protected GameScreen createStartForm()
	{
		return new ActorController();
	}

	/**
	 * Starts a level: frameCount is zeroed for the time shown in results, the progress bar is
	 * hidden, the hint is prepared before the form is cleared so the loading screen has text,
	 * sound stops, and the game screen is created once and reused.
	 */
	protected void onReset()
	{
		inGame = true;
		frameCount = 0;
		loadProgress = -1;
		requestScreen(0);
		prepareLoadingText();
		setForm(null);
		SoundManager.stopAll();
		if (gameScreen == null)
		{
			gameScreen = createStartForm();
		}
		gameScreen.clearPending();
		gameScreen.showNotify();
	}

	/**
	 * Back from play, this reloads the background and cloud images if they are missing, drops
	 * images[10], and chooses a screen from the exit reason. 3 ends demo play, setting slot 6 and
	 * saving record 0 so play stays blocked. 5 shows results, 1 the notice, 4 about. Chapter mode
	 * returns to the chapter list when the play menu exists; otherwise the main form is shown.
	 */
	protected void returnToMenu()
	{
		super.returnToMenu();
		loadingHint = null;
		loadProgress = -1;
		if (images[1] == null)
		{
			loadImage("/i3", 1);
		}
		if (images[2] == null)
		{
			loadImage("/i4", 2);
		}
		images[10] = null;
		if (GameScreen.exitReason == 3)
		{
			setSoundLevel(6, 1);
			saveRecord(0);
			showMessage(demoLinkCommand, demoBackCommand, 42);
		}
		else if (GameScreen.exitReason == 5)
		{
			showLevelResult();
		}
		else if (GameScreen.exitReason == 1)
		{
			setForm(buildNoticeMenu(gameForm));
		}
		else if (GameScreen.exitReason == 4)
		{
			showAbout(mainBackCommand);
		}
		else if (gameMode == MODE_CHAPTER)
		{
			if (playMenuForm == null)
			{
				setForm(gameForm);
			}
			else
			{
				chapterForm = buildChapterMenu(playMenuForm);
				setForm(chapterForm);
			}
		}
		else
		{
			setForm(gameForm);
		}
	}

	/**
	 * Writes the progress record through the shared instance, so static code can save.
	 */
	public static void flushState()
	{
		instance.saveRecord(2);
	}

	/**
	 * Shows the demo prompt for the current language, with "DEMO" when no text exists. With a URL
	 * the prompt offers a link command that opens it; without one it offers only back.
	 */
	public void showMessage(Item confirmCommand, Item backCommand, int forceType)
	{
		String url = demoUrls[langIndex];
		String message = demoMessages[langIndex];
		if (message == null)
		{
			message = "DEMO";
		}
		if (backCommand == null)
		{
			backCommand = demoBackCommand;
		}
		// forceType is kept in the back command's align field as a countdown. Until onUpdate
		// lowers it to zero, pressing back does not exit.
		demoBackCommand.align = (byte)forceType;
		if (url != null)
		{
			if (demoLinkCommand == null)
			{
				demoLinkCommand = createMessageItem(28, messages);
			}
			String str2 = message + " ";
			str2 = str2 + messages[156];
			pendingUrl = url;
			urlForm = createPromptForm(str2, demoLinkCommand, backCommand);
			setForm(urlForm);
		}
		else
		{
			setForm(createPromptForm(message, null, backCommand));
		}
	}

	/**
	 * Like showMessage but with messages[158] and without setting the countdown, so back obeys
	 * whatever countdown is left.
	 */
	public void showConfirm(Item confirmCommand, Item backCommand)
	{
		String url = demoUrls[langIndex];
		String message = messages[158];
		if (backCommand == null)
		{
			backCommand = demoBackCommand;
		}
		if (url != null)
		{
			if (demoLinkCommand == null)
			{
				demoLinkCommand = createMessageItem(28, messages);
			}
			pendingUrl = url;
			urlForm = createPromptForm(message, demoLinkCommand, backCommand);
			setForm(urlForm);
		}
		else
		{
			setForm(createPromptForm(message, null, backCommand));
		}
	}

	/**
	 * Counts the demo back countdown down by one per update and stops at zero.
	 */
	@Override
	protected void onUpdate()
	{
		if (demoBackCommand != null && demoBackCommand.align > 0)
		{
			demoBackCommand.align--;
		}
	}

	/**
	 * Drops splash images and loads the background and cloud images if missing.
	 */
	@Override
	protected void onPrepare()
	{
		splashImageA = null;
		splashImageB = null;
		splashImageC = null;
		if (images != null)
		{
			if (images[1] == null)
			{
				loadImage("/i3", 1);
			}
			if (images[2] == null)
			{
				loadImage("/i4", 2);
			}
		}
	}

	// advances the splash sequence; true when it is finished
	@Override
	protected boolean advanceLoad()
	{
		int time = (int)MidpUtil.getTimeMillis() - splashTimer;
		// loadStep advances each call except at the splash, image and logo steps, where other code
		// must move it on.
		if (loadStep != stepImages && loadStep != stepLogo && loadStep != stepSplash)
		{
			loadStep++;
		}
		// Nothing is shown until loadStep passes stepLicense.
		if (loadStep <= stepLicense)
		{
			return false;
		}
		switch (splashState)
		{
			case 0:
				// Loads the splash images, shows them, and starts the timer.
				splashState = 2;
				loadSplashImages();
				MidpUtil.repaintAndWait();
				splashTimer = (int)MidpUtil.getTimeMillis();
				return false;
			case 2:
				// After 2000 ms the first splash image gives way to the second; this call returns
				// true.
				if (time > SPLASH_DELAY_1)
				{
					splashState = 3;
					MidpUtil.repaintAndWait();
					splashTimer = (int)MidpUtil.getTimeMillis();
					return true;
				}
				return false;
			case 3:
				if (time > SPLASH_DELAY_1)
				{
					// Loads the logo and a language-specific sub-logo, for example "/st__en" for
					// code "EN", and falls back to "/st" when that file is missing.
					if (langCodes != null && langIndex >= 0 && langIndex < langCodes.length)
					{
						splashLogo = MidpUtil.loadImage(0, "/spl");
						splashSubLogo = MidpUtil.loadImage(0, "/st__"
								+ langCodes[langIndex].toLowerCase());
						if (splashSubLogo == null)
						{
							splashSubLogo = MidpUtil.loadImage(0, "/st");
						}
						if (images != null)
						{
							loadImage("/i3", 1);
							loadImage("/i4", 2);
						}
					}
					splashState = 4;
					MidpUtil.repaintAndWait();
					splashTimer = (int)MidpUtil.getTimeMillis();
				}
				return false;
			case 4:
				MidpUtil.repaintAndWait();
				if (time > SPLASH_DELAY_2)
				{
					// Outside demo mode, or with no demo text longer than one character, the
					// sequence ends here. Otherwise the demo text is shown for 10000 ms.
					if (!demoMode || messages == null || messages[157] == null
							|| messages[157].length() <= 1)
					{
						return true;
					}
					loadingHint = TextPanel.wrapText(messages[157], screenWidth - 26, 3);
					splashState = 5;
					MidpUtil.repaintAndWait();
					splashTimer = (int)MidpUtil.getTimeMillis();
				}
				return false;
			case 5:
				MidpUtil.repaintAndWait();
				if (time > SPLASH_DELAY_3)
				{
					// Releases every splash image and the demo text once they are no longer shown.
					splashLogo = null;
					splashSubLogo = null;
					splashImageA = null;
					splashImageB = null;
					splashImageC = null;
					loadingHint = null;
					return true;
				}
				return false;
			default:
				return true;
		}
	}

	/**
	 * Draws the current splash step over the whole display. Images are centred, and state 4 adds
	 * the logos and a load bar.
	 */
	@Override
	protected void paintSplash()
	{
		GraphicsWrapper g = MidpUtil.getGraphics();
		g.setClip(0, 0, MidpUtil.getDisplayWidth(), MidpUtil.getDisplayHeight());
		switch (splashState)
		{
			case 2:
				if (loadStep <= 2 && splashImageA != null)
				{
					return;
				}
				if (splashImageB != null)
				{
					g.setColor(0);
					g.fillRect(0, 0, MidpUtil.getDisplayWidth(), MidpUtil.getDisplayHeight());
					g.drawImage(splashImageB, screenWidth / 2, screenHeight / 2, 3);
				}
				break;
			case 3:
				if (splashImageC != null)
				{
					g.setColor(0);
					g.fillRect(0, 0, MidpUtil.getDisplayWidth(), MidpUtil.getDisplayHeight());
					g.drawImage(splashImageC, screenWidth / 2, screenHeight / 2, 3);
				}
				break;
			case 4:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (splashLogo != null)
				{
					int i = screenHeight / 2;
					int j = screenWidth / 2;
					g.drawImage(splashLogo, j - splashLogo.getWidth() / 2,
							i - splashLogo.getHeight() / 2, 20);
				}
				if (splashSubLogo != null)
				{
					g.drawImage(splashSubLogo, screenWidth >> 1, (screenHeight >> 1) + 20, 17);
				}
				if (loadStep < 10)
				{
					// The bar is 80% of the screen width and fills by tenths of loadStep: on a
					// 240-pixel screen it is 192 wide, and step 4 fills 192 * 4 / 10 = 76 pixels.
					int width = 80 * screenWidth / 100;
					int value = Math.min(width, width * loadStep / 10);
					drawBar1(screenWidth / 2, screenHeight - progressOuter.length - 2,
							width, value, 0);
				}
				break;
			case 5:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (loadingHint != null)
				{
					int h = BitmapFont.getLineHeight(3);
					int y = 20;
					for (int i = 0; i < loadingHint.length; i++)
					{
						BitmapFont.drawString(3, loadingHint[i], screenWidth / 2, y, 17);
						y += h;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Loads the two full-screen splash images shown in states 2 and 3.
	 */
	private void loadSplashImages()
	{
		splashImageB = MidpUtil.loadImage(0, "/br1");
		splashImageC = MidpUtil.loadImage(0, "/br2");
	}

	/**
	 * Mode 0 bar using the splash progress colours.
	 */
	public static void drawBar1(int x1, int y1, int w1, int w0, int align)
	{
		drawBar(x1, y1, progressOuter, progressInner, w1, w0, align);
	}

	/**
	 * Draws a bar centred on x and returns its left edge: x 120 and width 192 give 120 - 97 = 23.
	 * Mode 0 fills a one-pixel frame with colors0[0], then for each row draws the unfilled part in
	 * colors0 and the filled part (when wider than 1) in colors1. Mode 1 draws only the fill, as
	 * rows 1, 2, 1 and 1 pixels high, starting 4 pixels down.
	 */
	public static int drawBar(int x1, int y1, int[] colors1, int[] colors0,
			int w1, int w0, int align)
	{
		GraphicsWrapper g = MidpUtil.getGraphics();
		g.setClip(0, 0, screenWidth, screenHeight);
		x1 = x1 - (w1 + 2) / 2;
		switch (align)
		{
			case 0:
				g.setColor(colors0[0]);
				g.fillRect(x1 - 1, y1 - 1, w1 + 2, colors1.length + 2);
				for (int i = 0; i < colors1.length; i++)
				{
					if (w0 < w1)
					{
						g.setColor(colors0[i]);
						g.drawLine(x1 + w0, y1, x1 + w1 - 1, y1);
					}
					if (w0 > 1)
					{
						g.setColor(colors1[i]);
						g.drawLine(x1, y1, x1 + w0 - 1, y1);
					}
					y1++;
				}
				break;
			case 1:
				if (w0 > 1)
				{
					y1 += 4;
					g.setColor(colors1[0]);
					g.fillRect(x1, y1, w0, 1);
					y1++;
					g.setColor(colors1[1]);
					g.fillRect(x1, y1, w0, 2);
					y1 += 2;
					g.setColor(colors1[2]);
					g.fillRect(x1, y1, w0, 1);
					y1++;
					g.setColor(colors1[3]);
					g.fillRect(x1, y1, w0, 1);
				}
				break;
			default:
				break;
		}
		return x1;
	}

	/**
	 * Clears the slot first, so a missing resource leaves it null, then reads the image into
	 * images using imageFlags.
	 */
	public static void loadImage(String path, int ordinal)
	{
		clearImage(ordinal);
		DataReader is = MidpUtil.openResource(path);
		if (is != null)
		{
			MathUtil.loadFrame(is, images, imageFlags, ordinal, -1);
			if (is != null)
			{
				is.close();
			}
		}
	}

	public static void clearImage(int ordinal)
	{
		images[ordinal] = null;
	}
}
