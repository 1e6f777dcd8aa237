/*
 * A random number generator built on a SHA-1 digest computed inside the class. Every draw comes
 * from nextBytes, which hashes an output counter, the previous output block and a seed state to
 * get 20 fresh bytes. setSeed mixes new input into the seed state, which is also rehashed with its
 * own counter at a fixed interval. update, updateByte and processWord feed bytes four at a time
 * into a 16-word buffer; transform runs the compression, and finish pads, writes the 20-byte
 * digest and resets. nextBytes and setSeed lock on this object, so the shared hashing state serves
 * one caller at a time.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

import java.util.Random;

public final class SHA1Random extends Random
{
    private int h0 = 0;
    private int h1 = 0;
    private int h2 = 0;
    private int h3 = 0;
    private int h4 = 0;
    /**
     * Holds the 16 message words plus the 64 that transform() expands from them.
     */
    private int[] words = new int[80];
    private int wordIndex;
    /**
     * Bytes hashed since the last reset; finish() turns this count into the bit length appended to
     * the message.
     */
    private long byteCount;
    private byte[] block;
    private int blockPos;
    private byte[] seedState;
    private long seedCounter;
    private byte[] outputState;
    private long outputCounter;
    /**
     * Static, so every instance shares it: the seed state is rehashed when the output counter
     * reaches a multiple of this value.
     */
    private static long reseedInterval = 10L;

    public SHA1Random()
    {
        // The zero seed passed here is ignored by setSeed below, so nothing touches the hashing
        // fields before they are created.
        super(0L);
        // reset() clears block, so block has to exist first.
        this.block = new byte[4];

        this.blockPos = 0;

        reset();
        this.seedState = new byte[20];

        this.seedCounter = 1L;

        this.outputState = new byte[20];

        this.outputCounter = 1L;

        // The clock time is the only seed mixed in here; later setSeed calls add to the seed state
        // rather than replace it.
        setSeed(System.currentTimeMillis());
    }

    /**
     * Every call starts with a fresh 20-byte block, even for an empty array, and unused bytes of
     * the last block are dropped; 45 bytes use three blocks: 20, 20, then 5 of the third.
     */
    @Override
    public final void nextBytes(byte[] bytes)
    {
        int max = bytes.length;

        synchronized (this)
        {
            generateBlock();

            int index = 0;
            int stateIndex = 0;
            while (index != max)
            {
                if (stateIndex == this.outputState.length)
                {
                    generateBlock();

                    stateIndex = 0;
                }

                bytes[index] = this.outputState[stateIndex];
                index++;
                stateIndex++;
            }
        }
    }

    /**
     * Each new output block is the digest of the counter, the previous output and the seed state.
     */
    private void generateBlock()
    {
        updateLong(this.outputCounter++);
        update(this.outputState, 0, this.outputState.length);
        update(this.seedState, 0, this.seedState.length);
        finish(this.outputState);
        // With the interval at 10 and the counter starting at 1, this runs after the 9th, 19th and
        // 29th blocks and so on.
        if (this.outputCounter % reseedInterval == 0L)
        {
            update(this.seedState, 0, this.seedState.length);
            updateLong(this.seedCounter++);
            finish(this.seedState);
        }
    }

    @Override
    public final int nextInt()
    {
        byte[] buf = new byte[4];
        nextBytes(buf);

        // Combines four bytes most significant first, so 0x01, 0x02, 0x03, 0x04 gives 0x01020304;
        // each call uses 4 bytes of a new 20-byte block.
        int n = 0;
        for (int i = 0; i < 4; i++) {
            n = (n << 8) + (buf[i] & 0xFF);
        }
        return n;
    }

    /** The bits of every other draw (bounded ints, longs, doubles, booleans) come from nextInt(). */
    @Override
    protected final int next(int bits)
    {
        // Keeps the top bits of the 32: a bits value of 1 gives just the sign bit, and 32 shifts
        // by 0 and returns the whole int.
        return nextInt() >>> (32 - bits);
    }

    @Override
    public final void setSeed(long seed)
    {
        // Zero changes nothing; any other seed is hashed together with the current seed state, and
        // the digest becomes the new seed state.
        if (seed != 0L) {
            synchronized (this)
            {
                updateLong(seed);
                update(this.seedState, 0, this.seedState.length);
                finish(this.seedState);
            }
        }
    }

    private void updateByte(byte in)
    {
        // Once four bytes have arrived they become one word, and byteCount counts every byte for
        // the final length.
        this.block[(this.blockPos++)] = in;
        if (this.blockPos == this.block.length)
        {
            processWord(this.block, 0);
            this.blockPos = 0;
        }
        this.byteCount += 1L;
    }

    private void updateLong(long value)
    {
        // Feeds the 8 bytes least significant first, so 0x0102 goes in as 0x02, 0x01, then six
        // zero bytes.
        for (int i = 0; i != 8; i++)
        {
            updateByte((byte)(int)value);
            value >>>= 8;
        }
    }

    /**
     * Restores the fixed starting values of the five chaining words and clears the buffers, so
     * each finish() is followed by an independent hash.
     */
    private void reset()
    {
        this.byteCount = 0L;
        this.blockPos = 0;
        for (int i = 0; i < this.block.length; i++) {
            this.block[i] = 0;
        }
        this.h0 = 1732584193;
        this.h1 = -271733879;
        this.h2 = -1732584194;
        this.h3 = 271733878;
        this.h4 = -1009589776;

        this.wordIndex = 0;
        for (int i = 0; i != this.words.length; i++) {
            this.words[i] = 0;
        }
    }

    /**
     * Pads with one 0x80 byte and zeros up to a word boundary. An extra transform runs when fewer
     * than two word slots are left for the 64-bit bit length, which then goes into words 14 and 15
     * before a final transform. The five chaining words are written into out at offsets 0, 4, 8,
     * 12 and 16, and the state is reset; the 20 returned is the byte count.
     */
    private int finish(byte[] out)
    {
        long bitLength = this.byteCount << 3;

        updateByte((byte)-128);
        while (this.blockPos != 0) {
            updateByte((byte)0);
        }
        if (this.wordIndex > 14) {
            transform();
        }
        this.words[14] = ((int)(bitLength >>> 32));
        this.words[15] = ((int)bitLength);

        transform();

        CanvasState.writeInt(this.h0, out, 0);
        CanvasState.writeInt(this.h1, out, 4);
        CanvasState.writeInt(this.h2, out, 8);
        CanvasState.writeInt(this.h3, out, 12);
        CanvasState.writeInt(this.h4, out, 16);

        reset();
        return 20;
    }

    /**
     * Expands 16 words to 80, each new word the left rotation by one of the XOR of the words 3, 8,
     * 14 and 16 places back. Four groups of 20 steps follow, using ch, XOR, maj and XOR again;
     * each loop pass does five steps and rotates the roles of A to E instead of moving values
     * between them. The results are added into h0..h4, and the first 16 words are cleared for the
     * next block.
     */
    private void transform()
    {
        int word = 16;
        while (word < 80)
        {
            int t = this.words[(word - 3)] ^ this.words[(word - 8)] ^ this.words[(word - 14)] ^ this.words[(word - 16)];

            this.words[word] = (t << 1 | t >>> 31);
            word++;
        }
        int A = this.h0;
        int B = this.h1;
        int C = this.h2;
        int D = this.h3;
        int E = this.h4;

        int idx = 0;
        for (word = 0; word < 4; word++)
        {
            int t = (A << 5 | A >>> 27) + ch(B, C, D);

            E += t + this.words[(idx++)] + 1518500249;
            B = (B << 30 | B >>> 2);
            t = (E << 5 | E >>> 27) + ch(A, B, C);

            D += t + this.words[(idx++)] + 1518500249;
            A = (A << 30 | A >>> 2);
            t = (D << 5 | D >>> 27) + ch(E, A, B);

            C += t + this.words[(idx++)] + 1518500249;
            E = (E << 30 | E >>> 2);
            t = (C << 5 | C >>> 27) + ch(D, E, A);

            B += t + this.words[(idx++)] + 1518500249;
            D = (D << 30 | D >>> 2);
            t = (B << 5 | B >>> 27) + ch(C, D, E);

            A += t + this.words[(idx++)] + 1518500249;
            C = (C << 30 | C >>> 2);
        }
        for (word = 0; word < 4; word++)
        {
            int t = (A << 5 | A >>> 27) + (B ^ C ^ D);

            E += t + this.words[(idx++)] + 1859775393;
            B = (B << 30 | B >>> 2);
            t = (E << 5 | E >>> 27) + (A ^ B ^ C);

            D += t + this.words[(idx++)] + 1859775393;
            A = (A << 30 | A >>> 2);
            t = (D << 5 | D >>> 27) + (E ^ A ^ B);

            C += t + this.words[(idx++)] + 1859775393;
            E = (E << 30 | E >>> 2);
            t = (C << 5 | C >>> 27) + (D ^ E ^ A);

            B += t + this.words[(idx++)] + 1859775393;
            D = (D << 30 | D >>> 2);
            t = (B << 5 | B >>> 27) + (C ^ D ^ E);

            A += t + this.words[(idx++)] + 1859775393;
            C = (C << 30 | C >>> 2);
        }
        for (word = 0; word < 4; word++)
        {
            int t = (A << 5 | A >>> 27) + maj(B, C, D);

            E += t + this.words[(idx++)] - 1894007588;
            B = (B << 30 | B >>> 2);
            t = (E << 5 | E >>> 27) + maj(A, B, C);

            D += t + this.words[(idx++)] - 1894007588;
            A = (A << 30 | A >>> 2);
            t = (D << 5 | D >>> 27) + maj(E, A, B);

            C += t + this.words[(idx++)] - 1894007588;
            E = (E << 30 | E >>> 2);
            t = (C << 5 | C >>> 27) + maj(D, E, A);

            B += t + this.words[(idx++)] - 1894007588;
            D = (D << 30 | D >>> 2);
            t = (B << 5 | B >>> 27) + maj(C, D, E);

            A += t + this.words[(idx++)] - 1894007588;
            C = (C << 30 | C >>> 2);
        }
        for (word = 0; word <= 3; word++)
        {
            int t = (A << 5 | A >>> 27) + (B ^ C ^ D);

            E += t + this.words[(idx++)] - 899497514;
            B = (B << 30 | B >>> 2);
            t = (E << 5 | E >>> 27) + (A ^ B ^ C);

            D += t + this.words[(idx++)] - 899497514;
            A = (A << 30 | A >>> 2);
            t = (D << 5 | D >>> 27) + (E ^ A ^ B);

            C += t + this.words[(idx++)] - 899497514;
            E = (E << 30 | E >>> 2);
            t = (C << 5 | C >>> 27) + (D ^ E ^ A);

            B += t + this.words[(idx++)] - 899497514;
            D = (D << 30 | D >>> 2);
            t = (B << 5 | B >>> 27) + (C ^ D ^ E);

            A += t + this.words[(idx++)] - 899497514;
            C = (C << 30 | C >>> 2);
        }
        this.h0 += A;
        this.h1 += B;
        this.h2 += C;
        this.h3 += D;
        this.h4 += E;

        this.wordIndex = 0;
        for (int i = 0; i < 16; i++) {
            this.words[i] = 0;
        }
    }

    /**
     * For each bit, takes y where x is 1 and z where x is 0; x ^ 0xFFFFFFFF is the bitwise
     * complement of x.
     */
    private static int ch(int x, int y, int z)
    {
        return x & y | (x ^ 0xFFFFFFFF) & z;
    }

    /**
     * Tops up a partly filled block byte by byte, turns whole words straight from in, then buffers
     * the tail. The middle loop runs only while more than four bytes remain, so 20 aligned bytes
     * go as four direct words plus four bytes through updateByte, which completes the fifth.
     * Direct words are counted here because processWord does not count them.
     */
    private void update(byte[] in, int inOff, int length)
    {
        while ((this.blockPos != 0) && (length > 0))
        {
            updateByte(in[inOff]);
            inOff++;
            length--;
        }
        while (length > this.block.length)
        {
            processWord(in, inOff);

            inOff += this.block.length;
            length -= this.block.length;
            this.byteCount += this.block.length;
        }
        while (length > 0)
        {
            updateByte(in[inOff]);
            inOff++;
            length--;
        }
    }

    private void processWord(byte[] in, int inOff)
    {
        // Reads the four bytes most significant first; the first byte needs no mask because the
        // shift by 24 pushes its sign extension out.
        int n = in[inOff] << 24;
        n |= (in[(++inOff)] & 0xFF) << 16;
        n |= (in[(++inOff)] & 0xFF) << 8;
        n |= in[(++inOff)] & 0xFF;
        this.words[this.wordIndex] = n;

        this.wordIndex += 1;
        // A full set of 16 words is compressed at once and the index starts over.
        if (this.wordIndex == 16) {
            transform();
        }
    }

    private static int maj(int x, int y, int z)
    {
        // Each result bit is the value held by at least two of x, y and z.
        return x & y | x & z | y & z;
    }
}
