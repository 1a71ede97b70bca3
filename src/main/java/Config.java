/*
 * Plays MIDI tracks from /s/<name>.mid on a worker thread. playTrack, called by the game loop,
 * stops and closes the old player, builds and prefetches a new one, records the loop choice, sets
 * trackPending and notifies; run then wakes, clears the flag and starts playback. The static ready
 * flag tells the game loop that a request was taken.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound Loader
 */
public final class  Config extends Thread {
	public Player player;
	public Thread playThread;
	public static boolean ready = true;

	public boolean trackPending = false;
	public boolean loop = false;


	public Config() {
		this.playThread = new Thread(this);
		this.playThread.start();
	}

	public final void stopPlayer() {
		try {
			if (player != null) {
				player.stop();
				player.deallocate();

			}
		}
		catch (Exception ex) {
		}
	}

	public final void loadTrack(String name) {
		try {

			InputStream inputStream = name.getClass().getResourceAsStream(
					"/s/" + name + ".mid");
			player = Manager.createPlayer(
					inputStream, "audio/midi");
			player.prefetch();

			if (inputStream != null) {
				inputStream.close();
			}
		}
		catch (Exception ex) {
		}
	}
	public final synchronized  void playTrack(String name, boolean loopEnabled) {
		if (name.equals("")) {
			return;
		}
		try {
			stopPlayer();


			try {
				if (player != null) {
					player.close();
					player = null;
				}
			}
			catch (Exception ex) {

			}
			loadTrack(name);
			loop = loopEnabled;
			trackPending = true;
			Config.ready = true;
			notify();
		}
		catch (Exception ex) {


		}
	}
	public final void run() {
		while (true) {
			synchronized (this) {
				// The thread waits for a signal here (via notify())
				try {
					// The loop re-checks the flag, so a wake-up without a pending track waits
					// again.
					while (!trackPending) {
						wait();
					}
				}
				catch (Exception ex) {

				}
			}
			// Once signaled, handles the actual playback
			try {
				synchronized (this) {
					trackPending = false;
					if (player != null) {
						// -1 loops without end, 1 plays once.
						player.setLoopCount(loop ? -1 : 1);
						player.prefetch();
						player.start();
					}
				}
			}
			catch (Exception ex) {
			}
		}
	}

}
