/*
 * Plays one numbered MIDI resource at a time. Each play first stops and closes the previous
 * Player. The loop count comes from the shared loopMode. A failed load leaves no player, so a
 * later stop does nothing.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class Music {
    // The game's MIDI tracks

    public static int loopMode;
    private Player player;

    static {
        // A loop count of -1 makes the Player repeat without end.
        Music.loopMode = -1;
    }

    public void play(final int track) {
        this.stop();
        try {
            this.player = Manager.createPlayer(ScriptUtil.openResource("/" + track + ".mid"), "audio/midi");
            this.player.realize();
            this.player.setLoopCount(Music.loopMode);
            ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(ScriptUtil.volume);
            this.player.start();
        } catch (MediaException ex) {
            this.player = null;
        } catch (IOException ex) {
            this.player = null;
        }
    }

    public void stop() {
        if (this.player == null) {
            return;
        }
        try {
            this.player.stop();
        } catch (MediaException ex) {
        }
        // close runs even when stop threw, so the Player is still released and then dropped.
        this.player.close();
        this.player = null;
    }
}
