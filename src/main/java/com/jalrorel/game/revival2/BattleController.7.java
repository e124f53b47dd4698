package com.jalrorel.game.revival2;
import java.util.Hashtable;
import java.util.Vector;

final class BattleController extends MapBoard {

    // the unit whose step between two cells is being drawn
    static Unit activeUnit = null;
    static int turnCounter = 0;

    static int phaseIndex = 0;

    static byte difficulty;
    private static int hoverIndex;
    private static int battleCount;
    private static int moveDirection;
    /**
     * These defaults must match what resetState restores.
     */
    public static short toPlayer = -1;
    private static short effectSpeed = 1;
    private static short idCounter = 1000;

static final short[] rewardTable = new short[] { 50, 100, 100, 200, 500, 100 };

    public static final Vector activeIds = new Vector();

    final static Hashtable cacheByKey = new Hashtable();

    public static byte maxTurns = 10;

    static byte gameMode = 1;

    static final Vector trustedPlayers = new Vector();

    static byte lastSide = -1;

    static void showTileInfo(int x, int y) {
        byte type = cellHeights[x][y];

        // The last value shown is tileStats column 1 times 10, so a stored 3 shows as 30.
        GameState.showInfoDialog((byte) 0, new byte[] { 0, GameData.tileStats[type][6], GameData.tileStats[type][5] }, (short) 200, new Object[] { "", new Integer(GameData.tileStats[type][2]), new Integer(GameData.tileStats[type][3]), new Integer(GameData.tileStats[type][4]), new Integer(GameData.tileStats[type][0]), new Integer(GameData.tileStats[type][1] * 10) }, new short[] { 121 }, (short) 163, GameData.playerStyles[currentPlayer][16]);
    }

    private static void drawInfoPanel(Graphics g) {
        int uiActionsId;


        if (lastSide == 0 || lastSide > 46) { uiActionsId = 340; } else { uiActionsId = 183; }

        short[] uiMapMenuImages = Util.getText((short) 339);
        short[] uiActionsImages = Util.getText((short) uiActionsId);

        // Large buttons grow the hit area left by two increments and up by one. The right and
        // bottom edges stay at the text's edges.
        int vhInc = GameState.largeButtons ? (Util.lineHeight << 1) : 0;

// The panel is a strip difficulty pixels high along the bottom edge.
Util.fillPanel(g,0,panelHeight - difficulty,panelWidth, difficulty,GameData.playerStyles[currentPlayer][16], -1, false);

        int uiW, uiH;

// The width assumes every glyph is charWidth wide. The label is right-aligned.
uiW = (uiMapMenuImages.length*Util.charWidth);
        uiH = (Util.lineHeight-1);

        int x, y;

x = panelWidth-uiW;
y = panelHeight-uiH;

Util.drawText( g, (short)339, x, y );

GameState.setButtonArea( 3, x-(vhInc<<1), y-vhInc, uiW+(vhInc<<1), uiH+vhInc );



uiW = (uiActionsImages.length*Util.charWidth);

x = 4;

Util.drawText( g, (short)uiActionsId, x, y );

GameState.setButtonArea( 4, x-(vhInc<<1), y-vhInc, uiW+(vhInc<<1), uiH+vhInc );
    }

