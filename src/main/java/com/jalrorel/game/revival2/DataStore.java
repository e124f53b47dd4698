package com.jalrorel.game.revival2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public interface DataStore extends Connection {
   InputStream openStream() throws IOException;

   void deleteRecord(String name) throws IOException;

   void writeRecord(String name, String value) throws IOException;

   DataInputStream openDataStream() throws IOException;

   int getRecordCount() throws IOException;
}
