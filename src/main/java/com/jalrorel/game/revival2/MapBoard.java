/*
 * Holds the board state in static fields and draws its overlays: the cursor highlight with its
 * strip of stacked units, the focused unit's neighbour marks, and an isometric minimap. The grid
 * wraps in both axes, and wrapIndex folds columns and rows back into range. The cursor cell is the
 * camera position shifted by half the view. cellItems codes each cell's occupant, which getPiece,
 * getUnit and getUnitAt resolve through objectsById and stacksByCell. Visibility tests cellSeenBy
 * and the occupants' seenBy bits against allyMasks[currentPlayer]. Selection runs selectNext, then
 * selectById, then centerOn, and sets dirty so the next draw recomputes its cached overlay data;
 * controlMode picks which overlay draws.
 */
package com.jalrorel.game.revival2;

import java.util.Hashtable;
import java.util.Vector;

class MapBoard
{

	public static boolean advancingTurn;
	public static boolean inputLocked;

	/**
	 * Per-cell visibility flags, one bit per player.
	 */
	public static byte[][] cellSeenBy;

	protected static boolean noSelection;
	/**
	 * Key into playerUnits for the player being drawn; selection searches only that player's list.
	 */
	static Object currentPlayerKey;

	/**
	 * Index of the player being drawn. It picks rows of allyMasks, relations and playerStats, and
	 * it is the bit passed to Util.hasFlag and Util.setBit for seen flags.
	 */
	protected static byte currentPlayer;

	/**
	 * Set when the content of the cell under the cursor may not be inspected
	 * by the current player.
	 */
	protected static boolean highlightBlocked;

	/**
	 * Per-cell content: 0 is empty, 1..999 an object id, other positive values
	 * a unit id and negative values a key into stacksByCell.
	 */
	public static short[][] cellItems;
	public static int unitOffsetY;
	public static boolean pickingDestination;
	public static boolean duelAnimating;
	public static boolean attackAnimating;
	protected static int originX;
	protected static int originY;
	protected static int centerUnitX;
	protected static int centerUnitY;
	protected static Unit targetingUnit;
	protected static GameImage minimapImage;
	protected static Graphics minimapGraphics;
	protected static boolean messageShowing;
	protected static short unloadingCarrierId;

	/**
	 * Per-cell terrain height; 43 and above counts as high ground.
	 */
	public static byte[][] cellTerrain;
	protected static int overviewWidth;
	protected static int overviewHeight;
	protected static int overviewDotWidth;
	protected static int overviewDotHeight;
	protected static GameImage overviewImage;
	protected static Graphics overviewGraphics;
	protected static int minimapX;
	protected static int minimapY;
	protected static int minimapWidth;
	protected static int minimapHeight;
	public static int viewCols;
	public static int viewRows;
	protected static int boardLeft;
	protected static int boardTop;
	public static int cameraX;
	public static int cameraY;
	public static int gridCols;
	public static int gridRows;
	protected static boolean targetingMode;
	public static int stepFrame;
	protected static boolean busy;
	/**
	 * Unit ids of the stack under the cursor.
	 */
	protected static Vector cursorStack;
	/**
	 * Unit whose neighbour marks drawUnitRange shows. Only selectById sets it, when focusing, and
	 * selectNext clears it when the player has no units.
	 */
	protected static Unit focusedUnit;
	/**
	 * Set when the overlay must be recomputed on the next draw.
	 */
	protected static boolean dirty;
	protected static final byte panelOpenHeight = Util.charHeight;
	protected static int screenWidth = 176;
	protected static int screenHeight = 208;
	/**
	 * Columns 2 and 3 of a sprite frame entry are used as width and height. Row 0 sizes board
	 * tiles and row 2 sizes unit icons.
	 */
	protected static final short tileWidth = GameConstants.spriteFrames[0][2];
	protected static final short tileHeight = GameConstants.spriteFrames[0][3];
	protected static final short iconWidth = GameConstants.spriteFrames[2][2];
	protected static final short iconHeight = GameConstants.spriteFrames[2][3];
	/**
	 * Position in cursorStack of the unit drawn enlarged at the centre, or -1 when no visible
	 * stack is under the cursor.
	 */
	protected static int stackIndex = -1;
	/**
	 * drawSelectionOverlay draws only in mode 0 and drawUnitRange only in mode 1. cycleSelection
	 * sets 1 after a successful focus and 0 otherwise.
	 */
	protected static int controlMode;
	public static byte[][] treatyOffers = new byte[8][8];
	/**
	 * Bit mask of each player in the per-cell flags.
	 */
	public static final byte[] allyMasks =
	{ 0, 0, 0, 0, 0, 0, 0, 0 };
	protected static final Hashtable objectsById = new Hashtable();
	public static final Hashtable stacksByCell = new Hashtable();
	/**
	 * Mark per neighbour direction: 0 none, 1 reachable, 2 hostile.
	 */
	protected static final byte[] neighborMarks = new byte[8];
	public static final int[] goldStock = new int[8];
	protected static Vector[] messageQueues =
		{ new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector() };
	/**
	 * 8x8 relation matrix between players; a positive entry means allied.
	 */
	public static byte[][] relations = new byte[8][8];
	protected static boolean repaintRequested = true;
	/**
	 * Owner key -> Vector of unit ids.
	 */
	public static final Hashtable playerUnits = new Hashtable();
	/**
	 * Id of the selected unit; set to -1 when pickSelection or selectNext finds no unit for the
	 * current player.
	 */
	protected static short selectedId = 1;
	/**
	 * Ids that selectNext tries first: while this is non-empty, only its first entry is offered to
	 * selectById.
	 */
	protected static final Vector unloadedUnits = new Vector();
	public static byte neutralPlayer = 7;
	protected static final int[] palette =
		{
			6487854,
			16711680,
			16777062,
			16711935,
			10066329,
			6612223,
			16756480,
			16777215 };
	protected static final short[] playerNameIds =
		{
			456,
			457,
			458,
			459,
			460,
			461,
			462,
			462 };

