package game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music player. Each track name n is the MIDI file "/n.mid" in the resource folder, played
 * looped. Errors are swallowed: a phone without sound simply stays silent.
 */
public final class Menu {

    private final String[] tracks;
    private Player player;

    public Menu(String[] tracks) {
        this.tracks = tracks;
    }

    /**
     * Stops the current track and plays track t from the start. A track it does not have is
     * ignored.
     */
    public void play(int t) {
        if (t < 0 || t >= tracks.length) {
            return;
        }
        stop();
        try {
            player = Manager.createPlayer(ApeEscape.openResource("/" + tracks[t] + ".mid"), "audio/midi");
            // -1 loops the track without end.
            player.setLoopCount(-1);
            player.start();
        } catch (Throwable e) {
            // Closes a player made before the failure and leaves none, so getState reads 0.
            stop();
        }
    }

    /**
     * Stops and closes the player.
     */
    public void stop() {
        Player p = player;
        // Cleared before stopping, so no closed player is left behind even when stop or close
        // throws; a second call does nothing.
        player = null;
        if (p != null) {
            try {
                p.stop();
            } catch (Throwable e) {
            }
            try {
                p.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * The player's state, or 0 (Player.CLOSED) when no track plays.
     */
    public int getState() {
        Player p = player;
        return p == null ? 0 : p.getState();
    }
}
