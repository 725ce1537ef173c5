/*
 * Tests MessageStore against a Robolectric application context. The first test saves six messages
 * under two app keys and checks several things: a round trip of every field, an in-place update,
 * the counts, the queued, pending, device and user queries, the property table and the deletes.
 * The second test writes a version-7 database by hand, then opens the store on it and checks that
 * the old row survives and that createdAt is stored. The message helper gives each field a fixed
 * value, so one slash-joined string can compare them all at once.
 */
package com.cysato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The message store's columns, the queries the chat lists and resends use, and its deletes. */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    /**
     * Builds an unsaved message. The type field carries the rid, title the sender and errorMessage
     * the recipient, as the assertions below read them back. The timestamp is 1000 plus the text
     * length, so "queued" gives 1006 and "from bob" gives 1008.
     */
    private static CysatoMessage message(String app, String rid, String sender, String to, String text) {
        CysatoMessage m = new CysatoMessage(app, "instance/session");
        m.destination = "msg";
        m.body = "text";
        m.source = "delivered";
        m.type = rid;
        m.title = sender;
        m.subtitle = "from " + sender;
        m.payload = text;
        m.errorMessage = to;
        m.uuid = "device";
        m.timestamp = 1000L + text.length();
        m.retryCount = CysatoMessage.VALUE_ZERO;
        return m;
    }

    /**
     * Reads each row through MessageStore.readMessage in cursor order and then closes the cursor,
     * so a query's rows and their order can be compared as one list of payloads.
     */
    private static List<String> payloads(Cursor c) {
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) {
            out.add(MessageStore.readMessage(c).payload);
        }
        c.close();
        return out;
    }

    @Test
    public void savesReadsQueriesAndDeletes() throws Exception {
        MessageStore store = new MessageStore(RuntimeEnvironment.getApplication(), "app1");
        store.open();
        // The only message saved with VALUE_ONE. Once it is resaved with VALUE_ZERO, the queued
        // query returns nothing.
        CysatoMessage mine = message("app1", "_", "device", null, "queued");
        mine.retryCount = CysatoMessage.VALUE_ONE;
        mine.attributes = new JSONObject().put("origin", "u1");
        mine.createdAt = 2000L;
        CysatoMessage operator = message("app1", "r1", "app1", null, "from the operator");
        CysatoMessage fromBob = message("app1", "r2", "bob", null, "from bob");
        CysatoMessage toBob = message("app1", "_", "device", "bob", "to bob");
        CysatoMessage upload = message("app1", "u1", "device", null, "u1");
        upload.body = "image";
        upload.source = "pending";
        CysatoMessage otherApp = message("app2", "r3", "app2", null, "other app");
        for (CysatoMessage m : new CysatoMessage[]{mine, operator, fromBob, toBob, upload, otherApp}) {
            store.saveMessage(m);
        }

        // The key comes from mine.deliveredAt after saving. The upgrade test instead passes
        // saveMessage's return value to getMessage.
        CysatoMessage read = store.getMessage(mine.deliveredAt);
        // The null recipient prints as "null", userId "instance/session" spans two segments, 1006
        // is 1000 plus the length of "queued", and 2000 and u1 are the createdAt and attribute set
        // above.
        assertEquals("msg/text/delivered/_/device/from device/queued/null/1/app1/instance/session/device/1006/2000/u1",
                read.destination + "/" + read.body + "/" + read.source + "/" + read.type + "/" + read.title + "/" + read.subtitle
                        + "/" + read.payload + "/" + read.errorMessage + "/" + read.retryCount + "/" + read.appKey + "/"
                        + read.userId + "/" + read.uuid + "/" + read.timestamp + "/" + read.createdAt + "/" + read.attributes.getString("origin"));
        read.retryCount = CysatoMessage.VALUE_ZERO; // sent: the same row is updated
        store.saveMessage(read);
        // Six rows, not seven: resaving read updated its row rather than adding one. The count
        // includes the app2 message.
        assertEquals(6, store.countMessages());
        assertEquals(List.of(), payloads(store.queryQueuedMessages()));
        // Only upload was saved with source "pending"; the others are "delivered".
        assertEquals(List.of("u1"), payloads(store.queryPendingMessages()));
        // Found by the value held in its type field, "u1".
        assertEquals("image", store.getMessageByRid("u1").body);

        // the chat screen lists the operator's messages and the device's own, not peers' or other apps'
        assertEquals(List.of("queued", "from the operator"), payloads(store.queryMessagesForDevice(null)));
        // Listed as "to bob" then "from bob", although they were saved the other way round. Their
        // timestamps are 1006 and 1008, so the order follows the timestamp, not insertion. The
        // pending upload is also from device with no recipient, yet it is not in the device list
        // above.
        assertEquals(List.of("to bob", "from bob"), payloads(store.queryMessagesForUser("bob", null)));

        store.addProperty("pushtoken", "t1");
        assertEquals("t1", store.getProperty("pushtoken"));
        store.deleteProperty("pushtoken");
        // A deleted property reads back as null.
        assertNull(store.getProperty("pushtoken"));

        // Removes both directions of the conversation, toBob and fromBob.
        assertEquals(2, store.deleteConversation("device", "bob"));
        // Removes the two rows the device query listed, mine and the operator's. It leaves the
        // pending upload, although its sender is also device.
        assertEquals(2, store.deleteUserMessages("device"));
        assertEquals(2, store.countMessages()); // the pending upload and the other app's message
    }

    /** A store written by the schema before _modified came in is rebuilt with it, keeping its messages. */
    @Test
    public void anOlderStoreIsUpgradedAndKeepsItsMessages() {
        // Writes directly to a database file named cysato. The test relies on MessageStore opening
        // that same file, so that open() runs its upgrade on these tables.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("cysato"), null);
        old.execSQL("create table msgs (_id INTEGER PRIMARY KEY AUTOINCREMENT, _body TEXT, _created NUMERIC NOT NULL)");
        old.execSQL("create table props (_id INTEGER PRIMARY KEY AUTOINCREMENT, _name TEXT, _value TEXT, _created NUMERIC NOT NULL, _modified NUMERIC)");
        old.execSQL("insert into msgs (_body, _created) values ('kept', 1000)");
        old.setVersion(7);
        old.close();

        MessageStore store = new MessageStore(RuntimeEnvironment.getApplication(), "app1");
        store.open();
        CysatoMessage edited = message("app1", "r1", "app1", null, "edited");
        edited.createdAt = 2000L;
        // createdAt survives the round trip on the rebuilt table. saveMessage's return value is
        // the key getMessage takes.
        assertEquals(Long.valueOf(2000L), store.getMessage(store.saveMessage(edited)).createdAt);
        // Two rows: the one inserted into the old table plus the one just saved.
        assertEquals(2, store.countMessages());
    }
}
