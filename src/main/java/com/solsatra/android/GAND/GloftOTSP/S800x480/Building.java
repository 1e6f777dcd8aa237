/*
 * Runs a placed map building through its timed cycle (harvest, production, growth, housing,
 * crafting, population), keeps its status popup current, pays out rewards and charges costs, and
 * links it graphically to matching neighbours. The static factories end in the constructor, which
 * updates the shared counters, registers the entity with GameCore and calls reset; reset calls
 * applyAction, which picks a wait step or a per-category begin method. Each begin method lays out
 * the data array and calls a set*State method, which stores lifeState, arms timer and refreshes
 * the popup through a tick* method. Each frame, update moves timed states on once
 * GameCore.timeAfter(0) reaches timer. A tap goes through onTap and getTargetState, and a finished
 * unit task returns through onTaskDone, which advances the state and charges getPopCost. dispose
 * must undo what the constructor counted and allocated.
 */
package com.solsatra.android.GAND.GloftOTSP.S800x480;

import java.lang.reflect.Array;

/**
 * A placed map building. Its behavior is chosen by category (def.type) and its lifecycle by
 * lifeState: small values are per-category states, 10000 means "use the category default",
 * 11000..11002 are busy steps, 12000 disables updates and 13000..13007 are event states in
 * begin/end pairs.
 */
final class Building extends GameEntity {

    /**
     * Written by the set*State and begin* methods and by onAction; the 11000, 12000 and 13000
     * ranges are tested through isBusyState, isRewardState and isCollectable rather than compared
     * inline.
     */
    int lifeState;
    UnitTemplate def;
    int category;
    int subtype;
    /**
     * Two-way partner link made by attachTo. Category-2 buildings call visitor.beginPhase(0) on
     * completion, so visitor must be set before they reach states 1 or 2 through onTaskDone.
     */
    Building visitor;
    /**
     * Absolute deadline from GameCore.timeAfter(ms). Timed states end once GameCore.timeAfter(0)
     * is at least this value, so 0 means already due and cancelAction uses it to finish at once.
     */
    long timer;
    /**
     * Moment a producer was paused for being over capacity, or 0 when running; updateTimerFlag
     * adds the paused span to timer on resume.
     */
    long pausedElapsed;
    /**
     * Reset to -1 by reset and copied to replacement buildings in onAction; any value of 0 or more
     * makes getPriority return layer 2.
     */
    int linkIndex;
    /**
     * Bit set: 1 preview placement, 2 and 4 valid or invalid spot while moving, 8 stat or cost
     * already claimed, 0x10 excluded by isEnabled, 0x20 mode-9 marker, 0x80 forces layer 2, 0x100
     * decay pending, 0x1000 cancelled this frame.
     */
    int buildingFlags;
    /**
     * Status icon entity, created lazily by updatePopup and kept after hiding so it can be
     * re-registered rather than rebuilt.
     */
    GameEntity popup;
    /**
     * Per-category live counts, raised in the constructor and lowered in dispose through
     * adjustKindCounter; categories outside the switch are not counted.
     */
    private static int harvestCount;
    private static int buildCount;
    private static int houseCount;
    private static int factoryCount;
    private static int storageCount;
    private static int roadCount;
    private static int marketCount;
    private static int towerCount;
    /**
     * Counts per subtype, indexed without a null or range check, so resetDefCounters must run
     * before any Building is built and every subtype must be below 25.
     */
    private static int[] defCounts;
    /**
     * Shared by every subtype-180 building: records the event state last shown, so update redraws
     * the popup only when GameCore.isEventActive() changes.
     */
    private static boolean rewardReady;
    /**
     * Percent chances, indexed by stock level, that adjustStock sends a visitor when a harvest
     * building runs low.
     */
    private static int[] chanceTable = {100, 7};
    /**
     * Subtypes that link through groupC, slot C allocation and linkAdjacentC, and that get a
     * two-slot data array in the constructor.
     */
    static final int[] workerDefIds = {177, 170, 178, 174, 176, 173, 169};

    /**
     * getStatArray packs template values 3 to 6 into entries 1 to 4, so this passes sprite, still
     * frame, animation and tint to placeAt; nothing happens when def is null.
     */
    private void applyDefaultPos(boolean flag)
    {
        int stats[] = getStatArray(def);
        if(stats != null)
            placeAt(stats[1], stats[2], stats[3], stats[4], flag);
    }

    /**
     * Order matters: counters and registration come first so that reset, which runs the category's
     * full state setup, already has a handle for updatePopup and dispose.
     */
    private Building(int i, int j, int k, UnitTemplate unittemplate, int l, boolean flag)
    {
        kind = 0;
        id = i;
        def = unittemplate;
        category = def.type;
        subtype = def.values[1];
        adjustKindCounter(category, 1);
        adjustDefCounter(subtype, 1);
        handle = GameCore.registerEntity(this);
        reset(j, k, l, flag);
        // Category-5 linkable buildings get data[0] = slot index and data[1] = neighbour link bit
        // mask; the slot is filled by the allocation right after this switch.
        switch(category)
        {
        case 5:
            if(def.matchesSubtype(167))
            {
                data = new int[2];
                data[0] = -1;
                data[1] = 0;
            } else
            if(def.matchesSubtype(175))
            {
                data = new int[2];
                data[0] = -1;
                data[1] = 0;
            } else
            if(def.matchesAnySubtype(workerDefIds))
            {
                data = new int[2];
                data[0] = -1;
                data[1] = 0;
            }
            break;
        }
        // The slot index returned by GameCore is kept in data[0], and dispose returns it through
        // the matching freeSlot call.
        if(def.matchesSubtype(167))
            data[0] = GameCore.allocSlotA(this);
        else
        if(def.matchesSubtype(175))
            data[0] = GameCore.allocSlotB(this);
        else
        if(def.matchesAnySubtype(workerDefIds))
            data[0] = GameCore.allocSlotC(this);
    }

    /**
     * Searches a tile box two tiles larger than the footprint on every side. For a width of 2
     * (values[13]) and height of 3 (values[12]) the box is 6 by 7, so the scratch array holds 42.
     * k is passed through as collectBuildings' filter.
     */
    private Building[] unitsInRange(int i, int j, int k)
    {
        int l = GameCore.tileX(i, j) - 2;
        int i1 = GameCore.tileY(i, j) - 2;
        int j1 = def.values[13] + 4;
        int k1 = def.values[12] + 4;
        Building abuilding[] = new Building[j1 * k1];
        int l1 = GameCore.collectBuildings(l, i1, j1, k1, k, abuilding);
        Building result[];
        // Returns null instead of an empty array when nothing is found, so callers must check for
        // null.
        if(l1 <= 0)
            result = null;
        else
        {
            result = new Building[l1];
            System.arraycopy(abuilding, 0, result, 0, l1);
        }
        return result;
    }

    /**
     * Chooses the visual: an animation index of 0 or more attaches an animation; otherwise a still
     * frame of 0 or more is shown; otherwise both are cleared. Sprites are rebuilt only when flag
     * is set.
     */
    private void placeAt(int i, int j, int k, int l, boolean flag)
    {
        spriteIndex = i;
        if(k >= 0)
            attachAnimation(i, k, -1, true);
        else
        if(j >= 0)
            setAltFrame(j);
        else
        {
            setAltFrame(-1);
            setFrame(-1, -1);
        }
        tint = l;
        if(flag)
            buildSprites();
    }

    /**
     * Category-2 growth states. State 0 grows for values[24] minutes from frame stats[2]-2, state
     * 1 waits values[25] minutes on frame stats[2], and state 2 shows stats[2]+1 with no timer.
     * Together with update's half-way frame stats[2]-1 these are four frames in a row. Example:
     * values[24]=5 gives timer = now + 300000 ms.
     */
    private void setTimedState(int i)
    {
        timer = GameCore.timeAfter(0L);
        switch(i)
        {
        default:
            break;

        case 0:
        {
            timer = GameCore.timeAfter(def.values[24] * 60000);
            int stats[] = getStatArray(def);
            spriteIndex = stats[1];
            setAltFrame(stats[2] - 2);
            drawSelf();
            break;
        }

        case 1:
        {
            timer = GameCore.timeAfter(def.values[25] * 60000);
            int stats[] = getStatArray(def);
            spriteIndex = stats[1];
            setAltFrame(stats[2]);
            drawSelf();
            break;
        }

        case 2:
        {
            int stats[] = getStatArray(def);
            spriteIndex = stats[1];
            setAltFrame(stats[2] + 1);
            drawSelf();
            break;
        }
        }
        lifeState = i;
        tickStorage(false);
    }

    /**
     * Category-4 layout: data[0] is the uses left, where -1 means unlimited and is never counted
     * down; data[1] is the divisor drawn with data[0] by drawBuilding; data[2] is the layer
     * countdown started by finishStage.
     */
    private void startProduction(int i)
    {
        applyDefaultPos(true);
        data = new int[3];
        data[0] = def.values[24];
        // Subtype 13 takes its data[1] from template (4, 114) values[24] instead of its own.
        if(subtype == 13)
        {
            UnitTemplate unittemplate = GameCore.getTemplate(4, 114);
            data[1] = unittemplate.values[24];
        } else
        {
            data[1] = def.values[24];
        }
        data[2] = 0;
        setStateSimple(i);
    }

    /**
     * Category-4 states: 1 waits values[25] minutes, 3 removes the building and clears its
     * footprint, and any other value only sets lifeState before tickHouse refreshes the icon.
     */
    private void setStateSimple(int i)
    {
        timer = GameCore.timeAfter(0L);
        switch(i)
        {
        case 1:
            timer = GameCore.timeAfter(def.values[25] * 60000);
            break;

        case 3:
            dispose(true);
            break;
        }
        lifeState = i;
        tickHouse(false);
    }

    /**
     * Only categories 0 and 1 keep a level, in data[0]; everything else reports 0, which makes
     * costAt return just its base value.
     */
    final int getLevel()
    {
        int i = 0;
        switch(category)
        {
        case 1:
            i = data[0];
            break;

        case 0:
            i = data[0];
            break;
        }
        return i;
    }

    /**
     * Capacity is read from values[30 + level] for category 1 or values[31 + level] for category
     * 0, with the level capped at 2; other categories are unlimited (Integer.MAX_VALUE). Example:
     * category 1 at level 3 reads values[32].
     */
    final int getMaxCapacity()
    {
        int i = 2;
        int j = -1;
        switch(category)
        {
        case 1:
            j = 30;
            break;

        case 0:
            j = 31;
            break;
        }
        if(j < 0)
            return 0x7fffffff;
        UnitTemplate unittemplate = def;
        if(getLevel() < 2)
            i = getLevel();
        return unittemplate.values[j + i];
    }

    /**
     * Default start of category 5: subtype 168 enters a visitor phase and 175 an open or closed
     * state; 180 shows GameCore's special screen once per session, tracked by the shared
     * specialSeen flag, and never for previews.
     */
    private void onActivate(int i)
    {
        applyDefaultPos(true);
        if(def.matchesSubtype(168))
            beginPhase(i);
        else
        if(def.matchesSubtype(175))
            setIdleState(i);
        else
        if(def.matchesSubtype(180) && (buildingFlags & 1) == 0 && !GameCore.specialSeen)
        {
            GameCore.specialSeen = true;
            GameCore.showSpecial(true);
        }
        updateState(false);
    }

    /**
     * Values of 10000 or more are lifecycle codes; smaller values go straight to the category's
     * own state setter at the end of this method.
     */
    public final void onAction(int i)
    {
        if(i >= 10000)
        {
            switch(i)
            {
            default:
                lifeState = i;
                break;

            case 13000:
            case 13002:
            case 13004:
            case 13006:
                // Before an event starts, a harvest building's stock above 2 is cut back to 2; for
                // example stock 4 passes -2 to adjustStock.
                if(category == 0 && data != null && getStockLevel() > 2)
                    adjustStock(2 - getStockLevel());
                // Non-commercial buildings get a deadline from GameCore.durationOf(def); category
                // 3 and offline play get timer 0 and no pause, and update later arms an offline
                // timer itself.
                if(isNonCommercial())
                    if(GameCore.offline)
                    {
                        timer = GameCore.timeAfter(600000L);
                        lifeState = i;
                    } else
                    {
                        timer = GameCore.timeAfter(GameCore.durationOf(def));
                        lifeState = i;
                    }
                else
                {
                    pausedElapsed = 0L;
                    timer = 0L;
                    lifeState = i;
                }
                break;

            case 13001:
            case 13003:
            case 13005:
            case 13007:
                // Event end: each category moves to its collectable state (0 to 2, 1 to 3, 2 to 2,
                // 8 to 3, 13 to 1), matching isCollectable, so the next task collects.
                switch(category)
                {
                case 0:
                    beginSimple(2);
                    adjustStock(-getStockLevel());
                    refundHarvest();
                    // Order matters: refundHarvest prices the refund at the current level, which
                    // is only reset to 0 below; -9 clears bit 8 so the stat can be claimed again.
                    buildingFlags = buildingFlags & -9;
                    break;

                case 1:
                    setProduceState(3);
                    break;

                case 2:
                    setTimedState(2);
                    break;

                case 4:
                    // Subtypes 13 and 2 replace themselves with another building at the same
                    // position that keeps linkIndex; setLayer is re-run because linkIndex of 0 or
                    // more changes getPriority.
                    if(subtype == 13)
                    {
                        setStateSimple(3);
                        UnitTemplate unittemplate = GameCore.getTemplate(4, 146);
                        Building building = create(id, x, y, unittemplate, 1, false);
                        building.linkIndex = linkIndex;
                        building.setLayer(building.getPriority());
                    } else
                    if(subtype == 2)
                    {
                        setStateSimple(3);
                        Building building1 = createFromDef(id, x, y, 4, 1298, 1);
                        building1.linkIndex = linkIndex;
                        building1.setLayer(building1.getPriority());
                    } else
                    {
                        setStateSimple(2);
                    }
                    break;

                case 8:
                    setActionState(3, -1);
                    break;

                case 13:
                    setStateAndRefresh(1);
                    break;
                }
                // Levels drop back to 0 after an event, which lowers every later costAt result for
                // categories 0 and 1.
                switch(category)
                {
                case 0:
                    data[0] = 0;
                    break;

                case 1:
                    data[0] = 0;
                    break;
                }
                // Category 2 keeps its growth frame; the others show the event-end frame chosen by
                // setFrameByLevel from the end code i.
                if(category != 2)
                    setFrameByLevel(i);
                break;
            }
            // dispose sets handle to -1, so a building that replaced itself above skips the popup
            // refresh.
            if(handle >= 0)
                updateState(false);
        } else
        {
            // Plain states below 10000; categories with no case here (3 and 5) ignore the call.
            switch(category)
            {
            case 0:
                beginSimple(i);
                break;

            case 1:
                setProduceState(i);
                break;

            case 2:
                setTimedState(i);
                break;

            case 4:
                setStateSimple(i);
                break;

            case 8:
                setActionState(i, -1);
                break;

            case 13:
                setStateAndRefresh(i);
                break;
            }
        }
    }

