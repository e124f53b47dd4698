/*
 * Extends Connection with request setup (method and properties) and response access: a raw stream,
 * a DataInputStream and the response code.
 */
package com.jalrorel.game.revival2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public interface DataStore extends Connection {
   InputStream openStream() throws IOException;

   void setRequestMethod(String method) throws IOException;

   void setRequestProperty(String key, String value) throws IOException;

   DataInputStream openDataStream() throws IOException;

   int getResponseCode() throws IOException;
}
