/*
 * Plays a level with the tutorial off and drives the listeners registered on the device
 * application with each pause source in turn, checking that play pauses with all sound stopped and
 * that the resume shows the pause menu.
 */
import net.rim.device.api.system.Application;
import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.system.SystemListener2;

import org.junit.Test;

public class DeviceEventsTest {

    static final long EVENT_ID = 5961289116197897667L;

    /** The device event pauses play (sound stops); the resume event shows the pause menu; Escape resumes. */
    static void pausesAndResumes(Runnable pause, Runnable resume) throws InterruptedException {
        // Sound 1 has to be playing first, so the pause check below proves that the pause stopped
        // it.
        Host.waitFor("the level music", () -> SoundTest.playing(1));
        pause.run();
        Host.waitFor("the pause", () -> GameCanvas2.game.suspended && !SoundTest.anyPlaying());
        resume.run();
        Host.waitFor("the pause menu", () -> GameCanvas.currentForm == GameCanvas.menuForm);
        // This is key code 8, not the digit key '8' used elsewhere.
        Host.press(8);
        Host.waitFor("play", () -> GameCanvas.currentForm == null && GameCanvas.screenState == 3);
    }

    @Test
    public void deviceEventsPauseAndResumePlayAndEscapeIsBack() throws Exception {
        Host.boot();
        Host.choose(7);
        Host.press('5');
        Host.press('p');
        Host.tutorialOff();
        Host.press('5');
        Host.enterLevel();

        Application device = Application.getApplication();
        // elementAt(0) takes the first listener registered of each kind.
        GlobalEventListener global = (GlobalEventListener) device.globalEventListeners.elementAt(0);
        SystemListener2 system = (SystemListener2) device.systemListeners.elementAt(0);
        KeyListener keys = (KeyListener) device.keyListeners.elementAt(0);
        // Data 0 on this global event resumes and data 1 pauses; the fast reset and power-off
        // cases resume with it too.
        Runnable resume = () -> global.eventOccurred(EVENT_ID, 0, 0, null, null);
        pausesAndResumes(() -> global.eventOccurred(EVENT_ID, 1, 0, null, null), resume);
        pausesAndResumes(() -> system.backlightStateChange(false), () -> system.backlightStateChange(true));
        pausesAndResumes(() -> system.fastReset(), resume);
        pausesAndResumes(() -> system.powerOffRequested(1), resume);

        // the device's Escape key pauses play
        Host.waitFor("the level music", () -> SoundTest.playing(1));
        keys.keyDown(0x1B, 0);
        keys.keyUp(0x1B, 0);
        Host.waitFor("the pause menu", () -> GameCanvas.currentForm == GameCanvas.menuForm);
    }
}
