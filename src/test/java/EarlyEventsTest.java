/*
 * Starts the host with a MIDlet that does nothing, builds a game canvas without starting its
 * thread, and sends it keys and device events to check that none of them creates a game.
 */
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.system.SystemListener2;

import org.junit.Test;
import org.microemu.app.Headless;

public class EarlyEventsTest {

    /** Starts nothing, so the host is up while no game exists yet. */
    public static class Idle extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    @Test
    public void keysAndDeviceEventsBeforeTheGameExistsAreIgnored() throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "EarlyEventsTest$Idle" });
        // the canvas registers its listeners before its thread creates the game
        GameCanvas2 canvas = new GameCanvas2();
        canvas.keyPressed('5');
        canvas.keyReleased('5');
        Application device = Application.getApplication();
        KeyListener keys = (KeyListener) device.keyListeners.elementAt(0);
        keys.keyDown(0x1B, 0);
        keys.keyUp(0x1B, 0);
        SystemListener2 system = (SystemListener2) device.systemListeners.elementAt(0);
        system.backlightStateChange(false);
        system.backlightStateChange(true);
        system.fastReset();
        system.powerOffRequested(1);
        // The test also fails if any handler throws, since every call above runs on this thread.
        assertNull(GameCanvas2.game);
    }
}
