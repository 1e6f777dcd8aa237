/*
 * Places a unit on the tile map and, each frame, moves it along a computed path, runs a timed
 * action against a building, unit or chaser, and picks the animation sequence to show. tryMoveTo
 * gets a path handle, stepAlongPath aims the velocity at the next node, moveToward advances the
 * position and asks for the next node once both axes reach the current one, and resetPath snaps
 * the unit to the node and ends the walk. assignTask, assignTaskWithMode and startFollow fill an
 * action array from GameCore.newAction, using findApproachSpot to choose its tile; runTask then
 * counts elapsed time in slot 7 against the duration in slot 8 and applies the result. Units with
 * role 0 also drive a static cursor and scripted states; other roles can hold a job whose
 * deadline, once passed, removes the unit and spawns a building in its place. Tile occupancy is
 * unmarked before a walk and marked again on arrival.
 */
package com.solsatra.android.GAND.GloftOTSP.S800x480;

/**
 * Shares kind 1 with the kind checks in findApproachSpot and runTask, so other code finds these
 * units by that kind and their handle in GameCore.mapUnits.
 */
final class MapUnit extends GameEntity {
  /**
   * Building tied to the current job; setJob(null) gives it one unit of stock back and clears its
   * owner, and an expired job starts its decay.
   */
  Building jobOwner;
  /**
   * Set only when tryMoveTo runs while widenSearch is already on; resetPath clears both flags
   * together after such a move.
   */
  private boolean searchedWide;
  /**
   * Fixed-point origin that moveToward adds the scaled velocity to each frame.
   */
  int baseY;
  /**
   * Angle from 0 to 255; (heading << 2) / 256 turns it into a quarter index 0 to 3 that is added
   * to base sequence ids, e.g. heading 96 gives 384 / 256 = 1.
   */
  private int heading;
  UnitTemplate definition;
  /**
   * Action array owned by the task queue, or null when idle. Slots read here: 1 type, 2 and 3
   * target tile, 4 heading, 5 target kind, 6 target handle, 7 elapsed time, 8 duration, 9 mode
   * bits, 10 and 11 template type and subtype, 12 and 13 sound channel and sound id.
   */
  int[] pendingAction;
  /**
   * Selects behaviour: 0 drives the cursor, scripts and player callbacks, 1 and 2 get an overlay,
   * 3 wanders through moveVisitor.
   */
  int role;
  /**
   * Linked entity whose frame update() chooses; registered only while a frame is needed.
   */
  private GameEntity overlay;
  UnitTemplate jobDef;
  /**
   * Index of the path node being walked towards; -1 before the first stepAlongPath call.
   */
  private int pathStep;
  /**
   * Time at which the current job runs out; update() compares lastTime against it.
   */
  long deadline;
  /**
   * Heading before the last setHeading call; a mismatch makes update() re-apply the sequence.
   */
  private int prevHeading;
  /**
   * Turned on once a walk could only be planned with mask 0; from then on findApproachSpot
   * searches with the wide mask first.
   */
  private boolean widenSearch;
  /**
   * Template handed to the inventory by onTaskDone; while set, the overlay shows frame 8.
   */
  UnitTemplate pendingDef;
  long lastTime;
  /**
   * Path handle from GameCore.computePath, or -1 when no path is active; hasTarget tests only
   * this.
   */
  private int pathHandle;
  int lastCommand;
  /**
   * Starts at 5; a role 3 unit keeps calling moveVisitor while it is positive and removes itself
   * otherwise.
   */
  int patience;
  /**
   * Pixel position of the current path node, or -1 on both axes when the unit is not walking.
   */
  private int[] targetPos;
  int baseX;
  boolean dirty;
  /**
   * Static, so all units share one cursor; each role 0 unit built replaces it.
   */
  static LevelRenderer sharedCursor;

  public MapUnit(int id, int role, int posX, int posY, int[] spawnData) {
    pendingAction = null;
    reset();
    kind = 1;
    this.role = role;
    this.id = id;
    layer = 1;
    // Positions are snapped to a tile anchor and then shifted left by 8 into the fixed-point form
    // setScreenPosition expects.
    setScreenPosition(GameCore.snapX(posX, posY) << 8, GameCore.snapY(posX, posY) << 8);
    state = 0;
    pathHandle = -1;
    pathStep = -1;
    targetPos = (new int[]{-1, -1});
    // Template group 9 is looked up only when the spawn data gives a non-negative id in slot 4.
    definition = spawnData != null && spawnData[4] >= 0 ? GameCore.getTemplate(9, spawnData[4]) : null;
    // Sprite, frame and tint each take the template value when it is non-negative, else the
    // matching spawn field, else -1.
    spriteIndex = definition != null && definition.values[2] >= 0 ? definition.values[2] : spawnData == null ? -1 : spawnData[0];
    frame = definition != null && definition.values[5] >= 0 ? definition.values[5] : spawnData == null ? -1 : spawnData[2];
    tint = definition != null && definition.values[3] >= 0 ? definition.values[3] : spawnData == null ? -1 : spawnData[3];
    attachAnimation(spriteIndex, frame, -1, false);
    setLayer(2);
    updateBounds();
    // The handle returned here is what actions store in slot 6 and what removeEntity uses later.
    handle = GameCore.addEntity(this);
    setHeading(this.role == 0 ? 96 : 0);
    // Starting at -1 makes prevHeading differ from heading, so the first update() applies a
    // sequence.
    prevHeading = -1;
    lastTime = 0L;
    deadline = 0L;
    widenSearch = false;
    searchedWide = false;
    dirty = false;
    buildSprites();
    pendingDef = null;
    // In visit mode a unit whose template matches subtype 995 gets the current job straight away,
    // with no owning building.
    if (GameCore.visitMode && definition != null && definition.matchesSubtype(995))
      setJob(GameCore.getTemplate(14, GameCore.currentJobType), null);
    else
      jobDef = null;
    // Marks the spawn tile as occupied; tryMoveTo unmarks it before leaving.
    updateOccupancy(true);
    // Only roles 1 and 2 get an overlay, so every later overlay use checks for null.
    if ((this.role == 1 || this.role == 2) && overlay == null)
      overlay = GameEntity.createLinked(72, this);
    patience = 5;
    lastCommand = -1;
    if (this.role == 0)
      sharedCursor = new LevelRenderer();
  }

