import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest {

    static int x() {
        return GameScreen.playerState.x >> 16;
    }

    static int y() {
        return GameScreen.playerState.y >> 16;
    }

    @Test
    public void movesWithTheDigitsStopsAtWallsAndTheCameraFollows() throws Exception {
        Host.boot();
        Host.tutorialOff();
        Host.press('5');
        Host.enterLevel();
        int x0 = x(), y0 = y();
        Host.hold('2', 1000);
        assertEquals(x0, x());
        assertTrue("y " + y(), y() < y0 - 60 && y() > 160);

        // east into the wall block at x 320..335, y 160..255; the camera follows
        int y1 = y(), origin0 = GameScreen.originX;
        Host.hold('6', 2000);
        assertTrue(x() > x0 + 60 && x() < 320);
        assertEquals(y1, y());
        assertTrue(GameScreen.originX > origin0);

        // diagonals move on both axes
        int x1 = x();
        Host.hold('1', 1500);
        assertTrue(x1 + "," + y1 + " to " + x() + "," + y(), x() < x1 && y() < y1);
    }
}
