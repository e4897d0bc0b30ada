/*
 * Runs Host in a separate JVM with a new id to make a first run that writes file-backed storage.
 * It then starts in this JVM with the same id. The sound prompt (8192) must show, the language
 * list (4096) must not, and language 1 must be read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

public class SecondStartTest {

    @Test
    public void secondStartReadsRecordZeroAndSkipsTheLanguageList() throws Exception {
        // nanoTime makes the id differ between runs, so storage left by an earlier run is not
        // picked up.
        String id = "test-" + System.nanoTime();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process first = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "Host", id)
                .inheritIO().start();
        // The child must exit with status 0 before the second start reads its storage.
        assertEquals(0, first.waitFor());

        Host.start("--rms", "file", "--id", id);
        Host.waitFor("the sound prompt", () -> Host.showing(8192));
        assertFalse(Host.showing(4096));
        assertEquals(1, GameCanvas.langIndex);
        Host.press('p');
        Host.waitFor("the main menu", () -> GameCanvas.currentForm == GameCanvas.gameForm);
    }
}
