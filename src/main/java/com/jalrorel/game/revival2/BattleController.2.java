package com.jalrorel.game.revival2;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class BattleController extends MapBoard {

    public static int levelIndex;
    private static int selectedIndex3;
    private static int hoverIndex;
    private static int battleCount;
    private static int moveDirection;
    static Display boardView;
    static Unit activeUnit;
    static int phaseIndex;
    static byte currentPlayer3;
    public static final byte[] presetValues = {12, 18, 24, 30, 120};
    static final Vector actionQueue = new Vector();
    static short pendingKind = 1;
    public static short roundNumber = 1;
    public static final Vector activeIds = new Vector();
    static final Hashtable cacheByKey = new Hashtable();
    static final Vector bonusRooms = new Vector();
    static byte phase2 = 0;
    public static final String[] regionKeys = {"r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8"};
    public static final byte[] baseCosts = new byte[8];
    public static byte[][] ratings;
    public static final byte[] activeSlot2 = new byte[8];
    public static byte lastSide;
    static int[][] statCounters;
    public static int boundsRight;
    public static int boundsBottom;
    public static int gridWidth;
    public static int gridHeight;
    public static int moraleLimit;
    public static int luckOffset;
    public static int offsetY;
    public static int maxCount;
    public static boolean debugOn;

    /**
     * Tries one step by (dx, dy). Returns 0 when the unit has no move points, 1 when the step is
     * refused, 2 when a battle starts instead, 4 when override declines to join a friendly unit,
     * and 3 when the unit moved.
     */
    public static byte moveUnit(final Unit unit, final int dx, final int dy, final boolean override) {
        if (unit.movePoints <= 0) {
            return 0;
        }
        boolean captured = false;
        final short fromX = unit.x, fromY = unit.y;
        final short toX = wrapIndex(fromX + dx, gridCols), toY = wrapIndex(fromY + dy, gridRows);
        final short target2 = cellItems[toX][toY];
        // An empty cell is claimed for the unit before the old cell is released further down. A
        // type with column 3 equal to 0 cannot enter a high cell, and one with 1 cannot enter any
        // other cell.
        if (target2 == 0) {
            if (isHighCell(toX, toY)) {
                if (GameData.unitTypes[unit.type][3] == 0) {
                    return 1;
                }
            } else if (GameData.unitTypes[unit.type][3] == 1) {
                return 1;
            }
            cellItems[toX][toY] = unit.id;
        } else if (isObjectCell(toX, toY)) {
            final SpriteState piece = getObject(cellItems[toX][toY]);
            if (piece.owner == unit.owner) {// own object
                // Entering an own object is refused for column-3 value 0, and for value 1 unless
                // the step starts on a high cell.
                if (GameData.unitTypes[unit.type][3] == 0 || (!isHighCell(fromX, fromY) && GameData.unitTypes[unit.type][3] == 1)) {
                    return 1;
                }
                insertIntoQueue(piece, unit);
            } else {
                // A foreign object is off limits when the relation blocks it. The current player's
                // unit stepping without a target (targetX -1) is exempt from that block. A
                // column-3 value 1 unit starting off a high cell is always refused.
                if (((relations[unit.owner][piece.owner] >= 10 || relations[unit.owner][piece.owner] == 0 && piece.owner != neutralPlayer) && (unit.owner != currentPlayer || unit.targetX != -1))
                        || (!isHighCell(fromX, fromY) && GameData.unitTypes[unit.type][3] == 1)) {
                    // A standing order aimed at this very object is dropped, so the unit stops
                    // walking into a cell it cannot take.
                    if ((unit.order == 8 || unit.order == 9 || unit.order == 22) && unit.targetX == piece.x && unit.targetY == piece.y) {
                        unit.targetX = -1;
                        unit.targetY = -1;
                        unit.order = 1;
                    }
                    return 1;
                } else { // capture
                    if (piece.garrison.size() == 1) {
                        final Unit u = getUnit(((Short) piece.garrison.lastElement()).shortValue());
                        if (u != null && u.type == 24 && GameData.unitTypes[unit.type][3] != 0) {
                            applyEffect(getUnit(((Short) piece.garrison.lastElement()).shortValue()), -1, false, false);
                        }
                    }
                    // a lone leader moves to another object of the same group instead of defending
                    if (piece.garrison.size() == 1 && piece.owner != neutralPlayer && GameData.thresholds[GameData.levels[piece.owner]] <= GameData.players[piece.owner][9] && !bonusRooms.contains(new Byte(piece.owner)) && piece.garrison.contains(new Short(GameData.players[piece.owner][14]))) {
                        final Vector units = (Vector) cacheByKey.get(regionKeys[piece.owner]);
                        if (units != null) {
                            for (final Enumeration en = units.elements(); en.hasMoreElements();) {
                                final SpriteState obj = getObject(((Short) en.nextElement()).shortValue());
                                if (obj != null && obj.id != piece.id && obj.groupId == piece.groupId) {
                                    final Unit u = getUnit(GameData.players[piece.owner][14]);
                                    u.x = obj.x;
                                    u.y = obj.y;
                                    u.homeId = obj.id;
                                    obj.garrison.insertElementAt(new Short(u.id), 0);
                                    // With the garrison emptied, the capture below proceeds as
                                    // undefended.
                                    piece.garrison.removeAllElements();
                                    break;
                                }
                            }
                        }
                    }

                    if (piece.garrison.size() > 0) { // defended: attack the garrison
                        // Types 0, 1 and 2 never attack a garrison. The defender is the most
                        // recently added garrison entry.
                        if (unit.type != 1 && unit.type != 0 && unit.type != 2 && (isHighCell(fromX, fromY) || GameData.unitTypes[unit.type][3] != 1)) {
                            startBattle(unit, getUnit(((Short) piece.garrison.lastElement()).shortValue()), GameData.directionOf(dx, dy));
                            return 2;
                        } else {
                            return 1;
                        }
                    }
                    if (GameData.unitTypes[unit.type][3] == 0) {
                        // A non-current-player unit also loses its order and move points, so it
                        // does not retry this turn.
                        if (unit.owner != currentPlayer) {
                            unit.order = 1;
                            unit.movePoints = 0;
                        }
                        return 1;
                    }
                    statCounters[6][unit.owner]++;
                    statCounters[10][piece.owner]++;
                    final byte oldL = piece.owner;
                    // finishUnit runs here, before the owner changes, which is why it is skipped
                    // again further down when captured is set.
                    finishUnit(unit);
                    resolveAttack(unit.owner, piece.owner);
                    ((Vector) cacheByKey.get(regionKeys[piece.owner])).removeElement(new Short(piece.id));
                    GameData.players[piece.owner][9] = (short) (GameData.players[piece.owner][9] - 1);
                    piece.owner = unit.owner;
                    piece.taskIndex = -1;
                    Vector corrV = (Vector) cacheByKey.get(regionKeys[piece.owner]);
                    // The new owner's list is created on first capture.
                    if (corrV == null) {
                        corrV = new Vector();
                        cacheByKey.put(regionKeys[piece.owner], corrV);
                    }
                    corrV.addElement(new Short(piece.id));
                    piece.garrison.addElement(new Short(unit.id));
                    GameData.objectLists[unit.owner].removeElement(piece);
                    // Work in progress is undone before the work fields are reset to -1, -1 and 0.
                    if (piece.workProgress > 0) {
                        GameMenu.clearTile(piece, piece.workX, piece.workY, false);
                    }
                    piece.workX = -1;
                    piece.workY = -1;
                    piece.workProgress = 0;
                    // oldL is kept because piece.owner already holds the new owner at this point.
                    tryInfluence(oldL, unit.owner);
                    captured = true;
                    // A non-current-player captor makes the object its home and takes task 2. The
                    // current player is told only if they were the one who lost it.
                    if (unit.owner != currentPlayer) {
                        unit.homeId = piece.id;
                        GameData.assignTask(unit, 2);
                        if (oldL == currentPlayer) {
                            queueMessage((short) 264, 0, new Object[]{piece.name}, null, oldL, (byte) 0, (short) 188, 6);
                        }
                    } else {
                        Display.showMessage((byte) 0, null, (short) 263, new Object[]{piece.name}, new short[]{121}, (short) 188, GameData.players[currentPlayer][16]);
                    }
                    // Repaints the 7 by 7 block centred on the object, from piece.x - 3 to piece.x
                    // + 3.
                    paintRegion(miniMapGraphics, 2, 2, miniMapWidth, miniMapHeight, piece.x - 3, piece.y - 3, 7, 7, unit.owner);
                    if (Display.zoomEnabled) {
                        paintRegion(zoomMapGraphics, zoomMapLeft, zoomMapTop, zoomMapWidth, zoomMapHeight, piece.x - 3, piece.y - 3, 7, 7, unit.owner);
                    }
                }
                // Reached both after entering an own object and after a capture, so a unit whose
                // home no longer exists adopts this object.
                if (getObject(unit.homeId) == null) {
                    unit.homeId = piece.id;
                }
            }
        } else {// unit
            final Unit further = getUnitAt(toX, toY);
            if (further.owner != unit.owner) {
                if (((bonusRooms.contains(new Byte(unit.owner)) && unit.targetX == -1) || (relations[unit.owner][further.owner] < 10 || (further.type == 0 && bonusRooms.contains(new Byte(further.owner)))) && relations[unit.owner][further.owner] != 0)
                        && unit.type != 0 && unit.type != 1 && unit.type != 2 && (isHighCell(fromX, fromY) || GameData.unitTypes[unit.type][3] != 1) && (GameData.unitTypes[unit.type][3] != 1 || GameData.unitTypes[further.type][3] != 0)) {
                    startBattle(unit, further, GameData.directionOf(dx, dy));
                    return 2;
                } else {
                    // A target sitting on the blocking unit is cleared so the move is not
                    // repeated.
                    if (unit.targetX == further.x && unit.targetY == further.y) {
                        unit.targetX = -1;
                        unit.targetY = -1;
                        unit.order = 1;
                    }
                    return 1;
                }
            }
            // boarding a friendly carrier
            if (GameData.unitTypes[unit.type][3] == 1 && GameData.unitTypes[further.type][10] == 4) {
                // Units of other players board only under order 16. Capacity is column 6 of the
                // carrier type.
                if (unit.order != 16 && unit.owner != currentPlayer) {
                    return 1;
                }
                if (further.cargo.size() >= GameData.unitTypes[further.type][6]) {
                    if (unit.owner == currentPlayer) {
                        Display.showMessage((byte) 0, null, (short) 283, new Object[]{new Byte(GameData.unitTypes[further.type][6])}, new short[]{121}, (short) 193, GameData.players[currentPlayer][16]);
                    }
                    return 1;
                }
                further.cargo.addElement(new Short(unit.id));
                unit.order = 6;
                unit.movePoints = 0;
                unit.carrierId = further.id;
            } else {
                // A column-3 value 0 unit cannot share a cell with any other kind. Units in
                // different areas cannot stack when the occupant's areaId is -1.
                if ((GameData.unitTypes[unit.type][3] == 0 && GameData.unitTypes[further.type][3] != 0) || (further.areaId == -1 && unit.areaId != further.areaId)) {
                    return 1;
                }
                // With override set, stacking onto a friendly unit is declined unless the occupant
                // has order 4 or 26, or the cell is the mover's own target.
                if (override && further.order != 4 && further.order != 26 && (unit.targetX != toX || unit.targetY != toY)) {
                    return 4;
                }

                moveTo(unit, toX, toY);
            }
        }
        // The old cell holds either this unit's id, an object whose garrison lists the unit, or a
        // negative stack key into stacksByCell.
        if (cellItems[fromX][fromY] == unit.id) {
            cellItems[fromX][fromY] = 0;
        } else if (isObjectCell(fromX, fromY)) {
            final SpriteState piece = getObject(cellItems[fromX][fromY]);
            if (piece != null) {
                if (piece.owner == unit.owner) {
                    piece.garrison.removeElement(new Short(unit.id));
                }
            } else {
                // An object id that no longer resolves is cleared from the cell.
                cellItems[fromX][fromY] = 0;
            }
        } else if (cellItems[fromX][fromY] < 0) {
            removeFromCell(fromX, fromY, unit.id);
            if (queuedSelections.size() > 0) {
                queuedSelections.removeElement(new Short(unit.id));
            }
        }
        // Cost comes from the destination cell's height, is floored at 0 and then narrowed to a
        // byte.
        unit.movePoints = (byte) Math.max(0, unit.movePoints - GameData.terrainCosts[cellHeights[toX][toY]][0]);
        boolean selectable = false;
        // hoverIndex and battleCount keep the origin cell for the step animation. With animation
        // turned off, cooldown jumps to the last step.
        if (isReachable(unit, currentPlayer) && (unit.owner != currentPlayer || unit.order != 1 || unit.targetX == -1)) {
            activeUnit = unit;
            selectable = true;
            moveDirection = GameData.directionOf(dx, dy);
            hoverIndex = fromX;
            battleCount = fromY;
            cooldown = 1;
            centerOn(activeUnit.x, activeUnit.y);
            repaintRequested = unit.owner != currentPlayer;
            if (!Display.settings[Display.animationSetting]) {
                cooldown = animationSteps - 1;
            }
        }
        // areaId is refreshed only when the step crosses between high and other cells. Stepping
        // onto a high cell from another cell ends the unit's movement.
        if (isHighCell(fromX, fromY) != isHighCell(toX, toY)) {
            unit.areaId = GameData.areaAt((short) toX, (short) toY);
            if (unit.type == 0 && unit.areaId != -1) {
                GameData.players[unit.owner][15] = (short) unit.areaId;
            }
            if (!isHighCell(fromX, fromY) && isHighCell(toX, toY)) {
                unit.movePoints = 0;
            }
        }
        // The position is written only now; everything above reads the old coordinates through
        // fromX and fromY.
        unit.x = (short) toX;
        unit.y = (short) toY;
        // Visibility to the bonus-room side is sampled before finishUnit and again after it. A
        // PendingMove is queued if either check holds.
        boolean hasEnemy = false;
        if (bonusRooms.size() > 1) {
            final byte bonusRoom = ((Byte) bonusRooms.elementAt(0)).byteValue();
            final byte bonusRoom2 = ((Byte) bonusRooms.elementAt(1)).byteValue();
            hasEnemy = (phase2 == 1 && isReachable(unit, bonusRoom)) || (phase2 == 0 && isReachable(unit, bonusRoom2));
        }
        if (!captured) {
            finishUnit(unit);
        }
        if (bonusRooms.size() > 1) {
            final byte bonusRoom = ((Byte) bonusRooms.elementAt(0)).byteValue();
            final byte bonusRoom2 = ((Byte) bonusRooms.elementAt(1)).byteValue();
            if ((phase2 == 1 && isReachable(unit, bonusRoom)) || (phase2 == 0 && isReachable(unit, bonusRoom2)) || hasEnemy) {
                actionQueue.addElement(new PendingMove(unit.owner, unit.id, fromX, fromY, unit.type, unit.order, (byte) 2, GameData.directionOf(dx, dy)));
            }
        }
        // Runs for another player's unit that became visible to the current player only at its new
        // cell. The view is centred on the origin so the step can be shown.
        if (!selectable && unit.owner != currentPlayer && isReachable(unit, currentPlayer)) {
            activeUnit = unit;
            moveDirection = GameData.directionOf(dx, dy);
            hoverIndex = fromX;
            battleCount = fromY;
            cooldown = 1;
            centerOn(fromX, fromY);
            repaintRequested = unit.owner != currentPlayer;
            if (!Display.settings[Display.animationSetting]) {
                cooldown = animationSteps - 1;
            }
        }
        paintRegion(miniMapGraphics, 2, 2, miniMapWidth, miniMapHeight, unit.x - 1, unit.y - 1, 3, 3, unit.owner);
        if (Display.zoomEnabled) {
            paintRegion(zoomMapGraphics, zoomMapLeft, zoomMapTop, zoomMapWidth, zoomMapHeight, unit.x - 1, unit.y - 1, 3, 3, unit.owner);
        }
        // The highlight is drawn only when the unit's visibility bits include the current player's
        // mask.
        if ((unit.visibility & flagMasks[currentPlayer]) != 0) {
            drawCellHighlight(miniMapGraphics, 2, 2, unit.x, unit.y, miniMapHeight, true);
            drawRegion(miniMapGraphics, 2, 2, miniMapWidth, miniMapHeight, unit.x - 1, unit.y - 1, 3, 3);
        }
        if (selectable) {
            drawCellHighlight(miniMapGraphics, 2, 2, fromX, fromY, miniMapHeight, true);
            drawRegion(miniMapGraphics, 2, 2, miniMapWidth, miniMapHeight, fromX - 1, fromY - 1, 3, 3);
        }
        return 3;
    }

    /**
     * Advances toward the target for at most 8 steps and only while move points remain. Returns 0
     * when there is no target or the move stalls, 1 when still under way, 2 on arrival and 3 when
     * the unit was removed along the way.
     */
    private static int stepMove(final Unit unit, final boolean effectOn, final int level) {
        if (unit.targetX == -1 && unit.targetY == -1) {
            return 0;
        }
        if (unit.targetX != unit.x || unit.targetY != unit.y) {
            boolean k = false;
            for (int i = 0; i < 8 && unit.movePoints > 0; i++) {
                if (unit.targetX == unit.x && unit.targetY == unit.y) {
                    break;
                }
                k = GameData.stepTowards(unit, effectOn, level);
                if (getUnit(unit.id) == null) {
                    return 3;
                }
            }
            if (unit.targetX == unit.x && unit.targetY == unit.y) {
                unit.targetX = -1;
                unit.targetY = -1;
                return 2;
            }
            // A failed step with points still left means the path is blocked, so the target is
            // dropped instead of being retried.
            if (!k && unit.movePoints > 0) {
                unit.targetX = -1;
                unit.targetY = -1;
            }
            return k ? 1 : 0;
        }
        unit.targetX = -1;
        unit.targetY = -1;
        return 2;
    }

    /**
     * Builds the text for one player. When hasSecondary is set, each figure is followed by the
     * current player's value in brackets for comparison.
     */
    static String describeRegion(final byte index, final boolean hasSecondary) {
        countLinks(index);
        if (hasSecondary) {
            countLinks(currentPlayer);
        }
        String src = "";
        String dst = "";
        String happy = "";
        String hostile = "";
        String war = "";
        for (int i = 0; i < activeIds.size(); i++) {
            final byte l = ((Byte) activeIds.elementAt(i)).byteValue();
            if (l == index) {
                continue;
            }
            // Only relation values 40, 30, 20, 10 and -40 are listed, in that order of groups.
            // Other values are left out.
            switch (relations[index][l]) {
                case -40:
                    war = appendEntry(war, index, l);
                    break;
                case 10:
                    happy = appendEntry(happy, index, l);
                    break;
                case 20:
                    src = appendEntry(src, index, l);
                    break;
                case 30:
                    dst = appendEntry(dst, index, l);
                    break;
                case 40:
                    hostile = appendEntry(hostile, index, l);
                    break;
            }
        }

        final Vector r1 = (Vector) cacheByKey.get(regionKeys[index]);
        final Vector r2 = (Vector) cacheByKey.get(regionKeys[currentPlayer]);
        final Vector k1 = (Vector) playerUnits.get(regionKeys[index]);
        final Vector k2 = (Vector) playerUnits.get(regionKeys[currentPlayer]);
        final int hqCount1 = r1 == null ? 0 : r1.size();
        final int hqCount2 = r2 == null ? 0 : r2.size();
        final int unitCount1 = k1 == null ? 0 : k1.size();
        final int unitCount2 = k2 == null ? 0 : k2.size();
        final int totalInfra = Cursor.primaryItems.length + Cursor.secondaryItems.length - 1;
        // Example: 15 with totalInfra 30 gives "50%".
        final String occupancy = String.valueOf(GameData.players[index][19] * 100 / totalInfra) + '%';
        return Util.formatLines(Util.format((short) 253, new Object[]{
                    (baseCosts[index] < 0 ? "" : "+") + String.valueOf(baseCosts[index]) + (hasSecondary ? '(' + (baseCosts[currentPlayer] < 0 ? "" : "+") + String.valueOf(baseCosts[currentPlayer]) + ')' : ""),
                    occupancy + (hasSecondary ? '(' + String.valueOf(GameData.players[currentPlayer][19] * 100 / totalInfra) + "%)" : ""),
                    String.valueOf(hqCount1) + (hasSecondary ? "(" + String.valueOf(hqCount2) + ")" : ""),
                    String.valueOf(unitCount1) + (hasSecondary ? '(' + String.valueOf(unitCount2) + ')' : ""),
                    Cursor.itemKinds[index] == 0 ? " -" : '\'' + Util.getString((short) (Cursor.itemKinds[index] == 1 ? 96 + activeSlot2[index] : 133 + activeSlot2[index])) + '\'',
                    hostile + dst + src + happy + war
                }));
    }

    /**
     * The relation label is written once, ahead of the first entry of a group. The glyph is picked
     * by id, so id must be below 10.
     */
    private static String appendEntry(String currentText, final byte observer, final byte id) {
        if ("".equals(currentText)) {
            currentText = Util.getString(GameData.relationTextId(relations[observer][id])) + ":_";
        }
        // one marker glyph per player
        return currentText + "  " + "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(id) + Util.getString(iconIds[id]) + '(' + String.valueOf(ratings[observer][id]) + ")_";
    }

    /**
     * Sorting uses strict greater-than, so ties keep player index order.
     */
    private static String formatRanking(final int[] values) {
        final byte[] order = {0, 1, 2, 3, 4, 5, 6, 7};
        // insertion sort, highest value first
        for (int j = 1; j < order.length; j++) {
            int k = j;
            while (k > 0 && values[order[k]] > values[order[k - 1]]) {
                final byte tmp = order[k - 1];
                order[k - 1] = order[k];
                order[k] = tmp;
                k--;
            }
        }
        // Bars are scaled to the top value, and the floor of 1 avoids dividing by zero when every
        // value is 0.
        final int count = Math.max(1, values[order[0]] * 100 / 7);
        String result = "";
        for (int i = 0; i < regionKeys.length; i++) {
            final byte tmp = order[i];
            String row = "";
            // Each bar is 7 cells. With a top value of 14, count is 200: a value of 14 fills all
            // 7, a value of 7 fills 4, and 0 still fills 1.
            for (int k = 6; k >= 0; k--) {
                row = row + (k >= 6 - values[tmp] * 100 / count ? "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(tmp) : ' ');
            }
            // Only players with both counter 0 and counter 1 above zero get a row.
            if (statCounters[0][tmp] > 0 && statCounters[1][tmp] > 0) {
                result = result + row + " " + String.valueOf(values[tmp] + "_");
            }
        }
        return result;
    }

    /**
     * x goes in the high byte and y in the low byte, so (3, 5) gives 773. y must lie in 0 to 255,
     * or it spills into x.
     */
    private static short packShorts(final short x, final short y) {
        return (short) ((x << 8) + y);
    }

    static void randomizeDelay(final byte from, final byte to, final boolean mutual) {
        int delay = 12;
        // Any relation value not listed keeps the base of 12. Util.random(0, 5) is added on top.
        switch (relations[from][to]) {
            case 10:
                delay = 8;
                break;
            case 20:
                delay = 12;
                break;
            case 30:
                delay = 18;
                break;
            case 40:
                delay = 25;
                break;
            case -40:
                delay = 12;
                break;
        }
        ratings[from][to] = (byte) (delay + Util.random(0, 5));
        if (mutual) {
            ratings[to][from] = ratings[from][to];
        }
    }

    /**
     * Every value is drawn from the seeded generator, so it depends only on seed and on this
     * drawing order.
     */
    static void seedGameParams(final int seed) {
        Util.setSeed((long) seed);
        gridCols = Util.seededRandom(40, 80);
        // Keeps a 4:3 grid, so 40 columns give 30 rows and 80 give 60.
        gridRows = gridCols * 60 / 80;
        gridWidth = Util.seededRandom(2, gridCols / 10);
        gridHeight = Util.seededRandom(25, 60);
        moraleLimit = Util.seededRandom(70, 80);
        luckOffset = Util.seededRandom(-50, 50);
        selectedIndex3 = Util.seededRandom(60, 160);
        offsetY = Util.seededRandom(5, 60);
        maxCount = Util.seededRandom(15, 25);
        levelIndex = Util.seededRandom(20, 40);
    }

    private static void removeFromCell(final int x, final int y, final short unitId) {
        // The cell must currently hold a stack key.
        final Vector items = (Vector) stacksByCell.get(new Short(cellItems[x][y]));
        items.removeElement(new Short(unitId));
        // a stack reduced to one unit is stored directly in the cell again
        if (items.size() == 1) {
            stacksByCell.remove(new Short(cellItems[x][y]));
            cellItems[x][y] = ((Short) items.lastElement()).shortValue();
            // The Vector is emptied after its last id has moved back into the cell.
            items.removeAllElements();
        }
    }

    static void selectTile(final int x, final int y, final boolean readOnly) {
        hoveredUnit = null;
        // pendingKind takes the raw cell value: a unit id, an object id or a negative stack key.
        pendingKind = cellItems[x][y];
        boardView.activate(readOnly);
    }

    static void renderFrame(final Graphics g) {
        // The back buffer is rebuilt only on request. Otherwise the cached frame is copied and
        // only the overlays below are redrawn.
        if (repaintRequested) {
            // redraw the interface into the back buffer
            short focusId = 0;
            if (dialogOpen && cooldown > 0) {
                if (activeUnit.owner != currentPlayer) {
                    focusId = activeUnit.id;
                }
            } else if (phase == 1 && !noSelection) {
                focusId = selectedUnitId;
            }
            // The header shows the hovered unit while a tip is up. Otherwise it shows the first
            // queued move's unit while input is locked, or else the focus chosen above.
            final short queuedId = inputLocked && actionQueue.size() > 0 ? ((PendingMove) actionQueue.firstElement()).unitId : focusId;
            final short headerId = showingTip ? hoveredUnit.id : queuedId;
            drawHeader(Util.backGraphics, false, headerId);
            if (showingTip) {
                drawTargetMarkers(Util.backGraphics);
            }
            if (panelWidth > 132) {
                Util.drawFrame(Util.backGraphics, Util.frameMetrics[15][2], Util.frameMetrics[14][3], panelWidth - (Util.frameMetrics[15][2] << 1), panelHeight - (Util.frameMetrics[14][3] << 1), GameData.players[currentPlayer][16], -2, true);
            }
            if (Display.settings[Display.minimapSetting] && !selectingMode && !showingTip) {
                miniMapX = Util.frameMetrics[15][2];
                miniMapY = panelHeight - miniMapHeight - Util.frameMetrics[14][3] - 0;
                drawSprite(Util.backGraphics, miniMapImage, miniMapX, miniMapY, miniMapWidth, miniMapHeight);
                if (Display.zoomEnabled && debugOn) {
                    drawSprite(Util.backGraphics, zoomMapImage, Util.frameMetrics[15][2], panelHeight - zoomMapHeight - Util.frameMetrics[14][3] - 0, zoomMapWidth, zoomMapHeight);
                }
            }
            drawTile(Util.backGraphics, currentPlayer, 0, 0);

            Display.drawPanel(Util.backGraphics, noSelection && !dialogOpen);
            // round counter in the top right corner
            final String h = String.valueOf(roundNumber) + Util.getString((short) 396);
            final int length = h.length();
            int charWidth;
            if (Util.customFont) {
                FontMetrics.load();
                // The box width assumes every character is as wide as "0".
                charWidth = FontMetrics.stringWidth("0");
            } else {
                charWidth = Util.charWidth;
            }
            final int nw = length * charWidth;
            Util.drawBox(Util.backGraphics, panelWidth - nw - 8, 0, nw + 8, Util.fontHeight + 4, true, -1, GameData.players[currentPlayer][16]);
            Util.drawBox(Util.backGraphics, panelWidth - nw - 8 + 1, 1, nw + 6, Util.fontHeight + 2, false, -1, GameData.players[currentPlayer][16]);
            Util.drawString(Util.backGraphics, h, panelWidth - nw - 4, 2);
            if (selectingMode || showingTip) {
                noSelection = false;
                OptionMenu.softKeys = new short[] {121, 122};
                OptionMenu.draw(Util.backGraphics, false, GameData.players[currentPlayer][16]);
            }
            if (queuedSelections.size() > 0) {
                OptionMenu.softKeys = new short[] {122};
                OptionMenu.draw(Util.backGraphics, true, GameData.players[currentPlayer][16]);
            }
            if (dialogOpen) {
                Display.drawDialog(Util.backGraphics);
            }
            repaintRequested = false;
        }
        g.drawImage(Util.backBuffer, 0, 0, 0);
        if (!selectingMode && !showingTip && Display.settings[Display.minimapSetting]) {
            if (Display.zoomEnabled && debugOn) {
                drawCellLight(g, zoomMapLeft, zoomMapTop, zoomMapWidth, zoomMapHeight, blinkFrame());
            } else {
                drawCellLight(g, 2, 2, miniMapWidth, miniMapHeight, blinkFrame());
            }
        }
        // While a queued action is drawn, the usual overlays and cursor are skipped for this
        // frame.
        if (!drawQueuedAction(g)) {
            drawEffects(g);
            drawMovePreview(g);
            drawSelection(g);
            if (!debugOn) {
                drawSelectionOverlay(g, panelWidth >> 1, panelHeight >> 1);
                drawUnitRange(g, hoveredUnit);
            }
            if (noSelection && !dialogOpen) {
                refreshDisplay();
            }
            drawFlash(g);
            // boundsRight and boundsBottom of -1 mean there is no cursor position. The cursor
            // appears only when nothing else is animating, open or locked.
            if (Display.zoomEnabled && boundsRight != -1 && boundsBottom != -1 && phase != 1 && !showingTip && !selectingMode && !debugOn && !animating && !transitioning && cooldown <= 0 && !inputLocked && !dialogOpen) {
                drawCursor(g, boundsRight, boundsBottom);
            }
        }
    }
}
