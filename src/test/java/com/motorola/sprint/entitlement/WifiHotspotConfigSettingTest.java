/*
 * Tests the hotspot client limit that the app copies from OMA-DM nodes into WifiManager's soft-AP
 * configuration. It reads the limit back after service-state broadcasts and OMA-DM update
 * broadcasts. The node chosen depends on the radio technology and roaming type of the last service
 * state.
 */
package com.motorola.sprint.entitlement;

import static org.junit.Assert.assertEquals;

import android.net.wifi.WifiManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class WifiHotspotConfigSettingTest {
    private static final String UPDATE = "broadcast com.motorola.android.intent.action.omadm.common.data.update";
    private Phone phone;

    @Before
    public void newPhoneProcess() throws Exception {
        // The last service state lives as long as the app's process does.
        Field current = WifiHotspotConfigSetting.class.getDeclaredField("mCurrentSS");
        // The Phone is built only after this reset, so no broadcast reaches the app before the
        // static is cleared.
        current.setAccessible(true);
        current.set(null, null);
        phone = new Phone();
    }

    /**
     * Phone's constructor sets a configuration with only an SSID, so this reads 0 until the app
     * writes a limit.
     */
    private int limit() {
        return RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)
                .getSoftApConfiguration().getMaxNumberOfClients();
    }

    @Test
    public void serviceStateSetsClientLimitFromOmadm() {
        phone.event("omadm ./Customization/Wifi/MaxUsers 5");
        phone.event("service-state 14 none");
        assertEquals(5, limit());
    }

    @Test
    public void nodeFollowsTechnologyAndRoaming() {
        phone.event("omadm ./Customization/Wifi/GSMMaxUsers 1");
        phone.event("omadm ./Customization/Wifi/IntRoamMaxUsers 2");
        phone.event("omadm ./Customization/Wifi/DomRoamMaxUsers 3");
        phone.event("omadm ./Customization/Wifi/MaxUsers 4");
        phone.event("service-state 3 international");
        // Technology 3 reads GSMMaxUsers even when roaming internationally.
        assertEquals(1, limit());
        phone.event("service-state 14 international");
        // Technology 14 reads IntRoamMaxUsers when international and DomRoamMaxUsers when
        // domestic, while technology 6 with no roaming reads MaxUsers.
        assertEquals(2, limit());
        phone.event("service-state 14 domestic");
        assertEquals(3, limit());
        phone.event("service-state 6 none");
        assertEquals(4, limit());
    }

    @Test
    public void valuesOutsideZeroToEightGiveEight() {
        phone.event("omadm ./Customization/Wifi/MaxUsers 9");
        phone.event("service-state 14 none");
        // 9 is above eight and gives 8, an update with 0 gives 0, and the unparsable "many" gives
        // 8.
        assertEquals(8, limit());
        phone.event("omadm ./Customization/Wifi/MaxUsers 0");
        phone.event(UPDATE);
        assertEquals(0, limit());
        phone.event("omadm ./Customization/Wifi/MaxUsers many");
        phone.event(UPDATE);
        assertEquals(8, limit());
        phone.event("omadm ./Customization/Wifi/MaxUsers 0");
        phone.event(UPDATE);
        phone.event("service-state 14 domestic");
        // No DomRoamMaxUsers node was set here, so domestic roaming gives 8 even though MaxUsers
        // is 0.
        assertEquals(8, limit());
    }

    @Test
    public void changesOnlyInServiceOnNewStatesAndLaterUpdates() {
        phone.event("omadm ./Customization/Wifi/MaxUsers 5");
        phone.event(UPDATE);
        // An update before any service state changes nothing.
        assertEquals(0, limit());
        phone.event("service-state out");
        // An out-of-service state leaves the limit at 0; the first in-service state applies 5.
        assertEquals(0, limit());
        phone.event("service-state 14 none");
        assertEquals(5, limit());
        phone.event("omadm ./Customization/Wifi/MaxUsers 6");
        phone.event("service-state 14 none");
        // Repeating the same state after the node changed to 6 keeps 5; only the later update
        // applies 6.
        assertEquals(5, limit());
        phone.event(UPDATE);
        assertEquals(6, limit());
    }
}
