/*
 * Models one placed city building on the tile map. Its behaviour comes from the category code of
 * its UnitType, and it keeps a per-category state machine in state, an absolute deadline in
 * milliseconds and a small params array whose slots mean different things for each category. The
 * constructor registers the object with CanvasState, bumps static per-category and per-subtype
 * counts and calls initBuilding, which goes through applyAction to the category's start method.
 * After that, update(delta) advances timers each tick, onTap and resolveAction decide what a tap
 * does, onEvent applies a finished worker task, and setCommand switches into or out of the timed
 * command states 13000–13007. Types matching certain tag codes also join one of three CanvasState
 * groups and keep link bits in params[1], which pick a connecting frame from adjacent members;
 * destroy reverses the registration, group membership and counts.
 */
package com.solsatra.android.GAND.GloftOTSP.S480x320;

import java.lang.reflect.Array;

final class CityBuilding extends GameObject {
    /**
     * Live count of buildings per category code. The constructor adds 1 through addTally, destroy
     * subtracts 1 and resetTallies zeroes them all. Category codes without a field here, such as 6
     * or 7, are not counted anywhere.
     */
    private static int typeTally0;
    private static int typeTally1;
    private static int typeTally4;
    private static int typeTally8;
    private static int typeTally2;
    private static int typeTally3;
    private static int typeTally5;
    private static int typeTally13;
    /**
     * Set by render when the building has a pool sprite, so that the second link-piece pass later
     * in the same render call runs. It is static and is cleared at the end of every render call,
     * so it never carries over to another building.
     */
    private static boolean drawingLinks;
    /**
     * Static and shared by all tag-180 buildings. updateDefensePanel records here whether it last
     * chose the night row, and update compares it with CanvasState.isNight() to refresh the panel
     * once when day and night swap.
     */
    private static boolean active;
    /**
     * Live count per subtype. resetSlotCounts allocates it with 25 entries and must run before the
     * first building is built, because addSlotCount indexes it directly. Negative subtypes are
     * skipped by addSlotCount.
     */
    private static int[] slotCounts;
    /**
     * Percent chance, indexed by getWorkers() with negatives mapped to 0, that addAmount sends a
     * worker to visit when the worker count drops to 1 or less and no visitor is assigned.
     */
    private static int[] chanceTable = {100, 7};
    /**
     * Tag codes that put a building into group three. The constructor, destroy, linkAll and
     * unlinkAll test these with matchesAny, but only after the checks for 167 and 175, so a type
     * matching 167 goes to group one even if it also matches one of these codes.
     */
    static final int[] unitTypeCodes = {177, 170, 178, 174, 176, 173, 169};
    /**
     * Absolute time on the CanvasState.timeFromNow clock at which the current timed state is due.
     * Setters start by setting it to now, so any state without its own duration counts as due at
     * once, and speedUp sets it to 0 for the same effect.
     */
    long deadline;
    /**
     * Time at which a resource building started waiting for funds, or 0 when it is not stalled.
     * checkStall adds the stalled span to deadline when funds return, so the time spent waiting
     * does not count against the timer.
     */
    long stallStart;
    /**
     * Floating panel linked to this building. setPanelMode creates it on first use, shows it with
     * an animation row, and hides it with -1. After hiding it, the object is kept so later calls
     * reuse it.
     */
    GameObject infoPanel;
    /**
     * The paired building. linkPartner pairs both ways, and setStateIdle(0) drops the pair.
     * Category 2 collection in onEvent resets its partner to idle and clears the link before this
     * building removes itself.
     */
    CityBuilding partner;
    /**
     * Current state. Values 0–5 are per-category phases; 10000 asks applyAction for the category
     * default; 11000–11002 are upgrade stages; 12000 is skipped by update and never selectable;
     * even values 13000–13006 are running commands and the odd values 13001–13007 their finished
     * forms.
     */
    int state;
    /**
     * -1 when not grouped. Any non-negative value forces drawLayer to 2, and the wreck
     * replacements created in setCommand copy it from the building they replace.
     */
    int groupId;
    /**
     * Bit set used through advance, clearFlags and hasFlag. 1 is set while placing and suppresses
     * ticks and unforced panels; 2 or 4 hold the placement check result; 8 marks that the running
     * charge was applied; 256 marks a pending demotion refund; 4096 marks a speed-up for one tick;
     * 32 is set after some tasks in mode 9.
     */
    int flags;
    /**
     * Definition whose bits array supplies all tuning numbers. [12] and [13] are the footprint
     * depth and width in tiles, [14] the base draw layer, [3]–[6] the sprite setup, and [22]–[34]
     * category-specific amounts and durations in minutes.
     */
    UnitType typeInfo;
    /**
     * Copy of typeInfo.code taken at construction; nearly every switch in the class branches on
     * it.
     */
    int category;
    /**
     * Copy of typeInfo.bits[1]. It indexes slotCounts and selects variants, for example subtypes 2
     * and 13 in the category 4 code paths.
     */
    int subtype;

    /**
     * Order matters here. Counting and registration come first so that slot is valid. initBuilding
     * then runs the category's start method, which may allocate params. Only after that are
     * grouped category 5 params replaced with {-1, 0}, and the group index is written into
     * params[0].
     */
    private CityBuilding(int uid, int x, int y, UnitType typeInfo, int initialState, boolean placing) {
        kind = 0;
        this.uid = uid;
        this.typeInfo = typeInfo;
        category = typeInfo.code;
        subtype = typeInfo.bits[1];
        addTally(category, 1);
        addSlotCount(subtype, 1);
        slot = CanvasState.registerObject(this);
        initBuilding(x, y, initialState, placing);
        // startDefense allocates no params, so grouped category 5 types get a two-slot array here:
        // [0] will hold the group index and [1] the link bits used by the linkNeighbors methods.
        switch (category) {
            case 5:
                if (this.typeInfo.matches(167)) {
                    params = new int[2];
                    params[0] = -1;
                    params[1] = 0;
                    break;
                }
                if (this.typeInfo.matches(175)) {
                    params = new int[2];
                    params[0] = -1;
                    params[1] = 0;
                    break;
                }
                if (this.typeInfo.matchesAny(unitTypeCodes)) {
                    params = new int[2];
                    params[0] = -1;
                    params[1] = 0;
                }
                break;
            default:
                break;
        }
        // Each group add call returns an index. destroy later passes params[0] back to the
        // matching remove call, so this slot must not be reused for anything else by grouped
        // buildings.
        if (this.typeInfo.matches(167)) {
            params[0] = CanvasState.addToGroupOne(this);
        } else if (this.typeInfo.matches(175)) {
            params[0] = CanvasState.addToGroupTwo(this);
        } else if (this.typeInfo.matchesAny(unitTypeCodes)) {
            params[0] = CanvasState.addToGroupThree(this);
        }
    }

    /**
     * Category 4 start. params[0] counts remaining uses, params[1] is the per-cycle count that
     * render shows next to the uses, and params[2] is an effect timer that startEffect sets and
     * update counts down. Subtype 13 takes params[1] from definition 114 of group 4 instead of its
     * own bits[24].
     */
    private void startHospital(int initialState) {
        updateFrame(true);
        params = new int[3];
        params[0] = typeInfo.bits[24];
        if (subtype == 13) {
            UnitType healType = CanvasState.getDefinition(4, 114);
            params[1] = healType.bits[24];
        } else {
            params[1] = typeInfo.bits[24];
        }
        params[2] = 0;
        setTimedState(initialState);
    }

    /**
     * Hospital state setter. State 1 waits bits[25] minutes, state 3 destroys the building and
     * clears its tiles, and any other state is due at once. The panel is refreshed after the new
     * state is stored.
     */
    private void setTimedState(int newState) {
        deadline = CanvasState.timeFromNow(0L);
        switch (newState) {
            case 1:
                // Minutes are turned into milliseconds; for example bits[25] = 5 puts the deadline
                // 300000 ms ahead.
                deadline = CanvasState.timeFromNow((long) (typeInfo.bits[25] * 60000));
                break;
            case 3:
                destroy(true);
                break;
            default:
                break;
        }
        this.state = newState;
        updateHospitalPanel(false);
    }

    /**
     * Category 5 start. Type 168 enters the idle and partner states, and type 175 arms its
     * three-minute timer. A type-180 building that is not being placed turns on the shared special
     * effect if CanvasState.specialEffectStarted is still false.
     */
    private void startDefense(int initialState) {
        updateFrame(true);
        if (typeInfo.matches(168)) {
            setStateIdle(initialState);
        } else if (typeInfo.matches(175)) {
            startShortTimer(initialState);
        } else if (typeInfo.matches(180) && !hasFlag(1) && !CanvasState.specialEffectStarted) {
            // The static flag is set before the effect starts, so later 180 buildings skip this
            // branch.
            CanvasState.specialEffectStarted = true;
            CanvasState.setSpecialEffect(true);
        }
        updatePanel(false);
    }

    /**
     * Sets bit side in params[1]. In group one, sides 0–3 are the up, right, down and left edge
     * neighbours that linkNeighborsGroup1 finds.
     */
    private void linkSide(int side) {
        params[1] |= 1 << side;
    }

    /**
     * Clears bit side in params[1], the opposite of linkSide.
     */
    private void unlinkSide(int side) {
        params[1] &= ~(1 << side);
    }

    /**
     * Only state 1 arms a deadline, 180000 ms ahead. Any other state is stored but keeps the
     * previous deadline, so update's 175 check only fires while state is 1.
     */
    private void startShortTimer(int newState) {
        switch (newState) {
            case 1:
                deadline = CanvasState.timeFromNow(180000L);
                break;
            default:
                break;
        }
        this.state = newState;
    }

    /**
     * Sets bit side in params[1] for group two, where sides 4–7 are the diagonals.
     */
    private void setLinkBit(int side) {
        params[1] |= 1 << side;
    }

    /**
     * The single construction path; the other factory methods resolve a UnitType and then call
     * this.
     */
    public static CityBuilding create(int uid, int x, int y, UnitType typeInfo, int initialState, boolean placing) {
        return new CityBuilding(uid, x, y, typeInfo, initialState, placing);
    }

    /**
     * Enters a state for a freshly initialised building. When not placing, tile flags under the
     * footprint are written first. Upgrade states go straight to the upgrade sprite. Any other
     * state goes to the category start method, with the sentinel 10000 replaced by that category's
     * default: 1 for categories 0 and 4, 2 for category 1, and 0 for the rest.
     */
    private void applyAction(int newState, boolean placing) {
        if (!placing) {
            updateLinks(true);
        }
        if (isUpgradeState(newState)) {
            this.state = newState;
            scheduleWork();
            updatePanel(true);
        } else {
            switch (category) {
                case 0:
                    if (newState == 10000) {
                        startProduction(1);
                        break;
                    }
                    startProduction(newState);
                    break;
                case 1:
                    if (newState == 10000) {
                        startWork(2);
                        break;
                    }
                    startWork(newState);
                    break;
                case 2:
                    if (newState == 10000) {
                        startStorage(0);
                        break;
                    }
                    startStorage(newState);
                    break;
                case 3:
                    if (newState == 10000) {
                        startResident(0);
                        break;
                    }
                    startResident(newState);
                    break;
                case 4:
                    if (newState == 10000) {
                        startHospital(1);
                        break;
                    }
                    startHospital(newState);
                    break;
                case 5:
                    if (newState == 10000) {
                        if (typeInfo.matches(168)) {
                            startDefense(0);
                            break;
                        }
                        if (typeInfo.matches(175)) {
                            startDefense(0);
                            break;
                        }
                        // Category 5 types other than 168 and 175 start in state -1 by default.
                        startDefense(-1);
                        break;
                    }
                    startDefense(newState);
                    break;
                case 8:
                    if (newState == 10000) {
                        startHarvest(0);
                        break;
                    }
                    startHarvest(newState);
                    break;
                case 13:
                    if (newState == 10000) {
                        startRepair(0);
                        break;
                    }
                    startRepair(newState);
                    break;
                default:
                    break;
            }
            // The start methods may change sprite and frame, so occupancy is refreshed after them.
            markOccupancy();
        }
        // A running command state that is restored, for example at load, reopens its CanvasState
        // command with indexes 0–3 for 13000, 13002, 13004 and 13006.
        if (newState == 13000) {
            CanvasState.beginCommand(0, this);
        } else if (newState == 13002) {
            CanvasState.beginCommand(1, this);
        } else if (newState == 13004) {
            CanvasState.beginCommand(2, this);
        } else if (newState == 13006) {
            CanvasState.beginCommand(3, this);
        }
        // A building still being placed shows no panel until it is committed.
        if (placing) {
            setPanelMode(-1);
        }
    }

    /**
     * Adds the tiered amount bits[29] + tier × bits[30] to resources 0 and 1. Example: bits[29] =
     * 10 and bits[30] = 5 at tier 2 adds 20 to each. When resource 1 then meets CanvasState's
     * threshold, a worker is spawned and the threshold is cleared.
     */
    private void payCost() {
        int amount = tieredStat(29, 30);
        CanvasState.addResource(0, amount);
        CanvasState.addResource(1, amount);
        if (CanvasState.thresholdReached(CanvasState.resources[1])) {
            CanvasState.spawnWorker();
            CanvasState.clearThreshold(CanvasState.resources[1]);
        }
    }

    /**
     * Reverses payCost at the current tier and shows the amount as a floating number 10 px below
     * the building's position. It does not touch the worker threshold.
     */
    private void refundCost() {
        int amount = tieredStat(29, 30);
        CanvasState.addResource(0, -amount);
        CanvasState.addResource(1, -amount);
        GameObject.spawnMarker(posX, posY + 10, 18447, amount, CanvasState.fontSprite(0), 0, 3, -30);
    }

    /**
     * Subtracts bits[29] from resource 1; refundInvestment gives the same amount back for category
     * 1.
     */
    private void spendSecondary() {
        CanvasState.addResource(1, -typeInfo.bits[29]);
    }

    /**
     * Category 13 tick step. In state 0, once the building can operate in the home city and has
     * not been charged, it reserves bits[23] stock of item bits[22] and sets flag 8. In state 1 it
     * releases that reservation, clears flag 8 and shows the command frame.
     */
    private void handleStep(int step) {
        switch (step) {
            case 0:
                if (!hasFlag(1) && !isUpgradeState(state) && canStart() && !hasFlag(8)) {
                    CanvasState.adjustStock(typeInfo.bits[22], typeInfo.bits[23]);
                    advance(8);
                }
                break;
            case 1:
                if (canStart() && hasFlag(8)) {
                    deductSecond();
                    clearFlags(8);
                }
                setCommandFrame(step);
                break;
            default:
                break;
        }
    }

    /**
     * For producers, params[1] holds the sum from sumNeighborValue, which onEvent applies as a
     * percent bonus on yield. The null check covers calls made before a start method has allocated
     * params.
     */
    private void refreshSlotState() {
        if (params != null) {
            params[1] = sumNeighborValue();
        }
    }

    /**
     * Recomputes the bonus of producers around this building's own position.
     */
    private void refreshStats() {
        refreshNeighborsAt(posX, posY);
    }

    /**
     * Resets the frame to the base frame bits[4] and re-lays the frames.
     */
    private void advanceProgress() {
        setFrame(typeInfo.bits[4]);
        layoutFrames();
    }

    /**
     * Plays a sound and pauses the calling thread for 20 ms. When connected and away from the home
     * city it sends request 1 with the session data; when not connected it opens dialog 13 with
     * transition 2.
     */
    private static void waitForConnection() {
        CanvasState.playSound(38, false);
        // An interruption of the short pause is ignored.
        try {
            Thread.sleep(20L);
        } catch (Exception ex) {}
        if (CanvasState.isConnected) {
            if (!CanvasState.isHomeCity()) {
                CanvasState.sendRequest(1, CanvasState.sessionData);
            }
        } else {
            CanvasState.setTransition(2);
            CanvasState.showDialog(13);
        }
    }

    /**
     * Subtracts bits[22] from resource 1. This is the harvester charge, and costValue and
     * refundInvestment use the same amount.
     */
    private void deductFirst() {
        CanvasState.addResource(1, -typeInfo.bits[22]);
    }

    /**
     * Returns the definitions CanvasState holds for the group.
     */
    static UnitType[] typesInGroup(int group) {
        return CanvasState.getDefinitions(group);
    }

    /**
     * Releases the stock reservation that handleStep made in state 0, by adjusting item bits[22]
     * by -bits[23].
     */
    private void deductSecond() {
        CanvasState.adjustStock(typeInfo.bits[22], -typeInfo.bits[23]);
    }

