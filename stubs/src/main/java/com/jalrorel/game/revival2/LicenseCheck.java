package com.jalrorel.game.revival2;

/**
 * Stand-in for the maker's licence library, which is not part of this project. It refuses every
 * key, so the game's licence check stays in force.
 */
final class LicenseCheck {
    static String lastError = "";

    static boolean check(String key) {
        lastError = "licence library not present";
        return false;
    }
}
