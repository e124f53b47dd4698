package com.jalrorel.game.revival2;

import java.util.Vector;

public final class Unit {
    public short targetId = -1;
    public short ownerId = -1;
    public final byte kind;
    public short posX;
    public short posY;
    public byte facing;
    public byte frame;
    public short armor;
    public byte animSpeed;
    public byte animTick;
    public byte animFlag;
    public byte animPhase;
    public byte state;
    public byte speed;
    public short maxHp;
    public short defense;
    public short damage;
    public Vector items;
    public int lifeTimer;

    /**
     * items is created only when column 10 of the stats row is 4, and that row is chosen by
     * facing. Otherwise items stays null.
     */
    public Unit(byte kind, short posX, short posY, byte facing, byte frame, short armor) {
        this.kind = kind;
        this.posX = posX;
        this.posY = posY;
        this.facing = facing;
        this.frame = frame;
        this.armor = armor;
        this.animSpeed = 1;
        this.animTick = 1;
        this.animFlag = 0;
        this.animPhase = 0;
        if (GameData.unitStats[facing][10] == 4) {
            this.items = new Vector();
        }
        this.lifeTimer = -1;
    }
}
