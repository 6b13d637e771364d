/*
 * Runs a tethering entitlement check each time the activity starts, then either finishes at once
 * on success or shows an alert that finishes the activity when it is dismissed. onStart calls
 * doEntitleCheckAndSetResult, which stores the outcome of doEntitleCheck in mCheckResult so that
 * isEntitlementSuccess can report it. The check uses the tether type held by the parent class, the
 * APN table (through getSIMNumeric and existOrNot) and an OMA-DM setting. mAlertDialog is the
 * single alert shared by showAlertDialog and onDestroy, which dismisses it so the window does not
 * outlive the activity.
 */
package com.motorola.sprint.entitlement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Telephony;
import android.util.Log;
import android.view.KeyEvent;

import com.motorola.android.omadm.common.externalinterface.data.Data;
import com.motorola.android.omadm.common.externalinterface.dataservice.DataProviderAdapter;
import com.motorola.tether.entitlement.AbsEntitlementActivity;

public class EntitlementDialogActivity extends AbsEntitlementActivity {
    private static final String TAG = EntitlementDialogActivity.class.getSimpleName();
    /**
     * True only when ro.debuggable reads 1; the other classes reuse this flag to gate their own
     * debug logging.
     */
    public static final boolean DEBUG_LOGS = (SystemProperties.getInt("ro.debuggable", 0) == 1);

    /**
     * Starts as success and is overwritten by every check run, so it reflects only the latest
     * onStart.
     */
    private boolean mCheckResult = true;
    /**
     * Set to the activity itself in onCreate and used as the context for the alert builder.
     */
    private Context mContext;
    private AlertDialog mAlertDialog;

