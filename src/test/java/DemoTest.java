import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

public class DemoTest {

    static final String DEMO_OVER = "fr Get the full game online. fr The game will close.";

    @Test
    public void demoShowsItsEntriesAndEndsAfterLevelOneForEveryLaterStart() throws Exception {
        // A unique emulator id gives a fresh file record store, which the later process below
        // opens again.
        String id = "test-" + System.nanoTime();
        // The descriptor turns demo mode on.
        String jad = LicenseTest.descriptor("DemoMode: ON\nMRC-URL: http://localhost:1/\n");
        Host.start("--rms", "file", "--id", id, "--propertiesjad", jad);
        Host.firstRun();

        // the demo offer in the main menu, DEMO in About, no Reset progress in Settings
        assertTrue(Host.texts().contains(GameCanvas.messages[4]));
        Host.choose(9);
        Host.choose(26);
        assertTrue(Host.texts().startsWith("DEMO\n"));
        Host.press('p');
        MainMenuTest.backToMainMenu();
        Host.choose(7);
        assertFalse(Host.texts().contains(GameCanvas.messages[65]));
        MainMenuTest.backToMainMenu();

        // level 0, then the end of level 1 ends the demo: record 0 marks it
        Host.finishTwoLevels();
        Host.waitFor("the demo's end", () -> GameCanvas.screenState == 2 && Host.texts().replace('\n', ' ').contains(DEMO_OVER));
        // Byte 6 of record 0 set to 1 marks the demo as over; the later start reads it.
        assertEquals(1, MidpUtil.readRecord(0)[6]);

        // Exit only works after its delay
        Host.press('p');
        // This first press comes before the delay, so the game thread keeps running.
        assertTrue(Host.gameThreadAlive());
        Thread.sleep(3000);
        Host.press('p');
        Host.waitFor("the game thread's end", () -> !Host.gameThreadAlive());

        // a later start shows the demo's end instead of the menus
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // A separate JVM runs Host.main with the same id and descriptor.
        Process later = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "Host", id, jad)
                .redirectErrorStream(true).start();
        InputStream output = later.getInputStream();
        ByteArrayOutputStream texts = new ByteArrayOutputStream();
        // The output is read to its end before waitFor, so the child cannot stall on a full pipe.
        for (int b = output.read(); b != -1; b = output.read()) {
            texts.write(b);
        }
        // Host.main ends with System.exit(0).
        assertEquals(0, later.waitFor());
        assertTrue(texts.toString("UTF-8").replace('\n', ' ').contains(DEMO_OVER));
    }
}
