/*
 * Something that can be disconnected, where disconnecting may throw IOException.
 */
package com.jalrorel.game.revival2;

import java.io.IOException;

public interface Connection {
    void disconnect() throws IOException;
}
