/*
 * Plays one sound at a time from GameConfig.soundFiles through a single shared MMAPI Player. play
 * sets state to 400, loadPlayer discards any previous player and realizes a new one from a
 * classpath resource, and startPlayback sets the loop count and starts it. Any failure drops state
 * back to 200, which lets play stop before starting.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
	// 200 = idle or failed, 400 = playback requested
	private static int state = 200;
	private static Object lock = new Object();
	private static boolean enabled = true;
	private static Player player;

	public static void play(int index, boolean loop) {
		String path = GameConfig.soundFiles[index];
		try {
			if (!enabled)
				return;
			state = 400;
			loadPlayer(path);
			// A state of 200 here means loadPlayer failed, so playback is skipped.
			if (state == 200)
				return;
			startPlayback(loop);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public static void stop() {
		if (!enabled)
			return;
		try {
			state = 200;
			// This swallows the error when stop is called before any player exists or after it is
			// already stopped.
			try {
				player.stop();
				player.deallocate();
			} catch (Exception e) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		state = 200;
	}

	public static int getState() {
		return state;
	}

	private static void loadPlayer(String path) {
		String amrType = "audio/amr";
		String mimeType = "audio/midi";
		// Paths ending in ".amr" are created as audio/amr; every other path is created as
		// audio/midi.
		if (path.endsWith(".amr"))
			mimeType = amrType;
		try {
			// The previous player is released before loading, and teardown errors are ignored so
			// that loading still proceeds.
			if (player != null) {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}
		} catch (Exception e) {
		}

		try {
			InputStream is = lock.getClass().getResourceAsStream(path);
			player = Manager.createPlayer(is, mimeType);
			player.realize();
		} catch (Exception e) {
			state = 200;
			e.printStackTrace();
		}
		if (player == null)
			state = 200;
	}

	private static void startPlayback(boolean loop) {
		try {
			// A loop count of -1 repeats indefinitely; 1 plays the sound once.
			if (loop)
				player.setLoopCount(-1);
			else
				player.setLoopCount(1);
			player.start();
		} catch (Exception e) {
			state = 200;
			e.printStackTrace();
		}
	}
}
