/*
 * An empty ViewBase subclass whose only members come from ViewBase.
 */
package com.jalrorel.game.revival2;

public final class GameView extends ViewBase {
}
