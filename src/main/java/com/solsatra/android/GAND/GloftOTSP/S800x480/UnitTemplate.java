/*
 * Holds a unit's type, subtype and an int table whose length depends on type. setup fills the
 * table from two arrays: a base block sized by baseCount, then an extra block. For type 10, 17
 * base and 7 extra slots make 24, and getExtraValue(2) reads values[19]. Unknown types, including
 * the -1 of the default constructor, get an empty table.
 */
package com.solsatra.android.GAND.GloftOTSP.S800x480;

final class UnitTemplate
{

	int	type;
	int	subtype;
	int[] values;

	public UnitTemplate()
	{
		this.setup(-1, -1, null, null);
	}

	private void copyInto(int[] source, int offset, int count)
	{
		// A null source leaves that block at zero; a source shorter than count throws.
		if (source != null)
		{
			for (int j = 0; j < count; ++j)
			{
				this.values[offset + j] = source[j];
			}
		}
	}

	public static boolean isNonNegative(int value)
	{
		return value >= 0;
	}

	private int baseCount()
	{
		int count = 35;
		switch (this.type)
		{
		case 2:
			count = 27;
			break;
		case 4:
			count = 27;
			break;
		case 16:
			count = 27;
			break;
		case 3:
			count = 23;
			break;
		case 5:
			count = 23;
			break;
		case 8:
			count = 23;
			break;
		case 13:
			count = 24;
			break;
		case 14:
			count = 19;
			break;
		case 10:
			count = 17;
			break;
		case 9:
			count = 9;
			break;
		case 11:
			count = 9;
			break;
		case 17:
			count = 6;
			break;
		case 1:
			count = 34;
			break;
		case 12:
			count = 34;
			break;
		case 15:
			count = 35;
			break;
		case 0:
			count = 35;
			break;
		default:
			count = 0;
			break;
		}
		return count;
	}

	public final void setup(int primaryType, int secondaryType, int[] base, int[] extra)
	{
		this.type = primaryType;
		this.subtype = secondaryType;
		int extraSlots = 0;
		int baseSlots = this.baseCount();
		switch (this.type)
		{
		case 2:
			extraSlots = 4;
			break;
		case 4:
			extraSlots = 4;
			break;
		case 16:
			extraSlots = 4;
			break;
		case 3:
			extraSlots = 4;
			break;
		case 5:
			extraSlots = 4;
			break;
		case 8:
			extraSlots = 4;
			break;
		case 13:
			extraSlots = 4;
			break;
		case 14:
			extraSlots = 3;
			break;
		case 10:
			extraSlots = 7;
			break;
		case 9:
			extraSlots = 0;
			break;
		case 11:
			extraSlots = 1;
			break;
		case 17:
			extraSlots = 1;
			break;
		case 1:
			extraSlots = 4;
			break;
		case 12:
			extraSlots = 8;
			break;
		case 15:
			extraSlots = 4;
			break;
		case 0:
			extraSlots = 4;
			break;
		}
		this.values = new int[baseSlots + extraSlots];
		this.copyInto(base, 0, baseSlots);
		this.copyInto(extra, baseSlots, extraSlots);
	}

	public final int getBaseValue(int index)
	{
		return this.values[index];
	}

	public final int getExtraValue(int index)
	{
		// Extra indices start after the type's base block, which is recomputed from type on each
		// call.
		return this.values[this.baseCount() + index];
	}

	public final boolean matchesSubtype(int subtypeCode)
	{
		return this.subtype == subtypeCode;
	}

	public final boolean matchesAnySubtype(int[] subtypes)
	{
		// An empty array gives false.
		boolean anyMatch = false;
		for (int k = 0; k < subtypes.length; ++k)
		{
			if (this.matchesSubtype(subtypes[k]))
			{
				anyMatch = true;
				break;
			}
		}
		return anyMatch;
	}
}