    /**
     * Clears bit side in params[1] for group two.
     */
    private void clearSlotFlag(int side) {
        params[1] &= ~(1 << side);
    }

    // States 11000 to 11002 are the upgrade stages.
    private static boolean isUpgradeState(int value) {
        return value >= 11000 && value < 11003;
    }

    /**
     * Clears bit side in params[1] for group three.
     */
    private void clearSlotFlagBit(int side) {
        params[1] &= ~(1 << side);
    }

    /**
     * Category 8 start. params[0] holds the product slot, -1 for none. Mask 9 tests both flag 1
     * (placing) and flag 8 (charged), so the charge runs once and never during placement.
     */
    private void startHarvest(int initialState) {
        params = new int[]{-1};
        updateFrame(true);
        setStateWithSlot(initialState, -1);
        if (!isUpgradeState(state) && CanvasState.isCellActive(cellIndex()) && !hasFlag(9)) {
            deductFirst();
            advance(8);
        }
    }

    /**
     * Category 13 start: sets the sprite, then enters the state through handleStep.
     */
    private void startRepair(int initialState) {
        updateFrame(true);
        resetStateAndQueue(initialState);
    }

    /**
     * handleStep runs before state is stored, so its step logic works on the state being entered
     * rather than the old one.
     */
    private void resetStateAndQueue(int newState) {
        handleStep(newState);
        this.state = newState;
        updateRepairPanel(true);
    }

    /**
     * Re-runs edge linking for every group-one building without refreshing neighbours' frames. The
     * bits are ORed, so running it twice leaves the same result.
     */
    static void updateAllGroup1() {
        for (int i = 0; i < CanvasState.groupOne.length; i++) {
            CityBuilding building = CanvasState.groupOne[i];
            if (building != null) {
                building.linkNeighborsGroup1(true, false);
            }
        }
    }

    /**
     * Group-two version of updateAllGroup1, covering diagonals as well.
     */
    static void updateAllGroup2() {
        for (int i = 0; i < CanvasState.groupTwo.length; i++) {
            CityBuilding building = CanvasState.groupTwo[i];
            if (building != null) {
                building.linkNeighborsGroup2(true, false);
            }
        }
    }

    /**
     * Group-three version of updateAllGroup1, which links only to buildings of the same type.
     */
    static void updateAllGroup3() {
        for (int i = 0; i < CanvasState.groupThree.length; i++) {
            CityBuilding building = CanvasState.groupThree[i];
            if (building != null) {
                building.linkNeighborsGroup3(true, false);
            }
        }
    }

    /**
     * Re-enters the category default state without placing, so tile flags are written again.
     */
    private void applyDefaultAction() {
        applyAction(10000, false);
    }

    /**
     * Shows the upgrade sprite, sheet 9, for the current stage. The frame is the stage plus an
     * offset: 0 for width 2, 3 for width 3 and 6 for any other width. Example: stage 11001 of a
     * width-3 building gives frame 1 + 3 = 4.
     */
    private void scheduleWork() {
        int frameOffset = 3;
        int width = typeInfo.bits[13];
        if (width == 2) {
            frameOffset = 0;
        } else if (width != 3) {
            frameOffset = 6;
        }
        setSprite(9, state - 11000 + frameOffset, -1, 0, true);
        markOccupancy();
    }

    /**
     * 0 when the type's base layer bits[14] is 0, else 1; drawLayer can still put the building on
     * layer 2.
     */
    static int layerOf(CityBuilding building) {
        return building.typeInfo.bits[14] == 0 ? 0 : 1;
    }

    /**
     * A tag-180 building has nothing drawn under its body here.
     */
    private void drawOverlay() {
    }

    /**
     * Uses the animator when one is attached and has a row playing, but only in the direct pass.
     * Otherwise the static frame is drawn, through drawFrame in the buffered pass or drawLabel in
     * the direct pass.
     */
    private void drawBody(boolean buffered, int offsetX, int offsetY) {
        if (CanvasState.sprites[spriteIndex] != null) {
            // The palette index stored in extra by setSprite is set on the sheet before any
            // drawing.
            CanvasState.sprites[spriteIndex].setCurrentIndex(extra);
        }
        // An animated building draws nothing in the buffered pass.
        if (this.animator != null && animRow >= 0) {
            if (!buffered) {
                AnimatedSprite anim = this.animator;
                int x = this.screenX;
                int y = this.screenY;
                anim.drawX = x;
                anim.drawY = y;
                this.animator.draw();
            }
        } else if (spriteIndex >= 0) {
            if (buffered) {
                SpriteRenderer sprite = CanvasState.sprites[spriteIndex];
                int frame = this.frameNo;
                int x = this.posX;
                int y = posY;
                if (sprite != null) {
                    AnimatedSprite.drawFrame(sprite, frame, x, y, 0);
                }
            } else {
                GameObject.drawLabel(CanvasState.sprites[spriteIndex], this.frameNo, this.posX, posY, 0);
            }
        }
    }

    /**
     * Checks every other group-one building. A tile match exactly one footprint away up, down,
     * left or right sets or clears the matching bit here and the opposite bit on the other
     * building (0↔2, 1↔3), so both sides stay consistent. Example: a width-2 building at column 5
     * treats one at column 7 on the same row as side 1.
     */
    private void linkNeighborsGroup1(boolean link, boolean refreshOthers) {
        int col = CanvasState.toTileX(posX, posY);
        int row = CanvasState.toTileY(posX, posY);
        int width = typeInfo.bits[13];
        int depth = typeInfo.bits[12];
        // Eight slots keep the same indexing as group two, but only 0–3 are filled here.
        CityBuilding[] neighbors = new CityBuilding[8];
        for (int k = 0; k < CanvasState.groupOne.length; k++) {
            if (CanvasState.groupOne[k] != null && CanvasState.groupOne[k] != this) {
                CityBuilding other = CanvasState.groupOne[k];
                int otherCol = CanvasState.toTileX(other.posX, other.posY);
                int otherRow = CanvasState.toTileY(other.posX, other.posY);
                // Offsets use this building's own width and depth, so adjacency assumes both
                // buildings share a footprint size.
                if (col == otherCol && row - depth == otherRow) {
                    neighbors[0] = other;
                    if (link) {
                        linkSide(0);
                        other.linkSide(2);
                    } else {
                        unlinkSide(0);
                        other.unlinkSide(2);
                    }
                } else if (col == otherCol && row + depth == otherRow) {
                    neighbors[2] = other;
                    if (link) {
                        linkSide(2);
                        other.linkSide(0);
                    } else {
                        unlinkSide(2);
                        other.unlinkSide(0);
                    }
                } else if (row == otherRow && col - width == otherCol) {
                    neighbors[3] = other;
                    if (link) {
                        linkSide(3);
                        other.linkSide(1);
                    } else {
                        unlinkSide(3);
                        other.unlinkSide(1);
                    }
                } else if (row == otherRow && col + width == otherCol) {
                    neighbors[1] = other;
                    if (link) {
                        linkSide(1);
                        other.linkSide(3);
                    } else {
                        unlinkSide(1);
                        other.unlinkSide(3);
                    }
                }
            }
        }
        // The frame is the four edge bits, 0–15; with neighbours above and to the right (bits 0
        // and 1) it is frame 3.
        setFrame(params[1] & 0xf);
        markOccupancy();
        // linkAll and unlinkAll pass true so neighbours redraw too; updateAllGroup1 skips this
        // because it visits every member anyway.
        if (refreshOthers) {
            if (neighbors[0] != null) {
                neighbors[0].setFrame(neighbors[0].params[1] & 0xf);
                neighbors[0].markOccupancy();
            }
            if (neighbors[2] != null) {
                neighbors[2].setFrame(neighbors[2].params[1] & 0xf);
                neighbors[2].markOccupancy();
            }
            if (neighbors[1] != null) {
                neighbors[1].setFrame(neighbors[1].params[1] & 0xf);
                neighbors[1].markOccupancy();
            }
            if (neighbors[3] != null) {
                neighbors[3].setFrame(neighbors[3].params[1] & 0xf);
                neighbors[3].markOccupancy();
            }
        }
    }

    /**
     * Picks a frame on sprite 107 from footprint width. Values 13003 and 13005 use frames 4–8 for
     * widths 1–5. Any other value uses 1 for width 2, 2 for width 3, 3 for widths 4 and 5, and 0
     * otherwise. Callers pass either state numbers or command codes; for example setStateTimed(3)
     * passes 3 and gets the first table.
     */
    private void setCommandFrame(int command) {
        int frame = 0;
        int width = typeInfo.bits[13];
        if (command != 13005 && command != 13003) {
            switch (width) {
                case 2:
                    frame = 1;
                    break;
                case 3:
                    frame = 2;
                    break;
                case 4:
                case 5:
                    frame = 3;
                    break;
                default:
                    break;
            }
        } else {
            switch (width) {
                case 1:
                    frame = 4;
                    break;
                case 2:
                    frame = 5;
                    break;
                case 3:
                    frame = 6;
                    break;
                case 4:
                    frame = 7;
                    break;
                case 5:
                    frame = 8;
                    break;
                default:
                    break;
            }
        }
        spriteIndex = 107;
        setFrame(frame);
    }

    /**
     * A row of 0 or more creates the panel on first use, registers it if it is not registered,
     * snaps it to the building and plays that row; unless the row is a talk or icon row, its
     * animation is rewound. -1 unregisters the panel and stops its animation but keeps the object.
     */
    private void setPanelMode(int animRow) {
        if (infoPanel == null && animRow >= 0) {
            infoPanel = GameObject.createLink(72, this);
        }
        if (animRow >= 0) {
            if (infoPanel.slot < 0) {
                infoPanel.register();
            }
            infoPanel.snapToParent();
            infoPanel.playAnimation(animRow, -1);
            if (!infoPanel.isTalkRow() && !infoPanel.isIconRow()) {
                infoPanel.animator.rewind();
            }
        } else if (infoPanel != null) {
            if (infoPanel.slot >= 0) {
                infoPanel.unregister();
            }
            infoPanel.playAnimation(-1, -1);
        }
    }

    /**
     * True for the running command states 13000, 13002, 13004 and 13006. The finished odd states
     * count instead in isCommandState.
     */
    private boolean isTimedCommand() {
        boolean timed;
        switch (state) {
            case 13000:
            case 13002:
            case 13004:
            case 13006:
                timed = true;
                break;
            default:
                timed = false;
                break;
        }
        return timed;
    }

    /**
     * Zeroes every per-category count; called alongside resetSlotCounts before buildings are
     * rebuilt.
     */
    static void resetTallies() {
        typeTally0 = 0;
        typeTally1 = 0;
        typeTally2 = 0;
        typeTally4 = 0;
        typeTally8 = 0;
        typeTally3 = 0;
        typeTally5 = 0;
        typeTally13 = 0;
    }

    /**
     * Same as linkNeighborsGroup1 but also checks the four diagonals, using bits 4 to 7. Each diagonal
     * maps to its opposite: 4↔6 and 5↔7. The frame uses all 8 bits, giving frames 0 to 255. The
     * `>= 0` check always passes after masking.
     */
    private void linkNeighborsGroup2(boolean link, boolean refreshOthers) {
        // Unlike group three, any group-two building is a neighbour regardless of type, as in
        // group one.
        int col = CanvasState.toTileX(posX, posY);
        int row = CanvasState.toTileY(posX, posY);
        int width = typeInfo.bits[13];
        int depth = typeInfo.bits[12];
        CityBuilding[] neighbors = new CityBuilding[8];
        for (int k = 0; k < CanvasState.groupTwo.length; k++) {
            if (CanvasState.groupTwo[k] != null && CanvasState.groupTwo[k] != this) {
                CityBuilding other = CanvasState.groupTwo[k];
                int otherCol = CanvasState.toTileX(other.posX, other.posY);
                int otherRow = CanvasState.toTileY(other.posX, other.posY);
                if (col == otherCol && row - depth == otherRow) {
                    neighbors[0] = other;
                    if (link) {
                        setLinkBit(0);
                        other.setLinkBit(2);
                    } else {
                        clearSlotFlag(0);
                        other.clearSlotFlag(2);
                    }
                } else if (col == otherCol && row + depth == otherRow) {
                    neighbors[2] = other;
                    if (link) {
                        setLinkBit(2);
                        other.setLinkBit(0);
                    } else {
                        clearSlotFlag(2);
                        other.clearSlotFlag(0);
                    }
                } else if (row == otherRow && col - width == otherCol) {
                    neighbors[3] = other;
                    if (link) {
                        setLinkBit(3);
                        other.setLinkBit(1);
                    } else {
                        clearSlotFlag(3);
                        other.clearSlotFlag(1);
                    }
                } else if (row == otherRow && col + width == otherCol) {
                    neighbors[1] = other;
                    if (link) {
                        setLinkBit(1);
                        other.setLinkBit(3);
                    } else {
                        clearSlotFlag(1);
                        other.clearSlotFlag(3);
                    }
                } else if (col + width == otherCol && row - depth == otherRow) {
                    // The diagonals are tested only after all four edge tests fail, so each other
                    // building fills at most one slot. Side 4 is up-right (column + width, row −
                    // depth), 5 down-right, 6 down-left and 7 up-left.
                    neighbors[4] = other;
                    if (link) {
                        setLinkBit(4);
                        other.setLinkBit(6);
                    } else {
                        clearSlotFlag(4);
                        other.clearSlotFlag(6);
                    }
                } else if (col + width == otherCol && row + depth == otherRow) {
                    neighbors[5] = other;
                    if (link) {
                        setLinkBit(5);
                        other.setLinkBit(7);
                    } else {
                        clearSlotFlag(5);
                        other.clearSlotFlag(7);
                    }
                } else if (col - width == otherCol && row + depth == otherRow) {
                    neighbors[6] = other;
                    if (link) {
                        setLinkBit(6);
                        other.setLinkBit(4);
                    } else {
                        clearSlotFlag(6);
                        other.clearSlotFlag(4);
                    }
                } else if (col - width == otherCol && row - depth == otherRow) {
                    neighbors[7] = other;
                    if (link) {
                        setLinkBit(7);
                        other.setLinkBit(5);
                    } else {
                        clearSlotFlag(7);
                        other.clearSlotFlag(5);
                    }
                }
            }
        }
        int linkFrame = params[1] & 0xff;
        if (linkFrame >= 0) {
            setFrame(linkFrame);
            markOccupancy();
        }
        if (refreshOthers) {
            if (neighbors[0] != null) {
                neighbors[0].setFrame(neighbors[0].params[1] & 0xff);
                neighbors[0].markOccupancy();
            }
            if (neighbors[2] != null) {
                neighbors[2].setFrame(neighbors[2].params[1] & 0xff);
                neighbors[2].markOccupancy();
            }
            if (neighbors[1] != null) {
                neighbors[1].setFrame(neighbors[1].params[1] & 0xff);
                neighbors[1].markOccupancy();
            }
            if (neighbors[3] != null) {
                neighbors[3].setFrame(neighbors[3].params[1] & 0xff);
                neighbors[3].markOccupancy();
            }
            if (neighbors[4] != null) {
                neighbors[4].setFrame(neighbors[4].params[1] & 0xff);
                neighbors[4].markOccupancy();
            }
            if (neighbors[7] != null) {
                neighbors[7].setFrame(neighbors[7].params[1] & 0xff);
                neighbors[7].markOccupancy();
            }
            if (neighbors[5] != null) {
                neighbors[5].setFrame(neighbors[5].params[1] & 0xff);
                neighbors[5].markOccupancy();
            }
            if (neighbors[6] != null) {
                neighbors[6].setFrame(neighbors[6].params[1] & 0xff);
                neighbors[6].markOccupancy();
            }
        }
    }

    /**
     * Returns 7 only in mode 9 while the count of item 7 is below this building's workerCost;
     * otherwise -1. resolveAction passes 7 through unchanged even when flag 32 is set.
     */
    private int findFreeSlot() {
        return CanvasState.mode == 9 && CanvasState.countOf(7) < workerCost() ? 7 : -1;
    }

    /**
     * Funding amount that lacksFunds is checked against during upgrades: bits[29] for category 1,
     * bits[22] for category 8 and 0 for everything else. These match what spendSecondary and
     * deductFirst subtract.
     */
    private int costValue() {
        int cost;
        switch (category) {
            case 1:
                cost = typeInfo.bits[29];
                break;
            case 8:
                cost = typeInfo.bits[22];
                break;
            default:
                cost = 0;
                break;
        }
        return cost;
    }

