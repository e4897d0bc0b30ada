/*
 * Finishes the tutorial level, then checks that settings opened from the pause menu hold only one
 * item. From the main menu it cycles the sound volume, switches language, and resets progress
 * through its warning. Leaving with p saves the settings. Records 0 and 2 and the private
 * playingSlot confirm what was saved and played.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class SettingsTest {

    /**
     * Reads SoundManager's private static playingSlot by reflection. 0 is the sound id that
     * SoundTest treats as the menu music.
     */
    static int playingSound() throws Exception {
        Field slot = SoundManager.class.getDeclaredField("playingSlot");
        slot.setAccessible(true);
        return slot.getInt(null);
    }

    @Test
    public void settingsChangeSoundLanguageAndProgressAndBackSavesThem() throws Exception {
        Host.boot();
        Host.press('5');
        Host.enterLevel();
        Host.walkToExit();
        Host.press('5');
        Host.enterLevel();

        // from the pause menu only the sound entry
        Host.press('p');
        Host.waitFor("the pause menu", () -> GameCanvas.currentForm == GameCanvas.menuForm);
        Host.choose(7);
        assertEquals(1, GameCanvas.currentForm.items.size());
        Host.quitLevel();

        Host.choose(7);
        // sound: off, 33, 66, 100 %; turning it on starts the menu music
        Host.press('5');
        assertEquals(1, GameCanvas.volumes[1]);
        assertEquals(0, playingSound());
        Host.press('5');
        Host.press('5');
        assertEquals(3, GameCanvas.volumes[1]);
        Host.press('5');
        assertEquals(0, GameCanvas.volumes[1]);
        Host.press('5');

        // language: the other language's strings
        Host.press('8');
        Host.press('5');
        Host.waitFor("the other language", () -> GameCanvas.langIndex == 0);
        assertEquals("Reset progress", GameCanvas.messages[65]);

        // Reset progress asks first; No keeps the progress, Yes resets it and saves record 2
        Host.choose(65);
        Host.waitFor("the warning", () -> GameCanvas.currentForm.extraFlags == 65);
        // p answers No, so savedLevel keeps its value 0.
        Host.press('p');
        assertEquals(0, GameMenuScreen.savedLevel);
        Host.choose(65);
        Host.waitFor("the warning", () -> GameCanvas.currentForm.extraFlags == 65);
        Host.press('q');
        Host.waitFor("the settings", () -> GameCanvas.currentForm.titleIndex == 7);
        assertEquals(-1, GameMenuScreen.savedLevel);
        // Record 2 starts with savedLevel as a big-endian short, read here as -1 after the reset.
        assertEquals(-1, (short) ((MidpUtil.readRecord(2)[0] << 8) | (MidpUtil.readRecord(2)[1] & 0xff)));

        // Back saves the settings in record 0: sound level 1, language 0
        Host.press('p');
        Host.waitFor("the main menu", () -> GameCanvas.currentForm == GameCanvas.gameForm);
        // Record 0 holds the sound level at index 1 and the language as its last byte.
        byte[] settings = MidpUtil.readRecord(0);
        assertEquals(1, settings[1]);
        assertEquals(0, settings[settings.length - 1]);
        // After the switch to language 0, messages[2] reads plain "Play", without language 1's "fr
        // " prefix.
        assertTrue(GameCanvas.messages[2].equals("Play"));
    }
}