	/**
	 * Maps an owner index to a draw colour. The neutral player gets a fixed value and all others
	 * get palette[colorIndex], which throws for indexes outside 0..7.
	 */
	protected static int paletteColor(byte colorIndex)
	{
		return colorIndex == neutralPlayer ? 16777215 : palette[colorIndex];
	}

	/**
	 * Returns the object for selectedId and falls back to the first id in the current player's
	 * list when that id is unknown. With no units it sets selectedId to -1 and noSelection, and
	 * returns null.
	 */
	protected static Unit pickSelection()
	{
		Object o = objectsById.get(new Short(selectedId));
		if (o == null)
		{
			Vector units = (Vector)playerUnits.get(currentPlayerKey);
			if (units != null && units.size() > 0)
			{
				selectedId = ((Short)units.elementAt(0)).shortValue();
				o = objectsById.get(new Short(selectedId));
			}
			else
			{
				selectedId = -1;
				noSelection = true;
			}
		}
		return (Unit) o;
	}

	/**
	 * Returns null both for unknown ids and for ids that map to a SpriteState.
	 */
	public static Unit getUnit(short id)
	{
		Object obj = objectsById.get(new Short(id));
		return obj instanceof Unit ? (Unit)obj : null;
	}

	/**
	 * Folds value into 0..size-1, even when it lies several sizes out of range. With size 10, -3
	 * gives 7 and 23 gives 3. -10 first becomes 10, and the second test then turns it into 0.
	 */
	public static short wrapIndex(int value, int size)
	{
		if (value < 0)
			value -= value / size * size - size;
		if (value >= size)
			value -= (value / size - 1) * size + size;
		return (short) value;
	}

	/**
	 * Frames the marker character and the value. Values above 9999 show in thousands followed by
	 * string 130, so 12345 shows as 12 and that string. Returns the box width, eight pixels more
	 * than the text, so callers can place the next label.
	 */
	protected static short drawLabel(Graphics g, int x, int y, int markerIndex, int value, int textColor, int fillColor)
	{
		String s = Cursor.iconChars[markerIndex] + (value > 9999 ? value / 1000 + Util.getString((short) 130)
				: String.valueOf(value));
		int w = s.length() * Util.charWidth;
		Util.drawBox(g, x, y, w + 8, Util.charHeight + 4, true, -1, fillColor);
		Util.drawBox(g, x + 1, y + 1, w + 6, Util.charHeight + 2, false, textColor, fillColor);
		Util.drawText(g, s, x + 4, y + 2);
		return (short) (w + 8);
	}

