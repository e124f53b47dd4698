/*
 * Runs the game's canvas: paint draws whichever screen screenState selects, and the key and
 * pointer callbacks turn presses and taps into key codes for the rest of the game. The star map is
 * drawn here from an 8x8 grid of sectors. Each sector's stars are rebuilt from its seed by
 * generateSector just before drawSector or pickStar reads the shared stars array. Taps are matched
 * against the rectangles stored by setTouchArea and the layout helpers, and each hit is sent
 * through keyPressed. The sent codes are kept in pendingKeys so that pointerReleased can release
 * them. On the battle screen a drag scrolls the camera by whole tiles, and the release then picks
 * a tile unless the drag has already scrolled.
 */
package com.jalrorel.game.revival2;

import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

class PuzzleScreen extends GameCanvas {
    private static int softKeyWidth;
    public static PuzzleScreen instance;
    /**
     * Pulse phase for the cursor colour and the star map labels. keyPressed and drawSectorGrid
     * reset it to 0, and pickStar sets it to 12 when it selects. While it is below 12 the selected
     * sector's coordinates are drawn.
     */
    static byte highlightPhase;
    /**
     * Stamped by paint only while BattleController.duelAnimating is set.
     */
    public static long lastPaintTime;
    protected static boolean fullScreenMode;
    /**
     * Reset to 0 on every key press and release.
     */
    protected static int keyRepeatCount;
    protected static boolean stateFlag;
    protected static boolean keyDown;
    private static int softKeyHeight;
    /**
     * 0 means the zoom has settled. At any other value paintStarMap draws the sector directly at
     * zoomSize over the buffered image.
     */
    protected static int zoomStep;
    /**
     * Running total of star scores that generateSector adds to across every sector drawn,
     * including the 10000 bonus for an all-positive sector.
     */
    protected static int scoreSum;
    /**
     * Copy of scoreSum taken once drawSectorGrid has drawn all 64 sectors. It is shown in the
     * score banner.
     */
    protected static int mapScore;
    /**
     * Loaded once from text 382 and indexed by column to label the selected sector.
     */
    protected static String columnLetters;
    /**
     * Direction index set by setDirectionFromKey and reset by keyToCode. 8 means no direction.
     */
    protected static int direction;
    /**
     * When set, the next paint draws only the overlay bar and clears the flag.
     */
    protected static boolean overlayPending;
    /**
     * Set for the length of one screen paint, so a nested paint call draws nothing.
     */
    protected static boolean painting;
    /**
     * Chooses drawOverlay's bar layout: true for the bottom strip beside the minimap, false for a
     * centred bar.
     */
    protected static boolean bottomOverlay;
    protected static boolean paintBlocked;
    protected static GameImage splashImage;
    /**
     * The score banner shows only while this is from 2 to 11.
     */
    protected static long scoreBannerTime;
    /**
     * Five rows by starCount columns. Row 0 is x and row 1 is y, both in thousandths of the
     * sector's size. Row 2 is the star's id offset and row 3 its score.
     */
    protected static int[][] stars;
    /**
     * Indexed [column][row]. Adding a star's row-2 offset gives the star's id and its starScores
     * key.
     */
    protected static int[][] sectorSeeds;
    /**
     * Pixel size of one sector in grid view. The whole map is cellSize * 8 square.
     */
    protected static int cellSize;
    protected static int selectedColumn;
    protected static int selectedRow;
    protected static int starCount;
    /**
     * Drawn size of the sector. It equals cellSize in grid view and cellSize * 8 when fully
     * zoomed.
     */
    protected static int zoomSize;
    /**
     * Id of the chosen star, equal to its sector seed plus its row-2 offset.
     */
    protected static int selectedStar;
    /**
     * Star under the cursor in zoomed view, as returned by pickStar. It is 0 when no star is
     * within range.
     */
    protected static int hoveredStar;
    private static int dragLastX;
    private static int dragLastY;
    /**
     * Amount still to scroll, built up opposite to the finger's movement. Each whole tile step is
     * taken out of it.
     */
    private static int dragOffsetX;
    private static int dragOffsetY;

    // -1 paints nothing; 0 splash, 1 world, 2 menu, 3 list, 4 star map
    protected static byte screenState = 0;

    // Soft key constants
    protected static int leftSoftKey = -20;
    /**
     * Right soft key. keyToCode turns this code and its Alt twin into 14, and the left pair into
     * 13.
     */
    protected static int rightSoftKey = -21;
    protected static int leftSoftKeyAlt = -20;
    protected static int rightSoftKeyAlt = -21;
    /**
     * 999999 means no key. keyReleased records a release only when this holds some other value.
     */
    protected static int heldKey = 999999;
    protected static int releasedKey = 999999;
    /**
     * keyPressed appends each accepted key code here as an Integer.
     */
    protected static Vector keyQueue = new Vector();

    /**
     * Six sequences of seven digit key codes, matched one key at a time by trackCheatKey.
     */
    public static int[][] cheatCodes = {{52, 53, 54, 49, 50, 51, 52}, {52, 51, 50, 49, 54, 53, 52},
            {50, 52, 56, 50, 52, 53, 54}, {54, 55, 49, 50, 51, 52, 53}, {55, 52, 56, 49, 50, 51, 52},
            {53, 49, 54, 49, 55, 49, 56}};
    /**
     * Index of the next expected key in each sequence.
     */
    private static int[] cheatProgress = {0, 0, 0, 0, 0, 0};
    /**
     * Set when a sequence completes. Index 4 makes paint draw the red strip at the top of the
     * screen.
     */
    public static boolean[] cheatUnlocked = {false, false, false, false, false, false};

    /**
     * paintSplash acts only at -1, 1, 3 and 5, advancing it by one each time. At any other value
     * it draws nothing.
     */
    protected static byte splashStep = -2;
    /**
     * Starting size only. paintSplash replaces both values with the real canvas size.
     */
    protected static int screenWidth = 176;
    protected static int screenHeight = 208;
    /**
     * Its absolute value, capped at 12, selects rank text 472 to 484 in the score banner.
     */
    protected static byte rankLevel = 0;
    public static boolean sizeChanged = false;
    /**
     * Set by checkScreenSize when a portrait-only game is shown in landscape. paint then draws
     * only the warning.
     */
    private static boolean showRotationWarning = false;
    private static GameImage rotationWarningImage = null;
    /**
     * When true, paintStarMap redraws the back buffer before blitting it.
     */
    protected static boolean mapDirty = true;
    /**
     * Keyed by Integer star id (sector seed plus row-2 offset), with Short scores as values.
     */
    protected static final Hashtable starScores = new Hashtable();
    /**
     * Cached name of hoveredStar. paintStarMap rebuilds it only when the hovered id changes or the
     * label is empty.
     */
    protected static String hoverLabel = "";
    /**
     * Seventeen (dx, dy) pixel offsets, row 0 for x and row 1 for y. The first 13 cover a small
     * star. The last four, 3 px out on each axis, are added when zoomed.
     */
    protected static final byte[][] glowOffsets = new byte[][]{{0, 0, 1, -1, 0, 1, 1, -1, -1, 0, 2, 0, -2, 0, 3, 0, -3}, {0, -1, 0, 0, 1, -1, 1, -1, 1, -2, 0, 2, 0, -3, 0, 3, 0}};
    protected static int mapX = 5;
    protected static int mapY = 5;
    /**
     * Amount taken from each colour channel at the matching glowOffsets pixel. Entry 0 is 0, so
     * the centre pixel keeps full brightness.
     */
    protected static final short[] glowFalloff = new short[]{0, 105, 110, 115, 120, 125, 130, 135, 140, 155, 160, 165, 170, 185, 190, 195, 200};
    protected static boolean hideScoreBanner = false;
    protected static String playerName = "YourName";
    /**
     * Incremented for every positive scored star whenever generateSector runs with scoring.
     */
    protected static int positiveStarCount = 0;
    
    // Button bounds array
    private static int[][] bounds;
    
    // Key mapping array - maps button index to keycode
    private static final int[] areaKeyCodes;
    
    // Touch state
    private static boolean dragging;
    /**
     * Set once a drag has moved the camera. selectTileAt clears it on release, and until then
     * battle-screen presses are ignored.
     */
    private static boolean dragScrolled;
    
    // Direction to key mapping array
    private static int[] directionKeys;

    /**
     * Codes sent by the current tap, released in pointerReleased in the order they were added.
     */
    Vector pendingKeys = null;

