package com.jalrorel.game.revival2;

/**
 * All fields are set once here, and the arrays are kept as passed, not copied.
 */
final class FrameData {
    final short messageId;
    final byte[] target;
    final Object[] args;
    final byte owner;
    final byte kind;
    final short textId;
    final int soundIndex;

    FrameData(short messageId, Object[] args, byte[] target, byte owner, byte kind, short textId, int soundIndex) {
        this.messageId = messageId;
        this.target = target;
        this.args = args;
        this.owner = owner;
        this.kind = kind;
        this.textId = textId;
        this.soundIndex = soundIndex;
    }
}
