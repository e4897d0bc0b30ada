/*
 * Reads SoundManager's private players and playerIndex tables by reflection to find the Player2
 * behind each sound id. It checks the menu music at volume 66, and level music that an attack's
 * swing stops. play(1) must not start while an effect plays, and Exit must leave nothing playing.
 * InterruptionTest uses playing and anyPlaying as well.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Test;

public class SoundTest {

    /**
     * Any reflection failure becomes an AssertionError, so a missing field fails the test and
     * callers need no checked exceptions.
     */
    static Object field(Class type, String name, Object of) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(of);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * playerIndex maps a sound id to a slot in players, so several ids can share one player; if
     * playerIndex[2] is 1, sound 2 plays on players[1].
     */
    static Player2 player(int sound) {
        Player2[] players = (Player2[]) field(SoundManager.class, "players", null);
        return players[((int[]) field(SoundManager.class, "playerIndex", null))[sound]];
    }

    /** The player of a sound id is playing. */
    static boolean playing(int sound) {
        return player(sound).isPlaying();
    }

    /**
     * Checks sound ids 0 to 12 and returns at the first one found playing.
     */
    static boolean anyPlaying() {
        for (int sound = 0; sound < 13; sound++) {
            if (playing(sound)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void musicEffectsAndVolumeReachTheHostPlayersAndExitStopsThem() throws Exception {
        Host.boot();
        Host.choose(7);
        Host.press('5');
        Host.press('5');
        Host.waitFor("the menu music", () -> playing(0));
        // Two presses of 5 from off give volume step 2, which reaches the host player as 66.
        assertEquals(66, field(AudioPlayer.class, "volume", player(0)));
        Host.press('p');

        // in play the level music, which an attack's swing interrupts
        Host.tutorialOff();
        Host.press('5');
        Host.enterLevel();
        Host.waitFor("the level music", () -> playing(1));
        Host.press('5');
        Host.waitFor("a swing", () -> playing(2) || playing(3));
        assertFalse(playing(1));
        // one sound at a time: the music waits while the effect plays
        SoundManager.play(1);
        assertFalse(playing(1));
        Host.quitLevel();

        Host.waitFor("the menu music", () -> playing(0));
        Host.choose(10);
        Host.press('q');
        Host.waitFor("the game thread's end", () -> !Host.gameThreadAlive());
        assertFalse(anyPlaying());
    }
}