    /**
     * True only in the home city and when canOperate holds.
     */
    private boolean canStart() {
        return CanvasState.isHomeCity() && canOperate();
    }

    private int cellIndex() {
        return CanvasState.cellAt(posX, posY);
    }

    /**
     * True for categories 1 and 8, the ones whose charge lowers resource 1. Only these stall in
     * checkStall or show the funds-lacking panel row 15 during upgrades.
     */
    private boolean isResourceType() {
        boolean resource;
        switch (category) {
            case 1:
            case 8:
                resource = true;
                break;
            default:
                resource = false;
                break;
        }
        return resource;
    }

    /**
     * Category 1 start. params[0] is the tier and params[1] the neighbour bonus percent. The
     * charge and flag 8 apply once, outside placing and upgrades, and the bonus is recomputed
     * after the state is set.
     */
    private void startWork(int initialState) {
        params = new int[]{0, 0};
        updateFrame(true);
        setStateTimed(initialState);
        if (!hasFlag(1) && !isUpgradeState(state) && CanvasState.isCellActive(cellIndex()) && !hasFlag(8)) {
            spendSecondary();
            advance(8);
        }
        refreshSlotState();
    }

    /**
     * Producer state setter. State 1 runs bits[25] minutes, state 3 shows the command frame, and
     * any other state is due at once. The producer panel follows the new state.
     */
    private void setStateTimed(int newState) {
        deadline = CanvasState.timeFromNow(0L);
        switch (newState) {
            case 1:
                deadline = CanvasState.timeFromNow((long) (typeInfo.bits[25] * 60000));
                break;
            case 3:
                setCommandFrame(newState);
                break;
            default:
                break;
        }
        this.state = newState;
        updateProducerPanel(false);
    }

    /**
     * Maps a menu index to a CanvasState action. 0 and 1 open a shop. 3 and 5 select that category
     * and show dialog 18. 2, 4, 7, 10 and 12 set menuTab to 3, 1, 0, 2 and 5 and then open screen
     * 17. 6 and any other value do nothing further.
     */
    public static void applyMenuChoice(int choice) {
        boolean open = true;
        switch (choice) {
            case 0:
                CanvasState.openShop(0);
                open = false;
                break;
            case 1:
                CanvasState.openShop(1);
                open = false;
                break;
            case 2:
                CanvasState.menuTab = 3;
                break;
            case 3:
                CanvasState.selectCategory(3);
                CanvasState.setTransition(2);
                CanvasState.showDialog(18);
                open = false;
                break;
            case 4:
                CanvasState.menuTab = 1;
                break;
            case 5:
                CanvasState.selectCategory(5);
                CanvasState.setTransition(2);
                CanvasState.showDialog(18);
                open = false;
                break;
            case 6:
                open = false;
                break;
            case 7:
                CanvasState.menuTab = 0;
                break;
            case 10:
                CanvasState.menuTab = 2;
                break;
            case 12:
                CanvasState.menuTab = 5;
                break;
            default:
                open = false;
                break;
        }
        if (open) {
            CanvasState.openScreen(17, false);
        }
    }

    /**
     * Category 0 start. params[0] is the tier, [1] the uid of a visiting worker or -1, [2] the
     * worker count (0 when uid is 311, else 1), and [3] the refunds left from demote that promote
     * must use up.
     */
    private void startProduction(int initialState) {
        params = new int[]{0, -1, uid == 311 ? 0 : 1, 0};
        updateFrame(true);
        startCollect(initialState);
        // As with the other start methods, the charge applies once and only outside placing and
        // upgrades.
        if (!hasFlag(1) && !isUpgradeState(state) && CanvasState.isCellActive(cellIndex()) && !hasFlag(8)) {
            payCost();
            advance(8);
        }
    }

    /**
     * Sets bit side in params[1] for group three.
     */
    private void linkSideFour(int side) {
        params[1] |= 1 << side;
    }

    /**
     * Returns null instead of building when CanvasState finds no type for the group and kind.
     */
    public static CityBuilding createByKind(int uid, int x, int y, int group, int kindId, int initialState) {
        UnitType type = CanvasState.findTypeByKind(group, kindId);
        return type == null ? null : create(uid, x, y, type, initialState, false);
    }

    /**
     * Like group one, but only buildings with the same UnitType instance link together. The frame
     * is bits[4] plus the low four link bits, so a type with base frame 20 and neighbours on sides
     * 0 and 1 shows frame 23.
     */
    private void linkNeighborsGroup3(boolean link, boolean refreshOthers) {
        int col = CanvasState.toTileX(posX, posY);
        int row = CanvasState.toTileY(posX, posY);
        int width = typeInfo.bits[13];
        int depth = typeInfo.bits[12];
        CityBuilding[] neighbors = new CityBuilding[8];
        for (int k = 0; k < CanvasState.groupThree.length; k++) {
            // The type check compares references, so two definitions with equal contents but
            // different objects do not link.
            if (CanvasState.groupThree[k] != null && CanvasState.groupThree[k] != this && CanvasState.groupThree[k].typeInfo == typeInfo) {
                CityBuilding other = CanvasState.groupThree[k];
                int otherCol = CanvasState.toTileX(other.posX, other.posY);
                int otherRow = CanvasState.toTileY(other.posX, other.posY);
                if (col == otherCol && row - depth == otherRow) {
                    neighbors[0] = other;
                    if (link) {
                        linkSideFour(0);
                        other.linkSideFour(2);
                    } else {
                        clearSlotFlagBit(0);
                        other.clearSlotFlagBit(2);
                    }
                } else if (col == otherCol && row + depth == otherRow) {
                    neighbors[2] = other;
                    if (link) {
                        linkSideFour(2);
                        other.linkSideFour(0);
                    } else {
                        clearSlotFlagBit(2);
                        other.clearSlotFlagBit(0);
                    }
                } else if (row == otherRow && col - width == otherCol) {
                    neighbors[3] = other;
                    if (link) {
                        linkSideFour(3);
                        other.linkSideFour(1);
                    } else {
                        clearSlotFlagBit(3);
                        other.clearSlotFlagBit(1);
                    }
                } else if (row == otherRow && col + width == otherCol) {
                    neighbors[1] = other;
                    if (link) {
                        linkSideFour(1);
                        other.linkSideFour(3);
                    } else {
                        clearSlotFlagBit(1);
                        other.clearSlotFlagBit(3);
                    }
                }
            }
        }
        setFrame(slotStart(typeInfo, params[1]));
        markOccupancy();
        if (refreshOthers) {
            if (neighbors[0] != null) {
                neighbors[0].setFrame(slotStart(neighbors[0].typeInfo, neighbors[0].params[1]));
                neighbors[0].markOccupancy();
            }
            if (neighbors[2] != null) {
                neighbors[2].setFrame(slotStart(neighbors[2].typeInfo, neighbors[2].params[1]));
                neighbors[2].markOccupancy();
            }
            if (neighbors[1] != null) {
                neighbors[1].setFrame(slotStart(neighbors[1].typeInfo, neighbors[1].params[1]));
                neighbors[1].markOccupancy();
            }
            if (neighbors[3] != null) {
                neighbors[3].setFrame(slotStart(neighbors[3].typeInfo, neighbors[3].params[1]));
                neighbors[3].markOccupancy();
            }
        }
    }

    /**
     * Returns null when the group holds no such definition.
     */
    public static CityBuilding createByType(int uid, int x, int y, int group, int typeId, int initialState) {
        UnitType type = CanvasState.getDefinition(group, typeId);
        return type == null ? null : create(uid, x, y, type, initialState, false);
    }

    /**
     * Applies sprite, frame, animation and palette from bits[3]–[6]; costOf returns null only for
     * a null type, in which case nothing changes.
     */
    private void updateFrame(boolean refresh) {
        int[] cost = costOf(typeInfo);
        if (cost != null) {
            setSprite(cost[1], cost[2], cost[3], cost[4], refresh);
        }
    }

    /**
     * Adds the low four link bits to the type's base frame; bits above 3 are ignored.
     */
    private static int slotStart(UnitType unitType, int linkBits) {
        return unitType.bits[4] + (linkBits & 0xf);
    }

