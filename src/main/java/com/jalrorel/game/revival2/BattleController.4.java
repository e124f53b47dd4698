package com.jalrorel.game.revival2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

// This file shows part 4 of 9 of the BattleController class. The other parts hold its remaining
// members, so a member that looks unassigned, unused or undeclared here may be assigned, used or
// declared there. This part covers battle start, unit placement, queued messages, region marking,
// relation and rank updates, and the SMS info parser.
final class BattleController extends MapBoard {
    static boolean gameOver;

    public static byte loadedCount;

    public static int areaCount;

    private static int selectedIndex2;

    private static Unit attacker;

    private static Unit defender;

    private static short baseWeight = 1;

    public static final Vector activeIds = new Vector();
    static final Hashtable cacheByKey = new Hashtable();
    static final Vector bonusRooms = new Vector();
    public static final String[] regionKeys = new String[]{
            "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8"};
    public static final byte[] scratchA;
    public static final byte[] baseCosts;
    public static final byte[] initiative;
    public static final byte[] activeSlot2;
    public static final int[] counts;
    public static byte statusCode;
    static int[][] statCounters;

    private static void startBattle(Unit defender, Unit attacker, byte units) {
        if (defender == null || attacker == null) {
            return;
        }

        // Each side records the other's kind as a bit in speed before the battle, whatever its
        // outcome.
        defender.speed = Util.setBit(defender.speed, attacker.kind, true);
        attacker.speed = Util.setBit(attacker.speed, defender.kind, true);
        meetFactions(defender.kind, attacker.kind);

        // Only a defender carrying the current player's flag bit gets an animated battle: the pair
        // and units are stored and animating is set instead of resolving here. Every other battle
        // resolves at once below.
        if (((defender.speed & flagMasks[currentPlayer])) != 0) {
            scrollToXY(defender.posX, defender.posY);
            defender.animTick = 0;
            BattleController.attacker = attacker;
            BattleController.defender = defender;

            if (BattleController.attacker.frame == 25 || BattleController.attacker.frame == 23 || BattleController.attacker.frame == 3) {
                BattleController.attacker.frame = 1;
            }

            selectedIndex2 = units;
            animating = true;
            repaintRequested = true;
        } else {
            defender.animTick = 0;
            BattleController.attacker = attacker;
            BattleController.defender = defender;

            for (int loop = 0; loop < 50; loop++) {
                resolveAttack();

                // The defender is checked first, so when both fall to zero in the same round the
                // defender loses. If neither drops to zero within 50 rounds, the loop ends with no
                // updateUnit call and no defense gain.
                if (BattleController.defender.animSpeed <= 0) {
                    updateUnit(BattleController.defender, BattleController.attacker.kind, false, false);
                    BattleController.attacker.defense++;
                    drawCellHighlight(graphics, 2, 2, BattleController.attacker.posX, BattleController.attacker.posY, frameTick, true);
                    drawRegion(graphics, 2, 2, tileCount, frameTick,
                            BattleController.attacker.posX - 1, BattleController.attacker.posY - 1, 3, 3);
                    break;
                } else if (BattleController.attacker.animSpeed <= 0) {
                    updateUnit(BattleController.attacker, BattleController.defender.kind, false, true);
                    BattleController.defender.defense++;
                    drawCellHighlight(graphics, 2, 2, BattleController.defender.posX, BattleController.defender.posY, frameTick, true);
                    drawRegion(graphics, 2, 2, tileCount, frameTick,
                            BattleController.defender.posX - 1, BattleController.defender.posY - 1, 3, 3);
                    break;
                }
            }
        }
    }

    static void addUnit(SpriteState unit) {
        System.gc();
        objectsById.put(new Short(unit.frame), unit);
        // regionKeys has eight entries, so unit.kind must be 0 to 7.
        Vector type = (Vector) cacheByKey.get(regionKeys[unit.kind]);

        if (type == null) {
            type = new Vector();
            cacheByKey.put(regionKeys[unit.kind], type);
        }

        type.addElement(new Short(unit.frame));
        // Raises baseWeight past an explicitly given id so that placeUnit's automatic ids never
        // reuse it. For example, adding frame 12 while baseWeight is 5 makes it 13, while frame 3
        // leaves it at 5.
        baseWeight = (short) (unit.frame >= baseWeight ? unit.frame + 1 : baseWeight);
        cellItems[unit.width][unit.height] = unit.frame;
    }

