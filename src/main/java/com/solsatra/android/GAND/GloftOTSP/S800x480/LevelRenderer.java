/*
 * Draws a tile map through an off-screen buffer that wraps in both axes, and also runs a five-slot
 * sound event queue and a per-instance sprite animation. initArrays must run first; loadLevel or
 * initLayerZero then fill layerState for layer 0, setCamera moves the view, and drawLayer
 * refreshes only tiles that came into view or were marked, then blits the buffer split where it
 * wraps. drawTiles and markTileRect record painted areas in dirtyRects so drawLayerTile repaints
 * sprites and shapes only there. Sound calls enqueue events that processSoundQueue applies later
 * in order; instances step animations with advanceFrame and draw them with render.
 */
package com.solsatra.android.GAND.GloftOTSP.S800x480;

import app.sound.Player;
import app.platform.sound.PlayerLoader;
import app.platform.ui.Graphics;
import app.platform.ui.Image;
import java.io.ByteArrayInputStream;

final class LevelRenderer implements Runnable {

    /**
     * One map sprite per layer; drawTiles draws tile ids through it, using drawPrimitive when it
     * has no parts and drawPart otherwise.
     */
    private static SpriteFont[] layerMaps;
    /**
     * Per layer: [0] the tile ids and [1] optional per-tile flag bytes (may be null), both
     * row-major with layerState[layer][2] tiles per row.
     */
    private static byte[][][] tileData;
    /**
     * Twenty ints per layer: [0] and [1] must both be 1 to draw; [2],[3] map size in tiles (cell
     * size in flag-256 mode); [4] clear color; [5],[6] map pixel size, or the buffer's world
     * origin in flag-256 mode; [7],[8] buffer size; [9]-[12] cached first column, first row, last
     * column, last row (in flag-256 mode [9] requests a full clear and [10] records the last
     * refresh kind); [13],[14] camera; [15] flag bits; [16],[17] extra scroll; [18],[19] visible
     * size.
     */
    static int[][] layerState;
    /**
     * Set to 100 by initSound and to the given level by setVolume.
     */
    static int volumeLevel;
    /**
     * Set by initArrays; loadLevel, drawLayer, initLayerZero, refreshFlags and clearLayer do
     * nothing until then.
     */
    private static boolean initialized = false;
    /**
     * Sizes every per-layer array; drawLayer with -1 visits this many layers.
     */
    private static int layerCount = 4;
    /**
     * [0],[1] hold the screen size (800x480 from initArrays) and [2],[5] the tile width and height
     * in pixels; [4] and [7] are set to 0.
     */
    private static int[] viewSize;
    private static int[][][] dirtyRects; // [layer][rect][0=x 1=y 2=width 3=height]
    /**
     * Number of used entries in dirtyRects, one counter shared by all layers; drawLayer resets it
     * when flag 128 is set and drawLayerTile reads it.
     */
    private static int dirtyCount;
    /**
     * Layer passed over when drawLayer is called with -1; -1 passes over none.
     */
    private static int skipLayer = -1;
    /**
     * One off-screen buffer per layer; its content wraps in both axes, so a world position maps to
     * a buffer position modulo the buffer size.
     */
    private static Image[][] layerImages;
    /**
     * Graphics of the matching layerImages entry, replaced together with it.
     */
    private static Graphics[][] layerGraphics;
    private static final int layerStateSize = 20;
    private static final int maxDirtyRects = 128;

    /**
     * Set only by initSound; the sound methods return early while it is false.
     */
    private static boolean soundEnabled;
    /**
     * Unit delay copied into frameDelay by setSequence; getFrameDelay multiplies it by the current
     * frame's flags.
     */
    private static int defaultDelay = 40;


