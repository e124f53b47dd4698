/*
 * Declares an empty final class with a constructor that does nothing.
 */
package com.jalrorel.game.revival2;

public final class Helpers
{
	public Helpers() throws NullPointerException, IllegalArgumentException
	{
	}
}