    static void insertIntoQueue(SpriteState unit, Unit target) {
        if (target.facing != 0) {
            for (byte loop = 0; loop < unit.items.size(); loop++) {
                Unit current = getUnit(((Short) unit.items.elementAt(loop)).shortValue());

                // Keeps items ordered by unitTypes[facing][2] ascending, with ties ordered by
                // animSpeed ascending. The target goes before the first strictly larger entry, so
                // equal entries already queued stay ahead of it. Ids that resolve to null are
                // skipped. The id stored is target.maxHp.
                if (current != null && (GameData.unitTypes[current.facing][2] > GameData.unitTypes[target.facing][2] || (GameData.unitTypes[current.facing][2] == GameData.unitTypes[target.facing][2] && current.animSpeed > target.animSpeed))) {
                    unit.items.insertElementAt(new Short(target.maxHp), loop);
                    return;
                }
            }

            unit.items.addElement(new Short(target.maxHp));
        } else {
            // A target with facing 0 goes to the front, except behind a leading entry whose facing
            // is 24, which keeps first place.
            Unit top = null;
            byte index = 0;

            if (unit.items.size() > 0) {
                top = getUnit(((Short) unit.items.firstElement()).shortValue());

                if (top != null && top.facing == 24) {
                    index = 1;
                }
            }

            unit.items.insertElementAt(new Short(target.maxHp), index);
        }
    }

    /**
     * Only askers outside bonusRooms whose relation is at or below 0 have the unit made visible.
     */
    private static void showIfVisible(Object unit, byte asker, byte other) {
        if (!bonusRooms.contains(new Byte(asker)) && relations[asker][other] <= 0) {
            GameData.setVisible(unit, asker, true);
        }
    }

    static void queueMessage(short string, int listnr, Object[] params, byte[] data, byte slot, byte bgalpha, short alphadelay, int bool) {
        // Slot -1 broadcasts to every player in bonusRooms, and a slot not in bonusRooms drops the
        // message. listnr 1 appends the message; any other value puts it at the front of the
        // queue.
        if (slot == -1) {
            for (int loop = 0; loop < bonusRooms.size(); loop++) {
                byte player = ((Byte) bonusRooms.elementAt(loop)).byteValue();
                if (listnr == 1) {
                    queues[player].addElement(new FrameData(string, params, data, player, bgalpha, alphadelay, bool));
                } else {
                    queues[player].insertElementAt(
                            new FrameData(string, params, data, player,
                                    bgalpha, alphadelay, bool), 0);
                }
            }
        } else if (bonusRooms.contains(new Byte(slot))) {
            if (listnr == 1) {
                queues[slot].addElement(new FrameData(string, params, data, slot, bgalpha, alphadelay, bool));
            } else {
                queues[slot].insertElementAt(
                        new FrameData(string, params, data, slot, bgalpha,
                                alphadelay, bool), 0);
            }
        }
    }