  /**
   * Advances to the next path node; with avoidBlocked a node flagged under mask 94 counts as the
   * end of the path, and on that end the path is freed and the unit snaps to the node it was
   * heading for.
   */
  private void stepAlongPath(boolean avoidBlocked) {
    short[] node = GameCore.getPathNode(pathHandle, ++pathStep);
    if (node != null && avoidBlocked && GameCore.isAreaFlagged(node[0], node[1], 1, 1, 94))
      node = null;
    if (node == null) {
      cancelTarget();
      resetPath();
    } else {
      // The old node position is the start of the new segment, so the delta below is measured node
      // to node, not from the unit's drifting position.
      int prevX = targetPos[0];
      int prevY = targetPos[1];
      targetPos[0] = GameCore.tileToX(node[0], node[1]);
      targetPos[1] = GameCore.tileToY(node[0], node[1]);
      // Length of the segment in pixels, used to normalise the step; a zero length, as when the
      // first node is the start tile, gives zero velocity.
      int distance = (GLLib.sqrt((((targetPos[0] - prevX) * (targetPos[0] - prevX)) + ((targetPos[1] - prevY) * (targetPos[1] - prevY))), 24));
      // Rounded fixed-point direction towards the next node, scaled by the walking speed
      int stepX = (distance == 0 ? 0 : ((int) ((((long) ((targetPos[0] - prevX) << 8) << 8) << 1) / (long) distance + 1L) >> 1) * 12);
      // Doubling, dividing, adding 1 and shifting right rounds to nearest: for a delta of 30 and a
      // distance of 50, (30 << 16) * 2 / 50 = 78643, plus 1 and shifted gives 39322, then times
      // 12.
      int stepY = (distance == 0 ? 0 : ((int) ((((long) ((targetPos[1] - prevY) << 8) << 8) << 1) / (long) distance + 1L) >> 1) * 12);
      // After the first node, a change of direction snaps the unit onto the previous node so error
      // from the last segment is not carried into the new one, and turns it to face the new node.
      if (pathStep > 0 && (velX != stepX || velY != stepY)) {
        setScreenPosition(prevX << 8, prevY << 8);
        if (stepX != 0 || stepY != 0)
          faceToward(node[0], node[1]);
      }
      // The velocity stays in force until moveToward sees both axes reach targetPos.
      velX = stepX;
      velY = stepY;
    }
  }

  /**
   * Books an action on another unit that has either a job (type 61) or a pending item (type -4); a
   * unit with neither gets no action.
   */
  void startFollow(MapUnit other) {
    int[] spot = findApproachSpot(other);
    if (spot != null) {
      int actionType = (other.jobDef != null ? 61 : other.pendingDef != null ? -4 : 0);
      if (actionType != 0) {
        int[] action = GameCore.newAction(this, actionType);
        action[2] = spot[0];
        action[3] = spot[1];
        // Heading 128 when the other unit is at or left of the approach tile, else 0, so the
        // walker faces it.
        action[4] = other.x <= GameCore.tileToX(spot[0], spot[1]) ? 128 : 0;
        action[5] = other.kind;
        action[6] = other.handle;
        action[7] = 0;
        action[8] = GameCore.getActionDuration(actionType);
        action[9] = 0;
        action[10] = other.definition.type;
        action[11] = other.definition.subtype;
        // Setting targetRef marks the other unit as booked; onTap ignores booked units.
        other.targetRef = action;
        other.slot = GameEntity.acquireSlot(other.kindClass());
        // The sound plays only while the task queue has entries.
        if (GameCore.taskQueue.count() > 0)
          GameCore.playSound(37, false);
      }
    }
  }

  /**
   * Maps a unit state to a base sequence and a loop count for anim.setSequence; -1 as the sequence
   * leaves the animation untouched. With addHeading the heading quarter is added, e.g. state 50 at
   * heading 200 gives 28 + 3 = 31.
   */
  private void setStateSequence(int forState, boolean addHeading, boolean restart) {
    int sequence;
    int loops;
    switch (forState) {
      case 0:
        sequence = 2;
        loops = -1;
        break;
      case 1:
        sequence = 16;
        loops = -1;
        break;
      default:
        sequence = -1;
        loops = -1;
        break;
      case 3:
        sequence = 0;
        loops = 1;
        break;
      case 4:
        sequence = 1;
        loops = 1;
        break;
      case 50:
        sequence = 28;
        loops = -1;
        break;
      case 53:
        sequence = 36;
        loops = 1;
        break;
      case 52:
        sequence = 60;
        loops = -1;
        break;
      case 51:
        sequence = 32;
        loops = 1;
        break;
      case 103:
        sequence = 84;
        loops = -1;
        break;
      case 100:
        sequence = 0;
        loops = -1;
        break;
      case 101:
        sequence = 104;
        loops = 1;
        break;
      case 102:
        sequence = 108;
        loops = 1;
        break;
      case 7:
        sequence = 2;
        loops = -1;
        break;
      case 2:
        sequence = 2;
        loops = -1;
        break;
    }
    if (sequence >= 0) {
      if (addHeading)
        sequence += (heading << 2) / 256;
      // Setting sequence -1 first forces the animation to start over even when the new sequence
      // equals the current one.
      if (restart)
        anim.setSequence(-1, -1);
      anim.setSequence(sequence, loops);
    }
  }

  /**
   * Moves by velocity times dt from the base position, then treats each axis as reached when it is
   * equal to the node or has passed it in the direction of travel, e.g. velX > 0, node at 100 and
   * x at 103.
   */
  private void moveToward(boolean avoidBlocked, int dt) {
    setScreenPosition(baseX + GameCore.fixedMul(velX, dt), baseY + GameCore.fixedMul(velY, dt));
    boolean[] reached = {false, false};
    if (x > targetPos[0] && velX > 0 || x < targetPos[0] && velX < 0 || x == targetPos[0])
      reached[0] = true;
    if (y > targetPos[1] && velY > 0 || y < targetPos[1] && velY < 0 || y == targetPos[1])
      reached[1] = true;
    // With a path still active the next node is taken; without one the unit snaps to targetPos and
    // the walk ends.
    if (reached[0] && reached[1]) {
      if (hasTarget()) {
        stepAlongPath(avoidBlocked);
        // Only role 0 reports each node step to GameCore.
        if (role == 0)
          GameCore.onPlayerStep(dt);
      } else
        resetPath();
    }
  }

