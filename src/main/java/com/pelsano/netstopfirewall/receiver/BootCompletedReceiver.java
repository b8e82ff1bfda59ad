/*
 * On boot, reopens the VPN permission flow, which starts FirewallService, but only if the
 * activated flag is still set.
 */
package com.pelsano.netstopfirewall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsano.netstopfirewall.settings.PrefsStore;
import com.pelsano.netstopfirewall.settings.VpnLauncher;

/**
 * Broadcast receiver for the ACTION_BOOT_COMPLETED intent.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        PrefsStore prefs = new PrefsStore(context);

        // Disconnect and revoke clear this flag, so a firewall the user switched off stays off
        // after a reboot.
        if (prefs.isVpnActivated()) {
            VpnLauncher.openVpnPrepare(context);
        }

    }

}