    /**
     * With flag true only gameOver and layoutBoard run. The progress display, graphics mode,
     * reset, random seeding and player placement all need flag false.
     */
    public static void initLevel(boolean flag) {
        if (!flag) {
            MenuHelper.showProgress(true);
        }

        gameOver = GameState.flags[GameState.currentFlag];

        if (!flag && GameState.flags[GameState.otherFlag]) {
            graphics.setMode(0);
            graphics.setClip(0, 0, tileCount, frameTick);

            if (GameState.doubleBuffered) {
                backBuffer.setMode(0);
                backBuffer.setClip(0, 0, viewX, viewY);
            }
        }

        layoutBoard();

        if (!flag) {
            MenuHelper.showProgress(true);
        }

        if (!flag) {
            resetBoard();
            resetSession();
            System.gc();
            Thread.yield();
            Cursor.unitMasks[12] = -1;
            Cursor.cityMasks[1] = -1;
            Cursor.cityMasks[2] = -1;
            Cursor.cityMasks[3] = -1;
            Cursor.cityMasks[24] = -1;
            Util.seedRandom(System.currentTimeMillis());
            GameMenu.initTerrain();
            int strongest = -1;
            int weakest = -1;
            // minStat starts at 100 and maxStat at 0, and the comparisons are strict. Ties
            // therefore keep the lowest index, and an area at 100 or above never becomes weakest.
            // If no area qualifies, both stay -1, which below means no region limit.
            short minStat = 100;
            short maxStat = 0;

            // strongest and weakest areas among those with a first stat of at least 3
            for (byte loop = 0; loop < areaCount; loop++) {
                if (GameData.stats[loop][0] >= 3) {
                    if (GameData.stats[loop][0] > maxStat) {
                        maxStat = GameData.stats[loop][0];
                        strongest = loop;
                    }

                    if (GameData.stats[loop][0] < minStat) {
                        minStat = GameData.stats[loop][0];
                        weakest = loop;
                    }
                }
            }

            for (int loop = 0; loop < activeIds.size(); loop++) {
                MenuHelper.showProgress(true);
                byte current = ((Byte) activeIds.elementAt(loop)).byteValue();
                baseCosts[current] = (byte) GameData.playerData[current][5];
                initiative[current] = (byte) Util.randomBetween(0, 5);
                barColors[current] = GameData.playerData[current][0] * 10;
                // counts and halfBase hold half of the scaled value; for example, playerData 7
                // gives 70 and 35.
                counts[current] = barColors[current] >> 1;
                Cursor.baseMorale[current] = GameData.playerData[current][1] * 10;
                MenuHelper.halfBase[current] = Cursor.baseMorale[current] >> 1;

                // A -1 in playerData columns 2, 3, 4 and 7 means there is no entry.
                if (GameData.playerData[current][2] != -1) {
                    Cursor.unitMasks[GameData.playerData[current][2]] = Util.setBit(Cursor.unitMasks[GameData.playerData[current][2]], current, true);
                }

                if (GameData.playerData[current][3] != -1) {
                    Cursor.cityMasks[GameData.playerData[current][3]] = Util.setBit(Cursor.cityMasks[GameData.playerData[current][3]], current, true);
                }

                // the start spot must lie in targetRegion (if set) and outside avoidRegion (if set)
                int avoidRegion;
                int targetRegion;

                // On level 0, players in bonusRooms start in the strongest area. Other players
                // with a base cost of 30 or more avoid the weakest area, and those at -30 or below
                // start in it. On level 1, bonusRooms players avoid the strongest area. On level 2
                // and above, bonusRooms players start in the weakest area, and others with a cost
                // of 20 or more avoid it.
                if (GameState.levelIndex == 0) {
                    if (bonusRooms.contains(new Byte(current))) {
                        avoidRegion = -1;
                        targetRegion = strongest;
                    } else if (baseCosts[current] >= 30) {
                        targetRegion = -1;
                        avoidRegion = weakest;
                    } else if (baseCosts[current] <= -30) {
                        avoidRegion = -1;
                        targetRegion = weakest;
                    } else {
                        targetRegion = -1;
                        avoidRegion = -1;
                    }
                } else if (GameState.levelIndex == 1) {
                    if (bonusRooms.contains(new Byte(current))) {
                        targetRegion = -1;
                        avoidRegion = strongest;
                    } else {
                        targetRegion = -1;
                        avoidRegion = -1;
                    }
                } else if (GameState.levelIndex >= 2) {
                    if (bonusRooms.contains(new Byte(current))) {
                        avoidRegion = -1;
                        targetRegion = weakest;
                    } else if (baseCosts[current] >= 20) {
                        targetRegion = -1;
                        avoidRegion = weakest;
                    } else {
                        targetRegion = -1;
                        avoidRegion = -1;
                    }
                } else {
                    targetRegion = -1;
                    avoidRegion = -1;
                }

                short bestRow = 0;
                int bestScore = 0;
                short bestCol = 0;

                // bestScore, bestCol and bestRow are declared outside this loop, so they carry
                // over between attempts: a later attempt moves the chosen spot only when one of
                // its 7x7 cells scores higher than every cell scored before. Attempts run from 0
                // to 400, and a player who is never placed gets no starting units.
                for (int attempt = 0; attempt <= 400; attempt++) {
                    int col = Util.randomBetween(1, gridCols - 2);
                    int row = Util.randomBetween(1, gridRows - 2);

                    if (targetRegion != -1) {
                        // With a target region, the candidate is taken within 10 cells of its
                        // anchor, wrapped around the grid, instead of anywhere on it.
                        short x = MapBoard.wrapIndex(GameData.anchorX[targetRegion] + Util.randomBetween(-10, 10), gridCols);
                        short y = MapBoard.wrapIndex(GameData.anchorY[targetRegion] + Util.randomBetween(-10, 10), gridRows);
                        col = x;
                        row = y;
                    }

                    if (isHighCell(col, row) && ((targetRegion == -1 || GameData.ownerAt(col, row) == targetRegion) && (avoidRegion == -1 || GameData.ownerAt(col, row) != avoidRegion))) {
                        for (int dx = -3; dx <= 3; dx++) {
                            short nearCol = MapBoard.wrapIndex(col + dx, gridCols);

                            for (int dy = -3; dy <= 3; dy++) {
                                short nearRow = MapBoard.wrapIndex(row + dy, gridRows);

                                if (isHighCell(nearCol, nearRow) && !GameData.isBlocked(nearCol, nearRow, 4)) {
                                    int score = GameData.scoreTile(nearCol, nearRow,
                                            current, true, true);

                                    if (score > bestScore) {
                                        bestScore = score;
                                        bestRow = nearRow;
                                        bestCol = nearCol;
                                    }
                                }
                            }
                        }

                        // isSafeSpot returns true as soon as one of the first loadedCount anchors
                        // probes to something other than 10. With loadedCount 0 it returns false,
                        // so no spot is accepted.
                        if (bestScore > 0 && isSafeSpot(bestCol, bestRow, current)) {
                            SpriteState unit = new SpriteState(current,
                                    bestCol, bestRow, (short) 10,
                                    Util.nextRandom());

                            if (placeUnit(unit, -1)) {
                                // The first unit uses type 0. Up to two more units, of the types
                                // in playerData columns 4 and 7, are stacked on the same cell, all
                                // sharing the new object's id.
                                queueUnit(new Unit(current,
                                        bestCol, bestRow, (byte) 0,
                                        (byte) 1,
                                        unit.frame), -1, true);

                                if (GameData.playerData[current][4] != -1) {
                                    queueUnit(new Unit(current,
                                            bestCol, bestRow,
                                            (byte) GameData.playerData[current][4], (byte) 1,
                                            unit.frame), -1, true);
                                }

                                if (GameData.playerData[current][7] != -1) {
                                    queueUnit(new Unit(current,
                                            bestCol, bestRow,
                                            (byte) GameData.playerData[current][7], (byte) 1,
                                            unit.frame), -1, true);
                                }

                                break;
                            }
                        } else if (attempt >= 399 && (targetRegion != -1 || avoidRegion != -1)) {
                            // no spot found under the region limits: retry without them
                            attempt = 0;
                            // This relaxing happens at most once, because both limits are -1
                            // afterwards. It is reached only when attempt 399 or 400 lands on a
                            // cell that passes the high-cell and region test. After attempt is set
                            // to 0 the loop goes on from attempt 1.
                            avoidRegion = -1;
                            targetRegion = -1;
                        }
                    }
                }
            }

            updateThreatLevels();
            drawGrid(graphics, 2, 2, tileCount, frameTick);

            if (GameState.doubleBuffered) {
                drawGrid(backBuffer, viewWidth, viewHeight, viewX, viewY);
            }

            System.gc();

            if (!selectNext(true, true)) {
                selectNextUnit(true);
            }
        }
    }

