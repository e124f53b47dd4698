/*
 * Generates a random map in place in BattleController.cellTerrain, indexed [x][y], where 0 is
 * water, 43, 44 and 45 are tundra, desert and grass land, and 1..42 are coast tiles. generate
 * seeds up to maxRegions regions, grows each along a random walk, widens them around the walked
 * cells and flattens all land to 45. It then splits the land into bands by y with assignBands,
 * edges water with smoothGrid, and adds border tiles, 2x2 templates and scattered features. The
 * helpers share the static grid, width, height and budget that generate sets, so they only work
 * after it has assigned them.
 */
package com.jalrorel.game.revival2;

import java.util.Vector;

public final class MapGenerator {
   /**
    * Same array as BattleController.cellTerrain, so every write here changes that map directly.
    */
   private static byte[][] grid;
   private static int width;
   private static int height;
   /**
    * Holds the land target while growing, then the sum of region targets during filling, and
    * finally the number of land cells, which scalePermille reads.
    */
   private static int budget;
   /**
    * Row 0 holds dx and row 1 dy: index 0 is (-1,-1), 1 (0,-1), 2 (1,-1), 3 (1,0), 4 (1,1), 5
    * (0,1), 6 (-1,1), 7 (-1,0). The order runs around the cell, so indices i-1 and i+1 (mod 8)
    * flank i; odd indices are orthogonal and even ones diagonal.
    */
   private static final int[][] NEIGHBOR_DELTAS = new int[][]{{-1, 0, 1, 1, 1, 0, -1, -1}, {-1, -1, -1, 0, 1, 1, 1, 0}};
   /**
    * Side 0 is (0,-1), 1 is (1,0), 2 is (0,1) and 3 is (-1,0), so side s and (s+2)%4 are opposite.
    */
   private static final int[][] RING_DELTAS = new int[][]{{0, 1, 0, -1}, {-1, 0, 1, 0}};
   // coast tiles 1..42: a group of 14 each beside tundra (TUNDRA_TILES), desert (DESERT_TILES) and grass,
   // four edges, four corners and two straits, four bays; the side is the land's (RING_DELTAS order)
   private static final byte[][] EDGE_TABLE = new byte[][]{{1, 2, 3, 4}, {15, 16, 17, 18}, {29, 30, 31, 32}};
   /**
    * Indices 0..3 are corners with land on sides (0,1), (1,2), (2,3) and (0,3). Index 4 is the
    * strait with land on sides 1 and 3, and 5 the strait with land on 0 and 2.
    */
   private static final byte[][] CORNER_TABLE = new byte[][]{{5, 6, 7, 8, 9, 10}, {19, 20, 21, 22, 23, 24}, {33, 34, 35, 36, 37, 38}};
   /**
    * Indexed by the side opposite the single water side, as smoothGrid computes (side + 2) % 4.
    */
   private static final byte[][] BAY_TABLE = new byte[][]{{11, 12, 13, 14}, {25, 26, 27, 28}, {39, 40, 41, 42}};
   private static final byte[] TUNDRA_TILES = new byte[]{43};
   private static final byte[] DESERT_TILES = new byte[]{44};

   private static int scalePermille(int permille) {
      // Integer per-mille of budget: 1100 land cells and 20 give 22, and a result under 1 becomes
      // 0.
      return budget * permille / 1000;
   }

   private static void assignBands(int bandSize, int bandOffset) {
      // Half the band width in cells, with the size capped so band and offset stay within 100
      // percent. Example with height 64, bandSize 30, bandOffset 20: bandHalf 9, topMargin 6,
      // upperEdge 15, lowerEdge 49, bottomEdge 58.
      int bandHalf = height * Math.min(bandSize, 100 - Math.abs(bandOffset)) / 2 / 100;
      int topMargin = Math.max(0, height * bandOffset / 2 / 100);
      int upperEdge = topMargin + bandHalf;
      int lowerEdge = height - topMargin - bandHalf;
      int bottomEdge = height - topMargin;
      // One random shift per block of ten first-index rows, plus an extra slot. The last slot is
      // never assigned and stays 0, so the final block eases toward no shift.
      int[] offsets = new int[grid.length / 10 + 2];

      for(int index = 0; index < grid.length / 10 + 1; ++index) {
         offsets[index] = Util.randomRange(-height / 6, height / 6);
      }

      for(int row = 0; row < grid.length; ++row) {
         int jitter = Util.randomRange(-1, 1);
         // interpolate the band shift between the offsets of neighbouring blocks of ten rows
         int shift = offsets[row / 10] + (10 - ((row / 10 + 1) * 10 - row)) * (offsets[row / 10 + 1] - offsets[row / 10]) / 10 + jitter;

         for(int col = 0; col < grid[0].length; ++col) {
            if(grid[row][col] != 0) {
               byte tile;
               // col is the y index and is compared with height. With the example above and no
               // shift or jitter, y 0..5 becomes tundra 43, 6..14 grass 45, 15..48 desert 44,
               // 49..57 grass and 58..63 tundra.
               if(col >= topMargin + jitter) {
                  if(col < upperEdge + shift) {
                     tile = 45;
                  } else if(col < lowerEdge + shift && (bandOffset <= 0 || bandSize + bandOffset < 100)) {
                     tile = 44;
                  } else if(col < bottomEdge + jitter) {
                     tile = 45;
                  } else {
                     tile = 43;
                  }
               } else {
                  tile = 43;
               }

               grid[row][col] = tile;
            }
         }
      }

   }

