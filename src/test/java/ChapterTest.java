import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChapterTest {

    @Test
    public void aPassedChapterIsListedMarkedFlawlessAndPlayedAloneInChapterMode() throws Exception {
        Host.boot();
        // Two finished levels pass chapter 1; the level entered and quit after them adds no
        // chapter, so the list shows exactly one.
        Host.finishTwoLevels();
        Host.enterLevel();
        Host.quitLevel();

        Host.choose(2);
        Host.choose(30);
        assertEquals(1, GameMenuScreen.chapterForm.items.size());
        assertTrue(Host.texts().contains(GameCanvas.messages[18]));
        // no damage was taken in chapter 1, and the box under the list says so
        assertEquals(2, GameScreen.chapterStats[0][1]);
        assertEquals(GameCanvas.messages[23], Host.box());

        // the chapter plays from its first level and returns to the list after its last
        Host.press('5');
        Host.enterLevel();
        assertEquals(0, GameScreen.levelNumber);
        // Chapter mode is gameMode 1; the arena runs in gameMode 2.
        assertEquals(1, GameMenuScreen.gameMode);
        Host.walkToExit();
        Host.press('5');
        Host.enterLevel();
        Host.walkToExit();
        // After the chapter's last level, 5 leads back to the chapter list rather than on to the
        // next level.
        Host.press('5');
        Host.waitFor("the chapter list", () -> GameCanvas.currentForm == GameMenuScreen.chapterForm);
    }
}