	protected static void drawSelectionOverlay(Graphics g, int cx, int cy)
	{
		// Nothing is drawn during animations, turn advancing, locked input or any controlMode but
		// 0, and dirty then stays set for a later call.
		if (duelAnimating || attackAnimating || stepFrame > 0 || advancingTurn || controlMode != 0 || busy || inputLocked)
			return;
		// Ranges 0..6 with the tick and pushes the corner marks in and out.
		int blink = blinkFrame();
		// The cursor cell is the camera cell shifted by half the view. centerOn applies the
		// inverse offsets, and drawMinimapCursor repeats this formula.
		short col = wrapIndex(cameraX + (viewCols >> 1) + (viewRows >> 1), gridCols);
		short row = wrapIndex(cameraY - (viewCols >> 1) + (viewRows >> 1), gridRows);
		// highlightBlocked, cursorStack and stackIndex are recomputed only while dirty, which
		// selectById and centerOn set.
		if (dirty)
		{
			/* the cell stays blocked unless the current player sees it and
			   owns or has flagged what stands on it */
			highlightBlocked = true;
			if (Util.hasFlag(cellSeenBy[col][row], currentPlayer))
			{
				if (isPieceCell(col, row))
				{
					SpriteState atCell = getPiece(cellItems[col][row]);
					if (atCell.owner == currentPlayer || Util.hasFlag(atCell.seenBy, currentPlayer))
						highlightBlocked = false;
				}
				else if (cellItems[col][row] != 0 && getUnitAt(col, row).owner == currentPlayer)
				{
					highlightBlocked = false;
				}
			}
			// stackIndex starts at the last id, the top of the stack, which is also the unit
			// getUnitAt reports for the cell.
			if (cellItems[col][row] < 0 && !highlightBlocked)
			{
				cursorStack = (Vector) stacksByCell.get(new Short(cellItems[col][row]));
				if (cursorStack != null)
					stackIndex = cursorStack.size() - 1;
			}
			else
				stackIndex = -1;
			dirty = false;
		}

		// The focused unit's icon shows only while GameState.tick is at most 12, and the path
		// length in turns is drawn beside it.
		if (pickingDestination)
		{
			if (GameState.tick <= 12)
				Util.drawSprite(g, 2, focusedUnit.type, centerUnitX, centerUnitY);
			String s = String.valueOf(GameData.pathTurns);
			Util.drawBox(g, centerUnitX, centerUnitY, s.length() * Util.charWidth + 4, Util.charHeight + 4, true, -1, GameData.playerStats[currentPlayer][16]);
			Util.drawText(g, s, centerUnitX + 2, centerUnitY + 2);
		}
		else if (targetingMode)
		{
			noSelection = false;
			if (GameState.tick <= 12)
			{
				Util.drawSprite(g, 19, 1, cx - (GameConstants.spriteFrames[19][2] >> 1),
				        cy - (GameConstants.spriteFrames[19][3] >> 1));
				Util.drawSprite(g, 19, 0,
						cx - (GameConstants.spriteFrames[19][2] >> 1), cy - tileHeight);
			}
		}
		else if (cellItems[col][row] != 0 && (cellSeenBy[col][row] & allyMasks[currentPlayer]) != 0 && !highlightBlocked)
		{
			// Three marks below, left and right of the cursor tile move outward by blinkFrame.
			Util.drawSprite(g, 5, 0, cx - (GameConstants.spriteFrames[5][2] >> 1) - 1,
			        (blink >> 1) + cy + (tileHeight >> 1));
			Util.drawSprite(g, 5, 2, cx - blink - GameConstants.spriteFrames[5][2] - (tileWidth >> 1),
			        cy - (GameConstants.spriteFrames[5][2] >> 1));
			Util.drawSprite(g, 5, 6, blink + cx + (tileWidth >> 1),
			        cy - (GameConstants.spriteFrames[5][2] >> 1));

			if (cellItems[col][row] < 0 && !highlightBlocked && cursorStack != null && cursorStack.size() > 0)
			{
				/* strip of the stacked units above the cursor */
				int barW = Math.min(iconWidth * 4,
						cursorStack.size() * iconWidth);
				// The strip is at most four icons wide and centred on the cursor: two units with
				// iconWidth 16 give barW 32 and barX cx - 16.
				int barX = cx - (barW >> 1);
				int barY = cy - iconHeight * 2 - 2;
				Util.drawBox(g, barX, barY, barW, iconHeight, false, 0x666666);
				if (GameState.tick > 12)
				{
					short[] codes = Util.getText((short) 403);
					Util.drawChars(g, codes,
					        Cursor.centerX - ((Util.charWidth * codes.length) >> 1),
					        barY - Util.charHeight - 2);
				}
				// Spreads the icons over barW so they overlap once more than four are stacked. Six
				// units with iconWidth 16 give barW 64 and step (64 - 16) / 5 = 9.
				int step;
				if (cursorStack.size() == 0)
					step = 0;
				else if (cursorStack.size() == 1)
					step = iconWidth;
				else
					step = (barW - iconWidth) / (cursorStack.size() - 1);
				int len = cursorStack.size();
				for (int i = 0; i < len; i++)
				{
					Unit atStack = BattleController.getUnit(((Short) cursorStack.elementAt(i)).shortValue());
					// The unit at stackIndex is also drawn at the centre. Its strip icon is hidden
					// while tick is at most 12, so the two views alternate.
					if (stackIndex == i)
						BattleController.drawUnit(g, atStack, centerUnitX, centerUnitY, true, true, true);
					if (stackIndex != i || GameState.tick > 12)
					{
						BattleController.drawUnit(g, atStack, barX + i * step, barY, true, true, false);
						// Units with order 1 get their remaining moves printed on their strip
						// icon.
						if (atStack.order == 1)
						{
							String s = String.valueOf(atStack.movesLeft);
							Util.drawBox(g, barX + i * step, iconHeight + barY - Util.charHeight - 4, s.length() * Util.charWidth + 4, Util.charHeight + 4, true, -1, GameData.playerStats[currentPlayer][16]);
							Util.drawText(g, s, i * step + barX + 2, iconHeight + barY - Util.charHeight - 2);
						}
					}
				}
			}
		}
	}

