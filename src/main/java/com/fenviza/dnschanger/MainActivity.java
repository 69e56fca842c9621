/*
 * Screen that starts and stops MyVpnService and stores the run-on-startup and show-notification
 * preferences. Starting goes through VpnService.prepare, then onActivityResult starts the service
 * and closes the screen. Stopping and the notification toggles reach the service as local
 * broadcasts. While the screen is in front, it listens for the service's enabled and disabled
 * broadcasts and sets the button text and VpnEnabled from them.
 */
package com.fenviza.dnschanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class MainActivity extends AppCompatActivity {

    Button btnEnable;
    CheckBox startonboot, shownotif;
    /**
     * Only ServiceBroadcastReceiver updates this, so it holds the last status the service
     * reported; it stays false until a reply arrives.
     */
    boolean VpnEnabled = false;
    private ServiceBroadcastReceiver listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        btnEnable = findViewById(R.id.start);

        startonboot = findViewById(R.id.startBoot);
        shownotif = findViewById(R.id.showNotification);

        // These defaults must match the ones read in BootReceiver (false) and MyVpnService (true),
        // or the boxes would show a different state than the app acts on.
        startonboot.setChecked(settings.getBoolean("prefRunOnStartup", false));
        shownotif.setChecked(settings.getBoolean("prefShowNotification", true));

        // BootReceiver launches carry VPN_START and the notification's stop button carries
        // VPN_STOP; a plain launch carries neither and just shows the screen.
        String action = getIntent().getAction();
        if (action != null && action.equals(MyVpnService.VPN_STOP)) stopVPN();
        if (action != null && action.equals(MyVpnService.VPN_START)) startVPN();

        btnEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VpnEnabled) stopVPN();
                else startVPN();
            }
        });

        startonboot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("prefRunOnStartup",isChecked);
                // commit writes synchronously, so the stored value is on disk before the listener
                // returns.
                editor.commit();
            }
        });

        shownotif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("prefShowNotification",isChecked);
                editor.commit();
                if(isChecked){
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(MyVpnService.VPN_SHOWNOTIF));
                }else{
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(MyVpnService.VPN_HIDENOTIF));
                }
            }
        });

    }

    public void startVPN() {
        // prepare returns an intent for the system consent dialog, or null when this app already
        // holds VPN permission.
        Intent intent = VpnService.prepare(getApplicationContext());
        if (intent != null) {
            startActivityForResult(intent, 5000);
        } else {
            // Reuses the result path, so both cases start the service in the same way.
            onActivityResult(5000, RESULT_OK, null);
        }
    }

    public void stopVPN() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MyVpnService.VPN_STOP));
        ActivityCompat.finishAfterTransition(this);
    }

    public void getVPNStatus() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MyVpnService.VPN_GETSTATUS));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as the user declining consent, leaves the screen open and starts
        // nothing.
        if (requestCode == 5000 && resultCode == RESULT_OK) {
            Intent myService = new Intent(MainActivity.this, MyVpnService.class);
            startService(myService);
            ActivityCompat.finishAfterTransition(this);
        }
    }

    @Override
    protected void onResume() {
        if (listener == null) listener = new ServiceBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MyVpnService.VPN_ENABLED);
        filter.addAction(MyVpnService.VPN_DISABLED);
        // The receiver is registered before asking for status so that it is listening when the
        // service answers the request below.
        LocalBroadcastManager.getInstance(this).registerReceiver(listener, filter);
        getVPNStatus();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Status broadcasts sent while the screen is hidden are not received; onResume asks again.
        if (listener != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(listener);
        super.onPause();
    }

    private class ServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MyVpnService.VPN_ENABLED)) {
                btnEnable.setText(R.string.stopVPN);
                VpnEnabled = true;
            }
            if (intent.getAction().equals(MyVpnService.VPN_DISABLED)) {
                btnEnable.setText(R.string.startVPN);
                VpnEnabled = false;
            }
        }
    }
}