  /**
   * Looks for an open, reachable tile in the row just below the footprint (top + height), starting
   * at the middle column and trying right then left out to half the width. For left 10 and width 4
   * the order is 12, 12, 13, 11, 14 (outside, skipped), 10. Returns null when nothing fits.
   */
  private int[] findOpenSpotX(int left, int top, int width, int height, boolean fromEdge, boolean wide) {
    int range = width / 2;
    if (range == 0)
      range = 1;
    int center = left + (width >> 1);
    int[] spot = new int[2];
    // fromEdge searches around the footprint's left column only: that column first, then one
    // column to each side.
    if (fromEdge) {
      center = left;
      range = 1;
    }
    // Mask 94 includes the occupancy bits written by updateOccupancy; the wide search checks only
    // bit 4.
    int mask = 94;
    if (wide)
      mask = 4;
    // Role 0 drops bit 0x40, its own occupancy bit, so its own mark and that of any other role 0
    // unit do not block the search.
    if (!wide && role == 0)
      mask &= ~0x40;
    boolean found = false;
    if (!fromEdge) {
      int row = top + height;
      // Blocked flags are read once per column; isWalkable then checks that a path from the unit's
      // tile exists.
      boolean[] open = new boolean[width];
      for (int offset = 0; offset < width; offset++) {
        if (!GameCore.isTileBlocked(left + offset, row, mask))
          open[offset] = true;
        else
          open[offset] = false;
      }
      // Offset 0 tests the middle column on both branches; the bounds checks skip columns that
      // fall outside the footprint.
      for (int offset = 0; offset < range + 1; offset++) {
        if (center + offset < left || center + offset >= left + width
            || !open[center + offset - left] || !isWalkable(center + offset, row, mask)) {
          if (center - offset >= left && center - offset < left + width
              && open[center - offset - left] && isWalkable(center - offset, row, mask)) {
            spot[0] = center - offset;
            spot[1] = row;
            found = true;
            break;
          }
        } else {
          spot[0] = center + offset;
          spot[1] = row;
          found = true;
          break;
        }
      }
    } else {
      if (!GameCore.isTileBlocked(center, top + height, mask) && isWalkable(center, top + height, mask)) {
        spot[0] = center;
        spot[1] = top + height;
        found = true;
      } else {
        // Unlike the middle search, the edge search has no footprint bounds, so left - 1 can be
        // chosen.
        for (int offset = 1; offset <= range; offset++) {
          if (!GameCore.isTileBlocked(center - offset, top + height, mask)
              && isWalkable(center - offset, top + height, mask)) {
            spot[0] = center - offset;
            spot[1] = top + height;
            found = true;
            break;
          }
          if (!GameCore.isTileBlocked(center + offset, top + height, mask)
              && isWalkable(center + offset, top + height, mask)) {
            spot[0] = offset + center;
            spot[1] = top + height;
            found = true;
            break;
          }
        }
      }
    }
    return found ? spot : null;
  }

  /**
   * Same search as findOpenSpotX turned sideways: it scans the column just right of the footprint
   * (left + width), starting at the middle row and trying below then above out to half the height.
   */
  private int[] findOpenSpotY(int left, int top, int width, int height, boolean fromEdge, boolean wide) {
    int range = height / 2;
    if (range == 0)
      range = 1;
    int center = top + (height >> 1);
    int[] spot = new int[2];
    if (fromEdge) {
      center = top;
      range = 1;
    }
    int mask = 94;
    if (wide)
      mask = 4;
    if (!wide && role == 0)
      mask &= ~0x40;
    boolean found = false;
    if (!fromEdge) {
      int column = left + width;
      boolean[] open = new boolean[height];
      for (int offset = 0; offset < height; offset++) {
        if (!GameCore.isTileBlocked(column, top + offset, mask))
          open[offset] = true;
        else
          open[offset] = false;
      }
      for (int offset = 0; offset < range + 1; offset++) {
        if (center + offset < top || center + offset >= top + height
            || !open[center + offset - top] || !isWalkable(column, center + offset, mask)) {
          if (center - offset >= top && center - offset < top + height
              && open[center - offset - top] && isWalkable(column, center - offset, mask)) {
            spot[0] = column;
            spot[1] = center - offset;
            found = true;
            break;
          }
        } else {
          spot[0] = column;
          spot[1] = center + offset;
          found = true;
          break;
        }
      }
    } else {
      if (!GameCore.isTileBlocked(left + width, center, mask) && isWalkable(left + width, center, mask)) {
        spot[0] = left + width;
        spot[1] = center;
        found = true;
      } else {
        for (int offset = 1; offset <= range; offset++) {
          if (!GameCore.isTileBlocked(left + width, center - offset, mask)
              && isWalkable(left + width, center - offset, mask)) {
            spot[0] = left + width;
            spot[1] = center - offset;
            found = true;
            break;
          }
          if (!GameCore.isTileBlocked(left + width, center + offset, mask)
              && isWalkable(left + width, center + offset, mask)) {
            spot[0] = left + width;
            spot[1] = offset + center;
            found = true;
            break;
          }
        }
      }
    }
    return found ? spot : null;
  }

  /**
   * Picks the sequence for role 0 and role 3 units: 4 while a path is active, 0 when idle,
   * otherwise one per action type; the heading quarter is added at the end.
   */
  private void updateAnimation(int dt) {
    int sequence = 4;
    if (pathHandle < 0) {
      if (hasAction()) {
        switch (role) {
          case 0:
          default:
            if (hasAction()) {
              switch (pendingAction[1]) {
                case -10:
                  sequence = 116;
                  break;
                case -9:
                  // Type -9 switches sequence halfway through: with duration 1000 and 400 elapsed,
                  // 800 < 1000 gives 120, at 500 or more it gives 124.
                  sequence = pendingAction[7] << 1 < pendingAction[8] ? 120 : 124;
                  break;
                case -4:
                case 61:
                case 62:
                case 63:
                  sequence = 0;
                  break;
                case 3:
                  sequence = 68;
                  break;
                case 28:
                  sequence = 64;
                  break;
                case 11: {
                  // Slot 6 holds the building's handle, which indexes GameCore.buildings.
                  Building building = GameCore.buildings[pendingAction[6]];
                  if (building.subtype == 3)
                    sequence = 8;
                  else if (building.subtype == 0)
                    sequence = 48;
                  else
                    sequence = -1;
                  break;
                }
                case 6: {
                  Building building = GameCore.buildings[pendingAction[6]];
                  // Uses 48 instead of 12 once the building is gone or its lifeState is 2.
                  sequence = (building != null && building.lifeState != 2 ? 12 : 48);
                  break;
                }
                case 87:
                  sequence = 112;
                  break;
                case 59:
                  sequence = 88;
                  break;
                case 7:
                  sequence = 8;
                  break;
                case 60:
                  sequence = 96;
                  break;
                case 9:
                  sequence = (!GameCore.visitMode && !GameCore.isReadOnly() ? 76 : 72);
                  break;
                case 31:
                  sequence = 80;
                  break;
                case 8:
                  sequence = 76;
                  break;
                // Type 1 keeps the walking sequence 4 set above.
                case 1:
                  break;
                case 39:
                  sequence = 24;
                  break;
                case 46:
                  sequence = 16;
                  break;
                case 56:
                  sequence = 8;
                  break;
                case 5:
                  sequence = 44;
                  break;
                case 10:
                  sequence = 40;
                  break;
                default:
                  sequence = -1;
                  break;
              }
            } else
              sequence = -1;
            break;
          case 3:
            if (hasAction()) {
              switch (pendingAction[1]) {
                case 5:
                  sequence = 20;
                  break;
                case 10:
                  sequence = 16;
                  break;
                case 6:
                  sequence = 12;
                  break;
                case 1:
                  break;
                case 9:
                  sequence = 28;
                  break;
                case 8:
                  sequence = 28;
                  break;
                case 31:
                  sequence = 32;
                  break;
                default:
                  sequence = -1;
                  break;
              }
            } else
              sequence = -1;
        }
      } else
        sequence = 0;
    }
    anim.setSequence(sequence + (heading << 2) / 256, -1);
    anim.advanceFrame(dt);
    // The shared cursor animates in step with the role 0 unit.
    if (role == 0)
      sharedCursor.advanceFrame(dt);
  }

