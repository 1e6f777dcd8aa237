package com.solsatra.android.GAND.GloftOTSP.S800x480;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Scanner;

/**
 * The base of GameCore's static chain: the map and its tile flags, the camera, path search and the
 * game clock.
 *
 * The map is isometric: tiles are 72 by 36 px, a column step moves half a tile right and down,
 * a row step half a tile left and down. World coordinates are pixels of the map picture, whose
 * left corner is tile (0, mapRows - 1) and whose top is tile (0, 0); an entity stands on the centre
 * of its tile. The screen shows the world minus the camera of LevelRenderer's layer 0.
 */
abstract class GameMap
{

	/** The sprite bank that holds the background tiles. */
	static final int TILESET_SPRITE = 0;
	static final int TILE_WIDTH = 72;
	static final int TILE_HEIGHT = 36;

	// Map, tile flags, camera
	static int mapCols;
	static int mapRows;
	/** One flag byte a tile (row * mapCols + col); PathFinder searches this same array. */
	static byte[] grid;
	static int selectedTile = -1;
	// A tile selectTile highlights stays so for SELECT_TIME ms
	static int selectTime;
	static final int SELECT_TIME = 2000;
	static int cursorX;
	static int cursorY;
	static int focusX;
	static int focusY;
	static int targetX;
	static int targetY;

	// Path search
	static PathFinder pathFinder;
	/** Kept paths, each {col, row} pairs from the start to the target. */
	private static short[][] paths = new short[64][];

	// Time
	static long clock = System.currentTimeMillis();

	// ---------------------------------------------------------------- map

	/**
	 * Reads map.txt: "width height", then height lines of width tile numbers (255 = empty), then
	 * height lines of width flag bytes. The tiles become LevelRenderer's layer 0, the flags the grid.
	 */
	static void loadMap()
	{
		Scanner in = new Scanner(GLLib.openResource("map.txt"));
		mapCols = in.nextInt();
		mapRows = in.nextInt();
		byte[] tiles = new byte[mapCols * mapRows];
		grid = new byte[mapCols * mapRows];
		for (int i = 0; i < tiles.length; i++)
		{
			tiles[i] = (byte) in.nextInt();
		}
		for (int i = 0; i < grid.length; i++)
		{
			grid[i] = (byte) in.nextInt();
		}
		in.close();
		LevelRenderer.initArrays(TILE_WIDTH, TILE_HEIGHT);
		LevelRenderer.loadLevel(new byte[]{(byte) mapCols, (byte) (mapCols >> 8), (byte) mapRows, (byte) (mapRows >> 8)}, tiles, null, GameCore.sprites[TILESET_SPRITE]);
		pathFinder = new PathFinder();
		pathFinder.init(mapCols, mapRows, grid);
		focusOn(tileToX(mapCols / 2, mapRows / 2), tileToY(mapCols / 2, mapRows / 2));
	}

	/** World to tile column: the tile whose diamond holds the point. */
	static int tileX(int x, int y)
	{
		return Math.floorDiv(2 * y + x - mapRows * TILE_WIDTH / 2, TILE_WIDTH);
	}

	static int tileY(int x, int y)
	{
		return Math.floorDiv(2 * y - x + mapRows * TILE_WIDTH / 2, TILE_WIDTH);
	}

	/** Tile to world: the centre of the tile. */
	static int tileToX(int col, int row)
	{
		return (mapRows + col - row) * TILE_WIDTH / 2;
	}

	static int tileToY(int col, int row)
	{
		return (col + row + 1) * TILE_HEIGHT / 2;
	}

	/** A world point moved to the centre of its tile. */
	static int snapX(int x, int y)
	{
		return tileToX(tileX(x, y), tileY(x, y));
	}

	static int snapY(int x, int y)
	{
		return tileToY(tileX(x, y), tileY(x, y));
	}

	/** The index of the tile under a world point, or -1 off the map. */
	static int tileIndexAt(int x, int y)
	{
		int col = tileX(x, y);
		int row = tileY(x, y);
		return isInsideMap(col, row, 1, 1) ? row * mapCols + col : -1;
	}

	/** A tile on the map whose land is not locked (flag 4). */
	static boolean isTileActive(int index)
	{
		return index >= 0 && index < grid.length && (grid[index] & 4) == 0;
	}

