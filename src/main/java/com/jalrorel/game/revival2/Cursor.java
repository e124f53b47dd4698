/*
 * Runs the town screen for one site: a cursor moves over a graph of nodes, and key 5 opens a
 * command menu for the node under it. The nodes are the eight cells around the site, its centre,
 * the stat rows, the population label, the training slot, the garrison strip and the research
 * slot. enter must run first: it picks the site and builds the node graph. After that, update
 * eases the cursor toward its target each frame and sets the tooltip when it arrives, and paint
 * copies the cached town image (rebuilt by paintTown whenever needsRedraw is set) and draws the
 * overlays. Dialogs opened here come back through handleChoice, which dispatches on
 * OptionMenu.menuId, and the tables buildingTypes, unitFlags and buildingFlags decide which
 * commands and list rows appear.
 */
package com.jalrorel.game.revival2;

import java.util.Vector;

final class Cursor {
    /**
     * Building type on the cell last examined, or -1 for an empty cell or a non-tile node.
     * handleAction sets it to -1 before filling a menu so that non-tile nodes leave no type
     * behind, and command 329 reads it to decide whether a running construction blocks the build
     * list.
     */
    private static byte tileType;
    /**
     * Terrain of the map cell under the cursor, recorded by update when the cursor lands on a tile
     * node. The build list in command 329 scales its yields by this value instead of reading the
     * terrain again.
     */
    private static byte terrainType;
    /**
     * The site being shown, looked up by enter from BattleController.selectedPieceId. Nearly every
     * method here reads it, so enter must run before paint, update or any handler.
     */
    private static SpriteState selectedSite;
    /**
     * Set by enter and consumed by the next update, which opens the rename input and then clears
     * it.
     */
    private static boolean pendingRename;
    /**
     * Building type waiting on the yes/no dialog 10. Command 328 and matchTileChoice set it, and
     * handleChoice case 10 passes it to tryPlaceTile when the answer is 123.
     */
    private static byte pendingTile;
    /**
     * Characters of the tooltip ticker, and null hides the tooltip. setTooltip replaces it and
     * resets the scroll.
     */
    static short[] tooltipText;
    /**
     * Pixels the ticker text has scrolled left. 0 means scrolling has not started, and
     * updateScrollState advances it by one per call until it reaches scrollLimit.
     */
    static int scrollPos;
    /**
     * How many pixels the tooltip text is wider than the inner width of its box. A value of zero
     * or below means the text fits and never scrolls.
     */
    static int scrollLimit;
    /**
     * Horizontal offset of the minimap panel: 0 when fully shown and -minimapWidth when hidden. It
     * drops by 4 per update once frameCounter passes 20.
     */
    static int slideOffset;
    static GameState game;
    /**
     * When set, paint rebuilds the cached town image before copying it to the screen. The handlers
     * set it after any change to the site.
     */
    public static boolean needsRedraw;
    /**
     * Position where the cursor is drawn. update moves it toward targetX and targetY, and the
     * tooltip and selection logic wait until the two match.
     */
    static int curX;
    static int curY;
    static int anchorX;
    static int anchorY;
    /**
     * Destination of the cursor: normally the position of nodePos[nodeIndex], or a position
     * shifted onto one icon inside the garrison strip.
     */
    static int targetX;
    static int targetY;
    /**
     * Node under the cursor, as a row of nodePos. Rows 0 to 7 are the cells around the centre, row
     * 8 is the centre, and higher rows are the panels painted around them.
     */
    static int nodeIndex;
    /**
     * One row per node: x and y, then the node reached by each of the eight directions (columns 2
     * to 9), then the text id of the default tooltip (column 10). Painting overwrites the
     * positions of nodes 9 to 16.
     */
    static int[][] nodePos;
    /**
     * One rectangle per node, as x, y, width and height. enter rebuilds it for the tile nodes, and
     * painting rebuilds it for the panel nodes.
     */
    static int[][] nodeBounds;
    /**
     * Pixel distance between garrison icons as last painted. handleAction multiplies it by
     * garrisonIndex to put the cursor on an icon.
     */
    static int iconSpacing;
    /**
     * Position of the cursor within garrisonIds while it is on node 12.
     */
    static int garrisonIndex;
    /**
     * Update counter, reset to 0 by enter and set to 21 or -20 by key 10. Once it is above 20 the
     * minimap panel slides away.
     */
    static int frameCounter;
    /**
     * Screen size and its centre. centerX and centerY are half the width and half the height, and
     * they anchor the node layout that enter builds.
     */
    static int screenWidth = 176;
    static int screenHeight = 208;
    static int centerX = 88;
    static int centerY = 104;
    /** x of the list scroll arrows, centred on the screen; set with centerX. */
    static int arrowX;
    /**
     * Column and row of the selected cell in the site's 3 by 3 tiles grid. (1, 1) is the centre
     * cell, which the menu title and the build filters treat specially.
     */
    private static int selCol = 1;
    private static int selRow = 1;
    /**
     * Unit ids (as Short) in the garrison strip. paintPanel points it at the site's own garrison
     * Vector on every town repaint.
     */
    static Vector garrisonIds = new Vector();
    /**
     * Ids of the owner's units whose homeId is this site. paintPanel rebuilds it, and
     * paintSelection draws it above the training slot while the cursor is on node 10.
     */
    private static Vector homedUnits = new Vector();
    /**
     * Id of the garrison unit the unit menu was opened for. The unit commands and dialogs 12, 34
     * and 62 act on this unit.
     */
    private static short selectedId;
    /**
     * Screen position of the tile cursor, computed by update when the cursor arrives at nodes 0 to
     * 8 and drawn on nodes 0 to 7. It is -1 until then.
     */
    private static int cellCursorX = -1;
    private static int cellCursorY = -1;
    private static int highlightX = -1;
    private static int highlightY = -1;
    /**
     * Used only in large-screen mode. panelTimer counts updates since enter; after 20 of them
     * panelY moves down 4 per update until it reaches screenHeight, and from then on paintHeader
     * registers a touch area instead of drawing soft keys.
     */
    public static int panelTimer = 0;
    public static int panelY = 0;
    /**
     * Research target per tier, scaled by MenuHelper.techCounts. Tier 0 with a count of 2 needs 19 * 3
     * = 57 progress points.
     */
    public static final byte[] tierSizes = {
        19, 18, 17, 17, 17
    };
    /**
     * Indexed by resource kind (buildingTypes column 4, 0 to 5) and by site stat index in
     * drawOptionRows. iconChars[4] prefixes population figures.
     */
    public static final String[] iconChars = {
        "$", "~", "{", "}", "[", "]", ";"
    };
    /**
     * One row per building type, read by column. Column 0 is the yield, and column 1 is the type
     * it upgrades into. Column 2 is its base type, so a row with column 2 equal to its own index
     * can be placed fresh. Columns 3 and 6, times 10, are the gold and iron costs. Column 4 is the
     * resource kind indexing iconChars (-1 for none), and column 5 times 15 is the build time.
     * Columns 7 and 8 are the unit and building prerequisites. Column 9 is shown after iconChars[2]
     * with a minus sign, and column 10 lets a type bypass GameData.canBuild when above 1.
     */
    public static final byte[][] buildingTypes = {
        {2, 1, 0, 8, 0, 5, 7, 4, 4, 1, 9, 37, 0},
        {3, 2, 0, 16, 0, 10, 12, 8, 5, 3, 9, 26, 1},
        {4, 3, 1, 28, 0, 12, 20, 13, 6, 6, 9, 20, 2},
        {5, 3, 2, 45, 0, 14, 32, 19, 7, 8, 9, 10, 3},
        {10, 5, 4, 12, 1, 5, 10, 3, 12, 1, 1, 38, 0},
        {20, 6, 4, 24, 1, 10, 20, 3, 13, 3, 1, 27, 1},
        {30, 7, 5, 42, 1, 12, 30, 3, 14, 6, 1, 17, 2},
        {40, 7, 6, 60, 1, 14, 40, 3, 15, 9, 1, 7, 3},
        {2, 9, 8, 10, 4, 5, 5, 3, 12, 1, 1, 36, 0},
        {4, 10, 8, 20, 4, 10, 10, 3, 13, 2, 1, 26, 1},
        {6, 11, 9, 30, 4, 12, 25, 3, 14, 4, 1, 16, 2},
        {8, 11, 10, 40, 4, 14, 35, 3, 15, 7, 1, 5, 3},
        {2, 13, 12, 5, 3, 5, 5, 3, 12, 1, 1, 40, 0},
        {4, 14, 12, 20, 3, 10, 20, 6, 8, 3, 1, 29, 1},
        {6, 15, 13, 35, 3, 12, 30, 10, 9, 6, 1, 19, 2},
        {8, 15, 14, 55, 3, 14, 40, 15, 10, 8, 1, 9, 3},
        {8, 17, 16, 8, 2, 5, 4, 3, 12, 1, 1, 38, 0},
        {18, 18, 16, 22, 2, 10, 18, 3, 13, 3, 1, 27, 1},
        {32, 19, 17, 42, 2, 12, 32, 3, 14, 6, 1, 17, 2},
        {45, 19, 18, 68, 2, 14, 45, 3, 15, 9, 1, 7, 3},
        {4, 20, 20, 30, 0, 6, 20, 6, 8, 2, 1, 37, 0},
        {10, 22, 21, 15, 5, 10, 10, 6, 8, 3, 1, 26, 1},
        {20, 23, 21, 30, 5, 12, 20, 12, 21, 6, 1, 16, 2},
        {30, 23, 22, 45, 5, 14, 30, 17, 22, 9, 1, 5, 3},
        {0, 24, 24, 120, -1, 50, 120, 18, 3, 5, 1, 60, 3},
        {0, 25, 25, 0, -1, 0, 0, 16, 15, 0, 0, 70, 3}
    };
    /**
     * Per unit type, the players for whom the type is available, tested with Util.hasFlag against
     * a player index. Types that are not yet available are research candidates, and available ones
     * may be trained.
     */
    public static final byte[] unitFlags = new byte[GameData.unitTypes.length];
    /**
     * The same player flags per building type. The upgrade command, the build list and the
     * research menu all check them.
     */
    public static final byte[] buildingFlags = new byte[buildingTypes.length];
    /**
     * Per player: 0 means no research, 1 means researching a unit type and 2 means researching a
     * building type. BattleController.researchTarget holds the type.
     */
    public static final short[] researchKind = new short[8];
    /**
     * Per player, two unit types that are kept out of the research and training lists.
     */
    public static final byte[][] restrictUnits = new byte[8][2];
    /**
     * Per player, two building types that are kept out of the research and build lists.
     */
    public static final byte[][] restrictSites = new byte[8][2];
    /**
     * Iron per player. Gold is held in BattleController.goldStock.
     */
    public static final int[] ironStock = new int[8];

    /**
     * Drives the tooltip ticker while the cursor is at rest. Once scrolling has begun, each call
     * in state 2 advances it one pixel until scrollPos reaches scrollLimit. If the ticker reaches
     * state 4 before scrolling started (scrollPos 0) and the text overflows, it is put back into
     * state 2 and takes the first pixel, so the first branch carries on from later calls.
     */
    static void updateScrollState() {
        if (scrollPos > 0 && scrollLimit > scrollPos && GameState.tickerState == 2L) {
            GameState.tickerState = 2L;
            GameState.highlightPhase = 1;
            ++scrollPos;
        }
        if (scrollLimit > 0 && GameState.tickerState == 4L && tooltipText != null && scrollPos == 0) {
            GameState.tickerState = 2L;
            GameState.highlightPhase = 1;
            ++scrollPos;
        }
    }

    /**
     * goldShortfall and ironShortfall are listed only when positive, so with no shortfall the text
     * argument is empty. player is the player whose palette entry (playerStats column 16) colours
     * the dialog.
     */
    static void showCostMessage(byte iconKind, byte iconType, int goldShortfall, int ironShortfall, short title, byte player) {
        // Each shortfall is appended as "_ ", the amount, a space and a text: 277 after the gold
        // amount and 278 after the iron amount. Both can therefore appear in one line.
        String shortfallText = "";
        if (goldShortfall > 0) {
            shortfallText = new StringBuilder().append(shortfallText).append("_ ").append(goldShortfall).append(" ").append(Util.getString((short) 277)).toString();
        }
        if (ironShortfall > 0) {
            shortfallText = new StringBuilder().append(shortfallText).append("_ ").append(ironShortfall).append(" ").append(Util.getString((short) 278)).toString();
        }
        GameState.showMessage((byte) 0, new byte[]{iconKind, iconType}, (short) 245, new Object[]{shortfallText},
                new short[]{121}, title, GameData.playerStats[player][16]);
    }

