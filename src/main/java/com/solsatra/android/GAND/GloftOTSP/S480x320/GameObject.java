/*
 * Runs many kinds of world object through one class, where the kind field chooses behaviour.
 * create builds each kind from a caller-packed int array, gives it a sprite or animator, and puts
 * it in a CanvasState list (items, effects, powers or bubbles). Each frame, updateAll clears the
 * bounds-fresh flag and calls update, which advances the animator and then the kind's motion,
 * timers and phases; objects leave their list when done. draw refreshes screen coordinates from
 * the scroll offsets before rendering by kind. Static state is shared by all instances: the id
 * counter, the last floating label used for stacking, and the animPool animator table.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

class GameObject extends ObjectBase {
	/**
	 * Y of the most recent kind-5 label, used to push the next label at least 25 pixels lower;
	 * update resets it to 0 when that label expires.
	 */
	private static int lastSpawnY;
	private static GameObject lastSpawned;
	static int animCount;
	/**
	 * Created on first use by allocSlot with 256 entries; an entry whose first animator is null
	 * counts as free.
	 */
	static AnimatedSprite[][] animPool;
	/**
	 * Next id for takeId; resetIds and setNextId rewrite it directly.
	 */
	static int idCounter = 9999;
	/**
	 * Horizontal speed step between neighbours in layoutRow, indexed by the rank from rankOf
	 * (0..2).
	 */
	private static int[] spreads = { 100, 80, 70 };
	/**
	 * Initial upward speed for kinds 2 and 3, indexed by rank in params[3]; all three ranks use
	 * the same value.
	 */
	private static int[] launchSpeeds = { 300, 300, 300 };
	/**
	 * Distance below the spawn point at which a falling kind-2 or kind-3 object stops, indexed by
	 * rank.
	 */
	private static int[] dropDepths = { 37, 75, 112 };
	/**
	 * Animation row for each kind-2 item type 0..8; a -1 row makes attach skip the animator.
	 */
	private static int[] typeRows = { 0, 9, 3, 15, 12, 6, 18, -1, 21 };
	/**
	 * Screen x that a kind-2 object flies to in phase 5, indexed by its type in params[0].
	 */
	private static int[] hudTargetX = { 30, 165, 510, 273, 300, 397, 0, 397, 429, 0, 0, 0 };
	/**
	 * Indexed as [size - 1][phase] for bubble style 0; a -1 row clears the animator, and setPhase
	 * then removes the bubble.
	 */
	private static int[][] bubbleRowsA = { { 8, 9, -1, -1, -1 }, { 1, 4, -1, -1, -1 },
			{ 2, 4, -1, -1, -1 }, { 3, 5, -1, -1, -1 }, { 3, 5, -1, -1, -1 } };
	/**
	 * Loop count per phase, passed with the row to setAnimation; phase 1 uses -1.
	 */
	private static int[] bubbleLoopsA = { 10, -1, 1, 1, 1 };
	private static int[][] bubbleRowsB = { { 21, 22, -1, -1, 23 }, { 24, 25, -1, -1, 26 },
			{ 27, 28, -1, -1, 29 }, { 30, 31, -1, -1, 32 }, { 30, 31, -1, -1, 32 } };
	private static int[] bubbleLoopsB = { 1, -1, 1, 1, 1 };
	/**
	 * Style 2 rows; only phase 4 has no row, so such a bubble is removed as soon as it enters
	 * phase 4.
	 */
	private static int[][] bubbleRowsC = { { 0, 1, 2, 2, -1 }, { 3, 4, 5, 5, -1 },
			{ 6, 7, 8, 8, -1 }, { 9, 10, 11, 11, -1 },
			{ 12, 13, 14, 14, -1 } };
	private static int[] bubbleLoopsC = { 1, -1, 1, 1, 1 };
	private static int[][] bubbleRowsD = { { 0, 1, 3, 2, 4 }, { 5, 6, 8, 7, 9 },
			{ 10, 11, 13, 12, 14 }, { 15, 16, 18, 17, 19 },
			{ 15, 16, 18, 17, 19 } };
	private static int[] bubbleLoopsD = { 1, -1, 1, 1, 1 };
	/**
	 * Layout depends on kind: 2/3 {type or frame, amount, wait timer, rank, fallen distance}; 5
	 * {target dx, target dy, current dx, current dy, text id, value, anchor}, offsets with 8
	 * fraction bits; 8 {definition id, mode, timer}; 10 {style, size}; 6 {target kind, target
	 * slot}; 9 {current, max}.
	 */
	int[] params;
	/**
	 * Bit 1 is visible now, bit 2 the visibility carried over, bit 4 bounds are fresh this frame,
	 * 0x10 skips update, and 0x20 keeps a finished kind-4 effect alive.
	 */
	private int flags;
	int[] links;
	int uid;
	int kind;
	int posX;
	AnimatedSprite animator;
	int posY;
	int layer;
	int velX;
	int velY;
	int screenX;
	int screenY;
	/**
	 * Built by updateSortKey with layer above bit 20, adjusted y above bit 10 and x in the low
	 * bits.
	 */
	int sortKey;
	int spriteIndex;
	int frameNo;
	int animRow;
	int extra;
	int phase;
	/**
	 * Last value given to changeMode; reset sets -1, so the first changeMode never marks
	 * occupancy.
	 */
	int pendingMode;
	/**
	 * Index returned by the CanvasState list the object was added to, used to remove it; -1 when
	 * it is in no list.
	 */
	int slot;
	int poolIndex;
	/**
	 * Filled by computeBounds(true, ...) as screen left, screen top, width and height.
	 */
	int[] bounds = new int[4];

	static void setNextId(final int n) {
		GameObject.idCounter = n;
	}

	/**
	 * idCounter + 1 is smaller than idCounter only when idCounter is Integer.MAX_VALUE. In that
	 * case the count restarts and 9999 is returned instead of MAX_VALUE; otherwise, for example,
	 * 10000 is returned and the counter becomes 10001.
	 */
	static int takeId() {
		int id;
		if (GameObject.idCounter + 1 < GameObject.idCounter) {
			id = 9999;
			GameObject.idCounter = 9999;
		} else {
			id = GameObject.idCounter;
			GameObject.idCounter = id + 1;
		}
		return id;
	}

	/**
	 * Returns bits[4] of the definition; claimMatchingUnit compares it with a kind-3 object's
	 * params[0].
	 */
	static int productIdOf(final UnitType unitType) {
		return unitType != null ? unitType.bits[4] : -1;
	}

	/**
	 * Packs the array create(5, ...) reads. Slot 7 stays 0, so the label moves only vertically, by
	 * riseY pixels. activate passes -30, which create stores as -7680 in params[1]; update stops
	 * the label once |params[3]| reaches 7680. Slot 6 is left at 0 and not read.
	 */
	static GameObject spawnMarker(final int x, final int y, final int textId, final int value, final int font,
			final int palette, final int anchor, final int riseY) {
		final int[] array = new int[12];
		array[0] = takeId();
		array[1] = x;
		array[2] = y;
		array[3] = 3;
		array[4] = font;
		array[5] = palette;
		array[7] = 0;
		array[8] = riseY;
		array[9] = textId;
		array[10] = value;
		array[11] = anchor;
		return create(5, array);
	}

	/**
	 * Drives kinds 2 and 3 through phase 3 (rise and fall), phase 2 (wait) and phase 5 (fly off
	 * screen). Velocities are per 1000 units of n, so n acts as milliseconds.
	 */
	private void advance(final int n) {
		switch (this.phase) {
		case 2: {
			// The wait accumulates in params[2]; product objects go through acquire, which calls
			// activate itself, while others call activate directly. Both end in phase 5.
			this.params[2] += n;
			if (this.params[2] >= (CanvasState.hasPerk(0) ? 1000 : 1500)) {
				if (this.isProduct()) {
					this.acquire();
					break;
				}
				this.activate();
			}
			break;
		}
		case 3: {
			// Gravity adds n * 1024 / 1000 per step; for n = 16 this gives 16384 / 1000 = 16.
			this.velY += (n << 10) / 1000;
			this.posX += this.velX * n / 1000;
			// velY starts negative from launchSpeeds, so params[4] first goes below 0 and the
			// object rises before falling. With rank 0 (depth 37), params[4] = 30 and step = 10,
			// the step is clipped to 7 and the object lands 37 below its spawn y.
			int step = this.velY * n / 1000;
			boolean landed = true;
			// Falling stops when the accumulated drop in params[4] would reach the drop depth for
			// this rank; the last step is clipped so the object lands exactly at that depth.
			if (this.params[4] + step >= GameObject.dropDepths[this.params[3]]) {
				step = GameObject.dropDepths[this.params[3]] - this.params[4];
			} else {
				landed = false;
			}
			this.params[4] += step;
			this.posY += step;
			if (landed) {
				this.velY = 0;
				this.velX = 0;
				this.phase = 2;
			}
			break;
		}
		case 5: {
			boolean b = false;
			// Type 4 follows the same target and removal rule as a product object.
			if (this.params[0] == 4) {
				b = true;
			}
			// activate zeroes both velocities, so this block runs on the first phase-5 step and
			// aims at the target from where the object stands.
			if (this.velY == 0) {
				// On the first frame of phase 5, sets a velocity that covers the remaining
				// vertical distance to screen row 440 (product or type 4) or 32 in half a second,
				// since it is doubled.
				this.velY = ((this.isProduct() || b) ? 440 : 32) - (this.posY - AnimatedSprite.getScrollY(0));
				this.velY *= 2;
			}
			if (this.velX == 0) {
				int n7;
				if (this.isProduct() || b) {
					n7 = 760;
				} else if (CanvasState.isCutscene()) {
					n7 = 0;
				} else {
					n7 = GameObject.hudTargetX[this.params[0]];
				}
				// Horizontal target is screen x 760 for a product or type 4, 0 during a cutscene,
				// otherwise the per-type value from hudTargetX; doubled like velY so both axes
				// arrive together.
				this.velX = n7 - toLocalX(this.posX);
				this.velX *= 2;
			}
			// For example, a target at 440 and a screen y of 200 give velY = 480, so a 500 ms
			// total reaches the target row.
			this.posY += this.velY * n / 1000;
			this.posX += this.velX * n / 1000;
			// Product objects are removed once below screen row 440, others once above row 32;
			// either is removed as soon as it leaves the view.
			if (this.isProduct()) {
				if (this.posY - AnimatedSprite.getScrollY(0) > 440 || !this.updateVisibility(false)) {
					CanvasState.removeItem(this.slot);
				}
			} else if (this.posY - AnimatedSprite.getScrollY(0) < 32 || !this.updateVisibility(false)) {
				CanvasState.removeItem(this.slot);
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	// spreads the spawned objects horizontally around the source
	static void layoutRow(final GameObject gameObject, final GameObject[] array) {
		final int length = array.length;
		for (int i = 0; i < length; ++i) {
			final int rank = rankOf(gameObject);
			if (array[i] != null) {
				// Offsets run from -(length / 2): with three objects and rank 0 the speeds are
				// -100, 0 and 100; with four they are -200, -100, 0 and 100.
				array[i].velX = GameObject.spreads[rank] * (i - length / 2);
			}
		}
		// The sound plays once per row, even when the row is empty.
		CanvasState.playSound(23, false);
	}

	/**
	 * On return, out holds left and top followed by width and height. It is screen-relative when
	 * onScreen is true and relative to the object's own position otherwise.
	 */
	private void computeBounds(final boolean onScreen, final int[] out) {
		if (this.kind == 5) {
			final String text = CanvasState.joinText(CanvasState.getText(this.params[4]),
					CanvasState.formatValue(this.params[5], CanvasState.numberFormat));
			CanvasState.sprites[this.spriteIndex].measureText(text, null);
			final int width = SpriteRenderer.textWidth;
			final int height = SpriteRenderer.textHeight;
			// params[6] bit 1 centres the text horizontally, else bit 8 right-aligns it; bit 2
			// centres it vertically, else bit 0x20 bottom-aligns it.
			final int dx = (this.params[6] & 1) != 0 ? -(width >> 1) : (this.params[6] & 8) != 0 ? -width : 0;
			final int dy = (this.params[6] & 2) != 0 ? -(height >> 1) : (this.params[6] & 0x20) != 0 ? -height : 0;
			// The current offset has 8 fraction bits and is rounded to nearest: 384 (1.5) becomes
			// (384 + 128) >> 8 = 2.
			out[0] = dx + (this.params[2] + 128 >> 8);
			out[1] = (this.params[3] + 128 >> 8) + dy;
			out[2] = out[0] + width;
			out[3] = out[1] + height;
		} else {
			SpriteRenderer renderer;
			// An animator's renderer wins over spriteIndex; with neither, out is left as passed
			// in.
			if (this.animator == null) {
				renderer = this.spriteIndex >= 0 ? CanvasState.sprites[this.spriteIndex] : null;
			} else {
				renderer = this.animator.renderer;
			}
			if (this.animator == null && renderer != null) {
				renderer.getFrameRect(out, this.frameNo, renderer.storageFlags);
			} else if (this.animator != null) {
				final int animation = this.animator.animationId;
				renderer.computeElementBounds(out, animation == -1 ? 0 : animation, this.animator.frame,
						this.animator.transform);
			}
		}
		if (onScreen) {
			// Uses the same scroll offsets as toLocalX and toLocalY.
			final int offsetX = this.posX - AnimatedSprite.layerData[0][13];
			final int offsetY = this.posY - AnimatedSprite.getScrollY(0);
			out[0] += offsetX;
			out[1] += offsetY;
			// out[0] has already been shifted, so this yields plain width: left 10, right 50 and
			// offsetX 100 give out[0] = 110 and out[2] = 100 + (50 - 110) = 40.
			out[2] = offsetX + (out[2] - out[0]);
			out[3] = out[3] - out[1] + offsetY;
		} else {
			// Without the screen shift, right and bottom become width and height.
			out[2] -= out[0];
			out[3] -= out[1];
		}
	}

	static void updateAll(final GameObject[] array, final int n) {
		for (int i = 0; i < array.length; ++i) {
			if (array[i] != null) {
				// Clearing bit 4 lets updateVisibility recompute bounds at most once in this
				// frame.
				array[i].flags &= ~4;
				array[i].update(n);
			}
		}
	}

	/**
	 * True when point (n, n2) has reached or passed (n3, n4) in the direction given by the signs
	 * of n5 and n6, where 0 counts as negative. For example, n5 = 5, n = 10 and n3 = 8 pass on x.
	 */
	static boolean isBeyond(final int n, final int n2, final int n3, final int n4, final int n5,
			final int n6) {
		return (n5 > 0 && n >= n3 || n5 <= 0 && n <= n3) && (n6 > 0 && n2 >= n4 || n6 <= 0 && n2 <= n4);
	}

	public static GameObject[] spawnGroup(final GameObject gameObject, int[][] array,
			final boolean b, final int n) {
		// When drops are on, n > 0 and drops are not suppressed, a randomRange result below 8
		// appends one extra {1, n} entry. Only the first two columns of each entry are copied.
		if (CanvasState.dropsEnabled && n > 0 && !CanvasState.dropsSuppressed
				&& CanvasState.randomRange(0, 100) < 8) {
			final int[][] array2 = new int[array.length + 1][2];
			for (int i = 0; i < array.length; ++i) {
				array2[i][0] = array[i][0];
				array2[i][1] = array[i][1];
			}
			array2[array.length][0] = 1;
			array2[array.length][1] = n;
			array = array2;
		}
		int i = 0;
		// Counts entries first so the result array is exactly sized; entries with a negative type
		// or a non-positive amount are skipped.
		for (int j = 0; j < array.length; ++j) {
			if (isValidEntry(array[j]))
				++i;
		}
		final GameObject[] array3 = new GameObject[i];
		int k = 0;
		for (int j = 0; j < array.length; ++j) {
			if (isValidEntry(array[j])) {
				// Each object starts at the source's position on layer 3, with the source's rank
				// in params[3].
				final int rank = rankOf(gameObject);
				final GameObject create;
				if ((create = create(2, new int[] {
						takeId(),
						gameObject.posX,
						gameObject.posY,
						3,
						array[j][0],
						array[j][1],
						rank })) != null) {
					array3[k++] = create;
				}
			}
		}
		layoutRow(gameObject, array3);
		return array3;
	}

	/**
	 * Inverse of toLocalY: turns a screen y into a world y.
	 */
	static int offsetY(final int y) {
		return y + AnimatedSprite.getScrollY(0);
	}

	private boolean isProduct() {
		return this.kind == 3;
	}

	/**
	 * Each listed type has one text id for a non-negative amount and another for a negative one;
	 * unlisted types give -1, and activate then shows no label.
	 */
	static int pickupTextId(final int type, final boolean positive) {
		int id = -1;
		switch (type) {
		case 0:
			id = positive ? 18432 : 18439;
			break;
		case 1:
			id = positive ? 18433 : 18440;
			break;
		case 2:
			id = positive ? 18434 : 18441;
			break;
		case 3:
			id = positive ? 18435 : 18442;
			break;
		case 4:
			id = positive ? 18436 : 18443;
			break;
		case 5:
			id = positive ? 18437 : 18444;
			break;
		case 8:
			id = positive ? 18452 : 18453;
			break;
		default:
			break;
		}
		return id;
	}

	static int rankOf(final GameObject gameObject) {
		int rank = 0;
		// Only kind-0 objects (CityBuilding) rank above 0: typeInfo bits[13] of 2 or less gives 0,
		// exactly 3 gives 1, and higher gives 2. This keeps the rank a valid index into spreads,
		// launchSpeeds and dropDepths.
		if (gameObject.kind != 1 && gameObject.kind == 0) {
			final int level = ((CityBuilding) gameObject).typeInfo.bits[13];
			if (level > 2) {
				rank = level == 3 ? 1 : 2;
			}
		}
		return rank;
	}

	/**
	 * Starts from reset fields. Kinds 0 and 1 get only their kind set; an unknown kind comes back
	 * with kind -1. Each branch reads the caller-packed array by position, and every branch except
	 * kind 6 stores its list slot.
	 */
	static GameObject create(final int kind, final int[] array) {
		final GameObject gameObject;
		(gameObject = new GameObject()).reset();
		gameObject.kind = kind;
		switch (gameObject.kind) {
		case 2: {
			final int n = array[0];
			final int n2 = array[1];
			final int n3 = array[2];
			final int n4 = array[3];
			final int n5 = array[4];
			final int n6 = array[5];
			final int n7 = array[6];
			// The second reset also clears kind, which is why kind 2 is set again just below.
			gameObject.reset();
			gameObject.uid = n;
			gameObject.kind = 2;
			gameObject.setPosition(n2, n3);
			gameObject.layer = n4;
			gameObject.phase = 3;
			// Types 0..8 use sprite 10; any higher type gets no sprite.
			gameObject.spriteIndex = ((n5 < 9) ? 10 : -1);
			gameObject.animRow = GameObject.typeRows[n5];
			gameObject.attach(gameObject.spriteIndex, gameObject.animRow, -1, true);
			gameObject.slot = CanvasState.addItem(gameObject);
			gameObject.changeMode(2);
			// params holds {type, amount, wait time, rank, fallen distance}; the last two are read
			// by advance.
			gameObject.params = new int[] { n5, n6, 0, n7, 0 };
			// Starts moving upward; params[3] indexes launchSpeeds and dropDepths, so the rank must
			// be 0..2.
			gameObject.velY = -GameObject.launchSpeeds[gameObject.params[3]];
			gameObject.layoutFrames();
			// Bounds are computed now because reset left bit 4 clear.
			gameObject.finishInit();
			break;
		}
		case 3: {
			final int uid = array[0];
			final int posX = array[1];
			final int posY = array[2];
			final int layer = array[3];
			// array[4] is not read; the frame from array[7] is both drawn and stored in params[0]
			// for claimMatchingUnit.
			final int n8 = array[5];
			final int n9 = array[6];
			final int frameNo = array[7];
			gameObject.reset();
			gameObject.uid = uid;
			gameObject.kind = 3;
			gameObject.setPosition(posX, posY);
			gameObject.layer = layer;
			gameObject.phase = 3;
			gameObject.spriteIndex = 85;
			// setFrame with a non-negative frame drops any animator, so the object draws as a
			// still frame.
			gameObject.setFrame(frameNo);
			gameObject.slot = CanvasState.addItem(gameObject);
			gameObject.changeMode(2);
			gameObject.params = new int[] { frameNo, n8, 0, n9, 0 };
			gameObject.velY = -GameObject.launchSpeeds[gameObject.params[3]];
			gameObject.layoutFrames();
			gameObject.finishInit();
			break;
		}
		case 8: {
			gameObject.uid = array[0];
			gameObject.kind = 8;
			gameObject.setPosition(array[1], array[2]);
			gameObject.layer = array[3];
			gameObject.spriteIndex = 28;
			// The row is read from the kind-16 definition named by array[5], offset by 48.
			gameObject.animRow = CanvasState
					.getDefinition(16, array[5]).bits[23] + 48;
			gameObject.attach(gameObject.spriteIndex, gameObject.animRow, -1, true);
			gameObject.changeMode(2);
			// params must exist with the definition id in params[0] before setMode, which looks up
			// that definition and writes params[1] and params[2].
			gameObject.params = new int[5];
			gameObject.params[0] = array[5];
			gameObject.setMode(0);
			gameObject.layoutFrames();
			gameObject.finishInit();
			gameObject.slot = CanvasState.addPower(gameObject);
			break;
		}
		case 5: {
			// stack floating labels so they do not overlap the previous one
			if (GameObject.lastSpawned != null) {
				// For example, if the last label sits at 100 and a new one asks for 90, the new
				// one goes to max(125, 115) = 125; the next request for 90 goes to 150.
				GameObject.lastSpawnY = ((GameObject.lastSpawnY + 25 > array[2] + 25)
						? (GameObject.lastSpawnY + 25)
						: (array[2] + 25));
				array[2] = GameObject.lastSpawnY;
			}
			GameObject.lastSpawned = gameObject;
			GameObject.lastSpawnY = array[2];
			gameObject.uid = array[0];
			gameObject.kind = 5;
			gameObject.setPosition(array[1], array[2]);
			gameObject.layer = array[3];
			gameObject.spriteIndex = array[4];
			gameObject.extra = array[5];
			gameObject.changeMode(2);
			gameObject.slot = CanvasState.addEffect(gameObject);
			// Slots 7 and 8 become the target offsets with 8 fraction bits. A value of
			// Integer.MIN_VALUE in slot 10 makes draw show the text alone.
			gameObject.params = new int[] { array[7] << 8, array[8] << 8, 0, 0, array[9],
					array[10], array[11] };
			gameObject.finishInit();
			break;
		}
		case 1: {
			break;
		}
		case 9: {
			gameObject.uid = array[0];
			gameObject.kind = 9;
			gameObject.setPosition(array[1], array[2]);
			gameObject.layer = array[3];
			gameObject.spriteIndex = 27;
			gameObject.frameNo = 13;
			gameObject.changeMode(2);
			gameObject.slot = CanvasState.addEffect(gameObject);
			// The gauge starts full: current and max both come from array[4].
			gameObject.params = new int[] { array[4], array[4] };
			gameObject.finishInit();
			break;
		}
		// No position is copied from the array; snapToParent places the object on its target after
		// params names that target.
		case 6: {
			gameObject.uid = array[0];
			gameObject.kind = 6;
			gameObject.layer = array[3];
			gameObject.spriteIndex = array[4];
			gameObject.animRow = array[5];
			gameObject.attach(gameObject.spriteIndex, gameObject.animRow, -1, true);
			gameObject.changeMode(2);
			gameObject.params = new int[] { array[7], array[8] };
			gameObject.snapToParent();
			gameObject.layoutFrames();
			gameObject.finishInit();
			gameObject.slot = -1;
			break;
		}
		case 10: {
			// params holds {style, size}; setPhase indexes rows with size - 1, so the size must be
			// 1..5.
			gameObject.params = new int[] { array[4], array[5] };
			gameObject.uid = array[0];
			gameObject.setPosition(array[1], array[2]);
			gameObject.layer = array[3];
			gameObject.changeMode(2);
			// Styles 1 and 3 share a sprite; any other style leaves spriteIndex at -1.
			switch (array[4]) {
			case 0: {
				gameObject.spriteIndex = 106;
				break;
			}
			case 1:
			case 3: {
				gameObject.spriteIndex = 57;
				break;
			}
			case 2: {
				gameObject.spriteIndex = 49;
				break;
			}
			}
			gameObject.setPhase(0);
			gameObject.slot = CanvasState.addBubble(gameObject);
			gameObject.finishInit();
			break;
		}
		case 4: {
			gameObject.uid = array[0];
			gameObject.kind = 4;
			gameObject.setPosition(array[1], array[2]);
			gameObject.layer = array[3];
			gameObject.spriteIndex = array[4];
			gameObject.animRow = array[5];
			// The value in extra is applied as the renderer's current index by drawAnimatorAt.
			gameObject.extra = array[6];
			gameObject.attach(gameObject.spriteIndex, gameObject.animRow, array[7],
					false);
			gameObject.changeMode(2);
			gameObject.slot = CanvasState.addEffect(gameObject);
			// A positive array[8] is a lifetime counted down in update. Otherwise params keeps -1
			// with the position in 8-bit fixed point for velocity motion, and the effect ends when
			// its animation finishes.
			if (array[8] > 0) {
				gameObject.params = new int[] { array[8] };
			} else {
				gameObject.params = new int[] { -1, gameObject.posX << 8,
						gameObject.posY << 8 };
			}
			gameObject.finishInit();
			break;
		}
		case 0: {
			break;
		}
		default: {
			gameObject.kind = -1;
			break;
		}
		}
		return gameObject;
	}

	/**
	 * Returns null when unitType is null or CanvasState has no free power slot. The kind-8 object
	 * takes its definition id from unitType.value.
	 */
	public static GameObject spawnAt(final UnitType unitType, final int x, final int y) {
		GameObject create = null;
		if (unitType != null) {
			final int slotIndex;
			if ((slotIndex = CanvasState.freePowerSlot()) >= 0) {
				final int[] array = new int[6];
				array[0] = takeId();
				array[1] = x;
				array[2] = y;
				array[3] = 3;
				array[4] = slotIndex;
				int id;
				if (unitType != null) {
					id = unitType.value;
				} else {
					id = -1;
				}
				array[5] = id;
				create = create(8, array);
			}
		}
		return create;
	}

	/**
	 * A null renderer draws nothing; the position is converted from world to screen with the
	 * shared scroll offsets.
	 */
	protected static void drawLabel(final SpriteRenderer spriteRenderer, final int elementGroup, final int n,
			final int n2, final int n3) {
		if (spriteRenderer != null) {
			spriteRenderer.drawElementGroup(CanvasState.graphics, elementGroup, toLocalX(n),
					n2 - AnimatedSprite.getScrollY(0), 0);
		}
	}

	public static int bit(final int n) {
		return 1 << n;
	}

	/**
	 * Claims the first free pool entry and returns its index, or -1 when all 256 are taken. Type 1
	 * gets one animator on animation 5; any other type gets two, on animations 2 and 0, all from
	 * sprite 17.
	 */
	static int allocSlot(final int n) {
		final boolean b = n == 1;
		if (GameObject.animPool == null) {
			GameObject.animPool = new AnimatedSprite[256][2];
		}
		for (int n2 = 0; n2 < GameObject.animPool.length; ++n2) {
			if (GameObject.animPool[n2][0] == null) {
				if (b) {
					GameObject.animPool[n2] = new AnimatedSprite[] {
							new AnimatedSprite(CanvasState.sprites[17]) };
					GameObject.animPool[n2][0].setAnimation(5, -1);
				} else {
					GameObject.animPool[n2] = new AnimatedSprite[] {
							new AnimatedSprite(CanvasState.sprites[17]),
							new AnimatedSprite(CanvasState.sprites[17]) };
					GameObject.animPool[n2][0].setAnimation(2, -1);
					GameObject.animPool[n2][1].setAnimation(0, -1);
				}
				return n2;
			}
		}
		return -1;
	}

	static GameObject createBlob(final int x, final int y, final int sprite, final int row, final int palette,
			final int loop, final int layer) {
		// Slot 8 is -1, so the effect lasts until its animation finishes unless flag 0x20 is set.
		return create(4, new int[] { takeId(), x, y, layer, sprite, row, palette, loop, -1, -1 });
	}

	private void drawSprite() {
		// An animator with a valid row wins; otherwise the still frame of spriteIndex is drawn at
		// the world position.
		if (this.animator != null && this.animRow >= 0) {
			this.animator.drawX = this.screenX;
			this.animator.drawY = this.screenY;
			this.animator.draw();
		} else if (this.spriteIndex >= 0) {
			drawLabel(CanvasState.sprites[this.spriteIndex], this.frameNo, this.posX, this.posY, 0);
		}
	}

	/**
	 * Sound played by activate for each type; -1 means silence.
	 */
	public static int animIdFor(final int n) {
		switch (n) {
		case 0:
		case 1: {
			return 22;
		}
		case 2: {
			return 35;
		}
		case 3: {
			return 14;
		}
		case 4: {
			return 10;
		}
		case 5: {
			return 34;
		}
		case 8: {
			return 23;
		}
		default: {
			return -1;
		}
		}
	}

	static GameObject createLink(final int n, final GameObject gameObject) {
		GameObject create;
		if (gameObject == null) {
			create = null;
		} else {
			// The new object stores the source's kind and slot, so currentTarget can find it
			// again; this works only for kinds 0, 1 and 7. Slot 4 is the sprite, slot 5 is row 0,
			// and slot 3 is layer 2.
			create = create(6, new int[] { takeId(), gameObject.posX,
					gameObject.posY + gameObject.bounds[1] - gameObject.screenY, 2,
					n, 0, 0, gameObject.kind, gameObject.slot });
		}
		return create;
	}

	private GameObject currentTarget() {
		GameObject object = null;
		// A negative index or an unlisted target kind gives null.
		if (this.params[1] >= 0) {
			final int n = this.params[0];
			switch (n) {
			case 0: {
				object = CanvasState.buildings[this.params[1]];
				break;
			}
			case 1: {
				object = CanvasState.unitSlots[this.params[1]];
				break;
			}
			case 7: {
				object = CanvasState.pathUnits[this.params[1]];
				break;
			}
			}
		}
		return object;
	}

	private CityBuilding currentBuilding() {
		CityBuilding cityBuilding = null;
		if (this.params[1] >= 0) {
			final int n = this.params[0];
			switch (n) {
			case 0: {
				cityBuilding = CanvasState.buildings[this.params[1]];
				break;
			}
			}
		}
		return cityBuilding;
	}

	static void resetIds() {
		GameObject.idCounter = 9999;
	}

	/**
	 * An entry is usable when its type is non-negative and its amount is positive.
	 */
	private static boolean isValidEntry(final int[] array) {
		return array[0] >= 0 && array[1] > 0;
	}

	static int toLocalX(final int x) {
		return x - AnimatedSprite.layerData[0][13];
	}

	static int toLocalY(final int y) {
		return y - AnimatedSprite.getScrollY(0);
	}

	static int fromLocalX(final int x) {
		return x + AnimatedSprite.layerData[0][13];
	}

	static GameObject createBubble(final int kind, final int size, final int x, final int y) {
		// Bubbles are created on layer 1, with {kind, size} passed on as the style and size.
		return create(10, new int[] { takeId(), x, y, 1, kind, size });
	}

	final void setFlag(final int flag) {
		this.flags |= flag;
	}

	final void setFrame(final int frameNo) {
		// setFrame and playAnimation keep only one way of drawing active: a frame clears the
		// animator, and a row clears the frame. No loop arises, because setFrame(-1) does not call
		// playAnimation.
		if (frameNo < 0) {
			this.frameNo = -1;
		} else {
			this.playAnimation(-1, -1);
			this.frameNo = frameNo;
		}
	}

	final void followTarget(final int offset) {
		final GameObject target = this.currentTarget();
		if (target != null) {
			this.setPosition(target.posX, target.posY + offset);
		}
	}

	final void setPosition(final int posX, final int posY) {
		this.posX = posX;
		this.posY = posY;
	}

	public final void setMode(final int mode) {
		// Every mode looks up the kind-16 definition in params[0], so that id must be valid. Modes
		// 0 to 4 set the timer in params[2]; mode 5 swaps the sprite and animation from the
		// definition and keeps the timer.
		final UnitType definition = CanvasState.getDefinition(16, this.params[0]);
		switch (mode) {
		case 0:
			this.params[2] = 5000;
			break;
		case 1:
			this.params[2] = 4000;
			break;
		case 2:
			if (CanvasState.infiniteTime) {
				this.params[2] = Integer.MAX_VALUE;
				break;
			}
			this.params[2] = 3000;
			break;
		case 3:
			this.params[2] = 0;
			break;
		case 4:
			this.params[2] = 500;
			break;
		case 5:
			this.spriteIndex = definition.bits[3];
			this.playAnimation(definition.bits[5], -1);
			break;
		default:
			break;
		}
		this.params[1] = mode;
	}

	// positions are given in fixed point with 8 fractional bits
	final void setScreenPos(final int fineX, final int fineY) {
		int y = 0;
		int x;
		switch (this.kind) {
		case 1: {
			final UnitSprite actor = (UnitSprite) this;
			actor.pixelX = fineX;
			actor.pixelY = fineY;
			x = actor.pixelX + 128 >> 8;
			y = actor.pixelY + 128 >> 8;
			break;
		}
		case 4:
			this.params[1] = fineX;
			this.params[2] = fineY;
			x = fineX + 128 >> 8;
			y = fineY + 128 >> 8;
			break;
		case 7: {
			final PathUnit vehicle = (PathUnit) this;
			vehicle.pixelX = fineX;
			vehicle.pixelY = fineY;
			x = vehicle.pixelX + 128 >> 8;
			y = vehicle.pixelY + 128 >> 8;
			break;
		}
		default:
			x = 0;
			break;
		}
		this.setPosition(x, y);
	}

	final void setPhase(final int phase) {
		this.phase = phase;
		switch (this.params[0]) {
		case 0:
			// For example, style 0, size 1 and phase 2 read row -1, so the animator is dropped and
			// the bubble removes itself below.
			this.playAnimation(GameObject.bubbleRowsA[this.params[1] - 1][this.phase], GameObject.bubbleLoopsA[this.phase]);
			break;
		case 1:
			this.playAnimation(GameObject.bubbleRowsB[this.params[1] - 1][this.phase], GameObject.bubbleLoopsB[this.phase]);
			break;
		case 2:
			this.playAnimation(GameObject.bubbleRowsC[this.params[1] - 1][this.phase], GameObject.bubbleLoopsC[this.phase]);
			break;
		case 3:
			this.playAnimation(GameObject.bubbleRowsD[this.params[1] - 1][this.phase], GameObject.bubbleLoopsD[this.phase]);
			break;
		default:
			break;
		}
		if (this.animator == null) {
			CanvasState.removeBubble(this.slot);
		} else if (this.phase == 1) {
			// Entering phase 1 restarts its animation from the first frame.
			this.animator.rewind();
		}
	}

	final void playAnimation(final int row, final int loop) {
		// The animator is built from the sprite at spriteIndex, which must be set first; animCount
		// counts these creations.
		if (row >= 0 && this.animator == null) {
			GameObject.animCount++;
			this.animator = new AnimatedSprite(CanvasState.sprites[this.spriteIndex]);
		}
		if (row < 0) {
			this.animator = null;
			this.animRow = -1;
		} else {
			this.setFrame(-1);
			this.animator.setAnimation(row, loop);
			this.animRow = row;
		}
	}

	public final int rangeTo(final GameObject gameObject) {
		return this.distanceTo(gameObject.posX, gameObject.posY);
	}

	public final void draw(final boolean buffered) {
		// Screen position is refreshed first, so every case below draws from the current scroll.
		this.updateScreenPos();
		switch (this.kind) {
		case 0:
			((CityBuilding) this).render(buffered);
			break;
		case 1:
			((UnitSprite) this).drawUnit();
			break;
		case 2:
			this.drawSprite();
			break;
		case 3:
			this.drawSprite();
			break;
		case 4:
			this.drawAnimatorAt(this.screenX, this.screenY);
			break;
		case 5: {
			final String text = CanvasState.getText(this.params[4]);
			final String label = this.params[5] != Integer.MIN_VALUE
					? CanvasState.joinText(text, CanvasState.formatValue(this.params[5], CanvasState.numberFormat))
					: text;
			CanvasState.sprites[this.spriteIndex].setCurrentIndex(this.extra);
			CanvasState.sprites[this.spriteIndex].drawString(CanvasState.graphics, label,
					this.screenX + (this.params[2] + 128 >> 8), this.screenY + (this.params[3] + 128 >> 8),
					this.params[6]);
			break;
		}
		case 6:
			// Link markers are hidden in game states 1, 2 and 3, during cutscenes, when the target
			// is off screen or its cell is inactive, and when a building target has flag 32.
			if (CanvasState.gameState != 1 && CanvasState.gameState != 2 && CanvasState.gameState != 3
					&& !CanvasState.isCutscene()) {
				final GameObject target = this.currentTarget();
				if (target != null && CanvasState.isOnScreen(target)) {
					boolean active;
					switch (target.kind) {
					case 0:
						active = ((CityBuilding) target).isActiveCell();
						break;
					case 1:
						active = CanvasState.isCellActive(((UnitSprite) target).cellIndex());
						break;
					case 7:
						active = true;
						break;
					default:
						active = false;
						break;
					}
					if (active) {
						final CityBuilding unit = this.currentBuilding();
						if (unit != null && unit.hasFlag(32)) {
							break;
						}
						if (this.animator != null) {
							this.animator.drawX = this.screenX;
							this.animator.drawY = this.screenY;
							this.animator.draw();
						}
						// Talk rows show the building's label 27 pixels up, but only on the
						// animation's last frame. Row 14 is also an icon row, so on other frames
						// it falls through to the icon check.
						if (this.isTalkRow() && this.animator.frame == this.animator.getFrameCount(true) - 1) {
							String message;
							switch (target.kind) {
							case 0:
								message = ((CityBuilding) target).getLabel(this.animRow);
								break;
							default:
								message = null;
								break;
							}
							if (message != null) {
								CanvasState.sprites[CanvasState.fontSprite(0)].setCurrentIndex(0);
								CanvasState.sprites[CanvasState.fontSprite(0)].drawString(CanvasState.graphics,
										message, this.screenX, this.screenY - 27, 3);
							}
							break;
						}
						if (this.isIconRow()) {
							int icon;
							switch (target.kind) {
							case 0:
								icon = ((CityBuilding) target).iconFor(this.animRow);
								break;
							default:
								icon = -1;
								break;
							}
							if (icon >= 0) {
								final SpriteRenderer icons = CanvasState.sprites[94];
								// The icon follows the marker's frame, falling back to frame 0
								// when the icon has fewer frames.
								icons.drawElement(CanvasState.graphics, icon,
										this.animator.frame >= icons.getAnimFrameCount(icon) ? 0 : this.animator.frame,
										this.screenX - 12, this.screenY - 27, 0);
							}
						}
					}
				}
			}
			break;
		case 7: {
			final GameObject vehicle = (PathUnit) this;
			// blinks while in phase 8
			if (vehicle.phase == 8 && (System.currentTimeMillis() & 0x100L) != 0L || vehicle.phase != 8) {
				vehicle.animator.renderer.setCurrentIndex(vehicle.extra);
				vehicle.animator.drawX = vehicle.screenX;
				vehicle.animator.drawY = vehicle.screenY;
				vehicle.animator.draw();
			}
			if (vehicle.hasPoolSprite()) {
				vehicle.drawPoolSprite();
			}
			break;
		}
		case 8: {
			int x = this.screenX;
			int y = this.screenY;
			switch (this.params[1]) {
			case 0:
				// fade in at the start and fade out at the end
				if (this.params[2] < 256) {
					this.animator.alpha = this.params[2];
					break;
				}
				if (this.params[2] + 256 >= 5000) {
					this.animator.alpha = 5000 - this.params[2];
					break;
				}
				this.animator.alpha = -1;
				break;
			case 1:
				this.animator.alpha = -1;
				// Within 324 of the target, the draw point is pulled against the velocity by
				// |sin(quarterTurn - angle)|, where the angle is timer * 256 / 1000.
				if (this.distanceTo(CanvasState.targetX, CanvasState.targetY) <= 324) {
					final int speedX = this.velX + 128 >> 8;
					final int angle = this.params[2] * 256 / 1000;
					int wave = CanvasState.sin(CanvasState.quarterTurn - angle);
					if (wave < 0) {
						wave = -wave;
					}
					final int speedY = this.velY + 128 >> 8;
					y = (-wave * speedY + 128 >> 8) + y;
					x += speedX * -wave + 128 >> 8;
				}
				break;
			case 3: {
				// The draw point circles the position while the radius shrinks as the charge
				// grows: params[2] = 1000 gives 12 - 6 = 6.
				final int angle = this.params[2] * 512 / 1000;
				final int radius = 12 - (this.params[2] * 12 / 2000 >= 0 ? this.params[2] * 12 / 2000 : 0);
				final int dx = CanvasState.sin(angle) * radius;
				y = (CanvasState.sin(CanvasState.quarterTurn - angle) * radius + 128 >> 8) + y;
				x += dx + 128 >> 8;
				break;
			}
			case 4:
				// Mode 4 starts its timer at 500, so alpha follows the countdown and stops at 0.
				this.animator.alpha = this.params[2] >= 0 ? this.params[2] : 0;
				break;
			default:
				break;
			}
			this.animator.drawX = x;
			this.animator.drawY = y;
			this.animator.draw();
			break;
		}
		case 9: {
			drawLabel(CanvasState.sprites[this.spriteIndex], this.frameNo, this.posX, this.posY, 0);
			// The fill is scaled to 37 pixels. The colour is chosen by the current value: full,
			// above half, above a third, or less. For example, 10 of 30 is not above 10, so it
			// takes the last colour.
			final int fill = CanvasState.scaleRatio(this.params[0], this.params[1], 37);
			if (this.params[0] == this.params[1]) {
				CanvasState.graphics.setColor(3403264);
			} else if (this.params[0] > this.params[1] / 2) {
				CanvasState.graphics.setColor(16768290);
			} else if (this.params[0] > this.params[1] / 3) {
				CanvasState.graphics.setColor(16746496);
			} else {
				CanvasState.graphics.setColor(13369344);
			}
			CanvasState.drawBar(CanvasState.graphics, this.screenX - 18, this.screenY, fill, 4);
			break;
		}
		case 10:
			if (this.animator != null) {
				this.animator.drawX = this.screenX;
				this.animator.drawY = this.screenY;
				this.animator.draw();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean isInteractive() {
		boolean result = true;
		switch (this.kind) {
		case 2:
		case 3:
			// A flying drop in phase 5 can no longer be tapped.
			if (this.phase == 5) {
				result = false;
			}
			break;
		case 6: {
			final GameObject target = this.currentTarget();
			final CityBuilding unit = this.currentBuilding();
			// A link is tappable only through a live target that CanvasState allows to be
			// selected, outside game states 1, 2 and 16, and not on a building with flag 32.
			if (target != null && target.isInteractive() && CanvasState.isSelectable(target)
					&& CanvasState.gameState != 1 && CanvasState.gameState != 2 && CanvasState.gameState != 16
					&& (unit == null || !unit.hasFlag(32))) {
				break;
			}
			result = false;
			break;
		}
		default:
			result = false;
			break;
		}
		return result;
	}

	final boolean updateVisibility(final boolean markOnEnter) {
		final boolean wasVisible = (this.flags & 1) != 0;
		// Bounds are recomputed only when bit 4 is clear and something could have moved them: the
		// camera, the object's velocity, a view change, a mode of 1 or 2, or no focus.
		if ((this.flags & 4) == 0 && (CanvasState.cameraMoving || this.velX != 0 || this.velY != 0
				|| CanvasState.viewChanged || CanvasState.viewResized || this.pendingMode == 2
				|| this.pendingMode == 1 || CanvasState.focusIndex == -1 && !CanvasState.cameraMoving)) {
			this.computeBounds(true, this.bounds);
			this.setFlag(4);
		}
		// When nothing forced a recompute, bit 2 copies the previous visibility before bit 4 is
		// set; after a recompute, bit 2 is left as it was.
		if ((this.flags & 4) == 0) {
			if (wasVisible) {
				this.flags |= 2;
			} else {
				this.flags &= ~2;
			}
			this.flags |= 4;
		}
		if (this.bounds == null) {
			this.flags &= ~1;
			this.flags &= ~2;
		} else if (this.bounds[0] <= 530 && this.bounds[0] + this.bounds[2] >= -50 && this.bounds[1] <= 370
				&& this.bounds[1] + this.bounds[3] >= -50) {
			this.flags |= 1;
		} else {
			this.flags &= ~1;
		}
		// markOnEnter marks occupancy once, on the step where the object becomes visible.
		if (markOnEnter && !wasVisible && (this.flags & 1) != 0) {
			this.markOccupancy();
		}
		return (this.flags & 1) != 0;
	}

	final void drawAnimatorAt(final int x, final int y) {
		// The animator must be non-null here; extra selects the renderer's current index.
		this.animator.renderer.setCurrentIndex(this.extra);
		this.animator.drawX = x;
		this.animator.drawY = y;
		this.animator.draw();
	}

	final void finishInit() {
		// reset clears the flags, so a new object always gets its bounds here.
		if ((this.flags & 4) == 0) {
			this.setFlag(4);
			this.computeBounds(true, this.bounds);
		}
	}

	public final void moveToward(final int x, final int y) {
		// Mode 1 sets a 4000 timer. The velocity points at (x, y) with magnitude 10 << 8 = 2560,
		// keeping the dx:dy ratio; a zero distance gives no motion.
		this.setMode(1);
		final int dx = x - this.posX;
		final int dy = y - this.posY;
		final int distance = CanvasState.sqrt(dx * dx + dy * dy, 24);
		this.velX = distance == 0 ? 0 : CanvasState.divide(dx * 10 << 8, distance);
		this.velY = distance != 0 ? CanvasState.divide(dy * 10 << 8, distance) : 0;
	}

	public final void snapToTile(final int x, final int y) {
		int offset;
		switch (this.kind) {
		case 0: {
			final CityBuilding building = (CityBuilding) this;
			// Buildings are moved up 28 pixels for each cell of bits[12] beyond the first: 3 cells
			// give -56.
			offset = -((building.typeInfo.bits[12] - 1 < 0 ? 0 : building.typeInfo.bits[12] - 1) * 28);
			break;
		}
		default:
			offset = 0;
			break;
		}
		final int worldX = fromLocalX(x);
		final int worldY = offset + y + AnimatedSprite.getScrollY(0);
		final int tileX = CanvasState.toTileX(worldX, worldY);
		final int tileY = CanvasState.toTileY(worldX, worldY);
		// The screen point becomes a world point, then a tile, and the object is set on that
		// tile's world point.
		this.posX = CanvasState.tileToWorldX(tileX, tileY);
		this.posY = CanvasState.tileToWorldY(tileX, tileY);
	}

	public final void launchTo(final int x, final int y) {
		this.setMode(5);
		this.velX = x - this.posX << 8;
		// The aim is the full offset in 8-bit fixed point, minus 196608 (768 << 8), so the shot
		// starts upward; mode 5 in update then adds gravity.
		this.velY = (y - this.posY << 8) - 196608;
	}

	@Override
	public void onTap() {
		// Taps go straight to kinds 2 and 3, and kind 6 passes them on to its target.
		switch (this.kind) {
		case 2: {
			this.activate();
			break;
		}
		case 3: {
			this.acquire();
			break;
		}
		case 6: {
			final GameObject target = this.currentTarget();
			if (target != null && CanvasState.isSelectable(target)) {
				target.onTap();
			}
			break;
		}
		default:
			break;
		}
	}

	void update(final int n) {
		// Flag 0x10 freezes the object entirely, animator included, until unfreeze clears it.
		if ((this.flags & 0x10) != 0x0) {
			return;
		}
		if (this.animator != null) {
			this.animator.advance(n);
		}
		switch (this.kind) {
		case 2: {
			this.advance(n);
			break;
		}
		case 3: {
			this.advance(n);
			break;
		}
		case 4: {
			if (this.velX != 0 || this.velY != 0) {
				// Moving effects keep their fine position in params[1..2] so sub-pixel motion adds
				// up.
				final int n2 = CanvasState.scaleByTime(this.velX, n);
				final int n3 = CanvasState.scaleByTime(this.velY, n);
				this.params[1] += n2;
				this.params[2] += n3;
				this.setScreenPos(this.params[1], this.params[2]);
			}
			// A lifetime effect ends when its countdown reaches 0; any other ends when its
			// animation finishes, unless flag 0x20 holds it.
			if (this.params[0] > 0) {
				this.params[0] -= n;
				if (this.params[0] <= 0) {
					CanvasState.removeEffect(this.slot);
				}
			} else if (this.animator.isFinished() && (this.flags & 0x20) == 0x0) {
				CanvasState.removeEffect(this.slot);
			}
			break;
		}
		case 5: {
			if (this.params[0] != 0) {
				// Each offset steps toward the sign of its target; an axis with a zero target
				// passes the end test at once.
				final int n6 = (this.params[0] < 0) ? -1 : 1;
				this.params[2] += n6 * CanvasState.scaleByTime(7680, n);
			}
			if (this.params[1] != 0) {
				final int n9 = (this.params[1] < 0) ? -1 : 1;
				this.params[3] += n9 * CanvasState.scaleByTime(7680, n);
			}
			if (((this.params[2] < 0) ? (-this.params[2]) : this.params[2]) >= ((this.params[0] < 0) ? (-this.params[0]) : this.params[0])
					&& ((this.params[3] < 0) ? (-this.params[3])
							: this.params[3]) >= ((this.params[1] < 0) ? (-this.params[1])
							: this.params[1])) {
				CanvasState.removeEffect(this.slot);
				// Releasing the stacking anchor lets the next label start at its own y.
				if (GameObject.lastSpawned == this) {
					GameObject.lastSpawned = null;
					GameObject.lastSpawnY = 0;
				}
			}
			break;
		}
		case 8: {
			switch (this.params[1]) {
			case 0: {
				if ((this.params[2] -= n) <= 0) {
					CanvasState.removePower(this.slot);
				}
				break;
			}
			case 1: {
				// The object flies while out of range. Once near, it stops and calls
				// onPickupReached if its timer has run out; otherwise its velocity is re-aimed at
				// the target each step.
				this.params[2] -= n;
				if (!this.isNear(CanvasState.targetX, CanvasState.targetY)) {
					this.posX = (this.posX << 8) + CanvasState.scaled(this.velX, n) + 128 >> 8;
					this.posY = (this.posY << 8) + CanvasState.scaled(this.velY, n) + 128 >> 8;
				}
				if (this.isNear(CanvasState.targetX, CanvasState.targetY)) {
					if (this.params[2] <= 0) {
						CanvasState.onPickupReached();
						this.velX = 0;
						this.velY = 0;
					} else {
						this.velX = CanvasState.targetX - this.posX << 8;
						this.velY = CanvasState.targetY - this.posY << 8;
					}
				}
				break;
			}
			case 2: {
				// From setMode(2) the timer starts at 3000, so expiry comes 8000 ms later; with
				// infiniteTime it starts at Integer.MAX_VALUE.
				if ((this.params[2] -= n) <= -5000) {
					CanvasState.onTimerExpired();
				}
				break;
			}
			case 3: {
				// While the power is active the charge grows and is kept non-negative; otherwise
				// it drains toward the -5000 expiry.
				if (CanvasState.powerActive()) {
					this.params[2] += CanvasState.powerStep(n);
					this.params[2] = ((this.params[2] < 0) ? 0 : this.params[2]);
				} else {
					this.params[2] += CanvasState.powerStep(-n);
				}
				if (this.params[2] <= -5000) {
					CanvasState.onTimerExpired();
				}
				break;
			}
			case 4: {
				this.params[2] -= n;
				// Moves with the velocity from scatterFrom and is removed after its 500 ms timer
				// or on leaving the map.
				this.posX = (this.posX << 8) + CanvasState.scaleByTime(this.velX, n) + 128 >> 8;
				this.posY = (this.posY << 8) + CanvasState.scaleByTime(this.velY, n) + 128 >> 8;
				if (!CanvasState.isInsideMap(this.posX, this.posY) || this.params[2] <= 0) {
					CanvasState.removePower(this.slot);
				}
				break;
			}
			case 5: {
				// falls under gravity until it leaves the view
				this.velY += CanvasState.scaleByTime(393216, n);
				this.posX = (this.posX << 8) + CanvasState.scaleByTime(this.velX, n) + 128 >> 8;
				this.posY = (this.posY << 8) + CanvasState.scaleByTime(this.velY, n) + 128 >> 8;
				if (this.rangeTo(CanvasState.player) <= 576 || this.screenX < 0 || this.screenY > 320) {
					CanvasState.removePower(this.slot);
				}
				break;
			}
			default: {
				break;
			}
			}
			break;
		}
		case 10: {
			// Phase 0 moves to 1 and phases 2 and 3 move to 4 when their animation ends, and phase
			// 4 then removes the bubble. Phase 1 waits for finishPhase.
			switch (this.phase) {
			case 0: {
				if (this.animator == null || this.animator.isFinished()) {
					this.setPhase(1);
				}
				break;
			}
			case 2:
			case 3: {
				if (this.animator == null || this.animator.isFinished()) {
					this.setPhase(4);
				}
				break;
			}
			case 4: {
				if (this.animator == null || this.animator.isFinished()) {
					CanvasState.removeBubble(this.slot);
				}
				break;
			}
			}
			break;
		}
		}
	}

	public void onEvent(final int[] array) {
	}

	public final boolean hasPoolSprite() {
		// Needs a filled pool entry and links. If links is the player's pending command, the
		// player must also have a path.
		return this.poolIndex >= 0 && GameObject.animPool != null && GameObject.animPool[this.poolIndex] != null
				&& GameObject.animPool[this.poolIndex][0] != null && this.links != null
				&& (this.links != CanvasState.player.pendingCommand || CanvasState.player.hasPath());
	}

	public final boolean isNear(final int x, final int y) {
		return this.distanceTo(x, y) <= 324;
	}

	final boolean isIconRow() {
		return this.animRow == 14;
	}

	public final boolean isCharging() {
		return this.params[1] == 3;
	}

	/**
	 * Maps the charge from the range -5000..bits[26] onto 0..n-1. For bits[26] = 5000, params[2] =
	 * 0 and n = 10, this gives 5000 * 10 / 10000 = 5.
	 */
	public final int chargeStep(final int n) {
		final UnitType definition = CanvasState.getDefinition(16, this.params[0]);
		final int charge = this.params[2] + 5000;
		int step = charge * n / (definition.bits[26] + 5000);
		if (step >= n - 1) {
			step = n - 1;
		}
		return step >= 0 ? step : 0;
	}

	public final boolean isFullyCharged() {
		final UnitType definition = CanvasState.getDefinition(16, this.params[0]);
		return this.isCharging() && this.params[2] >= definition.bits[26];
	}

	/**
	 * Kinds 1 and 7 report 1; every other kind reports 0.
	 */
	final int mobility() {
		switch (this.kind) {
		case 1:
		case 7:
			return 1;
		default:
			return 0;
		}
	}

	public void onSignal(final int n) {
	}

	public final void placeAt(final int posX, final int posY) {
		// Mode 3 starts the charge at 0 before the object is placed.
		this.setMode(3);
		this.posX = posX;
		this.posY = posY;
	}

	final void attach(final int sprite, final int row, final int loop, final boolean restart) {
		// A missing sprite or negative row leaves the current animator untouched.
		if (CanvasState.sprites[sprite] != null && row >= 0) {
			this.playAnimation(row, loop);
			if (restart) {
				this.animator.rewind();
			}
		}
	}

	final void finishPhase(final boolean z) {
		// Style 1 goes straight to phase 4; others go to phase 3 or 2, and update moves both on to
		// 4.
		if (this.params[0] == 1) {
			this.setPhase(4);
		} else if (z) {
			this.setPhase(3);
		} else {
			this.setPhase(2);
		}
	}

	public final boolean activate() {
		boolean rewarded;
		// The phase check makes this run once: it sets phase 5, so later calls return false. Only
		// non-product objects apply the reward and show a label 50 pixels above.
		if (this.phase < 4) {
			if (!this.isProduct()) {
				rewarded = this.applyReward();
				CanvasState.notifyEvent(13, this);
				final int textId = pickupTextId(this.params[0], this.params[1] >= 0);
				if (textId >= 0 && !CanvasState.isCutscene()) {
					spawnMarker(this.posX, this.posY - 50, textId, this.params[1], CanvasState.fontSprite(0), 0, 3, -30);
				}
			} else {
				rewarded = false;
			}
			// Zeroed velocities make advance aim the phase-5 flight on its next step.
			this.phase = 5;
			this.velY = 0;
			this.velX = 0;
			int effect;
			if (this.isProduct()) {
				effect = 23;
			} else {
				effect = animIdFor(this.params[0]);
			}
			if (effect >= 0) {
				CanvasState.playSound(effect, false);
			}
		} else {
			rewarded = false;
		}
		return rewarded;
	}

	public final void scatterFrom(final int x, final int y) {
		// Mode 4 gives 500 ms. The speed is 20 << 8 away from (x, y); objects at that exact point
		// get a random direction within ±128.
		this.setMode(4);
		int dx = this.posX - x;
		int dy = this.posY - y;
		if (dx == 0 && dy == 0) {
			dx = CanvasState.randomRange(-128, 128);
			dy = CanvasState.randomRange(-128, 128);
		}
		final int distance = CanvasState.sqrt(dx * dx + dy * dy, 24);
		this.velX = distance == 0 ? 0 : CanvasState.divide(dx * 20 << 8, distance);
		this.velY = distance != 0 ? CanvasState.divide(dy * 20 << 8, distance) : 0;
	}

	public final boolean applyReward() {
		boolean applied = true;
		// Only types 0..8 add to a stat; other types return false.
		if (this.params[0] >= 0 && this.params[0] < 9) {
			CanvasState.addStat(this.params[0], this.params[1]);
			CanvasState.trackPickup(this.params[0]);
		} else {
			applied = false;
		}
		return applied;
	}

	public final void drawPoolSprite() {
		if (this.poolIndex >= 0 && GameObject.animPool[this.poolIndex] != null) {
			final AnimatedSprite sprite = GameObject.animPool[this.poolIndex][0];
			sprite.drawX = this.screenX;
			// The pool sprite is drawn 14 pixels below the object's screen position.
			sprite.drawY = this.screenY + 14;
			GameObject.animPool[this.poolIndex][0].draw();
		}
	}

	final void unfreeze() {
		this.flags &= ~0x10;
	}

	public final UnitType acquire() {
		UnitType unitType = null;
		// acquire runs activate and then grants the matching unit, once per object thanks to the
		// phase check.
		if (this.phase < 4) {
			this.activate();
			unitType = this.claimMatchingUnit();
		}
		return unitType;
	}

	public final UnitType claimMatchingUnit() {
		final UnitType[] units = CanvasState.getDefinitions(12);
		UnitType found = null;
		// Takes the first kind-12 definition whose bits[4] equals params[0] and grants one of it;
		// with no match, nothing is granted and null is returned.
		for (int i = 0; i < units.length; ++i) {
			if (units[i] != null && productIdOf(units[i]) == this.params[0]) {
				found = units[i];
				break;
			}
		}
		if (found != null) {
			CanvasState.grantUnit(found, 1);
			CanvasState.notifyUnitEvent(13, found);
		}
		return found;
	}

	public final int chargeLevel() {
		final UnitType definition = CanvasState.getDefinition(16, this.params[0]);
		final int charge = this.params[2];
		// Scales the charge to 0..255: half of bits[26] gives 128.
		int level = (charge << 8) / definition.bits[26];
		if (level >= 255) {
			level = 255;
		}
		return level >= 0 ? level : 0;
	}

	public final int distanceTo(final int x, final int y) {
		return CanvasState.distance(this.posX, this.posY, x, y);
	}

	public final void draw() {
		this.draw(false);
	}

	final boolean isTalkRow() {
		switch (this.animRow) {
		case 3:
		case 6:
		case 14:
		case 15:
			return true;
		default:
			return false;
		}
	}

	public final void changeMode(final int mode) {
		// Occupancy is marked when leaving mode 0 or 1 for another mode, or when going from 2 or 3
		// into 0 or 1. Going from 2 to 3 marks nothing.
		if (mode != this.pendingMode) {
			switch (this.pendingMode) {
			case 0:
			case 1:
				this.markOccupancy();
				break;
			case 2:
			case 3:
				if (mode == 0 || mode == 1) {
					this.markOccupancy();
				}
				break;
			default:
				break;
			}
		}
		this.pendingMode = mode;
	}

	final void updateScreenPos() {
		this.screenX = toLocalX(this.posX);
		this.screenY = this.posY - AnimatedSprite.getScrollY(0);
	}

	final void updateSortKey() {
		// The y is adjusted per kind first: building cell span, 14 for kinds 1, 4 and 7, and size
		// * 14 + 1 for bubbles.
		int y = this.posY;
		switch (this.kind) {
		case 0:
			y = ((CityBuilding) this).cellSpan() + y;
			break;
		case 1:
		case 4:
		case 7:
			y += 14;
			break;
		case 10:
			y = this.params[1] * 14 + 1 + y;
			break;
		default:
			break;
		}
		// Layer outranks y, and y outranks x, while both are below 1024. For layer 3, y 100 and x
		// 50: 3145728 + 102400 + 50 = 3248178.
		this.sortKey = (y << 10) + (this.layer << 20) + this.posX;
	}

	protected final void layoutFrames() {
		// Uses up to 6 part rectangles of the first frame as hit boxes. When the frame has no
		// parts, a single box is built from computeBounds without the screen shift.
		final int[][] rects = new int[6][4];
		SpriteRenderer renderer;
		if (this.animator == null) {
			renderer = this.spriteIndex >= 0 ? CanvasState.sprites[this.spriteIndex] : null;
		} else {
			renderer = this.animator.renderer;
		}
		int frame;
		int offsetY;
		if (this.animator == null && renderer != null) {
			frame = this.frameNo;
			offsetY = 0;
		} else if (this.animator != null) {
			int animation = this.animator.animationId;
			if (animation == -1) {
				animation = 0;
			}
			frame = renderer.getElementId(animation, 0);
			offsetY = renderer.getElementOffsetY(animation, 0);
		} else {
			frame = -1;
			offsetY = 0;
		}
		int count;
		if (frame >= 0) {
			count = renderer.partCount(frame);
			if (count > 0) {
				for (int i = 0; i < (count < rects.length ? count : rects.length); ++i) {
					renderer.getFrameBounds(frame, i, rects[i]);
					rects[i][1] += offsetY;
				}
			}
		} else {
			count = 0;
		}
		if (count > 0) {
			this.clearBoxes();
			for (int i = 0; i < (count < 6 ? count : 6); ++i) {
				final int[] rect = rects[i];
				this.addBox(rect[0], rect[1], rect[2], rect[3]);
			}
		} else {
			final int[] box = new int[4];
			this.computeBounds(false, box);
			this.resetWithBox(box[0], box[1], box[2], box[3]);
		}
	}

	public final void markOccupancy() {
		// Occupancy is marked only when an occupancy map exists and the object is visible;
		// updateVisibility(false) does not mark again, so there is no recursion.
		if (CanvasState.occupancy != null && this.updateVisibility(false)) {
			if (this.animator == null) {
				if (CanvasState.sprites[this.spriteIndex] != null) {
					CanvasState.markOccupied(CanvasState.sprites[this.spriteIndex], this.frameNo, this.posX, this.posY);
				}
			} else if (this.animator.renderer != null) {
				CanvasState.markOccupied(this.animator.renderer, this.animator.currentFrameId(), this.posX, this.posY);
			}
		}
	}

	final void freezeTimer() {
		this.params[2] = Integer.MIN_VALUE;
	}

	final void delayTimer() {
		this.params[2] = -1500;
	}

	final void despawn() {
		CanvasState.removeEffect(this.slot);
	}

	final void register() {
		this.slot = CanvasState.registerObject(this);
	}

	final void unregister() {
		CanvasState.unregisterObject(this.slot);
		this.slot = -1;
	}

	final void snapToParent() {
		final GameObject target = this.currentTarget();
		if (target != null) {
			// target.bounds[1] - target.screenY is the top of the target's box relative to its
			// position, so the marker sits at that top edge.
			this.followTarget(target.bounds[1] - target.screenY);
		}
	}

	protected final void reset() {
		// Leaves the object in no list and with no sprite. kind -1 and pendingMode -1 mark it as
		// not yet set up.
		this.params = null;
		this.animator = null;
		this.kind = -1;
		this.posX = 0;
		this.posY = 0;
		this.layer = 0;
		this.velX = 0;
		this.velY = 0;
		this.screenX = 0;
		this.screenY = 0;
		this.sortKey = 0;
		this.flags = 0;
		this.spriteIndex = -1;
		this.frameNo = -1;
		this.animRow = -1;
		this.extra = 0;
		this.pendingMode = -1;
		this.slot = -1;
		this.links = null;
		this.poolIndex = -1;
	}
}