    private static final String CDMA_NUMERIC = "ro.cdma.home.operator.numeric";
    private static final String NETWORK_TYPE = "gsm.network.type";
    /**
     * Columns fetched from the carriers table; existOrNot only counts the rows, so their values
     * are never read.
     */
    private static final String[] APN_PROJECTION = {Telephony.Carriers.TYPE, Telephony.Carriers.APN,
            Telephony.Carriers.BEARER};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG_LOGS) {
            Log.d(TAG, "onCreate");
        }
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    @Override
    public void onStart() {
        if (DEBUG_LOGS) {
            Log.d(TAG, "onStart");
        }
        super.onStart();
        // The check runs in onStart rather than onCreate, so it repeats whenever the activity
        // becomes visible again.
        doEntitleCheckAndSetResult();
    }

    @Override
    public void onDestroy() {
        if (DEBUG_LOGS) {
            Log.d(TAG, "onDestroy(), Called");
        }
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        super.onDestroy();
        if (DEBUG_LOGS) {
            Log.d(TAG, "onDestroy(), DONE!!");
        }
    }

    private void showAlertDialog() {
        if (DEBUG_LOGS) {
            Log.d(TAG, "Starting Alert Dialog to display message to user for Feature check fail.");
        }
        // A check run again on return replaces the alert, so the one still shown goes first.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = new AlertDialog.Builder(mContext).create();
        mAlertDialog.setTitle(getText(R.string.alert_dialog_title));
        mAlertDialog.setMessage(getText(R.string.error_msg));
        mAlertDialog.setCancelable(true);
        // Touching outside does not close the alert; only back (a cancel) or the positive button
        // do, and both paths end in setResultAndFinish.
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (DEBUG_LOGS) {
                    Log.d(TAG, "Back Button pressed");
                }
                setResultAndFinish();
            }
        });

        mAlertDialog.setButton(this.getText(R.string.alert_dialog_positive_button),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DEBUG_LOGS) {
                            Log.d(TAG, "Alert OK Button pressed");
                        }
                        setResultAndFinish();
                    }

                });
        mAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            // Consumes only the SEARCH key; returning false for every other key lets back reach
            // the cancel listener.
            public boolean onKey(DialogInterface view, int keyCode, KeyEvent event) {
                boolean keyConsumed = false;
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    keyConsumed = true;
                    if (DEBUG_LOGS) {
                        Log.d(TAG, "onKey(), SEARCH KEY PRESSED");
                    }
                }
                return keyConsumed;
            }
        });
        // The alert is skipped while the activity is finishing, so no window is attached to an
        // activity on its way out.
        if (!(this.isFinishing())) {
            mAlertDialog.show();
        }
    }

    protected void doEntitleCheckAndSetResult() {
        if (DEBUG_LOGS) {
            Log.d(TAG, "doEntitleCheckAndSetResult()");
        }
        mCheckResult = doEntitleCheck(mTetherType);

        if (!isEntitlementSuccess()) {
            showAlertDialog();
        } else {
            setResultAndFinish();
        }
    }

    /**
     * Starts at success, and only three outcomes flip it to false: a tether type of -1, a missing
     * pam APN on LTE or eHRPD, or a TetheredData value that blocks the requested type. Example:
     * type 1 on LTE, with a pam row for the operator and TetheredData "2", returns false; type 0
     * with the same value returns true.
     */
    protected boolean doEntitleCheck(final int tetherType) {
        boolean checkResult = true;
        if (DEBUG_LOGS) {
            Log.d(TAG, "doEntitleCheck, tetherType = " + tetherType);
        }
        // Selects carrier rows for the current operator numeric whose type contains pam anywhere
        // in the string.
        String where = Telephony.Carriers.NUMERIC + " = '" + getSIMNumeric() + "' AND " + Telephony.Carriers.TYPE
                + " LIKE '%pam%'";
        // An empty network type, or any type other than LTE and eHRPD, skips the APN lookup
        // entirely.
        String networkType = SystemProperties.get(NETWORK_TYPE, "");
        if (tetherType == -1) {
            if (DEBUG_LOGS) {
                Log.d(TAG, "apn failed!");
            }
            checkResult = false;
        } else if ((("LTE".equalsIgnoreCase(networkType)) || ("eHRPD".equalsIgnoreCase(networkType)))
                && existOrNot(where) < 0) {
            if (DEBUG_LOGS) {
                Log.d(TAG, "pam does not exist!");
            }
            checkResult = false;
        } else {
            DataProviderAdapter dataProvider = new DataProviderAdapter(getContentResolver());
        
            String key = "./Customization/TetheredData";
            // A null result leaves the check at success for every tether type.
            Data data = dataProvider.get(key);
            
            switch (tetherType) {
                case 0:
                    if ((data != null) && data.getValue().equals("1")) {
                        checkResult = false;
                    }
                    break;
                case 1:
                case 2:
                    if ((data != null)
                            && (data.getValue().equals("1") || data.getValue().equals("2"))) {
                        checkResult = false;
                    }
                    break;
                // Tether types other than 0, 1 and 2 are never blocked by the setting.
                default:
                    break;
            }
        }
        
        return checkResult;
    }

    /**
     * Prefers the CDMA home operator numeric and falls back to the SIM operator numeric when that
     * is empty; if both are empty the result is an empty string.
     */
    private String getSIMNumeric() {
        String simOperator = SystemProperties.get(CDMA_NUMERIC, "");
        
        if (simOperator.length() ==0) {
            simOperator = SystemProperties.get("gsm.sim.operator.numeric", "");
        }
        return simOperator;
    }

    /**
     * Returns the number of matching rows, or -1 when there are none, the cursor is null or the
     * query throws, so callers test for a negative value. The cursor is closed on every path.
     */
    private int existOrNot(final String selection) {
        int count = -1;
        Uri uri = Telephony.Carriers.CONTENT_URI;
        Cursor cursor = null;

        try {
            cursor = getContentResolver().query(uri, APN_PROJECTION, selection, null, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                if (cursor.moveToFirst()) {
                    count = cursor.getCount();
                }
            }
        } catch (Exception e) {
           if (DEBUG_LOGS) {
               Log.d(TAG, "existNot:" + e);
           }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Reports the outcome stored by the latest doEntitleCheckAndSetResult; it is true before any
     * check has run.
     */
    protected boolean isEntitlementSuccess() {
        return mCheckResult;
    }
}
