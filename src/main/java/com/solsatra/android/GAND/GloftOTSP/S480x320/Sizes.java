/*
 * Size codes and byte offsets shared through this interface. Each of the four size groups repeats
 * the first group's values, taken from CanvasState and narrowed to bytes, and the block ends add
 * up how far six consecutive per-entry blocks reach.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

interface Sizes
{

    /**
     * The cast keeps only the low 8 bits of the CanvasState value.
     */
    public static final byte FIRST_SMALL = (byte)CanvasState.SIZE_SMALL;
    public static final byte FIRST_MEDIUM = (byte)CanvasState.SIZE_MEDIUM;
    public static final byte FIRST_LARGE = (byte)CanvasState.SIZE_LARGE;
    public static final byte SECOND_SMALL = FIRST_SMALL;
    public static final byte SECOND_MEDIUM = FIRST_MEDIUM;
    public static final byte SECOND_LARGE = FIRST_LARGE;
    public static final byte THIRD_SMALL = FIRST_SMALL;
    public static final byte THIRD_MEDIUM = FIRST_MEDIUM;
    public static final byte THIRD_LARGE = FIRST_LARGE;
    public static final byte FOURTH_SMALL = FIRST_SMALL;
    public static final byte FOURTH_MEDIUM = FIRST_MEDIUM;
    public static final byte FOURTH_LARGE = FIRST_LARGE;

    // Cumulative offsets after one leading byte; per entry the blocks take 4, 8, 8, 1, 8 and 8 bytes.
    public static final int INT_BLOCK_END = 1 + 4 * CanvasState.ENTRY_COUNT;
    /**
     * Example with ENTRY_COUNT at 10: the ends fall at 41, 121, 201, 211, 291 and 371.
     */
    public static final int FIRST_WIDE_BLOCK_END = INT_BLOCK_END + 8 * CanvasState.ENTRY_COUNT;
    public static final int SECOND_WIDE_BLOCK_END = FIRST_WIDE_BLOCK_END + 8 * CanvasState.ENTRY_COUNT;
    public static final int BYTE_BLOCK_END = SECOND_WIDE_BLOCK_END + CanvasState.ENTRY_COUNT;
    public static final int THIRD_WIDE_BLOCK_END = BYTE_BLOCK_END + 8 * CanvasState.ENTRY_COUNT;
    public static final int FOURTH_WIDE_BLOCK_END = THIRD_WIDE_BLOCK_END + 8 * CanvasState.ENTRY_COUNT;
}
