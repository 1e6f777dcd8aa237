package com.solsatra.android.GAND.GloftOTSP.S480x320;

import static com.solsatra.android.GAND.GloftOTSP.S480x320.TestScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.platform.ui.Image;
import app.sound.SoundPoolPlayer;
import com.solsatra.android.screen.ResourcePath;
import platform.ui.graphics.GraphicsContext;
import game.engine.graphics.ScreenTransform;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The S480x320 game as GloftOTSP starts it on the 480x320 screen Start chooses: the starting city on
 * screen, the camera under a drag, a tap on a building and the player's task, pickups, sound, the
 * HUD's text, save on exit and load at the next start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class CanvasStateTest
{
    private GloftOTSP app;

    @Before
    public void setUp()
    {
        // What Start sets for a 480x320 screen; the engine is built once a process, so each test starts a new one.
        ResourcePath.prefix = "480x320/";
        ScreenTransform.setViewport(0, 0, 480, 320);
        GloftOTSP.engine = null;
    }

    @After
    public void tearDown()
    {
        CanvasState.stopAllSounds();
        ScreenTransform.setViewport(0, 0, 0, 0);
        ResourcePath.prefix = "";
    }

    private GloftOTSP start()
    {
        app = Robolectric.buildActivity(GloftOTSP.class).setup().get();
        idle(100);
        return app;
    }

    private View screen()
    {
        return ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void touch(int action, int x, int y)
    {
        long now = SystemClock.uptimeMillis();
        screen().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void theGameStartsInTheStartingCityAndDrawsIt() throws Exception
    {
        start();
        assertEquals(16, CanvasState.gameState);
        int lines = 0;
        BufferedReader city = new BufferedReader(new InputStreamReader(app.getAssets().open("480x320/city.txt")));
        for (String line; (line = city.readLine()) != null; )
        {
            lines += line.startsWith("building ") ? 1 : 0;
        }
        assertEquals(lines, buildingCount());
        assertNotNull(CanvasState.player);

        // The statue's placeholder frame, drawn alone, gives the colour to look for where it stands.
        CityBuilding statue = find(230);
        Image alone = Image.createImage(100, 100);
        CanvasState.sprites[statue.spriteIndex].drawElementGroup(alone.getGraphics(), statue.frameNo, 50, 50, 0);
        int colour = alone.bitmap.getPixel(50, 44);
        assertEquals(0xFF, colour >>> 24);
        assertEquals(colour, shot(app).getPixel(statue.screenX, statue.screenY - 6));
    }

    @Test
    public void aDragScrollsTheCamera()
    {
        start();
        int x = AnimatedSprite.layerData[0][13];
        int y = AnimatedSprite.getScrollY(0);
        touch(MotionEvent.ACTION_DOWN, 240, 160);
        for (int i = 1; i <= 5; i++)
        {
            touch(MotionEvent.ACTION_MOVE, 240 - 12 * i, 160 - 6 * i);
            idle(20);
        }
        touch(MotionEvent.ACTION_UP, 180, 130);
        assertEquals(x + 60, AnimatedSprite.layerData[0][13]);
        assertEquals(y + 30, AnimatedSprite.getScrollY(0));
    }

    @Test
    public void aTapOnABuildingSendsThePlayerThereToRunItsTask()
    {
        start();
        CityBuilding field = find(201);
        int state = field.state;
        touch(MotionEvent.ACTION_DOWN, field.screenX, field.screenY - 6);
        touch(MotionEvent.ACTION_UP, field.screenX, field.screenY - 6);
        idle(100);
        int[] command = CanvasState.player.pendingCommand;
        assertNotNull(command);
        assertEquals(field.slot, command[6]);
        // About a tile a second there, then the task's two seconds
        idle(12000);
        assertNull(CanvasState.player.pendingCommand);
        assertEquals(command[2], CanvasState.toTileX(CanvasState.player.posX, CanvasState.player.posY));
        assertEquals(command[3], CanvasState.toTileY(CanvasState.player.posX, CanvasState.player.posY));
        assertTrue(field.state != state);
    }

    @Test
    public void aDroppedPickupIsCollectedIntoItsResource()
    {
        start();
        int coins = CanvasState.committed[0];
        GameObject[] drops = GameObject.spawnGroup(find(201), new int[][]{{0, 7}}, false, 0);
        assertEquals(1, drops.length);
        assertEquals(coins, CanvasState.committed[0]);
        idle(4000);
        assertEquals(coins + 7, CanvasState.committed[0]);
    }

    @Test
    public void aSoundGoesThroughTheGamesSoundManagerToAPlayer() throws Exception
    {
        start();
        Field pool = SoundPoolPlayer.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(null));
        sounds.clearPlayed();
        CanvasState.playSound(23, false);
        idle(100);
        int played = 0;
        for (File file : app.getFilesDir().listFiles())
        {
            played += sounds.wasPathPlayed(file.getPath()) ? 1 : 0;
        }
        assertEquals(1, played);
    }

    @Test
    public void theHudShowsTheResourceCounts()
    {
        start();
        Bitmap before = shot(app);
        CanvasState.addStat(0, 1000);
        idle(100);
        Bitmap after = shot(app);
        int text = 0;
        int changed = 0;
        for (int x = 0; x < 70; x++)
        {
            for (int y = 0; y < CanvasState.HUD_HEIGHT; y++)
            {
                text += before.getPixel(x, y) == 0xFFFFFFFF ? 1 : 0;
                changed += before.getPixel(x, y) != after.getPixel(x, y) ? 1 : 0;
            }
        }
        assertTrue(text > 10);
        assertTrue(changed > 10);
    }

    @Test
    public void aSaveOnExitBringsTheChangedCityBackAtTheNextStart()
    {
        start();
        int x = CanvasState.tileToWorldX(25, 37);
        int y = CanvasState.tileToWorldY(25, 37);
        CityBuilding.create(GameObject.takeId(), x, y, CanvasState.getDefinition(3, 230), -1, false);
        int count = buildingCount();
        // What exitGame does in state 16 before the process ends.
        CanvasState.stopAllSounds();
        CanvasState.saveData();
        assertTrue(new File(app.getFilesDir(), "city.sav").exists());

        GloftOTSP.engine = null;
        Arrays.fill(CanvasState.buildings, null);
        start();
        assertEquals(count, buildingCount());
        boolean found = false;
        for (CityBuilding building : CanvasState.buildings)
        {
            found |= building != null && building.typeInfo.value == 230 && building.posX == x && building.posY == y;
        }
        assertTrue(found);
        // A quest unit still holds its gift
        assertEquals(1053, CanvasState.ghostUnits[2].gift.value);
    }

    @Test
    public void buildingsMarkTheirFootprintAndPlacementKeepsOffIt()
    {
        start();
        CityBuilding statue = find(230);
        int col = CanvasState.toTileX(statue.posX, statue.posY);
        int row = CanvasState.toTileY(statue.posX, statue.posY);
        assertTrue(CanvasState.hasTileFlag(col, row, 1, 1, 95));

        CityBuilding preview = CityBuilding.create(GameObject.takeId(), statue.posX, statue.posY, statue.typeInfo, -1, true);
        assertFalse(CanvasState.canPlace(preview));
        preview.setPosition(CanvasState.tileToWorldX(25, 37), CanvasState.tileToWorldY(25, 37));
        assertTrue(CanvasState.canPlace(preview));

        statue.destroy(true);
        assertFalse(CanvasState.hasTileFlag(col, row, 1, 1, 95));
    }

    @Test
    public void aBanksPalettePictureDrawsInThePixelModeToo()
    {
        start();
        // One 2x2 element and frame; the picture is a PNG whose one palette colour is red
        byte[] bank = HexFormat.of().parseHex("0000000000200100000202010000000000010001000000000202000000006100"
                + "89504e470d0a1a0a0000000d494844520000000200000002010300000048789f6700000003504c5445ff000019e2"
                + "09370000000174524e53ff6de437eb0000000c49444154789c63606060000000040001f61738550000000049454e44ae426082"
                + "0101");
        SpriteRenderer sprite = new SpriteRenderer();
        sprite.useIntMode();
        sprite.loadFrameData(bank);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        sprite.paintFrame(new GraphicsContext(bitmap), 0, 1, 1, 0);
        assertEquals(0xFFFF0000, bitmap.getPixel(2, 2));
    }

    @Test
    public void aPathGoesAroundBlockedTilesAndNotIntoThem()
    {
        start();
        CanvasState.setTileFlags(40, 10, 1, 30, 4);
        assertTrue(CanvasState.isReachable(38, 20, 42, 20, 4));
        int id = CanvasState.nextPathId();
        short[] last = CanvasState.getPathStep(id, 0);
        assertEquals(38, last[0]);
        assertEquals(20, last[1]);
        int steps = 1;
        for (short[] node; (node = CanvasState.getPathStep(id, steps)) != null; steps++)
        {
            assertTrue(Math.abs(node[0] - last[0]) <= 1 && Math.abs(node[1] - last[1]) <= 1);
            assertFalse(CanvasState.isBlocked(node[0], node[1], 4));
            last = node;
        }
        assertEquals(42, last[0]);
        assertEquals(20, last[1]);
        assertTrue(steps > 10);

        CanvasState.setTileFlags(41, 19, 3, 3, 4);
        assertFalse(CanvasState.isReachable(38, 20, 42, 20, 4));
        assertEquals(-1, CanvasState.nextPathId());
    }
}
