/**
 * Runs a MIDP-style game shell that advances one step on each repaint() call. A phase state
 * machine first walks a loading sequence (settings, languages, license, images, sprites, font,
 * texts, menus, records, logo), then switches between menu forms and gameplay handed to a
 * GameScreen. keyPressed routes or stores keys, and paint() draws by screenState, so the static
 * phase (what repaint does) and screenState (what paint draws) must be kept in step by every
 * method that changes either. Subclasses supply forms, command handling and record contents
 * through abstract and empty hook methods. Static helpers build TextPanel forms, resolve URLs from
 * application properties and show a blocking alert.
 */
public abstract class GameCanvas extends Screen {
    /**
     * Set by the constructor; static code such as pumpLoad, requestScreen and createMenuForm
     * reaches the running canvas through it, so the most recently constructed canvas wins.
     */
    public static GameCanvas instance = null;
    static final int[] tutorialLabels = { 63, 62 };
    /**
     * Values of phase, which repaint() switches on.
     */
    protected static final int modeInit = 0;
    protected static final int modePlay = 1;
    protected static final int modeMenu = 2;
    protected static final int modeLoading = 3;
    protected static final int modeOptions = 4;
    protected static final int modeOrientation = 5;
    protected static final int modeInterrupted = 6;
    static final int panelLeft = 0;
    static final int panelRight = 1;
    static final int panelTop = 2;
    static final int panelBottom = 3;
    static final int panelCenter = 4;
    static final int panelWidth = 5;
    static final int panelHeight = 6;
    /**
     * Values of loadStep, run in this order by the modeLoading branch of repaint().
     */
    static final int stepSettings = 0;
    static final int stepLanguages = 1;
    static final int stepLicense = 2;
    static final int stepSplash = 3;
    static final int stepImages = 4;
    static final int stepSprites = 5;
    static final int stepFont = 6;
    static final int stepTexts = 7;
    static final int stepAfterLoad = 8;
    static final int stepMenus = 9;
    static final int stepFirstScreen = 10;
    static final int stepRecords = 11;
    static final int stepLogo = 12;
    static final int stepDone = 13;
    static final int defaultOffset = 10;
    public static final int kindNone = 0;
    public static final int kindText = 1;
    public static final int kindNumber = 2;
    public static final int kindList = 3;
    public static final int kindToggle = 4;
    public static final int kindButton = 5;
    public static final int kindSlider = 6;
    public static final int bufferSize = 1024;
    public static final int timeoutMs = 1500;
    static final int fontSize = 12;
    static final int lineSpacing = 11;
    private static final int softKeyLeft = 11;
    private static final int softKeyRight = 12;
    /**
     * Selects what repaint() does; screenState separately selects what paint() draws: 1 splash, 2
     * current form, 3 game frame, 4 loading screen, 5 orientation notice, 6 interrupted screen.
     */
    protected static int phase = 0;
    protected static int screenState = 0;
    public static final int maxLevel = 14;
    public static GameScreen gameScreen;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Key stored by keyPressed outside gameplay and consumed once per menu frame by repaint(),
     * which zeroes it.
     */
    public static int lastKey;
    /**
     * True while init and loading run; keyPressed drops keys and keyReleased ignores them while it
     * is set.
     */
    public static boolean busy = false;
    public static int pendingKey = -1;
    public static int focusIndex = -1;
    public static boolean firstRun;
    /**
     * Number of languages whose text resource exists, counted by loadLanguages; -1 until that
     * runs.
     */
    public static int langCount = -1;
    public static int langIndex = -1;
    private boolean useLangList;
    public static String[] langCodes;
    public static String[] messages;
    public static String portalUrl;
    public static String disneyUrl;
    public static String altUrl;
    public static String rimUrl;
    public static boolean demoMode;
    public static String[] demoMessages;
    public static String[] demoUrls;
    public static String buyUrl;
    public static boolean licenseChecked = false;
    public static String mrcUrl;
    /**
     * Digits typed during code entry, packed four bits per digit; codeLength counts them, up to 4.
     */
    private int codeBits;
    private int codeLength;
    boolean cheatMode = false;
    boolean codeEntry;
    private boolean cheatPending;
    /**
     * While true, the star key opens numeric input mode in keyPressed.
     */
    private boolean codeArmed = false;
    int menuCursor = 0;
    /**
     * Numeric input mode: up to 8 digits are packed four bits each into inputValue, so 8 digits
     * fill all 32 bits of the int.
     */
    private boolean inputActive;
    private byte inputLength;
    private int inputValue;
    static TextPanel currentForm;
    static TextPanel gameForm;
    static TextPanel menuForm;
    static TextPanel helpForm;
    static TextPanel optionsForm;
    static TextPanel pauseForm;
    static TextPanel centeredForm;
    static TextPanel loadingForm;
    static TextPanel confirmForm;
    static TextPanel helpMenuForm;
    static TextPanel infoForm;
    static TextPanel scoreForm;
    static TextPanel creditsForm;
    static TextPanel langForm;
    static TextPanel aboutForm;
    static TextPanel setupForm;
    static TextPanel soundForm;
    static TextPanel keyForm;
    static TextPanel levelForm;
    static TextPanel statsForm;
    static TextPanel noticeForm;
    static TextPanel tipForm;
    static TextPanel resultForm;
    static TextPanel pickForm;
    static TextPanel warnForm;
    public int focusedSlot;
    public boolean resumed;
    public boolean suspended;
    /**
     * Index of the next loading step; advanced by advanceLoad or directly by the steps that return
     * early.
     */
    static int loadStep;
    static int loadProgress = -1;
    static boolean soundOn;
    static long startTime;
    static int frameCount;
    static int frameTick;
    /**
     * 25 slots allocated in the constructor and filled by loadImages; imageWidth and imageHeight
     * assume the slot is loaded.
     */
    public static ImageWrapper[] images;
    public static byte[] imageFlags;
    /**
     * Frames from the language resource, reallocated by readLanguageTable only when too small for
     * the new count.
     */
    public static ImageWrapper[] cachedImages;
    public static byte[] cachedFlags;
    public static StringBuffer inputBuffer = null;
    /**
     * Timing state for waitFrame: lastFrameMs is when the previous frame ended, frameDelta the
     * time since then, sleepMs the pause computed from it.
     */
    int lastFrameMs;
    int frameDelta;
    int sleepMs;
    protected static byte savedSoundLevel = -1;
    static String lastUrl;
    public static final int anchorLeft = 0;
    public static final int anchorRight = 1;
    /**
     * Action chosen by requestScreen and run each menu frame while screenState is 4: 0 runs
     * ActorController.runStateMachine, 1 calls onPaintExtra, -1 or others do nothing.
     */
    private static int pendingScreen = -1;
    private static final int styleNormal = 0;
    private static final int styleBold = 2;
    static String[] orientationLines;
    /**
     * phase and screenState saved by sizeChanged when the orientation notice appears, and restored
     * when a nonzero height returns.
     */
    static int savedPhase;
    static int savedState;
    public static final int evtNone = 0;
    public static final int evtUp = 1;
    public static final int evtDown = 2;
    public static final int evtLeft = 3;
    public static final int evtRight = 4;
    public static final int evtFire = 5;
    public static final int evtSoft = 6;
    /**
     * Per-type sound settings read by getSoundLevel and changed by setSoundLevel; for type 1 a
     * zero means sound off.
     */
    protected static byte[] volumes = { 0, 0, 0, 0, 1, 1, 0 };
    private static final int alertPad = 15;
    private static final int alertLineLimit = 2;
    private static String[] alertText;
    /**
     * alertWaiting keeps alert() looping; keyPressed clears it on key 5, action D or action B.
     */
    public static boolean alertShowing = false;
    public static boolean alertWaiting = false;

