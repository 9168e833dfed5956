/*
 * Plays one sound resource at a time through the MMAPI. Each play first stops and releases the
 * previous player, then creates a new one whose content type comes from the resource id's upper
 * bits. Creation and playback errors are swallowed, so a failed sound just stays silent.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
	public static boolean soundEnabled = true;
	public static boolean musicEnabled = true;

	private static Player currentPlayer = null;
	private static Player createPlayer(int resourceId) {
		String mimeType;
		Player player = null;
		int kind;
		// Bits 24 to 28 of the id select the type; any value other than the two matched falls back
		// to WAV.
		if((kind = (resourceId & 0x1F000000)) == 184549376) {
			mimeType = "audio/midi";
		} else if(kind == 167772160) {
			mimeType = "audio/mpeg";
		} else {
			mimeType = "audio/x-wav";
		}

		try {
			player = Manager.createPlayer(ResourceCache.openStream(resourceId), mimeType);
		}
		catch (Exception e) {}

		return player;
	}

	public static void playSound(int resourceId, boolean loop) {
		// Id 0 means no sound; musicEnabled is not read here.
		if(soundEnabled && resourceId != 0) {
			SoundPlayer.stopPlayer();
			// If creation failed, player is null and the calls below throw into the empty catch,
			// so nothing plays.
			Player player = currentPlayer = createPlayer(resourceId);
			try {
				if (loop)
					player.setLoopCount(-1);
				player.start();
			}
			catch (Exception e) {}
		}
	}

	public static void stopPlayer() {
		Player player;
		if((player = currentPlayer) == null) {
			return;
		}

		try {
			player.stop();
			player.deallocate();
		}
		catch (Exception e) {}

		// close runs even when stop or deallocate threw.
		player.close();
		currentPlayer = null;
	}
}
