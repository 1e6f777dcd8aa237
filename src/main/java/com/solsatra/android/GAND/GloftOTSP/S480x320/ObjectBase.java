/*
 * Hit-tests a point against up to six rectangles placed relative to an origin. addBox packs each
 * rectangle into one int, and collides unpacks them and asks CanvasState.pointInRect about each; a
 * new object starts with one empty box. Bit 0 of flags is set by setFlag and cleared by clearFlag.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

class ObjectBase
{

    public ObjectBase()
    {
        this((byte)0);
    }

    private ObjectBase(byte unused)
    {
        // Every new object starts with exactly one box of size zero at offset 0,0.
        resetWithBox(0, 0, 0, 0);
    }

    public void onTap()
    {
    }

    public final void resetWithBox(int offsetX, int offsetY, int width, int height)
    {
        clearBoxes();
        addBox(offsetX, offsetY, width, height);
    }

    public boolean isInteractive()
    {
        return true;
    }

    public void onPlaced()
    {
    }

    public final void clearBoxes()
    {
        count = 0;
        boxes = null;
    }

    // Packs a box into one int (signed x and y offsets, unsigned width and height); at most six boxes are kept.
    public final void addBox(int offsetX, int offsetY, int width, int height)
    {
        // Each value keeps only its low 8 bits, so offsets must lie in -128..127 and width and
        // height in 0..255; a width of 300 is stored as 44.
        if(count >= 6)
            return;
        int grown[] = new int[1 + count];
        if(boxes != null)
        {
            for(int i = 0; i < grown.length - 1; i++)
                grown[i] = boxes[i];

        }
        boxes = grown;
        boxes[count] = 0;
        boxes[count] |= offsetX & 0xff;
        boxes[count] |= (offsetY & 0xff) << 8;
        boxes[count] |= (width & 0xff) << 16;
        boxes[count] |= (height & 0xff) << 24;
        count = 1 + count;
    }

    public final void setFlag()
    {
        flags |= 1;
    }

    public final void clearFlag()
    {
        // -2 has every bit set except bit 0, so only that bit is cleared.
        flags &= -2;
    }

    public final boolean collides(int px, int py, int originX, int originY)
    {
        for(int i = 0; i < count; i++)
        {
            // Example: an x offset of -10 is stored as 0xF6; bit 0x80 is set, so the upper bits
            // are filled back in and dx is -10 again.
            int dx = boxes[i] & 0xff;
            if((dx & 0x80) != 0)
                dx |= 0xffffff00;
            int left = originX + dx;
            int dy = (boxes[i] >> 8) & 0xff;
            if((dy & 0x80) != 0)
                dy |= 0xffffff00;
            int top = originY + dy;
            int width = (boxes[i] >> 16) & 0xff;
            // The unsigned shift leaves only the top byte, so height needs no mask.
            int height = boxes[i] >>> 24;
            if(CanvasState.pointInRect(px, py, left, top, width, height))
                return true;
        }

        return false;
    }

    int flags;
    private int count;
    private int boxes[];
}