	static void selectTile(int index)
	{
		selectedTile = index;
		selectTime = SELECT_TIME;
	}

	/** The flag byte of a tile; off the map every bit is set. */
	static int getTileFlags(int col, int row)
	{
		return isInsideMap(col, row, 1, 1) ? grid[row * mapCols + col] & 0xff : -1;
	}

	static boolean isTileBlocked(int col, int row, int mask)
	{
		return (getTileFlags(col, row) & mask) != 0;
	}

	/** True when any tile of the rectangle has a bit of the mask, a tile off the map included. */
	static boolean isAreaFlagged(int col, int row, int w, int h, int mask)
	{
		for (int r = row; r < row + h; r++)
		{
			for (int c = col; c < col + w; c++)
			{
				if (isTileBlocked(c, r, mask))
				{
					return true;
				}
			}
		}
		return false;
	}

	/** Sets the bits on the tiles of the rectangle that are on the map. */
	static void markArea(int col, int row, int w, int h, int bits)
	{
		for (int r = Math.max(row, 0); r < row + h && r < mapRows; r++)
		{
			for (int c = Math.max(col, 0); c < col + w && c < mapCols; c++)
			{
				grid[r * mapCols + c] |= bits;
			}
		}
	}

	static void unmarkArea(int col, int row, int w, int h, int bits)
	{
		for (int r = Math.max(row, 0); r < row + h && r < mapRows; r++)
		{
			for (int c = Math.max(col, 0); c < col + w && c < mapCols; c++)
			{
				grid[r * mapCols + c] &= ~bits;
			}
		}
	}

	/** Clears the bits a building sets on its footprint (1, 2 and 0x20). */
	static void clearArea(int col, int row, int w, int h)
	{
		unmarkArea(col, row, w, h, 0x23);
	}

	/** A world point on a tile of the map. */
	static boolean isInsideMap(int x, int y)
	{
		return isInsideMap(tileX(x, y), tileY(x, y), 1, 1);
	}

	static boolean isInsideMap(int col, int row, int w, int h)
	{
		return col >= 0 && row >= 0 && col + w <= mapCols && row + h <= mapRows;
	}

	/** A world point inside the map picture. */
	static boolean isInPlayArea(int x, int y)
	{
		return x >= 0 && y >= 0 && x < (mapCols + mapRows) * TILE_WIDTH / 2 && y < (mapCols + mapRows) * TILE_HEIGHT / 2;
	}

	/** The nearest tile around the given one that has no bit of the mask, or null. */
	static int[] findFreeTile(int index, int mask)
	{
		int col = index % mapCols;
		int row = index / mapCols;
		for (int ring = 1; ring < Math.max(mapCols, mapRows); ring++)
		{
			for (int r = row - ring; r <= row + ring; r++)
			{
				for (int c = col - ring; c <= col + ring; c++)
				{
					if ((Math.abs(r - row) == ring || Math.abs(c - col) == ring) && isInsideMap(c, r, 1, 1) && !isTileBlocked(c, r, mask))
					{
						return new int[]{c, r};
					}
				}
			}
		}
		return null;
	}

