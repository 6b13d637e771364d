package com.motorola.android.omadm.common.externalinterface.dataservice;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.android.omadm.common.externalinterface.data.Data;

/**
 * Stand-in for the phone maker's OMA-DM client: reads nodes from the phone's OMA-DM node store
 * through a ContentResolver.
 */
public class DataProviderAdapter {
    public static final String AUTHORITY = "omadm";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/nodes");
    public static final String NODE = "node";
    public static final String VALUE = "value";

    private final ContentResolver mResolver;

    public DataProviderAdapter(ContentResolver resolver) {
        mResolver = resolver;
    }

    /** Returns the node's Data, or null when the node is missing. */
    public Data get(String node) {
        try (Cursor cursor = mResolver.query(CONTENT_URI, new String[] {VALUE}, NODE + " = ?",
                new String[] {node}, null)) {
            return (cursor != null && cursor.moveToFirst()) ? new Data(cursor.getString(0)) : null;
        }
    }
}