    /**
     * Moves the cursor along the node graph for direction keys, then acts on the key. Key 5 opens
     * the command menu for the current node, and keys 10 to 14 toggle the panel, cycle sites,
     * leave the town or pause.
     */
    static void handleAction(int keyCode) {
        byte commandCount = 0;
        // setDirectionFromKey stores the direction for the key in GameState.direction. A value of
        // 8 or more means the key is not a move, and the node stays where it is.
        GameState.setDirectionFromKey(keyCode);
        if (GameState.direction < 8) {
            int fromNode = nodeIndex;
            // The new node comes from the current row's neighbour column for the direction, and a
            // row that lists itself makes that move a no-op. Row 8 lists nodes 0 to 7, so
            // direction d from the centre lands on node d. Row 12 leads to node 4 for direction 0
            // and to itself for every other direction.
            nodeIndex = nodePos[nodeIndex][2 + GameState.direction];
            targetX = nodePos[nodeIndex][0];
            targetY = nodePos[nodeIndex][1];
            // Node 12 is the garrison strip. Sideways moves inside it step garrisonIndex across the
            // icons, running off the right end goes to node 13 and running off the left end goes
            // to node 10.
            if (nodeIndex == 12) {
                if (fromNode == 12) {
                    // Directions other than 2 and 6 leave the cursor on the same icon, so the
                    // target is first put back on that icon.
                    targetX = nodePos[nodeIndex][0] + garrisonIndex * iconSpacing;
                    if (GameState.direction == 2) {
                        // The index moves by the direction's x step, and the target follows it
                        // across the icons.
                        garrisonIndex += GameData.directionOffsets[0][GameState.direction];
                        targetX = nodePos[nodeIndex][0] + garrisonIndex * iconSpacing;
                        if (garrisonIndex > garrisonIds.size() - 1) {
                            nodeIndex = 13;
                            targetX = nodePos[nodeIndex][0];
                            targetY = nodePos[nodeIndex][1];
                        }
                    } else if (GameState.direction == 6) {
                        garrisonIndex += GameData.directionOffsets[0][GameState.direction];
                        targetX = nodePos[nodeIndex][0] + garrisonIndex * iconSpacing;
                        if (garrisonIndex < 0) {
                            nodeIndex = 10;
                            targetX = nodePos[nodeIndex][0];
                            targetY = nodePos[nodeIndex][1];
                        }
                    }
                } else {
                    // When the cursor enters the strip from another node, it starts on the last
                    // icon if the previous node lies to the right of the strip's end, and on the
                    // first icon otherwise. With the strip at x 40, three icons 16 apart and a
                    // source node at x 120, 120 > 88, so garrisonIndex becomes 2.
                    if (nodePos[fromNode][0] > nodePos[nodeIndex][0] + garrisonIds.size() * iconSpacing) {
                        garrisonIndex = garrisonIds.size() - 1;
                    } else {
                        garrisonIndex = 0;
                    }
                    targetX = nodePos[nodeIndex][0] + garrisonIndex * iconSpacing;
                    // An empty strip cannot hold the cursor, so the cursor passes straight through
                    // it: direction 2 lands on node 13 and any other direction on node 10.
                    if (garrisonIds.size() == 0) {
                        if (GameState.direction == 2) {
                            nodeIndex = 13;
                        } else {
                            nodeIndex = 10;
                        }
                        targetX = nodePos[nodeIndex][0];
                        targetY = nodePos[nodeIndex][1];
                    }
                }
            }
        }
        switch (keyCode) {
            case 5:
                // Twenty slots exceed the most any branch adds (seven), and the buffer is trimmed
                // to commandCount before use.
                short[] commands = new short[20];
                // Reset so that non-tile nodes leave no tile type behind for the title chosen
                // below.
                tileType = -1;
                switch (nodeIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // For nodes 0 to 7 the node index doubles as a direction, and its offsets
                        // plus 1 give the cell in the tiles grid.
                        selCol = GameData.directionOffsets[0][nodeIndex] + 1;
                        selRow = GameData.directionOffsets[1][nodeIndex] + 1;
                        tileType = selectedSite.tiles[selCol][selRow];
                        if (tileType > -1) {
                            // Command 328 offers the type in column 1. That type must be available
                            // to the owner, the tile must not be its own upgrade (its last stage),
                            // and this cell must not be the one under construction. For a type 0
                            // tile the offered type is 1.
                            if (Util.hasFlag(buildingFlags[buildingTypes[tileType][1]], selectedSite.owner)
                                    && buildingTypes[tileType][1] != tileType
                                    && (selectedSite.buildCol != selCol || selectedSite.buildRow != selRow)) {
                                commands[commandCount++] = 328;
                            }
                            // Command 327 opens the research menu from kind 3 tiles. It is left
                            // out for a type 12 tile that is itself being built with positive
                            // progress.
                            if (buildingTypes[tileType][4] == 3 && (tileType != 12 || selectedSite.buildCol != selCol
                                    || selectedSite.buildRow != selRow || selectedSite.buildProgress <= 0)) {
                                commands[commandCount++] = 327;
                            }
                            // Command 333 pays iron to finish the construction on this cell. It is
                            // not offered when the tile is type 24.
                            if (selectedSite.buildCol == selCol && selectedSite.buildRow == selRow
                                    && selectedSite.buildProgress != 0 && selectedSite.tiles[selCol][selRow] != 24) {
                                commands[commandCount++] = 333;
                            }
                            // Commands 336 and 335 open the inputs for buying and selling iron
                            // (dialogs 25 and 26). They are offered on kind 1 tiles, except a type
                            // 4 tile that is being built here with positive progress.
                            if (buildingTypes[tileType][4] == 1 && (tileType != 4 || selectedSite.buildCol != selCol
                                    || selectedSite.buildRow != selRow || selectedSite.buildProgress <= 0)) {
                                commands[commandCount++] = 336;
                                commands[commandCount++] = 335;
                            }
                            // Command 326 cancels the construction on this cell. It is offered
                            // only while progress is negative, which is the state tryPlaceTile
                            // gives an upgrade.
                            if (selectedSite.buildProgress < 0 && selectedSite.buildCol == selCol
                                    && selectedSite.buildRow == selRow) {
                                commands[commandCount++] = 326;
                            }
                            // Command 325, demolish, is offered on every built tile; dialog 9
                            // confirms it.
                            commands[commandCount++] = 325;
                        } else {
                            // An empty cell offers only command 329, the build list.
                            commands[commandCount++] = 329;
                        }
                        break;
                    case 10:
                        // When idle, the training slot offers 330 (the training list). While time
                        // remains it offers 332 (pay gold to finish) and 331 (cancel). With a type
                        // set and no time left it offers nothing, so no menu opens.
                        if (selectedSite.trainingType == -1) {
                            commands[commandCount++] = 330;
                        } else if (selectedSite.trainingTime != 0) {
                            commands[commandCount++] = 332;
                            commands[commandCount++] = 331;
                        }
                        break;
                    case 12:
                        if (garrisonIds.size() > 0) {
                            // The unit menu replaces the tile menu, so the method returns here.
                            // With an empty garrison nothing opens.
                            selectedId = BattleController.getUnit(((Short) garrisonIds.elementAt(garrisonIndex)).shortValue()).id;
                            showUnitMenu();
                            return;
                        }
                        break;
                    case 13:
                        showResearchMenu(new short[]{121, 122}, selectedSite.owner);
                        return;
                    case 8:
                        // The centre cell combines the training commands with the commands for its
                        // own building.
                        selCol = GameData.directionOffsets[0][nodeIndex] + 1;
                        selRow = GameData.directionOffsets[1][nodeIndex] + 1;
                        tileType = selectedSite.tiles[selCol][selRow];
                        if (selectedSite.trainingType == -1) {
                            commands[commandCount++] = 330;
                        } else if (selectedSite.trainingTime != 0) {
                            commands[commandCount++] = 332;
                            commands[commandCount++] = 331;
                        }
                        // Centre tiles of type 21 and above get the upgrade, cancel and demolish
                        // commands here. Otherwise 329 is offered only when type 21 is available
                        // to the owner. Command 334 (rename) is always added.
                        if (tileType >= 21) {
                            if (Util.hasFlag(buildingFlags[buildingTypes[tileType][1]], selectedSite.owner)
                                    && buildingTypes[tileType][1] != tileType
                                    && (selectedSite.buildCol != selCol || selectedSite.buildRow != selRow)) {
                                commands[commandCount++] = 328;
                            }
                            if (selectedSite.buildProgress < 0) {
                                commands[commandCount++] = 326;
                            }
                            commands[commandCount++] = 325;
                        } else if (Util.hasFlag(buildingFlags[21], selectedSite.owner)) {
                            commands[commandCount++] = 329;
                        }
                        commands[commandCount++] = 334;
                        break;
                }
                // The menu receives only the filled slots.
                short[] menuCommands = new short[commandCount];
                System.arraycopy(commands, 0, menuCommands, 0, commandCount);
                short[] title = null;
                byte[] icon = null;
                // The title is the building name (text 133 plus its type) with its icon for an
                // outer tile that holds a building, the site name when the centre cell is
                // selected, and text 159 otherwise.
                if (tileType != -1 && (selCol != 1 || selRow != 1)) {
                    title = Util.getText((short) (133 + tileType));
                    icon = new byte[]{1, tileType};
                } else if (selCol == 1 && selRow == 1) {
                    title = selectedSite.name;
                } else {
                    title = Util.getText((short) 159);
                }
                // With no commands, no menu opens, as on the training slot once its time has run
                // out.
                if (menuCommands.length > 0) {
                    GameState.showMenu((byte) 6, icon, menuCommands, title, new short[]{121, 122},
                            GameData.playerStats[selectedSite.owner][16]);
                }
                break;
            case 10:
                // Key 10 toggles the minimap panel. Within the first 20 updates it jumps past the
                // threshold, so update starts sliding the panel away. Otherwise the panel
                // reappears at once and stays for the roughly 40 updates it takes the counter to
                // climb from -20 to 21.
                if (frameCounter < 20) {
                    frameCounter = 21;
                    break;
                }
                frameCounter = -20;
                slideOffset = 0;
                break;
            case 11:
                // Cycling to another site works only from the current player's own site.
                if (selectedSite.owner == BattleController.currentPlayer) {
                    BattleController.selectNextCity(false);
                    // The screen is re-entered only when selectNextCity actually picked a
                    // different site.
                    if (BattleController.selectedPieceId != selectedSite.id) {
                        garrisonIndex = 0;
                        enter(false);
                    }
                }
                break;
            case 12:
            case 14:
                // Before handing control back to the game, it records whether the current player
                // has no idle unit left.
                BattleController.noSelection = !BattleController.hasIdleUnit(BattleController.currentPlayer);
                game.leaveTown();
                break;
            case 13:
                GameState.showPauseMenu();
                break;
        }
    }

    /**
     * The town background is rendered into Util.backGraphics only when needsRedraw is set. The panel
     * slides left by slideOffset until it is fully hidden at -BattleController.minimapWidth (its
     * width), and its frame is drawn only while it is fully shown.
     */
    static void paint(Graphics graphics) {
        if (needsRedraw) {
            paintTown(Util.backGraphics);
            needsRedraw = false;
        }
        // The clip is reset to the full screen so the whole cached image is copied, whatever clip
        // was left before.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(Util.backBuffer, 0, 0, 0);
        if (slideOffset > -BattleController.minimapWidth) {
            BattleController.drawSprite(graphics, BattleController.minimapImage, slideOffset + GameConstants.spriteFrames[15][2],
                    screenHeight - BattleController.minimapHeight - GameConstants.spriteFrames[14][3], BattleController.minimapWidth,
                    BattleController.minimapHeight);
            if (slideOffset >= 0) {
                // The cursor is drawn on the minimap only while the panel sits fully in place.
                BattleController.drawMinimapCursor(graphics, 2, 2, BattleController.minimapWidth, BattleController.minimapHeight,
                        BattleController.blinkFrame());
            }
        }
        // The overlays follow in this order: the selection highlight, the soft keys or touch area,
        // the tooltip in the owner's frame colour, and finally pointer sprite 21, drawn 5 pixels
        // left of and below the cursor point.
        paintSelection(graphics);
        paintHeader(graphics);
        paintTooltip(graphics, Util.frameColors[GameData.playerStats[selectedSite.owner][16]][0]);
        Util.drawSprite(graphics, 21, 0, curX - 5, curY + 5);
    }

    /**
     * Draws the ticker box above the cursor while tickerState is 2 to 4 and the cursor has reached
     * its target.
     */
    static void paintTooltip(Graphics graphics, int color) {
        if (GameState.tickerState > 1L && GameState.tickerState < 5L && tooltipText != null && targetX == curX
                && targetY == curY) {
            // The box width is the text width plus 4, capped at one and a half times centerX (132
            // on a 176-pixel screen). setTooltip subtracts the same cap less 4 to get scrollLimit.
            // With 6-pixel characters, 30 characters give 184, capped to 132, and scrollLimit is
            // 180 - 128 = 52.
            int boxWidth = Math.min(Util.charWidth * tooltipText.length + 4, centerX
                    + (centerX >> 1));
            // The box starts at the cursor's x but is pushed left so it stays on screen. Its
            // bottom sits 16 pixels above the cursor, and its top never goes above the screen's
            // top edge.
            int x = Math.max(0, Math.min(curX, screenWidth - boxWidth));
            int y = Math.max(curY - Util.charHeight - 4 - 16, 0);
            Util.drawBox(graphics, x, y, boxWidth, Util.charHeight + 4, false, color, 0, 0);
            if (GameState.tickerRestart) {
                Util.tickerReset = true;
            }
            if (GameState.tickerFullClip) {
                // The text is drawn shifted left by scrollPos. The last four arguments give x + 2
                // and the box's inner width, together with either the full screen height from the
                // top or a single text line.
                Util.drawTicker(graphics, tooltipText, x + 2 - scrollPos, y + 2, x + 2, 0,
                        boxWidth - 4, screenHeight);
            } else {
                Util.drawTicker(graphics, tooltipText, x + 2 - scrollPos, y + 2, x + 2, y + 2,
                        boxWidth - 4, Util.charHeight);
            }
        }
    }

