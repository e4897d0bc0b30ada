/*
 * Checks the statistics screens: two items before any play. After finding level 0's secret and
 * quitting, it checks the achievements list, whose box text follows the focus, and the totals with
 * messages[41]. From the secrets list, q leads to the found secret's page, title 175.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatsTest {

    /**
     * Waiting on the title index keeps the next step from reading the screen being left.
     */
    static void back(int title) throws InterruptedException {
        Host.press('p');
        Host.waitFor("the screen " + title, () -> GameCanvas.currentForm.titleIndex == title);
    }

    @Test
    public void statisticsShowAchievementsTotalsAndFoundSecrets() throws Exception {
        Host.boot();
        Host.tutorialOff();
        Host.choose(3);
        assertEquals(2, GameCanvas.currentForm.items.size());
        back(0);

        // find the secret of level 0, then leave the level
        Host.choose(2);
        Host.enterLevel();
        Host.hold('2', 700);
        Host.hold('6', 700);
        // The secret counts as found once foundSecrets[0][0] is nonzero, so quitting afterwards
        // has something to save.
        Host.waitFor("the secret", () -> GameMenuScreen.foundSecrets[0][0] != 0);
        Host.quitLevel();

        Host.choose(3);
        // achievements: ten rows, the box describes the focused one
        Host.choose(11);
        assertEquals(11, GameCanvas.currentForm.titleIndex);
        String first = Host.box();
        Host.press('8');
        // 8 moves the focus to the next row, so the box must describe a different achievement.
        assertNotEquals(first, Host.box());
        back(3);
        // totals: play time and the counters
        Host.choose(13);
        assertEquals(13, GameCanvas.currentForm.titleIndex);
        assertTrue(Host.texts().contains(GameCanvas.messages[41]));
        back(3);
        // secrets: the one found, and its page
        Host.choose(12);
        assertTrue(Host.texts().contains(GameCanvas.messages[175]));
        Host.press('q');
        Host.waitFor("the secret's page", () -> GameCanvas.currentForm.titleIndex == 175);
        assertTrue(Host.texts().contains(GameCanvas.messages[169]));
    }
}
