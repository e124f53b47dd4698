package com.jalrorel.game.revival2;
import java.util.Hashtable;
import java.util.Vector;

final class BattleController extends MapBoard
{
    public static int levelIndex = 0;
    static Unit activeUnit = null;
    static int turnCounter = 0;
    static int phaseIndex;
    static byte difficulty;
    private static short[] damageTable = null;
    static byte flashStep;
    static byte currentPlayer3;
    static boolean autoPlanPending = false;
    static boolean autoAttackActive = false;
    static boolean cleanupPending = false;
    static boolean gameOver = false;
    static boolean finished = false;
    static boolean autoPlay = false;
    private static boolean flagSet = false;
    static short timer = 0;
    public static byte loadedCount = 0;
    static Display boardView = null;
    public static int gridWidth = 0;
    public static int gridHeight = 0;
    public static int moraleLimit;
    public static int luckOffset;
    public static int offsetY = 0;
    public static int maxCount = 0;
    private static int boardOffsetX = 0;
    private static int boardOffsetY = 0;
    private static int selectedIndex3;
    private static int hoverIndex;
    private static int battleCount = 0;
    private static int moveDirection = 0;
    private static int selectedIndex = -1;
    private static int attackOutcome = 0;
    private static int selectedIndex2;
    private static Unit attacker = null;
    private static Unit defender = null;
    private static int animStep;
    private static int animationTimer;
    static final Vector actionQueue = new Vector();
    static byte currentPlayer2;
    static boolean busy2 = false;
    public static int frameCounter;
    static short pendingKind = 1;
    public static short lastEvent = -1;
    private static short baseWeight = 1;
    private static short maxWeight = 1000;
    public static short roundNumber = 1;
    static int frame = 0;
    static final short[] rewardTable = new short[]
    {
        50, 100, 100, 200, 500, 100
    };
    public static final Vector activeIds = new Vector();
    static final Hashtable cacheByKey = new Hashtable();
    public static final Hashtable cachedObjects = new Hashtable();
    public static byte maxTurns = 10;
    public static final Hashtable lastSeen = new Hashtable();
    static byte stage = 1;
    static final Vector lockedIds = new Vector();
    static final Vector bonusRooms = new Vector();
    static byte phase2 = 0;
    static int activeSlot = -1;
    static byte currentTurn = -1;
    static boolean finalWave;
    public static final String[] regionKeys =
    {
        "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8"
    };
    public static final byte[][] relations2 = new byte[8][8];
    public static final byte[] scratchA = new byte[8];
    public static final byte[] baseCosts = new byte[8];
    public static final byte[] initiative = new byte[8];
    public static byte[][] ratings = new byte[8][8];
    public static final byte[] activeSlot2 = new byte[8];
    public static final short[] actionProgress = new short[8];
    public static final int[] counts = new int[8];
    public static byte lastSide = -1;
    /**
     * One counter per region key in each of the 14 rows. Columns follow the order of regionKeys.
     */
    static int[][] statCounters = new int[14][regionKeys.length];
    static boolean networkReady = false;
    static boolean connected = false;
    public static int boundsRight = -1;
    public static int boundsBottom = -1;
    public static boolean debugOn = false;

    static
    {
        byte[] byteBlockA = new byte[]
        {
            77, 73, 68, 108, 101, 116, 45, 72, 101, 97, 112, 45, 83, 105, 122, 101
        };
    }

    static byte[] byteBlockB = new byte[]
    {
        77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114
    };
    static byte[] byteBlockC = new byte[]
    {
        77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 86, 101, 114, 115, 105, 111, 110
    };
    static byte[] byteBlockD = new byte[]
    {
        77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 83, 68, 75
    };
    static byte[] byteBlockE = new byte[]
    {
        109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116, 102, 111, 114, 109
    };
    static byte[] byteBlockF = new byte[]
    {
        77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110
    };
    static byte[] byteBlockG = new byte[]
    {
        77, 73, 68, 108, 101, 116, 45, 67, 76, 68, 67
    };
    static byte[] byteBlockH = new byte[]
    {
        77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101
    };
    static byte[] byteBlockI = new byte[]
    {
        77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76
    };
    static byte[] byteBlockJ = new byte[]
    {
        77, 73, 68, 108, 101, 116, 45, 77, 73, 68, 80
    };
    static byte[] byteBlockK = new byte[]
    {
        47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70
    };
    static byte[] byteBlockL = new byte[]
    {
        102, 105, 108, 101, 58, 47, 47
    };
    static byte[] byteBlockM = new byte[]
    {
        104, 116, 116, 112, 58, 47, 47
    };
    static byte[] byteBlockN = new byte[]
    {
        104, 116, 116, 112, 115, 58, 47, 47
    };

