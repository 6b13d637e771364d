/*
 * Tests how the app reacts to data-state and boot broadcasts sent through a Phone. It checks the
 * APN type kept under ApnType in the SprintEntitlement preferences, and the entitlement check
 * state held by EntitlementCheck. Most broadcasts go through Phone.event, but one test calls the
 * receiver directly with a wrapped context.
 */
package com.motorola.sprint.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.motorola.tether.entitlement.EntitlementCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class EntitlementReceiverTest {
    /**
     * Phone turns each key=value after this prefix into an extra; MipErrorReceiverTest reuses it.
     */
    static final String DATA_STATE = "broadcast android.intent.action.ANY_DATA_STATE ";
    private final Phone phone = new Phone();
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads the same key that Phone reports as ApnType; it is null until something is stored.
     */
    static String storedApnType() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SprintEntitlement", 0)
                .getString("ApnType", null);
    }

    @Test
    public void connectingRecordsNewestApnType() {
        phone.event(DATA_STATE + "state=CONNECTING apnType=dun");
        assertEquals("dun", storedApnType());
        phone.event(DATA_STATE + "state=CONNECTED apnType=default");
        // Only CONNECTING updates the stored type: CONNECTED for default keeps dun.
        assertEquals("dun", storedApnType());
        phone.event(DATA_STATE + "state=CONNECTING apnType=default");
        assertEquals("default", storedApnType());
    }

    @Test
    public void withoutSameNaiDunAndDefaultMergeAndStay() {
        Resources res = app.getResources();
        // Every getBoolean on these Resources answers false, whatever the id, and the receiver
        // gets this context directly instead of through Phone.
        Context noSameNai = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return false;
                    }
                };
            }
        };
        // The preference is not cleared between passes, so the second pass starts from
        // "dun+default", and dun, default and even ims all leave it unchanged.
        for (String[] types : new String[][] {{"default", "dun"}, {"dun", "default", "ims"}}) {
            for (String type : types) {
                new EntitlementReceiver().onReceive(noSameNai,
                        new Intent("android.intent.action.ANY_DATA_STATE")
                                .putExtra("state", "CONNECTING").putExtra("apnType", type));
            }
            assertEquals("dun+default", storedApnType());
        }
    }

    @Test
    public void apnFailureAfterSuccessfulCheckTearsDownOnce() {
        phone.event("tether 0");
        String failure = DATA_STATE + "state=DISCONNECTED apn=pamsn apnType=default reason=apnFailed";
        // A default-type apnFailed on apn pamsn after tether 0 succeeded makes entitled false and
        // shows the alert.
        assertTrue(phone.event(failure).contains("entitled=false | alert "));
        assertTrue(phone.event("press ok").endsWith("result CANCELED"));
        // Repeated with entitlement already false, the same broadcast shows no alert.
        assertFalse(phone.event(failure).contains("alert"));
    }

    @Test
    public void otherDisconnectsLeaveTethering() {
        phone.event("tether 0");
        phone.event(DATA_STATE + "state=DISCONNECTED apnType=dun reason=dataDisabled");
        phone.event(DATA_STATE + "state=DISCONNECTED apn=internet apnType=default reason=apnFailed");
        // Neither a dun dataDisabled nor an apnFailed on another apn name clears the successful
        // check.
        assertTrue(EntitlementCheck.isEntitlementCheckStateSuccess(app));
    }

    @Test
    public void bootResetsCheck() {
        phone.event("tether 0");
        phone.event("broadcast android.intent.action.BOOT_COMPLETED");
        assertFalse(EntitlementCheck.isEntitlementCheckStateSuccess(app));
    }
}
