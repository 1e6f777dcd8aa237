package com.solsatra.android.GAND.GloftOTSP.S480x320;

import static com.solsatra.android.GAND.GloftOTSP.S480x320.TestScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.solsatra.android.screen.ResourcePath;
import game.engine.graphics.ScreenTransform;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The S480x320 game's events as GloftOTSP starts it: the walk, the building categories' life cycles,
 * busy steps, timed events, the player's orders on buildings and units, workers, visitors, the quest
 * and its scene, the creature hunt, power-ups and the special buildings; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class CityEventsTest
{
    private GloftOTSP app;

    @Before
    public void setUp()
    {
        ResourcePath.prefix = "480x320/";
        ScreenTransform.setViewport(0, 0, 480, 320);
        GloftOTSP.engine = null;
        app = Robolectric.buildActivity(GloftOTSP.class).setup().get();
        idle(100);
    }

    @After
    public void tearDown()
    {
        CanvasState.stopAllSounds();
        ScreenTransform.setViewport(0, 0, 0, 0);
        ResourcePath.prefix = "";
    }

    /** Moves the game clock on by whole minutes and lets a frame run. */
    private static void later(int minutes)
    {
        CanvasState.clock += minutes * 60000L;
        idle(100);
    }

    private void tap(int x, int y)
    {
        touch(app, x, y);
        idle(100);
    }

    /**
     * Taps the object where it stands. The creature that comes each game minute wanders and holds the
     * tiles it stands on, so it leaves first (state 9): it takes no tap meant for another and sends
     * no walk the long way round.
     */
    private void tap(GameObject object)
    {
        for (PathUnit creature : CanvasState.pathUnits)
        {
            if (creature != null && creature != object)
            {
                creature.setState(9);
            }
        }
        CanvasState.focusOn(object.posX, object.posY);
        idle(100);
        tap(object.screenX, object.screenY - 6);
    }

    private static CityBuilding place(int code, int value, int col, int row, int state)
    {
        CityBuilding building = CityBuilding.create(GameObject.takeId(), CanvasState.tileToWorldX(col, row), CanvasState.tileToWorldY(col, row), CanvasState.getDefinition(code, value), state, false);
        idle(100);
        return building;
    }

    private static int count(String table) throws Exception
    {
        Field field = CanvasState.class.getDeclaredField(table);
        field.setAccessible(true);
        int n = 0;
        for (Object entry : (Object[]) field.get(null))
        {
            n += entry != null ? 1 : 0;
        }
        return n;
    }

    private static PathUnit creature()
    {
        for (PathUnit unit : CanvasState.pathUnits)
        {
            if (unit != null)
            {
                return unit;
            }
        }
        return null;
    }

    /** Waits until the player has no command left, at most ms. */
    private static void untilIdle(int ms) throws Exception
    {
        Field field = CanvasState.class.getDeclaredField("commands");
        field.setAccessible(true);
        java.util.Vector commands = (java.util.Vector) field.get(null);
        for (int t = 0; t < ms && (CanvasState.player.pendingCommand != null || commands.size() > 0); t += 100)
        {
            idle(100);
        }
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void thePlayerWalksAboutATileASecond()
    {
        UnitSprite player = CanvasState.player;
        int col = CanvasState.toTileX(player.posX, player.posY);
        int row = CanvasState.toTileY(player.posX, player.posY);
        int x = player.posX;
        assertTrue(player.tryMoveTo(col + 4, row));
        idle(1000);
        // A column step is 27 px across and 14 down: after a second the player is on its way, not there.
        assertTrue(player.posX - x > 15 && player.posX - x < 60);
        idle(4000);
        assertEquals(col + 4, CanvasState.toTileX(player.posX, player.posY));
        assertEquals(row, CanvasState.toTileY(player.posX, player.posY));
    }

    @Test
    public void aHarvestPaysOutInPickupsThatCollectThemselvesAndTheFieldGrowsAgain() throws Exception
    {
        CityBuilding field = find(200);
        int state = field.state;
        int coins = CanvasState.committed[0];
        tap(field);
        untilIdle(20000);
        assertTrue(count("items") > 0);
        idle(3000);
        assertEquals(0, count("items"));
        assertEquals(coins + 5, CanvasState.committed[0]);
        assertTrue(field.state != state);
        later(2);
        assertEquals(state, field.state);
    }

    @Test
    public void aProducerPaysWhenReadyAndStartsAgainAtItsCost() throws Exception
    {
        CityBuilding coop = find(210);
        CanvasState.resources[1] = 10;
        int state = coop.state;
        int coins = CanvasState.committed[0];
        tap(coop);
        untilIdle(20000);
        idle(3000);
        assertTrue(CanvasState.committed[0] > coins);
        assertTrue(coop.state != state);
        tap(coop);
        untilIdle(20000);
        assertEquals(1, coop.state);
        assertTrue(coop.deadline > CanvasState.clock);
        // Started, it is ready after its three minutes
        later(4);
        assertEquals(2, coop.state);
    }

    @Test
    public void aProducerOfAnHourPaysTheBonusOfAnHour() throws Exception
    {
        CityBuilding coop = find(210);
        CanvasState.resources[1] = 10;
        coop.typeInfo.bits[25] = 60;
        tap(coop);
        // Up to the frame the player's task ends in: its pay may bring a bonus pickup (8 times in 100)
        int[] task;
        for (int t = 0; t < 20000 && ((task = CanvasState.player.pendingCommand) == null || task[7] + 50 < task[8]); t += 50)
        {
            idle(50);
        }
        long seed = 0;
        while (new Random(seed).nextInt(100) >= 8)
        {
            seed++;
        }
        Field random = CanvasState.class.getDeclaredField("random");
        random.setAccessible(true);
        ((Random) random.get(null)).setSeed(seed);
        idle(50);
        Field items = CanvasState.class.getDeclaredField("items");
        items.setAccessible(true);
        int bonus = 0;
        for (GameObject item : (GameObject[]) items.get(null))
        {
            bonus = item != null && item.params[0] == 1 ? item.params[1] : bonus;
        }
        assertEquals(5, bonus);
    }

    @Test
    public void aFruitTreeGivesAUseAndGrowsAgain() throws Exception
    {
        CityBuilding tree = place(4, 114, 25, 37, -1);
        later(2);
        int state = tree.state;
        int coins = CanvasState.committed[0];
        tap(tree);
        untilIdle(20000);
        idle(3000);
        assertEquals(coins + 3, CanvasState.committed[0]);
        assertTrue(tree.state != state);
        later(2);
        assertEquals(state, tree.state);
    }

    @Test
    public void aHouseRaisesWhatTheCityHolds()
    {
        int limit = CanvasState.stock[4];
        place(13, 260, 25, 37, -1);
        assertEquals(limit + 2, CanvasState.stock[4]);
    }

    @Test
    public void aBusyBuildingTakesThreeTapsAndThenPaysOut() throws Exception
    {
        // The start city's busy corn field (city.txt: building 201 29 36 11000)
        CityBuilding field = null;
        for (CityBuilding building : CanvasState.buildings)
        {
            field = building != null && building.state == 11000 ? building : field;
        }
        assertEquals(201, field.typeInfo.value);
        for (int step = 11001; step <= 11002; step++)
        {
            tap(field);
            untilIdle(20000);
            assertEquals(step, field.state);
            // Its marker counts the steps done of three
            assertEquals((step - 11000) + "/3", field.getLabel(6));
        }
        idle(3000);
        int[] before = CanvasState.resources.clone();
        int xp = CanvasState.committed[2];
        tap(field);
        untilIdle(20000);
        assertTrue(field.state < 11000);
        idle(3000);
        // The last step adds to the city's counts (coins, balance) and pays XP in pickups
        assertTrue(CanvasState.resources[0] > before[0] && CanvasState.committed[2] > xp);
    }

    @Test
    public void aTimedEventComesToABuildingAndRunsOutIntoItsOtherHalf()
    {
        later(10);
        CityBuilding host = null;
        for (CityBuilding building : CanvasState.buildings)
        {
            if (building != null && building.state == 13000)
            {
                host = building;
            }
        }
        assertNotNull(host);
        later(10);
        assertTrue(host.state != 13000);
        boolean next = false;
        for (CityBuilding building : CanvasState.buildings)
        {
            next |= building != null && building.state == 13002;
        }
        assertTrue(next);
    }

    @Test
    public void anEventLeftToRunOutOnAProducerGivesBackThePeopleItDrew()
    {
        CityBuilding coop = find(210);
        int people = CanvasState.resources[1];
        // What a timed event does to the building it comes to
        coop.setCommand(13000);
        later(10);
        assertEquals(3, coop.state);
        assertEquals(people + coop.typeInfo.bits[29], CanvasState.resources[1]);
    }

    @Test
    public void tappedUnitsQueueForThePlayerWhoServesThemInTurn() throws Exception
    {
        UnitSprite a = CanvasState.ghostUnits[2];
        UnitSprite b = CanvasState.ghostUnits[3];
        tap(a);
        tap(b);
        assertNotNull(a.links);
        assertNotNull(b.links);
        untilIdle(20000);
        assertNull(a.gift);
        assertNull(b.gift);
    }

    @Test
    public void aWorkerRetiresIntoAGiftWhoseTapShowsItsThanks() throws Exception
    {
        CityBuilding field = find(200);
        UnitSprite worker = new UnitSprite(GameObject.takeId(), 3, CanvasState.tileToWorldX(25, 37), CanvasState.tileToWorldY(25, 37), new int[]{-1, 0, -1, -1, 1001});
        worker.setCarriedItem(CanvasState.getDefinition(14, 1101), field);
        field.setSourceItem(worker);
        assertTrue(CanvasState.isFull(worker));
        later(5);
        CanvasState.tick();
        idle(100);
        assertFalse(CanvasState.isFull(worker));
        CityBuilding gift = find(1293);
        assertNotNull(gift);
        tap(gift);
        untilIdle(20000);
        assertEquals(29, CanvasState.dialog);
    }

    @Test
    public void aVisitorWithNowhereToGoRunsOutOfPatienceAndLeaves()
    {
        UnitSprite visitor = CanvasState.spawnWorker();
        int col = CanvasState.toTileX(visitor.posX, visitor.posY);
        int row = CanvasState.toTileY(visitor.posX, visitor.posY);
        // Walled in on its tile: the walk it tries fails and costs it its last patience.
        CanvasState.setTileFlags(col - 1, row - 1, 3, 3, 4);
        CanvasState.clearTileFlags(col, row, 1, 1, 4);
        visitor.patience = 1;
        for (int i = 0; i < 100 && CanvasState.unitSlots[visitor.slot] == visitor; i++)
        {
            idle(100);
        }
        assertTrue(visitor.patience <= 0);
        assertFalse(CanvasState.unitSlots[visitor.slot] == visitor);
    }

    @Test
    public void theQuestStepTurnsItsUnitsIntoBuildingsAndPlaysItsScene() throws Exception
    {
        assertEquals(0, CanvasState.screenMode);
        tap(CanvasState.ghostUnits[2]);
        untilIdle(20000);
        assertEquals(1, CanvasState.screenMode);
        assertTrue(CanvasState.hasDialog());
        tap(CanvasState.ghostUnits[3]);
        untilIdle(20000);
        for (int i = 0; i < 80 && CanvasState.screenMode == 1; i++)
        {
            idle(100);
        }
        assertNotNull(find(108));
        assertNotNull(find(119));
        assertEquals(2, CanvasState.screenMode);
        assertTrue(CanvasState.isCutscene());
        for (int i = 0; i < 100 && CanvasState.isCutscene(); i++)
        {
            idle(100);
        }
        assertFalse(CanvasState.isCutscene());
        assertEquals(0, CanvasState.scenePhase);
        assertEquals(0, CanvasState.player.phase);
    }

    @Test
    public void aQuestUnitsMarkerStandsOverItUntilItsTurnIsServed() throws Exception
    {
        UnitSprite unit = CanvasState.ghostUnits[2];
        Field overlay = UnitSprite.class.getDeclaredField("overlayEffect");
        overlay.setAccessible(true);
        GameObject marker = (GameObject) overlay.get(unit);
        CanvasState.focusOn(unit.posX, unit.posY);
        idle(100);
        assertEquals(6, marker.kind);
        assertTrue(marker.slot >= 0);
        assertTrue(marker.screenY < unit.screenY);
        assertEquals(0xFFFFFFFF, shot(app).getPixel(marker.screenX, marker.screenY - 10));
        tap(unit);
        untilIdle(20000);
        assertTrue(marker.slot < 0);
    }

    @Test
    public void theCreatureHuntNeedsANetAndEndsWhenTheCreatureIsFreed() throws Exception
    {
        // The player waits on the open grass east of the city: the creature that comes near him
        // stands in front of every building, which would take a tap on a creature behind it.
        assertTrue(CanvasState.player.tryMoveTo(44, 30));
        idle(16000);
        later(1);
        PathUnit wild = creature();
        assertNotNull(wild);
        // Its marker stands over it, not at its feet where a tap meant for it lands.
        Field indicator = PathUnit.class.getDeclaredField("indicator");
        indicator.setAccessible(true);
        assertTrue(((GameObject) indicator.get(wild)).posY < wild.posY);
        // Without a net: a tap on it sends the player, then the game says which item it takes.
        tap(wild);
        untilIdle(20000);
        assertEquals(17, CanvasState.gameState);
        // Its OK closes the message and hands back to play.
        tap(240, 276);
        assertEquals(16, CanvasState.gameState);
        CanvasState.addToInventory(CanvasState.getDefinition(12, 1049), 1);
        CanvasState.addToInventory(CanvasState.getDefinition(12, 1054), 1);
        tap(wild);
        untilIdle(20000);
        assertTrue(CanvasState.isMode(0));
        idle(100);
        PathUnit hunted = creature();
        assertNotNull(hunted);
        // Each tap on the hunted creature drains it, until it is freed.
        for (int i = 0; i < 30 && CanvasState.isMode(0); i++)
        {
            tap(hunted);
            idle(300);
        }
        assertFalse(CanvasState.isMode(0));
    }

    @Test
    public void aWanderingCreatureSetsOffForTheNextTileOfItsPath() throws Exception
    {
        later(1);
        PathUnit wild = creature();
        Field path = PathUnit.class.getDeclaredField("pathId");
        Field target = PathUnit.class.getDeclaredField("targetTile");
        path.setAccessible(true);
        target.setAccessible(true);
        int[] to = (int[]) target.get(wild);
        for (int t = 0; t < 20000 && (path.getInt(wild) < 0 || to[0] == wild.posX && to[1] == wild.posY); t += 50)
        {
            idle(50);
        }
        // Its path starts on the tile it stands on: the first place it heads for is the path's next tile
        short[] next = CanvasState.getPathStep(path.getInt(wild), 1);
        assertEquals(CanvasState.tileToWorldX(next[0], next[1]), to[0]);
        assertEquals(CanvasState.tileToWorldY(next[0], next[1]), to[1]);
        boolean there = false;
        for (int t = 0; t < 2000 && !there; t += 50)
        {
            idle(50);
            there = CanvasState.toTileX(wild.posX, wild.posY) == next[0] && CanvasState.toTileY(wild.posX, wild.posY) == next[1];
        }
        assertTrue(there);
    }

    @Test
    public void aWanderingCreatureLeavesWhenItsLifetimeRunsOut() throws Exception
    {
        later(1);
        PathUnit wild = creature();
        int slot = wild.slot;
        Field lifetime = PathUnit.class.getDeclaredField("timeLeft");
        lifetime.setAccessible(true);
        // Five minutes of wandering, all but the last second gone
        assertTrue(lifetime.getInt(wild) > 299000);
        lifetime.setInt(wild, 1000);
        idle(500);
        assertEquals(wild, CanvasState.pathUnits[slot]);
        idle(700);
        assertFalse(CanvasState.pathUnits[slot] == wild);
    }

    @Test
    public void aPowerUpFliesToItsTargetPowersOnAndExpires() throws Exception
    {
        GameObject power = GameObject.spawnAt(CanvasState.getDefinition(16, 1601), CanvasState.player.posX + 100, CanvasState.player.posY);
        CanvasState.targetX = CanvasState.player.posX;
        CanvasState.targetY = CanvasState.player.posY;
        power.moveToward(CanvasState.targetX, CanvasState.targetY);
        for (int i = 0; i < 60 && !CanvasState.powerActive(); i++)
        {
            idle(100);
        }
        assertTrue(CanvasState.powerActive());
        idle(8200);
        assertFalse(CanvasState.powerActive());
        assertEquals(0, count("powers"));
    }

    @Test
    public void theFairgroundShowsItsEffectWhenFirstBuilt()
    {
        CityBuilding fair = place(5, 180, 25, 37, -1);
        assertEquals(0xFFD700, shot(app).getPixel(1, 200) & 0xFFFFFF);
        idle(3000);
        assertTrue(shot(app).getPixel(1, 200) != 0xFFFFD700);
        assertNotNull(fair);
    }

    @Test
    public void aFlowerBedRaisesTheProduceOfTheBuildingsNearIt()
    {
        CityBuilding coop = find(210);
        assertEquals(0, coop.params[1]);
        place(3, 231, 31, 29, -1);
        // Moved next to it, as the build mode places it
        coop.linkAll();
        assertEquals(10, coop.params[1]);
    }

    @Test
    public void aBoatBoughtIsParkedOnTheDockGrowsReadyAndPaysWhenTaken() throws Exception
    {
        // A harvest first: the field's marker goes, and the boat takes its slot, one before the dock's
        tap(find(200));
        untilIdle(20000);
        idle(3000);
        CityBuilding dock = find(168);
        int coins = CanvasState.committed[0];
        tapChoice(app, "Shop");
        tapChoice(app, "Fishing boat");
        idle(100);
        assertEquals(coins - 30, CanvasState.committed[0]);
        // The free dock's pick offers the boat held: the player takes it there and parks it
        tap(dock);
        tapChoice(app, "Fishing boat");
        untilIdle(30000);
        assertEquals(220, dock.partner.typeInfo.value);
        assertTrue(CanvasState.inventoryIndex(220) < 0);
        // Drawn over its dock, the growing boat takes the tap: its menu
        tap(dock.partner);
        assertEquals(6, CanvasState.popup);
        assertSame(dock.partner, CanvasState.selectedBuilding);
        tapChoice(app, "Close");
        // Saved on exit, the boat is on its dock at the next start
        CanvasState.stopAllSounds();
        CanvasState.saveData();
        GloftOTSP.engine = null;
        app = Robolectric.buildActivity(GloftOTSP.class).setup().get();
        idle(100);
        dock = find(168);
        CityBuilding boat = dock.partner;
        assertEquals(0, boat.state);
        later(2);
        assertEquals(1, boat.state);
        // The boat is drawn over its dock and takes the tap
        tap(boat);
        untilIdle(30000);
        idle(3000);
        assertEquals(-1, boat.slot);
        assertEquals(coins - 30 + 20, CanvasState.committed[0]);
        assertEquals(0, dock.state);
    }

    @Test
    public void aFactoryMakesTheRecipePickedAndHandsItOut() throws Exception
    {
        CityBuilding mill = find(250);
        CanvasState.resources[1] = 10;
        tap(mill);
        untilIdle(20000);
        assertEquals(12, CanvasState.dialog);
        // The recipe dialog's choice: flour (item 1201), two minutes; the choice closes the dialog.
        mill.setStateWithSlot(1, 1201);
        CanvasState.showDialog(0);
        later(2);
        assertEquals(2, mill.state);
        tap(mill);
        untilIdle(20000);
        assertEquals(0, mill.state);
    }

    @Test
    public void aTapOnABuildingOnLockedLandHighlightsItsTile()
    {
        CityBuilding statue = place(3, 230, 25, 37, -1);
        CanvasState.setTileFlags(25, 37, 1, 1, 4);
        statue.onTap();
        idle(100);
        assertEquals(37 * CanvasState.mapWidth + 25, CanvasState.highlightedCell);
        assertNull(CanvasState.player.pendingCommand);
        idle(2100);
        assertEquals(-1, CanvasState.highlightedCell);
    }

    @Test
    public void theMarketNeedsItsKeyThenOpensForThreeMinutes() throws Exception
    {
        CityBuilding market = find(175);
        // The market opens with the next timed event
        later(10);
        assertEquals(1, market.state);
        tap(market);
        untilIdle(20000);
        assertEquals(17, CanvasState.popup);
        assertEquals(1253, CanvasState.selectedType.value);
        // Its gem shop sells the key for gems.
        tapChoice(app, "Gem shop");
        int gems = CanvasState.countOf(1);
        tapChoice(app, "Market key");
        assertEquals(gems - 10, CanvasState.countOf(1));
        tapChoice(app, "Close");
        idle(100);
        tap(market);
        untilIdle(20000);
        assertEquals(0, market.state);
        later(10);
        assertEquals(1, market.state);
        later(3);
        assertEquals(0, market.state);
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void theFairgroundsRewardIsReadyFromSixInTheEveningToSixInTheMorning()
    {
        long day = CanvasState.clock / 86400000L * 86400000L;
        CanvasState.clock = day + 17 * 3600000L + 3599999L;
        assertFalse(CanvasState.isNight());
        CanvasState.clock = day + 18 * 3600000L;
        assertTrue(CanvasState.isNight());
        CanvasState.clock = day + 5 * 3600000L + 3599999L;
        assertTrue(CanvasState.isNight());
        CanvasState.clock = day + 6 * 3600000L;
        assertFalse(CanvasState.isNight());
    }

    @Test
    public void aCountThatGrowsPastItsLimitIsCutBackToIt()
    {
        int limit = CanvasState.stock[3];
        CanvasState.stock[3] = CanvasState.committed[3] + 10;
        CanvasState.addStat(3, 25);
        CanvasState.trackPickup(3);
        assertEquals(CanvasState.stock[3], CanvasState.committed[3]);
        CanvasState.stock[3] = limit;
    }
}
