import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {

    /**
     * key is either a character such as 'p' or a key code such as 8 (Escape).
     */
    static void pause(int key) throws InterruptedException {
        Host.press(key);
        Host.waitFor("the pause menu", () -> GameCanvas.currentForm == GameCanvas.menuForm);
    }

    static void resumed() throws InterruptedException {
        Host.waitFor("play again", () -> GameCanvas.screenState == 3 && !GameScreen.paused);
    }

    @Test
    public void pauseMenuResumesRetriesAndQuitsWithConfirmation() throws Exception {
        Host.boot();
        Host.tutorialOff();
        Host.press('5');
        Host.enterLevel();
        Host.press('5');
        // levelStats[6] counts attacks; one press of 5 in play makes it 1.
        assertEquals(1, GameScreen.levelStats[6]);

        pause('p');
        Host.choose(33);
        resumed();
        // Escape pauses and resumes too
        pause(8);
        Host.press(8);
        resumed();

        // Retry: the level starts again with its counters cleared
        pause('p');
        Host.choose(34);
        Host.enterLevel();
        assertEquals(0, GameScreen.levelStats[6]);
        Host.press('5');

        // Quit asks first; No stays, Yes saves the counters and goes to the main menu
        pause('p');
        Host.choose(36);
        // p answers No and leaves the pause menu showing.
        Host.press('p');
        Host.waitFor("the pause menu", () -> GameCanvas.currentForm == GameCanvas.menuForm);
        Host.choose(36);
        Host.press('q');
        Host.waitFor("the main menu", () -> GameCanvas.currentForm == GameCanvas.gameForm);
        assertFalse(GameScreen.paused && GameCanvas.screenState == 3);
        assertTrue(GameScreen.totalStats[6] >= 1);
        byte[] progress = MidpUtil.readRecord(2);
        // the attack counter is the seventh int after savedLevel and bestLevel
        int offset = 4 + 6 * 4;
        // Big-endian int; masking the lower bytes stops their sign from spilling into the higher
        // bits.
        assertTrue(((progress[offset] << 24) | ((progress[offset + 1] & 0xff) << 16)
                | ((progress[offset + 2] & 0xff) << 8) | (progress[offset + 3] & 0xff)) >= 1);
    }
}
