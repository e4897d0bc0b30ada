import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. The game runs on the canvas's own thread; stopping the canvas ends
 * that thread, which then notifies the host that the MIDlet is destroyed.
 */
public class PlatformMIDlet extends MIDlet {
    static PlatformMIDlet midlet;
    static Display display;
    static GameCanvas2 canvas;

    public PlatformMIDlet() {
        midlet = this;
    }

    protected void startApp() {
        display = Display.getDisplay(this);
        // startApp runs again when the host resumes the MIDlet. The existing canvas is then only
        // made current again.
        if (canvas == null) {
            // The game thread makes the canvas current as it starts (GameCanvas2.gameLoop).
            canvas = new GameCanvas2();
            canvas.start();
        } else {
            display.setCurrent(canvas);
        }
    }

    /**
     * Nothing is done on pause, so the game keeps its state until startApp or destroyApp.
     */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }
}
