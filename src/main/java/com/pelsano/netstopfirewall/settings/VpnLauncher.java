package com.pelsano.netstopfirewall.settings;

import android.content.Context;
import android.content.Intent;

import com.pelsano.netstopfirewall.activity.VpnPrepareActivity;
import com.pelsano.netstopfirewall.service.FirewallService;

/**
 * Class for launching VPN-related objects.
 */
public class VpnLauncher {

    /**
     * Open VPN permission dialog window.
     *
     * @param context Context
     */
    public static void openVpnPrepare(Context context) {

        Intent intent = new Intent(context, VpnPrepareActivity.class);
        // NEW_TASK is required because the context may be a receiver rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    /**
     * Stop VPN tunnel.
     *
     * @param context Context
     */
    public static void stopVpn(Context context) {

        Intent intent = new Intent(context, FirewallService.class);
        // Handled in FirewallService.onStartCommand(), which checks only for the extra's presence.
        intent.putExtra("extra_disconnect_vpn", true);
        context.startService(intent);

    }

}