	public static void drawStockBar(Graphics g, int player, int x, int y)
	{
		drawStockValues(g, player, x, y, goldStock[player], Cursor.ironStock[player]);
	}

	/**
	 * Does nothing unless the minimap setting is on. The terrain pass covers the whole grid before
	 * the content pass, so content dots lie over terrain. Cells run from the highest column and
	 * row down, so lower-index cells overwrite overlapping dots.
	 */
	protected static void drawMinimap(Graphics dst, int dotWidth, int dotHeight, int mapWidth, int mapSize)
	{
		if (GameState.settings[GameState.minimapSetting])
		{
			dst.setColor(0);
			dst.fillRect(0, 0, mapWidth, mapSize);
			int lastCol = gridCols - 1;
			for (int i = lastCol; i >= 0; --i)
			{
				for (int j = gridRows - 1; j >= 0; --j)
				{
					drawMinimapCell(dst, dotWidth, dotHeight, i, j, mapSize, true);
				}
			}
			/* second pass draws the cell contents over the terrain */
			for (int i = lastCol; i >= 0; --i)
			{
				for (int j = gridRows - 1; j >= 0; --j)
				{
					drawMinimapCell(dst, dotWidth, dotHeight, i, j, mapSize, false);
				}
			}
		}
	}

	/**
	 * Marks the cursor position on the minimap with a rectangle, and only when blink exceeds 2.
	 * Grid cells are scaled to mapSize and projected isometrically, with x from sx - sy and y from
	 * (sx + sy) / 2.
	 */
	public static void drawMinimapCursor(Graphics dst, int dotWidth, int dotHeight, int mapWidth, int mapSize, int blink)
	{
		// The rectangle sits above a bottom margin the height of sprite frame 14 and right of a
		// margin the width of frame 15. Its cell comes from the same cursor formula as
		// drawSelectionOverlay.
		int baseY = screenHeight - mapSize - GameConstants.spriteFrames[0xe][3];
		short mapLeft = GameConstants.spriteFrames[0xf][2];
		int sx = wrapIndex(cameraX + (viewCols >> 1) + (viewRows >> 1), gridCols) * mapSize / gridCols
		        + Util.roundingCarry(wrapIndex(cameraX + (viewCols >> 1) + (viewRows >> 1), gridCols) * mapSize,
		                gridCols);
		int sy = wrapIndex(cameraY - (viewCols >> 1) + (viewRows >> 1), gridRows) * mapSize / gridRows
		        + Util.roundingCarry(wrapIndex(cameraY - (viewCols >> 1) + (viewRows >> 1), gridRows) * mapSize,
		                gridRows);
		if (blink > 2)
		{
			dst.setColor(16777215);
			dst.setClip((mapWidth >> 1) + mapLeft + sx - sy - 2, ((sy + sx >> 1) + baseY) - 2, (dotWidth << 2) + 1, (dotHeight << 2) + 1);
			dst.drawRect(mapLeft + (mapWidth >> 1) + sx - sy - 2, baseY + (sx + sy >> 1) - 2, dotWidth << 2, dotHeight << 2);
		}
	}

	/**
	 * Redraws only the content pass for occupied cells of a rectangle that may cross the grid
	 * edge; because wrapIndex folds each coordinate, startCol -1 reaches the last column.
	 */
	protected static void drawMinimapArea(Graphics dst, int dotWidth, int dotHeight, int mapWidth, int mapSize, int startCol, int startRow, int cols, int rows)
	{
		for (int i = 0; i < cols; ++i)
		{
			short col = wrapIndex(startCol + i, gridCols);
			for (int j = 0; j < rows; ++j)
			{
				short row = wrapIndex(startRow + j, gridRows);
				if (cellItems[col][row] != 0)
				{
					drawMinimapCell(dst, dotWidth, dotHeight, col, row, mapSize, false);
				}
			}
		}
	}

