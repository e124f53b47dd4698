package com.jalrorel.game.revival2;

/**
 * nextId signals a bad id through the checked InvalidRecordIDException.
 */
public interface RecordReader {
    boolean hasNext();

    int nextId() throws InvalidRecordIDException;
}
