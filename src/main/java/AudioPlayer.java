import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound through the MIDP media API. WAV data (RIFF) plays as audio/x-wav, anything else
 * as MIDI. Each play opens a new host player (a host may close a player at the end of its media),
 * with the loop count and volume set last; the sound counts as playing until it is stopped or its
 * media ends. A sound the device cannot play stays silent; nothing here throws into the game loop.
 */
class AudioPlayer extends Player2 implements PlayerListener {

    private byte[] data;
    private String locator;
    private Player player;
    private int loopCount = 1;
    private int volume = 100;
    private boolean playing;

    AudioPlayer(int type, byte[] data) {
        this.data = data;
        push(this);
    }

    AudioPlayer(int type, String data) {
        locator = data;
        push(this);
    }

    /**
     * The level is stored before the player is touched, so play applies it to the next player.
     * With no player, getControl throws and only the stored level changes.
     */
    public void setVolume(int vol) {
        volume = vol;
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(vol);
            }
        } catch (Throwable e) {
        }
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        stop();
        try {
            if (data != null) {
                // This needs more than four bytes, so data that is exactly "RIFF" plays as MIDI.
                boolean wav = data.length > 4 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F';
                player = Manager.createPlayer(new ByteArrayInputStream(data), wav ? "audio/x-wav" : "audio/midi");
            } else {
                player = Manager.createPlayer(locator);
            }
            // The listener is added before start so that an end-of-media event from a very short
            // sound is not missed.
            player.addPlayerListener(this);
            // VolumeControl is only available once the player is realized, so this must come
            // before setVolume.
            player.realize();
            setVolume(volume);
            // MMAPI rejects setLoopCount on a started player, so this must stay before start.
            if (loopCount != 1) {
                player.setLoopCount(loopCount);
            }
            player.start();
            playing = true;
        } catch (Throwable e) {
            player = null;
        }
    }

    public void stop() {
        playing = false;
        try {
            player.close();
        } catch (Throwable e) {
        }
        player = null;
    }

    public void playerUpdate(Player source, String event, Object eventData) {
        // Events from a player that a later play replaced no longer match player, so they are
        // ignored.
        if (source == player && (END_OF_MEDIA.equals(event) || STOPPED.equals(event) || CLOSED.equals(event))) {
            playing = false;
        }
    }
}
