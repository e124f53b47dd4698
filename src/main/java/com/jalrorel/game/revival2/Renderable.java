/*
 * Declares an empty interface with no methods or constants.
 */
package com.jalrorel.game.revival2;

public interface Renderable
{
}