   /**
    * Land is placed only on cells that read 0, so non-zero values already in the array count as
    * taken. The amount arguments are per-mille of the final land count, and the template count is
    * a quarter of denseDecorAmount.
    */
   public static void generate(int mapWidth, int mapHeight, int maxRegions, int landPercent, int bandSize, int bandOffset, int borderAmount, int denseDecorAmount, int sparseDecorAmount, int wideDecorAmount) {
      Vector regions = new Vector();
      int[] cellCounts = new int[maxRegions];
      int[] headX = new int[maxRegions];
      int[] headY = new int[maxRegions];
      int[] headings = new int[maxRegions];
      boolean[] growing = new boolean[maxRegions];
      int[] growthLimits = new int[maxRegions];
      int[] targets = new int[maxRegions];
      int[] filled = new int[maxRegions];
      width = mapWidth;
      height = mapHeight;
      grid = BattleController.cellTerrain;

      // Regions that never get a fill cell keep anchors of -1.
      for(int anchor = 0; anchor < GameData.anchorX.length; ++anchor) {
         GameData.anchorX[anchor] = -1;
         GameData.anchorY[anchor] = -1;
      }

      // Example: 64 x 64 with landPercent 30 gives budget 1228. With maxRegions 4, maxPath is
      // min(1228 / 4 >> 1, 150) = 150 walk steps, since / binds tighter than >>.
      budget = width * landPercent * height / 100;
      int maxPath = Math.min(budget / maxRegions >> 1, 150);
      int templateAmount = denseDecorAmount / 4;
      MenuHelper.showProgress(true);
      int regionCount = 0;

      // seed one starting cell per region
      for(int seed = 0; seed < maxRegions; ++seed) {
         int[][] path = new int[maxPath][2];

         for(int attempt = 0; attempt < 100; ++attempt) {
            int x = Util.randomRange(0, width - 1);
            int y = Util.randomRange(0, height - 1);
            // Seeds need a wide empty margin, radius 10..15 with fewer than four regions and 5..15
            // otherwise, so regions start apart.
            if(grid[x][y] == 0 && canPlace(x, y, regionCount + 1, Util.randomRange(maxRegions < 4?10:5, 15))) {
               ++regionCount;
               regions.addElement(path);
               path[0][0] = x;
               path[0][1] = y;
               grid[x][y] = (byte)regionCount;
               ++cellCounts[regionCount - 1];
               headings[regionCount - 1] = Util.randomRange(0, 7);
               headX[regionCount - 1] = x;
               headY[regionCount - 1] = y;
               growing[regionCount - 1] = true;
               break;
            }

            // After 100 failed tries no further regions are seeded, so regionCount can end below
            // maxRegions.
            if(attempt >= 99) {
               seed = maxRegions;
            }
         }
      }

      MenuHelper.showProgress(true);

      for(int region = 0; region < regionCount; ++region) {
         // The target is the even share of budget plus or minus half of it, at least the seed cell
         // and at most 1000; the walk stops at a quarter of the target, capped at 150. Example:
         // share 307 and a draw of +93 give target 400 and walk limit 100.
         targets[region] = Math.min(1000, Math.max(cellCounts[region], budget / regionCount + Util.randomRange(-budget / regionCount >> 1, budget / regionCount >> 1)));
         growthLimits[region] = Math.min(targets[region] >> 2, 150);
      }

      // grow each region along a random walk
      for(int step = 1; step < maxPath; ++step) {
         for(int region = 0; region < regionCount; ++region) {
            if(growing[region]) {
               if(cellCounts[region] >= growthLimits[region]) {
                  growing[region] = false;
               } else {
                  // A region either adds a cell at path[step] or stops for good, so its walked
                  // cells sit contiguously in path[0..cellCounts-1], which the fill stage relies
                  // on.
                  int[][] path = (int[][])regions.elementAt(region);

                  for(int attempt = 0; attempt < 50; ++attempt) {
                     // The heading drifts by at most two of the eight directions per step, wrapped
                     // into 0..7, so the walk bends gradually.
                     int heading = headings[region] + Util.randomRange(-2, 2);
                     if(heading > 7) {
                        heading -= 8;
                     }

                     if(heading < 0) {
                        heading += 8;
                     }

                     int x = BattleController.wrapIndex(headX[region] + NEIGHBOR_DELTAS[0][heading], width);
                     int y = BattleController.wrapIndex(headY[region] + NEIGHBOR_DELTAS[1][heading], height);
                     if(grid[x][y] == 0 && canPlace(x, y, region + 1, 4)) {
                        path[step][0] = x;
                        path[step][1] = y;
                        grid[x][y] = (byte)(region + 1);
                        ++cellCounts[region];
                        headings[region] = heading;
                        headX[region] = x;
                        headY[region] = y;
                        break;
                     }

                     // Halfway through the tries the head jumps back to the seed, so a walk
                     // blocked by other land can branch from its start.
                     if(attempt == 25 && step != 1) {
                        headX[region] = path[0][0];
                        headY[region] = path[0][1];
                     }

                     if(attempt >= 49) {
                        growing[region] = false;
                     }
                  }
               }
            }
         }
      }

      MenuHelper.showProgress(true);
      int total = 0;

      for(int region = 0; region < regionCount; ++region) {
         total += cellCounts[region];
         filled[region] += cellCounts[region];
      }

      // Regions 0 and 1 fill with a clearance of 4; the others draw 2..4.
      int[] spacing = new int[regionCount];
      spacing[0] = 4;
      if(regionCount > 1) {
         spacing[1] = 4;
      }

      for(int region = 2; region < regionCount; ++region) {
         spacing[region] = Util.randomRange(2, 4);
      }

      budget = 0;

      for(int region = 0; region < regionCount; ++region) {
         budget += targets[region];
      }

      // fill regions around their walked cells until the budget is used up
      int rounds = 0;

      // rounds becomes 1 after any round that places a cell and grows by one otherwise. Filling
      // ends when total reaches the summed targets or after 100 rounds in a row place nothing.
      while(total < budget && rounds < 100) {
         int stalled = rounds;

         for(int region = 0; region < regionCount; ++region) {
            // Region 0 keeps filling past its own target, so the total can still approach the
            // summed targets when others stop short.
            if(region == 0 || filled[region] < targets[region]) {
               int[][] path = (int[][])regions.elementAt(region);
               int start = Util.randomRange(0, cellCounts[region] - 1);
               int x = path[start][0];
               int y = path[start][1];

               // From a random walked cell, the probe steps through occupied cells until an empty
               // neighbour passes canPlace. Clearance is spacing minus 0..2, never below 2.
               for(int attempt = 0; attempt < 100; ++attempt) {
                  int dir = Util.randomRange(0, 7);
                  int nx = BattleController.wrapIndex(NEIGHBOR_DELTAS[0][dir] + x, width);
                  int ny = BattleController.wrapIndex(NEIGHBOR_DELTAS[1][dir] + y, height);
                  if(grid[nx][ny] == 0) {
                     if(canPlace(nx, ny, region + 1, Math.max(2, spacing[region] - Util.randomRange(0, 2)))) {
                        grid[nx][ny] = (byte)(region + 1);
                        // The anchor ends at the last cell this stage filled for the region.
                        GameData.anchorX[region] = (byte)nx;
                        GameData.anchorY[region] = (byte)ny;
                        ++total;
                        ++filled[region];
                        stalled = 0;
                        break;
                     }
                  } else {
                     y = ny;
                     x = nx;
                  }
               }
            }
         }

         rounds = stalled + 1;
         if(stalled > 100) {
            break;
         }
      }

      MenuHelper.showProgress(true);

      // Every land cell becomes 45 before banding, so region numbers no longer appear in the grid.
      for(int col = 0; col < grid[0].length; ++col) {
         for(int row = 0; row < grid.length; ++row) {
            if(grid[row][col] != 0) {
               grid[row][col] = 45;
            }
         }
      }

      MenuHelper.showProgress(true);
      budget = 0;

      for(int region = 0; region < regionCount; ++region) {
         budget += filled[region];
      }

      MenuHelper.showProgress(true);
      assignBands(bandSize, bandOffset);
      MenuHelper.showProgress(true);
      smoothGrid(grid, width, height, 0);
      MenuHelper.showProgress(true);
      markBorderTiles(scalePermille(borderAmount));
      // per band (tundra, desert, grass): 2x2 ranges, then spaced and dense features; 56..63 are variants of 46..53
      placeTemplates(scalePermille(templateAmount), new byte[][]{{48, 58, 48, 58}, {47, 57, 47, 57}, {46, 56, 46, 56}});
      MenuHelper.showProgress(true);
      // Each array gives the tile for tundra, desert and grass in that order, and -1 leaves that
      // band untouched. Radius 2 keeps tiles of the same array more than 2 cells apart on some
      // axis; radius 0 only needs a plain land cell.
      scatterTiles(scalePermille(wideDecorAmount), new byte[]{52, 49, 51}, 2);
      scatterTiles(scalePermille(denseDecorAmount), new byte[]{58, 55, 46}, 0);
      scatterTiles(scalePermille(sparseDecorAmount), new byte[]{48, 47, 53}, 2);
      MenuHelper.showProgress(true);
      scatterTiles(scalePermille(5), new byte[]{62, 59, 61}, 2);
      scatterTiles(scalePermille(16), new byte[]{-1, 57, 50}, 2);
      scatterTiles(scalePermille(13), new byte[]{-1, -1, 54}, 0);
      scatterTiles(scalePermille(12), new byte[]{-1, -1, 60}, 0);
      MenuHelper.showProgress(true);
   }