    /**
     * Forwards the hit to GameCore.fireTrigger with a count of 1, subject to tryTrigger's state
     * filters.
     */
    @Override
    public final void onHit(int i)
    {
        tryTrigger(i, 1);
    }

    @Override
    public final void onInteract()
    {
    }

    /**
     * Called when a unit finishes its task here; ai is the task record and ai[9] holds option
     * bits. The price is read first because getPopCost depends on the state that the branches
     * below change.
     */
    @Override
    public final void onTaskDone(int ai[])
    {
        boolean flag = true;
        int cost = getPopCost();
        if(isRewardState())
        {
            // Without option bit 2 the player only gets the event menu (7) for this building and
            // is charged nothing.
            if((ai[9] & 2) == 0)
            {
                GameCore.closeMenus();
                GameCore.setMenu(0);
                GameCore.selected = this;
                GameCore.setMenu(7);
                cost = 0;
            } else
            {
                // Ends the event that matches the begin code; false is passed here, while update
                // passes true when the deadline lapses.
                switch(lifeState)
                {
                case 13000:
                    GameCore.endEvent(0, this, false);
                    break;

                case 13002:
                    GameCore.endEvent(1, this, false);
                    break;

                case 13004:
                    GameCore.endEvent(2, this, false);
                    break;

                case 13006:
                    GameCore.endEvent(3, this, false);
                    break;
                }
                // Option bit 1 pays one unit of currency 1; otherwise GameCore's pending item, if
                // any, is granted values[20] times.
                if((ai[9] & 1) != 0)
                    GameCore.addCurrency(1, -1, false);
                else
                if(GameCore.pendingItem != null)
                    GameCore.addItem(GameCore.pendingItem, def.values[20]);
                GameEntity.spawnGroup(this, new int[][] {
                    {
                        2, def.values[20]
                    }
                }, true);
                // Restarts the category's working state once the event is settled.
                onDefaultAction();
            }
        } else
        if(hasPendingRewards() && (ai[9] & 2) == 0)
        {
            // Opens the reward menu (11) instead of collecting when the finished step still has
            // rewards and option bit 2 is absent; the price is waived.
            GameCore.closeMenus();
            GameCore.setMenu(0);
            GameCore.selected = this;
            GameCore.setMenu(11);
            cost = 0;
        } else
        if(isCollectable())
            requestDefaultAction();
        else
        if(isBusyState(lifeState))
        {
            // Each task moves one busy step on: 11000, 11001, 11002; reaching 11003 completes the
            // wait.
            lifeState++;
            updateState(false);
            // Completion restarts the default state and shows the category's yield as floating
            // text: harvest from costAt(29, 30), production from values[29], factory from
            // values[22].
            if(lifeState >= 11003)
            {
                drawSelf();
                requestDefaultAction();
                switch(category)
                {
                case 0:
                    GameCore.harvestHint = true;
                    int harvest = costAt(29, 30);
                    GameEntity.createPlain(x, y + 10, 18446, harvest, GameCore.fontIndex(0), 0, 3, -30);
                    break;

                case 1:
                    GameCore.harvestHint = false;
                    int produce = def.values[29];
                    GameEntity.createPlain(x, y + 10, 18449, produce, GameCore.fontIndex(0), 0, 3, -30);
                    break;

                case 8:
                    GameCore.harvestHint = false;
                    int output = def.values[22];
                    GameEntity.createPlain(x, y + 10, 18449, output, GameCore.fontIndex(0), 0, 3, -30);
                    break;
                }
                GameCore.onBuildingEvent(14, this);
            } else
            {
                // Not yet complete: the wait frame is redrawn for the new step, since
                // enterWaitState offsets its frame by lifeState - 11000.
                GameCore.onBuildingEvent(12, this);
                enterWaitState();
            }
            // One reward entry per step: kind 8 in mode 9, kind 2 otherwise, count 1.
            int dims[] = {
                1, 2
            };
            int rewards[][] = (int[][])Array.newInstance(Integer.TYPE, dims);
            if(GameCore.mode == 9)
                rewards[0][0] = 8;
            else
                rewards[0][0] = 2;
            rewards[0][1] = 1;
            GameEntity.spawnGroup(this, rewards, true);
        } else
        {
            switch(category)
            {
            case 0:
                // State 1 is moved to 3 here so that the second switch runs case 3 in the same
                // call: a ready harvest is collected at once.
                switch(lifeState)
                {
                case 1:
                    beginSimple(3);
                    break;
                }
                switch(lifeState)
                {
                default:
                    break;

                case 0:
                    if(!GameCore.isHomeCity())
                        cancelAction(false);
                    break;

                case 2:
                    beginSimple(1);
                    break;

                // Collecting at home raises stock by one and charges the target player values[25]
                // by costAt(26, 27), then yields values[22] by costAt(23, 24) and restarts state
                // 0.
                case 3:
                    GameCore.onBuildingEvent(15, this);
                    if(GameCore.isHomeCity())
                    {
                        adjustStock(1);
                        if(targetRef != null && GameCore.unitOf(targetRef) == GameCore.player)
                            GameCore.addResource(def.values[25], -costAt(26, 27));
                    }
                    collect(def.values[22], costAt(23, 24));
                    beginSimple(0);
                    break;
                }
                break;

            case 1:
                // As with category 0, states 0 and 2 become 4 and 5, which the next switch acts on
                // in the same call.
                switch(lifeState)
                {
                case 0:
                    setProduceState(4);
                    break;

                case 2:
                    setProduceState(5);
                    break;
                }
                switch(lifeState)
                {
                case 1:
                    if(!GameCore.isHomeCity())
                        cancelAction(false);
                    break;

                case 3:
                    setProduceState(0);
                    break;

                case 4:
                    setProduceState(1);
                    GameCore.onBuildingEvent(15, this);
                    // Starting production charges the player resource values[26] by costAt(27,
                    // 28).
                    int price = costAt(27, 28);
                    if(targetRef != null && GameCore.unitOf(targetRef) == GameCore.player)
                        GameCore.addResource(def.values[26], -price);
                    int dims[] = {
                        1, 2
                    };
                    int rewards[][] = (int[][])Array.newInstance(Integer.TYPE, dims);
                    if(GameCore.mode == 9)
                        rewards[0][0] = 8;
                    else
                        rewards[0][0] = 2;
                    rewards[0][1] = 1;
                    // The reward's last argument is false in mode 9, unlike the harvest spawn
                    // above.
                    GameEntity.spawnGroup(this, rewards, GameCore.mode != 9);
                    break;

                case 5:
                    // Output is the base amount plus data[1] percent, rounded half up.
                    int resource = def.values[22];
                    int amount = costAt(23, 24);
                    // Example: amount 40 and data[1] = 14 give bonus 560, remainder 60, so 660 /
                    // 100 = 6 is added and 46 is collected; with data[1] = 13 the remainder is 20
                    // and 45 is collected.
                    int bonus = data[1] * amount;
                    int remainder = bonus % 100;
                    if(remainder >= 50)
                        bonus += 100;
                    collect(resource, bonus / 100 + amount);
                    GameCore.onBuildingEvent(17, this);
                    setProduceState(0);
                    break;
                }
                break;

            case 2:
                switch(lifeState)
                {
                case 0:
                    if(!GameCore.isHomeCity())
                        cancelAction(false);
                    break;

                case 1:
                    // A finished category-2 building pays values[22] by values[23], frees its
                    // visitor and removes itself; the footprint is kept (dispose(false)).
                    collect(def.values[22], def.values[23]);
                    visitor.beginPhase(0);
                    visitor = null;
                    dispose(false);
                    GameCore.onBuildingEvent(16, this);
                    break;

                case 2:
                    // From state 2 it instead spawns values[10] entries of kind 0.
                    GameEntity.spawnGroup(this, new int[][] {
                        {
                            0, def.values[10]
                        }
                    }, false);
                    visitor.beginPhase(0);
                    visitor = null;
                    dispose(false);
                    break;
                }
                break;

            case 3:
                // Subtype 94 always shows dialog 25; subtype 1293 shows dialog 29 only once data
                // exists, with itself selected.
                if(def.matchesSubtype(94))
                {
                    GameCore.setMenu(0);
                    GameCore.pushLayer(2);
                    GameCore.showDialog(25);
                } else
                if(def.matchesSubtype(1293) && data != null)
                {
                    GameCore.setMenu(0);
                    GameCore.selected = this;
                    GameCore.pushLayer(2);
                    GameCore.showDialog(29);
                }
                break;

            case 4:
                switch(lifeState)
                {
                case 1:
                    if(!GameCore.isHomeCity())
                        cancelAction(false);
                    break;

                default:
                    // One use is spent unless values[24] is -1, which marks unlimited uses.
                    if(def.values[24] != -1)
                        data[0]--;
                    collect(def.values[22], def.values[23]);
                    // Uses remain while data[0] is positive or -1; 0 exhausts the building and -2
                    // or lower also counts as exhausted.
                    if(data[0] != 0 && data[0] >= -1)
                    {
                        switch(subtype)
                        {
                        case 13:
                            // Subtype 13 at exactly 3 uses left removes itself and builds template
                            // (4, 150) in its place.
                            if(subtype == 13 && data[0] == 3)
                            {
                                setStateSimple(3);
                                UnitTemplate unittemplate1 = GameCore.getTemplate(4, 150);
                                create(id, x, y, unittemplate1, 1, false);
                            }
                            resetToDefault();
                            break;
                        }
                        if(def.values[25] > 0)
                            setStateSimple(1);
                        else
                            setStateSimple(0);
                    } else
                    {
                        // Exhausted: the footprint is cleared and subtype 13 leaves template (4,
                        // 146) behind.
                        setStateSimple(3);
                        if(subtype == 13)
                        {
                            UnitTemplate unittemplate = GameCore.getTemplate(4, 146);
                            create(id, x, y, unittemplate, 1, false);
                        }
                    }
                    break;
                }
                switch(subtype)
                {
                case 13:
                    GameCore.onBuildingEvent(1, this);
                    break;

                case 17:
                    GameCore.onBuildingEvent(2, this);
                    break;
                }
                break;

            case 5:
                if(def.matchesSubtype(168))
                {
                    switch(lifeState)
                    {
                    case 0:
                        GameCore.onBuildingEvent(29, this);
                        // Subtype 168 in state 0 builds the unit's own template here and attaches
                        // it as visitor, which moves this building to phase 1.
                        UnitTemplate unittemplate2 = GameCore.defOf(ai);
                        if(unittemplate2 != null)
                            attachTo(create(GameEntity.allocateId(), x, y, unittemplate2, 0, false));
                        break;

                    case 2:
                        beginPhase(0);
                        break;
                    }
                } else
                if(def.matchesSubtype(171))
                {
                    handleAction();
                } else
                if(def.matchesSubtype(175))
                {
                    // Away from the home city nothing happens. At home, without item 1253 the
                    // player is sent to menu 17 to get it; with it the building closes, the view
                    // centres on it and the market opens.
                    if(GameCore.isHomeCity())
                    {
                        if(GameCore.indexOfItem(1253) == -1)
                        {
                            GameCore.closeMenus();
                            GameCore.selectItem(GameCore.getTemplate(12, 1253));
                            GameCore.setMenu(17);
                        } else
                        {
                            setIdleState(0);
                            tickMarket(false);
                            GameCore.focusOn(x, y);
                            GameCore.beginMarket(1);
                        }
                    }
                } else
                if(def.matchesSubtype(181))
                {
                    // Sums the current slot's rewards. slot only advances when no reward is at it;
                    // a present reward is added, cleared and the same slot is checked again. The
                    // loop stops at slot 2 or when rewardCount reaches 0.
                    int total = 0;
                    for(int slot = 0; slot < 2 && GameCore.rewardCount(GameCore.currentSlot) > 0; )
                        if(GameCore.hasRewardAt(GameCore.currentSlot, slot))
                        {
                            total += GameCore.rewardAmount(GameCore.currentSlot, slot);
                            GameCore.clearReward(GameCore.currentSlot, slot);
                        } else
                        {
                            slot++;
                        }

                    // A positive total is paid out as kind 8; away from home the slot's rewards
                    // are then reset. Nothing to collect plays a sound and shows dialog 25.
                    if(total > 0)
                    {
                        GameEntity.spawnGroup(this, new int[][] {
                            {
                                8, total
                            }
                        }, false);
                        if(!GameCore.isHomeCity())
                            GameCore.resetRewards(GameCore.currentSlot);
                    } else
                    {
                        GameCore.playSound(20, false);
                        GameCore.pushLayer(2);
                        GameCore.showDialog(25);
                    }
                }
                break;

            case 8:
                switch(lifeState)
                {
                case 0:
                    // An idle factory opens recipe dialog 12 with itself selected.
                    GameCore.selected = this;
                    GameCore.pushLayer(2);
                    GameCore.showDialog(12);
                    break;

                case 1:
                    if(!GameCore.isHomeCity())
                        cancelAction(false);
                    break;

                case 2:
                    // A finished recipe spawns its item kind, then the factory clears its recipe
                    // and goes idle.
                    GameEntity.spawnSet(this, new int[] {
                        GameEntity.getItemKind(getActiveDef())
                    });
                    setActionState(0, -1);
                    break;

                // After a factory event it resumes the recipe still in data[0], or goes idle when
                // there is none.
                case 3:
                    if(data[0] != -1)
                        setActionState(1, data[0]);
                    else
                        setActionState(0, -1);
                    break;
                }
                break;

            case 13:
                switch(lifeState)
                {
                case 1:
                    setStateAndRefresh(0);
                    break;
                }
                break;
            }
        }
        // Settles the price read at the start: it is charged to the player, or to the non-player
        // unit's patience.
        MapUnit mapunit = GameCore.unitOf(targetRef);
        if(mapunit == GameCore.player)
        {
            // Mode 9 charges resource 7; other modes except 17 charge resource 5, and mode 17
            // charges nothing.
            if(GameCore.mode == 9)
            {
                GameCore.addResource(7, -cost);
                // Marks buildings used in mode 9 so getTargetState returns 12 for them, except
                // subtypes 13 and 18, category 3 and subtype 181.
                if((GameCore.mode == 9 || GameCore.currentSlot != 1) && subtype != 13 && subtype != 18 && category != 3 && !def.matchesSubtype(181))
                    buildingFlags |= 0x20;
                // A paid task that empties resource 7 spawns a 2-by-2 reward group whose first row
                // is kind 1, count 3.
                if(GameCore.bonusEnabled && cost > 0 && GameCore.stock[7] == 0)
                {
                    int dims[] = {
                        2, 2
                    };
                    int rewards[][] = (int[][])Array.newInstance(Integer.TYPE, dims);
                    rewards[0][0] = 1;
                    rewards[0][1] = 3;
                    GameEntity.spawnGroup(this, rewards, GameCore.mode == 9 ? false : flag);
                }
            } else
            if(GameCore.mode != 17)
                GameCore.addResource(5, -cost);
        } else
        {
            mapunit.patience -= cost;
        }
        // The task is finished, so the target link is cleared; getTargetState compares it with the
        // next task.
        targetRef = null;
    }

