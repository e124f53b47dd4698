package com.jalrorel.game.revival2;

import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Turn, battle and message handling on the map board: which player acts, queued map effects,
 * attack animations and the per-turn update of relations between players. All state is static, so
 * only one battle runs at a time.
 */
final class BattleController extends MapBoard
{
    static Unit activeUnit;
    static byte currentPlayer3;
    static boolean autoPlanPending;
    static boolean autoAttackActive;
    static boolean cleanupPending;
    static boolean finished;
    static boolean autoPlay;
    public static byte loadedCount;
    private static Unit attacker;
    private static Unit defender;
    private static int animationTimer;
    public static int frameCounter;
    static boolean finalWave;
    private static boolean flagSet;
    public static final byte[] costTable = { 12, 18, 24, 30, 120 };
    /**
     * -1 means no animation step has started; the first frame of an attack sees -1, acts once and
     * sets it to 0.
     */
    private static int animStep = -1;
    static final Vector actionQueue = new Vector();
    public static short roundNumber = 1;
    static int frame = 0;
    public static final Vector activeIds = new Vector();
    static final Hashtable cacheByKey = new Hashtable();
    static final Vector bonusRooms = new Vector();
    /**
     * Index into bonusRooms, the turn order. The player whose turn it is comes from bonusRooms at
     * this index.
     */
    static byte phase2 = 0;
    static byte lastSide = -1;
    public static final String[] regionKeys = { "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8" };
    public static byte[][] ratings;
    public static byte selectedSlot;

    // Builds the action menu for the selected unit
    static void showUnitMenu()
    {
        final Unit unit = getSelectedUnit();
        // The menu opens only for a selected unit. It also needs no building on its tile, or moves
        // or state 24 or 2; state 1 needs a link or a nonzero phase, and phase 1 accepts only
        // state 1 units.
        if (unit != null && (buildingMap[unit.tileX][unit.tileY] <= 0
                || (unit.movesLeft > 0 || unit.state == 24 || unit.state == 2)
                && (unit.state != 1 || unit.linkIndex != -1 || phase != 0) && (unit.state == 1 || phase != 1)))
        {
            // Fixed room for 20 entries; only the first count entries reach the menu.
            final short[] items = new short[20];
            int count = 0;
            final byte[] icon = { 2, unit.type };
            short title = (short) (unit.type + 96);
            if ((unit.state == 1 || unit.state == 2) && unit.linkIndex == -1
                    && GameData.unitTypes[unit.type][9] != unit.type
                    && Util.hasBit(Cursor.upgrades[GameData.unitTypes[unit.type][9]], unit.owner))
            {
                items[count++] = 318;
            }
            if (unit.state == 1 && unit.linkIndex == -1)
            {
                if (unit.movesLeft > 0 && (GameData.unitTypes[unit.type][3] != 1 || unit.targetIndex != -1))
                {
                    items[count++] = 317;
                }
                if (GameData.unitTypes[unit.type][3] != 1 || isHighCell(unit.tileX, unit.tileY))
                {
                    items[count++] = 319;
                }
                if (unit.type == 1)
                {
                    if (!isObjectCell(unit.tileX, unit.tileY) && unit.targetIndex > -1)
                    {
                        items[count++] = 316;
                    }
                }
                else if (unit.type == 2)
                {
                    if (GameData.isBuildSite(unit.tileX, unit.tileY))
                    {
                        items[count++] = 329;
                    }
                    items[count++] = 301;
                }
            }
            else if (unit.state != 26 && unit.state != 4 && unit.state != 24)
            {
                items[count++] = 320;
            }
            if (unit.state == 24 || unit.type == 23)
            {
                icon[0] = 19;
                icon[1] = 0;
                title = unit.state == 24 ? (short) 158 : (short) 119;
                if (unit.progress <= 0)
                {
                    items[count++] = 305;
                }
                if (unit.condition == 100)
                {
                    items[count++] = 306;
                }
                else
                {
                    items[count++] = 307;
                }
            }
            boolean adjacentAdded = false;
            if (GameData.unitTypes[unit.type][3] == 0)
            {
                // Look at the eight neighbouring cells and the unit's own cell
                for (int dx = -1; dx <= 1; dx++)
                {
                    // Neighbour coordinates wrap at the map edges, so a unit on column 0 also
                    // checks column mapWidth - 1.
                    final short cellX = wrap(unit.tileX + dx, mapWidth);
                    for (int dy = -1; dy <= 1; dy++)
                    {
                        final short cellY = wrap(unit.tileY + dy, mapHeight);
                        if (unit.path != null && unit.path.size() > 0 && unit.state == 1 && isHighCell(cellX, cellY)
                                && buildingMap[unit.tileX][unit.tileY] > 0 && !adjacentAdded && unit.linkIndex == -1)
                        {
                            items[count++] = 321;
                            adjacentAdded = true;
                        }
                        if (isObjectCell(cellX, cellY))
                        {
                            final SpriteState building = getBuilding(buildingMap[cellX][cellY]);
                            // The building's 3x3 cell grid is read mirrored: a neighbour at dx =
                            // -1, dy = 0 is checked at cells[2][1], the building cell that faces
                            // back toward the unit.
                            if (building.owner == unit.owner && unit.id != building.id
                                    && building.cells[-dx + 1][-dy + 1] == 20)
                            {
                                items[count++] = 322;
                            }
                        }
                    }
                }
            }
            if (isObjectCell(unit.tileX, unit.tileY) && buildingMap[unit.tileX][unit.tileY] != unit.id)
            {
                items[count++] = 322;
            }
            items[count++] = 299;
            if (unit.type == 24)
            {
                items[count++] = 310;
            }
            if (unit.type != 0 && (unit.path == null || unit.path.size() <= 0))
            {
                items[count++] = 300;
            }
            if (unit.state == 1)
            {
                items[count++] = 298;
                // The menu keeps a reference to the unit only when it is in state 1.
                menuUnit = unit;
            }
            final short[] shown = new short[count];
            System.arraycopy(items, 0, shown, 0, count);
            GameState.showMenu((byte) 1, icon, shown, Util.format((short) 291, new Object[] { new Short(title) }),
                    new short[] { 121, 122 }, GameData.playerInfo[unit.owner][16]);
        }
    }

