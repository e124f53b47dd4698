package com.jalrorel.game.revival2;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tables and rules: unit, terrain and player tables, directions, path finding, combat values,
 * site yields and the computer players' part of a round.
 *
 * Data assets under dat/ that go with these tables:
 * - m1 .. m46: missions in the layout MenuHelper.loadLevel reads.
 * - planets<id> (planets1, planets2, ...): map id > 0 for BattleController.loadMap; width, height,
 *   ten anchor x,y pairs (-1,-1 ends the list), then the terrain bytes row by row.
 * - missionRes: what Util.loadTable reads into a Hashtable; UTF-8 text, one entry per line
 *   "titleId=mission" giving new Short(titleId) -> new Byte(mission), '#' starts a comment line. It
 *   names the missions past 46; none ships, so the table has no entries.
 */
final class GameData {
    /**
     * Unit types: 0 moves, 1 attack, 2 defence, 3 domain (0 sea, 1 land, 2 both), 4 gold / 10,
     * 5 iron / 10, 6 population = full strength = cargo room, 7 unit and 8 building prerequisite,
     * 9 upgrade, 10 class (0, 1 defenders, 2 others, 3 siege, 4 carrier). Rows: leader, settler,
     * worker, warrior, spearman, archer, galley, swordsman, horseman, pikeman, knight, musketeer,
     * catapult, cavalry, frigate, rifleman, cannon, tank, infantry, transport, artillery, battle
     * tank, hovercraft, rocket battery, governor.
     */
    static final byte[][] unitTypes = {
        {1, 1, 2, 1, 0, 0, 3, 0, 12, 0, 0}, {1, 0, 1, 1, 3, 0, 2, 1, 12, 1, 2},
        {1, 0, 1, 1, 2, 0, 1, 1, 12, 2, 2}, {1, 1, 1, 1, 1, 0, 1, 3, 12, 4, 0},
        {1, 1, 2, 1, 2, 0, 1, 3, 12, 9, 0}, {1, 2, 3, 1, 3, 1, 1, 3, 16, 11, 1},
        {3, 1, 1, 0, 4, 1, 2, 3, 8, 14, 4}, {1, 4, 2, 1, 5, 2, 2, 4, 16, 11, 2},
        {2, 3, 1, 1, 4, 1, 2, 3, 4, 10, 2}, {1, 2, 5, 1, 5, 2, 2, 5, 17, 15, 0},
        {2, 5, 3, 1, 7, 2, 3, 8, 5, 13, 2}, {1, 5, 6, 1, 8, 3, 3, 7, 14, 15, 1},
        {1, 6, 1, 1, 7, 3, 2, 4, 13, 16, 3}, {3, 7, 4, 1, 10, 4, 3, 10, 6, 17, 2},
        {4, 4, 3, 0, 9, 3, 3, 6, 20, 19, 4}, {1, 6, 8, 1, 10, 4, 3, 11, 18, 18, 0},
        {1, 9, 2, 1, 10, 5, 3, 12, 14, 20, 3}, {3, 12, 8, 1, 16, 8, 4, 13, 11, 21, 2},
        {1, 8, 10, 1, 14, 6, 4, 15, 19, 18, 0}, {5, 6, 6, 0, 14, 6, 4, 14, 2, 19, 4},
        {1, 12, 3, 1, 16, 8, 4, 16, 7, 20, 3}, {3, 16, 12, 1, 22, 12, 5, 17, 3, 21, 2},
        {1, 8, 8, 2, 16, 6, 4, 18, 20, 22, 1}, {1, 10, 2, 1, 15, 8, 3, 16, 10, 23, 3},
        {0, 0, 1, 1, 5, 0, 0, 1, 13, 24, 2}
    };
    /**
     * Terrain types: 0 move cost, 1 defence bonus in tenths, 2 food, 3 gold, 4 iron, 5 base frame
     * (0 water, land 15 tundra, 16 desert, 17 grass), 6 overlay frame (coast shape 1..14 on water;
     * frames 18..20 are the edge and fog tiles, sprites 7 and 4).
     */
    static final byte[][] tileStats = new byte[66][];
    /**
     * Start set-up per player: 0 gold / 10, 1 iron / 10, 2 free building and 3 free unit (-1
     * none), 4 and 7 extra start units (-1 none), 5 attitude -40..40, 6 unused.
     */
    static final byte[][] playerData = {
        {10, 5, 16, 4, 3, 0, 0, 1}, {12, 4, 4, 8, 3, 10, 0, 1}, {8, 8, 8, 6, 3, -10, 0, 1},
        {10, 6, 0, 5, 4, 20, 0, 1}, {14, 4, 20, 4, 3, -20, 0, 1}, {9, 7, 21, 6, 3, 30, 0, 1},
        {11, 5, 13, 8, 3, -30, 0, 1}, {5, 5, -1, -1, 3, -40, 0, -1}
    };
    /** Per player statistics, 20 columns (see resetPlayerStats and updatePieces). */
    static final short[][] playerStats = new short[8][20];
    /** Per region: land cells by class 15, 16, 17, then rich grass by food, gold and iron. */
    static final short[][] regionStats = new short[10][6];
    /** Region anchors; the list ends at the first -1, -1. */
    static final byte[] anchorX = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static final byte[] anchorY = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /** Level of each player, 0..3 for computer players, 4 for people. */
    static final byte[] playerLevels = new byte[8];
    static final byte[] thresholds = {6, 5, 4, 3, 3};
    static final byte[] minRanks = {12, 10, 8, 6, 6};
    static final byte[] marginByLevel = {6, 5, 4, 3, 3};
    static final byte[] levelChance = {40, 30, 20, 10, 10};
    static final byte[] typeChance = {10, 20, 30, 40, 50, 60};
    /** Map steps by direction: 0 up, clockwise to 7 up-left, 8 none. */
    static final byte[][] directionOffsets = {{-1, 0, 1, 1, 1, 0, -1, -1, 0}, {-1, -1, -1, 0, 1, 1, 1, 0, 0}};
    /** The same steps on screen, x in quarter cell widths and y in half cell heights. */
    static final byte[][] stepOffsets = {{0, 2, 4, 2, 0, -2, -4, -2, 0}, {-2, -1, 0, 1, 2, 1, 0, -1, 0}};
    /** Screen unit vectors by direction. */
    static final byte[][] directionVectors = {{0, 1, 1, 1, 0, -1, -1, -1, 0}, {-1, -1, 0, 1, 1, 1, 0, -1, 0}};
    /** A site's 3x3 cells in drawing order (centre at 4) and where each is drawn. */
    static final byte[][] blockOffsets = {{-1, -1, 0, -1, 0, 1, 0, 1, 1}, {-1, 0, -1, 1, 0, -1, 1, 0, 1}};
    static final byte[][] drawOffsets = {{0, -2, 2, -4, 0, 4, -2, 2, 0}, {-2, -1, -1, 0, 0, 0, 1, 1, 2}};
    static final Hashtable settings = new Hashtable();
    /** Objects each player has seen and may attack; per-type counts and population at the last updated site. */
    static final Vector[] objectLists = new Vector[8];
    static final int[] unitCounts = new int[25];
    static final int[] trainedCounts = new int[10];
    static int usedPopulation;
    static final Vector deadIds = new Vector();
    /** Computer units that wait for a shown battle to end before they play this round. */
    static final Vector unplayed = new Vector();
    static final Vector markerXs = new Vector();
    static final Vector markerYs = new Vector();
    static final Vector markerTypes = new Vector();
    /** findPath's frontier, its path costs and the cells done; mode 1 (cursor preview) sets score. */
    static final Vector searchOpen = new Vector();
    static final Vector searchCosts = new Vector();
    static final Vector searchClosed = new Vector();
    static int searchMode;
    /** Turns the last previewed path takes. */
    static int pathTurns;
    /** regionAt's cache: the region of each cell, and the terrain grid and anchors it was made from. */
    private static byte[][] regions;
    private static byte[][] regionsGrid;
    private static final byte[][] regionsAnchors = new byte[2][];