    private void enterWaitState()
    {
        int k = 3;
        int l = def.values[13];
        int i;
        if(l == 2)
            i = 0;
        else
        if(l == 3)
            i = k;
        else
            i = 6;
        // The frame offset is the busy step (lifeState - 11000), so this must only run while lifeState
        // is a busy state; footprint width 2 starts at 0, width 3 at 3, any other width at 6.
        placeAt(9, i + (lifeState - 11000), -1, 0, true);
        drawSelf();
    }

    /**
     * Restarts the category's working state after a collect or event; category 3 only sets
     * lifeState 0 and other unlisted categories do nothing.
     */
    public final void onDefaultAction()
    {
        switch(category)
        {
        default:
            break;

        case 0:
            beginSimple(1);
            break;

        case 1:
            setProduceState(0);
            break;

        case 2:
            // A category-2 building already showing its full frame (stats[2]) goes to state 1;
            // otherwise it starts growing again from state 0.
            int i = getStatArray(def)[2];
            if(altFrame == i)
                setTimedState(1);
            else
                setTimedState(0);
            break;

        case 4:
            setStateSimple(1);
            break;

        case 8:
            if(data[0] != -1)
                setActionState(1, data[0]);
            else
                setActionState(0, -1);
            break;

        case 13:
            setStateAndRefresh(0);
            break;

        case 3:
            lifeState = 0;
            break;
        }
    }

    /**
     * Flag 1 marks a preview placement: it skips stat claims and the popup updates guarded by
     * (buildingFlags & 1), and update returns early.
     */
    public final void reset(int i, int j, int k, boolean flag)
    {
        // Reset clears the partner and link, and the default position is applied without a sprite
        // build because buildSprites runs once after the state is applied.
        visitor = null;
        linkIndex = -1;
        layer = 1;
        applyDefaultPos(false);
        setLayer(getPriority());
        setPosition(i, j);
        if(flag)
            buildingFlags |= 1;
        else
            buildingFlags = buildingFlags & -2;
        // A negative state asks for the category default (10000).
        applyAction(k < 0 ? 10000 : k, flag);
        buildSprites();
        updateBounds();
        targetRef = null;
    }

    /**
     * Also run by requestDefaultAction with 10000. Unless this is a preview, the footprint is
     * marked first through refreshLinks(true).
     */
    private void applyAction(int i, boolean flag)
    {
        if(!flag)
            refreshLinks(true);
        // A busy code is kept as is and shown as a wait frame; every other code goes to the
        // category's begin method.
        if(isBusyState(i))
        {
            lifeState = i;
            enterWaitState();
            updateState(true);
        } else
        {
            // Default (10000) mapping: harvest starts in state 1, production in 2, growth in 0,
            // housing in 1, factory in 0, population and category 3 in 0; category 5 uses 0 for
            // subtypes 168 and 175 and -1 otherwise.
            switch(category)
            {
            case 0:
                if(i == 10000)
                    beginHarvest(1);
                else
                    beginHarvest(i);
                break;

            case 1:
                if(i == 10000)
                    beginProduce(2);
                else
                    beginProduce(i);
                break;

            case 2:
                if(i == 10000)
                    beginTimed(0);
                else
                    beginTimed(i);
                break;

            case 4:
                if(i == 10000)
                    startProduction(1);
                else
                    startProduction(i);
                break;

            case 5:
                if(i == 10000)
                {
                    if(def.matchesSubtype(168))
                        onActivate(0);
                    else
                    if(def.matchesSubtype(175))
                        onActivate(0);
                    else
                        onActivate(-1);
                } else
                {
                    onActivate(i);
                }
                break;

            case 8:
                if(i == 10000)
                    beginBuild(0);
                else
                    beginBuild(i);
                break;

            case 13:
                if(i == 10000)
                    beginConstruct(0);
                else
                    beginConstruct(i);
                break;

            case 3:
                if(i == 10000)
                    beginWait(0);
                else
                    beginWait(i);
                break;
            }
            drawSelf();
        }
        // Event begin codes are also reported to GameCore.beginEvent after the category has set up
        // its state.
        if(i == 13000)
            GameCore.beginEvent(0, this);
        else
        if(i == 13002)
            GameCore.beginEvent(1, this);
        else
        if(i == 13004)
            GameCore.beginEvent(2, this);
        else
        if(i == 13006)
            GameCore.beginEvent(3, this);
        // Previews never show a popup.
        if(flag)
            updatePopup(-1);
    }

    /**
     * Factory layout: data[0] holds the recipe id, -1 meaning none. Its cost comes off stat 1
     * once: the mask 9 test skips previews (bit 1) and buildings already charged (bit 8), and busy
     * buildings or inactive tiles wait for update to charge.
     */
    private void beginBuild(int i)
    {
        data = new int[1];
        data[0] = -1;
        applyDefaultPos(true);
        setActionState(i, -1);
        if(!isBusyState(lifeState) && GameCore.isTileActive(tileIndex()) && (buildingFlags & 9) == 0)
        {
            deductCost();
            buildingFlags |= 8;
        }
    }

    /**
     * Factory states: 0 idle with no recipe, 1 crafting recipe j for its values[22] minutes, 2
     * output ready (keeps j when given), 3 event end, shown with its frame and with the recipe
     * cleared.
     */
    final void setActionState(int i, int j)
    {
        timer = GameCore.timeAfter(0L);
        switch(i)
        {
        default:
            break;

        case 3:
            setFrameByLevel(i);
            // fall through

        case 0:
            data[0] = -1;
            break;

        // With j of -1 state 1 keeps the old recipe and the timer set to now, so update moves it
        // to state 2 on the next frame.
        case 1:
            if(j != -1)
            {
                data[0] = j;
                timer = GameCore.timeAfter(getActiveDef().values[22] * 60000);
            }
            break;

        case 2:
            if(j != -1)
                data[0] = j;
            break;
        }
        lifeState = i;
        tickFactory(false);
    }

    /**
     * Category 3 has no timer; placing it recomputes the neighbour bonus of production buildings
     * in range.
     */
    private void beginWait(int i)
    {
        applyDefaultPos(true);
        lifeState = i;
        refreshNeighborsHere();
    }

    /**
     * Allocates four entries only when data is absent; an existing array is written in place.
     */
    public final void setStats(int i, int j, int k, int l)
    {
        if(data == null)
            data = new int[4];
        data[0] = i;
        data[1] = j;
        data[2] = k;
        data[3] = l;
    }

    /**
     * Harvest layout: data[0] level, data[1] owner unit id (-1 none), data[2] stock 0 to 4,
     * data[3] levels still to regain after decay. Building id 311 starts with no stock, others
     * with 1.
     */
    private void beginHarvest(int i)
    {
        data = new int[4];
        data[0] = 0;
        data[1] = -1;
        data[2] = id != 311 ? 1 : 0;
        data[3] = 0;
        applyDefaultPos(true);
        beginSimple(i);
        // The harvest stat is claimed once (bit 8) and only for a non-preview, non-busy building
        // on an active tile; update claims it later otherwise.
        if((buildingFlags & 1) == 0 && !isBusyState(lifeState) && GameCore.isTileActive(tileIndex()) && (buildingFlags & 8) == 0)
        {
            claimHarvest();
            buildingFlags |= 8;
        }
    }

    /**
     * Production layout: data[0] level, data[1] neighbour bonus percent (refreshed from
     * sumNeighborValue by refreshStash); its values[29] comes off stat 1 once, guarded like
     * beginHarvest.
     */
    private void beginProduce(int i)
    {
        data = new int[2];
        data[0] = 0;
        data[1] = 0;
        applyDefaultPos(true);
        setProduceState(i);
        if((buildingFlags & 1) == 0 && !isBusyState(lifeState) && GameCore.isTileActive(tileIndex()) && (buildingFlags & 8) == 0)
        {
            payPartial();
            buildingFlags |= 8;
        }
        refreshStash();
    }

    private void beginTimed(int i)
    {
        applyDefaultPos(true);
        setTimedState(i);
    }

    private void beginConstruct(int i)
    {
        applyDefaultPos(true);
        setStateAndRefresh(i);
    }

    /**
     * The state is applied before lifeState changes, so applyTowerState's busy check sees the
     * previous state.
     */
    private void setStateAndRefresh(int i)
    {
        applyTowerState(i);
        lifeState = i;
        tickTower(true);
    }

    /**
     * Keeps the population grant in step with canWork: state 0 grants values[22] by values[23]
     * once (bit 8), and state 1 takes it back and clears bit 8. update calls this every frame, so
     * losing or gaining an active tile settles automatically.
     */
    private void applyTowerState(int i)
    {
        switch(i)
        {
        case 0:
            if((buildingFlags & 1) == 0 && !isBusyState(lifeState) && isAffordable() && (buildingFlags & 8) == 0)
            {
                GameCore.adjustPopulation(def.values[22], def.values[23]);
                buildingFlags |= 8;
            }
            break;

        case 1:
            if(isAffordable() && (buildingFlags & 8) != 0)
            {
                refundCost();
                buildingFlags &= ~8;
            }
            setFrameByLevel(i);
            break;
        }
    }

    /**
     * Codes: -4 a different task holds this building, -3 nothing to do, -2 needs a menu or a task,
     * -1 assign a task, and 0 or more is a missing resource id or menu action handed to
     * handleMenuAction by onTap. A null ai matches only when targetRef is null.
     */
    final int getTargetState(int ai[])
    {
        int j;
        // Event, collectable and busy buildings only need the unit's fee, so defaultCancelAction
        // gives -1 or the resource that is short.
        if(targetRef != ai)
            j = -4;
        else
        if(isRewardState())
            j = defaultCancelAction();
        else
        if(isCollectable())
            j = defaultCancelAction();
        else
        if(isBusyState(lifeState))
            j = defaultCancelAction();
        else
        {
            switch(category)
            {
            case 0:
                j = -2;
                switch(lifeState)
                {
                default:
                    break;

                case 0:
                    if(!GameCore.isHomeCity())
                        j = defaultCancelAction();
                    break;

                case 1:
                    // At home a ready harvest whose player holds less than costAt(26, 27) of
                    // resource values[25] returns that resource id.
                    if(GameCore.isHomeCity() && GameCore.amountOf(def.values[25]) < costAt(26, 27))
                        j = def.values[25];
                    else
                        j = defaultCancelAction();
                    break;

                case 2:
                    j = defaultCancelAction();
                    break;
                }
                break;

            case 1:
                j = computeTarget();
                break;

            case 2:
                if(lifeState == 0 && GameCore.isHomeCity())
                    j = -2;
                else
                    j = defaultCancelAction();
                break;

            case 3:
                // Subtype 1293 is tappable only once its data holds a value of 0 or more.
                if(def.matchesSubtype(1293) && data != null && data[0] >= 0)
                    j = -1;
                else
                    j = -3;
                break;

            case 4:
                if(lifeState == 1 && GameCore.isHomeCity())
                    j = -2;
                else
                    j = defaultCancelAction();
                break;

            case 5:
                j = -1;
                if(!def.matchesSubtype(171) && !def.matchesSubtype(181))
                {
                    if(def.matchesSubtype(168))
                    {
                        if(defaultCancelAction() != -1)
                        {
                            j = defaultCancelAction();
                        } else
                        {
                            // The template to judge comes from the task, or from the selected
                            // building when no task is given; values[8] of 0 or 1 becomes that
                            // code and anything else -3.
                            UnitTemplate unittemplate = ai != null ? GameCore.defOf(ai) : GameCore.selected.def;
                            if(!GameCore.isSpecialDef(unittemplate))
                                switch(unittemplate.values[8])
                                {
                                case 0:
                                    j = 0;
                                    break;

                                case 1:
                                    j = 1;
                                    break;

                                default:
                                    j = -3;
                                    break;
                                }
                        }
                    } else
                    if(def.matchesSubtype(175) ? lifeState != 1 || !GameCore.isHomeCity() : !def.matchesSubtype(180))
                    {
                        j = -3;
                    }
                }
                break;

            case 8:
                if(lifeState == 1)
                {
                    if(!GameCore.isHomeCity())
                        j = defaultCancelAction();
                    else
                        j = -2;
                } else
                if(lifeState == 3)
                    j = defaultCancelAction();
                else
                if(lifeState == 2)
                    j = defaultCancelAction();
                else
                if(GameCore.mode == 9)
                    j = -3;
                else
                    j = -1;
                break;

            case 13:
                j = -3;
                if(lifeState == 1)
                    j = defaultCancelAction();
                break;

            default:
                j = -3;
                break;
            }
            // In mode 9 a building marked with 0x20 reports 12 unless resource 7 is short.
            if(j != 7 && GameCore.mode == 9 && (buildingFlags & 0x20) != 0)
                j = 12;
        }
        return j;
    }

    /**
     * Status without a task record, so any building already targeted reports -4.
     */
    final int getStatus()
    {
        return getTargetState(null);
    }

    /**
     * Category-1 status. State 0 reports a shortage of resource values[26] against costAt(27, 28),
     * or -3 online in mode 9. State 1 at home falls through to -2; away it reports the fee check.
     */
    final int computeTarget()
    {
        int i;
        switch(lifeState)
        {
        case 0:
            if(!GameCore.offline && GameCore.mode == 9)
                i = -3;
            else
            if(GameCore.amountOf(def.values[26]) < costAt(27, 28))
                i = def.values[26];
            else
                i = defaultCancelAction();
            break;

        case 1:
            if(!GameCore.isHomeCity())
            {
                i = defaultCancelAction();
                break;
            }
            // fall through

        default:
            i = -2;
            break;

        case 2:
        case 3:
            i = defaultCancelAction();
            break;
        }
        return i;
    }

    /**
     * Collapses every code except -4, -3, -2 and 12 to -1, so missing-resource ids read as "task
     * possible".
     */
    final int getStatusOrDefault()
    {
        int i = getTargetState(null);
        switch(i)
        {
        default:
            i = -1;
            break;

        case -4:
        case -3:
        case -2:
        case 12:
            break;
        }
        return i;
    }

    /**
     * Adds costAt(29, 30) to stats 0 and 1; for example values[29] = 10, values[30] = 5 at level 2
     * adds 20. When stat 1 goes past GameCore's limit a visitor is spawned and the limit applied.
     */
    private void claimHarvest()
    {
        int i = costAt(29, 30);
        GameCore.addStat(0, i);
        GameCore.addStat(1, i);
        if(GameCore.exceedsLimit(GameCore.balance[1]))
        {
            GameCore.spawnVisitor();
            GameCore.applyLimit(GameCore.balance[1]);
        }
    }

    /**
     * Exact inverse of claimHarvest at the current level, plus floating text, so it must run
     * before the level changes.
     */
    private void refundHarvest()
    {
        int i = costAt(29, 30);
        GameCore.addStat(0, -i);
        GameCore.addStat(1, -i);
        GameEntity.createPlain(x, y + 10, 18447, i, GameCore.fontIndex(0), 0, 3, -30);
    }

    private void payPartial()
    {
        GameCore.addStat(1, -def.values[29]);
    }

    /**
     * Adds only the per-level part, level times values[30], for a level gained.
     */
    final void claimBonus()
    {
        int i = levelCost(30);
        GameCore.addStat(0, i);
        GameCore.addStat(1, i);
        if(GameCore.exceedsLimit(GameCore.balance[1]))
        {
            GameCore.spawnVisitor();
            GameCore.applyLimit(GameCore.balance[1]);
        }
    }

