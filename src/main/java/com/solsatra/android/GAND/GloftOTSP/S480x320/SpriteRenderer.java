package com.solsatra.android.GAND.GloftOTSP.S480x320;

import platform.ui.graphics.GraphicsContext;

public final class SpriteRenderer
{
    static int[] pixelBuffer;
    private static short[][] slotKeys;
    private static int[] secondaryBuffer;
    private static int[] slotCursor;
    private static int[] slotCapacity;
    static int textStatus;
    static int textWidth;
    static int textHeight;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int boundsBottom;
    private static SpriteRenderer[][] slotOwners;
    private static short[] wrapBuffer;
    private static int savedIndex;
    static int screenWidth = 480;
    static int screenHeight = 320;
    // Transform remapping tables, indexed by the three flip/rotate bits
    private static int[] swapAxesMap = { 0, 2, 1, 3, 5, 7, 4, 6 };
    private static int[] flipXMap = { 1, 0, 3, 2, 6, 7, 4, 5 };
    private static int[] flipYMap = { 2, 3, 0, 1, 5, 4, 7, 6 };
    private static int[] rotateMap = { 4, 5, 6, 7, 3, 2, 1, 0 };
    private static int[] tempRect = new int[4];
    static char markupChar = '|';
    private static int[] crcTable = new int[256];
    private static int lineStart = -1;
    private static int lineEnd = -1;
    private static int lineCharLimit = -1;
    private static int drawMode = 0;

    private int fontHeight;
    private int letterSpacing;
    private int spaceWidth;
    int frameCount;
    int storageFlags;
    private short[] frameOffsetX;
    private short[] frameOffsetY;
    private int[] elementColors;
    private int[] paletteSizes;
    private byte[] partElementCounts;
    private byte[] frameBounds;
    private int[] paletteMask;
    private int[] paletteShift;
    private byte[] frameBoundsCompact;
    private boolean hasTransparency;
    private byte[] partFlags;
    private byte[] partElementIds;
    private boolean hasSemiTransparency;
    private byte[] animFrameCounts;
    int lineGap;
    private int elementCount;
    private int formatFlags;
    private int currentIndex;
    private byte[] partSpriteIds;
    private short[] spriteWidths;
    FrameImage[][] frameImageCache;
    private int[][][] decodedPalettes;
    private byte[] partExtras;
    private byte[][] rawFrameData;
    private byte[][] rawDeltaFrames;
    private byte[] elementVisibility;
    private byte[] paletteBlob;
    private short compressionCode;
    private int[][][] intFrameCache;
    private byte[] elementTypes;
    private byte[] elementGroupIds;
    private byte paletteCount;
    private BitmapFont bitmapFont;
    private int[] pageColors;
    private short[] spriteHeights;
    private short[] transformArgs;
    private short[] paramOffsets;
    private short[] partStartIndex;
    private short[] frameBoundsShort;
    private short[] frameBoundsCompactShort;
    private short[] partOffsets;
    private short[] spriteIdsWide;
    private short[] partOffsetX;
    private short[] partOffsetY;
    private short[] elementPartStart;
    private short[] partIdsWide;
    private short[] offsetXWide;
    private short[] offsetYWide;
    private byte[] offsetX;
    private byte[] offsetY;
    private byte[] partTransforms;
    private int visibleHeight;
    private int pendingPage = -1;
    private int activeSlot = -1;
    private boolean useBitmapFont = false;
    private boolean underlineEnabled = false;
    private boolean boldEnabled = false;
    private int scalePercent = -1;

    static
    {
        // CRC-32 lookup table (reflected polynomial 0xEDB88320)
        for (int n = 0; n < 256; n++)
        {
            int crc = n;
            for (int bit = 8; bit > 0; bit--)
            {
                if ((crc & 1) == 1)
                    crc = crc >>> 1 ^ 0xedb88320;
                else
                    crc >>>= 1;
            }
            crcTable[n] = crc;
        }
    }

    private final int measureGlyph(int charCode)
    {
        return useBitmapFont ? scalePercent >= 0 ? bitmapFont.getCharWidth((char) charCode) * scalePercent >> 8
                : bitmapFont.getCharWidth((char) charCode) : scalePercent >= 0 ? glyphAdvance(charCode) * scalePercent >> 8
                : glyphAdvance(charCode);
    }

    private int findParamOffset(int elementIndex)
    {
        if (paramOffsets != null)
            for (int k = 0; k < paramOffsets.length; k += 2)
                if (paramOffsets[k] == elementIndex)
                    return paramOffsets[k + 1];
        return -1;
    }

    private void ensureElementBuffers(int minCount)
    {
        if (elementTypes == null)
        {
            elementTypes = new byte[minCount];
            for (int k = 0; k < minCount; k++)
                elementTypes[k] = 0;
        }
        if (elementColors == null)
            elementColors = new int[minCount];
    }

    static void allocateSlot(int slot, int capacity)
    {
        slotCapacity[slot] = capacity;
        slotKeys[slot] = new short[capacity];
        slotOwners[slot] = new SpriteRenderer[capacity];
        for (int k = 0; k < slotKeys[slot].length; k++)
            slotKeys[slot][k] = -1;
    }

    // Stores a decoded element in the active slot ring, evicting the entry it replaces
    private final void storeCachedFrame(int element, Object image)
    {
        if (activeSlot >= 0 && ((storageFlags & 1) != 0 ? intFrameCache[currentIndex][element] == null
                : frameImageCache[currentIndex][element] == null))
        {
            int cursor = slotCursor[activeSlot];
            short key = slotKeys[activeSlot][cursor];
            int oldPalette = key >> 10;
            int oldElement = key & 0x3ff;
            if (key >= 0)
            {
                SpriteRenderer owner = slotOwners[activeSlot][cursor];
                if (owner != null)
                {
                    if ((storageFlags & 1) != 0)
                        owner.intFrameCache[oldPalette][oldElement] = null;
                    else
                        owner.frameImageCache[oldPalette][oldElement] = null;
                }
            }
            slotKeys[activeSlot][cursor] = (short) ((element & 0x3ff) + (currentIndex << 10));
            slotOwners[activeSlot][cursor] = this;
            slotCursor[activeSlot] = (slotCursor[activeSlot] + 1) % slotCapacity[activeSlot];
            if ((storageFlags & 1) != 0)
            {
                if (intFrameCache[currentIndex][element] == null || intFrameCache[currentIndex][element].length != 0)
                    intFrameCache[currentIndex][element] = new int[0];
                System.arraycopy((int[]) image, 0, intFrameCache[currentIndex][element], 0, 0);
            }
            else
            {
                frameImageCache[currentIndex][element] = (FrameImage) image;
            }
        }
    }

    private void drawMarkupLine(GraphicsContext g, String text, int x, int y, int anchor, boolean restoreIndex)
    {
        if (text != null)
        {
            if (scalePercent >= 0)
                y += scalePercent * 0 >> 8;
            boolean hasText = text != null;
            measureText(text, null);
            if ((anchor & 0x2b) != 0)
            {
                if ((anchor & 8) != 0)
                    x -= textWidth;
                else if ((anchor & 1) != 0)
                    x -= textWidth >> 1;
                if ((anchor & 0x20) != 0)
                    y -= textHeight;
                else if ((anchor & 2) != 0)
                    y -= textHeight >> 1;
            }
            if (restoreIndex)
                savedIndex = currentIndex;
            int idx = lineStart >= 0 ? lineStart : 0;
            int end;
            if (hasText)
                end = lineEnd >= 0 ? lineEnd : text.length();
            else
                end = lineEnd >= 0 ? lineEnd : ((Object[]) null).length;
            int limit = lineCharLimit >= 0 && end > lineCharLimit ? lineCharLimit : end;
            int penX = x;
            for (; idx < limit; idx++)
            {
                char ch = hasText ? text.charAt(idx) : ((char[]) null)[idx];
                if (ch == '\\')
                {
                    idx++;
                    char code = hasText ? text.charAt(idx) : ((char[]) null)[idx];
                    if (code == '_')
                        underlineEnabled = !underlineEnabled;
                    else if (code == '^')
                        boldEnabled = !boldEnabled;
                    else
                        setCurrentIndex((code & 0xff) - 48);
                }
                else if ((!useBitmapFont || ch != markupChar) && ch != markupChar)
                {
                    int glyph;
                    if (ch > ' ')
                    {
                        glyph = glyphIndex(ch);
                    }
                    else
                    {
                        if (ch == ' ')
                        {
                            if (underlineEnabled)
                            {
                                if (useBitmapFont)
                                {
                                    int underlineX = (getSpaceWidth() - measureGlyph(95) >> 1) + penX;
                                    bitmapFont.drawChar(g, '_', underlineX, y);
                                }
                                else
                                {
                                    int underscore = glyphIndex(95);
                                    drawElementGroup(g, underscore, penX + (getSpaceWidth() - measureGlyph(underscore) >> 1), y, 0);
                                }
                            }
                            penX += getSpaceWidth();
                            continue;
                        }
                        if (ch == '\n')
                        {
                            y += getLineGap() + getLineHeight();
                            penX = x;
                            continue;
                        }
                        if (ch == '\u0001')
                        {
                            idx++;
                            char code = hasText ? text.charAt(idx) : ((char[]) null)[idx];
                            if (code < frameCount)
                                setCurrentIndex(code);
                            if (code == '\u00ff')
                                currentIndex = savedIndex;
                            continue;
                        }
                        if (ch != '\u0002')
                            continue;
                        idx++;
                        glyph = hasText ? text.charAt(idx) : ((char[]) null)[idx];
                    }
                    if (useBitmapFont)
                        bitmapFont.drawChar(g, hasText ? text.charAt(idx) : ((char[]) null)[idx], penX, y);
                    else
                        drawElementGroup(g, glyph, penX, y, 0);
                    if (underlineEnabled)
                    {
                        if (useBitmapFont)
                        {
                            int underlineX = (measureGlyph(hasText ? (int) text.charAt(idx) : (int) ((char[]) null)[idx])
                                    - measureGlyph(95) >> 1) + penX;
                            bitmapFont.drawChar(g, '_', underlineX, y);
                        }
                        else
                        {
                            int underscore = glyphIndex(95);
                            drawElementGroup(g, underscore, penX + (measureGlyph(glyph) - measureGlyph(underscore) >> 1), y, 0);
                        }
                    }
                    if (boldEnabled)
                    {
                        penX++;
                        if (useBitmapFont)
                            bitmapFont.drawChar(g, hasText ? text.charAt(idx) : ((char[]) null)[idx], penX, y);
                        else
                            drawElementGroup(g, glyph, penX, y, 0);
                    }
                    if (useBitmapFont)
                        penX += measureGlyph(hasText ? (int) text.charAt(idx) : (int) ((char[]) null)[idx]) + getLetterSpacing();
                    else
                        penX += measureGlyph(glyph) + getLetterSpacing();
                }
            }
            if (restoreIndex)
                currentIndex = savedIndex;
        }
    }

