/*
 * A map unit that waits, walks to random or chase-chosen tiles along computed paths, reacts to
 * hits, and is removed when its time runs out or after defeat. update advances the animations and
 * runs the current state: 2 waits on a timer, 3 and 4 walk at different speeds, 6 shows an
 * indicator for a while, 7 plays a hit, and 8 then 9 end the unit. Within this class only
 * enterState stores state, after resetting timers, speed and path. Movement runs wanderTo, then
 * advancePath, then tryStepToward, and these share targetCell, velX/velY and the path id. GameCore
 * flag 0 picks the setup: with it, a template-driven timeLeft and a label; without it, a linked
 * indicator and a 300000 countdown that removes the unit.
 */
package com.solsatra.android.GAND.GloftOTSP.S800x480;

import java.lang.reflect.Array;

final class Chaser extends GameEntity
{

	int baseY;
	/**
	 * tryStepToward adds velocity times elapsed to these and reads them again after
	 * setScreenPosition.
	 */
	int baseX;
	private int stateTimer;
	/**
	 * Position of the current path node in the same units as x and y, or {-1,-1} when there is no
	 * target. Before a path's first node it holds the start point, so advancePath measures the
	 * first segment from there.
	 */
	private int[]           targetCell;
	/**
	 * Elapsed time gathered in state 8; at 2000 the unit enters state 9.
	 */
	private int             idleTicks;
	private int             pathId;
	private int             pathStep;
	private int             speed;
	/**
	 * Direction in 0–255; updateFrame splits it into four bands of 64.
	 */
	private int             heading;
	private GameEntity      indicator;
	/**
	 * With flag 0 it starts at values[22] and only damage lowers it. Without the flag it starts at
	 * 300000, and update subtracts elapsed time until the unit is released.
	 */
	private int             timeLeft;
	private GameEntity      timerIcon;
	UnitTemplate            stats;
	/**
	 * applyDamage never lets this drop below 1.
	 */
	private int             charge;

	public Chaser(int id, int col, int row, UnitTemplate stats)
	{
		this.reset();
		this.kind = 7;
		this.id = id;
		this.layer = 1;
		// Tile coordinates become screen coordinates shifted left by 8, the form setScreenPosition
		// takes here and in snapToTarget.
		this.setScreenPosition(GameCore.tileToX(col, row) << 8, GameCore.tileToY(col, row) << 8);
		this.stats = stats;
		this.spriteIndex = this.stats.values[3];
		this.frame = this.stats.values[5];
		this.tint = this.stats.values[6];
		this.attachAnimation(this.spriteIndex, this.frame, -1, true);
		this.setLayer(2);
		this.handle = GameCore.addEntity(this);
		this.updateBounds();
		this.buildSprites();
		// Marks the start tile; every later move unmarks the tile first and marks the new one
		// after.
		this.setOccupied(true);
		this.heading = 0;
		this.idleTicks = 0;
		this.pathId = -1;
		this.pathStep = -1;
		this.targetCell = new int[]{-1, -1};
		this.indicator = null;
		this.charge = this.stats.values[31];
		// State 0 has no case in update, so a unit started this way stays put until enterState or
		// applyDamage changes its state.
		if (GameCore.isFlagSet(0))
		{
			this.timeLeft = this.stats.values[22];
			this.timerIcon = GameEntity.createLabel(this.x, this.y, this.timeLeft);
			this.enterState(0);
			return;
		}

		// Without flag 0, an indicator with sprite 72 is linked and shown at offset values[33].
		this.indicator = GameEntity.createLinked(72, this);
		this.setIndicatorState(22, this.stats.values[33]);
		this.timeLeft = 300000;
		this.timerIcon = null;
		this.enterState(2);
	}

