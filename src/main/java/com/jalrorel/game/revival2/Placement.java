package com.jalrorel.game.revival2;

import java.util.Enumeration;
import java.util.Vector;

// Dialog result handling, mission condition checks and the saved-record menus
final class Placement {

    // Returns 3 when the costs were paid and the unit was switched over, otherwise 1, 2 or 4
    static byte checkUnitState( Unit unit, Vector units, boolean silent )
    {
        int result = 0;
        // The switch cost is the target definition's cost minus the current one, times 10. For
        // example, target 12 and current 8 in column 4 give 120 - 80 = 40 gold. A cheaper target
        // gives a negative cost.
        int goldCost = (PlayerData.unitDefs[ PlayerData.unitDefs[ unit.type ][ 9 ] ][ 4 ] * 10) - 
                 (PlayerData.unitDefs[ unit.type ][ 4 ] * 10);
        int woodCost = (PlayerData.unitDefs[ PlayerData.unitDefs[ unit.type ][ 9 ] ][ 5 ] * 10) - 
                 (PlayerData.unitDefs[ unit.type ][ 5 ] * 10);
        
        if ( UnitState.wood[ unit.owner ] >= woodCost && GameWorld.gold[ unit.owner ] >= goldCost )
        {
            SpriteState home = GameWorld.getPiece( unit.homeId );
            
            if ( home != null )
            {
                int load = 0;
                
                // load sums column 6 of every listed unit sharing this unit's home, including the
                // unit itself when it is in the list.
                for ( int index = units.size() - 1; index >= 0; index-- )
                {
                    Unit other = GameWorld.findUnit( ((Short) units.elementAt( index )).shortValue() );
                    load = (other.homeId == unit.homeId) ? (load + PlayerData.unitDefs[ other.type ][ 6 ]) : load;
                }
                
                // The free capacity check comes first. Exceeding stats[0] gives 4 when this unit
                // is alone in the home garrison and 2 otherwise. Anything between the two limits
                // gives 1.
                if ( PlayerData.unitDefs[ PlayerData.unitDefs[ unit.type ][ 9 ] ][ 6 ] - PlayerData.unitDefs[ unit.type ][ 6 ] + load <= home.freeCapacity )
                    result = 3;
                else if ( PlayerData.unitDefs[ PlayerData.unitDefs[ unit.type ][ 9 ] ][ 6 ] - PlayerData.unitDefs[ unit.type ][ 6 ] + load > home.stats[ 0 ] )
                {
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
            
            // Resources are taken only on result 3. Every other result leaves gold, wood and the
            // unit unchanged.
            if ( result == 3 )
            {
                GameWorld.gold[ unit.owner ] -= goldCost;
                UnitState.wood[ unit.owner ] -= woodCost;
                unit.state = 33;
                unit.orderArg = 4;
            }
            else
            {
                // silent suppresses only the message. The result code is returned as usual.
                if ( unit.owner == GameWorld.localPlayer && !silent )
                    Display.showMessage( (byte) 0, new byte[]{ 2, PlayerData.unitDefs[ unit.type ][ 9 ] }, (short) 246, null, new short[]{ 121 }, (short) 318, PlayerData.playerStyles[ unit.owner ][ 16 ] );
            }
        }
        else
        {
            // Either shortfall can be zero or negative when only the other resource is short.
            if ( unit.owner == GameWorld.localPlayer && !silent )
                UnitState.reportShortage( (byte) 2, PlayerData.unitDefs[ unit.type ][ 9 ], goldCost - GameWorld.gold[ unit.owner ], woodCost - UnitState.wood[ unit.owner ], (short) 318, unit.owner );
        }
        
        return (byte) result;
    }


    /**
     * Empties one grid cell of a piece, optionally paying back half the build cost. If the cell is
     * the one in progress, the active markers and upgrade level are cleared too.
     */
    public static void clearTile( SpriteState piece, int row, int col, boolean refund )
    {
        if ( refund )
        {
            byte building = piece.grid[ row ][ col ];
            int goldBack;
            int woodBack;
            
            if ( piece.upgradeLevel >= 0 )
            {
                // The refund is half of ten times the cost, rounded down by the shift. A cost of 7
                // gives 70 >> 1 = 35.
                goldBack = (UnitState.unitStats[ building ][ 3 ] * 10) >> 1;
                woodBack = (UnitState.unitStats[ building ][ 6 ] * 10) >> 1;
            }
            else if ( piece.upgradeLevel < 0 )
            {
                // When upgradeLevel is negative, the refund uses the cost of the row named by
                // column 1 of the building's stats.
                goldBack = (UnitState.unitStats[ UnitState.unitStats[ building ][ 1 ] ][ 3 ] * 10) >> 1;
                woodBack = (UnitState.unitStats[ UnitState.unitStats[ building ][ 1 ] ][ 6 ] * 10) >> 1;
            }
            else
                woodBack = goldBack = 0;
            
            GameWorld.gold[ piece.owner ] += goldBack;
            UnitState.wood[ piece.owner ] += woodBack;
        }
        
        piece.grid[ row ][ col ] = -1;
        
        // Clearing the cell that is under construction must also drop the active markers,
        // otherwise they would point at an empty cell.
        if ( piece.activeRow == row && piece.activeCol == col )
        {
            piece.activeRow = -1;
            piece.activeCol = -1;
            piece.upgradeLevel = 0;
        }
    }

    /**
     * Runs one of the bonus commands 358 to 363. Each applied command except 363 subtracts its
     * rewardTable entry, at index command - 358, from statCounters[13].
     */
    private static void handleMenuAction( short command )
    {
        switch ( command )
        {
            case 358:
                // The region is redrawn on the main graphics and, when buffering is on, on the
                // back buffer too, so both surfaces stay in step.
                GameWorld.drawRegion( GameWorld.graphics, 2, 2, GameWorld.regionW, GameWorld.regionH, 0, 0, GameWorld.gridCols, GameWorld.gridRows, GameWorld.localPlayer );

                if ( Display.useBuffer )
                    GameWorld.drawRegion( GameWorld.backBuffer, GameWorld.viewWidth, GameWorld.viewHeight, GameWorld.viewX, GameWorld.viewY, 0, 0, GameWorld.gridCols, GameWorld.gridRows, GameWorld.localPlayer );

                GameWorld.statCounters[ 13 ][ GameWorld.localPlayer ] -= GameWorld.rewardTable[ 0 ];
                break;

            case 359:
                GameWorld.gold[ GameWorld.localPlayer ] += 10000;
                GameWorld.statCounters[ 13 ][ GameWorld.localPlayer ] -= GameWorld.rewardTable[ 1 ];
                break;

            case 360:
                UnitState.wood[ GameWorld.localPlayer ] += 10000;
                GameWorld.statCounters[ 13 ][ GameWorld.localPlayer ] -= GameWorld.rewardTable[ 2 ];
                break;

            case 361:
                // The result is capped at 40, so a value that was already 40 or more stays at 40.
                GameWorld.baseCosts[ GameWorld.localPlayer ] = (byte) Math.min( 40, GameWorld.baseCosts[ GameWorld.localPlayer ] + 50 );
                GameWorld.statCounters[ 13 ][ GameWorld.localPlayer ] -= GameWorld.rewardTable[ 3 ];
                break;

            case 362:
                {
                    // This centre cell formula must stay identical to the one in dialog 81, so the
                    // cell validated there is the cell spawned on here.
                    short i = GameWorld.wrapIndex( GameWorld.cameraX + ( GameWorld.cellWidth >> 1 ) + ( GameWorld.cellHeight >> 1 ), GameWorld.gridCols );
                    short j = GameWorld.wrapIndex( GameWorld.cameraY - ( GameWorld.cellWidth >> 1 ) + ( GameWorld.cellHeight >> 1 ), GameWorld.gridRows );
                    
                    // Nothing is spawned or deducted unless the cell passes the same three checks
                    // dialog 81 made before confirming.
                    if ( Renderer.isAllowed( GameWorld.tileCodes[ i ][ j ], GameWorld.localPlayer ) && GameWorld.isHighCell( i, j ) && GameWorld.cellItems[ i ][ j ] == 0 )
                    {
                        GameWorld.spawnUnit( new Unit( GameWorld.localPlayer, i, j, (byte) 19, (byte) 1, (short) 0 ), -1, true );
                        GameWorld.statCounters[ 13 ][ GameWorld.localPlayer ] -= GameWorld.rewardTable[ 4 ];
                    }
                    break;
                }

            case 363:
                // This only acts when currentTurn is between 1 and 45, so the walk never passes
                // 46.
                if ( GameWorld.currentTurn > 0 && GameWorld.currentTurn < 46 )
                {
                    GameWorld.currentTurn++;
                    
                    while ( GameWorld.isTurnDone( GameWorld.currentTurn ) && GameWorld.currentTurn < 46 )
                        GameWorld.currentTurn++;
                    
                    // The loop stops on the first turn not yet done, and this step goes back one.
                    // For example, from turn 5 with turns 6 and 7 done and 8 not, the turn ends at
                    // 7. If turn 6 is not done, the turn stays at 5.
                    GameWorld.currentTurn--;
                    GameWorld.cleanupPending = true;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handles the dialog or key given by Session.keyCode. Returns true when a new dialog or screen
     * has been opened, false to go back to normal play.
     */
    public static boolean dispatchEvent()
    {
        // Every event restarts the display timing, so a dialog never times out from time spent
        // before it.
        Display.elapsed = 0L;
        Display.timeout = 999999;
        
        // Only dialog 19 keeps a pending review alive. Any other event cancels it.
        if ( Session.keyCode != 19 )
            GameWorld.reviewPending = false;
        
        switch ( Session.keyCode )
        {
            case 14:
                GameWorld.currentTurn++;
                Display.showMap = true;
                GameWorld.stage = 1;
                GameWorld.phase2 = 0;
                GameWorld.lockedIds.removeAllElements();
                GameWorld.lockedIds.addElement( new Byte( (byte) 0 ) );
                Stats.showPage( (byte) 2 );
                Display.openLevel();
                return true;

            case 15:
                GameWorld.actionQueue.removeAllElements();
                GameWorld.cooldown = 0;
                GameWorld.activeUnit = null;
                GameWorld.flagActive = false;
                GameWorld.showTurnSummary( false );
                return true;

            case 16:
                GameWorld.queues[ GameWorld.localPlayer ].removeAllElements();

                if ( !GameWorld.finalWave )
                    Display.recordScore( Renderer.levelNumber, ( Display.stageIndex + 1 ) * -100 + GameWorld.baseCosts[ GameWorld.localPlayer ] );

                GameWorld.busy2 = true;
                Display.showChoice( (byte) 17, null, new short[]{ 512, 438, 514 }, Renderer.lookupText( (short) 182 ), new short[]{ 121 }, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
                return true;

            case 68:
                {
                    int rankRaised = 0;

                    if ( GameWorld.currentTurn == 0 )
                    {
                        Display.updateBest();

                        if ( Display.bestLevel >= 4 )
                        {
                            int rank = 4;

                            // Each later test overrides the earlier ones, so the highest threshold
                            // passed wins. A score of 25 passes 20 but not 30 and gives rank 7.
                            // Scores up to 5 keep rank 4.
                            if ( Display.score > 5 )
                                rank = 5;

                            if ( Display.score > 10 )
                                rank = 6;

                            if ( Display.score > 20 )
                                rank = 7;

                            if ( Display.score > 30 )
                                rank = 8;

                            if ( Display.score > 40 )
                                rank = 9;

                            if ( Display.score > 60 )
                                rank = 10;

                            if ( Display.score > 80 )
                                rank = 11;

                            if ( Display.score > 100 )
                                rank = 12;

                            // The rank is only stored and the stats saved when it beats the stored
                            // best. rankRaised then delays score submission until dialog 88.
                            if ( rank > Display.bestLevel )
                            {
                                Display.bestLevel = (byte) rank;
                                Stats.updateStats();
                                rankRaised = 1;
                            }
                        }
                    }

                    boolean rankAllowed = isRankAllowed();

                    if ( rankRaised != 0 )
                    {
                        // Dialog 88 is handled in case 88 below. The two flags set here decide
                        // whether that handler sends the score or offers the retry prompt.
                        Display.showMessage( (byte) 88, new byte[]{ 2, 0 }, (short) 471, new Object[]{ new Short( (short) ( Display.bestLevel + 472 ) ) }, new short[]{ 121 }, (short) 189, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );

                        if ( rankAllowed )
                        {
                            if ( Display.smsEnabled && Display.roundScore != 0 && GameWorld.frame != 0 && GameWorld.stage == 1 && GameWorld.currentTurn == 0 && !GameWorld.finalWave && !GameWorld.autoPlay )
                                GameWorld.networkReady = true;
                            else if ( Display.retryEnabled && Display.roundScore != 0 && GameWorld.frame != 0 && GameWorld.stage == 1 && GameWorld.currentTurn == 0 && !GameWorld.finalWave && !GameWorld.autoPlay )
                                GameWorld.connected = true;
                        }

                        return true;
                    }
                    else if ( rankAllowed )
                    {
                        if ( Display.smsEnabled && Display.roundScore != 0 && GameWorld.frame != 0 && GameWorld.stage == 1 && GameWorld.currentTurn == 0 && !GameWorld.finalWave && !GameWorld.autoPlay )
                        {
                            sendScore();
                            return true;
                        }
                        else if ( Display.retryEnabled && Display.roundScore != 0 && GameWorld.frame != 0 && GameWorld.stage == 1 && GameWorld.currentTurn == 0 && !GameWorld.finalWave && !GameWorld.autoPlay )
                        {
                            Display.showMessage( (byte) 98, null, (short) 196, null, new short[]{ 123, 132 }, (short) 195, 0 );
                            return true;
                        }
                    }

                    // When no submission applies, the board is reset. True is returned only when
                    // the level is missing and the whole state is cleared.
                    Display.resetBoard();

                    if ( !Display.hasLevel( Renderer.levelNumber ) )
                    {
                        Display.gridData = (int[][]) null;
                        Display.clearState();
                        Placement2.reset();
                        return true;
                    }
                    else
                        return false;
                }

            case 70:
                if ( checkRequirements() )
                    GameWorld.cleanupPending = true;

                return false;

            case 88:
                // networkReady and connected were set in case 68 while the rank message was
                // showing. Only one of them can be set there.
                if ( GameWorld.networkReady )
                    sendScore();
                else if ( GameWorld.connected )
                    Display.showMessage( (byte) 98, null, (short) 196, null, new short[]{ 123, 132 }, (short) 195, 0 );
                else
                {
                    Display.resetBoard();

                    if ( !Display.hasLevel( Renderer.levelNumber ) )
                    {
                        Display.gridData = (int[][]) null;
                        Display.clearState();
                        Placement2.reset();
                        return true;
                    }
                }

                return false;

            case 89:
                if ( SmsUtil.isSupported() && !Display.smsFailed && Session.result.equals( String.valueOf( 123 ) ) )
                {
                    Display.writing = true;
                    // The message is text 1003, then "a", then one digit per slot: 1 when the slot
                    // is 0 or more, 0 when it is negative. Slots {-1, 3, 0, -1} give the suffix
                    // "a0110".
                    String message = "" + Renderer.textOf( (short) 1003 ) + "a" + ( Display.slots[ 0 ] < 0 ? 0 : 1 ) + "" + ( Display.slots[ 1 ] < 0 ? 0 : 1 ) + "" + ( Display.slots[ 2 ] < 0 ? 0 : 1 ) + "" + ( Display.slots[ 3 ] < 0 ? 0 : 1 );
                    SmsUtil.sendSms( Renderer.textOf( (short) 1002 ), message );
                }

                Display.delay( 500L );

                if ( Display.lastInfo != null )
                    Display.dismiss( Display.lastInfo );

                // Saved data is deleted whichever choice was made and whether or not the SMS was
                // sent.
                deleteSaves();
                Display.menu.update();
                return true;

            case 97:
                if ( Session.result.equals( String.valueOf( 123 ) ) )
                {
                    String text = Display.smsPrefix + Display.roundScore;

                    // The checksum is worked out over the prefix and score only, then appended
                    // after "++".
                    if ( Display.hasChecksum )
                        text = text + "++" + Checksum.compute( text );

                    // writing stays set for the whole send and the 800 ms pause after it, and is
                    // cleared afterwards.
                    Display.writing = true;
                    SmsUtil.sendSms( Display.smsNumber, text );
                    Display.delay( 800L );
                    Display.writing = false;
                }

                // After the score prompt, retry takes priority over a pending save prompt. The
                // board is reset only when neither applies.
                if ( Display.retryEnabled )
                    Display.showMessage( (byte) 98, null, (short) 196, null, new short[]{ 123, 132 }, (short) 195, 0 );
                else if ( Display.pendingSave )
                {
                    Display.pendingSave = false;
                    Display.showMessage( (byte) 69, null, (short) 492, null, new short[]{ 123, 132 }, (short) 404, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
                }
                else
                {
                    Display.resetBoard();

                    if ( !Display.hasLevel( Renderer.levelNumber ) )
                    {
                        Display.gridData = (int[][]) null;
                        Display.clearState();
                        Placement2.reset();
                    }
                }

                return true;

            case 98:
                if ( Session.result.equals( String.valueOf( 123 ) ) )
                {
                    Display.inputActive = true;
                    Display.pollTicks = 0;
                    Display.showInput( (byte) 74, null, new short[]{ 121, 126 }, (short) 349, Display.playerName, 30, true, true );
                    Session.defaultSpacing = 10;
                }
                else if ( Session.result.equals( String.valueOf( 132 ) ) )
                {
                    if ( Display.pendingSave )
                    {
                        Display.pendingSave = false;
                        Display.showMessage( (byte) 69, null, (short) 492, null, new short[]{ 123, 132 }, (short) 404, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
                    }
                    else
                    {
                        Display.resetBoard();

                        if ( !Display.hasLevel( Renderer.levelNumber ) )
                        {
                            Display.gridData = (int[][]) null;
                            Display.clearState();
                            Placement2.reset();
                        }
                    }
                }

                return true;

            default:
                // All the dialogs below need a result. A null result ends the event with no
                // change.
                if ( Session.result == null )
                    return false;

                Object result = Session.result;

                switch ( Session.keyCode )
                {
                    case 1:
                        {
                            Unit unit = GameWorld.currentUnit();

                            if ( unit != null )
                            {
                                switch ( ( (Short) result ).shortValue() )
                                {
                                    case 298:
                                        GameWorld.viewMode = 0;
                                        GameWorld.refreshNeeded = true;
                                        PlayerData.queueMode = 0;
                                        PlayerData.reserved.removeAllElements();
                                        PlayerData.queued.removeAllElements();
                                        PlayerData.spawned.removeAllElements();
                                        Session.options = new short[]{ 121, 122 };
                                        break;

                                    case 299:
                                        GameWorld.showUnitInfo( unit );
                                        return true;

                                    case 300:
                                        UnitState.demolish( unit );
                                        return true;

                                    case 301:
                                        GameWorld.flagCell( unit.cellX, unit.cellY );
                                        return true;

                                    case 305:
                                        GameWorld.viewMode = 0;
                                        GameWorld.pendingUnit = unit;
                                        Session.options = new short[]{ 121, 122 };
                                        GameWorld.selectingMode = true;
                                        GameWorld.moveLocked = false;
                                        break;

                                    case 306:
                                        unit.orderArg = 0;
                                        GameWorld.buildUnitMenu();
                                        return true;

                                    case 307:
                                        unit.orderArg = 100;
                                        GameWorld.buildUnitMenu();
                                        return true;

                                    case 310:
                                        GameWorld.showStatus( unit );
                                        return true;

                                    case 316:
                                        if ( PlayerData.isBlocked( unit.cellX, unit.cellY, 3 ) )
                                            Display.showMessage( (byte) 0, new byte[]{ 2, unit.type }, (short) 240, null, new short[]{ 121 }, (short) 168, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
                                        else
                                        {
                                            boolean found = false;

                                            for ( int dx = -1; dx <= 1; dx++ )
                                            {
                                                short nx = GameWorld.wrapIndex( unit.cellX + dx, GameWorld.gridCols );

                                                for ( int dy = -1; dy <= 1;
                                                        dy++ )
                                                {
                                                    short ny = GameWorld.wrapIndex( unit.cellY + dy, GameWorld.gridRows );

                                                    // The 3x3 area around the unit is scanned with
                                                    // wrapping, and any tile whose definition has column
                                                    // 2 above zero allows the action.
                                                    if ( PlayerData.tileDefs[ GameWorld.cellHeights[ nx ][ ny ] ][ 2 ] > 0 )
                                                        found = true;
                                                }
                                            }

                                            // Dialog 2 is confirmed in case 2 below, where the
                                            // piece is created on the unit's cell.
                                            if ( found )
                                                Display.showMessage( (byte) 2, new byte[]{ 2, unit.type }, (short) 239, null, new short[]{ 123, 132 }, (short) 168, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
                                            else
                                                Display.showMessage( (byte) 0, new byte[]{ 2, unit.type }, (short) 241, null, new short[]{ 121 }, (short) 168, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
                                        }

                                        return true;

                                    case 317:
                                        unit.movesLeft = 0;
                                        GameWorld.viewMode = 0;
                                        GameWorld.repaintRequested = true;
                                        GameWorld.dirty = true;
                                        break;

                                    case 318:
                                        {
                                            int goldCost = ( PlayerData.unitDefs[ PlayerData.unitDefs[ unit.type ][ 9 ] ][ 4 ] * 10 ) - ( PlayerData.unitDefs[ unit.type ][ 4 ] * 10 );
                                            int woodCost = ( PlayerData.unitDefs[ PlayerData.unitDefs[ unit.type ][ 9 ] ][ 5 ] * 10 ) - ( PlayerData.unitDefs[ unit.type ][ 5 ] * 10 );
                                            // Dialog 34 is confirmed in case 34, which pays
                                            // through checkUnitState using the same cost formula.
                                            Display.showMessage( (byte) 34, new byte[]{ 2, PlayerData.unitDefs[ unit.type ][ 9 ] }, (short) 274, new Object[]{ new Integer( goldCost ), new Integer( woodCost ) }, new short[]{ 123, 132 }, (short) 318, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
                                            return true;
                                        }

                                    case 319:
                                        unit.state = 2;

                                        if ( unit.type == 1 )
                                            GameWorld.selectedUnit = null;

                                        GameWorld.viewMode = 0;
                                        GameWorld.repaintRequested = true;
                                        GameWorld.dirty = true;
                                        break;

                                    case 320:
                                        if ( unit.targetX != -1 && unit.movesLeft > 0 )
                                            GameWorld.moveLocked = false;

                                        unit.state = 1;
                                        unit.targetX = -1;
                                        unit.targetY = -1;
                                        GameWorld.viewMode = 0;
                                        GameWorld.repaintRequested = true;
                                        break;

                                    case 321:
                                        {
                                            short[] itemIds = new short[ unit.cargo.size() ];
                                            int[][] icons = new int[ unit.cargo.size() ][ 2 ];

                                            for ( int index = 0; index < unit.cargo.size(); index++ )
                                            {
                                                Unit carried = GameWorld.findUnit( ( (Short) unit.cargo.elementAt( index ) ).shortValue() );
                                                itemIds[ index ] = (short) ( carried.type + 96 );
                                                icons[ index ][ 0 ] = 2;
                                                icons[ index ][ 1 ] = carried.type;
                                            }

                                            // Dialog 3 returns one "true"/"false" field per cargo
                                            // unit, in cargo order. Case 3 reads them.
                                            Display.showTable( (byte) 3, true, new byte[]{ 2, unit.type }, itemIds, (Object[][]) null, icons, null, (short) 169, new short[]{ 121, 122 }, (short[][]) null, PlayerData.playerStyles[ unit.owner ][ 16 ] );
                                            return true;
                                        }

                                    case 322:
                                        {
                                            if ( PlayerData.unitDefs[ unit.type ][ 3 ] == 0 )
                                            {
                                                for ( int dx = -1; dx <= 1; dx++ )
                                                {
                                                    short nx = GameWorld.wrapIndex( unit.cellX + dx, GameWorld.gridCols );

                                                    for ( int dy = -1; dy <= 1; dy++ )
                                                    {
                                                        short ny = GameWorld.wrapIndex( unit.cellY + dy, GameWorld.gridRows );

                                                        if ( GameWorld.inBounds( nx, ny ) )
                                                        {
                                                            SpriteState neighbour = GameWorld.getPiece( GameWorld.cellItems[ nx ][ ny ] );

                                                            // The neighbour's grid is read at the cell facing
                                                            // back toward the unit. A neighbour at dx=1, dy=-1
                                                            // is checked at grid[0][2]. The last match found in
                                                            // scan order wins.
                                                            if ( neighbour.owner == unit.owner && unit.homeId != neighbour.id && neighbour.grid[ (-dx) + 1 ][ (-dy) + 1 ] == 20 )
                                                                unit.homeId = neighbour.id;
                                                        }
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                SpriteState piece = GameWorld.getPiece( GameWorld.cellItems[ unit.cellX ][ unit.cellY ] );
                                                PlayerData.refreshPiece( piece );

                                                // The home must keep room for the unit: stats[0]
                                                // minus upkeep must be at least the unit's column 6
                                                // value.
                                                if ( piece == null || piece.stats[ 0 ] - PlayerData.upkeep < PlayerData.unitDefs[ unit.type ][ 6 ] )
                                                {
                                                    Display.showMessage( (byte) 0, new byte[]{ 2, unit.type }, (short) 246, null, new short[]{ 121 }, (short) 189, PlayerData.playerStyles[ unit.owner ][ 16 ] );
                                                    return true;
                                                }

                                                unit.homeId = piece.id;
                                            }
                                            break;
                                        }

                                    case 329:
                                        GameWorld.showUnitOverview();
                                        return true;

                                    default:
                                        break;
                                }
                            }

                            return false;
                        }

                    case 2:
                        if ( result.equals( String.valueOf( 123 ) ) )
                        {
                            Unit unit = GameWorld.currentUnit();
                            SpriteState piece = PlayerData.createPiece( unit, Renderer.pickLabel() );
                            byte unitFlags = unit.flags;

                            // When the spawn is refused, nothing is counted and the unit keeps its
                            // home.
                            if ( !GameWorld.spawnOk( piece, -1 ) )
                                return false;

                            GameWorld.statCounters[ 5 ][ unit.owner ]++;
                            // The new piece takes the flags the unit had before the piece was
                            // created.
                            piece.flags = unitFlags;
                            unit.homeId = piece.id;
                            GameWorld.clearCell( unit.cellX, unit.cellY );
                            GameWorld.selectTile( unit.cellX, unit.cellY, true );
                        }
                        return false;

                    case 3:
                        {
                            Unit carrier = GameWorld.currentUnit();
                            Vector remaining = new Vector();
                            Vector stack = new Vector();
                            stack.addElement( new Short( carrier.id ) );

                            // Field indexes into the result string start at 1, so field n selects
                            // cargo element n-1.
                            for ( byte index = 1; index <= carrier.cargo.size(); index++ )
                            {
                                if ( "true".equals( Renderer.fieldAt( (String) result, index ) ) )
                                {
                                    Short cargoId = (Short) carrier.cargo.elementAt( index - 1 );
                                    Unit cargoUnit = GameWorld.findUnit( cargoId.shortValue() );
                                    cargoUnit.state = 1;
                                    cargoUnit.cellX = carrier.cellX;
                                    cargoUnit.cellY = carrier.cellY;
                                    cargoUnit.pathStep = 0;
                                    cargoUnit.movesLeft = (byte) Math.max( 1, cargoUnit.movesLeft );
                                    stack.addElement( cargoId );
                                    GameWorld.pendingIds.addElement( cargoId );
                                    GameWorld.lastBuilderId = carrier.id;
                                    GameWorld.selectedId = cargoId;
                                    GameWorld.selectedUnit = cargoUnit;
                                }
                                else
                                    remaining.addElement( carrier.cargo.elementAt( index - 1 ) );
                            }

                            // This tests the global pending list, not just what this call added.
                            // Ids pending from earlier still let the code continue.
                            if ( GameWorld.pendingIds.size() == 0 )
                                return false;

                            // The stack always starts with the carrier. A size above 1 means at
                            // least one cargo unit was unloaded this time, and only then is the
                            // cargo list replaced.
                            if ( stack.size() > 1 )
                            {
                                carrier.cargo = remaining;
                                carrier.movesLeft = 0;
                                GameWorld.lastEvent--;
                                // Each new stack is keyed one below the previous key. The cell
                                // then points at the stack key instead of the carrier.
                                GameWorld.stacks.put( new Short( GameWorld.lastEvent ), stack );
                                GameWorld.cellItems[ carrier.cellX ][ carrier.cellY ] = GameWorld.lastEvent;
                            }

                            GameWorld.selectNext( false, true );
                            GameWorld.dirty = true;
                            return false;
                        }

                    case 4:
                        switch ( ( (Short) result ).shortValue() )
                        {
                            case 343:
                            case 344:
                                showSavedGames();
                                return true;

                            case 345:
                                if ( Display.stageIndex == 3 )
                                    Display.showMessage( (byte) 0, null, (short) 271, null, new short[]{ 121 }, (short) 189, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
                                else
                                    showOptions( (byte) 23, (short) 192, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );

                                return true;

                            case 346:
                                Stats.showPageByKey( (short) 183 );
                                return true;

                            case 347:
                                Display.showSummary( PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
                                return true;

                            case 348:
                                Display.refresh( true, true );
                                return true;

                            case 352:
                                Display.showMessage( (byte) 18, null, (short) 262, null, new short[]{ 123, 132 }, (short) 178, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
                                return true;

                            case 353:
                                // The turn walks back past completed turns first, so the map opens
                                // on the turn before the finished run.
                                if ( GameWorld.currentTurn > 0 )
                                {
                                    if ( GameWorld.currentTurn <= 46 )
                                        while ( GameWorld.isTurnDone( GameWorld.currentTurn ) )
                                            GameWorld.currentTurn--;

                                    Display.showMap = true;
                                    GameWorld.stage = 1;
                                    GameWorld.phase2 = 0;
                                    GameWorld.lockedIds.removeAllElements();
                                    GameWorld.lockedIds.addElement( new Byte( (byte) 0 ) );
                                    Stats.showPage( (byte) 2 );

                                    // Past turn 46 the map state is set but no level is opened,
                                    // and control falls to the return false below.
                                    if ( GameWorld.currentTurn <= 46 )
                                    {
                                        Display.openLevel();
                                        return true;
                                    }
                                }
                                else
                                {
                                    // From turn 0 the level is restarted instead of opening the
                                    // map.
                                    Display.returnScreen = 525;
                                    Display.menuIndex = (byte) ( GameWorld.currentPlayer2 + 2 );
                                    Display.needsRedraw = true;
                                    GameWorld.initLevel( false );
                                }
                                break;

                            case 354:
                                Display.showMessage( (byte) 82, null, (short) 357, new Object[]{ Display.offerText }, new short[]{ 123, 132 }, (short) 355, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
                                return true;

                            case 355:
                                if ( GameWorld.statCounters[ 13 ][ GameWorld.localPlayer ] < 0 )
                                    showUpgradeMenu();
                                return true;

                            case 498:
                                GameWorld.showTurnSummary( true );
                                return true;

                            default:
                                break;
                        }
                        return false;

                    case 5:
                        {
                            // Option numbers must match the order in which the menu was built:
                            // first the passing unitDefs rows, then the passing unitStats rows,
                            // with the same filters. Otherwise the chosen index picks the wrong
                            // row.
                            int option = 0;

                            for ( int defIndex = 0; defIndex < PlayerData.unitDefs.length; defIndex++ )
                            {
                                if ( UnitState.excludedRows[ GameWorld.localPlayer ][ 0 ] != defIndex && UnitState.excludedRows[ GameWorld.localPlayer ][ 1 ] != defIndex && Renderer.isAllowed( UnitState.lockMasks[ PlayerData.unitDefs[ defIndex ][ 7 ] ], GameWorld.localPlayer ) && Renderer.isAllowed( UnitState.unlockMasks[ PlayerData.unitDefs[ defIndex ][ 8 ] ], GameWorld.localPlayer ) && !Renderer.isAllowed( UnitState.lockMasks[ defIndex ], GameWorld.localPlayer ) )
                                {
                                    if ( result.equals( String.valueOf( option ) ) )
                                    {
                                        UnitState.pickState[ GameWorld.localPlayer ] = 1;
                                        GameWorld.activeSlot2[ GameWorld.localPlayer ] = (byte) defIndex;
                                        return false;
                                    }

                                    option++;
                                }
                            }

                            for ( int statIndex = 0; statIndex < UnitState.unitStats.length; statIndex++ )
                            {
                                if ( UnitState.excludedCols[ GameWorld.localPlayer ][ 0 ] != statIndex && UnitState.excludedCols[ GameWorld.localPlayer ][ 1 ] != statIndex && Renderer.isAllowed( UnitState.lockMasks[ UnitState.unitStats[ statIndex ][ 7 ] ], GameWorld.localPlayer ) && Renderer.isAllowed( UnitState.unlockMasks[ UnitState.unitStats[ statIndex ][ 8 ] ], GameWorld.localPlayer ) && !Renderer.isAllowed( UnitState.unlockMasks[ statIndex ], GameWorld.localPlayer ) )
                                {
                                    if ( result.equals( String.valueOf( option ) ) )
                                    {
                                        UnitState.pickState[ GameWorld.localPlayer ] = 2;
                                        GameWorld.activeSlot2[ GameWorld.localPlayer ] = (byte) statIndex;
                                        return false;
                                    }

                                    option++;
                                }
                            }

                            UnitState.pickState[ GameWorld.localPlayer ] = 0;
                            GameWorld.activeSlot2[ GameWorld.localPlayer ] = -1;
                            return false;
                        }

                    case 12:
                        if ( result.equals( String.valueOf( 123 ) ) )
                        {
                            PlayerData.resetPlacement( GameWorld.currentUnit() );
                            GameWorld.selectedUnit = null;
                            GameWorld.viewMode = 0;
                            GameWorld.repaintRequested = true;
                        }

                        return false;

                    case 17:
                        switch ( ( (Short) result ).shortValue() )
                        {
                            case 427:
                                Display.menu.update();
                                return true;

                            case 438:
                                {
                                    showOptions( (byte) 23, (short) 192, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
                                    return true;
                                }

                            case 512:
                                if ( GameWorld.currentTurn > 0 )
                                {
                                    if ( GameWorld.currentTurn <= 46 )
                                        while ( GameWorld.isTurnDone( GameWorld.currentTurn ) )
                                            GameWorld.currentTurn--;

                                    Display.showMap = true;
                                    GameWorld.stage = 1;
                                    GameWorld.phase2 = 0;
                                    GameWorld.lockedIds.removeAllElements();
                                    GameWorld.lockedIds.addElement( new Byte( (byte) 0 ) );
                                    Stats.showPage( (byte) 2 );

                                    if ( GameWorld.currentTurn <= 46 )
                                    {
                                        Display.openLevel();
                                        return true;
                                    }
                                }
                                else
                                {
                                    Display.returnScreen = 525;
                                    Display.menuIndex = (byte) ( GameWorld.currentPlayer2 + 2 );
                                    Display.needsRedraw = true;
                                    GameWorld.initLevel( false );
                                }
                                break;

                            case 513:
                                Display.clearState();
                                Placement2.reset();
                                return true;

                            case 514:
                                GameWorld.showTurnSummary( false );
                                return true;

                            default:
                                break;
                        }
                        return false;

                    case 18:
                        if ( result.equals( String.valueOf( 123 ) ) )
                        {
                            GameWorld.showTurnSummary( false );
                            return true;
                        }

                        return false;

                    case 19:
                        {
                            // The queue must be non-empty here, since lastElement throws on an
                            // empty Vector. The entry is removed whatever the owner.
                            Frame entry = (Frame) GameWorld.queues[ GameWorld.localPlayer ].lastElement();
                            SpriteState piece = (SpriteState) entry.args[ 0 ];

                            if ( piece == null || piece.owner != GameWorld.localPlayer )
                                GameWorld.reviewPending = false;
                            else
                            {
                                GameWorld.clearCell( piece.cellX, piece.cellY );
                                GameWorld.selectTile( piece.cellX, piece.cellY, false );
                            }

                            GameWorld.queues[ GameWorld.localPlayer ].removeElement( entry );
                            return false;
                        }

                    case 20:
                        {
                            // The sound flag is captured before the settings are applied, so that
                            // switching it from off to on can be detected below.
                            boolean soundWasOn = Display.flags[ Display.soundIdx ];
                            Display.applySettings();

                            GameWorld.gameOver = Display.flags[ Display.vibrateIdx ];
                            AppContext.musicOn = Display.flags[ Display.musicIdx ];

                            if ( !Display.isTouch )
                                AppContext.vibrationOn = Display.flags[ Display.autoIdx ];

                            if ( AppContext.vibrationOn )
                                Display.applyFeedback( GameWorld.getVisibleSlots(), -1 );
                            else
                                Display.soundPlayer.flush();

                            if ( !soundWasOn && Display.flags[ Display.soundIdx ] )
                            {
                                GameWorld.redrawRegion( GameWorld.graphics, 2, 2, GameWorld.regionW, GameWorld.regionH );

                                if ( Display.useBuffer )
                                {
                                    GameWorld.redrawRegion( GameWorld.backBuffer, GameWorld.viewWidth, GameWorld.viewHeight, GameWorld.viewX, GameWorld.viewY );
                                    GameWorld.debugOn = false;
                                }
                            }

                            Stats.updateStats();
                            return false;
                        }

                    case 21:
                        {
                            Unit unit = GameWorld.currentUnit();
                            Vector stack = (Vector) GameWorld.stacks.get( new Short( GameWorld.cellItems[ unit.cellX ][ unit.cellY ] ) );
                            // The result is the position in the stack as listed in the dialog. The
                            // picked unit is then moved to the end.
                            Unit picked = GameWorld.findUnit( ( (Short) stack.elementAt( Integer.parseInt( (String) result ) ) ).shortValue() );
                            // Move the picked unit to the top of the stack
                            stack.removeElement( new Short( picked.id ) );
                            stack.addElement( new Short( picked.id ) );

                            if ( picked.movesLeft > 0 )
                            {
                                GameWorld.selectedId = picked.id;
                                GameWorld.selectedUnit = picked;

                                // State 1 opens the unit menu in view mode 1, and any other state
                                // in view mode 0.
                                if ( picked.state != 1 )
                                    GameWorld.viewMode = 0;
                                else
                                    GameWorld.viewMode = 1;

                                GameWorld.buildUnitMenu();
                            }
                            else
                                GameWorld.showUnitInfo( picked );

                            return true;
                        }

                    case 22:
                        // The dialog index starts at 0, while saveSlots is stored one higher.
                        Stats.saveSlots = (byte) ( Integer.valueOf( (String) result ).intValue() + 1 );
                        Stats.showPage( (byte) 0 );
                        return false;

                    case 23:
                        Stats.saveSlots = Display.parseIndex( result );
                        Stats.showPage( (byte) 1 );
                        return false;

                    case 29:
                        {
                            Unit unit = GameWorld.currentUnit();

                            if ( unit != null )
                            {
                                byte terrain = PlayerData.tileDefs[ GameWorld.cellHeights[ unit.cellX ][ unit.cellY ] ][ 0 ];

                                switch ( ( (Short) result ).shortValue() )
                                {
                                    case 304:
                                        unit.state = 3;
                                        unit.orderArg = terrain;
                                        GameWorld.applyChange();
                                        break;

                                    case 308:
                                        {
                                            SpriteState home = GameWorld.getPiece( unit.homeId );

                                            if ( home != null )
                                            {
                                                Vector units = (Vector) GameWorld.playerUnits.get( GameWorld.regionKeys[ home.owner ] );

                                                if ( units != null )
                                                {
                                                    for ( int index = units.size() - 1; index >= 0; index-- )
                                                    {
                                                        Unit other = (Unit) GameWorld.objectsById.get( units.elementAt( index ) );
                                                        // A new order of state 23 is refused while any unit
                                                        // of the same home is already in state 23 or 24.
                                                        if ( other.homeId == home.id && ( other.state == 24 || other.state == 23 ) )
                                                        {
                                                            Display.showMessage( (byte) 0, new byte[]{ 1, 25 }, (short) 229, null, new short[]{ 121 }, (short) 189, PlayerData.playerStyles[ unit.owner ][ 16 ] );
                                                            return true;
                                                        }
                                                    }
                                                }
                                            }

                                            unit.state = 23;
                                            unit.orderArg = terrain;
                                            GameWorld.applyChange();
                                            break;
                                        }

                                    case 309:
                                        unit.state = 25;
                                        unit.orderArg = terrain;
                                        GameWorld.applyChange();
                                        break;

                                    default:
                                        break;
                                }
                            }

                            return false;
                        }

                    case 32:
                        if ( result.equals( String.valueOf( 121 ) ) )
                        {
                            short[] ids = new short[ 5 ];
                            short[][] labels = new short[ 5 ][ 0 ];
                            int count = 0;

                            // Options are listed from the highest treaty level down, so labels and
                            // ids stay in step. At most five entries fit the arrays.
                            if ( GameWorld.treatyLevels[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] >= 40 )
                            {
                                labels[ 0 ] = Renderer.lookupText( (short) 369 );
                                ids[ 0 ] = 368;
                                count++;
                            }

                            if ( GameWorld.treatyLevels[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] >= 30 )
                            {
                                labels[ count ] = Renderer.lookupText( (short) 371 );
                                ids[ count ] = 370;
                                count++;
                            }

                            if ( GameWorld.treatyLevels[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] >= 20 )
                            {
                                labels[ count ] = Renderer.lookupText( (short) 373 );
                                ids[ count ] = 372;
                                count++;
                            }

                            if ( GameWorld.treatyLevels[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] >= 10 )
                            {
                                labels[ count ] = Renderer.lookupText( (short) 375 );
                                ids[ count ] = 374;
                                count++;
                            }

                            if ( GameWorld.treatyLevels[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] >= -40 && GameWorld.relations[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] <= 10 )
                            {
                                labels[ count ] = Renderer.lookupText( (short) 377 );
                                ids[ count ] = 376;
                                count++;
                            }

                            // The offered level is cleared once the options are listed, so it is
                            // not offered again.
                            GameWorld.treatyLevels[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] = 0;
                            short[] choices = new short[ count ];
                            System.arraycopy( ids, 0, choices, 0, count );
                            Display.showOptions( (byte) 33, new byte[]{ 24, GameWorld.localPlayer }, choices, Renderer.lookupText( (short) 194 ), new short[]{ 121 }, labels, PlayerData.playerStyles[ GameWorld.currentPlayer3 ][ 16 ] );
                            return true;
                        }

                        return false;

                    case 33:
                        switch ( ( (Short) result ).shortValue() )
                        {
                            case 368:
                                // Dialog 33 answers change only the treaty level in this
                                // direction. Choice 376 is the only one that changes relations.
                                GameWorld.treatyLevels[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] = 40;
                                break;

                            case 370:
                                GameWorld.treatyLevels[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] = 30;
                                break;

                            case 372:
                                GameWorld.treatyLevels[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] = 20;
                                break;

                            case 374:
                                GameWorld.treatyLevels[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] = 10;
                                break;

                            case 376:
                                // Choice 376 sets relations to -40 in both directions and clears
                                // the local player's initiative.
                                GameWorld.relations[ GameWorld.localPlayer ][ GameWorld.currentPlayer3 ] = -40;
                                GameWorld.relations[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] = -40;
                                GameWorld.initiative[ GameWorld.localPlayer ] = 0;
                                GameWorld.selectTile( GameWorld.currentPlayer3, GameWorld.localPlayer, true );
                                Display.showMessage( (byte) 0, new byte[]{ 24, GameWorld.currentPlayer3 }, (short) 213, null, new short[]{ 121 }, GameWorld.buildLabelShorts( GameWorld.currentPlayer3 ), PlayerData.playerStyles[ GameWorld.currentPlayer3 ][ 16 ] );
                                return true;

                            default:
                                break;
                        }

                        Display.showMessage( (byte) 0, new byte[]{ 24, GameWorld.currentPlayer3 }, (short) 205, null, new short[]{ 121 }, GameWorld.buildLabelShorts( GameWorld.currentPlayer3 ), PlayerData.playerStyles[ GameWorld.currentPlayer3 ][ 16 ] );
                        return true;

                    case 34:
                        if ( result.equals( String.valueOf( 123 ) ) )
                        {
                            Unit unit = GameWorld.currentUnit();
                            Vector units = (Vector) GameWorld.playerUnits.get( GameWorld.regionKeys[ GameWorld.localPlayer ] );

                            if ( checkUnitState( unit, units, false ) != 3 )
                            {
                                GameWorld.dirty = true;
                                GameWorld.repaintRequested = true;
                                return true;
                            }

                            unit.movesLeft = 0;
                            GameWorld.viewMode = 0;
                            GameWorld.repaintRequested = true;
                            GameWorld.dirty = true;
                        }

                        return false;

                    case 39:
                        Renderer.overlay = null;
                        return false;

                    case 55:
                        if ( result == null )
                            return false;

                        switch ( ( (Short) result ).shortValue() )
                        {
                            case 368:
                                GameWorld.treatyLevels[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] = 40;
                                break;

                            case 370:
                                GameWorld.treatyLevels[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] = 30;
                                break;

                            case 372:
                                GameWorld.treatyLevels[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] = 20;
                                break;

                            case 374:
                                GameWorld.treatyLevels[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] = 10;
                                break;

                            case 376:
                                // Choice 376 is refused while the other player's relation toward
                                // the local player is above 10.
                                if ( GameWorld.relations[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] > 10 )
                                {
                                    Display.showMessage( (byte) 0, null, (short) 209, null, new short[]{ 121 }, (short) 189, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
                                    return true;
                                }

                                GameWorld.treatyLevels[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] = -40;
                                break;

                            default:
                                break;
                        }

                        Display.showMessage( (byte) 0, null, (short) 208, null, new short[]{ 121 }, GameWorld.iconIds[ GameWorld.currentPlayer3 ], PlayerData.playerStyles[ GameWorld.currentPlayer3 ][ 16 ] );
                        return true;

                    case 57:
                        if ( result.equals( String.valueOf( 121 ) ) )
                        {
                            short[] ids = new short[ 5 ];
                            short[][] labels = new short[ 5 ][ 0 ];
                            int count = 0;

                            // Same menu as dialog 32, but the treaty level is read and cleared in
                            // the opposite direction.
                            if ( GameWorld.treatyLevels[ GameWorld.localPlayer ][ GameWorld.currentPlayer3 ] >= 40 )
                            {
                                labels[ 0 ] = Renderer.lookupText( (short) 369 );
                                ids[ 0 ] = 368;
                                count++;
                            }

                            if ( GameWorld.treatyLevels[ GameWorld.localPlayer ][ GameWorld.currentPlayer3 ] >= 30 )
                            {
                                labels[ count ] = Renderer.lookupText( (short) 371 );
                                ids[ count ] = 370;
                                count++;
                            }

                            if ( GameWorld.treatyLevels[ GameWorld.localPlayer ][ GameWorld.currentPlayer3 ] >= 20 )
                            {
                                labels[ count ] = Renderer.lookupText( (short) 373 );
                                ids[ count ] = 372;
                                count++;
                            }

                            if ( GameWorld.treatyLevels[ GameWorld.localPlayer ][ GameWorld.currentPlayer3 ] >= 10 )
                            {
                                labels[ count ] = Renderer.lookupText( (short) 375 );
                                ids[ count ] = 374;
                                count++;
                            }

                            if ( GameWorld.treatyLevels[ GameWorld.localPlayer ][ GameWorld.currentPlayer3 ] >= -40 && GameWorld.relations[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] <= 10 )
                            {
                                labels[ count ] = Renderer.lookupText( (short) 377 );
                                ids[ count ] = 376;
                                count++;
                            }

                            GameWorld.treatyLevels[ GameWorld.localPlayer ][ GameWorld.currentPlayer3 ] = 0;
                            short[] choices = new short[ count ];
                            System.arraycopy( ids, 0, choices, 0, count );
                            Display.showOptions( (byte) 58, new byte[]{ 24, GameWorld.localPlayer }, choices, Renderer.lookupText( (short) 194 ), new short[]{ 121 }, labels, PlayerData.playerStyles[ GameWorld.currentPlayer3 ][ 16 ] );
                            return true;
                        }

                        return false;

                    case 58:
                        switch ( ( (Short) result ).shortValue() )
                        {
                            case 368:
                                // Dialog 58 answers set relations symmetrically, in both
                                // directions.
                                GameWorld.relations[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] = 40;
                                GameWorld.relations[ GameWorld.localPlayer ][ GameWorld.currentPlayer3 ] = 40;
                                break;

                            case 370:
                                GameWorld.relations[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] = 30;
                                GameWorld.relations[ GameWorld.localPlayer ][ GameWorld.currentPlayer3 ] = 30;
                                break;

                            case 372:
                                GameWorld.relations[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] = 20;
                                GameWorld.relations[ GameWorld.localPlayer ][ GameWorld.currentPlayer3 ] = 20;
                                break;

                            case 374:
                                GameWorld.relations[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] = 10;
                                GameWorld.relations[ GameWorld.localPlayer ][ GameWorld.currentPlayer3 ] = 10;
                                break;

                            case 376:
                                GameWorld.relations[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] = -40;
                                GameWorld.relations[ GameWorld.localPlayer ][ GameWorld.currentPlayer3 ] = -40;
                                GameWorld.initiative[ GameWorld.localPlayer ] = 0;
                                GameWorld.selectTile( GameWorld.currentPlayer3, GameWorld.localPlayer, true );
                                Display.showMessage( (byte) 0, new byte[]{ 24, GameWorld.currentPlayer3 }, (short) 213, null, new short[]{ 121 }, GameWorld.buildLabelShorts( GameWorld.currentPlayer3 ), PlayerData.playerStyles[ GameWorld.currentPlayer3 ][ 16 ] );
                                return true;

                            default:
                                break;
                        }

                        GameWorld.selectTile( GameWorld.currentPlayer3, GameWorld.localPlayer, true );
                        Display.showMessage( (byte) 0, new byte[]{ 24, GameWorld.currentPlayer3 }, (short) 222, new Object[]{ new Short( PlayerData.rankOf( GameWorld.relations[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] ) ), new Integer( GameWorld.ratings[ GameWorld.localPlayer ][ GameWorld.currentPlayer3 ] ) }, new short[]{ 121 }, GameWorld.buildLabelShorts( GameWorld.currentPlayer3 ), PlayerData.playerStyles[ GameWorld.currentPlayer3 ][ 16 ] );
                        return true;

                    case 59:
                        if ( result.equals( String.valueOf( 123 ) ) )
                            GameWorld.moveUnit( GameWorld.selectedUnit, GameWorld.turnCounter, GameWorld.phaseIndex, false );
                        return false;

                    case 61:
                        {
                            Vector pieces = (Vector) GameWorld.cacheByKey.get( GameWorld.regionKeys[ GameWorld.localPlayer ] );

                            if ( pieces != null )
                            {
                                // Only non-null pieces take an option number, in the order the
                                // Vector enumerates them. This must match how the list dialog was
                                // filled.
                                int option = 0;
                                Enumeration ids = pieces.elements();

                                while ( ids.hasMoreElements() )
                                {
                                    SpriteState piece = GameWorld.getPiece( ( (Short) ids.nextElement() ).shortValue() );

                                    if ( piece != null )
                                    {
                                        if ( result.equals( String.valueOf( option ) ) )
                                        {
                                            GameWorld.pendingKind = piece.id;
                                            GameWorld.centerOnSelected();
                                            GameWorld.repaintRequested = true;
                                            GameWorld.viewMode = 0;
                                            return false;
                                        }

                                        option++;
                                    }
                                }
                            }

                            return false;
                        }

                    case 62:
                        break;

                    case 63:
                        switch ( ( (Short) result ).shortValue() )
                        {
                            case 366:
                                Display.showMessage( (byte) 0, new byte[]{ 24, GameWorld.currentPlayer3 }, (short) 226, new Object[]{ GameWorld.describeCost( GameWorld.currentPlayer3, true ) }, new short[]{ 121 }, GameWorld.buildLabelShorts( GameWorld.currentPlayer3 ), PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
                                return true;

                            case 367:
                                {
                                    short[] ids = new short[ 20 ];
                                    // count can reach at most 5, since the ids 368 to 376 are each
                                    // added once. The labels array therefore holds enough entries.
                                    short[][] labels = new short[ 5 ][ 0 ];
                                    int count = 0;

                                    // Nothing is offered when the local base value and the other
                                    // side's relation are both 0 or lower.
                                    if ( GameWorld.baseCosts[ GameWorld.localPlayer ] <= 0 && GameWorld.relations[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] <= 0 )
                                    {
                                        Display.showMessage( (byte) 0, new byte[]{ 24, GameWorld.currentPlayer3 }, (short) 206, null, new short[]{ 121 }, GameWorld.iconIds[ GameWorld.currentPlayer3 ], PlayerData.playerStyles[ GameWorld.currentPlayer3 ][ 16 ] );
                                        return true;
                                    }

                                    if ( GameWorld.ratings[ GameWorld.localPlayer ][ GameWorld.currentPlayer3 ] > 0 )
                                    {
                                        Display.showMessage( (byte) 0, new byte[]{ 24, GameWorld.currentPlayer3 }, GameWorld.relations[ GameWorld.localPlayer ][ GameWorld.currentPlayer3 ] == -40 ? (short) 210 : (short) 207, new Object[]{ new Integer( GameWorld.ratings[ GameWorld.localPlayer ][ GameWorld.currentPlayer3 ] ) }, new short[]{ 121 }, GameWorld.iconIds[ GameWorld.currentPlayer3 ], PlayerData.playerStyles[ GameWorld.currentPlayer3 ][ 16 ] );
                                        return true;
                                    }

                                    // While relations are at -40, only 374 (when it passes its own
                                    // test) and 376 are offered.
                                    if ( GameWorld.relations[ GameWorld.localPlayer ][ GameWorld.currentPlayer3 ] != -40 )
                                    {
                                        if ( GameWorld.baseCosts[ GameWorld.localPlayer ] >= 40 || GameWorld.relations[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] >= 40 )
                                        {
                                            labels[ 0 ] = Renderer.lookupText( (short) 369 );
                                            ids[ 0 ] = 368;
                                            count++;
                                        }

                                        if ( GameWorld.baseCosts[ GameWorld.localPlayer ] >= 30 || GameWorld.relations[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] >= 30 )
                                        {
                                            labels[ count ] = Renderer.lookupText( (short) 371 );
                                            ids[ count ] = 370;
                                            count++;
                                        }

                                        if ( GameWorld.baseCosts[ GameWorld.localPlayer ] >= 20 || GameWorld.relations[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] >= 20 )
                                        {
                                            labels[ count ] = Renderer.lookupText( (short) 373 );
                                            ids[ count ] = 372;
                                            count++;
                                        }
                                    }

                                    if ( GameWorld.baseCosts[ GameWorld.localPlayer ] >= 10 || GameWorld.relations[ GameWorld.currentPlayer3 ][ GameWorld.localPlayer ] >= 10 )
                                    {
                                        labels[ count ] = Renderer.lookupText( (short) 375 );
                                        ids[ count ] = 374;
                                        count++;
                                    }

                                    // Choice 376 is always offered last.
                                    labels[ count ] = Renderer.lookupText( (short) 377 );
                                    ids[ count ] = 376;
                                    count++;
                                    short[] choices = new short[ count ];
                                    System.arraycopy( ids, 0, choices, 0, count );
                                    Display.showChoice( (byte) 55, new byte[]{ 24, GameWorld.localPlayer }, choices, Renderer.lookupText( (short) 194 ), new short[]{ 121, 122 }, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
                                    return true;
                                }

                            default:
                                break;
                        }

                        break;

                    case 64:
                        if ( result.equals( String.valueOf( 123 ) ) )
                        {
                            GameWorld.endTurnRequested = true;
                            GameWorld.endTurnConfirmed = true;
                            return false;
                        }

                        return false;

                    case 66:
                        if ( isRankAllowed() )
                        {
                            Display.updateBest();

                            if ( Display.smsEnabled && Display.roundScore != 0 && GameWorld.frame != 0 && GameWorld.stage == 1 && GameWorld.currentTurn == 0 )
                            {
                                Display.pendingSave = true;
                                sendScore();
                                return true;
                            }
                            else if ( Display.retryEnabled && Display.roundScore != 0 && GameWorld.frame != 0 && GameWorld.stage == 1 && GameWorld.currentTurn == 0 )
                            {
                                Display.showMessage( (byte) 98, null, (short) 196, null, new short[]{ 123, 132 }, (short) 195, 0 );
                                Display.pendingSave = true;
                                return true;
                            }
                        }

                    // Dialog 66 has no break. When it has not returned above, it runs on into the
                    // 67 handling and shows the same end prompt or queues the same message.
                    case 67:
                        if ( GameWorld.currentTurn == 0 || GameWorld.currentTurn > 46 )
                        {
                            Display.showMessage( (byte) 69, null, (short) 492, null, new short[]{ 123, 132 }, (short) 404, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
                            return true;
                        }
                        else
                            GameWorld.queueMessage( (short) 491, 1, null, null, (byte) -1, (byte) 16, (short) 182, 5 );

                        return false;

                    case 69:
                        // Here the result arrives as a string holding a number. 123 keeps playing
                        // with finalWave set, and any other value ends the session.
                        if ( Short.parseShort( (String) result ) == 123 )
                        {
                            GameWorld.autoPlay = false;
                            GameWorld.finalWave = true;
                        }
                        else
                        {
                            GameWorld.exitRequested = true;
                            GameWorld.showTurnSummary( false );
                            return true;
                        }

                        return false;

                    case 81:
                        if ( result == null )
                            return false;

                        GameWorld.timer = ( (Short) result ).shortValue();

                        // Command 362 needs a valid centre cell before its confirmation is shown.
                        // This check matches the one handleMenuAction repeats.
                        if ( GameWorld.timer == 362 )
                        {
                            short cellX = GameWorld.wrapIndex( GameWorld.cameraX + ( GameWorld.cellWidth >> 1 ) + ( GameWorld.cellHeight >> 1 ), GameWorld.gridCols );
                            short cellY = GameWorld.wrapIndex( GameWorld.cameraY - ( GameWorld.cellWidth >> 1 ) + ( GameWorld.cellHeight >> 1 ), GameWorld.gridRows );

                            if ( !Renderer.isAllowed( GameWorld.tileCodes[ cellX ][ cellY ], GameWorld.localPlayer ) || !GameWorld.isHighCell( cellX, cellY ) || GameWorld.cellItems[ cellX ][ cellY ] != 0 )
                            {
                                Display.showMessage( (byte) 0, null, (short) 364, null, new short[]{ 121 }, (short) 362, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
                                return true;
                            }
                        }

                        // Command 363 runs at once without confirmation and costs nothing.
                        if ( GameWorld.timer == 363 )
                        {
                            handleMenuAction( GameWorld.timer );
                            return false;
                        }

                        // The cost shown is rewardTable[timer - 358]. Command 360 shows
                        // rewardTable[2]. Dialog 87 then runs the stored command.
                        Display.showMessage( (byte) 87, null, (short) 356, new Object[]{ new Integer( GameWorld.rewardTable[ GameWorld.timer - 358 ] ) }, new short[]{ 123, 132 }, (short) 355, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
                        return true;

                    case 82:
                        if ( result.equals( String.valueOf( 123 ) ) )
                        {
                            String text = Display.recordName;

                            if ( Display.extraText != null )
                                text = text + " " + Display.extraText;

                            if ( SmsUtil.sendSms( Display.recipient, text ) )
                            {
                                GameWorld.statCounters[ 13 ][ GameWorld.localPlayer ] -= 100;
                                Display.resetEntry();
                                return true;
                            }
                        }

                        return false;

                    case 87:
                        // The command comes from GameWorld.timer as stored by dialog 81.
                        if ( result.equals( String.valueOf( 123 ) ) )
                            handleMenuAction( GameWorld.timer );

                        return false;

                    default:
                        return false;
                }

                // Only dialogs 62 and 63 reach this call. Every other inner case returns before
                // it, and the breaks inside cases 1, 4, 17, 29, 33, 55 and 58 end in their own
                // return statements.
                GameWorld.loadSavedFlags( GameWorld.currentUnit() );
                return false;
        }
    }

    /**
     * Builds a table from option records 2 to 5 and shows it. Returns true only when at least one
     * record could be read.
     */
    static boolean showOptions( byte dialogId, short titleId, int style )
    {
        RecordStore store = null;

        try
        {
            store = RecordStore.open( "option", false );
            short[] itemIds = new short[ store.size() - 1 ];
            Object[][] rows = new Object[ itemIds.length ][ 2 ];
            int count = 0;

            for ( int slot = 0; slot <= 3; slot++ )
            {
                try
                {
                    // Slots 0 to 3 map to records 2 to 5. A slot that fails to read is skipped and
                    // not counted.
                    byte[] record = store.read( slot + 2 );

                    if ( record != null )
                    {
                        short[] label;

                        itemIds[ count ] = 379;

                        // A first byte of -1 marks a mission record. record[1] is then the mission
                        // number.
                        if ( record[ 0 ] == -1 )
                        {
                            label = Renderer.splitText( String.valueOf( record[ 1 ] ) + " " + Renderer.textOf( (short) 175 ) );

                            if ( record[ 1 ] > 46 )
                            {
                                // Missions past 46 take their title from the mission table
                                Renderer.loadTable( "missionRes", Renderer.missionTable );
                                Enumeration keys = Renderer.missionTable.keys();

                                while ( keys.hasMoreElements() )
                                {
                                    Short key = (Short) keys.nextElement();

                                    if ( ( (Byte) Renderer.missionTable.get( key ) ).byteValue() == record[ 1 ] )
                                    {
                                        label = Renderer.splitText( Renderer.textOf( key.shortValue() ) );
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            int value = Stats.statValue( record[ 0 ], record[ 1 ] );

                            // Records of six bytes or more carry two extra bytes and use the
                            // extended value.
                            if ( record.length >= 6 )
                                value = Stats.statValueEx( record[ 5 ], record[ 4 ], record[ 1 ], record[ 0 ] );

                            label = Renderer.splitText( Renderer.numberText( value ) );
                        }

                        rows[ count ][ 0 ] = label;

                        // Only slot 3 shows its second column as text with text 399 in front. The
                        // other slots show a plain number.
                        if ( slot != 3 )
                            rows[ count ][ 1 ] = new Integer( Stats.statValue( record[ 2 ], record[ 3 ] ) );
                        else
                            rows[ count ][ 1 ] = Renderer.textOf( (short) 399 ) + String.valueOf( Stats.statValue( record[ 2 ], record[ 3 ] ) );

                        count++;
                    }
                }
                catch ( Exception ignored )
                {
                }
            }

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
                // While busy2 is set, only the single 121 button is offered.
                short[] buttons = GameWorld.busy2 ? new short[]{ 121 } : defaultButtons;
                Display.showTable( dialogId, false, null, shownIds, shownRows, (int[][]) null, null, titleId, buttons, (short[][]) null, style );
                return true;
            }
        }
        catch ( Exception e )
        {
            return false;
        }
        finally
        {
            try
            {
                // When opening failed, store is still null. The close then throws and the
                // exception is ignored.
                store.close();
            }
            catch ( Exception ignored )
            {
            }
        }

        return false;
    }

    // Value has the form "from;to;limit" and is compared against the relation between two players
    private static boolean compareStat( Object value, boolean atLeast )
    {
        String text = (String) value;
        // 59 is the character code of ';'. The value has the form "from;to;limit", for example
        // "1;2;-10" tests relations[1][2] against -10.
        int sep = text.indexOf( 59 );
        return atLeast ? GameWorld.relations[ Byte.parseByte( text.substring( 0, sep ) ) ][ Byte.parseByte( text.substring( sep + 1, text.indexOf( 59, sep + 1 ) ) ) ] >= Byte.parseByte( text.substring( text.indexOf( 59, sep + 1 ) + 1 ) ) : GameWorld.relations[ Byte.parseByte( text.substring( 0, sep ) ) ][ Byte.parseByte( text.substring( sep + 1, text.indexOf( 59, sep + 1 ) ) ) ] <= Byte.parseByte( text.substring( text.indexOf( 59, sep + 1 ) + 1 ) );
    }

    /**
     * Returns true when any lose condition in lastSeen holds. The one-shot trigger flag takes
     * priority and is cleared when consumed.
     */
    static boolean checkConditions()
    {
        boolean triggered = false;

        if ( GameEvents.triggered[ 1 ] )
        {
            triggered = true;
            GameEvents.triggered[ 1 ] = false;
        }
        else if ( GameWorld.lastSeen.size() > 0 )
        {
            Enumeration keys = GameWorld.lastSeen.keys();

            while ( keys.hasMoreElements() )
            {
                Integer key = (Integer) keys.nextElement();
                Object value = GameWorld.lastSeen.get( key );

                switch ( key.intValue() )
                {
                    case 0:
                        {
                            String text = (String) value;
                            int cellX = Integer.parseInt( text.substring( 0, text.indexOf( 59 ) ) );
                            int cellY = Integer.parseInt( text.substring( text.indexOf( 59 ) + 1 ) );

                            if ( Renderer.isAllowed( GameWorld.tileCodes[ cellX ][ cellY ], GameWorld.localPlayer ) )
                            {
                                SpriteState piece = GameWorld.getPiece( GameWorld.cellItems[ cellX ][ cellY ] );

                                // This reads as null OR (owner is neither the local player nor the
                                // ally). An empty visible cell therefore also triggers.
                                if ( piece == null || piece.owner != GameWorld.localPlayer && piece.owner != GameWorld.allyPlayer )
                                    triggered = true;
                                else
                                    triggered = false;
                            }

                            break;
                        }

                    case 1:
                        {
                            String text = (String) value;
                            byte minCount = Byte.parseByte( text.substring( 0, text.indexOf( 59 ) ) );
                            byte player = Byte.parseByte( text.substring( text.indexOf( 59 ) + 1 ) );
                            Vector pieces = (Vector) GameWorld.cacheByKey.get( GameWorld.regionKeys[ player ] );

                            // This triggers when the player has fewer than minCount pieces or no
                            // piece list at all.
                            if ( pieces != null && pieces.size() >= minCount )
                                triggered = false;
                            else
                                triggered = true;

                            break;
                        }

                    case 2:
                        if ( ( (Integer) value ).intValue() <= GameWorld.roundNumber )
                            triggered = true;
                        else
                            triggered = false;
                        break;

                    case 3:
                        {
                            String text = (String) value;
                            int sep = text.indexOf( 44 );

                            while ( sep != -1 )
                            {
                                if ( GameWorld.findUnit( Short.parseShort( text.substring( 0, sep ) ) ) == null )
                                    triggered = true;
                                else
                                    triggered = false;

                                if ( !triggered )
                                {
                                    // Ids are each followed by a comma. Text after the last comma
                                    // is never parsed, and the first missing unit stops the scan.
                                    text = text.substring( ( sep += 1 ) );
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
                            int first = text.indexOf( 59 );
                            int second = text.indexOf( 59, first + 1 );
                            short unitId = Short.parseShort( text.substring( 0, first ) );
                            short cellX = Short.parseShort( text.substring( first + 1, second ) );
                            short cellY = Short.parseShort( text.substring( second + 1 ) );
                            Unit unit = GameWorld.findUnit( unitId );

                            if ( unit == null || unit.cellX != cellX || unit.cellY != cellY )
                                triggered = false;
                            else
                                triggered = true;

                            break;
                        }

                    case 5:
                        triggered = compareStat( value, true );
                        break;

                    case 6:
                        triggered = compareStat( value, false );
                        break;

                    case 7:
                        triggered = countUnits( value, true );
                        break;

                    case 8:
                        triggered = countUnits( value, false );
                        break;

                    case 9:
                        {
                            String text = (String) value;
                            short player = Short.parseShort( text.substring( 0, text.indexOf( 59 ) ) );
                            short limit = Short.parseShort( text.substring( text.indexOf( 59 ) + 1 ) );

                            if ( GameWorld.baseCosts[ player ] <= limit )
                                triggered = true;
                            else
                                triggered = false;

                            break;
                        }

                    default:
                        break;
                }

                // The first condition that holds ends the check. Later conditions are not
                // evaluated.
                if ( triggered )
                    return true;
            }
        }

        return triggered;
    }

    /**
     * The value has the form "kind;limit;player". Pieces of that kind are counted against limit,
     * at least or at most.
     */
    private static boolean countUnits( Object value, boolean atLeast )
    {
        String text = (String) value;
        int first = text.indexOf( 59 );
        int second = text.indexOf( 59, first + 1 );
        byte kind = Byte.parseByte( text.substring( 0, first ) );
        byte limit = Byte.parseByte( text.substring( first + 1, second ) );
        byte player = Byte.parseByte( text.substring( second + 1 ) );
        Vector pieces = (Vector) GameWorld.cacheByKey.get( GameWorld.regionKeys[ player ] );
        int count = 0;

        if ( pieces != null )
        {
            Enumeration ids = pieces.elements();

            while ( ids.hasMoreElements() )
            {
                SpriteState piece = GameWorld.getPiece( ( (Short) ids.nextElement() ).shortValue() );

                if ( piece.kind == kind )
                    count++;
            }
        }

        return atLeast ? count >= limit : count <= limit;
    }

    /**
     * Marks the locked ids as bonus rooms with state 4. It then fills activeIds up to
     * currentPlayer2 entries with random free slots, whose state depends on the stage.
     */
    public static void initTerrain()
    {
        Display.stageIndex = Display.nextStageIndex;
        GameWorld.bonusRooms.removeAllElements();
        byte placed = 0;

        for ( byte index = 0; index < GameWorld.lockedIds.size(); index = (byte) ( index + 1 ) )
        {
            byte id = ((Byte) GameWorld.lockedIds.elementAt( index )).byteValue();
            GameWorld.bonusRooms.addElement( new Byte( id ) );
            PlayerData.slotStates[ id ] = 4;
        }

        // lockedIds must hold at least one entry, or elementAt(0) throws. Only the first two
        // become active directly.
        GameWorld.activeIds.addElement( new Byte( ((Byte) GameWorld.bonusRooms.elementAt( 0 )).byteValue() ) );
        placed++;

        if ( GameWorld.bonusRooms.size() == 2 )
        {
            GameWorld.activeIds.addElement( new Byte( ((Byte) GameWorld.bonusRooms.elementAt( 1 )).byteValue() ) );
            placed++;
        }

        // The number of random draws is limited to 1000, so the loop ends even if free slots run
        // out.
        for ( byte attempt = 0; attempt < 1000; attempt++ )
        {
            byte slot = (byte) Renderer.randomInRange( 0, 6 );

            if ( placed >= GameWorld.currentPlayer2 )
                break;

            if ( !GameWorld.activeIds.contains( new Byte( slot ) ) )
            {
                GameWorld.activeIds.addElement( new Byte( slot ) );
                int state;

                // Stage 0 uses states 0 to 1, stage 1 uses 2 to 3, stages 2 and 3 use 4, and any
                // other stage uses 0.
                switch ( Display.stageIndex )
                {
                    case 0:
                        state = Renderer.randomInRange( 0, 1 );
                        break;

                    case 1:
                        state = Renderer.randomInRange( 2, 3 );
                        break;

                    case 2:
                    case 3:
                        state = 4;
                        break;

                    default:
                        state = 0;
                }

                PlayerData.slotStates[ slot ] = (byte) state;
                placed++;
            }
        }
    }

    /**
     * Stores the parsed SMS texts as entries 1000 onward and shows the prompt. parts needs six
     * entries when SMS is supported and five otherwise.
     */
    static void loadProfile()
    {
        String[] parts = GameWorld.parseSmsInfo( Renderer.textOf( (short) 552 ), 712, SmsUtil.isSupported() );

        if ( parts != null )
        {
            Renderer.textTable.put( new Short( (short) 1000 ), Renderer.splitText( parts[ 0 ] ) );
            Renderer.textTable.put( new Short( (short) 1001 ), Renderer.splitText( parts[ 1 ] ) );
            Renderer.textTable.put( new Short( (short) 1002 ), Renderer.splitText( parts[ 2 ] ) );
            Renderer.textTable.put( new Short( (short) 1003 ), Renderer.splitText( parts[ 3 ] ) );

            if ( SmsUtil.isSupported() )
            {
                Renderer.textTable.put( new Short( (short) 1004 ), Renderer.splitText( parts[ 4 ] ) );
                Renderer.textTable.put( new Short( (short) 1005 ), Renderer.splitText( parts[ 5 ] ) );
                Display.showMessage( (byte) 89, null, (short) 1001, null, new short[]{ 123, 132 }, (short) 1000, 0 );
            }
            else
            {
                Renderer.textTable.put( new Short( (short) 1004 ), Renderer.splitText( parts[ 4 ] ) );
                Display.showMessage( (byte) 89, null, (short) 1001, null, new short[]{ 121 }, (short) 1000, 0 );
            }

            Display.smsFailed = false;
        }
        else
        {
            // On failure smsFailed is set, which blocks the SMS in dialog 89.
            Display.showMessage( (byte) 89, null, (short) 261, new Object[]{ LicenseCheck.lastError }, new short[]{ 128 }, (short) 406, 0 );
            Display.smsFailed = true;
        }
    }

    /**
     * Returns true when the mission is won. With turn 0 or no requirements this means only the
     * local player left or autoplay; otherwise each requirement is tested, and maxTurns 10 needs
     * any one of them.
     */
    static boolean checkRequirements()
    {
        boolean allMet = true;

        if ( GameWorld.currentTurn == 0 || GameWorld.queuedRequirements.size() == 0 )
        {
            if ( ( GameWorld.activeIds.size() == 1 && GameWorld.activeIds.contains( new Byte( GameWorld.localPlayer ) ) ) || GameWorld.currentTurn > 0 && GameWorld.autoPlay )
            {
                // The score is recorded only on turn 0 outside the final wave. The first win also
                // moves tipStage from 0 to 1.
                if ( GameWorld.currentTurn == 0 && !GameWorld.finalWave )
                {
                    GameWorld.resetSession();
                    Display.recordScore( Renderer.levelNumber, GameWorld.frame );

                    if ( Display.tipStage == 0 )
                    {
                        Display.tipStage = 1;
                        Stats.updateStats();
                    }
                }

                Display.soundPlayer.flush();
                return true;
            }

            return false;
        }

        allMet = GameWorld.queuedRequirements.size() > 0;
        Enumeration keys = GameWorld.queuedRequirements.keys();
        // met is not reset for each requirement. Cases 3 and 20 only ever set it to true, so
        // otherwise they keep the previous requirement's result, or false for the first one.
        boolean met = false;

        while ( keys.hasMoreElements() )
        {
            Integer key = (Integer) keys.nextElement();
            Object value = GameWorld.queuedRequirements.get( key );

            switch ( key.intValue() )
            {
                case 0:
                    {
                        String text = (String) value;
                        byte minCount = Byte.parseByte( text.substring( 0, text.indexOf( 59 ) ) );
                        byte player = Byte.parseByte( text.substring( text.indexOf( 59 ) + 1 ) );
                        Vector pieces = (Vector) GameWorld.cacheByKey.get( GameWorld.regionKeys[ player ] );

                        if ( pieces == null || pieces.size() < minCount )
                            met = false;
                        else
                            met = true;

                        break;
                    }

                case 1:
                    {
                        Vector pieces = (Vector) GameWorld.cacheByKey.get( GameWorld.playerUnitsKey );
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
                                SpriteState piece = GameWorld.getPiece( id );

                                for ( int row = 0; row < piece.grid.length; row++ )
                                {
                                    for ( int col = 0; col < piece.grid[ 0 ].length; col++ )
                                    {
                                        // Cells still under construction do not count
                                        if ( piece.grid[ row ][ col ] == building && ( piece.activeRow != row || piece.activeCol != col ) )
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
                        int total = 0;
                        // The piece list for playerUnitsKey must exist here, since it is not
                        // checked for null.
                        Enumeration ids = ( (Vector) GameWorld.cacheByKey.get( GameWorld.playerUnitsKey ) ).elements();

                        while ( ids.hasMoreElements() )
                        {
                            short id = ( (Short) ids.nextElement() ).shortValue();
                            SpriteState piece = GameWorld.getPiece( id );
                            total += piece.stats[ 4 ];
                        }

                        if ( total >= ( (Integer) value ).intValue() )
                            met = true;
                        else
                            met = false;

                        break;
                    }

                case 3:
                    {
                        String text = (String) value;
                        int cellX = Integer.parseInt( text.substring( 0, text.indexOf( 59 ) ) );
                        int cellY = Integer.parseInt( text.substring( text.indexOf( 59 ) + 1 ) );

                        if ( Renderer.isAllowed( GameWorld.tileCodes[ cellX ][ cellY ], GameWorld.localPlayer ) )
                        {
                            SpriteState piece = GameWorld.getPiece( GameWorld.cellItems[ cellX ][ cellY ] );

                            if ( piece != null && piece.owner == GameWorld.localPlayer )
                                met = true;
                        }

                        break;
                    }

                case 4:
                    {
                        Vector units = (Vector) GameWorld.playerUnits.get( GameWorld.playerUnitsKey );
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
                                Unit unit = GameWorld.findUnit( id );

                                // This reads as type match OR (unitType == -1 AND state 4). So -1
                                // counts every unit in state 4, and any other value counts units
                                // of that type whatever their state.
                                if ( unit.type == unitType || unitType == -1 && unit.state == 4 )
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
                        Vector units = (Vector) GameWorld.playerUnits.get( GameWorld.playerUnitsKey );

                        if ( units != null && units.size() >= ( (Integer) value ).intValue() )
                            met = true;
                        else
                            met = false;

                        break;
                    }

                case 6:
                    met = Renderer.isAllowed( UnitState.unlockMasks[ ( (Integer) value ).intValue() ], GameWorld.localPlayer );
                    break;

                case 7:
                    met = Renderer.isAllowed( UnitState.lockMasks[ ( (Integer) value ).intValue() ], GameWorld.localPlayer );
                    break;

                case 8:
                    {
                        String text = (String) value;
                        int sep = text.indexOf( 59 );
                        int start = 0;

                        // The value is a list of "x;y;" pairs, each ending in ';'. maxTurns 10
                        // stops at the first visible cell, and 9 stops false at the first hidden
                        // one.
                        for ( ; sep != -1; sep = text.indexOf( 59, start ) )
                        {
                            short cellX = Short.parseShort( text.substring( start, sep ) );
                            sep++;
                            int next = text.indexOf( 59, sep );
                            short cellY = Short.parseShort( text.substring( sep, next ) );
                            met = Renderer.isAllowed( GameWorld.tileCodes[ cellX ][ cellY ], GameWorld.localPlayer );

                            if ( met )
                            {
                                if ( GameWorld.maxTurns == 10 )
                                    break;
                            }
                            else if ( GameWorld.maxTurns == 9 )
                            {
                                met = false;
                                break;
                            }

                            start = next + 1;
                        }

                        break;
                    }

                case 9:
                case 10:
                case 12:
                default:
                    break;

                case 11:
                    if ( ( (Integer) value ).intValue() <= GameWorld.roundNumber )
                        met = true;
                    else
                        met = false;
                    break;

                case 13:
                    {
                        String text = (String) value;
                        byte maxCount = Byte.parseByte( text.substring( 0, text.indexOf( 59 ) ) );
                        byte player = Byte.parseByte( text.substring( text.indexOf( 59 ) + 1 ) );
                        Vector pieces = (Vector) GameWorld.cacheByKey.get( GameWorld.regionKeys[ player ] );

                        // This is met only while the player has fewer than maxCount pieces. No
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
                            if ( GameWorld.findUnit( Short.parseShort( text.substring( 0, sep ) ) ) == null )
                                met = true;
                            else
                                met = false;

                            if ( met )
                            {
                                if ( GameWorld.maxTurns == 10 )
                                    break;
                            }
                            else if ( GameWorld.maxTurns == 9 )
                            {
                                met = false;
                                break;
                            }

                            text = text.substring( ( sep += 1 ) );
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
                            SpriteState piece = GameWorld.getPiece( Short.parseShort( text.substring( 0, sep ) ) );

                            if ( piece == null || piece.owner == GameWorld.localPlayer )
                                met = true;
                            else
                                met = false;

                            if ( met )
                            {
                                if ( GameWorld.maxTurns == 10 )
                                    break;
                            }
                            else if ( GameWorld.maxTurns == 9 )
                            {
                                met = false;
                                break;
                            }

                            text = text.substring( ( sep += 1 ) );
                            sep = text.indexOf( 59 );
                        }

                        break;
                    }

                case 16:
                    {
                        // The Integer value is narrowed to a short piece id.
                        SpriteState piece = GameWorld.getPiece( (short) ( (Integer) value ).intValue() );

                        if ( piece == null || piece.owner != GameWorld.localPlayer )
                            met = true;
                        else
                            met = false;

                        break;
                    }

                case 17:
                    {
                        String text = (String) value;
                        short unitId = Short.parseShort( text.substring( 0, text.indexOf( 59 ) ) );
                        short state = Short.parseShort( text.substring( text.indexOf( 59 ) + 1 ) );
                        Unit unit = GameWorld.findUnit( unitId );

                        if ( unit == null || unit.state != state )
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
                        short unitId = Short.parseShort( text.substring( 0, first ) );
                        short cellX = Short.parseShort( text.substring( first + 1, second ) );
                        short cellY = Short.parseShort( text.substring( second + 1 ) );
                        Unit unit = GameWorld.findUnit( unitId );

                        if ( unit == null || unit.cellX != cellX || unit.cellY != cellY )
                            met = false;
                        else
                            met = true;

                        break;
                    }

                case 19:
                    {
                        String text = (String) value;
                        short unitId = Short.parseShort( text.substring( 0, text.indexOf( 59 ) ) );
                        short goal = Short.parseShort( text.substring( text.indexOf( 59 ) + 1 ) );
                        Unit unit = GameWorld.findUnit( unitId );

                        if ( unit == null || unit.goal != goal )
                            met = false;
                        else
                            met = true;

                        break;
                    }

                case 20:
                    {
                        String text = (String) value;
                        short pieceId = Short.parseShort( text.substring( 0, text.indexOf( 59 ) ) );
                        short building = Short.parseShort( text.substring( text.indexOf( 59 ) + 1 ) );
                        SpriteState piece = GameWorld.getPiece( pieceId );

                        if ( piece != null )
                        {
                            int row = 0;

                            while ( true )
                            {
                                if ( row < piece.grid.length )
                                {
                                    for ( int col = 0; col < piece.grid[ 0 ].length; col++ )
                                    {
                                        if ( piece.grid[ row ][ col ] == building )
                                        {
                                            met = true;
                                            break;
                                        }
                                    }

                                    if ( !met )
                                        row++;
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
                        short unitId = Short.parseShort( text.substring( 0, text.indexOf( 59 ) ) );
                        short flag = Short.parseShort( text.substring( text.indexOf( 59 ) + 1 ) );
                        Unit unit = GameWorld.findUnit( unitId );

                        if ( unit != null && Renderer.isAllowed( unit.flags, (byte) flag ) )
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
                        // same maxTurns 9 and 10 rules as case 8.
                        while ( sep != -1 )
                        {
                            short pieceId = Short.parseShort( text.substring( 0, sep ) );
                            String rest = text.substring( ( sep += 1 ) );
                            int next = rest.indexOf( 59 );
                            short flag = Short.parseShort( rest.substring( 0, next ) );
                            SpriteState piece = GameWorld.getPiece( pieceId );

                            if ( piece == null || !Renderer.isAllowed( piece.flags, (byte) flag ) )
                                met = false;
                            else
                                met = true;

                            if ( !met )
                            {
                                if ( GameWorld.maxTurns == 9 )
                                {
                                    met = false;
                                    break;
                                }
                            }
                            else if ( GameWorld.maxTurns == 10 )
                                break;

                            text = rest.substring( ( sep = next + 1 ) );
                            sep = text.indexOf( 59 );
                        }

                        break;
                    }

                case 23:
                    {
                        String text = (String) value;
                        short player = Short.parseShort( text.substring( 0, text.indexOf( 59 ) ) );
                        short limit = Short.parseShort( text.substring( text.indexOf( 59 ) + 1 ) );

                        if ( GameWorld.baseCosts[ player ] >= limit )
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

                        if ( GameWorld.baseCosts[ player ] <= limit )
                            met = true;
                        else
                            met = false;

                        break;
                    }

                case 25:
                    met = compareStat( value, true );
                    break;

                case 26:
                    met = compareStat( value, false );
                    break;

                case 27:
                    met = countUnits( value, true );
                    break;

                case 28:
                    met = countUnits( value, false );
                    break;
            }

            // maxTurns 10 means any single requirement is enough
            if ( GameWorld.maxTurns == 10 && met )
                return true;

            // Without the any-one rule, every requirement must hold. One false result makes allMet
            // false for the rest of the loop.
            allMet = allMet && met;
        }

        return allMet;
    }

    private static void showUpgradeMenu()
    {
        // Turns 1 to 34 offer 359, 360 and 363. Turns 35 to 46 offer all six commands. Turn 0 or
        // past 46 offer 358 to 362, without 363.
        Display.showChoice( (byte) 81, null, GameWorld.currentTurn > 0 && GameWorld.currentTurn <= 46 ? (GameWorld.currentTurn < 35 ? new short[]{ 359, 360, 363 } : new short[]{ 358, 359, 360, 361, 362, 363 }) : new short[]{ 358, 359, 360, 361, 362 }, Renderer.lookupText( (short) 355 ), new short[]{ 121, 122 }, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
    }

    /**
     * Always lists three slots from records 2 to 4. A slot that cannot be read is shown as 394
     * with empty columns.
     */
    private static void showSavedGames()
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

                    byte[] record = store.read( slot + 2 );

                    if ( record[ 0 ] == -1 )
                    {
                        label = Renderer.splitText( String.valueOf( record[ 1 ] ) + " " + Renderer.textOf( (short) 175 ) );

                        if ( record[ 1 ] > 46 )
                        {
                            Renderer.loadTable( "missionRes", Renderer.missionTable );
                            Enumeration keys = Renderer.missionTable.keys();

                            while ( keys.hasMoreElements() )
                            {
                                Short key = (Short) keys.nextElement();

                                if ( ( (Byte) Renderer.missionTable.get( key ) ).byteValue() == record[ 1 ] )
                                {
                                    label = Renderer.splitText( Renderer.textOf( key.shortValue() ) );
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        int value = Stats.statValue( record[ 0 ], record[ 1 ] );

                        if ( record.length >= 6 )
                            value = Stats.statValueEx( record[ 5 ], record[ 4 ], record[ 1 ], record[ 0 ] );

                        label = Renderer.splitText( Renderer.numberText( value ) );
                    }

                    itemIds[ slot ] = 379;
                    rows[ slot ][ 0 ] = label;

                    rows[ slot ][ 1 ] = new Integer( Stats.statValue( record[ 2 ], record[ 3 ] ) );
                }
                catch ( Exception e )
                {
                    // Missing or unreadable slots are shown as empty
                    itemIds[ slot ] = 394;
                    rows[ slot ][ 0 ] = null;
                    rows[ slot ][ 1 ] = null;
                }
            }

            Display.showTable( (byte) 22, false, null, itemIds, rows, (int[][]) null, null, (short) 191, new short[]{ 121, 122 }, (short[][]) null, PlayerData.playerStyles[ GameWorld.localPlayer ][ 16 ] );
        }
        catch ( Exception ignored )
        {
        }

        try
        {
            // store stays null if opening failed. The close then throws and the exception is
            // ignored.
            store.close();
        }
        catch ( Exception ignored )
        {
        }
    }

    /**
     * Submission needs SMS or retry enabled and a stored rank for this level. A missing or zero
     * rank refuses, and otherwise the rank must be at least frame.
     */
    private static boolean isRankAllowed()
    {
        if ( Display.smsEnabled || Display.retryEnabled )
        {
            Short stored = (Short) Display.ranks.get( new Integer( Renderer.levelNumber ) );
            short rank = stored == null ? (short) 0 : stored.shortValue();
            return rank != 0 && rank >= GameWorld.frame;
        }
        else
            return false;
    }

    private static void deleteSaves()
    {
        String[] names = new String[]{ "planetg", "records", "option" };

        for ( int index = 0; index < names.length; index++ )
        {
            try
            {
                RecordStore.deleteStore( names[ index ] );
            }
            catch ( Exception ignored )
            {
            }
        }

        // Stores save0 through saveN are deleted, including N = saveSlots. Missing stores are
        // ignored.
        for ( int slot = 0; slot <= Stats.saveSlots; slot++ )
        {
            try
            {
                RecordStore.deleteStore( "save" + slot );
            }
            catch ( Exception ignored )
            {
            }
        }
    }

    private static void sendScore()
    {
        Short key = new Short( (short) 606 );

        // Text 606 is built from entryKey only once and then reused. Dialog 97 sends the score on
        // confirmation.
        if ( Renderer.textTable.get( key ) == null )
            Renderer.textTable.put( key, Renderer.splitText( Display.entryKey ) );

        Display.showMessage( (byte) 97, null, (short) 606, new Object[]{ Display.entryText }, new short[]{ 123, 132 }, (short) 195, 0 );
    }
}