    // Computes a frame rectangle either from stored bounds or by measuring its parts
    private void computeBounds(int[] rect, int frame, int x, int y, int flags, boolean measure)
    {
        if (!measure)
        {
            int left = getFrameBoundsX(frame);
            int top = getFrameBoundsY(frame);
            int width = getFrameWidth(frame);
            int height = getFrameHeight(frame);
            if ((flags & 1) != 0)
                left = -left - width;
            if ((flags & 2) != 0)
                top = -top - height;
            if ((flags & 4) != 0)
            {
                boundsLeft = -top - height + x;
                boundsTop = y + left;
                boundsRight = height + boundsLeft;
                boundsBottom = boundsTop + width;
            }
            else
            {
                boundsLeft = left + x;
                boundsTop = y + top;
                boundsRight = width + boundsLeft;
                boundsBottom = boundsTop + height;
            }
        }
        else
        {
            boundsLeft = Integer.MAX_VALUE;
            boundsTop = Integer.MAX_VALUE;
            boundsRight = Integer.MIN_VALUE;
            boundsBottom = Integer.MIN_VALUE;
            drawMode = 1;
            drawElementGroup(null, frame, x, y, flags);
            drawMode = 0;
        }
        rect[0] = boundsLeft;
        rect[1] = boundsTop;
        rect[2] = boundsRight;
        rect[3] = boundsBottom;
    }

    private byte[] getRawFrame(int frame)
    {
        return rawFrameData == null ? null : rawFrameData[frame];
    }

    private static final int paramMiddle(short[] paramArray, int paramIdx)
    {
        return paramArray[paramIdx * 3 + 1];
    }

    static void noOp()
    {
    }

    static void releaseSlot(int slot)
    {
        slotKeys[slot] = null;
        slotOwners[slot] = null;
        slotCursor[slot] = 0;
        slotCapacity[slot] = 0;
    }

    private int spriteWidth(int index)
    {
        return spriteWidths[index] & 0xffff;
    }

    private static final int paramLast(short[] paramArray, int paramIdx)
    {
        return paramArray[paramIdx * 3 + 2];
    }

    static final int[] transformPixels(int[] pixels, int w, int h, int mode)
    {
        int srcOffset = 0;
        if ((mode & 7) != 0)
        {
            int[] dst = getScratchBuffer(pixels);
            switch (mode & 7)
            {
            case 1:
            {
                int dstIdx = w * h;
                int srcIdx = (h - 1) * w;
                while (--h >= 0)
                {
                    int col = w;
                    while (--col >= 0)
                        dst[--dstIdx] = pixels[srcIdx++];
                    srcIdx -= w << 1;
                }
                break;
            }
            case 2:
            {
                int dstIdx = (h - 1) * w;
                while (--h >= 0)
                {
                    System.arraycopy(pixels, srcOffset, dst, dstIdx, w);
                    dstIdx -= w;
                    srcOffset += w;
                }
                break;
            }
            case 3:
            {
                int srcIdx = w * h - 1;
                int dstIdx = 0;
                while (srcIdx >= 0)
                    dst[dstIdx++] = pixels[srcIdx--];
                break;
            }
            case 4:
            {
                int dstIdx = w * h;
                int row = h;
                while (--row >= 0)
                {
                    int col = w;
                    int srcIdx = row;
                    while (--col >= 0)
                    {
                        dst[--dstIdx] = pixels[srcIdx];
                        srcIdx += h;
                    }
                }
                break;
            }
            case 5:
            {
                int dstIdx = w * h;
                int row = h;
                while (--row >= 0)
                {
                    int srcIdx = h - 1 - row;
                    int col = w;
                    while (--col >= 0)
                    {
                        dst[--dstIdx] = pixels[srcIdx];
                        srcIdx += h;
                    }
                }
                break;
            }
            case 6:
            {
                int dstIdx = w * h;
                int srcIdx = dstIdx - 1;
                int row = h;
                while (--row >= 0)
                {
                    int next = srcIdx - 1;
                    int col = w;
                    while (--col >= 0)
                    {
                        dst[--dstIdx] = pixels[srcIdx];
                        srcIdx -= h;
                    }
                    srcIdx = next;
                }
                break;
            }
            case 7:
            {
                int dstIdx = w * h;
                int srcIdx = dstIdx - h;
                int row = h;
                while (--row >= 0)
                {
                    int next = srcIdx + 1;
                    int col = w;
                    while (--col >= 0)
                    {
                        dst[--dstIdx] = pixels[srcIdx];
                        srcIdx -= h;
                    }
                    srcIdx = next;
                }
                break;
            }
            default:
                break;
            }
            pixels = dst;
        }
        return pixels;
    }

    private int spriteHeight(int index)
    {
        return spriteHeights[index] & 0xffff;
    }

    private int elementOffsetX(int index)
    {
        return (formatFlags & 0x40000) != 0 ? (int) offsetXWide[index] : (int) offsetX[index];
    }

    private int getElementType(int index)
    {
        return elementTypes != null ? (int) elementTypes[index] : 0;
    }

    private int glyphAdvance(int charIndex)
    {
        int idx = partStartIndex[charIndex];
        return partOffsetX[idx];
    }

    private int glyphMetric(int charIndex)
    {
        int idx = partStartIndex[0] + charIndex;
        return partOffsetY[idx];
    }

    // Decodes the compressed pixels of an element into the shared pixel buffer
    private int[] decodeFrameImage(int element)
    {
        if (rawFrameData != null && rawFrameData[element] != null)
        {
            int group = getElementGroup(element);
            byte[] raw = getRawFrame(element);
            int src = 0;
            int width = spriteWidth(element);
            int height = spriteHeight(element);
            int dst = 0;
            int pixelCount = width * height;
            if (pixelBuffer == null)
                pixelBuffer = new int[65768];
            int palette = this.currentIndex;
            int[] colorMap;
            if (palette >= 0 && palette < frameCount)
            {
                if ((formatFlags & 0x20000000) != 0)
                {
                    if (paletteBlob != null)
                    {
                        int paletteSize = paletteSizes[0];
                        int pos = palette * (paletteSize * 3 + 4 + (paletteSize + 4));
                        colorMap = new int[paletteSize];
                        for (int c = 0; c < paletteSize; c++)
                        {
                            colorMap[c] = (paletteBlob[pos] & 0xff) << 16 | (paletteBlob[pos + 1] & 0xff) << 8
                                    | paletteBlob[pos + 2] & 0xff;
                            pos += 3;
                        }
                        pos += 4;
                        for (int c = 0; c < paletteSize; c++, pos++)
                            colorMap[c] = (paletteBlob[pos] & 0xff) << 24 | colorMap[c];
                    }
                    else
                    {
                        colorMap = null;
                    }
                }
                else if (decodedPalettes != null && palette < decodedPalettes[group].length)
                {
                    colorMap = decodedPalettes[group][palette];
                }
                else
                {
                    colorMap = null;
                }
            }
            else
            {
                colorMap = null;
            }

            if (colorMap != null)
            {
                if (compressionCode == 25840)
                {
                    while (dst < pixelCount)
                    {
                        int value = raw[src++] & 0xff;
                        int color = colorMap[paletteMask[group] & value];
                        int repeat = value >> paletteShift[group];
                        while (repeat-- >= 0)
                            pixelBuffer[dst++] = color;
                    }
                }
                else if (compressionCode == 10225)
                {
                    while (dst < pixelCount)
                    {
                        int header = raw[src++] & 0xff;
                        if (header > 127)
                        {
                            int color = colorMap[raw[src++] & 0xff];
                            int count = header - 128;
                            while (count-- > 0)
                                pixelBuffer[dst++] = color;
                            continue;
                        }
                        pixelBuffer[dst++] = colorMap[header];
                    }
                }
                else if (compressionCode == 22258)
                {
                    int readPos = -1;
                    int writePos = -1;
                    int last = pixelCount - 1;
                    while (writePos < last)
                    {
                        int count = raw[++readPos];
                        if (count < 0)
                        {
                            count += 128;
                            do
                            {
                                pixelBuffer[++writePos] = colorMap[raw[++readPos] & 0xff];
                            }
                            while (--count > 0);
                            continue;
                        }
                        int color = colorMap[raw[++readPos] & 0xff];
                        do
                        {
                            pixelBuffer[++writePos] = color;
                        }
                        while (--count > 0);
                    }
                }
                else if (compressionCode == 5632)
                {
                    int count = ((pixelCount & 1) == 0 ? 0 : 2) + pixelCount >> 1;
                    while (--count >= 0)
                    {
                        byte value = raw[src];
                        pixelBuffer[dst++] = colorMap[value >> 4 & 0xf];
                        pixelBuffer[dst++] = colorMap[value & 0xf];
                        src++;
                    }
                }
                else if (compressionCode == 1024)
                {
                    int count = ((pixelCount & 3) == 0 ? 0 : 4) + pixelCount >> 2;
                    while (--count >= 0)
                    {
                        byte value = raw[src++];
                        pixelBuffer[dst++] = colorMap[value >> 6 & 3];
                        pixelBuffer[dst++] = colorMap[value >> 4 & 3];
                        pixelBuffer[dst++] = colorMap[value >> 2 & 3];
                        pixelBuffer[dst++] = colorMap[value & 3];
                    }
                }
                else if (compressionCode == 512)
                {
                    int count = ((pixelCount & 7) == 0 ? 0 : 8) + pixelCount >> 3;
                    while (--count >= 0)
                    {
                        byte value = raw[src++];
                        pixelBuffer[dst++] = colorMap[value >> 7 & 1];
                        pixelBuffer[dst++] = colorMap[value >> 6 & 1];
                        pixelBuffer[dst++] = colorMap[value >> 5 & 1];
                        pixelBuffer[dst++] = colorMap[value >> 4 & 1];
                        pixelBuffer[dst++] = colorMap[value >> 3 & 1];
                        pixelBuffer[dst++] = colorMap[value >> 2 & 1];
                        pixelBuffer[dst++] = colorMap[value >> 1 & 1];
                        pixelBuffer[dst++] = colorMap[value & 1];
                    }
                }
                else if (compressionCode == 22018)
                {
                    while (--pixelCount >= 0)
                        pixelBuffer[dst++] = colorMap[raw[src++] & 0xff];
                }
                else if (compressionCode == -23198)
                {
                    while (--pixelCount >= 0)
                    {
                        int alpha = (raw[src++] & 0xff) << 24;
                        pixelBuffer[dst++] = colorMap[raw[src++] & 0xff] & 0xffffff | alpha;
                    }
                }
                else if (compressionCode == -22976)
                {
                    while (dst < pixelCount)
                    {
                        int value = raw[src++] & 0xff;
                        int color = colorMap[paletteMask[group] & value];
                        int repeat = value >> paletteShift[group];
                        while (repeat-- >= 0)
                            pixelBuffer[dst++] = color;
                    }
                    // Alpha channel follows the color data
                    int alphaPos = 0;
                    while (alphaPos < pixelCount)
                    {
                        int value = raw[src++] & 0xff;
                        if (value == 254)
                        {
                            int count = raw[src++] & 0xff;
                            int alpha = raw[src++] & 0xff;
                            while (count-- > 0)
                            {
                                pixelBuffer[alphaPos] = alpha << 24 | pixelBuffer[alphaPos] & 0xffffff;
                                alphaPos++;
                            }
                            continue;
                        }
                        pixelBuffer[alphaPos] = value << 24 | pixelBuffer[alphaPos] & 0xffffff;
                        alphaPos++;
                    }
                }
                else if (compressionCode == -23978)
                {
                    while (dst < pixelCount)
                    {
                        int value = raw[src++] & 0xff;
                        if (value > 127)
                        {
                            value -= 128;
                            while (value-- > 0)
                                pixelBuffer[dst++] = colorMap[raw[src++] & 0xff];
                        }
                        else
                        {
                            int color = colorMap[raw[src++] & 0xff];
                            while (value-- > 0)
                                pixelBuffer[dst++] = color;
                        }
                    }
                    // Alpha channel follows the color data
                    int alphaPos = 0;
                    while (alphaPos < pixelCount)
                    {
                        int value = raw[src++] & 0xff;
                        if (value == 254)
                        {
                            int count = raw[src++] & 0xff;
                            int alpha = raw[src++] & 0xff;
                            while (count-- > 0)
                            {
                                pixelBuffer[alphaPos] = alpha << 24 | pixelBuffer[alphaPos] & 0xffffff;
                                alphaPos++;
                            }
                            continue;
                        }
                        pixelBuffer[alphaPos] = value << 24 | pixelBuffer[alphaPos] & 0xffffff;
                        alphaPos++;
                    }
                }
                return pixelBuffer;
            }
        }
        return null;
    }