    /**
     * percent is from 0 to 100. A bar 30 wide at 50 percent fills (30 - 2) * 50 / 100 = 14
     * pixels.
     */
    static void drawBar(Graphics graphics, int x, int y, int width, int percent, int style, boolean border) {
        // The bar is a box 4 pixels tall, and the fill covers the 2-pixel-high area inside its
        // border.
        Util.drawBox(graphics, x, y, width, 4, border, Util.frameColors[style][0], style);
        graphics.setColor(255);
        graphics.fillRect(x + 1, y + 1, (width - 2) * percent / 100, 2);
    }

    /**
     * Draws a column of stat rows for the site attributes named by indices: an icon box, then a
     * value box drawn with 0xFF0000 instead of -1 when the value is negative. Each row also places
     * the cursor node for its stat, so painting moves nodes 9, 14, 15 and 16 to where they appear
     * on screen.
     */
    private static void drawOptionRows(Graphics graphics, int[] indices, int x, int y) {
        int rowHeight = Util.charHeight + 3;
        for (int row = 0; row < indices.length; row++) {
            Util.drawBox(graphics, x, y + row * rowHeight, Util.charWidth + 4, Util.charHeight + 4, false,
                    0, GameData.playerStats[selectedSite.owner][16]);
            Util.drawBox(graphics, x + Util.charWidth + 4, y + row * rowHeight, (Util.charWidth << 2) + 4, Util.charHeight + 4,
                    false, selectedSite.attributes[indices[row]] >= 0 ? -1 : 0xFF0000,
                    GameData.playerStats[selectedSite.owner][16]);
            Util.drawText(graphics, iconChars[indices[row]], x + 2, row * rowHeight + y + 2);
            int node = 0;
            // Only attributes 0, 1, 2 and 5 have nodes. paintTown passes exactly those, as {1, 2}
            // and {0, 5}.
            switch (indices[row]) {
                case 0:
                    node = 9;
                    break;
                case 1:
                    node = 15;
                    break;
                case 2:
                    node = 16;
                    break;
                case 5:
                    node = 14;
                    break;
            }
            // The node point is the centre of the icon box. The node's bounds cover the whole row,
            // icon and value, plus 5 pixels.
            nodePos[node][0] = x + 2 + (Util.charWidth >> 1);
            nodePos[node][1] = y + row * rowHeight + (rowHeight >> 1);
            nodeBounds[node] = new int[]{x + 2, y + row * rowHeight,
                Util.charWidth * 5 + 5, rowHeight + 5
            };
            // Attribute 5 is a percentage and always shows "+N%". The others show a plus sign only
            // when not negative, for example "+3" or "-2".
            if (indices[row] == 5) {
                Util.drawText(graphics, new StringBuilder().append("+").append(selectedSite.attributes[indices[row]]).append("%").toString(),
                        x + Util.charWidth + 6, y + row * rowHeight + 2);
            } else {
                Util.drawText(graphics, new StringBuilder().append(selectedSite.attributes[indices[row]] >= 0 ? "+" : "").append(selectedSite.attributes[indices[row]]).toString(),
                        x + Util.charWidth + 6, y + row * rowHeight + 2);
            }
            // On large screens the touch bounds grow 20 pixels taller, and the rows for nodes 9
            // and 15 also start 20 pixels higher.
            if (GameState.largeScreenMode) {
                if (node == 15 || node == 9) {
                    nodeBounds[node][1] -= 20;
                }
                nodeBounds[node][3] += 20;
            }
        }
        // The frame surrounds both columns of every row drawn.
        Util.drawFrame(graphics, x, y, Util.charWidth + 3 + 4 + (Util.charWidth << 2), rowHeight * indices.length,
                GameData.playerStats[selectedSite.owner][16], -2, true);
    }

    static void showDisbandInfo(Unit unit) {
        // The divisor is twice the larger of unit type columns 1 and 2.
        int divisor = Math.max(GameData.unitTypes[unit.type][1], GameData.unitTypes[unit.type][2]) << 1;
        // This applies only when both columns are zero. A divisor of 1 keeps the division valid
        // and means any experience earns the full cost.
        if (divisor == 0) {
            divisor = 1;
        }
        int goldCost = GameData.unitTypes[unit.type][4] * 10;
        int ironCost = GameData.unitTypes[unit.type][5] * 10;
        // Zero experience gives half of each cost. Otherwise the share is experience / divisor,
        // capped at 1. With costs 40 and 20, divisor = 6 and experience 3, it shows 20 and 10.
        if (unit.experience == 0) {
            ironCost >>= 1;
            goldCost >>= 1;
        } else {
            goldCost = goldCost * Math.min(unit.experience, divisor) / divisor;
            ironCost = ironCost * Math.min(unit.experience, divisor) / divisor;
        }
        GameState.showMessage((byte) 12, new byte[]{2, unit.type}, (short) 269, new Object[]{new Integer(goldCost), new Integer(ironCost)},
                new short[]{123, 132}, (short) 187, GameData.playerStats[unit.owner][16]);
    }

    /**
     * Opens the town screen for the site at BattleController.selectedPieceId. It centres the map
     * on the site, redraws the minimaps, resets the panel timers, builds the node graph and
     * bounds, and puts the cursor on the centre node. It must run before update, paint or
     * handleAction use the screen, and key 11 calls it again after switching sites.
     */
    public static void enter(boolean promptRename) {
        GameState.clearKeys();
        GameState.playSound(7, -1, 80);
        selectedSite = BattleController.getPiece(BattleController.selectedPieceId);
        BattleController.centerOn(selectedSite.cellX, selectedSite.cellY);
        selCol = 1;
        selRow = 1;
        // The minimaps are redrawn only when no other drawing holds the lock for this index, and
        // the lock is held while they are drawn.
        if (!GameState.drawLock[GameState.drawLockIndex]) {
            GameState.drawLock[GameState.drawLockIndex] = true;
            BattleController.drawMinimap(BattleController.minimapGraphics, 2, 2, BattleController.minimapWidth,
                    BattleController.minimapHeight);
            if (GameState.largeScreenMode) {
                BattleController.drawMinimap(BattleController.overviewGraphics,
                        BattleController.overviewDotWidth, BattleController.overviewDotHeight, BattleController.overviewWidth,
                        BattleController.overviewHeight);
            }
            GameState.drawLock[GameState.drawLockIndex] = false;
        }
        frameCounter = 0;
        slideOffset = 0;
        if (GameState.largeScreenMode) {
            panelTimer = 0;
            // The large-screen panel starts a tenth of the shorter display side, plus the bottom
            // frame height, above the screen bottom. update slides it down from there.
            int margin = Math.min(GameState.displayWidth, GameState.displayHeight) / 10;
            short frameHeight = GameConstants.spriteFrames[14][3];
            panelY = screenHeight - (frameHeight + margin);
        }
        // Rows 0 to 7 sit on a diamond around the centre, offset by whole and half tile sizes, and
        // row 8 is the centre. Rows 9 to 16 start at the centre and move to their panels when the
        // town is painted. Their neighbour columns therefore describe the painted panel layout,
        // not these start positions.
        nodePos = new int[][]{
            {
                centerX, centerY - BattleController.tileHeight, 11, 16, 0, 1, 8, 7, 0, 14,
                0x213
            },
            {
                centerX + (BattleController.tileWidth >> 1), centerY - (BattleController.tileHeight >> 1), 16, 16, 1,
                2, 3, 8, 7, 0, 0x213
            },
            {
                centerX + BattleController.tileWidth, centerY, 16, 16, 2, 13, 13, 3, 8, 1,
                0x213
            },
            {
                centerX + (BattleController.tileWidth >> 1), centerY + (BattleController.tileHeight >> 1), 1, 2, 3,
                13, 13, 4, 5, 8, 0x213
            },
            {
                centerX, centerY + BattleController.tileHeight, 8, 3, 4, 13, 12, 10, 4, 5,
                0x213
            },
            {
                centerX - (BattleController.tileWidth >> 1), centerY + (BattleController.tileHeight >> 1), 7, 8, 3,
                4, 10, 10, 5, 6, 0x213
            },
            {
                centerX - BattleController.tileWidth, centerY, 14, 7, 8, 5, 10, 10, 6, 14,
                0x213
            },
            {
                centerX - (BattleController.tileWidth >> 1), centerY - (BattleController.tileHeight >> 1), 14, 0, 1, 8,
                5, 6, 7, 14, 0x213
            }, {
                centerX, centerY, 0, 1, 2, 3, 4, 5, 6, 7,
                0x211
            }, {
                centerX, centerY, 9, 11, 11, 0, 14, 9, 9, 9,
                0x21a
            }, {
                centerX, centerY, 4, 4, 12, 10, 10, 10, 10, 10,
                0x217
            }, {
                centerX, centerY, 11, 11, 15, 11, 0, 11, 9, 11,
                0x212
            }, {
                centerX, centerY, 4, 12, 12, 12, 12, 12, 12, 12,
                0x217
            }, {
                centerX, centerY, 3, 13, 13, 13, 13, 13, 12, 4,
                0x216
            }, {
                centerX, centerY, 9, 11, 11, 0, 7, 14, 14, 14,
                0x21b
            }, {
                centerX, centerY, 15, 15, 15, 15, 16, 0, 11, 11,
                0x218
            }, {
                centerX, centerY, 15, 16, 16, 16, 1, 0, 11, 11,
                0x219
            }
        };
        // Tile nodes 0 to 8 each get a tile-sized rectangle. The panel nodes stay empty until
        // painting fills them.
        nodeBounds = new int[][]{
            {
                centerX - (BattleController.tileWidth >> 1), centerY - BattleController.tileHeight - (BattleController.tileHeight >> 1),
                BattleController.tileWidth, BattleController.tileHeight
            },
            {
                centerX, centerY - BattleController.tileHeight, BattleController.tileWidth, BattleController.tileHeight
            },
            {
                centerX + (BattleController.tileWidth >> 1), centerY - (BattleController.tileHeight >> 1),
                BattleController.tileWidth, BattleController.tileHeight
            }, {
                centerX, centerY, BattleController.tileWidth, BattleController.tileHeight
            },
            {
                centerX - (BattleController.tileWidth >> 1), centerY + (BattleController.tileHeight >> 1),
                BattleController.tileWidth, BattleController.tileHeight
            }, {
                centerX - BattleController.tileWidth, centerY, BattleController.tileWidth, BattleController.tileHeight
            },
            {
                centerX - BattleController.tileWidth - (BattleController.tileWidth >> 1), centerY - (BattleController.tileHeight >> 1),
                BattleController.tileWidth, BattleController.tileHeight
            }, {
                centerX - BattleController.tileWidth, centerY - BattleController.tileHeight, BattleController.tileWidth,
                BattleController.tileHeight
            }, {
                centerX - (BattleController.tileWidth >> 1), centerY - (BattleController.tileHeight >> 1),
                BattleController.tileWidth, BattleController.tileHeight
            }, {
                0, 0, 0, 0
            }, {
                0, 0, 0, 0
            }, {
                0, 0, 0, 0
            }, {
                0, 0, 0, 0
            }, {
                0, 0, 0, 0
            }, {
                0, 0, 0, 0
            }, {
                0, 0, 0, 0
            }, {
                0, 0, 0, 0
            }
        };
        // The site's derived figures are refreshed before the first paint reads them.
        GameData.updateSite(selectedSite);
        nodeIndex = 8;
        targetX = anchorX = nodePos[nodeIndex][0];
        targetY = anchorY = nodePos[nodeIndex][1];
        // If the cursor already sat on node 8, nudging it by one pixel makes it differ from the
        // target. The next update then steps that pixel back (a distance of 1 is taken whole) and
        // runs the arrival code that sets the tooltip.
        curX++;
        curY++;
        needsRedraw = true;
        // When promptRename is set, the rename prompt opens on the next update instead of inside
        // enter.
        pendingRename = promptRename;
    }

    /**
     * Replaces the ticker text and, for non-null text, restarts it in state 1 from scroll position
     * 0. scrollLimit is the text width minus the box's inner width, using the same cap as
     * paintTooltip. A null argument hides the tooltip and leaves the old scroll values in place.
     */
    static void setTooltip(short[] text) {
        tooltipText = text;
        if (tooltipText != null) {
            scrollLimit = tooltipText.length * Util.charWidth - (centerX
                    + (centerX >> 1) - 4);
            GameState.tickerState = 1L;
            GameState.highlightPhase = 1;
            scrollPos = 0;
        }
    }

