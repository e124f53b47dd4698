/*
 * Thrown by RecordStore when an id names no stored record.
 */
package com.jalrorel.game.revival2;

public class InvalidRecordIDException extends RecordStoreException {
    public InvalidRecordIDException() {
        super("no such record");
    }
}