    private static void spreadInfluence(Unit target) {
        // speed is rebuilt from scratch with only the target's own kind bit set, so bits from the
        // unit's earlier position are dropped unless this scan finds them again.
        target.speed=Util.setBit((byte)0,target.kind, true);
        for( int testX =- 3; testX <= 3; testX++) {
        short x = wrapIndex( target.posX + testX, gridCols );

        for( int testY=-3; testY<=3; testY++ ) {
        short y = wrapIndex( target.posY + testY, gridRows );

        // The target's own cell is skipped.
        if( x != target.posX || y != target.posY ) {

            // The inner 3x3 ring (offsets -1..1) gives two-way sightings and calls linkRelation.
            // The outer cells of the 7x7 square only let the target see.
            boolean inRangeFull = ( testX > -2 && testX < 2 && testY > -2 && testY < 2 );

        if( cellItems[x][y] != 0 ) {

        SpriteState obj = getObject( cellItems[x][y] );

if( obj != null ) {

             if (obj.kind != target.kind) {
                 // At range, an object is seen only if the target's facing is not 1, its unitStats
                 // column 3 is nonzero, and obj.speed equals target.state.
                 if (target.facing != 1 && GameData.unitStats[target.facing][3] != 0 && obj.speed == target.state) {
                     target.speed = Util.setBit(target.speed, obj.kind, true);
                     showIfVisible(target, obj.kind, target.kind);
                 }
                 if (inRangeFull) {
                     obj.facing = Util.setBit(obj.facing, target.kind, true);
                     target.speed = Util.setBit(target.speed, obj.kind, true);
                     showIfVisible(target, obj.kind, target.kind);
                     showObjectIfVisible(obj, target.kind, obj.kind);
                     // The flag is true only for a current-player unit with frame 1 that has both
                     // targetId and ownerId set.
                     linkRelation(target.kind, obj.kind, target.kind == currentPlayer && target.frame == 1 && target.targetId != -1 && target.ownerId != -1);


                 }
             }

            } else {

        Unit nearby = getUnitAt( x, y );

        // A unit with frame 26 of another kind is seen anywhere in the 7x7 square. This marks the
        // target's side only.
        if( nearby != null && nearby.frame == 26 && nearby.kind!=target.kind ) {
        target.speed = Util.setBit(target.speed,nearby.kind, true);
        showIfVisible( target, nearby.kind, target.kind );
        }

            if( inRangeFull && nearby != null && nearby.kind != target.kind) {
                nearby.speed = Util.setBit(nearby.speed, target.kind, true);
            target.speed = Util.setBit(target.speed,nearby.kind, true);
                showIfVisible( target, nearby.kind, target.kind );
            showIfVisible( nearby, target.kind, nearby.kind );
            linkRelation(target.kind, nearby.kind, target.kind == currentPlayer && target.frame == 1 && target.targetId != -1 && target.ownerId != -1);
            }
        }

                    }

}
        }

    }
    }

/**
 * True if the side has a unit with frame 1, animTick above 0 and no target. A side with no unit
 * list gives false.
 */
static boolean hasIdleUnit( byte who ) {
Vector unitIds = (Vector)playerUnits.get( regionKeys[who] );

        if( unitIds != null ) {
        for( int i = 0; i < unitIds.size(); i++ ) {
        Unit u = ( Unit ) objectsById.get( unitIds.elementAt( i ) );
            if( u != null && u.frame == 1 &&u.animTick>0&& u.targetId == -1 ) {
            return true;
        }
        }
        }

        return false;
        }

    /**
     * Eight keys, matching the 8x8 matrices, so who must be 0..7.
     */
    public static final String[] regionKeys = { "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8" };

    public static final byte[][] relations2;

    public static byte[][] ratings;

    public static byte stateFlag;

    public static void resetState() {
        toPlayer = -1;
        effectSpeed = 1;
        idCounter = 1000;
        cacheByKey.clear();
        playerUnits.clear();
        objectsById.clear();
        stacksByCell.clear();
        activeIds.removeAllElements();

        if (cellItems != null) {
            for (int i = 0; i < cellItems.length; i++) {
                // Row length is taken from row 0, so the grid must be rectangular.
                for (int j = 0; j < cellItems[0].length; j++) {
                    cellItems[i][j] = 0;
                }
            }
        }

        if (cellFlags != null) {
            for (int i = 0; i < cellFlags.length; i++) {
                for (int j = 0; j < cellFlags[0].length; j++) {
                    cellFlags[i][j] = 0;
                }
            }
        }

        ratings = new byte[8][8];
        tileCodes = new byte[8][8];
        relations = new byte[8][8];
        System.gc();
    }

