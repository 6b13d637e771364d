/*
 * Handles intents forwarded by the receivers: a boot completion resets the stored entitlement
 * state, while a data-state change or a MIP error notification tears down tethering.
 * turnOffTethering acts only while the stored state reads success, and it resets that state first,
 * so a trigger arriving later takes the already-off path. It then opens EntitlementDialogActivity
 * with TETHER_TYPE set to -1, the value doEntitleCheck treats as a failed check, and finally turns
 * all tethering off.
 */
package com.motorola.sprint.entitlement;

import android.content.Intent;
import android.util.Log;

import com.motorola.tether.entitlement.AbsEntitlementService;
import com.motorola.tether.entitlement.EntitlementCheck;

public class EntitlementIntentService extends AbsEntitlementService {
	private static final String TAG = EntitlementIntentService.class.getSimpleName();
	private static final boolean DEBUG_LOGS = EntitlementDialogActivity.DEBUG_LOGS;
	/**
	 * Extra key used to pass the tether type with the intent that starts
	 * EntitlementDialogActivity.
	 */
	private static final String TETHER_CHOICE = "TETHER_TYPE";

	public EntitlementIntentService() {
		super("EntitlementIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (DEBUG_LOGS) {
            Log.d(TAG,"onHandleIntent");
        }
		// Intents with no action are ignored.
		if ((intent != null) && (intent.getAction() != null)) {
			String action = intent.getAction();
			
			if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				if (DEBUG_LOGS) {
		            Log.d(TAG,"received ACTION_BOOT_COMPLETED");
		        }
				onBootComplete();
			} else if ("android.intent.action.ANY_DATA_STATE".equals(action)) {
				if (DEBUG_LOGS) {
		            Log.d(TAG,"received ANY_DATA_CONNECTION_STATE_CHANGED for dun call");
		        }
				turnOffTethering();
			} else if (EntitlementReceiver.MIP_ERROR_NOTIFICATION.equals(action)) {
				if (DEBUG_LOGS) {
		            Log.d(TAG,"received MIP ERROR NOTIFICATION for dun call");
		        }
				turnOffTethering();
			}
		}		
	}
	
	private void onBootComplete() {
	    if (DEBUG_LOGS) {
            Log.d(TAG,"onReceive BOOT COMPLETED.");
        }
	    EntitlementCheck.resetEntitlementCheckState(EntitlementIntentService.this);
	}
	
	private void turnOffTethering() {
		if (DEBUG_LOGS) {
            Log.d(TAG,"turnOffTethering");
        }
	    if (EntitlementCheck.isEntitlementCheckStateSuccess(EntitlementIntentService.this)) {
            EntitlementCheck.resetEntitlementCheckState(EntitlementIntentService.this);
            
            Intent setIntent = new Intent(Intent.ACTION_MAIN);
            setIntent.setClass(EntitlementIntentService.this,EntitlementDialogActivity.class);
            // Required because the activity is started from a service context, which has no task
            // of its own.
            setIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            setIntent.putExtra(TETHER_CHOICE, -1);
            startActivity(setIntent);
            
            // Any failure while switching tethering off is swallowed; by then the state has
            // already been reset and the alert started.
            try {
                EntitlementCheck.turnOffAllTethering(EntitlementIntentService.this);
            } catch (Exception e) {
            }
        } else {
            if (DEBUG_LOGS) {
                Log.d(TAG,"hotspot is already turnOff, not need do it again!");
            }
        }
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
}
