package com.solsatra.android.GAND.GloftOTSP.S480x320;

import app.platform.sound.PlayerLoader;
import app.sound.Player;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import platform.ui.graphics.GraphicsContext;

/**
 * Plays the animations of a sprite bank. Its statics hold the map's tile layer with the camera, and
 * the sound players.
 */
final class AnimatedSprite
{
    private static final int VIEW_WIDTH = 480;
    private static final int VIEW_HEIGHT = 320;

    // Layer 0 slots: 2 and 3 the map size in cells, 5 and 6 in pixels, 13 and 14 the camera position
    static int[][] layerData = new int[1][20];
    private static int cellWidth;
    private static int cellHeight;
    private static byte[] tiles;
    private static byte[] tileFlags;
    private static SpriteRenderer tileset;

    private static final int defaultDelay = 40;

    SpriteRenderer renderer;
    int animationId;
    int frame;
    private int frameTime;
    private int frameDelay;
    private int loopsLeft;
    private boolean finished;
    // 0..255 draws translucent, -1 opaque
    int alpha;
    // palette to draw with, -1 the renderer's own
    int queuedFrame;
    int drawX;
    int drawY;
    int transform;

    AnimatedSprite()
    {
        reset();
    }

    AnimatedSprite(SpriteRenderer renderer)
    {
        reset();
        setSprite(renderer);
    }

    // ---------------------------------------------------------------- tile layer and camera

    /**
     * Sets the cell size of the tile layer and empties it.
     */
    static void initArrays(int width, int height)
    {
        layerData = new int[1][20];
        cellWidth = width;
        cellHeight = height;
        tiles = null;
        tileFlags = null;
        tileset = null;
    }

    /**
     * header holds the map size in cells as two little-endian shorts (columns, rows); tileMap a frame
     * of tileset per cell (255 = empty), flagMap, when not null, the transform flags per cell.
     */
    static void loadLevel(byte[] header, byte[] tileMap, byte[] flagMap, SpriteRenderer tileset)
    {
        int[] state = layerData[0];
        state[2] = (header[0] & 0xff) + ((header[1] & 0xff) << 8);
        state[3] = (header[2] & 0xff) + ((header[3] & 0xff) << 8);
        state[5] = state[2] * cellWidth;
        state[6] = state[3] * cellHeight;
        state[13] = 0;
        state[14] = 0;
        tiles = tileMap;
        tileFlags = flagMap;
        AnimatedSprite.tileset = tileset;
    }

    /**
     * The camera is kept on the map: the largest x is the map width minus the screen width minus 1.
     */
    static final void setCamera(int x, int y)
    {
        int[] state = layerData[0];
        state[13] = x;
        state[14] = y;
        if (state[13] < 0)
            state[13] = 0;
        else if (state[13] + VIEW_WIDTH >= state[5])
            state[13] = state[5] - VIEW_WIDTH - 1;
        if (state[14] < 0)
            state[14] = 0;
        else if (state[14] + VIEW_HEIGHT >= state[6])
            state[14] = state[6] - VIEW_HEIGHT - 1;
    }

    static final int getScrollY(int layer)
    {
        return layerData[0][14];
    }

    /**
     * Draws the cells under the camera with the camera's top left corner at (x, y).
     */
    static void drawLayer(GraphicsContext g, int x, int y, int layer)
    {
        if (tiles != null && tileset != null)
        {
            int[] state = layerData[layer];
            int worldX = state[13];
            int worldY = state[14];
            // Moving negative positions down by one cell makes the divisions round down
            int firstCol = (worldX < 0 ? worldX - cellWidth : worldX) / cellWidth;
            int firstRow = (worldY < 0 ? worldY - cellHeight : worldY) / cellHeight;
            int columns = (VIEW_WIDTH + cellWidth - 1) / cellWidth;
            int rows = (VIEW_HEIGHT + cellHeight - 1) / cellHeight;
            int top = cellHeight * firstRow - worldY + y;
            // The counts are one less than the cells drawn, which covers a partly shown last cell
            for (int row = firstRow; row <= firstRow + rows && row < state[3]; row++, top += cellHeight)
            {
                int left = cellWidth * firstCol - worldX + x;
                for (int col = firstCol; col <= firstCol + columns && col < state[2]; col++, left += cellWidth)
                {
                    if (row < 0 || col < 0)
                        continue;
                    int index = row * state[2] + col;
                    int tile = tiles[index] & 0xff;
                    if (tile != 255)
                    {
                        // Bits 1 and 2 flip the cell, which moves its anchor by one cell
                        int flags = tileFlags == null ? 0 : tileFlags[index] & 0xff;
                        tileset.drawElementGroup(g, tile, (flags & 1) != 0 ? left + cellWidth : left,
                                (flags & 2) != 0 ? top + cellHeight : top, flags);
                    }
                }
            }
        }
    }

    /**
     * Draws a frame onto the map at a world position, untransformed. The last argument is not used.
     */
    static final void drawFrame(SpriteRenderer sprite, int frame, int x, int y, int unused)
    {
        sprite.drawElementGroup(CanvasState.graphics, frame, x - layerData[0][13], y - layerData[0][14], 0);
    }

