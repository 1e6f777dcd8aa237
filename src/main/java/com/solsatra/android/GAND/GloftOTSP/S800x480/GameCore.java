package com.solsatra.android.GAND.GloftOTSP.S800x480;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.gl.mul.billing.MulBilling;
import com.gl.mul.billing.PaymentUrlBuilder;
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
import java.util.Vector;

/**
 * The engine: lifecycle and main loop, the entity tables, player, worker and visitor tasks, taps
 * and drags, sound, the chaser mini-game and save/load. The map (GameMap) and the data tables
 * (GameData) are its static superclasses.
 */
public final class GameCore extends GameData implements platform.base.ui.ScreenProvider.Listener
{

	// --- Lifecycle, persistence, top-level state
	static int gameState;
	static boolean[] redrawFlags = new boolean[2];
	static int mode;
	static int viewMode;
	static int scriptPhase;
	static int questStep;
	static MapUnit[] questUnits = new MapUnit[4];
	static boolean visitMode;
	static boolean offline;
	static boolean specialSeen;
	static boolean harvestHint;
	private static int flagBits;
	// How many times each game event (notifyEntity, postEvent, postTemplateEvent, onBuildingEvent) came
	private static int[] counters = new int[40];
	// The special effect of the fairground (180) shows for SPECIAL_TIME ms
	private static int specialTime;
	private static final int SPECIAL_TIME = 3000;

	// --- Entity tables, selection, groups
	static Building[] buildings = new Building[512];
	static GameEntity[] entities = new GameEntity[256];
	static MapUnit[] mapUnits = new MapUnit[256];
	static Chaser[] chasers = new Chaser[256];
	private static GameEntity[] pickups = new GameEntity[64];
	private static GameEntity[] effects = new GameEntity[64];
	private static GameEntity[] items = new GameEntity[16];
	private static GameEntity[] bars = new GameEntity[64];
	static Building[] groupA = new Building[64];
	static Building[] groupB = new Building[64];
	static Building[] groupC = new Building[64];
	static MapUnit player;
	static Building selected;
	static MapUnit selectedUnit;
	static MapUnit selectedWorker;
	// The vehicle the dock's pick parks: the template the player's action 28 records
	static UnitTemplate currentTarget;

	// --- Player tasks, workers, visitors, game events
	static ActionQueue taskQueue = new ActionQueue();
	static UnitQueue overlayLayer = new UnitQueue();
	static int visitorPool;
	private static Vector workers = new Vector();
	private static Vector startedActions = new Vector();
	// The quest of city.txt: where each quest unit walks once the player has taken its item, {col, row}
	private static int[][] questSites = new int[4][];
	// The scripted scene played when the quest step is done: lines {phase, state, col, row}, in turn
	private static Vector scene = new Vector();
	private static int sceneLine = -1;
	// The player's state that ends a scene line, by phase
	private static final int[] SCENE_REST = {0, 50, 100};
	// A timed event starts on a building every EVENT_PERIOD ms of game time, its kind in turn, and the markets open
	private static final int EVENT_PERIOD = 600000;
	private static long nextEvent;
	private static int nextEventKind;
	// A creature (template type 15) comes every CHASER_PERIOD ms of game time when none is in the city
	private static final int CHASER_PERIOD = 60000;
	private static long nextChaser;

	// --- UI
	static int menuTab;
	static String defaultMessage;
	static int menu;
	static int pushedLayer;
	static int dialog;
	static int panel;
	static int shop = -1;
	static int window;
	static int message;
	static int screenId;
	static int subScreen;
	static int cursorMode;
	static int cursorParam;
	static int shortfallRes;
	static int shortfallAmount;
	static UnitTemplate selectedItem;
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

	// --- Rendering utilities, sprites, fonts, text
	static SpriteFont[] sprites = new SpriteFont[128];
	static SpriteFont[] fonts = new SpriteFont[2];
	static int numberFormat;
	static int[][] dirtyRects;
	// The font lives in the sprite table, at the last index no sprite bank uses
	private static final int FONT_SPRITE = 126;

	// --- Chaser mini-game
	private static int[] chaseTarget = new int[2];
	private static int damageTotal;
	private static int hitCount;
	private static int defeatCount;

	// --- Sound: channel 0 carries looping sounds, 1..4 take one-shot sounds in turn
	private static int nextChannel;

	// --- Billing / online
	static mm.purchasesdk.Purchase mmPurchase = new mm.purchasesdk.Purchase();
	static mm.purchasesdk.OnPurchaseListener mmListener = new MmPurchaseListener();
	// One MM pay code, one Egame alias and one Unicom SMS code for each PayDispatcher channel index:
	// the paid items of a shop in the shop's order
	static String[] mmPayCodes = {"30000000000101", "30000000000102", "30000000000103"};
	static String[] egamePayCodes = {"TOOL1", "TOOL2", "TOOL3"};
	private static final String[] SMS_CODES = {"101", "102", "103"};
	// The game's ids in the purchase reports, and its app id at the SMS billing
	private static final String GGI = "54533", GLIVE_ID = "506", SMS_APP_ID = "10000001";
	static Activity payActivity;
	static PaymentUrlBuilder urlBuilder;
	/** The friend the game menu visits (the game keeps no list of friends). */
	private static final String FRIEND = "neighbour";

	// --- Engine
	private static GloftOTSP midlet;
	private static platform.base.ui.ScreenProvider screen;
	private static app.platform.ui.Graphics screenGraphics;
	private static Handler handler;
	private static boolean ticking;
	private static final int TICK = 50;
	private static final String SAVE_FILE = "city.sav";
	/** The sprite bank of the player (its 128 animations: 32 actions times 4 headings). */
	private static final int PLAYER_SPRITE = 1;
	/** The template types that are building categories. */
	private static final int[] BUILDING_TYPES = {0, 1, 2, 3, 4, 5, 8, 13};
	/** Where the HUD shows resources 0, 1, 2, 3 and 5: the x the pickups of that type fly to. */
	private static final int[] HUD_RESOURCES = {0, 1, 2, 3, 5};
	private static final int[] HUD_X = {40, 220, 680, 365, 530};
	private static GameEntity[] drawList = new GameEntity[0];
	private static int drawCount;
	private static int pressX, pressY, lastX, lastY;
	private static boolean dragging;

	private static final Runnable tick = new Runnable()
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

	GameCore(GloftOTSP midlet, platform.base.ui.ScreenProvider screen)
	{
		GameCore.midlet = midlet;
		GameCore.screen = screen;
		screen.setListener(this);
		screenGraphics = screen.getGraphics();
		GLLib.graphics = screenGraphics;
		GLLib.screenGraphics = screenGraphics;
		handler = new Handler(Looper.getMainLooper());
	}

	// ---------------------------------------------------------------- lifecycle

	/** Loads sprites, font, templates, texts, map and sounds, then the saved city or the starting one. */
	final void init()
	{
		GLLib.runState = 0;
		SpriteFont.initCaches();
		for (int i = 0; i < sprites.length; ++i)
		{
			byte[] data = readAll(GLLib.openResource("sprites/" + i + ".bin"));
			if (data != null)
			{
				sprites[i] = new SpriteFont();
				sprites[i].loadData(data);
			}
		}
		SpriteFont font = new SpriteFont();
		font.initFontDriver("font.bin");
		// Page 0 white on black, page 1 yellow on black, page 2 black on white
		font.setPageRanges(new int[]{0xFFFFFF, 0x000000, 0xFFE020, 0x000000, 0x000000, 0xFFFFFF});
		font.setPage(0);
		sprites[FONT_SPRITE] = font;
		fonts[0] = font;
		fonts[1] = font;
		loadTemplates();
		loadTexts();
		loadMap();
		LevelRenderer.initSound();
		for (int id = 0; id < 67; ++id)
		{
			LevelRenderer.loadSound("sounds", id);
		}
		if (!loadSaved())
		{
			loadCity();
		}
		Building.refreshAllA();
		Building.refreshAllB();
		Building.refreshAllC();
		setState(16);
		SessionManager.initSession(false);
	}

