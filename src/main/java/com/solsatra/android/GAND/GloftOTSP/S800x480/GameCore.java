package com.solsatra.android.GAND.GloftOTSP.S800x480;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.gl.mul.billing.PaymentUrlBuilder;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * The engine: lifecycle and main loop, the entity tables, player, worker and visitor tasks, taps
 * and drags, sound, the chaser mini-game and save/load. The map (GameMap) and the data tables
 * (GameData) are its static superclasses.
 */
public final class GameCore extends GameData implements a.a.b.l.Listener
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
	static MapUnit unitMap;
	static Building selected;
	static MapUnit selectedUnit;
	static MapUnit selectedWorker;
	static MapUnit currentTarget;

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

	// --- UI (the next issue's; for now they keep what their callers set)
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

	// --- Billing / online (a later issue's)
	static Activity payActivity;
	static PaymentUrlBuilder urlBuilder;
	static String lastExchange;

	// --- Engine
	private static GloftOTSP midlet;
	private static a.a.b.l screen;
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

	GameCore(GloftOTSP midlet, a.a.b.l screen)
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
		setState(16);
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

	/** Writes the city to city.sav in the app's files: map and data state, buildings, units, player. */
	static void saveState()
	{
		try
		{
			DataOutputStream out = new DataOutputStream(midlet.openFileOutput(SAVE_FILE, 0));
			writeMapState(out);
			writeDataState(out);
			out.writeInt(GameEntity.nextId);
			int count = 0;
			for (int i = 0; i < buildings.length; ++i)
			{
				if (buildings[i] != null && (buildings[i].flags4 & 1) == 0)
				{
					++count;
				}
			}
			out.writeInt(count);
			for (int i = 0; i < buildings.length; ++i)
			{
				Building building = buildings[i];
				if (building != null && (building.flags4 & 1) == 0)
				{
					out.writeInt(building.id);
					out.writeInt(building.def.type);
					out.writeInt(building.def.subtype);
					out.writeInt(building.x);
					out.writeInt(building.y);
					out.writeInt(building.state2);
					out.writeLong(building.timer);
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
					out.writeInt(unit.kind2);
					out.writeInt(unit.definition != null ? unit.definition.subtype : -1);
					out.writeInt(unit.x);
					out.writeInt(unit.y);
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
				UnitTemplate def = findDef(in.readInt(), in.readInt());
				int x = in.readInt();
				int y = in.readInt();
				int state = in.readInt();
				long timer = in.readLong();
				if (def != null)
				{
					Building.create(id, x, y, def, state, false).timer = timer;
				}
			}
			for (int n = in.readInt(); n > 0; --n)
			{
				int id = in.readInt();
				int kind2 = in.readInt();
				int subtype = in.readInt();
				new MapUnit(id, kind2, in.readInt(), in.readInt(), new int[]{-1, 0, -1, -1, subtype});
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
	 * Reads city.txt: "building subtype col row", "unit subtype col row", "player col row",
	 * "resource index amount", one a line.
	 */
	private static void loadCity()
	{
		clearCity();
		BufferedReader in = new BufferedReader(new InputStreamReader(GLLib.openResource("city.txt")));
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
						Building.create(GameEntity.allocateId(), tileToX(col, row), tileToY(col, row), def, -1, false);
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
					unit.pendingDef = findDef(12, Integer.parseInt(word[4]));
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
			UnitTemplate def = findDef(BUILDING_TYPES[i], subtype);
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
		unitMap = player;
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
		player = unitMap = null;
		selected = null;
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

	static void changeState(int state)
	{
		setState(state);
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

	static boolean isHomeCity()
	{
		return !visitMode;
	}

	static boolean isReadOnly()
	{
		return false;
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

	/** The edit overlay belongs to the edit screen, a later issue's. */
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

	/** No option is switched on until the options screen (a later issue's) exists. */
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

	static void removeLabel(int handle)
	{
		removeEffect(handle);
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

	static int[] allocRecord(MapUnit unit, int type)
	{
		return newAction(unit, type);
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

	static boolean hasWorker(Building building)
	{
		for (int i = 0; i < workers.size(); ++i)
		{
			if (((MapUnit) workers.elementAt(i)).jobOwner == building)
			{
				return true;
			}
		}
		return false;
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

	/** A visitor without a job. */
	static MapUnit idleVisitor()
	{
		for (int i = 0; i < mapUnits.length; ++i)
		{
			if (mapUnits[i] != null && mapUnits[i].kind2 == 3 && mapUnits[i].jobDef == null)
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
		int col = toTileX(unit.x, unit.y) + GLLib.randomInt(-4, 5);
		int row = toTileY(unit.x, unit.y) + GLLib.randomInt(-4, 5);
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
				if (buildings[i] != null && buildings[i].def.matchesSubtype(175) && buildings[i].state2 == 0 && (buildings[i].flags4 & 1) == 0)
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
			player.setState3(line[1]);
		}
	}

	/** The next kind of timed event starts on a random idle harvest, produce or limited-use building. */
	private static void startEvent()
	{
		int start = GLLib.randomInt(0, buildings.length);
		for (int i = 0; i < buildings.length; ++i)
		{
			Building building = buildings[(start + i) % buildings.length];
			if (building != null && (building.category == 0 || building.category == 1 || building.category == 4) && (building.flags4 & 1) == 0 && building.state2 < 10000 && building.targetRef == null)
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
		int col = Math.max(0, Math.min(mapCols - 1, toTileX(player.x, player.y) + GLLib.randomInt(-4, 5)));
		int row = Math.max(0, Math.min(mapRows - 1, toTileY(player.x, player.y) + GLLib.randomInt(-4, 5)));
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
			fonts[0].drawString(g, getString(findDef(5, 180).values[0]), GLLib.screenWidth / 2, 60, 3);
		}
	}

	static int costMultiplier(int action)
	{
		return getActionDuration(action);
	}

	// ---------------------------------------------------------------- UI: state only

	static void setMenu(int id)
	{
		menu = id;
	}

	static void closeMenus()
	{
		menu = 0;
		selected = null;
	}

	static void pushLayer(int id)
	{
		pushedLayer = id;
	}

	static void showDialog(int id)
	{
		dialog = id;
	}

	static void openPanel(int id)
	{
		panel = id;
	}

	static void openShop(int id)
	{
		shop = id;
	}

	static void closeShop()
	{
		shop = -1;
	}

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

	static void prepareDialog()
	{
		dialog = 0;
	}

	static void setScreen(int id)
	{
		screenId = id;
	}

	static void setSubScreen(int id)
	{
		subScreen = id;
	}

	static void setCursorMode(int cursor, int param)
	{
		cursorMode = cursor;
		cursorParam = param;
	}

	static void setShortfall(int res, int amount)
	{
		shortfallRes = res;
		shortfallAmount = amount;
	}

	static void selectItem(UnitTemplate template)
	{
		selectedItem = template;
	}

	// ---------------------------------------------------------------- rendering utilities

	static int fontIndex(int font)
	{
		return FONT_SPRITE;
	}

	static int getFontIndex(int font)
	{
		return fontIndex(font);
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
		chaseTarget[0] = toTileX(player.x, player.y);
		chaseTarget[1] = toTileY(player.x, player.y);
	}

	static int[] getChaseTarget()
	{
		return chaseTarget;
	}

	/** The handle of the player when the chaser stands on the player's tile, else -1. */
	static int findContact(Chaser chaser)
	{
		if (player != null && toTileX(chaser.x, chaser.y) == toTileX(player.x, player.y) && toTileY(chaser.x, chaser.y) == toTileY(player.x, player.y))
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
		chaser.applyDamage(getDamageMultiplier(), indexOfId(1054) >= 0 ? 1054 : indexOfId(1051) >= 0 ? 1051 : -1);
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

	static void openPopup(int id, boolean loop)
	{
		playSound(id, loop);
	}

	static void showNotice(int id, boolean loop)
	{
		playSound(id, loop);
	}

	static void playEffect(int id, boolean loop)
	{
		playSound(id, loop);
	}

	// ---------------------------------------------------------------- billing / online

	static void processExchange(String message)
	{
		lastExchange = message;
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
		if (!isHudHidden())
		{
			drawHud(g);
		}
		drawEvents(g);
	}

	/** Adds the entities of a table that are on screen to the draw list, with fresh bounds and depth. */
	private static void collect(GameEntity[] table)
	{
		for (int i = 0; i < table.length; ++i)
		{
			GameEntity entity = table[i];
			if (entity != null)
			{
				entity.flags3 &= ~4;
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
			font.drawString(g, String.valueOf(amountOf(HUD_RESOURCES[i])), HUD_X[i], 14, 3);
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

	/** A release without a drag taps the topmost entity under the finger that takes taps. */
	public void pointerReleased(int x, int y)
	{
		if (!dragging && gameState == 16)
		{
			for (int i = drawCount - 1; i >= 0; --i)
			{
				GameEntity entity = drawList[i];
				if (entity.isEnabled() && entity.overlaps(x, y, entity.screenX, entity.screenY))
				{
					entity.registerEntity();
					entity.onInteract();
					break;
				}
			}
		}
		dragging = false;
	}

	public void keyPressed(int code)
	{
	}

	public void keyReleased(int code)
	{
	}
}
