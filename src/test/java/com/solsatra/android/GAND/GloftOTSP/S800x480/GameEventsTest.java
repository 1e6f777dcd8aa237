package com.solsatra.android.GAND.GloftOTSP.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The S800x480 game's events as GloftOTSP starts it: the walk, each building category's life cycle,
 * busy steps, timed events, the player's tasks and queue, workers, visitors, the quest and its scene,
 * the creature hunt, power-ups, mailbox, market and the special buildings; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameEventsTest
{
	private GloftOTSP app;

	@Before
	public void setUp()
	{
		GloftOTSP.engine = null;
		app = Robolectric.buildActivity(GloftOTSP.class).setup().get();
		idle(100);
	}

	private static void idle(int ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Moves the game clock on by whole minutes and lets a tick run. */
	private static void later(int minutes)
	{
		GameCore.clock += minutes * 60000L;
		idle(100);
	}

	private void tap(int x, int y)
	{
		View screen = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		idle(100);
	}

	private void tap(GameEntity entity)
	{
		tap(entity.screenX, entity.screenY - 10);
	}

	private Bitmap shot()
	{
		Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		app.getWindow().getDecorView().draw(new Canvas(bitmap));
		return bitmap;
	}

	private static Building find(int subtype)
	{
		for (Building building : GameCore.buildings)
		{
			if (building != null && building.def.subtype == subtype)
			{
				return building;
			}
		}
		return null;
	}

	private static Building place(int type, int subtype, int col, int row, int action)
	{
		return Building.create(GameEntity.allocateId(), GameCore.tileToX(col, row), GameCore.tileToY(col, row), GameCore.findDef(type, subtype), action, false);
	}

	private static int count(String table) throws Exception
	{
		Field field = GameCore.class.getDeclaredField(table);
		field.setAccessible(true);
		int n = 0;
		for (Object entry : (Object[]) field.get(null))
		{
			n += entry != null ? 1 : 0;
		}
		return n;
	}

	private static Chaser chaser()
	{
		for (Chaser chaser : GameCore.chasers)
		{
			if (chaser != null)
			{
				return chaser;
			}
		}
		return null;
	}

	/** Waits until the player has no action left, at most ms. */
	private static void untilIdle(int ms)
	{
		for (int t = 0; t < ms && (GameCore.player.pendingAction != null || GameCore.taskQueue.count() > 0); t += 100)
		{
			idle(100);
		}
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void thePlayerWalksAboutATileASecond()
	{
		MapUnit player = GameCore.player;
		int col = GameCore.toTileX(player.x, player.y);
		int row = GameCore.toTileY(player.x, player.y);
		int x = player.x;
		assertTrue(player.tryMoveTo(col + 4, row));
		idle(1000);
		// A column step is 36 px across and 18 down: after a second the player is on its way, not there.
		assertTrue(player.x - x > 20 && player.x - x < 80);
		idle(4000);
		assertEquals(col + 4, GameCore.toTileX(player.x, player.y));
		assertEquals(row, GameCore.toTileY(player.x, player.y));
	}

	@Test
	public void aHarvestPaysOutInPickupsThatCollectThemselvesAndTheFieldGrowsAgain() throws Exception
	{
		Building field = find(200);
		assertEquals(1, field.state2);
		int coins = GameCore.stock[0];
		int energy = GameCore.stock[5];
		tap(field);
		idle(7000);
		assertEquals(0, field.state2);
		assertTrue(count("pickups") > 0);
		untilIdle(4000);
		idle(3000);
		assertEquals(0, count("pickups"));
		assertEquals(coins + 5, GameCore.stock[0]);
		assertEquals(energy - 1, GameCore.stock[5]);
		later(2);
		assertEquals(1, field.state2);
	}
}