    static {
        // 0 ocean, 1..42 coast; 43 tundra, 44 desert, 45 grass, 46 forest, 47 hills, 48 mountains,
        // 49 oasis, 50 wheat, 51 gold, 52 iron, 53 jungle, 54 swamp, 55 dunes, 56..63 as 46..53,
        // 64 and 65 tundra and grass edges.
        byte[][] land = {
            {1, 0, 0, 0, 1, 15, 15}, {1, 0, 0, 1, 1, 16, 16}, {1, 0, 2, 1, 0, 17, 17},
            {2, 2, 1, 0, 2, 17, 28}, {2, 3, 0, 2, 1, 16, 29}, {3, 5, 0, 1, 3, 15, 30},
            {1, 0, 3, 1, 0, 16, 21}, {1, 0, 3, 1, 0, 17, 22}, {1, 0, 1, 3, 0, 17, 23},
            {1, 1, 0, 1, 4, 15, 24}, {2, 1, 1, 0, 1, 17, 25}, {2, 0, 1, 0, 0, 17, 26},
            {1, 0, 0, 0, 1, 16, 27}
        };
        for (int t = 0; t < 66; t++) {
            tileStats[t] = t < 43 ? new byte[]{1, 0, 1, (byte) (t > 0 ? 1 : 0), 0, 0, (byte) (t > 0 ? (t - 1) % 14 + 1 : 0)}
                    : land[t < 56 ? t - 43 : t < 64 ? t - 53 : t == 64 ? 0 : 2];
        }
        for (int p = 0; p < 8; p++) {
            objectLists[p] = new Vector();
        }
    }