    /**
     * Registers this canvas as the static instance, records the start time, and allocates the 25
     * image slots that loadImages fills.
     */
    public GameCanvas() {
        instance = this;
        startTime = MidpUtil.getTimeMillis();
        images = new ImageWrapper[25];
        imageFlags = new byte[25];
    }

    @Override
    public void suspend() {
        suspended = true;
        SoundManager.stopAll();
        if (gameScreen != null) {
            gameScreen.hideNotify();
        }
    }

    @Override
    public void resume() {
        resumed = true;
        lastKey = 0;
    }

    @Override
    public void keyPressed(int key) {
        // While the orientation notice is up every key is ignored, including alert dismissal.
        if (phase == modeOrientation) {
            return;
        }
        if (key == MidpUtil.KEY_NUM5 || key == MidpUtil.KEY_ACTION_D || key == MidpUtil.KEY_ACTION_B) {
            alertWaiting = false;
        }
        // Action A works as back or exit: it exits while only the splash or nothing is shown,
        // becomes key 14 on the interrupted screen, exits from forms with flag bit 8192, asks for
        // confirmation from gameForm, and resumes play from menuForm.
        if (key == MidpUtil.KEY_ACTION_A) {
            if (screenState == 1 || screenState == 0) {
                MidpUtil.exit();
                return;
            }
            if (screenState == 6) {
                // The rewritten key falls through and is stored in lastKey like any other key.
                key = 14;
            } else if (currentForm != null) {
                if ((currentForm.flags & 8192) != 0) {
                    MidpUtil.exit();
                    return;
                }
                if (currentForm == gameForm) {
                    if (GameMenuScreen.confirmExitCommand == null) {
                        // The confirm command is built once and reused by later presses.
                        GameMenuScreen.confirmExitCommand = new Item(0, 67);
                    }
                    setForm(createDialogForm(GameMenuScreen.confirmExitCommand,
                        currentForm, messages[148], 10));
                    return;
                }
                if (currentForm == menuForm) {
                    resumeGame();
                    return;
                }
            }
        }
        if (busy) {
            GameCanvas.lastKey = 0;
            return;
        }
        // Hidden code entry: each digit key adds one 4-bit digit
        if (codeEntry) {
            // Star ends entry. Exactly three zero digits toggle cheatMode; any other sequence
            // copies cheatMode into cheatPending, so with cheats on the next play or menu frame
            // passes codeBits and codeLength to runCode.
            if (key == MidpUtil.KEY_STAR) {
                if (codeBits == 0 && codeLength == 3) {
                    cheatMode = !cheatMode;
                    if (cheatMode) {
                        GameMenuScreen.showDebug = true;
                        GameMenuScreen.musicOn = true;
                    }
                } else {
                    cheatPending = cheatMode;
                }
                codeEntry = false;
                return;
            }
            // Digits accumulate up to four; keys 1, 2, 3 give codeBits 0x123 and codeLength 3. A
            // fifth digit or any other key ends entry without running anything.
            if (codeLength != 4 && key >= MidpUtil.KEY_NUM0 && key <= MidpUtil.KEY_NUM9) {
                codeBits = codeBits << 4 | (key - MidpUtil.KEY_NUM0);
                codeLength++;
                return;
            }
            codeEntry = false;
            return;
        }
        // Pound starts code entry only away from the menu and game forms and only when cheats are
        // on or gameState is 0; the key is consumed either way.
        if (key == MidpUtil.KEY_POUND && !inputActive &&
            currentForm != menuForm && currentForm != gameForm) {
            if (cheatMode || GameScreen.gameState == 0) {
                codeBits = 0;
                codeLength = 0;
                codeEntry = true;
            }
            return;
        }
        if (inputActive) {
            // Pound submits the packed digits to runInput; any key other than a digit (once 8 are
            // entered, any key at all) leaves input mode without running it.
            if (key == MidpUtil.KEY_POUND) {
                runInput(inputValue, inputLength);
                inputActive = false;
                return;
            }
            if (inputLength != 8 && key >= MidpUtil.KEY_NUM0 && key <= MidpUtil.KEY_NUM9) {
                inputValue = inputValue << 4 | (key - MidpUtil.KEY_NUM0);
                inputLength++;
                return;
            }
            inputActive = false;
            return;
        }
        if (key == MidpUtil.KEY_STAR && codeArmed) {
            inputValue = 0;
            inputLength = 0;
            inputActive = true;
            return;
        }
        // During gameplay keys go straight to the game screen; otherwise they wait in lastKey for
        // the next menu frame.
        if (screenState == 3) {
            gameScreen.keyPressed(key);
        } else {
            GameCanvas.lastKey = key;
        }
    }

    @Override
    public void keyReleased(int keyCode) {
        // Releases are ignored while loading and forwarded only during gameplay, since menu
        // handling works on presses alone.
        if (busy) {
            return;
        }
        if (screenState == 3) {
            gameScreen.keyReleased(keyCode);
        }
    }

    public void start() {
    }

    @Override
    public void keyTyped(char c) {
    }

    @Override
    public void destroy() {
    }

    public static int identity(int x) {
        return x;
    }

    /**
     * Maps action B to +1, action C to -1 and every other key to 0.
     */
    public static int softKeyDirection(int key) {
        switch (key) {
        case MidpUtil.KEY_ACTION_B:
            return 1;
        case MidpUtil.KEY_ACTION_C:
            return -1;
        default:
            return 0;
        }
    }

    /**
     * Empties the shared buffer by deleting its first character once per original character; the
     * buffer is created in the init phase and must exist before this is called.
     */
    public static void clearInputBuffer() {
        int len = inputBuffer.length();
        for (int i = 0; i < len; i++) {
            inputBuffer.deleteCharAt(0);
        }
    }