    public static void updateRelations(byte who) {
        for (int i = 0; i < activeIds.size(); i++) {
            // activeIds must hold only Byte objects, because each element is cast and unboxed
            // here.
            byte other = (Byte) activeIds.elementAt(i);
            if (other != who && relations[who][other] != 0) {
                byte score = scoreMatchup(who, other);
                byte capped = capByBaseCost(who, score);
                // relations2 at -40 overrides all scoring for the pair. No message is sent and
                // hostility is left as it is.
                if (relations2[who][other] == -40) {
                    relations[who][other] = -40;
                } else if (ratings[who][other] <= 0) {
                    if (relations[who][other] >= 10) {
                        // A top score of 40 whose base-cost cap is 30 is cut to 20 unless other is
                        // listed in trustedPlayers. The list holds Byte objects, so contains
                        // matches by value.
                        if (score == 40 && capped == 30 && !trustedPlayers.contains(new Byte(other))) {
                            capped = 20;
                        }
                        // A pair above 10 is never sent straight to -40: with relations 30 and
                        // score -40, score and capped both become 10, which is below 30, so the
                        // lowering branch offers 10 instead. Only a relation of exactly 10 can
                        // turn into -40 here.
                        if (score == -40 && relations[who][other] > 10) {
                            capped = 10;
                            score = 10;
                        }
                        if (score != relations[who][other]) {
                            // -40 is set in both directions, and hostility is switched on before
                            // the message is posted.
                            if (score == -40) {
                                relations[who][other] = -40;
                                relations[other][who] = -40;
                                setHostility(who, other, true);
                                postMessage((short) 212, 0, null, new byte[] { 24, who }, other, (byte) 0, playerTags[who], 6);
                            } else if (score > relations[who][other] && capped > relations[who][other] || score < relations[who][other]) {
                                // A change is written into the other side's row,
                                // tileCodes[other][who], and not into relations. Message 251 or
                                // 252 is picked by whether that offer is above
                                // relations[other][who].
                                byte[] row = tileCodes[other];
                                // When the score is lower, the offer is the score itself, not the
                                // capped value.
                                if (score < relations[who][other]) {
                                    capped = score;
                                }
                                row[who] = capped;
                                postMessage(tileCodes[other][who] > relations[other][who] ? (short) 251 : (short) 252, 0,
                                        new Object[] { new Byte(who) }, new byte[] { 24, who }, other, (byte) 57, playerTags[who],
                                        10);
                            } else {
                                setHostility(who, other, false);
                            }
                        } else {
                            setHostility(who, other, false);
                        }
                    } else if (capped > relations[who][other]) {
                        tileCodes[other][who] = 10;
                        postMessage((short) 251, 0, new Object[] { new Byte(who) }, new byte[] { 24, who }, other, (byte) 57,
                                playerTags[who], 4);
                    } else {
                        setHostility(who, other, false);
                    }
                }
            }
        }
    }

