package app.sound;

/**
 * Builds the player for a sound file in the app files directory.
 *
 */
public final class PlayerFactory
{
	/**
	 * SoundPool decodes a whole sound into memory (about 1 MB of PCM at most), and packed data
	 * grows about tenfold when decoded, so sounds up to this size are short effects for SoundPool.
	 * Longer ones (music) stream through MediaPlayer, whose state also tells when they end.
	 */
	private static final int SOUND_POOL_MAX_SIZE = 100 * 1024;

	public static Player createPlayer (String fileName, int size)
	{
		if (size <= SOUND_POOL_MAX_SIZE)
			return new SoundPoolPlayer (fileName);
		return new MediaPlayerWrapper (fileName);
	} //!createPlayer

} //!Class