    // ---------------------------------------------------------------- sound

    private static Player[] loadedPlayers;
    private static Player[] activePlayers;
    // 0 empty, 1 loaded or stopped, 2 playing, 3 paused
    private static int[] playerStates;
    private static int[] playerPriorities;
    private static int[] playerSoundIds;
    // 10 events of 5 ints (type, sound, priority, volume, repeats) per player
    private static int[] eventQueue;
    private static int[] queueHead;
    private static int[] queueCount;
    private static int[] eventBuffer;
    private static boolean soundEnabled;

    static void initSound()
    {
        activePlayers = new Player[5];
        loadedPlayers = new Player[67];
        playerSoundIds = new int[5];
        playerPriorities = new int[5];
        playerStates = new int[5];
        eventQueue = new int[250];
        queueHead = new int[5];
        queueCount = new int[5];
        eventBuffer = new int[6];
        for (int i = 0; i < 5; i++)
            playerSoundIds[i] = -1;
        soundEnabled = true;
    }

    /**
     * Builds and prefetches a player from the resource folder/id, when there is one.
     */
    static void loadSound(String folder, int id)
    {
        if (soundEnabled && id >= 0)
        {
            try
            {
                InputStream in = CanvasState.getResourceAsStream("/" + folder + "/" + id);
                if (in == null)
                    return;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0;)
                    out.write(chunk, 0, n);
                in.close();
                byte[] data = out.toByteArray();
                if (data.length > 0)
                {
                    PlayerLoader.soundDataSize = data.length;
                    Player player = PlayerLoader.createPlayer(new ByteArrayInputStream(data));
                    if (player != null)
                    {
                        player.realize2();
                        player.prefetch2();
                        loadedPlayers[id] = player;
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Plays the sound on the player at the next processSoundQueue; repeats 0 loops until stopped.
     */
    static void queueSound(int player, int soundId, int repeats, int priority)
    {
        if (soundId >= 0)
            enqueueEvent(player, 3, soundId, priority, 100, repeats);
    }

    static final void stopSound(int player)
    {
        enqueueEvent(player, 4, -1, -1, -1, -1);
    }

    /**
     * Stops every player at once.
     */
    static void flushSound()
    {
        try
        {
            for (int player = 0; player < 5; player++)
                stopSound(player);
            processSoundQueue();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Runs the queued events of each player. A slot marked as playing that has finished drops to 1
     * first.
     */
    static void processSoundQueue()
    {
        if (!soundEnabled)
            return;
        for (int player = 0; player < 5; player++)
        {
            dequeueEvent(player, eventBuffer);
            if (eventBuffer[5] > 0 && playerStates[player] == 2 && !isPlaying(player))
                playerStates[player] = 1;
            while (eventBuffer[5] > 0)
            {
                try
                {
                    Player active = activePlayers[player];
                    switch (eventBuffer[0])
                    {
                    case 3:
                        loadPlayer(player, eventBuffer[1], eventBuffer[2]);
                        active = activePlayers[player];
                        if (playerStates[player] == 1 && active != null)
                        {
                            active.setLooping(eventBuffer[4] == 0 ? -1 : eventBuffer[4]);
                            active.start();
                            playerStates[player] = 2;
                            playerPriorities[player] = eventBuffer[2];
                            playerSoundIds[player] = eventBuffer[1];
                        }
                        break;

                    case 4:
                        if (active != null)
                        {
                            active.stop();
                            playerStates[player] = 1;
                        }
                        break;
                    }
                }
                catch (Exception e)
                {
                }
                dequeueEvent(player, eventBuffer);
            }
        }
    }

    private static boolean isPlaying(int player)
    {
        try
        {
            return activePlayers[player] != null && activePlayers[player].getState() == 400;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * A slot is replaced unless it plays something of a higher priority value, and left alone when
     * it already holds the same sound.
     */
    private static void loadPlayer(int player, int soundId, int priority)
    {
        if ((playerStates[player] != 2 || playerPriorities[player] >= priority)
                && (playerSoundIds[player] != soundId || playerStates[player] == 0))
        {
            int previous = playerSoundIds[player];
            if (activePlayers[player] != null)
                activePlayers[player].stop();
            activePlayers[player] = loadedPlayers[soundId];
            playerStates[player] = 0;
            playerSoundIds[player] = -1;
            if (activePlayers[player] != null)
            {
                playerStates[player] = 1;
                playerSoundIds[player] = soundId;
                // The cached player of the previous sound may still run elsewhere
                if (previous >= 0 && loadedPlayers[previous] != null && loadedPlayers[previous].getState() == 400)
                    loadedPlayers[previous].stop();
            }
        }
    }

    private static final int wrapIndex(int x)
    {
        return (x % 10 + 10) % 10;
    }

    /**
     * Earlier queued events of the same type are dropped (for play, only those of the same or a
     * higher priority value).
     */
    private static void enqueueEvent(int player, int type, int param1, int param2, int param3, int param4)
    {
        if (!soundEnabled)
            return;
        int writeSlot = wrapIndex(queueHead[player] + queueCount[player]);
        for (int i = 0; i < queueCount[player]; i++)
        {
            int slot = wrapIndex(writeSlot - i - 1) * 5 + player * 50;
            if (eventQueue[slot] == type && (type != 3 || eventQueue[slot + 2] >= param2))
                eventQueue[slot] = 0;
        }
        int at = player * 50 + writeSlot * 5;
        eventQueue[at] = type;
        eventQueue[at + 1] = param1;
        eventQueue[at + 2] = param2;
        eventQueue[at + 3] = param3;
        eventQueue[at + 4] = param4;
        queueCount[player]++;
    }

    /**
     * buffer[5] receives the count before removal, so 0 means nothing was dequeued.
     */
    private static void dequeueEvent(int player, int[] buffer)
    {
        buffer[5] = queueCount[player];
        if (queueCount[player] > 0)
        {
            System.arraycopy(eventQueue, queueHead[player] * 5 + player * 50, buffer, 0, 5);
            queueHead[player] = wrapIndex(queueHead[player] + 1);
            queueCount[player]--;
        }
    }

    // ---------------------------------------------------------------- animation player

    final void setSprite(SpriteRenderer renderer)
    {
        this.renderer = renderer;
        if (renderer != null)
            setAnimation(-1, -1);
        else
            animationId = -1;
    }

    /**
     * loops is the number of passes, -1 forever. Setting the animation it already plays does not
     * restart it, unless it has finished.
     */
    final void setAnimation(int id, int loops)
    {
        if (finished || id != animationId)
        {
            animationId = id;
            frameDelay = defaultDelay;
            if (animationId >= 0)
            {
                frame = 0;
                frameTime = 0;
            }
            loopsLeft = loops - 1;
            finished = false;
        }
    }

    /**
     * Swaps the caller's codes 1 and 2, 4 and 5, 6 and 7 into the sprite's.
     */
    final void setTransform(int transform)
    {
        switch (transform)
        {
        case 0:
        case 3:
            this.transform = transform;
            break;

        case 1:
        case 4:
        case 6:
            this.transform = transform + 1;
            break;

        case 2:
        case 5:
        case 7:
            this.transform = transform - 1;
            break;
        }
    }

    private int getFrameDelay()
    {
        return animationId >= 0 ? renderer.getFrameDuration(animationId, frame) * frameDelay : 0;
    }

    /**
     * Whole frame delays are used up before dt is added, so a frame moves on one call after its time
     * has passed. A zero delay stops the animation.
     */
    final void advance(int dt)
    {
        if (finished || animationId < 0)
            return;
        int delay = getFrameDelay();
        if (delay == 0)
            return;
        while (frameTime >= delay)
        {
            frameTime -= delay;
            if (frame < renderer.getAnimFrameCount(animationId) - 1)
            {
                frame++;
            }
            else
            {
                if (loopsLeft == 0)
                {
                    finished = true;
                    break;
                }
                if (loopsLeft > 0)
                    loopsLeft--;
                frame = 0;
            }
            delay = getFrameDelay();
            if (delay == 0)
                break;
        }
        frameTime += dt;
    }

    private void reset()
    {
        drawX = 0;
        drawY = 0;
        animationId = -1;
        frame = 0;
        renderer = null;
        transform = 0;
        frameTime = 0;
        loopsLeft = 1;
        queuedFrame = -1;
        finished = true;
        alpha = -1;
    }

    /**
     * Starts the animation at a random frame, so that equal animations do not run in step.
     */
    final void rewind()
    {
        frame = CanvasState.randomRange(0, getFrameCount(true));
        frameTime = 0;
    }

    final int currentFrameId()
    {
        return renderer != null && animationId != -1 ? renderer.getElementId(animationId, frame) : -1;
    }

    final int getFrameCount(boolean unused)
    {
        return animationId >= 0 ? renderer.getAnimFrameCount(animationId) : -1;
    }

    /**
     * An animation that loops forever never reports finished.
     */
    final boolean isFinished()
    {
        return animationId < 0 ? true : loopsLeft < 0 ? false : finished;
    }

    final void draw()
    {
        if (animationId >= 0 && !finished)
        {
            if (alpha != -1)
            {
                CanvasState.enableEffect(12);
                CanvasState.effectParams[12][1] = alpha;
            }
            if (queuedFrame != -1)
            {
                int previous = renderer.getCurrentIndex();
                renderer.setCurrentIndex(queuedFrame);
                renderer.drawElement(CanvasState.graphics, animationId, frame, drawX, drawY, transform);
                renderer.setCurrentIndex(previous);
            }
            else
            {
                renderer.drawElement(CanvasState.graphics, animationId, frame, drawX, drawY, transform);
            }
            // The effect flags set above must not carry over into later drawing
            CanvasState.activeEffects &= ~0x3f7e0;
        }
    }
}
