package com.solsatra.android.GAND.GloftOTSP.S800x480;

import app.platform.ui.Graphics;
import app.platform.ui.Image;

public final class SpriteFont {
    /** Reusable pixel decode buffer */
    static int[] pixelBuffer;
    private static int[] altPixelBuffer;

    // Caching: up to 4 slots, each a FIFO of (page << 10 | frame) keys
    private static short[][] cacheEntries;
    private static int[] cacheNext;
    private static int[] cacheSizes;
    private static SpriteFont[][] cacheOwners;

    /** Saved page for restoring after inline page switches */
    private static int savedPage;
    /** Set by measureText: widest line */
    static int maxLineWidth;
    /** Set by measureText: total height */
    static int measureY;
    private static short[] layoutBuffer;
    private static int boundLeft;
    private static int boundTop;
    private static int boundRight;
    private static int boundBottom;
    private static int rangeStart = -1;
    private static int rangeEnd = -1;
    private static int rangeLimit = -1;
    private static int measureMode = 0;

    static int screenWidth = 800;
    static int screenHeight = 480;
    static int effectMode = 0;

    // Maps sprite transform flags to image transforms
    private static int[] rotationTable = {0, 2, 1, 3, 5, 7, 4, 6};
    private static int[] flipXTable = {1, 0, 3, 2, 6, 7, 4, 5};
    private static int[] flipYTable = {2, 3, 0, 1, 5, 4, 7, 6};
    private static int[] transposeTable = {4, 5, 6, 7, 3, 2, 1, 0};
    private static int[] tmpPoint = new int[4];
    private static boolean gcOnLoad = true;
    static char separatorChar = '|';

    private int[] pageRanges;
    private int frameCount;
    private short[] frameWidths;
    private short[] frameHeights;
    private short[] shapeParams;
    private short[] shapeLookup;
    private byte[] partCounts;
    private short[] partOffsets;
    private byte[] frameRects8;
    private short[] frameRects16;
    private byte[] partRects8;
    private short[] partRects16;
    private short[] lineOffsets;
    private byte[] partModules8;
    private short[] partModules16;
    private byte[] partFlags;
    private short[] partXs;
    private short[] partYs;
    private byte[] animFrameCounts;
    private short[] animStarts;
    private byte[] animFrameIds8;
    private BitmapFont glyphRenderer;
    private int clipHeight;
    private int lineHeight;
    int lineStep;
    private int letterSpacing;
    private int spaceWidth;
    private int baseX;
    private short[][] charCodeTable;
    private short charCodeTableSize;
    private byte[] frameTypes;
    private byte[] frameBanks;
    private int[] frameColors;
    private short[] animFrameIds16;
    private byte[] frameFlags;
    private short[] frameXs16;
    private short[] frameYs16;
    private byte[] frameXs8;
    private byte[] frameYs8;
    private byte[] frameAnchors;
    private byte[] pixelData;
    private int[] pixelOffsets;
    private int formatFlags;
    private int[][][] palettes;
    int pageCount;       // Number of palette pages
    private int[] paletteSizes;
    private int currentPage;
    private boolean hasAlpha;
    private boolean hasPartialAlpha;
    int storageFlags;    // bit 0 = raw pixels in cache
    private short compression;
    private int[] decodeMasks;
    private int[] decodeShifts;
    private int[][][] rawPixelPages;
    private Image[][] imagePages;
    private int activeCacheSlot = -1;
    private boolean useFontDriver = false;
    private boolean underlined = false;
    private boolean raised = false;
    private int fontScale = -1;
    private int pendingPage = -1;

    static void allocateCacheSlot(int slot, int size) {
        cacheSizes[slot] = size;
        cacheEntries[slot] = new short[size];
        cacheOwners[slot] = new SpriteFont[size];
        for (int i = 0; i < cacheEntries[slot].length; i++) {
            cacheEntries[slot][i] = -1;
        }
    }

    private final void storeCachedImage(int imageIndex, Object imageData) {
        if (activeCacheSlot < 0) return;

        // Check if image is already cached
        boolean isCached = false;
        if ((storageFlags & 1) != 0) {
            isCached = rawPixelPages[currentPage][imageIndex] != null;
        } else {
            isCached = imagePages[currentPage][imageIndex] != null;
        }
        if (isCached) return;

        // Evict oldest entry in this cache slot (FIFO eviction)
        int evictIndex = cacheNext[activeCacheSlot];
        short evictKey = cacheEntries[activeCacheSlot][evictIndex];
        int evictPage = evictKey >> 10;
        int evictItem = evictKey & 0x3FF;

        if (evictKey >= 0) {
            SpriteFont evictOwner = cacheOwners[activeCacheSlot][evictIndex];
            if (evictOwner != null) {
                if ((storageFlags & 1) != 0) {
                    evictOwner.rawPixelPages[evictPage][evictItem] = null;
                } else {
                    evictOwner.imagePages[evictPage][evictItem] = null;
                }
            }
        }

        short newKey = (short) ((imageIndex & 0x3FF) + (currentPage << 10));
        cacheEntries[activeCacheSlot][evictIndex] = newKey;
        cacheOwners[activeCacheSlot][evictIndex] = this;

        // Advance to next slot (circular)
        cacheNext[activeCacheSlot] = (cacheNext[activeCacheSlot] + 1) % cacheSizes[activeCacheSlot];

        if ((storageFlags & 1) != 0) {
            if (rawPixelPages[currentPage][imageIndex] == null ||
                    rawPixelPages[currentPage][imageIndex].length != 0) {
                rawPixelPages[currentPage][imageIndex] = new int[0];
            }
            System.arraycopy((int[]) imageData, 0, rawPixelPages[currentPage][imageIndex], 0, 0);
        } else {
            imagePages[currentPage][imageIndex] = (Image) imageData;
        }
    }

    private void drawTextLine(Graphics g, String text, int x, int y, int anchor, boolean saveRestore) {
        if (text == null) return;
        if (fontScale >= 0) {
            y += baseX * fontScale >> 8;
        } else {
            y += baseX;
        }

        char[] charArray = null;
        boolean isString = (text != null);
        measureText(text, null);

        if ((anchor & 0x2b) != 0) {
            if ((anchor & 8) != 0) {
                x -= maxLineWidth;
            } else if ((anchor & 1) != 0) {
                x -= maxLineWidth >> 1;
            }
            if ((anchor & 0x20) != 0) {
                y -= measureY;
            } else if ((anchor & 2) != 0) {
                y -= measureY >> 1;
            }
        }

        if (saveRestore) savedPage = currentPage;
        int i = (rangeStart >= 0) ? rangeStart : 0;
        int endPos = isString
                ? (rangeEnd >= 0 ? rangeEnd : text.length())
                : (rangeEnd >= 0 ? rangeEnd : charArray.length);
        int charCount = (rangeLimit >= 0 && endPos > rangeLimit) ? rangeLimit : endPos;

        int xPos = x;
        for (; i < charCount; i++) {
            char charCode = isString ? text.charAt(i) : charArray[i];
            if (charCode == '\\') {
                char nextChar = isString ? text.charAt(++i) : charArray[++i];
                if (nextChar == '_') {
                    underlined = !underlined;
                } else if (nextChar == '^') {
                    raised = !raised;
                } else {
                    setPage((nextChar & 0xFF) - '0');
                }
            } else {
                boolean isSpaceVariant = useFontDriver && charCode == separatorChar || charCode == separatorChar;
                if (!isSpaceVariant) {
                    int glyphIndex;
                    if (charCode <= ' ') {
                        if (charCode == ' ') {
                            if (underlined) {
                                if (useFontDriver) {
                                    int fillWidth = ((getSpaceWidth() - charAdvance(95)) >> 1) + xPos;
                                    glyphRenderer.drawChar(g, '_', fillWidth, y);
                                } else {
                                    int underscore = mapChar(95);
                                    drawPart(g, underscore, xPos + ((getSpaceWidth() - charAdvance(underscore)) >> 1), y, 0, 0, 0);
                                }
                            }
                            xPos += getSpaceWidth();
                            continue;
                        }
                        if (charCode == '\n') {
                            y += getLineStep() + getLineSpacing();
                            xPos = x;
                            continue;
                        }
                        if (charCode == '\u0001') {
                            char parsedChar = isString ? text.charAt(++i) : charArray[++i];
                            if (parsedChar < pageCount) {
                                setPage(parsedChar);
                            }
                            if (parsedChar == '\u00FF') {
                                currentPage = savedPage;
                            }
                            continue;
                        }
                        if (charCode != '\u0002') {
                            continue;
                        }
                        glyphIndex = isString ? text.charAt(++i) : charArray[++i];
                    } else {
                        glyphIndex = mapChar(charCode);
                    }
                    if (useFontDriver) {
                        glyphRenderer.drawChar(g, isString ? text.charAt(i) : charArray[i], xPos, y);
                    } else {
                        drawPart(g, glyphIndex, xPos, y, 0, 0, 0);
                    }
                    if (underlined) {
                        if (useFontDriver) {
                            int fillWidth = ((charAdvance(isString ? text.charAt(i) : charArray[i]) - charAdvance(95)) >> 1) + xPos;
                            glyphRenderer.drawChar(g, '_', fillWidth, y);
                        } else {
                            int underscore = mapChar(95);
                            drawPart(g, underscore, xPos + ((charAdvance(glyphIndex) - charAdvance(underscore)) >> 1), y, 0, 0, 0);
                        }
                    }
                    if (raised) {
                        xPos++;
                        if (useFontDriver) {
                            glyphRenderer.drawChar(g, isString ? text.charAt(i) : charArray[i], xPos, y);
                        } else {
                            drawPart(g, glyphIndex, xPos, y, 0, 0, 0);
                        }
                    }
                    if (useFontDriver) {
                        xPos += charAdvance(isString ? text.charAt(i) : charArray[i]) + getLetterSpacing();
                    } else {
                        xPos += charAdvance(glyphIndex) + getLetterSpacing();
                    }
                }
            }
        }

        if (saveRestore) currentPage = savedPage;
    }

