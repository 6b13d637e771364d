/*
 * Routes system and OMA-DM broadcasts. Service-state changes and OMA-DM data updates go to
 * WifiHotspotConfigSetting to adjust the hotspot client limit, while boot completion and selected
 * APN failures are forwarded to EntitlementIntentService. On each CONNECTING data-state broadcast
 * it records the APN type in the SprintEntitlement preferences, which MipErrorReceiver later reads
 * and clears, so both classes must keep the same file and key names.
 */
package com.motorola.sprint.entitlement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.ServiceState;
import android.util.Log;

public class EntitlementReceiver extends BroadcastReceiver {
    private static final String TAG = EntitlementReceiver.class.getSimpleName();
    private static final boolean DEBUG_LOGS = EntitlementDialogActivity.DEBUG_LOGS;
    private static final String PREFERENCES = "SprintEntitlement";
    private static final String PREF_APN_TYPE = "ApnType";
    /**
     * The same action string the service matches for MIP errors; MipErrorReceiver declares its own
     * copy.
     */
    public static final String MIP_ERROR_NOTIFICATION = "com.sprint.mip.error.notification";
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if ((intent != null) && (intent.getAction() != null)) {
            String action = intent.getAction();

            if ("android.intent.action.SERVICE_STATE".equals(action)) {
                // Rebuilds the ServiceState from the broadcast extras; WifiHotspotConfigSetting
                // ignores it when it equals the last one seen.
                final ServiceState serviceState = ServiceState.newFromBundle(intent.getExtras());
                WifiHotspotConfigSetting.applyOMADMMaxUsers(serviceState, context);
            } else if ("com.motorola.android.intent.action.omadm.common.data.update".equals(action)) {
                WifiHotspotConfigSetting.updateOMADMMaxUsers(context);
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				startEntitlementService(context, intent);
			} else if ("android.intent.action.ANY_DATA_STATE".equals(action)) {
			    // When this resource flag is true, the stored type is simply overwritten on each
			    // connect, with no merging.
			    boolean sameNAI = context.getResources().getBoolean(17891444);
                
				String apnNameOpen = intent.getStringExtra("apn");
                String apnTypeOpen = intent.getStringExtra("apnType");
                String stateOpen = intent.getStringExtra("state");
                String reasonOpen = intent.getStringExtra("reason");
                
                if ("CONNECTING".equalsIgnoreCase(stateOpen)) {
                    if (DEBUG_LOGS) {
                        Log.d(TAG,"state CONNECTIONG apnType = " + apnTypeOpen);
                    }
                    SharedPreferences sharedPref =  
                            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                    // Merges dun and default connections, in either order, into dun+default, and
                    // once stored, dun+default survives later connects. Example: with default
                    // stored, CONNECTING dun stores dun+default; a later CONNECTING default keeps
                    // dun+default; with null stored, CONNECTING dun stores dun.
                    if (!sameNAI) {
                        String  apnTypeStored = 
                                sharedPref.getString(PREF_APN_TYPE, null);
                        if (("dun".equalsIgnoreCase(apnTypeOpen)
                                && "default".equalsIgnoreCase(apnTypeStored)) 
                                || ("dun".equalsIgnoreCase(apnTypeStored)
                                        && "default".equalsIgnoreCase(apnTypeOpen))) {
                            apnTypeOpen = "dun+default";
                        } else if ("dun+default".equalsIgnoreCase(apnTypeStored)) {
                            apnTypeOpen = apnTypeStored;
                        } 
                    } 
                    // Written even when the apnType extra is absent, in which case null is stored.
                    sharedPref.edit().putString(PREF_APN_TYPE, apnTypeOpen).apply();
                } else if (("pamsn".equalsIgnoreCase(apnNameOpen) 
                                || "dun".equalsIgnoreCase(apnTypeOpen))
                        && "DISCONNECTED".equalsIgnoreCase(stateOpen)
                        && "apnFailed".equalsIgnoreCase(reasonOpen)) {
                    if (DEBUG_LOGS) {
                        Log.d(TAG, "APN fail, turn off hotsport and show alert dialog");
                    }
                    // Only a DISCONNECTED broadcast with reason apnFailed, on the pamsn APN or a
                    // dun connection, reaches the service; other disconnects are ignored.
                    startEntitlementService(context, intent);
                }
			}
         	
        }

    }
    private void startEntitlementService(Context context, Intent intent) {
        if (DEBUG_LOGS) {
            Log.d(TAG,"startEntitlementService");
        }
        // Copies the original intent so its action and extras reach the service, which dispatches
        // on that action.
        Intent callIntent = new Intent(intent);
        callIntent.setClass(context, EntitlementIntentService.class);
        context.startService(callIntent);
    }
}
