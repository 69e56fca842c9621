/*
 * Stand-in for the device around the app, the part of Android that Robolectric leaves out: the
 * launcher, the VPN consent dialog, the boot broadcast, the notification shade, and the lifecycles
 * that follow the app's starts, finishes and stopSelf. It is the README's start: run as a JUnit
 * class, it reads a user's actions from standard input and prints what the device shows after each.
 */
package vpnhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import com.android.internal.net.VpnConfig;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager shade = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private ShadowActivity.IntentForResult consent;

    public AppHost() {
        // A new process: no local broadcast manager and no tunnel are left from an earlier run.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowVpnServiceBuilder.tunnels.clear();
    }

    /** The launcher icon. */
    public void launch() throws Exception {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
    }

    public void boot() throws Exception {
        // Unlike a real boot, which begins a new process, this keeps the host's screens, services
        // and tunnels and only delivers the boot broadcast to the app.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
    }

    /** Taps the view with this id on the screen in front. */
    public void tap(String id) throws Exception {
        Activity a = screens.peek().get();
        a.findViewById(a.getResources().getIdentifier(id, "id", app.getPackageName())).performClick();
        settle();
    }

    /** Answers the VPN consent dialog; the system remembers a consent given. */
    public void consent(boolean given) throws Exception {
        if (given) ShadowVpnService.setPrepareResult(null);
        shadowOf(screens.peek().get()).receiveResult(consent.intent, given ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        consent = null;
        if (!screens.peek().get().isFinishing()) screens.peek().resume();
        settle();
    }

    /** Taps the notification, or the action of that title on it. */
    public void notification(String action) throws Exception {
        Notification n = shade.getActiveNotifications()[0].getNotification();
        if (action == null) n.contentIntent.send();
        for (Notification.Action a : n.actions) if (a.title.toString().equals(action)) a.actionIntent.send();
        settle();
    }

    /** Runs the app until it waits for the user, as the system delivers its messages, starts and stops. */
    private void settle() throws Exception {
        for (boolean busy = true; busy; ) {
            waitForThreads();
            busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            for (ServiceController<? extends Service> c : services.values().toArray(new ServiceController<?>[0]))
                if (shadowOf(c.get()).isStoppedBySelf()) {
                    busy = true;
                    services.remove(c.get().getClass().getName());
                    c.destroy();
                }
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; busy = true)
                if (i.getComponent() != null) open(i);
                else if (consent == null) {
                    consent = shadowOf(screens.peek().get()).getNextStartedActivityForResult();
                    screens.peek().pause();
                }
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; busy = true) {
                String name = i.getComponent().getClassName();
                if (!services.containsKey(name))
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
                services.get(name).startCommand(0, 0);
            }
            for (ActivityController<? extends Activity> c : screens.toArray(new ActivityController<?>[0]))
                if (c.get().isFinishing()) {
                    busy = true;
                    boolean front = c == screens.peek();
                    screens.remove(c);
                    c.pause().stop().destroy();
                    if (front && !screens.isEmpty()) screens.peek().resume();
                }
        }
    }

    private void open(Intent i) throws Exception {
        if (!screens.isEmpty()) screens.peek().pause();
        screens.push(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i));
        screens.peek().setup();
    }

    /** Waits until each service's threads sleep or end. */
    private void waitForThreads() throws Exception {
        Thread.sleep(10);
        for (ServiceController<? extends Service> c : services.values())
            for (Field f : c.get().getClass().getDeclaredFields())
                if (f.getType() == Thread.class) {
                    f.setAccessible(true);
                    Thread t = (Thread) f.get(c.get());
                    for (int n = 0; n < 1000 && t != null && (t.isInterrupted()
                            || t.getState() != Thread.State.TIMED_WAITING && t.getState() != Thread.State.TERMINATED); n++)
                        Thread.sleep(10);
                }
    }

    /** What the device shows: the screen in front, the running services, the VPN and the notifications. */
    public String show() {
        StringBuilder s = new StringBuilder("screen: ");
        if (consent != null) s.append("VPN consent dialog (allow / deny)");
        else if (screens.isEmpty()) s.append("home");
        else describe(screens.peek().get().findViewById(android.R.id.content), s.append(screens.peek().get().getClass().getSimpleName()));
        s.append("\nservices: ").append(services.keySet()).append("\nvpn:");
        for (Map.Entry<ParcelFileDescriptor, VpnConfig> t : ShadowVpnServiceBuilder.tunnels.entrySet())
            if (t.getKey().getFileDescriptor().valid())
                s.append(' ').append(t.getValue().session).append(' ').append(t.getValue().addresses).append(" dns ").append(t.getValue().dnsServers);
        for (StatusBarNotification n : shade.getActiveNotifications()) {
            Notification m = n.getNotification();
            s.append("\nnotification: ").append(m.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" - ")
                    .append(m.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action a : m.actions) s.append(" [").append(a.title).append(']');
        }
        return s.toString();
    }

    private static StringBuilder describe(View v, StringBuilder s) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), s);
        if (v instanceof TextView) {
            s.append("\n  ").append(v.getResources().getResourceEntryName(v.getId())).append(": ").append(((TextView) v).getText());
            if (v instanceof CompoundButton) s.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
        }
        return s;
    }

    @Test
    public void run() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        launch();
        System.out.println(show() + "\n> tap ID | allow | deny | boot | launch | notification [ACTION] | quit");
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); System.out.println(show())) {
            String[] w = line.trim().split(" ", 2);
            try {
                if (w[0].equals("tap")) tap(w[1]);
                else if (w[0].matches("allow|deny") && consent != null) consent(w[0].equals("allow"));
                else if (w[0].equals("boot")) boot();
                else if (w[0].equals("launch")) launch();
                else if (w[0].equals("notification")) notification(w.length == 2 ? w[1] : null);
            } catch (RuntimeException e) {
                System.out.println("not there: " + line);
            }
        }
    }
}
