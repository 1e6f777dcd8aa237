package app.platform.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import app.sound.Player;

import com.solsatra.android.core.AppContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerLoaderTest
{
    private File filesDir;

    @Before
    public void setUp()
    {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        // Every path plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Loads data of the given size the way LevelRenderer does, after GLLib.setSoundDataSize. */
    private Player load(byte[] data) throws Exception
    {
        PlayerLoader.soundDataSize = data.length;
        Player player = PlayerLoader.createPlayer(new ByteArrayInputStream(data));
        File[] files = filesDir.listFiles();
        assertEquals(1, files.length);
        assertArrayEquals(data, Files.readAllBytes(files[0].toPath()));
        return player;
    }

    @Test
    public void musicPlaysThroughTheCallsLevelRendererMakes() throws Exception
    {
        Player player = load(new byte[200 * 1024]);
        player.realize2();
        player.prefetch2();
        assertEquals(300, player.getState());

        // A repeat count of 0 comes as -1: it plays on past its end.
        player.setLooping(-1);
        player.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(400, player.getState());
        player.stop();
        assertEquals(300, player.getState());

        // Played once, completion marks it stopped.
        player.setLooping(1);
        player.start();
        assertEquals(400, player.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(300, player.getState());

        player.close();
        assertEquals(0, filesDir.listFiles().length);
    }

    @Test
    public void shortSoundsPlayThroughSoundPool() throws Exception
    {
        Player player = load(new byte[1024]);
        String path = filesDir.listFiles()[0].getPath();
        player.setLooping(1);
        player.start();
        Field pool = player.getClass().getDeclaredField("soundPool");
        pool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) pool.get(null)).wasPathPlayed(path));

        player.close();
        assertEquals(0, filesDir.listFiles().length);
    }
}
