/**
 * The game as the canvas drives it: one step per frame, key events and suspend/resume.
 * Not a Canvas, because Canvas.repaint() is final.
 */
public abstract class Screen {
    public abstract void suspend();

    public abstract void resume();

    public abstract void keyPressed(int key);

    public abstract void keyReleased(int key);

    /**
     * This receives a character, while keyPressed and keyReleased receive integer key codes.
     */
    public abstract void keyTyped(char c);

    public abstract void destroy();

    public abstract void repaint();
}
