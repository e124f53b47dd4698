package com.jalrorel.game.revival2;

import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Map state for a battle: which players are alive, their cities and units keyed by playerKeys,
 * reputation, and the drawing of the board, markers and attack animation.
 */
final class BattleController extends MapBoard {
    public static int mapGenResources;
    static byte diplomacyTarget;
    public static int mapGenLand;
    public static int mapGenSea;
    public static int mapGenHills;
    public static int mapGenForest;
    public static int mapGenDesert;
    public static int mapGenIce;
    private static int tileShiftX;
    private static int tileShiftY;
    private static int mapGenRivers;
    private static Unit attackTarget;
    private static int attackSlide;
    static byte battleFlag;
    private static int attackDirection;
    private static int attackFrame = -1;
    static short selectedCityId = 1;
    public static final Vector alivePlayers = new Vector<>();
    static final Hashtable citiesByPlayer = new Hashtable<>();
    static final Vector persistentPlayers = new Vector<>();
    static int loadedMapId = -1;
    static byte missionId = -1;
    public static final String[] playerKeys = {"r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8"};
    public static final byte[] reputation = new byte[8];
    public static final byte[] reputationTimer = new byte[8];
    public static final int[] earnedGold = new int[8];
    public static byte viewedPlayer;
    static int[][] statsTable;

    /**
     * Clears relations and treaties in both directions with every alive player, the player itself
     * included, and drops its city and unit lists. A persistent player keeps its place in
     * alivePlayers unless force is set.
     */
    private static void removePlayer(byte player, boolean force) {
        for (int i = 0; i < alivePlayers.size(); i++) {
            byte other = (Byte) alivePlayers.elementAt(i);
            relations[player][other] = 0;
            relations[other][player] = 0;
            treaties[player][other] = 0;
            treaties[other][player] = 0;
        }
        citiesByPlayer.remove(playerKeys[player]);
        unitsByPlayer.remove(playerKeys[player]);
        // persistent players stay in the game unless removal is forced
        if (persistentPlayers.contains(new Byte(player))) {
            if (force) {
                alivePlayers.removeElement(new Byte(player));
                persistentPlayers.removeElement(new Byte(player));
            }
        } else {
            alivePlayers.removeElement(new Byte(player));
        }
    }

