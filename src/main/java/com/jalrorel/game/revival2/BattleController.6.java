package com.jalrorel.game.revival2;

import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

// Battle logic: relations between players, unit upkeep, research progress, piece processing,
// drawing helpers and session reset.
final class BattleController extends MapBoard {
    static byte difficulty;
    static byte flashStep;
    static boolean endTurnPending;
    static boolean finished;
    static boolean autoPlay;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int attackOutcome;
    private static int selectedIndex2;
    private static Unit attacker;
    private static Unit defender;
    static boolean roundFlag;
    static boolean finalWave;
    private static short[] damageTable;
    public static final byte[] costTable = {12, 18, 24, 30, 120};
    private static int animStep = -1;
    static short pendingKind = 1;
    public static short lastEvent = -1;
    private static short baseWeight = 1;
    private static short maxWeight = 1000;
    public static short roundNumber = 1;
    public static final Vector activeIds = new Vector<>();
    static final Hashtable cacheByKey = new Hashtable<>();
    public static final Hashtable cachedObjects = new Hashtable<>();
    public static byte maxTurns = 10;
    public static final Hashtable lastSeen = new Hashtable<>();
    static byte currentTurn = -1;
    public static final String[] regionKeys = {"r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8"};
    public static final byte[] baseCosts;
    public static final byte[] activeSlot2;
    public static final short[] actionProgress;
    public static final int[] counts;
    public static byte pendingSlot;
    static int[][] statCounters;
    public static int boundsRight;
    public static int boundsBottom;

