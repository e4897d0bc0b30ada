/*
 * Boots into level 0 without the tutorial, waits for the intro, and follows the start script. The
 * camera moves to the actor tagged 1 and shows its speech, then returns near the player. Dialog
 * message 146 stays until 5 closes it, and walking to the exit then sets levelNumber to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest {

    @Test
    public void theStartScriptSpeaksMovesTheCameraAndWaitsForTheKeyAndTheExitEndsTheLevel()
            throws Exception {
        Host.boot();
        Host.tutorialOff();
        Host.press('5');
        Host.waitFor("the level intro", () -> GameScreen.gameState == 2 && GameCanvas.screenState == 3);
        // The speaker is looked up by tag 1 before 5 starts the script, so the camera checks can
        // use its position.
        Actor speaker = ActorController.actors[ActorController.indexOfTag(1)];
        int start = GameScreen.originX;
        Host.press('5');
        // the camera goes to the speaker, whose words show in a bubble
        assertTrue(speaker.x >> 16 > start + 300);
        // The camera is at the speaker when the view's left edge equals the speaker's x minus half
        // the view width; for example, x 700 and half width 120 give originX 580.
        Host.waitFor("the camera at the speaker",
                () -> GameScreen.originX == (speaker.x >> 16) - GameScreen.viewHalfWidth);
        assertNotNull(speaker.speechLines);
        Host.waitFor("the camera back at the player", () -> GameScreen.originX < start + 100);
        // the dialog stays until 5 is pressed
        Host.waitFor("the dialog", () -> GameScreen.activeMessage == 146);
        // Waiting a second and checking again shows that time alone does not close the dialog.
        Thread.sleep(1000);
        assertEquals(146, GameScreen.activeMessage);
        Host.press('5');
        Host.waitFor("the dialog closed", () -> GameScreen.activeMessage == -1);
        Thread.sleep(300);

        Host.walkToExit();
        assertEquals(1, GameScreen.levelNumber);
    }
}
