package com.solsatra.android.GAND.GloftOTSP.S480x320;

import static com.solsatra.android.GAND.GloftOTSP.S480x320.TestScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solsatra.android.screen.ResourcePath;
import game.engine.graphics.ScreenTransform;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The S480x320 game's UI as a player uses it by touch: the shop and placing a building, moving
 * one, the linked roads, fences and market, a building's menu and speed-up, the shortfall and
 * factory dialogs, a tree used up, a worker's screen, and the game menu's exit with its save.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class CityUiTest
{
    private GloftOTSP app;

    @Before
    public void setUp()
    {
        // What Start sets for a 480x320 screen; the engine is built once a process, so each test starts a new one.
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

    private View screen()
    {
        return ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void tap(int x, int y)
    {
        touch(app, x, y);
        idle(60);
    }

    /** Brings the tile to the middle of the screen, as a drag would, and taps it. */
    private void tapTile(int col, int row)
    {
        CanvasState.focusOn(CanvasState.tileToWorldX(col, row), CanvasState.tileToWorldY(col, row));
        idle(60);
        tap(GameObject.toLocalX(CanvasState.tileToWorldX(col, row)), GameObject.toLocalY(CanvasState.tileToWorldY(col, row)));
    }

    private void tapBuilding(CityBuilding building)
    {
        CanvasState.focusOn(building.posX, building.posY);
        idle(60);
        tap(building.screenX, building.screenY - 6);
    }

    /** Taps the middle of the choice on screen whose text starts so. */
    private void tapChoice(String text)
    {
        TestScreen.tapChoice(app, text);
        idle(60);
    }

    private static CityBuilding at(int col, int row)
    {
        for (CityBuilding building : CanvasState.buildings)
        {
            if (building != null && CanvasState.toTileX(building.posX, building.posY) == col && CanvasState.toTileY(building.posX, building.posY) == row)
            {
                return building;
            }
        }
        return null;
    }

    @Test
    public void aRoadPickedInTheShopIsPlacedWhereTappedAndJoinsTheRoadBeside()
    {
        int coins = CanvasState.committed[0];
        tapChoice("Shop");
        tapChoice("Road");
        assertEquals(2, CanvasState.mode);
        tapTile(38, 30);
        tapChoice("OK");
        CityBuilding road = at(38, 30);
        assertEquals(167, road.typeInfo.value);
        assertEquals(0, CanvasState.mode);
        assertEquals(coins - 5, CanvasState.committed[0]);
        assertTrue(CanvasState.hasTileFlag(38, 30, 1, 1, 1));
        // The road at 37,30 is on its left (bit 3); it has the new one on its right (bit 1).
        assertEquals(8, road.params[1]);
        assertEquals(2, at(37, 30).params[1] & 2);
    }

    @Test
    public void aFenceAndAMarketPlacedBesideTheirKindJoinIt()
    {
        tapChoice("Shop");
        tapChoice("Fence 1");
        tapTile(30, 34);
        tapChoice("OK");
        assertEquals(8, at(30, 34).params[1]);
        assertEquals(2, at(29, 34).params[1] & 2);

        tapChoice("Shop");
        tapChoice("Market");
        // A building two tiles deep is carried by its body, a tile above its first tile.
        tapTile(33, 35);
        tapChoice("OK");
        // The 2x2 market at 32,32 is above it (bit 0); it has the new one below (bit 2).
        assertEquals(175, at(32, 34).typeInfo.value);
        assertEquals(1, at(32, 34).params[1]);
        assertEquals(4, at(32, 32).params[1] & 4);
    }

    @Test
    public void aPlacementOnATakenTileIsRefusedAndCancelTakesThePreviewAway()
    {
        CityBuilding statue = find(230);
        int count = buildingCount();
        tapChoice("Shop");
        tapChoice("Flower bed");
        CityBuilding preview = CanvasState.selectedBuilding;
        tapTile(CanvasState.toTileX(statue.posX, statue.posY), CanvasState.toTileY(statue.posX, statue.posY));
        tapChoice("OK");
        assertEquals(2, CanvasState.mode);
        assertSame(preview, CanvasState.selectedBuilding);
        assertTrue(preview.hasFlag(4));
        tapChoice("Cancel");
        assertEquals(0, CanvasState.mode);
        assertEquals(count, buildingCount());
        assertEquals(-1, preview.slot);
    }

    @Test
    public void aShopRowTheCityCannotPayForOpensNotEnoughAndBuildsNothing()
    {
        CanvasState.committed[0] = 100;
        tapChoice("Shop");
        tapChoice("Mill");
        assertEquals(18, CanvasState.dialog);
        assertEquals(0, CanvasState.mode);
        assertNull(CanvasState.selectedBuilding);
        assertEquals(100, CanvasState.committed[0]);
    }

    @Test
    public void aMovedBuildingLeavesItsTileAndTakesTheNewOne()
    {
        CityBuilding statue = find(230);
        int col = CanvasState.toTileX(statue.posX, statue.posY);
        int row = CanvasState.toTileY(statue.posX, statue.posY);
        tapChoice("Move");
        tapTile(col, row);
        assertSame(statue, CanvasState.selectedBuilding);
        tapTile(26, 35);
        tapChoice("OK");
        assertEquals(26, CanvasState.toTileX(statue.posX, statue.posY));
        assertEquals(35, CanvasState.toTileY(statue.posX, statue.posY));
        assertFalse(CanvasState.hasTileFlag(col, row, 1, 1, 95));
        assertTrue(CanvasState.hasTileFlag(26, 35, 1, 1, 2));
    }

    @Test
    public void aTapOnAGrowingTreeOpensItsMenuAndASpeedUpPaysGemsAndEndsTheWait()
    {
        CityBuilding tree = find(114);
        int gems = CanvasState.committed[1];
        int cost = tree.speedUpCost();
        tapBuilding(tree);
        assertEquals(6, CanvasState.popup);
        assertSame(tree, CanvasState.selectedBuilding);
        tapChoice("Speed up");
        tapChoice("Yes");
        assertEquals(0, CanvasState.popup);
        assertEquals(gems - cost, CanvasState.committed[1]);
        idle(100);
        assertEquals(0, tree.state);
    }

    @Test
    public void aSpeedUpWithoutTheGemsOpensTheGemShop()
    {
        CityBuilding tree = find(114);
        CanvasState.committed[1] = 0;
        tapBuilding(tree);
        tapChoice("Speed up");
        tapChoice("Yes");
        assertEquals(0, CanvasState.committed[1]);
        assertEquals(1, CanvasState.shop);
        assertEquals(1, tree.state);
    }

    @Test
    public void anAppleTreeHarvestedTwiceIsCutDownAndADamagedTreeTakesItsPlace()
    {
        CityBuilding tree = find(114);
        int col = CanvasState.toTileX(tree.posX, tree.posY);
        int row = CanvasState.toTileY(tree.posX, tree.posY);
        for (int harvest = 0; harvest < 2; harvest++)
        {
            tapBuilding(tree);
            tapChoice("Speed up");
            tapChoice("Yes");
            idle(100);
            tapBuilding(tree);
            // About a tile a second there, then the task's two seconds
            idle(10000);
        }
        assertEquals(-1, tree.slot);
        assertEquals(150, at(col, row).typeInfo.value);
    }

    @Test
    public void aTapOnAProducerThePeopleCannotRunOpensTheShortfallDialog()
    {
        CityBuilding coop = find(210);
        CanvasState.resources[1] = -3;
        tapBuilding(coop);
        assertEquals(19, CanvasState.dialog);
        assertEquals(1, CanvasState.shortageType);
        assertEquals(3, CanvasState.shortageAmount);
        tapChoice("Close");
        assertEquals(0, CanvasState.dialog);
        assertNull(CanvasState.player.pendingCommand);
    }

    @Test
    public void theFactoryThePlayerReachesAsksWhatToMakeAndStartsThePick()
    {
        CityBuilding mill = find(250);
        CanvasState.resources[1] = 0;
        tapBuilding(mill);
        idle(6000);
        assertEquals(12, CanvasState.dialog);
        tapChoice("Bread");
        assertEquals(0, CanvasState.dialog);
        assertEquals(1, mill.state);
        assertEquals(1202, mill.currentProduct().value);
    }

    @Test
    public void theWorkerThePlayerReachesShowsItsScreenAndTakesTheJobPicked()
    {
        UnitSprite worker = null;
        for (UnitSprite unit : CanvasState.unitSlots)
        {
            // The worker of the starting city, not the quest's units
            worker = unit != null && unit.unitType == 1 && unit.template.value == 1001 ? unit : worker;
        }
        // A field whose stock runs low gives the idle worker a job there
        CityBuilding field = find(200);
        field.addAmount(-1);
        assertSame(field, worker.owner);
        CanvasState.focusOn(worker.posX, worker.posY);
        idle(60);
        tap(worker.screenX, worker.screenY - 6);
        idle(13000);
        assertEquals(2, CanvasState.dialog);
        assertSame(worker, CanvasState.dialogOwner);
        tapChoice("Feed the animals");
        assertEquals(1102, worker.carriedItem.value);
        assertEquals(0, CanvasState.dialog);
    }

    @Test
    public void theGameMenuOffersExitWhoseSaveBringsTheCityBack()
    {
        tapChoice("Menu");
        idle(60);
        boolean exit = false;
        for (int i = 0; i < CanvasState.choiceCount; i++)
        {
            exit |= CanvasState.choiceText[i].equals("Exit");
        }
        assertTrue(exit);
        // The Exit choice calls GloftOTSP.exitGame, which saves in state 16 and then ends the
        // process (System.exit, which would end the test run too): the test checks the save.
        assertEquals(16, CanvasState.gameState);
        find(230).setPosition(CanvasState.tileToWorldX(26, 35), CanvasState.tileToWorldY(26, 35));
        CanvasState.stopAllSounds();
        CanvasState.saveData();
        GloftOTSP.engine = null;
        setUp();
        assertNotNull(at(26, 35));
        screen().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(60);
        assertTrue(CanvasState.choiceText[0].startsWith("Resume"));
    }
}