   /**
    * Gives up after 1000 tries in a row without a placement. A draw on a band whose entry is -1
    * counts as a failed try.
    */
   private static void scatterTiles(int amount, byte[] tiles, int radius) {
      int placed = 0;

      for(int attempt = 0; placed < amount && attempt < 1000; ++attempt) {
         int x = Util.randomRange(0, width - 1);
         int y = Util.randomRange(0, height - 1);
         if(grid[x][y] >= 43 && grid[x][y] <= 45) {
            boolean clear = true;

            // Scans the square of side 2 * radius + 1 for any tile of the same array; setting dx
            // past radius ends both loops at the first hit.
            for(int dx = -radius; dx <= radius; ++dx) {
               for(int dy = -radius; dy <= radius; ++dy) {
                  int nx = BattleController.wrapIndex(x + dx, width);
                  int ny = BattleController.wrapIndex(y + dy, height);

                  for(int index = 0; index < tiles.length; ++index) {
                     if(grid[nx][ny] == tiles[index]) {
                        clear = false;
                        break;
                     }
                  }

                  if(!clear) {
                     dx = radius + 1;
                     break;
                  }
               }
            }

            if(clear) {
               byte kind;
               if(grid[x][y] == 43) {
                  kind = 0;
               } else if(grid[x][y] == 44) {
                  kind = 1;
               } else {
                  kind = 2;
               }

               if(tiles[kind] != -1) {
                  grid[x][y] = tiles[kind];
                  ++placed;
                  attempt = 0;
               }
            }
         }
      }

   }

