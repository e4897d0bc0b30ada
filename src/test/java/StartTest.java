/*
 * Starts with in-memory storage and goes through the first run once the game screen exists. It
 * ends in language 1, whose strings start with "fr ", with sound level 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstRunGoesThroughLanguageListAndSoundPromptToMainMenu() throws Exception {
        Host.start("--rms", "memory");
        Host.waitFor("the game screen", () -> GameCanvas2.game != null);
        Host.firstRun();
        assertEquals(1, GameCanvas.langIndex);
        assertTrue(GameCanvas.messages[2].startsWith("fr "));
        assertEquals(0, GameCanvas.volumes[1]);
    }
}
