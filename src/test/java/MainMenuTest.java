/*
 * Opens main-menu entries from a booted game and checks each screen's titleIndex or text, going
 * back with p each time. It then checks that key 8 (backspace) and the Exit entry both ask
 * messages[148]. p answers No and returns to the menu, while q answers Yes and ends the game
 * thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {

    /**
     * Waiting for gameForm keeps the next choose from acting on the screen being left.
     */
    static void backToMainMenu() throws InterruptedException {
        Host.press('p');
        Host.waitFor("the main menu", () -> GameCanvas.currentForm == GameCanvas.gameForm);
    }

    @Test
    public void mainMenuOpensEachScreenAndExitAsksFirst() throws Exception {
        Host.boot();
        Host.choose(3);
        assertEquals(3, GameCanvas.currentForm.titleIndex);
        backToMainMenu();
        Host.choose(7);
        assertEquals(7, GameCanvas.currentForm.titleIndex);
        backToMainMenu();
        Host.choose(8);
        assertTrue(Host.texts().contains(GameCanvas.messages[38]));
        backToMainMenu();
        Host.choose(9);
        Host.choose(26);
        // The about screen shows messages[147] followed by ": 1.0.0".
        assertTrue(Host.texts().contains(GameCanvas.messages[147] + ": 1.0.0"));
        Host.press('p');
        backToMainMenu();

        // Escape (backspace) asks whether to quit; No returns to the menu
        Host.press(8);
        Host.waitFor("the exit question", () -> Host.texts().contains(GameCanvas.messages[148]));
        backToMainMenu();

        // Exit, Yes: the game thread ends and the MIDlet is destroyed
        Host.choose(10);
        Host.waitFor("the exit question", () -> Host.texts().contains(GameCanvas.messages[148]));
        Host.press('q');
        Host.waitFor("the game thread's end", () -> !Host.gameThreadAlive());
    }
}