    static byte directionOf(int dx, int dy) {
        byte d = 0;
        while (d < 8 && (directionOffsets[0][d] != dx || directionOffsets[1][d] != dy)) {
            d++;
        }
        return d;
    }

    /** -1, 0 or 1 by the sign of a, 0 while b is more than twice as long. */
    static int axisStep(int a, int b) {
        return Math.abs(a) * 2 < Math.abs(b) ? 0 : a > 0 ? 1 : a < 0 ? -1 : 0;
    }

    /** The shortest signed step across a wrapping axis of the given size. */
    static int wrapDelta(int d, int size) {
        d = MapBoard.wrapIndex(d, size);
        return d > size >> 1 ? d - size : d;
    }

    private static int wrapX(int x) {
        return MapBoard.wrapIndex(x, MapBoard.gridCols);
    }

    private static int wrapY(int y) {
        return MapBoard.wrapIndex(y, MapBoard.gridRows);
    }

    /** The player whose unit or site stands on the cell, -1 for an empty cell. */
    private static int ownerOf(int x, int y) {
        if (MapBoard.isPieceCell(x, y)) {
            return MapBoard.getPiece(MapBoard.cellItems[x][y]).owner;
        }
        Unit u = MapBoard.getUnitAt(x, y);
        return u == null ? -1 : u.owner;
    }

