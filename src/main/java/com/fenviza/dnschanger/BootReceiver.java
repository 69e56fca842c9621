/*
 * When a broadcast arrives and the run-on-startup preference is true, this launches MainActivity
 * with VPN_START so that the activity starts the VPN.
 */
package com.fenviza.dnschanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean RunOnStartup = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefRunOnStartup",false);
        if(RunOnStartup){
            Intent i = new Intent(context, MainActivity.class);
            i.setAction(MyVpnService.VPN_START);
            // A receiver context is not an activity, so the launch needs a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }

    }
}
