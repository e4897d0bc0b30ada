/*
 * Walks to level 0's pickups and checks the raised maxima and the item, key and secret flags. It
 * then quits through the pause menu and plays the level again. The three collected pickups must
 * load hidden, and the player must start with the raised 200 energy.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PickupTest {

    @Test
    public void upgradesRaiseTheMaximaAndCollectedItemsStayCollectedAfterSaving() throws Exception {
        Host.boot();
        Host.tutorialOff();
        Host.press('5');
        Host.enterLevel();
        Host.hold('2', 700);
        Host.hold('6', 700);
        Host.waitFor("the three pickups", () -> GameMenuScreen.foundSecrets[0][0] != 0);
        assertEquals(200, GameScreen.maxEnergy);
        assertEquals(200, GameScreen.maxHealth);
        assertEquals(1, GameMenuScreen.foundItems[0][0]);
        assertEquals(1, GameMenuScreen.foundKeys[0][0]);

        // pause, Quit, Yes: progress is saved; then the level is played again
        Host.press('p');
        Host.waitFor("the pause menu", () -> GameCanvas.currentForm == GameCanvas.menuForm);
        // Four presses of 8, then 5, pick the pause menu's Quit entry, and q answers Yes.
        for (int i = 0; i < 4; i++) {
            Host.press('8');
        }
        Host.press('5');
        Host.press('q');
        Host.waitFor("the main menu", () -> GameCanvas.currentForm == GameCanvas.gameForm);
        // nothing is finished yet, so Play starts the level again at once
        Host.press('5');
        Host.enterLevel();
        // State -1 is the same gone state that PlayCodesTest's enemiesLeft checks. Three such
        // category-5 actors mean that all three pickups stayed collected.
        int hidden = 0;
        for (Actor a : GameScreen.mainLayer.mapActors) {
            if (a.category == 5 && a.state == -1) {
                hidden++;
            }
        }
        assertEquals(3, hidden);
        assertEquals(200, GameScreen.player.energy);
    }
}