	/**
	 * Marks the area as seen by the given player, then redraws it together
	 * with a one-cell ring around it.
	 */
	protected static void revealArea(Graphics dst, int dotWidth, int dotHeight, int mapWidth, int mapSize, int startCol, int startRow, int cols, int rows, byte player)
	{
		// Each cell's terrain dot is redrawn right after its seen bit is set, so a newly seen cell
		// appears at once.
		for (int i = 0; i < cols; ++i)
		{
			short col = wrapIndex(startCol + i, gridCols);
			for (int j = 0; j < rows; ++j)
			{
				short row = wrapIndex(startRow + j, gridRows);
				if (cellItems[col][row] != 0)
				{
					if (isPieceCell(col, row))
					{
						SpriteState piece = getPiece(cellItems[col][row]);
						// Pieces and units owned by that player are not flagged themselves.
						if (piece != null && piece.owner != player)
						{
							piece.seenBy = Util.setBit(piece.seenBy, player, true);
						}
					}
					else
					{
						Unit unit = getUnitAt(col, row);
						if (unit != null && unit.owner != player)
						{
							unit.seenBy = Util.setBit(unit.seenBy, player, true);
						}
					}
				}
				cellSeenBy[col][row] = Util.setBit(cellSeenBy[col][row], player, true);
				drawMinimapCell(dst, dotWidth, dotHeight, col, row, mapSize, true);
			}
		}
		// The content pass comes last and spans one extra cell on each side, so occupants in and
		// around the area are drawn over the fresh terrain dots.
		drawMinimapArea(dst, dotWidth, dotHeight, mapWidth, mapSize, startCol - 1, startRow - 1, cols + 2, rows + 2);
	}

	/**
	 * Draws one isometric dot: the terrain colour in the terrain pass, or a colour for the
	 * occupant's relation in the content pass. Cells that no player in allyMasks[currentPlayer]
	 * has seen get nothing.
	 */
	protected static void drawMinimapCell(Graphics dst, int dotWidth, int dotHeight, int col, int row, int mapSize, boolean terrainPass)
	{
		if ((cellSeenBy[col][row] & allyMasks[currentPlayer]) != 0)
		{
			// Scales the grid position to mapSize: col 5 with mapSize 40 and gridCols 20 gives 10,
			// before the Util.roundingCarry term is added.
			int sx = col * mapSize / gridCols + Util.roundingCarry(col * mapSize, gridCols);
			int sy = row * mapSize / gridRows + Util.roundingCarry(row * mapSize, gridRows);
			int color = -1; // RGB cell marker color, -1 for none
			byte shownOwner;
			if (terrainPass)
			{
				if (isLandCell(col, row))
					color = 0x009900;
				else
					color = 0x00CCFF;
			}
			else
			{
				if (cellItems[col][row] != 0)
				{
					shownOwner = -1;
					// Ids 1..999 are pieces. A negative value is a stack, shown by its last unit; any other is a unit.
					if (cellItems[col][row] > 0 && cellItems[col][row] < 1000)
					{
						SpriteState piece = getPiece(cellItems[col][row]);
						if (piece != null)
						{
							if ((piece.seenBy & allyMasks[currentPlayer]) == 0)
								shownOwner = -1;
							else
								shownOwner = piece.owner;
						}
					}
					else
					{
						Unit unit = getUnitAt(col, row);
						if (unit != null)
						{
							if ((unit.seenBy & allyMasks[currentPlayer]) == 0)
								shownOwner = -1;
							else
								shownOwner = unit.owner;
						}
					}
					// An occupant unseen by the current player's allies keeps shownOwner -1 and
					// gets no dot. Otherwise the colour marks it as own, allied (positive
					// relation) or other.
					if (shownOwner >= 0)
					{
						if (shownOwner == currentPlayer)
							color = 0xFEFEFE;
						else if (relations[currentPlayer][shownOwner] > 0)
							color = 0x0000FF;
						else
							color = 0xff0000;
					}
				}
			}
			if (color > -1)
			{
				dst.setColor(color);
				// x is offset by mapSize to cover the negative range of sx - sy, and y is the
				// halved sum, as in the isometric projection.
				dst.fillRect(mapSize + sx - sy, sx + sy >> 1, dotWidth, dotHeight);
			}
		}
	}