  /**
   * Runs one frame of the pending action. The target is looked up by kind and handle; when it is
   * gone, or a building's status is neither -1 nor -4, elapsed is set to the duration so the
   * action ends this frame with no effect. On the first frame it starts the sound and clears the
   * target's slot sprites; when elapsed reaches the duration it applies the result to the target
   * and clears the action.
   */
  private void runTask(int dt) {
    int popCost = 0;
    GameEntity target = null;
    switch (pendingAction[5]) {
      case 0:
        target = GameCore.buildings[pendingAction[6]];
        if (target == null) {
          pendingAction[7] = pendingAction[8];
          target = null;
        } else if (((Building) target).getStatus() != -1 && ((Building) target).getStatus() != -4) {
          pendingAction[7] = pendingAction[8];
          target = null;
        }
        break;
      case 7:
        target = GameCore.chasers[pendingAction[6]];
        if (target == null) {
          pendingAction[7] = pendingAction[8];
          target = null;
        }
        break;
      case 1:
        target = GameCore.mapUnits[pendingAction[6]];
        if (target == null) {
          pendingAction[7] = pendingAction[8];
          target = null;
        }
        break;
      default:
        target = null;
        break;
    }
    if (target != null)
      setHeading(pendingAction[4]);
    // Elapsed 0 only occurs on the first frame, because dt is added right after this block.
    if (pendingAction[7] == 0) {
      int[] action = pendingAction;
      int sound = -1;
      boolean looping;
      switch (action[1]) {
        case 5:
          sound = 13;
          looping = false;
          break;
        case 10:
          sound = 12;
          looping = false;
          break;
        case 6:
          sound = 26;
          looping = false;
          break;
        case 28:
          sound = 64;
          looping = false;
          break;
        case 31:
          sound = 36;
          looping = false;
          break;
        case 60:
          looping = true;
          break;
        case 8:
          sound = 33;
          looping = false;
          break;
        case 9:
          sound = 66;
          looping = false;
          break;
        case 59:
          sound = 21;
          looping = false;
          break;
        case 11: {
          Building building = GameCore.buildings[action[6]];
          if (building != null && building.subtype == 3) {
            sound = 11;
            looping = false;
          } else if (building != null && building.subtype == 0) {
            sound = 13;
            looping = false;
          } else
            looping = true;
          break;
        }
        case 7: {
          Building building = GameCore.buildings[action[6]];
          if (building != null && building.subtype == 3) {
            sound = 11;
            looping = false;
          } else
            looping = true;
          break;
        }
        case 56: {
          Building building = GameCore.buildings[action[6]];
          if (building != null && building.subtype == 3) {
            sound = 11;
            looping = false;
          } else
            looping = true;
          break;
        }
        default:
          looping = true;
          break;
      }
      if (sound >= 0) {
        int channel = GameCore.playSound(sound, looping);
        if (channel >= 0) {
          // The channel and sound id are kept in the action so they can be found through it later.
          action[12] = channel;
          action[13] = sound;
        }
      }
      GameEntity actionTarget = GameCore.getActionTarget(action);
      // Empties the target's slot sprite list so the new action starts without old entries.
      if (actionTarget != null && actionTarget.slot >= 0) {
        int slotIndex = actionTarget.slot;
        if (GameEntity.slotPool != null && slotIndex >= 0) {
          for (int index = 0; index < GameEntity.slotPool[slotIndex].length; index++)
            GameEntity.slotPool[slotIndex][index] = null;
        }
      }
      switch (action[1]) {
        case 5:
        case 10:
        case 59: {
          Building building = GameCore.buildings[action[6]];
          // For types 5, 10 and 59 a category 4 building moves to its next stage as the action
          // starts, not when it ends.
          if (building != null && building.category == 4)
            building.finishStage();
          break;
        }
      }
    }
    pendingAction[7] += dt;
    if (pendingAction[7] >= pendingAction[8]) {
      if (target != null) {
        // Template saved in slots 10 and 11 when the action was made, e.g. the vehicle for type
        // 28.
        UnitTemplate template = (GameCore.getTemplate(pendingAction[10], pendingAction[11]));
        // Actions 11 and 28 complete their target themselves
        boolean finished = false;
        // Stays 1 except for type 4 buildings under actions 5 and 7, where onHit is sent only when
        // data[0] is 1 or less.
        int notify = 1;
        switch (pendingAction[1]) {
          case 5:
            if (((Building) target).def.type == 4)
              notify = ((Building) target).data[0] <= 1 ? 1 : 0;
            break;
          case 7:
            // Mode bit 0x1, copied into slot 9 by assignTaskWithMode, hands over the building's
            // item; otherwise pending rewards are applied.
            if ((pendingAction[9] & 0x1) != 0)
              GameCore.addItem(((Building) target).def, 1);
            else if (((Building) target).hasPendingRewards())
              ((Building) target).applyRewards();
            if (((Building) target).def.type == 4)
              notify = ((Building) target).data[0] <= 1 ? 1 : 0;
            break;
          case 11:
            if (target != null) {
              // Flag 0x400 is used up instead of returning the item; flag 0x800 adds one item to
              // the inventory and is then cleared.
              if ((((Building) target).buildingFlags & 0x400) != 0)
                ((Building) target).buildingFlags &= ~0x400;
              else
                GameCore.returnItem(template);
              if ((((Building) target).buildingFlags & 0x800) != 0) {
                ((Building) target).buildingFlags &= ~0x800;
                GameCore.addItem(template, 1);
              }
            }
            GameCore.notifyEntity(10, target);
            target.targetRef = null;
            target.onHit(pendingAction[1]);
            ((Building) target).buildingFlags &= ~0x10;
            finished = true;
            break;
          case 28:
            target.onTaskDone(pendingAction);
            if (target != null) {
              if ((((Building) target).buildingFlags & 0x400) == 0)
                GameCore.returnItem(template);
              else
                ((Building) target).buildingFlags &= ~0x400;
            }
            if (target.kind == 0 && ((Building) target).visitor != null)
              ((Building) target).visitor.onHit(pendingAction[1]);
            finished = true;
            break;
          default:
            break;
        }
        // Common finish for every type except 11 and 28: the population cost is read before
        // onTaskDone runs, onHit goes out only for role 0 when notify allows it, and the building
        // menu opens unless a role 0 unit acts in read-only mode.
        if (!finished) {
          if (target.kind == 0)
            popCost = ((Building) target).getPopCost();
          target.onTaskDone(pendingAction);
          if (role == 0 && notify != 0)
            target.onHit(pendingAction[1]);
          if (target.kind == 0 && (role != 0 || !GameCore.isReadOnly()))
            ((Building) target).triggerMenu(pendingAction[1]);
        }
        int actionType = pendingAction[1];
        GameCore.onActionDone(actionType);
        // In the tutorial, a finished action on a building with a population cost opens menu
        // action 7 while counter 7 is zero or less.
        if (GameCore.isTutorial() && target.kind == 0 && !GameCore.isReadOnly() && popCost > 0 && GameCore.getCounter(7) <= 0)
          Building.handleMenuAction(7);
      }
      // The action is cleared whether or not a target was found, so a lost target cannot leave the
      // unit stuck.
      clearAction();
    }
  }

