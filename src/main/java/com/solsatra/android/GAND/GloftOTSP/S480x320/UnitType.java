/*
 * Holds an integer code, a value and an int array whose length depends on the code. The array has
 * a main part sized by bitWidth(), followed by an extra part whose size init() picks from the same
 * code. init() fills both parts from two source arrays, getBit and getExtra read them, and matches
 * and matchesAny compare the value. The default constructor sets code and value to -1, which gives
 * an empty array.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

final class UnitType
{
    int code;
    int bits[];
    int value;

    public UnitType()
    {
        init(-1, -1, null, null);
    }

    private int bitWidth()
    {
        // Codes with no case here, including 6, 7 and -1, get width 0.
        switch(code)
        {
        case 0:
        case 15:
            return 35;

        case 1:
            return 34;

        case 12:
            return 34;

        case 2:
        case 4:
        case 16:
            return 27;

        case 13:
            return 24;

        case 10:
            return 17;

        case 3:
        case 5:
        case 8:
            return 23;

        case 14:
            return 19;

        case 17:
            return 6;

        case 9:
        case 11:
            return 9;

        case 6:
        case 7:
        }
        return 0;
    }

    private void copyInto(int src[], int offset, int length)
    {
        // A null source leaves that part all zeros; a non-null one must hold at least length ints.
        if(src != null)
        {
            for(int i = 0; i < length; i++)
                bits[offset + i] = src[i];

        }
    }

    public static boolean isValid(int code)
    {
        // -1, the default code, counts as invalid.
        return code >= 0;
    }

    public final void init(int code, int value, int data0[], int data1[])
    {
        this.code = code;
        this.value = value;
        int width = bitWidth();
        int extraBits;
        switch(this.code)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 8:
        case 13:
        case 15:
        case 16:
            extraBits = 4;
            break;

        case 12:
            extraBits = 8;
            break;

        case 10:
            extraBits = 7;
            break;

        case 14:
            extraBits = 3;
            break;

        case 11:
        case 17:
            extraBits = 1;
            break;

        case 6:
        case 7:
        case 9:
        default:
            extraBits = 0;
            break;
        }
        // Example: code 12 gives 34 main slots plus 8 extra, 42 in all, with the extras at 34..41.
        bits = new int[width + extraBits];
        copyInto(data0, 0, width);
        copyInto(data1, width, extraBits);
    }

    public final boolean matches(int value)
    {
        return this.value == value;
    }

    public final boolean matchesAny(int values[])
    {
        // An empty array gives false.
        boolean match = false;
        for(int i = 0; i < values.length; i++)
            if(matches(values[i]))
            {
                match = true;
                break;
            }

        return match;
    }

    public final int getBit(int index)
    {
        return bits[index];
    }

    public final int getExtra(int index)
    {
        // Offsets by the current code's width, so it reads the right slots only while code matches
        // the one init() used; with code 10, getExtra(0) reads bits[17].
        return bits[bitWidth() + index];
    }
}
