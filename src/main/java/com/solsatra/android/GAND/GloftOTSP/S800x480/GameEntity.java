/*
 * Models several kinds of map object in one class, and the kind field selects the branch taken in
 * create, update, render, isEnabled and onTap. Kinds 2 and 3 are dropped pickups that arc, rest
 * and then fly off screen; 4 are animated effects, 5 drifting text, 6 markers tied to a parent, 8
 * timed items, 9 a value bar and 10 staged bar animations, while kinds 0, 1 and 7 are cast to
 * Building, MapUnit and Chaser. Static factories take an id from allocateId, pack their arguments
 * into a params array and pass it to create, which fills the fields and the kind-specific data
 * array and, for most kinds, registers the entity with a GameCore list and keeps the returned
 * handle. Each tick, update advances the animation and per-kind timers and removes finished
 * entities through that handle, and render first recomputes screen coordinates from the camera.
 * entityFlags caches bounds and visibility state, and the static lastLabel and lastY stack
 * successive text labels.
 */
package com.solsatra.android.GAND.GloftOTSP.S800x480;

import java.lang.reflect.Array;

class GameEntity extends CollisionBoxes {
   /**
    * Next id to hand out; allocateId returns the current value and then increments it, and
    * resetIdCounter puts it back to 9999.
    */
   static int nextId = 9999;
   /**
    * Incremented each time setFrame has to create a new animation renderer for an entity.
    */
   static int ownedCount = 0;
   /**
    * Horizontal spread speed per difficulty tier (0 to 2), multiplied in assignSlots by each
    * entity's distance from the middle of its group.
    */
   private static int[] speedTable = new int[]{100, 80, 70};
   /**
    * Upward launch speed per tier; create negates it into velY for kinds 2 and 3, so a fresh
    * pickup first rises.
    */
   private static int[] jumpTable = new int[]{400, 400, 400};
   /**
    * Used by stepMovement as the net drop per tier (50, 100 or 150) below the spawn point at which
    * a falling pickup lands.
    */
   private static int[] healthTable = new int[]{50, 100, 150};
   /**
    * Animation sequence for each kind-2 pickup type 0 to 8; the -1 for type 7 makes
    * attachAnimation skip the animation.
    */
   private static int[] frameTable = new int[]{0, 9, 3, 15, 12, 6, 18, -1, 21};
   /**
    * Screen-local X target per pickup type, read in flight state 5 when the HUD is shown and the
    * pickup is not headed for the bottom corner.
    */
   private static int[] positionTable = new int[]{40, 220, 680, 365, 400, 530, 0, 530, 572, 0, 0, 0};
   /**
    * Rows are indexed by bar size minus one (data[1] from 1 to 5) and columns by state 0 to 4; a
    * -1 entry clears the animation, which makes setState remove the bar.
    */
   private static int[][] stateFramesA = new int[][]{{8, 9, -1, -1, -1}, {1, 4, -1, -1, -1}, {2, 4, -1, -1, -1}, {3, 5, -1, -1, -1}, {3, 5, -1, -1, -1}};
   /**
    * Loop count passed to setFrame for each state, shared by every row of stateFramesA.
    */
   private static int[] stateOffsetsA = new int[]{10, -1, 1, 1, 1};
   /**
    * Same layout as stateFramesA, used when the bar type data[0] is 1.
    */
   private static int[][] stateFramesB = new int[][]{{21, 22, -1, -1, 23}, {24, 25, -1, -1, 26}, {27, 28, -1, -1, 29}, {30, 31, -1, -1, 32}, {30, 31, -1, -1, 32}};
   private static int[] stateOffsetsB = new int[]{1, -1, 1, 1, 1};
   /**
    * Same layout, used when the bar type is 2.
    */
   private static int[][] stateFramesC = new int[][]{{0, 1, 2, 2, -1}, {3, 4, 5, 5, -1}, {6, 7, 8, 8, -1}, {9, 10, 11, 11, -1}, {12, 13, 14, 14, -1}};
   private static int[] stateOffsetsC = new int[]{1, -1, 1, 1, 1};
   /**
    * Same layout, used when the bar type is 3.
    */
   private static int[][] stateFramesD = new int[][]{{0, 1, 3, 2, 4}, {5, 6, 8, 7, 9}, {10, 11, 13, 12, 14}, {15, 16, 18, 17, 19}, {15, 16, 18, 17, 19}};
   private static int[] stateOffsetsD = new int[]{1, -1, 1, 1, 1};
   int id;
   /**
    * Selects the per-kind branch everywhere; reset sets it to -1 and create writes the real value.
    */
   int kind;
   int x;
   int y;
   /**
    * Drawing layer folded into sortKey by computeDepth; zOrder is the separate value that setLayer
    * tracks.
    */
   int layer;
   int velX;
   int velY;
   int screenX;
   int screenY;
   int sortKey;
   /**
    * Bit flags; besides the visibility bits, bit 32 keeps a kind-4 effect alive after its
    * animation finishes.
    */
   int entityFlags;
   /**
    * Index into GameCore.sprites, or -1 when the entity has no sprite.
    */
   int spriteIndex;
   /**
    * Static sprite frame drawn when there is no animation; setFrame resets it to -1 whenever an
    * animation starts.
    */
   int altFrame;
   /**
    * Current animation sequence, or -1 when the animation was cleared; isTarget and
    * isSpecialTarget test it.
    */
   int frame;
   int tint;
   int state;
   int zOrder;
   /**
    * Per-kind state whose layout is fixed by the create branch, e.g. {type, amount, timer, tier,
    * fall} for pickups and {type, behavior, timer, ...} for items.
    */
   int[] data;
   LevelRenderer anim;
   /**
    * Index returned by the GameCore list the entity was added to, used to remove it again; -1 when
    * not registered.
    */
   int handle;
   int[] targetRef;
   int slot;
   /**
    * Cached screen-space x, y, width and height filled by computeBounds; alignToParent and
    * updateVisibility read it.
    */
   int[] bounds = new int[4];
   /**
    * Newest kind-5 label still alive, used to push the next label below it; update clears it when
    * that label ends.
    */
   private static GameEntity lastLabel;
   private static int lastY;
   /**
    * Lazily created pool of 256 rows of renderers handed out by acquireSlot and drawn through
    * updateSlotSprite.
    */
   static LevelRenderer[][] slotPool;

   /**
    * Returns values[4] of the template, or -1 for a null template; findNearbyItem compares it with
    * a pickup's type.
    */
   static int getItemKind(UnitTemplate template) {
      return template != null?template.values[4]:-1;
   }

   /**
    * Builds a kind-6 marker whose data holds the parent's kind and handle, so getLinkedEntity can
    * find the parent again; the marker is placed through alignToParent, and a null parent yields
    * null.
    */
   static GameEntity createLinked(int spriteIndex, GameEntity parent) {
      return parent == null?null:create(6, new int[]{allocateId(), parent.x, parent.y + parent.bounds[1] - parent.screenY, 2, spriteIndex, 0, 0, parent.kind, parent.handle});
   }

   /**
    * Returns null when the template is null or GameCore has no free item slot; otherwise the
    * template subtype in params[5] becomes data[0] of the new kind-8 item.
    */
   public static GameEntity createItemAt(UnitTemplate template, int posX, int posY) {
      GameEntity entity = null;
      if(template != null) {
         int itemSlot = GameCore.findFreeItemSlot();
         if(itemSlot >= 0) {
            int[] params = new int[]{allocateId(), posX, posY, 3, itemSlot, -1};
            if(template != null) {
               params[5] = template.subtype;
            }

            entity = create(8, params);
         }
      }

      return entity;
   }

   /**
    * Spreads a spawned group sideways by giving element i the speed speed*(i - count/2); with
    * three entities at tier 0 that is -100, 0 and 100. Null entries keep their index, so they
    * still shift the centre, and the sound plays once per group.
    */
   private static void assignSlots(GameEntity source, GameEntity[] entities) {
      int count = entities.length;

      for(int i = 0; i < count; ++i) {
         int tier = getDifficultyTier(source);
         if(entities[i] != null) {
            GameEntity entity = entities[i];
            entity.velX = speedTable[tier] * (i - count / 2);
         }
      }

      GameCore.playSound(23, false);
   }

   /**
    * Runs update on each non-null entry with the same elapsed time.
    */
   static void tickAll(GameEntity[] entities, int dt) {
      for(int i = 0; i < entities.length; ++i) {
         if(entities[i] != null) {
            entities[i].update(dt);
         }
      }

   }