    static void showBuildMenu()
    {
        final Unit unit = getSelectedUnit();
        final short[] items = new short[20];
        int count = 0;
        items[count++] = 304;
        if (Util.hasBit(Cursor.research[25], unit.owner))
        {
            items[count++] = 308;
        }
        items[count++] = 309;
        final short[] shown = new short[count];
        System.arraycopy(items, 0, shown, 0, count);
        GameState.showMenu((byte) 29, new byte[] { 2, unit.type }, shown,
                Util.format((short) 291, new Object[] { new Short((short) (unit.type + 96)) }),
                new short[] { 121, 122 }, GameData.playerInfo[unit.owner][16]);
    }

    private static void setupBoard()
    {
        // The marks grid has the same shape as cellHeights and keeps a height only on high cells;
        // every other cell is 0.
        final int[] size = { cellHeights.length, cellHeights[0].length };
        final byte[][] marks = (byte[][]) Array.newInstance(byte.class, size);
        for (int i = 0; i < marks[0].length; ++i)
        {
            for (int j = 0; j < marks.length; ++j)
            {
                marks[j][i] = (byte) (isHighCell(j, i) ? cellHeights[j][i] : 0);
            }
        }
        // Clears the first six stats of all ten regions before they are recounted.
        for (byte b = 0; b < 10; ++b)
        {
            GameData.regionStats[b][0] = 0;
            GameData.regionStats[b][1] = 0;
            GameData.regionStats[b][2] = 0;
            GameData.regionStats[b][3] = 0;
            GameData.regionStats[b][4] = 0;
            GameData.regionStats[b][5] = 0;
        }
        loadedCount = 0;
        for (byte b2 = 0; b2 < 10; ++b2)
        {
            // The region list ends at the first entry whose coordinates are both -1; later entries
            // are not read.
            if (GameData.regionX[b2] == -1 && GameData.regionY[b2] == -1)
            {
                break;
            }
            ++loadedCount;
            markRegion(marks, (short) GameData.regionX[b2], (short) GameData.regionY[b2], b2);
            // Combined score from the first three stats. For example 30, 12 and 23 give (50 + 20 +
            // 100) / 100 = 1. Integer division can give 0, so the result is raised to at least 1.
            final int n2 = (GameData.regionStats[b2][0] * 100 / 60 + GameData.regionStats[b2][1] * 100 / 60
                    + GameData.regionStats[b2][2] * 100 / 23) / 100;
            GameData.regionStats[b2][0] = (short) Math.max(1, n2);
        }
    }

