/*
 * Checks that putting another screen in front of the game canvas and then bringing it back
 * interrupts the game. In the menus this leads to the paused screen (state 6), and q returns to
 * the main menu (state 2) and its music (sound 0). In play, with the level music (sound 1)
 * running, it leads to the pause menu. hideAndShow is the step both phases share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptionTest {

    /**
     * Makes a plain Form current, waits until no sound id's player is playing, then waits 300 ms
     * more before making GameCanvas2.instance current again. The test therefore depends on the
     * hide stopping every sound before the canvas comes back.
     */
    static void hideAndShow() throws InterruptedException {
        PlatformMIDlet.display.setCurrent(new Form("call"));
        Host.waitFor("the sound's stop", () -> !SoundTest.anyPlaying());
        Thread.sleep(300);
        PlatformMIDlet.display.setCurrent(GameCanvas2.instance);
    }

    @Test
    public void hidingTheCanvasPausesAndShowingItResumes() throws Exception {
        Host.boot();
        Host.choose(7);
        Host.press('5');
        Host.press('p');
        Host.waitFor("the menu music", () -> SoundTest.playing(0));

        // in the menus: the paused screen until q, then the menu music again
        hideAndShow();
        Host.waitFor("the paused screen", () -> GameCanvas.screenState == 6);
        Host.press('q');
        Host.waitFor("the main menu", () -> GameCanvas.screenState == 2);
        assertTrue(GameCanvas.currentForm == GameCanvas.gameForm);
        Host.waitFor("the menu music", () -> SoundTest.playing(0));

        // in play: the pause menu
        Host.choose(2);
        Host.waitFor("the level music", () -> SoundTest.playing(1));
        hideAndShow();
        Host.waitFor("the pause menu", () -> GameCanvas.currentForm == GameCanvas.menuForm);
    }
}