    /**
     * Breadth-first search back from the target. Returns the direction of the first step from
     * (fx, fy), 8 when already there, and 10 when the target is not reached within a path cost
     * (tileStats column 0 summed) of maxCost.
     * Only cells of the unit's domain that are empty or the player's own are crossed; the target
     * itself may hold anything.
     */
    static int findPath(int fx, int fy, int tx, int ty, int maxCost, boolean naval, byte player, int movesPerTurn, int movesLeft) {
        searchOpen.removeAllElements();
        searchCosts.removeAllElements();
        searchClosed.removeAllElements();
        if (fx == tx && fy == ty) {
            return 8;
        }
        boolean[] seen = new boolean[MapBoard.gridCols * MapBoard.gridRows];
        seen[tx * MapBoard.gridRows + ty] = true;
        searchOpen.addElement(new Integer(tx * MapBoard.gridRows + ty));
        searchCosts.addElement(new Integer(0));
        while (searchOpen.size() > 0 && ((Integer) searchCosts.elementAt(0)).intValue() < maxCost) {
            int cell = ((Integer) searchOpen.elementAt(0)).intValue();
            int x = cell / MapBoard.gridRows;
            int y = cell % MapBoard.gridRows;
            int cost = ((Integer) searchCosts.elementAt(0)).intValue() + tileStats[MapBoard.cellTerrain[x][y]][0];
            searchClosed.addElement(searchOpen.elementAt(0));
            searchOpen.removeElementAt(0);
            searchCosts.removeElementAt(0);
            for (int d = 0; d < 8; d++) {
                int nx = wrapX(x - directionOffsets[0][d]);
                int ny = wrapY(y - directionOffsets[1][d]);
                if (nx == fx && ny == fy) {
                    if (searchMode == 1) {
                        pathTurns = cost <= movesLeft ? 1 : 1 + (cost - movesLeft + movesPerTurn - 1) / Math.max(1, movesPerTurn);
                    }
                    return d;
                }
                if (!seen[nx * MapBoard.gridRows + ny] && MapBoard.isLandCell(nx, ny) != naval
                        && (MapBoard.cellItems[nx][ny] == 0 || ownerOf(nx, ny) == player)) {
                    seen[nx * MapBoard.gridRows + ny] = true;
                    searchOpen.addElement(new Integer(nx * MapBoard.gridRows + ny));
                    searchCosts.addElement(new Integer(cost));
                }
            }
        }
        return 10;
    }

    /** One step along findPath toward the unit's target; false when no step was taken. */
    static boolean stepTowards(Unit u, boolean naval, int player) {
        int d = findPath(u.posX, u.posY, u.targetX, u.targetY, 300, naval, (byte) player, unitTypes[u.type][0], u.movesLeft);
        return d < 8 && BattleController.moveUnit(u, directionOffsets[0][d], directionOffsets[1][d], false) > 1;
    }

    /** Attack (col 1) or defence (col 2) in tenths; full experience adds half. */
    static int unitStat(Unit u, int col) {
        int base = unitTypes[u.type][col] * 10;
        int cap = Math.max(1, unitTypes[u.type][6] << 1);
        return base + base * Math.min(u.experience, cap) / (cap << 1);
    }

    /** A combat roll between half the stat and the full stat, in tenths. */
    static int rollDice(Unit u, int col) {
        return Util.randomRange(unitStat(u, col) >> 1, unitStat(u, col));
    }

    /** The era of a player, 0..3: the highest tier (building column 12) among its buildings. */
    static int computeRank(byte p) {
        int rank = 0;
        for (int b = 0; b < Cursor.buildingTypes.length; b++) {
            if ((Cursor.buildingFlags[b] & 1 << p) != 0) {
                rank = Math.max(rank, Cursor.buildingTypes[b][12]);
            }
        }
        return rank;
    }

    private static int chainOf(int b) {
        while (Cursor.buildingTypes[b][2] != b) {
            b = Cursor.buildingTypes[b][2];
        }
        return b;
    }

    /** True while the site has no building of the chain (base type and its upgrades) of type b. */
    static boolean canBuild(SpriteState site, int b) {
        for (int i = 0; i < 9; i++) {
            if (site.tiles[i / 3][i % 3] >= 0 && chainOf(site.tiles[i / 3][i % 3]) == chainOf(b)) {
                return false;
            }
        }
        return true;
    }

