/*
 * Checked failure of a record store; InvalidRecordIDException extends it.
 */
package com.jalrorel.game.revival2;

public class RecordStoreException extends Exception {
    public RecordStoreException(String message) {
        super(message);
    }
}