  /**
   * Removes the unit from the map: clears its tile mark, takes the overlay off screen, and drops
   * the entity by handle.
   */
  private void releaseTarget() {
    drawSelf();
    updateOccupancy(false);
    if (overlay != null) {
      if (overlay.handle >= 0)
        overlay.unregisterSelf();
      overlay.setFrame(-1, -1);
    }
    overlay = null;
    GameCore.removeEntity(handle);
  }

  /**
   * Ends a walk by snapping onto targetPos, stopping, clearing the target and marking the arrival
   * tile as occupied. The path handle is not freed here; it is already -1 by the time this runs.
   */
  private void resetPath() {
    setScreenPosition(targetPos[0] << 8, targetPos[1] << 8);
    velY = 0;
    velX = 0;
    targetPos[0] = targetPos[1] = -1;
    updateOccupancy(true);
    // The wide flags are reset only after a walk that began with widenSearch already set, so one
    // fallback walk keeps the wide search for the next planning.
    if (searchedWide) {
      widenSearch = false;
      searchedWide = false;
    }
    if (role == 1)
      state = 0;
    if (role == 0)
      GameCore.onPlayerArrived();
    else if (GameCore.questStep == 1 && definition != null) {
      switch (definition.subtype) {
        case 1031: {
          Building.createFromDef(id, x, y, 3, 108, 0);
          GameCore.removeEntity(handle);
          GameCore.questUnits[3] = null;
          break;
        }
        case 1030:
          Building.createFromDef(id, x, y, 4, 119, 1).setFrame(1, -1);
          GameCore.removeEntity(handle);
          GameCore.questUnits[2] = null;
          break;
      }
    }
  }

  private void clearAction() {
    pendingAction = null;
    // Asks GameCore to refresh after the action ends.
    GameCore.refresh(10);
  }

  /**
   * True when GameCore finds a route from the unit's current tile to the given tile under the
   * mask.
   */
  private boolean isWalkable(int tileX, int tileY, int mask) {
    return GameCore.canReach(GameCore.tileX(x, y), GameCore.tileY(x, y), tileX, tileY, mask);
  }

  /**
   * Icon -100 means the building has no action; the item bookkeeping of runTask's type 11 then
   * runs at once, with no walk. Otherwise the action gets the approach tile, facing, building
   * handle and a duration that depends on the icon.
   */
  public final void assignTask(Building building) {
    int icon = building.getIconIndex();
    if (icon != -100) {
      int[] spot = findApproachSpot(building);
      int[] action = GameCore.newAction(this, icon);
      action[2] = spot[0];
      action[3] = spot[1];
      action[4] = building.x <= GameCore.tileToX(spot[0], spot[1]) ? 128 : 0;
      action[5] = 0;
      action[6] = building.handle;
      action[7] = 0;
      action[8] = building.getActionDuration(icon);
      action[10] = building.def.type;
      action[11] = building.def.subtype;
      building.targetRef = action;
      building.slot = GameEntity.acquireSlot(building.kindClass());
    } else {
      if ((building.buildingFlags & 0x400) != 0)
        building.buildingFlags &= ~0x400;
      else
        GameCore.returnItem(building.def);
      if ((building.buildingFlags & 0x800) != 0) {
        building.buildingFlags &= ~0x800;
        GameCore.addItem(building.def, 1);
      }
      building.onHit(11);
    }
  }

  /**
   * Like assignTask but keeps the mode in slot 9. Without mode bit 0x2 the icon is changed first:
   * 7 becomes -6 when rewards are pending, and 60, 87, -10 and -9 become -8. Icons 0 and -100 make
   * no action.
   */
  public final void assignTaskWithMode(Building building, int mode) {
    int[] spot = findApproachSpot(building);
    if (spot != null) {
      int icon = building.getActionIcon();
      if (icon != -100 && icon != 0) {
        if ((mode & 0x2) == 0) {
          if (icon == 7) {
            if (building.hasPendingRewards())
              icon = -6;
          } else if (icon == 60 || icon == 87 || icon == -10 || icon == -9)
            icon = -8;
        }
        int[] action = GameCore.newAction(this, icon);
        action[2] = spot[0];
        action[3] = spot[1];
        action[4] = building.x <= GameCore.tileToX(spot[0], spot[1]) ? 128 : 0;
        action[5] = 0;
        action[6] = building.handle;
        action[7] = 0;
        // The duration comes from the icon after the changes above.
        action[8] = building.getActionDuration(icon);
        action[9] = mode;
        // Action 28 records the template of the vehicle to park instead of this building.
        if (building.getActionIcon() == 28) {
          action[10] = GameCore.currentTarget.type;
          action[11] = GameCore.currentTarget.subtype;
        } else {
          action[10] = building.def.type;
          action[11] = building.def.subtype;
        }
        building.targetRef = action;
        building.slot = GameEntity.acquireSlot(building.kindClass());
        if (GameCore.taskQueue.count() > 0)
          GameCore.playSound(38, false);
      }
    }
  }