   /**
    * Creates one kind-3 pickup per non-negative type, all starting at the source position with the
    * source's tier. Skipped types leave trailing nulls, which assignSlots still counts: types {2,
    * -1, 4} give {a, b, null}, so a moves at -speed and b stands still.
    */
   public static GameEntity[] spawnSet(GameEntity source, int[] types) {
      GameEntity[] spawned = new GameEntity[types.length];
      int count = 0;

      // Negative type values mark entries to skip.
      for(int i = 0; i < types.length; ++i) {
         if(types[i] >= 0) {
            int tier = getDifficultyTier(source);
            GameEntity entity = create(3, new int[]{allocateId(), source.x, source.y, 3, types[i], 1, tier, types[i]});
            if(entity != null) {
               spawned[count++] = entity;
            }
         }
      }

      assignSlots(source, spawned);
      return spawned;
   }

   /**
    * Same as spawnGroupWithExtras with no extra amount, so only the bonus entry can be added.
    */
   public static GameEntity[] spawnGroup(GameEntity source, int[][] groups, boolean allowBonus) {
      return spawnGroupWithExtras(source, groups, true, allowBonus, 0);
   }

   /**
    * Each row of groups is {type, amount}. The list can be extended by one copy of the rows, first
    * with a bonus {5, 1} when bonus drops are enabled, allowed and randomInt(0, 100) returns under
    * 5, then with {1, extraAmount} when extra drops are enabled, the amount is positive and
    * randomInt returns under 8; nothing is added while dropsBlocked is set.
    */
   public static GameEntity[] spawnGroupWithExtras(GameEntity source, int[][] groups, boolean reserved, boolean allowBonus, int extraAmount) {
      int[][] entries = groups;
      if(GameCore.bonusDropsEnabled && allowBonus && !GameCore.dropsBlocked && GLLib.randomInt(0, 100) < 5) {
         entries = (int[][])Array.newInstance(Integer.TYPE, new int[]{groups.length + 1, 2});

         int i;
         for(i = 0; i < groups.length; ++i) {
            entries[i][0] = groups[i][0];
            entries[i][1] = groups[i][1];
         }

         entries[groups.length][0] = 5;
         entries[groups.length][1] = 1;
      }

      if(GameCore.extraDropsEnabled && extraAmount > 0 && !GameCore.dropsBlocked && GLLib.randomInt(0, 100) < 8) {
         entries = (int[][])Array.newInstance(Integer.TYPE, new int[]{groups.length + 1, 2});

         for(int i = 0; i < groups.length; ++i) {
            entries[i][0] = groups[i][0];
            entries[i][1] = groups[i][1];
         }

         entries[groups.length][0] = 1;
         entries[groups.length][1] = extraAmount;
      }

      // Counting the valid rows first lets the result array be sized exactly before any entity is
      // created.
      int validCount = 0;

      int index;
      for(index = 0; index < entries.length; ++index) {
         if(isValidSpawn(entries[index])) {
            ++validCount;
         }
      }

      GameEntity[] spawned = new GameEntity[validCount];
      index = 0;

      for(int i = 0; i < entries.length; ++i) {
         if(isValidSpawn(entries[i])) {
            int tier = getDifficultyTier(source);
            // Kind-2 params: the row's type goes to params[4], its amount to params[5] and the
            // tier to params[6], which create turns into data[0], data[1] and data[3].
            GameEntity entity = create(2, new int[]{allocateId(), source.x, source.y, 3, entries[i][0], entries[i][1], tier});
            if(entity != null) {
               spawned[index++] = entity;
            }
         }
      }

      assignSlots(source, spawned);
      return spawned;
   }

   /**
    * Only a kind-0 source can raise the tier, since the two tests reduce to kind == 0. Its
    * def.values[13] maps as 2 or less to tier 0, 3 to tier 1 and anything higher to tier 2.
    */
   private static int getDifficultyTier(GameEntity source) {
      int tier = 0;
      if(source.kind != 1 && source.kind == 0) {
         int level = ((Building)source).def.values[13];
         if(level > 2) {
            tier = level == 3?1:2;
         }
      }

      return tier;
   }

   /**
    * Kind-5 text: driftX is fixed at 0 and driftY becomes the 8.8 fixed target offset in data[1];
    * the text id, the value and the anchor flags land in data[4], data[5] and data[6].
    */
   static GameEntity createPlain(int posX, int posY, int textId, int value, int fontIndex, int tint, int anchor, int driftY) {
      return create(5, new int[]{allocateId(), posX, posY, 3, fontIndex, tint, 0, 0, driftY, textId, value, anchor});
   }

   /**
    * Converts the world position to screen coordinates with the current scroll and camera before
    * drawing the frame; the last argument is ignored.
    */
   protected static void drawLabel(SpriteFont sprite, int frame, int posX, int posY, int unused) {
      if(sprite != null) {
         posX = toLocalX(posX);
         posY -= LevelRenderer.getCameraY(0);
         sprite.drawPart(GLLib.graphics, frame, posX, posY, 0, 0, 0);
      }

   }

   // Fills rect with x, y, width, height; on screen coordinates when onScreen is set.
   private void computeBounds(boolean onScreen, int[] rect) {
      // Text is measured with its number filled in. Anchor bit 1 centres it horizontally and bit 8
      // right-aligns it; bit 2 centres it vertically and bit 32 aligns its bottom. For a
      // 40-pixel-wide text with bit 1 set, offsetX is -20. The drift offsets in data[2] and
      // data[3] are 8.8 fixed and rounded by adding 128 before the shift.
      if(this.kind == 5) {
         String text = GLLib.formatText(GameCore.getString(this.data[4]), new String[]{GLLib.formatNumber(this.data[5], GameCore.numberFormat)});
         GameCore.sprites[this.spriteIndex].measureText(text, (char[])null);
         int width = SpriteFont.maxLineWidth;
         int height = SpriteFont.measureY;
         int offsetX = 0;
         if((this.data[6] & 1) != 0) {
            offsetX -= width >> 1;
         } else if((this.data[6] & 8) != 0) {
            offsetX -= width;
         }

         int offsetY = 0;
         if((this.data[6] & 2) != 0) {
            offsetY -= height >> 1;
         } else if((this.data[6] & 32) != 0) {
            offsetY -= height;
         }

         rect[0] = offsetX + (this.data[2] + 128 >> 8);
         rect[1] = (this.data[3] + 128 >> 8) + offsetY;
         rect[2] = rect[0] + width;
         rect[3] = rect[1] + height;
      } else if(this.anim == null) {
         SpriteFont sprite = this.spriteIndex >= 0?GameCore.sprites[this.spriteIndex]:null;
         if(sprite != null) {
            sprite.getFrameBounds(rect, this.altFrame, sprite.storageFlags);
         }
      } else {
         int sequence = this.anim.sequenceId;
         // A sequence id of -1 is read as sequence 0.
         this.anim.sprite.getAnimFrameBounds(rect, sequence == -1?0:sequence, this.anim.frameIndex, this.anim.transform);
      }

      // Up to here rect holds corners x1, y1, x2, y2. Both branches turn the corners into a width
      // and height; the on-screen branch also shifts the origin, e.g. x1 = -10, x2 = 30 and localX
      // = 100 give rect[0] = 90 and rect[2] = 100 + 30 - 90 = 40.
      if(onScreen) {
         int localX = toLocalX(this.x);
         int localY = this.y - LevelRenderer.getCameraY(0);
         rect[0] += localX;
         rect[1] += localY;
         rect[2] = localX + (rect[2] - rect[0]);
         rect[3] = localY + (rect[3] - rect[1]);
      } else {
         rect[2] -= rect[0];
         rect[3] -= rect[1];
      }

   }

   /**
    * Kind-4 effect with no lifetime (params[8] = -1), so create stores the 8.8 position in data[1]
    * and data[2] and the effect ends when its animation finishes.
    */
   static GameEntity createEffect(int posX, int posY, int spriteIndex, int sequence, int tint, int loops, int layer) {
      return create(4, new int[]{allocateId(), posX, posY, layer, spriteIndex, sequence, tint, loops, -1, -1});
   }

   static void setNextId(int value) {
      nextId = value;
   }

   static void resetIdCounter() {
      nextId = 9999;
   }

   // Wraps back to the start value on overflow.
   static int allocateId() {
      int allocated;
      // nextId + 1 can only be smaller than nextId at Integer.MAX_VALUE, where the addition wraps
      // negative.
      if(nextId + 1 < nextId) {
         allocated = 9999;
         nextId = 9999;
      } else {
         ++nextId;
         // Hands out the value before the increment: 9999 is returned and nextId becomes 10000.
         allocated = nextId - 1;
      }

      return allocated;
   }

   /**
    * Horizontal conversions use layer 0's scroll value layerState[0][13]; the vertical ones use
    * getCameraY(0). Each to-world method is the inverse of its to-local one.
    */
   static int toLocalX(int worldX) {
      return worldX - LevelRenderer.layerState[0][13];
   }

   static int toLocalY(int worldY) {
      return worldY - LevelRenderer.getCameraY(0);
   }