	/** Starts the main loop: a tick every 50 ms on the main looper. */
	final void start()
	{
		ticking = true;
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, TICK);
	}

	final void pause()
	{
		ticking = false;
		handler.removeCallbacks(tick);
	}

	/** Stops the loop and the sounds; the city stays as it is for the save that follows. */
	static void shutdown()
	{
		ticking = false;
		if (handler != null)
		{
			handler.removeCallbacks(tick);
		}
		LevelRenderer.flushSound();
	}

	static void saveGame()
	{
		saveState();
	}

	/**
	 * Writes the city to city.sav in the app's files: map and data state, buildings, units, player.
	 * A friend's city is not the player's to save.
	 */
	static void saveState()
	{
		if (!isHomeCity())
		{
			return;
		}
		try
		{
			DataOutputStream out = new DataOutputStream(midlet.openFileOutput(SAVE_FILE, 0));
			writeMapState(out);
			writeDataState(out);
			out.writeInt(GameEntity.nextId);
			int count = 0;
			for (int i = 0; i < buildings.length; ++i)
			{
				if (buildings[i] != null && (buildings[i].buildingFlags & 1) == 0)
				{
					++count;
				}
			}
			out.writeInt(count);
			for (int i = 0; i < buildings.length; ++i)
			{
				Building building = buildings[i];
				if (building != null && (building.buildingFlags & 1) == 0)
				{
					out.writeInt(building.id);
					out.writeInt(building.def.type);
					out.writeInt(building.def.subtype);
					out.writeInt(building.x);
					out.writeInt(building.y);
					out.writeInt(building.lifeState);
					out.writeLong(building.timer);
				}
			}
			// The quest's step and its scene, then each unit with the gift it holds and its quest site
			out.writeInt(questStep);
			out.writeInt(scene.size());
			for (int i = 0; i < scene.size(); ++i)
			{
				for (int v : (int[]) scene.elementAt(i))
				{
					out.writeInt(v);
				}
			}
			count = 0;
			for (int i = 0; i < mapUnits.length; ++i)
			{
				if (mapUnits[i] != null && mapUnits[i] != player)
				{
					++count;
				}
			}
			out.writeInt(count);
			for (int i = 0; i < mapUnits.length; ++i)
			{
				MapUnit unit = mapUnits[i];
				if (unit != null && unit != player)
				{
					out.writeInt(unit.id);
					out.writeInt(unit.role);
					out.writeInt(unit.definition != null ? unit.definition.subtype : -1);
					out.writeInt(unit.x);
					out.writeInt(unit.y);
					out.writeInt(unit.pendingDef != null ? unit.pendingDef.subtype : -1);
					int quest = -1;
					for (int q = 0; q < questUnits.length; ++q)
					{
						quest = questUnits[q] == unit ? q : quest;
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
				out.writeInt(player.x);
				out.writeInt(player.y);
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
			in = new DataInputStream(midlet.openFileInput(SAVE_FILE));
		}
		catch (IOException e)
		{
			return false;
		}
		try
		{
			clearCity();
			readMapState(in);
			readDataState(in);
			int nextId = in.readInt();
			for (int n = in.readInt(); n > 0; --n)
			{
				int id = in.readInt();
				UnitTemplate def = getTemplate(in.readInt(), in.readInt());
				int x = in.readInt();
				int y = in.readInt();
				int state = in.readInt();
				long timer = in.readLong();
				if (def != null)
				{
					Building.create(id, x, y, def, state, false).timer = timer;
				}
			}
			// A vehicle (category 2) is parked on the dock it stands on again
			for (int i = 0; i < buildings.length; ++i)
			{
				for (int k = 0; buildings[i] != null && buildings[i].category == 2 && k < buildings.length; ++k)
				{
					if (buildings[k] != null && buildings[k].def.matchesSubtype(168) && buildings[k].x == buildings[i].x && buildings[k].y == buildings[i].y)
					{
						buildings[k].attachTo(buildings[i]);
					}
				}
			}
			questStep = in.readInt();
			for (int n = in.readInt(); n > 0; --n)
			{
				scene.addElement(new int[]{in.readInt(), in.readInt(), in.readInt(), in.readInt()});
			}
			for (int n = in.readInt(); n > 0; --n)
			{
				int id = in.readInt();
				int role = in.readInt();
				int subtype = in.readInt();
				MapUnit unit = new MapUnit(id, role, in.readInt(), in.readInt(), new int[]{-1, 0, -1, -1, subtype});
				unit.pendingDef = getTemplate(12, in.readInt());
				int quest = in.readInt();
				if (quest >= 0)
				{
					questUnits[quest] = unit;
					questSites[quest] = new int[]{in.readInt(), in.readInt()};
				}
			}
			if (in.readBoolean())
			{
				spawnPlayer(in.readInt(), in.readInt());
			}
			GameEntity.setNextId(nextId);
			in.close();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Reads city.txt: "building subtype col row [state]", "unit subtype col row", "player col row",
	 * "resource index amount", one a line.
	 */
	private static void loadCity()
	{
		loadCity(new BufferedReader(new InputStreamReader(GLLib.openResource("city.txt"))));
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
					UnitTemplate def = buildingDef(Integer.parseInt(word[1]));
					if (def != null)
					{
						Building.create(GameEntity.allocateId(), tileToX(col, row), tileToY(col, row), def, word.length > 4 ? Integer.parseInt(word[4]) : -1, false);
					}
				}
				else if (word[0].equals("unit"))
				{
					int col = Integer.parseInt(word[2]);
					int row = Integer.parseInt(word[3]);
					new MapUnit(GameEntity.allocateId(), 1, tileToX(col, row), tileToY(col, row), new int[]{-1, 0, -1, -1, Integer.parseInt(word[1])});
				}
				else if (word[0].equals("player"))
				{
					int col = Integer.parseInt(word[1]);
					int row = Integer.parseInt(word[2]);
					spawnPlayer(tileToX(col, row), tileToY(col, row));
				}
				else if (word[0].equals("quest"))
				{
					// quest SUBTYPE COL ROW ITEM SITECOL SITEROW: unit 1030 or 1031 holding the item
					MapUnit unit = new MapUnit(GameEntity.allocateId(), 1, tileToX(Integer.parseInt(word[2]), Integer.parseInt(word[3])), tileToY(Integer.parseInt(word[2]), Integer.parseInt(word[3])), new int[]{-1, 0, -1, -1, Integer.parseInt(word[1])});
					unit.pendingDef = getTemplate(12, Integer.parseInt(word[4]));
					questUnits[unit.definition.subtype - 1028] = unit;
					questSites[unit.definition.subtype - 1028] = new int[]{Integer.parseInt(word[5]), Integer.parseInt(word[6])};
				}
				else if (word[0].equals("scene"))
				{
					scene.addElement(new int[]{Integer.parseInt(word[1]), Integer.parseInt(word[2]), Integer.parseInt(word[3]), Integer.parseInt(word[4])});
				}
				else if (word[0].equals("resource"))
				{
					addResource(Integer.parseInt(word[1]), Integer.parseInt(word[2]));
				}
			}
			in.close();
		}
		catch (IOException e)
		{
		}
	}

	/** The template of a building subtype, looked up among the building categories. */
	private static UnitTemplate buildingDef(int subtype)
	{
		for (int i = 0; i < BUILDING_TYPES.length; ++i)
		{
			UnitTemplate def = getTemplate(BUILDING_TYPES[i], subtype);
			if (def != null)
			{
				return def;
			}
		}
		return null;
	}

	private static void spawnPlayer(int x, int y)
	{
		player = new MapUnit(GameEntity.allocateId(), 0, x, y, new int[]{PLAYER_SPRITE, 0, 0, 0, -1});
		focusOn(player.x, player.y);
	}

	/** Empties the tables before a city is loaded. */
	private static void clearCity()
	{
		buildings = new Building[buildings.length];
		entities = new GameEntity[entities.length];
		mapUnits = new MapUnit[mapUnits.length];
		chasers = new Chaser[chasers.length];
		pickups = new GameEntity[pickups.length];
		effects = new GameEntity[effects.length];
		items = new GameEntity[items.length];
		bars = new GameEntity[bars.length];
		groupA = new Building[groupA.length];
		groupB = new Building[groupB.length];
		groupC = new Building[groupC.length];
		taskQueue.records.removeAllElements();
		startedActions.removeAllElements();
		workers.removeAllElements();
		player = null;
		selected = null;
		// What was open on the city before closes with it.
		mode = menu = dialog = window = message = screenId = subScreen = 0;
		shop = -1;
		gameMenu = confirm = false;
		questStep = 0;
		questUnits = new MapUnit[4];
		questSites = new int[4][];
		scene.removeAllElements();
		sceneLine = -1;
		nextEvent = 0L;
		nextEventKind = 0;
		flagBits = 0;
		counters = new int[counters.length];
		specialTime = 0;
		GameEntity.slotPool = null;
		GameEntity.resetIdCounter();
		Building.resetKindCounters();
		Building.resetDefCounters();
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

	static void setState(int state)
	{
		gameState = state;
	}

	/** A scene line is playing. */
	static boolean isScripted()
	{
		return sceneLine >= 0;
	}

	/** The next scene line is the follow-up animation (state 4), which the player takes on by itself. */
	static boolean hasFollowUp()
	{
		if (sceneLine + 1 < scene.size() && ((int[]) scene.elementAt(sceneLine + 1))[1] == 4)
		{
			++sceneLine;
			return true;
		}
		return false;
	}

	/** Away in a friend's city the game is in mode 9: taps cost resource 7 and give resource 8. */
	static boolean isHomeCity()
	{
		return mode != 9;
	}

	/** A friend's city opens no menus of its buildings. */
	static boolean isReadOnly()
	{
		return !isHomeCity();
	}

	/** The tutorial runs while the quest's first step does. */
	static boolean isTutorial()
	{
		return questStep == 1;
	}

	static int getCounter(int index)
	{
		return counters[index];
	}

	static boolean isFlagSet(int flag)
	{
		return (flagBits & 1 << flag) != 0;
	}

	static void triggerFlag(int flag)
	{
		flagBits |= 1 << flag;
	}

	/** The game has no edit overlay: always false. */
	static boolean isOverlayActive()
	{
		return false;
	}

	/** Evening and night on the game clock (18:00 to 6:00): the fairground's reward is ready. */
	static boolean isEventActive()
	{
		int hour = (int) (currentTime() / 3600000L % 24);
		return hour >= 18 || hour < 6;
	}

	/** A scripted scene hides the HUD. */
	static boolean isHudHidden()
	{
		return isScripted();
	}

	/** The game has no options to switch on: always false (so a pickup waits 1500 ms on the ground). */
	static boolean isOptionEnabled(int option)
	{
		return false;
	}

	static boolean effectsEnabled()
	{
		return true;
	}

	static void showSpecial(boolean on)
	{
		specialTime = on ? SPECIAL_TIME : 0;
	}

	// ---------------------------------------------------------------- entity tables

	private static int put(GameEntity[] table, GameEntity entity)
	{
		for (int i = 0; i < table.length; ++i)
		{
			if (table[i] == null)
			{
				table[i] = entity;
				return i;
			}
		}
		return -1;
	}

	private static void drop(GameEntity[] table, int handle)
	{
		if (handle >= 0 && handle < table.length)
		{
			table[handle] = null;
		}
	}

	static int addEntity(GameEntity entity)
	{
		int handle = put(entities, entity);
		if (handle >= 0)
		{
			if (entity.kind == 1)
			{
				mapUnits[handle] = (MapUnit) entity;
			}
			else if (entity.kind == 7)
			{
				chasers[handle] = (Chaser) entity;
			}
		}
		return handle;
	}

	static void removeEntity(int handle)
	{
		drop(entities, handle);
		drop(mapUnits, handle);
		drop(chasers, handle);
	}

	static int registerEntity(Building building)
	{
		return put(buildings, building);
	}

	static void unregisterEntity(int handle)
	{
		drop(buildings, handle);
	}

	static int addPickup(GameEntity entity)
	{
		return put(pickups, entity);
	}

	static void removePickup(int handle)
	{
		drop(pickups, handle);
	}

	static int addEffect(GameEntity entity)
	{
		return put(effects, entity);
	}

	static void removeEffect(int handle)
	{
		drop(effects, handle);
	}

	static int addItem(GameEntity entity)
	{
		return put(items, entity);
	}

	static void removeItem(int handle)
	{
		drop(items, handle);
	}

	static int findFreeItemSlot()
	{
		for (int i = 0; i < items.length; ++i)
		{
			if (items[i] == null)
			{
				return i;
			}
		}
		return -1;
	}

	static int addBar(GameEntity entity)
	{
		return put(bars, entity);
	}

	static void removeBar(int handle)
	{
		drop(bars, handle);
	}

	static int allocSlotA(Building building)
	{
		return put(groupA, building);
	}

	static int allocSlotB(Building building)
	{
		return put(groupB, building);
	}

	static int allocSlotC(Building building)
	{
		return put(groupC, building);
	}

	static void freeSlotA(int index)
	{
		drop(groupA, index);
	}

	static void freeSlotB(int index)
	{
		drop(groupB, index);
	}

	static void freeSlotC(int index)
	{
		drop(groupC, index);
	}

	/** The buildings whose footprint meets the tile rectangle and whose kind (values[1]) bit is in mask. */
	static int collectBuildings(int col, int row, int w, int h, int mask, Building[] out)
	{
		int count = 0;
		for (int i = 0; i < buildings.length && count < out.length; ++i)
		{
			Building building = buildings[i];
			if (building != null && (mask & 1 << building.subtype) != 0 && building.overlapsTiles(col, row, w, h))
			{
				out[count++] = building;
			}
		}
		return count;
	}

	static boolean isInteractive(GameEntity entity)
	{
		return entity.isEnabled();
	}

	static boolean isVisibleOnMap(GameEntity entity)
	{
		return entity.isVisible();
	}

	static boolean isOnScreen(MapUnit unit)
	{
		return unit.isVisible();
	}

	static boolean isVisible(Building building)
	{
		return building.isVisible();
	}

	// ---------------------------------------------------------------- tasks

	/** The action records queued for their units and not yet started. */
	static final class ActionQueue
	{
		final Vector records = new Vector();

		int count()
		{
			return records.size();
		}
	}

	/** Takes the units tapped for the player: the player's action to go to each joins the queue. */
	static final class UnitQueue
	{
		void addUnit(MapUnit unit)
		{
			if (player != null)
			{
				player.startFollow(unit);
			}
		}
	}

	/**
	 * A new action record for the unit, queued until the unit is free. [0] holds the owner's
	 * handle; the target is none and no sound plays until the caller or the unit sets them.
	 */
	static int[] newAction(MapUnit unit, int type)
	{
		int[] action = new int[14];
		action[0] = unit.handle;
		action[1] = type;
		action[5] = -1;
		action[6] = -1;
		action[8] = getActionDuration(type);
		action[12] = -1;
		action[13] = -1;
		taskQueue.records.addElement(action);
		return action;
	}

	static void removeAction(int[] action)
	{
		if (action != null)
		{
			taskQueue.records.removeElement(action);
			startedActions.removeElement(action);
			stopActionSound(action);
		}
	}

	/** Stops the looping sound an action started (one-shot sounds end by themselves). */
	private static void stopActionSound(int[] action)
	{
		if (action[12] == 0)
		{
			LevelRenderer.stopSound(action[12]);
			action[12] = -1;
		}
	}

	/** Milliseconds an action takes once its unit has arrived: a plain move takes none. */
	static int getActionDuration(int type)
	{
		return type == 1 ? 0 : 2000;
	}

	static GameEntity getActionTarget(int[] action)
	{
		GameEntity target = null;
		if (action[6] >= 0)
		{
			switch (action[5])
			{
			case 0:
				target = buildings[action[6]];
				break;
			case 1:
				target = mapUnits[action[6]];
				break;
			case 7:
				target = chasers[action[6]];
				break;
			}
		}
		return target;
	}

	static MapUnit unitOf(int[] action)
	{
		return action[0] >= 0 ? mapUnits[action[0]] : null;
	}

	static UnitTemplate defOf(int[] action)
	{
		return getTemplate(action[10], action[11]);
	}

	static void addWorker(MapUnit unit)
	{
		if (!workers.contains(unit))
		{
			workers.addElement(unit);
		}
	}

	static void removeWorker(MapUnit unit)
	{
		workers.removeElement(unit);
	}

	static boolean isWorkerListed(MapUnit unit)
	{
		return workers.contains(unit);
	}

	/** A producer has its workers while the city has the people to run it (Building's dialog 19 test). */
	static boolean hasWorker(Building building)
	{
		return !isOverCapacity(0);
	}

	/** A visitor of a random unit template on a random free tile, or null when there is none. */
	static MapUnit spawnVisitor()
	{
		UnitTemplate def = pick(getTemplates(9));
		if (def == null || mapCols == 0)
		{
			return null;
		}
		int[] tile = findFreeTile(GLLib.randomInt(0, mapCols * mapRows), 95);
		if (tile == null)
		{
			return null;
		}
		return new MapUnit(GameEntity.allocateId(), 3, tileToX(tile[0], tile[1]), tileToY(tile[0], tile[1]), new int[]{-1, 0, -1, -1, def.subtype});
	}

	/** A worker (role 1, the kind that takes taps and shows its job) without a job or a gift to hand over. */
	static MapUnit idleVisitor()
	{
		for (int i = 0; i < mapUnits.length; ++i)
		{
			if (mapUnits[i] != null && mapUnits[i].role == 1 && mapUnits[i].jobDef == null && mapUnits[i].pendingDef == null)
			{
				return mapUnits[i];
			}
		}
		return null;
	}

	/** A job template (type 14) for a visitor. */
	static UnitTemplate pickVisitorDef(int pool)
	{
		return pick(getTemplates(14));
	}

	private static UnitTemplate pick(UnitTemplate[] templates)
	{
		int count = 0;
		for (int i = 0; templates != null && i < templates.length; ++i)
		{
			if (templates[i] != null)
			{
				++count;
			}
		}
		if (count == 0)
		{
			return null;
		}
		int n = GLLib.randomInt(0, count);
		for (int i = 0; i < templates.length; ++i)
		{
			if (templates[i] != null && n-- == 0)
			{
				return templates[i];
			}
		}
		return null;
	}

	/**
	 * An idle visitor without a job goes to a random building, not a special one (category 5), that
	 * has an action for it (it pays in patience there), or else walks to a tile near by; each walk it cannot make costs it
	 * patience too, so a visitor with nowhere to go leaves. A visitor with a job stays at work.
	 */
	static void moveVisitor(MapUnit unit)
	{
		if (unit.jobDef != null)
		{
			return;
		}
		int start = GLLib.randomInt(0, buildings.length);
		for (int i = 0; i < buildings.length; ++i)
		{
			Building building = buildings[(start + i) % buildings.length];
			if (building != null && building.category != 5 && building.targetRef == null && building.getStatusOrDefault() == -1)
			{
				unit.assignTaskWithMode(building, 0);
				if (building.targetRef != null)
				{
					return;
				}
			}
		}
		int col = tileX(unit.x, unit.y) + GLLib.randomInt(-4, 5);
		int row = tileY(unit.x, unit.y) + GLLib.randomInt(-4, 5);
		if (isTileBlocked(col, row, 95) || !unit.tryMoveTo(col, row))
		{
			--unit.patience;
		}
	}

	/**
	 * Counts the event. A quest unit the player took the item from (event 23) starts the quest
	 * step and walks to its site, where it turns into its building (MapUnit.resetPath).
	 */
	static void notifyEntity(int event, GameEntity entity)
	{
		++counters[event];
		for (int i = 0; event == 23 && i < questUnits.length; ++i)
		{
			if (questUnits[i] == entity && questSites[i] != null)
			{
				questStep = 1;
				questUnits[i].tryMoveTo(questSites[i][0], questSites[i][1]);
			}
		}
	}

	static void postEvent(int event, GameEntity entity)
	{
		++counters[event];
	}

	static void postTemplateEvent(int event, UnitTemplate template)
	{
		++counters[event];
	}

	static void onBuildingEvent(int event, Building building)
	{
		++counters[event];
	}

	static void fireTrigger(int trigger, UnitTemplate template, Building building, int delta)
	{
	}

	static void openMenu(int action, UnitTemplate template, Building building)
	{
	}

	static void onActionDone(int type)
	{
	}

	static void refresh(int event)
	{
	}

	/** In a scripted scene the camera follows the walking player. */
	static void onPlayerStep(int dt)
	{
		if (isScripted())
		{
			focusOn(player.x, player.y);
		}
	}

	static void onPlayerArrived()
	{
	}

	/**
	 * A power-up reached its target with its time run out: the power is on, and the item goes on
	 * to expire (behaviour 2).
	 */
	static void onItemArrived()
	{
		itemActive = true;
		for (int i = 0; i < items.length; ++i)
		{
			if (items[i] != null && items[i].data[1] == 1 && items[i].data[2] <= 0 && items[i].isNear(targetX, targetY))
			{
				items[i].setBehavior(2);
			}
		}
	}

	/** A power-up ran out (its timer at -1000 ms): the power is off and the spent items go. */
	static void onItemExpired()
	{
		itemActive = false;
		for (int i = 0; i < items.length; ++i)
		{
			if (items[i] != null && (items[i].data[1] == 2 || items[i].data[1] == 3) && items[i].data[2] <= -1000)
			{
				removeItem(items[i].handle);
			}
		}
	}

	/**
	 * The events' part of a tick: the highlighted tile and the special effect fade, the scene goes
	 * on, a finished quest step plays its scene, timed events and creatures come.
	 */
	private static void tickEvents(int dt)
	{
		if (selectedTile >= 0 && (selectTime -= dt) <= 0)
		{
			selectedTile = -1;
		}
		specialTime = Math.max(0, specialTime - dt);
		if (isScripted() && player.state == SCENE_REST[scriptPhase])
		{
			playScene(sceneLine + 1);
		}
		if (questStep == 1 && questUnits[2] == null && questUnits[3] == null)
		{
			questStep = 2;
			playScene(0);
		}
		if (nextEvent == 0L)
		{
			nextEvent = timeAfter(EVENT_PERIOD);
			nextChaser = timeAfter(CHASER_PERIOD);
		}
		if (currentTime() >= nextEvent)
		{
			startEvent();
			nextEvent = timeAfter(EVENT_PERIOD);
			for (int i = 0; i < buildings.length; ++i)
			{
				// The closed markets open, for three minutes
				if (buildings[i] != null && buildings[i].def.matchesSubtype(175) && buildings[i].lifeState == 0 && (buildings[i].buildingFlags & 1) == 0)
				{
					buildings[i].forceOpen();
				}
			}
		}
		if (!hasChaser() && (isFlagSet(0) || currentTime() >= nextChaser))
		{
			spawnChaser();
			nextChaser = timeAfter(CHASER_PERIOD);
		}
	}

	/** Plays scene line i: phase 0 state 1 walks the player to the line's tile, phase 1 turns the camera to it. Past the last line the scene ends. */
	private static void playScene(int i)
	{
		sceneLine = i < scene.size() && player != null ? i : -1;
		if (sceneLine >= 0)
		{
			int[] line = (int[]) scene.elementAt(i);
			scriptPhase = line[0];
			focusX = tileToX(line[2], line[3]);
			focusY = tileToY(line[2], line[3]);
			if (line[0] == 0 && line[1] == 1)
			{
				player.tryMoveTo(line[2], line[3]);
			}
			player.setUnitState(line[1]);
		}
	}

	/** The next kind of timed event starts on a random idle harvest, produce or limited-use building. */
	private static void startEvent()
	{
		int start = GLLib.randomInt(0, buildings.length);
		for (int i = 0; i < buildings.length; ++i)
		{
			Building building = buildings[(start + i) % buildings.length];
			if (building != null && (building.category == 0 || building.category == 1 || building.category == 4) && (building.buildingFlags & 1) == 0 && building.lifeState < 10000 && building.targetRef == null)
			{
				building.onAction(13000 + 2 * nextEventKind);
				nextEventKind = (nextEventKind + 1) % 4;
				return;
			}
		}
	}

	private static boolean hasChaser()
	{
		for (int i = 0; i < chasers.length; ++i)
		{
			if (chasers[i] != null)
			{
				return true;
			}
		}
		return false;
	}

	/** A creature of a type-15 template on a free tile a few tiles from the player. */
	private static void spawnChaser()
	{
		UnitTemplate def = pick(getTemplates(15));
		if (def == null || player == null)
		{
			return;
		}
		int col = Math.max(0, Math.min(mapCols - 1, tileX(player.x, player.y) + GLLib.randomInt(-4, 5)));
		int row = Math.max(0, Math.min(mapRows - 1, tileY(player.x, player.y) + GLLib.randomInt(-4, 5)));
		int[] tile = findFreeTile(row * mapCols + col, 95);
		if (tile != null)
		{
			new Chaser(GameEntity.allocateId(), tile[0], tile[1], def);
		}
	}

	/** The highlighted tile and the fairground's special effect, over the city. */
	private static void drawEvents(app.platform.ui.Graphics g)
	{
		if (selectedTile >= 0)
		{
			outlineArea(tileToX(selectedTile % mapCols, selectedTile / mapCols), tileToY(selectedTile % mapCols, selectedTile / mapCols), 1, 1, 0xFFFF00);
		}
		if (specialTime > 0)
		{
			g.setColor(0xFFD700);
			for (int i = 0; i < 6; ++i)
			{
				GLLib.drawRect(g, i, i, GLLib.screenWidth - 1 - 2 * i, GLLib.screenHeight - 1 - 2 * i);
			}
			fonts[0].setPage(1);
			fonts[0].drawString(g, getString(getTemplate(5, 180).values[0]), GLLib.screenWidth / 2, 60, 3);
		}
	}

	// ---------------------------------------------------------------- UI

	/** Opens the popup menu of the selected building: 6 speed-up, 7 event, 11 rewards, 17 an item offer; 0 closes it. */
	static void setMenu(int id)
	{
		menu = id;
		confirm = false;
	}

	/** Closes the menus and lets the selected building go. */
	static void closeMenus()
	{
		menu = 0;
		confirm = false;
		selected = null;
	}

	/** The layer a dialog opens on (2: over the map). */
	static void pushLayer(int id)
	{
		pushedLayer = id;
	}

	static void showDialog(int id)
	{
		dialog = id;
	}

	/** The resource dialog 18 tells of (3 food, 5 energy). */
	static void openPanel(int id)
	{
		panel = id;
	}

	/** The shop of the templates whose values[8] is id. */
	static void openShop(int id)
	{
		shop = id;
		menu = 0;
	}

	static void closeShop()
	{
		shop = -1;
	}

	/** The tabbed window 17, on tab menuTab. */
	static void openWindow(int id, boolean flag)
	{
		window = id;
	}

	static void showMessage(int id)
	{
		message = id;
	}

	static void showMessage(int id, String text)
	{
		message = id;
		defaultMessage = text;
	}

	/** Clears what is open so that the message that follows shows alone. */
	static void prepareDialog()
	{
		dialog = 0;
		menu = 0;
		shop = -1;
		window = 0;
	}

	/** Screen 2 is the selected worker's; its sub-screen 6 lists the jobs. */
	static void setScreen(int id)
	{
		screenId = id;
	}

	static void setSubScreen(int id)
	{
		subScreen = id;
	}

	/**
	 * Mode 1 moves the selected building: taps on the map carry it, OK puts it down. That is the
	 * Move's cursor (param 0); the dock's (param 1) is mode 4, the pick of a vehicle held to park
	 * on the selected dock, while the free docks show their footprint.
	 */
	static void setCursorMode(int cursor, int param)
	{
		cursorMode = cursor;
		cursorParam = param;
		mode = param == 0 ? cursor : 4;
		if (mode == 1 && selected != null)
		{
			pickUp(selected);
		}
	}

	static void setShortfall(int res, int amount)
	{
		shortfallRes = res;
		shortfallAmount = amount;
	}

	/** The item that menu 17 offers. */
	static void selectItem(UnitTemplate template)
	{
		selectedItem = template;
	}

	/**
	 * A paid item (values[11] -1) is bought with money: the pay activity opens on it and routes by
	 * carrier, and PayDispatcher's handlers grant pendingItem or show message 10. Its channel index
	 * is its place among the shop's paid items.
	 */
	private static void buy(UnitTemplate[] items, int i)
	{
		int channel = 0;
		for (int k = 0; k < i; ++k)
		{
			if (items[k].values[11] < 0)
			{
				++channel;
			}
		}
		UnitTemplate def = items[i];
		String price = String.valueOf(def.values[9]);
		pendingItem = def;
		pendingAmount = 1;
		MulBilling.loadBillingState(midlet, GGI, GLIVE_ID);
		// The carriers' price ceilings are 0 until this sets them.
		MulBilling.resetThresholds(18, 18, 18);
		MulBilling.startBilling(midlet, String.valueOf(def.subtype), nameOf(def), price,
				new PayDispatcher(channel, SMS_APP_ID, SMS_CODES[channel], nameOf(def), price, "shop"));
	}

	/** A building taken up: its tiles and its links to its neighbours are let go. */
	private static void pickUp(Building building)
	{
		moveX = building.x;
		moveY = building.y;
		building.refreshLinks(false);
		building.linkNeighborsOnPlace();
	}

	private static void putDown(Building building)
	{
		building.refreshLinks(true);
		building.relinkAndRefresh();
	}

	/** The templates of shop id: values[8] names the shop, values[9] the price, values[11] the resource paid (-1: money). */
	private static UnitTemplate[] shopItems(int id)
	{
		Vector found = new Vector();
		for (int type = 0; type < 17; ++type)
		{
			UnitTemplate[] defs = getTemplates(type);
			for (int i = 0; i < defs.length; ++i)
			{
				if (defs[i].values.length > 11 && defs[i].values[8] == id && defs[i].values[9] > 0)
				{
					found.addElement(defs[i]);
				}
			}
		}
		UnitTemplate[] out = new UnitTemplate[found.size()];
		found.copyInto(out);
		return out;
	}

	/** The price of a template as the shop shows it. */
	private static String priceOf(UnitTemplate def)
	{
		int res = def.values[11];
		return text(res < 0 ? T_MONEY : T_RESOURCE + res, def.values[9]);
	}

	private static String text(int id, int arg)
	{
		return GLLib.formatText(getString(id), new String[]{String.valueOf(arg)});
	}

	private static String nameOf(UnitTemplate def)
	{
		return def != null ? getString(def.values[0]) : "";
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
		choice(text, code, 170 + n / 7 * 235, 112 + lineCount * 20 + n % 7 * 36, 225, 32);
	}

	/** A button of the panel's bottom row. */
	private static void button(int label, int code)
	{
		choice(getString(label), code, 0, 372, 140, 36);
	}

	private static void panel(String title)
	{
		panelTitle = title;
		panelOpen = true;
	}

	/**
	 * Lays out what is open from the state its callers set: the topmost of message, dialog, worker
	 * screen, game menu, shop, window 17 and the building's menu as a panel with its title, text and
	 * choices; else the bar of a building being placed or moved; else the HUD's buttons.
	 */
	private static void layout()
	{
		choiceCount = lineCount = rowCount = 0;
		panelOpen = false;
		if (message != 0)
		{
			panel(null);
			line(getString(message));
			if (message == 1 && defaultMessage != null)
			{
				line(defaultMessage);
			}
			button(T_OK, C_CLOSE);
		}
		else if (dialog != 0)
		{
			panel(getString(T_DIALOG + 2 * dialog));
			switch (dialog)
			{
			case 12:
				line(getString(T_DIALOG + 2 * dialog + 1));
				UnitTemplate[] recipes = getTemplates(12);
				for (int i = 0; i < recipes.length; ++i)
				{
					if (recipes[i].values[9] == 0)
					{
						row(nameOf(recipes[i]) + "  " + text(T_MINUTES, recipes[i].values[22]), C_ROW + i);
					}
				}
				break;
			case 18:
				line(GLLib.formatText(getString(T_DIALOG + 2 * dialog + 1), new String[]{getString(T_NAME + panel)}));
				break;
			case 19:
				line(text(T_SHORTFALL + shortfallRes, shortfallAmount));
				break;
			case 29:
				if (selected != null && selected.data != null)
				{
					line(getString(selected.data[0]));
					line(getString(selected.data[3]));
					break;
				}
				// fall through
			default:
				line(getString(T_DIALOG + 2 * dialog + 1));
				break;
			}
			button(T_CLOSE, C_CLOSE);
		}
		else if (screenId == 2 && selectedWorker != null)
		{
			panel(nameOf(selectedWorker.definition));
			if (selectedWorker.jobDef != null)
			{
				line(GLLib.formatText(getString(T_JOB), new String[]{nameOf(selectedWorker.jobDef)}));
				line(text(T_MINUTES_LEFT, (int) Math.max(0, (selectedWorker.deadline - currentTime() + 59999) / 60000)));
			}
			if (subScreen == 6)
			{
				UnitTemplate[] jobs = getTemplates(14);
				for (int i = 0; i < jobs.length; ++i)
				{
					row(nameOf(jobs[i]) + "  " + text(T_MINUTES, jobs[i].values[12]), C_ROW + i);
				}
			}
			button(T_END_JOB, C_END_JOB);
			button(T_CLOSE, C_CLOSE);
		}
		else if (gameMenu)
		{
			panel(getString(T_GAME_MENU));
			row(getString(T_RESUME), C_CLOSE);
			// At home the menu visits a friend or takes a key; in a friend's city it goes home.
			if (isHomeCity())
			{
				row(getString(T_VISIT), C_VISIT);
				row(getString(T_KEY), C_KEY);
			}
			else
			{
				row(getString(T_HOME), C_HOME);
			}
			row(getString(T_EXIT), C_EXIT);
		}
		else if (shop >= 0)
		{
			panel(getString(T_SHOP + shop));
			UnitTemplate[] items = shopItems(shop);
			for (int i = 0; i < items.length && i < 14; ++i)
			{
				row(nameOf(items[i]) + "  " + priceOf(items[i]), C_ROW + i);
			}
			button(T_CLOSE, C_CLOSE);
		}
		else if (window == 17)
		{
			panel(getString(T_WINDOW));
			for (int tab = 0; tab < 6; ++tab)
			{
				choice(getString(T_TAB + tab), C_TAB + tab, 166 + tab * 78, 100, 74, 30);
			}
			line("");
			line("");
			line(getString(T_TAB_TEXT + menuTab));
			button(T_CLOSE, C_CLOSE);
		}
		else if (menu != 0 && (menu == 17 || selected != null))
		{
			panel(menu == 17 ? nameOf(selectedItem) : nameOf(selected.def));
			switch (menu)
			{
			case 6:
				int cost = selected.getUpgradeCost();
				if (confirm)
				{
					line(text(T_CONFIRM, cost));
					button(T_YES, C_YES);
					button(T_NO, C_NO);
					break;
				}
				line(text(T_MINUTES_LEFT, (int) Math.max(0, (selected.timer - currentTime() + 59999) / 60000)));
				row(text(T_SPEED_UP, cost), C_SPEED_UP);
				row(getString(T_MOVE), C_MOVE);
				button(T_CLOSE, C_CLOSE);
				break;
			case 7:
				row(getString(T_COLLECT), C_COLLECT);
				row(text(T_PAY, 1), C_PAY);
				button(T_CLOSE, C_CLOSE);
				break;
			case 11:
				row(getString(T_COLLECT), C_COLLECT);
				button(T_CLOSE, C_CLOSE);
				break;
			case 17:
				if (selectedItem != null)
				{
					line(priceOf(selectedItem));
					row(getString(T_SHOP + selectedItem.values[8]), C_OPEN_SHOP);
				}
				button(T_CLOSE, C_CLOSE);
				break;
			}
		}
		else if (mode == 1 || mode == 2)
		{
			if (selected != null)
			{
				choice(getString(T_OK), C_OK, 250, 436, 140, 40);
			}
			choice(getString(T_CANCEL), C_CANCEL, 410, 436, 140, 40);
		}
		else if (mode == 4 && selected != null)
		{
			// The dock's pick: the vehicles (category 2) held
			UnitTemplate[] vehicles = getTemplates(2);
			for (int i = 0, n = 0; i < vehicles.length; ++i)
			{
				if (indexOfItem(vehicles[i].subtype) >= 0)
				{
					choice(nameOf(vehicles[i]), C_ROW + i, 250 - 160 * n++, 436, 140, 40);
				}
			}
			choice(getString(T_CANCEL), C_CANCEL, 410, 436, 140, 40);
		}
		else
		{
			// A friend's city is not the player's to build in or rearrange: its mode 9 stays.
			if (isHomeCity())
			{
				choice(getString(T_SHOP), C_SHOP, 470, 436, 100, 40);
				choice(getString(T_MOVE), C_MOVE, 580, 436, 100, 40);
			}
			choice(getString(T_MENU), C_MENU, 690, 436, 100, 40);
		}
		// The bottom row's buttons share it evenly.
		int first = 0;
		while (first < choiceCount && choiceRect[first * 4 + 1] != 372)
		{
			++first;
		}
		for (int i = first; i < choiceCount; ++i)
		{
			choiceRect[i * 4] = 400 + (2 * (i - first) - (choiceCount - first)) * 80 + 10;
		}
	}

	/** The open panel over the map, or the bar or HUD buttons. */
	private static void drawUi(app.platform.ui.Graphics g)
	{
		layout();
		SpriteFont font = fonts[0];
		if (panelOpen)
		{
			g.setColor(0x283040);
			GLLib.fillRect(g, 150, 60, 500, 360);
			g.setColor(0xFFFFFF);
			GLLib.drawRect(g, 150, 60, 500, 360);
			font.setPage(1);
			if (panelTitle != null)
			{
				font.drawString(g, panelTitle, 400, 80, 3);
			}
			font.setPage(0);
			for (int i = 0; i < lineCount; ++i)
			{
				font.drawString(g, lines[i], 400, 112 + i * 20, 3);
			}
		}
		for (int i = 0; i < choiceCount; ++i)
		{
			int x = choiceRect[i * 4], y = choiceRect[i * 4 + 1], w = choiceRect[i * 4 + 2], h = choiceRect[i * 4 + 3];
			g.setColor(choiceCode[i] == C_TAB + menuTab ? 0x40A040 : 0x3060C0);
			GLLib.fillRect(g, x, y, w, h);
			g.setColor(0xFFFFFF);
			GLLib.drawRect(g, x, y, w, h);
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
		Building building = selected;
		if (code >= C_ROW)
		{
			int i = code - C_ROW;
			if (dialog == 12)
			{
				dialog = 0;
				if (building != null)
				{
					building.setActionState(1, getTemplates(12)[i].subtype);
				}
				selected = null;
			}
			else if (screenId == 2)
			{
				selectedWorker.setJob(getTemplates(14)[i], selectedWorker.jobOwner);
				screenId = 0;
			}
			else if (shop >= 0)
			{
				UnitTemplate def = shopItems(shop)[i];
				if (def.values[11] < 0)
				{
					buy(shopItems(shop), i);
				}
				else if (amountOf(def.values[11]) < def.values[9])
				{
					// The resource short is told as dialog 18 tells of the others.
					openPanel(def.values[11]);
					pushLayer(2);
					showDialog(18);
				}
				else if (def.type == 2 || def.type == 12)
				{
					// A vehicle or an item is not built: it is paid for and goes into the inventory, a vehicle
					// to be parked on a dock (its shop closes, so the player can go to the dock).
					addResource(def.values[11], -def.values[9]);
					addItem(def, 1);
					if (def.type == 2)
					{
						closeShop();
					}
				}
				else
				{
					closeShop();
					selected = Building.create(GameEntity.allocateId(), 0, 0, def, -1, true);
					selected.snapToGrid(400, 240);
					mode = 2;
				}
			}
			else if (mode == 4)
			{
				// The player takes the vehicle to the dock, where action 28 parks it.
				currentTarget = getTemplates(2)[i];
				mode = 0;
				selected = null;
				player.assignTaskWithMode(building, 0);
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
				dialog = 0;
				selected = null;
			}
			else if (screenId != 0)
			{
				screenId = subScreen = 0;
			}
			else if (gameMenu)
			{
				gameMenu = false;
			}
			else if (shop >= 0)
			{
				closeShop();
			}
			else if (window != 0)
			{
				window = 0;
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
			openShop(selectedItem.values[8]);
			break;
		case C_MENU:
			gameMenu = true;
			break;
		case C_EXIT:
			midlet.exitGame();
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
			SessionManager.showBillingDialog();
			break;
		case C_MOVE:
			// From menu 6 the selected building is taken up; from the HUD the next one tapped.
			if (menu == 0)
			{
				selected = null;
			}
			menu = 0;
			setCursorMode(1, 0);
			break;
		case C_OK:
			if (isValidPlacement(building))
			{
				if (mode == 2)
				{
					addResource(building.def.values[11], -building.def.values[9]);
					building.reset(building.x, building.y, -1, false);
					building.relinkAndRefresh();
				}
				else
				{
					putDown(building);
				}
				mode = 0;
				selected = null;
			}
			else
			{
				playSound(20, false);
			}
			break;
		case C_CANCEL:
			if (building != null && mode == 2)
			{
				building.dispose(false);
			}
			else if (building != null && mode == 1)
			{
				building.setPosition(moveX, moveY);
				putDown(building);
			}
			mode = 0;
			selected = null;
			break;
		case C_SPEED_UP:
			confirm = true;
			break;
		case C_YES:
			closeMenus();
			if (amountOf(1) < building.getUpgradeCost())
			{
				Building.handleMenuAction(1);
			}
			else
			{
				building.cancelAction(true);
			}
			break;
		case C_NO:
			confirm = false;
			break;
		case C_COLLECT:
		case C_PAY:
			closeMenus();
			player.assignTaskWithMode(building, code == C_PAY ? 3 : 2);
			break;
		case C_END_JOB:
			selectedWorker.setJob(null, null);
			screenId = subScreen = 0;
			break;
		}
	}

	// ---------------------------------------------------------------- rendering utilities

	static int fontIndex(int font)
	{
		return FONT_SPRITE;
	}

	static int getTextId(int table, int id)
	{
		UnitTemplate template = getTemplate(table, id);
		return template != null ? template.values[0] : -1;
	}

	static String formatValue(int a, int b)
	{
		return a + "/" + b;
	}

	static void markDirty(SpriteFont sprite, int frame, int x, int y)
	{
	}

	static int scaleToWidth(int value, int max, int width)
	{
		return max == 0 ? 0 : value * width / max;
	}

	// ---------------------------------------------------------------- chaser mini-game

	static boolean shouldChase(Chaser chaser)
	{
		return isFlagSet(0) && player != null;
	}

	static void computeChaseTarget(Chaser chaser)
	{
		chaseTarget[0] = tileX(player.x, player.y);
		chaseTarget[1] = tileY(player.x, player.y);
	}

	static int[] getChaseTarget()
	{
		return chaseTarget;
	}

	/** The handle of the player when the chaser stands on the player's tile, else -1. */
	static int findContact(Chaser chaser)
	{
		if (player != null && tileX(chaser.x, chaser.y) == tileX(player.x, player.y) && tileY(chaser.x, chaser.y) == tileY(player.x, player.y))
		{
			return player.handle;
		}
		return -1;
	}

	static boolean canInteract(int contact, Chaser chaser)
	{
		return mapUnits[contact] != null && chaser.isEnabled();
	}

	/** The chaser caught the unit: it stops there for its pause, then runs again. */
	static void interact(int contact, Chaser chaser)
	{
		chaser.enterState(6);
	}

	static int getDamageMultiplier()
	{
		return 1;
	}

	static void reportDamage(UnitTemplate template, int amount)
	{
		damageTotal += amount;
	}

	static void onUnitHit(int amount, UnitTemplate template)
	{
		++hitCount;
	}

	/** A tap on the chaser while it is hunted: one point of damage, more with items 1051 and 1054. */
	static void handleInteract(Chaser chaser)
	{
		chaser.applyDamage(getDamageMultiplier(), indexOfItem(1054) >= 0 ? 1054 : indexOfItem(1051) >= 0 ? 1051 : -1);
	}

	/** A chaser was freed: the hunt (flag 0) is over. */
	static void onUnitDefeated()
	{
		++defeatCount;
		flagBits &= ~1;
	}

	// ---------------------------------------------------------------- sound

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
		LevelRenderer.queueSound(channel, id, loop ? 0 : 1, 0);
		return channel;
	}

	// ---------------------------------------------------------------- billing / online

	/**
	 * Grants what a confirmed CD-key exchange names, a line each: "resource INDEX AMOUNT" or
	 * "item TYPE SUBTYPE COUNT"; then saves.
	 */
	static void processExchange(String message)
	{
		String[] lines = message.split("\n");
		for (int i = 0; i < lines.length; ++i)
		{
			String[] word = lines[i].trim().split("\\s+");
			if (word[0].equals("resource"))
			{
				grantResource(Integer.parseInt(word[1]), Integer.parseInt(word[2]));
			}
			else if (word[0].equals("item"))
			{
				UnitTemplate def = getTemplate(Integer.parseInt(word[1]), Integer.parseInt(word[2]));
				if (def != null)
				{
					grantItem(def, Integer.parseInt(word[3]));
				}
			}
		}
		saveState();
	}

	/** Asks the game's server for a friend's city; the request shows the loading box. */
	static void visitFriend(String friend)
	{
		SessionManager.loading = true;
		OnlineClient.requestCity(friend);
	}

	/**
	 * Shows the friend's city the server sent (city.txt's lines), in mode 9. The home city is saved
	 * first; the player's resources stay as they are.
	 */
	static void enterFriendCity(String city)
	{
		saveState();
		int[] kept = (int[]) stock.clone();
		loadMap();
		loadCity(new BufferedReader(new StringReader(city)));
		System.arraycopy(kept, 0, stock, 0, kept.length);
		mode = 9;
	}

	/** Back from a friend's city: the home city as saved, with the resources and the clock of now. */
	static void goHome()
	{
		int[] kept = (int[]) stock.clone();
		long now = clock;
		mode = 0;
		loadMap();
		if (!loadSaved())
		{
			loadCity();
		}
		Building.refreshAllA();
		Building.refreshAllB();
		Building.refreshAllC();
		System.arraycopy(kept, 0, stock, 0, kept.length);
		clock = now;
	}

	// ---------------------------------------------------------------- main loop

	/** One tick: update the game by dt, run the sound queue, paint, show. */
	private static void step(int dt)
	{
		if (GLLib.runState < 0)
		{
			return;
		}
		update(dt);
		LevelRenderer.processSoundQueue();
		paint(screenGraphics);
		screen.flush();
	}

	private static void update(int dt)
	{
		// A purchase's end hands back to play: bought (32) at once, refused (23) once its message is closed.
		if (gameState == 32 || gameState == 23 && message == 0)
		{
			setState(16);
		}
		advanceTime(dt);
		dispatchActions();
		GameEntity.tickAll(buildings, dt);
		GameEntity.tickAll(entities, dt);
		GameEntity.tickAll(pickups, dt);
		GameEntity.tickAll(effects, dt);
		GameEntity.tickAll(items, dt);
		GameEntity.tickAll(bars, dt);
		tickEvents(dt);
	}

	/**
	 * Hands each unit that has nothing to do the next action queued for it and walks it to the
	 * action's tile. A looping sound of an action its unit has left is stopped.
	 */
	private static void dispatchActions()
	{
		for (int i = startedActions.size() - 1; i >= 0; --i)
		{
			int[] action = (int[]) startedActions.elementAt(i);
			MapUnit unit = unitOf(action);
			if (unit == null || unit.pendingAction != action)
			{
				startedActions.removeElementAt(i);
				stopActionSound(action);
			}
		}
		for (int i = 0; i < taskQueue.records.size();)
		{
			int[] action = (int[]) taskQueue.records.elementAt(i);
			MapUnit unit = unitOf(action);
			if (unit == null)
			{
				taskQueue.records.removeElementAt(i);
			}
			else if (unit.pendingAction == null && !unit.hasTarget())
			{
				taskQueue.records.removeElementAt(i);
				unit.pendingAction = action;
				startedActions.addElement(action);
				unit.tryMoveTo(action[2], action[3]);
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
			return ((GameEntity) a).sortKey - ((GameEntity) b).sortKey;
		}
	};

	/** The map, then the entities on screen from back to front, then the HUD. */
	private static void paint(app.platform.ui.Graphics g)
	{
		GLLib.setClip(g, 0, 0, GLLib.screenWidth, GLLib.screenHeight);
		g.setColor(0x000000);
		GLLib.fillRect(g, 0, 0, GLLib.screenWidth, GLLib.screenHeight);
		LevelRenderer.drawLayer(g, 0, 0, 0);
		GLLib.setClip(g, 0, 0, GLLib.screenWidth, GLLib.screenHeight);
		drawCount = 0;
		collect(buildings);
		collect(entities);
		collect(pickups);
		collect(items);
		collect(bars);
		collect(effects);
		Arrays.sort(drawList, 0, drawCount, depthOrder);
		for (int i = 0; i < drawCount; ++i)
		{
			drawList[i].render(false);
		}
		// A building being placed or moved shows over the others, with its footprint.
		if ((mode == 1 || mode == 2) && selected != null)
		{
			selected.render(false);
		}
		if (!isHudHidden())
		{
			drawHud(g);
		}
		drawEvents(g);
		drawUi(g);
		SessionManager.drawLoading();
	}

	/** Adds the entities of a table that are on screen to the draw list, with fresh bounds and depth. */
	private static void collect(GameEntity[] table)
	{
		for (int i = 0; i < table.length; ++i)
		{
			GameEntity entity = table[i];
			if (entity != null)
			{
				entity.entityFlags &= ~4;
				if (entity.updateVisibility(false))
				{
					entity.computeDepth();
					entity.updateScreenPos();
					if (drawCount == drawList.length)
					{
						GameEntity[] grown = new GameEntity[drawCount + 64];
						System.arraycopy(drawList, 0, grown, 0, drawCount);
						drawList = grown;
					}
					drawList[drawCount++] = entity;
				}
			}
		}
	}

	private static void drawHud(app.platform.ui.Graphics g)
	{
		g.setColor(0x202020);
		GLLib.fillRect(g, 0, 0, GLLib.screenWidth, 28);
		SpriteFont font = fonts[0];
		font.setPage(0);
		for (int i = 0; i < HUD_RESOURCES.length; ++i)
		{
			// The count with its name ("500 Coins"), from a little left of where its pickups fly
			font.drawString(g, text(T_RESOURCE + HUD_RESOURCES[i], amountOf(HUD_RESOURCES[i])), HUD_X[i] - 16, 14, 2);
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
		if (!dragging && (Math.abs(x - pressX) > 8 || Math.abs(y - pressY) > 8))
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
	 * the building up); else the topmost entity under the finger that takes taps is tapped.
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
			if ((mode == 1 || mode == 2) && selected != null)
			{
				selected.snapToGrid(x, y);
			}
			else
			{
				for (int i = drawCount - 1; i >= 0; --i)
				{
					GameEntity entity = drawList[i];
					if (mode == 1)
					{
						if (entity.kind == 0 && entity.overlaps(x, y, entity.screenX, entity.screenY))
						{
							selected = (Building) entity;
							pickUp(selected);
							break;
						}
					}
					else if (entity.isEnabled() && entity.overlaps(x, y, entity.screenX, entity.screenY))
					{
						entity.onTap();
						entity.onInteract();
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
