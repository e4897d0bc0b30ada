/*
 * Enters level 0 without the tutorial and holds digit keys. 9 moves the player on both axes, 2
 * changes only y, and 6 moves east until the wall while the camera origin moves with the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest {

    /**
     * Player coordinates are 16.16 fixed point, and shifting by 16 gives whole pixels; for
     * example, 0x00A08000 gives 160.
     */
    static int x() {
        return GameScreen.player.x >> 16;
    }

    static int y() {
        return GameScreen.player.y >> 16;
    }

    @Test
    public void movesWithTheDigitsStopsAtWallsAndTheCameraFollows() throws Exception {
        Host.boot();
        Host.tutorialOff();
        Host.press('5');
        Host.enterLevel();
        int x0 = x(), y0 = y(), origin0 = GameScreen.originX;
        // diagonals move on both axes
        Host.hold('9', 500);
        assertTrue(x() > x0 && y() > y0);

        int x1 = x(), y1 = y();
        Host.hold('2', 1500);
        assertEquals(x1, x());
        // y must drop by more than 100 pixels yet stay above 160, within the wall block's rows, so
        // that the eastward move below runs into the block.
        assertTrue(y() < y1 - 100 && y() > 160);

        // east into the wall block at x 320..335, y 160..255; the camera follows
        int y2 = y();
        Host.hold('6', 2000);
        assertTrue(x() > x1 && x() < 320);
        assertEquals(y2, y());
        assertTrue(GameScreen.originX > origin0);
    }
}