    static void onKeyAction(int keyCode) {
        if (animating || transitioning || cooldown > 0 || inputLocked || dialogOpen) {
            return;
        } else if (selectingMode) {
            if (keyCode == 13 || keyCode == 11 || keyCode == 5) {
                // During selection, targetId and ownerId hold the cursor cell's column and row.
                // With cellWidth 10 and cellHeight 6, the cell is cameraX+8 and cameraY-2.
                selectedUnit.targetId = wrapIndex(cameraX + (cellWidth >> 1) + (cellHeight >> 1), gridCols);
                selectedUnit.ownerId = wrapIndex(cameraY - (cellWidth >> 1) + (cellHeight >> 1), gridRows);

                Unit u = getUnitAt(selectedUnit.targetId, selectedUnit.ownerId);
                SpriteState spr;
                boolean autoClosest = false;

                // With no unit on the cell, the last id in the object's item list is used,
                // provided that unit's facing is not 0. It then counts as visible when the object
                // carries the current player's bit.
                if (u == null && (spr = getObject(cellItems[selectedUnit.targetId][selectedUnit.ownerId])) != null && spr.items.size() > 0 && getUnit(((Short) spr.items.lastElement()).shortValue()).facing != 0) {
                    u = getUnit(((Short) spr.items.lastElement()).shortValue());
                    autoClosest = (spr.facing & flagMasks[currentPlayer]) != 0;
                }

                // A move is begun only against another side's unit that the current player can
                // see. Any other confirm cancels the selection.
                if (u != null && u.kind != currentPlayer && ((u.speed & flagMasks[currentPlayer]) != 0 || autoClosest)) {
                    beginMove(selectedUnit, u);
                } else {
                    selectedUnit.animPhase = (byte) (selectedUnit.frame == 24 ? 4 : 2);
                    selectingMode = false;
                    repaintRequested = true;
                    selectedUnit.targetId = -1;
                    selectedUnit.ownerId = -1;
                    selectedUnit = null;
                    noSelection = !hasIdleUnit(currentPlayer);
                    phase = 0;
                    GameState.hudDirty = true;
                }
            } else if (keyCode == 14 || keyCode == 12) {
                selectingMode = false;
                repaintRequested = true;
                selectedUnit.targetId = -1;
                selectedUnit.ownerId = -1;
                selectedUnit = null;
                noSelection = !hasIdleUnit(currentPlayer);
                phase = 0;
                GameState.hudDirty = true;
            } else {
                GameState.readDirection(keyCode);
                short x = wrapIndex(cameraX + GameData.directionOffsets[0][GameState.direction] + (cellWidth >> 1) + (cellHeight >> 1), gridCols);
                short y = wrapIndex(cameraY + GameData.directionOffsets[1][GameState.direction] - (cellWidth >> 1) + (cellHeight >> 1), gridRows);

                // The distances wrap around the map. With gridCols 40, a unit at 1 and a cursor at
                // 38 give 37 directly and 3 around the edge, so the move is allowed.
                int cityDiffW = Math.min(Math.abs(x - selectedUnit.posX), gridCols - Math.abs(x - selectedUnit.posX));
                int cityDiffH = Math.min(Math.abs(y - selectedUnit.posY), gridRows - Math.abs(y - selectedUnit.posY));

                if (GameState.direction != 8) {
                    // The cursor may go at most 8 cells from the selected unit on each axis.
                    if (cityDiffW > 8 || cityDiffH > 8) {
                        return;
                    }
                    cameraX += GameData.directionOffsets[0][GameState.direction];
                    cameraY += GameData.directionOffsets[1][GameState.direction];
                    clampCamera();
                    repaintRequested = true;
                }
            }
            GameState.idleTimer = 999999;
        } else if (showingTip) {
            if (keyCode == 13 || keyCode == 11 || keyCode == 5) {
                hoveredUnit.targetId = wrapIndex(cameraX + (cellWidth >> 1) + (cellHeight >> 1), gridCols);
                hoveredUnit.ownerId = wrapIndex(cameraY - (cellWidth >> 1) + (cellHeight >> 1), gridRows);
                showingTip = false;
                centerOn(hoveredUnit.posX, hoveredUnit.posY);
                repaintRequested = true;
                noSelection = !hasIdleUnit(currentPlayer);
            } else if (keyCode == 14 || keyCode == 12) {
                showingTip = false;
                selectNext(true, false);
                phase = 1;
                noSelection = !hasIdleUnit(currentPlayer);
                GameState.hudDirty = true;
            } else {
                GameState.readDirection(keyCode);
                short x = wrapIndex(cameraX + GameData.directionOffsets[0][GameState.direction] + (cellWidth >> 1) + (cellHeight >> 1), gridCols);
                short y = wrapIndex(cameraY + GameData.directionOffsets[1][GameState.direction] - (cellWidth >> 1) + (cellHeight >> 1), gridRows);
                if (GameState.direction != 8) {
                    int oldMode = GameData.searchMode;
                    // The search lists are emptied so findPath starts without leftovers.
                    GameData.searchOpen.removeAllElements();
                    GameData.searchClosed.removeAllElements();
                    GameData.searchPath.removeAllElements();
                    GameData.searchMode = 1;
                    // The cursor only moves onto a cell flagged for the current player that
                    // findPath reaches without returning 10. On rejection, searchMode is put back.
                    if ((cellFlags[x][y] & flagMasks[currentPlayer]) == 0 || GameData.findPath(hoveredUnit.posX, hoveredUnit.posY, x, y, 300, GameData.unitStats[hoveredUnit.facing][3] == 0, currentPlayer, GameData.unitStats[hoveredUnit.facing][0], hoveredUnit.animTick) == 10) {
                        GameData.searchMode = oldMode;
                        return;
                    }
                    cameraX += GameData.directionOffsets[0][GameState.direction];
                    cameraY += GameData.directionOffsets[1][GameState.direction];
                    clampCamera();
                    repaintRequested = true;
                }
            }
GameState.idleTimer=999999;
        } else {
            if (queuedSelections.size() != 0) {
                if (keyCode == 14 || keyCode == 12) {
                    Unit newGroup = getUnit(lastSpriteId);
                    // The queued ids are taken from the front until the queue is empty. Each one
                    // joins lastSpriteId's items, gets frame 6, and is lifted off the cell.
                    while (queuedSelections.size() > 0) {
                        Short s = ((Short) queuedSelections.elementAt(0));
                        newGroup.items.addElement(s);
                        getUnit(s.shortValue()).frame = 6;
                        getUnit(s.shortValue()).damage = lastSpriteId;
                        removeFromCell(newGroup.posX, newGroup.posY, s.shortValue());
                        queuedSelections.removeElementAt(0);
                    }
                    hoveredUnit = null;
                    phase = 0;
                    repaintRequested = true;
                    noSelection = !hasIdleUnit(currentPlayer);
                    GameState.hudDirty = true;
                    return;
                } else if (keyCode == 13 || keyCode == 11 || keyCode == 10) {
                    return;
                }
            }
            if (phase == 0 && !highlightBlocked && selectedIndex != -1 && pendingItems != null) {
                if (keyCode == 10) {
                    selectedIndex++;
                    if (selectedIndex >= pendingItems.size()) {
                        selectedIndex = 0;
                    }
                    return;
                } else if (keyCode == 5) {
                    Short s = ((Short) pendingItems.elementAt(selectedIndex));
                    pendingItems.removeElement(s);
                    pendingItems.addElement(s);
                    repaintRequested = true;
                    BattleController.dirty = true;
                }
            }
            // difficulty is the panel height. While it is above baseFlag and not pinned, any key
            // other than 13 or 14 just closes the panel.
            if (GameState.panelPinned || difficulty <= BattleController.baseFlag || keyCode == 13 || keyCode == 14) {

                if (keyCode == 13) {
                    // Pressing 13 or 14 at 0 only starts opening the panel by setting it to 1. The
                    // soft action runs only once difficulty exceeds baseFlag, and a press in
                    // 1..baseFlag does nothing.
                    if (difficulty == 0) {
                        difficulty = 1;
                    } else if (difficulty > BattleController.baseFlag) {
                        difficulty = 0;
                        GameState.leftSoftAction();
                    }
                } else if (keyCode == 14) {
                    if (difficulty == 0) {
                        difficulty = 1;
                    } else if (difficulty > BattleController.baseFlag) {
                        difficulty = 0;
                        GameState.rightSoftAction();
                    }
                }



                boolean selectedWithKeys = false;
                switch (keyCode) {
                    case 5: {
                        if (phase == 1) {
                            if (queuedSelections.size() == 0) {
                                buildUnitMenu();
                            }
                            return;
                        }
                        short x = wrapIndex(cameraX + (cellWidth >> 1) + (cellHeight >> 1), gridCols);
                        short y = wrapIndex(cameraY - (cellWidth >> 1) + (cellHeight >> 1), gridRows);
                        // Cells not flagged for the current player ignore key 5.
                        if ((cellFlags[x][y] & flagMasks[currentPlayer]) == 0)
                            return;
                        if (isObjectCell(x, y)) {
                            SpriteState spr = getObject(cellItems[x][y]);
                            if (spr.kind != currentPlayer) {
                                showCityAlert(spr);
                            } else {
                                selectTile(x, y, false);
                            }
                        } else if (cellItems[x][y] != 0) {
                            Unit target = getUnitAt(x, y);
                            if (target.kind == currentPlayer) {
                                if (target.frame == 1 && target.targetId == -1) {
                                    // An idle unit with animTick 0 cannot be picked and only shows
                                    // its info.
                                    if (target.animTick > 0) {
                                        selectedIndex = -1;
                                        phase = 1;
                                        selectedId = target.maxHp;
                                        hoveredUnit = target;
                                        repaintRequested = true;
                                        BattleController.dirty = true;
                                    } else {
                                        showUnitInfo(target);
                                    }
                                } else {
                                    if (target.frame != 6) {
                                        selectedId = target.maxHp;
                                        buildUnitMenu();
                                    }
                                }
                            } else if ( Util.hasBit(target.speed, currentPlayer))  {
                                showUnitInfo(target);
                            } else {
                                showTileInfo(x, y);
                            }
                        } else {
                            showTileInfo(x, y);
                        }
                        return;
                    }
                    case 10: {
                        if (phase == 1) {
                            phase = 0;
                            BattleController.dirty = true;
                            if (!isObjectCell(hoveredUnit.posX, hoveredUnit.posY)) {
                                drawUnit(Util.mainGraphics, hoveredUnit, panelX, panelY, true, true, true);
                            }
                            // hoveredUnit is kept only when its facing is 1.
                            if (hoveredUnit.facing != 1) {
                                hoveredUnit = null;
                            }
                        } else {
                            if (selectNext(false, true)) {
                                Unit selected = getUnit(selectedId);
                                if (selected != null) {
                                    centerOn(selected.posX, selected.posY);
                                }
                            } else {
                                phase = 0;
                            }
                        }
                    }
                    break;

                    default: {
                        selectedWithKeys = GameState.readDirection(keyCode);
                    }
                    break;
                }

                if (phase == 1) {
                    if (!noSelection && selectedWithKeys) {
                        Unit selected = pickSelection();
                        if (selected != null && selected.frame == 1) {
                            // Here turnCounter and phaseIndex hold the step's column and row
                            // offsets.
                            turnCounter = GameData.directionOffsets[0][GameState.direction];
                            phaseIndex = GameData.directionOffsets[1][GameState.direction];
                            if (canOccupy(selected, turnCounter, phaseIndex)) {
                                moveUnit(selected, turnCounter, phaseIndex, false);
                            }
                        }
                    }
                } else if (GameState.direction != 8) {
                    cameraX += GameData.directionOffsets[0][GameState.direction];
                    cameraY += GameData.directionOffsets[1][GameState.direction];
                    clampCamera();
                    repaintRequested = true;
                    BattleController.dirty = true;
                }
            } else {
                difficulty = 0;
                repaintRequested = true;
            }
        }
    }

