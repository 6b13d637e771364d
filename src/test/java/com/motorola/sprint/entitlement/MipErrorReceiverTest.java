/*
 * Tests the MIP error broadcast, whose errorcode extra Phone sends as an int. What the app does
 * depends on the stored ApnType. An "aborted" suffix means the app's receiver stopped the ordered
 * broadcast before Phone's lowest-priority receiver got it.
 */
package com.motorola.sprint.entitlement;

import static com.motorola.sprint.entitlement.EntitlementReceiverTest.DATA_STATE;
import static com.motorola.sprint.entitlement.EntitlementReceiverTest.storedApnType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MipErrorReceiverTest {
    private static final String MIP = "broadcast com.sprint.mip.error.notification errorcode=";
    private final Phone phone = new Phone();

    @Test
    public void error67OnDunTearsDown() {
        NotificationManager notifications =
                RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Posted first so the test can see that error 67 on dun leaves the notification manager
        // empty.
        notifications.notify(16, new Notification());
        phone.event("tether 0");
        phone.event(DATA_STATE + "state=CONNECTING apnType=dun");
        // Error 67 with dun stored clears entitlement, shows the alert, aborts the broadcast and
        // removes the stored type.
        assertTrue(phone.event(MIP + 67).endsWith("entitled=false | alert "
                + RuntimeEnvironment.getApplication().getText(R.string.alert_dialog_title) + ": "
                + RuntimeEnvironment.getApplication().getText(R.string.error_msg) + " | aborted"));
        assertNull(storedApnType());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void otherErrorsByStoredType() {
        // With no stored type, 67 still clears entitlement and aborts, but shows no alert.
        assertTrue(phone.event(MIP + 67).endsWith("entitled=false | aborted"));
        phone.event(DATA_STATE + "state=CONNECTING apnType=default");
        // With default stored, neither 67 nor 5 aborts, and the type stays.
        assertFalse(phone.event(MIP + 67).endsWith("aborted"));
        assertFalse(phone.event(MIP + 5).endsWith("aborted"));
        assertEquals("default", storedApnType());
        phone.event(MIP + 0);
        // Error code 0 removes the stored type.
        assertNull(storedApnType());
    }
}
