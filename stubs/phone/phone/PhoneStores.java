/*
 * Phone registers OmadmNodes under omadm and Apns under telephony; each table lives only with its
 * provider object.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

import com.motorola.android.omadm.common.externalinterface.dataservice.DataProviderAdapter;

/**
 * Stand-ins for the phone's stores: each keeps what is inserted in an in-memory SQLite table and
 * answers a query by running the selection it is given. Nothing is pre-filled.
 */
public final class PhoneStores {
    private PhoneStores() {
    }

    /** The OMA-DM node store that DataProviderAdapter reads: one value a node. */
    public static class OmadmNodes extends Store {
        public OmadmNodes() {
            super(DataProviderAdapter.NODE + " TEXT PRIMARY KEY ON CONFLICT REPLACE, "
                    + DataProviderAdapter.VALUE + " TEXT");
        }
    }

    /** The APN table at Telephony.Carriers.CONTENT_URI. */
    public static class Apns extends Store {
        public Apns() {
            super(Telephony.Carriers._ID + " INTEGER PRIMARY KEY, " + Telephony.Carriers.NUMERIC
                    + " TEXT, " + Telephony.Carriers.TYPE + " TEXT, " + Telephony.Carriers.APN
                    + " TEXT, " + Telephony.Carriers.BEARER + " INTEGER");
        }
    }

    abstract static class Store extends ContentProvider {
        private static final String TABLE = "store";
        private final String mColumns;
        private SQLiteDatabase mDb;

        Store(String columns) {
            mColumns = columns;
        }

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE " + TABLE + " (" + mColumns + ")");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sortOrder) {
            // Unlike the phone's telephony provider, the URI is ignored here, so every path under
            // an authority reads and writes the one table.
            return mDb.query(TABLE, projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, mDb.insert(TABLE, null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return mDb.update(TABLE, values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return mDb.delete(TABLE, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