    /**
     * alertState 1 pairs with data[0] 2, and alertState 2 pairs with data[0] 1, in both cases
     * matched against activeSlot2 on data[1]. tryInfluence uses the same pairing, with 2 for city
     * masks and 1 for unit masks. Players outside bonusRooms get no message; a match clears their
     * alert and resets them.
     */
    private static void processEvent(Object[] units, short type, byte[] data, byte channel) {
        if (bonusRooms.contains(new Byte(channel))) {
            queueMessage(type, 0, units, data, channel, (byte) 0, (short) 164, 10);

            if (data[0] == 1 && data[1] == 13) {
                queueMessage((short) 233, 0, null, new byte[]{2, 24}, channel, (byte) 0, (short) 120, 4);
            }

            if (Cursor.alertState[channel] == 1 && activeSlot2[channel] == data[1] && data[0] == 2 || Cursor.alertState[channel] == 2 && activeSlot2[channel] == data[1] && data[0] == 1) {
                queueMessage((short) 5, 0, null, null, channel, (byte) -1, (short) -1, -1);
            }
        } else if (Cursor.alertState[channel] == 1 && data[0] == 2 && activeSlot2[channel] == data[1] || Cursor.alertState[channel] == 2 && data[0] == 1 && activeSlot2[channel] == data[1]) {
            Cursor.alertState[channel] = 0;
            GameData.resetPlayer(channel);
        }
    }

