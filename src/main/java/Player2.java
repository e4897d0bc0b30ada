/**
 * Base for sound players whose methods do nothing until a subclass overrides them, with close only
 * calling stop. push prepends a player to a static chain linked through next. stopAll walks that
 * chain from the newest entry and stops each player that reports isPlaying.
 */
public abstract class Player2 {

    private Player2 next;

    public Player2() {
    }

    public void setVolume(int vol) {
    }

    public void setRange(int start, int end) {
    }

    public void setLoopCount(int loopCount) {
    }

    public boolean isPlaying() {
        return false;
    }

    public void play() {
    }

    public void stop() {
    }

    public void prefetch() {
    }

    void close() {
        stop();
    }

    void release() {
    }

    private static Player2 head;
    
    static void push(Player2 p) {
        p.next = head;
        head = p;
    }
    
    static void stopAll() {
        for (Player2 p = head; p != null; p = p.next) {
            if (p.isPlaying()) {
                p.stop();
            }
        }
    }
}
