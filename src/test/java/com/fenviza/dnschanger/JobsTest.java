/*
 * Drives the app end to end through AppHost: each test sets preferences or consent, then launches,
 * taps, boots, answers the consent dialog or taps the notification, and compares host.show()'s
 * text with the constants below. JUnit builds a new instance for each test, so each test gets a
 * new host, which resets the local broadcast manager and the list of tunnels. The constructor
 * records the service's enable and disable broadcasts in order, so tests can check what was
 * announced. Expected screens are SCREEN filled with the button text and the two checkbox marks,
 * followed by OFF or ON and, while the notification is posted, NOTIFICATION.
 */
package com.fenviza.dnschanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;
import vpnhost.AppHost;

/** The jobs of ../shared/JOBS.md, each driven as a user would through the device's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The three slots take the start button's text and the marks of the two checkboxes, "x" for
     * ticked and a space for unticked, as AppHost prints them.
     */
    private static final String SCREEN = "screen: MainActivity\n  start: %s\n  startBoot: Start on boot [%s]\n  showNotification: Show notification [%s]\n";
    private static final String OFF = "services: []\nvpn:";
    /**
     * One running service and one open tunnel with its session name, address and DNS servers.
     */
    private static final String ON = "services: [com.fenviza.dnschanger.MyVpnService]\nvpn: DNS Changer VPN [10.0.0.1/24] dns [8.8.8.8, 8.8.4.4]";
    /**
     * Appended only while the notification is posted; its single action is Stop.
     */
    private static final String NOTIFICATION = "\nnotification: DNS Changer - DNS servers are set by the VPN. [Stop]";
    private final AppHost host = new AppHost();
    /**
     * Read from the host's application, so assertions see exactly what the app wrote.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
    private final List<String> heard = new ArrayList<>();

    public JobsTest() {
        IntentFilter filter = new IntentFilter(MyVpnService.VPN_ENABLED);
        filter.addAction(MyVpnService.VPN_DISABLED);
        // Field initializers run before this body, so the receiver lands on the broadcast manager
        // instance that the host has just reset and that the app will use.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
    }

    /** Consent was given before; the user opens the app and taps Start. */
    private void startVpn() throws Exception {
        // A null prepare result means consent is already held, so tapping Start skips the dialog.
        ShadowVpnService.setPrepareResult(null);
        host.launch();
        host.tap("start");
    }

    @Test
    public void mainScreenShowsStoredChoices() throws Exception {
        // A ticked boot box and an unticked notification box show as "x" and a space.
        prefs.edit().putBoolean("prefRunOnStartup", true).putBoolean("prefShowNotification", false).commit();
        host.launch();
        assertEquals(String.format(SCREEN, "Start", "x", " ") + OFF, host.show());
    }

    @Test
    public void startAsksConsentAndStartsOnlyWhenGiven() throws Exception {
        host.launch();
        host.tap("start");
        assertEquals("screen: VPN consent dialog (allow / deny)\n" + OFF, host.show());
        host.consent(false);
        // Denying leaves the main screen with the default marks (boot unticked, notification
        // ticked) and nothing started.
        assertEquals(String.format(SCREEN, "Start", " ", "x") + OFF, host.show());
        host.tap("start");
        host.consent(true);
        // Once consent is allowed, the activity finishes, so the home screen is in front.
        assertEquals("screen: home\n" + ON + NOTIFICATION, host.show());
    }

    @Test
    public void tunnelComesUpWithoutNotificationWhenUnticked() throws Exception {
        prefs.edit().putBoolean("prefShowNotification", false).commit();
        startVpn();
        assertEquals("screen: home\n" + ON, host.show());
        // Exactly one enable broadcast and no disable broadcast.
        assertEquals(Arrays.asList(MyVpnService.VPN_ENABLED), heard);
    }

    @Test
    public void stopTearsDownTunnel() throws Exception {
        startVpn();
        // After the relaunch the button reads Stop, so this second tap stops the running tunnel.
        host.launch();
        host.tap("start");
        assertEquals("screen: home\n" + OFF, host.show());
        assertEquals(MyVpnService.VPN_DISABLED, heard.get(heard.size() - 1));
    }

    @Test
    public void buttonShowsStatus() throws Exception {
        host.launch();
        // Only the screen part is compared, because the button text is what this test checks.
        assertTrue(host.show().startsWith(String.format(SCREEN, "Start", " ", "x")));
        host.tap("start");
        host.consent(true);
        host.launch();
        assertTrue(host.show().startsWith(String.format(SCREEN, "Stop", " ", "x")));
    }

    @Test
    public void bootStartsVpnOnlyWhenTicked() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // The boot box is unticked by default, so booting starts nothing.
        host.boot();
        assertEquals("screen: home\n" + OFF, host.show());
        host.launch();
        host.tap("startBoot");
        assertTrue(prefs.getBoolean("prefRunOnStartup", false));
        host.boot();
        // Uses contains because the main screen opened for the tap is still in front.
        assertTrue(host.show().contains(ON + NOTIFICATION));
    }

    @Test
    public void notificationBoxShowsAndHidesIt() throws Exception {
        startVpn();
        host.launch();
        host.tap("showNotification");
        assertFalse(prefs.getBoolean("prefShowNotification", true));
        // The output ends at the tunnel, so the notification line is gone while the VPN stays up.
        assertTrue(host.show().endsWith(ON));
        host.tap("showNotification");
        assertTrue(host.show().endsWith(ON + NOTIFICATION));
    }

    @Test
    public void notificationOpensScreenAndStops() throws Exception {
        startVpn();
        // Tapping the notification body opens the main screen, which reads Stop.
        host.notification(null);
        assertTrue(host.show().startsWith(String.format(SCREEN, "Stop", " ", "x")));
        host.notification("Stop");
        // Unlike tapping Start to stop, the Stop action leaves the main screen open, now reading
        // Start, with nothing running.
        assertEquals(String.format(SCREEN, "Start", " ", "x") + OFF, host.show());
    }
}
