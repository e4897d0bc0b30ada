import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayMenuTest {

    @Test
    public void playMenuContinuesStartsOverWithConfirmationAndListsChapters() throws Exception {
        Host.boot();
        Host.finishTwoLevels();
        Host.enterLevel();
        Host.quitLevel();

        // with progress, Play opens the play menu; Back returns
        Host.choose(2);
        assertEquals(2, GameCanvas.currentForm.titleIndex);
        Host.press('p');
        Host.waitFor("the main menu", () -> GameCanvas.currentForm == GameCanvas.gameForm);

        // Continue: the saved level
        Host.choose(2);
        // Continue goes to savedLevel, 2 after two finished levels.
        Host.choose(28);
        Host.enterLevel();
        assertEquals(2, GameScreen.levelNumber);
        Host.quitLevel();

        // Chapters lists the chapter that was passed (levels 0 and 1)
        Host.choose(2);
        Host.choose(30);
        assertEquals(30, GameCanvas.currentForm.titleIndex);
        assertTrue(Host.texts().contains(GameCanvas.messages[18]));
        Host.press('p');

        // New game asks first: No keeps the progress, Yes starts level 0
        Host.choose(29);
        // The question screen is known by extraFlags holding the entry that asked, 29.
        Host.waitFor("the question (messages[150])", () -> GameCanvas.currentForm.extraFlags == 29);
        Host.press('p');
        // p answers No and returns to the play menu, title 2.
        Host.waitFor("the play menu", () -> GameCanvas.currentForm.titleIndex == 2);
        assertEquals(2, GameMenuScreen.savedLevel);
        Host.choose(29);
        // q answers Yes: the progress is dropped and level 0 loads.
        Host.press('q');
        Host.enterLevel();
        assertEquals(0, GameScreen.levelNumber);
    }
}