	/**
	 * A non-negative iconId shows the indicator. It is registered if its handle is negative,
	 * placed at offset from the parent and given frame iconId, with loop mode 1 only for sprite
	 * 29. A negative iconId unregisters it and clears its frame. Nothing happens when indicator is
	 * null.
	 */
	private void setIndicatorState(int iconId, int offset)
	{
		if (this.indicator != null)
		{
			if (iconId >= 0)
			{
				if (this.indicator.handle < 0)
				{
					this.indicator.registerSelf();
				}
				this.indicator.followParent(offset);
				int loopMode = this.indicator.spriteIndex == 29 ? 1 : -1;
				this.indicator.setFrame(iconId, loopMode);
				return;
			}

			if (this.indicator.handle >= 0)
			{
				this.indicator.unregisterSelf();
			}
			this.indicator.setFrame(-1, -1);
		}
	}

	private boolean hasPath()
	{
		return this.pathId >= 0;
	}

	/**
	 * Puts the unit exactly on targetCell, zeroes velocity, clears the target and marks the tile
	 * again.
	 */
	private void snapToTarget()
	{
		this.setScreenPosition(this.targetCell[0] << 8, this.targetCell[1] << 8);
		this.velY = 0;
		this.velX = 0;
		this.clearTarget();
		this.setOccupied(true);
	}

	/**
	 * Picks a destination and starts a path there, then enters nextState, or keeps the current
	 * state for -1. The unit falls back to state 2 in three cases: no valid tile is found, the
	 * tile is the current one, or canReach fails.
	 */
	private void wanderTo(int nextState)
	{
		// pick a free destination tile, trying up to 11 times
		int[] destination = null;
		for (int attempts = 10; attempts >= 0; --attempts)
		{
			int tileX = GameCore.tileX(this.x, this.y);
			int tileY = GameCore.tileY(this.x, this.y);
			int destX;
			int destY;
			if (GameCore.shouldChase(this))
			{
				GameCore.computeChaseTarget(this);
				int[] chaseTarget = GameCore.getChaseTarget();
				destX = chaseTarget[0];
				destY = chaseTarget[1];
			}
			else
			{
				// The offset from randomInt is pushed out by 2 on each side. Zero goes to -2, so
				// a random destination is never the unit's own row or column.
				int offsetX = GLLib.randomInt(-4, 5);
				int offsetY = GLLib.randomInt(-4, 5);
				if (offsetX > 0)
					offsetX += 2;
				else
					offsetX -= 2;
				if (offsetY > 0)
					offsetY += 2;
				else
					offsetY -= 2;
				destX = offsetX + tileX;
				destY = offsetY + tileY;
			}
			// A candidate must lie inside mapCols × mapRows and pass isAreaFlagged with mask 94 on
			// its single tile; a failed candidate uses up another attempt.
			if (destX >= 0 && destX < GameCore.mapCols && destY >= 0 && destY < GameCore.mapRows && !GameCore.isAreaFlagged(destX, destY, 1, 1, 94))
			{
				destination = new int[]{destX, destY};
				break;
			}
		}
		if (destination != null)
		{
			int destX = destination[0];
			int destY = destination[1];
			boolean moving;
			if (destX == GameCore.tileX(this.x, this.y) && destY == GameCore.tileY(this.x, this.y))
			{
				this.clearPath();
				moving = false;
			}
			else if (GameCore.canReach(GameCore.tileX(this.x, this.y), GameCore.tileY(this.x, this.y), destX, destY, 94))
			{
				// The tile is unmarked, the old path freed and targetCell set to the current point
				// before computePath, so the first segment runs from where the unit stands;
				// pathStep -1 makes advancePath read node 0.
				this.setOccupied(false);
				GameCore.freePath(this.pathId);
				this.targetCell[0] = this.x;
				this.targetCell[1] = this.y;
				this.pathId = GameCore.computePath();
				this.pathStep = -1;
				this.advancePath();
				moving = true;
			}
			else
			{
				moving = false;
			}
			if (moving)
			{
				if (nextState != -1)
				{
					this.enterState(nextState);
				}
				return;
			}
		}
		this.enterState(2);
	}