    private static void processEventQueue()
    {
        // Stored counter, checked against its limit on every call
        final String s = (String) GameData.settings.get(GameState.counterKeys[2]);
        int i;
        if (s == null)
        {
            i = nextRandomId();
            GameState.baseCount = i - 6000;
        }
        else
        {
            i = Integer.parseInt(s);
        }
        --i;
        if (i < GameState.baseCount + 40)
        {
            ++i;
        }
        else if (i == GameState.baseCount + 40)
        {
            GameMenu.loadProfile();
        }
        GameData.settings.put(GameState.counterKeys[2], "" + i);
        // At most one message is shown at a time: redrawPending blocks the next one until
        // advanceTurn clears it. The newest queued message is taken first.
        if (!busy && !animating && !transitioning && cooldown <= 0 && !redrawPending && queues[currentPlayer].size() > 0)
        {
            final FrameData frameData = (FrameData) queues[currentPlayer].lastElement();
            redrawPending = true;
            if (frameData.messageId == 5)
            {
                Cursor.showHint(new short[] { 121 }, frameData.owner);
            }
            else
            {
                Object[] array = frameData.args;
                short[] array2 = { 121 };
                short[] a = Util.splitText(frameData.textId);
                boolean b = false;
                if (frameData.messageId == 257)
                {
                    announcePending = false;
                    inputLocked = true;
                }
                else if (frameData.messageId == 248)
                {
                    // Message 248 with id 157 in its second argument switches to auto play unless
                    // this is the final wave. When lastSide is 0, it also resets the session and
                    // posts the frame count.
                    if (!finalWave && (short) frameData.args[1] == 157)
                    {
                        autoPlay = true;
                        if (lastSide == 0)
                        {
                            resetSession();
                            GameState.postScore(Util.leaderboard, frame);
                        }
                    }
                    array = new Object[] { ((SpriteState) frameData.args[0]).label, frameData.args[1] };
                }
                else if (frameData.messageId == 223)
                {
                    currentPlayer3 = (byte) frameData.args[0];
                    // Messages about a player no longer in activeIds are dropped without being
                    // shown.
                    if (!activeIds.contains(new Byte(currentPlayer3)))
                    {
                        b = true;
                    }
                }
                else if (frameData.messageId == 249 || frameData.messageId == 250 || frameData.messageId == 251
                        || frameData.messageId == 252)
                {
                    currentPlayer3 = (byte) frameData.args[0];
                    if (!activeIds.contains(new Byte(currentPlayer3)))
                    {
                        b = true;
                    }
                    array = new Object[] { new Short(iconIds[currentPlayer3]), describeRegion(currentPlayer3, true),
                            new Short(GameData.relationLabel(tileCodes[currentPlayer][currentPlayer3])) };
                }
                else if (frameData.messageId == 493)
                {
                    array2 = new short[] { 121 };
                    a = buildLabelShorts((byte) frameData.args[1]);
                }
                else if (frameData.messageId == 495)
                {
                    a = buildLabelShorts((byte) frameData.args[1]);
                }
                if (frameData.target != null && frameData.target[0] == 24)
                {
                    a = buildLabelShorts(frameData.target[1]);
                }
                if (!b)
                {
                    if (!cleanupPending)
                    {
                        boolean b2 = false;
                        if (Sound.enabled)
                        {
                            // Sound index -1 falls back to clip 10.
                            final int n = (frameData.soundIndex == -1) ? 10 : frameData.soundIndex;
                            boolean b3;
                            // A sound is skipped when there is no player and the clip is not
                            // loaded. Otherwise the clip is loaded before it plays.
                            if (Sound.player == null && GameState.sounds.clips[n] == null)
                            {
                                b3 = true;
                            }
                            else
                            {
                                b3 = false;
                            }
                            b2 = b3;
                            if (!b3)
                            {
                                GameState.loadSound(n, 1);
                            }
                        }
                        if (!b2)
                        {
                            if (frameData.soundIndex == 5)
                            {
                                GameState.playSound(2, -1, (byte) 2);
                            }
                            else if (Sound.enabled)
                            {
                                GameState.playSound(getVisibleSlots(), -1, (byte) 2);
                            }
                        }
                    }
                    GameState.showMessage(frameData.kind, frameData.target, frameData.messageId, array, array2, a,
                            GameData.playerInfo[frameData.owner][16]);
                }
            }
            // Message 248 is never removed here. It stays at the end of the queue and is shown
            // again once redrawPending clears.
            if (frameData.messageId != 248)
            {
                queues[currentPlayer].removeElement(frameData);
            }
            queues[currentPlayer].size();
        }
    }