    private void computeBounds(int[] bounds, int frameId, int x, int y, int transform, boolean measure) {
        if (!measure) {
            int fx = getFrameLeft(frameId);
            int fy = getFrameTop(frameId);
            int w = getFrameWidth(frameId);
            int h = getFrameHeight(frameId);
            if ((transform & 1) != 0) fx = -fx - w;
            if ((transform & 2) != 0) fy = -fy - h;
            int left;
            int top;
            int width;
            int height;
            if ((transform & 4) != 0) {
                left = -fy - h;
                top = fx;
                width = h;
                height = w;
            } else {
                left = fx;
                top = fy;
                width = w;
                height = h;
            }
            boundLeft = left + x;
            boundTop = y + top;
            boundRight = width + boundLeft;
            boundBottom = boundTop + height;
        } else {
            boundLeft = Integer.MAX_VALUE;
            boundTop = Integer.MAX_VALUE;
            boundRight = Integer.MIN_VALUE;
            boundBottom = Integer.MIN_VALUE;
            measureMode = 1;
            drawPart(null, frameId, x, y, transform, 0, 0);
            measureMode = 0;
        }
        bounds[0] = boundLeft;
        bounds[1] = boundTop;
        bounds[2] = boundRight;
        bounds[3] = boundBottom;
    }

    private int frameOffsetX(int index) {
        return (formatFlags & 0x40000) != 0 ? frameXs16[index] : frameXs8[index];
    }

    private int frameOffsetY(int index) {
        return (formatFlags & 0x40000) != 0 ? frameYs16[index] : frameYs8[index];
    }

    private int glyphWidth(int glyph) {
        short partIndex = partOffsets[glyph];
        return partXs[partIndex];
    }

    private int glyphOffset(int index) {
        int partIndex = partOffsets[0] + index;
        return partYs[partIndex];
    }

    private int pixelOffset(int index) {
        return pixelOffsets != null ? pixelOffsets[index] : -1;
    }

    private int lookupShapeIndex(int searchKey) {
        if (shapeLookup != null) {
            for (int i = 0; i < shapeLookup.length; i += 2) {
                if (shapeLookup[i] == searchKey) {
                    return shapeLookup[i + 1];
                }
            }
        }
        return -1;
    }

    static void releaseCacheSlot(int slot) {
        cacheEntries[slot] = null;
        cacheOwners[slot] = null;
        cacheNext[slot] = 0;
        cacheSizes[slot] = 0;
    }

    private int[] decodeFrame(int frameIdx) {
        boolean hasData = (pixelOffsets != null) && (pixelData != null);
        if (!hasData) return null;

        // Palette bank and source data for this frame
        byte bank = 0;
        if (frameBanks != null) bank = frameBanks[frameIdx];
        byte[] srcData = pixelData;
        int pos = pixelOffset(frameIdx);
        int totalPixels = (frameWidths[frameIdx] & 0xFFFF) * (frameHeights[frameIdx] & 0xFFFF);
        int pixIdx = 0;

        if (pixelBuffer == null) {
            pixelBuffer = new int[32768];
        }

        int page = currentPage;
        int[] palette = page >= 0 && page < pageCount && palettes != null && page < palettes[bank].length
                ? palettes[bank][page] : null;
        if (palette == null) {
            return null;
        }

        if (compression == 25840) {
            // Run-length: low bits palette index, high bits run length
            while (pixIdx < totalPixels) {
                int byteVal = srcData[pos++] & 0xFF;
                int color = palette[decodeMasks[bank] & byteVal];
                int runLen = byteVal >> decodeShifts[bank];
                for (int r = 0; r <= runLen; ++r) {
                    pixelBuffer[pixIdx++] = color;
                }
            }
        } else if (compression == 10225) {
            while (pixIdx < totalPixels) {
                int byteVal = srcData[pos++] & 0xFF;
                if (byteVal > 127) {
                    // Run of single color
                    int color = palette[srcData[pos++] & 0xFF];
                    for (int r = 0; r < byteVal - 128; ++r) {
                        pixelBuffer[pixIdx++] = color;
                    }
                } else {
                    pixelBuffer[pixIdx++] = palette[byteVal];
                }
            }
        } else if (compression == 5632) {
            // Two 4-bit palette indices per byte
            int pairCount = (((totalPixels & 1) == 0 ? 0 : 2) + totalPixels) >> 1;
            while (--pairCount >= 0) {
                byte val = srcData[pos];
                pixelBuffer[pixIdx++] = palette[val >> 4 & 0xF];
                pixelBuffer[pixIdx++] = palette[val & 0xF];
                pos++;
            }
        } else if (compression == 22018) {
            // One palette index per byte
            while (--totalPixels >= 0) {
                pixelBuffer[pixIdx++] = palette[srcData[pos++] & 0xFF];
            }
        } else if (compression == -23198) {
            // Alpha byte followed by palette index
            while (--totalPixels >= 0) {
                int alpha = (srcData[pos++] & 0xFF) << 24;
                pixelBuffer[pixIdx++] = palette[srcData[pos++] & 0xFF] & 0xFFFFFF | alpha;
            }
        } else if (compression == -22976) {
            // Same run-length pass as 25840, followed by an alpha pass
            while (pixIdx < totalPixels) {
                int byteVal = srcData[pos++] & 0xFF;
                int color = palette[decodeMasks[bank] & byteVal];
                int runLen = byteVal >> decodeShifts[bank];
                for (int r = 0; r <= runLen; ++r) {
                    pixelBuffer[pixIdx++] = color;
                }
            }
            int j = 0;
            while (j < totalPixels) {
                int pa = srcData[pos++] & 0xFF;
                int alpha;
                if (pa == 254) {
                    pa = srcData[pos++] & 0xFF;
                    alpha = srcData[pos++] & 0xFF;
                } else {
                    alpha = pa;
                    pa = 1;
                }
                for (int r = 0; r < pa; ++r) {
                    pixelBuffer[j] = (alpha << 24) | (pixelBuffer[j] & 0xFFFFFF);
                    ++j;
                }
            }
        } else if (compression == -23978) {
            // Header >= 128: copy (header - 128) raw indices; else run of one color. Then an alpha pass.
            while (pixIdx < totalPixels) {
                int byteVal = srcData[pos++] & 0xFF;
                if (byteVal > 127) {
                    for (int r = 0; r < byteVal - 128; ++r) {
                        pixelBuffer[pixIdx++] = palette[srcData[pos++] & 0xFF];
                    }
                } else {
                    int color = palette[srcData[pos++] & 0xFF];
                    for (int r = 0; r < byteVal; ++r) {
                        pixelBuffer[pixIdx++] = color;
                    }
                }
            }
            int j = 0;
            while (j < totalPixels) {
                int pa = srcData[pos++] & 0xFF;
                int alpha;
                if (pa == 254) {
                    pa = srcData[pos++] & 0xFF;
                    alpha = srcData[pos++] & 0xFF;
                } else {
                    alpha = pa;
                    pa = 1;
                }
                for (int r = 0; r < pa; ++r) {
                    pixelBuffer[j] = (alpha << 24) | (pixelBuffer[j] & 0xFFFFFF);
                    ++j;
                }
            }
        }

        return pixelBuffer;
    }

    private int mapChar(int charCode) {
        if (!useFontDriver) {
            if (charCodeTable == null) {
                charCode = 0;
            } else {
                int bucket = charCode % charCodeTableSize;
                if (charCodeTable[bucket][0] == charCode) {
                    charCode = charCodeTable[bucket][1];
                } else {
                    int k = 2;
                    int length = charCodeTable[bucket].length;
                    for (; k < length && charCodeTable[bucket][k] != charCode; k += 2) {
                    }
                    if (k >= length) {
                        charCode = 1;
                    } else {
                        charCode = charCodeTable[bucket][k + 1];
                    }
                }
            }
        }
        return charCode;
    }

    private final int charAdvance(int charCode) {
        if (useFontDriver) {
            if (fontScale >= 0) {
                return glyphRenderer.getCharAdvance((char) charCode) * fontScale >> 8;
            }
            return glyphRenderer.getCharAdvance((char) charCode);
        }
        if (fontScale >= 0) {
            return glyphWidth(charCode) * fontScale >> 8;
        }
        return glyphWidth(charCode);
    }

    private void allocateFrameTypes(int count) {
        if (frameTypes == null) {
            frameTypes = new byte[count];
            for (int i = 0; i < count; i++) {
                frameTypes[i] = 0;
            }
        }
        if (frameColors == null) {
            frameColors = new int[count];
        }
    }

    private static final int layoutLineEnd(short[] layout, int line) {
        return layout[line * 3 + 1];
    }

    private void updateSpaceWidth() {
        if (useFontDriver) {
            spaceWidth = 6;
            glyphRenderer.spaceWidth = spaceWidth;
        } else {
            spaceWidth = glyphWidth(mapChar(32));
        }
    }

    private int getLetterSpacing() {
        return fontScale >= 0 ? letterSpacing * fontScale >> 8 : letterSpacing;
    }

    private void updateLetterSpacing() {
        if (useFontDriver) {
            letterSpacing = 1;
        } else {
            letterSpacing = 0;
        }
    }

    static void initCaches() {
        cacheEntries = new short[4][];
        cacheOwners = new SpriteFont[4][];
        cacheNext = new int[4];
        cacheSizes = new int[4];
    }

    static void updateCaches() {
    }

    private void updateLineStep() {
        if (useFontDriver) {
            lineStep = lineHeight >> 2;
        } else {
            lineStep = glyphOffset(2) - glyphOffset(1);
        }
    }

    private int getSpaceWidth() {
        return fontScale >= 0 ? spaceWidth * fontScale >> 8 : spaceWidth;
    }

    private static final int layoutLineWidth(short[] layout, int line) {
        return layout[line * 3 + 2];
    }

