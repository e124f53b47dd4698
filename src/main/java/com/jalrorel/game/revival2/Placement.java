/*
 * Turns the outcome of a closed dialog (OptionMenu.menuId plus OptionMenu.result) into game
 * actions, and tells the caller whether a new dialog or screen is now open. The class holds no
 * fields; every method reads and writes static state in BattleController, GameState, Cursor,
 * GameData and MenuHelper, keyed by the current player and the diplomacy partner. Many results
 * open a follow-up dialog whose id later comes back into handleDialogResult, so chains such as
 * 318→34, 316→2, 81→87, 32→33, 63→55 and 68→88→97→98 run as a series of calls. Mission win and
 * lose rules are stored as integer keys with ';'-separated string or Integer values; checkFinish
 * and checkLoseConditions parse them on each call. Saved records are read from the record store
 * "option" for the save and load lists, and a handful of helpers handle upgrades, demolition, AI
 * slot choice and the score submission dialogs.
 */
package com.jalrorel.game.revival2;

import java.util.Enumeration;
import java.util.Vector;

// Dialog result handling, mission condition checks and the saved-record menus
final class Placement {

    // Returns 3 when the costs were paid and the unit was switched over, otherwise 1, 2 or 4
    static byte upgradeUnit( Unit unit, Vector units, boolean silent )
    {
        // result starts at 0, and only the branch where both stocks are large enough overwrites
        // it, so a unit whose owner is short of gold or iron gets 0 back.
        int result = 0;
        // Both costs are the target type's value minus the current type's value, times 10. The
        // target is the unitTypes row named by column 9 of the current type, and column 4 is the
        // gold figure. Example: target column 4 = 12 and current = 8 give 120 - 80 = 40 gold. A
        // cheaper target gives a negative cost, which passes the stock test and raises the stock
        // when it is subtracted.
        int goldCost = GameData.unitTypes[ GameData.unitTypes[ unit.type ][ 9 ] ][ 4 ] * 10 - 
                 GameData.unitTypes[ unit.type ][ 4 ] * 10;
        // Worked out the same way from column 5; this amount is checked against and taken from
        // Cursor.ironStock.
        int woodCost = GameData.unitTypes[ GameData.unitTypes[ unit.type ][ 9 ] ][ 5 ] * 10 - 
                 GameData.unitTypes[ unit.type ][ 5 ] * 10;
        
        // Both stocks of the unit's owner must cover the costs before any capacity test runs;
        // failing either one goes straight to the cost message and result 0.
        if ( Cursor.ironStock[ unit.owner ] >= woodCost && BattleController.goldStock[ unit.owner ] >= goldCost )
        {
            // The capacity test runs against the unit's home piece; a unit whose home id finds no
            // piece gets result 1 with no payment.
            SpriteState home = BattleController.getPiece( unit.homeId );
            
            if ( home != null )
            {
                // load sums unitTypes column 6 over every unit in the given list that shares this
                // unit's homeId, this unit included if it is in the list. Example: two units with
                // column 6 values 2 and 3 on the same home give load 5.
                int load = 0;
                
                for ( int index = units.size() - 1; index >= 0; index-- )
                {
                    Unit other = BattleController.getUnit( ((Short) units.elementAt( index )).shortValue() );
                    // The extra need tested below is target column 6 minus current column 6, plus
                    // load. Example: a rise from 1 to 3 with load 5 needs 2 + 5 = 7, so result 3
                    // requires home.health of at least 7.
                    load = other.homeId == unit.homeId ? load + GameData.unitTypes[ other.type ][ 6 ] : load;
                }
                
                // The free capacity check comes first. Exceeding attributes[0] gives 4 when this
                // unit is alone in the home garrison and 2 otherwise. Anything between the two
                // limits gives 1.
                if ( GameData.unitTypes[ GameData.unitTypes[ unit.type ][ 9 ] ][ 6 ] - GameData.unitTypes[ unit.type ][ 6 ] + load <= home.health )
                    result = 3;
                else if ( GameData.unitTypes[ GameData.unitTypes[ unit.type ][ 9 ] ][ 6 ] - GameData.unitTypes[ unit.type ][ 6 ] + load > home.attributes[ 0 ] )
                {
                    // contains compares by equals, so a new Short with the unit's id is built for
                    // the lookup; a garrison of 0 or 1 entries that holds this unit counts as
                    // alone.
                    if ( home.garrison.contains( new Short( unit.id ) ) && home.garrison.size() < 2 )
                        result = 4;
                    else
                        result = 2;
                }
                else
                    result = 1;
            }
            else
                result = 1;
            
            // Only result 3 pays and issues the order; results 1, 2 and 4 leave both stocks
            // untouched and at most inform the current player.
            if ( result == 3 )
            {
                // Payment happens only after the capacity test, so a refused upgrade costs
                // nothing.
                BattleController.goldStock[ unit.owner ] -= goldCost;
                Cursor.ironStock[ unit.owner ] -= woodCost;
                // On success the unit gets order 33 with orderArg 4; dialog case 34 then also
                // zeroes its moves.
                unit.order = 33;
                unit.orderArg = 4;
            }
            else
            {
                // Messages appear only for the unit of the player whose turn it is and only when
                // silent is false; a silent caller just gets the return code. The icon pair {2,
                // target type} shows the type the unit would become.
                if ( unit.owner == BattleController.currentPlayer && !silent )
                    GameState.showMessage( (byte) 0, new byte[]{ 2, GameData.unitTypes[ unit.type ][ 9 ] }, (short) 246, null, new short[]{ 121 }, (short) 318, GameData.playerStats[ unit.owner ][ 16 ] );
            }
        }
        else
        {
            // The amounts passed are cost minus stock, so one of them is zero or negative when
            // only the other stock is short. Example: 40 gold needed with 25 in stock passes 15
            // for gold.
            if ( unit.owner == BattleController.currentPlayer && !silent )
                Cursor.showCostMessage( (byte) 2, GameData.unitTypes[ unit.type ][ 9 ], goldCost - BattleController.goldStock[ unit.owner ], woodCost - Cursor.ironStock[ unit.owner ], (short) 318, unit.owner );
        }
        
        return (byte) result;
    }


    /**
     * Empties one grid cell of a piece, optionally paying back half the build cost. If the cell is
     * the one in progress, the active markers and build progress are cleared too.
     */
    public static void demolish( SpriteState piece, int col, int row, boolean refund )
    {
        // Without refund the stocks are left alone; the cell is still cleared and the build
        // markers reset below.
        if ( refund )
        {
            // The building id must be read now, before the cell is overwritten with -1.
            byte building = piece.tiles[ col ][ row ];
            int goldBack;
            int woodBack;
            
            if ( piece.buildProgress >= 0 )
            {
                // The refund is half of ten times the cost: column 3 for gold, column 6 for iron,
                // halved by a right shift that rounds down. Example: column 3 = 7 gives 70 >> 1 =
                // 35 gold.
                goldBack = (Cursor.buildingTypes[ building ][ 3 ] * 10) >> 1;
                woodBack = (Cursor.buildingTypes[ building ][ 6 ] * 10) >> 1;
            }
            else if ( piece.buildProgress < 0 )
            {
                // When buildProgress is negative, the refund uses the cost of the row named by
                // column 1 of the building's stats.
                goldBack = (Cursor.buildingTypes[ Cursor.buildingTypes[ building ][ 1 ] ][ 3 ] * 10) >> 1;
                woodBack = (Cursor.buildingTypes[ Cursor.buildingTypes[ building ][ 1 ] ][ 6 ] * 10) >> 1;
            }
            else
                woodBack = goldBack = 0;
            
            // Refunds go to the piece's owner, whoever the current player is.
            BattleController.goldStock[ piece.owner ] += goldBack;
            Cursor.ironStock[ piece.owner ] += woodBack;
        }
        
        // -1 marks an empty cell; checkFinish compares tile values against building ids, so a
        // cleared cell stops counting at once.
        piece.tiles[ col ][ row ] = -1;
        
        // When the cleared cell is the one under construction, the build cell goes to -1,-1 and
        // buildProgress to 0, so no progress is kept for a building that is gone.
        if ( piece.buildCol == col && piece.buildRow == row )
        {
            piece.buildCol = -1;
            piece.buildRow = -1;
            piece.buildProgress = 0;
        }
    }

