import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CheatMenuTest {

    /**
     * Needs cheat mode on and a level in play. The menu always opens on its first page.
     */
    static void open() throws InterruptedException {
        Host.code("77");
        Host.waitFor("the cheat menu", () -> GameScreen.gameState == 9 && GameScreen.cheatPage == 0);
    }

    /** Moves down the cheat menu's list to the entry given and chooses it. */
    static void select(int entry) throws InterruptedException {
        // The entry must exist on the current page: this loop has no time limit.
        while (GameScreen.cheatItem != entry) {
            Host.press('8');
        }
        Host.press('5');
    }

    @Test
    public void eachCheatMenuEntryDoesWhatItSays() throws Exception {
        PlayCodesTest.playWithCheats();

        open();
        select(0);
        assertEquals(1000, GameScreen.player.health);
        select(1);
        assertEquals(900, GameScreen.player.energy);
        select(2);
        assertEquals(0, GameScreen.stateFlags);
        select(3);
        // Entry 3 leaves every active actor with 1 health.
        for (int i = 0; i < ActorController.activeCount; i++) {
            assertEquals(1, ActorController.activeActors[i].health);
        }
        select(7);
        assertEquals(1, GameScreen.chapterStats[1][1]);
        // show frames: the frame counter drawn in play
        select(8);
        assertFalse(GameMenuScreen.showDebug);
        // debug on/off has no effect
        select(10);
        assertEquals(0, GameScreen.cheatPage);
        select(11);
        assertEquals(GameScreen.PAGE_STATS, GameScreen.cheatPage);
        // p leaves a page and returns to the menu's list, so the next select works there.
        Host.press('p');
        select(12);
        // the sound page: the entry chosen plays its sound
        select(3);
        Host.waitFor("sound 3", () -> SoundTest.playing(3));
        Host.press('p');
        select(13);
        assertEquals(7, GameScreen.cheatPage);
        Host.press('p');
        // p returns to play
        Host.press('p');
        Host.waitFor("play", () -> GameScreen.gameState == 1);

        // end arena wave: the enemies go, back to play
        open();
        select(6);
        Host.waitFor("play", () -> GameScreen.gameState == 1);
        assertFalse(PlayCodesTest.enemiesLeft());

        // start script: the map's exit script ends the level
        open();
        select(5);
        // In the script list, one step down from the first script reaches the exit script.
        Host.press('8');
        Host.press('5');
        Host.waitFor("the level's end", () -> GameScreen.gameState == 5);
        Host.press('5');
        Host.enterLevel();
        // The level ended by the script leads on to level 1.
        assertEquals(1, GameScreen.levelNumber);

        // Clear RMS: the progress in memory is reset and the level counts as complete
        open();
        select(9);
        Host.waitFor("the level's end", () -> GameScreen.gameState == 5);
        assertEquals(-1, GameMenuScreen.bestLevel);
        assertEquals(0, GameScreen.chapterStats[1][1]);
        Host.press('5');
        Host.enterLevel();

        // go to level: the levels, then the tutorial, then the arena
        goTo(0);
        Host.enterLevel();
        assertEquals(0, GameScreen.levelNumber);
        // Go to level lists the two chapters' levels, then the tutorial rows, then the arena. With
        // 5 and 6 levels, row 11 is the tutorial and the arena follows it.
        int levels = GameScreen.levelMap[0].length + GameScreen.levelMap[1].length;
        goTo(levels);
        Host.enterLevel();
        assertEquals(100, GameScreen.levelNumber);
        goTo(levels + GameScreen.tutorialMap.length);
        Host.waitFor("the arena", () -> GameScreen.gameState == 2 && GameCanvas.screenState == 3);
        assertEquals(200, GameScreen.levelNumber);
        assertEquals(2, GameMenuScreen.gameMode);
    }

    /** Go to level, then the row given. */
    static void goTo(int row) throws InterruptedException {
        open();
        select(4);
        // cheatSelected is the row that is focused in the go-to-level list.
        while (GameScreen.cheatSelected != row) {
            Host.press('8');
        }
        Host.press('5');
    }
}