    /** Returns the pixels flipped/rotated according to the transform flags. */
    static final int[] transformPixels(int[] src, int width, int height, int transform) {
        int srcPos = 0;
        if ((transform & 7) != 0) {
            int[] dst = getScratchBuffer(src);
            switch (transform & 7) {
                case 1: {
                    int dstPos = width * height;
                    int readPos = (height - 1) * width;
                    while (--height >= 0) {
                        int n = width;
                        while (--n >= 0) {
                            dstPos--;
                            dst[dstPos] = src[readPos];
                            readPos++;
                        }
                        readPos -= width << 1;
                    }
                    break;
                }
                case 2: {
                    int dstPos = (height - 1) * width;
                    while (--height >= 0) {
                        System.arraycopy(src, srcPos, dst, dstPos, width);
                        dstPos -= width;
                        srcPos += width;
                    }
                    break;
                }
                case 3: {
                    int readPos = width * height - 1;
                    int dstPos = 0;
                    while (readPos >= 0) {
                        dst[dstPos] = src[readPos];
                        readPos--;
                        dstPos++;
                    }
                    break;
                }
                case 4: {
                    int dstPos = width * height;
                    int row = height;
                    while (--row >= 0) {
                        int n = width;
                        int readPos = row;
                        while (--n >= 0) {
                            dstPos--;
                            dst[dstPos] = src[readPos];
                            readPos += height;
                        }
                    }
                    break;
                }
                case 5: {
                    int dstPos = width * height;
                    int row = height;
                    while (--row >= 0) {
                        int readPos = height - 1 - row;
                        int n = width;
                        while (--n >= 0) {
                            dstPos--;
                            dst[dstPos] = src[readPos];
                            readPos += height;
                        }
                    }
                    break;
                }
                case 6: {
                    int dstPos = width * height;
                    int readPos = dstPos - 1;
                    int row = height;
                    while (--row >= 0) {
                        int next = readPos - 1;
                        int n = width;
                        while (--n >= 0) {
                            dstPos--;
                            dst[dstPos] = src[readPos];
                            readPos -= height;
                        }
                        readPos = next;
                    }
                    break;
                }
                case 7: {
                    int dstPos = width * height;
                    int readPos = dstPos - height;
                    int row = height;
                    while (--row >= 0) {
                        int next = readPos + 1;
                        int n = width;
                        while (--n >= 0) {
                            dstPos--;
                            dst[dstPos] = src[readPos];
                            readPos -= height;
                        }
                        readPos = next;
                    }
                    break;
                }
                default:
                    break;
            }
            src = dst;
        }
        return src;
    }

    /** Returns a pixel buffer other than the given one, or null when both buffers are taken. */
    static int[] getScratchBuffer(int[] exclude) {
        int[] result;
        if (exclude != null && exclude == pixelBuffer) {
            if (exclude != null && exclude == altPixelBuffer) {
                result = null;
            } else {
                if (altPixelBuffer == null) {
                    altPixelBuffer = new int[32768];
                }
                result = altPixelBuffer;
            }
        } else {
            if (pixelBuffer == null) {
                pixelBuffer = new int[32768];
            }
            result = pixelBuffer;
        }
        return result;
    }

    static final int[] acquireScratch(int[] reserved) {
        return getScratchBuffer(reserved);
    }

    final int getFrameId(int animId, int partIndex) {
        int idx = animStarts[animId] + partIndex;
        return (formatFlags & 0x200000) != 0 ? animFrameIds16[idx] : animFrameIds8[idx] & 0xFF;
    }

    final void initFontDriver(String name) {
        useFontDriver = true;
        glyphRenderer = new BitmapFont(name);
        updateSpaceWidth();
        if (useFontDriver) {
            lineHeight = glyphRenderer.getCellSize();
        } else {
            lineHeight = -glyphOffset(0) + glyphOffset(1);
        }
        updateLineStep();
        updateLetterSpacing();
        clipHeight = GLLib.screenHeight;
    }

    final int getFrameFlags(int animId, int partIndex) {
        return frameFlags[animStarts[animId] + partIndex] & 0xFF;
    }

    final int getFrameYOffset(int animId, int partIndex) {
        return frameOffsetY(animStarts[animId] + partIndex);
    }

    final void readPartRect(int frameId, int partIdx, int[] outBounds) {
        if (lineOffsets == null || outBounds == null) return;
        short start = lineOffsets[frameId];
        int count = lineOffsets[frameId + 1] - start;
        if (count <= 0 || partIdx >= count) {
            outBounds[0] = 0;
            outBounds[1] = 0;
            outBounds[2] = 0;
            outBounds[3] = 0;
            return;
        }
        int idx = (start + partIdx) << 2;
        if ((formatFlags & 0x400) != 0) {
            if (partRects16 != null) {
                outBounds[0] = partRects16[idx];
                outBounds[1] = partRects16[idx + 1];
                outBounds[2] = partRects16[idx + 2] & 0xFFFF;
                outBounds[3] = partRects16[idx + 3] & 0xFFFF;
            }
        } else if (partRects8 != null) {
            outBounds[0] = partRects8[idx];
            outBounds[1] = partRects8[idx + 1];
            outBounds[2] = partRects8[idx + 2] & 0xFF;
            outBounds[3] = partRects8[idx + 3] & 0xFF;
        }
    }

