package com.jalrorel.game.revival2;

import java.util.Vector;

final class BattlePiece {
    public byte kind;
    public short offsetX;
    public short offsetY;
    public final short width;
    public final short height;
    public short speed;
    public byte facing;
    public short frame;
    public byte state;
    public short[] cells;
    public byte count;
    public byte variant;
    public final Vector items;
    /**
     * Three-by-three table where -1 marks a slot as unset, so every slot starts unset.
     */
    public final byte[][] grid = {{-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}};
    public byte target = -1;
    public byte pending = -1;
    public final byte[] cache;
    public final short[] scores = {0, 0, 0, 0, 0, 0};
    public byte last = -1;
    BattlePiece(byte kind, short width, short height, short speed, short[] cells) {
        // One byte per entry of UnitState.types, sized by that array's length when the piece is
        // built.
        this.cache = new byte[UnitState.types.length];
        this.kind = kind;
        this.speed = speed;
        this.width = width;
        this.height = height;
        this.cells = cells;
        this.items = new Vector();
    }
}
