/*
 * Bundles a message id, its arguments, icon bytes, owner, menu id, title id and sound index. The
 * constructor sets each field once, and every field is final.
 */
package com.jalrorel.game.revival2;

final class FrameData {
    final short messageId;
    final byte[] icon;
    final Object[] args;
    final byte owner;
    final byte menuId;
    final short titleId;
    final int soundIndex;

    FrameData(short messageId, Object[] args, byte[] icon, byte owner, byte menuId, short titleId, int soundIndex) {
        this.messageId = messageId;
        this.icon = icon;
        this.args = args;
        this.owner = owner;
        this.menuId = menuId;
        this.titleId = titleId;
        this.soundIndex = soundIndex;
    }
}