	/**
	 * Returns true once the last node is reached and the unit has snapped onto it.
	 */
	private boolean tryStepToward(int elapsed)
	{
		boolean arrived = false;
		this.setOccupied(false);
		// Moves from baseX/baseY by velocity times elapsed through GameCore.fixedMul; the tile is
		// unmarked first so the mark follows the unit.
		this.setScreenPosition(this.baseX + GameCore.fixedMul(this.velX, elapsed), this.baseY + GameCore.fixedMul(this.velY, elapsed));
		boolean[] reached = new boolean[]{false, false};
		// An axis counts as reached when the unit is on the target or has passed it in its
		// direction of travel, so overshooting a node within one frame still counts.
		if (this.x > this.targetCell[0] && this.velX > 0 || this.x < this.targetCell[0] && this.velX < 0 || this.x == this.targetCell[0])
			reached[0] = true;
		if (this.y > this.targetCell[1] && this.velY > 0 || this.y < this.targetCell[1] && this.velY < 0 || this.y == this.targetCell[1])
			reached[1] = true;
		// Read after the first setScreenPosition, so an axis not yet reached keeps the advanced
		// position and a reached axis is clamped onto the target.
		int newX = this.baseX;
		int newY = this.baseY;
		if (reached[0])
			newX = this.targetCell[0] << 8;
		if (reached[1])
			newY = this.targetCell[1] << 8;
		this.setScreenPosition(newX, newY);
		this.setOccupied(true);
		// With both axes there, the next node is loaded; the unit stops only when it has no path
		// or advancePath reports the end.
		if (reached[0] && reached[1])
		{
			if (!this.hasPath())
			{
				this.snapToTarget();
				this.clearPath();
				arrived = true;
			}
			else if (this.advancePath())
			{
				this.snapToTarget();
				this.clearPath();
				arrived = true;
			}
		}
		return arrived;
	}

	/**
	 * Undoes what the constructor set up: path, target, tile mark, entity handle, indicator and
	 * timer label.
	 */
	private void releaseResources()
	{
		this.clearPath();
		this.clearTarget();
		this.setOccupied(false);
		GameCore.removeEntity(this.handle);
		this.setIndicatorState(-1, 0);
		this.indicator = null;
		if (this.timerIcon != null)
		{
			GameCore.removeEffect(this.timerIcon.handle);
			this.timerIcon = null;
		}
	}

	/**
	 * The animation is values[5] plus a state offset plus heading*4/256. The offset is 0 for
	 * states 0 and 2, 4 for state 3, 8 for state 4, 12 for states 6 and 8, and 20 for state 7. For
	 * example, state 4 with heading 200 gives values[5] + 8 + 3.
	 */
	private void updateFrame()
	{
		int frameBase;
		int loopMode = 1;
		boolean forceRestart = false;
		switch (this.state)
		{
		case 0:
			frameBase = this.stats.values[5];
			loopMode = -1;
			break;
		case 2:
			frameBase = this.stats.values[5];
			loopMode = -1;
			break;
		case 4:
			frameBase = this.stats.values[5] + 8;
			loopMode = -1;
			break;
		case 6:
			frameBase = this.stats.values[5] + 12;
			loopMode = -1;
			break;
		case 8:
			frameBase = this.stats.values[5] + 12;
			forceRestart = true;
			loopMode = -1;
			break;
		case 7:
			frameBase = this.stats.values[5] + 20;
			forceRestart = true;
			break;
		case 3:
			frameBase = this.stats.values[5] + 4;
			loopMode = -1;
			break;
		default:
			loopMode = -1;
			frameBase = -1;
			break;
		}
		if (frameBase >= 0)
		{
			int animId = frameBase + (this.heading << 2) / 256;
			// Restarts only when the sequence changes or the state forces it (7 and 8), so
			// update's per-frame calls do not restart a running walk.
			if (this.anim != null && (this.anim.sequenceId != animId || forceRestart))
			{
				this.anim.setSequence(-1, -1);
				this.anim.setSequence(animId, loopMode);
			}
		}
	}

	private void clearTarget()
	{
		this.targetCell[1] = -1;
		this.targetCell[0] = -1;
	}