    private static void animateAttack()
    {
        if (transitioning)
        {
            if (animationTimer > 0)
            {
                // The timer drops by 4 per call. The steps start once it reaches half the panel
                // width.
                animationTimer -= 4;
                if (animationTimer <= panelWidth >> 1 && animStep <= 5)
                {
                    // Runs once per animation: it queues the unit, marks the attacker's owner in
                    // the selected unit's flags and plays the hit sound.
                    if (animStep == -1)
                    {
                        insertIntoQueue(selectedUnit, attacker);
                        selectedUnit.flags = Util.setBit(selectedUnit.flags, attacker.owner, true);
                        animStep = 0;
                        ++frameCounter;
                        if (!busy || frameCounter <= Integer.MAX_VALUE)
                        {
                            boolean b;
                            if (Sound.player == null && GameState.sounds.clips[0] == null)
                            {
                                b = true;
                            }
                            else
                            {
                                b = false;
                            }
                            if (Sound.enabled && !b)
                            {
                                GameState.loadSound(0, 1);
                                GameState.playSound(getVisibleSlots(), -1, (byte) 2);
                            }
                        }
                    }
                    else
                    {
                        ++animStep;
                    }
                    // animStep passes 5 only on the call that moves it from 5 to 6. After that the
                    // outer check fails, so a dead attacker is moved and counted only once.
                    if (animStep > 5 && attacker.health <= 0)
                    {
                        moveUnit(attacker, selectedUnit.owner, true, true);
                        drawTile(graphics, 2, 2, attacker.tileX, attacker.tileY, frameTick, true);
                        drawRegion(graphics, 2, 2, tileCount, frameTick, attacker.tileX - 1, attacker.tileY - 1, 3, 3);
                        ++selectedUnit.kills;
                    }
                }
            }
            else
            {
                // With the timer spent, the transition ends and animStep goes back to -1 for the
                // next attack.
                transitioning = false;
                repaintRequested = true;
                animStep = -1;
            }
        }
    }

    private static int rollDice()
    {
        // Centred on 6 and offset by Util.random(-2, 2).
        return 6 + Util.random(-2, 2);
    }

    private static void updateDuel()
    {
        // Stored counter, checked against its limit on every call
        final String s = (String) GameData.settings.get(GameState.counterKeys[1]);
        int i;
        if (s == null)
        {
            i = nextRandomId();
            GameState.baseCount = i - 6000;
        }
        else
        {
            i = Integer.parseInt(s);
        }
        --i;
        if (i < GameState.baseCount + 40)
        {
            ++i;
        }
        else if (i == GameState.baseCount + 40)
        {
            GameMenu.loadProfile();
        }
        GameData.settings.put(GameState.counterKeys[1], "" + i);
        if (animating)
        {
            // Each exchange starts with resolveAttack at step -1, runs six animation steps (0 to
            // 5), then resets to -1. If both units are still alive, animating stays true and the
            // next call resolves another exchange, so the duel repeats until one side falls.
            if (animStep == -1)
            {
                resolveAttack();
                animStep = 0;
                ++frameCounter;
                if (!busy || frameCounter <= Integer.MAX_VALUE)
                {
                    boolean b;
                    if (Sound.player == null && GameState.sounds.clips[0] == null)
                    {
                        b = true;
                    }
                    else
                    {
                        b = false;
                    }
                    if (Sound.enabled && !b)
                    {
                        GameState.loadSound(0, 1);
                        GameState.playSound(getVisibleSlots(), -1, (byte) 2);
                    }
                }
            }
            else
            {
                ++animStep;
            }
            if (animStep > 5)
            {
                animStep = -1;
                // The defender is checked first. If both units reach 0 health in the same
                // exchange, only the defender is removed.
                if (defender.health <= 0)
                {
                    moveUnit(defender, attacker.owner, false, false);
                    animating = false;
                    ++attacker.kills;
                    drawTile(graphics, 2, 2, attacker.tileX, attacker.tileY, frameTick, true);
                    drawRegion(graphics, 2, 2, tileCount, frameTick, attacker.tileX - 1, attacker.tileY - 1, 3, 3);
                }
                else if (attacker.health <= 0)
                {
                    moveUnit(attacker, defender.owner, false, true);
                    animating = false;
                    ++defender.kills;
                    drawTile(graphics, 2, 2, defender.tileX, defender.tileY, frameTick, true);
                    drawRegion(graphics, 2, 2, tileCount, frameTick, defender.tileX - 1, defender.tileY - 1, 3, 3);
                }
                if (!animating)
                {
                    GameState.delay(500L);
                }
            }
            // Once the duel is over and the defender belongs to the current player with no moves
            // left, selection moves on. A building under either unit skips the automatic next-unit
            // search.
            if (!animating && defender.owner == currentPlayer && defender.movesLeft <= 0)
            {
                repaintRequested = true;
                if (!isObjectCell(attacker.tileX, attacker.tileY) && !isObjectCell(defender.tileX, defender.tileY))
                {
                    if (!selectNext(true, true))
                    {
                        if (!GameState.options[GameState.optAutoEnd])
                        {
                            autoPlanPending = true;
                        }
                        else
                        {
                            phase = 0;
                            dirty = true;
                            noSelection = true;
                        }
                    }
                }
                else
                {
                    phase = 0;
                    dirty = true;
                    noSelection = !hasMovableUnits(currentPlayer);
                }
            }
        }
    }