    /**
     * Changes stock and then clamps it to 0..4. The threshold tests use the unclamped value: stock
     * 3 plus 2 reaches 5, was below 4, so trigger 84 fires once; stock 4 plus 1 does not fire
     * again.
     */
    final void adjustStock(int i)
    {
        data[2] += i;
        if(i > 0)
        {
            if(data[2] >= 4 && data[2] - i < 4)
            {
                tryTrigger(84, 1);
                // Refilling to full while decay is pending (0x100) and no levels remain to regain
                // claims the harvest stat again; -257 clears bit 0x100.
                if((buildingFlags & 0x100) != 0 && data[3] == 0)
                {
                    claimHarvest();
                    buildingFlags = buildingFlags & -257;
                }
            }
        } else
        if(i < 0)
        {
            if(data[2] < 4 && data[2] - i >= 4)
                tryTrigger(83, -1);
            // At stock 1 or less with no owner, a random roll against chanceTable may send a
            // visitor; an idle one is reused before a new one is spawned, and it becomes the
            // owner.
            if(data[2] <= 1 && data[1] < 0 && GLLib.randomInt(0, 100) < chanceTable[getStockLevel() >= 0 ? getStockLevel() : 0])
            {
                UnitTemplate unittemplate = GameCore.pickVisitorDef(GameCore.visitorPool);
                if(unittemplate != null)
                {
                    MapUnit mapunit = GameCore.idleVisitor();
                    if(mapunit == null)
                        mapunit = GameCore.spawnVisitor();
                    if(mapunit != null)
                    {
                        mapunit.setJob(unittemplate, this);
                        setOwner(mapunit);
                    }
                }
            }
        }
        data[2] = data[2] >= 4 ? 4 : data[2];
        data[2] = data[2] >= 0 ? data[2] : 0;
    }

    /**
     * Takes back the harvest stat at the current level, marks decay pending and moves one level
     * into data[3], which advanceStage pays back before claiming again.
     */
    final void startDecay()
    {
        setOwner(null);
        refundHarvest();
        buildingFlags |= 0x100;
        if(getLevel() > 0)
        {
            data[0]--;
            data[3]++;
        }
    }

    /**
     * Starts a layer countdown in data[2] that update lowers by its time step; the building stays
     * on layer 2 until it reaches 0.
     */
    final void finishStage()
    {
        data[2] = 3500;
        switch(subtype)
        {
        case 13:
            if(data[0] <= 3)
                setFrame(1, -1);
            else
                setFrame(21, -1);
            break;
        }
        setLayer(2);
    }

    /**
     * j is +1 on creation and -1 on dispose; calls must come in pairs or the counts drift.
     */
    private static void adjustKindCounter(int i, int j)
    {
        switch(i)
        {
        default:
            break;

        case 0:
            harvestCount += j;
            break;

        case 1:
            buildCount += j;
            break;

        case 2:
            storageCount += j;
            break;

        case 3:
            roadCount += j;
            break;

        case 4:
            houseCount += j;
            break;

        case 13:
            towerCount += j;
            break;

        case 5:
            marketCount += j;
            break;

        case 8:
            factoryCount += j;
            break;
        }
    }

    /**
     * Negative subtypes are not counted.
     */
    private static void adjustDefCounter(int i, int j)
    {
        if(i >= 0)
            defCounts[i] += j;
    }

    static void resetKindCounters()
    {
        harvestCount = 0;
        buildCount = 0;
        storageCount = 0;
        houseCount = 0;
        factoryCount = 0;
        roadCount = 0;
        marketCount = 0;
        towerCount = 0;
    }

    /**
     * Replaces the array, so counts gathered before the call are lost.
     */
    static void resetDefCounters()
    {
        defCounts = new int[25];
        for(int i = 0; i < defCounts.length; i++)
            defCounts[i] = 0;
    }

    /**
     * Codes 4, 2, 7, 10 and 12 pick a tab and open window 17; 5 and 3 open a panel with dialog 18;
     * 0 and 1 open a shop; 6 and unknown codes do nothing.
     */
    public static void handleMenuAction(int i)
    {
        boolean flag = true;
        switch(i)
        {
        case 4:
            GameCore.menuTab = 1;
            break;

        case 5:
            GameCore.openPanel(5);
            GameCore.pushLayer(2);
            GameCore.showDialog(18);
            flag = false;
            break;

        case 3:
            GameCore.openPanel(3);
            GameCore.pushLayer(2);
            GameCore.showDialog(18);
            flag = false;
            break;

        case 0:
            GameCore.openShop(0);
            flag = false;
            break;

        case 1:
            GameCore.openShop(1);
            flag = false;
            break;

        case 6:
            flag = false;
            break;

        case 2:
            GameCore.menuTab = 3;
            break;

        case 7:
            GameCore.menuTab = 0;
            break;

        case 10:
            GameCore.menuTab = 2;
            break;

        case 12:
            GameCore.menuTab = 5;
            break;

        default:
            flag = false;
            break;
        }
        if(flag)
            GameCore.openWindow(17, false);
    }

    /**
     * Links both ways, moves this building to phase 1 and holds it; beginPhase(0) undoes all
     * three.
     */
    final void attachTo(Building building)
    {
        building.visitor = this;
        visitor = building;
        beginPhase(1);
        holdSelf();
    }

    /**
     * Phases use sprite 77: phase 0 releases and unlinks the partner with frame 0, and phases 1
     * and 2 show frame 1.
     */
    final void beginPhase(int i)
    {
        switch(i)
        {
        case 0:
            releaseSelf();
            visitor = null;
            spriteIndex = 77;
            setAltFrame(0);
            break;

        case 1:
            spriteIndex = 77;
            setAltFrame(1);
            break;

        case 2:
            spriteIndex = 77;
            setAltFrame(1);
            break;
        }
        lifeState = i;
    }

    /**
     * Harvest states: 0 refills for values[28] minutes, 1 uses a one-hour timer after which update
     * takes one stock and rearms it, 2 shows the ready frame.
     */
    final void beginSimple(int i)
    {
        timer = GameCore.timeAfter(0L);
        switch(i)
        {
        case 0:
            timer = GameCore.timeAfter(def.values[28] * 60000);
            break;

        case 1:
            timer = GameCore.timeAfter(3600000L);
            break;

        case 2:
            setFrameByLevel(i);
            break;
        }
        lifeState = i;
        tickHarvest(false);
    }

    /**
     * Production states: 1 runs for values[25] minutes; 3 shows the event-end frame; the others
     * set no timer.
     */
    private void setProduceState(int i)
    {
        timer = GameCore.timeAfter(0L);
        switch(i)
        {
        case 1:
            timer = GameCore.timeAfter(def.values[25] * 60000);
            break;

        case 3:
            setFrameByLevel(i);
            break;
        }
        lifeState = i;
        tickBuildQueue(false);
    }

    /**
     * State 1 stays open for three minutes (180000 ms), after which update returns it to 0.
     */
    private void setIdleState(int i)
    {
        switch(i)
        {
        case 1:
            timer = GameCore.timeAfter(180000L);
            break;
        }
        lifeState = i;
    }

    /**
     * Inverse of the grant in applyTowerState state 0.
     */
    private void refundCost()
    {
        GameCore.adjustPopulation(def.values[22], -def.values[23]);
    }

    /**
     * Like every tick* method, this refreshes the icon only for non-previews unless flag forces
     * it; a full storage shows icon 15 over any state.
     */
    private void tickFactory(boolean flag)
    {
        if(flag || (buildingFlags & 1) == 0)
        {
            int i = -1;
            if(GameCore.isStorageFull())
                i = 15;
            else
            switch(lifeState)
            {
            default:
                break;

            case 3:
                i = 5;
                break;

            case 1:
                i = 13;
                break;

            case 2:
                if(def.matchesSubtype(165))
                    i = 10;
                else
                    i = 9;
                break;
            }
            updatePopup(i);
        }
    }

    /**
     * A negative frame hides the popup: it is unregistered and cleared but kept. A frame of 0 or
     * more creates it on first use, re-registers it if needed and aligns it to this building.
     */
    private void updatePopup(int i)
    {
        if(popup == null && i >= 0)
            popup = GameEntity.createLinked(72, this);
        if(i >= 0)
        {
            if(popup.handle < 0)
                popup.registerSelf();
            popup.alignToParent();
            popup.setFrame(i, -1);
            // The animation start frame is randomised except for popups GameCore treats as
            // targets.
            if(!popup.isTarget() && !popup.isSpecialTarget())
                popup.anim.randomizeFrame();
        } else
        if(popup != null)
        {
            if(popup.handle >= 0)
                popup.unregisterSelf();
            popup.setFrame(-1, -1);
        }
    }

    /**
     * Priority: events hide the icon, collectables show 5, busy steps show 6 (15 for a producer
     * over capacity), and the rest use the category's tick method.
     */
    private void updateState(boolean flag)
    {
        if(isRewardState())
            updatePopup(-1);
        else
        if(isCollectable())
            updatePopup(5);
        else
        if(isBusyState(lifeState))
        {
            int i = 6;
            if(isProducer() && GameCore.isOverCapacity(getBonusValue()))
                i = 15;
            updatePopup(i);
        } else
        {
            switch(category)
            {
            case 0:
                tickHarvest(flag);
                break;

            case 1:
                tickBuildQueue(flag);
                break;

            case 2:
                tickStorage(flag);
                break;

            case 4:
                tickHouse(flag);
                break;

            case 13:
                tickTower(flag);
                break;

            case 8:
                tickFactory(flag);
                break;

            case 5:
                tickMarket(flag);
                break;
            }
        }
    }

    private boolean isRewardState()
    {
        boolean flag;
        switch(lifeState)
        {
        case 13000:
        case 13002:
        case 13004:
        case 13006:
            flag = true;
            break;

        default:
            flag = false;
            break;
        }
        return flag;
    }

    private boolean isProducer()
    {
        boolean flag;
        switch(category)
        {
        case 8:
        case 1:
            flag = true;
            break;

        default:
            flag = false;
            break;
        }
        return flag;
    }

    /**
     * Exactly three busy steps, 11000 to 11002; 11003 is reached only briefly inside onTaskDone.
     */
    private static boolean isBusyState(int i)
    {
        return i >= 11000 && i < 11003;
    }

    /**
     * Output that a producer adds on completion, checked against capacity: values[29] for category
     * 1, values[22] for category 8, 0 otherwise.
     */
    private int getBonusValue()
    {
        int i;
        switch(category)
        {
        case 1:
            i = def.values[29];
            break;

        case 8:
            i = def.values[22];
            break;

        default:
            i = 0;
            break;
        }
        return i;
    }

    /**
     * Away from home a running producer shows 13; an idle one shows 3 at home or offline; ready
     * shows 0 and event end 5.
     */
    private void tickBuildQueue(boolean flag)
    {
        if(flag || (buildingFlags & 1) == 0)
        {
            int i = -1;
            if(GameCore.isStorageFull())
                i = 15;
            else
            switch(lifeState)
            {
            case 1:
                if(!GameCore.isHomeCity())
                    i = 13;
                break;

            case 0:
                if(GameCore.offline || GameCore.isHomeCity())
                    i = 3;
                break;

            case 3:
                i = 5;
                break;

            case 2:
                i = 0;
                break;
            }
            updatePopup(i);
        }
    }

    /**
     * Starts from 0 so that state 1 away from home shows frame 0; state 0 shows 13 away, state 1
     * shows 14 at home, state 2 shows 5.
     */
    private void tickHarvest(boolean flag)
    {
        if(flag || (buildingFlags & 1) == 0)
        {
            int j = 0;
            switch(lifeState)
            {
            default:
                j = -1;
                break;

            case 0:
                if(!GameCore.isHomeCity())
                    j = 13;
                else
                    j = -1;
                break;

            case 1:
                if(GameCore.isHomeCity())
                    j = 14;
                break;

            case 2:
                j = 5;
                break;
            }
            updatePopup(j);
        }
    }

    /**
     * True only at home when canWork holds, which is what gates the population grant.
     */
    private boolean isAffordable()
    {
        return GameCore.isHomeCity() && canWork();
    }

    /**
     * Growing shows 13 only away from home; waiting shows 20.
     */
    private void tickStorage(boolean flag)
    {
        if(flag || (buildingFlags & 1) == 0)
        {
            int j = -1;
            switch(lifeState)
            {
            default:
                break;

            case 0:
                if(!GameCore.isHomeCity())
                    j = 13;
                break;

            case 1:
                j = 20;
                break;
            }
            updatePopup(j);
        }
    }

    private void tickTower(boolean flag)
    {
        if(flag || (buildingFlags & 1) == 0)
        {
            int i = -1;
            switch(lifeState)
            {
            default:
                break;

            case 1:
                i = 5;
                break;
            }
            updatePopup(i);
        }
    }

    /**
     * Sprite 107 frame by footprint width (values[13]). Codes 13003 and 13005 map widths 1 to 5
     * onto frames 4 to 8; any other code maps width 2 to 1, 3 to 2, 4 and 5 to 3, and the rest to
     * 0. Example: width 3 gives 2 normally and 6 for those two codes.
     */
    private void setFrameByLevel(int i)
    {
        int j = 0;
        int k = def.values[13];
        if(i == 13005 || i == 13003)
            switch(k)
            {
            case 1:
                j = 4;
                break;

            case 2:
                j = 5;
                break;

            case 3:
                j = 6;
                break;

            case 4:
                j = 7;
                break;

            case 5:
                j = 8;
                break;
            }
        else
        switch(k)
        {
        case 2:
            j = 1;
            break;

        case 3:
            j = 2;
            break;

        case 4:
        case 5:
            j = 3;
            break;
        }
        spriteIndex = 107;
        setAltFrame(j);
    }

    /**
     * Only subtype 2 shows an idle icon; state 1 shows 13 away from home.
     */
    private void tickHouse(boolean flag)
    {
        if(flag || (buildingFlags & 1) == 0)
        {
            int j = -1;
            switch(lifeState)
            {
            case 0:
                if(subtype == 2)
                    j = 2;
                break;

            case 1:
                if(!GameCore.isHomeCity())
                    j = 13;
                break;
            }
            updatePopup(j);
        }
    }

    /**
     * Subtype 180 records the event state it draws in rewardReady; subtype 181 shows 27 when the
     * current slot holds a reward and 26 otherwise.
     */
    private void tickMarket(boolean flag)
    {
        if(flag || (buildingFlags & 1) == 0)
        {
            int i = -1;
            if(def.matchesSubtype(180))
            {
                if(GameCore.isEventActive())
                {
                    i = 24;
                    rewardReady = true;
                } else
                {
                    i = 25;
                    rewardReady = false;
                }
            } else
            if(def.matchesSubtype(175))
            {
                if(lifeState == 1)
                    i = 23;
            } else
            if(def.matchesSubtype(181))
                if(GameCore.hasReward(GameCore.currentSlot))
                    i = 27;
                else
                    i = 26;
            updatePopup(i);
        }
    }

    final boolean isIdle()
    {
        return lifeState == 0;
    }

