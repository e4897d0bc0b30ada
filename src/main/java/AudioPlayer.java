import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound through the MIDP media API. WAV data (RIFF) plays as audio/x-wav, anything else
 * as MIDI. A sound the device cannot play stays silent; nothing here throws into the game loop.
 */
class AudioPlayer extends Player2 {

    private Player player;

    AudioPlayer(int type, byte[] data) {
        try {
            if (data != null) {
                boolean wav = data.length > 4 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F';
                player = Manager.createPlayer(new ByteArrayInputStream(data), wav ? "audio/x-wav" : "audio/midi");
            }
        } catch (Throwable e) {
            player = null;
        }
        push(this);
    }

    AudioPlayer(int type, String data) {
        try {
            if (data != null) {
                player = Manager.createPlayer(data);
            }
        } catch (Throwable e) {
            player = null;
        }
        push(this);
    }

    public void setVolume(int vol) {
        try {
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(vol);
            }
        } catch (Throwable e) {
        }
    }

    public void setLoopCount(int loopCount) {
        try {
            player.setLoopCount(loopCount);
        } catch (Throwable e) {
        }
    }

    public boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    public void play() {
        try {
            player.start();
        } catch (Throwable e) {
        }
    }

    public void stop() {
        try {
            player.stop();
            player.setMediaTime(0);
        } catch (Throwable e) {
        }
    }
}