  /**
   * A null template ends the current job, if any: the unit enters state 4, its owner gets one unit
   * of stock back and it leaves the worker list. A template starts a job in state 3 that lasts
   * values[12] minutes, e.g. 30 gives 1,800,000 ms.
   */
  public final void setJob(UnitTemplate template, Building owner) {
    if (template == null) {
      if (jobDef != null) {
        state = 4;
        jobDef = null;
        lastTime = deadline = 0L;
        if (jobOwner != null) {
          jobOwner.adjustStock(1);
          jobOwner.setOwner(null);
          jobOwner = null;
        }
        GameCore.removeWorker(this);
      }
    } else {
      state = 3;
      jobDef = template;
      lastTime = GameCore.currentTime();
      deadline = GameCore.timeAfter(jobDef.values[12] * 60000);
      jobOwner = owner;
      // Jobs matching the current job type are not added to the worker list.
      if (!template.matchesSubtype(GameCore.currentJobType))
        GameCore.addWorker(this);
    }
  }

  /**
   * Adding 32 rotates the angle by half a quarter before masking to 0 to 255, so the quarter index
   * is centred on each direction: angle 40 becomes 72, quarter 1.
   */
  public final void faceToward(int tileX, int tileY) {
    setHeading(GLLib.angle((tileX - GameCore.tileX(x, y)) << 8, (tileY - GameCore.tileY(x, y)) << 8) + 32
               & 0xff);
  }

  /**
   * When the tile has none of the flags in 0x5e, queues a type 1 action on it and returns true;
   * otherwise it returns false and queues nothing.
   */
  public final boolean tryClaimTile(int tileX, int tileY) {
    boolean claimed = true;
    if ((GameCore.getTileFlags(tileX, tileY) & 0x5e) == 0) {
      int[] action = GameCore.newAction(this, 1);
      action[2] = tileX;
      action[3] = tileY;
    } else
      claimed = false;
    return claimed;
  }

  /**
   * Returns false and cancels any path when the tile is the unit's own. The normal mask is tried
   * first and mask 0 as a fallback, which turns widenSearch on; once it is on, mask 0 is used
   * straight away and searchedWide is recorded.
   */
  public final boolean tryMoveTo(int tileX, int tileY) {
    boolean moved = true;
    if (tileX == GameCore.tileX(x, y) && tileY == GameCore.tileY(x, y)) {
      cancelTarget();
      moved = false;
    } else {
      boolean reachable;
      if (widenSearch) {
        searchedWide = true;
        reachable = isWalkable(tileX, tileY, 0);
      } else {
        reachable = isWalkable(tileX, tileY, 94);
        if (!reachable) {
          widenSearch = true;
          reachable = isWalkable(tileX, tileY, 0);
        }
      }
      if (reachable) {
        updateOccupancy(false);
        GameCore.freePath(pathHandle);
        // The start node is the snapped current position, so stepAlongPath measures the first
        // segment from where the unit stands.
        targetPos[0] = GameCore.snapX(x, y);
        targetPos[1] = GameCore.snapY(x, y);
        pathHandle = GameCore.computePath();
        pathStep = -1;
        // pathStep goes from -1 to 0 here, and pathStep 0 skips the snap and turn in
        // stepAlongPath.
        stepAlongPath(false);
        sharedCursor.setSprite(GameCore.sprites[94]);
        // Setting sequence -1 before 88 restarts the cursor animation at each new move.
        sharedCursor.setSequence(-1, 1);
        sharedCursor.setSequence(88, -1);
      } else
        moved = false;
    }
    return moved;
  }

  /**
   * Picks the tile a unit walks to before acting on an entity. Both scores take the same queue
   * count, so the spot below wins whenever it exists and the side spot is used only when the spot
   * below is missing. If neither is found, the search is repeated with the wide mask, then the row
   * above is tried, and last of all the unit's own tile is returned, so the result is never null.
   */
  public final int[] findApproachSpot(GameEntity entity) {
    int left = -1;
    int top = -1;
    int width = -1;
    int height = -1;
    boolean fromEdge = false;
    if (entity.kind == 0) {
      Building building = (Building) entity;
      left = GameCore.tileX(building.x, building.y);
      top = GameCore.tileY(building.x, building.y);
      // Buildings use values[13] as width in tiles and values[12] as height.
      width = building.def.values[13];
      height = building.def.values[12];
      switch (building.getActionIcon()) {
        case 5:
        case 10:
        case 53:
        case 59:
          // These action icons approach from the footprint's edge instead of its middle.
          fromEdge = true;
          break;
        default:
          fromEdge = false;
          break;
      }
    } else if (entity.kind == 1) {
      MapUnit unit = (MapUnit) entity;
      left = GameCore.tileX(unit.x, unit.y);
      top = GameCore.tileY(unit.x, unit.y);
      width = 1;
      height = 1;
    } else if (entity.kind == 7) {
      Chaser chaser = (Chaser) entity;
      left = GameCore.tileX(chaser.x, chaser.y);
      top = GameCore.tileY(chaser.x, chaser.y);
      width = 1;
      height = 1;
    }
    int scoreBelow = 2147483647;
    int scoreSide = 2147483647;
    int[] spot = findOpenSpotX(left, top, width, height, fromEdge, widenSearch);
    if (spot != null)
      scoreBelow = GameCore.taskQueue.count();
    int[] sideSpot = findOpenSpotY(left, top, width, height, fromEdge, widenSearch);
    if (sideSpot != null)
      scoreSide = GameCore.taskQueue.count();
    if (spot == null && sideSpot == null) {
      spot = findOpenSpotX(left, top, width, height, fromEdge, true);
      if (spot != null)
        scoreBelow = GameCore.taskQueue.count();
      sideSpot = findOpenSpotY(left, top, width, height, fromEdge, true);
      if (sideSpot != null)
        scoreSide = GameCore.taskQueue.count();
    }
    if (scoreBelow > scoreSide)
      spot = sideSpot;
    if (spot == null) {
      // Try the row above, first with the current mask, then with the wide one
      boolean wide = widenSearch;
      while (true) {
        int range = width / 2;
        if (range == 0)
          range = 1;
        int center = left + (width >> 1);
        spot = new int[2];
        int mask = 94;
        if (wide)
          mask = 4;
        if (!wide && role == 0)
          mask &= ~0x40;
        int row = top - 1;
        boolean[] open = new boolean[width];
        for (int offset = 0; offset < width; offset++) {
          if (!GameCore.isTileBlocked(left + offset, row, mask))
            open[offset] = true;
          else
            open[offset] = false;
        }
        boolean found = false;
        // Here the right-hand tile is checked before the left at each offset, and fromEdge is not
        // used.
        for (int offset = 0; offset < range + 1; offset++) {
          if (center + offset >= left && center + offset < left + width && open[center + offset - left]
              && isWalkable(center + offset, row, mask)) {
            spot[0] = center + offset;
            spot[1] = row;
            found = true;
            break;
          }
          if (center - offset >= left && center - offset < left + width && open[center - offset - left]
              && isWalkable(center - offset, row, mask)) {
            spot[0] = center - offset;
            spot[1] = row;
            found = true;
            break;
          }
        }
        if (found)
          break;
        if (wide) {
          spot = null;
          break;
        }
        wide = true;
      }
    }
    if (spot == null)
      spot = (new int[]{GameCore.tileX(x, y), GameCore.tileY(x, y)});
    return spot;
  }

