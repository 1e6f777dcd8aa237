package com.solsatra.android.GAND.GloftOTSP.S800x480;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The middle of GameCore's static chain: economy, inventory, reward slots, market, timed events,
 * the template tables and the text table.
 */
abstract class GameData extends GameMap
{

	// ---- Economy: resources, stats, limits

	// Resource amounts by pickup type 0..8 (1 is the premium currency; taps pay 5, or 7 in mode 9)
	// and what each may hold
	static int[] stock = new int[9];
	static int[] stockLimit = {99999, 99999, 99999, 99999, 99999, 99999, 99999, 99999, 99999};
	// City stats: [0] grows with every claim, [1] is the balance producers draw on while busy
	static int[] balance = new int[2];
	// Each time balance[1] reaches visitorLimit a visitor comes and the limit moves on a step
	private static int visitorLimit = 100;
	private static final int VISITOR_STEP = 100;
	static boolean populationEnabled = true;
	static boolean bonusEnabled = true;
	static boolean bonusDropsEnabled = true;
	static boolean extraDropsEnabled = true;
	static boolean dropsBlocked;

	// ---- Inventory, items, pickups

	private static UnitTemplate[] inventory = new UnitTemplate[0];
	private static int[] inventoryCounts = new int[0];
	static UnitTemplate pendingItem;
	static int pendingAmount;
	static boolean unlimitedItemTime;
	static boolean itemActive;

	// ---- Reward slots, market, timed events

	static int currentSlot;
	// Two reward entries in each slot of the mailbox (building 181)
	private static int[][] rewards = new int[2][2];
	static int marketPhase;
	// The buildings running each of the four timed events
	private static Vector[] eventBuildings = {new Vector(), new Vector(), new Vector(), new Vector()};

	// ---- Data tables / unit templates

	private static UnitTemplate[] templates = new UnitTemplate[0];
	static int currentJobType;
	// The worker units of templates.txt whose retirement draws from the first or second reward texts.
	static int[] firstRewardSubtypes = {1001};
	static int[] secondRewardSubtypes = {1002};

	private static Hashtable texts = new Hashtable();

	// ---- Economy

	static void addResource(int res, int delta)
	{
		stock[res] += delta;
	}

	static void grantResource(int res, int amount)
	{
		stock[res] += amount;
	}

	static int amountOf(int res)
	{
		return stock[res];
	}

	static int capacityOf(int res)
	{
		return stockLimit[res];
	}

	static void addCurrency(int cur, int delta, boolean flag)
	{
		stock[cur] += delta;
	}

	static void addStat(int stat, int delta)
	{
		balance[stat] += delta;
	}

	static boolean exceedsLimit(int value)
	{
		return value >= visitorLimit;
	}

	static void applyLimit(int value)
	{
		visitorLimit += VISITOR_STEP;
	}

	/** Houses raise (and on removal lower) what resource res may hold. */
	static void adjustPopulation(int res, int delta)
	{
		stockLimit[res] += delta;
	}

	/** The balance does not cover the amount a producer draws (0 for an idle one). */
	static boolean isOverCapacity(int extra)
	{
		return balance[1] < extra;
	}

	static boolean isStorageFull()
	{
		return isOverCapacity(0);
	}

	// ---- Inventory

	private static int inventoryIndex(UnitTemplate template)
	{
		for (int i = 0; i < inventory.length; i++)
		{
			if (inventory[i] == template)
			{
				return i;
			}
		}
		return -1;
	}

	static void addItem(UnitTemplate template, int n)
	{
		int i = inventoryIndex(template);
		if (i < 0)
		{
			i = inventory.length;
			UnitTemplate[] items = new UnitTemplate[i + 1];
			int[] counts = new int[i + 1];
			System.arraycopy(inventory, 0, items, 0, i);
			System.arraycopy(inventoryCounts, 0, counts, 0, i);
			items[i] = template;
			inventory = items;
			inventoryCounts = counts;
		}
		inventoryCounts[i] += n;
	}

	/** The item a finished action used goes back out of the inventory. */
	static void returnItem(UnitTemplate template)
	{
		int i = inventoryIndex(template);
		if (i >= 0 && inventoryCounts[i] > 0)
		{
			inventoryCounts[i]--;
		}
	}

	static void grantItem(UnitTemplate template, int n)
	{
		addItem(template, n);
	}

	/** A pickup of type 0..8 reached the HUD. */
	static void addUnits(int type, int n)
	{
		stock[type] += n;
	}

	/** A count that grew past what its resource may hold is cut back to the limit. */
	static void onUnitCountChanged(int type)
	{
		if (stock[type] > stockLimit[type])
		{
			stock[type] = stockLimit[type];
		}
	}

	/** Index in the inventory of the held item with that id, or -1. */
	static int indexOfItem(int id)
	{
		for (int i = 0; i < inventory.length; i++)
		{
			if (inventoryCounts[i] > 0 && inventory[i].subtype == id)
			{
				return i;
			}
		}
		return -1;
	}

	static boolean isItemActive()
	{
		return itemActive;
	}

	// ---- Reward slots, market, timed events

	static int rewardCount(int slot)
	{
		int n = 0;
		for (int i = 0; i < 2; i++)
		{
			if (rewards[slot][i] > 0)
			{
				n++;
			}
		}
		return n;
	}

	static boolean hasRewardAt(int slot, int i)
	{
		return rewards[slot][i] > 0;
	}