    /** True when a site stands within r cells of (x, y). */
    static boolean hasSiteNear(int x, int y, int r) {
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                if (MapBoard.isPieceCell(wrapX(x + dx), wrapY(y + dy))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The region (land mass of an anchor) of a land cell, -1 at sea or on land with no anchor. */
    static byte regionAt(int x, int y) {
        if (regionsGrid != MapBoard.cellTerrain || !Arrays.equals(regionsAnchors[0], anchorX) || !Arrays.equals(regionsAnchors[1], anchorY)) {
            regionsGrid = MapBoard.cellTerrain;
            regionsAnchors[0] = anchorX.clone();
            regionsAnchors[1] = anchorY.clone();
            regions = new byte[MapBoard.gridCols][MapBoard.gridRows];
            for (int i = 0; i < regions.length; i++) {
                Arrays.fill(regions[i], (byte) -1);
            }
            Vector open = new Vector();
            for (byte r = 0; r < 10 && (anchorX[r] != -1 || anchorY[r] != -1); r++) {
                open.addElement(new int[]{anchorX[r], anchorY[r]});
                while (open.size() > 0) {
                    int[] c = (int[]) open.elementAt(0);
                    open.removeElementAt(0);
                    if (MapBoard.isLandCell(c[0], c[1]) && regions[c[0]][c[1]] == -1) {
                        regions[c[0]][c[1]] = r;
                        for (int d = 0; d < 8; d++) {
                            open.addElement(new int[]{wrapX(c[0] + directionOffsets[0][d]), wrapY(c[1] + directionOffsets[1][d])});
                        }
                    }
                }
            }
        }
        return MapBoard.isLandCell(x, y) ? regions[x][y] : -1;
    }

    /** Worth of a site at (x, y) for player: food and/or other yields of its 3x3, less foreign neighbours. */
    static int siteWorth(int x, int y, byte player, boolean food, boolean goods) {
        int worth = 0;
        for (int i = 0; i < 9; i++) {
            int nx = wrapX(x + blockOffsets[0][i]);
            int ny = wrapY(y + blockOffsets[1][i]);
            byte[] t = tileStats[MapBoard.cellTerrain[nx][ny]];
            worth += (food ? t[2] : 0) + (goods ? t[3] + t[4] : 0) - (ownerOf(nx, ny) != -1 && ownerOf(nx, ny) != player ? 4 : 0);
        }
        return MapBoard.isLandCell(x, y) ? worth : 0;
    }

    /**
     * Recomputes a site's building counts and attributes (0 food = most population, 1 gold, 2 iron
     * less upkeep, 3 research, 4 growth, 5 defence %) from its buildings and their cells, and the
     * population and unit counts of the units at home there. Returns its governor (type 24).
     */
    static Unit updateSite(SpriteState site) {
        Unit governor = null;
        short[] attrs = site.attributes;
        attrs[0] = 10;
        attrs[1] = 2;
        attrs[2] = 2;
        attrs[3] = 3;
        attrs[4] = 1;
        attrs[5] = 0;
        Arrays.fill(site.buildingCounts, (byte) 0);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                byte[] t = tileStats[MapBoard.cellTerrain[wrapX(site.cellX - 1 + i)][wrapY(site.cellY - 1 + j)]];
                byte b = site.tiles[i][j];
                if (i == 1 && j == 1) {
                    attrs[0] += t[2];
                    attrs[1] += t[3];
                    attrs[2] += t[4];
                }
                if (b < 0 || site.buildCol == i && site.buildRow == j && site.buildProgress > 0) {
                    continue;
                }
                site.buildingCounts[b]++;
                byte attr = Cursor.buildingTypes[b][4];
                if (attr >= 0) {
                    attrs[attr] += Cursor.buildingTypes[b][0] * (attr < 3 ? t[2 + attr] : 1);
                }
                attrs[2] -= Cursor.buildingTypes[b][9];
            }
        }
        usedPopulation = 0;
        Arrays.fill(unitCounts, 0);
        Vector ids = (Vector) BattleController.playerUnits.get(BattleController.playerKeys[site.owner]);
        for (int i = 0; ids != null && i < ids.size(); i++) {
            Unit u = MapBoard.getUnit(((Short) ids.elementAt(i)).shortValue());
            if (u != null && u.homeId == site.id) {
                usedPopulation += unitTypes[u.type][6];
                unitCounts[u.type]++;
                if (u.type == 24) {
                    governor = u;
                }
            }
        }
        return governor;
    }

    /** Text id naming a relation: 368 (40) to 374 (10), 376 war, 378 none. */
    static short relationLabel(byte relation) {
        return (short) (relation == -40 ? 376 : relation > 0 ? 376 - relation / 5 : 378);
    }

