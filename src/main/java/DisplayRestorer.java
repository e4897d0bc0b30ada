/*
 * Handles any command on any displayable by making the platform canvas the current screen again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class DisplayRestorer implements CommandListener {
    public void commandAction(Command command, Displayable displayable) {
        PlatformMIDlet.display.setCurrent(PlatformMIDlet.canvas);
    }
}
