package com.solsatra.android.GAND.GloftOTSP.S480x320;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import app.platform.ui.Image;
import com.solsatra.android.core.AppContext;
import com.solsatra.android.screen.ResourcePath;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Random;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.Vector;
import platform.ui.graphics.GraphicsContext;

/**
 * The engine of the 480x320 build: lifecycle and main loop, the entity tables, the isometric map
 * with its tile flags and path search, the player's and the workers' commands, taps and drags,
 * economy and data tables, text, time, random numbers, sound, the graphics library the sprites
 * draw through, and save/load. GloftOTSP creates it once; everything but the lifecycle is static.
 *
 * The map is isometric: tiles are 54 by 28 px, a column step moves half a tile right and down,
 * a row step half a tile left and down. World coordinates are pixels of the map picture, whose
 * left corner is tile (0, mapHeight - 1) and whose top is tile (0, 0); an entity stands on the
 * centre of its tile. The screen shows the world minus the camera of AnimatedSprite's layer 0.
 */
public final class CanvasState implements platform.base.ui.ScreenProvider.Listener
{

    // ---------------------------------------------------------------- library state

    static GraphicsContext graphics;
    static int screenWidth = 480;
    static int screenHeight = 320;
    /** Set to -1 when the game ends: the loop then does nothing more. */
    static int nextState;
    static int displayHeight = 320;

    // Sprite effects: effect n is bit 1 << n (9 colour conversion, 12 alpha, 13 zoom, 17 scale);
    // effectParams[12][1] is the alpha, effectParams[13][1] the percent of 13 and 17
    static int activeEffects;
    static int[][] effectParams = new int[18][3];
    static int resultX, resultY, resultWidth, resultHeight;
    static boolean resultHasAlpha;

    // Angles run 256 to the turn
    static int quarterTurn = 64;

    // Sizes of the save record blocks (Sizes)
    static final int SIZE_SMALL = 0;
    static final int SIZE_MEDIUM = 1;
    static final int SIZE_LARGE = 2;
    static final int ENTRY_COUNT = 10;

    private static int argbColor;
    private static int[] argbBuffer = new int[0];
    private static final Random random = new Random();

    // ---------------------------------------------------------------- map, camera, paths

    /** The sprite bank that holds the background tiles. */
    static final int TILESET_SPRITE = 0;
    static final int TILE_WIDTH = 54;
    static final int TILE_HEIGHT = 28;

    static int mapWidth;
    static int mapHeight;
    /** One flag byte a tile (row * mapWidth + col); PathFinder searches this same array. */
    static byte[] grid;
    static int highlightedCell = -1;
    // A cell highlightCell lights stays so for HIGHLIGHT_TIME ms
    private static int highlightTime;
    private static final int HIGHLIGHT_TIME = 2000;
    static int cursorX;
    static int cursorY;
    static int targetX;
    static int targetY;
    static int focusIndex = -1;
    static boolean cameraMoving;
    static boolean viewChanged;
    static boolean viewResized;
    /** The dirty-rect buffer: none, the screen is drawn whole every frame. */
    static Object occupancy;

    static PathFinder pathFinder;
    /** The tiles of the last path search, {col, row} short pairs from the start; empty when none was found. */
    static Vector pathCache = new Vector();
    /** Kept paths, each {col, row} pairs from the start to the target. */
    private static short[][] paths = new short[64][];

    // ---------------------------------------------------------------- time

    static long clock = System.currentTimeMillis();
    /** The clock as of Ticker's last beat. */
    private static volatile long secondClock = clock;
    static volatile boolean tickerRunning;

    // ---------------------------------------------------------------- state

    static int gameState;
    static int mode;
    /** The phase of the scene line playing, which the player's update reads; mode stays the UI's. */
    static int scenePhase;
    static int screenMode;
    static int screenState;
    static boolean tutorialOn;
    static boolean isConnected;
    static boolean infiniteTime;
    static boolean specialEffectStarted;
    static boolean upgradeFlag;
    static boolean linksDrawn;
    // The special effect of the fairground (180) shows for SPECIAL_TIME ms
    private static int specialTime;
    private static final int SPECIAL_TIME = 3000;
    private static int flagBits;
    // How many times each game event (notifyUnit, notifyEvent, notifyUnitEvent, queueEvent) came
    private static int[] counters = new int[40];
    private static int questStep;
    // The quest of city.txt: where each quest unit (ghostUnits) walks once the player has taken its item, {col, row}
    private static int[][] questSites = new int[4][];
    // The scripted scene played when the quest step (screenMode 1) is done: lines {phase, state, col, row}, in turn
    private static Vector scene = new Vector();
    private static int sceneLine = -1;
    // The player's phase that ends a scene line, by scene phase
    private static final int[] SCENE_REST = {0, 50, 100};
    // A timed event starts on a building every EVENT_PERIOD ms of game time, its kind in turn, and the markets open
    private static final int EVENT_PERIOD = 600000;
    private static long nextEvent;
    private static int nextEventKind;
    // A creature (type 15) comes every CREATURE_PERIOD ms of game time when none is in the city
    private static final int CREATURE_PERIOD = 60000;
    private static long nextCreature;

    // ---------------------------------------------------------------- entity tables

    /** One slot space for buildings, units, path units and the other registered objects. */
    private static GameObject[] objects = new GameObject[768];
    static final CityBuilding[] buildings = new CityBuilding[768];
    static final UnitSprite[] unitSlots = new UnitSprite[768];
    static final PathUnit[] pathUnits = new PathUnit[768];
    private static GameObject[] items = new GameObject[64];
    private static GameObject[] effects = new GameObject[64];
    private static GameObject[] powers = new GameObject[16];
    private static GameObject[] bubbles = new GameObject[64];
    static CityBuilding[] groupOne = new CityBuilding[64];
    static CityBuilding[] groupTwo = new CityBuilding[64];
    static CityBuilding[] groupThree = new CityBuilding[64];
    static UnitSprite[] ghostUnits = new UnitSprite[4];
    static UnitSprite player;
    // The vehicle the dock's pick parks: the template the player's command 28 records
    static UnitType hero;
    static UnitSprite selectedUnit;
    static UnitSprite dialogOwner;
    static CityBuilding selectedBuilding;
    static UnitType selectedType;

    // ---------------------------------------------------------------- commands

    /** Takes the units tapped for the player: the player's command to go to each joins the queue. */
    static final class UnitQueue
    {
        void enqueue(UnitSprite unit)
        {
            if (player != null)
            {
                player.prepareAction(unit);
            }
        }
    }

    static UnitQueue taskQueue = new UnitQueue();
    /** The command records queued for their units and not yet started. */
    private static Vector commands = new Vector();
    private static Vector startedCommands = new Vector();
    /** The units carrying a timed item. */
    private static Vector timedUnits = new Vector();
    // The buildings running each of the four timed commands
    private static Vector[] commandBuildings = {new Vector(), new Vector(), new Vector(), new Vector()};
    private static int lastEvent = -1;

    // ---------------------------------------------------------------- UI

    static int activeTab;
    static int menuTab;
    static int dialog;
    static int popup;
    static int shop = -1;
    static int screen;
    static int view;
    static int message;
    static int transition;
    static int category;
    static int cursorMode;
    static int cursorSize;
    static int shortageType;
    static int shortageAmount;
    static Object sessionData;
    private static boolean gameMenu;
    private static boolean confirm;
    private static int moveX, moveY;
    // What is on screen: a panel's title and lines, and each choice's text, rectangle and code
    private static boolean panelOpen;
    private static String panelTitle;
    private static String[] lines = new String[8];
    private static int lineCount;
    private static int rowCount;
    static int choiceCount;
    static String[] choiceText = new String[24];
    static int[] choiceRect = new int[24 * 4];
    private static int[] choiceCode = new int[24];
    private static final int C_CLOSE = 1, C_SHOP = 2, C_OPEN_SHOP = 3, C_MENU = 4, C_EXIT = 5, C_MOVE = 6, C_OK = 7,
            C_CANCEL = 8, C_SPEED_UP = 9, C_YES = 10, C_NO = 11, C_COLLECT = 12, C_PAY = 13, C_END_JOB = 14, C_TAB = 20, C_ROW = 100;
    private static final int C_VISIT = 15, C_HOME = 16, C_KEY = 17;
    // Texts of the UI in texts.txt; dialog d has its title at T_DIALOG + 2d and its text after it
    private static final int T_OK = 30000, T_CANCEL = 30001, T_CLOSE = 30002, T_YES = 30003, T_NO = 30004, T_MOVE = 30005,
            T_MENU = 30006, T_SHOP = 30010, T_MONEY = 30019, T_RESOURCE = 30020, T_NAME = 30030, T_MINUTES = 30040,
            T_MINUTES_LEFT = 30041, T_JOB = 30042, T_END_JOB = 30043, T_SPEED_UP = 30044, T_CONFIRM = 30045,
            T_COLLECT = 30046, T_PAY = 30047, T_GAME_MENU = 30050, T_RESUME = 30051, T_EXIT = 30052, T_WINDOW = 30053,
            T_TAB = 30060, T_TAB_TEXT = 30070, T_SHORTFALL = 30080, T_DIALOG = 31000;
    private static final int T_VISIT = 30054, T_HOME = 30055, T_KEY = 30056;
    // The panel's frame and its bottom row of buttons on the 480x320 screen
    private static final int PANEL_X = 4, PANEL_Y = 24, PANEL_W = 472, PANEL_H = 272, BUTTON_Y = 264;

    // ---------------------------------------------------------------- economy

    /** The city's counters the buildings keep (addResource): [1] is the balance producers draw on. */
    static int[] resources = new int[9];
    /** The amounts of each resource held, which the HUD shows, pickups add to and costs are paid from. */
    static int[] committed = new int[9];
    /** What each resource may hold. */
    static int[] stock = {99999, 99999, 99999, 99999, 99999, 99999, 99999, 99999, 99999};
    // Each time resources[1] reaches visitorLimit a visitor comes and the limit moves on a step
    private static int visitorLimit = 100;
    private static final int VISITOR_STEP = 100;
    static boolean bonusEnabled = true;
    static boolean dropsEnabled = true;
    static boolean dropsSuppressed;
    static int currentDistrict;
    private static UnitType[] inventory = new UnitType[0];
    private static int[] inventoryCounts = new int[0];
    private static boolean powerRunning;
    // Two reward entries in each slot of the mailbox
    private static int[][] slotItems = new int[2][2];

    // ---------------------------------------------------------------- data tables, text

    private static UnitType[] types = new UnitType[0];
    /** The tutorial's carried item (table 14). */
    static int itemId;
    // The worker units of templates.txt whose retirement draws from the first or second reward texts
    static int[] unitIds = {1001};
    static int[] flagIds = {1002};
    private static Hashtable texts = new Hashtable();
    static int numberFormat;

    // ---------------------------------------------------------------- sprites, fonts

    static final SpriteRenderer[] sprites = new SpriteRenderer[128];
    // The font lives in the sprite table, at the last index no sprite bank uses
    private static final int FONT_SPRITE = 126;

    // ---------------------------------------------------------------- path unit mini-game

    private static int[] pickedTile = new int[2];
    private static int damageTotal;
    private static int hitCount;
    private static int defeatCount;

    // ---------------------------------------------------------------- billing (BillingChannel and its result handlers)

    static mm.purchasesdk.Purchase purchase = new mm.purchasesdk.Purchase();
    static mm.purchasesdk.OnPurchaseListener purchaseListener = new PurchaseListener();
    // One MM pay code and one Egame alias for each BillingChannel.channelIndex
    static String[] payCodes = {"30000000000001", "30000000000002", "30000000000003"};
    static String[] egameAliases = {"TOOL1", "TOOL2", "TOOL3"};
    static android.app.Activity paymentActivity;
    static com.gl.mul.billing.PaymentUrlBuilder paymentUrlBuilder;
    // The item a purchase grants, and how many
    static UnitType pendingItem;
    static int pendingAmount;
    /** The friend the game menu visits (the game keeps no list of friends). */
    private static final String FRIEND = "neighbour";
    /** The two soft keys, shown again whenever no online request is out (BillingHelper.drawWaiting). */
    static boolean[] softKeysShown = new boolean[2];

    // ---------------------------------------------------------------- sound: channel 0 carries looping sounds, 1..4 take one-shot sounds in turn

    private static int nextChannel;

    // ---------------------------------------------------------------- engine

    private static GloftOTSP app;
    private static platform.base.ui.ScreenProvider view0;
    private static GraphicsContext screenGraphics;
    private static Handler handler;
    private static boolean ticking;
    private static final int TICK = 50;
    private static final String SAVE_FILE = "city.sav";
    /** The sprite bank of the player (its 128 animations: 32 actions times 4 headings). */
    private static final int PLAYER_SPRITE = 1;
    /** The template codes that are building categories. */
    private static final int[] BUILDING_TYPES = {0, 1, 2, 3, 4, 5, 8, 13};
    /** Where the HUD shows resources 0, 1, 2, 3 and 5: the x the pickups of that type fly to. */
    private static final int[] HUD_RESOURCES = {0, 1, 2, 3, 5};
    private static final int[] HUD_X = {30, 165, 450, 273, 397};
    /** The placeholder icon of each: the colour of its pickups (gold Coins, cyan Gems, green XP, orange Food, blue Energy). */
    private static final int[] HUD_COLOURS = {0xFFD700, 0x40E0FF, 0x60FF60, 0xFF8040, 0x4080FF};
    static final int HUD_HEIGHT = 18;
    private static GameObject[] drawList = new GameObject[0];
    private static int drawCount;
    private static int pressX, pressY, lastX, lastY;
    private static boolean dragging;