    // mode 0 draws a sprite frame, modes 1-3 draw a primitive of the given size
    private static void drawLayerTile(int mode, int layer, SpriteFont mapGroup, int frameIndex, int srcX, int srcY, int width, int height, int transform, boolean fullRedraw) {
        // Without dirty rects nothing in the buffer changed this refresh, so a non-full draw has
        // nothing to repaint and returns at once.
        if (dirtyCount != 0 || fullRedraw) {
            int[] state = layerState[layer];
            int frameLeft = 0;
            int frameTop = 0;
            int frameWidth = 0;
            int frameHeight = 0;
            // The frame box is the offset and size of the frame's pixels relative to its anchor;
            // it decides which buffer pieces and dirty rects the draw can touch.
            if (mode == 0) {
                frameLeft = mapGroup.getFrameLeft(frameIndex);
                frameTop = mapGroup.getFrameTop(frameIndex);
                frameWidth = mapGroup.getFrameWidth(frameIndex);
                frameHeight = mapGroup.getFrameHeight(frameIndex);
                // Either effect flag scales the box by effectParams[13][1] percent, so a scale of
                // 50 turns a 64-pixel width into 32 and a left of -20 into -10.
                if ((GLLib.spriteFlags & 0x2000) != 0) {
                    int scale = GLLib.effectParams[13][1];
                    frameLeft = frameLeft * scale / 100;
                    frameTop = frameTop * scale / 100;
                    frameWidth = frameWidth * scale / 100;
                    frameHeight = frameHeight * scale / 100;
                } else if ((GLLib.spriteFlags & 0x20000) != 0) {
                    int scale = GLLib.effectParams[13][1];
                    frameLeft = frameLeft * scale / 100;
                    frameTop = frameTop * scale / 100;
                    frameWidth = frameWidth * scale / 100;
                    frameHeight = frameHeight * scale / 100;
                }
            } else if (mode == 1 || mode == 2 || mode == 3) {
                frameHeight = height;
                frameWidth = width;
            }
            // Flipping mirrors the box around the anchor: left 10 with width 20 becomes left -30,
            // so the box still covers the drawn pixels.
            if ((transform & 0x1) != 0) {
                frameLeft = -frameLeft - frameWidth;
            }
            if ((transform & 0x2) != 0) {
                frameTop = -frameTop - frameHeight;
            }
            int boxTop;
            int boxWidth;
            int boxHeight;
            // Bit 4 turns the box a quarter: width and height swap and the old left becomes the
            // top.
            if ((transform & 0x4) != 0) {
                boxTop = frameLeft;
                frameLeft = -frameTop - frameHeight;
                boxWidth = frameHeight;
                boxHeight = frameWidth;
            } else {
                boxTop = frameTop;
                boxWidth = frameWidth;
                boxHeight = frameHeight;
            }
            // Flag 8 mirrors y, matching the orientation in which setCamera stores the camera.
            int adjustedY = adjustY(layer, srcY);
            int worldX = state[13];
            int worldY = state[14];
            int cellWidth;
            int cellHeight;
            // Flag-256 layers use the cell size in state[2],[3]; tile layers use the tile size.
            if (hasFlag(layer, 256)) {
                cellWidth = state[2];
                cellHeight = state[3];
            } else {
                cellWidth = viewSize[2];
                cellHeight = viewSize[5];
            }
            // The camera is snapped down to the cell grid, also for negatives: worldX 130 with
            // 48-pixel cells gives 96, and -10 gives -48. relX/relY are then the draw position
            // relative to that aligned origin.
            int remX = worldX % cellWidth;
            int remY = worldY % cellHeight;
            int alignedX = worldX - (remX < 0 ? cellWidth + remX : remX);
            int alignedY = worldY - (remY < 0 ? cellHeight + remY : remY);
            int relX = srcX - alignedX;
            int relY = adjustedY - alignedY;
            // Wrapping layers bring a negative origin into range before the modulo: -48 with an
            // 864-wide buffer gives 864 + (-48) = 816, the buffer column holding the aligned
            // origin.
            int wrappedX = hasFlag(layer, 273) && alignedX < 0 ? state[7] + alignedX % state[7] : alignedX;
            int wrappedY = hasFlag(layer, 290) && alignedY < 0 ? state[8] + alignedY % state[8] : alignedY;
            int bufferX = wrappedX % state[7];
            int bufferY = wrappedY % state[8];
            // splitX and splitY are the distances from the aligned origin to the buffer's right
            // and bottom edges; any part of the box past them continues at the buffer's left or
            // top edge.
            int splitX = state[7] - bufferX;
            int splitY = state[8] - bufferY;
            Graphics graphics = layerGraphics[layer][0];
            int currentClipX = GLLib.getClipX(graphics);
            int currentClipY = GLLib.getClipY(graphics);
            int currentClipW = GLLib.getClipWidth(graphics);
            int currentClipH = GLLib.getClipHeight(graphics);
            // A full redraw runs the inner loop once with no dirty-rect clip; otherwise it runs
            // once per dirty rect so the sprite is repainted only inside areas cleared or redrawn
            // in this refresh.
            int tilesToDraw = fullRedraw ? 1 : dirtyCount;
            int mapWidth = state[7];
            int mapHeight = state[8];
            // Sprite drawing clips against SpriteFont's screen size, so it is set to the buffer
            // size while drawing into the buffer and restored at the end.
            int origWidth = SpriteFont.screenWidth;
            int origHeight = SpriteFont.screenHeight;
            SpriteFont.screenWidth = mapWidth;
            SpriteFont.screenHeight = mapHeight;
            int leftP = relX + frameLeft;
            int topP = relY + boxTop;
            int rightP = leftP + boxWidth;
            int bottomP = topP + boxHeight;

            for (int wrapX = 0; wrapX <= 0; ++wrapX) {
                for (int wrapY = 0; wrapY <= 0; ++wrapY) {
                    // Boxes that lie wholly outside the buffer area draw nothing.
                    if (leftP <= mapWidth && bottomP >= 0 && rightP >= 0 && topP <= mapHeight) {
                        for (int i = tilesToDraw - 1; i >= 0; --i) {
                            int[] dirtyRect = null;
                            if (!fullRedraw) {
                                dirtyRect = dirtyRects[layer][i];
                                // Dirty rects are stored in buffer coordinates; subtracting
                                // bufferX, and adding the buffer width when the rect lies left of
                                // bufferX, converts them to positions relative to the aligned
                                // origin. Rect x 20 with bufferX 816 and width 864 becomes 68.
                                // Rects that miss the box are skipped.
                                int dirtyLeft = dirtyRect[0] - bufferX;
                                if (dirtyRect[0] < bufferX) {
                                    dirtyLeft += state[7];
                                }
                                if (leftP >= dirtyLeft + dirtyRect[2] || rightP < dirtyLeft) {
                                    continue;
                                }
                                int dirtyTop = dirtyRect[1] - bufferY;
                                if (dirtyRect[1] < bufferY) {
                                    dirtyTop += state[8];
                                }
                                if (topP >= dirtyTop + dirtyRect[3] || bottomP < dirtyTop) {
                                    continue;
                                }
                            }
                            // Up to four pieces: the part before both split lines at
                            // bufferX/bufferY, and the parts past splitY, past splitX or past
                            // both, shifted back to the buffer's top or left edge. Each piece
                            // resets the saved clip, narrows it to its buffer quadrant and the
                            // dirty rect, then draws.
                            if (leftP < splitX) {
                                if (topP < splitY) {
                                    // setClip comes before clipRect because clipRect only narrows;
                                    // without the reset each piece would inherit the clip of the
                                    // piece before it.
                                    GLLib.setClip(graphics, currentClipX, currentClipY, currentClipW, currentClipH);
                                    GLLib.clipRect(graphics, bufferX, bufferY, splitX, splitY);
                                    if (!fullRedraw) {
                                        GLLib.clipRect(graphics, dirtyRect[0], dirtyRect[1], dirtyRect[2], dirtyRect[3]);
                                    }
                                    if (mode == 0) {
                                        // Adding frameLeft and boxTop back turns the box corner
                                        // into the anchor position the draw calls expect.
                                        mapGroup.drawFrameParts(graphics, frameIndex, bufferX + leftP - frameLeft, bufferY + topP - boxTop, transform, width, height);
                                    } else if (mode == 1) {
                                        GLLib.drawRect(graphics, bufferX + leftP - frameLeft, bufferY + topP - boxTop, width, height);
                                    } else if (mode == 2) {
                                        GLLib.fillRect(graphics, bufferX + leftP - frameLeft, bufferY + topP - boxTop, width, height);
                                    } else if (mode == 3) {
                                        GLLib.fillOval(graphics, bufferX + leftP - frameLeft, bufferY + topP - boxTop, width, height);
                                    }
                                }

                                // A bufferY of 0 means nothing wraps above, so the lower piece is
                                // skipped.
                                if (bottomP >= splitY && bufferY != 0) {
                                    GLLib.setClip(graphics, currentClipX, currentClipY, currentClipW, currentClipH);
                                    GLLib.clipRect(graphics, bufferX, 0, splitX, bufferY);
                                    if (!fullRedraw) {
                                        GLLib.clipRect(graphics, dirtyRect[0], dirtyRect[1], dirtyRect[2], dirtyRect[3]);
                                    }
                                    if (mode == 0) {
                                        mapGroup.drawFrameParts(graphics, frameIndex, bufferX + leftP - frameLeft, topP - boxTop - splitY, transform, width, height);
                                    } else if (mode == 1) {
                                        GLLib.drawRect(graphics, bufferX + leftP - frameLeft, topP - boxTop - splitY, width, height);
                                    } else if (mode == 2) {
                                        GLLib.fillRect(graphics, bufferX + leftP - frameLeft, topP - boxTop - splitY, width, height);
                                    } else if (mode == 3) {
                                        GLLib.fillOval(graphics, bufferX + leftP - frameLeft, topP - boxTop - splitY, width, height);
                                    }
                                }
                            }

                            // A bufferX of 0 means nothing wraps to the left, so the right-hand
                            // pieces are skipped.
                            if (rightP >= splitX && bufferX != 0) {
                                if (topP < splitY) {
                                    GLLib.setClip(graphics, currentClipX, currentClipY, currentClipW, currentClipH);
                                    GLLib.clipRect(graphics, 0, bufferY, bufferX, splitY);
                                    if (!fullRedraw) {
                                        GLLib.clipRect(graphics, dirtyRect[0], dirtyRect[1], dirtyRect[2], dirtyRect[3]);
                                    }
                                    if (mode == 0) {
                                        mapGroup.drawFrameParts(graphics, frameIndex, leftP - frameLeft - splitX, bufferY + topP - boxTop, transform, width, height);
                                    } else if (mode == 1) {
                                        GLLib.drawRect(graphics, leftP - frameLeft - splitX, bufferY + topP - boxTop, width, height);
                                    } else if (mode == 2) {
                                        GLLib.fillRect(graphics, leftP - frameLeft - splitX, bufferY + topP - boxTop, width, height);
                                    } else if (mode == 3) {
                                        GLLib.fillOval(graphics, leftP - frameLeft - splitX, bufferY + topP - boxTop, width, height);
                                    }
                                }

                                if (bottomP >= splitY && bufferY != 0) {
                                    GLLib.setClip(graphics, currentClipX, currentClipY, currentClipW, currentClipH);
                                    GLLib.clipRect(graphics, 0, 0, bufferX, bufferY);
                                    if (!fullRedraw) {
                                        GLLib.clipRect(graphics, dirtyRect[0], dirtyRect[1], dirtyRect[2], dirtyRect[3]);
                                    }
                                    if (mode == 0) {
                                        mapGroup.drawFrameParts(graphics, frameIndex, leftP - frameLeft - splitX, topP - boxTop - splitY, transform, width, height);
                                    } else if (mode == 1) {
                                        GLLib.drawRect(graphics, leftP - frameLeft - splitX, topP - boxTop - splitY, width, height);
                                    } else if (mode == 2) {
                                        GLLib.fillRect(graphics, leftP - frameLeft - splitX, topP - boxTop - splitY, width, height);
                                    } else if (mode == 3) {
                                        GLLib.fillOval(graphics, leftP - frameLeft - splitX, topP - boxTop - splitY, width, height);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Restores the buffer's clip and SpriteFont's screen size for the caller.
            GLLib.setClip(graphics, currentClipX, currentClipY, currentClipW, currentClipH);
            SpriteFont.screenWidth = origWidth;
            SpriteFont.screenHeight = origHeight;
        }
    }

    static final void drawTileFrame(int layer, SpriteFont mapGroup, int frameIndex, int srcX, int srcY, int transform, int width, int height, boolean fullRedraw) {
        // Same as drawLayerTile with a sprite frame; width and height go through to
        // drawFrameParts.
        drawLayerTile(0, layer, mapGroup, frameIndex, srcX, srcY, width, height, transform, fullRedraw);
    }

    static final void drawFrame(SpriteFont mapGroup, int frameIndex, int srcX, int srcY, int unused) {
        // Draws a frame into layer 0's buffer untransformed, limited to the dirty rects of the
        // current refresh.
        drawLayerTile(0, 0, mapGroup, frameIndex, srcX, srcY, 0, 0, 0, false);
    }

    static void loadLevel(byte[] header, byte[] map1, byte[] map2, SpriteFont mapGroup) {
        // Loads layer 0 from a header holding two shorts (map width and height in tiles) and the
        // tile id and tile flag arrays; the map pixel size is tiles times tile size, e.g. 100
        // tiles of 48 pixels give 4800.
        int layer = 0;

        // Nothing happens before initArrays has run.
        if (initialized) {
            clearLayer(layer, false);
            layerState[layer][18] = 0;
            layerState[layer][19] = 0;
            layerState[layer][18] = viewSize[0];
            layerState[layer][19] = viewSize[1];
            tileData[layer][0] = map1;
            tileData[layer][1] = map2;
            layerState[layer][2] = GLLib.readShort(header, 0);
            layerState[layer][3] = GLLib.readShort(header, 2);
            layerState[layer][5] = layerState[layer][2] * viewSize[2];
            layerState[layer][6] = layerState[layer][3] * viewSize[5];
            layerMaps[layer] = mapGroup;

            int visibleWidth = layerState[layer][18];
            int visibleHeight = layerState[layer][19];
            int remX = visibleWidth % viewSize[2];
            // The buffer is the visible size rounded down to whole tiles plus one tile, or two
            // when it does not divide evenly: 800 with 48-pixel tiles leaves 32, giving 768 + 96 =
            // 864; 800 with 40-pixel tiles gives 840.
            layerState[layer][7] = ((remX != 0 ? 1 : 0) + 1) * viewSize[2] + (visibleWidth - remX);
            int remY = visibleHeight % viewSize[5];
            layerState[layer][8] = ((remY != 0 ? 1 : 0) + 1) * viewSize[5] + (visibleHeight - remY);

            // The buffer image is rebuilt only when missing or of another size; if creation
            // throws, the previous image and Graphics stay in place.
            if (layerImages[layer][0] == null || layerImages[layer][0].getWidth() != layerState[layer][7] || layerImages[layer][0].getHeight() != layerState[layer][8]) {
                try {
                    layerImages[layer][0] = Image.createImage(layerState[layer][7], layerState[layer][8]);
                    layerGraphics[layer][0] = layerImages[layer][0].getGraphics();
                } catch (Exception e) {
                }
            }

            // Flags set here: 4 buffered, 64, 128 dirty tracking, 16 and 32 clamp the camera; wrap
            // (1, 2) and y mirroring (8) are cleared.
            setFlag(layer, 64, true);
            setFlag(layer, 4, true);
            setFlag(layer, 128, true);
            // Marking no tiles as cached makes drawLayer's range comparisons treat the whole view
            // as new, so the next refresh draws every visible tile.
            layerState[layer][9] = -1;
            layerState[layer][10] = -1;
            layerState[layer][11] = -1;
            layerState[layer][12] = -1;
            layerState[layer][0] = 1;
            layerState[layer][1] = 1;
            layerState[layer][13] = 0;
            layerState[layer][14] = 0;
            layerState[layer][16] = 0;
            layerState[layer][17] = 0;
            setFlag(layer, 1, false);
            setFlag(layer, 16, true);
            setFlag(layer, 2, false);
            setFlag(layer, 32, true);
            setFlag(layer, 8, false);
        }
    }

    /**
     * Allocates all layer arrays and must be called before the other layer methods. width and
     * height are the tile size in pixels; when either is not positive the tile size stays 0 and
     * tileData and layerMaps stay null.
     */
    static void initArrays(int width, int height) {
        viewSize = new int[8];
        layerState = new int[layerCount][20];
        layerImages = new Image[layerCount][1];
        layerGraphics = new Graphics[layerCount][1];
        if (width > 0 && height > 0) {
            tileData = new byte[layerCount][2][];
            layerMaps = new SpriteFont[layerCount];
            viewSize[2] = width;
            viewSize[4] = 0;
            viewSize[5] = height;
            viewSize[7] = 0;
        }

        // 128 rects per layer; addDirtyRect appends with no bound check, so a refresh must not
        // record more than that.
        dirtyRects = new int[layerCount][128][4];
        viewSize[0] = 800;
        viewSize[1] = 480;
        initialized = true;
    }

    private static boolean hasFlag(int layer, int flag) {
        // True when any of the given bits is set, so the combined values 273 (256|16|1) and 290
        // (256|32|2) test several flags at once.
        return (layerState[layer][15] & flag) != 0;
    }

    private static final int adjustY(int layer, int y) {
        // Flag 8 mirrors y inside the map: map height 960, screen height 480 and y 100 give 380.
        // Applying it twice returns the original value.
        if (hasFlag(layer, 8)) {
            y = layerState[layer][6] - viewSize[1] - y;
        }

        return y;
    }

    static final void setCamera(int winposX, int winposY) {
        // Stores the camera for layer 0 with y mirrored when flag 8 is set; flags 16 and 32 then
        // clamp it so the view stays on the map. Map width 1600 and x 900 give 1600 - 800 - 1 =
        // 799.
        layerState[0][13] = winposX;
        layerState[0][14] = adjustY(0, winposY);
        if (hasFlag(0, 16)) {
            if (layerState[0][13] < 0) {
                layerState[0][13] = 0;
            } else if (layerState[0][13] + viewSize[0] >= layerState[0][5]) {
                layerState[0][13] = layerState[0][5] - viewSize[0] - 1;
            }
        }

        if (hasFlag(0, 32)) {
            if (layerState[0][14] < 0) {
                layerState[0][14] = 0;
            } else if (layerState[0][14] + viewSize[1] >= layerState[0][6]) {
                layerState[0][14] = layerState[0][6] - viewSize[1] - 1;
            }
        }
    }

    private static void drawClippedTile(Graphics g, int layer, int x, int y, int width, int height, int destX, int destY, int clipX, int clipY, int clipW, int clipH) {
        // Skips rects outside the saved clip; otherwise narrows the current clip to the
        // destination rect and draws the buffer shifted so buffer pixel (x, y) lands at (destX,
        // destY). The caller must restore the clip between calls.
        if (destX <= clipX + clipW && destY <= clipY + clipH && destX + width >= clipX && destY + height >= clipY) {
            GLLib.clipRect(g, destX, destY, width, height);
            GLLib.drawImage(g, layerImages[layer][0], destX - x, destY - y);
        }

    }

    static void drawLayer(Graphics g, int x, int y, int layer) {
        if (initialized) {
            // -1 draws every layer in index order except skipLayer, all at the same screen
            // position.
            if (layer == -1) {
                for (int i = 0; i < layerCount; ++i) {
                    if (i != skipLayer) {
                        drawLayer(g, x, y, i);
                    }
                }
            } else {
                int visibleWidth = layerState[layer][18];
                int visibleHeight = layerState[layer][19];
                // A zero visible size counts as unset; it defaults to the screen size and is
                // stored back.
                if (visibleWidth == 0) {
                    layerState[layer][18] = viewSize[0];
                    visibleWidth = layerState[layer][18];
                }

                if (visibleHeight == 0) {
                    layerState[layer][19] = viewSize[1];
                    visibleHeight = layerState[layer][19];
                }

                int[] state = layerState[layer];
                // Layers whose [0] or [1] is not 1, such as a layer zeroed by clearLayer, draw
                // nothing.
                if (state[0] == 1 && state[1] == 1) {
                    // World position is the camera plus the extra scroll kept in [16],[17].
                    int worldX = state[13] + state[16];
                    int worldY = state[14] + state[17];
                    // Flag 4: update the wrapped buffer, then blit it; without it tiles are drawn
                    // straight to g.
                    if (hasFlag(layer, 4)) {
                        int clipX = 0;
                        int clipY = 0;
                        int clipW = 0;
                        int clipH = 0;
                        // A null g still updates the buffer but skips the blit and reads no clip.
                        if (g != null) {
                            clipX = GLLib.getClipX(g);
                            clipY = GLLib.getClipY(g);
                            clipW = GLLib.getClipWidth(g);
                            clipH = GLLib.getClipHeight(g);
                        }

                        // With flag 128 each refresh starts a fresh dirty list, filled by the
                        // drawTiles and markTileRect calls below and read by drawLayerTile until
                        // the next refresh.
                        if (hasFlag(layer, 128)) {
                            dirtyCount = 0;
                        }

                        // Flag 256: the buffer covers a world area starting at [5],[6] and is
                        // cleared to the layer color instead of filled with tiles; the cleared
                        // areas become dirty rects for drawLayerTile.
                        if (hasFlag(layer, 256)) {
                            int[] state1 = layerState[layer];
                            int waX = state1[13];
                            int waY = state1[14];
                            int camW = viewSize[0];
                            int camH = viewSize[1];
                            int mapX = state1[5];
                            int mapY = state1[6];
                            int mapX1 = mapX + state1[7];
                            int mapY1 = mapY + state1[8];
                            int cellWidth = state1[2];
                            int cellHeight = state1[3];
                            boolean forceRedraw = state1[9] > 0;
                            // Moves negative positions down before the truncating division below:
                            // waX -10 with 48-pixel cells gives -57, which aligns to -48.
                            int x2 = waX < 0 ? waX - (cellWidth - 1) : waX;
                            int y2 = waY < 0 ? waY - (cellHeight - 1) : waY;
                            // overlaps tells whether the camera window intersects the area the
                            // buffer now holds; when it does not, or [9] asks for it, the whole
                            // buffer is cleared instead.
                            boolean overlaps = mapX1 - 1 >= waX && mapX <= waX + camW - 1 && mapY1 - 1 >= waY && mapY <= waY + camH - 1;
                            if (!forceRedraw && overlaps) {
                                // only clear the strips uncovered by the camera move
                                int shiftX = 0;
                                int stripWidth = 0;
                                // Moving left: the origin moves to the aligned camera x and the
                                // strip between it and the old origin is cleared. Old origin 480,
                                // camera 450 and 48-pixel cells give origin 432 and a 48-wide
                                // strip; shiftX keeps the row strips below from covering it again.
                                if (waX < mapX) {
                                    int alignedX = x2 / cellWidth * cellWidth;
                                    int alignedY = y2 / cellHeight * cellHeight;
                                    stripWidth = mapX - alignedX;
                                    int stripHeight = state1[8];
                                    state1[5] = alignedX;
                                    markTileRect(layer, alignedX, alignedY, stripWidth, stripHeight);
                                    shiftX = stripWidth;
                                } else if (waX + camW >= mapX1) {
                                    int alignedY = y2 / cellHeight * cellHeight;
                                    stripWidth = ((waX + camW - mapX1) / cellWidth + 1) * cellWidth;
                                    int stripHeight = state1[8];
                                    state1[5] = x2 / cellWidth * cellWidth;
                                    markTileRect(layer, mapX1, alignedY, stripWidth, stripHeight);
                                }

                                // Row strips span the buffer width minus the column strip already
                                // cleared and start after it.
                                if (waY < mapY) {
                                    int stripX = shiftX + x2 / cellWidth * cellWidth;
                                    int alignedY = y2 / cellHeight * cellHeight;
                                    int rowWidth = state1[7] - stripWidth;
                                    state1[6] = alignedY;
                                    markTileRect(layer, stripX, alignedY, rowWidth, mapY - alignedY);
                                } else if (waY + camH >= mapY1) {
                                    int stripX = shiftX + x2 / cellWidth * cellWidth;
                                    int rowWidth = state1[7] - stripWidth;
                                    int rowHeight = ((waY + camH - mapY1) / cellHeight + 1) * cellHeight;
                                    state1[6] = y2 / cellHeight * cellHeight;
                                    markTileRect(layer, stripX, mapY1, rowWidth, rowHeight);
                                }

                                // [10] records the refresh kind: 0 incremental here, 1 after a
                                // full clear.
                                state1[10] = 0;
                            } else {
                                // Clears the whole buffer at the aligned camera position and
                                // consumes a full-clear request from [9].
                                int alignedX = x2 / cellWidth * cellWidth;
                                int alignedY = y2 / cellHeight * cellHeight;
                                markTileRect(layer, alignedX, alignedY, state1[7], state1[8]);
                                state1[5] = alignedX;
                                state1[6] = alignedY;
                                if (forceRedraw) {
                                    state1[9] = 0;
                                }

                                state1[10] = 1;
                            }
                        } else {
                            // Tile mode: the buffer should hold as many columns and rows as fit in
                            // it, starting at the camera's tile, and this range is compared with
                            // the cached range in [9]-[12].
                            int shiftedX = worldX < 0 ? worldX - viewSize[2] : worldX;
                            int shiftedY = worldY < 0 ? worldY - viewSize[5] : worldY;
                            int firstCol = shiftedX / viewSize[2];
                            int firstRow = shiftedY / viewSize[5];
                            int lastCol = state[7] / viewSize[2] + firstCol - 1;
                            int lastRow = state[8] / viewSize[5] + firstRow - 1;
                            int newRowsEnd;
                            int newRowsStart;
                            // Picks the new rows. Same range: none. Moved up: from firstRow to
                            // just above the old first row, or every row if the ranges no longer
                            // overlap. Old range wholly above: every row. Otherwise moved down:
                            // the rows after the old last. Cached 5..14 and new 7..16 give 15..16.
                            if (state[10] == firstRow && state[12] == lastRow) {
                                newRowsEnd = 0;
                                newRowsStart = 0;
                            } else if (state[10] >= firstRow && state[12] >= lastRow) {
                                if (state[10] > lastRow) {
                                    newRowsEnd = lastRow;
                                    newRowsStart = firstRow;
                                } else {
                                    newRowsEnd = state[10] - 1;
                                    newRowsStart = firstRow;
                                }
                            } else if (state[12] < firstRow) {
                                newRowsEnd = lastRow;
                                newRowsStart = firstRow;
                            } else {
                                newRowsStart = state[12] + 1;
                                newRowsEnd = lastRow;
                            }

                            // New columns are drawn first, only across rows already cached; new
                            // rows are drawn afterwards across every column, so corner tiles are
                            // drawn once.
                            if (state[9] != firstCol || state[11] != lastCol) {
                                int newColsEnd;
                                int newColsStart;
                                if (state[9] >= firstCol && state[11] >= lastCol) {
                                    if (state[9] > lastCol) {
                                        newColsEnd = lastCol;
                                        newColsStart = firstCol;
                                    } else {
                                        newColsEnd = state[9] - 1;
                                        newColsStart = firstCol;
                                    }
                                } else if (state[11] < firstCol) {
                                    newColsEnd = lastCol;
                                    newColsStart = firstCol;
                                } else {
                                    newColsStart = state[11] + 1;
                                    newColsEnd = lastCol;
                                }

                                // drawTiles takes counts minus one, so lastRow - firstRow stands
                                // for every row; the new rows are then taken off, and when moving
                                // up the start skips past them.
                                int tileRows = lastRow - firstRow;
                                int rowsStart;
                                if (state[10] == firstRow && state[12] == lastRow) {
                                    rowsStart = firstRow;
                                } else if (state[10] >= firstRow && state[12] >= lastRow) {
                                    tileRows -= newRowsEnd - newRowsStart + 1;
                                    rowsStart = firstRow + (newRowsEnd - newRowsStart + 1);
                                } else {
                                    tileRows -= newRowsEnd - newRowsStart + 1;
                                    rowsStart = firstRow;
                                }

                                // A negative count means no cached rows remain to extend.
                                if (tileRows >= 0) {
                                    drawTiles(layerGraphics[layer][0], layer, newColsStart, rowsStart, newColsEnd - newColsStart, tileRows, 0, 0);
                                }

                                // Storing the range means the next refresh draws only what changes
                                // again.
                                state[9] = firstCol;
                                state[11] = lastCol;
                            }

                            if (state[10] != firstRow || state[12] != lastRow) {
                                drawTiles(layerGraphics[layer][0], layer, firstCol, newRowsStart, lastCol - firstCol, newRowsEnd - newRowsStart, 0, 0);
                                state[10] = firstRow;
                                state[12] = lastRow;
                            }
                        }

                        if (g != null) {
                            int mapX;
                            // Without the wrap flags (1, 16 or 256) the blit is clamped to the map
                            // and the screen destination moves instead: worldX -20 gives source 0
                            // and x shifted right by 20.
                            if (!hasFlag(layer, 273)) {
                                if (worldX < 0) {
                                    mapX = 0;
                                    x -= worldX;
                                } else if (worldX > state[5] - visibleWidth) {
                                    x -= worldX - (state[5] - visibleWidth);
                                    mapX = state[5] - visibleWidth;
                                } else {
                                    mapX = worldX;
                                }
                            } else {
                                // Wrapping layers add the buffer width until the source x is not
                                // negative.
                                for (mapX = worldX; mapX < 0; mapX += state[7]) {
                                }
                            }

                            if (!hasFlag(layer, 290)) {
                                if (worldY < 0) {
                                    y -= worldY;
                                    worldY = 0;
                                } else if (worldY > state[6] - visibleHeight) {
                                    y -= worldY - (state[6] - visibleHeight);
                                    worldY = state[6] - visibleHeight;
                                }
                            } else {
                                while (worldY < 0) {
                                    worldY += state[8];
                                }
                            }

                            // Start and end of the source window, both modulo the buffer size.
                            // When the end is not past the start the window wraps and is split
                            // into two or four blits: width 864, mapX 600 and visible width 800
                            // give end 536, so 264 pixels from 600 and then 536 from 0 at x + 264.
                            int srcLeft = mapX % state[7];
                            int srcTop = worldY % state[8];
                            int mapClippedX1 = (mapX + visibleWidth) % state[7];
                            int mapClippedY1 = (worldY + visibleHeight) % state[8];
                            // Each blit narrows the clip, so the caller's clip is restored before
                            // every blit and after the last.
                            GLLib.setClip(g, clipX, clipY, clipW, clipH);
                            if (mapClippedX1 > srcLeft) {
                                if (mapClippedY1 > srcTop) {
                                    drawClippedTile(g, layer, srcLeft, srcTop, visibleWidth, visibleHeight, x, y, clipX, clipY, clipW, clipH);
                                } else {
                                    drawClippedTile(g, layer, srcLeft, srcTop, visibleWidth, visibleHeight - mapClippedY1, x, y, clipX, clipY, clipW, clipH);
                                    GLLib.setClip(g, clipX, clipY, clipW, clipH);
                                    drawClippedTile(g, layer, srcLeft, 0, visibleWidth, mapClippedY1, x, y + (visibleHeight - mapClippedY1), clipX, clipY, clipW, clipH);
                                }
                            } else if (mapClippedY1 > srcTop) {
                                drawClippedTile(g, layer, srcLeft, srcTop, visibleWidth - mapClippedX1, visibleHeight, x, y, clipX, clipY, clipW, clipH);
                                GLLib.setClip(g, clipX, clipY, clipW, clipH);
                                drawClippedTile(g, layer, 0, srcTop, mapClippedX1, visibleHeight, x + (visibleWidth - mapClippedX1), y, clipX, clipY, clipW, clipH);
                            } else {
                                drawClippedTile(g, layer, srcLeft, srcTop, visibleWidth - mapClippedX1, visibleHeight - mapClippedY1, x, y, clipX, clipY, clipW, clipH);
                                GLLib.setClip(g, clipX, clipY, clipW, clipH);
                                drawClippedTile(g, layer, srcLeft, 0, visibleWidth - mapClippedX1, mapClippedY1, x, visibleHeight - mapClippedY1 + y, clipX, clipY, clipW, clipH);
                                GLLib.setClip(g, clipX, clipY, clipW, clipH);
                                drawClippedTile(g, layer, 0, srcTop, mapClippedX1, visibleHeight - mapClippedY1, visibleWidth - mapClippedX1 + x, y, clipX, clipY, clipW, clipH);
                                GLLib.setClip(g, clipX, clipY, clipW, clipH);
                                drawClippedTile(g, layer, 0, 0, mapClippedX1, mapClippedY1, x + (visibleWidth - mapClippedX1), y + (visibleHeight - mapClippedY1), clipX, clipY, clipW, clipH);
                            }

                            GLLib.setClip(g, clipX, clipY, clipW, clipH);
                        }
                    } else if (g != null) {
                        // Unbuffered: negative positions step one tile further left before the
                        // truncating division so the first tile starts at or left of the view
                        // edge.
                        int canvasX = worldX < 0 ? worldX - viewSize[2] : worldX;
                        int canvasY = worldY < 0 ? worldY - viewSize[5] : worldY;
                        int tilesX = canvasX / viewSize[2];
                        int tilesY = canvasY / viewSize[5];
                        // Tile counts round up: 800 pixels of 48-pixel tiles need 17.
                        int tilesW = visibleWidth / viewSize[2];
                        if (viewSize[2] * tilesW < visibleWidth) {
                            ++tilesW;
                        }

                        int tilesH = visibleHeight / viewSize[5];
                        if (viewSize[5] * tilesH < visibleHeight) {
                            ++tilesH;
                        }

                        // Offset is the first tile's pixel position minus the world position, plus
                        // the screen position.
                        drawTiles(g, layer, tilesX, tilesY, tilesW, tilesH, viewSize[2] * tilesX - worldX + x, viewSize[5] * tilesY - worldY + y);
                    }

                }
            }
        }
    }

    private static int readTile(int layer, int buffer, int index, boolean unused) {
        // Masks the byte to 0..255, so 255 can serve as the empty-tile id checked in drawTiles.
        return tileData[layer][buffer][index] & 255;
    }

    private static final int wrapIndex(int x) {
        // Brings values into 0..9 for the ten-entry per-player event rings: 12 gives 2 and -1
        // gives 9.
        while (x >= 10) {
            x -= 10;
        }

        while (x < 0) {
            x += 10;
        }

        return x;
    }

    static boolean isSoundLoaded(int soundId) {
        // True when either the raw bytes or a prepared player is held for the id; loadSound drops
        // the bytes once the player exists, so normally the player decides.
        return soundData != null && soundId < soundData.length && soundData[soundId] != null || loadedPlayers != null && soundId < loadedPlayers.length && loadedPlayers[soundId] != null;
    }

    static void unloadSound(int soundId) {
        // Frees the raw bytes and closes the cached player for the id, then empties any player
        // slot currently on that id by setting its state to 0 and its active player to null.
        if (soundEnabled && soundId >= 0) {
            soundData[soundId] = null;
            if (loadedPlayers != null && loadedPlayers[soundId] != null) {
                loadedPlayers[soundId].close();
            }

            loadedPlayers[soundId] = null;

            int currentSoundId;
            for (int player = 0; player < 5; ++player) {
                if (soundEnabled && playerSoundIds != null) {
                    currentSoundId = playerSoundIds[player];
                } else {
                    currentSoundId = -1;
                }

                if (soundId == currentSoundId) {
                    playerStates[player] = 0;
                    activePlayers[player] = null;
                }
            }

            System.gc();
        }
    }

    static final void releaseSound(int player) {
        // Queued rather than run at once; processSoundQueue releases the slot's player later.
        enqueueEvent(player, 2, -1, -1, -1, -1);
    }

    static final void stopSound(int player) {
        // Queued; processSoundQueue stops the slot's player and sets its state to 1.
        enqueueEvent(player, 4, -1, -1, -1, -1);
    }

    static void setVolume(int volume) {
        if (soundEnabled) {
            // Stores the level for the other sound code to read.
            volumeLevel = volume;
            int player = 0;
            while (player < 5) {
                try {
                    int[] volumes = playerRepeatCounts;
                    if (soundEnabled) {
                        Player[] players = activePlayers;
                    }
                    player++;
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    protected static boolean isPlaying(int playerNo) {
        // Slot states used here: 0 empty, 1 loaded or stopped, 2 playing, 3 paused. This checks
        // the Player itself for state 400, the same value loadPlayer tests.
        return soundEnabled && playerNo < 5 && activePlayers[playerNo] != null ? activePlayers[playerNo].getState() == 400 : false;
    }

    private static void releasePlayer(int player) {
        if (soundEnabled) {
            // Stops the slot's player; a player held in loadedPlayers for its id is kept open,
            // other players are closed. The slot ends empty with id -1.
            if (activePlayers[player] != null) {
                activePlayers[player].stop();
                int soundId = playerSoundIds[player];
                // players cached in loadedPlayers stay open for reuse
                if (soundId < 0 || loadedPlayers[soundId] == null) {
                    activePlayers[player].close();
                }

                activePlayers[player] = null;
            }

            playerStates[player] = 0;
            playerSoundIds[player] = -1;
        }
    }

    static final int getCameraY(int planeId) {
        // Camera y in the caller's orientation, undoing the flag-8 mirroring that setCamera
        // applied.
        return hasFlag(0, 8) ? layerState[0][6] - viewSize[1] - layerState[0][14] : layerState[0][14];
    }

    static void initLayerZero(int planeId) {
        // Sets layer 0 up in flag-256 mode: no tiles, 1x1 cells, a buffer one pixel larger than
        // the screen but no smaller than 800x480, cleared with the color in [4]. [9] = 1 asks the
        // next drawLayer for a full clear.
        int layer = 0;
        if (initialized) {
            clearLayer(layer, false);
            layerState[layer][2] = 1;
            layerState[layer][3] = 1;
            layerState[layer][4] = 15999848;
            layerState[layer][7] = viewSize[0] + 1;
            layerState[layer][8] = viewSize[1] + 1;
            int width = layerState[layer][7];
            if (width < 800) {
                width = 800;
            }

            int height = layerState[layer][8];
            if (height < 480) {
                height = 480;
            }

            // Unlike loadLevel, the image is rebuilt on every call and creation failures are not
            // caught.
            layerImages[layer][0] = Image.createImage(width, height);
            layerGraphics[layer][0] = layerImages[layer][0].getGraphics();
            setFlag(layer, 64, true);
            setFlag(layer, 128, true);
            setFlag(layer, 4, true);
            setFlag(layer, 256, true);
            layerState[layer][9] = 1;
            layerState[layer][10] = 0;
            layerState[layer][5] = 0;
            layerState[layer][6] = 0;
            layerState[layer][0] = 1;
            layerState[layer][1] = 1;
            layerState[layer][13] = 0;
            layerState[layer][14] = 0;
        }
    }

    private static void setFlag(int layer, int flag, boolean on) {
        // Sets or clears bits in layerState[0][15], the flag word hasFlag reads for layer 0.
        if (on) {
            layerState[0][15] |= flag;
        } else {
            layerState[0][15] &= ~flag;
        }
    }

    private static void drawTiles(Graphics g, int layer, int startX, int startY, int tileColumns, int tileRows, int drawOffsetX, int drawOffsetY) {
        // buffered (flag 4) draws into the wrapped buffer; flags 1 and 2 repeat the map, otherwise
        // edges are clipped to the map unless flag 16 (columns) or 32 (rows) is set.
        boolean buffered = hasFlag(layer, 4);
        boolean wrapX = hasFlag(layer, 1);
        boolean wrapY = hasFlag(layer, 2);
        int mapW = layerState[layer][2];
        int mapH = layerState[layer][3];
        int elementWidth = viewSize[2];
        int elementHeight = viewSize[5];
        int maxTileIndex = mapW * mapH;
        // In the buffer a tile's position is its pixel position modulo the buffer size, made not
        // negative: startX -3 with 48-pixel tiles and width 864 gives -144 + 864 = 720.
        if (buffered) {
            drawOffsetX = viewSize[2] * startX % layerState[layer][7] + drawOffsetX;
            drawOffsetY = viewSize[5] * startY % layerState[layer][8] + drawOffsetY;
            if (drawOffsetX < 0) {
                drawOffsetX += layerState[layer][7];
            }

            if (drawOffsetY < 0) {
                drawOffsetY += layerState[layer][8];
            }
        }

        // Wrapping brings the start index into 0..mapW-1.
        if (wrapX) {
            while (startX < 0) {
                startX += mapW;
            }

            while (startX >= mapW) {
                startX -= mapW;
            }
        } else if (!hasFlag(layer, 16)) {
            // Columns left of the map are dropped and the offset moves right by their width; when
            // that passes the buffer edge it restarts at 0.
            if (startX < 0) {
                drawOffsetX -= startX * elementWidth;
                tileColumns += startX;
                startX = 0;
                if (buffered && drawOffsetX >= layerState[layer][7]) {
                    drawOffsetX = 0;
                }
            }

            // The count is the last column's offset, so it is cut to end at column mapW-1; a
            // negative result means no column lies on the map.
            if (startX + tileColumns >= mapW) {
                tileColumns = mapW - startX - 1;
            }

            if (tileColumns < 0) {
                return;
            }
        }

        if (wrapY) {
            while (startY < 0) {
                startY += mapH;
            }

            while (startY >= mapH) {
                startY -= mapH;
            }
        } else if (!hasFlag(layer, 32)) {
            if (startY < 0) {
                drawOffsetY -= startY * elementHeight;
                tileRows += startY;
                startY = 0;
                if (buffered && drawOffsetY >= layerState[layer][8]) {
                    drawOffsetY = 0;
                }
            }

            if (startY + tileRows >= mapH) {
                tileRows = mapH - startY - 1;
            }

            if (tileRows < 0) {
                return;
            }
        }

        // Both counts are inclusive, so tileRows 0 draws one row and tileColumns 0 one column.
        int cellY = drawOffsetY;
        int cellX = drawOffsetX;
        rowLoop:
        while (tileRows-- >= 0) {
            int column = startX;
            cellX = drawOffsetX;
            for (int columnsLeft = tileColumns; columnsLeft >= 0; columnsLeft--) {
                int tileIndex = column + startY * mapW;
                // Indexes past the end of the map are skipped, and id 255 marks an empty cell.
                if (tileIndex < maxTileIndex) {
                    int mapTile = readTile(layer, 0, tileIndex, false);
                    if (mapTile != 255) {
                        // Flag bytes are optional; without them every tile draws with flags 0.
                        int tileFlags = tileData[layer][1] == null ? 0 : readTile(layer, 1, tileIndex, false);
                        if (layerMaps[layer].getPartCount() == 0) {
                            layerMaps[layer].drawPrimitive(g, mapTile, cellX, cellY, tileFlags, elementWidth, elementHeight);
                        } else {
                            // Flag bits 1 and 2 move the anchor to the cell's right or bottom
                            // edge, so a part drawn with those flags still lands inside this cell.
                            int finalX = (tileFlags & 1) != 0 ? cellX + elementWidth : cellX;
                            int finalY = (tileFlags & 2) != 0 ? cellY + elementHeight : cellY;
                            layerMaps[layer].drawPart(g, mapTile, finalX, finalY, tileFlags, 0, 0);
                        }
                    }
                }

                cellX += elementWidth;
                column++;
                // Past the last column the row wraps to column 0 when wrapping, otherwise it ends.
                if (column >= mapW) {
                    if (!wrapX) {
                        break;
                    }

                    column = 0;
                }

                // Buffer positions wrap to 0 at the edge.
                if (buffered && cellX >= layerState[layer][7]) {
                    cellX = 0;
                }
            }

            cellY += elementHeight;
            startY++;
            // Past the last row the rows wrap to row 0 when wrapping, otherwise drawing stops.
            if (startY >= mapH) {
                if (!wrapY) {
                    break rowLoop;
                }

                startY = 0;
            }

            if (buffered && cellY >= layerState[layer][8]) {
                cellY = 0;
            }
        }

        if (hasFlag(layer, 128)) {
            // record the drawn area, split where it wraps around the buffer
            int wrappedWidth;
            // After the loops cellX is where the last row ended and cellY where a next row would
            // start. At or before the start offset they crossed the buffer edge: the width splits
            // into the span to the buffer edge plus wrappedWidth from 0, and the height into the
            // span to the bottom plus cellY from 0.
            if (cellX > drawOffsetX) {
                wrappedWidth = 0;
            } else {
                int bufferWidth = layerState[layer][7];
                wrappedWidth = cellX;
                cellX = bufferWidth;
            }

            int bottom;
            if (cellY > drawOffsetY) {
                bottom = cellY;
                cellY = 0;
            } else {
                bottom = layerState[layer][8];
            }

            // Up to four rects: 0 the main area, 1 the wrapped left band, 2 the wrapped top band,
            // 3 the corner; 1 and 3 need a wrapped width, 2 and 3 a wrapped height.
            for (int i = 0; i < 4; ++i) {
                if ((i != 1 && i != 3 || wrappedWidth != 0) && (i != 2 && i != 3 || cellY != 0)) {
                    addDirtyRect(layer, i != 0 && i != 2 ? 0 : drawOffsetX, i != 0 && i != 1 ? 0 : drawOffsetY, i != 0 && i != 2 ? wrappedWidth : cellX - drawOffsetX, i != 0 && i != 1 ? cellY : bottom - drawOffsetY);
                }
            }
        }
    }

    @Override
    public final void run() {
    }

    private int getFrameDelay() {
        // Delay of the current frame: its flags times frameDelay, e.g. flags 3 and delay 40 give
        // 120; 0 with no sequence.
        return sequenceId >= 0 ? sprite.getFrameFlags(sequenceId, frameIndex) * frameDelay : 0;
    }

    private static final int playerSlots = 5;
    /**
     * Prepared players per sound id, built by loadSound and reused by loadPlayer.
     */
    private static Player[] loadedPlayers;
    /**
     * Player in each of the five slots, or null.
     */
    private static Player[] activePlayers;
    /**
     * Per slot: 0 empty, 1 loaded or stopped, 2 playing, 3 paused.
     */
    private static int[] playerStates;
    private static int soundSlotCount;
    private static int[] playerPriorities;
    /**
     * Holds the volume value of each slot's last play event.
     */
    private static int[] playerRepeatCounts;
    private static int[] playerSoundIds;
    private static int[] playerLoops;
    /**
     * Five rings of ten events, five ints each (type and four parameters); slot s of player p
     * starts at p * 50 + s * 5.
     */
    private static int[] eventQueue;
    /**
     * Ring start and length per player; the next free entry is wrapIndex(head + count).
     */
    private static int[] queueHead;
    private static int[] queueCount;
    private static byte[][] soundData;
    private static int[] soundDataLength;
    /**
     * Event read by dequeueEvent: five ints plus, in [5], the queue length before the read.
     */
    private static int[] eventBuffer;

    /**
     * Allocates every sound table, marks all slots as holding no sound and enables sound; the
     * other sound methods do nothing before this call.
     */
    static void initSound() {
        activePlayers = new Player[5];
        loadedPlayers = new Player[67];
        playerSoundIds = new int[5];
        playerPriorities = new int[5];
        playerStates = new int[5];
        playerRepeatCounts = new int[5];
        playerLoops = new int[5];
        eventQueue = new int[250];
        queueHead = new int[5];
        queueCount = new int[5];
        eventBuffer = new int[6];

        for (int i = 0; i < 5; ++i) {
            playerSoundIds[i] = -1;
            queueHead[i] = 0;
            queueCount[i] = 0;
        }

        soundSlotCount = 67;
        soundData = new byte[67][];
        soundDataLength = new int[soundSlotCount];
        volumeLevel = 100;
        soundEnabled = true;
    }

    static void processSoundQueue() {
        // For each slot, drains its queue in order. A slot marked playing whose player has stopped
        // is set back to 1 first, so loadPlayer can replace it.
        if (soundEnabled) {
            for (int player = 0; player < 5; ++player) {
                dequeueEvent(player, eventBuffer);
                if (eventBuffer[5] > 0) {
                    if (playerStates[player] == 2) {
                        boolean isPlaying = false;
                        try {
                            isPlaying = isPlaying(player);
                        } catch (Exception e) {
                        }

                        if (!isPlaying) {
                            playerStates[player] = 1;
                        }
                    }

                    while (eventBuffer[5] > 0) {
                        try {
                            int soundId;
                            int priority;
                            int volume;
                            int repeats;
                            // Event types: 1 load, 2 release, 3 load and play, 4 stop, 5 pause, 6
                            // resume; type 0 marks an event cancelled by enqueueEvent and is
                            // ignored.
                            switch (eventBuffer[0]) {
                                case 1:
                                    loadPlayer(player, eventBuffer[1], eventBuffer[2]);
                                    break;
                                case 2:
                                    releasePlayer(player);
                                    break;
                                case 3:
                                    soundId = eventBuffer[1];
                                    priority = eventBuffer[2];
                                    repeats = eventBuffer[4];
                                    volume = eventBuffer[3];
                                    if (!GLLib.soundMuted) {
                                        loadPlayer(player, soundId, priority);
                                        if (!GLLib.soundMuted && playerStates[player] == 1 && activePlayers[player] != null) {
                                            // Zero repeats loops forever through setLooping(-1);
                                            // other values go to setLooping unchanged.
                                            if (repeats == 0) {
                                                activePlayers[player].setLooping(-1);
                                            } else {
                                                activePlayers[player].setLooping(repeats);
                                            }

                                            activePlayers[player].start();
                                            // Slot data is recorded only once playback has
                                            // started; a failed load leaves the slot unchanged.
                                            playerStates[player] = 2;
                                            playerRepeatCounts[player] = volume;
                                            playerLoops[player] = repeats;
                                            playerPriorities[player] = priority;
                                            playerSoundIds[player] = soundId;
                                        }
                                    }
                                    break;
                                case 4:
                                    if (activePlayers[player] != null) {
                                        activePlayers[player].stop();
                                        playerStates[player] = 1;
                                    }
                                    break;
                                case 5:
                                    if (playerStates[player] == 2 && activePlayers[player] != null) {
                                        activePlayers[player].stop();
                                        playerStates[player] = 3;
                                    }
                                    break;
                                case 6:
                                    if (playerStates[player] == 3 && activePlayers[player] != null) {
                                        activePlayers[player].start();
                                        playerStates[player] = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                        }

                        // Reading again also ends the loop, since [5] becomes 0 once the queue is
                        // empty.
                        dequeueEvent(player, eventBuffer);
                    }
                }
            }
        }

    }

    static void flushSound() {
        // Queues a stop for every slot and applies all pending events at once.
        try {
            for (int player = 0; player < 5; ++player) {
                stopSound(player);
            }

            processSoundQueue();
        } catch (Exception e) {
        }

    }

    static void resetLayer() {
        // Clears layer 0, including its buffer image.
        clearLayer(0, true);
    }

    static void refreshFlags() {
        // In flag-256 mode asks the next drawLayer for a full clear; in tile mode forgets the
        // cached range so every visible tile is drawn again.
        if (initialized) {
            if (hasFlag(0, 256)) {
                layerState[0][9] = 1;
            } else {
                layerState[0][9] = -1;
                layerState[0][10] = -1;
                layerState[0][11] = -1;
                layerState[0][12] = -1;
            }

        }
    }

    private static void enqueueEvent(int player, int eventType, int param1, int param2, int param3, int param4) {
        if (soundEnabled) {
            // Next free ring entry: head 8 with 3 queued events gives 1.
            int writeSlot = wrapIndex(queueHead[player] + queueCount[player]);

            // drop queued events of the same type that this one supersedes
            int i;
            for (i = 0; i < queueCount[player]; ++i) {
                int slot = wrapIndex(writeSlot - i - 1) * 5 + player * 10 * 5;
                // Types other than 1 and 3 cancel every earlier queued event of the same type;
                // types 1 and 3 cancel only those whose priority is greater than or equal to the
                // new one.
                if (eventQueue[slot] == eventType && (eventType != 3 && eventType != 1 || eventQueue[slot + 2] >= param2)) {
                    eventQueue[slot] = 0;
                }
            }

            i = player * 10 * 5 + writeSlot * 5;
            eventQueue[i] = eventType;
            eventQueue[i + 1] = param1;
            eventQueue[i + 2] = param2;
            eventQueue[i + 3] = param3;
            eventQueue[i + 4] = param4;
            ++queueCount[player];
        }

    }

    private static void dequeueEvent(int player, int[] buffer) {
        // [5] gets the length before removal, so 0 tells the caller nothing was read and the rest
        // of the buffer is stale.
        buffer[5] = queueCount[player];
        if (queueCount[player] > 0) {
            int slot = queueHead[player] * 5 + player * 10 * 5;
            System.arraycopy(eventQueue, slot, buffer, 0, 5);
            queueHead[player] = wrapIndex(queueHead[player] + 1);
            --queueCount[player];
        }

    }

    private static void clearLayer(int layer, boolean includeImages) {
        // Replaces layer 0's state with zeros, clearing its flags, camera and the [0]/[1] draw
        // switches, so drawLayer draws nothing for it until it is set up again; the tile arrays
        // and map sprite are dropped when allocated, the buffer only when includeImages is true.
        if (initialized) {
            layerState[0] = new int[20];
            if (includeImages) {
                layerImages[0] = new Image[1];
                layerGraphics[0] = new Graphics[1];
            }

            if (tileData != null) {
                tileData[0] = new byte[2][];
                layerMaps[0] = null;
            }

        }
    }

    static void loadSound(String pack, int entryId) {
        // Reads the entry from the pack, builds and prepares a player from its bytes, stores it
        // under the entry id and then drops the bytes, so later plays reuse the prepared player.
        if (soundEnabled && entryId >= 0) {
            GLLib.openPack(pack);
            byte[] data = GLLib.readPackEntry(entryId);
            int dataLength = GLLib.lastEntrySize;
            if (soundEnabled && data != null && data.length > 0) {
                soundData[entryId] = data;
                soundDataLength[entryId] = dataLength;
                ByteArrayInputStream stream = new ByteArrayInputStream(soundData[entryId]);
                GLLib.setSoundDataSize(soundDataLength[entryId]);
                loadedPlayers[entryId] = PlayerLoader.createPlayer(stream);
                loadedPlayers[entryId].realize2();
                loadedPlayers[entryId].prefetch2();
                soundData[entryId] = null;
            }

        }
    }

    private static final void addDirtyRect(int layer, int x, int y, int width, int height) {
        // Appends to the shared list at dirtyCount; the rect is in buffer coordinates.
        int[] newDirty = dirtyRects[layer][dirtyCount];
        newDirty[0] = x;
        newDirty[1] = y;
        newDirty[2] = width;
        newDirty[3] = height;
        ++dirtyCount;
    }

    static void markDirty(int layer, int x, int y, int width, int height) {
        // Marks a world rectangle of layer 0 for repaint, only on buffered layers. In flag-256
        // mode the part that overlaps the buffer's world area is cleared to the layer color, which
        // also records it as dirty.
        if (hasFlag(0, 4)) {
            if (hasFlag(0, 256)) {
                int[] state = layerState[0];
                int mapX = state[5];
                int mapY = state[6];
                int mapX1 = state[7] + mapX;
                int mapY1 = mapY + state[8];
                int areaX1 = x + width;
                int areaY1 = y + height;
                if (areaY1 > mapY && mapY1 > y && areaX1 > mapX && mapX1 > x) {
                    // Clipped on the left and top here and on the right and bottom in the call
                    // below.
                    if (x < mapX) {
                        width -= mapX - x;
                        x = mapX;
                    }

                    if (y < mapY) {
                        height -= mapY - y;
                        y = mapY;
                    }

                    markTileRect(0, x, y, areaX1 > mapX1 ? mapX1 - x : width, areaY1 > mapY1 ? mapY1 - y : height);
                }
            } else {
                // Tile mode: the rectangle is turned into tile indexes, clamped to the cached
                // range and redrawn into the buffer; tile width 48, x 100 and width 50 give
                // columns 2 to 3.
                int[] state = layerState[0];
                int mapStartX = state[9] * viewSize[2];
                int mapStartY = state[10] * viewSize[5];
                int mapEndX = state[7] + mapStartX;
                int mapEndY = state[8] + mapStartY;
                if (y + height > mapStartY && mapEndY > y && x + width > mapStartX && mapEndX > x) {
                    // Negative coordinates step one tile left before the truncating division.
                    if (x < 0) {
                        x -= viewSize[2];
                    }

                    if (y < 0) {
                        y -= viewSize[5];
                    }

                    int startTileX = x / viewSize[2];
                    int startTileY = y / viewSize[5];
                    int endTileX = (x + width - 1) / viewSize[2];
                    int endTileY = (y + height - 1) / viewSize[5];
                    if (startTileX < state[9]) {
                        startTileX = state[9];
                    }

                    if (startTileY < state[10]) {
                        startTileY = state[10];
                    }

                    if (endTileX > state[11]) {
                        endTileX = state[11];
                    }

                    if (endTileY > state[12]) {
                        endTileY = state[12];
                    }

                    int tileColumns = endTileX - startTileX;
                    int tileRows = endTileY - startTileY;
                    drawTiles(layerGraphics[0][0], 0, startTileX, startTileY, tileColumns, tileRows, 0, 0);
                }
            }
        }

    }

    // clears a rectangle of the layer buffer with the layer color, wrapping at the buffer edges
    private static void markTileRect(int layer, int x, int y, int width, int height) {
        // Fills with the layer color in [4]; coordinates are reduced modulo the buffer size, and
        // parts past the right or bottom edge are filled again from the left or top, each filled
        // piece being added as a dirty rect.
        Graphics g = layerGraphics[layer][0];
        g.setColor(layerState[layer][4]);
        int mapW = layerState[layer][7];
        int mapH = layerState[layer][8];
        x %= mapW;
        if (x < 0) {
            x += mapW;
        }

        y %= mapH;
        if (y < 0) {
            y += mapH;
        }

        // Buffer 864 wide, x 840 and width 48: 24 pixels are filled from x 0, then width becomes
        // 24 for the fill at 840.
        if (x + width > mapW) {
            int drawHeight;
            if (y + height > mapH) {
                GLLib.fillRect(g, 0, 0, x + width - mapW, y + height - mapH);
                addDirtyRect(layer, 0, 0, x + width - mapW, y + height - mapH);
                drawHeight = mapH - y;
            } else {
                drawHeight = height;
            }

            GLLib.fillRect(g, 0, y, x + width - mapW, drawHeight);
            addDirtyRect(layer, 0, y, x + width - mapW, drawHeight);
            width = mapW - x;
        }

        if (y + height > mapH) {
            GLLib.fillRect(g, x, 0, width, y + height - mapH);
            addDirtyRect(layer, x, 0, width, y + height - mapH);
            height = mapH - y;
        }

        GLLib.fillRect(g, x, y, width, height);
        addDirtyRect(layer, x, y, width, height);
    }

    static void setTile(int x, int y, int tile) {
        // Pixel to tile index with y mirrored like the camera: tile size 48, 100 tiles per row, x
        // 100 and y 200 give 4 * 100 + 2 = 402. -1 leaves the tile as it is; the buffer is not
        // redrawn here.
        int adjustedY = adjustY(0, y);
        int column = x / viewSize[2];
        int index = adjustedY / viewSize[5] * layerState[0][2] + column;
        if (tile != -1) {
            tileData[0][0][index] = (byte) tile;
        }

    }

    static void queueSound(int player, int soundId, int loops, int priority) {
        // Queues a play on the slot with volume 100; negative ids are ignored.
        if (soundId >= 0) {
            enqueueEvent(player, 3, soundId, priority, 100, loops);
        }

    }

    static final void playSoundAt(int x, int y, int width, int height) {
        // Fills an oval on layer 0's buffer at the given world position, limited to the dirty
        // rects of the current refresh.
        drawLayerTile(3, 0, null, 0, x, y, width, height, 0, false);
    }

    /**
     * Sprite whose animation sequence this instance plays.
     */
    SpriteFont sprite;
    /**
     * Current sequence, -1 for none.
     */
    int sequenceId;
    int frameIndex;
    /**
     * Time gathered toward the next frame step.
     */
    private int frameTime;
    private int frameDelay;
    /**
     * Loops still to play after the current one; -1 loops forever.
     */
    private int loopsLeft;
    private boolean finished;
    int effectParam;
    private int effectId;
    /**
     * Page selected on the sprite while rendering, -1 keeps the current page.
     */
    int pageOverride;
    int offsetX;
    int offsetY;
    /**
     * Transform code from setTransform, passed to drawRotatedPart.
     */
    int transform;

    private static void loadPlayer(int player, int soundId, int priority) {
        int noState = -1;
        // A playing slot is replaced only when its stored priority is greater than or equal to the
        // new one, and a slot already on this sound is kept unless it is empty. Otherwise the slot
        // is released and takes the cached player, or one built from the raw bytes; with neither
        // the slot stays empty.
        if ((playerStates[player] != 2 || playerPriorities[player] >= priority) && (playerSoundIds[player] != soundId || playerStates[player] == 0)) {
            int oldItem = playerSoundIds[player];
            releasePlayer(player);
            activePlayers[player] = loadedPlayers[soundId];
            if (activePlayers[player] == null) {
                if (soundData[soundId] == null) {
                    return;
                }

                ByteArrayInputStream stream = new ByteArrayInputStream(soundData[soundId]);
                GLLib.setSoundDataSize(soundDataLength[soundId]);
                activePlayers[player] = PlayerLoader.createPlayer(stream);
            }

            if (activePlayers[player] != null) {
                playerStates[player] = 1;
                playerSoundIds[player] = soundId;
                // The previous sound's cached player is stopped if its state is 400, since
                // releasePlayer did not close it.
                if (oldItem >= 0 && oldItem < soundSlotCount
                        && (soundEnabled && oldItem >= 0 && oldItem < soundSlotCount && loadedPlayers != null && loadedPlayers[oldItem] != null ? loadedPlayers[oldItem].getState() : noState) == 400) {
                    loadedPlayers[oldItem].stop();
                }
            }

        }
    }

    LevelRenderer() {
        this.reset();
    }

    LevelRenderer(SpriteFont sprite) {
        // Starts with no sprite, no sequence and the animation marked finished.
        this.reset();
        offsetX = 0;
        offsetY = 0;
        setSprite(sprite);
    }

    final void setSprite(SpriteFont sprite) {
        // A non-null sprite also clears the sequence to -1; a null one just sets the sequence to
        // -1.
        this.sprite = sprite;
        if (sprite != null) {
            this.setSequence(-1, -1);
        } else {
            this.sequenceId = -1;
        }

    }

    final void setSequence(int sequenceId, int loops) {
        // Restarts only when the animation has finished or the sequence changes, so calling it
        // every frame with the same sequence does not rewind it.
        if (this.finished || sequenceId != this.sequenceId) {
            this.sequenceId = sequenceId;
            this.frameDelay = defaultDelay;
            if (this.sequenceId >= 0) {
                int len = this.getSequenceLength(true);

                for (frameIndex = 0; frameIndex > len; frameIndex -= len) {
                }

                this.frameTime = 0;
            }

            // loops 1 plays once, 3 plays three times, 0 gives -1, which never reaches 0 in
            // advanceFrame and so loops forever.
            this.loopsLeft = loops - 1;
            this.finished = false;
        }

    }

    final void setTransform(int transform) {
        // Maps input codes to stored codes by swapping 1 with 2, 4 with 5 and 6 with 7; 0 and 3
        // stay, and other values keep the previous transform.
        switch (transform) {
            case 0:
                this.transform = 0;
                break;
            case 1:
                this.transform = 2;
                break;
            case 2:
                this.transform = 1;
                break;
            case 3:
                this.transform = 3;
                break;
            case 4:
                this.transform = 5;
                break;
            case 5:
                this.transform = 4;
                break;
            case 6:
                this.transform = 7;
                break;
            case 7:
                this.transform = 6;
                break;
            default:
                break;
        }

    }

    final void advanceFrame(int dt) {
        // Steps frames while the gathered time covers the current frame's delay, e.g. delay 120
        // and frameTime 250 step two frames and keep 10. dt is added after stepping, so it counts
        // from the next call on.
        if (!this.finished && sequenceId >= 0) {
            int delay = this.getFrameDelay();
            if (delay != 0) {
                while (frameTime >= delay) {
                    frameTime -= delay;
                    if (frameIndex < sprite.getAnimFrameCount(sequenceId) - 1) {
                        ++frameIndex;
                    } else {
                        // At the last frame the animation finishes when no loops remain, otherwise
                        // uses up a loop and restarts at frame 0.
                        if (this.loopsLeft == 0) {
                            this.finished = true;
                            break;
                        }

                        if (loopsLeft > 0) {
                            --loopsLeft;
                        }

                        this.frameIndex = 0;
                    }

                    // A frame whose delay is 0 holds the animation there.
                    delay = this.getFrameDelay();
                    if (delay == 0) {
                        break;
                    }
                }

                this.frameTime += dt;
            }
        }

    }

    final void reset() {
        // Leaves the instance with no sprite or sequence, finished, one loop, no page override and
        // no effect.
        this.offsetX = 0;
        this.offsetY = 0;
        this.sequenceId = -1;
        this.frameIndex = 0;
        this.sprite = null;
        this.transform = 0;
        this.frameTime = 0;
        this.loopsLeft = 1;
        this.pageOverride = -1;
        this.finished = true;
        this.effectId = -1;
        this.effectParam = -1;
    }

    final void randomizeFrame() {
        // Picks a frame through GLLib.randomInt with the sequence length as the upper bound and
        // restarts its timing.
        this.frameIndex = GLLib.randomInt(0, this.getSequenceLength(true));
        this.frameTime = 0;
    }

    final int getFrameValue() {
        // Frame id of the current animation frame, or -1 without a sprite or sequence.
        return sprite != null && sequenceId != -1 ? sprite.getFrameId(sequenceId, frameIndex) : -1;
    }

    final int getFrameCount() {
        return this.getSequenceLength(true);
    }

    final int getSequenceLength(boolean flag) {
        // Frame count of the current sequence, -1 when there is none.
        return sequenceId >= 0 ? sprite.getAnimFrameCount(sequenceId) : -1;
    }

    final boolean isFinished() {
        // No sequence counts as finished; an endless loop (loopsLeft below 0) never does.
        return this.sequenceId < 0 ? true : (this.loopsLeft < 0 ? false : this.finished);
    }

    final void render() {
        // Draws only a running animation. An effect id other than -1 and 100 selects effect 13
        // with the id as type and effectParam as its parameter; otherwise effectParam alone
        // selects effect 12.
        if (this.sequenceId >= 0 && !this.finished) {
            if (this.effectId != -1 && this.effectId != 100) {
                GLLib.enableEffect(13);
                GLLib.setEffectType(this.effectId);
                if (this.effectParam != -1) {
                    GLLib.effectParams[13][2] = this.effectParam;
                }
            } else if (this.effectParam != -1) {
                GLLib.enableEffect(12);
                GLLib.effectParams[12][1] = this.effectParam;
            }

            if (this.pageOverride != -1) {
                // The page override applies only to this draw; the previous page is restored
                // afterwards.
                int previousPage = sprite.getCurrentPage();
                sprite.setPage(this.pageOverride);
                sprite.drawRotatedPart(GLLib.screenGraphics, sequenceId, this.frameIndex, this.offsetX, this.offsetY, this.transform);
                sprite.setPage(previousPage);
            } else {
                sprite.drawRotatedPart(GLLib.screenGraphics, sequenceId, this.frameIndex, this.offsetX, this.offsetY, this.transform);
            }

            // Clears the effect bits from spriteFlags so the effects chosen here do not apply to
            // later draws.
            GLLib.spriteFlags &= ~0x3f7e0;
        }

    }

}