    /**
     * Opens list menu 5 with the research candidates for the player, or clears
     * BattleController.researchAvailable when there are none. A type qualifies when it is not one
     * of the player's two restricted types, its prerequisite unit (column 7) and building (column
     * 8) are available to the player, and it is not yet available itself.
     */
    public static void showResearchMenu(short[] softKeys, byte player) {
        // The first pass only counts, so the arrays can be sized. The second pass repeats the same
        // test in the same order, units first and then buildings, and handleChoice case 5 walks
        // that order again to map the chosen row back to a type.
        byte count = 0;
        int i = 0;
        while (i < GameData.unitTypes.length) {
            if (restrictUnits[player][0] != i && restrictUnits[player][1] != i &&
                    Util.hasFlag(unitFlags[GameData.unitTypes[i][7]], player)
                    && Util.hasFlag(buildingFlags[GameData.unitTypes[i][8]], player)
                    && !Util.hasFlag(unitFlags[i], player)) {
                count++;
            }
            i++;
        }
        for (i = 0; i < buildingTypes.length; i++) {
            if (restrictSites[player][0] != i && restrictSites[player][1] != i &&
                    Util.hasFlag(unitFlags[buildingTypes[i][7]], player)
                    && Util.hasFlag(buildingFlags[buildingTypes[i][8]], player)
                    && !Util.hasFlag(buildingFlags[i], player)) {
                count++;
            }
        }
        if (count == 0) {
            BattleController.researchAvailable = false;
        } else {
            short[] items = new short[count];
            Object args[][] = new Object[count][4];
            int references[][] = new int[count][2];
            byte filled = 0;
            int j = 0;
            while (j < GameData.unitTypes.length) {
                if (restrictUnits[player][0] != j && restrictUnits[player][1] != j &&
                        Util.hasFlag(unitFlags[GameData.unitTypes[j][7]], player) &&
                        Util.hasFlag(buildingFlags[GameData.unitTypes[j][8]], player)
                        && !Util.hasFlag(unitFlags[j], player)) {
                    // Unit rows use text 290 with the unit name (96 plus its type) and type
                    // columns 1, 2, 0 and 6. The reference {2, type} matches the icon code used
                    // for units elsewhere.
                    items[filled] = 290;
                    args[filled] = new Object[] {
                        new Short((short) (96 + j)), new Byte(GameData.unitTypes[j][1]),
                        new Byte(GameData.unitTypes[j][2]), new Byte(GameData.unitTypes[j][0]),
                        new Byte(GameData.unitTypes[j][6])
                    };
                    references[filled][0] = 2;
                    references[filled][1] = j;
                    filled++;
                }
                j++;
            }
            for (j = 0; j < buildingTypes.length; j++) {
                if (restrictSites[player][0] != j && restrictSites[player][1] != j &&
                        Util.hasFlag(unitFlags[buildingTypes[j][7]], player) &&
                        Util.hasFlag(buildingFlags[buildingTypes[j][8]], player)
                        && !Util.hasFlag(buildingFlags[j], player)) {
                    // Building rows use text 289 with the building name (133 plus its type) and a
                    // yield string. The string is the kind's icon, then text 395 for kinds 0 to 2
                    // or "+" for the others, then the column 0 yield. Type 20 adds text 397, and
                    // type 24, which has no kind, shows text 398 instead.
                    items[filled] = 289;
                    String s = "";
                    if (buildingTypes[j][4] > -1) {
                        s = new StringBuilder().append(s).append(iconChars[buildingTypes[j][4]]).append(" ").toString();
                        s = new StringBuilder().append(s).append(buildingTypes[j][4] < 3 ? Util.getString((short) 395) : "+").toString();
                        s = new StringBuilder().append(s).append(buildingTypes[j][0]).toString();
                        if (j == 20) {
                            s = new StringBuilder().append(s).append(" ").append(Util.getString((short) 397)).toString();
                        }
                    } else if (j == 24) {
                        s = Util.getString((short) 398);
                    }
                    args[filled] = new Object[] {
                        new Short((short) (133 + j)), s
                    };
                    references[filled][0] = 1;
                    references[filled][1] = j;
                    filled++;
                }
            }
            GameState.showListMenu((byte) 5, false, null, items, args, references, null,
                    (short) 171, softKeys, (short[][]) null, GameData.playerStats[player][16]);
        }
    }

    /**
     * Starts training unitType at the site, with training mode (slot) mode. It returns false while
     * the site is already training or when costs are not met. silent suppresses the shortfall
     * message.
     */
    public static boolean startTraining(SpriteState site, byte unitType, byte mode, boolean silent) {
        // -1 means no unit was chosen.
        if (unitType == -1) {
            return false;
        }
        // Each site trains one unit at a time.
        if (site.trainingType != -1) {
            return false;
        }
        int goldCost = GameData.unitTypes[unitType][4] * 10;
        int ironCost = GameData.unitTypes[unitType][5] * 10;
        byte population = GameData.unitTypes[unitType][6];
        int gold = BattleController.goldStock[site.owner];
        int iron = ironStock[site.owner];
        // Free population is the site's health minus GameData.usedPopulation. Units with
        // population 0 ignore it.
        int freePopulation = site.health - GameData.usedPopulation;
        if (gold >= goldCost && iron >= ironCost && (freePopulation >= population || population == 0)) {
            // Gold is taken from both gold and reservedGold, and iron from both ironStock and
            // MenuHelper.reservedIron.
            BattleController.goldStock[site.owner] -= goldCost;
            BattleController.reservedGold[site.owner] -= goldCost;
            ironStock[site.owner] -= ironCost;
            MenuHelper.reservedIron[site.owner] -= ironCost;
            // Type 24 skips the queue. It is placed on the site's cell at once, the site is
            // refreshed, and the cursor target is reset to the current node.
            if (unitType == 24) {
                BattleController.placeUnitAt(new Unit(site.owner,
                        site.cellX, site.cellY, unitType, (byte) 2, site.id), -1,
                        true);
                GameData.updateSite(site);
                needsRedraw = true;
                targetX = anchorX = nodePos[nodeIndex][0];
                targetY = anchorY = nodePos[nodeIndex][1];
            } else {
                site.trainingType = unitType;
                site.trainingOrder = mode;
                // Training time is the population times 25, with 3 extra population for type 1.
                // Population 2 gives 50 ticks, and a type 1 unit of population 1 would get 100. A
                // unit of population 0 other than type 1 gets time 0.
                site.trainingTime = (short) ((population + (unitType != 1 ? 0 : 3)) * 25);
                // Type 1 is also counted in the owner's playerStats column 2 and in the trained
                // count for the site's zone.
                if (unitType == 1) {
                    GameData.playerStats[site.owner][2]++;
                    GameData.trainedCounts[site.zone]++;
                }
                // For other players, mode 23 pays at once to finish, at twice the time times the
                // population. For example, 50 ticks at population 2 cost 200 gold, which is taken
                // only if the owner has more than that.
                if (mode == 23 && site.owner != BattleController.currentPlayer) {
                    int rushCost = Math.abs(site.trainingTime) * GameData.unitTypes[site.trainingType][6] << 1;
                    if (BattleController.goldStock[site.owner] > rushCost) {
                        BattleController.goldStock[site.owner] -= rushCost;
                        BattleController.reservedGold[site.owner] -= rushCost;
                        site.trainingTime = 0;
                    }
                }
            }
            return true;
        }
        if (site.owner == BattleController.currentPlayer && !silent) {
            // Only the local player gets a message, and only when silent is false. A population
            // shortfall is reported ahead of a cost shortfall.
            if (freePopulation < population && population > 0) {
                GameState.showMessage((byte) 0, new byte[] {2, unitType}, (short) 247, new Object[] {new Integer(
                        population - freePopulation)}, new short[]{121}, (short) (96 + unitType), GameData.playerStats[site.owner][16]);
            } else {
                showCostMessage((byte) 2, unitType, goldCost - BattleController.goldStock[site.owner], ironCost - ironStock[site.owner],
                        (short) (96 + unitType), site.owner);
            }
        }
        return false;
    }

    /**
     * Places buildingType on cell (col, row) of the site. Type 24 is refused while the owner
     * already has one, which is counted in playerStats column 12.
     */
    public static boolean tryPlaceTile(SpriteState site, byte buildingType, int col, int row, boolean showShortfall) {
        // The message goes only to the local player, but the refusal applies to every player.
        if (buildingType == 24 && GameData.playerStats[site.owner][12] > 0) {
            if (site.owner == BattleController.currentPlayer) {
                GameState.showMessage((byte) 0, null, (short) 230, null, new short[]{121}, (short) 189,
                        GameData.playerStats[site.owner][16]);
            }
            return false;
        }
        // Costs are the table columns times 10, so type 2 costs 280 gold and 200 iron.
        int goldCost = buildingTypes[buildingType][3] * 10;
        int ironCost = buildingTypes[buildingType][6] * 10;
        // Other players with playerStats column 9 above 4 must afford ordinary buildings from
        // unreserved funds (gold minus reservedGold, iron minus reservedIron). Everyone else, and
        // building kinds 1 and 2 and type 24, uses the full stock.
        if (site.owner == BattleController.currentPlayer || GameData.playerStats[site.owner][9] <= 4
                || buildingType == 24 || buildingTypes[buildingType][4] == 1 ||
                buildingTypes[buildingType][4] == 2
                || BattleController.goldStock[site.owner] - BattleController.reservedGold[site.owner] >= goldCost &&
                ironStock[site.owner] - MenuHelper.reservedIron[site.owner] >= ironCost) {
            int gold = BattleController.goldStock[site.owner];
            int iron = ironStock[site.owner];
            // For those players the check is repeated against unreserved funds, and gold and iron
            // become those amounts.
            if (site.owner != BattleController.currentPlayer && GameData.playerStats[site.owner][9] > 4
                    && buildingType != 24 && buildingTypes[buildingType][4] != 1 &&
                    buildingTypes[buildingType][4] != 2) {
                gold = BattleController.goldStock[site.owner] - BattleController.reservedGold[site.owner];
                iron = ironStock[site.owner] - MenuHelper.reservedIron[site.owner];
                if (gold < goldCost || iron < ironCost) {
                    return false;
                }
            }
            // Every other player reaches this check with their full stock.
            if (gold >= goldCost && iron >= ironCost) {
                site.buildCol = (byte) col;
                site.buildRow = (byte) row;
                // A base type (column 2 equals its index) is placed at once with positive
                // progress: column 5 times 15. An upgrade leaves the old tile in place and stores
                // negative progress. Type 0 thus starts at 75 and an upgrade to type 1 at -150,
                // and the rest of this screen reads the sign to tell builds from upgrades.
                if (buildingTypes[buildingType][2] == buildingType) {
                    site.tiles[col][row] = buildingType;
                    site.buildProgress = (short) (buildingTypes[buildingType][5] * 15);
                } else {
                    site.buildProgress = (short) (buildingTypes[buildingType][5] * -15);
                }
                BattleController.goldStock[site.owner] -= goldCost;
                ironStock[site.owner] -= ironCost;
                // With silentMode off, building type 24 counts in playerStats column 12. For
                // another player it queues message 495 with that player's name, adding text 494
                // unless some other active player already has one (then a space). For the local
                // player the site's state becomes -1.
                if (!BattleController.silentMode && buildingType == 24) {
                    GameData.playerStats[site.owner][12]++;
                    if (site.owner != BattleController.currentPlayer) {
                        String s = Util.getString((short) 494);
                        for (int i = 0; i < BattleController.activePlayers.size(); i++) {
                            byte player = ((Byte) BattleController.activePlayers.elementAt(i)).byteValue();
                            if (player != site.owner && GameData.playerStats[player][12] > 0) {
                                s = " ";
                                break;
                            }
                        }

                        BattleController.queueMessage((short) 495, 0, new Object[] {
                            Util.getString(BattleController.playerNameIds[site.owner]), new Byte(site.owner),
                            s
                        }, new byte[]{1, 24}, (byte) -1, (byte) 0, (short) 165, 6);
                    } else {
                        site.state = -1;
                    }
                }
                return true;
            }
            // With showShortfall set, the local player sees what is missing. The result is false
            // either way.
            if (site.owner == BattleController.currentPlayer && showShortfall) {
                showCostMessage((byte) 1, buildingType, goldCost - gold, ironCost - iron, (short) (buildingType + 133), site.owner);
                return false;
            }
        }
        // Every failed attempt that shows no message ends here.
        return false;
    }