    static {
        int[] dimensions = new int[]{15, 4};
        // Every area starts as an all-zero rectangle, so none can be hit until setTouchArea fills
        // it in.
        bounds = (int[][]) Array.newInstance(int.class, dimensions);
        // leftSoftKey and rightSoftKey are declared above this block, so their values are already
        // set here. Moving the block above them would store zeros at indices 3 and 4.
        areaKeyCodes = new int[]{42, 35, 48, rightSoftKey, leftSoftKey, 53, 50, 56, 52, 54, 49, 51, 55, 57, 53};
        dragging = false;
        dragScrolled = false;
        directionKeys = new int[]{2, 3, 6, 9, 8, 7, 4, 1};
    }

    /**
     * Sets the shared instance. The soft-key hit boxes are made 1.5 lines tall and six characters
     * wide, so Util's font metrics must be ready before construction.
     */
    PuzzleScreen() {
        instance = this;
        this.pendingKeys = new Vector();
        softKeyHeight = Util.lineHeight + (Util.lineHeight >> 1);
        softKeyWidth = Util.charWidth * 6;
    }

    /**
     * 65793 has a 1 in each of the three colour bytes, so one grey level fills all three channels.
     * Phase 0 gives 12 * 2 * 9 = 216 in each channel, and phase 12 gives black.
     */
    public static int cursorColor() {
        return 65793 * (Math.abs(12 - highlightPhase) << 1) * 9;
    }

    static void resetTouchAreas() {
        int[] dimensions = new int[]{15, 4};
        // Replacing the array clears all 15 areas at once.
        bounds = (int[][]) Array.newInstance(int.class, dimensions);
    }

    // Maps a signed offset to one of eight directions, 0 = up, counted clockwise
    private static int directionOf(int dx, int dy) {
        // Only the signs of dx and dy matter. (0, 0) matches no branch and returns -1, which
        // callers treat as no direction.
        int result = -1;
        if (dy == 0 && dx < 0) {
            result = 6;
        } else if (dy == 0 && dx > 0) {
            result = 2;
        } else if (dy < 0 && dx == 0) {
            result = 0;
        } else if (dy > 0 && dx == 0) {
            result = 4;
        } else if (dy < 0 && dx < 0) {
            result = 7;
        } else if (dy < 0 && dx > 0) {
            result = 1;
        } else if (dy > 0 && dx < 0) {
            result = 5;
        } else if (dy > 0 && dx > 0) {
            result = 3;
        }
        return result;
    }

    /**
     * Finds the star nearest to (x, y) in the zoomed sector, using the larger of the two axis
     * distances. Only stars within 100 px on both axes count. With none in range it returns 0 and
     * changes nothing. When one is found it always moves the Cursor pointer and cursor onto
     * that star, even when select is false, so callers that only probe must save and restore them.
     */
    protected static int pickStar(int x, int y, boolean select) {
        int starId = 0;
        int bestDist = 1000;
        int bestScore = 0;
        int bestY = 0;
        int bestX = 0;
        int i = 0;
        while (i < starCount) {
            // Positions are thousandths of the full map size. With mapX 5, cellSize 20 and
            // stars[0][i] 500, starX = 5 + 160 * 500 / 1000 = 85.
            int starX = mapX + cellSize * 8 * stars[0][i] / 1000;
            int starY = mapY + cellSize * 8 * stars[1][i] / 1000;
            // Check if the star is close to x, y
            if (Math.abs(starX - x) < 100 && Math.abs(starY - y) < 100) {
                int dist = Math.max(Math.abs(starX - x), Math.abs(starY - y));
                if (bestDist > dist) {
                    bestDist = dist;
                    // Uses the same id formula as generateSector's starScores key and targetStar
                    // test.
                    starId = sectorSeeds[selectedColumn][selectedRow] + stars[2][i];
                    bestScore = stars[3][i];
                    bestY = starY;
                    bestX = starX;
                }
            }
            i++;
        }
        
        // Any star in range has a distance below 100, so a bestDist still at 1000 means nothing
        // was found.
        if (bestDist < 1000) {
            Cursor.curX = bestX;
            Cursor.targetX = bestX;
            Cursor.curY = bestY;
            Cursor.targetY = bestY;
            
            if (select) {
                selectedStar = starId;
                // Sets the battle parameters for this star id. gridCols and regionCount are read
                // back just below for the tooltip.
                BattleController.seedGameParams(selectedStar);
                
                // A positive score gets a "+" prefix. A negative one already carries its "-", and
                // a zero score adds no text, e.g. 450 becomes "+450".
                String prefix = "";
                if (bestScore != 0) {
                    if (bestScore > 0) {
                        prefix = "+";
                    }
                    prefix = prefix + String.valueOf(bestScore);
                }
                
                // Capped at 4, so the text id runs from 383 to 387. For example, gridCols 56 gives
                // (56 - 40) / 8 = 2, which is text 385.
                int sizeIndex = Math.min(4, (BattleController.gridCols - 40) / 8);
                String sizeName = Util.getString((short) (sizeIndex + 383)) + " (" + BattleController.regionCount + ")";
                Cursor.setTooltip(Util.formatText((short) 499, new Object[]{prefix + " " + sizeName}));
                
                // At phase 12 cursorColor gives black and the grid-view coordinate label is
                // hidden.
                highlightPhase = 12;
            }
        }
        return starId;
    }

    // Seeds the sector's stars; returns the sector's border colour, or -1
    protected static int generateSector(int seed, boolean scored, int targetStar) {
        // The layout depends only on the seed, so the same seed always rebuilds the same stars.
        // drawSector and pickStar read the arrays this call leaves behind.
        Util.setSeed(seed);
        // The count varies by the random offset around 15, and the stars array is reallocated to
        // match.
        starCount = Util.randomRange(-5, 5) + 15;
        int[] dimensions = new int[]{5, starCount};
        stars = (int[][]) Array.newInstance(int.class, dimensions);
        int positive = 0;
        int negative = 0;
        int i = 0;
        
        while (i < starCount) {
            stars[0][i] = Util.randomRange(1, 999);
            stars[1][i] = Util.randomRange(1, 999);
            stars[2][i] = Util.randomRange(1000001, 99999998);
            
            if (scored) {
                // Same id as pickStar builds, so scores saved under a selected star are found
                // again here.
                Integer key = new Integer(stars[2][i] + seed);
                Object value = starScores.get(key);
                if (value != null) {
                    stars[3][i] = ((Short) value).shortValue();
                    if (stars[3][i] < 0) {
                        negative++;
                    } else if (stars[3][i] > 0) {
                        positive++;
                        positiveStarCount++;
                    }
                    // scoreSum and positiveStarCount are shared totals, so every scored call adds
                    // to them. drawSectorGrid resets scoreSum before its 64 calls.
                    scoreSum += stars[3][i];
                }
            }
            
            // When the target star turns up, the map jumps straight to the fully zoomed sector and
            // selects that star. The method then returns -1 without scanning the remaining stars.
            if (targetStar > -1 && targetStar == stars[2][i] + seed) {
                zoomSize = cellSize * 8;
                zoomStep = 0;
                mapDirty = true;
                int starX = mapX + cellSize * 8 * stars[0][i] / 1000;
                int starY = mapY + cellSize * 8 * stars[1][i] / 1000;
                pickStar(starX, starY, true);
                return -1;
            }
            
            i++;
        }
        
        if (scored) {
            // Checked in order. With as many or more negative stars than positive ones, and at
            // least one negative, the first colour is used. For example, 3 negative and 3 positive
            // still give it.
            if (negative >= positive && negative != 0) {
                return 6495512;
            }
            // Every star is positive here. Since none were negative, the first test could not have
            // matched.
            if (positive == starCount) {
                scoreSum += 10000;
                return 3133732;
            }
            // Some stars are positive and the negatives are fewer. Without scoring, or with no
            // scored stars, the result is -1 and drawSector draws no inner border.
            if (positive != 0) {
                return 2188841;
            }
        }
        
        return -1;
    }

    // Advances every key sequence on a digit key; a completed sequence sets its unlock flag
    private static void trackCheatKey(int keyCode) {
        // Keys other than the ten digit codes return early and leave every sequence's progress
        // unchanged.
        if (keyCode < 48 || keyCode > 57) {
            return;
        }
        int length = cheatCodes.length;
        for (int i = 0; i < length; i++) {
            // A match moves that sequence on by one. Matching its last key sets the unlock flag
            // and falls through to reset it. A mismatch resets it to 0 even when the key equals
            // the sequence's first key.
            if (cheatCodes[i][cheatProgress[i]] == keyCode) {
                if (cheatProgress[i] != cheatCodes[i].length - 1) {
                    cheatProgress[i]++;
                    continue;
                }
                cheatUnlocked[i] = true;
            }
            cheatProgress[i] = 0;
        }
    }