    /**
     * Speeds up the running timer. Bit 0x1000 marks the cancel until the next update on an active
     * tile clears it. Always returns true.
     */
    public final boolean cancelAction(boolean flag)
    {
        buildingFlags |= 0x1000;
        if(GameCore.isHomeCity())
        {
            // At home timer 0 is already due, and the upgrade cost is paid in currency 1; the
            // floating text uses one string id for a cost of exactly 1 and another otherwise.
            timer = 0L;
            int i = getUpgradeCost();
            GameCore.addCurrency(1, -i, false);
            if(flag)
            {
                int l = i != 1 ? 18440 : 18461;
                GameEntity.createPlain(GameCore.player.x + 25, GameCore.player.y - 60, l, i, GameCore.fontIndex(0), 0, 6, -30);
            }
            tryTrigger(2, 1);
        } else
        {
            // Away from home the deadline moves 30 minutes (1800000 ms) earlier and one kind-8
            // reward is spawned.
            timer -= 1800000L;
            GameEntity.spawnGroup(this, new int[][] {
                {
                    8, 1
                }
            }, false);
        }
        return true;
    }

    /**
     * flag also clears the footprint tiles. Every step undoes part of the constructor, so a
     * building must be disposed exactly once.
     */
    public final void dispose(boolean flag)
    {
        drawSelf();
        if(flag)
        {
            int i = def.values[12];
            int j = def.values[13];
            GameCore.clearArea(GameCore.tileX(x, y), GameCore.tileY(x, y), j, i);
        }
        updatePopup(-1);
        GameCore.unregisterEntity(handle);
        // A handle of -1 tells onAction to skip its popup refresh.
        handle = -1;
        if(def.matchesSubtype(167))
            GameCore.freeSlotA(data[0]);
        else
        if(def.matchesSubtype(175))
            GameCore.freeSlotB(data[0]);
        else
        if(def.matchesAnySubtype(workerDefIds))
            GameCore.freeSlotC(data[0]);
        // Counters go down last, matching the increments in the constructor.
        adjustKindCounter(category, -1);
        adjustDefCounter(subtype, -1);
    }

    /**
     * Filters triggers: 6 is dropped in state 2, 7 and 11 while busy, and 20 while item 1253 is
     * missing; everything else reaches GameCore.fireTrigger.
     */
    private void tryTrigger(int i, int j)
    {
        switch(i)
        {
        case 6:
            if(lifeState == 2)
                return;
            break;

        case 7:
        case 11:
            if(isBusyState(lifeState))
                return;
            break;

        case 20:
            if(GameCore.indexOfItem(1253) == -1)
                return;
            break;
        }
        GameCore.fireTrigger(i, def, this, j);
    }

    /**
     * Offline away from home shows GameCore's default message and offline at home does nothing;
     * online plays sound 20 and opens dialog 13.
     */
    private static void handleAction()
    {
        if(GameCore.offline)
        {
            if(!GameCore.isHomeCity())
                GameCore.showMessage(1, GameCore.defaultMessage);
        } else
        {
            GameCore.playSound(20, false);
            GameCore.pushLayer(2);
            GameCore.showDialog(13);
        }
    }

    /**
     * Price for the next level: base plus (level + 1) steps. Example: values[i] = 100, values[j] =
     * 20 at level 2 gives 160, where costAt gives 140.
     */
    final int costAtLevel(int i, int j)
    {
        return def.values[i] + (1 + getLevel()) * def.values[j];
    }

    final int costAt(int i, int j)
    {
        return def.values[i] + levelCost(j);
    }

    private int levelCost(int i)
    {
        return getLevel() * def.values[i];
    }

    /**
     * Category 0 first pays back levels lost to decay; the claim at 0 re-adds the full stat before
     * the level rises. Without pending levels it adds values[30] directly, the same amount as
     * claimBonus takes from the level step.
     */
    final void advanceStage()
    {
        switch(category)
        {
        case 0:
            if(data[3] > 0)
            {
                data[3]--;
                if(data[3] == 0)
                {
                    claimHarvest();
                    buildingFlags = buildingFlags & -257;
                }
            } else
            {
                int i = def.values[30];
                GameCore.addStat(0, i);
                GameCore.addStat(1, i);
            }
            data[0]++;
            break;

        case 1:
            data[0]++;
            break;
        }
        tryTrigger(30, 1);
    }

    /**
     * True for everything but category 3 while online; it decides whether events get a real
     * deadline.
     */
    final boolean isNonCommercial()
    {
        return category != 3 && !GameCore.offline;
    }

    final boolean isRewardIdle()
    {
        return isBusyState(lifeState);
    }

    /**
     * Placement is allowed only on an active tile while the building is not in an event,
     * collectable, busy, or a category-2 building in state 2.
     */
    final boolean canBuildHere()
    {
        boolean flag = false;
        if(GameCore.isTileActive(tileIndex()) && !isRewardState() && !isCollectable() && !isBusyState(lifeState) && (category != 2 || lifeState != 2))
            flag = true;
        return flag;
    }

    /**
     * Blocked when the footprint leaves the map or any tile in it carries area flag 4.
     */
    public final boolean isBlocked()
    {
        int i = def.values[12];
        int j = def.values[13];
        if(!GameCore.isInsideMap(GameCore.tileX(x, y), GameCore.tileY(x, y), j, i) || GameCore.isAreaFlagged(GameCore.tileX(x, y), GameCore.tileY(x, y), j, i, 4))
            return true;
        return false;
    }

    /**
     * Entry 0 is always 0; entries 1 to 4 are template values 3 to 6. A null template gives null.
     */
    static int[] getStatArray(UnitTemplate unittemplate)
    {
        int ai[] = null;
        if(unittemplate != null)
            ai = (new int[] {
                0, unittemplate.values[3], unittemplate.values[4], unittemplate.values[5], unittemplate.values[6]
            });
        return ai;
    }

    static UnitTemplate[] getDefs(int i)
    {
        return GameCore.getTemplates(i);
    }

    final boolean isMaxLevel()
    {
        return getLevel() == 3;
    }

    /**
     * Chosen by def.type; a factory costs its recipe's values[23] only while crafting (state 1
     * with a recipe), otherwise 0.
     */
    final int getUpgradeCost()
    {
        int i = 0;
        switch(def.type)
        {
        case 0:
            i = def.values[34];
            break;

        case 1:
            i = def.values[33];
            break;

        case 4:
            i = def.values[26];
            break;

        case 8:
            if(lifeState == 1 && data[0] >= 0)
                i = getActiveDef().values[23];
            break;

        case 2:
            i = def.values[26];
            break;
        }
        return i;
    }

    /**
     * Recipe templates come from group 12, indexed by the id in data[0].
     */
    final UnitTemplate getActiveDef()
    {
        if(category != 8 || data == null || data[0] < 0)
            return null;
        else
            return GameCore.getTemplate(12, data[0]);
    }

    /**
     * Owners are stored by unit id, and -1 means none; adjustStock looks for a visitor only while
     * this is negative.
     */
    final void setOwner(MapUnit mapunit)
    {
        if(mapunit == null)
            data[1] = -1;
        else
            data[1] = mapunit.id;
    }

    /**
     * Anything animated, slotted, flagged 0x80 or linked draws on layer 2; otherwise the
     * template's values[14] decides.
     */
    public final int getPriority()
    {
        if(anim != null && frame >= 0 || hasSlot() || (buildingFlags & 0x80) != 0 || linkIndex >= 0)
            return 2;
        else
            return def.values[14];
    }

    /**
     * Half of 36 pixels per tile of the larger dimension; a 3-by-2 footprint gives 54.
     */
    final int getRadius()
    {
        int i = def.values[13];
        int j = def.values[12];
        int k;
        if(i > j)
            k = i;
        else
            k = j;
        return k * 36 >> 1;
    }

    public final void setQueued(int i)
    {
        data[3] = i;
    }

    public final void triggerMenu(int i)
    {
        GameCore.openMenu(i, def, this);
    }

    public final int getCount()
    {
        return data[0];
    }

    public final int getStock()
    {
        return data[2];
    }

    public final int getQueue()
    {
        return data[3];
    }

    public final void forceOpen()
    {
        setIdleState(1);
        tickMarket(false);
    }

    /**
     * Subtype 171 and idle factories act at once; other buildings take GameCore's duration for
     * action i.
     */
    public final int getActionDuration(int i)
    {
        if(def.matchesSubtype(171) || category == 8 && lifeState == 0)
            return 0;
        else
            return GameCore.getActionDuration(i);
    }

    /**
     * Label 6 is the busy step padded to 3 digits, labels 3 and 14 the price of the next action
     * ("0" for other categories), label 15 the absolute balance, plus this building's output while
     * busy. Other ids give null.
     */
    public final String getLabel(int i)
    {
        String s = null;
        switch(i)
        {
        case 6:
            s = GameCore.formatValue(lifeState - 11000, 3);
            break;

        case 3:
        case 14:
            int j = 0;
            StringBuffer stringbuffer = new StringBuffer();
            switch(category)
            {
            case 0:
                j = costAt(26, 27);
                break;

            case 1:
                j = costAt(27, 28);
                break;
            }
            s = stringbuffer.append(j).toString();
            break;

        case 15:
            // Both values are made non-negative before formatting.
            int k = GameCore.balance[1] >= 0 ? GameCore.balance[1] : -GameCore.balance[1];
            int l = getBonusValue() >= 0 ? getBonusValue() : -getBonusValue();
            if(isBusyState(lifeState))
                s = GLLib.formatNumber(k + l, GameCore.numberFormat);
            else
                s = GLLib.formatNumber(k, GameCore.numberFormat);
            break;
        }
        return s;
    }

    /**
     * Enabled only when visible, unblocked, not flagged 0x10 and not disabled (12000); in mode 2
     * it must also be free of events, of a partner in an event and of a task. Which modes apply
     * then depends on the category and subtype.
     */
    @Override
    public final boolean isEnabled()
    {
        boolean flag = false;
        // Subtype 168 is also tappable in mode 1 only while selected itself.
        if(GameCore.isVisible(this) && !isBlocked() && (buildingFlags & 0x10) == 0 && (GameCore.mode != 2 || !isRewardState() && (visitor == null || !visitor.isRewardState()) && targetRef == null) && lifeState != 12000)
            switch(category)
            {
            case 0:
            case 1:
            case 13:
            case 8:
            case 3:
            case 4:
                flag = true;
                break;

            case 2:
                if(GameCore.mode != 4)
                    flag = true;
                break;

            case 5:
                if(def.matchesSubtype(168))
                {
                    if(GameCore.mode == 0 || GameCore.mode == 2 || GameCore.mode == 3 || GameCore.mode == 4 || GameCore.mode == 1 && GameCore.selected == this)
                        flag = true;
                } else
                if(def.matchesSubtype(171))
                {
                    if(GameCore.mode == 0 || GameCore.mode == 9 || GameCore.mode == 2)
                        flag = true;
                } else
                if(def.matchesSubtype(175) || def.matchesSubtype(181))
                {
                    if(GameCore.mode == 0 || GameCore.mode == 9 || GameCore.mode == 2 || GameCore.mode == 3 || GameCore.mode == 1)
                        flag = true;
                } else
                if(def.matchesSubtype(180))
                {
                    if(GameCore.mode == 0 || GameCore.mode == 2 || GameCore.mode == 3 || GameCore.mode == 1)
                        flag = true;
                } else
                if(GameCore.mode == 2 || GameCore.mode == 3 || GameCore.mode == 1)
                    flag = true;
                break;
            }
        return flag;
    }

    /**
     * A blocked building just selects its tile. An idle subtype 168 in mode 0 with no task becomes
     * the selection and switches the cursor mode. Other taps pass a housing-limit check and then
     * act on getTargetState. A subtype-based building event is then reported.
     */
    @Override
    public final void onTap()
    {
        if(isBlocked())
        {
            GameCore.selectTile(tileIndex());
        } else
        {
            // The large condition lets the tap through unless it is a category-2 building in state
            // 1 or a subtype-2 building in state 0, at home, outside an event, whose values[23]
            // would take stock 3 past its limit.
            if(def.matchesSubtype(168) && lifeState == 0 && GameCore.mode == 0 && targetRef == null)
            {
                GameCore.selected = this;
                GameCore.setCursorMode(1, 1);
            } else
            if(!(category == 2 && lifeState == 1) && !(subtype == 2 && lifeState == 0) || !GameCore.isHomeCity() || isRewardState() || GameCore.stock[3] + def.values[23] <= GameCore.stockLimit[3])
            {
                // Producers over capacity show the shortfall dialog (19) with the negated balance.
                if(isProducer() && !isRewardState() && !isCollectable() && GameCore.isOverCapacity(isBusyState(lifeState) ? getBonusValue() : 0))
                {
                    GameCore.setShortfall(1, -GameCore.balance[1]);
                    GameCore.pushLayer(2);
                    GameCore.showDialog(19);
                } else
                if(def.matchesSubtype(171) && GameCore.isVisible(this))
                {
                    GameCore.onBuildingEvent(3, this);
                    handleAction();
                } else
                if(def.matchesSubtype(180))
                {
                    GameCore.playSound(20, false);
                    GameCore.pushLayer(2);
                    GameCore.showDialog(27);
                } else
                {
                    // -2 opens menu 6 at home or sends the player's unit away; -1 always sends the
                    // unit; other codes go to handleMenuAction.
                    int target = getTargetState(null);
                    switch(target)
                    {
                    case -2:
                        if(GameCore.isHomeCity())
                        {
                            GameCore.selected = this;
                            GameCore.setMenu(6);
                        } else
                        {
                            GameCore.player.assignTaskWithMode(this, 0);
                        }
                        break;

                    case -1:
                        GameCore.player.assignTaskWithMode(this, 0);
                        break;

                    default:
                        handleMenuAction(target);
                        break;
                    }
                }
            } else
            {
                // Shortfall is the overflow: stock 8, values[23] = 5 and limit 10 give 3.
                GameCore.setShortfall(0, -(GameCore.stockLimit[3] - GameCore.stock[3] - def.values[23]));
                GameCore.pushLayer(2);
                GameCore.showDialog(19);
            }
            // Reported whatever branch ran above, even when the tap was refused.
            switch(subtype)
            {
            case 0:
            case 1:
                GameCore.onBuildingEvent(19, this);
                break;

            case 3:
                if(category == 1)
                    GameCore.onBuildingEvent(32, this);
                else
                    GameCore.onBuildingEvent(20, this);
                break;

            case 17:
                GameCore.onBuildingEvent(21, this);
                break;
            }
        }
    }