    static void initSlotTables()
    {
        slotKeys = new short[4][];
        slotOwners = new SpriteRenderer[4][];
        slotCursor = new int[4];
        slotCapacity = new int[4];
    }

    private int getSpaceWidth()
    {
        return scalePercent >= 0 ? spaceWidth * scalePercent >> 8 : spaceWidth;
    }

    private int getLetterSpacing()
    {
        return scalePercent >= 0 ? letterSpacing * scalePercent >> 8 : letterSpacing;
    }

    // Returns a shared buffer that is not the given one
    static int[] getScratchBuffer(int[] src)
    {
        int[] buf;
        if (src != null && src == pixelBuffer)
        {
            if (src != null && src == secondaryBuffer)
            {
                buf = null;
            }
            else
            {
                if (secondaryBuffer == null)
                    secondaryBuffer = new int[65768];
                buf = secondaryBuffer;
            }
        }
        else
        {
            if (pixelBuffer == null)
                pixelBuffer = new int[65768];
            buf = pixelBuffer;
        }
        return buf;
    }

    static final int[] getTempBuffer(int[] src)
    {
        return getScratchBuffer(src);
    }

    private int getPartOffsetY(int index)
    {
        return (formatFlags & 0x40000) != 0 ? (int) offsetYWide[index] : (int) offsetY[index];
    }

    private int getElementGroup(int index)
    {
        return elementGroupIds == null ? 0 : (int) elementGroupIds[index];
    }

    private int glyphIndex(int charCode)
    {
        return !useBitmapFont ? 0 : charCode;
    }

    final void clearFrameCell(int frame, int element)
    {
        if ((storageFlags & 1) != 0)
        {
            if (intFrameCache != null && frame < intFrameCache.length)
            {
                if (element == -1)
                    intFrameCache[frame] = null;
                else if (intFrameCache[frame] != null)
                    intFrameCache[frame][element] = null;
            }
        }
        else
        {
            if (frameImageCache != null && frame < frameImageCache.length)
            {
                if (element == -1)
                    frameImageCache[frame] = null;
                else if (frameImageCache[frame] != null)
                    frameImageCache[frame][element] = null;
            }
        }
    }

    final int getElementCount()
    {
        return partElementCounts == null ? 0 : partElementCounts.length;
    }

    final void freeBeforeLoading()
    {
        frameOffsetY = null;
        frameOffsetX = null;
        spriteWidths = null;
        spriteHeights = null;
        spriteIdsWide = null;
        partElementIds = null;
        partElementCounts = null;
        partIdsWide = null;
        partSpriteIds = null;
        animFrameCounts = null;
        partStartIndex = null;
        frameBounds = null;
        frameBoundsShort = null;
        frameBoundsCompact = null;
        frameBoundsCompactShort = null;
        partOffsets = null;
        elementPartStart = null;

        if (decodedPalettes != null)
        {
            for (int k = 0; k < decodedPalettes.length; k++)
                decodedPalettes[k] = null;
            decodedPalettes = null;
        }
        if ((storageFlags & 1) != 0)
        {
            if (intFrameCache != null)
            {
                for (int i = 0; i < intFrameCache.length; i++)
                {
                    if (intFrameCache[i] != null)
                    {
                        for (int k = 0; k < intFrameCache[i].length; k++)
                            intFrameCache[i][k] = null;
                        intFrameCache[i] = null;
                    }
                }
                intFrameCache = null;
            }
        }
        else if (frameImageCache != null)
        {
            for (int i = 0; i < frameImageCache.length; i++)
                frameImageCache[i] = null;
            frameImageCache = null;
        }
    }

    final void getFrameBounds(int frameIndex, int partIndex, int[] outRect)
    {
        if (partOffsets == null || outRect == null)
            return;

        short offset = partOffsets[frameIndex];
        int count = partOffsets[frameIndex + 1] - offset;

        if (count <= 0 || partIndex >= count)
        {
            outRect[0] = 0;
            outRect[1] = 0;
            outRect[2] = 0;
            outRect[3] = 0;
            return;
        }

        int k = offset + partIndex << 2;
        if ((formatFlags & 0x400) != 0)
        {
            if (frameBoundsCompactShort != null)
            {
                outRect[0] = frameBoundsCompactShort[k];
                outRect[1] = frameBoundsCompactShort[k + 1];
                outRect[2] = frameBoundsCompactShort[k + 2] & 0xffff;
                outRect[3] = frameBoundsCompactShort[k + 3] & 0xffff;
            }
        }
        else
        {
            if (frameBoundsCompact != null)
            {
                outRect[0] = frameBoundsCompact[k];
                outRect[1] = frameBoundsCompact[k + 1];
                outRect[2] = frameBoundsCompact[k + 2] & 0xff;
                outRect[3] = frameBoundsCompact[k + 3] & 0xff;
            }
        }
    }

    final void drawElement(GraphicsContext dst, int anim, int frame, int x, int y, int transform)
    {
        int idx = elementPartStart[anim] + frame;
        int sid = (formatFlags & 0x200000) != 0 ? (int) partIdsWide[idx] : partSpriteIds[idx] & 0xff;
        int ox = elementOffsetX(idx);
        int oy = getPartOffsetY(idx);
        int flags = partTransforms[idx] & 0xf;

        if ((transform & 1) != 0)
        {
            flags = flipXMap[flags & 7] | flags & ~7;
            ox = -ox;
        }
        if ((transform & 2) != 0)
        {
            flags = flipYMap[flags & 7] | flags & ~7;
            oy = -oy;
        }
        int dx;
        int dy;
        if ((transform & 4) != 0)
        {
            flags = rotateMap[flags & 7] | flags & ~7;
            dx = -oy;
            dy = ox;
        }
        else
        {
            dx = ox;
            dy = oy;
        }

        if (CanvasState.isEffectActive(13))
        {
            int sx = CanvasState.getScalePercentX();
            int sy = CanvasState.getScalePercentY();
            dx = dx * sx / 100;
            dy = dy * sy / 100;
        }
        else if (CanvasState.isEffectActive(17))
        {
            int sx = CanvasState.getStretchPercentX();
            int sy = CanvasState.getStretchPercentY();
            dx = dx * sx / 100;
            dy = dy * sy / 100;
        }

        drawElementGroup(dst, sid, x + dx, y + dy, flags);
    }

    final void drawLines(GraphicsContext dst, String text, int x, int y)
    {
        int length = text.length();
        int count = 2;
        for (int k = 0; k < length; k++)
            if (text.charAt(k) == '\n')
                count++;
        int[] breaks = new int[count];
        int lines = 0;
        breaks[0] = -1;
        for (int k = 0; k < length; k++)
            if (text.charAt(k) == '\n')
                breaks[++lines] = k;
        int lineCount = lines + 1;
        breaks[lineCount] = length;
        int lineHeight = getLineGap() + getLineHeight();
        for (int line = 0; line < lineCount; line++)
        {
            lineStart = breaks[line] + 1;
            lineEnd = breaks[line + 1];
            drawMarkupLine(dst, text, x, y + line * lineHeight, 0, false);
        }
        lineStart = -1;
        lineEnd = -1;
    }

    final void drawString(GraphicsContext graphics, String text, int x, int y, int anchor)
    {
        drawMarkupLine(graphics, text, x, y, anchor, true);
    }

    final void drawWrappedText(GraphicsContext dst, String text, short[] lineBreaks, int x, int y, int maxLines,
                               int alignment, boolean flag)
    {
        short lines = lineBreaks[0];
        int lineHeight = getLineHeight();
        if (maxLines > lines)
            maxLines = lines;
        int yADV = getLineGap() + lineHeight;
        if ((alignment & 0x20) != 0)
            y -= (maxLines - 1) * yADV;
        else if ((alignment & 2) != 0)
            y -= (maxLines - 1) * yADV >> 1;
        savedIndex = currentIndex;
        boolean saveBold = boldEnabled;
        boolean saveUnderline = underlineEnabled;
        int clipY = CanvasState.getClipY(dst);
        int clipBottom = CanvasState.getClipHeight(dst) + clipY;
        int minY = clipY - yADV;
        int maxY = clipBottom + yADV;
        int i = 0;
        for (int linePos = 0; i < lines && linePos <= maxLines - 1; linePos++, i++)
        {
            lineStart = i > 0 ? paramMiddle(lineBreaks, i - 1) : 0;
            lineEnd = paramMiddle(lineBreaks, i);
            if (lineStart < text.length() && text.charAt(lineStart) == '\n')
                lineStart++;
            int lineY = y + linePos * yADV;
            if (lineY >= minY)
            {
                if (lineY > maxY)
                    break;
                if (useBitmapFont)
                {
                    if (lineY < 0)
                        continue;
                    if (lineY > visibleHeight)
                        break;
                }
                int lineX;
                if ((alignment & 0x2b) != 0)
                {
                    if (scalePercent >= 0)
                    {
                        if ((alignment & 8) != 0)
                            lineX = x - (paramLast(lineBreaks, i) * scalePercent >> 8);
                        else if ((alignment & 1) != 0)
                            lineX = x - (paramLast(lineBreaks, i) * scalePercent >> 9);
                        else
                            lineX = x;
                    }
                    else if ((alignment & 8) != 0)
                        lineX = x - paramLast(lineBreaks, i);
                    else if ((alignment & 1) != 0)
                        lineX = x - (paramLast(lineBreaks, i) >> 1);
                    else
                        lineX = x;
                    if ((alignment & 0x20) != 0)
                        lineY -= getLineHeight();
                    else if ((alignment & 2) != 0)
                        lineY -= getLineHeight() >> 1;
                }
                else
                {
                    lineX = x;
                }
                // Each line record holds palette index and bold/underline state
                short format = lineBreaks[i * 3 + 3];
                boldEnabled = (format & 0x1000) != 0;
                underlineEnabled = (format & 0x2000) != 0;
                setCurrentIndex(format & 0xfff);
                drawMarkupLine(dst, text, lineX, lineY, 0, false);
            }
        }
        lineStart = -1;
        lineEnd = -1;
        lineCharLimit = -1;
        currentIndex = savedIndex;
        boldEnabled = saveBold;
        underlineEnabled = saveUnderline;
    }

    final void loadFont(String path)
    {
        useBitmapFont = true;
        bitmapFont = new BitmapFont(path);

        if (useBitmapFont)
            bitmapFont.spaceWidth = spaceWidth = 6;
        else
            spaceWidth = glyphAdvance(glyphIndex(32));

        if (useBitmapFont)
            fontHeight = bitmapFont.getGlyphSize();
        else
            fontHeight = -glyphMetric(0) + glyphMetric(1);

        if (useBitmapFont)
            lineGap = fontHeight >> 2;
        else
            lineGap = glyphMetric(2) - glyphMetric(1);

        if (useBitmapFont)
            letterSpacing = 1;
        else
            letterSpacing = 0;

        visibleHeight = CanvasState.displayHeight;
    }

