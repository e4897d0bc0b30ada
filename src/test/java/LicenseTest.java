/*
 * Runs LicenseServer on a free loopback port and starts the game with a copy of the descriptor
 * whose MRC-URL points at that server. It then checks that the refusal shows an alert whose first
 * line is "License: refused", that q ends the game thread, and that loadStep stops at 2.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Test;

public class LicenseTest {

    /** A copy of game.jad with the lines given added. */
    static String descriptor(String lines) throws Exception {
        // The temporary file is deleted when the JVM exits. The given lines are appended straight
        // after game.jad's text, so callers end them with their own newline.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(new String(java.nio.file.Files.readAllBytes(new File("game.jad").toPath()), "UTF-8") + lines);
        out.close();
        return jad.getPath();
    }

    @Test
    public void refusedLicenseShowsTheAlertAndQuits() throws Exception {
        // Port 0 lets the system pick a free port. That socket is closed again so that
        // LicenseServer can bind the same number.
        ServerSocket free = new ServerSocket(0);
        final String port = String.valueOf(free.getLocalPort());
        free.close();
        Thread server = new Thread(() -> {
            try {
                LicenseServer.main(new String[] { port });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread, since the server loops forever and would otherwise keep the JVM running
        // after the test.
        server.setDaemon(true);
        server.start();

        Host.start("--rms", "memory", "--propertiesjad", descriptor("MRC-URL: http://localhost:" + port + "/\n"));
        Host.waitFor("the licence alert", () -> GameCanvas.alertShowing);
        // alertText is a private static String array, so it is read by reflection.
        Field text = GameCanvas.class.getDeclaredField("alertText");
        text.setAccessible(true);
        assertEquals("License: refused", ((String[]) text.get(null))[0].trim());
        Host.press('q');
        Host.waitFor("the game thread's end", () -> !Host.gameThreadAlive());
        assertEquals(2, GameCanvas.loadStep);
    }
}
