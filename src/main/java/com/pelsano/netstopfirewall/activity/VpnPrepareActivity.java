package com.pelsano.netstopfirewall.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.pelsano.netstopfirewall.settings.PrefsStore;
import com.pelsano.netstopfirewall.service.FirewallService;

/**
 * Activity to handle VPN permissions.
 */
public class VpnPrepareActivity extends Activity {

    private PrefsStore prefs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = new PrefsStore(this);

        requestVpnPermission();

    }

    /**
     * Wrapper for the VpnService.prepare().
     * See {@link android.net.VpnService#prepare}
     * for details.
     */
    private void requestVpnPermission() {
        // Returns a consent intent when the app is not yet prepared, or null when it is.
        Intent intent = VpnService.prepare(this);

        if (intent != null) {
            // ask the user for permission if not prepared yet; the answer arrives in onActivityResult()
            startActivityForResult(intent, 0);
        }
        else {
            // prepare() returns null if the VPN service has been already prepared
            startFirewallService();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (result == Activity.RESULT_OK) {
            // VPN permission granted by user
            startFirewallService();
        }
        else {
            // VPN permission not granted by user
            prefs.setServiceRunning(false);
            prefs.setVpnActivated(false);
        }
        // Finished either way, since this activity sets no content view.
        finish();
    }

    /**
     * Start the FirewallService
     */
    private void startFirewallService() {
        Intent intent = new Intent(this, FirewallService.class);
        startService(intent);
    }

}