	/**
	 * Steps to the next path node and sets targetCell and velocity toward it; returns true when no
	 * node remains.
	 */
	private boolean advancePath()
	{
		boolean finished = false;
		short[] node = GameCore.getPathNode(this.pathId, ++this.pathStep);
		if (node == null)
		{
			finished = true;
		}
		else
		{
			int prevX = this.targetCell[0];
			int prevY = this.targetCell[1];
			this.targetCell[0] = GameCore.tileToX(node[0], node[1]);
			this.targetCell[1] = GameCore.tileToY(node[0], node[1]);
			int targetTileX = GameCore.tileX(this.targetCell[0], this.targetCell[1]);
			int targetTileY = GameCore.tileY(this.targetCell[0], this.targetCell[1]);
			int currentTileX = GameCore.tileX(this.x, this.y);
			int currentTileY = GameCore.tileY(this.x, this.y);
			// A node on the tile the unit already stands on is a segment of no length, left at the
			// next advance for the node after it; if it is the last node the path is complete.
			if (targetTileX == currentTileX && targetTileY == currentTileY)
			{
				if (GameCore.getPathNode(this.pathId, this.pathStep + 1) == null)
				{
					return true;
				}
			}
			// Segment length from the previous target point to the new one.
			int distance = GLLib.sqrt((this.targetCell[0] - prevX) * (this.targetCell[0] - prevX) + (this.targetCell[1] - prevY) * (this.targetCell[1] - prevY), 24);
			// rounded unit direction in fixed point, scaled by speed
			int newVelX = this.speed * (distance == 0 ? 0 : (int) (((long) (this.targetCell[0] - prevX << 8) << 8 << 1) / distance + 1L) >> 1);
			int newVelY = (distance == 0 ? 0 : (int) (((long) (this.targetCell[1] - prevY << 8) << 8 << 1) / distance + 1L) >> 1) * this.speed;
			// On a turn after the first segment, the unit is put on the previous node before
			// heading the new way. heading is then recomputed from the tile difference, and the
			// +32 centres each 64-wide band on its direction.
			if (this.pathStep > 0 && (this.velX != newVelX || this.velY != newVelY))
			{
				this.x = prevX;
				this.y = prevY;
				if (newVelX != 0 || newVelY != 0)
				{
					short nodeX = node[0];
					short nodeY = node[1];
					this.heading = GLLib.angle(nodeX - GameCore.tileX(this.x, this.y) << 8, nodeY - GameCore.tileY(this.x, this.y) << 8) + 32 & 0xff;
				}
			}
			this.velX = newVelX;
			this.velY = newVelY;
		}
		return finished;
	}

	/**
	 * Writes or clears mark 16 on the tile under the current position, so a mark must be cleared
	 * before x or y changes or it stays behind on the old tile.
	 */
	private void setOccupied(boolean occupied)
	{
		if (occupied)
		{
			GameCore.markArea(GameCore.tileX(this.x, this.y), GameCore.tileY(this.x, this.y), 1, 1, 16);
			return;
		}
		GameCore.unmarkArea(GameCore.tileX(this.x, this.y), GameCore.tileY(this.x, this.y), 1, 1, 16);
	}

	/**
	 * Lowers timeLeft by damage, floored at 0, and drains charge. At 0 the unit enters state 8 and
	 * the drain is all of its charge, doubled for source 1051 and tripled for 1054. Otherwise it
	 * enters state 7 and drains values[30]×4 for a source id of 0 or more, or
	 * values[30]×getDamageMultiplier for a negative one.
	 */
	public final void applyDamage(int damage, int sourceId)
	{
		this.timeLeft = this.timeLeft - damage > 0 ? this.timeLeft - damage : 0;
		int chargeCost = this.stats.values[30];
		// Row 0 carries {3, drain}; row 1 carries {2, 1} only on defeat and otherwise stays zero.
		int[][] effects = (int[][])Array.newInstance(Integer.TYPE, new int[]{2, 2});
		int drain;
		if (this.timeLeft <= 0)
		{
			this.enterState(8);
			drain = this.charge;
			switch (sourceId)
			{
			case 1051:
				drain <<= 1;
				break;
			case 1054:
				drain *= 3;
				break;
			}
			effects[1][0] = 2;
			effects[1][1] = 1;
		}
		else
		{
			this.enterState(7);
			if (sourceId >= 0)
			{
				drain = chargeCost << 2;
			}
			else
			{
				drain = chargeCost * GameCore.getDamageMultiplier();
			}
		}
		// With charge 10, values[30] 2 and source 5, a hit drains 8 and leaves 2; the next such
		// hit leaves max(1, -6) = 1.
		this.charge = 1 > this.charge - drain ? 1 : this.charge - drain;
		effects[0][0] = 3;
		effects[0][1] = drain;
		GameCore.reportDamage(this.stats, effects[0][1]);
		GameEntity.spawnGroup(this, effects, false);
	}