    protected static void layoutEdgeAreas(int x, int y, int width, int height) {
        // Area 5 is the rectangle itself and 6 to 9 lie above, below, left and right, with 10 to
        // 13 as the corners. Through areaKeyCodes a tap outside acts like the keypad digit
        // pointing that way. Widths and heights given as screen sizes only make the outer areas
        // reach past the screen edge.
        setTouchArea(5, x, y, width, height);
        setTouchArea(7, x, y + height, width, screenHeight);
        setTouchArea(6, x, 0, width, y);
        setTouchArea(8, 0, y, x, height);
        setTouchArea(9, x + width, y, screenWidth, height);
        setTouchArea(10, 0, 0, x, y);
        setTouchArea(11, x + width, 0, screenWidth, y);
        setTouchArea(12, 0, y + height, x, screenHeight);
        setTouchArea(13, x + width, y + height, screenWidth, screenHeight);
    }

    public static void setTouchArea(int index, int x, int y, int width, int height) {
        // Stored as left, right, top and bottom edges, which the strict hit tests then exclude.
        bounds[index][0] = x;
        bounds[index][1] = x + width;
        bounds[index][2] = y;
        bounds[index][3] = y + height;
    }

    protected static void drawStar(Graphics g, int x, int y, int seed, int size, int score) {
        // Seeding with the star id gives each star the same colour every time it is drawn.
        Util.setSeed(seed);
        // The random value minus 40 is scaled by 27 / 40 and lifted by 30. A draw of 60 gives 20 *
        // 27 / 40 + 30 = 43.
        int bright = (Util.randomRange(40, 80) - 40) * 27 / 40 + 30;
        // Brightness is cubed over 1000 and raised by size, which drawSector passes as the growth
        // beyond cellSize. Stars brighten as the sector zooms: 43 gives 79507 / 1000 = 79 at grid
        // size.
        int red = Math.min(bright * (bright * bright) / 1000 + size, 227);
        // Green and blue jitter by up to 27 around red, each capped at 255.
        int green = Math.min(Util.randomRange(-27, 27) + red, 255);
        int blue = Math.min(Util.randomRange(-27, 27) + red, 255);
        
        // A zoomed sector (size above cellSize) uses all 17 glow pixels; grid view uses the first
        // 13.
        int stepCount = size > cellSize ? 17 : 13;
        int i = 0;
        while (i < stepCount) {
            g.setColor(Math.max(0, red - glowFalloff[i]), Math.max(0, green - glowFalloff[i]), Math.max(0, blue - glowFalloff[i]));
            g.fillRect(glowOffsets[0][i] + x, glowOffsets[1][i] + y, 1, 1);
            i++;
        }
        
        // The score dot is drawn only when zoomed and the star has a non-zero score. Red means
        // negative, grey up to 450, yellow up to 950, green above.
        if (size > cellSize && score != 0) {
            if (score < 0) {
                g.setColor(16711680); // Red
            } else if (score <= 450) {
                g.setColor(8026746); // Grey
            } else if (score <= 950) {
                g.setColor(15924992); // Yellow
            } else {
                g.setColor(65280); // Green
            }
            g.fillArc(x - 2, y - 2, 6, 6, 0, 360);
        }
    }

