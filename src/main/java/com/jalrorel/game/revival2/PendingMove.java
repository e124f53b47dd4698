package com.jalrorel.game.revival2;

/**
 * A unit's move or death, queued in actionQueue to be shown one after the other. mode is 2 for a
 * move, 1 for a death that records an undo, 0 for one that does not; kind is the unit's mode and
 * icon its type; frame counts the ticks the head of the queue has been shown.
 */
final class PendingMove {
    final byte owner;
    final short unitId;
    final short tileX;
    final short tileY;
    final byte icon;
    final byte kind;
    final byte mode;
    final byte direction;
    int frame;

    PendingMove(byte owner, short unitId, short tileX, short tileY, byte icon, byte kind, byte mode, byte direction) {
        this.owner = owner;
        this.unitId = unitId;
        this.tileX = tileX;
        this.tileY = tileY;
        this.icon = icon;
        this.kind = kind;
        this.mode = mode;
        this.direction = direction;
    }
}