    /**
     * i is the frame's time step, used for animations and for the category-4 countdown.
     */
    @Override
    final void update(int i)
    {
        int k = 0;
        // While this building is being placed or moved, bits 2 and 4 record a valid or invalid
        // spot and are kept mutually exclusive; drawBuilding reads bit 2 for the footprint.
        if((GameCore.mode == 2 || GameCore.mode == 1 || GameCore.mode == 16) && GameCore.selected == this)
        {
            int bit;
            if(GameCore.isValidPlacement(this))
                bit = 2;
            else
                bit = 4;
            buildingFlags |= bit;
            if((bit & 2) != 0 && (buildingFlags & 4) != 0)
                buildingFlags &= ~4;
            else
            if((bit & 4) != 0 && (buildingFlags & 2) != 0)
                buildingFlags &= ~2;
        }
        // Logic runs only on an active tile; elsewhere the popup is held and only animations
        // advance.
        if(GameCore.isTileActive(tileIndex()))
        {
            if(popup != null)
                popup.alignToParent();
            // Previews stop here, after the popup is aligned but before any animation is advanced.
            if((buildingFlags & 1) != 0)
                return;
            if(isRewardState())
            {
                long now = GameCore.timeAfter(0L);
                // Offline, an unset deadline is armed 61 seconds ahead; online, a lapsed event
                // ends with the timeout flag set.
                if(GameCore.offline)
                {
                    if(!GameCore.isTimeSet(timer))
                        timer = GameCore.timeAfter(61000L);
                } else
                if(isNonCommercial() && now >= timer)
                {
                    // The event is not ended while the player's pending action (entry 6 is a
                    // handle) is aimed at this building.
                    if(GameCore.player.pendingAction == null || GameCore.player.pendingAction[6] != handle)
                    {
                        switch(lifeState)
                        {
                        case 13000:
                            GameCore.endEvent(0, this, true);
                            break;

                        case 13002:
                            GameCore.endEvent(1, this, true);
                            break;

                        case 13004:
                            GameCore.endEvent(2, this, true);
                            break;

                        case 13006:
                            GameCore.endEvent(3, this, true);
                            break;
                        }
                        GameCore.playSound(62, false);
                    }
                    // A timed-out event hands back what was claimed (see triggerTimedAction) while
                    // the claim is active and no decay is pending.
                    if(isWaiting())
                        triggerTimedAction();
                }
                if(hasSlot())
                {
                    for(int j = 0; j < GameEntity.slotPool[slot].length; j++)
                        if(GameEntity.slotPool[slot][j] != null)
                            GameEntity.slotPool[slot][j].advanceFrame(i);
                }
                // Events skip the normal animation advance; only the slot frames move.
                return;
            }
            // Timers run only at home, except that housing and population buildings also run
            // elsewhere; disabled buildings (12000) do not run.
            if(lifeState != 12000 && (GameCore.isHomeCity() || category == 4 || category == 5))
                switch(category)
                {
                case 0:
                {
                    long now = GameCore.timeAfter(0L);
                    switch(lifeState)
                    {
                    case 0:
                        if(now >= timer)
                            beginSimple(1);
                        break;

                    case 1:
                        if(now >= timer)
                        {
                            adjustStock(-1);
                            beginSimple(1);
                        }
                        break;
                    }
                    // Claims the harvest stat once the building can work, catching cases that
                    // beginHarvest skipped.
                    if(canWork() && (buildingFlags & 8) == 0)
                    {
                        claimHarvest();
                        buildingFlags |= 8;
                    }
                    break;
                }

                case 1:
                    // Without a worker the deadline keeps moving to a full production time plus a
                    // second from now, so production only counts down while staffed.
                    if(!GameCore.hasWorker(this))
                        timer = GameCore.timeAfter(def.values[25] * 60000) + 1000L;
                    switch(lifeState)
                    {
                    case 1:
                        if(GameCore.timeAfter(0L) >= timer)
                            setProduceState(2);
                        break;
                    }
                    if(canWork() && (buildingFlags & 8) == 0)
                    {
                        payPartial();
                        buildingFlags |= 8;
                    }
                    break;

                case 2:
                {
                    long now = GameCore.timeAfter(0L);
                    switch(lifeState)
                    {
                    case 0:
                    {
                        if(now >= timer)
                        {
                            setTimedState(1);
                            break;
                        }
                        int base = getStatArray(def)[2] - 2;
                        // Picks the growth frame: step 1 is tried first, so the later half wins.
                        // The growth started values[24] minutes before timer, and the time since
                        // its start is compared with step halves of that period.
                        for(int step = 1; step >= 0; step--)
                        {
                            if(now - (timer - def.values[24] * 60000L) > step * def.values[24] * 60000L / 2L)
                            {
                                if(altFrame != base + step)
                                {
                                    setAltFrame(step + base);
                                    drawSelf();
                                }
                                break;
                            }
                        }
                        break;
                    }

                    case 1:
                        if(now >= timer)
                        {
                            drawSelf();
                            beginPhase(2);
                            setTimedState(2);
                        }
                        break;
                    }
                    break;
                }

                case 4:
                    switch(lifeState)
                    {
                    case 1:
                        if(GameCore.isHomeCity() && GameCore.timeAfter(0L) >= timer)
                            setStateSimple(0);
                        break;
                    }
                    // Countdown from finishStage: positive values keep layer 2; once it reaches 0
                    // or less the normal priority is restored.
                    if(data[2] > 0)
                    {
                        data[2] -= i;
                        if(data[2] > 0 && zOrder != 2)
                        {
                            setLayer(2);
                            break;
                        }
                        if(data[2] <= 0)
                        {
                            int priority = getPriority();
                            if(zOrder != priority)
                                setLayer(priority);
                        }
                    }
                    break;

                case 5:
                    if(def.matchesSubtype(168))
                    {
                        // Subtype 168 goes on layer 2 in mode 4 while it has no partner, and
                        // returns to its template layer when not selected outside mode 4.
                        if(GameCore.mode == 4 && visitor == null && zOrder != 2)
                        {
                            setLayer(2);
                            break;
                        }
                        if(GameCore.selected != this && GameCore.mode != 4 && zOrder != def.values[14])
                            setLayer(def.values[14]);
                        break;
                    }
                    if(def.matchesSubtype(175))
                    {
                        if(lifeState == 1 && GameCore.timeAfter(0L) >= timer)
                        {
                            setIdleState(0);
                            tickMarket(false);
                        }
                        break;
                    }
                    if(def.matchesSubtype(180))
                    {
                        // Refreshes only when the event state differs from the one last drawn.
                        if(GameCore.isEventActive() && !rewardReady || !GameCore.isEventActive() && rewardReady)
                            tickMarket(false);
                        break;
                    }
                    if(def.matchesSubtype(181))
                        switch(popup.frame)
                        {
                        case 26:
                            if(GameCore.hasReward(GameCore.currentSlot))
                                tickMarket(false);
                            break;

                        case 27:
                            if(!GameCore.hasReward(GameCore.currentSlot))
                                tickMarket(false);
                            break;
                        }
                    break;

                case 8:
                    switch(lifeState)
                    {
                    case 1:
                        if(GameCore.timeAfter(0L) >= timer)
                            setActionState(2, data[0]);
                        break;
                    }
                    // Charges the factory cost late for buildings that beginBuild could not charge
                    // yet; previews and charged buildings are skipped through mask 9.
                    if(!isBusyState(lifeState) && GameCore.isTileActive(tileIndex()) && (buildingFlags & 9) == 0)
                    {
                        deductCost();
                        buildingFlags |= 8;
                    }
                    break;

                case 13:
                    // Re-applied every frame so the population grant follows canWork.
                    applyTowerState(lifeState);
                    break;
                }
            if(popup != null)
                popup.releaseSelf();
            // The cancel mark from cancelAction lasts until here, the first active update after
            // it.
            if((buildingFlags & 0x1000) != 0)
                buildingFlags &= ~0x1000;
        } else
        if(popup != null)
            popup.holdSelf();
        // Reached after the logic above, or straight away for inactive tiles; events and previews
        // return earlier.
        if(anim != null)
            anim.advanceFrame(i);
        // Slotted buildings are forced to layer 2; others on layer 2 fall back to their priority,
        // except housing, whose countdown manages the layer.
        if(hasSlot())
        {
            for(; k < GameEntity.slotPool[slot].length; k++)
                if(GameEntity.slotPool[slot][k] != null)
                    GameEntity.slotPool[slot][k].advanceFrame(i);

            if(zOrder != 2)
                setLayer(2);
        } else
        if(zOrder == 2 && category != 4)
            setLayer(getPriority());
    }

    /**
     * Restarts the category default through applyAction(10000), which also marks the footprint
     * again.
     */
    private void requestDefaultAction()
    {
        applyAction(10000, false);
    }

    /**
     * -1 when the fee is affordable; otherwise the resource that is short: 7 in mode 9, or 5 when
     * population is enabled.
     */
    private int defaultCancelAction()
    {
        int i = -1;
        if(GameCore.mode == 9)
        {
            if(GameCore.amountOf(7) < getPopCost())
                i = 7;
        } else
        if(GameCore.populationEnabled && GameCore.amountOf(5) < getPopCost())
            i = 5;
        return i;
    }

    /**
     * Each task costs 1 by default. Among buildings that are not busy, not in an event and not
     * collectable, category 3, category-5 subtypes 171, 168, 181 and 180, and factories outside
     * state 2 are free.
     */
    public final int getPopCost()
    {
        int i = 1;
        if(!isBusyState(lifeState) && !isRewardState() && !isCollectable())
            switch(category)
            {
            case 3:
                i = 0;
                break;

            case 5:
                if(!def.matchesSubtype(171) && !def.matchesSubtype(168) && !def.matchesSubtype(181))
                {
                    if(def.matchesSubtype(180))
                        i = 0;
                } else
                {
                    i = 0;
                }
                break;

            case 8:
                if(lifeState != 2)
                    i = 0;
                break;
            }
        return i;
    }

    public final int getIconIndex()
    {
        int i;
        switch(subtype)
        {
        default:
            i = -100;
            break;

        case 0:
        case 3:
            i = 11;
            break;

        case 1:
            i = 28;
            break;
        }
        return i;
    }

    /**
     * Event begin codes have fixed icons; busy or collectable buildings show 7; other cases fall
     * back to 0 unless the category's state maps to an icon.
     */
    public final int getActionIcon()
    {
        int i;
        switch(lifeState)
        {
        case 13000:
            i = 60;
            break;

        case 13002:
            i = 87;
            break;

        case 13004:
            i = -10;
            break;

        case 13006:
            i = -9;
            break;

        default:
            if(isBusyState(lifeState) || isCollectable())
            {
                i = 7;
                break;
            }
            i = 0;
            switch(category)
            {
            default:
                break;

            case 0:
                switch(lifeState)
                {
                default:
                    break;

                case 0:
                    if(!GameCore.isHomeCity())
                        i = 2;
                    break;

                case 1:
                    i = 9;
                    break;

                case 2:
                    i = 56;
                    break;
                }
                break;

            case 1:
                switch(lifeState)
                {
                case 0:
                    i = 9;
                    break;

                case 2:
                    i = 8;
                    break;

                case 3:
                    i = 56;
                    break;

                case 1:
                    if(!GameCore.isHomeCity())
                        i = 2;
                    break;
                }
                break;

            case 2:
                switch(lifeState)
                {
                default:
                    break;

                case 0:
                    if(!GameCore.isHomeCity())
                        i = 2;
                    break;

                case 1:
                case 2:
                    i = 6;
                    break;
                }
                break;

            case 3:
                i = def.matchesSubtype(1293) ? 86 : 0;
                break;

            case 8:
                switch(lifeState)
                {
                case 0:
                    i = 62;
                    break;

                case 2:
                    i = 63;
                    break;

                case 3:
                    i = 56;
                    break;

                case 1:
                    if(!GameCore.isHomeCity())
                        i = 2;
                    break;
                }
                break;

            case 13:
                switch(lifeState)
                {
                default:
                    i = 0;
                    break;

                case 1:
                    i = 56;
                    break;
                }
                break;

            case 4:
                switch(lifeState)
                {
                case 0:
                    switch(subtype)
                    {
                    case 13:
                        i = 10;
                        break;

                    case 2:
                        i = 31;
                        break;

                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        i = 5;
                        break;

                    case 18:
                        i = 59;
                        break;
                    }
                    break;

                case 1:
                    if(!GameCore.isHomeCity())
                        i = 2;
                    break;
                }
                break;

            case 5:
                if(def.matchesSubtype(168))
                {
                    if(lifeState == 0)
                    {
                        i = 28;
                        break;
                    }
                    if(lifeState == 2)
                    {
                        i = 6;
                        break;
                    }
                }
                i = def.matchesSubtype(175) ? 20 : def.matchesSubtype(181) ? 85 : 0;
                break;
            }
            break;
        }
        return i;
    }

    /**
     * One bit per subtype, so subtypes 0 to 31 map to distinct bits.
     */
    final int getDirectionBit()
    {
        return 1 << subtype;
    }

    /**
     * values[4] is the still frame also used by applyDefaultPos.
     */
    private void resetToDefault()
    {
        setAltFrame(def.values[4]);
        buildSprites();
    }

    /**
     * Only query 14 on a harvest building has a limit, 46 minus its stock; -1 means none.
     */
    public final int getSlotLimit(int i)
    {
        int j = -1;
        switch(i)
        {
        case 14:
            if(category == 0)
                j = 46 - getStockLevel();
            break;
        }
        return j;
    }

    /**
     * Sets link bits with each group member without redrawing neighbours; each pair is visited
     * from both sides, so the bits end up set on both.
     */
    static void refreshAllA()
    {
        for(int i = 0; i < GameCore.groupA.length; i++)
        {
            Building building = GameCore.groupA[i];
            if(building != null)
                building.linkAdjacentA(true, false);
        }

    }

    static void refreshAllB()
    {
        for(int i = 0; i < GameCore.groupB.length; i++)
        {
            Building building = GameCore.groupB[i];
            if(building != null)
                building.linkAdjacentB(true, false);
        }

    }

    static void refreshAllC()
    {
        for(int i = 0; i < GameCore.groupC.length; i++)
        {
            Building building = GameCore.groupC[i];
            if(building != null)
                building.linkAdjacentC(true, false);
        }

    }

    /**
     * Tile rectangles overlap only with strict inequalities, so touching edges do not count.
     * Example: own column 5 and width 2 cover 5 to 6; a box starting at column 7 does not overlap.
     */
    final boolean overlapsTiles(int col, int row, int w, int h)
    {
        int ownCol = GameCore.tileX(x, y);
        int ownRow = GameCore.tileY(x, y);
        int ownW = def.values[13];
        int ownH = def.values[12];
        if(ownCol + ownW > col && col + w > ownCol && ownRow + ownH > row && row + h > ownRow)
            return true;
        else
            return false;
    }

    /**
     * Link bits live in data[1]; the A, B and C setters are the same operation, kept apart per
     * link group.
     */
    private void setSlotA(int i)
    {
        data[1] |= 1 << i;
    }

    private void clearSlotA(int i)
    {
        data[1] &= ~(1 << i);
    }

    private void setSlotB(int i)
    {
        data[1] |= 1 << i;
    }

    private void clearSlotB(int i)
    {
        data[1] &= ~(1 << i);
    }

    private void setSlotC(int i)
    {
        data[1] |= 1 << i;
    }

    private void clearSlotC(int i)
    {
        data[1] &= ~(1 << i);
    }

    /**
     * Frame is the template's base frame plus the four direction bits; for example base 10 with
     * bits 0 and 1 gives 13.
     */
    private static int linkedFrame(UnitTemplate unittemplate, int i)
    {
        return unittemplate.values[4] + (i & 0xf);
    }

