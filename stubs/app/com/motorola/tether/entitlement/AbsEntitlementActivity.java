package com.motorola.tether.entitlement;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the phone maker's tethering framework: the base of the activity that the tethering
 * settings start for an entitlement check.
 */
public abstract class AbsEntitlementActivity extends Activity {
    /** The TETHER_TYPE extra of the starting intent; -1 when there is none. */
    protected int mTetherType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTetherType = getIntent().getIntExtra("TETHER_TYPE", -1);
    }

    /** Reports the outcome to the caller and to EntitlementCheck, then finishes. */
    protected void setResultAndFinish() {
        boolean success = isEntitlementSuccess();
        EntitlementCheck.setEntitlementCheckState(this, success);
        setResult(success ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    protected abstract void doEntitleCheckAndSetResult();

    protected abstract boolean isEntitlementSuccess();
}
