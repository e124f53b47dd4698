/*
 * Opens HTTP connections by building HttpConnectionImpl. The one-argument form passes mode 3, read
 * and write.
 */
package com.jalrorel.game.revival2;

import java.io.IOException;

public final class HttpConnector {
    public static Connection openConnection(String url) throws IOException {
        return new HttpConnectionImpl(url, 3);
    }

    public static Connection openConnection(String url, int mode) throws IOException {
        return new HttpConnectionImpl(url, mode);
    }
}
