import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host (each test class runs in a fresh JVM)
 * and presses keys through its canvas.
 */
final class Host {

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet with the host options given, e.g. "--rms", "memory". */
    static void start(String... options) {
        // The flag comes first and the MIDlet class last: start("--rms", "memory") gives
        // [--usesystemclassloader, --rms, memory, PlatformMIDlet].
        String[] args = new String[options.length + 2];
        args[0] = "--usesystemclassloader";
        System.arraycopy(options, 0, args, 1, options.length);
        args[args.length - 1] = "PlatformMIDlet";
        Headless.main(args);
    }

    /**
     * Polls every 20 ms. After 30 s it fails with an AssertionError naming what it waited for.
     */
    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Only true when a form is shown in screen state 2 and its flags include the bit given.
     */
    static boolean showing(int formFlag) {
        TextPanel form = GameCanvas.currentForm;
        return GameCanvas.screenState == 2 && form != null && (form.flags & formFlag) != 0;
    }

    /** Presses and releases a device key (as GameCanvas2.mapKey reads it), then lets frames pass. */
    static void press(int keyCode) throws InterruptedException {
        GameCanvas2.instance.keyPressed(keyCode);
        // The 150 ms pauses let at least one frame see the key down and another see it up.
        Thread.sleep(150);
        GameCanvas2.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Types a hidden code: #, the digits, *. */
    static void code(String digits) throws InterruptedException {
        press('#');
        for (int i = 0; i < digits.length(); i++) {
            // Each digit is sent as its character code.
            press(digits.charAt(i));
        }
        press('*');
    }

    /** Holds a key down for the time given. */
    static void hold(int keyCode, int millis) throws InterruptedException {
        GameCanvas2.instance.keyPressed(keyCode);
        Thread.sleep(millis);
        GameCanvas2.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Presses the attack key, then a second key while the swing is still in its first half. */
    static void attackThen(int keyCode) throws InterruptedException {
        GameCanvas2.instance.keyPressed('5');
        Thread.sleep(150);
        GameCanvas2.instance.keyPressed(keyCode);
        Thread.sleep(300);
        GameCanvas2.instance.keyReleased(keyCode);
        Thread.sleep(300);
    }

    /** Moves the focus on the current form to the entry labelled with the message given and selects it. */
    static void choose(int message) throws InterruptedException {
        focus(message);
        press('5');
    }

    /**
     * At most 12 presses. Each step moves toward the last entry carrying the label. If the label
     * is missing, the target is -1, the presses go up, and the check after the loop throws.
     */
    static void focus(int message) throws InterruptedException {
        TextPanel form = GameCanvas.currentForm;
        for (int i = 0; i < 12 && !labelled(form.focused, message); i++) {
            int target = -1;
            for (int j = 0; j < form.items.size(); j++) {
                if (labelled((Item) form.items.elementAt(j), message)) {
                    target = j;
                }
            }
            press(target < form.items.indexOf(form.focused) ? '2' : '8');
        }
        if (!labelled(form.focused, message)) {
            throw new AssertionError("no entry " + message);
        }
    }

    static boolean gameThreadAlive() {
        // The game thread is found by a GameCanvas2.run frame on any thread's stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameCanvas2") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts of the current form's entries, one per line. */
    static String texts() {
        StringBuffer texts = new StringBuffer();
        for (int i = 0; i < GameCanvas.currentForm.items.size(); i++) {
            Item item = (Item) GameCanvas.currentForm.items.elementAt(i);
            // Entries of content type 3 hold a message index in value; entries with other non-text
            // content give empty lines.
            texts.append(item.content instanceof String ? (String) item.content
                    : item.contentType == 3 ? GameCanvas.messages[item.value] : "").append('\n');
        }
        return texts.toString();
    }

    static boolean labelled(Item item, int message) {
        return item.contentType == 3 ? item.value == message : GameCanvas.messages[message].equals(item.content);
    }

    /** Boots with a fresh memory record store (and the descriptor's properties) to the main menu. */
    static void boot() throws InterruptedException {
        // The memory store starts each boot with no saved progress.
        start("--rms", "memory", "--propertiesjad", "game.jad");
        firstRun();
    }

    /** From the main menu: Settings, the tutorial option off, Back; the focus back on Play. */
    static void tutorialOff() throws InterruptedException {
        choose(7);
        waitFor("the settings", () -> showing(0x10000));
        // Two steps down reach the tutorial option, so this depends on the order of the settings.
        press('8');
        press('8');
        press('5');
        // volumes[4] holds the tutorial option.
        waitFor("the tutorial option off", () -> GameCanvas.volumes[4] == 0);
        press('p');
        waitFor("the main menu", () -> GameCanvas.currentForm == GameCanvas.gameForm);
        // Leaves the focus on Play, so the next 5 starts a game.
        focus(2);
    }

    /** Waits for a level's intro text, starts play with 5 and answers its first dialog. */
    static void enterLevel() throws InterruptedException {
        waitFor("the level intro", () -> GameScreen.gameState == 2 && GameCanvas.screenState == 3);
        press('5');
        waitFor("the level's dialog", () -> GameScreen.activeMessage == 146);
        // the script that opens the dialog clears the keys in the same frame
        Thread.sleep(200);
        press('5');
        waitFor("play", () -> GameScreen.gameState == 1 && GameScreen.activeMessage == -1
                && !GameScreen.scriptsWaiting);
        // the script that waited for the key clears the keys on its next frame
        Thread.sleep(300);
    }

    /** Pause, Quit, Yes: back to the main menu. */
    static void quitLevel() throws InterruptedException {
        press('p');
        waitFor("the pause menu", () -> GameCanvas.currentForm == GameCanvas.menuForm);
        choose(36);
        press('q');
        waitFor("the main menu", () -> GameCanvas.currentForm == GameCanvas.gameForm);
    }

    /** The text of the description box under a list (achievements, chapters). */
    static String box() {
        StringBuffer box = new StringBuffer();
        for (int i = 0; i < GameMenuScreen.descriptionLines.length; i++) {
            box.append(i > 0 ? " " : "").append(GameMenuScreen.descriptionLines[i]);
        }
        return box.toString();
    }

    /** From the main menu, tutorial off: plays levels 0 and 1 to their exits and goes on with 5. */
    static void finishTwoLevels() throws InterruptedException {
        tutorialOff();
        press('5');
        for (int level = 0; level < 2; level++) {
            enterLevel();
            walkToExit();
            press('5');
        }
    }

    /** Walks east to the level's exit; the level ends. */
    static void walkToExit() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Half-second holds until play ends or 30 s pass; the wait below reports a level that
        // never ends.
        while (GameScreen.gameState == 1 && System.currentTimeMillis() < end) {
            hold('6', 500);
        }
        // the end of the last level (99) goes on to the menus without a key
        waitFor("the level's end", () -> GameScreen.gameState == 5 || GameScreen.levelNumber == 99);
    }

    /** A first run: picks the second language from the list, answers No to sound, main menu. */
    static void firstRun() throws InterruptedException {
        waitFor("the language list", () -> showing(4096));
        // One step down picks the second language, which tests rely on as langIndex 1.
        press('8');
        press('5');
        waitFor("the sound prompt", () -> showing(8192));
        press('p');
        waitFor("the main menu", () -> GameCanvas.currentForm == GameCanvas.gameForm);
    }

    /**
     * Starts with the file record store of the given emulator id and the descriptor given (game.jad
     * if none): a first run goes on to the main menu, any other start prints its first screen's
     * texts. Then exits.
     */
    public static void main(String[] args) throws InterruptedException {
        // Used by DemoTest as a second start over the same file record store.
        start("--rms", "file", "--id", args[0], "--propertiesjad", args.length > 1 ? args[1] : "game.jad");
        waitFor("the first screen", () -> GameCanvas.screenState == 2 && GameCanvas.currentForm != null);
        if (showing(4096)) {
            firstRun();
        } else {
            System.out.println(texts());
        }
        // Exits explicitly, with code 0, which DemoTest checks.
        System.exit(0);
    }
}