    /**
     * Chooses the end-of-round dialog and saves Stats only when an unlocked flag or record
     * actually changed.
     */
    private static void drawStatusPanel()
    {
        cleanupPending = false;
        boolean statsDirty = false;

        // Turn 0 or any turn from 46 up shows the closing dialog. Exactly 46 uses text 488, the
        // others 486.
        if (currentTurn == 0 || currentTurn >= 46)
        {
            Display.setMode(3, 1);
            Display.openScreen(1, -1, (byte)2);
            Display.showDialog((byte)15, new byte[]
            {
                24, currentPlayer
            }, currentTurn == 0 || currentTurn > 46 ? (short)486 : (short)488, new Object[]
                    {
                        finalWave ? "---" : buildStatSummary()
                    }, new short[]
                    {
                        121
                    }, (short)180, GameData.unitStats[currentPlayer][16]);
            if (Display.tutorialDone == 0)
            {
                Display.tutorialDone = 1;
                statsDirty = true;
            }
            if (currentTurn == 46)
            {
                // Math.max only ever raises bonusTier, so replaying an earlier turn never lowers a
                // tier already earned.
                Display.bonusTier = (byte)Math.max(Display.bonusTier, 4);
                statsDirty = true;
            }
        }
        else if (readVersionFlag((byte)(currentTurn + 1)))
        {
            currentTurn++;
            System.gc();
            Stats.setState((byte)2);
        }
        else
        {
            Display.setMode(3, 1);
            Display.openScreen(getVisibleSlots(), -1, (byte)2);
            // Without a last side, text 485 is shown. Otherwise the text id is 59 plus the side
            // index.
            Display.showDialog((byte)14, null, lastSide == -1 ? (short)485 : (short)(59 + lastSide), null, new short[]
                    {
                        121
                    }, (short)180, GameData.unitStats[currentPlayer][16]);
            if (Display.level > Display.bestLevel)
            {
                Display.bestLevel = Display.level;
                statsDirty = true;
            }
            if (Display.tutorialDone == 0 && currentTurn > 35)
            {
                Display.tutorialDone = 1;
                statsDirty = true;
            }
            // Turns 42 to 44 unlock tiers 1 to 3 in order. Turn 46 in the branch above unlocks
            // tier 4.
            switch (currentTurn)
            {
                case 42:
                    Display.bonusTier = (byte)Math.max(Display.bonusTier, 1);
                    statsDirty = true;
                    break;

                case 43:
                    Display.bonusTier = (byte)Math.max(Display.bonusTier, 2);
                    statsDirty = true;
                    break;

                case 44:
                    Display.bonusTier = (byte)Math.max(Display.bonusTier, 3);
                    statsDirty = true;
                    break;
            }
        }

        if (statsDirty)
        {
            Stats.save();
        }

    }

    /**
     * One combat exchange between attacker and defender: exactly one strength point is lost, by
     * the defender on outcome 0 or by the attacker on outcome 1.
     */
    private static void resolveAttack()
    {
        int defenderRoll = GameData.rollDice(defender, 1);
        int attackerRoll = GameData.rollDice(attacker, 2);

        // Frame 2 adds a tenth of the attacker's roll: 50 becomes 55.
        if (attacker.frame == 2)
        {
            attackerRoll += attackerRoll / 10;
        }

        BattlePiece defenderPiece = null;
        int attackerTotal;

        // On an object cell the piece there scales the roll by scores[5] percent. Elsewhere the
        // terrain height scales it in tenths: height value 2 turns 55 into 66.
        if (isObjectCell(attacker.posX, attacker.posY))
        {
            defenderPiece = getObject(cellItems[attacker.posX][attacker.posY]);
            attackerTotal = attackerRoll + defenderPiece.scores[5] * attackerRoll / 100;
        }
        else
        {
            attackerTotal = attackerRoll + GameData.unitTypes[cellHeights[attacker.posX][attacker.posY]][1] * attackerRoll / 10;
        }

        // typeBonus is a percentage chosen by each unit's side. Integer division truncates toward
        // zero: 66 with -10 gives 66 - 6 = 60.
        attackerTotal += typeBonus[GameData.sides[attacker.kind]] * attackerTotal / 100;
        defenderRoll += typeBonus[GameData.sides[defender.kind]] * defenderRoll / 100;

        // When the attacker at least matches the defender, a first draw can settle the win
        // outright. Otherwise the attacker wins if a draw across the combined total lands at or
        // above the defender's total, so a larger attacker share widens its chance.
        if (Renderer.randomInt(0, 2) == 0 && defenderRoll <= attackerTotal
                || Renderer.randomInt(0, attackerTotal + defenderRoll) >= defenderRoll)
        {
            attackOutcome = 0;
            defender.strength--;
        }
        else
        {
            attackOutcome = 1;
            attacker.strength--;

            // The piece's delay only drops when the attacker loses while standing on an object
            // cell. The zero check keeps delay from going negative.
            if (defenderPiece != null && defenderPiece.delay > 0)
            {
                defenderPiece.delay--;
            }
        }
    }