  /**
   * Per-frame driver. Role 0 either runs scripted state changes by scriptPhase or walks, acts and
   * animates; other roles check their job deadline first, then walk, act or wander, and choose
   * sequence and overlay frame.
   */
  @Override
  public final void update(int dt) {
    if (role == 0) {
      if (GameCore.isScripted()) {
        if (GameCore.scriptPhase == 0) {
          anim.advanceFrame(dt);
          switch (state) {
            case 1:
              // Walking goes on while a path exists or the unit has not yet reached targetPos, so
              // a cancelled path still finishes its current segment.
              if (hasTarget() || (targetPos[0] >= 0 && x != targetPos[0])
                  || (targetPos[1] >= 0 && y != targetPos[1])) {
                moveToward(true, dt);
                setStateSequence(state, false, false);
                sharedCursor.advanceFrame(dt);
              } else
                setUnitState(0);
              break;
            case 3:
              if (anim.isFinished()) {
                // State 3 plays once, then goes to state 4 when a follow-up exists, otherwise to
                // idle.
                if (GameCore.hasFollowUp())
                  setUnitState(4);
                else
                  setUnitState(0);
              }
              break;
            case 4:
              if (anim.isFinished())
                setUnitState(0);
              break;
            default:
              break;
          }
        } else if (GameCore.scriptPhase == 1) {
          anim.advanceFrame(dt);
          switch (state) {
            case 53:
              if (anim.isFinished())
                setUnitState(50);
              break;
            case 51:
              if (anim.isFinished()) {
                setUnitState(50);
                // Refocuses the view on the stored focus point once the state 51 animation ends.
                GameCore.focusOn(GameCore.focusX, GameCore.focusY);
              }
              break;
            default:
              break;
          }
        } else if (GameCore.scriptPhase == 2) {
          anim.advanceFrame(dt);
          switch (state) {
            case 101:
              if (anim.isFinished())
                setUnitState(102);
              break;
            case 102:
              if (anim.isFinished())
                setUnitState(100);
              break;
            default:
              break;
          }
        }
      } else {
        if (hasTarget() || (targetPos[0] >= 0 && x != targetPos[0])
            || (targetPos[1] >= 0 && y != targetPos[1]))
          moveToward(false, dt);
        else if (hasAction())
          runTask(dt);
        updateAnimation(dt);
      }
    } else {
      boolean retired = false;
      // Units that got the visit-mode job in the constructor skip the deadline check.
      if (jobDef != null && (!GameCore.visitMode || definition == null
                             || !definition.matchesSubtype(995))) {
        lastTime = GameCore.currentTime();
        if (lastTime >= deadline) {
          retired = true;
          if (jobOwner != null)
            jobOwner.startDecay();
          int rewardId = -1;
          // The reward id is drawn from one of two random ranges, depending on which subtype list
          // contains this unit's subtype; it stays -1 if neither does.
          for (int index = 0; index < GameCore.firstRewardSubtypes.length; index++) {
            if (definition.subtype == GameCore.firstRewardSubtypes[index]) {
              rewardId = GLLib.randomInt(14633, 14648);
              break;
            }
          }
          if (rewardId == -1) {
            for (int index = 0; index < GameCore.secondRewardSubtypes.length; index++) {
              if (definition.subtype == GameCore.secondRewardSubtypes[index]) {
                rewardId = GLLib.randomInt(14648, 14663);
                break;
              }
            }
          }
          // Whole days of the clock value, which setStats receives with the job value and a random
          // bonus id.
          int day = (int) (GameCore.currentTime() / 86400000L);
          int jobValue = jobDef.values[5];
          int bonusId = GLLib.randomInt(2156, 2165);
          // The unit is removed before the drop position is chosen; if its tile is blocked under
          // mask 95 the nearest free tile is used, and when none exists no building is made.
          releaseTarget();
          int dropX = x;
          int dropY = y;
          if (GameCore.isTileBlocked(GameCore.tileX(x, y), GameCore.tileY(x, y), 95)) {
            int[] freeTile = GameCore.findFreeTile(getTileInfo(), 95);
            if (freeTile != null) {
              dropX = GameCore.tileToX(freeTile[0], freeTile[1]);
              dropY = GameCore.tileToY(freeTile[0], freeTile[1]);
            } else
              dropX = dropY = -1;
          }
          if (dropX > 0 && dropY > 0) {
            Building building = (Building.createFromDef(id, dropX, dropY, 3, 1293, 0));
            building.setStats(rewardId, day, jobValue, bonusId);
          }
          GameCore.removeWorker(this);
          GameCore.playSound(62, false);
        }
      }
      if (!retired) {
        if (pathHandle >= 0 || (targetPos[0] >= 0 && x != targetPos[0])
            || (targetPos[1] >= 0 && y != targetPos[1])) {
          // Roles other than 0 set state here, 1 while walking and 2 while acting, and the
          // sequence below follows that state.
          state = 1;
          moveToward(false, dt);
        } else if (hasAction()) {
          state = 2;
          runTask(dt);
        } else if (role == 3) {
          if (patience > 0)
            GameCore.moveVisitor(this);
          else
            releaseTarget();
        }
        if (role != 3) {
          int overlayFrame = -1;
          if (pendingDef != null)
            overlayFrame = 8;
          if (anim != null) {
            anim.advanceFrame(dt);
            // State 4 returns to idle when its animation ends or effects are off; outside visit
            // mode it loops 2 times, so it can finish.
            if (state == 4 && (anim.isFinished() || !GameCore.effectsEnabled()))
              state = 0;
            int sequence = -1;
            int loops = -1;
            if (definition == null) {
              switch (state) {
                case 0:
                  sequence = 0;
                  loops = -1;
                  break;
                case 1:
                  sequence = 4;
                  loops = -1;
                  break;
                default:
                  sequence = -1;
                  loops = -1;
                  break;
              }
            } else {
              switch (state) {
                case 0:
                  sequence = definition.values[5];
                  loops = -1;
                  break;
                case 1:
                  sequence = definition.values[6];
                  loops = -1;
                  break;
                case 3:
                  sequence = definition.values[7];
                  // The job overlay shows frame 7 for a listed worker or the current job type,
                  // else frame 16.
                  if (GameCore.isWorkerListed(this)
                      || jobDef.matchesSubtype(GameCore.currentJobType))
                    overlayFrame = 7;
                  else
                    overlayFrame = 16;
                  loops = -1;
                  break;
                case 4:
                  sequence = definition.values[8];
                  if (!GameCore.visitMode)
                    loops = 2;
                  else
                    loops = -1;
                  break;
                default:
                  sequence = -1;
                  loops = -1;
                  break;
              }
            }
            if (sequence >= 0) {
              // The sequence is set again only when the base id differs from the current id or the
              // heading has changed.
              if (sequence != anim.sequenceId || heading != prevHeading)
                anim.setSequence(sequence + (heading << 2) / 256, loops);
            }
            if (overlay != null) {
              // The overlay is registered when it has a frame to show and unregistered when it has
              // none.
              if (overlayFrame >= 0) {
                if (overlay.handle < 0)
                  overlay.registerSelf();
                overlay.alignToParent();
                overlay.setFrame(overlayFrame, -1);
              } else if (overlay.handle >= 0)
                overlay.unregisterSelf();
            }
          }
        } else
          updateAnimation(dt);
        // Each sprite in the unit's slot list advances with the unit.
        if (hasSlot()) {
          for (int index = 0; index < GameEntity.slotPool[slot].length; index++) {
            if (GameEntity.slotPool[slot][index] != null)
              GameEntity.slotPool[slot][index].advanceFrame(dt);
          }
        }
      }
    }
    if (overlay != null)
      overlay.alignToParent();
  }