    /**
     * Runs the unit menu command for the unit selectedId. It returns true when it opened a
     * follow-up dialog or message, and false when the change is already done.
     */
    private static boolean handleUnitCommand(Object cmd) {
        Unit unit = BattleController.getUnit(selectedId);
        switch ((Short) cmd) {
            case 299:
                BattleController.showUnitInfo(unit);
                return true;
            case 310:
                BattleController.showGovernorOptions(unit);
                return true;
            case 300:
                showDisbandInfo(unit);
                return true;
            case 318:
                // The upgrade cost is the difference between the costs of the target type (column
                // 9) and the unit's own type, so going from 40 gold to 60 gold shows 20. Dialog 34
                // carries out the upgrade on answer 123.
                int goldCost = GameData.unitTypes[GameData.unitTypes[unit.type][9]][4] * 10
                        - GameData.unitTypes[unit.type][4] * 10;
                int ironCost = GameData.unitTypes[GameData.unitTypes[unit.type][9]][5] * 10
                        - GameData.unitTypes[unit.type][5] * 10;
                GameState.showMessage((byte) 34, new byte[] {2, GameData.unitTypes[unit.type][9]}, (short) 274, new Object[] {
                    new Integer(goldCost), new Integer(ironCost)
                }, new short[]{123, 132}, (short) 318, GameData.playerStats[selectedSite.owner][16]);
                return true;
            case 337:
                // Commands 337 and 319 switch the unit between orders 1 and 2 and clear its
                // target. If the unit has moves left, 337 also makes it the selected and focused
                // unit on the map.
                unit.order = 1;
                unit.targetX = -1;
                unit.targetY = -1;
                if (unit.movesLeft > 0) {
                    BattleController.selectedId = unit.id;
                    BattleController.focusedUnit = unit;
                }
                break;
            case 319:
                unit.targetX = -1;
                unit.targetY = -1;
                unit.order = 2;
                break;
            case 322:
                // Rehoming needs free population of at least the unit's population. The site is
                // refreshed before the check and again after the move, so its figures include the
                // unit.
                GameData.updateSite(selectedSite);
                if (selectedSite.attributes[0] - GameData.usedPopulation >= GameData.unitTypes[unit.type][6]) {
                    unit.homeId = selectedSite.id;
                    GameData.updateSite(selectedSite);
                } else {
                    GameState.showMessage((byte) 0, new byte[] {2, unit.type}, (short) 246, null,
                            new short[]{121}, (short) 189, GameData.playerStats[unit.owner][16]);
                    return true;
                }
                break;
            case 323:
                // Vector.removeElement matches with equals, so a new Short with the same id finds
                // the entry. Command 323 moves the unit to the end of the garrison.
                Short idToBack = new Short(unit.id);
                garrisonIds.removeElement(idToBack);
                garrisonIds.addElement(idToBack);
                break;
            case 324:
                Short idToFront = new Short(unit.id);
                Unit first;
                int index;
                // a unit of type 24 stays at the front of the list
                if (garrisonIds.size() > 0
                        && (first = BattleController.getUnit(((Short) garrisonIds.firstElement()).shortValue())) != null
                        && first.type == 24) {
                    index = 1;
                } else {
                    index = 0;
                }
                garrisonIds.removeElement(idToFront);
                garrisonIds.insertElementAt(idToFront, index);
                break;
        }
        return false;
    }

    /**
     * Runs the tile menu command. cellX and cellY are the map cell of the selected tile. It
     * returns true when a message, list or dialog is now showing.
     */
    private static boolean handleTileCommand(Object cmd, int cellX, int cellY) {
        switch ((Short) cmd) {
            case 328:
                // Only one construction runs per site at a time, so any non-zero progress blocks a
                // new one with message 265.
                if (selectedSite.buildProgress != 0) {
                    GameState.showMessage((byte) 0, null,
                        (short) 265, null, new short[] {
                            121
                        }, (short) 189,
                            GameData.playerStats[selectedSite.owner][16]);
                    return true;
                }
                // pendingTile is the type this tile upgrades into. Dialog 10 builds it if the
                // player confirms.
                pendingTile = buildingTypes[selectedSite.tiles[selCol][selRow]][1];
                int kind = buildingTypes[pendingTile][4];
                byte terrain = BattleController.cellTerrain[cellX][cellY];
                byte baseYield = buildingTypes[pendingTile][0];
                int shownYield;
                // Kinds 0 to 2 scale the shownYield by the terrain bonus of the cell, while other kinds
                // show the raw shownYield.
                if (kind >= 0 && kind <= 2) {
                    // With base yield 3 and a terrain bonus of 2, the dialog shows 6 followed by
                    // the kind's icon.
                    shownYield = GameData.tileStats[terrain][2 + kind] * baseYield;
                } else {
                    shownYield = baseYield;
                }
                GameState.showMessage((byte) 10, new byte[] {
                    1, pendingTile
                }, (short) 275, new Object[] {
                    new Short((short) (pendingTile + 133)), shownYield + iconChars[kind],
                            Util.getText((short) (276 + kind)),
                            new Integer(buildingTypes[pendingTile][3] * 10),
                                new Integer(buildingTypes[pendingTile][6] * 10)},
                            new short[] {
                                123, 132
                            }, (short) 328, GameData.playerStats[selectedSite.owner][16]);
                return true;
            case 329:
                // An empty cell is blocked while a construction is running elsewhere in the site.
                if (tileType < 0 && selectedSite.buildProgress != 0) {
                    GameState.showMessage((byte) 0, null,
                        (short) 265, null, new short[] {
                            121
                        }, (short) 189,
                            GameData.playerStats[selectedSite.owner][16]);
                    return true;
                }
                // A type is listed when all of these hold: it is not 25; the site can build it or
                // its column 10 exceeds 1; the current player has it; it is not restricted for the
                // owner; and it is a base type. In addition, kind 5 goes only on the centre cell
                // and other kinds only off it, and type 20 needs a non-land cell while all others
                // need land. matchTileChoice repeats this test in the same order to resolve the
                // chosen row.
                int buildableCount = 0;
                for (int type = 0; type < buildingFlags.length; type++) {
                    if (type != 25 && (GameData.canBuild(selectedSite, type) || buildingTypes[type][10] > 1)
                            && Util.hasFlag(buildingFlags[type], BattleController.currentPlayer)
                            && type != restrictSites[selectedSite.owner][0] && type != restrictSites[selectedSite.owner][1]
                            && buildingTypes[type][2] == type
                            && ((selCol != 1 || selRow != 1) && buildingTypes[type][4] != 5
                                || selCol == 1 && selRow == 1 && buildingTypes[type][4] == 5)
                            && (BattleController.isLandCell(cellX, cellY) && type != 20
                                || !BattleController.isLandCell(cellX, cellY) && type == 20)) {
                        buildableCount++;
                    }
                }

                if (buildableCount == 0) {
                    // When nothing can be built, text 266 is shown on land. On other cells it is
                    // 268 if the site already has a type 20 building, and 267 otherwise.
                    GameState.showMessage((byte) 0, null, !BattleController.isLandCell(cellX, cellY)
                            ? ((selectedSite.buildingCounts[20] > 0) ? (short) 268 : (short) 267) : (short) 266,
                        null, new short[] {
                            121
                        }, (short) 189, GameData.playerStats[selectedSite.owner][16]);
                    return true;
                }
                short[] items = new short[buildableCount];
                Object[][] args = new Object[buildableCount][3];
                int[][] references = new int[buildableCount][2];
                int filled = 0;
                for (byte j = 0; j < buildingFlags.length; j++) {
                    if (j != 25 && (GameData.canBuild(selectedSite, j) || buildingTypes[j][10] > 1)
                            && Util.hasFlag(buildingFlags[j], BattleController.currentPlayer)
                            && j != restrictSites[selectedSite.owner][0] && j != restrictSites[selectedSite.owner][1]
                            && buildingTypes[j][2] == j
                            && ((selCol != 1 || selRow != 1) && buildingTypes[j][4] != 5
                                || selCol == 1 && selRow == 1 && buildingTypes[j][4] == 5)
                            && (BattleController.isLandCell(cellX, cellY) && j != 20
                                || !BattleController.isLandCell(cellX, cellY) && j == 20)) {
                        items[filled] = (short) 292;
                        // The yield column uses the terrainType recorded when the cursor arrived.
                        // Kinds 0 to 2 are multiplied by the terrain bonus and other kinds by 1,
                        // kind 5 adds "%", and types without a kind show nothing.
                        args[filled] = new Object[]{
                                new Short((short) (133 + j)),
                                buildingTypes[j][4] == -1 ? "" : "+"
                                        + String.valueOf(buildingTypes[j][0]
                                        * (buildingTypes[j][4] < 3 ? GameData.tileStats[terrainType][2 + buildingTypes[j][4]] : (byte) 1))
                                        + ((buildingTypes[j][4] == 5) ? "%" : "") + iconChars[buildingTypes[j][4]],
                                new Integer(buildingTypes[j][3] * 10),
                                new Integer(buildingTypes[j][6] * 10)
                            };
                        references[filled][0] = 1;
                        references[filled++][1] = j;
                    }
                }

                GameState.showListMenu((byte) 7, false, null, items, args, references, null,
                    (short) 172, new short[] {
                        121, 122
                    }, (short[][]) null, GameData.playerStats[selectedSite.owner][16]);
                return true;
            case 325:
                // The refund is half the cost of the tile as built, or half the cost of its
                // upgrade target while an upgrade is under way. A type 2 tile returns 140 gold and
                // 100 iron. Dialog 9 demolishes the tile on answer 123.
                byte tile = selectedSite.tiles[selCol][selRow];
                int goldRefund;
                int ironRefund;
                if (selectedSite.buildProgress >= 0) {
                    goldRefund = (buildingTypes[tile][3] * 10) >> 1;
                    ironRefund = (buildingTypes[tile][6] * 10) >> 1;
                }
                else if (selectedSite.buildProgress < 0) {
                    goldRefund = (buildingTypes[buildingTypes[tile][1]][3] * 10) >> 1;
                    ironRefund = (buildingTypes[buildingTypes[tile][1]][6] * 10) >> 1;
                }
                else {
                    ironRefund = goldRefund = 0;
                }

                GameState.showMessage((byte) 9, new byte[] {1, tile},
                    (short) 242, new Object[] {
                        new Integer(goldRefund), new Integer(ironRefund)
                    },
                    new short[] {
                        (short) 123,
                        (short) 132
                    }, (short) (133 + tile),
                        GameData.playerStats[selectedSite.owner][16]);
                return true;
            case 326:
                // Clears the build state so the site counts as having no construction running; no
                // dialog follows.
                selectedSite.buildProgress = 0;
                selectedSite.buildRow = -1;
                selectedSite.buildCol = -1;
                return false;

            case 327:
                showResearchMenu(new short[] {
                    121, 122
                }, selectedSite.owner);
                return true;
            case 330:
                // onBase is true when the site has a type 20 building, unless the construction
                // under way (positive progress) is a type 20 tile. Unit types whose column 3 is 0
                // need onBase to be listed.
                boolean onBase = false;
                if (selectedSite.buildingCounts[20] > 0) {
                    onBase = true;
                    if (selectedSite.buildProgress > 0) {
                        onBase = selectedSite.tiles[selectedSite.buildCol][selectedSite.buildRow] != 20;
                    }
                }
                int count = 0;
                // A type is listed when all of these hold: the owner has it; its upgrade (column
                // 9) is not yet available, or it has none; column 3 is non-zero or onBase holds;
                // it is not restricted. For type 24, GameData.unitCounts[24] must also be at most
                // 0 and the owner's column 16 non-zero. The list runs from the highest type down,
                // and handleChoice case 8 counts rows the same way.
                for (int type = unitFlags.length - 1; type >= 0; type--) {
                    if (Util.hasFlag(unitFlags[type], selectedSite.owner)
                            && (!Util.hasFlag(unitFlags[GameData.unitTypes[type][9]], selectedSite.owner) || GameData.unitTypes[type][9] == type)
                            && (GameData.unitTypes[type][3] != 0 || onBase && GameData.unitTypes[type][3] == 0)
                            && type != restrictUnits[selectedSite.owner][0] && type != restrictUnits[selectedSite.owner][1]
                            && (type != 24 || GameData.unitCounts[24] <= 0 && GameData.playerStats[selectedSite.owner][16] != 0)) {
                        count++;
                    }
                }

                // Without candidates nothing opens, and the method reports no dialog.
                if (count == 0) {
                    return false;
                }
                short[][] hints = new short[count][1];
                items = new short[count];
                args = new Object[count][4];
                references = new int[count][2];
                filled = 0;
                for (byte b = (byte) (unitFlags.length - 1); b >= 0; b--) {
                    if (Util.hasFlag(unitFlags[b], selectedSite.owner)
                            && (!Util.hasFlag(unitFlags[GameData.unitTypes[b][9]], selectedSite.owner) || GameData.unitTypes[b][9] == b)
                            && (GameData.unitTypes[b][3] != 0 || onBase && GameData.unitTypes[b][3] == 0)
                            && b != restrictUnits[selectedSite.owner][0] && b != restrictUnits[selectedSite.owner][1]
                            && (b != 24 || GameData.unitCounts[24] <= 0 && GameData.playerStats[selectedSite.owner][16] != 0)) {
                        items[filled] = (short) 293;
                        args[filled] = new Object[]{
                                new Short((short) (96 + b)),
                                new Integer(GameData.unitTypes[b][6]),
                                new Integer(GameData.unitTypes[b][4] * 10),
                                new Integer(GameData.unitTypes[b][5] * 10)
                            };
                        references[filled][0] = 2;
                        references[filled][1] = b;
                        // Types 1, 2 and 24 get the fixed hints 295 to 297. All other types show
                        // text 294 filled with columns 1, 2 and 0.
                        int textId = -1;
                        if (b == 1) {
                            textId = 295;
                        } else if (b == 2) {
                            textId = 296;
                        } else if (b == 24) {
                            textId = 297;
                        }
                        hints[filled] = textId == -1
                                ? Util.formatText((short) 294, new Object[]{new Integer(GameData.unitTypes[b][1]),
                                    new Integer(GameData.unitTypes[b][2]), new Integer(GameData.unitTypes[b][0])})
                                : Util.getText((short) textId);
                        filled++;
                    }
                }

                GameState.showListMenu((byte) 8, false, null, items, args, references, null,
                    (short) 166, new short[] {
                        121, 122
                    }, hints, GameData.playerStats[selectedSite.owner][16]);
                return true;
            case 331:
                // With trainingType at -1, the menus and paintPanel treat the slot as idle.
                selectedSite.trainingType = -1;
                return false;
            case 332:
                // Finishing costs twice the remaining time times the population, so 30 ticks at
                // population 2 cost 120 gold. Dialog 11 deducts this on answer 123.
                int rushCost = Math.abs(selectedSite.trainingTime) * GameData.unitTypes[selectedSite.trainingType][6] << 1;
                if (BattleController.goldStock[selectedSite.owner] >= rushCost) {
                    GameState.showMessage((byte) 11,
                        new byte[] {2, selectedSite.trainingType}, (short) 244,
                        new Object[] {new Integer(rushCost)}, new short[] {
                            (short) 123, (short) 132
                        }, (short) (96 + selectedSite.trainingType),
                            GameData.playerStats[selectedSite.owner][16]);
                } else {
                    showCostMessage((byte) 2, selectedSite.trainingType, rushCost - BattleController.goldStock[selectedSite.owner], 0,
                            (short) (96 + selectedSite.trainingType), selectedSite.owner);
                }
                return true;
            case 333:
                byte builtType;
                // With positive progress the tile itself is being built. With negative progress
                // the target is the type it upgrades into.
                if (selectedSite.buildProgress > 0) {
                    builtType = selectedSite.tiles[selCol][selRow];
                } else {
                    builtType = buildingTypes[selectedSite.tiles[selCol][selRow]][1];
                }
                int ironCost;
                // The price is the remaining progress times the target's column 5. For example, 40
                // left on a type whose column 5 is 10 costs 400 iron, while a progress of ±1 is
                // free. Dialog 13 pays the price and leaves one step.
                if (Math.abs(selectedSite.buildProgress) == 1) {
                    ironCost = 0;
                } else {
                    ironCost = Math.abs(selectedSite.buildProgress) * buildingTypes[builtType][5];
                }
                // The player must hold strictly more iron than the price; otherwise the shortfall
                // message appears.
                if (ironStock[selectedSite.owner] > ironCost) {
                    GameState.showMessage((byte) 13,
                        new byte[] {1, builtType}, (short) 243,
                        new Object[] {new Integer(ironCost)}, new short[] {
                            (short) 123, (short) 132
                        }, (short) (133 + builtType),
                            GameData.playerStats[selectedSite.owner][16]);
                }
                else {
                    showCostMessage((byte) 1, builtType, 0, ironCost - ironStock[selectedSite.owner], (short) (133 + builtType),
                            selectedSite.owner);
                }
                return true;
            case 334:
                // The site name may be up to 30 characters, capped further so that the typed line
                // fits the dialog's content width.
                GameState.showTextInput((byte) 51,
                    new byte[] {1, selectedSite.tiles[selCol][selRow]},
                    new short[] {
                        (short) 121, (short) 126
                    }, (short) 334,
                    Util.joinText(selectedSite.name), 30, true,
                        true);
                OptionMenu.maxInputLength = Math.min(OptionMenu.maxInputLength,
                        (OptionMenu.listW - GameConstants.smallSize) / GameConstants.smallSize);
                return true;
            case 335:
                // Both inputs start empty and accept up to 10 characters. handleChoice cases 26
                // and 25 read the answer as an integer.
                GameState.showTextInput((byte) 26, new byte[] {1, selectedSite.tiles[selCol][selRow]},
                    new short[] {121, 126}, (short) 335, "", 10, false, true);
                return true;
            case 336:
                GameState.showTextInput((byte) 25, new byte[] {1, selectedSite.tiles[selCol][selRow]},
                    new short[] {121, 126}, (short) 336, "", 10, false, true);
                return true;
        }
        return false;
    }