    @Override
    public void repaint() {
        switch (phase) {
        case modeInit:
            // busy blocks key handling until init completes.
            busy = true;
            // A missing record in slot 0 marks a first run, which later decides between loading
            // and writing default records and which form comes first.
            firstRun = MidpUtil.readRecord(0) == null;
            phase = modeLoading;
            screenState = 1;
            // A zero display height here switches straight to the orientation notice (screenState
            // 5), which is then painted once.
            sizeChanged(MidpUtil.getDisplayWidth(), MidpUtil.getDisplayHeight());
            if (screenState == 5) {
                MidpUtil.repaintAndWait();
            }
            if (inputBuffer == null) {
                inputBuffer = new StringBuffer();
            }
            busy = false;
            break;
        case modePlay: {
            boolean wasSuspended = false;
            // While suspended and not yet resumed nothing happens; once resumed the frame is
            // treated like a pause and the menu is shown instead of updating the game.
            if (suspended) {
                if (!resumed) {
                    return;
                }
                wasSuspended = true;
                suspended = false;
                resumed = false;
            }
            boolean paused = GameScreen.paused;
            // Normal play frame: a pending cheat code runs first, and updateFrame returning true
            // ends the game and goes back to the menu.
            if (!wasSuspended && !paused) {
                if (cheatPending) {
                    cheatPending = false;
                    runCode(codeBits, codeLength);
                }
                if (gameScreen.updateFrame()) {
                    returnToMenu();
                }
                break;
            }
            // hideNotify is only needed for a pause, because suspend() already called it; likewise
            // sound is stopped here only when the suspend did not already stop it.
            if (paused) {
                gameScreen.hideNotify();
            }
            phase = modeMenu;
            menuForm.reset();
            setForm(menuForm);
            if (!wasSuspended) {
                SoundManager.stopAll();
            }
            break;
        }
        case modeMenu: {
            // On resume from a suspend the menu switches to the interrupted screen only when
            // gameState is 0, a form is showing and no loading is running; otherwise the menu just
            // carries on.
            if (suspended) {
                if (!resumed) {
                    return;
                }
                lastKey = 0;
                suspended = false;
                resumed = false;
                if (GameScreen.gameState == 0 && currentForm != null &&
                    !busy) {
                    phase = modeInterrupted;
                    screenState = 6;
                    waitFrame();
                    SoundManager.stopAll();
                }
                break;
            }
            if (cheatPending) {
                cheatPending = false;
                runCode(codeBits, codeLength);
            }
            // Takes exactly one stored key per frame and clears it first; if handling the key
            // changed the phase (for example resumeGame) the rest of this menu frame is skipped.
            int key = lastKey;
            lastKey = 0;
            if (key != 0) {
                handleFormKey(currentForm, key);
                if (phase != modeMenu) {
                    break;
                }
            }
            // Forms with flag bit 262144 scroll up 4 px per frame until offsetY is at most
            // -height; with bit 524288 as well they then restart at screenHeight - 36. A 100 px
            // form starting at offsetY 40 stops after 35 frames.
            if (currentForm != null &&
                (currentForm.flags & 262144) != 0) {
                if (currentForm.offsetY > -currentForm.height) {
                    currentForm.offsetY -= 4;
                } else if ((currentForm.flags & 524288) != 0) {
                    currentForm.offsetY = screenHeight - 36;
                }
            }
            onUpdate();
            waitFrame();
            // While requestScreen holds the loading screen, the pending action runs after each
            // menu frame has been painted.
            if (screenState == 4) {
                switch (pendingScreen) {
                case 0:
                    ActorController.runStateMachine();
                    break;
                case 1:
                    instance.onPaintExtra();
                    break;
                default:
                    break;
                }
            }
            break;
        }
        case modeLoading:
            // One step runs per call; advanceLoad at the end of the branch moves loadStep on,
            // while steps that return early update loadStep themselves.
            busy = true;
            switch (loadStep) {
            case stepSettings:
                // On a first run there is no settings record to read, so slot 0 is only loaded for
                // returning players.
                if (!firstRun) {
                    loadRecord(0);
                }
                break;
            case stepLanguages:
                useLangList = loadLanguages();
                break;
            case stepLicense:
                // Outside demo mode a failed license check ends the application during loading.
                if (!demoMode && !checkLicense()) {
                    MidpUtil.exit();
                    return;
                }
                loadStep++;
                break;
            case stepSplash:
                // Advances and repaints so the splash is drawn, returning before advanceLoad so
                // the step is not counted twice.
                loadStep++;
                MidpUtil.repaintAndWait();
                return;
            case stepImages:
                // An override of advanceLoad returning false keeps the loader on this step for
                // another call; the base version always returns true without moving loadStep here.
                if (!advanceLoad()) {
                    return;
                }
                loadImages();
                loadStep++;
                MidpUtil.repaintAndWait();
                return;
            case stepSprites:
                loadSprites();
                GameScreen.loadUsedSprites(null, null);
                break;
            case stepFont:
                loadFont();
                break;
            case stepTexts:
                reloadLanguage();
                break;
            case stepAfterLoad:
                onAfterLoad();
                break;
            case stepMenus:
                // Forms are sized from screenWidth and screenHeight, so building them waits until
                // the orientation notice has been cleared.
                while (screenState == 5) {
                    MidpUtil.pause(200);
                }
                gameForm = createGameForm();
                menuForm = createOverlayForm();
                break;
            case stepFirstScreen:
                // First run shows the language list when loadLanguages found more than one
                // language, otherwise the main form; a returning player in demo mode with sound
                // setting 6 equal to 1 enters the demo; everyone else gets the sound prompt.
                if (firstRun) {
                    if (useLangList) {
                        setForm(createLanguageForm());
                    } else {
                        setForm(createMainForm());
                    }
                } else if (demoMode && getSoundLevel(6) == 1) {
                    onEnterDemo();
                } else {
                    setForm(createSoundPrompt());
                }
                onEnterGame();
                break;
            case stepRecords:
                // Stats arrays are created before any records are read so the readRecord hook can
                // fill them.
                GameScreen.bonusStats = new int[2];
                GameScreen.chapterStats =
                    new int[GameScreen.levelCount][3];
                // First run writes default records for slots 5, 6, 1 and 0; later runs load slots
                // 1, 5 and 6, slot 0 having been read in the settings step.
                if (firstRun) {
                    saveRecord(5);
                    saveRecord(6);
                    saveRecord(1);
                    saveRecord(0);
                    break;
                }
                loadRecord(1);
                loadRecord(5);
                loadRecord(6);
                break;
            case stepLogo:
                if (!advanceLoad()) {
                    return;
                }
                // Loads image slot 0 only if image loading left it empty.
                if (images != null && images[0] == null) {
                    images[0] = MidpUtil.loadImage(0, "/thor");
                }
                loadStep++;
                MidpUtil.repaintAndWait();
                return;
            case stepDone:
                // Hands control to the menu and clears keys and suspend flags, so events that
                // arrived during loading are not handled afterwards.
                onPrepare();
                while (screenState == 5) {
                    MidpUtil.pause(200);
                }
                phase = modeMenu;
                screenState = 2;
                lastKey = 0;
                busy = false;
                lastKey = 0;
                suspended = false;
                resumed = false;
                break;
            default:
                break;
            }
            advanceLoad();
            break;
        case modeOrientation:
            // The notice is redrawn every 200 ms until sizeChanged receives a nonzero height and
            // restores the saved phase.
            MidpUtil.repaintAndWait();
            MidpUtil.pause(200);
            break;
        case modeInterrupted:
            // Waits for action B or A to go back to the menu and restart sound 0; until then only
            // frames are paced.
            if (suspended && !resumed) {
                return;
            }
            if (lastKey == MidpUtil.KEY_ACTION_B || lastKey == MidpUtil.KEY_ACTION_A) {
                suspended = false;
                lastKey = 0;
                phase = modeMenu;
                screenState = 2;
                SoundManager.play(0);
            }
            waitFrame();
            break;
        default:
            break;
        }
    }

