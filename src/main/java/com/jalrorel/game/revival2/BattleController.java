package com.jalrorel.game.revival2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Turn, battle and message handling on the map board: which players are alive and which one acts,
 * their cities and units keyed by playerKeys, reputation, queued map effects, attack animations,
 * the per-turn update of relations between players, and the drawing of the board and markers. All
 * state is static, so only one battle runs at a time.
 */
final class BattleController extends MapBoard {
    /**
     * Decor amount that seedGameParams draws from 20 to 40 and passes last to
     * MapGenerator.generate. denseDecorAmount and sparseDecorAmount below follow the same path.
     */
    public static int wideDecorAmount = 0;
    // the unit whose step between two cells is being drawn
    static Unit movingUnit = null;
    /**
     * Column and row offset of the step a key press asks for. onKeyAction fills both from
     * GameData.directionOffsets before it calls canMoveBy and moveUnit.
     */
    static int stepDx = 0;
    static int stepDy;
    /**
     * Height in pixels of the sliding bottom panel, with 0 meaning closed. A press of key 13 or 14
     * sets it to 1, and drawBottomPanel then grows it each frame until it passes panelOpenHeight.
     */
    static byte bottomPanelHeight;
    /**
     * Text 365, fetched once by resetSession and kept for later sessions.
     */
    private static short[] preloadedText = null;
    static byte bottomPanelStep;
    /**
     * Owner of the city or treaty being handled. offerDiplomacy sets it, and so does
     * processEventQueue for messages 223 and 249 to 252.
     */
    static byte diplomacyPartner;
    /**
     * Set when the current player has nothing left to select. On the next updateFrame
     * autoMoveUnits runs first, and advanceTurn follows if the flag is still set.
     */
    static boolean endTurnPending = false;
    /**
     * Makes updateFrame call advanceTurn without running autoMoveUnits first. advanceTurn clears
     * both flags.
     */
    static boolean endTurnForced = false;
    /**
     * Asks updateFrame to show the end-of-round dialog through showVictory once the current
     * player's message queue is empty.
     */
    static boolean victoryPending = false;
    static boolean showCityNames = false;
    /**
     * Set when the game has been decided. For missions 0 and above 46 it also makes updateFrame
     * show the score dialog instead of running turns.
     */
    static boolean finished = false;
    static boolean victoryBuildingDone = false;
    /**
     * Requests a redraw of both map layers at the end of advanceTurn. It is set when a human
     * player's ally mask changes and when the turn passes to another player.
     */
    private static boolean gridsDirty = false;
    static short timer = 0;
    /**
     * Number of anchors read before the first pair of -1 coordinates, counted by
     * computeRegionStats, so at most 10. reachesAnyAnchor probes only these.
     */
    public static byte loadedCount = 0;
    /**
     * Receives the openTown call made by openTownAt.
     */
    static GameState boardView = null;
    /**
     * Number of regions on a generated map, drawn from 2 to gridCols / 10 in seedGameParams.
     * initLevel scans this many rows of GameData.regionStats.
     */
    public static int regionCount = 0;
    /**
     * Land share drawn from 25 to 60 for a generated map and passed to MapGenerator.generate, as
     * are bandSize, bandOffset and borderAmount.
     */
    public static int landPercent = 0;
    public static int bandSize;
    public static int bandOffset;
    public static int denseDecorAmount = 0;
    public static int sparseDecorAmount = 0;
    /**
     * Horizontal offset that centres a unit icon inside one cell step. layoutBoard computes it as
     * (tileWidth + 2 - iconWidth) / 2.
     */
    private static int unitOffsetX = 0;
    /**
     * Vertical shift for object sprites, set in layoutBoard to tileHeight minus the frame height
     * of sprite set 1.
     */
    private static int pieceOffsetY = 0;
    private static int borderAmount;
    /**
     * Origin cell of the step being animated. drawMovingUnit draws any unit still standing there
     * under the mover.
     */
    private static int stepOriginX;
    private static int stepOriginY = 0;
    /**
     * Direction index of the animated step, used to look up GameData.stepOffsets.
     */
    private static int moveDirection = 0;
    /**
     * 0 when the last resolveAttack took a point from the defender, 1 when it took one from the
     * attacker. drawDuel places the hit effect by this value.
     */
    private static int attackOutcome = 0;
    /**
     * Direction index for the attack and duel animations. drawDuel offsets the attacker sprite a
     * quarter step along it.
     */
    private static int attackDirection;
    /**
     * The pair being animated or resolved. startAttack stores the shooter as attacker. startBattle
     * stores the unit standing still as attacker and the moving unit as defender.
     */
    private static Unit attacker = null;
    private static Unit defender = null;
    /**
     * -1 before the hit of the current exchange is applied, then 0 to 5 as the effect frame drawn
     * by drawAttack and drawDuel.
     */
    private static int animStep = -1;
    /**
     * Horizontal position of the sliding projectile. It starts at screenWidth and falls each
     * frame.
     */
    private static int slideX;
    /**
     * PendingMove records of moves and removals seen by the other human player.
     * advanceQueuedAction and drawQueuedAction replay them one at a time while inputLocked is set.
     */
    static final Vector actionQueue = new Vector();
    static byte playerCount;
    static boolean playerDefeated = false;
    public static int hitCount;
    /**
     * Id of the selected city, or -1 for none. openTownAt may also store a raw cell value here.
     */
    static short selectedPieceId = 1;
    // These defaults (lastStackKey, nextPieceId, nextUnitId) must match what resetState restores.
    public static short lastStackKey = -1;
    private static short nextPieceId = 1;
    // next free unit id
    private static short nextUnitId = 1000;
    /**
     * Round counter shown in the top-right corner. advanceTurn raises it when the last player in
     * humanPlayers finishes a turn.
     */
    public static short roundNumber = 1;
    /**
     * Score total written by buildStatSummary, clamped to the range -32000..32000.
     */
    static int finalScore = 0;
    static final short[] rewardTable = new short[]
    {
        50, 100, 100, 200, 500, 100
    };
    /**
     * Byte ids of the players still in play, human or not. Loops over players use this list;
     * removePlayer and removeDefeatedPlayers take players out of it.
     */
    public static final Vector activePlayers = new Vector();
    /**
     * Per-player vectors of piece ids, keyed by playerKeys.
     */
    static final Hashtable piecesByPlayer = new Hashtable();
    /**
     * Emptied by resetSession, and also by cheat flag 0 in updateFrame.
     */
    public static final Hashtable winConditions = new Hashtable();
    /**
     * Restored to 10 by resetSession.
     */
    public static byte conditionMode = 10;
    public static final Hashtable loseConditions = new Hashtable();
    static byte stage = 1;
    static final Vector chosenHumanPlayers = new Vector();
    /**
     * Byte ids of the human-controlled players in turn order. With more than one entry, moves and
     * removals are queued in actionQueue for replay.
     */
    static final Vector humanPlayers = new Vector();
    /**
     * Index into humanPlayers, the turn order. The player whose turn it is comes from humanPlayers at
     * this index.
     */
    static byte turnIndex = 0;
    /**
     * Id of the map last read from /dat/planets, 0 after a generated map, or -1 before any load. A
     * failed read leaves it unchanged.
     */
    static int loadedMapId = -1;
    /**
     * Current mission. Mission 0 and missions above 46 take the score and statistics paths in
     * showVictory, showStatistics, updateFrame and drawSoftKeyBar.
     */
    static byte missionIndex = -1;
    /**
     * Set once an opponent completes a type-24 building in mission 0 or a mission above 46. After
     * that, such completions no longer end the game, and showVictory shows "---" instead of the
     * score.
     */
    static boolean finalWave;
    /**
     * Indexed by player kind, so kinds must stay below 8.
     * Eight keys, matching the 8x8 matrices, so who must be 0..7.
     */
    public static final String[] playerKeys =
    {
        "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8"
    };
    /**
     * Per-pair note that desiredRelation leaves besides its return value. -40 forces war in
     * updateRelations, 10 softens an existing war, and -30 is set in the two-player case. Each
     * desiredRelation call first resets the pair to 0.
     */
    public static final byte[][] relationOverrides = new byte[8][8];
    /**
     * Bit other of unfriendlyMasks[player] is set while relations[other][player] is 0 or below.
     * isReachable tests these bits.
     */
    public static final byte[] unfriendlyMasks = new byte[8];
    /**
     * Standing of each player, kept within -40..40: updateReputation adds 10 up to 40, and
     * declareWar subtracts down to -40. Through capByReputation and combineReputations it caps
     * relation offers, and it is added to the final score.
     */
    public static final byte[] reputations = new byte[8];
    /**
     * Per-player counter started at a random value from 0 to 5. updateReputation raises it each
     * turn and declareWar resets it to 0. It also indexes GameData.typeChance for players outside
     * humanPlayers.
     */
    public static final byte[] initiative = new byte[8];
    /**
     * Turns before updateRelations may revisit a pair. randomizeDelay sets it, advanceTurn lowers
     * it by one per turn down to 0, and appendEntry shows it in brackets.
     */
    public static byte[][] negotiationDelays = new byte[8][8];
    /**
     * Index of the unit or building mask a player is researching; Cursor.researchKind tells which
     * (1 unit, 2 building). -1 marks that no choice was made.
     */
    public static final byte[] researchTarget = new byte[8];
    /**
     * Research points gathered toward researchTarget. updatePieces adds them, and checkResearch
     * resets them to 0 when it grants the mask.
     */
    public static final short[] researchProgress = new short[8];
    /**
     * Second gold pool kept beside goldStock. Income, upkeep and bonuses change it by the same
     * amount as goldStock or by half of it.
     */
    public static final int[] reservedGold = new int[8];
    /**
     * Side named by the end-of-round dialog. -1 picks message 485; any other value picks message
     * 59 plus the side.
     */
    public static byte lastSide = -1;
    /**
     * One counter per region key in each of the 14 rows. Columns follow the order of playerKeys.
     * Rows 7, 8, 9 and 11 are indexed by player: created units, kills, losses and facing-0 kills.
     */
    static int[][] statCounters = new int[14][playerKeys.length];
    static boolean networkReady = false;
    static boolean connected = false;
    /**
     * Screen position of the touch cursor. resetSession places it on the centre cell in
     * large-screen mode.
     */
    public static int touchCursorX = -1;
    public static int touchCursorY = -1;
    /**
     * While set and double buffering is on, renderFrame draws the larger overview map and puts the
     * cursor on it. The selection overlay and unit range are skipped.
     */
    public static boolean overviewOpen = false;

    /**
     * Chooses the end-of-round dialog and saves the options only when an unlocked flag or record
     * actually changed.
     */
    private static void showVictory()
    {
        // Cleared first, so updateFrame does not call this method again on the next frame.
        victoryPending = false;
        boolean statsDirty = false;

        // Mission 0 and missions from 46 up end with score dialog 15. Message 486 serves mission 0
        // and missions above 46, message 488 only mission 46. Its argument is the score text, or
        // "---" once finalWave is set.
        if (missionIndex == 0 || missionIndex >= 46)
        {
            // Clip 3 is loaded and played before the dialog opens.
            GameState.loadSound(3, 1);
            GameState.playSound(1, -1, (byte)2);
            GameState.showMessage((byte)15, new byte[]
            {
                24, currentPlayer
            }, missionIndex == 0 || missionIndex > 46 ? (short)486 : (short)488, new Object[]
                    {
                        finalWave ? "---" : buildStatSummary()
                    }, new short[]
                    {
                        121
                    }, (short)180, GameData.playerStats[currentPlayer][16]);
            // tutorialDone only moves from 0 to 1. Every raised flag sets statsDirty, so
            // saveOptions runs at most once, at the end.
            if (GameState.tutorialDone == 0)
            {
                GameState.tutorialDone = 1;
                statsDirty = true;
            }
            // Mission 46 lifts bonusTier to at least 4. Math.max never lowers a tier that was
            // already earned.
            if (missionIndex == 46)
            {
                GameState.bonusTier = (byte)Math.max(GameState.bonusTier, 4);
                statsDirty = true;
            }
        }
        else if (isContinuationMission((byte)(missionIndex + 1)))
        {
            // When the next mission's header marks a continuation, the index advances and
            // runLoadAction(2) starts that mission at once. No dialog is shown and nothing is
            // saved.
            missionIndex++;
            System.gc();
            MenuHelper.runLoadAction((byte)2);
        }
        else
        {
            // Every other mission shows dialog 14, whose text depends on lastSide, and plays the
            // sound on the slot chosen by getVisibleSlots.
            GameState.loadSound(3, 1);
            GameState.playSound(getVisibleSlots(), -1, (byte)2);
            GameState.showMessage((byte)14, null, lastSide == -1 ? (short)485 : (short)(59 + lastSide), null, new short[]
                    {
                        121
                    }, (short)180, GameData.playerStats[currentPlayer][16]);
            // rankLevel records the highest difficulty finished so far.
            if (GameState.difficulty > GameState.rankLevel)
            {
                GameState.rankLevel = GameState.difficulty;
                statsDirty = true;
            }
            // Finishing a mission above 35 also marks the tutorial as done.
            if (GameState.tutorialDone == 0 && missionIndex > 35)
            {
                GameState.tutorialDone = 1;
                statsDirty = true;
            }
            // Missions 42, 43 and 44 raise bonusTier to 1, 2 and 3; other missions leave it alone.
            switch (missionIndex)
            {
                case 42:
                    GameState.bonusTier = (byte)Math.max(GameState.bonusTier, 1);
                    statsDirty = true;
                    break;

                case 43:
                    GameState.bonusTier = (byte)Math.max(GameState.bonusTier, 2);
                    statsDirty = true;
                    break;

                case 44:
                    GameState.bonusTier = (byte)Math.max(GameState.bonusTier, 3);
                    statsDirty = true;
                    break;
            }
        }

        if (statsDirty)
        {
            MenuHelper.saveOptions();
        }

    }

    /**
     * Plays one exchange between the static attacker and defender. Both roll, the attacker's roll
     * gets the cell and side bonuses, one side loses a strength point, and attackOutcome records
     * which one. startBattle and updateDuel call this and decide themselves when a unit has
     * fallen.
     */
    private static void resolveAttack()
    {
        int defenderRoll = GameData.rollDice(defender, 1);
        int attackerRoll = GameData.rollDice(attacker, 2);

        // Order 2 adds a tenth of the roll, truncated, so 55 becomes 60.
        if (attacker.order == 2)
        {
            attackerRoll += attackerRoll / 10;
        }

        SpriteState defenderPiece = null;
        int attackerTotal;

        // On an object cell the piece there scales the roll by attributes[5] percent. Elsewhere the
        // terrain height scales it in tenths: height value 2 turns 55 into 66.
        if (isPieceCell(attacker.posX, attacker.posY))
        {
            defenderPiece = getPiece(cellItems[attacker.posX][attacker.posY]);
            attackerTotal = attackerRoll + defenderPiece.attributes[5] * attackerRoll / 100;
        }
        else
        {
            attackerTotal = attackerRoll + GameData.tileStats[cellTerrain[attacker.posX][attacker.posY]][1] * attackerRoll / 10;
        }

        // levelCombatBonus is a percentage chosen by each unit's side. Integer division truncates toward
        // zero: 66 with -10 gives 66 - 6 = 60.
        attackerTotal += levelCombatBonus[GameData.playerLevels[attacker.owner]] * attackerTotal / 100;
        defenderRoll += levelCombatBonus[GameData.playerLevels[defender.owner]] * defenderRoll / 100;

        // The attacker wins when randomRange(0, 2) gives 0 while its total is at least the
        // defender's roll, or else when a draw from 0 to the sum of both rolls reaches the
        // defender's roll. With totals 60 and 40, the second test succeeds on draws of 40 and up.
        if (Util.randomRange(0, 2) == 0 && defenderRoll <= attackerTotal
                || Util.randomRange(0, attackerTotal + defenderRoll) >= defenderRoll)
        {
            attackOutcome = 0;
            defender.strength--;
        }
        else
        {
            attackOutcome = 1;
            attacker.strength--;

            // The piece's health only drops when the attacker loses while standing on an object
            // cell. The zero check keeps health from going negative.
            if (defenderPiece != null && defenderPiece.health > 0)
            {
                defenderPiece.health--;
            }
        }
    }