    /**
     * Links pieces in groupA up, right, down and left. A neighbour counts only when its tile is
     * offset by exactly this building's footprint, so only equal-sized pieces line up. Bit 0 is
     * the row above, 1 the next column, 2 the row below, 3 the column before; the neighbour gets
     * the opposite bit. flag sets bits and false clears them.
     */
    private void linkAdjacentA(boolean flag, boolean flag1)
    {
        int i = GameCore.tileX(x, y);
        int j = GameCore.tileY(x, y);
        int k = def.values[13];
        int l = def.values[12];
        Building neighbors[] = new Building[8];
        for(int m = 0; m < GameCore.groupA.length; m++)
        {
            if(GameCore.groupA[m] != null && GameCore.groupA[m] != this)
            {
                Building building = GameCore.groupA[m];
                int bx = GameCore.tileX(building.x, building.y);
                int by = GameCore.tileY(building.x, building.y);
                if(i == bx && j - l == by)
                {
                    neighbors[0] = building;
                    if(flag)
                    {
                        setSlotA(0);
                        building.setSlotA(2);
                    } else
                    {
                        clearSlotA(0);
                        building.clearSlotA(2);
                    }
                } else
                if(i == bx && j + l == by)
                {
                    neighbors[2] = building;
                    if(flag)
                    {
                        setSlotA(2);
                        building.setSlotA(0);
                    } else
                    {
                        clearSlotA(2);
                        building.clearSlotA(0);
                    }
                } else
                if(j == by && i - k == bx)
                {
                    neighbors[3] = building;
                    if(flag)
                    {
                        setSlotA(3);
                        building.setSlotA(1);
                    } else
                    {
                        clearSlotA(3);
                        building.clearSlotA(1);
                    }
                } else
                if(j == by && i + k == bx)
                {
                    neighbors[1] = building;
                    if(flag)
                    {
                        setSlotA(1);
                        building.setSlotA(3);
                    } else
                    {
                        clearSlotA(1);
                        building.clearSlotA(3);
                    }
                }
            }
        }
        // The low four bits give one of 16 frames; bits 0 and 1 together select frame 3.
        setAltFrame((data[1] & 0xf) + 0);
        drawSelf();
        // flag1 also redraws the neighbours whose bits changed here.
        if(flag1)
        {
            if(neighbors[0] != null)
            {
                neighbors[0].setAltFrame((neighbors[0].data[1] & 0xf) + 0);
                neighbors[0].drawSelf();
            }
            if(neighbors[2] != null)
            {
                neighbors[2].setAltFrame((neighbors[2].data[1] & 0xf) + 0);
                neighbors[2].drawSelf();
            }
            if(neighbors[1] != null)
            {
                neighbors[1].setAltFrame((neighbors[1].data[1] & 0xf) + 0);
                neighbors[1].drawSelf();
            }
            if(neighbors[3] != null)
            {
                neighbors[3].setAltFrame((neighbors[3].data[1] & 0xf) + 0);
                neighbors[3].drawSelf();
            }
        }
    }

    /**
     * Same as linkAdjacentA with diagonals: bit 4 (next column, row above) pairs with 6 (column
     * before, row below) and 5 (next column, row below) with 7, giving a frame from the low 8
     * bits.
     */
    private void linkAdjacentB(boolean flag, boolean flag1)
    {
        int i = GameCore.tileX(x, y);
        int j = GameCore.tileY(x, y);
        int k = def.values[13];
        int l = def.values[12];
        Building neighbors[] = new Building[8];
        for(int m = 0; m < GameCore.groupB.length; m++)
        {
            if(GameCore.groupB[m] != null && GameCore.groupB[m] != this)
            {
                Building building = GameCore.groupB[m];
                int bx = GameCore.tileX(building.x, building.y);
                int by = GameCore.tileY(building.x, building.y);
                if(i == bx && j - l == by)
                {
                    neighbors[0] = building;
                    if(flag)
                    {
                        setSlotB(0);
                        building.setSlotB(2);
                    } else
                    {
                        clearSlotB(0);
                        building.clearSlotB(2);
                    }
                } else
                if(i == bx && j + l == by)
                {
                    neighbors[2] = building;
                    if(flag)
                    {
                        setSlotB(2);
                        building.setSlotB(0);
                    } else
                    {
                        clearSlotB(2);
                        building.clearSlotB(0);
                    }
                } else
                if(j == by && i - k == bx)
                {
                    neighbors[3] = building;
                    if(flag)
                    {
                        setSlotB(3);
                        building.setSlotB(1);
                    } else
                    {
                        clearSlotB(3);
                        building.clearSlotB(1);
                    }
                } else
                if(j == by && i + k == bx)
                {
                    neighbors[1] = building;
                    if(flag)
                    {
                        setSlotB(1);
                        building.setSlotB(3);
                    } else
                    {
                        clearSlotB(1);
                        building.clearSlotB(3);
                    }
                } else
                if(i + k == bx && j - l == by)
                {
                    neighbors[4] = building;
                    if(flag)
                    {
                        setSlotB(4);
                        building.setSlotB(6);
                    } else
                    {
                        clearSlotB(4);
                        building.clearSlotB(6);
                    }
                } else
                if(i + k == bx && j + l == by)
                {
                    neighbors[5] = building;
                    if(flag)
                    {
                        setSlotB(5);
                        building.setSlotB(7);
                    } else
                    {
                        clearSlotB(5);
                        building.clearSlotB(7);
                    }
                } else
                if(i - k == bx && j + l == by)
                {
                    neighbors[6] = building;
                    if(flag)
                    {
                        setSlotB(6);
                        building.setSlotB(4);
                    } else
                    {
                        clearSlotB(6);
                        building.clearSlotB(4);
                    }
                } else
                if(i - k == bx && j - l == by)
                {
                    neighbors[7] = building;
                    if(flag)
                    {
                        setSlotB(7);
                        building.setSlotB(5);
                    } else
                    {
                        clearSlotB(7);
                        building.clearSlotB(5);
                    }
                }
            }
        }
        int mask = data[1] & 0xff;
        if(mask >= 0)
        {
            setAltFrame(mask);
            drawSelf();
        }
        if(flag1)
        {
            if(neighbors[0] != null)
            {
                neighbors[0].setAltFrame(neighbors[0].data[1] & 0xff);
                neighbors[0].drawSelf();
            }
            if(neighbors[2] != null)
            {
                neighbors[2].setAltFrame(neighbors[2].data[1] & 0xff);
                neighbors[2].drawSelf();
            }
            if(neighbors[1] != null)
            {
                neighbors[1].setAltFrame(neighbors[1].data[1] & 0xff);
                neighbors[1].drawSelf();
            }
            if(neighbors[3] != null)
            {
                neighbors[3].setAltFrame(neighbors[3].data[1] & 0xff);
                neighbors[3].drawSelf();
            }
            if(neighbors[4] != null)
            {
                neighbors[4].setAltFrame(neighbors[4].data[1] & 0xff);
                neighbors[4].drawSelf();
            }
            if(neighbors[7] != null)
            {
                neighbors[7].setAltFrame(neighbors[7].data[1] & 0xff);
                neighbors[7].drawSelf();
            }
            if(neighbors[5] != null)
            {
                neighbors[5].setAltFrame(neighbors[5].data[1] & 0xff);
                neighbors[5].drawSelf();
            }
            if(neighbors[6] != null)
            {
                neighbors[6].setAltFrame(neighbors[6].data[1] & 0xff);
                neighbors[6].drawSelf();
            }
        }
    }

    /**
     * Same four-direction linking, but only between buildings with the very same template, and
     * frames are offset by values[4] through linkedFrame.
     */
    private void linkAdjacentC(boolean flag, boolean flag1)
    {
        int i = GameCore.tileX(x, y);
        int j = GameCore.tileY(x, y);
        int k = def.values[13];
        int l = def.values[12];
        Building neighbors[] = new Building[8];
        for(int m = 0; m < GameCore.groupC.length; m++)
        {
            if(GameCore.groupC[m] != null && GameCore.groupC[m] != this && GameCore.groupC[m].def == def)
            {
                Building building = GameCore.groupC[m];
                int bx = GameCore.tileX(building.x, building.y);
                int by = GameCore.tileY(building.x, building.y);
                if(i == bx && j - l == by)
                {
                    neighbors[0] = building;
                    if(flag)
                    {
                        setSlotC(0);
                        building.setSlotC(2);
                    } else
                    {
                        clearSlotC(0);
                        building.clearSlotC(2);
                    }
                } else
                if(i == bx && j + l == by)
                {
                    neighbors[2] = building;
                    if(flag)
                    {
                        setSlotC(2);
                        building.setSlotC(0);
                    } else
                    {
                        clearSlotC(2);
                        building.clearSlotC(0);
                    }
                } else
                if(j == by && i - k == bx)
                {
                    neighbors[3] = building;
                    if(flag)
                    {
                        setSlotC(3);
                        building.setSlotC(1);
                    } else
                    {
                        clearSlotC(3);
                        building.clearSlotC(1);
                    }
                } else
                if(j == by && i + k == bx)
                {
                    neighbors[1] = building;
                    if(flag)
                    {
                        setSlotC(1);
                        building.setSlotC(3);
                    } else
                    {
                        clearSlotC(1);
                        building.clearSlotC(3);
                    }
                }
            }
        }
        setAltFrame(linkedFrame(def, data[1]));
        drawSelf();
        if(flag1)
        {
            if(neighbors[0] != null)
            {
                neighbors[0].setAltFrame(linkedFrame(neighbors[0].def, neighbors[0].data[1]));
                neighbors[0].drawSelf();
            }
            if(neighbors[2] != null)
            {
                neighbors[2].setAltFrame(linkedFrame(neighbors[2].def, neighbors[2].data[1]));
                neighbors[2].drawSelf();
            }
            if(neighbors[1] != null)
            {
                neighbors[1].setAltFrame(linkedFrame(neighbors[1].def, neighbors[1].data[1]));
                neighbors[1].drawSelf();
            }
            if(neighbors[3] != null)
            {
                neighbors[3].setAltFrame(linkedFrame(neighbors[3].def, neighbors[3].data[1]));
                neighbors[3].drawSelf();
            }
        }
    }

    /**
     * Buildings around this one, found with filter 8.
     */
    public final Building[] getNeighbors()
    {
        return unitsInRange(x, y, 8);
    }

    /**
     * Sets link bits with neighbours and redraws them. Category 3 then refreshes production
     * bonuses around the cursor and around itself; a production building recomputes its own bonus;
     * the layer follows the new priority.
     */
    public final void relinkAndRefresh()
    {
        if(def.matchesSubtype(167))
            linkAdjacentA(true, true);
        else
        if(def.matchesSubtype(175))
            linkAdjacentB(true, true);
        else
        if(def.matchesAnySubtype(workerDefIds))
            linkAdjacentC(true, true);
        if(category == 3)
        {
            refreshNeighbors(GameCore.cursorX, GameCore.cursorY);
            refreshNeighborsHere();
        } else
        if(isFarmType())
            refreshStash();
        setLayer(getPriority());
    }

    /**
     * Clears this building's link bits and the reciprocal bits of its neighbours, then redraws
     * both.
     */
    public final void linkNeighborsOnPlace()
    {
        if(def.matchesSubtype(167))
            linkAdjacentA(false, true);
        else
        if(def.matchesSubtype(175))
            linkAdjacentB(false, true);
        else
        if(def.matchesAnySubtype(workerDefIds))
            linkAdjacentC(false, true);
    }

    /**
     * Returns null when GameCore has no template for the given type and subtype; the same holds
     * for the other two finders below.
     */
    public static Building createFromDef(int id, int posX, int posY, int type, int subtype, int initialState)
    {
        UnitTemplate template = GameCore.getTemplate(type, subtype);
        return template != null ? create(id, posX, posY, template, initialState, false) : null;
    }

    public static Building createFromAltDef(int id, int posX, int posY, int type, int kind, int initialState)
    {
        UnitTemplate template = GameCore.findAltDef(type, kind);
        return template != null ? create(id, posX, posY, template, initialState, false) : null;
    }

    public static Building createFromCatalog(int id, int posX, int posY, int templateId, int initialState)
    {
        UnitTemplate template = GameCore.catalogDef(templateId);
        return template != null ? create(id, posX, posY, template, initialState, false) : null;
    }

    /**
     * preview true builds a placement preview (bit 1), which claims no stats and runs no update
     * logic.
     */
    public static Building create(int id, int posX, int posY, UnitTemplate template, int initialState, boolean preview)
    {
        return new Building(id, posX, posY, template, initialState, preview);
    }

    /**
     * 0 for templates whose layer value is 0, 1 otherwise.
     */
    static int layerFlag(Building building)
    {
        return building.def.values[14] == 0 ? 0 : 1;
    }

    private void refreshNeighborsHere()
    {
        refreshNeighbors(x, y);
    }

    /**
     * Recomputes the neighbour bonus of every production building near the given point; nothing
     * happens when none is found.
     */
    private void refreshNeighbors(int i, int j)
    {
        Building abuilding[] = unitsInRange(i, j, 8);
        int k = 0;
        do
        {
            if(abuilding == null || k >= abuilding.length)
                break;
            if(abuilding[k].isFarmType())
                abuilding[k].refreshStash();
            k++;
        } while(true);
    }

    /**
     * Only when data exists; the sum becomes the production bonus percent used by onTaskDone.
     */
    private void refreshStash()
    {
        if(data != null)
            data[1] = sumNeighborValue();
    }

    /**
     * Rows of 8: capacity 20 gives 3 rows.
     */
    final int getCapacityRows()
    {
        return (int)Math.ceil((double)getMaxCapacity() / 8D);
    }

    /**
     * Adds values[22] of each building found with this filter; that is the percent added to
     * production output.
     */
    public final int sumNeighborValue()
    {
        Building abuilding[] = unitsInRange(x, y, 0x1400000);
        int sum = 0;
        for(int i = 0; abuilding != null && i < abuilding.length; i++)
            sum += abuilding[i].def.values[22];
        return sum;
    }

    /**
     * Collectables have pending rewards when values[18] is positive; at busy step 11000, when any
     * of the three extra values is 0 or more; otherwise none.
     */
    public final boolean hasPendingRewards()
    {
        boolean flag = true;
        if(isCollectable())
            flag = def.values[18] > 0;
        else
        if(lifeState != 11000)
        {
            flag = false;
        } else
        {
            for(int i = 0; i < 3; i++)
                if(def.getExtraValue(i) >= 0)
                    return flag;

            flag = false;
        }
        return flag;
    }

    /**
     * Pauses a producer the moment it goes over capacity and resumes when it no longer is. The
     * deadline moves by the paused span: paused at 1000 and resumed at 5000 adds 4000 to timer.
     */
    final void updateTimerFlag()
    {
        int i = 0;
        if(isProducer())
            if(pausedElapsed == 0L)
            {
                if(!isRewardState() && !isCollectable() && GameCore.isOverCapacity(isBusyState(lifeState) ? getBonusValue() : i))
                {
                    pausedElapsed = GameCore.timeAfter(0L);
                    updateState(true);
                }
            } else
            if(!isRewardState() && !isCollectable() && !GameCore.isOverCapacity(isBusyState(lifeState) ? getBonusValue() : i))
            {
                timer = (GameCore.timeAfter(0L) - pausedElapsed) + timer;
                pausedElapsed = 0L;
                updateState(true);
            }
    }