    /**
     * Called once per frame. It opens a pending rename, advances the minimap and large-screen
     * panel timers, and eases the cursor toward its target. On the frame the cursor arrives, it
     * sets the tooltip and, for tile nodes, the tile cursor position.
     */
    static void update() {
        // Opens the same rename input as command 334, with the same length cap.
        if (pendingRename) {
            GameState.showTextInput((byte) 51, new byte[] {1, selectedSite.tiles[selCol][selRow]}, new short[] {121, 126},
                    (short) 334, Util.joinText(selectedSite.name), 30, true, true);
            OptionMenu.maxInputLength = Math.min(OptionMenu.maxInputLength,
                    (OptionMenu.listW - GameConstants.smallSize) / GameConstants.smallSize);
            pendingRename = false;
        }
        frameCounter++;
        // The panel waits 20 updates, then slides left 4 pixels per update until it is fully
        // hidden.
        if (frameCounter > 20 && slideOffset > -BattleController.minimapWidth) {
            slideOffset -= 4;
        }
        if (GameState.largeScreenMode) {
            panelTimer++;
            if (panelTimer > 20 && panelY < screenHeight) {
                panelY += 4;
            }
        }
        // While the cursor is at rest, only the ticker advances.
        if (targetX == curX && targetY == curY) {
            updateScrollState();
            return;
        }
        // Each step covers half the remaining distance with an arithmetic shift, and a final
        // single pixel is taken whole. From 0 to 20 the cursor visits 10, 15, 17, 18, 19 and 20.
        // From 20 to 0 it visits 10, 5, 2, 1 and 0, because the shift rounds negative halves down.
        curX += Math.abs(targetX - curX) == 1 ? targetX - curX : targetX - curX >> 1;
        curY += Math.abs(targetY - curY) == 1 ? targetY - curY : targetY - curY >> 1;
        // The arrival work runs once, on the frame both axes land.
        if (targetX != curX || targetY != curY) {
            return;
        }
        // Sets the node's default tooltip, which the cases below may replace or clear.
        Cursor.setTooltip(Util.getText((short) nodePos[nodeIndex][10]));
        switch (nodeIndex) {
            case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                selCol = GameData.directionOffsets[0][nodeIndex] + 1;
                selRow = GameData.directionOffsets[1][nodeIndex] + 1;
                tileType = selectedSite.tiles[selCol][selRow];
                // The map cell of the tile, wrapped at the grid edges. The site sits at the middle
                // of its 3 by 3 tiles.
                short cellX = BattleController.wrapIndex(selectedSite.cellX - 1 + selCol, BattleController.gridCols);
                short cellY = BattleController.wrapIndex(selectedSite.cellY - 1 + selRow, BattleController.gridRows);
                terrainType = BattleController.cellTerrain[cellX][cellY];
                byte kind;
                if (tileType >= 0) {
                    kind = buildingTypes[tileType][4];
                } else {
                    kind = 0;
                }
                if (tileType > -1) {
                    // For a built tile the ticker shows the name, the yield, column 9 in brackets,
                    // text 532, and the terrain's bonuses for the first three icons. Kinds 0 to 2
                    // multiply the base yield by the terrain bonus, so type 16 (yield 8, kind 2)
                    // on a bonus of 2 shows "{+16". Kind 5 adds "%".
                    String yieldText = (kind != -1) ? iconChars[kind] + "+" +
                          ((kind < 3) ? String.valueOf(buildingTypes[tileType][0] * GameData.tileStats[terrainType][2 + kind])
                                  : String.valueOf(buildingTypes[tileType][0] + ((kind == 5) ? "%" : ""))) : "";
                    setTooltip(Util.toChars(Util.getString((short) (133 + tileType)) + ": " + yieldText + " (" + iconChars[2] + "-"
                          + buildingTypes[tileType][9] + ") " + Util.getString((short) 532) + iconChars[0]
                            + "+" + GameData.tileStats[terrainType][2] + " " + iconChars[1] + "+"
                                + GameData.tileStats[terrainType][3] + " " + iconChars[2] + "+"
                                + GameData.tileStats[terrainType][4]));
                } else {
                    // An empty cell shows text 531 filled with the three terrain bonuses.
                    setTooltip(Util.formatText((short) 531,
                                new Object[]{new Integer(GameData.tileStats[terrainType][2]),
                                new Integer(GameData.tileStats[terrainType][3]),
                                new Integer(GameData.tileStats[terrainType][4])}));
                }
                break;
            // The centre breaks out of the switch to compute its tile cursor and check the
            // population warning below. The non-tile nodes return early instead.
            case 8:
                break;
            case 10:
                if (selectedSite.trainingType != -1) {
                    // Shows the remaining training time divided by the site's health (at least 1),
                    // so 50 ticks at health 4 show 12.
                    int turnsLeft = selectedSite.trainingTime / Math.max(1, selectedSite.health);
                    setTooltip(Util.formatText((short) 533, new Object[]{ new Integer(turnsLeft)}));
                }
                return;
            case 11:
                // The population warning appears when attribute 0 exceeds health by more than 2.
                // paintTown uses the same test to frame the population label in red.
                if (selectedSite.attributes[0] > selectedSite.health + 2) {
                    setTooltip(Util.getText((short) 528));
                }
                return;
            case 12:
                // Setting focusedUnit makes paintSelection draw the unit's enlarged icon.
                BattleController.focusedUnit = BattleController.getUnit(((Short) garrisonIds.elementAt(garrisonIndex)).shortValue());
                setTooltip(Util.getText((short) (96 + BattleController.focusedUnit.type)));
                return;
            case 13:
                if (researchKind[selectedSite.owner] != 0) {
                    // Remaining research is the tier target minus progress, divided by the owner's
                    // playerStats column 17 (at least 1). Tier 0 with a count of 2 needs 57, so
                    // with 27 done at rate 3 it shows 10.
                    int ticksLeft = (tierSizes[GameData.playerLevels[selectedSite.owner]] * (MenuHelper.techCounts[selectedSite.owner] + 1))
                            - BattleController.researchProgress[selectedSite.owner];
                    ticksLeft /= Math.max(1, GameData.playerStats[selectedSite.owner][17]);
                    setTooltip(Util.formatText((short) 534, new Object[]{
                        new Short((short) (researchKind[selectedSite.owner] == 1
                                ? 96 + BattleController.researchTarget[selectedSite.owner]
                                : 133 + BattleController.researchTarget[selectedSite.owner])),
                        new Integer(ticksLeft)}));
                } else {
                    // Clearing tooltipText hides the tooltip for node 13 when nothing is being
                    // researched.
                    tooltipText = null;
                }
                return;
            default:
                return;
        }
        selCol = GameData.directionOffsets[0][nodeIndex] + 1;
        selRow = GameData.directionOffsets[1][nodeIndex] + 1;
        // directionOf turns the cell offset back into a direction. stepOffsets times a quarter of
        // tileWidth + 2 then places the tile cursor around the board origin.
        byte dir = GameData.directionOf(selCol - 1, selRow - 1);
        cellCursorX = BattleController.originX + BattleController.tileWidth + 2
            + (GameData.stepOffsets[0][dir] * (BattleController.tileWidth + 2) >> 2);
        int baseY = BattleController.originY - BattleController.unitOffsetY
            + BattleController.tileHeight;
        cellCursorY = baseY
            + (GameData.stepOffsets[1][dir]
                * (BattleController.tileWidth + 2) >> 2);
        if (nodeIndex == 8 && selectedSite.attributes[0] > selectedSite.health + 2) {
            setTooltip(Util.getText((short) 528));
        }
    }

    /**
     * Draws the soft keys unless large-screen mode has slid its panel off the bottom, in which
     * case it registers touch area 5 instead.
     */
    private static void paintHeader(Graphics g) {
        if (!GameState.largeScreenMode || panelY < screenHeight) {
            GameState.paintSoftKeys(g, true);
            return;
        }
        final int longTenth = Math.max(GameState.displayWidth, GameState.displayHeight) / 10;
        final int shortTenth = Math.min(GameState.displayWidth, GameState.displayHeight) / 10;
        // The touch area is one tenth of the shorter display side tall, at the screen bottom. It
        // is five tenths of the longer side wide and starts two tenths left of the centre.
        PuzzleScreen.setTouchArea(5, (screenWidth >> 1) - (longTenth << 1), screenHeight - shortTenth,
                longTenth * 5, shortTenth);
    }

    /**
     * Maps a row of the build list (menu 7) back to a building type by re-running the listing test
     * of command 329 in the same order. A type with a kind opens confirm dialog 10 showing the
     * terrain-scaled yield, while a type without a kind, such as 24, is placed at once. Returns
     * true when a dialog is showing or placement failed.
     */
    private static boolean matchTileChoice(Object cmd, int cellX, int cellY) {
        int row = 0;
        for (int b = 0; b < buildingFlags.length; b++) {
            if (b != 25 && (GameData.canBuild(selectedSite, b) || buildingTypes[b][10] > 1)
                    && Util.hasFlag(buildingFlags[b], BattleController.currentPlayer)
                    && b != restrictSites[selectedSite.owner][0] && b != restrictSites[selectedSite.owner][1]
                    && buildingTypes[b][2] == b
                    && ((selCol != 1 || selRow != 1) && buildingTypes[b][4] != 5
                        || selCol == 1 && selRow == 1 && buildingTypes[b][4] == 5)
                    && (BattleController.isLandCell(cellX, cellY) && b != 20
                        || !BattleController.isLandCell(cellX, cellY) && b == 20)) {
                if (cmd.equals(String.valueOf(row))) {
                    if (buildingTypes[b][4] != -1) {
                        pendingTile = (byte) b;
                        int kind = buildingTypes[b][4];
                        byte terrain = BattleController.cellTerrain[cellX][cellY];
                        byte baseYield = buildingTypes[b][0];
                        int shownYield;
                        if (kind >= 0 && kind <= 2) {
                            shownYield = baseYield * GameData.tileStats[terrain][2 + kind];
                        } else {
                            shownYield = baseYield;
                        }
                        GameState.showMessage((byte) 10, new byte[] {
                            1, pendingTile
                        }, (short) 275, new Object[] {
                            new Short((short) (pendingTile + 133)), shownYield + iconChars[kind],
                                    Util.getText((short) (276 + kind)),
                                    new Integer(buildingTypes[pendingTile][3] * 10),
                                        new Integer(buildingTypes[pendingTile][6] * 10)},
                                new short[] {
                                    123, 132
                                }, (short) (133 + pendingTile),
                                    GameData.playerStats[selectedSite.owner][16]);
                        return true;
                    } else {
                        return !tryPlaceTile(selectedSite, (byte) b, selCol, selRow, true);
                    }
                }
                ++row;
            }
        }
        return false;
    }

