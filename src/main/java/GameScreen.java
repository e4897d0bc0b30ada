/**
 * Base class for game screens; nearly all of its state is static, so the view, tile layers,
 * player, key mask, message panel and cheat menu are shared across instances. updateFrame runs the
 * onBeforeUpdate hook, plays a queued sound, repaints and sleeps toward a 71 ms period, and
 * returns true once exitReason is set. renderFrame then runs the onUpdate and onRender hooks that
 * subclasses override. keyPressed turns keys into keyMask bits or pauses the game, while
 * handleMenuKey and handleCheatKey drive the message panel and the debug menu. loadLevelData fills
 * the level, tutorial and arena tables from a stream, and the draw helpers paint the HUD,
 * nine-slice frames and message boxes.
 */
public abstract class GameScreen {

    private static final int MODE_NONE = 0;
    /**
     * Frame period in milliseconds that updateFrame sleeps toward. The sleep is this budget minus
     * the frame's measured work and the previous oversleep, and it never exceeds this value.
     */
    private static final int FRAME_MS = 71;
    private static final int MAX_TICKS = 125;
    private static final int MIN_STEP = 2;
    public static final int ACTION_NONE = 0;
    public static final int ACTION_LEFT = 1;
    public static final int ACTION_RIGHT = 2;
    public static final int ACTION_UP = 3;
    public static final int ACTION_DOWN = 4;
    public static final int ACTION_FIRE = 5;
    public static final int ACTION_SPECIAL = 6;
    public static final int ACTION_PAUSE = 7;
    public static final int ACTION_MENU = 8;
    public static final int ACTION_EXTRA = 9;
    /**
     * Bit that keyToFlag returns for the up keys. The other keys use the distinct powers of two
     * from 2 to 512, so several held keys can share keyMask.
     */
    public static final int BUTTON_FLAG = 16;
    /**
     * isVisibleX checks bounds only while this is 0 or 1; any other value makes it report every x
     * as visible.
     */
    static int cameraMode;
    static int cameraSpeed;
    static int cameraNode;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraStep;
    static int hintTicks;
    static int hintImage;
    static int followMode;
    static int nextFollowMode;
    /**
     * Set by the cheat level page: flat level entries count from 0, tutorials from 100 and the
     * arena is 200. The statistics page shows it.
     */
    static int levelNumber;
    /**
     * Count of level entries over all groups, rebuilt by loadLevelData; it numbers the default
     * level names and sizes GameMenuScreen.levelHints.
     */
    static int levelCounter;
    /**
     * Number of level groups read by loadLevelData, which is the outer length of each level table.
     */
    static int levelCount;
    static short maxEnergy = 0;
    static short maxHealth = 0;
    static boolean levelLoaded = false;
    static int pendingRequest;
    /**
     * Sleep requested for the current frame; it is negative when the frame ran over its budget.
     */
    int frameDelay;
    int frameStartTime;
    /**
     * Milliseconds between the end of the previous updateFrame and frameStartTime, covering
     * everything run between the two calls, the repaint included.
     */
    int frameWork;
    int oversleepMs;
    /**
     * Set at the end of updateFrame and by showNotify; the next frame's work is measured from it.
     */
    int lastFrameTime;
    /**
     * Running total of milliseconds by which frames exceeded the budget.
     */
    int overrunMs;
    static int keyCode;
    /**
     * Bits from keyToFlag for the keys pressed since the last release; keyReleased clears all of
     * them at once.
     */
    static int keyMask;
    static int lastKey;
    /**
     * While true, keyPressed drops every key except C and A unless a message or menu is open, and
     * the clamp methods return their input unchanged.
     */
    static boolean inputLocked = false;
    /**
     * Nonzero ends the level: updateFrame returns true while it is set, until clearPending zeroes
     * it. keyPressed sets 2 when C or A is pressed in state 6.
     */
    static int exitReason;
    static boolean paused;
    /**
     * Play state read by keyPressed, drawHud and the cheat menu: 0 after resetGame, 1 in play, 9
     * in the cheat menu, while 6 and 11 change how C, A and B act.
     */
    static int gameState;
    /**
     * Single queued sound id, -1 for none; flushSound plays it at the next unpaused updateFrame,
     * and a newer request before then replaces it.
     */
    static int soundToPlay = -1;
    static int viewLeft;
    static int viewTop;
    static int viewWidth;
    /**
     * Half sizes round up: widths of both 175 and 176 give 88.
     */
    static int viewHalfWidth;
    static int viewHeight;
    static int viewHalfHeight;
    /**
     * Tile layers: loadLayers fills mainLayer and smallLayer, sizeChanged resizes mainLayer,
     * layerC and layerD, and resetGame drops all four.
     */
    static TileMap smallLayer;
    static int scrollX;
    static int scrollY;
    static TileMap mainLayer;
    /**
     * originX is the view's left edge in pixels for isVisibleX and clampX; loadLayers resets it
     * and the other offsets to 0.
     */
    static int originX;
    static int originY;
    static TileMap layerC;
    static int anchorX;
    static int anchorY;
    static TileMap layerD;
    static int offsetX;
    static int offsetY;
    /**
     * player must be set in state 1, because isAttackReady reads its state. playerModel supplies
     * the sprite extents that clampX and clampY use.
     */
    static Actor player;
    static Sprite playerModel;
    static int cursorX;
    static int cursorY;
    static int cursorMinX;
    static int cursorMinY;
    static int hitCooldown;
    static int stateFlags;
    static boolean blockedInput = false;
    static boolean scriptsWaiting = false;
    static int runningScripts = 0;
    /**
     * When set, drawHud always enters the overlay branch but clips it to zero height.
     */
    static boolean infiniteEnergy = false;
    static boolean comboQueued;
    static int idleCounter;
    static int backgroundColor;
    static short playerVariant;
    /**
     * Parallel tables indexed [group][entry] and filled by loadLevelData. When an entry has no
     * such property, the extra and small-map tables hold -1, the colour and variant tables hold 0,
     * and levelMap holds each entry's map byte.
     */
    static short[][] levelExtraB;
    static short[][] levelMap;
    static short[][] levelExtraA;
    static short[][] levelSmallMap;
    static int[][] levelColor;
    static short[][] levelVariant;
    static String[][] levelNames;
    /**
     * Same layout as the level tables, with one flat entry per tutorial.
     */
    static short[] tutorialExtraB;
    static short[] tutorialMap;
    static short[] tutorialExtraA;
    static short[] tutorialSmallMap;
    static int[] tutorialColor;
    static short[] tutorialVariant;
    static String[] tutorialNames;
    /**
     * Fields for a single arena. loadLevelData overwrites them for each arena it reads, so the
     * last one in the stream remains.
     */
    static short arenaExtraB;
    static short arenaMap;
    static short arenaExtraA;
    static short arenaSmallMap;
    static int arenaColor;
    static short arenaVariant;
    static String arenaName;
    /**
     * Three ints per event of the last arena read: the kind byte, then property 0 and property 1,
     * which stay 0 when absent.
     */
    static int[] bonusTasks;
    /**
     * Slot tables of 90 entries, addressed as slotBase * 15 + slot, so slotBase runs from 0 to 5
     * and slot from 0 to 14. A slotMessage of 0 ends a sequence in handleMenuKey.
     */
    static byte[] slotX = new byte[90];
    static byte[] slotFlags = new byte[90];
    static int[] slotMessage = new int[90];
    static int slotSequence = 1;
    static int[] bonusStats;
    static int[][] chapterStats;
    static int[] totalStats = new int[13];
    /**
     * The cheat level page zeroes levelStats before it restarts play.
     */
    static int[] levelStats = new int[14];
    /**
     * Index into GameCanvas.messages of the open message, or -1 when none is open;
     * drawMessagePanel and handleMenuKey do nothing while it is -1.
     */
    public static int activeMessage = -1;
    /**
     * Wrapped lines of the open message; lineOffset is the first line shown and visibleLines is
     * how many lines fit the panel.
     */
    public static String[] messageLines;
    public static int lineOffset = 0;
    public static int visibleLines;
    public static int lineScroll = 0;
    public static int menuLeft;
    public static int menuTop;
    public static int menuWidth;
    public static int menuHeight;
    public static int textWidth;
    public static int textX;
    public static int textY;
    public static int iconId;
    /**
     * At 0 the panel is passive and handleMenuKey ignores keys. openSlotMessage sets 1, while
     * openMessage takes the value from its caller.
     */
    public static int menuActive;
    /**
     * Passed to drawPanel as the frame image index; both open methods set it to 9.
     */
    public static int titleFont;
    public static int fontIndex;
    public static int lineHeight;
    /**
     * Slot within the current slotBase page that handleMenuKey moves to after the last page of a
     * message.
     */
    public static int selectedSlot;
    /**
     * -1 when the open message is not part of a slot sequence; openSlotMessage requires a value of
     * 0 or more.
     */
    public static int slotBase = -1;
    /**
     * Cheat menu state: cheatPage selects the page, cheatItem is the row on the root and sound
     * pages, cheatSelected the row on the level page, and scriptSelected the row on the script
     * pages.
     */
    static int cheatPage = 0;
    static int cheatScrollA = 0;
    static int cheatSelected = 0;
    static int scriptSelected = 0;
    static int cheatItem = 0;
    /**
     * The order must match the cases in handleCheatKey, because entry index n runs case n there.
     */
    static final String[] cheatMenuItems={"Get max health","Get max mana","Unlock attacks","Do special attack","Go to level",
                                         "Start script...","End arena wave","Unlock bonuses","Show frames and states","Clear RMS","Debug on/off",
                                          "Statistics","Sound","Fonts"};
    /**
     * Sprite indices that resetGame keeps and that loadUsedSprites always lists first.
     */
    private static final int[] keptSpriteIds = {1,2,3,4,5,10};
    /**
     * drawCheatMenu and handleCheatKey switch on the literal values of these pages.
     */
    static final int PAGE_ROOT=0;
    static final int PAGE_SLOT=1;
    static final int PAGE_LEVELS=2;
    static final int PAGE_SCRIPTS=3;
    static final int PAGE_STATS=4;
    static final int PAGE_EXTRA=5;
    static final int PAGE_SOUND=6;
    static final int PAGE_FONTS=7;
    static final int PAGE_LAST=PAGE_FONTS+1;
    static final int ROW_COUNT=3;
    static final int COL_COUNT=3;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int ALIGN_TOP = 3;
    public static final int ALIGN_BOTTOM = 4;

