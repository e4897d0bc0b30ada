/*
 * Turns cheat mode on with the code 000 in the settings, then enters level 0. It enters two-digit
 * codes and checks each one's effect on static game state: the energy and health maxima, cleared
 * stateFlags, chapter counters, active actors' health, removed enemies, a replaced player, and
 * finally the level's end leading to level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayCodesTest {

    /**
     * True while any map actor of category 2 is in a state other than -1. With no map actors it
     * returns false.
     */
    static boolean enemiesLeft() {
        for (int i = 0; i < GameScreen.mainLayer.mapActors.length; i++) {
            Actor actor = GameScreen.mainLayer.mapActors[i];
            if (actor.category == 2 && actor.state != -1) {
                return true;
            }
        }
        return false;
    }

    /** Settings: sound on, cheat mode on (#000*); then play level 0. */
    static void playWithCheats() throws InterruptedException {
        Host.boot();
        Host.choose(7);
        Host.press('5');
        // Entered on the settings screen. It turns on the cheat mode that the later codes rely on.
        Host.code("000");
        Host.press('p');
        Host.waitFor("the main menu", () -> GameCanvas.currentForm == GameCanvas.gameForm);
        Host.tutorialOff();
        Host.press('5');
        Host.enterLevel();
    }

    @Test
    public void playCodesGiveEnergyHealthAbilitiesBonusesAndEndTheLevel() throws Exception {
        playWithCheats();

        Host.code("52");
        assertEquals(900, GameScreen.player.energy);
        assertEquals(900, GameScreen.maxEnergy);
        Host.code("53");
        assertEquals(1000, GameScreen.player.health);
        assertEquals(1000, GameScreen.maxHealth);
        // the level's start script locked power 3
        assertTrue(GameScreen.stateFlags != 0);
        Host.code("54");
        assertEquals(0, GameScreen.stateFlags);
        Host.code("67");
        // After code 67, the first two counters of every chapter read 1.
        for (int i = 0; i < GameScreen.chapterStats.length; i++) {
            assertEquals(1, GameScreen.chapterStats[i][0]);
            assertEquals(1, GameScreen.chapterStats[i][1]);
        }

        Host.code("88");
        // After code 88, every active actor from index 0 to activeCount - 1 has health 1.
        for (int i = 0; i < ActorController.activeCount; i++) {
            assertEquals(1, ActorController.activeActors[i].health);
        }
        Host.code("66");
        assertTrue(!enemiesLeft());

        Actor hero = GameScreen.player;
        Host.code("89");
        // Code 89 puts a new actor in the player's place, and playerModel must be that actor's
        // model.
        assertNotSame(hero, GameScreen.player);
        assertTrue(GameScreen.playerModel == GameScreen.player.model);

        // the level's last script from near its end: the exit
        Host.code("56");
        // The end arrives on the game thread, so it is waited for; by then levelNumber already
        // reads 1.
        Host.waitFor("the level's end", () -> GameScreen.gameState == 5);
        assertEquals(1, GameScreen.levelNumber);
    }
}
