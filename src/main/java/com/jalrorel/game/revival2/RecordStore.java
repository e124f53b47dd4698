/*
 * Keeps a MIDP-style record store in memory and saves it to one file in the app's files directory.
 * open reads the whole file into records (the ids in order) and data (id to bytes). addRecord,
 * setRecord and deleteRecord change only memory, and close rewrites the whole file, so changes not
 * followed by a close are never written. records and data always hold the same ids.
 */
package com.jalrorel.game.revival2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * MIDP RecordStore kept as one file in the app's files: the next id, the record count, then
 * each record as id, length and bytes. Ids start at 1 and are never reused. Changes are
 * written when the store is closed.
 */
final class RecordStore {
    // ids of the records, oldest first
    Vector records = new Vector();
    // id -> bytes; an empty record has no bytes
    private final Hashtable data = new Hashtable();
    private final File file;
    /**
     * The id that addRecord gives out next; it is stored in the file, so ids stay unique across
     * opens.
     */
    private int nextId = 1;

    private RecordStore(File file) {
        this.file = file;
    }

    private static File fileOf(String name) {
        return new File(AppCtrl.context.getFilesDir(), "rms_" + name);
    }

    /**
     * With create false, a missing store throws; an existing file is always read, whatever create
     * is.
     */
    static RecordStore open(String name, boolean create) throws RecordStoreException {
        RecordStore store = new RecordStore(fileOf(name));
        if (!store.file.exists()) {
            if (!create) {
                throw new RecordStoreException("no record store " + name);
            }
            // Writes the empty store at once, so the file exists with next id 1 and no records.
            store.close();
            return store;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(store.file))) {
            store.nextId = in.readInt();
            // A file cut short ends in an EOFException, which is reported as a
            // RecordStoreException.
            for (int count = in.readInt(); count > 0; count--) {
                Integer id = in.readInt();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                store.records.addElement(id);
                store.data.put(id, bytes);
            }
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
        return store;
    }

    static void delete(String name) throws RecordStoreException {
        if (!fileOf(name).delete()) {
            throw new RecordStoreException("no record store " + name);
        }
    }

    /**
     * Rewrites the whole file from memory, in records order; the in-memory store can still be used
     * afterwards.
     */
    void close() throws RecordStoreException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(nextId);
            out.writeInt(records.size());
            for (int i = 0; i < records.size(); i++) {
                // Every id in records has an entry in data, so bytes is never null here.
                byte[] bytes = (byte[]) data.get(records.elementAt(i));
                out.writeInt((Integer) records.elementAt(i));
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
    }

    int getNumRecords() {
        return records.size();
    }

    int getNextRecordId() {
        return nextId;
    }

    int getSizeAvailable() {
        // Free space of the files directory, capped so that it fits in an int.
        return (int) Math.min(Integer.MAX_VALUE, file.getParentFile().getUsableSpace());
    }

    // null for a record added without data
    byte[] getRecord(int id) throws InvalidRecordIDException {
        byte[] bytes = (byte[]) data.get(id);
        if (bytes == null) {
            throw new InvalidRecordIDException();
        }
        // Returns a copy, so callers cannot change the stored bytes; a record of zero bytes comes
        // back as null.
        return bytes.length == 0 ? null : bytes.clone();
    }

    int addRecord(byte[] bytes, int offset, int length) {
        // Ids only grow: after deleting id 3 of ids 1..3, the next add still gets 4.
        Integer id = nextId++;
        records.addElement(id);
        data.put(id, copy(bytes, offset, length));
        return id;
    }

    void setRecord(int id, byte[] bytes, int offset, int length) throws InvalidRecordIDException {
        if (!data.containsKey(id)) {
            throw new InvalidRecordIDException();
        }
        data.put(id, copy(bytes, offset, length));
    }

    void deleteRecord(int id) throws InvalidRecordIDException {
        // The id is boxed and matched by equals, first in data and then in records.
        if (data.remove(id) == null) {
            throw new InvalidRecordIDException();
        }
        records.removeElement(id);
    }

    RecordReader enumerateRecords(EmptyMarker filter, Renderable comparator, boolean keepUpdated) {
        return new RecordCursor(this, filter, comparator, keepUpdated);
    }

    /**
     * With length 0 the source is never read, so addRecord(null, 0, 0) stores an empty record.
     */
    private static byte[] copy(byte[] bytes, int offset, int length) {
        byte[] result = new byte[length];
        if (length > 0) {
            System.arraycopy(bytes, offset, result, 0, length);
        }
        return result;
    }
}
