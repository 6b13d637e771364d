/*
 * Intercepts the MIP error broadcast and uses the APN type stored by EntitlementReceiver to decide
 * whether the error belongs to a tethering connection. For error code 67 on a dun or dun+default
 * connection, it cancels notification 16, stops the broadcast, clears the stored type and forwards
 * the intent to EntitlementIntentService; code 0 only clears the stored type.
 */
package com.motorola.sprint.entitlement;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class MipErrorReceiver extends BroadcastReceiver {
    public static final String MIP_ERROR_NOTIFICATION = "com.sprint.mip.error.notification";
    private static final String TAG = MipErrorReceiver.class.getSimpleName();
    private static final boolean DEBUG_LOGS = EntitlementDialogActivity.DEBUG_LOGS;
    
    private static final int LAST_DATA_ERROR_NOTIFICATION = 16;
    private static final int MOBILE_NODE_FAILED_AUTH = 67;
    private static final String PREFERENCES = "SprintEntitlement";
    private static final String PREF_APN_TYPE = "ApnType";
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if ((intent != null) && (intent.getAction() != null)) {
            String action = intent.getAction();
            if (MIP_ERROR_NOTIFICATION.equals(action)) {
                // A missing extra yields -1, which matches neither branch, so nothing happens.
                int mipErrorCode = intent.getIntExtra("errorcode",-1);
                if (DEBUG_LOGS) {
                    Log.d(TAG,"mipErrorCode=" + mipErrorCode);
                }
                NotificationManager notificationManager = 
                        (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                SharedPreferences sharedPref =
                        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                if (mipErrorCode == MOBILE_NODE_FAILED_AUTH) {
                    String apnType = 
                            sharedPref.getString(PREF_APN_TYPE, null);
                    if (DEBUG_LOGS) {
                        Log.d(TAG, "apnType get from SharePrefer=" + apnType);
                    }
                    if ("dun".equalsIgnoreCase(apnType)
                            || "dun+default".equalsIgnoreCase(apnType)) {
                        notificationManager.cancel(LAST_DATA_ERROR_NOTIFICATION);
                        // Aborting keeps receivers later in the ordered broadcast from getting
                        // this error.
                        abortBroadcast();
                        // The type is cleared before the service starts, so a repeated error 67
                        // falls into the null branch instead of starting the service again.
                        sharedPref.edit().putString(PREF_APN_TYPE, null).apply();
                        startEntitlementService(context, intent);
                    } else if (null == apnType) {
                        notificationManager.cancel(LAST_DATA_ERROR_NOTIFICATION);
                        abortBroadcast();
                    }
                } else if (mipErrorCode == 0) {
                    // Code 0 resets the record, so the next connection starts from an empty type.
                    sharedPref.edit().putString(PREF_APN_TYPE, null).apply();
                }
            }
        }
    
    }
    private void startEntitlementService(Context context, Intent intent) {
        if (DEBUG_LOGS) {
            Log.d(TAG,"startEntitlementService");
        }
        Intent callIntent = new Intent(intent);
        callIntent.setClass(context, EntitlementIntentService.class);
        context.startService(callIntent);
    }
}
