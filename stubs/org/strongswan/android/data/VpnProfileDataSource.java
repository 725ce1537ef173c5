// Stand-in for strongSwan's VpnProfileDataSource: VPN profiles kept in the SQLite database strongswan.db.
package org.strongswan.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class VpnProfileDataSource {
    /** Intent extras read by CharonVpnService: the profile's row id and the password to use. */
    public static final String KEY_ID = "_id";
    public static final String KEY_PASSWORD = "password";

    private static final String TABLE = "vpnprofile";
    /**
     * Only these seven columns are stored and read, whereas strongSwan's own profile table also
     * keeps further fields such as MTU, port and a UUID per profile.
     */
    private static final String[] COLUMNS = {KEY_ID, "name", "gateway", "vpn_type", "username", KEY_PASSWORD, "certificate"};

    private final SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDatabase;

    public VpnProfileDataSource(Context context) {
        mHelper = new SQLiteOpenHelper(context, "strongswan.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "name TEXT NOT NULL, gateway TEXT NOT NULL, vpn_type TEXT NOT NULL, "
                        + "username TEXT, " + KEY_PASSWORD + " TEXT, certificate TEXT)");
            }

            // The database stays at version 1 and this upgrade step is empty, whereas strongSwan's
            // helper raises its version over time and alters older tables to add the new columns.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public VpnProfileDataSource open() throws SQLException {
        mDatabase = mHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mHelper.close();
    }

    public VpnProfile insertProfile(VpnProfile profile) {
        long id = mDatabase.insert(TABLE, null, toValues(profile));
        if (id == -1) {
            return null;
        }
        profile.setId(id);
        return profile;
    }

    public boolean updateVpnProfile(VpnProfile profile) {
        return mDatabase.update(TABLE, toValues(profile), KEY_ID + " = ?", idArg(profile.getId())) > 0;
    }

    public boolean deleteVpnProfile(VpnProfile profile) {
        return mDatabase.delete(TABLE, KEY_ID + " = ?", idArg(profile.getId())) > 0;
    }

    /** The profile with the given row id, or null. */
    public VpnProfile getVpnProfile(long id) {
        List<VpnProfile> found = query(KEY_ID + " = ?", idArg(id));
        return found.isEmpty() ? null : found.get(0);
    }

    public List<VpnProfile> getAllVpnProfiles() {
        return query(null, null);
    }

    private List<VpnProfile> query(String selection, String[] args) {
        List<VpnProfile> profiles = new ArrayList<>();
        Cursor cursor = mDatabase.query(TABLE, COLUMNS, selection, args, null, null, KEY_ID);
        try {
            while (cursor.moveToNext()) {
                VpnProfile profile = new VpnProfile();
                profile.setId(cursor.getLong(0));
                profile.setName(cursor.getString(1));
                profile.setGateway(cursor.getString(2));
                profile.setVpnType(VpnType.valueOf(cursor.getString(3)));
                profile.setUsername(cursor.getString(4));
                profile.setPassword(cursor.getString(5));
                profile.setCertificateAlias(cursor.getString(6));
                profiles.add(profile);
            }
        } finally {
            cursor.close();
        }
        return profiles;
    }

    private static ContentValues toValues(VpnProfile profile) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[1], profile.getName());
        values.put(COLUMNS[2], profile.getGateway());
        values.put(COLUMNS[3], profile.getVpnType().name());
        values.put(COLUMNS[4], profile.getUsername());
        values.put(COLUMNS[5], profile.getPassword());
        values.put(COLUMNS[6], profile.getCertificateAlias());
        return values;
    }

    private static String[] idArg(long id) {
        return new String[]{Long.toString(id)};
    }
}
