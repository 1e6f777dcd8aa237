/*
 * Holds up to six rectangles (x, y, width, height) and tests a point against them at a given
 * offset. addBox rebuilds the array one row longer on each call, and a new instance starts with
 * one 0×0 box at the origin. overlaps stops at the first box that contains the point.
 */
package com.solsatra.android.GAND.GloftOTSP.S800x480;

class CollisionBoxes
{

	// --- Fields ---
	private int[][] boxes;
	private int count;
	int flags;

	// --- Constructor ---
	public CollisionBoxes()
	{
		this((byte) 0);
	}

	private CollisionBoxes(byte unused)
	{
		this.resetWithBox(0, 0, 0, 0);
	}

	public final void resetWithBox(int x, int y, int w, int h)
	{
		this.clearBoxes();
		this.addBox(x, y, w, h);
	}

	public final void addBox(int x, int y, int w, int h)
	{
		// A seventh box is ignored without notice.
		if (this.count >= 6)
		{
			return;
		}
		int[][] resized = new int[++this.count][4];
		for (int i = 0; i < this.count - 1; ++i)
		{
			resized[i] = this.boxes[i];
		}
		this.boxes = resized;
		this.boxes[this.count - 1][0] = x;
		this.boxes[this.count - 1][1] = y;
		this.boxes[this.count - 1][2] = w;
		this.boxes[this.count - 1][3] = h;
	}

	public final boolean overlaps(int x, int y, int offsetX, int offsetY)
	{
		boolean hit = false;
		for (int k = 0; k < this.count; ++k)
		{
			if (GameCore.pointInRect(x, y, offsetX + this.boxes[k][0], offsetY + this.boxes[k][1], this.boxes[k][2], this.boxes[k][3]))
			{
				hit = true;
				break;
			}
		}
		return hit;
	}

	public boolean isEnabled()
	{
		return true;
	}

	public void onTap()
	{ }

	public void onInteract()
	{ }

	public final void clearBoxes()
	{
		this.count = 0;
		// With count 0, overlaps never reads the null array, and addBox builds a new one.
		this.boxes = null;
	}

	public final void enableFlag()
	{
		// Bit 0 is set here and cleared by disableFlag, where -2 keeps every other bit.
		this.flags |= 1;
	}

	public final void disableFlag()
	{
		this.flags &= -2;
	}
}