   /**
    * Places 2x2 blocks: the chosen cell gets templates[kind][3] and the cells at steps (0,-1),
    * (1,-1) and (1,0) get entries 0..2. Kind comes from the chosen cell's band, and all four cells
    * must be plain land 43..45; 1000 tries in a row without a placement end the loop.
    */
   private static void placeTemplates(int amount, byte[][] templates) {
      int placed = 0;

      for(int attempt = 0; placed < amount && attempt < 1000; ++attempt) {
         int x = Util.randomRange(0, width - 1);
         int y = Util.randomRange(0, height - 1);
         if(grid[x][y] >= 43 && grid[x][y] <= 45) {
            boolean fits = true;

            for(int dir = 1; dir < 4; ++dir) {
               int nx = BattleController.wrapIndex(NEIGHBOR_DELTAS[0][dir] + x, width);
               int ny = BattleController.wrapIndex(NEIGHBOR_DELTAS[1][dir] + y, height);
               if(grid[nx][ny] < 43 || grid[nx][ny] > 45) {
                  fits = false;
                  break;
               }
            }

            if(fits) {
               int kind;
               if(grid[x][y] == 43) {
                  kind = 0;
               } else if(grid[x][y] == 44) {
                  kind = 1;
               } else {
                  kind = 2;
               }

               for(int dir = 1; dir < 4; ++dir) {
                  int nx = BattleController.wrapIndex(NEIGHBOR_DELTAS[0][dir] + x, width);
                  int ny = BattleController.wrapIndex(NEIGHBOR_DELTAS[1][dir] + y, height);
                  grid[nx][ny] = templates[kind][dir - 1];
               }

               grid[x][y] = templates[kind][3];
               ++placed;
               attempt = 0;
            }
         }
      }

   }

