package com.jalrorel.game.revival2;

/**
 * A unit's move or death, queued in actionQueue to be shown one after the other. action is 2 for a
 * move, 1 for a death that records an undo, 0 for one that does not; unitOrder is the unit's order and
 * icon its type; frame counts the ticks the head of the queue has been shown.
 */
final class PendingMove {
    final byte owner;
    final short unitId;
    final short tileX;
    final short tileY;
    final byte icon;
    final byte unitOrder;
    final byte action;
    final byte direction;
    int frame;

    PendingMove(byte owner, short unitId, short tileX, short tileY, byte icon, byte unitOrder, byte action, byte direction) {
        this.owner = owner;
        this.unitId = unitId;
        this.tileX = tileX;
        this.tileY = tileY;
        this.icon = icon;
        this.unitOrder = unitOrder;
        this.action = action;
        this.direction = direction;
    }
}