    /**
     * Breadth-first fill over the eight neighbours, with wrap-around. Each cell is zeroed when
     * taken from the queue, and only non-zero cells not already queued are added, so every cell is
     * counted once. The caller's grid is left cleared over the whole region.
     */
    private static void markRegion(byte[][] grid, short col, short row, byte faction) {
        Vector checked = new Vector();
        checked.addElement(new Short(packShorts(col, row)));

        while (checked.size() > 0) {
            short current = ((Short) checked.elementAt(0)).shortValue();
            short row2 = MapBoard.wrapIndex(highByte(current), grid.length);
            short col2 = MapBoard.wrapIndex(lowByte(current), grid[0].length);
            checked.removeElementAt(0);

            if (grid[row2][col2] != 0) {
                // unitInfo[..][5] must be 15 or more: 15 counts in column 0, 16 in column 1 and 17
                // in column 2. Value 17 also adds to at most one of columns 4, 3 or 5, tested in
                // that order.
                GameData.stats[faction][GameData.unitInfo[grid[row2][col2]][5] - 15]++;

                if (GameData.unitInfo[grid[row2][col2]][5] == 17) {
                    if (GameData.unitInfo[grid[row2][col2]][3] > 1) {
                        GameData.stats[faction][4]++;
                    } else if (GameData.unitInfo[grid[row2][col2]][2] > 1) {
                        GameData.stats[faction][3]++;
                    } else if (GameData.unitInfo[grid[row2][col2]][4] > 2) {
                        GameData.stats[faction][5]++;
                    }
                }

                grid[row2][col2] = 0;

                for (int loop = 0; loop < 8; loop++) {
                    short nextRow = MapBoard.wrapIndex(GameData.neighborOffsets[0][loop] + row2, grid.length);
                    short nextCol = MapBoard.wrapIndex(GameData.neighborOffsets[1][loop] + col2, grid[0].length);

                    if (grid[nextRow][nextCol] != 0
                            && !checked.contains(new Short(
                            packShorts(nextRow, nextCol)))) {
                        checked.addElement(new Short(packShorts(nextRow, nextCol)));
                    }
                }
            }
        }
    }

    /**
     * Both branches need relations[asker][kind] at or below 0. The second branch compares only the
     * low eight bits of speed masked by the asker's flag against scratchA for the unit's kind.
     */
    private static boolean isReachable(Unit unit, byte asker) {
        return
                (Util.hasBit(unit.speed, asker)
                        && relations[asker][unit.kind] <= 0)
                        || ((((byte) (unit.speed & flagMasks[asker]))
                        != 0)
                        && (((byte) (((byte) (unit.speed & flagMasks[asker])) & scratchA[unit.kind]))
                        != 0)
                        && relations[asker][unit.kind] <= 0);
    }

