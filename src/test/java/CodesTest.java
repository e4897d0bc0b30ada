/*
 * Types hidden #digits* codes from the Settings screen of a freshly booted game and checks their
 * effects on static game state and on record 2, first with cheat mode on and then with it off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodesTest {

    @Test
    public void zeroCodeTogglesCheatModeAndMenuCodesChangeLanguageLevelsAndAchievements() throws Exception {
        Host.boot();
        Host.choose(7);
        Host.code("000");
        assertTrue(GameCanvas2.game.cheatMode);
        assertTrue(GameMenuScreen.showDebug);

        // unknown digits do nothing
        Host.code("12");
        // Index 1 is the second language, which Host.firstRun picks from the list.
        assertEquals(1, GameCanvas.langIndex);
        assertEquals(-1, GameMenuScreen.bestLevel);
        assertEquals(0, GameMenuScreen.achievements[0][0]);

        Host.code("33");
        Host.waitFor("the next language", () -> GameCanvas.langIndex == 0);
        Host.code("57");
        assertEquals(GameScreen.levelCount, GameMenuScreen.bestLevel);
        byte[] progress = MidpUtil.readRecord(2);
        // Bytes 2 and 3 of record 2 hold the best level as a big-endian short; the 0xff mask keeps
        // a low byte such as 0x80 from sign-extending to -128.
        assertEquals(GameScreen.levelCount, (short) ((progress[2] << 8) | (progress[3] & 0xff)));
        Host.code("60");
        for (int i = 0; i < GameMenuScreen.achievements.length; i++) {
            assertEquals(1, GameMenuScreen.achievements[i][0]);
        }

        // #000* again turns cheat mode off: the codes do nothing
        Host.code("000");
        assertFalse(GameCanvas2.game.cheatMode);
        Host.code("33");
        assertEquals(0, GameCanvas.langIndex);
    }
}