	/**
	 * Shows the eight neighbour marks around the hovered unit. It runs only in phase 1 while that
	 * unit has frame 1 and a positive movesLeft.
	 */
	protected static void drawUnitRange(Graphics g, Unit u)
	{
		// Returns unless controlMode is 1 and the focused unit has order 1 with moves left. The
		// argument u supplies the neighbours, sprite and bar.
		if (duelAnimating || attackAnimating || stepFrame > 0 || advancingTurn || controlMode != 1 || noSelection || focusedUnit == null
		        || focusedUnit.movesLeft <= 0 || focusedUnit.order != 1 || busy || inputLocked)
			return;
		// blinkFrame 6 with tileHeight 16 gives 3 + 8 = 11 pixels from the centre, against 8 for
		// marks that do not pulse.
		int pulseRadius = (blinkFrame() >> 1) + (tileHeight >> 1);
		int halfMarkWidth = GameConstants.spriteFrames[5][2] >> 1;
		int halfMarkHeight = GameConstants.spriteFrames[5][3] >> 1;
		int cx = screenWidth >> 1;
		int cy = screenHeight >> 1;
		for (int i = 0; i < 8; ++i)
		{
			// While dirty, each pass only recomputes its mark and continues, so marks are drawn
			// from the next call on; dirty is cleared after the loop.
			if (dirty)
			{
				short nx = wrapIndex(u.posX + GameData.directionOffsets[0][i], gridCols);
				short ny = wrapIndex(u.posY + GameData.directionOffsets[1][i], gridRows);
				short item = cellItems[nx][ny];
				// An empty neighbour is reachable only when its land test equals whether
				// unitTypes[u.type][3] is non-zero.
				if (item == 0)
				{
					neighborMarks[i] =
					        (byte) (isLandCell(nx, ny) == (GameData.unitTypes[u.type][3] != 0) ? 1 : 0);
					continue;
				}
				if (isPieceCell(nx, ny))
				{
					SpriteState piece = getPiece(item);
					// A piece counts when it is the unit's own, when the type's column 3 is
					// non-zero, or when it has a garrison. A foreign piece is hostile; an own
					// piece is reachable only when column 3 is non-zero.
					if (piece != null
					        && (piece.owner == u.owner || GameData.unitTypes[u.type][3] != 0 || piece.garrison.size() != 0))
					{
						if (piece.owner != u.owner)
						{
							neighborMarks[i] = 2;
							continue;
						}
						neighborMarks[i] = 1;
						if (GameData.unitTypes[u.type][3] == 0)
							neighborMarks[i] = 0;
						continue;
					}
				}
				else
				{
					Unit other = getUnitAt(nx, ny);
					// Another unit is skipped when u's column 3 is 1 and the other is foreign with
					// column 3 zero, or when the other is type 0x17 and u's column 3 is 1.
					// Otherwise it is hostile if foreign and reachable if own.
					if (other != null
					        && (other.owner == u.owner
					                || GameData.unitTypes[u.type][3] != 1 || GameData.unitTypes[other.type][3] != 0)
					        && (other.type != 0x17 || GameData.unitTypes[u.type][3] != 1))
					{
						if (other.owner != u.owner)
						{
							neighborMarks[i] = 2;
							continue;
						}
						neighborMarks[i] = 1;
						continue;
					}
				}
				neighborMarks[i] = 0;
				continue;
			}
			if (neighborMarks[i] <= 0)
				continue;
			int dir = i;
			if (dir < 0)
				dir = 7;
			int radius;
			// The direction equal to tapDirection, or every direction when it is -1, pulses with
			// blinkFrame. The rest stay at half button height.
			if (u.tapDirection == -1 || u.tapDirection == dir)
				radius = pulseRadius;
			else
				radius = tileHeight >> 1;
			// Hostile marks use frame 8 and the others the frame of their direction, placed radius
			// pixels along directionVectors from the screen centre.
			Util.drawSprite(g, 5, (neighborMarks[i] == 2 ? 8 : i),
			        GameData.directionVectors[0][dir] * radius + cx - halfMarkWidth, GameData.directionVectors[1][dir]
			                * radius + cy
			                - halfMarkHeight);
		}
		// dirty is shared with drawSelectionOverlay, but each runs only in its own controlMode, so
		// only one of them consumes it.
		dirty = false;
		Util.drawSprite(g, 2, u.type, centerUnitX, centerUnitY);
		// Type 0x17 units with no attack cooldown get sprite 28 over their icon, except while that
		// same unit is the targeting unit.
		if (u.type == 0x17 && u.attackCooldown == 0
		        && (!targetingMode || targetingUnit.id != u.id))
		{
			Util.drawSprite(g, 28, 0, centerUnitX + Util.iconOffsetX,
			        centerUnitY + Util.iconOffsetY);
		}
		// The bar fill is strength relative to unitTypes column 6, drawn in the owner's palette
		// colour.
		drawProgress(g, u.strength, GameData.unitTypes[u.type][6], centerUnitX, centerUnitY - 4, iconWidth, paletteColor(u.owner));
		// The moves count shows only while elapsedSeconds is above 1 and below 4. Focusing through
		// selectById sets it to 1, which hides the count.
		if (GameState.elapsedSeconds > 1 && GameState.elapsedSeconds < 4)
		{
			String s = String.valueOf(u.movesLeft);
			Util.drawBox(g, centerUnitX, centerUnitY + iconHeight - Util.charHeight - 4, s
			        .length() * Util.charWidth + 4, Util.charHeight + 4, true, -1, GameData.playerStats[currentPlayer][16]);
			Util.drawText(g, s, centerUnitX + 2, centerUnitY + iconHeight - Util.charHeight - 2);
		}
	}