	/**
	 * Runs once per frame: animations and stateTimer advance first, then the current state acts,
	 * then the countdown and label are updated.
	 */
	@Override
	public final void update(int elapsed)
	{
		boolean shouldWander = true;
		this.anim.advanceFrame(elapsed);
		if (this.hasSlot())
		{
			GameEntity.slotPool[this.slot][0].advanceFrame(elapsed);
		}
		this.stateTimer -= elapsed;
		switch (this.state)
		{
		case 2:
			// Waits out the timer from enterState(2); without flag 0 it also waits while a tap
			// record is held in targetRef.
			if (this.stateTimer <= 0 && (GameCore.isFlagSet(0) || this.targetRef == null))
			{
				this.wanderTo(3);
			}
			break;
		case 4:
			// State 4 lasts at most 3000 after enterState; when that time is up, the walk is
			// dropped and the unit waits.
			if (this.stateTimer <= 0)
			{
				this.clearTarget();
				this.clearPath();
				this.enterState(2);
				break;
			}
			if (this.hasPath() || this.targetCell[0] >= 0 && this.x != this.targetCell[0] || this.targetCell[1] >= 0 && this.y != this.targetCell[1])
			{
				boolean arrived = this.tryStepToward(elapsed);
				this.updateFrame();
				int contact = GameCore.findContact(this);
				if (contact >= 0 && GameCore.canInteract(contact, this))
				{
					GameCore.interact(contact, this);
					shouldWander = false;
				}
				else if (!arrived)
				{
					shouldWander = false;
				}
			}
			// Arriving, or having nothing to walk to, starts a new wander that keeps state 4.
			if (shouldWander)
			{
				this.wanderTo(-1);
			}
			break;
		case 6:
			if (this.stateTimer <= 0)
			{
				this.setIndicatorState(-1, 0);
				this.wanderTo(4);
			}
			break;
		case 3:
			if (this.hasPath() || this.targetCell[0] >= 0 && this.x != this.targetCell[0] || this.targetCell[1] >= 0 && this.y != this.targetCell[1])
			{
				boolean arrived = this.tryStepToward(elapsed);

				this.updateFrame();
				int contact = GameCore.isFlagSet(0) ? GameCore.findContact(this) : -1;
				if (contact >= 0 && GameCore.canInteract(contact, this))
				{
					GameCore.interact(contact, this);
				}
				else if (arrived)
				{
					this.enterState(2);
				}
				else if (this.targetRef != null)
				{
					// A tap record set by onTap stops the walk on the end node of the current
					// segment.
					this.snapToTarget();
					this.clearPath();
					this.enterState(2);
				}
				if (!GameCore.isFlagSet(0))
				{
					this.indicator.followParent(this.stats.values[33]);
				}
			}
			break;
		case 7:
			if (this.anim.isFinished())
			{
				this.clearTarget();
				this.clearPath();
				this.wanderTo(4);
			}
			break;
		case 8:
			this.idleTicks += elapsed;
			if (this.idleTicks >= 2000)
			{
				this.enterState(9);
			}
			break;
		case 9:
			this.idleTicks = 0;
			break;
		}
		// Without flag 0 the countdown runs in every state and releases the unit when it ends.
		if (!GameCore.isFlagSet(0))
		{
			this.timeLeft -= elapsed;
			if (this.timeLeft <= 0)
			{
				this.releaseResources();
			}
		}
		if (this.timerIcon != null)
		{
			// The label shows timeLeft and follows the unit at an offset of 25 on y.
			this.timerIcon.data[0] = this.timeLeft;
			this.timerIcon.setPosition(this.x, this.y + 25);
		}
	}