    /**
     * The parameter shadows the static field of the same name, so the field is written as
     * this.lastKey. C and A may pause the game, and B in state 6 starts state 4. Every other key,
     * and C or A when they don't pause, is OR-ed into keyMask through keyToFlag.
     */
    public void keyPressed(int lastKey) {
        // While input is locked, a key passes only if it is C or A, or if a message or menu is
        // open.
        if (inputLocked && activeMessage == -1 && menuActive == 0 && lastKey != MidpUtil.KEY_ACTION_C && lastKey != MidpUtil.KEY_ACTION_A) return;

        this.keyCode = lastKey;
        this.lastKey = keyCode;
        // States 2, 5 and 9 let C and A fall through to the mask, 6 only sets exitReason, 11
        // pauses on A alone, and every other state pauses because canExit returns true.
        if (this.keyCode == MidpUtil.KEY_ACTION_C || this.keyCode == MidpUtil.KEY_ACTION_A) {
            switch (gameState) {
                case 2:
                case 5:
                case 9:
                    break;
                case 6:
                    exitReason = 2;
                    break;
                case 11:
                    if (keyCode == MidpUtil.KEY_ACTION_A) {
                        paused = true;
                        // Zeroing the key state keeps the pausing key from also acting as game
                        // input.
                        this.keyCode = 0;
                        keyMask = 0;
                        return;
                    }
                    break;
                default:
                    if (canExit()) {
                        paused = true;
                        this.keyCode = 0;
                        keyMask = 0;
                        return;
                    }
            }
        }
        // B only acts in state 6. In any other state it adds nothing to keyMask, because the else
        // branch below is skipped.
        if (this.keyCode == MidpUtil.KEY_ACTION_B) {
            switch (gameState) {
                case 6:
                    gameState = 4;
                    ActorController.shakeOffset = GameCanvas.screenHeight;
                    // The 24 px meter is centred on the screen: with screenWidth 176 and originX 0
                    // it starts at x 76.
                    Effects.initMeter(originX + GameCanvas.screenWidth / 2 - 12, 0, 24, 0, 8, 8);
                    return;
                default:

            }
        } else {
            int flag = keyToFlag(this.keyCode);
            // Bits accumulate across keys pressed together: pressing 4 and then 2 gives 4 | 16 =
            // 20.
            this.keyMask |= flag;
        }

    }

    /**
     * Always true, so the default branch in keyPressed always pauses.
     */
    public static final boolean canExit(){
        return true;
    }

    // hides the menu form and makes the screen the running one
    public static void setScreen(TextPanel form, GameScreen screen) {
        GameCanvas.instance.setForm(form);
        GameCanvas.gameScreen = screen;
    }

    /**
     * When gameState is 1, no message is open and stateFlags bit 0 is clear, player is
     * dereferenced, so it must not be null then.
     */
    public static boolean isAttackReady() {
        // The attack icon shows only in active play (state 1) with no message open, stateFlags bit
        // 0 clear, a selected skill and player.state not equal to 4.
        return gameState == 1 && activeMessage == -1 && (GameScreen.stateFlags & 1) == 0 && (player.state != 4 && ActorController.selectedSkill != -1);
    }

    /**
     * Any release clears every key, even keys that are still held.
     */
    public void keyReleased(int key) {
        keyCode = 0;
        keyMask = 0;
    }