   // Replaces cells at or below the threshold with edge, corner or bay tiles depending on their land neighbours.
   private static void smoothGrid(byte[][] tiles, int cols, int rows, int threshold) {
      for(int x = 0; x < tiles.length; ++x) {
         for(int y = 0; y < tiles[0].length; ++y) {
            // Coast tiles written here lie in 1..42, above the threshold 0 and below 43, so they
            // neither count as land for later cells nor get rewritten; scan order does not change
            // the result.
            if(tiles[x][y] <= threshold) {
               int lastSide = 0;
               int landSides = 0;

               for(int side = 0; side < 4; ++side) {
                  int nx = BattleController.wrapIndex(RING_DELTAS[0][side] + x, cols);
                  int ny = BattleController.wrapIndex(RING_DELTAS[1][side] + y, rows);
                  if(tiles[nx][ny] >= 43) {
                     ++landSides;
                     lastSide = side;
                  }
               }

               int group = -1;
               // The group comes from the last land side found, so when neighbours lie in
               // different bands the higher-numbered side decides.
               if(landSides > 0) {
                  int nx = BattleController.wrapIndex(RING_DELTAS[0][lastSide] + x, cols);
                  int ny = BattleController.wrapIndex(RING_DELTAS[1][lastSide] + y, rows);
                  if(containsByte(tiles[nx][ny], TUNDRA_TILES)) {
                     group = 0;
                  } else if(containsByte(tiles[nx][ny], DESERT_TILES)) {
                     group = 1;
                  } else {
                     group = 2;
                  }
               }

               if(landSides == 1) {
                  tiles[x][y] = EDGE_TABLE[group][lastSide];
               } else if(landSides == 2) {
                  // otherSide is the first land side in scan order, so it is always below lastSide
                  // and each pair is tested in one order. Example: land at sides 0 and 1 gives
                  // corner 0, at 0 and 3 corner 3, at 0 and 2 strait 5.
                  int otherSide = -1;

                  for(int side = 0; side < 4; ++side) {
                     int nx = BattleController.wrapIndex(RING_DELTAS[0][side] + x, cols);
                     int ny = BattleController.wrapIndex(RING_DELTAS[1][side] + y, rows);
                     if(side != lastSide && tiles[nx][ny] >= 43) {
                        otherSide = side;
                        break;
                     }
                  }

                  if(otherSide == 0 && lastSide == 2 || otherSide == 1 && lastSide == 3) {
                     tiles[x][y] = CORNER_TABLE[group][lastSide == 2 ? 5 : 4];
                  } else {
                     byte corner;
                     if(otherSide == 0 && lastSide == 1) {
                        corner = 0;
                     } else if(otherSide == 1 && lastSide == 2) {
                        corner = 1;
                     } else if(otherSide == 2 && lastSide == 3) {
                        corner = 2;
                     } else {
                        corner = 3;
                     }

                     tiles[x][y] = CORNER_TABLE[group][corner];
                  }
               } else if(landSides == 3) {
                  // With three land sides the bay index is the side opposite the water one; a cell
                  // with four land sides or none keeps its value.
                  for(int side = 0; side < 4; ++side) {
                     int nx = BattleController.wrapIndex(RING_DELTAS[0][side] + x, cols);
                     int ny = BattleController.wrapIndex(RING_DELTAS[1][side] + y, rows);
                     if(tiles[nx][ny] < 43) {
                        tiles[x][y] = BAY_TABLE[group][(side + 2) % 4];
                        break;
                     }
                  }
               }
            }
         }
      }

   }

   private static boolean containsByte(byte value, byte[] values) {
      for(int index = 0; index < values.length; ++index) {
         if(values[index] == value) {
            return true;
         }
      }

      return false;
   }

