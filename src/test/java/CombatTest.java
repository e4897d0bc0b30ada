/*
 * Checks on the tutorial level that early attack presses chain three swings, then chases the first
 * walker on the main layer and attacks it until its health is gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest {

    static void tap(int key) throws InterruptedException {
        GameCanvas2.instance.keyPressed(key);
        // Shorter than Host.press, so the next press lands while the current swing is still in its
        // early frames.
        Thread.sleep(120);
        GameCanvas2.instance.keyReleased(key);
        Thread.sleep(20);
    }

    @Test
    public void swingsChainAndAnEnemyFallsToTheHits() throws Exception {
        // the tutorial level: its walker's hits cost no health and do not break the swings
        Host.boot();
        Host.press('5');
        Host.enterLevel();
        Thread.sleep(300);
        Sprite hero = GameScreen.playerModel;
        // each further press comes early in the swing
        GameCanvas2.instance.keyPressed('5');
        Host.waitFor("the first swing", () -> hero.sequenceIndex == 3);
        GameCanvas2.instance.keyReleased('5');
        for (int swing : new int[] { 3, 17 }) {
            // Tapping once the swing reaches its second frame chains the next one: sequence 3
            // leads to 17, and 17 leads to 18.
            Host.waitFor("the swing's second frame", () -> hero.sequenceIndex == swing && hero.getFrame() >= 1);
            tap('5');
        }
        Host.waitFor("the third swing", () -> hero.sequenceIndex == 18);
        assertEquals(1, GameScreen.levelStats[6]);

        Host.hold('6', 1000);
        Actor walker = null;
        for (Actor a : GameScreen.mainLayer.mapActors) {
            if (a.category == 2 && a.kind == 1 && walker == null) {
                walker = a;
            }
        }
        long end = System.currentTimeMillis() + 20000;
        // Capped at 20 seconds and at leaving play, so a miss fails on the assertions below with
        // the walker's health and state.
        while (walker.health > 0 && System.currentTimeMillis() < end && GameScreen.gameState == 1) {
            Host.press(walker.x < GameScreen.player.x ? '4' : '6');
            Host.press('5');
        }
        assertTrue("walker health " + walker.health + " state " + walker.state, walker.health <= 0);
        assertTrue(java.util.Arrays.toString(GameScreen.levelStats), GameScreen.levelStats[1] >= 1);
    }
}