   static int toWorldX(int localX) {
      return localX + LevelRenderer.layerState[0][13];
   }

   static int toWorldY(int localY) {
      return localY + LevelRenderer.getCameraY(0);
   }

   public static int bitMask(int bit) {
      return 1 << bit;
   }

   /**
    * Returns the first pool row whose first renderer is empty, or -1 when all 256 are taken. Style
    * 1 gets a single renderer on sprite 17 with sequence 5; any other style gets two, with
    * sequences 2 and 0. The pool itself is created on first use.
    */
   static int acquireSlot(int style) {
      boolean single = false;
      if(style == 1) {
         single = true;
      }

      if(slotPool == null) {
         slotPool = (LevelRenderer[][])Array.newInstance(LevelRenderer.class, new int[]{256, 2});
      }

      for(int i = 0; i < slotPool.length; ++i) {
         if(slotPool[i][0] == null) {
            if(single) {
               slotPool[i] = new LevelRenderer[]{new LevelRenderer(GameCore.sprites[17])};
               slotPool[i][0].setSequence(5, -1);
            } else {
               slotPool[i] = new LevelRenderer[]{new LevelRenderer(GameCore.sprites[17]), new LevelRenderer(GameCore.sprites[17])};
               slotPool[i][0].setSequence(2, -1);
               slotPool[i][1].setSequence(0, -1);
            }

            return i;
         }
      }

      return -1;
   }

   /**
    * Maps a pickup type to a sound id; types 6 and 7 and any unlisted type give -1, which
    * startDying treats as no sound.
    */
   public static int soundForKind(int itemType) {
      int sound = -1;
      switch(itemType) {
      case 0:
      case 1:
         sound = 22;
         break;
      case 2:
         sound = 35;
         break;
      case 3:
         sound = 14;
         break;
      case 4:
         sound = 10;
         break;
      case 5:
         sound = 34;
         break;
      case 6:
      case 7:
      default:
         break;
      case 8:
         sound = 23;
      }

      return sound;
   }

   /**
    * Pickup state machine for kinds 2 and 3: state 3 falls, state 2 rests, state 5 flies away, and
    * state 4 does nothing.
    */
   private void stepMovement(int dt) {
      boolean landed = true;
      int fallStep;
      switch(this.state) {
      case 2:
         this.data[2] += dt;
         // Game option 0 shortens the rest before automatic pickup from 1500 ms to 100 ms.
         int delay = GameCore.isOptionEnabled(0)?100:1500;
         if(this.data[2] >= delay) {
            if(this.isWalking()) {
               // After resting, a kind-3 pickup is collected and a kind-2 pickup is deployed via
               // startDying; both end in flight state 5.
               this.collect();
            } else {
               this.startDying();
            }
         }
         break;
      case 3:
         // Gravity adds dt*1024/1000 to velY per tick. velY starts negative from jumpTable, so
         // data[4] first goes below zero while the pickup rises, then grows as it falls.
         this.velY += (dt << 10) / 1000;
         this.x += this.velX * dt / 1000;
         fallStep = this.velY * dt / 1000;
         // Landing is declared when the net drop would reach healthTable[tier]; the step is
         // clipped so the pickup stops exactly there, e.g. 50 pixels below its spawn point at tier
         // 0.
         if(this.data[4] + fallStep >= healthTable[this.data[3]]) {
            fallStep = healthTable[this.data[3]] - this.data[4];
         } else {
            landed = false;
         }

         this.data[4] += fallStep;
         this.y += fallStep;
         if(landed) {
            // Resting pickups stand still and restart the rest timer in data[2], which starts at
            // 0.
            this.velY = this.velX = 0;
            this.state = 2;
         }
         break;
      case 4:
      default:
         break;
      case 5:
         boolean toBottom = this.data[0] == 4;
         // startDying zeroes both velocities, so the first state-5 tick sets them here to twice
         // the remaining screen distance, which would cover the distance in about half a second.
         if(this.velY == 0) {
            int targetY = this.isWalking() || toBottom?440:32;
            this.velY = (targetY - (this.y - LevelRenderer.getCameraY(0))) * 2;
         }

         if(this.velX == 0) {
            int targetX;
            // Kind-3 pickups and type 4 head for (760, 440); other pickups head for a
            // positionTable X at y 32, or to x 0 when the HUD is hidden.
            if(this.isWalking() || toBottom) {
               targetX = 760;
            } else if(GameCore.isHudHidden()) {
               targetX = 0;
            } else {
               targetX = positionTable[this.data[0]];
            }

            this.velX = (targetX - toLocalX(this.x)) * 2;
         }

         this.y += this.velY * dt / 1000;
         this.x += this.velX * dt / 1000;
         // The pickup is removed once it passes its target line (below 440 for kind 3, above 32
         // otherwise) or leaves the visible area.
         if(this.isWalking()) {
            if(this.y - LevelRenderer.getCameraY(0) > 440 || !this.updateVisibility(false)) {
               GameCore.removePickup(this.handle);
            }
         } else if(this.y - LevelRenderer.getCameraY(0) < 32 || !this.updateVisibility(false)) {
            GameCore.removePickup(this.handle);
         }
      }

   }

   /**
    * With an active animation it draws at the cached screen position; otherwise it draws the
    * static frame.
    */
   private void renderAttached() {
      if(this.anim != null && this.frame >= 0) {
         this.anim.offsetX = this.screenX;
         this.anim.offsetY = this.screenY;
         this.anim.render();
      } else if(this.spriteIndex >= 0) {
         drawLabel(GameCore.sprites[this.spriteIndex], this.altFrame, this.x, this.y, 0);
      }

   }

   private boolean isWalking() {
      return this.kind == 3;
   }

   /**
    * data[0] holds a kind and data[1] an index: kind 0 reads buildings, 1 mapUnits and 7 chasers.
    * Other kinds or a negative index give null.
    */
   private GameEntity getLinkedEntity() {
      GameEntity linked = null;
      if(this.data[1] >= 0) {
         switch(this.data[0]) {
         case 0:
            linked = GameCore.buildings[this.data[1]];
            break;
         case 1:
            linked = GameCore.mapUnits[this.data[1]];
            break;
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         default:
            break;
         case 7:
            linked = GameCore.chasers[this.data[1]];
         }
      }

      return linked;
   }

   /**
    * Like getLinkedEntity, but only a kind-0 link yields a result.
    */
   private Building getLinkedBuilding() {
      Building linked = null;
      if(this.data[1] >= 0) {
         switch(this.data[0]) {
         case 0:
            linked = GameCore.buildings[this.data[1]];
            break;
         default:
         }
      }

      return linked;
   }

