/*
 * Plays MIDI resources from /s/ on a dedicated thread. play, called by the game loop, swaps in a
 * freshly loaded and prefetched Player, records whether it should loop and notifies. The thread
 * started in the constructor waits on the same monitor, then sets the loop count and starts
 * playback. Every play call sets the static trackHandedOver flag, which is how GameState knows a
 * requested track was handed over.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Engine extends Thread {

    public Player player;
    public Thread playbackThread;
    public static boolean trackHandedOver = true;
    /**
     * Set by play and cleared by the playback thread, always under this object's monitor.
     */
    public boolean pending = false;
    public boolean looping = false;

    /**
     * Sets the level to 50 on VolumeControl's 0 to 100 scale when the player offers that control;
     * errors are ignored.
     */
    public final void setVolume(int i) {
        try {
            VolumeControl volumecontrol;
            if ((volumecontrol = (VolumeControl) player.getControl("VolumeControl")) != null) volumecontrol.setLevel(50);
        } catch (Exception _ex) {
        }
    }

    /**
     * Loads /s/<name>.mid through this class's resource lookup and prefetches it before
     * closing the stream. Any failure is ignored, leaving player null when called from play.
     */
    public final void loadTrack(String name) {
        try {
            Object obj = null;
            obj = getClass().getResourceAsStream(new StringBuffer().append("/s/").append(name).append(".mid").toString());
            player = Manager.createPlayer(((InputStream) (obj)), "audio/midi");
            player.prefetch();
            if (obj != null) ((InputStream) (obj)).close();
        } catch (Exception _ex) {
        }
    }

    public final void stopPlayer() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Synchronized with the playback loop so the player and flags change together; an empty name
     * returns before anything stops, so the current track keeps playing.
     */
    public final synchronized void play(String name, boolean loop) {
        if (name.equals("")) return;
        try {
            stopPlayer();
            try {
                if (player != null) {
                    player.close();
                    player = null;
                }
            } catch (Exception _ex) {
            }
            loadTrack(name);
            setVolume(0);
            looping = loop;
            pending = true;
            trackHandedOver = true;
            notify();
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * Runs on playbackThread forever: it waits for pending, clears it, then starts the player with
     * loop count -1 (endless) or 1.
     */
    public final void run() {
        do {
            synchronized (this) {
                try {
                    for (; !pending; wait()) ;
                } catch (Exception _ex) {
                }
            }
            try {
                synchronized (this) {
                    pending = false;
                    if (player != null) {
                        player.setLoopCount(looping ? -1 : 1);
                        player.prefetch();
                        player.start();
                    }
                }
            } catch (Exception _ex) {
            }
        } while (true);
    }

    /**
     * Wraps this object in a separate Thread, so run executes on playbackThread.
     */
    public Engine() {
        playbackThread = new Thread(this);
        playbackThread.start();
    }
}
