/*
 * Drives one map unit: it walks tile paths, carries out timed commands on buildings and other
 * units, and, for types other than 0, can carry an item that expires. Each frame update moves the
 * unit with moveToward, which pulls waypoints through followPath until the path ends and
 * stopMoving snaps it in place. Once the unit stands still, advanceCommand counts down the pending
 * command and applies its effect. Commands are int arrays from CanvasState.newCommand that
 * issueOrder, prepareTask, prepareAction or canOccupy fill in. While standing, a unit marks its
 * tile with a blocking flag through setBlocking; tryMoveTo clears that flag when a walk starts.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

/**
 * The constructor sets kind to 1, and findApproachTile and prepareAction use that kind to treat a
 * unit as a one-tile target in command slot 5.
 */
final class UnitSprite extends GameObject {
    /**
     * Type 0 owns the shared hud sprite, uses blocking flag 64 and has the cutscene states in
     * update. Types 1 and 2 get an overlay icon. Type 3 picks animations through updateSprite and
     * uses patience. isInteractive is false for types 0 and 3.
     */
    int unitType;
    /**
     * moveToward adds the dt-scaled velocity to these to get the next screen position.
     */
    int pixelX,pixelY;
    /**
     * A value of -1 means no path, which hasPath tests. Any other value must be handed back
     * through CanvasState.releasePath, as stopPath and tryMoveTo do.
     */
    private int pathId;
    /**
     * followPath pre-increments this, so the -1 that tryMoveTo stores makes the first requested
     * step index 0.
     */
    private int pathIndex; // index of the current waypoint on the path
    /**
     * Holds world coordinates, written by followPath from tileToWorldX/Y. The pair {-1, -1} means
     * no target, which is the value stopMoving restores and update tests for.
     */
    private int[] targetTile; // tile the unit is walking to
    /**
     * setCarriedItem sets this to timeFromNow(bits[12] * 60000). update compares it with clockNow
     * every frame, and the two are reset to 0 when the item is removed.
     */
    long deadlineTime; // time at which the carried item runs out
    long timeNow;
    /**
     * An angle from 0 to 255. (heading << 2) / 256 turns it into one of four animation directions.
     * For example, 96 gives 384 / 256 = 1 and 200 gives 800 / 256 = 3.
     */
    private int heading;
    /**
     * update compares this with heading, so a turn re-selects the animation even when the phase
     * has not changed. The constructor sets it to -1 so that the first comparison always differs.
     */
    private int prevHeading;

    /**
     * This definition comes from group 9 when params[4] >= 0. Any of its bits[2], [3], [5] that
     * are not negative override the sprite, extra and animation-row parameters. bits[5] to bits[8]
     * also give the per-phase animations in update.
     */
    UnitType template;
    /**
     * When the item is removed, setCarriedItem calls this building's addAmount(1) and clears its
     * source item.
     */
    CityBuilding owner;

    /**
     * A non-null value makes onTap queue the unit, makes prepareAction issue command -4 and shows
     * overlay animation 8. onEvent removes it.
     */
    UnitType gift;
    /**
     * Type 3 units without a command call requeueUnit while this is positive. The constructor
     * starts it at 5.
     */
    int patience;

    /**
     * Null means idle. The slots are: [1] action code, [2] and [3] destination tile, [4] heading
     * to face, [5] target kind, [6] target slot, [7] elapsed time, [8] duration, [9] issue flags,
     * [10] and [11] definition code and value, [12] and [13] sound channel and sound id.
     */
    int[] pendingCommand = null;

    /**
     * This is set only when tryMoveTo runs while usingFallbackPath is already on. stopMoving then
     * clears both flags, so fallback mode ends at the end of that trip.
     */
    private boolean pathRequestedFlag; // set once a path was searched while ignoring blockers

    /**
     * tryMoveTo turns this on when a search with blocking mask 94 fails. It also makes both of
     * findApproachTile's first searches use the reduced mask 4.
     */
    private boolean usingFallbackPath; // search paths while ignoring blockers

    /**
     * This is static, so every unit shares it, and constructing each type 0 unit replaces it.
     * tryMoveTo sets its sprite, and updateSprite and the cutscene walk advance it.
     */
    static AnimatedSprite hud;

    /**
     * Only types 1 and 2 create one, linked with id 72. update registers or unregisters it
     * depending on whether an overlay animation is wanted, and releaseCommandState drops it.
     */
    private GameObject overlayEffect; // icon shown above the unit

    boolean hasWaypoint;

    int retargetIndex;

    /**
     * A non-null value puts the unit in phase 3 and starts the expiry countdown in update.
     * Clearing it through setCarriedItem moves the unit to phase 4.
     */
    UnitType carriedItem;

    /**
     * params holds [0] the sprite index, [2] the animation row, [3] the extra frame and [4] the
     * template id. When params is null, every value that has no template override becomes -1.
     */
    public UnitSprite(int id, int unitType, int x, int y, int[] params){
        // reset runs first so that the fields assigned below are not overwritten by defaults.
        reset();
        kind = 1;
        this.unitType = unitType;
        this.uid = id;
        layer = 1;
        // setScreenPos takes coordinates shifted left by 8 bits, the same form stopMoving and
        // followPath pass it.
        setScreenPos(CanvasState.snapX(x, y) << 8, CanvasState.snapY(x, y) << 8);
        phase = 0;
        pathId = -1;
        pathIndex = -1;
        targetTile = new int[]{ -1, -1 };
        template = (params != null && params[4] >= 0) ? CanvasState.getDefinition(9, params[4]) : null;
        // For example, with no template and params[0] = 5 the sprite index is 5. A template with
        // bits[2] = 3 would give 3 instead.
        this.spriteIndex = (this.template == null || this.template.bits[2] < 0) ? (params == null ? -1 : params[0]) : this.template.bits[2];
        this.animRow = (this.template == null || this.template.bits[5] < 0) ? (params == null ? -1 : params[2]) : this.template.bits[5];
        this.extra = (this.template == null || this.template.bits[3] < 0) ? (params == null ? -1 : params[3]) : this.template.bits[3];
        attach(this.spriteIndex, this.animRow, -1, false);
        changeMode(2);
        finishInit();
        // The slot returned here is the one that releaseCommandState and stopMoving later pass to
        // unregisterObject.
        slot = CanvasState.registerObject(this);
        // A type 0 unit starts at heading 96, which is animation direction 1. Every other type
        // starts at 0.
        setHeading(unitType == 0 ? 96 : 0);
        // This is reset after setHeading so that the first animation check in update sees a
        // heading change.
        prevHeading = -1;
        timeNow = deadlineTime = 0L;
        usingFallbackPath = false;
        pathRequestedFlag = false;
        hasWaypoint = false;
        layoutFrames();
        gift = null;
        // Only a template that matches 995, while the tutorial is on, starts with an item: the
        // group 14 definition for itemId. Because that item matches itemId, setCarriedItem does
        // not add it as a timed unit, and update also skips its expiry.
        if(!CanvasState.tutorialOn || template == null || !template.matches(995)) {
            carriedItem = null;
        } else {
            setCarriedItem(CanvasState.getDefinition(14, CanvasState.itemId), null);
        }
        // Marks the starting tile as occupied, so other units' path searches treat it as blocked.
        setBlocking(true);
        overlayEffect = ((this.unitType == 1 || this.unitType == 2) && this.overlayEffect == null) ? GameObject.createLink(72, this) : this.overlayEffect;
        patience = 5;
        retargetIndex = -1;
        // Each new type 0 unit replaces the shared hud, so the latest one is what every unit's hud
        // calls reach.
        if(this.unitType == 0) {
            hud = new AnimatedSprite();
        }
    }

