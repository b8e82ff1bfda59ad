/*
 * Blocks network traffic by owning a VPN tunnel that routes all IPv4 addresses to itself, then
 * reading and dropping whatever arrives. onStartCommand either tears the tunnel down when sent the
 * disconnect extra, or starts a fresh worker thread that establishes the tunnel and loops until
 * interrupted. The running flag spans onCreate to onDestroy and drives MainActivity's display. The
 * activated flag records the user's choice for BootCompletedReceiver. Notification id 1 carries
 * the foreground notice while running, and the off notice after destroy.
 */
package com.pelsano.netstopfirewall.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.pelsano.netstopfirewall.R;
import com.pelsano.netstopfirewall.settings.PrefsStore;
import com.pelsano.netstopfirewall.activity.MainActivity;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Service that implements the firewall.
 */
public class FirewallService extends VpnService implements Runnable {

	private PrefsStore prefs = null;
	/**
	 * Only the newest worker is held; stopVpnThread interrupts it and drops the reference without
	 * waiting for it to end.
	 */
	private Thread vpnThread = null;
	private ParcelFileDescriptor vpnInterface = null;

	private NotificationManager nm = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent, so after the system restarts the service it
		// takes the else branch and rebuilds the tunnel.
		if (intent != null && intent.hasExtra("extra_disconnect_vpn")) {
			closeVpn();
			stopSelf();
			prefs.setVpnActivated(false);
		} else {
			stopVpnThread();

			vpnThread = new Thread(this, "vpnServiceThread");
			vpnThread.start();
			prefs.setVpnActivated(true);
		}
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		prefs = new PrefsStore(this);
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Foreground status is taken under id 1 as soon as the service exists; showOffNotification
		// reuses the same id.
		startForeground(1, createOnNotification());

		prefs.setServiceRunning(true);

	}

	private Notification createOnNotification() {
		return buildNotification(R.string.notification_title_on, R.string.on_text);
	}

	private Notification createOffNotification() {
		// nextInt(3) gives 0, 1 or 2, so the sum is 1, 2 or 3. Only 3 divides by 3, so the
		// alternate text appears one time in three.
		return buildNotification(R.string.notification_title_off, ((new Random().nextInt(3) + 1) % 3 == 0)
				? R.string.off_text_kraken
				: R.string.off_text);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private Notification buildNotification(int title, int text) {
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.ic_stat_notify);
		builder.setContentTitle(getString(title));
		builder.setContentText(getString(text));
		builder.setTicker(getString(text));
		builder.setAutoCancel(true);
		// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
		// stacking a new one.
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		builder.setContentIntent(contentIntent);
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification();
	}

	@Override
	public void onDestroy() {

		stopVpnThread();
		stopForeground(true);
		showOffNotification();

		prefs.setServiceRunning(false);

	}

	private void showOffNotification() {
		Notification notification = createOffNotification();
		nm.cancel(1);
		nm.notify(1, notification);
	}

	@Override
	public void onRevoke() {

		// Runs when the system takes the VPN away, and also when establishVpn fails. Clearing the
		// activated flag stops BootCompletedReceiver from relaunching the firewall.
		stopVpnThread();
		stopSelf();
		prefs.setVpnActivated(false);

	}

	/**
	 * Synchronized on the service, so a worker started by a later onStartCommand waits here until
	 * the previous worker has left run() and closed its interface.
	 */
	@Override
	public synchronized void run() {

		try {
			// Any failure ends the loop quietly. This includes the InterruptedException from a
			// sleep cut short by stopVpnThread.
			runTunnelLoop();
		} catch (Exception ignored) {}
		finally {
			closeVpn();
		}

	}

	/**
	 * Read and discard all packets coming through the VPN tunnel.
	 */
	private void runTunnelLoop() throws Exception {

		FileInputStream in = null;

		try {

			establishVpn();
			in = new FileInputStream(vpnInterface.getFileDescriptor());
			ByteBuffer buffer = ByteBuffer.allocate(32767);

			while (!Thread.interrupted()) {
				boolean idle = true;

				// Read the outgoing packet from the input stream.
				int length = in.read(buffer.array());
				// Nothing read is ever forwarded; resetting limit and position simply discards the
				// packet, which is what blocks traffic.
				if (length > 0) {

					idle = false;
					buffer.limit(length);
					buffer.clear();

				}

				// Sleeps 100 ms after an empty read and 50 ms after a packet; interruption is
				// checked once per pass.
				if (idle) {
					Thread.sleep(100);
				} else {
					Thread.sleep(50);
				}
			}

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {}
			}
		}

	}

	/**
	 * Setup the VPN tunnel.
	 */
	private void establishVpn() {

		Builder builder = new Builder();
		builder.addAddress("10.0.0.1", 32);
		builder.addRoute("0.0.0.0", 0);
		builder.addDnsServer("10.0.0.1");
		builder.setSession(getString(R.string.vpn_session_name));

		vpnInterface = builder.establish();
		if (vpnInterface == null) {
			// Not prepared: consent was withdrawn or another VPN took over. The service ends as on a
			// revoke, on the main thread, after onStartCommand() has set its flag.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					onRevoke();
				}
			});
			// The throw ends the worker through run()'s catch.
			throw new IllegalStateException("VPN not prepared");
		}

	}

	/**
	 * Close the VPN tunnel.
	 */
	private void closeVpn() {

		try {
			if (vpnInterface != null) {
				// Nulled after closing, so a second call, from the disconnect path or run()'s
				// finally, does nothing.
				vpnInterface.close();
				vpnInterface = null;
			}
		} catch (Exception ignored) {}

	}

	private void stopVpnThread() {

		if (vpnThread != null) {
			vpnThread.interrupt();
			vpnThread = null;
		}

	}

}