    /**
     * Maps a key code to one mask bit, or to 0 for keys not named here. Fire (5 or D) is 2, left
     * 4, right 8, up 16 and down 32, while keys 1, 3, 7 and 9 give 64, 128, 256 and 512.
     */
    private int keyToFlag(int key) {
        switch (key) {
            case MidpUtil.KEY_NUM2:
            case MidpUtil.KEY_UP_ARROW:
                return BUTTON_FLAG;
            case MidpUtil.KEY_NUM4:
            case MidpUtil.KEY_LEFT_ARROW:
                return 4;
            case MidpUtil.KEY_NUM5:
            case MidpUtil.KEY_ACTION_D:
                return 2;
            case MidpUtil.KEY_NUM3:
                return 128;
            case MidpUtil.KEY_NUM1:
                return 64;
            case MidpUtil.KEY_NUM6:
            case MidpUtil.KEY_RIGHT_ARROW:
                return 8;
            case MidpUtil.KEY_NUM8:
            case MidpUtil.KEY_DOWN_ARROW:
                return 32;
            case MidpUtil.KEY_NUM7:
                return 256;
            case MidpUtil.KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * The long clock is cut to int. Differences of two such values stay correct across wraparound
     * as long as they are under about 24 days.
     */
    private static int nowMillis() {
        return (int) MidpUtil.getTimeMillis();
    }

    /**
     * Dropping keys here keeps a key that is held when the screen hides from staying in keyMask.
     */
    protected void hideNotify() {
        GameScreen.paused = true;
        keyCode = 0;
        keyMask = 0;
    }

    /**
     * Resetting lastFrameTime keeps the hidden time from counting as work in the first frame back.
     */
    protected void showNotify() {
        keyCode = 0;
        keyMask = 0;
        GameScreen.paused = false;
        lastFrameTime = nowMillis();
    }

    /**
     * onBeforeUpdate runs even while paused; the sound, repaint and sleep steps run only when not
     * paused.
     */
    public boolean updateFrame() {
        onBeforeUpdate();
        if (!GameScreen.paused) {
            flushSound();
            MidpUtil.repaintAndWait();
            frameStartTime = nowMillis();
            // frameWork covers everything since the previous updateFrame ended, so the sleep fills
            // only what is left of the 71 ms.
            frameWork = frameStartTime - lastFrameTime;
            // sleep away the rest of the frame budget, compensating for oversleep of the previous frame
            frameDelay = FRAME_MS - frameWork - oversleepMs;
            if (frameDelay > 0) {
                // The frame budget caps the sleep. For example, with frameWork 20 and oversleepMs 5
                // the sleep is 46 ms.
                frameDelay = Math.min(FRAME_MS, frameDelay);
                MidpUtil.pause(frameDelay);
                // oversleepMs is how far the pause overshot its request. The next frame's delay
                // subtracts it, so the average period stays near 71 ms.
                oversleepMs = nowMillis() - frameStartTime - frameDelay;
            } else {
                // With frameWork 90 and no oversleep the delay is -19, so no real sleep happens
                // and overrunMs grows by 19.
                MidpUtil.pause(0);
                // A negative budget is the frame's overrun. It builds up in overrunMs, and
                // oversleepMs resets so the next frame isn't shortened twice.
                overrunMs -= frameDelay;
                oversleepMs = 0;
            }
            // Taken after the sleep, so the next frameWork excludes it.
            lastFrameTime = nowMillis();
        }
        // A nonzero exitReason tells the caller that the level is left this frame.
        return (exitReason != 0);
    }

    /**
     * Does nothing while paused. Otherwise it runs the update hook, draws unless the update set
     * paused, and always ends with ActorController.finishFrame.
     */
    public void renderFrame() {
        if (GameScreen.paused) return;

        onUpdate();
        if (!GameScreen.paused) {
            onRender();
        }
        ActorController.finishFrame();
    }

    /**
     * Hooks with empty bodies for subclasses; renderFrame runs onUpdate first and onRender second.
     */
    protected void onUpdate() {

    }

    protected void onRender() {

    }

    protected void onReset() {

    }
    /**
     * States 1 and 3 draw the bar and skill icon, state 6 draws the command icons, and other
     * states draw nothing.
     */
    protected void drawHud() {
        GraphicsWrapper graphics = MidpUtil.getGraphics();

        switch (gameState) {
            case 1:
            case 3:
                // The bar image is placed at the screen width minus its own width, one pixel above
                // the bottom.
                int barX = GameCanvas.screenWidth - GameCanvas.imageWidth(4);
                int barY = GameCanvas.screenHeight - 1;
                graphics.drawImage(GameCanvas.images[4], barX, barY, 36);
                if (isAttackReady()) {
                    // Image 15 holds four icons side by side. The clip shows one icon and the
                    // image is shifted left by selectedSkill icon widths: with an 80 px sheet and
                    // skill 2, iconWidth is 20 and the sheet is drawn at x -40.
                    int iconWidth = GameCanvas.imageWidth(15) / 4;
                    int iconHeight = GameCanvas.imageHeight(15);
                    int clipX = 0;
                    int clipY = barY - iconHeight;
                    graphics.setClip(clipX, clipY, iconWidth, iconHeight);
                    graphics.drawImage(GameCanvas.images[15], clipX - ActorController.selectedSkill * iconWidth, clipY, 20);
                    if (this.player.energy < ActorController.getSkillCost(ActorController.selectedSkill) || this.infiniteEnergy) {
                        // The overlay is clipped to the uncharged part of the icon. With energy 30
                        // of 60 and a 20 px icon it covers 20 - 50*20/100 = 10 px. When
                        // infiniteEnergy is set the clip height is 0, so nothing is drawn.
                        graphics.setClip(clipX, clipY, iconWidth, this.infiniteEnergy ? 0 : iconHeight - ((this.player.energy * 100) / ActorController.getSkillCost(ActorController.selectedSkill)) * iconHeight / 100);
                        // The same shift selects the matching cell of image 16.
                        graphics.drawImage(GameCanvas.images[16], clipX - ActorController.selectedSkill * iconWidth, clipY, 20);
                    }
                    // Restores the full-screen clip so later drawing is not cut to the icon.
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    return;
                }
                return;
            case 6:
                MathUtil.drawCommandIcons(67, 68);
                return;
            default:
                return;
        }
    }

    /**
     * updateFrame returns true from its next call while the reason is nonzero.
     */
    public void setExitReason(int reason) {
        exitReason = reason;
    }

    public void clearPending() {
        // With both fields zeroed, updateFrame returns false again.
        GameScreen.exitReason = 0;
        GameScreen.pendingRequest = 0;
    }

    /**
     * Returns to state 0 with input unlocked, frees every sprite not in keptSpriteIds, and drops
     * the player and all four tile layers. It ends by unloading unused sprites, after those
     * references are gone.
     */
    public void resetGame() {
        gameState = 0;
        inputLocked = false;
        // Clears every sprite except the indices listed in keptSpriteIds, which survive a reset.
        int count = 0;
        for (int spriteIndex = 0; spriteIndex < Sprite.sprites.length; spriteIndex++) {
            boolean keep = false;
            for (int k = 0; k < keptSpriteIds.length; k++) {
                if (spriteIndex == keptSpriteIds[k]) {
                    keep = true;
                    break;
                }
            }
            if (!keep) {
                Sprite.release(spriteIndex);
            }
        }
        player = null;
        playerModel = null;
        TileMap.clearCache();
        smallLayer = null;
        mainLayer = null;
        layerD = null;
        layerC = null;
        Sprite.unloadUnused();
    }

    /**
     * Hook run at the start of every updateFrame, paused or not.
     */
    protected void onBeforeUpdate() {

    }

    /**
     * Makes the view cover the whole screen from 0,0.
     */
    static final void initViewport() {
        viewLeft = 0;
        viewTop = 0;
        viewWidth = GameCanvas.screenWidth;
        viewHeight = GameCanvas.screenHeight;
        viewHalfWidth = (viewWidth + 1) / 2;
        viewHalfHeight = (viewHeight + 1) / 2;
    }

    /**
     * Always queues sound 1; flushSound plays it during the next unpaused updateFrame.
     */
    static final void requestSound() {
        soundToPlay = 1;
    }

    /**
     * Plays at most one sound per frame and then marks the slot empty again.
     */
    static final void flushSound() {
        if (soundToPlay != -1) {
            SoundManager.play(soundToPlay);
            soundToPlay = -1;
        }
    }

    /**
     * Clears all four layers and the tile cache, then loads the main and small layers from the
     * named source; an index of -1 leaves that layer null. Only the main layer gets a viewport,
     * sized to the full screen, and every offset is reset to 0.
     */
    static void loadLayers(String name, int mainIndex, int extraA, int extraB, int smallIndex) {
        mainLayer = null;
        smallLayer = null;
        layerD = null;
        layerC = null;
        TileMap.clearCache();
        if (mainIndex!=-1) mainLayer = TileMap.load(name, mainIndex);
        if (smallIndex!=-1) smallLayer = TileMap.load(name, smallIndex);
        // Runs after both loads, so the cache is trimmed once with both new layers in place.
        TileMap.evictUnused();
        if (mainIndex!=-1) mainLayer. setViewport(GameCanvas.screenWidth, GameCanvas.screenHeight, 1, 1);
        offsetX = 0;
        offsetY = 0;
        originX = offsetX;
        originY = offsetY;
        anchorX = offsetX;
        anchorY = offsetY;
        scrollX = offsetX;
        scrollY = offsetY;
    }

    /**
     * x is 16.16 fixed point, and the shift gives whole pixels. The bounds are exclusive: with
     * originX 0, viewLeft 0 and viewWidth 176, pixels 1 to 175 are visible and pixel 0 is not.
     */
    public static boolean isVisibleX(int x) {
        if (cameraMode != 0 && cameraMode != 1) {
            return true;

        }
        int px = (x >> 16);
        return px > originX && px < originX + viewLeft + viewWidth;

    }

    /**
     * Clamps a 16.16 x so the player's sprite, offset by its model extents, stays inside the view.
     * If getMinX gives -8 and getMaxX gives 8, with originX 0 and viewWidth 176, x ends between
     * pixel 8 and pixel 168, returned shifted left by 16.
     */
    public static int clampX(int x) {
        if (inputLocked) {
            return x;
        }
        if (x < (originX + (-playerModel.getMinX())) << 16) {
            return (originX + (-playerModel.getMinX())) << 16;
        }
        if (x > (originX + viewWidth - playerModel.getMaxX()) << 16) {
            return (originX + viewWidth - playerModel.getMaxX()) << 16;
        }
        return x;
    }

    /**
     * The lower bound keeps the sprite's top extent at or below 0, and the upper bound is
     * mainLayer.height in 16.16, so mainLayer must be loaded. With getMinY -20 the smallest y is
     * 20 << 16.
     */
    public static int clampY(int y) {
        if (inputLocked) {
            return y;
        }
        if (y < -(playerModel.getMinY() << 16)) {
            return -(playerModel.getMinY() << 16);
        }
        if (y > mainLayer.height << 16) {
            return mainLayer.height << 16;
        }
        return y;
    }

    /**
     * Clamps into 0..max unless input is locked: -5 gives 0, and 12 with max 10 gives 10.
     */
    public static int clampToMax(int value, int max) {
        if (inputLocked) {
            return value;
        }
        if (value < 0) {
            return 0;
        }
        return value > max ? max : value;
    }

    /**
     * Gives the same clamp as clampToMax and is also skipped while input is locked.
     */
    public static int clampToRange(int value, int max) {
        if (inputLocked) {
            return value;
        }
        if (value < 0) {
            return 0;
        }
        return value > max ? max : value;
    }

    /**
     * mainLayer.rects holds four shorts per rectangle, passed on in stored order, so rectIndex 3
     * reads entries 12 to 15. Sprite.intersectsRect does the test.
     */
    public static boolean hitTestRect(int rectIndex, Sprite sprite, int x, int y) {
        int base = rectIndex * 4;
        short[] rects = GameScreen.mainLayer.rects;
        return Sprite.intersectsRect(sprite, x, y, rects[base + 0], rects[base + 1], rects[base + 2], rects[base + 3]);
    }

    /**
     * Uses the same rectangle lookup, tested against a single point by MathUtil.inRect.
     */
    public static boolean hitTestBox(int rectIndex, int px, int py) {
        int base = rectIndex * 4;
        short[] rects = GameScreen.mainLayer.rects;
        return MathUtil.inRect(px, py, rects[base + 0], rects[base + 1], rects[base + 2], rects[base + 3]);
    }

    /**
     * Reads level groups, then tutorials, then arenas, then hints. Each entry is a map byte, a
     * short property count and that many tagged properties: tag 1 is an int, tags 2 to 5 are one
     * byte each and tag 6 is a UTF name. An unknown tag consumes only its tag byte.
     */
    public static void loadLevelData(DataReader reader) {
        // The first short is read and discarded.
        reader.readShort();
        levelCount = reader.readShort();
        levelExtraB = new short[levelCount][];
        levelExtraA = new short[levelCount][];
        levelMap = new short[levelCount][];
        levelSmallMap = new short[levelCount][];
        levelColor = new int[levelCount][];
        levelVariant = new short[levelCount][];
        levelNames = new String[levelCount][];
        // levelCounter counts entries across every group, so default names continue between
        // groups: with three entries in group 0, group 1 starts at Level 4.
        levelCounter = 0;
        for (int levelIndex = 0; levelIndex < levelCount; levelIndex++) {
            short entryCount = reader.readShort();
            levelExtraB[levelIndex] = new short[entryCount];
            levelExtraA[levelIndex] = new short[entryCount];
            levelMap[levelIndex] = new short[entryCount];
            levelSmallMap[levelIndex] = new short[entryCount];
            levelColor[levelIndex] = new int[entryCount];
            levelVariant[levelIndex] = new short[entryCount];
            levelNames[levelIndex] = new String[entryCount];
            for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
                levelMap[levelIndex][entryIndex] = (short) reader.readByte();
                // Defaults for properties the entry leaves out: 0 for the int and the variant, -1
                // for the other bytes.
                levelColor[levelIndex][entryIndex] = 0;
                levelExtraB[levelIndex][entryIndex] = -1;
                levelExtraA[levelIndex][entryIndex] = -1;
                levelSmallMap[levelIndex][entryIndex] = -1;
                levelVariant[levelIndex][entryIndex] = 0;
                levelNames[levelIndex][entryIndex] = new StringBuffer().append("Level ").append(levelCounter + 1).toString();
                int propCount = reader.readShort();
                // Runs propCount times, so a count of 0 or less reads no properties.
                while (--propCount >= 0) {
                    switch (reader.readByte()) {
                        case 1:
                            levelColor[levelIndex][entryIndex] = reader.readInt();
                            break;
                        case 2:
                            levelExtraB[levelIndex][entryIndex] = (short) reader.readByte();
                            break;
                        case 3:
                            levelExtraA[levelIndex][entryIndex] = (short) reader.readByte();
                            break;
                        case 4:
                            levelSmallMap[levelIndex][entryIndex] = (short) reader.readByte();
                            break;
                        case 5:
                            levelVariant[levelIndex][entryIndex] = (short) reader.readByte();
                            break;
                        case 6:
                            levelNames[levelIndex][entryIndex] = reader.readUTF();
                            break;
                    }
                }
                levelCounter++;
            }
        }
        short tutorialCount = reader.readShort();
        tutorialExtraB = new short[tutorialCount];
        tutorialExtraA = new short[tutorialCount];
        tutorialMap = new short[tutorialCount];
        tutorialSmallMap = new short[tutorialCount];
        tutorialColor = new int[tutorialCount];
        tutorialVariant = new short[tutorialCount];
        tutorialNames = new String[tutorialCount];
        for (int tutorialIndex = 0; tutorialIndex < tutorialCount; tutorialIndex++) {
            // The map byte is read before the properties. A map of -1 hides the tutorial in the
            // cheat level list.
            tutorialMap[tutorialIndex] = (short) reader.readByte();
            tutorialColor[tutorialIndex] = 0;
            tutorialExtraB[tutorialIndex] = -1;
            tutorialExtraA[tutorialIndex] = -1;
            tutorialSmallMap[tutorialIndex] = -1;
            tutorialVariant[tutorialIndex] = 0;
            // Tutorial names count from 1 by tutorial index.
            tutorialNames[tutorialIndex] = new StringBuffer().append("Tutorial ").append(tutorialIndex + 1).toString();
            int propCount = reader.readShort();
            while (--propCount >= 0) {
                switch (reader.readByte()) {
                    case 1:
                        tutorialColor[tutorialIndex] = reader.readInt();
                        break;
                    case 2:
                        tutorialExtraB[tutorialIndex] = (short) reader.readByte();
                        break;
                    case 3:
                        tutorialExtraA[tutorialIndex] = (short) reader.readByte();
                        break;
                    case 4:
                        tutorialSmallMap[tutorialIndex] = (short) reader.readByte();
                        break;
                    case 5:
                        tutorialVariant[tutorialIndex] = (short) reader.readByte();
                        break;
                    case 6:
                        tutorialNames[tutorialIndex] = reader.readUTF();
                        break;
                }
            }

        }
        short arenaCount = reader.readShort();
        // Every arena writes the same static fields and reallocates bonusTasks, so after the loop
        // only the last arena's data remains. With no arenas the fields keep their earlier values.
        for (int arenaIndex = 0; arenaIndex < arenaCount; arenaIndex++) {
            arenaMap = (short) reader.readByte();
            arenaColor = 0;
            arenaExtraB = -1;
            arenaExtraA = -1;
            arenaSmallMap = -1;
            arenaVariant = 0;
            int propCount = reader.readShort();
            while (--propCount >= 0) {
                switch (reader.readByte()) {
                    case 1:
                        arenaColor = reader.readInt();
                        break;
                    case 2:
                        arenaExtraB = (short) reader.readByte();
                        break;
                    case 3:
                        arenaExtraA = (short) reader.readByte();
                        break;
                    case 4:
                        arenaSmallMap = (short) reader.readByte();
                        break;
                    case 5:
                        arenaVariant = (short) reader.readByte();
                        break;
                    case 6:
                        arenaName = reader.readUTF();
                        break;
                }
            }
            short eventCount = reader.readShort();
            // Events store the kind, the property-0 int and the property-1 int at a stride of 3,
            // so event 2 uses entries 6, 7 and 8.
            bonusTasks = new int[eventCount * 3];
            for (int eventIndex = 0; eventIndex < eventCount; eventIndex++) {
                bonusTasks[eventIndex * 3 + 0] = reader.readByte();
                int eventPropCount = reader.readShort();
                while (--eventPropCount >= 0) {
                    switch (reader.readByte()) {

                        case 0:
                            bonusTasks[eventIndex * 3 + 1] = reader.readInt();
                            break;
                        case 1:
                            bonusTasks[eventIndex * 3 + 2] = reader.readInt();
                            break;
                    }
                }
            }
        }
        short hintCount = reader.readShort();
        // One hint slot per flat level entry, left null where no hint names that entry.
        GameMenuScreen.levelHints = new int[levelCounter][];
        for (int hintIndex = 0; hintIndex < hintCount; hintIndex++) {
            short hintEntries = reader.readShort();
            byte hintKind = reader.readByte();
            // flat index of the level entry whose kind matches the hint
            byte hintSlot = 0;
            // Walks the level entries in group order and stops at the first whose map equals
            // hintKind. With groups of 3 and 2 entries and a match at group 1 entry 0, hintSlot
            // ends at 3. A later hint for the same entry replaces the earlier array.
            int found = 0;
            for (int levelGroup = 0; levelGroup < levelCount; levelGroup++) {
                for (int levelSlot = 0; levelSlot < levelMap[levelGroup].length; levelSlot++) {
                    if (hintKind == levelMap[levelGroup][levelSlot]) {
                        found = 1;
                        break;
                    }
                    hintSlot++;
                }
                if (found!=0)
                    break;
            }
            GameMenuScreen.levelHints[hintSlot] = new int[hintEntries];
            for (int k=0;k<hintEntries;k++) {
                int hintValue = reader.readInt();
                // A short follows each hint int and is skipped.
                reader.readShort();
                GameMenuScreen.levelHints[hintSlot][k] = hintValue;
            }
        }
    }

    /**
     * Opens the message stored at the given slot of the current slotBase page, with an optional
     * icon and a vertical placement taken from the slot's flags. Message 0, an index past the
     * table or a null message leaves the panel as it was.
     */
    public static void openSlotMessage(int slot){
        byte xPos = slotX[slotBase * 15 + slot];
        byte flags = slotFlags[slotBase * 15 + slot];
        int message = slotMessage[slotBase * 15 + slot];
        if (message >0 && message<GameCanvas.messages.length){
        if (GameCanvas.messages[message]==null)
            return;
        activeMessage=message;
        fontIndex=2;
        lineHeight = BitmapFont.getLineHeight(fontIndex);
        titleFont=9;
        menuWidth = viewWidth-4;
        // A non-negative xPos means an icon: the text loses 34 px of width, moves 24 px right, and
        // xPos becomes the icon cell.
        textWidth= menuWidth-7-7-(xPos>=0?34:0);
        iconId=xPos;
        menuActive=1;
        lineScroll=0;
        messageLines = TextPanel.wrapText(GameCanvas.messages[message], textWidth, fontIndex);
        // Height is one spare line plus 12 px of padding, so three lines of height 10 give 52,
        // capped at viewHeight - 30.
        int height = (messageLines.length + 1) * lineHeight + 12;
        int maxHeight = viewHeight - 30;
        menuHeight = Math.min(height, maxHeight);
        visibleLines = menuHeight / lineHeight;
        lineOffset = 0;
        menuLeft = (GameCanvas.screenWidth - menuWidth) / 2;
        menuTop = viewTop + 2;
        // flags 1 places the panel 32 px above the lower of the view bottom and the screen bottom,
        // 3 centres it on the view, and any other value keeps it 2 px below the view top. With a
        // 208 px screen and view and a height of 52, flags 1 gives a top of 124.
        if (flags == 1) {
            menuTop = Math.min(viewTop + viewHeight, GameCanvas.screenHeight) - 30 - 2 - menuHeight;
        } else if (flags == 3) {
            menuTop = viewTop + viewHalfHeight - menuHeight / 2;
        }
        textX = menuLeft + 7 + (xPos >= 0 ? 24 : 0);
        textY = menuTop + 6;
        return;
    }}
    /**
     * Opens a message across the full screen width with no icon; position 1 puts it at the bottom
     * and anything else at the top. active goes into menuActive, so 0 gives a panel that
     * handleMenuKey ignores.
     */
    public static final void openMessage(int message, int position, int active) {
        if (message >0 && message<GameCanvas.messages.length){
        if (GameCanvas.messages[message]==null)
            return;
        activeMessage=message;
        fontIndex=2;
        lineHeight = BitmapFont.getLineHeight(fontIndex);
        titleFont=9;
        menuWidth = GameCanvas.screenWidth-4;
        textWidth= menuWidth-7-7-1;
        iconId=-1;
        menuActive=active;
        lineScroll=0;
        messageLines = TextPanel.wrapText(GameCanvas.messages[message], textWidth, fontIndex);
        // Height is the lines plus 12 px of padding, capped at screenHeight - 46, and visibleLines
        // never exceeds the line count.
        menuHeight = Math.min((messageLines.length * lineHeight) + 12, GameCanvas.screenHeight - 30-16);
        visibleLines = Math.min( messageLines.length,menuHeight / lineHeight);
        lineOffset = 0;
        menuLeft = (GameCanvas.screenWidth - menuWidth) / 2;
        menuTop = 2;
        if (position==1)
            menuTop = GameCanvas.screenHeight - 30 - 2-menuHeight;
        menuTop = Math.max(2, menuTop);
        textX = menuLeft + 7 ;
        // Text is bottom-aligned in the panel with 6 px below it: four lines of 10 in a 52 px
        // panel start 6 px under menuTop.
        textY = menuTop + (menuHeight - (visibleLines * lineHeight)) - 6;
        return;
    }}



    /**
     * Draws the open message as a frame, an optional pulse and icon, and then one page of lines
     * starting at lineOffset.
     */
    public static void drawMessagePanel(){
        if (activeMessage == -1)      return;
        GraphicsWrapper graphics = MidpUtil.getGraphics();
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // This matches textY from openMessage, shifted up by lineScroll and 2 px more.
        int y = menuTop + (menuHeight - (visibleLines * lineHeight)) - 6- lineScroll-2;

        // titleFont is passed as the frame image index, so 9 selects the image for
        // drawFramedImage.
        drawPanel(menuLeft, menuTop, menuWidth, menuHeight, titleFont, true);
        // Only panels that wait for a key get the pulse marker at the bottom centre.
        if (menuActive > 0){
            GameMenuScreen.drawPulse(GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 2, 33);
        }
        if (iconId >=0 && GameCanvas.images[10]!=null)
            MathUtil.drawImageCell(GameCanvas.images[10], textX - 24, y, 7,1, iconId,0);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // This repeat check has no effect here, because nothing since the first check changes
        // activeMessage.
        if (activeMessage == -1) {
            return;
        }
        // Stops at the end of messageLines, so the last page may hold fewer than visibleLines
        // lines.
        for (int lineIndex = 0; lineIndex < visibleLines; lineIndex++) {
            if (lineOffset + lineIndex >= messageLines.length) {
                break;
            }
            BitmapFont.drawString(fontIndex, messageLines[lineOffset + lineIndex], textX, y, 20);
            y += lineHeight;
        }


    }

    /**
     * imageIndex -1 draws a plain two-colour box inset by 2 px and clipped to the view. Any other
     * index draws that image as a nine-slice frame, with flag choosing whether corners are drawn.
     */
    public static void drawPanel(int x, int y, int w, int h, int imageIndex, boolean flag){
     if (imageIndex == -1) {
            GraphicsWrapper graphics = MidpUtil.getGraphics();
            graphics.setClip(GameScreen.viewLeft, GameScreen.viewTop, GameScreen.viewWidth, GameScreen.viewHeight);
            graphics.setColor(0x6D2901);
            graphics.fillRect(x, y, w, h);
            graphics.setColor(0xFDD14D);
            graphics.fillRect(x +2, y + 2, w - 4, h - 4);
            return;
        }
     drawFramedImage( GameCanvas.images[imageIndex], x, y, w, h,  flag);
    }

    /**
     * While an active message is open, consumes every key and returns true as long as a message
     * stays open; otherwise it returns false without touching the keys. A confirm key pages
     * forward, then moves to the next slot message, then closes the panel.
     */
    static final boolean handleMenuKey(int key) {
        if (activeMessage == -1 || menuActive == 0) {
            return false;
        }
        if (isConfirmKey(key)) {
            // With 12 lines and 4 visible, confirms move lineOffset through 0, 4 and 8. At 8
            // nothing is left, so the next confirm leaves the message.
            if (messageLines.length - lineOffset - visibleLines > 0) {
                lineOffset += visibleLines;
            } else{
                selectedSlot++;
                // The next slot opens only inside the 15-slot page and only if its message id is
                // nonzero; otherwise the panel closes and the sequence ends.
                if (slotBase >=0 && selectedSlot<15 && slotMessage[slotBase * 15 + selectedSlot] !=0){
                   openSlotMessage(selectedSlot);
                    GameScreen.lastKey = 0;
                } else {
                    activeMessage = -1;
                    slotBase = -1;
                    menuActive=0;
                }
            }
        }
        // Key state is cleared for any key, so non-confirm keys are swallowed too.
        keyMask = 0;
        GameCanvas.lastKey = 0;
        keyCode = 0;
        return activeMessage != -1 ? true : false;
    }




    public static boolean isSelectKey(int key) {
        return key == MidpUtil.KEY_ACTION_C;
    }

    /**
     * Confirm is D or 5, while select is C.
     */
    public static boolean isConfirmKey(int key) {
        return key == MidpUtil.KEY_ACTION_D||key==MidpUtil.KEY_NUM5;
    }




    /**
     * State 9 lets C and A pass through keyPressed without pausing. The menu opens on the root
     * page with every selection at 0 and any message closed.
     */
    static final void enterCheatMenu() {
        GameScreen.gameState = 9;
        cheatPage=PAGE_ROOT;
        cheatItem=0;
        GameScreen.cheatScrollA = 0;
        GameScreen.cheatSelected = 0;
        GameScreen.scriptSelected = 0;
        activeMessage = -1;
        menuActive=0;
        GameMenuScreen.cheatMenuOpen=false;
    }




    /**
     * Draws the page chosen by cheatPage over a full-screen fill; pages without a case here show
     * only the fill and the command icons.
     */
    static final void drawCheatMenu() {

        GraphicsWrapper graphics = MidpUtil.getGraphics();
        int screenW = GameCanvas.screenWidth;
        int screenH = GameCanvas.screenHeight;
        graphics.setClip(0, 0, screenW, screenH);
        graphics.setColor(0xFF);
        graphics.fillRect(0, 0, screenW, screenH);
        int centerX = screenW / 2;
        int y = viewTop + 10;
        int lineStep = BitmapFont.getLineHeight(3);
        int gap = BitmapFont.getLineHeight(0) - 2;
        switch (cheatPage) {
            case 0:
                BitmapFont.drawString(0, "* CHEATING AREA *", centerX, y, 17);
                int row = y + 2 * gap;
                // With cheatScrollA at 0, as enterCheatMenu leaves it, all 14 entries are drawn,
                // with font 4 marking cheatItem.
                for (int item = 0; cheatScrollA + item < cheatMenuItems.length; item++) {
                    BitmapFont.drawString((item == cheatItem) ? 4 : 3, cheatMenuItems[item], centerX, row, 17);
                    row += lineStep;
                }
                break;
            case 2:
                // This page starts at row 0, not at y. Levels are numbered in flat order, then
                // come tutorials, then one Arena row: with 5 levels and 2 tutorials, cheatSelected
                // 7 highlights Arena.
                int row1 = 0;
                int levelNo = 0;
                int levelTotal =0;
                for (int levelGroup = 0; levelGroup < levelMap.length; levelGroup++) {
                    for (int levelSlot = 0; levelSlot < levelMap[levelGroup].length; levelSlot++) {
                        String label = new StringBuffer().append("Level ").append(levelNo + 1).toString();
                        BitmapFont.drawString((levelNo == cheatSelected) ? 4 : 3, label, centerX, row1, 17);
                        row1 += lineStep;
                        levelNo++;
                        levelTotal++;
                    }
                }
                int tutorialNo = 0;
                // Hidden tutorials (map -1) take no row but still count toward the selection
                // index. That can leave a highlighted index with no visible row.
                for (int tutorialIdx = 0; tutorialIdx < tutorialMap.length; tutorialIdx++) {
                    String label = new StringBuffer().append("Tutorial ").append(tutorialNo + 1).toString();
                    if (tutorialMap[tutorialIdx] != -1) {
                        BitmapFont.drawString((tutorialIdx+levelTotal == cheatSelected) ? 4 : 3, label, centerX, row1, 17);
                        row1+=lineStep;
                    }
                    tutorialNo++;
                }
                BitmapFont.drawString( (levelTotal+ tutorialNo== cheatSelected) ? 4 : 3, "Arena ", centerX, row1, 17);
                row1+=lineStep;
                break;
            case 3:
                BitmapFont.drawString(0, "Start script: ", centerX, y, 17);
                int row2 = y + 2 * gap;
                // Without a loaded main layer or its scripts, the page shows a single placeholder
                // row.
                if (mainLayer!=null && mainLayer.scripts!=null) {
                    for (int script = 0; script < mainLayer.scripts.length; script++) {
                        BitmapFont.drawString(script == scriptSelected ? 4 : 3, new StringBuffer().append("Script ").append(script).toString(), centerX, row2, 17);
                        row2 += lineStep;
                    }
                }else BitmapFont.drawString(3, "no scripts ", centerX, row2, 17);
                break;
            case 4:
                BitmapFont.drawString(0, "Statistics: ", centerX, y, 17);
                int row3 = y+2*gap;
                BitmapFont.drawString( 3, new StringBuffer().append("Level ").append(levelNumber).toString(), centerX, row3, 17);
                row3 += gap;
                break;
            case 6:
                // Thirteen rows from y with no title, with cheatItem marking the selected one.
                for (int sound = 0; sound < 13; sound++) {
                    BitmapFont.drawString((sound == cheatItem) ? 4 : 3, new StringBuffer().append("Play Sound ").append(sound).toString(), centerX, y, 17);
                    y += lineStep;
                }
                break;
            case 7:
                // Shows a sample line in each of fonts 0 to 6 and two digit rows, each advanced by
                // its own font's line height.
                BitmapFont.drawString(0, "Fonts", centerX, y, 17);
                int row4 = y+2*gap;
                BitmapFont.drawString( 0, "Fonts menu normal", centerX, row4, 17);
                row4 += BitmapFont.getLineHeight(0);
                BitmapFont.drawString( 1, "Fonts menu selected", centerX, row4, 17);
                row4 += BitmapFont.getLineHeight(0);
                BitmapFont.drawString( 2, "Fonts text menu black", centerX, row4, 17);
                row4 += BitmapFont.getLineHeight(2);
                BitmapFont.drawString( 3, "Fonts text menu white", centerX, row4, 17);
                row4 += BitmapFont.getLineHeight(3);
                BitmapFont.drawString( 4, "Fonts text menu yellow", centerX, row4, 17);
                row4 += BitmapFont.getLineHeight(4);
                BitmapFont.drawString( 5, "Fonts game dialog black", centerX, row4, 17);
                row4 += BitmapFont.getLineHeight(5);
                BitmapFont.drawString( 6, "Fonts game softkeys white", centerX, row4, 17);
                row4 += BitmapFont.getLineHeight(6);
                BitmapFont.drawString( 0, "0123456789ABCDEF--20", centerX, row4, 17);
                BitmapFont.drawString( 2, "0123456789ABCDEF--20", centerX, row4 + BitmapFont.getLineHeight(0), 17);
                break;
        }
        MathUtil.drawCommandIcons(28, 66);
    }


    /**
     * Moves the selection for the current page and acts on the select keys D, 5 and B. C goes back
     * to the root page, or from the root back to state 1. Root actions that need the game return a
     * GameMenuScreen code, and everything else returns 0.
     */
    static final int handleCheatKey(int key) {
        switch (cheatPage) {
            case 0:
                if (key == MidpUtil.KEY_UP_ARROW || key == MidpUtil.KEY_NUM2) {
                    cheatItem--;
                    if (cheatItem<0)
                        cheatItem=cheatMenuItems.length-1;
                } else if (key == MidpUtil.KEY_DOWN_ARROW || key == MidpUtil.KEY_NUM8) {
                    cheatItem++;
                    if (cheatItem>cheatMenuItems.length-1)
                        cheatItem=0;
                }  else if (key == MidpUtil.KEY_ACTION_D||key==MidpUtil.KEY_NUM5|| key == MidpUtil.KEY_ACTION_B){
                    // Items 4, 5, 11, 12 and 13 open sub-pages, and the rest return codes in menu
                    // order, so reordering cheatMenuItems changes what each row does.
                    switch (cheatItem) {
                        case 0:
                            return GameMenuScreen.CODE_MAX_HEALTH;
                        case 1:
                            return GameMenuScreen.CODE_MAX_ENERGY;
                        case 2:
                            return GameMenuScreen.CODE_UNLOCK_ATTACKS;
                        case 3:
                            return GameMenuScreen.CODE_WEAKEN_ENEMIES;
                        case 4:
                            cheatPage=PAGE_LEVELS;
                            return 0;
                        case 5:
                            cheatPage=PAGE_SCRIPTS;
                            return 0;
                        case 6:
                            return GameMenuScreen.CODE_REMOVE_ENEMIES;
                        case 7:
                            return GameMenuScreen.CODE_UNLOCK_ALL;
                        case 8:
                            return GameMenuScreen.CODE_SHOW_DEBUG;
                        case 9:
                            return GameMenuScreen.CODE_CLEAR_PROGRESS;
                        case 10:
                            return GameMenuScreen.CODE_DEBUG;
                        case 11:
                            cheatPage=PAGE_STATS;
                            return 0;
                        case 12:
                            cheatPage=PAGE_SOUND;
                            return 0;
                        case 13:
                            cheatPage=PAGE_FONTS;
                            return 0;
                        default:
                            break;
                    }
                }  else if (key == MidpUtil.KEY_ACTION_C) {
                    gameState=1;
                }
                break;
            case 2:
                // Totals are counted on each key, hidden tutorials included, so the selection has
                // levelTotal + tutorialNo + 1 positions, the last being the arena.
                int levelTotal =0;
                for (int levelGroup = 0; levelGroup < levelMap.length; levelGroup++) {
                    for (int levelSlot = 0; levelSlot < levelMap[levelGroup].length; levelSlot++) {
                            levelTotal++;
                    }
                }
                int tutorialNo = 0;
                for (int tutorialIdx = 0; tutorialIdx < tutorialMap.length; tutorialIdx++) {
                        tutorialNo++;
                }
                if (key == MidpUtil.KEY_UP_ARROW || key == MidpUtil.KEY_NUM2) {
                    cheatSelected--;
                    if (cheatSelected<0)
                        cheatSelected=levelTotal +tutorialNo;
                } else if (key == MidpUtil.KEY_DOWN_ARROW || key == MidpUtil.KEY_NUM8) {
                    cheatSelected++;
                    if (cheatSelected>levelTotal +tutorialNo)
                        cheatSelected=0;
                }  else if (key == MidpUtil.KEY_ACTION_D||key==MidpUtil.KEY_NUM5|| key == MidpUtil.KEY_ACTION_B) {
                // With 5 levels and 2 tutorials, selection 3 gives level 3, selection 6 gives 100
                // + 6 - 5 = 101, and selection 7 gives 200 in arena mode.
                levelNumber =cheatSelected;
                if (cheatSelected >= levelTotal + tutorialNo) {
                    // arena entry
                    levelNumber = 200;
                    GameMenuScreen.gameMode = GameMenuScreen.MODE_ARENA;
                }else  if (cheatSelected >= levelTotal) {
                    // tutorial entries are numbered from 100
                    levelNumber = 100 + cheatSelected - levelTotal;
                }
                // Level statistics are zeroed and the canvas is reset before play resumes in state
                // 1.
                MathUtil.fillArray(GameScreen.levelStats, 0);
                GameCanvas.instance.onReset();
                gameState = 1;
            }else if (key == MidpUtil.KEY_ACTION_C) {
                    cheatPage=PAGE_ROOT;
                }
                break;
                case 3:
                    // Without scripts, any select or back key returns to the root page.
                    if ((mainLayer==null || mainLayer.scripts==null) && (key == MidpUtil.KEY_ACTION_D||key==MidpUtil.KEY_NUM5||key==MidpUtil.KEY_ACTION_B|| key == MidpUtil.KEY_ACTION_C)){
                        cheatPage=PAGE_ROOT;
                        return 0;
                    }
                    if (key == MidpUtil.KEY_UP_ARROW || key == MidpUtil.KEY_NUM2) {
                        scriptSelected--;
                        if (scriptSelected < 0)
                            scriptSelected = mainLayer.scripts.length - 1;
                    } else if (key == MidpUtil.KEY_DOWN_ARROW || key == MidpUtil.KEY_NUM8) {
                        scriptSelected++;
                        if (scriptSelected > mainLayer.scripts.length - 1)
                            scriptSelected = 0;
                    }  else if (key == MidpUtil.KEY_ACTION_D||key==MidpUtil.KEY_NUM5|| key == MidpUtil.KEY_ACTION_B){
                        // Starts the chosen script at once and returns to play.
                        ActorController.startScript(scriptSelected);
                        gameState = 1;
                    } else if (key == MidpUtil.KEY_ACTION_C) {
                        cheatPage = PAGE_ROOT;
                    }
                    break;
                case 5:
                    if ((mainLayer==null || mainLayer.scripts==null) && (key == MidpUtil.KEY_ACTION_D||key==MidpUtil.KEY_NUM5||key==MidpUtil.KEY_ACTION_B|| key == MidpUtil.KEY_ACTION_C)){
                        cheatPage=PAGE_ROOT;
                        return 0;
                    }
                    // This page cycles a fixed range of 0 to 9, whatever the layer holds.
                    if (key == MidpUtil.KEY_UP_ARROW || key == MidpUtil.KEY_NUM2) {
                        scriptSelected--;
                        if (scriptSelected < 0)
                            scriptSelected = 9;
                    } else if (key == MidpUtil.KEY_DOWN_ARROW || key == MidpUtil.KEY_NUM8) {
                        scriptSelected++;
                        if (scriptSelected > 9)
                            scriptSelected = 0;
                    }  else if (key == MidpUtil.KEY_ACTION_D||key==MidpUtil.KEY_NUM5|| key == MidpUtil.KEY_ACTION_B){
                        // The canvas is reset first, and then the choice is lowered to the last
                        // script index before the script starts.
                        GameCanvas.instance.onReset();
                        if (scriptSelected > mainLayer.scripts.length - 1)
                            scriptSelected = mainLayer.scripts.length - 1;
                        ActorController.startScript(scriptSelected);
                        gameState = 1;
                    } else if (key == MidpUtil.KEY_ACTION_C) {
                        cheatPage = PAGE_ROOT;
                    }
                    break;
                case 6:
                    if (key == MidpUtil.KEY_UP_ARROW || key == MidpUtil.KEY_NUM2) {
                        cheatItem--;
                        if (cheatItem<0)
                            cheatItem=12;
                    } else if (key == MidpUtil.KEY_DOWN_ARROW || key == MidpUtil.KEY_NUM8) {
                        cheatItem++;
                        if (cheatItem>12)
                            cheatItem=0;
                    } else if (key == MidpUtil.KEY_ACTION_D||key==MidpUtil.KEY_NUM5|| key == MidpUtil.KEY_ACTION_B){
                        // The range check matches the 13 entries in totalStats and the 13 rows
                        // drawn on the sound page.
                        if (cheatItem >= 0 && cheatItem <13)
                            SoundManager.play(cheatItem);
                    } else if (key == MidpUtil.KEY_ACTION_C) {
                        cheatPage=PAGE_ROOT;
                    }
                    break;
                case 7:
                    // The fonts and statistics pages respond only to C.
                    if (key == MidpUtil.KEY_ACTION_C){
                    cheatPage=PAGE_ROOT;
                }
                    break;
                case 4:
                    if (key == MidpUtil.KEY_ACTION_C) {
                        cheatPage = PAGE_ROOT;
                   }
                    break;
        }
        return 0;
    }

    public void onKeyHeld(int key) {
    }

    /**
     * Builds the id list for GameCanvas.loadSpritesFiltered: the kept ids, then extraIds, then the
     * model id of every main-layer actor when a controller is passed. The array holds 5 *
     * Sprite.sprites.length ids, entries past the last id stay 0, and ids are not deduplicated.
     */
    public static void loadUsedSprites(int[] extraIds, ActorController controller) {
        int index = 0;
        int[] list = new int[5 * Sprite.sprites.length];
        for (int k = 0; k < keptSpriteIds.length; k++) {
            list[index] = keptSpriteIds[k];
            index++;
        }
        if (extraIds != null) {
            for (int k = 0; k < extraIds.length; k++) {
                list[index] = extraIds[k];
                index++;
            }
        }
        // Model ids from the main layer's actors are added only when a controller is passed.
        if (controller != null && mainLayer != null && mainLayer.mapActors != null) {
            for (int k = 0; k < mainLayer.mapActors.length; k++) {
                list[index] = mainLayer.mapActors[k].modelId;
                index++;
            }
        }
        GameCanvas.instance.loadSpritesFiltered(list);
    }

    /**
     * Draws image as a nine-slice frame made of its 3 x 3 cells of cw by ch px. The inside is
     * filled, the edges stretch between the corners, and the corners are drawn only when
     * withCorners is set. Without corners the box grows by cw on each side, so the side edges fall
     * outside the given box.
     */
    public static void drawFramedImage(ImageWrapper image, int x, int y, int w, int h, boolean withCorners) {
        if (image == null) {
            return;
        }
        GraphicsWrapper graphics = MidpUtil.getGraphics();
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int cw = image.getWidth() / 3;
        int ch = image.getHeight() / 3;
        if (!withCorners) {
            x -= cw;
            w += 2 * cw;
        }
        graphics.setColor(0xFDD14D);
        // With a 24 px square image cw is 8, so a 100 px wide frame stretches the top cell over 84
        // px.
        graphics.fillRect(x + cw, y, w - 2 * cw, h - ch);
        MathUtil.drawImageRegion(x + cw, y, w - 2 * cw, ch, image, 1 * cw, 0 * ch, cw, ch);
        MathUtil.drawImageRegion(x + cw, y + h - ch, w - 2 * cw, ch, image, 1 * cw, 2 * ch, cw, ch);
        MathUtil.drawImageRegion(x, y + ch, cw, h - 2 * ch, image, 0 * cw, 1 * ch, cw, ch);
        MathUtil.drawImageRegion(x + w - cw, y + ch, cw, h - 2 * ch, image, 2 * cw, 1 * ch, cw, ch);
        if (withCorners) {
            MathUtil.drawImageClipped(image, 2 * cw, 0 * ch, cw, ch, x + w - cw, y, 0);
            MathUtil.drawImageClipped(image, 0 * cw, 0 * ch, cw, ch, x, y, 0);
            MathUtil.drawImageClipped(image, 0 * cw, 2 * ch, cw, ch, x, y + h - ch, 0);
            MathUtil.drawImageClipped(image, 2 * cw, 2 * ch, cw, ch, x + w - cw, y + h - ch, 0);
        }
    }

    /**
     * Draws a three-column banner: the middle column of the image stretches across w - 2 * cw from
     * x + cw, and the end columns are drawn at x and at x + w with different anchors.
     */
    public static void drawBanner(ImageWrapper image, int x, int y, int w, int h) {
        MidpUtil.getGraphics().setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int cw = image.getWidth() / 3;
        int height = image.getHeight();
        MathUtil.drawImageRegion(x + cw, y, w - 2 * cw, h, image, 1 * cw, 0, cw, height);
        MathUtil.drawImageClipped(image, 0 * cw, 0, cw, height, x, y, 20);
        MathUtil.drawImageClipped(image, 2 * cw, 0, cw, height, x + w, y, 24);
    }

    /**
     * Image 5 holds two bar rows stacked, with row 0 taking the top half and row 1 the bottom.
     * With a 20 px tall image, row 1 starts at source y 10.
     */
    public static void drawHudBar(int x, int y, int row, int anchor) {
        ImageWrapper bar = GameCanvas.images[5];
        int width = bar.getWidth();
        int halfHeight = bar.getHeight() / 2;
        MathUtil.drawImageClipped(bar, 0, row * halfHeight, width, halfHeight, x, y, anchor);
    }



    /**
     * Resets the view to the new screen size, then resizes whichever of mainLayer, layerC and
     * layerD are loaded.
     */
    protected void sizeChanged(int width, int height) {
        initViewport();
        if (mainLayer != null) {
            mainLayer.setViewport(viewWidth, viewHeight, 1, 1);
        }
        if (layerC != null) {
            layerC.setViewport(viewWidth, viewHeight, 1, 1);
        }
        if (layerD != null) {
            layerD.setViewport(viewWidth, viewHeight, 1, 1);
        }
    }

}
