/*
 * Enters level 0 and uses attackThen with a digit to trigger a dash, a ground attack and a power.
 * It checks their counters in levelStats, the energy left, the player's move and model sequence.
 * It also checks that q skips power 3 while the script keeps it locked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkillsTest {

    @Test
    public void dashGroundAttackAndPowersCostEnergyAndQSkipsLockedPowers() throws Exception {
        Host.boot();
        Host.tutorialOff();
        Host.press('5');
        Host.enterLevel();
        Actor hero = GameScreen.player;
        int x0 = hero.x >> 16;

        Host.attackThen('6');
        assertEquals(1, GameScreen.levelStats[8]);
        // Energy after the dash, which the later power attempt relies on.
        assertEquals(20, hero.energy);
        assertTrue((hero.x >> 16) >= x0 + 120);

        Host.attackThen('8');
        assertEquals(1, GameScreen.levelStats[7]);
        assertEquals(6, GameScreen.playerModel.sequenceIndex);

        // the level's script locks power 3 (flag 0x100)
        assertEquals(0x100, GameScreen.stateFlags & 0x100);
        // Two q presses reach skill 2, and the third gives 0 rather than 3 because flag 0x100 is
        // set.
        Host.press('q');
        Host.press('q');
        assertEquals(2, ActorController.selectedSkill);
        Host.press('q');
        assertEquals(0, ActorController.selectedSkill);

        // not enough energy for power 0: a plain swing
        Host.attackThen('2');
        assertEquals(0, GameScreen.levelStats[9]);
    }
}