	/**
	 * Forwards a hit to GameCore only with flag 0 or while item 1049 is held.
	 */
	@Override
	public final void onHit(int amount)
	{
		if (GameCore.isFlagSet(0) || GameCore.indexOfItem(1049) >= 0)
			GameCore.onUnitHit(amount, this.stats);
	}

	/**
	 * pathId -1 makes hasPath false, and pathStep -1 makes the next advancePath read node 0.
	 */
	public final void clearPath()
	{
		GameCore.freePath(this.pathId);
		this.pathId = -1;
		this.pathStep = -1;
	}

	@Override
	public final boolean isEnabled()
	{
		// The hit and defeated states report the unit as disabled.
		return this.state != 7 && this.state != 8;
	}

	@Override
	public final void onInteract()
	{
		if (GameCore.isFlagSet(0))
			GameCore.handleInteract(this);
	}

	@Override
	public final void onTaskDone(int[] info)
	{
		// Without item 1049, a message is shown, GameCore moves to state 17 and the tap record is
		// dropped; with the item, the unit is removed and flag 0 is set.
		if (GameCore.indexOfItem(1049) == -1)
		{
			GameCore.prepareDialog();
			GameCore.showMessage(GameCore.getTextId(12, 1049));
			GameCore.setState(17);
			this.targetRef = null;
			return;
		}
		this.releaseResources();
		GameCore.triggerFlag(0);
	}

	@Override
	public final void onTap()
	{
		// Works only without flag 0. It asks the player for an approach spot, and if there is one,
		// fills an action record aimed at this unit. The record holds the spot, 128 when this
		// unit's x is at or left of the spot's x (else 0), the kind, the handle, and the template
		// type and subtype. The record is kept in targetRef, and a slot is taken whose animation
		// update advances.
		if (!GameCore.isFlagSet(0))
		{
			MapUnit player = GameCore.player;
			int[] cell = player.findApproachSpot(this);
			if (cell != null)
			{
				int[] record = GameCore.newAction(player, GameCore.isFlagSet(0) ? 39 : 19);
				record[2] = cell[0];
				record[3] = cell[1];
				record[4] = this.x <= GameCore.tileToX(cell[0], cell[1]) ? 128 : 0;
				record[5] = this.kind;
				record[6] = this.handle;
				record[7] = 0;
				record[8] = 0;
				record[9] = 0;
				record[10] = this.stats.type;
				record[11] = this.stats.subtype;
				this.targetRef = record;
				this.slot = GameEntity.acquireSlot(this.kindClass());
			}
		}
	}

	/**
	 * Per-state setup runs before state is stored, and updateFrame runs last so the animation
	 * matches the new state.
	 */
	public final void enterState(int newState)
	{
		switch (newState)
		{
		case 2:
			this.clearTarget();
			this.clearPath();
			// The wait is drawn from values[28]*1000 up to values[29]*1000 + 1, so 2 and 5 give
			// 2000 to 5001.
			this.stateTimer = GLLib.randomInt(this.stats.values[28] * 1000, this.stats.values[29] * 1000 + 1);
			break;
		case 4:
			this.stateTimer = 3000;
			this.speed = this.stats.values[24];
			break;
		case 6:
			if (this.indicator == null)
			{
				this.indicator = GameEntity.createLinked(29, this);
			}
			this.setIndicatorState(3, this.stats.values[33]);
			this.clearTarget();
			this.clearPath();
			this.stateTimer = 2000;
			this.speed = this.stats.values[24];
			break;
		case 3:
			this.speed = this.stats.values[23];
			break;
		case 7:
			this.clearTarget();
			this.clearPath();
			break;
		case 8:
			this.clearTarget();
			this.clearPath();
			break;
		case 9:
			// State 9 removes the unit and reports the defeat to GameCore.
			this.releaseResources();
			GameCore.onUnitDefeated();
			break;
		}
		this.state = newState;
		this.updateFrame();
	}
}