    /** Sends a unit home: part of its price back by experience (as Cursor.showDisbandInfo shows), then it goes. */
    static void disbandUnit(Unit u) {
        int cap = Math.max(1, Math.max(unitTypes[u.type][1], unitTypes[u.type][2]) << 1);
        int share = u.experience == 0 ? cap >> 1 : Math.min(u.experience, cap);
        BattleController.goldStock[u.owner] += unitTypes[u.type][4] * 10 * share / cap;
        Cursor.ironStock[u.owner] += unitTypes[u.type][5] * 10 * share / cap;
        BattleController.removeUnitTree(u, -1, false, false);
    }

    /** The site a settler founds on its cell; the settler is used up. The caller places the site. */
    static SpriteState foundSite(Unit settler, short[] name) {
        BattleController.removeUnitTree(settler, -1, false, false);
        return new SpriteState(settler.owner, settler.posX, settler.posY, (short) 10, name);
    }

    /** Another player with a unit (or, with sites set, a site) next to (x, y), -1 if none. */
    static byte foreignNeighbour(int x, int y, byte owner, boolean sites) {
        for (int d = 0; d < 8; d++) {
            int nx = wrapX(x + directionOffsets[0][d]);
            int ny = wrapY(y + directionOffsets[1][d]);
            int p = sites || !MapBoard.isPieceCell(nx, ny) ? ownerOf(nx, ny) : -1;
            if (p >= 0 && p != owner) {
                return (byte) p;
            }
        }
        return -1;
    }

    /** A worker may build on any land cell that holds no site. */
    static boolean isBuildSite(int x, int y) {
        return MapBoard.isLandCell(x, y) && !MapBoard.isPieceCell(x, y);
    }

    /** Gives the unit an order (its mode) in place of its target; 2 holds its cell. */
    static void assignTask(Unit u, int task) {
        u.order = (byte) task;
        u.targetX = -1;
        u.targetY = -1;
    }

    /** Adds an object to (or takes it off) the list of what the player has seen. */
    static void setVisible(Object o, byte player, boolean on) {
        objectLists[player].removeElement(o);
        if (on) {
            objectLists[player].addElement(o);
        }
    }

    /** Takes a removed object off every player's list. */
    static void forgetObject(Object o) {
        for (int p = 0; p < 8; p++) {
            objectLists[p].removeElement(o);
        }
    }

    /** Picks the player's next research at random among what it can research now. */
    static void pickResearch(byte p) {
        int found = 0;
        for (int n = 0; n < unitTypes.length + Cursor.buildingTypes.length; n++) {
            boolean unit = n < unitTypes.length;
            int i = unit ? n : n - unitTypes.length;
            byte[] row = unit ? unitTypes[i] : Cursor.buildingTypes[i];
            byte[][] restrict = unit ? Cursor.restrictUnits : Cursor.restrictSites;
            if (restrict[p][0] != i && restrict[p][1] != i && (Cursor.unitFlags[row[7]] & 1 << p) != 0
                    && (Cursor.buildingFlags[row[8]] & 1 << p) != 0
                    && ((unit ? Cursor.unitFlags : Cursor.buildingFlags)[i] & 1 << p) == 0
                    && Util.randomRange(0, found++) == 0) {
                Cursor.researchKind[p] = (short) (unit ? 1 : 2);
                BattleController.researchTarget[p] = (byte) i;
            }
        }
    }

    /**
     * The governor's building job: starts the first building (from a random type on) that the
     * site may take on a free cell, or an upgrade of one it has, when nothing is being built.
     */
    static void startSiteBuilding(SpriteState site, boolean messages) {
        int start = Util.randomRange(0, 24);
        for (int n = 0; n < 25 && site.buildProgress == 0; n++) {
            byte b = (byte) ((start + n) % 25);
            if ((Cursor.buildingFlags[b] & 1 << site.owner) == 0 || Cursor.restrictSites[site.owner][0] == b || Cursor.restrictSites[site.owner][1] == b) {
                continue;
            }
            for (int i = 0; i < 9; i++) {
                byte has = site.tiles[i / 3][i % 3];
                boolean land = MapBoard.isLandCell(wrapX(site.cellX - 1 + i / 3), wrapY(site.cellY - 1 + i % 3));
                if ((has < 0 ? Cursor.buildingTypes[b][2] == b && (canBuild(site, b) || Cursor.buildingTypes[b][10] > 1) : Cursor.buildingTypes[b][2] == has && has != b)
                        && (i == 4) == (Cursor.buildingTypes[b][4] == 5) && land == (b != 20)
                        && Cursor.tryPlaceTile(site, b, i / 3, i % 3, messages)) {
                    return;
                }
            }
        }
    }