  /**
   * State 2 alone restarts its sequence; states not listed get the heading quarter added, and
   * state 50 first faces heading 0, so it always uses base 28.
   */
  public final void setUnitState(int newState) {
    boolean restart = true;
    boolean addHeading = false;
    switch (newState) {
      case 0:
        restart = false;
        break;
      case 2:
        break;
      case 3:
        restart = false;
        break;
      case 4:
        restart = false;
        break;
      case 7:
        restart = false;
        break;
      case 50:
        setHeading(0);
        // falls through
      default:
        restart = false;
        addHeading = true;
        break;
    }
    state = newState;
    setStateSequence(state, addHeading, restart);
  }

  public final void setHeading(int newHeading) {
    prevHeading = heading;
    heading = newHeading;
  }

  /**
   * True when the position is inside the map and its tile has none of the flags in 0x5e.
   */
  public final boolean isClear() {
    return (GameCore.isInsideMap(x, y)
            && (GameCore.getTileFlags(GameCore.tileX(x, y), GameCore.tileY(x, y)) & 0x5e) == 0);
  }

  public final void draw() {
    if (spriteIndex != 127)
      GameEntity.drawLabel(GameCore.sprites[84], 0, x, y, 0);
    // In view mode 2 the selected unit gets an outline whose color shows whether isClear holds.
    if (GameCore.viewMode == 2 && GameCore.selectedUnit == this) {
      int color = 65280;
      if (!isClear())
        color = 16711680;
      GameCore.outlineArea(x, y, 1, 1, color);
    }
    if (anim != null && frame >= 0) {
      anim.offsetX = screenX;
      anim.offsetY = screenY;
      // The tint is used as the animation's page override.
      anim.pageOverride = tint;
      anim.render();
    } else if (spriteIndex >= 0)
      GameEntity.drawLabel(GameCore.sprites[spriteIndex], altFrame, screenX, screenY, 0);
    else {
      GLLib.graphics.setColor(12648430);
      // Placeholder box 64 wide and 96 tall, centred on the anchor horizontally and standing on
      // it.
      int left = screenX - 32;
      int top = screenY - 96;
      GLLib.fillRect(GLLib.graphics, left, top, 64, 96);
    }
    if (hasSlot())
      updateSlotSprite();
  }

  /**
   * Tile index at the unit's position, passed to findFreeTile when a retired unit needs a drop
   * tile.
   */
  public final int getTileInfo() {
    return GameCore.tileIndexAt(x, y);
  }

  public final boolean hasTarget() {
    return pathHandle >= 0;
  }

  /**
   * Frees only the path; targetPos and velocity are kept, so callers that test targetPos keep
   * walking to the current node.
   */
  public final void cancelTarget() {
    GameCore.freePath(pathHandle);
    pathStep = -1;
    pathHandle = -1;
  }

  public final boolean hasAction() {
    return pendingAction != null;
  }

  /**
   * Removes the pending action from the queue and clears it.
   */
  public final void resumeAction() {
    releaseAction(pendingAction);
  }

  @Override
  public final boolean isEnabled() {
    // Roles 0 and 3 report as disabled.
    return role != 0 && role != 3;
  }

  @Override
  public final void onTap() {
    // Only on-screen units not booked by an action are added to the overlay layer, and only when
    // they have a job or a pending item.
    if (GameCore.isOnScreen(this)) {
      if (targetRef == null) {
        if (jobDef != null)
          GameCore.overlayLayer.addUnit(this);
        else if (pendingDef != null)
          GameCore.overlayLayer.addUnit(this);
      }
    }
  }

  @Override
  public final void onTaskDone(int[] action) {
    GameCore.notifyEntity(23, this);
    if (jobDef != null) {
      GameCore.selectedWorker = this;
      GameCore.setScreen(2);
      GameCore.setSubScreen(6);
      GameCore.removeWorker(this);
    } else if (pendingDef != null) {
      GameCore.addItem(pendingDef, 1);
      pendingDef = null;
    }
    targetRef = null;
    if (GameCore.taskQueue.count() <= 0)
      GameCore.playSound(37, false);
  }

  public final void releaseAction(int[] action) {
    GameCore.removeAction(action);
    // The own action is cleared only when it is the same array that was removed.
    if (action == pendingAction)
      clearAction();
  }

  /**
   * Marks or clears one tile under the unit; role 0 uses bit 64, which the approach search leaves
   * out for role 0, and other roles use bit 8.
   */
  public final void updateOccupancy(boolean occupy) {
    int mask = 8;
    if (role == 0)
      mask = 64;
    if (occupy)
      GameCore.markArea(GameCore.tileX(x, y), GameCore.tileY(x, y), 1, 1, mask);
    else
      GameCore.unmarkArea(GameCore.tileX(x, y), GameCore.tileY(x, y), 1, 1, mask);
  }
}
