import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArenaTest {

    @Test
    public void theTutorialAndCampaignLeadToTheArenaWithItsTimerWavesTasksAndRecords() throws Exception {
        // A fresh memory record store, so this is a new game with no saved progress.
        Host.boot();
        // a new game starts with the tutorial level, which leads to level 0
        Host.press('5');
        Host.enterLevel();
        assertEquals(100, GameScreen.levelNumber);
        Host.walkToExit();
        // After the fourth level the game is finished, so no press of 5 follows the loop before
        // the About screen.
        for (int level = 0; level < 4; level++) {
            Host.press('5');
            Host.enterLevel();
            assertEquals(level, GameScreen.levelNumber);
            Host.walkToExit();
        }
        // the game is finished: the About screen, then the menus with the bonus level
        Host.waitFor("the about screen", () -> GameCanvas.screenState == 2 && GameCanvas.currentForm != null
                && GameCanvas.currentForm != GameCanvas.gameForm);
        assertEquals(99, GameMenuScreen.bestLevel);
        Host.press('p');
        Host.waitFor("the main menu", () -> GameCanvas.currentForm == GameCanvas.gameForm);
        Host.press('5');
        Host.choose(14);
        Host.choose(77);
        Host.waitFor("the arena", () -> GameScreen.gameState == 2 && GameCanvas.screenState == 3);
        assertEquals(200, GameScreen.levelNumber);
        Host.press('5');
        Host.waitFor("a wave", () -> GameScreen.levelStats[13] >= 1);
        // The first wave comes only after at least 140 frames.
        assertTrue(GameCanvas.frameCount >= 140);
        // tasks of type 0 and 3 (survive 0 minutes, without damage) are done at once
        assertEquals(1 | 8, GameScreen.bonusStats[1] & (1 | 8));

        // quit: the arena results, the best time and the tasks saved in record 5
        Host.press('p');
        Host.waitFor("the pause menu", () -> GameCanvas.currentForm == GameCanvas.menuForm);
        Host.choose(36);
        Host.press('q');
        Host.waitFor("the arena results", () -> GameCanvas.currentForm != null
                && GameCanvas.currentForm.titleIndex == 17);
        // Integer division makes the bound 9940 / 1000 = 9, so the saved best time has to cover
        // the wait before the wave.
        assertTrue(GameScreen.bonusStats[0] >= 140 * 71 / 1000);
        assertNotNull(MidpUtil.readRecord(5));
        // Continue: the arena records, the best time and a row for each bonus task
        Host.press('q');
        Host.waitFor("the arena records", () -> GameCanvas.currentForm == GameMenuScreen.recordsForm);
        // bonusTasks holds three entries per task: 18 entries would give 1 + 6 = 7 rows, the first
        // row being the best time.
        assertEquals(1 + GameScreen.bonusTasks.length / 3, GameMenuScreen.recordsForm.items.size());
    }
}