    private static void refreshDisplay()
    {
        GameState.repaint(Util.screen, true);
    }

    private static void finishMove()
    {
        // Same count-down as the stored counters, kept in memory: loadProfile runs once, when
        // counters[1] reaches baseCount + 40.
        --GameState.counters[1];
        if (GameState.counters[1] < GameState.baseCount + 40)
        {
            ++GameState.counters[1];
        }
        else if (GameState.counters[1] == GameState.baseCount + 40)
        {
            GameMenu.loadProfile();
        }
        if (activeUnit != null)
        {
            // cooldown counts calls after a move. At buttonHeight it asks for a repaint, and past
            // it the move is settled and cooldown starts again from 0.
            ++cooldown;
            if (cooldown == buttonHeight)
            {
                repaintRequested = true;
            }
            if (cooldown > buttonHeight)
            {
                cooldown = 0;
                dirty = true;
                boolean b;
                // The tile is reselected only when the unit stands on a building and belongs to
                // the current player. Every other branch leaves b false.
                if (isObjectCell(activeUnit.tileX, activeUnit.tileY) && activeUnit.owner == currentPlayer)
                {
                    b = true;
                }
                else if (activeUnit.owner == currentPlayer)
                {
                    repaintRequested = true;
                    if (activeUnit.movesLeft > 0)
                    {
                        centerOn(activeUnit.tileX, activeUnit.tileY);
                        GameState.wakeTime = 1L;
                        b = false;
                    }
                    else
                    {
                        // Short pause before the next unit is chosen: 200 ms in slow motion, 50 ms
                        // otherwise. An interruption only shortens the pause.
                        try
                        {
                            if (GameState.options[GameState.optSlowMotion])
                            {
                                Thread.sleep(200L);
                            }
                            else
                            {
                                Thread.sleep(50L);
                            }
                        }
                        catch (InterruptedException ex) {}
                        if (activeUnit.state == 6)
                        {
                            centerOn(activeUnit.tileX, activeUnit.tileY);
                            phase = 0;
                            dirty = true;
                            noSelection = !hasMovableUnits(currentPlayer);
                            b = false;
                        }
                        else if (!selectNext(true, true))
                        {
                            noSelection = true;
                            if (!GameState.options[GameState.optAutoEnd] && queues[currentPlayer].size() == 0)
                            {
                                repaintRequested = false;
                                autoPlanPending = true;
                                b = false;
                            }
                            else
                            {
                                centerOn(activeUnit.tileX, activeUnit.tileY);
                                phase = 0;
                                b = false;
                            }
                        }
                        else
                        {
                            b = false;
                        }
                    }
                }
                else
                {
                    centerOn(activeUnit.tileX, activeUnit.tileY);
                    b = false;
                }
                // A finished game takes priority over reselecting the tile. In every case
                // activeUnit is cleared, so each move is settled only once.
                if (GameMenu.checkFinish())
                {
                    finished = true;
                    cleanupPending = true;
                }
                else if (b)
                {
                    centerOn(activeUnit.tileX, activeUnit.tileY);
                    selectTile(activeUnit.tileX, activeUnit.tileY, false);
                }
                activeUnit = null;
            }
        }
    }

