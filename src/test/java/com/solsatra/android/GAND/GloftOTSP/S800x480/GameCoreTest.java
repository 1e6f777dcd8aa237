package com.solsatra.android.GAND.GloftOTSP.S800x480;

import static com.solsatra.android.GAND.GloftOTSP.S800x480.TestScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.platform.ui.Image;
import app.sound.SoundPoolPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The S800x480 game as GloftOTSP starts it: the starting city on screen, the camera under a drag,
 * save and load, sound; then the rules they rest on: taps and the player's tasks, tile flags and
 * placement, path search on the map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameCoreTest
{
	private GloftOTSP app;

	@Before
	public void setUp()
	{
		// The engine is built once a process; each test starts from a new one.
		GloftOTSP.engine = null;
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

	private void tap(int x, int y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(60);
	}

	private void tapTile(int col, int row)
	{
		tap(GameEntity.toLocalX(GameCore.tileToX(col, row)), GameEntity.toLocalY(GameCore.tileToY(col, row)));
	}

	/** Taps the middle of the choice on screen whose text starts so. */
	private void tapChoice(String text)
	{
		TestScreen.tapChoice(app, text);
		idle(60);
	}

	private static Building at(int col, int row)
	{
		for (Building building : GameCore.buildings)
		{
			if (building != null && GameCore.tileX(building.x, building.y) == col && GameCore.tileY(building.x, building.y) == row)
			{
				return building;
			}
		}
		return null;
	}

	@Test
	public void theGameStartsInTheStartingCityAndDrawsIt() throws Exception
	{
		start();
		assertEquals(16, GameCore.gameState);
		int lines = 0;
		BufferedReader city = new BufferedReader(new InputStreamReader(app.getAssets().open("800x480/city.txt")));
		for (String line; (line = city.readLine()) != null; )
		{
			lines += line.startsWith("building ") ? 1 : 0;
		}
		assertEquals(lines, buildingCount());
		assertNotNull(GameCore.player);

		// The statue's placeholder frame, drawn alone, gives the colour to look for where it stands.
		Building statue = find(230);
		Image alone = Image.createImage(100, 100);
		GameCore.sprites[statue.spriteIndex].drawPart(alone.getGraphics(), statue.altFrame, 50, 50, 0, 0, 0);
		int colour = alone.bitmap.getPixel(50, 42);
		assertEquals(0xFF, colour >>> 24);
		assertEquals(colour, shot(app).getPixel(statue.screenX, statue.screenY - 8));
	}

	@Test
	public void aPageDrawsNoMoreLinesThanAskedFor()
	{
		start();
		SpriteFont font = GameCore.sprites[GameCore.fontIndex(0)];
		int[] bottom = new int[3];
		for (int lines = 1; lines <= 2; lines++)
		{
			Image page = Image.createImage(200, 100);
			font.drawPage(page.getGraphics(), "Coins\nGems", font.layoutText("Coins\nGems", 200, false), 10, 10, lines, 0, false);
			for (int y = 0; y < 100; y++)
			{
				for (int x = 0; x < 200; x++)
				{
					bottom[lines] = page.bitmap.getPixel(x, y) != 0xFFFFFFFF ? y : bottom[lines];
				}
			}
		}
		assertTrue(bottom[1] > 10 && bottom[1] < bottom[2]);
	}

	@Test
	public void aDragScrollsTheCamera()
	{
		start();
		int x = LevelRenderer.layerState[0][13];
		int y = LevelRenderer.getCameraY(0);
		touch(MotionEvent.ACTION_DOWN, 400, 240);
		for (int i = 1; i <= 5; i++)
		{
			touch(MotionEvent.ACTION_MOVE, 400 - 20 * i, 240 - 10 * i);
			idle(20);
		}
		touch(MotionEvent.ACTION_UP, 300, 190);
		assertEquals(x + 100, LevelRenderer.layerState[0][13]);
		assertEquals(y + 50, LevelRenderer.getCameraY(0));
	}

	@Test
	public void aSaveOnExitBringsTheChangedCityBackAtTheNextStart()
	{
		start();
		int x = GameCore.tileToX(25, 37);
		int y = GameCore.tileToY(25, 37);
		Building.create(GameEntity.allocateId(), x, y, GameCore.getTemplate(3, 230), -1, false);
		int count = buildingCount();
		// What exitGame does in state 16 before the process ends.
		GameCore.shutdown();
		GameCore.saveGame();
		assertTrue(new File(app.getFilesDir(), "city.sav").exists());

		GloftOTSP.engine = null;
		GameCore.buildings = new Building[GameCore.buildings.length];
		start();
		assertEquals(count, buildingCount());
		boolean found = false;
		for (Building building : GameCore.buildings)
		{
			found |= building != null && building.def.subtype == 230 && building.x == x && building.y == y;
		}
		assertTrue(found);
		// The quest's units still hold their gift
		assertEquals(1053, GameCore.questUnits[2].pendingDef.subtype);
		assertEquals(1053, GameCore.questUnits[3].pendingDef.subtype);
	}

	@Test
	public void aSoundQueuedByPlaySoundReachesAPlayer() throws Exception
	{
		start();
		Field pool = SoundPoolPlayer.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(null));
		sounds.clearPlayed();
		GameCore.playSound(23, false);
		idle(100);
		int played = 0;
		for (File file : app.getFilesDir().listFiles())
		{
			played += sounds.wasPathPlayed(file.getPath()) ? 1 : 0;
		}
		assertEquals(1, played);
	}

	@Test
	public void aTapOnABuildingSendsThePlayerThereToDoItsAction()
	{
		start();
		Building field = find(201);
		int state = field.lifeState;
		touch(MotionEvent.ACTION_DOWN, field.screenX, field.screenY - 10);
		touch(MotionEvent.ACTION_UP, field.screenX, field.screenY - 10);
		idle(100);
		int[] action = GameCore.player.pendingAction;
		assertNotNull(action);
		assertEquals(field.handle, action[6]);
		// About a tile a second there, then the action's two seconds
		idle(9000);
		assertNull(GameCore.player.pendingAction);
		assertEquals(action[2], GameCore.tileX(GameCore.player.x, GameCore.player.y));
		assertEquals(action[3], GameCore.tileY(GameCore.player.x, GameCore.player.y));
		assertTrue(field.lifeState != state);
	}

	@Test
	public void buildingsMarkTheirFootprintAndPlacementKeepsOffIt()
	{
		start();
		Building statue = find(230);
		int col = GameCore.tileX(statue.x, statue.y);
		int row = GameCore.tileY(statue.x, statue.y);
		assertTrue(GameCore.isAreaFlagged(col, row, 1, 1, 95));

		Building preview = Building.create(GameEntity.allocateId(), statue.x, statue.y, statue.def, -1, true);
		assertFalse(GameCore.isValidPlacement(preview));
		preview.setPosition(GameCore.tileToX(25, 37), GameCore.tileToY(25, 37));
		assertTrue(GameCore.isValidPlacement(preview));

		statue.dispose(true);
		assertFalse(GameCore.isAreaFlagged(col, row, 1, 1, 95));
	}

	@Test
	public void aPathGoesAroundBlockedTilesAndNotIntoThem()
	{
		start();
		GameCore.markArea(40, 10, 1, 30, 4);
		assertTrue(GameCore.canReach(38, 20, 42, 20, 4));
		int id = GameCore.computePath();
		short[] last = GameCore.getPathNode(id, 0);
		assertEquals(38, last[0]);
		assertEquals(20, last[1]);
		int steps = 1;
		for (short[] node; (node = GameCore.getPathNode(id, steps)) != null; steps++)
		{
			assertTrue(Math.abs(node[0] - last[0]) <= 1 && Math.abs(node[1] - last[1]) <= 1);
			assertFalse(GameCore.isTileBlocked(node[0], node[1], 4));
			last = node;
		}
		assertEquals(42, last[0]);
		assertEquals(20, last[1]);
		assertTrue(steps > 10);

		GameCore.markArea(41, 19, 3, 3, 4);
		assertFalse(GameCore.canReach(38, 20, 42, 20, 4));
	}

	@Test
	public void aRoadPickedInTheShopIsPlacedWhereTappedAndJoinsTheRoadBeside()
	{
		start();
		int coins = GameCore.amountOf(0);
		tapChoice("Shop");
		tapChoice("Road");
		assertEquals(2, GameCore.mode);
		tapTile(38, 30);
		tapChoice("OK");
		Building road = at(38, 30);
		assertEquals(167, road.def.subtype);
		assertEquals(0, GameCore.mode);
		assertEquals(coins - 5, GameCore.amountOf(0));
		assertTrue(GameCore.isAreaFlagged(38, 30, 1, 1, 1));
		// The road at 37,30 is on its left (bit 3); it has the new one on its right (bit 1).
		assertEquals(8, road.data[1]);
		assertEquals(2, at(37, 30).data[1] & 2);
	}

	@Test
	public void aPlacementOnATakenTileIsRefusedAndCancelTakesThePreviewAway()
	{
		start();
		Building statue = find(230);
		int count = buildingCount();
		tapChoice("Shop");
		tapChoice("Flower bed");
		Building preview = GameCore.selected;
		tapTile(GameCore.tileX(statue.x, statue.y), GameCore.tileY(statue.x, statue.y));
		tapChoice("OK");
		assertEquals(2, GameCore.mode);
		assertSame(preview, GameCore.selected);
		assertTrue((preview.buildingFlags & 4) != 0);
		tapChoice("Cancel");
		assertEquals(0, GameCore.mode);
		assertEquals(count, buildingCount());
	}

	@Test
	public void aMovedBuildingLeavesItsTileAndTakesTheNewOne()
	{
		start();
		Building statue = find(230);
		int col = GameCore.tileX(statue.x, statue.y);
		int row = GameCore.tileY(statue.x, statue.y);
		tapChoice("Move");
		tapTile(col, row);
		assertSame(statue, GameCore.selected);
		tapTile(26, 35);
		tapChoice("OK");
		assertEquals(26, GameCore.tileX(statue.x, statue.y));
		assertEquals(35, GameCore.tileY(statue.x, statue.y));
		assertFalse(GameCore.isAreaFlagged(col, row, 1, 1, 95));
		assertTrue(GameCore.isAreaFlagged(26, 35, 1, 1, 2));
	}

	@Test
	public void aTapOnAGrowingTreeOpensItsMenuAndASpeedUpPaysGemsAndEndsTheWait()
	{
		start();
		Building tree = find(114);
		int gems = GameCore.amountOf(1);
		int cost = tree.getUpgradeCost();
		tap(tree.screenX, tree.screenY - 10);
		assertEquals(6, GameCore.menu);
		assertSame(tree, GameCore.selected);
		tapChoice("Speed up");
		tapChoice("Yes");
		assertEquals(0, GameCore.menu);
		assertEquals(gems - cost, GameCore.amountOf(1));
		idle(100);
		assertTrue(tree.lifeState != 1);
	}

	@Test
	public void aSpeedUpWithoutTheGemsOpensTheGemShop()
	{
		start();
		Building tree = find(114);
		GameCore.stock[1] = 0;
		tap(tree.screenX, tree.screenY - 10);
		tapChoice("Speed up");
		tapChoice("Yes");
		assertEquals(0, GameCore.amountOf(1));
		assertEquals(1, GameCore.shop);
		assertEquals(1, tree.lifeState);
	}

	@Test
	public void aTapOnAProducerThePeopleCannotRunOpensTheShortfallDialog()
	{
		start();
		Building coop = find(210);
		GameCore.balance[1] = -3;
		tap(coop.screenX, coop.screenY - 10);
		assertEquals(19, GameCore.dialog);
		assertEquals(1, GameCore.shortfallRes);
		assertEquals(3, GameCore.shortfallAmount);
		tapChoice("Close");
		assertEquals(0, GameCore.dialog);
		assertNull(GameCore.player.pendingAction);
	}

	@Test
	public void theFactoryThePlayerReachesAsksWhatToMakeAndStartsThePick()
	{
		start();
		Building mill = find(250);
		GameCore.balance[1] = 0;
		tap(mill.screenX, mill.screenY - 10);
		// About a tile a second there, then the action's two seconds
		idle(12000);
		assertEquals(12, GameCore.dialog);
		tapChoice("Bread");
		assertEquals(0, GameCore.dialog);
		assertEquals(1, mill.lifeState);
		assertEquals(1202, mill.getActiveDef().subtype);
	}

	@Test
	public void theWorkerThePlayerReachesShowsItsJobScreenAndTakesTheJobPicked()
	{
		start();
		MapUnit worker = null;
		for (MapUnit unit : GameCore.mapUnits)
		{
			// The worker of the starting city, not the quest's units
			worker = unit != null && unit.role == 1 && unit.definition.subtype == 1001 ? unit : worker;
		}
		// A field whose stock runs low gives the idle worker a job there
		Building field = find(200);
		field.adjustStock(-1);
		assertSame(field, worker.jobOwner);
		tap(worker.screenX, worker.screenY - 10);
		idle(10000);
		assertEquals(2, GameCore.screenId);
		assertSame(worker, GameCore.selectedWorker);
		tapChoice("Feed the animals");
		assertEquals(1102, worker.jobDef.subtype);
		assertEquals(0, GameCore.screenId);
	}

	@Test
	public void theGameMenuOffersExitWhoseSaveBringsTheCityBack()
	{
		start();
		tapChoice("Menu");
		idle(60);
		boolean exit = false;
		for (int i = 0; i < GameCore.choiceCount; i++)
		{
			exit |= GameCore.choiceText[i].equals("Exit");
		}
		assertTrue(exit);
		// The Exit choice calls GloftOTSP.exitGame, which saves in state 16 and then ends the
		// process (System.exit, which would end the test run too): the test checks the save.
		assertEquals(16, GameCore.gameState);
		find(230).setPosition(GameCore.tileToX(26, 35), GameCore.tileToY(26, 35));
		GameCore.shutdown();
		GameCore.saveGame();
		GloftOTSP.engine = null;
		start();
		assertNotNull(at(26, 35));
		screen().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(60);
		assertTrue(GameCore.choiceText[0].startsWith("Resume"));
	}
}