   /**
    * Always returns a new entity; an unknown kind leaves it with kind -1. Each branch fills fields
    * before the GameCore registration, bounds and collision boxes that depend on them.
    */
   private static GameEntity create(int kind, int[] params) {
      GameEntity entity = new GameEntity();
      entity.reset();
      entity.kind = kind;
      switch(entity.kind) {
      case 0:
      case 1:
         break;
      case 2:
         entity.reset();
         entity.id = params[0];
         entity.kind = 2;
         entity.setPosition(params[1], params[2]);
         entity.layer = params[3];
         entity.state = 3;
         // Pickup types 0 to 8 use sprite 10, with the animation taken from frameTable.
         entity.spriteIndex = params[4] < 9?10:-1;
         entity.frame = frameTable[params[4]];
         entity.attachAnimation(entity.spriteIndex, entity.frame, -1, true);
         entity.handle = GameCore.addPickup(entity);
         entity.setLayer(2);
         // Pickup data: {type, amount, rest timer, tier, net fall}; the tier later indexes
         // healthTable during the fall.
         entity.data = new int[]{params[4], params[5], 0, params[6], 0};
         entity.velY = -jumpTable[entity.data[3]];
         entity.buildSprites();
         entity.updateBounds();
         break;
      case 3:
         entity.reset();
         entity.id = params[0];
         entity.kind = 3;
         entity.setPosition(params[1], params[2]);
         entity.layer = params[3];
         entity.state = 3;
         entity.spriteIndex = 85;
         // Kind 3 draws a static frame of sprite 85 chosen by its type; setAltFrame also drops any
         // animation.
         entity.setAltFrame(params[7]);
         entity.handle = GameCore.addPickup(entity);
         entity.setLayer(2);
         entity.data = new int[]{params[7], params[5], 0, params[6], 0};
         entity.velY = -jumpTable[entity.data[3]];
         entity.buildSprites();
         entity.updateBounds();
         break;
      case 4:
         entity.id = params[0];
         entity.kind = 4;
         entity.setPosition(params[1], params[2]);
         entity.layer = params[3];
         entity.spriteIndex = params[4];
         entity.frame = params[5];
         entity.tint = params[6];
         entity.attachAnimation(entity.spriteIndex, entity.frame, params[7], false);
         entity.setLayer(2);
         entity.handle = GameCore.addEffect(entity);
         // A positive params[8] makes data a one-element lifetime counted down in update;
         // otherwise data holds the 8.8 position used when the effect moves.
         if(params[8] > 0) {
            entity.data = new int[]{params[8]};
         } else {
            entity.data = new int[]{-1, entity.x << 8, entity.y << 8};
         }

         entity.updateBounds();
         break;
      case 5:
         // Stacks a new label below the previous one while that one is still alive.
         if(lastLabel != null) {
            // Takes the larger of the previous label's y and the new y, then adds 25: previous 200
            // and new 180 give 205 on the new label.
            params[2] = lastY + 25 > params[2] + 25?lastY + 25:params[2] + 25;
         }

         lastLabel = entity;
         // The adjusted y is remembered, so each further label in a burst lands 25 below the
         // previous one.
         lastY = params[2];
         entity.id = params[0];
         entity.kind = 5;
         entity.setPosition(params[1], params[2]);
         entity.layer = params[3];
         entity.spriteIndex = params[4];
         entity.tint = params[5];
         entity.setLayer(2);
         entity.handle = GameCore.addEffect(entity);
         // Text data: {8.8 drift target x, 8.8 drift target y, drift so far x, drift so far y,
         // text id, value, anchor flags}.
         entity.data = new int[]{params[7] << 8, params[8] << 8, 0, 0, params[9], params[10], params[11]};
         entity.updateBounds();
         break;
      case 6:
         entity.id = params[0];
         entity.kind = 6;
         entity.layer = params[3];
         entity.spriteIndex = params[4];
         entity.frame = params[5];
         entity.attachAnimation(entity.spriteIndex, entity.frame, -1, true);
         entity.setLayer(2);
         // No setPosition here; alignToParent uses the stored parent kind and handle to place the
         // marker.
         entity.data = new int[]{params[7], params[8]};
         entity.alignToParent();
         entity.buildSprites();
         entity.updateBounds();
         // Markers are not added to any GameCore list, so their handle stays -1.
         entity.handle = -1;
         break;
      case 8:
         entity.id = params[0];
         entity.kind = 8;
         entity.setPosition(params[1], params[2]);
         entity.layer = params[3];
         entity.spriteIndex = 28;
         // The animation comes from the item template of group 16 selected by params[5], offset by
         // 48.
         entity.frame = GameCore.getTemplate(16, params[5]).values[23] + 48;
         entity.attachAnimation(entity.spriteIndex, entity.frame, -1, true);
         entity.setLayer(2);
         // data must exist before setBehavior, which reads data[0] for the template and writes the
         // behavior and timer into data[1] and data[2].
         entity.data = new int[5];
         entity.data[0] = params[5];
         entity.setBehavior(0);
         entity.buildSprites();
         entity.updateBounds();
         entity.handle = GameCore.addItem(entity);
         break;
      case 9:
         entity.id = params[0];
         entity.kind = 9;
         entity.setPosition(params[1], params[2]);
         entity.layer = params[3];
         entity.spriteIndex = 27;
         entity.altFrame = 13;
         entity.setLayer(2);
         entity.handle = GameCore.addEffect(entity);
         // Bar data: {current value, maximum}; both start equal, so the bar first shows full.
         entity.data = new int[]{params[4], params[4]};
         entity.updateBounds();
         break;
      case 10:
         // Set first because setState reads the bar type data[0] and the size data[1] to choose
         // the animation.
         entity.data = new int[]{params[4], params[5]};
         entity.id = params[0];
         entity.setPosition(params[1], params[2]);
         entity.layer = params[3];
         entity.setLayer(2);
         switch(params[4]) {
         case 0:
            entity.spriteIndex = 106;
            break;
         case 1:
         case 3:
            entity.spriteIndex = 57;
            break;
         case 2:
            entity.spriteIndex = 49;
         }

         entity.setState(0);
         entity.handle = GameCore.addBar(entity);
         entity.updateBounds();
         break;
      default:
         entity.kind = -1;
      }

      return entity;
   }

   /**
    * True when the position has reached or passed the target on both axes in the direction of
    * travel: a positive direction needs pos >= target, zero or negative needs pos <= target. posX
    * 10, targetX 8 and dirX 1 count as reached on x.
    */
   static boolean inRange(int posX, int posY, int targetX, int targetY, int dirX, int dirY) {
      return (dirX > 0 && posX >= targetX || dirX <= 0 && posX <= targetX) && (dirY > 0 && posY >= targetY || dirY <= 0 && posY <= targetY);
   }

   /**
    * Picks one of two icon ids per pickup type depending on owned; -1 means no icon, and
    * startDying then skips the floating icon.
    */
   static int iconFrame(int itemType, boolean owned) {
      int icon = -1;
      switch(itemType) {
      case 0:
         icon = owned?18432:18439;
         break;
      case 1:
         icon = owned?18433:18440;
         break;
      case 2:
         icon = owned?18434:18441;
         break;
      case 3:
         icon = owned?18435:18442;
         break;
      case 4:
         icon = owned?18436:18443;
         break;
      case 5:
         icon = owned?18437:18444;
         break;
      case 6:
      case 7:
      default:
         break;
      case 8:
         icon = owned?18452:18453;
      }

      return icon;
   }

   private static boolean isValidSpawn(int[] entry) {
      return entry[0] >= 0 && entry[1] > 0;
   }

   /**
    * Kind-10 bar on layer 1; barType selects the sprite and state tables, and size must be 1 to 5
    * because setState indexes rows by size minus one.
    */
   static GameEntity createBar(int barType, int size, int posX, int posY) {
      return create(10, new int[]{allocateId(), posX, posY, 1, barType, size});
   }

   /**
    * Kind-9 bar whose current value and maximum both start at value.
    */
   static GameEntity createLabel(int posX, int posY, int value) {
      return create(9, new int[]{allocateId(), posX, posY, 2, value});
   }

   public final int distanceTo(GameEntity other) {
      return this.distanceToPoint(other.x, other.y);
   }

   final void setPosition(int posX, int posY) {
      this.x = posX;
      this.y = posY;
   }

   /**
    * Takes 8.8 fixed coordinates; kinds 1 and 7 keep them in baseX and baseY, kind 4 in data[1]
    * and data[2], and the integer position is rounded: 4736 gives (4736 + 128) >> 8 = 19.
    */
   final void setScreenPosition(int fixedX, int fixedY) {
      int posX = 0;
      int posY = 0;
      MapUnit unit;
      switch(this.kind) {
      case 0:
      case 2:
      case 3:
      case 5:
      case 6:
      case 8:
      case 9:
      case 10:
      default:
         posX = 0;
         posY = 0;
         break;
      case 1:
         unit = (MapUnit)this;
         unit.baseX = fixedX;
         unit.baseY = fixedY;
         posX = unit.baseX + 128 >> 8;
         posY = unit.baseY + 128 >> 8;
         break;
      case 4:
         this.data[1] = fixedX;
         this.data[2] = fixedY;
         posX = fixedX + 128 >> 8;
         posY = fixedY + 128 >> 8;
         break;
      case 7:
         Chaser chaser = (Chaser)this;
         chaser.baseX = fixedX;
         chaser.baseY = fixedY;
         posX = chaser.baseX + 128 >> 8;
         posY = chaser.baseY + 128 >> 8;
      }

      this.setPosition(posX, posY);
   }

   /**
    * Creates the renderer on the current spriteIndex only when none exists, so spriteIndex must be
    * set first; an existing renderer is reused. A negative sequence drops the animation, while a
    * valid one clears altFrame so only the animation is drawn.
    */
   final void setFrame(int sequence, int loops) {
      if(sequence >= 0 && this.anim == null) {
         ++ownedCount;
         this.anim = new LevelRenderer(GameCore.sprites[this.spriteIndex]);
      }

      if(sequence < 0) {
         this.anim = null;
         this.frame = -1;
      } else {
         this.altFrame = -1;
         this.anim.setSequence(sequence, loops);
         this.frame = sequence;
      }

   }

   public final void snapToGrid(int localX, int localY) {
      int offsetY;
      switch(this.kind) {
      case 0:
         Building building = (Building)this;
         // Buildings aim 36 pixels higher per level of def.values[12] above 1, so a value of 3
         // shifts the point up by 72 before snapping.
         offsetY = -((building.def.values[12] - 1 < 0?0:building.def.values[12] - 1) * 36);
         break;
      default:
         offsetY = 0;
      }

      int worldX = toWorldX(localX);
      int worldY = offsetY + localY + LevelRenderer.getCameraY(0);
      // The local point becomes a world point, then a tile column and row, and the entity moves to
      // that tile's origin.
      int col = GameCore.tileX(worldX, worldY);
      int row = GameCore.tileY(worldX, worldY);
      int snappedX = GameCore.tileToX(col, row);
      int snappedY = GameCore.tileToY(col, row);
      this.x = snappedX;
      this.y = snappedY;
   }