    public void onInit() {
    }

    protected void onEnterGame() {
    }

    protected void onEnterDemo() {
    }

    // Sleeps so that a frame takes about 71 ms
    protected void waitFrame() {
        // Example: if the frame took 30 ms the pause is 41 ms; at 65 ms the remaining 6 ms is not
        // above 10, so there is no pause; the pause is capped at 100 ms. lastFrameMs is taken
        // after the pause, so the next delta covers the next frame's work and repaint.
        MidpUtil.repaintAndWait();
        frameDelta = (int) MidpUtil.getTimeMillis() - lastFrameMs;
        sleepMs = 71 - frameDelta;
        if (sleepMs > 10) {
            sleepMs = Math.min(100, sleepMs);
            MidpUtil.pause(sleepMs);
        }
        lastFrameMs = (int) MidpUtil.getTimeMillis();
    }

    protected void onUpdate() {
    }

    protected void paintSplash() {
    }

    protected void onPrepare() {
    }

    protected boolean advanceLoad() {
        // The image and logo steps move on themselves once this returns true.
        if (loadStep != stepImages && loadStep != stepLogo) {
            loadStep++;
        }
        return true;
    }

    /**
     * Lets code outside repaint() push the loader forward, but only while loading is in progress.
     */
    public static void pumpLoad() {
        if (instance != null && phase == modeLoading) {
            instance.advanceLoad();
        }
    }

    protected void loadFont() {
        // Nothing is loaded when no font is selected for the current locale.
        if (!BitmapFont.selectFontForLocale()) {
            return;
        }
        DataReader resource =
            MidpUtil.openResource(BitmapFont.currentFontSuffix);
        BitmapFont.load(resource);
        if (resource != null) {
            resource.close();
            resource = null;
        }
    }

    private boolean loadLanguages() {
        // Reads language codes from /lang and keeps those whose text resource opens, moving them
        // to the front: codes en, xx, fr with xx missing leave en, fr, fr and langCount 2, so only
        // indexes below langCount are valid. Key/value settings then follow in the same stream.
        int idx = 0;
        DataReader resource = MidpUtil.openResource("/lang");
        if (resource == null) {
            langCount = 0;
            langCodes = null;
            return false;
        }
        langCodes = MathUtil.readStringArray(resource);
        langCount = 0;
        for (idx = 0; idx < langCodes.length; idx++) {
            MidpUtil.check(langCodes[idx] != null,
                "invalid langCodes");
            DataReader dataStream =
                MidpUtil.openResource("/l18n__" + langCodes[idx]);
            if (dataStream == null) {
                langCodes[idx] = null;
            } else {
                langCodes[langCount] = langCodes[idx];
                dataStream.close();
                langCount++;
            }
        }
        // Per-language demo arrays are sized by the kept languages and indexed the same way as
        // langCodes.
        demoUrls = new String[langCount];
        demoMessages = new String[langCount];
        // Reads pairs until the stream fails; the key "demo" has no value, every other key is
        // followed by one.
        while (!resource.hasFailed()) {
            String fileShort = resource.readUTF();
            int mapLen = fileShort.length();
            // The "demo" key turns demo mode on unless the Demo property overrides it; the
            // DemoMode property read after the loop overrides both.
            if ("demo".equals(fileShort)) {
                demoMode = true;
                String demo = MidpUtil.getAppProperty2("Demo");
                if (demo != null && demo.length() > 0) {
                    demoMode = demo.equals("ON");
                }
            } else {
                String value = resource.readUTF();
                if ("mrcURL".equals(fileShort)) {
                    mrcUrl = resolveUrl(value);
                }
                if ("buyURL".equals(fileShort)) {
                    buyUrl = resolveUrl(value);
                }
                if ("portalURL".equals(fileShort)) {
                    portalUrl = resolveUrl(value);
                }
                if ("disneyURL".equals(fileShort)) {
                    disneyUrl = resolveUrl(value);
                }
                if ("rimURL".equals(fileShort)) {
                    rimUrl = resolveUrl(value);
                }
                // Per-language keys end in a two-letter code: "demoURL__fr" is 11 characters, 9 +
                // 2, and the code is matched at position 9 against each kept language.
                if (fileShort.startsWith("demoURL__") &&
                    mapLen == "demoURL__".length() + 2) {
                    for (idx = 0; idx < langCount; idx++) {
                        if (fileShort.startsWith(langCodes[idx],
                            mapLen - 2)) {
                            demoUrls[idx] = resolveUrl(value);
                        }
                    }
                }
                if (fileShort.startsWith("demoMsg__") &&
                    mapLen == "demoMsg__".length() + 2) {
                    for (idx = 0; idx < langCount; idx++) {
                        if (fileShort.startsWith(langCodes[idx],
                            mapLen - 2)) {
                            demoMessages[idx] = value;
                        }
                    }
                }
            }
        }
        String demo = MidpUtil.getAppProperty2("DemoMode");
        if (demo != null && demo.length() > 0) {
            demoMode = demo.equals("ON");
        }
        if (resource != null) {
            resource.close();
            resource = null;
        }
        // A stored langIndex that is out of range (including the initial -1) is reset to 0, and
        // true is returned only then, when more than one language exists, so the first screen
        // offers the language list.
        if (langIndex < 0 || langIndex >= langCount) {
            demo = null;
            if (demo == null) {
                langIndex = 0;
            } else {
                for (langIndex = 0; langIndex < langCount; langIndex++) {
                    if (demo.startsWith(langCodes[langIndex])) {
                        break;
                    }
                }
                if (langIndex >= langCount) {
                    langIndex = 0;
                }
            }
            return langCount > 1;
        }
        return false;
    }

    protected void loadImages() {
        // The /l stream starts with a frame count read as an unsigned byte, then frame data, then
        // sound data, then subclass data, so SoundManager.load and readExtraData must run in this
        // order.
        DataReader resource = MidpUtil.openResource("/l");
        for (int totalImages = resource.readByte() & 255, idx =
            0; idx < totalImages;) {
            MathUtil.loadFrame(resource, images, imageFlags, idx, -1);
            // After a frame is loaded into slot idx, its flag value advances idx (at least by 1);
            // for a flag above 1, that many minus one further frames are read through loadFrame
            // with slot 0.
            int len = imageFlags[idx];
            idx += Math.max(1, len);
            for (; len > 1; len--) {
                MathUtil.loadFrame(resource, images, imageFlags, 0, -1);
            }
        }
        SoundManager.load(resource);
        readExtraData(resource);
        if (resource != null) {
            resource.close();
            resource = null;
        }
    }