	/**
	 * The image is clipped to its own rectangle, and the frame then drawn around it uses
	 * playerStats column 16 of the current player.
	 */
	public static void drawSprite(Graphics g, GameImage image, int x, int y, int width, int height)
	{
		g.setClip(x, y, width, height);
		g.drawImage(image, x, y, 0);
		// the frame lies around the picture, and what is drawn next is not the picture's either
		g.setClip(0, 0, screenWidth, screenHeight);
		Util.drawFrame(g, x, y, width, height, GameData.playerStats[currentPlayer][16], -2, true);
	}

	/**
	 * With keepSelection set, neither the selection nor the phase changes.
	 */
	protected static void refresh(boolean reselect, boolean keepSelection)
	{
		// After collecting garbage and updating the puzzle screen, reselect moves focus on through
		// cycleSelection, while a plain refresh returns to mode 0.
		System.gc();
		messageQueues[currentPlayer].size();
		messageShowing = false;

		PuzzleScreen.instance.updateScreen();
		if (!keepSelection)
		{
			if (reselect)
				cycleSelection();
			else
			{
				controlMode = 0;
				repaintRequested = true;
			}
		}
	}

	/**
	 * Selects the unit with the given Short id if it qualifies, moves it to the top of its stack
	 * and, with focus, centres the camera on it. Returns false and changes nothing otherwise.
	 */
	protected static boolean selectById(Object id, boolean focus)
	{
		Unit toSelect = getUnit(((Short) id).shortValue());
		boolean onObject = isPieceCell(toSelect.posX, toSelect.posY);
		// With focus, only units with order 1, moves left and targetX -1 qualify. Without focus,
		// order-1 units need moves left and a targetX other than -1. Other units qualify unless
		// their order is 6, and orders 2 and 0x21 also need a cell that is not a piece cell.
		if ((toSelect.movesLeft > 0 && toSelect.order == 1 || toSelect.order != 1) && (focus && toSelect.order == 1
		        && toSelect.targetX == -1 || !focus
		        && (toSelect.order != 1 || toSelect.targetX != -1) && toSelect.order != 6
		        && (toSelect.order != 2 && toSelect.order != 0x21 || !onObject)))
		{
			selectedId = toSelect.id;
			if (focus)
				focusedUnit = toSelect;
			if (cellItems[toSelect.posX][toSelect.posY] < 0)
			{
				/* move the unit to the top of its stack */
				Vector v = (Vector) stacksByCell.get(new Short(cellItems[toSelect.posX][toSelect.posY]));
				// Appending makes the id the last element, which getUnitAt reports for the cell
				// and drawSelectionOverlay starts from.
				v.removeElement(new Short(toSelect.id));
				v.addElement(new Short(toSelect.id));
			}
			// Resetting tick and elapsedSeconds restarts the blink and the delayed moves count.
			// dirty makes the overlays recompute for the new cursor cell.
			if (focus)
			{
				centerOn(toSelect.posX, toSelect.posY);
				GameState.elapsedSeconds = 1;
				GameState.tick = 1;
				dirty = true;
			}
			repaintRequested = true;
			return true;
		}
		return false;
	}

	/**
	 * Triangle wave over a 12-tick cycle: tick 0 gives 6, tick 6 gives 0 and tick 11 gives 5.
	 */
	public static int blinkFrame()
	{
		return Math.abs(6 - (GameState.tick - ((GameState.tick / 12) * 12)));
	}

	/**
	 * Returns null both for unknown ids and for ids mapped to a Unit.
	 */
	protected static SpriteState getPiece(short id)
	{
		Object o = objectsById.get(new Short(id));
		if (o instanceof SpriteState)
			return (SpriteState) o;
		return null;
	}

	/**
	 * Outlines a diamond inside one tile, clipped to the tile's rectangle grown by two pixels.
	 */
	protected static void drawCursor(Graphics g, int x, int y)
	{
		g.setClip(x, y, tileWidth + 2, tileHeight + 2);
		int centerX = (tileWidth >> 1) + x;
		int rightX = tileWidth + x - 1;
		int centerY = (tileHeight >> 1) + y - 1;
		int bottomY = tileHeight + y - 1;
		g.setColor(GameState.cursorColor());
		g.drawLine(x, centerY, centerX - 1, y);
		g.drawLine(x, centerY, centerX - 1, bottomY - 1);
		g.drawLine(rightX, centerY, centerX, y);
		g.drawLine(rightX, centerY, centerX, bottomY - 1);
	}

	/**
	 * Draws two labels side by side: marker 1 with the first value, then marker 2 placed at the
	 * width the first label returned. The first label's text colour changes when playerStats
	 * column 7 does not exceed column 3.
	 */
	public static void drawStockValues(Graphics g, int player, int x, int y, int firstValue, int secondValue)
	{
		int labelWidth = drawLabel(g, x, y, 1, firstValue,
		        GameData.playerStats[player][7] > GameData.playerStats[player][3] ? -1 : 16711680,
		        GameData.playerStats[player][16]);
		drawLabel(g, x + labelWidth, y, 2, secondValue, -1, GameData.playerStats[player][16]);
	}

