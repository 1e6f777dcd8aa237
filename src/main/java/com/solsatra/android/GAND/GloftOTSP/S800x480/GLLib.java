package com.solsatra.android.GAND.GloftOTSP.S800x480;

import app.platform.ui.Graphics;
import app.platform.ui.Image;
import app.platform.sound.PlayerLoader;
import com.solsatra.android.core.AppContext;
import com.solsatra.android.screen.ResourcePath;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

/**
 * The engine's static library: screen Graphics, drawing wrappers, clip, the sprite pixel effects,
 * fixed-point math, random numbers, text formatting, resources and sound flags.
 */
final class GLLib
{
	// Screen: GameCore sets both Graphics to the screen's back buffer
	static Graphics graphics;
	static Graphics screenGraphics;
	static int screenWidth = 800;
	static int screenHeight = 480;
	static int runState;

	// Sprite effects: effect n is bit 1 << n (9 colour conversion, 12 alpha, 13 zoom, 15 no clip
	// test, 17 scale); effectParams[12][1] is the alpha, effectParams[13][1] the percent of 13 and 17
	static int spriteFlags;
	static int[][] effectParams = new int[18][3];
	static int effectX, effectY, effectWidth, effectHeight;
	static boolean effectHasAlpha;
	static int processedWidth, processedHeight;

	// Angles run 256 to the turn
	static int quarterAngle = 64;

	static int lastEntrySize;
	private static String packName;

	static boolean soundMuted;

	private static int alphaColor;
	private static int[] alphaBuffer = new int[0];
	private static final Random random = new Random();

	private GLLib()
	{
	}

	// ---- Graphics wrappers

	static void fillRect(Graphics g, int x, int y, int w, int h)
	{
		g.fillRect(x, y, w, h);
	}

	static void drawRect(Graphics g, int x, int y, int w, int h)
	{
		g.drawRect(x, y, w, h);
	}

	static void fillOval(Graphics g, int x, int y, int w, int h)
	{
		g.fillOval(x, y, w, h);
	}

