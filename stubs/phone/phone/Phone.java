/*
 * Replays a scripted phone. event() applies one line to system properties, the PhoneStores tables,
 * a broadcast or the entitlement activity, then reports ApnType, client limit and check state.
 * broadcast() runs any started service and shows any started activity before returning, and
 * settle() turns the screen into a result or the showing alert.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.ServiceState;

import com.motorola.android.omadm.common.externalinterface.dataservice.DataProviderAdapter;
import com.motorola.sprint.entitlement.EntitlementDialogActivity;
import com.motorola.sprint.entitlement.EntitlementIntentService;
import com.motorola.tether.entitlement.EntitlementCheck;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The phone, a plain stand-in: plays Android's phone and tethering settings around the app under
 * Robolectric, from a script of events (-Devents=FILE), and prints a line after each. It is no
 * test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = app.getSystemService(WifiManager.class);
    private ActivityController<EntitlementDialogActivity> screen;
    private String shown;
    private boolean reached;

    public Phone() {
        wifi.setSoftApConfiguration(new SoftApConfiguration.Builder().setSsid("Hotspot").build());
        Robolectric.setupContentProvider(PhoneStores.OmadmNodes.class, DataProviderAdapter.AUTHORITY);
        Robolectric.setupContentProvider(PhoneStores.Apns.class, "telephony");
    }

    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("events")))) {
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) {
                try {
                    System.out.println(event(line));
                } catch (RuntimeException e) {
                    System.out.println(line + ": bad line, skipped (" + e + ")");
                }
            }
        }
    }

    /** Plays one event and runs what the app starts; answers the line that the script prints. */
    public String event(String line) {
        List<String> w = Arrays.asList(line.split("\\s+"));
        shown = "";
        reached = true;
        switch (w.get(0)) {
            case "setprop":
                android.os.SystemProperties.set(w.get(1), w.get(2));
                break;
            case "omadm":
                insert(DataProviderAdapter.CONTENT_URI, DataProviderAdapter.NODE, w.get(1),
                        DataProviderAdapter.VALUE, w.get(2));
                break;
            case "apn":
                insert(Telephony.Carriers.CONTENT_URI, Telephony.Carriers.NUMERIC, w.get(1),
                        Telephony.Carriers.TYPE, w.get(2));
                break;
            case "service-state":
                serviceState(w);
                break;
            case "broadcast":
                Intent intent = new Intent(w.get(1));
                for (String extra : w.subList(2, w.size())) {
                    String[] kv = extra.split("=", 2);
                    // Extras reach the app as int when all digits and as String otherwise; no
                    // other extra type can be sent.
                    if (kv[1].matches("-?\\d+")) {
                        intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                    } else {
                        intent.putExtra(kv[0], kv[1]);
                    }
                }
                broadcast(intent);
                break;
            case "tether":
                show(new Intent(app, EntitlementDialogActivity.class)
                        .putExtra("TETHER_TYPE", Integer.parseInt(w.get(1))));
                break;
            case "press":
                press(w.get(1));
                break;
            default:
                throw new IllegalArgumentException("unknown event");
        }
        return line + " | ApnType=" + app.getSharedPreferences("SprintEntitlement", 0)
                .getString("ApnType", null) + " | client limit="
                + wifi.getSoftApConfiguration().getMaxNumberOfClients() + " | entitled="
                + EntitlementCheck.isEntitlementCheckStateSuccess(app) + shown
                + (reached ? "" : " | aborted");
    }

    private void insert(android.net.Uri uri, String k1, String v1, String k2, String v2) {
        ContentValues values = new ContentValues();
        values.put(k1, v1);
        values.put(k2, v2);
        app.getContentResolver().insert(uri, values);
    }

    private void serviceState(List<String> w) {
        ServiceState state = new ServiceState();
        if ("out".equals(w.get(1))) {
            state.setState(ServiceState.STATE_OUT_OF_SERVICE);
        } else {
            state.setState(ServiceState.STATE_IN_SERVICE);
            state.setRilDataRadioTechnology(Integer.parseInt(w.get(1)));
            state.setDataRoamingType(Arrays.asList("none", "", "domestic", "international")
                    .indexOf(w.get(2)));
        }
        Bundle extras = new Bundle();
        state.fillInNotifierBundle(extras);
        broadcast(new Intent("android.intent.action.SERVICE_STATE").putExtras(extras));
    }

    /** An ordered broadcast; the phone's own receiver comes last and sees whether it arrived. */
    private void broadcast(Intent intent) {
        reached = false;
        IntentFilter filter = new IntentFilter(intent.getAction());
        filter.setPriority(-1000);
        BroadcastReceiver own = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                reached = true;
            }
        };
        app.registerReceiver(own, filter);
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream())); // Robolectric's own trace
        app.sendOrderedBroadcast(intent, null);
        System.setErr(err);
        ShadowLooper.idleMainLooper();
        app.unregisterReceiver(own);
        Intent started;
        // Unlike Android, where an IntentService works on its own thread after the broadcast
        // returns, each started service here is created, run until every looper is idle and
        // destroyed before event() answers.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (app.getPackageManager().resolveService(started, 0) == null) {
                throw new IllegalStateException("service not registered: " + started);
            }
            ServiceController<EntitlementIntentService> service =
                    Robolectric.buildService(EntitlementIntentService.class, started).create()
                            .startCommand(0, 1);
            for (android.os.Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            service.destroy();
        }
        if ((started = shadowOf(app).getNextStartedActivity()) != null) {
            show(started);
        }
    }

    private void show(Intent intent) {
        if (app.getPackageManager().resolveActivity(intent, 0) == null) {
            throw new IllegalStateException("activity not registered: " + intent);
        }
        // Whatever component the intent names, only EntitlementDialogActivity is built, and
        // broadcast() shows at most one started activity.
        screen = Robolectric.buildActivity(EntitlementDialogActivity.class, intent).setup();
        settle();
    }

    private void press(String key) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (screen == null || alert == null || !alert.isShowing()) {
            throw new IllegalStateException("no alert on screen");
        }
        if ("ok".equals(key)) {
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else if ("back".equals(key)) {
            alert.onBackPressed();
        } else {
            throw new IllegalArgumentException("no such key");
        }
        settle();
    }

    /** Shows the alert on screen, or the result of an activity that has finished. */
    private void settle() {
        ShadowLooper.idleMainLooper();
        Activity activity = screen.get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (activity.isFinishing()) {
            int result = shadowOf(activity).getResultCode();
            shown = " | result " + (result == Activity.RESULT_OK ? "OK" : "CANCELED");
            screen.pause().stop().destroy();
            screen = null;
        } else if (alert != null && alert.isShowing()) {
            shown = " | alert " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage();
        }
    }
}
