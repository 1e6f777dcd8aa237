package app.sound;

import android.media.MediaPlayer;
import android.util.Log;

import com.solsatra.android.core.AppContext;

/**
 * This class is MediaPlayer wrapper. STATE holds the MIDP player states: 100 unrealized,
 * 200 realized, 300 prefetched or stopped, 400 started, 0 closed.
 *
 */
public final class MediaPlayerWrapper implements Player
{
	int STATE = 100;
	private MediaPlayer mediaPlayer = new MediaPlayer ();
	private String fileName = null;

	protected MediaPlayerWrapper (String name)
	{
		fileName = name;
		mediaPlayer.setOnCompletionListener (new LoopCompletionListener (this));
	}

	@Override
	public final void close ()
	{
		try
		{
			STATE = 0;
			mediaPlayer.release ();
			// The file is read from the app files directory, and close deletes it again.
			AppContext.getContext ().deleteFile (fileName);

			if (AppContext.debugLogging)
			{
				Log.d ("Player close", "Deleted temp file " + fileName);
			}
		}
		//!try
		catch (Exception e)
		{
			if (AppContext.debugLogging)
				Log.e ("Media Player Wrapper", "player.close() FAILED");
		}
	}

	@Override
	public final int getState ()
	{
		return STATE;
	} //!getState

	@Override
	public final void setLooping (int type)
	{
		// types 0 and 1 play once, any other type loops, as in SoundPoolPlayer
		mediaPlayer.setLooping (!(type<=1 && type>=0));
	} //!setLooping

	@Override
	public final void realize2 ()
	{
		if (STATE == 100)
		{
			try
			{
				mediaPlayer.setDataSource (AppContext.getContext ().getFilesDir () + "/" + fileName);
				STATE = 200;
			}
			catch (Exception e)
			{
				if (AppContext.debugLogging)
					Log.e ("Media Player Wrapper", "player.realize() FAILED");
			}
		}
	} //!realize2

	@Override
	public final void prefetch2 ()
	{
		realize2 ();
		if (STATE == 200)
		{
			try
			{
				mediaPlayer.prepare ();
				STATE = 300;
			}
			catch (Exception e)
			{
				if (AppContext.debugLogging)
					Log.e ("Media Player Wrapper", "player.prefetch() FAILED");
			}
		}
	} //!prefetch2

	@Override
	public final void start ()
	{
		// As with a MIDP player, start prefetches first when that was not done.
		prefetch2 ();
		if (STATE == 300)
		{
			mediaPlayer.start ();
			STATE = 400;
		}
	} //!start

	@Override
	public final void stop ()
	{
		// Stop pauses, so the next start resumes where it stopped.
		if (STATE == 400)
		{
			mediaPlayer.pause ();
			STATE = 300;
		}
	} //!stop

} //!Class