    private static boolean processEffects()
    {
        // Stored counter, checked against its limit on every call
        final String s = (String) GameData.settings.get(GameState.counterKeys[3]);
        int i;
        if (s == null)
        {
            final int nextRandomId = nextRandomId();
            GameState.baseCount = nextRandomId - 6000;
            i = nextRandomId;
        }
        else
        {
            i = Integer.parseInt(s);
        }
        --i;
        if (i < GameState.baseCount + 40)
        {
            ++i;
        }
        else if (i == GameState.baseCount + 40)
        {
            GameMenu.loadProfile();
        }
        GameData.settings.put(GameState.counterKeys[3], "" + i);
        if (actionQueue.size() == 0)
        {
            inputLocked = false;
        }
        boolean handled;
        if (!busy && inputLocked && actionQueue.size() != 0 && !announcePending)
        {
            // Only the head of the queue advances, by one tick per call. Its first tick centres
            // the view on its tile.
            final PendingMove pendingMove = (PendingMove) actionQueue.firstElement();
            if (pendingMove.tick == 0)
            {
                centerOn(pendingMove.tileX, pendingMove.tileY);
                repaintRequested = true;
            }
            switch (pendingMove.kind)
            {
                case 0:
                {
                    // Kind 0 repaints at tick 20 and leaves the queue at tick 21.
                    if (pendingMove.tick == 20)
                    {
                        repaintRequested = true;
                    }
                    if (pendingMove.tick > 20)
                    {
                        actionQueue.removeElement(pendingMove);
                    }
                    break;
                }
                case 1:
                {
                    if (pendingMove.tick == 0)
                    {
                        // Kind 1 slides the timer from panelWidth down by panelWidth / 20 per
                        // tick. With a width of 240 it falls in steps of 12, reaching 12 at tick
                        // 19, then is set to -100 at tick 20.
                        animationTimer = panelWidth;
                    }
                    else
                    {
                        animationTimer -= panelWidth / 20;
                    }
                    if (pendingMove.tick == 20)
                    {
                        animationTimer = -100;
                        repaintRequested = true;
                    }
                    if (pendingMove.tick > 20)
                    {
                        actionQueue.removeElement(pendingMove);
                    }
                    break;
                }
                case 2:
                {
                    // Kind 2 stays buttonHeight + 11 ticks before it is removed.
                    if (pendingMove.tick > buttonHeight + 5 + 5)
                    {
                        repaintRequested = true;
                        actionQueue.removeElement(pendingMove);
                    }
                    break;
                }
                default:
                    break;
            }
            ++pendingMove.tick;
            // When the last queued move ends, selection resumes with the next unit, or with the
            // next player's unit when more than one player takes turns. Players left with nothing
            // are then removed.
            if (actionQueue.size() == 0)
            {
                inputLocked = false;
                if (selectNext(true, true))
                {
                    phase = 1;
                }
                else if (bonusRooms.size() > 1 && selectNextUnit(true))
                {
                    phase = 0;
                }
                repaintRequested = true;
                removeDefeatedPlayers();
            }
            handled = true;
        }
        else
        {
            handled = false;
        }
        // True only when a queued move was stepped on this call.
        return handled;
    }