   public final int distanceToPoint(int posX, int posY) {
      return GameCore.distance(this.x, this.y, posX, posY);
   }

   final void placeAnimation(int posX, int posY) {
      // Selects the palette page from tint before drawing the animation at the given screen
      // position.
      this.anim.sprite.setPage(this.tint);
      this.anim.offsetX = posX;
      this.anim.offsetY = posY;
      this.anim.render();
   }

   /**
    * Switches to behavior 1 (4000 ms timer) and aims at the target with a speed scaled by 10. Each
    * component is divided by the vector length from GLLib.sqrt, and the <<1, +1 and >>1 round the
    * quotient; a zero length leaves the item still.
    */
   public final void moveTowards(int targetX, int targetY) {
      this.setBehavior(1);
      int deltaX = targetX - this.x;
      int deltaY = targetY - this.y;
      int length = GLLib.sqrt(deltaX * deltaX + deltaY * deltaY, 24);
      this.velX = length == 0?0:(int)(((long)(deltaX * 10 << 8) << 8 << 1) / (long)length + 1L) >> 1;
      this.velY = length == 0?0:(int)(((long)(deltaY * 10 << 8) << 8 << 1) / (long)length + 1L) >> 1;
   }

   public final void teleportTo(int posX, int posY) {
      // Behavior 3 resets the timer to 0 and moves at once; the timer then works as a charge
      // counter in update.
      this.setBehavior(3);
      this.x = posX;
      this.y = posY;
   }

   /**
    * Switches to behavior 4 (500 ms lifetime) and pushes away from the origin at double the
    * moveTowards scale, with a random direction when the item sits exactly on the origin.
    */
   public final void wanderFrom(int originX, int originY) {
      this.setBehavior(4);
      int deltaX = this.x - originX;
      int deltaY = this.y - originY;
      if(deltaX == 0 && deltaY == 0) {
         deltaX = GLLib.randomInt(-128, 128);
         deltaY = GLLib.randomInt(-128, 128);
      }

      int length = GLLib.sqrt(deltaX * deltaX + deltaY * deltaY, 24);
      this.velX = length == 0?0:(int)(((long)(deltaX * 20 << 8) << 8 << 1) / (long)length + 1L) >> 1;
      this.velY = length == 0?0:(int)(((long)(deltaY * 20 << 8) << 8 << 1) / (long)length + 1L) >> 1;
   }

   /**
    * Behavior 5 swaps in the template's sprite and animation, then sets an 8.8 velocity to the
    * target with an extra 262144 subtracted from velY for an upward kick that the gravity in
    * update bends back down.
    */
   public final void launchWith(int targetX, int targetY) {
      this.setBehavior(5);
      this.velX = targetX - this.x << 8;
      this.velY = (targetY - this.y << 8) - 262144;
   }

   public final boolean isNear(int posX, int posY) {
      // Compares against the value of GameCore.distance; kind-8 items use this to tell when they
      // have reached the target point.
      return this.distanceToPoint(posX, posY) <= 576;
   }

   /**
    * Advances the animation before the per-kind logic, so isFinished checks in the same tick see
    * the new frame.
    */
   void update(int dt) {
      if((this.entityFlags & 16) == 0) {
         if(this.anim != null) {
            this.anim.advanceFrame(dt);
         }

         switch(this.kind) {
         case 2:
            this.stepMovement(dt);
            break;
         case 3:
            this.stepMovement(dt);
            break;
         case 4:
            // Moving effects integrate their 8.8 position in data[1] and data[2], and
            // setScreenPosition rounds it into x and y.
            if(this.velX != 0 || this.velY != 0) {
               int stepX = GameCore.scaleByTime(this.velX, dt);
               int stepY = GameCore.scaleByTime(this.velY, dt);
               this.data[1] += stepX;
               this.data[2] += stepY;
               this.setScreenPosition(this.data[1], this.data[2]);
            }

            // A positive lifetime counts down in milliseconds; without one the effect ends when
            // its animation finishes, unless flag bit 32 is set.
            if(this.data[0] > 0) {
               this.data[0] -= dt;
               if(this.data[0] <= 0) {
                  GameCore.removeEffect(this.handle);
               }
            } else if(this.anim.isFinished() && (this.entityFlags & 32) == 0) {
               GameCore.removeEffect(this.handle);
            }
            break;
         case 5:
            // Each drift axis moves toward its target sign at scaleByTime(7680, dt) per tick; the
            // label is removed once both magnitudes reach their targets, and if it is the stacking
            // anchor the anchor is cleared.
            if(this.data[0] != 0) {
               int sign = this.data[0] < 0?-1:1;
               int step = GameCore.scaleByTime(7680, dt);
               this.data[2] += sign * step;
            }

            if(this.data[1] != 0) {
               int sign = this.data[1] < 0?-1:1;
               int step = GameCore.scaleByTime(7680, dt);
               this.data[3] += sign * step;
            }

            if((this.data[2] < 0?-this.data[2]:this.data[2]) >= (this.data[0] < 0?-this.data[0]:this.data[0]) && (this.data[3] < 0?-this.data[3]:this.data[3]) >= (this.data[1] < 0?-this.data[1]:this.data[1])) {
               GameCore.removeEffect(this.handle);
               if(lastLabel == this) {
                  lastLabel = null;
                  lastY = 0;
               }
            }
            break;
         case 6:
         case 7:
         default:
            break;
         case 8:
            // Item behaviors from setBehavior: 0 waits out its timer, 1 flies to the target point,
            // 2 counts down, 3 charges or drains, 4 drifts for a limited time and 5 falls onto the
            // player.
            switch(this.data[1]) {
            case 0:
               this.data[2] -= dt;
               if(this.data[2] <= 0) {
                  GameCore.removeItem(this.handle);
               }
               break;
            case 1:
               this.data[2] -= dt;
               // While out of reach it moves by its 8.8 velocity; once near, an expired timer
               // reports arrival and stops it, otherwise the velocity is re-aimed at the target.
               if(!this.isNear(GameCore.targetX, GameCore.targetY)) {
                  this.x = ((this.x << 8) + GameCore.fixedMul(this.velX, dt) + 128 >> 8);
                  this.y = ((this.y << 8) + GameCore.fixedMul(this.velY, dt) + 128 >> 8);
               }

               if(this.isNear(GameCore.targetX, GameCore.targetY)) {
                  if(this.data[2] <= 0) {
                     GameCore.onItemArrived();
                     this.velY = this.velX = 0;
                  } else {
                     this.velX = GameCore.targetX - this.x << 8;
                     this.velY = GameCore.targetY - this.y << 8;
                  }
               }
               break;
            case 2:
               this.data[2] -= dt;
               // Expiry comes 1000 ms after the timer reaches zero, so behavior 2 with its 3000 ms
               // start lasts 4000 ms.
               if(this.data[2] <= -1000) {
                  GameCore.onItemExpired();
               }
               break;
            case 3:
               if(GameCore.isItemActive()) {
                  // Charges while the item is active, never below zero, and drains otherwise;
                  // draining to -1000 expires it.
                  this.data[2] += GameCore.scaleItemTime(dt);
                  this.data[2] = this.data[2] < 0?0:this.data[2];
               } else {
                  this.data[2] += GameCore.scaleItemTime(-dt);
               }

               if(this.data[2] <= -1000) {
                  GameCore.onItemExpired();
               }
               break;
            case 4:
               this.data[2] -= dt;
               this.x = ((this.x << 8) + GameCore.scaleByTime(this.velX, dt) + 128 >> 8);
               this.y = ((this.y << 8) + GameCore.scaleByTime(this.velY, dt) + 128 >> 8);
               if(!GameCore.isInPlayArea(this.x, this.y) || this.data[2] <= 0) {
                  GameCore.removeItem(this.handle);
               }
               break;
            case 5:
               // Gravity of 524288 is scaled by elapsed time each tick; the item is removed once
               // within 1024 of the player by GameCore.distance.
               this.velY += GameCore.scaleByTime(524288, dt);
               this.x = ((this.x << 8) + GameCore.scaleByTime(this.velX, dt) + 128 >> 8);
               this.y = ((this.y << 8) + GameCore.scaleByTime(this.velY, dt) + 128 >> 8);
               if(this.distanceTo(GameCore.player) <= 1024) {
                  GameCore.removeItem(this.handle);
               }
               break;
            default:
               break;
            }
            break;
         case 9:
            return;
         case 10:
            // Bar stages: state 0 falls through to state 1 once its animation ends, states 2 and 3
            // move on to 4, and state 4 removes the bar when its animation finishes.
            switch(this.state) {
            case 0:
               if(this.anim == null || this.anim.isFinished()) {
                  this.setState(1);
               }
            case 1:
            default:
               break;
            case 2:
            case 3:
               if(this.anim == null || this.anim.isFinished()) {
                  this.setState(4);
               }
               break;
            case 4:
               if(this.anim == null || this.anim.isFinished()) {
                  GameCore.removeBar(this.handle);
               }
            }
         }
      }

   }

