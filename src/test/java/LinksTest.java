/*
 * Starts the demo (DemoMode: ON), goes through the first run, then opens each link entry. For each
 * one it checks the prompt text and the private pendingUrl before Back. Finally Exit shows the buy
 * prompt, q twice ends the game thread, and the URL handed to the host is caught through a
 * microemu Message listener.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class LinksTest {

    /** Opens a link's prompt: its text and the URL it would open; Back returns. */
    static void promptAndBack(int entry, String text, String url) throws Exception {
        // Keeps the current menu instance so the final wait can tell that Back returned to this
        // same form.
        TextPanel menu = GameCanvas.currentForm;
        Host.choose(entry);
        // Line breaks become spaces so the match does not depend on where the prompt's text is
        // wrapped.
        assertTrue(Host.texts().replace('\n', ' ').contains(text));
        Field pending = GameMenuScreen.class.getDeclaredField("pendingUrl");
        pending.setAccessible(true);
        assertEquals(url, pending.get(null));
        Host.press('p');
        Host.waitFor("the menu", () -> GameCanvas.currentForm == menu);
    }

    @Test
    public void eachLinkAsksFirstAndGoingOnHandsTheUrlToTheHostAndQuits() throws Exception {
        final Vector requests = new Vector();
        // Records the text of every message the emulator shows; the last assertion expects the
        // platform request to arrive this way.
        Message.addListener((level, title, text, throwable) -> requests.addElement(text));
        Host.start("--rms", "memory", "--propertiesjad", LicenseTest.descriptor("DemoMode: ON\n"));
        Host.firstRun();
        // The "fr " prefix is how strings read in the language the first run selects, as StartTest
        // also checks.
        promptAndBack(4, "fr Get the full game online.", "http://localhost/buy");
        promptAndBack(5, GameCanvas.messages[154] + " " + GameCanvas.messages[156], "http://localhost/link1");
        promptAndBack(6, GameCanvas.messages[155], "http://localhost/link2");
        Host.choose(9);
        promptAndBack(25, GameCanvas.messages[27], "http://localhost/info");
        Host.press('p');

        // in the demo, Exit asks to buy first; going on opens the demo URL and quits
        Host.choose(10);
        Host.press('q');
        Host.waitFor("the buy prompt", () -> Host.texts().replace('\n', ' ').contains(GameCanvas.messages[158]));
        Host.press('q');
        Host.waitFor("the game thread's end", () -> !Host.gameThreadAlive());
        Host.waitFor("the request", () -> requests.size() > 0);
        // The demo URL ends with the selected language's code.
        assertEquals("MIDlet requests that the device handle the following URL: http://localhost/demo/fr",
                requests.elementAt(0));
    }
}