	static int rewardAmount(int slot, int i)
	{
		return rewards[slot][i];
	}

	static void clearReward(int slot, int i)
	{
		rewards[slot][i] = 0;
	}

	static void resetRewards(int slot)
	{
		rewards[slot][0] = 0;
		rewards[slot][1] = 0;
	}

	static boolean hasReward(int slot)
	{
		return rewardCount(slot) > 0;
	}

	static void beginMarket(int phase)
	{
		marketPhase = phase;
	}

	static void beginEvent(int kind, Building b)
	{
		if (!eventBuildings[kind].contains(b))
		{
			eventBuildings[kind].addElement(b);
		}
	}

	/**
	 * An event that ran out of time (expired) moves its building on to the odd partner of the
	 * event state; one the player settled is left to the building.
	 */
	static void endEvent(int kind, Building b, boolean expired)
	{
		eventBuildings[kind].removeElement(b);
		if (expired)
		{
			b.onAction(13001 + 2 * kind);
		}
	}

	// ---- Data tables

	/**
	 * Reads the asset templates.txt: a template a line, "type subtype : base values : extra
	 * values", lines starting with # are comments.
	 */
	static void loadTemplates()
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
				// The extras may stop short of the type's extra slots (up to 8); the rest stay 0
				int[] extra = new int[8];
				if (second >= 0)
				{
					int[] given = parseInts(line.substring(second + 1));
					extra = given.length > 8 ? given : extra;
					System.arraycopy(given, 0, extra, 0, given.length);
				}
				UnitTemplate template = new UnitTemplate();
				template.setup(key[0], key[1], base, extra);
				loaded.addElement(template);
			}
			in.close();
		}
		catch (IOException e)
		{
		}
		templates = new UnitTemplate[loaded.size()];
		loaded.copyInto(templates);
	}

	private static BufferedReader openText(String name) throws IOException
	{
		InputStream in = GLLib.openResource(name);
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

	static UnitTemplate getTemplate(int type, int subtype)
	{
		for (int i = 0; i < templates.length; i++)
		{
			if (templates[i].type == type && templates[i].subtype == subtype)
			{
				return templates[i];
			}
		}
		return null;
	}

	/** The template of that type whose kind (values[1]) is key. */
	static UnitTemplate findAltDef(int type, int key)
	{
		for (int i = 0; i < templates.length; i++)
		{
			if (templates[i].type == type && templates[i].values.length > 1 && templates[i].values[1] == key)
			{
				return templates[i];
			}
		}
		return null;
	}

	/** The template with that id, whatever its type. */
	static UnitTemplate catalogDef(int id)
	{
		for (int i = 0; i < templates.length; i++)
		{
			if (templates[i].subtype == id)
			{
				return templates[i];
			}
		}
		return null;
	}

	static UnitTemplate[] getTemplates(int type)
	{
		int n = 0;
		for (int i = 0; i < templates.length; i++)
		{
			if (templates[i].type == type)
			{
				n++;
			}
		}
		UnitTemplate[] found = new UnitTemplate[n];
		n = 0;
		for (int i = 0; i < templates.length; i++)
		{
			if (templates[i].type == type)
			{
				found[n++] = templates[i];
			}
		}
		return found;
	}

	static boolean isSpecialDef(UnitTemplate template)
	{
		return false;
	}

	// ---- Texts

	/** Reads the asset texts.txt: "id=text" a line, UTF-8. */
	static void loadTexts()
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
	static String getString(int id)
	{
		String text = (String) texts.get(Integer.valueOf(id));
		return text != null ? text : "";
	}

	// ---- Save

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
		int n = in.readInt();
		for (int i = 0; i < n; i++)
		{
			int v = in.readInt();
			if (i < values.length)
			{
				values[i] = v;
			}
		}
	}

	static void writeDataState(DataOutputStream out) throws IOException
	{
		writeInts(out, stock);
		writeInts(out, stockLimit);
		writeInts(out, balance);
		out.writeInt(visitorLimit);
		int held = 0;
		for (int i = 0; i < inventory.length; i++)
		{
			if (inventoryCounts[i] > 0)
			{
				held++;
			}
		}
		out.writeInt(held);
		for (int i = 0; i < inventory.length; i++)
		{
			if (inventoryCounts[i] > 0)
			{
				out.writeInt(inventory[i].type);
				out.writeInt(inventory[i].subtype);
				out.writeInt(inventoryCounts[i]);
			}
		}
		out.writeInt(currentSlot);
		for (int i = 0; i < rewards.length; i++)
		{
			writeInts(out, rewards[i]);
		}
		out.writeInt(marketPhase);
		out.writeInt(currentJobType);
	}

	/** Needs the templates loaded first: inventory entries are stored by type and id. */
	static void readDataState(DataInputStream in) throws IOException
	{
		readInts(in, stock);
		readInts(in, stockLimit);
		readInts(in, balance);
		visitorLimit = in.readInt();
		inventory = new UnitTemplate[0];
		inventoryCounts = new int[0];
		for (int n = in.readInt(); n > 0; n--)
		{
			UnitTemplate template = getTemplate(in.readInt(), in.readInt());
			int count = in.readInt();
			if (template != null)
			{
				addItem(template, count);
			}
		}
		currentSlot = in.readInt();
		for (int i = 0; i < rewards.length; i++)
		{
			readInts(in, rewards[i]);
		}
		marketPhase = in.readInt();
		currentJobType = in.readInt();
	}
}