   /**
    * Leaving layer 0 or 1, or moving from 2 or 3 into 0 or 1, marks the entity's old area dirty
    * through drawSelf before zOrder changes. A fresh entity has zOrder -1, so its first setLayer
    * marks nothing.
    */
   public final void setLayer(int newLayer) {
      if(newLayer != this.zOrder) {
         switch(this.zOrder) {
         case 0:
         case 1:
            this.drawSelf();
            break;
         case 2:
         case 3:
            if(newLayer == 0 || newLayer == 1) {
               this.drawSelf();
            }
         }
      }

      this.zOrder = newLayer;
   }

   /**
    * Does nothing when the sprite is not loaded or the sequence is negative; randomStart starts
    * the animation on a random frame.
    */
   final void attachAnimation(int sprite, int sequence, int loops, boolean randomStart) {
      if(GameCore.sprites[sprite] != null && sequence >= 0) {
         this.setFrame(sequence, loops);
         if(randomStart) {
            this.anim.randomizeFrame();
         }
      }

   }

   /**
    * Every index, handle, slot and zOrder goes back to -1 and every motion value to 0; id, state
    * and bounds are left as they are.
    */
   protected final void reset() {
      this.data = null;
      this.anim = null;
      this.kind = -1;
      this.x = 0;
      this.y = 0;
      this.layer = 0;
      this.velX = 0;
      this.velY = 0;
      this.screenX = 0;
      this.screenY = 0;
      this.sortKey = 0;
      this.entityFlags = 0;
      this.spriteIndex = -1;
      this.altFrame = -1;
      this.frame = -1;
      this.tint = 0;
      this.zOrder = -1;
      this.handle = -1;
      this.targetRef = null;
      this.slot = -1;
   }

   public final void refresh() {
      this.render(false);
   }

   public final void updateSlotSprite() {
      // Draws only the slot's first renderer, 18 pixels below the entity's screen position.
      if(this.slot >= 0 && slotPool[this.slot] != null) {
         slotPool[this.slot][0].offsetX = this.screenX;
         slotPool[this.slot][0].offsetY = this.screenY + 18;
         slotPool[this.slot][0].render();
      }

   }

   /**
    * render calls this first, so screen coordinates always follow the current scroll and camera.
    */
   final void updateScreenPos() {
      this.screenX = toLocalX(this.x);
      this.screenY = this.y - LevelRenderer.getCameraY(0);
   }

   /**
    * A frame of 0 or more switches to static drawing and drops the animation; a negative value
    * only clears altFrame and keeps any animation.
    */
   final void setAltFrame(int newFrame) {
      if(newFrame < 0) {
         this.altFrame = -1;
      } else {
         this.setFrame(-1, -1);
         this.altFrame = newFrame;
      }

   }

   final void followParent(int offsetY) {
      GameEntity parent = this.getLinkedEntity();
      if(parent != null) {
         this.setPosition(parent.x, parent.y + offsetY);
      }

   }

   public final void setBehavior(int behavior) {
      // data[0] picks the item template; only behavior 5 uses it, to take its sprite from
      // values[3] and its animation from values[5]. Timers are in milliseconds, and the unlimited
      // option makes behavior 2 start at Integer.MAX_VALUE.
      UnitTemplate template = GameCore.getTemplate(16, this.data[0]);
      switch(behavior) {
      case 0:
         this.data[2] = 5000;
         break;
      case 1:
         this.data[2] = 4000;
         break;
      case 2:
         if(GameCore.unlimitedItemTime) {
            this.data[2] = Integer.MAX_VALUE;
         } else {
            this.data[2] = 3000;
         }
         break;
      case 3:
         this.data[2] = 0;
         break;
      case 4:
         this.data[2] = 500;
         break;
      case 5:
         this.spriteIndex = template.values[3];
         this.setFrame(template.values[5], -1);
      }

      this.data[1] = behavior;
   }

   public final int computeProgress(int steps) {
      UnitTemplate template = GameCore.getTemplate(16, this.data[0]);
      int elapsed = this.data[2] + 1000;
      // Maps the timer shifted by 1000 onto steps buckets, clamped to 0 through steps - 1:
      // values[26] = 4000, timer 1500 and 4 steps give 2500*4/5000 = 2.
      int step = elapsed * steps / (template.values[26] + 1000) < steps - 1?elapsed * steps / (template.values[26] + 1000):steps - 1;
      return step >= 0?step:0;
   }

   /**
    * The bar type chooses a table, the size its row and the state its column. Type 2, size 3,
    * state 2 gives sequence 8 with 1 loop; type 0 in state 2 reads -1, so the animation is cleared
    * and the bar is removed. Other types keep the current animation.
    */
   final void setState(int newState) {
      this.state = newState;
      switch(this.data[0]) {
      case 0:
         this.setFrame(stateFramesA[this.data[1] - 1][this.state], stateOffsetsA[this.state]);
         break;
      case 1:
         this.setFrame(stateFramesB[this.data[1] - 1][this.state], stateOffsetsB[this.state]);
         break;
      case 2:
         this.setFrame(stateFramesC[this.data[1] - 1][this.state], stateOffsetsC[this.state]);
         break;
      case 3:
         this.setFrame(stateFramesD[this.data[1] - 1][this.state], stateOffsetsD[this.state]);
      }

      if(this.anim == null) {
         GameCore.removeBar(this.handle);
      } else if(this.state == 1) {
         this.anim.randomizeFrame();
      }

   }

   /**
    * Empty here; the method exists so other types can override it.
    */
   public void onHit(int amount) {
   }

   public final boolean isGathering() {
      // Behavior 3 is the charging mode that the timer branch in update handles.
      return this.data[1] == 3;
   }

   public final boolean isReady() {
      UnitTemplate template = GameCore.getTemplate(16, this.data[0]);
      return this.isGathering() && this.data[2] >= template.values[26];
   }

   public final int progressByte() {
      UnitTemplate template = GameCore.getTemplate(16, this.data[0]);
      // Charge as 0 to 255: timer 2000 over values[26] = 4000 gives 2000*256/4000 = 128, and
      // anything past full stays at 255.
      int level = (this.data[2] << 8) / template.values[26] < 255?(this.data[2] << 8) / template.values[26]:255;
      return level >= 0?((this.data[2] << 8) / template.values[26] < 255?(this.data[2] << 8) / template.values[26]:255):0;
   }

   // Sort key packs layer, base line and x so that later entries draw on top.
   final void computeDepth() {
      // Buildings extend the base line by their radius, units, effects and chasers by 18, and bars
      // by 18 per size step plus 1. For layer 2, baseY 300 and x 100 the key is 2*1048576 +
      // 300*1024 + 100 = 2404452.
      int baseY = this.y;
      switch(this.kind) {
      case 0:
         baseY += ((Building)this).getRadius();
         break;
      case 1:
      case 4:
      case 7:
         baseY += 18;
         break;
      case 10:
         baseY += this.data[1] * 18 + 1;
         break;
      default:
         break;
      }

      this.sortKey = (this.layer << 20) + (baseY << 10) + this.x;
   }