	/** The footprint lies on the map and no tile of it is taken, locked or stood on (mask 95). */
	static boolean isValidPlacement(Building building)
	{
		int col = tileX(building.x, building.y);
		int row = tileY(building.x, building.y);
		return isInsideMap(col, row, building.def.values[13], building.def.values[12]) && !isAreaFlagged(col, row, building.def.values[13], building.def.values[12], 95);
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

	// ---------------------------------------------------------------- camera

	/** Centres the camera on a world point (LevelRenderer keeps it on the map). */
	static void focusOn(int x, int y)
	{
		LevelRenderer.setCamera(x - 400, y - 240);
	}

	/** Moves the picture with a finger that moved by dx, dy screen pixels. */
	static void dragCamera(int dx, int dy)
	{
		LevelRenderer.setCamera(LevelRenderer.layerState[0][13] - dx, LevelRenderer.getCameraY(0) - dy);
	}

	/** Fills the diamond of a w by h tile footprint whose first tile is centred on the world point. */
	static void fillArea(int x, int y, int w, int h, int rgb)
	{
		int sx = GameEntity.toLocalX(x);
		int sy = GameEntity.toLocalY(y) - TILE_HEIGHT / 2;
		GLLib.graphics.setColor(rgb);
		GLLib.fillTriangle(GLLib.graphics, sx, sy, sx + w * 36, sy + w * 18, sx + (w - h) * 36, sy + (w + h) * 18);
		GLLib.fillTriangle(GLLib.graphics, sx, sy, sx + (w - h) * 36, sy + (w + h) * 18, sx - h * 36, sy + h * 18);
	}

	static void outlineArea(int x, int y, int w, int h, int rgb)
	{
		int sx = GameEntity.toLocalX(x);
		int sy = GameEntity.toLocalY(y) - TILE_HEIGHT / 2;
		GLLib.graphics.setColor(rgb);
		GLLib.drawLine(GLLib.graphics, sx, sy, sx + w * 36, sy + w * 18);
		GLLib.drawLine(GLLib.graphics, sx + w * 36, sy + w * 18, sx + (w - h) * 36, sy + (w + h) * 18);
		GLLib.drawLine(GLLib.graphics, sx + (w - h) * 36, sy + (w + h) * 18, sx - h * 36, sy + h * 18);
		GLLib.drawLine(GLLib.graphics, sx - h * 36, sy + h * 18, sx, sy);
	}

	// ---------------------------------------------------------------- path search

	/** Searches from one tile to another over tiles without a bit of the mask. */
	static boolean canReach(int fromCol, int fromRow, int toCol, int toRow, int mask)
	{
		pathFinder.blockMask = mask;
		pathFinder.findPath(fromCol, fromRow, 0, toCol, toRow);
		return pathFinder.getPathLength() > 0;
	}

	/** Keeps the last path found and returns its id, or -1 when the last search found none. */
	static int computePath()
	{
		int length = pathFinder.getPathLength();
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
			paths = java.util.Arrays.copyOf(paths, paths.length * 2);
		}
		// PathFinder lists the target first; the kept path starts at the start.
		short[] path = new short[length * 2];
		for (int i = 0; i < length; i++)
		{
			path[i * 2] = (short) pathFinder.pathX(length - 1 - i);
			path[i * 2 + 1] = (short) pathFinder.pathY(length - 1 - i);
		}
		paths[id] = path;
		return id;
	}

	/** {col, row} of the step-th tile of a kept path (0 = start), or null past its end. */
	static short[] getPathNode(int id, int step)
	{
		if (id < 0 || paths[id] == null || step * 2 >= paths[id].length)
		{
			return null;
		}
		return new short[]{paths[id][step * 2], paths[id][step * 2 + 1]};
	}

	static void freePath(int id)
	{
		if (id >= 0)
		{
			paths[id] = null;
		}
	}

	// ---------------------------------------------------------------- time

	/** Moves the game clock on by dt milliseconds. */
	static void advanceTime(int dt)
	{
		clock += dt;
	}

	static long currentTime()
	{
		return clock;
	}

	/** The clock time ms from now. */
	static long timeAfter(long ms)
	{
		return clock + ms;
	}

	/** A deadline is set when it is not 0. */
	static boolean isTimeSet(long time)
	{
		return time != 0L;
	}

	/** An event on a building lasts values[19] minutes of its template. */
	static long durationOf(UnitTemplate template)
	{
		return template.values[19] * 60000L;
	}

	/** The move in 8.8 fixed point over dt ms at vel (8.8 fixed point a second). */
	static int scaleByTime(int vel, int dt)
	{
		return (int) ((long) vel * dt / 1000);
	}

	/** A move in 8.8 fixed point over dt ms at vel, a 16.16 direction times a speed (walking units, creatures, drawn-in items). */
	static int fixedMul(int vel, int dt)
	{
		return (int) ((long) vel * dt >> 16);
	}

	static int scaleItemTime(int dt)
	{
		return dt;
	}

	// ---------------------------------------------------------------- save

	static void writeMapState(DataOutputStream out) throws IOException
	{
		out.writeInt(LevelRenderer.layerState[0][13]);
		out.writeInt(LevelRenderer.getCameraY(0));
		out.writeLong(clock);
	}

	static void readMapState(DataInputStream in) throws IOException
	{
		LevelRenderer.setCamera(in.readInt(), in.readInt());
		clock = in.readLong();
	}
}
