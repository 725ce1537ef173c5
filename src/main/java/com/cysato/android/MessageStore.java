/*
 * Keeps the app's messages and name/value properties in a local SQLite database with two tables,
 * msgs and props, and maps CysatoMessage and Session2 objects to and from their rows. Callers call
 * open() once; it builds the OpenHelper, which creates or rebuilds the schema, and keeps the
 * writable database that every instance method uses. Each instance method passes that database to
 * a static twin, so the upgrade code can run the same queries and writes on the database it is
 * given. saveMessage and readMessage pair object fields with columns in the same way, so a message
 * written by one reads back the same through the other.
 */
package com.cysato.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;

import java.util.LinkedList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MessageStore {
    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_CONTEXT = "_context";
    public static final String COLUMN_TYPE = "_type";
    public static final String COLUMN_RID = "_rid";
    public static final String COLUMN_SENDER = "_sender";
    public static final String COLUMN_FROM = "_from";
    public static final String COLUMN_TO = "_to";
    public static final String COLUMN_BODY = "_body";
    public static final String COLUMN_ATTRIBUTES = "_attributes";
    public static final String COLUMN_CREATED = "_created";
    public static final String COLUMN_MODIFIED = "_modified";

    public static final String COLUMN_NAME = "_name";
    public static final String COLUMN_VALUE = "_value";

    public static final String COLUMN_QUEUED = "_queued";
    public static final String COLUMN_SUBTYPE = "_subtype";
    public static final String COLUMN_DISPLAYED = "_displayed";

    public static final String COLUMN_APP = "_app";
    public static final String COLUMN_SESSION = "_session";
    public static final String COLUMN_USER = "_user";

    public static final String TABLE_MSGS = "msgs";
    /**
     * The schema behind readMessage and saveMessage; adding a column here needs a matching line in
     * both of them, and a DB_VERSION bump so existing installs rebuild.
     */
    private static final String SQL_CREATE_MSGS = "create table " + TABLE_MSGS + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COLUMN_TYPE + " TEXT," +
            COLUMN_SUBTYPE + " TEXT," +
            COLUMN_CONTEXT + " TEXT," +
            COLUMN_RID + " TEXT," +
            COLUMN_SENDER + " TEXT," +
            COLUMN_FROM + " TEXT," +
            COLUMN_BODY + " TEXT," +
            COLUMN_ATTRIBUTES + " TEXT," + // JSON object
            COLUMN_CREATED + " NUMERIC NOT NULL," + // std time in ms. Timestamp
            COLUMN_MODIFIED + " NUMERIC," + // std time in ms. Timestamp
            COLUMN_QUEUED + " NUMERIC," +
            COLUMN_TO + " TEXT," +
            COLUMN_DISPLAYED + " NUMERIC," + // std time in ms, null when not set
            COLUMN_APP + " TEXT," + // app key
            COLUMN_SESSION + " TEXT," + // session ID
            COLUMN_USER + " TEXT" + // user ID
            ")";
    private static final String SQL_DROP_MSGS = "DROP TABLE IF EXISTS " + TABLE_MSGS;

    public static final String TABLE_PROPS = "props";
    private static final String SQL_CREATE_PROPS = "create table " + TABLE_PROPS + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COLUMN_NAME + " TEXT," + // key
            COLUMN_VALUE + " TEXT," + // value
            COLUMN_CREATED + " NUMERIC NOT NULL," + // std time in ms. Timestamp
            COLUMN_MODIFIED + " NUMERIC" + // std time in ms. Timestamp
            ")";
    private static final String SQL_DROP_PROPS = "DROP TABLE IF EXISTS " + TABLE_PROPS;

    private static final String DB_NAME = "cysato";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which drops and
     * rebuilds both tables.
     */
    private static final int DB_VERSION = 8;
    private static final String DB_ADAPTER_NAME = "com.wanderplayer.android.controller.DbAdapter";

    private Context context;
    private String appId;
    /**
     * Set only by open(); instance methods that touch it throw NullPointerException until open()
     * has run.
     */
    private SQLiteDatabase database;
    private OpenHelper dbHelper;
    public MessageStore(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    /**
     * Creates the schema on first use and rebuilds it on upgrade; appId is kept so onUpgrade can
     * stamp old rows that have no app key.
     */
    private static class OpenHelper extends SQLiteOpenHelper {
        private Context context;
        private String appId;

        OpenHelper(Context c, String appId) {
            super(c, DB_NAME, null, DB_VERSION);
            this.context = c;
            this.appId = appId;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables come before the indexes, since CREATE INDEX fails on a table that does not
            // exist yet.
            db.execSQL(SQL_CREATE_MSGS);
            db.execSQL(SQL_CREATE_PROPS);

            db.execSQL("CREATE INDEX " + TABLE_MSGS + "__created ON " + TABLE_MSGS + "(" + COLUMN_CREATED + ")");
            db.execSQL("CREATE INDEX " + TABLE_MSGS + "__sender ON " + TABLE_MSGS + "(" + COLUMN_SENDER + ")");
            db.execSQL("CREATE INDEX " + TABLE_MSGS + "__type__sender ON " + TABLE_MSGS + "(" + COLUMN_TYPE + "," + COLUMN_SENDER + ")");
            db.execSQL("CREATE INDEX " + TABLE_MSGS + "__type__to ON " + TABLE_MSGS + "(" + COLUMN_TYPE + "," + COLUMN_TO + ")");
            db.execSQL("CREATE INDEX " + TABLE_PROPS + "__name ON " + TABLE_PROPS + "(" + COLUMN_NAME + ")");
            db.execSQL("CREATE INDEX " + TABLE_MSGS + "__queued__created ON " + TABLE_MSGS + "(" + COLUMN_QUEUED + "," + COLUMN_CREATED + ")");
            db.execSQL("CREATE INDEX " + TABLE_MSGS + "__context__created ON " + TABLE_MSGS + "(" + COLUMN_CONTEXT + "," + COLUMN_CREATED + ")");
            db.execSQL("CREATE INDEX " + TABLE_MSGS + "__sender__displayed ON " + TABLE_MSGS + "(" + COLUMN_SENDER + "," + COLUMN_DISPLAYED + ")");
            db.execSQL("CREATE INDEX " + TABLE_MSGS + "__type__to__sender ON " + TABLE_MSGS + "(" + COLUMN_TYPE + "," + COLUMN_TO + "," + COLUMN_SENDER + ")");
            db.execSQL("CREATE INDEX " + TABLE_MSGS + "__type__to__sender__rid ON " + TABLE_MSGS + "(" + COLUMN_TYPE + "," + COLUMN_TO + "," + COLUMN_SENDER + "," + COLUMN_RID + ")");

            db.execSQL("CREATE INDEX " + TABLE_MSGS + "__session ON " + TABLE_MSGS + "(" + COLUMN_SESSION +")");
            db.execSQL("CREATE INDEX " + TABLE_MSGS + "__session__created ON " + TABLE_MSGS + "(" + COLUMN_SESSION + "," + COLUMN_CREATED + ")");

        }

        /**
         * Reads every row into memory, drops and recreates both tables, then writes the messages
         * back, so new columns and indexes appear without losing stored messages.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // store the data we had, recreate the schema and write the data back
            LinkedList<CysatoMessage> toReplay = null;
            // The count check matters because the do/while below reads a row before calling
            // moveToNext, so it must not run on an empty cursor.
            if(MessageStore.countMessages(db) > 0) {
                toReplay = new LinkedList<CysatoMessage>();
                Cursor allNotes = MessageStore.queryMessages(db, null);
                allNotes.moveToFirst();
                do {
                    // Columns missing from the old schema give getColumnIndex -1, so readMessage
                    // leaves those fields null or at their defaults instead of failing; rows from
                    // before version 4 get displayed=true, which stamps _displayed with the
                    // current time when it is null.
                    CysatoMessage curr = MessageStore.readMessage(allNotes, oldVersion < 4);
                    toReplay.add(curr);
                } while(allNotes.moveToNext());
                allNotes.close();
            }
            LinkedList<Session2> toReplayProperties = null;
            if(MessageStore.countProperties(db) > 0) {
                toReplayProperties = new LinkedList<Session2>();
                Cursor allProps = MessageStore.queryProperties(db, null);
                allProps.moveToFirst();
                do {
                    Session2 curr = MessageStore.readProperty(allProps);
                    toReplayProperties.add(curr);
                } while(allProps.moveToNext());
                allProps.close();
            }
            db.execSQL(SQL_DROP_MSGS);
            db.execSQL(SQL_DROP_PROPS);
            onCreate(db);
            if(toReplay != null) {
                for(CysatoMessage msg : toReplay) {
                    // Clearing the id makes saveMessage insert each message as a new row, since
                    // the table was just recreated empty.
                    msg.deliveredAt = null;
                    // Rows from before version 5 have no _app column, so they are given this
                    // helper's appId; otherwise putStringOrDefault would store "" and the
                    // app-filtered queries would not find them.
                    if(oldVersion < 5) {
                        msg.appKey = this.appId;
                    }
                    MessageStore.saveMessage(db, msg);
                }
            }
            if(toReplayProperties != null) {
                for (Session2 prop : toReplayProperties) {
                    MessageStore.saveProperty(db, prop);
                }
            }
        }

        /**
         * Overriding with an empty body leaves schema and data as they are when the stored version
         * is newer, instead of the SQLiteOpenHelper default, which throws.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Must run before any instance method; getWritableDatabase is where onCreate or onUpgrade
     * runs.
     */
    public void open() {
        dbHelper = new OpenHelper(context, appId);
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public boolean isDatabaseOpen() {
        return database.isOpen();
    }

    /**
     * COUNT always returns one row, so the zero fallback only covers a null cursor or one with no
     * first row.
     */
    public static int countMessages(SQLiteDatabase db) {
        int count = 0;
        String query = "SELECT COUNT(a." + COLUMN_ID + ") FROM " + TABLE_MSGS + " a";
        Cursor cur = db.rawQuery(query, null);
        if(cur != null) {
            if(cur.moveToFirst()) {
                count = cur.getInt(0);
            }
            cur.close();
        }
        return count;
    }

    public int countMessages() { return MessageStore.countMessages(database); }

    public static int countProperties(SQLiteDatabase db) {
        int count = 0;
        String query = "SELECT COUNT(a." + COLUMN_ID + ") FROM " + TABLE_PROPS + " a";
        Cursor cur = db.rawQuery(query, null);
        if(cur != null) {
            if(cur.moveToFirst()) {
                count = cur.getInt(0);
            }
            cur.close();
        }
        return count;
    }

    /**
     * Compares _queued, which saveMessage fills from retryCount, with the string form of
     * CysatoMessage.VALUE_ONE, oldest first; the caller owns the returned cursor and must close
     * it.
     */
    public static Cursor queryQueuedMessages(SQLiteDatabase db) {
        // select the queued messages sorted by created
        String query = "SELECT a.* FROM " + TABLE_MSGS + " a WHERE a." + COLUMN_QUEUED + " = ? ORDER BY a." + COLUMN_CREATED + " ASC";
        return db.rawQuery(query, new String[]{CysatoMessage.VALUE_ONE.toString()});
    }

    public Cursor queryQueuedMessages() { return queryQueuedMessages(database); }

    /**
     * Matches rows whose _context is "pending", which saveMessage fills from the message's source
     * field.
     */
    public static Cursor queryPendingMessages(SQLiteDatabase db) {
        // select the pending messages sorted by created
        String query = "SELECT a.* FROM " + TABLE_MSGS + " a WHERE a." + COLUMN_CONTEXT + " = ? ORDER BY a." + COLUMN_CREATED + " ASC";
        return db.rawQuery(query, new String[]{"pending"});
    }

    public Cursor queryPendingMessages() { return queryPendingMessages(database); }

    /**
     * sort is pasted into the SQL as an ORDER BY fragment such as "_created DESC"; null means
     * oldest first.
     */
    public static Cursor queryMessages(SQLiteDatabase db, String sort) {
        // select all the messages sorted by created
        String query = "SELECT a.* FROM " + TABLE_MSGS + " a ORDER BY " + (sort == null ? (COLUMN_CREATED + " ASC") : sort);
        return db.rawQuery(query, null);
    }

    public Cursor queryMessagesForUser(String uid, String sort) {
        return MessageStore.queryMessagesForUser(database, uid, appId, sort);
    }

    /**
     * Picks "msg" rows in the given app that uid sent or that were addressed to uid; uid is bound
     * twice, once for each side of the OR.
     */
    public static Cursor queryMessagesForUser(SQLiteDatabase db, String uid, String apid, String sort) {
        String query = "SELECT a.* FROM " + TABLE_MSGS + " a WHERE a." + COLUMN_TYPE + " = '" + "msg" + "' AND (a." + COLUMN_TO + " = ? OR a." + COLUMN_SENDER + " = ?) AND a." + COLUMN_APP + " = ? " + " ORDER BY " + (sort == null ? (COLUMN_CREATED + " ASC") : sort);
        return db.rawQuery(query, new String[]{uid, uid, apid});
    }

    public Cursor queryMessagesForDevice(String sort) { return MessageStore.queryMessagesForApp(database, getProperty("com.cysato.android.KEY_DEVICEID"), appId, sort); }

    /**
     * Matches "msg" rows in the app whose sender equals appId, plus broadcast rows with no _to and
     * an _rid of "_"; appId is bound to both placeholders.
     */
    public static Cursor queryMessagesForApp(SQLiteDatabase db, String did, String appId, String sort) {
        // select the messages sent by the app or broadcast to it
        String query = "SELECT a.* FROM " + TABLE_MSGS + " a WHERE a." + COLUMN_TYPE + " = '" + "msg" + "' AND (a." + COLUMN_SENDER + " = ? OR (a." + COLUMN_TO + " IS NULL AND a." + COLUMN_RID + " = '_')) AND a." + COLUMN_APP + " = ? ORDER BY " + (sort == null ? (COLUMN_CREATED + " ASC") : sort);
        return db.rawQuery(query, new String[]{appId, appId});
    }

    public static Cursor queryProperties(SQLiteDatabase db, String sort) {
        // select all the properties
        String query = "SELECT a.* FROM " + TABLE_PROPS + " a ORDER BY " + (sort == null ? (COLUMN_CREATED + " ASC") : sort);
        return db.rawQuery(query, null);
    }

    /**
     * Returns null when no row has this id; throws NullPointerException if id is null, from
     * id.toString().
     */
    public CysatoMessage getMessage(Long id) {
        CysatoMessage out = null;
        String query = "SELECT a.* FROM " + TABLE_MSGS + " a WHERE a." + COLUMN_ID + "= ?";
        Cursor cur = database.rawQuery(query, new String[]{id.toString()});
        if(cur != null) {
            if(cur.moveToFirst()) {
                out = readMessage(cur);
            }
            cur.close();
        }
        return out;
    }

    /**
     * _rid has no unique constraint and the query has no ORDER BY, so when several rows share an
     * rid this returns whichever row SQLite yields first.
     */
    public CysatoMessage getMessageByRid(String rid) {
        CysatoMessage out = null;
        String query = "SELECT a.* FROM " + TABLE_MSGS + " a WHERE a." + COLUMN_RID + "= ?";
        Cursor cur = database.rawQuery(query, new String[]{rid});
        if(cur != null) {
            if(cur.moveToFirst()) {
                out = readMessage(cur);
            }
            cur.close();
        }
        return out;
    }

    /**
     * addProperty always inserts, so a name can appear more than once; this returns the value of
     * the first matching row, or null when the name is absent or its value is NULL.
     */
    public String getProperty(String key) {
        String value = null;
        String query = "SELECT a.* FROM " + TABLE_PROPS + " a WHERE a." + COLUMN_NAME + "= ?";
        Cursor cur = database.rawQuery(query, new String[]{key});
        if(cur != null) {
            if(cur.moveToFirst()) {
                value = getString(cur, COLUMN_VALUE);
            }
            cur.close();
        }
        return value;
    }

    /**
     * Writes one message row and returns its id, using deliveredAt as the row id: null means
     * insert, anything else means update that row.
     */
    public static long saveMessage(SQLiteDatabase db, CysatoMessage msg) {
        ContentValues cv = new ContentValues();
        putString(msg.destination, COLUMN_TYPE, cv);
        putString(msg.body, COLUMN_SUBTYPE, cv);
        putString(msg.source, COLUMN_CONTEXT, cv);
        putString(msg.type, COLUMN_RID, cv);
        putString(msg.title, COLUMN_SENDER, cv);
        putString(msg.subtitle, COLUMN_FROM, cv);
        putString(msg.payload, COLUMN_BODY, cv);
        putString(msg.errorMessage, COLUMN_TO, cv);
        // These three columns get "" instead of NULL because the delete and query filters compare
        // _app and _user with "=", and a NULL column never equals a bound value.
        putStringOrDefault(msg.appKey, COLUMN_APP, cv, "");
        putStringOrDefault(msg.userId, COLUMN_SESSION, cv, "");
        putStringOrDefault(msg.uuid, COLUMN_USER, cv, "");

        // _created is NOT NULL, so a message without a timestamp is stamped with the current time
        // in milliseconds.
        if(msg.timestamp == null) {
            cv.put(COLUMN_CREATED, System.currentTimeMillis());
        } else {
            putLong(msg.timestamp, COLUMN_CREATED, cv);
        }
        // _modified is left out of the values when createdAt is null, so an update keeps whatever
        // _modified the row already has.
        if(msg.createdAt != null) putLong(msg.createdAt, COLUMN_MODIFIED, cv);
        // An absent attributes object is stored as the empty JSON object "{}", which readMessage
        // parses back to an empty JSONObject.
        if(msg.attributes != null)
            putString(msg.attributes.toString(), COLUMN_ATTRIBUTES, cv);
        else
            putString("{}", COLUMN_ATTRIBUTES, cv);

        putInteger(msg.retryCount, COLUMN_QUEUED, cv);
        // putLong writes an explicit NULL, so on update a null expiresAt clears a stored
        // _displayed instead of keeping it.
        putLong(msg.expiresAt, COLUMN_DISPLAYED, cv);

        // insert new rows, update the row with the known id otherwise
        if(msg.deliveredAt == null) {
            // SQLiteDatabase.insert returns the new rowid, or -1 on failure, and that value
            // becomes the message's id for later saves.
            msg.deliveredAt = db.insert(TABLE_MSGS, null, cv);
        } else {
            String whereClause = COLUMN_ID + "= ?";
            // The update result is ignored; if no row has that id, nothing is written and the same
            // id is still returned.
            db.update(TABLE_MSGS, cv, whereClause, new String[]{msg.deliveredAt.toString()});
        }

        return msg.deliveredAt;
    }

    public long saveMessage(CysatoMessage msg) { return MessageStore.saveMessage(database, msg); }

    /**
     * Same insert-or-update rule as saveMessage, keyed on prop.id; the Time fields are turned into
     * milliseconds with toMillis(true), which ignores daylight saving.
     */
    public static long saveProperty(SQLiteDatabase db, Session2 prop) {
        ContentValues cv = new ContentValues();
        putString(prop.name, COLUMN_NAME, cv);
        putString(prop.tag, COLUMN_VALUE, cv);

        if(prop.startTime == null) {
            cv.put(COLUMN_CREATED, System.currentTimeMillis());
        } else {
            putLong(prop.startTime.toMillis(true), COLUMN_CREATED, cv);
        }
        if(prop.endTime != null) putLong(prop.endTime.toMillis(true), COLUMN_MODIFIED, cv);

        // insert new rows, update the row with the known id otherwise
        if(prop.id == null) {
            prop.id = db.insert(TABLE_PROPS, null, cv);
        } else {
            String whereClause = COLUMN_ID + "= ?";
            db.update(TABLE_PROPS, cv, whereClause, new String[]{prop.id.toString()});
        }

        return prop.id;
    }

    /**
     * Always adds a new row, even if the name exists already; to change a value in place use
     * updateProperty with the row id.
     */
    public long addProperty(String name, String value) {
        return MessageStore.insertProperty(database, name, value);
    }

    public static long insertProperty(SQLiteDatabase db, String name, String value) {
        ContentValues cv = new ContentValues();
        putString(name, COLUMN_NAME, cv);
        putString(value, COLUMN_VALUE, cv);
        cv.put(COLUMN_CREATED, System.currentTimeMillis());
        return db.insert(TABLE_PROPS, null, cv);
    }

    /**
     * Replaces name and value and stamps _modified with the current time, leaving _created as it
     * is; a null id throws NullPointerException.
     */
    public static void updateProperty(SQLiteDatabase db, Long id, String name, String value) {
        ContentValues cv = new ContentValues();
        putString(name, COLUMN_NAME, cv);
        putString(value, COLUMN_VALUE, cv);
        cv.put(COLUMN_MODIFIED, System.currentTimeMillis());
        // update database
        String whereClause = COLUMN_ID + "= ?";
        db.update(TABLE_PROPS, cv, whereClause, new String[]{id.toString()});
    }

    public void updateProperty(Long id, String name, String value) { MessageStore.updateProperty(database, id, name, value); }

    /**
     * Removes every row with this name, so duplicates made by addProperty all go; returns true if
     * at least one row was deleted.
     */
    public boolean deleteProperty(String prop) {
        int count = database.delete(TABLE_PROPS, COLUMN_NAME + "= ?", new String[]{prop});
        return count > 0;
    }

    public boolean deleteMessage(long id) {
        int count = database.delete(TABLE_MSGS, COLUMN_ID + "= ?", new String[]{"" + id});
        return count > 0;
    }

    /**
     * Limited to this store's app; rows saved with a null uuid hold "" in _user and only match
     * when uid is "".
     */
    public int deleteAllForUser(String uid) {
        return database.delete(TABLE_MSGS, COLUMN_APP + " = ? AND " + COLUMN_USER + "= ?", new String[]{appId, uid});
    }

    /**
     * Deletes "msg" and "queue" rows in this app that op sent or that were addressed to op, within
     * user uid's rows.
     */
    public int deleteConversation(String uid, String op) {
        return database.delete(TABLE_MSGS, COLUMN_APP + " = ? AND (" + COLUMN_TYPE + " = ? OR " + COLUMN_TYPE + " = ?) AND (" + COLUMN_SENDER + " = ? OR " + COLUMN_TO + " = ?) AND " + COLUMN_USER + "= ?", new String[]{appId, "msg", "queue", op, op, uid});
    }

    /**
     * Deletes the same rows queryMessagesForApp would find, that is sent by appId or broadcast
     * with no _to and an _rid of "_", but also "queue" rows, and only those of user uid in this
     * app.
     */
    public int deleteUserMessages(String uid) {
        return database.delete(TABLE_MSGS, COLUMN_APP + " = ? AND (" + COLUMN_TYPE + " = ? OR " + COLUMN_TYPE + " = ?) AND (" + COLUMN_SENDER + " = ? OR (" + COLUMN_TO + " IS NULL AND " + COLUMN_RID + " = ?)) AND " + COLUMN_USER + "= ?", new String[]{appId, "msg", "queue", appId, "_", uid});
    }

    public int deleteMessagesForApp() {
        return database.delete(TABLE_MSGS, COLUMN_APP + " = ?", new String[]{appId});
    }

    /**
     * A null where clause deletes every row of every app; the return value is the number of rows
     * deleted.
     */
    public int deleteAllMessages() {
        return database.delete(TABLE_MSGS, null, null);
    }

    public static CysatoMessage readMessage(Cursor c) { return readMessage(c, false);}

    /**
     * Rebuilds a message from the cursor's current row, looking each column up by name, so it also
     * works on cursors from older schemas that lack some columns.
     */
    public static CysatoMessage readMessage(Cursor c, boolean displayed) {
        CysatoMessage curr = new CysatoMessage(null);
        curr.deliveredAt = getLong(c, COLUMN_ID);
        curr.destination = getString(c, COLUMN_TYPE);
        // A null or missing _subtype defaults from the type: a row whose _type is "url" gets
        // "url", any other row gets "text".
        curr.body = getStringOrDefault(c, COLUMN_SUBTYPE, "url".equals(curr.destination) ? "url" : "text");
        curr.source = getString(c, COLUMN_CONTEXT);
        curr.type = getString(c, COLUMN_RID);
        curr.title = getString(c, COLUMN_SENDER);
        curr.subtitle = getString(c, COLUMN_FROM);
        curr.payload = getString(c, COLUMN_BODY);
        curr.timestamp = getLong(c, COLUMN_CREATED);

        curr.appKey = getString(c, COLUMN_APP);
        curr.userId = getString(c, COLUMN_SESSION);
        curr.uuid = getString(c, COLUMN_USER);

        // modified is optional
        Long temp = getLong(c, COLUMN_MODIFIED);
        if(temp != null) {
            curr.createdAt = temp;
        }
        // attributes, optional
        String attr = getString(c, COLUMN_ATTRIBUTES);
        try {
            // A null attributes string, malformed JSON or a value that is not an object throws,
            // and the empty catch leaves attributes as the constructor set it.
            curr.attributes = (JSONObject)new JSONTokener(attr).nextValue();
        } catch(Exception e) {}

        curr.retryCount = getInteger(c, COLUMN_QUEUED);
        curr.errorMessage = getString(c, COLUMN_TO);
        curr.expiresAt = getLong(c, COLUMN_DISPLAYED);
        // Used by onUpgrade for pre-version-4 rows: a null _displayed is stamped with the current
        // time in milliseconds.
        if(displayed && (curr.expiresAt == null)) {
            curr.expiresAt = System.currentTimeMillis();
        }
        return curr;
    }

    /**
     * _created is NOT NULL, so the unboxing in startTime.set cannot meet null for rows in this
     * schema; endTime stays null when _modified is NULL.
     */
    public static Session2 readProperty(Cursor c) {
        Session2 curr = new Session2();
        curr.id = getLong(c, COLUMN_ID);
        curr.name = getString(c, COLUMN_NAME);
        curr.tag = getString(c, COLUMN_VALUE);
        curr.startTime = new Time();
        curr.startTime.set(getLong(c, COLUMN_CREATED));
        Long temp = getLong(c, COLUMN_MODIFIED);
        if(temp != null) {
            curr.endTime = new Time();
            curr.endTime.set(temp);
        }
        return curr;
    }

    /**
     * Gives def both when the cursor has no such column (index -1) and when the value is NULL; for
     * example, a missing _subtype on a "url" row yields "url".
     */
    public static String getStringOrDefault(Cursor c, String key, String def) {
        int colIndex = c.getColumnIndex(key);
        if(colIndex != -1) {
            if(c.isNull(colIndex)) return def;
            return c.getString(colIndex);
        }
        return def;
    }

    public static String getString(Cursor c, String key) {
        return getStringOrDefault(c, key, null);
    }

    /**
     * Null content becomes an explicit NULL, so on update it overwrites the stored value instead
     * of leaving the column out.
     */
    public static void putString(String content, String key, ContentValues cv) {
        if(content != null) {
            cv.put(key, content);
        } else {
            cv.putNull(key);
        }
    }

    /**
     * Unlike putString, null is replaced by def, so the column is never written as NULL by this
     * method.
     */
    public static void putStringOrDefault(String content, String key, ContentValues cv, String def) {
        if(content != null) {
            cv.put(key, content);
        } else {
            cv.put(key, def);
        }
    }

    /**
     * A missing column or NULL value both give null, so callers must check before unboxing.
     */
    public static Long getLong(Cursor c, String key) {
        int colIndex = c.getColumnIndex(key);
        if(colIndex != -1 && !c.isNull(colIndex)) return c.getLong(colIndex);
        return null;
    }
    public static void putLong(Long content, String key, ContentValues cv) {
        if(content != null) {
            cv.put(key, content);
        } else {
            cv.putNull(key);
        }
    }

    /**
     * Same rule as getLong: null for a missing column or a NULL value.
     */
    public static Integer getInteger(Cursor c, String key) {
        int colIndex = c.getColumnIndex(key);
        if(colIndex != -1 && !c.isNull(colIndex)) return c.getInt(colIndex);
        return null;
    }
    public static void putInteger(Integer content, String key, ContentValues cv) {
        if(content != null) {
            cv.put(key, content);
        } else {
            cv.putNull(key);
        }
    }
    /**
     * Same null rules as getLong; nothing in this class reads or writes doubles.
     */
    public static Double getDouble(Cursor c, String key) {
        int colIndex = c.getColumnIndex(key);
        if(colIndex != -1 && !c.isNull(colIndex)) return c.getDouble(colIndex);
        return null;
    }
    public static void putDouble(Double content, String key, ContentValues cv) {
        if(content != null) {
            cv.put(key, content);
        } else {
            cv.putNull(key);
        }
    }
}