    /**
     * Carries out one reward command, 358 to 363, as offered by showUpgradeMenu: 363 arrives
     * straight from dialog 81, the others after confirming dialog 87. Each of 358 to 362 that
     * takes effect subtracts rewardTable[command - 358] from statCounters row 13 of the current
     * player, the same index dialog 81 uses to show the price. 363 has no price, and any other
     * value does nothing.
     */
    private static void handleMenuAction( short command )
    {
        switch ( command )
        {
            case 358:
                // 358 reveals the whole grid, from cell 0,0 to gridCols by gridRows, for the
                // current player on the minimap, and on the overview as well when double buffering
                // is on.
                BattleController.revealArea( BattleController.minimapGraphics, 2, 2, BattleController.minimapWidth, BattleController.minimapHeight, 0, 0, BattleController.gridCols, BattleController.gridRows, BattleController.currentPlayer );

                if ( GameState.doubleBuffered )
                    BattleController.revealArea( BattleController.overviewGraphics, BattleController.overviewDotWidth, BattleController.overviewDotHeight, BattleController.overviewWidth, BattleController.overviewHeight, 0, 0, BattleController.gridCols, BattleController.gridRows, BattleController.currentPlayer );

                BattleController.statCounters[ 13 ][ BattleController.currentPlayer ] -= BattleController.rewardTable[ 0 ];
                break;

            case 359:
                // 359 and 360 add a flat 10000 to the current player's gold or iron.
                BattleController.goldStock[ BattleController.currentPlayer ] += 10000;
                BattleController.statCounters[ 13 ][ BattleController.currentPlayer ] -= BattleController.rewardTable[ 1 ];
                break;

            case 360:
                Cursor.ironStock[ BattleController.currentPlayer ] += 10000;
                BattleController.statCounters[ 13 ][ BattleController.currentPlayer ] -= BattleController.rewardTable[ 2 ];
                break;

            case 361:
                // Reputation rises by 50 but is capped at 40. Example: 25 gives min(40, 75) = 40,
                // while -20 gives 30.
                BattleController.reputations[ BattleController.currentPlayer ] = (byte) Math.min( 40, BattleController.reputations[ BattleController.currentPlayer ] + 50 );
                BattleController.statCounters[ 13 ][ BattleController.currentPlayer ] -= BattleController.rewardTable[ 3 ];
                break;

            case 362:
                {
                    // The target cell comes from the camera: x = cameraX + viewCols/2 + viewRows/2
                    // and y = cameraY - viewCols/2 + viewRows/2, each wrapped onto the grid.
                    // Example: camera 10,10 with viewCols 8 and viewRows 6 gives x 17 and y 9.
                    short cellX = BattleController.wrapIndex( BattleController.cameraX + ( BattleController.viewCols >> 1 ) + ( BattleController.viewRows >> 1 ), BattleController.gridCols );
                    short cellY = BattleController.wrapIndex( BattleController.cameraY - ( BattleController.viewCols >> 1 ) + ( BattleController.viewRows >> 1 ), BattleController.gridRows );
                    
                    // These are the same three tests dialog 81 makes before asking: the current
                    // player sees the cell, it is land, and it holds no item. If they fail now,
                    // nothing is placed and nothing is charged.
                    if ( Util.hasFlag( BattleController.cellSeenBy[ cellX ][ cellY ], BattleController.currentPlayer ) && BattleController.isLandCell( cellX, cellY ) && BattleController.cellItems[ cellX ][ cellY ] == 0 )
                    {
                        // A type 19 unit is created for the current player on that cell and placed
                        // through placeUnitAt.
                        BattleController.placeUnitAt( new Unit( BattleController.currentPlayer, cellX, cellY, (byte) 19, (byte) 1, (short) 0 ), -1, true );
                        BattleController.statCounters[ 13 ][ BattleController.currentPlayer ] -= BattleController.rewardTable[ 4 ];
                    }
                    break;
                }

            case 363:
                // This only acts when missionIndex is between 1 and 45, so the walk never passes
                // 46.
                if ( BattleController.missionIndex > 0 && BattleController.missionIndex < 46 )
                {
                    // Trace: at missionIndex 5 with mission 6 not a continuation, the index goes
                    // to 6, the loop stops, and the decrement brings it back to 5. If 6 and 7 are
                    // continuations and 8 is not, it stops on 8 and ends on 7.
                    BattleController.missionIndex++;
                    
                    while ( BattleController.isContinuationMission( BattleController.missionIndex ) && BattleController.missionIndex < 46 )
                        BattleController.missionIndex++;
                    
                    // The decrement leaves missionIndex on the last continuation after the current
                    // mission, or unchanged when the next mission is not a continuation.
                    BattleController.missionIndex--;
                    BattleController.victoryPending = true;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handles the dialog or key given by OptionMenu.menuId. Returns true when a new dialog or screen
     * has been opened, false to go back to normal play.
     */
    public static boolean handleDialogResult()
    {
        // Any dialog result counts as activity, so the elapsed counter is reset and idleTimer is
        // set high again.
        GameState.elapsedSeconds = 0L;
        GameState.idleTimer = 999999;
        
        // Dialog 19 must keep messageShowing as it is, because case 19 sets it from the message's
        // piece.
        if ( OptionMenu.menuId != 19 )
            BattleController.messageShowing = false;
        
        switch ( OptionMenu.menuId )
        {
            // 14 moves on to the next mission. The reset that follows (stage 1, turn 0, player 0
            // as the only human, load action 2, startLevel) is the same one the restart cases 353
            // and 512 use, minus the increment.
            case 14:
                BattleController.missionIndex++;
                GameState.redrawNeeded = true;
                BattleController.stage = 1;
                BattleController.turnIndex = 0;
                // choosePlayers copies this list into humanPlayers, so after the reset only player
                // 0 is human.
                BattleController.chosenHumanPlayers.removeAllElements();
                BattleController.chosenHumanPlayers.addElement( new Byte( (byte) 0 ) );
                MenuHelper.runLoadAction( (byte) 2 );
                GameState.startLevel( false, true );
                return true;

            case 15:
                // 15 drops queued actions and any unit in motion and unlocks input before the
                // statistics screen opens.
                BattleController.actionQueue.removeAllElements();
                BattleController.stepFrame = 0;
                BattleController.movingUnit = null;
                BattleController.inputLocked = false;
                BattleController.showStatistics( false );
                return true;

            case 16:
                // 16 is the defeat path: pending messages are dropped, a penalty score is posted
                // unless in the final wave, and menu 17 offers 512, 438 and 514. Example:
                // difficulty 1 and reputation 25 post (1 + 1) * -100 + 25 = -175.
                BattleController.messageQueues[ BattleController.currentPlayer ].removeAllElements();

                if ( !BattleController.finalWave )
                    GameState.postScore( Util.boardId, ( GameState.difficulty + 1 ) * -100 + BattleController.reputations[ BattleController.currentPlayer ] );

                // While playerDefeated is set, showLoadList offers only the 121 button.
                BattleController.playerDefeated = true;
                GameState.showMenu( (byte) 17, null, new short[]{ 512, 438, 514 }, Util.getText( (short) 182 ), new short[]{ 121 }, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
                return true;

            case 68:
                {
                    // rankRaised works as a flag and becomes 1 only when a higher rank has been
                    // stored.
                    int rankRaised = 0;

                    // A rank is worked out only for free games (missionIndex 0), and only once
                    // rankLevel has reached 4.
                    if ( BattleController.missionIndex == 0 )
                    {
                        GameState.updateBest();

                        if ( GameState.rankLevel >= 4 )
                        {
                            // The thresholds are strict and later tests overwrite earlier ones, so
                            // the highest one passed wins. Example: 25 stars pass > 20 but not >
                            // 30, giving rank 7; 5 stars keep rank 4; 101 give 12.
                            int rank = 4;

                            if ( GameState.starsWon > 5 )
                                rank = 5;

                            if ( GameState.starsWon > 10 )
                                rank = 6;

                            if ( GameState.starsWon > 20 )
                                rank = 7;

                            if ( GameState.starsWon > 30 )
                                rank = 8;

                            if ( GameState.starsWon > 40 )
                                rank = 9;

                            if ( GameState.starsWon > 60 )
                                rank = 10;

                            if ( GameState.starsWon > 80 )
                                rank = 11;

                            if ( GameState.starsWon > 100 )
                                rank = 12;

                            // The rank only goes up, and the new value is saved with the options
                            // straight away.
                            if ( rank > GameState.rankLevel )
                            {
                                GameState.rankLevel = (byte) rank;
                                MenuHelper.saveOptions();
                                rankRaised = 1;
                            }
                        }
                    }

                    // canSubmit is worked out once, before any dialog opens, so both branches
                    // below use the same answer.
                    boolean canSubmit = canSubmitScore();

                    if ( rankRaised != 0 )
                    {
                        // When the rank rose, the rank message (dialog 88) comes first and the
                        // score step is put off by setting networkReady or connected; case 88
                        // reads those flags when that message closes.
                        GameState.showMessage( (byte) 88, new byte[]{ 2, 0 }, (short) 471, new Object[]{ new Short( (short) ( GameState.rankLevel + 472 ) ) }, new short[]{ 121 }, (short) 189, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );

                        if ( canSubmit )
                        {
                            // smsEnabled is tried before retryEnabled. Either path needs a nonzero
                            // last and final score, stage 1, a free game, and neither finalWave
                            // nor victoryBuildingDone set.
                            if ( GameState.smsEnabled && GameState.lastScore != 0 && BattleController.finalScore != 0 && BattleController.stage == 1 && BattleController.missionIndex == 0 && !BattleController.finalWave && !BattleController.victoryBuildingDone )
                                BattleController.networkReady = true;
                            else if ( GameState.retryEnabled && GameState.lastScore != 0 && BattleController.finalScore != 0 && BattleController.stage == 1 && BattleController.missionIndex == 0 && !BattleController.finalWave && !BattleController.victoryBuildingDone )
                                BattleController.connected = true;
                        }

                        return true;
                    }
                    else if ( canSubmit )
                    {
                        if ( GameState.smsEnabled && GameState.lastScore != 0 && BattleController.finalScore != 0 && BattleController.stage == 1 && BattleController.missionIndex == 0 && !BattleController.finalWave && !BattleController.victoryBuildingDone )
                        {
                            // sendScore opens dialog 97, and case 97 sends the score once it is
                            // confirmed.
                            sendScore();
                            return true;
                        }
                        else if ( GameState.retryEnabled && GameState.lastScore != 0 && BattleController.finalScore != 0 && BattleController.stage == 1 && BattleController.missionIndex == 0 && !BattleController.finalWave && !BattleController.victoryBuildingDone )
                        {
                            // Dialog 98 asks whether to enter a name (123) or skip (132).
                            GameState.showMessage( (byte) 98, null, (short) 196, null, new short[]{ 123, 132 }, (short) 195, 0 );
                            return true;
                        }
                    }

                    // With nothing to submit, play returns to the star map. A board that is not a
                    // star-map game also drops the sector seeds and game state and opens the main
                    // menu; only for a star-map board does the method return false here.
                    GameState.returnToStarMap();

                    if ( !GameState.isStarMapGame( Util.boardId ) )
                    {
                        GameState.sectorSeeds = (int[][]) null;
                        GameState.clearState();
                        GameState.showMainMenu();
                        return true;
                    }
                    else
                        return false;
                }

            // 70 re-checks the mission goals and only raises victoryPending; the win itself is not
            // handled here.
            case 70:
                if ( checkFinish() )
                    BattleController.victoryPending = true;

                return false;

            case 88:
                // networkReady and connected are the flags case 68 sets when the rank message had
                // to come first; with neither set, this closes the game the same way as case 68.
                if ( BattleController.networkReady )
                    sendScore();
                else if ( BattleController.connected )
                    GameState.showMessage( (byte) 98, null, (short) 196, null, new short[]{ 123, 132 }, (short) 195, 0 );
                else
                {
                    GameState.returnToStarMap();

                    if ( !GameState.isStarMapGame( Util.boardId ) )
                    {
                        GameState.sectorSeeds = (int[][]) null;
                        GameState.clearState();
                        GameState.showMainMenu();
                        return true;
                    }
                }

                return false;

            case 89:
                // On confirmation (123), with SMS support and no failed profile load, the message
                // is string 1003, the letter "a", and one digit for each of slots 0 to 3: 0 when
                // the slot value is negative, otherwise 1. Example: slots -1, 4, -1, 2 give the
                // suffix "a0101".
                if ( SmsUtil.isSupported() && !GameState.smsFailed && OptionMenu.result.equals( String.valueOf( 123 ) ) )
                {
                    GameState.writing = true;
                    String message = "" + Util.getString( (short) 1003 ) + "a" + ( GameState.slots[ 0 ] < 0 ? 0 : 1 ) + "" + ( GameState.slots[ 1 ] < 0 ? 0 : 1 ) + "" + ( GameState.slots[ 2 ] < 0 ? 0 : 1 ) + "" + ( GameState.slots[ 3 ] < 0 ? 0 : 1 );
                    SmsUtil.sendSms( Util.getString( (short) 1002 ), message );
                }

                // The pause, the dismissal and deleteSaves all run on either answer, so every
                // store is removed before the main menu opens.
                GameState.delay( 500L );

                if ( GameState.lastInfo != null )
                    GameState.dismiss( GameState.lastInfo );

                deleteSaves();
                GameState.showMainMenu();
                return true;

            case 97:
                if ( OptionMenu.result.equals( String.valueOf( 123 ) ) )
                {
                    // The text is smsPrefix followed by lastScore. With hasChecksum, "++" and a
                    // checksum of that text are added. Example: prefix P and score 1234 give
                    // "P1234", then "P1234++" plus the checksum.
                    String text = GameState.smsPrefix + GameState.lastScore;

                    if ( GameState.hasChecksum )
                        text = text + "++" + Checksum.compute( text );

                    // writing is raised for the send and the 800 ms pause, then lowered.
                    GameState.writing = true;
                    SmsUtil.sendSms( GameState.smsNumber, text );
                    GameState.delay( 800L );
                    GameState.writing = false;
                }

                // Next step: with retry enabled, the name dialog 98; with a save pending from case
                // 66, the continue prompt 69, with pendingSave cleared first so it is shown once;
                // otherwise back to the star map.
                if ( GameState.retryEnabled )
                    GameState.showMessage( (byte) 98, null, (short) 196, null, new short[]{ 123, 132 }, (short) 195, 0 );
                else if ( GameState.pendingSave )
                {
                    GameState.pendingSave = false;
                    GameState.showMessage( (byte) 69, null, (short) 492, null, new short[]{ 123, 132 }, (short) 404, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
                }
                else
                {
                    GameState.returnToStarMap();

                    if ( !GameState.isStarMapGame( Util.boardId ) )
                    {
                        GameState.sectorSeeds = (int[][]) null;
                        GameState.clearState();
                        GameState.showMainMenu();
                    }
                }

                return true;

            case 98:
                if ( OptionMenu.result.equals( String.valueOf( 123 ) ) )
                {
                    // 123 opens name entry dialog 74 seeded with playerName; maxInputLength is set
                    // to 10 after the dialog has been opened.
                    GameState.inputActive = true;
                    GameState.pollTicks = 0;
                    GameState.showTextInput( (byte) 74, null, new short[]{ 121, 126 }, (short) 349, GameState.playerName, 30, true, true );
                    OptionMenu.maxInputLength = 10;
                }
                else if ( OptionMenu.result.equals( String.valueOf( 132 ) ) )
                {
                    // 132 skips the name: it goes to the continue prompt if case 66 left
                    // pendingSave set, otherwise to the star map. Any other result just returns
                    // true.
                    if ( GameState.pendingSave )
                    {
                        GameState.pendingSave = false;
                        GameState.showMessage( (byte) 69, null, (short) 492, null, new short[]{ 123, 132 }, (short) 404, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
                    }
                    else
                    {
                        GameState.returnToStarMap();

                        if ( !GameState.isStarMapGame( Util.boardId ) )
                        {
                            GameState.sectorSeeds = (int[][]) null;
                            GameState.clearState();
                            GameState.showMainMenu();
                        }
                    }
                }

                return true;

            default:
                // The remaining dialogs need a result; a null one returns to normal play.
                if ( OptionMenu.result == null )
                    return false;

                // result stays an Object. Menus give a Short command id, confirmation dialogs a
                // String holding a button id, and list dialogs a String index or a field list, so
                // each case casts it to the form its dialog produces.
                Object result = OptionMenu.result;

                switch ( OptionMenu.menuId )
                {
                    case 1:
                        {
                            // Case 1 is the unit command menu; every action works on the unit from
                            // pickSelection, and with no such unit nothing happens and false is
                            // returned.
                            Unit unit = BattleController.pickSelection();

                            if ( unit != null )
                            {
                                switch ( ( (Short) result ).shortValue() )
                                {
                                    case 298:
                                        // the cursor now picks the cell the unit walks to
                                        BattleController.focusedUnit = unit;
                                        BattleController.pickingDestination = true;
                                        BattleController.controlMode = 0;
                                        BattleController.repaintRequested = true;
                                        // The path search lists are emptied, so the next search
                                        // for this unit starts from nothing.
                                        GameData.searchMode = 0;
                                        GameData.searchOpen.removeAllElements();
                                        GameData.searchClosed.removeAllElements();
                                        GameData.searchCosts.removeAllElements();
                                        // Soft keys 121 and 122 stay on screen while the
                                        // destination or target is picked.
                                        OptionMenu.softKeys = new short[]{ 121, 122 };
                                        break;

                                    case 299:
                                        BattleController.showUnitInfo( unit );
                                        return true;

                                    case 300:
                                        Cursor.showDisbandInfo( unit );
                                        return true;

                                    case 301:
                                        BattleController.showTileInfo( unit.posX, unit.posY );
                                        return true;

                                    case 305:
                                        BattleController.controlMode = 0;
                                        // The unit is held in targetingUnit while targetingMode
                                        // lets the cursor pick a cell; noSelection is cleared so
                                        // the map cursor stays active.
                                        BattleController.targetingUnit = unit;
                                        OptionMenu.softKeys = new short[]{ 121, 122 };
                                        BattleController.targetingMode = true;
                                        BattleController.noSelection = false;
                                        break;

                                    case 306:
                                        // 306 and 307 set orderArg to 0 or 100 and reopen the unit
                                        // menu.
                                        unit.orderArg = 0;
                                        BattleController.showUnitMenu();
                                        return true;

                                    case 307:
                                        unit.orderArg = 100;
                                        BattleController.showUnitMenu();
                                        return true;

                                    case 310:
                                        BattleController.showGovernorOptions( unit );
                                        return true;

                                    case 316:
                                        // 316 tries to found a site. It is refused with 240 if
                                        // hasSiteNear finds one within 3 of the unit. Otherwise
                                        // the 3 by 3 block around the unit must hold a tile whose
                                        // tileStats column 2 is positive: then yes/no dialog 2
                                        // opens, and its answer reaches case 2. With no such tile,
                                        // message 241.
                                        if ( GameData.hasSiteNear( unit.posX, unit.posY, 3 ) )
                                            GameState.showMessage( (byte) 0, new byte[]{ 2, unit.type }, (short) 240, null, new short[]{ 121 }, (short) 168, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
                                        else
                                        {
                                            boolean found = false;

                                            for ( int dx = -1; dx <= 1; dx++ )
                                            {
                                                // wrapIndex maps the neighbour offsets back onto the
                                                // grid, so cells at the edges are checked as well.
                                                short nx = BattleController.wrapIndex( unit.posX + dx, BattleController.gridCols );

                                                for ( int dy = -1; dy <= 1;
                                                        dy++ )
                                                {
                                                    short ny = BattleController.wrapIndex( unit.posY + dy, BattleController.gridRows );

                                                    // The scan does not stop at the first hit; found
                                                    // just stays true once set.
                                                    if ( GameData.tileStats[ BattleController.cellTerrain[ nx ][ ny ] ][ 2 ] > 0 )
                                                        found = true;
                                                }
                                            }

                                            if ( found )
                                                GameState.showMessage( (byte) 2, new byte[]{ 2, unit.type }, (short) 239, null, new short[]{ 123, 132 }, (short) 168, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
                                            else
                                                GameState.showMessage( (byte) 0, new byte[]{ 2, unit.type }, (short) 241, null, new short[]{ 121 }, (short) 168, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
                                        }

                                        return true;

                                    case 317:
                                        // 317 spends all of the unit's remaining moves, then
                                        // redraws.
                                        unit.movesLeft = 0;
                                        BattleController.controlMode = 0;
                                        BattleController.repaintRequested = true;
                                        BattleController.dirty = true;
                                        break;

                                    case 318:
                                        {
                                            int goldCost = GameData.unitTypes[ GameData.unitTypes[ unit.type ][ 9 ] ][ 4 ] * 10 - GameData.unitTypes[ unit.type ][ 4 ] * 10;
                                            int woodCost = GameData.unitTypes[ GameData.unitTypes[ unit.type ][ 9 ] ][ 5 ] * 10 - GameData.unitTypes[ unit.type ][ 5 ] * 10;
                                            // Dialog 34 is confirmed in case 34, which pays
                                            // through upgradeUnit using the same cost formula.
                                            GameState.showMessage( (byte) 34, new byte[]{ 2, GameData.unitTypes[ unit.type ][ 9 ] }, (short) 274, new Object[]{ new Integer( goldCost ), new Integer( woodCost ) }, new short[]{ 123, 132 }, (short) 318, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
                                            return true;
                                        }

                                    case 319:
                                        // 319 sets order 2; for a type 1 unit the focus is also
                                        // dropped.
                                        unit.order = 2;

                                        if ( unit.type == 1 )
                                            BattleController.focusedUnit = null;

                                        BattleController.controlMode = 0;
                                        BattleController.repaintRequested = true;
                                        BattleController.dirty = true;
                                        break;

                                    case 320:
                                        // targetX is read before it is reset to -1 below, so
                                        // noSelection is cleared only for a unit that had a target
                                        // and still has moves.
                                        if ( unit.targetX != -1 && unit.movesLeft > 0 )
                                            BattleController.noSelection = false;

                                        unit.order = 1;
                                        unit.targetX = -1;
                                        unit.targetY = -1;
                                        BattleController.controlMode = 0;
                                        BattleController.repaintRequested = true;
                                        break;

                                    case 321:
                                        {
                                            // 321 lists the carried units: each item id is type +
                                            // 96 and each icon is {2, type}. The list opens with
                                            // its second argument true, and case 3 reads the
                                            // answer as one field per item.
                                            short[] itemIds = new short[ unit.cargo.size() ];
                                            int[][] icons = new int[ unit.cargo.size() ][ 2 ];

                                            for ( int index = 0; index < unit.cargo.size(); index++ )
                                            {
                                                Unit carried = BattleController.getUnit( ( (Short) unit.cargo.elementAt( index ) ).shortValue() );
                                                itemIds[ index ] = (short) ( carried.type + 96 );
                                                icons[ index ][ 0 ] = 2;
                                                icons[ index ][ 1 ] = carried.type;
                                            }

                                            GameState.showListMenu( (byte) 3, true, new byte[]{ 2, unit.type }, itemIds, (Object[][]) null, icons, null, (short) 169, new short[]{ 121, 122 }, (short[][]) null, GameData.playerStats[ unit.owner ][ 16 ] );
                                            return true;
                                        }

                                    case 322:
                                        {
                                            // 322 sets the unit's home. When unitTypes column 3 is
                                            // 0, the unit takes a neighbouring piece of its owner
                                            // whose tile facing the unit is 20. Otherwise it takes
                                            // the piece on its own cell, if that piece has room.
                                            if ( GameData.unitTypes[ unit.type ][ 3 ] == 0 )
                                            {
                                                for ( int dx = -1; dx <= 1; dx++ )
                                                {
                                                    short nx = BattleController.wrapIndex( unit.posX + dx, BattleController.gridCols );

                                                    for ( int dy = -1; dy <= 1; dy++ )
                                                    {
                                                        short ny = BattleController.wrapIndex( unit.posY + dy, BattleController.gridRows );

                                                        if ( BattleController.isPieceCell( nx, ny ) )
                                                        {
                                                            SpriteState neighbour = BattleController.getPiece( BattleController.cellItems[ nx ][ ny ] );

                                                            // -dx+1 and -dy+1 map the offsets -1..1 to 2..0, so
                                                            // the tile checked is the neighbour's tile on the
                                                            // side nearest the unit: a piece to the east (dx 1)
                                                            // is checked in its column 0. The neighbour's tiles
                                                            // must span at least 3 by 3. When several qualify,
                                                            // the last one in scan order wins.
                                                            if ( neighbour.owner == unit.owner && unit.homeId != neighbour.id && neighbour.tiles[ -dx + 1 ][ -dy + 1 ] == 20 )
                                                                unit.homeId = neighbour.id;
                                                        }
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // updateSite is called on the piece before
                                                // GameData.usedPopulation is read in the room test.
                                                SpriteState piece = BattleController.getPiece( BattleController.cellItems[ unit.posX ][ unit.posY ] );
                                                GameData.updateSite( piece );

                                                // The home must keep room for the unit: attributes[0]
                                                // minus usedPopulation must be at least the unit's
                                                // column 6 value.
                                                if ( piece == null || piece.attributes[ 0 ] - GameData.usedPopulation < GameData.unitTypes[ unit.type ][ 6 ] )
                                                {
                                                    GameState.showMessage( (byte) 0, new byte[]{ 2, unit.type }, (short) 246, null, new short[]{ 121 }, (short) 189, GameData.playerStats[ unit.owner ][ 16 ] );
                                                    return true;
                                                }

                                                // The home changes only after the room test has
                                                // passed.
                                                unit.homeId = piece.id;
                                            }
                                            break;
                                        }

                                    case 329:
                                        BattleController.showBuildMenu();
                                        return true;

                                    default:
                                        break;
                                }
                            }

                            return false;
                        }

                    case 2:
                        // Case 2 answers the found-site question from 316; only 123 acts.
                        if ( result.equals( String.valueOf( 123 ) ) )
                        {
                            Unit unit = BattleController.pickSelection();
                            // The piece is built from the selected unit with a random name. If
                            // placePiece refuses it, false is returned before any counter, seenBy
                            // or home change.
                            SpriteState piece = GameData.foundSite( unit, Util.randomName() );
                            byte unitSeenBy = unit.seenBy;

                            if ( !BattleController.placePiece( piece, -1 ) )
                                return false;

                            // On success statCounters row 5 of the owner grows by one, the unit is
                            // homed on the new piece, and the view centres and opens the town
                            // there.
                            BattleController.statCounters[ 5 ][ unit.owner ]++;
                            // The new piece takes the seenBy bits the unit had before the piece was
                            // created.
                            piece.seenBy = unitSeenBy;
                            unit.homeId = piece.id;
                            BattleController.centerOn( unit.posX, unit.posY );
                            BattleController.openTownAt( unit.posX, unit.posY, true );
                        }
                        return false;

                    case 3:
                        {
                            // Case 3 unloads the cargo ticked in the list opened by 321.
                            Unit carrier = BattleController.pickSelection();
                            Vector remaining = new Vector();
                            Vector stack = new Vector();
                            // stack starts with the carrier's id and each unloaded unit is
                            // appended, so more than one entry means something left the carrier.
                            stack.addElement( new Short( carrier.id ) );

                            // The result's fields are numbered from 1 while cargo positions start
                            // at 0, hence index - 1. Example: fields "false" and "true" unload
                            // only the second carried unit.
                            for ( byte index = 1; index <= carrier.cargo.size(); index++ )
                            {
                                if ( "true".equals( Util.splitField( (String) result, index ) ) )
                                {
                                    Short cargoId = (Short) carrier.cargo.elementAt( index - 1 );
                                    Unit cargoUnit = BattleController.getUnit( cargoId.shortValue() );
                                    cargoUnit.order = 1;
                                    cargoUnit.posX = carrier.posX;
                                    cargoUnit.posY = carrier.posY;
                                    cargoUnit.carrierId = 0;
                                    // An unloaded unit keeps its moves but gets at least 1, so it
                                    // can act at once.
                                    cargoUnit.movesLeft = (byte) Math.max( 1, cargoUnit.movesLeft );
                                    stack.addElement( cargoId );
                                    BattleController.unloadedUnits.addElement( cargoId );
                                    BattleController.unloadingCarrierId = carrier.id;
                                    // Each chosen unit overwrites selectedId and focusedUnit, so
                                    // the last one chosen ends up selected.
                                    BattleController.selectedId = cargoId;
                                    BattleController.focusedUnit = cargoUnit;
                                }
                                else
                                    remaining.addElement( carrier.cargo.elementAt( index - 1 ) );
                            }

                            // unloadedUnits is a BattleController list that is not cleared here;
                            // when it is empty, play resumes with the carrier untouched.
                            if ( BattleController.unloadedUnits.size() == 0 )
                                return false;

                            // When something left, the carrier keeps only the rest and spends its
                            // moves. lastStackKey is decremented, so the new stack gets a key one
                            // below the previous one, and the carrier's cell is pointed at that
                            // stack.
                            if ( stack.size() > 1 )
                            {
                                carrier.cargo = remaining;
                                carrier.movesLeft = 0;
                                BattleController.lastStackKey--;
                                BattleController.stacksByCell.put( new Short( BattleController.lastStackKey ), stack );
                                BattleController.cellItems[ carrier.posX ][ carrier.posY ] = BattleController.lastStackKey;
                            }

                            BattleController.selectNext( false, true );
                            BattleController.dirty = true;
                            return false;
                        }

                    case 4:
                        // Case 4 is the in-game menu.
                        switch ( ( (Short) result ).shortValue() )
                        {
                            case 343:
                            case 344:
                                showSaveList();
                                return true;

                            case 345:
                                // At difficulty 3, loading is refused with message 271.
                                if ( GameState.difficulty == 3 )
                                    GameState.showMessage( (byte) 0, null, (short) 271, null, new short[]{ 121 }, (short) 189, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
                                else
                                    showLoadList( (byte) 23, (short) 192, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );

                                return true;

                            case 346:
                                MenuHelper.showBriefing( (short) 183 );
                                return true;

                            case 347:
                                GameState.showSummary( GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
                                return true;

                            case 348:
                                BattleController.refresh( true, true );
                                return false;

                            case 563:
                                GameState.showOptionsMenu();
                                return true;

                            case 352:
                                GameState.showMessage( (byte) 18, null, (short) 262, null, new short[]{ 123, 132 }, (short) 178, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
                                return true;

                            case 353:
                                // Restart: for missions 1 to 46 the index walks back while the
                                // mission is a continuation, so a chain restarts from its first
                                // mission. Example: at 8 with 7 and 8 continuations and 6 not, it
                                // stops at 6.
                                if ( BattleController.missionIndex > 0 )
                                {
                                    if ( BattleController.missionIndex <= 46 )
                                        while ( BattleController.isContinuationMission( BattleController.missionIndex ) )
                                            BattleController.missionIndex--;

                                    GameState.redrawNeeded = true;
                                    BattleController.stage = 1;
                                    BattleController.turnIndex = 0;
                                    BattleController.chosenHumanPlayers.removeAllElements();
                                    BattleController.chosenHumanPlayers.addElement( new Byte( (byte) 0 ) );
                                    MenuHelper.runLoadAction( (byte) 2 );

                                    // Missions above 46 run the load action but not startLevel;
                                    // the case then breaks and the method returns false.
                                    if ( BattleController.missionIndex <= 46 )
                                    {
                                        GameState.startLevel( false, true );
                                        return true;
                                    }
                                }
                                else
                                {
                                    // A free game (index 0) rebuilds the level in place, with
                                    // loadSteps set to playerCount + 2, e.g. 6 for four players.
                                    GameState.loadingTextId = 525;
                                    GameState.loadSteps = (byte) ( BattleController.playerCount + 2 );
                                    GameState.redrawNeeded = true;
                                    BattleController.initLevel( false );
                                }
                                break;

                            case 354:
                                GameState.showMessage( (byte) 82, null, (short) 357, new Object[]{ GameState.offerText }, new short[]{ 123, 132 }, (short) 355, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
                                return true;

                            case 355:
                                // The reward menu opens only while statCounters row 13 of the
                                // current player is negative; true is returned either way.
                                if ( BattleController.statCounters[ 13 ][ BattleController.currentPlayer ] < 0 )
                                    showUpgradeMenu();
                                return true;

                            case 498:
                                BattleController.showStatistics( true );
                                return true;

                            default:
                                break;
                        }
                        return false;

                    case 5:
                        {
                            // Option numbers must match the order in which the menu was built:
                            // first the passing unitTypes rows, then the passing buildingTypes rows,
                            // with the same filters. Otherwise the chosen index picks the wrong
                            // row.
                            int option = 0;

                            for ( int defIndex = 0; defIndex < GameData.unitTypes.length; defIndex++ )
                            {
                                // A unit row passes when it is neither of the two restricted
                                // entries, the unit flag named by its column 7 and the building
                                // flag named by its column 8 are both set for the player, and its
                                // own unit flag is not set yet. Building rows below use the same
                                // pattern. Example: with 3 passing unit rows, result "4" picks the
                                // second passing building row.
                                if ( Cursor.restrictUnits[ BattleController.currentPlayer ][ 0 ] != defIndex && Cursor.restrictUnits[ BattleController.currentPlayer ][ 1 ] != defIndex && Util.hasFlag( Cursor.unitFlags[ GameData.unitTypes[ defIndex ][ 7 ] ], BattleController.currentPlayer ) && Util.hasFlag( Cursor.buildingFlags[ GameData.unitTypes[ defIndex ][ 8 ] ], BattleController.currentPlayer ) && !Util.hasFlag( Cursor.unitFlags[ defIndex ], BattleController.currentPlayer ) )
                                {
                                    if ( result.equals( String.valueOf( option ) ) )
                                    {
                                        // researchKind 1 marks researchTarget as a unitTypes row;
                                        // 2 below marks a buildingTypes row.
                                        Cursor.researchKind[ BattleController.currentPlayer ] = 1;
                                        BattleController.researchTarget[ BattleController.currentPlayer ] = (byte) defIndex;
                                        return false;
                                    }

                                    option++;
                                }
                            }

                            for ( int statIndex = 0; statIndex < Cursor.buildingTypes.length; statIndex++ )
                            {
                                if ( Cursor.restrictSites[ BattleController.currentPlayer ][ 0 ] != statIndex && Cursor.restrictSites[ BattleController.currentPlayer ][ 1 ] != statIndex && Util.hasFlag( Cursor.unitFlags[ Cursor.buildingTypes[ statIndex ][ 7 ] ], BattleController.currentPlayer ) && Util.hasFlag( Cursor.buildingFlags[ Cursor.buildingTypes[ statIndex ][ 8 ] ], BattleController.currentPlayer ) && !Util.hasFlag( Cursor.buildingFlags[ statIndex ], BattleController.currentPlayer ) )
                                {
                                    if ( result.equals( String.valueOf( option ) ) )
                                    {
                                        Cursor.researchKind[ BattleController.currentPlayer ] = 2;
                                        BattleController.researchTarget[ BattleController.currentPlayer ] = (byte) statIndex;
                                        return false;
                                    }

                                    option++;
                                }
                            }

                            // A result matching no option clears the research: kind 0 and target
                            // -1.
                            Cursor.researchKind[ BattleController.currentPlayer ] = 0;
                            BattleController.researchTarget[ BattleController.currentPlayer ] = -1;
                            return false;
                        }

                    case 12:
                        if ( result.equals( String.valueOf( 123 ) ) )
                        {
                            // Case 12 disbands the selected unit on confirmation and drops the
                            // focus.
                            GameData.disbandUnit( BattleController.pickSelection() );
                            BattleController.focusedUnit = null;
                            BattleController.controlMode = 0;
                            BattleController.repaintRequested = true;
                        }

                        return false;

                    // Case 17 is the defeat menu opened by case 16.
                    case 17:
                        switch ( ( (Short) result ).shortValue() )
                        {
                            case 427:
                                GameState.showMainMenu();
                                return true;

                            case 438:
                                {
                                    // With no save to list, the lost game goes back to the main menu
                                    if ( !showLoadList( (byte) 23, (short) 192, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] ) )
                                        GameState.showMainMenu();
                                    return true;
                                }

                            case 512:
                                // 512 restarts exactly as 353 does in the game menu.
                                if ( BattleController.missionIndex > 0 )
                                {
                                    if ( BattleController.missionIndex <= 46 )
                                        while ( BattleController.isContinuationMission( BattleController.missionIndex ) )
                                            BattleController.missionIndex--;

                                    GameState.redrawNeeded = true;
                                    BattleController.stage = 1;
                                    BattleController.turnIndex = 0;
                                    BattleController.chosenHumanPlayers.removeAllElements();
                                    BattleController.chosenHumanPlayers.addElement( new Byte( (byte) 0 ) );
                                    MenuHelper.runLoadAction( (byte) 2 );

                                    if ( BattleController.missionIndex <= 46 )
                                    {
                                        GameState.startLevel( false, true );
                                        return true;
                                    }
                                }
                                else
                                {
                                    GameState.loadingTextId = 525;
                                    GameState.loadSteps = (byte) ( BattleController.playerCount + 2 );
                                    GameState.redrawNeeded = true;
                                    BattleController.initLevel( false );
                                }
                                break;

                            // 513 also clears the game state before the main menu opens.
                            case 513:
                                GameState.clearState();
                                GameState.showMainMenu();
                                return true;

                            case 514:
                                BattleController.showStatistics( false );
                                return true;

                            default:
                                break;
                        }
                        return false;

                    case 18:
                        if ( result.equals( String.valueOf( 123 ) ) )
                        {
                            BattleController.showStatistics( false );
                            return true;
                        }

                        return false;

                    case 19:
                        {
                            // Case 19 acts on the newest queued message for the current player;
                            // its first argument must be a SpriteState or null.
                            FrameData entry = (FrameData) BattleController.messageQueues[ BattleController.currentPlayer ].lastElement();
                            SpriteState piece = (SpriteState) entry.args[ 0 ];

                            // A message about a piece that is gone or not the current player's
                            // just closes; otherwise the view centres on the piece and its town
                            // view opens.
                            if ( piece == null || piece.owner != BattleController.currentPlayer )
                                BattleController.messageShowing = false;
                            else
                            {
                                BattleController.centerOn( piece.cellX, piece.cellY );
                                BattleController.openTownAt( piece.cellX, piece.cellY, false );
                            }

                            // The entry is removed either way, so the next queued message can be
                            // shown.
                            BattleController.messageQueues[ BattleController.currentPlayer ].removeElement( entry );
                            return false;
                        }

                    case 20:
                        {
                            // The minimap flag is captured before the settings are applied, so that
                            // switching it from off to on can be detected below.
                            boolean minimapWasOn = GameState.settings[ GameState.minimapSetting ];
                            // applySettings runs first; the separate flags are then copied out of
                            // the settings array.
                            GameState.applySettings();

                            BattleController.showCityNames = GameState.settings[ GameState.cityIconsSetting ];
                            GameState.vibrationOn = GameState.settings[ GameState.vibrateIdx ];

                            // In large screen mode musicOn is not taken from the settings.
                            if ( !GameState.largeScreenMode )
                                GameState.musicOn = GameState.settings[ GameState.musicIdx ];

                            // Music restarts for the visible slots or stops, depending on musicOn
                            // after the change.
                            if ( GameState.musicOn )
                                GameState.playSound( BattleController.getVisibleSlots(), -1, 0 );
                            else
                                GameState.stopSound();

                            // The map is drawn only on an off-to-on switch; with double buffering
                            // the overview is drawn too and overviewOpen is cleared.
                            if ( !minimapWasOn && GameState.settings[ GameState.minimapSetting ] )
                            {
                                BattleController.drawMinimap( BattleController.minimapGraphics, 2, 2, BattleController.minimapWidth, BattleController.minimapHeight );

                                if ( GameState.doubleBuffered )
                                {
                                    BattleController.drawMinimap( BattleController.overviewGraphics, BattleController.overviewDotWidth, BattleController.overviewDotHeight, BattleController.overviewWidth, BattleController.overviewHeight );
                                    BattleController.overviewOpen = false;
                                }
                            }

                            // The options are saved after every settings change.
                            MenuHelper.saveOptions();
                            return false;
                        }

                    case 21:
                        {
                            Unit unit = BattleController.pickSelection();
                            // Case 21: the selected unit's cell holds a stack key, and result is a
                            // position in that stack.
                            Vector stack = (Vector) BattleController.stacksByCell.get( new Short( BattleController.cellItems[ unit.posX ][ unit.posY ] ) );
                            Unit picked = BattleController.getUnit( ( (Short) stack.elementAt( Integer.parseInt( (String) result ) ) ).shortValue() );
                            // Move the picked unit to the top of the stack
                            stack.removeElement( new Short( picked.id ) );
                            stack.addElement( new Short( picked.id ) );

                            // A unit with moves becomes selected and gets the unit menu, in
                            // control mode 1 when its order is 1 and 0 otherwise; one without
                            // moves only shows its info.
                            if ( picked.movesLeft > 0 )
                            {
                                BattleController.selectedId = picked.id;
                                BattleController.focusedUnit = picked;

                                if ( picked.order != 1 )
                                    BattleController.controlMode = 0;
                                else
                                    BattleController.controlMode = 1;

                                BattleController.showUnitMenu();
                            }
                            else
                                BattleController.showUnitInfo( picked );

                            return true;
                        }

                    case 22:
                        // The dialog index starts at 0, while MenuHelper.slot is stored one higher.
                        MenuHelper.slot = (byte) ( Integer.valueOf( (String) result ).intValue() + 1 );
                        MenuHelper.runLoadAction( (byte) 0 );
                        return false;

                    case 23:
                        // Case 23 maps the list index back through slotForListIndex, because
                        // showLoadList leaves out empty slots.
                        MenuHelper.slot = GameState.slotForListIndex( result );
                        MenuHelper.runLoadAction( (byte) 1 );
                        return false;

                    case 29:
                        {
                            Unit unit = BattleController.pickSelection();

                            if ( unit != null )
                            {
                                // terrain is tileStats column 0 of the unit's cell; it becomes
                                // orderArg for 304, 308 and 309.
                                byte terrain = GameData.tileStats[ BattleController.cellTerrain[ unit.posX ][ unit.posY ] ][ 0 ];

                                switch ( ( (Short) result ).shortValue() )
                                {
                                    case 304:
                                        unit.order = 3;
                                        unit.orderArg = terrain;
                                        BattleController.cycleSelection();
                                        break;

                                    case 308:
                                        {
                                            SpriteState home = BattleController.getPiece( unit.homeId );

                                            if ( home != null )
                                            {
                                                // 308 (order 23) is refused with message 229 when
                                                // any unit of the home's owner that shares this home
                                                // already has order 23 or 24; the scan runs
                                                // backwards over that owner's unit list.
                                                Vector units = (Vector) BattleController.playerUnits.get( BattleController.playerKeys[ home.owner ] );

                                                if ( units != null )
                                                {
                                                    for ( int index = units.size() - 1; index >= 0; index-- )
                                                    {
                                                        Unit other = (Unit) BattleController.objectsById.get( units.elementAt( index ) );
                                                        if ( other.homeId == home.id && ( other.order == 24 || other.order == 23 ) )
                                                        {
                                                            GameState.showMessage( (byte) 0, new byte[]{ 1, 25 }, (short) 229, null, new short[]{ 121 }, (short) 189, GameData.playerStats[ unit.owner ][ 16 ] );
                                                            return true;
                                                        }
                                                    }
                                                }
                                            }

                                            // A unit whose home is missing, or whose home owner
                                            // has no unit list, skips the check and gets the
                                            // order.
                                            unit.order = 23;
                                            unit.orderArg = terrain;
                                            BattleController.cycleSelection();
                                            break;
                                        }

                                    case 309:
                                        unit.order = 25;
                                        unit.orderArg = terrain;
                                        BattleController.cycleSelection();
                                        break;

                                    default:
                                        break;
                                }
                            }

                            return false;
                        }

                    case 32:
                        // Case 32 answers the partner's treaty offer; 121 opens the reply menu.
                        // Options are added from the top level down: an offer of 40 gives 368,
                        // 370, 372 and 374, and one of 30 the last three. 376 is added when the
                        // offer is at least -40 and the partner's relation to the player is at
                        // most 10. Example: offer 20 with relation 5 gives 372, 374 and 376.
                        if ( result.equals( String.valueOf( 121 ) ) )
                        {
                            short[] ids = new short[ 5 ];
                            // Five slots fit the most options (four levels plus 376); labels[0] is
                            // used for the first only because count is still 0 there.
                            short[][] labels = new short[ 5 ][ 0 ];
                            int count = 0;

                            if ( BattleController.treatyOffers[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] >= 40 )
                            {
                                labels[ 0 ] = Util.getText( (short) 369 );
                                ids[ 0 ] = 368;
                                count++;
                            }

                            if ( BattleController.treatyOffers[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] >= 30 )
                            {
                                labels[ count ] = Util.getText( (short) 371 );
                                ids[ count ] = 370;
                                count++;
                            }

                            if ( BattleController.treatyOffers[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] >= 20 )
                            {
                                labels[ count ] = Util.getText( (short) 373 );
                                ids[ count ] = 372;
                                count++;
                            }

                            if ( BattleController.treatyOffers[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] >= 10 )
                            {
                                labels[ count ] = Util.getText( (short) 375 );
                                ids[ count ] = 374;
                                count++;
                            }

                            if ( BattleController.treatyOffers[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] >= -40 && BattleController.relations[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] <= 10 )
                            {
                                labels[ count ] = Util.getText( (short) 377 );
                                ids[ count ] = 376;
                                count++;
                            }

                            // The offer is reset to 0 once the reply menu is built, so it is
                            // answered only once.
                            BattleController.treatyOffers[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] = 0;
                            short[] choices = new short[ count ];
                            System.arraycopy( ids, 0, choices, 0, count );
                            GameState.showMenu( (byte) 33, new byte[]{ 24, BattleController.currentPlayer }, choices, Util.getText( (short) 194 ), new short[]{ 121 }, labels, GameData.playerStats[ BattleController.diplomacyPartner ][ 16 ] );
                            return true;
                        }

                        return false;

                    case 33:
                        // Case 33: a chosen level is stored as the partner's offer and answered
                        // with message 205; 376 declares war instead.
                        switch ( ( (Short) result ).shortValue() )
                        {
                            case 368:
                                BattleController.treatyOffers[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] = 40;
                                break;

                            case 370:
                                BattleController.treatyOffers[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] = 30;
                                break;

                            case 372:
                                BattleController.treatyOffers[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] = 20;
                                break;

                            case 374:
                                BattleController.treatyOffers[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] = 10;
                                break;

                            case 376:
                                // War sets the relation to -40 both ways and resets the player's
                                // initiative; randomizeDelay runs before message 213.
                                BattleController.relations[ BattleController.currentPlayer ][ BattleController.diplomacyPartner ] = -40;
                                BattleController.relations[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] = -40;
                                BattleController.initiative[ BattleController.currentPlayer ] = 0;
                                BattleController.randomizeDelay( BattleController.diplomacyPartner, BattleController.currentPlayer, true );
                                GameState.showMessage( (byte) 0, new byte[]{ 24, BattleController.diplomacyPartner }, (short) 213, null, new short[]{ 121 }, BattleController.nameFor( BattleController.diplomacyPartner ), GameData.playerStats[ BattleController.diplomacyPartner ][ 16 ] );
                                return true;

                            default:
                                break;
                        }

                        GameState.showMessage( (byte) 0, new byte[]{ 24, BattleController.diplomacyPartner }, (short) 205, null, new short[]{ 121 }, BattleController.nameFor( BattleController.diplomacyPartner ), GameData.playerStats[ BattleController.diplomacyPartner ][ 16 ] );
                        return true;

                    case 34:
                        // Case 34 confirms the upgrade asked for in 318. On any result other than
                        // 3, upgradeUnit (called with silent false) has already opened its
                        // explanation for the current player's unit, so the map is marked for
                        // redraw and true is returned.
                        if ( result.equals( String.valueOf( 123 ) ) )
                        {
                            Unit unit = BattleController.pickSelection();
                            Vector units = (Vector) BattleController.playerUnits.get( BattleController.playerKeys[ BattleController.currentPlayer ] );

                            if ( upgradeUnit( unit, units, false ) != 3 )
                            {
                                BattleController.dirty = true;
                                BattleController.repaintRequested = true;
                                return true;
                            }

                            // After a successful upgrade the unit has no moves left this turn.
                            unit.movesLeft = 0;
                            BattleController.controlMode = 0;
                            BattleController.repaintRequested = true;
                            BattleController.dirty = true;
                        }

                        return false;

                    case 39:
                        // Case 39 releases the marquee image.
                        Util.marqueeImage = null;
                        return false;

                    case 55:
                        if ( result == null )
                            return false;

                        switch ( ( (Short) result ).shortValue() )
                        {
                            case 368:
                                // Case 55 carries the player's own proposal picked in menu 55,
                                // which case 63 builds; it is stored as
                                // treatyOffers[partner][current] and confirmed with message 208.
                                BattleController.treatyOffers[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] = 40;
                                break;

                            case 370:
                                BattleController.treatyOffers[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] = 30;
                                break;

                            case 372:
                                BattleController.treatyOffers[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] = 20;
                                break;

                            case 374:
                                BattleController.treatyOffers[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] = 10;
                                break;

                            case 376:
                                // A war proposal (376) is refused with message 209 while the
                                // partner's relation to the player is above 10; otherwise -40 is
                                // stored as the offer.
                                if ( BattleController.relations[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] > 10 )
                                {
                                    GameState.showMessage( (byte) 0, null, (short) 209, null, new short[]{ 121 }, (short) 189, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
                                    return true;
                                }

                                BattleController.treatyOffers[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] = -40;
                                break;

                            default:
                                break;
                        }

                        GameState.showMessage( (byte) 0, null, (short) 208, null, new short[]{ 121 }, BattleController.playerNameIds[ BattleController.diplomacyPartner ], GameData.playerStats[ BattleController.diplomacyPartner ][ 16 ] );
                        return true;

                    case 57:
                        // Case 57 mirrors case 32, but reads and clears
                        // treatyOffers[current][partner] and opens menu 58.
                        if ( result.equals( String.valueOf( 121 ) ) )
                        {
                            short[] ids = new short[ 5 ];
                            short[][] labels = new short[ 5 ][ 0 ];
                            int count = 0;

                            if ( BattleController.treatyOffers[ BattleController.currentPlayer ][ BattleController.diplomacyPartner ] >= 40 )
                            {
                                labels[ 0 ] = Util.getText( (short) 369 );
                                ids[ 0 ] = 368;
                                count++;
                            }

                            if ( BattleController.treatyOffers[ BattleController.currentPlayer ][ BattleController.diplomacyPartner ] >= 30 )
                            {
                                labels[ count ] = Util.getText( (short) 371 );
                                ids[ count ] = 370;
                                count++;
                            }

                            if ( BattleController.treatyOffers[ BattleController.currentPlayer ][ BattleController.diplomacyPartner ] >= 20 )
                            {
                                labels[ count ] = Util.getText( (short) 373 );
                                ids[ count ] = 372;
                                count++;
                            }

                            if ( BattleController.treatyOffers[ BattleController.currentPlayer ][ BattleController.diplomacyPartner ] >= 10 )
                            {
                                labels[ count ] = Util.getText( (short) 375 );
                                ids[ count ] = 374;
                                count++;
                            }

                            if ( BattleController.treatyOffers[ BattleController.currentPlayer ][ BattleController.diplomacyPartner ] >= -40 && BattleController.relations[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] <= 10 )
                            {
                                labels[ count ] = Util.getText( (short) 377 );
                                ids[ count ] = 376;
                                count++;
                            }

                            BattleController.treatyOffers[ BattleController.currentPlayer ][ BattleController.diplomacyPartner ] = 0;
                            short[] choices = new short[ count ];
                            System.arraycopy( ids, 0, choices, 0, count );
                            GameState.showMenu( (byte) 58, new byte[]{ 24, BattleController.currentPlayer }, choices, Util.getText( (short) 194 ), new short[]{ 121 }, labels, GameData.playerStats[ BattleController.diplomacyPartner ][ 16 ] );
                            return true;
                        }

                        return false;

                    case 58:
                        // Case 58 sets the relation to the chosen level in both directions, so the
                        // pair stays symmetric.
                        switch ( ( (Short) result ).shortValue() )
                        {
                            case 368:
                                BattleController.relations[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] = 40;
                                BattleController.relations[ BattleController.currentPlayer ][ BattleController.diplomacyPartner ] = 40;
                                break;

                            case 370:
                                BattleController.relations[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] = 30;
                                BattleController.relations[ BattleController.currentPlayer ][ BattleController.diplomacyPartner ] = 30;
                                break;

                            case 372:
                                BattleController.relations[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] = 20;
                                BattleController.relations[ BattleController.currentPlayer ][ BattleController.diplomacyPartner ] = 20;
                                break;

                            case 374:
                                BattleController.relations[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] = 10;
                                BattleController.relations[ BattleController.currentPlayer ][ BattleController.diplomacyPartner ] = 10;
                                break;

                            case 376:
                                BattleController.relations[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] = -40;
                                BattleController.relations[ BattleController.currentPlayer ][ BattleController.diplomacyPartner ] = -40;
                                BattleController.initiative[ BattleController.currentPlayer ] = 0;
                                BattleController.randomizeDelay( BattleController.diplomacyPartner, BattleController.currentPlayer, true );
                                GameState.showMessage( (byte) 0, new byte[]{ 24, BattleController.diplomacyPartner }, (short) 213, null, new short[]{ 121 }, BattleController.nameFor( BattleController.diplomacyPartner ), GameData.playerStats[ BattleController.diplomacyPartner ][ 16 ] );
                                return true;

                            default:
                                break;
                        }

                        // randomizeDelay runs before the message, so the negotiation delay shown
                        // is the new one.
                        BattleController.randomizeDelay( BattleController.diplomacyPartner, BattleController.currentPlayer, true );
                        GameState.showMessage( (byte) 0, new byte[]{ 24, BattleController.diplomacyPartner }, (short) 222, new Object[]{ new Short( GameData.relationLabel( BattleController.relations[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] ) ), new Integer( BattleController.negotiationDelays[ BattleController.currentPlayer ][ BattleController.diplomacyPartner ] ) }, new short[]{ 121 }, BattleController.nameFor( BattleController.diplomacyPartner ), GameData.playerStats[ BattleController.diplomacyPartner ][ 16 ] );
                        return true;

                    case 59:
                        // Case 59 moves the selected unit by stepDx and stepDy on confirmation.
                        if ( result.equals( String.valueOf( 123 ) ) )
                            BattleController.moveUnit( BattleController.pickSelection(), BattleController.stepDx, BattleController.stepDy, false );
                        return false;

                    case 61:
                        {
                            // Case 61 counts only pieces that getPiece finds, matching the list as
                            // it was built; the matching piece becomes the selected piece and the
                            // view centres on it.
                            Vector pieces = (Vector) BattleController.piecesByPlayer.get( BattleController.playerKeys[ BattleController.currentPlayer ] );

                            if ( pieces != null )
                            {
                                int option = 0;
                                Enumeration ids = pieces.elements();

                                while ( ids.hasMoreElements() )
                                {
                                    SpriteState piece = BattleController.getPiece( ( (Short) ids.nextElement() ).shortValue() );

                                    if ( piece != null )
                                    {
                                        if ( result.equals( String.valueOf( option ) ) )
                                        {
                                            BattleController.selectedPieceId = piece.id;
                                            BattleController.centerOnSelected();
                                            BattleController.repaintRequested = true;
                                            BattleController.controlMode = 0;
                                            return false;
                                        }

                                        option++;
                                    }
                                }
                            }

                            return false;
                        }

                    case 62:
                        // Case 62, and any result of 63 other than 366 and 367, leave the inner
                        // switch and end at applyGovernorOptions.
                        break;

                    case 63:
                        switch ( ( (Short) result ).shortValue() )
                        {
                            case 366:
                                // 366 shows a description of the partner.
                                GameState.showMessage( (byte) 0, new byte[]{ 24, BattleController.diplomacyPartner }, (short) 226, new Object[]{ BattleController.describePlayer( BattleController.diplomacyPartner, true ) }, new short[]{ 121 }, BattleController.nameFor( BattleController.diplomacyPartner ), GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
                                return true;

                            case 367:
                                {
                                    short[] ids = new short[ 20 ];
                                    short[][] labels = new short[ 5 ][ 0 ];
                                    int count = 0;

                                    // 367 is refused outright when the player's reputation and the
                                    // partner's relation to the player are both 0 or less.
                                    if ( BattleController.reputations[ BattleController.currentPlayer ] <= 0 && BattleController.relations[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] <= 0 )
                                    {
                                        GameState.showMessage( (byte) 0, new byte[]{ 24, BattleController.diplomacyPartner }, (short) 206, null, new short[]{ 121 }, BattleController.playerNameIds[ BattleController.diplomacyPartner ], GameData.playerStats[ BattleController.diplomacyPartner ][ 16 ] );
                                        return true;
                                    }

                                    // A pending negotiation delay blocks proposals; the text is
                                    // 210 when the relation is -40 and 207 otherwise, with the
                                    // delay value as its argument.
                                    if ( BattleController.negotiationDelays[ BattleController.currentPlayer ][ BattleController.diplomacyPartner ] > 0 )
                                    {
                                        GameState.showMessage( (byte) 0, new byte[]{ 24, BattleController.diplomacyPartner }, BattleController.relations[ BattleController.currentPlayer ][ BattleController.diplomacyPartner ] == -40 ? (short) 210 : (short) 207, new Object[]{ new Integer( BattleController.negotiationDelays[ BattleController.currentPlayer ][ BattleController.diplomacyPartner ] ) }, new short[]{ 121 }, BattleController.playerNameIds[ BattleController.diplomacyPartner ], GameData.playerStats[ BattleController.diplomacyPartner ][ 16 ] );
                                        return true;
                                    }

                                    // While at -40 only 374 and 376 can be offered. Each level
                                    // needs either the player's reputation or the partner's
                                    // relation to the player at that value. Example: reputation
                                    // 15, relation 32 and no war give 370, 372, 374 and 376.
                                    if ( BattleController.relations[ BattleController.currentPlayer ][ BattleController.diplomacyPartner ] != -40 )
                                    {
                                        if ( BattleController.reputations[ BattleController.currentPlayer ] >= 40 || BattleController.relations[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] >= 40 )
                                        {
                                            labels[ 0 ] = Util.getText( (short) 369 );
                                            ids[ 0 ] = 368;
                                            count++;
                                        }

                                        if ( BattleController.reputations[ BattleController.currentPlayer ] >= 30 || BattleController.relations[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] >= 30 )
                                        {
                                            labels[ count ] = Util.getText( (short) 371 );
                                            ids[ count ] = 370;
                                            count++;
                                        }

                                        if ( BattleController.reputations[ BattleController.currentPlayer ] >= 20 || BattleController.relations[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] >= 20 )
                                        {
                                            labels[ count ] = Util.getText( (short) 373 );
                                            ids[ count ] = 372;
                                            count++;
                                        }
                                    }

                                    if ( BattleController.reputations[ BattleController.currentPlayer ] >= 10 || BattleController.relations[ BattleController.diplomacyPartner ][ BattleController.currentPlayer ] >= 10 )
                                    {
                                        labels[ count ] = Util.getText( (short) 375 );
                                        ids[ count ] = 374;
                                        count++;
                                    }

                                    // 376 is always added, so the menu has at least one entry and
                                    // at most five.
                                    labels[ count ] = Util.getText( (short) 377 );
                                    ids[ count ] = 376;
                                    count++;
                                    short[] choices = new short[ count ];
                                    System.arraycopy( ids, 0, choices, 0, count );
                                    GameState.showMenu( (byte) 55, new byte[]{ 24, BattleController.currentPlayer }, choices, Util.getText( (short) 194 ), new short[]{ 121, 122 }, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
                                    return true;
                                }

                            default:
                                break;
                        }

                        break;

                    case 64:
                        if ( result.equals( String.valueOf( 123 ) ) )
                        {
                            BattleController.endTurnPending = true;
                            BattleController.endTurnForced = true;
                            return false;
                        }

                        return false;

                    case 66:
                        // Case 66 first tries to submit, like case 68 but without the finalWave
                        // and victoryBuildingDone tests, and sets pendingSave so the continue
                        // prompt 69 follows the submission. When no submission starts, control
                        // falls through into case 67.
                        if ( canSubmitScore() )
                        {
                            GameState.updateBest();

                            if ( GameState.smsEnabled && GameState.lastScore != 0 && BattleController.finalScore != 0 && BattleController.stage == 1 && BattleController.missionIndex == 0 )
                            {
                                GameState.pendingSave = true;
                                sendScore();
                                return true;
                            }
                            else if ( GameState.retryEnabled && GameState.lastScore != 0 && BattleController.finalScore != 0 && BattleController.stage == 1 && BattleController.missionIndex == 0 )
                            {
                                GameState.showMessage( (byte) 98, null, (short) 196, null, new short[]{ 123, 132 }, (short) 195, 0 );
                                GameState.pendingSave = true;
                                return true;
                            }
                        }

                    case 67:
                        // Case 67: free games and missions past 46 offer to keep playing through
                        // dialog 69; missions 1 to 46 queue message 491 instead.
                        if ( BattleController.missionIndex == 0 || BattleController.missionIndex > 46 )
                        {
                            GameState.showMessage( (byte) 69, null, (short) 492, null, new short[]{ 123, 132 }, (short) 404, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
                            return true;
                        }
                        else
                            BattleController.queueMessage( (short) 491, 1, null, null, (byte) -1, (byte) 16, (short) 182, 5 );

                        return false;

                    case 69:
                        // The result of dialog 69 is parsed as a number. 123 keeps playing in the
                        // final wave with victoryBuildingDone reset; anything else finishes the
                        // game and shows statistics.
                        if ( Short.parseShort( (String) result ) == 123 )
                        {
                            BattleController.victoryBuildingDone = false;
                            BattleController.finalWave = true;
                        }
                        else
                        {
                            BattleController.finished = true;
                            BattleController.showStatistics( false );
                            return true;
                        }

                        return false;

                    case 81:
                        if ( result == null )
                            return false;

                        // The chosen command is kept in BattleController.timer, so case 87 can run
                        // it after confirmation.
                        BattleController.timer = ( (Short) result ).shortValue();

                        if ( BattleController.timer == 362 )
                        {
                            short cellX = BattleController.wrapIndex( BattleController.cameraX + ( BattleController.viewCols >> 1 ) + ( BattleController.viewRows >> 1 ), BattleController.gridCols );
                            short cellY = BattleController.wrapIndex( BattleController.cameraY - ( BattleController.viewCols >> 1 ) + ( BattleController.viewRows >> 1 ), BattleController.gridRows );

                            // 362 is checked before asking, with the same cell formula and tests
                            // as handleMenuAction, so an unusable cell is reported with 364
                            // instead of a price.
                            if ( !Util.hasFlag( BattleController.cellSeenBy[ cellX ][ cellY ], BattleController.currentPlayer ) || !BattleController.isLandCell( cellX, cellY ) || BattleController.cellItems[ cellX ][ cellY ] != 0 )
                            {
                                GameState.showMessage( (byte) 0, null, (short) 364, null, new short[]{ 121 }, (short) 362, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
                                return true;
                            }
                        }

                        if ( BattleController.timer == 363 )
                        {
                            // 363 needs no confirmation and has no price.
                            handleMenuAction( BattleController.timer );
                            return false;
                        }

                        // The price shown is rewardTable[timer - 358]; for example, 360 shows
                        // rewardTable[2].
                        GameState.showMessage( (byte) 87, null, (short) 356, new Object[]{ new Integer( BattleController.rewardTable[ BattleController.timer - 358 ] ) }, new short[]{ 123, 132 }, (short) 355, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
                        return true;

                    case 82:
                        if ( result.equals( String.valueOf( 123 ) ) )
                        {
                            // Case 82 sends recordName, plus a space and extraText when there is
                            // one. Only a successful send subtracts 100 from statCounters row 13
                            // and resets the entry.
                            String text = GameState.recordName;

                            if ( GameState.extraText != null )
                                text = text + " " + GameState.extraText;

                            if ( SmsUtil.sendSms( GameState.recipient, text ) )
                            {
                                BattleController.statCounters[ 13 ][ BattleController.currentPlayer ] -= 100;
                                GameState.resetEntry();
                                return true;
                            }
                        }

                        return false;

                    case 87:
                        // The command comes from BattleController.timer as stored by dialog 81.
                        if ( result.equals( String.valueOf( 123 ) ) )
                            handleMenuAction( BattleController.timer );

                        return false;

                    default:
                        return false;
                }

                // Only dialog 62 and the unhandled results of 63 reach this line; every other case
                // returns before it.
                BattleController.applyGovernorOptions( BattleController.pickSelection() );
                return false;
        }
    }

    /**
     * Lists the saved records with ids 2 to 5 from the store "option" in dialog dialogId. Returns
     * true when a list was shown, and false when the store is missing or unreadable or no slot has
     * a record.
     */
    static boolean showLoadList( byte dialogId, short titleId, int style )
    {
        RecordStore store = null;

        try
        {
            // false means the store is not created, so a missing store ends in the catch below.
            store = RecordStore.open( "option", false );
            // The arrays are sized from the store's record count minus one.
            short[] itemIds = new short[ store.getNumRecords() - 1 ];
            Object[][] rows = new Object[ itemIds.length ][ 2 ];
            int count = 0;

            // Slots 0 to 3 map to record ids 2 to 5. A slot that throws is skipped without taking
            // a list position, so list indexes need not equal slots, which is why case 23 maps
            // them back.
            for ( int slot = 0; slot <= 3; slot++ )
            {
                try
                {
                    byte[] record = store.getRecord( slot + 2 );

                    if ( record != null )
                    {
                        short[] label;

                        itemIds[ count ] = 379;

                        // record[0] == -1 marks a mission save: the label is record[1] followed by
                        // string 175, or, for missions above 46, the missionTable name whose value
                        // equals record[1].
                        if ( record[ 0 ] == -1 )
                        {
                            label = Util.toChars( String.valueOf( record[ 1 ] ) + " " + Util.getString( (short) 175 ) );

                            if ( record[ 1 ] > 46 )
                            {
                                // Missions past 46 take their title from the mission table
                                Util.loadTable( "missionRes", Util.missionTable );
                                Enumeration keys = Util.missionTable.keys();

                                while ( keys.hasMoreElements() )
                                {
                                    Short key = (Short) keys.nextElement();

                                    if ( ( (Byte) Util.missionTable.get( key ) ).byteValue() == record[ 1 ] )
                                    {
                                        label = Util.toChars( Util.getString( key.shortValue() ) );
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Other records hold a number: an unsigned short from bytes 0 and 1,
                            // or, for records of 6 or more bytes, a value built from bytes 5, 4, 1
                            // and 0 in that order.
                            int value = MenuHelper.toUnsignedShort( record[ 0 ], record[ 1 ] );

                            if ( record.length >= 6 )
                                value = MenuHelper.toUnsignedInt( record[ 5 ], record[ 4 ], record[ 1 ], record[ 0 ] );

                            label = Util.toChars( String.valueOf( value ) );
                        }

                        rows[ count ][ 0 ] = label;

                        // The second column shows bytes 2 and 3 as an unsigned number; slot 3
                        // shows it as text with string 399 in front.
                        if ( slot != 3 )
                            rows[ count ][ 1 ] = new Integer( MenuHelper.toUnsignedShort( record[ 2 ], record[ 3 ] ) );
                        else
                            rows[ count ][ 1 ] = Util.getString( (short) 399 ) + String.valueOf( MenuHelper.toUnsignedShort( record[ 2 ], record[ 3 ] ) );

                        count++;
                    }
                }
                catch ( Exception ignored )
                {
                }
            }

            // Only the filled rows are copied into arrays of exactly count entries for the dialog.
            if ( count > 0 )
            {
                short[] shownIds = new short[ count ];
                Object[][] shownRows = new Object[ count ][ 2 ];

                for ( int index = 0; index < count; index++ )
                {
                    shownIds[ index ] = itemIds[ index ];
                    shownRows[ index ] = rows[ index ];
                }

                short[] defaultButtons = new short[]{ 121, 122 };
                // While playerDefeated is set, only the single 121 button is offered.
                short[] buttons = BattleController.playerDefeated ? new short[]{ 121 } : defaultButtons;
                GameState.showListMenu( dialogId, false, null, shownIds, shownRows, (int[][]) null, null, titleId, buttons, (short[][]) null, style );
                return true;
            }
        }
        catch ( Exception e )
        {
            // Any failure opening or reading the store returns false; the finally block still
            // runs.
            return false;
        }
        finally
        {
            try
            {
                // If opening failed, store is null, and the resulting exception from close is
                // absorbed by the empty catch.
                store.close();
            }
            catch ( Exception ignored )
            {
            }
        }

        return false;
    }

    // Value has the form "from;to;limit" and is compared against the relation between two players
    private static boolean compareRelation( Object value, boolean atLeast )
    {
        // 59 is the character ';'. Example: "2;0;-10" with atLeast true tests relations[2][0] >=
        // -10.
        String text = (String) value;
        int sep = text.indexOf( 59 );
        return atLeast ? BattleController.relations[ Byte.parseByte( text.substring( 0, sep ) ) ][ Byte.parseByte( text.substring( sep + 1, text.indexOf( 59, sep + 1 ) ) ) ] >= Byte.parseByte( text.substring( text.indexOf( 59, sep + 1 ) + 1 ) ) : BattleController.relations[ Byte.parseByte( text.substring( 0, sep ) ) ][ Byte.parseByte( text.substring( sep + 1, text.indexOf( 59, sep + 1 ) ) ) ] <= Byte.parseByte( text.substring( text.indexOf( 59, sep + 1 ) + 1 ) );
    }

    /**
     * Returns true when any lose condition in loseConditions holds. The one-shot trigger flag takes
     * priority and is cleared when consumed.
     */
    static boolean checkLoseConditions()
    {
        boolean triggered = false;

        // A set cheatUnlocked[1] forces one loss and is cleared, so the next call checks the
        // conditions normally.
        if ( PuzzleScreen.cheatUnlocked[ 1 ] )
        {
            triggered = true;
            PuzzleScreen.cheatUnlocked[ 1 ] = false;
        }
        else if ( BattleController.loseConditions.size() > 0 )
        {
            Enumeration keys = BattleController.loseConditions.keys();

            // The loop returns at the first condition that triggers, so triggered is false at the
            // start of each pass.
            while ( keys.hasMoreElements() )
            {
                Integer key = (Integer) keys.nextElement();
                Object value = BattleController.loseConditions.get( key );

                switch ( key.intValue() )
                {
                    case 0:
                        {
                            // Key 0 holds "x;y", e.g. "12;7". It counts only once the current
                            // player sees the cell; then an empty cell, or a piece owned by
                            // neither the current player nor allyPlayer, triggers the loss.
                            String text = (String) value;
                            int cellX = Integer.parseInt( text.substring( 0, text.indexOf( 59 ) ) );
                            int cellY = Integer.parseInt( text.substring( text.indexOf( 59 ) + 1 ) );

                            if ( Util.hasFlag( BattleController.cellSeenBy[ cellX ][ cellY ], BattleController.currentPlayer ) )
                            {
                                SpriteState piece = BattleController.getPiece( BattleController.cellItems[ cellX ][ cellY ] );

                                if ( piece == null || piece.owner != BattleController.currentPlayer && piece.owner != BattleController.allyPlayer )
                                    triggered = true;
                                else
                                    triggered = false;
                            }

                            break;
                        }

                    case 1:
                        {
                            String text = (String) value;
                            // Key 1 holds "min;player" and triggers when that player has fewer
                            // than min pieces or no piece list.
                            byte minCount = Byte.parseByte( text.substring( 0, text.indexOf( 59 ) ) );
                            byte player = Byte.parseByte( text.substring( text.indexOf( 59 ) + 1 ) );
                            Vector pieces = (Vector) BattleController.piecesByPlayer.get( BattleController.playerKeys[ player ] );

                            if ( pieces != null && pieces.size() >= minCount )
                                triggered = false;
                            else
                                triggered = true;

                            break;
                        }

                    case 2:
                        // Key 2 triggers once roundNumber reaches the stored round.
                        if ( ( (Integer) value ).intValue() <= BattleController.roundNumber )
                            triggered = true;
                        else
                            triggered = false;
                        break;

                    case 3:
                        {
                            String text = (String) value;
                            // Key 3 holds unit ids each followed by a comma (44), e.g. "5,9,", and
                            // triggers when any id no longer finds a unit. A string with no comma
                            // checks nothing.
                            int sep = text.indexOf( 44 );

                            while ( sep != -1 )
                            {
                                if ( BattleController.getUnit( Short.parseShort( text.substring( 0, sep ) ) ) == null )
                                    triggered = true;
                                else
                                    triggered = false;

                                if ( !triggered )
                                {
                                    text = text.substring( sep += 1 );
                                    sep = text.indexOf( 44 );
                                }
                                else
                                    break;
                            }

                            break;
                        }

                    case 4:
                        {
                            String text = (String) value;
                            // Key 4 holds "unit;x;y" and triggers when that unit stands on that
                            // cell.
                            int first = text.indexOf( 59 );
                            int second = text.indexOf( 59, first + 1 );
                            short unitId = Short.parseShort( text.substring( 0, first ) );
                            short cellX = Short.parseShort( text.substring( first + 1, second ) );
                            short cellY = Short.parseShort( text.substring( second + 1 ) );
                            Unit unit = BattleController.getUnit( unitId );

                            if ( unit == null || unit.posX != cellX || unit.posY != cellY )
                                triggered = false;
                            else
                                triggered = true;

                            break;
                        }

                    case 5:
                        // Keys 5 and 6 compare a relation, at least or at most, through
                        // compareRelation.
                        triggered = compareRelation( value, true );
                        break;

                    case 6:
                        triggered = compareRelation( value, false );
                        break;

                    case 7:
                        // Keys 7 and 8 compare a count of pieces by zone, at least or at most,
                        // through countPieces.
                        triggered = countPieces( value, true );
                        break;

                    case 8:
                        triggered = countPieces( value, false );
                        break;

                    case 9:
                        {
                            String text = (String) value;
                            // Key 9 holds "player;limit" and triggers when that player's
                            // reputation is at most limit.
                            short player = Short.parseShort( text.substring( 0, text.indexOf( 59 ) ) );
                            short limit = Short.parseShort( text.substring( text.indexOf( 59 ) + 1 ) );

                            if ( BattleController.reputations[ player ] <= limit )
                                triggered = true;
                            else
                                triggered = false;

                            break;
                        }

                    default:
                        break;
                }

                if ( triggered )
                    return true;
            }
        }

        return triggered;
    }

    /**
     * value holds "kind;limit;player", and the count is that player's pieces whose zone equals
     * kind. Example: "3;2;1" with atLeast asks whether player 1 has 2 or more zone 3 pieces. With
     * no list the count is 0, so an at-least test with a positive limit fails and an at-most test
     * passes.
     */
    private static boolean countPieces( Object value, boolean atLeast )
    {
        String text = (String) value;
        int first = text.indexOf( 59 );
        int second = text.indexOf( 59, first + 1 );
        byte kind = Byte.parseByte( text.substring( 0, first ) );
        byte limit = Byte.parseByte( text.substring( first + 1, second ) );
        byte player = Byte.parseByte( text.substring( second + 1 ) );
        Vector pieces = (Vector) BattleController.piecesByPlayer.get( BattleController.playerKeys[ player ] );
        int count = 0;

        if ( pieces != null )
        {
            Enumeration ids = pieces.elements();

            while ( ids.hasMoreElements() )
            {
                SpriteState piece = BattleController.getPiece( ( (Short) ids.nextElement() ).shortValue() );

                if ( piece.zone == kind )
                    count++;
            }
        }

        return atLeast ? count >= limit : count <= limit;
    }

    /**
     * Marks the locked ids as bonus rooms with state 4. It then fills activePlayers up to
     * playerCount entries with random free slots, whose state depends on the stage.
     */
    public static void choosePlayers()
    {
        // The next difficulty becomes current first, because the levels chosen below depend on it.
        GameState.difficulty = GameState.nextDifficulty;
        BattleController.humanPlayers.removeAllElements();
        byte placed = 0;

        // Each chosen human id is copied into humanPlayers and given level 4.
        for ( byte index = 0; index < BattleController.chosenHumanPlayers.size(); index = (byte) ( index + 1 ) )
        {
            byte id = ((Byte) BattleController.chosenHumanPlayers.elementAt( index )).byteValue();
            BattleController.humanPlayers.addElement( new Byte( id ) );
            GameData.playerLevels[ id ] = 4;
        }

        // chosenHumanPlayers must hold at least one entry, or elementAt(0) throws. Only the first two
        // become active directly.
        BattleController.activePlayers.addElement( new Byte( ((Byte) BattleController.humanPlayers.elementAt( 0 )).byteValue() ) );
        placed++;

        // With exactly two humans the second also becomes active; with three or more, only the
        // first is added here.
        if ( BattleController.humanPlayers.size() == 2 )
        {
            BattleController.activePlayers.addElement( new Byte( ((Byte) BattleController.humanPlayers.elementAt( 1 )).byteValue() ) );
            placed++;
        }

        // Random slots from randomRange(0, 6) fill activePlayers up to playerCount, with at most
        // 1000 draws; slots already active are skipped. The count test runs after each draw.
        for ( byte attempt = 0; attempt < 1000; attempt++ )
        {
            byte slot = (byte) Util.randomRange( 0, 6 );

            if ( placed >= BattleController.playerCount )
                break;

            if ( !BattleController.activePlayers.contains( new Byte( slot ) ) )
            {
                BattleController.activePlayers.addElement( new Byte( slot ) );
                int state;

                // The level follows difficulty: 0 gives randomRange(0, 1), 1 gives randomRange(2,
                // 3), 2 and 3 give 4, and anything else gives 0.
                switch ( GameState.difficulty )
                {
                    case 0:
                        state = Util.randomRange( 0, 1 );
                        break;

                    case 1:
                        state = Util.randomRange( 2, 3 );
                        break;

                    case 2:
                    case 3:
                        state = 4;
                        break;

                    default:
                        state = 0;
                }

                GameData.playerLevels[ slot ] = (byte) state;
                placed++;
            }
        }
    }

    static void loadProfile()
    {
        // parseSmsInfo splits string 552; null means failure, and the error dialog then shows
        // LicenseCheck.lastError and sets smsFailed, which stops case 89 from sending.
        String[] parts = BattleController.parseSmsInfo( Util.getString( (short) 552 ), 712, SmsUtil.isSupported() );

        if ( parts != null )
        {
            // Parts 0 to 3 become text ids 1000 to 1003. Dialog 89 uses 1000 and 1001 here, and
            // case 89 builds its message from ids 1003 and 1002.
            Util.textTable.put( new Short( (short) 1000 ), Util.toChars( parts[ 0 ] ) );
            Util.textTable.put( new Short( (short) 1001 ), Util.toChars( parts[ 1 ] ) );
            Util.textTable.put( new Short( (short) 1002 ), Util.toChars( parts[ 2 ] ) );
            Util.textTable.put( new Short( (short) 1003 ), Util.toChars( parts[ 3 ] ) );

            // With SMS the result must hold six parts and the dialog gets yes/no buttons; without
            // SMS five parts are read and only the 121 button is offered.
            if ( SmsUtil.isSupported() )
            {
                Util.textTable.put( new Short( (short) 1004 ), Util.toChars( parts[ 4 ] ) );
                Util.textTable.put( new Short( (short) 1005 ), Util.toChars( parts[ 5 ] ) );
                GameState.showMessage( (byte) 89, null, (short) 1001, null, new short[]{ 123, 132 }, (short) 1000, 0 );
            }
            else
            {
                Util.textTable.put( new Short( (short) 1004 ), Util.toChars( parts[ 4 ] ) );
                GameState.showMessage( (byte) 89, null, (short) 1001, null, new short[]{ 121 }, (short) 1000, 0 );
            }

            GameState.smsFailed = false;
        }
        else
        {
            GameState.showMessage( (byte) 89, null, (short) 261, new Object[]{ LicenseCheck.lastError }, new short[]{ 128 }, (short) 406, 0 );
            GameState.smsFailed = true;
        }
    }

    /**
     * Returns true when the mission is won. With turn 0 or no requirements this means only the
     * local player left or autoplay; otherwise each requirement is tested, and conditionMode 10 needs
     * any one of them.
     */
    static boolean checkFinish()
    {
        boolean allMet = true;

        // A free game, or a mission without win conditions, is won when the current player is the
        // only active one, or, in a mission, once victoryBuildingDone is set.
        if ( BattleController.missionIndex == 0 || BattleController.winConditions.size() == 0 )
        {
            if ( ( BattleController.activePlayers.size() == 1 && BattleController.activePlayers.contains( new Byte( BattleController.currentPlayer ) ) ) || BattleController.missionIndex > 0 && BattleController.victoryBuildingDone )
            {
                // The score is recorded only on turn 0 outside the final wave. The first win also
                // moves freeGameWon from 0 to 1.
                if ( BattleController.missionIndex == 0 && !BattleController.finalWave )
                {
                    BattleController.buildStatSummary();
                    GameState.postScore( Util.boardId, BattleController.finalScore );

                    if ( GameState.freeGameWon == 0 )
                    {
                        GameState.freeGameWon = 1;
                        MenuHelper.saveOptions();
                    }
                }

                GameState.stopSound();
                return true;
            }

            return false;
        }

        // From here winConditions is not empty, so allMet starts true and is ANDed with each
        // condition's result.
        allMet = BattleController.winConditions.size() > 0;
        Enumeration keys = BattleController.winConditions.keys();
        boolean met = false;

        while ( keys.hasMoreElements() )
        {
            Integer key = (Integer) keys.nextElement();
            Object value = BattleController.winConditions.get( key );

            switch ( key.intValue() )
            {
                case 0:
                    {
                        String text = (String) value;
                        // Key 0 holds "min;player" and is met when that player has at least min
                        // pieces.
                        byte minCount = Byte.parseByte( text.substring( 0, text.indexOf( 59 ) ) );
                        byte player = Byte.parseByte( text.substring( text.indexOf( 59 ) + 1 ) );
                        Vector pieces = (Vector) BattleController.piecesByPlayer.get( BattleController.playerKeys[ player ] );

                        if ( pieces == null || pieces.size() < minCount )
                            met = false;
                        else
                            met = true;

                        break;
                    }

                case 1:
                    {
                        // Key 1 holds "building;count" and counts that building's finished tiles
                        // over the current player's pieces. Example: "5;3" with three tiles of 5,
                        // one still being built, counts 2 and is not met.
                        Vector pieces = (Vector) BattleController.piecesByPlayer.get( BattleController.currentPlayerKey );
                        int needed = 0;
                        int count = 0;

                        if ( pieces != null )
                        {
                            String text = (String) value;
                            int building = Integer.parseInt( text.substring( 0, text.indexOf( 59 ) ) );
                            needed = Integer.parseInt( text.substring( text.indexOf( 59 ) + 1 ) );
                            Enumeration ids = pieces.elements();

                            while ( ids.hasMoreElements() )
                            {
                                short id = ( (Short) ids.nextElement() ).shortValue();
                                SpriteState piece = BattleController.getPiece( id );

                                for ( int col = 0; col < piece.tiles.length; col++ )
                                {
                                    for ( int row = 0; row < piece.tiles[ 0 ].length; row++ )
                                    {
                                        // Cells still under construction do not count
                                        if ( piece.tiles[ col ][ row ] == building && ( piece.buildCol != col || piece.buildRow != row ) )
                                            count++;
                                    }
                                }
                            }
                        }

                        if ( pieces != null && count >= needed )
                            met = true;
                        else
                            met = false;

                        break;
                    }

                case 2:
                    {
                        // Key 2 sums attributes[4] over the current player's pieces and is met
                        // when the total reaches the stored Integer.
                        int total = 0;
                        // The piece list for currentPlayerKey must exist here, since it is not
                        // checked for null.
                        Enumeration ids = ( (Vector) BattleController.piecesByPlayer.get( BattleController.currentPlayerKey ) ).elements();

                        while ( ids.hasMoreElements() )
                        {
                            short id = ( (Short) ids.nextElement() ).shortValue();
                            SpriteState piece = BattleController.getPiece( id );
                            total += piece.attributes[ 4 ];
                        }

                        if ( total >= ( (Integer) value ).intValue() )
                            met = true;
                        else
                            met = false;

                        break;
                    }

                case 3:
                    {
                        // Key 3 holds "x;y" and is met when the cell is seen by the current player
                        // and holds one of that player's pieces.
                        String text = (String) value;
                        int cellX = Integer.parseInt( text.substring( 0, text.indexOf( 59 ) ) );
                        int cellY = Integer.parseInt( text.substring( text.indexOf( 59 ) + 1 ) );

                        if ( Util.hasFlag( BattleController.cellSeenBy[ cellX ][ cellY ], BattleController.currentPlayer ) )
                        {
                            SpriteState piece = BattleController.getPiece( BattleController.cellItems[ cellX ][ cellY ] );

                            if ( piece != null && piece.owner == BattleController.currentPlayer )
                                met = true;
                        }

                        break;
                    }

                case 4:
                    {
                        // Key 4 holds "type;count" and counts the current player's units of that
                        // type; type -1 counts units with order 4 instead.
                        Vector units = (Vector) BattleController.playerUnits.get( BattleController.currentPlayerKey );
                        int count = 0;
                        int needed = 0;

                        if ( units != null )
                        {
                            String text = (String) value;
                            int unitType = Integer.parseInt( text.substring( 0, text.indexOf( 59 ) ) );
                            needed = Integer.parseInt( text.substring( text.indexOf( 59 ) + 1 ) );
                            Enumeration ids = units.elements();

                            while ( ids.hasMoreElements() )
                            {
                                short id = ( (Short) ids.nextElement() ).shortValue();
                                Unit unit = BattleController.getUnit( id );

                                if ( unit.type == unitType || unitType == -1 && unit.order == 4 )
                                    count++;
                            }
                        }

                        if ( units != null && count >= needed )
                            met = true;
                        else
                            met = false;

                        break;
                    }

                case 5:
                    {
                        // Key 5 is met when the current player has at least the stored number of
                        // units.
                        Vector units = (Vector) BattleController.playerUnits.get( BattleController.currentPlayerKey );

                        if ( units != null && units.size() >= ( (Integer) value ).intValue() )
                            met = true;
                        else
                            met = false;

                        break;
                    }

                case 6:
                    // Keys 6 and 7 are met when the current player's bit is set in the building or
                    // unit flag named by the value.
                    met = Util.hasFlag( Cursor.buildingFlags[ ( (Integer) value ).intValue() ], BattleController.currentPlayer );
                    break;

                case 7:
                    met = Util.hasFlag( Cursor.unitFlags[ ( (Integer) value ).intValue() ], BattleController.currentPlayer );
                    break;

                case 8:
                    {
                        String text = (String) value;
                        int sep = text.indexOf( 59 );
                        int start = 0;

                        // The value is a list of "x;y;" pairs, each ending in ';'. conditionMode 10
                        // stops at the first visible cell, and 9 stops false at the first hidden
                        // one.
                        for ( ; sep != -1; sep = text.indexOf( 59, start ) )
                        {
                            // Trace for "3;4;5;6;": the first pass reads x 3 and y 4 and moves
                            // start to 4; the second reads x 5 and y 6 and moves start to 8, where
                            // no ';' is left and the loop ends. With neither mode 9 nor 10, met
                            // keeps the last cell's result.
                            short cellX = Short.parseShort( text.substring( start, sep ) );
                            sep++;
                            int next = text.indexOf( 59, sep );
                            short cellY = Short.parseShort( text.substring( sep, next ) );
                            met = Util.hasFlag( BattleController.cellSeenBy[ cellX ][ cellY ], BattleController.currentPlayer );

                            if ( met )
                            {
                                if ( BattleController.conditionMode == 10 )
                                    break;
                            }
                            else if ( BattleController.conditionMode == 9 )
                            {
                                met = false;
                                break;
                            }

                            start = next + 1;
                        }

                        break;
                    }

                // Keys 9, 10, 12 and unknown keys do not set met.
                case 9:
                case 10:
                case 12:
                default:
                    break;

                case 11:
                    // Key 11 is met once roundNumber reaches the stored round.
                    if ( ( (Integer) value ).intValue() <= BattleController.roundNumber )
                        met = true;
                    else
                        met = false;
                    break;

                case 13:
                    {
                        String text = (String) value;
                        byte maxCount = Byte.parseByte( text.substring( 0, text.indexOf( 59 ) ) );
                        byte player = Byte.parseByte( text.substring( text.indexOf( 59 ) + 1 ) );
                        Vector pieces = (Vector) BattleController.piecesByPlayer.get( BattleController.playerKeys[ player ] );

                        // This is met only while the player has fewer than sparseDecorAmount pieces. No
                        // list counts as not met.
                        if ( pieces == null || pieces.size() >= maxCount )
                            met = false;
                        else
                            met = true;

                        break;
                    }

                case 14:
                    {
                        String text = (String) value;
                        int sep = text.indexOf( 59 );

                        while ( sep != -1 )
                        {
                            // Key 14 holds unit ids each ending in ';' and is met for an id whose
                            // unit is gone. Mode 10 stops at the first missing unit and mode 9
                            // fails at the first present one; otherwise the last id decides.
                            if ( BattleController.getUnit( Short.parseShort( text.substring( 0, sep ) ) ) == null )
                                met = true;
                            else
                                met = false;

                            if ( met )
                            {
                                if ( BattleController.conditionMode == 10 )
                                    break;
                            }
                            else if ( BattleController.conditionMode == 9 )
                            {
                                met = false;
                                break;
                            }

                            text = text.substring( sep += 1 );
                            sep = text.indexOf( 59 );
                        }

                        break;
                    }

                case 15:
                    {
                        String text = (String) value;
                        int sep = text.indexOf( 59 );

                        while ( sep != -1 )
                        {
                            // Key 15 lists piece ids the same way and is met for a piece that is
                            // gone or owned by the current player.
                            SpriteState piece = BattleController.getPiece( Short.parseShort( text.substring( 0, sep ) ) );

                            if ( piece == null || piece.owner == BattleController.currentPlayer )
                                met = true;
                            else
                                met = false;

                            if ( met )
                            {
                                if ( BattleController.conditionMode == 10 )
                                    break;
                            }
                            else if ( BattleController.conditionMode == 9 )
                            {
                                met = false;
                                break;
                            }

                            text = text.substring( sep += 1 );
                            sep = text.indexOf( 59 );
                        }

                        break;
                    }

                case 16:
                    {
                        // Key 16 is met when the piece with the stored id is gone or is not the
                        // current player's.
                        SpriteState piece = BattleController.getPiece( (short) ( (Integer) value ).intValue() );

                        if ( piece == null || piece.owner != BattleController.currentPlayer )
                            met = true;
                        else
                            met = false;

                        break;
                    }

                case 17:
                    {
                        String text = (String) value;
                        // Key 17 holds "unit;order" and is met when that unit exists and has that
                        // order.
                        short unitId = Short.parseShort( text.substring( 0, text.indexOf( 59 ) ) );
                        short state = Short.parseShort( text.substring( text.indexOf( 59 ) + 1 ) );
                        Unit unit = BattleController.getUnit( unitId );

                        if ( unit == null || unit.order != state )
                            met = false;
                        else
                            met = true;

                        break;
                    }

                case 18:
                    {
                        String text = (String) value;
                        int first = text.indexOf( 59 );
                        int second = text.indexOf( 59, first + 1 );
                        // Key 18 holds "unit;x;y" and is met when that unit stands on that cell.
                        short unitId = Short.parseShort( text.substring( 0, first ) );
                        short cellX = Short.parseShort( text.substring( first + 1, second ) );
                        short cellY = Short.parseShort( text.substring( second + 1 ) );
                        Unit unit = BattleController.getUnit( unitId );

                        if ( unit == null || unit.posX != cellX || unit.posY != cellY )
                            met = false;
                        else
                            met = true;

                        break;
                    }

                case 19:
                    {
                        String text = (String) value;
                        // Key 19 holds "unit;carrier" and is met when the unit's carrierId equals
                        // the second number.
                        short unitId = Short.parseShort( text.substring( 0, text.indexOf( 59 ) ) );
                        short goal = Short.parseShort( text.substring( text.indexOf( 59 ) + 1 ) );
                        Unit unit = BattleController.getUnit( unitId );

                        if ( unit == null || unit.carrierId != goal )
                            met = false;
                        else
                            met = true;

                        break;
                    }

                case 20:
                    {
                        String text = (String) value;
                        // Key 20 holds "piece;building" and is met when any tile of that piece
                        // holds the building, including a tile still being built.
                        short pieceId = Short.parseShort( text.substring( 0, text.indexOf( 59 ) ) );
                        short building = Short.parseShort( text.substring( text.indexOf( 59 ) + 1 ) );
                        SpriteState piece = BattleController.getPiece( pieceId );

                        if ( piece != null )
                        {
                            int col = 0;

                            while ( true )
                            {
                                if ( col < piece.tiles.length )
                                {
                                    for ( int row = 0; row < piece.tiles[ 0 ].length; row++ )
                                    {
                                        if ( piece.tiles[ col ][ row ] == building )
                                        {
                                            met = true;
                                            break;
                                        }
                                    }

                                    if ( !met )
                                        col++;
                                    else
                                        break;
                                }
                                else
                                    break;
                            }
                        }

                        break;
                    }

                case 21:
                    {
                        String text = (String) value;
                        // Key 21 holds "unit;flag" and is met when that unit's seenBy has the flag
                        // set.
                        short unitId = Short.parseShort( text.substring( 0, text.indexOf( 59 ) ) );
                        short flag = Short.parseShort( text.substring( text.indexOf( 59 ) + 1 ) );
                        Unit unit = BattleController.getUnit( unitId );

                        if ( unit != null && Util.hasFlag( unit.seenBy, (byte) flag ) )
                            met = true;
                        else
                            met = false;

                        break;
                    }

                case 22:
                    {
                        String text = (String) value;
                        int sep = text.indexOf( 59 );

                        // The value is a list of "id;flag;" pairs, each ending in ';', with the
                        // same conditionMode 9 and 10 rules as case 8.
                        while ( sep != -1 )
                        {
                            // Trace for "4;1;9;2;": the first pass tests piece 4 with flag 1 and
                            // leaves "9;2;"; the second tests piece 9 with flag 2 and leaves "",
                            // which ends the loop.
                            short pieceId = Short.parseShort( text.substring( 0, sep ) );
                            String rest = text.substring( sep += 1 );
                            int next = rest.indexOf( 59 );
                            short flag = Short.parseShort( rest.substring( 0, next ) );
                            SpriteState piece = BattleController.getPiece( pieceId );

                            if ( piece == null || !Util.hasFlag( piece.seenBy, (byte) flag ) )
                                met = false;
                            else
                                met = true;

                            if ( !met )
                            {
                                if ( BattleController.conditionMode == 9 )
                                {
                                    met = false;
                                    break;
                                }
                            }
                            else if ( BattleController.conditionMode == 10 )
                                break;

                            text = rest.substring( sep = next + 1 );
                            sep = text.indexOf( 59 );
                        }

                        break;
                    }

                case 23:
                    {
                        String text = (String) value;
                        // Keys 23 and 24 hold "player;limit" and compare that player's reputation,
                        // at least or at most.
                        short player = Short.parseShort( text.substring( 0, text.indexOf( 59 ) ) );
                        short limit = Short.parseShort( text.substring( text.indexOf( 59 ) + 1 ) );

                        if ( BattleController.reputations[ player ] >= limit )
                            met = true;
                        else
                            met = false;

                        break;
                    }

                case 24:
                    {
                        String text = (String) value;
                        short player = Short.parseShort( text.substring( 0, text.indexOf( 59 ) ) );
                        short limit = Short.parseShort( text.substring( text.indexOf( 59 ) + 1 ) );

                        if ( BattleController.reputations[ player ] <= limit )
                            met = true;
                        else
                            met = false;

                        break;
                    }

                case 25:
                    // Keys 25 to 28 reuse the relation and piece-count helpers also used by the
                    // lose conditions.
                    met = compareRelation( value, true );
                    break;

                case 26:
                    met = compareRelation( value, false );
                    break;

                case 27:
                    met = countPieces( value, true );
                    break;

                case 28:
                    met = countPieces( value, false );
                    break;
            }

            // conditionMode 10 means any single requirement is enough
            if ( BattleController.conditionMode == 10 && met )
                return true;

            // Outside mode 10, one unmet condition makes the whole result false.
            allMet = allMet && met;
        }

        return allMet;
    }

    /**
     * The offers depend on missionIndex: missions 1 to 34 get 359, 360 and 363; missions 35 to 46
     * get all six; free games and missions above 46 get 358 to 362 without 363, the only command
     * that changes missionIndex.
     */
    private static void showUpgradeMenu()
    {
        GameState.showMenu( (byte) 81, null, BattleController.missionIndex > 0 && BattleController.missionIndex <= 46 ? (BattleController.missionIndex < 35 ? new short[]{ 359, 360, 363 } : new short[]{ 358, 359, 360, 361, 362, 363 }) : new short[]{ 358, 359, 360, 361, 362 }, Util.getText( (short) 355 ), new short[]{ 121, 122 }, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
    }

    /**
     * Always shows three rows, for record ids 2, 3 and 4, so the index dialog 22 returns, plus
     * one, gives MenuHelper.slot.
     */
    private static void showSaveList()
    {
        RecordStore store = null;

        try
        {
            store = RecordStore.open( "option", false );

            short[] itemIds = new short[ 3 ];
            Object[][] rows = new Object[ itemIds.length ][ 2 ];

            for ( int slot = 0; slot < rows.length; slot++ )
            {
                try
                {
                    short[] label;

                    // A missing, null or too short record throws inside this slot's try, and the
                    // row becomes an empty entry (394 with null columns).
                    byte[] record = store.getRecord( slot + 2 );

                    if ( record[ 0 ] == -1 )
                    {
                        label = Util.toChars( String.valueOf( record[ 1 ] ) + " " + Util.getString( (short) 175 ) );

                        if ( record[ 1 ] > 46 )
                        {
                            Util.loadTable( "missionRes", Util.missionTable );
                            Enumeration keys = Util.missionTable.keys();

                            while ( keys.hasMoreElements() )
                            {
                                Short key = (Short) keys.nextElement();

                                if ( ( (Byte) Util.missionTable.get( key ) ).byteValue() == record[ 1 ] )
                                {
                                    label = Util.toChars( Util.getString( key.shortValue() ) );
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        int value = MenuHelper.toUnsignedShort( record[ 0 ], record[ 1 ] );

                        if ( record.length >= 6 )
                            value = MenuHelper.toUnsignedInt( record[ 5 ], record[ 4 ], record[ 1 ], record[ 0 ] );

                        label = Util.toChars( String.valueOf( value ) );
                    }

                    itemIds[ slot ] = 379;
                    rows[ slot ][ 0 ] = label;

                    rows[ slot ][ 1 ] = new Integer( MenuHelper.toUnsignedShort( record[ 2 ], record[ 3 ] ) );
                }
                catch ( Exception e )
                {
                    // Missing or unreadable slots are shown as empty
                    itemIds[ slot ] = 394;
                    rows[ slot ][ 0 ] = null;
                    rows[ slot ][ 1 ] = null;
                }
            }

            // The dialog opens only if the store could be opened; otherwise nothing is shown.
            GameState.showListMenu( (byte) 22, false, null, itemIds, rows, (int[][]) null, null, (short) 191, new short[]{ 121, 122 }, (short[][]) null, GameData.playerStats[ BattleController.currentPlayer ][ 16 ] );
        }
        catch ( Exception ignored )
        {
        }

        try
        {
            // If opening failed, store is null, and the exception from close is ignored.
            store.close();
        }
        catch ( Exception ignored )
        {
        }
    }

    /**
     * Submission needs SMS or retry enabled and a stored best score for this board. A missing or
     * zero score refuses, and otherwise it must be at least finalScore.
     */
    private static boolean canSubmitScore()
    {
        // Example: a stored best of 500 with finalScore 480 allows submission; with finalScore 520
        // it does not.
        if ( GameState.smsEnabled || GameState.retryEnabled )
        {
            Short stored = (Short) GameState.starScores.get( new Integer( Util.boardId ) );
            short best = stored == null ? (short) 0 : stored.shortValue();
            return best != 0 && best >= BattleController.finalScore;
        }
        else
            return false;
    }

    private static void deleteSaves()
    {
        // Deletes the three named stores; a store that is missing or cannot be deleted is skipped.
        String[] names = new String[]{ "planetg", "records", "option" };

        for ( int index = 0; index < names.length; index++ )
        {
            try
            {
                RecordStore.delete( names[ index ] );
            }
            catch ( Exception ignored )
            {
            }
        }

        // Stores save0 through saveN are deleted, including N = MenuHelper.slot. Missing stores are
        // ignored.
        for ( int slot = 0; slot <= MenuHelper.slot; slot++ )
        {
            try
            {
                RecordStore.delete( "save" + slot );
            }
            catch ( Exception ignored )
            {
            }
        }
    }

    private static void sendScore()
    {
        // Text 606 is filled from entryKey only when it is absent, so later calls keep the first
        // value. Dialog 97 shows entryText, and case 97 sends the score on confirmation.
        Short key = new Short( (short) 606 );

        if ( Util.textTable.get( key ) == null )
            Util.textTable.put( key, Util.toChars( GameState.entryKey ) );

        GameState.showMessage( (byte) 97, null, (short) 606, new Object[]{ GameState.entryText }, new short[]{ 123, 132 }, (short) 195, 0 );
    }
}