    final void measureText(String text, char[] fallback)
    {
        if (text != null)
        {
            textWidth = 0;
            textHeight = getLineHeight();
            boolean hasText = text != null;
            int idx = lineStart >= 0 ? lineStart : 0;
            int maxi = hasText ? lineEnd >= 0 ? lineEnd : text.length()
                    : lineEnd >= 0 ? lineEnd : ((Object[]) null).length;
            boolean bold = boldEnabled;
            int rx = 0;
            for (; idx < maxi; idx++)
            {
                char charCode = hasText ? text.charAt(idx) : ((char[]) null)[idx];
                if (charCode == '\\')
                {
                    idx++;
                    if ((hasText ? text.charAt(idx) : ((char[]) null)[idx]) == '^')
                        bold = !bold;
                }
                else
                {
                    int glyph;
                    if (charCode > ' ' && charCode != markupChar)
                    {
                        glyph = glyphIndex(charCode);
                    }
                    else
                    {
                        if (charCode == ' ' || useBitmapFont && charCode == markupChar || charCode == markupChar)
                        {
                            rx = charCode == ' ' ? getSpaceWidth() + rx : rx;
                            continue;
                        }
                        if (charCode == ' ')
                        {
                            rx += getSpaceWidth();
                            continue;
                        }
                        if (charCode == '\n')
                        {
                            if (rx > textWidth)
                                textWidth = rx;
                            textHeight += getLineGap() + getLineHeight();
                            rx = 0;
                            continue;
                        }
                        if (charCode == '\u0001')
                        {
                            idx++;
                            continue;
                        }
                        if (charCode != '\u0002')
                            continue;
                        idx++;
                        glyph = hasText ? (int) text.charAt(idx) : (int) ((char[]) null)[idx];
                    }
                    if (useBitmapFont)
                        rx += measureGlyph(hasText ? (int) text.charAt(idx) : (int) ((char[]) null)[idx]) + getLetterSpacing();
                    else
                        rx += measureGlyph(glyph) + getLetterSpacing();
                    if (bold)
                        rx++;
                }
            }
            if (rx > textWidth)
                textWidth = rx;
            if (textWidth > 0)
                textWidth -= getLetterSpacing();
        }
    }

    final void computeFrameBounds(int[] rect, int frame, int x, int y)
    {
        computeBounds(rect, frame, x, y, 0, true);
    }

    final boolean hasCachedFrame(int frame)
    {
        return frame >= 0 && intFrameCache != null && frame < intFrameCache.length
                && intFrameCache[frame] != null;
    }

    // Splits text into lines no wider than maxWidth; slot 0 holds the line count,
    // then each line has end index, width and format
    final short[] wrapText(String text, int maxWidth, boolean flags)
    {
        if (wrapBuffer == null)
            wrapBuffer = new short[3000];
        int len = text.length();
        short lineWidth = 0;
        short pos = 1;
        int breakIdx = 0;
        boolean breakBold = boldEnabled;
        boolean breakUnderline = underlineEnabled;
        int breakIndex = currentIndex;
        boolean hasBreak = false;
        short wordWidth = 0;
        boolean bold = boldEnabled;
        boolean underline = underlineEnabled;
        int index = currentIndex;
        int format = index & 0xfff | (bold ? 0x1000 : 0) | (underline ? 0x2000 : 0);
        for (int idx = 0; idx < len; idx++)
        {
            char tempChar = text.charAt(idx);
            if (tempChar != ' ' && (!useBitmapFont || tempChar != markupChar) && tempChar != markupChar)
            {
                if (tempChar == '\\')
                {
                    idx++;
                    char code = text.charAt(idx);
                    if (code == '^')
                    {
                        bold = !bold;
                    }
                    else if (code == '_')
                    {
                        underline = !underline;
                    }
                    else
                    {
                        int next = (code & 0xff) - 48;
                        if (next >= frameCount)
                            next = index;
                        index = next;
                    }
                }
                else if (tempChar == '\n')
                {
                    wrapBuffer[pos++] = (short) idx;
                    wrapBuffer[pos++] = lineWidth;
                    wordWidth = 0;
                    wrapBuffer[pos++] = (short) format;
                    format = index & 0xfff | (bold ? 0x1000 : 0) | (underline ? 0x2000 : 0);
                    lineWidth = 0;
                }
                else
                {
                    int glyph;
                    if (tempChar < ' ')
                    {
                        if (tempChar == '\u0001')
                        {
                            idx++;
                            continue;
                        }
                        if (tempChar != '\u0002')
                            continue;
                        idx++;
                        glyph = text.charAt(idx);
                    }
                    else
                    {
                        glyph = glyphIndex(tempChar);
                    }
                    int advance;
                    if (useBitmapFont)
                    {
                        advance = measureGlyph(text.charAt(idx)) + getLetterSpacing();
                    }
                    else
                    {
                        if (glyph > getElementCount())
                            glyph = 0;
                        advance = measureGlyph(glyph) + getLetterSpacing();
                    }
                    if (bold)
                        advance++;
                    wordWidth = (short) ((short) advance + wordWidth);
                    lineWidth = (short) ((short) advance + lineWidth);
                    if (lineWidth > maxWidth)
                    {
                        boolean noBreak = !hasBreak;
                        if (noBreak)
                        {
                            breakIdx = (short) (idx - 1);
                            lineWidth -= (short) advance;
                        }
                        for (int back = breakIdx; back >= 0 && (text.charAt(back) == ' '
                                || useBitmapFont && text.charAt(back) == markupChar || text.charAt(back) == markupChar); back--)
                        {
                            if (text.charAt(back) == ' ')
                                lineWidth -= (short) getSpaceWidth();
                        }
                        if (noBreak)
                        {
                            wordWidth = 0;
                        }
                        else
                        {
                            index = breakIndex;
                            underline = breakUnderline;
                            bold = breakBold;
                        }
                        wrapBuffer[pos++] = (short) (breakIdx + 1);
                        wrapBuffer[pos++] = (short) (lineWidth - wordWidth);
                        wrapBuffer[pos++] = (short) format;
                        breakBold = bold;
                        lineWidth = 0;
                        breakIndex = index;
                        breakUnderline = underline;
                        hasBreak = false;
                        idx = breakIdx;
                        format = index & 0xfff | (bold ? 0x1000 : 0) | (underline ? 0x2000 : 0);
                    }
                }
            }
            else
            {
                if (tempChar == ' ')
                    lineWidth = (short) ((short) getSpaceWidth() + lineWidth);
                short spacePos = (short) idx;
                wordWidth = 0;
                if (lineWidth > maxWidth)
                {
                    hasBreak = false;
                    for (int back = spacePos; back >= 0 && (text.charAt(back) == ' '
                            || useBitmapFont && text.charAt(back) == markupChar || text.charAt(back) == markupChar); back--)
                    {
                        if (text.charAt(back) == ' ')
                            lineWidth -= (short) getSpaceWidth();
                    }
                    for (; spacePos < len && (text.charAt(spacePos) == ' '
                            || useBitmapFont && text.charAt(spacePos) == markupChar || text.charAt(spacePos) == markupChar); spacePos++)
                    {
                    }
                    idx = (short) (spacePos - 1);
                    wrapBuffer[pos++] = (short) (idx + 1);
                    wrapBuffer[pos++] = (short) lineWidth;
                    wrapBuffer[pos++] = (short) format;
                    format = index & 0xfff | (bold ? 0x1000 : 0) | (underline ? 0x2000 : 0);
                    breakBold = bold;
                    breakIdx = idx;
                    lineWidth = 0;
                    breakIndex = index;
                    breakUnderline = underline;
                }
                else
                {
                    hasBreak = true;
                    breakBold = bold;
                    breakIdx = spacePos;
                    breakUnderline = underline;
                    breakIndex = index;
                }
            }
        }
        wrapBuffer[pos++] = (short) len;
        wrapBuffer[pos++] = lineWidth;
        wrapBuffer[pos] = (short) format;
        wrapBuffer[0] = (short) ((short) (pos + 1) / 3);
        return wrapBuffer;
    }

    final int getFrameBoundsX(int frame)
    {
        return (formatFlags & 0x400) == 0 && (storageFlags & 4) == 0 ? (int) frameBounds[frame << 2]
                : (int) frameBoundsShort[frame << 2];
    }

    final void clearCache()
    {
        if ((formatFlags & 0x20000000) != 0)
            paletteBlob = null;
        paletteBlob = null;
        decodedPalettes = null;

        if (rawFrameData != null)
        {
            for (int i = 0; i < rawFrameData.length; i++)
                rawFrameData[i] = null;
            rawFrameData = null;
        }
        elementVisibility = null;
    }

    final void useIntMode()
    {
        storageFlags |= 1;
    }

    final boolean hasFrameCache(int frame)
    {
        return frame >= 0 && frameImageCache != null && frame < frameImageCache.length
                && frameImageCache[frame] != null;
    }

    final int getLineGap()
    {
        return scalePercent >= 0 ? lineGap * scalePercent >> 8 : lineGap;
    }

    final int charAdvance(char ch)
    {
        return ch == ' ' ? getSpaceWidth() : useBitmapFont ? bitmapFont.getCharWidth(ch) : glyphAdvance(glyphIndex(ch));
    }

    final void drawFrameScaled(GraphicsContext dst, int frame, int x, int y, int flags, int scale)
    {
        CanvasState.enableEffect(13);
        CanvasState.setScalePercent(scale);
        drawElementGroup(dst, frame, x, y, flags);
        CanvasState.disableEffect(13);
    }