    /**
     * Stream layout: width byte, height byte, ten start positions as x,y byte pairs, then
     * width*height terrain bytes row by row. A map id of zero or below builds a generated map from
     * Util.mapPreset instead.
     */
    static void loadMap(int mapId) {
        GameState.loading = true;
        GameState.loadingTextId = 524;
        GameState.loadingStepCount = 11;
        GameState.loadingStep = 0;
        GameState.loadingFinished = false;
        if (mapId > 0) {
            DataInputStream stream = null;
            try {
                stream = Util.openResource(mapId, "planets");
                mapWidth = stream.readByte();
                mapHeight = stream.readByte();
                // The ten start positions are always read, so the resource must hold all twenty
                // bytes even for fewer players.
                for (int i = 0; i < 10; i++) {
                    GameData.startX[i] = stream.readByte();
                    GameData.startY[i] = stream.readByte();
                }
                int[] dims = {mapWidth, mapHeight};
                terrain = (byte[][]) Array.newInstance(byte.class, dims);
                byte[] cells = new byte[mapWidth * mapHeight];
                stream.read(cells);
                int index = 0;
                // The file stores rows (y outer, x inner) but terrain is indexed [x][y]; on a 3x2
                // map, byte 4 lands in terrain[1][1].
                for (int y = 0; y < mapHeight; y++) {
                    int x = 0;
                    while (x < mapWidth) {
                        terrain[x][y] = cells[index];
                        x++;
                        index++;
                    }
                }
                loadedMapId = mapId;
            } catch (Exception e) {
                // an unreadable map keeps the previous map id
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {}
                }
            }
        } else {
            // When the preset matches the last generated one, the method returns here and keeps
            // the existing terrain, layers, fog and mini map instead of rebuilding them.
            loadedMapId = 0;
            applyMapPreset(Util.mapPreset);
            if (Util.mapPreset == Util.lastMapPreset) {
                return;
            }
            System.gc();
            Util.lastMapPreset = Util.mapPreset;
            int[] dims = {mapWidth, mapHeight};
            terrain = (byte[][]) Array.newInstance(byte.class, dims);
            MapGenerator.generate(mapWidth, mapHeight, mapGenLand, mapGenSea, mapGenHills, mapGenForest, mapGenRivers,
                    mapGenDesert, mapGenIce, mapGenResources);
        }
        System.gc();
        initMapLayers();
        System.gc();
        int[] fogDims = {mapWidth, mapHeight};
        fogMap = (byte[][]) Array.newInstance(byte.class, fogDims);
        int[] contentDims = {mapWidth, mapHeight};
        cellContent = (short[][]) Array.newInstance(short.class, contentDims);
        // The mini map is at most a sixth of the screen tall and twice as wide, e.g. screenHeight
        // 320 and mapHeight 40 give 40x80.
        miniMapHeight = Math.min(screenHeight / 6, mapHeight);
        miniMapWidth = miniMapHeight << 1;
        miniMapImage = GameImage.create(miniMapWidth, miniMapHeight);
        miniMapGraphics = miniMapImage.getGraphics();
        miniMapGraphics.setColor(0);
        miniMapGraphics.fillRect(0, 0, miniMapWidth, miniMapHeight);
        if (GameState.overviewEnabled) {
            overviewHeight = screenWidth / 3;
            overviewWidth = overviewHeight << 1;
            // Integer division: overviewWidth 160 on a 64-wide map gives 2-pixel cells, and a map
            // wider than the overview gives 0. Cells are square.
            overviewCellWidth = overviewWidth / mapWidth;
            overviewCellHeight = overviewCellWidth;
            overviewImage = GameImage.create(overviewWidth, overviewHeight);
            overviewGraphics = overviewImage.getGraphics();
            overviewGraphics.setColor(0);
            overviewGraphics.fillRect(0, 0, overviewWidth, overviewHeight);
        }
    }

    /**
     * Walks the isometric diamond: each screen row is visited twice, half 1 then half 0, and the
     * half pass is shifted half a tile left and up. The extra row and column on each side cover
     * tiles that are only partly on screen.
     */
    private static void drawMarkers(Graphics graphics) {
        int camX = BattleController.cameraX;
        int camY = BattleController.cameraY;
        for (int row = -1; row < viewRows + 1; row++) {
            for (int half = 1; half > -1; half--) {
                for (int col = -1; col < viewCols + 1; col++) {
                    // Cell mapping: row 0, col 0, half 1 is cell (camX-1, camY); one step right in
                    // col moves the cell by +1 x and -1 y.
                    short cellX = wrap(camX + row + col - half, mapWidth);
                    short cellY = wrap(camY + row - col, mapHeight);
                    int baseX = originX + (tileWidth + 2) * col - (tileWidth + 2 >> 1) * half;
                    int screenX = tileShiftX + baseX;
                    int baseY = originY + tileHeight * row - (tileHeight >> 1) * half;
                    int screenY = shakeOffset + baseY;
                    // Every marker is tested for every visible cell, so cost grows with cells
                    // times markers. A matching marker is drawn twice, the second time displaced
                    // by four times its markerOffsets entry.
                    for (int m = 0; m < GameData.markerXs.size(); m++) {
                        short markerX = (Short) GameData.markerXs.elementAt(m);
                        short markerY = (Short) GameData.markerYs.elementAt(m);
                        if (markerX == cellX && markerY == cellY) {
                            short markerType = (Short) GameData.markerTypes.elementAt(m);
                            Util.drawFrame(graphics, 5, markerType, (iconWidth >> 1) + screenX, (iconHeight >> 1) + screenY);
                            Util.drawFrame(graphics, 5, markerType, (iconWidth >> 1) + screenX + GameData.markerOffsets[0][markerType] * 4,
                                    (iconHeight >> 1) + screenY + GameData.markerOffsets[1][markerType] * 4);
                        }
                    }
                }
            }
        }
    }

    private static void drawIcon(Graphics graphics, int x, int y, int frame) {
        Util.drawFrame(graphics, 0, frame, x, y);
    }

    /**
     * Uses the same diamond traversal as drawMarkers. Cities are always drawn. A unit is drawn
     * only when its layerMask shares a bit with layerMask, its kind is 2, and its typeId is one of
     * the listed values.
     */
    private static void drawMapObjects(Graphics graphics, boolean highlighted, byte layerMask) {
        for (int row = -1; row < viewRows + 1; row++) {
            for (int half = 1; half > -1; half--) {
                for (int col = -1; col < viewCols + 1; col++) {
                    short cellX = wrap(cameraX + row + col - half, mapWidth);
                    short cellY = wrap(cameraY + row - col, mapHeight);
                    int screenX = originX + (tileWidth + 2) * col - (tileWidth + 2 >> 1) * half;
                    int screenY = originY + tileHeight * row - (tileHeight >> 1) * half + tileShiftY;
                    // positive values below 1000 are city ids
                    if (cellContent[cellX][cellY] > 0 && cellContent[cellX][cellY] < 1000) {
                        City city = cityById(cellContent[cellX][cellY]);
                        if (city != null) {
                            drawCity(graphics, city, screenX, screenY, highlighted, layerMask);
                        }
                    } else if (cellContent[cellX][cellY] != 0) {
                        Unit unit = unitAt(cellX, cellY);
                        if (unit != null && (unit.layerMask & layerMask) != 0 && unit.kind == 2 && (unit.typeId == 24
                                || unit.typeId == 4 || unit.typeId == 26 || unit.typeId == 23 || unit.typeId == 3
                                || unit.typeId == 25)) {
                            int unitX = screenX + tileShiftX;
                            // screenY already includes tileShiftY, so subtracting it here leaves
                            // units without the vertical shift that cities get.
                            int unitY = screenY - tileShiftY;
                            drawUnit(graphics, unit, unitX, shakeOffset + unitY, !highlighted, true, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Undoes every place a unit is recorded. typeId 6 units sit in a carrier's cargo and leave the
     * cell untouched. A negative cell value marks a stack. A city cell keeps its id and only the
     * garrison shrinks. A null unit is ignored.
     */
    static void removeUnit(Unit unit) {
        if (unit != null) {
            Vector owned = (Vector) unitsByPlayer.get(playerKeys[unit.owner]);
            if (owned != null) {
                owned.removeElement(new Short(unit.id));
            }
            if (unit.typeId != 6) {
                if (cellContent[unit.x][unit.y] >= 0) {
                    if (isCityAt(unit.x, unit.y)) {
                        cityById(cellContent[unit.x][unit.y]).garrison.removeElement(new Short(unit.id));
                    } else {
                        cellContent[unit.x][unit.y] = 0;
                    }
                } else {
                    detachFromStack(unit.x, unit.y, unit.id);
                }
            } else if (getUnit(unit.carrierId) != null) {
                getUnit(unit.carrierId).cargo.removeElement(new Short(unit.id));
            }
            unitsById.remove(new Short(unit.id));
            // Repaints the unit's own mini map cell and then its 3x3 neighbourhood.
            refreshMiniMapCell(miniMapGraphics, 2, 2, unit.x, unit.y, miniMapHeight, true);
            refreshMiniMapArea(miniMapGraphics, 2, 2, miniMapWidth, miniMapHeight, unit.x - 1, unit.y - 1, 3, 3);
        }
    }

    /**
     * Sets up the attack animation. Moves drop to zero and charge becomes 4 for typeId 24, 2
     * otherwise. attackSlide starts at the screen width and drawAttack slides in from there.
     * attackFrame is reset to -1 for the hit frames.
     */
    static void startAttack(Unit unit, Unit target) {
        centerView(target.x, target.y);
        attacker = unit;
        attacker.targetX = target.x;
        attacker.targetY = target.y;
        attackTarget = target;
        attacker.moves = 0;
        attacker.charge = attacker.typeId == 24 ? (byte) 4 : (byte) 2;
        followCursor = false;
        attackSlide = screenWidth;
        // Deltas are wrapped so an attack across the map edge points the short way round.
        int dx = GameData.wrapDelta(attackTarget.x - attacker.x, mapWidth);
        int dy = GameData.wrapDelta(attackTarget.y - attacker.y, mapHeight);
        attackDirection = GameData.directionIndex(GameData.axisStep(dx, dy), GameData.axisStep(dy, dx));
        attacker.targetX = -1;
        attacker.targetY = -1;
        attackAnimating = true;
        attackFrame = -1;
        needsRedraw = true;
    }

    private static void offerDiplomacy(City city) {
        // Offered only for cities the current player has seen (its bit in seenBy) and never to the
        // neutral player. The second option appears only while there is no treaty and relations
        // are nonzero.
        if ((city.seenBy & playerBits[currentPlayer]) != 0 && city.owner != neutralPlayer) {
            diplomacyTarget = city.owner;
            GameState.showMenu((byte) 63, null,
                    treaties[city.owner][currentPlayer] == 0 && relations[currentPlayer][city.owner] != 0
                            ? new short[]{366, 367} : new short[]{366},
                    Util.getTextIds(playerNameIds[city.owner]), new short[]{121, 122}, (short[][]) null,
                    GameData.playerStats[currentPlayer][16]);
        }
    }

    private static void selectCity(Object id, boolean focus) {
        selectedCityId = (Short) id;
        if (focus) {
            focusSelection();
        }
    }

    /**
     * Returns true when the unit may step by (dx, dy) with wrapping. Kinds 0, 1 and 2 enter
     * foreign cities, and foreign units, without asking. Another kind may enter a foreign unit's
     * cell when its unitTypes column 3 is 1 and the other's is 0. A move onto a player that is not
     * at war shows a confirmation dialog and returns false. The dialog text differs when the
     * treaty value is -40.
     */
    private static boolean canMoveBy(Unit unit, int dx, int dy) {
        short cellX = wrap(unit.x + dx, mapWidth);
        short cellY = wrap(unit.y + dy, mapHeight);
        boolean allowed;
        if (cellContent[cellX][cellY] == 0) {
            allowed = true;
        } else {
            byte owner;
            if (isCityAt(cellX, cellY)) {
                City city = cityById(cellContent[cellX][cellY]);
                if (city != null && city.owner != unit.owner) {
                    owner = city.owner;
                    if (unit.kind == 1 || unit.kind == 0 || unit.kind == 2) {
                        return true;
                    }
                } else {
                    owner = -1;
                }
            } else {
                Unit other = unitAt(cellX, cellY);
                if (other != null && other.owner != unit.owner) {
                    owner = other.owner;
                    if (unit.kind == 0 || unit.kind == 1 || unit.kind == 2
                            || GameData.unitTypes[unit.kind][3] == 1 && GameData.unitTypes[other.kind][3] == 0) {
                        return true;
                    }
                } else {
                    owner = -1;
                }
            }
            // entering a player not at war with the mover asks for confirmation
            if (owner != -1 && owner != neutralPlayer && relations[unit.owner][owner] >= 0) {
                GameState.showDialog((byte) 59, null, treaties[owner][unit.owner] == -40 ? (short) 228 : (short) 227,
                        new Object[]{"\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(owner)
                        + Util.getString(playerNameIds[owner])}, new short[]{123, 132}, (short) 189,
                        GameData.playerStats[currentPlayer][16]);
                allowed = false;
            } else {
                allowed = true;
            }
        }
        return allowed;
    }

    /**
     * Cycles the current player's city list. With nearCursor it first prefers a city near the view
     * center. A missing or empty list resets selectedCityId to -1 and returns false.
     */
    static boolean selectNextCity(boolean nearCursor) {
        Vector cities = (Vector) citiesByPlayer.get(currentPlayerKey);
        boolean selected;
        if (cities != null && cities.size() != 0) {
            activeHint = null;
            int position;
            if (selectedCityId == -1) {
                position = ((Short) cities.firstElement()).shortValue();
            } else {
                if (nearCursor) {
                    // This is the cell under the view center, with row = viewRows/2 and col =
                    // viewCols/2. Eight columns and ten rows give (camX+9, camY+1).
                    short centerX = wrap(cameraX + (viewCols >> 1) + (viewRows >> 1), mapWidth);
                    short centerY = wrap(cameraY - (viewCols >> 1) + (viewRows >> 1), mapHeight);
                    if (isCityAt(centerX, centerY)) {
                        // A city at the center is chosen directly only while a typeId 1 unit with
                        // moves left is selected. Otherwise the list is cycled.
                        if (selectionMode == 1) {
                            Unit unit = getUnit(selectedUnitId);
                            if (unit != null && unit.typeId == 1 && unit.moves > 0) {
                                selectedCityId = cityById(cellContent[centerX][centerY]).id;
                                focusSelection();
                                return true;
                            }
                        }
                    } else {
                        // search growing rings around the view center for an own city
                        int radius = Math.min(viewCols, viewRows) >> 1;
                        // Ring r scans the square from -(r+1) to r+1, so ring 0 is 3x3 and inner
                        // cells are scanned again. With 8 columns and 10 rows there are 4 rings,
                        // up to 9x9.
                        for (int ring = 0; ring < radius; ring++) {
                            for (int dx = -1 - ring; dx <= ring + 1; dx++) {
                                short x = wrap(dx + centerX, mapWidth);
                                for (int dy = -1 - ring; dy <= ring + 1; dy++) {
                                    short y = wrap(dy + centerY, mapHeight);
                                    if (isCityAt(x, y)) {
                                        City city = cityById(cellContent[x][y]);
                                        if (city.owner == currentPlayer) {
                                            selectedCityId = city.id;
                                            focusSelection();
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                position = cities.indexOf(new Short(selectedCityId));
            }
            // After the last city, selection wraps to the first.
            int next = position + 1;
            if (next < cities.size()) {
                selectCity(cities.elementAt(next), nearCursor);
                selected = true;
            } else if (position >= 0) {
                selectCity(cities.elementAt(0), nearCursor);
                selected = true;
            } else {
                selected = false;
            }
        } else {
            selectedCityId = -1;
            selected = false;
        }
        return selected;
    }

    /**
     * Masking first keeps the result in 0..255 even for negative values: 0x1234 gives 0x12 and -1
     * gives 255.
     */
    private static short highByte(short value) {
        return (short) ((0xff00 & value) >> 8);
    }

    /**
     * Called once per turn per player. On every 31st call, reputation rises by 10 up to 40, and
     * any positive reputation pays a bonus.
     */
    static void updateReputation(byte player) {
        reputationTimer[player]++;
        if (reputationTimer[player] > 30) {
            reputationTimer[player] = 0;
            byte previous = reputation[player];
            reputation[player] = (byte) Math.min(40, reputation[player] + 10);
            if (previous != reputation[player]) {
                addNotice((short) 202, 0,
                        new Object[]{new StringBuilder().append(reputation[player] >= 0 ? "+" : "")
                        .append(String.valueOf(reputation[player])).toString()}, null, player, (byte) 0, (short) 189, 4);
            }
            if (reputation[player] > 0) {
                // For example, reputation 20, random 15 and level 2 give 20*15*3 = 900 gold, of
                // which 450 is counted as earned.
                int bonus = reputation[player] * Util.random(10, 20) * (GameData.playerLevel(player) + 1);
                treasury[player] += bonus;
                earnedGold[player] += bonus >> 1;
                addNotice((short) 201, 0, new Object[]{new Integer(bonus)}, null, player, (byte) 0, (short) 189, 4);
            }
        }
    }

    /**
     * Treaties are always cleared and the reputation timer restarts. The penalty, hostility and
     * notices apply only if the target was not already at war with the player (relation >= 0). The
     * neutral player is ignored.
     */
    private static void declareWar(byte player, byte target) {
        if (target != neutralPlayer) {
            reputationTimer[player] = 0;
            treaties[target][player] = 0;
            treaties[player][target] = 0;
            if (relations[target][player] >= 0) {
                byte previous = reputation[player];
                // The penalty grows with the target's goodwill, floored at -40: reputation 20 and
                // relation 15 give 20-15-10 = -5.
                reputation[player] = (byte) Math.max(-40, reputation[player] - relations[target][player] - 10);
                addNotice((short) 211, 0, null, new byte[]{24, target}, player, (byte) 0, playerNameIds[target], 6);
                setHostile(player, target);
                if (previous > reputation[player]) {
                    addNotice((short) 220, 0,
                            new Object[]{new StringBuilder().append(reputation[player] < 0 ? "" : "+")
                            .append(String.valueOf(reputation[player])).toString()}, null, player, (byte) 0, (short) 189, 6);
                }
                addNotice((short) 510, 1,
                        new Object[]{"\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(player)
                        + Util.getString(playerNameIds[player])}, null, target, (byte) 0, (short) 189, 6);
                updateDiplomacy();
            }
        }
    }

    /**
     * Start-of-turn upkeep for one player's units: reinforcement from the home city, move reset,
     * cooldown countdown, type transitions and charge countdown.
     */
    public static void startTurnUnits(int player) {
        Vector owned = (Vector) unitsByPlayer.get(playerKeys[player]);
        if (owned != null) {
            for (int i = 0; i < owned.size(); i++) {
                Unit unit = (Unit) unitsById.get(owned.elementAt(i));
                City city = cityById(unit.cityId);
                if (city != null) {
                    // One strength point costs one population (a city never drops below 1) and one
                    // gold, and is taken off earnedGold. Units already at full strength (unitTypes
                    // column 6) get nothing.
                    if (city.owner == unit.owner && city.population > 1 && treasury[player] > 0
                            && unit.strength < GameData.unitTypes[unit.kind][6]) {
                        unit.strength++;
                        city.population--;
                        treasury[player]--;
                        earnedGold[player]--;
                    }
                } else {
                    // A unit whose home city is gone becomes homeless.
                    unit.cityId = 0;
                }
                unit.moves = GameData.unitTypes[unit.kind][0];
                // Transitions below run only once the cooldown reaches 0. A persistent owner's
                // typeId 24, kind 23 and kind 24 units also skip the countdown and go straight to
                // the switch.
                if (unit.cooldown > 0 && (!persistentPlayers.contains(new Byte(unit.owner))
                        || unit.typeId != 24 && unit.kind != 23 && unit.kind != 24)) {
                    unit.cooldown--;
                } else {
                    switch (unit.typeId) {
                        case 2:
                            if (GameData.unitTypes[unit.kind][3] != 0 && !isCityAt(unit.x, unit.y)) {
                                unit.moves = 0;
                            }
                            break;
                        case 3:
                            unit.typeId = 4;
                            break;
                        case 23:
                            unit.typeId = 24;
                            if (persistentPlayers.contains(new Byte(unit.owner))) {
                                unit.cooldown = 100;
                            }
                            break;
                        case 25:
                            unit.typeId = 26;
                            tintMiniMapArea(miniMapGraphics, 2, 2, miniMapWidth, miniMapHeight, unit.x - 3, unit.y - 3, 7, 7,
                                    unit.owner);
                            if (GameState.overviewEnabled) {
                                tintMiniMapArea(overviewGraphics, overviewCellWidth, overviewCellHeight, overviewWidth,
                                        overviewHeight, unit.x - 3, unit.y - 3, 7, 7, unit.owner);
                            }
                            break;
                        case 33:
                            // The new kind must be stored before strength is read, so strength is
                            // the new kind's maximum.
                            unit.kind = GameData.unitTypes[unit.kind][9];
                            unit.strength = GameData.unitTypes[unit.kind][6];
                            // The upgraded unit takes typeId 2 when standing in its own home city,
                            // 1 otherwise. Both end the turn with no moves.
                            if (city != null && city.owner == unit.owner && city.x == unit.x && city.y == unit.y) {
                                unit.typeId = 2;
                                unit.moves = 0;
                                break;
                            }
                            unit.typeId = 1;
                            unit.moves = 0;
                            break;
                        default:
                            break;
                    }
                }
                if (unit.charge > 0) {
                    unit.charge--;
                }
            }
        }
    }

    /**
     * While attackSlide is above the screen center, only the sliding attacker is drawn. Frames 3
     * and 2 with x measured from the right are used when the direction points left. Vertical drift
     * is half the remaining slide distance times the direction's y step.
     */
    private static void drawAttack(Graphics graphics) {
        if (attackAnimating) {
            if (attackSlide > 0) {
                Util.drawFrame(graphics, 19, GameData.directionVectors[0][attackDirection] == -1 ? 3 : 1,
                        GameData.directionVectors[0][attackDirection] == -1 ? screenWidth - attackSlide : attackSlide,
                        attackScreenY - (Util.frameSizes[19][3] >> 1)
                        + (GameCanvas.centerX - attackSlide >> 1) * GameData.directionVectors[1][attackDirection]);
                Util.drawFrame(graphics, 19, GameData.directionVectors[0][attackDirection] == -1 ? 2 : 0,
                        GameData.directionVectors[0][attackDirection] == -1 ? screenWidth - attackSlide : attackSlide,
                        attackScreenY - tileHeight
                        + (GameCanvas.centerX - attackSlide >> 1) * GameData.directionVectors[1][attackDirection]);
                drawFramedBox(graphics, 1, 1,
                        GameData.directionVectors[0][attackDirection] == -1 ? screenWidth - attackSlide : attackSlide,
                        attackScreenY - tileHeight
                        + (GameCanvas.centerX - attackSlide >> 1) * GameData.directionVectors[1][attackDirection] - 4,
                        Util.frameSizes[19][2], playerColor(attacker.owner));
                if (attackSlide > GameCanvas.centerX) {
                    return;
                }
            }
            drawUnit(graphics, attackTarget, attackScreenX, attackScreenY, true, true, false);
            Util.drawFrame(graphics, 6, attackFrame, attackScreenX, attackScreenY);
        }
    }

    /**
     * Negative moves are shown as 0. Kind 0 gets a player dialog. Kind 2 units of typeId 4, 24 and
     * 26 get their own texts instead of the stat sheet.
     */
    public static void showUnitInfo(Unit unit) {
        short[] kindName = Util.getTextIds((short) (unit.kind + 71));
        City city = cityById(unit.cityId);
        short[] cityName = city == null ? Util.getTextIds((short) 394) : city.nameIds;
        byte moves = unit.moves;
        if (moves < 0) {
            moves = 0;
        }
        if (unit.kind == 0) {
            GameState.showDialogTitled((byte) 0, new byte[]{24, unit.owner}, (short) 226,
                    new Object[]{playerLabel(unit.owner, false)}, new short[]{121}, playerTitleIds(unit.owner),
                    GameData.playerStats[unit.owner][16]);
        } else {
            // stats are kept in tenths and shown as whole and fractional part
            int attack = GameData.unitStat(unit, 1);
            // Attack 37 is shown as 3 and 7.
            int attackWhole = attack / 10 * 10;
            int defenseBase = GameData.unitStat(unit, 2);
            if (unit.typeId == 2) {
                // typeId 2 adds a tenth: 50 becomes 55.
                defenseBase += defenseBase / 10;
            }
            int defense;
            if (isCityAt(unit.x, unit.y)) {
                // City bonus is a percentage (25 turns 55 into 68). Terrain bonus is in tenths (2
                // turns 55 into 66).
                defense = defenseBase + cityById(cellContent[unit.x][unit.y]).bonuses[5] * defenseBase / 100;
            } else {
                defense = defenseBase + GameData.terrainTypes[terrain[unit.x][unit.y]][1] * defenseBase / 10;
            }
            int defenseWhole = defense / 10 * 10;
            // The cap is twice the maximum strength in tenths: max 5 gives 100, so experience 7
            // shows 70%. The shown value never exceeds 100%, and a zero cap shows 0.
            int experienceCap = GameData.unitTypes[unit.kind][6] * 10 << 1;
            int experience = Math.min(unit.experience * 10, experienceCap);
            int experiencePercent = experienceCap > 0 ? experience * 100 / experienceCap : 0;
            Object[] args = {new Short((short) (unit.kind + 96)), new Integer(attack / 10), new Integer(attack - attackWhole),
                    new Integer(defense / 10), new Integer(defense - defenseWhole), new Integer(moves),
                    new Byte(unit.strength), new Integer(experiencePercent), cityName, kindName};
            byte[] icon = {2, unit.kind};
            int textId;
            if (unit.kind == 2) {
                if (unit.typeId == 4) {
                    icon = new byte[]{1, 32};
                    args = new Object[]{new Integer(GameData.terrainTypes[terrain[unit.x][unit.y]][3]
                            * (GameData.playerStats[unit.owner][16] + 1)),
                            new Integer(GameData.terrainTypes[terrain[unit.x][unit.y]][4]
                            * (GameData.playerStats[unit.owner][16] + 1))};
                    textId = 236;
                } else if (unit.typeId == 24) {
                    icon = new byte[]{1, 25};
                    args = new Object[]{new Integer(8), new Integer(unit.charge), new Integer(8)};
                    textId = 237;
                } else if (unit.typeId == 26) {
                    icon = new byte[]{1, 33};
                    args = new Object[]{new Integer(4)};
                    textId = 238;
                } else {
                    textId = 235;
                }
            } else {
                textId = 235;
            }
            GameState.showDialog((byte) 0, icon, (short) textId, args, new short[]{121}, (short) 165,
                    GameData.playerStats[unit.owner][16]);
        }
    }

    /**
     * Missions 1..46 show no statistics; outside brief mode they quit to the main menu. statsTable
     * needs at least ten rows of eight entries.
     */
    static void showStatistics(boolean brief) {
        if (missionId > 0 && missionId <= 46) {
            if (!brief) {
                GameState.quitMission();
                MainMenu.show();
            }
        } else {
            for (int player = 0; player < playerKeys.length; player++, player = (byte) player) {
                computePlayerStats((byte) player);
                // Tech share in percent, for example 12 techs of 25 total give 12*100/24 = 50.
                statsTable[2][player] = GameData.playerStats[player][19] * 100
                        / (GameCanvas.primaryTechs.length + GameCanvas.secondaryTechs.length - 1);
            }
            String text = "";
            // Brief mode lists the first 3 rows, full mode all 10. Each row's label is text 500 +
            // row.
            for (int row = 0; row < (brief ? 3 : 10); row++) {
                String withLabel = text + Util.getString((short) (row + 500));
                text = withLabel + formatStatsRow(statsTable[row]);
            }
            GameState.showDialog(brief ? (byte) 0 : (byte) 68, null, (short) 499, new Object[]{text}, new short[]{121},
                    (short) 498, GameData.playerStats[currentPlayer][16]);
        }
    }

    private static short lowByte(short value) {
        return (short) (value & 0xff);
    }
}