    protected static void drawSector(Graphics g, int originX, int originY, int column, int row, int size, int borderColor) {
        // Moves the sector from its grid cell toward the map origin as size grows. With cellSize
        // 20 and column 3, size 20 gives originX + 60, and size 160 gives 60 - 60 * 140 / 140 = 0
        // offset.
        int x = originX + cellSize * column - cellSize * column * (size - cellSize) / (cellSize * 7);
        int y = originY + cellSize * row - cellSize * row * (size - cellSize) / (cellSize * 7);
        
        g.setColor(0);
        // The clip is one pixel larger than the fill, so drawRect's right and bottom edges are not
        // cut off.
        g.setClip(x, y, size + 1, size + 1);
        g.fillRect(x, y, size, size);
        
        int i = 0;
        while (i < starCount) {
            int sx = x + stars[0][i] * size / 1000;
            int sy = y + stars[1][i] * size / 1000;
            int sectorSeed = sectorSeeds[column][row];
            // Passes the growth beyond cellSize, which is 0 in grid view. drawStar uses it to
            // brighten the star and pick the large glow.
            drawStar(g, sx, sy, stars[2][i] + sectorSeed, size - cellSize, stars[3][i]);
            i++;
        }
        
        g.setColor(4540504);
        g.drawRect(x, y, size, size);
        
        // The score colour from generateSector is drawn one pixel inside the grey frame.
        if (borderColor != -1) {
            g.setColor(borderColor);
            x++;
            y++;
            g.drawRect(x, y, size - 2, size - 2);
        }
        // the map's frame and the soft keys are drawn after the cells
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void pickMiniMapCell(int x, int y) {
        // The overview image sits one frame width in from the left and just above the bottom
        // frame.
        short imgX = GameConstants.spriteFrames[15][2];
        int imgY = screenHeight - BattleController.overviewHeight - GameConstants.spriteFrames[14][3];
        
        // A tap outside the overview image closes it instead of picking a cell.
        if (x <= imgX || x >= BattleController.overviewWidth + imgX || y <= imgY || y >= BattleController.overviewHeight + imgY) {
            BattleController.overviewOpen = false;
            BattleController.repaintRequested = true;
            return;
        }
        
        // Scans from the highest column and row down, so where two dot boxes overlap, the higher
        // indices are checked first and win.
        int col = BattleController.gridCols - 1;
        while (col >= 0) {
            int row = BattleController.gridRows - 1;
            while (row >= 0) {
                // Both axes are scaled by BattleController.overviewHeight. The cell box is then placed by the
                // isometric projection below.
                int rawX = BattleController.overviewHeight * col / BattleController.gridCols + Util.roundingCarry(BattleController.overviewHeight * col, BattleController.gridCols);
                int rawY = BattleController.overviewHeight * row / BattleController.gridRows + Util.roundingCarry(BattleController.overviewHeight * row, BattleController.gridRows);
                
                // Isometric placement: the horizontal offset is rawX - rawY shifted right by
                // overviewHeight, and the vertical offset is half of rawX + rawY.
                int screenX = BattleController.overviewHeight + rawX - rawY + imgX;
                int screenY = (rawX + rawY >> 1) + imgY;
                
                if (x >= screenX && x <= BattleController.overviewDotWidth + screenX && 
                    y >= screenY && y <= screenY + BattleController.overviewDotHeight) {
                    // Drops any unit selection and control mode, then centres the battle view on
                    // the picked cell.
                    BattleController.selectedId = -1;
                    BattleController.focusedUnit = null;
                    BattleController.controlMode = 0;
                    BattleController.dirty = true;
                    BattleController.centerOn(col, row);
                    BattleController.repaintRequested = true;
                    return;
                }
                row--;
            }
            col--;
        }
    }

    protected static void layoutNeighbourAreas(int x, int y, int width, int height) {
        // Area 5 is the centre box. The straight neighbours sit a full box away and the diagonals
        // half a box on each axis, so boxes overlap. Each scan keeps the first index that matches.
        setTouchArea(5, x, y, width, height);
        setTouchArea(10, x - (width >> 1), y - (height >> 1), width, height);
        setTouchArea(6, x, y - height, width, height);
        setTouchArea(11, (width >> 1) + x, y - (height >> 1), width, height);
        setTouchArea(8, x - width, y, width, height);
        setTouchArea(9, x + width, y, width, height);
        setTouchArea(12, x - (width >> 1), (height >> 1) + y, width, height);
        setTouchArea(7, x, y + height, width, height);
        setTouchArea(13, (width >> 1) + x, (height >> 1) + y, width, height);
    }

    public static void drawOverlay(Graphics g) {
        if (bottomOverlay) {
            // The bar sits a line and two 6 px margins above the bottom. Tall screens (390 px and
            // up) outside full-screen mode lose another 12 px.
            int height = BattleController.screenHeight - Util.lineHeight - 6 - 6;
            if (BattleController.screenHeight >= 390 && !fullScreenMode) {
                height -= 12;
            }
            Util.drawBar(g, false, BattleController.minimapWidth + 8, height, BattleController.screenWidth - 12 - BattleController.minimapWidth);
        } else {
            // A centred bar at half height, with an eighth of the screen width left free at each
            // side.
            Util.drawBar(g, true, screenWidth >> 3, BattleController.screenHeight >> 1, BattleController.screenWidth - (screenWidth >> 2));
        }
    }

    protected static void paintStarMap(Graphics g) {
        if (mapDirty) {
            // In grid view every sector is regenerated and scored. Otherwise the buffer is cleared
            // and only the zoomed sector is drawn, inside the map frame.
            if (zoomSize == cellSize) {
                drawSectorGrid(Util.backGraphics);
            } else {
                Util.backGraphics.setColor(0);
                Util.backGraphics.setClip(0, 0, screenWidth, screenHeight);
                Util.backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                drawSector(Util.backGraphics, mapX, mapY, selectedColumn, selectedRow, zoomSize, -1);
                Util.drawFrame(Util.backGraphics, mapX, mapY, cellSize * 8, cellSize * 8, 3, -2, true);
            }
            // Soft key labels 121 and 125 are stored in OptionMenu and drawn into the buffer as
            // well.
            OptionMenu.softKeys = new short[]{121, 125};
            OptionMenu.drawSoftKeys(Util.backGraphics, false, 3);
            mapDirty = false;
        }
        
        // The buffered map is blitted every frame. The cursor, banner, labels and crosshair are
        // then drawn over it, so they never touch the buffer.
        g.drawImage(Util.backBuffer, 0, 0, 0);
        
        if (zoomStep == 0) {
            if (zoomSize == cellSize) {
                g.setColor(cursorColor());
                g.drawRect(mapX + selectedColumn * cellSize, mapY + selectedRow * cellSize, cellSize, cellSize);
                // Area 5 covers the whole map so that pointerPressed can turn a tap into a sector
                // column and row.
                setTouchArea(5, mapX, mapY, cellSize * 8, cellSize * 8);
                
                if (scoreBannerTime > 1L && scoreBannerTime < 12L && !hideScoreBanner) {
                    String scoreStr = playerName + ": " + (mapScore >= 0 ? "+" : "") + String.valueOf(mapScore);
                    // Rank text id is 472 plus the absolute rank capped at 12.
                    String rankStr = "(" + Util.getString((short) (Math.min(Math.abs(rankLevel), 12) + 472)) + ")";
                    // The frame fits the longer of the two strings, measured in character widths.
                    int textWidth = Math.max(scoreStr.length(), rankStr.length());
                    textWidth *= Util.charWidth;
                    Util.drawFrame(g, (screenWidth >> 1) - (textWidth >> 1) - 2, 5, textWidth + 4, Util.lineHeight * 2 + 4, 3, -1, false);
                    Util.drawText(g, scoreStr, (screenWidth >> 1) - (scoreStr.length() * Util.charWidth >> 1), 7);
                    Util.drawText(g, rankStr, (screenWidth >> 1) - (rankStr.length() * Util.charWidth >> 1), Util.lineHeight + 7 + 1);
                }
                
                if (highlightPhase < 12) {
                    if (columnLetters == null) {
                        columnLetters = Util.getString((short) 382);
                    }
                    // Column letter plus a 1-based row. Column 2 and row 4 give the third letter
                    // of text 382 followed by ":5".
                    String coords = columnLetters.charAt(selectedColumn) + ":" + (selectedRow + 1);
                    // Offsets centre a label about three characters wide inside the cell.
                    int offsetX = (cellSize >> 1) - (Util.charWidth * 3 >> 1);
                    int offsetY = (cellSize >> 1) - (Util.lineHeight >> 1);
                    Util.drawText(g, coords, mapX + selectedColumn * cellSize + offsetX, mapY + selectedRow * cellSize + offsetY);
                }
            } else {
                // Crosshair lines with a 5 px gap around the cursor, clipped to the zoomed sector.
                g.setColor(13125683);
                g.setClip(mapX, mapY, zoomSize, zoomSize);
                g.drawLine(0, Cursor.curY, Cursor.curX - 5, Cursor.curY);
                g.drawLine(Cursor.curX + 5, Cursor.curY, screenWidth, Cursor.curY);
                g.drawLine(Cursor.curX, 0, Cursor.curX, Cursor.curY - 5);
                g.drawLine(Cursor.curX, Cursor.curY + 5, Cursor.curX, screenHeight);
                
                // pickStar moves the cursor to the nearest star. With the saved position, the
                // green line runs from that star back to the real cursor, and everything is put
                // back afterwards.
                int savedX = Cursor.curX;
                int savedY = Cursor.curY;
                int previousHover = hoveredStar;
                byte savedPhase = highlightPhase;
                long savedTime = scoreBannerTime;
                
                hoveredStar = pickStar(Cursor.curX, Cursor.curY, false);
                if (previousHover != hoveredStar || hoverLabel.equals("")) {
                    hoverLabel = Util.joinText(Util.nameFromNumber(hoveredStar));
                }
                
                g.setColor(65280);
                g.drawLine(Cursor.curX, Cursor.curY, savedX, savedY);
                
                // The label is centred on the cursor and clamped so it stays inside the screen
                // width.
                int hintX = savedX - hoverLabel.length() * Util.charWidth / 2;
                hintX = Math.max(0, hintX);
                hintX = Math.min(hintX, screenWidth - hoverLabel.length() * Util.charWidth);
                
                // The label goes above the cursor, or 4 px below it if it would run off the top.
                int hintY = savedY - Util.lineHeight - 4;
                if (hintY < 0) {
                    hintY = savedY + 4;
                }
                
                Util.drawText(g, hoverLabel, hintX, hintY);
                
                Cursor.curX = savedX;
                Cursor.targetX = savedX;
                Cursor.curY = savedY;
                Cursor.targetY = savedY;
                highlightPhase = savedPhase;
                scoreBannerTime = savedTime;
                Cursor.paintTooltip(g, Util.frameColors[3][0]);
            }
        } else {
            drawSector(g, mapX, mapY, selectedColumn, selectedRow, zoomSize, -1);
        }
    }

    public static boolean verify(String text) {
        // Any exception from the check counts as a failed check, giving false.
        boolean result = false;
        try {
            result = LicenseCheck.check(text);
        } catch (Exception e) {
            // Ignore
        }
        return result;
    }

    protected static void drawSectorGrid(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Clears the banner, phase and totals before the 64 scored generateSector calls add up
        // scoreSum again.
        highlightPhase = 0;
        scoreBannerTime = 0L;
        mapScore = 0;
        scoreSum = 0;
        
        int row = 0;
        while (row < 8) {
            int col = 0;
            while (col < 8) {
                // generateSector must run right before drawSector for the same cell, since
                // drawSector reads the stars array it fills. Its return value becomes the cell's
                // border colour.
                drawSector(g, mapX, mapY, col, row, cellSize, generateSector(sectorSeeds[col][row], true, -1));
                col++;
            }
            row++;
        }
        
        mapScore = scoreSum;
        Util.drawFrame(g, mapX, mapY, cellSize * 8, cellSize * 8, 3, -2, true);
    }

    private static void paintSplash(Graphics g) {
        switch (splashStep) {
            case -1:
            case 1: {
                // The white fill covers a fixed 600 x 600 area because the real size is only read
                // below. The size is then copied into Cursor, BattleController and this class.
                g.setColor(16777215);
                g.fillRect(0, 0, 600, 600);
                int width = getScreenWidth();
                Cursor.screenWidth = width;
                BattleController.screenWidth = width;
                screenWidth = width;
                int height = getScreenHeight();
                Cursor.screenHeight = height;
                BattleController.screenHeight = height;
                screenHeight = height;
                Cursor.centerX = screenWidth >> 1;
                Cursor.centerY = screenHeight >> 1;
                // Centres the arrow sprite horizontally using half its frame width.
                Cursor.arrowX = Cursor.centerX - (GameConstants.spriteFrames[10][2] >> 1);
                if (splashImage != null) {
                    g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, 0);
                }
                splashStep++;
                break;
            }
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (splashImage != null) {
                    g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, 0);
                }
                splashStep++;
                break;
            // Step 5 only clears to black. Each handled step moves splashStep on by one.
            case 5:
                g.setColor(0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                splashStep++;
                break;
            default:
                break;
        }
    }

