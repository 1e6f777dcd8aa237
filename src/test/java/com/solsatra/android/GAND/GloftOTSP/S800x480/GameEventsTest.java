package com.solsatra.android.GAND.GloftOTSP.S800x480;

import static com.solsatra.android.GAND.GloftOTSP.S800x480.TestScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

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
	public void setUp() throws Exception
	{
		GloftOTSP.engine = null;
		// What the UI was left showing by the test before, and the items it left held (the
		// inventory outlives the engine)
		GameCore.dialog = GameCore.menu = GameCore.message = GameCore.cursorMode = 0;
		Field counts = GameData.class.getDeclaredField("inventoryCounts");
		counts.setAccessible(true);
		Arrays.fill((int[]) counts.get(null), 0);
		app = Robolectric.buildActivity(GloftOTSP.class).setup().get();
		idle(100);
	}

	/** Moves the game clock on by whole minutes and lets a tick run. */
	private static void later(int minutes)
	{
		GameCore.clock += minutes * 60000L;
		idle(100);
	}

	private void tap(int x, int y)
	{
		touch(app, x, y);
		idle(100);
	}

	/**
	 * Taps the entity where it stands. The creature that comes each game minute wanders and holds the
	 * tiles it stands on, so it leaves first (state 9, as when it idles too long): it takes no tap
	 * meant for another and sends no walk the long way round.
	 */
	private void tap(GameEntity entity)
	{
		for (Chaser chaser : GameCore.chasers)
		{
			if (chaser != null && chaser != entity)
			{
				chaser.enterState(9);
			}
		}
		tap(entity.screenX, entity.screenY - 10);
	}

	private static Building place(int type, int subtype, int col, int row, int action)
	{
		Building building = Building.create(GameEntity.allocateId(), GameCore.tileToX(col, row), GameCore.tileToY(col, row), GameCore.getTemplate(type, subtype), action, false);
		idle(100);
		return building;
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
		int col = GameCore.tileX(player.x, player.y);
		int row = GameCore.tileY(player.x, player.y);
		int x = player.x;
		assertTrue(player.tryMoveTo(col + 4, row));
		idle(1000);
		// A column step is 36 px across and 18 down: after a second the player is on its way, not there.
		assertTrue(player.x - x > 20 && player.x - x < 80);
		idle(4000);
		assertEquals(col + 4, GameCore.tileX(player.x, player.y));
		assertEquals(row, GameCore.tileY(player.x, player.y));
	}

	@Test
	public void aHarvestPaysOutInPickupsThatCollectThemselvesAndTheFieldGrowsAgain() throws Exception
	{
		Building field = find(200);
		assertEquals(1, field.lifeState);
		int coins = GameCore.stock[0];
		int energy = GameCore.stock[5];
		// Without the 5 percent roll of a bonus energy, which would make the count one more
		GameCore.bonusDropsEnabled = false;
		tap(field);
		idle(7000);
		assertEquals(0, field.lifeState);
		assertTrue(count("pickups") > 0);
		untilIdle(20000);
		idle(3000);
		assertEquals(0, count("pickups"));
		assertEquals(coins + 5, GameCore.stock[0]);
		assertEquals(energy - 1, GameCore.stock[5]);
		GameCore.bonusDropsEnabled = true;
		later(2);
		assertEquals(1, field.lifeState);
	}

	@Test
	public void aProducerPaysWhenReadyAndStartsAgainAtItsCost()
	{
		Building coop = find(210);
		assertEquals(2, coop.lifeState);
		// The producer draws on the city's balance, which harvests fill.
		GameCore.balance[1] = 10;
		int coins = GameCore.stock[0];
		tap(coop);
		idle(6000);
		untilIdle(20000);
		idle(3000);
		assertEquals(0, coop.lifeState);
		assertTrue(GameCore.stock[0] > coins);
		tap(coop);
		untilIdle(20000);
		assertEquals(1, coop.lifeState);
		// Started, it is ready after its three minutes
		later(4);
		assertEquals(2, coop.lifeState);
	}

	@Test
	public void aProducerOfAnHourGivesFiveGemsWithItsExtraDrop() throws Exception
	{
		// A producer whose production takes an hour
		Building coop = find(210);
		coop.def.values[25] = 60;
		GameCore.balance[1] = 10;
		GameCore.bonusDropsEnabled = false;
		int gems = GameCore.stock[1];
		Field field = GLLib.class.getDeclaredField("random");
		field.setAccessible(true);
		Random random = (Random) field.get(null);
		tap(coop);
		for (int i = 0; i < 2000 && coop.lifeState == 2; i++)
		{
			// The extra drop comes on 8 in 100: each frame's first rolls are below 8.
			random.setSeed(982);
			idle(10);
		}
		untilIdle(20000);
		idle(3000);
		GameCore.bonusDropsEnabled = true;
		assertEquals(gems + 5, GameCore.stock[1]);
	}

	@Test
	public void aBoatBoughtIsParkedOnTheDockGrowsReadyAndPaysWhenTaken()
	{
		Building dock = find(168);
		int coins = GameCore.stock[0];
		tapChoice(app, "Shop");
		tapChoice(app, "Fishing boat");
		idle(100);
		assertEquals(coins - 30, GameCore.stock[0]);
		// The free dock's pick offers the boat held: the player takes it there and parks it
		tap(dock);
		tapChoice(app, "Fishing boat");
		untilIdle(30000);
		assertEquals(220, dock.visitor.def.subtype);
		assertTrue(GameCore.indexOfItem(220) < 0);
		// Saved on exit, the boat is on its dock at the next start
		GameCore.shutdown();
		GameCore.saveGame();
		GloftOTSP.engine = null;
		app = Robolectric.buildActivity(GloftOTSP.class).setup().get();
		idle(100);
		dock = find(168);
		Building boat = dock.visitor;
		assertEquals(0, boat.lifeState);
		later(2);
		assertEquals(1, boat.lifeState);
		// The boat is drawn over its dock and takes the tap
		tap(boat);
		untilIdle(30000);
		idle(3000);
		assertEquals(-1, boat.handle);
		assertEquals(coins - 30 + 20, GameCore.stock[0]);
		assertEquals(0, dock.lifeState);
	}

	@Test
	public void aFlowerBedRaisesTheProduceOfTheBuildingsNearIt()
	{
		Building coop = find(210);
		assertEquals(0, coop.data[1]);
		Building bed = place(3, 231, 31, 29, -1);
		// As the build mode's OK does
		bed.relinkAndRefresh();
		assertEquals(10, coop.data[1]);
	}

	@Test
	public void aFruitTreeGivesAUseAndGrowsAgain() throws Exception
	{
		Building tree = place(4, 114, 31, 31, -1);
		later(2);
		assertEquals(0, tree.lifeState);
		int coins = GameCore.stock[0];
		tap(tree);
		untilIdle(20000);
		idle(3000);
		assertEquals(4, tree.data[0]);
		assertEquals(1, tree.lifeState);
		for (int i = 0; i < 60 && count("pickups") > 0; i++)
		{
			idle(100);
		}
		assertEquals(coins + 3, GameCore.stock[0]);
		later(2);
		assertEquals(0, tree.lifeState);
	}

	@Test
	public void aTreeAtThreeUsesLeftLeavesASaplingWhichUsedUpLeavesAStump()
	{
		Building tree = place(4, 114, 31, 31, -1);
		later(2);
		tree.data[0] = 4;
		tap(tree);
		untilIdle(20000);
		Building sapling = find(150);
		assertNotNull(sapling);
		later(2);
		sapling.data[0] = 1;
		tap(sapling);
		untilIdle(20000);
		assertNotNull(find(146));
	}

	@Test
	public void aFactoryMakesTheRecipePickedAndHandsItOut()
	{
		Building mill = find(250);
		GameCore.balance[1] = 10;
		tap(mill);
		untilIdle(20000);
		assertEquals(12, GameCore.dialog);
		assertEquals(mill, GameCore.selected);
		// The recipe dialog's choice: flour (item 1201), two minutes.
		mill.setActionState(1, 1201);
		GameCore.dialog = 0;
		later(2);
		assertEquals(2, mill.lifeState);
		tap(mill);
		untilIdle(20000);
		assertEquals(0, mill.lifeState);
	}

	@Test
	public void aHouseRaisesWhatTheCityHolds()
	{
		int limit = GameCore.stockLimit[4];
		Building cottage = place(13, 260, 31, 35, -1);
		idle(100);
		assertEquals(limit + 2, GameCore.stockLimit[4]);
		assertEquals(0, cottage.lifeState);
	}

	@Test
	public void aBusyBuildingTakesThreeTapsAndThenPaysItsLabel() throws Exception
	{
		Building field = place(0, 201, 31, 35, 11000);
		for (int step = 11001; step <= 11002; step++)
		{
			tap(field);
			untilIdle(20000);
			assertEquals(step, field.lifeState);
		}
		int labels = count("effects");
		tap(field);
		untilIdle(20000);
		assertTrue(field.lifeState < 11000 || field.lifeState >= 11003);
		assertTrue(count("effects") > labels || GameCore.harvestHint);
	}

	@Test
	public void aTimedEventComesToABuildingAndRunsOutIntoItsOtherHalf()
	{
		later(10);
		Building host = null;
		for (Building building : GameCore.buildings)
		{
			if (building != null && building.lifeState == 13000)
			{
				host = building;
			}
		}
		assertNotNull(host);
		later(10);
		assertTrue(host.lifeState != 13000);
		boolean next = false;
		for (Building building : GameCore.buildings)
		{
			next |= building != null && building.lifeState == 13002;
		}
		assertTrue(next);
	}

	@Test
	public void aReadyBuildingShowsItsMarkerInPlay()
	{
		GameEntity marker = find(201).popup;
		int shown = shot(app).getPixel(marker.screenX, marker.screenY - 14);
		GameCore.setState(1);
		idle(100);
		assertTrue(shot(app).getPixel(marker.screenX, marker.screenY - 14) != shown);
	}

	@Test
	public void tappedUnitsQueueForThePlayerWhoServesThemInTurn()
	{
		MapUnit a = GameCore.questUnits[2];
		MapUnit b = GameCore.questUnits[3];
		tap(a);
		tap(b);
		assertNotNull(a.targetRef);
		assertNotNull(b.targetRef);
		assertEquals(2, GameCore.taskQueue.count() + (GameCore.player.pendingAction != null ? 1 : 0));
		untilIdle(20000);
		assertNull(a.pendingDef);
		assertNull(b.pendingDef);
	}

	@Test
	public void aWorkerRetiresIntoAGiftWhoseTapShowsItsThanks()
	{
		Building field = find(200);
		MapUnit worker = new MapUnit(GameEntity.allocateId(), 3, GameCore.tileToX(31, 29), GameCore.tileToY(31, 29), new int[]{-1, 0, -1, -1, 1001});
		worker.setJob(GameCore.getTemplate(14, 1101), field);
		field.setOwner(worker);
		assertTrue(GameCore.isWorkerListed(worker));
		later(5);
		assertFalse(GameCore.isWorkerListed(worker));
		Building gift = find(1293);
		assertNotNull(gift);
		assertEquals(GameCore.tileToX(31, 29), gift.x);
		tap(gift);
		untilIdle(20000);
		assertEquals(29, GameCore.dialog);
	}

	@Test
	public void aVisitorWithNowhereToGoRunsOutOfPatienceAndLeaves()
	{
		MapUnit visitor = GameCore.spawnVisitor();
		// Walled in on its tile: the walk it tries fails and costs it its last patience.
		int col = GameCore.tileX(visitor.x, visitor.y);
		int row = GameCore.tileY(visitor.x, visitor.y);
		GameCore.markArea(col - 1, row - 1, 3, 3, 4);
		GameCore.unmarkArea(col, row, 1, 1, 4);
		visitor.patience = 1;
		for (int i = 0; i < 100 && GameCore.mapUnits[visitor.handle] == visitor; i++)
		{
			idle(100);
		}
		assertTrue(visitor.patience <= 0);
		assertFalse(GameCore.mapUnits[visitor.handle] == visitor);
	}

	@Test
	public void theQuestStepTurnsItsUnitsIntoBuildingsAndPlaysItsScene()
	{
		MapUnit gardener = GameCore.questUnits[2];
		assertEquals(0, GameCore.questStep);
		tap(gardener);
		untilIdle(20000);
		assertEquals(1, GameCore.questStep);
		assertTrue(GameCore.isTutorial());
		tap(GameCore.questUnits[3]);
		untilIdle(20000);
		for (int i = 0; i < 80 && GameCore.questStep == 1; i++)
		{
			idle(100);
		}
		assertNotNull(find(108));
		assertNotNull(find(119));
		assertEquals(2, GameCore.questStep);
		assertTrue(GameCore.isScripted());
		assertTrue(GameCore.isHudHidden());
		for (int i = 0; i < 100 && GameCore.isScripted(); i++)
		{
			idle(100);
		}
		assertFalse(GameCore.isScripted());
		assertEquals(0, GameCore.player.state);
	}

	/** Taps the creature where it stands on the screen, as a player who sees it does. */
	private void tapCreature(Chaser creature)
	{
		GameCore.focusOn(creature.x, creature.y);
		idle(100);
		tap(creature.screenX, creature.screenY - 10);
	}

	@Test
	public void theCreatureHuntNeedsANetAndEndsWhenTheCreatureIsFreed() throws Exception
	{
		// The player waits on the open grass east of the city: the creature that comes near him
		// stands in front of every building, which would take a tap on a creature behind it.
		assertTrue(GameCore.player.tryMoveTo(44, 30));
		idle(16000);
		later(1);
		Chaser wild = chaser();
		assertNotNull(wild);
		// Its marker stands over it, not at its feet where a tap meant for it lands.
		Field marker = Chaser.class.getDeclaredField("indicator");
		marker.setAccessible(true);
		assertTrue(((GameEntity) marker.get(wild)).y < wild.y);
		// Without a net: a tap on it sends the player, then the game says which item it takes.
		tapCreature(wild);
		untilIdle(20000);
		assertEquals(17, GameCore.gameState);
		assertEquals(21049, GameCore.message);
		tapChoice(app, "OK");
		idle(100);
		assertEquals(16, GameCore.gameState);
		GameCore.addItem(GameCore.getTemplate(12, 1049), 1);
		GameCore.addItem(GameCore.getTemplate(12, 1054), 1);
		tapCreature(wild);
		untilIdle(20000);
		assertTrue(GameCore.isFlagSet(0));
		idle(100);
		Chaser hunted = chaser();
		assertNotNull(hunted);
		assertTrue(hunted != wild);
		// Each tap on the hunted creature drains it, until it is freed.
		for (int i = 0; i < 30 && GameCore.isFlagSet(0); i++)
		{
			tapCreature(hunted);
			idle(300);
		}
		assertFalse(GameCore.isFlagSet(0));
	}

	@Test
	public void aWanderingCreatureWalksEachTileOfItsPath()
	{
		// Walled in on the open grass but for the tile east of it, whose only way on is south:
		// every path it takes turns there.
		GameCore.markArea(43, 29, 4, 3, 4);
		GameCore.unmarkArea(44, 30, 2, 1, 4);
		GameCore.unmarkArea(45, 31, 1, 1, 4);
		Chaser goat = new Chaser(GameEntity.allocateId(), 44, 30, GameCore.getTemplate(15, 1501));
		boolean east = false;
		for (int i = 0; i < 100 && !(GameCore.tileX(goat.x, goat.y) == 45 && GameCore.tileY(goat.x, goat.y) == 31); i++)
		{
			idle(100);
			east |= GameCore.tileX(goat.x, goat.y) == 45 && GameCore.tileY(goat.x, goat.y) == 30;
		}
		assertEquals(31, GameCore.tileY(goat.x, goat.y));
		assertTrue(east);
	}

	@Test
	public void aPowerUpFliesToItsTargetPowersOnAndExpires() throws Exception
	{
		GameEntity item = GameEntity.createItemAt(GameCore.getTemplate(16, 1601), GameCore.player.x + 100, GameCore.player.y);
		GameCore.targetX = GameCore.player.x;
		GameCore.targetY = GameCore.player.y;
		item.moveTowards(GameCore.targetX, GameCore.targetY);
		for (int i = 0; i < 60 && !GameCore.isItemActive(); i++)
		{
			idle(100);
		}
		assertTrue(GameCore.isItemActive());
		idle(4200);
		assertFalse(GameCore.isItemActive());
		assertEquals(0, count("items"));
	}

	@Test
	public void theMailboxPaysItsSlotsRewardsOrSaysItIsEmpty() throws Exception
	{
		Building mailbox = find(181);
		tap(mailbox);
		untilIdle(20000);
		assertEquals(25, GameCore.dialog);
		Field rewards = GameData.class.getDeclaredField("rewards");
		rewards.setAccessible(true);
		((int[][]) rewards.get(null))[GameCore.currentSlot] = new int[]{3, 4};
		GameCore.dialog = 0;
		tap(mailbox);
		untilIdle(20000);
		assertFalse(GameCore.hasReward(GameCore.currentSlot));
		assertEquals(0, GameCore.dialog);
	}

	@Test
	public void theMarketNeedsItsKeyThenOpensForThreeMinutes()
	{
		Building market = find(175);
		// The market opens with the next timed event
		later(10);
		assertEquals(1, market.lifeState);
		tap(market);
		untilIdle(20000);
		assertEquals(17, GameCore.menu);
		assertEquals(1253, GameCore.selectedItem.subtype);
		// Its gem shop sells the key for gems.
		tapChoice(app, "Gem shop");
		int gems = GameCore.amountOf(1);
		tapChoice(app, "Market key");
		assertEquals(gems - 10, GameCore.amountOf(1));
		tapChoice(app, "Close");
		idle(100);
		tap(market);
		untilIdle(20000);
		assertEquals(0, market.lifeState);
		assertEquals(1, GameCore.marketPhase);
		later(10);
		assertEquals(1, market.lifeState);
		later(3);
		assertEquals(0, market.lifeState);
	}

	@Test
	public void theSpecialBuildingsAnswerTheirTaps()
	{
		Building post = place(5, 171, 31, 35, -1);
		tap(post);
		assertEquals(13, GameCore.dialog);
		GameCore.dialog = 0;
		Building fair = place(5, 180, 34, 35, -1);
		assertTrue(GameCore.specialSeen);
		assertEquals(0xFFD700, shot(app).getPixel(2, 200) & 0xFFFFFF);
		tap(fair);
		assertEquals(27, GameCore.dialog);
		idle(3000);
		assertTrue(shot(app).getPixel(2, 200) != 0xFFFFD700);
	}

	@Test
	public void aTapOnABuildingOnLockedLandHighlightsItsTile()
	{
		Building statue = place(3, 230, 31, 31, -1);
		GameCore.markArea(31, 31, 1, 1, 4);
		// A blocked building takes no taps from the screen (isEnabled); one routed to it:
		statue.onTap();
		idle(100);
		assertEquals(31 * GameCore.mapCols + 31, GameCore.selectedTile);
		assertNull(GameCore.player.pendingAction);
		idle(2100);
		assertEquals(-1, GameCore.selectedTile);
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void theFairgroundsRewardIsReadyFromSixInTheEveningToSixInTheMorning()
	{
		long day = GameCore.clock / 86400000L * 86400000L;
		GameCore.clock = day + 17 * 3600000L + 3599999L;
		assertFalse(GameCore.isEventActive());
		GameCore.clock = day + 18 * 3600000L;
		assertTrue(GameCore.isEventActive());
		GameCore.clock = day + 5 * 3600000L + 3599999L;
		assertTrue(GameCore.isEventActive());
		GameCore.clock = day + 6 * 3600000L;
		assertFalse(GameCore.isEventActive());
	}

	@Test
	public void aCountThatGrowsPastItsLimitIsCutBackToIt()
	{
		int limit = GameCore.stockLimit[3];
		GameCore.stockLimit[3] = GameCore.stock[3] + 10;
		GameCore.addUnits(3, 25);
		GameCore.onUnitCountChanged(3);
		assertEquals(GameCore.stockLimit[3], GameCore.stock[3]);
		// The limit is kept from one engine to the next
		GameCore.stockLimit[3] = limit;
	}
}