    protected void readExtraData(DataReader resource) {
    }

    protected void onAfterLoad() {
    }

    protected void loadSprites() {
        // /spr holds an image count, the image data and then a sprite count, read here in that
        // order.
        DataReader resource = MidpUtil.openResource("/spr");
        if (resource == null) {
            return;
        }
        Sprite.allocateImages(resource.readShort());
        Sprite.readImages(resource);
        Sprite.allocateSprites(resource.readShort());
        if (resource != null) {
            resource.close();
            resource = null;
        }
    }

    /**
     * Reads the whole sprite table from /spr but keeps only indexes listed in usedIds; other
     * entries become null. Sprites with no sequences share the first such instance, so a kept
     * empty entry may be that shared object.
     */
    protected void loadSpritesFiltered(int[] usedIds) {
        DataReader resource = MidpUtil.openResource("/spr");
        if (resource == null) {
            return;
        }
        // The image count is read only to move past it.
        resource.readShort();
        Sprite.readImages(resource);
        int n = resource.readShort();
        Sprite empty = null;
        for (int idx = 0; idx < n; idx++) {
            Sprite sp = new Sprite();
            sp.tableIndex = idx;
            sp.readFrom(resource);
            if (sp.getSequenceCount() == 0) {
                if (empty == null) {
                    empty = sp;
                } else {
                    sp = empty;
                }
            }
            boolean keep = false;
            for (int j = 0; j < usedIds.length; j++) {
                if (usedIds[j] == idx) {
                    keep = true;
                    break;
                }
            }
            Sprite.sprites[idx] = keep ? sp : null;
        }
        if (resource != null) {
            resource.close();
            resource = null;
        }
    }

    protected GameScreen createStartForm() {
        return null;
    }

    protected void onReset() {
    }

    protected void returnToMenu() {
        // Stops sound, shows the menu state, resets the game and starts sound 0.
        SoundManager.stopAll();
        phase = modeMenu;
        screenState = 2;
        if (gameScreen != null) {
            gameScreen.resetGame();
        }
        SoundManager.play(0);
    }

    protected void resumeGame() {
        // Clears the form first so form-hidden hooks run, then sets screenState 3 explicitly
        // because setForm(null) leaves it unchanged.
        setForm(null);
        gameScreen.showNotify();
        phase = modePlay;
        screenState = 3;
        GameScreen.requestSound();
    }

