/*
 * Loads a packed bitmap font from a resource, then draws or measures single characters with it.
 * load reads a header, then for each glyph a character code, a width and its packed pixels; the
 * pixels are joined into one byte array that a running offset table indexes, and the codes become
 * a string so a lookup is an indexOf. drawChar unpacks one glyph into an ARGB buffer using the
 * masks chosen for the bit depth and passes it to CanvasState.drawRgb. Until a load succeeds,
 * every character except space draws and measures as 0.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class BitmapFont {

    private static int instanceCount = 0;
    private int bitValueMask;
    private byte[] glyphData;
    private int[] glyphOffsets;
    private char[] chars;
    private byte[] glyphWidths;
    private int glyphSize;
    private int[] glyphPixels;
    private int pixelShift;
    private int bitMask;
    private int bitDepth;
    private int bitShift;
    private boolean loaded = false;
    private String charset;
    private boolean shadowEnabled;
    private int strokeColor;
    private int fillColor;
    int spaceWidth;
    private int charCount;

    public BitmapFont() {
        instanceCount++;
    }

    public BitmapFont(String path) {
        instanceCount++;
        load(path);
    }

    private boolean load(String path) {
        fillColor = 0xff000000;
        strokeColor = 0xff000000;
        shadowEnabled = true;
        bitDepth = 1;
        spaceWidth = 6;

        if (path.charAt(0) != '/') {
            path = new StringBuffer().append('/').append(path).toString();
        }

        try (InputStream stream = CanvasState.getResourceAsStream(path)) {
            if (stream == null) return false;

            // The character count is little-endian: low byte first, then the high byte shifted in,
            // so bytes 0x2C and 0x01 give 300.
            charCount = stream.read();
            if (charCount == -1) return false;

            int hi = stream.read();
            if (hi == -1) return false;
            charCount = (hi << 8) | charCount;

            chars = new char[charCount];
            glyphWidths = new byte[charCount];

            glyphSize = stream.read();
            if (glyphSize == -1) return false;

            glyphPixels = new int[glyphSize * glyphSize << 1];
            bitDepth = stream.read();

            // pixelShift is log2 of pixels per byte: depth 1 gives 3 (eight one-bit pixels, index
            // mask 7), depth 2 gives 2 (four two-bit pixels, index mask 3).
            pixelShift = 4 - bitDepth;
            if (bitDepth == 1) {
                bitMask = 7;
                bitValueMask = 1;
                bitShift = 0;
            } else {
                bitMask = 3;
                bitValueMask = 3;
                bitShift = 1;
            }

            // The extra slot lets glyph i span glyphOffsets[i] up to glyphOffsets[i + 1] in
            // glyphData.
            glyphOffsets = new int[charCount + 1];
            glyphOffsets[0] = 0;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] readBuf = new byte[2];
            byte[] glyphBuf = new byte[1000];

            for (int i = 0; i < charCount; i++) {
                int bytesRead = stream.read(readBuf, 0, 2);
                if (bytesRead == -1) return false;

                chars[i] = (char)((readBuf[0] & 0xff) | ((readBuf[1] & 0xff) << 8));

                int widthByte = stream.read();
                if (widthByte == -1) return false;
                glyphWidths[i] = (byte)widthByte;

                int totalPixels = (glyphWidths[i] * glyphSize);
                // The packed size always adds one byte: width 5, size 8 and depth 1 give 40
                // pixels, 40 >> 3 = 5, plus 1 = 6 bytes.
                int dataSize = (totalPixels >> pixelShift) + 1;
                bytesRead = stream.read(glyphBuf, 0, dataSize);
                glyphOffsets[i + 1] = glyphOffsets[i] + dataSize;
                bos.write(glyphBuf, 0, dataSize);
                if (bytesRead == -1) return false;
            }

            stream.close();
            glyphData = bos.toByteArray();
            bos.close();
            charset = new String(chars);
            loaded = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private int indexOfChar(char c) {
        return charset.indexOf(c);
    }

    final int getGlyphSize() {
        return glyphSize;
    }

    final int drawChar(platform.ui.graphics.GraphicsContext g, char ch, int x, int y) {
        int width;
        // A space is never looked up in the glyph table; it advances by spaceWidth without
        // drawing.
        if (ch == ' ') {
            width = spaceWidth;
        } else if (ch == SpriteRenderer.markupChar || !loaded) {
            return 0;
        } else {
            int idx = indexOfChar(ch);
            if (idx == -1) return 0;

            width = glyphWidths[idx];
            int[] pixels = glyphPixels;
            int pixelCount = width * glyphSize;
            if (pixels == null) {
                pixels = new int[pixelCount];
            }

            for (int p = pixelCount - 1; p >= 0; p--) {
                int byteIdx = p >> pixelShift;
                // At depth 2, pixel 6 sits in byte 6 >> 2 = 1 at shift (6 & 3) << 1 = 4; at depth
                // 1, pixel 11 is byte 1, bit 3.
                int shift = (p & bitMask) << bitShift;
                // The stored value minus one: 0 becomes -1 and stays transparent, 1 takes the fill
                // colour, and 2 or more takes the stroke colour while shadowEnabled is set;
                // one-bit data can only give fill or transparent.
                int level = ((glyphData[byteIdx + glyphOffsets[idx]] >> shift) & bitValueMask) - 1;

                if (level == 0) {
                    pixels[p] = fillColor | 0xf000000;
                } else if (shadowEnabled && level > 0) {
                    pixels[p] = strokeColor | 0xf000000;
                } else {
                    pixels[p] = 0;
                }
            }
            byte w = glyphWidths[idx];
            CanvasState.drawRgb(g, glyphPixels, 0, w, x, y, w, glyphSize, true, 0);
        }
        return width;
    }

    final void setFillColor(int color) {
        // Alpha is forced opaque whatever the caller passes.
        fillColor = 0xff000000 | color;
    }

    final void setStrokeColor(int color) {
        // Setting a stroke colour also turns the second colour level back on.
        shadowEnabled = true;
        strokeColor = 0xff000000 | color;
    }

    final void setPage(int page) {
    }

    final int getCharWidth(char c) {
        if (c == ' ') {
            return spaceWidth;
        }
        int width = 0;
        if (c != SpriteRenderer.markupChar && loaded) {
            int idx = indexOfChar(c);
            if (idx != -1) {
                // ASCII letters measure 2 pixels wider than the width drawChar returns for them,
                // so measured text is wider than the sum of drawn advances.
                boolean isLetter = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
                if (isLetter) {
                    width = glyphWidths[idx] + 2;
                } else {
                    width = glyphWidths[idx];
                }
            }
        }
        return width;
    }
}