    private static void advanceTurn()
    {
        menuUnit = null;
        autoPlanPending = false;
        autoAttackActive = false;
        if (roundNumber == 35)
        {
            GameState.postScore(Util.leaderboard, (GameState.difficulty + 1) * -100);
        }
        boolean b = false;
        // The last player in the turn order closes the round. Autosave runs every tenth round
        // unless the game is finished.
        if (phase2 == bonusRooms.size() - 1)
        {
            if (GameState.options[GameState.optAutosave] && roundNumber % 10 == 0 && !finished)
            {
                busy = true;
                MenuHelper.mode = 4;
                phase = 0;
                MenuHelper.setMode((byte) 4);
                busy = false;
            }
            b = true;
        }
        redrawPending = false;
        if (GameMenu.checkFinish())
        {
            cleanupPending = true;
        }
        else if (GameMenu.checkConditions())
        {
            queueMessage((short) 491, 1, null, null, (byte) (-1), (byte) 16, (short) 182, 5);
        }
        else
        {
            finished = false;
            GameState.waitTextId = 523;
            GameState.waitColor = (byte) GameData.playerInfo[currentPlayer][16];
            // Two wait steps per active player minus one, at least 1: three players give 5.
            GameState.waitSteps = (byte) Math.max(1, (activeIds.size() << 1) - 1);
            GameState.waitProgress = 0;
            GameState.waitVisible = true;
            MenuHelper.setActive(false);
            busy = true;
            autoAssignRoom((int) currentPlayer);
            updatePlayerUnits((int) currentPlayer);
            boolean b2 = false;
            for (int i = 0; i < activeIds.size(); ++i)
            {
                final byte byteValue = (byte) activeIds.elementAt(i);
                // Morale is updated only when the current player has a nonzero relation with some
                // other active player.
                if (byteValue != currentPlayer && relations[currentPlayer][byteValue] != 0)
                {
                    b2 = true;
                }
            }
            if (b2)
            {
                updateMorale(currentPlayer);
            }
            // The round counter advances only after the last player in the turn order has
            // finished.
            if (b)
            {
                GameData.advanceRound();
                ++roundNumber;
            }
            resetUnitStats(currentPlayer);
            processGroup((int) currentPlayer);
            if (GameMenu.checkFinish())
            {
                finished = true;
                cleanupPending = true;
            }
            refreshGroup((int) currentPlayer);
            final byte previousPlayer = currentPlayer;
            ++phase2;
            // The turn order wraps back to its first entry.
            if (phase2 >= bonusRooms.size())
            {
                phase2 = 0;
            }
            currentPlayer = (byte) bonusRooms.elementAt(phase2);
            ownerKey = regionKeys[currentPlayer];
            // Progress is not ticked for the first round.
            if (roundNumber != 1)
            {
                tickProgress(currentPlayer);
            }
            for (int j = 0; j < activeIds.size(); ++j)
            {
                final byte byteValue2 = (byte) activeIds.elementAt(j);
                if (byteValue2 != currentPlayer)
                {
                    if (bonusRooms.contains(new Byte(byteValue2)))
                    {
                        // Both sides proposed the same relation: it takes effect
                        if (tileCodes[currentPlayer][byteValue2] != 0
                                && tileCodes[byteValue2][currentPlayer] == tileCodes[currentPlayer][byteValue2])
                        {
                            relations[currentPlayer][byteValue2] = tileCodes[currentPlayer][byteValue2];
                            relations[byteValue2][currentPlayer] = tileCodes[currentPlayer][byteValue2];
                            tileCodes[currentPlayer][byteValue2] = 0;
                            tileCodes[byteValue2][currentPlayer] = 0;
                            linkRelation(byteValue2, currentPlayer, true);
                            queueMessage((short) 222, 0,
                                    new Object[] { new Short(GameData.relationLabel(relations[byteValue2][currentPlayer])),
                                            new Integer(ratings[currentPlayer][byteValue2]) },
                                    new byte[] { 24, byteValue2 }, currentPlayer, (byte) 0, iconIds[byteValue2], 10);
                            queueMessage((short) 222, 0,
                                    new Object[] { new Short(GameData.relationLabel(relations[byteValue2][currentPlayer])),
                                            new Integer(ratings[currentPlayer][byteValue2]) },
                                    new byte[] { 24, currentPlayer }, byteValue2, (byte) 0, iconIds[currentPlayer], 10);
                        }
                        // A one-sided positive proposal is copied to the other side and announced
                        // to the proposer.
                        if (tileCodes[currentPlayer][byteValue2] > 0)
                        {
                            tileCodes[byteValue2][currentPlayer] = tileCodes[currentPlayer][byteValue2];
                            queueMessage((short) 250, 0, new Object[] { new Byte(byteValue2) },
                                    new byte[] { 24, byteValue2 }, currentPlayer, (byte) 32, iconIds[byteValue2], 4);
                        }
                        else if (tileCodes[currentPlayer][byteValue2] < 0)
                        {
                            // A negative proposal takes effect at once as relation -40 on both
                            // sides.
                            relations[currentPlayer][byteValue2] = -40;
                            relations[byteValue2][currentPlayer] = -40;
                            tileCodes[currentPlayer][byteValue2] = 0;
                            tileCodes[byteValue2][currentPlayer] = 0;
                            linkRelation(currentPlayer, byteValue2, true);
                            queueMessage((short) 212, 0, null, new byte[] { 24, byteValue2 }, currentPlayer, (byte) 0,
                                    iconIds[byteValue2], 6);
                        }
                    }
                    // Each rating of the new current player toward another active player decays by
                    // one per turn, never below 0.
                    ratings[currentPlayer][byteValue2] = (byte) Math.max(0, ratings[currentPlayer][byteValue2] - 1);
                }
            }
            // The turn announcement is queued only when the turn really passes to a different
            // player.
            if (previousPlayer != currentPlayer)
            {
                selectedIndex = -1;
                menuUnit = null;
                announcePending = true;
                flagSet = true;
                queueMessage((short) 257, 1,
                        new Object[] { "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(currentPlayer)
                                + Util.getText(iconIds[currentPlayer]) },
                        null, currentPlayer, (byte) 0, (short) 189, 10);
            }
            if (selectNext(true, false))
            {
                phase = 1;
            }
            else if (bonusRooms.size() > 1 && selectNextUnit(true))
            {
                phase = 0;
            }
            // With several players the screen is blanked between turns. A single player just gets
            // a repaint.
            if (bonusRooms.size() > 1)
            {
                repaintRequested = false;
                Util.screen.setClip(0, 0, panelWidth, panelHeight);
                Util.screen.setColor(0);
                Util.screen.fillRect(0, 0, panelWidth, panelHeight);
            }
            else
            {
                repaintRequested = true;
            }
            busy = false;
        }
        updateThreatLevels();
        // Grids are redrawn once after a change of player, and the flag is cleared for the next
        // turn.
        if (flagSet)
        {
            drawGrid(graphics, 2, 2, tileCount, frameTick);
            if (GameState.miniMapShown)
            {
                drawGrid(backBuffer, viewWidth, viewHeight, viewX, viewY);
            }
            flagSet = false;
        }
    }

