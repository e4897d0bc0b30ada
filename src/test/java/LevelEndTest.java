/*
 * Walks through two level exits and checks the saved progress. Record 2 holds the saved level, and
 * record 6 exists after the first exit. Each following Play then loads the next level with its
 * section, and bestLevel catches up after the chapter's last level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LevelEndTest {

    /**
     * Reads the first two bytes of record 2 as a big-endian signed short. For example, bytes
     * 0x00,0x02 give 2, and 0xFF,0xFF give -1 because of the cast. The assertNotNull makes a
     * missing record fail here rather than with a NullPointerException.
     */
    static int savedLevelInRecord2() {
        byte[] record = MidpUtil.readRecord(2);
        assertNotNull(record);
        return (short) ((record[0] << 8) | (record[1] & 0xff));
    }

    @Test
    public void finishedLevelsAreSavedAndTheNextLevelAndChapterFollow() throws Exception {
        Host.boot();
        Host.tutorialOff();
        Host.press('5');
        Host.enterLevel();
        Host.walkToExit();
        assertEquals(1, savedLevelInRecord2());
        assertNotNull(MidpUtil.readRecord(6));
        Host.press('5');
        Host.enterLevel();
        assertEquals(1, GameScreen.levelNumber);
        assertEquals(0, ActorController.currentSection);

        // the chapter's last level leads on to the next chapter
        Host.walkToExit();
        assertEquals(2, savedLevelInRecord2());
        Host.press('5');
        Host.enterLevel();
        assertEquals(2, GameScreen.levelNumber);
        assertEquals(1, ActorController.currentSection);
        assertEquals(2, GameMenuScreen.bestLevel);
    }
}
