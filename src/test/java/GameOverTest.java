/*
 * Lets enemies on level 0 kill the player twice, checking that Yes on the game-over screen
 * restarts the level with full health and that No returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {

    static void standAmongTheEnemiesUntilDeath() throws Exception {
        // Walking east for a second puts the player among the enemies; the first wait confirms a
        // hit before the game-over screen, state 6.
        Host.hold('6', 1000);
        Host.waitFor("the player hit", () -> GameScreen.player.health < GameScreen.maxHealth);
        Host.waitFor("the game-over screen", () -> GameScreen.gameState == 6);
    }

    @Test
    public void enemiesWearTheHealthDownAndGameOverOffersRetryOrMenu() throws Exception {
        Host.boot();
        Host.tutorialOff();
        Host.press('5');
        Host.enterLevel();
        standAmongTheEnemiesUntilDeath();
        assertEquals(0, GameScreen.player.health);

        // q (Yes): the level starts again
        Host.press('q');
        Host.enterLevel();
        assertEquals(0, GameScreen.levelNumber);
        assertEquals(100, GameScreen.player.health);

        // p (No): back to the main menu
        standAmongTheEnemiesUntilDeath();
        Host.press('p');
        Host.waitFor("the main menu", () -> GameCanvas.currentForm == GameCanvas.gameForm);
        assertTrue(GameScreen.totalStats[4] >= 2);
    }
}
