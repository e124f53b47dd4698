package com.jalrorel.game.revival2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
    @Before
    public void setUp() {
        AppCtrl.context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void keepsRecordsAcrossCloseAndReopen() throws Exception {
        RecordStore store = RecordStore.open("save0", true);
        store.addRecord(new byte[]{9, 1, 2, 3}, 1, 3);
        store.addRecord(null, 0, 0);
        store.addRecord(new byte[]{4}, 0, 1);
        store.setRecord(3, new byte[]{5, 6}, 0, 2);
        store.deleteRecord(1);
        store.close();

        store = RecordStore.open("save0", false);
        assertEquals(2, store.getNumRecords());
        assertEquals(4, store.getNextRecordId());
        assertNull(store.getRecord(2));
        assertArrayEquals(new byte[]{5, 6}, store.getRecord(3));
        try {
            store.getRecord(1);
            fail("deleted record read");
        } catch (InvalidRecordIDException expected) {
        }
        store.close();

        RecordStore.delete("save0");
        try {
            RecordStore.open("save0", false);
            fail("deleted store opened");
        } catch (RecordStoreException expected) {
        }
    }

    @Test(expected = RecordStoreException.class)
    public void refusesMissingStoreWithoutCreate() throws Exception {
        RecordStore.open("records", false);
    }

    @Test
    public void cursorWalksTheIds() throws Exception {
        RecordStore store = RecordStore.open("option", true);
        for (int i = 0; i < 4; i++) {
            store.addRecord(null, 0, 0);
        }
        store.deleteRecord(2);
        RecordReader reader = store.enumerateRecords(null, null, false);
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = reader.nextId();
            // deleting while walking, as MenuHelper's save does
            store.deleteRecord(ids[i]);
        }
        assertArrayEquals(new int[]{1, 3, 4}, ids);
        assertFalse(reader.hasNext());
        assertEquals(0, store.getNumRecords());
    }
}