    /**
     * Draws the node-specific highlight over the cached town image: the tile cursor on nodes 0 to
     * 7, the strip of homed units on node 10, and the enlarged focused unit on node 12.
     */
    private static void paintSelection(Graphics g) {
        // 65793 is 0x010101, so the product is a grey whose brightness follows the distance of
        // highlightPhase from 12. Phase 0 gives 12 * 2 * 9 = 216 on each channel.
        g.setColor(65793 * (Math.abs(12 - GameState.highlightPhase) << 1) * 9);
        switch (nodeIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                BattleController.drawCursor(g, cellCursorX, cellCursorY);
                // The colour alternates between white and black with the blink frame.
                g.setColor(BattleController.blinkFrame() > 2 ? 16777215 : 0);
                g.drawRect(highlightX, highlightY, 0, 0);
                break;
            default:
                break;
            case 10:
                if (homedUnits.size() > 0) {
                    // The strip is at most four icons wide, and more units overlap. Six 16-pixel
                    // icons fit into 64 pixels with a spacing of (64 - 16) / 5 = 9.
                    int stripWidth = Math.min(4 * BattleController.iconWidth, homedUnits.size() * BattleController.iconWidth);
                    // The strip is centred above the cursor, two icon heights up, but never closer
                    // than 5 pixels to the left edge.
                    int stripX = Math.max(5, curX - (BattleController.iconWidth >> 1) - (stripWidth >> 1));
                    int stripY = curY - 2 * BattleController.iconHeight;
                    Util.drawBox(g, stripX, stripY, stripWidth, BattleController.iconHeight, false, 0x666666);
                    int spacing = 0;
                    if (homedUnits.size() == 0) {
                        spacing = 0;
                    } else if (homedUnits.size() == 1) {
                        spacing = BattleController.iconWidth;
                    } else {
                        spacing = (stripWidth - BattleController.iconWidth) / (homedUnits.size() - 1);
                    }
                    int i = 0;
                    for (int n = homedUnits.size(); i < n; i++) {
                        Unit unit = BattleController.getUnit(((Short) homedUnits.elementAt(i)).shortValue());
                        BattleController.drawUnit(g, unit, stripX + i * spacing, stripY, false, false, false);
                        // Each icon is labelled with its unit type's population.
                        String label = iconChars[4] + String.valueOf(GameData.unitTypes[unit.type][6]);
                        Util.drawText(g, label, i * spacing + stripX + 1, stripY + BattleController.iconHeight - Util.charHeight - 1);
                    }

                }
                break;
            case 12:
                if (BattleController.focusedUnit != null) {
                    // The focused unit is drawn in a box centred horizontally on the cursor, one
                    // and a half icon heights above it.
                    Util.drawBox(g, curX - (BattleController.iconWidth >> 1), curY
                        - BattleController.iconHeight - (BattleController.iconHeight >> 1),
                        BattleController.iconWidth, BattleController.iconHeight, false, 0x666666);
                    BattleController.drawUnit(g, BattleController.focusedUnit, curX
                        - (BattleController.iconWidth >> 1),
                        curY - BattleController.iconHeight - (BattleController.iconHeight >> 1), true,
                            true, false);
                }
                break;
        }
    }

    /**
     * Handles the result of whichever dialog this screen opened, selected by OptionMenu.menuId.
     * It returns true when a follow-up dialog is now showing or a build attempt failed.
     */
    public static boolean handleChoice() {
        GameState.idleTimer = 999999;
        needsRedraw = true;
        // A null result means the dialog was dismissed without an answer.
        if (OptionMenu.result == null) {
            return false;
        }
        Object answer = OptionMenu.result;
        // The map cell of the selected tile, wrapped at the grid edges, for the commands that
        // depend on terrain.
        int cellX = BattleController.wrapIndex(selCol + selectedSite.cellX - 1, BattleController.gridCols);
        int cellY = BattleController.wrapIndex(selRow + selectedSite.cellY - 1, BattleController.gridRows);
        switch (OptionMenu.menuId) {

            case 1:
                return handleUnitCommand(answer);
            case 5:
                // Rows are recounted with the same tests and order as showResearchMenu, and the
                // answer is compared with the row index as a string. If no row matches, research
                // is cleared: kind 0 and target -1.
                int researchRow = 0;
                byte player = BattleController.currentPlayer;
                for (int b = 0; b < GameData.unitTypes.length; b++) {
                    if (restrictUnits[BattleController.currentPlayer][0] != b && restrictUnits[BattleController.currentPlayer][1] != b &&
                            Util.hasFlag(unitFlags[GameData.unitTypes[b][7]], player) &&
                            Util.hasFlag(buildingFlags[GameData.unitTypes[b][8]], player) && !Util.hasFlag(unitFlags[b], player)) {
                        if (answer.equals(String.valueOf(researchRow))) {
                            if (BattleController.researchTarget[player] != b || researchKind[player] != 1) {
                                BattleController.researchTarget[player] = (byte) b;
                            }
                            researchKind[player] = 1;
                            return false;
                        }
                        researchRow++;
                    }
                }
                for (int b = 0; b < buildingTypes.length; b++) {
                    if (restrictSites[BattleController.currentPlayer][0] != b && restrictSites[BattleController.currentPlayer][1] != b &&
                            Util.hasFlag(unitFlags[buildingTypes[b][7]], player) &&
                            Util.hasFlag(buildingFlags[buildingTypes[b][8]], player) && !Util.hasFlag(buildingFlags[b], player)) {
                        if (answer.equals(String.valueOf(researchRow))) {
                            if (BattleController.researchTarget[player] != b || researchKind[player] != 2) {
                                BattleController.researchTarget[player] = (byte) b;
                            }
                            researchKind[player] = 2;
                            return false;
                        }
                        researchRow++;
                    }
                }
                researchKind[player] = 0;
                BattleController.researchTarget[player] = -1;
                break;
            case 6:
                return handleTileCommand(answer, cellX, cellY);
            case 7:
                return matchTileChoice(answer, cellX, cellY);
            case 8:
                // The training list is recounted with the same filter as command 330, highest type
                // first. A failed start returns true, since startTraining shows the shortfall to
                // the local player.
                boolean onBase = false;
                if (selectedSite.buildingCounts[20] > 0) {
                    onBase = true;
                    if (selectedSite.buildProgress > 0) {
                        onBase = selectedSite.tiles[selectedSite.buildCol][selectedSite.buildRow] == 20 ? false : true;
                    }
                }
                int trainRow = 0;
                for (int type = unitFlags.length - 1; type >= 0; type--) {
                    if (Util.hasFlag(unitFlags[type], BattleController.currentPlayer)
                            && (!Util.hasFlag(unitFlags[GameData.unitTypes[type][9]], BattleController.currentPlayer) || GameData.unitTypes[type][9] == type)
                            && (GameData.unitTypes[type][3] != 0 || onBase && GameData.unitTypes[type][3] == 0)
                            && type != restrictUnits[selectedSite.owner][0] && type != restrictUnits[selectedSite.owner][1]
                            && (type != 24 || GameData.unitCounts[24] <= 0 && GameData.playerStats[selectedSite.owner][16] != 0)) {
                        if (answer.equals(String.valueOf(trainRow))) {
                            return !startTraining(selectedSite, (byte) type, (byte) 1, false);
                        }
                        trainRow++;
                    }
                }
                break;
            case 9:
                // 123 is the confirming soft key that the dialogs here offer alongside 132.
                if (answer.equals(String.valueOf(123))) {
                    Placement.demolish(selectedSite, selCol, selRow, true);
                    GameData.updateSite(selectedSite);
                    return false;
                }
                break;
            case 10:
                if (answer.equals(String.valueOf(123))) {
                    return !tryPlaceTile(selectedSite, pendingTile, selCol, selRow, true);
                }
                break;
            case 11:
                if (answer.equals(String.valueOf(123))) {
                    // Pays the price that command 332 quoted and finishes the training time.
                    BattleController.goldStock[selectedSite.owner] -= Math.abs(selectedSite.trainingTime)
                            * GameData.unitTypes[selectedSite.trainingType][6] << 1;
                    selectedSite.trainingTime = 0;
                }
                break;
            case 12:
                if (answer.equals(String.valueOf(123))) {
                    GameData.disbandUnit(BattleController.getUnit(selectedId));
                    garrisonIndex = 0;
                    // Repainting rebuilds garrisonIds from the garrison so the size check below sees
                    // the disbanded unit gone.
                    paintTown(Util.backGraphics);
                    // The cursor goes to the garrison strip if units remain, and to the training
                    // slot otherwise.
                    if (garrisonIds.size() > 0) {
                        nodeIndex = 12;
                    } else {
                        nodeIndex = 10;
                    }
                    targetX = anchorX = nodePos[nodeIndex][0];
                    targetY = anchorY = nodePos[nodeIndex][1];
                    BattleController.focusedUnit = null;
                    GameData.updateSite(selectedSite);
                }
                break;
            case 25:
                // Buying turns gold into iron at 2 gold each, limited by half the gold held. With
                // 101 gold, a request for 80 buys 50 iron for 100 gold. An empty answer changes
                // nothing.
                String buyText = (String) answer;
                if (buyText.length() > 0) {
                    int count = Math.min(Integer.valueOf(buyText).intValue(),
                            BattleController.goldStock[BattleController.currentPlayer] >> 1);
                    ironStock[BattleController.currentPlayer] += count;
                    BattleController.goldStock[BattleController.currentPlayer] -= count << 1;
                }
                break;
            case 26:
                // Selling is limited to the iron held and pays half a gold per iron, rounded down,
                // so selling 7 gives 3.
                String sellText = (String) answer;
                if (sellText.length() > 0) {
                    int count = Math.min(Integer.valueOf(sellText).intValue(), ironStock[BattleController.currentPlayer]);
                    ironStock[BattleController.currentPlayer] -= count;
                    BattleController.goldStock[BattleController.currentPlayer] += count >> 1;
                }
                break;
            case 34:
                if (answer.equals(String.valueOf(123))) {
                    // Returns true for any upgradeUnit result other than 3.
                    return Placement.upgradeUnit(
                            BattleController.getUnit(selectedId),
                            (Vector) BattleController.playerUnits.get(BattleController.playerKeys[BattleController.currentPlayer]),
                            false) != 3;
                }
                break;
            case 13:
                if (answer.equals(String.valueOf(123))) {
                    // Uses the same target and price as command 333. Afterwards progress keeps its
                    // sign at magnitude 1, so a build stays a build and an upgrade stays an
                    // upgrade.
                    byte tile = (selectedSite.buildProgress > 0) ? selectedSite.tiles[selCol][selRow]
                            : buildingTypes[selectedSite.tiles[selCol][selRow]][1];
                    int cost;

                    if (Math.abs(selectedSite.buildProgress) == 1) {
                        cost = 0;
                    } else {
                        cost = Math.abs(selectedSite.buildProgress) * buildingTypes[tile][5];
                    }
                    ironStock[selectedSite.owner] -= cost;
                    selectedSite.buildProgress = selectedSite.buildProgress > 0 ? (short) 1 : (short) -1;
                }
                break;
            case 51:
                String newName = (String) answer;
                // An empty name keeps the old one.
                if (newName.length() > 0) {
                    selectedSite.name = Util.toChars(newName);
                }
                targetX = anchorX = nodePos[nodeIndex][0];
                targetY = anchorY = nodePos[nodeIndex][1];
                break;
            case 62:
                BattleController.applyGovernorOptions(BattleController.getUnit(selectedId));
                return false;
        }
        return false;
    }