    static boolean placeUnit(SpriteState unit, int frame) {
        System.gc();

        // Placement is refused with less than 6000 bytes free after the collection, before any
        // state is changed.
        if (Runtime.getRuntime().freeMemory() < 6000L) {
            return false;
        }

        if (isObjectCell(unit.width, unit.height)) {
            return false;
        }

        // An explicit id keeps baseWeight ahead of it, as in addUnit; -1 takes the next automatic
        // id.
        if (frame != -1) {
            unit.frame = (short) frame;
            baseWeight = (short) (unit.frame >= baseWeight ? unit.frame + 1 : baseWeight);
        } else {
            unit.frame = baseWeight++;
        }

        objectsById.put(new Short(unit.frame), unit);
        Vector type = (Vector) cacheByKey.get(regionKeys[unit.kind]);

        if (type == null) {
            type = new Vector();
            cacheByKey.put(regionKeys[unit.kind], type);
        }

        type.addElement(new Short(unit.frame));

        for (int row = -1; row < 2; row++) {
            short col = MapBoard.wrapIndex(unit.width + row, gridCols);

            for (int column = -1; column < 2; column++) {
                short row2 = MapBoard.wrapIndex(unit.height + column, gridRows);

                // Only automatic placement resets units around the 3x3 block. A negative cellItems
                // value keys a stack in stacksByCell, and a positive one a single unit. Frames 3,
                // 4, 23 and 25 return to 1, and frames 24 and 26 go through updateUnit.
                if (frame == -1) {
                    if (cellItems[col][row2] < 0) {
                        Vector cell = (Vector) stacksByCell.get(
                                new Short(cellItems[col][row2]));

                        for (int loop = 0; loop < cell.size(); loop++) {
                            Unit u = getUnit(((Short) cell.elementAt(loop)).shortValue());

                            if (u.frame == 4 || u.frame == 3 || u.frame == 25 || u.frame == 23) {
                                u.frame = 1;
                            }

                            if (u.frame == 26 || u.frame == 24) {
                                updateUnit(u, -1, false, false);
                            }
                        }
                    } else if (cellItems[col][row2]
                            > 0) {
                        Unit m = getUnitAt(col, row2);

                        if (m != null) {
                            if (m.frame == 4 || m.frame == 3 || m.frame == 25 || m.frame == 23) {
                                m.frame = 1;
                            }

                            if (m.frame == 26 || m.frame == 24) {
                                updateUnit(m, -1, false, false);
                            }
                        }
                    }
                }

                // state rises once per high cell in the 3x3 block, so it grows by 0 to 9 from its
                // previous value.
                if (isHighCell(col, row2)) {
                    unit.state++;
                }
            }
        }

        cellItems[unit.width][unit.height] = unit.frame;
        unit.facing = Util.setBit(unit.facing, unit.kind, true);
        unit.speed = GameData.ownerAt(unit.width, unit.height);

        paintRegion(graphics, 2, 2, tileCount, frameTick,
                (unit.width - 3), (unit.height - 3), 7, 7, unit.kind);

        if (GameState.doubleBuffered) {
            paintRegion(backBuffer, viewWidth, viewHeight, viewX, viewY, (unit.width - 3), (unit.height - 3), 7, 7, unit.kind);
        }

        drawRegion(graphics, 2, 2, tileCount, frameTick,
                unit.width - 1, unit.height - 1, 3, 3);
        GameData.registerUnit(unit);
        unit.delay = unit.scores[0];
        return true;
    }

    private static boolean isSafeSpot(short col, short row, byte slot) {
        boolean unsafe = false;

        for (int loop = 0; loop < loadedCount; loop++) {
            if (GameData.probeTile(col, row, GameData.anchorX[loop], GameData.anchorY[loop],
                    90, false, slot, 1, 1) != 10) {
                unsafe = true;
                break;
            }
        }

        return unsafe;
    }

    /**
     * Returns null in three cases: the decoded data holds no readable UTF string, it has fewer
     * than 8 '|' fields, or it has exactly 10 fields and the SMSC property is absent or matches no
     * listed prefix. The result has six slots. Slot 4 is field 5 with type true, otherwise field
     * 7, and slot 5 stays null when type is false.
     */
    public static String[] parseSmsInfo(String in, int key, boolean type) {
        String[] prefixArray = null;
        byte[] smsc = Util.decodeBytes(in, key, true);
        ByteArrayInputStream bais = new ByteArrayInputStream(smsc);
        DataInputStream dis = new DataInputStream(bais);
        String noSmsc = null;

        try {
            noSmsc = dis.readUTF();
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                dis.close();
                bais.close();
            } catch (Exception ex) {
            }
        }