    private static final Runnable frame = new Runnable()
    {
        public void run()
        {
            if (ticking)
            {
                step(TICK);
                handler.postDelayed(this, TICK);
            }
        }
    };

    CanvasState(GloftOTSP app, platform.base.ui.ScreenProvider screen)
    {
        CanvasState.app = app;
        CanvasState.view0 = screen;
        screen.setListener(this);
        screenGraphics = screen.getGraphics();
        graphics = screenGraphics;
        handler = new Handler(Looper.getMainLooper());
    }

    // ---------------------------------------------------------------- lifecycle

    /** Loads sprites, font, templates, texts, map and sounds, then the saved city or the starting one. */
    final void initialize()
    {
        nextState = 0;
        SpriteRenderer.initSlotTables();
        for (int i = 0; i < sprites.length; ++i)
        {
            byte[] data = readAll(getResourceAsStream("sprites/" + i + ".bin"));
            sprites[i] = null;
            if (data != null)
            {
                sprites[i] = new SpriteRenderer();
                sprites[i].loadFrameData(data);
            }
        }
        SpriteRenderer font = new SpriteRenderer();
        font.loadFont("font.bin");
        // Page 0 white on black, page 1 yellow on black, page 2 black on white
        font.setPageColors(new int[]{0xFFFFFF, 0x000000, 0xFFE020, 0x000000, 0x000000, 0xFFFFFF});
        font.setCurrentIndex(0);
        sprites[FONT_SPRITE] = font;
        loadTypes();
        loadTexts();
        loadMap();
        AnimatedSprite.initSound();
        for (int id = 0; id < 67; ++id)
        {
            AnimatedSprite.loadSound("sounds", id);
        }
        if (!loadSaved())
        {
            loadCity();
        }
        CityBuilding.updateAllGroup1();
        CityBuilding.updateAllGroup2();
        CityBuilding.updateAllGroup3();
        setState(16);
        BillingHelper.init(false);
    }

    /** Starts the main loop (a frame every 50 ms on the main looper) and Ticker's beat. */
    final void resume()
    {
        ticking = true;
        handler.removeCallbacks(frame);
        handler.postDelayed(frame, TICK);
        if (!tickerRunning)
        {
            tickerRunning = true;
            new Thread(new Ticker()).start();
        }
    }

    final void pause()
    {
        ticking = false;
        tickerRunning = false;
        handler.removeCallbacks(frame);
    }

    /** Ticker's beat, once a second: the clock that carried items expire by. */
    static void tick()
    {
        secondClock = clock;
    }

    /** Stops the loop and the sounds; the city stays as it is for the save that follows. */
    static void stopAllSounds()
    {
        ticking = false;
        tickerRunning = false;
        if (handler != null)
        {
            handler.removeCallbacks(frame);
        }
        AnimatedSprite.flushSound();
    }

    /**
     * Writes the city to city.sav in the app's files: map and data state, buildings, quest, units, player.
     * A friend's city is not the player's to save.
     */
    static void saveData()
    {
        if (!isHomeCity())
        {
            return;
        }
        try
        {
            DataOutputStream out = new DataOutputStream(app.openFileOutput(SAVE_FILE, 0));
            out.writeInt(AnimatedSprite.layerData[0][13]);
            out.writeInt(AnimatedSprite.getScrollY(0));
            out.writeLong(clock);
            writeInts(out, resources);
            writeInts(out, committed);
            writeInts(out, stock);
            out.writeInt(visitorLimit);
            int held = 0;
            for (int i = 0; i < inventory.length; ++i)
            {
                held += inventoryCounts[i] > 0 ? 1 : 0;
            }
            out.writeInt(held);
            for (int i = 0; i < inventory.length; ++i)
            {
                if (inventoryCounts[i] > 0)
                {
                    out.writeInt(inventory[i].code);
                    out.writeInt(inventory[i].value);
                    out.writeInt(inventoryCounts[i]);
                }
            }
            out.writeInt(GameObject.idCounter);
            int count = 0;
            for (int i = 0; i < buildings.length; ++i)
            {
                count += buildings[i] != null && !buildings[i].hasFlag(1) ? 1 : 0;
            }
            out.writeInt(count);
            for (int i = 0; i < buildings.length; ++i)
            {
                CityBuilding building = buildings[i];
                if (building != null && !building.hasFlag(1))
                {
                    out.writeInt(building.uid);
                    out.writeInt(building.typeInfo.code);
                    out.writeInt(building.typeInfo.value);
                    out.writeInt(building.posX);
                    out.writeInt(building.posY);
                    out.writeInt(building.state);
                    out.writeLong(building.deadline);
                }
            }
            // The quest's step (screenMode) and its scene, then each unit with the gift it holds and its quest site
            out.writeInt(screenMode);
            out.writeInt(scene.size());
            for (int i = 0; i < scene.size(); ++i)
            {
                for (int v : (int[]) scene.elementAt(i))
                {
                    out.writeInt(v);
                }
            }
            count = 0;
            for (int i = 0; i < unitSlots.length; ++i)
            {
                count += unitSlots[i] != null && unitSlots[i] != player ? 1 : 0;
            }
            out.writeInt(count);
            for (int i = 0; i < unitSlots.length; ++i)
            {
                UnitSprite unit = unitSlots[i];
                if (unit != null && unit != player)
                {
                    out.writeInt(unit.uid);
                    out.writeInt(unit.unitType);
                    out.writeInt(unit.template != null ? unit.template.value : -1);
                    out.writeInt(unit.posX);
                    out.writeInt(unit.posY);
                    out.writeInt(unit.gift != null ? unit.gift.value : -1);
                    int quest = -1;
                    for (int q = 0; q < ghostUnits.length; ++q)
                    {
                        quest = ghostUnits[q] == unit ? q : quest;
                    }
                    out.writeInt(quest);
                    if (quest >= 0)
                    {
                        out.writeInt(questSites[quest][0]);
                        out.writeInt(questSites[quest][1]);
                    }
                }
            }
            out.writeBoolean(player != null);
            if (player != null)
            {
                out.writeInt(player.posX);
                out.writeInt(player.posY);
            }
            out.close();
        }
        catch (IOException e)
        {
        }
    }

