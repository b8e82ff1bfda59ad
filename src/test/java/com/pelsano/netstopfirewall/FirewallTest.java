/*
 * Runs the firewall end to end under Robolectric. The main screen's activate button opens the
 * consent screen, and consent leads to a started FirewallService, which builds its tunnel through
 * the shadowed VpnService.Builder. Tests push packets into the tunnel's file and check that the
 * service reads them and writes nothing back. They also check what restart, deactivate, revoke and
 * boot do to the stored flags, the notification and the screen. The helpers take started intents
 * off the application's queue oldest first, so each test must consume activity and service starts
 * in the order the app issues them. The static tunnel in ShadowVpnBuilder and the PrefsStore flags
 * carry state between steps.
 */
package com.pelsano.netstopfirewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelsano.netstopfirewall.activity.MainActivity;
import com.pelsano.netstopfirewall.activity.VpnPrepareActivity;
import com.pelsano.netstopfirewall.service.FirewallService;
import com.pelsano.netstopfirewall.settings.PrefsStore;
import com.pelsano.netstopfirewall.stubs.ShadowVpnBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FirewallTest {

    /**
     * Tests set flags through prefs before acting, to steer the app, and read them afterwards to
     * check it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefsStore prefs = new PrefsStore(app);

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds in all, for work that finishes off the test
     * thread. The last check is an assert, so a timeout fails the test instead of passing
     * unnoticed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * getEstablished keeps returning the last tunnel until a new establish replaces it, so passing
     * the previous tunnel is what makes a rebuild detectable. Pass null to wait for the first
     * tunnel.
     */
    private static ShadowVpnBuilder.Tunnel awaitTunnel(ShadowVpnBuilder.Tunnel old) throws InterruptedException {
        await(() -> ShadowVpnBuilder.getEstablished() != null && ShadowVpnBuilder.getEstablished() != old);
        return ShadowVpnBuilder.getEstablished();
    }

    /** Builds the consent screen that the app started, as Android would. */
    private VpnPrepareActivity openPrepare() {
        // Taking the next started activity also removes it from the queue, so a second openPrepare
        // needs a second start.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnPrepareActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VpnPrepareActivity.class, intent).create().get();
    }

    /** Builds the service that the app started, as Android would. */
    private ServiceController<FirewallService> startService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FirewallService.class.getName(), intent.getComponent().getClassName());
        // Starts with flags 0 and startId 1. Later steps call onStartCommand by hand with startIds
        // 2 and 3 to act as repeat starts.
        return Robolectric.buildService(FirewallService.class, intent).create().startCommand(0, 1);
    }

    /** Taps activate on the screen and gives consent. */
    private ServiceController<FirewallService> activate(MainActivity activity) {
        activity.findViewById(R.id.activate_button).performClick();
        VpnPrepareActivity prepare = openPrepare();
        // With a null prepare result, VpnService.prepare reports consent as given, so
        // ShadowVpnBuilder.establish returns a descriptor instead of null. This must happen before
        // the service starts.
        ShadowVpnService.setPrepareResult(null);
        // Answers, with RESULT_OK, the system consent activity that the prepare screen started.
        shadowOf(prepare).receiveResult(shadowOf(prepare).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(prepare.isFinishing());
        return startService();
    }

    @Test
    public void consentRefusedClearsFlagsAndAlreadyPreparedStartsAtOnce() {
        // Set first, so the test can show that a refusal clears it.
        prefs.setVpnActivated(true);
        MainActivity activity = MainActivityTest.launch().get();
        activity.findViewById(R.id.activate_button).performClick();
        VpnPrepareActivity refused = openPrepare();
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
        assertFalse(prefs.isVpnActivated());
        assertFalse(prefs.isServiceRunning());
        // A refusal queues no service start.
        assertNull(shadowOf(app).getNextStartedService());

        // Prepare now needs no consent, so the prepare screen starts nothing and finishes at once,
        // and the service is started directly.
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.activate_button).performClick();
        VpnPrepareActivity prepared = openPrepare();
        assertNull(shadowOf(prepared).getNextStartedActivity());
        assertTrue(prepared.isFinishing());
        startService().destroy();
    }

    @Test
    public void activateRunsFirewallThatSwallowsEveryPacket() throws Exception {
        ServiceController<FirewallService> controller = activate(MainActivityTest.launch().get());
        FirewallService service = controller.get();

        // The foreground notification uses id 1, shows the on title and opens MainActivity when
        // tapped.
        Notification on = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.notification_title_on), on.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(on.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(prefs.isServiceRunning());
        assertTrue(prefs.isVpnActivated());

        ShadowVpnBuilder.Tunnel tunnel = awaitTunnel(null);
        assertEquals(Arrays.asList("10.0.0.1/32"), tunnel.addresses);
        assertEquals(Arrays.asList("0.0.0.0/0"), tunnel.routes);
        assertEquals(Arrays.asList("10.0.0.1"), tunnel.dnsServers);
        assertEquals(app.getString(R.string.vpn_session_name), tunnel.session);
        tunnel.send(new byte[60]);
        tunnel.send(new byte[1500]);
        // 60 + 1500 = 1560 bytes are appended to the device file. taken() is the descriptor's read
        // position, so it reaches 1560 only once both packets are read. cameBack is the file
        // length minus the bytes sent, 1560 − 1560 = 0, so nothing was written back.
        await(() -> tunnel.taken() == 1560);
        assertEquals(0, tunnel.cameBack());

        // A repeat start with a null intent must build a new tunnel, close the old one and keep
        // the same routes.
        service.onStartCommand(null, 0, 2);
        ShadowVpnBuilder.Tunnel restarted = awaitTunnel(tunnel);
        assertFalse(tunnel.isOpen());
        assertEquals(tunnel.routes, restarted.routes);

        // A non-null prepare result means consent is needed again, so establish returns null. The
        // service must then stop itself and clear the activated flag.
        ShadowVpnService.setPrepareResult(new Intent());
        service.onStartCommand(null, 0, 3);
        await(() -> {
            // Idles the main looper on each poll so that work posted to the main thread runs
            // between checks.
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(service).isStoppedBySelf();
        });
        assertFalse(prefs.isVpnActivated());
        controller.destroy();
    }

    @Test
    public void deactivateClosesTunnelStopsServiceAndScreenRedraws() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        ServiceController<FirewallService> controller = activate(activity);
        ShadowVpnBuilder.Tunnel tunnel = awaitTunnel(null);
        assertTrue(MainActivityTest.isActive(activity, R.id.activate_button));

        activity.findViewById(R.id.deactivate_button).performClick();
        // Robolectric only records the started intent, so the test hands it to the running service
        // itself.
        Intent stop = shadowOf(app).getNextStartedService();
        assertTrue(stop.hasExtra("extra_disconnect_vpn"));
        controller.get().onStartCommand(stop, 0, 2);
        // Asserted without await: the disconnect closes the tunnel before onStartCommand returns.
        assertFalse(tunnel.isOpen());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(prefs.isVpnActivated());

        controller.destroy();
        // After destroy, notification id 1, the foreground id, holds the off notification. Its
        // text may be either of two strings, so both are accepted.
        Notification off = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(app.getString(R.string.notification_title_off), off.extras.getString(Notification.EXTRA_TITLE));
        String text = off.extras.getString(Notification.EXTRA_TEXT);
        assertTrue(text.equals(app.getString(R.string.off_text)) || text.equals(app.getString(R.string.off_text_kraken)));
        assertFalse(prefs.isServiceRunning());
        // The screen redraws to the stopped state with no call from the test.
        assertTrue(MainActivityTest.isActive(activity, R.id.deactivate_button));
        assertTrue(MainActivityTest.isAnimating(activity, R.id.red_dots_view));
    }

    @Test
    public void revokeEndsTunnelThreadAndStopsService() throws Exception {
        ServiceController<FirewallService> controller = activate(MainActivityTest.launch().get());
        ShadowVpnBuilder.Tunnel tunnel = awaitTunnel(null);

        // The system calls onRevoke when the VPN permission is taken away. The tunnel closes on
        // another thread, hence the await.
        controller.get().onRevoke();
        await(() -> !tunnel.isOpen());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(prefs.isVpnActivated());
        controller.destroy();
    }

    @Test
    public void bootReopensConsentOnlyWhenVpnWasLeftOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling lets the broadcast reach its receiver. With the flag clear, no activity is
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs.setVpnActivated(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Passes only if the next started activity is the consent screen.
        openPrepare();
    }

}