	static void drawLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		g.drawLine(x1, y1, x2, y2);
	}

	static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc)
	{
		g.drawArc(x, y, w, h, start, arc);
	}

	static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc)
	{
		g.fillArc(x, y, w, h, start, arc);
	}

	/** Fills the rect from c1 to c2: 4 left to right, 8 right to left, 16 top to bottom, 32 bottom to top. */
	static void drawGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int dirFlags)
	{
		boolean vertical = (dirFlags & (16 | 32)) != 0;
		int steps = vertical ? h : w;
		for (int i = 0; i < steps; i++)
		{
			int pos = (dirFlags & (8 | 32)) != 0 ? steps - 1 - i : i;
			int color = 0;
			for (int shift = 0; shift < 24; shift += 8)
			{
				int a = c1 >> shift & 0xFF;
				int b = c2 >> shift & 0xFF;
				color |= (steps > 1 ? a + (b - a) * pos / (steps - 1) : a) << shift;
			}
			g.setColor(color);
			if (vertical)
			{
				g.fillRect(x, y + i, w, 1);
			}
			else
			{
				g.fillRect(x + i, y, 1, h);
			}
		}
	}

	/** Outline of drawRect's size in a translucent ARGB colour. */
	static void drawAlphaRect(Graphics g, int x, int y, int w, int h, int argb)
	{
		setAlphaColor(argb);
		fillAlphaRect(g, x, y, w + 1, 1);
		fillAlphaRect(g, x, y + h, w + 1, 1);
		fillAlphaRect(g, x, y + 1, 1, h - 1);
		fillAlphaRect(g, x + w, y + 1, 1, h - 1);
	}

	static void setAlphaColor(int argb)
	{
		alphaColor = argb;
	}

	static void fillAlphaRect(Graphics g, int x, int y, int w, int h)
	{
		if (w <= 0 || h <= 0)
		{
			return;
		}
		if (alphaColor >>> 24 == 0xFF)
		{
			g.setColor(alphaColor);
			g.fillRect(x, y, w, h);
			return;
		}
		if (alphaBuffer.length < w * h)
		{
			alphaBuffer = new int[w * h];
		}
		Arrays.fill(alphaBuffer, 0, w * h, alphaColor);
		g.drawRGB(alphaBuffer, 0, w, x, y, w, h, true);
	}

	static void drawImage(Graphics g, Image img, int x, int y)
	{
		g.drawImage(img, x, y, 0);
	}

	/** MIDP drawRGB of a w x h block, turned by the sprite flags in transform (1 flip x, 2 flip y, 4 rotate). */
	static void drawRGB(Graphics g, int[] argb, int off, int scan, int x, int y, int w, int h, boolean alpha, int transform)
	{
		if ((transform & 7) == 0)
		{
			g.drawRGB(argb, off, scan, x, y, w, h, alpha);
			return;
		}
		int[] turned = transformPixels(argb, off, scan, w, h, transform);
		int outW = (transform & 4) != 0 ? h : w;
		g.drawRGB(turned, 0, outW, x, y, outW, turned.length / outW, alpha);
	}

	static void getRGB(Image img, int[] buf, int off, int scan, int x, int y, int w, int h)
	{
		img.getRGB(buf, off, scan, x, y, w, h);
	}

	/** Colour conversion of effect 9: grey of the same brightness, alpha kept. */
	static int convertColor(int argb)
	{
		int grey = ((argb >> 16 & 0xFF) * 77 + (argb >> 8 & 0xFF) * 151 + (argb & 0xFF) * 28) >> 8;
		return argb & 0xFF000000 | grey << 16 | grey << 8 | grey;
	}

	// ---- Clip

	static void setClip(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
	}

	static void clipRect(Graphics g, int x, int y, int w, int h)
	{
		g.clipRect(x, y, w, h);
	}

	static int getClipX(Graphics g)
	{
		return g.getClipX();
	}

	static int getClipY(Graphics g)
	{
		return g.getClipY();
	}

	static int getClipWidth(Graphics g)
	{
		return g.getClipWidth();
	}

	static int getClipHeight(Graphics g)
	{
		return g.getClipHeight();
	}

	// ---- Sprite effects

	static void enableEffect(int effect)
	{
		spriteFlags |= 1 << effect;
	}

	static void disableEffect(int effect)
	{
		spriteFlags &= ~(1 << effect);
	}

	static void setEffectType(int type)
	{
		effectParams[13][0] = type;
	}

	static void setEffectParam(int percent)
	{
		effectParams[13][1] = percent;
	}

	static int getZoomX()
	{
		return effectParams[13][1];
	}

	static int getZoomY()
	{
		return effectParams[13][1];
	}

	static int getScaleX()
	{
		return effectParams[13][1];
	}

	static int getScaleY()
	{
		return effectParams[13][1];
	}

	/**
	 * Runs a w x h block through the active effects: the transform flags are applied first, then
	 * colour conversion (9), alpha (12) and zoom or scale (13, 17). Returns new pixels (the input is
	 * left as it is), or null when nothing is left to draw. The result is effectWidth x
	 * effectHeight (also processedWidth x processedHeight) at effectX, effectY.
	 */
	static int[] applyEffects(Graphics g, int[] argb, int x, int y, int w, int h, int transform, boolean alpha, boolean partialAlpha, boolean forDraw)
	{
		int[] pixels = transformPixels(argb, 0, w, w, h, transform);
		if ((transform & 4) != 0)
		{
			int swap = w;
			w = h;
			h = swap;
		}
		if ((spriteFlags & 0x200) != 0)
		{
			for (int i = 0; i < pixels.length; i++)
			{
				pixels[i] = convertColor(pixels[i]);
			}
		}
		if ((spriteFlags & 0x1000) != 0)
		{
			int level = effectParams[12][1];
			for (int i = 0; i < pixels.length; i++)
			{
				pixels[i] = ((pixels[i] >>> 24) * level / 255) << 24 | pixels[i] & 0xFFFFFF;
			}
			alpha = true;
		}
		if ((spriteFlags & (0x2000 | 0x20000)) != 0)
		{
			int outW = w * effectParams[13][1] / 100;
			int outH = h * effectParams[13][1] / 100;
			if (outW <= 0 || outH <= 0)
			{
				return null;
			}
			int[] scaled = new int[outW * outH];
			for (int row = 0; row < outH; row++)
			{
				for (int col = 0; col < outW; col++)
				{
					scaled[row * outW + col] = pixels[row * h / outH * w + col * w / outW];
				}
			}
			pixels = scaled;
			w = outW;
			h = outH;
		}
		effectX = x;
		effectY = y;
		effectWidth = processedWidth = w;
		effectHeight = processedHeight = h;
		effectHasAlpha = alpha;
		return pixels;
	}

	/** A new w x h block (h x w when rotated) turned by the sprite flags: flips first, then a quarter turn clockwise. */
	private static int[] transformPixels(int[] src, int off, int scan, int w, int h, int transform)
	{
		boolean rotate = (transform & 4) != 0;
		int outW = rotate ? h : w;
		int outH = rotate ? w : h;
		int[] out = new int[w * h];
		for (int row = 0; row < outH; row++)
		{
			for (int col = 0; col < outW; col++)
			{
				int sx = rotate ? row : col;
				int sy = rotate ? h - 1 - col : row;
				if ((transform & 1) != 0)
				{
					sx = w - 1 - sx;
				}
				if ((transform & 2) != 0)
				{
					sy = h - 1 - sy;
				}
				out[row * outW + col] = src[off + sy * scan + sx];
			}
		}
		return out;
	}

	// ---- Math and random

	/** Random int in [lo, hi). */
	static int randomInt(int lo, int hi)
	{
		return hi > lo ? lo + random.nextInt(hi - lo) : lo;
	}

	/** Integer square root by at most the given number of Newton steps: 30*30+40*40 gives 50. */
	static int sqrt(int v, int iterations)
	{
		if (v <= 0)
		{
			return 0;
		}
		int root = v;
		while (iterations-- > 0)
		{
			int next = (int) ((long) root + v / root >> 1);
			if (next >= root)
			{
				break;
			}
			root = next;
		}
		return root;
	}

	/** Angle 0..255 of the vector: 0 along +x, quarterAngle along +y. */
	static int angle(int dx, int dy)
	{
		return (int) Math.round(Math.atan2(dy, dx) * 128 / Math.PI) & 0xFF;
	}

	/** Sine in 8.8 fixed point of an angle of 256 to the turn. */
	static int sin(int angle)
	{
		return (int) Math.round(Math.sin(angle * Math.PI / 128) * 256);
	}

	// ---- Text

	/** Puts args[n] in place of each %n (n one digit). */
	static String formatText(String text, String[] args)
	{
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '%' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)) && text.charAt(i + 1) - '0' < args.length)
			{
				out.append(args[text.charAt(++i) - '0']);
			}
			else
			{
				out.append(c);
			}
		}
		return out.toString();
	}

	/** The number with the character separator between groups of three digits (none when 0). */
	static String formatNumber(int value, int separator)
	{
		String digits = String.valueOf(value < 0 ? -(long) value : value);
		StringBuffer out = new StringBuffer(value < 0 ? "-" : "");
		for (int i = 0; i < digits.length(); i++)
		{
			if (separator != 0 && i > 0 && (digits.length() - i) % 3 == 0)
			{
				out.append((char) separator);
			}
			out.append(digits.charAt(i));
		}
		return out.toString();
	}

	// ---- Resources

	/** Opens the asset of the chosen build's folder ("800x480/" unless Start set one); null when missing. */
	static InputStream openResource(String name)
	{
		String prefix = ResourcePath.prefix == null || ResourcePath.prefix.length() == 0 ? "800x480/" : ResourcePath.prefix;
		try
		{
			return AppContext.getContext().getAssets().open(prefix + (name.startsWith("/") ? name.substring(1) : name));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	static void openPack(String name)
	{
		packName = name;
	}

	/** The whole entry id of the open pack (the asset pack/id), or null when missing. */
	static byte[] readPackEntry(int id)
	{
		lastEntrySize = 0;
		InputStream in = openResource(packName + "/" + id);
		if (in == null)
		{
			return null;
		}
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) > 0;)
			{
				out.write(chunk, 0, n);
			}
			in.close();
			lastEntrySize = out.size();
			return out.toByteArray();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** Unsigned little-endian short. */
	static int readShort(byte[] data, int off)
	{
		return data[off] & 0xFF | (data[off + 1] & 0xFF) << 8;
	}

	// ---- Sound and debug

	static void setSoundDataSize(int size)
	{
		PlayerLoader.soundDataSize = size;
	}

	static void debugTrace()
	{
	}
}
