package com.jalrorel.game.revival2;

/**
 * MIDP Command for a soft key; only made when the game uses native commands.
 */
final class SoftKeyCommand {
}