    /** Reads city.sav when there is one. */
    private static boolean loadSaved()
    {
        DataInputStream in;
        try
        {
            in = new DataInputStream(app.openFileInput(SAVE_FILE));
        }
        catch (IOException e)
        {
            return false;
        }
        try
        {
            clearCity();
            AnimatedSprite.setCamera(in.readInt(), in.readInt());
            clock = secondClock = in.readLong();
            readInts(in, resources);
            readInts(in, committed);
            readInts(in, stock);
            visitorLimit = in.readInt();
            for (int n = in.readInt(); n > 0; --n)
            {
                UnitType type = getDefinition(in.readInt(), in.readInt());
                int amount = in.readInt();
                if (type != null)
                {
                    addToInventory(type, amount);
                }
            }
            int nextId = in.readInt();
            for (int n = in.readInt(); n > 0; --n)
            {
                int uid = in.readInt();
                UnitType type = getDefinition(in.readInt(), in.readInt());
                int x = in.readInt();
                int y = in.readInt();
                int state = in.readInt();
                long deadline = in.readLong();
                if (type != null)
                {
                    CityBuilding.create(uid, x, y, type, state, false).deadline = deadline;
                }
            }
            // A vehicle (category 2) is parked on the dock it stands on again
            for (int i = 0; i < buildings.length; ++i)
            {
                for (int k = 0; buildings[i] != null && buildings[i].category == 2 && k < buildings.length; ++k)
                {
                    if (buildings[k] != null && buildings[k].typeInfo.matches(168) && buildings[k].posX == buildings[i].posX && buildings[k].posY == buildings[i].posY)
                    {
                        buildings[k].linkPartner(buildings[i]);
                    }
                }
            }
            screenMode = in.readInt();
            for (int n = in.readInt(); n > 0; --n)
            {
                scene.addElement(new int[]{in.readInt(), in.readInt(), in.readInt(), in.readInt()});
            }
            for (int n = in.readInt(); n > 0; --n)
            {
                int uid = in.readInt();
                int unitType = in.readInt();
                int value = in.readInt();
                UnitSprite unit = new UnitSprite(uid, unitType, in.readInt(), in.readInt(), new int[]{-1, 0, -1, -1, value});
                unit.gift = getDefinition(12, in.readInt());
                int quest = in.readInt();
                if (quest >= 0)
                {
                    ghostUnits[quest] = unit;
                    questSites[quest] = new int[]{in.readInt(), in.readInt()};
                }
            }
            if (in.readBoolean())
            {
                spawnPlayer(in.readInt(), in.readInt());
            }
            GameObject.setNextId(nextId);
            in.close();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Reads city.txt: "building value col row [state]", "unit value col row", "player col row",
     * "resource index amount", one a line.
     */
    private static void loadCity()
    {
        loadCity(new BufferedReader(new InputStreamReader(getResourceAsStream("city.txt"))));
    }

    private static void loadCity(BufferedReader in)
    {
        clearCity();
        try
        {
            for (String line; (line = in.readLine()) != null;)
            {
                String[] word = line.trim().split("\\s+");
                if (word[0].equals("building"))
                {
                    int col = Integer.parseInt(word[2]);
                    int row = Integer.parseInt(word[3]);
                    UnitType type = buildingType(Integer.parseInt(word[1]));
                    if (type != null)
                    {
                        CityBuilding.create(GameObject.takeId(), tileToWorldX(col, row), tileToWorldY(col, row), type, word.length > 4 ? Integer.parseInt(word[4]) : -1, false);
                    }
                }
                else if (word[0].equals("unit"))
                {
                    int col = Integer.parseInt(word[2]);
                    int row = Integer.parseInt(word[3]);
                    new UnitSprite(GameObject.takeId(), 1, tileToWorldX(col, row), tileToWorldY(col, row), new int[]{-1, 0, -1, -1, Integer.parseInt(word[1])});
                }
                else if (word[0].equals("player"))
                {
                    spawnPlayer(tileToWorldX(Integer.parseInt(word[1]), Integer.parseInt(word[2])), tileToWorldY(Integer.parseInt(word[1]), Integer.parseInt(word[2])));
                }
                else if (word[0].equals("quest"))
                {
                    // quest VALUE COL ROW ITEM SITECOL SITEROW: unit 1030 or 1031 holding the item
                    int col = Integer.parseInt(word[2]);
                    int row = Integer.parseInt(word[3]);
                    UnitSprite unit = new UnitSprite(GameObject.takeId(), 1, tileToWorldX(col, row), tileToWorldY(col, row), new int[]{-1, 0, -1, -1, Integer.parseInt(word[1])});
                    unit.gift = getDefinition(12, Integer.parseInt(word[4]));
                    ghostUnits[unit.template.value - 1028] = unit;
                    questSites[unit.template.value - 1028] = new int[]{Integer.parseInt(word[5]), Integer.parseInt(word[6])};
                }
                else if (word[0].equals("scene"))
                {
                    scene.addElement(new int[]{Integer.parseInt(word[1]), Integer.parseInt(word[2]), Integer.parseInt(word[3]), Integer.parseInt(word[4])});
                }
                else if (word[0].equals("resource"))
                {
                    addStat(Integer.parseInt(word[1]), Integer.parseInt(word[2]));
                }
            }
            in.close();
        }
        catch (IOException e)
        {
        }
    }

    /** The type of a building value, looked up among the building categories. */
    private static UnitType buildingType(int value)
    {
        for (int i = 0; i < BUILDING_TYPES.length; ++i)
        {
            UnitType type = getDefinition(BUILDING_TYPES[i], value);
            if (type != null)
            {
                return type;
            }
        }
        return null;
    }

    private static void spawnPlayer(int x, int y)
    {
        player = new UnitSprite(GameObject.takeId(), 0, x, y, new int[]{PLAYER_SPRITE, 0, 0, 0, -1});
        focusOn(player.posX, player.posY);
    }

    /** Empties the tables before a city is loaded. */
    private static void clearCity()
    {
        Arrays.fill(objects, null);
        Arrays.fill(buildings, null);
        Arrays.fill(unitSlots, null);
        Arrays.fill(pathUnits, null);
        Arrays.fill(items, null);
        Arrays.fill(effects, null);
        Arrays.fill(powers, null);
        Arrays.fill(bubbles, null);
        Arrays.fill(groupOne, null);
        Arrays.fill(groupTwo, null);
        Arrays.fill(groupThree, null);
        for (int i = 0; i < commandBuildings.length; ++i)
        {
            commandBuildings[i].removeAllElements();
        }
        commands.removeAllElements();
        startedCommands.removeAllElements();
        timedUnits.removeAllElements();
        Arrays.fill(resources, 0);
        Arrays.fill(committed, 0);
        inventory = new UnitType[0];
        inventoryCounts = new int[0];
        player = null;
        selectedBuilding = null;
        // What was open on the city before closes with it.
        mode = popup = dialog = screen = view = message = 0;
        shop = -1;
        gameMenu = confirm = false;
        screenMode = 0;
        Arrays.fill(ghostUnits, null);
        questSites = new int[4][];
        scene.removeAllElements();
        sceneLine = -1;
        nextEvent = 0L;
        nextEventKind = 0;
        flagBits = 0;
        specialTime = 0;
        GameObject.animPool = null;
        GameObject.resetIds();
        CityBuilding.resetTallies();
        CityBuilding.resetSlotCounts();
    }

    private static byte[] readAll(InputStream in)
    {
        if (in == null)
        {
            return null;
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0;)
            {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException
    {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++)
        {
            out.writeInt(values[i]);
        }
    }

    private static void readInts(DataInputStream in, int[] values) throws IOException
    {
        for (int n = in.readInt(), i = 0; i < n; i++)
        {
            int v = in.readInt();
            if (i < values.length)
            {
                values[i] = v;
            }
        }
    }

    // ---------------------------------------------------------------- state machine

    static void setState(int state)
    {
        gameState = state;
    }

    /** A scene line is playing; a scripted scene hides the HUD. */
    static boolean isCutscene()
    {
        return sceneLine >= 0;
    }

    /** The next scene line is the follow-up animation (phase 4), which the player takes on by itself. */
    static boolean hasPendingDrop()
    {
        if (sceneLine + 1 < scene.size() && ((int[]) scene.elementAt(sceneLine + 1))[1] == 4)
        {
            ++sceneLine;
            return true;
        }
        return false;
    }

    /** Away in a friend's city the game is in mode 9. */
    static boolean isHomeCity()
    {
        return mode != 9;
    }

    /** A friend's city opens no menus of its buildings. */
    static boolean isDemo()
    {
        return !isHomeCity();
    }

    /** The tutorial runs while the quest's first step (screenMode 1) does. */
    static boolean hasDialog()
    {
        return screenMode == 1;
    }

    static boolean canLeave()
    {
        return true;
    }

    /** The game has no edit mode: always false. */
    static boolean isEditMode()
    {
        return false;
    }

    static boolean isEventBlocking()
    {
        return false;
    }

    static boolean hasPerk(int perk)
    {
        return false;
    }

    /** Evening and night on the game clock (18:00 to 6:00): the fairground's reward is ready. */
    static boolean isNight()
    {
        int hour = (int) (clock / 3600000L % 24);
        return hour >= 18 || hour < 6;
    }

    static void setSpecialEffect(boolean on)
    {
        specialTime = on ? SPECIAL_TIME : 0;
    }

    static int counterOf(int index)
    {
        return counters[index];
    }

    static boolean isMode(int flag)
    {
        return (flagBits & 1 << flag) != 0;
    }

    static void useItem(int flag)
    {
        flagBits |= 1 << flag;
    }

    static void onState(int event)
    {
        lastEvent = event;
    }

    // ---------------------------------------------------------------- entity tables

    private static int put(GameObject[] table, GameObject object)
    {
        for (int i = 0; i < table.length; ++i)
        {
            if (table[i] == null)
            {
                table[i] = object;
                return i;
            }
        }
        return -1;
    }

    private static void drop(GameObject[] table, int slot)
    {
        if (slot >= 0 && slot < table.length)
        {
            table[slot] = null;
        }
    }

    /** A slot for a building (kind 0), unit (1), path unit (7) or other object, kept in the table of its kind too. */
    static int registerObject(GameObject object)
    {
        int slot = put(objects, object);
        if (slot >= 0)
        {
            if (object.kind == 0)
            {
                buildings[slot] = (CityBuilding) object;
            }
            else if (object.kind == 1)
            {
                unitSlots[slot] = (UnitSprite) object;
            }
            else if (object.kind == 7)
            {
                pathUnits[slot] = (PathUnit) object;
            }
        }
        return slot;
    }

    static void unregisterObject(int slot)
    {
        drop(objects, slot);
        drop(buildings, slot);
        drop(unitSlots, slot);
        drop(pathUnits, slot);
    }

    static int addItem(GameObject object)
    {
        return put(items, object);
    }

    static void removeItem(int slot)
    {
        drop(items, slot);
    }

    static int addEffect(GameObject object)
    {
        return put(effects, object);
    }

    static void removeEffect(int slot)
    {
        drop(effects, slot);
    }

    static int addPower(GameObject object)
    {
        return put(powers, object);
    }

    static void removePower(int slot)
    {
        drop(powers, slot);
    }

    static int freePowerSlot()
    {
        for (int i = 0; i < powers.length; ++i)
        {
            if (powers[i] == null)
            {
                return i;
            }
        }
        return -1;
    }

    static int addBubble(GameObject object)
    {
        return put(bubbles, object);
    }

    static void removeBubble(int slot)
    {
        drop(bubbles, slot);
    }

    static int addToGroupOne(CityBuilding building)
    {
        return put(groupOne, building);
    }

    static int addToGroupTwo(CityBuilding building)
    {
        return put(groupTwo, building);
    }

    static int addToGroupThree(CityBuilding building)
    {
        return put(groupThree, building);
    }

    static void removeFromGroupOne(int index)
    {
        drop(groupOne, index);
    }

    static void removeFromGroupTwo(int index)
    {
        drop(groupTwo, index);
    }

    static void removeFromGroupThree(int index)
    {
        drop(groupThree, index);
    }

    /** The buildings whose footprint meets the tile rectangle and whose kind (bits[1]) bit is in mask. */
    static int collectBuildings(int col, int row, int w, int h, int mask, CityBuilding[] out)
    {
        int count = 0;
        for (int i = 0; i < buildings.length && count < out.length; ++i)
        {
            CityBuilding building = buildings[i];
            if (building != null && (mask & 1 << building.subtype) != 0 && building.overlaps(col, row, w, h))
            {
                out[count++] = building;
            }
        }
        return count;
    }

    static boolean isSelectable(GameObject object)
    {
        return object.isInteractive();
    }

    static boolean isOnScreen(GameObject object)
    {
        return object.updateVisibility(false);
    }

    static void setSelectedType(UnitType type)
    {
        selectedType = type;
    }

    // ---------------------------------------------------------------- commands, workers, visitors

    /**
     * A new command record for the unit, queued until the unit is free. [0] holds the owner's
     * slot; the target is none and no sound plays until the caller or the unit sets them.
     */
    static int[] newCommand(UnitSprite unit, int icon)
    {
        int[] command = new int[14];
        command[0] = unit.slot;
        command[1] = icon;
        command[5] = -1;
        command[6] = -1;
        command[8] = timeFor(icon);
        command[12] = -1;
        command[13] = -1;
        commands.addElement(command);
        return command;
    }

    static void removeCommand(int[] command)
    {
        if (command != null)
        {
            commands.removeElement(command);
            startedCommands.removeElement(command);
            stopCommandSound(command);
        }
    }

    /** Stops the looping sound a command started (one-shot sounds end by themselves). */
    private static void stopCommandSound(int[] command)
    {
        if (command[12] == 0)
        {
            AnimatedSprite.stopSound(command[12]);
            command[12] = -1;
        }
    }

    /** Milliseconds a command takes once its unit has arrived: a plain move takes none. */
    static int timeFor(int icon)
    {
        return icon == 1 ? 0 : 2000;
    }

    static GameObject findUnitFor(int[] command)
    {
        GameObject target = null;
        if (command[6] >= 0)
        {
            switch (command[5])
            {
            case 0:
                target = buildings[command[6]];
                break;
            case 1:
                target = unitSlots[command[6]];
                break;
            case 7:
                target = pathUnits[command[6]];
                break;
            }
        }
        return target;
    }

    static UnitSprite taskOwner(int[] command)
    {
        return command[0] >= 0 ? unitSlots[command[0]] : null;
    }

    static UnitType typeForTask(int[] command)
    {
        return getDefinition(command[10], command[11]);
    }

    static void addTimedUnit(UnitSprite unit)
    {
        if (!timedUnits.contains(unit))
        {
            timedUnits.addElement(unit);
        }
    }

    static void unregisterUnit(UnitSprite unit)
    {
        timedUnits.removeElement(unit);
    }

    static boolean isFull(UnitSprite unit)
    {
        return timedUnits.contains(unit);
    }

    /** A producer runs while the city has the people to run it (CityBuilding's dialog 19 test). */
    static boolean isProducing(CityBuilding building)
    {
        return !lacksFunds(0);
    }

    /** A visitor of a random unit type on a random free tile, or null when there is none. */
    static UnitSprite spawnWorker()
    {
        UnitType type = pick(getDefinitions(9));
        if (type == null || mapWidth == 0)
        {
            return null;
        }
        int[] tile = findFreeTile(randomRange(0, mapWidth * mapHeight), 95);
        if (tile == null)
        {
            return null;
        }
        return new UnitSprite(GameObject.takeId(), 3, tileToWorldX(tile[0], tile[1]), tileToWorldY(tile[0], tile[1]), new int[]{-1, 0, -1, -1, type.value});
    }

    /** A worker (unit type 1, the type that takes taps and shows its job) without an item or a gift to hand over. */
    static UnitSprite idleWorker()
    {
        for (int i = 0; i < unitSlots.length; ++i)
        {
            if (unitSlots[i] != null && unitSlots[i].unitType == 1 && unitSlots[i].carriedItem == null && unitSlots[i].gift == null)
            {
                return unitSlots[i];
            }
        }
        return null;
    }

    /** An item type (table 14) for a visitor. */
    static UnitType visitorTypeFor(int district)
    {
        return pick(getDefinitions(14));
    }

    private static UnitType pick(UnitType[] list)
    {
        int count = 0;
        for (int i = 0; list != null && i < list.length; ++i)
        {
            count += list[i] != null ? 1 : 0;
        }
        if (count == 0)
        {
            return null;
        }
        int n = randomRange(0, count);
        for (int i = 0; i < list.length; ++i)
        {
            if (list[i] != null && n-- == 0)
            {
                return list[i];
            }
        }
        return null;
    }

    /**
     * An idle visitor without an item goes to a random building, not a special one (category 5),
     * that has an action for it, or else walks to a tile near by; each walk it cannot make costs it
     * patience, so a visitor with nowhere to go leaves.
     */
    static void requeueUnit(UnitSprite unit)
    {
        if (unit.carriedItem != null)
        {
            return;
        }
        int start = randomRange(0, buildings.length);
        for (int i = 0; i < buildings.length; ++i)
        {
            CityBuilding building = buildings[(start + i) % buildings.length];
            if (building != null && building.category != 5 && building.links == null && building.menuAction() == -1)
            {
                unit.issueOrder(building, 0);
                if (building.links != null)
                {
                    return;
                }
            }
        }
        int col = toTileX(unit.posX, unit.posY) + randomRange(-4, 5);
        int row = toTileY(unit.posX, unit.posY) + randomRange(-4, 5);
        if (isBlocked(col, row, 95) || !unit.tryMoveTo(col, row))
        {
            --unit.patience;
        }
    }

    static void beginCommand(int kind, CityBuilding building)
    {
        if (!commandBuildings[kind].contains(building))
        {
            commandBuildings[kind].addElement(building);
        }
    }

    /**
     * A command that ran out of time (expired) moves its building on to the odd partner of the
     * command state; one the player settled is left to the building.
     */
    static void endCommand(int kind, CityBuilding building, boolean expired)
    {
        commandBuildings[kind].removeElement(building);
        if (expired)
        {
            building.setCommand(13001 + 2 * kind);
        }
    }

    static void notifyEvent(int event, GameObject object)
    {
        ++counters[event];
    }

    /**
     * Counts the event. A quest unit the player took the item from (event 23) starts the quest
     * step (screenMode 1) and walks to its site, where it turns into its building (UnitSprite.stopMoving).
     */
    static void notifyUnit(int event, GameObject object)
    {
        ++counters[event];
        for (int i = 0; event == 23 && i < ghostUnits.length; ++i)
        {
            if (ghostUnits[i] == object && questSites[i] != null)
            {
                screenMode = 1;
                ghostUnits[i].tryMoveTo(questSites[i][0], questSites[i][1]);
            }
        }
    }

    static void notifyUnitEvent(int event, UnitType type)
    {
        ++counters[event];
    }

    static void queueEvent(int event, CityBuilding building)
    {
        ++counters[event];
    }

    static void logEvent(int event, UnitType type, CityBuilding building)
    {
        lastEvent = event;
    }

    static void logStat(int event, UnitType type, CityBuilding building, int amount)
    {
    }

    /** In a scripted scene the camera follows the walking player. */
    static void tickCommand(int dt)
    {
        if (isCutscene())
        {
            focusOn(player.posX, player.posY);
        }
    }

    static void timerOf(int icon)
    {
    }

    static void clearSelection()
    {
    }

    static void advanceQuest(int step)
    {
        questStep = step;
    }

    /**
     * The events' part of a frame: the highlighted cell and the special effect fade, the scene goes
     * on, a finished quest step plays its scene, timed events and creatures come.
     */
    private static void tickEvents(int dt)
    {
        if (highlightedCell >= 0 && (highlightTime -= dt) <= 0)
        {
            highlightedCell = -1;
        }
        specialTime = Math.max(0, specialTime - dt);
        if (isCutscene() && player.phase == SCENE_REST[scenePhase])
        {
            playScene(sceneLine + 1);
        }
        if (screenMode == 1 && ghostUnits[2] == null && ghostUnits[3] == null)
        {
            screenMode = 2;
            playScene(0);
        }
        if (nextEvent == 0L)
        {
            nextEvent = timeFromNow(EVENT_PERIOD);
            nextCreature = timeFromNow(CREATURE_PERIOD);
        }
        if (clock >= nextEvent)
        {
            startEvent();
            nextEvent = timeFromNow(EVENT_PERIOD);
            for (int i = 0; i < buildings.length; ++i)
            {
                // The closed markets open, for three minutes
                if (buildings[i] != null && buildings[i].typeInfo.matches(175) && buildings[i].state == 0 && !buildings[i].hasFlag(1))
                {
                    buildings[i].forceOpen();
                }
            }
        }
        if (!hasPathUnit() && (isMode(0) || clock >= nextCreature))
        {
            spawnPathUnit();
            nextCreature = timeFromNow(CREATURE_PERIOD);
        }
    }

    /**
     * Plays scene line i: its phase becomes the scenePhase the player's update reads (0 walks, 1 turns the
     * camera to the line's tile, 2 plays); phase 0 state 1 walks the player to the tile. Past the
     * last line the scene ends, back in phase 0.
     */
    private static void playScene(int i)
    {
        sceneLine = i < scene.size() && player != null ? i : -1;
        if (sceneLine >= 0)
        {
            int[] line = (int[]) scene.elementAt(i);
            scenePhase = line[0];
            cursorX = tileToWorldX(line[2], line[3]);
            cursorY = tileToWorldY(line[2], line[3]);
            if (line[0] == 0 && line[1] == 1)
            {
                player.tryMoveTo(line[2], line[3]);
            }
            player.advance(line[1]);
        }
        else
        {
            scenePhase = 0;
        }
    }

    /** The next kind of timed event starts on a random idle harvest, produce or limited-use building. */
    private static void startEvent()
    {
        int start = randomRange(0, buildings.length);
        for (int i = 0; i < buildings.length; ++i)
        {
            CityBuilding building = buildings[(start + i) % buildings.length];
            if (building != null && (building.category == 0 || building.category == 1 || building.category == 4) && !building.hasFlag(1) && building.state < 10000 && building.links == null)
            {
                building.setCommand(13000 + 2 * nextEventKind);
                nextEventKind = (nextEventKind + 1) % 4;
                return;
            }
        }
    }

    private static boolean hasPathUnit()
    {
        for (int i = 0; i < pathUnits.length; ++i)
        {
            if (pathUnits[i] != null)
            {
                return true;
            }
        }
        return false;
    }

    /** A creature of a type-15 row on a free tile a few tiles from the player. */
    private static void spawnPathUnit()
    {
        UnitType type = pick(getDefinitions(15));
        if (type == null || player == null)
        {
            return;
        }
        int col = Math.max(0, Math.min(mapWidth - 1, toTileX(player.posX, player.posY) + randomRange(-4, 5)));
        int row = Math.max(0, Math.min(mapHeight - 1, toTileY(player.posX, player.posY) + randomRange(-4, 5)));
        int[] tile = findFreeTile(row * mapWidth + col, 95);
        if (tile != null)
        {
            new PathUnit(GameObject.takeId(), tile[0], tile[1], type);
        }
    }

    /** The highlighted cell and the fairground's special effect, over the city. */
    private static void drawEvents(GraphicsContext g)
    {
        if (highlightedCell >= 0)
        {
            drawOutline(tileToWorldX(highlightedCell % mapWidth, highlightedCell / mapWidth), tileToWorldY(highlightedCell % mapWidth, highlightedCell / mapWidth), 1, 1, 0xFFFF00);
        }
        if (specialTime > 0)
        {
            g.setColor(0xFFD700);
            for (int i = 0; i < 4; ++i)
            {
                drawRect(g, i, i, screenWidth - 1 - 2 * i, screenHeight - 1 - 2 * i);
            }
            SpriteRenderer font = sprites[FONT_SPRITE];
            font.setCurrentIndex(1);
            font.drawString(g, getText(getDefinition(5, 180).bits[0]), screenWidth / 2, 40, 3);
            font.setCurrentIndex(0);
        }
    }

    // ---------------------------------------------------------------- path unit mini-game

    static boolean hasTargetTile(PathUnit unit)
    {
        return isMode(0) && player != null;
    }

    static void pickTargetTile(PathUnit unit)
    {
        pickedTile[0] = toTileX(player.posX, player.posY);
        pickedTile[1] = toTileY(player.posX, player.posY);
    }

    static int[] getPickedTile()
    {
        return pickedTile;
    }

    /** The slot of the player when the path unit stands on the player's tile, else -1. */
    static int findEnemy(PathUnit unit)
    {
        if (player != null && toTileX(unit.posX, unit.posY) == toTileX(player.posX, player.posY) && toTileY(unit.posX, unit.posY) == toTileY(player.posX, player.posY))
        {
            return player.slot;
        }
        return -1;
    }

    static boolean canAttack(int enemy, PathUnit unit)
    {
        return unitSlots[enemy] != null && unit.isInteractive();
    }

    /** The path unit caught the unit: it stops there for its pause, then runs again. */
    static void attack(int enemy, PathUnit unit)
    {
        unit.setState(6);
    }

    static int damageMultiplier()
    {
        return 1;
    }

    static void recordHit(UnitType type, int amount)
    {
        damageTotal += amount;
    }

    static void onUnitSignal(int amount, UnitType type)
    {
        ++hitCount;
    }

    /** A tap on the path unit while it is hunted: one point of damage, more with items 1051 and 1054. */
    static void onUnitPlaced(PathUnit unit)
    {
        unit.applyDamage(damageMultiplier(), inventoryIndex(1054) >= 0 ? 1054 : inventoryIndex(1051) >= 0 ? 1051 : -1);
    }

    /** A path unit was freed: the hunt (flag 0) is over. */
    static void onUnitRemoved()
    {
        ++defeatCount;
        flagBits &= ~1;
    }

    // ---------------------------------------------------------------- UI

    /** Closes the menus and lets the selected building go. */
    static void closeMenus()
    {
        popup = 0;
        confirm = false;
        selectedBuilding = null;
    }

    static void cancelSelection()
    {
        selectedBuilding = null;
    }

    /** Dialog 2 is the screen of the unit in dialogOwner; its view 6 lists the jobs. */
    static void showDialog(int id)
    {
        dialog = id;
    }

    /** Opens the popup menu of the selected building: 6 speed-up, 7 event, 11 rewards, 17 an item offer; 0 closes it. */
    static void setPopup(int id)
    {
        popup = id;
        confirm = false;
    }

    /** The shop of the templates whose bits[8] is id. */
    static void openShop(int id)
    {
        shop = id;
        popup = 0;
    }

    static void closeShop()
    {
        shop = -1;
    }

    /** The tabbed screen 17, on tab menuTab. */
    static void openScreen(int id, boolean animate)
    {
        screen = id;
    }

    static void setView(int id)
    {
        view = id;
    }

    /** The layer a dialog opens on (2: over the map). */
    static void setTransition(int type)
    {
        transition = type;
    }

    /** The resource dialog 18 tells of (3 food, 5 energy). */
    static void selectCategory(int id)
    {
        category = id;
    }

    static void showMessage(int id)
    {
        message = id;
    }

    /** Clears what is open so that the message that follows shows alone. */
    static void showItemPrompt()
    {
        dialog = 0;
        popup = 0;
        shop = -1;
        screen = 0;
    }

    /**
     * Mode 1 moves the selected building: taps on the map carry it, OK puts it down. That is the
     * Move's cursor (size 0); the dock's (size 1) is mode 4, the pick of a vehicle held to park on
     * the selected dock, while the free docks show their footprint.
     */
    static void setCursor(int cursor, int size)
    {
        cursorMode = cursor;
        cursorSize = size;
        mode = size == 0 ? cursor : 4;
        if (mode == 1 && selectedBuilding != null)
        {
            pickUp(selectedBuilding);
        }
    }

    static void setShortage(int type, int amount)
    {
        shortageType = type;
        shortageAmount = amount;
    }

    /** A building taken up: its tiles and its links to its neighbours are let go. */
    private static void pickUp(CityBuilding building)
    {
        moveX = building.posX;
        moveY = building.posY;
        building.updateLinks(false);
        building.unlinkAll();
    }

    private static void putDown(CityBuilding building)
    {
        building.updateLinks(true);
        building.linkAll();
    }

    /** The types of shop id: bits[8] names the shop, bits[9] the price, bits[11] the resource paid (-1: money). */
    private static UnitType[] shopItems(int id)
    {
        Vector found = new Vector();
        for (int code = 0; code < 17; ++code)
        {
            UnitType[] defs = getDefinitions(code);
            for (int i = 0; i < defs.length; ++i)
            {
                if (defs[i].bits.length > 11 && defs[i].bits[8] == id && defs[i].bits[9] > 0)
                {
                    found.addElement(defs[i]);
                }
            }
        }
        UnitType[] out = new UnitType[found.size()];
        found.copyInto(out);
        return out;
    }

    /** The price of a type as the shop shows it. */
    private static String priceOf(UnitType type)
    {
        int res = type.bits[11];
        return text(res < 0 ? T_MONEY : T_RESOURCE + res, type.bits[9]);
    }

    private static String text(int id, int arg)
    {
        return joinText(getText(id), String.valueOf(arg));
    }

    private static String nameOf(UnitType type)
    {
        return type != null ? getText(type.bits[0]) : "";
    }

    private static void line(String text)
    {
        lines[lineCount++] = text;
    }

    private static void choice(String text, int code, int x, int y, int w, int h)
    {
        choiceText[choiceCount] = text;
        choiceCode[choiceCount] = code;
        choiceRect[choiceCount * 4] = x;
        choiceRect[choiceCount * 4 + 1] = y;
        choiceRect[choiceCount * 4 + 2] = w;
        choiceRect[choiceCount * 4 + 3] = h;
        ++choiceCount;
    }

    /** A row of a panel's list: seven to a column, two columns. */
    private static void row(String text, int code)
    {
        int n = rowCount++;
        choice(text, code, PANEL_X + 4 + n / 7 * 234, PANEL_Y + 26 + lineCount * 14 + n % 7 * 26, 230, 22);
    }

    /** A button of the panel's bottom row. */
    private static void button(int label, int code)
    {
        choice(getText(label), code, 0, BUTTON_Y, 100, 24);
    }

    private static void panel(String title)
    {
        panelTitle = title;
        panelOpen = true;
    }

    /**
     * Lays out what is open from the state its callers set: the topmost of message, the unit's
     * screen (dialog 2), another dialog, game menu, shop, screen 17 and the building's popup as a
     * panel with its title, text and choices; else the bar of a building being placed or moved;
     * else the HUD's buttons.
     */
    private static void layout()
    {
        choiceCount = lineCount = rowCount = 0;
        panelOpen = false;
        if (message != 0)
        {
            panel(null);
            line(getText(message));
            button(T_OK, C_CLOSE);
        }
        else if (dialog == 2 && dialogOwner != null)
        {
            panel(nameOf(dialogOwner.template));
            if (dialogOwner.carriedItem != null)
            {
                line(joinText(getText(T_JOB), nameOf(dialogOwner.carriedItem)));
                line(text(T_MINUTES_LEFT, (int) Math.max(0, (dialogOwner.deadlineTime - now() + 59999) / 60000)));
            }
            if (view == 6)
            {
                UnitType[] jobs = getDefinitions(14);
                for (int i = 0; i < jobs.length; ++i)
                {
                    row(nameOf(jobs[i]) + "  " + text(T_MINUTES, jobs[i].bits[12]), C_ROW + i);
                }
            }
            button(T_END_JOB, C_END_JOB);
            button(T_CLOSE, C_CLOSE);
        }
        else if (dialog != 0)
        {
            panel(getText(T_DIALOG + 2 * dialog));
            switch (dialog)
            {
            case 12:
                line(getText(T_DIALOG + 2 * dialog + 1));
                UnitType[] recipes = getDefinitions(12);
                for (int i = 0; i < recipes.length; ++i)
                {
                    if (recipes[i].bits[9] == 0)
                    {
                        row(nameOf(recipes[i]) + "  " + text(T_MINUTES, recipes[i].bits[22]), C_ROW + i);
                    }
                }
                break;
            case 18:
                line(joinText(getText(T_DIALOG + 2 * dialog + 1), getText(T_NAME + category)));
                break;
            case 19:
                line(text(T_SHORTFALL + shortageType, shortageAmount));
                break;
            case 29:
                if (selectedBuilding != null && selectedBuilding.params != null)
                {
                    line(getText(selectedBuilding.params[0]));
                    line(getText(selectedBuilding.params[3]));
                    break;
                }
                // fall through
            default:
                line(getText(T_DIALOG + 2 * dialog + 1));
                break;
            }
            button(T_CLOSE, C_CLOSE);
        }
        else if (gameMenu)
        {
            panel(getText(T_GAME_MENU));
            row(getText(T_RESUME), C_CLOSE);
            // At home the menu visits a friend or takes a key; in a friend's city it goes home.
            if (isHomeCity())
            {
                row(getText(T_VISIT), C_VISIT);
                row(getText(T_KEY), C_KEY);
            }
            else
            {
                row(getText(T_HOME), C_HOME);
            }
            row(getText(T_EXIT), C_EXIT);
        }
        else if (shop >= 0)
        {
            panel(getText(T_SHOP + shop));
            UnitType[] items = shopItems(shop);
            for (int i = 0; i < items.length && i < 14; ++i)
            {
                row(nameOf(items[i]) + "  " + priceOf(items[i]), C_ROW + i);
            }
            button(T_CLOSE, C_CLOSE);
        }
        else if (screen == 17)
        {
            panel(getText(T_WINDOW));
            for (int tab = 0; tab < 6; ++tab)
            {
                choice(getText(T_TAB + tab), C_TAB + tab, PANEL_X + 6 + tab * 77, PANEL_Y + 20, 74, 20);
            }
            line("");
            line("");
            line(getText(T_TAB_TEXT + menuTab));
            button(T_CLOSE, C_CLOSE);
        }
        else if (popup != 0 && (popup == 17 || selectedBuilding != null))
        {
            panel(popup == 17 ? nameOf(selectedType) : nameOf(selectedBuilding.typeInfo));
            switch (popup)
            {
            case 6:
                int cost = selectedBuilding.speedUpCost();
                if (confirm)
                {
                    line(text(T_CONFIRM, cost));
                    button(T_YES, C_YES);
                    button(T_NO, C_NO);
                    break;
                }
                line(text(T_MINUTES_LEFT, (int) Math.max(0, (selectedBuilding.deadline - now() + 59999) / 60000)));
                row(text(T_SPEED_UP, cost), C_SPEED_UP);
                row(getText(T_MOVE), C_MOVE);
                button(T_CLOSE, C_CLOSE);
                break;
            case 7:
                row(getText(T_COLLECT), C_COLLECT);
                row(text(T_PAY, 1), C_PAY);
                button(T_CLOSE, C_CLOSE);
                break;
            case 11:
                row(getText(T_COLLECT), C_COLLECT);
                button(T_CLOSE, C_CLOSE);
                break;
            case 17:
                if (selectedType != null)
                {
                    line(priceOf(selectedType));
                    row(getText(T_SHOP + selectedType.bits[8]), C_OPEN_SHOP);
                }
                button(T_CLOSE, C_CLOSE);
                break;
            }
        }
        else if (mode == 1 || mode == 2)
        {
            if (selectedBuilding != null)
            {
                choice(getText(T_OK), C_OK, 140, 288, 90, 26);
            }
            choice(getText(T_CANCEL), C_CANCEL, 250, 288, 90, 26);
        }
        else if (mode == 4 && selectedBuilding != null)
        {
            // The dock's pick: the vehicles (category 2) held
            UnitType[] vehicles = getDefinitions(2);
            for (int i = 0, n = 0; i < vehicles.length; ++i)
            {
                if (inventoryIndex(vehicles[i].value) >= 0)
                {
                    choice(nameOf(vehicles[i]), C_ROW + i, 140 - 100 * n++, 288, 90, 26);
                }
            }
            choice(getText(T_CANCEL), C_CANCEL, 250, 288, 90, 26);
        }
        else
        {
            // A friend's city is not the player's to build in or rearrange: its mode 9 stays.
            if (isHomeCity())
            {
                choice(getText(T_SHOP), C_SHOP, 276, 290, 64, 26);
                choice(getText(T_MOVE), C_MOVE, 344, 290, 64, 26);
            }
            choice(getText(T_MENU), C_MENU, 412, 290, 64, 26);
        }
        // The bottom row's buttons share it evenly.
        int first = 0;
        while (first < choiceCount && choiceRect[first * 4 + 1] != BUTTON_Y)
        {
            ++first;
        }
        for (int i = first; i < choiceCount; ++i)
        {
            choiceRect[i * 4] = screenWidth / 2 + (2 * (i - first) - (choiceCount - first)) * 55 + 5;
        }
    }

    /** The open panel over the map, or the bar or HUD buttons. */
    private static void drawUi(GraphicsContext g)
    {
        layout();
        SpriteRenderer font = sprites[FONT_SPRITE];
        if (panelOpen)
        {
            g.setColor(0x283040);
            fillRect(g, PANEL_X, PANEL_Y, PANEL_W, PANEL_H);
            g.setColor(0xFFFFFF);
            drawRect(g, PANEL_X, PANEL_Y, PANEL_W, PANEL_H);
            font.setCurrentIndex(1);
            if (panelTitle != null)
            {
                font.drawString(g, panelTitle, screenWidth / 2, PANEL_Y + 12, 3);
            }
            font.setCurrentIndex(0);
            for (int i = 0; i < lineCount; ++i)
            {
                font.drawString(g, lines[i], screenWidth / 2, PANEL_Y + 32 + i * 14, 3);
            }
        }
        for (int i = 0; i < choiceCount; ++i)
        {
            int x = choiceRect[i * 4], y = choiceRect[i * 4 + 1], w = choiceRect[i * 4 + 2], h = choiceRect[i * 4 + 3];
            g.setColor(choiceCode[i] == C_TAB + menuTab ? 0x40A040 : 0x3060C0);
            fillRect(g, x, y, w, h);
            g.setColor(0xFFFFFF);
            drawRect(g, x, y, w, h);
            font.drawString(g, choiceText[i], x + w / 2, y + h / 2, 3);
        }
    }

    /** The code of the choice under the finger, 0 for none. */
    private static int choiceAt(int x, int y)
    {
        layout();
        for (int i = 0; i < choiceCount; ++i)
        {
            if (pointInRect(x, y, choiceRect[i * 4], choiceRect[i * 4 + 1], choiceRect[i * 4 + 2], choiceRect[i * 4 + 3]))
            {
                return choiceCode[i];
            }
        }
        return 0;
    }

    /** Runs a choice through the code that handles it. */
    private static void choose(int code)
    {
        CityBuilding building = selectedBuilding;
        if (code >= C_ROW)
        {
            int i = code - C_ROW;
            if (dialog == 12)
            {
                dialog = 0;
                if (building != null)
                {
                    building.setStateWithSlot(1, getDefinitions(12)[i].value);
                }
                selectedBuilding = null;
            }
            else if (dialog == 2)
            {
                dialogOwner.setCarriedItem(getDefinitions(14)[i], dialogOwner.owner);
                dialog = view = 0;
            }
            else if (shop >= 0)
            {
                UnitType[] items = shopItems(shop);
                UnitType type = items[i];
                if (type.bits[11] < 0)
                {
                    // A paid item's channel is its place among the shop's paid items.
                    int channel = 0;
                    for (int k = 0; k < i; ++k)
                    {
                        channel += items[k].bits[11] < 0 ? 1 : 0;
                    }
                    buyItem(type, 1, channel);
                }
                else if (countOf(type.bits[11]) < type.bits[9])
                {
                    // The resource short is told as dialog 18 tells of the others.
                    selectCategory(type.bits[11]);
                    setTransition(2);
                    showDialog(18);
                }
                else if (type.code == 2 || type.code == 12)
                {
                    // A vehicle or an item is not built: it is paid for and goes into the inventory, a vehicle
                    // to be parked on a dock (its shop closes, so the player can go to the dock).
                    addStat(type.bits[11], -type.bits[9]);
                    addToInventory(type, 1);
                    if (type.code == 2)
                    {
                        closeShop();
                    }
                }
                else
                {
                    closeShop();
                    selectedBuilding = CityBuilding.create(GameObject.takeId(), 0, 0, type, -1, true);
                    selectedBuilding.snapToTile(screenWidth / 2, screenHeight / 2);
                    mode = 2;
                }
            }
            else if (mode == 4)
            {
                // The player takes the vehicle to the dock, where command 28 parks it.
                hero = getDefinitions(2)[i];
                mode = 0;
                selectedBuilding = null;
                player.issueOrder(building, 0);
            }
            return;
        }
        if (code >= C_TAB)
        {
            menuTab = code - C_TAB;
            return;
        }
        switch (code)
        {
        case C_CLOSE:
            if (message != 0)
            {
                message = 0;
                if (gameState == 17)
                {
                    setState(16);
                }
            }
            else if (dialog != 0)
            {
                dialog = view = 0;
                selectedBuilding = null;
            }
            else if (gameMenu)
            {
                gameMenu = false;
            }
            else if (shop >= 0)
            {
                closeShop();
            }
            else if (screen != 0)
            {
                screen = 0;
            }
            else
            {
                closeMenus();
            }
            break;
        case C_SHOP:
            openShop(0);
            break;
        case C_OPEN_SHOP:
            closeMenus();
            openShop(selectedType.bits[8]);
            break;
        case C_MENU:
            gameMenu = true;
            break;
        case C_EXIT:
            app.exitGame();
            break;
        case C_VISIT:
            gameMenu = false;
            visitFriend(FRIEND);
            break;
        case C_HOME:
            gameMenu = false;
            goHome();
            break;
        case C_KEY:
            gameMenu = false;
            BillingHelper.showDialog();
            break;
        case C_MOVE:
            // From popup 6 the selected building is taken up; from the HUD the next one tapped.
            if (popup == 0)
            {
                selectedBuilding = null;
            }
            popup = 0;
            setCursor(1, 0);
            break;
        case C_OK:
            if (canPlace(building))
            {
                if (mode == 2)
                {
                    addStat(building.typeInfo.bits[11], -building.typeInfo.bits[9]);
                    building.initBuilding(building.posX, building.posY, -1, false);
                    building.linkAll();
                }
                else
                {
                    putDown(building);
                }
                mode = 0;
                selectedBuilding = null;
            }
            else
            {
                playSound(20, false);
            }
            break;
        case C_CANCEL:
            if (building != null && mode == 2)
            {
                building.destroy(false);
            }
            else if (building != null && mode == 1)
            {
                building.setPosition(moveX, moveY);
                putDown(building);
            }
            mode = 0;
            selectedBuilding = null;
            break;
        case C_SPEED_UP:
            confirm = true;
            break;
        case C_YES:
            closeMenus();
            if (countOf(1) < building.speedUpCost())
            {
                CityBuilding.applyMenuChoice(1);
            }
            else
            {
                building.speedUp(true);
            }
            break;
        case C_NO:
            confirm = false;
            break;
        case C_COLLECT:
        case C_PAY:
            closeMenus();
            player.issueOrder(building, code == C_PAY ? 3 : 2);
            break;
        case C_END_JOB:
            dialogOwner.setCarriedItem(null, null);
            dialog = view = 0;
            break;
        }
    }

    static int slotItemCount(int tab)
    {
        int n = 0;
        for (int i = 0; i < 2; i++)
        {
            n += slotItems[tab][i] > 0 ? 1 : 0;
        }
        return n;
    }

    static boolean hasSlotItem(int tab, int slot)
    {
        return slotItems[tab][slot] > 0;
    }

    static int slotItemValue(int tab, int slot)
    {
        return slotItems[tab][slot];
    }

    static void removeSlotItem(int tab, int slot)
    {
        slotItems[tab][slot] = 0;
    }

    static void clearSlot(int tab)
    {
        slotItems[tab][0] = 0;
        slotItems[tab][1] = 0;
    }

    static boolean isSlotFull(int tab)
    {
        return slotItemCount(tab) > 0;
    }

    /** Keeps the request's data as the session's; nothing here sends it to the server. */
    static void sendRequest(int type, Object data)
    {
        sessionData = data;
    }

    // ---------------------------------------------------------------- economy

    static void addResource(int type, int delta)
    {
        resources[type] += delta;
    }

    static void addStat(int type, int delta)
    {
        committed[type] += delta;
    }

    static void addCurrency(int type, int delta, boolean flag)
    {
        committed[type] += delta;
    }

    static int countOf(int type)
    {
        return committed[type];
    }

    static int capacityOf(int type)
    {
        return stock[type];
    }

    /** Houses raise (and on removal lower) what a resource may hold. */
    static void adjustStock(int type, int delta)
    {
        stock[type] += delta;
    }

    static boolean thresholdReached(int value)
    {
        return value >= visitorLimit;
    }

    static void clearThreshold(int value)
    {
        visitorLimit += VISITOR_STEP;
    }

    /** The balance does not cover the amount a producer draws (0 for an idle one). */
    static boolean lacksFunds(int amount)
    {
        return resources[1] < amount;
    }

    static void storeGoods(int type, int amount)
    {
        committed[type] += amount;
    }

    /** A pickup of that type reached the HUD: a count that grew past what it may hold is cut back to the limit. */
    static void trackPickup(int type)
    {
        if (committed[type] > stock[type])
        {
            committed[type] = stock[type];
        }
    }

    /** An event on a building lasts bits[19] minutes of its type. */
    static long commandDuration(UnitType type)
    {
        return type.bits[19] * 60000L;
    }

    static boolean isLocked(UnitType type)
    {
        return false;
    }

    // ---- Inventory

    private static int indexOf(UnitType type)
    {
        for (int i = 0; i < inventory.length; i++)
        {
            if (inventory[i] == type)
            {
                return i;
            }
        }
        return -1;
    }

    static void addToInventory(UnitType type, int n)
    {
        int i = indexOf(type);
        if (i < 0)
        {
            i = inventory.length;
            inventory = Arrays.copyOf(inventory, i + 1);
            inventoryCounts = Arrays.copyOf(inventoryCounts, i + 1);
            inventory[i] = type;
        }
        inventoryCounts[i] += n;
    }

    static void applyItem(UnitType type, int n)
    {
        addToInventory(type, n);
    }

    static void grantUnit(UnitType type, int n)
    {
        addToInventory(type, n);
    }

    static void retireType(UnitType type)
    {
        addToInventory(type, 1);
    }

    static void removeUnit(UnitType type)
    {
        addToInventory(type, 1);
    }

    /** The item a finished command used goes back out of the inventory. */
    static void releaseUnit(UnitType type)
    {
        int i = indexOf(type);
        if (i >= 0 && inventoryCounts[i] > 0)
        {
            inventoryCounts[i]--;
        }
    }

    /** Index in the inventory of the held item with that id, or -1. */
    static int inventoryIndex(int id)
    {
        for (int i = 0; i < inventory.length; i++)
        {
            if (inventoryCounts[i] > 0 && inventory[i].value == id)
            {
                return i;
            }
        }
        return -1;
    }

    static boolean powerActive()
    {
        return powerRunning;
    }

    /**
     * A power-up reached its target with its time run out: the power is on, and the power-up goes
     * on to expire (mode 2).
     */
    static void onPickupReached()
    {
        powerRunning = true;
        for (int i = 0; i < powers.length; ++i)
        {
            if (powers[i] != null && powers[i].params[1] == 1 && powers[i].params[2] <= 0 && powers[i].isNear(targetX, targetY))
            {
                powers[i].setMode(2);
            }
        }
    }

    /** A power-up ran out (its timer at -5000 ms): the power is off and the spent power-ups go. */
    static void onTimerExpired()
    {
        powerRunning = false;
        for (int i = 0; i < powers.length; ++i)
        {
            if (powers[i] != null && (powers[i].params[1] == 2 || powers[i].params[1] == 3) && powers[i].params[2] <= -5000)
            {
                removePower(powers[i].slot);
            }
        }
    }

    static int powerStep(int dt)
    {
        return dt;
    }

    // ---------------------------------------------------------------- data tables

    /**
     * Reads the asset templates.txt: a type a line, "code value : bits : extra values", lines
     * starting with # are comments.
     */
    private static void loadTypes()
    {
        Vector loaded = new Vector();
        try
        {
            BufferedReader in = openText("templates.txt");
            for (String line; (line = in.readLine()) != null;)
            {
                line = line.trim();
                if (line.length() == 0 || line.charAt(0) == '#')
                {
                    continue;
                }
                int first = line.indexOf(':');
                int second = line.indexOf(':', first + 1);
                int[] key = parseInts(line.substring(0, first));
                int[] base = parseInts(second < 0 ? line.substring(first + 1) : line.substring(first + 1, second));
                // The extras may stop short of the code's extra slots (up to 8); the rest stay 0
                int[] extra = new int[8];
                if (second >= 0)
                {
                    int[] given = parseInts(line.substring(second + 1));
                    extra = given.length > 8 ? given : extra;
                    System.arraycopy(given, 0, extra, 0, given.length);
                }
                UnitType type = new UnitType();
                type.init(key[0], key[1], base, extra);
                loaded.addElement(type);
            }
            in.close();
        }
        catch (IOException e)
        {
        }
        types = new UnitType[loaded.size()];
        loaded.copyInto(types);
    }

    private static BufferedReader openText(String name) throws IOException
    {
        InputStream in = getResourceAsStream(name);
        if (in == null)
        {
            throw new IOException(name);
        }
        return new BufferedReader(new InputStreamReader(in, "UTF-8"));
    }

    private static int[] parseInts(String s)
    {
        StringTokenizer tokens = new StringTokenizer(s);
        int[] values = new int[tokens.countTokens()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = Integer.parseInt(tokens.nextToken());
        }
        return values;
    }

    static UnitType getDefinition(int code, int value)
    {
        for (int i = 0; i < types.length; i++)
        {
            if (types[i].code == code && types[i].value == value)
            {
                return types[i];
            }
        }
        return null;
    }

    /** The type of that code whose kind (bits[1]) is key. */
    static UnitType findTypeByKind(int code, int key)
    {
        for (int i = 0; i < types.length; i++)
        {
            if (types[i].code == code && types[i].bits.length > 1 && types[i].bits[1] == key)
            {
                return types[i];
            }
        }
        return null;
    }

    /** The type with that id, whatever its code. */
    static UnitType typeById(int value)
    {
        for (int i = 0; i < types.length; i++)
        {
            if (types[i].value == value)
            {
                return types[i];
            }
        }
        return null;
    }

    static UnitType[] getDefinitions(int code)
    {
        int n = 0;
        for (int i = 0; i < types.length; i++)
        {
            n += types[i].code == code ? 1 : 0;
        }
        UnitType[] found = new UnitType[n];
        n = 0;
        for (int i = 0; i < types.length; i++)
        {
            if (types[i].code == code)
            {
                found[n++] = types[i];
            }
        }
        return found;
    }

    static int getItemText(int code, int value)
    {
        UnitType type = getDefinition(code, value);
        return type != null ? type.bits[0] : -1;
    }

    // ---------------------------------------------------------------- text and fonts

    /** Reads the asset texts.txt: "id=text" a line, UTF-8. */
    private static void loadTexts()
    {
        try
        {
            BufferedReader in = openText("texts.txt");
            for (String line; (line = in.readLine()) != null;)
            {
                int eq = line.indexOf('=');
                if (eq > 0)
                {
                    texts.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1));
                }
            }
            in.close();
        }
        catch (IOException e)
        {
        }
    }

    /** The text with that id; "" when the table has none (every caller formats or draws it). */
    static String getText(int id)
    {
        String text = (String) texts.get(Integer.valueOf(id));
        return text != null ? text : "";
    }

    /** Puts the value in place of %0. */
    static String joinText(String text, String value)
    {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '%' && i + 1 < text.length() && text.charAt(i + 1) == '0')
            {
                out.append(value);
                i++;
            }
            else
            {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** The number with the character separator between groups of three digits (none when 0). */
    static String formatValue(int value, int separator)
    {
        String digits = String.valueOf(value < 0 ? -(long) value : value);
        StringBuffer out = new StringBuffer(value < 0 ? "-" : "");
        for (int i = 0; i < digits.length(); i++)
        {
            if (separator != 0 && i > 0 && (digits.length() - i) % 3 == 0)
            {
                out.append((char) separator);
            }
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

    /** "value/limit", as S800's GameCore.formatValue: a busy step of three, a count of its limit. */
    static String formatNumber(int value, int limit)
    {
        return value + "/" + limit;
    }

    static int fontSprite(int font)
    {
        return FONT_SPRITE;
    }

    /** Opens the asset of the chosen build's folder ("480x320/" unless Start set one); null when missing. */
    static InputStream getResourceAsStream(String name)
    {
        String prefix = ResourcePath.prefix == null || ResourcePath.prefix.length() == 0 ? "480x320/" : ResourcePath.prefix;
        try
        {
            return AppContext.getContext().getAssets().open(prefix + (name.startsWith("/") ? name.substring(1) : name));
        }
        catch (IOException e)
        {
            return null;
        }
    }

    static void debugTrace()
    {
    }

    /** Big-endian int into out at off. */
    static void writeInt(int value, byte[] out, int off)
    {
        out[off] = (byte) (value >>> 24);
        out[off + 1] = (byte) (value >>> 16);
        out[off + 2] = (byte) (value >>> 8);
        out[off + 3] = (byte) value;
    }

    // ---------------------------------------------------------------- map

    /**
     * Reads map.txt: "width height", then height lines of width tile numbers (255 = empty), then
     * height lines of width flag bytes. The tiles become AnimatedSprite's layer 0, the flags the grid.
     */
    private static void loadMap()
    {
        Scanner in = new Scanner(getResourceAsStream("map.txt"));
        mapWidth = in.nextInt();
        mapHeight = in.nextInt();
        byte[] tiles = new byte[mapWidth * mapHeight];
        grid = new byte[mapWidth * mapHeight];
        for (int i = 0; i < tiles.length; i++)
        {
            tiles[i] = (byte) in.nextInt();
        }
        for (int i = 0; i < grid.length; i++)
        {
            grid[i] = (byte) in.nextInt();
        }
        in.close();
        AnimatedSprite.initArrays(TILE_WIDTH, TILE_HEIGHT);
        AnimatedSprite.loadLevel(new byte[]{(byte) mapWidth, (byte) (mapWidth >> 8), (byte) mapHeight, (byte) (mapHeight >> 8)}, tiles, null, sprites[TILESET_SPRITE]);
        pathFinder = new PathFinder();
        pathFinder.init(mapWidth, mapHeight, grid);
        focusOn(tileToWorldX(mapWidth / 2, mapHeight / 2), tileToWorldY(mapWidth / 2, mapHeight / 2));
    }

    /** World to tile column: the tile whose diamond holds the point. */
    static int toTileX(int x, int y)
    {
        return Math.floorDiv((x - mapHeight * TILE_WIDTH / 2) * TILE_HEIGHT + y * TILE_WIDTH, TILE_WIDTH * TILE_HEIGHT);
    }

    static int toTileY(int x, int y)
    {
        return Math.floorDiv(y * TILE_WIDTH - (x - mapHeight * TILE_WIDTH / 2) * TILE_HEIGHT, TILE_WIDTH * TILE_HEIGHT);
    }

    /** Tile to world: the centre of the tile. */
    static int tileToWorldX(int col, int row)
    {
        return (mapHeight + col - row) * TILE_WIDTH / 2;
    }

    static int tileToWorldY(int col, int row)
    {
        return (col + row + 1) * TILE_HEIGHT / 2;
    }

    /** A world point moved to the centre of its tile. */
    static int snapX(int x, int y)
    {
        return tileToWorldX(toTileX(x, y), toTileY(x, y));
    }

    static int snapY(int x, int y)
    {
        return tileToWorldY(toTileX(x, y), toTileY(x, y));
    }

    /** The index of the tile under a world point, or -1 off the map. */
    static int cellAt(int x, int y)
    {
        int col = toTileX(x, y);
        int row = toTileY(x, y);
        return isInside(col, row, 1, 1) ? row * mapWidth + col : -1;
    }

    /** A tile on the map whose land is not locked (flag 4). */
    static boolean isCellActive(int index)
    {
        return index >= 0 && index < grid.length && (grid[index] & 4) == 0;
    }

    static void highlightCell(int index)
    {
        highlightedCell = index;
        highlightTime = HIGHLIGHT_TIME;
    }

    /** The flag byte of a tile; off the map every bit is set. */
    static int terrainFlags(int col, int row)
    {
        return isInside(col, row, 1, 1) ? grid[row * mapWidth + col] & 0xff : -1;
    }

    static boolean isBlocked(int col, int row, int mask)
    {
        return (terrainFlags(col, row) & mask) != 0;
    }

    /** True when any tile of the rectangle has a bit of the mask, a tile off the map included. */
    static boolean hasTileFlag(int col, int row, int w, int h, int mask)
    {
        for (int r = row; r < row + h; r++)
        {
            for (int c = col; c < col + w; c++)
            {
                if (isBlocked(c, r, mask))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /** Sets the bits on the tiles of the rectangle that are on the map. */
    static void setTileFlags(int col, int row, int w, int h, int bits)
    {
        for (int r = Math.max(row, 0); r < row + h && r < mapHeight; r++)
        {
            for (int c = Math.max(col, 0); c < col + w && c < mapWidth; c++)
            {
                grid[r * mapWidth + c] |= bits;
            }
        }
    }

    static void clearTileFlags(int col, int row, int w, int h, int bits)
    {
        for (int r = Math.max(row, 0); r < row + h && r < mapHeight; r++)
        {
            for (int c = Math.max(col, 0); c < col + w && c < mapWidth; c++)
            {
                grid[r * mapWidth + c] &= ~bits;
            }
        }
    }

    /** Clears the bits a building sets on its footprint (1, 2 and 0x20). */
    static void clearTiles(int col, int row, int w, int h)
    {
        clearTileFlags(col, row, w, h, 0x23);
    }

    /** A world point on a tile of the map. */
    static boolean isInBounds(int x, int y)
    {
        return isInside(toTileX(x, y), toTileY(x, y), 1, 1);
    }

    static boolean isInside(int col, int row, int w, int h)
    {
        return col >= 0 && row >= 0 && col + w <= mapWidth && row + h <= mapHeight;
    }

    /** A world point inside the map picture. */
    static boolean isInsideMap(int x, int y)
    {
        return x >= 0 && y >= 0 && x < (mapWidth + mapHeight) * TILE_WIDTH / 2 && y < (mapWidth + mapHeight) * TILE_HEIGHT / 2;
    }

    /** The nearest tile around the given one that has no bit of the mask, or null. */
    static int[] findFreeTile(int index, int mask)
    {
        if (index < 0)
        {
            return null;
        }
        int col = index % mapWidth;
        int row = index / mapWidth;
        for (int ring = 1; ring < Math.max(mapWidth, mapHeight); ring++)
        {
            for (int r = row - ring; r <= row + ring; r++)
            {
                for (int c = col - ring; c <= col + ring; c++)
                {
                    if ((Math.abs(r - row) == ring || Math.abs(c - col) == ring) && isInside(c, r, 1, 1) && !isBlocked(c, r, mask))
                    {
                        return new int[]{c, r};
                    }
                }
            }
        }
        return null;
    }

    /** The footprint lies on the map and no tile of it is taken, locked or stood on (mask 95). */
    static boolean canPlace(CityBuilding building)
    {
        int col = toTileX(building.posX, building.posY);
        int row = toTileY(building.posX, building.posY);
        return isInside(col, row, building.typeInfo.bits[13], building.typeInfo.bits[12]) && !hasTileFlag(col, row, building.typeInfo.bits[13], building.typeInfo.bits[12], 95);
    }

    /** The squared distance. */
    static int distance(int x1, int y1, int x2, int y2)
    {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    static boolean pointInRect(int px, int py, int x, int y, int w, int h)
    {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    // ---- camera

    /** Centres the camera on a world point (AnimatedSprite keeps it on the map). */
    static void focusOn(int x, int y)
    {
        AnimatedSprite.setCamera(x - screenWidth / 2, y - screenHeight / 2);
    }

    /** Moves the picture with a finger that moved by dx, dy screen pixels. */
    private static void dragCamera(int dx, int dy)
    {
        AnimatedSprite.setCamera(AnimatedSprite.layerData[0][13] - dx, AnimatedSprite.getScrollY(0) - dy);
    }

    /** Fills the diamond of a w by h tile footprint whose first tile is centred on the world point. */
    static void drawFootprint(int x, int y, int w, int h, int rgb)
    {
        int sx = GameObject.toLocalX(x);
        int sy = y - AnimatedSprite.getScrollY(0) - TILE_HEIGHT / 2;
        int hw = TILE_WIDTH / 2;
        int hh = TILE_HEIGHT / 2;
        graphics.setColor(rgb);
        fillTriangle(graphics, sx, sy, sx + w * hw, sy + w * hh, sx + (w - h) * hw, sy + (w + h) * hh);
        fillTriangle(graphics, sx, sy, sx + (w - h) * hw, sy + (w + h) * hh, sx - h * hw, sy + h * hh);
    }

    static void drawOutline(int x, int y, int w, int h, int rgb)
    {
        int sx = GameObject.toLocalX(x);
        int sy = y - AnimatedSprite.getScrollY(0) - TILE_HEIGHT / 2;
        int hw = TILE_WIDTH / 2;
        int hh = TILE_HEIGHT / 2;
        graphics.setColor(rgb);
        drawLine(graphics, sx, sy, sx + w * hw, sy + w * hh);
        drawLine(graphics, sx + w * hw, sy + w * hh, sx + (w - h) * hw, sy + (w + h) * hh);
        drawLine(graphics, sx + (w - h) * hw, sy + (w + h) * hh, sx - h * hw, sy + h * hh);
        drawLine(graphics, sx - h * hw, sy + h * hh, sx, sy);
    }

    static void markOccupied(SpriteRenderer sprite, int frame, int x, int y)
    {
    }

    // ---- path search

    /**
     * Searches from one tile to another over tiles without a bit of the mask; the tiles of the
     * path found (none when there is no path) are left in pathCache for nextPathId.
     */
    static boolean isReachable(int fromCol, int fromRow, int toCol, int toRow, int mask)
    {
        pathCache.removeAllElements();
        pathFinder.obstacleMask = mask;
        pathFinder.findPath(fromCol, fromRow, 0, toCol, toRow);
        // PathFinder lists the target first; the cache starts at the start.
        for (int i = pathFinder.getPathLength() - 1; i >= 0; i--)
        {
            pathCache.addElement(new short[]{(short) pathFinder.getPathX(i), (short) pathFinder.getPathY(i)});
        }
        return pathCache.size() > 0;
    }

    /** Keeps the last path found and returns its id, or -1 when the last search found none. */
    static int nextPathId()
    {
        int length = pathCache.size();
        if (length == 0)
        {
            return -1;
        }
        int id = 0;
        while (id < paths.length && paths[id] != null)
        {
            id++;
        }
        if (id == paths.length)
        {
            paths = Arrays.copyOf(paths, paths.length * 2);
        }
        short[] path = new short[length * 2];
        for (int i = 0; i < length; i++)
        {
            short[] node = (short[]) pathCache.elementAt(i);
            path[i * 2] = node[0];
            path[i * 2 + 1] = node[1];
        }
        paths[id] = path;
        return id;
    }

    /** {col, row} of the step-th tile of a kept path (0 = start), or null past its end. */
    static short[] getPathStep(int id, int step)
    {
        if (id < 0 || paths[id] == null || step * 2 >= paths[id].length)
        {
            return null;
        }
        return new short[]{paths[id][step * 2], paths[id][step * 2 + 1]};
    }

    static void releasePath(int id)
    {
        if (id >= 0)
        {
            paths[id] = null;
        }
    }

    // ---------------------------------------------------------------- time

    static long now()
    {
        return clock;
    }

    static long clockNow()
    {
        return secondClock;
    }

    /** The clock time ms from now. */
    static long timeFromNow(long ms)
    {
        return clock + ms;
    }

    /** A deadline is set when it is not 0. */
    static boolean isTimeValid(long time)
    {
        return time != 0L;
    }

    // ---------------------------------------------------------------- math and random

    /** Random int in [lo, hi). */
    static int randomRange(int lo, int hi)
    {
        return hi > lo ? lo + random.nextInt(hi - lo) : lo;
    }

    /** The move in 8.8 fixed point over dt ms at vel (8.8 fixed point a second). */
    static int scaleByTime(int vel, int dt)
    {
        return (int) ((long) vel * dt / 1000);
    }

    /** A walk's move in 8.8 fixed point over dt ms at vel (a 16.16 direction times the speed). */
    static int scaled(int vel, int dt)
    {
        return (int) ((long) vel * dt >> 16);
    }

    static int scaleRatio(int value, int max, int length)
    {
        return max == 0 ? 0 : value * length / max;
    }

    /** Integer square root by at most the given number of Newton steps: 30*30+40*40 gives 50. */
    static int sqrt(int v, int iterations)
    {
        if (v <= 0)
        {
            return 0;
        }
        int root = v;
        while (iterations-- > 0)
        {
            int next = (int) ((long) root + v / root >> 1);
            if (next >= root)
            {
                break;
            }
            root = next;
        }
        return root;
    }

    /** Rounded fixed-point division with 8 fraction bits: (a << 8) / b. */
    static int divide(int a, int b)
    {
        return (int) ((((long) a << 8 << 1) / b + 1L) >> 1);
    }

    /** Angle 0..255 of the vector: 0 along +x, quarterTurn along +y. */
    static int angleTo(int dx, int dy)
    {
        return (int) Math.round(Math.atan2(dy, dx) * 128 / Math.PI) & 0xFF;
    }

    /** Sine in 8.8 fixed point of an angle of 256 to the turn. */
    static int sin(int angle)
    {
        return (int) Math.round(Math.sin(angle * Math.PI / 128) * 256);
    }

    // ---------------------------------------------------------------- sound

    /** Plays a sound of the game's sound manager; returns its channel. */
    static int playSound(int id, boolean loop)
    {
        int channel;
        if (loop)
        {
            channel = 0;
        }
        else
        {
            channel = 1 + nextChannel;
            nextChannel = (nextChannel + 1) % 4;
        }
        AnimatedSprite.queueSound(channel, id, loop ? 0 : 1, 0);
        return channel;
    }

    // ---------------------------------------------------------------- graphics library

    static void fillRect(GraphicsContext g, int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    static void drawBar(GraphicsContext g, int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    static void drawRect(GraphicsContext g, int x, int y, int w, int h)
    {
        g.drawRect(x, y, w, h);
    }

    static void drawLine(GraphicsContext g, int x1, int y1, int x2, int y2)
    {
        g.drawLine(x1, y1, x2, y2);
    }

    static void fillTriangle(GraphicsContext g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void drawArc(GraphicsContext g, int x, int y, int w, int h, int start, int arc)
    {
        g.drawArc(x, y, w, h, start, arc);
    }

    static void fillArc(GraphicsContext g, int x, int y, int w, int h, int start, int arc)
    {
        g.fillArc(x, y, w, h, start, arc);
    }

    /** Fills the rect from c1 to c2: 4 left to right, 8 right to left, 16 top to bottom, 32 bottom to top. */
    static void fillGradientRect(GraphicsContext g, int x, int y, int w, int h, int c1, int c2, int dirFlags)
    {
        boolean vertical = (dirFlags & (16 | 32)) != 0;
        int steps = vertical ? h : w;
        for (int i = 0; i < steps; i++)
        {
            int pos = (dirFlags & (8 | 32)) != 0 ? steps - 1 - i : i;
            int color = 0;
            for (int shift = 0; shift < 24; shift += 8)
            {
                int a = c1 >> shift & 0xFF;
                int b = c2 >> shift & 0xFF;
                color |= (steps > 1 ? a + (b - a) * pos / (steps - 1) : a) << shift;
            }
            g.setColor(color);
            if (vertical)
            {
                g.fillRect(x, y + i, w, 1);
            }
            else
            {
                g.fillRect(x + i, y, 1, h);
            }
        }
    }

    /** Outline of drawRect's size in a translucent ARGB colour. */
    static void drawRectArgb(GraphicsContext g, int x, int y, int w, int h, int argb)
    {
        setArgbColor(argb);
        fillRectArgb(g, x, y, w + 1, 1);
        fillRectArgb(g, x, y + h, w + 1, 1);
        fillRectArgb(g, x, y + 1, 1, h - 1);
        fillRectArgb(g, x + w, y + 1, 1, h - 1);
    }

    static void setArgbColor(int argb)
    {
        argbColor = argb;
    }

    static void fillRectArgb(GraphicsContext g, int x, int y, int w, int h)
    {
        if (w <= 0 || h <= 0)
        {
            return;
        }
        if (argbColor >>> 24 == 0xFF)
        {
            g.setColor(argbColor);
            g.fillRect(x, y, w, h);
            return;
        }
        if (argbBuffer.length < w * h)
        {
            argbBuffer = new int[w * h];
        }
        Arrays.fill(argbBuffer, 0, w * h, argbColor);
        g.drawRGB(argbBuffer, 0, w, x, y, w, h, true);
    }

    static void drawImage(GraphicsContext g, FrameImage img, int x, int y)
    {
        g.drawImage(img.state, x, y, 0);
    }

    static void drawRegion(GraphicsContext g, FrameImage img, int sx, int sy, int w, int h, int transform, int x, int y)
    {
        g.drawRegion(img.state, sx, sy, w, h, transform, x, y, 0);
    }

    /** MIDP drawRGB of a w x h block, turned by the sprite flags in transform (1 flip x, 2 flip y, 4 rotate). */
    static void drawRgb(GraphicsContext g, int[] argb, int off, int scan, int x, int y, int w, int h, boolean alpha, int transform)
    {
        if ((transform & 7) == 0)
        {
            g.drawRGB(argb, off, scan, x, y, w, h, alpha);
            return;
        }
        int[] turned = transformPixels(argb, off, scan, w, h, transform);
        int outW = (transform & 4) != 0 ? h : w;
        g.drawRGB(turned, 0, outW, x, y, outW, turned.length / outW, alpha);
    }

    static void getImagePixels(FrameImage img, int[] buf, int off, int scan, int x, int y, int w, int h)
    {
        img.state.getRGB(buf, off, scan, x, y, w, h);
    }

    /** A PNG picture. */
    static FrameImage createImage(byte[] data, int length)
    {
        return new FrameImage(new Image(BitmapFactory.decodeByteArray(data, 0, length)));
    }

    static FrameImage createRgbImage(int[] argb, int w, int h, boolean alpha)
    {
        return new FrameImage(Image.createRGBImage(argb, w, h, alpha));
    }

    /** Colour conversion of effect 9: grey of the same brightness, alpha kept. */
    static int transformColor(int argb)
    {
        int grey = ((argb >> 16 & 0xFF) * 77 + (argb >> 8 & 0xFF) * 151 + (argb & 0xFF) * 28) >> 8;
        return argb & 0xFF000000 | grey << 16 | grey << 8 | grey;
    }

    // ---- clip

    /** The Graphics always clips (to the screen unless set smaller). */
    static boolean isClipEnabled(GraphicsContext g)
    {
        return true;
    }

    static int getClipX(GraphicsContext g)
    {
        return g.getClipX();
    }

    static int getClipY(GraphicsContext g)
    {
        return g.getClipY();
    }

    static int getClipWidth(GraphicsContext g)
    {
        return g.getClipWidth();
    }

    static int getClipHeight(GraphicsContext g)
    {
        return g.getClipHeight();
    }

    // ---- sprite effects

    static void enableEffect(int effect)
    {
        activeEffects |= 1 << effect;
    }

    static void disableEffect(int effect)
    {
        activeEffects &= ~(1 << effect);
    }

    static boolean isEffectActive(int effect)
    {
        return (activeEffects & 1 << effect) != 0;
    }

    static void setScalePercent(int percent)
    {
        effectParams[13][1] = percent;
    }

    static int getScalePercentX()
    {
        return effectParams[13][1];
    }

    static int getScalePercentY()
    {
        return effectParams[13][1];
    }

    static int getStretchPercentX()
    {
        return effectParams[13][1];
    }

    static int getStretchPercentY()
    {
        return effectParams[13][1];
    }

    static int[] applyEffectsToImage(GraphicsContext g, FrameImage img, int x, int y, int w, int h, int transform, boolean alpha, boolean partialAlpha)
    {
        int[] argb = new int[w * h];
        img.state.getRGB(argb, 0, w, 0, 0, w, h);
        return applyEffects(g, argb, x, y, w, h, transform, alpha, partialAlpha, true);
    }

    /**
     * Runs a w x h block through the active effects: the transform flags are applied first, then
     * colour conversion (9), alpha (12) and zoom or scale (13, 17). Returns new pixels (the input is
     * left as it is), or null when nothing is left to draw. The result is resultWidth x
     * resultHeight at resultX, resultY.
     */
    static int[] applyEffects(GraphicsContext g, int[] argb, int x, int y, int w, int h, int transform, boolean alpha, boolean partialAlpha, boolean forDraw)
    {
        int[] pixels = transformPixels(argb, 0, w, w, h, transform);
        if ((transform & 4) != 0)
        {
            int swap = w;
            w = h;
            h = swap;
        }
        if ((activeEffects & 0x200) != 0)
        {
            for (int i = 0; i < pixels.length; i++)
            {
                pixels[i] = transformColor(pixels[i]);
            }
        }
        if ((activeEffects & 0x1000) != 0)
        {
            int level = effectParams[12][1];
            for (int i = 0; i < pixels.length; i++)
            {
                pixels[i] = ((pixels[i] >>> 24) * level / 255) << 24 | pixels[i] & 0xFFFFFF;
            }
            alpha = true;
        }
        if ((activeEffects & (0x2000 | 0x20000)) != 0)
        {
            int outW = w * effectParams[13][1] / 100;
            int outH = h * effectParams[13][1] / 100;
            if (outW <= 0 || outH <= 0)
            {
                return null;
            }
            int[] scaled = new int[outW * outH];
            for (int row = 0; row < outH; row++)
            {
                for (int col = 0; col < outW; col++)
                {
                    scaled[row * outW + col] = pixels[row * h / outH * w + col * w / outW];
                }
            }
            pixels = scaled;
            w = outW;
            h = outH;
        }
        resultX = x;
        resultY = y;
        resultWidth = w;
        resultHeight = h;
        resultHasAlpha = alpha;
        return pixels;
    }

    /** A new w x h block (h x w when rotated) turned by the sprite flags: flips first, then a quarter turn clockwise. */
    private static int[] transformPixels(int[] src, int off, int scan, int w, int h, int transform)
    {
        boolean rotate = (transform & 4) != 0;
        int outW = rotate ? h : w;
        int outH = rotate ? w : h;
        int[] out = new int[w * h];
        for (int row = 0; row < outH; row++)
        {
            for (int col = 0; col < outW; col++)
            {
                int sx = rotate ? row : col;
                int sy = rotate ? h - 1 - col : row;
                if ((transform & 1) != 0)
                {
                    sx = w - 1 - sx;
                }
                if ((transform & 2) != 0)
                {
                    sy = h - 1 - sy;
                }
                out[row * outW + col] = src[off + sy * scan + sx];
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- billing / online

    /**
     * The shop's paid item: the purchase grants amount of item (the result handlers grant
     * pendingItem and pendingAmount). MulBilling routes it to a carrier, its pay dialog or Alipay,
     * and BillingChannel pays with the MM pay code and Egame alias of channel.
     */
    static void buyItem(UnitType item, int amount, int channel)
    {
        pendingItem = item;
        pendingAmount = amount;
        String id = String.valueOf(item.value);
        String name = getText(item.bits[0]);
        String price = String.valueOf(item.bits[9]);
        com.gl.mul.billing.MulBilling.loadBillingState(app, "54533", "506");
        com.gl.mul.billing.MulBilling.resetThresholds(0, 0, 0);
        com.gl.mul.billing.MulBilling.startBilling(app, id, name, price,
                new BillingChannel(channel, BillingChannel.getAppId(app), id, name, price, "shop"));
    }

    /**
     * Grants what a confirmed CD-key exchange names, a line each: "resource INDEX AMOUNT" or
     * "item CODE VALUE COUNT"; then saves.
     */
    static void processOrder(String order)
    {
        String[] lines = order.split("\n");
        for (int i = 0; i < lines.length; ++i)
        {
            String[] word = lines[i].trim().split("\\s+");
            if (word[0].equals("resource"))
            {
                storeGoods(Integer.parseInt(word[1]), Integer.parseInt(word[2]));
            }
            else if (word[0].equals("item"))
            {
                UnitType type = getDefinition(Integer.parseInt(word[1]), Integer.parseInt(word[2]));
                if (type != null)
                {
                    applyItem(type, Integer.parseInt(word[3]));
                }
            }
        }
        saveData();
    }

    /** Asks the game's server for a friend's city; the request shows the waiting box. */
    static void visitFriend(String friend)
    {
        BillingHelper.waiting = true;
        BillingClient.requestCity(friend);
    }

    /**
     * Shows the friend's city the server sent (city.txt's lines), in mode 9. The home city is saved
     * first; the player's resources stay as they are.
     */
    static void enterFriendCity(String city)
    {
        saveData();
        int[] held = (int[]) resources.clone();
        int[] paid = (int[]) committed.clone();
        loadMap();
        loadCity(new BufferedReader(new StringReader(city)));
        System.arraycopy(held, 0, resources, 0, held.length);
        System.arraycopy(paid, 0, committed, 0, paid.length);
        mode = 9;
    }

    /** Back from a friend's city: the home city as saved, with the resources and the clock of now. */
    static void goHome()
    {
        int[] held = (int[]) resources.clone();
        int[] paid = (int[]) committed.clone();
        long now = clock;
        mode = 0;
        loadMap();
        if (!loadSaved())
        {
            loadCity();
        }
        CityBuilding.updateAllGroup1();
        CityBuilding.updateAllGroup2();
        CityBuilding.updateAllGroup3();
        System.arraycopy(held, 0, resources, 0, held.length);
        System.arraycopy(paid, 0, committed, 0, paid.length);
        clock = now;
    }

    // ---------------------------------------------------------------- main loop

    /** One frame: update the game by dt, run the sound queue, paint, show. */
    private static void step(int dt)
    {
        if (nextState < 0)
        {
            return;
        }
        update(dt);
        AnimatedSprite.processSoundQueue();
        paint(screenGraphics);
        view0.flush();
    }

    private static void update(int dt)
    {
        // A purchase's end hands back to play: bought (32) at once, refused (23) once its message is closed.
        if (gameState == 32 || gameState == 23 && message == 0)
        {
            setState(16);
        }
        clock += dt;
        dispatchCommands();
        GameObject.updateAll(objects, dt);
        GameObject.updateAll(items, dt);
        GameObject.updateAll(effects, dt);
        GameObject.updateAll(powers, dt);
        GameObject.updateAll(bubbles, dt);
        tickEvents(dt);
    }

    /**
     * Hands each unit that has nothing to do the next command queued for it and walks it to the
     * command's tile. A looping sound of a command its unit has left is stopped.
     */
    private static void dispatchCommands()
    {
        for (int i = startedCommands.size() - 1; i >= 0; --i)
        {
            int[] command = (int[]) startedCommands.elementAt(i);
            UnitSprite unit = taskOwner(command);
            if (unit == null || unit.pendingCommand != command)
            {
                startedCommands.removeElementAt(i);
                stopCommandSound(command);
            }
        }
        for (int i = 0; i < commands.size();)
        {
            int[] command = (int[]) commands.elementAt(i);
            UnitSprite unit = taskOwner(command);
            if (unit == null)
            {
                commands.removeElementAt(i);
            }
            else if (unit.pendingCommand == null && !unit.hasPath())
            {
                commands.removeElementAt(i);
                unit.pendingCommand = command;
                startedCommands.addElement(command);
                unit.tryMoveTo(command[2], command[3]);
            }
            else
            {
                ++i;
            }
        }
    }

    private static final Comparator depthOrder = new Comparator()
    {
        public int compare(Object a, Object b)
        {
            // Equal keys (a vehicle on its dock) draw in the order they were made, as freed slots are taken again
            int order = ((GameObject) a).sortKey - ((GameObject) b).sortKey;
            return order != 0 ? order : ((GameObject) a).uid - ((GameObject) b).uid;
        }
    };

    /** The map, then the objects on screen from back to front, then the HUD. */
    private static void paint(GraphicsContext g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        fillRect(g, 0, 0, screenWidth, screenHeight);
        AnimatedSprite.drawLayer(g, 0, 0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        drawCount = 0;
        collect(objects);
        collect(items);
        collect(powers);
        collect(bubbles);
        collect(effects);
        Arrays.sort(drawList, 0, drawCount, depthOrder);
        for (int i = 0; i < drawCount; ++i)
        {
            drawList[i].draw(false);
        }
        // A building being placed or moved shows over the others, with its footprint.
        if ((mode == 1 || mode == 2) && selectedBuilding != null)
        {
            selectedBuilding.draw(false);
        }
        if (!isCutscene())
        {
            drawHud(g);
        }
        drawEvents(g);
        drawUi(g);
        BillingHelper.drawWaiting();
    }

    /** Adds the objects of a table that are on screen to the draw list, with fresh bounds and depth. */
    private static void collect(GameObject[] table)
    {
        for (int i = 0; i < table.length; ++i)
        {
            GameObject object = table[i];
            if (object != null && object.updateVisibility(false))
            {
                object.updateSortKey();
                object.updateScreenPos();
                if (drawCount == drawList.length)
                {
                    drawList = Arrays.copyOf(drawList, drawCount + 64);
                }
                drawList[drawCount++] = object;
            }
        }
    }

    private static void drawHud(GraphicsContext g)
    {
        g.setColor(0x202020);
        fillRect(g, 0, 0, screenWidth, HUD_HEIGHT);
        SpriteRenderer font = sprites[FONT_SPRITE];
        font.setCurrentIndex(0);
        for (int i = 0; i < HUD_RESOURCES.length; ++i)
        {
            // Its icon, then the count, from a little left of where its pickups fly (no room for the names)
            g.setColor(HUD_COLOURS[i]);
            fillRect(g, HUD_X[i] - 16, HUD_HEIGHT / 2 - 5, 10, 10);
            font.drawString(g, String.valueOf(committed[HUD_RESOURCES[i]]), HUD_X[i] - 2, HUD_HEIGHT / 2, 2);
        }
    }

    // ---------------------------------------------------------------- input

    public void pointerPressed(int x, int y)
    {
        pressX = lastX = x;
        pressY = lastY = y;
        dragging = false;
    }

    /** A finger that moved more than a few pixels drags the map with it. */
    public void pointerDragged(int x, int y)
    {
        if (!dragging && (Math.abs(x - pressX) > 5 || Math.abs(y - pressY) > 5))
        {
            dragging = true;
        }
        if (dragging)
        {
            dragCamera(x - lastX, y - lastY);
        }
        lastX = x;
        lastY = y;
    }

    /**
     * A release without a drag runs the choice under the finger; an open panel takes no other tap.
     * While a building is placed or moved the tap carries it there (in mode 1 the first tap picks
     * the building up); else the topmost object under the finger that takes taps is tapped.
     */
    public void pointerReleased(int x, int y)
    {
        int code = dragging ? 0 : choiceAt(x, y);
        if (code != 0)
        {
            choose(code);
        }
        else if (!dragging && gameState == 16 && !panelOpen)
        {
            if ((mode == 1 || mode == 2) && selectedBuilding != null)
            {
                selectedBuilding.snapToTile(x, y);
            }
            else
            {
                for (int i = drawCount - 1; i >= 0; --i)
                {
                    GameObject object = drawList[i];
                    if (mode == 1)
                    {
                        if (object.kind == 0 && object.collides(x, y, object.screenX, object.screenY))
                        {
                            selectedBuilding = (CityBuilding) object;
                            pickUp(selectedBuilding);
                            break;
                        }
                    }
                    else if (object.isInteractive() && object.collides(x, y, object.screenX, object.screenY))
                    {
                        object.onTap();
                        object.onPlaced();
                        break;
                    }
                }
            }
        }
        dragging = false;
    }

    /** Back closes what is open (or opens the game menu); the menu key opens the game menu. */
    public void keyPressed(int code)
    {
        if (code == platform.base.ui.ScreenSettings.clearKey)
        {
            layout();
            if (panelOpen)
            {
                choose(C_CLOSE);
            }
            else if (mode == 1 || mode == 2 || mode == 4)
            {
                choose(C_CANCEL);
            }
            else
            {
                gameMenu = true;
            }
        }
        else if (code == platform.base.ui.ScreenSettings.rightSoftKey)
        {
            gameMenu = true;
        }
    }

    public void keyReleased(int code)
    {
    }
}