    final void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawTextLine(g, text, x, y, anchor, true);
    }

    /** Draws text laid out by layoutText, line by line, skipping lines outside the clip. */
    final void drawPage(Graphics g, String text, short[] layout, int x, int y, int maxLines, int anchor, boolean unused) {
        short lineCount = layout[0];
        int lineSpacing = getLineSpacing();
        if (maxLines > lineCount) {
            maxLines = lineCount;
        }
        int step = getLineStep() + lineSpacing;
        if ((anchor & 0x20) != 0) {
            y -= (maxLines - 1) * step;
        } else if ((anchor & 2) != 0) {
            y -= (maxLines - 1) * step >> 1;
        }
        savedPage = currentPage;
        boolean savedRaised = raised;
        boolean savedUnderlined = underlined;
        int clipTop = GLLib.getClipY(g);
        int clipBottom = GLLib.getClipHeight(g) + clipTop;
        int minY = clipTop - step;
        int maxY = clipBottom + step;
        int line = 0;
        for (int row = 0; line < lineCount && row <= maxLines - 1; row++, line++) {
            rangeStart = line > 0 ? layoutLineEnd(layout, line - 1) : 0;
            rangeEnd = layoutLineEnd(layout, line);
            if (rangeStart < text.length() && text.charAt(rangeStart) == '\n') {
                rangeStart++;
            }
            int lineY = y + row * step;
            if (lineY >= minY) {
                if (lineY > maxY) {
                    break;
                }
                if (useFontDriver) {
                    if (lineY < 0) {
                        continue;
                    }
                    if (lineY > clipHeight) {
                        break;
                    }
                }
                int lineX;
                if ((anchor & 0x2b) != 0) {
                    if (fontScale >= 0) {
                        if ((anchor & 8) != 0) {
                            lineX = x - (layoutLineWidth(layout, line) * fontScale >> 8);
                        } else if ((anchor & 1) != 0) {
                            lineX = x - (layoutLineWidth(layout, line) * fontScale >> 9);
                        } else {
                            lineX = x;
                        }
                    } else if ((anchor & 8) != 0) {
                        lineX = x - layoutLineWidth(layout, line);
                    } else if ((anchor & 1) != 0) {
                        lineX = x - (layoutLineWidth(layout, line) >> 1);
                    } else {
                        lineX = x;
                    }
                    if ((anchor & 0x20) != 0) {
                        lineY -= getLineSpacing();
                    } else if ((anchor & 2) != 0) {
                        lineY -= getLineSpacing() >> 1;
                    }
                } else {
                    lineX = x;
                }
                short style = layout[line * 3 + 3];
                raised = (style & 0x1000) != 0;
                underlined = (style & 0x2000) != 0;
                setPage(style & 0xFFF);
                drawTextLine(g, text, lineX, lineY, 0, false);
            }
        }
        rangeStart = -1;
        rangeEnd = -1;
        rangeLimit = -1;
        currentPage = savedPage;
        raised = savedRaised;
        underlined = savedUnderlined;
    }

    // Measures text, stores max line width in maxLineWidth and height in measureY
    final void measureText(String text, char[] charArray) {
        if (text == null) return;

        maxLineWidth = 0;
        measureY = getLineSpacing();
        boolean isString = (text != null);
        int charCount;
        if (isString) {
            charCount = (rangeEnd >= 0) ? rangeEnd : text.length();
        } else {
            charCount = (rangeEnd >= 0) ? rangeEnd : charArray.length;
        }
        boolean savedRaised = raised;
        int lineWidth = 0;

        for (int i = (rangeStart >= 0) ? rangeStart : 0; i < charCount; i++) {
            char ch = isString ? text.charAt(i) : charArray[i];

            if (ch == '\\') {
                ch = isString ? text.charAt(++i) : charArray[++i];
                if (ch == '^') {
                    savedRaised = !savedRaised;
                }
                continue;
            }

            int glyphIndex;
            if (ch > ' ') {
                glyphIndex = mapChar(ch);
            } else {
                if (ch == ' '
                        || (useFontDriver && ch == separatorChar)
                        || ch == separatorChar) {
                    lineWidth = ch == ' ' ? getSpaceWidth() + lineWidth : lineWidth;
                    continue;
                }
                if (ch == ' ') {
                    lineWidth += getSpaceWidth();
                    continue;
                }
                if (ch == '\n') {
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                    measureY += getLineStep() + getLineSpacing();
                    lineWidth = 0;
                    continue;
                }
                if (ch == '\u0001') {
                    ++i; // skip page parameter
                    continue;
                }
                if (ch != '\u0002') {
                    continue;
                }
                glyphIndex = isString ? text.charAt(++i) : charArray[++i];
            }

            if (useFontDriver) {
                lineWidth += charAdvance(isString ? text.charAt(i) : charArray[i]) + getLetterSpacing();
            } else {
                lineWidth += charAdvance(glyphIndex) + getLetterSpacing();
            }
            // Extra pixel for raised characters
            if (savedRaised) ++lineWidth;
        }

        if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
        }
        // Subtract trailing letter spacing
        if (maxLineWidth > 0) {
            maxLineWidth -= getLetterSpacing();
        }
    }

    // Word-wraps text within a max width.
    // Output format: [lineCount, (lineEnd, lineWidth, styleFlags) per line]
    final short[] layoutText(String text, int maxWidth, boolean doAdvance) {
        if (layoutBuffer == null) {
            layoutBuffer = new short[3000];
        }

        int len = text.length();
        short lineWidth = 0;
        short writePos = 1;
        boolean useDriver = useFontDriver;
        int breakPos = 0;
        boolean savedRaised = raised;
        boolean savedUnderlined = underlined;
        int savedLinePage = currentPage;
        int hasBreak = 0;
        short wordWidth = 0;
        boolean curRaised = raised;
        boolean curUnderlined = underlined;
        int curPage = currentPage;
        int styleFlags = curPage & 0x0FFF
                | (curRaised ? 0x1000 : 0)
                | (curUnderlined ? 0x2000 : 0);

        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch != ' ' && (!useFontDriver || ch != separatorChar) && ch != separatorChar) {
                if (ch == '\\') {
                    char cmd = text.charAt(++i);
                    if (cmd == '^') {
                        curRaised = !curRaised;
                    } else if (cmd == '_') {
                        curUnderlined = !curUnderlined;
                    } else {
                        int pgNum = (cmd & 0xFF) - '0';
                        if (pgNum >= pageCount) pgNum = curPage;
                        curPage = pgNum;
                    }
                } else if (ch == '\n') {
                    layoutBuffer[writePos++] = (short) i;
                    layoutBuffer[writePos++] = lineWidth;
                    wordWidth = 0;
                    layoutBuffer[writePos++] = (short) styleFlags;
                    styleFlags = (curUnderlined ? 0x2000 : 0)
                            | (curPage & 0x0FFF | (curRaised ? 0x1000 : 0));
                    lineWidth = 0;
                } else {
                    int charIndex;
                    if (ch < ' ') {
                        if (ch == '\u0001') {
                            i++; // skip page parameter
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        charIndex = text.charAt(++i);
                    } else {
                        charIndex = mapChar(ch);
                    }

                    int charWidth;
                    if (useFontDriver) {
                        charWidth = charAdvance(text.charAt(i)) + getLetterSpacing();
                    } else {
                        if (charIndex > getPartCount()) charIndex = 0;
                        charWidth = charAdvance(charIndex) + getLetterSpacing();
                    }

                    if (curRaised) charWidth++;
                    wordWidth = (short) ((short) charWidth + wordWidth);
                    lineWidth = (short) ((short) charWidth + lineWidth);
                    // Line overflow: wrap at the last break or before this char
                    if (lineWidth > maxWidth) {
                        boolean noBreak = hasBreak == 0;
                        if (noBreak) {
                            breakPos = (short) (i - 1);
                            lineWidth -= (short) charWidth;
                        }
                        for (int b = breakPos; b >= 0
                                && (text.charAt(b) == ' ' || useFontDriver && text.charAt(b) == separatorChar || text.charAt(b) == separatorChar); b--) {
                            if (text.charAt(b) == ' ') {
                                lineWidth -= (short) getSpaceWidth();
                            }
                        }
                        if (noBreak) {
                            wordWidth = 0;
                        } else {
                            curPage = savedLinePage;
                            curUnderlined = savedUnderlined;
                            curRaised = savedRaised;
                        }
                        layoutBuffer[writePos++] = (short) (breakPos + 1);
                        layoutBuffer[writePos++] = (short) (lineWidth - wordWidth);
                        layoutBuffer[writePos++] = (short) styleFlags;
                        savedRaised = curRaised;
                        lineWidth = 0;
                        savedLinePage = curPage;
                        savedUnderlined = curUnderlined;
                        hasBreak = 0;
                        i = breakPos;
                        styleFlags = (curUnderlined ? 0x2000 : 0)
                                | (curPage & 0x0FFF | (curRaised ? 0x1000 : 0));
                    }
                }
            } else {
                if (ch == ' ') {
                    lineWidth = (short) ((short) getSpaceWidth() + lineWidth);
                }
                short endPos = (short) i;
                wordWidth = 0;
                if (lineWidth > maxWidth) {
                    hasBreak = 0;
                    for (int b = endPos; b >= 0
                            && (text.charAt(b) == ' ' || useFontDriver && text.charAt(b) == separatorChar || text.charAt(b) == separatorChar); b--) {
                        if (text.charAt(b) == ' ') {
                            lineWidth -= (short) getSpaceWidth();
                        }
                    }
                    for (; endPos < len
                            && (text.charAt(endPos) == ' ' || useFontDriver && text.charAt(endPos) == separatorChar || text.charAt(endPos) == separatorChar); endPos++) {
                    }
                    i = (short) (endPos - 1);
                    layoutBuffer[writePos++] = (short) (i + 1);
                    layoutBuffer[writePos++] = lineWidth;
                    layoutBuffer[writePos++] = (short) styleFlags;
                    styleFlags = (curUnderlined ? 0x2000 : 0)
                            | (curPage & 0x0FFF | (curRaised ? 0x1000 : 0));
                    savedRaised = curRaised;
                    breakPos = i;
                    lineWidth = 0;
                    savedLinePage = curPage;
                    savedUnderlined = curUnderlined;
                } else {
                    hasBreak = 1;
                    savedRaised = curRaised;
                    breakPos = endPos;
                    savedUnderlined = curUnderlined;
                    savedLinePage = curPage;
                }
            }
        }

        // Flush remaining text as final line
        layoutBuffer[writePos++] = (short) len;
        layoutBuffer[writePos++] = lineWidth;
        layoutBuffer[writePos++] = (short) styleFlags;
        layoutBuffer[0] = (short) (writePos / 3); // line count
        return layoutBuffer;
    }

    /** Draws the first length characters, one line per '\n'. */
    final void drawTextRange(Graphics g, String text, int x, int y, int length) {
        int slots = 2;
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '\n') {
                slots++;
            }
        }
        int[] breaks = new int[slots];
        int breakCount = 0;
        breaks[0] = -1;
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '\n') {
                breakCount++;
                breaks[breakCount] = i;
            }
        }
        int lineCount = breakCount + 1;
        breaks[lineCount] = length;
        int step = getLineStep() + getLineSpacing();
        for (int line = 0; line < lineCount; line++) {
            rangeStart = breaks[line] + 1;
            rangeEnd = breaks[line + 1];
            drawTextLine(g, text, x, y + line * step, 0, false);
        }
        rangeStart = -1;
        rangeEnd = -1;
    }

    final void getFrameBounds(int[] outBounds, int frameId, int transform) {
        computeBounds(outBounds, frameId, 0, 0, transform, false);
    }

    // Loads character map from short array: [tableSize, mapping pairs..., extra buckets...]
    final void loadCharMap(short[] data) {
        if (useFontDriver) return;

        int offset = 0;
        charCodeTableSize = data[offset++];
        charCodeTable = new short[charCodeTableSize][];

        for (int i = 0; i < charCodeTableSize; i++) {
            charCodeTable[i] = new short[2];
            charCodeTable[i][0] = data[offset++];
            charCodeTable[i][1] = data[offset++];
        }

        // Extra entries for buckets with collisions
        while (offset < data.length) {
            short bucket = data[offset++];
            short count = data[offset++];

            short[] entry = new short[(count << 1) + 2];
            entry[0] = charCodeTable[bucket][0];
            entry[1] = charCodeTable[bucket][1];

            for (int j = 0; j < count; j++) {
                entry[(j << 1) + 2] = data[offset++];
                entry[(j << 1) + 3] = data[offset++];
            }

            charCodeTable[bucket] = entry;
        }

        if (useFontDriver) {
            baseX = 0;
            updateLineStep();
            updateSpaceWidth();
            updateLetterSpacing();
        } else {
            baseX = -glyphOffset(0);
            lineHeight = glyphOffset(1) + baseX;
            updateLineStep();
            updateSpaceWidth();
        }
    }

    final int getAnimFrameCount(int animId) {
        return animFrameCounts[animId] & 0xFF;
    }

    final int getFrameWidth(int frameId) {
        if ((formatFlags & 0x400) == 0 && (storageFlags & 4) == 0) {
            return frameRects8[(frameId << 2) + 2] & 0xFF;
        }
        return frameRects16[(frameId << 2) + 2] & 0xFFFF;
    }

    final int getFrameHeight(int frameId) {
        if ((formatFlags & 0x400) == 0 && (storageFlags & 4) == 0) {
            return frameRects8[(frameId << 2) + 3] & 0xFF;
        }
        return frameRects16[(frameId << 2) + 3] & 0xFFFF;
    }

    final int getFrameLeft(int frameId) {
        if ((formatFlags & 0x400) == 0 && (storageFlags & 4) == 0) {
            return frameRects8[frameId << 2];
        }
        return frameRects16[frameId << 2];
    }

    final int getFrameTop(int frameId) {
        if ((formatFlags & 0x400) == 0 && (storageFlags & 4) == 0) {
            return frameRects8[(frameId << 2) + 1];
        }
        return frameRects16[(frameId << 2) + 1];
    }

    final int getLineLength(int lineIndex) {
        if (lineOffsets != null) {
            return lineOffsets[lineIndex + 1] - lineOffsets[lineIndex];
        }
        return 0;
    }

    final boolean hasRawPage(int page) {
        return page >= 0 && rawPixelPages != null && page < rawPixelPages.length && rawPixelPages[page] != null;
    }

    final boolean hasImagePage(int page) {
        return page >= 0 && imagePages != null && page < imagePages.length && imagePages[page] != null;
    }

    final void preparePage(int pageIndex) {
        if ((storageFlags & 1) != 0) {
            if (rawPixelPages == null) {
                rawPixelPages = new int[pageCount][][];
            }
            if (rawPixelPages[pageIndex] == null) {
                rawPixelPages[pageIndex] = new int[frameCount][];
            }
        } else {
            if (imagePages == null) {
                imagePages = new Image[pageCount][];
            }
            if (imagePages[pageIndex] == null) {
                imagePages[pageIndex] = new Image[frameCount];
            }
        }
        if (frameCount != 0) {
            int last = frameCount - 1;
            if ((formatFlags & 0x1000008) != 0) {
                int oldPage = currentPage;
                currentPage = pageIndex;
                if (gcOnLoad) {
                    System.gc();
                }
                for (int i = 0; i <= last; i++) {
                    if ((frameTypes != null ? frameTypes[i] : (byte) 0) == 0) {
                        int w = frameWidths[i] & 0xFFFF;
                        int h = frameHeights[i] & 0xFFFF;
                        if (w > 0 && h > 0) {
                            int[] decodedPixels = decodeFrame(i);
                            if (decodedPixels != null) {
                                if ((GLLib.spriteFlags & 0x3F7E0) != 0) {
                                    decodedPixels = GLLib.applyEffects(null, decodedPixels, 0, 0, w, h, 0, hasAlpha, hasPartialAlpha, false);
                                    w = GLLib.processedWidth;
                                    h = GLLib.processedHeight;
                                }
                                int pixelCount = w * h;
                                if ((storageFlags & 1) == 0) {
                                    boolean needsAlpha = false;
                                    for (int k = 0; k < pixelCount; k++) {
                                        if ((decodedPixels[k] & ~0xFFFFFF) != -16777216) {
                                            needsAlpha = true;
                                            break;
                                        }
                                    }
                                    imagePages[pageIndex][i] = Image.createRGBImage(decodedPixels, w, h, needsAlpha);
                                    continue;
                                }
                                if (rawPixelPages[pageIndex][i] == null ||
                                        rawPixelPages[pageIndex][i].length != pixelCount) {
                                    rawPixelPages[pageIndex][i] = new int[pixelCount];
                                }
                                System.arraycopy(decodedPixels, 0, rawPixelPages[pageIndex][i], 0, pixelCount);
                            }
                        }
                    }
                }
                if (gcOnLoad) {
                    System.gc();
                }
                currentPage = oldPage;
            }
            if (gcOnLoad) {
                System.gc();
            }
        }
    }

    final void clearPage(int pageIndex) {
        if ((storageFlags & 1) != 0) {
            if (rawPixelPages != null && pageIndex < rawPixelPages.length) {
                rawPixelPages[pageIndex] = null;
            }
        } else {
            if (imagePages != null && pageIndex < imagePages.length) {
                imagePages[pageIndex] = null;
            }
        }
    }

    final void beginCacheSlot(int slot) {
        activeCacheSlot = slot;
        if ((storageFlags & 1) != 0) {
            if (rawPixelPages == null) {
                rawPixelPages = new int[pageCount][][];
                for (int i = 0; i < pageCount; i++) {
                    rawPixelPages[i] = new int[frameCount][];
                }
            }
        } else {
            if (imagePages == null) {
                imagePages = new Image[pageCount][];
                for (int i = 0; i < pageCount; i++) {
                    imagePages[i] = new Image[frameCount];
                }
            }
        }
    }

    final void setPage(int pageIndex) {
        if (pageIndex >= pageCount || pageIndex < 0) return;
        currentPage = pageIndex;
        if (useFontDriver && glyphRenderer != null) {
            if (pageRanges != null && ((pageIndex << 1) + 1) < pageRanges.length) {
                glyphRenderer.setPadding(currentPage);
                glyphRenderer.setFillColor(pageRanges[pageIndex << 1]);
                glyphRenderer.setOutlineColor(pageRanges[(pageIndex << 1) + 1]);
            }
        }
    }

    final int getCharWidth(char c) {
        return c == ' ' ? getSpaceWidth() : useFontDriver ? glyphRenderer.getCharAdvance(c) : glyphWidth(mapChar(c));
    }

    final void drawRotatedPart(Graphics g, int animId, int partId, int x, int y, int transform) {
        int checkIdx = animStarts[animId] + partId;
        int frameId = (formatFlags & 0x200000) != 0 ? animFrameIds16[checkIdx] : animFrameIds8[checkIdx] & 0xFF;
        int offX = frameOffsetX(checkIdx);
        int offY = frameOffsetY(checkIdx);
        int partTransform = frameAnchors[checkIdx] & 0xF;

        if ((transform & 1) != 0) {
            partTransform = (partTransform & ~7) | flipXTable[partTransform & 7];
            offX = -offX;
        }
        if ((transform & 2) != 0) {
            partTransform = (partTransform & ~7) | flipYTable[partTransform & 7];
            offY = -offY;
        }

        int px, py;
        if ((transform & 4) != 0) {
            partTransform = (partTransform & ~7) | transposeTable[partTransform & 7];
            px = -offY;
            py = offX;
        } else {
            px = offX;
            py = offY;
        }

        // Zoom
        if ((GLLib.spriteFlags & 0x2000) != 0) {
            int zoomX = GLLib.getZoomX();
            int zoomY = GLLib.getZoomY();
            px = px * zoomX / 100;
            py = py * zoomY / 100;
        } else if ((GLLib.spriteFlags & 0x20000) != 0) {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            px = px * scaleX / 100;
            py = py * scaleY / 100;
        }

        drawPart(g, frameId, x + px, y + py, partTransform, 0, 0);
    }

    final void computeFrameBounds(int[] outBounds, int frameId, int x, int y) {
        computeBounds(outBounds, frameId, x, y, 0, true);
    }

    final void resetLetterSpacing() {
        boolean useDriver = useFontDriver;
        letterSpacing = 1;
    }

    final int getLineSpacing() {
        return fontScale >= 0 ? lineHeight * fontScale >> 8 : lineHeight;
    }

    final int getCurrentPage() {
        return currentPage;
    }

    final void releaseData() {
        int i = 0;
        frameWidths = null;
        frameHeights = null;
        partModules16 = null;
        partModules8 = null;
        partCounts = null;
        animFrameIds16 = null;
        animFrameIds8 = null;
        animFrameCounts = null;
        partOffsets = null;
        frameRects8 = null;
        frameRects16 = null;
        partRects8 = null;
        partRects16 = null;
        lineOffsets = null;
        animStarts = null;
        if (palettes != null) {
            for (int k = 0; k < palettes.length; k++) {
                palettes[k] = null;
            }
            palettes = null;
        }
        if ((storageFlags & 1) != 0) {
            if (rawPixelPages != null) {
                for (int k = 0; k < rawPixelPages.length; k++) {
                    if (rawPixelPages[k] != null) {
                        for (int j = 0; j < rawPixelPages[k].length; j++) {
                            rawPixelPages[k][j] = null;
                        }
                        rawPixelPages[k] = null;
                    }
                }
                rawPixelPages = null;
            }
        } else if (imagePages != null) {
            for (; i < imagePages.length; i++) {
                imagePages[i] = null;
            }
            imagePages = null;
        }
    }

    final void releaseCache() {
        palettes = null;
        pixelData = null;
        pixelOffsets = null;
        if (gcOnLoad) {
            System.gc();
        }
    }

    final int getPartCount() {
        return partCounts == null ? 0 : partCounts.length;
    }

    final void useIntStorage() {
        storageFlags |= 1;
    }

    final int getLineStep() {
        return fontScale >= 0 ? lineStep * fontScale >> 8 : lineStep;
    }

    final int getLineHeight() {
        return fontScale >= 0 ? lineHeight * fontScale >> 8 : lineHeight;
    }

    final void drawFrameEffect(Graphics g, int frameId, int x, int y, int transform, int param) {
        GLLib.enableEffect(13);
        GLLib.setEffectParam(param);
        drawPart(g, frameId, x, y, transform, 0, 0);
        GLLib.disableEffect(13);
    }

    /** Draws a frame, through the effect renderer when an effect is active and not measuring. */
    final void drawPart(Graphics g, int frameIndex, int x, int y, int anchor, int clipW, int clipH) {
        if (effectMode != 0 && measureMode == 0) {
            SpriteEffects.drawImageIndex(effectMode & 0xFFFF, this, frameIndex, x, y, anchor, clipW, clipH, (effectMode & 0x100000) != 0);
        } else {
            drawFrameParts(g, frameIndex, x, y, anchor, clipW, clipH);
        }
    }

    final void loadData(byte[] data) {
        if (data == null) return;
        try {
            if (gcOnLoad) System.gc();
            formatFlags = (data[2] & 0xFF) + ((data[3] & 0xFF) << 8) + ((data[4] & 0xFF) << 16) + ((data[5] & 0xFF) << 24);
            int offset = 8;
            frameCount = (short) ((data[6] & 0xFF) + ((data[7] & 0xFF) << 8));

            if (frameCount > 0) {
                frameWidths = new short[frameCount];
                frameHeights = new short[frameCount];
                if ((formatFlags & 0x04) != 0) frameBanks = new byte[frameCount];

                // These two keep their value for frames with an unknown type byte
                boolean hasColor = false;
                boolean hasSize = false;
                short[][] tempBuffer = null;
                int shapeCount = 0;
                int shapeParamCount = 0;

                for (int i = 0; i < frameCount; i++) {
                    boolean hasTriangle;
                    boolean hasGradient;
                    boolean hasArc;
                    int type = data[offset] & 0xFF;
                    if (type == 0) {
                        offset++;
                        if ((formatFlags & 4) != 0) {
                            frameBanks[i] = data[offset];
                            offset++;
                        }
                        hasColor = false;
                        hasSize = true;
                        hasTriangle = false;
                        hasGradient = false;
                        hasArc = false;
                    } else if (type == 255 || type == 254 || type == 253 || type == 252 || type == 251
                            || type == 250 || type == 249 || type == 248 || type == 247) {
                        allocateFrameTypes(frameCount);
                        hasColor = true;
                        hasSize = true;
                        hasTriangle = false;
                        hasGradient = false;
                        hasArc = false;
                        switch (type) {
                            case 255:
                                frameTypes[i] = 1;
                                break;
                            case 254:
                                frameTypes[i] = 2;
                                break;
                            case 253:
                                frameTypes[i] = 5;
                                hasColor = false;
                                break;
                            case 252:
                                frameTypes[i] = 3;
                                hasArc = true;
                                break;
                            case 251:
                                frameTypes[i] = 4;
                                hasArc = true;
                                break;
                            case 250:
                                frameTypes[i] = 6;
                                hasTriangle = true;
                                hasSize = false;
                                break;
                            case 249:
                                frameTypes[i] = 7;
                                hasTriangle = true;
                                hasSize = false;
                                break;
                            case 248:
                                frameTypes[i] = 8;
                                break;
                            case 247:
                                frameTypes[i] = 9;
                                hasGradient = true;
                                break;
                        }
                        offset++;
                    } else {
                        hasTriangle = false;
                        hasGradient = false;
                        hasArc = false;
                    }

                    if (hasColor) {
                        frameColors[i] = (data[offset++] & 0xFF)
                                + ((data[offset++] & 0xFF) << 8)
                                + ((data[offset++] & 0xFF) << 16)
                                + ((data[offset++] & 0xFF) << 24);
                    }
                    if (hasGradient) {
                        if (tempBuffer == null) tempBuffer = new short[frameCount][];
                        short[] params = new short[3];
                        int packed = (data[offset++] & 0xFF)
                                + ((data[offset++] & 0xFF) << 8)
                                + ((data[offset++] & 0xFF) << 16)
                                + ((data[offset++] & 0xFF) << 24);
                        params[0] = (short) packed;
                        params[1] = (short) (packed >> 16);
                        params[2] = (short) data[offset++];
                        tempBuffer[i] = params;
                        shapeCount++;
                        shapeParamCount += 3;
                    }
                    if (hasSize) {
                        if ((formatFlags & 0x10) == 0) {
                            frameWidths[i] = (short) (data[offset++] & 0xFF);
                            frameHeights[i] = (short) (data[offset++] & 0xFF);
                        } else {
                            frameWidths[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                            frameHeights[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        }
                    }
                    if (hasArc) {
                        if (tempBuffer == null) tempBuffer = new short[frameCount][];
                        short[] params = new short[2];
                        params[0] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        params[1] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        tempBuffer[i] = params;
                        shapeCount++;
                        shapeParamCount += 2;
                    }
                    if (hasTriangle) {
                        if (tempBuffer == null) tempBuffer = new short[frameCount][];
                        short[] params = new short[4];
                        params[0] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        params[1] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        params[2] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        params[3] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        tempBuffer[i] = params;
                        shapeCount++;
                        shapeParamCount += 4;
                    }
                }

                if (shapeCount > 0) {
                    shapeParams = new short[shapeParamCount];
                    shapeLookup = new short[shapeCount << 1];
                    int shapeIdx = 0;
                    int paramOffset = 0;
                    for (short frameIdx = 0; frameIdx < frameCount; frameIdx++) {
                        int paramCount;
                        if (frameTypes[frameIdx] == 3 || frameTypes[frameIdx] == 4) {
                            paramCount = 2;
                        } else if (frameTypes[frameIdx] == 6 || frameTypes[frameIdx] == 7) {
                            paramCount = 4;
                        } else if (frameTypes[frameIdx] == 9) {
                            paramCount = 3;
                        } else {
                            paramCount = -1;
                        }
                        if (paramCount > 0) {
                            shapeLookup[shapeIdx << 1] = frameIdx;
                            shapeLookup[(shapeIdx << 1) + 1] = (short) paramOffset;
                            for (int j = 0; j < paramCount; j++) {
                                shapeParams[paramOffset] = tempBuffer[frameIdx][j];
                                paramOffset++;
                                paramOffset = (short) paramOffset;
                            }
                            tempBuffer[frameIdx] = null;
                            shapeIdx++;
                        }
                    }
                }
            }

            short partTotal = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if (partTotal > 0) {
                if ((formatFlags & 0x100000) != 0) {
                    partModules16 = new short[partTotal];
                } else {
                    partModules8 = new byte[partTotal];
                }
                partXs = new short[partTotal];
                partYs = new short[partTotal];
                partFlags = new byte[partTotal];
                for (int i = 0; i < partTotal; i++) {
                    if ((formatFlags & 0x100000) != 0) {
                        partModules16[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    } else {
                        partModules8[i] = data[offset++];
                    }
                    if ((formatFlags & 0x400) == 0) {
                        partXs[i] = (short) data[offset++];
                        partYs[i] = (short) data[offset++];
                    } else {
                        partXs[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        partYs[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    }
                    partFlags[i] = data[offset++];
                }
            }

            if ((formatFlags & 0x8000) != 0) {
                short rectTotal = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                if ((formatFlags & 0x400) == 0) {
                    partRects8 = new byte[rectTotal << 2];
                    System.arraycopy(data, offset, partRects8, 0, rectTotal << 2);
                    offset += rectTotal << 2;
                } else {
                    partRects16 = new short[rectTotal << 2];
                    int rectCount = rectTotal << 2;
                    for (int i = 0; i < rectCount; i++) {
                        partRects16[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    }
                }
            }

            short frameTotal = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if (frameTotal > 0) {
                partCounts = new byte[frameTotal];
                partOffsets = new short[frameTotal];
                if ((formatFlags & 0x8000) != 0) lineOffsets = new short[frameTotal + 1];

                short rectSum = 0;
                for (int i = 0; i < frameTotal; i++) {
                    partCounts[i] = data[offset++];
                    partOffsets[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    if ((formatFlags & 0x8000) != 0 && (formatFlags & 0x8000) != 0) {
                        lineOffsets[i] = rectSum;
                        rectSum += data[offset++];
                    }
                }
                if ((formatFlags & 0x8000) != 0) {
                    lineOffsets[lineOffsets.length - 1] = rectSum;
                }

                if ((formatFlags & 0x1000) == 0) {
                    int frameRectCount = frameTotal << 2;
                    if ((formatFlags & 0x400) == 0) {
                        frameRects8 = new byte[frameRectCount];
                        for (int i = 0; i < frameRectCount; i++) {
                            frameRects8[i] = data[offset++];
                        }
                    } else {
                        frameRects16 = new short[frameRectCount];
                        for (int i = 0; i < frameRectCount; i++) {
                            frameRects16[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        }
                    }
                }
            }

            short animFrameTotal = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if (animFrameTotal > 0) {
                if ((formatFlags & 0x200000) != 0) {
                    animFrameIds16 = new short[animFrameTotal];
                } else {
                    animFrameIds8 = new byte[animFrameTotal];
                }
                frameFlags = new byte[animFrameTotal];
                if ((formatFlags & 0x40000) != 0) {
                    frameXs16 = new short[animFrameTotal];
                    frameYs16 = new short[animFrameTotal];
                } else {
                    frameXs8 = new byte[animFrameTotal];
                    frameYs8 = new byte[animFrameTotal];
                }
                frameAnchors = new byte[animFrameTotal];
                for (int i = 0; i < animFrameTotal; i++) {
                    if ((formatFlags & 0x200000) != 0) {
                        animFrameIds16[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    } else {
                        animFrameIds8[i] = data[offset++];
                    }
                    frameFlags[i] = data[offset++];
                    if ((formatFlags & 0x40000) != 0) {
                        if ((formatFlags & 0x40000) == 0) {
                            frameXs16[i] = (short) data[offset++];
                            frameYs16[i] = (short) data[offset++];
                        } else {
                            frameXs16[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                            frameYs16[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        }
                    } else {
                        frameXs8[i] = data[offset++];
                        frameYs8[i] = data[offset++];
                    }
                    frameAnchors[i] = data[offset++];
                }
            }

            short animTotal = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
            if (animTotal > 0) {
                animFrameCounts = new byte[animTotal];
                animStarts = new short[animTotal];
                for (int i = 0; i < animTotal; i++) {
                    animFrameCounts[i] = data[offset++];
                    animStarts[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                }
            }

            if (frameCount <= 0) {
                if (gcOnLoad) System.gc();
            } else {
                if ((formatFlags & 0x1000000) != 0 && (formatFlags & 0x1000000) != 0 && offset < data.length) {
                    short paletteFormat = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    byte bankCount;
                    if ((formatFlags & 0x40000000) != 0) {
                        bankCount = data[offset++];
                    } else {
                        bankCount = 1;
                    }
                    if (paletteSizes == null) {
                        paletteSizes = new int[bankCount];
                    }
                    for (int ps = 0; ps < bankCount; ps++) {
                        pageCount = data[offset++] & 0xFF;
                        int paletteSize = data[offset++] & 0xFF;
                        if (paletteSize == 0) paletteSize = 256;
                        paletteSizes[ps] = paletteSize;
                        if (palettes == null) {
                            palettes = new int[bankCount][16][];
                        }
                        for (int pi = 0; pi < pageCount; pi++) {
                            palettes[ps][pi] = new int[paletteSize];
                            int[] pal = palettes[ps][pi];
                            if (paletteFormat == -30584) {
                                // 32-bit ARGB
                                for (int pci = 0; pci < paletteSize; pci++) {
                                    int color = (data[offset++] & 0xFF)
                                            + ((data[offset++] & 0xFF) << 8)
                                            + ((data[offset++] & 0xFF) << 16)
                                            + ((data[offset++] & 0xFF) << 24);
                                    if ((color & ~0xFFFFFF) != -16777216) {
                                        hasAlpha = true;
                                        if ((color & ~0xFFFFFF) != 0) hasPartialAlpha = true;
                                    }
                                    pal[pci] = color;
                                }
                            } else if (paletteFormat == 21781) {
                                // 16-bit 1555 color
                                for (int pci = 0; pci < paletteSize; pci++) {
                                    short raw16 = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                                    int alpha = -16777216;
                                    if ((0x8000 & raw16) != 0x8000) {
                                        alpha = 0;
                                        hasAlpha = true;
                                    }
                                    int argb32 = alpha | (raw16 & 0x7c00) << 9 | (raw16 & 0x03e0) << 6
                                            | (raw16 & 0x001f) << 3;
                                    if (argb32 == 0x00f800f8) {
                                        argb32 = 0x00ff00ff;
                                    }
                                    pal[pci] = argb32;
                                }
                            } else if (paletteFormat == -30712) {
                                // 24-bit RGB, magenta is transparent
                                hasPartialAlpha = false;
                                for (int pci = 0; pci < paletteSize; pci++) {
                                    int color = (data[offset++] & 0xFF)
                                            + ((data[offset++] & 0xFF) << 8)
                                            + ((data[offset++] & 0xFF) << 16);
                                    if (color == 0x00ff00ff) {
                                        hasAlpha = true;
                                    } else {
                                        color |= 0xFF000000;
                                    }
                                    pal[pci] = color;
                                }
                            }
                        }
                    }

                    compression = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    if (compression == -22976 || compression == -23978 || compression == -23198) {
                        hasAlpha = true;
                        hasPartialAlpha = true;
                    }

                    if (compression == 25840 || compression == -22976) {
                        if (decodeMasks == null) {
                            decodeMasks = new int[bankCount];
                            decodeShifts = new int[bankCount];
                        }
                        for (int ps = 0; ps < bankCount; ps++) {
                            int paletteIndexMask = paletteSizes[ps] - 1;
                            decodeMasks[ps] = 1;
                            decodeShifts[ps] = 0;
                            while (paletteIndexMask != 0) {
                                paletteIndexMask >>= 1;
                                decodeMasks[ps] <<= 1;
                                decodeShifts[ps]++;
                            }
                            decodeMasks[ps]--;
                        }
                    }

                    if (frameCount > 0) {
                        pixelOffsets = new int[frameCount];
                        int cumOffset = 0;
                        int currentOffset = offset;
                        for (int pi = 0; pi < frameCount; pi++) {
                            int compSize;
                            if ((formatFlags & 0x80) != 0) {
                                compSize = (data[currentOffset++] & 0xFF)
                                        + ((data[currentOffset++] & 0xFF) << 8)
                                        + ((data[currentOffset++] & 0xFF) << 16)
                                        + ((data[currentOffset++] & 0xFF) << 24);
                            } else {
                                compSize = (short) ((data[currentOffset++] & 0xFF) + ((data[currentOffset++] & 0xFF) << 8));
                            }
                            pixelOffsets[pi] = cumOffset;
                            cumOffset += compSize;
                            currentOffset += compSize;
                        }
                        pixelData = new byte[cumOffset];
                        currentOffset = offset;
                        for (int pi = 0; pi < frameCount; pi++) {
                            int compSize;
                            if ((formatFlags & 0x80) != 0) {
                                compSize = (data[currentOffset++] & 0xFF)
                                        + ((data[currentOffset++] & 0xFF) << 8)
                                        + ((data[currentOffset++] & 0xFF) << 16)
                                        + ((data[currentOffset++] & 0xFF) << 24);
                            } else {
                                compSize = (short) ((data[currentOffset++] & 0xFF) + ((data[currentOffset++] & 0xFF) << 8));
                            }
                            System.arraycopy(data, currentOffset, pixelData, pixelOffset(pi), compSize);
                            currentOffset += compSize;
                        }
                    }
                }

                // Frame rectangles computed from the frame contents
                if ((formatFlags & 0x1000) != 0) {
                    int numFrames = getPartCount();
                    if (numFrames > 0) {
                        int pos = 0;
                        if ((formatFlags & 0x400) == 0 && (storageFlags & 4) == 0) {
                            frameRects8 = new byte[numFrames << 2];
                            for (int fi = 0; fi < numFrames; fi++) {
                                computeFrameBounds(tmpPoint, fi, 0, 0);
                                frameRects8[pos++] = (byte) tmpPoint[0];
                                frameRects8[pos++] = (byte) tmpPoint[1];
                                frameRects8[pos++] = (byte) (tmpPoint[2] - tmpPoint[0]);
                                frameRects8[pos++] = (byte) (tmpPoint[3] - tmpPoint[1]);
                            }
                        } else {
                            frameRects16 = new short[numFrames << 2];
                            for (int fi = 0; fi < numFrames; fi++) {
                                computeFrameBounds(tmpPoint, fi, 0, 0);
                                frameRects16[pos++] = (short) tmpPoint[0];
                                frameRects16[pos++] = (short) tmpPoint[1];
                                frameRects16[pos++] = (short) (tmpPoint[2] - tmpPoint[0]);
                                frameRects16[pos++] = (short) (tmpPoint[3] - tmpPoint[1]);
                            }
                        }
                    }
                } else if ((storageFlags & 4) != 0) {
                    storageFlags &= ~4;
                }
                if (gcOnLoad) System.gc();
            }
        } catch (Exception ex) {
            // malformed data: stop loading
        }
    }

    final void getAnimFrameBounds(int[] outBounds, int animId, int partId, int transform) {
        int flags = frameAnchors[animStarts[animId] + partId] & 0xF;
        if ((transform & 1) != 0) {
            flags = flipXTable[flags & 7] | flags & ~7;
        }
        if ((transform & 2) != 0) {
            flags = flipYTable[flags & 7] | flags & ~7;
        }
        if ((transform & 4) != 0) {
            flags = transposeTable[flags & 7] | flags & ~7;
        }
        int frameId = getFrameId(animId, partId);
        int offX = frameOffsetX(animStarts[animId] + partId);
        int offY = getFrameYOffset(animId, partId);
        if ((transform & 1) != 0) {
            offX = -offX;
        }
        if ((transform & 2) != 0) {
            offY = -offY;
        }
        int px;
        if ((transform & 4) != 0) {
            px = -offY;
            offY = offX;
        } else {
            px = offX;
        }
        computeBounds(outBounds, frameId, px, offY, flags, false);
    }

    final void drawFrameAlpha(Graphics g, int frameId, int x, int y, int transform, int alpha) {
        GLLib.enableEffect(12);
        GLLib.effectParams[12][1] = alpha;
        drawPart(g, frameId, x, y, transform, 0, 0);
        GLLib.disableEffect(12);
    }

    // Renders a frame's parts
    final void drawFrameParts(Graphics g, int frameId, int screenX, int screenY, int transform, int clipW, int clipH) {
        int partCount = partCounts[frameId] & 0xFF;

        if (partCount <= 0) {
            return;
        }

        for (int i = 0; i < partCount; i++) {
            int partIndex = partOffsets[frameId] + i;
            int flags = partFlags[partIndex] & 0xFF;
            int partId;
            if ((formatFlags & 0x100000) != 0) {
                partId = partModules16[partIndex];
            } else {
                partId = partModules8[partIndex] & 0xFF;
            }

            int w = 0, h = 0;
            if ((flags & 16) == 0) {
                w = frameWidths[partId] & 0xFFFF;
                h = frameHeights[partId] & 0xFFFF;
            }

            int offX = partXs[partIndex];
            int offY = partYs[partIndex];

            // Bit 2 marks a rotated part: its on-screen width and height are swapped
            int dimW, dimH;
            if ((flags & 4) != 0) {
                dimH = w;
                dimW = h;
            } else {
                dimH = h;
                dimW = w;
            }

            if ((transform & 1) != 0) {
                flags = (flags & ~7) | flipXTable[flags & 7];
                offX = -offX - dimW;
            }

            if ((transform & 2) != 0) {
                flags = (flags & ~7) | flipYTable[flags & 7];
                offY = -offY - dimH;
            }

            int px, py;
            if ((transform & 4) != 0) {
                flags = (flags & ~7) | transposeTable[flags & 7];
                px = -offY - dimH;
                py = offX;
            } else {
                px = offX;
                py = offY;
            }

            if ((GLLib.spriteFlags & 0x2000) != 0 && measureMode != 1) {
                int zx = GLLib.getZoomX();
                int zy = GLLib.getZoomY();
                px = px * zx / 100;
                py = py * zy / 100;
            } else if ((GLLib.spriteFlags & 0x20000) != 0 && measureMode != 1) {
                int sx = GLLib.getScaleX();
                int sy = GLLib.getScaleY();
                px = px * sx / 100;
                py = py * sy / 100;
            }

            int ax = screenX + px;
            int ay = screenY + py;

            // Bit 4: the part is another frame
            if ((flags & 16) != 0) {
                drawPart(g, partId, ax, ay, flags & 0x0F, clipW, clipH);
            } else {
                drawPrimitive(g, partId, ax, ay, flags & 0x0F, w, h);
            }
        }
    }

    // Draws one module: a shape (frameTypes != 0) or a bitmap; in measure mode only grows the bounds
    final void drawPrimitive(Graphics g, int module, int x, int y, int flags, int width, int height) {
        tmpPoint[0] = width;
        tmpPoint[1] = height;
        int[] size = tmpPoint;
        int w = size[0];
        int h = size[1];
        int drawW;
        int drawH;
        if ((flags & 4) != 0) {
            drawH = w;
            drawW = h;
        } else {
            drawH = h;
            drawW = w;
        }

        if ((frameTypes != null ? frameTypes[module] : (byte) 0) != 0 && g != null) {
            if ((GLLib.spriteFlags & 0x2000) != 0) {
                int zoomX = GLLib.getZoomX();
                int zoomY = GLLib.getZoomY();
                drawW = zoomX * drawW / 100;
                drawH = drawH * zoomY / 100;
            } else if ((GLLib.spriteFlags & 0x20000) != 0) {
                int scaleX = GLLib.getScaleX();
                int scaleY = GLLib.getScaleY();
                drawW = scaleX * drawW / 100;
                drawH = drawH * scaleY / 100;
            }
            if ((GLLib.spriteFlags & 0x200) != 0) {
                g.setColor(GLLib.convertColor(frameColors[module]));
            } else {
                g.setColor(frameColors[module]);
            }
            switch (frameTypes[module]) {
                case 1:
                    drawW--;
                    drawH--;
                    if ((GLLib.spriteFlags & 0x1000) != 0) {
                        int alpha = GLLib.effectParams[12][1];
                        GLLib.drawAlphaRect(g, x, y, drawW, drawH, frameColors[module] & 0xFFFFFF | alpha << 24);
                        break;
                    }
                    GLLib.drawRect(g, x, y, drawW, drawH);
                    break;
                case 2:
                    if ((frameColors[module] & ~0xFFFFFF) != -16777216 && (frameColors[module] & ~0xFFFFFF) != 0) {
                        if ((GLLib.spriteFlags & 0x200) != 0) {
                            GLLib.setAlphaColor(GLLib.convertColor(frameColors[module]));
                            GLLib.fillAlphaRect(g, x, y, drawW, drawH);
                            break;
                        }
                        GLLib.setAlphaColor(frameColors[module]);
                        GLLib.fillAlphaRect(g, x, y, drawW, drawH);
                        break;
                    }
                    if ((GLLib.spriteFlags & 0x1000) != 0) {
                        GLLib.setAlphaColor(GLLib.effectParams[12][1] << 24 | frameColors[module] & 0xFFFFFF);
                        GLLib.fillAlphaRect(g, x, y, drawW, drawH);
                        break;
                    }
                    GLLib.fillRect(g, x, y, drawW, drawH);
                    break;
                case 3:
                case 4: {
                    int idx = lookupShapeIndex(module);
                    if (idx != -1) {
                        int startAngle = shapeParams[idx];
                        int arcAngle = shapeParams[idx + 1];
                        if ((flags & 1) != 0) {
                            startAngle = 90 - startAngle;
                        }
                        if ((flags & 2) != 0) {
                            startAngle = -startAngle;
                            arcAngle = -arcAngle;
                        }
                        if ((flags & 4) != 0) {
                            startAngle -= 90;
                        }
                        if (frameTypes[module] == 3) {
                            GLLib.drawArc(g, x, y, drawW, drawH, startAngle, arcAngle);
                            break;
                        }
                        GLLib.fillArc(g, x, y, drawW, drawH, startAngle, arcAngle);
                    }
                    break;
                }
                case 6:
                case 7: {
                    int idx = lookupShapeIndex(module);
                    if (idx != -1) {
                        int x1 = shapeParams[idx];
                        int y1 = shapeParams[idx + 1];
                        int x2 = shapeParams[idx + 2];
                        int y2 = shapeParams[idx + 3];
                        int originX;
                        if ((flags & 1) != 0) {
                            x1 = -x1;
                            x2 = -x2;
                            originX = x + (Math.abs(x1) > Math.abs(x2) ? Math.abs(x1) : Math.abs(x2));
                        } else {
                            originX = x;
                        }
                        int mirroredY;
                        if ((flags & 2) != 0) {
                            y1 = -y1;
                            y2 = -y2;
                            mirroredY = y + (Math.abs(y1) > Math.abs(y2) ? Math.abs(y1) : Math.abs(y2));
                        } else {
                            mirroredY = y;
                        }
                        int originY;
                        int thirdX;
                        if ((flags & 4) != 0) {
                            int extent = Math.abs(y1) > Math.abs(y2) ? Math.abs(y1) : Math.abs(y2);
                            originY = originX - x + y;
                            thirdX = -y2;
                            y2 = x2;
                            originX = x - (mirroredY - y) + extent;
                            int swap = x1;
                            x1 = -y1;
                            y1 = swap;
                        } else {
                            originY = mirroredY;
                            thirdX = x2;
                        }
                        if (frameTypes[module] == 6) {
                            GLLib.drawLine(g, originX, originY, originX + x1, originY + y1);
                            GLLib.drawLine(g, x1 + originX, y1 + originY, originX + thirdX, originY + y2);
                            GLLib.drawLine(g, originX, originY, originX + thirdX, y2 + originY);
                            break;
                        }
                        GLLib.fillTriangle(g, originX, originY, x1 + originX, y1 + originY, thirdX + originX, originY + y2);
                    }
                    break;
                }
                case 8: {
                    int startX = x + drawW;
                    int startY = y + drawH;
                    int endX;
                    int endY = y;
                    if ((flags & 1) != 0) {
                        endX = startX;
                        startX = x;
                    } else {
                        endX = x;
                    }
                    if ((flags & 2) == 0) {
                        int swap = startY;
                        startY = endY;
                        endY = swap;
                    }
                    if ((flags & 4) == 0) {
                        int swap = startX;
                        startX = endX;
                        endX = swap;
                    }
                    GLLib.drawLine(g, startX, startY, endX, endY);
                    break;
                }
                case 9: {
                    int idx = lookupShapeIndex(module);
                    if (idx != -1) {
                        int colorA = frameColors[module];
                        int colorB = shapeParams[idx] & 0xFFFF | shapeParams[idx + 1] << 16 & ~0xFFFF;
                        short direction = shapeParams[idx + 2];
                        int secondColor;
                        if ((flags & 1) != 0 && direction < 2) {
                            secondColor = colorB;
                        } else {
                            secondColor = colorA;
                            colorA = colorB;
                        }
                        int firstColor;
                        if ((flags & 2) != 0 && direction > 1) {
                            firstColor = colorA;
                        } else {
                            firstColor = secondColor;
                            secondColor = colorA;
                        }
                        int gradientFlags;
                        if (direction == 0) {
                            gradientFlags = 4;
                        } else if (direction == 1) {
                            gradientFlags = 8;
                        } else if (direction == 2) {
                            gradientFlags = 16;
                        } else {
                            gradientFlags = 32;
                        }
                        if ((flags & 4) != 0) {
                            if (gradientFlags == 4) {
                                gradientFlags = 16;
                            } else if (gradientFlags == 8) {
                                gradientFlags = 32;
                            } else if (gradientFlags == 16) {
                                gradientFlags = 8;
                            } else if (gradientFlags == 32) {
                                gradientFlags = 4;
                            }
                        }
                        GLLib.drawGradient(g, x, y, drawW, drawH, firstColor, secondColor, gradientFlags);
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (measureMode == 1) {
            if ((frameTypes != null ? frameTypes[module] : (byte) 0) == 5) {
                x -= drawW >> 1;
                y -= drawH >> 1;
            }
            if (x < boundLeft) {
                boundLeft = x;
            }
            if (y < boundTop) {
                boundTop = y;
            }
            if (x + drawW > boundRight) {
                boundRight = x + drawW;
            }
            if (y + drawH > boundBottom) {
                boundBottom = y + drawH;
            }
        } else if (drawW > 0 && drawH > 0) {
            if (g != null) {
                // Skip modules outside the clip
                int clipX = GLLib.getClipX(g);
                int clipY = GLLib.getClipY(g);
                int clipWidth = GLLib.getClipWidth(g);
                int clipHeight = GLLib.getClipHeight(g);
                boolean noClipCheck = false;
                int visibleW = drawW;
                int visibleH = drawH;
                if ((GLLib.spriteFlags & 0x2000) != 0) {
                    int zoomX = GLLib.getZoomX();
                    int zoomY = GLLib.getZoomY();
                    visibleW = zoomX * drawW / 100;
                    visibleH = drawH * zoomY / 100;
                } else if ((GLLib.spriteFlags & 0x20000) != 0) {
                    int scaleX = GLLib.getScaleX();
                    int scaleY = GLLib.getScaleY();
                    visibleW = scaleX * drawW / 100;
                    visibleH = drawH * scaleY / 100;
                } else if ((GLLib.spriteFlags & 0x8000) != 0) {
                    noClipCheck = true;
                }
                if (!noClipCheck && (visibleW + x < clipX || visibleH + y < clipY
                        || x >= clipX + clipWidth || y >= clipY + clipHeight)) {
                    return;
                }
            }
            int[] pixels = null;
            Image image = null;
            if ((formatFlags & 0x1000008) != 0) {
                if (imagePages != null && imagePages[currentPage] != null) {
                    image = imagePages[currentPage][module];
                }
                if (rawPixelPages != null && rawPixelPages[currentPage] != null) {
                    pixels = rawPixelPages[currentPage][module];
                }
                boolean alpha = hasAlpha;
                if ((storageFlags & 1) != 0) {
                    // Raw pixel path
                    if (pixels == null) {
                        pixels = decodeFrame(module);
                    }
                    if ((GLLib.spriteFlags & 0x3F7E0) != 0) {
                        pixels = GLLib.applyEffects(g, pixels, x, y, w, h, flags, alpha, hasPartialAlpha, true);
                        if (pixels == null) {
                            return;
                        }
                        alpha = GLLib.effectHasAlpha;
                        flags = 0;
                        x = GLLib.effectX;
                        y = GLLib.effectY;
                        w = GLLib.effectWidth;
                        h = GLLib.effectHeight;
                    }
                    if (pixels != null) {
                        int page = pendingPage;
                        GLLib.drawRGB(g, pixels, 0, w, x, y, w, h, alpha, flags);
                    }
                } else {
                    // Image object path
                    if (image == null) {
                        if (pixels == null) {
                            pixels = decodeFrame(module);
                        }
                        if (pixels == null) {
                            return;
                        }
                        if ((GLLib.spriteFlags & 0x3F7E0) != 0) {
                            if ((GLLib.spriteFlags & 0x3F7E0) != 0) {
                                int[] processed = GLLib.applyEffects(g, pixels, x, y, w, h, flags, alpha, hasPartialAlpha, true);
                                if (processed != null) {
                                    boolean effectAlpha = GLLib.effectHasAlpha;
                                    int effectX = GLLib.effectX;
                                    int effectY = GLLib.effectY;
                                    int effectW = GLLib.effectWidth;
                                    GLLib.drawRGB(g, processed, 0, effectW, effectX, effectY, effectW, GLLib.effectHeight, effectAlpha, 0);
                                }
                                return;
                            }
                            if (activeCacheSlot >= 0) {
                                if (imagePages == null) {
                                    imagePages = new Image[pageCount][];
                                    for (int k = 0; k < pageCount; k++) {
                                        imagePages[k] = new Image[frameCount];
                                    }
                                }
                                Image created;
                                if ((flags & 4) != 0) {
                                    created = Image.createRGBImage(pixels, drawH, drawW, hasAlpha);
                                } else {
                                    created = Image.createRGBImage(pixels, drawW, drawH, hasAlpha);
                                }
                                storeCachedImage(module, created);
                                if (created != null) {
                                    if (rotationTable[flags & 7] == 0) {
                                        g.drawImage(created, x, y, 0);
                                        return;
                                    }
                                    if ((flags & 4) != 0) {
                                        g.drawRegion(created, 0, 0, drawH, drawW, rotationTable[flags & 7], x, y, 0);
                                        return;
                                    }
                                    g.drawRegion(created, 0, 0, drawW, drawH, rotationTable[flags & 7], x, y, 0);
                                }
                                return;
                            }
                            GLLib.drawRGB(g, pixels, 0, w, x, y, w, h, alpha, flags);
                            return;
                        }
                        if ((flags & 4) != 0) {
                            image = Image.createRGBImage(pixels, drawH, drawW, hasAlpha);
                        } else {
                            image = Image.createRGBImage(pixels, drawW, drawH, hasAlpha);
                        }
                    }
                    if ((GLLib.spriteFlags & 0x3F7E0) != 0) {
                        // Apply effects to the image pixels
                        boolean partialAlpha = hasPartialAlpha;
                        int[] cacheBuffer = getScratchBuffer(null);
                        GLLib.getRGB(image, cacheBuffer, 0, w, 0, 0, w, h);
                        int[] processed = GLLib.applyEffects(g, cacheBuffer, x, y, w, h, flags, alpha, partialAlpha, true);
                        if (processed != null) {
                            boolean effectAlpha = GLLib.effectHasAlpha;
                            int effectX = GLLib.effectX;
                            int effectY = GLLib.effectY;
                            int effectW = GLLib.effectWidth;
                            GLLib.drawRGB(g, processed, 0, effectW, effectX, effectY, effectW, GLLib.effectHeight, effectAlpha, 0);
                        }
                    } else {
                        storeCachedImage(module, image);
                        if (image != null) {
                            if (rotationTable[flags & 7] == 0) {
                                g.drawImage(image, x, y, 0);
                            } else {
                                g.drawRegion(image, 0, 0, w, h, rotationTable[flags & 7], x, y, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    final void setPageRanges(int[] ranges) {
        if (useFontDriver) {
            pageRanges = ranges;
            pageCount = pageRanges.length >> 1;
        }
    }
}
