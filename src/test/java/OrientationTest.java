/*
 * Reports a height of 0 to the canvas and checks for screenState 5 with the orientation notice. It
 * presses keys that must have no effect, then restores a size. The main menu must come back with
 * the same item focused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class OrientationTest {

    @Test
    public void heightZeroShowsTheNoticeAndIgnoresKeysUntilTheSizeComesBack() throws Exception {
        Host.boot();
        Item focused = GameCanvas.currentForm.focused;
        GameCanvas2.instance.sizeChanged(480, 0);
        assertEquals(5, GameCanvas.screenState);
        // The notice's lines joined with single spaces must give messages[152] exactly.
        assertEquals(GameCanvas.messages[152], String.join(" ", GameCanvas.orientationLines));
        Host.press('8');
        Host.press('5');
        GameCanvas2.instance.sizeChanged(360, 480);
        Host.waitFor("the main menu", () -> GameCanvas.screenState == 2);
        assertSame(GameCanvas.gameForm, GameCanvas.currentForm);
        assertSame(focused, GameCanvas.currentForm.focused);
    }
}