    /**
     * Sets first and second to open hostility (-40) and lets every other active player react. Each
     * reaction sends three messages, to first, to the reacting player and to second.
     */
    private static void updateRelations(byte first, byte second) {
        for (int index = 0; index < activeIds.size(); ++index) {
            byte other = (Byte) activeIds.elementAt(index);
            if (other != first && other != second) {
                int outcome = -1;
                // The other player sided with first and favours second (30 or more), so it turns
                // on first. This writes -40 into relations[other][first], which makes the next
                // test fail, so one pass never yields both outcomes.
                if (relations[other][first] > 0 && relations[other][second] >= 30) {
                    relations[first][other] = -40;
                    relations[other][first] = -40;
                    randomizeDelay(first, other, true);
                    outcome = 0;
                }

                // The other player only accepts second at exactly 20 and is warm to first (over
                // 10), so it settles at a neutral 10 with first.
                if (relations[other][first] > 10 && relations[other][second] == 20) {
                    relations[first][other] = 10;
                    relations[other][first] = 10;
                    randomizeDelay(first, other, true);
                    outcome = 1;
                }

                if (outcome != -1) {
                    queueMessage(outcome == 0 ? (short) 214 : (short) 215, 0, new Object[]{"\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(second) + Renderer.glyphText(iconIds[second])}, new byte[]{24, other}, first, (byte) 0, iconIds[other], 6);
                    queueMessage(outcome == 0 ? (short) 218 : (short) 219, 0, new Object[]{"\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(first) + Renderer.glyphText(iconIds[first])}, new byte[]{24, second}, other, (byte) 0, iconIds[second], 6);
                    queueMessage(outcome == 0 ? (short) 216 : (short) 217, 0, new Object[]{"\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(first) + Renderer.glyphText(iconIds[first])}, new byte[]{24, other}, second, (byte) 0, iconIds[other], 10);
                }
            }
        }

        // This is set after the loop, so the reactions above still read the relations first and
        // second had before the break.
        relations[first][second] = -40;
        relations[second][first] = -40;
        randomizeDelay(first, second, true);
    }

    /**
     * Upkeep: every unit except facing 0 and 24 costs animSpeed from the player's barColors and
     * counts pools. A unit that cannot be paid loses one animSpeed and empties both pools. At 0 it
     * is removed.
     */
    public static void refreshGroup(int player) {
        Vector units = (Vector) playerUnits.get(regionKeys[player]);
        if (units != null) {
            for (int index = 0; index < units.size(); ++index) {
                Unit unit = (Unit) objectsById.get(units.elementAt(index));
                if (unit.facing != 0 && unit.facing != 24) {
                    // Only barColors is tested; counts is reduced by the same amount either way.
                    // Example: barColors 5, animSpeed 8 gives animSpeed 7 and both pools 0.
                    if (barColors[player] < unit.animSpeed) {
                        --unit.animSpeed;
                        barColors[player] = 0;
                        counts[player] = 0;
                    } else {
                        barColors[player] -= unit.animSpeed;
                        counts[player] -= unit.animSpeed;
                    }

                    if (unit.animSpeed == 0) {
                        if (unit.kind == currentPlayer) {
                            queueMessage((short) 259, 0, new Object[]{Renderer.loadText((short) (unit.facing + 96))}, new byte[]{2, unit.facing}, unit.kind, (byte) 0, (short) 187, 6);
                        }

                        removeUnit(unit, -1, false, false);
                    }
                }

                // The current player's unit total and summed animSpeed include the units that pay
                // no upkeep.
                if (player == currentPlayer) {
                    PlayerData.stats[currentPlayer][0]++;
                    PlayerData.stats[currentPlayer][3] += unit.animSpeed;
                }
            }
        }

    }

    private static void drawSelection(GameGraphics g) {
        if (animating) {
            // The attacker is drawn a quarter of a cell step away from the defender, in the attack
            // direction.
            drawUnit(g, attacker, panelX + ((buttonWidth + 2) * PlayerData.directionOffsets[0][selectedIndex2] >> 2), panelY + ((buttonWidth + 2) * PlayerData.directionOffsets[1][selectedIndex2] >> 2), true, true, false);
            drawUnit(g, defender, panelX, panelY, true, true, false);
            if (animStep > -1) {
                // Effect icon: when attackOutcome is 0 it sits on the defender, otherwise it is
                // shifted a quarter buttonWidth toward the attacker.
                Renderer.drawIcon(g, 6, animStep, attackOutcome == 0 ? panelX : panelX + (buttonWidth * PlayerData.directionOffsets[0][selectedIndex2] >> 2), attackOutcome == 0 ? panelY : panelY + (PlayerData.directionOffsets[1][selectedIndex2] * buttonWidth >> 2));
            }
        }

    }

    static void showStatus(Unit unit) {
        // The enabled flags line up with these ids by position: bits 0 to 3 go to 311, 312, 314
        // and 313, and the fifth entry is always disabled.
        short[] options = new short[]{311, 312, 314, 313, 315};
        boolean[] enabled = new boolean[]{Renderer.hasBit(unit.animFlag, (byte) 0), Renderer.hasBit(unit.animFlag, (byte) 1), Renderer.hasBit(unit.animFlag, (byte) 2), Renderer.hasBit(unit.animFlag, (byte) 3), false};
        GameScreen.showMenu((byte) 62, true, null, options, (Object[][]) null, (int[][]) null, enabled, (short) 310, new short[]{121, 122}, (short[][]) null, PlayerData.stats[unit.kind][16]);
    }

    /**
     * Returns false on any read error, including a resource shorter than six bytes. The stream is
     * closed on every path.
     */
    static boolean readVersionFlag(byte slot) {
        boolean flag = false;
        DataInputStream stream = null;

        try {
            stream = Renderer.openResource("/dat/m", slot);
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            // the sixth header byte marks the flag
            if (stream.readByte() == -15) {
                flag = true;
            }
        } catch (Exception e) {
            flag = false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }

        }

        return flag;
    }

    private static byte capByBaseCost(byte player, byte value) {
        // Without a positive base cost the result is -40, the same value used for open hostility.
        return baseCosts[player] > 0 ? (byte) Math.min(value, baseCosts[player]) : -40;
    }

    /**
     * Fits an odd number of cells on screen so that a centre cell exists. Example, portrait 240
     * wide with step 22: 10 cells drop to 9, and the margin is (240 - 198) >> 1 = 21.
     */
    static void layoutBoard() {
        int step = buttonWidth + 2;
        int rowHeight = buttonHeight;
        cellWidth = screenWidth / step;
        cellHeight = screenHeight / rowHeight;
        if (screenWidth >= screenHeight) {
            // Landscape rounds an even count up, so the grid can exceed the screen by one cell and
            // the margin goes negative. Example: 240 wide, step 22 gives 11 cells and a margin of
            // -1.
            cellWidth += 1 - cellWidth % 2;
        } else {
            cellWidth -= 1 - cellWidth % 2;
        }

        cellHeight -= 1 - cellHeight % 2;
        lastTouchX = screenWidth - cellWidth * step >> 1;
        lastTouchY = screenHeight - cellHeight * rowHeight >> 1;
        // The origin is the cell just left of and above the centre cell.
        originX = ((cellWidth >> 1) - 1) * step + lastTouchX;
        originY = ((cellHeight >> 1) - 1) * rowHeight + lastTouchY + shakeOffset;
        // panelX and originY read boardOffsetX and shakeOffset before they are recomputed below,
        // so they use the values from the previous layout.
        panelX = originX + step + boardOffsetX;
        panelY = originY + rowHeight;
        boardOffsetX = step - iconWidth >> 1;
        shakeOffset = rowHeight - iconHeight - (rowHeight >> 1) + 3;
        boardOffsetY = rowHeight - Renderer.spriteSizes[1][3];
    }

    /**
     * The prompt (message 5) is shown only to the current player, and only when no research slot
     * is set and no progress has built up.
     */
    public static void tickProgress(byte player) {
        if (player == currentPlayer && activeSlot2[player] == -1 && actionProgress[player] == 0) {
            queueMessage((short) 5, 0, null, null, player, (byte) -1, (short) -1, -1);
        } else {
            // The threshold is strict and grows with level. Example: threshold 50 at level 2 needs
            // more than 150.
            if (actionProgress[player] > UnitState.levelThresholds[PlayerData.techLevel[player]] * (Stats.levels[player] + 1)) {
                Object[] args = null;
                int messageId = 0;
                byte[] icon = new byte[2];
                ++Stats.levels[player];
                actionProgress[player] = 0;
                if (UnitState.researchKind[player] == 1) {
                    // Unlocks are per-player bits in a shared mask, so setting one player's bit
                    // leaves the other players' bits untouched.
                    UnitState.unlockedUnits[activeSlot2[player]] = Renderer.setBit(UnitState.unlockedUnits[activeSlot2[player]], player, true);
                    messageId = 231;
                    args = new Object[]{new Short((short) (activeSlot2[player] + 96))};
                    icon[0] = 2;
                    icon[1] = activeSlot2[player];
                } else if (UnitState.researchKind[player] == 2) {
                    UnitState.unlockedBuildings[activeSlot2[player]] = Renderer.setBit(UnitState.unlockedBuildings[activeSlot2[player]], player, true);
                    messageId = 232;
                    args = new Object[]{new Short((short) (activeSlot2[player] + 133))};
                    icon[0] = 1;
                    icon[1] = activeSlot2[player];
                }

                // The research kind is cleared on every level-up, so the next accumulation starts
                // from nothing chosen.
                UnitState.researchKind[player] = 0;
                if (player == currentPlayer) {
                    queueMessage((short) messageId, 0, args, icon, player, (byte) 0, (short) 164, 4);
                    if (messageId == 232 && activeSlot2[player] == 13) {
                        queueMessage((short) 233, 0, null, new byte[]{2, 24}, player, (byte) 0, (short) 120, 4);
                    } else if (messageId == 232 && activeSlot2[player] == 25) {
                        queueMessage((short) 234, 0, new Object[]{new Short((short) 98)}, new byte[]{2, 2}, player, (byte) 0, (short) 164, 4);
                    }

                    queueMessage((short) 5, 0, null, null, player, (byte) -1, (short) -1, -1);
                }
            } else {
                exchangeRoomLinks(player);
                countLinks(player);
            }

            // The score is refreshed on every path except the idle prompt.
            PlayerData.stats[player][16] = (short) PlayerData.scoreFor(player);
        }

    }

    /**
     * Per-turn processing of one player's pieces: income, regeneration, research, construction,
     * training, decay and removal of destroyed pieces. It ends by scrapping one building if the
     * player has run out of resources.
     */
    public static void processGroup(int player) {
        Vector pieces = (Vector) cacheByKey.get(regionKeys[player]);
        if (pieces != null && pieces.size() != 0) {
            String report = "";
            int research = 0;

            for (int index = 0; index < pieces.size(); ++index) {
                BattlePiece piece = getObject(((Short) pieces.elementAt(index)).shortValue());
                if (piece != null) {
                    if (piece.health > 0) {
                        boolean linked = PlayerData.linkPiece(piece) != null;
                        if (player == currentPlayer) {
                            PlayerData.stats[player][7] += piece.attributes[1];
                            PlayerData.stats[player][8] += piece.attributes[2];
                            ++PlayerData.stats[player][9];
                            PlayerData.stats[player][13] += piece.health;
                            if (piece.slotRow != -1 && piece.slotCol != -1 && piece.buildings[piece.slotRow][piece.slotCol] == 24 || piece.buildingCounts[24] > 0) {
                                ++PlayerData.stats[player][12];
                            }
                        } else if (piece.garrison.size() == 0 && PlayerData.techLevel[piece.owner] >= 3 && PlayerData.options[0] == 0 && PlayerData.stats[piece.owner][15] != piece.zone && PlayerData.stats[piece.owner][9] > 2 && PlayerData.usedSlots[piece.zone] < PlayerData.maxSlots[piece.zone]) {
                            byte newOwner = PlayerData.findOwnerAt(piece.cellX, piece.cellY, piece.owner, false);
                            if (newOwner != -1) {
                                boolean demolished = false;
                                // Every building, the centre included, is removed before health is
                                // restored to full.
                                for (int row = 0; row < 3; ++row) {
                                    for (int col = 0; col < 3; ++col) {
                                        if (piece.buildings[row][col] > -1) {
                                            Placement.demolish(piece, row, col, true);
                                            demolished = true;
                                        }
                                    }
                                }

                                if (demolished) {
                                    PlayerData.linkPiece(piece);
                                    piece.health = piece.attributes[0];
                                    queueMessage((short) 511, 0, new Object[]{Renderer.labelOf(piece.title)}, null, newOwner, (byte) 0, (short) 189, 6);
                                }
                            }
                        }

                        // Income: the full amount goes to barColors and supplies, half to counts
                        // and reserve. Example: attribute 7 gives 7 and 3.
                        barColors[player] += piece.attributes[1];
                        counts[player] += piece.attributes[1] >> 1;
                        UnitState.supplies[player] += piece.attributes[2];
                        Stats.reserve[player] += piece.attributes[2] >> 1;
                        statCounters[1][player] += piece.attributes[2];
                        statCounters[0][player] += piece.attributes[1];
                        // Only positive regeneration is applied here, capped at maximum health.
                        piece.health += piece.attributes[4] > 0 ? piece.attributes[4] : (short) 0;
                        if (piece.health > piece.attributes[0]) {
                            piece.health = piece.attributes[0];
                        }

                        if (UnitState.researchKind[player] == 0) {
                            if (piece.attributes[3] > 0 && player == currentPlayer) {
                                activeSlot2[player] = -1;
                            }
                        } else {
                            // Research output falls by piece position: indexes 0 to 4 count fully,
                            // 5 to 9 at half, 10 to 14 at a third. Example: 12 at index 7 gives 6.
                            research = piece.attributes[3] / (index / 5 + 1) + research;
                        }

                        byte row = piece.slotRow;
                        byte col = piece.slotCol;
                        // A positive buildProgress is a new building counting down by current
                        // health. A negative one is an upgrade counting up to 0, after which the
                        // cell takes the spec's follow-up building.
                        if (piece.buildProgress > 0) {
                            piece.buildProgress = (short) Math.max(0, piece.buildProgress - piece.health);
                            if (piece.buildProgress == 0) {
                                if (piece.owner == currentPlayer) {
                                    if (piece.buildings[row][col] == 24) {
                                        finished = true;
                                    }

                                    if (!linked || piece.buildings[row][col] == 24) {
                                        queueMessage((short) 248, 0, new Object[]{piece, new Short((short) (piece.buildings[row][col] + 133))}, new byte[]{1, piece.buildings[row][col]}, piece.owner, (byte) 19, (short) 167, 10);
                                    }
                                } else if (piece.buildings[row][col] == 24 && !finalWave) {
                                    finished = true;
                                    if (currentTurn == 0 || currentTurn > 46) {
                                        finalWave = true;
                                    }

                                    GameScreen.addPoints(Renderer.playerScore, (GameScreen.difficultyLevel + 1) * -50 + baseCosts[currentPlayer]);
                                    queueMessage((short) 493, 0, new Object[]{new Short(iconIds[player]), new Byte(piece.owner)}, new byte[]{1, 24}, (byte) -1, (byte) 67, (short) 182, 5);
                                }

                                piece.slotRow = -1;
                                piece.slotCol = -1;
                            }
                        } else if (piece.buildProgress < 0) {
                            piece.buildProgress = (short) Math.min(0, piece.buildProgress + piece.health);
                            if (piece.buildProgress == 0) {
                                piece.slotRow = -1;
                                piece.slotCol = -1;
                                piece.buildings[row][col] = UnitState.buildingSpecs[piece.buildings[row][col]][1];
                                if (piece.owner == currentPlayer && !linked) {
                                    queueMessage((short) 248, 0, new Object[]{piece, new Short((short) (piece.buildings[row][col] + 133))}, new byte[]{1, piece.buildings[row][col]}, piece.owner, (byte) 19, (short) 167, 10);
                                }
                            }
                        }

                        if (piece.trainingType != -1) {
                            // Training speed is the piece's health.
                            piece.trainingTime -= piece.health;
                            if (piece.trainingTime <= 0) {
                                short spawnX = piece.cellX;
                                short spawnY = piece.cellY;
                                if (PlayerData.unitSpecs[piece.trainingType][3] == 0) {
                                    // these units spawn next to a type 20 building
                                    spawnX = -1;
                                    for (int gridRow = 0; gridRow < 3; ++gridRow) {
                                        for (int gridCol = 0; gridCol < 3; ++gridCol) {
                                            if (piece.buildings[gridRow][gridCol] == 20) {
                                                spawnX = wrapIndex(piece.cellX - 1 + gridRow, gridCols);
                                                spawnY = wrapIndex(piece.cellY - 1 + gridCol, gridRows);
                                            }
                                        }
                                    }
                                }

                                if (spawnX != -1) {
                                    if (piece.trainingMode == 15) {
                                        piece.trainingMode = 14;
                                    }

                                    addUnit(new Unit(piece.owner, spawnX, spawnY, piece.trainingType, piece.trainingMode, piece.id), -1, true);
                                }

                                piece.trainingTime = 0;
                                piece.trainingType = -1;
                            }
                        }

                        // Tier is 1 to 4 from the first of building kinds 8 to 11 present, and 0
                        // under negative regeneration. It indexes costTable.
                        int tier = 0;

                        for (int slot = 0; slot < 4; ++slot) {
                            if (piece.buildingCounts[slot + 8] > 0) {
                                tier = slot + 1;
                                break;
                            }
                        }

                        if (piece.attributes[4] < 0) {
                            tier = 0;
                        }

                        if (piece.owner == currentPlayer && PlayerData.stats[piece.owner][16] > tier - 1 && piece.attributes[0] >= costTable[tier]) {
                            report = report + "_ " + Renderer.labelOf(piece.title);
                        }

                        // Decay: a piece whose health is below costTable[tier] can never lose
                        // health. A loss takes at most half, so health stays above zero.
                        if (PlayerData.stats[piece.owner][16] > tier - 1 && Renderer.randomInt(1, piece.health) >= costTable[tier]) {
                            int loss = Renderer.randomInt(1, piece.health >> 1);
                            piece.health -= loss;
                        }
                    } else {
                        // A destroyed piece loses one outer building per turn (not the centre, not
                        // the active slot) and is revived at health 1. It is removed only when no
                        // such building is left.
                        boolean intact = true;

                        search:
                        for (int gridRow = 0; gridRow < 3; ++gridRow) {
                            for (int gridCol = 0; gridCol < 3; ++gridCol) {
                                if (piece.buildings[gridRow][gridCol] > -1 && (gridRow != 1 || gridCol != 1) && (gridRow != piece.slotRow || gridCol != piece.slotCol)) {
                                    Placement.demolish(piece, gridRow, gridCol, false);
                                    piece.health = 1;
                                    if (player == currentPlayer) {
                                        ++PlayerData.stats[player][9];
                                        if (piece.slotRow != -1 && piece.slotCol != -1 && piece.buildings[piece.slotRow][piece.slotCol] == 24 || piece.buildingCounts[24] > 0) {
                                            ++PlayerData.stats[player][12];
                                            intact = false;
                                            break search;
                                        }
                                    }

                                    intact = false;
                                    break search;
                                }
                            }
                        }

                        if (intact) {
                            short fortressUnitId;
                            if (piece.garrison.size() > 0) {
                                cellItems[piece.cellX][piece.cellY] = 0;
                                fortressUnitId = -1;

                                // The first garrison unit takes the piece's cell; the rest are
                                // placed at their own positions. A facing-24 unit is removed after
                                // the piece.
                                for (int slot = 0; slot < piece.garrison.size(); ++slot) {
                                    Unit unit = getUnit(((Short) piece.garrison.elementAt(slot)).shortValue());
                                    if (unit.facing == 24) {
                                        fortressUnitId = unit.id;
                                    }

                                    if (slot == 0) {
                                        cellItems[piece.cellX][piece.cellY] = unit.id;
                                    } else {
                                        placeUnit(unit, unit.cellX, unit.cellY);
                                    }

                                    unit.state = 1;
                                    unit.groupId = piece.groupId;
                                }
                            } else {
                                cellItems[piece.cellX][piece.cellY] = 0;
                                fortressUnitId = -1;
                            }

                            if (player != currentPlayer) {
                                --PlayerData.stats[piece.owner][9];
                            }

                            ((Vector) cacheByKey.get(regionKeys[piece.owner])).removeElement(new Short(piece.id));
                            objectsById.remove(new Short(piece.id));
                            if (fortressUnitId != -1) {
                                removeUnit(getUnit(fortressUnitId), -1, false, false);
                            }

                            refreshTile(graphics, 2, 2, piece.cellX, piece.cellY, frameTick, true);
                            refreshArea(graphics, 2, 2, tileCount, frameTick, piece.cellX - 1, piece.cellY - 1, 3, 3);
                            if (piece.owner == currentPlayer) {
                                queueMessage((short) 258, 0, new Object[]{piece.title}, null, piece.owner, (byte) 0, (short) 186, 6);
                            }
                        }
                    }
                }
            }

            if (pieces.size() > 0 && (barColors[player] <= 0 || UnitState.supplies[player] <= 0)) {
                // Out of resources: scrap the first spare building found, starting at a random piece
                int start = Renderer.randomInt(0, pieces.size() - 1);
                boolean firstPass = true;
                int current = start;

                while (current != start || firstPass) {
                    BattlePiece piece = getObject(((Short) pieces.elementAt(current)).shortValue());

                    for (int gridRow = 0; gridRow < 3; ++gridRow) {
                        for (int gridCol = 0; gridCol < 3; ++gridCol) {
                            byte building = piece.buildings[gridRow][gridCol];
                            if (building > -1 && (gridRow != 1 || gridCol != 1) && (gridRow != piece.slotRow || gridCol != piece.slotCol)) {
                                int suppliesRefund = UnitState.buildingSpecs[building][6] * 10 >> 1;
                                int resourceRefund = UnitState.buildingSpecs[building][3] * 10 >> 1;
                                UnitState.supplies[player] += suppliesRefund;
                                barColors[player] += resourceRefund;
                                Placement.demolish(piece, gridRow, gridCol, false);
                                if (currentPlayer == player) {
                                    queueMessage((short) 260, 0, new Object[]{piece.title, new Integer(suppliesRefund), new Integer(resourceRefund)}, new byte[]{1, building}, currentPlayer, (byte) 0, (short) 186, 6);
                                }

                                // Returning here also skips the report and the research credit
                                // below.
                                return;
                            }
                        }
                    }

                    ++current;
                    if (current >= pieces.size()) {
                        current = 0;
                        firstPass = false;
                    }
                }
            }

            // The report goes out only every tenth round, so titles gathered in other rounds are
            // dropped.
            if (player == currentPlayer && !"".equals(report) && roundNumber % 10 == 0) {
                queueMessage((short) 256, 0, new Object[]{report}, null, (byte) player, (byte) 0, (short) 167, 6);
            }

            actionProgress[player] += research;
            PlayerData.stats[currentPlayer][17] = (short) research;
        }
    }

    private static void drawFlash(GameGraphics g) {
        if (difficulty > 0) {
            Renderer.drawPanel(g, 0, screenHeight - difficulty, screenWidth, difficulty, PlayerData.stats[currentPlayer][16], -1, false);
            // The bottom panel grows by flashStep per frame, with difficulty used as its height.
            // The overlay is drawn only once the height passes baseFlag.
            if (difficulty > baseFlag) {
                if (GameScreen.touchMode) {
                    GameScreen.drawSoftkeys(g, noSelection && !dialogOpen);
                }

                drawOverlay(g);
            } else {
                difficulty = (byte) (difficulty + flashStep);
            }
        }

    }

    static void loadSavedFlags(Unit unit) {
        byte flags = 0;
        if (Session.result != null) {
            String saved = (String) Session.result;

            // Saved fields 1 to 4 become flag bits 0 to 3, matching the options in showStatus.
            for (int field = 1; field <= 4; field++, field = (byte) field) {
                flags = Renderer.setBit(flags, (byte) (field - 1), "true".equals(Renderer.splitField(saved, field)));
            }

            // Field 5 "true" applies the flags to every facing-24 unit of the owner instead of
            // this unit alone.
            if ("true".equals(Renderer.splitField(saved, 5))) {
                Vector units = (Vector) playerUnits.get(regionKeys[unit.kind]);
                if (units != null) {
                    for (int index = 0; index < units.size(); ++index) {
                        Unit other = (Unit) objectsById.get(units.elementAt(index));
                        if (other != null && other.facing == 24) {
                            other.animFlag = flags;
                        }
                    }
                }
            } else {
                unit.animFlag = flags;
            }
        }

    }

    public static void resetSession() {
        // The text table is loaded only once and kept across sessions.
        if (damageTable == null) {
            damageTable = Renderer.loadText((short) 365);
        }

        finalWave = false;
        autoPlay = false;
        roundFlag = false;
        roundNumber = 1;
        lastEvent = -1;
        baseWeight = 1;
        maxWeight = 1000;
        cachedObjects.clear();
        lastSeen.clear();
        // This starts at -1 after a reset, not at the field's initial 1.
        pendingKind = -1;
        selectedId = -1;
        repaintRequested = true;
        cooldown = 0;
        maxTurns = 10;
        pendingSlot = -1;

        for (int index = 0; index < UnitState.unlockedUnits.length; ++index) {
            UnitState.unlockedUnits[index] = 0;
        }

        for (int index = 0; index < UnitState.unlockedBuildings.length; ++index) {
            UnitState.unlockedBuildings[index] = 0;
        }

        for (int index = 0; index < Stats.levels.length; ++index) {
            Stats.levels[index] = 0;
            UnitState.researchKind[index] = 0;
            activeSlot2[index] = 0;
            actionProgress[index] = 0;
        }

        for (int index = 0; index < UnitState.primaryTarget.length; ++index) {
            UnitState.primaryTarget[index][0] = -1;
            UnitState.primaryTarget[index][1] = -1;
            UnitState.secondaryTarget[index][0] = -1;
            UnitState.secondaryTarget[index][1] = -1;
        }

        // Every one of the eight players starts with 100 supplies and barColors, and 50 counts and
        // reserve.
        for (int index = 0; index < regionKeys.length; ++index) {
            UnitState.supplies[index] = 100;
            barColors[index] = 100;
            counts[index] = 50;
            Stats.reserve[index] = 50;
            PlayerData.stats[index][16] = (short) PlayerData.scoreFor((byte) index);
        }

        queues = new Vector[]{new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>()};
        int[] dimensions = new int[]{14, regionKeys.length};
        // A fresh 14 by 8 table, all zero.
        statCounters = (int[][]) Array.newInstance(Integer.TYPE, dimensions);
        flashStep = 2;
        if (GameScreen.touchMode) {
            // This uses originX and originY, so layoutBoard must have run first.
            boundsRight = originX + buttonWidth + 2;
            boundsBottom = originY + buttonHeight - shakeOffset;
        }

    }

    static void handleKey(int key) {
        if (GameScreen.skipNextKey) {
            GameScreen.skipNextKey = false;
        } else if (!animating && !transitioning && cooldown <= 0 && !inputLocked && !dialogOpen && queuedSelections.size() <= 0) {
            switch (key) {
                case 11:
                    if (selectNextUnit(true)) {
                        repaintRequested = true;
                        phase = 0;
                    }
                    break;
                case 12:
                    // A second press of key 12 while in phase 1 continues the cycle instead of
                    // restarting it.
                    boolean repeat = phase == 1;
                    phase = 1;
                    boolean hadNoSelection = noSelection;
                    if (!selectNext(true, repeat)) {
                        if (!repeat) {
                            phase = 0;
                        }

                        selectedId = -1;
                        // The turn ends only if nothing was selected before the press and no
                        // action with id 999999 is pending.
                        if (GameScreen.pendingAction != 999999 && hadNoSelection) {
                            endTurnPending = true;
                        }
                    }
            }

        }
    }
}