   /**
    * Collision boxes come from up to 6 parts of the sprite frame: the static frame when there is
    * no animation, otherwise the first frame of the current sequence shifted by its y offset. With
    * no parts, one box from computeBounds in local x, y, width, height is used instead.
    */
   protected final void buildSprites() {
      int[][] boxes = new int[6][4];
      SpriteFont sprite = this.anim == null?(this.spriteIndex >= 0?GameCore.sprites[this.spriteIndex]:null):this.anim.sprite;
      int frameId = 0;
      int offsetY = 0;
      int boxCount;
      if(this.anim == null && sprite != null) {
         frameId = this.altFrame;
      } else if(this.anim != null) {
         int sequence = this.anim.sequenceId;
         if(sequence == -1) {
            sequence = 0;
         }

         frameId = sprite.getFrameId(sequence, 0);
         offsetY = sprite.getFrameYOffset(sequence, 0);
      } else {
         frameId = -1;
      }

      if(frameId >= 0) {
         boxCount = sprite.getLineLength(frameId);
         if(boxCount > 0) {
            for(int i = 0; i < (boxCount < boxes.length?boxCount:boxes.length); ++i) {
               sprite.readPartRect(frameId, i, boxes[i]);
               boxes[i][1] += offsetY;
            }
         }
      } else {
         boxCount = 0;
      }

      if(boxCount > 0) {
         this.clearBoxes();

         for(int i = 0; i < (boxCount < 6?boxCount:6); ++i) {
            this.addBox(boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3]);
         }
      } else {
         int[] rect = new int[4];
         this.computeBounds(false, rect);
         this.resetWithBox(rect[0], rect[1], rect[2], rect[3]);
      }

   }

   final void updateBounds() {
      // Bounds are computed once and then cached behind flag bit 4; they are only recomputed after
      // that bit is cleared.
      if((this.entityFlags & 4) == 0) {
         this.entityFlags |= 4;
         this.computeBounds(true, this.bounds);
      }

   }

   final boolean isVisible() {
      return this.updateVisibility(false);
   }

   /**
    * Marks the entity's on-screen area dirty in GameCore using the static frame or the current
    * animation frame; it only runs when dirty-rect tracking exists and the entity is visible.
    */
   public final void drawSelf() {
      if(GameCore.dirtyRects != null && this.updateVisibility(false)) {
         if(this.anim == null) {
            if(GameCore.sprites[this.spriteIndex] != null) {
               GameCore.markDirty(GameCore.sprites[this.spriteIndex], this.altFrame, this.x, this.y);
            }
         } else if(this.anim.sprite != null) {
            GameCore.markDirty(this.anim.sprite, this.anim.getFrameValue(), this.x, this.y);
         }

      }
   }

   public final int layerBit() {
      return 1 << this.zOrder;
   }

   /**
    * 1 for kinds 1 and 7 through the fall-through into the shared return, 0 for every other kind.
    */
   final int kindClass() {
      int result = 0;
      switch(this.kind) {
      case 1:
      case 7:
         result = 1;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      default:
         return result;
      }
   }

   public final boolean hasSlot() {
      // Needs an allocated slot with a renderer and a targetRef; when targetRef is the player's
      // pending action, the player must also have a target.
      return this.slot >= 0 && slotPool != null && slotPool[this.slot] != null && slotPool[this.slot][0] != null && this.targetRef != null && (this.targetRef != GameCore.player.pendingAction || GameCore.player.hasTarget());
   }

   @Override
   public boolean isEnabled() {
      // Pickups accept input until they begin flying away in state 5. Markers accept it only while
      // their parent exists, is enabled and interactive, the game state is not 1, 2 or 16, and a
      // linked building lacks flag 32. All other kinds are disabled.
      boolean enabled = true;
      switch(this.kind) {
      case 2:
      case 3:
         if(this.state == 5) {
            enabled = false;
         }
         break;
      case 6:
         GameEntity linked = this.getLinkedEntity();
         Building building = this.getLinkedBuilding();
         if(linked == null || !linked.isEnabled() || !GameCore.isInteractive(linked) || GameCore.gameState == 1 || GameCore.gameState == 2 || GameCore.gameState == 16 || building != null && (building.buildingFlags & 32) != 0) {
            enabled = false;
         }
         break;
      default:
         enabled = false;
      }

      return enabled;
   }

   @Override
   public void onTap() {
      // Tapping a kind-2 pickup deploys it, a kind-3 pickup is collected, and a marker passes the
      // tap to its parent when that parent is interactive.
      switch(this.kind) {
      case 2:
         this.startDying();
         break;
      case 3:
         this.collect();
         break;
      case 4:
      case 5:
      default:
         break;
      case 6:
         GameEntity linked = this.getLinkedEntity();
         if(linked != null && GameCore.isInteractive(linked)) {
            linked.onTap();
         }
      }

   }

   /**
    * Acts only before state 4. A kind-2 pickup adds its units, posts event 13 and, with the HUD
    * shown, floats an icon text 50 pixels above itself drifting up 30. Either kind then goes to
    * state 5 with zero velocity, so stepMovement picks a new flight path. Returns true only when
    * units were added.
    */
   public final boolean startDying() {
      boolean deployed = false;
      if(this.state < 4) {
         if(!this.isWalking()) {
            deployed = this.deployUnit();
            GameCore.postEvent(13, this);
            int iconId = iconFrame(this.data[0], this.data[1] >= 0);
            if(iconId >= 0 && !GameCore.isHudHidden()) {
               createPlain(this.x, this.y - 50, iconId, this.data[1], GameCore.fontIndex(0), 0, 3, -30);
            }
         }

         this.state = 5;
         this.velY = 0;
         this.velX = 0;
         int soundId = this.isWalking()?23:soundForKind(this.data[0]);
         if(soundId >= 0) {
            GameCore.playSound(soundId, false);
         }
      }

      return deployed;
   }

   public final boolean deployUnit() {
      boolean deployed = true;
      // Only types 0 to 8 add units; any other type reports failure.
      if(this.data[0] >= 0 && this.data[0] < 9) {
         GameCore.addUnits(this.data[0], this.data[1]);
         GameCore.onUnitCountChanged(this.data[0]);
      } else {
         deployed = false;
      }

      return deployed;
   }

   final void clearHealthInf() {
      // Integer.MIN_VALUE is far below the -1000 expiry threshold of the item timer.
      this.data[2] = Integer.MIN_VALUE;
   }

   final void setHealthLow() {
      // -1500 is already below the -1000 threshold, so the next behavior-2 tick reports expiry.
      this.data[2] = -1500;
   }

   /**
    * Returns null once the pickup is past state 3; otherwise it starts the flight and then looks
    * up the matching template.
    */
   public final UnitTemplate collect() {
      UnitTemplate found = null;
      if(this.state < 4) {
         this.startDying();
         found = this.findNearbyItem();
      }

      return found;
   }

   public final UnitTemplate findNearbyItem() {
      // Takes the first template of group 12 whose item kind equals the pickup type, adds one of
      // it through GameCore and posts event 13; with no match nothing is added.
      UnitTemplate[] templates = GameCore.getTemplates(12);
      UnitTemplate found = null;

      for(int i = 0; i < templates.length; ++i) {
         if(templates[i] != null && getItemKind(templates[i]) == this.data[0]) {
            found = templates[i];
            break;
         }
      }

      if(found != null) {
         GameCore.addItem(found, 1);
         GameCore.postTemplateEvent(13, found);
      }

      return found;
   }

   // Bit 16 of entityFlags freezes updates; holdSelf sets it and releaseSelf clears it.
   final void holdSelf() {
      this.entityFlags |= 16;
   }

   final void releaseSelf() {
      this.entityFlags &= ~16;
   }

   final void registerSelf() {
      // The handle returned by GameCore is needed later by unregisterSelf, which resets it to -1.
      this.handle = GameCore.addEntity(this);
   }

   final void unregisterSelf() {
      GameCore.removeEntity(this.handle);
      this.handle = -1;
   }

   final void alignToParent() {
      GameEntity parent = this.getLinkedEntity();
      if(parent != null) {
         // The offset is the top of the parent's cached bounds relative to its screen y, so the
         // marker sits on the parent's top edge; the parent's bounds must already be computed.
         this.followParent(parent.bounds[1] - parent.screenY);
      }

   }

   final boolean isTarget() {
      boolean result = false;
      // Sequences 3, 6, 14 and 15 set the flag and fall through to the shared return; every other
      // sequence gives false.
      switch(this.frame) {
      case 3:
      case 6:
      case 14:
      case 15:
         result = true;
      case 4:
      case 5:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 16:
      default:
         return result;
      }
   }

   final boolean isSpecialTarget() {
      boolean result = false;
      switch(this.frame) {
      case 14:
         result = true;
      default:
         return result;
      }
   }

   /**
    * Empty here; the method exists so other types can override it.
    */
   public void onTaskDone(int[] action) {
   }

   public final void render(boolean highlighted) {
      // Used as the lower clamp value 0 in the kind-8 effects.
      int minParam = 0;
      this.updateScreenPos();
      switch(this.kind) {
      case 0:
         ((Building)this).drawBuilding(highlighted);
         break;
      case 1:
         ((MapUnit)this).draw();
         break;
      case 2:
         this.renderAttached();
         break;
      case 3:
         this.renderAttached();
         break;
      case 4:
         this.placeAnimation(this.screenX, this.screenY);
         break;
      case 5: {
         String text = GameCore.getString(this.data[4]);
         // Integer.MIN_VALUE as the value means the text is drawn without a number filled in.
         if(this.data[5] != Integer.MIN_VALUE) {
            text = GLLib.formatText(text, new String[]{GLLib.formatNumber(this.data[5], GameCore.numberFormat)});
         }

         GameCore.sprites[this.spriteIndex].setPage(this.tint);
         GameCore.sprites[this.spriteIndex].drawString(GLLib.graphics, text, this.screenX + (this.data[2] + 128 >> 8), this.screenY + (this.data[3] + 128 >> 8), this.data[6]);
         break;
      }
      case 6:
         // Markers are hidden in game states 1, 2 and 3, while the HUD is hidden, and when the
         // parent is off the map, not ready, or a building with flag 32.
         if(GameCore.gameState != 1 && GameCore.gameState != 2 && GameCore.gameState != 3 && !GameCore.isHudHidden()) {
            GameEntity parent = this.getLinkedEntity();
            if(parent != null && GameCore.isVisibleOnMap(parent)) {
               boolean parentReady;
               switch(parent.kind) {
               case 0:
                  parentReady = ((Building)parent).isTileFree();
                  break;
               case 1:
                  parentReady = GameCore.isTileActive(((MapUnit)parent).getTileInfo());
                  break;
               case 7:
                  parentReady = true;
                  break;
               default:
                  parentReady = false;
               }

               if(!parentReady) {
                  break;
               }

               Building building = this.getLinkedBuilding();
               if(building != null && (building.buildingFlags & 32) != 0) {
                  break;
               }

               if(this.anim != null) {
                  this.anim.offsetX = this.screenX;
                  this.anim.offsetY = this.screenY;
                  this.anim.render();
               }

               // At the last frame of a target sequence the building's label for that sequence is
               // drawn 36 pixels above the marker, and nothing more is drawn.
               boolean atLastFrame = this.isTarget() && this.anim.frameIndex == this.anim.getSequenceLength(true) - 1;
               if(atLastFrame) {
                  int labelFrame = this.frame;
                  String label;
                  switch(parent.kind) {
                  case 0:
                     label = ((Building)parent).getLabel(labelFrame);
                     break;
                  default:
                     label = null;
                  }

                  if(label != null) {
                     GameCore.sprites[GameCore.fontIndex(0)].setPage(0);
                     GameCore.sprites[GameCore.fontIndex(0)].drawString(GLLib.graphics, label, this.screenX, this.screenY - 36, 3);
                  }
                  break;
               }

               // Sequence 14 also draws the building's icon from sprite 94, restarting at frame 0
               // when the marker's frame index passes the icon's frame count.
               if(this.isSpecialTarget()) {
                  int iconFrameId = this.frame;
                  int iconId;
                  switch(parent.kind) {
                  case 0:
                     iconId = ((Building)parent).getSlotLimit(iconFrameId);
                     break;
                  default:
                     iconId = -1;
                  }

                  if(iconId >= 0) {
                     SpriteFont iconSprite = GameCore.sprites[94];
                     iconSprite.drawRotatedPart(GLLib.graphics, iconId, this.anim.frameIndex >= iconSprite.getAnimFrameCount(iconId)?0:this.anim.frameIndex, this.screenX - 16, this.screenY - 36, 0);
                  }
               }
            }
         }
         break;
      case 7: {
         Chaser chaser = (Chaser)this;
         boolean blinkOn;
         if(chaser.state == 8) {
            // Bit 256 of the clock flips every 256 ms, so a chaser in state 8 shows for 256 ms and
            // hides for 256 ms.
            blinkOn = (System.currentTimeMillis() & 256L) != 0L;
         } else {
            blinkOn = true;
         }

         if(blinkOn) {
            chaser.anim.sprite.setPage(chaser.tint);
            chaser.anim.offsetX = chaser.screenX;
            chaser.anim.offsetY = chaser.screenY;
            chaser.anim.render();
         }

         if(chaser.hasSlot()) {
            chaser.updateSlotSprite();
         }
         break;
      }
      case 8: {
         int drawX = this.screenX;
         int drawY = this.screenY;
         switch(this.data[1]) {
         case 0:
            // The timer counts down from 5000, so the effect parameter ramps up during the first
            // 256 ms and down during the last 256: at 4900 it is 100, at 100 it is 100, and in
            // between it is -1.
            if(this.data[2] < 256) {
               this.anim.effectParam = this.data[2];
            } else if(this.data[2] + 256 >= 5000) {
               this.anim.effectParam = 5000 - this.data[2];
            } else {
               this.anim.effectParam = -1;
            }
            break;
         case 1:
            this.anim.effectParam = -1;
            // Near the target the draw point is offset against the velocity by |sin(quarterAngle -
            // angle)|, where the angle grows by 256 per 1000 ms of timer.
            if(this.distanceToPoint(GameCore.targetX, GameCore.targetY) <= 576) {
               int swayX = this.velX + 128 >> 8;
               int angle = this.data[2] * 256 / 1000;
               int scaleX = GLLib.sin(GLLib.quarterAngle - angle) < 0?-GLLib.sin(GLLib.quarterAngle - angle):GLLib.sin(GLLib.quarterAngle - angle);
               int offsetX = swayX * -scaleX;
               int swayY = this.velY + 128 >> 8;
               int scaleY = GLLib.sin(GLLib.quarterAngle - angle) < 0?-GLLib.sin(GLLib.quarterAngle - angle):GLLib.sin(GLLib.quarterAngle - angle);
               offsetX += 128;
               drawY = (-scaleY * swayY + 128 >> 8) + drawY;
               drawX += offsetX >> 8;
            }
            break;
         case 3: {
            // Spirals inwards while the timer runs.
            int angle = this.data[2] * 512 / 1000;
            // The radius shrinks from 16 by 16 per 2000 ms of timer, e.g. 8 at a timer of 1000,
            // and stays 16 while the timer is negative; the angle grows by 512 per 1000 ms.
            int radius = 16 - ((this.data[2] << 4) / 2000 >= 0?(this.data[2] << 4) / 2000:minParam);
            int offsetX = GLLib.sin(angle) * radius;
            drawY = (GLLib.sin(GLLib.quarterAngle - angle) * radius + 128 >> 8) + drawY;
            drawX += offsetX + 128 >> 8;
            break;
         }
         case 4:
            // A negative timer is clamped to 0 before being used as the effect parameter.
            this.anim.effectParam = this.data[2] < 0?minParam:this.data[2];
            break;
         default:
            break;
         }

         this.anim.offsetX = drawX;
         this.anim.offsetY = drawY;
         this.anim.render();
         break;
      }
      case 9: {
         drawLabel(GameCore.sprites[this.spriteIndex], this.altFrame, this.x, this.y, 0);
         // Bar width is the current value scaled against the maximum to at most 50 pixels; the
         // 6-pixel bar starts 25 pixels left of the entity.
         int barWidth = GameCore.scaleToWidth(this.data[0], this.data[1], 50);
         // Bar color depends on how full it is.
         if(this.data[0] == this.data[1]) {
            // Four colours: one when the bar is full, then above half, above a third, and at or
            // below a third.
            GLLib.graphics.setColor(3403264);
         } else if(this.data[0] > this.data[1] / 2) {
            GLLib.graphics.setColor(16768290);
         } else if(this.data[0] > this.data[1] / 3) {
            GLLib.graphics.setColor(16746496);
         } else {
            GLLib.graphics.setColor(13369344);
         }

         GLLib.fillRect(GLLib.graphics, this.screenX - 25, this.screenY, barWidth, 6);
         break;
      }
      case 10:
         if(this.anim != null) {
            this.anim.offsetX = this.screenX;
            this.anim.offsetY = this.screenY;
            this.anim.render();
         }
         break;
      default:
      }
   }

   // Bit 1: visible now, bit 2: visible before, bit 4: bounds computed.
   final boolean updateVisibility() {
      return this.updateVisibility(false);
   }

   /**
    * Refreshes bounds and the visible bit and returns whether the entity is on screen; with
    * drawWhenShown it also marks the entity dirty when it has just turned visible.
    */
   final boolean updateVisibility(boolean drawWhenShown) {
      boolean wasVisible = (this.entityFlags & 1) != 0;
      this.updateBounds();
      if((this.entityFlags & 4) == 0) {
         if(wasVisible) {
            this.entityFlags |= 2;
         } else {
            this.entityFlags &= -3;
         }

         this.entityFlags |= 4;
      }

      if(this.bounds == null) {
         this.entityFlags &= -2;
         this.entityFlags &= -3;
      } else if(this.bounds[0] <= 850 && this.bounds[0] + this.bounds[2] >= -50 && this.bounds[1] <= 530 && this.bounds[1] + this.bounds[3] >= -50) {
         this.entityFlags |= 1;
      } else {
         this.entityFlags &= -2;
      }

      // Only the change from hidden to shown marks the area dirty, not every visible tick.
      if(drawWhenShown && !wasVisible && (this.entityFlags & 1) != 0) {
         this.drawSelf();
      }

      return (this.entityFlags & 1) != 0;
   }

   final void setAnimState(boolean alternate) {
      // Bar type 1 always goes to state 4; other types use state 3 or 2, and for type 0 both of
      // those read -1 from stateFramesA, so the bar is removed at once.
      if(this.data[0] == 1) {
         this.setState(4);
      } else if(alternate) {
         this.setState(3);
      } else {
         this.setState(2);
      }

   }
}
