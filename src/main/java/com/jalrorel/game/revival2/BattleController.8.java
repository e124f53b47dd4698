package com.jalrorel.game.revival2;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

final class BattleController extends MapBoard
{

    static boolean battleEnded;

    static boolean unitAnimCounter;

    static boolean turnEndPending;

    static boolean groupMoveDone;

    private static int panelShift;

    private static int markerX;

    private static boolean isOfferedAllies;

    public static final byte[] ACTION_COSTS = {
        12, 18, 24, 30, 120
    };

    static final Vector linkQueue = new Vector();

    static short activeGroup = 1;
    static int finalScore = 0;

    public static final Vector randomIDs = new Vector();
    static final Hashtable playerGroups = new Hashtable();

    public static final Hashtable portraits = new Hashtable();

    static final Vector humanPlayers = new Vector();
    static byte endTurnClicks = -1;

    public static final String[] roomKeys = {
        "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8"
    };

    public static final byte[] maxBankReached;
    public static final byte[] bankLevel;

    static int[][] statCounters;

    private static void moveRoomUnits(int player) {
        // This call clears battleEnded. Only a failed selectNext at the end sets it again.
        battleEnded = false;

        Vector ids = (Vector)playerUnits.get(roomKeys[player]);
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                Unit m = (Unit)objectsById.get(ids.elementAt(i));
                if (m == null) continue;

                if (m.state == 1 && m.movePoints > 0 && m.targetX != -1 && m.targetY != -1) {
                    stepMove(m, PlayerData.unitTypes[m.type][3] == 0, m.owner);
                }

                // look for the best enemy within 8 cells: lower priority first, then nearer
                if ((m.state == 24 || m.type == 23) && m.hp == 100 && m.delay == 0) {
                    int otherPriority = 0;
                    int bestDistance = 100;
                    Unit bestTarget = null;
                    int goodPriority = -1;
                    // The scan covers a 17x17 window around the unit. Coordinates go through
                    // wrapIndex against gridCols and gridRows before cellItems is indexed.
                    for (int dx = -8; dx <= 8; dx++) {
                        short cx = wrapIndex((short)(m.cellX + dx), (short)gridCols);
                        for (int dy = -8; dy <= 8; dy++) {
                            short cy = wrapIndex((short)(m.cellY + dy), (short)gridRows);
                            if (cellItems[cx][cy] == 0
                                || (m.cellX == cx && m.cellY == cy)
                               ) continue;
                            Unit other = null;
                            BattlePiece o;
                            if (isObjectCell(cx, cy)) {
                                o = getObject(cellItems[cx][cy]);
                                if (o != null
                                    && (o.mapEntityRace & flagMasks[currentLevel]) != 0
                                    && o.owner != m.owner
                                    && ENEMY_PAIRS[m.owner][o.owner] < 10
                                    && o.groupMembers.size() > 0
                                ) {
                                    // A group cell is represented by its last member. A group
                                    // whose last member is type 0 is not a target.
                                    other = getUnit(((Short)o.groupMembers.lastElement()).shortValue());
                                    if (other != null && other.type == 0) {
                                        other = null;
                                    }
                                }
                            } else {
                                other = getUnitAt(cx, cy);
                                // A plain unit counts only if its visibleMask shares a bit with
                                // the current player's flagMasks entry.
                                if (other != null && (other.visibleMask & flagMasks[currentLevel]) == 0) {
                                    other = null;
                                }
                                o = null;
                            }
                            if (other != null
                                && other.owner != m.owner
                                && ENEMY_PAIRS[m.owner][other.owner] < 10
                            ) {
                                // Every candidate gets exactly one of these four values. Group
                                // cells get 0. Units are split by unitTypes column 10 being 3 and
                                // by state 24 or type 23.
                                if (o != null) {
                                    otherPriority = 0;
                                } else if (PlayerData.unitTypes[other.type][10] == 3
                                        && other.state != 24 && other.type != 23) {
                                    otherPriority = 1;
                                } else if (PlayerData.unitTypes[other.type][10] != 3) {
                                    otherPriority = 2;
                                } else if (other.state == 24 || other.type == 23) {
                                    otherPriority = 3;
                                }

                                // The empty branch keeps the current best. A candidate replaces it
                                // when its priority value is higher, or when the priority is equal
                                // and it is strictly nearer. Because goodPriority starts at -1,
                                // the first candidate is always taken. Distance is the larger of
                                // |dx| and |dy|.
                                if (otherPriority <= goodPriority
                                    && (otherPriority != goodPriority
                                        || Math.max(Math.abs(dx), Math.abs(dy)) >= bestDistance)) {
                                } else {
                                    bestDistance = Math.max(Math.abs(dx), Math.abs(dy));
                                    goodPriority = otherPriority;
                                    bestTarget = other;
                                }
                            }
                        }
                    }
                    // Only the first unit that finds a target starts a move per call. It sets
                    // phase 0 and skips selectNext, so the remaining units are handled on later
                    // calls.
                    if (bestTarget != null) {
                        beginMove(m, bestTarget);
                        phase = 0;
                        return;
                    }
                }
            }
        }

        // This point is reached only when no unit started an attack this call.
        if (selectNext(true, true)) {
            phase = 1;
        } else {
            battleEnded = true;
        }
    }

    private static boolean drawQueuedAction(Graphics g) {
        boolean drawn;

        // Only the head of linkQueue is drawn. The method returns true whenever the guard holds,
        // even if frame <= 1 means nothing is painted.
        if (!controlsEnabled && inputLocked && linkQueue.size() != 0 && !mapFrozen) {
            LinkAnim tx = (LinkAnim)linkQueue.firstElement();

            switch (tx.mode) {
            case 0:
            case 1:
                if (tx.frame > 1) {
                    if (tx.kind != 3 && tx.kind != 23 && tx.kind != 25) {
                        if (tx.kind == 4) {
                            Renderer.drawIcon(g, 1, 32, panelX - panelShift, panelY);
                        } else if (tx.kind == 24) {
                            Renderer.drawIcon(g, 1, 25, panelX - panelShift, panelY);
                        } else if (tx.kind == 26) {
                            Renderer.drawIcon(g, 1, 33, panelX - panelShift, panelY);
                        } else {
                            Renderer.drawIcon(g, 2, tx.icon, panelX, panelY);
                        }
                    } else {
                        Renderer.drawIcon(g, 1, 30, panelX - panelShift, panelY);
                    }

                    // The progress bar uses state 1 until frame 16, then state 0.
                    drawProgress(g, tx.frame < 16 ? 1 : 0, 1, panelX, panelY - 4, iconWidth, paletteColor(tx.owner));
                    if (tx.mode == 1) {
                        Renderer.drawIcon(g, 19, 1, markerX, panelY - (Renderer.frameSizes[19][3] >> 1));
                        Renderer.drawIcon(g, 19, 0, markerX, panelY - iconHeight);
                    }
                }
                // Frames 10 to 15 overlay frames 0 to 5 of icon set 6.
                if (tx.frame >= 10 && tx.frame < 16) {
                    Renderer.drawIcon(g, 6, tx.frame - 10, panelX, panelY);
                }
                break;
            case 2:
                {
                    int x;
                    int y;
                    // With iconHeight 16 and an offset of 1, frames 0 to 4 stay at panelX. Frame
                    // 13 is at panelX + 4, and from frame 21 on the icon holds at panelX + 8.
                    if (tx.frame < 5) {
                        x = panelX;
                        y = panelY;
                    } else if (tx.frame >= 5 && tx.frame < iconHeight + 5) {
                        x = panelX + ((PlayerData.offsets[0][tx.direction] * (tx.frame - 5)) >> 1);
                        y = panelY + ((PlayerData.offsets[1][tx.direction] * (tx.frame - 5)) >> 1);
                    } else {
                        x = panelX + ((PlayerData.offsets[0][tx.direction] * iconHeight) >> 1);
                        y = panelY + ((PlayerData.offsets[1][tx.direction] * iconHeight) >> 1);
                    }
                    if (tx.frame > 1) {
                        Renderer.drawIcon(g, 2, tx.icon, x, y);
                        drawProgress(g, 1, 1, x, y - 4, iconWidth, paletteColor(tx.owner));
                    }
                    break;
                }
            default:
                break;
            }

            drawn = true;
        } else {
            drawn = false;
        }
        return drawn;
    }

    static short[] nameFor(byte code) {
        // The label wraps the name in three copies of the character at index code on each side.
        // code must be 0..9, or charAt throws StringIndexOutOfBoundsException.
        String str = "" + "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(code)
                     + "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(code)
                     + "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(code);
        return Renderer.toGlyphs(str + " " + Renderer.formatLabel(playerNameIds[code]) + " " + str);
    }

    static int getVisibleSlots() {
        return PlayerData.playerStats[currentLevel][16] < 2 ? 8 : 9;
    }

    private static void showRoomList(byte player) {
        Vector list = (Vector)playerGroups.get(roomKeys[player]);
        if (list == null) return;
        Vector attacking = new Vector();
        Vector escaping = (Vector)playerUnits.get(roomKeys[player]);
        if (escaping != null) {
            for (int i = escaping.size() - 1; i >= 0; i--) {
                Unit m = (Unit)objectsById.get(escaping.elementAt(i));
                // This collects the group ids of units in state 24 or 23. Those rows are then
                // marked with flag value 28.
                if (m.state == 24 || m.state == 23) {
                    attacking.addElement(new Short(m.groupId));
                }
            }
        }
        short[] items = new short[list.size()];
        Object[][] labels = new Object[list.size()][1];
        int[][] flags = new int[list.size()][4];
        int count = 0;
        Enumeration e = list.elements();
        while (e.hasMoreElements()) {
            BattlePiece g = getObject(((Short)e.nextElement()).shortValue());
            if (g == null) continue;
            boolean hasSpecial = false;
            boolean hasInert = false;

            for (int i = 0; i < g.groupMembers.size(); i++) {
                Unit m = getUnit(((Short)g.groupMembers.elementAt(i)).shortValue());

                if (m.type == 24) {
                    hasSpecial = true;
                }
                if (m.type == 0) {
                    hasInert = true;
                }
            }

            items[count] = 303;
            labels[count][0] = Renderer.nameOf(g.mapEntityType) + "_" + (int)g.level + "/"
                + (int)g.stats[0];
            // A type-0 member takes precedence over a type-24 member when the second flag is
            // chosen.
            flags[count][0] = !hasSpecial && !hasInert ? 3 : 2;
            flags[count][1] = hasInert
                              ? 0
                              : (hasSpecial ? 24 : (int)PlayerData.playerStats[player][16]);
            if (attacking.contains(new Short(g.id))) {
                flags[count][2] = 28;
                flags[count][3] = 0;
            }
            count++;
        }
        if (count > 0) {
            Display.showList((byte)61, false, null,
                                   items, labels, flags, null, (short)302,
                                   new short[]{
                                       121,
                                       122
                                   }, (short[][])null, PlayerData.playerStats[player][16]);
        }
    }

    private static void autoAssignRoom(int room) {
        Vector list = (Vector)playerGroups.get(roomKeys[room]);
        if (list != null && list.size() != 0) {
            // The list is copied so that removals do not alter playerGroups. Each group is visited
            // exactly once, in random order.
            Vector remaining = new Vector();
            for (int i = 0; i < list.size(); i++) {
                remaining.addElement(list.elementAt(i));
            }
            while (remaining.size() > 0) {
                int pick = Renderer.randomInt(0, remaining.size() - 1);
                BattlePiece g = getObject(((Short)remaining.elementAt(pick)).shortValue());
                remaining.removeElementAt(pick);
                if (g == null || g.level <= 0 || g.groupMembers.size() == 0) continue;
                Unit m = PlayerData.findUnit(g);
                if (m == null) continue;
                // m.hp is read here as a bit set. Bits 0 to 3 each select one independent
                // adjustment.
                if (Renderer.hasBit(m.hp, (byte)0)) {
                    PlayerData.setUnitFlag(g, false);
                }
                if (Renderer.hasBit(m.hp, (byte)1)
                        || Renderer.hasBit(m.hp, (byte)2)) {
                    boolean selfCanVirtualEvolve = true;
                    for (int i = 0; i < g.groupMembers.size(); i++) {
                        Unit x = getUnit(((Short)g.groupMembers.elementAt(i)).shortValue());
                        if (PlayerData.unitTypes[x.type][10] < 2) {
                            selfCanVirtualEvolve = false;
                            break;
                        }
                    }
                    byte maxSkillScore = 0;
                    int bestSkillTarget = -1;
                    byte maxLevelScore = 0;
                    int bestLevelTarget = -1;
                    for (byte t = 0; t < PlayerData.unitTypes.length; t++) {
                        // && binds tighter than ||. A type is skipped if the owner is not in
                        // allies[t], or if its column-9 type is a different type already allied
                        // with the owner, or if column 3 is not 1.
                        if (!Renderer.hasBit(UnitState.allies[t], g.owner)
                                || Renderer.hasBit(UnitState.allies[PlayerData.unitTypes[t][9]], g.owner)
                                   && PlayerData.unitTypes[t][9] != t
                                || PlayerData.unitTypes[t][3] != 1) continue;
                        // Using <= lets later types win ties on equal scores. The skill target
                        // must also have column 10 equal to 0 or 1.
                        if (maxSkillScore <= PlayerData.unitTypes[t][2]
                                && (PlayerData.unitTypes[t][10] == 0
                                    || PlayerData.unitTypes[t][10] == 1)) {
                            maxSkillScore = PlayerData.unitTypes[t][2];
                            bestSkillTarget = t;
                        }
                        if (maxLevelScore <= PlayerData.unitTypes[t][1]) {
                            maxLevelScore = PlayerData.unitTypes[t][1];
                            bestLevelTarget = t;
                        }
                    }
                    // Bit 1 takes precedence, but it needs every member to have column 10 of at
                    // least 2. Otherwise the bit-2 level choice is used when bit 2 is also set.
                    if (Renderer.hasBit(m.hp, (byte)1)
                            && selfCanVirtualEvolve && bestSkillTarget != -1) {
                        UnitState.applyLink(g, (byte)bestSkillTarget, (byte)1, true);
                    } else if (Renderer.hasBit(m.hp, (byte)2)
                               && bestLevelTarget != -1) {
                        UnitState.applyLink(g, (byte)bestLevelTarget, (byte)1, true);
                    }
                }
                if (Renderer.hasBit(m.hp, (byte)3)) {
                    for (int i = 0; i < g.groupMembers.size(); i++) {
                        Unit x = getUnit(((Short)g.groupMembers.elementAt(i)).shortValue());
                        if (x.state != 33
                                && PlayerData.unitTypes[x.type][9] != x.type
                                && Renderer.hasBit(UnitState.allies[PlayerData.unitTypes[x.type][9]], x.owner)) {
                            Placement.checkUnitState(x, (Vector)playerUnits.get(roomKeys[room]), true);
                        }
                    }
                }
            }
        }
    }

    public static void updateThreatLevels() {
        for (byte lvl = 0; lvl < 8; lvl++) {
            byte old = flagMasks[lvl];
            byte rowA = 0;
            byte rowB = 0;
            // Bit tgt of flagMasks[lvl] is set when ENEMY_PAIRS[tgt][lvl] >= 30. Bit tgt of
            // maxBankReached[lvl] is set when that value is <= 0. transparentIndex and lvl itself
            // are left out of both.
            for (byte tgt = 0; tgt < 8; tgt++) {
                if (tgt == transparentIndex || tgt == lvl) continue;
                rowA = Renderer.setBit(rowA, tgt, ENEMY_PAIRS[tgt][lvl] >= 30);
                rowB = Renderer.setBit(rowB, tgt, ENEMY_PAIRS[tgt][lvl] <= 0);
            }
            // A player's own bit is always set in flagMasks, so its own units pass the visibility
            // checks in moveRoomUnits.
            rowA = Renderer.setBit(rowA, lvl, true);
            flagMasks[lvl] = rowA;
            maxBankReached[lvl] = rowB;
            // isOfferedAllies is only ever set here, and only when a human player's mask changed.
            if (old != rowA
                    && humanPlayers.contains(new Byte(lvl))) {
                isOfferedAllies = true;
            }
        }
    }

    /**
     * The count is reset first, then counts every alliance and rivalry mask that has this player's
     * bit.
     */
    private static void countLinks(byte idx) {
        PlayerData.playerStats[idx][19] = 0;

        for (byte i = 0; i < UnitState.allies.length; i++) {
            if (Renderer.hasBit(UnitState.allies[i], idx)) {
                PlayerData.playerStats[idx][19]++;
            }
        }
        for (byte i = 0; i < UnitState.rivalries.length; i++) {
            if (Renderer.hasBit(UnitState.rivalries[i], idx)) {
                PlayerData.playerStats[idx][19]++;
            }
        }
    }

    /**
     * Each guarded counter only counts down. Take logFreezZero = 1000, so the limit is 1040. A
     * value of 1045 drops by one per call and calls loadProfile once when it lands on 1040. After
     * that it sits at 1040, because every later decrement is undone.
     */
    static void updateFrame() {
        // each counter stops at the threshold; reaching it exactly triggers Placement.loadProfile()
        Display.logFreez[3]--;
        int limit = Display.logFreezZero + 40;
        if (Display.logFreez[3] < limit) {
            Display.logFreez[3]++;
        } else if (Display.logFreez[3] == limit) {
            Placement.loadProfile();
        }
        // Each secretFound flag is consumed once. randomIDs keeps only its first element.
        if (PuzzleScreen.secretFound[0]) {
            PuzzleScreen.secretFound[0] = false;
            portraits.clear();
            while (randomIDs.size() > 1) {
                randomIDs.removeElementAt(1);
            }
        }
        if (PuzzleScreen.secretFound[2]) {
            PuzzleScreen.secretFound[2] = false;
            barColors[currentLevel] += 1000;
        }
        if (PuzzleScreen.secretFound[3]) {
            PuzzleScreen.secretFound[3] = false;
            UnitState.gold[currentLevel] += 1000;
        }
        if (PuzzleScreen.secretFound[5]) {
            PuzzleScreen.secretFound[5] = false;
            paintRegion(graphics, 2, 2, minimapX, minimapY, 0, 0, gridCols, gridRows, currentLevel);
            if (Display.pendingSave) {
                paintRegion(backBuffer, viewWidth, viewHeight, viewX, viewY, 0, 0, gridCols, gridRows, currentLevel);
            }
        }

        processEventQueue();
        // When processEffects reports work, the rest of the frame is skipped, including the
        // guarded counters 2 and 0.
        if (processEffects()) {
            return;
        }
        finishMove();
        animateAttack();
        updateDuel();

        Display.logFreez[2]--;
        int limit2 = Display.logFreezZero + 40;
        if (Display.logFreez[2] < limit2) {
            Display.logFreez[2]++;
        } else if (Display.logFreez[2] == limit2) {
            Placement.loadProfile();
        }

        // The end-of-game summary appears only when endTurnClicks is 0 or above 46, groupMoveDone
        // is set, and the current player's queue is empty. The initial value of -1 keeps this
        // branch taking the first path.
        if ((endTurnClicks != 0 && endTurnClicks <= 46)
                || !groupMoveDone
                || queues[currentLevel].size() != 0) {

            if (battleEnded && !unitAnimCounter) {
                moveRoomUnits((int)currentLevel);
            }

            if (battleEnded || unitAnimCounter) {
                advanceTurn();
            }

            if (turnEndPending && queues[currentLevel].size() == 0) {
                drawStatusPanel();
            }

            Display.logFreez[0]--;
            int limit0 = Display.logFreezZero + 40;
            if (Display.logFreez[0] < limit0) {
                Display.logFreez[0]++;
            } else if (Display.logFreez[0] == limit0) {
                Placement.loadProfile();
            }
            // Events are handled only when no controls, help panel, tip or dialog is active.
            // Setting eventCode to 999999 stops the same event from firing again.
            if (controlsEnabled || updateHelpPanel
                    || showingTip || dialogQueue.size() != 0) {
            } else {
                if (Display.eventCode == 11 && Display.eventTimer > 20) {
                    Display.eventCode = 999999;
                    Display.eventTimer = 0;
                    showRoomList(currentLevel);
                } else if (Display.eventCode == 12 && Display.eventTimer > 20) {
                    Display.eventCode = 999999;
                    Display.eventTimer = 0;
                    Display.showMessage((byte)64,
                                              null, (short)160,
                                              null, new short[]{123, 132},
                                              (short)161,
                                              PlayerData.playerStats[currentLevel][16]);

                } else if (phase == 0 && Display.eventTimer > 10) {
                    processGroup(Display.eventCode);
                }

                // This counter persists as a decimal string in savedCounters. A value that is not
                // numeric makes parseInt throw NumberFormatException.
                String val = (String)PlayerData.savedCounters.get(Display.keys[0]);
                int tick;
                if (val == null) {
                    // On first use the counter starts 6000 above logFreezZero. Because the limit
                    // is logFreezZero + 40, it takes 5960 passes through here to reach
                    // loadProfile. Resetting logFreezZero also moves the limits of the other
                    // guarded counters.
                    tick = nextRandomId();
                    Display.logFreezZero = tick - 6000;
                } else {
                    tick = Integer.parseInt(val);
                }

                tick--;
                int tickLimit = Display.logFreezZero + 40;
                if (tick < tickLimit) {
                    tick++;
                } else if (tick == tickLimit) {
                    Placement.loadProfile();
                }
                PlayerData.savedCounters.put(Display.keys[0], "" + tick);
            }
        } else {
            Display.showMessage((byte)66, null, (short)496,
                                      new Object[]{
                                          buildStatSummary()
                                      }, new short[]{121}, (short)180, PlayerData.playerStats[currentLevel][16]);
        }
    }

    private static void exchangeRoomLinks(byte from) {
        for (int i = 0; i < randomIDs.size(); i++) {
            byte to = ((Byte)randomIDs.elementAt(i)).byteValue();
            // A pair is skipped if either direction is below 20 or falls in 30..39.
            if (to == from
                    || ENEMY_PAIRS[to][from] < 20
                    || ENEMY_PAIRS[from][to] < 20
                    || (ENEMY_PAIRS[to][from] >= 30
                        && ENEMY_PAIRS[to][from] < 40)
                    || (ENEMY_PAIRS[from][to] >= 30
                        && ENEMY_PAIRS[from][to] < 40)) continue;
            int fromAlly = -1;
            int toAlly = -1;
            // toAlly is the first alliance containing from but not to, which is the one the other
            // side gets to join. fromAlly is the mirror case.
            for (byte b = 0; b < UnitState.allies.length; b++) {
                if (toAlly == -1 && Renderer.hasBit(UnitState.allies[b], from)
                        && !Renderer.hasBit(UnitState.allies[b], to)) {
                    toAlly = b;
                }
                if (fromAlly == -1 && !Renderer.hasBit(UnitState.allies[b], from)
                        && Renderer.hasBit(UnitState.allies[b], to)) {
                    fromAlly = b;
                }
            }
            int fromRival = -1;
            int toRival = -1;
            for (byte b = 0; b < UnitState.rivalries.length; b++) {
                if (toRival == -1 && Renderer.hasBit(UnitState.rivalries[b], from)
                        && !Renderer.hasBit(UnitState.rivalries[b], to)) {
                    toRival = b;
                }
                if (fromRival == -1 && !Renderer.hasBit(UnitState.rivalries[b], from)
                        && Renderer.hasBit(UnitState.rivalries[b], to)) {
                    fromRival = b;
                }
            }
            // After this check, toRival is set whenever toAlly is -1, and fromRival is set
            // whenever fromAlly is -1. This makes the branches below well defined.
            if (toAlly == -1 && toRival == -1
                    || fromAlly == -1 && fromRival == -1) continue;
            if (toAlly != -1) {
                UnitState.allies[toAlly] = Renderer.setBit(UnitState.allies[toAlly], to, true);
                // Event arguments encode alliances as index + 96 and rivalries as index + 133.
                processEvent(new Object[]{
                                 new Short((short)(toAlly + 96)),
                                 "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(from)
                                 + Renderer.formatLabel(playerNameIds[from]),
                                 new Short((short)(fromAlly != -1 ? fromAlly + 96
                                                   : fromRival + 133))
                             }, (short)203, new byte[]{2, (byte)toAlly}, to);
            } else {
                UnitState.rivalries[toRival] = Renderer.setBit(UnitState.rivalries[toRival], to, true);
                processEvent(new Object[]{
                                 new Short((short)(toRival + 133)),
                                 "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(from)
                                 + Renderer.formatLabel(playerNameIds[from]),
                                 new Short((short)(fromAlly != -1 ? fromAlly + 96
                                                   : fromRival + 133))
                             }, (short)203, new byte[]{1, (byte)toRival}, to);
            }
            if (fromAlly != -1) {
                UnitState.allies[fromAlly] = Renderer.setBit(UnitState.allies[fromAlly], from, true);
                processEvent(new Object[]{
                                 new Short((short)(fromAlly + 96)),
                                 "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(to)
                                 + Renderer.formatLabel(playerNameIds[to]),
                                 new Short((short)(toAlly != -1 ? toAlly + 96
                                                   : toRival + 133))
                             }, (short)203, new byte[]{2, (byte)fromAlly}, from);
            } else {
                UnitState.rivalries[fromRival] = Renderer.setBit(UnitState.rivalries[fromRival], from, true);
                processEvent(new Object[]{
                                 new Short((short)(fromRival + 133)),
                                 "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(to)
                                 + Renderer.formatLabel(playerNameIds[to]),
                                 new Short((short)(toAlly != -1 ? toAlly + 96
                                                   : toRival + 133))
                             }, (short)203, new byte[]{1, (byte)fromRival}, from);
            }
            // statCounters[3] feeds the diplomacy term in buildStatSummary at 5 points per
            // exchange.
            statCounters[3][to]++;
            statCounters[3][from]++;
            if (humanPlayers.contains(new Byte(from))) {
                if (Renderer.randomInt(0, 100) < PlayerData.levelChance[Display.level]) {
                    Stats.counts[from]++;
                }
            } else if (Renderer.randomInt(0, 100) < PlayerData.typeChance[PlayerData.typeIndex[from]]) {
                Stats.counts[from]++;
            }
            if (humanPlayers.contains(new Byte(to))) {
                if (Renderer.randomInt(0, 100) < PlayerData.levelChance[Display.level]) {
                    Stats.counts[to]++;
                }
            } else if (Renderer.randomInt(0, 100) < PlayerData.typeChance[PlayerData.typeIndex[to]]) {
                Stats.counts[to]++;
            }
        }
    }

    static String buildStatSummary() {
        short base = Display.baseScores[Display.level];
        byte provinces = bankLevel[currentLevel];
        int diplomacy = statCounters[5][currentLevel]
                        + statCounters[3][currentLevel] * 5
                        + statCounters[12][currentLevel] * 5;
        int enemies = statCounters[8][currentLevel]
                      - statCounters[9][currentLevel] + statCounters[6][currentLevel]
                      - statCounters[10][currentLevel];
        int withAllies = statCounters[11][currentLevel] * 10;
        int bonus = (Display.level + 1) * 25;
        int info;
        if (groupMoveDone) {
            info = 0;
        } else {
            // With Display.level 0, bonus is 25. With statCounters[2] = 40, info is 25 + 40*25/100
            // = 35, using integer division.
            info = bonus + statCounters[2][currentLevel] * bonus / 100;
        }
        int bounty = statCounters[13][currentLevel];
        // Besides building the text, this call stores the clamped total in finalScore. Zero terms
        // are shown without a sign, and bounty never gets a plus sign.
        finalScore = base + provinces + diplomacy + enemies
                     + withAllies + info + bounty;
        finalScore = Math.min(Math.max(finalScore, -32000), 32000);

        return Renderer.localize(Renderer.formatText((short)487, new Object[]{
                                             (base > 0 ? "+" : "") + String.valueOf(base),
                                             (provinces > 0 ? "+" : "")
                                             + String.valueOf(provinces),
                                             (diplomacy > 0 ? "+" : "")
                                             + String.valueOf(diplomacy),
                                             (enemies > 0 ? "+" : "") + String.valueOf(enemies),
                                             (withAllies > 0 ? "+" : "")
                                             + String.valueOf(withAllies),
                                             (info > 0 ? "+" : "") + String.valueOf(info),
                                             String.valueOf(bounty),
                                             (finalScore > 0 ? "+" : "") + String.valueOf(finalScore)
                                         }));
    }

    public static void centerOnSelected() {
        BattlePiece o = getObject(activeGroup);
        if (o != null) {
            cameraX = o.mapX - (cellWidth >> 1) - (cellHeight >> 1);
            cameraY = o.mapY + (cellWidth >> 1) - (cellHeight >> 1);
            clampCamera();
            // In phase 1 the camera moves without marking the view dirty.
            if (phase != 1) {
                dirty = true;
            }
        }
    }

    /**
     * nextInt() % 48642 lies in -48641..48641, so the sum lies in 90052..187334. It is always
     * positive, and abs leaves it unchanged.
     */
    static int nextRandomId() {
        return Math.abs(new Random().nextInt() % 48642 + 138693);
    }
}
