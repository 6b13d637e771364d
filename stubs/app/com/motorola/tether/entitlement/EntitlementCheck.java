package com.motorola.tether.entitlement;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Stand-in for the phone maker's tethering framework: keeps the outcome of the last entitlement
 * check in the app's preferences, where the activity and the service both read it, and turns
 * tethering off.
 */
public final class EntitlementCheck {
    private static final String PREFERENCES = "EntitlementCheck";
    private static final String KEY_SUCCESS = "CheckStateSuccess";

    private EntitlementCheck() {
    }

    public static void setEntitlementCheckState(Context context, boolean success) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_SUCCESS, success).apply();
    }

    public static boolean isEntitlementCheckStateSuccess(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(KEY_SUCCESS, false);
    }

    public static void resetEntitlementCheckState(Context context) {
        setEntitlementCheckState(context, false);
    }

    /** Only the Wi-Fi hotspot is turned off: the phone's other tethering is not stood in for. */
    public static void turnOffAllTethering(Context context) {
        context.getSystemService(WifiManager.class).stopSoftAp();
    }
}