    // changes the screen position of the unit
    private void moveToward(boolean checkBlocked, int dt) {
        // The velocity is scaled by the frame time before it is added to the screen position.
        setScreenPos(pixelX + CanvasState.scaled(velX, dt), pixelY + CanvasState.scaled(velY, dt));
        // An axis counts as reached when the position equals the target or has passed it in the
        // direction of travel. For example, target 100, posX 103 and velX > 0 counts as reached,
        // so an overshoot still ends the step.
        boolean[] reached = new boolean[]{ false, false };
        if ((posX > targetTile[0] && velX > 0) || (posX < targetTile[0] && velX < 0) || posX == targetTile[0])
            reached[0] = true;

        if ((posY > targetTile[1] && velY > 0) || (posY < targetTile[1] && velY < 0) || posY == targetTile[1])
            reached[1] = true;

        // Only when both axes are done does the unit take the next waypoint or, with no path left,
        // stop. stopMoving then snaps it back onto the exact target.
        if (reached[0] && reached[1]) {
            if (hasPath()) {
                followPath(checkBlocked);

                // A type 0 unit also ticks the command clock once per waypoint it reaches.
                if (unitType == 0) {
                    CanvasState.tickCommand(dt);
                }
            } else {
                stopMoving();
            }
        }
    }

    /** Searches the row at topTile + offset for a walkable tile, starting from the middle of the given width.
     *
     * @return an integer array containing the X and Y tile of the tile found, or null
     */
    private int[] findNearestWalkableX(int startTileRaw, int topTile, int width, int offset, boolean ignoreUnits, boolean fallback) {
        // right is the search radius: half the width, but at least 1. The search starts at the
        // middle column. For a width of 3 that gives radius 1 starting at startTileRaw + 1, and
        // for a width of 1 it gives radius 1 starting at startTileRaw itself.
        int right = width / 2 == 0 ? 1 : width / 2;
        int startTileCentered = startTileRaw + (width >> 1);
        int[] result = new int[2];
        // override if ignoring units:
        if (ignoreUnits) {
            startTileCentered = startTileRaw;
            right = 1;
        }
        // build flags
        int flags = fallback ? 4 : 94;
        if (!fallback && unitType == 0)
            flags &= ~0x40;
        // linear search:
        boolean found = false;
        // The row is topTile + offset. Every column that is not blocked is marked first, then
        // columns are tried outward from the middle, +i before -i. With width 4 and a start of 10,
        // the order is 12, 12, 13, 11, then 14 is skipped because it is out of range, then 10.
        if (!ignoreUnits) {
            // check which columns are free where we intend to go
            int check = topTile + offset;
            boolean[] xtycols = new boolean[width];
            for (int i = 0; i < width; i++)
                xtycols[i] = !CanvasState.isBlocked(startTileRaw + i, check, flags) ? true : false;
            for (int i = 0; i < right + 1; i++) {
                check = startTileCentered + i;
                if (check >= startTileRaw && check < startTileRaw + width && xtycols[check - startTileRaw] && isWalkable(check, topTile + offset, flags)) {
                    result[0] = check;
                    result[1] = topTile + offset;
                    found = true;
                    break;
                }
                check = startTileCentered - i;
                if (check >= startTileRaw && check < startTileRaw + width && xtycols[check - startTileRaw] && isWalkable(check, topTile + offset, flags)) {
                    result[0] = check;
                    result[1] = topTile + offset;
                    found = true;
                    break;
                }
            }
        } else {
            // try the start tile first
            if (!CanvasState.isBlocked(startTileCentered, topTile + offset, flags) && isWalkable(startTileCentered, topTile + offset, flags)) {
                result[0] = startTileCentered;
                result[1] = topTile + offset;
                found = true;
            // otherwise look at its neighbours
            } else {
                for (int i = 1; i <= right; i++) {
                    if (!CanvasState.isBlocked(startTileCentered - i, topTile + offset, flags) && isWalkable(startTileCentered - i, topTile + offset, flags)) {
                        result[0] = startTileCentered - i;
                        result[1] = topTile + offset;
                        found = true;
                        break;
                    } else if (!CanvasState.isBlocked(startTileCentered + i, topTile + offset, flags) && isWalkable(startTileCentered + i, topTile + offset, flags)) {
                        result[0] = startTileCentered + i;
                        result[1] = topTile + offset;
                        found = true;
                        break;
                    }
                }
            }
        }
        // The first tile that is free and reachable wins. Null tells findApproachTile to try
        // another side.
        return found ? result : null;
    }

    // picks the animation matching the current command
    private void updateSprite(int dt) {
        // While a path is active the walking set 4 is kept, and with neither a path nor a command
        // the idle set 0 is used. Otherwise the command's action code in slot 1 picks the base
        // animation.
        int baseAnim = 4;

        if (pathId >= 0) {
        } else if (hasCommand()) {
            // Type 3 units use their own smaller table. Any code it does not list gives -1.
            if (unitType == 3) {
                if (hasCommand()) {
                    switch (pendingCommand[1]) {
                        case 1:
                            break;
                        case 5:
                            baseAnim = 20;
                            break;
                        case 6:
                            baseAnim = 12;
                            break;
                        case 8:
                            baseAnim = 28;
                            break;
                        case 9:
                            baseAnim = 28;
                            break;
                        case 10:
                            baseAnim = 16;
                            break;
                        case 31:
                            baseAnim = 32;
                            break;
                        default:
                            baseAnim = -1;
                            break;
                    }
                } else {
                    baseAnim = -1;
                }
            } else {
                if (hasCommand()) {
                    switch (pendingCommand[1]) {
                        case -10:
                            baseAnim = 116;
                            break;
                        case -9:
                            // The animation switches halfway through the action. With 400 elapsed
                            // out of 1000, 800 < 1000 gives 120; once elapsed is 500 or more it
                            // gives 124.
                            baseAnim = pendingCommand[7] << 1 < pendingCommand[8] ? 120 : 124;
                            break;
                        case -4:
                        case 61:
                        case 62:
                        case 63:
                            baseAnim = 0;
                            break;
                        case 1:
                            break;
                        case 3:
                            baseAnim = 68;
                            break;
                        case 5:
                            baseAnim = 44;
                            break;
                        case 6:
                            {
                                // A building in state 2, or a missing building, gives animation
                                // 48; otherwise 12.
                                CityBuilding b = CanvasState.buildings[pendingCommand[6]];
                                baseAnim = (b != null && b.state != 2) ? 12 : 48;
                                break;
                            }
                        case 7:
                            baseAnim = 8;
                            break;
                        case 8:
                            baseAnim = 76;
                            break;
                        case 9:
                            baseAnim = !CanvasState.tutorialOn && !CanvasState.isDemo() ? 76 : 72;
                            break;
                        case 10:
                            baseAnim = 40;
                            break;
                        case 11:
                            {
                                // The target's subtype decides: 3 gives 8, 0 gives 48, and any
                                // other gives -1.
                                CityBuilding b = CanvasState.buildings[pendingCommand[6]];
                                if(b.subtype == 3) {
                                    baseAnim = 8;
                                } else if(b.subtype == 0) {
                                    baseAnim = 48;
                                } else {
                                    baseAnim = -1;
                                }
                                break;
                            }
                        case 28:
                            baseAnim = 64;
                            break;
                        case 31:
                            baseAnim = 80;
                            break;
                        case 39:
                            baseAnim = 24;
                            break;
                        case 46:
                            baseAnim = 16;
                            break;
                        case 56:
                            baseAnim = 8;
                            break;
                        case 59:
                            baseAnim = 88;
                            break;
                        case 60:
                            baseAnim = 96;
                            break;
                        case 87:
                            baseAnim = 112;
                            break;
                        default:
                            baseAnim = -1;
                            break;
                    }
                } else {
                    baseAnim = -1;
                }
            }
        } else {
            baseAnim = 0;
        }

        // The direction offset is added to the base. For example, base 48 with heading 128 plays
        // animation 50.
        animator.setAnimation(baseAnim + (heading << 2) / 256, -1);
        // advance the animator
        animator.advance(dt);

        if (unitType == 0)
            hud.advance(dt);
    }