    /**
     * Factory cost on stat 1; triggerTimedAction adds the same values[22] back.
     */
    private void deductCost()
    {
        GameCore.addStat(1, -def.values[22]);
    }

    /**
     * A building works only on an active tile while it is not busy, in an event or collectable.
     */
    public final boolean canWork()
    {
        return !isBusyState(lifeState) && GameCore.isTileActive(tileIndex()) && !isRewardState() && !isCollectable();
    }

    public final boolean isTileFree()
    {
        return GameCore.isTileActive(tileIndex());
    }

    private int tileIndex()
    {
        return GameCore.tileIndexAt(x, y);
    }

    /**
     * Stock exists only for harvest buildings with data; others report 0.
     */
    public final int getStockLevel()
    {
        return category != 0 || data == null ? 0 : data[2];
    }

    /**
     * Builds a 2-by-2 reward group: row 0 is the marker (8 in mode 9, 2 for the player, -1
     * otherwise) with count 1, and row 1 is resource i with amount j.
     */
    private void collect(int i, int j)
    {
        boolean flag = false;
        int dims[] = {
            2, 2
        };
        int rewards[][] = (int[][])Array.newInstance(Integer.TYPE, dims);
        if(GameCore.mode == 9)
            rewards[0][0] = 8;
        else
        if(GameCore.unitOf(targetRef) == GameCore.player)
            rewards[0][0] = 2;
        else
            rewards[0][0] = -1;
        rewards[0][1] = 1;
        // The amount is capped at the space left: capacity 100 holding 90 turns 25 into 10. With
        // no space row 1 stays zeros.
        if(j >= GameCore.capacityOf(i) - GameCore.amountOf(i))
            j = GameCore.capacityOf(i) - GameCore.amountOf(i);
        if(j > 0)
        {
            rewards[1][0] = i;
            rewards[1][1] = j;
        }
        int k = 0;
        if(GameCore.bonusEnabled)
        {
            UnitTemplate unittemplate = def;
            if(unittemplate.type == 1)
            {
                int l = unittemplate.values[25];
                // Extra count by production time in minutes: at least 720 (12 hours) gives 7, at
                // least 60 (an hour) gives 5, otherwise 3. Only category-1 templates get extras.
                if(l >= 720)
                    k = 7;
                else
                if(l >= 60)
                    k = 5;
                else
                    k = 3;
            }
        }
        // Non-player collectors, or collections away from home, get the resource directly and no
        // extras.
        if(GameCore.unitOf(targetRef) != GameCore.player || !GameCore.isHomeCity())
        {
            GameCore.grantResource(i, j);
            k = 0;
        }
        // The fourth argument is true outside mode 9 and false in it.
        GameEntity.spawnGroupWithExtras(this, rewards, true, GameCore.mode != 9 ? true : flag, k);
    }

    /**
     * True while a claim is active and no decay is pending.
     */
    public final boolean isWaiting()
    {
        return (buildingFlags & 8) != 0 && (buildingFlags & 0x100) == 0;
    }

    /**
     * Undoes the category's claim: harvest is refunded, production gets back values[29] and
     * factories values[22] on stat 1 with floating text, and population is returned.
     */
    public final void triggerTimedAction()
    {
        switch(category)
        {
        case 0:
            refundHarvest();
            break;

        case 1:
            int i = def.values[29];
            GameCore.addStat(1, i);
            GameEntity.createPlain(x, y + 10, 18448, i, GameCore.fontIndex(0), 0, 3, -30);
            break;

        case 8:
            int j = def.values[22];
            GameCore.addStat(1, j);
            GameEntity.createPlain(x, y + 10, 18448, j, GameCore.fontIndex(0), 0, 3, -30);
            break;

        case 13:
            refundCost();
            break;
        }
    }

    /**
     * Only templates GameCore treats as special count, and only with one of the listed subtypes or
     * template values.
     */
    public final boolean isDecorationLike()
    {
        return GameCore.isSpecialDef(def) && (def.matchesSubtype(168) || def.matchesSubtype(175) || def.matchesSubtype(167) || def.values[7] == 6 || def.values[1] == 2 || def.values[1] == 6 || def.values[1] == 24 || def.values[1] == 22);
    }

    public final boolean isFarmType()
    {
        boolean flag;
        switch(category)
        {
        case 1:
            flag = true;
            break;

        default:
            flag = false;
            break;
        }
        return flag;
    }

    /**
     * Subtypes 13 to 18 never allow it; 12 only for subtypes 167 and 175; 6 unless 171 or 180. Any
     * other subtype allows it unless busy, in an event or a factory crafting.
     */
    public final boolean canSpawnHere()
    {
        boolean flag;
        switch(subtype)
        {
        case 12:
            flag = def.matchesSubtype(167) || def.matchesSubtype(175);
            break;

        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
            flag = false;
            break;

        case 6:
            flag = !def.matchesSubtype(171) && !def.matchesSubtype(180);
            break;

        default:
            flag = true;
            if(isBusyState(lifeState) || isRewardState())
                flag = false;
            else
                switch(category)
                {
                case 8:
                    if(lifeState == 1)
                        flag = false;
                    break;

                default:
                    flag = true;
                    break;
                }
            break;
        }
        return flag;
    }

    public final void setVisitor(Building building)
    {
        visitor = building;
    }

    public final void tickSpecial()
    {
        switch(category)
        {
        case 4:
            switch(subtype)
            {
            case 13:
                resetToDefault();
                break;
            }
            break;
        }
    }

    /**
     * Event end codes are always collectable; otherwise each category has one ready state (0 and 4
     * use 2, 1 and 8 use 3, 13 uses 1) and other categories never are.
     */
    public final boolean isCollectable()
    {
        boolean flag = true;
        boolean flag1 = false;
        switch(lifeState)
        {
        case 13001:
        case 13003:
        case 13005:
        case 13007:
            flag1 = true;
            break;
        }
        if(!flag1)
            switch(category)
            {
            default:
                flag = false;
                break;

            case 0:
                if(lifeState != 2)
                    flag = false;
                break;

            case 13:
                if(lifeState != 1)
                    flag = false;
                break;

            case 8:
                if(lifeState != 3)
                    flag = false;
                break;

            case 4:
                if(lifeState != 2)
                    flag = false;
                break;

            case 1:
                if(lifeState != 3)
                    flag = false;
                break;
            }
        return flag;
    }

    /**
     * Grants the three extra rewards with counts values[15] to values[17]; template 1053 instead
     * deducts that count from resource 4, and missing templates are skipped.
     */
    public final void applyRewards()
    {
        for(int i = 0; i < 3; i++)
        {
            UnitTemplate unittemplate = GameCore.getTemplate(12, def.getExtraValue(i));
            int j = def.values[i + 15];
            if(unittemplate != null)
                if(unittemplate.matchesSubtype(1053))
                    GameCore.addResource(4, -j);
                else
                    GameCore.addItem(unittemplate, j);
        }

    }

    /**
     * Draws the footprint while the building is being moved, then slot borders behind the sprite
     * (entry 1), the sprite, and borders in front (entry 0). flag marks a preview draw, which
     * skips the footprint and highlight.
     */
    public final void drawBuilding(boolean flag)
    {
        if(!flag && (GameCore.mode == 2 || GameCore.mode == 1 || GameCore.mode == 16) && GameCore.selected == this)
            drawFootprint((buildingFlags & 2) != 0);
        int effect;
        // Highlight effect 12 is switched on for the selection and switched off again at the end.
        if((GameCore.selected == this && (buildingFlags & 1) != 0 || GameCore.mode == 2 && GameCore.selected == this) && !flag)
        {
            GLLib.enableEffect(12);
            GLLib.effectParams[12][1] = 150;
            effect = 1;
        } else
        {
            effect = 0;
        }
        // Each tile step is half of a 72-by-36 diamond: width 3 draws at offsets (0,0), (36,18)
        // and (72,36); the other side uses transform 2, which is reset to 0 afterwards.
        if(hasSlot())
        {
            int i = def.values[13];
            int j = def.values[12];
            if(slot >= 0 && GameEntity.slotPool[slot] != null)
            {
                for(int k = 0; k < i && GameEntity.slotPool[slot][1] != null; k++)
                {
                    LevelRenderer border = GameEntity.slotPool[slot][1];
                    int px = screenX + k * 72 / 2;
                    int py = screenY + k * 36 / 2;
                    border.offsetX = px;
                    border.offsetY = py;
                    GameEntity.slotPool[slot][1].render();
                }
                GameEntity.slotPool[slot][1].setTransform(2);
                for(int k = 0; k < j && GameEntity.slotPool[slot][1] != null; k++)
                {
                    LevelRenderer border = GameEntity.slotPool[slot][1];
                    int px = screenX - k * 72 / 2;
                    int py = screenY + k * 36 / 2;
                    border.offsetX = px;
                    border.offsetY = py;
                    GameEntity.slotPool[slot][1].render();
                }
                GameEntity.slotPool[slot][1].setTransform(0);
            }
        }
        switch(category)
        {
        case 5:
            if(def.matchesSubtype(168))
            {
                if(GameCore.mode == 2 && GameCore.selected != null && visitor == GameCore.selected)
                    break;
                drawSprite(flag, 0, 0);
                if(GameCore.mode == 4 && visitor == null)
                    drawFootprint(true);
                break;
            }
            if(def.matchesSubtype(180))
                drawExtras();
            // fall through

        case 0:
        case 1:
        case 2:
        case 3:
        case 8:
        case 13:
            drawSprite(flag, 0, 0);
            break;

        case 4:
            drawSprite(flag, 0, 0);
            // Housing draws data[0] over data[1] above the sprite while the countdown runs and
            // data[1] is above 1.
            if(data[1] > 1 && data[2] > 0)
            {
                SpriteFont sprite;
                if(anim == null)
                {
                    if(spriteIndex >= 0)
                        sprite = GameCore.sprites[spriteIndex];
                    else
                        sprite = null;
                } else
                {
                    sprite = anim.sprite;
                }
                int frameIndex;
                if(anim == null && sprite != null)
                {
                    frameIndex = altFrame;
                } else
                if(anim != null)
                {
                    int animIndex = anim.sequenceId;
                    frameIndex = sprite.getFrameId(animIndex == -1 ? 0 : animIndex, 0);
                } else
                {
                    frameIndex = -1;
                }
                // The text's y position comes from the top of the frame currently shown, animated
                // or still.
                int top = GameCore.sprites[spriteIndex].getFrameTop(frameIndex);
                int textY = screenY + top;
                GameCore.sprites[GameCore.fontIndex(0)].setPage(0);
                GameCore.sprites[GameCore.fontIndex(0)].drawString(GLLib.graphics, GameCore.formatValue(data[0], data[1]), screenX, textY, 33);
            }
            break;
        }
        if(hasSlot())
        {
            int i = def.values[13];
            int j = def.values[12];
            if(slot >= 0 && GameEntity.slotPool[slot] != null)
            {
                // Front borders start from the footprint's far corner and step back toward the
                // sprite.
                int originX = (i - j) * 72 / 2 + screenX;
                int originY = (i + j - 2) * 36 / 2 + screenY;
                for(int k = 0; k < i && GameEntity.slotPool[slot][0] != null; k++)
                {
                    LevelRenderer border = GameEntity.slotPool[slot][0];
                    int px = originX - k * 72 / 2;
                    int py = originY - k * 36 / 2;
                    border.offsetX = px;
                    border.offsetY = py;
                    GameEntity.slotPool[slot][0].render();
                }
                GameEntity.slotPool[slot][0].setTransform(2);
                for(int k = 0; k < j && GameEntity.slotPool[slot][0] != null; k++)
                {
                    LevelRenderer border = GameEntity.slotPool[slot][0];
                    int px = k * 72 / 2 + originX;
                    int py = originY - k * 36 / 2;
                    border.offsetX = px;
                    border.offsetY = py;
                    GameEntity.slotPool[slot][0].render();
                }
                GameEntity.slotPool[slot][0].setTransform(0);
            }
        }
        if(effect != 0)
            GLLib.disableEffect(12);
    }

    /**
     * Building 180 has nothing drawn under its sprite here.
     */
    private void drawExtras()
    {
    }

    /**
     * Preview (flag) drawing uses world coordinates; normal drawing goes through drawLabel.
     */
    private void drawSprite(boolean flag, int i, int j)
    {
        // The sprite's page is set to the building's tint before either path draws.
        if(GameCore.sprites[spriteIndex] != null)
            GameCore.sprites[spriteIndex].setPage(tint);
        if(anim != null && frame >= 0)
        {
            if(!flag)
            {
                LevelRenderer player = anim;
                int px = screenX;
                int py = screenY;
                player.offsetX = px;
                player.offsetY = py;
                anim.render();
            }
        } else
        if(spriteIndex >= 0)
        {
            if(flag)
            {
                SpriteFont sprite = GameCore.sprites[spriteIndex];
                int frameIndex = altFrame;
                int px = x;
                int py = y;
                if(sprite != null)
                    LevelRenderer.drawFrame(sprite, frameIndex, px, py, 0);
            } else
            {
                GameEntity.drawLabel(GameCore.sprites[spriteIndex], altFrame, x, y, 0);
            }
        }
    }

    /**
     * category 3 also fills the area; the outline uses the first color passed for a valid spot and
     * the other otherwise.
     */
    private void drawFootprint(boolean flag)
    {
        int i = 65280;
        int j = def.values[13];
        int k = def.values[12];
        if(category == 3)
        {
            int fill = flag ? 65280 : 16711680;
            GameCore.fillArea(x, y, j, k, fill);
        }
        int outline = !flag ? 16711680 : i;
        GameCore.outlineArea(x, y, j, k, outline);
    }

    /**
     * Chooses the area mark bits: 2 by default. Without flag 0 and with no overlay, subtype 167
     * and subtypes 14 and 15 use 1. Otherwise 14 to 16 mark nothing, 167 uses 1 and subtype 13
     * adds 0x20, giving 0x22.
     */
    final void refreshLinks(boolean flag)
    {
        int i = 2;
        UnitTemplate unittemplate = def;
        int j = subtype;
        if(!GameCore.isFlagSet(0) && !GameCore.isOverlayActive())
        {
            if(unittemplate.matchesSubtype(167) || j == 14 || j == 15)
                i = 1;
        } else
        {
            if(j == 14 || j == 15 || j == 16)
                i = 0;
            if(unittemplate.matchesSubtype(167))
                i = 1;
            if(j == 13)
                i |= 0x20;
        }
        // flag marks the footprint and false unmarks it with the same bits, so the two calls must
        // see the same subtype and mode.
        if(i != 0)
        {
            int k = def.values[12];
            int l = def.values[13];
            if(flag)
                GameCore.markArea(GameCore.tileX(x, y), GameCore.tileY(x, y), l, k, i);
            else
                GameCore.unmarkArea(GameCore.tileX(x, y), GameCore.tileY(x, y), l, k, i);
        }
    }

}