    // Rates the stance of firstSide towards secondSide from their ranks, power and existing relations.
    public static byte scoreMatchup(byte firstSide, byte secondSide)
    {
        // relations2 for this pair is reset before scoring, so any value left there afterwards
        // comes only from this call.
        byte score = 0;
        relations2[firstSide][secondSide] = score;

        countLinks(firstSide);
        countLinks(secondSide);

        // With exactly two active sides the ranking rules below are skipped. The second side's
        // edge in rank and power, or a random draw, decides between 40 and -40.
        if (activeIds.size() == 2)
        {
            if ((GameData.unitStats[secondSide][19] - GameData.unitStats[firstSide][19]) > GameData.thresholds[Display.level]
                    && GameData.unitStats[secondSide][9] > GameData.unitStats[firstSide][9]
                    || Renderer.randomInt(0, 2) == 1)
            {
                relations2[firstSide][secondSide] = -30;
                score = 40;
            }
            else
            {
                score = -40;
            }
        }
        else
        {
            byte computedScore = -40;
            boolean closeRank = Math.abs(GameData.unitStats[secondSide][19] - GameData.unitStats[firstSide][19]) < GameData.thresholds[Display.level];
            boolean sameSideFound = GameData.unitStats[firstSide][15] == GameData.unitStats[secondSide][15];
            short maxRank = 0;
            byte[] sortedSides = new byte[activeIds.size()];
            boolean rivalSide = false;
            boolean rivalThird = false;
            boolean neutralSide = false;
            short maxPower = 0;

            for (int i = 0; i < activeIds.size(); ++i)
            {
                byte side = ((Byte)activeIds.elementAt(i)).byteValue();
                sortedSides[i] = side;

                // maxRank keeps the value maxPower held just before its last rise. A smaller value
                // seen later does not update it.
                if (maxPower < GameData.unitStats[side][9])
                {
                    maxRank = maxPower;
                    maxPower = GameData.unitStats[side][9];
                }

                if (side != firstSide && side != secondSide)
                {
                    if (Math.abs(GameData.unitStats[secondSide][19] - GameData.unitStats[firstSide][19]) < GameData.thresholds[Display.level]
                            && GameData.unitStats[firstSide][15] != GameData.unitStats[secondSide][15])
                    {
                        rivalThird = true;
                    }

                    if (!sameSideFound && GameData.unitStats[side][15] == GameData.unitStats[secondSide][15])
                    {
                        rivalSide = true;
                    }

                    if (relations[firstSide][side] == -40)
                    {
                        neutralSide = true;
                    }
                }
            }

            if (sameSideFound)
            {
                if (closeRank && !rivalThird)
                {
                    computedScore = 20;
                }
            }
            else if (closeRank)
            {
                if (!rivalSide && !neutralSide)
                {
                    computedScore = 20;
                }
                else
                {
                    computedScore = 40;
                }
            }
            else if (rivalSide || neutralSide)
            {
                computedScore = 30;
            }

            // Insertion sort by rank (stat 19), highest first. Ties keep their order in activeIds.
            for (int i = 1; i < sortedSides.length; ++i)
            {
                int j = i;

                while (j > 0 && GameData.unitStats[sortedSides[j]][19] > GameData.unitStats[sortedSides[j - 1]][19])
                {
                    byte tmp = sortedSides[j - 1];
                    sortedSides[j - 1] = sortedSides[j];
                    sortedSides[j] = tmp;
                    --j;
                }
            }

            if (GameData.unitStats[firstSide][19] >= GameData.minRanks[Display.level])
            {
                // Reading sortedSides[1] needs at least two active ids. hasReserve also checks for
                // three before reading sortedSides[2].
                boolean topPairGap = GameData.unitStats[sortedSides[0]][19]
                        - GameData.unitStats[sortedSides[1]][19] > GameData.thresholds[Display.level];
                boolean hasReserve = !topPairGap && activeIds.size() >= 3
                        && GameData.unitStats[sortedSides[1]][19]
                        - GameData.unitStats[sortedSides[2]][19] > GameData.thresholds[Display.level];
                boolean firstAndSecondTop = (sortedSides[0] == secondSide && sortedSides[1] == firstSide)
                        || (sortedSides[0] == firstSide && sortedSides[1] == secondSide);

                if (topPairGap)
                {
                    if ((sortedSides[0] == secondSide && sortedSides[1] == firstSide)
                            || (sortedSides[0] == firstSide && sortedSides[1] == secondSide))
                    {
                        computedScore = -40;
                    }
                    else if ((sortedSides[0] != secondSide && sortedSides[0] != firstSide)
                            && (Display.level >= 2
                            && bonusRooms.contains(new Byte(sortedSides[0]))
                            && (!bonusRooms.contains(new Byte(firstSide))
                            && !bonusRooms.contains(new Byte(secondSide)))))
                    {
                        // A leading third side in bonusRooms makes the pair allies in both
                        // directions. The early return skips the power and relation adjustments
                        // below.
                        byte forcedScore = 40;
                        relations[firstSide][secondSide] = forcedScore;
                        relations[secondSide][firstSide] = forcedScore;
                        return forcedScore;
                    }
                }
                else if (hasReserve)
                {
                    if (firstAndSecondTop)
                    {
                        computedScore = -40;
                    }
                }
                else if (activeIds.size() >= 3 && (sortedSides[0] == secondSide
                        || sortedSides[1] == secondSide || sortedSides[2] == secondSide)
                        && (sortedSides[0] == firstSide || sortedSides[1] == firstSide || sortedSides[2] == firstSide))
                {
                    if (relations[sortedSides[0]][sortedSides[1]] == -40
                            && relations[sortedSides[0]][sortedSides[2]] == -40
                            && relations[sortedSides[1]][sortedSides[2]] == -40)
                    {
                        computedScore = 40;
                    }
                    else if ((relations[sortedSides[0]][sortedSides[1]] < 10
                            || relations[sortedSides[0]][sortedSides[2]] < 10
                            || relations[sortedSides[1]][sortedSides[2]] < 10)
                            && relations[firstSide][secondSide] >= 10)
                    {
                        computedScore = 40;
                    }
                    else
                    {
                        computedScore = -40;
                    }
                }

                // A side more than twice as strong as maxRank blocks any pairing that includes it.
                // For example, 10 against 4 qualifies because 10 > 8.
                if (maxPower > maxRank << 1
                        && (GameData.unitStats[firstSide][9] == maxPower
                        || GameData.unitStats[secondSide][9] == maxPower))
                {
                    computedScore = -40;
                }

                // An existing -40 relation is softened to 10 in relations2, but only if firstSide
                // has a positive base cost.
                if (relations[firstSide][secondSide] == -40 && computedScore != -40 && baseCosts[firstSide] > 0)
                {
                    relations2[firstSide][secondSide] = 10;
                }

                // An existing friendly relation (10 or more) is marked to break in relations2 when
                // the pair now scores -40. That requires firstSide to lead by a gap, to be more
                // than twice as powerful with power above 7, or to share a side with comparable
                // power (ratio at most 175%).
                if (relations[firstSide][secondSide] >= 10 && computedScore == -40
                        && ((sortedSides[0] == firstSide && topPairGap)
                        || (GameData.unitStats[firstSide][9] > GameData.unitStats[secondSide][9] << 1 && GameData.unitStats[firstSide][9] > 7)
                        || (sameSideFound && firstAndSecondTop
                        && Math.max(GameData.unitStats[firstSide][9], GameData.unitStats[secondSide][9]) * 100
                        / Math.max(1, Math.min(GameData.unitStats[firstSide][9], GameData.unitStats[secondSide][9])) <= 175)))
                {
                    relations2[firstSide][secondSide] = -40;
                }
            }

            score = computedScore;
        }

        return score;
    }

    /**
     * Returns -40 unless a mark has a positive base cost. If both are positive it returns the
     * larger, capped: 5 and 7 with cap 6 give 6. If only one is positive it returns their sum when
     * that stays positive: 5 and -2 give 3.
     */
    private static byte combineMarks(byte firstMark, byte secondMark, byte cap)
    {
        byte score = -40;

        if (baseCosts[firstMark] > 0 || baseCosts[secondMark] > 0)
        {
            if (baseCosts[firstMark] > 0 && baseCosts[secondMark] > 0)
            {
                score = (byte)Math.min(cap, Math.max(baseCosts[firstMark], baseCosts[secondMark]));
            }
            else
            {
                int combined = baseCosts[firstMark] + baseCosts[secondMark];

                if (combined > 0)
                {
                    score = (byte)Math.min(cap, combined);
                }
            }
        }

        return score;
    }

    /**
     * Percentage bonus per side value, indexed through GameData.sides in resolveAttack.
     */
    private static final byte[] typeBonus = new byte[]
    {
        -10, -5, 0, 0, 0
    };

    public static final byte[] tierSteps = new byte[]
    {
        12, 18, 24, 30, 120
    };
}