    /** The known land unit type (3..23) with the highest value in col, defenders only for col 2. */
    private static byte bestUnit(byte p, int col) {
        byte best = 3;
        for (byte t = 4; t < 24; t++) {
            if ((Cursor.unitFlags[t] & 1 << p) != 0 && unitTypes[t][3] != 0 && (col != 2 || unitTypes[t][10] < 2)
                    && unitTypes[t][col] > unitTypes[best][col]) {
                best = t;
            }
        }
        return best;
    }

    /**
     * The computer players' part of the round, after the last person's turn: each one's sites
     * earn, build, train and research, then its units act.
     */
    static void advanceRound() {
        Object[] players = new Object[BattleController.activePlayers.size()];
        BattleController.activePlayers.copyInto(players);
        for (int n = 0; n < players.length; n++) {
            byte p = ((Byte) players[n]).byteValue();
            if (BattleController.humanPlayers.contains(players[n]) || !BattleController.activePlayers.contains(players[n])) {
                continue;
            }
            MenuHelper.showProgress(true);
            BattleController.startTurnUnits(p);
            BattleController.resetPlayerStats(p);
            BattleController.updatePieces(p);
            BattleController.payUnitUpkeep(p);
            BattleController.checkResearch(p);
            // Treaties offered to it are agreed when its own stance allows that level, war at
            // once; its talks delays run down, then it weighs its relations as a person's turn does.
            for (int i = 0; i < players.length; i++) {
                byte q = ((Byte) players[i]).byteValue();
                byte offer = BattleController.treatyOffers[p][q];
                if (offer != 0 && (offer < 0 || offer <= BattleController.capByReputation(p, BattleController.desiredRelation(p, q)))) {
                    BattleController.relations[p][q] = offer;
                    BattleController.relations[q][p] = offer;
                    BattleController.randomizeDelay(p, q, true);
                    BattleController.queueMessage(offer < 0 ? (short) 213 : (short) 222, 0, new Object[]{new Short(relationLabel(offer)),
                            new Integer(BattleController.negotiationDelays[q][p])}, new byte[]{24, p}, q, (byte) 0, BattleController.playerNameIds[p], 10);
                }
                BattleController.treatyOffers[p][q] = 0;
                BattleController.negotiationDelays[p][q] = (byte) Math.max(0, BattleController.negotiationDelays[p][q] - 1);
            }
            BattleController.updateRelations(p);
            if (Cursor.researchKind[p] == 0) {
                pickResearch(p);
            }
            Vector sites = (Vector) BattleController.piecesByPlayer.get(BattleController.playerKeys[p]);
            Vector ids = (Vector) BattleController.playerUnits.get(BattleController.playerKeys[p]);
            Object[] units = new Object[ids == null ? 0 : ids.size()];
            if (ids != null) {
                ids.copyInto(units);
            }
            int settlers = 0;
            for (int i = 0; i < units.length; i++) {
                Unit u = MapBoard.getUnit(((Short) units[i]).shortValue());
                settlers += u != null && u.type == 1 ? 1 : 0;
            }
            playerStats[p][0] = (short) units.length;
            playerStats[p][9] = (short) (sites == null ? 0 : sites.size());
            for (int i = 0; i < playerStats[p][9]; i++) {
                SpriteState site = MapBoard.getPiece(((Short) sites.elementAt(i)).shortValue());
                startSiteBuilding(site, false);
                updateSite(site);
                Cursor.startTraining(site, playerStats[p][9] + settlers < 3 + playerLevels[p] && settlers == 0 ? 1
                        : bestUnit(p, site.garrison.size() < 2 ? 2 : 1), (byte) 1, true);
            }
            for (int i = 0; i < units.length; i++) {
                unplayed.addElement(MapBoard.getUnit(((Short) units[i]).shortValue()));
            }
            playUnits();
            MenuHelper.showProgress(true);
        }
    }

