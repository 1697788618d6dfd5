package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/** The two tunes: 0 plays in the menus, 1 during a race. Both loop until stopped. */
public final class Sound implements PlayerListener {

    /** Set by a menu left while hidden; menu actions clear it. */
    public static boolean suspended;
    /** Set when the phone cut a tune off, not stop(). */
    public static boolean wasInterrupted;

    private static byte[][] tunes;
    private static Player player;
    private static boolean stopping;

    /**
     * The rest of /b/l: a byte count of tunes, then per tune a short byte length (read unsigned)
     * and that many bytes of a MIDI file.
     */
    public static void load(DataInputStream dis) throws IOException {
        // Up to 255 tunes, each up to 65535 bytes.
        tunes = new byte[dis.readUnsignedByte()][];
        for (int i = 0; i < tunes.length; i++) {
            tunes[i] = new byte[dis.readUnsignedShort()];
            dis.readFully(tunes[i]);
        }
    }

    /** Plays tune n in a loop, only while the sound bits (3) of stateFlags are on. */
    public static synchronized void play(int n) {
        // Stopping first keeps at most one player alive.
        stop();
        if ((GameScreen2.stateFlags & 3) == 0 || tunes == null || n >= tunes.length) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(tunes[n]), "audio/midi");
            player.addPlayerListener(new Sound());
            // -1 loops without end.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            // Any failure to create or start the player leaves the game silent.
            player = null;
        }
    }

    public static synchronized void stop() {
        if (player != null) {
            // Events raised while closing the player are not taken for an interruption.
            stopping = true;
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
            stopping = false;
        }
    }

    public void playerUpdate(Player p, String event, Object data) {
        // p == player ignores late events from a player already replaced.
        if (!stopping && p == player && (PlayerListener.STOPPED.equals(event)
                || PlayerListener.DEVICE_UNAVAILABLE.equals(event))) {
            wasInterrupted = true;
        }
    }
}
