/*
 * Exposes a java.net.HttpURLConnection through DataStore, with each method forwarding to that
 * connection. The constructor only configures the connection. The request goes out when
 * openStream, openDataStream or getResponseCode first runs, so setRequestMethod and
 * setRequestProperty must be called before any of them, and disconnect ends the exchange.
 */
package com.jalrorel.game.revival2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class HttpConnectionImpl implements DataStore {
    private HttpURLConnection connection = null;

    // mode: 1 = read, 2 = write, 3 = read and write
    protected HttpConnectionImpl(String url, int mode) throws IOException {
        // Mode 3 enables both directions. Any value other than 1, 2 or 3 enables neither.
        boolean doInput = mode == 1 || mode == 3;
        boolean doOutput = mode == 2 || mode == 3;
        URL address = new URL(url);
        connection = (HttpURLConnection) address.openConnection();
        // Turning caches off makes each request reach the server instead of reusing a stored
        // response.
        connection.setUseCaches(false);
        connection.setDoInput(doInput);
        connection.setDoOutput(doOutput);
    }

    @Override
    public final InputStream openStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public final void setRequestMethod(String method) throws IOException {
        connection.setRequestMethod(method);
    }

    @Override
    public final void setRequestProperty(String key, String value) throws IOException {
        connection.setRequestProperty(key, value);
    }

    @Override
    public final DataInputStream openDataStream() throws IOException {
        // Each call wraps the connection's input stream in a new DataInputStream.
        return new DataInputStream(connection.getInputStream());
    }

    @Override
    public final int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public final void disconnect() throws IOException {
        connection.disconnect();
    }
}