    /**
     * Builds menu 1 for the garrison unit selectedId, titled with the unit's name and icon, adding
     * each command only where it applies. Type 24 gets no order or reordering commands. 318 needs
     * a distinct upgrade type available to the owner and an order other than 33. 300 needs a type
     * other than 0 with no cargo. 322 appears when the item at the unit's cell differs from its
     * homeId.
     */
    private static void showUnitMenu() {
        Unit unit = BattleController.getUnit(selectedId);
        if (unit == null) {
            return;
        }
        // Twenty slots are more than the checks below can add.
        short[] menu = new short[20];
        byte idx = 0;
        if (unit.type != 24) {
            if (unit.order == 1) {
                menu[idx++] = 319;
            } else {
                menu[idx++] = 337;
            }
        }
        if (unit.order != 33 && GameData.unitTypes[unit.type][9] != unit.type && Util.hasFlag(
                unitFlags[GameData.unitTypes[unit.type][9]], unit.owner)) {
            menu[idx++] = 318;
        }
        menu[idx++] = 299;
        if (unit.type == 24) {
            menu[idx++] = 310;
        }
        if (unit.type != 0) {
            if (unit.cargo == null || unit.cargo.size() <= 0) {
                menu[idx++] = 300;
            }
        }
        if (BattleController.cellItems[unit.posX][unit.posY] != unit.homeId) {
            menu[idx++] = 322;
        }
        if (
            selectedSite.garrison.size() > 1 && unit.type != 24) {
            // Command 323 appears unless the unit is last in the garrison, and 324 unless it is
            // first.
            if (selectedSite.garrison.indexOf(new Short(unit.id)) < selectedSite.garrison.size()
                    - 1) {
                menu[idx++] = 323;
            }
            if (selectedSite.garrison.indexOf(new Short(unit.id)) > 0) {
                menu[idx++] = 324;
            }
        }
        short[] commands = new short[idx];
        System.arraycopy(menu, 0, commands, 0, idx);
        short[] title = Util.getText((short) (96 + unit.type));
        GameState.showMenu((byte) 1, new byte[] {2, unit.type}, commands, title, new short[]{121, 122},
                GameData.playerStats[unit.owner][16]);
    }

    /**
     * Renders the cached town image: the board, the frame, the bar and name of a running
     * construction, the stock bar, the population label, the stat columns and the garrison panel.
     * It also places nodes 9, 11, 14, 15 and 16, and through paintPanel nodes 10, 12 and 13.
     */
    private static void paintTown(Graphics g) {
        int x;
        int y;
        // focusedUnit is cleared on every repaint, and update sets it again when the cursor lands
        // on node 12.
        BattleController.focusedUnit = null;
        // the buffer keeps the clip of whatever was drawn into it last, a dialog's for instance
        g.setClip(0, 0, screenWidth, screenHeight);
        BattleController.drawBoard(g, true, 0);
        Util.drawFrame(Util.backGraphics, GameConstants.spriteFrames[15][2], GameConstants.spriteFrames[14][3], screenWidth - (GameConstants.spriteFrames[15][2] << 1),
                screenHeight - (GameConstants.spriteFrames[14][3] << 1), GameData.playerStats[selectedSite.owner][16],
                        -2, true);
        // Shown only while a tile is being built or upgraded.
        if (selectedSite.buildCol != -1 && selectedSite.buildRow != -1
                && selectedSite.tiles[selectedSite.buildCol][selectedSite.buildRow] > -1 && selectedSite.buildProgress != 0) {
            byte[] structType = buildingTypes[selectedSite.tiles[selectedSite.buildCol][selectedSite.buildRow]];
            byte dir = GameData.directionOf(selectedSite.buildCol - 1, selectedSite.buildRow - 1);
            x = centerX + (GameData.stepOffsets[0][dir] * (BattleController.tileWidth + 2) >> 2) - (GameConstants.spriteFrames[1][2] >> 1);
            y = centerY
                    + (GameData.stepOffsets[1][dir] * BattleController.tileHeight >> 1)
                    - (GameConstants.spriteFrames[1][3] >> 1);
            // Percent done is 100 minus the remaining share of the full time. The full time comes
            // from the tile's own column 5 for a build and from its upgrade target's for an
            // upgrade. Type 0 needs 75, so 30 left shows 60.
            drawBar(g, x, y, GameConstants.spriteFrames[1][2], 100 - Math.abs(selectedSite.buildProgress) * 100
                    / (((selectedSite.buildProgress > 0) ? structType[5] : buildingTypes[structType[1]][5]) * 15),
                    GameData.playerStats[selectedSite.owner][16], true);
            byte typeId = selectedSite.buildProgress > 0 ? selectedSite.tiles[selectedSite.buildCol][selectedSite.buildRow] : structType[1];
            String nameStr = Util.getString((short) (133 + typeId));
            // The name is shifted left by half its excess width over a tile and drawn 4 pixels
            // lower.
            x -= (nameStr.length() * Util.charWidth - BattleController.tileWidth >> 1);
            y += 4;
            Util.drawText(g, nameStr, x, y);
        }

        BattleController.drawStockBar(Util.backGraphics, selectedSite.owner, 0, 0);
        // The population label shows the site's health after iconChars[4].
        String popText = iconChars[4] + String.valueOf(selectedSite.health);
        int popWidth = popText.length() * Util.charWidth;
        int statWidth = Util.charWidth + 3 + 4 + (Util.charWidth << 2);
        // sideGap is half the space left of the label after one stat column. The right column
        // (attributes 1 and 2) starts past the label plus that gap, kept on screen, and the left
        // column (attributes 0 and 5) starts at the gap. Both are raised by an eighth of the
        // screen height.
        int sideGap = centerX - (popWidth + 4 >> 1) - statWidth >> 1;
        int lift = screenHeight >> 3;
        x = Math.min(centerX + (popWidth + 4 >> 1) + sideGap, screenWidth - statWidth - 1);
        y = Math.max(centerY - 64, 1) - lift;
        drawOptionRows(g, new int[]{1, 2}, x, y);
        x = Math.max(sideGap, 1);
        y = Math.max(centerY - 64, 1) - lift;
        drawOptionRows(g, new int[]{0, 5}, x, y);
        int labelY = Math.max(centerY - BattleController.tileHeight * 3 - Util.charHeight, 5);
        Util.drawFrame(g, centerX - (popWidth >> 1) - 2, labelY - 1 - lift, popWidth + 4, Util.charHeight + 2,
                GameData.playerStats[selectedSite.owner][16],
                (selectedSite.attributes[0] > selectedSite.health + 2) ? 0xFF0000 : -1, false);
        Util.drawText(g, popText, centerX - (popWidth >> 1), labelY - lift);
        // Node 11 keeps its x at centerX and moves up to the label. On large screens its bounds
        // grow 20 pixels on each side.
        nodePos[11][1] = centerY - BattleController.tileHeight * 3 - 3 - lift;
        nodeBounds[11] = new int[]{centerX - (popWidth >> 1) - 2, labelY - 1 - lift, popWidth + 4, Util.charHeight + 2};
        if (GameState.largeScreenMode) {
            nodeBounds[11][0] -= 20;
            nodeBounds[11][1] -= 20;
            nodeBounds[11][2] += 40;
            nodeBounds[11][3] += 40;
        }
        paintPanel(g);
    }

    private static void paintPanel(Graphics g) {
        // Both lists are rebuilt on every repaint. handleAction and update index garrisonIds by
        // garrisonIndex, so they rely on paintTown having run since the garrison last changed.
        garrisonIds = new Vector();
        homedUnits = new Vector();
        // Units are found through the owner's list in playerUnits and then objectsById. A missing
        // list leaves homedUnits empty.
        Vector teamUnits = (Vector) BattleController.playerUnits.get(BattleController.playerKeys[selectedSite.owner]);
        if (teamUnits != null) {
            int i = 0;
            for (int n = teamUnits.size(); i < n; i++) {
                Unit unit = (Unit) BattleController.objectsById.get(teamUnits.elementAt(i));
                if (unit.homeId == selectedSite.id) {
                    homedUnits.addElement(new Short(unit.id));
                }
            }

        }
        // garrisonIds becomes the site's own garrison Vector, not a copy, so the reordering in
        // commands 323 and 324 edits the garrison itself. The Vector created at the top of this
        // method is discarded.
        garrisonIds = selectedSite.garrison;
        // The panel is two slot widths of sprite frame 2, plus one icon per garrison unit, plus
        // the frame edges, capped at screenWidth - 4. The icon strip gets whatever is left after
        // the slots and edges.
        int panelWidth = Math.min(GameConstants.spriteFrames[2][2] * 2 + garrisonIds.size()
                * BattleController.iconWidth + GameConstants.spriteFrames[15][2] * 2, screenWidth -
                        4);
        int stripWidth = panelWidth - GameConstants.spriteFrames[2][2] * 2 - GameConstants.spriteFrames[15][2] * 2;
        short panelHeight = BattleController.iconHeight;
        int x = centerX - (panelWidth >> 1);
        // The panel is centred vertically between the bottom of the tile diamond and the screen
        // bottom, but kept above the bottom frame.
        int y = Math.min(centerY + BattleController.tileHeight
                + (BattleController.tileHeight >> 1)
                + (screenHeight - (centerY + BattleController.tileHeight
                + (BattleController.tileHeight >> 1)) >> 1) - (panelHeight >> 1), screenHeight
                        - panelHeight - GameConstants.spriteFrames[14][3]);
        int stripX = x + BattleController.iconWidth + GameConstants.spriteFrames[15][2];
        Util.drawFrame(g, x, y, panelWidth, panelHeight, GameData.playerStats[selectedSite.owner][16], -1, true);
        Util.drawFrame(g, stripX, y, stripWidth, panelHeight, GameData.playerStats[selectedSite.owner][16], -2, true);
        if (researchKind[selectedSite.owner] != 0) {
            // Percent of the research target reached, so 27 of 57 shows 47.
            int progress = (BattleController.researchProgress[selectedSite.owner] * 100)
                    / (tierSizes[GameData.playerLevels[selectedSite.owner]] * (MenuHelper.techCounts[selectedSite.owner] + 1));
            // Unit research draws from sprite group 2 and building research from group 1, centred
            // in the right-hand slot.
            short researchW = GameConstants.spriteFrames[researchKind[selectedSite.owner] == 1 ? 2 : 1][2];
            short researchH = GameConstants.spriteFrames[researchKind[selectedSite.owner] == 1 ? 2 : 1][3];
            Util.drawSprite(g, researchKind[selectedSite.owner] == 1 ? 2 : 1,
                    BattleController.researchTarget[selectedSite.owner], x + panelWidth
                    - GameConstants.spriteFrames[2][2] + (GameConstants.spriteFrames[2][2] >> 1) - (researchW >> 1), (GameConstants.spriteFrames[2][3] >> 1)
                    + y - (researchH >> 1), (researchW - GameConstants.spriteFrames[2][2]) >> 1, (researchW - GameConstants.spriteFrames[2][2]) >> 1,
                            (researchH - GameConstants.spriteFrames[2][3]) >> 1, (researchH - GameConstants.spriteFrames[2][3]) >> 1);
            drawBar(g, x + panelWidth - GameConstants.spriteFrames[2][2], y + panelHeight - 1, GameConstants.spriteFrames[2][2],
                    progress, GameData.playerStats[selectedSite.owner][16], false);
        }
        // Node 13 is the centre of the research slot.
        nodePos[13][0] = x + panelWidth - (GameConstants.spriteFrames[2][2] >> 1);
        nodePos[13][1] = (panelHeight >> 1) + y;
        nodeBounds[13] = new int[]{x + panelWidth - GameConstants.spriteFrames[2][2], y, panelWidth, panelHeight};
        // An idle slot shows the used population. A training site shows the unit's sprite with a
        // progress bar instead.
        if (selectedSite.trainingType == -1) {
            Util.drawText(g, iconChars[4] + String.valueOf(Math.max(0, GameData.usedPopulation)),
                    (BattleController.iconWidth >> 1) + x - Util.charWidth
                    - (Util.charWidth >> 1), (panelHeight >> 1) + y - (Util.charHeight >> 1));
        } else {
            Util.drawSprite(g, 2, selectedSite.trainingType, x, y);

            // The divisor repeats the training time formula from startTraining, so population 2
            // gives 50 and 20 ticks left shows 60. Units with no population divide by 1.
            int remaining = 100 - selectedSite.trainingTime * 100 / (GameData.unitTypes[selectedSite.trainingType][6] == 0 ? 1
                    : ((selectedSite.trainingType == 1 ? 3 : 0) + GameData.unitTypes[selectedSite.trainingType][6])
                    * 25);
            drawBar(g, x, y + panelHeight - 1, BattleController.iconWidth, remaining, GameData.playerStats[selectedSite.owner][16], false);
        }
        // Node 10 is the centre of the training slot.
        nodePos[10][0] = (BattleController.iconWidth >> 1) + x;
        nodePos[10][1] = (panelHeight >> 1) + y;
        nodeBounds[10] = new int[]{x, y, BattleController.iconWidth, panelHeight};
        int spacing = 0;
        if (garrisonIds.size() == 0) {
            spacing = 0;
        } else if (garrisonIds.size() == 1) {
            spacing = BattleController.iconWidth;
        } else {
            // Icons are spread so the last one ends at the strip's right edge. iconSpacing saves this
            // spacing so handleAction can place the cursor on icon garrisonIndex.
            spacing = (stripWidth - BattleController.iconWidth) / (garrisonIds.size() - 1);
        }
        int size = garrisonIds.size();
        for (int i = 0; i < size; i++) {
            BattleController.drawUnit(g, BattleController.getUnit(((Short) garrisonIds.elementAt(i)).shortValue()), stripX
                    + i * spacing, y, false, false, false);
        }
        // Node 12 sits on the first icon, and handleAction offsets it by iconSpacing per icon. Its
        // bounds span size times the spacing.
        nodePos[12][0] = (BattleController.iconWidth >> 1) + stripX;
        nodePos[12][1] = (panelHeight >> 1) + y;
        iconSpacing = spacing;
        nodeBounds[12] = new int[]{stripX, y, spacing * size, panelHeight};
    }
}