    private static void drawMovingUnit(Graphics g) {
        // Drawing happens only while cooldown is at most buttonHeight. The offset shrinks with
        // cooldown: a step offset of 2 with cooldown 6 shifts the sprite 6 pixels.
        if (activeUnit != null && cooldown <= buttonHeight) {


            if (cooldown > 0) {
                short id1 = cellItems[activeUnit.posX][activeUnit.posY];
                // A negative cell id keys a stack in stacksByCell. The element before the last is
                // drawn, so the stack needs at least two entries.
                if( id1 < 0 ) {
                Vector awDrawCellItems = ( Vector ) stacksByCell.get( new Short( id1 ) );
                Unit u = getUnit((( Short ) awDrawCellItems.elementAt( awDrawCellItems.size() - 2 )).shortValue());
                drawUnit( g, u, panelX + ( ( buttonWidth + 2 ) * GameData.stepOffsets[ 0 ][ moveDirection ] >> 2 ), panelY + ( ( buttonHeight ) * GameData.stepOffsets[ 1 ][ moveDirection ] >> 1 ), true, true,true );
                }
                // hoverIndex and battleCount are the destination cell. Its unit is drawn before
                // the mover so the mover overlaps it.
                if (cellItems[hoverIndex][battleCount] != 0 && !isObjectCell(hoverIndex, battleCount)&&getUnitAt(hoverIndex, battleCount)!=null) {
                    drawUnit(g, getUnitAt(hoverIndex, battleCount), panelX, panelY, true, true, true);
                }

            }

            Util.drawSprite(g, 2, activeUnit.facing, panelX + ( GameData.stepOffsets[ 0 ][ moveDirection ] * cooldown >> 1 ), panelY + ( GameData.stepOffsets[ 1 ][ moveDirection ] * cooldown >> 1 ));

                // The status bar is drawn only for other sides' units.
                if(  activeUnit.kind != currentPlayer){

                drawStatusBar(g, activeUnit.animSpeed, GameData.unitStats[activeUnit.facing][6], panelX + ( GameData.stepOffsets[ 0 ][ moveDirection ] * cooldown >> 1 ), panelY + ( GameData.stepOffsets[ 1 ][ moveDirection ] * cooldown >> 1 )-4, iconHeight,  playerColor(activeUnit.kind));

}

            if( activeUnit.facing==23 && activeUnit.animPhase==0 && (!selectingMode||selectedUnit.maxHp!=activeUnit.maxHp)) {
            Util.drawSprite(g,28,0,panelX+(GameData.stepOffsets[0][moveDirection]*cooldown>>1)+Util.iconOffsetX,panelY+(GameData.stepOffsets[1][moveDirection]*cooldown>>1)+Util.iconOffsetY);
            }

            // On the first frame, a destination unit visible to the current player is drawn again
            // on top.
            if( cooldown == buttonHeight && cellItems[hoverIndex][battleCount] != 0 && !isObjectCell(hoverIndex, battleCount) && getUnitAt(hoverIndex, battleCount) != null) {
                Unit target = getUnitAt(hoverIndex, battleCount);
                if( ( target.speed & flagMasks[currentPlayer] ) != 0 ) {
                Util.drawSprite( Util.mainGraphics, 2, target.facing, panelX, panelY );
            }
            }
        }
    }



