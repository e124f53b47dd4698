/*
 * Mutable state for one unit: position, target, order, strength, moves, experience, carrier and
 * optional cargo. owner is fixed at construction. The constructor stores the frame argument in
 * order, starts strength and movesLeft at 1, and leaves targetX, targetY and tapDirection at -1.
 */
package com.jalrorel.game.revival2;

import java.util.Vector;

public final class Unit {
    public short targetX = -1;
    public short targetY = -1;
    public final byte owner;
    public short posX;
    public short posY;
    public byte type;
    public byte order;
    public short homeId;
    public byte strength;
    public byte movesLeft;
    public byte orderArg;
    public byte attackCooldown;
    public byte areaId;
    public byte seenBy;
    public short id;
    public short experience;
    public short carrierId;
    public Vector cargo;
    public int tapDirection;

    /**
     * cargo is created only when column 10 of the stats row is 4, and that row is chosen by
     * type. Otherwise cargo stays null.
     */
    public Unit(byte owner, short posX, short posY, byte type, byte frame, short homeId) {
        this.owner = owner;
        this.posX = posX;
        this.posY = posY;
        this.type = type;
        this.order = frame;
        this.homeId = homeId;
        this.strength = 1;
        this.movesLeft = 1;
        this.orderArg = 0;
        this.attackCooldown = 0;
        // type indexes GameData.unitTypes directly, so a type outside its rows throws before cargo
        // is decided.
        if (GameData.unitTypes[type][10] == 4) {
            this.cargo = new Vector();
        }
        this.tapDirection = -1;
    }
}
