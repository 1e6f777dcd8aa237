package app.sound;

import android.media.MediaPlayer;

/**
 * Rewinds the wrapped MediaPlayer when playback completes.
 *
 */
final class LoopCompletionListener implements MediaPlayer.OnCompletionListener
{
	private MediaPlayerWrapper player;

	LoopCompletionListener( MediaPlayerWrapper player) 
	{
		this.player = player;
	}

	/**
	 * Runs when playback ends, so STATE reads as stopped afterwards.
	 */
	@Override
	public final void onCompletion ( MediaPlayer mp )
	{
		// 300 marks the wrapper as stopped
		player.STATE = 300;
		// Rewinding to 0 lets the next start replay from the beginning.
		mp.seekTo ( 0 );
	}

} //!Class
