/*
 * Loads a bitmap font from a resource and draws its glyphs one character at a time. The path
 * constructor calls load, which reads a little-endian 16-bit glyph count, a cell height and a bit
 * depth. It then reads, for each glyph, a 16-bit character code, a width byte and its packed pixel
 * bytes, and gathers all pixel bytes into one array indexed through charOffsets. drawChar unpacks
 * one glyph into the shared pixelBuffer as ARGB and passes it to GLLib.drawRGB, while
 * getCharAdvance measures without drawing. Colours set through setFillColor and setOutlineColor
 * apply to every later drawChar call.
 */
package com.solsatra.android.GAND.GloftOTSP.S800x480;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class BitmapFont {
    private int cellSize;
    private char[] chars;
    private byte[] bitmapData;
    private byte[] charWidths;
    private int[] charOffsets;
    private int charCount;
    private String charString;
    private int fillColor;
    private int outlineColor;
    int spaceWidth;
    /**
     * Sized in load to cellSize*cellSize*2 ints, so it holds any glyph up to twice as wide as the
     * cell is tall; drawChar reuses it for every glyph.
     */
    private int[] pixelBuffer;
    private int bitDepth;
    /**
     * Log2 of pixels per byte: 3 for 1-bit glyphs (8 pixels a byte), 2 for 2-bit glyphs (4 a
     * byte).
     */
    private int rowShift;
    /**
     * bitMask finds a pixel's slot inside its byte, maskShift turns that slot into a bit shift and
     * valueMask keeps that many bits; load sets all three together.
     */
    private int bitMask;
    private int valueMask;
    private int maskShift;

    /**
     * Set only after every glyph has been read; while it is false drawChar draws nothing.
     */
    private boolean loaded = false;
    private boolean hasOutline;
    /**
     * Counts constructions through either constructor.
     */
    private static int instanceCount = 0;
    
    public BitmapFont() {
        instanceCount++;
    }

    public BitmapFont(String resourcePath) {
        instanceCount++;
        load(resourcePath);
    }

    private boolean load(String fontPath) {
        boolean success = false;
        this.fillColor = -16777216;
        this.outlineColor = -16777216;
        this.hasOutline = true;
        this.bitDepth = 1;
        this.spaceWidth = 6;
		
        // Relative resource paths get a leading slash, so "fonts/a" becomes "/fonts/a".
        String path = fontPath.charAt(0) == '/' ? fontPath : new StringBuffer("/").append(fontPath).toString();
        try {
            InputStream in = GLLib.openResource(path);
            if (in != null) {
                this.charCount = in.read();
                if (this.charCount != -1) {
                    int secondByte = in.read();
                    if (secondByte != -1) {
                        // The low byte comes first: bytes 0x2C then 0x01 give 300 glyphs.
                        this.charCount = ((secondByte & 255) << 8) | (this.charCount & 255);
                        this.chars = new char[this.charCount];
                        this.charWidths = new byte[this.charCount];
                        this.cellSize = in.read();
                        if (this.cellSize != -1) {
                            this.pixelBuffer = new int[(this.cellSize * this.cellSize) << 1];
                            this.bitDepth = in.read();
                            // Depth 1 gives a shift of 3 and depth 2 a shift of 2; the else branch
                            // below uses the 2-bit masks for every depth other than 1.
                            this.rowShift = 4 - this.bitDepth;
                            if (this.bitDepth == 1) {
                                this.bitMask = 7;
                                this.valueMask = 1;
                                this.maskShift = 0;
                            } else {
                                this.bitMask = 3;
                                this.valueMask = 3;
                                this.maskShift = 1;
                            }
                            // Holds one more entry than there are glyphs, so after a full load
                            // charOffsets[i+1] - charOffsets[i] is glyph i's byte length.
                            this.charOffsets = new int[this.charCount + 1];
                            this.charOffsets[0] = 0;
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            byte[] twoBytes = new byte[2];
                            // One glyph's bytes must fit in these 1000 bytes; a larger rowBytes
                            // makes the read throw, and the catch turns that into a failed load.
                            byte[] rowData = new byte[1000];
                            for (int i = 0; i < this.charCount; i++) {
                                if (in.read(twoBytes, 0, 2) == -1) {
                                    return false;
                                }
                                this.chars[i] = (char) ((twoBytes[0] & 255) | ((twoBytes[1] & 255) << 8));
                                int widthByte = in.read();
                                if (widthByte == -1) {
                                    return false;
                                }
                                this.charWidths[i] = (byte) widthByte;
                                // The pixel count is shifted down to bytes, plus one: width 5 and
                                // cell 10 at 1 bit give 50 >> 3 = 6, so 7 bytes are read.
                                int rowBytes = ((this.charWidths[i] * this.cellSize) >> this.rowShift) + 1;
                                int bytesRead = 0;
                                // A read may return fewer bytes than asked, so it goes on until
                                // the glyph is whole or the stream ends.
                                for (int got = 0; got < rowBytes && bytesRead != -1; got += bytesRead) {
                                    bytesRead = in.read(rowData, got, rowBytes - got);
                                }
                                this.charOffsets[i + 1] = this.charOffsets[i] + rowBytes;
                                baos.write(rowData, 0, rowBytes);
                                if (bytesRead == -1) {
                                    return false;
                                }
                            }
                            in.close();
                            this.bitmapData = baos.toByteArray();
                            baos.close();
                            // indexOfChar searches this string, so a code listed twice resolves to
                            // its first glyph.
                            this.charString = new String(this.chars);
                            this.loaded = true;
                            success = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Any exception inside the try arrives here with success still false, and loaded is not
        // set.
        return success;
    }

    private int indexOfChar(char ch) {
        return this.charString.indexOf(ch);
    }

    /**
     * Returns the advance. A space gives spaceWidth. The separator, a character missing from the
     * font, or an unloaded font gives 0. Any other character gives its glyph width, without the 2
     * extra pixels that getCharAdvance adds to letters.
     */
    final int drawChar(app.platform.ui.Graphics canvas, char ch, int x, int y) {
        int advance = 0;
        if (ch == ' ') {
            advance = this.spaceWidth;
        } else if (ch != SpriteFont.separatorChar && this.loaded) {
            int charIndex = indexOfChar(ch);
            if (charIndex != -1) {
                int[] argbData = this.pixelBuffer;
                int pixelCount = this.cellSize * this.charWidths[charIndex];
                if (argbData == null) {
                    argbData = new int[pixelCount];
                }
                // Pixels are unpacked from last to first; pixel p sits in byte p >> rowShift of
                // the glyph, at bit (p & bitMask) << maskShift. At 1 bit, pixel 10 is byte 1, bit
                // 2; at 2 bits it is byte 2, bits 4–5.
                while (--pixelCount >= 0) {
                    int byteIndex = pixelCount >> this.rowShift;
                    int bitShift = (this.bitMask & pixelCount) << this.maskShift;
                    // The stored value minus one picks the colour. Raw 0 becomes -1 and stays
                    // transparent, and raw 1 becomes 0 and takes the fill colour. At 2 bits, raw 2
                    // or 3 turns positive and takes the outline colour when outlines are on.
                    // valueMask removes the sign extension of the byte.
                    int pixelValue = (this.bitmapData[byteIndex + this.charOffsets[charIndex]] >> bitShift & this.valueMask) - 1;
                    if (pixelValue == 0) {
                        argbData[pixelCount] = this.fillColor | 0xf000000;
                    } else if (this.hasOutline && pixelValue > 0) {
                        argbData[pixelCount] = this.outlineColor | 0xf000000;
                    } else {
                        argbData[pixelCount] = 0;
                    }
                }
                int charWidth = this.charWidths[charIndex];
                // The glyph is drawn as a charWidth-wide, cellSize-tall block read from
                // pixelBuffer.
                GLLib.drawRGB(canvas, this.pixelBuffer, 0, charWidth, x, y, charWidth, this.cellSize, true, 0);
                advance = charWidth;
            }
        }
        return advance;
    }

    final void setPadding(int padding) { }

    final void setFillColor(int rgb) {
        // ORing with -16777216 (0xFF000000) forces full alpha, so callers pass plain RGB.
        this.fillColor = -16777216 | rgb;
    }

    final void setOutlineColor(int rgb) {
        // Setting an outline colour also switches outline drawing back on.
        this.hasOutline = true;
        this.outlineColor = -16777216 | rgb;
    }

    final int getCellSize() {
        return this.cellSize;
    }

    final int getCharAdvance(char ch) {
        int width = 0;
        if (ch == ' ') {
            width = this.spaceWidth;
        } else if (ch != SpriteFont.separatorChar) {
            int charIndex = indexOfChar(ch);
            if (charIndex != -1) {
                // Letters A–Z and a–z measure two pixels more than their stored width, so a 6-wide
                // 'W' gives 8; other characters give the stored width.
                width = !((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) ? this.charWidths[charIndex] : this.charWidths[charIndex] + 2;
            }
        }
        return width;
    }
}