        String noSmscArray[] = Util.split(noSmsc, '|');
        if (noSmscArray.length > 7) {
            prefixArray = new String[6];
            prefixArray[0] = noSmscArray[0];
            prefixArray[1] = noSmscArray[1];

            if (type) {
                prefixArray[4] = noSmscArray[5];
                prefixArray[5] = noSmscArray[6];
            } else {
                prefixArray[4] = noSmscArray[7];
            }

            // With exactly 10 fields, fields 3, 4, 8 and 9 are parallel ';' lists. The first entry
            // of field 8 that prefixes the device SMSC number, after a leading '+' is removed,
            // picks the same index from the other lists. All four lists therefore need at least
            // that many entries. For example, "+4412" is matched as "4412", so an entry "44"
            // matches.
            if (noSmscArray.length == 10) {
                String smscSlot = System.getProperty("wireless.messaging.sms.smsc");

                if (smscSlot != null) {
                    int loop = -1;
                    String smsList[] = null;
                    String portList[] = null;
                    String smscList[] = null;
                    String opNames[] = null;

                    if (smscSlot.startsWith("+")) {
                        smscSlot = smscSlot.substring(1);
                    }

                    smsList = Util.split(noSmscArray[3], ';');
                    portList = Util.split(noSmscArray[4], ';');
                    smscList = Util.split(noSmscArray[8], ';');
                    opNames = Util.split(noSmscArray[9], ';');

                    for (loop = 0; loop < smscList.length; loop++) {
                        if (smscSlot.startsWith(smscList[loop])) {
                            break;
                        }
                    }

                    if (loop < smscList.length) {
                        // The number is appended to slot 1 with no separating space.
                        prefixArray[1] = prefixArray[1] + smsList[loop] +
                                " (" + opNames[loop] + ").";

                        if (type) {
                            prefixArray[1] = prefixArray[1] + " " + noSmscArray[2];
                        }

                        prefixArray[2] = smsList[loop];
                        prefixArray[3] = portList[loop];
                    } else {
                        prefixArray = null;
                    }
                } else {
                    prefixArray = null;
                }
            } else {
                // With 8, 9, or 11 and more fields, type false leaves slots 2 and 3 null.
                if (type) {
                    prefixArray[1] = prefixArray[1] + " " + noSmscArray[2];
                    prefixArray[2] = noSmscArray[3];
                    prefixArray[3] = noSmscArray[4];
                }
            }
        }