    static void buildMinimap() {
        int newWidth;
        // A frame height of 46 gives a 40x60 image, since the width is height times 6/4.
        int newHeight = Util.frameSizes[23][3] - 6;
        newWidth = ( newHeight * 6 ) / 4;

        int iOrigTileX;
        int iOrigTileY;

        int boardRows = cellHeights.length;
        int boardCols = cellHeights[0].length;

        Util.minimapImage = GameImage.create( newWidth, newHeight );

        byte biome;

        int[][] tileColors = ( new int[ ( newWidth ) ][ ( newHeight ) ] );

        Graphics g_2d = Util.minimapImage.getGraphics();

        g_2d.setClip( 0, 0, ( newWidth ), ( newHeight ) );

        for( int y = 0; y < newHeight; y++ ) {
        for( int x = 0; x < newWidth; x++ ) {
        // When the image is larger than the board, the index may move up by one random step. With
        // 30 rows and width 60, x 10 maps to 5 or 6. The last index never gets the step.
        iOrigTileX = ( ( x * boardRows ) / ( newWidth ) ) + ( ( newWidth > boardRows && ( ( x * boardRows ) / ( newWidth ) ) < boardRows - 1 ) ? Util.randomInt( 0, 1 ) : 0 );
        iOrigTileY = ( ( y * boardCols ) / ( newHeight ) ) + ( ( newHeight > boardCols && ( ( y * boardCols ) / ( newHeight ) ) < boardCols - 1 ) ? Util.randomInt( 0, 1 ) : 0 );

            // Pixels that match no branch, or a biome not listed, keep the array default 0.
            if( cellHeights[ iOrigTileX ][ iOrigTileY ] == 0 ) {
            tileColors[ x ][ y ] = 0x3F7095;
        } else if( cellHeights[ iOrigTileX ][ iOrigTileY ] < 43 ) {
            biome = (byte)GameData.tileStats[ cellHeights[ iOrigTileX ][ iOrigTileY ] ][ 6 ];
            switch( biome ) {
                case 1:
                case 6:
                case 8:
                case 13:

                    tileColors[ x ][ y ] = 0x315B7D;
                break;
                case 2:
                case 4:
                case 5:
                case 7:
                case 14:
                    tileColors[ x ][ y ] = 0x3B82A8;
                break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 3:
                    tileColors[ x ][ y ] = 0x1A658A;
                break;
            }
        } else if( cellHeights[ iOrigTileX ][ iOrigTileY ] == 43 ) {
            tileColors[ x ][ y ] = 0xC7CCBE;
        } else if( cellHeights[ iOrigTileX ][ iOrigTileY ] == 44 ){
                tileColors[ x ][ y ] = Util.randomInt( 0, 2 ) == 0 ? 0xBF8F00 : ( Util.randomInt( 0, 1 ) == 0 ? 0xD49B00 : 0xAB7E02 );
        } else if( cellHeights[ iOrigTileX ][ iOrigTileY ] == 45 ) {
            tileColors[ x ][ y ] = 0x6C8B30;
        } else if( GameData.tileStats[ cellHeights[ iOrigTileX ][ iOrigTileY ] ][ 5 ] == 15 ) {
            tileColors[ x ][ y ] = 0xB3B8AB;
        } else if( GameData.tileStats[ cellHeights[ iOrigTileX ][ iOrigTileY ] ][ 5 ] == 16 ) {
            tileColors[ x ][ y ] = 0x997102;
        } else if( GameData.tileStats[ cellHeights[ iOrigTileX ][ iOrigTileY ] ][ 5 ] == 17 ) {
            tileColors[ x ][ y ] = 0x5D6E12;
        }
      }
      }

        // Colours are collected first and then painted one pixel at a time.
        for( int y = 0; y < newHeight; y++ ) {
        for( int x = 0; x < newWidth; x++ ) {
        g_2d.setColor( tileColors[ x ][ y ] );
            g_2d.fillRect( x, y, 1, 1 );
      }
      }

    }
}
