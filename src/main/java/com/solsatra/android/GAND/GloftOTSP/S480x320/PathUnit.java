/*
 * Runs one map unit through a numbered state machine on a tile grid. The constructor places the
 * unit and blocks its tile. In mode 0 it starts in state 0 with a HUD sprite; otherwise it starts
 * in state 2 with an effect link and a 300000 ms lifetime. Each update advances the animations and
 * counts down waitTime, then acts by phase. State 2 waits and then picks a target with
 * findNextTarget. States 3 and 4 walk a CanvasState path through advance and followPath. State 7
 * waits for its animation, and state 8 waits 2000 ms before removal. setState runs each phase's
 * entry actions and picks its animation.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

final class PathUnit extends GameObject {

    // --- Core movement/state fields ---
    int pixelX;
    int pixelY;
    /**
     * Direction from 0 to 255, set in followPath.
     */
    private int heading;
    /**
     * Milliseconds spent in state 8; state 9 zeroes it.
     */
    private int idleTime;
    /**
     * -1 means no path. pathStep indexes the waypoint being walked to and is -1 before the first
     * one.
     */
    private int pathId;
    private int pathStep;
    /**
     * World coordinates of the current leg's end, each -1 when unset; they are shifted left 8 when
     * passed to setScreenPos.
     */
    private int[] targetTile;
    /**
     * Counts down in milliseconds on every update; only states 2, 4 and 6 read it.
     */
    private int waitTime;

    // --- Resource / timing fields ---
    UnitType template;
    /**
     * In mode 0 it starts at stat 22 and drops only through applyDamage. Otherwise it is a
     * lifetime counted down on every update.
     */
    private int timeLeft;
    private int stamina;

    // --- Attached overlays / effects ---
    private GameObject indicator;
    private GameObject hudSprite;

    // Walking speed for the current state
    private int moveSpeed;

    public PathUnit(int logicId, int tx, int ty, UnitType data) {
        this.reset();
        kind = 7;
        uid = logicId;
        layer = 1;
        // Outside mode 0, a tile on an inactive cell ends construction here, so the unit is
        // neither placed nor registered and template stays null.
        if (!CanvasState.isMode(0) && !CanvasState.isCellActive(CanvasState.cellAt(CanvasState.tileToWorldX(tx, ty), CanvasState.tileToWorldY(tx, ty)))) return;
        this.setScreenPos(CanvasState.tileToWorldX(tx, ty) << 8, CanvasState.tileToWorldY(tx, ty) << 8);
        template = data;
        spriteIndex = template.bits[3];
        animRow = template.bits[5];
        extra = template.bits[6];
        attach(spriteIndex, animRow, -1, true);
        this.changeMode(2);
        this.slot = CanvasState.registerObject(this);
        this.finishInit();
        this.layoutFrames();
        this.setTileBlocked(true);

        heading = 0;
        idleTime = 0;
        pathId = -1;
        pathStep = -1;
        targetTile = new int[] { -1, -1 };
        indicator = null;
        // Stat 31 is the starting stamina; applyDamage never drops it below 1.
        stamina = template.bits[31];
        if (CanvasState.isMode(0)) {
            timeLeft = template.bits[22];
            // The HUD sprite gets timeLeft as its last argument, and update keeps params[0]
            // current.
            hudSprite = create(9, new int[] { takeId(), posX, posY, 2, timeLeft });
            this.setState(0);
        } else {
            indicator = createLink(72, this);
            this.setIndicator(22, template.bits[33]);
            timeLeft = 300000; // lifetime in milliseconds
            hudSprite = null;
            this.setState(2);
        }
    }

    /**
     * Returns true once the path, or a single target, is done. The tile flag is lifted before the
     * move and set again after it, so occupancy follows the unit. An axis counts as reached when
     * it equals the target or has passed it in the direction of travel, and it is then clamped.
     * Example: with target 100 and velX positive, a posX of 103 is reached and set back to 100 <<
     * 8. An axis with zero velocity that is off target never counts as reached.
     */
    private boolean advance(int dt) {
        this.setTileBlocked(false);
        int dx = CanvasState.scaled(velX, dt), dy = CanvasState.scaled(velY, dt);
        int newX = pixelX + dx, newY = pixelY + dy;
        this.setScreenPos(newX, newY);
        boolean[] reached = new boolean[] { false, false };
        if ((posX <= targetTile[0] || velX <= 0) && (posX >= targetTile[0] || velX >= 0) && posX != targetTile[0]) reached[0] = false;
        else reached[0] = true;
        if ((posY <= targetTile[1] || velY <= 0) && (posY >= targetTile[1] || velY >= 0) && posY != targetTile[1]) reached[1] = false;
        else reached[1] = true;
        this.setScreenPos(
                reached[0] ? targetTile[0] << 8 : pixelX, reached[1] ? targetTile[1] << 8 : pixelY
        );
        this.setTileBlocked(true);
        if (reached[0] && reached[1]) {
            // With a path, a reached waypoint loads the next leg, and the move finishes only when
            // followPath finds no further step.
            if (this.hasPath()) {
                if (this.followPath()) {
                    this.snapToTarget();
                    this.clearPath();
                    return true;
                }
            } else {
                this.snapToTarget();
                this.clearPath();
                return true;
            }

        }
        return false;
    }

    // Returns true if path is complete; false if path step is valid
    private boolean followPath() {
        boolean isComplete = false;
        // The index is stepped before the fetch, so the first call after findNextTarget moves
        // pathStep from -1 to 0.
        short[] stepData = CanvasState.getPathStep(pathId, ++pathStep);
        if (stepData == null) {
            isComplete = true;
        } else {
            // The old target is the start of the new leg. This is why findNextTarget seeds
            // targetTile with the unit's own position before the first call.
            int prevX = targetTile[0], prevY = targetTile[1];
            targetTile[0] = CanvasState.tileToWorldX(stepData[0], stepData[1]);
            targetTile[1] = CanvasState.tileToWorldY(stepData[0], stepData[1]);
            int tileX = CanvasState.toTileX(targetTile[0], targetTile[1]), tileY = CanvasState.toTileY(targetTile[0], targetTile[1]);
            int posTileX = CanvasState.toTileX(posX, posY), posTileY = CanvasState.toTileY(posX, posY);
            // A waypoint on the unit's current tile is a leg of no length, left at the next advance
            // for the step after it; if it is the last step the path counts as complete.
            if (tileX == posTileX && tileY == posTileY) {
                if (CanvasState.getPathStep(pathId, pathStep + 1) == null) return true;
            }
            int distance = CanvasState.sqrt((targetTile[0] - prevX) * (targetTile[0] - prevX)
                    + (targetTile[1] - prevY) * (targetTile[1] - prevY),
                    24);
            // Velocity is moveSpeed times the leg direction, scaled by 256 over the leg length. A
            // leg 30 right and 40 down gives components in the ratio 3 to 4, and a zero-length leg
            // gives zero velocity.
            int newVelX = moveSpeed * (distance == 0 ? 0 : CanvasState.divide((targetTile[0] - prevX) << 8, distance));
            int newVelY = moveSpeed * (distance == 0 ? 0 : CanvasState.divide((targetTile[1] - prevY) << 8, distance));
            // From the second leg on, a change of direction moves the unit to the leg start and
            // recomputes heading. Adding 32, an eighth of 256, centres updateFrame's quarters on
            // angles 0, 64, 128 and 192, so an angle of 250 becomes heading 26, which is direction
            // 0.
            if (pathStep > 0 && !(velX == newVelX && velY == newVelY)) {
                posX = prevX;
                posY = prevY;
                if (newVelX != 0 || newVelY != 0) {
                    heading = (CanvasState.angleTo(
                            (stepData[0] << 8) - (CanvasState.toTileX(posX, posY) << 8),
                            (stepData[1] << 8) - (CanvasState.toTileY(posX, posY) << 8)
                    ) + 32) & 255;
                }
            }
            velX = newVelX;
            velY = newVelY;
        }
        return isComplete;
    }

    // True while a path is assigned
    private boolean hasPath() {
        return pathId >= 0;
    }

    // Picks a free tile near the unit and starts a path to it.
    // state: if not -1, the unit enters this state on success; on failure it enters state 2.
    private void findNextTarget(int state) {
        boolean foundTarget = false;
        int[] tile = null;
        int attempts = 10;
        // The counter runs from 10 down to 0, which allows up to 11 tries.
        while (attempts-- >= 0) {
            int curTx = CanvasState.toTileX(posX, posY), curTy = CanvasState.toTileY(posX, posY);
            int nx, ny;
            // Use the tile chosen by the game if there is one, otherwise a random nearby tile.
            if (CanvasState.hasTargetTile(this)) {
                CanvasState.pickTargetTile(this);
                int[] result = CanvasState.getPickedTile();
                nx = result[0];
                ny = result[1];
            } else {
                // Random offsets are pushed away from zero, so 0 becomes -1 and 2 becomes 3, and
                // this branch never picks the current tile.
                int offX = CanvasState.randomRange(-3, 4), offY = CanvasState.randomRange(-3, 4);
                nx = curTx + (offX > 0 ? offX+1 : offX-1);
                ny = curTy + (offY > 0 ? offY+1 : offY-1);
            }
            if (nx >= 0 && nx < CanvasState.mapWidth && ny >= 0 && ny < CanvasState.mapHeight
                    && !CanvasState.hasTileFlag(nx, ny, 1, 1, 94)) {
                tile = new int[] { nx, ny };
                break;
            }
        }
        if (tile != null) {
            int pickupX = tile[0], pickupY = tile[1];
            // A target on the current tile (possible from pickTargetTile), an unreachable tile, or
            // 11 failed tries all end in state 2.
            if (pickupX == CanvasState.toTileX(posX, posY) && pickupY == CanvasState.toTileY(posX, posY)) {
                this.clearPath();
            } else if (CanvasState.isReachable(
                    CanvasState.toTileX(posX, posY), CanvasState.toTileY(posX, posY),
                    pickupX, pickupY, 94
            )) {
                foundTarget = true;
                // The old path is released before a new id is taken. The tile stays unblocked
                // until advance blocks it again.
                this.setTileBlocked(false);
                CanvasState.releasePath(pathId);
                targetTile[0] = posX;
                targetTile[1] = posY;
                pathId = CanvasState.nextPathId();
                pathStep = -1;
                this.followPath();
            }
            if (foundTarget) {
                if (state != -1) this.setState(state);
                return;
            }
        }
        this.setState(2);
    }


    // Sets tile occupancy: blocked=true sets flag 16, blocked=false clears it.
    private void setTileBlocked(boolean blocked) {
        // Works on the tile under posX and posY at call time, so a clear must run before the
        // position changes to undo the earlier set.
        if (blocked) {
            CanvasState.setTileFlags(CanvasState.toTileX(posX, posY), CanvasState.toTileY(posX, posY), 1, 1, 16);
        } else {
            CanvasState.clearTileFlags(CanvasState.toTileX(posX, posY), CanvasState.toTileY(posX, posY), 1, 1, 16);
        }

    }

    // Shows the attached effect sprite with the given animation (animId >= 0),
    // or hides it and stops its animation (animId < 0).
    private void setIndicator(int animId, int offset) {
        if (indicator == null) return;

        if (animId >= 0) {
            // Effect type 29 plays its animation with loop flag 1, the others with -1.
            if (indicator.slot < 0) indicator.register();
            indicator.followTarget(offset);
            boolean loop = indicator.spriteIndex == 29;
            indicator.playAnimation(animId, loop ? 1 : -1);

        } else {
            if (indicator.slot >= 0) indicator.unregister();
            indicator.playAnimation(-1, -1);
        }

    }

    // Full reset: release path, clear target and tile, remove the unit, its effect sprite and its HUD sprite.
    private void resetUnit() {
        this.clearPath();
        this.clearTarget();
        this.setTileBlocked(false);
        CanvasState.unregisterObject(slot);
        this.setIndicator(-1, 0);
        indicator = null;

        if (hudSprite != null) {
            CanvasState.removeEffect(hudSprite.slot);
            hudSprite = null;
        }
    }

    // Chooses the unit's directional animation for its current phase.
    private void updateFrame() {
        // Offsets added to stat 5 are 0 for phases 0 and 2, 4 for phase 3, 8 for phase 4, 12 for
        // phases 6 and 8, and 20 for phase 7. Only phase 7 keeps loop flag 1, and phases 7 and 8
        // restart even when the id is unchanged.
        int phaseId;
        int loop = 1;
        boolean restart = false;
        switch (phase) {
            case 0:
                phaseId = template.bits[5];
                loop = -1;
                break;
            case 2:
                phaseId = template.bits[5];
                loop = -1;
                break;
            case 3:
                phaseId = template.bits[5] + 4;
                loop = -1;
                break;
            case 4:
                phaseId = template.bits[5] + 8;
                loop = -1;
                break;
            case 6:
                phaseId = template.bits[5] + 12;
                loop = -1;
                break;
            case 7:
                phaseId = template.bits[5] + 20;
                restart = true;
                break;
            case 8:
                phaseId = template.bits[5] + 12;
                restart = true;
                loop = -1;
                break;
            default:
                loop = -1;
                phaseId = -1;
                break;
        }
        if (phaseId < 0) return;
        // heading is 0-255; each quarter turn selects one of four directions
        int camOffset = (heading << 2) / 256;
        // For example, stat 5 of 40, phase 4 and heading 200 give 40 + 8 + 800 / 256 = 51.
        phaseId += camOffset;
        if (animator == null) return;
        if (animator.animationId == phaseId && !restart) return;
        animator.setAnimation(-1, -1);
        animator.setAnimation(phaseId, loop);
    }

    private void clearTarget() {
        targetTile[0] = targetTile[1] = -1;
    }

    // Moves to the target position (8.8 fixed point), zeros velocity,
    // clears the target and blocks the tile.
    private void snapToTarget() {
        this.setScreenPos(
                targetTile[0] << 8,
                targetTile[1] << 8
        );
        velY = velX = 0;
        this.clearTarget();
        this.setTileBlocked(true);
    }

    @Override
    public final void onPlaced() {
        if (CanvasState.isMode(0)) {
            CanvasState.onUnitPlaced(this);
        }
    }

    // Sets the functional phase of the unit, and handles entry triggers.
    public final void setState(int newPhase) {
        switch (newPhase) {
            case 2:
                this.clearTarget();
                this.clearPath();
                // The wait lies between stat 28 and stat 29 seconds, so stats of 2 and 5 give
                // roughly 2000 to 5000 ms.
                waitTime = CanvasState.randomRange(template.bits[28] * 1000, template.bits[29] * 1000 + 1);
                break;

            case 3:
                // moveSpeed is read only in followPath when a leg starts, so a change applies from
                // the next leg.
                moveSpeed = template.bits[23];
                break;

            case 4:
                waitTime = 3000;
                moveSpeed = template.bits[24];
                break;

            case 6:
                if (indicator == null) {
                    // Mode 0 units have no indicator until this point.
                    indicator = GameObject.createLink(29, this);
                }
                this.setIndicator(3, template.bits[33]);
                this.clearTarget();
                this.clearPath();
                waitTime = 2000;
                moveSpeed = template.bits[24];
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
                // After this, phase 9 leaves the animation unchanged.
                this.resetUnit();
                CanvasState.onUnitRemoved();
                break;

            default:
                break;
        }

        phase = newPhase;
        this.updateFrame();
    }

    // Applies damage to this unit; if timeLeft drops to 0, enters state 8, otherwise state 7.
    // The computed amount is taken from stamina, reported and shown as a sprite group.
    public final void applyDamage(int damage, int skillType) {
        // Decrement time left; clamp to 0.
        timeLeft = timeLeft - damage > 0 ? timeLeft - damage : 0;
        
        int dmg = template.bits[30];
        int[][] payload = new int[2][2];
        // setState runs before the amount is worked out, so the path and target are already
        // cleared and the animation for state 7 or 8 restarted.
        if (timeLeft <= 0) {
            // Unit dies: enter state 8
            this.setState(8);
            
            dmg = stamina;
            switch (skillType) {
                case 1051:
                    dmg = stamina << 1;
                    break;

                case 1054:
                    dmg = stamina * 3;
                    break;

                default:
                    dmg = stamina;
                    break;
            }
            payload[1][0] = 2;
            payload[1][1] = 1;
        } else {
            // Unit survives: enter state 7
            this.setState(7);
            
            if (skillType >= 0) {
                dmg = dmg << 2;
            } else {
                dmg = dmg * CanvasState.damageMultiplier();
            }
        }
        // Subtract computed damage from stamina (min 1).
        stamina = stamina - dmg > 1 ? stamina - dmg : 1;
        // With stamina 50 and skill 1051, the fatal amount is 100 and stamina stops at 1. A
        // surviving hit with stat 30 of 5 and skill 0 reports 20, and payload row 1 stays all
        // zeros.
        payload[0][0] = 3;
        payload[0][1] = dmg;
        CanvasState.recordHit(template, payload[0][1]);
        GameObject.spawnGroup(this, payload, true, 0);
    }

    @Override
    public final boolean isInteractive() { return phase != 7 && phase != 8; }

    @Override
    public final void onTap() {
        if (CanvasState.isMode(0)) return;
        // Asks the player for a tile next to this unit. If there is one, slots 2 and 3 get that
        // tile, and slot 4 gets 128 when the unit's x is at or left of the tile's world x,
        // otherwise 0. Slots 5 and 6 name this unit, and slots 10 and 11 carry the template's code
        // and value.
        UnitSprite anchorUnit = CanvasState.player;
        int[] dropTile = anchorUnit.findApproachTile(this);
        if (dropTile != null) {
            int linkType = CanvasState.isMode(0) ? 39 : 19;
            int [] linkConfig = CanvasState.newCommand(anchorUnit, linkType);
            linkConfig[2] = dropTile[0];
            linkConfig[3] = dropTile[1];
            linkConfig[4] = posX <= CanvasState.tileToWorldX(dropTile[0], dropTile[1]) ? 128 : 0;
            linkConfig[5] = kind;
            linkConfig[6] = slot;
            linkConfig[7] = 0;
            linkConfig[8] = 0;
            linkConfig[9] = 0;
            linkConfig[10] = template.code;
            linkConfig[11] = template.value;
            // While links is set, state 2 outside mode 0 keeps waiting, and a unit walking in
            // state 3 stops at its target.
            links = linkConfig;
            poolIndex = GameObject.allocSlot(mobility());
            CanvasState.playSound(38, false);
        }
    }

    @Override
    public final void update(int dt) {
        animator.advance(dt);
        if (hasPoolSprite()) {
            GameObject.animPool[poolIndex][0].advance(dt);
        }
        waitTime -= dt;
        switch (phase) {
            case 2:
                // Reads as: waitTime > 0, or (not mode 0 and links set).
                if (waitTime > 0 || !CanvasState.isMode(0) && links != null) break;
                this.findNextTarget(3);
                break;

            case 3: {
                // There is nothing to walk when no path exists and each target axis is unset or
                // already reached.
                if (!hasPath() && (targetTile[0] < 0 || posX == targetTile[0])
                        && (targetTile[1] < 0 || posY == targetTile[1])) break;
                boolean arrived = this.advance(dt);
                this.updateFrame();
                // Here enemies are searched for only in mode 0; state 4 searches in every mode.
                int enemyId = CanvasState.isMode(0) ? CanvasState.findEnemy(this) : -1;
                if (enemyId >= 0 && CanvasState.canAttack(enemyId, this)) {
                    CanvasState.attack(enemyId, this);
                } else if (arrived) {
                    this.setState(2);
                } else if (links != null) {
                    this.snapToTarget();
                    this.clearPath();
                    this.setState(2);
                }
                if (!CanvasState.isMode(0)) {
                    this.indicator.followTarget(template.bits[33]);
                }
                break;
            }

            case 4:
                if (waitTime <= 0) {
                    this.clearTarget();
                    this.clearPath();
                    this.setState(2);
                } else {
                    boolean retarget = true;
                    // With nothing to walk to, the unit retargets at once. While moving, it
                    // retargets only after a finished move with no attack, and it stays in state
                    // 4.
                    if (hasPath() || targetTile[0] >= 0 && posX != targetTile[0]
                            || targetTile[1] >= 0 && posY != targetTile[1]) {
                        boolean moveComplete = this.advance(dt);
                        this.updateFrame();
                        int enemyId = CanvasState.findEnemy(this);
                        if (enemyId >= 0 && CanvasState.canAttack(enemyId, this)) {
                            CanvasState.attack(enemyId, this);
                            retarget = false;
                        } else if (!moveComplete) {
                            retarget = false;
                        }
                    }
                    if (retarget) {
                        this.findNextTarget(-1);
                    }
                }
                break;

            case 6:
                if (waitTime <= 0) {
                    this.setIndicator(-1, 0);
                    this.findNextTarget(4);
                }
                break;

            case 7:
                // Waits for the restarted phase 7 animation, then walks on in state 4.
                if (animator.isFinished()) {
                    this.clearTarget();
                    this.clearPath();
                    this.findNextTarget(4);
                }
                break;

            case 8:
                if ((idleTime += dt) < 2000) break;
                this.setState(9);
                break;

            case 9:
                idleTime = 0;
                break;

            default:
                break;
        }
        // Outside mode 0, the unit is removed after 300000 ms without entering state 9.
        if (!CanvasState.isMode(0)) {
            timeLeft -= dt;
            if (timeLeft <= 0) {
                this.resetUnit();
            }
        }
        if (hudSprite != null) {
            int t = timeLeft;
            hudSprite.params[0] = t;
            hudSprite.setPosition(posX, posY + 18);
        }
    }

    @Override
    public final void onEvent(int[] gfxData) {
        // Without item 1049, the game prompts, goes to state 17 and drops links, so the unit
        // resumes wandering. With the item, the unit is removed and useItem(0) is called.
        if (CanvasState.inventoryIndex(1049) == -1) {
            CanvasState.showItemPrompt();
            CanvasState.showMessage(CanvasState.getItemText(12, 1049));
            CanvasState.setState(17);
            this.links = null;
        } else {
            this.resetUnit();
            CanvasState.useItem(0);
        }
    }

    @Override
    public final void onSignal(int phase) {
        // Outside mode 0, a signal is passed on only while item 1049 is held.
        if (CanvasState.isMode(0) || CanvasState.inventoryIndex(1049) >= 0) {
            CanvasState.onUnitSignal(phase, template);
        }
    }

    public final void clearPath() {
        // Releasing the path and setting pathId to -1 makes hasPath false, so advance then stops at
        // the current target.
        CanvasState.releasePath(pathId);
        pathId = -1;
        pathStep = -1;
    }
}
