/*
 * Tests the entitlement dialog activity in two ways. A Phone starts it and plays keys, and
 * assertions match the suffix of the status line that Phone.event answers. Other tests call
 * doEntitleCheck directly on a created activity, after Phone events have filled system properties,
 * OMA-DM nodes and APN rows. Every test builds its own Phone, so the stores it registers start
 * empty for that test.
 */
package com.motorola.sprint.entitlement;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class EntitlementDialogActivityTest {
    /**
     * Made before any activity is built, because its constructor registers the OMA-DM and APN
     * stores that the checks query.
     */
    private final Phone phone = new Phone();

    /**
     * Only create() runs, with an intent that has no TETHER_TYPE extra, so the base class holds -1
     * and each test passes its tether type straight to doEntitleCheck.
     */
    private EntitlementDialogActivity created() {
        return Robolectric.buildActivity(EntitlementDialogActivity.class).create().get();
    }

    @Test
    public void tetherRequestFinishesEntitledOrAlertsUntilOk() {
        // With no TetheredData node, type 0 finishes at once with RESULT_OK and a stored success;
        // once the node is 1, the same request stays open on the alert.
        assertTrue(phone.event("tether 0").endsWith("entitled=true | result OK"));
        phone.event("omadm ./Customization/TetheredData 1");
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(phone.event("tether 0").endsWith("| alert "
                + app.getText(R.string.alert_dialog_title) + ": " + app.getText(R.string.error_msg)));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()
                .equals(app.getString(R.string.alert_dialog_positive_button)));
        // Pressing the positive button ends the activity as RESULT_CANCELED and leaves the check
        // state false.
        assertTrue(phone.event("press ok").endsWith("entitled=false | result CANCELED"));
    }

    @Test
    public void lteOrEhrpdNeedsPamApnOfSimOperator() {
        EntitlementDialogActivity activity = created();
        // Type -1 fails even with no properties, nodes or APN rows set.
        assertFalse(activity.doEntitleCheck(-1));
        phone.event("setprop gsm.network.type eHRPD");
        phone.event("setprop gsm.sim.operator.numeric 31000");
        phone.event("apn 31000 default");
        // On eHRPD the SIM operator's APN row must list pam among its types: "default" fails,
        // "default,pam" passes.
        assertFalse(activity.doEntitleCheck(0));
        phone.event("apn 31000 default,pam");
        assertTrue(activity.doEntitleCheck(0));
        phone.event("setprop ro.cdma.home.operator.numeric 310120");
        phone.event("setprop gsm.network.type LTE");
        // With the home operator numeric now different from the SIM's 31000, LTE fails with the
        // same pam row, while UMTS passes.
        assertFalse(activity.doEntitleCheck(0));
        phone.event("setprop gsm.network.type UMTS");
        assertTrue(activity.doEntitleCheck(0));
    }

    @Test
    public void tetheredDataDeniesByType() {
        EntitlementDialogActivity activity = created();
        assertTrue(activity.doEntitleCheck(0));
        phone.event("omadm ./Customization/TetheredData 2");
        // Node 2 still allows type 0 but denies type 1.
        assertTrue(activity.doEntitleCheck(0));
        assertFalse(activity.doEntitleCheck(1));
        phone.event("omadm ./Customization/TetheredData 1");
        // Node 1 denies types 0 and 2 and allows type 3.
        assertFalse(activity.doEntitleCheck(0));
        assertFalse(activity.doEntitleCheck(2));
        assertTrue(activity.doEntitleCheck(3));
    }

    @Test
    public void alertSwallowsSearchKeepsOutsideTouchesAndBackCancels() {
        // Type -1 always fails the check, so this puts the alert on screen.
        phone.event("tether -1");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // True means the dialog consumed the Search key down.
        assertTrue(alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
        assertFalse(shadowOf(alert).isCancelableOnTouchOutside());
        assertTrue(phone.event("press back").endsWith("result CANCELED"));
    }

    @Test
    public void returningToAFailedCheckLeavesOneAlertShown() {
        // setup() runs create, start and resume, so the failed check has shown its first alert
        // before the lifecycle is cycled.
        ActivityController<EntitlementDialogActivity> screen = Robolectric.buildActivity(
                EntitlementDialogActivity.class, new Intent().putExtra("TETHER_TYPE", -1)).setup();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        screen.pause().stop().restart().start().resume();
        // After the activity comes back, the first alert is gone and only the newer one shows, so
        // alerts do not stack.
        assertFalse(first.isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