    private static boolean removeDefeatedPlayers()
    {
        for (int i = 0; i < activeIds.size(); ++i)
        {
            final byte byteValue = (byte) activeIds.elementAt(i);
            Vector vector = (Vector) cacheByKey.get(regionKeys[byteValue]);
            // A player counts as defeated when it has neither cached entries nor units. A player
            // still in the turn order is kept while queued moves remain.
            if (vector == null || vector.size() == 0)
            {
                vector = (Vector) playerUnits.get(regionKeys[byteValue]);
                if ((vector == null || vector.size() == 0)
                        && (!bonusRooms.contains(new Byte(byteValue)) || actionQueue.size() <= 0))
                {
                    final boolean contains = bonusRooms.contains(new Byte(byteValue));
                    removePlayer(byteValue, true);
                    queueMessage((short) 489, 0,
                            new Object[] { "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(byteValue)
                                    + Util.getText(iconIds[byteValue]) },
                            null, (byte) (-1), (byte) 0, (short) 181, 10);
                    // If the removed player was taking turns and only one player is left in the
                    // turn order, the turn passes to that survivor at once.
                    if (contains && bonusRooms.size() == 1)
                    {
                        phase2 = 0;
                        currentPlayer = (byte) bonusRooms.elementAt(phase2);
                        ownerKey = regionKeys[currentPlayer];
                        drawGrid(graphics, 2, 2, tileCount, frameTick);
                        if (GameState.miniMapShown)
                        {
                            drawGrid(backBuffer, viewWidth, viewHeight, viewX, viewY);
                        }
                        if (selectNext(true, false))
                        {
                            phase = 1;
                        }
                        else if (selectNextUnit(true))
                        {
                            phase = 0;
                        }
                    }
                }
            }
        }
        boolean d;
        // An empty turn order ends the game with message 490, and the method returns true.
        if (bonusRooms.size() == 0)
        {
            queueMessage((short) 490, 1, null, null, (byte) (-1), (byte) 16, (short) 182, 5);
            d = true;
        }
        else
        {
            d = false;
        }
        return d;
    }
}
