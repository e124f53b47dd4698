package com.jalrorel.game.revival2;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class BattleController extends MapBoard {
    static boolean cleanupPending;
    static boolean gameOver;
    static boolean finished;
    private static int boardOffsetX;
    private static int boardOffsetY;
    static boolean finalWave;
    public static final byte[] costTable = new byte[]{12, 18, 24, 30, 120};
    static final Vector actionQueue = new Vector();
    /**
     * The last stack key issued. Keys only decrease.
     */
    public static short lastEvent = -1;
    // next free unit id
    private static short maxWeight = 1000;
    /**
     * Per-player vectors of piece ids, keyed by regionKeys.
     */
    static final Hashtable cacheByKey = new Hashtable();
    /**
     * Holds player indices as Byte values.
     */
    static final Vector bonusRooms = new Vector();
    static byte phase2 = 0;
    /**
     * Indexed by player kind, so kinds must stay below 8.
     */
    public static final String[] regionKeys = new String[]{"r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8"};
    public static byte[] baseCosts;
    /**
     * Rows 7, 8, 9 and 11 are indexed by player: created units, kills, losses and facing-0 kills.
     */
    static int[][] statCounters;

    // renders a unit and optional HP bar
    public static void drawUnit(Graphics gfx, Unit unit, int x, int y, boolean hpBar, boolean isAttack, boolean countFlag) {
        int img = -1;
        int meter = 0;
        if (unit != null) {
            if (unit.facing == 2) {
                switch (unit.frame) {
                    case 23:
                    case 25:
                    case 3:
                        img = 30;
                        meter = PlayerData.terrainInfo[cellHeights[unit.posX][unit.posY]][0];
                        break;
                    case 26:
                        img = 33;
                        break;
                    case 24:
                        img = 25;
                        if (unit.animPhase != 0) {
                            meter = 4;
                        }
                        break;
                    case 4:
                        img = 32;
                        break;
                }
                if (isObjectCell(unit.posX, unit.posY)) {
                    img = -1;
                }
            }
            // img stays -1 unless a facing-2 unit shows one of the listed frames off an object
            // cell. In that case the board sprite is drawn instead of the unit sprite.
            if (img == -1) {
                Renderer.draw(gfx, 2, unit.facing, x, y);
                if (unit.facing == 23) {
                    if (unit.animPhase == 0) {
                        // The marker is skipped for the selected unit itself; maxHp serves as the
                        // unit id.
                        if (!selectingMode || selectedUnit.maxHp != unit.maxHp) {
                            Renderer.draw(gfx, 28, 0, Renderer.markerX + x, Renderer.markerY + y);
                        }
                    } else {
                        meter = 2;
                    }
                }
                // A negative cell value is a stack key, so the stack size is shown instead of a
                // status label.
                if (cellItems[unit.posX][unit.posY] < 0 && countFlag) {
                    Vector stack = (Vector) stacksByCell.get(new Short(cellItems[unit.posX][unit.posY]));
                    if (stack != null) {
                        Renderer.draw(gfx, Renderer.localize(String.valueOf(stack.size())), x, y);
                    }
                } else if (unit.frame == 33) {
                    meter = 4;
                    Renderer.draw(gfx, Renderer.localize(UnitState.labels[meter]), x, y);
                } else if (unit.frame == 2 && isAttack) {
                    Renderer.draw(gfx, Renderer.localize(UnitState.labels[5]), x, y);
                } else if (unit.kind == currentPlayer && unit.targetId != -1) {
                Renderer.draw(gfx, Renderer.localize(UnitState.labels[6]), x, y);
            }
                if (unit.items != null && unit.items.size() > 0) {
                    Renderer.draw(gfx, Renderer.localize(UnitState.labels[4] + String.valueOf(unit.items.size())), (x + iconWidth) - (Renderer.glyphWidth << 1), y);
                }
            } else {
                Renderer.draw(gfx, 1, img, x - boardOffsetX, (y - shakeOffset) + boardOffsetY);
                if (unit.frame == 24 && unit.animPhase == 0) {
                    if (!selectingMode || selectedUnit.maxHp != unit.maxHp) {
                        Renderer.draw(gfx, 28, 0, (x - boardOffsetX) + Renderer.iconOffsetX, ((y - shakeOffset) + boardOffsetY) + Renderer.iconOffsetY);
                    }
                }
            }
            if (hpBar) {
                drawProgress(gfx, unit.animSpeed, PlayerData.unitInfo[unit.facing][6], x, y - 4, iconWidth, paletteColor(unit.kind));
                // meter is nonzero here, which guards the division. Progress comes from animPhase
                // for frame 24 or facing 23, and from animFlag otherwise. Meter 4 with progress 1
                // draws 75.
                if (meter != 0 && unit.kind == currentPlayer) {
                    UnitState.drawBar(gfx, x, (y - 4) - 4, iconWidth, (100 - (((unit.frame != 24 && unit.facing != 23) ? unit.animFlag : unit.animPhase) * 100) / meter), PlayerData.playerStats[unit.kind][16], true);
                }
            }
        }
    }

    // renders a battle piece and its surrounding markers
    private static void drawPiece(Graphics gfx, BattlePiece piece, int x, int y, boolean boardActive, byte visibleBits) {
        int bonus;
        int j;
        if ((visibleBits & piece.flags) != 0) {
            boolean isVisible = Renderer.hasBit(piece.flags, currentPlayer);

            // Any positive stat 21 to 23 adds edge sprites. Entries 0 to 5 are drawn here, before
            // the tiles, and entries 3 to 8 after them, so the later ones overlap the tiles. Index
            // 4 is always excluded from both edge passes.
            if ((piece.stats[21] > 0 || piece.stats[22] > 0 || piece.stats[23] > 0) && isVisible) {
                for (int i = 0; i < 6; i++) {
                    if (i != 4 && isHighCell(wrapIndex(piece.col + PlayerData.neighborOffsets[0][i], gridCols), wrapIndex(piece.row + PlayerData.neighborOffsets[1][i], gridRows))) {
                        Renderer.draw(gfx, (piece.terrainGrid[1][1] - 21) + 25, PlayerData.drawOffsets[0][i] <= 0 ? 0 : 1, x + ((PlayerData.drawOffsets[0][i] * (buttonWidth + 2)) >> 2) + (PlayerData.drawOffsets[0][i] > 0 ? (int) Renderer.spriteSizes[25][2] : 0), y + ((PlayerData.drawOffsets[1][i] * buttonHeight) >> 1) - (boardOffsetY >> 1));
                        if (i == 0) {
                            Renderer.draw(gfx, (piece.terrainGrid[1][1] - 21) + 25, PlayerData.drawOffsets[0][i] < 0 ? 0 : 1, x + ((PlayerData.drawOffsets[0][i] * (buttonWidth + 2)) >> 2) + (PlayerData.drawOffsets[0][i] >= 0 ? (int) Renderer.spriteSizes[25][2] : 0), y + ((PlayerData.drawOffsets[1][i] * buttonHeight) >> 1) - (boardOffsetY >> 1));
                            Renderer.draw(gfx, 22, piece.terrainGrid[1][1] - 21, ((buttonWidth + 2) >> 1) + x - (Renderer.spriteSizes[22][2] >> 1), y + (-buttonHeight) + (-boardOffsetY) + (-Renderer.spriteSizes[22][3]));
                        }
                    }
                }
            }
            int bonus2 = 0;
            for (j = 0; j < 9; j++) {
                short cellRow = wrapIndex(piece.col + PlayerData.neighborOffsets[0][j], gridCols);
                short cellCol = wrapIndex(piece.row + PlayerData.neighborOffsets[1][j], gridRows);
                byte tile = piece.terrainGrid[PlayerData.neighborOffsets[0][j] + 1][PlayerData.neighborOffsets[1][j] + 1];
                // Negative tiles are clamped to row 0 of statTable.
                bonus2 = Math.max(bonus2, UnitState.statTable[Math.max(0, tile)][12]);
                if (j == 4) {
                    bonus = 5;
                    // At index 4 the remaining entries 5 to 8 are scanned early so the full
                    // maximum is known before drawing. The scan stops as soon as the value matches
                    // playerStats[owner][16].
                    while (bonus < 9 && bonus2 != PlayerData.playerStats[piece.owner][16]) {
                        bonus2 = Math.max(bonus2, UnitState.statTable[Math.max(0, piece.terrainGrid[PlayerData.neighborOffsets[0][bonus] + 1][PlayerData.neighborOffsets[1][bonus] + 1])][12]);
                        bonus++;
                    }
                    Renderer.draw(gfx, 3, bonus2, x, y);
                } else if (isVisible && tile > -1 && Renderer.hasBit(cellFlags[cellRow][cellCol], currentPlayer)) {
                    // The marked neighbour draws sprite 31 or 30 in place of its tile.
                    Renderer.draw(gfx, 1, (piece.markCol != PlayerData.neighborOffsets[0][j] + 1 || piece.markRow != PlayerData.neighborOffsets[1][j] + 1) ? (int) tile : (tile == 20 || tile == 24 || piece.facing < 0) ? 31 : 30, x + ((PlayerData.drawOffsets[0][j] * (buttonWidth + 2)) >> 2), y + ((PlayerData.drawOffsets[1][j] * buttonHeight) >> 1));
                }
            }

            if ((piece.stats[21] > 0 || piece.stats[22] > 0 || piece.stats[23] > 0) && isVisible) {
                for (j = 3; j < 9; j++) {
                    if (j != 4 && isHighCell(wrapIndex(piece.col + PlayerData.neighborOffsets[0][j], gridCols), wrapIndex(piece.row + PlayerData.neighborOffsets[1][j], gridRows))) {
                        if (j == 3 || j == 5) {
                            Renderer.draw(gfx, 22, piece.terrainGrid[1][1] - 21, (((buttonWidth + 2) * (j == 3 ? -1 : 2)) + x) - (Renderer.spriteSizes[22][2] >> 1) + (j == 3 ? -1 : 1), ((buttonHeight >> 1) + y) + (-boardOffsetY) + (-Renderer.spriteSizes[22][3]) + 1);
                        }
                        Renderer.draw(gfx, (piece.terrainGrid[1][1] - 21) + 25, PlayerData.drawOffsets[0][j] >= 0 ? 0 : 1, x + ((PlayerData.drawOffsets[0][j] * (buttonWidth + 2)) >> 2) + (PlayerData.drawOffsets[0][j] >= 0 ? (int) Renderer.spriteSizes[25][2] : 0), ((y + ((PlayerData.drawOffsets[1][j] * buttonHeight) >> 1)) - (boardOffsetY >> 1)) + (buttonHeight >> 1));
                        if (j == 8) {
                            Renderer.draw(gfx, (piece.terrainGrid[1][1] - 21) + 25, PlayerData.drawOffsets[0][j] > 0 ? 0 : 1, x + ((PlayerData.drawOffsets[0][j] * (buttonWidth + 2)) >> 2) + (PlayerData.drawOffsets[0][j] > 0 ? (int) Renderer.spriteSizes[25][2] : 0), ((y + ((PlayerData.drawOffsets[1][j] * buttonHeight) >> 1)) - (boardOffsetY >> 1)) + (buttonHeight >> 1));
                            Renderer.draw(gfx, 22, piece.terrainGrid[1][1] - 21, ((buttonWidth + 2) >> 1) + x - (Renderer.spriteSizes[22][2] >> 1), (y + (buttonHeight << 1)) + (-boardOffsetY) + (-Renderer.spriteSizes[22][3]) + 1);
                        }
                    }
                }
            }
            if (!boardActive) {
                String hpText = String.valueOf(piece.hp);
                int width = hpText.length() * Renderer.glyphWidth;
                int size = Renderer.glyphWidth << 1;
                Renderer.draw(gfx, (x + (buttonWidth >> 1)) - ((size + 4) >> 1), ((y + (-Renderer.glyphHeight)) + (-buttonHeight)) - 1, size + 4, Renderer.glyphHeight + 3, true, 0);
                gfx.setColor(paletteColor(piece.owner));
                short maxHp = piece.resist[0];
                // The fill width is (size + 2) * hp / maxHp, with a maxHp of 0 treated as 1. With
                // glyphWidth 4, hp 30 of 60 gives 10 * 30 / 60 = 5.
                gfx.fillRect((((x + (buttonWidth >> 1)) - ((size + 4) >> 1)) + 1), (y + (-Renderer.glyphHeight)) + (-buttonHeight), ((size + 2) * piece.hp) / (maxHp == 0 ? 1 : maxHp), Renderer.glyphHeight + 1);
                Renderer.draw(gfx, hpText, ((x + (buttonWidth >> 1)) - ((width + 4) >> 1)) + 2, (y + (-Renderer.glyphHeight)) + (-buttonHeight) + 1);
                if (gameOver && Renderer.hasBit(piece.flags, currentPlayer)) {
                    drawIconRow(gfx, piece.icon, x, y);
                }
            }
        }
    }

    // renders the top terrain layer
    private static void drawTerrain(Graphics gfx, boolean boardActive, byte visibleBits) {
        byte terrain;
        short cellX = wrapIndex(cameraX + (cellHeight >> 1) + (cellWidth >> 1), gridCols);
        short cellY = wrapIndex(cameraY + (cellHeight >> 1) - (cellWidth >> 1), gridRows);
        // Rows run from -1 to cellHeight + 1 so cells cut by the screen edge are still drawn. The
        // k pass draws the staggered half-row at 1 before the aligned row at 0.
        for (int j = -1; j < cellHeight + 2; j++) {
            for (int k = 1; k > -1; k += -1) {
                for (int i = -1; i < cellWidth + 1; i++) {
                    short col = wrapIndex((cameraX + j + i) - k, gridCols);
                    short row = wrapIndex(cameraY + j - i, gridRows);
                    int px = lastTouchX + ((buttonWidth + 2) * i) - (((buttonWidth + 2) >> 1) * k);
                    int py = lastTouchY + (buttonHeight * j) - ((buttonHeight >> 1) * k);
                    if ((cellFlags[col][row] & visibleBits) == 0) {
                        Renderer.draw(gfx, 4, 0, px, py);
                    } else {
                        drawSprite(gfx, px, py, PlayerData.terrainInfo[cellHeights[col][row]][5]);
                        // Only the odd directions 1, 3, 5 and 7 are tested for edge overlays.
                        for (int dir = 1; dir < 8; dir += 2) {
                            short nx = wrapIndex(PlayerData.ringOffsets[0][dir] + col, gridCols);
                            short ny = wrapIndex(PlayerData.ringOffsets[1][dir] + row, gridRows);
                            if (PlayerData.terrainInfo[cellHeights[col][row]][5] == 17 && cellHeights[col][row] != 0 && ((terrain = PlayerData.terrainInfo[cellHeights[nx][ny]][5]) == 15 || terrain == 16)) {
                                Renderer.draw(gfx, 7, terrain == 16 ? 1 : 0, px, py, (dir == 3 || dir == 1) ? buttonWidth >> 1 : 0, (dir == 7 || dir == 5) ? buttonWidth >> 1 : 0, (dir == 5 || dir == 3) ? buttonHeight >> 1 : 0, (dir == 1 || dir == 7) ? buttonHeight >> 1 : 0);
                            }
                        }
                        if (PlayerData.terrainInfo[cellHeights[col][row]][5] != PlayerData.terrainInfo[cellHeights[col][row]][6]) {
                            drawSprite(gfx, px, py, PlayerData.terrainInfo[cellHeights[col][row]][6]);
                        }
                        // Stepping by 6 visits only directions 1 and 7.
                        for (int dir2 = 1; dir2 < 8; dir2 += 6) {
                            short nx2 = wrapIndex(PlayerData.ringOffsets[0][dir2] + col, gridCols);
                            short ny2 = wrapIndex(PlayerData.ringOffsets[1][dir2] + row, gridRows);
                            if ((cellFlags[nx2][ny2] & visibleBits) == 0) {
                                Renderer.draw(gfx, 4, 0, px + ((PlayerData.markOffsets[0][dir2] * (buttonWidth + 2)) >> 2), py + ((PlayerData.markOffsets[1][dir2] * buttonHeight) >> 1));
                            }
                        }
                        // Distances wrap around the map. With 40 columns, columns 2 and 38 are 4
                        // apart, and anything beyond 8 is dimmed.
                        if (selectingMode && (Math.min(Math.abs(col - selectedUnit.posX), gridCols - Math.abs(col - selectedUnit.posX)) > 8 || Math.min(Math.abs(row - selectedUnit.posY), gridRows - Math.abs(row - selectedUnit.posY)) > 8)) {
                            Renderer.draw(gfx, 20, 0, px, py);
                        }
                        if (hoveredUnit != null && hoveredUnit.facing == 1 && PlayerData.hasFlag(col, row, 3)) {
                            Renderer.draw(gfx, 20, 0, px, py);
                        }
                        // With the board active, everything outside the 3x3 block around the
                        // centre cell is dimmed.
                        if (boardActive && (Math.min(Math.abs(col - cellX), gridCols - Math.abs(col - cellX)) > 1 || Math.min(Math.abs(row - cellY), gridRows - Math.abs(row - cellY)) > 1)) {
                            Renderer.draw(gfx, 20, 0, px, py);
                        }
                    }
                }
            }
        }
    }

    // draws the current view, including terrain and units
    public static void drawBoard(Graphics gfx, boolean boardActive, int compact) {
        // Drawing order matters: terrain first, then pieces, then units, so each layer paints over
        // the previous one.
        drawTerrain(gfx, boardActive, flagMasks[currentPlayer]);
        drawPlayerPieces(gfx, boardActive, flagMasks[currentPlayer]);
        drawUnits(gfx, boardActive, compact, flagMasks[currentPlayer]);
    }

    // renders visible units in the occupied region
    private static void drawUnits(Graphics gfx, boolean boardActive, int compact, byte visibleBits) {
        int topX = BattleController.cameraX;
        int topY = BattleController.cameraY;
        for (int j = -1; j < cellHeight + 1; j++) {
            for (int k = 1; k > -1; k += -1) {
                for (int i = -1; i < cellWidth + 1; i++) {
                    short col = wrapIndex((topX + j + i) - k, gridCols);
                    short row = wrapIndex(topY + j - i, gridRows);
                    int px = lastTouchX + ((buttonWidth + 2) * i) - (((buttonWidth + 2) >> 1) * k) + boardOffsetX;
                    int py = lastTouchY + (buttonHeight * j) - ((buttonHeight >> 1) * k) + shakeOffset;
                    if (cellItems[col][row] != 0) {
                        Unit unit = getUnitAt(col, row);
                        if (unit != null) {
                            boolean visible = (unit.speed & visibleBits) != 0;
                            // The unit whose id equals compact is left out.
                            if (visible && unit.maxHp != compact) {
                                // Facing-2 units in these frames are not drawn here.
                                if (unit.facing == 2 && (unit.frame == 24 || unit.frame == 4 || unit.frame == 26 || unit.frame == 23 || unit.frame == 3 || unit.frame == 25)) {
                                    continue;
                                }
                                drawUnit(gfx, unit, px, py, !boardActive, true, true);
                            }
                        }
                    }
                }
            }
        }
    }

    // draws a horizontal row of one or more icons
    private static void drawIconRow(Graphics gfx, short[] icons, int x, int y) {
        Renderer.draw(gfx, icons, x - (Renderer.glyphWidth * icons.length >> 1) + (buttonWidth >> 1), (y + (-buttonHeight)) + 1);
    }

    // stores a unit in all runtime lookup tables
    public static void registerUnit(Unit unit) {
        System.gc();
        objectsById.put(new Short(unit.maxHp), unit);
        Vector vector = (Vector) playerUnits.get(regionKeys[unit.kind]);
        if (vector == null) {
            vector = new Vector();
            playerUnits.put(regionKeys[unit.kind], vector);
        }
        vector.addElement(new Short(unit.maxHp));
        // This keeps fresh ids above every registered id. Registering id 1200 with a counter of
        // 1000 moves the counter to 1201.
        maxWeight = (short) (unit.maxHp >= maxWeight ? unit.maxHp + 1 : maxWeight);
        if (unit.frame == 1 && unit.animTick > 0 && unit.kind == currentPlayer) {
            noSelection = false;
        }
        // Units with frame 6 never take a cell, because they are carried in a host's items list.
        if (cellItems[unit.posX][unit.posY] == 0 && unit.frame != 6) {
            cellItems[unit.posX][unit.posY] = unit.maxHp;
        }
    }

    // removes a unit, updates the statistics and hands a defeated player's pieces over
    private static void removeUnitEntry(Unit targetUnit, int i) {
        PlayerData.store((Object) targetUnit);
        removeUnit(targetUnit);
        // i is the killing player, or -1 for a removal with no killer. Kill and loss statistics
        // are only recorded when a killer exists.
        if (i != -1) {
            statCounters[8][i]++;
            if (targetUnit.facing == 0) {
                statCounters[11][i]++;
            }
            statCounters[9][targetUnit.kind]++;
        }
        if (targetUnit.frame == 15) {
            PlayerData.deadIds.removeElement(new Short(targetUnit.maxHp));
        }
        if (targetUnit.facing == 0) {
            // Losing the current player's facing-0 unit while fewer than two bonusRooms exist ends
            // the game. The message code is (level + 1) * -100 plus the base cost, so level 2 with
            // base 5 gives -295.
            if (targetUnit.kind == currentPlayer && bonusRooms.size() < 2) {
                finished = true;
                if (!finalWave) {
                    Display.showMessage(Renderer.context, ((Display.currentLevel + 1) * -100) + baseCosts[currentPlayer]);
                }
                queueMessage((short) 490, 1, null, null, targetUnit.kind, (byte) 16, (short) 182, 5);
            } else if (transparentIndex != targetUnit.kind) {
                Vector from = (Vector) cacheByKey.get(regionKeys[targetUnit.kind]);
                Vector vector2 = (Vector) cacheByKey.get(regionKeys[transparentIndex]);
                Enumeration elements = from.elements();
                Enumeration enumeration2 = elements;
                while (enumeration2.hasMoreElements()) {
                    BattlePiece place = getObject(((Short) enumeration2.nextElement()).shortValue());
                    place.owner = transparentIndex;
                    place.queue.removeAllElements();
                    if (vector2 == null) {
                        vector2 = new Vector();
                        cacheByKey.put(regionKeys[transparentIndex], vector2);
                    }
                    vector2.addElement(new Short(place.id));
                    if (i != -1) {
                        place.flags = Renderer.setBit(place.flags, (byte) i, true);
                        paintRegion(graphics, 2, 2, tileCount, frameTick, place.col - 1, place.row - 1, 3, 3, (byte) i);
                        if (Display.extraEnabled) {
                            paintRegion(backBuffer, viewWidth, viewHeight, viewX, viewY, place.col - 1, place.row - 1, 3, 3, (byte) i);
                        }
                    }
                }
                Vector vector4 = (Vector) playerUnits.get(regionKeys[targetUnit.kind]);
                int size = vector4.size();
                // Each pass takes the first id, so the number of passes is fixed from the starting
                // size.
                for (int i2 = 0; i2 < size; i2++) {
                    removeUnit(getUnit(((Short) vector4.elementAt(0)).shortValue()));
                }

                removePlayer(targetUnit.kind, false);
                queueMessage((short) 489, 0, new Object[]{"\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(targetUnit.kind) + Renderer.localize(iconIds[targetUnit.kind])}, null, (byte) -1, (byte) 70, (short) 181, 10);
            }
        }
    }

    // links a stacked group of units to the same map tile
    public static void linkCell(Unit unitA, int cellX, int cellY) {
        Unit unitB = getUnitAt(cellX, cellY);
        // If the cell has no unit, nothing is recorded and unitA is left out of every stack.
        if (unitB != null) {
            Vector vector;
            // A cell holding a single id is turned into a stack under a new negative key. The old
            // occupant goes in first, then the new unit. Keys count down from the initial
            // lastEvent of -1, so the first key is -2.
            if (cellItems[cellX][cellY] > 0) {
                lastEvent--;
                vector = new Vector();
                vector.addElement(new Short(unitB.maxHp));
                stacksByCell.put(new Short(lastEvent), vector);
                cellItems[cellX][cellY] = lastEvent;
            } else {
                vector = (Vector) stacksByCell.get(new Short(cellItems[cellX][cellY]));
            }
            vector.addElement(new Short(unitA.maxHp));
            // A unit joining a stack takes the state of the unit already there.
            unitA.state = unitB.state;
        }
    }

    // adds a unit instance to the battle data and occupied map cell
    public static void placeUnitAt(Unit unit, int forcedId, boolean refreshUnit) {
        System.gc();
        // After the collection, fewer than 6000 free bytes means the unit is silently not placed:
        // no id is assigned and no table or cell changes.
        if (Runtime.getRuntime().freeMemory() >= 6000L) {
            Unit occupant = getUnitAt(unit.posX, unit.posY);
            // Placement goes ahead only when the cell is empty, has no unit in it, or holds a unit
            // of the same kind. A cell held by another kind is refused.
            if (cellItems[unit.posX][unit.posY] == 0 || occupant == null || occupant.kind == unit.kind) {
                // A forced id still advances the counter past both values. With a counter of 1000,
                // forced id 1005 leaves it at 1006 and forced id 990 leaves it at 1001. Only fresh
                // ids are counted in statCounters[7].
                if (forcedId != -1) {
                    unit.maxHp = (short) forcedId;
                    maxWeight = (short) (Math.max(forcedId, maxWeight) + 1);
                } else {
                    unit.maxHp = maxWeight;
                    maxWeight = (short) (maxWeight + 1);
                    statCounters[7][unit.kind]++;
                }
                objectsById.put(new Short(unit.maxHp), unit);
                Vector bucket = (Vector) playerUnits.get(regionKeys[unit.kind]);
                if (bucket == null) {
                    bucket = new Vector();
                    playerUnits.put(regionKeys[unit.kind], bucket);
                }
                bucket.addElement(new Short(unit.maxHp));
                // cellItems encodes the cell: 0 is empty, a positive value is a single id, and a
                // negative value is a key into stacksByCell.
                if (cellItems[unit.posX][unit.posY] == 0) {
                    cellItems[unit.posX][unit.posY] = unit.maxHp;
                    unit.state = isHighCell(unit.posX, unit.posY) ? PlayerData.cellOwner(unit.posX, unit.posY) : (byte) -1;
                } else if (isObjectCell(unit.posX, unit.posY)) {
                    BattlePiece place = getObject(cellItems[unit.posX][unit.posY]);
                    if (unit.facing == 24) {
                        // Facing-24 units go to the front of the piece queue; all other units are
                        // ordered by insertIntoQueue.
                        place.queue.insertElementAt(new Short(unit.maxHp), 0);
                        if (bonusRooms.contains(new Byte(unit.kind))) {
                            unit.animFlag = Renderer.setBit(unit.animFlag, (byte) 0, true);
                            unit.animFlag = Renderer.setBit(unit.animFlag, (byte) 1, true);
                            unit.animFlag = Renderer.setBit(unit.animFlag, (byte) 3, true);
                        }
                    } else {
                        insertIntoQueue(place, unit);
                    }
                    unit.pieceId = place.id;
                    unit.state = place.stateCode;
                    noSelection = false;
                } else if (unit.frame == 6) {
                    if (unit.hostId != 0) {
                        occupant = getUnit(unit.hostId);
                    }
                    if (occupant != null) {
                        occupant.items.addElement(new Short(unit.maxHp));
                        unit.state = -1;
                        if (PlayerData.unitInfo[unit.facing][3] != 0) {
                            unit.hostId = occupant.maxHp;
                        }
                    }
                } else {
                    linkCell(unit, unit.posX, unit.posY);
                }
                unit.animSpeed = PlayerData.unitInfo[unit.facing][6];
                unit.animTick = PlayerData.unitInfo[unit.facing][0];
                if (unit.frame == 1 && unit.animTick > 0 && unit.kind == currentPlayer) {
                    noSelection = false;
                }
                // For a facing-0 unit, its state and id are stored in playerStats[kind][15] and
                // [14]. A state of -1 is stored as 0.
                if (unit.facing == 0) {
                    PlayerData.playerStats[unit.kind][15] = unit.state == -1 ? (short) 0 : (short) unit.state;
                    PlayerData.playerStats[unit.kind][14] = unit.maxHp;
                }
                // speed serves as a per-player visibility bitmask, and the owner always sees its
                // own unit.
                unit.speed = Renderer.setBit(unit.speed, unit.kind, true);
                paintRegion(graphics, 2, 2, tileCount, frameTick, unit.posX - 1, unit.posY - 1, 3, 3, unit.kind);
                if (Display.extraEnabled) {
                    paintRegion(backBuffer, viewWidth, viewHeight, viewX, viewY, unit.posX - 1, unit.posY - 1, 3, 3, unit.kind);
                }
                if (refreshUnit) {
                    refreshUnitState(unit);
                }
            }
        }
    }

    // removes a unit and any attached items from state
    public static void removeUnitTree(Unit unit, int i, boolean recordUndo, boolean clearCell) {
        // A PendingMove is queued only when there is a killer, at least two bonusRooms exist, and
        // the unit is visible to the bonus player not selected by phase2. Phase 1 checks entry 0,
        // and phase 0 checks entry 1.
        if (i != -1 && bonusRooms.size() > 1 && ((phase2 == 1 && (unit.speed & flagMasks[((Byte) bonusRooms.elementAt(0)).byteValue()]) != 0) || phase2 == 0 && (unit.speed & flagMasks[((Byte) bonusRooms.elementAt(1)).byteValue()]) != 0)) {
            actionQueue.addElement(new PendingMove(unit.kind, unit.maxHp, unit.posX, unit.posY, unit.facing, unit.frame, recordUndo ? (byte) 1 : (byte) 0, (byte) 0));
        }
        if (unit.items != null && unit.items.size() > 0) {
            // Items are removed before their carrier. The loop always takes index 0 and removes by
            // value until the list is empty.
            while (unit.items.size() > 0) {
                short item = (Short) unit.items.elementAt(0);
                removeUnitEntry(getUnit(item), i);
                unit.items.removeElement(new Short(item));
            }
        }
        // The whole stack on the cell is removed only when there is a killer, the cell is a stack
        // (negative key) and clearCell is set. Otherwise only this unit goes.
        if (i == -1 || cellItems[unit.posX][unit.posY] >= 0 || !clearCell) {
            removeUnitEntry(unit, i);
        } else {
            Vector stack = (Vector) stacksByCell.get(new Short(cellItems[unit.posX][unit.posY]));
            // The ids are copied first so the loop does not walk the stored stack while its
            // entries are being removed.
            Vector copy = new Vector();
            for (int j = 0; j < stack.size(); j++) {
                copy.addElement(new Short((Short) stack.elementAt(j)));
            }
            for (int j = 0; j < copy.size(); j++) {
                removeUnitEntry(getUnit((Short) copy.elementAt(j)), i);
            }
        }
        if ((i == currentPlayer || unit.kind == currentPlayer) && Placement.isAllowed()) {
            transitioning = false;
            finished = true;
            cleanupPending = true;
        }
    }

    // applies a hit result to the defending piece and unit state
    static void applyHit(Unit attacker, Unit defender) {
        BattlePiece place = getObject(cellItems[defender.posX][defender.posY]);
        int damage = rollDice();
        if (place != null) {
            // Each point of resist[5] removes 3% of the roll, truncated. A roll of 20 with resist
            // 10 leaves 20 - 600/100 = 14.
            damage -= (damage * 3 * place.resist[5]) / 100;
            // Piece hp is only lowered while positive and is clamped at 0.
            if (place.hp > 0) {
                place.hp = (short) Math.max(0, place.hp - damage);
            }
        }

        resolveAttack(attacker.kind, defender.kind);
        // The reduced damage is also taken from animSpeed, which drawUnit shows as the HP bar
        // value.
        defender.animSpeed = (short) (defender.animSpeed - damage);
    }
}