    // Rates the stance of firstSide towards secondSide from their ranks, power and existing relations.
    public static byte desiredRelation(byte firstSide, byte secondSide)
    {
        // relationOverrides for this pair is reset before scoring, so any value left there afterwards
        // comes only from this call.
        byte score = 0;
        relationOverrides[firstSide][secondSide] = score;

        // countTechs refreshes column 19, the number of masks held, which every rank comparison
        // below reads.
        countTechs(firstSide);
        countTechs(secondSide);

        // With exactly two players left, firstSide scores 40 and notes -30 in relationOverrides
        // when secondSide leads column 19 by more than the difficulty threshold and also leads
        // column 9, or when a random draw gives 1. Otherwise it scores -40.
        if (activePlayers.size() == 2)
        {
            if ((GameData.playerStats[secondSide][19] - GameData.playerStats[firstSide][19]) > GameData.thresholds[GameState.difficulty]
                    && GameData.playerStats[secondSide][9] > GameData.playerStats[firstSide][9]
                    || Util.randomRange(0, 2) == 1)
            {
                relationOverrides[firstSide][secondSide] = -30;
                score = 40;
            }
            else
            {
                score = -40;
            }
        }
        else
        {
            // With any other number of players the score starts at -40, and the tests below raise
            // or override it.
            byte computedScore = -40;
            // closeRank holds when the two ranks are within the difficulty's threshold of each
            // other; sameSideFound holds when both players have the same value in column 15.
            boolean closeRank = Math.abs(GameData.playerStats[secondSide][19] - GameData.playerStats[firstSide][19]) < GameData.thresholds[GameState.difficulty];
            boolean sameSideFound = GameData.playerStats[firstSide][15] == GameData.playerStats[secondSide][15];
            short maxRank = 0;
            byte[] sortedSides = new byte[activePlayers.size()];
            boolean rivalSide = false;
            boolean rivalThird = false;
            boolean neutralSide = false;
            short maxPower = 0;

            // One pass copies the player ids for sorting, finds the highest column-9 power, and
            // sets three flags about the other players.
            for (int i = 0; i < activePlayers.size(); ++i)
            {
                byte side = ((Byte)activePlayers.elementAt(i)).byteValue();
                sortedSides[i] = side;

                // maxRank keeps the maximum that was in place before each new maximum. Powers 3,
                // 10, 5 in list order leave maxRank at 3 and maxPower at 10.
                if (maxPower < GameData.playerStats[side][9])
                {
                    maxRank = maxPower;
                    maxPower = GameData.playerStats[side][9];
                }

                // rivalThird: a third player is close in rank to firstSide but differs in column
                // 15. rivalSide: a third player shares column 15 with secondSide while the pair
                // differs. neutralSide: firstSide is at -40 with some third player.
                if (side != firstSide && side != secondSide)
                {
                    if (Math.abs(GameData.playerStats[side][19] - GameData.playerStats[firstSide][19]) < GameData.thresholds[GameState.difficulty]
                            && GameData.playerStats[firstSide][15] != GameData.playerStats[side][15])
                    {
                        rivalThird = true;
                    }

                    if (!sameSideFound && GameData.playerStats[side][15] == GameData.playerStats[secondSide][15])
                    {
                        rivalSide = true;
                    }

                    if (relations[firstSide][side] == -40)
                    {
                        neutralSide = true;
                    }
                }
            }

            // Base scores: same column 15 with close ranks and no rivalThird give 20. Different
            // column 15 with close ranks give 20, or 40 when rivalSide or neutralSide holds.
            // Distant ranks with either of those flags give 30. Anything else stays at -40.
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

            // Insertion sort by rank (stat 19), highest first. Ties keep their order in activePlayers.
            for (int i = 1; i < sortedSides.length; ++i)
            {
                int j = i;

                while (j > 0 && GameData.playerStats[sortedSides[j]][19] > GameData.playerStats[sortedSides[j - 1]][19])
                {
                    byte tmp = sortedSides[j - 1];
                    sortedSides[j - 1] = sortedSides[j];
                    sortedSides[j] = tmp;
                    --j;
                }
            }

            // The rank-order rules apply only once firstSide reaches the difficulty's minimum
            // rank; below that, the base score is returned unchanged.
            if (GameData.playerStats[firstSide][19] >= GameData.minRanks[GameState.difficulty])
            {
                // topPairGap: the leader is more than the threshold ahead of the second-ranked
                // player.
                boolean topPairGap = GameData.playerStats[sortedSides[0]][19]
                        - GameData.playerStats[sortedSides[1]][19] > GameData.thresholds[GameState.difficulty];
                // hasReserve: the top two are close, but the second is more than the threshold
                // ahead of the third.
                boolean hasReserve = !topPairGap && activePlayers.size() >= 3
                        && GameData.playerStats[sortedSides[1]][19]
                        - GameData.playerStats[sortedSides[2]][19] > GameData.thresholds[GameState.difficulty];
                boolean firstAndSecondTop = (sortedSides[0] == secondSide && sortedSides[1] == firstSide)
                        || (sortedSides[0] == firstSide && sortedSides[1] == secondSide);

                // When the top two have broken away from the rest, a pair made of exactly those
                // two scores -40.
                if (topPairGap)
                {
                    if ((sortedSides[0] == secondSide && sortedSides[1] == firstSide)
                            || (sortedSides[0] == firstSide && sortedSides[1] == secondSide))
                    {
                        computedScore = -40;
                    }
                    else if ((sortedSides[0] != secondSide && sortedSides[0] != firstSide)
                            && (GameState.difficulty >= 2
                            && humanPlayers.contains(new Byte(sortedSides[0]))
                            && (!humanPlayers.contains(new Byte(firstSide))
                            && !humanPlayers.contains(new Byte(secondSide)))))
                    {
                        // A leading third side in humanPlayers makes the pair allies in both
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
                    // When the top two lead the third by a gap, the pair made of the top two
                    // scores -40.
                    if (firstAndSecondTop)
                    {
                        computedScore = -40;
                    }
                }
                else if (activePlayers.size() >= 3 && (sortedSides[0] == secondSide
                        || sortedSides[1] == secondSide || sortedSides[2] == secondSide)
                        && (sortedSides[0] == firstSide || sortedSides[1] == firstSide || sortedSides[2] == firstSide))
                {
                    // When both sides are among the top three and no gap applies: three-way war
                    // among the top three gives 40. Any of the three pairs below 10 while this
                    // pair is at 10 or more also gives 40. Otherwise the score is -40.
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

                // If either side holds maxPower and it is more than double maxRank, the pair
                // scores -40. With maxRank 4, a power of 9 qualifies.
                if (maxPower > maxRank << 1
                        && (GameData.playerStats[firstSide][9] == maxPower
                        || GameData.playerStats[secondSide][9] == maxPower))
                {
                    computedScore = -40;
                }

                // An existing -40 relation is softened to 10 in relationOverrides, but only if firstSide
                // has a positive base cost.
                if (relations[firstSide][secondSide] == -40 && computedScore != -40 && reputations[firstSide] > 0)
                {
                    relationOverrides[firstSide][secondSide] = 10;
                }

                // An existing friendly relation (10 or more) is marked to break in relationOverrides when
                // the pair now scores -40. That requires firstSide to lead by a gap, to be more
                // than twice as powerful with power above 7, or to share a side with comparable
                // power (ratio at most 175%).
                if (relations[firstSide][secondSide] >= 10 && computedScore == -40
                        && ((sortedSides[0] == firstSide && topPairGap)
                        || (GameData.playerStats[firstSide][9] > GameData.playerStats[secondSide][9] << 1 && GameData.playerStats[firstSide][9] > 7)
                        || (sameSideFound && firstAndSecondTop
                        && Math.max(GameData.playerStats[firstSide][9], GameData.playerStats[secondSide][9]) * 100
                        / Math.max(1, Math.min(GameData.playerStats[firstSide][9], GameData.playerStats[secondSide][9])) <= 175)))
                {
                    relationOverrides[firstSide][secondSide] = -40;
                }
            }

            score = computedScore;
        }

        return score;
    }

    /**
     * Merges two players' reputations into an offer value capped at cap. Both positive gives the
     * larger one; exactly one positive gives the sum if that is above 0; otherwise the result is
     * -40. For example, 30 and -10 with cap 40 give 20, and 30 and 25 with cap 20 give 20.
     */
    private static byte combineReputations(byte firstMark, byte secondMark, byte cap)
    {
        byte score = -40;

        if (reputations[firstMark] > 0 || reputations[secondMark] > 0)
        {
            if (reputations[firstMark] > 0 && reputations[secondMark] > 0)
            {
                score = (byte)Math.min(cap, Math.max(reputations[firstMark], reputations[secondMark]));
            }
            else
            {
                int combined = reputations[firstMark] + reputations[secondMark];

                if (combined > 0)
                {
                    score = (byte)Math.min(cap, combined);
                }
            }
        }

        return score;
    }

    /**
     * Percentage bonus per side value, indexed through GameData.playerLevels in resolveAttack.
     */
    private static final byte[] levelCombatBonus = new byte[]
    {
        -10, -5, 0, 0, 0
    };

    /**
     * Health limits by tier 0..4, used by updatePieces. Decay is rolled only when a random value
     * up to the piece's health reaches the limit, and the city report lists pieces whose
     * attributes[0] reaches it.
     */
    public static final byte[] tierLimits = new byte[]
    {
        12, 18, 24, 30, 120
    };

    /**
     * Moves a unit one cell by (dx, dy) with wrap-around and returns the outcome: 0 no moves left,
     * 1 refused, 2 a battle started, 3 the move happened, 4 a friendly occupant blocks an override
     * move. A completed move updates cellItems, stacks, garrisons and carriers, spends movesLeft,
     * refreshes visibility, may queue a replay and redraws the minimap.
     */
    public static byte moveUnit(final Unit unit, final int dx, final int dy, final boolean override) {
        if (unit.movesLeft <= 0) {
            return 0;
        }
        boolean captured = false;
        final short fromX = unit.posX, fromY = unit.posY;
        final short toX = wrapIndex(fromX + dx, gridCols), toY = wrapIndex(fromY + dy, gridRows);
        final short destItem = cellItems[toX][toY];
        // On an empty target cell, the unit's unitTypes column 3 decides the terrain it may enter:
        // 0 cannot step onto land, and 1 cannot step off it.
        if (destItem == 0) {
            if (isLandCell(toX, toY)) {
                if (GameData.unitTypes[unit.type][3] == 0) {
                    return 1;
                }
            } else if (GameData.unitTypes[unit.type][3] == 1) {
                return 1;
            }
            // The target cell is claimed here, before the origin is cleared further down.
            cellItems[toX][toY] = unit.id;
        } else if (isPieceCell(toX, toY)) {
            final SpriteState piece = getPiece(cellItems[toX][toY]);
            // Entering an own object puts the unit in its garrison. Column-3 0 units are refused,
            // and so are column-3 1 units coming from water.
            if (piece.owner == unit.owner) {// own object
                if (GameData.unitTypes[unit.type][3] == 0 || (!isLandCell(fromX, fromY) && GameData.unitTypes[unit.type][3] == 1)) {
                    return 1;
                }
                addToGarrison(piece, unit);
            } else {
                // A foreign object is left alone when the relation is friendly (10 or more), or 0
                // with a non-neutral owner. The current player's unit moving without a target is
                // exempt from that rule. A column-3 1 unit coming from water is always refused.
                if (((relations[unit.owner][piece.owner] >= 10 || relations[unit.owner][piece.owner] == 0 && piece.owner != neutralPlayer) && (unit.owner != currentPlayer || unit.targetX != -1))
                        || (!isLandCell(fromX, fromY) && GameData.unitTypes[unit.type][3] == 1)) {
                    // A unit that was heading for this object under order 8, 9 or 22 gives up its
                    // target and goes back to order 1.
                    if ((unit.order == 8 || unit.order == 9 || unit.order == 22) && unit.targetX == piece.cellX && unit.targetY == piece.cellY) {
                        unit.targetX = -1;
                        unit.targetY = -1;
                        unit.order = 1;
                    }
                    return 1;
                } else { // capture
                    // A lone type-24 unit in the garrison is removed outright when the mover's
                    // unitTypes column 3 is not 0.
                    if (piece.garrison.size() == 1) {
                        final Unit u = getUnit(((Short) piece.garrison.lastElement()).shortValue());
                        if (u != null && u.type == 24 && GameData.unitTypes[unit.type][3] != 0) {
                            removeUnitTree(getUnit(((Short) piece.garrison.lastElement()).shortValue()), -1, false, false);
                        }
                    }
                    // a lone leader moves to another object of the same group instead of defending
                    if (piece.garrison.size() == 1 && piece.owner != neutralPlayer && GameData.thresholds[GameData.playerLevels[piece.owner]] <= GameData.playerStats[piece.owner][9] && !humanPlayers.contains(new Byte(piece.owner)) && piece.garrison.contains(new Short(GameData.playerStats[piece.owner][14]))) {
                        final Vector units = (Vector) piecesByPlayer.get(playerKeys[piece.owner]);
                        if (units != null) {
                            for (final Enumeration en = units.elements(); en.hasMoreElements();) {
                                final SpriteState otherPiece = getPiece(((Short) en.nextElement()).shortValue());
                                if (otherPiece != null && otherPiece.id != piece.id && otherPiece.zone == piece.zone) {
                                    final Unit u = getUnit(GameData.playerStats[piece.owner][14]);
                                    u.posX = otherPiece.cellX;
                                    u.posY = otherPiece.cellY;
                                    u.homeId = otherPiece.id;
                                    otherPiece.garrison.insertElementAt(new Short(u.id), 0);
                                    piece.garrison.removeAllElements();
                                    break;
                                }
                            }
                        }
                    }

                    // Types 0, 1 and 2, and land units coming from water, cannot fight and are
                    // refused. Any other unit starts a battle with the garrison's last entry,
                    // which addToGarrison keeps as the highest by column 2 and strength.
                    if (piece.garrison.size() > 0) { // defended: attack the garrison
                        if (unit.type != 1 && unit.type != 0 && unit.type != 2 && (isLandCell(fromX, fromY) || GameData.unitTypes[unit.type][3] != 1)) {
                            startBattle(unit, getUnit(((Short) piece.garrison.lastElement()).shortValue()), GameData.directionOf(dx, dy));
                            return 2;
                        } else {
                            return 1;
                        }
                    }
                    // An undefended object cannot be taken by a column-3 0 unit. A computer unit
                    // that tries stops for the turn.
                    if (GameData.unitTypes[unit.type][3] == 0) {
                        if (unit.owner != currentPlayer) {
                            unit.order = 1;
                            unit.movesLeft = 0;
                        }
                        return 1;
                    }
                    // Capture: statCounters row 6 counts captures for the new owner and row 10
                    // losses for the old owner. buildStatSummary nets the two.
                    statCounters[6][unit.owner]++;
                    statCounters[10][piece.owner]++;
                    final byte oldOwner = piece.owner;
                    // updateSightings runs here, before the owner changes, which is why it is skipped
                    // again further down when captured is set.
                    updateSightings(unit);
                    // War is declared, and the piece leaves the old owner's list and power (column
                    // 9) while piece.owner still names the old owner.
                    declareWar(unit.owner, piece.owner);
                    ((Vector) piecesByPlayer.get(playerKeys[piece.owner])).removeElement(new Short(piece.id));
                    GameData.playerStats[piece.owner][9] = (short) (GameData.playerStats[piece.owner][9] - 1);
                    piece.owner = unit.owner;
                    // Capture cancels training and any building work, and the piece drops out of
                    // the capturer's GameData.objectLists entry.
                    piece.trainingType = -1;
                    Vector ownerPieces = (Vector) piecesByPlayer.get(playerKeys[piece.owner]);
                    if (ownerPieces == null) {
                        ownerPieces = new Vector();
                        piecesByPlayer.put(playerKeys[piece.owner], ownerPieces);
                    }
                    ownerPieces.addElement(new Short(piece.id));
                    piece.garrison.addElement(new Short(unit.id));
                    GameData.objectLists[unit.owner].removeElement(piece);
                    if (piece.buildProgress > 0) {
                        Placement.demolish(piece, piece.buildCol, piece.buildRow, false);
                    }
                    piece.buildCol = -1;
                    piece.buildRow = -1;
                    piece.buildProgress = 0;
                    // oldOwner is kept because piece.owner already holds the new owner at this
                    // point.
                    shareTech(oldOwner, unit.owner);
                    captured = true;
                    // A computer capturer makes the object its home and takes task 2. If the old
                    // owner is the current player, message 264 goes to the front of its queue. A
                    // current-player capturer sees dialog 263 at once.
                    if (unit.owner != currentPlayer) {
                        unit.homeId = piece.id;
                        GameData.assignTask(unit, 2);
                        if (oldOwner == currentPlayer) {
                            queueMessage((short) 264, 0, new Object[]{piece.name}, null, oldOwner, (byte) 0, (short) 188, 6);
                        }
                    } else {
                        GameState.showMessage((byte) 0, null, (short) 263, new Object[]{piece.name}, new short[]{121}, (short) 188, GameData.playerStats[currentPlayer][16]);
                    }
                    // Repaints the 7 by 7 block centred on the object, from piece.cellX - 3
                    // to piece.cellX + 3.
                    revealArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight, piece.cellX - 3, piece.cellY - 3, 7, 7, unit.owner);
                    if (GameState.doubleBuffered) {
                        revealArea(overviewGraphics, overviewDotWidth, overviewDotHeight, overviewWidth, overviewHeight, piece.cellX - 3, piece.cellY - 3, 7, 7, unit.owner);
                    }
                }
                // A unit whose home no longer exists adopts the object it entered.
                if (getPiece(unit.homeId) == null) {
                    unit.homeId = piece.id;
                }
            }
        } else {// unit
            final Unit occupant = getUnitAt(toX, toY);
            // A foreign unit occupies the target cell, so the mover either attacks or gives way.
            if (occupant.owner != unit.owner) {
                // A human unit moving without a target attacks regardless of relation. Otherwise
                // the relation must be below 10, or the occupant must be a human player's type-0
                // unit, and the relation must not be 0. Types 0 to 2, land units leaving water,
                // and column-3 1 units facing column-3 0 occupants never attack.
                if (((humanPlayers.contains(new Byte(unit.owner)) && unit.targetX == -1) || (relations[unit.owner][occupant.owner] < 10 || (occupant.type == 0 && humanPlayers.contains(new Byte(occupant.owner)))) && relations[unit.owner][occupant.owner] != 0)
                        && unit.type != 0 && unit.type != 1 && unit.type != 2 && (isLandCell(fromX, fromY) || GameData.unitTypes[unit.type][3] != 1) && (GameData.unitTypes[unit.type][3] != 1 || GameData.unitTypes[occupant.type][3] != 0)) {
                    startBattle(unit, occupant, GameData.directionOf(dx, dy));
                    return 2;
                } else {
                    // A target on the refused cell is cleared and the unit goes back to order 1.
                    if (unit.targetX == occupant.posX && unit.targetY == occupant.posY) {
                        unit.targetX = -1;
                        unit.targetY = -1;
                        unit.order = 1;
                    }
                    return 1;
                }
            }
            // boarding a friendly carrier
            if (GameData.unitTypes[unit.type][3] == 1 && GameData.unitTypes[occupant.type][10] == 4) {
                // Computer units board only under order 16.
                if (unit.order != 16 && unit.owner != currentPlayer) {
                    return 1;
                }
                // Capacity is the carrier's unitTypes column 6. A full carrier refuses, and the
                // current player sees message 283 with the capacity.
                if (occupant.cargo.size() >= GameData.unitTypes[occupant.type][6]) {
                    if (unit.owner == currentPlayer) {
                        GameState.showMessage((byte) 0, null, (short) 283, new Object[]{new Byte(GameData.unitTypes[occupant.type][6])}, new short[]{121}, (short) 193, GameData.playerStats[currentPlayer][16]);
                    }
                    return 1;
                }
                occupant.cargo.addElement(new Short(unit.id));
                // A boarded unit takes order 6, loses its remaining moves and records carrierId.
                // It is not added to the cell.
                unit.order = 6;
                unit.movesLeft = 0;
                unit.carrierId = occupant.id;
            } else {
                // Otherwise the unit joins the stack. It is refused when it is column-3 0 and the
                // occupant is not, or when the occupant has areaId -1 and the areas differ.
                if ((GameData.unitTypes[unit.type][3] == 0 && GameData.unitTypes[occupant.type][3] != 0) || (occupant.areaId == -1 && unit.areaId != occupant.areaId)) {
                    return 1;
                }
                // With override set, an occupant that is not in order 4 or 26 blocks a step onto a
                // cell that is not the mover's target. The return value 4 reports this case to the
                // caller.
                if (override && occupant.order != 4 && occupant.order != 26 && (unit.targetX != toX || unit.targetY != toY)) {
                    return 4;
                }

                addToStack(unit, toX, toY);
            }
        }
        // Origin cleanup: a cell holding the unit's id is emptied, an own object drops the id from
        // its garrison, a cell naming a vanished object is cleared, and a stack loses the id
        // through removeFromCell.
        if (cellItems[fromX][fromY] == unit.id) {
            cellItems[fromX][fromY] = 0;
        } else if (isPieceCell(fromX, fromY)) {
            final SpriteState piece = getPiece(cellItems[fromX][fromY]);
            if (piece != null) {
                if (piece.owner == unit.owner) {
                    piece.garrison.removeElement(new Short(unit.id));
                }
            } else {
                cellItems[fromX][fromY] = 0;
            }
        } else if (cellItems[fromX][fromY] < 0) {
            removeFromCell(fromX, fromY, unit.id);
            if (unloadedUnits.size() > 0) {
                unloadedUnits.removeElement(new Short(unit.id));
            }
        }
        // A move costs the destination terrain's tileStats column 0 and never drives movesLeft
        // below 0: 2 moves onto a cost-3 cell leave 0.
        unit.movesLeft = (byte) Math.max(0, unit.movesLeft - GameData.tileStats[cellTerrain[toX][toY]][0]);
        boolean selectable = false;
        // stepOriginX and stepOriginY keep the origin cell for the step animation. With animation
        // turned off, stepFrame jumps to the last step.
        if (isReachable(unit, currentPlayer) && (unit.owner != currentPlayer || unit.order != 1 || unit.targetX == -1)) {
            movingUnit = unit;
            selectable = true;
            moveDirection = GameData.directionOf(dx, dy);
            stepOriginX = fromX;
            stepOriginY = fromY;
            stepFrame = 1;
            centerOn(movingUnit.posX, movingUnit.posY);
            // Moves by other players request a repaint so the back buffer follows them.
            repaintRequested = unit.owner != currentPlayer;
            if (!GameState.settings[GameState.animationSetting]) {
                stepFrame = tileHeight - 1;
            }
        }
        // Crossing between land and water recomputes areaId, and a type-0 unit also updates its
        // owner's column 15. Landing from water ends the unit's moves.
        if (isLandCell(fromX, fromY) != isLandCell(toX, toY)) {
            unit.areaId = GameData.regionAt((short) toX, (short) toY);
            if (unit.type == 0 && unit.areaId != -1) {
                GameData.playerStats[unit.owner][15] = (short) unit.areaId;
            }
            if (!isLandCell(fromX, fromY) && isLandCell(toX, toY)) {
                unit.movesLeft = 0;
            }
        }
        unit.posX = (short) toX;
        unit.posY = (short) toY;
        // Visibility to the other human player is sampled before updateSightings and again after it. A
        // PendingMove is queued if either check holds.
        boolean hasEnemy = false;
        if (humanPlayers.size() > 1) {
            final byte firstHuman = ((Byte) humanPlayers.elementAt(0)).byteValue();
            final byte secondHuman = ((Byte) humanPlayers.elementAt(1)).byteValue();
            hasEnemy = (turnIndex == 1 && isReachable(unit, firstHuman)) || (turnIndex == 0 && isReachable(unit, secondHuman));
        }
        if (!captured) {
            updateSightings(unit);
        }
        if (humanPlayers.size() > 1) {
            final byte firstHuman = ((Byte) humanPlayers.elementAt(0)).byteValue();
            final byte secondHuman = ((Byte) humanPlayers.elementAt(1)).byteValue();
            if ((turnIndex == 1 && isReachable(unit, firstHuman)) || (turnIndex == 0 && isReachable(unit, secondHuman)) || hasEnemy) {
                actionQueue.addElement(new PendingMove(unit.owner, unit.id, fromX, fromY, unit.type, unit.order, (byte) 2, GameData.directionOf(dx, dy)));
            }
        }
        // A computer unit that becomes visible to the current player only after updateSightings is
        // still animated, centred on its origin cell.
        if (!selectable && unit.owner != currentPlayer && isReachable(unit, currentPlayer)) {
            movingUnit = unit;
            moveDirection = GameData.directionOf(dx, dy);
            stepOriginX = fromX;
            stepOriginY = fromY;
            stepFrame = 1;
            centerOn(fromX, fromY);
            repaintRequested = unit.owner != currentPlayer;
            if (!GameState.settings[GameState.animationSetting]) {
                stepFrame = tileHeight - 1;
            }
        }
        // The 3x3 block around the new position is revealed for the owner on the minimap and, with
        // double buffering, on the overview.
        revealArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight, unit.posX - 1, unit.posY - 1, 3, 3, unit.owner);
        if (GameState.doubleBuffered) {
            revealArea(overviewGraphics, overviewDotWidth, overviewDotHeight, overviewWidth, overviewHeight, unit.posX - 1, unit.posY - 1, 3, 3, unit.owner);
        }
        // The minimap is repainted around the unit when an ally of the current player sees it, and
        // around the origin when the step was animated.
        if ((unit.seenBy & allyMasks[currentPlayer]) != 0) {
            drawMinimapCell(minimapGraphics, 2, 2, unit.posX, unit.posY, minimapHeight, true);
            drawMinimapArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight, unit.posX - 1, unit.posY - 1, 3, 3);
        }
        if (selectable) {
            drawMinimapCell(minimapGraphics, 2, 2, fromX, fromY, minimapHeight, true);
            drawMinimapArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight, fromX - 1, fromY - 1, 3, 3);
        }
        return 3;
    }

    /**
     * Walks a unit toward targetX/targetY with up to 8 GameData.stepTowards calls while it has
     * moves. Returns 0 for no target or no progress, 1 for progress, 2 on arrival (the target is
     * cleared), and 3 when the unit was destroyed on the way. stepped keeps only the last call's
     * result.
     */
    private static int stepMove(final Unit unit, final boolean effectOn, final int level) {
        if (unit.targetX == -1 && unit.targetY == -1) {
            return 0;
        }
        if (unit.targetX != unit.posX || unit.targetY != unit.posY) {
            boolean stepped = false;
            for (int i = 0; i < 8 && unit.movesLeft > 0; i++) {
                if (unit.targetX == unit.posX && unit.targetY == unit.posY) {
                    break;
                }
                stepped = GameData.stepTowards(unit, effectOn, level);
                // stepTowards can lead into a battle, so the unit is looked up by id again after
                // each step.
                if (getUnit(unit.id) == null) {
                    return 3;
                }
            }
            if (unit.targetX == unit.posX && unit.targetY == unit.posY) {
                unit.targetX = -1;
                unit.targetY = -1;
                return 2;
            }
            // A unit that still has moves but could not step gives up its target.
            if (!stepped && unit.movesLeft > 0) {
                unit.targetX = -1;
                unit.targetY = -1;
            }
            return stepped ? 1 : 0;
        }
        // The unit already stands on its target, so the target is cleared and arrival is reported.
        unit.targetX = -1;
        unit.targetY = -1;
        return 2;
    }

    /**
     * Builds the player profile text 253: reputation, share of all masks held, city and unit
     * counts, current research and the relation lists. With hasSecondary, the current player's own
     * figures follow each value in brackets.
     */
    static String describePlayer(final byte index, final boolean hasSecondary) {
        // Column 19 is refreshed for the player, and with hasSecondary for the current player too,
        // before the percentages are taken.
        countTechs(index);
        if (hasSecondary) {
            countTechs(currentPlayer);
        }
        // Other players are grouped by relation value. Values other than -40, 10, 20, 30 and 40
        // are left out of the lists.
        String list20 = "";
        String list30 = "";
        String list10 = "";
        String list40 = "";
        String warList = "";
        for (int i = 0; i < activePlayers.size(); i++) {
            final byte other = ((Byte) activePlayers.elementAt(i)).byteValue();
            if (other == index) {
                continue;
            }
            switch (relations[index][other]) {
                case -40:
                    warList = appendEntry(warList, index, other);
                    break;
                case 10:
                    list10 = appendEntry(list10, index, other);
                    break;
                case 20:
                    list20 = appendEntry(list20, index, other);
                    break;
                case 30:
                    list30 = appendEntry(list30, index, other);
                    break;
                case 40:
                    list40 = appendEntry(list40, index, other);
                    break;
            }
        }

        final Vector playerPieces = (Vector) piecesByPlayer.get(playerKeys[index]);
        final Vector ownPieces = (Vector) piecesByPlayer.get(playerKeys[currentPlayer]);
        final Vector playerUnitIds = (Vector) playerUnits.get(playerKeys[index]);
        final Vector ownUnitIds = (Vector) playerUnits.get(playerKeys[currentPlayer]);
        // A player with no city or unit list counts 0.
        final int pieceCount = playerPieces == null ? 0 : playerPieces.size();
        final int ownPieceCount = ownPieces == null ? 0 : ownPieces.size();
        final int unitCount = playerUnitIds == null ? 0 : playerUnitIds.size();
        final int ownUnitCount = ownUnitIds == null ? 0 : ownUnitIds.size();
        // The mask share is column 19 times 100 divided by the number of unit and building masks
        // minus one. With totalInfra 50, 10 masks give 20%.
        final int totalInfra = Cursor.unitFlags.length + Cursor.buildingFlags.length - 1;
        final String occupancy = String.valueOf(GameData.playerStats[index][19] * 100 / totalInfra) + '%';
        // Text 253 takes six values: signed reputation, mask share, cities, units, research name,
        // and the relation lists in the order 40, 30, 20, 10, war. The research name is a dash for
        // kind 0, text 96 + target for kind 1, and 133 + target otherwise.
        return Util.joinText(Util.formatText((short) 253, new Object[]{
                    (reputations[index] < 0 ? "" : "+") + String.valueOf(reputations[index]) + (hasSecondary ? '(' + (reputations[currentPlayer] < 0 ? "" : "+") + String.valueOf(reputations[currentPlayer]) + ')' : ""),
                    occupancy + (hasSecondary ? '(' + String.valueOf(GameData.playerStats[currentPlayer][19] * 100 / totalInfra) + "%)" : ""),
                    String.valueOf(pieceCount) + (hasSecondary ? "(" + String.valueOf(ownPieceCount) + ")" : ""),
                    String.valueOf(unitCount) + (hasSecondary ? '(' + String.valueOf(ownUnitCount) + ')' : ""),
                    Cursor.researchKind[index] == 0 ? " -" : '\'' + Util.getString((short) (Cursor.researchKind[index] == 1 ? 96 + researchTarget[index] : 133 + researchTarget[index])) + '\'',
                    list40 + list30 + list20 + list10 + warList
                }));
    }

    /**
     * Appends one player to a relation list. The first entry is prefixed with the label from
     * GameData.relationLabel. Each entry carries the player's marker character, name and
     * negotiation delay in brackets, and ends with "_".
     */
    private static String appendEntry(String currentText, final byte observer, final byte id) {
        if ("".equals(currentText)) {
            currentText = Util.getString(GameData.relationLabel(relations[observer][id])) + ":_";
        }
        // one marker glyph per player
        return currentText + "  " + "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(id) + Util.getString(playerNameIds[id]) + '(' + String.valueOf(negotiationDelays[observer][id]) + ")_";
    }

    /**
     * Renders one statistics row: players sorted by value, highest first, each with a
     * seven-character bar scaled to the leader, then the value. Players whose statCounters row 0
     * or row 1 is still 0 are left out.
     */
    private static String formatRanking(final int[] values) {
        final byte[] order = {0, 1, 2, 3, 4, 5, 6, 7};
        // insertion sort, highest value first
        for (int j = 1; j < order.length; j++) {
            int k = j;
            while (k > 0 && values[order[k]] > values[order[k - 1]]) {
                final byte tmp = order[k - 1];
                order[k - 1] = order[k];
                order[k] = tmp;
                k--;
            }
        }
        // count scales the bars. With the leader at 70, count is 1000, and a player at 35 gets
        // 3500 / 1000 = 3. Marks then fill positions k = 6 down to 3 (four marks) and three spaces
        // follow. The leader gets 7, which marks all seven positions.
        final int count = Math.max(1, values[order[0]] * 100 / 7);
        String result = "";
        for (int i = 0; i < playerKeys.length; i++) {
            final byte tmp = order[i];
            String row = "";
            for (int k = 6; k >= 0; k--) {
                row = row + (k >= 6 - values[tmp] * 100 / count ? "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(tmp) : ' ');
            }
            if (statCounters[0][tmp] > 0 && statCounters[1][tmp] > 0) {
                result = result + row + " " + String.valueOf(values[tmp] + "_");
            }
        }
        return result;
    }

    /**
     * Packs a cell into one short with x in the high byte and y in the low byte; highByte and
     * lowByte undo it for coordinates 0..255. For example, x 3 and y 5 give 773.
     */
    private static short packShorts(final short x, final short y) {
        return (short) ((x << 8) + y);
    }

    static void randomizeDelay(final byte from, final byte to, final boolean mutual) {
        int delay = 12;
        // Any relation value not listed keeps the base of 12. Util.randomRange(0, 5) is added on top.
        switch (relations[from][to]) {
            case 10:
                delay = 8;
                break;
            case 20:
                delay = 12;
                break;
            case 30:
                delay = 18;
                break;
            case 40:
                delay = 25;
                break;
            case -40:
                delay = 12;
                break;
        }
        negotiationDelays[from][to] = (byte) (delay + Util.randomRange(0, 5));
        // With mutual set, the reverse direction gets the same delay, so both sides wait equally
        // long.
        if (mutual) {
            negotiationDelays[to][from] = negotiationDelays[from][to];
        }
    }

    /**
     * Derives every generated-map parameter from one seed, so the same seed always gives the same
     * size and generator settings. Rows are three quarters of the columns: 40 columns give 30 rows
     * and 2 to 4 regions.
     */
    static void seedGameParams(final int seed) {
        Util.setSeed((long) seed);
        gridCols = Util.randomRange(40, 80);
        gridRows = gridCols * 60 / 80;
        regionCount = Util.randomRange(2, gridCols / 10);
        // one player per region, as the star's preview shows
        playerCount = (byte) regionCount;
        landPercent = Util.randomRange(25, 60);
        bandSize = Util.randomRange(70, 80);
        bandOffset = Util.randomRange(-50, 50);
        borderAmount = Util.randomRange(60, 160);
        denseDecorAmount = Util.randomRange(5, 60);
        sparseDecorAmount = Util.randomRange(15, 25);
        wideDecorAmount = Util.randomRange(20, 40);
    }

    /**
     * Takes a unit id out of the stack keyed by the negative value in cellItems[x][y]. The cell
     * must hold a stack.
     */
    private static void removeFromCell(final int x, final int y, final short unitId) {
        final Vector items = (Vector) stacksByCell.get(new Short(cellItems[x][y]));
        items.removeElement(new Short(unitId));
        // a stack reduced to one unit is stored directly in the cell again
        if (items.size() == 1) {
            stacksByCell.remove(new Short(cellItems[x][y]));
            cellItems[x][y] = ((Short) items.lastElement()).shortValue();
            items.removeAllElements();
        }
    }

    static void openTownAt(final int x, final int y, final boolean readOnly) {
        focusedUnit = null;
        // selectedPieceId takes the raw cell value: a unit id, an object id or a negative stack key.
        selectedPieceId = cellItems[x][y];
        boardView.openTown(readOnly);
    }

    /**
     * Draws one frame. The back buffer holds the map, frame, minimap, stock bar, round counter and
     * soft keys, and is rebuilt only when repaintRequested is set. It is then copied to g, and
     * animations, cursors and panels are drawn over it on every frame.
     */
    static void renderFrame(final Graphics g) {
        if (repaintRequested) {
            // redraw the interface into the back buffer
            short focusId = 0;
            // headerId names the unit that drawBoard leaves out because it is drawn at the centre
            // instead. That is a moving computer unit during the turn change, the selected unit in
            // controlMode 1, the head of the replay queue while input is locked, or focusedUnit
            // while a destination is picked.
            if (advancingTurn && stepFrame > 0) {
                if (movingUnit.owner != currentPlayer) {
                    focusId = movingUnit.id;
                }
            } else if (controlMode == 1 && !noSelection) {
                focusId = selectedId;
            }
            final short queuedId = inputLocked && actionQueue.size() > 0 ? ((PendingMove) actionQueue.firstElement()).unitId : focusId;
            final short headerId = pickingDestination ? focusedUnit.id : queuedId;
            // the whole map is drawn anew, whatever a dialog or the town left clipped
            Util.backGraphics.setClip(0, 0, screenWidth, screenHeight);
            drawBoard(Util.backGraphics, false, headerId);
            if (pickingDestination) {
                drawMarkers(Util.backGraphics);
            }
            // Screens wider than 132 pixels get a decorative frame, inset by spriteFrames entries
            // 15 and 14.
            if (screenWidth > 132) {
                Util.drawFrame(Util.backGraphics, GameConstants.spriteFrames[15][2], GameConstants.spriteFrames[14][3], screenWidth - (GameConstants.spriteFrames[15][2] << 1), screenHeight - (GameConstants.spriteFrames[14][3] << 1), GameData.playerStats[currentPlayer][16], -2, true);
            }
            // The minimap sits in the bottom-left corner inside the frame and is hidden while
            // targeting or picking a destination.
            if (GameState.settings[GameState.minimapSetting] && !targetingMode && !pickingDestination) {
                minimapX = GameConstants.spriteFrames[15][2];
                minimapY = screenHeight - minimapHeight - GameConstants.spriteFrames[14][3];
                drawSprite(Util.backGraphics, minimapImage, minimapX, minimapY, minimapWidth, minimapHeight);
                if (GameState.doubleBuffered && overviewOpen) {
                    drawSprite(Util.backGraphics, overviewImage, GameConstants.spriteFrames[15][2], screenHeight - overviewHeight - GameConstants.spriteFrames[14][3], overviewWidth, overviewHeight);
                }
            }
            drawStockBar(Util.backGraphics, currentPlayer, 0, 0);

            GameState.paintSoftKeys(Util.backGraphics, noSelection && !advancingTurn);
            // round counter in the top right corner
            final String roundLabel = String.valueOf(roundNumber) + Util.getString((short) 396);
            final int length = roundLabel.length();
            int charWidth;
            if (Util.useFontMetrics) {
                FontMetrics.load();
                charWidth = FontMetrics.stringWidth("0");
            } else {
                charWidth = Util.charWidth;
            }
            // The label box fits the text length times one digit's width plus 8 pixels. The inner
            // box is inset by 1 pixel on each side.
            final int labelWidth = length * charWidth;
            Util.drawBox(Util.backGraphics, screenWidth - labelWidth - 8, 0, labelWidth + 8, Util.charHeight + 4, true, -1, GameData.playerStats[currentPlayer][16]);
            Util.drawBox(Util.backGraphics, screenWidth - labelWidth - 8 + 1, 1, labelWidth + 6, Util.charHeight + 2, false, -1, GameData.playerStats[currentPlayer][16]);
            Util.drawText(Util.backGraphics, roundLabel, screenWidth - labelWidth - 4, 2);
            // Targeting and destination picking offer soft keys 121 and 122 and clear noSelection.
            if (targetingMode || pickingDestination) {
                noSelection = false;
                OptionMenu.softKeys = new short[] {121, 122};
                OptionMenu.drawSoftKeys(Util.backGraphics, false, GameData.playerStats[currentPlayer][16]);
            }
            // While units wait to be unloaded, only soft key 122 is shown.
            if (unloadedUnits.size() > 0) {
                OptionMenu.softKeys = new short[] {122};
                OptionMenu.drawSoftKeys(Util.backGraphics, true, GameData.playerStats[currentPlayer][16]);
            }
            if (advancingTurn) {
                GameState.drawDialog(Util.backGraphics);
            }
            repaintRequested = false;
        }
        // The back buffer is copied on every frame, even when it was not rebuilt.
        g.drawImage(Util.backBuffer, 0, 0, 0);
        // The blinking map cursor goes on the overview when it is open, and on the minimap
        // otherwise.
        if (!targetingMode && !pickingDestination && GameState.settings[GameState.minimapSetting]) {
            if (GameState.doubleBuffered && overviewOpen) {
                drawMinimapCursor(g, overviewDotWidth, overviewDotHeight, overviewWidth, overviewHeight, blinkFrame());
            } else {
                drawMinimapCursor(g, 2, 2, minimapWidth, minimapHeight, blinkFrame());
            }
        }
        // drawQueuedAction returns true while a replay is playing, and then nothing else is drawn
        // over it.
        if (!drawQueuedAction(g)) {
            drawAttack(g);
            drawMovingUnit(g);
            drawDuel(g);
            if (!overviewOpen) {
                drawSelectionOverlay(g, screenWidth >> 1, screenHeight >> 1);
                drawUnitRange(g, focusedUnit);
            }
            // With nothing selectable outside a turn change, GameState.repaint refreshes the back
            // buffer on every frame.
            if (noSelection && !advancingTurn) {
                refreshDisplay();
            }
            drawBottomPanel(g);
            // touchCursorX and touchCursorY of -1 mean there is no cursor position. The cursor
            // appears only when nothing else is animating, open or locked.
            if (GameState.doubleBuffered && touchCursorX != -1 && touchCursorY != -1 && controlMode != 1 && !pickingDestination && !targetingMode && !overviewOpen && !duelAnimating && !attackAnimating && stepFrame <= 0 && !inputLocked && !advancingTurn) {
                drawCursor(g, touchCursorX, touchCursorY);
            }
        }
    }

    // renders a unit and optional HP bar
    public static void drawUnit(Graphics gfx, Unit unit, int x, int y, boolean hpBar, boolean isAttack, boolean countFlag) {
        int img = -1;
        int meter = 0;
        if (unit != null) {
            // Type-2 units in orders 23, 25 and 3, 26, 24, and 4 are drawn with object sprites 30,
            // 33, 25 and 32 from set 1; on an object cell they fall back to the unit sprite. meter
            // sets the scale of the progress bar: the terrain cost for orders 23, 25 and 3, and 4
            // for order 24 while it cools down.
            if (unit.type == 2) {
                switch (unit.order) {
                    case 23:
                    case 25:
                    case 3:
                        img = 30;
                        meter = GameData.tileStats[cellTerrain[unit.posX][unit.posY]][0];
                        break;
                    case 26:
                        img = 33;
                        break;
                    case 24:
                        img = 25;
                        if (unit.attackCooldown != 0) {
                            meter = 4;
                        }
                        break;
                    case 4:
                        img = 32;
                        break;
                }
                if (isPieceCell(unit.posX, unit.posY)) {
                    img = -1;
                }
            }
            if (img == -1) {
                Util.drawSprite(gfx, 2, unit.type, x, y);
                // A type-23 unit shows ready marker 28 when its cooldown is 0, unless it is the
                // unit now aiming. While cooling down it gets meter 2.
                if (unit.type == 23) {
                    if (unit.attackCooldown == 0) {
                        if (!targetingMode || targetingUnit.id != unit.id) {
                            Util.drawSprite(gfx, 28, 0, Util.iconOffsetX + x, Util.iconOffsetY + y);
                        }
                    } else {
                        meter = 2;
                    }
                }
                // Status text on the icon: a stack's unit count when countFlag is set, or
                // iconChars entry 4 for order 33, entry 5 for order 2 when isAttack is set, and
                // entry 6 for an own unit with a target.
                if (cellItems[unit.posX][unit.posY] < 0 && countFlag) {
                    Vector stack = (Vector) stacksByCell.get(new Short(cellItems[unit.posX][unit.posY]));
                    if (stack != null) {
                        Util.drawChars(gfx, Util.toChars(String.valueOf(stack.size())), x, y);
                    }
                } else if (unit.order == 33) {
                    meter = 4;
                    Util.drawChars(gfx, Util.toChars(Cursor.iconChars[meter]), x, y);
                } else if (unit.order == 2 && isAttack) {
                    Util.drawChars(gfx, Util.toChars(Cursor.iconChars[5]), x, y);
                } else if (unit.owner == currentPlayer && unit.targetX != -1) {
                Util.drawChars(gfx, Util.toChars(Cursor.iconChars[6]), x, y);
            }
                // Carried units are counted at the icon's right edge as iconChars entry 4 followed
                // by the count.
                if (unit.cargo != null && unit.cargo.size() > 0) {
                    Util.drawChars(gfx, Util.toChars(Cursor.iconChars[4] + String.valueOf(unit.cargo.size())), (x + iconWidth) - (Util.charWidth << 1), y);
                }
            } else {
                Util.drawSprite(gfx, 1, img, x - unitOffsetX, (y - unitOffsetY) + pieceOffsetY);
                // A type-2 unit in order 24 whose cooldown is 0 gets the same ready marker on its
                // object sprite.
                if (unit.order == 24 && unit.attackCooldown == 0) {
                    if (!targetingMode || targetingUnit.id != unit.id) {
                        Util.drawSprite(gfx, 28, 0, (x - unitOffsetX) + Util.iconOffsetX, ((y - unitOffsetY) + pieceOffsetY) + Util.iconOffsetY);
                    }
                }
            }
            // The strength bar shows strength out of the type's unitTypes column 6 in the owner's
            // palette colour.
            if (hpBar) {
                drawProgress(gfx, unit.strength, GameData.unitTypes[unit.type][6], x, y - 4, iconWidth, paletteColor(unit.owner));
                // meter is nonzero here, which guards the division. Progress comes from attackCooldown
                // for frame 24 or facing 23, and from orderArg otherwise. Meter 4 with progress 1
                // draws 75.
                if (meter != 0 && unit.owner == currentPlayer) {
                    Cursor.drawBar(gfx, x, (y - 4) - 4, iconWidth, (100 - (((unit.order != 24 && unit.type != 23) ? unit.orderArg : unit.attackCooldown) * 100) / meter), GameData.playerStats[unit.owner][16], true);
                }
            }
        }
    }

    // renders a battle piece and its surrounding markers
    private static void drawPiece(Graphics gfx, SpriteState piece, int x, int y, boolean boardActive, byte visibleBits) {
        int restIndex;
        int j;
        // Nothing is drawn unless some player in visibleBits has seen the piece.
        if ((visibleBits & piece.seenBy) != 0) {
            boolean isVisible = Util.hasFlag(piece.seenBy, currentPlayer);

            // Pieces holding building 21, 22 or 23 get wall segments toward their land neighbours,
            // from sprite set (tiles[1][1] - 21) + 25. This first pass draws the segments for i
            // from 0 to 5, skipping 4, before the tiles; a later pass draws the rest over them.
            if ((piece.buildingCounts[21] > 0 || piece.buildingCounts[22] > 0 || piece.buildingCounts[23] > 0) && isVisible) {
                for (int i = 0; i < 6; i++) {
                    if (i != 4 && isLandCell(wrapIndex(piece.cellX + GameData.blockOffsets[0][i], gridCols), wrapIndex(piece.cellY + GameData.blockOffsets[1][i], gridRows))) {
                        Util.drawSprite(gfx, (piece.tiles[1][1] - 21) + 25, GameData.drawOffsets[0][i] <= 0 ? 0 : 1, x + ((GameData.drawOffsets[0][i] * (tileWidth + 2)) >> 2) + (GameData.drawOffsets[0][i] > 0 ? (int) GameConstants.spriteFrames[25][2] : 0), y + ((GameData.drawOffsets[1][i] * tileHeight) >> 1) - (pieceOffsetY >> 1));
                        if (i == 0) {
                            Util.drawSprite(gfx, (piece.tiles[1][1] - 21) + 25, GameData.drawOffsets[0][i] < 0 ? 0 : 1, x + ((GameData.drawOffsets[0][i] * (tileWidth + 2)) >> 2) + (GameData.drawOffsets[0][i] >= 0 ? (int) GameConstants.spriteFrames[25][2] : 0), y + ((GameData.drawOffsets[1][i] * tileHeight) >> 1) - (pieceOffsetY >> 1));
                            Util.drawSprite(gfx, 22, piece.tiles[1][1] - 21, ((tileWidth + 2) >> 1) + x - (GameConstants.spriteFrames[22][2] >> 1), y + (-tileHeight) + (-pieceOffsetY) + (-GameConstants.spriteFrames[22][3]));
                        }
                    }
                }
            }
            // maxTier is the largest buildingTypes column 12 across the block. At the centre (j ==
            // 4) the scan runs on through cells 5 to 8 until it meets the owner's column 16, and
            // frame maxTier of set 3 is drawn as the centre.
            int maxTier = 0;
            for (j = 0; j < 9; j++) {
                short cellRow = wrapIndex(piece.cellX + GameData.blockOffsets[0][j], gridCols);
                short cellCol = wrapIndex(piece.cellY + GameData.blockOffsets[1][j], gridRows);
                byte tile = piece.tiles[GameData.blockOffsets[0][j] + 1][GameData.blockOffsets[1][j] + 1];
                // Negative tiles are clamped to row 0 of Cursor.buildingTypes.
                maxTier = Math.max(maxTier, Cursor.buildingTypes[Math.max(0, tile)][12]);
                if (j == 4) {
                    restIndex = 5;
                    while (restIndex < 9 && maxTier != GameData.playerStats[piece.owner][16]) {
                        maxTier = Math.max(maxTier, Cursor.buildingTypes[Math.max(0, piece.tiles[GameData.blockOffsets[0][restIndex] + 1][GameData.blockOffsets[1][restIndex] + 1])][12]);
                        restIndex++;
                    }
                    Util.drawSprite(gfx, 3, maxTier, x, y);
                } else if (isVisible && tile > -1 && Util.hasFlag(cellSeenBy[cellRow][cellCol], currentPlayer)) {
                    Util.drawSprite(gfx, 1, (piece.buildCol != GameData.blockOffsets[0][j] + 1 || piece.buildRow != GameData.blockOffsets[1][j] + 1) ? (int) tile : (tile == 20 || tile == 24 || piece.buildProgress < 0) ? 31 : 30, x + ((GameData.drawOffsets[0][j] * (tileWidth + 2)) >> 2), y + ((GameData.drawOffsets[1][j] * tileHeight) >> 1));
                }
            }

            // The second pass of wall segments is drawn after the tiles so it overlaps them. Cells
            // 3 and 5 also add a sprite from set 22, and cell 8 adds an extra segment and a set-22
            // sprite.
            if ((piece.buildingCounts[21] > 0 || piece.buildingCounts[22] > 0 || piece.buildingCounts[23] > 0) && isVisible) {
                for (j = 3; j < 9; j++) {
                    if (j != 4 && isLandCell(wrapIndex(piece.cellX + GameData.blockOffsets[0][j], gridCols), wrapIndex(piece.cellY + GameData.blockOffsets[1][j], gridRows))) {
                        if (j == 3 || j == 5) {
                            Util.drawSprite(gfx, 22, piece.tiles[1][1] - 21, (((tileWidth + 2) * (j == 3 ? -1 : 2)) + x) - (GameConstants.spriteFrames[22][2] >> 1) + (j == 3 ? -1 : 1), ((tileHeight >> 1) + y) + (-pieceOffsetY) + (-GameConstants.spriteFrames[22][3]) + 1);
                        }
                        Util.drawSprite(gfx, (piece.tiles[1][1] - 21) + 25, GameData.drawOffsets[0][j] >= 0 ? 0 : 1, x + ((GameData.drawOffsets[0][j] * (tileWidth + 2)) >> 2) + (GameData.drawOffsets[0][j] >= 0 ? (int) GameConstants.spriteFrames[25][2] : 0), ((y + ((GameData.drawOffsets[1][j] * tileHeight) >> 1)) - (pieceOffsetY >> 1)) + (tileHeight >> 1));
                        if (j == 8) {
                            Util.drawSprite(gfx, (piece.tiles[1][1] - 21) + 25, GameData.drawOffsets[0][j] > 0 ? 0 : 1, x + ((GameData.drawOffsets[0][j] * (tileWidth + 2)) >> 2) + (GameData.drawOffsets[0][j] > 0 ? (int) GameConstants.spriteFrames[25][2] : 0), ((y + ((GameData.drawOffsets[1][j] * tileHeight) >> 1)) - (pieceOffsetY >> 1)) + (tileHeight >> 1));
                            Util.drawSprite(gfx, 22, piece.tiles[1][1] - 21, ((tileWidth + 2) >> 1) + x - (GameConstants.spriteFrames[22][2] >> 1), (y + (tileHeight << 1)) + (-pieceOffsetY) + (-GameConstants.spriteFrames[22][3]) + 1);
                        }
                    }
                }
            }
            // On an inactive board a health box is drawn above the piece, with a fill proportional
            // to health and the number. The name is added when showCityNames is on and the current
            // player has seen the piece.
            if (!boardActive) {
                String hpText = String.valueOf(piece.health);
                int width = hpText.length() * Util.charWidth;
                int size = Util.charWidth << 1;
                Util.drawBox(gfx, (x + (tileWidth >> 1)) - ((size + 4) >> 1), ((y + (-Util.charHeight)) + (-tileHeight)) - 1, size + 4, Util.charHeight + 3, true, 0);
                gfx.setColor(paletteColor(piece.owner));
                short maxHp = piece.attributes[0];
                // The fill width is (size + 2) * hp / maxHp, with a maxHp of 0 treated as 1. With
                // Util.charWidth 4, hp 30 of 60 gives 10 * 30 / 60 = 5.
                gfx.fillRect((((x + (tileWidth >> 1)) - ((size + 4) >> 1)) + 1), (y + (-Util.charHeight)) + (-tileHeight), ((size + 2) * piece.health) / (maxHp == 0 ? 1 : maxHp), Util.charHeight + 1);
                Util.drawText(gfx, hpText, ((x + (tileWidth >> 1)) - ((width + 4) >> 1)) + 2, (y + (-Util.charHeight)) + (-tileHeight) + 1);
                if (showCityNames && Util.hasFlag(piece.seenBy, currentPlayer)) {
                    drawCityName(gfx, piece.name, x, y);
                }
            }
        }
    }

    // renders the top terrain layer
    private static void drawTerrain(Graphics gfx, boolean boardActive, byte visibleBits) {
        byte terrain;
        // cellX, cellY is the cell at the centre of the view; onKeyAction and selectNextCity use
        // the same formula.
        short cellX = wrapIndex(cameraX + (viewRows >> 1) + (viewCols >> 1), gridCols);
        short cellY = wrapIndex(cameraY + (viewRows >> 1) - (viewCols >> 1), gridRows);
        // Rows run from -1 to viewRows + 1 so cells cut by the screen edge are still drawn. The
        // k pass draws the staggered half-row at 1 before the aligned row at 0.
        for (int j = -1; j < viewRows + 2; j++) {
            for (int k = 1; k > -1; k += -1) {
                for (int i = -1; i < viewCols + 1; i++) {
                    // Screen row j and column i map to the isometric cell (cameraX + j + i - k,
                    // cameraY + j - i), where k = 1 is the half-step offset row.
                    short col = wrapIndex((cameraX + j + i) - k, gridCols);
                    short row = wrapIndex(cameraY + j - i, gridRows);
                    int px = boardLeft + ((tileWidth + 2) * i) - (((tileWidth + 2) >> 1) * k);
                    int py = boardTop + (tileHeight * j) - ((tileHeight >> 1) * k);
                    // Cells that no player in visibleBits has seen show the fog sprite.
                    if ((cellSeenBy[col][row] & visibleBits) == 0) {
                        Util.drawSprite(gfx, 4, 0, px, py);
                    } else {
                        // The base layer is tileStats column 5. A cell whose base is 17 gets edge
                        // overlays from set 7 toward diagonal neighbours whose base is 15 or 16,
                        // clipped to the matching half of the tile.
                        drawIcon(gfx, px, py, GameData.tileStats[cellTerrain[col][row]][5]);
                        for (int dir = 1; dir < 8; dir += 2) {
                            short nx = wrapIndex(GameData.directionOffsets[0][dir] + col, gridCols);
                            short ny = wrapIndex(GameData.directionOffsets[1][dir] + row, gridRows);
                            if (GameData.tileStats[cellTerrain[col][row]][5] == 17 && cellTerrain[col][row] != 0 && ((terrain = GameData.tileStats[cellTerrain[nx][ny]][5]) == 15 || terrain == 16)) {
                                Util.drawSprite(gfx, 7, terrain == 16 ? 1 : 0, px, py, (dir == 3 || dir == 1) ? tileWidth >> 1 : 0, (dir == 7 || dir == 5) ? tileWidth >> 1 : 0, (dir == 5 || dir == 3) ? tileHeight >> 1 : 0, (dir == 1 || dir == 7) ? tileHeight >> 1 : 0);
                            }
                        }
                        // A second layer from column 6 is drawn when it differs from the base.
                        if (GameData.tileStats[cellTerrain[col][row]][5] != GameData.tileStats[cellTerrain[col][row]][6]) {
                            drawIcon(gfx, px, py, GameData.tileStats[cellTerrain[col][row]][6]);
                        }
                        // Only directions 1 and 7 are checked. A fog sprite covers the part of an
                        // unseen neighbour that overlaps this cell.
                        for (int edgeDir = 1; edgeDir < 8; edgeDir += 6) {
                            short edgeX = wrapIndex(GameData.directionOffsets[0][edgeDir] + col, gridCols);
                            short edgeY = wrapIndex(GameData.directionOffsets[1][edgeDir] + row, gridRows);
                            if ((cellSeenBy[edgeX][edgeY] & visibleBits) == 0) {
                                Util.drawSprite(gfx, 4, 0, px + ((GameData.stepOffsets[0][edgeDir] * (tileWidth + 2)) >> 2), py + ((GameData.stepOffsets[1][edgeDir] * tileHeight) >> 1));
                            }
                        }
                        // While targeting, cells more than 8 steps away on either axis, measured
                        // the short way round the wrap, are shaded with sprite 20. onKeyAction
                        // applies the same limit to the cursor.
                        if (targetingMode && (Math.min(Math.abs(col - targetingUnit.posX), gridCols - Math.abs(col - targetingUnit.posX)) > 8 || Math.min(Math.abs(row - targetingUnit.posY), gridRows - Math.abs(row - targetingUnit.posY)) > 8)) {
                            Util.drawSprite(gfx, 20, 0, px, py);
                        }
                        // With a focused type-1 unit, cells that have a site within 3
                        // (hasSiteNear) are shaded.
                        if (focusedUnit != null && focusedUnit.type == 1 && GameData.hasSiteNear(col, row, 3)) {
                            Util.drawSprite(gfx, 20, 0, px, py);
                        }
                        // On an active board, every cell outside the 3x3 block around the centre
                        // is shaded.
                        if (boardActive && (Math.min(Math.abs(col - cellX), gridCols - Math.abs(col - cellX)) > 1 || Math.min(Math.abs(row - cellY), gridRows - Math.abs(row - cellY)) > 1)) {
                            Util.drawSprite(gfx, 20, 0, px, py);
                        }
                    }
                }
            }
        }
    }

    // draws the current view, including terrain and units
    public static void drawBoard(Graphics gfx, boolean boardActive, int compact) {
        // Layers are drawn terrain first, then objects, then units, so units appear on top.
        // compact is the id of a unit to leave out.
        drawTerrain(gfx, boardActive, allyMasks[currentPlayer]);
        drawMapObjects(gfx, boardActive, allyMasks[currentPlayer]);
        drawUnits(gfx, boardActive, compact, allyMasks[currentPlayer]);
    }

    // renders visible units in the occupied region
    private static void drawUnits(Graphics gfx, boolean boardActive, int compact, byte visibleBits) {
        int topX = BattleController.cameraX;
        int topY = BattleController.cameraY;
        for (int j = -1; j < viewRows + 1; j++) {
            for (int k = 1; k > -1; k += -1) {
                for (int i = -1; i < viewCols + 1; i++) {
                    short col = wrapIndex((topX + j + i) - k, gridCols);
                    short row = wrapIndex(topY + j - i, gridRows);
                    int px = boardLeft + ((tileWidth + 2) * i) - (((tileWidth + 2) >> 1) * k) + unitOffsetX;
                    int py = boardTop + (tileHeight * j) - ((tileHeight >> 1) * k) + unitOffsetY;
                    if (cellItems[col][row] != 0) {
                        Unit unit = getUnitAt(col, row);
                        if (unit != null) {
                            boolean visible = (unit.seenBy & visibleBits) != 0;
                            // Units seen by no player in visibleBits, and the unit whose id equals
                            // compact, are left out.
                            if (visible && unit.id != compact) {
                                // Type-2 units in object-like orders were already drawn by
                                // drawMapObjects.
                                if (unit.type == 2 && (unit.order == 24 || unit.order == 4 || unit.order == 26 || unit.order == 23 || unit.order == 3 || unit.order == 25)) {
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
    private static void drawCityName(Graphics gfx, short[] icons, int x, int y) {
        Util.drawChars(gfx, icons, x - (Util.charWidth * icons.length >> 1) + (tileWidth >> 1), (y + (-tileHeight)) + 1);
    }

    // stores a unit in all runtime lookup tables
    public static void registerUnit(Unit unit) {
        // Registers a unit that already has an id, as after a load. Unlike placeUnitAt, it keeps
        // the unit's strength and moves and adds no statistics.
        System.gc();
        objectsById.put(new Short(unit.id), unit);
        Vector unitIds = (Vector) playerUnits.get(playerKeys[unit.owner]);
        if (unitIds == null) {
            unitIds = new Vector();
            playerUnits.put(playerKeys[unit.owner], unitIds);
        }
        unitIds.addElement(new Short(unit.id));
        // nextUnitId stays past the largest id seen: id 1200 while nextUnitId is 1000 gives 1201.
        nextUnitId = (short) (unit.id >= nextUnitId ? unit.id + 1 : nextUnitId);
        if (unit.order == 1 && unit.movesLeft > 0 && unit.owner == currentPlayer) {
            noSelection = false;
        }
        // Only an empty cell is claimed, and a carried unit (order 6) never claims one.
        if (cellItems[unit.posX][unit.posY] == 0 && unit.order != 6) {
            cellItems[unit.posX][unit.posY] = unit.id;
        }
    }

    // removes a unit, updates the statistics and hands a defeated player's pieces over
    private static void removeUnitEntry(Unit targetUnit, int killer) {
        // forgetObject and removeUnit drop the unit from every list before the counters and the
        // defeat checks run.
        GameData.forgetObject((Object) targetUnit);
        removeUnit(targetUnit);
        // killer is the killing player, or -1 for a removal with no killer. Kill and loss
        // statistics are only recorded when a killer exists.
        if (killer != -1) {
            statCounters[8][killer]++;
            if (targetUnit.type == 0) {
                statCounters[11][killer]++;
            }
            statCounters[9][targetUnit.owner]++;
        }
        // Units in order 15 are also listed in GameData.deadIds and leave it here.
        if (targetUnit.order == 15) {
            GameData.deadIds.removeElement(new Short(targetUnit.id));
        }
        if (targetUnit.type == 0) {
            // Losing the current player's facing-0 unit while fewer than two humanPlayers exist ends
            // the game. The message code is (level + 1) * -100 plus the base cost, so level 2 with
            // base 5 gives -295.
            if (targetUnit.owner == currentPlayer && humanPlayers.size() < 2) {
                finished = true;
                if (!finalWave) {
                    GameState.postScore(Util.boardId, ((GameState.difficulty + 1) * -100) + reputations[currentPlayer]);
                }
                queueMessage((short) 490, 1, null, null, targetUnit.owner, (byte) 16, (short) 182, 5);
            } else if (neutralPlayer != targetUnit.owner) {
                // Losing a type-0 unit in any other case knocks its owner out. All of that
                // player's pieces pass to neutralPlayer with empty garrisons, and a killer gets
                // sight of each handed-over piece and the 3x3 block around it.
                Vector lostPieces = (Vector) piecesByPlayer.get(playerKeys[targetUnit.owner]);
                Vector neutralPieces = (Vector) piecesByPlayer.get(playerKeys[neutralPlayer]);
                Enumeration pieceIds = lostPieces.elements();
                while (pieceIds.hasMoreElements()) {
                    SpriteState place = getPiece(((Short) pieceIds.nextElement()).shortValue());
                    place.owner = neutralPlayer;
                    place.garrison.removeAllElements();
                    if (neutralPieces == null) {
                        neutralPieces = new Vector();
                        piecesByPlayer.put(playerKeys[neutralPlayer], neutralPieces);
                    }
                    neutralPieces.addElement(new Short(place.id));
                    if (killer != -1) {
                        place.seenBy = Util.setBit(place.seenBy, (byte) killer, true);
                        revealArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight, place.cellX - 1, place.cellY - 1, 3, 3, (byte) killer);
                        if (GameState.doubleBuffered) {
                            revealArea(overviewGraphics, overviewDotWidth, overviewDotHeight, overviewWidth, overviewHeight, place.cellX - 1, place.cellY - 1, 3, 3, (byte) killer);
                        }
                    }
                }
                // Every remaining unit is removed by always taking element 0, because removeUnit
                // drops each id from this same list; the count is read once beforehand.
                Vector unitIds = (Vector) playerUnits.get(playerKeys[targetUnit.owner]);
                int size = unitIds.size();
                for (int pass = 0; pass < size; pass++) {
                    removeUnit(getUnit(((Short) unitIds.elementAt(0)).shortValue()));
                }

                // The player is removed without force, so a human player keeps its turn slot.
                // Message 489 goes to the front of every human queue.
                removePlayer(targetUnit.owner, false);
                queueMessage((short) 489, 0, new Object[]{"\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(targetUnit.owner) + Util.getString(playerNameIds[targetUnit.owner])}, null, (byte) -1, (byte) 70, (short) 181, 10);
            }
        }
    }

    // links a stacked group of units to the same map tile
    public static void addToStack(Unit unitA, int cellX, int cellY) {
        Unit unitB = getUnitAt(cellX, cellY);
        if (unitB != null) {
            Vector stack;
            // A cell holding a single id is turned into a stack under a new negative key. The old
            // occupant goes in first, then the new unit. Keys count down from the initial
            // lastStackKey of -1, so the first key is -2.
            if (cellItems[cellX][cellY] > 0) {
                lastStackKey--;
                stack = new Vector();
                stack.addElement(new Short(unitB.id));
                stacksByCell.put(new Short(lastStackKey), stack);
                cellItems[cellX][cellY] = lastStackKey;
            } else {
                stack = (Vector) stacksByCell.get(new Short(cellItems[cellX][cellY]));
            }
            stack.addElement(new Short(unitA.id));
            // The joining unit takes the area of the unit already on the cell.
            unitA.areaId = unitB.areaId;
        }
    }

    // adds a unit instance to the battle data and occupied map cell
    public static void placeUnitAt(Unit unit, int forcedId, boolean refreshUnit) {
        // A unit is placed only when at least 6000 bytes are free after garbage collection, and
        // the cell is empty, getUnitAt finds no unit there, or the unit there has the same owner.
        // Otherwise the call does nothing.
        System.gc();
        if (Runtime.getRuntime().freeMemory() >= 6000L) {
            Unit occupant = getUnitAt(unit.posX, unit.posY);
            if (cellItems[unit.posX][unit.posY] == 0 || occupant == null || occupant.owner == unit.owner) {
                // A forced id, as from saved data, skips the creation counter. A freshly numbered
                // unit counts in statCounters row 7.
                if (forcedId != -1) {
                    unit.id = (short) forcedId;
                    nextUnitId = (short) (Math.max(forcedId, nextUnitId) + 1);
                } else {
                    unit.id = nextUnitId;
                    nextUnitId = (short) (nextUnitId + 1);
                    statCounters[7][unit.owner]++;
                }
                objectsById.put(new Short(unit.id), unit);
                Vector bucket = (Vector) playerUnits.get(playerKeys[unit.owner]);
                if (bucket == null) {
                    bucket = new Vector();
                    playerUnits.put(playerKeys[unit.owner], bucket);
                }
                bucket.addElement(new Short(unit.id));
                if (cellItems[unit.posX][unit.posY] == 0) {
                    cellItems[unit.posX][unit.posY] = unit.id;
                    // areaId is the land region of the cell, or -1 on water.
                    unit.areaId = isLandCell(unit.posX, unit.posY) ? GameData.regionAt(unit.posX, unit.posY) : (byte) -1;
                } else if (isPieceCell(unit.posX, unit.posY)) {
                    SpriteState place = getPiece(cellItems[unit.posX][unit.posY]);
                    if (unit.type == 24) {
                        // Facing-24 units go to the front of the piece queue; all other units are
                        // ordered by addToGarrison.
                        place.garrison.insertElementAt(new Short(unit.id), 0);
                        if (humanPlayers.contains(new Byte(unit.owner))) {
                            unit.orderArg = Util.setBit(unit.orderArg, (byte) 0, true);
                            unit.orderArg = Util.setBit(unit.orderArg, (byte) 1, true);
                            unit.orderArg = Util.setBit(unit.orderArg, (byte) 3, true);
                        }
                    } else {
                        addToGarrison(place, unit);
                    }
                    // A unit placed into an object lives there: homeId and areaId come from the
                    // piece, and noSelection is cleared.
                    unit.homeId = place.id;
                    unit.areaId = place.zone;
                    noSelection = false;
                } else if (unit.order == 6) {
                    if (unit.carrierId != 0) {
                        occupant = getUnit(unit.carrierId);
                    }
                    if (occupant != null) {
                        occupant.cargo.addElement(new Short(unit.id));
                        unit.areaId = -1;
                        // carrierId is recorded only for units whose unitTypes column 3 is not 0.
                        if (GameData.unitTypes[unit.type][3] != 0) {
                            unit.carrierId = occupant.id;
                        }
                    }
                } else {
                    addToStack(unit, unit.posX, unit.posY);
                }
                // New units start at full strength (column 6) and full moves (column 0).
                unit.strength = GameData.unitTypes[unit.type][6];
                unit.movesLeft = GameData.unitTypes[unit.type][0];
                if (unit.order == 1 && unit.movesLeft > 0 && unit.owner == currentPlayer) {
                    noSelection = false;
                }
                // A type-0 unit stores its id in its owner's column 14 and its area in column 15;
                // resetPlayerStats keeps both columns.
                if (unit.type == 0) {
                    GameData.playerStats[unit.owner][15] = unit.areaId == -1 ? (short) 0 : (short) unit.areaId;
                    GameData.playerStats[unit.owner][14] = unit.id;
                }
                // seenBy serves as a per-player visibility bitmask, and the owner always sees its
                // own unit.
                unit.seenBy = Util.setBit(unit.seenBy, unit.owner, true);
                revealArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight, unit.posX - 1, unit.posY - 1, 3, 3, unit.owner);
                if (GameState.doubleBuffered) {
                    revealArea(overviewGraphics, overviewDotWidth, overviewDotHeight, overviewWidth, overviewHeight, unit.posX - 1, unit.posY - 1, 3, 3, unit.owner);
                }
                // With refreshUnit set, sightings over the 7x7 square are computed at once, and
                // first contact with neighbours can follow from them.
                if (refreshUnit) {
                    updateSightings(unit);
                }
            }
        }
    }

    // removes a unit and any attached items from state
    public static void removeUnitTree(Unit unit, int killer, boolean recordUndo, boolean clearCell) {
        // A PendingMove is queued only when there is a killer, at least two humanPlayers exist, and
        // the unit is visible to the human player not selected by turnIndex. Index 1 checks entry 0,
        // and index 0 checks entry 1.
        if (killer != -1 && humanPlayers.size() > 1 && ((turnIndex == 1 && (unit.seenBy & allyMasks[((Byte) humanPlayers.elementAt(0)).byteValue()]) != 0) || turnIndex == 0 && (unit.seenBy & allyMasks[((Byte) humanPlayers.elementAt(1)).byteValue()]) != 0)) {
            actionQueue.addElement(new PendingMove(unit.owner, unit.id, unit.posX, unit.posY, unit.type, unit.order, recordUndo ? (byte) 1 : (byte) 0, (byte) 0));
        }
        // Carried units die with their carrier and count as kills for the same killer.
        if (unit.cargo != null && unit.cargo.size() > 0) {
            while (unit.cargo.size() > 0) {
                short item = (Short) unit.cargo.elementAt(0);
                removeUnitEntry(getUnit(item), killer);
                unit.cargo.removeElement(new Short(item));
            }
        }
        // With a killer and clearCell set, a unit on a stacked cell takes the whole stack with it.
        // The stack is copied first because each removal shrinks it.
        if (killer == -1 || cellItems[unit.posX][unit.posY] >= 0 || !clearCell) {
            removeUnitEntry(unit, killer);
        } else {
            Vector stack = (Vector) stacksByCell.get(new Short(cellItems[unit.posX][unit.posY]));
            Vector copy = new Vector();
            for (int j = 0; j < stack.size(); j++) {
                copy.addElement(new Short((Short) stack.elementAt(j)));
            }
            for (int j = 0; j < copy.size(); j++) {
                removeUnitEntry(getUnit((Short) copy.elementAt(j)), killer);
            }
        }
        // When the current player is involved and Placement.checkFinish reports the game decided,
        // the attack animation stops and the victory dialog is requested.
        if ((killer == currentPlayer || unit.owner == currentPlayer) && Placement.checkFinish()) {
            attackAnimating = false;
            finished = true;
            victoryPending = true;
        }
    }

    // applies a hit result to the defending piece and unit state
    static void applyHit(Unit attacker, Unit defender) {
        // Applies a ranged hit. The roll is reduced by the defending object's attributes[5], the
        // object loses that much health (not below 0), and the unit loses the same amount of
        // strength.
        SpriteState place = getPiece(cellItems[defender.posX][defender.posY]);
        int damage = rollDice();
        if (place != null) {
            // Each point of attributes[5] removes 3% of the roll, truncated. A roll of 20 with
            // attributes[5] 10 leaves 20 - 600/100 = 14.
            damage -= (damage * 3 * place.attributes[5]) / 100;
            if (place.health > 0) {
                place.health = (short) Math.max(0, place.health - damage);
            }
        }

        declareWar(attacker.owner, defender.owner);
        // The reduced damage is also taken from strength, which drawUnit shows as the HP bar
        // value.
        defender.strength = (byte) (defender.strength - damage);
    }

    /**
     * Starts a melee between a moving unit and the unit it walked into. Both sides see each other
     * and war is declared. Battles the current player can see animate through updateDuel; all
     * others are fought out here in up to 50 exchanges.
     */
    private static void startBattle(Unit mover, Unit occupant, byte direction) {
        if (mover == null || occupant == null) {
            return;
        }

        // Each side records the other's kind as a bit in seenBy before the battle, whatever its
        // outcome.
        mover.seenBy = Util.setBit(mover.seenBy, occupant.owner, true);
        occupant.seenBy = Util.setBit(occupant.seenBy, mover.owner, true);
        declareWar(mover.owner, occupant.owner);

        // Only a mover carrying the current player's flag bit gets an animated battle: the pair
        // and direction are stored and duelAnimating is set instead of resolving here. Every other
        // battle resolves at once below.
        if ((mover.seenBy & allyMasks[currentPlayer]) != 0) {
            // The view centres on the mover, and the mover's turn ends.
            centerOn(mover.posX, mover.posY);
            mover.movesLeft = 0;
            // The occupant rolls as attacker and the mover as defender. An occupant busy with
            // order 25, 23 or 3 is reset to 1.
            BattleController.attacker = occupant;
            BattleController.defender = mover;

            if (BattleController.attacker.order == 25 || BattleController.attacker.order == 23 || BattleController.attacker.order == 3) {
                BattleController.attacker.order = 1;
            }

            attackDirection = direction;
            duelAnimating = true;
            repaintRequested = true;
        } else {
            mover.movesLeft = 0;
            BattleController.attacker = occupant;
            BattleController.defender = mover;

            for (int loop = 0; loop < 50; loop++) {
                resolveAttack();

                // The defender is checked first, so when both fall to zero in the same round the
                // defender loses. If neither drops to zero within 50 rounds, the loop ends with no
                // removeUnitTree call and no defense gain.
                if (BattleController.defender.strength <= 0) {
                    removeUnitTree(BattleController.defender, BattleController.attacker.owner, false, false);
                    // The survivor gains one experience point, and the minimap around it is
                    // redrawn.
                    BattleController.attacker.experience++;
                    drawMinimapCell(minimapGraphics, 2, 2, BattleController.attacker.posX, BattleController.attacker.posY, minimapHeight, true);
                    drawMinimapArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight,
                            BattleController.attacker.posX - 1, BattleController.attacker.posY - 1, 3, 3);
                    break;
                } else if (BattleController.attacker.strength <= 0) {
                    removeUnitTree(BattleController.attacker, BattleController.defender.owner, false, true);
                    BattleController.defender.experience++;
                    drawMinimapCell(minimapGraphics, 2, 2, BattleController.defender.posX, BattleController.defender.posY, minimapHeight, true);
                    drawMinimapArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight,
                            BattleController.defender.posX - 1, BattleController.defender.posY - 1, 3, 3);
                    break;
                }
            }
        }
    }

    static void registerPiece(SpriteState piece) {
        System.gc();
        objectsById.put(new Short(piece.id), piece);
        // playerKeys has eight entries, so piece.owner must be 0 to 7.
        Vector pieceIds = (Vector) piecesByPlayer.get(playerKeys[piece.owner]);

        if (pieceIds == null) {
            pieceIds = new Vector();
            piecesByPlayer.put(playerKeys[piece.owner], pieceIds);
        }

        pieceIds.addElement(new Short(piece.id));
        // Raises nextPieceId past an explicitly given id so that placePiece's automatic ids never
        // reuse it. For example, adding id 12 while nextPieceId is 5 makes it 13, while id 3
        // leaves it at 5.
        nextPieceId = (short) (piece.id >= nextPieceId ? piece.id + 1 : nextPieceId);
        cellItems[piece.cellX][piece.cellY] = piece.id;
    }

    static void addToGarrison(SpriteState piece, Unit target) {
        if (target.type != 0) {
            for (byte loop = 0; loop < piece.garrison.size(); loop++) {
                Unit current = getUnit(((Short) piece.garrison.elementAt(loop)).shortValue());

                // Keeps items ordered by unitTypes[facing][2] ascending, with ties ordered by
                // strength ascending. The target goes before the first strictly larger entry, so
                // equal entries already queued stay ahead of it. Ids that resolve to null are
                // skipped. The id stored is target.id.
                if (current != null && (GameData.unitTypes[current.type][2] > GameData.unitTypes[target.type][2] || (GameData.unitTypes[current.type][2] == GameData.unitTypes[target.type][2] && current.strength > target.strength))) {
                    piece.garrison.insertElementAt(new Short(target.id), loop);
                    return;
                }
            }

            piece.garrison.addElement(new Short(target.id));
        } else {
            // A type-0 unit goes to the front of the garrison, or second when a type-24 unit
            // already leads it, so findGovernor still finds that unit first.
            Unit top = null;
            byte index = 0;

            if (piece.garrison.size() > 0) {
                top = getUnit(((Short) piece.garrison.firstElement()).shortValue());

                if (top != null && top.type == 24) {
                    index = 1;
                }
            }

            piece.garrison.insertElementAt(new Short(target.id), index);
        }
    }

    /**
     * Only askers outside humanPlayers whose relation is at or below 0 have the unit made visible.
     */
    private static void rememberTarget(Object unit, byte asker, byte other) {
        if (!humanPlayers.contains(new Byte(asker)) && relations[asker][other] <= 0) {
            GameData.setVisible(unit, asker, true);
        }
    }

    static void queueMessage(short messageId, int position, Object[] params, byte[] data, byte slot, byte dialogKind, short titleId, int soundIndex) {
        // Slot -1 broadcasts to every player in humanPlayers, and a slot not in humanPlayers drops the
        // message. position 1 appends the message; any other value puts it at the front of the
        // queue.
        if (slot == -1) {
            for (int loop = 0; loop < humanPlayers.size(); loop++) {
                byte player = ((Byte) humanPlayers.elementAt(loop)).byteValue();
                if (position == 1) {
                    messageQueues[player].addElement(new FrameData(messageId, params, data, player, dialogKind, titleId, soundIndex));
                } else {
                    messageQueues[player].insertElementAt(
                            new FrameData(messageId, params, data, player,
                                    dialogKind, titleId, soundIndex), 0);
                }
            }
        } else if (humanPlayers.contains(new Byte(slot))) {
            if (position == 1) {
                messageQueues[slot].addElement(new FrameData(messageId, params, data, slot, dialogKind, titleId, soundIndex));
            } else {
                messageQueues[slot].insertElementAt(
                        new FrameData(messageId, params, data, slot, dialogKind,
                                titleId, soundIndex), 0);
            }
        }
    }

    /**
     * With layoutOnly true only showCityNames and layoutBoard run. The progress display, graphics mode,
     * reset, random seeding and player placement all need layoutOnly false.
     */
    public static void initLevel(boolean layoutOnly) {
        if (!layoutOnly) {
            MenuHelper.showProgress(true);
        }

        // City names follow the user's setting on every call.
        showCityNames = GameState.settings[GameState.cityIconsSetting];

        // Plain drawing mode resets the graphics mode and clip of both map layers.
        if (!layoutOnly && GameState.settings[GameState.plainDrawSetting]) {
            minimapGraphics.setMode(0);
            minimapGraphics.setClip(0, 0, minimapWidth, minimapHeight);

            if (GameState.doubleBuffered) {
                overviewGraphics.setMode(0);
                overviewGraphics.setClip(0, 0, overviewWidth, overviewHeight);
            }
        }

        layoutBoard();

        if (!layoutOnly) {
            MenuHelper.showProgress(true);
        }

        if (!layoutOnly) {
            // A full start clears the board and the session, then gives unit masks 1, 2, 3 and 24
            // and building mask 12 every bit, so all players hold them.
            resetState();
            resetSession();
            System.gc();
            Thread.yield();
            Cursor.buildingFlags[12] = -1;
            Cursor.unitFlags[1] = -1;
            Cursor.unitFlags[2] = -1;
            Cursor.unitFlags[3] = -1;
            Cursor.unitFlags[24] = -1;
            // The random generator is reseeded from the clock after the map is built, so player
            // placement differs between starts of the same map.
            Util.setSeed(System.currentTimeMillis());
            Placement.choosePlayers();
            int strongest = -1;
            int weakest = -1;
            short minStat = 100;
            short maxStat = 0;

            // strongest and weakest areas among those with a first stat of at least 3
            for (byte loop = 0; loop < regionCount; loop++) {
                // Only regions whose column 0 is at least 3 can be strongest or weakest. Both stay
                // -1 if no region qualifies.
                if (GameData.regionStats[loop][0] >= 3) {
                    if (GameData.regionStats[loop][0] > maxStat) {
                        maxStat = GameData.regionStats[loop][0];
                        strongest = loop;
                    }

                    if (GameData.regionStats[loop][0] < minStat) {
                        minStat = GameData.regionStats[loop][0];
                        weakest = loop;
                    }
                }
            }

            for (int loop = 0; loop < activePlayers.size(); loop++) {
                MenuHelper.showProgress(true);
                byte current = ((Byte) activePlayers.elementAt(loop)).byteValue();
                // Starting reputation comes from playerData column 5; gold and iron come from
                // columns 0 and 1, each times 10.
                reputations[current] = (byte) GameData.playerData[current][5];
                initiative[current] = (byte) Util.randomRange(0, 5);
                goldStock[current] = GameData.playerData[current][0] * 10;
                // reservedGold and MenuHelper.reservedIron hold half of the scaled value; for example,
                // playerData 7 gives 70 and 35.
                reservedGold[current] = goldStock[current] >> 1;
                Cursor.ironStock[current] = GameData.playerData[current][1] * 10;
                MenuHelper.reservedIron[current] = Cursor.ironStock[current] >> 1;

                // Columns 2 and 3 name one building mask and one unit mask the player starts with;
                // -1 means none.
                if (GameData.playerData[current][2] != -1) {
                    Cursor.buildingFlags[GameData.playerData[current][2]] = Util.setBit(Cursor.buildingFlags[GameData.playerData[current][2]], current, true);
                }

                if (GameData.playerData[current][3] != -1) {
                    Cursor.unitFlags[GameData.playerData[current][3]] = Util.setBit(Cursor.unitFlags[GameData.playerData[current][3]], current, true);
                }

                // the start spot must lie in targetRegion (if set) and outside avoidRegion (if set)
                int avoidRegion;
                int targetRegion;

                // On level 0, players in humanPlayers start in the strongest area. Other players
                // with a base cost of 30 or more avoid the weakest area, and those at -30 or below
                // start in it. On level 1, humanPlayers players avoid the strongest area. On level 2
                // and above, humanPlayers players start in the weakest area, and others with a cost
                // of 20 or more avoid it.
                if (GameState.difficulty == 0) {
                    if (humanPlayers.contains(new Byte(current))) {
                        avoidRegion = -1;
                        targetRegion = strongest;
                    } else if (reputations[current] >= 30) {
                        targetRegion = -1;
                        avoidRegion = weakest;
                    } else if (reputations[current] <= -30) {
                        avoidRegion = -1;
                        targetRegion = weakest;
                    } else {
                        targetRegion = -1;
                        avoidRegion = -1;
                    }
                } else if (GameState.difficulty == 1) {
                    if (humanPlayers.contains(new Byte(current))) {
                        targetRegion = -1;
                        avoidRegion = strongest;
                    } else {
                        targetRegion = -1;
                        avoidRegion = -1;
                    }
                } else if (GameState.difficulty >= 2) {
                    if (humanPlayers.contains(new Byte(current))) {
                        avoidRegion = -1;
                        targetRegion = weakest;
                    } else if (reputations[current] >= 20) {
                        targetRegion = -1;
                        avoidRegion = weakest;
                    } else {
                        targetRegion = -1;
                        avoidRegion = -1;
                    }
                } else {
                    targetRegion = -1;
                    avoidRegion = -1;
                }

                // The best spot persists across attempts, so a later attempt replaces it only with
                // a higher siteWorth.
                short bestRow = 0;
                int bestScore = 0;
                short bestCol = 0;

                // Up to 401 attempts, each taking a random inner cell, or with a target region a
                // cell within 10 of its anchor. An accepted cell is scanned 7x7 for the land cell
                // with the highest siteWorth that has no site within 4.
                for (int attempt = 0; attempt <= 400; attempt++) {
                    int col = Util.randomRange(1, gridCols - 2);
                    int row = Util.randomRange(1, gridRows - 2);

                    if (targetRegion != -1) {
                        short x = MapBoard.wrapIndex(GameData.anchorX[targetRegion] + Util.randomRange(-10, 10), gridCols);
                        short y = MapBoard.wrapIndex(GameData.anchorY[targetRegion] + Util.randomRange(-10, 10), gridRows);
                        col = x;
                        row = y;
                    }

                    if (isLandCell(col, row) && ((targetRegion == -1 || GameData.regionAt(col, row) == targetRegion) && (avoidRegion == -1 || GameData.regionAt(col, row) != avoidRegion))) {
                        for (int dx = -3; dx <= 3; dx++) {
                            short nearCol = MapBoard.wrapIndex(col + dx, gridCols);

                            for (int dy = -3; dy <= 3; dy++) {
                                short nearRow = MapBoard.wrapIndex(row + dy, gridRows);

                                if (isLandCell(nearCol, nearRow) && !GameData.hasSiteNear(nearCol, nearRow, 4)) {
                                    int score = GameData.siteWorth(nearCol, nearRow,
                                            current, true, true);

                                    if (score > bestScore) {
                                        bestScore = score;
                                        bestRow = nearRow;
                                        bestCol = nearCol;
                                    }
                                }
                            }
                        }

                        // reachesAnyAnchor returns true as soon as one of the first loadedCount anchors
                        // probes to something other than 10. With loadedCount 0 it returns false,
                        // so no spot is accepted.
                        if (bestScore > 0 && reachesAnyAnchor(bestCol, bestRow, current)) {
                            // The start is a city created with a random name, a type-0 unit, and
                            // the optional units in playerData columns 4 and 7, all homed in that
                            // city.
                            SpriteState startPiece = new SpriteState(current,
                                    bestCol, bestRow, (short) 10,
                                    Util.randomName());

                            if (placePiece(startPiece, -1)) {
                                placeUnitAt(new Unit(current,
                                        bestCol, bestRow, (byte) 0,
                                        (byte) 1,
                                        startPiece.id), -1, true);

                                if (GameData.playerData[current][4] != -1) {
                                    placeUnitAt(new Unit(current,
                                            bestCol, bestRow,
                                            (byte) GameData.playerData[current][4], (byte) 1,
                                            startPiece.id), -1, true);
                                }

                                if (GameData.playerData[current][7] != -1) {
                                    placeUnitAt(new Unit(current,
                                            bestCol, bestRow,
                                            (byte) GameData.playerData[current][7], (byte) 1,
                                            startPiece.id), -1, true);
                                }

                                break;
                            }
                        } else if (attempt >= 399 && (targetRegion != -1 || avoidRegion != -1)) {
                            // no spot found under the region limits: retry without them
                            attempt = 0;
                            avoidRegion = -1;
                            targetRegion = -1;
                        }
                    }
                }
            }

            // Masks and both maps are rebuilt once every player is placed. Then the first idle
            // unit is selected, or failing that the first city.
            updateRelationMasks();
            drawMinimap(minimapGraphics, 2, 2, minimapWidth, minimapHeight);

            if (GameState.doubleBuffered) {
                drawMinimap(overviewGraphics, overviewDotWidth, overviewDotHeight, overviewWidth, overviewHeight);
            }

            System.gc();

            if (!selectNext(true, true)) {
                selectNextCity(true);
            }
        }
    }

    /**
     * Cursor.researchKind 1 pairs with data[0] 2, and researchKind 2 pairs with data[0] 1, in both
     * cases matched against researchTarget on data[1]. shareTech uses the same pairing, with 2 for
     * unit masks and 1 for building masks. Players outside humanPlayers get no message; a match
     * clears their research kind and resets them.
     */
    private static void reportTechGained(Object[] params, short messageId, byte[] data, byte player) {
        if (humanPlayers.contains(new Byte(player))) {
            queueMessage(messageId, 0, params, data, player, (byte) 0, (short) 164, 10);

            // Building 13 brings the extra message 233.
            if (data[0] == 1 && data[1] == 13) {
                queueMessage((short) 233, 0, null, new byte[]{2, 24}, player, (byte) 0, (short) 120, 4);
            }

            if (Cursor.researchKind[player] == 1 && researchTarget[player] == data[1] && data[0] == 2 || Cursor.researchKind[player] == 2 && researchTarget[player] == data[1] && data[0] == 1) {
                queueMessage((short) 5, 0, null, null, player, (byte) -1, (short) -1, -1);
            }
        } else if (Cursor.researchKind[player] == 1 && data[0] == 2 && researchTarget[player] == data[1] || Cursor.researchKind[player] == 2 && data[0] == 1 && researchTarget[player] == data[1]) {
            Cursor.researchKind[player] = 0;
            GameData.pickResearch(player);
        }
    }

    /**
     * Flood-fills the connected nonzero cells of grid from the start cell through eight neighbours
     * with wrap, adding each cell's tile kinds to regionStats[region]. Visited cells are zeroed,
     * so no cell is counted twice and no later region can claim it. checked works as a first-in
     * first-out queue of packed coordinates.
     */
    private static void markRegion(byte[][] grid, short startX, short startY, byte region) {
        Vector checked = new Vector();
        checked.addElement(new Short(packShorts(startX, startY)));

        while (checked.size() > 0) {
            short packed = ((Short) checked.elementAt(0)).shortValue();
            short cellX = MapBoard.wrapIndex(highByte(packed), grid.length);
            short cellY = MapBoard.wrapIndex(lowByte(packed), grid[0].length);
            checked.removeElementAt(0);

            if (grid[cellX][cellY] != 0) {
                // tileStats[..][5] must be 15 or more: 15 counts in column 0, 16 in column 1 and 17
                // in column 2. Value 17 also adds to at most one of columns 4, 3 or 5, tested in
                // that order.
                GameData.regionStats[region][GameData.tileStats[grid[cellX][cellY]][5] - 15]++;

                if (GameData.tileStats[grid[cellX][cellY]][5] == 17) {
                    if (GameData.tileStats[grid[cellX][cellY]][3] > 1) {
                        GameData.regionStats[region][4]++;
                    } else if (GameData.tileStats[grid[cellX][cellY]][2] > 1) {
                        GameData.regionStats[region][3]++;
                    } else if (GameData.tileStats[grid[cellX][cellY]][4] > 2) {
                        GameData.regionStats[region][5]++;
                    }
                }

                grid[cellX][cellY] = 0;

                // Neighbours not yet in the queue are appended; the contains check keeps each cell
                // in the queue only once.
                for (int loop = 0; loop < 8; loop++) {
                    short nextX = MapBoard.wrapIndex(GameData.directionOffsets[0][loop] + cellX, grid.length);
                    short nextY = MapBoard.wrapIndex(GameData.directionOffsets[1][loop] + cellY, grid[0].length);

                    if (grid[nextX][nextY] != 0
                            && !checked.contains(new Short(
                            packShorts(nextX, nextY)))) {
                        checked.addElement(new Short(packShorts(nextX, nextY)));
                    }
                }
            }
        }
    }

    /**
     * Both branches need relations[asker][kind] at or below 0. The second branch compares only the
     * low eight bits of seenBy masked by the asker's flag against unfriendlyMasks for the unit's kind.
     */
    private static boolean isReachable(Unit unit, byte asker) {
        return
                (Util.hasFlag(unit.seenBy, asker)
                        && relations[asker][unit.owner] <= 0)
                        || ((((byte) (unit.seenBy & allyMasks[asker]))
                        != 0)
                        && (((byte) (((byte) (unit.seenBy & allyMasks[asker])) & unfriendlyMasks[unit.owner]))
                        != 0)
                        && relations[asker][unit.owner] <= 0);
    }

    /**
     * Adds a new object to the board. It assigns an id, registers the piece, resets units in the
     * 3x3 block on automatic placement, counts its land cells, claims the cell, reveals the 7x7
     * block for the owner, and starts the piece at full health. Returns false when memory is short
     * or an object already stands on the cell.
     */
    static boolean placePiece(SpriteState piece, int forcedId) {
        System.gc();

        if (Runtime.getRuntime().freeMemory() < 6000L) {
            return false;
        }

        // A cell holds at most one object.
        if (isPieceCell(piece.cellX, piece.cellY)) {
            return false;
        }

        // An explicit id keeps nextPieceId ahead of it, as in registerPiece; -1 takes the next automatic
        // id.
        if (forcedId != -1) {
            piece.id = (short) forcedId;
            nextPieceId = (short) (piece.id >= nextPieceId ? piece.id + 1 : nextPieceId);
        } else {
            piece.id = nextPieceId++;
        }

        objectsById.put(new Short(piece.id), piece);
        Vector pieceIds = (Vector) piecesByPlayer.get(playerKeys[piece.owner]);

        if (pieceIds == null) {
            pieceIds = new Vector();
            piecesByPlayer.put(playerKeys[piece.owner], pieceIds);
        }

        pieceIds.addElement(new Short(piece.id));

        for (int dx = -1; dx < 2; dx++) {
            short nx = MapBoard.wrapIndex(piece.cellX + dx, gridCols);

            for (int dy = -1; dy < 2; dy++) {
                short ny = MapBoard.wrapIndex(piece.cellY + dy, gridRows);

                // Only automatic placement resets units around the 3x3 block. A negative cellItems
                // value keys a stack in stacksByCell, and a positive one a single unit. Frames 3,
                // 4, 23 and 25 return to 1, and frames 24 and 26 go through removeUnitTree.
                if (forcedId == -1) {
                    if (cellItems[nx][ny] < 0) {
                        Vector cell = (Vector) stacksByCell.get(
                                new Short(cellItems[nx][ny]));

                        for (int loop = 0; loop < cell.size(); loop++) {
                            Unit u = getUnit(((Short) cell.elementAt(loop)).shortValue());

                            if (u.order == 4 || u.order == 3 || u.order == 25 || u.order == 23) {
                                u.order = 1;
                            }

                            if (u.order == 26 || u.order == 24) {
                                removeUnitTree(u, -1, false, false);
                            }
                        }
                    } else if (cellItems[nx][ny]
                            > 0) {
                        Unit occupant = getUnitAt(nx, ny);

                        if (occupant != null) {
                            if (occupant.order == 4 || occupant.order == 3 || occupant.order == 25 || occupant.order == 23) {
                                occupant.order = 1;
                            }

                            if (occupant.order == 26 || occupant.order == 24) {
                                removeUnitTree(occupant, -1, false, false);
                            }
                        }
                    }
                }

                // piece.state gains one for each land cell of the 3x3 block, centre included.
                if (isLandCell(nx, ny)) {
                    piece.state++;
                }
            }
        }

        cellItems[piece.cellX][piece.cellY] = piece.id;
        piece.seenBy = Util.setBit(piece.seenBy, piece.owner, true);
        piece.zone = GameData.regionAt(piece.cellX, piece.cellY);

        revealArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight,
                piece.cellX - 3, piece.cellY - 3, 7, 7, piece.owner);

        if (GameState.doubleBuffered) {
            revealArea(overviewGraphics, overviewDotWidth, overviewDotHeight, overviewWidth, overviewHeight, piece.cellX - 3, piece.cellY - 3, 7, 7, piece.owner);
        }

        drawMinimapArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight,
                piece.cellX - 1, piece.cellY - 1, 3, 3);
        // health is set from attributes[0] only after updateSite has run for the piece.
        GameData.updateSite(piece);
        piece.health = piece.attributes[0];
        return true;
    }

    /**
     * A findPath result other than 10, for any loaded anchor, counts as reaching it. The search
     * uses a limit of 90 and the given player.
     */
    private static boolean reachesAnyAnchor(short col, short row, byte slot) {
        boolean unsafe = false;

        for (int loop = 0; loop < loadedCount; loop++) {
            if (GameData.findPath(col, row, GameData.anchorX[loop], GameData.anchorY[loop],
                    90, false, slot, 1, 1) != 10) {
                unsafe = true;
                break;
            }
        }

        return unsafe;
    }

    /**
     * Decodes in with key into a UTF string of fields separated by '|' and returns six strings.
     * Entries 0 and 1 copy fields 0 and 1. With type set, entries 4 and 5 take fields 5 and 6;
     * without it, entry 4 takes field 7. Fewer than eight fields give null.
     */
    public static String[] parseSmsInfo(String in, int key, boolean type) {
        String[] prefixArray = null;
        byte[] smsc = Util.decode(in, key, true);
        ByteArrayInputStream bais = new ByteArrayInputStream(smsc);
        DataInputStream dis = new DataInputStream(bais);
        String noSmsc = null;

        try {
            // A read failure returns null; the streams are closed either way.
            noSmsc = dis.readUTF();
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                dis.close();
                bais.close();
            } catch (Exception ex) {
            }
        }

        String noSmscArray[] = Util.split(noSmsc, '|');
        if (noSmscArray.length > 7) {
            prefixArray = new String[6];
            prefixArray[0] = noSmscArray[0];
            prefixArray[1] = noSmscArray[1];

            if (type) {
                prefixArray[4] = noSmscArray[5];
                prefixArray[5] = noSmscArray[6];
            } else {
                prefixArray[4] = noSmscArray[7];
            }

            // With exactly ten fields, the number from the wireless.messaging.sms.smsc property,
            // minus any leading +, is matched by prefix against the ';' list in field 8. The
            // matching index picks entries from the lists in fields 3, 4 and 9.
            if (noSmscArray.length == 10) {
                String smscSlot = System.getProperty("wireless.messaging.sms.smsc");

                if (smscSlot != null) {
                    int loop = -1;
                    String smsList[] = null;
                    String portList[] = null;
                    String smscList[] = null;
                    String opNames[] = null;

                    if (smscSlot.startsWith("+")) {
                        smscSlot = smscSlot.substring(1);
                    }

                    smsList = Util.split(noSmscArray[3], ';');
                    portList = Util.split(noSmscArray[4], ';');
                    smscList = Util.split(noSmscArray[8], ';');
                    opNames = Util.split(noSmscArray[9], ';');

                    // loop ends at smscList.length when no prefix matches.
                    for (loop = 0; loop < smscList.length; loop++) {
                        if (smscSlot.startsWith(smscList[loop])) {
                            break;
                        }
                    }

                    // The matched number and name are appended to entry 1, and entries 2 and 3
                    // take the matching list items. No match, or no property, gives null.
                    if (loop < smscList.length) {
                        prefixArray[1] = prefixArray[1] + smsList[loop] +
                                " (" + opNames[loop] + ").";

                        if (type) {
                            prefixArray[1] = prefixArray[1] + " " + noSmscArray[2];
                        }

                        prefixArray[2] = smsList[loop];
                        prefixArray[3] = portList[loop];
                    } else {
                        prefixArray = null;
                    }
                } else {
                    prefixArray = null;
                }
            } else {
                // With eight, nine or more than ten fields and type set, field 2 is appended to
                // entry 1 and entries 2 and 3 come straight from fields 3 and 4. Without type they
                // stay null.
                if (type) {
                    prefixArray[1] = prefixArray[1] + " " + noSmscArray[2];
                    prefixArray[2] = noSmscArray[3];
                    prefixArray[3] = noSmscArray[4];
                }
            }
        }

        return prefixArray;
    }

    /**
     * Clears a player's per-turn stat columns before updatePieces and payUnitUpkeep add them up
     * again. Columns 14 and 15 (the type-0 unit's id and area) survive, and column 16 is
     * recomputed.
     */
    public static void resetPlayerStats(byte player) {
        int loop = 0;

        for (loop = 0; loop < GameData.playerStats[0].length; loop++) {
            if (loop != 14 && loop != 15) {
                GameData.playerStats[player][loop] = 0;
            }
        }

        GameData.playerStats[player][16] = (short) GameData.computeRank(player);
    }

    private static void shareTech(byte giver, byte recipient) {
        // A piece taken from neutralPlayer shares nothing.
        if (giver == neutralPlayer) {
            return;
        }

        if (humanPlayers.contains(new Byte(recipient))) {
            // For a recipient in humanPlayers, influence passes on the level's chance roll. It also
            // passes when the giver's column 19 leads by more than margin+1 and its column 9
            // exceeds 1.5 times the recipient's, or when the lead exceeds twice the margin. With
            // margin 3 and a recipient column 9 of 5, that means a lead over 4 with column 9 above
            // 7, or a lead over 6.
            if (!(Util.randomRange(0, 100) <= GameData.levelChance[GameState.difficulty]
                    || GameData.playerStats[giver][19] - GameData.playerStats[recipient][19] > GameData.marginByLevel[GameState.difficulty] + 1
                    && GameData.playerStats[giver][9] > GameData.playerStats[recipient][9] * 3 / 2
                    || GameData.playerStats[giver][19] - GameData.playerStats[recipient][19] > GameData.marginByLevel[GameState.difficulty] * 2)) {
                return;
            }
        } else if (Util.randomRange(0, 100) > GameData.typeChance[BattleController.initiative[recipient]]) {
            return;
        }

        // techKind is 2 when a unit mask was shared, 1 when a building mask was shared
        int techKind = -1;
        byte loop = 0;
        byte tech = -1;
        byte unitTech = -1;

        // At most one mask is shared per call: the first unit mask the giver has and the recipient
        // lacks, otherwise the first such building mask other than 24.
        for (loop = 0; loop < GameData.unitTypes.length; loop++) {
            if (Util.hasFlag(Cursor.unitFlags[loop], giver) && !Util.hasFlag(Cursor.unitFlags[loop], recipient)) {
                Cursor.unitFlags[loop] = Util.setBit(Cursor.unitFlags[loop], recipient, true);
                unitTech = loop;
                techKind = 2;
                break;
            }
        }

        if (unitTech == -1) {
            for (loop = 0; loop < Cursor.buildingTypes.length; loop++) {
                if (Util.hasFlag(Cursor.buildingFlags[loop], giver)
                        && !Util.hasFlag(Cursor.buildingFlags[loop], recipient)
                        && loop != 24) {
                    Cursor.buildingFlags[loop] = Util.setBit(Cursor.buildingFlags[loop], recipient, true);
                    tech = loop;
                    techKind = 1;
                    break;
                }
            }
        } else {
            tech = unitTech;
        }

        if (tech != -1) {
            // statCounters row 4 counts masks gained this way.
            statCounters[4][recipient]++;

            // Messages go out only when a human player is involved. The recipient's rank is
            // recomputed, and message 204 is broadcast with the recipient's name and the mask's
            // text id.
            if (humanPlayers.contains(new Byte(giver)) || humanPlayers.contains(new Byte(recipient))) {
                GameData.playerStats[recipient][16] = (short) GameData.computeRank(recipient);
                // The second argument is 96 plus the unit index or 133 plus the building index;
                // for example, unit 3 gives 99.
                queueMessage(
                        (short) 204,
                        0,
                        new Object[]{new Short(playerNameIds[recipient]), new Short((short) ((techKind == 2 ? 96 : 133) + tech))},
                        new byte[]{(byte) techKind, tech},
                        (byte) -1,
                        (byte) 0,
                        (short) 164,
                        10);

                // When the gained mask is what the current player was researching, message 5
                // reopens the research choice.
                if (recipient == currentPlayer
                        && (techKind == 2 ? (Cursor.researchKind[recipient] == 1
                        && researchTarget[recipient] == tech)
                        : (Cursor.researchKind[recipient] == 2
                        && researchTarget[recipient] == tech))) {
                    queueMessage((short) 5, 0, null, null, recipient, (byte) -1, (short) -1, -1);
                }
            }

            if (!humanPlayers.contains(new Byte(recipient))
                    && (Cursor.researchKind[recipient] == 1 && techKind == 2 && researchTarget[recipient] == tech
                    || Cursor.researchKind[recipient] == 2 && techKind == 1
                    && researchTarget[recipient] == tech)) {
                Cursor.researchKind[recipient] = 0;
                GameData.pickResearch(recipient);
            }
        }
    }

    /**
     * Sets the first relation between two players who meet. Pairs that already have a relation or
     * a pending offer in either direction are left alone, and meeting neutralPlayer always means
     * war.
     */
    private static void makeFirstContact(byte first, byte second, boolean suppress) {
        byte value = 0;

        if (relations[first][second] != 0 || relations[second][first] != 0) {
            return;
        }

        if (treatyOffers[first][second] != 0 || treatyOffers[second][first] != 0) {
            return;
        }

        if (second == neutralPlayer) {
            relations[first][second] = -40;
            relations[second][first] = -40;
            return;
        }

        // desiredRelation gives the value first wants, and combineReputations then caps it by both
        // players' reputations.
        value = desiredRelation(first, second);

        // A human first player, unless suppress is set, gets an offer when the value is positive:
        // treatyOffers[second][first] holds it and message 249 goes out. Otherwise the pair goes
        // to war with message 212.
        if (humanPlayers.contains(new Byte(first)) && !suppress) {
            if (treatyOffers[first][second] == 0
                    && treatyOffers[second][first] == 0) {
                value = combineReputations(first, second, value);

                if (value > 0) {
                    treatyOffers[second][first] = value;
                    queueMessage((short) 249, 0, new Object[]{new Byte(second)}, new byte[]{24, second}, first, (byte) 32, playerNameIds[second], 4);
                } else {
                    relations[first][second] = -40;
                    relations[second][first] = -40;
                    randomizeDelay(first, second, true);
                    queueMessage((short) 212, 0, null, new byte[]{24, second}, first, (byte) 0, playerNameIds[second], 6);
                }
            }
        } else if (humanPlayers.contains(new Byte(second)) || (humanPlayers.contains(new Byte(first)) && suppress)) {
            // receiver is always the side in humanPlayers that receives the message, and partner is
            // the other side: receiver is first when suppress is set, otherwise second.
            byte receiver = 0;
            byte partner = 0;

            if (suppress) {
                receiver = first;
                partner = second;
            } else {
                receiver = second;
                partner = first;
            }

            value = combineReputations(partner, receiver, value);

            // Here only a value of exactly -40 sets the relation both ways; every other combined
            // value is stored in treatyOffers.
            if (value != -40) {
                if (treatyOffers[receiver][partner] == 0) {
                    treatyOffers[receiver][partner] = value;
                    queueMessage((short) 250, 0, new Object[]{new Byte(partner)}, new byte[]{24, partner}, receiver, (byte) 57, playerNameIds[partner], 4);
                }
            } else {
                relations[partner][receiver] = value;
                relations[receiver][partner] = value;
                randomizeDelay(partner, receiver, true);
                queueMessage((short) 212, 0, null, new byte[]{24, partner}, receiver, (byte) 0, playerNameIds[partner], 6);
            }
        } else {
            // When neither side is in humanPlayers, the combined value is applied directly in both
            // directions.
            value = combineReputations(first, second, value);
            relations[first][second] = value;
            relations[second][first] = value;
            randomizeDelay(first, second, true);
        }
    }

    /**
     * Clears relations and treaties in both directions with every alive player, the player itself
     * included, and drops its city and unit lists. A persistent player keeps its place in
     * activePlayers unless force is set.
     */
    private static void removePlayer(byte player, boolean force) {
        for (int i = 0; i < activePlayers.size(); i++) {
            byte other = (Byte) activePlayers.elementAt(i);
            relations[player][other] = 0;
            relations[other][player] = 0;
            treatyOffers[player][other] = 0;
            treatyOffers[other][player] = 0;
        }
        piecesByPlayer.remove(playerKeys[player]);
        playerUnits.remove(playerKeys[player]);
        // persistent players stay in the game unless removal is forced
        if (humanPlayers.contains(new Byte(player))) {
            if (force) {
                activePlayers.removeElement(new Byte(player));
                humanPlayers.removeElement(new Byte(player));
            }
        } else {
            activePlayers.removeElement(new Byte(player));
        }
    }

    /**
     * Stream layout: width byte, height byte, ten start positions as x,y byte pairs, then
     * width*height terrain bytes row by row. A map id of zero or below builds a generated map from
     * Util.mapSeed instead.
     */
    static void loadMap(int mapId) {
        // Loading screen state: text 524 over 11 steps.
        GameState.loading = true;
        GameState.loadingTextId = 524;
        GameState.loadSteps = 11;
        GameState.loadStep = 0;
        GameState.loadingFinished = false;
        if (mapId > 0) {
            DataInputStream stream = null;
            try {
                stream = Util.openResource("/dat/planets", mapId);
                gridCols = stream.readByte();
                gridRows = stream.readByte();
                // Ten anchor pairs are always read; computeRegionStats later stops at the first
                // -1/-1 pair.
                for (int i = 0; i < 10; i++) {
                    GameData.anchorX[i] = stream.readByte();
                    GameData.anchorY[i] = stream.readByte();
                }
                int[] dims = {gridCols, gridRows};
                // Array.newInstance builds a [gridCols][gridRows] grid, and cellTerrain is indexed
                // [x][y] throughout.
                cellTerrain = (byte[][]) Array.newInstance(byte.class, dims);
                byte[] cells = new byte[gridCols * gridRows];
                stream.read(cells);
                int index = 0;
                for (int y = 0; y < gridRows; y++) {
                    int x = 0;
                    while (x < gridCols) {
                        cellTerrain[x][y] = cells[index];
                        x++;
                        index++;
                    }
                }
                loadedMapId = mapId;
                // the generated map is gone: its preset makes it anew next time
                Util.lastMapSeed = Integer.MIN_VALUE;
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
            // Generated maps read no file; their parameters come from seedGameParams.
            loadedMapId = 0;
            seedGameParams(Util.mapSeed);
            // A seed equal to the one already built returns early and keeps the terrain, the
            // region stats and the grids as they are.
            if (Util.mapSeed == Util.lastMapSeed) {
                return;
            }
            System.gc();
            Util.lastMapSeed = Util.mapSeed;
            int[] dims = {gridCols, gridRows};
            cellTerrain = (byte[][]) Array.newInstance(byte.class, dims);
            MapGenerator.generate(gridCols, gridRows, regionCount, landPercent, bandSize, bandOffset, borderAmount,
                    denseDecorAmount, sparseDecorAmount, wideDecorAmount);
        }
        System.gc();
        // Region stats are recomputed from the terrain, then cellSeenBy and cellItems are replaced
        // by empty grids of the new size.
        computeRegionStats();
        System.gc();
        int[] fogDims = {gridCols, gridRows};
        cellSeenBy = (byte[][]) Array.newInstance(byte.class, fogDims);
        int[] contentDims = {gridCols, gridRows};
        cellItems = (short[][]) Array.newInstance(short.class, contentDims);
        // The mini map is at most a sixth of the screen tall and twice as wide, e.g. screenHeight
        // 320 and gridRows 40 give 40x80.
        minimapHeight = Math.min(screenHeight / 6, gridRows);
        minimapWidth = minimapHeight << 1;
        minimapImage = GameImage.create(minimapWidth, minimapHeight);
        minimapGraphics = minimapImage.getGraphics();
        minimapGraphics.setColor(0);
        minimapGraphics.fillRect(0, 0, minimapWidth, minimapHeight);
        if (GameState.doubleBuffered) {
            // The overview is a third of screenWidth tall and twice that wide: a 240-pixel screen
            // with 40 columns gives 80x160 at 4 pixels per cell.
            overviewHeight = screenWidth / 3;
            overviewWidth = overviewHeight << 1;
            overviewDotWidth = overviewWidth / gridCols;
            overviewDotHeight = overviewDotWidth;
            overviewImage = GameImage.create(overviewWidth, overviewHeight);
            overviewGraphics = overviewImage.getGraphics();
            overviewGraphics.setColor(0);
            overviewGraphics.fillRect(0, 0, overviewWidth, overviewHeight);
        }
    }

    /**
     * Draws destination markers from GameData.markerXs, markerYs and markerTypes over the visible
     * cells, walking the cells in the same order as drawTerrain.
     */
    private static void drawMarkers(Graphics graphics) {
        int camX = BattleController.cameraX;
        int camY = BattleController.cameraY;
        for (int row = -1; row < viewRows + 1; row++) {
            for (int half = 1; half > -1; half--) {
                for (int col = -1; col < viewCols + 1; col++) {
                    short cellX = wrapIndex(camX + row + col - half, gridCols);
                    short cellY = wrapIndex(camY + row - col, gridRows);
                    int baseX = boardLeft + (tileWidth + 2) * col - (tileWidth + 2 >> 1) * half;
                    int screenX = unitOffsetX + baseX;
                    int baseY = boardTop + tileHeight * row - (tileHeight >> 1) * half;
                    int screenY = unitOffsetY + baseY;
                    // Every marker is tested for every visible cell, so cost grows with cells
                    // times markers. A matching marker is drawn twice, the second time displaced
                    // by four times its GameData.directionVectors entry.
                    for (int m = 0; m < GameData.markerXs.size(); m++) {
                        short markerX = (Short) GameData.markerXs.elementAt(m);
                        short markerY = (Short) GameData.markerYs.elementAt(m);
                        if (markerX == cellX && markerY == cellY) {
                            short markerType = (Short) GameData.markerTypes.elementAt(m);
                            Util.drawSprite(graphics, 5, markerType, (iconWidth >> 1) + screenX, (iconHeight >> 1) + screenY);
                            Util.drawSprite(graphics, 5, markerType, (iconWidth >> 1) + screenX + GameData.directionVectors[0][markerType] * 4,
                                    (iconHeight >> 1) + screenY + GameData.directionVectors[1][markerType] * 4);
                        }
                    }
                }
            }
        }
    }

    private static void drawIcon(Graphics graphics, int x, int y, int frame) {
        Util.drawSprite(graphics, 0, frame, x, y);
    }

    /**
     * Draws objects and object-like units cell by cell in the same isometric order as drawTerrain,
     * so nearer rows cover farther ones.
     */
    private static void drawMapObjects(Graphics graphics, boolean highlighted, byte layerMask) {
        for (int row = -1; row < viewRows + 1; row++) {
            for (int half = 1; half > -1; half--) {
                for (int col = -1; col < viewCols + 1; col++) {
                    short cellX = wrapIndex(cameraX + row + col - half, gridCols);
                    short cellY = wrapIndex(cameraY + row - col, gridRows);
                    int screenX = boardLeft + (tileWidth + 2) * col - (tileWidth + 2 >> 1) * half;
                    int screenY = boardTop + tileHeight * row - (tileHeight >> 1) * half + pieceOffsetY;
                    // positive values below 1000 are city ids
                    if (cellItems[cellX][cellY] > 0 && cellItems[cellX][cellY] < 1000) {
                        SpriteState city = getPiece(cellItems[cellX][cellY]);
                        if (city != null) {
                            drawPiece(graphics, city, screenX, screenY, highlighted, layerMask);
                        }
                    } else if (cellItems[cellX][cellY] != 0) {
                        // Non-object cells draw only type-2 units in orders 24, 4, 26, 23, 3 and
                        // 25, which drawUnits skips.
                        Unit unit = getUnitAt(cellX, cellY);
                        if (unit != null && (unit.seenBy & layerMask) != 0 && unit.type == 2 && (unit.order == 24
                                || unit.order == 4 || unit.order == 26 || unit.order == 23 || unit.order == 3
                                || unit.order == 25)) {
                            int unitX = screenX + unitOffsetX;
                            // screenY already includes pieceOffsetY, so subtracting it here leaves
                            // units without the vertical shift that cities get.
                            int unitY = screenY - pieceOffsetY;
                            drawUnit(graphics, unit, unitX, unitOffsetY + unitY, !highlighted, true, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlinks a unit from its owner's list, from its cell (single id, object garrison or stack) or
     * its carrier's cargo, and from objectsById, then repaints the minimap around it. Statistics
     * are left to the caller, and null is ignored.
     */
    static void removeUnit(Unit unit) {
        if (unit != null) {
            Vector owned = (Vector) playerUnits.get(playerKeys[unit.owner]);
            if (owned != null) {
                owned.removeElement(new Short(unit.id));
            }
            // A carried unit (order 6) occupies no cell, so only the carrier's cargo is updated.
            if (unit.order != 6) {
                if (cellItems[unit.posX][unit.posY] >= 0) {
                    if (isPieceCell(unit.posX, unit.posY)) {
                        getPiece(cellItems[unit.posX][unit.posY]).garrison.removeElement(new Short(unit.id));
                    } else {
                        cellItems[unit.posX][unit.posY] = 0;
                    }
                } else {
                    removeFromCell(unit.posX, unit.posY, unit.id);
                }
            } else if (getUnit(unit.carrierId) != null) {
                getUnit(unit.carrierId).cargo.removeElement(new Short(unit.id));
            }
            objectsById.remove(new Short(unit.id));
            drawMinimapCell(minimapGraphics, 2, 2, unit.posX, unit.posY, minimapHeight, true);
            drawMinimapArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight, unit.posX - 1, unit.posY - 1, 3, 3);
        }
    }

    /**
     * Sets up the attack animation. Moves drop to zero and charge becomes 4 for typeId 24, 2
     * otherwise. slideX starts at the screen width and drawAttack slides in from there.
     * animStep is reset to -1 for the hit frames.
     */
    static void startAttack(Unit unit, Unit target) {
        centerOn(target.posX, target.posY);
        attacker = unit;
        attacker.targetX = target.posX;
        attacker.targetY = target.posY;
        defender = target;
        attacker.movesLeft = 0;
        attacker.attackCooldown = attacker.order == 24 ? (byte) 4 : (byte) 2;
        targetingMode = false;
        slideX = screenWidth;
        // wrapDelta gives the shortest signed distance across the wrap, and axisStep reduces it to
        // a step on each axis for directionOf.
        int dx = GameData.wrapDelta(defender.posX - attacker.posX, gridCols);
        int dy = GameData.wrapDelta(defender.posY - attacker.posY, gridRows);
        attackDirection = GameData.directionOf(GameData.axisStep(dx, dy), GameData.axisStep(dy, dx));
        attacker.targetX = -1;
        attacker.targetY = -1;
        attackAnimating = true;
        animStep = -1;
        repaintRequested = true;
    }

    /**
     * Opens menu 63 about the owner of a seen, non-neutral city. Option 366 is always offered;
     * option 367 only when that owner has no offer pending to the current player and a relation
     * already exists.
     */
    private static void offerDiplomacy(SpriteState city) {
        if ((city.seenBy & allyMasks[currentPlayer]) != 0 && city.owner != neutralPlayer) {
            diplomacyPartner = city.owner;
            GameState.showMenu((byte) 63, null,
                    treatyOffers[city.owner][currentPlayer] == 0 && relations[currentPlayer][city.owner] != 0
                            ? new short[]{366, 367} : new short[]{366},
                    Util.getText(playerNameIds[city.owner]), new short[]{121, 122}, (short[][]) null,
                    GameData.playerStats[currentPlayer][16]);
        }
    }

    /**
     * Stores the city id and, with focus set, moves the camera to that city.
     */
    private static void selectCity(Object id, boolean focus) {
        selectedPieceId = (Short) id;
        if (focus) {
            centerOnSelected();
        }
    }

    /**
     * Decides whether a key-driven step may go ahead. Empty cells, own or neutral occupants, and
     * players already at war pass. Stepping onto any other player opens confirmation dialog 59
     * (message 228 if that player has a -40 offer pending, otherwise 227) and returns false. Types
     * 0 to 2, and column-3 1 units facing column-3 0 units, pass straight to moveUnit.
     */
    private static boolean canMoveBy(Unit unit, int dx, int dy) {
        short cellX = wrapIndex(unit.posX + dx, gridCols);
        short cellY = wrapIndex(unit.posY + dy, gridRows);
        boolean allowed;
        if (cellItems[cellX][cellY] == 0) {
            allowed = true;
        } else {
            byte owner;
            if (isPieceCell(cellX, cellY)) {
                SpriteState city = getPiece(cellItems[cellX][cellY]);
                if (city != null && city.owner != unit.owner) {
                    owner = city.owner;
                    if (unit.type == 1 || unit.type == 0 || unit.type == 2) {
                        return true;
                    }
                } else {
                    owner = -1;
                }
            } else {
                Unit other = getUnitAt(cellX, cellY);
                if (other != null && other.owner != unit.owner) {
                    owner = other.owner;
                    if (unit.type == 0 || unit.type == 1 || unit.type == 2
                            || GameData.unitTypes[unit.type][3] == 1 && GameData.unitTypes[other.type][3] == 0) {
                        return true;
                    }
                } else {
                    owner = -1;
                }
            }
            // entering a player not at war with the mover asks for confirmation
            if (owner != -1 && owner != neutralPlayer && relations[unit.owner][owner] >= 0) {
                GameState.showMessage((byte) 59, null, treatyOffers[owner][unit.owner] == -40 ? (short) 228 : (short) 227,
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
     * center. A missing or empty list resets selectedPieceId to -1 and returns false.
     */
    static boolean selectNextCity(boolean nearCursor) {
        // The current player's city list is found through currentPlayerKey.
        Vector cities = (Vector) piecesByPlayer.get(currentPlayerKey);
        boolean selected;
        if (cities != null && cities.size() != 0) {
            focusedUnit = null;
            int position;
            if (selectedPieceId == -1) {
                position = ((Short) cities.firstElement()).shortValue();
            } else {
                if (nearCursor) {
                    // If the cell at the view centre holds an object while the selected unit is
                    // idle with moves, that object becomes the selection.
                    short centerX = wrapIndex(cameraX + (viewCols >> 1) + (viewRows >> 1), gridCols);
                    short centerY = wrapIndex(cameraY - (viewCols >> 1) + (viewRows >> 1), gridRows);
                    if (isPieceCell(centerX, centerY)) {
                        if (controlMode == 1) {
                            Unit unit = getUnit(selectedId);
                            if (unit != null && unit.order == 1 && unit.movesLeft > 0) {
                                selectedPieceId = getPiece(cellItems[centerX][centerY]).id;
                                centerOnSelected();
                                return true;
                            }
                        }
                    } else {
                        // search growing rings around the view center for an own city
                        int radius = Math.min(viewCols, viewRows) >> 1;
                        // Each ring scans the whole square of half-width ring + 1, so inner cells
                        // are visited again. The first own city found wins.
                        for (int ring = 0; ring < radius; ring++) {
                            for (int dx = -1 - ring; dx <= ring + 1; dx++) {
                                short x = wrapIndex(dx + centerX, gridCols);
                                for (int dy = -1 - ring; dy <= ring + 1; dy++) {
                                    short y = wrapIndex(dy + centerY, gridRows);
                                    if (isPieceCell(x, y)) {
                                        SpriteState city = getPiece(cellItems[x][y]);
                                        if (city.owner == currentPlayer) {
                                            selectedPieceId = city.id;
                                            centerOnSelected();
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                position = cities.indexOf(new Short(selectedPieceId));
            }
            // Otherwise the city after the current one is chosen, wrapping round to the first.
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
            selectedPieceId = -1;
            selected = false;
        }
        return selected;
    }

    /**
     * Recovers the x part that packShorts stored in the high byte.
     */
    private static short highByte(short value) {
        return (short) ((0xff00 & value) >> 8);
    }

    /**
     * Runs once per turn for a player. Every 31 turns without a declaration of war, initiative
     * wraps to 0 and reputation rises by 10 up to 40, with message 202 when it changed.
     */
    static void updateReputation(byte player) {
        initiative[player]++;
        if (initiative[player] > 30) {
            initiative[player] = 0;
            byte previous = reputations[player];
            reputations[player] = (byte) Math.min(40, reputations[player] + 10);
            if (previous != reputations[player]) {
                queueMessage((short) 202, 0,
                        new Object[]{new StringBuilder().append(reputations[player] >= 0 ? "+" : "")
                        .append(String.valueOf(reputations[player])).toString()}, null, player, (byte) 0, (short) 189, 4);
            }
            // A positive reputation pays a gold bonus. Reputation 20, a draw of 15 and
            // playerLevels 1 give 20 * 15 * 2 = 600 gold and 300 more in reservedGold.
            if (reputations[player] > 0) {
                int bonus = reputations[player] * Util.randomRange(10, 20) * (GameData.playerLevels[player] + 1);
                goldStock[player] += bonus;
                reservedGold[player] += bonus >> 1;
                queueMessage((short) 201, 0, new Object[]{new Integer(bonus)}, null, player, (byte) 0, (short) 189, 4);
            }
        }
    }

    /**
     * Records that player attacked target. War on neutralPlayer changes nothing. Any other attack
     * resets the attacker's initiative and clears pending offers in both directions.
     */
    private static void declareWar(byte player, byte target) {
        if (target != neutralPlayer) {
            initiative[player] = 0;
            treatyOffers[target][player] = 0;
            treatyOffers[player][target] = 0;
            // A target that was not already hostile costs the attacker reputation equal to the
            // target's relation plus 10, floored at -40: reputation 20 against relation 30 drops
            // to -20. updateRelations then pulls third parties in.
            if (relations[target][player] >= 0) {
                byte previous = reputations[player];
                reputations[player] = (byte) Math.max(-40, reputations[player] - relations[target][player] - 10);
                queueMessage((short) 211, 0, null, new byte[]{24, target}, player, (byte) 0, playerNameIds[target], 6);
                updateRelations(player, target);
                if (previous > reputations[player]) {
                    queueMessage((short) 220, 0,
                            new Object[]{new StringBuilder().append(reputations[player] < 0 ? "" : "+")
                            .append(String.valueOf(reputations[player])).toString()}, null, player, (byte) 0, (short) 189, 6);
                }
                queueMessage((short) 510, 1,
                        new Object[]{"\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(player)
                        + Util.getString(playerNameIds[player])}, null, target, (byte) 0, (short) 189, 6);
                updateRelationMasks();
            }
        }
    }

    /**
     * Start-of-turn pass over a player's units. Units at their home city heal one strength point
     * for one city health and one gold, moves are refilled, order timers run down, finished orders
     * advance, and cooldowns drop by one.
     */
    public static void startTurnUnits(int player) {
        Vector owned = (Vector) playerUnits.get(playerKeys[player]);
        if (owned != null) {
            for (int i = 0; i < owned.size(); i++) {
                Unit unit = (Unit) objectsById.get(owned.elementAt(i));
                SpriteState city = getPiece(unit.homeId);
                if (city != null) {
                    // One strength point costs one population (a city never drops below 1) and one
                    // gold, and is taken off reservedGold. Units already at full strength (unitTypes
                    // column 6) get nothing.
                    if (city.owner == unit.owner && city.health > 1 && goldStock[player] > 0
                            && unit.strength < GameData.unitTypes[unit.type][6]) {
                        unit.strength++;
                        city.health--;
                        goldStock[player]--;
                        reservedGold[player]--;
                    }
                } else {
                    // A unit whose home no longer exists becomes homeless (homeId 0).
                    unit.homeId = 0;
                }
                unit.movesLeft = GameData.unitTypes[unit.type][0];
                // Transitions below run only once orderArg reaches 0. A human player's
                // units with order 24, or of type 23 or 24, also skip the countdown and go straight to
                // the switch.
                if (unit.orderArg > 0 && (!humanPlayers.contains(new Byte(unit.owner))
                        || unit.order != 24 && unit.type != 23 && unit.type != 24)) {
                    unit.orderArg--;
                } else {
                    switch (unit.order) {
                        // Order 2 keeps units whose unitTypes column 3 is not 0 at 0 moves while
                        // they stand outside objects.
                        case 2:
                            if (GameData.unitTypes[unit.type][3] != 0 && !isPieceCell(unit.posX, unit.posY)) {
                                unit.movesLeft = 0;
                            }
                            break;
                        // Orders 3, 23 and 25 complete into 4, 24 and 26. A human player's new
                        // order-24 unit gets orderArg 100, and order 26 reveals the 7x7 block
                        // around the unit.
                        case 3:
                            unit.order = 4;
                            break;
                        case 23:
                            unit.order = 24;
                            if (humanPlayers.contains(new Byte(unit.owner))) {
                                unit.orderArg = 100;
                            }
                            break;
                        case 25:
                            unit.order = 26;
                            revealArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight, unit.posX - 3, unit.posY - 3, 7, 7,
                                    unit.owner);
                            if (GameState.doubleBuffered) {
                                revealArea(overviewGraphics, overviewDotWidth, overviewDotHeight, overviewWidth,
                                        overviewHeight, unit.posX - 3, unit.posY - 3, 7, 7, unit.owner);
                            }
                            break;
                        case 33:
                            // Order 33 turns the unit into its upgrade type (column 9) at full
                            // strength. It ends the turn in order 2 when it stands in its own home
                            // city, and in order 1 otherwise.
                            unit.type = GameData.unitTypes[unit.type][9];
                            unit.strength = GameData.unitTypes[unit.type][6];
                            if (city != null && city.owner == unit.owner && city.cellX == unit.posX && city.cellY == unit.posY) {
                                unit.order = 2;
                                unit.movesLeft = 0;
                                break;
                            }
                            unit.order = 1;
                            unit.movesLeft = 0;
                            break;
                        default:
                            break;
                    }
                }
                // Cooldowns run down every turn, whatever the order.
                if (unit.attackCooldown > 0) {
                    unit.attackCooldown--;
                }
            }
        }
    }

    /**
     * While slideX is above the screen center, only the sliding attacker is drawn. Frames 3
     * and 2 with x measured from the right are used when the direction points left. Vertical drift
     * is half the remaining slide distance times the direction's y step.
     */
    private static void drawAttack(Graphics graphics) {
        if (attackAnimating) {
            if (slideX > 0) {
                Util.drawSprite(graphics, 19, GameData.directionVectors[0][attackDirection] == -1 ? 3 : 1,
                        GameData.directionVectors[0][attackDirection] == -1 ? screenWidth - slideX : slideX,
                        centerUnitY - (GameConstants.spriteFrames[19][3] >> 1)
                        + (Cursor.centerX - slideX >> 1) * GameData.directionVectors[1][attackDirection]);
                Util.drawSprite(graphics, 19, GameData.directionVectors[0][attackDirection] == -1 ? 2 : 0,
                        GameData.directionVectors[0][attackDirection] == -1 ? screenWidth - slideX : slideX,
                        centerUnitY - tileHeight
                        + (Cursor.centerX - slideX >> 1) * GameData.directionVectors[1][attackDirection]);
                drawProgress(graphics, 1, 1,
                        GameData.directionVectors[0][attackDirection] == -1 ? screenWidth - slideX : slideX,
                        centerUnitY - tileHeight
                        + (Cursor.centerX - slideX >> 1) * GameData.directionVectors[1][attackDirection] - 4,
                        GameConstants.spriteFrames[19][2], paletteColor(attacker.owner));
                if (slideX > Cursor.centerX) {
                    return;
                }
            }
            // Once the projectile has passed the centre, the defender is drawn at the centre with
            // effect frame animStep on top.
            drawUnit(graphics, defender, centerUnitX, centerUnitY, true, true, false);
            Util.drawSprite(graphics, 6, animStep, centerUnitX, centerUnitY);
        }
    }

    /**
     * Shows the info dialog for a unit.
     */
    public static void showUnitInfo(Unit unit) {
        short[] kindName = Util.getText((short) (unit.type + 71));
        SpriteState city = getPiece(unit.homeId);
        short[] cityName = city == null ? Util.getText((short) 394) : city.name;
        byte moves = unit.movesLeft;
        if (moves < 0) {
            moves = 0;
        }
        // A type-0 unit shows its owner's profile from describePlayer, titled by nameFor.
        if (unit.type == 0) {
            GameState.showMessage((byte) 0, new byte[]{24, unit.owner}, (short) 226,
                    new Object[]{describePlayer(unit.owner, false)}, new short[]{121}, nameFor(unit.owner),
                    GameData.playerStats[unit.owner][16]);
        } else {
            // stats are kept in tenths and shown as whole and fractional part
            int attack = GameData.unitStat(unit, 1);
            // A stat of 57 shows as 5 and 7. Defence adds the same order-2, object and terrain
            // bonuses that resolveAttack gives.
            int attackWhole = attack / 10 * 10;
            int defenseBase = GameData.unitStat(unit, 2);
            if (unit.order == 2) {
                defenseBase += defenseBase / 10;
            }
            int defense;
            if (isPieceCell(unit.posX, unit.posY)) {
                defense = defenseBase + getPiece(cellItems[unit.posX][unit.posY]).attributes[5] * defenseBase / 100;
            } else {
                defense = defenseBase + GameData.tileStats[cellTerrain[unit.posX][unit.posY]][1] * defenseBase / 10;
            }
            int defenseWhole = defense / 10 * 10;
            // Experience is shown as a share of twice the strength maximum in tenths: column 6 of
            // 10 gives a cap of 200, and 5 experience points give 50, so 25%.
            int experienceCap = GameData.unitTypes[unit.type][6] * 10 << 1;
            int experience = Math.min(unit.experience * 10, experienceCap);
            int experiencePercent = experienceCap > 0 ? experience * 100 / experienceCap : 0;
            Object[] args = {new Short((short) (unit.type + 96)), new Integer(attack / 10), new Integer(attack - attackWhole),
                    new Integer(defense / 10), new Integer(defense - defenseWhole), new Integer(moves),
                    new Byte(unit.strength), new Integer(experiencePercent), cityName, kindName};
            byte[] icon = {2, unit.type};
            int textId;
            // Type-2 units in orders 4, 24 and 26 show panels 236, 237 and 238 with their own
            // values. Panel 236 multiplies terrain columns 3 and 4 by the owner's column 16 plus
            // 1.
            if (unit.type == 2) {
                if (unit.order == 4) {
                    icon = new byte[]{1, 32};
                    args = new Object[]{new Integer(GameData.tileStats[cellTerrain[unit.posX][unit.posY]][3]
                            * (GameData.playerStats[unit.owner][16] + 1)),
                            new Integer(GameData.tileStats[cellTerrain[unit.posX][unit.posY]][4]
                            * (GameData.playerStats[unit.owner][16] + 1))};
                    textId = 236;
                } else if (unit.order == 24) {
                    icon = new byte[]{1, 25};
                    args = new Object[]{new Integer(8), new Integer(unit.attackCooldown), new Integer(8)};
                    textId = 237;
                } else if (unit.order == 26) {
                    icon = new byte[]{1, 33};
                    args = new Object[]{new Integer(4)};
                    textId = 238;
                } else {
                    textId = 235;
                }
            } else {
                textId = 235;
            }
            GameState.showMessage((byte) 0, icon, (short) textId, args, new short[]{121}, (short) 165,
                    GameData.playerStats[unit.owner][16]);
        }
    }

    /**
     * Missions 1..46 show no statistics; outside brief mode they quit to the main menu. statCounters
     * needs at least ten rows of eight entries.
     */
    static void showStatistics(boolean brief) {
        if (missionIndex > 0 && missionIndex <= 46) {
            if (!brief) {
                GameState.clearState();
                GameState.showMainMenu();
            }
        } else {
            // Row 2 is refreshed with each player's share of all masks before the rows are
            // printed.
            for (int player = 0; player < playerKeys.length; player++, player = (byte) player) {
                countTechs((byte) player);
                statCounters[2][player] = GameData.playerStats[player][19] * 100
                        / (Cursor.unitFlags.length + Cursor.buildingFlags.length - 1);
            }
            String text = "";
            // Each row's label is text 500 + row. Brief mode prints rows 0 to 2, full mode rows 0
            // to 9.
            for (int row = 0; row < (brief ? 3 : 10); row++) {
                String withLabel = text + Util.getString((short) (row + 500));
                text = withLabel + formatRanking(statCounters[row]);
            }
            GameState.showMessage(brief ? (byte) 0 : (byte) 68, null, (short) 499, new Object[]{text}, new short[]{121},
                    (short) 498, GameData.playerStats[currentPlayer][16]);
        }
    }

    private static short lowByte(short value) {
        return (short) (value & 0xff);
    }

    /**
     * Spreads a war that first declared on second. A third party that likes first (above 0) and is
     * allied to second at 30 or more goes to war with first. One above 10 with first and exactly
     * 20 with second drops its relation with first to 10, and when both apply the second outcome
     * stands. Each change sends messages to first, the third party and second. Finally first and
     * second are at war.
     */
    private static void updateRelations(byte first, byte second) {
        for (int index = 0; index < activePlayers.size(); ++index) {
            byte other = (Byte) activePlayers.elementAt(index);
            if (other != first && other != second) {
                int outcome = -1;
                if (relations[other][first] > 0 && relations[other][second] >= 30) {
                    relations[first][other] = -40;
                    relations[other][first] = -40;
                    randomizeDelay(first, other, true);
                    outcome = 0;
                }

                if (relations[other][first] > 10 && relations[other][second] == 20) {
                    relations[first][other] = 10;
                    relations[other][first] = 10;
                    randomizeDelay(first, other, true);
                    outcome = 1;
                }

                if (outcome != -1) {
                    queueMessage(outcome == 0 ? (short) 214 : (short) 215, 0, new Object[]{"\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(second) + Util.getString(playerNameIds[second])}, new byte[]{24, other}, first, (byte) 0, playerNameIds[other], 6);
                    queueMessage(outcome == 0 ? (short) 218 : (short) 219, 0, new Object[]{"\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(first) + Util.getString(playerNameIds[first])}, new byte[]{24, second}, other, (byte) 0, playerNameIds[second], 6);
                    queueMessage(outcome == 0 ? (short) 216 : (short) 217, 0, new Object[]{"\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(first) + Util.getString(playerNameIds[first])}, new byte[]{24, other}, second, (byte) 0, playerNameIds[other], 10);
                }
            }
        }

        relations[first][second] = -40;
        relations[second][first] = -40;
        randomizeDelay(first, second, true);
    }

    /**
     * Upkeep: every unit except facing 0 and 24 costs strength from the player's goldStock and
     * reservedGold pools. A unit that cannot be paid loses one strength and empties both pools. At 0 it
     * is removed.
     */
    public static void payUnitUpkeep(int player) {
        Vector units = (Vector) playerUnits.get(playerKeys[player]);
        if (units != null) {
            for (int index = 0; index < units.size(); ++index) {
                Unit unit = (Unit) objectsById.get(units.elementAt(index));
                if (unit.type != 0 && unit.type != 24) {
                    // Only goldStock is tested; reservedGold is reduced by the same amount either way.
                    // Example: goldStock 5, strength 8 gives strength 7 and both pools 0.
                    if (goldStock[player] < unit.strength) {
                        --unit.strength;
                        goldStock[player] = 0;
                        reservedGold[player] = 0;
                    } else {
                        goldStock[player] -= unit.strength;
                        reservedGold[player] -= unit.strength;
                    }

                    // A unit starved to 0 strength is removed with no killer; if it belongs to the
                    // current player, message 259 is queued first.
                    if (unit.strength == 0) {
                        if (unit.owner == currentPlayer) {
                            queueMessage((short) 259, 0, new Object[]{Util.getText((short) (unit.type + 96))}, new byte[]{2, unit.type}, unit.owner, (byte) 0, (short) 187, 6);
                        }

                        removeUnitTree(unit, -1, false, false);
                    }
                }

                // The current player's unit total and summed strength include the units that pay
                // no upkeep.
                if (player == currentPlayer) {
                    GameData.playerStats[currentPlayer][0]++;
                    GameData.playerStats[currentPlayer][3] += unit.strength;
                }
            }
        }

    }

    private static void drawDuel(Graphics g) {
        if (duelAnimating) {
            // The attacker stands a quarter step from the centre along attackDirection and the
            // defender at the centre, both with strength bars.
            drawUnit(g, attacker, centerUnitX + ((tileWidth + 2) * GameData.directionVectors[0][attackDirection] >> 2), centerUnitY + ((tileWidth + 2) * GameData.directionVectors[1][attackDirection] >> 2), true, true, false);
            drawUnit(g, defender, centerUnitX, centerUnitY, true, true, false);
            if (animStep > -1) {
                // Effect icon: when attackOutcome is 0 it sits on the defender, otherwise it is
                // shifted a quarter tileWidth toward the attacker.
                Util.drawSprite(g, 6, animStep, attackOutcome == 0 ? centerUnitX : centerUnitX + (tileWidth * GameData.directionVectors[0][attackDirection] >> 2), attackOutcome == 0 ? centerUnitY : centerUnitY + (GameData.directionVectors[1][attackDirection] * tileWidth >> 2));
            }
        }

    }

    /**
     * Checkbox menu 62 for a type-24 unit. The first four options mirror orderArg bits 0 to 3, and
     * the fifth starts unchecked; applyGovernorOptions reads the answer back.
     */
    static void showGovernorOptions(Unit unit) {
        short[] options = new short[]{311, 312, 314, 313, 315};
        boolean[] enabled = new boolean[]{Util.hasFlag(unit.orderArg, (byte) 0), Util.hasFlag(unit.orderArg, (byte) 1), Util.hasFlag(unit.orderArg, (byte) 2), Util.hasFlag(unit.orderArg, (byte) 3), false};
        GameState.showListMenu((byte) 62, true, null, options, (Object[][]) null, (int[][]) null, enabled, (short) 310, new short[]{121, 122}, (short[][]) null, GameData.playerStats[unit.owner][16]);
    }

    static boolean isContinuationMission(byte mission) {
        boolean continuation = false;
        DataInputStream stream = null;

        try {
            stream = Util.openResource("/dat/m", mission);
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            // the sixth header byte marks the continuation
            if (stream.readByte() == -15) {
                continuation = true;
            }
        } catch (Exception e) {
            continuation = false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }

        }

        return continuation;
    }

    /**
     * Caps an offer by the player's reputation. Reputation 30 turns 40 into 30, while a reputation
     * of 0 or below gives -40.
     */
    static byte capByReputation(byte player, byte value) {
        return reputations[player] > 0 ? (byte) Math.min(value, reputations[player]) : -40;
    }

    /**
     * Fits the isometric view to the screen. viewCols and viewRows are forced odd so a centre cell
     * exists, the board is centred, and the centre unit position used by every animation is
     * derived.
     */
    static void layoutBoard() {
        int step = tileWidth + 2;
        int rowHeight = tileHeight;
        viewCols = screenWidth / step;
        viewRows = screenHeight / rowHeight;
        // Landscape screens round viewCols up to an odd number and portrait screens round it down;
        // viewRows always rounds down. With a step of 34, a 240-pixel width gives 7 columns
        // unchanged.
        if (screenWidth >= screenHeight) {
            viewCols += 1 - viewCols % 2;
        } else {
            viewCols -= 1 - viewCols % 2;
        }

        viewRows -= 1 - viewRows % 2;
        boardLeft = screenWidth - viewCols * step >> 1;
        boardTop = screenHeight - viewRows * rowHeight >> 1;
        unitOffsetX = step - iconWidth >> 1;
        unitOffsetY = rowHeight - iconHeight - (rowHeight >> 1) + 3;
        // originX/Y is the cell left of and above the centre; adding one step gives centerUnitX/Y.
        originX = ((viewCols >> 1) - 1) * step + boardLeft;
        originY = ((viewRows >> 1) - 1) * rowHeight + boardTop + unitOffsetY;
        centerUnitX = originX + step + unitOffsetX;
        centerUnitY = originY + rowHeight;
        // pieceOffsetY lifts object sprites so their base sits on the row's baseline.
        pieceOffsetY = rowHeight - GameConstants.spriteFrames[1][3];
    }

    /**
     * Runs once per turn for the player about to move. With no research chosen and no progress,
     * the current player is asked to choose through message 5.
     */
    public static void checkResearch(byte player) {
        if (player == currentPlayer && researchTarget[player] == -1 && researchProgress[player] == 0) {
            queueMessage((short) 5, 0, null, null, player, (byte) -1, (short) -1, -1);
        } else {
            // Research completes when progress exceeds the level's tier size times the number of
            // masks already researched plus one: tier size 20 with 3 done needs more than 80. The
            // chosen mask is granted and progress restarts at 0.
            if (researchProgress[player] > Cursor.tierSizes[GameData.playerLevels[player]] * (MenuHelper.techCounts[player] + 1)) {
                Object[] args = null;
                int messageId = 0;
                byte[] icon = new byte[2];
                ++MenuHelper.techCounts[player];
                researchProgress[player] = 0;
                if (Cursor.researchKind[player] == 1) {
                    Cursor.unitFlags[researchTarget[player]] = Util.setBit(Cursor.unitFlags[researchTarget[player]], player, true);
                    messageId = 231;
                    args = new Object[]{new Short((short) (researchTarget[player] + 96))};
                    icon[0] = 2;
                    icon[1] = researchTarget[player];
                } else if (Cursor.researchKind[player] == 2) {
                    Cursor.buildingFlags[researchTarget[player]] = Util.setBit(Cursor.buildingFlags[researchTarget[player]], player, true);
                    messageId = 232;
                    args = new Object[]{new Short((short) (researchTarget[player] + 133))};
                    icon[0] = 1;
                    icon[1] = researchTarget[player];
                }

                Cursor.researchKind[player] = 0;
                if (player == currentPlayer) {
                    queueMessage((short) messageId, 0, args, icon, player, (byte) 0, (short) 164, 4);
                    // Building 13 adds message 233, and building 25 adds message 234.
                    if (messageId == 232 && researchTarget[player] == 13) {
                        queueMessage((short) 233, 0, null, new byte[]{2, 24}, player, (byte) 0, (short) 120, 4);
                    } else if (messageId == 232 && researchTarget[player] == 25) {
                        queueMessage((short) 234, 0, new Object[]{new Short((short) 98)}, new byte[]{2, 2}, player, (byte) 0, (short) 164, 4);
                    }

                    queueMessage((short) 5, 0, null, null, player, (byte) -1, (short) -1, -1);
                }
            } else {
                // Without a completion, allies may swap masks, and the mask count is refreshed.
                exchangeTechs(player);
                countTechs(player);
            }

            // The rank in column 16 is recomputed after either branch.
            GameData.playerStats[player][16] = (short) GameData.computeRank(player);
        }

    }

    /**
     * Runs a player's cities for one turn: statistics, income and research, healing, construction
     * and training, decay, and the collapse of pieces at 0 health. Afterwards a player out of gold
     * or iron sells one spare building, and every tenth round the current player gets the city
     * report.
     */
    public static void updatePieces(int player) {
        Vector pieces = (Vector) piecesByPlayer.get(playerKeys[player]);
        if (pieces != null && pieces.size() != 0) {
            String report = "";
            int research = 0;

            for (int index = 0; index < pieces.size(); ++index) {
                SpriteState piece = getPiece(((Short) pieces.elementAt(index)).shortValue());
                if (piece != null) {
                    if (piece.health > 0) {
                        // linked records whether updateSite returned a value. Completion messages
                        // are skipped for linked pieces, except for building 24.
                        boolean linked = GameData.updateSite(piece) != null;
                        // Only the current player's turn adds its cities into statistics columns
                        // 7, 8, 9, 13 and 12.
                        if (player == currentPlayer) {
                            GameData.playerStats[player][7] += piece.attributes[1];
                            GameData.playerStats[player][8] += piece.attributes[2];
                            ++GameData.playerStats[player][9];
                            GameData.playerStats[player][13] += piece.health;
                            // Column 12 counts cities that are building or already hold building
                            // 24.
                            if (piece.buildCol != -1 && piece.buildRow != -1 && piece.tiles[piece.buildCol][piece.buildRow] == 24 || piece.buildingCounts[24] > 0) {
                                ++GameData.playerStats[player][12];
                            }
                        } else if (piece.garrison.size() == 0 && GameData.playerLevels[piece.owner] >= 3 && GameData.unitCounts[0] == 0 && GameData.playerStats[piece.owner][15] != piece.zone && GameData.playerStats[piece.owner][9] > 2 && GameData.trainedCounts[piece.zone] < GameData.regionStats[piece.zone][0]) {
                            byte newOwner = GameData.foreignNeighbour(piece.cellX, piece.cellY, piece.owner, false);
                            if (newOwner != -1) {
                                boolean demolished = false;
                                for (int col = 0; col < 3; ++col) {
                                    for (int row = 0; row < 3; ++row) {
                                        if (piece.tiles[col][row] > -1) {
                                            Placement.demolish(piece, col, row, true);
                                            demolished = true;
                                        }
                                    }
                                }

                                if (demolished) {
                                    GameData.updateSite(piece);
                                    piece.health = piece.attributes[0];
                                    queueMessage((short) 511, 0, new Object[]{Util.joinText(piece.name)}, null, newOwner, (byte) 0, (short) 189, 6);
                                }
                            }
                        }

                        // Income: the full amount goes to goldStock and supplies, half to reservedGold
                        // and reserve. Example: attribute 7 gives 7 and 3.
                        goldStock[player] += piece.attributes[1];
                        reservedGold[player] += piece.attributes[1] >> 1;
                        Cursor.ironStock[player] += piece.attributes[2];
                        MenuHelper.reservedIron[player] += piece.attributes[2] >> 1;
                        statCounters[1][player] += piece.attributes[2];
                        statCounters[0][player] += piece.attributes[1];
                        // Health regenerates by attributes[4] when that is positive, up to
                        // attributes[0].
                        piece.health += piece.attributes[4] > 0 ? piece.attributes[4] : (short) 0;
                        if (piece.health > piece.attributes[0]) {
                            piece.health = piece.attributes[0];
                        }

                        // Research adds attributes[3] divided by index / 5 + 1, so the sixth to
                        // tenth cities count half: 6 points at index 7 give 3. With nothing being
                        // researched, the current player's target is set to -1 if the city
                        // produces research.
                        if (Cursor.researchKind[player] == 0) {
                            if (piece.attributes[3] > 0 && player == currentPlayer) {
                                researchTarget[player] = -1;
                            }
                        } else {
                            research = piece.attributes[3] / (index / 5 + 1) + research;
                        }

                        byte col = piece.buildCol;
                        byte row = piece.buildRow;
                        // Positive buildProgress is the work left on a construction, reduced by
                        // the city's health each turn. Completion clears the build cell.
                        if (piece.buildProgress > 0) {
                            piece.buildProgress = (short) Math.max(0, piece.buildProgress - piece.health);
                            if (piece.buildProgress == 0) {
                                if (piece.owner == currentPlayer) {
                                    // Building 24 completed by the current player decides the
                                    // game. Completed by another player it also ends the game
                                    // unless finalWave is set, posts a score and broadcasts
                                    // message 493.
                                    if (piece.tiles[col][row] == 24) {
                                        finished = true;
                                    }

                                    if (!linked || piece.tiles[col][row] == 24) {
                                        queueMessage((short) 248, 0, new Object[]{piece, new Short((short) (piece.tiles[col][row] + 133))}, new byte[]{1, piece.tiles[col][row]}, piece.owner, (byte) 19, (short) 167, 10);
                                    }
                                } else if (piece.tiles[col][row] == 24 && !finalWave) {
                                    finished = true;
                                    if (missionIndex == 0 || missionIndex > 46) {
                                        finalWave = true;
                                    }

                                    GameState.postScore(Util.boardId, (GameState.difficulty + 1) * -50 + reputations[currentPlayer]);
                                    queueMessage((short) 493, 0, new Object[]{new Short(playerNameIds[player]), new Byte(piece.owner)}, new byte[]{1, 24}, (byte) -1, (byte) 67, (short) 182, 5);
                                }

                                piece.buildCol = -1;
                                piece.buildRow = -1;
                            }
                        } else if (piece.buildProgress < 0) {
                            piece.buildProgress = (short) Math.min(0, piece.buildProgress + piece.health);
                            if (piece.buildProgress == 0) {
                                piece.buildCol = -1;
                                piece.buildRow = -1;
                                piece.tiles[col][row] = Cursor.buildingTypes[piece.tiles[col][row]][1];
                                if (piece.owner == currentPlayer && !linked) {
                                    queueMessage((short) 248, 0, new Object[]{piece, new Short((short) (piece.tiles[col][row] + 133))}, new byte[]{1, piece.tiles[col][row]}, piece.owner, (byte) 19, (short) 167, 10);
                                }
                            }
                        }

                        // Training time falls by health each turn. When it runs out, the unit
                        // appears on the city, or for column-3 0 units next to the last type-20
                        // building found. With no such building nothing spawns, but the training
                        // still ends.
                        if (piece.trainingType != -1) {
                            piece.trainingTime -= piece.health;
                            if (piece.trainingTime <= 0) {
                                short spawnX = piece.cellX;
                                short spawnY = piece.cellY;
                                if (GameData.unitTypes[piece.trainingType][3] == 0) {
                                    // these units spawn next to a type 20 building
                                    spawnX = -1;
                                    for (int gridCol = 0; gridCol < 3; ++gridCol) {
                                        for (int gridRow = 0; gridRow < 3; ++gridRow) {
                                            if (piece.tiles[gridCol][gridRow] == 20) {
                                                spawnX = wrapIndex(piece.cellX - 1 + gridCol, gridCols);
                                                spawnY = wrapIndex(piece.cellY - 1 + gridRow, gridRows);
                                            }
                                        }
                                    }
                                }

                                if (spawnX != -1) {
                                    // Training order 15 is placed as order 14.
                                    if (piece.trainingOrder == 15) {
                                        piece.trainingOrder = 14;
                                    }

                                    placeUnitAt(new Unit(piece.owner, spawnX, spawnY, piece.trainingType, piece.trainingOrder, piece.id), -1, true);
                                }

                                piece.trainingTime = 0;
                                piece.trainingType = -1;
                            }
                        }

                        // Tier is 1 to 4 from the first of building kinds 8 to 11 present, and 0
                        // under negative regeneration. It indexes tierLimits.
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

                        if (piece.owner == currentPlayer && GameData.playerStats[piece.owner][16] > tier - 1 && piece.attributes[0] >= tierLimits[tier]) {
                            report = report + "_ " + Util.joinText(piece.name);
                        }

                        // Decay: a piece whose health is below tierLimits[tier] can never lose
                        // health. A loss takes at most half, so health stays above zero.
                        if (GameData.playerStats[piece.owner][16] > tier - 1 && Util.randomRange(1, piece.health) >= tierLimits[tier]) {
                            int loss = Util.randomRange(1, piece.health >> 1);
                            piece.health -= loss;
                        }
                    } else {
                        boolean intact = true;

                        search:
                        for (int gridCol = 0; gridCol < 3; ++gridCol) {
                            for (int gridRow = 0; gridRow < 3; ++gridRow) {
                                if (piece.tiles[gridCol][gridRow] > -1 && (gridCol != 1 || gridRow != 1) && (gridCol != piece.buildCol || gridRow != piece.buildRow)) {
                                    Placement.demolish(piece, gridCol, gridRow, false);
                                    piece.health = 1;
                                    if (player == currentPlayer) {
                                        ++GameData.playerStats[player][9];
                                        if (piece.buildCol != -1 && piece.buildRow != -1 && piece.tiles[piece.buildCol][piece.buildRow] == 24 || piece.buildingCounts[24] > 0) {
                                            ++GameData.playerStats[player][12];
                                            intact = false;
                                            break search;
                                        }
                                    }

                                    intact = false;
                                    break search;
                                }
                            }
                        }

                        // With no such building left, the city dissolves. The first garrison unit
                        // takes the cell, the rest stack on it, all return to order 1, and a
                        // type-24 unit is removed.
                        if (intact) {
                            short fortressUnitId;
                            if (piece.garrison.size() > 0) {
                                cellItems[piece.cellX][piece.cellY] = 0;
                                fortressUnitId = -1;

                                for (int slot = 0; slot < piece.garrison.size(); ++slot) {
                                    Unit unit = getUnit(((Short) piece.garrison.elementAt(slot)).shortValue());
                                    if (unit.type == 24) {
                                        fortressUnitId = unit.id;
                                    }

                                    if (slot == 0) {
                                        cellItems[piece.cellX][piece.cellY] = unit.id;
                                    } else {
                                        addToStack(unit, unit.posX, unit.posY);
                                    }

                                    unit.order = 1;
                                    unit.areaId = piece.zone;
                                }
                            } else {
                                cellItems[piece.cellX][piece.cellY] = 0;
                                fortressUnitId = -1;
                            }

                            if (player != currentPlayer) {
                                --GameData.playerStats[piece.owner][9];
                            }

                            ((Vector) piecesByPlayer.get(playerKeys[piece.owner])).removeElement(new Short(piece.id));
                            objectsById.remove(new Short(piece.id));
                            // the next piece moved into this slot
                            --index;
                            if (fortressUnitId != -1) {
                                removeUnitTree(getUnit(fortressUnitId), -1, false, false);
                            }

                            drawMinimapCell(minimapGraphics, 2, 2, piece.cellX, piece.cellY, minimapHeight, true);
                            drawMinimapArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight, piece.cellX - 1, piece.cellY - 1, 3, 3);
                            if (piece.owner == currentPlayer) {
                                queueMessage((short) 258, 0, new Object[]{piece.name}, null, piece.owner, (byte) 0, (short) 186, 6);
                            }
                        }
                    }
                }
            }

            // Selling refunds half of buildingTypes columns 6 and 3 times 10, as iron and gold;
            // column 6 at 4 returns 20 iron. Only one building is sold per turn, and the return
            // also skips the report and the research total below.
            if (pieces.size() > 0 && (goldStock[player] <= 0 || Cursor.ironStock[player] <= 0)) {
                // Out of resources: scrap the first spare building found, starting at a random piece
                int start = Util.randomRange(0, pieces.size() - 1);
                boolean firstPass = true;
                int current = start;

                while (current != start || firstPass) {
                    SpriteState piece = getPiece(((Short) pieces.elementAt(current)).shortValue());

                    for (int gridCol = 0; gridCol < 3; ++gridCol) {
                        for (int gridRow = 0; gridRow < 3; ++gridRow) {
                            byte building = piece.tiles[gridCol][gridRow];
                            if (building > -1 && (gridCol != 1 || gridRow != 1) && (gridCol != piece.buildCol || gridRow != piece.buildRow)) {
                                int suppliesRefund = Cursor.buildingTypes[building][6] * 10 >> 1;
                                int resourceRefund = Cursor.buildingTypes[building][3] * 10 >> 1;
                                Cursor.ironStock[player] += suppliesRefund;
                                goldStock[player] += resourceRefund;
                                Placement.demolish(piece, gridCol, gridRow, false);
                                if (currentPlayer == player) {
                                    queueMessage((short) 260, 0, new Object[]{piece.name, new Integer(suppliesRefund), new Integer(resourceRefund)}, new byte[]{1, building}, currentPlayer, (byte) 0, (short) 186, 6);
                                }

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

            // The city report goes to the current player every tenth round when any city
            // qualified.
            if (player == currentPlayer && !"".equals(report) && roundNumber % 10 == 0) {
                queueMessage((short) 256, 0, new Object[]{report}, null, (byte) player, (byte) 0, (short) 167, 6);
            }

            // Column 17 keeps this turn's research output.
            researchProgress[player] += research;
            GameData.playerStats[player][17] = (short) research;
        }
    }

    private static void drawBottomPanel(Graphics g) {
        if (bottomPanelHeight > 0) {
            Util.drawFrame(g, 0, screenHeight - bottomPanelHeight, screenWidth, bottomPanelHeight, GameData.playerStats[currentPlayer][16], -1, false);
            // The bottom panel grows by bottomPanelStep per frame, with bottomPanelHeight as its height.
            // The overlay is drawn only once the height passes panelOpenHeight.
            if (bottomPanelHeight > panelOpenHeight) {
                if (GameState.largeScreenMode) {
                    GameState.paintSoftKeys(g, noSelection && !advancingTurn);
                }

                drawSoftKeyBar(g);
            } else {
                bottomPanelHeight = (byte) (bottomPanelHeight + bottomPanelStep);
            }
        }

    }

    static void applyGovernorOptions(Unit unit) {
        byte flags = 0;
        if (OptionMenu.result != null) {
            String saved = (String) OptionMenu.result;

            // Saved fields 1 to 4 become flag bits 0 to 3, matching the options in showGovernorOptions.
            for (int field = 1; field <= 4; field++, field = (byte) field) {
                flags = Util.setBit(flags, (byte) (field - 1), "true".equals(Util.splitField(saved, field)));
            }

            // When saved field 5 is set, the flags go to every type-24 unit of the owner instead
            // of only this one.
            if ("true".equals(Util.splitField(saved, 5))) {
                Vector units = (Vector) playerUnits.get(playerKeys[unit.owner]);
                if (units != null) {
                    for (int index = 0; index < units.size(); ++index) {
                        Unit other = (Unit) objectsById.get(units.elementAt(index));
                        if (other != null && other.type == 24) {
                            other.orderArg = flags;
                        }
                    }
                }
            } else {
                unit.orderArg = flags;
            }
        }

    }

    /**
     * Resets per-game progress: flags, counters, id allocators, selections, all masks and
     * research, unit and site restrictions, starting stocks, message queues and statCounters.
     */
    public static void resetSession() {
        if (preloadedText == null) {
            preloadedText = Util.getText((short) 365);
        }

        finalWave = false;
        finished = false;
        victoryBuildingDone = false;
        playerDefeated = false;
        roundNumber = 1;
        lastStackKey = -1;
        nextPieceId = 1;
        nextUnitId = 1000;
        winConditions.clear();
        loseConditions.clear();
        selectedPieceId = -1;
        selectedId = -1;
        repaintRequested = true;
        stepFrame = 0;
        conditionMode = 10;
        lastSide = -1;

        // Every unit and building mask is cleared, so nobody holds anything until initLevel or
        // saved data grants it.
        for (int index = 0; index < Cursor.unitFlags.length; ++index) {
            Cursor.unitFlags[index] = 0;
        }

        for (int index = 0; index < Cursor.buildingFlags.length; ++index) {
            Cursor.buildingFlags[index] = 0;
        }

        for (int index = 0; index < MenuHelper.techCounts.length; ++index) {
            MenuHelper.techCounts[index] = 0;
            Cursor.researchKind[index] = 0;
            researchTarget[index] = 0;
            researchProgress[index] = 0;
        }

        // Unit and site restrictions are set to -1 in both columns.
        for (int index = 0; index < Cursor.restrictUnits.length; ++index) {
            Cursor.restrictUnits[index][0] = -1;
            Cursor.restrictUnits[index][1] = -1;
            Cursor.restrictSites[index][0] = -1;
            Cursor.restrictSites[index][1] = -1;
        }

        // Every one of the eight players starts with 100 supplies and goldStock, and 50 reservedGold and
        // reserve.
        for (int index = 0; index < playerKeys.length; ++index) {
            Cursor.ironStock[index] = 100;
            goldStock[index] = 100;
            reservedGold[index] = 50;
            MenuHelper.reservedIron[index] = 50;
            GameData.playerStats[index][16] = (short) GameData.computeRank((byte) index);
        }

        // One empty message queue for each of the eight player slots.
        messageQueues = new Vector[]{new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>()};
        int[] dimensions = new int[]{14, playerKeys.length};
        statCounters = (int[][]) Array.newInstance(Integer.TYPE, dimensions);
        bottomPanelStep = 2;
        // Large screens place the touch cursor on the centre cell.
        if (GameState.largeScreenMode) {
            touchCursorX = originX + tileWidth + 2;
            touchCursorY = originY + tileHeight - unitOffsetY;
        }

    }

    /**
     * Handles keys 11 and 12, taken only when nothing is animating, replaying, advancing or
     * waiting to unload: 11 steps to the next city and 12 to the next unit. A set skipNextKey
     * swallows one press.
     */
    static void handleKey(int key) {
        if (GameState.skipNextKey) {
            GameState.skipNextKey = false;
        } else if (!duelAnimating && !attackAnimating && stepFrame <= 0 && !inputLocked && !advancingTurn && unloadedUnits.size() <= 0) {
            switch (key) {
                case 11:
                    if (selectNextCity(true)) {
                        repaintRequested = true;
                        controlMode = 0;
                    }
                    break;
                case 12:
                    // A second press of key 12 while in controlMode 1 continues the cycle instead of
                    // restarting it.
                    boolean repeat = controlMode == 1;
                    controlMode = 1;
                    boolean hadNoSelection = noSelection;
                    if (!selectNext(true, repeat)) {
                        if (!repeat) {
                            controlMode = 0;
                        }

                        selectedId = -1;
                        // When no unit remains and the press started with nothing selected, the
                        // turn is ended, unless eventCode is 999999.
                        if (GameState.eventCode != 999999 && hadNoSelection) {
                            endTurnPending = true;
                        }
                    }
            }

        }
    }

    /**
     * Dialog 200 for a terrain cell: both layer icons, tileStats columns 2, 3, 4 and 0, and column
     * 1 times 10.
     */
    static void showTileInfo(int x, int y) {
        byte type = cellTerrain[x][y];

        GameState.showMessage((byte) 0, new byte[] { 0, GameData.tileStats[type][6], GameData.tileStats[type][5] }, (short) 200, new Object[] { "", new Integer(GameData.tileStats[type][2]), new Integer(GameData.tileStats[type][3]), new Integer(GameData.tileStats[type][4]), new Integer(GameData.tileStats[type][0]), new Integer(GameData.tileStats[type][1] * 10) }, new short[] { 121 }, (short) 163, GameData.playerStats[currentPlayer][16]);
    }

    /**
     * Draws the two soft-key labels in the bottom corners and registers touch areas: 3 on the
     * right for text 339, and 4 on the left for text 340 (missions 0 and above 46) or 183.
     */
    private static void drawSoftKeyBar(Graphics g) {
        int uiActionsId;


        if (missionIndex == 0 || missionIndex > 46) { uiActionsId = 340; } else { uiActionsId = 183; }

        short[] uiMapMenuImages = Util.getText((short) 339);
        short[] uiActionsImages = Util.getText((short) uiActionsId);

        // Large screens enlarge the touch areas by two line heights: with lineHeight 12, each area
        // reaches 48 pixels further left and 24 higher.
        int vhInc = GameState.largeScreenMode ? (Util.lineHeight << 1) : 0;

// The panel is a strip bottomPanelHeight pixels high along the bottom edge.
Util.drawFrame(g,0,screenHeight - bottomPanelHeight,screenWidth, bottomPanelHeight,GameData.playerStats[currentPlayer][16], -1, false);

        int uiW, uiH;

uiW = (uiMapMenuImages.length*Util.charWidth);
        uiH = (Util.lineHeight-1);

        int x, y;

x = screenWidth-uiW;
y = screenHeight-uiH;

Util.drawChars( g, Util.getText((short)339), x, y );

GameState.setTouchArea( 3, x-(vhInc<<1), y-vhInc, uiW+(vhInc<<1), uiH+vhInc );



uiW = (uiActionsImages.length*Util.charWidth);

x = 4;

Util.drawChars( g, Util.getText((short)uiActionsId), x, y );

GameState.setTouchArea( 4, x-(vhInc<<1), y-vhInc, uiW+(vhInc<<1), uiH+vhInc );
    }

    private static void updateSightings(Unit target) {
        // seenBy is rebuilt from scratch with only the target's own kind bit set, so bits from the
        // unit's earlier position are dropped unless this scan finds them again.
        target.seenBy=Util.setBit((byte)0,target.owner, true);
        // Scans the 7x7 square around the target, skipping its own cell.
        for( int testX =- 3; testX <= 3; testX++) {
        short x = wrapIndex( target.posX + testX, gridCols );

        for( int testY=-3; testY<=3; testY++ ) {
        short y = wrapIndex( target.posY + testY, gridRows );

        if( x != target.posX || y != target.posY ) {

            // The inner 3x3 ring (offsets -1..1) gives two-way sightings and calls makeFirstContact.
            // The outer cells of the 7x7 square only let the target see.
            boolean inRangeFull = ( testX > -2 && testX < 2 && testY > -2 && testY < 2 );

        if( cellItems[x][y] != 0 ) {

        SpriteState piece = getPiece( cellItems[x][y] );

if( piece != null ) {

             if (piece.owner != target.owner) {
                 // At range, an object is seen only if the target's type is not 1, its unitTypes
                 // column 3 is nonzero, and piece.zone equals target.areaId.
                 if (target.type != 1 && GameData.unitTypes[target.type][3] != 0 && piece.zone == target.areaId) {
                     target.seenBy = Util.setBit(target.seenBy, piece.owner, true);
                     rememberTarget(target, piece.owner, target.owner);
                 }
                 if (inRangeFull) {
                     piece.seenBy = Util.setBit(piece.seenBy, target.owner, true);
                     target.seenBy = Util.setBit(target.seenBy, piece.owner, true);
                     rememberTarget(target, piece.owner, target.owner);
                     rememberTarget(piece, target.owner, piece.owner);
                     // The flag is true only for a current-player unit with frame 1 that has both
                     // targetX and targetY set.
                     makeFirstContact(target.owner, piece.owner, target.owner == currentPlayer && target.order == 1 && target.targetX != -1 && target.targetY != -1);


                 }
             }

            } else {

        Unit nearby = getUnitAt( x, y );

        // A foreign unit in order 26 sees the target from anywhere in the square.
        if( nearby != null && nearby.order == 26 && nearby.owner!=target.owner ) {
        target.seenBy = Util.setBit(target.seenBy,nearby.owner, true);
        rememberTarget( target, nearby.owner, target.owner );
        }

            if( inRangeFull && nearby != null && nearby.owner != target.owner) {
                nearby.seenBy = Util.setBit(nearby.seenBy, target.owner, true);
            target.seenBy = Util.setBit(target.seenBy,nearby.owner, true);
                rememberTarget( target, nearby.owner, target.owner );
            rememberTarget( nearby, target.owner, nearby.owner );
            makeFirstContact(target.owner, nearby.owner, target.owner == currentPlayer && target.order == 1 && target.targetX != -1 && target.targetY != -1);
            }
        }

                    }

}
        }

    }
    }

/**
 * True if the side has a unit with frame 1, movesLeft above 0 and no target. A side with no unit
 * list gives false.
 */
static boolean hasIdleUnit( byte who ) {
Vector unitIds = (Vector)playerUnits.get( playerKeys[who] );

        if( unitIds != null ) {
        for( int i = 0; i < unitIds.size(); i++ ) {
        Unit u = ( Unit ) objectsById.get( unitIds.elementAt( i ) );
            if( u != null && u.order == 1 &&u.movesLeft>0&& u.targetX == -1 ) {
            return true;
        }
        }
        }

        return false;
        }

    /**
     * Clears board state for a new level. It resets the id allocators, all lookup tables and the
     * player list, empties the current grids in place, and replaces the delay, offer and relation
     * matrices with fresh ones.
     */
    public static void resetState() {
        lastStackKey = -1;
        nextPieceId = 1;
        nextUnitId = 1000;
        piecesByPlayer.clear();
        playerUnits.clear();
        objectsById.clear();
        stacksByCell.clear();
        activePlayers.removeAllElements();
        focusedUnit = null;

        if (cellItems != null) {
            for (int i = 0; i < cellItems.length; i++) {
                for (int j = 0; j < cellItems[0].length; j++) {
                    cellItems[i][j] = 0;
                }
            }
        }

        if (cellSeenBy != null) {
            for (int i = 0; i < cellSeenBy.length; i++) {
                for (int j = 0; j < cellSeenBy[0].length; j++) {
                    cellSeenBy[i][j] = 0;
                }
            }
        }

        negotiationDelays = new byte[8][8];
        treatyOffers = new byte[8][8];
        relations = new byte[8][8];
        System.gc();
    }

    /**
     * Per-turn review of who's relations with each other player it knows. desiredRelation scores
     * the pair and capByReputation caps the score. The result is war, an offer in treatyOffers for
     * the other side to answer, or a new negotiation delay.
     */
    public static void updateRelations(byte who) {
        for (int i = 0; i < activePlayers.size(); i++) {
            // activePlayers must hold only Byte objects, because each element is cast and unboxed
            // here.
            byte other = (Byte) activePlayers.elementAt(i);
            // Players with no relation yet (0) are skipped; makeFirstContact handles those.
            if (other != who && relations[who][other] != 0) {
                byte score = desiredRelation(who, other);
                byte capped = capByReputation(who, score);
                // relationOverrides at -40 overrides all scoring for the pair. No message is sent and
                // hostility is left as it is.
                if (relationOverrides[who][other] == -40) {
                    relations[who][other] = -40;
                } else if (negotiationDelays[who][other] <= 0) {
                    // A friendly relation is compared with the new score. A drop to war is
                    // immediate and applies in both directions.
                    if (relations[who][other] >= 10) {
                        // A top score of 40 whose base-cost cap is 30 is cut to 20 unless other is
                        // listed in humanPlayers. The list holds Byte objects, so contains
                        // matches by value.
                        if (score == 40 && capped == 30 && !humanPlayers.contains(new Byte(other))) {
                            capped = 20;
                        }
                        if (score == -40 && relations[who][other] > 10) {
                            capped = 10;
                            score = 10;
                        }
                        if (score != relations[who][other]) {
                            if (score == -40) {
                                relations[who][other] = -40;
                                relations[other][who] = -40;
                                randomizeDelay(who, other, true);
                                queueMessage((short) 212, 0, null, new byte[] { 24, who }, other, (byte) 0, playerNameIds[who], 6);
                            } else if (score > relations[who][other] && capped > relations[who][other] || score < relations[who][other]) {
                                // A change is written into the other side's row,
                                // treatyOffers[other][who], and not into relations. Message 251 or
                                // 252 is picked by whether that offer is above
                                // relations[other][who].
                                byte[] row = treatyOffers[other];
                                if (score < relations[who][other]) {
                                    capped = score;
                                }
                                row[who] = capped;
                                queueMessage(treatyOffers[other][who] > relations[other][who] ? (short) 251 : (short) 252, 0,
                                        new Object[] { new Byte(who) }, new byte[] { 24, who }, other, (byte) 57, playerNameIds[who],
                                        10);
                            } else {
                                // The score moved up but its cap did not, so nothing is offered
                                // and a new delay starts.
                                randomizeDelay(who, other, false);
                            }
                        } else {
                            randomizeDelay(who, other, false);
                        }
                    } else if (capped > relations[who][other]) {
                        treatyOffers[other][who] = 10;
                        queueMessage((short) 251, 0, new Object[] { new Byte(who) }, new byte[] { 24, who }, other, (byte) 57,
                                playerNameIds[who], 4);
                    } else {
                        randomizeDelay(who, other, false);
                    }
                }
            }
        }
    }

    /**
     * Main map key handler. In targeting and destination modes, keys 13, 11 and 5 confirm and 14
     * and 12 cancel; other keys move the cursor, or in controlMode 1 the selected unit. Every key
     * is ignored while an animation, replay or turn change runs.
     */
    static void onKeyAction(int keyCode) {
        if (duelAnimating || attackAnimating || stepFrame > 0 || inputLocked || advancingTurn) {
            return;
        } else if (targetingMode) {
            if (keyCode == 13 || keyCode == 11 || keyCode == 5) {
                // During selection, targetX and targetY hold the cursor cell's column and row.
                // With viewCols 10 and viewRows 6, the cell is cameraX+8 and cameraY-2.
                targetingUnit.targetX = wrapIndex(cameraX + (viewCols >> 1) + (viewRows >> 1), gridCols);
                targetingUnit.targetY = wrapIndex(cameraY - (viewCols >> 1) + (viewRows >> 1), gridRows);

                // The target is the unit on the cursor cell, or the last garrison unit of an
                // object there unless it is type 0. A seen object makes its garrison a valid
                // target.
                Unit u = getUnitAt(targetingUnit.targetX, targetingUnit.targetY);
                SpriteState piece;
                boolean autoClosest = false;

                if (u == null && (piece = getPiece(cellItems[targetingUnit.targetX][targetingUnit.targetY])) != null && piece.garrison.size() > 0 && getUnit(((Short) piece.garrison.lastElement()).shortValue()).type != 0) {
                    u = getUnit(((Short) piece.garrison.lastElement()).shortValue());
                    autoClosest = (piece.seenBy & allyMasks[currentPlayer]) != 0;
                }

                if (u != null && u.owner != currentPlayer && ((u.seenBy & allyMasks[currentPlayer]) != 0 || autoClosest)) {
                    startAttack(targetingUnit, u);
                } else {
                    // Confirming with no valid target cancels the shot but still starts the
                    // cooldown: 4 for order 24, 2 otherwise.
                    targetingUnit.attackCooldown = (byte) (targetingUnit.order == 24 ? 4 : 2);
                    targetingMode = false;
                    repaintRequested = true;
                    targetingUnit.targetX = -1;
                    targetingUnit.targetY = -1;
                    targetingUnit = null;
                    noSelection = !hasIdleUnit(currentPlayer);
                    controlMode = 0;
                    BattleController.dirty = true;
                }
            } else if (keyCode == 14 || keyCode == 12) {
                // Cancel leaves targeting without firing and without a cooldown.
                targetingMode = false;
                repaintRequested = true;
                targetingUnit.targetX = -1;
                targetingUnit.targetY = -1;
                targetingUnit = null;
                noSelection = !hasIdleUnit(currentPlayer);
                controlMode = 0;
                BattleController.dirty = true;
            } else {
                GameState.setDirectionFromKey(keyCode);
                short x = wrapIndex(cameraX + GameData.directionOffsets[0][GameState.direction] + (viewCols >> 1) + (viewRows >> 1), gridCols);
                short y = wrapIndex(cameraY + GameData.directionOffsets[1][GameState.direction] - (viewCols >> 1) + (viewRows >> 1), gridRows);

                // The cursor cannot leave the range of 8 cells around the shooter, measured the
                // short way round the wrap.
                int distX = Math.min(Math.abs(x - targetingUnit.posX), gridCols - Math.abs(x - targetingUnit.posX));
                int distY = Math.min(Math.abs(y - targetingUnit.posY), gridRows - Math.abs(y - targetingUnit.posY));

                if (GameState.direction != 8) {
                    if (distX > 8 || distY > 8) {
                        return;
                    }
                    cameraX += GameData.directionOffsets[0][GameState.direction];
                    cameraY += GameData.directionOffsets[1][GameState.direction];
                    wrapCamera();
                    repaintRequested = true;
                }
            }
            // idleTimer is pushed high after every key in this mode.
            GameState.idleTimer = 999999;
        } else if (pickingDestination) {
            if (keyCode == 13 || keyCode == 11 || keyCode == 5) {
                // The destination is the cursor cell; the walk itself happens later in
                // autoMoveUnits.
                focusedUnit.targetX = wrapIndex(cameraX + (viewCols >> 1) + (viewRows >> 1), gridCols);
                focusedUnit.targetY = wrapIndex(cameraY - (viewCols >> 1) + (viewRows >> 1), gridRows);
                pickingDestination = false;
                centerOn(focusedUnit.posX, focusedUnit.posY);
                repaintRequested = true;
                noSelection = !hasIdleUnit(currentPlayer);
            } else if (keyCode == 14 || keyCode == 12) {
                pickingDestination = false;
                selectNext(true, false);
                controlMode = 1;
                noSelection = !hasIdleUnit(currentPlayer);
                BattleController.dirty = true;
            } else {
                GameState.setDirectionFromKey(keyCode);
                short x = wrapIndex(cameraX + GameData.directionOffsets[0][GameState.direction] + (viewCols >> 1) + (viewRows >> 1), gridCols);
                short y = wrapIndex(cameraY + GameData.directionOffsets[1][GameState.direction] - (viewCols >> 1) + (viewRows >> 1), gridRows);
                if (GameState.direction != 8) {
                    // The cursor moves only onto seen cells the focused unit can reach. The path
                    // search state is cleared, findPath runs with searchMode 1, and a result of 10
                    // blocks the move.
                    int oldMode = GameData.searchMode;
                    GameData.searchOpen.removeAllElements();
                    GameData.searchClosed.removeAllElements();
                    GameData.searchCosts.removeAllElements();
                    GameData.searchMode = 1;
                    if ((cellSeenBy[x][y] & allyMasks[currentPlayer]) == 0 || GameData.findPath(focusedUnit.posX, focusedUnit.posY, x, y, 300, GameData.unitTypes[focusedUnit.type][3] == 0, currentPlayer, GameData.unitTypes[focusedUnit.type][0], focusedUnit.movesLeft) == 10) {
                        GameData.searchMode = oldMode;
                        return;
                    }
                    cameraX += GameData.directionOffsets[0][GameState.direction];
                    cameraY += GameData.directionOffsets[1][GameState.direction];
                    wrapCamera();
                    repaintRequested = true;
                }
            }
GameState.idleTimer=999999;
        } else {
            if (unloadedUnits.size() != 0) {
                // Cancel while units wait to be unloaded puts all of them back on the carrier.
                if (keyCode == 14 || keyCode == 12) {
                    Unit carrier = getUnit(unloadingCarrierId);
                    // The queued ids are taken from the front until the queue is empty. Each one
                    // joins unloadingCarrierId's items, gets frame 6, and is lifted off the cell.
                    while (unloadedUnits.size() > 0) {
                        Short s = ((Short) unloadedUnits.elementAt(0));
                        carrier.cargo.addElement(s);
                        getUnit(s.shortValue()).order = 6;
                        getUnit(s.shortValue()).carrierId = unloadingCarrierId;
                        removeFromCell(carrier.posX, carrier.posY, s.shortValue());
                        unloadedUnits.removeElementAt(0);
                    }
                    focusedUnit = null;
                    controlMode = 0;
                    repaintRequested = true;
                    noSelection = !hasIdleUnit(currentPlayer);
                    BattleController.dirty = true;
                    return;
                } else if (keyCode == 13 || keyCode == 11 || keyCode == 10) {
                    return;
                }
            }
            // With a stack under the cursor, key 10 cycles stackIndex and key 5 moves the chosen
            // unit to the end of the stack.
            if (controlMode == 0 && !highlightBlocked && stackIndex != -1 && cursorStack != null) {
                if (keyCode == 10) {
                    stackIndex++;
                    if (stackIndex >= cursorStack.size()) {
                        stackIndex = 0;
                    }
                    return;
                } else if (keyCode == 5) {
                    Short s = ((Short) cursorStack.elementAt(stackIndex));
                    cursorStack.removeElement(s);
                    cursorStack.addElement(s);
                    repaintRequested = true;
                    BattleController.dirty = true;
                }
            }
            // bottomPanelHeight is the panel height. While it is above panelOpenHeight and not pinned, any key
            // other than 13 or 14 just closes the panel.
            if (GameState.panelPinned || bottomPanelHeight <= BattleController.panelOpenHeight || keyCode == 13 || keyCode == 14) {

                if (keyCode == 13) {
                    // Pressing 13 or 14 at 0 only starts opening the panel by setting it to 1. The
                    // soft action runs only once bottomPanelHeight exceeds panelOpenHeight, and a press in
                    // 1..panelOpenHeight does nothing.
                    if (bottomPanelHeight == 0) {
                        bottomPanelHeight = 1;
                    } else if (bottomPanelHeight > BattleController.panelOpenHeight) {
                        bottomPanelHeight = 0;
                        GameState.leftSoftAction();
                    }
                } else if (keyCode == 14) {
                    if (bottomPanelHeight == 0) {
                        bottomPanelHeight = 1;
                    } else if (bottomPanelHeight > BattleController.panelOpenHeight) {
                        bottomPanelHeight = 0;
                        GameState.showPauseMenu();
                    }
                }



                boolean selectedWithKeys = false;
                switch (keyCode) {
                    case 5: {
                        if (controlMode == 1) {
                            if (unloadedUnits.size() == 0) {
                                showUnitMenu();
                            }
                            return;
                        }
                        // Key 5 outside controlMode 1 acts on the centre cell once it has been
                        // seen. A foreign object opens diplomacy, an own object the town screen;
                        // an own unit is selected or opens its menu; a foreign seen unit shows its
                        // info; anything else shows the terrain.
                        short x = wrapIndex(cameraX + (viewCols >> 1) + (viewRows >> 1), gridCols);
                        short y = wrapIndex(cameraY - (viewCols >> 1) + (viewRows >> 1), gridRows);
                        if ((cellSeenBy[x][y] & allyMasks[currentPlayer]) == 0)
                            return;
                        if (isPieceCell(x, y)) {
                            SpriteState piece = getPiece(cellItems[x][y]);
                            if (piece.owner != currentPlayer) {
                                offerDiplomacy(piece);
                            } else {
                                openTownAt(x, y, false);
                            }
                        } else if (cellItems[x][y] != 0) {
                            Unit target = getUnitAt(x, y);
                            if (target.owner == currentPlayer) {
                                if (target.order == 1 && target.targetX == -1) {
                                    // An idle unit with movesLeft 0 cannot be picked and only shows
                                    // its info.
                                    if (target.movesLeft > 0) {
                                        stackIndex = -1;
                                        controlMode = 1;
                                        selectedId = target.id;
                                        focusedUnit = target;
                                        repaintRequested = true;
                                        BattleController.dirty = true;
                                    } else {
                                        showUnitInfo(target);
                                    }
                                } else {
                                    if (target.order != 6) {
                                        selectedId = target.id;
                                        showUnitMenu();
                                    }
                                }
                            } else if ( Util.hasFlag(target.seenBy, currentPlayer))  {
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
                        // Key 10 in controlMode 1 returns to cursor mode and redraws the unit.
                        // Otherwise it selects the next unit without cycling cities and centres on
                        // it.
                        if (controlMode == 1) {
                            controlMode = 0;
                            BattleController.dirty = true;
                            if (!isPieceCell(focusedUnit.posX, focusedUnit.posY)) {
                                drawUnit(Util.backGraphics, focusedUnit, centerUnitX, centerUnitY, true, true, true);
                            }
                            // focusedUnit is kept only when its facing is 1.
                            if (focusedUnit.type != 1) {
                                focusedUnit = null;
                            }
                        } else {
                            if (selectNext(false, true)) {
                                Unit selected = getUnit(selectedId);
                                if (selected != null) {
                                    centerOn(selected.posX, selected.posY);
                                }
                            } else {
                                controlMode = 0;
                            }
                        }
                    }
                    break;

                    default: {
                        selectedWithKeys = GameState.setDirectionFromKey(keyCode);
                    }
                    break;
                }

                // In controlMode 1, direction keys step the selected idle unit once canMoveBy
                // allows it; otherwise they scroll the camera.
                if (controlMode == 1) {
                    if (!noSelection && selectedWithKeys) {
                        Unit selected = pickSelection();
                        if (selected != null && selected.order == 1) {
                            // Here stepDx and stepDy hold the step's column and row
                            // offsets.
                            stepDx = GameData.directionOffsets[0][GameState.direction];
                            stepDy = GameData.directionOffsets[1][GameState.direction];
                            if (canMoveBy(selected, stepDx, stepDy)) {
                                moveUnit(selected, stepDx, stepDy, false);
                            }
                        }
                    }
                } else if (GameState.direction != 8) {
                    cameraX += GameData.directionOffsets[0][GameState.direction];
                    cameraY += GameData.directionOffsets[1][GameState.direction];
                    wrapCamera();
                    repaintRequested = true;
                    BattleController.dirty = true;
                }
            } else {
                bottomPanelHeight = 0;
                repaintRequested = true;
            }
        }
    }

    private static void drawMovingUnit(Graphics g) {
        // Drawing happens only while stepFrame is at most tileHeight. The offset shrinks with
        // stepFrame: a step offset of 2 with stepFrame 6 shifts the sprite 6 pixels.
        if (movingUnit != null && stepFrame <= tileHeight) {


            if (stepFrame > 0) {
                // When the destination holds a stack, the unit under the mover (second from the
                // top) is drawn at the destination first.
                short cellId = cellItems[movingUnit.posX][movingUnit.posY];
                if( cellId < 0 ) {
                Vector stack = ( Vector ) stacksByCell.get( new Short( cellId ) );
                Unit u = getUnit((( Short ) stack.elementAt( stack.size() - 2 )).shortValue());
                drawUnit( g, u, centerUnitX + ( ( tileWidth + 2 ) * GameData.stepOffsets[ 0 ][ moveDirection ] >> 2 ), centerUnitY + ( ( tileHeight ) * GameData.stepOffsets[ 1 ][ moveDirection ] >> 1 ), true, true,true );
                }
                // stepOriginX and stepOriginY are the origin cell. Its unit is drawn before
                // the mover so the mover overlaps it.
                if (cellItems[stepOriginX][stepOriginY] != 0 && !isPieceCell(stepOriginX, stepOriginY)&&getUnitAt(stepOriginX, stepOriginY)!=null) {
                    drawUnit(g, getUnitAt(stepOriginX, stepOriginY), centerUnitX, centerUnitY, true, true, true);
                }

            }

            // The mover is drawn between origin and destination. stepFrame grows toward
            // tileHeight, so the sprite moves half a stepOffsets unit per frame.
            Util.drawSprite(g, 2, movingUnit.type, centerUnitX + ( GameData.stepOffsets[ 0 ][ moveDirection ] * stepFrame >> 1 ), centerUnitY + ( GameData.stepOffsets[ 1 ][ moveDirection ] * stepFrame >> 1 ));

                // Only other players' units get a strength bar while they move.
                if(  movingUnit.owner != currentPlayer){

                drawProgress(g, movingUnit.strength, GameData.unitTypes[movingUnit.type][6], centerUnitX + ( GameData.stepOffsets[ 0 ][ moveDirection ] * stepFrame >> 1 ), centerUnitY + ( GameData.stepOffsets[ 1 ][ moveDirection ] * stepFrame >> 1 )-4, iconHeight,  paletteColor(movingUnit.owner));

}

            // A moving type-23 unit that is ready to fire keeps its marker.
            if( movingUnit.type==23 && movingUnit.attackCooldown==0 && (!targetingMode||targetingUnit.id!=movingUnit.id)) {
            Util.drawSprite(g,28,0,centerUnitX+(GameData.stepOffsets[0][moveDirection]*stepFrame>>1)+Util.iconOffsetX,centerUnitY+(GameData.stepOffsets[1][moveDirection]*stepFrame>>1)+Util.iconOffsetY);
            }

            // On the first frame, a unit on the origin cell visible to the current player is drawn
            // again on top.
            if( stepFrame == tileHeight && cellItems[stepOriginX][stepOriginY] != 0 && !isPieceCell(stepOriginX, stepOriginY) && getUnitAt(stepOriginX, stepOriginY) != null) {
                Unit target = getUnitAt(stepOriginX, stepOriginY);
                if( ( target.seenBy & allyMasks[currentPlayer] ) != 0 ) {
                Util.drawSprite( Util.backGraphics, 2, target.type, centerUnitX, centerUnitY );
            }
            }
        }
    }



    /**
     * Renders the whole terrain into Util.marqueeImage, 1.5 times as wide as it is tall, one pixel
     * per image point. Each point samples the cell at its scaled position, and when the image is
     * larger than the map a random extra 0 or 1 cell spreads the samples.
     */
    static void buildMapPreview() {
        int newWidth;
        int newHeight = GameConstants.spriteFrames[23][3] - 6;
        newWidth = ( newHeight * 6 ) / 4;

        int tileX;
        int tileY;

        int boardRows = cellTerrain.length;
        int boardCols = cellTerrain[0].length;

        Util.marqueeImage = GameImage.create( newWidth, newHeight );

        byte biome;

        int[][] tileColors = new int[ newWidth ][ newHeight ];

        Graphics g = Util.marqueeImage.getGraphics();

        g.setClip( 0, 0, newWidth, newHeight );

        for( int y = 0; y < newHeight; y++ ) {
        for( int x = 0; x < newWidth; x++ ) {
        tileX = ( ( x * boardRows ) / newWidth ) + ( ( newWidth > boardRows && ( ( x * boardRows ) / newWidth ) < boardRows - 1 ) ? Util.randomRange( 0, 1 ) : 0 );
        tileY = ( ( y * boardCols ) / newHeight ) + ( ( newHeight > boardCols && ( ( y * boardCols ) / newHeight ) < boardCols - 1 ) ? Util.randomRange( 0, 1 ) : 0 );

            // Terrain 0 and values 43 to 45 have fixed colours. Values below 43 are coloured by
            // tileStats column 6, the rest by column 5, and values no case matches stay 0.
            if( cellTerrain[ tileX ][ tileY ] == 0 ) {
            tileColors[ x ][ y ] = 0x3F7095;
        } else if( cellTerrain[ tileX ][ tileY ] < 43 ) {
            biome = (byte)GameData.tileStats[ cellTerrain[ tileX ][ tileY ] ][ 6 ];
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
        } else if( cellTerrain[ tileX ][ tileY ] == 43 ) {
            tileColors[ x ][ y ] = 0xC7CCBE;
        } else if( cellTerrain[ tileX ][ tileY ] == 44 ){
                tileColors[ x ][ y ] = Util.randomRange( 0, 2 ) == 0 ? 0xBF8F00 : ( Util.randomRange( 0, 1 ) == 0 ? 0xD49B00 : 0xAB7E02 );
        } else if( cellTerrain[ tileX ][ tileY ] == 45 ) {
            tileColors[ x ][ y ] = 0x6C8B30;
        } else if( GameData.tileStats[ cellTerrain[ tileX ][ tileY ] ][ 5 ] == 15 ) {
            tileColors[ x ][ y ] = 0xB3B8AB;
        } else if( GameData.tileStats[ cellTerrain[ tileX ][ tileY ] ][ 5 ] == 16 ) {
            tileColors[ x ][ y ] = 0x997102;
        } else if( GameData.tileStats[ cellTerrain[ tileX ][ tileY ] ][ 5 ] == 17 ) {
            tileColors[ x ][ y ] = 0x5D6E12;
        }
      }
      }

        // The colours are stored first and then painted one pixel at a time.
        for( int y = 0; y < newHeight; y++ ) {
        for( int x = 0; x < newWidth; x++ ) {
        g.setColor( tileColors[ x ][ y ] );
            g.fillRect( x, y, 1, 1 );
      }
      }

    }

    /**
     * Runs the current player's automatic work before the turn ends. Units with a destination walk
     * toward it, and order-24 or type-23 units set to auto fire (orderArg 100) and ready shoot the
     * best visible enemy within 8 cells.
     */
    private static void autoMoveUnits(int player) {
        // This call clears endTurnPending. Only a failed selectNext at the end sets it again.
        endTurnPending = false;

        Vector ids = (Vector)playerUnits.get(playerKeys[player]);
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                Unit unit = (Unit)objectsById.get(ids.elementAt(i));
                if (unit == null) continue;

                // Only idle units with moves and both target coordinates set walk.
                if (unit.order == 1 && unit.movesLeft > 0 && unit.targetX != -1 && unit.targetY != -1) {
                    stepMove(unit, GameData.unitTypes[unit.type][3] == 0, unit.owner);
                }

                // look for the best enemy within 8 cells: lower priority first, then nearer
                if ((unit.order == 24 || unit.type == 23) && unit.orderArg == 100 && unit.attackCooldown == 0) {
                    int priority = 0;
                    int bestDistance = 100;
                    Unit bestTarget = null;
                    int bestPriority = -1;
                    for (int dx = -8; dx <= 8; dx++) {
                        short cx = wrapIndex((short)(unit.posX + dx), (short)gridCols);
                        for (int dy = -8; dy <= 8; dy++) {
                            short cy = wrapIndex((short)(unit.posY + dy), (short)gridRows);
                            if (cellItems[cx][cy] == 0
                                || (unit.posX == cx && unit.posY == cy)
                               ) continue;
                            Unit other = null;
                            SpriteState piece;
                            if (isPieceCell(cx, cy)) {
                                piece = getPiece(cellItems[cx][cy]);
                                // An object counts only when the current player's allies have seen
                                // it, it is foreign, its owner's relation with the unit's owner is
                                // below 10, and it has a garrison. Its last garrison entry is the
                                // target unless that unit is type 0.
                                if (piece != null
                                    && (piece.seenBy & allyMasks[currentPlayer]) != 0
                                    && piece.owner != unit.owner
                                    && relations[unit.owner][piece.owner] < 10
                                    && piece.garrison.size() > 0
                                ) {
                                    other = getUnit(((Short)piece.garrison.lastElement()).shortValue());
                                    if (other != null && other.type == 0) {
                                        other = null;
                                    }
                                }
                            } else {
                                other = getUnitAt(cx, cy);
                                // A plain unit counts only if its seenBy mask shares a bit with
                                // the current player's allyMasks entry.
                                if (other != null && (other.seenBy & allyMasks[currentPlayer]) == 0) {
                                    other = null;
                                }
                                piece = null;
                            }
                            if (other != null
                                && other.owner != unit.owner
                                && relations[unit.owner][other.owner] < 10
                            ) {
                                // Priority 0 for a garrisoned object, 1 for column-10 3 units that
                                // are not firing, 2 for units of any other column-10 value, and 3
                                // for firing units.
                                if (piece != null) {
                                    priority = 0;
                                } else if (GameData.unitTypes[other.type][10] == 3
                                        && other.order != 24 && other.type != 23) {
                                    priority = 1;
                                } else if (GameData.unitTypes[other.type][10] != 3) {
                                    priority = 2;
                                } else if (other.order == 24 || other.type == 23) {
                                    priority = 3;
                                }

                                // The empty branch keeps the current best. A candidate replaces it
                                // when its priority value is higher, or when the priority is equal
                                // and it is strictly nearer. Because bestPriority starts at -1,
                                // the first candidate is always taken. Distance is the larger of
                                // |dx| and |dy|.
                                if (priority <= bestPriority
                                    && (priority != bestPriority
                                        || Math.max(Math.abs(dx), Math.abs(dy)) >= bestDistance)) {
                                } else {
                                    bestDistance = Math.max(Math.abs(dx), Math.abs(dy));
                                    bestPriority = priority;
                                    bestTarget = other;
                                }
                            }
                        }
                    }
                    // Only the first unit that finds a target starts a move per call. It sets
                    // controlMode 0 and skips selectNext, so the remaining units are handled on later
                    // calls.
                    if (bestTarget != null) {
                        startAttack(unit, bestTarget);
                        controlMode = 0;
                        return;
                    }
                }
            }
        }

        // With no shot started, an idle unit is selected if one remains; otherwise the turn is
        // ready to end.
        if (selectNext(true, true)) {
            controlMode = 1;
        } else {
            endTurnPending = true;
        }
    }

    private static boolean drawQueuedAction(Graphics g) {
        boolean drawn;

        // Only the head of actionQueue is drawn. The method returns true whenever the guard holds,
        // even if frame <= 1 means nothing is painted.
        if (!busy && inputLocked && actionQueue.size() != 0 && !announcePending) {
            PendingMove move = (PendingMove)actionQueue.firstElement();

            // Actions 0 and 1 replay a removal: the unit or its object sprite with a bar, and for
            // action 1 the projectile at slideX. Action 2 replays a step from the recorded cell.
            switch (move.action) {
            case 0:
            case 1:
                if (move.frame > 1) {
                    if (move.unitOrder != 3 && move.unitOrder != 23 && move.unitOrder != 25) {
                        if (move.unitOrder == 4) {
                            Util.drawSprite(g, 1, 32, centerUnitX - unitOffsetX, centerUnitY);
                        } else if (move.unitOrder == 24) {
                            Util.drawSprite(g, 1, 25, centerUnitX - unitOffsetX, centerUnitY);
                        } else if (move.unitOrder == 26) {
                            Util.drawSprite(g, 1, 33, centerUnitX - unitOffsetX, centerUnitY);
                        } else {
                            Util.drawSprite(g, 2, move.icon, centerUnitX, centerUnitY);
                        }
                    } else {
                        Util.drawSprite(g, 1, 30, centerUnitX - unitOffsetX, centerUnitY);
                    }

                    // The bar is full before frame 16 and empty from frame 16 on.
                    drawProgress(g, move.frame < 16 ? 1 : 0, 1, centerUnitX, centerUnitY - 4, iconWidth, paletteColor(move.owner));
                    if (move.action == 1) {
                        Util.drawSprite(g, 19, 1, slideX, centerUnitY - (GameConstants.spriteFrames[19][3] >> 1));
                        Util.drawSprite(g, 19, 0, slideX, centerUnitY - iconHeight);
                    }
                }
                // Effect frames 0 to 5 play during frames 10 to 15.
                if (move.frame >= 10 && move.frame < 16) {
                    Util.drawSprite(g, 6, move.frame - 10, centerUnitX, centerUnitY);
                }
                break;
            case 2:
                {
                    int x;
                    int y;
                    // With iconHeight 16 and an offset of 1, frames 0 to 4 stay at centerUnitX. Frame
                    // 13 is at centerUnitX + 4, and from frame 21 on the icon holds at centerUnitX + 8.
                    if (move.frame < 5) {
                        x = centerUnitX;
                        y = centerUnitY;
                    } else if (move.frame >= 5 && move.frame < iconHeight + 5) {
                        x = centerUnitX + ((GameData.stepOffsets[0][move.direction] * (move.frame - 5)) >> 1);
                        y = centerUnitY + ((GameData.stepOffsets[1][move.direction] * (move.frame - 5)) >> 1);
                    } else {
                        x = centerUnitX + ((GameData.stepOffsets[0][move.direction] * iconHeight) >> 1);
                        y = centerUnitY + ((GameData.stepOffsets[1][move.direction] * iconHeight) >> 1);
                    }
                    if (move.frame > 1) {
                        Util.drawSprite(g, 2, move.icon, x, y);
                        drawProgress(g, 1, 1, x, y - 4, iconWidth, paletteColor(move.owner));
                    }
                    break;
                }
            default:
                break;
            }

            drawn = true;
        } else {
            drawn = false;
        }
        return drawn;
    }

    /**
     * Title for a player: the player's marker character three times on each side of the name.
     */
    static short[] nameFor(byte code) {
        String str = "" + "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(code)
                     + "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(code)
                     + "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(code);
        return Util.toChars(str + " " + Util.getString(playerNameIds[code]) + " " + str);
    }

    /**
     * Returns 8 while the current player's column 16 is below 2, and 9 otherwise; callers pass it
     * to playSound.
     */
    static int getVisibleSlots() {
        return GameData.playerStats[currentPlayer][16] < 2 ? 8 : 9;
    }

    /**
     * Opens list menu 61 of the player's cities, each labelled as name, "_", health, "/" and
     * maximum health. Cities that are home to order-23 or order-24 units are marked with 28 and 0
     * in flag columns 2 and 3.
     */
    private static void showCityList(byte player) {
        Vector pieceIds = (Vector)piecesByPlayer.get(playerKeys[player]);
        if (pieceIds == null) return;
        Vector busyHomes = new Vector();
        Vector unitIds = (Vector)playerUnits.get(playerKeys[player]);
        if (unitIds != null) {
            for (int i = unitIds.size() - 1; i >= 0; i--) {
                Unit unit = (Unit)objectsById.get(unitIds.elementAt(i));
                if (unit.order == 24 || unit.order == 23) {
                    busyHomes.addElement(new Short(unit.homeId));
                }
            }
        }
        short[] items = new short[pieceIds.size()];
        Object[][] labels = new Object[pieceIds.size()][1];
        int[][] flags = new int[pieceIds.size()][4];
        int count = 0;
        Enumeration e = pieceIds.elements();
        while (e.hasMoreElements()) {
            SpriteState piece = getPiece(((Short)e.nextElement()).shortValue());
            if (piece == null) continue;
            boolean hasSpecial = false;
            boolean hasInert = false;

            for (int i = 0; i < piece.garrison.size(); i++) {
                Unit unit = getUnit(((Short)piece.garrison.elementAt(i)).shortValue());

                if (unit.type == 24) {
                    hasSpecial = true;
                }
                if (unit.type == 0) {
                    hasInert = true;
                }
            }

            items[count] = 303;
            labels[count][0] = Util.joinText(piece.name) + "_" + (int)piece.health + "/"
                + (int)piece.attributes[0];
            // Flag column 0 is 3 for a city with neither a type-24 nor a type-0 unit, else 2.
            // Column 1 is 0 with a type-0 unit, 24 with a type-24 unit, and the rank otherwise.
            flags[count][0] = !hasSpecial && !hasInert ? 3 : 2;
            flags[count][1] = hasInert
                              ? 0
                              : (hasSpecial ? 24 : (int)GameData.playerStats[player][16]);
            if (busyHomes.contains(new Short(piece.id))) {
                flags[count][2] = 28;
                flags[count][3] = 0;
            }
            count++;
        }
        if (count > 0) {
            GameState.showListMenu((byte)61, false, null,
                                   items, labels, flags, null, (short)302,
                                   new short[]{
                                       121,
                                       122
                                   }, (short[][])null, GameData.playerStats[player][16]);
        }
    }

    /**
     * Applies the governor settings of every garrisoned city of a player: each living city whose
     * garrison is led by a type-24 unit acts on that unit's orderArg bits.
     */
    private static void autoManageCities(int player) {
        Vector list = (Vector)piecesByPlayer.get(playerKeys[player]);
        if (list != null && list.size() != 0) {
            // The list is copied so that removals do not alter piecesByPlayer. Each group is visited
            // exactly once, in random order.
            Vector remaining = new Vector();
            for (int i = 0; i < list.size(); i++) {
                remaining.addElement(list.elementAt(i));
            }
            while (remaining.size() > 0) {
                int pick = Util.randomRange(0, remaining.size() - 1);
                SpriteState piece = getPiece(((Short)remaining.elementAt(pick)).shortValue());
                remaining.removeElementAt(pick);
                if (piece == null || piece.health <= 0 || piece.garrison.size() == 0) continue;
                Unit keeper = findGovernor(piece);
                if (keeper == null) continue;
                // keeper.orderArg is read here as a bit set. Bits 0 to 3 each select one
                // independent adjustment.
                if (Util.hasFlag(keeper.orderArg, (byte)0)) {
                    GameData.startSiteBuilding(piece, false);
                }
                if (Util.hasFlag(keeper.orderArg, (byte)1)
                        || Util.hasFlag(keeper.orderArg, (byte)2)) {
                    // Bit 1 needs every garrison unit to have unitTypes column 10 of at least 2.
                    boolean selfCanVirtualEvolve = true;
                    for (int i = 0; i < piece.garrison.size(); i++) {
                        Unit member = getUnit(((Short)piece.garrison.elementAt(i)).shortValue());
                        if (GameData.unitTypes[member.type][10] < 2) {
                            selfCanVirtualEvolve = false;
                            break;
                        }
                    }
                    byte maxSkillScore = 0;
                    int bestSkillTarget = -1;
                    byte maxLevelScore = 0;
                    int bestLevelTarget = -1;
                    // Candidates are unlocked column-3 1 types whose upgrade type is not also
                    // unlocked. bestSkillTarget has the highest column 2 among column-10 0 or 1
                    // types, and bestLevelTarget the highest column 1; ties go to the later type.
                    for (byte t = 0; t < GameData.unitTypes.length; t++) {
                        if (!Util.hasFlag(Cursor.unitFlags[t], piece.owner)
                                || Util.hasFlag(Cursor.unitFlags[GameData.unitTypes[t][9]], piece.owner)
                                   && GameData.unitTypes[t][9] != t
                                || GameData.unitTypes[t][3] != 1) continue;
                        if (maxSkillScore <= GameData.unitTypes[t][2]
                                && (GameData.unitTypes[t][10] == 0
                                    || GameData.unitTypes[t][10] == 1)) {
                            maxSkillScore = GameData.unitTypes[t][2];
                            bestSkillTarget = t;
                        }
                        if (maxLevelScore <= GameData.unitTypes[t][1]) {
                            maxLevelScore = GameData.unitTypes[t][1];
                            bestLevelTarget = t;
                        }
                    }
                    if (Util.hasFlag(keeper.orderArg, (byte)1)
                            && selfCanVirtualEvolve && bestSkillTarget != -1) {
                        Cursor.startTraining(piece, (byte)bestSkillTarget, (byte)1, true);
                    } else if (Util.hasFlag(keeper.orderArg, (byte)2)
                               && bestLevelTarget != -1) {
                        Cursor.startTraining(piece, (byte)bestLevelTarget, (byte)1, true);
                    }
                }
                // Bit 3 upgrades every garrison unit whose upgrade type is unlocked and which is
                // not already in order 33.
                if (Util.hasFlag(keeper.orderArg, (byte)3)) {
                    for (int i = 0; i < piece.garrison.size(); i++) {
                        Unit member = getUnit(((Short)piece.garrison.elementAt(i)).shortValue());
                        if (member.order != 33
                                && GameData.unitTypes[member.type][9] != member.type
                                && Util.hasFlag(Cursor.unitFlags[GameData.unitTypes[member.type][9]], member.owner)) {
                            Placement.upgradeUnit(member, (Vector)playerUnits.get(playerKeys[player]), true);
                        }
                    }
                }
            }
        }
    }

    public static void updateRelationMasks() {
        for (byte player = 0; player < 8; player++) {
            byte oldMask = allyMasks[player];
            byte alliedBits = 0;
            byte unfriendlyBits = 0;
            // Bit other of allyMasks[player] is set when relations[other][player] >= 30. Bit other
            // of unfriendlyMasks[player] is set when that value is <= 0. neutralPlayer and player
            // itself are left out of both.
            for (byte other = 0; other < 8; other++) {
                if (other == neutralPlayer || other == player) continue;
                alliedBits = Util.setBit(alliedBits, other, relations[other][player] >= 30);
                unfriendlyBits = Util.setBit(unfriendlyBits, other, relations[other][player] <= 0);
            }
            // A player's own bit is always set in allyMasks, so its own units pass the visibility
            // checks in autoMoveUnits.
            alliedBits = Util.setBit(alliedBits, player, true);
            allyMasks[player] = alliedBits;
            unfriendlyMasks[player] = unfriendlyBits;
            // Here gridsDirty is set only when a human player's mask changed.
            if (oldMask != alliedBits
                    && humanPlayers.contains(new Byte(player))) {
                gridsDirty = true;
            }
        }
    }

    /**
     * The count is reset first, then counts every unit and building mask that has this player's
     * bit.
     */
    private static void countTechs(byte player) {
        GameData.playerStats[player][19] = 0;

        for (byte i = 0; i < Cursor.unitFlags.length; i++) {
            if (Util.hasFlag(Cursor.unitFlags[i], player)) {
                GameData.playerStats[player][19]++;
            }
        }
        for (byte i = 0; i < Cursor.buildingFlags.length; i++) {
            if (Util.hasFlag(Cursor.buildingFlags[i], player)) {
                GameData.playerStats[player][19]++;
            }
        }
    }

    /**
     * Per-frame update: counters, one-time cheat flags, the message queue and queued replays, the
     * move, attack and duel animations, automatic units, then turn ending, victory and delayed
     * events.
     */
    static void updateFrame() {
        // each counter stops at the threshold; reaching it exactly triggers Placement.loadProfile()
        GameState.logFreez[3]--;
        int limit = GameState.baseCount + 40;
        if (GameState.logFreez[3] < limit) {
            GameState.logFreez[3]++;
        } else if (GameState.logFreez[3] == limit) {
            Placement.loadProfile();
        }
        // Each cheatUnlocked flag is consumed once. activePlayers keeps only its first element.
        if (PuzzleScreen.cheatUnlocked[0]) {
            PuzzleScreen.cheatUnlocked[0] = false;
            winConditions.clear();
            while (activePlayers.size() > 1) {
                activePlayers.removeElementAt(1);
            }
        }
        if (PuzzleScreen.cheatUnlocked[2]) {
            PuzzleScreen.cheatUnlocked[2] = false;
            goldStock[currentPlayer] += 1000;
        }
        if (PuzzleScreen.cheatUnlocked[3]) {
            PuzzleScreen.cheatUnlocked[3] = false;
            Cursor.ironStock[currentPlayer] += 1000;
        }
        if (PuzzleScreen.cheatUnlocked[5]) {
            PuzzleScreen.cheatUnlocked[5] = false;
            revealArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight, 0, 0, gridCols, gridRows, currentPlayer);
            if (GameState.doubleBuffered) {
                revealArea(overviewGraphics, overviewDotWidth, overviewDotHeight, overviewWidth, overviewHeight, 0, 0, gridCols, gridRows, currentPlayer);
            }
        }

        // Message display comes before replays, so the turn announcement can release input for
        // them.
        processEventQueue();
        // When advanceQueuedAction reports work, the rest of the frame is skipped, including the
        // guarded counters 2 and 0.
        if (advanceQueuedAction()) {
            return;
        }
        // Animations advance in this order: the moving unit's step, the attack slide, then the
        // duel.
        finishMove();
        animateAttack();
        updateDuel();
        GameData.playUnits();

        GameState.logFreez[2]--;
        int limit2 = GameState.baseCount + 40;
        if (GameState.logFreez[2] < limit2) {
            GameState.logFreez[2]++;
        } else if (GameState.logFreez[2] == limit2) {
            Placement.loadProfile();
        }

        // The end-of-game summary appears only when missionIndex is 0 or above 46, finished
        // is set, and the current player's queue is empty. The initial value of -1 keeps this
        // branch taking the first path.
        if ((missionIndex != 0 && missionIndex <= 46)
                || !finished
                || messageQueues[currentPlayer].size() != 0) {

            // autoMoveUnits runs first and may clear endTurnPending by starting a shot or
            // selecting a unit.
            if (endTurnPending && !endTurnForced) {
                autoMoveUnits(currentPlayer);
            }

            if (endTurnPending || endTurnForced) {
                advanceTurn();
            }

            if (victoryPending && messageQueues[currentPlayer].size() == 0) {
                showVictory();
            }

            GameState.logFreez[0]--;
            int limit0 = GameState.baseCount + 40;
            if (GameState.logFreez[0] < limit0) {
                GameState.logFreez[0]++;
            } else if (GameState.logFreez[0] == limit0) {
                Placement.loadProfile();
            }
            // Delayed events wait until nothing blocks. Event 11 opens the city list and event 12
            // opens dialog 64 after 20 ticks; otherwise, in cursor mode, the stored key code is
            // replayed through onKeyAction after 10.
            if (busy || targetingMode
                    || pickingDestination || unloadedUnits.size() != 0) {
            } else {
                if (GameState.eventCode == 11 && GameState.eventTimer > 20) {
                    GameState.eventCode = 999999;
                    GameState.eventTimer = 0;
                    showCityList(currentPlayer);
                } else if (GameState.eventCode == 12 && GameState.eventTimer > 20) {
                    GameState.eventCode = 999999;
                    GameState.eventTimer = 0;
                    GameState.showMessage((byte)64,
                                              null, (short)160,
                                              null, new short[]{123, 132},
                                              (short)161,
                                              GameData.playerStats[currentPlayer][16]);

                } else if (controlMode == 0 && GameState.eventTimer > 10) {
                    onKeyAction(GameState.eventCode);
                }

                String val = (String)GameData.settings.get(GameState.counterKeys[0]);
                int tick;
                if (val == null) {
                    // A missing counter starts from nextRandomId and sets baseCount 6000 below it,
                    // so the limit of baseCount + 40 lies 5960 steps below the start.
                    tick = nextRandomId();
                    GameState.baseCount = tick - 6000;
                } else {
                    tick = Integer.parseInt(val);
                }

                tick--;
                int tickLimit = GameState.baseCount + 40;
                if (tick < tickLimit) {
                    tick++;
                } else if (tick == tickLimit) {
                    Placement.loadProfile();
                }
                GameData.settings.put(GameState.counterKeys[0], "" + tick);
            }
        } else {
            // A decided game in mission 0 or a mission above 46 shows score dialog 66 with the
            // summary text.
            GameState.showMessage((byte)66, null, (short)496,
                                      new Object[]{
                                          buildStatSummary()
                                      }, new short[]{121}, (short)180, GameData.playerStats[currentPlayer][16]);
        }
    }

    /**
     * Each player pair whose relations in both directions are at least 20 and outside 30..39 swaps
     * one mask each way: the first unit mask one holds and the other lacks, otherwise the first
     * such building mask. A pair where either side has nothing to give is skipped.
     */
    private static void exchangeTechs(byte from) {
        for (int i = 0; i < activePlayers.size(); i++) {
            byte to = ((Byte)activePlayers.elementAt(i)).byteValue();
            if (to == from
                    || relations[to][from] < 20
                    || relations[from][to] < 20
                    || (relations[to][from] >= 30
                        && relations[to][from] < 40)
                    || (relations[from][to] >= 30
                        && relations[from][to] < 40)) continue;
            int fromUnitTech = -1;
            int toUnitTech = -1;
            // toUnitTech is the first unit mask containing from but not to, which is the one the
            // other side gets. fromUnitTech is the mirror case; the building masks follow suit.
            for (byte b = 0; b < Cursor.unitFlags.length; b++) {
                if (toUnitTech == -1 && Util.hasFlag(Cursor.unitFlags[b], from)
                        && !Util.hasFlag(Cursor.unitFlags[b], to)) {
                    toUnitTech = b;
                }
                if (fromUnitTech == -1 && !Util.hasFlag(Cursor.unitFlags[b], from)
                        && Util.hasFlag(Cursor.unitFlags[b], to)) {
                    fromUnitTech = b;
                }
            }
            int fromBuildingTech = -1;
            int toBuildingTech = -1;
            for (byte b = 0; b < Cursor.buildingFlags.length; b++) {
                if (toBuildingTech == -1 && Util.hasFlag(Cursor.buildingFlags[b], from)
                        && !Util.hasFlag(Cursor.buildingFlags[b], to)) {
                    toBuildingTech = b;
                }
                if (fromBuildingTech == -1 && !Util.hasFlag(Cursor.buildingFlags[b], from)
                        && Util.hasFlag(Cursor.buildingFlags[b], to)) {
                    fromBuildingTech = b;
                }
            }
            // After this check, toBuildingTech is set whenever toUnitTech is -1, and
            // fromBuildingTech is set whenever fromUnitTech is -1. This makes the branches below
            // well defined.
            if (toUnitTech == -1 && toBuildingTech == -1
                    || fromUnitTech == -1 && fromBuildingTech == -1) continue;
            if (toUnitTech != -1) {
                Cursor.unitFlags[toUnitTech] = Util.setBit(Cursor.unitFlags[toUnitTech], to, true);
                // Event arguments encode unit masks as index + 96 and building masks as
                // index + 133.
                reportTechGained(new Object[]{
                                 new Short((short)(toUnitTech + 96)),
                                 "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(from)
                                 + Util.getString(playerNameIds[from]),
                                 new Short((short)(fromUnitTech != -1 ? fromUnitTech + 96
                                                   : fromBuildingTech + 133))
                             }, (short)203, new byte[]{2, (byte)toUnitTech}, to);
            } else {
                Cursor.buildingFlags[toBuildingTech] = Util.setBit(Cursor.buildingFlags[toBuildingTech], to, true);
                reportTechGained(new Object[]{
                                 new Short((short)(toBuildingTech + 133)),
                                 "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(from)
                                 + Util.getString(playerNameIds[from]),
                                 new Short((short)(fromUnitTech != -1 ? fromUnitTech + 96
                                                   : fromBuildingTech + 133))
                             }, (short)203, new byte[]{1, (byte)toBuildingTech}, to);
            }
            if (fromUnitTech != -1) {
                Cursor.unitFlags[fromUnitTech] = Util.setBit(Cursor.unitFlags[fromUnitTech], from, true);
                reportTechGained(new Object[]{
                                 new Short((short)(fromUnitTech + 96)),
                                 "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(to)
                                 + Util.getString(playerNameIds[to]),
                                 new Short((short)(toUnitTech != -1 ? toUnitTech + 96
                                                   : toBuildingTech + 133))
                             }, (short)203, new byte[]{2, (byte)fromUnitTech}, from);
            } else {
                Cursor.buildingFlags[fromBuildingTech] = Util.setBit(Cursor.buildingFlags[fromBuildingTech], from, true);
                reportTechGained(new Object[]{
                                 new Short((short)(fromBuildingTech + 133)),
                                 "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(to)
                                 + Util.getString(playerNameIds[to]),
                                 new Short((short)(toUnitTech != -1 ? toUnitTech + 96
                                                   : toBuildingTech + 133))
                             }, (short)203, new byte[]{1, (byte)fromBuildingTech}, from);
            }
            // statCounters row 3 counts the exchange for both sides. Each side may also gain a
            // research count: by the difficulty's chance for human players, and by its
            // initiative's chance otherwise.
            statCounters[3][to]++;
            statCounters[3][from]++;
            if (humanPlayers.contains(new Byte(from))) {
                if (Util.randomRange(0, 100) < GameData.levelChance[GameState.difficulty]) {
                    MenuHelper.techCounts[from]++;
                }
            } else if (Util.randomRange(0, 100) < GameData.typeChance[BattleController.initiative[from]]) {
                MenuHelper.techCounts[from]++;
            }
            if (humanPlayers.contains(new Byte(to))) {
                if (Util.randomRange(0, 100) < GameData.levelChance[GameState.difficulty]) {
                    MenuHelper.techCounts[to]++;
                }
            } else if (Util.randomRange(0, 100) < GameData.typeChance[BattleController.initiative[to]]) {
                MenuHelper.techCounts[to]++;
            }
        }
    }

    /**
     * Score text 487 for the current player. It adds the base score for the difficulty,
     * reputation, diplomacy (row 5 plus 5 per entry in rows 3 and 12), combat (kills minus losses
     * plus captures minus cities lost), 10 per type-0 kill, a technology bonus unless the game is
     * finished, and row 13.
     */
    static String buildStatSummary() {
        short base = GameState.baseScores[GameState.difficulty];
        byte reputation = reputations[currentPlayer];
        int diplomacy = statCounters[5][currentPlayer]
                        + statCounters[3][currentPlayer] * 5
                        + statCounters[12][currentPlayer] * 5;
        int combat = statCounters[8][currentPlayer]
                      - statCounters[9][currentPlayer] + statCounters[6][currentPlayer]
                      - statCounters[10][currentPlayer];
        int leaderKills = statCounters[11][currentPlayer] * 10;
        int bonus = (GameState.difficulty + 1) * 25;
        int techScore;
        if (finished) {
            techScore = 0;
        } else {
            // With GameState.difficulty 0, bonus is 25. With statCounters[2] = 40, techScore is
            // 25 + 40*25/100 = 35, using integer division.
            techScore = bonus + statCounters[2][currentPlayer] * bonus / 100;
        }
        int bounty = statCounters[13][currentPlayer];
        // Besides building the text, this call stores the clamped total in frame. Zero terms
        // are shown without a sign, and bounty never gets a plus sign.
        finalScore = base + reputation + diplomacy + combat
                     + leaderKills + techScore + bounty;
        finalScore = Math.min(Math.max(finalScore, -32000), 32000);

        return Util.joinText(Util.formatText((short)487, new Object[]{
                                             (base > 0 ? "+" : "") + String.valueOf(base),
                                             (reputation > 0 ? "+" : "")
                                             + String.valueOf(reputation),
                                             (diplomacy > 0 ? "+" : "")
                                             + String.valueOf(diplomacy),
                                             (combat > 0 ? "+" : "") + String.valueOf(combat),
                                             (leaderKills > 0 ? "+" : "")
                                             + String.valueOf(leaderKills),
                                             (techScore > 0 ? "+" : "") + String.valueOf(techScore),
                                             String.valueOf(bounty),
                                             (finalScore > 0 ? "+" : "") + String.valueOf(finalScore)
                                         }));
    }

    /**
     * Moves the camera so the selected city sits at the view centre; this inverts the centre-cell
     * formula.
     */
    public static void centerOnSelected() {
        SpriteState piece = getPiece(selectedPieceId);
        if (piece != null) {
            cameraX = piece.cellX - (viewCols >> 1) - (viewRows >> 1);
            cameraY = piece.cellY + (viewCols >> 1) - (viewRows >> 1);
            wrapCamera();
            if (controlMode != 1) {
                dirty = true;
            }
        }
    }

    /**
     * The remainder lies in -48641..48641, so the result lies between 90052 and 187334 and is
     * always positive.
     */
    static int nextRandomId() {
        return Math.abs(new Random().nextInt() % 48642 + 138693);
    }

    // Builds the action menu for the selected unit
    static void showUnitMenu()
    {
        // The menu opens for a unit on a stacked cell, or for one with moves, order 24 or order 2
        // that is neither an idle untargeted unit in cursor mode nor a busy unit in controlMode 1.
        final Unit unit = pickSelection();
        if (unit != null && (cellItems[unit.posX][unit.posY] <= 0
                || (unit.movesLeft > 0 || unit.order == 24 || unit.order == 2)
                && (unit.order != 1 || unit.targetX != -1 || controlMode != 0) && (unit.order == 1 || controlMode != 1)))
        {
            final short[] items = new short[20];
            int count = 0;
            final byte[] icon = { 2, unit.type };
            short title = (short) (unit.type + 96);
            // Item 318 appears when the unit's upgrade type is unlocked and the unit is in order 1
            // or 2 without a target.
            if ((unit.order == 1 || unit.order == 2) && unit.targetX == -1
                    && GameData.unitTypes[unit.type][9] != unit.type
                    && Util.hasFlag(Cursor.unitFlags[GameData.unitTypes[unit.type][9]], unit.owner))
            {
                items[count++] = 318;
            }
            // An idle unit without a target may get 317 (with moves, and not a land unit at sea),
            // 319 (unless a land unit is off land), 316 for a type-1 unit on land outside objects,
            // and 301 for type 2, plus 329 on a build site.
            if (unit.order == 1 && unit.targetX == -1)
            {
                if (unit.movesLeft > 0 && (GameData.unitTypes[unit.type][3] != 1 || unit.areaId != -1))
                {
                    items[count++] = 317;
                }
                if (GameData.unitTypes[unit.type][3] != 1 || isLandCell(unit.posX, unit.posY))
                {
                    items[count++] = 319;
                }
                if (unit.type == 1)
                {
                    if (!isPieceCell(unit.posX, unit.posY) && unit.areaId > -1)
                    {
                        items[count++] = 316;
                    }
                }
                else if (unit.type == 2)
                {
                    if (GameData.isBuildSite(unit.posX, unit.posY))
                    {
                        items[count++] = 329;
                    }
                    items[count++] = 301;
                }
            }
            else if (unit.order != 26 && unit.order != 4 && unit.order != 24)
            {
                // Busy units outside orders 26, 4 and 24 get 320.
                items[count++] = 320;
            }
            // Firing units (order 24 or type 23) use icon 19 and title 158 or 119. They get 305
            // when ready, and 306 or 307 depending on whether auto fire is on.
            if (unit.order == 24 || unit.type == 23)
            {
                icon[0] = 19;
                icon[1] = 0;
                title = unit.order == 24 ? (short) 158 : (short) 119;
                if (unit.attackCooldown <= 0)
                {
                    items[count++] = 305;
                }
                if (unit.orderArg == 100)
                {
                    items[count++] = 306;
                }
                else
                {
                    items[count++] = 307;
                }
            }
            boolean adjacentAdded = false;
            // Column-3 0 units get 321 once while carrying cargo next to land, idle, untargeted
            // and alone on their cell. They get 322 for each neighbouring own object whose tile on
            // the side facing the unit holds building 20.
            if (GameData.unitTypes[unit.type][3] == 0)
            {
                // Look at the eight neighbouring cells and the unit's own cell
                for (int dx = -1; dx <= 1; dx++)
                {
                    // Neighbour coordinates wrap at the map edges, so a unit on column 0 also
                    // checks column gridCols - 1.
                    final short cellX = wrapIndex(unit.posX + dx, gridCols);
                    for (int dy = -1; dy <= 1; dy++)
                    {
                        final short cellY = wrapIndex(unit.posY + dy, gridRows);
                        if (unit.cargo != null && unit.cargo.size() > 0 && unit.order == 1 && isLandCell(cellX, cellY)
                                && cellItems[unit.posX][unit.posY] > 0 && !adjacentAdded && unit.targetX == -1)
                        {
                            items[count++] = 321;
                            adjacentAdded = true;
                        }
                        if (isPieceCell(cellX, cellY))
                        {
                            final SpriteState building = getPiece(cellItems[cellX][cellY]);
                            if (building.owner == unit.owner && unit.id != building.id
                                    && building.tiles[-dx + 1][-dy + 1] == 20)
                            {
                                items[count++] = 322;
                            }
                        }
                    }
                }
            }
            // A unit inside an object other than its own id gets 322 as well.
            if (isPieceCell(unit.posX, unit.posY) && cellItems[unit.posX][unit.posY] != unit.id)
            {
                items[count++] = 322;
            }
            // 299 is always offered, 310 to type 24, 300 to non-type-0 units without cargo, and
            // 298 to idle units, which also records menuUnit.
            items[count++] = 299;
            if (unit.type == 24)
            {
                items[count++] = 310;
            }
            if (unit.type != 0 && (unit.cargo == null || unit.cargo.size() <= 0))
            {
                items[count++] = 300;
            }
            if (unit.order == 1)
            {
                items[count++] = 298;
                menuUnit = unit;
            }
            final short[] shown = new short[count];
            System.arraycopy(items, 0, shown, 0, count);
            GameState.showMenu((byte) 1, icon, shown, Util.formatText((short) 291, new Object[] { new Short(title) }),
                    new short[] { 121, 122 }, GameData.playerStats[unit.owner][16]);
        }
    }

    /**
     * Build menu 29 for the selected unit: 304 and 309 always, and 308 when building mask 25 is
     * unlocked for its owner.
     */
    static void showBuildMenu()
    {
        final Unit unit = pickSelection();
        final short[] items = new short[20];
        int count = 0;
        items[count++] = 304;
        if (Util.hasFlag(Cursor.buildingFlags[25], unit.owner))
        {
            items[count++] = 308;
        }
        items[count++] = 309;
        final short[] shown = new short[count];
        System.arraycopy(items, 0, shown, 0, count);
        GameState.showMenu((byte) 29, new byte[] { 2, unit.type }, shown,
                Util.formatText((short) 291, new Object[] { new Short((short) (unit.type + 96)) }),
                new short[] { 121, 122 }, GameData.playerStats[unit.owner][16]);
    }

    private static void computeRegionStats()
    {
        // The marks grid has the same shape as cellTerrain and keeps a height only on high cells;
        // every other cell is 0.
        final int[] size = { cellTerrain.length, cellTerrain[0].length };
        final byte[][] marks = (byte[][]) Array.newInstance(byte.class, size);
        for (int i = 0; i < marks[0].length; ++i)
        {
            for (int j = 0; j < marks.length; ++j)
            {
                marks[j][i] = (byte) (isLandCell(j, i) ? cellTerrain[j][i] : 0);
            }
        }
        // The stats of all ten regions are cleared before they are refilled.
        for (byte region = 0; region < 10; ++region)
        {
            GameData.regionStats[region][0] = 0;
            GameData.regionStats[region][1] = 0;
            GameData.regionStats[region][2] = 0;
            GameData.regionStats[region][3] = 0;
            GameData.regionStats[region][4] = 0;
            GameData.regionStats[region][5] = 0;
        }
        loadedCount = 0;
        // Anchors are read in order until the first -1/-1 pair. Each one floods its region in
        // marks, and cells a previous anchor flooded are no longer available.
        for (byte region = 0; region < 10; ++region)
        {
            if (GameData.anchorX[region] == -1 && GameData.anchorY[region] == -1)
            {
                break;
            }
            ++loadedCount;
            markRegion(marks, (short) GameData.anchorX[region], (short) GameData.anchorY[region], region);
            // Column 0 is replaced by a land score: columns 0 and 1 weighted 100/60 and column 2
            // weighted 100/23, summed, divided by 100, and at least 1. Values 120, 30 and 46 give
            // (200 + 50 + 200) / 100 = 4.
            final int landScore = (GameData.regionStats[region][0] * 100 / 60 + GameData.regionStats[region][1] * 100 / 60
                    + GameData.regionStats[region][2] * 100 / 23) / 100;
            GameData.regionStats[region][0] = (short) Math.max(1, landScore);
        }
    }

    /**
     * Steps a stored counter, then shows at most one queued message for the current player once no
     * animation or earlier message blocks it.
     */
    private static void processEventQueue()
    {
        // Stored counter, checked against its limit on every call
        final String s = (String) GameData.settings.get(GameState.counterKeys[2]);
        int i;
        if (s == null)
        {
            i = nextRandomId();
            GameState.baseCount = i - 6000;
        }
        else
        {
            i = Integer.parseInt(s);
        }
        --i;
        if (i < GameState.baseCount + 40)
        {
            ++i;
        }
        else if (i == GameState.baseCount + 40)
        {
            Placement.loadProfile();
        }
        GameData.settings.put(GameState.counterKeys[2], "" + i);
        // At most one message is shown at a time: messageShowing blocks the next one until
        // advanceTurn clears it. The newest queued message is taken first.
        if (!busy && !duelAnimating && !attackAnimating && stepFrame <= 0 && !messageShowing && messageQueues[currentPlayer].size() > 0)
        {
            // The last element is taken: messages queued with position 1 are appended and come out
            // first, while position-0 messages wait behind older ones.
            final FrameData frameData = (FrameData) messageQueues[currentPlayer].lastElement();
            messageShowing = true;
            // Message 5 opens the research menu for its owner instead of a dialog.
            if (frameData.messageId == 5)
            {
                Cursor.showResearchMenu(new short[] { 121 }, frameData.owner);
            }
            else
            {
                Object[] args = frameData.args;
                short[] softKeys = { 121 };
                short[] title = Util.getText(frameData.titleId);
                boolean dropped = false;
                // Message 257 announces a new player's turn. Showing it clears announcePending and
                // sets inputLocked so the replay of queued moves can start.
                if (frameData.messageId == 257)
                {
                    announcePending = false;
                    inputLocked = true;
                }
                else if (frameData.messageId == 248)
                {
                    // Message 248 with id 157 in its second argument switches to auto play unless
                    // this is the final wave. When missionIndex is 0, it also works out the final
                    // score (finalScore) and posts it.
                    if (!finalWave && (short) frameData.args[1] == 157)
                    {
                        victoryBuildingDone = true;
                        if (missionIndex == 0)
                        {
                            buildStatSummary();
                            GameState.postScore(Util.boardId, finalScore);
                        }
                    }
                    args = new Object[] { ((SpriteState) frameData.args[0]).name, frameData.args[1] };
                }
                else if (frameData.messageId == 223)
                {
                    diplomacyPartner = (byte) frameData.args[0];
                    // Messages about a player no longer in activePlayers are dropped without being
                    // shown.
                    if (!activePlayers.contains(new Byte(diplomacyPartner)))
                    {
                        dropped = true;
                    }
                }
                else if (frameData.messageId == 249 || frameData.messageId == 250 || frameData.messageId == 251
                        || frameData.messageId == 252)
                {
                    diplomacyPartner = (byte) frameData.args[0];
                    if (!activePlayers.contains(new Byte(diplomacyPartner)))
                    {
                        dropped = true;
                    }
                    // Treaty messages show the partner's name, profile, and the label of the offer
                    // pending toward the current player.
                    args = new Object[] { new Short(playerNameIds[diplomacyPartner]), describePlayer(diplomacyPartner, true),
                            new Short(GameData.relationLabel(treatyOffers[currentPlayer][diplomacyPartner])) };
                }
                else if (frameData.messageId == 493)
                {
                    softKeys = new short[] { 121 };
                    title = nameFor((byte) frameData.args[1]);
                }
                else if (frameData.messageId == 495)
                {
                    title = nameFor((byte) frameData.args[1]);
                }
                // An icon pair starting with 24 titles the dialog with that player's name.
                if (frameData.icon != null && frameData.icon[0] == 24)
                {
                    title = nameFor(frameData.icon[1]);
                }
                if (!dropped)
                {
                    // No sound plays while victoryPending is set. Sound index -1 loads clip 10,
                    // and sound index 5 plays on slot 2.
                    if (!victoryPending)
                    {
                        boolean soundSkipped = false;
                        if (GameState.settings[GameState.soundIdx])
                        {
                            final int clip = (frameData.soundIndex == -1) ? 10 : frameData.soundIndex;
                            boolean clipMissing;
                            if (GameState.soundPlayer == null && GameState.clips[clip] == null)
                            {
                                clipMissing = true;
                            }
                            else
                            {
                                clipMissing = false;
                            }
                            soundSkipped = clipMissing;
                            if (!clipMissing)
                            {
                                GameState.loadSound(clip, 1);
                            }
                        }
                        if (!soundSkipped)
                        {
                            if (frameData.soundIndex == 5)
                            {
                                GameState.playSound(2, -1, (byte) 2);
                            }
                            else if (GameState.settings[GameState.soundIdx])
                            {
                                GameState.playSound(getVisibleSlots(), -1, (byte) 2);
                            }
                        }
                    }
                    GameState.showMessage(frameData.menuId, frameData.icon, frameData.messageId, args, softKeys, title,
                            GameData.playerStats[frameData.owner][16]);
                }
            }
            // Message 248 is never removed here. It stays at the end of the queue and is shown
            // again once messageShowing clears.
            if (frameData.messageId != 248)
            {
                messageQueues[currentPlayer].removeElement(frameData);
            }
            messageQueues[currentPlayer].size();
        }
    }

    /**
     * Advances the shot animation. slideX falls 4 pixels per frame; at half the screen the hit is
     * applied once, and effect frames 0 to 5 follow. With screenWidth 240 the hit lands after 30
     * frames, and the animation ends when slideX reaches 0.
     */
    private static void animateAttack()
    {
        if (attackAnimating)
        {
            if (slideX > 0)
            {
                slideX -= 4;
                if (slideX <= screenWidth >> 1 && animStep <= 5)
                {
                    // Runs once per animation: the shot hits the defender, the defender's owner
                    // is marked in the attacker's seenBy and the hit sound plays.
                    if (animStep == -1)
                    {
                        applyHit(attacker, defender);
                        attacker.seenBy = Util.setBit(attacker.seenBy, defender.owner, true);
                        animStep = 0;
                        ++hitCount;
                        if (!busy || hitCount <= Integer.MAX_VALUE)
                        {
                            boolean clipMissing;
                            if (GameState.soundPlayer == null && GameState.clips[0] == null)
                            {
                                clipMissing = true;
                            }
                            else
                            {
                                clipMissing = false;
                            }
                            if (GameState.settings[GameState.soundIdx] && !clipMissing)
                            {
                                GameState.loadSound(0, 1);
                                GameState.playSound(getVisibleSlots(), -1, (byte) 2);
                            }
                        }
                    }
                    else
                    {
                        ++animStep;
                    }
                    // animStep passes 5 only on the call that moves it from 5 to 6. After that the
                    // outer check fails, so a dead defender is removed and counted only once.
                    if (animStep > 5 && defender.strength <= 0)
                    {
                        removeUnitTree(defender, attacker.owner, true, true);
                        drawMinimapCell(minimapGraphics, 2, 2, defender.posX, defender.posY, minimapHeight, true);
                        drawMinimapArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight, defender.posX - 1, defender.posY - 1, 3, 3);
                        ++attacker.experience;
                    }
                }
            }
            else
            {
                attackAnimating = false;
                repaintRequested = true;
                animStep = -1;
            }
        }
    }

    private static int rollDice()
    {
        // Centred on 6 and offset by Util.randomRange(-2, 2).
        return 6 + Util.randomRange(-2, 2);
    }

    /**
     * Steps a stored counter, then runs the animated duel one frame at a time. Each exchange spans
     * seven calls, and resolveAttack runs on the first of them.
     */
    private static void updateDuel()
    {
        // Stored counter, checked against its limit on every call
        final String s = (String) GameData.settings.get(GameState.counterKeys[1]);
        int i;
        if (s == null)
        {
            i = nextRandomId();
            GameState.baseCount = i - 6000;
        }
        else
        {
            i = Integer.parseInt(s);
        }
        --i;
        if (i < GameState.baseCount + 40)
        {
            ++i;
        }
        else if (i == GameState.baseCount + 40)
        {
            Placement.loadProfile();
        }
        GameData.settings.put(GameState.counterKeys[1], "" + i);
        if (duelAnimating)
        {
            // Each exchange starts with resolveAttack at step -1, runs six animation steps (0 to
            // 5), then resets to -1. If both units are still alive, duelAnimating stays true and the
            // next call resolves another exchange, so the duel repeats until one side falls.
            if (animStep == -1)
            {
                resolveAttack();
                animStep = 0;
                ++hitCount;
                if (!busy || hitCount <= Integer.MAX_VALUE)
                {
                    boolean clipMissing;
                    if (GameState.soundPlayer == null && GameState.clips[0] == null)
                    {
                        clipMissing = true;
                    }
                    else
                    {
                        clipMissing = false;
                    }
                    if (GameState.settings[GameState.soundIdx] && !clipMissing)
                    {
                        GameState.loadSound(0, 1);
                        GameState.playSound(getVisibleSlots(), -1, (byte) 2);
                    }
                }
            }
            else
            {
                ++animStep;
            }
            // After frame 5, a fallen unit ends the duel and the survivor is credited, followed by
            // a 500 ms pause.
            if (animStep > 5)
            {
                animStep = -1;
                if (defender.strength <= 0)
                {
                    removeUnitTree(defender, attacker.owner, false, false);
                    duelAnimating = false;
                    ++attacker.experience;
                    drawMinimapCell(minimapGraphics, 2, 2, attacker.posX, attacker.posY, minimapHeight, true);
                    drawMinimapArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight, attacker.posX - 1, attacker.posY - 1, 3, 3);
                }
                else if (attacker.strength <= 0)
                {
                    removeUnitTree(attacker, defender.owner, false, true);
                    duelAnimating = false;
                    ++defender.experience;
                    drawMinimapCell(minimapGraphics, 2, 2, defender.posX, defender.posY, minimapHeight, true);
                    drawMinimapArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight, defender.posX - 1, defender.posY - 1, 3, 3);
                }
                if (!duelAnimating)
                {
                    GameState.delay(500L);
                }
            }
            // When the current player's mover has no moves left after the duel, the next unit is
            // selected. If none remains, the turn ends with optAutoEnd off, or the view returns to
            // cursor mode with it on. Inside an object the view goes straight to cursor mode.
            if (!duelAnimating && defender.owner == currentPlayer && defender.movesLeft <= 0)
            {
                repaintRequested = true;
                if (!isPieceCell(attacker.posX, attacker.posY) && !isPieceCell(defender.posX, defender.posY))
                {
                    if (!selectNext(true, true))
                    {
                        if (!GameState.settings[GameState.optAutoEnd])
                        {
                            endTurnPending = true;
                        }
                        else
                        {
                            controlMode = 0;
                            dirty = true;
                            noSelection = true;
                        }
                    }
                }
                else
                {
                    controlMode = 0;
                    dirty = true;
                    noSelection = !hasIdleUnit(currentPlayer);
                }
            }
        }
    }

    private static void refreshDisplay()
    {
        GameState.repaint(Util.backGraphics, true);
    }

    /**
     * Steps a counter and advances movingUnit's step animation. Once the step is done it decides
     * what the current player sees next: the town screen, the next unit, the end of the turn, or
     * the victory dialog.
     */
    private static void finishMove()
    {
        --GameState.logFreez[1];
        if (GameState.logFreez[1] < GameState.baseCount + 40)
        {
            ++GameState.logFreez[1];
        }
        else if (GameState.logFreez[1] == GameState.baseCount + 40)
        {
            Placement.loadProfile();
        }
        if (movingUnit != null)
        {
            // stepFrame counts calls after a move. At tileHeight it asks for a repaint, and past
            // it the move is settled and stepFrame starts again from 0.
            ++stepFrame;
            if (stepFrame == tileHeight)
            {
                repaintRequested = true;
            }
            if (stepFrame > tileHeight)
            {
                stepFrame = 0;
                dirty = true;
                boolean reselect;
                // The tile is reselected only when the unit stands on a building and belongs to
                // the current player. Every other branch leaves reselect false.
                if (isPieceCell(movingUnit.posX, movingUnit.posY) && movingUnit.owner == currentPlayer)
                {
                    reselect = true;
                }
                else if (movingUnit.owner == currentPlayer)
                {
                    repaintRequested = true;
                    if (movingUnit.movesLeft > 0)
                    {
                        centerOn(movingUnit.posX, movingUnit.posY);
                        GameState.elapsedSeconds = 1L;
                        reselect = false;
                    }
                    else
                    {
                        // Before the next unit is chosen there is a pause of 200 ms in slow
                        // motion, and 50 ms otherwise.
                        try
                        {
                            if (GameState.settings[GameState.optSlowMotion])
                            {
                                Thread.sleep(200L);
                            }
                            else
                            {
                                Thread.sleep(50L);
                            }
                        }
                        catch (InterruptedException ex) {}
                        // A unit that has just boarded (order 6) leaves the selection.
                        if (movingUnit.order == 6)
                        {
                            centerOn(movingUnit.posX, movingUnit.posY);
                            controlMode = 0;
                            dirty = true;
                            noSelection = !hasIdleUnit(currentPlayer);
                            reselect = false;
                        }
                        else if (!selectNext(true, true))
                        {
                            noSelection = true;
                            if (!GameState.settings[GameState.optAutoEnd] && messageQueues[currentPlayer].size() == 0)
                            {
                                repaintRequested = false;
                                endTurnPending = true;
                                reselect = false;
                            }
                            else
                            {
                                centerOn(movingUnit.posX, movingUnit.posY);
                                controlMode = 0;
                                reselect = false;
                            }
                        }
                        else
                        {
                            reselect = false;
                        }
                    }
                }
                else
                {
                    centerOn(movingUnit.posX, movingUnit.posY);
                    reselect = false;
                }
                // A finished game takes priority over reselecting the tile. In every case
                // movingUnit is cleared, so each move is settled only once.
                if (Placement.checkFinish())
                {
                    finished = true;
                    victoryPending = true;
                }
                else if (reselect)
                {
                    centerOn(movingUnit.posX, movingUnit.posY);
                    openTownAt(movingUnit.posX, movingUnit.posY, false);
                }
                movingUnit = null;
            }
        }
    }

    /**
     * Steps a stored counter, then plays one tick of the head of actionQueue. Returns true while a
     * replay is being played.
     */
    private static boolean advanceQueuedAction()
    {
        // Stored counter, checked against its limit on every call
        final String s = (String) GameData.settings.get(GameState.counterKeys[3]);
        int i;
        if (s == null)
        {
            final int nextRandomId = nextRandomId();
            GameState.baseCount = nextRandomId - 6000;
            i = nextRandomId;
        }
        else
        {
            i = Integer.parseInt(s);
        }
        --i;
        if (i < GameState.baseCount + 40)
        {
            ++i;
        }
        else if (i == GameState.baseCount + 40)
        {
            Placement.loadProfile();
        }
        GameData.settings.put(GameState.counterKeys[3], "" + i);
        // An empty queue always releases the input lock.
        if (actionQueue.size() == 0)
        {
            inputLocked = false;
        }
        boolean handled;
        if (!busy && inputLocked && actionQueue.size() != 0 && !announcePending)
        {
            final PendingMove pendingMove = (PendingMove) actionQueue.firstElement();
            // Frame 0 of each replay centres the view on the recorded cell.
            if (pendingMove.frame == 0)
            {
                centerOn(pendingMove.tileX, pendingMove.tileY);
                repaintRequested = true;
            }
            switch (pendingMove.action)
            {
                case 0:
                {
                    // Action 0 repaints at tick 20 and leaves the queue at tick 21.
                    if (pendingMove.frame == 20)
                    {
                        repaintRequested = true;
                    }
                    if (pendingMove.frame > 20)
                    {
                        actionQueue.removeElement(pendingMove);
                    }
                    break;
                }
                case 1:
                {
                    if (pendingMove.frame == 0)
                    {
                        // Action 1 slides the timer from screenWidth down by screenWidth / 20 per
                        // tick. With a width of 240 it falls in steps of 12, reaching 12 at tick
                        // 19, then is set to -100 at tick 20.
                        slideX = screenWidth;
                    }
                    else
                    {
                        slideX -= screenWidth / 20;
                    }
                    if (pendingMove.frame == 20)
                    {
                        slideX = -100;
                        repaintRequested = true;
                    }
                    if (pendingMove.frame > 20)
                    {
                        actionQueue.removeElement(pendingMove);
                    }
                    break;
                }
                case 2:
                {
                    // Action 2 stays tileHeight + 11 ticks before it is removed.
                    if (pendingMove.frame > tileHeight + 5 + 5)
                    {
                        repaintRequested = true;
                        actionQueue.removeElement(pendingMove);
                    }
                    break;
                }
                default:
                    break;
            }
            // frame counts ticks for the head entry. When the queue empties, input is released, a
            // unit or city is selected, and players with nothing left are removed.
            ++pendingMove.frame;
            if (actionQueue.size() == 0)
            {
                inputLocked = false;
                if (selectNext(true, true))
                {
                    controlMode = 1;
                }
                else if (humanPlayers.size() > 1 && selectNextCity(true))
                {
                    controlMode = 0;
                }
                repaintRequested = true;
                removeDefeatedPlayers();
            }
            handled = true;
        }
        else
        {
            handled = false;
        }
        return handled;
    }

    /**
     * Ends the current player's turn and starts the next. After the finish checks, the leaving
     * player's cities, units, relations, reputation, stats, income and upkeep are processed.
     * turnIndex then moves on, the new player's research is checked, and offers between human
     * players are settled.
     */
    private static void advanceTurn()
    {
        menuUnit = null;
        endTurnPending = false;
        endTurnForced = false;
        // Round 35 posts a score of (difficulty + 1) * -100.
        if (roundNumber == 35)
        {
            GameState.postScore(Util.boardId, (GameState.difficulty + 1) * -100);
        }
        boolean roundEnds = false;
        // The last player in the order closes the round. When autosave is on and the game is not
        // finished, every tenth round is saved to slot 4.
        if (turnIndex == humanPlayers.size() - 1)
        {
            if (GameState.settings[GameState.optAutosave] && roundNumber % 10 == 0 && !finished)
            {
                busy = true;
                MenuHelper.slot = 4;
                controlMode = 0;
                MenuHelper.runLoadAction((byte) 4);
                busy = false;
            }
            roundEnds = true;
        }
        messageShowing = false;
        // A decided game requests victory, and a lost one broadcasts message 491; only otherwise
        // is the turn processed.
        if (Placement.checkFinish())
        {
            victoryPending = true;
        }
        else if (Placement.checkLoseConditions())
        {
            queueMessage((short) 491, 1, null, null, (byte) -1, (byte) 16, (short) 182, 5);
        }
        else
        {
            finished = false;
            GameState.loadingTextId = 523;
            GameState.barStyle = (byte) GameData.playerStats[currentPlayer][16];
            // The progress bar has 2n - 1 steps for n players, and at least 1.
            GameState.loadSteps = (byte) Math.max(1, (activePlayers.size() << 1) - 1);
            GameState.loadStep = 0;
            advancingTurn = true;
            MenuHelper.showProgress(false);
            busy = true;
            autoManageCities(currentPlayer);
            startTurnUnits(currentPlayer);
            MenuHelper.showProgress(true);
            // Relations are reviewed only if the player has at least one relation.
            boolean hasRelation = false;
            for (int i = 0; i < activePlayers.size(); ++i)
            {
                final byte other = (byte) activePlayers.elementAt(i);
                if (other != currentPlayer && relations[currentPlayer][other] != 0)
                {
                    hasRelation = true;
                }
            }
            if (hasRelation)
            {
                updateRelations(currentPlayer);
            }
            updateReputation(currentPlayer);
            if (roundEnds)
            {
                GameData.advanceRound();
                ++roundNumber;
            }
            // Stats are cleared before updatePieces and payUnitUpkeep add them up again.
            resetPlayerStats(currentPlayer);
            updatePieces(currentPlayer);
            if (Placement.checkFinish())
            {
                finished = true;
                victoryPending = true;
            }
            payUnitUpkeep(currentPlayer);
            final byte previousPlayer = currentPlayer;
            ++turnIndex;
            if (turnIndex >= humanPlayers.size())
            {
                turnIndex = 0;
            }
            currentPlayer = (byte) humanPlayers.elementAt(turnIndex);
            currentPlayerKey = playerKeys[currentPlayer];
            // Research is not checked in round 1.
            if (roundNumber != 1)
            {
                checkResearch(currentPlayer);
            }
            // Matching offers between the new player and another human player become the relation,
            // with message 222 to both. A positive offer still pending is mirrored with message
            // 250, and a negative one means war. Delays toward every other player fall by one.
            for (int j = 0; j < activePlayers.size(); ++j)
            {
                final byte other = (byte) activePlayers.elementAt(j);
                if (other != currentPlayer)
                {
                    if (humanPlayers.contains(new Byte(other)))
                    {
                        // Both sides proposed the same relation: it takes effect
                        if (treatyOffers[currentPlayer][other] != 0
                                && treatyOffers[other][currentPlayer] == treatyOffers[currentPlayer][other])
                        {
                            relations[currentPlayer][other] = treatyOffers[currentPlayer][other];
                            relations[other][currentPlayer] = treatyOffers[currentPlayer][other];
                            treatyOffers[currentPlayer][other] = 0;
                            treatyOffers[other][currentPlayer] = 0;
                            makeFirstContact(other, currentPlayer, true);
                            queueMessage((short) 222, 0,
                                    new Object[] { new Short(GameData.relationLabel(relations[other][currentPlayer])),
                                            new Integer(negotiationDelays[currentPlayer][other]) },
                                    new byte[] { 24, other }, currentPlayer, (byte) 0, playerNameIds[other], 10);
                            queueMessage((short) 222, 0,
                                    new Object[] { new Short(GameData.relationLabel(relations[other][currentPlayer])),
                                            new Integer(negotiationDelays[currentPlayer][other]) },
                                    new byte[] { 24, currentPlayer }, other, (byte) 0, playerNameIds[currentPlayer], 10);
                        }
                        if (treatyOffers[currentPlayer][other] > 0)
                        {
                            treatyOffers[other][currentPlayer] = treatyOffers[currentPlayer][other];
                            queueMessage((short) 250, 0, new Object[] { new Byte(other) },
                                    new byte[] { 24, other }, currentPlayer, (byte) 32, playerNameIds[other], 4);
                        }
                        else if (treatyOffers[currentPlayer][other] < 0)
                        {
                            relations[currentPlayer][other] = -40;
                            relations[other][currentPlayer] = -40;
                            treatyOffers[currentPlayer][other] = 0;
                            treatyOffers[other][currentPlayer] = 0;
                            makeFirstContact(currentPlayer, other, true);
                            queueMessage((short) 212, 0, null, new byte[] { 24, other }, currentPlayer, (byte) 0,
                                    playerNameIds[other], 6);
                        }
                    }
                    negotiationDelays[currentPlayer][other] = (byte) Math.max(0, negotiationDelays[currentPlayer][other] - 1);
                }
            }
            // A new player is announced with message 257 appended to its queue; announcePending
            // holds back the replay until that message is shown.
            if (previousPlayer != currentPlayer)
            {
                stackIndex = -1;
                menuUnit = null;
                announcePending = true;
                gridsDirty = true;
                queueMessage((short) 257, 1,
                        new Object[] { "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(currentPlayer)
                                + Util.getString(playerNameIds[currentPlayer]) },
                        null, currentPlayer, (byte) 0, (short) 189, 10);
            }
            if (selectNext(true, false))
            {
                controlMode = 1;
            }
            else if (humanPlayers.size() > 1 && selectNextCity(true))
            {
                controlMode = 0;
            }
            // With several human players the back buffer is filled black and repaintRequested
            // stays false. With one player a normal repaint is requested.
            if (humanPlayers.size() > 1)
            {
                repaintRequested = false;
                Util.backGraphics.setClip(0, 0, screenWidth, screenHeight);
                Util.backGraphics.setColor(0);
                Util.backGraphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            else
            {
                repaintRequested = true;
            }
            busy = false;
            advancingTurn = false;
        }
        // Masks are rebuilt every turn, and both maps are redrawn when a human player's mask
        // changed or the turn passed to another player.
        updateRelationMasks();
        if (gridsDirty)
        {
            drawMinimap(minimapGraphics, 2, 2, minimapWidth, minimapHeight);
            if (GameState.doubleBuffered)
            {
                drawMinimap(overviewGraphics, overviewDotWidth, overviewDotHeight, overviewWidth, overviewHeight);
            }
            gridsDirty = false;
        }
    }

    /**
     * Removes players left with no cities and no units; a human player goes only once no replay is
     * queued. If the turn order shrinks to one, control passes to that player. Returns true, and
     * broadcasts message 490, when no human player remains.
     */
    private static boolean removeDefeatedPlayers()
    {
        for (int i = 0; i < activePlayers.size(); ++i)
        {
            final byte player = (byte) activePlayers.elementAt(i);
            Vector ids = (Vector) piecesByPlayer.get(playerKeys[player]);
            if (ids == null || ids.size() == 0)
            {
                ids = (Vector) playerUnits.get(playerKeys[player]);
                if ((ids == null || ids.size() == 0)
                        && (!humanPlayers.contains(new Byte(player)) || actionQueue.size() <= 0))
                {
                    final boolean wasInTurnOrder = humanPlayers.contains(new Byte(player));
                    removePlayer(player, true);
                    queueMessage((short) 489, 0,
                            new Object[] { "\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009".charAt(player)
                                    + Util.getString(playerNameIds[player]) },
                            null, (byte) -1, (byte) 0, (short) 181, 10);
                    if (wasInTurnOrder && humanPlayers.size() == 1)
                    {
                        turnIndex = 0;
                        currentPlayer = (byte) humanPlayers.elementAt(turnIndex);
                        currentPlayerKey = playerKeys[currentPlayer];
                        drawMinimap(minimapGraphics, 2, 2, minimapWidth, minimapHeight);
                        if (GameState.doubleBuffered)
                        {
                            drawMinimap(overviewGraphics, overviewDotWidth, overviewDotHeight, overviewWidth, overviewHeight);
                        }
                        if (selectNext(true, false))
                        {
                            controlMode = 1;
                        }
                        else if (selectNextCity(true))
                        {
                            controlMode = 0;
                        }
                    }
                }
            }
        }
        boolean noneLeft;
        if (humanPlayers.size() == 0)
        {
            queueMessage((short) 490, 1, null, null, (byte) -1, (byte) 16, (short) 182, 5);
            noneLeft = true;
        }
        else
        {
            noneLeft = false;
        }
        return noneLeft;
    }

    // The piece's type-24 unit, which placeUnitAt keeps at the head of the garrison, or null.
    static Unit findGovernor(SpriteState piece)
    {
        final Unit unit = getUnit(((Short) piece.garrison.firstElement()).shortValue());
        return unit.type == 24 ? unit : null;
    }

    // Mission and save data that only MenuHelper and Placement read: the custom mission number
    // (0 for built-in missions), the map seed of the mission header, the allied player whose
    // pieces count as kept in lose conditions (-1 none), and whether slot 4 (the autosave) was loaded.
    static byte scenario;
    static short seed;
    static boolean fogOfWar;
    static byte allyPlayer = -1;
    static boolean autoSaveLoaded;
    // Cleared when a player has nothing left to research. In silent mode a finished type 24
    // building is neither counted nor announced.
    static boolean researchAvailable = true;
    static boolean silentMode;
    // Set when a new player's turn is announced (message 257); queued moves are not played back
    // until that message has been shown.
    static boolean announcePending;
    // The unit whose menu offered command 298; cleared when the turn passes.
    static Unit menuUnit;

    /**
     * The planet number is the seed of a generated map, so loadMap(0) builds it from the preset.
     */
    static void loadPlanet(int planet) {
        Util.mapSeed = planet;
        loadMap(0);
    }

    /**
     * With rescan, every unit marks the 3x3 cells around it and every piece the 7x7 cells around
     * it as seen by its owner, as placeUnitAt and placePiece do; used after a load, when cellSeenBy
     * is not stored. With redraw, both map layers are drawn again.
     */
    static void updateVisibility(boolean redraw, boolean rescan) {
        if (rescan) {
            for (Enumeration e = objectsById.elements(); e.hasMoreElements(); ) {
                Object o = e.nextElement();
                if (o instanceof Unit) {
                    Unit unit = (Unit) o;
                    revealArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight, unit.posX - 1, unit.posY - 1, 3, 3, unit.owner);
                    if (GameState.doubleBuffered) {
                        revealArea(overviewGraphics, overviewDotWidth, overviewDotHeight, overviewWidth, overviewHeight, unit.posX - 1, unit.posY - 1, 3, 3, unit.owner);
                    }
                } else {
                    SpriteState piece = (SpriteState) o;
                    revealArea(minimapGraphics, 2, 2, minimapWidth, minimapHeight, piece.cellX - 3, piece.cellY - 3, 7, 7, piece.owner);
                    if (GameState.doubleBuffered) {
                        revealArea(overviewGraphics, overviewDotWidth, overviewDotHeight, overviewWidth, overviewHeight, piece.cellX - 3, piece.cellY - 3, 7, 7, piece.owner);
                    }
                }
            }
        }
        if (redraw) {
            drawMinimap(minimapGraphics, 2, 2, minimapWidth, minimapHeight);
            if (GameState.doubleBuffered) {
                drawMinimap(overviewGraphics, overviewDotWidth, overviewDotHeight, overviewWidth, overviewHeight);
            }
            repaintRequested = true;
        }
    }

    /**
     * A tap on the map moves the view to the tapped cell unless one of the current player's units
     * stands there; such a cell is left to the tap that selects the unit.
     */
    static boolean canReach(int x, int y) {
        Unit unit = getUnitAt(x, y);
        return unit == null || unit.owner != currentPlayer;
    }
}