        return prefixArray;
    }

    /**
     * Zeroes every column except 14 and 15, then stores in column 16 the rank computed from the
     * zeroed stats. The column count comes from row 0.
     */
    public static void resetUnitStats(byte unit) {
        int loop = 0;

        for (loop = 0; loop < GameData.playerStats[0].length; loop++) {
            if (loop != 14 && loop != 15) {
                GameData.playerStats[unit][loop] = 0;
            }
        }

        GameData.playerStats[unit][16] = (short) GameData.computeRank(unit);
    }

    private static void tryInfluence(byte unit, byte recipient) {
        if (unit == transparentIndex) {
            return;
        }

        if (bonusRooms.contains(new Byte(recipient))) {
            // For a recipient in bonusRooms, influence passes on the level's chance roll. It also
            // passes when the unit's column 19 leads by more than margin+1 and its column 9
            // exceeds 1.5 times the recipient's, or when the lead exceeds twice the margin. With
            // margin 3 and a recipient column 9 of 5, that means a lead over 4 with column 9 above
            // 7, or a lead over 6.
            if (!(Util.randomInRange(0, 100) <= GameData.chanceByLevel[GameState.levelIndex]
                    || GameData.playerStats[unit][19] - GameData.playerStats[recipient][19] > GameData.marginByLevel[GameState.levelIndex] + 1
                    && GameData.playerStats[unit][9] > GameData.playerStats[recipient][9] * 3 / 2
                    || GameData.playerStats[unit][19] - GameData.playerStats[recipient][19] > GameData.marginByLevel[GameState.levelIndex] * 2)) {
                return;
            }
        } else if (Util.randomInRange(0, 100) > GameData.baseChances[GameData.typeIndex[recipient]]) {
            return;
        }

        // temp is 2 when a city mask was shared, 1 when a unit mask was shared
        int temp = -1;
        byte loop = 0;
        byte type = -1;
        byte city = -1;

        // At most one mask is shared per call: the first city mask the unit has and the recipient
        // lacks, otherwise the first such unit mask other than 24.
        for (loop = 0; loop < GameData.unitTypes.length; loop++) {
            if (Util.hasBit(Cursor.cityMasks[loop], unit) && !Util.hasBit(Cursor.cityMasks[loop], recipient)) {
                Cursor.cityMasks[loop] = Util.setBit(Cursor.cityMasks[loop], recipient, true);
                city = loop;
                temp = 2;
                break;
            }
        }

        if (city == -1) {
            for (loop = 0; loop < Cursor.unitSlots.length; loop++) {
                if (Util.hasBit(Cursor.unitMasks[loop], unit)
                        && !Util.hasBit(Cursor.unitMasks[loop], recipient)
                        && loop != 24) {
                    Cursor.unitMasks[loop] = Util.setBit(Cursor.unitMasks[loop], recipient, true);
                    type = loop;
                    temp = 1;
                    break;
                }
            }
        } else {
            type = city;
        }

        if (type != -1) {
            statCounters[4][recipient]++;

            if (bonusRooms.contains(new Byte(unit)) || bonusRooms.contains(new Byte(recipient))) {
                GameData.playerStats[recipient][16] = (short) GameData.computeRank(recipient);
                // The second argument is 96 plus the city index or 133 plus the unit index; for
                // example, city 3 gives 99.
                queueMessage(
                        (short) 204,
                        0,
                        new Object[]{new Short(iconIds[recipient]), new Short((short) ((temp == 2 ? 96 : 133) + type))},
                        new byte[]{(byte) temp, type},
                        (byte) -1,
                        (byte) 0,
                        (short) 164,
                        10);

                if (recipient == currentPlayer
                        && (temp == 2 ? (Cursor.alertState[recipient] == 1
                        && activeSlot2[recipient] == type)
                        : (Cursor.alertState[recipient] == 2
                        && activeSlot2[recipient] == type))) {
                    queueMessage((short) 5, 0, null, null, recipient, (byte) -1, (short) -1, -1);
                }
            }

            if (!bonusRooms.contains(new Byte(recipient))
                    && (Cursor.alertState[recipient] == 1 && temp == 2 && activeSlot2[recipient] == type
                    || Cursor.alertState[recipient] == 2 && temp == 1
                    && activeSlot2[recipient] == type)) {
                Cursor.alertState[recipient] = 0;
                GameData.resetPlayer(recipient);
            }
        }
    }

    private static void linkRelation(byte rel1, byte rel2, boolean suppress) {
        byte value = 0;

        // Nothing changes once either direction has a relation or a pending tile code.
        if (relations[rel1][rel2] != 0 || relations[rel2][rel1] != 0) {
            return;
        }

        if (tileCodes[rel1][rel2] != 0 || tileCodes[rel2][rel1] != 0) {
            return;
        }

        if (rel2 == transparentIndex) {
            relations[rel1][rel2] = -40;
            relations[rel2][rel1] = -40;
            return;
        }

        value = scoreMatchup(rel1, rel2);

        if (bonusRooms.contains(new Byte(rel1)) && !suppress) {
            if (tileCodes[rel1][rel2] == 0
                    && tileCodes[rel2][rel1] == 0) {
                value = combineMarks(rel1, rel2, value);

                if (value > 0) {
                    tileCodes[rel2][rel1] = value;
                    queueMessage((short) 249, 0, new Object[]{new Byte(rel2)}, new byte[]{24, rel2}, rel1, (byte) 32, iconIds[rel2], 4);
                } else {
                    relations[rel1][rel2] = -40;
                    relations[rel2][rel1] = -40;
                    randomizeDelay(rel1, rel2, true);
                    queueMessage((short) 212, 0, null, new byte[]{24, rel2}, rel1, (byte) 0, iconIds[rel2], 6);
                }
            }
        } else if (bonusRooms.contains(new Byte(rel2)) || (bonusRooms.contains(new Byte(rel1)) && suppress)) {
            // temp is always the side in bonusRooms that receives the message, and temp2 is the
            // other side: temp is rel1 when suppress is set, otherwise rel2.
            byte temp = 0;
            byte temp2 = 0;

            if (suppress) {
                temp = rel1;
                temp2 = rel2;
            } else {
                temp = rel2;
                temp2 = rel1;
            }

            value = combineMarks(temp2, temp, value);

            // Here only a value of exactly -40 sets the relation both ways; every other combined
            // value is stored in tileCodes.
            if (value != -40) {
                if (tileCodes[temp][temp2] == 0) {
                    tileCodes[temp][temp2] = value;
                    queueMessage((short) 250, 0, new Object[]{new Byte(temp2)}, new byte[]{24, temp2}, temp, (byte) 57, iconIds[temp2], 4);
                }
            } else {
                relations[temp2][temp] = value;
                relations[temp][temp2] = value;
                randomizeDelay(temp2, temp, true);
                queueMessage((short) 212, 0, null, new byte[]{24, temp2}, temp, (byte) 0, iconIds[temp2], 6);
            }
        } else {
            // When neither side is in bonusRooms, the combined value is applied directly in both
            // directions.
            value = combineMarks(rel1, rel2, value);
            relations[rel1][rel2] = value;
            relations[rel2][rel1] = value;
            randomizeDelay(rel1, rel2, true);
        }
    }
}