   // Checks that the area around (x, y) holds only empty cells or cells of the owner,
   // and that a cell there would not split the owner's outline.
   private static boolean canPlace(int x, int y, int owner, int radius) {
      int transitions = 0;

      // Rejects if any cell in the square of side 2 * radius + 1 holds a different non-zero value,
      // so other land stays at least radius + 1 cells away on some axis.
      for(int dy = -radius; dy <= radius; ++dy) {
         for(int dx = -radius; dx <= radius; ++dx) {
            int nx = BattleController.wrapIndex(x + dx, width);
            int ny = BattleController.wrapIndex(y + dy, height);
            if(grid[nx][ny] != owner && grid[nx][ny] != 0) {
               return false;
            }
         }
      }

      // Even directions are diagonals; a cell that would touch land there only at a corner, with
      // both flanking orthogonal cells empty, is rejected.
      for(int dir = 0; dir < 8; dir += 2) {
         if(grid[BattleController.wrapIndex(NEIGHBOR_DELTAS[0][dir] + x, width)][BattleController.wrapIndex(NEIGHBOR_DELTAS[1][dir] + y, height)] != 0 && grid[BattleController.wrapIndex(NEIGHBOR_DELTAS[0][dir == 0?7:dir - 1] + x, width)][BattleController.wrapIndex(NEIGHBOR_DELTAS[1][dir == 0?7:dir - 1] + y, height)] == 0 && grid[BattleController.wrapIndex(NEIGHBOR_DELTAS[0][dir == 7?0:dir + 1] + x, width)][BattleController.wrapIndex(NEIGHBOR_DELTAS[1][dir == 7?0:dir + 1] + y, height)] == 0) {
            return false;
         }
      }

      // Counts empty-to-occupied steps around the eight neighbours; two or more means the occupied
      // neighbours form separate arcs. Example: land only above and below gives two and is
      // rejected, while land above and upper right gives one.
      for(int dir = 0; dir < 8; ++dir) {
         int nx = BattleController.wrapIndex(NEIGHBOR_DELTAS[0][dir] + x, width);
         int ny = BattleController.wrapIndex(NEIGHBOR_DELTAS[1][dir] + y, height);
         if(grid[nx][ny] != 0) {
            int px = BattleController.wrapIndex(NEIGHBOR_DELTAS[0][dir == 0?7:dir - 1] + x, width);
            int py = BattleController.wrapIndex(NEIGHBOR_DELTAS[1][dir == 0?7:dir - 1] + y, height);
            if(grid[px][py] == 0) {
               ++transitions;
            }
         }
      }

      return transitions < 2;
   }

   /**
    * Walks 2..12 random steps from a tundra or grass cell, turning tundra into 64 and grass into
    * 65 wherever it lands. The walk ends as soon as any of the eight neighbours is desert or has
    * 16 in column 5 of GameData.tileStats. The start cell changes only if the walk returns to it,
    * and 1000 tries in a row without a placement end the loop.
    */
   private static void markBorderTiles(int amount) {
      int placed = 0;

      for(int attempt = 0; placed < amount && attempt < 1000; ++attempt) {
         int x = Util.randomRange(0, width - 1);
         int y = Util.randomRange(0, height - 1);
         if(grid[x][y] == 45 || grid[x][y] == 43) {
            int steps = Util.randomRange(2, 12);

            for(int step = 0; step < steps; ++step) {
               int dir = Util.randomRange(0, 7);
               x = BattleController.wrapIndex(x + NEIGHBOR_DELTAS[0][dir], width);
               y = BattleController.wrapIndex(y + NEIGHBOR_DELTAS[1][dir], height);
               boolean blocked = false;

               for(int neighbor = 0; neighbor < 8; ++neighbor) {
                  int nx = BattleController.wrapIndex(NEIGHBOR_DELTAS[0][neighbor] + x, width);
                  int ny = BattleController.wrapIndex(NEIGHBOR_DELTAS[1][neighbor] + y, height);
                  if(GameData.tileStats[grid[nx][ny]][5] == 16 || grid[nx][ny] == 44) {
                     blocked = true;
                     break;
                  }
               }

               if(blocked) {
                  break;
               }

               if(grid[x][y] == 43) {
                  grid[x][y] = 64;
                  ++placed;
                  attempt = 0;
               } else if(grid[x][y] == 45) {
                  grid[x][y] = 65;
                  ++placed;
                  attempt = 0;
               }
            }
         }
      }

   }
}
