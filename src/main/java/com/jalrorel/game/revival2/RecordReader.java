package com.jalrorel.game.revival2;

/**
 * readId signals a bad id through the checked InvalidRecordIDException.
 */
public interface RecordReader {
    boolean isReady();

    int readId() throws InvalidRecordIDException;
}