    protected static void checkScreenSize(int width, int height) {
        // For a portrait-only game, landscape shows the warning. Portrait always flags a size
        // change, even when the size is unchanged.
        if (GameState.portraitOnly) {
            if (width > height) {
                showRotationWarning = true;
                return;
            }
            showRotationWarning = false;
            sizeChanged = true;
            return;
        }
        // Otherwise a change is flagged only when both width and height differ from the stored
        // size.
        if (width != screenWidth && height != screenHeight) {
            sizeChanged = true;
        }
    }

    private void handleMapTouch(int x, int y) {
        // Outside move mode (controlMode 1), targeting and destination picking, a press only
        // starts a drag. The tap is then handled on release by selectTileAt.
        if (BattleController.controlMode != 1 && !BattleController.targetingMode && !BattleController.pickingDestination) {
            dragging = true;
            dragLastX = x;
            dragLastY = y;
            return;
        }

        // A tap in any area from 5 to 14 sends the same action 5.
        int area = 5;
        while (area < areaKeyCodes.length) {
            if (x > bounds[area][0] && x < bounds[area][1] && 
                y > bounds[area][2] && y < bounds[area][3]) {
                BattleController.onKeyAction(5);
                return;
            }
            area++;
        }

        // Offset from the screen centre in whole tile steps. With a tile width of 30, a tap 70 px
        // right gives 70 / 32 = 2, direction 2, and keypad 6.
        int dx = (x - (screenWidth >> 1)) / (BattleController.tileWidth + 2);
        int dy = (y - (screenHeight >> 1)) / (BattleController.tileHeight + 2);
        int dir = directionOf(dx, dy);

        // The first tap in a direction only stores it on the focused unit. A second tap in the
        // same direction sends that direction's keypad digit. focusedUnit must be set in these
        // modes.
        if (dir != -1 && BattleController.focusedUnit.tapDirection == dir) {
            BattleController.onKeyAction(directionKeys[dir]);
        } else {
            BattleController.focusedUnit.tapDirection = dir;
        }
    }

    protected static boolean setDirectionFromKey(int key) {
        // Turns action codes 1 to 9 (as from keyToCode) into directionOf's indices. 5 and every
        // other value leave 8 and return false.
        direction = 8;
        switch (key) {
            case 1: direction = 7; break;
            case 2: direction = 0; break;
            case 3: direction = 1; break;
            case 4: direction = 6; break;
            case 6: direction = 2; break;
            case 7: direction = 5; break;
            case 8: direction = 4; break;
            case 9: direction = 3; break;
            default: break;
        }
        return direction != 8;
    }

    private static int[] findTileAt(int x, int y) {
        int originCol = BattleController.cameraX;
        int originRow = BattleController.cameraY;
        int[] result = null;

        // Scans one row and column past the visible view. half 1 and 0 cover the rows shifted half
        // a tile, and tile indices wrap around the grid edges.
        for (int row = -1; row < BattleController.viewRows + 1; row++) {
            for (int half = 1; half > -1; half--) {
                for (int col = -1; col < BattleController.viewCols + 1; col++) {
                    short tileCol = BattleController.wrapIndex(originCol + row + col - half, BattleController.gridCols);
                    short tileRow = BattleController.wrapIndex(originRow + row - col, BattleController.gridRows);
                    int tileX = BattleController.boardLeft + (BattleController.tileWidth + 2) * col - (BattleController.tileWidth + 2 >> 1) * half;
                    int tileY = BattleController.boardTop + BattleController.tileHeight * row - (BattleController.tileHeight >> 1) * half;
                    
                    // The four tests bound a diamond with slopes of plus and minus one half. A
                    // point inside all four lies on that tile.
                    boolean inTop = y > x / 2 + (tileY - ((BattleController.tileWidth + 2 >> 1) + tileX >> 1));
                    boolean inBottom = y < x / 2 + ((BattleController.tileHeight >> 1) + tileY - (tileX >> 1));
                    boolean inLeft = y > -(x / 2 - (((BattleController.tileWidth >> 1) + tileX >> 1) + tileY));
                    boolean inRight = y < -(x / 2 - (BattleController.tileHeight + tileY + (BattleController.tileHeight >> 1) + (tileX >> 1)));
                    
                    if (inTop && inBottom && inLeft && inRight) {
                        // Holds the wrapped column and row, then the tile's screen x and y, which
                        // selectTileAt compares with the touch cursor.
                        result = new int[]{tileCol, tileRow, tileX, tileY};
                        break;
                    }
                }
            }
        }
        return result;
    }

    public final void updateScreen() {
        requestRepaint();
    }