	/**
	 * Fills width * value / max pixels: value 3, max 10 and width 20 give (60 << 6) / 640 = 6.
	 * With max 0 the fill is width << 6, and the clip limits it to the full width.
	 */
	protected static void drawProgress(Graphics target, int value, int max, int x, int y, int width, int color)
	{
		int ratio = 1;
		int scale = max == 0 ? 1 : max << 6;
		if (max != 0)
			ratio = value;
		if (target != null)
		{
			target.setClip(x, y, width, 5);
			target.setColor(0);
			target.fillRect(x, y, width, 4);
			target.setColor(color);
			target.fillRect(x, y, (ratio * width << 6) / scale, 4);
			target.setColor(0);
			target.drawRect(x, y, width, 4);
		}
	}

	/**
	 * Ids 1 to 999 in cellItems are pieces. Negative coordinates are rejected, but larger ones are
	 * not checked.
	 */
	public static boolean isPieceCell(int x, int y)
	{
		return x >= 0 && y >= 0 && cellItems[x][y] > 0 && cellItems[x][y] < 1000;
	}

	/**
	 * Searches the owner's list forward from the current unit, starting past it when skipCurrent
	 * is set. It then wraps to the start, up to and including the current unit. When
	 * unloadedUnits is not empty, only its first entry is tried.
	 */
	protected static boolean selectNext(boolean focus, boolean skipCurrent)
	{
		Vector units = (Vector) playerUnits.get(currentPlayerKey);
		// With no units for the current player, the selection is cleared and false is returned.
		if (units == null || units.size() == 0)
		{
			selectedId = -1;
			focusedUnit = null;
			noSelection = true;
			return false;
		}
		else
		{
			if (focus)
				noSelection = false;
			if (unloadedUnits.size() <= 0)
			{
				Unit u = pickSelection();
				// Five ids with the current one at index 2 and skipCurrent set are tried in the
				// order 3, 4, 0, 1, 2.
				int currentIndex = units.indexOf(new Short(u.id));
				int i = currentIndex + (skipCurrent ? 1 : 0);
				for (; i < units.size(); ++i)
					if (selectById(units.elementAt(i), focus))
						return true;
				for (i = 0; i <= currentIndex; ++i)
					if (selectById(units.elementAt(i), focus))
						return true;
				if (focus)
					noSelection = true;
			}
			else if (selectById(unloadedUnits.elementAt(0), focus))
				return true;
			return false;
		}
	}

	/**
	 * Returns the unit shown for a cell: null for empty and piece cells, the stack's last id for
	 * negative values, and otherwise the id itself.
	 */
	public static Unit getUnitAt(int x, int y)
	{
		Unit unit = null;
		if (isPieceCell(x, y))
			unit = null;
		else
		{
			short item = cellItems[x][y];
			if (item == 0)
				unit = null;
			else
				unit = getUnit(item < 0 ? ((Short) ((Vector) stacksByCell.get(new Short(item))).lastElement())
				        .shortValue() : item);
		}
		return unit;
	}

	/**
	 * Moves focus past the current unit. Mode 1 enables drawUnitRange, and mode 0 goes back to the
	 * cursor overlay.
	 */
	protected static void cycleSelection()
	{
		if (selectNext(true, true))
			controlMode = 1;
		else
			controlMode = 0;
		repaintRequested = true;
	}

	/**
	 * Brings the camera coordinates back into grid range after centerOn.
	 */
	protected static void wrapCamera()
	{
		cameraX = wrapIndex(cameraX, gridCols);
		cameraY = wrapIndex(cameraY, gridRows);
	}

	/**
	 * Inverse of the cursor formula in drawSelectionOverlay, so cell (col, row) lands under the
	 * cursor. Example: viewCols 10 and viewRows 6 give cameraX = col - 8, and the cursor formula
	 * adds 8 back.
	 */
	public static void centerOn(int col, int row)
	{
		cameraX = col - (viewCols >> 1) - (viewRows >> 1);
		cameraY = row + (viewCols >> 1) - (viewRows >> 1);
		wrapCamera();
		// Outside mode 1 the cursor overlay must recompute for the new cell. In mode 1, selectById
		// sets dirty itself when it focuses.
		if (controlMode != 1)
			dirty = true;
	}

	/**
	 * Cells at 43 or more take the land dot on the minimap and the land test for empty neighbours
	 * in drawUnitRange.
	 */
	public static boolean isLandCell(int x, int y)
	{
		return cellTerrain[x][y] >= 43;
	}

}
