/*
 * Keeps the Wi-Fi hotspot's maximum client count in line with OMA-DM settings chosen by the
 * current radio and roaming state. applyOMADMMaxUsers runs on each service-state broadcast and
 * remembers the last state in the static mCurrentSS. updateOMADMMaxUsers reapplies that remembered
 * state after OMA-DM data changes, and does nothing before the first state arrives. Both end in
 * updateWifiManager, which lazily creates the shared mDataProvider that getOMADMMaxUserSetting
 * reads, so that lookup depends on updateWifiManager having run first.
 */
package com.motorola.sprint.entitlement;

import android.content.Context;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.telephony.ServiceState;
import android.util.Log;

import com.motorola.android.omadm.common.externalinterface.data.Data;
import com.motorola.android.omadm.common.externalinterface.dataservice.DataProviderAdapter;

public class WifiHotspotConfigSetting {
    private static final String TAG = "WifiHotspotConfigSetting";
    
    private static final boolean DEBUG_LOGS = EntitlementDialogActivity.DEBUG_LOGS;
    /**
     * Upper bound on clients; it also replaces any missing, negative or larger OMA-DM value.
     */
    private static final int WIFI_MAXUSERS = 8;
    private static DataProviderAdapter mDataProvider = null;
    /**
     * Static, so it persists between receiver invocations for the life of the process.
     */
    private static ServiceState mCurrentSS = null;

    static int getOMADMMaxUsers(final ServiceState serviceState) {
        int maxUsers = 0;

        boolean isGsm = false;
        // LTE is kept out of the GSM test, so it uses the home or roaming keys rather than the GSM
        // key.
        int rtech = serviceState.getRilDataRadioTechnology();
        if( rtech == ServiceState.RIL_RADIO_TECHNOLOGY_LTE ) {
            isGsm = false;
        }
        else {
            isGsm = ServiceState.isGsm(rtech);
        }
        if (isGsm) {
            maxUsers = getOMADMMaxUserSetting("./Customization/Wifi/GSMMaxUsers");
        } else if (serviceState.getRoaming()) {
            if (serviceState.getDataRoamingType() == ServiceState.ROAMING_TYPE_INTERNATIONAL) {
                maxUsers = getOMADMMaxUserSetting("./Customization/Wifi/IntRoamMaxUsers");
            } else {
                maxUsers = getOMADMMaxUserSetting("./Customization/Wifi/DomRoamMaxUsers");
            }
        } else {
            maxUsers = getOMADMMaxUserSetting("./Customization/Wifi/MaxUsers");
        }
        // Example: a missing or non-numeric setting gives -1 and becomes 8, and 12 becomes 8,
        // while 0 and 5 are kept as they are.
        if (maxUsers < 0 || maxUsers > WIFI_MAXUSERS) {
            maxUsers = WIFI_MAXUSERS;
        }
        return maxUsers;
    }

    static int getOMADMMaxUserSetting(final String omadmKey) {
        int maxUsers = -1;
        // Any exception, including a value that is not an integer, leaves the result at -1.
        try {
            Data data = mDataProvider.get(omadmKey);
            if (data != null) {
                maxUsers = Integer.parseInt(data.getValue());
            }
        } catch (Exception e) {
        }
        return maxUsers;
    }

    public static void applyOMADMMaxUsers(ServiceState serviceState, Context context) {
        if (DEBUG_LOGS) {
            Log.d(TAG, "applyOMADMMaxUsers");
        }
        // Only a state that differs from the last remembered one is applied, and it is remembered
        // even when out of service, where updateWifiManager does nothing.
        if (!serviceState.equals(mCurrentSS)) {
            mCurrentSS = serviceState;
            updateWifiManager(serviceState, context);
        }
    }

    public static void updateOMADMMaxUsers(Context context) {
        if (DEBUG_LOGS) {
            Log.d(TAG, "updateOMADMMaxUsers");
        }
        if (mCurrentSS != null) {
            updateWifiManager(mCurrentSS, context);
        }
    }

    private static void updateWifiManager(ServiceState serviceState, Context context) {
        SoftApConfiguration wifiConfig;
        // Out-of-service states change nothing.
        if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
            if (mDataProvider == null) {
                mDataProvider = new DataProviderAdapter(context.getContentResolver());
            }
            WifiManager wifiManager =
                    (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // Any exception from the Wi-Fi calls is swallowed without logging.
                try {
                    wifiConfig = wifiManager.getSoftApConfiguration();
                    int newValue = getOMADMMaxUsers(serviceState);
                    if (wifiConfig != null) {
                        // An equal limit leaves the configuration untouched and avoids restarting
                        // the hotspot.
                        if (wifiConfig.getMaxNumberOfClients() != newValue) {
                            wifiConfig = new SoftApConfiguration.Builder(wifiConfig)
                                    .setMaxNumberOfClients(newValue).build();
                            // A running hotspot is restarted so the new limit takes effect
                            if (wifiManager.getWifiApState() == 
                                    WifiManager.WIFI_AP_STATE_ENABLED) {
                                wifiManager.stopSoftAp();
                                wifiManager.startTetheredHotspot(wifiConfig);
                            } else {
                                // A stopped hotspot only has its stored configuration updated, for
                                // use at its next start.
                                wifiManager.setSoftApConfiguration(wifiConfig);
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    }
}
