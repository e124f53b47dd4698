/*
 * Declares no members, so implementing it only tags a type.
 */
package com.jalrorel.game.revival2;

public interface EmptyMarker {
}