    /**
     * Plays the computer units still to play this round, in order, until one starts a battle that
     * is shown; the frame update calls it again once that battle is over.
     */
    static void playUnits() {
        while (!MapBoard.duelAnimating && unplayed.size() > 0) {
            Unit u = (Unit) unplayed.elementAt(0);
            unplayed.removeElementAt(0);
            if (u != null && MapBoard.getUnit(u.id) == u && (u.order == 1 || u.order == 2) && u.movesLeft > 0) {
                playUnit(u, u.owner);
            }
        }
    }

    /**
     * One computer unit's turn: a settler founds a site where it may or heads for the best place
     * nearby; a fighter holds a site it alone defends, otherwise it goes for the nearest enemy
     * it has seen.
     */
    private static void playUnit(Unit u, byte p) {
        SpriteState site = MapBoard.isPieceCell(u.posX, u.posY) ? MapBoard.getPiece(MapBoard.cellItems[u.posX][u.posY]) : null;
        if (u.type == 1) {
            if (site == null && !hasSiteNear(u.posX, u.posY, 3) && siteWorth(u.posX, u.posY, p, true, false) > 0) {
                BattleController.placePiece(foundSite(u, Util.randomName()), -1);
                return;
            }
            for (int best = u.targetX == -1 ? 0 : 99, i = 0; i < 81; i++) {
                int x = wrapX(u.posX + i / 9 - 4);
                int y = wrapY(u.posY + i % 9 - 4);
                int worth = MapBoard.cellItems[x][y] == 0 && !hasSiteNear(x, y, 3) ? siteWorth(x, y, p, true, true) : 0;
                if (worth > best && findPath(u.posX, u.posY, x, y, 90, false, p, 1, 1) != 10) {
                    best = worth;
                    u.order = 1;
                    u.targetX = (short) x;
                    u.targetY = (short) y;
                }
            }
        } else if (unitTypes[u.type][1] > 0 && u.type != 0 && u.type != 24) {
            if (site != null && unitTypes[u.type][10] < 2 && site.garrison.size() < 3) {
                assignTask(u, 2);
                return;
            }
            int near = 12;
            for (int i = objectLists[p].size() - 1; i >= 0; i--) {
                Object o = objectLists[p].elementAt(i);
                boolean unit = o instanceof Unit;
                short id = unit ? ((Unit) o).id : ((SpriteState) o).id;
                if (unit ? MapBoard.getUnit(id) != o || ((Unit) o).order == 6 : MapBoard.getPiece(id) != o) {
                    objectLists[p].removeElementAt(i);
                    continue;
                }
                int x = unit ? ((Unit) o).posX : ((SpriteState) o).cellX;
                int y = unit ? ((Unit) o).posY : ((SpriteState) o).cellY;
                int d = Math.max(Math.abs(wrapDelta(x - u.posX, MapBoard.gridCols)), Math.abs(wrapDelta(y - u.posY, MapBoard.gridRows)));
                if (BattleController.relations[p][unit ? ((Unit) o).owner : ((SpriteState) o).owner] < 0 && d < near) {
                    near = d;
                    u.order = 1;
                    u.targetX = (short) x;
                    u.targetY = (short) y;
                }
            }
        }
        for (int k = 0; k < 8 && u.targetX != -1 && u.movesLeft > 0 && MapBoard.getUnit(u.id) == u; k++) {
            if (u.posX == u.targetX && u.posY == u.targetY || !stepTowards(u, unitTypes[u.type][3] == 0, p)) {
                u.targetX = -1;
                u.targetY = -1;
            }
        }
    }
}