    /**
     * Chooses the panel. A running command hides it, a finished one shows row 5, and an upgrade
     * shows row 15 for resource types short on funds or row 6 otherwise. Any other state defers to
     * the category's own panel method; category 3 has none, so its panel is left as it is.
     */
    private void updatePanel(boolean force) {
        if (isTimedCommand()) {
            setPanelMode(-1);
        } else if (isCommandState()) {
            setPanelMode(5);
        } else if (isUpgradeState(state)) {
            setPanelMode(isResourceType() && CanvasState.lacksFunds(costValue()) ? 15 : 6);
        } else {
            switch (category) {
                case 0:
                    updateControlPanel(force);
                    break;
                case 1:
                    updateProducerPanel(force);
                    break;
                case 2:
                    updateStoragePanel(force);
                    break;
                case 4:
                    updateHospitalPanel(force);
                    break;
                case 5:
                    updateDefensePanel(force);
                    break;
                case 8:
                    updateHarvesterPanel(force);
                    break;
                case 13:
                    updateRepairPanel(force);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns null when no definition has that id.
     */
    public static CityBuilding createById(int uid, int x, int y, int typeId, int initialState) {
        UnitType type = CanvasState.typeById(typeId);
        return type == null ? null : create(uid, x, y, type, initialState, false);
    }

    /**
     * Adds delta to the count for the category; codes without a field are ignored.
     */
    private static void addTally(int category, int delta) {
        switch (category) {
            case 0:
                typeTally0 += delta;
                break;
            case 1:
                typeTally1 += delta;
                break;
            case 2:
                typeTally2 += delta;
                break;
            case 3:
                typeTally3 += delta;
                break;
            case 4:
                typeTally4 += delta;
                break;
            case 5:
                typeTally5 += delta;
                break;
            case 8:
                typeTally8 += delta;
                break;
            case 13:
                typeTally13 += delta;
                break;
            default:
                break;
        }
    }

    // Green outline when the placement is valid, red otherwise.
    private void updateDraw(boolean valid) {
        // Category 3 also gets a filled footprint in the same colour, and mode 4 hides the outline
        // but not that footprint.
        int color = 65280;
        int width = typeInfo.bits[13];
        int depth = typeInfo.bits[12];
        if (category == 3) {
            int footprintColor = valid ? 65280 : 16711680;
            CanvasState.drawFootprint(posX, posY, width, depth, footprintColor);
        }
        if (!valid) {
            color = 16711680;
        }
        if (CanvasState.mode != 4) {
            CanvasState.drawOutline(posX, posY, width, depth, color);
        }
    }

    /**
     * Negative subtypes are not counted; other values must be below 25.
     */
    private static void addSlotCount(int subtype, int delta) {
        if (subtype >= 0) {
            slotCounts[subtype] += delta;
        }
    }

    /**
     * Category 0 panel. State 0 shows row 13 away from the home city, state 1 shows row 14 at home
     * or 0 away, and state 2 shows row 5; anything else hides it. force skips the placing check.
     */
    private void updateControlPanel(boolean force) {
        if (force || !hasFlag(1)) {
            int mode = -1;
            switch (state) {
                case 0:
                    if (!CanvasState.isHomeCity()) {
                        mode = 13;
                    }
                    break;
                case 1:
                    mode = CanvasState.isHomeCity() ? 14 : 0;
                    break;
                case 2:
                    mode = 5;
                    break;
                default:
                    break;
            }
            setPanelMode(mode);
        }
    }

    /**
     * Category 2 panel. State 0 shows row 13 away from home, state 1 shows row 20, and anything
     * else hides it.
     */
    private void updateStoragePanel(boolean force) {
        if (force || !hasFlag(1)) {
            int mode = -1;
            switch (state) {
                case 0:
                    if (!CanvasState.isHomeCity()) {
                        mode = 13;
                    }
                    break;
                case 1:
                    mode = 20;
                    break;
                default:
                    break;
            }
            setPanelMode(mode);
        }
    }

    /**
     * Starts from row 2, which is kept only for subtype 2 in state 0. State 1 away from home shows
     * 13, and every other case hides the panel.
     */
    private void updateHospitalPanel(boolean force) {
        int mode = 2;
        if (force || !hasFlag(1)) {
            switch (state) {
                case 0:
                    if (subtype == 2) {
                        break;
                    }
                    mode = -1;
                    break;
                case 1:
                    if (!CanvasState.isHomeCity()) {
                        mode = 13;
                        break;
                    }
                    mode = -1;
                    break;
                default:
                    mode = -1;
                    break;
            }
            setPanelMode(mode);
        }
    }

    /**
     * 180 types switch between rows 24 and 25 by night and record the choice in active. 175 shows
     * 23 while its timer runs. 181 shows 27 or 26 depending on whether the active tab's slot is
     * full. Any other type hides the panel.
     */
    private void updateDefensePanel(boolean force) {
        if (force || !hasFlag(1)) {
            int mode = -1;
            if (typeInfo.matches(180)) {
                if (CanvasState.isNight()) {
                    mode = 24;
                    active = true;
                } else {
                    mode = 25;
                    active = false;
                }
            } else if (typeInfo.matches(175)) {
                if (state == 1) {
                    mode = 23;
                }
            } else if (typeInfo.matches(181)) {
                mode = CanvasState.isSlotFull(CanvasState.activeTab) ? 27 : 26;
            }
            setPanelMode(mode);
        }
    }

    /**
     * Category 3 stores the state directly and then refreshes the bonus of producers around it.
     */
    private void startResident(int newState) {
        updateFrame(true);
        this.state = newState;
        refreshStats();
    }

    /**
     * Category 2 start: sets the sprite, then enters the phase through startPhase.
     */
    private void startStorage(int initialState) {
        updateFrame(true);
        startPhase(initialState);
    }

    /**
     * A blocking event shows row 15 over everything. Otherwise state 1 away from home shows 13,
     * state 2 shows row 10 for type 165 or 9 for others, and state 3 shows row 5.
     */
    private void updateHarvesterPanel(boolean force) {
        if (force || !hasFlag(1)) {
            int mode = -1;
            if (CanvasState.isEventBlocking()) {
                mode = 15;
            } else {
                switch (state) {
                    case 1:
                        if (!CanvasState.isHomeCity()) {
                            mode = 13;
                        }
                        break;
                    case 2:
                        mode = typeInfo.matches(165) ? 10 : 9;
                        break;
                    case 3:
                        mode = 5;
                        break;
                    default:
                        break;
                }
            }
            setPanelMode(mode);
        }
    }

    /**
     * Searches a box two tiles wider than the footprint on every side, width+4 by depth+4, for
     * buildings in groupMask. It returns a trimmed copy, or null when none are found, so callers
     * guard for null. Example: a 2×3 footprint at tile (10,10) scans columns 8–13 and rows 8–14.
     */
    private CityBuilding[] findNeighbors(int x, int y, int groupMask) {
        int startCol = CanvasState.toTileX(x, y) - 2;
        int startRow = CanvasState.toTileY(x, y) - 2;
        int cols = typeInfo.bits[13] + 4;
        int rows = typeInfo.bits[12] + 4;
        CityBuilding[] found = new CityBuilding[cols * rows];
        int count = CanvasState.collectBuildings(startCol, startRow, cols, rows, groupMask, found);
        CityBuilding[] result;
        if (count <= 0) {
            result = null;
        } else {
            result = new CityBuilding[count];
            System.arraycopy(found, 0, result, 0, count);
        }
        return result;
    }

    /**
     * Category 2 phases. Phase 0 runs bits[24] minutes starting at growth frame base − 2. Phase 1
     * runs bits[25] minutes at the base frame. Phase 2 shows base + 1 with no timer. update moves
     * 0 → 1 → 2 as deadlines pass.
     */
    private void startPhase(int phase) {
        deadline = CanvasState.timeFromNow(0L);
        switch (phase) {
            case 0:
                {
                    deadline = CanvasState.timeFromNow((long) (typeInfo.bits[24] * 60000));
                    int[] slots = costOf(typeInfo);
                    spriteIndex = slots[1];
                    setFrame(slots[2] - 2);
                    markOccupancy();
                    break;
                }
            case 1:
                {
                    deadline = CanvasState.timeFromNow((long) (typeInfo.bits[25] * 60000));
                    int[] slots = costOf(typeInfo);
                    spriteIndex = slots[1];
                    setFrame(slots[2]);
                    markOccupancy();
                    break;
                }
            case 2:
                {
                    int[] slots = costOf(typeInfo);
                    spriteIndex = slots[1];
                    setFrame(slots[2] + 1);
                    markOccupancy();
                    break;
                }
            default:
                break;
        }
        this.state = phase;
        updateStoragePanel(false);
    }

    /**
     * Category 13 panel: row 5 in state 1, hidden otherwise.
     */
    private void updateRepairPanel(boolean force) {
        if (force || !hasFlag(1)) {
            int mode = -1;
            switch (state) {
                case 1:
                    mode = 5;
                    break;
                default:
                    break;
            }
            setPanelMode(mode);
        }
    }

    /**
     * Must run before the first building is created, since addSlotCount indexes this array without
     * a null check.
     */
    static void resetSlotCounts() {
        slotCounts = new int[25];
        for (int k = 0; k < slotCounts.length; k++) {
            slotCounts[k] = 0;
        }
    }

    /**
     * State 0 shows row 3 unless the game is both disconnected and away from home. State 1 shows
     * 13 away from home, state 2 shows row 0 and state 3 shows row 5. A blocking event overrides
     * all of these with 15.
     */
    private void updateProducerPanel(boolean force) {
        if (force || !hasFlag(1)) {
            int mode = -1;
            if (CanvasState.isEventBlocking()) {
                mode = 15;
            } else {
                switch (state) {
                    case 0:
                        if (!CanvasState.isConnected && !CanvasState.isHomeCity()) {
                            break;
                        }
                        mode = 3;
                        break;
                    case 1:
                        if (!CanvasState.isHomeCity()) {
                            mode = 13;
                        }
                        break;
                    case 2:
                        mode = 0;
                        break;
                    case 3:
                        mode = 5;
                        break;
                    default:
                        break;
                }
            }
            setPanelMode(mode);
        }
    }

    /**
     * Tier × bits[statIndex], the per-tier part of tieredStat; the tier is 0 outside categories 0
     * and 1.
     */
    private int scaledTime(int statIndex) {
        return getTierCount() * typeInfo.bits[statIndex];
    }

    /**
     * Packs the sprite setup bits[3]–[6] into slots 1–4 and leaves slot 0 as 0. Callers read [1]
     * as sprite, [2] as base frame, [3] as animation and [4] as palette.
     */
    static int[] costOf(UnitType unitType) {
        return unitType != null ? new int[]{0, unitType.bits[3], unitType.bits[4], unitType.bits[5], unitType.bits[6]} : null;
    }

    /**
     * Builds a two-row reward table. Row 0 gives reward type 8 in mode 9, 2 for the player's own
     * task or -1 otherwise, always with amount 1. Row 1 carries the item, clamped to free
     * capacity, and stays zero when nothing fits.
     */
    private void deliverGoods(int item, int amount) {
        int[] dims = {2, 2};
        int[][] rewards = (int[][]) Array.newInstance(int.class, dims);
        if (CanvasState.mode == 9) {
            rewards[0][0] = 8;
        } else if (CanvasState.taskOwner(links) == CanvasState.player) {
            rewards[0][0] = 2;
        } else {
            rewards[0][0] = -1;
        }
        rewards[0][1] = 1;
        // Example: capacity 50 with 45 held turns a request for 8 into 5.
        if (amount >= CanvasState.capacityOf(item) - CanvasState.countOf(item)) {
            amount = CanvasState.capacityOf(item) - CanvasState.countOf(item);
        }
        if (amount > 0) {
            rewards[1][0] = item;
            rewards[1][1] = amount;
        }
        int bonus;
        // The bonus applies only to category 1 buildings while CanvasState.bonusEnabled is true.
        if (CanvasState.bonusEnabled) {
            UnitType type = this.typeInfo;
            if (type.code != 1) {
                bonus = 0;
            } else {
                int duration = type.bits[25];
                // stats[25] is the production time in minutes. The bonus is 7 for at least 720
                // (12 hours), 5 for at least 60 (an hour), and 3 below that.
                bonus = duration >= 720 ? 7 : duration >= 60 ? 5 : 3;
            }
        } else {
            bonus = 0;
        }
        // Goods for another owner's task, or delivered away from the home city, are stored
        // directly as well, and the bonus is dropped.
        if (CanvasState.taskOwner(links) != CanvasState.player || !CanvasState.isHomeCity()) {
            CanvasState.storeGoods(item, amount);
            bonus = 0;
        }
        int currentMode = CanvasState.mode;
        GameObject.spawnGroup(this, rewards, true, bonus);
    }

    /**
     * Filters stats before logging. Event 6 is dropped in state 2, events 7 and 11 during
     * upgrades, and event 20 when item 1253 is missing from inventory; everything else is logged
     * with this building.
     */
    private void fireEvent(int eventId, int amount) {
        switch (eventId) {
            case 6:
                if (state == 2) {
                    return;
                }
                break;
            case 7:
            case 11:
                if (isUpgradeState(state)) {
                    return;
                }
                break;
            case 20:
                if (CanvasState.inventoryIndex(1253) == -1) {
                    return;
                }
                break;
            default:
                break;
        }
        CanvasState.logStat(eventId, typeInfo, this, amount);
    }

    /**
     * Recomputes the neighbour bonus of each producer found around (x, y) with group mask 8.
     */
    private void refreshNeighborsAt(int x, int y) {
        CityBuilding[] neighbors = findNeighbors(x, y, 8);
        for (int k = 0; neighbors != null && k < neighbors.length; k++) {
            if (neighbors[k].isProducer()) {
                neighbors[k].refreshSlotState();
            }
        }
    }

    /**
     * Gives back the running charge. Category 0 reverses payCost. Categories 1 and 8 return
     * bits[29] or bits[22] to resource 1 with a floating number. Category 13 releases its stock
     * reservation. update calls this when hasPendingRefund holds after a command completes.
     */
    public final void refundInvestment() {
        switch (category) {
            case 0:
                refundCost();
                break;
            case 1:
                {
                    int amount = typeInfo.bits[29];
                    CanvasState.addResource(1, amount);
                    GameObject.spawnMarker(posX, posY + 10, 18448, amount, CanvasState.fontSprite(0), 0, 3, -30);
                    break;
                }
            case 8:
                {
                    int amount = typeInfo.bits[22];
                    CanvasState.addResource(1, amount);
                    GameObject.spawnMarker(posX, posY + 10, 18448, amount, CanvasState.fontSprite(0), 0, 3, -30);
                    break;
                }
            case 13:
                deductSecond();
                break;
            default:
                break;
        }
    }

    /**
     * Placement needs no extra work here; the state setup already happened in initBuilding.
     */
    @Override
    public final void onPlaced() {}

    /**
     * ORs mask into flags; several bits can be set in one call.
     */
    public final void advance(int mask) {
        flags |= mask;
    }

    /**
     * Harvest state setter. State 3 shows the command frame and then falls into state 0, which
     * clears the product slot. State 1 with a slot stores it and runs the product's bits[22]
     * minutes. State 2 stores the slot with no timer. A slot of -1 keeps the previous params[0].
     */
    final void setStateWithSlot(int newState, int productSlot) {
        deadline = CanvasState.timeFromNow(0L);
        switch (newState) {
            // The missing break is relied on: a finished harvest also clears its product slot.
            case 3:
                setCommandFrame(newState);
            case 0:
                params[0] = -1;
                break;
            case 1:
                if (productSlot != -1) {
                    params[0] = productSlot;
                    deadline = CanvasState.timeFromNow((long) (currentProduct().bits[22] * 60000));
                }
                break;
            case 2:
                if (productSlot != -1) {
                    params[0] = productSlot;
                }
                break;
            default:
                break;
        }
        this.state = newState;
        updateHarvesterPanel(false);
    }

    /**
     * An anim of 0 or more attaches that animation. Otherwise a frame of 0 or more sets a static
     * frame. Otherwise both frame and animation are cleared. The palette goes into extra for
     * drawBody, and refresh re-lays the frames.
     */
    public final void setSprite(int sprite, int frame, int anim, int palette, boolean refresh) {
        spriteIndex = sprite;
        if (anim >= 0) {
            attach(sprite, anim, -1, true);
        } else if (frame >= 0) {
            setFrame(frame);
        } else {
            setFrame(-1);
            playAnimation(-1, -1);
        }
        this.extra = palette;
        if (refresh) {
            layoutFrames();
        }
    }

    /**
     * Tappable only when on screen, not blocked, without flag 16 and, in mode 2, not running a
     * command, not partnered with one and not linked to a task. State 12000 is never selectable,
     * and category 2 is excluded in mode 4. Category 5 types each allow their own list of modes;
     * for example 168 allows 0, 2, 3 and 4, or 1 when it is the selected building.
     */
    @Override
    public final boolean isInteractive() {
        boolean selectable = false;
        if (CanvasState.isOnScreen(this) && !isBlocked() && !hasFlag(16) && (CanvasState.mode != 2 || !isTimedCommand() && (partner == null || !partner.isTimedCommand()) && links == null)) {
            switch (state) {
                case 12000:
                    break;
                default:
                    switch (category) {
                        case 0:
                            selectable = true;
                            break;
                        case 1:
                            selectable = true;
                            break;
                        case 2:
                            if (CanvasState.mode != 4) {
                                selectable = true;
                            }
                            break;
                        case 3:
                            selectable = true;
                            break;
                        case 4:
                            selectable = true;
                            break;
                        case 5:
                            if (typeInfo.matches(168)) {
                                if (CanvasState.mode != 0 && CanvasState.mode != 2 && CanvasState.mode != 3 && CanvasState.mode != 4 && (CanvasState.mode != 1 || CanvasState.selectedBuilding != this)) {
                                    break;
                                }
                                selectable = true;
                                break;
                            }
                            if (typeInfo.matches(171)) {
                                if (CanvasState.mode != 0 && CanvasState.mode != 9 && CanvasState.mode != 2) {
                                    break;
                                }
                                selectable = true;
                                break;
                            }
                            // 175 and 181 share the widest list, modes 0, 9, 2, 3 and 1. 180
                            // allows 0, 2, 3 and 1. Other category 5 types allow 2, 3 and 1.
                            if (!typeInfo.matches(175) && !typeInfo.matches(181)) {
                                if (typeInfo.matches(180)) {
                                    if (CanvasState.mode != 0 && CanvasState.mode != 2 && CanvasState.mode != 3 && CanvasState.mode != 1) {
                                        break;
                                    }
                                    selectable = true;
                                    break;
                                }
                                if (CanvasState.mode != 2 && CanvasState.mode != 3 && CanvasState.mode != 1) {
                                    break;
                                }
                                selectable = true;
                                break;
                            }
                            if (CanvasState.mode != 0 && CanvasState.mode != 9 && CanvasState.mode != 2 && CanvasState.mode != 3 && CanvasState.mode != 1) {
                                break;
                            }
                            selectable = true;
                            break;
                        case 8:
                            selectable = true;
                            break;
                        case 13:
                            selectable = true;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
        return selectable;
    }

    /**
     * True when any bit of mask is set; hasFlag(9) is true for flag 1 or flag 8.
     */
    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    /**
     * True for the finished command states 13001–13007, and for each category's ready state: state
     * 2 for categories 0 and 4, state 3 for 1 and 8, and state 1 for 13. Categories 2, 3 and 5
     * have no ready state.
     */
    public final boolean isCommandState() {
        boolean result = true;
        int cooldown;
        switch (state) {
            case 13001:
            case 13003:
            case 13005:
            case 13007:
                cooldown = 1;
                break;
            default:
                cooldown = 0;
                break;
        }
        if (cooldown == 0) {
            switch (category) {
                case 0:
                    if (state != 2) {
                        result = false;
                    }
                    break;
                case 1:
                    if (state != 3) {
                        result = false;
                    }
                    break;
                case 4:
                    if (state != 2) {
                        result = false;
                    }
                    break;
                case 8:
                    if (state != 3) {
                        result = false;
                    }
                    break;
                case 13:
                    if (state != 1) {
                        result = false;
                    }
                    break;
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    /**
     * In a ready state, true when bits[18] is positive. In the first upgrade stage, 11000, true
     * when any of the three extras is non-negative. False otherwise, including in stages 11001 and
     * 11002.
     */
    public final boolean hasStock() {
        boolean result = true;
        if (isCommandState()) {
            if (typeInfo.bits[18] <= 0) {
                result = false;
            }
        } else {
            if (state == 11000) {
                for (int k = 0; k < 3; k++) {
                    if (typeInfo.getExtra(k) >= 0) {
                        return result;
                    }
                }
            }
            result = false;
        }
        return result;
    }

    /**
     * Running commands have fixed icons, and upgrades and ready states return 7. Otherwise each
     * category maps its state: most unmatched states end at 0, while some away-from-home states
     * leave the default 2 through break outer.
     */
    public final int iconId() {
        int icon = 2;
        outer: switch (state) {
            case 13000:
                icon = 60;
                break;
            case 13002:
                icon = 87;
                break;
            case 13004:
                icon = -10;
                break;
            case 13006:
                icon = -9;
                break;
            default:
                if (!isUpgradeState(state) && !isCommandState()) {
                    switch (category) {
                        case 0:
                            switch (state) {
                                case 0:
                                    if (!CanvasState.isHomeCity()) {
                                        break outer;
                                    }
                                    break;
                                case 1:
                                    icon = 9;
                                    break outer;
                                case 2:
                                    icon = 56;
                                    break outer;
                                default:
                                    break;
                            }
                            icon = 0;
                            break;
                        case 1:
                            switch (state) {
                                case 0:
                                    icon = 9;
                                    break outer;
                                case 1:
                                    if (!CanvasState.isHomeCity()) {
                                        break outer;
                                    }
                                    break;
                                case 2:
                                    icon = 8;
                                    break outer;
                                case 3:
                                    icon = 56;
                                    break outer;
                                default:
                                    break;
                            }
                            icon = 0;
                            break;
                        case 2:
                            switch (state) {
                                case 0:
                                    if (!CanvasState.isHomeCity()) {
                                        break outer;
                                    }
                                    break;
                                case 1:
                                    icon = 6;
                                    break outer;
                                case 2:
                                    icon = 6;
                                    break outer;
                                default:
                                    break;
                            }
                            icon = 0;
                            break;
                        case 3:
                            icon = typeInfo.matches(1293) ? 86 : 0;
                            break;
                        case 4:
                            // Subtype icons apply in state 0. An unknown subtype leaves only the
                            // inner switch and ends at 0, as other states do.
                            hospital: switch (state) {
                                case 0:
                                    switch (subtype) {
                                        case 2:
                                            icon = 31;
                                            break;
                                        case 13:
                                            icon = 10;
                                            break;
                                        case 14:
                                        case 15:
                                        case 16:
                                        case 17:
                                            icon = 5;
                                            break;
                                        case 18:
                                            icon = 59;
                                            break;
                                        default:
                                            break hospital;
                                    }
                                    break outer;
                                case 1:
                                    if (!CanvasState.isHomeCity()) {
                                        break outer;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            icon = 0;
                            break;
                        case 5:
                            // 168 in states 0 or 2 has its own icon; in other states it falls to
                            // the tag-based choice, where it gets 0.
                            if (typeInfo.matches(168)) {
                                switch (state) {
                                    case 0:
                                        icon = 28;
                                        break outer;
                                    case 2:
                                        icon = 6;
                                        break outer;
                                    default:
                                        break;
                                }
                            }
                            icon = typeInfo.matches(175) ? 20 : typeInfo.matches(181) ? 85 : 0;
                            break;
                        case 8:
                            switch (state) {
                                case 0:
                                    icon = 62;
                                    break outer;
                                case 1:
                                    if (!CanvasState.isHomeCity()) {
                                        break outer;
                                    }
                                    break;
                                case 2:
                                    icon = 63;
                                    break outer;
                                case 3:
                                    icon = 56;
                                    break outer;
                                default:
                                    break;
                            }
                            icon = 0;
                            break;
                        case 13:
                            switch (state) {
                                case 1:
                                    icon = 56;
                                    break;
                                default:
                                    icon = 0;
                                    break;
                            }
                            break;
                        default:
                            icon = 0;
                            break;
                    }
                    break;
                }
                icon = 7;
                break;
        }
        return icon;
    }

    /**
     * Tier 3 counts as the top. The tier is read from params[0] for categories 0 and 1, so other
     * categories report tier 0.
     */
    final boolean isMaxTier() {
        return getTierCount() == 3;
    }

    /**
     * Running commands count down locally only when disconnected and not category 3. When
     * connected, update only keeps the deadline valid and does not complete the command itself.
     */
    final boolean canAnimate() {
        return category != 3 && !CanvasState.isConnected;
    }

    /**
     * True when the cell is active and the building is neither in a command, ready, upgrading, nor
     * a category 2 building in its final phase.
     */
    final boolean canBuildHere() {
        return CanvasState.isCellActive(cellIndex()) && !isTimedCommand() && !isCommandState() && !isUpgradeState(state) && (category != 2 || state != 2);
    }

    /**
     * Blocked when the footprint leaves the map or any of its tiles carries tile flag 4.
     */
    public final boolean isBlocked() {
        int depth = typeInfo.bits[12];
        int width = typeInfo.bits[13];
        return !CanvasState.isInside(CanvasState.toTileX(posX, posY), CanvasState.toTileY(posX, posY), width, depth)
                || CanvasState.hasTileFlag(CanvasState.toTileX(posX, posY), CanvasState.toTileY(posX, posY), width, depth, 4);
    }

    /**
     * Category 0 state setter. State 0 waits bits[28] minutes, state 1 waits one hour (3600000
     * ms), and state 2 shows the command frame; any other state is due at once.
     */
    final void startCollect(int newState) {
        deadline = CanvasState.timeFromNow(0L);
        switch (newState) {
            case 0:
                deadline = CanvasState.timeFromNow((long) (typeInfo.bits[28] * 60000));
                break;
            case 1:
                deadline = CanvasState.timeFromNow(3600000L);
                break;
            case 2:
                setCommandFrame(newState);
                break;
            default:
                break;
        }
        this.state = newState;
        updateControlPanel(false);
    }

    /**
     * Subtypes 0 and 3 share icon 11, subtype 1 has icon 28, and any other subtype returns -100.
     */
    public final int subtypeIcon() {
        int icon;
        switch (subtype) {
            case 0:
            case 3:
                icon = 11;
                break;
            case 1:
                icon = 28;
                break;
            default:
                icon = -100;
                break;
        }
        return icon;
    }

    /**
     * Changes the worker count params[2] and clamps it to 0–4 at the end. Crossing up to 4 logs
     * event 84 and, when a demotion is pending with no refunds left, charges payCost again.
     * Crossing down from 4 logs event 83. Example: 3 + 2 = 5 logs 84 and is stored as 4.
     */
    final void addAmount(int delta) {
        int lowerBound = 0;
        params[2] += delta;
        if (delta > 0) {
            if (params[2] >= 4 && params[2] - delta < 4) {
                fireEvent(84, 1);
                if (hasFlag(256) && params[3] == 0) {
                    payCost();
                    clearFlags(256);
                }
            }
        } else if (delta < 0) {
            if (params[2] < 4 && params[2] - delta >= 4) {
                fireEvent(83, -1);
            }
            // When the count falls to 1 or less with no visitor assigned, a roll of 0–100 against
            // chanceTable may send an idle worker, or a newly spawned one, carrying the district's
            // visitor type to this building.
            if (params[2] <= 1 && params[1] < 0 && CanvasState.randomRange(0, 100) < chanceTable[getWorkers() < 0 ? 0 : getWorkers()]) {
                UnitType visitorType = CanvasState.visitorTypeFor(CanvasState.currentDistrict);
                if (visitorType != null) {
                    UnitSprite worker = CanvasState.idleWorker();
                    if (worker == null) {
                        worker = CanvasState.spawnWorker();
                    }
                    if (worker != null) {
                        worker.setCarriedItem(visitorType, this);
                        setSourceItem(worker);
                    }
                }
            }
        }
        // Clamp the upper end first, then the lower end; -1 becomes 0.
        int capped = params[2] < 4 ? params[2] : 4;
        params[2] = capped >= 0 ? capped : lowerBound;
    }

    /**
     * Clears the mask bits in flags.
     */
    public final void clearFlags(int mask) {
        flags &= ~mask;
    }

    /**
     * True during stages 11000–11002.
     */
    final boolean isUpgrading() {
        return isUpgradeState(state);
    }

    /**
     * Drops the visitor, reverses payCost at the current tier and marks a pending refund with flag
     * 256. Above tier 0 it also lowers the tier and records one refund in params[3], which promote
     * uses up.
     */
    final void demote() {
        setSourceItem(null);
        refundCost();
        advance(256);
        if (getTierCount() > 0) {
            params[0]--;
            params[3]++;
        }
    }

    /**
     * Like payCost, but adds only the per-tier part, tier × bits[30], with the same worker
     * threshold check.
     */
    final void payCostNow() {
        int amount = scaledTime(30);
        CanvasState.addResource(0, amount);
        CanvasState.addResource(1, amount);
        if (CanvasState.thresholdReached(CanvasState.resources[1])) {
            CanvasState.spawnWorker();
            CanvasState.clearThreshold(CanvasState.resources[1]);
        }
    }

    /**
     * Puts 3500 in the effect timer params[2]; update subtracts delta each tick and keeps draw
     * layer 2 until it runs out. Subtype 13 plays animation 1 with 3 or fewer uses left, or 21
     * otherwise.
     */
    final void startEffect() {
        params[2] = 3500;
        switch (subtype) {
            case 13:
                if (params[0] <= 3) {
                    playAnimation(1, -1);
                    break;
                }
                playAnimation(21, -1);
                break;
            default:
                break;
        }
        changeMode(2);
    }

    /**
     * Re-arms the three-minute 175 timer and shows its panel.
     */
    public final void restartShortTimer() {
        startShortTimer(1);
        updateDefensePanel(false);
    }

    /**
     * Logs the event with this building's type and the building itself.
     */
    public final void sendEvent(int eventId) {
        CanvasState.logEvent(eventId, typeInfo, this);
    }

    /**
     * Values of 10000 or more are state codes. Even codes 13000–13006 start a timed command. Odd
     * codes 13001–13007 finish one: each category enters its ready state, some hospital subtypes
     * replace themselves, the tier resets for categories 0 and 1, and the command frame shows.
     * Values below 10000 go to the category's own state setter.
     */
    public final void setCommand(int command) {
        if (command >= 10000) {
            switch (command) {
                case 13000:
                case 13002:
                case 13004:
                case 13006:
                    // Category 0 trims its workers to 2 before a command; for example 4 workers
                    // gives addAmount(-2).
                    if (category == 0 && params != null && getWorkers() > 2) {
                        addAmount(2 - getWorkers());
                    }
                    if (canAnimate()) {
                        if (CanvasState.isConnected) {
                            deadline = CanvasState.timeFromNow(600000L);
                            this.state = command;
                            break;
                        }
                        deadline = CanvasState.timeFromNow(CanvasState.commandDuration(typeInfo));
                        this.state = command;
                        break;
                    }
                    // When the building cannot animate, the command has no local deadline, and
                    // both timers are zeroed.
                    stallStart = 0L;
                    deadline = 0L;
                    this.state = command;
                    break;
                case 13001:
                case 13003:
                case 13005:
                case 13007:
                    switch (category) {
                        case 0:
                            startCollect(2);
                            addAmount(-getWorkers());
                            refundCost();
                            clearFlags(8);
                            break;
                        case 1:
                            setStateTimed(3);
                            break;
                        case 2:
                            startPhase(2);
                            break;
                        case 4:
                            // Subtypes 13 and 2 destroy themselves with setTimedState(3) and
                            // create a replacement with the same uid at the same position. The
                            // replacement keeps groupId and is moved to its own draw layer.
                            if (subtype == 13) {
                                setTimedState(3);
                                UnitType wreckType = CanvasState.getDefinition(4, 146);
                                CityBuilding wreck = create(uid, posX, posY, wreckType, 1, false);
                                wreck.groupId = groupId;
                                wreck.changeMode(wreck.drawLayer());
                                break;
                            }
                            if (subtype == 2) {
                                setTimedState(3);
                                CityBuilding wreck = createByType(uid, posX, posY, 4, 1298, 1);
                                wreck.groupId = groupId;
                                wreck.changeMode(wreck.drawLayer());
                                break;
                            }
                            setTimedState(2);
                            break;
                        case 8:
                            setStateWithSlot(3, -1);
                            break;
                        case 13:
                            resetStateAndQueue(1);
                            break;
                        default:
                            break;
                    }
                    // Finishing a command returns categories 0 and 1 to tier 0.
                    switch (category) {
                        case 0:
                            params[0] = 0;
                            break;
                        case 1:
                            params[0] = 0;
                            break;
                        default:
                            break;
                    }
                    if (category != 2) {
                        setCommandFrame(command);
                    }
                    break;
                default:
                    this.state = command;
                    break;
            }
            // An unregistered building (slot -1) skips panel work.
            if (slot >= 0) {
                updatePanel(false);
            }
        } else {
            switch (category) {
                case 0:
                    startCollect(command);
                    break;
                case 1:
                    setStateTimed(command);
                    break;
                case 2:
                    startPhase(command);
                    break;
                case 4:
                    setTimedState(command);
                    break;
                case 8:
                    setStateWithSlot(command, -1);
                    break;
                case 13:
                    resetStateAndQueue(command);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A blocked building only highlights its cell. An idle 168 building in mode 0 with no task
     * becomes the selection. Storage in state 1, or subtype 2 in state 0, in the home city needs
     * committed[3] + bits[23] within stock[3], or a shortage dialog opens. Resource types short on
     * funds, and the 171 and 180 types, have their own branches; anything else resolves an action.
     * Subtype events are queued after every branch.
     */
    @Override
    public final void onTap() {
        if (isBlocked()) {
            CanvasState.highlightCell(cellIndex());
        } else {
            if (typeInfo.matches(168) && state == 0 && CanvasState.mode == 0 && links == null) {
                CanvasState.playSound(20, false);
                CanvasState.selectedBuilding = this;
                CanvasState.setCursor(1, 1);
            } else if ((category == 2 && state == 1 ? 1 : 0) == 0 && (subtype == 2 && state == 0 ? 1 : 0) == 0 || !CanvasState.isHomeCity() || isTimedCommand()
                    || CanvasState.committed[3] + typeInfo.bits[23] <= CanvasState.stock[3]) {
                if (isResourceType() && !isTimedCommand() && !isCommandState() && CanvasState.lacksFunds(isUpgradeState(state) ? costValue() : 0)) {
                    CanvasState.closeMenus();
                    CanvasState.playSound(20, false);
                    CanvasState.setShortage(1, -CanvasState.resources[1]);
                    CanvasState.setTransition(2);
                    CanvasState.showDialog(19);
                } else if (typeInfo.matches(171) && CanvasState.isOnScreen(this)) {
                    CanvasState.queueEvent(3, this);
                    waitForConnection();
                } else if (typeInfo.matches(180)) {
                    CanvasState.playSound(20, false);
                    CanvasState.setTransition(2);
                    CanvasState.showDialog(27);
                } else {
                    int action = resolveAction(null);
                    switch (action) {
                        case -2:
                            if (CanvasState.isHomeCity()) {
                                CanvasState.selectedBuilding = this;
                                CanvasState.setPopup(6);
                                break;
                            }
                            CanvasState.player.issueOrder(this, 0);
                            break;
                        case -1:
                            CanvasState.player.issueOrder(this, 0);
                            break;
                        default:
                            applyMenuChoice(action);
                            break;
                    }
                }
            } else {
                // Example: stock[3] = 10, committed[3] = 7 and bits[23] = 5 gives 12 > 10, so the
                // shortage reported is -(10 − 7 − 5) = 2.
                CanvasState.closeMenus();
                CanvasState.playSound(20, false);
                CanvasState.setShortage(0, -(CanvasState.stock[3] - CanvasState.committed[3] - typeInfo.bits[23]));
                CanvasState.setTransition(2);
                CanvasState.showDialog(19);
            }
            switch (subtype) {
                case 0:
                case 1:
                    CanvasState.queueEvent(19, this);
                    break;
                case 3:
                    if (category == 1) {
                        CanvasState.queueEvent(32, this);
                        break;
                    }
                    CanvasState.queueEvent(20, this);
                    break;
                case 17:
                    CanvasState.queueEvent(21, this);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Per-tick driver. While placed in modes 1, 2 or 16 it keeps exactly one of flags 2 and 4.
     * Outside an active cell it only marks the panel. In an active cell a placing building stops;
     * running commands complete when disconnected and due; otherwise each category advances its
     * timers, mostly only in the home city. Finally, animations advance and the draw layer follows
     * the pool sprite.
     */
    @Override
    final void update(int delta) {
        if ((CanvasState.mode == 2 || CanvasState.mode == 1 || CanvasState.mode == 16) && CanvasState.selectedBuilding == this) {
            int placementFlag;
            if (CanvasState.canPlace(this)) {
                placementFlag = 2;
            } else {
                placementFlag = 4;
            }
            // Setting the new flag and then clearing the opposite one leaves exactly one of 2 and
            // 4 set.
            advance(placementFlag);
            if ((placementFlag & 2) != 0 && hasFlag(4)) {
                clearFlags(4);
            } else if ((placementFlag & 4) != 0 && hasFlag(2)) {
                clearFlags(2);
            }
        }
        if (CanvasState.isCellActive(cellIndex())) {
            if (infoPanel != null) {
                infoPanel.snapToParent();
            }
            if (hasFlag(1)) {
                return;
            }
            if (isTimedCommand()) {
                long now = CanvasState.timeFromNow(0L);
                if (CanvasState.isConnected) {
                    // When connected, an invalid deadline is pushed 61 s ahead, and the command is
                    // not completed here.
                    if (!CanvasState.isTimeValid(deadline)) {
                        deadline = CanvasState.timeFromNow(61000L);
                    }
                } else if (canAnimate() && now >= deadline) {
                    // The end call is skipped when the player's pending command targets this slot,
                    // but the sound still plays and the refund still applies.
                    if (CanvasState.player.pendingCommand == null || CanvasState.player.pendingCommand[6] != slot) {
                        switch (state) {
                            case 13000:
                                CanvasState.endCommand(0, this, true);
                                break;
                            case 13002:
                                CanvasState.endCommand(1, this, true);
                                break;
                            case 13004:
                                CanvasState.endCommand(2, this, true);
                                break;
                            case 13006:
                                CanvasState.endCommand(3, this, true);
                                break;
                            default:
                                break;
                        }
                        CanvasState.playSound(62, false);
                    }
                    if (hasPendingRefund()) {
                        refundInvestment();
                    }
                }
                if (hasPoolSprite()) {
                    for (int k = 0; k < GameObject.animPool[poolIndex].length; k++) {
                        if (GameObject.animPool[poolIndex] != null) {
                            GameObject.animPool[poolIndex][k].advance(delta);
                        }
                    }
                }
                return;
            }
            // Categories 4 and 5 keep ticking even away from the home city.
            if (state != 12000 && (CanvasState.isHomeCity() || category == 4 || category == 5)) {
                switch (category) {
                    case 0:
                        {
                            long now = CanvasState.timeFromNow(0L);
                            switch (state) {
                                case 0:
                                    if (now >= deadline) {
                                        startCollect(1);
                                    }
                                    break;
                                case 1:
                                    // Each hour spent in state 1 loses one worker and re-arms the
                                    // hour.
                                    if (now >= deadline) {
                                        addAmount(-1);
                                        startCollect(1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (canOperate() && !hasFlag(8)) {
                                payCost();
                                advance(8);
                            }
                            break;
                        }
                    case 1:
                        // While CanvasState does not count this producer as producing, its
                        // deadline is kept a full cycle plus one second ahead, so state 1 never
                        // expires.
                        if (!CanvasState.isProducing(this)) {
                            deadline = CanvasState.timeFromNow((long) (typeInfo.bits[25] * 60000)) + 1000L;
                        }
                        switch (state) {
                            case 1:
                                if (CanvasState.timeFromNow(0L) >= deadline) {
                                    setStateTimed(2);
                                }
                                break;
                            default:
                                break;
                        }
                        if (canOperate() && !hasFlag(8)) {
                            spendSecondary();
                            advance(8);
                        }
                        break;
                    case 2:
                        {
                            long now = CanvasState.timeFromNow(0L);
                            switch (state) {
                                case 0:
                                    {
                                        if (now >= deadline) {
                                            startPhase(1);
                                            break;
                                        }
                                        int baseFrame = costOf(typeInfo)[2] - 2;
                                        // Growth frames: the growth started stats[24] minutes
                                        // before the deadline, and the time since its start is
                                        // compared with stage halves of that period.
                                        for (int stage = 1; stage >= 0; stage--) {
                                            // Example: bits[24] = 10 gives 600000 ms. After 360000
                                            // ms elapsed, stage 1 passes the 300000 threshold and
                                            // frame base − 1 shows; any earlier positive elapsed
                                            // time shows base − 2.
                                            if (now - (deadline - typeInfo.bits[24] * 60000L) > stage * typeInfo.bits[24] * 60000L / 2L) {
                                                if (frameNo != baseFrame + stage) {
                                                    setFrame(stage + baseFrame);
                                                    markOccupancy();
                                                }
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                case 1:
                                    if (now >= deadline) {
                                        markOccupancy();
                                        setStateIdle(2);
                                        startPhase(2);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 4:
                        switch (state) {
                            case 1:
                                if (CanvasState.isHomeCity() && CanvasState.timeFromNow(0L) >= deadline) {
                                    setTimedState(0);
                                }
                                break;
                            default:
                                break;
                        }
                        // While the effect timer is positive the building is held on layer 2; once
                        // it runs out, drawLayer's layer is restored.
                        if (params[2] > 0) {
                            params[2] -= delta;
                            if (params[2] > 0 && pendingMode != 2) {
                                changeMode(2);
                                break;
                            }
                            if (params[2] <= 0) {
                                int targetLayer = drawLayer();
                                if (pendingMode != targetLayer) {
                                    changeMode(targetLayer);
                                }
                            }
                        }
                        break;
                    case 5:
                        if (typeInfo.matches(168)) {
                            // 168 returns to its base layer bits[14] unless it is being moved in
                            // mode 4, is selected, or is already there.
                            if (CanvasState.mode == 4 && partner == null && pendingMode != 2 || CanvasState.selectedBuilding == this || CanvasState.mode == 4 || pendingMode == typeInfo.bits[14]) {
                                break;
                            }
                            changeMode(typeInfo.bits[14]);
                            break;
                        }
                        if (typeInfo.matches(175)) {
                            if (state == 1 && CanvasState.timeFromNow(0L) >= deadline) {
                                startShortTimer(0);
                                updateDefensePanel(false);
                            }
                            break;
                        }
                        if (typeInfo.matches(180)) {
                            // Refreshes when the night state differs from what the panel last
                            // recorded in active.
                            if (CanvasState.isNight() && !active || !CanvasState.isNight() && active) {
                                updateDefensePanel(false);
                            }
                            break;
                        }
                        if (typeInfo.matches(181)) {
                            // 181 switches panel rows when the active tab's slot fills or empties.
                            switch (infoPanel.animRow) {
                                case 26:
                                    if (CanvasState.isSlotFull(CanvasState.activeTab)) {
                                        updateDefensePanel(false);
                                    }
                                    break;
                                case 27:
                                    if (!CanvasState.isSlotFull(CanvasState.activeTab)) {
                                        updateDefensePanel(false);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 8:
                        switch (state) {
                            case 1:
                                if (CanvasState.timeFromNow(0L) >= deadline) {
                                    setStateWithSlot(2, params[0]);
                                }
                                break;
                            default:
                                break;
                        }
                        if (!isUpgradeState(state) && CanvasState.isCellActive(cellIndex()) && !hasFlag(9)) {
                            deductFirst();
                            advance(8);
                        }
                        break;
                    case 13:
                        handleStep(state);
                        break;
                    default:
                        break;
                }
            }
            if (infoPanel != null) {
                infoPanel.unfreeze();
            }
            // The speed-up mark lasts one tick.
            if (hasFlag(4096)) {
                clearFlags(4096);
            }
        } else if (infoPanel != null) {
            // Outside the active cell, the panel gets flag 0x10 instead of being updated.
            infoPanel.setFlag(0x10);
        }
        if (animator != null) {
            animator.advance(delta);
        }
        // While a pool sprite exists the building is held on layer 2; without one, layer 2 is
        // dropped except for category 4, whose effect timer manages it.
        if (hasPoolSprite()) {
            for (int k = 0; k < GameObject.animPool[poolIndex].length; k++) {
                if (GameObject.animPool[poolIndex] != null) {
                    GameObject.animPool[poolIndex][k].advance(delta);
                }
            }
            if (pendingMode != 2) {
                changeMode(2);
            }
        } else if (pendingMode == 2 && category != 4) {
            changeMode(drawLayer());
        }
    }

    /**
     * Resets links and group, then positions the building. Placing sets flag 1, which suppresses
     * ticks and panels. A negative initialState becomes the default 10000. links is cleared
     * last.
     */
    public final void initBuilding(int x, int y, int initialState, boolean placing) {
        // The frame and layer are set before positioning, and flag 1 is applied before applyAction
        // so panels stay hidden for a building being placed.
        partner = null;
        groupId = -1;
        layer = 1;
        updateFrame(false);
        changeMode(drawLayer());
        setPosition(x, y);
        if (placing) {
            advance(1);
        } else {
            clearFlags(1);
        }
        applyAction(initialState < 0 ? 10000 : initialState, placing);
        layoutFrames();
        finishInit();
        links = null;
    }

    /**
     * Applies a finished worker task. In task[9], bit 2 marks a completed command and bit 1 pays
     * with currency. Running commands open popup 7 or end and pay out. Ready buildings with stock
     * open popup 11, other ready states take the default, and upgrades move one stage. Otherwise
     * each category collects or moves on. Last, the worker cost is charged to the task's owner.
     */
    @Override
    public final void onEvent(int[] task) {
        int cost = workerCost();
        if (isTimedCommand()) {
            // Without bit 2 the player is asked through popup 7, and no worker cost is charged.
            if ((task[9] & 2) == 0) {
                CanvasState.cancelSelection();
                CanvasState.setPopup(0);
                CanvasState.selectedBuilding = this;
                CanvasState.setPopup(7);
                cost = 0;
            } else {
                switch (state) {
                    case 13000:
                        CanvasState.endCommand(0, this, false);
                        break;
                    case 13002:
                        CanvasState.endCommand(1, this, false);
                        break;
                    case 13004:
                        CanvasState.endCommand(2, this, false);
                        break;
                    case 13006:
                        CanvasState.endCommand(3, this, false);
                        break;
                    default:
                        break;
                }
                if ((task[9] & 1) != 0) {
                    CanvasState.addCurrency(1, -1, false);
                } else if (CanvasState.selectedType != null) {
                    CanvasState.addToInventory(CanvasState.selectedType, typeInfo.bits[20]);
                }
                GameObject.spawnGroup(this, new int[][]{{2, typeInfo.bits[20]}}, true, 0);
                restart();
            }
        } else if (hasStock() && (task[9] & 2) == 0) {
            CanvasState.cancelSelection();
            CanvasState.setPopup(0);
            CanvasState.selectedBuilding = this;
            CanvasState.setPopup(11);
            cost = 0;
        } else if (isCommandState()) {
            applyDefaultAction();
        } else if (isUpgradeState(state)) {
            // Each task raises the stage by one; reaching 11003 ends the upgrade through
            // applyDefaultAction and shows the amount gained.
            state++;
            updatePanel(false);
            if (state >= 11003) {
                markOccupancy();
                applyDefaultAction();
                switch (category) {
                    case 0:
                        {
                            CanvasState.upgradeFlag = true;
                            int amount = tieredStat(29, 30);
                            GameObject.spawnMarker(posX, posY + 10, 18446, amount, CanvasState.fontSprite(0), 0, 3, -30);
                            break;
                        }
                    case 1:
                        {
                            CanvasState.upgradeFlag = false;
                            int amount = typeInfo.bits[29];
                            GameObject.spawnMarker(posX, posY + 10, 18449, amount, CanvasState.fontSprite(0), 0, 3, -30);
                            break;
                        }
                    case 8:
                        {
                            CanvasState.upgradeFlag = false;
                            int amount = typeInfo.bits[22];
                            GameObject.spawnMarker(posX, posY + 10, 18449, amount, CanvasState.fontSprite(0), 0, 3, -30);
                            break;
                        }
                    default:
                        break;
                }
                CanvasState.queueEvent(14, this);
            } else {
                CanvasState.queueEvent(12, this);
                scheduleWork();
            }
            // Every upgrade task also yields one reward of type 8 in mode 9, or type 2 otherwise.
            int[] dims = {1, 2};
            int[][] rewards = (int[][]) Array.newInstance(int.class, dims);
            if (CanvasState.mode == 9) {
                rewards[0][0] = 8;
            } else {
                rewards[0][0] = 2;
            }
            rewards[0][1] = 1;
            GameObject.spawnGroup(this, rewards, true, 0);
        } else {
            // Category 0 first turns state 1 into 3, so a task during the hourly wait collects at
            // once: one more worker, goods delivered, and the wait restarts in state 0.
            switch (category) {
                case 0:
                    switch (state) {
                        case 1:
                            startCollect(3);
                            break;
                        default:
                            break;
                    }
                    switch (state) {
                        case 0:
                            if (!CanvasState.isHomeCity()) {
                                speedUp(false);
                            }
                            break;
                        case 2:
                            startCollect(1);
                            break;
                        case 3:
                            CanvasState.queueEvent(15, this);
                            if (CanvasState.isHomeCity()) {
                                addAmount(1);
                                if (links != null && CanvasState.taskOwner(links) == CanvasState.player) {
                                    // The player's own task spends bits[26] + tier × bits[27] of
                                    // stat bits[25].
                                    CanvasState.addStat(typeInfo.bits[25], -tieredStat(26, 27));
                                }
                            }
                            deliverGoods(typeInfo.bits[22], tieredStat(23, 24));
                            startCollect(0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    // Category 1 first maps 0 to 4 and 2 to 5, then handles those. State 4 starts
                    // the timed run and spends its price. State 5 delivers the goods with the
                    // neighbour bonus and returns to 0.
                    switch (state) {
                        case 0:
                            setStateTimed(4);
                            break;
                        case 2:
                            setStateTimed(5);
                            break;
                        default:
                            break;
                    }
                    switch (state) {
                        case 1:
                            if (!CanvasState.isHomeCity()) {
                                speedUp(false);
                            }
                            break;
                        case 3:
                            setStateTimed(0);
                            break;
                        case 4:
                            {
                                setStateTimed(1);
                                CanvasState.queueEvent(15, this);
                                int price = tieredStat(27, 28);
                                if (links != null && CanvasState.taskOwner(links) == CanvasState.player) {
                                    CanvasState.addStat(typeInfo.bits[26], -price);
                                }
                                int[] dims = {1, 2};
                                int[][] rewards = (int[][]) Array.newInstance(int.class, dims);
                                if (CanvasState.mode == 9) {
                                    rewards[0][0] = 8;
                                } else {
                                    rewards[0][0] = 2;
                                }
                                rewards[0][1] = 1;
                                if (CanvasState.mode != 9) {}
                                GameObject.spawnGroup(this, rewards, true, 0);
                                break;
                            }
                        case 5:
                            {
                                int item = typeInfo.bits[22];
                                int base = tieredStat(23, 24);
                                int bonus = params[1] * base;
                                // Half-up rounding of the percent bonus. With base 20 and
                                // params[1] = 15, the bonus is 300 and 3 + 20 = 23 is delivered.
                                // With 18, 360 % 100 = 60 rounds up to 4, giving 24.
                                deliverGoods(item, (bonus % 100 >= 50 ? bonus + 100 : bonus) / 100 + base);
                                CanvasState.queueEvent(17, this);
                                setStateTimed(0);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (state) {
                        case 0:
                            if (!CanvasState.isHomeCity()) {
                                speedUp(false);
                            }
                            break;
                        // Collecting from storage delivers goods, frees the partner to idle and
                        // removes this building without clearing tiles.
                        case 1:
                            deliverGoods(typeInfo.bits[22], typeInfo.bits[23]);
                            partner.setStateIdle(0);
                            partner = null;
                            destroy(false);
                            CanvasState.queueEvent(16, this);
                            break;
                        case 2:
                            {
                                GameObject.spawnGroup(this, new int[][]{{0, typeInfo.bits[10]}}, true, 0);
                                partner.setStateIdle(0);
                                partner = null;
                                destroy(false);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 3:
                    if (typeInfo.matches(94)) {
                        CanvasState.setPopup(0);
                        CanvasState.setTransition(2);
                        CanvasState.showDialog(25);
                        break;
                    }
                    if (typeInfo.matches(1293) && params != null) {
                        CanvasState.setPopup(0);
                        CanvasState.selectedBuilding = this;
                        CanvasState.setTransition(2);
                        CanvasState.showDialog(29);
                    }
                    break;
                case 4:
                    switch (state) {
                        case 1:
                            if (!CanvasState.isHomeCity()) {
                                speedUp(false);
                            }
                            break;
                        default:
                            // A bits[24] of -1 means params[0] is not decremented, so the uses
                            // never run out.
                            if (typeInfo.bits[24] != -1) {
                                params[0]--;
                            }
                            deliverGoods(typeInfo.bits[22], typeInfo.bits[23]);
                            // Out of uses: the building is destroyed, and subtype 13 leaves a
                            // definition-146 building in its place.
                            if (params[0] == 0) {
                                setTimedState(3);
                                if (subtype == 13) {
                                    UnitType wreckType = CanvasState.getDefinition(4, 146);
                                    create(uid, posX, posY, wreckType, 1, false);
                                }
                                break;
                            }
                            switch (subtype) {
                                case 13:
                                    // With exactly 3 uses left, subtype 13 is replaced by a
                                    // definition-150 building.
                                    if (subtype == 13 && params[0] == 3) {
                                        setTimedState(3);
                                        UnitType damagedType = CanvasState.getDefinition(4, 150);
                                        create(uid, posX, posY, damagedType, 1, false);
                                    }
                                    advanceProgress();
                                    break;
                                default:
                                    break;
                            }
                            if (typeInfo.bits[25] > 0) {
                                setTimedState(1);
                                break;
                            }
                            setTimedState(0);
                            break;
                    }
                    switch (subtype) {
                        case 13:
                            CanvasState.queueEvent(1, this);
                            break;
                        case 17:
                            CanvasState.queueEvent(2, this);
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    if (typeInfo.matches(168)) {
                        switch (state) {
                            case 0:
                                {
                                    CanvasState.queueEvent(29, this);
                                    // The task's type becomes a new building at the same position,
                                    // paired through linkPartner.
                                    UnitType partnerType = CanvasState.typeForTask(task);
                                    if (partnerType != null) {
                                        linkPartner(create(GameObject.takeId(), posX, posY, partnerType, 0, false));
                                    }
                                    break;
                                }
                            case 2:
                                setStateIdle(0);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (typeInfo.matches(171)) {
                        waitForConnection();
                        break;
                    }
                    if (typeInfo.matches(175)) {
                        // Without item 1253, 175 selects that item and opens popup 17 instead of
                        // starting its timer.
                        if (CanvasState.isHomeCity()) {
                            if (CanvasState.inventoryIndex(1253) == -1) {
                                CanvasState.cancelSelection();
                                CanvasState.setSelectedType(CanvasState.getDefinition(12, 1253));
                                CanvasState.setPopup(17);
                                break;
                            }
                            startShortTimer(0);
                            updateDefensePanel(false);
                            CanvasState.focusOn(posX, posY);
                            CanvasState.advanceQuest(1);
                        }
                        break;
                    }
                    if (typeInfo.matches(181)) {
                        int total = 0;
                        int slotIndex = 0;
                        // When slot index has an item, it is added and removed without moving the
                        // index, so the same slot is checked again. The loop ends when the tab is
                        // empty or both indexes 0 and 1 are passed.
                        while (slotIndex < 2 && CanvasState.slotItemCount(CanvasState.activeTab) > 0) {
                            if (CanvasState.hasSlotItem(CanvasState.activeTab, slotIndex)) {
                                total += CanvasState.slotItemValue(CanvasState.activeTab, slotIndex);
                                CanvasState.removeSlotItem(CanvasState.activeTab, slotIndex);
                                continue;
                            }
                            slotIndex++;
                        }
                        if (total > 0) {
                            GameObject.spawnGroup(this, new int[][]{{8, total}}, true, 0);
                            if (!CanvasState.isHomeCity()) {
                                CanvasState.clearSlot(CanvasState.activeTab);
                            }
                            break;
                        }
                        CanvasState.playSound(20, false);
                        CanvasState.setTransition(2);
                        CanvasState.showDialog(25);
                    }
                    break;
                case 8:
                    switch (state) {
                        case 0:
                            {
                                CanvasState.selectedBuilding = this;
                                CanvasState.setTransition(2);
                                CanvasState.showDialog(12);
                                break;
                            }
                        case 1:
                            if (!CanvasState.isHomeCity()) {
                                speedUp(false);
                            }
                            break;
                        case 2:
                            {
                                // One product per harvest; a negative product id creates no child,
                                // and the row is laid out with whatever was created.
                                int[] productIds = {GameObject.productIdOf(currentProduct())};
                                GameObject[] children = new GameObject[productIds.length];
                                int count = 0;
                                for (int k = 0; k < productIds.length; k++) {
                                    if (productIds[k] >= 0) {
                                        int owner = GameObject.rankOf(this);
                                        GameObject child = GameObject.create(3, new int[]{GameObject.takeId(), posX, posY, 3, productIds[k], 1, owner, productIds[k]});
                                        if (child != null) {
                                            children[count] = child;
                                            count++;
                                        }
                                    }
                                }
                                GameObject.layoutRow(this, children);
                                setStateWithSlot(0, -1);
                                break;
                            }
                        case 3:
                            // A finished command returns to growing the stored product, or to idle
                            // when there is none.
                            if (params[0] != -1) {
                                setStateWithSlot(1, params[0]);
                                break;
                            }
                            setStateWithSlot(0, -1);
                            break;
                        default:
                            break;
                    }
                    break;
                case 13:
                    switch (state) {
                        case 1:
                            resetStateAndQueue(0);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Charges the worker cost. The player pays stat 7 in mode 9 or stat 5 outside mode 17;
        // another owner loses patience; with no owner nothing is charged.
        UnitSprite owner = CanvasState.taskOwner(links);
        if (owner == CanvasState.player) {
            if (CanvasState.mode == 9) {
                CanvasState.addStat(7, -cost);
                if ((CanvasState.mode == 9 || CanvasState.activeTab != 1) && subtype != 13 && subtype != 18 && category != 3 && !typeInfo.matches(181)) {
                    advance(32);
                }
                // When bonuses are on, the cost was charged and committed[7] is 0, the player also
                // receives 3 of reward type 1.
                if (CanvasState.bonusEnabled && cost > 0 && CanvasState.committed[7] == 0) {
                    int[] dims = {2, 2};
                    int[][] rewards = (int[][]) Array.newInstance(int.class, dims);
                    rewards[0][0] = 1;
                    rewards[0][1] = 3;
                    if (CanvasState.mode != 9) {}
                    GameObject.spawnGroup(this, rewards, true, 0);
                }
            } else if (CanvasState.mode != 17) {
                CanvasState.addStat(5, -cost);
            }
        } else if (owner != null) {
            owner.patience -= cost;
        }
        links = null;
    }

    public final boolean isActiveCell() {
        return CanvasState.isCellActive(cellIndex());
    }

    final boolean isIdle() {
        return state == 0;
    }

    /**
     * Type-168 states. 0 unfreezes, drops the partner and shows frame 0 of sprite 77. 1 and 2 show
     * frame 1. Any state value is stored.
     */
    final void setStateIdle(int newState) {
        switch (newState) {
            case 0:
                unfreeze();
                partner = null;
                spriteIndex = 77;
                setFrame(0);
                break;
            case 1:
                spriteIndex = 77;
                setFrame(1);
                break;
            case 2:
                spriteIndex = 77;
                setFrame(1);
                break;
            default:
                break;
        }
        this.state = newState;
    }

    /**
     * Requires a locked type plus one of the listed tags or bit values in bits[7] or bits[1].
     */
    public final boolean tierEligible() {
        return CanvasState.isLocked(typeInfo) && (typeInfo.matches(168) || typeInfo.matches(175) || typeInfo.matches(167) || typeInfo.bits[7] == 6 || typeInfo.bits[1] == 2 || typeInfo.bits[1] == 6
                || typeInfo.bits[1] == 24 || typeInfo.bits[1] == 22);
    }

    /**
     * A task normally costs 1. In a normal state it costs 0 for category 3, for the 171, 168, 181
     * and 180 defence types, and for harvesters outside state 2. Upgrades and commands cost 1.
     */
    public final int workerCost() {
        int cost = 1;
        if (!isUpgradeState(state) && !isTimedCommand() && !isCommandState()) {
            switch (category) {
                case 3:
                    cost = 0;
                    break;
                case 5:
                    if (!typeInfo.matches(171) && !typeInfo.matches(168) && !typeInfo.matches(181)) {
                        if (typeInfo.matches(180)) {
                            cost = 0;
                        }
                        break;
                    }
                    cost = 0;
                    break;
                case 8:
                    if (state != 2) {
                        cost = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        return cost;
    }

    /**
     * Sets params[3], the value getBonus returns and that promote and addAmount test as the count
     * of remaining refunds.
     */
    public final void setBonus(int bonus) {
        params[3] = bonus;
    }

    /**
     * Only category 1 counts as a producer.
     */
    public final boolean isProducer() {
        boolean producer;
        switch (category) {
            case 1:
                producer = true;
                break;
            default:
                producer = false;
                break;
        }
        return producer;
    }

    /**
     * Subtype 6 is fixed for 171 and 180, subtype 12 unless it is 167 or 175, and subtypes 13–18
     * always. Other buildings cannot move during upgrades or running commands, and harvesters
     * cannot move in state 1.
     */
    public final boolean canMove() {
        boolean movable = true;
        switch (subtype) {
            case 6:
                if (!typeInfo.matches(171) && !typeInfo.matches(180)) {
                    break;
                }
                movable = false;
                break;
            case 12:
                if (!typeInfo.matches(167) && !typeInfo.matches(175)) {
                    movable = false;
                }
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                movable = false;
                break;
            default:
                if (!isUpgradeState(state) && !isTimedCommand()) {
                    switch (category) {
                        case 8:
                            if (state == 1) {
                                movable = false;
                            }
                            return movable;
                        default:
                            return movable;
                    }
                }
                movable = false;
                break;
        }
        return movable;
    }

    /**
     * A charge was applied and no demotion refund is pending.
     */
    public final boolean hasPendingRefund() {
        return hasFlag(8) && !hasFlag(256);
    }

    /**
     * True outside upgrades, running commands and ready states, in an active cell.
     */
    public final boolean canOperate() {
        return !isUpgradeState(state) && CanvasState.isCellActive(cellIndex()) && !isTimedCommand() && !isCommandState();
    }

    @Override
    public final void onSignal(int eventId) {
        fireEvent(eventId, 1);
    }

    /**
     * Stores the visiting worker's uid in params[1], or -1 when there is none; addAmount looks for
     * a negative value before sending another visitor.
     */
    final void setSourceItem(UnitSprite unitSprite) {
        if (unitSprite == null) {
            params[1] = -1;
        } else {
            params[1] = unitSprite.uid;
        }
    }

    /**
     * Half the larger side times 28; a 3×2 footprint gives 3 × 28 >> 1 = 42.
     */
    final int cellSpan() {
        int width = typeInfo.bits[13];
        int depth = typeInfo.bits[12];
        return (width <= depth ? depth : width) * 28 >> 1;
    }

    /**
     * Category 1 target. In state 0 it returns -3 when disconnected in mode 9, else item bits[26]
     * while its count is below bits[27] + tier × bits[28], else findFreeSlot. States 2 and 3 use
     * findFreeSlot.
     */
    final int pickTarget() {
        int target;
        switch (state) {
            case 0:
                target = !CanvasState.isConnected && CanvasState.mode == 9 ? -3 : CanvasState.countOf(typeInfo.bits[26]) < tieredStat(27, 28) ? typeInfo.bits[26] : findFreeSlot();
                break;
            case 1:
                // Away from home, state 1 uses findFreeSlot; at home it falls into default and
                // returns -2.
                if (!CanvasState.isHomeCity()) {
                    target = findFreeSlot();
                    break;
                }
            default:
                target = -2;
                break;
            case 2:
                target = findFreeSlot();
                break;
            case 3:
                target = findFreeSlot();
                break;
        }
        return target;
    }

    public final CityBuilding[] neighbors() {
        return findNeighbors(posX, posY, 8);
    }

    public final int getCount() {
        return params[0];
    }

    public final int getProgress() {
        return params[2];
    }

    public final int getBonus() {
        return params[3];
    }

    /**
     * A product only when a harvester holds a valid slot; otherwise null.
     */
    final UnitType currentProduct() {
        return category == 8 && params != null && params[0] >= 0 ? CanvasState.getDefinition(12, params[0]) : null;
    }

    /**
     * Row 14 for category 0 gives 46 minus the worker count; every other row or category falls to
     * -1.
     */
    public final int iconFor(int row) {
        int value;
        switch (row) {
            case 14:
                if (category == 0) {
                    value = 46 - getWorkers();
                    break;
                }
            default:
                value = -1;
                break;
        }
        return value;
    }

    final int subtypeMask() {
        return 1 << subtype;
    }

    /**
     * Adds bits[22] of each building found around the footprint with group mask 20971584; 0 when
     * none are found.
     */
    public final int sumNeighborValue() {
        CityBuilding[] nearby = findNeighbors(posX, posY, 20971584);
        int total = 0;
        for (int k = 0; nearby != null && k < nearby.length; k++) {
            total += nearby[k].typeInfo.bits[22];
        }
        return total;
    }

    public final int getWorkers() {
        return category == 0 && params != null ? params[2] : 0;
    }

    /**
     * Layer 2 while an animation row plays, a pool sprite exists, flag 128 is set or the building
     * is grouped; otherwise the base layer bits[14].
     */
    public final int drawLayer() {
        return animator != null && animRow >= 0 || hasPoolSprite() || hasFlag(128) || groupId >= 0 ? 2 : typeInfo.bits[14];
    }

    /**
     * Writes or clears tile flags under the footprint. Outside mode 0 and edit mode the mask is 2,
     * or 1 for 167 and subtypes 14 and 15. In mode 0 or edit mode, subtypes 14–16 write nothing,
     * 167 writes 1, and subtype 13 adds 0x20, so subtype 13 writes 0x22.
     */
    final void updateLinks(boolean set) {
        int mask = 2;
        UnitType type = this.typeInfo;
        int sub = this.subtype;
        if (!CanvasState.isMode(0) && !CanvasState.isEditMode()) {
            if (type.matches(167) || sub == 14 || sub == 15) {
                mask = 1;
            }
        } else {
            if (sub == 14 || sub == 15 || sub == 16) {
                mask = 0;
            }
            if (type.matches(167)) {
                mask = 1;
            }
            if (sub == 13) {
                mask |= 0x20;
            }
        }
        if (mask != 0) {
            int depth = this.typeInfo.bits[12];
            int width = this.typeInfo.bits[13];
            if (set) {
                CanvasState.setTileFlags(CanvasState.toTileX(posX, posY), CanvasState.toTileY(posX, posY), width, depth, mask);
            } else {
                CanvasState.clearTileFlags(CanvasState.toTileX(posX, posY), CanvasState.toTileY(posX, posY), width, depth, mask);
            }
        }
    }

    final int actionCode() {
        return resolveAction(null);
    }

    /**
     * Decides what a tap or task does. It gives -4 when task is not the current links, and
     * findFreeSlot for commands and upgrades. Otherwise each category gives an item code as a
     * worker target, -1 to issue an order, -2 for the default, -3 for nothing, or 7. In mode 9,
     * flag 32 turns any result except 7 into 12.
     */
    final int resolveAction(int[] task) {
        int result = -2;
        int pending = -3;
        int defenseResult = -1;
        if (links != task) {
            result = -4;
        } else if (isTimedCommand()) {
            result = findFreeSlot();
        } else if (isCommandState()) {
            result = findFreeSlot();
        } else if (isUpgradeState(state)) {
            result = findFreeSlot();
        } else {
            // Cases that break resolve keep result as set. Cases that only break the switch take
            // pending, which categories 1 and 13 set and which is -3 otherwise.
            resolve: {
                switch (category) {
                    case 0:
                        switch (state) {
                            case 0:
                                if (!CanvasState.isHomeCity()) {
                                    result = findFreeSlot();
                                }
                                break;
                            case 1:
                                if (CanvasState.isHomeCity() && CanvasState.countOf(this.typeInfo.bits[25]) < tieredStat(26, 27)) {
                                    result = this.typeInfo.bits[25];
                                    break;
                                }
                                result = findFreeSlot();
                                break;
                            case 2:
                                result = findFreeSlot();
                                break;
                            default:
                                break;
                        }
                        break resolve;
                    case 1:
                        pending = pickTarget();
                        break;
                    case 2:
                        switch (state) {
                            case 0:
                                if (CanvasState.isHomeCity()) {
                                    break resolve;
                                }
                                break;
                            default:
                                break;
                        }
                        result = findFreeSlot();
                        break resolve;
                    case 3:
                        if (this.typeInfo.matches(1293) && params != null && params[0] >= 0) {
                            result = -1;
                            break resolve;
                        }
                        result = -3;
                        break resolve;
                    case 4:
                        switch (state) {
                            case 1:
                                if (CanvasState.isHomeCity()) {
                                    break resolve;
                                }
                                break;
                            default:
                                break;
                        }
                        result = findFreeSlot();
                        break resolve;
                    case 5:
                        if (!this.typeInfo.matches(171) && !this.typeInfo.matches(181)) {
                            if (this.typeInfo.matches(168)) {
                                // With no free slot, 168 looks at the task's type, or the selected
                                // building's type when there is no task. bits[8] values 0 and 1
                                // map to themselves and others to -3; a locked type leaves -1.
                                if (findFreeSlot() != -1) {
                                    defenseResult = findFreeSlot();
                                } else {
                                    UnitType taskType;
                                    if (task == null) {
                                        taskType = CanvasState.selectedBuilding.typeInfo;
                                    } else {
                                        taskType = CanvasState.typeForTask(task);
                                    }
                                    if (!CanvasState.isLocked(taskType)) {
                                        switch (taskType.bits[8]) {
                                            case 0:
                                                defenseResult = 0;
                                                break;
                                            case 1:
                                                defenseResult = 1;
                                                break;
                                            default:
                                                defenseResult = -3;
                                                break;
                                        }
                                    }
                                }
                            } else if (this.typeInfo.matches(175) ? state != 1 || !CanvasState.isHomeCity() : !this.typeInfo.matches(180)) {
                                // 175 gives -3 unless its timer runs in the home city, 180 keeps
                                // -1, and other types give -3; 171 and 181 skip this block and
                                // return -1.
                                defenseResult = -3;
                            }
                        }
                        result = defenseResult;
                        break resolve;
                    case 8:
                        if (state == 1) {
                            if (!CanvasState.isHomeCity()) {
                                result = findFreeSlot();
                            }
                            break resolve;
                        }
                        if (state == 3) {
                            result = findFreeSlot();
                            break resolve;
                        }
                        if (state == 2) {
                            result = findFreeSlot();
                            break resolve;
                        }
                        // An idle harvester gives -3 in mode 9 and -1 otherwise.
                        if (CanvasState.mode == 9) {
                            result = -3;
                            break resolve;
                        }
                        result = -1;
                        break resolve;
                    case 13:
                        switch (state) {
                            case 1:
                                pending = findFreeSlot();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        result = -3;
                        break resolve;
                }
                result = pending;
            }
            if (result != 7 && CanvasState.mode == 9 && hasFlag(32)) {
                result = 12;
            }
        }
        return result;
    }

    /**
     * Allocates a four-slot array only when none exists; an existing shorter array is reused as it
     * is.
     */
    public final void setParams(int first, int second, int third, int fourth) {
        if (params == null) {
            params = new int[4];
        }
        params[0] = first;
        params[1] = second;
        params[2] = third;
        params[3] = fourth;
    }

    /**
     * Draws the placement outline when selected in modes 1, 2 and 16. For pool-sprite buildings it
     * then draws link pieces from animPool slot 1 along width and depth, the depth row mirrored
     * with transform 2. Next comes the category body, then a second row from slot 0 starting at
     * the far corner. Each tile step is 54/2 = 27 px across and 28/2 = 14 px down.
     */
    public final void render(boolean buffered) {
        if (!buffered && (CanvasState.mode == 2 || CanvasState.mode == 1 || CanvasState.mode == 16) && CanvasState.selectedBuilding == this) {
            updateDraw(hasFlag(2));
        }
        if (hasPoolSprite()) {
            drawingLinks = true;
            int width = typeInfo.bits[13];
            int depth = typeInfo.bits[12];
            if (poolIndex >= 0 && GameObject.animPool[poolIndex] != null) {
                for (int k = 0; k < width && GameObject.animPool[poolIndex][1] != null; k++) {
                    AnimatedSprite link = GameObject.animPool[poolIndex][1];
                    int x = this.screenX + k * 54 / 2;
                    int y = this.screenY + k * 28 / 2;
                    link.drawX = x;
                    link.drawY = y;
                    GameObject.animPool[poolIndex][1].draw();
                }
                GameObject.animPool[poolIndex][1].setTransform(2);
                for (int k = 0; k < depth && GameObject.animPool[poolIndex][1] != null; k++) {
                    AnimatedSprite link = GameObject.animPool[poolIndex][1];
                    int x = this.screenX - k * 54 / 2;
                    int y = this.screenY + k * 28 / 2;
                    link.drawX = x;
                    link.drawY = y;
                    GameObject.animPool[poolIndex][1].draw();
                }
                GameObject.animPool[poolIndex][1].setTransform(0);
            }
        }
        switch (category) {
            case 5:
                if (typeInfo.matches(168)) {
                    // A 168 building is not drawn while its partner is the building being moved in
                    // mode 2.
                    if (CanvasState.mode == 2 && CanvasState.selectedBuilding != null && partner == CanvasState.selectedBuilding) {
                        break;
                    }
                    drawBody(buffered, 0, 0);
                    if (CanvasState.mode == 4 && partner == null) {
                        updateDraw(true);
                    }
                    break;
                }
                if (typeInfo.matches(180)) {
                    drawOverlay();
                }
            // Category 5 types other than 168 fall through to the common body draw.
            case 0:
            case 1:
            case 2:
            case 3:
            case 8:
            case 13:
                drawBody(buffered, 0, 0);
                break;
            case 4:
                drawBody(buffered, 0, 0);
                // When the per-cycle count exceeds 1 and the effect timer runs, shows
                // formatNumber(uses, count) below the sprite, offset by the height of the current
                // frame or animation element.
                if (params[1] > 1 && params[2] > 0) {
                    SpriteRenderer sprite;
                    if (animator == null) {
                        if (spriteIndex >= 0) {
                            sprite = CanvasState.sprites[spriteIndex];
                        } else {
                            sprite = null;
                        }
                    } else {
                        sprite = animator.renderer;
                    }
                    int frame;
                    if (animator == null && sprite != null) {
                        frame = this.frameNo;
                    } else if (animator != null) {
                        int anim = animator.animationId;
                        frame = sprite.getElementId(anim == -1 ? 0 : anim, 0);
                    } else {
                        frame = -1;
                    }
                    int height = CanvasState.sprites[spriteIndex].getFrameHeight(frame);
                    int textY = this.screenY + height;
                    CanvasState.sprites[CanvasState.fontSprite(0)].setCurrentIndex(0);
                    CanvasState.sprites[CanvasState.fontSprite(0)].drawString(CanvasState.graphics, CanvasState.formatNumber(params[0], params[1]), this.screenX, textY, 33);
                }
                break;
            default:
                break;
        }
        if (drawingLinks) {
            int width = typeInfo.bits[13];
            int depth = typeInfo.bits[12];
            if (poolIndex >= 0 && GameObject.animPool[poolIndex] != null) {
                CanvasState.linksDrawn = true;
                int baseX = this.screenX;
                // Example: width 3 and depth 2 start at baseX + 27 and baseY + (3 × 28)/2 = baseY
                // + 42.
                int startX = (width - depth) * 54 / 2 + baseX;
                int baseY = this.screenY;
                int startY = (width + depth - 2) * 28 / 2 + baseY;
                for (int k = 0; k < width && GameObject.animPool[poolIndex][0] != null; k++) {
                    AnimatedSprite link = GameObject.animPool[poolIndex][0];
                    int x = startX - k * 54 / 2;
                    int y = startY - k * 28 / 2;
                    link.drawX = x;
                    link.drawY = y;
                    GameObject.animPool[poolIndex][0].draw();
                }
                GameObject.animPool[poolIndex][0].setTransform(2);
                for (int k = 0; k < depth && GameObject.animPool[poolIndex][0] != null; k++) {
                    AnimatedSprite link = GameObject.animPool[poolIndex][0];
                    int x = k * 54 / 2 + startX;
                    int y = startY - k * 28 / 2;
                    link.drawX = x;
                    link.drawY = y;
                    GameObject.animPool[poolIndex][0].draw();
                }
                GameObject.animPool[poolIndex][0].setTransform(0);
            }
        }
        drawingLinks = false;
    }

    /**
     * Keeps -4, -3, -2 and 12 and maps any other result to -1.
     */
    final int menuAction() {
        int action = resolveAction(null);
        switch (action) {
            case -4:
            case -3:
            case -2:
            case 12:
                break;
            default:
                action = -1;
                break;
        }
        return action;
    }

    /**
     * params[0] for categories 0 and 1, 0 otherwise.
     */
    final int getTierCount() {
        int tier = 0;
        switch (category) {
            case 0:
                tier = params[0];
                break;
            case 1:
                tier = params[0];
                break;
            default:
                break;
        }
        return tier;
    }

    /**
     * Label 3 or 14 gives the tiered stat, bits[26] + tier × bits[27] for category 0 or bits[27] +
     * tier × bits[28] for category 1, else 0. Label 6 gives formatNumber(stage, 3). Label 15 gives
     * the absolute resource-1 balance, plus the absolute upgrade cost during upgrades. Other ids
     * return null.
     */
    public final String getLabel(int labelId) {
        String label;
        switch (labelId) {
            case 3:
            case 14:
                {
                    StringBuffer buffer = new StringBuffer();
                    int value;
                    switch (category) {
                        case 0:
                            value = tieredStat(26, 27);
                            break;
                        case 1:
                            value = tieredStat(27, 28);
                            break;
                        default:
                            value = 0;
                            break;
                    }
                    label = buffer.append(value).toString();
                    break;
                }
            case 6:
                label = CanvasState.formatNumber(state - 11000, 3);
                break;
            case 15:
                label = isUpgradeState(state) ? CanvasState.formatValue((CanvasState.resources[1] < 0 ? -CanvasState.resources[1] : CanvasState.resources[1]) + (costValue() < 0 ? -costValue() : costValue()), CanvasState.numberFormat)
                        : CanvasState.formatValue(CanvasState.resources[1] < 0 ? -CanvasState.resources[1] : CanvasState.resources[1], CanvasState.numberFormat);
                break;
            default:
                label = null;
                break;
        }
        return label;
    }

    /**
     * Sets one side only; linkPartner sets both.
     */
    public final void setPartner(CityBuilding partner) {
        this.partner = partner;
    }

    /**
     * Reads bits[base + min(tier, 2)], with base 31 for category 0 and 30 for category 1. Other
     * categories return Integer.MAX_VALUE. Example: category 1 at tier 3 reads bits[32].
     */
    final int getMaxValue() {
        int maxTier = 2;
        int baseIndex = -1;
        switch (category) {
            case 0:
                baseIndex = 31;
                break;
            case 1:
                baseIndex = 30;
                break;
            default:
                break;
        }
        int maxValue;
        if (baseIndex < 0) {
            maxValue = Integer.MAX_VALUE;
        } else {
            UnitType type = this.typeInfo;
            int statIndex = (getTierCount() < 2 ? getTierCount() : maxTier) + baseIndex;
            maxValue = type.bits[statIndex];
        }
        return maxValue;
    }

    /**
     * Divides by 8 rounding up: 17 gives 3 and 16 gives 2.
     */
    final int getMaxSlots() {
        return (int) Math.ceil(getMaxValue() / 8.0);
    }

    /**
     * At home it finishes the timer at once, pays speedUpCost in currency 1, optionally shows text
     * near the player and logs event 2. Away it takes 30 minutes (1800000 ms) off the deadline and
     * spawns one type-8 reward. It returns true on both paths.
     */
    public final boolean speedUp(boolean showText) {
        advance(4096);
        if (CanvasState.isHomeCity()) {
            deadline = 0L;
            int cost = speedUpCost();
            CanvasState.addCurrency(1, -cost, false);
            if (showText) {
                int textId = cost == 1 ? 18461 : 18440;
                GameObject.spawnMarker(CanvasState.player.posX + 25, CanvasState.player.posY - 60, textId, cost, CanvasState.fontSprite(0), 0, 6, -30);
            }
            fireEvent(2, 1);
        } else {
            deadline -= 1800000L;
            GameObject.spawnGroup(this, new int[][]{{8, 1}}, true, 0);
        }
        return true;
    }

    /**
     * A growing harvester with a product uses the product's bits[23]. Otherwise the type code
     * picks bits[34] for 0, bits[33] for 1 and bits[26] for 2 and 4. Code 8 without a product
     * falls to the default and gives 0.
     */
    final int speedUpCost() {
        int cost = 0;
        switch (this.typeInfo.code) {
            case 8:
                if (state == 1 && params[0] >= 0) {
                    cost = currentProduct().bits[23];
                    break;
                }
            default:
                {
                    UnitType type = this.typeInfo;
                    switch (type.code) {
                        case 0:
                            cost = type.bits[34];
                            break;
                        case 1:
                            cost = type.bits[33];
                            break;
                        case 2:
                            cost = type.bits[26];
                            break;
                        case 4:
                            cost = type.bits[26];
                            break;
                        default:
                            break;
                    }
                    break;
                }
        }
        return cost;
    }

    /** A closed market opens for three minutes with the timed events (CanvasState.tickEvents), as S800's forceOpen. */
    final void forceOpen() {
        startShortTimer(1);
        updateDefensePanel(false);
    }

    /**
     * Pairs both ways, moves this building to state 1 and sets flag 0x10.
     */
    final void linkPartner(CityBuilding partner) {
        partner.partner = this;
        this.partner = partner;
        setStateIdle(1);
        setFlag(0x10);
    }

    /**
     * Tile rectangles with exclusive ends. A footprint at column 4 with width 2 overlaps a query
     * starting at column 5 but not one at column 6.
     */
    final boolean overlaps(int col, int row, int cols, int rows) {
        int ownCol = CanvasState.toTileX(posX, posY);
        int ownRow = CanvasState.toTileY(posX, posY);
        int width = typeInfo.bits[13];
        int depth = typeInfo.bits[12];
        return width + ownCol > col && col + cols > ownCol && ownRow + depth > row && row + rows > ownRow;
    }

    /**
     * bits[base] + tier × bits[perTier]; with base 10, per tier 5 and tier 2 the result is 20.
     */
    final int tieredStat(int baseIndex, int perTierIndex) {
        return typeInfo.bits[baseIndex] + scaledTime(perTierIndex);
    }

    /**
     * The same formula one tier up; at tier 2 it uses 3 × bits[perTier].
     */
    final int nextTierStat(int baseIndex, int perTierIndex) {
        return typeInfo.bits[baseIndex] + (getTierCount() + 1) * typeInfo.bits[perTierIndex];
    }

    /**
     * Clears occupancy and optionally the tiles, hides the panel, unregisters and sets slot to -1,
     * leaves its group using params[0], and lowers both counts. It does not unlink neighbours;
     * unlinkAll does that.
     */
    public final void destroy(boolean clearTiles) {
        markOccupancy();
        if (clearTiles) {
            int depth = typeInfo.bits[12];
            int width = typeInfo.bits[13];
            CanvasState.clearTiles(CanvasState.toTileX(posX, posY), CanvasState.toTileY(posX, posY), width, depth);
        }
        setPanelMode(-1);
        CanvasState.unregisterObject(slot);
        slot = -1;
        if (typeInfo.matches(167)) {
            CanvasState.removeFromGroupOne(params[0]);
        } else if (typeInfo.matches(175)) {
            CanvasState.removeFromGroupTwo(params[0]);
        } else if (typeInfo.matchesAny(unitTypeCodes)) {
            CanvasState.removeFromGroupThree(params[0]);
        }
        addTally(category, -1);
        addSlotCount(subtype, -1);
    }

    /**
     * Returns 0 for 171 types and idle harvesters; otherwise returns CanvasState.timeFor(command).
     */
    public final int tierSlots(int command) {
        return !typeInfo.matches(171) && (category != 8 || state != 0) ? CanvasState.timeFor(command) : 0;
    }

    /**
     * Only subtype 13 of category 4 resets its frame.
     */
    public final void refreshProgress() {
        switch (category) {
            case 4:
                switch (subtype) {
                    case 13:
                        advanceProgress();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Loops over the three extras. Ingredient 1053 calls addStat(4, -bits[15 + k]); any other
     * ingredient goes back to inventory. Extras without a definition are skipped.
     */
    public final void refundIngredients() {
        for (int k = 0; k < 3; k++) {
            UnitType ingredientType = CanvasState.getDefinition(12, typeInfo.getExtra(k));
            int amount = typeInfo.bits[k + 15];
            if (ingredientType != null) {
                if (ingredientType.matches(1053)) {
                    CanvasState.addStat(4, -amount);
                } else {
                    CanvasState.addToInventory(ingredientType, amount);
                }
            }
        }
    }

    // Pauses the timer while funds are lacking and shifts the deadline when it resumes.
    final void checkStall() {
        int noCost = 0;
        if (isResourceType()) {
            if (stallStart == 0L) {
                if (!isTimedCommand() && !isCommandState() && CanvasState.lacksFunds(isUpgradeState(state) ? costValue() : noCost)) {
                    stallStart = CanvasState.timeFromNow(0L);
                    updatePanel(true);
                }
            } else if (!isTimedCommand() && !isCommandState() && !CanvasState.lacksFunds(isUpgradeState(state) ? costValue() : noCost)) {
                // Example: stalled at t = 1000 with deadline 5000 and resumed at t = 1600 gives
                // 5000 + 600 = 5600.
                deadline = CanvasState.timeFromNow(0L) - stallStart + deadline;
                stallStart = 0L;
                updatePanel(true);
            }
        }
    }

    /**
     * For category 0, a pending refund is used up first: when the last one is gone payCost runs
     * again and flag 256 clears; otherwise bits[30] is added to resources 0 and 1. Categories 0
     * and 1 then raise the tier, and event 30 is logged for all categories.
     */
    final void promote() {
        switch (category) {
            case 0:
                if (params[3] > 0) {
                    params[3]--;
                    if (params[3] == 0) {
                        payCost();
                        clearFlags(256);
                    }
                } else {
                    int amount = typeInfo.bits[30];
                    CanvasState.addResource(0, amount);
                    CanvasState.addResource(1, amount);
                }
                params[0]++;
                break;
            case 1:
                params[0]++;
                break;
            default:
                break;
        }
        fireEvent(30, 1);
    }

    /**
     * Returns each category to its working state after a command payout. Category 2 resumes phase
     * 1 when it already shows the base frame, otherwise phase 0; harvesters resume their stored
     * product.
     */
    public final void restart() {
        switch (category) {
            case 0:
                startCollect(1);
                break;
            case 1:
                setStateTimed(0);
                break;
            case 2:
                {
                    int[] slots = costOf(typeInfo);
                    if (frameNo == slots[2]) {
                        startPhase(1);
                        break;
                    }
                    startPhase(0);
                    break;
                }
            case 3:
                state = 0;
                break;
            case 4:
                setTimedState(1);
                break;
            case 8:
                if (params[0] != -1) {
                    setStateWithSlot(1, params[0]);
                    break;
                }
                setStateWithSlot(0, -1);
                break;
            case 13:
                resetStateAndQueue(0);
                break;
            default:
                break;
        }
    }

    /**
     * Clears this building's link bits with its group neighbours and redraws them; it reads the
     * current position, so it is used while the building is still in place.
     */
    public final void unlinkAll() {
        if (typeInfo.matches(167)) {
            linkNeighborsGroup1(false, true);
        } else if (typeInfo.matches(175)) {
            linkNeighborsGroup2(false, true);
        } else if (typeInfo.matchesAny(unitTypeCodes)) {
            linkNeighborsGroup3(false, true);
        }
    }

    /**
     * Links group neighbours and redraws them. Category 3 refreshes the producers around the
     * cursor and its own position, and a producer recomputes its own bonus. The draw layer is
     * updated last.
     */
    public final void linkAll() {
        if (typeInfo.matches(167)) {
            linkNeighborsGroup1(true, true);
        } else if (typeInfo.matches(175)) {
            linkNeighborsGroup2(true, true);
        } else if (typeInfo.matchesAny(unitTypeCodes)) {
            linkNeighborsGroup3(true, true);
        }
        if (category == 3) {
            refreshNeighborsAt(CanvasState.cursorX, CanvasState.cursorY);
            refreshStats();
        } else if (isProducer()) {
            refreshSlotState();
        }
        changeMode(drawLayer());
    }
}
