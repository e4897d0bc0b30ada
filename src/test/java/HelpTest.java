/*
 * Opens each help page from the main menu and then Help from the pause menu, checking that Back
 * with p returns to the form Help was opened from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class HelpTest {

    static void back(TextPanel to) throws InterruptedException {
        Host.press('p');
        Host.waitFor("the previous screen", () -> GameCanvas.currentForm == to);
    }

    @Test
    public void helpPagesOpenAndBackReturnsWhereHelpWasOpened() throws Exception {
        Host.boot();
        Host.choose(8);
        // Kept so each Back from a page can be checked against the help form itself.
        TextPanel help = GameCanvas.currentForm;
        Host.choose(38);
        assertEquals(GameMenuScreen.controlsForm, GameCanvas.currentForm);
        back(help);
        Host.choose(37);
        assertEquals(GameMenuScreen.itemsHelpForm, GameCanvas.currentForm);
        back(help);
        Host.choose(163);
        assertEquals(GameMenuScreen.creaturesForm, GameCanvas.currentForm);
        // Opening the creatures page has loaded sprites 6 to 9.
        for (int id = 6; id <= 9; id++) {
            assertNotNull(Sprite.sprites[id]);
        }
        back(help);
        back(GameCanvas.gameForm);

        // from the pause menu, Back leads back there
        Host.choose(2);
        Host.enterLevel();
        Host.press('p');
        Host.waitFor("the pause menu", () -> GameCanvas.currentForm == GameCanvas.menuForm);
        Host.choose(8);
        back(GameCanvas.menuForm);
    }
}
