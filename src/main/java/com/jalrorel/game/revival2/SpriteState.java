/*
 * Holds the mutable state of one piece at a fixed cell: owner, health, name, training and build
 * progress, a garrison, two 3x3 byte grids and a count per building type. The constructor sets
 * owner, cell, health and name; every other field starts at its declared value.
 */
package com.jalrorel.game.revival2;

import java.util.Vector;

final class SpriteState {
    public byte owner;
    public short trainingTime;
    public short buildProgress;
    public final short cellX;
    public final short cellY;
    public short health;
    public byte seenBy;
    public short id;
    public byte state;
    public short[] name;
    public byte trainingOrder;
    public byte zone;
    public final Vector garrison;
    /**
     * Every cell of tiles starts at -1, while memory starts all 0.
     */
    public final byte[][] tiles = {{-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}};
    public final byte[][] memory = new byte[3][3];
    /**
     * trainingType, buildCol and buildRow start at -1, unlike the other byte fields, which start
     * at 0.
     */
    public byte trainingType = -1;
    public byte buildCol = -1;
    public final byte[] buildingCounts;
    public final short[] attributes = {0, 0, 0, 0, 0, 0};
    public byte buildRow = -1;
    SpriteState(byte owner, short cellX, short cellY, short health, short[] name) {
        // One byte per entry of Cursor.buildingTypes, sized by that array's length when the piece
        // is built.
        this.buildingCounts = new byte[Cursor.buildingTypes.length];
        this.owner = owner;
        this.health = health;
        this.cellX = cellX;
        this.cellY = cellY;
        this.name = name;
        // Each piece gets its own empty garrison; the reference is final, but its contents can
        // change.
        this.garrison = new Vector();
    }
}