    /** Advance the command workflow
     *
     * @param dt delta time
     */
    private void advanceCommand(int dt) {
        int extraBonus = 0;
        GameObject target = null;
        switch (pendingCommand[5]) {
            case 0:
                target = CanvasState.buildings[pendingCommand[6]];
                // complete the command at once if the building no longer waits for it
                if(target != null && (((CityBuilding)target).actionCode() == -1 || ((CityBuilding)target).actionCode() == -4)) { }
                else {
                    // Setting elapsed to the duration makes the completion check below fire this
                    // frame. With the target set to null, the command is then only cleared, with
                    // no effect applied.
                    pendingCommand[7] = pendingCommand[8];
                    target = null;
                }
                break;
            case 1:
                target = CanvasState.unitSlots[pendingCommand[6]];
                // complete the command at once if the target is gone
                if(target == null)
                    pendingCommand[7] = pendingCommand[8];
                break;
            case 7:
                target = CanvasState.pathUnits[pendingCommand[6]];
                // complete the command at once if the target is gone
                if(target == null)
                    pendingCommand[7] = pendingCommand[8];
                break;
            default:
                break;
        }
        // turn to that target
        if (target != null)
            setHeading(pendingCommand[4]);

        // Elapsed is 0 only before the first positive dt is added below, so this start-up block
        // runs once per command.
        if (pendingCommand[7] == 0) {
            int[] cmd = pendingCommand;
            boolean applyFlag;
            int n = -1;
            // Each action code picks a sound id n and the flag passed to playSound. When n stays
            // -1, no sound is played.
            switch (cmd[1]) {
                case 5:
                    n = 13;
                    applyFlag = false;
                    break;
                case 6:
                    n = 26;
                    applyFlag = false;
                    break;
                case 7:
                    {
                        CityBuilding b = CanvasState.buildings[cmd[6]];
                        if (b != null && b.subtype == 3) {
                            n = 11;
                            applyFlag = false;
                        } else
                            applyFlag = true;
                    }
                    break;
                case 8:
                    n = 33;
                    applyFlag = false;
                    break;
                case 9:
                    n = 66;
                    applyFlag = false;
                    break;
                case 10:
                    n = 12;
                    applyFlag = false;
                    break;
                case 11:
                    {
                        CityBuilding b = CanvasState.buildings[cmd[6]];
                        if (b != null && b.subtype == 3) {
                            n = 11;
                            applyFlag = false;
                        } else if (b != null && b.subtype == 0) {
                            n = 13;
                            applyFlag = false;
                        } else
                            applyFlag = true;
                    }
                    break;
                case 28:
                    n = 64;
                    applyFlag = false;
                    break;
                case 31:
                    n = 36;
                    applyFlag = false;
                    break;
                case 56:
                    {
                        CityBuilding b = CanvasState.buildings[cmd[6]];
                        if (b != null && b.subtype == 3) {
                            n = 11;
                            applyFlag = false;
                        } else
                            applyFlag = true;
                    }
                    break;
                case 59:
                    n = 21;
                    applyFlag = false;
                    break;
                case 60:
                    applyFlag = true;
                    break;
                default:
                    applyFlag = true;
                    break;
            }
            if(n >= 0) {
                int channel = CanvasState.playSound(n, applyFlag);
                if (channel >= 0) {
                    // store command info
                    cmd[12] = channel;
                    cmd[13] = n;
                }
            }
            // clear the command animation
            GameObject anim = CanvasState.findUnitFor(cmd);
            if(anim != null && anim.poolIndex >= 0) {
                int i = anim.poolIndex;
                if (GameObject.animPool != null && i >= 0) {
                    for (n = 0; n < GameObject.animPool[i].length; n++)
                            GameObject.animPool[i][n] = null;
                }
            }
            // Actions 5, 10 and 59 start the building's effect, but only on a building in category
            // 4.
            switch (cmd[1]) {
                case 5:
                case 10:
                case 59:
                    {
                        CityBuilding b = CanvasState.buildings[cmd[6]];
                        if (b != null && b.category == 4) {
                            b.startEffect();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        pendingCommand[7] += dt;
        // advance the command process
        if (pendingCommand[7] >= pendingCommand[8]) {
            if (target != null) {
                // This is the definition stored when the command was issued: the hero's for action
                // 28, otherwise the target's type.
                UnitType tmpUt = CanvasState.getDefinition(pendingCommand[10], pendingCommand[11]);
                // decrCounted decides whether a type 0 unit sends onSignal. Only the counter check
                // below can turn it off.
                boolean decrCounted = true;
                boolean checkCounter = false;
                boolean finished = false;
                switch (pendingCommand[1]) {
                    case 5:
                        checkCounter = true;
                        break;
                    case 7:
                    {
                        CityBuilding b = ((CityBuilding)target);
                        // Bit 1 of the issue flags retires the building's type. Otherwise a
                        // building with stock refunds its ingredients.
                        if ((pendingCommand[9] & 1) != 0)
                            CanvasState.retireType(b.typeInfo);
                        else {
                            if (b.hasStock())
                                b.refundIngredients();
                        }
                        checkCounter = true;
                        break;
                    }
                    case 28:
                        target.onEvent(pendingCommand);
                        if (target != null) {
                            // When flag 1024 is set it is cleared instead of releasing the unit
                            // definition; action 11 and prepareTask handle it the same way.
                            if(!((CityBuilding)target).hasFlag(1024)) {
                                CanvasState.releaseUnit(tmpUt);
                            } else {
                                ((CityBuilding)target).clearFlags(1024);
                            }
                        }
                        if(target.kind == 0 && ((CityBuilding)target).partner != null)
                            ((CityBuilding)target).partner.onSignal(pendingCommand[1]);
                        // Actions 28 and 11 do their own signalling, so finished skips the generic
                        // onEvent and onSignal block.
                        finished = true;
                        break;
                    case 11:
                        if (target != null) {
                            CityBuilding c = (CityBuilding) target;
                            if (c.hasFlag(1024)) {
                                c.clearFlags(1024);
                            } else
                                CanvasState.releaseUnit(tmpUt);
                            // Flag 2048 also applies the item once and is then cleared.
                            if (c.hasFlag(2048)) {
                                c.clearFlags(2048);
                                CanvasState.applyItem(tmpUt, 1);
                            }
                        }
                        CanvasState.notifyUnit(10, target);
                        // Clearing links frees the building for new commands, since issueOrder,
                        // prepareTask and prepareAction set it.
                        target.links = null;
                        target.onSignal(pendingCommand[1]);
                        ((CityBuilding)target).clearFlags(16);
                        finished = true;
                        break;
                    default:
                        break;
                }
                if (!finished) {
                    if (checkCounter) {
                        CityBuilding b = (CityBuilding) target;
                        // group 4 targets only signal while their first counter is at most 1
                        if (b.typeInfo.code == 4)
                            decrCounted = b.params[0] <= 1;
                    }
                    if (target.kind == 0) {
                        // A positive worker cost is what allows menu choice 7 below.
                        extraBonus = ((CityBuilding)target).workerCost();
                    }
                    target.onEvent(pendingCommand);
                    if (unitType == 0 && decrCounted)
                        target.onSignal(pendingCommand[1]);
                    // Buildings get sendEvent except when a type 0 unit finishes in demo mode.
                    if(target.kind == 0 && (unitType != 0 || !CanvasState.isDemo()))
                        ((CityBuilding)target).sendEvent(pendingCommand[1]);
                }
                CanvasState.timerOf(pendingCommand[1]);
                // Menu choice 7 is applied only when a dialog is showing, the target is a
                // building, the game is not in demo mode, the cost was positive and counter 7 is
                // not positive.
                if (CanvasState.hasDialog() && target.kind == 0 && !CanvasState.isDemo() && extraBonus > 0 && CanvasState.counterOf(7) <= 0) {
                    CityBuilding.applyMenuChoice(7);
                }
            }
            clearCommand();
        }
    }

    /** Searches the column at leftTileRaw + offset for a walkable tile, starting from the middle of the given length.
     *
     * @return an integer array containing the X and Y tile of the tile found, or null
    */
    private int[] findNearestWalkableY(int leftTileRaw, int startTile, int offset, int length, boolean ignoreUnits, boolean fallback) {
        // This is the column counterpart of findNearestWalkableX. findApproachTile passes the
        // building's left tile plus its width as the column and scans its rows from the middle,
        // with the same ordering and flag rules.
        int bottom = length / 2 == 0 ? 1 : length / 2;
        int startTileCentered = startTile + (length >> 1);
        int[] result = new int[2];
        // override if ignoring units:
        if (ignoreUnits) {
            startTileCentered = startTile;
            bottom = 1;
        }
        // build flags
        int flags = fallback ? 4 : 94;
        if (!fallback && unitType == 0)
            flags &= ~0x40;
        // linear search:
        boolean found = false;
        if (!ignoreUnits) {
            // check which rows are free where we intend to go
            int check = leftTileRaw + offset;
            // Marks which rows of the column are not blocked, before the outward search tests
            // reachability.
            boolean[] xtycols = new boolean[length];
            for (int i = 0; i < length; i++)
                xtycols[i] = !CanvasState.isBlocked(check, startTile + i, flags) ? true : false;
            for (int i = 0; i < bottom + 1; i++) {
                check = startTileCentered + i;
                if (check >= startTile && check < startTile + length && xtycols[check - startTile] && isWalkable(leftTileRaw + offset, check, flags)) {
                    result[0] = leftTileRaw + offset;
                    result[1] = check;
                    found = true;
                    break;
                }
                check = startTileCentered - i;
                if (check >= startTile && check < startTile + length && xtycols[check - startTile] && isWalkable(leftTileRaw + offset, check, flags)) {
                    result[0] = leftTileRaw + offset;
                    result[1] = check;
                    found = true;
                    break;
                }
            }
        } else {
            // try the start tile first
            if (!CanvasState.isBlocked(leftTileRaw + offset, startTileCentered, flags) && isWalkable(leftTileRaw + offset, startTileCentered, flags)) {
                result[0] = leftTileRaw + offset;
                result[1] = startTileCentered;
                found = true;
                // otherwise look at its neighbours
            } else {
                for (int i = 1; i <= bottom; i++) {
                    if (!CanvasState.isBlocked(leftTileRaw + offset, startTileCentered - i, flags) && isWalkable(leftTileRaw + offset, startTileCentered - i, flags)) {
                        result[0] = leftTileRaw + offset;
                        result[1] = startTileCentered - i;
                        found = true;
                        break;
                    } else if (!CanvasState.isBlocked(leftTileRaw + offset, startTileCentered + i, flags) && isWalkable(leftTileRaw + offset, startTileCentered + i, flags)) {
                        result[0] = leftTileRaw + offset;
                        result[1] = startTileCentered + i;
                        found = true;
                        break;
                    }
                }
            }
        }
        return found ? result : null;
    }

    // sets the animation for the given action
    private void setAnimation(int action, boolean isControlled, boolean restart) {
        // The action picks a base animation and a control value. Action 51 with isControlled and
        // heading 0 plays 32; with heading 200 it plays 35.
        int animId, ctrlId;
        switch (action) {
            case 0:
                animId = 2;
                ctrlId = -1;
                break;
            case 1:
                animId = 16;
                ctrlId = -1;
                break;
            case 2:
                animId = 2;
                ctrlId = -1;
                break;
            case 3:
                animId = 0;
                ctrlId = 1;
                break;
            case 4:
                animId = 1;
                ctrlId = 1;
                break;
            case 7:
                animId = 2;
                ctrlId = -1;
                break;
            case 50:
                animId = 28;
                ctrlId = -1;
                break;
            case 51:
                animId = 32;
                ctrlId = 1;
                break;
            case 52:
                animId = 60;
                ctrlId = -1;
                break;
            case 53:
                animId = 36;
                ctrlId = 1;
                break;
            case 100:
                animId = 0;
                ctrlId = -1;
                break;
            case 101:
                animId = 104;
                ctrlId = 1;
                break;
            case 102:
                animId = 108;
                ctrlId = 1;
                break;
            case 103:
                animId = 84;
                ctrlId = -1;
                break;
            default:
                animId = -1;
                ctrlId = -1;
                break;
        }
        if (animId >= 0) {
            if (isControlled)
                animId += (heading << 2) / 256;

            // advance passes restart only for action 2, so -1 is set before the real id.
            if (restart)
                animator.setAnimation(-1, -1);
            animator.setAnimation(animId, ctrlId);
        }
    }

    // checks if target tile is reachable from the unit's tile
    private boolean isWalkable(int x, int y, int flags) {
        // Reachability is always measured from the unit's current tile, not from its path target.
        return CanvasState.isReachable(CanvasState.toTileX(posX, posY), CanvasState.toTileY(posX, posY), x, y, flags);
    }

    // stops moving the unit and snaps it to its target tile
    private void stopMoving() {
        // targetTile must still hold the last waypoint here. Both callers reach this line before
        // the reset below.
        setScreenPos(targetTile[0] << 8, targetTile[1] << 8);
        velY = velX = 0;
        targetTile[1] = targetTile[0] = -1;
        setBlocking(true);
        // This ends a fallback trip that tryMoveTo started while fallback was already active, so
        // the next search starts with the full mask 94 again.
        if (pathRequestedFlag) {
            usingFallbackPath = false;
            pathRequestedFlag = false;
        }
        if (unitType == 1) {
            phase = 0;
        }
        if (unitType == 0) {
            CanvasState.clearSelection();
        } else {
            // In screen mode 1, units with templates 1030 and 1031 turn into a building on
            // arrival, drop their own slot and empty ghostUnits slots 2 and 3.
            if(CanvasState.screenMode == 1 && template != null) {
                switch(template.value) {
                    case 1030:
                        CityBuilding.createByType(uid, posX, posY, 4, 119, 1).playAnimation(1, -1);
                        CanvasState.unregisterObject(slot);
                        CanvasState.ghostUnits[2] = null;
                        break;
                    case 1031:
                        CityBuilding.createByType(uid, posX, posY, 3, 108, 0);
                        CanvasState.unregisterObject(slot);
                        CanvasState.ghostUnits[3] = null;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // path related
    public final boolean hasPath() {
        return pathId >= 0;
    }

    // checks whether we have a command issued
    public final boolean hasCommand() {
        return pendingCommand != null;
    }

    @Override
    public final boolean isInteractive() {
        // True for every type except 0 and 3.
        return unitType != 0 && unitType != 3;
    }

    // issues a command on the given building
    public final void issueOrder(CityBuilding building, int flags) {
        // findApproachTile falls back to the unit's own tile, so dst is never null here.
        int dst[] = findApproachTile(building);
        if (dst != null) {
            int iconId = building.iconId();
            // Icons -100 and 0 mean the building offers no action, so no command is created.
            if (!(iconId == -100 || iconId == 0)) {
                // Without issue flag 2, icon 7 on a building with stock becomes -6, and icons 60,
                // 87, -10 and -9 become -8.
                if ((flags & 2) == 0) {
                    if (iconId == 7) {
                        if (building.hasStock()) {
                            iconId = -6;
                        }
                    } else if (iconId == 60 || iconId == 87 || iconId == -10 || iconId == -9)
                        iconId = -8;
                }
                int[] cmd = CanvasState.newCommand(this, iconId);

                cmd[2] = dst[0];
                cmd[3] = dst[1];
                // The unit faces 128 (direction 2) when the building is at or left of the approach
                // tile's world x, otherwise 0.
                cmd[4] = building.posX <= CanvasState.tileToWorldX(dst[0], dst[1]) ? 128 : 0;

                cmd[5] = 0;
                cmd[6] = building.slot;

                cmd[7] = 0;
                cmd[8] = building.tierSlots(iconId);
                cmd[9] = flags;
                // This re-reads iconId() rather than the adjusted local, so action 28 uses the
                // hero's definition.
                if(building.iconId() == 28) {
                    cmd[10] = CanvasState.hero.code;
                    cmd[11] = CanvasState.hero.value;
                } else {
                    cmd[10] = building.typeInfo.code;
                    cmd[11] = building.typeInfo.value;
                }

                // Linking the command to the building marks it as engaged. allocSlot reserves the
                // pool entry that advanceCommand later empties.
                building.links = cmd;
                building.poolIndex = GameObject.allocSlot(building.mobility());

                if(CanvasState.pathCache.size() > 0)
                    CanvasState.playSound(38, false);
            }
        }
    }

    public final void setCarriedItem(UnitType item, CityBuilding owner) {
        // Removal only acts when an item was carried. It moves to phase 4, returns one unit to the
        // owner and unregisters the unit.
        if (item == null) {
            if (this.carriedItem != null) {
                phase = 4;
                this.carriedItem = null;
                deadlineTime = 0L;
                timeNow = 0L;
                if (this.owner != null) {
                    this.owner.addAmount(1);
                    this.owner.setSourceItem(null);
                    this.owner = null;
                }
                CanvasState.unregisterUnit(this);
            }
        } else {
            phase = 3;
            this.carriedItem = item;
            timeNow = CanvasState.now();
            // For example, bits[12] = 3 passes 180000 to timeFromNow as the time until the item
            // expires.
            deadlineTime = CanvasState.timeFromNow((long) (this.carriedItem.bits[12] * 60000));
            this.owner = owner;
            if (!item.matches(CanvasState.itemId)) {
                CanvasState.addTimedUnit(this);
            }
        }
    }

    // finds a free tile next to the target from which it can be reached
    public final int[] findApproachTile(GameObject target) {
        // Finds the target tile and footprint. A building uses bits[13] as its width and bits[12]
        // as its height, while units and path units are one tile.
        int baseX = -1, baseY = -1, sizeX = -1, sizeY = -1;
        boolean isSolid = false;
        if (target.kind == 0) {
            baseX = CanvasState.toTileX(((CityBuilding)target).posX, ((CityBuilding)target).posY);
            baseY = CanvasState.toTileY(((CityBuilding)target).posX, ((CityBuilding)target).posY);
            sizeX = ((CityBuilding)target).typeInfo.bits[13];
            sizeY = ((CityBuilding)target).typeInfo.bits[12];

            switch (((CityBuilding)target).iconId()) {
                case 5:
                case 10:
                case 53:
                case 59:
                    // Icons 5, 10, 53 and 59 use the narrow search around the corner tile, through
                    // the ignoreUnits parameter.
                    isSolid = true;
                    break;
                default:
                    isSolid = false;
                    break;
            }
        } else if (target.kind == 1) {
            baseX = CanvasState.toTileX(((UnitSprite)target).posX, ((UnitSprite)target).posY);
            baseY = CanvasState.toTileY(((UnitSprite)target).posX, ((UnitSprite)target).posY);
            sizeX = sizeY = 1;
        } else if (target.kind == 7) {
            baseX = CanvasState.toTileX(((PathUnit)target).posX, ((PathUnit)target).posY);
            baseY = CanvasState.toTileY(((PathUnit)target).posX, ((PathUnit)target).posY);
            sizeX = sizeY = 1;
        }
        int[] searchX = null, searchY = null;
        int distX = Integer.MAX_VALUE, distY = Integer.MAX_VALUE;
        try {
            // The X search tries the row just below the footprint (baseY + sizeY), and the Y
            // search tries the column just right of it (baseX + sizeX). An exception simply leaves
            // that side null.
            searchX = findNearestWalkableX(baseX, baseY, sizeX, sizeY, isSolid, usingFallbackPath);
        } catch (Exception E) { }
        // The path cache size right after each search serves as that side's distance; a side with
        // no result keeps Integer.MAX_VALUE.
        if (searchX != null)
            distX = CanvasState.pathCache.size();
        try {
            searchY = findNearestWalkableY(baseX, baseY, sizeX, sizeY, isSolid, usingFallbackPath);
        } catch (Exception E) { }
        if (searchY != null)
            distY = CanvasState.pathCache.size();
        // Only when both sides fail are they searched again with the fallback mask 4.
        if (searchX == null && searchY == null) {
            searchX = findNearestWalkableX(baseX, baseY, sizeX, sizeY, isSolid, true);
            if (searchX != null)
                distX = CanvasState.pathCache.size();
            searchY = findNearestWalkableY(baseX, baseY, sizeX, sizeY, isSolid, true);
            if (searchY != null)
                distY = CanvasState.pathCache.size();
        }
        // The smaller distance wins, and a tie picks the row. For example, 5 against 3 picks the
        // column result.
        int[] result = distX > distY ? searchY : searchX;
        // nothing found: try the row above the target, first normally, then ignoring blockers
        if(result == null) {
            // Last it tries the row above (baseY - 1), from the middle outward, first with the
            // current mask and then with the fallback mask 4. A unit already in fallback mode
            // makes one pass only.
            boolean fallback = usingFallbackPath;
            for(;;) {
                int left = sizeX / 2 == 0 ? 1 : sizeX / 2;
                int startTileCentered = baseX + (sizeX >> 1);
                result = new int[2];

                // build flags
                int flags = fallback ? 4 : 94;
                if (!fallback && unitType == 0)
                    flags &= ~0x40;
                // linear search:
                boolean found = false;
                // check which columns are free where we intend to go
                int check = baseY - 1;
                boolean[] xtycols = new boolean[sizeX];
                for (int i = 0; i < sizeX; i++)
                    xtycols[i] = !CanvasState.isBlocked(baseX + i, check, flags) ? true : false;
                for (int i = 0; i < left + 1; i++) {
                    check = startTileCentered + i;
                    if (check >= baseX && check < baseX + sizeX && xtycols[check - baseX] && isWalkable(check, baseY - 1, flags)) {
                        result[0] = check;
                        result[1] = baseY - 1;
                        found = true;
                        break;
                    }
                    check = startTileCentered - i;
                    if (check >= baseX && check < baseX + sizeX && xtycols[check - baseX] && isWalkable(check, baseY - 1, flags)) {
                        result[0] = check;
                        result[1] = baseY - 1;
                        found = true;
                        break;
                    }
                }
                if(found) {
                    break;
                }
                else if(fallback) {
                    result = null;
                }
                else {
                    fallback = true;
                    continue;
                }
                break;
            }
        }
        // This never returns null: with no free side it returns the unit's own tile.
        return result == null ? new int[] { CanvasState.toTileX(posX, posY), CanvasState.toTileY(posX, posY), } : result;
    }

    // releases the current path
    public final void stopPath() {
        // After this, hasPath is false, and moveToward stops at the current target instead of
        // requesting more steps.
        CanvasState.releasePath(pathId);
        pathId = -1;
        pathIndex = -1;
    }

    // follows the waypoints toward the target
    private void followPath(boolean checkBlocked) {
        // A null step ends the walk. With checkBlocked, which only the cutscene walk passes, a
        // step whose tile has any mask 94 flag set also ends it.
        short[] next = CanvasState.getPathStep(pathId, ++pathIndex);

        short[] current = next;
        if (current != null && checkBlocked && CanvasState.hasTileFlag(current[0], current[1], 1, 1, 94)) {
            current = null;
        }
        if (current == null) {
            stopPath();
            stopMoving();
        }
        else {
            // save current position
            int sx = targetTile[0], sy = targetTile[1];
            // set next target
            targetTile[0] = CanvasState.tileToWorldX(current[0], current[1]);
            targetTile[1] = CanvasState.tileToWorldY(current[0], current[1]);
            // calculate normalized vector
            int dist = CanvasState.sqrt((targetTile[0] - sx) * (targetTile[0] - sx) + (targetTile[1] - sy) * (targetTile[1] - sy), 24);
            int vx = dist == 0 ? 0 : CanvasState.divide((targetTile[0] - sx) << 8, dist);
            int vy = dist == 0 ? 0 : CanvasState.divide((targetTile[1] - sy) << 8, dist);
            // set velocity
            vx *= 9;
            vy *= 9;
            // check if velocity is different
            if (pathIndex > 0 && (velX != vx || velY != vy)) {
                setScreenPos(sx << 8, sy << 8);
                if (vx != 0 || vy != 0)
                    faceTowards(current[0], current[1]);
            }
            // set velocity values
            velX = vx;
            velY = vy;
        }
    }

    public final boolean isOnFreeTile() {
        // 0x5e is the same mask as the 94 used for path searches, so a unit counts as free only
        // where no unit or terrain flag in it is set.
        return CanvasState.isInBounds(posX, posY) && (CanvasState.terrainFlags(
                CanvasState.toTileX(posX, posY), CanvasState.toTileY(posX, posY)) & 0x5e) == 0;
    }

    @Override
    public final void onTap() {
        // Only a visible unit that no command targets yet (links is null) is queued, and only if
        // it carries an item or holds a gift.
        if (CanvasState.isOnScreen(this) && links == null) {
            if (this.carriedItem != null)
                CanvasState.taskQueue.enqueue(this);
            else if (this.gift != null)
                CanvasState.taskQueue.enqueue(this);
        }
    }

    public final void prepareTask(CityBuilding building) {
        // This works like issueOrder, with the subtype icon and no issue flags, but for -100 the
        // building is resolved at once instead of getting a command.
        int iconId = building.subtypeIcon();
        if (iconId != -100) {
            int[] dst = findApproachTile(building);
            int[] cmd = CanvasState.newCommand(this, iconId);
            cmd[2] = dst[0];
            cmd[3] = dst[1];
            cmd[4] = building.posX <= CanvasState.tileToWorldX(dst[0], dst[1]) ? 128 : 0;

            cmd[5] = 0;

            cmd[6] = building.slot;
            cmd[7] = 0;
            cmd[8] = building.tierSlots(iconId);
            cmd[10] = building.typeInfo.code;
            cmd[11] = building.typeInfo.value;

            building.links = cmd;
            building.poolIndex = GameObject.allocSlot(building.mobility());
        } else {
            // The same 1024 and 2048 handling as action 11 in advanceCommand, followed by signal
            // 11.
            if (building.hasFlag(1024))
                building.clearFlags(1024);
            else
                CanvasState.releaseUnit(building.typeInfo);
            if (building.hasFlag(2048)){
                building.clearFlags(2048);
                CanvasState.applyItem(building.typeInfo, 1);
            }
            building.onSignal(11);
        }
    }

    @Override
    public final void update(int dt) {
        // Type 0 runs a separate phase machine during cutscenes (one per scene phase); outside
        // them it walks, then works its command.
        if (unitType == 0) {
            if(CanvasState.isCutscene()) {
                if(CanvasState.scenePhase == 0) {
                    animator.advance(dt);
                    switch (phase) {
                        case 1:
                            // A cutscene walk ends in idle phase 0 once no path is left and both
                            // axes sit on the target or have none.
                            if (!hasPath() && (targetTile[0] < 0 || posX == targetTile[0]) && (targetTile[1] < 0 || posY == targetTile[1])) {
                                advance(0);
                                break;
                            }
                            moveToward(true, dt);
                            setAnimation(phase, false, false);
                            hud.advance(dt);
                            break;
                        case 3:
                            // After phase 3 finishes, a pending drop leads to phase 4, otherwise
                            // to idle.
                            if (animator.isFinished()) {
                                if (CanvasState.hasPendingDrop()) {
                                    advance(4);
                                    break;
                                }
                                advance(0);
                            }
                            break;
                        case 4:
                            if (animator.isFinished()) {
                                advance(0);
                            }
                            break;
                        default:
                            break;
                    }

                } else if(CanvasState.scenePhase == 1) {
                    animator.advance(dt);
                    switch (phase) {
                        case 51:
                            // Ending phase 51 returns to 50 and centres the view on the cursor.
                            if(animator.isFinished()) {
                                advance(50);
                                CanvasState.focusOn(CanvasState.cursorX, CanvasState.cursorY);
                            }
                            break;
                        case 53:
                            if(animator.isFinished()) {
                                advance(50);
                            }
                            break;
                        default:
                            break;
                    }
                } else if(CanvasState.scenePhase == 2) {
                    animator.advance(dt);
                    switch (phase) {
                        case 101:
                            if(animator.isFinished()) {
                                advance(102);
                            }
                            break;
                        case 102:
                            if(animator.isFinished())
                                advance(100);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                        // Movement takes priority, so the command only advances after arrival.
                        // updateSprite then runs every frame.
                        if (hasPath() || (targetTile[0] >= 0 && posX != targetTile[0]) || (targetTile[1] >= 0 && posY != targetTile[1])) {
                            moveToward(false, dt);
                        } else if (hasCommand()) {
                            advanceCommand(dt);
                        }
                updateSprite(dt);
            }

        }
        else {
            boolean suspend = false;

            if (carriedItem != null) {
                // The tutorial unit with template 995 never expires.
                if (!CanvasState.tutorialOn || template == null || !template.matches(995)){
                    timeNow = CanvasState.clockNow();
                    if (timeNow >= deadlineTime) {
                        // remove the owner building first
                        if(this.owner != null)
                            owner.demote();

                        int id = -1;
                        int j = 0;
                        // randomly pick one of the items
                        while (j < CanvasState.unitIds.length) {
                            if (template.value == CanvasState.unitIds[j]) {
                                id = CanvasState.randomRange(14633, 14648);
                                break;
                            }
                            j++;
                        }
                        if (id == -1) {
                            j = 0;
                            while (j < CanvasState.flagIds.length) {
                                if (template.value == CanvasState.flagIds[j]) {
                                    id = CanvasState.randomRange(14648, 14663);
                                    break;
                                }
                                j++;
                            }
                        }

                        // The whole-number quotient of now() by 86400000 is passed to the new
                        // building as its second parameter.
                        int i = (int)(CanvasState.now() / 86400000L);
                        int eid = carriedItem.bits[5];
                        int f = CanvasState.randomRange(2156, 2165);
                        // The unit's tile flag is cleared first, so its own marker does not count
                        // in the blocked test below.
                        releaseCommandState();

                        int tileX = this.posX, tileY = posY;
                        // If the unit's tile is blocked, a free tile is searched from its cell.
                        // When none is found, no building is created.
                        if (CanvasState.isBlocked(CanvasState.toTileX(this.posX, posY), CanvasState.toTileY(this.posX, posY), 95)) {
                            int[] t = CanvasState.findFreeTile(cellIndex(), 95);
                            if(t != null) {
                                tileX = CanvasState.tileToWorldX(t[0], t[1]);
                                tileY = CanvasState.tileToWorldY(t[0], t[1]);
                            } else {
                                // do not create it
                                tileX = tileY = -1;
                            }
                        }
                        if(tileX > 0 && tileY > 0) {
                            CityBuilding c = CityBuilding.createByType(uid, tileX, tileY, 3, 1293, 0);
                            c.setParams(id, i, eid, f);
                        }

                        // remove from canvas
                        CanvasState.unregisterUnit(this);
                        CanvasState.playSound(62, false);
                        // suspend skips moving and animating for this frame, since the unit has
                        // just been removed.
                        suspend = true;
                    }
                }
            }

            if (!suspend) {
                // An idle unit at its target works its command in phase 2. An idle type 3 unit
                // without a command is requeued or released. Anything else walks in phase 1.
                if (pathId < 0 && (targetTile[0] < 0 || posX == targetTile[0]) && (targetTile[1] < 0 || posY == targetTile[1])) {
                    if (hasCommand()) {
                        phase = 2;
                        advanceCommand(dt);
                    } else if (unitType == 3) {
                        // Type 3 units without a command requeue while patience is positive,
                        // otherwise release their slot.
                        if (patience > 0)
                            CanvasState.requeueUnit(this);
                        else
                            releaseCommandState();
                    }
                } else {
                    phase = 1;
                    moveToward(false, dt);
                }

                if(unitType == 3) {
                    updateSprite(dt);
                } else {

                    // update overlay animation
                    int overlayAnim = -1;
                    // A gift shows overlay animation 8. Phase 3 replaces it with 16, or with 7
                    // when the unit is full or carries the itemId item.
                    if(gift != null)
                        overlayAnim = 8;

                    if (animator != null) {
                        animator.advance(dt);
                        // Phase 4 falls back to idle when its animation ends, or at once when
                        // canLeave is false.
                        if (phase == 4 && (animator.isFinished() || !CanvasState.canLeave())) {
                            phase = 0;
                        }
                        int unit_anim;
                        int ctrl;
                        // Without a template, only idle (0) and walking (4) have animations. With
                        // one, bits[5] to bits[8] serve phases 0, 1, 3 and 4. Phase 2 gives -1 and
                        // keeps the current animation.
                        if(template == null) {
                            switch (phase) {
                                case 0:
                                    ctrl = -1;
                                    unit_anim = 0;
                                    break;
                                case 1:
                                    unit_anim = 4;
                                    ctrl = -1;
                                    break;
                                default:
                                    unit_anim = -1;
                                    ctrl = -1;
                                    break;
                            }
                        } else {
                           switch (phase) {
                                case 0:
                                    unit_anim = template.bits[5];
                                    ctrl = -1;
                                    break;
                                case 1:
                                    unit_anim = template.bits[6];
                                    ctrl = -1;
                                    break;
                                case 3:
                                    unit_anim = template.bits[7];
                                    if(!CanvasState.isFull(this) && !carriedItem.matches(CanvasState.itemId))
                                        overlayAnim = 16;
                                    else
                                        overlayAnim = 7;
                                    ctrl = -1;
                                    break;
                                case 4:
                                    unit_anim = template.bits[8];
                                    ctrl = !CanvasState.tutorialOn ? 2 : -1;
                                    break;
                                default:
                                    ctrl = -1;
                                    unit_anim = -1;
                                    break;
                            }
                        }
                        // The animation is re-set only when the id or the heading differs from
                        // before.
                        if(unit_anim >= 0 && (unit_anim != animator.animationId || heading != prevHeading)) {
                            animator.setAnimation(unit_anim + (heading << 2) / 256, ctrl);
                        }
                        // The overlay is registered and played while an animation is wanted, and
                        // unregistered when none is.
                        if(overlayEffect != null) {
                            if(overlayAnim >= 0) {
                                if(overlayEffect.slot < 0)
                                    overlayEffect.register();
                                overlayEffect.snapToParent();
                                overlayEffect.playAnimation(overlayAnim, -1);
                            } else {
                                if(overlayEffect.slot >= 0)
                                    overlayEffect.unregister();
                            }
                        }
                    }
                }

                if (hasPoolSprite()) {
                    for (int i = 0; i < GameObject.animPool[poolIndex].length; i++) {
                        if (GameObject.animPool[poolIndex] != null) GameObject.animPool[poolIndex][i].advance(dt);
                    }
                }
            }
        }
        if(overlayEffect != null)
            overlayEffect.snapToParent();
    }

    @Override
    public final void onEvent(int[] obj) {
        // A clicked unit with an item opens dialog 2 in view 6; one with a gift has it
        // removed instead.
        CanvasState.notifyUnit(23, this);
        if (carriedItem != null) {
            CanvasState.dialogOwner = this;
            CanvasState.showDialog(2);
            CanvasState.setView(6);
            // The dialog gets the unit as its owner before the unit is unregistered.
            CanvasState.unregisterUnit(this);
        } else if (gift != null) {
            CanvasState.removeUnit(gift);
            gift = null;
        }
        // Clearing links lets onTap queue the unit again and allows new commands on it.
        links = null;
        if(CanvasState.pathCache.size() <= 0)
            CanvasState.playSound(37, false);
    }

    public final void drawUnit() {
        // Sprite index 127 draws no shadow. Otherwise a 20 by 10 ellipse is drawn just below the
        // unit's position, shifted by the vertical scroll.
        if (spriteIndex != 127) {
            // ellipse under the unit
            CanvasState.graphics.setColor(5663244);
            int x = GameObject.toLocalX(posX - 12);
            int y = posY + 4;

            y -= AnimatedSprite.getScrollY(0);
            CanvasState.fillArc(CanvasState.graphics, x, y, 20, 10, 0, 360);
        }

        // In screen state 2 the selected unit gets a green outline on a free tile and a red one
        // otherwise.
        if(CanvasState.screenState == 2 && CanvasState.selectedUnit == this) {
            int c = isOnFreeTile() ? 0x00FF00 : 0xFF0000;
            CanvasState.drawOutline(posX, posY, 1, 1, c);
        }

        // An animated unit draws with its extra value as the queued frame. Otherwise it draws a
        // static frame or, with no sprite, a 64 by 96 box whose bottom centre sits at the screen
        // position.
        if (animator != null && animRow >= 0) {
            AnimatedSprite a = animator;
            a.drawX = screenX;
            a.drawY = screenY;
            this.animator.queuedFrame = extra;
            a.draw();
        } else {
            if (spriteIndex >= 0) {
                GameObject.drawLabel(CanvasState.sprites[spriteIndex], frameNo, screenX, screenY, 0);
            } else {
                // draw a rectangle as a substitute
                CanvasState.graphics.setColor(0xC0FFEE);
                int bx = screenX - 32;
                int by = screenY - 96;
                CanvasState.drawRect(CanvasState.graphics, bx, by, 64, 96);
            }
        }

        if (hasPoolSprite()) {
            drawPoolSprite();
        }
    }

    public final int cellIndex() {
        return CanvasState.cellAt(posX, posY);
    }

    public final void setBlocking(boolean enable) {
        // Type 0 marks its tile with 64 and every other type with 8. Both bits are inside the mask
        // 94, so standing units block other units' searches.
        int flags = unitType == 0 ? 64 : 8;

        if(enable) {
            CanvasState.setTileFlags(CanvasState.toTileX(posX, posY), CanvasState.toTileY(posX, posY), 1, 1, flags);
        } else {
            CanvasState.clearTileFlags(CanvasState.toTileX(posX, posY), CanvasState.toTileY(posX, posY), 1, 1, flags);
        }
    }

    public final void cancelCommand(int[] command) {
        // The command is always removed from CanvasState, but the unit only forgets it when it is
        // the one in progress.
        CanvasState.removeCommand(command);
        if(command == pendingCommand)
            clearCommand();
    }

    private void clearCommand() {
        pendingCommand = null;
        // State 10 is reported whenever a command ends, whether it completed or was cancelled.
        CanvasState.onState(10);
    }

    public final void setHeading(int dir) {
        // The old value is kept so update can detect a turn.
        prevHeading = heading;
        heading = dir;
    }

    // creates a move command when the target tile is free
    public final boolean canOccupy(int aX, int aY) {
        boolean result = true;
        // The tile counts as free when it has none of the 0x5e flags. A free tile gets a move
        // command (action 1) to it; otherwise the method returns false and creates nothing.
        if ((CanvasState.terrainFlags(aX, aY) & 0x5e) == 0) {
            int[] cmd = CanvasState.newCommand(this, 1);
            cmd[2] = aX;
            cmd[3] = aY;
        } else {
            result = false;
        }
        return result;
    }

    public final void advance(int anim) {
        boolean signal = true;
        boolean ctrlAnim = false;
        switch (anim) {
            // Only action 2 restarts its animation. Actions 0, 3, 4 and 7 use the base id. Action
            // 50 also resets the heading to 0 and falls through. All other actions add the
            // direction offset.
            case 0:
                signal = false;
                break;
            case 2:
                break;
            case 3:
                signal = false;
                break;
            case 4:
                signal = false;
                break;
            case 7:
                signal = false;
                break;
            case 50:
                setHeading(0);
            default:
                signal = false;
                ctrlAnim = true;
                break;
        }
        phase = anim;
        setAnimation(phase, ctrlAnim, signal);
    }

    public final void faceTowards(int tX, int tY) {
        int dir = CanvasState.angleTo(
                (tX - CanvasState.toTileX(posX, posY)) << 8,
                (tY - CanvasState.toTileY(posX, posY)) << 8);
        // The angle is shifted by 32 and wrapped. For example, 230 becomes 262 & 255 = 6
        // (direction 0), and 200 becomes 232 (direction 3).
        setHeading((dir + 32) & 0xff);
    }

    // issues a command on another unit that carries an item or holds a gift
    void prepareAction(UnitSprite unit) {
        int dst[] = findApproachTile(unit);

        if (dst != null) {
            int iconId = 0;
            // A carried item takes priority over a gift.
            if (unit.carriedItem != null)
                iconId = 61;
            else if (unit.gift != null)
                iconId = -4;

            if (iconId != 0) {
                int[] cmd = CanvasState.newCommand(this, iconId);

                cmd[2] = dst[0];
                cmd[3] = dst[1];
                cmd[4] = unit.posX <= CanvasState.tileToWorldX(dst[0], dst[1]) ? 128 : 0;

                cmd[5] = unit.kind;
                cmd[6] = unit.slot;

                cmd[7] = 0;
                // The duration comes from timeFor for the icon, rather than from a building's tier
                // slots as in issueOrder.
                cmd[8] = CanvasState.timeFor(iconId);
                cmd[9] = 0;

                cmd[10] = unit.template.code;
                cmd[11] = unit.template.value;

                unit.links = cmd;
                unit.poolIndex = GameObject.allocSlot(unit.mobility());
                if(CanvasState.pathCache.size() > 0)
                     CanvasState.playSound(37, false);
            }
        }
    }

    /**
     * Takes the unit off the map: it clears its tile flag, stops and drops the overlay, and gives
     * back its object slot.
     */
    private void releaseCommandState() {
        markOccupancy();
        setBlocking(false);
        if(overlayEffect != null) {
            if (overlayEffect.slot >= 0) {
                overlayEffect.unregister();
            }
            overlayEffect.playAnimation(-1, -1);
        }
        overlayEffect = null;
        CanvasState.unregisterObject(slot);
    }

    // starts walking to the given tile
    public final boolean tryMoveTo(int tileX, int tileY) {
        // Asking for the unit's own tile only drops the current path and returns false.
        if (tileX == CanvasState.toTileX(posX, posY) && tileY == CanvasState.toTileY(posX, posY)) {
            stopPath();
        } else {
            boolean canPath;
            // In fallback mode, reachability is checked with no flags, and pathRequestedFlag makes
            // stopMoving end fallback mode after this trip.
            if(usingFallbackPath) {
                pathRequestedFlag = true;
                canPath = isWalkable(tileX, tileY, 0);
            } else {
                // take blockers into account first, ignore them if that fails
                canPath = isWalkable(tileX, tileY, 94);
                if(!canPath) {
                    usingFallbackPath = true;
                    canPath = isWalkable(tileX, tileY, 0);
                }
            }
            if(canPath) {
                // The unit's tile flag is cleared for the walk, and stopMoving sets it again on
                // arrival.
                setBlocking(false);
                CanvasState.releasePath(pathId);
                // The segment starts from the snapped current position. The first followPath call
                // then loads waypoint 0 and sets the velocity toward it.
                targetTile[0] = CanvasState.snapX(posX, posY);
                targetTile[1] = CanvasState.snapY(posX, posY);
                pathId = CanvasState.nextPathId();
                pathIndex = -1;
                followPath(false);
                hud.setSprite(CanvasState.sprites[94]);
                hud.setAnimation(88, -1);
                return true;
            }
        }
        return false;
    }

    public final void restartCommand() {
        // pendingCommand is passed to cancelCommand, so the identity test there always clears it.
        cancelCommand(pendingCommand);
    }
}