    @Override
    public final void paint(Graphics g) {
        // A state of -1 or a missing Graphics draws nothing.
        if (screenState != -1 && g != null) {
            if (showRotationWarning) {
                int screenW = getScreenWidth();
                int screenH = getScreenHeight();
                g.setClip(0, 0, screenW, screenH);
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);

                if (rotationWarningImage == null) {
                    try {
                        rotationWarningImage = GameImage.load("/dat/rotwarn.png");
                    } catch (Exception ex) {
                        // Ignore
                    }
                }
                if (rotationWarningImage != null) {
                    g.drawImage(rotationWarningImage, screenW >> 1, screenH >> 1, 3);
                }
            } else {
                // The splash screen (state 0) sets its own clip and fills.
                if (screenState != 0) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                // An overlay-only pass draws just the bar and skips the screen paint for this
                // frame.
                if (overlayPending) {
                    drawOverlay(g);
                    overlayPending = false;
                } else if (!painting && !paintBlocked) {
                    painting = true;
                    switch (screenState) {
                        case 0:
                            paintSplash(g);
                            break;
                        case 1:
                            BattleController.renderFrame(g);
                            break;
                        case 2:
                            Cursor.paint(g);
                            break;
                        case 3:
                            OptionMenu.paint(g);
                            break;
                        case 4:
                            paintStarMap(g);
                            break;
                        default:
                            break;
                    }
                    if (BattleController.duelAnimating) {
                        lastPaintTime = System.currentTimeMillis();
                    }
                    painting = false;
                    
                    if (cheatUnlocked[4]) {
                        // over the whole screen, whatever clip the map's drawing left
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(16711680);
                        g.fillRect(0, 0, screenWidth, 30);
                        g.setColor(0);
                        
                        // Debug text showing which debug values are non-negative
                        String debugText = "" + 
                            (GameState.slots[0] < 0 ? 0 : 1) + ", " +
                            (GameState.slots[1] < 0 ? 0 : 1) + ", " +
                            (GameState.slots[2] < 0 ? 0 : 1) + ", " +
                            (GameState.slots[3] < 0 ? 0 : 1);
                        // Four 0/1 flags, one for each of the first four GameState slots.
                        g.drawString(debugText, 0, 0, 20);
                    }
                }
            }
        }
    }

    @Override
    protected final void pointerDragged(int x, int y) {
        if (dragging) {
            // The offset grows opposite to the finger's movement, so the camera moves against the
            // drag and the board follows the finger.
            dragOffsetX -= x - dragLastX;
            dragOffsetY -= y - dragLastY;
            dragLastX = x;
            dragLastY = y;
            
            // Whole tile steps in each axis; only their signs choose one of eight directions.
            int dx = dragOffsetX / (BattleController.tileWidth + 2);
            int dy = dragOffsetY / (BattleController.tileHeight + 2);
            int scrollDirection = directionOf(dx, dy);
            
            if (scrollDirection != -1) {
                // Keeps the remainder with its sign. With a step of 32, an offset of -70 moves one
                // tile left and leaves -6, and only one step is taken per event.
                dragOffsetX %= BattleController.tileWidth + 2;
                dragOffsetY %= BattleController.tileHeight + 2;
                BattleController.cameraX += GameData.directionOffsets[0][scrollDirection];
                BattleController.cameraY += GameData.directionOffsets[1][scrollDirection];
                BattleController.repaintRequested = true;
                updateScreen();
                // Marks the drag as a scroll so the release does not also select a tile.
                dragScrolled = true;
            }
        }
    }

    @Override
    protected final void keyPressed(int keyCode) {
        keyRepeatCount = 0;
        keyDown = true;
        
        // While the battle screen is busy or animating, key presses are dropped before queueing
        // and cheat tracking.
        if (screenState == 1 && (BattleController.busy || BattleController.advancingTurn || BattleController.stepFrame > 0 || BattleController.attackAnimating || BattleController.duelAnimating)) {
            return;
        }
        
        // This code opens the pause menu only on the world and menu screens. Elsewhere it falls
        // through and is queued.
        if (keyCode == 1048571) {
            if (screenState == 1 || screenState == 2) {
                GameState.showPauseMenu();
                return;
            }
        } else if (keyCode == 1048570) {
            if (screenState == 3 && OptionMenu.menuId == 50) {
                Main.app.exit();
                return;
            } else if (screenState == 3 && (OptionMenu.softKeys.length == 1 || OptionMenu.titleId == 261)) {
                keyCode = leftSoftKey;
            } else if (screenState == 3 && OptionMenu.softKeys.length == 2 || screenState == 4) {
                keyCode = rightSoftKey;
            } else {
                if (screenState == 1 && BattleController.overviewOpen) {
                    BattleController.overviewOpen = false;
                    BattleController.repaintRequested = true;
                    return;
                }
                if (screenState == 2) {
                    keyCode = 35;
                }
            }
        }
        
        // The queued code is the remapped one, and the same code goes to cheat tracking.
        keyQueue.addElement(new Integer(keyCode));
        highlightPhase = 0;
        trackCheatKey(keyCode);
    }

    @Override
    protected final void pointerPressed(int x, int y) {
        if (screenState != 1) {
            if (screenState == 4) {
                // The bottom corners, softKeyWidth by softKeyHeight, act as the soft keys on the
                // star map.
                if (x >= 0 && x <= softKeyWidth && y >= screenHeight - softKeyHeight && y <= screenHeight) {
                    keyPressed(leftSoftKey);
                    this.pendingKeys.addElement(new Integer(leftSoftKey));
                    return;
                }
                if (x >= screenWidth - softKeyWidth && x <= screenWidth && y >= screenHeight - softKeyHeight && y <= screenHeight) {
                    keyPressed(rightSoftKey);
                    this.pendingKeys.addElement(new Integer(rightSoftKey));
                    return;
                }
                
                if (zoomStep == 0) {
                    if (zoomSize != cellSize) {
                        if (x > mapX && x < mapX + zoomSize && y > mapY && y < mapY + zoomSize) {
                            // A tap on the already-chosen star, or one with no star within range,
                            // leaves selectedStar unchanged and so also sends 53.
                            int previousStar = selectedStar;
                            Cursor.curX = x;
                            Cursor.curY = y;
                            pickStar(Cursor.curX, Cursor.curY, true);
                            if (previousStar == selectedStar) {
                                keyPressed(53);
                                this.pendingKeys.addElement(new Integer(53));
                            }
                            return;
                        }
                    } else if (x > bounds[5][0] && x < bounds[5][1] && 
                        y > bounds[5][2] && y < bounds[5][3]) {
                        // Column and row of the tapped sector. With mapX 5 and cellSize 20, x 67
                        // gives 62 / 20 = 3.
                        int newColumn = (x - mapX) / cellSize;
                        int newRow = (y - mapY) / cellSize;
                        // Tapping the sector that is already selected sends 53 before the
                        // selection is updated.
                        if (newColumn == selectedColumn && newRow == selectedRow) {
                            keyPressed(53);
                            this.pendingKeys.addElement(new Integer(53));
                        }
                        selectedColumn = newColumn;
                        selectedRow = newRow;
                        return;
                    }
                }
            } else {
                if (screenState == 2) {
                    if (x > bounds[5][0] && x < bounds[5][1] && 
                        y > bounds[5][2] && y < bounds[5][3] && GameState.largeScreenMode && Cursor.panelY >= screenHeight) {
                        // On large screens the hidden panel is slid up by one button size (a tenth
                        // of the smaller display side) plus the frame height. The panel timer is
                        // set to -20.
                        int buttonSize = Math.min(GameState.displayWidth, GameState.displayHeight) / 10;
                        short margin = GameConstants.spriteFrames[14][3];
                        Cursor.panelY = screenHeight - (buttonSize + margin);
                        Cursor.panelTimer = -20;
                        return;
                    }
                    
                    if (Cursor.panelY < screenHeight || !GameState.largeScreenMode) {
                        for (int index = 0; index < 5; index++) {
                            if (x > bounds[index][0] && x < bounds[index][1] && 
                                y > bounds[index][2] && y < bounds[index][3]) {
                                if (GameState.largeScreenMode) {
                                    Cursor.panelTimer = -20;
                                }
                                // Areas 3 and 4 call Cursor.handleAction directly with 14 and 13,
                                // the codes keyToCode gives the right and left soft keys.
                                if (index == 3) {
                                    Cursor.handleAction(14);
                                    this.pendingKeys.addElement(new Integer(14));
                                    return;
                                }
                                if (index == 4) {
                                    Cursor.handleAction(13);
                                    this.pendingKeys.addElement(new Integer(13));
                                    return;
                                }
                                keyPressed(areaKeyCodes[index]);
                                this.pendingKeys.addElement(new Integer(areaKeyCodes[index]));
                                return;
                            }
                        }
                        
                        if (x > bounds[14][0] && x < bounds[14][1] && 
                            y > bounds[14][2] && y < bounds[14][3]) {
                            keyPressed(areaKeyCodes[14]);
                            this.pendingKeys.addElement(new Integer(areaKeyCodes[14]));
                            return;
                        }
                    }
                    
                    // Remembered so a second tap on the same item sends 53.
                    int lastItem = Cursor.nodeIndex;
                    // Items 0..8 are diamond-shaped tiles
                    for (int index = 0; index <= 8; index++) {
                        // Nodes 0 to 8 are diamonds found with the same four edge tests as
                        // findTileAt, based on each node's nodeBounds corner.
                        boolean belowTop = y > x / 2 + (Cursor.nodeBounds[index][1] - (Cursor.nodeBounds[index][0] + (BattleController.tileWidth + 2 >> 1) >> 1));
                        boolean aboveRight = y < x / 2 + (Cursor.nodeBounds[index][1] + (BattleController.tileHeight >> 1) - (Cursor.nodeBounds[index][0] >> 1));
                        boolean belowLeft = y > -(x / 2 - (Cursor.nodeBounds[index][1] + (Cursor.nodeBounds[index][0] + (BattleController.tileWidth >> 1) >> 1)));
                        boolean aboveBottom = y < -(x / 2 - (Cursor.nodeBounds[index][1] + BattleController.tileHeight + (BattleController.tileHeight >> 1) + (Cursor.nodeBounds[index][0] >> 1)));
                        
                        if (belowTop && aboveRight && belowLeft && aboveBottom) {
                            Cursor.targetX = Cursor.nodePos[index][0];
                            Cursor.targetY = Cursor.nodePos[index][1];
                            Cursor.nodeIndex = index;
                            if (lastItem == Cursor.nodeIndex) {
                                keyPressed(53);
                                this.pendingKeys.addElement(new Integer(53));
                            }
                            return;
                        }
                    }
                    
                    // From node 9 on, nodeBounds holds a plain {x, y, width, height} rectangle.
                    for (int index = 9; index < Cursor.nodeBounds.length; index++) {
                        if (x > Cursor.nodeBounds[index][0] && x < Cursor.nodeBounds[index][0] + Cursor.nodeBounds[index][2] && 
                            y > Cursor.nodeBounds[index][1] && y < Cursor.nodeBounds[index][1] + Cursor.nodeBounds[index][3]) {
                            Cursor.targetX = Cursor.nodePos[index][0];
                            Cursor.targetY = Cursor.nodePos[index][1];
                            Cursor.nodeIndex = index;
                            
                            if (Cursor.nodeIndex == 12) {
                                int lastIcon = Cursor.garrisonIndex;
                                // Strip width is two end caps, two frame widths and one icon width
                                // per garrison entry, capped at the screen width minus 4.
                                int maxWidth = Math.min(GameConstants.spriteFrames[2][2] * 2 + Cursor.garrisonIds.size() * BattleController.iconWidth + GameConstants.spriteFrames[15][2] * 2, screenWidth - 4);
                                int visibleWidth = maxWidth - GameConstants.spriteFrames[2][2] * 2 - GameConstants.spriteFrames[15][2] * 2;
                                int itemWidth;
                                if (Cursor.garrisonIds.size() == 0) {
                                    itemWidth = 0;
                                } else if (Cursor.garrisonIds.size() == 1) {
                                    itemWidth = BattleController.iconWidth;
                                } else {
                                    // Icons are spread over the strip. For example, a visible
                                    // width of 100, iconWidth 16 and 4 icons gives (100 - 16) / 3 =
                                    // 28 per icon. With no icons the width is 0, so nothing
                                    // matches.
                                    itemWidth = (visibleWidth - BattleController.iconWidth) / (Cursor.garrisonIds.size() - 1);
                                }
                                int startX = Cursor.centerX - (maxWidth >> 1) + BattleController.iconWidth + GameConstants.spriteFrames[15][2];
                                
                                int size = Cursor.garrisonIds.size();
                                for (int idx = 0; idx < size; idx++) {
                                    // The cursor moves to the tapped icon. A tap on the same node
                                    // and icon again sends 53, while a miss on every icon falls
                                    // through to the node check below.
                                    if (x > idx * itemWidth + startX && x < idx * itemWidth + startX + itemWidth) {
                                        Cursor.garrisonIndex = idx;
                                        Cursor.targetX = Cursor.nodePos[Cursor.nodeIndex][0] + Cursor.garrisonIndex * Cursor.iconSpacing;
                                        if (lastItem == Cursor.nodeIndex && lastIcon == Cursor.garrisonIndex) {
                                            keyPressed(53);
                                            this.pendingKeys.addElement(new Integer(53));
                                        }
                                        return;
                                    }
                                }
                            }
                            
                            // A repeat tap on the same node sends 53.
                            if (lastItem == Cursor.nodeIndex) {
                                keyPressed(53);
                                this.pendingKeys.addElement(new Integer(53));
                            }
                            return;
                        }
                    }
                    return;
                }
                
                if (screenState == 3) {
                    if (x >= 0 && x <= softKeyWidth && y >= screenHeight - softKeyHeight && y <= screenHeight) {
                        keyPressed(leftSoftKey);
                        this.pendingKeys.addElement(new Integer(leftSoftKey));
                        return;
                    }
                    if (x >= screenWidth - softKeyWidth && x <= screenWidth && y >= screenHeight - softKeyHeight && y <= screenHeight) {
                        keyPressed(rightSoftKey);
                        this.pendingKeys.addElement(new Integer(rightSoftKey));
                        return;
                    }
                    
                    // Mode 3 is the on-screen keyboard
                    if (OptionMenu.mode == 3) {
                        for (int index = 0; index < 5; index++) {
                            if (x > bounds[index][0] && x < bounds[index][1] && 
                                y > bounds[index][2] && y < bounds[index][3]) {
                                if (index == 4) {
                                    keyPressed(areaKeyCodes[6]);
                                    this.pendingKeys.addElement(new Integer(areaKeyCodes[6]));
                                    return;
                                }
                                if (index == 3) {
                                    keyPressed(areaKeyCodes[7]);
                                    this.pendingKeys.addElement(new Integer(areaKeyCodes[7]));
                                    return;
                                }
                                keyPressed(areaKeyCodes[index]);
                                this.pendingKeys.addElement(new Integer(areaKeyCodes[index]));
                                return;
                            }
                        }
                        
                        int scrollOffset;
                        // On large screens the cell boxes shift up and left by half of gapX - 2.
                        if (GameState.largeScreenMode) {
                            scrollOffset = OptionMenu.gapX - 2 >> 1;
                        } else {
                            scrollOffset = 0;
                        }
                        
                        for (int line = OptionMenu.firstVisible; line < OptionMenu.lastVisible; line++) {
                            for (int column = 0; column < OptionMenu.columns; column++) {
                                // Cells past totalChars in the last line are skipped.
                                if (OptionMenu.columns * line + column < OptionMenu.totalChars) {
                                    int cellX = OptionMenu.listX + OptionMenu.cellPad + OptionMenu.cellWidth * column - 2 - scrollOffset;
                                    int cellY = OptionMenu.listY + (line - OptionMenu.firstVisible) * OptionMenu.cellHeight - 2 - scrollOffset;
                                    
                                    if (x > cellX && x < cellX + OptionMenu.cellWidth && 
                                        y > cellY && y < OptionMenu.cellHeight + cellY) {
                                        OptionMenu.cursorColumn = column;
                                        OptionMenu.selected = line;
                                        Cursor.targetX = OptionMenu.listX + OptionMenu.cellPad + OptionMenu.cursorColumn * OptionMenu.cellWidth - 2 + (OptionMenu.cellWidth >> 1);
                                        Cursor.targetY = OptionMenu.listY + (OptionMenu.selected - OptionMenu.firstVisible) * OptionMenu.cellHeight - 2 + OptionMenu.cellHeight - 2;
                                        
                                        // && binds before ||. A character is always added while
                                        // the text is under 9 characters, and with fullCharset also
                                        // up to maxInputLength.
                                        if (OptionMenu.fullCharset && OptionMenu.inputText.length() + 1 <= OptionMenu.maxInputLength || OptionMenu.inputText.length() < 9) {
                                            OptionMenu.inputText = OptionMenu.inputText + OptionMenu.charGrid.charAt(OptionMenu.selected * OptionMenu.columns + OptionMenu.cursorColumn);
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    
                    // Outside the keyboard, areas are checked in index order, and area 5 is the
                    // list.
                    for (int index = 0; index < areaKeyCodes.length; index++) {
                        if (x > bounds[index][0] && x < bounds[index][1] && 
                            y > bounds[index][2] && y < bounds[index][3]) {
                            if (index == 5) {
                                int itemX = bounds[index][0];
                                int itemY = bounds[index][2];
                                int listWidth = OptionMenu.listW;
                                
                                for (int item = OptionMenu.firstVisible; item < OptionMenu.lastVisible; item++) {
                                    // Visible items are stacked from the top of area 5, each
                                    // rowCounts[item] rows of rowHeight tall.
                                    int itemHeight = OptionMenu.rowHeight * OptionMenu.rowCounts[item];
                                    
                                    if (x > itemX && x < itemX + listWidth && 
                                        y > itemY && y < itemY + itemHeight) {
                                        // Tapping the selected item again sends 53, while tapping
                                        // another item only moves the selection.
                                        if (OptionMenu.selected == item) {
                                            keyPressed(53);
                                            this.pendingKeys.addElement(new Integer(53));
                                            return;
                                        }
                                        OptionMenu.selected = item;
                                        OptionMenu.selectionChanged = true;
                                        return;
                                    }
                                    
                                    itemY += itemHeight;
                                }
                                // A tap in area 5 that misses every item goes on to the later
                                // areas.
                                continue;
                            }
                            keyPressed(areaKeyCodes[index]);
                            this.pendingKeys.addElement(new Integer(areaKeyCodes[index]));
                            return;
                        }
                    }
                    return;
                }
            }
            
            // The splash screen and any other state use the plain area-to-key mapping.
            for (int index = 0; index < areaKeyCodes.length; index++) {
                if (x > bounds[index][0] && x < bounds[index][1] && 
                    y > bounds[index][2] && y < bounds[index][3]) {
                    keyPressed(areaKeyCodes[index]);
                    this.pendingKeys.addElement(new Integer(areaKeyCodes[index]));
                    return;
                }
            }
            return;
        }
        
        // The whole press is ignored while a drag's scroll has not yet been cleared by
        // selectTileAt.
        if (!dragScrolled) {
            // With the prompt panel taller than its open height, the bottom strip (twice
            // panelOpenHeight) splits into left (13) and right (14) halves. A tap anywhere else
            // queues key code 5.
            if (!GameState.promptsDisabled && BattleController.bottomPanelHeight > BattleController.panelOpenHeight) {
                int halfScreenW = screenWidth >> 1;
                int barHeight = BattleController.panelOpenHeight << 1;
                
                if (x >= 0 && x <= halfScreenW && y >= screenHeight - barHeight && y <= screenHeight) {
                    BattleController.onKeyAction(13);
                    this.pendingKeys.addElement(new Integer(13));
                } else if (x > halfScreenW && x <= screenWidth && y >= screenHeight - barHeight && y <= screenHeight) {
                    BattleController.onKeyAction(14);
                    this.pendingKeys.addElement(new Integer(14));
                } else {
                    keyPressed(5);
                    this.pendingKeys.addElement(new Integer(5));
                }
            } else {
                if (!BattleController.pickingDestination && !BattleController.targetingMode) {
                    // The minimap's hit box is widened by twice the frame width on every side.
                    int clickPadding = GameConstants.spriteFrames[15][2] << 1;
                    if (GameState.doubleBuffered && x >= BattleController.minimapX - clickPadding && x <= BattleController.minimapX + BattleController.minimapWidth + clickPadding && 
                        y >= BattleController.minimapY - clickPadding && y <= clickPadding + (BattleController.minimapY + BattleController.minimapHeight) && !BattleController.overviewOpen) {
                        // The overview is drawn into its own graphics before it opens, so the
                        // first paint after opening can show it.
                        BattleController.drawMinimap(BattleController.overviewGraphics, BattleController.overviewDotWidth, BattleController.overviewDotHeight, BattleController.overviewWidth, BattleController.overviewHeight);
                        BattleController.overviewOpen = true;
                        BattleController.repaintRequested = true;
                        return;
                    }
                    
                    // While the overview is open, every tap goes to pickMiniMapCell, which picks a
                    // cell or closes it.
                    if (BattleController.overviewOpen) {
                        pickMiniMapCell(x, y);
                        return;
                    }
                }
                
                for (int index = 0; index < 5; index++) {
                    if (x > bounds[index][0] && x < bounds[index][1] && 
                        y > bounds[index][2] && y < bounds[index][3]) {
                        if (index == 4) {
                            BattleController.onKeyAction(13);
                            this.pendingKeys.addElement(new Integer(13));
                            return;
                        }
                        // Area 3 is skipped in battle and the scan goes on to area 4.
                        if (index != 3) {
                            keyPressed(areaKeyCodes[index]);
                            this.pendingKeys.addElement(new Integer(areaKeyCodes[index]));
                            return;
                        }
                    }
                }
                
                if (x > bounds[14][0] && x < bounds[14][1] && 
                    y > bounds[14][2] && y < bounds[14][3]) {
                    keyPressed(areaKeyCodes[14]);
                    this.pendingKeys.addElement(new Integer(areaKeyCodes[14]));
                } else {
                    // A tap on no button is handled as a tap on the board.
                    handleMapTouch(x, y);
                }
            }
        }
    }

    @Override
    protected final void keyReleased(int keyCode) {
        keyDown = false;
        keyRepeatCount = 0;
        
        // A release is recorded only when a held key is set and the battle screen is idle. Other
        // screens record nothing.
        if (heldKey != 999999) {
            switch (screenState) {
                case 1:
                    if (!BattleController.busy && !BattleController.advancingTurn && BattleController.stepFrame <= 0 && !BattleController.attackAnimating && !BattleController.duelAnimating) {
                        releasedKey = keyCode;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected final void pointerReleased(int x, int y) {
        // Each code the tap sent is released in the order it was pressed, and the list is then
        // cleared for the next tap.
        int size = this.pendingKeys.size();
        int i = 0;
        while (i < size) {
            int keyCode = ((Integer) this.pendingKeys.elementAt(i)).intValue();
            keyReleased(keyCode);
            i++;
        }
        this.pendingKeys.removeAllElements();

        // The offset is reset at the end of a drag, so a part-tile remainder never carries into
        // the next drag.
        if (dragging && BattleController.gridCols > 0 && BattleController.gridRows > 0) {
            dragOffsetX = 0;
            dragOffsetY = 0;
            BattleController.repaintRequested = true;
            updateScreen();
        }

        // On the battle screen a press that started a drag ends with tile selection. selectTileAt
        // drops it if the drag scrolled.
        if (screenState == 1 && dragging) {
            selectTileAt(x, y);
        }

        dragging = false;
        dragLastX = 0;
        dragLastY = 0;
    }

    // Maps a key code to an action code; 999999 when the key is not mapped
    protected final int keyToCode(int keyCode) {
        // Always clears the direction first, so it holds no stale value after a non-direction key.
        direction = 8;
        int code;
        if (keyCode != leftSoftKey && keyCode != leftSoftKeyAlt) {
            if (keyCode != rightSoftKey && keyCode != rightSoftKeyAlt) {
                int action = 0;
                code = 999999;
                // ASCII key codes: '*' gives 11, '#' gives 12, '0' gives 10 and '1' to '9' give 1
                // to 9.
                if (keyCode == 42) {
                    code = 11;
                } else if (keyCode != 35) {
                    if (keyCode == 48) {
                        code = 10;
                    } else if (keyCode == 49) {
                        code = 1;
                    } else if (keyCode == 50) {
                        code = 2;
                    } else if (keyCode == 51) {
                        code = 3;
                    } else if (keyCode == 52) {
                        code = 4;
                    } else if (keyCode == 53) {
                        code = 5;
                    } else if (keyCode == 54) {
                        code = 6;
                    } else if (keyCode == 55) {
                        code = 7;
                    } else if (keyCode == 56) {
                        code = 8;
                    } else if (keyCode == 57) {
                        code = 9;
                    }
                } else {
                    code = 12;
                }
                // Unmapped keys fall back to the game action. 1, 2, 5, 6 and 8 become 2, 4, 6, 8
                // and 5, the codes of the matching keypad digits. Anything else, or an exception,
                // leaves 999999.
                if (code == 999999) {
                    try {
                        action = gameActionOf(keyCode);
                    } catch (Exception e) {
                        // Ignore
                    }
                    if (action != 0) {
                        if (action == 1) {
                            code = 2;
                        } else if (action == 2) {
                            code = 4;
                        } else if (action == 8) {
                            code = 5;
                        } else if (action == 5) {
                            code = 6;
                        } else if (action == 6) {
                            code = 8;
                        }
                    }
                }
            } else {
                code = 14;
            }
        } else {
            code = 13;
        }
        return code;
    }

    final void selectTileAt(int x, int y) {
        // A release that ends a scrolling drag only clears the flag and selects nothing.
        if (dragScrolled) {
            dragScrolled = false;
            return;
        }
        
        // Taps in the bottom strip are ignored: 15 px, or a tenth of the smaller display side on
        // large screens, plus the frame height.
        int bottomPadding = 15;
        if (GameState.largeScreenMode) {
            bottomPadding = Math.min(GameState.displayWidth, GameState.displayHeight) / 10;
        }
        
        if (y > screenHeight - (bottomPadding + GameConstants.spriteFrames[14][3])) {
            return;
        }
        
        int[] cell = findTileAt(x, y);
        if (cell != null) {
            // Tapping one of the current player's units on a tile the cursor cannot reach selects
            // it. If it is ready (frame 1, movesLeft > 0, no target), move mode starts.
            if (BattleController.cellItems[cell[0]][cell[1]] != 0 && !BattleController.canReach(cell[0], cell[1])) {
                Unit unit = BattleController.getUnitAt(cell[0], cell[1]);
                if (unit != null && unit.owner == BattleController.currentPlayer) {
                    BattleController.selectedId = unit.id;
                    BattleController.focusedUnit = unit;
                    if (unit.order == 1 && unit.movesLeft > 0 && unit.targetX == -1) {
                        BattleController.controlMode = 1;
                        BattleController.dirty = true;
                        BattleController.centerOn(cell[0], cell[1]);
                        BattleController.repaintRequested = true;
                        return;
                    }
                }
            }
            
            // True when the tile is seen by any player allied with the current one, tested against
            // the allies' bitmask.
            boolean hasFlag = (BattleController.cellSeenBy[cell[0]][cell[1]] & BattleController.allyMasks[BattleController.currentPlayer]) != 0;
            
            // A second tap on the tile under the touch cursor, if it is seen, centres on it and
            // sends action 5. The cursor then goes back to the board's centre tile.
            if (BattleController.touchCursorX == cell[2] && BattleController.touchCursorY == cell[3] && hasFlag) {
                BattleController.centerOn(cell[0], cell[1]);
                BattleController.onKeyAction(5);
                BattleController.touchCursorX = BattleController.originX + BattleController.tileWidth + 2;
                BattleController.touchCursorY = BattleController.originY + BattleController.tileHeight - BattleController.unitOffsetY;
            } else {
                // Otherwise the touch cursor moves to the tapped tile. A reachable tile also
                // centres the view and puts the cursor back on the centre tile.
                BattleController.touchCursorX = cell[2];
                BattleController.touchCursorY = cell[3];
                if (BattleController.canReach(cell[0], cell[1])) {
                    BattleController.centerOn(cell[0], cell[1]);
                    BattleController.touchCursorX = BattleController.originX + BattleController.tileWidth + 2;
                    BattleController.touchCursorY = BattleController.originY + BattleController.tileHeight - BattleController.unitOffsetY;
                    BattleController.dirty = true;
                    BattleController.repaintRequested = true;
                }
            }
        }
    }

}
