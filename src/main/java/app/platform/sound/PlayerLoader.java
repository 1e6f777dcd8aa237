package app.platform.sound;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import android.content.Context;
import android.util.Log;

import app.sound.Player;
import app.sound.PlayerFactory;
import app.sound.SoundPoolPlayer;

import com.solsatra.android.core.AppContext;

/**
 * Makes players from sound data: the data goes to a file in the app files directory, which the
 * player reads and deletes on close.
 *
 */
public final class PlayerLoader
{
	/** Byte length of the next sound's data; GLLib.setSoundDataSize sets it before createPlayer. */
	public static int soundDataSize = 0;

	public static Player createPlayer (InputStream stream)
	{
		String fileName = "sound" + SoundPoolPlayer.count++;
		try
		{
			byte[] data = new byte[soundDataSize];
			new DataInputStream (stream).readFully (data);
			FileOutputStream out = AppContext.getContext ().openFileOutput (fileName, Context.MODE_PRIVATE);
			out.write (data);
			out.close ();
		}
		catch (Exception e)
		{
			if (AppContext.debugLogging)
				Log.e ("Player Loader", "writing " + fileName + " FAILED");
			return null;
		}
		return PlayerFactory.createPlayer (fileName, soundDataSize);
	} //!createPlayer

} //!Class
