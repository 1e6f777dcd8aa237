/*
 * Plays a file from the app's files directory through one static SoundPool shared by all
 * instances. The constructor loads the file, start plays it with the current looping flag, stop
 * halts the last started stream, and close unloads the sound and deletes the file. After the
 * static release the shared pool is null for every later call.
 */
package app.sound;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.solsatra.android.core.AppContext;

/**
 * This class is SoundPool wrapper.
 *
 */
public final class SoundPoolPlayer implements Player
{
	public static int count =0;
	private static int maxStreams = 10;
	private static int srcQuality = 100;
	private static SoundPool soundPool = new SoundPool (maxStreams, AudioManager.STREAM_MUSIC, srcQuality);
	private static boolean initialized = false;

	private String fileName = null;
	private int soundId = 0;
	private int streamId = 0;
	private boolean looping = false;

	public static void release()
	{

		try
		{
			soundPool.release ();
		} catch ( Exception e )
		{
		}
		soundPool = null;
		
	}
	protected SoundPoolPlayer (String name)
	{
		fileName = name;
		// The returned id is what start checks and what play and unload use.
		soundId = soundPool.load (AppContext.getContext ().getFilesDir () + "/" + fileName, 1);
	}
	
	@Override
	public final void close ()
	{
		try
		{
			looping = false;
			soundPool.unload (soundId);
			// A zero id makes later start calls log instead of playing.
			soundId = 0;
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
				Log.e ("Sound Pool Player", "player.close() FAILED");
		}
	}

	@Override
	public final int getState () 
	{
		Log.e("Sound Pool Player","does not support getState()");
		return 0;
	} //!getState

	@Override
	public final void setLooping (int type)
	{
		// types 0 and 1 play once, any other type loops
		if(looping && !(type<=1 && type>=0))
			return;
		// Reached only when looping is off or type is 0 or 1: looping on with type 5 returned
		// above, looping on with type 0 clears it.
		if(type<=1 && type >=0)
			looping = false;
		else 
			looping = true;
	} //!setLooping

	@Override
	public final void realize2 () 
	{
		Log.w("Sound Pool Player","does not support realize()");
	} //!realize2

	@Override
	public final void prefetch2 () 
	{
		Log.w("Sound Pool Player","does not support prefetch()");
	} //!prefetch2 

	@Override
	public final void start () 
	{
		if(soundId!=0){
		try
		{
			// Loop count -1 repeats until stopped, 0 plays once; the stream id is kept for stop.
			streamId = soundPool.play(soundId,1.0f, 1.0f, 1, looping ? -1 : 0 , 1.0f);
		}
		catch (Exception e)
		{
			if(AppContext.debugLogging)
				Log.e("SoundP Wrapper","Player has not been Prefetched");
		}
		}
		else
		{
			if(AppContext.debugLogging)
				Log.e("SoundP Wrapper"," Trying to play a NULL PLAYER!");
		}
	} //!start

	@Override
	public final void stop() 
	{
		looping = false;
		// Only the latest stream stops, since each start overwrites streamId.
		soundPool.stop(streamId);
	} //!stop

} //!Class
