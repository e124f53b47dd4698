package com.jalrorel.game.revival2;

/**
 * All fields are set once here, and the arrays are kept as passed, not copied.
 */
final class FrameData {
    final short kind;
    final byte[] bytes;
    final Object[] args;
    final byte mode;
    final byte level;
    final short extra;
    final int length;

    FrameData(short kind, Object[] args, byte[] bytes, byte mode, byte level, short extra, int length) {
        this.kind = kind;
        this.bytes = bytes;
        this.args = args;
        this.mode = mode;
        this.level = level;
        this.extra = extra;
        this.length = length;
    }
}