    final void loadFrameData(byte[] data)
    {
        if (data != null)
        {
            try
            {
                formatFlags = (data[2] & 0xff) + ((data[3] & 0xff) << 8) + ((data[4] & 0xff) << 16)
                        + ((data[5] & 0xff) << 24);
                elementCount = (short) ((data[6] & 0xff) + ((data[7] & 0xff) << 8));
                int offset = 8;
                if (elementCount > 0)
                {
                    if ((formatFlags & 0x20) != 0)
                    {
                        frameOffsetX = new short[elementCount];
                        frameOffsetY = new short[elementCount];
                    }
                    spriteWidths = new short[elementCount];
                    spriteHeights = new short[elementCount];
                    if ((formatFlags & 4) != 0)
                        elementGroupIds = new byte[elementCount];

                    // Each element type decides which fields follow; unknown types keep the previous layout
                    boolean hasColor = false;
                    boolean hasOffset = false;
                    boolean hasSize = false;
                    short[][] varParams = null;
                    int paramTotal = 0;
                    int varParamsCount = 0;
                    for (int idx = 0; idx < elementCount; idx++)
                    {
                        boolean hasArc;
                        boolean hasGradient;
                        boolean hasTriangle;
                        int type = data[offset] & 0xff;
                        if (type == 0)
                        {
                            offset++;
                            if ((formatFlags & 4) != 0)
                            {
                                elementGroupIds[idx] = data[offset];
                                offset++;
                            }
                            hasColor = false;
                            hasOffset = true;
                            hasSize = true;
                            hasArc = false;
                            hasGradient = false;
                            hasTriangle = false;
                        }
                        else if (type == 255 || type == 254 || type == 253 || type == 252 || type == 251
                                || type == 250 || type == 249 || type == 248 || type == 247)
                        {
                            ensureElementBuffers(elementCount);
                            hasOffset = false;
                            hasColor = true;
                            hasSize = true;
                            hasArc = false;
                            hasGradient = false;
                            hasTriangle = false;
                            if (type == 255)
                            {
                                elementTypes[idx] = 1;
                            }
                            else if (type == 254)
                            {
                                elementTypes[idx] = 2;
                            }
                            else if (type == 253)
                            {
                                elementTypes[idx] = 5;
                                hasColor = false;
                            }
                            else if (type == 252)
                            {
                                elementTypes[idx] = 3;
                                hasArc = true;
                            }
                            else if (type == 251)
                            {
                                elementTypes[idx] = 4;
                                hasArc = true;
                            }
                            else if (type == 250)
                            {
                                elementTypes[idx] = 6;
                                hasSize = false;
                                hasTriangle = true;
                            }
                            else if (type == 249)
                            {
                                elementTypes[idx] = 7;
                                hasSize = false;
                                hasTriangle = true;
                            }
                            else if (type == 248)
                            {
                                elementTypes[idx] = 8;
                            }
                            else
                            {
                                elementTypes[idx] = 9;
                                hasGradient = true;
                            }
                            offset++;
                        }
                        else
                        {
                            hasArc = false;
                            hasGradient = false;
                            hasTriangle = false;
                        }

                        if (hasColor)
                        {
                            elementColors[idx] = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
                                    + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
                        }

                        if (hasGradient)
                        {
                            if (varParams == null)
                                varParams = new short[elementCount][];
                            short[] params = new short[3];
                            int value = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
                                    + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
                            params[0] = (short) value;
                            params[1] = (short) (value >> 16);
                            params[2] = (short) data[offset++];
                            varParams[idx] = params;
                            varParamsCount++;
                            paramTotal += 3;
                        }

                        if (hasOffset && (formatFlags & 0x20) != 0)
                        {
                            frameOffsetX[idx] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                            frameOffsetY[idx] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        }

                        if (hasSize)
                        {
                            if ((formatFlags & 0x10) == 0)
                            {
                                spriteWidths[idx] = (short) (data[offset++] & 0xff);
                                spriteHeights[idx] = (short) (data[offset++] & 0xff);
                            }
                            else
                            {
                                spriteWidths[idx] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                                spriteHeights[idx] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                            }
                        }

                        if (hasArc)
                        {
                            if (varParams == null)
                                varParams = new short[elementCount][];
                            short[] params = new short[2];
                            params[0] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                            params[1] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                            varParams[idx] = params;
                            varParamsCount++;
                            paramTotal += 2;
                        }

                        if (hasTriangle)
                        {
                            if (varParams == null)
                                varParams = new short[elementCount][];
                            short[] params = new short[4];
                            params[0] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                            params[1] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                            params[2] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                            params[3] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                            varParams[idx] = params;
                            varParamsCount++;
                            paramTotal += 4;
                        }
                    }
                    if (varParamsCount > 0)
                    {
                        transformArgs = new short[paramTotal];
                        paramOffsets = new short[varParamsCount << 1];
                        int entry = 0;
                        int varParamsOff = 0;
                        for (short varParamsIdx = 0; varParamsIdx < elementCount; varParamsIdx++)
                        {
                            int numParams;
                            if (elementTypes[varParamsIdx] != 3 && elementTypes[varParamsIdx] != 4)
                            {
                                if (elementTypes[varParamsIdx] != 6 && elementTypes[varParamsIdx] != 7)
                                {
                                    if (elementTypes[varParamsIdx] == 9)
                                        numParams = 3;
                                    else
                                        numParams = -1;
                                }
                                else
                                {
                                    numParams = 4;
                                }
                            }
                            else
                            {
                                numParams = 2;
                            }
                            if (numParams > 0)
                            {
                                paramOffsets[entry << 1] = varParamsIdx;
                                paramOffsets[(entry << 1) + 1] = (short) varParamsOff;
                                for (int j = 0; j < numParams; j++)
                                {
                                    transformArgs[varParamsOff] = varParams[varParamsIdx][j];
                                    varParamsOff++;
                                    varParamsOff = (short) varParamsOff;
                                }
                                varParams[varParamsIdx] = null;
                                entry++;
                            }
                        }
                    }
                }

                if ((formatFlags & 0x40) != 0)
                {
                    elementVisibility = new byte[elementCount];
                    System.arraycopy(data, offset, elementVisibility, 0, elementCount);
                    offset += elementCount;
                }

                short totalParts = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                if (totalParts > 0)
                {
                    if ((formatFlags & 0x100000) != 0)
                        spriteIdsWide = new short[totalParts];
                    else
                        partElementIds = new byte[totalParts];
                    partOffsetX = new short[totalParts];
                    partOffsetY = new short[totalParts];
                    partFlags = new byte[totalParts];
                    for (int j = 0; j < totalParts; j++)
                    {
                        if ((formatFlags & 0x100000) != 0)
                            spriteIdsWide[j] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        else
                            partElementIds[j] = data[offset++];
                        if ((formatFlags & 0x400) != 0)
                        {
                            partOffsetX[j] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                            partOffsetY[j] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        }
                        else
                        {
                            partOffsetX[j] = (short) data[offset++];
                            partOffsetY[j] = (short) data[offset++];
                        }
                        partFlags[j] = data[offset++];
                    }
                }

                if ((formatFlags & 0x8000) != 0)
                {
                    short rectCount = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    if ((formatFlags & 0x400) == 0)
                    {
                        frameBoundsCompact = new byte[rectCount << 2];
                        System.arraycopy(data, offset, frameBoundsCompact, 0, rectCount << 2);
                        offset = (rectCount << 2) + offset;
                    }
                    else
                    {
                        frameBoundsCompactShort = new short[rectCount << 2];
                        int total = rectCount << 2;
                        for (int k = 0; k < total; k++)
                            frameBoundsCompactShort[k] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    }
                }

                short numOfFrames = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                if (numOfFrames > 0)
                {
                    partElementCounts = new byte[numOfFrames];
                    partStartIndex = new short[numOfFrames];
                    if ((formatFlags & 0x8000) != 0)
                        partOffsets = new short[numOfFrames + 1];
                    short rectTotal = 0;
                    for (int k = 0; k < numOfFrames; k++)
                    {
                        partElementCounts[k] = data[offset++];
                        partStartIndex[k] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        if ((formatFlags & 0x8000) != 0)
                        {
                            partOffsets[k] = rectTotal;
                            rectTotal += data[offset++];
                        }
                    }
                    if ((formatFlags & 0x8000) != 0)
                        partOffsets[partOffsets.length - 1] = rectTotal;
                    if ((formatFlags & 0x1000) == 0)
                    {
                        int size = numOfFrames << 2;
                        if ((formatFlags & 0x400) == 0)
                        {
                            frameBounds = new byte[size];
                            for (int k = 0; k < size; k++)
                                frameBounds[k] = data[offset++];
                        }
                        else
                        {
                            frameBoundsShort = new short[size];
                            for (int k = 0; k < size; k++)
                                frameBoundsShort[k] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        }
                    }
                }

                short animParts = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                if (animParts > 0)
                {
                    if ((formatFlags & 0x200000) != 0)
                        partIdsWide = new short[animParts];
                    else
                        partSpriteIds = new byte[animParts];
                    partExtras = new byte[animParts];
                    if ((formatFlags & 0x40000) != 0)
                    {
                        offsetXWide = new short[animParts];
                        offsetYWide = new short[animParts];
                    }
                    else
                    {
                        offsetX = new byte[animParts];
                        offsetY = new byte[animParts];
                    }
                    partTransforms = new byte[animParts];
                    for (int k = 0; k < animParts; k++)
                    {
                        if ((formatFlags & 0x200000) != 0)
                            partIdsWide[k] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        else
                            partSpriteIds[k] = data[offset++];
                        partExtras[k] = data[offset++];
                        if ((formatFlags & 0x40000) != 0)
                        {
                            offsetXWide[k] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                            offsetYWide[k] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        }
                        else
                        {
                            offsetX[k] = data[offset++];
                            offsetY[k] = data[offset++];
                        }
                        partTransforms[k] = data[offset++];
                    }
                }

                short numOfAnims = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                if (numOfAnims > 0)
                {
                    animFrameCounts = new byte[numOfAnims];
                    elementPartStart = new short[numOfAnims];
                    for (int k = 0; k < numOfAnims; k++)
                    {
                        animFrameCounts[k] = data[offset++];
                        elementPartStart[k] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    }
                }

                if (elementCount > 0)
                {
                    if ((formatFlags & 0x1000000) != 0 && offset < data.length)
                    {
                        short pixelFormat = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        byte palettes;
                        if ((formatFlags & 0x40000000) != 0)
                            palettes = data[offset++];
                        else
                            palettes = 1;
                        if (paletteSizes == null)
                            paletteSizes = new int[palettes];
                        for (int m = 0; m < palettes; m++)
                        {
                            frameCount = data[offset++] & 0xff;
                            int numColors = data[offset++] & 0xff;
                            if (numColors == 0)
                                numColors = 256;
                            paletteSizes[m] = numColors;
                            if (decodedPalettes == null)
                                decodedPalettes = new int[palettes][16][];
                            for (int j = 0; j < frameCount; j++)
                            {
                                decodedPalettes[m][j] = new int[numColors];
                                int[] palette = decodedPalettes[m][j];
                                if (pixelFormat == -30584)
                                {
                                    for (int idx = 0; idx < numColors; idx++)
                                    {
                                        int color = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
                                                + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
                                        if ((color & 0xff000000) != 0xff000000)
                                        {
                                            hasTransparency = true;
                                            if ((color & 0xff000000) != 0)
                                                hasSemiTransparency = true;
                                        }
                                        palette[idx] = color;
                                    }
                                }
                                else if (pixelFormat == 17476)
                                {
                                    for (int idx = 0; idx < numColors; idx++)
                                    {
                                        short color = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                                        if ((0xf000 & color) != 61440)
                                        {
                                            hasTransparency = true;
                                            if ((0xf000 & color) != 0)
                                                hasSemiTransparency = true;
                                        }
                                        palette[idx] = color & 0xf | ((0xf000 & color) << 16 | (0xf000 & color) << 12
                                                | (color & 0xf00) << 12 | (color & 0xf00) << 8 | (color & 0xf0) << 8
                                                | (color & 0xf0) << 4 | (color & 0xf) << 4);
                                    }
                                }
                                else if (pixelFormat == 21781)
                                {
                                    for (int idx = 0; idx < numColors; idx++)
                                    {
                                        short color = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                                        int alpha = 0xff000000;
                                        if ((0x8000 & color) != 32768)
                                        {
                                            alpha = 0;
                                            hasTransparency = true;
                                        }
                                        int argb = alpha | (color & 0x7c00) << 9 | (color & 0x3e0) << 6 | (color & 0x1f) << 3;
                                        if (argb == 16253176)
                                            argb = 16711935;
                                        palette[idx] = argb;
                                    }
                                }
                                else if (pixelFormat == 25861)
                                {
                                    for (int idx = 0; idx < numColors; idx++)
                                    {
                                        short color = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                                        int alpha = 0xff000000;
                                        if ((0xffff & color) == 63519)
                                        {
                                            alpha = 0;
                                            hasTransparency = true;
                                        }
                                        int argb = alpha | (0xf800 & color) << 8 | (color & 0x7e0) << 5 | (color & 0x1f) << 3;
                                        if (argb == 16253176)
                                            argb = 16711935;
                                        palette[idx] = argb;
                                    }
                                }
                                else if (pixelFormat == -30712)
                                {
                                    hasSemiTransparency = false;
                                    for (int idx = 0; idx < numColors; idx++)
                                    {
                                        int color = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
                                                + ((data[offset++] & 0xff) << 16);
                                        if (color == 16711935)
                                            hasTransparency = true;
                                        else
                                            color |= 0xff000000;
                                        palette[idx] = color;
                                    }
                                }
                            }
                        }

                        compressionCode = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        if (compressionCode == -22976 || compressionCode == -23978 || compressionCode == -23198)
                        {
                            hasTransparency = true;
                            hasSemiTransparency = true;
                        }
                        if (compressionCode == 25840 || compressionCode == -22976)
                        {
                            if (paletteMask == null)
                            {
                                paletteMask = new int[palettes];
                                paletteShift = new int[palettes];
                            }
                            // Bits needed for a palette index; the remaining bits hold a run length
                            for (int k = 0; k < palettes; k++)
                            {
                                int tmp = paletteSizes[k] - 1;
                                paletteMask[k] = 1;
                                paletteShift[k] = 0;
                                while (tmp != 0)
                                {
                                    tmp >>= 1;
                                    paletteMask[k] <<= 1;
                                    paletteShift[k]++;
                                }
                                paletteMask[k]--;
                            }
                        }

                        if (elementCount > 0)
                        {
                            rawFrameData = new byte[elementCount][];
                            for (int j = 0; j < elementCount; j++)
                            {
                                int rawLen;
                                if ((formatFlags & 0x80) != 0)
                                    rawLen = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
                                            + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
                                else
                                    rawLen = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
                                rawFrameData[j] = new byte[rawLen];
                                System.arraycopy(data, offset, getRawFrame(j), 0, rawLen);
                                offset += rawLen;
                            }
                        }
                    }

                    if ((formatFlags & 0x20000000) != 0)
                    {
                        if ((formatFlags & 0x40000000) != 0)
                        {
                            paletteCount = data[offset++];
                            rawDeltaFrames = new byte[paletteCount][];
                        }
                        else
                        {
                            paletteCount = 1;
                        }
                        paletteSizes = new int[paletteCount];
                        rawFrameData = new byte[paletteCount][];
                        for (int palIdx = 0; palIdx < paletteCount; palIdx++)
                        {
                            if ((formatFlags & 0x40000000) != 0)
                                offset += 4;
                            int rawLen;
                            if ((formatFlags & 0x80) != 0)
                                rawLen = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)
                                        + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
                            else
                                rawLen = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
                            rawFrameData[palIdx] = new byte[rawLen];
                            System.arraycopy(data, offset, rawFrameData[palIdx], 0, rawLen);
                            offset += rawLen;
                            frameCount = data[offset++] & 0xff;
                            int rgbSize = data[offset++] & 0xff;
                            if (rgbSize == 0)
                                rgbSize = 256;
                            // Each palette is an RGB block and an alpha block patched into the embedded image
                            int deltaLen = rgbSize * 3 + 4;
                            int alphaLen = rgbSize + 4;
                            int segmentLen = deltaLen + alphaLen;
                            if ((formatFlags & 0x40000000) != 0)
                            {
                                rawDeltaFrames[palIdx] = new byte[frameCount * segmentLen];
                                System.arraycopy(rawFrameData[palIdx], 41, rawDeltaFrames[palIdx], 0, deltaLen);
                                System.arraycopy(rawFrameData[palIdx], deltaLen + 41 + 8, rawDeltaFrames[palIdx],
                                        deltaLen, alphaLen);
                                System.arraycopy(data, offset, rawDeltaFrames[palIdx], segmentLen,
                                        (frameCount - 1) * segmentLen);
                                offset = (frameCount - 1) * segmentLen + offset;
                            }
                            else
                            {
                                paletteBlob = new byte[frameCount * segmentLen];
                                System.arraycopy(rawFrameData[0], 41, paletteBlob, 0, deltaLen);
                                System.arraycopy(rawFrameData[0], deltaLen + 41 + 8, paletteBlob, deltaLen, alphaLen);
                                System.arraycopy(data, offset, paletteBlob, segmentLen, (frameCount - 1) * segmentLen);
                                offset = (frameCount - 1) * segmentLen + offset;
                                int alphaPos = deltaLen;
                                for (int m = 0; m < frameCount; m++)
                                {
                                    for (int idx = 0; idx < rgbSize; idx++)
                                    {
                                        int alpha = paletteBlob[alphaPos] & 0xff;
                                        if (alpha != 255)
                                        {
                                            hasTransparency = true;
                                            if (alpha != 0)
                                            {
                                                hasSemiTransparency = true;
                                                break;
                                            }
                                        }
                                        alphaPos++;
                                    }
                                    alphaPos += deltaLen + 4;
                                }
                            }
                            paletteSizes[palIdx] = rgbSize;
                        }
                    }

                    if ((formatFlags & 0x1000) != 0)
                    {
                        int elemCount = getElementCount();
                        if (elemCount > 0)
                        {
                            int v = 0;
                            if ((formatFlags & 0x400) == 0 && (storageFlags & 4) == 0)
                            {
                                frameBounds = new byte[elemCount << 2];
                                for (int m = 0; m < elemCount; m++)
                                {
                                    computeFrameBounds(tempRect, m, 0, 0);
                                    frameBounds[v++] = (byte) tempRect[0];
                                    frameBounds[v++] = (byte) tempRect[1];
                                    frameBounds[v++] = (byte) (tempRect[2] - tempRect[0]);
                                    frameBounds[v++] = (byte) (tempRect[3] - tempRect[1]);
                                }
                            }
                            else
                            {
                                frameBoundsShort = new short[elemCount << 2];
                                for (int m = 0; m < elemCount; m++)
                                {
                                    computeFrameBounds(tempRect, m, 0, 0);
                                    frameBoundsShort[v++] = (short) tempRect[0];
                                    frameBoundsShort[v++] = (short) tempRect[1];
                                    frameBoundsShort[v++] = (short) (tempRect[2] - tempRect[0]);
                                    frameBoundsShort[v++] = (short) (tempRect[3] - tempRect[1]);
                                }
                            }
                        }
                    }
                    else if ((storageFlags & 4) != 0)
                    {
                        storageFlags &= ~4;
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    final void setPageColors(int[] colors)
    {
        if (useBitmapFont)
        {
            pageColors = colors;
            frameCount = pageColors.length >> 1;
        }
    }

    final void getFrameRect(int[] rect, int frame, int flags)
    {
        computeBounds(rect, frame, 0, 0, flags, false);
    }

    final void computeElementBounds(int[] rect, int anim, int frame, int transform)
    {
        int flags = partTransforms[elementPartStart[anim] + frame] & 0xf;
        if ((transform & 1) != 0)
            flags = flipXMap[flags & 7] | flags & ~7;
        if ((transform & 2) != 0)
            flags = flipYMap[flags & 7] | flags & ~7;
        if ((transform & 4) != 0)
            flags = rotateMap[flags & 7] | flags & ~7;
        int sid = getElementId(anim, frame);
        int ox = elementOffsetX(elementPartStart[anim] + frame);
        int oy = getElementOffsetY(anim, frame);
        if ((transform & 1) != 0)
            ox = -ox;
        if ((transform & 2) != 0)
            oy = -oy;
        int dx;
        if ((transform & 4) != 0)
        {
            dx = -oy;
            oy = ox;
        }
        else
        {
            dx = ox;
        }
        computeBounds(rect, sid, dx, oy, flags, false);
    }

    final int getFrameBoundsY(int frame)
    {
        return (formatFlags & 0x400) == 0 && (storageFlags & 4) == 0 ? (int) frameBounds[(frame << 2) + 1]
                : (int) frameBoundsShort[(frame << 2) + 1];
    }

    final int partCount(int frame)
    {
        return partOffsets == null ? 0 : partOffsets[frame + 1] - partOffsets[frame];
    }

    final int getFontHeight()
    {
        return scalePercent >= 0 ? fontHeight * scalePercent >> 8 : fontHeight;
    }

    final void setActiveSlot(int slotIndex)
    {
        activeSlot = slotIndex;
        if ((storageFlags & 1) != 0)
        {
            if (intFrameCache == null)
            {
                intFrameCache = new int[frameCount][][];
                for (int k = 0; k < frameCount; k++)
                    intFrameCache[k] = new int[elementCount][];
            }
        }
        else
        {
            if (frameImageCache == null)
            {
                frameImageCache = new FrameImage[frameCount][];
                for (int k = 0; k < frameCount; k++)
                    frameImageCache[k] = new FrameImage[elementCount];
            }
        }
    }

    final void drawFrameAlpha(GraphicsContext dst, int frame, int x, int y, int flags, int alpha)
    {
        CanvasState.enableEffect(12);
        CanvasState.effectParams[12][1] = alpha;
        drawElementGroup(dst, frame, x, y, flags);
        CanvasState.disableEffect(12);
    }

    final int getLineHeight()
    {
        return scalePercent >= 0 ? fontHeight * scalePercent >> 8 : fontHeight;
    }

    // Draws one element: a vector shape, or a decoded (and possibly cached) image
    final void drawModule(GraphicsContext g, int element, int x, int y, int flags, int width, int height)
    {
        tempRect[0] = width;
        tempRect[1] = height;
        int[] size = tempRect;
        if (drawMode == 3)
        {
            elementVisibility[element] |= (byte) (1 << (flags & 7));
            return;
        }
        int w0 = size[0];
        int h0 = size[1];
        int drawW;
        int drawH;
        if ((flags & 4) != 0)
        {
            drawH = w0;
            drawW = h0;
        }
        else
        {
            drawH = h0;
            drawW = w0;
        }
        if (getElementType(element) != 0 && g != null)
        {
            if (CanvasState.isEffectActive(13))
            {
                int sx = CanvasState.getScalePercentX();
                int sy = CanvasState.getScalePercentY();
                drawW = drawW * sx / 100;
                drawH = drawH * sy / 100;
            }
            else if (CanvasState.isEffectActive(17))
            {
                int sx = CanvasState.getStretchPercentX();
                int sy = CanvasState.getStretchPercentY();
                drawW = drawW * sx / 100;
                drawH = drawH * sy / 100;
            }
            if (CanvasState.isEffectActive(9))
                g.setColor(CanvasState.transformColor(elementColors[element]));
            else
                g.setColor(elementColors[element]);
            switch (elementTypes[element])
            {
            case 1:
                drawW--;
                drawH--;
                if (CanvasState.isEffectActive(12))
                {
                    int alpha = CanvasState.effectParams[12][1];
                    CanvasState.drawRectArgb(g, x, y, drawW, drawH, elementColors[element] & 0xffffff | alpha << 24);
                    break;
                }
                CanvasState.drawRect(g, x, y, drawW, drawH);
                break;
            case 2:
                if ((elementColors[element] & ~0xffffff) != 0xff000000 && (elementColors[element] & ~0xffffff) != 0)
                {
                    if (CanvasState.isEffectActive(9))
                    {
                        CanvasState.setArgbColor(CanvasState.transformColor(elementColors[element]));
                        CanvasState.fillRectArgb(g, x, y, drawW, drawH);
                        break;
                    }
                    CanvasState.setArgbColor(elementColors[element]);
                    CanvasState.fillRectArgb(g, x, y, drawW, drawH);
                    break;
                }
                if (CanvasState.isEffectActive(12))
                {
                    CanvasState.setArgbColor(CanvasState.effectParams[12][1] << 24 | elementColors[element] & 0xffffff);
                    CanvasState.fillRectArgb(g, x, y, drawW, drawH);
                    break;
                }
                CanvasState.fillRect(g, x, y, drawW, drawH);
                break;
            case 3:
            case 4:
            {
                int paramOffset = findParamOffset(element);
                if (paramOffset != -1)
                {
                    int startAngle = transformArgs[paramOffset];
                    int arcAngle = transformArgs[paramOffset + 1];
                    if ((flags & 1) != 0)
                        startAngle = 90 - startAngle;
                    if ((flags & 2) != 0)
                    {
                        startAngle = -startAngle;
                        arcAngle = -arcAngle;
                    }
                    if ((flags & 4) != 0)
                        startAngle -= 90;
                    if (elementTypes[element] == 3)
                    {
                        CanvasState.fillArc(g, x, y, drawW, drawH, startAngle, arcAngle);
                        break;
                    }
                    CanvasState.drawArc(g, x, y, drawW, drawH, startAngle, arcAngle);
                }
                break;
            }
            case 6:
            case 7:
            {
                int paramOffset = findParamOffset(element);
                if (paramOffset != -1)
                {
                    int x1 = transformArgs[paramOffset];
                    int y1 = transformArgs[paramOffset + 1];
                    int x2 = transformArgs[paramOffset + 2];
                    int y2 = transformArgs[paramOffset + 3];
                    int originX;
                    if ((flags & 1) != 0)
                    {
                        x1 = -x1;
                        x2 = -x2;
                        originX = x + (Math.abs(x1) > Math.abs(x2) ? Math.abs(x1) : Math.abs(x2));
                    }
                    else
                    {
                        originX = x;
                    }
                    int originY;
                    if ((flags & 2) != 0)
                    {
                        y1 = -y1;
                        y2 = -y2;
                        originY = y + (Math.abs(y1) > Math.abs(y2) ? Math.abs(y1) : Math.abs(y2));
                    }
                    else
                    {
                        originY = y;
                    }
                    int baseY;
                    int secondX;
                    if ((flags & 4) != 0)
                    {
                        int extent = Math.abs(y1) > Math.abs(y2) ? Math.abs(y1) : Math.abs(y2);
                        baseY = originX - x + y;
                        secondX = -y2;
                        y2 = x2;
                        originX = x - (originY - y) + extent;
                        int oldX1 = x1;
                        x1 = -y1;
                        y1 = oldX1;
                    }
                    else
                    {
                        baseY = originY;
                        secondX = x2;
                    }
                    if (elementTypes[element] == 6)
                    {
                        CanvasState.drawLine(g, originX, baseY, originX + x1, baseY + y1);
                        CanvasState.drawLine(g, x1 + originX, y1 + baseY, originX + secondX, baseY + y2);
                        CanvasState.drawLine(g, originX, baseY, originX + secondX, y2 + baseY);
                        break;
                    }
                    CanvasState.fillTriangle(g, originX, baseY, x1 + originX, y1 + baseY, secondX + originX, baseY + y2);
                }
                break;
            }
            case 8:
            {
                int lineX1 = x + drawW;
                int lineY1 = y + drawH;
                int lineX2;
                int lineY2 = y;
                if ((flags & 1) != 0)
                {
                    lineX2 = lineX1;
                    lineX1 = x;
                }
                else
                {
                    lineX2 = x;
                }
                if ((flags & 2) == 0)
                {
                    lineY2 = lineY1;
                    lineY1 = y;
                }
                if ((flags & 4) == 0)
                {
                    int tmp = lineX1;
                    lineX1 = lineX2;
                    lineX2 = tmp;
                }
                CanvasState.drawLine(g, lineX1, lineY1, lineX2, lineY2);
                break;
            }
            case 9:
            {
                int paramOffset = findParamOffset(element);
                if (paramOffset != -1)
                {
                    int colorA = elementColors[element];
                    int colorB = transformArgs[paramOffset] & 0xffff | transformArgs[paramOffset + 1] << 16 & ~0xffff;
                    short direction = transformArgs[paramOffset + 2];
                    int otherColor;
                    if ((flags & 1) != 0 && direction < 2)
                    {
                        otherColor = colorB;
                    }
                    else
                    {
                        otherColor = colorA;
                        colorA = colorB;
                    }
                    int startColor;
                    if ((flags & 2) != 0 && direction > 1)
                    {
                        startColor = colorA;
                    }
                    else
                    {
                        startColor = otherColor;
                        otherColor = colorA;
                    }
                    int mode;
                    if (direction == 0)
                        mode = 4;
                    else if (direction == 1)
                        mode = 8;
                    else if (direction == 2)
                        mode = 16;
                    else
                        mode = 32;
                    if ((flags & 4) != 0)
                    {
                        if (mode == 4)
                            mode = 16;
                        else if (mode == 8)
                            mode = 32;
                        else if (mode == 16)
                            mode = 8;
                        else if (mode == 32)
                            mode = 4;
                    }
                    CanvasState.fillGradientRect(g, x, y, drawW, drawH, startColor, otherColor, mode);
                }
                break;
            }
            default:
                break;
            }
        }
        else if (drawMode == 1)
        {
            if (getElementType(element) == 5)
            {
                x -= drawW >> 1;
                y -= drawH >> 1;
            }
            if (x < boundsLeft)
                boundsLeft = x;
            if (y < boundsTop)
                boundsTop = y;
            if (x + drawW > boundsRight)
                boundsRight = drawW + x;
            if (y + drawH > boundsBottom)
                boundsBottom = drawH + y;
        }
        else if (drawW > 0 && drawH > 0)
        {
            if (CanvasState.isClipEnabled(g))
            {
                int clipX = CanvasState.getClipX(g);
                int clipY = CanvasState.getClipY(g);
                int clipW = CanvasState.getClipWidth(g);
                int clipH = CanvasState.getClipHeight(g);
                boolean checkClip = true;
                int scaledW = drawW;
                int scaledH = drawH;
                if (CanvasState.isEffectActive(13))
                {
                    int sx = CanvasState.getScalePercentX();
                    int sy = CanvasState.getScalePercentY();
                    scaledW = sx * drawW / 100;
                    scaledH = drawH * sy / 100;
                }
                else if (CanvasState.isEffectActive(17))
                {
                    int sx = CanvasState.getStretchPercentX();
                    int sy = CanvasState.getStretchPercentY();
                    scaledW = sx * drawW / 100;
                    scaledH = drawH * sy / 100;
                }
                else if (CanvasState.isEffectActive(15))
                {
                    checkClip = false;
                }
                if (checkClip && (scaledW + x < clipX || scaledH + y < clipY || x >= clipX + clipW || y >= clipY + clipH))
                    return;
            }

            int regionW;
            int regionH;
            int outW = width;
            int outH = height;
            FrameImage image = null;
            if ((formatFlags & 0x20000000) != 0)
            {
                if ((flags & 4) != 0)
                {
                    regionW = drawH;
                    regionH = drawW;
                }
                else
                {
                    regionW = drawW;
                    regionH = drawH;
                }
                if ((storageFlags & 1) == 0)
                {
                    if (frameImageCache == null || frameImageCache[currentIndex] == null)
                        fillFrameCache(currentIndex, 0, 0);
                    short tempx = 0;
                    short tempy = 0;
                    if ((formatFlags & 0x20) != 0)
                    {
                        tempx = frameOffsetX[element];
                        tempy = frameOffsetY[element];
                    }
                    int group = getElementGroup(element);
                    image = frameImageCache[currentIndex][group];
                    if ((CanvasState.activeEffects & 0x3f7e0) != 0)
                    {
                        boolean isTrans = hasTransparency;
                        int[] srcImage = getScratchBuffer(null);
                        CanvasState.getImagePixels(image, srcImage, 0, regionW, tempx, tempy, regionW, regionH);
                        int[] result = CanvasState.applyEffects(g, srcImage, x, y, width, height, flags, isTrans,
                                hasSemiTransparency, true);
                        if (result == null)
                            return;
                        x = CanvasState.resultX;
                        y = CanvasState.resultY;
                        outW = CanvasState.resultWidth;
                        regionH = CanvasState.resultHeight;
                        CanvasState.drawRgb(g, result, 0, outW, x, y, outW, regionH, isTrans, 0);
                        regionW = outW;
                        outH = regionH;
                        flags = 0;
                    }
                    else if (image != null)
                    {
                        CanvasState.drawRegion(g, image, tempx, tempy, regionW, regionH, swapAxesMap[flags & 7], x, y);
                    }
                }
                else
                {
                    if (intFrameCache == null || intFrameCache[currentIndex] == null)
                        fillFrameCache(currentIndex, 0, 0);
                    if (intFrameCache[currentIndex][0] != null)
                    {
                        int[] srcImage = intFrameCache[currentIndex][0];
                        CanvasState.drawRgb(g, srcImage, 0, regionW, x, y, regionW, regionH, hasTransparency, 0);
                    }
                    image = null;
                }
            }
            else
            {
                regionW = drawW;
                regionH = drawH;
            }

            // Elements decoded on demand, from the caches when possible
            if ((formatFlags & 0x1000008) != 0)
            {
                if (frameImageCache != null && frameImageCache[currentIndex] != null)
                    image = frameImageCache[currentIndex][element];
                int[] srcImage;
                if (intFrameCache != null && intFrameCache[currentIndex] != null)
                    srcImage = intFrameCache[currentIndex][element];
                else
                    srcImage = null;
                boolean isTrans = hasTransparency;
                if ((storageFlags & 1) != 0)
                {
                    if (srcImage == null)
                        srcImage = decodeFrameImage(element);
                    if ((CanvasState.activeEffects & 0x3f7e0) != 0)
                    {
                        srcImage = CanvasState.applyEffects(g, srcImage, x, y, outW, outH, flags, isTrans,
                                hasSemiTransparency, true);
                        if (srcImage == null)
                            return;
                        isTrans = CanvasState.resultHasAlpha;
                        flags = 0;
                        x = CanvasState.resultX;
                        y = CanvasState.resultY;
                        outW = CanvasState.resultWidth;
                        outH = CanvasState.resultHeight;
                    }
                    if (srcImage != null)
                        CanvasState.drawRgb(g, srcImage, 0, outW, x, y, outW, outH, isTrans, flags);
                }
                else
                {
                    if (image == null)
                    {
                        if (srcImage == null)
                            srcImage = decodeFrameImage(element);
                        if (srcImage == null)
                            return;
                        if ((CanvasState.activeEffects & 0x3f7e0) != 0)
                        {
                            if ((CanvasState.activeEffects & 0x3f7e0) != 0)
                            {
                                int[] result = CanvasState.applyEffects(g, srcImage, x, y, outW, outH, flags, isTrans,
                                        hasSemiTransparency, true);
                                if (result != null)
                                    CanvasState.drawRgb(g, result, 0, CanvasState.resultWidth, CanvasState.resultX,
                                            CanvasState.resultY, CanvasState.resultWidth, CanvasState.resultHeight,
                                            CanvasState.resultHasAlpha, 0);
                                return;
                            }
                            if (activeSlot >= 0)
                            {
                                if (frameImageCache == null)
                                {
                                    frameImageCache = new FrameImage[frameCount][];
                                    for (int k = 0; k < frameCount; k++)
                                        frameImageCache[k] = new FrameImage[elementCount];
                                }
                                FrameImage created;
                                if ((flags & 4) != 0)
                                    created = CanvasState.createRgbImage(srcImage, regionH, regionW, hasTransparency);
                                else
                                    created = CanvasState.createRgbImage(srcImage, regionW, regionH, hasTransparency);
                                storeCachedFrame(element, created);
                                if (created != null)
                                {
                                    if (swapAxesMap[flags & 7] == 0)
                                    {
                                        CanvasState.drawImage(g, created, x, y);
                                        return;
                                    }
                                    if ((flags & 4) != 0)
                                    {
                                        CanvasState.drawRegion(g, created, 0, 0, regionH, regionW, swapAxesMap[flags & 7], x, y);
                                        return;
                                    }
                                    CanvasState.drawRegion(g, created, 0, 0, regionW, regionH, swapAxesMap[flags & 7], x, y);
                                }
                                return;
                            }
                            CanvasState.drawRgb(g, srcImage, 0, outW, x, y, outW, outH, isTrans, flags);
                            return;
                        }
                        if ((flags & 4) != 0)
                            image = CanvasState.createRgbImage(srcImage, regionH, regionW, hasTransparency);
                        else
                            image = CanvasState.createRgbImage(srcImage, regionW, regionH, hasTransparency);
                    }
                    if ((CanvasState.activeEffects & 0x3f7e0) != 0)
                    {
                        int[] result = CanvasState.applyEffectsToImage(g, image, x, y, outW, outH, flags, isTrans,
                                hasSemiTransparency);
                        if (result != null)
                            CanvasState.drawRgb(g, result, 0, CanvasState.resultWidth, CanvasState.resultX,
                                    CanvasState.resultY, CanvasState.resultWidth, CanvasState.resultHeight,
                                    CanvasState.resultHasAlpha, 0);
                    }
                    else
                    {
                        storeCachedFrame(element, image);
                        if (image != null)
                        {
                            if (swapAxesMap[flags & 7] == 0)
                                CanvasState.drawImage(g, image, x, y);
                            else
                                CanvasState.drawRegion(g, image, 0, 0, width, height, swapAxesMap[flags & 7], x, y);
                        }
                    }
                }
            }
        }
    }

    final void enableLetterSpacing()
    {
        letterSpacing = 1;
    }

    final int getCurrentIndex()
    {
        return currentIndex;
    }

    final int getFrameDuration(int anim, int frame)
    {
        return partExtras[elementPartStart[anim] + frame] & 0xff;
    }

    final void setCurrentIndex(int newIndex)
    {
        if (newIndex < frameCount && newIndex >= 0)
        {
            this.currentIndex = newIndex;
            if (useBitmapFont && bitmapFont != null && pageColors != null && (newIndex << 1) + 1 < pageColors.length)
            {
                bitmapFont.setPage(this.currentIndex);
                bitmapFont.setFillColor(pageColors[newIndex << 1]);
                bitmapFont.setStrokeColor(pageColors[(newIndex << 1) + 1]);
            }
        }
    }

    final void removeFrameCache(int frameIndex)
    {
        if (frameIndex < 0 || frameIndex >= frameCount)
            return;

        int k = elementCount;
        while (--k >= 0)
            clearFrameCell(frameIndex, k);
    }

    final void drawElementGroup(GraphicsContext dst, int frame, int x, int y, int flags)
    {
        paintFrame(dst, frame, x, y, flags);
    }

    final void paintFrame(GraphicsContext dst, int frame, int x, int y, int flags)
    {
        int count = partElementCounts[frame] & 0xff;
        if (count > 0)
        {
            for (int part = 0; part < count; part++)
            {
                int index = partStartIndex[frame] + part;
                int partFlag = partFlags[index] & 0xff;
                int id;
                if ((formatFlags & 0x100000) != 0)
                    id = spriteIdsWide[index];
                else
                    id = partElementIds[index] & 0xff;
                int w = 0;
                int h = 0;
                if ((partFlag & 0x10) == 0)
                {
                    w = spriteWidth(id);
                    h = spriteHeight(id);
                }
                int ox = partOffsetX[index];
                int oy = partOffsetY[index];
                int spanH;
                int spanW;
                if ((partFlag & 4) != 0)
                {
                    spanH = w;
                    spanW = h;
                }
                else
                {
                    spanH = h;
                    spanW = w;
                }
                if ((flags & 1) != 0)
                {
                    partFlag = partFlag & ~7 | flipXMap[partFlag & 7];
                    ox = -ox - spanW;
                }
                if ((flags & 2) != 0)
                {
                    partFlag = partFlag & ~7 | flipYMap[partFlag & 7];
                    oy = -oy - spanH;
                }
                int dx;
                int dy;
                if ((flags & 4) != 0)
                {
                    partFlag = partFlag & ~7 | rotateMap[partFlag & 7];
                    dx = -oy - spanH;
                    dy = ox;
                }
                else
                {
                    dx = ox;
                    dy = oy;
                }
                if (CanvasState.isEffectActive(13) && drawMode != 1)
                {
                    int sx = CanvasState.getScalePercentX();
                    int sy = CanvasState.getScalePercentY();
                    dx = dx * sx / 100;
                    dy = dy * sy / 100;
                }
                else if (CanvasState.isEffectActive(17) && drawMode != 1)
                {
                    int sx = CanvasState.getStretchPercentX();
                    int sy = CanvasState.getStretchPercentY();
                    dx = dx * sx / 100;
                    dy = dy * sy / 100;
                }
                int drawX = x + dx;
                int drawY = y + dy;
                // Flag 0x10 marks a nested frame instead of an element
                if ((partFlag & 0x10) != 0)
                    drawElementGroup(dst, id, drawX, drawY, partFlag & 0xf);
                else
                    drawModule(dst, id, drawX, drawY, partFlag & 0xf, w, h);
            }
        }
    }

    final int getAnimFrameCount(int anim)
    {
        return animFrameCounts[anim] & 0xff;
    }

    final int getFrameWidth(int frame)
    {
        return (formatFlags & 0x400) == 0 && (storageFlags & 4) == 0 ? frameBounds[(frame << 2) + 2] & 0xff
                : frameBoundsShort[(frame << 2) + 2] & 0xffff;
    }

    final int getFrameHeight(int frame)
    {
        return (formatFlags & 0x400) == 0 && (storageFlags & 4) == 0 ? frameBounds[(frame << 2) + 3] & 0xff
                : frameBoundsShort[(frame << 2) + 3] & 0xffff;
    }

    final int getElementOffsetY(int frame, int element)
    {
        return getPartOffsetY(elementPartStart[frame] + element);
    }

    final int getElementId(int frame, int element)
    {
        int idx = elementPartStart[frame] + element;
        return (formatFlags & 0x200000) != 0 ? (int) partIdsWide[idx] : partSpriteIds[idx] & 0xff;
    }

    // Builds the image cache of a palette, either copied from another palette or decoded
    final void fillFrameCache(int palette, int lastElement, int sourcePalette)
    {
        if ((storageFlags & 1) != 0)
        {
            if (intFrameCache == null)
                intFrameCache = new int[frameCount][][];
            if (intFrameCache[palette] == null)
                intFrameCache[palette] = new int[elementCount][];
        }
        else
        {
            if (frameImageCache == null)
                frameImageCache = new FrameImage[frameCount][];
            if (frameImageCache[palette] == null)
                frameImageCache[palette] = new FrameImage[elementCount];
        }
        if (elementCount != 0)
        {
            if (lastElement == -1)
                lastElement = elementCount - 1;
            if ((formatFlags & 0x1000008) != 0)
            {
                if (sourcePalette >= 0)
                {
                    for (int e = 0; e <= lastElement; e++)
                    {
                        if ((storageFlags & 1) != 0)
                            intFrameCache[palette][e] = intFrameCache[sourcePalette][e];
                        else
                            frameImageCache[palette][e] = frameImageCache[sourcePalette][e];
                    }
                }
                else
                {
                    int previousIndex = currentIndex;
                    currentIndex = palette;
                    for (int e = 0; e <= lastElement; e++)
                    {
                        if ((elementVisibility == null || elementVisibility[e] != 0) && getElementType(e) == 0)
                        {
                            int w = spriteWidth(e);
                            int h = spriteHeight(e);
                            if (w > 0 && h > 0)
                            {
                                int[] pixels = decodeFrameImage(e);
                                if (pixels != null)
                                {
                                    if ((CanvasState.activeEffects & 0x3f7e0) != 0)
                                    {
                                        pixels = CanvasState.applyEffects(null, pixels, 0, 0, w, h, 0, hasTransparency,
                                                hasSemiTransparency, false);
                                        w = CanvasState.resultWidth;
                                        h = CanvasState.resultHeight;
                                    }
                                    int pixelCount = w * h;
                                    if ((storageFlags & 1) == 0)
                                    {
                                        boolean hasAlpha = false;
                                        for (int p = 0; p < pixelCount; p++)
                                        {
                                            if ((pixels[p] & ~0xffffff) != 0xff000000)
                                            {
                                                hasAlpha = true;
                                                break;
                                            }
                                        }
                                        frameImageCache[palette][e] = CanvasState.createRgbImage(pixels, w, h, hasAlpha);
                                        continue;
                                    }
                                    if (intFrameCache[palette][e] == null || intFrameCache[palette][e].length != pixelCount)
                                        intFrameCache[palette][e] = new int[pixelCount];
                                    System.arraycopy(pixels, 0, intFrameCache[palette][e], 0, pixelCount);
                                }
                            }
                        }
                    }
                    currentIndex = previousIndex;
                }
            }
            if ((formatFlags & 0x20000000) != 0)
            {
                try
                {
                    if ((storageFlags & 1) != 0)
                    {
                        if (intFrameCache[palette] == null)
                            intFrameCache[palette] = new int[1][];
                    }
                    else if (frameImageCache[palette] == null)
                    {
                        if ((formatFlags & 0x40000000) != 0)
                            frameImageCache[palette] = new FrameImage[paletteCount];
                        else
                            frameImageCache[palette] = new FrameImage[1];
                    }
                    byte[] image = getRawFrame(0);
                    // Patch the palette's RGB and alpha blocks into the embedded image data
                    if ((formatFlags & 0x40000000) != 0)
                    {
                        for (int pal = 0; pal < paletteCount; pal++)
                        {
                            int colorLen = paletteSizes[pal] * 3 + 4;
                            int alphaLen = paletteSizes[pal] + 4;
                            System.arraycopy(rawDeltaFrames[pal], (colorLen + alphaLen) * palette, rawFrameData[pal], 41, colorLen);
                            System.arraycopy(rawDeltaFrames[pal], (colorLen + alphaLen) * palette + colorLen, rawFrameData[pal],
                                    colorLen + 41 + 8, alphaLen);
                        }
                    }
                    else
                    {
                        int colorLen = paletteSizes[0] * 3 + 4;
                        int alphaLen = paletteSizes[0] + 4;
                        System.arraycopy(paletteBlob, (colorLen + alphaLen) * palette, image, 41, colorLen);
                        System.arraycopy(paletteBlob, (colorLen + alphaLen) * palette + colorLen, image, colorLen + 41 + 8,
                                alphaLen);
                    }
                    if ((storageFlags & 1) != 0)
                    {
                        FrameImage decoded = CanvasState.createImage(image, image.length);
                        int w = decoded.state.getWidth(), h = decoded.state.getHeight();
                        intFrameCache[palette][0] = new int[w * h];
                        CanvasState.getImagePixels(decoded, intFrameCache[palette][0], 0, w, 0, 0, w, h);
                    }
                    else if ((formatFlags & 0x40000000) != 0)
                    {
                        for (int pal = 0; pal < paletteCount; pal++)
                            frameImageCache[palette][pal] = CanvasState.createImage(rawFrameData[pal], rawFrameData[pal].length);
                    }
                    else
                    {
                        frameImageCache[palette][0] = CanvasState.createImage(image, image.length);
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
    }
}