    public void paint() {
        // Resets any translation left by earlier drawing so every screen draws from the origin.
        GraphicsWrapper g = MidpUtil.getGraphics();
        int zero = g.getTranslateX();
        g.translate(-zero, -g.getTranslateY());
        switch (screenState) {
        case 1:
            screenWidth = MidpUtil.getDisplayWidth();
            screenHeight = MidpUtil.getDisplayHeight();
            paintSplash();
            break;
        case 2:
            paintForm(currentForm);
            // In demo mode a label is drawn at the top right unless the form has flag bit 8 set.
            if (demoMode && currentForm != null &&
                (currentForm.flags & 8) == 0) {
                BitmapFont.drawString(4, "DEMO", screenWidth - 2, 0, 24);
            }
            break;
        case 3:
            gameScreen.renderFrame();
            break;
        case 4:
            paintLoadingScreen();
            break;
        case 5:
            paintOrientationNotice();
            break;
        case 6:
            paintInterrupted(currentForm);
            break;
        default:
            break;
        }
        // Cheat overlay: a 'C' while debug is on, then the digits typed so far, drawn in green in
        // the top-left corner.
        if (cheatMode) {
            int len = 0;
            char[] chs = MathUtil.numberBuffer;
            if (GameMenuScreen.showDebug) {
                chs[len++] = 'C';
            }
            if (codeEntry) {
                chs[len++] = '\f';
                // Each entered digit takes 4 bits of codeBits
                int shift = 4 * codeLength - 4;
                for (int i = 0; i < codeLength; i++) {
                    int v = codeBits >> shift & 15;
                    chs[len++] = (char) (48 + v);
                    shift -= 4;
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(65280);
            g.drawFontChars(0, chs, 0, len, 0, 12, 0);
        }
    }

    public void setForm(TextPanel f) {
        // currentForm is null while onFormHidden runs, so the hook sees no current form; showing a
        // form during gameplay switches paint from the game frame to form drawing.
        if (currentForm == f) {
            return;
        }
        TextPanel old = currentForm;
        currentForm = null;
        if (old != null) {
            onFormHidden(old);
        }
        if (f != null) {
            onFormShown(f);
            currentForm = f;
            if (screenState == 3) {
                screenState = 2;
            }
            currentForm.updateIcons();
        }
    }

    protected void onFormHidden(TextPanel f) {
    }

    protected void onFormShown(TextPanel f) {
    }

    public static TextPanel createMenuForm(int top) {
        // Width is screen width minus 20, centred by offsetX at half the width; heightLimit is
        // fixed here so paintForm does not lay the form out again.
        int h = MathUtil.computeBottomOffset(top, 30);
        TextPanel panel = new TextPanel(screenWidth - 20, h);
        panel.offsetX = screenWidth / 2;
        panel.anchor = 17;
        panel.offsetY = top;
        panel.heightLimit = panel.height;
        panel.flags = 32;
        panel.listener = instance;
        return panel;
    }

    public static Item createMessageItem(int idx,
        String[] menuLabels) {
        Item item = new Item(0, idx);
        item.flags2 = 0;
        item.flags = 1;
        item.texts = menuLabels;
        return item;
    }

    public static Item createMessageItemById(int i) {
        Item item = new Item(0, messages[i]);
        item.flags2 = 0;
        item.flags = 1;
        return item;
    }

    public static Item createTextItem(String str) {
        Item item = new Item(0, str);
        item.flags2 = 0;
        item.flags = 1;
        return item;
    }

    /**
     * Builds a command item (type 3) carrying the panel it leads to in content.
     */
    public static Item newCommand(int i, TextPanel f) {
        Item item = new Item(3, i);
        item.content = f;
        return item;
    }

    protected TextPanel createSoundPrompt(TextPanel f) {
        // Saves sound setting 1 into savedSoundLevel and mutes it while the prompt is up; flag bit
        // 8192 makes action A exit from this dialog.
        savedSoundLevel = getSoundLevel(1);
        setSoundLevel(1, 0);
        Item item = newCommand(67, f);
        item.style = 1;
        TextPanel dialog =
            createDialogForm(item, f, messages[78], -1);
        dialog.flags |= 8192;
        return dialog;
    }

    protected TextPanel createPromptForm(String msg, Item leftSoft,
        Item rightSoft) {
        int pageH = MathUtil.computeBottomOffset(10, 33);
        TextPanel warning = new TextPanel(screenWidth - 20, pageH);
        warning.flags |= 16;
        warning.offsetX = screenWidth >> 1;
        warning.offsetY = 10;
        warning.anchor = 17;
        warning.appendText(msg);
        int msgHeight = 0;
        int size = warning.items.size();
        // Message height is the sum of each item's y plus its height.
        for (int i = 0; i < size; i++) {
            Item it = (Item) warning.items.elementAt(i);
            if (it != null) {
                msgHeight += it.y + it.getHeight();
            }
        }
        if (msgHeight < warning.height) {
            warning.offsetY = screenHeight - msgHeight >> 1;
        }
        warning.leftCommand = leftSoft;
        warning.rightCommand = rightSoft;
        warning.reset();
        warning.listener = this;
        return warning;
    }

    protected TextPanel createDialogForm(Item item, TextPanel f,
        String msg, int extraFlags) {
        Item rs = null;
        if (f != null) {
            rs = newCommand(68, f);
        }
        TextPanel warning = createPromptForm(msg, item, rs);
        if (extraFlags != -1) {
            warning.extraFlags = extraFlags;
        }
        return warning;
    }

    protected TextPanel createWarnForm(Item item, TextPanel f,
        String msg, int extraFlags) {
        Item rs = null;
        if (f != null) {
            rs = newCommand(66, f);
        }
        TextPanel warning = createPromptForm(msg, item, rs);
        warning.extraFlags = extraFlags;
        return warning;
    }

    public static final int imageWidth(int idx) {
        return images[idx].getWidth();
    }

    public static final int imageHeight(int idx) {
        return images[idx].getHeight();
    }

    protected TextPanel createDefaultForm() {
        return createItemForm(0);
    }

    protected TextPanel createItemForm(int top) {
        // Left-aligned panel 10 px in from the edge and 10 + top from the top, with its height
        // leaving room at the bottom as computed by computeBottomOffset.
        int h = MathUtil.computeBottomOffset(10 + top, 36);
        TextPanel panel = new TextPanel(screenWidth - 20, h);
        panel.flags = 264;
        panel.anchor = 20;
        panel.offsetX = 10;
        panel.offsetY = 10 + top;
        panel.defaultStyle = 3;
        return panel;
    }

    public static TextPanel createHeaderForm(int top) {
        // Like createItemForm but reserves one extra line of style-3 text at the bottom.
        int h = MathUtil.computeBottomOffset(10 + top,
            36 + BitmapFont.getLineHeight(3));
        TextPanel panel = new TextPanel(screenWidth - 20, h);
        panel.flags = 8388864;
        panel.anchor = 20;
        panel.offsetX = 10;
        panel.offsetY = 10 + top;
        panel.defaultStyle = 3;
        return panel;
    }

    protected TextPanel createTitledForm(Item item, int titleIndex) {
        TextPanel panel = createDefaultForm();
        panel.rightCommand = item;
        panel.appendText(messages[titleIndex]);
        return panel;
    }

    protected TextPanel createAboutForm(Item leftMenu) {
        // A new panel is built on each call and kept in aboutForm; the version line appears only
        // when the version property exists.
        aboutForm = createItemForm(40);
        aboutForm.flags |= 524288;
        aboutForm.anchor = 17;
        aboutForm.extraFlags = 9;
        aboutForm.offsetX = screenWidth / 2;
        aboutForm.rightCommand = leftMenu;
        if (demoMode) {
            aboutForm.appendText("DEMO");
        }
        aboutForm.appendText(messages[145]);
        String version = MidpUtil.getMidletVersion();
        if (version != null) {
            aboutForm.appendText("");
            aboutForm.appendText(messages[147] + ": " + version);
        }
        aboutForm.appendText("");
        aboutForm.appendText(messages[146]);
        return aboutForm;
    }

    protected TextPanel createHelpForm(Item leftMenu) {
        // The help menu panel is built once and its commands are set again on every call.
        if (helpMenuForm == null) {
            helpMenuForm = createMenuForm(90);
        }
        helpMenuForm.extraFlags = 8;
        helpMenuForm.rightCommand = leftMenu;
        return helpMenuForm;
    }

    public TextPanel createCenteredForm(int top) {
        // An item form re-centred horizontally with the same anchor value 17 and half-width
        // offsetX as createMenuForm.
        centeredForm = createItemForm(top);
        centeredForm.anchor = 17;
        centeredForm.offsetX = screenWidth / 2;
        return centeredForm;
    }

    protected TextPanel createControlsForm(TextPanel f) {
        return null;
    }

    protected void paintInterrupted(TextPanel f) {
    }

    protected void paintBackground(TextPanel f) {
    }

    protected TextPanel loadFormText(TextPanel f, int formIndex,
        int sectionIndex) {
        String langSuffix = null;
        if (langCodes == null) {
            langSuffix = "/l18n";
        } else {
            langSuffix = "/l18n__" + langCodes[langIndex];
        }
        DataReader resource = MidpUtil.openResource(langSuffix);
        if (resource == null) {
            return f;
        }
        resource.skipBytes(resource.readUnsignedShort());
        resource.skipBytes(resource.readUnsignedShort());
        resource.readShort();
        for (int j = 0; j < formIndex; j++) {
            int m = resource.readShort();
            for (int k = 0; k < m; k++) {
                resource.readUTF();
            }
        }
        loadFormStrings(f, resource, sectionIndex);
        if (resource != null) {
            resource.close();
            resource = null;
        }
        return f;
    }

    protected TextPanel loadFormStrings(TextPanel f, DataReader resource,
        int stringIndex) {
        if (resource == null) {
            return f;
        }
        int count = resource.readShort();
        String text = "";
        if (stringIndex < count) {
            for (int i = 0; i < stringIndex; i++) {
                resource.readUTF();
            }
            text = resource.readUTF();
        }
        setFormText(f, text);
        f.reset();
        return f;
    }

    protected void setFormText(TextPanel f, String text) {
        f.appendText(text);
    }

    protected Item getFormItem(TextPanel f, int section) {
        return null;
    }

    protected TextPanel createLanguageForm() {
        // One item per language, showing its flag image or, when the image is missing, its code;
        // style keeps the language index so the selection handler can know which one was picked.
        TextPanel langForm2 = createMenuForm(40);
        langForm2.flags |= 4096;
        for (int i = 0; i < langCount; i++) {
            ImageWrapper flag =
                MidpUtil.loadImage(0, "/lp__" + langCodes[i]);
            MidpUtil.check(flag != null, "GMain.createLangForm");
            Item item;
            if (flag != null) {
                item = langForm2.addItem(new Item(0, flag));
            } else {
                item = langForm2.addItem(new Item(0, langCodes[i]));
            }
            item.y = 4;
            item.style = (byte) i;
        }
        langForm2.leftCommand = new Item(3, 69);
        langForm2.listener = this;
        langForm2.updateIcons();
        langForm2.reset();
        langForm2.extraFlags = -1;
        return langForm2;
    }

    protected TextPanel createMainForm() {
        return createSoundPrompt();
    }

    protected void paintForm(TextPanel f) {
        // Forms whose heightLimit is negative are laid out on first paint.
        if (f == null) {
            return;
        }
        if (f.heightLimit < 0) {
            layoutForm(f);
        }
        paintBackground(f);
        GraphicsWrapper g = MidpUtil.getGraphics();
        g.setClip(0, 0, screenWidth, screenHeight);
        f.paint(g);
        int zero = g.getTranslateX();
        g.translate(-zero, -g.getTranslateY());
    }

    protected void layoutForm(TextPanel form) {
        form.heightLimit = form.height;
        form.reset();
    }

    public void drawScrollArrows(TextPanel f, boolean hasNext,
        boolean hasPrevious, boolean hasPreviousPage,
        boolean hasNextPage, int x, int y) {
    }

    public void loadRecord(int slot) {
        // A missing record passes a null buffer, so readRecord must set defaults for that case.
        byte[] record = MidpUtil.readRecord(slot);
        DataBuffer buffer = null;
        if (record != null) {
            buffer = new DataBuffer();
            buffer.wrap(record, 0, record.length);
        }
        readRecord(slot, buffer);
    }

    public void saveRecord(int slot) {
        // Records are serialised into a 1024-byte buffer and only the bytes up to the buffer
        // position are stored, so writeRecord must stay within bufferSize.
        DataBuffer buffer = new DataBuffer();
        byte[] data = new byte[bufferSize];
        buffer.wrap(data, 0, data.length);
        writeRecord(slot, buffer);
        MidpUtil.writeRecord(slot, data, buffer.getPosition());
    }

    protected void readRecord(int slot, DataBuffer buffer) {
    }

    protected void writeRecord(int slot, DataBuffer buffer) {
    }

    protected void reloadLanguage() {
        // Uses plain "/l18n" when no language list exists, otherwise the selected language's
        // resource; afterwards the current form's icons are refreshed for the new text.
        String langSuffix = null;
        if (langCodes == null) {
            langSuffix = "/l18n";
        } else {
            langSuffix = "/l18n__" + langCodes[langIndex];
        }
        DataReader resource = MidpUtil.openResource(langSuffix);
        if (resource != null) {
            readLanguageTable(resource);
            if (resource != null) {
                resource.close();
                resource = null;
            }
        }
        TextPanel f = currentForm;
        if (f != null) {
            f.updateIcons();
        }
    }

    protected void readLanguageTable(DataReader resource) {
        // Reads a short, then the frame count; existing frame slots are cleared before loading so
        // frames from a previous language do not remain.
        resource.readShort();
        int numFrames = resource.readUnsignedShort();
        if (numFrames != 0) {
            if (cachedImages == null || cachedImages.length < numFrames) {
                cachedImages = new ImageWrapper[numFrames];
                cachedFlags = new byte[numFrames];
            }
            for (int i = 0; i < numFrames; i++) {
                cachedImages[i] = null;
                cachedFlags[i] = 0;
            }
            MathUtil.loadFrames(resource, cachedImages, cachedFlags,
                numFrames);
        }
        resource.readShort();
        readGameData(resource);
    }

    protected void readGameData(DataReader resource) {
    }

    public static String[] readMessages(String[] old,
        DataReader resource) {
        String[] messages2 = MathUtil.readStringArray(resource);
        if (old == null) {
            old = messages2;
        } else {
            MidpUtil.check(old.length == messages2.length,
                "illegal messages: old=" + old.length + " new=" +
                    messages2.length);
            for (int i = 0; i < messages2.length; i++) {
                old[i] = messages2[i];
            }
        }
        return old;
    }

    protected void handleFormKey(TextPanel f, int code) {
        if (f == null) {
            return;
        }
        // Paged forms turn pages with right/6 and left/4: from page 1 of 3, right moves to page 2
        // and clears hasNextPage. Other keys, and every key on unpaged forms, go to the form.
        if (f.pages != null) {
            if (code == MidpUtil.KEY_RIGHT_ARROW || code == MidpUtil.KEY_LEFT_ARROW ||
                code == MidpUtil.KEY_NUM4 || code == MidpUtil.KEY_NUM6) {
                if (code == MidpUtil.KEY_RIGHT_ARROW || code == MidpUtil.KEY_NUM6) {
                    if (f.hasNextPage) {
                        f.hasPreviousPage = true;
                        if (++f.pageIndex == f.pages.length - 1) {
                            f.hasNextPage = false;
                        } else {
                            f.hasNextPage = true;
                        }
                    }
                } else if (f.hasPreviousPage) {
                    f.hasNextPage = true;
                    if (--f.pageIndex == 0) {
                        f.hasPreviousPage = false;
                    } else {
                        f.hasPreviousPage = true;
                    }
                }
                f.items = f.pages[f.pageIndex];
                f.reset();
            } else {
                f.keyPressed(code);
            }
        } else {
            f.keyPressed(code);
        }
    }

    protected static boolean requestScreen(int action) {
        // Returns false while the loading screen is already shown; otherwise records the action,
        // switches to the menu phase with the loading screen, and repaints before returning true.
        if (screenState != 4) {
            pendingScreen = action;
            phase = modeMenu;
            screenState = 4;
            MidpUtil.repaintAndWait();
            return true;
        }
        return false;
    }

    protected void refreshScreen() {
        // Draws the loading screen once and restores the previous state; skipped while the
        // orientation notice is shown.
        int oldState = GameCanvas.screenState;
        if (GameCanvas.screenState != 5) {
            GameCanvas.screenState = 4;
            MidpUtil.repaintAndWait();
            GameCanvas.screenState = oldState;
        }
    }

    protected void paintLoadingScreen() {
    }

    protected void onPaintOverlay() {
    }

    protected void onPaintExtra() {
    }

    protected boolean runCode(int code, int length) {
        return true;
    }

    protected boolean runInput(int value, int length) {
        return true;
    }

    protected TextPanel createSoundPrompt() {
        return createSoundPrompt(gameForm);
    }

    protected abstract TextPanel createGameForm();

    protected abstract TextPanel createOverlayForm();

    protected abstract void onCommand(Item item, TextPanel f);

    protected void onFormAction(TextPanel f, Item item,
        int action) {
    }

    protected abstract void onFormLinked(TextPanel f, Item soft1,
        Item soft2);

    protected void openLink(String url) {
        MidpUtil.openUrlAndExit(url);
    }

    // Values of the form "jad:<property>[|<prefix>]" are taken from the application properties
    private static String resolveUrl(String p1) {
        // With "jad:K|fmt" the result is fmt + "&url=" + the encoded value of property K, or the
        // raw value if that is over 128 characters; with no '|' or an empty part after it, the
        // property value itself is returned; a missing property gives null.
        if (!p1.startsWith("jad:")) {
            return p1;
        }
        p1 = p1.substring("jad:".length());
        int index = p1.lastIndexOf(124);
        if (index == -1 ||
            p1.substring(index + 1).trim().length() == 0) {
            return MidpUtil.getAppProperty2(index == -1 ? p1
                : p1.substring(0, index));
        }
        String prefix = p1.substring(0, index);
        String format = p1.substring(index + 1);
        String value = MidpUtil.getAppProperty2(prefix);
        if (value == null) {
            return null;
        }
        String encodeUrl = null;
        if ((encodeUrl =
            new StringBuffer().append(format).append("&url=").append(urlEncode(value)).toString()).length() > 128) {
            return value;
        }
        return encodeUrl;
    }

    private static String urlEncode(String prop) {
        // Space becomes '+', letters, digits, '-', '_' and '.' are kept, and anything else becomes
        // '%' followed by the hex digits of its char code, so '/' (47) gives '%' with 2 and f.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < prop.length(); i++) {
            char c = prop.charAt(i);
            if (c == ' ') {
                sb.append("+");
            } else if ((c >= '0' && c <= '9') ||
                (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                sb.append(c);
            } else if (c == '-' || c == '_' || c == '.') {
                sb.append(c);
            } else {
                sb.append("%");
                sb.append(MathUtil.toRadixString(c, 16));
            }
        }
        return sb.toString();
    }

    public void sizeChanged(int w, int h) {
        // Height 0 shows the orientation notice, wrapping message 152 when loaded or a fixed
        // English line, and saves phase and state; a nonzero height while the notice is shown
        // restores them and the screen size.
        MidpUtil.incrementCounter("sizeChange w=" + w + " ,h=" + h);
        if (h == 0) {
            // Repeated zero-height events keep the first saved state instead of overwriting it
            // with the notice's own state.
            if (screenState == 5) {
                return;
            }
            String str = "Orientation not supported";
            if (messages != null && messages[152] != null) {
                str = messages[152];
            }
            orientationLines = BitmapFont.wrapText(2, str, w);
            savedPhase = phase;
            savedState = screenState;
            phase = modeOrientation;
            screenState = 5;
            GameCanvas2.clearBuffer();
            GameCanvas.screenWidth = w;
            GameCanvas.screenHeight = h;
            MidpUtil.repaintAndWait();
        } else if (screenState == 5) {
            phase = savedPhase;
            screenState = savedState;
            GameCanvas2.clearBuffer();
            GameCanvas.screenWidth = w;
            GameCanvas.screenHeight = h;
        }
    }

    private void paintOrientationNotice() {
        int w = MidpUtil.getDisplayWidth();
        int h = MidpUtil.getDisplayHeight();
        GraphicsWrapper g = MidpUtil.getGraphics();
        g.setColor(0);
        g.setClip(0, 0, w, h);
        g.fillRect(0, 0, w, h);
        if (orientationLines == null) {
            return;
        }
        // Lines are centred as a block: 3 lines of 12 px on a 320 px screen start at y 142.
        int lineH = MidpUtil.getFontHeight(2);
        int cx = w / 2;
        int cy = (h - lineH * orientationLines.length) / 2;
        g.setColor(16777215);
        for (int j = 0; j < orientationLines.length; j++) {
            g.drawFontString(2, orientationLines[j], cx, cy, 17);
            cy += lineH;
        }
    }

    public static void setSoundLevel(int type, int level) {
        // For type 1, zero stops all sound; a nonzero level sets the volume and, when sound was
        // off and gameState is 0, starts sound 0.
        byte oldLevel = volumes[type];
        volumes[type] = (byte) level;
        if (type == 1) {
            if (level == 0) {
                SoundManager.stopAll();
            } else {
                SoundManager.setVolume(level);
                if (GameScreen.gameState == 0 && oldLevel == 0) {
                    SoundManager.play(0);
                }
            }
        }
        // Type 2 changes only act while sound is on: leaving 1 for 0 or 2 in gameState 0 starts
        // sound 0, and entering 1 from 0 or 2 stops all sound.
        if (type == 2 && volumes[1] > 0) {
            if (oldLevel == 1 &&
                (level == 0 || level == 2) &&
                GameScreen.gameState == 0) {
                SoundManager.play(0);
            }
            if (level == 1 && (oldLevel == 0 || oldLevel == 2)) {
                SoundManager.stopAll();
            }
        }
    }

    public static final byte getSoundLevel(int type) {
        return volumes[type];
    }

    private boolean checkLicense() {
        // The check runs only when an mrc URL was configured; otherwise the result is true.
        licenseChecked = mrcUrl != null;
        boolean ok = true;
        if (licenseChecked) {
            ok = false;
            DataReader s1 = MidpUtil.openDataStream(mrcUrl);
            if (s1 != null) {
                byte[] data = new byte[10];
                int read = 0;
                int len = 0;
                // Reads at most 10 bytes of the reply; the license counts as valid only when the
                // trimmed text is "valid", and the result is shown in a blocking alert either way.
                for (int b = 0; (b = s1.readByte()) != -1 &&
                    read < data.length; read++) {
                    data[read] = (byte) b;
                }
                String res = new String(data, 0, read);
                if (res.trim().equals("valid")) {
                    ok = true;
                }
                if (s1 != null) {
                    s1.close();
                    s1 = null;
                }
                alert("License: " + res);
            } else {
                alert("License: connection failed");
            }
        }
        return ok;
    }

    public static void alert(String msg) {
        // Wraps the message to the screen width minus 30 and blocks, redrawing every 333 ms, until
        // keyPressed clears alertWaiting; key events therefore have to be delivered while this
        // loops.
        int width = MidpUtil.getDisplayWidth() - 30;
        alertText = BitmapFont.wrapText(2, msg, width);
        alertShowing = true;
        alertWaiting = true;
        do {
            GraphicsWrapper g = MidpUtil.getGraphics();
            paintAlert(g);
            GameCanvas2.repaintAndWait();
            MidpUtil.pause(333);
        } while (alertWaiting);
        alertShowing = false;
    }

    public static void paintAlert(GraphicsWrapper g) {
        if (g == null) {
            return;
        }
        // White screen with black lines at twice the font height starting at y 15, and "OK" near
        // the bottom-left corner.
        int W = MidpUtil.getDisplayWidth();
        int H = MidpUtil.getDisplayHeight();
        g.setClip(0, 0, W, H);
        g.setColor(16777215);
        g.fillRect(0, 0, W, H);
        g.setColor(0);
        int dy = MidpUtil.getFontHeight(2) * 2;
        int y = 15;
        if (alertText != null) {
            for (int line = 0; line < alertText.length; line++) {
                g.drawFontString(2, alertText[line], 15, y, 20);
                y += dy;
            }
        }
        g.drawFontString(2, "OK", 4, H - 4, 36);
    }
}
