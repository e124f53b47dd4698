package com.jalrorel.game.revival2;

import java.util.Vector;

final class RecordCursor implements RecordReader {
    private int index;
    private RecordStore store;
    private Vector records;
    private boolean shared;
    public RecordCursor(RecordStore owner, EmptyMarker filter, Renderable comparator, boolean keepUpdated) {
        this.store = owner;
        this.shared = keepUpdated;
        // shared cursors walk the store's live list, others a snapshot copy
        this.records = this.shared ? owner.records : new Vector(owner.records);
        // -1 marks a list that was empty at creation, so hasNext and nextId refuse to read.
        this.index = this.records.size() > 0 ? 0 : -1;
    }

    @Override
    public final boolean hasNext() {
        // A shared list can shrink after creation, so the bound is checked on every call.
        return this.index != -1 && this.index < this.records.size();
    }

    @Override
    public final int nextId() throws InvalidRecordIDException {
        if (this.index >= this.records.size() || this.index == -1) {
            throw new InvalidRecordIDException();
        }
        int id = (Integer)this.records.elementAt(this.index);
        this.index++;
        return id;
    }
}
