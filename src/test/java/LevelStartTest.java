import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LevelStartTest {

    @Test
    public void playLoadsTheFirstLevelWithItsLoadingScreenAndIntro() throws Exception {
        Host.boot();
        Host.press('5');
        Host.waitFor("the loading screen", () -> GameCanvas.screenState == 4);
        assertNotNull(GameMenuScreen.loadingHint);
        Host.waitFor("the intro text", () -> GameScreen.gameState == 2 && GameCanvas.screenState == 3);
        // the tutorial option is on at first, so a new game starts with the tutorial level
        assertEquals(100, GameScreen.levelNumber);
        // After half a second the intro is still showing: it waits for 5, not for a timer.
        Thread.sleep(500);
        assertEquals(2, GameScreen.gameState);
        Host.press('5');
        Host.waitFor("play", () -> GameScreen.gameState == 1);
    }
}
