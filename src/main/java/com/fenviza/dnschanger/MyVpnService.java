/*
 * Runs a VPN that only supplies an address and two DNS servers. Each start command spawns a thread
 * that builds the tunnel interface, optionally shows an ongoing notification, announces
 * VPN_ENABLED and then sleeps until interrupted. Interruption comes from a VPN_STOP local
 * broadcast or from onDestroy. The thread's cleanup then closes the interface, removes the
 * notification, announces VPN_DISABLED and stops the service. The action strings are shared with
 * MainActivity and BootReceiver, and status requests are answered from whether mThread is alive.
 */
package com.fenviza.dnschanger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

public class MyVpnService extends VpnService {
    public static final String VPN_START = "com.example.vpn.broadcast.startVPN";
    public static final String VPN_STOP = "com.example.vpn.broadcast.stopVPN";
    public static final String VPN_ENABLED = "com.example.vpn.broadcast.enabled";
    public static final String VPN_DISABLED = "com.example.vpn.broadcast.disabled";
    public static final String VPN_GETSTATUS = "com.example.vpn.broadcast.getStatus";
    public static final String VPN_SHOWNOTIF = "com.example.vpn.broadcast.showNotif";
    public static final String VPN_HIDENOTIF = "com.example.vpn.broadcast.hideNotif";
    /**
     * notify and cancel share this ID, so showing again replaces the existing notification instead
     * of adding a second one.
     */
    private static final int NotificationID = 1;
    VpnService.Builder builder = new VpnService.Builder();
    private Thread mThread;
    /**
     * Set and cleared only on the worker thread; non-null means a tunnel is open.
     */
    private ParcelFileDescriptor mInterface;
    NotificationManager mNotificationManager;
    private ServiceBroadcastReceiver listener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        // establish applies the address and DNS settings to the system and returns
                        // the tunnel's file descriptor.
                        mInterface = builder.setSession("DNS Changer VPN")
                                .addAddress("10.0.0.1", 24)
                                .addDnsServer("8.8.8.8")
                                .addDnsServer("8.8.4.4")
                                .establish();

                        // The default of true matches the default of MainActivity's checkbox.
                        boolean ShowNotification = PreferenceManager.getDefaultSharedPreferences(MyVpnService.this).getBoolean("prefShowNotification", true);

                        if (ShowNotification) {
                            showNotification();
                        }

                        LocalBroadcastManager.getInstance(MyVpnService.this).sendBroadcast(new Intent(VPN_ENABLED));
                        // Keep the tunnel open until the thread is interrupted
                        while (true)
                            Thread.sleep(10000);
                    } catch (Exception e) {
                        // Reached with InterruptedException on a normal stop, or with any failure
                        // while establishing; both fall through to the same cleanup.
                        e.printStackTrace();
                    }
                } finally {
                    try {
                        // Null when establish threw before returning a descriptor, in which case
                        // there is nothing to close.
                        if (mInterface != null) {
                            mInterface.close();
                            mInterface = null;
                        }
                        hideNotification();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Placed in the inner finally so the disabled status and stopSelf still
                        // happen if closing or cancelling throws.
                        LocalBroadcastManager.getInstance(MyVpnService.this).sendBroadcast(new Intent(VPN_DISABLED));
                        stopSelf();
                    }
                }
            }
        }, "VpnRunnable");
        mThread.start();
        // START_STICKY lets the system recreate the service after killing it; onStartCommand then
        // runs again and opens a new tunnel.
        return START_STICKY;
    }

    private void showNotification() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notifyMsg1))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.notifyMsg1) + "\nDNS 1 : 8.8.8.8" + "\nDNS 2 : 8.8.4.4"));

        Intent defaultIntent = new Intent(this, MainActivity.class);
        // FLAG_UPDATE_CURRENT reuses a matching pending intent but replaces its contents with this
        // intent.
        PendingIntent pendingIntentDefault = PendingIntent.getActivity(this, 1, defaultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntentDefault);

        Intent stopIntent = new Intent(this, MainActivity.class);
        // Opening MainActivity with VPN_STOP makes its onCreate call stopVPN, which broadcasts
        // VPN_STOP to this service's receiver.
        stopIntent.setAction(MyVpnService.VPN_STOP);
        PendingIntent pendingIntentStop = PendingIntent.getActivity(this, 2, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.notificationStop), pendingIntentStop);

        Notification notification = mBuilder.build();
        // The ongoing and no-clear flags keep the user from swiping the notification away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // The manager is only assigned here, so hideNotification does nothing if no notification
        // has been shown.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NotificationID, notification);
    }

    private void hideNotification() {
        if(mNotificationManager != null) mNotificationManager.cancel(NotificationID);
    }

    @Override
    public void onCreate() {
        // Registered in onCreate rather than onStartCommand, so repeated start commands do not
        // register the receiver again.
        if (listener == null) listener = new ServiceBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(VPN_STOP);
        filter.addAction(VPN_GETSTATUS);
        filter.addAction(VPN_HIDENOTIF);
        filter.addAction(VPN_SHOWNOTIF);
        LocalBroadcastManager.getInstance(this).registerReceiver(listener, filter);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Wakes the worker from its sleep so that its finally blocks close the tunnel.
        if (mThread != null) mThread.interrupt();
        if (listener != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(listener);
        super.onDestroy();
    }

    private class ServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only interrupts the thread; the thread itself does the teardown and reports
            // VPN_DISABLED.
            if (action != null && action.equals(VPN_STOP)) if (mThread != null) mThread.interrupt();
            if (action != null && action.equals(VPN_GETSTATUS)) {
                // A live worker thread counts as enabled, including the time before establish
                // returns.
                if (mThread != null && mThread.isAlive()) LocalBroadcastManager.getInstance(MyVpnService.this).sendBroadcast(new Intent(VPN_ENABLED));
                else LocalBroadcastManager.getInstance(MyVpnService.this).sendBroadcast(new Intent(VPN_DISABLED));
            }
            if (action != null && action.equals(VPN_SHOWNOTIF)) showNotification();
            if (action != null && action.equals(VPN_HIDENOTIF)) hideNotification();
        }
    }

}
