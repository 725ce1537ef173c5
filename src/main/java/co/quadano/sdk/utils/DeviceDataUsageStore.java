/*
 * Keeps a one-row SQLite table of device and carrier traffic byte counters, where start values are
 * set once and end values are refreshed. insertDataUsage fills the row from the first
 * TrafficSnapshotUsage and hands each later snapshot to updateUsage, which rewrites only the end
 * columns of row ID 1. Both return the stored row as read back by getDataUsage. A user-entered
 * carrier consumption, kept as a string in default shared preferences, is added to carrier receive
 * bytes, and the user-input flag is cleared once it is applied. The reboot preference, read once
 * at construction, decides whether updateUsage replaces or accumulates the device counters.
 */
package co.quadano.sdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import co.quadano.sdk.pojo.DataUsageObject;

public class DeviceDataUsageStore extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "SHAREG";
    private static final String TABLE_NAME ="DATA_USAGE_DEVICE";
    private SQLiteDatabase database;
    private SharedPreferences prefs;
    private boolean rebooted;
    private final Context context;
    /**
     * Column order here fixes the cursor indexes used in getDataUsage: ID is 0, device start 1 to
     * 3, device end 4 to 6, carrier start 7 to 9 and carrier end 10 to 12.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            "ID INTEGER PRIMARY KEY, Rx_BYTES_START INTEGER, Tx_BYTES_START INTEGER, TOTAL_BYTES_START INTEGER, " +
            "Rx_BYTES_END INTEGER, Tx_BYTES_END INTEGER, TOTAL_BYTES_END INTEGER, " +
            "CARRIER_Rx_BYTES_START INTEGER, CARRIER_Tx_BYTES_START INTEGER, CARRIER_TOTAL_BYTES_START INTEGER, " +
            "CARRIER_Rx_BYTES_END INTEGER, CARRIER_Tx_BYTES_END INTEGER, CARRIER_TOTAL_BYTES_END INTEGER)";


    /**
     * Opens a writable database at once and runs the IF NOT EXISTS create on every construction,
     * so the table exists even when onCreate does not run for an existing database file. The
     * reboot flag is captured only here, so a later change to that preference reaches updateUsage
     * only through a new instance.
     */
    public DeviceDataUsageStore(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        rebooted = prefs.getBoolean("reboot", false);
        database = getWritableDatabase();
        database.execSQL(CREATE_TABLE);
    }

    /**
     * Adds one all-zero row only when the table is empty and leaves a non-empty table as it is.
     */
    private void initialize() {
        Cursor c = database.query(TABLE_NAME, null, null, null, null, null, null);
        if (c != null && c.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("Rx_BYTES_START", 0);
            values.put("Tx_BYTES_START", 0);
            values.put("TOTAL_BYTES_START", 0);

            values.put("Rx_BYTES_END", 0);
            values.put("Tx_BYTES_END", 0);
            values.put("TOTAL_BYTES_END", 0);

            values.put("CARRIER_Rx_BYTES_START", 0);
            values.put("CARRIER_Tx_BYTES_START", 0);
            values.put("CARRIER_TOTAL_BYTES_START", 0);

            values.put("CARRIER_Rx_BYTES_END", 0);
            values.put("CARRIER_Tx_BYTES_END", 0);
            values.put("CARRIER_TOTAL_BYTES_END", 0);
            database.insert(TABLE_NAME, null, values);
        }
    }

    /**
     * The where clause 1 matches every row, so the table empties and the next insertDataUsage call
     * fills in fresh start values.
     */
    public void clearData() {
        database.delete(TABLE_NAME, "1", null);
    }

    /**
     * Closes only the handle opened in the constructor, which is not reopened afterwards.
     */
    @Override
    public void close() {
        this.database.close();
    }



    public int getDataCount() {
        Cursor c = database.query(TABLE_NAME, null, null, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Overwrites the result on each pass, so the last row wins, which is row ID 1 when the table
     * holds its single row. Returns null when the table is empty.
     */
    public DataUsageObject getDataUsage() {
        DataUsageObject dataUsageObject = null;
        Cursor c = database.query(TABLE_NAME, null, null, null, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                dataUsageObject = new DataUsageObject();

                dataUsageObject.setRxBytesStart(c.getLong(1));
                dataUsageObject.setTxBytesStart(c.getLong(2));
                dataUsageObject.setTotalBytesStart(c.getLong(3));

                dataUsageObject.setRxBytesEnd(c.getLong(4));
                dataUsageObject.setTxBytesEnd(c.getLong(5));
                dataUsageObject.setTotalBytesEnd(c.getLong(6));

                dataUsageObject.setCarrierRxBytesStart(c.getLong(7));
                dataUsageObject.setCarrierTxBytesStart(c.getLong(8));
                dataUsageObject.setCarrierTotalBytesStart(c.getLong(9));

                dataUsageObject.setCarrierRxBytesEnd(c.getLong(10));
                dataUsageObject.setCarrierTxBytesEnd(c.getLong(11));
                dataUsageObject.setCarrierTotalBytesEnd(c.getLong(12));
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        return dataUsageObject;
    }

    /**
     * A missing consumed string counts as 0, and a non-numeric one makes parseDouble throw
     * NumberFormatException before anything is written.
     */
    public DataUsageObject insertDataUsage(TrafficSnapshotUsage snapshot) {
        Cursor c = database.query(TABLE_NAME, null, null, null, null, null, null);
        int count = c.getCount();
        c.close();
        // USER CARRIER DATA
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String carrier_consumed = prefs.getString("mycarrier_consumed", null);
        boolean isCarrierInput = prefs.getBoolean("mycarrier_consumed_userinput", false);
        Double consumed = carrier_consumed != null ? Double.parseDouble(carrier_consumed) : 0;
        // On the first snapshot the start and end columns take the same counters, so measured
        // usage begins at zero. The start columns are written only here and in initialize.
        if (count == 0) {//Not have data yet
            ContentValues values=new ContentValues();

            values.put("Rx_BYTES_START", snapshot.getDevice().getRx());
            values.put("Tx_BYTES_START", snapshot.getDevice().getTx());
            values.put("TOTAL_BYTES_START", snapshot.getDevice().getTx() + snapshot.getDevice().getRx());

            values.put("CARRIER_Rx_BYTES_START", snapshot.getDevice().getCarrierRx());
            values.put("CARRIER_Tx_BYTES_START", snapshot.getDevice().getCarrierTx());
            values.put("CARRIER_TOTAL_BYTES_START", snapshot.getDevice().getCarrierRx() + snapshot.getDevice().getCarrierTx());

            values.put("Rx_BYTES_END", snapshot.getDevice().getRx());
            values.put("Tx_BYTES_END", snapshot.getDevice().getTx());
            values.put("TOTAL_BYTES_END", snapshot.getDevice().getTx() + snapshot.getDevice().getRx());

            // Consumed is added only when the user-input flag is set, and the flag is then
            // cleared. Example: carrier rx 1000, tx 400 and consumed 300 give end rx 1300 and end
            // total 1700.
            if (!isCarrierInput) {
                values.put("CARRIER_Rx_BYTES_END", snapshot.getDevice().getCarrierRx());
            } else {
                values.put("CARRIER_Rx_BYTES_END", snapshot.getDevice().getCarrierRx() + consumed);
                //Edit carrier to not editable
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
                e.putBoolean("mycarrier_consumed_userinput", false);
                e.apply();
            }
            values.put("CARRIER_Tx_BYTES_END", snapshot.getDevice().getCarrierTx());
            values.put("CARRIER_TOTAL_BYTES_END", snapshot.getDevice().getCarrierRx() + snapshot.getDevice().getCarrierTx() + (isCarrierInput ? consumed : 0));
            database.insert(TABLE_NAME, null, values);
            return getDataUsage();
        } else {//already have data
            return updateUsage(snapshot);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Row ID 1 is the ID that an INTEGER PRIMARY KEY gives to a row inserted into an empty table.
     * The values are computed as doubles and stored into INTEGER columns.
     */
    public DataUsageObject updateUsage(TrafficSnapshotUsage snapshot) {
        double rxEnd = 0.0;
        double txEnd = 0.0;
        double totalEnd = 0.0;

        double carrierRx = 0.0;
        double carrierTx = 0.0;
        double carrierTotal = 0.0;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String carrier_consumed = prefs.getString("mycarrier_consumed", null);
        boolean isCarrierInput = prefs.getBoolean("mycarrier_consumed_userinput", false);

        Double consumed = carrier_consumed != null ? Double.parseDouble(carrier_consumed) : 0;

        DataUsageObject previousSnapshot = getDataUsage();
        // After a reboot the device counters are added to the stored end values, and the carrier
        // end values are kept unchanged. Example: stored rx end 5000 and snapshot rx 200 give
        // 5200.
        if (rebooted) {
            rxEnd = previousSnapshot.getRxBytesEnd() + snapshot.getDevice().getRx();
            txEnd = previousSnapshot.getTxBytesEnd() + snapshot.getDevice().getTx();
            totalEnd = previousSnapshot.getTotalBytesEnd() + (snapshot.getDevice().getTx() + snapshot.getDevice().getRx());

            carrierRx = previousSnapshot.getCarrierRxBytesEnd();
            carrierTx = previousSnapshot.getCarrierTxBytesEnd();
            carrierTotal = previousSnapshot.getCarrierTotalBytesEnd();
        } else {
            rxEnd = snapshot.getDevice().getRx();
            txEnd = snapshot.getDevice().getTx();
            totalEnd = snapshot.getDevice().getTx() + snapshot.getDevice().getRx();

            // A non-zero consumed amount is added even when the input flag is clear. The last
            // branch differs only in clearing the flag. Example: carrier rx 1000, tx 400 and
            // consumed 300 give rx 1300 and total 1700.
            if (!isCarrierInput && consumed == 0.0) {
                carrierRx = snapshot.getDevice().getCarrierRx();
            } else if (!isCarrierInput && consumed != 0.0) {
                carrierRx = snapshot.getDevice().getCarrierRx() + consumed;
            } else {
                carrierRx = snapshot.getDevice().getCarrierRx() + consumed;
                //Edit carrier to not editable
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
                e.putBoolean("mycarrier_consumed_userinput", false);
                e.apply();
            }

            carrierTx = snapshot.getDevice().getCarrierTx();
            carrierTotal = carrierRx + carrierTx;
        }
        ContentValues values = new ContentValues();
        values.put("Rx_BYTES_END", rxEnd);
        values.put("Tx_BYTES_END", txEnd);
        values.put("TOTAL_BYTES_END", totalEnd);

        values.put("CARRIER_Rx_BYTES_END", carrierRx);
        values.put("CARRIER_Tx_BYTES_END", carrierTx);
        values.put("CARRIER_TOTAL_BYTES_END", carrierTotal);
        database.update(TABLE_NAME, values, "ID=?", new String[]{"1"});
        return getDataUsage();
    }
}
